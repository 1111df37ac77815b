/*
 * Static UI layer for a 240 by 320 screen: modal loops for message boxes, menus, inventory,
 * equipment, shop, gift and battle-target screens, plus the battle scene, particle and effect
 * animations and the title and credit sequences. Nearly every loop runs the same cycle:
 * Display2.pollKeys, act on the key, Display2.releaseKeys, redraw through Renderer or display,
 * then presentFrame, which flushes and waits one frame. The methods share state through static
 * fields: parseMarkup rewrites textColor and the wrapX/wrapY counters that the text routines read,
 * selection loops write hintText for drawStatusBar, and drawBattleScene reads the flash and shake
 * fields set by startFlash and startShake. Some calls need setup first: initMenus before runIntro,
 * runMenu or runMallMenu, loadPartySprites before the character screens, loadBattleBackground
 * before drawBattleScene, and startEffect before drawEffect.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUi {
    public static int shadowColor = 15654848;
    public static int highlightColor = 16711680;
    /**
     * Current glyph color for showMessage and showDialog. Both reset it to Game.textColors[0]
     * before drawing, and parseMarkup swaps in another entry of that table at each "#n" marker, so
     * a color change lasts until the next marker or the next box.
     */
    public static int textColor = 16642747;
    public static int whiteColor = 16777215;
    /**
     * Room left across and down, used by drawTypewriter, which loads them with its box budgets and
     * subtracts one cell per character. On '|' parseMarkup sets the active counter to one less
     * than a cell, which is below the break threshold, so the next character starts a new row, or
     * a new column in mode 1.
     */
    public static int wrapX = 0;
    public static int wrapY = 0;
    /**
     * Per-page wait for showDialog, which overwrites it with delay * 80. A positive value makes a
     * full page wait with a timeout through Game.waitForKey; zero or less waits for a key on the
     * corner button instead.
     */
    public static int pendingDelay = 10000;
    /**
     * Set to the wall-clock time in milliseconds when waitForConfirm returns.
     */
    public static long lastTickTime = 0L;
    /**
     * Taken from Game.defaultDisplay when the class initializes, so Game's display must exist
     * before this class loads; presentFrame fetches it again if it is null.
     */
    public static Display2 display = Game.defaultDisplay;
    public static Graphics screenGraphics = display.getGraphics();
    /**
     * Math.min(176, 240) is 176, so screenXOffset is (240 - 176) / 2 = 32; message boxes and text
     * pages wrap to this narrower width.
     */
    public static final int screenWidth = Math.min(176, 240);
    public static final int screenXOffset = (240 - screenWidth) / 2;
    /**
     * Gradient arrays keyed by the two colors and the count joined as decimal text. cachedGradient
     * hands out the same array on every hit, so callers read it and do not change it.
     */
    private static Hashtable gradientCache = new Hashtable();
    /**
     * Loaded on the first drawLoading call and kept for later calls.
     */
    public static Image loadingTop = null;
    public static Image loadingBottom = null;
    public static boolean messageActive = false;
    /**
     * When set, showMessage calls Display2.refreshInput after its box closes and clears the flag.
     */
    public static boolean pendingRedraw = false;
    public static boolean quietLevelUp = false;
    /**
     * One sprite shared by every waitWithButton call; each call restarts its animation and moves
     * it to the requested spot.
     */
    private static final AnimSprite buttonSprite = new AnimSprite("/a_button", 0, true);
    public static int frameCounter = 0;
    public static boolean canSkip = true;
    /**
     * Maps a title-menu position to both the strip row drawn from titleImage and the action code
     * run by runIntroChoice. It stays null until initMenus runs, and runIntro indexes it.
     */
    private static byte[] menuOrder = null;
    private static Image titleImage = null;
    /**
     * frameImages and titleImage are loaded when runIntro starts and dropped when it ends.
     */
    private static Image[] frameImages = null;
    private static AnimSprite cursorSprite = null;
    /**
     * Set once cursorSprite reaches the last frame of its animation so drawIntroScene holds it
     * there; cleared whenever the title selection changes.
     */
    private static boolean cursorAnimDone = false;
    /**
     * Action codes listed by the in-game menu. runMenu moves over this array and runMenuAction
     * switches on the chosen value, so reordering the array reorders the menu without changing
     * what each code does.
     */
    public static int[] actionIds = null;
    /**
     * Labels for the in-game menu, handed with actionIds to Renderer.drawChoiceMenu.
     */
    public static String[] mainMenuLabels = { "\u5373\u65f6\u5b58\u6863",
            "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f",
            "\u79ef\u5206\u699c\u5355", "\u6e38\u620f\u5e2e\u52a9" };

    /**
     * Party snapshot copied from Game.inventory by loadPartySprites and cleared by
     * releasePartySprites. The party, equipment and item screens and pickCharacter all index into
     * it, so it must be loaded before they run.
     */
    public static Hero[] partyMembers = null;

    public static boolean isBusy = false;
    private static String[] editMenuLabels = { "\u4fee\u6539\u53d8\u91cf",
            "\u589e\u51cf\u7269\u54c1", "\u589e\u51cf\u88c5\u5907", "\u589e\u51cf\u6280\u80fd",
            "\u4fee\u6539\u7ecf\u9a8c", "\u4fee\u6539\u7b49\u7ea7", "\u4fee\u6539\u91d1\u94b1",
            "\u5ffd\u7565\u540d\u602a", "\u5207\u6362\u5173\u5361" };
    /**
     * Action codes for runMallMenu, passed one at a time to runSettingsAction; set by initMenus.
     */
    public static int[] settingsIds = null;
    public static String[] buyMenuLabels = { "\u591a\u500d\u7ecf\u9a8c",
            "\u8d2d\u4e70\u91d1\u94b1", "\u6253\u6298\u5361\u7247", "\u5f00\u542f\u98de\u884c",
            "\u8fde\u5347\u4e09\u7ea7", "\u8d2d\u4e70\u88c5\u5907", "\u8d2d\u4e70\u79d8\u7c4d" };
    public static int menuCursor = 0;
    public static int lastSelected = 0;
    private static Image backgroundImage = null;
    /**
     * Chapter number that picks the battle backdrop; updateChapter writes it and
     * loadBattleBackground clamps it into 1..4.
     */
    public static int chapterIndex = 0;
    private static int backgroundColor = 0;
    private static String statusText;
    public static boolean musicEnabled = true;
    /**
     * Text drawn centered in the battle status bar; the selection loops keep it matched to the
     * highlighted entry.
     */
    public static String hintText = "";
    public static int hoverIndex = 0;

    /**
     * Selector icon for the party panel, loaded when the class initializes.
     */
    static final Image iconImage = Game.loadImage("/ui_128.png");
    /**
     * Screen position, as x and y, of each of the three party cards. Every drawPartyPanel call
     * recomputes it, and selectUnits reads it to slide the selector.
     */
    static int[][] partySlots = new int[3][2];
    /**
     * Slide state for the party selector: slideOffset is the icon's current x, selectedSlot the
     * card it heads to, animatedSlot the card it last rested on, slotMoving blocks target keys
     * while the icon travels, and slotScrollStarted marks that slideOffset has been seeded for the
     * current trip.
     */
    static int slideOffset = 0;
    public static int lastPartyIndex = 0;
    private static int selectedSlot = 0;
    private static int animatedSlot = 0;
    private static boolean slotMoving = false;
    private static boolean slotScrollStarted = false;
    /**
     * Labels for the six battle commands, indexed by command number minus one in
     * chooseCharacterAction.
     */
    public static final String[] combatTypeLabels = { "\u653b", "\u6280",
            "\u7269", "\u9632", "\u5546", "\u7834" };
    public static int boxWidth = 120;
    public static int boxHeight = 144;
    /**
     * When true, drawBattleScene dims the whole scene with a translucent fill;
     * chooseCharacterAction turns it on while it runs if audioSettings[2] is 1, and off when it
     * returns.
     */
    public static boolean showOverlay = false;
    /**
     * Set through setBlackScreen; drawBattleScene then paints black in place of the backdrop
     * unless Battle.battleState is 1.
     */
    private static boolean blackScreen = false;
    /**
     * Frames of screen shake left; startShake sets it to 4 and drawBattleScene counts it down.
     */
    public static int flashTimer = 0;
    /**
     * Shake axes. shakeY moves the backdrop along x and shakeX along y, and startShake assigns
     * them crosswise, so its horizontal argument shakes x.
     */
    private static boolean shakeX = false;
    private static boolean shakeY = false;
    /**
     * Doubled frame count of a flash set by startFlash. drawBattleScene decrements it and fills
     * the screen with flashColor on even values.
     */
    public static int flashDuration = 0;
    private static int flashColor = 0;
    /**
     * Chapter whose backdrop reloadBattleBackground last loaded, so the same image is not loaded
     * twice in a row.
     */
    public static int lastBatIndex = 0;
    /**
     * Particle count and the box they move in. resetParticle spawns them between 0 and
     * particleMaxX across and above the top edge, and drawParticles respawns them past the bottom
     * or left limits.
     */
    private static short particleCount = 10;
    private static short particleMinX = 0;
    private static short particleMinY = 0;
    private static short particleMaxX = 240;
    private static short particleMaxY = 320;
    /**
     * One row per particle: x, y, frame row into particleFrames, horizontal step, and a flag word
     * whose bits drawParticles toggles.
     */
    private static short[][] particles;
    /**
     * Source rectangles in particleImage as x, y, width, height, one row per particle frame.
     */
    private static final byte[][] particleFrames = { { 20, 10, 10, 10 },
            { 30, 20, 10, 10 }, { 20, 30, 20, 10 }, { 0, 30, 20, 10 } };
    private static Image particleImage;
    /**
     * Effect area as x, y, width, height, set by startEffect. effectPositions holds x, y, dx and
     * dy for each effect sprite, and clearEffect nulls both.
     */
    private static int[] effectRegion = null;
    private static short[][] effectPositions;
    private static int effectCount = 20;
    private static int effectType = 0;
    /**
     * Top-left of the 10 by 10 cell in u_lizi.png drawn for each effect sprite, computed by
     * startEffect.
     */
    private static int effectSrcX = 0;
    private static int effectSrcY = 0;
    /**
     * Phase spread for effect type 4; drawEffect adds one per call and keeps it within 1..359.
     */
    private static int effectAngle = 6;
    /**
     * Settings values. [0] is a level from 0 to 6 where 0 stops sound and any other value sets the
     * volume to level * 16, [1] is a 0 or 1 toggle, and [2] is read by the battle drawing code to
     * pick tinted panels. runSoundSettings edits only the first two, bounded by audioMin and
     * audioMax.
     */
    public static int[] audioSettings = { 3, 0, 0 };
    public static int[] audioMin = { 0, 0 };
    public static int[] audioMax = { 6, 1 };

    // Handles the '|' line break and "#n" color markup; returns how many characters were consumed.
    private static int parseMarkup(String text, int mode, int charWidth, int charHeight, int pos) {
        // Returns 0 for a plain character, 1 for '|' and 2 for "#n". Callers advance by the return
        // value minus one, since their own loop increment covers the last character.
        int consumed = 0;
        char ch = text.charAt(pos);
        if (ch == '|') {
            // Mode 0 is row layout and breaks through wrapX; any other mode is column layout and
            // breaks through wrapY. One less than a cell makes the caller's "room left is smaller
            // than a cell" test fire on the next character.
            if (mode == 0)
                wrapX = charWidth - 1;
            else
                wrapY = charHeight - 1;
            consumed = 1;
        } else if (ch == '#') {
            // Exactly one decimal digit must follow '#'. It indexes Game.textColors, so "#3"
            // selects entry 3; a non-digit makes Integer.parseInt throw.
            int colorIndex = Integer.parseInt(text.substring(pos + 1,
                    pos + 2), 10);
            textColor = Game.textColors[colorIndex];
            consumed = 2;
        }
        return consumed;
    }

    /**
     * Blocks until a back or confirm press and returns true for confirm, false for back. Both keys
     * are tested on the same poll and confirm last, so a poll reporting both returns true. Keys
     * are cleared first so a press left over from the previous screen cannot end the wait at once.
     */
    private static boolean waitForConfirm(boolean unused) {
        boolean result = false;
        int done = 0;
        Display2.clearKeys();
        while (done == 0) {
            Display2.pollKeys();
            if (Display2.isBackPressed()) {
                done = 1;
                result = false;
            }
            if (Display2.isConfirmPressed()) {
                done = 1;
                result = true;
            }
            Display2.releaseKeys();
            Game.waitFrame();
        }
        lastTickTime = System.currentTimeMillis();
        return result;
    }

    /**
     * Ends one frame. display.flush pushes the drawing and Game.waitFrame paces the caller, so
     * every loop that calls this runs at the game's frame rate.
     */
    public static void presentFrame() {
        if (display == null)
            display = Game.defaultDisplay;
        display.flush();
        Game.waitFrame();
    }

    /**
     * Draws text with a one-pixel shadow: three copies in outlineColor shifted right, down and
     * diagonally, then the text in color on top. It draws through Game.defaultDisplay rather than
     * the display field.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x,
            int y, int outlineColor, int color, int anchor) {
        graphics.setColor(outlineColor);
        Game.defaultDisplay.drawText(graphics, text, x + 1, y + 1, anchor);
        Game.defaultDisplay.drawText(graphics, text, x + 1, y, anchor);
        Game.defaultDisplay.drawText(graphics, text, x, y + 1, anchor);
        graphics.setColor(color);
        Game.defaultDisplay.drawText(graphics, text, x, y, anchor);
    }

    /**
     * Draws an eight-way border by stamping the text at each neighbor one pixel away, then the
     * text itself on top. When borderColor equals color only the final pass is drawn.
     */
    public static void drawBorderedText(Graphics graphics, String text, int x,
            int y, int borderColor, int color, int anchor) {
        if (borderColor != color) {
            graphics.setColor(borderColor);
            Game.defaultDisplay.drawText(graphics, text, x + 1, y, anchor);
            Game.defaultDisplay.drawText(graphics, text, x - 1, y, anchor);
            Game.defaultDisplay.drawText(graphics, text, x, y + 1, anchor);
            Game.defaultDisplay.drawText(graphics, text, x, y - 1, anchor);
            Game.defaultDisplay.drawText(graphics, text, x - 1, y - 1, anchor);
            Game.defaultDisplay.drawText(graphics, text, x + 1, y - 1, anchor);
            Game.defaultDisplay.drawText(graphics, text, x - 1, y + 1, anchor);
            Game.defaultDisplay.drawText(graphics, text, x + 1, y + 1, anchor);
        }
        graphics.setColor(color);
        Game.defaultDisplay.drawText(graphics, text, x, y, anchor);
    }

    /**
     * Interpolates each 8-bit channel linearly from fromColor to toColor at t / steps, truncating
     * with integer division. Example: t 2, steps 4, black to 0xFF0000 gives red 255 * 2 / 4 = 127,
     * so 0x7F0000. t equal to steps gives toColor; steps must not be zero.
     */
    public static int blendColor(int t, int steps, int fromColor, int toColor) {
        int fromR = fromColor >> 16 & 0xFF;
        int fromG = fromColor >> 8 & 0xFF;
        int fromB = fromColor & 0xFF;
        return (fromR + ((toColor >> 16 & 0xFF) - fromR) * t / steps << 16)
                + (fromG + ((toColor >> 8 & 0xFF) - fromG) * t / steps << 8)
                + (fromB + ((toColor & 0xFF) - fromB) * t / steps);
    }

    /**
     * Builds count colors at t = 0 .. count - 1 out of count steps, so the first is fromColor and
     * the last stops one step short of toColor. Example: count 5 from black gives 0/5, 1/5, 2/5,
     * 3/5 and 4/5 of the target, so callers draw the exact end color separately.
     */
    public static int[] gradientColors(int count, int fromColor, int toColor) {
        int[] colors = new int[count];
        for (int i = 0; i < count; i++)
            colors[i] = blendColor(i, count, fromColor, toColor);
        return colors;
    }

    /**
     * gradientColors with a cache; repeated arguments return the same shared array.
     */
    private static int[] cachedGradient(int count, int fromColor, int toColor) {
        String key = "" + fromColor + toColor + count;
        if (gradientCache.containsKey(key))
            return (int[])gradientCache.get(key);
        int[] colors = gradientColors(count, fromColor, toColor);
        gradientCache.put(key, colors);
        return colors;
    }

    /**
     * Draws a full-width 32-pixel panel whose top is at offsetY - 32, so offsetY 0 leaves it just
     * above the screen and 32 shows it whole; the text is centered in it in color 0 with a
     * 16777215 shadow.
     */
    public static void drawBanner(Graphics graphics, String text, int offsetY) {
        int x = 0;
        int y = 0;
        int height = 32;
        int width = 240;
        Renderer.drawPanel(graphics, x, y - 32 + offsetY, width, height);
        drawOutlinedText(graphics, text, x + width / 2, y - 32 + offsetY + height / 2, 16777215, 0, 3);
    }

    /**
     * Draws a number from a digit strip. Frames 1..10 are '0'..'9' (character code minus 48 plus
     * one), 11 is '/', 12 '+', 13 '-' and 14 one specific character; each frame's source x is
     * frame * digitW, so '5' in the small strip starts at 6 * 12 = 72. small selects the 12 by 16
     * strip, otherwise 13 by 19.
     */
    public static void drawDamageNumber(Graphics graphics, String text, int x, int y, boolean small) {
        Image bigDigits = Game.loadImage("/ui_60.png");
        Image smallDigits = Game.loadImage("/ui_59.png");
        int digitW = small ? 12 : 13;
        int digitH = small ? 16 : 19;
        int dodgeW = small ? 35 : 39;
        Image digits = small ? smallDigits : bigDigits;
        int totalW;
        // The string is centered on x. One fixed two-character label takes dodgeW; any other text
        // counts 12 pixels per character even with the 13-wide big digits, so "123" starts 18
        // pixels left of x.
        if (text.equals("\u95ea\u907f"))
            totalW = dodgeW;
        else
            totalW = text.length() * 12;
        int drawX = x - totalW / 2;
        for (int i = 0; i < text.length(); i++) {
            int frame;
            if (text.charAt(i) == '-')
                frame = 13;
            else if (text.charAt(i) == '+')
                frame = 12;
            else if (text.charAt(i) == '/')
                frame = 11;
            else if (text.charAt(i) == '\u95ea')
                frame = 14;
            else
                frame = text.charAt(i) - 48 + 1;
            display.drawRegion(digits, frame * digitW, 0, frame == 14 ? dodgeW : digitW, digitH,
                    Display2.getTransform(false, false), drawX, y, Display2.anchorTopLeft);
            // the dodge label fills the whole number area
            if (frame == 14)
                return;
            drawX += digitW;
        }
    }

    /**
     * Draws lines scrolling upward through a clipped window. scroll is offset modulo one full pass
     * (all rows plus the window height) minus h, so at offset 0 the first line sits at the
     * window's bottom edge and the text rises in from below and then repeats. Example: 3 rows of
     * 20 and h 154 repeat every 214 steps. Only rows within half a row of the window are drawn;
     * null lines return before the clip is set.
     */
    private static void drawScrollingLines(Graphics graphics, int offset, String[] lines, int x, int y,
            int w, int h, int borderColor, int color) {
        int rowH = Display2.fontHeight + 5;
        if (lines == null)
            return;
        int scroll = offset % (lines.length * rowH + h) - h;
        Display2.setClip(graphics, x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            if (i * rowH - scroll > -rowH / 2 && i * rowH - scroll < h + rowH / 2)
                drawBorderedText(graphics, lines[i], x + w / 2, y - scroll + i * rowH, borderColor, color, 3);
        }
        Display2.resetClip(graphics);
    }

    /**
     * Draws one complete loading frame and then sleeps 60 ms: black fill, the two loading images
     * centered at (120, 108) and (120, 228), the percentage over the lower one and the current
     * entry of Game.loadingTips near the bottom.
     */
    public static void drawLoading(int percent) {
        Graphics graphics = Game.screenGraphics;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (loadingTop == null) {
            loadingTop = Game.loadImage("/loading1.png");
            loadingBottom = Game.loadImage("/loading2.png");
        }
        graphics.drawImage(loadingTop, 120, 108, 3);
        graphics.drawImage(loadingBottom, 120, 228, 3);
        display.drawBoldString(graphics, percent + "%", 120, 227, 3);
        graphics.setColor(16777215);
        display.drawText(graphics, Game.loadingTips[Game.loadingTipIndex], 120, 280, Display2.anchorCenter);
        display.flush();
        GameUtil.sleep(60L);
    }

    /**
     * Shows text as a page in a menu frame. Key codes 1 and 16 scroll one line, never past the
     * point where a full page remains. Confirm returns true and back false, straight from inside
     * the loop. A page holds 184 / Display2.lineHeight rows, e.g. 11 at a line height of 16.
     */
    public static boolean scrollTextPage(Graphics graphics, String text,
            boolean wait) {
        int centered = 1;
        String[] lines = GameUtil.wrapText(text, '|', screenWidth - 25);
        int visibleLines = 184 / Display2.lineHeight;
        int lineColor = 16770660;
        int top = 0;
        int done = 0;
        while (done == 0) {
            Display2.pollKeys();
            if (Display2.isKeyPressed(1) && top > 0)
                top--;
            if (Display2.isKeyPressed(16) && top + visibleLines < lines.length)
                top++;
            if (Display2.isConfirmPressed())
                return true;
            if (Display2.isBackPressed())
                return false;
            Display2.releaseKeys();
            Renderer.drawMenuScreen(graphics, (byte) -2, (byte) 0, (byte) 1);
            for (int row = 0; row < visibleLines; row++) {
                graphics.setColor(16041818);
                if (top + row >= lines.length)
                    break;
                if (centered != 0)
                    display.drawText(graphics, lines[(top + row)], 120, 65 + row * Display2.lineHeight, 1);
                else
                    display.drawText(graphics, lines[(top + row)], 10, 60 + row * Display2.lineHeight, 0);
            }
            presentFrame();
        }
        Display2.clearKeys();
        return false;
    }

    /**
     * The same page viewer as scrollTextPage with another menu frame. Confirm counts only while
     * Display2.confirmDisabled is false; otherwise back is the only way out.
     */
    public static boolean scrollTextPageAlt(Graphics graphics, String text,
            boolean wait) {
        int centered = 1;
        String[] lines = GameUtil.wrapText(text, '|', screenWidth - 25);
        int visibleLines = 184 / Display2.lineHeight;
        int lineColor = 16770660;
        int top = 0;
        int done = 0;
        while (done == 0) {
            Display2.pollKeys();
            if (Display2.isKeyPressed(1) && top > 0)
                top--;
            if (Display2.isKeyPressed(16) && top + visibleLines < lines.length)
                top++;
            if ((Display2.isConfirmPressed()) && (!Display2.confirmDisabled))
                return true;
            if (Display2.isBackPressed())
                return false;
            Display2.releaseKeys();
            Renderer.drawMenuScreen(graphics, (byte) -2, (byte) 3, (byte) 1);
            for (int row = 0; row < visibleLines; row++) {
                graphics.setColor(16041818);
                if (top + row >= lines.length)
                    break;
                if (centered != 0)
                    display.drawText(graphics, lines[(top + row)], 120, 65 + row * Display2.lineHeight, 1);
                else
                    display.drawText(graphics, lines[(top + row)], 10, 60 + row * Display2.lineHeight, 0);
            }
            presentFrame();
        }
        return false;
    }

    /**
     * Modal box listing the wrapped options four rows at a time, with arrows when rows remain
     * above or below. Returns true for confirm and false for back, then closes the message and
     * repaints the background to erase the box. Text that wraps to no lines returns false without
     * drawing.
     */
    public static boolean showOptionDialog(Graphics graphics, String prompt,
            String options) {
        int x = 160;
        int rowHeight = Math.max(20, Display2.lineHeight);
        Image arrows = Game.loadImage("/ui_081.png");
        String[] lines = GameUtil.wrapText(options, '|', 134);
        if (lines.length <= 0)
            return false;
        int visible = Math.min(4, lines.length);
        // The box grows with the visible rows and is centered vertically: rowHeight 20 and three
        // rows give 3 * 20 + 60 = 120 pixels, top at (320 - 120) / 2 = 100.
        int boxHeight = visible * rowHeight + 60;
        int boxLeft = 40;
        int boxTop = (320 - boxHeight) >> 1;
        int top = 0;
        boolean chosen = false;
        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (Display2.isKeyPressed(1)) {
                if (top > 0)
                    top--;
            } else if (Display2.isKeyPressed(16)) {
                if (top + visible < lines.length)
                    top++;
            } else if (Display2.isConfirmPressed()) {
                chosen = true;
                looping = 0;
            } else if (Display2.isBackPressed()) {
                chosen = false;
                looping = 0;
            }
            Display2.releaseKeys();
            Renderer.drawPanel(graphics, 40, boxTop, 160, boxHeight);
            if ((prompt != null) && (prompt.length() > 0))
                display.drawText(graphics, prompt, 120, boxTop + 10, 17, 1408531);
            graphics.setColor(16770660);
            for (int row = 0; row < visible; row++) {
                // While scrolled to the top, a first line equal to one fixed literal is drawn in
                // 16711680 instead of the normal color.
                if ((top == 0) && (row == 0) && lines[0].equals("（已完成）"))
                    graphics.setColor(16711680);
                else
                    graphics.setColor(16770660);
                display.drawText(graphics, lines[(top + row)], 120, boxTop + rowHeight * row + 50, Display2.anchorCenter);
            }
            if (top > 0)
                display.drawImage(arrows, Display2.getTransform(false, false), 120, boxTop + 31, 3);
            // The lower arrow is the same image flipped vertically through
            // Display2.getTransform(false, true).
            if (top + visible < lines.length)
                display.drawImage(arrows, Display2.getTransform(false, true), 120, boxTop + boxHeight - 14, 3);
            presentFrame();
        }
        display.endMessage();
        redrawBackground();
        return chosen;
    }

    /**
     * Message box on the screen graphics.
     */
    public static void showToast(String text) {
        showMessage(Game.screenGraphics, text, -1, 0);
    }

    /**
     * Blocking message box. Null, empty or verbose-mode text is only printed to standard error,
     * and text starting with one fixed prefix is dropped silently. Otherwise the box animates
     * open, the wrapped lines are drawn character by character with "#n" color markup, and the
     * call waits for any key before repainting what the box covered.
     */
    public static void showMessage(Graphics graphics, String text, int x, int y) {
        if (GameUtil.verbose || text == null || text.length() == 0) {
            System.err.println("showMessage: " + text);
            return;
        }
        if (text.startsWith("QQ\u79ef\u5206"))
            return;
        int width = screenWidth - 1;
        String[] lines = GameUtil.wrapText(text, '|', width - 30);
        int pad = 4;
        // Height is 8 above the text, one line per wrapped row and 26 below for the button; the
        // top sits two fifths down the free space. Example: three rows of 16 give height 82 and
        // top (320 - 82) * 2 / 5 = 95.
        int height = 8 + Display2.lineHeight * lines.length + 26;
        int left = (240 - width) >> 1;
        int top = (320 - height) * 2 / 5;
        int unusedPad = 4;
        int unusedZero = 0;
        // grow the box in two steps before showing the text
        for (int k = 2; k < 4; k++) {
            // The box is drawn at k / 4 of its final size, first half then three quarters, one
            // frame each. width / 4 is divided first, so a 175-pixel box grows through 86 and 129.
            Renderer.drawPanel(graphics, (240 - width / 4 * k) / 2, (320 - height / 4 * k) * 2 / 5, width / 4 * k, height / 4 * k);
            textColor = Game.textColors[0];
            graphics.setColor(textColor);
            presentFrame();
        }
        textColor = Game.textColors[0];
        Renderer.drawPanel(graphics, left, top, width, height);
        for (int row = 0; row < lines.length; row++) {
            int lineY = top;
            // textWidth skips markup exactly as the draw loop does, so the line is centered on its
            // visible glyphs only.
            int lineX = (240 - textWidth(lines[row])) / 2;
            int c = 0;
            while (c < lines[row].length()) {
                // A return of 2 means a color marker: the extra increment plus the loop increment
                // skip both '#' and its digit, and textColor now holds the new color for the
                // remaining characters.
                if (parseMarkup(lines[row], 0, 0, 0, c) == 2) {
                    c++;
                } else {
                    graphics.setColor(textColor);
                    display.drawChar(graphics, lines[row].charAt(c), lineX, lineY + pad + Display2.lineHeight / 2 + row * Display2.lineHeight, 6);
                    lineX += Display2.font.charWidth(lines[row].charAt(c));
                }
                c++;
            }
        }
        display.flush();
        // The button sprite sits at the middle of the box's bottom edge.
        waitWithButton(graphics, (byte) 1, left + (width >> 1), top + height);
        redrawBackground();
        display.endMessage();
        if (pendingRedraw) {
            Display2.refreshInput();
            pendingRedraw = false;
        }
    }

    /**
     * showHint with no prefix or suffix.
     */
    public static void showTip(Graphics graphics, int tip) {
        showHint(graphics, tip, "", "");
    }

    /**
     * Picks one line from a three-level table of control tips by tip code and shows it as a toast
     * between prefix and suffix; a null prefix or suffix counts as empty.
     */
    public static void showHint(Graphics graphics, int tip, String prefix, String suffix) {
        if (prefix == null)
            prefix = "";
        if (suffix == null)
            suffix = "";
        String[][][] tips = { { { "点击屏幕左下角：调出商城菜单/确定操作", "点击屏幕右下角：调出属性菜单/取消操作" }, { "左软键：确定/游戏中调出商城菜单", "右软键：返回/游戏中调出角色属性菜单" } }, { { "点击屏幕左上角：剧情提示", "点击屏幕右上角：开启/关闭白马飞行" }, { "A键：剧情提示", "B键：白马飞行" }, { "7键：剧情提示", "9键：白马飞行" } }, { { "数字键2,4,6,8键控制菜单或角色移动" }, { "方向键上下左右控制菜单或角色移动" }, { "方向键上下左右（或数字键2,4,6,8）控制菜单或角色移动" } } };

        int[] index = new int[3];
        // Each code selects [group][variant][line]: 0 gives [2][2][0], 1 gives [0][1][0], 2 gives
        // [0][1][1], 7 gives [1][2][0] and 9 gives [1][2][1].
        switch (tip) {
            case 0:
                index[0] = 2; index[1] = 2; index[2] = 0;
                break;
            case 1:
                index[0] = 0; index[1] = 1; index[2] = 0;
                break;
            case 2:
                index[0] = 0; index[1] = 1; index[2] = 1;
                break;
            case 7:
                index[0] = 1; index[1] = 2; index[2] = 0;
                break;
            case 9:
                index[0] = 1; index[1] = 2; index[2] = 1;
                break;
            default:
                index[0] = -1; break;
        }
        // Tip codes other than 0, 1, 2, 7 and 9 set the first index to -1 and show nothing.
        if (index[0] >= 0)
            showToast(prefix + tips[index[0]][index[1]][index[2]] + suffix);
    }

    /**
     * Repaints whatever a closed box covered, in priority order: the pending hint dialog, else the
     * battle scene during combat, else the map background.
     */
    public static void redrawBackground() {
        if (Game.hasPendingSave)
            Game.hintDialog.repaintIfReady();
        else if (Battle.inCombat)
            drawBattleScene(screenGraphics);
        else
            Renderer.drawBackground(screenGraphics);
    }

    /**
     * Pixel width of text as showMessage draws it: each '#' and the character after it add
     * nothing, every other character adds its Display2.font width.
     */
    public static int textWidth(String text) {
        int i = 0;
        int width = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '#')
                i += 2;
            else {
                width += Display2.font.charWidth(text.charAt(i));
                i++;
            }
        }
        return width;
    }

    /**
     * Shows the animated button and blocks until any key, then clears the keys so that press does
     * not reach the next screen. Mode 0 puts the sprite at (227, 320); any other mode uses x and
     * y.
     */
    private static void waitWithButton(Graphics graphics, byte mode, int x, int y) {
        buttonSprite.setAnimation(0, true);
        if (mode == 0) {
            buttonSprite.posX = 227;
            buttonSprite.posY = 320;
        } else {
            buttonSprite.posX = x;
            buttonSprite.posY = y;
        }
        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (Display2.isAnyKeyPressed()) {
                looping = 0;
                Display2.clearKeys();
            }
            buttonSprite.draw(graphics, 0, 0);
            buttonSprite.advanceFrame();
            presentFrame();
            Display2.releaseKeys();
        }
    }

    /**
     * waitWithButton at its fixed corner position.
     */
    private static void waitWithCornerButton(Graphics graphics) {
        waitWithButton(graphics, (byte) 0, 0, 0);
    }

    /**
     * Typewriter dialog under a title banner; returns at once for null, empty or verbose text.
     * Glyphs advance by font width plus 2 and a row ends when the next glyph would pass x 214.
     * When a row would fall below the box the page waits, the background, optional portrait and
     * banner are redrawn, and writing restarts at the top; a corner-button wait closes the dialog.
     */
    public static void showDialog(Graphics graphics, String title, int x,
            int y, String text, AnimSprite[] sprites, int delay) {
        if (GameUtil.verbose || text == null || text.length() == 0) {
            return;
        }
        int pad = 8;
        int boxBottom = 320 - Renderer.dialogBarHeight / 2 - Display2.lineHeight - 2;
        int lineH = Display2.lineHeight * 2 + 5;
        // delay is scaled by 80, so delay 5 gives each full page a 400 ms timeout.
        pendingDelay = delay * 80;
        Renderer.drawBanner(graphics, title);
        textColor = Game.textColors[0];
        int charW = Display2.fontWidth;
        int charH = Display2.fontHeight;
        // Vertical start inside the box: lineH is two text lines plus 5, and the first row begins
        // (lineH - 6) / 2 - charH below boxBottom + 3.
        int offsetX = (lineH - 6) / 2 - charH;
        int startX = pad + 3 + 4;
        int startY = boxBottom + 3 + offsetX;
        int spriteSkip = 0;
        int fastFlag = 0;
        int i = 0;
        while (i < text.length()) {
            Display2.pollKeys();
            // Any key switches to instant drawing for the rest of the current page; the flag is
            // cleared at each page break so the next page types out again.
            if (Display2.isAnyKeyPressed()) {
                fastFlag = 1;
            }
            Display2.releaseKeys();
            int consumed = parseMarkup(text, 0, charW, charH, i);
            if (consumed != 0) {
                // Markup characters are consumed without drawing; a "#n" marker has already
                // changed textColor for the glyphs that follow.
                i += consumed - 1;
            } else {
                if (startX + charW > 240 - 26) {
                    startX = pad + 3 + 4;
                    startY += charH + 1;
                }
                if (startY + charH > boxBottom + lineH - 3) {
                    fastFlag = 0;
                    display.flush();
                    if (pendingDelay > 0)
                        Game.waitForKey((long) pendingDelay, 12544);
                    else
                        waitWithCornerButton(graphics);
                    Renderer.drawBackground(graphics);
                    // x indexes sprites and y is the frame passed to drawFrame; a negative x skips
                    // the portrait, which is drawn at (208, 241).
                    if (x >= 0) {
                        if ((sprites[x] != null) && (sprites[x].animation != null))
                            sprites[x].animation.drawFrame(Game.screenGraphics, 240 - 32, 266 - 25, false, false, y);
                    }
                    Renderer.drawBanner(graphics, title);
                    startX = pad + 3 + 4;
                    startY = boxBottom + 3 + offsetX;
                }
                if (fastFlag == 0) {
                    // Reveals the glyph in three passes as the clip widens to a third, a half and
                    // then the whole cell, flushing after each; with charW 12 the clip widths are
                    // 4, 7 and 14.
                    for (int pass = 3; pass > 0; pass--) {
                        Display2.setClip(graphics, startX, startY, (charW + 2) / pass, (charH + 2) / pass);
                        graphics.setColor(textColor);
                        display.drawChar(graphics, text.charAt(i), startX, startY, 0);
                        Display2.resetClip(graphics);
                        display.flush();
                    }
                    Game.waitFrame();
                } else {
                    graphics.setColor(textColor);
                    display.drawChar(graphics, text.charAt(i), startX, startY, 0);
                }
                startX += charW + 2;
            }
            i++;
        }
        display.flush();
        waitWithCornerButton(graphics);
        display.endMessage();
    }

    /**
     * Writes text one character at a time, each fading in through five gradient steps from black,
     * with lines centered and placed four fifths down the free height; then shows the continue
     * label and waits for confirm or back. Characters are spaced by the fixed lineWidth rather
     * than font width, so centering assumes equal-width glyphs.
     */
    public static void drawFadingText(Graphics graphics, String text, int lineWidth, int lineHeight) {
        if ((text == null) || (text.equals("")))
            return;
        String[] lines = GameUtil.wrapText(text, '|', 240);
        int count = lines.length;
        int[] lineX = new int[count];
        int[] lineY = new int[count];
        // Example: three lines of height 20 start at (320 - 60) * 4 / 5 = 208.
        int startY = (320 - lineHeight * count) * 4 / 5;
        int unusedA = 0;
        int unusedB = 0;
        for (int row = 0; row < count; row++) {
            lineX[row] = ((240 - lineWidth * lines[row].length()) / 2);
            lineY[row] = (startY + (lineHeight * row));
        }
        int fillColor = 12826809;
        int borderColor = 4661540;
        int[] fillSteps = cachedGradient(5, 0, fillColor);
        int[] borderSteps = cachedGradient(5, 0, borderColor);
        Object placeholder = null;
        for (int row = 0; row < count; row++) {
            int charCount = lines[row].length();
            for (int c = 0; c < charCount; c++) {
                String ch = "" + lines[row].charAt(c);
                int x = lineX[row] + c * lineWidth;
                for (int s = 0; s < fillSteps.length; s++) {
                    drawBorderedText(graphics, ch, x, lineY[row], borderSteps[s], fillSteps[s], 0);
                    display.flush();
                }
                // The gradients stop one step short of their targets, so this last pass in the
                // exact colors completes the glyph.
                drawBorderedText(graphics, ch, x, lineY[row], borderColor, fillColor, 0);
                presentFrame();
            }
        }
        drawContinueButton(graphics);
        display.flush();
        waitForInput();
    }

    /**
     * Writes text into a grid of fixed-size cells with a fade-in per character, breaking pages and
     * waiting for input as the box fills. boxW and boxH are the cell size, while boxX and boxY are
     * the total width and height budgets tracked in wrapX and wrapY. Mode 0 fills rows left to
     * right and top to bottom; any other mode fills columns top to bottom, starting at the
     * rightmost column and moving left. Null or verbose text returns at once.
     */
    public static void drawTypewriter(HintDialog dialog, Graphics graphics, String text, int unusedA, int mode, int startX, int startY, int boxX, int boxY, int boxW, int boxH) {
        if (GameUtil.verbose || text == null) {
            return;
        }
        wrapX = boxX;
        wrapY = boxY;
        int curX = startX;
        int curY = startY;
        // Column mode starts in the last cell column, boxX - boxW to the right of startX.
        if (mode == 1)
            curX = startX + boxX - boxW;
        int colorA = 1035179;
        int colorB = 12115;
        int[] fillSteps = cachedGradient(5, 0, colorA);
        int[] borderSteps = cachedGradient(5, 0, colorB);
        int unusedC = 0;
        int skipped = 0;
        for (int i = 0; i < text.length(); i++) {
            int consumed = parseMarkup(text, mode, boxW, boxH, i);
            if (consumed != 0) {
                i += consumed - 1;
            } else {
                if (mode == 0) {
                    // wrapX is the room left in the row; when it cannot hold another cell a new
                    // row starts and one row height is charged to wrapY. Example: boxX 200 and
                    // boxW 20 fit ten characters, since wrapX runs 200, 180, ... and reaches 0
                    // after the tenth.
                    if (wrapX < boxW) {
                        wrapY -= boxH;
                        wrapX = boxX;
                        curX = startX;
                        curY += boxH;
                    }
                    // No room for another row means the page is full: show the continue label,
                    // wait, let the hint dialog repaint and restart at the first cell with full
                    // budgets. skipped is cleared so the next page fades in again.
                    if (wrapY < boxH) {
                        skipped = 0;
                        drawContinueButton(graphics);
                        display.flush();
                        waitForInput();
                        Game.hintDialog.repaintIfReady();
                        wrapY = boxY;
                        wrapX = boxX;
                        curX = startX;
                        curY = startY;
                    }
                } else {
                    // Column mode mirrors the row logic: a full column moves one cell width left
                    // and back to the top, and an exhausted width budget ends the page.
                    if (wrapY < boxH) {
                        wrapX -= boxW;
                        wrapY = boxY;
                        curY = startY;
                        curX -= boxW;
                    }
                    if (wrapX < boxW) {
                        skipped = 0;
                        drawContinueButton(graphics);
                        display.flush();
                        waitForInput();
                        Game.hintDialog.repaintIfReady();
                        wrapY = boxY;
                        wrapX = boxX;
                        curX = startX + boxX - boxW;
                        curY = startY;
                    }
                }
                if (skipped == 0) {
                    int s = 0;
                    while (s < fillSteps.length) {
                        drawBorderedText(graphics, text.substring(i, i + 1), curX, curY, borderSteps[s], fillSteps[s], 0);
                        Display2.pollKeys();
                        // Confirm during a fade ends the animation; every later character on this
                        // page is drawn directly in its final colors without a frame wait.
                        if (Display2.isConfirmPressed()) {
                            skipped = 1;
                            break;
                        }
                        Display2.releaseKeys();
                        display.flush();
                        s++;
                    }
                    drawBorderedText(graphics, text.substring(i, i + 1), curX, curY, colorB, colorA, 0);
                    presentFrame();
                } else {
                    drawBorderedText(graphics, text.substring(i, i + 1), curX, curY, colorB, colorA, 0);
                }
                // Advance one cell and charge it to the budget of the running direction.
                if (mode == 0) {
                    curX += boxW;
                    wrapX -= boxW;
                } else {
                    curY += boxH;
                    wrapY -= boxH;
                }
            }
        }
        drawContinueButton(graphics);
        display.flush();
        waitForInput();
    }

    /**
     * Full-screen scrolling text inside a two-line frame with corner images. Keys 1 and 16 scroll
     * by one line within bounds and back exits. A page holds 291 / Display2.lineHeight rows, and
     * back is tested only when key 16 is not reported in the same poll.
     */
    public static void showCredits(Graphics graphics, String text,
            boolean centered) {
        graphics.setFont(Display2.font);
        String[] lines = GameUtil.wrapText(text, '|', 215);
        int visible = 291 / Display2.lineHeight;
        int top = 0;
        int done = 0;
        while (done == 0) {
            Display2.pollKeys();
            if (Display2.isKeyPressed(1) && top > 0)
                top--;
            if (Display2.isKeyPressed(16)) {
                if (top + visible < lines.length)
                    top++;
            } else if (Display2.isBackPressed())
                done = 1;
            Display2.releaseKeys();
            graphics.setColor(5267261);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16041818);
            graphics.setColor(4529415);
            graphics.drawRect(0, 0, 239, 319);
            graphics.setColor(16566161);
            graphics.drawRect(1, 1, 237, 317);
            // The corner image is fetched every frame and drawn at the top left and mirrored at
            // the top right.
            Image image = Game.loadImage("/ui_07.png");
            display.drawImage(image, 0, 0, 1, Display2.anchorTopLeft);
            display.drawImage(image, Display2.getTransform(true, false), 240, 1, 24);
            Renderer.drawScreenSoftButtons(graphics, (byte) -1, (byte) 2);
            graphics.setColor(16041818);
            for (int row = 0; (row < visible) && (top + row < lines.length); row++) {
                if (centered)
                    display.drawText(graphics, lines[(top + row)], 120, 10 + row * Display2.lineHeight, 1);
                else
                    display.drawText(graphics, lines[(top + row)], 10, 10 + row * Display2.lineHeight, 0);
            }
            presentFrame();
        }
    }

    /**
     * Fills the lookup tables walked by runIntro, runMenu and runMallMenu; it must run before any
     * of them.
     */
    public static void initMenus() {
        menuOrder = new byte[] { 0, 1, 4, 2, 3, 7, 5 };
        actionIds = new int[] { 0, 1, 2, 5, 3 };
        settingsIds = new int[] { 0, 4, 5, 6 };
    }

    /**
     * Title screen loop. It plays sound 0, draws the backdrop and one strip of the title image per
     * menu position, moves the selection with key codes 65 and 20, and on confirm plays a short
     * animation and runs the chosen action. The loop ends only when runIntroChoice reports done;
     * then the game state becomes 0 and the title images are released.
     */
    public static void runIntro(Graphics graphics) {
        GameUtil.playSound(0, true);
        int frameCount = 1;
        if (frameImages == null) {
            frameImages = new Image[frameCount];
            for (int i = 0; i < frameCount; i++)
                frameImages[i] = Game.loadImage("/c_f" + (i + 1) + ".png");
            titleImage = Game.loadImage("/c_wenzi.png");
        }
        int width = titleImage.getWidth();
        // titleImage stacks 14 equal strips vertically, so each label is a strip of height / 14
        // placed 10 pixels above the bottom edge and centered across.
        int frameH = titleImage.getHeight() / 14;
        int x = (240 - titleImage.getWidth()) / 2;
        int y = 320 - frameH - 10;
        cursorSprite = new AnimSprite("/c_2", 0, true);
        cursorSprite.setAnimation(0, true);
        cursorAnimDone = false;
        int index = 0;
        boolean finished = false;
        int ticks = 0;
        while (!finished) {
            Display2.pollKeys();
            // On confirm the scene runs five more frames before the action, and keys are cleared
            // afterwards so the key that closed a sub-screen does not act here again.
            if (Display2.isConfirmPressed()) {
                drawIntroFrame(graphics, width, frameH, x, y, index);
                finished = runIntroChoice(graphics, index);
                Display2.clearKeys();
                Display2.releaseKeys();
            } else {
                if (Display2.isKeyPressed(65)) {
                    index = GameUtil.wrapIndex(index - 1, 0, menuOrder.length - 1);
                    // Changing the selection restarts the cursor sprite's animation.
                    cursorSprite.setAnimation(0, true);
                    cursorAnimDone = false;
                } else if (Display2.isKeyPressed(20)) {
                    index = GameUtil.wrapIndex(index + 1, 0, menuOrder.length - 1);
                    cursorSprite.setAnimation(0, true);
                    cursorAnimDone = false;
                }

                Display2.releaseKeys();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawIntroScene(graphics, width, frameH, x, y, index);
                presentFrame();
                ticks++;
            }
        }

        Game.setGameState(0);
        GameUtil.clearArray(frameImages);
        frameImages = null;
        titleImage = null;
        Game.releaseResources(2);
    }

    private static void drawIntroFrame(Graphics graphics, int width, int frameH, int x, int y, int index) {
        int[] steps = { 0, 1, 2, 1, 0 };
        for (int s = 0; s < steps.length; s++) {
            drawIntroScene(graphics, width, frameH, x, y, index);
            presentFrame();
        }
    }

    /**
     * Draws the backdrop, the cursor sprite just below the label, and the label strip chosen
     * through menuOrder[index]. The cursor animates until the last frame of its current animation
     * and then holds it.
     */
    private static void drawIntroScene(Graphics graphics, int width, int frameH, int x, int y, int index) {
        graphics.drawImage(frameImages[0], 120, 160, 3);
        cursorSprite.posX = 120;
        cursorSprite.posY = (y + 23);
        cursorSprite.draw(graphics, 0, 0);
        if (!cursorAnimDone) {
            cursorSprite.advanceFrame();
            if (cursorSprite.frameIndex == cursorSprite.animation.frames[cursorSprite.animIndex].length - 1)
                cursorAnimDone = true;
        }
        display.drawRegion(titleImage, 0, menuOrder[index] * frameH, width, frameH, Display2.getTransform(false, false), x, y + 5, Display2.anchorTopLeft);
    }

    /**
     * Runs one title action code and returns true only when the title loop should end: a new game,
     * a successful load, or exiting. The settings screen and the two text pages return to the
     * title.
     */
    private static boolean runIntroChoice(Graphics graphics, int index) {
        boolean done = false;
        switch (menuOrder[index]) {
            case 0:
                Game.newGame();
                done = true;
                break;
            case 1:
                // A failed or cancelled load keeps the title screen open.
                if (Game.loadGame())
                    done = true;
                break;
            case 2:
                showCredits(graphics, GameUtil.getMessage((byte) 0), false);
                break;
            case 3:
                showCredits(graphics, GameUtil.getMessage((byte) 1), true);
                break;
            case 4:
                // runSoundSettings returns false on every path, so the title screen stays open
                // afterwards.
                done = runSoundSettings(graphics);
                break;
            case 5:
                // Declining the first page returns to the title. Once it is confirmed the game
                // exits whichever way the second page is answered; confirming that page also calls
                // GameMIDlet.requestPlatform first.
                if (scrollTextPage(graphics, "是否确定退出游戏？", true)) {
                    if (scrollTextPage(graphics, "更多精彩游戏|尽在游戏频道|wap.games.example", true)) {
                        GameMIDlet.requestPlatform("http://portal.example/go/menu", true);
                        done = true;
                        Game.exitGame();
                    } else {
                        Game.exitGame();
                        done = true;
                    }
                }
                break;
            case 7:
                GameMIDlet.requestPlatform("http://portal.example/go/menu", true);
                Game.exitGame();
                done = true;
                break;
            case 8:
                GameMIDlet.requestPlatform("http://portal.example/go/menu", true);
                done = true;
                Game.exitGame();
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Asks for a save slot and returns its index, or a negative value when cancelled. Loading
     * refuses empty slots with a message, and saving over a used slot needs a confirmation; a
     * refusal in either case reopens the picker at the starting page. Saving into an empty slot is
     * accepted at once.
     */
    public static int chooseSaveSlot(boolean loading, int page, boolean[] empty, String[] names, String[] sizes) {
        System.arraycopy(sizes, 0, new String[names.length], 0, names.length);
        int slot = Game.defaultSlot;
        int looping = 1;

        while (looping != 0) {
            slot = pickSlot(loading ? "载入进度" : "存储进度", page, empty, names, sizes);
            if (slot < 0) break;
            if (empty[slot]) {
                if (loading) {
                    showMessage(screenGraphics, "当前记录为空", -1, 0);
                    continue;
                }
            } else if ((!loading) && (!scrollTextPage(screenGraphics, "是否覆盖当前记录？", true))) {
                continue;
            }
            break;
        }

        return slot;
    }

    /**
     * Slot list loop. Keys 1 and 16 move page through GameUtil.clampToMax with empty.length - 1 as
     * the bound, confirm returns the current page and back returns -1; frame counts loop passes
     * for the list animation.
     */
    public static int pickSlot(String title, int page, boolean[] empty, String[] names, String[] sizes) {
        int result = -1;

        int frame = 0;

        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (Display2.isKeyPressed(1)) {
                page = GameUtil.clampToMax(page - 1, empty.length - 1);
            } else if (Display2.isKeyPressed(16)) {
                page = GameUtil.clampToMax(page + 1, empty.length - 1);
            } else if (Display2.isConfirmPressed()) {
                looping = 0;
                result = page;
            } else if (Display2.isBackPressed()) {
                looping = 0;
                result = -1;
            }

            Display2.releaseKeys();
            frame++;

            Renderer.drawBackground(screenGraphics);
            Renderer.drawEntryList(screenGraphics, title, page, empty, names, sizes, frame);
            presentFrame();
        }

        return result;
    }

    /**
     * In-game menu over actionIds with wrap-around in both directions. Back closes it, and confirm
     * closes it only when runMenuAction returns true.
     */
    public static void runMenu(Graphics graphics, HintDialog dialog) {
        int index = 0;

        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (Display2.isKeyPressed(1)) {
                // Moving above the first entry wraps to the last, and the modulo on the other key
                // wraps the last back to 0.
                if (--index < 0) {
                    index = actionIds.length - 1;
                }
            } else if (Display2.isKeyPressed(16)) {
                index++; index %= actionIds.length;
            } else if (Display2.isBackPressed()) {
                looping = 0;
            } else if (Display2.isConfirmPressed()) {
                looping = !runMenuAction(graphics, actionIds[index]) ? 1 : 0;
            }

            Display2.releaseKeys();
            Renderer.drawBackground(graphics);
            Renderer.drawMenuScreen(graphics, (byte) 4, (byte) 0, (byte) 2);
            Renderer.drawChoiceMenu(graphics, actionIds, mainMenuLabels, index);
            presentFrame();
        }
    }

    /**
     * Runs one in-game menu code; true means the menu should close. 0 saves to slot 1 and stays, 1
     * loads and resumes only when loading succeeds, 2 opens the sound settings, 3 asks and then
     * changes to scene 0, and 5 shows message page 0.
     */
    private static boolean runMenuAction(Graphics graphics, int action) {
        boolean done = false;
        switch (action) {
            case 0:
                Game.saveGame(1);
                break;
            case 1:
                if (Game.loadGame()) {
                    Game.resumeGame();
                    done = true;
                }
                break;
            case 2:
                done = runSoundSettings(graphics);
                break;
            case 3:
                if (scrollTextPage(graphics, "是否确定退回主菜单?", false)) {
                    Game.changeScene(0, -1, -1, -1);
                    done = true;
                }
                break;
            case 5:
                showCredits(graphics, GameUtil.getMessage((byte) 0), false);
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Copies the current party into partyMembers and creates the four party sprites the character
     * screens draw; releasePartySprites undoes both.
     */
    public static void loadPartySprites() {
        partyMembers = new Hero[Game.inventory.memberCount];
        for (int i = 0; i < partyMembers.length; i++)
            partyMembers[i] = Game.inventory.members[i];
        Renderer.partySprites = new AnimSprite[4];
        for (int i = 0; i < Renderer.partySprites.length; i++)
            Renderer.partySprites[i] = new AnimSprite("a_role0" + (i + 1) + "f", 0, true);
    }

    /**
     * Releases each party sprite, clears the party snapshot and asks Game and the display to drop
     * cached resources.
     */
    public static void releasePartySprites() {
        if (Renderer.partySprites != null) {
            for (int i = 0; i < Renderer.partySprites.length; i++)
                Renderer.partySprites[i].release();
        }
        Renderer.partySprites = null;
        GameUtil.clearArray(partyMembers);
        partyMembers = null;
        Game.releaseResources(2);
        display.clearCache(0);
    }

    /**
     * Character menu with six tabs. It slides in, moves through tabs 0..5 with keys 1 and 16, runs
     * the tab's screen on confirm, and slides out when closed. Tabs 4 and 5 hand over to the mall
     * or the in-game menu and close this menu when they return; back also closes it. The party
     * sprites are loaded on entry.
     */
    public static void runCharacterMenu() {
        loadPartySprites();

        int index = 0;
        int unusedX = 60;
        int unusedY = 15;
        Renderer.slideMenu(screenGraphics, 60, 15, true);
        Renderer.drawBackground(screenGraphics);
        Renderer.drawMenuTabsSelected(screenGraphics, 240, 310, index);
        presentFrame();

        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (Display2.isConfirmPressed()) {
                switch (index) {
                    case 0:
                        runPartyScreen();
                        break;
                    case 1:
                        runEquipScreen();
                        break;
                    case 2:
                        runItemScreen();
                        break;
                    case 3:
                        runGiftList(screenGraphics);
                        break;
                    case 4:
                        Game.openMall();
                        looping = 0;
                        break;
                    case 5:
                        runMenu(screenGraphics, null);
                        looping = 0;
                        break;
                    default:
                        break;
                }
            } else if (Display2.isBackPressed()) {
                looping = 0;
            } else if (Display2.isKeyPressed(1)) {
                index = GameUtil.wrapIndex(index - 1, 0, 5);
            } else if (Display2.isKeyPressed(16)) {
                index = GameUtil.wrapIndex(index + 1, 0, 5);
            }

            Display2.releaseKeys();
            Renderer.drawBackground(screenGraphics);
            Renderer.drawMenuTabsSelected(screenGraphics, 240, 310, index);
            presentFrame();
        }

        Renderer.slideMenu(screenGraphics, 60, 15, false);
    }

    /**
     * Party view. Keys 64 and 4 change hero within the party, select opens the skill-card list,
     * and back leaves the list or, outside it, closes the screen by returning true. Inside the
     * list moveCursorPaged with four rows is asked first, so a hero change happens only in a poll
     * where it moved nothing.
     */
    private static boolean runPartyScreen() {
        int frame = 0;

        int heroIndex = 0;
        Hero hero = partyMembers[heroIndex];
        Equipment[] equips = hero.getSkillCards();

        int[] cursor = { 0, 0 };

        int picking = 0;
        int looping = 1;
        while (looping != 0) {
            int previousHero = heroIndex;
            Display2.pollKeys();
            if ((picking != 0) && (moveCursorPaged(cursor, 4, equips.length))) {
                // Restarting the frame counter restarts the highlight animation on the new row.
                frame = 0;
            } else if (Display2.isKeyPressed(64)) {
                heroIndex = GameUtil.clamp(heroIndex - 1, 0, partyMembers.length - 1);
            } else if (Display2.isKeyPressed(4)) {
                heroIndex = GameUtil.clamp(heroIndex + 1, 0, partyMembers.length - 1);
            } else if (Display2.isSelectPressed()) {
                if (picking == 0) {
                    picking = picking == 0 ? 1 : 0;
                    cursor[1] = 0;
                    cursor[0] = 0;
                    frame = 0;
                }
            } else if (Display2.isBackPressed()) {
                if (picking != 0) {
                    picking = picking == 0 ? 1 : 0;
                    Display2.releaseKeys();
                    // Leaving the list skips this frame's drawing; the change shows on the next
                    // pass.
                    continue;
                }

                return true;
            }

            Display2.releaseKeys();
            // A new hero resets the list cursor and reloads that hero's skill cards.
            if (heroIndex != previousHero) {
                hero = partyMembers[heroIndex];

                cursor[1] = 0;
                cursor[0] = 0;
                equips = hero.getSkillCards();
            }

            Renderer.drawBackground(screenGraphics);
            Renderer.drawMenuScreen(screenGraphics, (byte) 0, (byte) 5, (byte) 2);
            Renderer.drawHeroStatus(screenGraphics, partyMembers, heroIndex);
            if (picking != 0) {
                Renderer.drawSkillList(screenGraphics, hero, equips, cursor[0], cursor[1], frame);
            } else {
                Renderer.drawHeroAttributes(screenGraphics, partyMembers, heroIndex);
            }
            presentFrame();

            frame++;
        }

        return false;
    }

    /**
     * moveCursorList without wrap-around.
     */
    public static boolean moveCursorPaged(int[] cursor, int visibleRows, int count) { return moveCursorList(cursor, visibleRows, count, false); }

    // cursor[0] is the first visible row, cursor[1] the selected row
    public static boolean moveCursorList(int[] cursor, int visibleRows, int count, boolean wrap) {
        // Returns true whenever key 1 or 16 was pressed, even at a list end where nothing moves,
        // and false otherwise so callers can go on to test other keys. Example: 10 rows, 4
        // visible, selection 3 with top 0: key 16 selects 4, and since 0 + 4 <= 4 the window
        // scrolls to top 1.
        if (Display2.isKeyPressed(1)) {
            if (cursor[1] > 0) {
                cursor[1]--;
                if (cursor[0] > cursor[1]) {
                    cursor[0]--;
                }
            } else if (wrap) {
                // With wrap, moving up from the first row jumps to the last and shows the final
                // page: 10 rows with 4 visible give top 6, while a list shorter than a page keeps
                // top 0.
                cursor[1] = count - 1;
                cursor[0] = count >= visibleRows ? count - visibleRows : 0;
            }
        } else {
            if (!Display2.isKeyPressed(16)) {
                return false;
            }

            // An empty list never moves, since count - 1 is -1.
            if (cursor[1] < count - 1) {
                cursor[1]++;
                if (cursor[0] + visibleRows <= cursor[1]) {
                    cursor[0]++;
                }
            } else if (wrap) {
                cursor[1] = 0;
                cursor[0] = 0;
            }
        }

        return true;
    }

    /**
     * Mall loop over settingsIds with wrap-around; confirm runs the action and stays, back closes.
     */
    public static void runMallMenu() {
        int looping = 1;

        int index = 0;
        while (looping != 0) {
            Display2.pollKeys();
            if (Display2.isBackPressed()) {
                looping = 0;
            } else if (Display2.isKeyPressed(1)) {
                index = GameUtil.wrapIndex(index - 1, 0, settingsIds.length - 1);
            } else if (Display2.isKeyPressed(16)) {
                index = GameUtil.wrapIndex(index + 1, 0, settingsIds.length - 1);
            } else if (Display2.isConfirmPressed()) {
                runSettingsAction(screenGraphics, settingsIds[index]);
                Display2.releaseKeys();
            }

            Display2.releaseKeys();
            Renderer.drawBackground(screenGraphics);
            Renderer.drawMenuScreen(screenGraphics, (byte) 7, (byte) 0, (byte) 2);
            Renderer.drawOptionList(screenGraphics, index);
            presentFrame();
        }
    }

    /**
     * Runs one mall code, each either starting Game.purchase with a fixed product number or
     * showing why it is refused; always returns false. Code 0 is refused once Game.expMultiplier
     * reaches 3, code 2 runs only while Game.discount is at most 1, code 3 shows tip 9 if travel
     * is already unlocked, and codes 5 and 6 open shops 11 and 12.
     */
    private static boolean runSettingsAction(Graphics graphics, int action) {
        boolean done = false;
        switch (action) {
            case 0:
                if (Game.expMultiplier >= 3) {
                    showMessage(graphics, "当前经验为3倍|已经达到上限|不能重复购买", 10, 0);
                } else {
                    Game.purchase(1);
                }
                break;
            case 1:
                Game.purchase(2);
                break;
            case 2:
                if (Game.discount <= 1) {
                    Game.purchase(13);
                } else {
                    showMessage(graphics, "当前折扣5折|不能重复购买", 10, 0);
                }
                break;
            case 3:
                if (Game.travelUnlocked) {
                    showHint(Game.screenGraphics, 9, "功能已开启，", "");
                } else
                    Game.purchase(3);
                break;
            case 4:
                Hero[] heroes = Game.inventory.getMembersArray();
                int found = 0;
                for (int i = 0; i < heroes.length; i++) {
                    // If any hero is within three levels of Game.levelCap, the player must first
                    // accept a text page and complete purchase 9; declining or a failed purchase
                    // ends the action with a toast.
                    if (heroes[i].level >= Game.levelCap - 3) {
                        found = 1;
                        break;
                    }
                }
                if (found != 0) {
                    if (!scrollTextPageAlt(Game.screenGraphics, "未获得连升三级功能,连升三级将达到等级上限，是否开启等级上限？", true)) {
                        showToast("未开启等级上限将不能获得连升三级功能");
                        break;
                    }
                    if (!Game.purchase(9)) {
                        showToast("未开启等级上限将不能获得连升三级功能");
                        break;
                    }
                }
                int i = 0;
                // Finds the first hero who cannot gain 3 more levels within Game.expTable. The
                // purchase goes ahead only if no such hero exists; otherwise that hero is named in
                // a message.
                while ((i < heroes.length) && (heroes[i].level + 3 <= Game.expTable.length - 1))
                    i++;
                // Example: with 51 entries in Game.expTable the top level is 50, so a hero at 48
                // stops the purchase (48 + 3 = 51) and takes the first message branch, while a
                // hero at 50 takes the second.
                if (i >= heroes.length) {
                    Game.purchase(4);
                } else {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(((BattleUnit) heroes[i]).name).append("已达到").append(heroes[i].level).append("，");
                    if (heroes[i].level < Game.expTable.length - 1)
                        buffer.append("接近满级");
                    else {
                        buffer.append("已经满级");
                    }
                    buffer.append("|不必购买");
                    showMessage(Game.screenGraphics, buffer.toString(), 15, 0);
                }
                quietLevelUp = false;
                break;
            case 5:
                openShop(graphics, 11, null);
                break;
            case 6:
                openShop(graphics, 12, null);
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Gift list shown four rows at a time, or fewer for a shorter list. Confirm opens the selected
     * gift and back closes; cursor keys win over both in the same poll.
     */
    private static void runGiftList(Graphics graphics) {
        int[] cursor = { 0, 0 };
        int count = Game.giftPacks.length;
        int looping = 1;
        int min = Math.min(4, count);
        while (looping != 0) {
            Display2.pollKeys();
            if (!moveCursorPaged(cursor, min, count)) {
                if (Display2.isBackPressed()) {
                    looping = 0;
                } else if (Display2.isConfirmPressed()) {
                    claimGift(graphics, cursor[1]);
                }
            }

            Display2.releaseKeys();
            Renderer.drawGiftList(graphics, cursor[1], cursor[0], count, min);
            presentFrame();
        }
    }

    /**
     * Rejects an out-of-range index and shows a toast for gifts already bought, otherwise opens
     * the detail screen. Returns false in both branches; purchases are recorded in Game.giftBought
     * by buyBundle.
     */
    private static boolean claimGift(Graphics graphics, int index) {
        if ((index < 0) || (index >= Game.giftPacks.length))
            return false;
        boolean bought = false;
        if (Game.giftBought[index])
            showToast("该礼包已购买");
        else {
            runGiftDetail(graphics, index);
        }
        return bought;
    }

    /**
     * Detail grid for one gift, three rows of six cells. Confirm tries to buy and closes the
     * screen whatever the outcome; back closes without buying. The value from Game.getGiftBonus is
     * passed on as the gold buyBundle grants.
     */
    private static void runGiftDetail(Graphics graphics, int index) {
        if ((index < 0) || (index >= Game.giftPacks.length))
            return;
        int[] cursor = { 0, 0 };
        int visible = 3;
        int cols = 6;
        Equipment[] items = Game.getGiftItems(index);
        int count = Game.getGiftBonus(index);
        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (!moveCursorGrid(cursor, visible, cols, items.length)) {
                if (Display2.isBackPressed()) {
                    looping = 0;
                } else if (Display2.isConfirmPressed()) {
                    buyBundle(index, items, count);
                    looping = 0;
                }
            }
            Display2.releaseKeys();
            Renderer.drawGiftDetail(graphics, index, cursor[1], cursor[0], items, count, visible, cols);
            presentFrame();
        }
    }

    /**
     * Buys a gift bundle. The first hero in Game.partyHeroes must reach
     * giftRequirements[index][0][0] and the gold in giftRequirements[index][1][0] must be spent;
     * then kind 0 entries are added as items, kind 1 as gear, other kinds are passed over, price
     * is added as gold and the gift is marked bought. A failed spend shows nothing here and
     * returns false.
     */
    private static boolean buyBundle(int index, Equipment[] items, int price) {
        boolean bought = false;
        short level = Game.giftRequirements[index][0][0];
        short heroLevel = Game.partyHeroes[0].level;
        short gold = Game.giftRequirements[index][1][0];
        if (heroLevel < level) {
            showToast("当前等级不够，无法购买。");
        }
        else if (Game.inventory.spendGold(gold))
        {
            Object placeholder = null;
            for (int i = 0; i < items.length; i++) {
                Equipment item = items[i];
                if (item.kind == 0)
                    Game.inventory.addItem(item.id, item.count);
                else if (item.kind == 1)
                    Game.inventory.addGear(item.id, item.count);
            }
            Game.inventory.addGold(price);
            showToast("购买成功。");
            Game.giftBought[index] = true;
            bought = true;
        }
        return bought;
    }

    /**
     * Equipment screen. Outside picking mode the cursor moves over six slots in three rows of two
     * (0 1, 2 3, 4 5); pushing past the left column selects the previous hero and past the right
     * column the next one. Confirm on slots 0..3 opens a two-row, eight-column grid of candidates;
     * back returns true to close the screen.
     */
    private static boolean runEquipScreen() {
        int frame = 0;

        int heroIndex = 0;
        int slotIndex = 0;
        Hero hero = partyMembers[heroIndex];
        int tab = 2;
        int cols = 8;

        int picking = 0;
        int[] cursor = { 0, 0 };
        Equipment[] equips = hero.getEquipCards();
        Equipment[] candidates = null;

        // Each party sprite is set to its last animation and placed at x Renderer.selectionOffset
        // + 43, y 166 before the loop starts.
        for (int i = 0; i < Renderer.partySprites.length; i++) {
            Renderer.partySprites[i].reset(Renderer.partySprites[i].animation.frames.length - 1,
                    false, false, true, false, Renderer.selectionOffset + 43, 166);
        }

        Equipment emptyItem = new Equipment();
        Equipment current = null;

        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (picking != 0) {
                // In picking mode grid movement comes first; confirm then opens a popup whose
                // entries depend on whether a candidate is under the cursor and whether the slot
                // is filled.
                if (!moveCursorGrid(cursor, 2, 8, candidates.length)) {
                    if (Display2.isConfirmPressed()) {
                        Equipment picked = getSelected(candidates, cursor);

                        int choice = -1;
                        int action;
                        // Popup results are remapped to one scale: 0 puts picked into the slot, 1
                        // clears the slot, 2 or -1 do nothing. With only the clear entry and a
                        // cancel the result is shifted up by one, and with only the equip entry
                        // and a cancel, cancel 1 becomes 2.
                        if ((picked != null) && (equips[slotIndex] != null)) {
                            action = chooseSlotAction(null,
                                    "替换|卸下|取消");
                        } else if ((picked == null) && (equips[slotIndex] != null)) {
                            action = chooseSlotAction(null,
                                    "卸下|取消");
                            if (action >= 0)
                                action++;
                        } else {
                            // With no candidate under the cursor and an empty slot there is
                            // nothing to offer, so the press is ignored.
                            if ((picked == null) || (equips[slotIndex] != null)) {
                                Display2.releaseKeys();
                                continue;
                            }
                            action = chooseSlotAction(null,
                                    "装备|取消");
                            if (action == 1) {
                                action++;
                            }
                        }

                        if ((action == 0) || (action == 1)) {
                            if (action == 1) {
                                picked = null;
                            }

                            // Clearing always goes through; equipping needs hero.canPayCost(2,
                            // picked). On success the slot lists are reloaded from the hero and
                            // picking mode ends; a refusal shows hero.failReason and stays in the
                            // grid.
                            if ((picked == null)
                                    || (hero.canPayCost(2, picked))) {
                                hero.equipItem(slotIndex, picked);
                                equips[slotIndex] = picked;
                                equips = hero.getEquipCards();
                                candidates = hero.getEquipCandidates(slotIndex);

                                picking = picking == 0 ? 1 : 0;
                            } else {
                                showMessage(screenGraphics, hero.failReason, -1, 0);
                            }
                        }

                        Display2.releaseKeys();
                        continue;
                    }

                    if (Display2.isBackPressed()) {
                        picking = 0;
                        current = null;
                    }
                }
            } else {
                if (Display2.isBackPressed()) {
                    return true;
                }

                // Only slots below 4 can be changed; current keeps the slot's item for the
                // comparison panel.
                if ((Display2.isConfirmPressed()) && (slotIndex < 4)) {
                    picking = picking == 0 ? 1 : 0;
                    if (picking != 0) {
                        cursor[1] = 0;
                        cursor[0] = 0;
                        candidates = hero.getEquipCandidates(slotIndex);
                    }
                    current = hero.getEquipAt(slotIndex);
                }

                if (slotIndex == 0) {
                    // Navigation uses isKeyDown, so a held key repeats the move each frame; on the
                    // top row, holding key 1 blocks the other moves.
                    if (!Display2.isKeyDown(1)) {
                        if (Display2.isKeyDown(16))
                            slotIndex = 2;
                        else if (Display2.isKeyDown(64)) {
                            heroIndex = heroIndex > 0 ? heroIndex - 1
                                    : heroIndex;
                            hero = partyMembers[heroIndex];
                            equips = hero.getEquipCards();
                        } else if (Display2.isKeyDown(4))
                            slotIndex = 1;
                    }
                } else if (slotIndex == 1) {
                    if (!Display2.isKeyDown(1)) {
                        if (Display2.isKeyDown(16))
                            slotIndex = 3;
                        else if (Display2.isKeyDown(64))
                            slotIndex = 0;
                        else if (Display2.isKeyDown(4)) {
                            heroIndex = heroIndex + 1 < partyMembers.length
                                    ? heroIndex + 1
                                    : heroIndex;
                            hero = partyMembers[heroIndex];
                            equips = hero.getEquipCards();
                        }
                    }
                } else if (slotIndex == 2) {
                    if (Display2.isKeyDown(1))
                        slotIndex = 0;
                    else if (Display2.isKeyDown(16))
                        slotIndex = 4;
                    else if (Display2.isKeyDown(64)) {
                        heroIndex = heroIndex > 0 ? heroIndex - 1
                                : heroIndex;
                        hero = partyMembers[heroIndex];
                        equips = hero.getEquipCards();
                    } else if (Display2.isKeyDown(4))
                        slotIndex = 3;
                } else if (slotIndex == 3) {
                    if (Display2.isKeyDown(1))
                        slotIndex = 1;
                    else if (Display2.isKeyDown(16))
                        slotIndex = 5;
                    else if (Display2.isKeyDown(64))
                        slotIndex = 2;
                    else if (Display2.isKeyDown(4)) {
                        heroIndex = heroIndex + 1 < partyMembers.length
                                ? heroIndex + 1
                                : heroIndex;
                        hero = partyMembers[heroIndex];
                        equips = hero.getEquipCards();
                    }
                } else if (slotIndex == 4) {
                    if (Display2.isKeyDown(1))
                        slotIndex = 2;
                    else if (!Display2.isKeyDown(16)) {
                        if (Display2.isKeyDown(64)) {
                            heroIndex = heroIndex > 0 ? heroIndex - 1
                                    : heroIndex;
                            hero = partyMembers[heroIndex];
                            equips = hero.getEquipCards();
                            // After switching hero from the bottom row, an empty slot 4 or 5 for
                            // the new hero sends the cursor back to slot 0.
                            if (equips[4] == null)
                                slotIndex = 0;
                        } else if (Display2.isKeyDown(4))
                            slotIndex = 5;
                    }
                } else if (slotIndex == 5) {
                    if (Display2.isKeyDown(1))
                        slotIndex = 3;
                    else if (!Display2.isKeyDown(16)) {
                        if (Display2.isKeyDown(64))
                            slotIndex = 4;
                        else if (Display2.isKeyDown(4)) {
                            heroIndex = heroIndex + 1 < partyMembers.length
                                    ? heroIndex + 1
                                    : heroIndex;
                            hero = partyMembers[heroIndex];
                            equips = hero.getEquipCards();
                            if (equips[5] == null)
                                slotIndex = 0;
                        }
                    }
                }
            }

            Display2.releaseKeys();
            frame++;

            Renderer.drawBackground(screenGraphics);
            Renderer.drawMenuScreen(screenGraphics, (byte) 1, (byte) -1, (byte) 2);
            Renderer.drawEquipSlots(screenGraphics, partyMembers, heroIndex, 3, 2, equips, slotIndex, picking != 0 ? 0 : frame);
            if (picking != 0) {
                // A cursor on a real candidate compares it with the current item; on a padding
                // cell past the list the comparison uses an empty Equipment.
                if ((cursor[1] < candidates.length) && (slotIndex < 4)) {
                    Renderer.drawEquipmentCompare(screenGraphics, hero, current, candidates[cursor[1]]);
                    Renderer.drawEquipCandidates(screenGraphics, 2, 8, cursor[0], cursor[1], slotIndex, candidates, frame, candidates[cursor[1]]);
                    Renderer.drawPanelSoftButtons(screenGraphics, (byte) 6, (byte) 2);
                } else {
                    Renderer.drawEquipmentCompare(screenGraphics, hero, current, emptyItem);
                    Renderer.drawEquipCandidates(screenGraphics, 2, 8, cursor[0], cursor[1], slotIndex, candidates, frame, null);
                    Renderer.drawPanelSoftButtons(screenGraphics, (byte) 7, (byte) 2);
                }
            } else {
                Renderer.drawEquipmentCompare(screenGraphics, hero, null, equips[slotIndex]);
                Renderer.drawEquipmentInfo(screenGraphics, hero, equips[slotIndex]);
                Renderer.drawPanelSoftButtons(screenGraphics, equips[slotIndex] == null ? (byte) 0 : (byte) 6, (byte) 2);
            }
            presentFrame();
        }

        return false;
    }

    /**
     * Popup menu from '|'-separated options, starting at index 0 and cancelable; returns the
     * chosen index or -1.
     */
    public static int chooseSlotAction(String prefix, String options) {
        return chooseSlotAction(0, prefix, options, true, null);
    }

    public static int chooseSlotAction(int index, String prefix,
            String options, boolean cancelable, HintDialog dialog) {
        return chooseSlotAction(index, prefix,
                GameUtil.wrapText(options, '|', 240), cancelable,
                dialog);
    }

    /**
     * Popup loop. Keys 1 and 16, read through isKeyDown, move the index through
     * GameUtil.wrapIndex; confirm returns it, and back returns -1 only when cancelable. During
     * combat each move copies the option into hintText and redraws the battle scene behind the
     * popup.
     */
    public static int chooseSlotAction(int index, String prefix,
            String[] options, boolean cancelable, HintDialog dialog) {
        Display2.clearKeys();

        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();

            if (Display2.isKeyDown(1)) {
                index = GameUtil.wrapIndex(index - 1, 0, options.length - 1);
                if (Battle.inCombat) {
                    hintText = options[index];
                    drawBattleScene(screenGraphics);
                }
            } else if (Display2.isKeyDown(16)) {
                index = GameUtil.wrapIndex(index + 1, 0, options.length - 1);
                if (Battle.inCombat) {
                    hintText = options[index];
                    drawBattleScene(screenGraphics);
                }
            } else if (Display2.isConfirmPressed()) {
                looping = 0;
            } else if ((cancelable) && (Display2.isBackPressed())) {
                index = -1;
                looping = 0;
            }
            Display2.releaseKeys();
            Renderer.drawPopupMenu(Game.screenGraphics, index, prefix, options, dialog);
            presentFrame();
        }

        return index;
    }

    /**
     * Item screen with three tabs filled by listForTab. cursor[1] of -1 means tab browsing: keys 1
     * and 16 switch tab, confirm or key 4 enters the grid at cell 0, and back closes. In the grid,
     * back or key 64 held at cell 0 returns to browsing; confirm runs useItem and, when it reports
     * an action, reloads the list and moves the cursor to cell 0 if its cell is gone.
     */
    private static boolean runItemScreen() {
        int frame = 0;
        int tab = 0;
        int cols = 6;
        int rows = 5;

        Equipment[] items = listForTab(tab);
        Equipment selected = null;

        int[] cursor = { 0, -1 };
        boolean picking = false;

        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (picking) {
                if ((cursor[0] == 0) && (cursor[1] == 0) && (Display2.isKeyDown(64))) {
                    picking = !picking;
                    cursor[1] = -1;
                    selected = null;
                } else if ((items != null) && (moveCursorGrid(cursor, 6, 5, items.length))) {
                    selected = getSelected(items, cursor);
                } else if (Display2.isConfirmPressed()) {
                    if (useItem(tab, selected)) {
                        items = listForTab(tab);
                        if (cursor[1] >= items.length) {
                            cursor[0] = 0;
                            cursor[1] = 0;
                        }
                        selected = getSelected(items, cursor);
                    }
                } else if (Display2.isBackPressed()) {
                    picking = !picking;
                    cursor[1] = -1;
                    selected = null;
                }
            } else if (Display2.isKeyDown(1)) {
                tab = GameUtil.wrapIndex(tab - 1, 0, 2);
                items = listForTab(tab);
                cursor[0] = 0;
                cursor[1] = -1;
            } else if (Display2.isKeyDown(16)) {
                tab = GameUtil.wrapIndex(tab + 1, 0, 2);
                items = listForTab(tab);
                cursor[0] = 0;
                cursor[1] = -1;
            } else if (!Display2.isConfirmPressed() && !Display2.isKeyDown(4)) {
                if (Display2.isBackPressed()) {
                    return true;
                }
            } else {
                cursor[0] = 0;
                cursor[1] = 0;
                selected = getSelected(items, cursor);
                picking = !picking;
            }

            Display2.releaseKeys();
            frame++;

            Renderer.drawBackground(screenGraphics);
            Renderer.drawMenuScreen(screenGraphics, (byte) 5, (byte) 8, (byte) 2);
            Renderer.drawInventoryScreen(screenGraphics, 6, 5, tab, cursor[0], cursor[1], items, frame, selected, picking);
            presentFrame();
        }

        return false;
    }

    /**
     * Offers actions for one inventory item and performs the chosen one; true means an action was
     * attempted, so the caller reloads the list. The popup has an optional first entry, then sell
     * and return; tab 0 always has the first entry, tabs 1 and 2 have it unless category is 2.
     */
    private static boolean useItem(int tab, Equipment item) {
        if (item == null) return false;
        String prefix = "";
        if (tab == 0)
            prefix = "装备|";
        else if (item.category != 2) {
            prefix = "使用|";
        }
        int action = chooseSlotAction(null, prefix + "出售|返回");
        // Without the first entry the list is only sell and return, so for tab 1 with category 2
        // index 0 sells and index 1 returns.
        if ((action < 0) || (action == 2) || ((tab == 1) && (item.category == 2) && (action == 1)))
            return false;

        if ((action == 1) || ((tab == 1) && (item.category == 2) && (action == 0))) {
            // Items with no recycle price are refused with a toast before the quantity dialog
            // opens.
            if (item.recyclePrice <= 0) {
                showToast("无法出售");
                return false;
            }

            tradeItem(item, true);
        } else {
            Object placeholder = null;
            switch (tab) {
                case 0:
                    // Equipping previews the stat changes from hero.getItemLabels and equips only
                    // when the preview is confirmed; a null label list shows hero.failReason
                    // instead.
                    Hero hero = pickCharacter();
                    if (hero == null) {
                        return false;
                    }

                    String[] options = hero.getItemLabels(item);
                    if (null == options) {
                        showMessage(Game.screenGraphics, hero.failReason, -1, 0);
                    } else {
                        if (showItemResult(screenGraphics, hero, options, true, true)) {
                            hero.equipItem(item.category, item);
                        }
                    }
                    break;
                case 1:
                    Game.inventory.useItem(item);
                    break;
                case 2:
                    if (item.category == 1) {
                        hero = pickCharacter();
                        if (hero == null) {
                            return false;
                        }
                        hero.useItem(Game.inventory, item);
                    } else {
                        showToast("无法使用");
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Shows the stat-change preview and returns the confirm or back answer. When every entry is
     * the string "0" nothing changes, so it returns true without showing anything.
     */
    public static boolean showItemResult(Graphics graphics, Hero hero, String[] options, boolean compact, boolean withButton) {
        int count = 0;
        for (int i = 0; i < options.length; i++) {
            if (!options[i].equals("0"))
                count++;
        }
        if (count == 0) {
            return true;
        }

        Renderer.drawStatChanges(graphics, hero, options, compact, withButton);
        display.flush();
        return waitForInput();
    }

    /**
     * Blocks until confirm (true) or back (false).
     */
    public static boolean waitForInput() { return waitForConfirm(false); }

    /**
     * Lets the player pick a party member by name; returns null when cancelled.
     */
    public static Hero pickCharacter() {
        String[] names = new String[partyMembers.length];
        for (int i = 0; i < partyMembers.length; i++)
            names[i] = ((BattleUnit) partyMembers[i]).name;
        Hero result = null;
        int index = chooseSlotAction(0, null, names, true, null);
        if (index >= 0) {
            result = partyMembers[index];
        }
        return result;
    }

    /**
     * Quantity dialog for buying or selling one item. Buying divides the price by Game.discount
     * with integer division, so 100 at discount 2 costs 50 each. The limit comes from getStock,
     * and a limit of zero or less shows a message and returns false. Keys 64 and 4 keep quantity
     * within 1..available; confirm trades and returns true, back returns false.
     */
    public static boolean tradeItem(Equipment item, boolean sell) {
        Commander commander = Game.inventory;
        byte kind = item.group;
        int unitPrice = sell ? item.recyclePrice : item.buyPrice / Game.discount;
        int available = commander.getStock(item.id, kind, sell);
        if (available <= 0) {
            showMessage(Game.screenGraphics, "已经达到最大数量", 10, 0);
            return false;
        }

        String label = (sell ? "出售" : "购买") + item.name;
        int quantity = 1;
        boolean confirmed = false;
        int looping = 1;
        int frame = 0;
        while (looping != 0) {
            Display2.pollKeys();
            if (Display2.isKeyPressed(64)) {
                if (quantity > 1)
                    quantity--;
            } else if (Display2.isKeyPressed(4)) {
                if (quantity < available)
                    quantity++;
            } else if (Display2.isConfirmPressed()) {
                commander.trade(item, sell, quantity);
                confirmed = true;
                looping = 0;
            } else if (Display2.isBackPressed()) {
                confirmed = false;
                looping = 0;
            }
            Display2.releaseKeys();
            // The dialog is not redrawn on the pass that closes it.
            if (looping != 0) {
                Renderer.drawShopItemDialog(screenGraphics, label, quantity, available, unitPrice * quantity, sell, frame);
                presentFrame();
            }
            frame++;
        }

        return confirmed;
    }

    /**
     * Inventory list for one item tab; the int arrays are filter codes handed to the inventory,
     * and a tab outside 0..2 gives null.
     */
    private static Equipment[] listForTab(int tab) {
        Equipment[] items = null;
        switch (tab) {
            case 0:
                items = Game.inventory.getGearsMatching(new int[] { 0, 1, 2, 3 });
                break;
            case 1:
                items = Game.inventory.getItemsFiltered(new int[] { 0, 2 }, true, true);
                break;
            case 2:
                items = Game.inventory.getItemsFiltered(new int[] { 3, 1 }, true, true);
                break;
            default:
                break;
        }
        return items;
    }

    /**
     * Item under the grid cursor, or null when nothing is selected (-1) or the cursor sits on a
     * padding cell beyond the list.
     */
    private static Equipment getSelected(Equipment[] items, int[] cursor) {
        Equipment item = null;
        if ((cursor[1] >= 0) && (cursor[1] < items.length)) {
            item = items[cursor[1]];
        }
        return item;
    }

    // cursor[0] is the first visible row, cursor[1] the selected cell
    public static boolean moveCursorGrid(int[] cursor, int visibleRows, int cols, int count) {
        // The grid always spans at least one full page of visibleRows * cols cells, so the cursor
        // can rest on padding cells past count and callers must bounds-check. Example: 7 items in
        // a 2 by 8 page give max 16 and 2 rows; 33 items in 5 columns give 7 rows.
        int max = Math.max(count, visibleRows * cols);
        int totalRows = max / cols + (max % cols == 0 ? 0 : 1);
        // Keys 1 and 16 move a whole row, keys 64 and 4 one cell across row ends, and cursor[0]
        // follows so the selected row stays in view. Returns false only when none of the four keys
        // was pressed.
        if (Display2.isKeyPressed(1)) {
            if (cursor[1] / cols > 0) {
                cursor[1] -= cols;
                if (cursor[0] > cursor[1] / cols)
                    cursor[0]--;
            }
        } else if (Display2.isKeyPressed(16)) {
            if (cursor[1] / cols + 1 < totalRows) {
                cursor[1] += cols;
                // Scrolls only while rows remain below the window.
                if (cursor[1] / cols > cursor[0] + visibleRows - 1)
                    if (cursor[0] + visibleRows < totalRows)
                        cursor[0]++;
            }
        } else if (Display2.isKeyPressed(64)) {
            if (cursor[1] > 0) {
                cursor[1]--;
                if (cursor[0] > cursor[1] / cols)
                    cursor[0]--;
            }
        } else if (Display2.isKeyPressed(4)) {
            if (cursor[1] + 1 < totalRows * cols) {
                cursor[1]++;
                if (cursor[1] / cols > cursor[0] + visibleRows - 1)
                    if (cursor[0] + visibleRows < totalRows) {
                        cursor[0]++;
                    }
            }
        } else
            return false;
        return true;
    }

    /**
     * Shop for one Game.shopData entry. It loads the party sprites, moves over a six-row,
     * five-column grid, buys the selected item on confirm when it is for sale, and releases the
     * sprites on exit. The first item starts selected, so the list must not be empty.
     */
    public static void openShop(Graphics graphics, int mode, HintDialog dialog) {
        loadPartySprites();
        Equipment[] items = ItemTable.loadItems(Game.shopData[mode][0][0], Game.shopData[mode][1]);
        int visibleRows = 6;
        int cols = 5;
        Equipment item = items[0];
        int[] cursor = { 0, 0 };
        int frame = 0;
        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (moveCursorGrid(cursor, 6, 5, items.length)) {
                item = getSelected(items, cursor);
            } else if ((Display2.isConfirmPressed()) && (item != null) && (item.forSale)) {
                tradeItem(item, false);
            } else if (Display2.isBackPressed()) {
                looping = 0;
            }
            Display2.releaseKeys();
            frame++;
            Renderer.drawDialog(graphics, dialog, false);
            Renderer.drawMenuScreen(graphics, (byte) 2, (byte) 9, (byte) 2);
            Renderer.drawShopGrid(graphics, cursor[0], cursor[1], items, 6, 5, frame, item);
            presentFrame();
        }

        releasePartySprites();
    }

    /**
     * Sets the chapter to 1 unless text starts with "/000", which leaves it unchanged.
     */
    public static void updateChapter(String text) {
        if (text.startsWith("/000"))
            return;
        chapterIndex = 1;
    }

    /**
     * Loads the backdrop and fill color for the current chapter. Chapters outside 1..4 fall back
     * to 1, so chapter 0 uses b_bat1.png, and entry 0 of the color table is never picked.
     */
    public static void loadBattleBackground() {
        int chapter = chapterIndex;
        if ((chapter < 1) || (chapter > 4))
            chapter = 1;
        backgroundImage = Game.loadImage("/b_bat" + chapter + ".png");
        backgroundColor = new int[] { 0, 5777943, 5600906, 14734686,
                14734686 }[chapter];
    }

    /**
     * Drops the battle backdrop and asks Game to release resources.
     */
    public static void releaseBattleBackground() {
        backgroundImage = null;
        Game.releaseResources(2);
    }

    public static void setStatusText(String text) {
        hintText = text;
    }

    /**
     * Top bar: ui_102 at the left and mirrored at the right, a title strip between them, and
     * hintText centered. With audioSettings[2] at 1 the image is first passed through
     * GameUtil.applyColorOffset.
     */
    public static void drawStatusBar(Graphics graphics) {
        int unusedH = 22;
        Image image = Game.loadImage("/ui_102.png");
        if (audioSettings[2] == 1)
            image = GameUtil.applyColorOffset(-872415232, image);
        int width = image.getWidth();
        int height = image.getHeight();
        display.drawRegion(image, 0, 0, width, height, Display2.getTransform(false, false), 0, 0, 20);
        display.drawRegion(image, 0, 0, width, height, Display2.getTransform(true, false), 240, 0, 24);
        Renderer.drawTitleStrip(graphics, 0, 240 - 2 * width + 4, height);
        int[] colors = { 16314027, 10292736 };
        display.drawText(graphics, hintText != null ? hintText : "", 120, 11, Display2.anchorCenter, colors);
    }

    /**
     * Bottom party panel. Card x positions split the leftover width into four equal gaps: (240 - 3
     * * 60) / 4 = 15, so cards start at 15, 90 and 165. The panel image is drawn at both bottom
     * corners, mirrored on the right, and any gap between them gets lines and a fill. partySlots
     * has three rows, so at most three units fit.
     */
    public static void drawPartyPanel(Graphics graphics, Battle battle) {
        Image image = Game.loadImage("/ui_131.png");
        int height = image.getHeight();
        int bottomY = height - 2;
        int panelY = 320 - height + 1;
        int slotW = 60;
        int gap = (240 - 3 * slotW) / 4;
        for (int i = 0; i < partySlots.length; i++) {
            partySlots[i][0] = (i + 1) * gap + i * slotW;
            partySlots[i][1] = panelY;
        }
        if (audioSettings[2] != 0)
            image = GameUtil.tintImage(-872415232, image);
        display.drawImage(image, Display2.getTransform(false, false), 0, 320, 36);
        display.drawImage(image, Display2.getTransform(true, false), 240, 320, 40);
        int width = image.getWidth();
        int height2 = image.getHeight();
        int gapWidth = 240 - (image.getWidth() << 1);
        if (gapWidth > 0) {
            int[] colors = { 7698794, 10161665, 197122 };
            Renderer.drawColoredLine(graphics, colors[0], width, 319, width + gapWidth, 319);
            Renderer.drawColoredLine(graphics, colors[1], width, 318, width + gapWidth, 318);
            Renderer.drawColoredLine(graphics, colors[0], width, 320 - height2, width + gapWidth, 320 - height2);
            Renderer.drawColoredLine(graphics, colors[1], width, 320 - height2 + 1, width + gapWidth, 320 - height2 + 1);
            if (audioSettings[2] == 1) {
                Image image1 = GameUtil.createFilledImage(-872415232, colors[2], gapWidth, height2 - 4);
                display.drawImage(image1, Display2.getTransform(false, false), width, 320 - height2 + 2, Display2.anchorTopLeft);
            } else {
                display.fillBox(graphics, width, 320 - height2 + 2, gapWidth, height2 - 4, true, colors[2]);
            }
        }
        BattleUnit[] units = battle.party.units;
        int length = units.length;
        int colorA = 10292736;
        int colorB = 7568235;
        for (int i = 0; i < length; i++)
            drawUnitCard(graphics, 10292736, 7568235, partySlots[i][0], partySlots[i][1], slotW, bottomY, units[i], i == selectedSlot);
        // While the selector slides, selectUnits draws the moving icon, so the resting icon and
        // the rage text are left out.
        if (!slotMoving)
            display.drawImage(iconImage, Display2.getTransform(false, false), partySlots[selectedSlot][0] + slotW / 2, 320, 33);
        if (!slotMoving) {
            String s1 = units[selectedSlot].rage + "/" + units[selectedSlot].maxRage;
            String label = "怒气：";
            // The rage label ends 6 pixels per character of the value plus 6 from the right edge:
            // "30/100" puts it at 240 - 36 - 6 = 198.
            int labelX = 240 - 6 * s1.length() - 6;
            int labelY = 22;
            display.drawText(graphics, label, labelX, labelY, Display2.anchorTopRight, Renderer.highlightColors, true);
            Renderer.drawNumber(graphics, s1, labelX, labelY + 6, Display2.anchorMiddleLeft);
        }
    }

    /**
     * One party card: portrait /N.png with N = unitType + 1, hp and mp bars cut from the two
     * halves of ui_120.png at widths proportional to current over maximum, the numbers, and
     * borders on both sides. Example: a 50-pixel bar at 30 of 120 hp shows 12 pixels. maxHp must
     * not be zero; the mp bar is drawn only when maxMp is positive.
     */
    public static void drawUnitCard(Graphics graphics, int edgeColor, int middleColor, int x, int y, int w, int h, BattleUnit unit, boolean selected) {
        int unusedC = 15;
        Image image = Game.loadImage("/" + String.valueOf(unit.unitType + 1) + ".png");
        display.drawImage(image, Display2.getTransform(false, false), x + w / 2, y + 1, 17);
        Image barImage = Game.loadImage("/ui_120.png");
        display.drawRegion(barImage, 0, 0, barImage.getWidth() * unit.hp / unit.maxHp, barImage.getHeight() / 2, Display2.getTransform(false, false), x + 3, y + 2 + 15 + 7, 20);
        if (unit.maxMp > 0) {
            display.drawRegion(barImage, 0, barImage.getHeight() / 2, barImage.getWidth() * unit.mp / unit.maxMp, barImage.getHeight() / 2 + 1, Display2.getTransform(false, false), x + 3, y + 1 + 15 + 16, 20);
        }
        Renderer.drawSmallDigits(graphics, new StringBuffer().append(unit.hp).append("/").append(unit.maxHp).toString(), x + 3, y + 2 + 15, Display2.anchorTopLeft);
        Renderer.drawSmallDigits(graphics, new StringBuffer().append(unit.mp).append("/").append(unit.maxMp).toString(), x + 3, y + 2 + 15 + 10, Display2.anchorTopLeft);
        drawCardBorder(graphics, edgeColor, middleColor, x, y, y + h - 1);
        drawCardBorder(graphics, edgeColor, middleColor, x + w - 3, y, y + h - 1);
    }

    /**
     * Three vertical lines from y1 to y2, the middle one in middleColor.
     */
    public static void drawCardBorder(Graphics graphics, int edgeColor, int middleColor, int x, int y1, int y2) {
        for (int i = 0; i < 3; i++) {
            Renderer.drawColoredLine(graphics, i == 1 ? middleColor : edgeColor, x + i, y1, x + i, y2);
        }
    }

    /**
     * Battle target picker. Keys 65 and 20 walk the cursor over units with wrap-around, and each
     * frame the min(maxCount, units.length) units starting at the cursor are flagged, wrapping
     * past the end. Confirm returns the flagged units in array order; back, when allowed, clears
     * the flags and returns null. Empty units or maxCount 0 return an empty array.
     */
    public static BattleUnit[] selectUnits(BattleUnit[] units, int maxCount, boolean allowCancel) {
        // allList holds the non-null party units and is used to find the card the selector points
        // at.
        BattleUnit[] all = Battle.currentSession.party.units;
        Vector list = new Vector();
        for (int i = 0; i < all.length; i++) {
            if (all[i] == null)
                continue;
            list.addElement(all[i]);
        }
        BattleUnit[] allList = new BattleUnit[list.size()];
        for (int i = 0; i < list.size(); i++) {
            allList[i] = (BattleUnit)list.elementAt(i);
        }
        if ((units.length == 0) || (maxCount == 0)) {
            return new BattleUnit[0];
        }
        Display2.clearKeys();

        int min = Math.min(maxCount, units.length);
        Vector picked = new Vector();
        int index = 0;
        // When there is more than one target, the cursor does not start on a hero with unitType 0.
        if ((units[index] instanceof Hero) && (units[index].unitType == 0) && (units.length > 1))
            index = 1;
        setStatusText(units[index].name);

        int done = 0;
        while (done == 0) {
            Display2.pollKeys();
            // While the party selector is sliding, keys are ignored.
            if (!slotMoving) {
                if (Display2.isKeyPressed(65)) {
                    if (--index < 0) {
                        index += units.length;
                    }
                    setStatusText(units[index].name);
                } else if (Display2.isKeyPressed(20)) {
                    index++; index %= units.length;
                    setStatusText(units[index].name);
                } else if (Display2.isConfirmPressed()) {
                    for (int i = 0; i < units.length; i++) {
                        if (units[i].selected) {
                            picked.addElement(units[i]);
                        }
                    }
                    done = 1;
                } else if ((allowCancel) && (Display2.isBackPressed())) {
                    for (int i = 0; i < units.length; i++)
                        units[i].selected = false;
                    Display2.releaseKeys();
                    return null;
                }

                hintText = units[index].name;
            }

            Display2.releaseKeys();
            // mark the run of targets that starts at the cursor
            for (int i = 0; i < units.length; i++) {
                if ((i >= min - (units.length - index))
                        && ((i < index) || (i >= index + min))) {
                    units[i].selected = false;
                } else
                    units[i].selected = true;
            }
            drawBattleScene(Game.screenGraphics);
            int unusedK = 20;
            // For non-cancelable picks the selector icon slides toward the card whose unit shares
            // the cursor target's unitType, 20 pixels per frame, and stops at that card's x - 9.
            if (!allowCancel) {
                for (int k = 0; k < allList.length; k++) {
                    if (units[index].unitType == allList[k].unitType) {
                        setPartyIndex(k);
                        lastPartyIndex = units[index].unitType;
                        slotMoving = selectedSlot != animatedSlot;
                        if (slotMoving) {
                            if (!slotScrollStarted) {
                                slideOffset = (partySlots[animatedSlot][0] - 9);
                                slotScrollStarted = true;
                            }
                            display.drawImage(iconImage, Display2.getTransform(false, false), slideOffset, 320, 36);
                            if (animatedSlot < selectedSlot) {
                                slideOffset += 20;
                                if (slideOffset >= partySlots[selectedSlot][0] - 9) {
                                    animatedSlot = selectedSlot;
                                    slotScrollStarted = false;
                                    slotMoving = false;
                                }
                            } else {
                                slideOffset -= 20;
                                if (slideOffset <= partySlots[selectedSlot][0] - 9) {
                                    animatedSlot = selectedSlot;
                                    slotScrollStarted = false;
                                    slotMoving = false;
                                }
                            }
                        }
                    }

                }

            }
            HintDialog.tickWarning();
            presentFrame();
        }

        for (int i = 0; i < units.length; i++)
            units[i].selected = false;
        BattleUnit[] result = new BattleUnit[picked.size()];
        for (int i = 0; i < picked.size(); i++)
            result[i] = ((BattleUnit)picked.elementAt(i));
        return result;
    }

    /**
     * Sets the target card for the party selector slide.
     */
    public static void setPartyIndex(int index) {
        selectedSlot = index;
    }

    /**
     * Battle command picker over commands 1..6 placed around command 1; returns the command or -1
     * for back, and index 0 or less starts at 1. Directions are tested only while isKeyDown(85)
     * holds; 85 is the sum of codes 1, 4, 16 and 64 tested inside, so confirm and back are seen
     * only in a poll without them.
     */
    public static int chooseCharacterAction(Hero hero, int index) {
        if (index <= 0)
            index = 1;
        Graphics graphics = Game.screenGraphics;
        int looping = 1;
        if (audioSettings[2] == 1)
            showOverlay = true;
        hintText = "攻";
        while (looping != 0) {
            Display2.pollKeys();
            if (Display2.isKeyDown(85)) {
                if (Display2.isKeyDown(1)) {
                    // Moves follow a fixed layout: 5 above 1 and 6 above 5, 3 below 1, 2 left and
                    // 4 right of 1. From 2 or 4 the vertical keys go to 5 or 3, and the sideways
                    // keys from 1, 3 or 5 go to 2 or 4.
                    switch (index) {
                        case 1:
                        case 2:
                        case 4:
                            index = 5;
                            break;
                        case 3:
                            index = 1;
                            break;
                        case 5:
                            index = 6;
                            break;
                        default:
                            break;
                    }
                } else if (Display2.isKeyDown(16)) {
                    switch (index) {
                        case 1:
                        case 2:
                        case 4:
                            index = 3;
                            break;
                        case 5:
                            index = 1;
                            break;
                        case 6:
                            index = 5;
                            break;
                        default:
                            break;
                    }
                } else if (Display2.isKeyDown(64)) {
                    switch (index) {
                        case 1:
                        case 3:
                        case 5:
                            index = 2;
                            break;
                        case 4:
                            index = 1;
                            break;
                        default:
                            break;
                    }
                } else if (Display2.isKeyDown(4)) {
                    switch (index) {
                        case 1:
                        case 3:
                        case 5:
                            index = 4;
                            break;
                        case 2:
                            index = 1;
                            break;
                        default:
                            break;
                    }
                }
                hintText = combatTypeLabels[(index - 1)];
            } else if (Display2.isConfirmPressed()) {
                looping = 0;
            } else if (Display2.isBackPressed()) {
                index = -1;
                looping = 0;
            }

            drawBattleScene(graphics);
            Renderer.drawActionGuide(graphics, index);
            presentFrame();
        }

        showOverlay = false;
        return index;
    }

    /**
     * Skill or item picker in battle with four visible rows. Confirm accepts only what
     * hero.canPayCost allows and otherwise shows hero.failReason and stays; back returns null.
     * items must not be empty, since the hovered entry is read every frame.
     */
    public static Equipment chooseEquipment(Equipment[] items, Hero hero) {
        int[] cursor = { 0, 0 };
        Equipment item = null;
        int looping = 1;
        int frame = 0;
        int visible = 4;
        while (looping != 0) {
            Display2.pollKeys();
            if (!moveCursorPaged(cursor, visible, items.length)) {
                if (Display2.isConfirmPressed()) {
                    // Confirm past the end of the list leaves item as it was before the canPayCost
                    // check.
                    if (cursor[1] < items.length) {
                        item = items[cursor[1]];
                    }
                    if (!hero.canPayCost(item.group, item)) {
                        item = null;
                        showMessage(screenGraphics, hero.failReason, 15, 0);
                    } else {
                        looping = 0;
                    }
                } else if (Display2.isBackPressed()) {
                    item = null;
                    looping = 0;
                }
            }
            Equipment hovered = items[cursor[1]];
            if (hovered != null)
                hintText = hovered.name;
            Display2.releaseKeys();
            drawBattleScene(screenGraphics);
            Renderer.drawSkillSelect(screenGraphics, hero, items, cursor[1], cursor[0], visible, frame);
            frame++;
            presentFrame();
        }

        return item;
    }

    /**
     * Purchase browser over a three-row, five-column grid; confirm on a real item opens tradeItem
     * for buying, back closes.
     */
    public static void browseEquipment(Hero hero, Equipment[] items) {
        int frame = 0;
        int[] cursor = { 0, 0 };
        int visibleCols = 3;
        int visibleRows = 5;

        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (!moveCursorGrid(cursor, 3, 5, items.length)) {
                if (Display2.isConfirmPressed()) {
                    if (cursor[1] < items.length)
                        tradeItem(items[cursor[1]], false);
                } else if (Display2.isBackPressed()) {
                    looping = 0;
                }
            }

            if ((cursor[1] < items.length) && (cursor[1] >= 0)) {
                Equipment item = items[cursor[1]];
                if (item != null) {
                    hintText = item.name;
                }
            }
            Display2.releaseKeys();
            frame++;
            drawBattleScene(screenGraphics);
            Renderer.drawItemPopup(screenGraphics, cursor[0], cursor[1], items, 3, 5, frame, false);
            presentFrame();
        }
    }

    /**
     * pickEquipGrid with a three-row, five-column grid over the battle scene.
     */
    public static Equipment selectEquipment(Equipment[] items,
            Hero hero) {
        return pickEquipGrid(items, 3, 5, true);
    }

    /**
     * Generic item grid. Confirm returns the item under the cursor, or null on a padding cell, and
     * closes either way; back returns null. drawFrame chooses whether the battle scene is
     * repainted behind the popup.
     */
    public static Equipment pickEquipGrid(Equipment[] items, int visibleRows, int cols, boolean drawFrame) {
        Equipment item = null;
        int[] cursor = { 0, 0 };
        int frame = 0;
        int looping = 1;
        while (looping != 0) {
            Display2.pollKeys();
            if (!moveCursorGrid(cursor, visibleRows, cols, items.length)) {
                if (Display2.isConfirmPressed()) {
                    if (cursor[1] < items.length) {
                        item = items[cursor[1]];
                    }
                    looping = 0;
                } else if (Display2.isBackPressed()) {
                    item = null;
                    looping = 0;
                }
            }

            if ((cursor[1] < items.length) && (cursor[1] >= 0)) {
                Equipment hovered = items[cursor[1]];
                if (hovered != null) {
                    hintText = hovered.name;
                }
            }
            Display2.releaseKeys();
            if (drawFrame) {
                drawBattleScene(screenGraphics);
            }
            Renderer.drawItemPopup(screenGraphics, cursor[0], cursor[1], items, visibleRows, cols, frame, true);
            presentFrame();
            frame++;
        }

        return item;
    }

    /**
     * Runs the battle scene for a number of frames, ticking the hint warning after each.
     */
    public static void waitBattleFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            drawBattleScene(Game.screenGraphics);
            presentFrame();
            HintDialog.tickWarning();
        }
    }

    /**
     * The same frame loop as waitBattleFrames without the warning tick.
     */
    public static void runBattleFrames(int frames, Hero hero) {
        for (int i = 0; i < frames; i++) {
            drawBattleScene(Game.screenGraphics);
            presentFrame();
        }
    }

    /**
     * Draws one battle frame: black, a flash fill or the normal backdrop, then the session, the
     * optional dim overlay, the status bar and the party panel. The normal backdrop tiles
     * backgroundImage along the bottom, mirroring every other tile, and shifts it 3 pixels while a
     * shake runs; loadBattleBackground must have run first.
     */
    public static void drawBattleScene(Graphics graphics) {
        int unusedA = 2;
        int unusedB = 3;
        // When Battle.battleState is 1, both the black screen and the flash are suppressed and the
        // normal background is drawn.
        if ((blackScreen) && (Battle.battleState != 1)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else if ((flashDuration-- > 0) && (flashDuration % 2 == 0)
                && (Battle.battleState != 1)) {
            // flashDuration drops by one whenever the black screen is off, and the fill shows only
            // on even values after the drop. Example: startFlash(3, c) stores 6, so the fill shows
            // on values 4, 2 and 0, and at 2 and 0 the backdrop is reloaded for the chapter.
            if (flashDuration < 3) {
                reloadBattleBackground();
            }
            graphics.setColor(flashColor);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, 240, 320);

            int shiftX = 0;
            int shiftY = 0;
            // startShake sets 4, so the offsets apply on three frames as -3, +3 and -3.
            if (--flashTimer > 0) {
                if (shakeY)
                    shiftX = (flashTimer & 1) == 0 ? 3 : -3;
                if (shakeX)
                    shiftY = (flashTimer & 1) == 0 ? 3 : -3;
            }

            int width = backgroundImage.getWidth();
            // Tile count is 240 / width rounded up: 100-pixel tiles give 3.
            int tiles = 240 / width + (240 % width > 0 ? 1 : 0);
            for (int i = 0; i < tiles; i++) {
                display.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(),
                        i % 2 == 0 ? Display2.getTransform(false, false) : Display2.getTransform(true, false), shiftX + i * width, shiftY + 320, 36);
            }
        }
        Battle.currentSession.draw();
        if (showOverlay) {
            Renderer.fillTranslucentRect(graphics, 0, 0, 240, 320, Integer.MIN_VALUE);
        }
        drawStatusBar(graphics);
        drawPartyPanel(graphics, Battle.currentSession);
    }

    /**
     * Stops the shake and resets the flash color; a flash already running keeps its remaining
     * count.
     */
    public static void resetShake() {
        flashTimer = 0;
        shakeX = false;
        shakeY = false;
        flashColor = 0;
    }

    public static void setBlackScreen(boolean value) { blackScreen = value; }

    /**
     * Calls GameUtil.vibrate2(500) and shakes the next frames; horizontal shakes x and vertical
     * shakes y.
     */
    public static void startShake(boolean horizontal, boolean vertical)
    {
        GameUtil.vibrate2(500);
        flashTimer = 4;
        shakeX = vertical;
        shakeY = horizontal;
    }

    /**
     * A flash of duration fill frames, stored doubled so drawBattleScene alternates fill and
     * backdrop.
     */
    public static void startFlash(int duration, int color) {
        flashColor = color;
        flashDuration = duration << 1;
    }

    /**
     * Loads the chapter backdrop only when the chapter differs from the one this method loaded
     * last.
     */
    public static void reloadBattleBackground() {
        if (lastBatIndex != chapterIndex)
            backgroundImage = Game.loadImage("/b_bat" + chapterIndex + ".png");
        lastBatIndex = chapterIndex;
    }

    /**
     * Creates and seeds the particles on the first call only; later calls keep the existing ones.
     */
    public static void initParticles() {
        if (particles == null) {
            particleImage = Game.loadImage("/u_lizi.png");
            particles = new short[particleCount][5];
            for (int i = 0; i < particles.length; i++)
                resetParticle(i);
        }
    }

    /**
     * Respawns particle i above the screen at a random x with a random frame row and horizontal
     * step; the flag word is kept.
     */
    private static void resetParticle(int i) {
        particles[i][0] = (short) GameUtil.randomRange(0, particleMaxX);
        particles[i][1] = (short) GameUtil.randomRange(-particleMaxY, 0);
        particles[i][2] = (short) GameUtil.randomBelow(3);
        particles[i][3] = (short) GameUtil.randomRange(-1, 1);
    }

    /**
     * Moves each particle down by GameUtil.randomRange(2, 2) and sideways by its step times
     * GameUtil.randomRange(1, 4), now and then reversing the step with a chance tied to its frame
     * row. Particles past the bottom limit or well past the left limit are respawned instead of
     * drawn.
     */
    public static void drawParticles(Graphics graphics) {
        for (int i = 0; i < particles.length; i++) {
            if (GameUtil.randomBelow(30 - particles[i][2]) == 0) {
                if ((particles[i][4] & 0x8) != 0) {
                    particles[i][4] = (short) (particles[i][4] & 8);
                    particles[i][4] = (short) (particles[i][4] | 0x10);
                } else {
                    particles[i][4] = (short) (particles[i][4] & 0x10);
                    particles[i][4] = (short) (particles[i][4] | 0x8);
                }
                particles[i][3] = (short) (particles[i][3] * -1);
            } else if (GameUtil.randomBelow(50) == 0) {
                if ((particles[i][4] & 0x2) != 0) {
                    particles[i][4] = (short) (particles[i][4] & 2);
                    particles[i][4] = (short) (particles[i][4] | 0x4);
                } else {
                    particles[i][4] = (short) (particles[i][4] & 0x4);
                    particles[i][4] = (short) (particles[i][4] | 0x2);
                }
            }
            particles[i][0] = (short) (particles[i][0] + particles[i][3] * GameUtil.randomRange(1, 4));
            particles[i][1] = (short) (particles[i][1] + GameUtil.randomRange(2, 2));

            if ((particles[i][0] + 20 < particleMinX) || (particles[i][1] + 20 > particleMaxY))
                resetParticle(i);
            else
                display.drawRegion(particleImage, particleFrames[particles[i][2]][0], particleFrames[particles[i][2]][1], particleFrames[particles[i][2]][2], particleFrames[particles[i][2]][3], Display2.getTransform(false, false), particles[i][0], particles[i][1], Display2.anchorTopLeft);
        }
    }

    /**
     * Draws the continue label at the bottom-left corner in the typewriter colors.
     */
    private static void drawContinueButton(Graphics graphics) { drawBorderedText(graphics, "继续", 2, 318, 12115, 1035179, 36); }

    /**
     * Picture scene with text rising below the image and falling effect sprites, type 6 for mode
     * -1 and type 7 otherwise. The image is /u_cg followed by -mode, so mode -1 loads /u_cg1.png.
     * Keys are read only once the scroll counter passes 10, 31 frames after its start at -20;
     * confirm or back clear the effect and return.
     */
    public static void showCgScene(int mode, String text) {
        startEffect(mode == -1 ? 6 : 7, 0, 20, new int[] { 0, 0, 240, 320 });
        Graphics graphics = Game.screenGraphics;
        int bandH = 166;
        // (320 - 166) / 4 puts the picture band at y 38, and the text window fills the 154 pixels
        // under the band.
        int bandY = (320 - bandH) / 4;
        Image image = Game.loadImage("/u_cg" + -mode + ".png");
        String[] lines = GameUtil.wrapText(text, '|', 180);
        int scroll = -20;
        int colorA = mode == -1 ? 6957584 : 21491;
        int colorB = mode == -1 ? 16688933 : 6216446;
        while (true) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(image, 120, bandY, 17);
            drawScrollingLines(graphics, scroll++, lines, 30, bandY + bandH, 180, 320 - bandH, colorA, colorB);
            drawEffect(graphics, scroll);
            if (scroll > 10) {
                drawContinueButton(graphics);
                Display2.pollKeys();
                if (Display2.isConfirmPressed()) {
                    clearEffect();
                    return;
                }
                if (Display2.isBackPressed()) {
                    clearEffect();
                    return;
                }
                Display2.releaseKeys();
            }
            presentFrame();
        }
    }

    /**
     * Spawns effect sprite i. Types 0, 6 and 7 start in the band above the region and fall 1 or 2
     * pixels a frame; types 1 and 2 start in the band below it and rise; all take a random x
     * across the region and a sideways step from GameUtil.randomRange(-1, 1). Type 3 starts at the
     * region's center with a random velocity; other types keep their values.
     */
    private static void resetEffect(int i) {
        switch (effectType) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
                effectPositions[i][0] = ((short) (effectRegion[0] + GameUtil.randomBelow(effectRegion[2])));
                effectPositions[i][2] = ((short) GameUtil.randomRange(-1, 1));
                if ((effectType == 0) || (effectType == 6) || (effectType == 7)) {
                    effectPositions[i][1] = ((short) (effectRegion[1] - effectRegion[3] + GameUtil.randomBelow(effectRegion[3])));
                    effectPositions[i][3] = ((short) GameUtil.randomRange(1, 2));
                } else {
                    effectPositions[i][1] = ((short) (effectRegion[1] + effectRegion[3] + GameUtil.randomBelow(effectRegion[3])));
                    effectPositions[i][3] = ((short) GameUtil.randomRange(-1, -2));
                }
                break;
            case 3:
                effectPositions[i][0] = ((short) (effectRegion[0] + effectRegion[2] / 2));
                effectPositions[i][1] = ((short) (effectRegion[1] + effectRegion[3] / 2));
                effectPositions[i][2] = ((short) (GameUtil.randomRange(1, 4) * (GameUtil.randomBelow(1) > 0 ? 1 : -1)));
                effectPositions[i][3] = ((short) (GameUtil.randomRange(1, 4) * (GameUtil.randomBelow(1) > 0 ? 1 : -1)));
                break;
            default:
                break;
        }
    }

    /**
     * Starts an effect of count sprites over region. srcX picks a cell in a three-column sheet of
     * 10-pixel cells: 4 gives (10, 10) and 0 gives (0, 0).
     */
    private static void startEffect(int type, int srcX, int count, int[] region) {
        effectType = type;
        effectCount = count;
        effectRegion = region;
        effectSrcX = (srcX % 3 * 10);
        effectSrcY = (srcX / 3 * 10);
        effectPositions = new short[effectCount][4];
        for (int i = 0; i < effectCount; i++)
            resetEffect(i);
    }

    /**
     * drawEffect cannot run again until startEffect sets the arrays back up.
     */
    private static void clearEffect() {
        effectRegion = null;
        effectPositions = null;
    }

    /**
     * Moves and draws every effect sprite for one frame. Falling and rising types are respawned
     * when they leave through their exit side or sideways, and are skipped while still outside on
     * their entry side; types 6 and 7 draw one of two fixed sprite regions chosen by even or odd
     * index instead of the selected cell. Type 4 circles the screen center; type 5 spirals with a
     * radius 3 pixels smaller per sprite and is also drawn point-mirrored.
     */
    private static void drawEffect(Graphics graphics, int frame) {
        Image image = Game.loadImage("/u_lizi.png");
        for (int i = 0; i < effectCount; i++) {
            switch (effectType) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                    effectPositions[i][0] = ((short) (effectPositions[i][0] + effectPositions[i][2]));
                    // Type 2 climbs 3 pixels a frame while below the region's middle and uses its
                    // own step above it.
                    if ((2 == effectType) && (effectPositions[i][1] > effectRegion[1] + effectRegion[3] / 2))
                        effectPositions[i][1] = ((short) (effectPositions[i][1] - 3));
                    else
                        effectPositions[i][1] = ((short) (effectPositions[i][1] + effectPositions[i][3]));
                    if ((effectPositions[i][0] >= effectRegion[0]) && (effectPositions[i][0] + 10 <= effectRegion[0] + effectRegion[2])) {
                        if (effectPositions[i][1] < effectRegion[1]) {
                            if ((effectType == 1) || (effectType == 2))
                                resetEffect(i);
                            continue;
                        }
                        if (effectPositions[i][1] + 10 > effectRegion[1] + effectRegion[3]) {
                            if ((effectType == 0) || (effectType == 6) || (effectType == 7))
                                resetEffect(i);
                            continue;
                        }
                        if (effectType == 6) {
                            if (i % 2 == 0)
                                display.drawRegion(image, 29, 0, 10, 12, Display2.getTransform(false, false), effectPositions[i][0], effectPositions[i][1], Display2.anchorTopLeft);
                            else
                                display.drawRegion(image, 29, 11, 10, 10, Display2.getTransform(false, false), effectPositions[i][0], effectPositions[i][1], Display2.anchorTopLeft);
                            continue;
                        }
                        if (effectType == 7) {
                            if (i % 2 == 0)
                                display.drawRegion(image, 11, 22, 10, 10, Display2.getTransform(false, false), effectPositions[i][0], effectPositions[i][1], Display2.anchorTopLeft);
                            else
                                display.drawRegion(image, 21, 23, 10, 8, Display2.getTransform(false, false), effectPositions[i][0], effectPositions[i][1], Display2.anchorTopLeft);
                            continue;
                        }
                        break;
                    }
                    resetEffect(i);
                    continue;
                case 3:
                    effectPositions[i][0] = ((short) (effectPositions[i][0] + effectPositions[i][2]));
                    effectPositions[i][1] = ((short) (effectPositions[i][1] + effectPositions[i][3]));
                    if ((effectPositions[i][0] >= effectRegion[0]) && (effectPositions[i][1] >= effectRegion[1]) && (effectPositions[i][0] + 10 <= effectRegion[0] + effectRegion[2]) && (effectPositions[i][1] + 10 <= effectRegion[1] + effectRegion[3])) {
                        break;
                    }
                    resetEffect(i);
                    continue;
                case 4:
                    int offX = GameUtil.getSineValue(frame + i * effectAngle / effectCount) / 6;
                    int offY = GameUtil.getCosineValue(frame + i * effectAngle / effectCount) / 6;
                    effectPositions[i][0] = ((short) (offX + 120 - 6));
                    effectPositions[i][1] = ((short) (offY + 160 - 6));
                    break;
                case 5:
                    int step = i * 3;
                    int centerX = 114; int centerY = 154;
                    effectPositions[i][0] = ((short) ((GameUtil.getSineValue(frame + step) * (88 - step) >> 8) + 114));
                    effectPositions[i][1] = ((short) ((GameUtil.getCosineValue(frame + step) * (88 - step) >> 8) + 154));
                    display.drawRegion(image, effectSrcX, effectSrcY, 10, 10, Display2.getTransform(false, false), 228 - effectPositions[i][0], 308 - effectPositions[i][1], Display2.anchorTopLeft);
                    break;
                default:
                    break;
            }
            display.drawRegion(image, effectSrcX, effectSrcY, 10, 10, Display2.getTransform(false, false), effectPositions[i][0], effectPositions[i][1], Display2.anchorTopLeft);
        }
        // effectAngle cycles through 1..359 and skips 0.
        effectAngle += 1;
        effectAngle %= 360;
        if (effectAngle == 0)
            effectAngle = 1;
    }

    // fades the text in over 20 frames, holds it, then fades it out unless hold is set
    public static void drawCreditsPage(Graphics graphics, String text,
            int color, boolean centered, boolean hold) {
        int lineH = 24;
        String[] lines = GameUtil.wrapText(text, '|', 240);
        int startY = (320 - lines.length * lineH) / 2;

        int fadeSteps = 20;
        int[] colors = cachedGradient(fadeSteps, 0, color);
        // Sixty frames: 0..19 use colors[frame], 20..39 hold colors[19], which is 19/20 of the
        // target color, and 40..59 use colors[59 - frame] back down to black, unless hold keeps
        // colors[19] to the end.
        for (int step = 0; step < 60; step++) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            int current;
            if (step < fadeSteps)
                current = colors[step];
            else if ((!hold) && (step >= 40))
                current = colors[(59 - step)];
            else {
                current = colors[19];
            }
            graphics.setColor(current);
            for (int row = 0; row < lines.length; row++)
                if (centered) {
                    display.drawText(graphics, lines[row], 240 / 2, startY + lineH * row, Display2.anchorCenter);
                } else
                    display.drawText(graphics, lines[row], (240 - 100) / 2, startY + lineH * row, Display2.anchorMiddleLeft);
            presentFrame();
        }
    }

    /**
     * Animated table of hp and mp moving from the old values to each hero's current ones over
     * eleven steps, then a wait for confirm or back. Confirm during the animation returns at once,
     * skipping that wait. Example: old hp 40 and current 100 show 40 + 5 * 60 / 10 = 70 at step 5.
     */
    public static void drawStatsTable(Hero[] heroes, int[] oldHp, int[] oldMp) {
        int count = heroes.length;
        int padding = 10; int barWidth = 64;
        int rowGap = 14; int rowHeight = 30;
        int tableWidth = 140;
        // The table is 140 wide at x 50 and 30 pixels per hero plus 10 tall, placed two fifths
        // down the free space.
        int tableH = count * rowHeight + padding;
        int tableX = (240 - tableWidth) / 2;
        int tableY = (320 - tableH) * 2 / 5;
        int valueX = tableX + 60;
        int frames = 1; int totalSteps = 10;
        Display2.clearKeys();
        for (int step = 0; step <= totalSteps; step++) {
            Display2.pollKeys();
            if (Display2.isConfirmPressed()) {
                Display2.releaseKeys();
                return;
            }
            Display2.releaseKeys();
            Renderer.drawDialogFrame(screenGraphics, tableX, tableY, tableWidth, tableH, 0);
            for (int i = 0; i < heroes.length; i++) {
                int rowY = tableY + rowHeight * i + padding + 4;
                Renderer.drawHeroName(screenGraphics, heroes[i], tableX + padding, rowY, 0);
                int shownHp = oldHp[i] + step * (heroes[i].hp - oldHp[i]) / totalSteps;
                Renderer.drawStatBar(screenGraphics, (byte) 0, shownHp, heroes[i].maxHp, valueX, rowY, barWidth, 0);
                String label = new StringBuffer().append(shownHp).append("/").append(heroes[i].maxHp).toString();
                Renderer.drawSmallDigits(screenGraphics, label, valueX + 32, rowY - 1, 0x20 | 1);
                rowY += rowGap;
                // oldMp holds the starting mp, not a target; the target is the hero's current
                // mp.
                int shownMp = oldMp[i] + step * (heroes[i].mp - oldMp[i]) / totalSteps;
                Renderer.drawStatBar(screenGraphics, (byte) 1, shownMp, heroes[i].maxMp, valueX, rowY, barWidth, 0);
                Renderer.drawSmallDigits(screenGraphics, new StringBuffer().append(shownMp).append("/").append(heroes[i].maxMp).toString(), valueX + 32, rowY - 1, Display2.anchorBottomCenter);
            }
            frames++;
            presentFrame();
        }
        waitForInput();
    }

    /**
     * Sound settings on a copy of audioSettings. Keys 1 and 16 pick row 0 or 1, keys 64 and 4
     * change its value within audioMin and audioMax, and row 0 changes are heard at once: 0 stops
     * sound, other values resume it at value * 16. Confirm stores the copy, shows a summary toast
     * and saves with Game.saveGame(2); back restores volume and sound state from the stored
     * values. Always returns false.
     */
    private static boolean runSoundSettings(Graphics graphics) {
        int[] values = new int[audioSettings.length];
        System.arraycopy(audioSettings, 0, values, 0, values.length);

        int looping = 1;
        int frame = 0;
        int row = 0;
        while (looping != 0) {
            Display2.pollKeys();
            if (Display2.isKeyDown(1)) {
                row--;
                row = GameUtil.clamp(row, 0, 1);
            }
            if (Display2.isKeyDown(16)) {
                row++;
                row = GameUtil.clamp(row, 0, 1);
            }
            if (Display2.isKeyDown(64)) {
                values[row] -= 1;
                values[row] = GameUtil.clamp(values[row],
                        audioMin[row], audioMax[row]);
                if (row == 0) {
                    if (values[0] == 0) {
                        GameUtil.soundEnabled = false;
                        GameUtil.stopSound();
                    } else {
                        GameUtil.resumeSound();
                        GameUtil.setVolume(values[0] * 16);
                    }
                }
            }
            if (Display2.isKeyDown(4)) {
                values[row] += 1;
                values[row] = GameUtil.clamp(values[row],
                        audioMin[row], audioMax[row]);
                if (row == 0) {
                    // Raising the level from off turns sound back on and sets
                    // GameUtil.currentSoundId to 0 before resuming.
                    if (!GameUtil.soundEnabled) {
                        GameUtil.soundEnabled = true;
                        GameUtil.currentSoundId = 0;
                    }
                    GameUtil.resumeSound();
                    GameUtil.setVolume(values[0] * 16);
                }
            }
            if (Display2.isConfirmPressed()) {
                for (int i = 0; i < values.length; i++) {
                    audioSettings[i] = values[i];
                    if (audioSettings[0] == 0) {
                        GameUtil.soundEnabled = false;
                        GameUtil.stopSound();
                    }
                }
                StringBuffer buffer = new StringBuffer("音乐状态：");
                if (audioSettings[0] > 0)
                    buffer.append("开");
                else
                    buffer.append("关");
                buffer.append("，震动状态：");
                if (audioSettings[1] == 1)
                    buffer.append("开");
                else {
                    buffer.append("关");
                }
                buffer.append("|设置菜单中左右键可修改音乐及震动状态");
                showToast(buffer.toString());
                Game.saveGame(2);
                looping = 0;
            }
            if (Display2.isBackPressed()) {
                GameUtil.setVolume(audioSettings[0] * 16);
                if (audioSettings[0] <= 0) {
                    GameUtil.soundEnabled = false;
                    GameUtil.stopSound();
                } else {
                    GameUtil.soundEnabled = true;
                    GameUtil.resumeSound();
                }
                looping = 0;
            }
            Display2.releaseKeys();
            Renderer.drawBackground(graphics);
            Renderer.drawMenuScreen(graphics, (byte) 4, (byte) 0, (byte) 1);
            Renderer.drawSettings(graphics, values, row, frame);
            presentFrame();
            frame += 1;
        }
        return false;
    }

    /**
     * Draws image at the top left and a framed caption box centered on screen, sized to the text
     * at font width per character plus 12, then calls Game.waitForKey with 3000 ms and 4352.
     */
    public static void showImageCaption(Graphics graphics, Image image, String text) {
        int height = Display2.font.getHeight() + 12;
        int width = Display2.fontWidth * text.length() + 12;
        int x = (240 - width) / 2;
        int y = (320 - height) / 2;
        graphics.drawImage(image, 0, 0, 20);
        Renderer.fillPattern(graphics, -872415232, x + 2, y + 2, width - 4, height - 4);
        Renderer.drawThickFrame(graphics, Renderer.panelBorderColor, 1, x, y, width, height);
        display.drawText(graphics, text, x + width / 2, y + height / 2, Display2.anchorCenter, textColor);
        presentFrame();
        Game.waitForKey(3000L, 4352);
    }

    /**
     * Pannable picture: fades text in over it, shows a caption, then pans 10 pixels a frame on
     * fresh presses and then on held keys, clamped to the image size minus the screen. Back exits,
     * and the arrows show which directions remain.
     */
    public static void showScrollingImage(Graphics graphics, String text) {
        Image image = Game.loadImage("/cg_luoshui.png");
        int width = image.getWidth();
        int height = image.getHeight();
        int maxX = width - 240;
        int maxY = height - 320;
        int unusedA = 10;
        int offsetX = 0;
        int offsetY = 0;
        int height1 = Display2.font.getHeight();
        int textY = height1;
        int done = 0;
        display.drawImage(image, Display2.getTransform(false, false), 0, 0, 20);
        drawFadingText(graphics, text, textY, height1);
        showImageCaption(graphics, image, "按方向键移动图片");
        while (done == 0) {
            Display2.pollKeys();
            if (Display2.isBackPressed())
                done = 1;
            else if (Display2.isKeyPressed(1))
                offsetY = GameUtil.clampToMax(offsetY - 10, maxY);
            else if (Display2.isKeyPressed(16))
                offsetY = GameUtil.clampToMax(offsetY + 10, maxY);
            else if (Display2.isKeyPressed(64))
                offsetX = GameUtil.clampToMax(offsetX - 10, maxX);
            else if (Display2.isKeyPressed(4))
                offsetX = GameUtil.clampToMax(offsetX + 10, maxX);
            else if (Display2.isKeyDown(1))
                offsetY = GameUtil.clampToMax(offsetY - 10, maxY);
            else if (Display2.isKeyDown(16))
                offsetY = GameUtil.clampToMax(offsetY + 10, maxY);
            else if (Display2.isKeyDown(64))
                offsetX = GameUtil.clampToMax(offsetX - 10, maxX);
            else if (Display2.isKeyDown(4))
                offsetX = GameUtil.clampToMax(offsetX + 10, maxX);
            Display2.releaseKeys();
            graphics.drawImage(image, -offsetX, -offsetY, 20);
            Renderer.drawScrollArrows(graphics, 120, 320, 30, 33, 10, offsetY > 0, offsetY < maxY, offsetX > 0, offsetX < maxX);
            Renderer.drawSoftButton(graphics, (byte) 1, 240, 320, 40);
            presentFrame();
        }
    }

    /**
     * Story scene: a picture, lines rising one by one from the bottom edge to their places 2
     * pixels a frame, and an optional animated actor. Mode 0 uses cg_kiss.png, a positive mode
     * uses cg_kiss2.png without the actor, and a negative mode leaves image null. Confirm snaps
     * the rising line into place on its next frame; back ends the scene once every line is shown.
     */
    public static void showStoryScene(Graphics graphics, int mode, boolean withActor, String text) {
        Image image = null;
        if (0 == mode)
            image = Game.loadImage("/cg_kiss.png");
        else if (mode > 0) {
            image = Game.loadImage("/cg_kiss2.png");
            withActor = false;
        }
        int height = image.getHeight();
        int unusedA = 120;
        int imageY = (320 - height) >> 2;
        AnimSprite actor = null;
        if (withActor) {
            actor = new AnimSprite("a_actpao", 0, true);
            actor.posX = 120;
            actor.posY = imageY + height / 2 + 17;
        }
        int skip = 0;
        int actorPhase = 0;
        int unusedB = 2;
        String[] lines = GameUtil.wrapText(text, '|', 240);
        if (lines == null)
            lines = new String[0];
        // Lines are laid out to end at the bottom of the screen, raised 2 pixels with the gap
        // between line height and font height added.
        int firstY = 320 - lines.length * Display2.lineHeight + (Display2.lineHeight - Display2.fontHeight) - 2;
        int lineStep = Display2.lineHeight;
        int unusedC = 320;
        int currentY = 320;
        int[] lineX = new int[lines.length];
        int[] lineY = new int[lines.length];
        int unusedE = 2;
        for (int i = 0; i < lines.length; i++) {
            lineX[i] = ((240 - Display2.font.stringWidth(lines[i])) / 2);
            lineY[i] = (firstY + i * lineStep);
        }
        // keep a line from straddling the bottom edge of the picture
        int bottomY = imageY + height;
        int scrollShift = 0;
        for (int i = 0; i < lineY.length; i++) {
            // Example: a picture bottom at 200 and a line at 190 with line height 16 overlap by 6,
            // so every line moves up 6 pixels.
            if ((lineY[i] < bottomY) && (lineY[i] + Display2.lineHeight > bottomY)) {
                scrollShift = lineY[i] + Display2.lineHeight - bottomY;
                break;
            }
        }
        if (scrollShift > 0) {
            for (int i = 0; i < lineY.length; i++)
                lineY[i] -= scrollShift;
        }

        byte shown = 0;
        int fillColor = 12826809;
        int borderColor = 4661540;
        int done = 0;
        int pending = 0;
        while (done == 0) {
            Display2.pollKeys();
            if (Display2.isConfirmPressed())
                pending = 1;
            if (shown >= lines.length)
                if (Display2.isBackPressed()) {
                    done = 1;
                }
            Display2.releaseKeys();
            Renderer.drawBackground(graphics);
            for (int i = 0; i < shown; i++) {
                drawBorderedText(graphics, lines[i], lineX[i], lineY[i], borderColor, fillColor, Display2.anchorTopLeft);
            }
            if (shown < lines.length) {
                drawBorderedText(graphics, lines[shown], lineX[shown], currentY, borderColor, fillColor, Display2.anchorTopLeft);
                if (currentY > lineY[shown]) {
                    if (pending != 0) {
                        shown++;
                        currentY = 320;
                        pending = 0;
                    } else {
                        currentY -= 2;
                    }
                } else {
                    shown++;
                    currentY = 320;
                }
            }
            Renderer.drawFramedImage(graphics, image, 120, imageY, Display2.anchorTopCenter, withActor, actor, actorPhase, 2);
            if (shown >= lines.length) {
                Renderer.drawSoftButton(graphics, (byte) 1, 240, 320, 40);
            }
            presentFrame();
            if (withActor) {
                // The actor alternates animation 0 for 26 frames and animation 1 for 36 frames.
                actorPhase++;
                if ((skip == 0) && (actorPhase == 26)) {
                    skip = 1;
                    actorPhase = 0;
                    actor.setAnimation(1, true);
                } else if ((skip == 1) && (actorPhase == 36)) {
                    skip = 0;
                    actorPhase = 0;
                    actor.setAnimation(0, true);
                }
            }
        }
        Object placeholder = null;
        Game.releaseResources(2);
    }

    public static void drawExtra(Graphics graphics) {
    }

    /**
     * Title slide animation. After count idle frames, mode 0 advances 60 pixels a frame and stops
     * once the offset reaches 374, which takes seven steps to 420. Mode 1 advances 80 pixels a
     * frame, counts delay down and stops when it reaches 0.
     */
    public static void runTitleAnimation(Graphics graphics, int mode, int count, int delay) {
        int looping = 1;
        int stepA = 0; int stepB = 0;
        int step; int end = 0;
        if (mode == 0) {
            step = 60;
            end = 374;
        } else {
            step = 80;
        }
        while (looping != 0) {
            if (mode == 1) {
                if (count > 0) {
                    count--;
                } else {
                    stepA += step;
                    delay--;
                }

                // Once the offset reaches 760 it drops back into 380..759, where
                // drawTitleBackground draws the repeat; example: 800 becomes 800 % 760 + 380 =
                // 420.
                if (stepA >= 760)
                    stepA = stepA % 760 + 380;
                drawTitleBackground(graphics, mode, stepA);
                presentFrame();

                if (delay <= 0) looping = 0;
            } else if (mode == 0) {
                if (count > 0) {
                    count--;
                } else {
                    stepA += step;
                }
                drawTitleBackground(graphics, mode, stepA);
                presentFrame();

                if (stepA >= end)
                    looping = 0;
            }
        }
    }

    /**
     * Tiles the background across the screen at its vertical center. Mode 0 slides one image in
     * from the right edge at x 240 - offset; mode 1 draws a group of six images at fixed spacing
     * and, once offset reaches 380, a second copy of the group 380 pixels to the right of the
     * first.
     */
    public static void drawTitleBackground(Graphics graphics, int mode, int offset)
    {
        Image image = Game.loadImage("/ui_jianbg.png");
        int width = image.getWidth();
        int height = image.getHeight();
        Image image1 = Game.loadImage("/ui_jian2.png");
        Image image2 = Game.loadImage("/ui_jian1.png");
        int y = 320 - height >> 1;
        for (int x = 0; x < 240; x += width) {
            display.drawImage(image, Display2.getTransform(false, false), x, y, Display2.anchorTopLeft);
        }
        if (mode == 0)
            display.drawImage(image2, Display2.getTransform(false, false), 240 - offset, y + (height >> 1), Display2.anchorMiddleLeft);
        else {
            display.drawImage(image2, Display2.getTransform(false, false), 240 - offset, y + 34, Display2.anchorTopLeft);
            display.drawImage(image1, Display2.getTransform(false, false), 306 - offset, y + 24, Display2.anchorTopLeft);
            display.drawImage(image1, Display2.getTransform(false, false), 376 - offset, y + 45, Display2.anchorTopLeft);
            display.drawImage(image2, Display2.getTransform(false, false), 445 - offset, y + 16, Display2.anchorTopLeft);
            display.drawImage(image1, Display2.getTransform(false, false), 400 - offset, y + 30, Display2.anchorTopLeft);
            display.drawImage(image2, Display2.getTransform(false, false), 490 - offset, y + 45, Display2.anchorTopLeft);

            // draw the group a second time so the loop has no gap
            if (offset >= 380) {
                offset -= 380;
                display.drawImage(image2, Display2.getTransform(false, false), 240 - offset, y + 34, Display2.anchorTopLeft);
                display.drawImage(image1, Display2.getTransform(false, false), 306 - offset, y + 24, Display2.anchorTopLeft);
                display.drawImage(image1, Display2.getTransform(false, false), 376 - offset, y + 45, Display2.anchorTopLeft);
                display.drawImage(image2, Display2.getTransform(false, false), 445 - offset, y + 16, Display2.anchorTopLeft);
                display.drawImage(image1, Display2.getTransform(false, false), 400 - offset, y + 30, Display2.anchorTopLeft);
                display.drawImage(image2, Display2.getTransform(false, false), 490 - offset, y + 45, Display2.anchorTopLeft);
            }
        }
    }

    /**
     * Writes HintDialog.animating only when the value changes.
     */
    static void setSceneAnimating(Graphics graphics, boolean value) {
        if (HintDialog.animating == value) {
            return;
        }
        HintDialog.animating = value;
    }
}
