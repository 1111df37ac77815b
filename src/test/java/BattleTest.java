import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.Before;
import org.junit.Test;

/** Battle.run on the real team, monster and hero records; the player's choices come as keys. */
public class BattleTest {
    @Before
    public void freshParty() throws Exception {
        Emu.data();
        Game.newGame();                    // one hero: 石磊
    }

    /** Experience earned since level 1. */
    static int totalExp(Hero h) {
        // Level 3 with exp 5 gives 5 + expTable[1] + expTable[2].
        int sum = h.exp;
        for (int l = 1; l < h.level; l++) {
            sum += Game.expTable[l];
        }
        return sum;
    }

    @Test
    public void winPaysExpAndGold() throws Exception {
        // Loaded from the same record the battle uses, so its rewards are the ones expected.
        Pet bandit = new Pet();                               // team 0: one pet 0, of the party's level
        bandit.load(new DataInputStream(getClass().getResourceAsStream("/pet0.bin")));
        Hero hero = Game.inventory.members[0];
        int gold = Game.inventory.gold, exp = totalExp(hero);
        assertEquals(1, Emu.fight(0, 0, () -> "\u653b"));   // attack every turn
        // Gold and exp both scale by the game's multipliers.
        assertEquals(gold + bandit.goldReward * Game.goldMultiplier, Game.inventory.gold);
        assertEquals(exp + bandit.exp * Game.expMultiplier, totalExp(hero));   // all to the only member
        assertNull(Battle.currentSession);
        assertFalse(Battle.inCombat);
    }

    @Test
    public void lossReturnsTwo() throws Exception {
        Hero hero = Game.inventory.members[0];
        // At 1 hp, defending still cannot prevent the loss.
        hero.hp = 1;
        int gold = Game.inventory.gold;
        assertEquals(2, Emu.fight(0, 0, () -> "\u9632"));   // defend every turn
        assertFalse(hero.alive);
        assertEquals(gold, Game.inventory.gold);
        assertNull(Battle.currentSession);
    }
}
