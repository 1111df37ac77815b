import static org.junit.Assert.*;

import org.junit.Test;

/** Scene changes through Game's scene loop (issue 4). */
public class SceneTest {
    @Test
    public void changeSceneLoadsTheNextSceneAndTheTitle() throws Exception {
        Emu.play();
        HintDialog town = Game.hintDialog;
        Game.changeScene(2, 100, 200, 1);
        Emu.waitFor(() -> Game.hintDialog != town && Game.sceneId == 2 && Emu.in("runLoop"), 20000);
        AnimSprite leader = Game.hintDialog.leader;
        assertFalse(town.running);
        assertEquals(100, leader.posX);
        assertEquals(200, leader.posY);
        assertEquals(1, leader.animIndex % 4);
        assertEquals(1, Game.returnScene);
        Game.changeScene(0, -1, -1, -1);
        Emu.waitFor(() -> Emu.in("GameUi.runIntro"), 20000);
        assertFalse(Emu.in("runLoop"));
        Emu.newGame();  // the title's new game starts scene 1 again
    }
}
