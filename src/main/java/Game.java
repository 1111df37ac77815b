import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The application class: the game thread started by GameMIDlet (splash, data loading, title, scene
 * loop), the shared game state and tables, the image cache, frame pacing, new game, save slots and
 * settings in the record store, and the stand-in for the operator's billing service.
 */
public class Game implements Runnable {

    public static Display2 defaultDisplay;
    public static Graphics screenGraphics;
    public static HintDialog hintDialog;
    public static int gameState;
    public static Commander inventory;
    public static Hero[] heroes;
    public static Hero[] partyHeroes;

    // scene request (changeScene, newGame, a loaded slot) and the scene running now
    static int sceneId, nextScene, nextX, nextY, nextDir;
    static int loadSlot = -1;
    static boolean exiting, requestMuted;
    static long lastFrame;
    static Hashtable images = new Hashtable();
    static RecordStore store;

    // script and story state
    public static int[] vars, flagBits, equipLevels;
    public static boolean[] gearSeen, skillUnlocked, skillLearned;
    public static int flagIndex, unlockFlags, lootCount, sceneLabelValue, loadingTipIndex, defaultSlot;
    public static short collectedFlags;
    public static String sceneLabel = "";
    public static int returnScene, returnX, returnY, returnDir;
    public static int savedActorCount;
    public static boolean[] savedActorActive;
    public static short[][] savedActorStates;
    public static int statTotal, statUsed, statBonus, statRecord, sentFlag, usedCount;
    public static int[] unlockCounts = new int[2];
    public static boolean hasPendingSave;
    public static int[] giftStates = new int[0];
    public static short[] giftItems = new short[0];
    public static Roster roster = new Roster();

    // tables
    public static int[] skipOffsets;
    public static int[] expTable = { 0, 100, 200, 400, 700, 1100, 1600, 2200, 2900, 3700, 4600 };
    public static int levelCap = 10;
    public static short[][] levelSkills = {
            { -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1 } };
    public static short[][] startEquip = {
            { 0, 1, -1, -1, -1, -1 }, { 0, 1, -1, -1, -1, -1 }, { 0, 1, -1, -1, -1, -1 }, { 0, 1, -1, -1, -1, -1 } };
    public static String[] unitTypeNames = { "剑客", "侠女", "僧人", "游侠" };
    // [shop][0][0] item table, [shop][1] item ids: 0 battle shop, 1 town gear, 2 town items, 11/12 mall
    public static short[][][] shopData = { { { 1 }, { 0, 1 } }, { { 0 }, { 0, 1, 2 } }, { { 1 }, { 0, 1, 2 } },
            null, null, null, null, null, null, null, null, { { 0 }, { 3, 95 } }, { { 1 }, { 3 } } };
    // per ten upgrade levels: defense, useLevel, recyclePrice, minAttack, maxAttack
    public static int[][] tierStats = { { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }, { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 } };
    public static int[] upgradeCostBase = { 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000 };
    public static int[] textColors = { 0xFFFFFF, 0xFFFF00, 0xFF0000, 0x00FF00, 0x00FFFF, 0xFF8000, 0xFF00FF, 0x808080,
            0x000000, 0x0080FF };
    public static String[] loadingTips = { "按7键查看剧情提示" };
    public static short[] initialItemIds = { 0, 1 }, initialItemCounts = { 3, 1 };
    public static short[] initialGearIds = { 2 }, initialGearCounts = { 1 };
    public static int levelGoldPenalty = 10, goldMultiplier = 1, expMultiplier = 1, killerExpPercent = 30;
    public static String[] giftPacks = { "新手礼包" };
    public static boolean[] giftBought = new boolean[1];
    // [pack][0][0] required level of the first hero, [pack][1][0] gold price
    public static short[][][] giftRequirements = { { { 1 }, { 200 } } };

    /** Recruit state by unitType, written by Commander. */
    static class Roster {
        Member[] entries = { new Member(), new Member(), new Member(), new Member() };
    }

    static class Member {
        boolean inParty, unlocked;
    }

    public static Game create() {
        defaultDisplay = new Display2();
        screenGraphics = defaultDisplay.getGraphics();
        Display2.ready = true;
        Display2.hasPalette = true;
        return new Game();
    }

