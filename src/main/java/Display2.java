import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas: a 240x320 back buffer shown by flush(), the key state (game bits,
 * see pollKeys) and the clip, transform, image and text helpers.
 */
public class Display2 extends Canvas {
    // anchors: Graphics TOP, VCENTER (middle) or BOTTOM with LEFT, HCENTER (center) or RIGHT
    public static final int anchorTopLeft = 20, anchorCenter = 3, anchorMiddleLeft = 6, anchorTopRight = 24,
            anchorMiddleRight = 10, anchorTopCenter = 17, anchorBottomCenter = 33, anchorBottomLeft = 36;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Two pixels of spacing between lines.
     */
    public static int lineHeight = font.getHeight() + 2;
    public static int fontHeight = font.getHeight();
    /**
     * Measured on a full-width CJK character.
     */
    public static int fontWidth = font.charWidth('\u4e2d');

    public static boolean ready, hasPalette, muted, suspended, confirmDisabled;
    public static int shakePower, dialogLeft, dialogRight, dialogTop;
    // where the last frame was drawn: off 0,0 while shakePower (script op 33) runs down
    static int shakeX, shakeY;

    // key bits: held now, pressed since the last poll, pressed this frame
    static int held, pending, pressed;
    static boolean tapPending, tapped;

    /**
     * Everything draws into this fixed 240x320 buffer; paint copies it to the screen's top-left
     * corner.
     */
    static Image buffer = Image.createImage(240, 320);
    static Graphics bufferGraphics = buffer.getGraphics();

    public Display2() {
        setFullScreenMode(true);
    }

    public Graphics getGraphics() {
        return bufferGraphics;
    }

