import static org.junit.Assert.*;

import org.junit.Test;

/** Walking in the running town scene: the leader's own movement and tile collision. */
public class MapTest {
    AnimSprite leader;
    StageMap map;

    boolean blocks(int col, int row) {
        // Row-major index. Type 0 blocks.
        return map.collision.tileTypes[row * map.cols + col] == 0;
    }

    /** Leader x for column c (box left edge on the tile edge); -1 unless every tile under the box in rows r0..r1 is blocking (wall) or free. */
    int column(int c, int r0, int r1, boolean wall) {
        // Chosen so that x + hitBox[0] == c * tileWidth.
        int x = c * map.tileWidth - leader.hitBox[0];
        for (int col = c; col <= (x + leader.hitBox[2]) / map.tileWidth; col++) {
            for (int row = r0; row <= r1; row++) {
                // For a wall only row r1 blocks. Every other tile under the box, and all of them
                // for floor, must be free.
                if (col >= map.cols || blocks(col, row) != (wall && row == r1)) {
                    return -1;
                }
            }
        }
        return x;
    }

    /** Holds DOWN from (x, y) until the leader's y passes limit or ms pass; returns the y reached. */
    int walkDown(int x, int y, int limit, long ms) {
        leader.posX = x;
        leader.posY = y;
        Game.defaultDisplay.keyPressed(Emu.DOWN);
        long end = System.currentTimeMillis() + ms;
        while (leader.posY <= limit && System.currentTimeMillis() < end) {
            GameUtil.sleep(20);
        }
        Game.defaultDisplay.keyReleased(Emu.DOWN);
        GameUtil.sleep(200);
        return leader.posY;
    }

    @Test
    public void wallTileStopsTheLeaderWhereFloorLetsItPass() throws Exception {
        Emu.play();
        leader = Game.hintDialog.leader;
        map = Game.hintDialog.stage;
        // a wall row r under four free rows, and a column of floor in the same rows
        int wallX = -1, floorX = -1, r;
        // Starts at row 5 so four rows fit above. The search stops after the first row where both
        // columns are found.
        for (r = 5; r < map.rows - 1 && (wallX < 0 || floorX < 0); r++) {
            wallX = floorX = -1;
            for (int c = 1; c < map.cols - 2; c++) {
                wallX = wallX < 0 ? column(c, r - 4, r, true) : wallX;
                floorX = floorX < 0 ? column(c, r - 4, r + 1, false) : floorX;
            }
        }
        assertTrue("map has a wall with floor beside it", wallX >= 0 && floorX >= 0);
        // --r undoes the loop's last increment.
        int wallTop = --r * map.tileHeight;
        // One tile above the resting place, so the leader must walk into the wall.
        int start = wallTop - 1 - leader.hitBox[3] - map.tileHeight;
        // Stopped by the wall, the box bottom rests one pixel above its top.
        assertEquals(wallTop - 1 - leader.hitBox[3], walkDown(wallX, start, wallTop, 1500));
        // In the floor column the leader passes the wall row, so it gets a longer timeout.
        assertTrue(walkDown(floorX, start, wallTop + map.tileHeight, 5000) > wallTop + map.tileHeight);
    }
}
