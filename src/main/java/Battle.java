import java.io.DataInputStream;
import java.io.IOException;

/**
 * The battle session: builds the enemy team and the party's side, runs the rounds (player picks
 * which hero acts, then every living enemy acts) until one side is beaten or flees, pays the
 * rewards on a win and cleans up. Started by script op 63 and by a patrolling enemy touching the
 * leader. run returns 1 won, 2 lost, 3 fled (either side escaped).
 */
public class Battle {
    public static Battle currentSession;
    public static boolean inCombat;
    /** 0 fighting, 1 won or fled (no black screen or flash), 2 lost. */
    public static int battleState;
    /** The flags of run; still readable after it returns. */
    public static int gameFlags;
    /** Feet positions {x, y}: enemies on the left (slots by team size), party on the right. */
    public static int[][] enemyPositions = { { 80, 120 }, { 40, 150 }, { 60, 185 }, { 40, 220 }, { 80, 250 } };
    public static int[][] partyPositions = { { 190, 150 }, { 170, 190 }, { 190, 230 } };

    public Entity party;
    public EnemyTeam team;
    public BattleUnit[] allUnits;
    public Battle battleScene = this;
    public String firstName, secondName;
    public int firstValue, secondValue;
    private int chapter;

    public void setup(String firstName, int firstValue, int secondValue, String secondName) {
        this.firstName = firstName;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.secondName = secondName;
    }

    /** Gives a unit the four sprites BattleUnit draws. */
    private static void attachSprites(BattleUnit u) {
        u.sprite = new AnimSprite(u.spriteName, 0, true);
        u.bodyAnim = new AnimSprite("b_body", 0, true);
        u.effectAnim = new AnimSprite("b_effect", 0, true);
        u.hitEffect = new AnimSprite("b_hit", 0, true);
    }

    public int run(int teamId, int flags, int extra) {
        currentSession = this;
        inCombat = true;
        gameFlags = flags;
        battleState = 0;
        team = new EnemyTeam(teamId);
        team.loadEnemyTeam();
        for (int i = 0; i < team.units.length; i++) {
            Pet p = new Pet();
            // Each enemy's stats come from "/pet<id>.bin"; a failed close is ignored because the
            // data is already read.
            DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("/pet" + team.ids[i] + ".bin"));
            p.load(ds);
            try {
                ds.close();
            } catch (IOException e) {
            }
            attachSprites(p);
            team.units[i] = p;
        }
        team.applyFormation(enemyPositions);
        Commander party = Game.inventory;
        party.updateAverageLevel();
        party.refreshRoster();
        for (int i = 0; i < party.units.length; i++) {
            attachSprites(party.units[i]);
        }
        party.reset(partyPositions);
        this.party = party;
        // Enemies come first in allUnits, so drawing, status refresh and finishAction go through
        // enemies before heroes.
        allUnits = new BattleUnit[team.units.length + party.units.length];
        System.arraycopy(team.units, 0, allUnits, 0, team.units.length);
        System.arraycopy(party.units, 0, allUnits, team.units.length, party.units.length);
        // Remembered so finishAction can put back this battle's background if an action switched
        // GameUi.chapterIndex.
        chapter = GameUi.chapterIndex;
        GameUi.loadBattleBackground();
        GameUi.resetShake();

        while (battleState == 0) {
            for (int i = 0; i < allUnits.length; i++) {
                // Every unit, dead or alive, gets the start-of-round call.
                allUnits[i].beginBattleTurn();
            }
            BattleUnit u;
            // mask 0x2: every living hero that has not acted (frozen ones count down their turns)
            while (battleState == 0 && (u = party.pickMember(2)) != null) {
                u.performTurn(party, team, false);
                finishAction();
                refreshBattle();
            }
            // battleState is tested before each enemy, so no enemy acts once the battle is
            // decided.
            for (int i = 0; battleState == 0 && i < team.units.length; i++) {
                if (team.units[i].alive) {
                    team.units[i].performTurn(team, party, true);
                    finishAction();
                    refreshBattle();
                }
            }
        }
        // A loss takes precedence; otherwise no enemy left means won, and any other end is an
        // escape. If a side fled on the action that felled the last enemy, the result is still 1.
        int result = battleState == 2 ? 2 : team.countAlive() == 0 ? 1 : 3;
        if (result == 1) {
            party.settleBattle();
        }
        // The party is the lasting Game.inventory, so its escape must not carry into the next
        // battle.
        party.fled = false;
        for (int i = 0; i < allUnits.length; i++) {
            // All four sprites of every unit are released; party units get new ones from
            // attachSprites in the next battle.
            allUnits[i].sprite.release();
            allUnits[i].bodyAnim.release();
            allUnits[i].effectAnim.release();
            allUnits[i].hitEffect.release();
        }
        GameUi.releaseBattleBackground();
        currentSession = null;
        inCombat = false;
        return result;
    }

    /** After every action and burn tick: status icons, then won/fled (1) or lost (2). */
    public void refreshBattle() {
        for (int i = 0; i < allUnits.length; i++) {
            allUnits[i].showStatusEffect();
        }
        // The party's wipe-out is tested first, so losing the last hero and the last enemy on one
        // action counts as lost.
        if (party.countAlive() == 0) {
            battleState = 2;
        } else if (team.countAlive() == 0 || party.fled || team.fled) {
            battleState = 1;
        }
    }

    /** End of an action or skill: sprites shown and back in place, background of the battle's chapter. */
    public void finishAction() {
        for (int i = 0; i < allUnits.length; i++) {
            BattleUnit u = allUnits[i];
            u.sprite.setActive(true);
            u.sprite.posX = u.posX;
            u.sprite.posY = u.posY;
            if (u.alive) {
                u.playAnimation(0);
            }
        }
        if (GameUi.chapterIndex != chapter) {
            GameUi.chapterIndex = chapter;
            GameUi.loadBattleBackground();
        }
    }

    public void draw() {
        for (int i = 0; i < allUnits.length; i++) {
            allUnits[i].draw(Game.screenGraphics);
        }
    }

    /** Ancient power (paid by the caller): every living enemy dies at once. */
    public void useAncientPower(BattleUnit actor) {
        for (int i = 0; i < team.units.length; i++) {
            BattleUnit p = team.units[i];
            if (p.alive) {
                p.takeDamage(-p.hp);
                p.onAttackFinished(team, party, actor);
            }
        }
        // A pause after all the deaths.
        GameUi.waitBattleFrames(8);
    }
}
