import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Each action of the battle wheel, through Battle.run on the real data; the choices come as keys. */
public class BattleActionTest {
    int result;
    int minMp, maxReduction;
    boolean refused;

    @Before
    public void freshParty() throws Exception {
        Emu.data();
        Game.newGame();                    // one hero: 石磊
        minMp = Integer.MAX_VALUE;
        maxReduction = 0;
        refused = false;
    }

    /**
     * Every turn takes the wheel action label and, in the item picker, the item named item; once a
     * refusal message has shown, the action fallback instead. FIRE answers everything else.
     */
    int fight(int team, int flags, String label, String item, String fallback) throws Exception {
        Hero hero = Game.inventory.members[0];
        Emu.drive(() -> result = new Battle().run(team, flags, 0), () -> {
            minMp = Math.min(minMp, hero.mp);
            maxReduction = Math.max(maxReduction, hero.damageReduction);
            if (Emu.in("showMessage")) {
                refused = true;
            }
            String want = refused && fallback != null ? fallback : label;
            if (Emu.in("chooseCharacterAction") && !want.equals(GameUi.hintText)) {
                return Emu.wheelKey(want);
            }
            if (Emu.in("pickEquipGrid") && item != null && !item.equals(GameUi.hintText)) {
                return Emu.RIGHT;
            }
            return Emu.FIRE;
        }, 120000);
        return result;
    }

    @Test
    public void enoughExpLevelsUp() throws Exception {
        Hero hero = Game.inventory.members[0];
        assertEquals(1, hero.level);
        assertEquals(1, fight(0, 0, "\u653b", null, null));
        assertTrue(hero.level >= 2);                       // pet0 gives more than expTable[1]
        assertEquals(hero.maxHp, hero.hp);                 // a level-up heals
    }

    @Test
    public void skillCostsMp() throws Exception {
        int mp = Game.inventory.members[0].mp;
        assertEquals(1, fight(0, 0, "\u6280", null, null));  // 剑气: 10 mp
        assertTrue(minMp <= mp - 10);
    }

    @Test
    public void defendHalvesDamage() throws Exception {
        Game.inventory.members[0].hp = 30;
        assertEquals(2, fight(1, 0, "\u9632", null, null));
        assertEquals(50, maxReduction);                    // buff row 80: shield 50
    }

    @Test
    public void shopBuysWithoutTakingTheTurn() throws Exception {
        int gold = Game.inventory.gold, count = Game.inventory.getCount(1, 0);
        boolean[] bought = new boolean[1];
        Emu.drive(() -> result = new Battle().run(0, 0, 0), () -> {
            bought[0] |= Game.inventory.gold < gold;
            if (Emu.in("chooseCharacterAction") && !bought[0] && !"\u5546".equals(GameUi.hintText)) {
                return Emu.UP;                             // 商
            }
            if (Emu.in("browseEquipment") && bought[0] && !Emu.in("tradeItem")) {
                return Emu.RIGHT_SOFT;                     // leave the shop, then attack
            }
            return Emu.FIRE;                               // first row: 金疮药
        }, 120000);
        assertEquals(1, result);
        assertEquals(gold - 10 + 30, Game.inventory.gold); // price 100 / 10, then pet0's 30
        assertTrue(Game.inventory.getCount(1, 0) >= count + 1);   // one bought, maybe one dropped
    }

    @Test
    public void ancientPowerCosts3000AndKillsAll() throws Exception {
        Game.inventory.gold = 5000;
        assertEquals(1, fight(1, 0, "\u7834", null, null));
        assertEquals(5000 - 3000 + 30 + 50, Game.inventory.gold);   // team 1 pays 30 + 50
    }

    @Test
    public void ancientPowerRefusedUnderFlag40() throws Exception {
        Game.inventory.gold = 5000;
        assertEquals(2, fight(0, 0x40, "\u7834", null, "\u9632"));
        assertTrue(refused);
        assertEquals(5000, Game.inventory.gold);
    }
}
