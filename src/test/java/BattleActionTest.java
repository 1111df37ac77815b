import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Each action of the battle wheel, through Battle.run on the real data; the choices come as keys. */
public class BattleActionTest {
    /**
     * The driven thread writes result. It is read only after drive() has seen that thread end.
     */
    int result;
    int minMp, maxReduction;
    boolean refused;

    @Before
    public void freshParty() throws Exception {
        Emu.data();
        Game.newGame();                    // one hero: 石磊
        // fight() only ever lowers minMp and raises maxReduction, so both start from their
        // extremes in every test.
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
            // Sampled once per 120 ms poll, so a value that lasts less than one poll can be
            // missed.
            minMp = Math.min(minMp, hero.mp);
            maxReduction = Math.max(maxReduction, hero.damageReduction);
            if (Emu.in("showMessage")) {
                refused = true;
            }
            // Once a message has shown, every later wheel visit takes the fallback, if one is
            // given.
            String want = refused && fallback != null ? fallback : label;
            // A wheel key is pressed only while the highlighted label differs. Once it matches,
            // FIRE confirms it.
            if (Emu.in("chooseCharacterAction") && !want.equals(GameUi.hintText)) {
                return Emu.wheelKey(want);
            }
            // RIGHT steps through the picker until the highlighted name is the wanted item.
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
        // A return of 1 is a win and 2 a loss.
        assertEquals(1, fight(0, 0, "\u653b", null, null));
        assertTrue(hero.level >= 2);                       // pet0 gives more than expTable[1]
        assertEquals(hero.maxHp, hero.hp);                 // a level-up heals
    }

    /** Past the level cap only when product 9 is bought (a test's own purchase); bought, the cap lifts. */
    @Test
    public void levelCapHoldsUnlessBought() throws Exception {
        Hero hero = Game.inventory.members[0];
        // One level below the cap, exactly expTable[level] is enough for one level-up. Without the
        // purchase, exp is held one short.
        hero.level = (short) (Game.levelCap - 1);
        Emu.drive(() -> hero.gainExp(Game.expTable[hero.level], false), () -> Emu.FIRE, 20000);
        assertEquals(Game.levelCap - 1, hero.level);
        assertEquals(Game.expTable[hero.level] - 1, hero.exp);
        // purchased is static and shared by every test, so finally always clears it again.
        Game.purchased[9] = true;
        try {
            Emu.drive(() -> hero.gainExp(1, false), () -> Emu.FIRE, 20000);
        } finally {
            Game.purchased[9] = false;
        }
        assertEquals(Game.levelCap, hero.level);
    }

    @Test
    public void skillCostsMp() throws Exception {
        int mp = Game.inventory.members[0].mp;
        assertEquals(1, fight(0, 0, "\u6280", null, null));  // 剑气: 10 mp
        assertTrue(minMp <= mp - 10);
    }

    /** A skill that costs rage gives the caster none back. */
    @Test
    public void rageCostingSkillGivesNoRageBack() throws Exception {
        Hero hero = Game.inventory.members[0];
        List<Integer> rage = new ArrayList<>();
        boolean[] wheel = new boolean[1];
        // This changes the shared skill table. The finally block reloads it from its file.
        ItemTable.group2Shorts[0][6] = -5;                 // 剑气 costs 5 rage as well
        try {
            assertEquals(1, Emu.fight(0, 0, () -> {
                boolean now = Emu.in("chooseCharacterAction");
                // wheel[0] remembers the previous poll, so rage is recorded once per arrival at
                // the wheel, not on every poll.
                if (now && !wheel[0]) {
                    BattleUnit bandit = Battle.currentSession.team.units[0];
                    bandit.frozenTurns = 9;                // the bandit never strikes back
                    if (rage.isEmpty()) {
                        // On the first visit rage is full, and the extra 100 hp lets the bandit
                        // live to a second visit, so rage.get(1) is read after exactly one cast.
                        hero.rage = hero.maxRage;
                        bandit.hp += 100;                  // outlives the first cast
                    }
                    rage.add(hero.rage);
                }
                wheel[0] = now;
                return "\u6280";
            }));
        } finally {
            ItemTable.loadTable("/item2.bin", 2);
        }
        assertTrue(rage.size() >= 2);
        // Full rage minus the 5 paid, with nothing gained back from the hit.
        assertEquals(hero.maxRage - 5, (int) rage.get(1));
    }

    /** Under flag 0x40 a monster's hit chance is forced: every normal attack lands. */
    @Test
    public void forcedHitUnderFlag40AlwaysLands() throws Exception {
        Hero hero = Game.inventory.members[0];
        List<Integer> hp = new ArrayList<>();
        boolean[] wheel = new boolean[1];
        assertEquals(2, Emu.fight(0, 0x40, () -> {
            boolean now = Emu.in("chooseCharacterAction");
            if (now && !wheel[0]) {
                // Set again on every turn, so the monster has no mp for a skill.
                Battle.currentSession.team.units[0].mp = 0;   // no skill: a normal attack
                hp.add(hero.hp);
            }
            wheel[0] = now;
            return "\u9632";
        }));
        // Hp must fall strictly between consecutive wheel visits, so every monster turn in between
        // must have hit.
        for (int i = 1; i < hp.size(); i++) {
            assertTrue(hp.get(i) < hp.get(i - 1));
        }
    }

    @Test
    public void defendHalvesDamage() throws Exception {
        // 30 hp makes the fight against team 1 a loss, which still leaves time for the defend buff
        // to show.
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
            // Leaves only after a purchase, and not while the trade screen is still open.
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
        // 5000 - 3000 + 30 + 50 = 2080.
        assertEquals(5000 - 3000 + 30 + 50, Game.inventory.gold);   // team 1 pays 30 + 50
    }

    @Test
    public void ancientPowerRefusedUnderFlag40() throws Exception {
        Game.inventory.gold = 5000;
        // After the refusal the hero defends until the battle is lost. The price was never taken.
        assertEquals(2, fight(0, 0x40, "\u7834", null, "\u9632"));
        assertTrue(refused);
        assertEquals(5000, Game.inventory.gold);
    }
}