    public void run() {
        try {
            // With no readable record 1, audioSettings keeps its default.
            GameUi.audioSettings = readInts(new DataInputStream(new ByteArrayInputStream(store().getRecord(1))));
        } catch (Exception e) {
        }
        new SplashScreen().runIntro();
        ItemTable.loadTable("/item0.bin", 0);
        ItemTable.loadTable("/item1.bin", 1);
        ItemTable.loadTable("/item2.bin", 2);
        // EnemyTeam records lie back to back: s16 id, s16 count, count x s16
        byte[] teams = GameUtil.readResource("/EnemyTeam.bin");
        // Every record takes at least 4 bytes, so length/4 entries always suffice.
        skipOffsets = new int[teams.length / 4];
        for (int offset = 0, i = 0; offset + 4 <= teams.length; i++) {
            skipOffsets[i] = offset;
            // The next record follows 4 header bytes plus 2 per id: a count of 3 moves the offset
            // on by 10. The loop stops when fewer than 4 bytes remain.
            offset += 4 + 2 * ((teams[offset + 2] << 8) | (teams[offset + 3] & 255));
        }
        GameUi.initMenus();
        while (!exiting) {
            GameUi.runIntro(screenGraphics);
            while (true) {
                // A slot picked on the title or in a scene is read here, once that screen has
                // ended.
                if (loadSlot >= 0) {
                    try {
                        readSlot(loadSlot);
                    } catch (Exception e) {
                        log("load ", e);
                    }
                    loadSlot = -1;
                }
                // nextScene 0 ends the scene loop and the title shows again.
                if (nextScene == 0) {
                    break;
                }
                sceneId = nextScene;
                setGameState(0);
                flagIndex = sceneId;
                hintDialog = HintDialog.loadScene(sceneId, 240, 320);
                // -1 keeps the start position from the scene file.
                if (nextX != -1) {
                    hintDialog.leader.posX = nextX;
                    hintDialog.leader.posY = nextY;
                    hintDialog.leader.setAnimation(nextDir, true);
                    hintDialog.refreshLeader();
                }
                hintDialog.runLoop();
            }
        }
    }

    /** The title hands over to the scene loop; gameState 0 = a scene runs, 1 = it is being left. */
    public static void setGameState(int state) {
        gameState = state;
    }

    /** Ends the running scene; the loop then starts scene (0 = title) with the leader at x, y facing dir (-1: as in the scene file). */
    public static void changeScene(int scene, int x, int y, int dir) {
        // The scene being left is kept as the return point.
        returnScene = sceneId;
        returnX = hintDialog.leader.posX;
        returnY = hintDialog.leader.posY;
        // animIndex % 4 is the facing.
        returnDir = hintDialog.leader.animIndex % 4;
        nextScene = scene;
        nextX = x;
        nextY = y;
        nextDir = dir;
        gameState = 1;
        // Stops runLoop; the loop in run then starts nextScene.
        hintDialog.running = false;
    }

    /** After an in-game load: leave the running scene; the loop reads the slot and starts its scene. */
    public static void resumeGame() {
        hintDialog.running = false;
    }

    public static void newGame() {
        equipLevels = new int[ItemTable.rowCount0];
        loadHeroes();
        inventory = new Commander();
        inventory.itemIds = GameUtil.cloneShortArray(initialItemIds);
        inventory.itemCounts = GameUtil.cloneShortArray(initialItemCounts);
        inventory.gearIds = GameUtil.cloneShortArray(initialGearIds);
        inventory.gearCounts = GameUtil.cloneShortArray(initialGearCounts);
        inventory.members = new Hero[heroes.length];
        // Every hero is in members, but memberCount 1 counts only hero 0.
        System.arraycopy(heroes, 0, inventory.members, 0, heroes.length);
        inventory.memberCount = 1;
        heroes[0].enabled = true;
        partyHeroes = inventory.members;
        // Saves store each array with its own length, so loading restores these sizes.
        vars = new int[132];
        flagBits = new int[100];
        gearSeen = new boolean[ItemTable.rowCount0];
        skillUnlocked = new boolean[ItemTable.rowCount1];
        skillLearned = new boolean[ItemTable.rowCount1];
        giftBought = new boolean[giftPacks.length];
        unlockFlags = lootCount = collectedFlags = 0;
        sceneLabel = "";
        nextScene = 1;
        nextX = nextY = nextDir = -1;
    }

