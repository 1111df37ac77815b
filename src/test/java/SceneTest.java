import static org.junit.Assert.*;

import org.junit.Test;

/** Scene changes through Game's scene loop. */
public class SceneTest {
    @Test
    public void changeSceneLoadsTheNextSceneAndTheTitle() throws Exception {
        Emu.play();
        HintDialog town = Game.hintDialog;
        // The arguments after the scene id are checked below as posX, posY and animIndex % 4.
        Game.changeScene(2, 100, 200, 1);
        Emu.waitFor(() -> Game.hintDialog != town && Game.sceneId == 2 && Emu.in("runLoop"), 20000);
        AnimSprite leader = Game.hintDialog.leader;
        assertFalse(town.running);
        assertEquals(100, leader.posX);
        assertEquals(200, leader.posY);
        assertEquals(1, leader.animIndex % 4);
        // Leaving scene 1 records it as returnScene.
        assertEquals(1, Game.returnScene);
        Game.changeScene(0, -1, -1, -1);
        Emu.waitFor(() -> Emu.in("GameUi.runIntro"), 20000);
        // Scene 0 is the title, where no scene loop runs.
        assertFalse(Emu.in("runLoop"));
        Emu.newGame();  // the title's new game starts scene 1 again
    }

    /** Script op 19 places copies of an actor; past the spare slots all are still collected for drawing. */
    @Test
    public void spawnedActorsBeyondTheSpareSlotsAreDrawn() throws Exception {
        Emu.stop();                        // no game thread running a scene meanwhile
        Emu.data();
        HintDialog scene = HintDialog.loadScene(1, 240, 320);   // the town, as the scene loop loads it
        for (int i = 0; i < 30; i++) {
            // Op 19 reads its arguments from currentCode at codePos, so both are reset before each
            // call.
            scene.currentCode = new short[] { 0, 3, 0, 0, 0, 200, 0, 160 };   // a copy of the elder
            scene.codePos = 0;
            scene.executeOp(19);
        }
        scene.collectActiveActors();
        assertTrue(scene.drawCount >= 30);
        // Drawing must not fail with more actors than spare slots.
        scene.drawScene(Game.screenGraphics);
    }
}
