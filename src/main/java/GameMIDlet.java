/*
 * Runs the MIDlet lifecycle and keeps the instance and its Display in static fields. startApp
 * creates the Game once, shows its display and starts it on its own thread. requestPlatform hands
 * a URL to platformRequest on a worker thread and polls until that thread posts a result.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    static Game gameThread;

    static GameMIDlet instance;

    static Display display;

    private String url;

    /**
     * Holds -1 while a request is pending, 1 after platformRequest returned true and 0 otherwise.
     * It is volatile so the polling thread sees the worker's write.
     */
    private volatile int platformResult;

    /**
     * When flag is true, sound is toggled before and after the request. An exception leaves flag
     * as it was passed in, and that value is returned.
     */
    public static boolean requestPlatform(String s, boolean flag) {
        boolean toggled = flag;
        if (toggled)
            Game.toggleSound();
        try {
            flag = instance.requestAndWait(s, flag);
        } catch (Exception _ex) {
        }
        if (toggled)
            Game.toggleSound();
        return flag;
    }

    private boolean requestAndWait(String url, boolean flag) {
        this.url = url;
        platformResult = -1;
        (new Thread(this)).start();
        // 等待 run() 写入请求结果
        while (platformResult == -1)
        {
            GameUtil.sleep(100L);
        }
        // A result of 0 returns flag unchanged, so a true flag stays true even when the request
        // returned false.
        if (platformResult == 1)
        {
            flag = true;
        }
        return flag;
    }

    public void run() {
        platformResult = -1;
        boolean flag = false;
        try {
            flag = instance.platformRequest(url);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (flag)
                platformResult = 1;
            else
                platformResult = 0;
        }
        if (flag)
            platformResult = 1;
        else
            platformResult = 0;
    }

    public GameMIDlet() {
        GameMIDlet.instance = this;
        GameMIDlet.display = Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        gameThread = null;
    }

    public void pauseApp() {
    }

    public static String getProperty(String pName) {
        return GameMIDlet.instance.getAppProperty(pName);
    }

    public void startApp() {

        // gameThread is null only before the first start or after destroyApp, so a resume after
        // pauseApp reuses the running Game.
        if (gameThread == null) {

            gameThread = Game.create();

            GameMIDlet.display.setCurrent(Game.defaultDisplay);

            new Thread(gameThread).start();
        }
    }
}