    /** Fresh heroes 0-3 from "/hero<unitType>.bin", at full health. */
    static void loadHeroes() {
        heroes = new Hero[4];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new Hero();
            heroes[i].load(new DataInputStream("".getClass().getResourceAsStream("/hero" + i + ".bin")));
            heroes[i].recalculateStats();
            heroes[i].fullHeal();
        }
    }

    public static void exitGame() {
        exiting = true;
        GameMIDlet.instance.destroyApp(true);
    }

    // ---- Save slots and settings: record 1 holds GameUi.audioSettings, records 2-4 the slots. ----

    static RecordStore store() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("save", true);
            // Record ids start at 1; empty records are added so setRecord on ids 1-4 never fails.
            // Reading an empty record fails, and chooseSlot shows that as an empty slot.
            while (store.getNumRecords() < 4) {
                store.addRecord(null, 0, 0);
            }
        }
        return store;
    }

    /** 1: progress into a slot the player picks; 2: the settings. */
    public static void saveGame(int kind) {
        try {
            if (kind == 2) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                writeInts(new DataOutputStream(bytes), GameUi.audioSettings);
                store().setRecord(1, bytes.toByteArray(), 0, bytes.size());
            } else if (chooseSlot(false) >= 0) {
                // chooseSlot has just set defaultSlot to the slot picked.
                writeSlot(defaultSlot);
                GameUi.showToast("存档成功");
            }
        } catch (Exception e) {
            log("save ", e);
        }
    }

    public static void saveProgress() {
        saveGame(1);
    }

    public static void saveState() {
        saveGame(1);
    }

    /** Picks a slot; the scene loop reads it once the title or the running scene has ended. */
    public static boolean loadGame() {
        // Only picks the slot; the scene loop reads it once the title or the running scene has
        // ended.
        loadSlot = chooseSlot(true);
        return loadSlot >= 0;
    }

    static int chooseSlot(boolean loading) {
        // chooseSaveSlot: emptyFlags true = empty slot; digit labels (leader level), text labels (save time)
        boolean[] empty = new boolean[3];
        String[] digits = new String[3];
        String[] texts = new String[3];
        for (int i = 0; i < 3; i++) {
            try {
                // Reads only the header writeSlot puts first: time text, then leader level.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store().getRecord(i + 2)));
                texts[i] = in.readUTF();
                digits[i] = String.valueOf(in.readShort());
            } catch (Exception e) {
                empty[i] = true;
                texts[i] = "空记录";
                digits[i] = "";
            }
        }
        int slot = GameUi.chooseSaveSlot(loading, defaultSlot, empty, digits, texts);
        if (slot >= 0) {
            defaultSlot = slot;
        }
        return slot;
    }

    static void writeSlot(int slot) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        AnimSprite leader = hintDialog.leader;
        // Header for chooseSlot; every field after it must be written in the order readSlot reads.
        out.writeUTF(GameUtil.getCurrentTimeString());
        out.writeShort(inventory.members[0].level);
        out.writeInt(sceneId);
        out.writeInt(leader.posX);
        out.writeInt(leader.posY);
        out.writeInt(leader.animIndex % 4);
        writeInts(out, equipLevels);
        inventory.save(out);
        writeInts(out, vars);
        writeInts(out, flagBits);
        writeFlags(out, gearSeen);
        writeFlags(out, skillUnlocked);
        writeFlags(out, skillLearned);
        writeFlags(out, giftBought);
        // readSlot reads these back as story[0] to story[7] in this order.
        writeInts(out, new int[] { unlockFlags, lootCount, collectedFlags, sceneLabelValue, returnScene, returnX, returnY, returnDir });
        out.writeUTF(sceneLabel);
        store().setRecord(slot + 2, bytes.toByteArray(), 0, bytes.size());
    }

    static void readSlot(int slot) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store().getRecord(slot + 2)));
        // Time and level are only needed for the slot list.
        in.readUTF();
        in.readShort();
        nextScene = in.readInt();
        nextX = in.readInt();
        nextY = in.readInt();
        nextDir = in.readInt();
        equipLevels = readInts(in);
        // Heroes are rebuilt from their files before the party is read from the slot.
        loadHeroes();
        inventory = new Commander();
        inventory.load(in);
        partyHeroes = inventory.members;
        vars = readInts(in);
        flagBits = readInts(in);
        gearSeen = readFlags(in);
        skillUnlocked = readFlags(in);
        skillLearned = readFlags(in);
        giftBought = readFlags(in);
        int[] story = readInts(in);
        unlockFlags = story[0];
        lootCount = story[1];
        collectedFlags = (short) story[2];
        sceneLabelValue = story[3];
        returnScene = story[4];
        returnX = story[5];
        returnY = story[6];
        returnDir = story[7];
        sceneLabel = in.readUTF();
    }

    static void writeInts(DataOutputStream out, int[] values) throws IOException {
        // Length as a short: arrays over 32767 entries do not fit.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    static void writeFlags(DataOutputStream out, boolean[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeBoolean(values[i]);
        }
    }

    static boolean[] readFlags(DataInputStream in) throws IOException {
        boolean[] values = new boolean[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readBoolean();
        }
        return values;
    }

    // ---- Sound, frames, keys ----

    /** Mutes before a platform request and unmutes after it. */
    public static void toggleSound() {
        // own flag: hideNotify/showNotify also set Display2.muted during the request
        requestMuted = !requestMuted;
        Display2.muted = requestMuted;
        if (requestMuted) {
            GameUtil.stopSound();
        } else {
            GameUtil.resumeSound();
        }
    }

    /** Script op 39: applies the volume setting to the sound state. */
    public static void applyOptions() {
        GameUtil.soundEnabled = GameUi.audioSettings[0] > 0;
        // A setting of 4 gives volume 64.
        GameUtil.setVolume(GameUi.audioSettings[0] * 16);
    }

    /** Sleeps until 80 ms after the previous frame. */
    public static void waitFrame() {
        // 80 ms per frame, about 12.5 frames a second; a slow frame skips the sleep, and the lost
        // time is not made up.
        long wait = lastFrame + 80 - System.currentTimeMillis();
        if (wait > 0) {
            GameUtil.sleep(wait);
        }
        lastFrame = System.currentTimeMillis();
    }

    /** Returns when a key of mask is pressed or ms have passed. */
    public static void waitForKey(long ms, int mask) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Display2.pollKeys();
            boolean pressed = Display2.isKeyPressed(mask);
            // The press is used up, so the caller does not see it again.
            Display2.releaseKeys();
            if (pressed) {
                return;
            }
            waitFrame();
        }
    }

    // ---- Image cache ----

    public static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                // A failed load is logged and not cached, so null is returned and the next call
                // tries again.
                image = Image.createImage(name);
                images.put(name, image);
            } catch (IOException e) {
                log(name, e);
            }
        }
        return image;
    }

    public static void releaseImage(String name) {
        // Only the cache entry goes; whoever holds the Image keeps it.
        images.remove(name);
    }

    /** The cache keeps no groups: every entry is dropped. */
    public static void releaseResources(int group) {
        images.clear();
    }

    public static void log(String message, Throwable e) {
        System.out.println(message + e);
    }

    // ---- Stand-ins for a service the code does not reveal: fetchValue answers 0, the others do nothing ----

    public static int fetchValue(int kind) {
        return 0;
    }

    public static void showEffect(int a, int b, int c) {
    }

    public static void triggerEvent(int kind) {
    }

    // ---- Gift packs (bought with in-game gold) ----

    public static int countGiftsBought() {
        int n = 0;
        for (int i = 0; i < giftBought.length; i++) {
            if (giftBought[i]) {
                n++;
            }
        }
        return n;
    }

    /** Pack contents; kind 0 = item (table 1), 1 = gear (table 0). */
    public static Equipment[] getGiftItems(int pack) {
        Equipment[] items = { ItemTable.loadItem(1, 0), ItemTable.loadItem(0, 3) };
        items[0].ownedCount = items[0].count = 3;
        items[1].kind = 1;
        items[1].ownedCount = items[1].count = 1;
        return items;
    }

    /** Extra gold of a pack. */
    public static int getGiftBonus(int pack) {
        return 100;
    }

    // ---- Billing stand-in: it stands in for the operator's SMS billing service, which is not
    // rebuilt. Every purchase answers "unpaid" and grants nothing; nothing in the game sets
    // purchased[], only a test may. Prices are divided by discount, which stays 1. ----

    public static boolean[] purchased = new boolean[16];
    public static int discount = 1, purchasedFlags;
    public static boolean travelUnlocked, hasKey;

    public static boolean purchase(int product) {
        return purchased[product];
    }

    public static boolean isUnlocked(int product) {
        return purchased[product];
    }

    public static boolean promptRecharge() {
        return false;
    }

    public static boolean recharge(int amount) {
        return false;
    }

    public static void openMall() {
        GameUi.runMallMenu();
    }
}
