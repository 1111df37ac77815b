import static org.junit.Assert.*;

import org.junit.Test;

/** Save slots and settings in the record store, driven through the game's menus. */
public class SaveTest {
    @Test
    public void slotRoundTripThroughTheMenus() throws Exception {
        Emu.play();
        Commander bag = Game.inventory;
        Hero lead = bag.members[0];
        bag.gold = 1234;
        bag.addItem(2, 5);
        lead.unequipSlot(1);               // the armour goes back to the gear bag
        lead.level = 3;
        lead.exp = 42;
        AnimSprite leader = Game.hintDialog.leader;
        // One step left moves the leader, so the saved position is not just the scene's start
        // point. The sleeps let the move happen before the release and before the read.
        Game.defaultDisplay.keyPressed(Emu.LEFT);
        GameUtil.sleep(300);
        Game.defaultDisplay.keyReleased(Emu.LEFT);
        GameUtil.sleep(300);
        int x = leader.posX, y = leader.posY, level = lead.level, exp = lead.exp;

        // right soft key: character menu; up to its system tab; save; first slot; back
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> Emu.in("runCharacterMenu"), 5000);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.in("runMenu"), 5000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.in("pickSlot"), 5000);
        // FIRE is repeated until saveGame returns, because an occupied slot adds an overwrite
        // prompt.
        Emu.pressUntil(Emu.FIRE, () -> !Emu.in("saveGame"), 10000);   // slot, (overwrite?), toast
        Emu.key(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> !Emu.in("runCharacterMenu"), 5000);

        // back to the title, then its second entry (load) and the first slot
        Game.changeScene(0, -1, -1, -1);
        Emu.waitFor(() -> Emu.in("GameUi.runIntro"), 20000);
        // This is kept so the wait below can tell the loaded scene's dialog from the current one.
        HintDialog old = Game.hintDialog;
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.in("pickSlot"), 5000);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Game.hintDialog != old && Emu.in("runLoop"), 20000);

        // Loading brings a different Commander, so bag and lead are read again before the checks.
        assertNotSame(bag, Game.inventory);
        bag = Game.inventory;
        lead = bag.members[0];
        assertEquals(1, Game.sceneId);
        assertEquals(x, Game.hintDialog.leader.posX);
        assertEquals(y, Game.hintDialog.leader.posY);
        assertEquals(1234, bag.gold);
        assertEquals(5, bag.getCount(1, 2));
        assertEquals(-1, lead.getEquipSlots()[1]);
        assertEquals(0, lead.getEquipSlots()[0]);
        assertEquals(1, bag.getCount(0, 1));
        assertEquals(level, lead.level);
        assertEquals(exp, lead.exp);
        assertEquals(2, bag.memberCount);
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        Emu.play();
        GameUi.audioSettings[1] = 1;       // vibration on
        // Slot 2 is written with vibration on. Both the in-memory setting and the store are then
        // cleared, so only what is read back on the next start can pass.
        Game.saveGame(2);
        Emu.stop();
        GameUi.audioSettings[1] = 0;
        Game.store = null;
        Emu.play();                        // Game.run reads the settings first
        assertEquals(1, GameUi.audioSettings[1]);
    }
}