    public void flush() {
        shakeX = shakeY = 0;
        if (shakePower > 0) {
            // never 0 across: the sign alternates frame by frame, the size is random
            shakeX = GameUtil.randomRange(1, shakePower) * ((shakePower & 1) == 0 ? 1 : -1);
            // shakeY may be 0. With power 3 the frames move left 1-3, right 1-2, left 1, then stay
            // still.
            shakeY = GameUtil.randomRange(-shakePower, shakePower);
            shakePower--;
        }
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        // An offset frame leaves a strip uncovered; black hides what the previous frame left
        // there.
        if (shakeX != 0 || shakeY != 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        g.drawImage(buffer, shakeX, shakeY, anchorTopLeft);
    }

    protected void hideNotify() {
        suspended = true;
        muted = true;
    }

    protected void showNotify() {
        suspended = false;
        muted = false;
    }

    /** 1 up/2, 4 right/6, 16 down/8, 64 left/4, 8 key 9, 32 key 7, 256 fire/5, 4096 left soft, 8192 right soft. */
    static int keyBit(Display2 d, int keyCode) {
        // Number keys are mapped first, so 2/4/6/8/5 work whatever game action the device gives
        // them; -6 and -7 are the usual soft key codes.
        switch (keyCode) {
        case KEY_NUM2: return 1;
        case KEY_NUM6: return 4;
        case KEY_NUM8: return 16;
        case KEY_NUM4: return 64;
        case KEY_NUM9: return 8;
        case KEY_NUM7: return 32;
        case KEY_NUM5: return 256;
        case -6: return 4096;
        case -7: return 8192;
        }
        int action = 0;
        try {
            // getGameAction throws for codes the device does not know; those keys set no bit.
            action = d.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
        case UP: return 1;
        case RIGHT: return 4;
        case DOWN: return 16;
        case LEFT: return 64;
        case FIRE: return 256;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(this, keyCode);
        held |= bit;
        // pending collects presses between polls, so a key pressed and released within one frame
        // is still seen.
        pending |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Only held is cleared; a press not yet polled still counts.
        held &= ~keyBit(this, keyCode);
    }

    protected void pointerPressed(int x, int y) {
        tapPending = true;
    }

    public static void pollKeys() {
        // Call once per frame: pressed then holds every press since the previous poll until the
        // next one.
        pressed = pending;
        pending = 0;
        tapped = tapPending;
        tapPending = false;
    }

    public static void releaseKeys() {
        pressed = 0;
        tapped = false;
    }

    public static void clearKeys() {
        held = pending = pressed = 0;
        tapped = tapPending = false;
    }

    /** Held keys count as released until pressed again. */
    public static void refreshInput() {
        // Presses not yet polled survive.
        held = 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isKeyDown(int mask) {
        // Includes pressed, so a press released before the poll still counts as down for that
        // frame.
        return ((held | pressed) & mask) != 0;
    }

    public static boolean isConfirmPressed() {
        // Fire/5 or the left soft key.
        return isKeyPressed(256 | 4096);
    }

    public static boolean isBackPressed() {
        return isKeyPressed(8192);
    }

    public static boolean isSelectPressed() {
        return isKeyPressed(4096);
    }

    public static boolean isFirePressed() {
        return isKeyPressed(256);
    }

    public static boolean isAnyKeyPressed() {
        return pressed != 0;
    }

    public static boolean wasTapped() {
        return tapped;
    }

    public static void waitKey() {
        // Cleared before and after, so an earlier press does not end the wait and the waking key
        // does not act again; taps do not count.
        pending = 0;
        while (pending == 0) {
            GameUtil.sleep(50L);
        }
        pending = 0;
    }

    public static void clearScreen() {
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.fillRect(0, 0, 240, 320);
    }

    public static int getTransform(boolean mirrorX, boolean flipY) {
        // 0 TRANS_NONE, 2 TRANS_MIRROR, 1 TRANS_MIRROR_ROT180, 3 TRANS_ROT180
        return (mirrorX ? 2 : 0) + (flipY ? 1 : 0);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    public void drawImage(Image img, int transform, int x, int y, int anchor) {
        if (img != null) {
            drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // blank placeholder art may be smaller than the region asked for
        if (img == null || w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
            return;
        }
        // Always draws to the back buffer.
        bufferGraphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    public void fillBox(Graphics g, int x, int y, int w, int h, boolean fill, int rgb) {
        g.setColor(rgb);
        if (fill) {
            g.fillRect(x, y, w, h);
        } else {
            // drawRect covers w+1 by h+1 pixels, so the outline matches the size fillRect would
            // fill.
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** colors: border, then the fill's top and bottom colours. */
    public void fillGradientBox(Graphics g, int x, int y, int w, int h, boolean fill, int[] colors) {
        if (fill) {
            // Inset by one pixel so the border drawn after it stays on the edge.
            fillGradientRect(g, x + 1, y + 1, w - 2, h - 2, new int[]{colors[1], colors[2]}, true);
        }
        fillBox(g, x, y, w, h, false, colors[0]);
    }

    /** Blends through the colours top to bottom (vertical) or left to right. */
    public void fillGradientRect(Graphics g, int x, int y, int w, int h, int[] colors, boolean vertical) {
        int n = vertical ? h : w;
        for (int i = 0; i < n; i++) {
            // pos/n picks the colour pair, pos%n the step between them: 3 colours, n 10 and i 7
            // give pos 14, step 4 of 10 from colors[1] to colors[2]. pos/n stays below
            // colors.length-1, so colors needs at least two entries.
            int pos = i * (colors.length - 1);
            g.setColor(GameUi.blendColor(pos % n, n, colors[pos / n], colors[pos / n + 1]));
            if (vertical) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    public void drawColorBlock(int[] argb, int x, int y, int w, int h, boolean alpha) {
        // Rows lie w values apart in argb.
        bufferGraphics.drawRGB(argb, 0, w, x, y, w, h, alpha);
    }

    /** Current colour; places HCENTER, RIGHT, VCENTER and BOTTOM itself (drawString rejects VCENTER). */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        if ((anchor & Graphics.HCENTER) != 0) {
            // anchorCenter 3 is HCENTER|VCENTER; anchor 0 works as top-left.
            x -= font.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        g.drawString(s, x, y, anchorTopLeft);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor, int rgb) {
        g.setColor(rgb);
        drawText(g, s, x, y, anchor);
    }

    /** colors: text, shadow. */
    public void drawText(Graphics g, String s, int x, int y, int anchor, int[] colors) {
        GameUi.drawOutlinedText(g, s, x, y, colors[1], colors[0], anchor);
    }

    /** colors: text, outline; outlined draws the outline all round, otherwise a shadow. */
    public void drawText(Graphics g, String s, int x, int y, int anchor, int[] colors, boolean outlined) {
        if (outlined) {
            GameUi.drawBorderedText(g, s, x, y, colors[1], colors[0], anchor);
        } else {
            drawText(g, s, x, y, anchor, colors);
        }
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawText(g, String.valueOf(c), x, y, anchor);
    }

    public void drawBoldString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, anchor);
        // Drawn twice one pixel apart for a bold look.
        drawText(g, s, x + 1, y, anchor);
    }

    /** Nothing is cached on the canvas side. */
    public void clearCache(int group) {
    }

    // End of a modal box: the key that closed it must not act again.
    public void endMessage() {
        pending = pressed = 0;
    }
}
