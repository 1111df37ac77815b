import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;

/** Statuses through Battle.run on team 0 (one bandit): freeze and burn, confusion. */
public class StatusTest {
    Hero hero;
    /** At the start of each of the hero's turns: hero hp, bandit hp, bandit frozen turns, bandit burn turns. */
    List<int[]> turns = new ArrayList<>();
    /**
     * This holds whether the previous poll was already inside chooseCharacterAction, so one row is
     * recorded per turn, on entry.
     */
    boolean choosing;

    @Before
    public void freshParty() throws Exception {
        Emu.data();
        Game.newGame();                    // one hero: 石磊, who knows 寒冰诀 and 烈火诀
        hero = Game.inventory.members[0];
        hero.baseLuck = 0;                 // no lucky hits: the bandit outlives the burn
    }

    /** The hero takes the wheel action plan names each turn, and the skill named skill; FIRE answers the rest. */
    int fight(Supplier<String> plan, String skill) throws Exception {
        int[] result = new int[1];
        Emu.drive(() -> result[0] = new Battle().run(0, 0, 0), () -> {
            boolean now = Emu.in("chooseCharacterAction");
            if (now && !choosing) {
                BattleUnit bandit = Battle.currentSession.team.units[0];
                bandit.baseDodge = bandit.iceResist = bandit.baseShockResist = bandit.shockResist = -1;   // no resistance
                turns.add(new int[] { hero.hp, bandit.hp, bandit.frozenTurns, bandit.burnTurns });
            }
            choosing = now;
            // The plan is asked only after a row exists, because the plans index turns.
            String want = turns.isEmpty() ? "" : plan.get();
            // The wheel turns until the hint shows the wanted action, and then FIRE picks it.
            if (now && !want.equals(GameUi.hintText)) {
                return Emu.wheelKey(want);
            }
            // In the skill list, DOWN steps on until the hint names the skill.
            return Emu.in("chooseEquipment") && !skill.equals(GameUi.hintText) ? Emu.DOWN : Emu.FIRE;
        }, 120000);
        return result[0];
    }

    @Test
    public void frozenBanditLosesItsTurns() throws Exception {
        assertEquals(1, fight(() -> "\u6280", "\u5bd2\u51b0\u8bc0"));   // 寒冰诀 every turn: frozen 2 turns
        int frozen = 0;
        // The loop starts at 1 because row 0 has no earlier turn to compare hp with.
        for (int i = 1; i < turns.size(); i++) {
            if (turns.get(i)[2] > 0) {                    // frozen through the last round: the hero was not hit
                frozen++;
                assertEquals(turns.get(i - 1)[0], turns.get(i)[0]);
            }
        }
        assertTrue(frozen > 0);
    }

    @Test
    public void burningBanditLosesHpEachTurn() throws Exception {
        // 烈火诀 (burn 3 turns) once, defend while the bandit burns, then attack
        assertEquals(1, fight(() -> turns.size() == 1 ? "\u6280" : turns.get(turns.size() - 1)[3] > 0 ? "\u9632" : "\u653b",
                "\u70c8\u706b\u8bc0"));
        // Row 0 is taken before the cast, so the burn count runs 3, then 2 at row 1, then 1, then
        // 0.
        int[] cast = turns.get(1), burning = turns.get(2), burnt = turns.get(3);
        assertEquals(2, cast[3]);                         // one tick in the round of the cast
        assertEquals(1, burning[3]);
        // Each tick that leaves turns remaining takes burnPower hp.
        assertEquals(cast[1] - BattleUnit.burnPower, burning[1]);
        assertTrue(BattleUnit.burnPower > 0);
        assertEquals(0, burnt[3]);
        assertEquals(burning[1], burnt[1]);               // the last tick, down to 0, does no damage
    }

    @Test
    public void confusedHeroStrikesHisCompanionNeverHimself() throws Exception {
        Game.inventory.recruitMember(1);
        Game.inventory.removeItem(1, 99);                 // a confused hero's 还魂丹 would wake the frozen bandit
        Hero companion = Game.inventory.members[1];
        int[] state = new int[3];                         // hero hp once confused, companion hits seen, wheel up
        assertEquals(1, Emu.fight(0, 0, () -> {
            BattleUnit bandit = Battle.currentSession.team.units[0];
            boolean wheel = Emu.in("chooseCharacterAction");
            if (wheel && state[2] == 0 && state[1] < 4) {  // a new wheel: the companion's once the hero is confused
                if (state[0] == 0) {
                    state[0] = hero.hp;
                } else if (companion.hp < companion.maxHp) {
                    state[1]++;
                }
                // These are renewed on every wheel, so neither confusion nor freeze runs out
                // before four companion hits are seen.
                hero.confusedTurns = bandit.frozenTurns = 9;   // the bandit never acts
                // The companion is healed each wheel, so the next hit shows as hp below maxHp and
                // the companion never falls.
                companion.hp = companion.maxHp;
                if (state[1] == 4) {
                    // After the fourth hit both are cleared, so the attack plan can end the fight.
                    hero.confusedTurns = bandit.frozenTurns = 0;
                }
            }
            state[2] = wheel ? 1 : 0;
            if (state[0] > 0 && state[1] < 4) {
                // While the hero is confused his hp never moves. He never strikes himself, and the
                // frozen bandit never acts.
                assertEquals(state[0], hero.hp);
            }
            return state[1] < 4 ? "\u9632" : "\u653b";
        }));
        assertEquals(4, state[1]);
    }
}
