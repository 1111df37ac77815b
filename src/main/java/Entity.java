import java.io.DataInputStream;
import java.util.Vector;

/**
 * One side of a battle: the base of Commander (the party) and EnemyTeam (the monsters). Holds the
 * fighters, the escape flag, target picking and the team fields EnemyTeam fills at formation.
 */
public class Entity {
    public BattleUnit[] units;
    public boolean fled;
    public int partyLevel;
    public short activeCount;
    // team fields (EnemyTeam)
    public short teamId;
    public short count;
    public short[] ids;
    public int cooldown;
    public int turn;
    public int index;
    public boolean formationSet;
    public int bonus;

    public int countAlive() {
        int n = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].alive) {
                n++;
            }
        }
        return n;
    }

    /** Units other than leaveOut that pass canUseAction(mask); 0x2 = living only. */
    private BattleUnit[] filter(int mask, BattleUnit leaveOut) {
        Vector v = new Vector(units.length);
        for (int i = 0; i < units.length; i++) {
            // leaveOut is compared by reference.
            if (units[i] != leaveOut && units[i].canUseAction(mask)) {
                v.addElement(units[i]);
            }
        }
        BattleUnit[] list = new BattleUnit[v.size()];
        v.copyInto(list);
        return list;
    }

    /** The player chooses; null when cancelled, empty when nothing fits. */
    public BattleUnit[] pickTargets(int mask, BattleUnit actor, int count) {
        // Unlike autoPickTargets, the actor may be chosen here.
        return GameUi.selectUnits(filter(mask, null), count, true);
    }

    /** Automatic choice, never the actor: count units in a row from a random start, or all of them. */
    public BattleUnit[] autoPickTargets(int mask, BattleUnit actor, int count) {
        BattleUnit[] list = filter(mask, actor);
        // Returns the filtered list itself, which is empty when nothing fits.
        if (count >= list.length) {
            return list;
        }
        BattleUnit[] picked = new BattleUnit[count];
        int start = GameUtil.randomBelow(list.length - 1);
        for (int i = 0; i < count; i++) {
            // Wraps to the front; since count is below list.length, no unit is picked twice.
            picked[i] = list[(start + i) % list.length];
        }
        return picked;
    }

    /** Start of battle: places the units at positions[i], clears turn state, idle pose. */
    public void reset(int[][] positions) {
        fled = false;
        for (int i = 0; i < units.length; i++) {
            BattleUnit u = units[i];
            // positions needs a row per unit: Battle.partyPositions has three rows, enough for
            // three members.
            u.posX = (short) positions[i][0];
            u.posY = (short) positions[i][1];
            u.sprite.posX = u.posX;
            u.sprite.posY = u.posY;
            u.hitEffect.posX = u.posX;
            // The hit effect sits 10 pixels above the unit's height.
            u.hitEffect.posY = u.posY - u.height - 10;
            // as in EnemyTeam.applyFormation: effects of units right of x 120 face the other way
            u.bodyAnim.flipX = u.effectAnim.flipX = u.posX > 120;
            u.hasActed = u.effectVisible = false;
            u.frozenTurns = u.burnTurns = u.confusedTurns = 0;
            u.playAnimation(0);
        }
    }

    /** Base part of Commander.readState: the base class stores nothing. */
    public void readState(DataInputStream in) {
    }

    /** Nothing reads bonus. */
    public int computeBonus() {
        return 0;
    }
}
