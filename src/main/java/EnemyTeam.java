/*
 * Reads an enemy team's record from a bundled binary resource and later places its units on the
 * battle screen. The constructor stores an index, and loadEnemyTeam skips to that index's record
 * offset and reads the team id, the unit count and one id per unit. It then sizes an empty unit
 * array to that count. applyFormation positions each unit from a slot table chosen by team size,
 * so the units array must hold units before it is called.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class EnemyTeam extends Entity {
    // slot indices into the position table, chosen by team size
    private static final byte[][] FORMATION_SLOTS = {
        { 2 }, { 1, 3 }, { 1, 2, 3 }, { 1, 2, 3, 4 }, { 0, 1, 2, 3, 4 }
    };
    
    /**
     * The id is the index into Game.skipOffsets that loadEnemyTeam uses to find this team's
     * record.
     */
    public EnemyTeam(int id) {
        this.teamId = (short)id;
    }
    
    public void loadEnemyTeam() {
        String path = "/EnemyTeam.bin";
        DataInputStream ds = new DataInputStream(path.getClass().getResourceAsStream(path));
        
        try {
            // The stored index only locates the record; the next read replaces it with the id
            // stored in the record.
            ds.skipBytes(Game.skipOffsets[teamId]);
            teamId = ds.readShort();
            count = ds.readShort();
            ids = new short[count];
            
            for (int i = 0; i < count; ++i) {
                ids[i] = ds.readShort();
            }
            
            units = new Pet[count];
            ds.close();
            ds = null;
        } catch (IOException e) {
            return;
        }
    }
    
    public BattleUnit getEnemy(int index) {
        return null;
    }
    
    public void resetCooldown() {
        cooldown = 100;
    }
    
    public void applyFormation(int[][] positions) {
        formationSet = false;
        turn = 0;
        index = 0;
        
        // Team size picks the row, so only teams of 1 to 5 units fit the table.
        int unitIndex = units.length - 1;
        byte[] formation = FORMATION_SLOTS[unitIndex];
        
        for (int i = 0; i < units.length; ++i) {
            units[i].init(0);
            units[i].sprite.posX = positions[formation[i]][0];
            units[i].sprite.posY = positions[formation[i]][1];
            
            if (units.length == 1) {
                // A lone enemy keeps slot 2's x but takes its y from row 1 of
                // Battle.enemyPositions.
                units[i].sprite.posY = Battle.enemyPositions[1][1];
            }
            
            // Keeps the unit's top (posY minus height) at least 25; e.g. height 40 at posY 50
            // gives 40 > 25, so posY becomes 65.
            if (units[i].height > units[i].sprite.posY - 25) {
                units[i].sprite.posY = 25 + units[i].height;
            }
            
            units[i].posX = (short)units[i].sprite.posX;
            units[i].posY = (short)units[i].sprite.posY;
            
            // Only the logical position moves up 40. sprite.posY keeps the unshifted value.
            if (units.length == 5 && GameUi.chapterIndex == 4) {
                units[i].posY -= 40;
            }
            
            units[i].hitEffect.posX = units[i].posX;
            units[i].hitEffect.posY = units[i].posY - units[i].height - 10;
            
            units[i].bodyAnim.posX = units[i].posX;
            units[i].bodyAnim.posY = units[i].posY;
            
            units[i].effectAnim.posX = units[i].posX;
            units[i].effectAnim.posY = units[i].posY;
            
            if (units.length == 5 && GameUi.chapterIndex == 4) {
                units[i].bodyAnim.posY = units[i].posY;
                units[i].effectAnim.posY = units[i].posY;
            }
            
            if (units[i].mirrored) {
                units[i].sprite.flipX = true;
            }
            
            // Units placed right of x 120 get their body and effect animations flipped
            // horizontally.
            if (units[i].posX > 120) {
                units[i].bodyAnim.flipX = true;
                units[i].effectAnim.flipX = true;
            }
        }
        
        resetCooldown();
        bonus = computeBonus();
    }
}
