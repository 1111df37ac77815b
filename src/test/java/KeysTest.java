import static org.junit.Assert.*;

import org.junit.Test;

/** Display2: MicroEmulator key codes to the game's key bits, and one frame per press. */
public class KeysTest {
    @Test
    public void keyCodesMapToGameBitsAndAPressCountsForOneFrame() throws Exception {
        Emu.data();
        Display2 d = Game.defaultDisplay;
        // Each pair is a key code and its game bit. The digit keys '5' and '2' share FIRE's and
        // UP's bits.
        int[][] codes = { { Emu.LEFT_SOFT, 4096 }, { Emu.RIGHT_SOFT, 8192 }, { Emu.FIRE, 256 }, { Emu.UP, 1 },
                { Emu.DOWN, 16 }, { Emu.LEFT, 64 }, { Emu.RIGHT, 4 }, { '5', 256 }, { '2', 1 } };
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key code " + codes[i][0], codes[i][1], Display2.keyBit(d, codes[i][0]));
        }
        // Clears whatever earlier tests left.
        Display2.clearKeys();
        d.keyPressed(Emu.LEFT_SOFT);
        // A press released before the next poll still counts as pressed for one frame.
        d.keyReleased(Emu.LEFT_SOFT);      // pressed and released between two polls
        Display2.pollKeys();
        assertTrue(Display2.isKeyPressed(8192 | 4096));   // a mask matches any of its bits
        // The left soft key's bit 4096 counts as confirm.
        assertTrue(Display2.isConfirmPressed());
        assertFalse(Display2.isKeyPressed(256 | 8192));
        // Ends the frame, so the next poll reports no fresh press.
        Display2.releaseKeys();
        Display2.pollKeys();
        assertFalse(Display2.isKeyPressed(4096));
        assertFalse(Display2.isKeyDown(4096));
        d.keyPressed(Emu.RIGHT);           // held: down on every frame, pressed on the first only
        Display2.pollKeys();
        Display2.releaseKeys();
        Display2.pollKeys();
        // A held key stays down on later frames but is pressed only on the first.
        assertTrue(Display2.isKeyDown(4));
        assertFalse(Display2.isKeyPressed(4));
        d.keyReleased(Emu.RIGHT);
        // Releasing clears down at once, without waiting for a poll.
        assertFalse(Display2.isKeyDown(4));
    }

    /** Script op 33 shakes the picture: drawn off 0,0 for shakePower frames, then at 0,0 again. */
    @Test
    public void opThirtyThreeShakesTheScreenForItsFrames() throws Exception {
        // With the game thread stopped, the flush() calls below are the only frames drawn.
        Emu.stop();                        // no game thread drawing frames meanwhile
        Emu.data();
        HintDialog scene = Game.hintDialog;
        // codePos 0 reads the literal 3 as shakePower.
        scene.currentCode = new short[] { 0, 3 };       // a literal operand: 3
        scene.codePos = 0;
        scene.executeOp(33);
        // Each of the 3 frames is drawn off 0,0 by at most 3 pixels. The 4th is back at 0,0.
        for (int f = 0; f < 3; f++) {
            Game.defaultDisplay.flush();
            assertTrue(Display2.shakeX != 0);
            assertTrue(Math.abs(Display2.shakeX) <= 3 && Math.abs(Display2.shakeY) <= 3);
        }
        Game.defaultDisplay.flush();
        assertEquals(0, Display2.shakeX);
        assertEquals(0, Display2.shakeY);
    }
}
