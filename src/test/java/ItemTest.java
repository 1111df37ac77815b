/*
 * Checks that the item tables reach hero stats, skill cost checks, battle targeting and item use.
 * Before each test, the game data is loaded once per JVM and all three tables are reloaded from
 * their resources. A new game then gives a fresh party. Each test reads real records through
 * ItemTable.loadItem and checks the hero or inventory values they change.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.Before;
import org.junit.Test;

/** The real item tables, read through ItemTable, reaching heroes and the battle code. */
public class ItemTest {
    @Before
    public void loadTables() throws Exception {
        Emu.data();
        // Reloading tables 0 to 2 makes each test start from the resource contents rather than
        // whatever is left in the static table arrays.
        for (int t = 0; t < 3; t++) {
            ItemTable.loadTable("/item" + t + ".bin", t);
        }
        Game.newGame();
    }

    @Test
    public void weaponAttackReachesTheHeroWhoEquipsIt() {
        Hero hero = Game.heroes[0];
        Equipment sword = ItemTable.loadItem(0, 0);
        assertEquals(0, sword.category);                 // weapon slot
        assertTrue(sword.minAttack > 0);
        // The weapon slot is emptied first so that bare is the damage with no weapon, and
        // equipping adds exactly minAttack.
        hero.unequipSlot(0);
        int bare = hero.minDamage;
        hero.equipItem(0, sword);
        assertEquals(bare + sword.minAttack, hero.minDamage);
        assertEquals(hero.minDamage, hero.getStats()[0]);
    }

    @Test
    public void skillCostAndTargetModeReachTheBattleCode() throws Exception {
        Hero hero = Game.heroes[0];
        Equipment qi = ItemTable.loadItem(2, 0);         // 10 mp, one enemy
        Equipment heal = ItemTable.loadItem(2, 1);       // 15 mp, one ally
        // 9 mp is one below qi's cost of 10, so the check fails and sets failReason; at exactly 10
        // it passes, while heal at 15 still fails.
        hero.mp = 9;
        assertFalse(hero.canPayCost(2, qi));
        assertEquals("\u7cbe\u6c14\u4e0d\u8db3", hero.failReason);
        hero.mp = 10;
        assertTrue(hero.canPayCost(2, qi));
        assertFalse(hero.canPayCost(2, heal));
        Entity foes = new Entity();
        foes.units = new BattleUnit[2];
        for (int i = 0; i < 2; i++) {
            foes.units[i] = new Pet();
            foes.units[i].load(new DataInputStream(getClass().getResourceAsStream("/pet" + i + ".bin")));
        }
        Game.inventory.refreshRoster();
        BattleUnit[] t = hero.selectTargets(Game.inventory, foes, true, qi);
        assertEquals(1, t.length);
        assertTrue(t[0] == foes.units[0] || t[0] == foes.units[1]);
        t = hero.selectTargets(Game.inventory, foes, true, heal);
        assertEquals(1, t.length);
        assertTrue(t[0] instanceof Hero);
    }

    @Test
    public void healingItemHeals() throws Exception {
        Equipment potion = ItemTable.loadItem(1, 0);     // +100 hp
        Hero hero = Game.inventory.members[0];
        hero.hp = 50;
        int count = Game.inventory.getCount(1, 0);
        boolean[] used = new boolean[1];
        GameUi.loadPartySprites();                       // as the item screen does
        // useItem runs on its own thread, and FIRE answers any prompt it shows, so the call cannot
        // stall the test.
        Emu.drive(() -> used[0] = Game.inventory.useItem(potion), () -> Emu.FIRE, 20000);
        GameUi.releasePartySprites();
        assertTrue(used[0]);
        // 50 hp plus the potion's 100 gives 150.
        assertEquals(150, hero.hp);
        assertEquals(count - 1, Game.inventory.getCount(1, 0));
    }
}
