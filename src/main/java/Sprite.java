import javax.microedition.lcdui.Image;

public abstract class Sprite {
    public static int baseSize = 8;
    public static int baseHeight = 36;
    public static Image sharedImage = null;
    
    public int frameIndex = 0;
    char marker = '\u0000';
    public boolean active = false;
    
    public int[] xCoords = new int[0];
    public int[] yCoords = new int[0];
    public int[] widths = new int[0];
    public int[] heights = new int[0];
    public int[] offsets = new int[0];
    public String label = "";
    public String[][] labelGrid = new String[0][0];
    public String text = "";
    public String[][] textGrid = new String[0][0];
    public String[] names = new String[0];
    public String title = null;
    public String defaultCode = "888";
    public String extra = null;
    public static int hitSize = 40;
    public int margin = 10;
    public int maxHealth = 100;
    public int score = 0;
    public int colorValue = 16777215;
    public int state = 0;
    public int flags = 0;
    public int timer = 0;
}
