import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: boots headless MicroEmulator once per JVM, runs the game thread, injects keys. */
public class Emu {
    /**
     * Key codes as MicroEmulator passes them to keyPressed(). The game keys are negative.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * The emulator is set up once per JVM, and play() starts the game thread only when none runs.
     */
    static boolean booted;
    static Thread game;

    public static synchronized void boot() throws Exception {
        if (booted) {
            return;
        }
        Headless hl = new Headless();
        // Headless keeps its Common private, so reflection reaches it to call initParams() with
        // these arguments.
        java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(hl);
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--device", "rpg240x320/device.xml")), null,
                J2SEDevice.class);
        // The MIDlet context is set on this thread before GameMIDlet is constructed.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.setCurrentMIDlet(new GameMIDlet());
        booted = true;
    }

    /** Starts the game as GameMIDlet.startApp does and brings it through splash and title into scene 1. */
    public static void play() throws Exception {
        if (game != null) {
            return;
        }
        boot();
        Game.exiting = false;
        // This is static, so without the reset a second play() in the same JVM would not start the
        // splash from its first step.
        SplashScreen.currentStep = 0;      // static: the MIDlet shows the splash once per JVM
        Game g = Game.create();
        GameMIDlet.display.setCurrent(Game.defaultDisplay);
        game = new Thread(g);
        // Daemon, so a hung game thread cannot keep the JVM alive.
        game.setDaemon(true);
        game.start();
        // splash: F2 (sound off) once the prompt shows, until the title menu runs
        pressUntil(RIGHT_SOFT, () -> in("GameUi.runIntro"), 20000);
        newGame();
    }

    /** From the title: entry 0, new game, into scene 1 with its opening closed. */
    public static void newGame() {
        waitFor(() -> in("GameUi.runIntro"), 20000);
        // The old dialog is kept so the wait below passes only when a new scene's dialog is
        // running.
        HintDialog old = Game.hintDialog;
        key(FIRE);
        waitFor(() -> Game.hintDialog != old && Game.sceneId == 1 && in("runLoop"), 20000);
        sceneRuns();
    }

    /** Closes dialogs (FIRE) until the running scene counts frames again. */
    public static void sceneRuns() {
        HintDialog d = Game.hintDialog;
        pressUntil(FIRE, () -> {
            // More than 2 frames in 400 ms means the scene loop runs, rather than waiting in a
            // dialog.
            int n = d.frameCount;
            GameUtil.sleep(400);
            return d.frameCount > n + 2;
        }, 20000);
    }

    /** Ends the game thread from a running scene (exit flag, then back to the title). */
    public static void stop() throws Exception {
        if (game == null) {
            return;
        }
        Game.exiting = true;
        // Returning to the title while exiting is set ends the game loop.
        Game.changeScene(0, -1, -1, -1);
        game.join(20000);
        if (game.isAlive()) {
            throw new AssertionError("game thread did not end");
        }
        game = null;
        // Keys left pending would otherwise reach the next thread.
        Display2.clearKeys();
    }

    /** The game's data loaded by its own start (tables, heroes, a new game), no thread left running. */
    public static void data() throws Exception {
        // skipOffsets is set by the game's own loading, so this runs once per JVM. It leaves the
        // data in place and no game thread running.
        if (Game.skipOffsets == null) {
            play();
            stop();
        }
    }

    /**
     * Runs Battle.run(team, flags, 0) with the player's choices as keys: on the action wheel the
     * keys lead to the action whose label want names (攻 技 物 防 商), FIRE answers every other screen.
     */
    public static int fight(int team, int flags, java.util.function.Supplier<String> want) throws Exception {
        int[] result = new int[1];
        drive(() -> result[0] = new Battle().run(team, flags, 0), () -> {
            String w = want.get();
            return in("chooseCharacterAction") && !w.equals(GameUi.hintText) ? wheelKey(w) : FIRE;
        }, 120000);
        return result[0];
    }

    /** The wheel key that walks to the label (攻 技 物 防 商 破: FIRE, LEFT, DOWN, RIGHT, UP, UP UP). */
    public static int wheelKey(String label) {
        // 破 needs two UP presses. Each call yields one press, and the caller asks again until the
        // label matches. An unknown label gives index -1 and throws.
        return new int[] { FIRE, LEFT, DOWN, RIGHT, UP, UP }["\u653b\u6280\u7269\u9632\u5546\u7834".indexOf(label)];
    }

    /** One press: held until a poll has taken it (or 1 s), then released. */
    public static void key(int code) {
        // The key is held until a poll clears its pending bit, at most 1 s. This way every press
        // reaches at least one frame.
        int bit = Display2.keyBit(Game.defaultDisplay, code);
        Game.defaultDisplay.keyPressed(code);
        long end = System.currentTimeMillis() + 1000;
        while ((Display2.pending & bit) != 0 && System.currentTimeMillis() < end) {
            GameUtil.sleep(5);
        }
        Game.defaultDisplay.keyReleased(code);
    }

    /** True while the game thread (or the driven one) runs the named method ("method" or "Class.method"). */
    public static boolean in(String method) {
        // The driven thread takes precedence over the game thread. The stack trace is a snapshot,
        // so the answer can be stale at once.
        Thread t = driven != null ? driven : game;
        StackTraceElement[] st = t == null ? new StackTraceElement[0] : t.getStackTrace();
        for (int i = 0; i < st.length; i++) {
            // Matches a bare method name or Class.method anywhere on the stack, including callers
            // further up.
            if (st[i].getMethodName().equals(method) || (st[i].getClassName() + "." + st[i].getMethodName()).equals(method)) {
                return true;
            }
        }
        return false;
    }

    static Thread driven;

    /** Runs body on its own thread; while it runs, presses the key the policy names (0: none) every 120 ms. */
    public static void drive(Runnable body, java.util.function.IntSupplier policy, long ms) throws Exception {
        Throwable[] err = new Throwable[1];
        // The body's exception is kept and rethrown on the caller's thread, so the test fails with
        // it.
        driven = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable e) {
                err[0] = e;
            }
        });
        driven.setDaemon(true);
        driven.start();
        long end = System.currentTimeMillis() + ms;
        try {
            while (driven.isAlive()) {
                if (System.currentTimeMillis() > end) {
                    // On time-out the daemon body thread is left running. The message shows where
                    // it hung.
                    throw new AssertionError(where());
                }
                GameUtil.sleep(120);
                int k = policy.getAsInt();
                // Checked again after the policy, so no key is pressed once the body has ended and
                // the press cannot spill into the next step.
                if (k != 0 && driven.isAlive()) {
                    key(k);
                }
            }
        } finally {
            // Cleared in every case, so in() and where() go back to the game thread.
            driven = null;
        }
        if (err[0] != null) {
            throw new AssertionError(err[0]);
        }
    }

    /** Where the game thread (or the driven one) is, for time-out messages. */
    static String where() {
        Thread t = driven != null ? driven : game;
        StringBuilder b = new StringBuilder("timed out; game thread at:");
        StackTraceElement[] st = t == null ? new StackTraceElement[0] : t.getStackTrace();
        for (int i = 0; i < st.length && i < 12; i++) {
            b.append("\n  ").append(st[i]);
        }
        return b.toString();
    }

    public static void waitFor(BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(where());
            }
            GameUtil.sleep(20);
        }
    }

    /** Presses the key every 250 ms until the condition holds. */
    public static void pressUntil(int code, BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(where());
            }
            // With the sleep and the key's own wait, this gives about one press per 250 ms.
            key(code);
            GameUtil.sleep(220);
        }
    }
}
