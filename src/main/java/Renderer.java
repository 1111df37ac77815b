/*
 * Static drawing helpers for a 240x320 screen: beveled and framed boxes, menu tabs and headers,
 * item grids, stat bars, digit strings, tooltips, scrolling text, and the full menu screens built
 * from them. Most pixels go through the shared Display2 instance, with some direct Graphics calls.
 * Many helpers resolve an anchored rectangle with computeOrigin, which writes originX and originY,
 * so each caller copies those fields at once before any other helper overwrites them. Scrolling
 * text, ticker text, marquee phases and arrow bobbing keep class-level state between calls, so one
 * call per frame advances them. Composite screens draw in a fixed order so later layers cover
 * earlier ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Renderer {
    /**
     * Shared drawing target for text, boxes, images and regions; every helper here that draws
     * through "display" uses this one instance.
     */
    public static Display2 display = Game.defaultDisplay;
    /**
     * Width of the centred menu panel: min(176, 240) is 176.
     */
    public static final int screenWidth = Math.min(176, 240);
    /**
     * Left edge of the centred panel: (240 - 176) / 2 = 32. Almost every menu layout below adds
     * its offsets to this value.
     */
    public static final int selectionOffset = (240 - screenWidth) / 2;
    /**
     * Right edge of the centred panel: 32 + 176 = 208, used to right-anchor the mirrored header
     * image.
     */
    public static final int panelRight = selectionOffset + screenWidth;
    public static int defaultColor = 16439205;
    /**
     * Two-entry colour arrays that are passed whole to display.drawText; the text helpers pick
     * which pair to use, and Display2 decides how the two entries are applied.
     */
    public static final int[] textColorsNormal = {15524267, 4262413};
    public static final int[] textColorsRed = {15524267, 10292736};
    public static final int[] textColorsWhite = {16777215, 4262413};
    public static final int[] textColorsCream = {16179885, 4262413};
    public static final int[] textColorsRed2 = {16179885, 10292736};
    public static final int[] textColorsGold = {16510118, 4262413};
    public static final int[] textColorsSelected = {16777215, 155993};
    public static final int[] buttonColors = {15524267, 10292736, 16774766};
    public static final int[] frameColors1 = {16770660, 8071188};
    public static final int[] frameColors2 = {12870915, 8071188};
    public static final int[] panelColors = {8463107, 16770660, 11765339};
    public static final int[] panelColors2 = {8071188, 16770660, 11765339};
    public static final int[] panelColors3 = {12870915, 16770660, 8071188};
    public static final int[] panelColors4 = {12870915, 16770660, 1575178};
    public static final int[] panelColors5 = {12870915, 8071188, 1575178};
    /**
     * Bottom bar height: twice the font height plus 12 when that exceeds 54, otherwise 49. With a
     * 16-pixel font, 44 is too small, so 49 is used. With a 22-pixel font, the result is 56. A
     * computed 50 to 54 also falls back to 49.
     */
    public static final int dialogBarHeight = Display2.font.getHeight() * 2 + 12 > 54
            ? Display2.font.getHeight() * 2 + 12 : 49;
    public static final int[] highlightColors = {16114093, 7281665};
    /**
     * Set by drawBannerTitle to the width of the last banner it drew.
     */
    public static int lastBannerWidth = 0;
    /**
     * One text line plus 4 pixels of padding.
     */
    public static int bannerHeight = Display2.lineHeight + 4;
    /**
     * Places the banner just above the bottom bar. It is computed once when the class loads, so a
     * later change to bannerHeight does not move it.
     */
    public static int bannerY = 320 - dialogBarHeight - bannerHeight;
    /**
     * drawPanel uses entry 0 for its outer bevel and entry 1 for the bevel one pixel inside it.
     */
    public static int[] borderColors = {8463107, 16770660, 0};
    public static int bannerOffset = 33;
    /**
     * Text last wrapped by drawScrollingText. It is kept with lastLines so the wrap is redone only
     * when text, width or line count change.
     */
    public static String lastText;
    public static String[] lastLines;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    /**
     * Index into lastLines of the first line on the current page; it moves by a whole page at a
     * time.
     */
    private static int scrollIndex = 0;
    /**
     * Frames left to hold the current page still before scrolling starts.
     */
    private static int pauseFrames = 0;
    private static int lastVisibleLines = 0;
    private static int lastWrapWidth = 0;
    /**
     * Pixels the current page has slid up so far; it wraps back to 0 when it reaches the page
     * height.
     */
    private static int scrollOffset = 0;
    /**
     * Maps menu tab index to a frame row in the 7-row icon sheet. For example, tab 2 uses row 5.
     */
    public static final int[] iconFrameIndex = {0, 1, 5, 3, 6, 4};
    public static final String[] menuTabs = {"\u72b6\u6001", "\u88c5\u5907", "\u5546\u5e97", "\u4efb\u52a1", "\u7cfb\u7edf",
            "\u884c\u56ca", "\u5178\u7c4d", "\u5546\u57ce"};
    private static final String[] buttonLabels = {"\u786e\u8ba4", "\u53d6\u6d88", "\u8fd4\u56de", "\u53d1\u9001", "\u70b9\u64ad",
            "\u6280\u80fd", "\u66ff\u6362", "\u5378\u4e0b", "\u67e5\u770b", "\u8d2d\u4e70", "\u51fa\u552e",
            "\u88c5\u5907", "\u9009\u62e9", "\u51fa\u9635", "\u4f11\u606f", "\u6311\u6218"};
    /**
     * Reusable 24x24 block (576 entries) of one ARGB colour for fillTranslucentRect. It is rebuilt
     * only when entry 0 differs from the requested colour.
     */
    public static int[] gradientCache;
    private static final int[] cardBorderColors = {8792576, 16056212, 2963510};
    private static final int[] frameColorsMain = {8463107, 16770660, 8071188};
    private static int[] statusColors = {526088, 1643800, 2498339};
    public static final int[] iconColors = {9174251, 2065797};
    /**
     * Top-left corner written by computeOrigin. It is only valid until the next computeOrigin
     * call.
     */
    public static int originX = 0;
    public static int originY = 0;
    /**
     * Six background rows of a stat bar, top to bottom, one colour per row of the 7-pixel bar.
     */
    private static final int[] barColors = {16774765, 5511685, 5511685, 5511685, 5511685, 11571274};
    /**
     * Fill colours for stat bar types 0, 1 and 2; each type has four rows drawn one pixel inside
     * the bar.
     */
    private static final int[][] barFillColors = {{12332062, 12332062, 10227200, 10227200},
            {1618369, 1618369, 36252, 228232}, {7680713, 7680713, 5708199, 3677019}};
    /**
     * Current x of the ticker text in drawTickerText. It is shared, so only one ticker animates
     * correctly per frame.
     */
    public static int textCursorX = 0;
    /**
     * Pixels the ticker text moves left on each call.
     */
    public static int textCursorStep = 2;
    public static final int[] boxColors = {12870915, 11765339};
    /**
     * Frame counter shared by drawScrollArrows and drawSideArrows. Each call advances it, so
     * calling both in one frame makes the bob run twice as fast.
     */
    private static int animFrame = 0;
    /**
     * Hero sprites indexed by unit type. drawEquipSlots reads them, so they must be filled before
     * that screen is drawn.
     */
    public static AnimSprite[] partySprites;
    public static int disabledColor = 6560544;
    /**
     * Vertical spacing used to centre the level row in drawEquipmentInfo.
     */
    public static int lineSpacing = 18;
    public static int[] frameColorsSingle = {12870915};
    public static int fillColor = 1575178;
    static final int[] frameColorsTri = {8463107, 16770660, 1575178};
    private static final int[] cardColors = {12870915, 1575178};
    /**
     * Sprite for drawActionGuide. It is built when the class loads, and its position is reset on
     * each draw.
     */
    static final AnimSprite actionSprite = new AnimSprite("/a_zhuanzhuan", 0, true);
    public static final int[] panelBorderColor = {8463107, 16770660};
    private static final int[] switchColors = {15466403, 10777600};

    /**
     * Redraws the scene of Game.hintDialog as the backdrop, reloading its frames first.
     */
    public static void drawBackground(Graphics graphics) {
        drawDialog(graphics, Game.hintDialog);
    }

    /**
     * Convenience overload that always reloads the dialog frames before drawing.
     */
    public static void drawDialog(Graphics graphics, HintDialog dialog) {
        drawDialog(graphics, dialog, true);
    }

    /**
     * Nothing is drawn unless the scene, its stage and its frame sets are all loaded.
     */
    public static void drawDialog(Graphics graphics, HintDialog dialog, boolean reset) {
        if (dialog != null && dialog.stage != null && dialog.frameSets != null) {
            // When reset is set, the frames are reloaded before drawScene so it renders from a
            // fresh frame set.
            if (reset) {
                dialog.reloadFrames();
            }
            dialog.drawScene(graphics);
        }
    }

    /**
     * Banner title on the left, with the bottom bar drawn right after it.
     */
    public static void drawBanner(Graphics graphics, String text) {
        drawBannerTitle(graphics, text);
        drawBottomBar(graphics);
    }

    private static void drawBannerTitle(Graphics graphics, String text) {
        // Width is one fontWidth per character plus 8 pixels each side. For example, 4 characters
        // at 12 pixels gives 64.
        lastBannerWidth = Display2.fontWidth * text.length() + 16;
        // Starting at x = -1 pushes the left outline one pixel off-screen.
        drawPanel(graphics, -1, bannerY, lastBannerWidth, bannerHeight);
        // Anchor 3 (horizontal centre plus vertical centre) centres the text inside the banner.
        display.drawText(graphics, text, lastBannerWidth / 2, bannerY + bannerHeight / 2, 3, highlightColors);
    }

    public static void drawBottomBar(Graphics graphics) {
        // Full-width bar at the screen bottom, dialogBarHeight tall.
        drawPanel(graphics, 0, 320 - dialogBarHeight, 240, dialogBarHeight);
    }

    public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        // The fill comes first and is inset 2 pixels, so both outlines drawn after it stay visible
        // on top.
        display.fillBox(graphics, x + 2, y + 2, w - 4, h - 4, true, 11765339);
        // Outer outline with a 3-pixel bevel, then an inner outline one pixel inside with a
        // smaller bevel, so the two corners nest.
        drawBeveledRect(graphics, borderColors[0], 3, x, y, w, h);
        drawBeveledRect(graphics, borderColors[1], 2, x + 1, y + 1, w - 2, h - 2);
    }

    // Outline of a rectangle whose corners are cut diagonally by "bevel" + 1 pixels.
    public static void drawBeveledRect(Graphics graphics, int color, int bevel, int x, int y, int w, int h) {
        // Turns width and height into offsets of the last pixel, so the outline covers exactly w
        // by h pixels.
        w--;
        h--;
        graphics.setColor(color);
        // Four straight edges, each stopping bevel + 1 pixels short of a corner.
        graphics.drawLine(x + (bevel + 1), y, x + w - (bevel + 1), y);
        graphics.drawLine(x + (bevel + 1), y + h, x + w - (bevel + 1), y + h);
        graphics.drawLine(x, y + (bevel + 1), x, y + h - (bevel + 1));
        graphics.drawLine(x + w, y + (bevel + 1), x + w, y + h - (bevel + 1));
        // Four diagonals join the edge ends across each corner. With bevel 0, each corner loses
        // one pixel.
        graphics.drawLine(x + (bevel + 1), y, x, y + (bevel + 1));
        graphics.drawLine(x + w - (bevel + 1), y, x + w, y + (bevel + 1));
        graphics.drawLine(x, y + h - (bevel + 1), x + (bevel + 1), y + h);
        graphics.drawLine(x + w, y + h - (bevel + 1), x + w - (bevel + 1), y + h);
    }

    public static void drawFramedBox(Graphics graphics, int[] colors, boolean fill, int x, int y, int w, int h) {
        // One ring per colour, stepping one pixel inward per ring, with the last colour also used
        // as the interior.
        int layers = colors.length;
        // The fill starts inside all but the innermost ring. With 2 colours, x = 10 and w = 20,
        // the fill runs from x 11 for 18 pixels, under ring 1. The fill flag goes to
        // display.fillBox.
        display.fillBox(graphics, x + layers - 1, y + layers - 1, w - 2 * (layers - 1), h - 2 * (layers - 1), fill,
                colors[layers - 1]);
        for (int layer = 0; layer < layers; layer++) {
            // Ring "layer" is inset by layer pixels on each side, so its width shrinks by 2 per
            // layer.
            drawRoundedRect(graphics, colors[layer], x + layer, y + layer, w - 2 * layer, h - 2 * layer);
        }
    }

    /**
     * Two passes with bevels 1 and 0 thicken each diagonal corner into a two-pixel rounded corner.
     */
    public static void drawRoundedRect(Graphics graphics, int color, int x, int y, int w, int h) {
        drawBeveledRect(graphics, color, 1, x, y, w, h);
        drawBeveledRect(graphics, color, 0, x, y, w, h);
    }

    public static void fillPattern(Graphics graphics, int color, int x, int y, int w, int h) {
        // Draws nothing unless Display2.hasPalette is set. When it is, a new 32x32 colour tile
        // image is created on every call.
        if (Display2.hasPalette) {
            tileImageFill(graphics, GameUtil.createColorImage(color, 32, 32), x, y, w, h);
        }
    }

    private static void tileImageFill(Graphics graphics, Image image, int x, int y, int w, int h) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The extra column and row cover a partial last tile; the clip trims the overflow. For
        // example, w = 70 with a 32-pixel tile gives 3 columns spanning 96 pixels, clipped to 70.
        int columns = w / width + 1;
        int rows = h / height + 1;
        Display2.setClip(graphics, x, y, w, h);
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                graphics.drawImage(image, x + column * width, y + row * height, 0);
            }
        }
        // Restores the clip through Display2 on the same Graphics that was clipped.
        Display2.resetClip(graphics);
    }

    /**
     * Outline with open corners: each edge is shortened by "inset" at both ends. With w = 20 and
     * inset 2, the top line is 16 pixels long and starts at x + 2.
     */
    public static void drawInsetBorder(Graphics graphics, int x, int y, int w, int h, int color, int inset) {
        drawHLine(graphics, x + inset, y, w - 2 * inset, color);
        drawHLine(graphics, x + inset, y + h - 1, w - 2 * inset, color);
        drawVLine(graphics, x, y + inset, h - 2 * inset, color);
        drawVLine(graphics, x + w - 1, y + inset, h - 2 * inset, color);
    }

    private static void tileImageRows(Graphics graphics, Image image, int x, int y, int w, int h) {
        // Same tiling as tileImageFill, but rows are walked in the outer loop and sizes are read
        // from the image each time.
        int columns = w / image.getWidth() + 1;
        int rows = h / image.getHeight() + 1;
        Display2.setClip(graphics, x, y, w, h);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                graphics.drawImage(image, x + column * image.getWidth(), y + row * image.getHeight(), 0);
            }
        }
        // Restores the clip on the screen Graphics rather than on the one passed in.
        resetClip();
    }

    /**
     * Resets the clip to the whole 240x320 screen on GameUi.screenGraphics. This only undoes a
     * Display2.setClip when the Graphics being drawn on is that screen object.
     */
    public static void resetClip() {
        GameUi.screenGraphics.setClip(0, 0, 240, 320);
    }

    // Draws wrapped text; when it has more lines than fit, it pauses and then scrolls up page by page.
    public static void drawScrollingText(Graphics graphics, String text, int x, int y, int width, int anchor,
            int lines) {
        // A new page is held still for 15 frames, then slides up 2 pixels per frame.
        int pauseLength = 15;
        int scrollStep = 2;
        // Null or empty text draws nothing and leaves the cached wrap and scroll state untouched.
        if (text != null && text.length() != 0) {
            // Re-wraps only when the line count, wrap width or text differ from the cache, then
            // restarts at the first page with a full pause. Since the cache is shared, two
            // different texts drawn in the same frame reset each other on every call.
            if (lastVisibleLines != lines || lastWrapWidth != width || !text.equals(lastText)) {
                lastText = text;
                // '|' is the separator passed to GameUtil.wrapText; tooltip callers join name and
                // subtitle with it.
                lastLines = GameUtil.wrapText(lastText, '|', width);
                lastVisibleLines = lines;
                lastWrapWidth = width;
                scrollIndex = 0;
                scrollOffset = 0;
                pauseFrames = pauseLength;
            }
            // Block height is a whole number of lines. For example, 2 lines at lineHeight 16 gives
            // 32.
            int height = lines * Display2.lineHeight;
            computeOrigin(x, y, width, height, anchor);
            int left = originX;
            int top = originY;
            // The clip spans the full screen width but only the text band vertically, so lines
            // sliding in or out are cut at the band's top and bottom.
            Display2.setClip(graphics, 0, top, 240, height);
            // Everything fits in the visible lines, so the text is drawn once with no timers
            // advanced.
            if (lines >= lastLines.length) {
                for (int i = 0; i < lines && i + scrollIndex < lastLines.length; i++) {
                    // (lineHeight - fontHeight) / 2 centres each glyph row vertically within its
                    // line slot.
                    display.drawText(graphics, lastLines[i + scrollIndex], left,
                            top + (Display2.lineHeight - Display2.fontHeight) / 2 + i * Display2.lineHeight, 0);
                }
            } else if (pauseFrames > 0) {
                for (int i = 0; i < lines && i + scrollIndex < lastLines.length; i++) {
                    display.drawText(graphics, lastLines[i + scrollIndex], left,
                            top + i * Display2.lineHeight + (Display2.lineHeight - Display2.fontHeight) / 2, 0);
                }
                pauseFrames--;
            } else {
                // Scroll phase: up to two pages are drawn, shifted up by scrollOffset, so the next
                // page rises into view as the current one leaves.
                for (int i = 0; i < lines * 2 && i + scrollIndex < lastLines.length; i++) {
                    display.drawText(graphics, lastLines[i + scrollIndex], left,
                            top - scrollOffset + i * Display2.lineHeight + (Display2.lineHeight - Display2.fontHeight) / 2,
                            0);
                }
                scrollOffset += scrollStep;
                // Once the page has moved a full block height (32 pixels takes 16 frames at 2
                // pixels each), the next page becomes current and the pause restarts.
                if (scrollOffset >= height) {
                    scrollIndex += lines;
                    // After the last page, it wraps back to the first page.
                    if (scrollIndex >= lastLines.length) {
                        scrollIndex = 0;
                    }
                    pauseFrames = pauseLength;
                    scrollOffset = 0;
                }
            }
            // Clears the band clip through resetClip, which acts on the screen Graphics.
            resetClip();
        }
    }

    /**
     * Covers exactly "length" pixels, from x to x + length - 1.
     */
    public static void drawHLine(Graphics graphics, int x, int y, int length, int color) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x + length - 1, y);
    }

    /**
     * Vertical counterpart covering y to y + length - 1.
     */
    public static void drawVLine(Graphics graphics, int x, int y, int length, int color) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x, y + length - 1);
    }

    /**
     * Blocking animation: each step redraws the backdrop and the tab column, then presents the
     * frame. Going forward slides the tabs right, off-screen, from offset 0 to "distance"; reverse
     * runs the other way. With distance 50 and step 20, the offsets are 0, 20 and 40, so the last
     * step falls short of 50. Step must be positive, or the loop never ends.
     */
    public static void slideMenu(Graphics graphics, int distance, int step, boolean reverse) {
        if (reverse) {
            for (int offset = distance; offset >= 0; offset -= step) {
                drawBackground(graphics);
                drawMenuTabs(graphics, 240 + offset, 310);
                GameUi.presentFrame();
            }
        } else {
            for (int offset = 0; offset <= distance; offset += step) {
                drawBackground(graphics);
                drawMenuTabs(graphics, 240 + offset, 310);
                GameUi.presentFrame();
            }
        }
    }

    /**
     * Tab column with no tab selected: -1 matches no index.
     */
    public static void drawMenuTabs(Graphics graphics, int right, int bottom) {
        drawMenuTabsSelected(graphics, right, bottom, -1);
    }

    public static void drawMenuTabsSelected(Graphics graphics, int right, int bottom, int selected) {
        drawMenuTabList(graphics, right, bottom, selected, 0);
    }

    public static void drawMenuTabList(Graphics graphics, int right, int bottom, int selected, int style) {
        int tabWidth = 60;
        int tabStep = 26;
        // The column is 60 pixels wide, ending at "right".
        int left = right - tabWidth;
        // Six tabs 26 pixels apart take 156 pixels, so the last tab starts at bottom - 26.
        int top = bottom - 156;
        // Exactly six tabs are drawn, one per row of the label sheet.
        for (int tab = 0; tab < 6; tab++) {
            drawMenuTab(graphics, left, top + tabStep * tab, tab, selected == tab);
        }
    }

    public static void drawMenuTab(Graphics graphics, int x, int y, int tab, boolean selected) {
        int shift = 17;
        // The selected tab is pulled 17 pixels left so it sticks out of the column.
        int left = selected ? x - shift : x;
        // The panel is 100 pixels wide, wider than the 60-pixel column, so its right part runs
        // past the column's right edge.
        drawPanel(graphics, left, y, 100, 20);
        Image labels = Game.loadImage("/ui_38.png");
        int labelWidth = labels.getWidth();
        // The label sheet is six equal rows, one per tab index.
        int labelHeight = labels.getHeight() / 6;
        display.drawRegion(labels, 0, labelHeight * tab, labelWidth, labelHeight, Display2.getTransform(false, false),
                left + 2, y - 2, Display2.anchorTopLeft);
        Image icons = Game.loadImage("/ui_108.png");
        int iconWidth = icons.getWidth();
        // The icon sheet is seven equal rows, picked through iconFrameIndex.
        int iconHeight = icons.getHeight() / 7;
        display.drawRegion(icons, 0, iconHeight * iconFrameIndex[tab], iconWidth, iconHeight,
                Display2.getTransform(false, false), left + 30 + (selected ? shift : 0), y + 3, Display2.anchorTopLeft);
    }

    /**
     * Header first, then the panel background, then the soft buttons. A title of -2 skips the
     * header and uses the taller background; -1 draws the header without a title; 0 and up also
     * draw the title.
     */
    public static void drawMenuScreen(Graphics graphics, byte title, byte leftButton, byte rightButton) {
        drawMenuHeader(graphics, title);
        drawMenuBackground(graphics, title >= -1);
        drawPanelSoftButtons(graphics, leftButton, rightButton);
    }

    public static void drawMenuBackground(Graphics graphics, boolean withHeader) {
        // Both variants end at the same line: 56 + 207 = 263 without a header, and 78 + 185 = 263
        // with one, leaving 22 pixels for the header.
        int top = 56 + (withHeader ? 22 : 0);
        int height = 208 - (withHeader ? 22 : 0) - 1;
        // The fill is one pixel taller than the outline height, so it reaches row 263.
        display.fillBox(graphics, selectionOffset, top, screenWidth, height + 1, true, 11765339);
        graphics.setColor(16770660);
        // Plain rectangle plus two bevel passes; together they round the panel corners.
        graphics.drawRect(selectionOffset + 1, top, screenWidth - 3, height - 1);
        drawBeveledRect(graphics, 16770660, 2, selectionOffset + 1, top, screenWidth - 2, height);
        drawBeveledRect(graphics, 16770660, 1, selectionOffset + 1, top, screenWidth - 2, height);
    }

    public static void drawMenuHeader(Graphics graphics, byte title) {
        // -2 means no header at all.
        if (title == -2) {
            return;
        }
        Image header = Game.loadImage("/ui_102.png");
        // One header image drawn left-anchored at the panel's left edge, and again mirrored and
        // right-anchored at panelRight, gives a symmetric header.
        display.drawImage(header, Display2.getTransform(false, false), selectionOffset, 56, Display2.anchorTopLeft);
        display.drawImage(header, Display2.getTransform(true, false), panelRight, 56, Display2.anchorTopRight);
        drawMenuTitle(graphics, title);
    }

    public static void drawMenuTitle(Graphics graphics, byte title) {
        // Negative titles leave the header without an icon.
        if (title < 0) {
            return;
        }
        // Panel centre: 32 + 176 / 2 = 120.
        int centerX = selectionOffset + (screenWidth >> 1);
        int titleY = 67;
        if (title != 7) {
            Image icons = Game.loadImage("/ui_108.png");
            // Titles 0 to 6 pick a row of the seven-row icon sheet. Title 7 uses its own image
            // instead.
            display.drawRegion(icons, 0, title * icons.getHeight() / 7, icons.getWidth(), icons.getHeight() / 7,
                    Display2.getTransform(false, false), centerX, titleY, 3);
        } else if (title == 7) {
            Image image = Game.loadImage("/ui_1311.png");
            display.drawImage(image, Display2.getTransform(false, false), centerX, titleY, Display2.anchorCenter);
        }
    }

    /**
     * Horizontal strip centred in the panel: outer lines at the first and last rows, inner lines
     * one row in, and a fill between them. For width 100, each line runs from x 70 to 170 (32 + 38
     * to 32 + 138), which is 101 pixels because drawLine includes both ends.
     */
    public static void drawTitleStrip(Graphics graphics, int y, int width, int height) {
        graphics.setColor(8463107);
        graphics.drawLine(selectionOffset + (screenWidth - width) / 2, y, selectionOffset + (screenWidth + width) / 2, y);
        graphics.drawLine(selectionOffset + (screenWidth - width) / 2, y + height - 1,
                selectionOffset + (screenWidth + width) / 2, y + height - 1);
        graphics.setColor(16770660);
        graphics.drawLine(selectionOffset + (screenWidth - width) / 2, y + 1, selectionOffset + (screenWidth + width) / 2,
                y + 1);
        graphics.drawLine(selectionOffset + (screenWidth - width) / 2, y + height - 2,
                selectionOffset + (screenWidth + width) / 2, y + height - 2);
        int left = selectionOffset + (screenWidth - width) / 2;
        int top = y + 2;
        int innerWidth = width;
        int innerHeight = height - 4;
        // When GameUi.audioSettings[2] is 1, the fill is a generated image with an alpha
        // component; otherwise it is an opaque fillBox.
        if (GameUi.audioSettings[2] == 1) {
            Image image = GameUtil.createFilledImage(-872415232, 1575178, innerWidth, innerHeight);
            display.drawImage(image, Display2.getTransform(false, false), left, top, Display2.anchorTopLeft);
        } else {
            display.fillBox(graphics, left, top, innerWidth, innerHeight, true, 1575178);
        }
    }

    /**
     * Records the dialog bounds on Display2 as a side effect, then places the two buttons at the
     * bottom corners of the given span.
     */
    public static void drawSoftButtons(Graphics graphics, byte leftButton, byte rightButton, int x, int y, int width) {
        Display2.dialogLeft = x;
        Display2.dialogRight = x + width - 50;
        Display2.dialogTop = y - 30;
        // Anchor 36 (bottom plus left) puts the left button's bottom-left corner at (x, y). Anchor
        // 40 (bottom plus right) below puts the right button's bottom-right corner at (x + width,
        // y).
        drawSoftButton(graphics, leftButton, x, y, 36);
        drawSoftButton(graphics, rightButton, x + width, y, 40);
    }

    public static void drawSoftButton(Graphics graphics, byte label, int x, int y, int anchor) {
        // Negative labels mean no button on that side.
        if (label < 0) {
            return;
        }
        int buttonWidth = 29;
        int buttonHeight = 15;
        computeOrigin(x, y, buttonWidth, buttonHeight, anchor);
        int left = originX;
        int top = originY;
        Image button = Game.loadImage("/ui_118.png");
        display.drawImage(button, Display2.getTransform(false, false), left, top, Display2.anchorTopLeft);
        // The label index must be within the 16 entries of buttonLabels. The text is centred one
        // pixel right of and below the middle of the 29x15 image.
        display.drawText(graphics, buttonLabels[label], left + 14 + 1, top + 7 + 1, Display2.anchorCenter, textColorsWhite);
    }

    public static void drawPanelSoftButtons(Graphics graphics, byte leftButton, byte rightButton) {
        // Bottom at 264, just below the panel background that ends at row 263.
        drawSoftButtons(graphics, leftButton, rightButton, selectionOffset, 264, screenWidth);
    }

    public static void drawScreenSoftButtons(Graphics graphics, byte leftButton, byte rightButton) {
        // Buttons at the bottom corners of the whole screen.
        drawSoftButtons(graphics, leftButton, rightButton, 0, 320, 240);
    }

    public static void fillTranslucentRect(Graphics graphics, int x, int y, int w, int h, int color) {
        // The cache holds one 24x24 block of the colour. Only entry 0 is compared, so changing
        // colour rebuilds it and reusing the same colour skips the loop.
        if (gradientCache == null || gradientCache[0] != color) {
            gradientCache = new int[576];
            for (int i = 0; i < gradientCache.length; i++) {
                gradientCache[i] = color;
            }
        }
        Display2.setClip(graphics, x, y, w, h);
        // Whole 24-pixel tiles plus one extra, trimmed by the clip. For example, w = 50 gives 3
        // columns.
        int columns = w / 24 + 1;
        int rows = h / 24 + 1;
        // When GameUi.audioSettings[2] is 1, the ARGB block is blended in tiles; otherwise an
        // opaque rectangle is filled.
        if (GameUi.audioSettings[2] == 1) {
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    display.drawColorBlock(gradientCache, x + column * 24, y + row * 24, 24, 24, true);
                }
            }
        } else {
            // The mask drops the alpha byte before the opaque fill.
            graphics.setColor(color & 0xffffff);
            graphics.fillRect(x, y, w, h);
        }
        resetClip();
    }

    /**
     * Vertical scroll bar: a gradient track between two 7-pixel end caps, plus a 15-pixel thumb
     * placed by position out of count steps.
     */
    public static void drawScrollBar(Graphics graphics, int position, int count, int x, int y, int height) {
        int barWidth = 9;
        Image ends = Game.loadImage("/UI_30.png");
        int endHeight = 7;
        display.fillGradientBox(graphics, x, y + 3, barWidth, height - 6, true, cardBorderColors);
        // The same end-cap image is flipped vertically for the top cap.
        display.drawImage(ends, Display2.getTransform(false, true), x, y, Display2.anchorTopLeft);
        display.drawImage(ends, Display2.getTransform(false, false), x, y + height - endHeight, Display2.anchorTopLeft);
        // With one position or fewer there is nothing to scroll, so only the track is drawn.
        if (count <= 1) {
            return;
        }
        int clamped = GameUtil.clamp(position, 0, count - 1);
        int thumbX = x + 2;
        int thumbHeight = 15;
        // The thumb travels height - 28 pixels, from y + 7 downward. For height 89, count 10 and
        // position 9, it lands at y + 7 + 9 * 61 / 9 = y + 68. Positions outside 0..count-1 are
        // clamped first.
        int thumbY = y + 7 + clamped * (height - 14 - thumbHeight + 1) / (count - 1);
        Image thumb = Game.loadImage("/UI_29.png");
        display.drawImage(thumb, Display2.getTransform(false, false), thumbX, thumbY, Display2.anchorTopLeft);
    }

    /**
     * Standard three-ring filled frame used by most panels.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        drawFramedBox(graphics, frameColorsMain, true, x, y, w, h);
    }

    public static void drawInventoryScreen(Graphics graphics, int rows, int cols, int tab, int scroll, int cursor,
            Equipment[] items, int blink, Equipment selected, boolean hidePointer) {
        // Three category side tabs. The selected tab is drawn closer to the page when cursor is -1
        // or less (hasCursor false pulls it 4 pixels left instead of 2).
        drawSideTabs(graphics, new String[]{"\u88c5\u5907", "\u836f\u54c1", "\u5176\u4ed6"}, tab, cursor > -1, false,
                true, 22, hidePointer);
        int gridX = selectionOffset + 50;
        int goldX = selectionOffset + 45 + 40;
        int goldY = 229;
        int[] colors = {12870915, 1575178};
        Image goldIcon = Game.loadImage("/ui_21.png");
        // Anchor 20 is top plus left. The gold icon sits at x 117, y 229, and the gold value is
        // centred in the 56x12 box to its right.
        display.drawImage(goldIcon, 0, goldX, goldY, 20);
        int boxX = goldX + 20;
        int boxY = goldY;
        int boxWidth = 56;
        int boxHeight = 12;
        drawFramedBox(graphics, colors, true, boxX, boxY, boxWidth, boxHeight);
        drawNumber(graphics, String.valueOf(Game.inventory.getGold()), boxX + (boxWidth >> 1),
                boxY + (boxHeight >> 1), 3);
        // Inventory grid with item counts, a scroll bar 2 pixels to its right, and default
        // 20-pixel cells.
        drawItemGrid(graphics, gridX + 3, 99, items, true, scroll, cursor, true, 2, rows, cols, -1, -1, blink, true,
                (byte) 0, true);
    }

    /**
     * Draws a rows by cols window of items starting at row "scroll". It highlights the cell whose
     * absolute index equals cursor, then optionally adds the scroll bar, a name tooltip and a
     * pointer. Cell sizes of -1 mean 20 pixels.
     */
    public static void drawItemGrid(Graphics graphics, int x, int y, Equipment[] items, boolean showCounts, int scroll,
            int cursor, boolean showScrollBar, int scrollBarGap, int rows, int cols, int cellWidth, int cellHeight,
            int blink, boolean showTooltip, byte style, boolean showPointer) {
        // -1 marks a missing array, so no index passes the bounds check.
        int count = -1;
        if (items != null) {
            count = items.length;
        }
        if (cellWidth == -1) {
            cellWidth = 20;
        }
        if (cellHeight == -1) {
            cellHeight = 20;
        }
        int cursorRow = 0;
        int cursorCol = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int slot = row * cols + col;
                // scroll counts whole rows. With cols 5 and scroll 2, row 0 column 1 is slot 1 and
                // shows item 11.
                int index = slot + scroll * cols;
                Equipment item;
                if (index >= 0 && index < count && items != null && items[index] != null) {
                    item = items[index];
                } else {
                    item = null;
                }
                // The cursor is an absolute item index. It matches a cell when it minus the hidden
                // items equals the slot, and that cell's position is kept for the pointer.
                if (cursor >= 0 && cursor - scroll * cols == slot) {
                    cursorRow = row;
                    cursorCol = col;
                    drawItemSlot(graphics, x + col * cellWidth, y + row * cellHeight, item, blink);
                } else {
                    drawItemSlot(graphics, x + col * cellWidth, y + row * cellHeight, item, -1);
                }
                if ((index >= items.length || item != null) && showCounts && item != null) {
                    // Anchor 40 (bottom plus right) places the count at the cell's lower-right
                    // corner, 18 pixels in.
                    drawBigDigits(graphics, "" + item.ownedCount, x + col * cellWidth + 18, y + row * cellHeight + 18,
                            40);
                }
            }
        }
        if (showScrollBar) {
            // Scroll positions are total rows, rounded up and at least "rows", minus rows plus 1.
            // For 23 items, 5 columns and 4 rows, that is 5 - 4 + 1 = 2 positions.
            drawScrollBar(graphics, scroll, Math.max(rows, count / cols + (count % cols == 0 ? 0 : 1)) - rows + 1,
                    x + cols * cellWidth + scrollBarGap, y, rows * cellHeight - 2);
        }
        if (showTooltip && cursor >= 0 && cursor < items.length) {
            // Row of the cursor within the visible window.
            int visibleRow = cursor / cols - scroll;
            // In the upper half of the window and above y 160, the two-line tooltip hangs below
            // the cell. Otherwise anchor 36 (bottom plus left) makes it sit above the row.
            if (visibleRow < rows / 2 && y + 18 * visibleRow < 160) {
                drawTooltip(graphics, items[cursor].name + "|" + items[cursor].subtitle, x - 4,
                        y + cellHeight * visibleRow + 18, 115, 0, 2);
            } else {
                drawTooltip(graphics, items[cursor].name + "|" + items[cursor].subtitle, x - 4,
                        y + cellHeight * visibleRow, 115, 36, 2);
            }
        }
        // The pointer is shown only while blink is positive, so callers can make it flash.
        if (showPointer && blink > 0 && cursor >= 0) {
            Image pointer = Game.loadImage("/ui_171.png");
            display.drawImage(pointer, Display2.getTransform(false, false), x + cursorCol * cellWidth + 5,
                    y + cursorRow * cellHeight + 18 - 5, 24);
        }
    }

    /**
     * 18x18 slot: a base fill only when there is an item, a 16x16 gradient inside it, an outline
     * when highlight is 0 or more, and the icon inset 3 pixels.
     */
    public static void drawItemSlot(Graphics graphics, int x, int y, Equipment item, int highlight) {
        int filledColor = 2065797;
        if (item != null) {
            display.fillBox(graphics, x, y, 18, 18, true, filledColor);
        }
        display.fillGradientBox(graphics, x + 1, y + 1, 16, 16, true, statusColors);
        if (highlight >= 0) {
            // Passing false to fillBox draws the outline of the slot for the highlight.
            display.fillBox(graphics, x, y, 18, 18, false, 16770660);
        }
        if (item != null) {
            drawItemIcon(item, x + 3, y + 3, Display2.anchorTopLeft);
        }
    }

    /**
     * Picks a 12x12 cell from the icon sheet, which has 10 cells per row, using item.requiredLevel
     * as the cell number.
     */
    public static void drawItemIcon(Equipment item, int x, int y, int anchor) {
        if (item == null) {
            return;
        }
        int iconWidth = 12;
        int iconHeight = 12;
        computeOrigin(x, y, iconWidth, iconHeight, anchor);
        int left = originX;
        int top = originY;
        Image icons = Game.loadImage("/ui_icon.png");
        // For example, 23 gives row 2 and column 3, so the source rectangle starts at (36, 24).
        int row = item.requiredLevel / 10;
        int col = item.requiredLevel % 10;
        // Negative numbers and cells beyond the sheet's width or height draw nothing.
        if (item.requiredLevel < 0) {
            return;
        }
        if (col * iconWidth + iconWidth > icons.getWidth()) {
            return;
        }
        if (row * iconHeight + iconHeight > icons.getHeight()) {
            return;
        }
        display.drawRegion(icons, col * iconWidth, row * iconHeight, iconWidth, iconHeight,
                Display2.getTransform(false, false), left, top, Display2.anchorTopLeft);
    }

    // Animated border: a colour gradient runs around the rectangle, shifted by "phase".
    public static void drawMarquee(Graphics graphics, int x, int y, int w, int h, int segment, int[] colors,
            int phase) {
        // A negative phase means inactive; drawSettings passes -1 for rows that are not selected.
        if (phase < 0) {
            return;
        }
        // Same last-pixel convention as drawBeveledRect, so the perimeter counts each border pixel
        // once.
        w--;
        h--;
        int perimeter = (w + h) * 2;
        // The gradient has perimeter / segment entries and repeats around the border. For w = 100
        // and h = 18, the perimeter is (99 + 17) * 2 = 232, and segment 4 gives 58 entries,
        // repeated four times.
        int[] gradient = GameUtil.getGradient(perimeter / segment, colors[0], colors[1], true);
        for (int i = 0; i < perimeter; i++) {
            // Adding the phase rotates the colours clockwise as the caller increases it from frame
            // to frame.
            drawBorderPixel(graphics, x, y, w, h, i, gradient[(i + phase) % perimeter % gradient.length]);
        }
    }

    /**
     * Maps 0..perimeter-1 clockwise: top edge left to right, right edge downward, bottom edge
     * right to left, left edge upward. With w = 99 and h = 17, position 116 is the bottom-right
     * corner, because x gains 99 + 99 + 17 - 116 = 99.
     */
    private static void drawBorderPixel(Graphics graphics, int x, int y, int w, int h, int position, int color) {
        if (position < w) {
            x += position;
        } else if (position < w + h) {
            x += w;
            y += position - w;
        } else if (position < w + h + w) {
            x += w + w + h - position;
            y += h;
        } else {
            y += h + w + w + h - position;
        }
        graphics.setColor(color);
        graphics.drawLine(x, y, x, y);
    }

    private static void drawSideTabs(Graphics graphics, String[] labels, int selected, boolean hasCursor,
            boolean scrollLeft, boolean scrollRight, int spacing, boolean hidePointer) {
        int tabX = selectionOffset + 8;
        int tabTop = 84;
        int tabWidth = 43;
        int tabHeight = 24;
        int tabStep = 25;
        int[] colors = {15524267, 4262413};
        int[] selectedColors = {16777215, 153939};
        // Unselected tabs are drawn first, so the page frame and then the selected tab can cover
        // their edges.
        for (int i = 0; i < labels.length; i++) {
            int tabY = tabTop + i * tabStep;
            if (i != selected) {
                drawFrame(graphics, tabX, tabY, tabWidth, tabHeight);
                display.drawText(graphics, labels[i], tabX + 21, tabY + 12, 3, colors, true);
            }
        }
        int pageX = selectionOffset + 43;
        // Page frame to the right of the tabs, with a darker inner area and a bevelled outline.
        drawFrame(graphics, pageX, 84, 129, 162);
        int innerX = pageX + 5;
        int[] innerColors = {11765339, 7939606, 6560544};
        graphics.setColor(innerColors[1]);
        graphics.fillRect(innerX + 1, 96, 104, 124);
        drawBeveledRect(graphics, innerColors[0], 1, innerX, 95, 106, 126);
        int selectedY = tabTop + selected * tabStep;
        // Without a grid cursor, the selected tab sticks 4 pixels left instead of 2.
        int selectedX = tabX - (!hasCursor ? 4 : 2);
        int selectedTop = selectedY + 2;
        int selectedWidth = 44;
        int selectedHeight = 20;
        Image tabImage = Game.loadImage("/ui_104.png");
        // The selected tab is drawn last, on top of the page edge, so it looks joined to the page.
        display.drawImage(tabImage, Display2.getTransform(false, false), selectedX, selectedTop, 20);
        drawFramedBox(graphics, new int[]{8463107, 16770660}, false, selectedX, selectedTop, selectedWidth,
                selectedHeight);
        display.drawText(graphics, labels[selected], selectedX + 21, selectedY + 12, 3, selectedColors, true);
        // hidePointer suppresses the pointer drawn on the selected tab.
        if (!hidePointer) {
            Image pointer = Game.loadImage("/ui_171.png");
            display.drawImage(pointer, Display2.getTransform(false, false), selectedX + 5,
                    selectedTop + selectedHeight - 5, 24);
        }
    }

    /**
     * Same as drawBigDigits; kept as a separate entry point.
     */
    public static void drawNumber(Graphics graphics, String text, int x, int y, int anchor) {
        drawBigDigits(graphics, text, x, y, anchor);
    }

    public static void drawBigDigits(Graphics graphics, String text, int x, int y, int anchor) {
        Image digits = Game.loadImage("/u_6.png");
        int digitHeight = digits.getHeight();
        int glyphCount = 15;
        // The digit sheet holds 15 glyphs of equal width laid out in one row. '0' is glyph 1.
        int digitWidth = digits.getWidth() / glyphCount;
        // The string is anchored as a block of text.length() equal cells, spaces included.
        computeOrigin(x, y, text.length() * digitWidth, digitHeight, anchor);
        int left = originX;
        int top = originY;
        int drawX = left;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Digits map to glyphs 1 to 10. '/', '+', '-' and ':' map to 11 to 14. For example,
            // "12/30" draws glyphs 2, 3, 11, 4 and 1.
            int glyph = ch - 48 + 1;
            if (ch < '0' || ch > '9') {
                if (ch == '/') {
                    glyph = 11;
                } else if (ch == '+') {
                    glyph = 12;
                } else if (ch == '-') {
                    glyph = 13;
                } else if (ch == ':') {
                    glyph = 14;
                }
            }
            // A space still takes one cell of width but draws nothing.
            if (ch != ' ') {
                display.drawRegion(digits, digitWidth * glyph, 0, digitWidth, digitHeight,
                        Display2.getTransform(false, false), drawX, top, Display2.anchorTopLeft);
            }
            drawX += digitWidth;
        }
    }

    /**
     * Small 5-pixel digit font. Here '0' is glyph 0 and '/', '+', '-', ':' are glyphs 10 to 13, so
     * "45/90" draws 4, 5, 10, 9, 0 over 25 pixels.
     */
    public static void drawSmallDigits(Graphics graphics, String text, int x, int y, int anchor) {
        Image digits = Game.loadImage("/ui_117.png");
        int digitHeight = digits.getHeight();
        int digitWidth = 5;
        computeOrigin(x, y, text.length() * digitWidth, digitHeight, anchor);
        int left = originX;
        int top = originY;
        int drawX = left;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int glyph = ch - 48;
            if (glyph < 0 || glyph > 9) {
                if (ch == '/') {
                    glyph = 10;
                } else if (ch == '+') {
                    glyph = 11;
                } else if (ch == '-') {
                    glyph = 12;
                } else if (ch == ':') {
                    glyph = 13;
                }
            }
            if (ch != ' ') {
                display.drawRegion(digits, digitWidth * glyph, 0, digitWidth, digitHeight,
                        Display2.getTransform(false, false), drawX, top, Display2.anchorTopLeft);
            }
            drawX += digitWidth;
        }
    }

    // Resolves an anchored rectangle to its top-left corner, stored in originX/originY.
    public static void computeOrigin(int x, int y, int w, int h, int anchor) {
        // Anchor bits match the Graphics constants. 8 (right) shifts by the full width, otherwise
        // 1 (horizontal centre) shifts by half. 0x20 (bottom) and 2 (vertical centre) work the
        // same way vertically. Anchor 0 leaves the point as the top-left corner.
        if ((anchor & 8) != 0) {
            x -= w;
        } else if ((anchor & 1) != 0) {
            // The half is floored. For x 120 and w 29 with anchor 3, originX is 106.
            x -= w >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h >> 1;
        }
        originX = x;
        originY = y;
    }

    /**
     * Parchment box: a tiled texture, an inner outline, three plain edges, and a top edge broken
     * by a 14x5 left cap and an 11-pixel right cap.
     */
    public static void drawParchment(Graphics graphics, int x, int y, int w, int h) {
        Image header = Game.loadImage("/ui_15.png");
        // The texture is tiled first, so the outline and caps drawn after it are not covered.
        tileImageRows(graphics, Game.loadImage("/ui_18.png"), x + 1, y + 1, w - 2, h - 2);
        display.fillBox(graphics, x + 1, y + 1, w - 2, h - 2, false, 12429134);
        drawVLine(graphics, x, y, h - 1, 7826220);
        drawVLine(graphics, x + w - 1, y, h - 1, 7826220);
        drawHLine(graphics, x, y + h - 1, w - 1, 7826220);
        // The top line starts after the 14-pixel left cap and stops near the right cap.
        drawHLine(graphics, x + 14, y, w - 14 - 9, 7826220);
        display.drawRegion(header, 0, 0, 14, 5, Display2.getTransform(false, false), x, y, Display2.anchorTopLeft);
        // The right cap is the last 11 pixels of the cap image, anchored top plus right at x + w.
        display.drawRegion(header, header.getWidth() - 11, 0, 11, 5, Display2.getTransform(false, false), x + w, y,
                8 | 0x10);
    }

    /**
     * Label box fixed at 18 pixels high.
     */
    public static void drawLabelBar(Graphics graphics, int x, int y, int w, int anchor, boolean active) {
        drawLabelBox(graphics, x, y, w, 18, anchor, active);
    }

    public static void drawLabelBox(Graphics graphics, int x, int y, int w, int h, int anchor, boolean active) {
        computeOrigin(x, y, w, h, anchor);
        int left = originX;
        int top = originY;
        // Two-ring box; "active" only chooses which colour fills the inside.
        drawFramedBox(graphics, new int[]{12870915, active ? 1575178 : 6560544}, true, left, top, w, h);
    }

    /**
     * 7-pixel bar: six background rows, a cap image at each end, and a fill in up to four rows
     * sized by value / max. Type must be 0, 1 or 2 to index barFillColors.
     */
    public static void drawStatBar(Graphics graphics, byte type, int value, int max, int x, int y, int width,
            int anchor) {
        int height = 7;
        computeOrigin(x, y, width, height, anchor);
        int left = originX;
        int top = originY;
        int innerWidth = width - 2;
        int fillWidth;
        // Zero max gives a 1-pixel fill instead of dividing by zero.
        if (max == 0) {
            fillWidth = 1;
        } else {
            // Fill scales the inner width. For width 45, value 30 and max 120, it is 43 * 30 / 120
            // = 10 pixels.
            fillWidth = innerWidth * value / max;
        }
        for (int row = 0; row < barColors.length; row++) {
            drawHLine(graphics, left, top + row, width, barColors[row]);
        }
        Image caps = Game.loadImage("/ui_44.png");
        display.drawImage(caps, 0, left, top, Display2.anchorTopLeft);
        // The mirrored cap with anchor 24 (top plus right) closes the bar's right end.
        display.drawImage(caps, Display2.getTransform(true, false), left + width, top, 24);
        if (fillWidth > 0) {
            for (int row = 0; row < barFillColors[type].length; row++) {
                drawHLine(graphics, left + 1, top + 1 + row, fillWidth, barFillColors[type][row]);
            }
        }
    }

    public static void drawOptionList(Graphics graphics, int selected) {
        int panelX = selectionOffset + 17;
        display.fillGradientRect(graphics, panelX, 84, 142, 162, panelColors3, true);
        int itemWidth = 112;
        int itemHeight = 22;
        int itemX = panelX + 15;
        // Each option is 22 pixels plus a 5-pixel gap. The list, 27n - 5 tall, is centred in the
        // 162-pixel area, and the shift applies to the whole difference. With 4 options, (162 -
        // 103) >> 1 = 29, so the first option is at y 113.
        int itemY = 84 + (162 - (27 * GameUi.settingsIds.length - 5) >> 1);
        int textX = itemX + 56;
        for (int i = 0; i < GameUi.settingsIds.length; i++) {
            boolean isSelected = i == selected;
            int[] fillColors = isSelected ? panelColors4 : panelColors5;
            int[] textColors = isSelected ? textColorsSelected : textColorsNormal;
            display.fillGradientBox(graphics, itemX, itemY, itemWidth, itemHeight, true, fillColors);
            // Option text comes from GameUi.buyMenuLabels, indexed through GameUi.settingsIds.
            display.drawText(graphics, GameUi.buyMenuLabels[GameUi.settingsIds[i]], textX, itemY + 11,
                    Display2.anchorCenter, textColors, true);
            itemY += 27;
        }
    }

    /**
     * Status page: portrait, vital bars, then the job and experience panels.
     */
    public static void drawHeroStatus(Graphics graphics, Hero[] heroes, int index) {
        drawHeroPortrait(graphics, heroes, index);
        drawHeroVitals(graphics, heroes, index);
        drawHeroJob(graphics, heroes, index);
    }

    public static void drawHeroAttributes(Graphics graphics, Hero[] heroes, int index) {
        int panelX = selectionOffset + 75;
        int panelY = 128;
        int panelHeight = 118;
        drawFrame(graphics, panelX, panelY, 96, panelHeight);
        String[] labels = {"\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u547d\u4e2d", "\u95ea\u907f", "\u6297\u6027"};
        // Six value strings shown beside the labels. Fields divided by 100 are shown as truncated
        // whole numbers.
        String[] values = {heroes[index].attackMin + "/" + heroes[index].attackMax,
                "" + heroes[index].speedBase,
                "" + heroes[index].luckBase / 100,
                "" + heroes[index].hitRate,
                "" + heroes[index].agility / 100,
                "" + heroes[index].dodge};
        int labelX = panelX + 4;
        int rowHeight = 12;
        // Equal gaps above, between and below six 12-pixel rows: (118 - 72) / 7 = 6. Rows start at
        // y 134 and step by 18.
        int gap = (panelHeight - labels.length * rowHeight) / (labels.length + 1);
        int rowY = panelY + gap;
        int valueX = panelX + 31;
        int valueWidth = 61;
        int valueHeight = 14;
        for (int i = 0; i < labels.length; i++) {
            display.drawText(graphics, labels[i], labelX, rowY, Display2.anchorTopLeft, textColorsRed, true);
            int boxY = rowY;
            drawFramedBox(graphics, boxColors, true, valueX, boxY, valueWidth, valueHeight);
            drawNumber(graphics, values[i], valueX + 30, boxY + 7, Display2.anchorCenter);
            rowY += rowHeight + gap;
        }
    }

    public static void drawSkillList(Graphics graphics, Hero hero, Equipment[] items, int scroll, int cursor,
            int blink) {
        int panelX = selectionOffset + 75;
        drawFrame(graphics, panelX, 130, 96, 118);
        drawLabelBar(graphics, panelX + 4, 134, 88, 0, false);
        int listTop = 154;
        int rowX = panelX + 4;
        int rowWidth = 79;
        int rowHeight = 22;
        int rowStep = 23;
        int rows = 4;
        // Four visible rows, each 23 pixels apart. Rows past the end of items show an empty box.
        for (int i = 0; i < rows; i++) {
            drawFramedBox(graphics, boxColors, true, rowX, listTop + rowStep * i, rowWidth, rowHeight);
            int index = scroll + i;
            if (index < items.length) {
                drawItemSlot(graphics, rowX + 1, listTop + rowStep * i + 2, items[index], index == cursor ? blink : -1);
                // The name is clipped to a 60-pixel strip right of the icon.
                Display2.setClip(graphics, rowX + 18, listTop + rowStep * i, 60, 22);
                String name = items[index].name;
                // Names that fit in 58 pixels are drawn still. Longer ones scroll through
                // drawTickerText only on the cursor row, and are cut by the clip elsewhere.
                if (58 >= name.length() * Display2.fontWidth) {
                    display.drawText(graphics, name, rowX + 21, listTop + rowStep * i + 11, 6, 9052943);
                } else if (index == cursor) {
                    drawTickerText(graphics, name, rowX + 21, listTop + rowStep * i + 11, 6, 9052943, blink);
                } else {
                    display.drawText(graphics, name, rowX + 21, listTop + rowStep * i + 11, 6, 9052943);
                }
                resetClip();
            }
        }
        // The cursor, not the scroll row, sets the thumb position.
        drawScrollBar(graphics, cursor, items.length, rowX + rowWidth + 1, 153, 89);
        int tipX = rowX - 2;
        int tipWidth = 74;
        if (items != null && items.length > 0) {
            // Both tooltips are right-anchored at tipX, so they sit to the left of the list. When
            // the cursor is in the first two visible rows, the tooltip hangs down from y 165
            // (anchor 24); otherwise its bottom sits at y 248 (anchor 40).
            if (cursor - scroll < 2) {
                drawTooltip(graphics, items[cursor].name + "|" + items[cursor].subtitle, tipX, 165, tipWidth, 24, 3);
            } else {
                drawTooltip(graphics, items[cursor].name + "|" + items[cursor].subtitle, tipX, 248, tipWidth, 40, 3);
            }
        }
        Image pointer = Game.loadImage("/ui_171.png");
        display.drawImage(pointer, Display2.getTransform(false, false), rowX + 1 + 5,
                listTop + rowStep * (cursor - scroll) + 2 + 18 - 5, 24);
    }

    // Text scrolling leftwards inside its clip; restarts from "right" when frame is 0.
    public static void drawTickerText(Graphics graphics, String text, int right, int y, int anchor, int color,
            int frame) {
        // Frame 0 restarts the text at its right position. Later frames continue from the shared
        // textCursorX.
        if (frame == 0) {
            textCursorX = right;
        }
        display.drawText(graphics, text, textCursorX, y, anchor, color);
        textCursorX -= textCursorStep;
        // After moving left, GameUtil.wrapIndex keeps the x between right minus the text width and
        // right.
        textCursorX = GameUtil.wrapIndex(textCursorX, right - Display2.fontWidth * text.length(), right);
    }

    public static void drawHeroJob(Graphics graphics, Hero[] heroes, int index) {
        int jobX = selectionOffset + 74;
        int expX = selectionOffset + 74;
        int boxWidth = 97;
        int boxHeight = 21;
        // Two 97x21 frames stacked at y 84 and 106: the job row and the experience row.
        drawFrame(graphics, jobX, 84, boxWidth, boxHeight);
        int labelX = jobX + 4;
        display.drawText(graphics, "\u804c\u4e1a", labelX, 95, Display2.anchorMiddleLeft, textColorsNormal, true);
        int valueX = jobX + 32;
        int valueWidth = 63;
        int valueHeight = 17;
        drawFramedBox(graphics, boxColors, true, valueX, 86, valueWidth, valueHeight);
        // The unit type name is drawn without a colour array, after this colour is set on the
        // Graphics.
        graphics.setColor(16776960);
        display.drawText(graphics, Game.unitTypeNames[heroes[index].unitType], expX + 97 - 4 - 31, 95, Display2.anchorCenter);
        drawFrame(graphics, expX, 106, boxWidth, boxHeight);
        display.drawText(graphics, "\u7ecf\u9a8c", expX + 4, 117, Display2.anchorMiddleLeft, textColorsNormal, true);
        drawFramedBox(graphics, boxColors, true, valueX, 108, valueWidth, valueHeight);
        int numberX = expX + 97 - 4 - 31;
        int numberY = 116;
        // Both numbers share the point (x + 136 from the panel origin, 116). "exp/" is
        // bottom-anchored above it and the level's threshold from Game.expTable is top-anchored
        // below it, so they stack as two lines.
        drawNumber(graphics, heroes[index].exp + "/", numberX, numberY, Display2.anchorBottomCenter);
        drawNumber(graphics, String.valueOf(Game.expTable[heroes[index].level]), numberX, numberY,
                Display2.anchorTopCenter);
    }

    public static void drawHeroVitals(Graphics graphics, Hero[] heroes, int index) {
        int panelX = selectionOffset + 5;
        int rowStep = 15;
        drawFrame(graphics, panelX, 162, 68, 84);
        String[] labels = {"\u8840", "\u7cbe", "\u6012", "\u7b49\u7ea7", "\u91d1"};
        // Five labels, 15 pixels apart, starting at y 169.
        for (int i = 0; i < labels.length; i++) {
            display.drawText(graphics, labels[i], panelX + 4, 169 + i * rowStep, Display2.anchorTopLeft,
                    textColorsNormal, true);
        }
        int barX = panelX + 19;
        int barWidth = 45;
        // Bars for types 0, 1 and 2 at y 177, 192 and 207. Hp and mp come from the BattleUnit view
        // of the hero.
        drawStatBar(graphics, (byte) 0, ((BattleUnit) heroes[index]).hp, heroes[index].maxHp, barX, 177, barWidth, 0);
        // Anchor 33 (bottom plus horizontal centre) puts the "value/max" text just above the
        // middle of the 45-pixel bar.
        drawSmallDigits(graphics, ((BattleUnit) heroes[index]).hp + "/" + heroes[index].maxHp, barX + 22, 177, 33);
        drawStatBar(graphics, (byte) 1, ((BattleUnit) heroes[index]).mp, ((BattleUnit) heroes[index]).maxMp, barX, 192,
                barWidth, 0);
        drawSmallDigits(graphics, ((BattleUnit) heroes[index]).mp + "/" + ((BattleUnit) heroes[index]).maxMp,
                barX + 22, 192, 33);
        drawStatBar(graphics, (byte) 2, heroes[index].rage, heroes[index].maxRage, barX, 207, barWidth, 0);
        drawBigDigits(graphics, heroes[index].rage + "/" + heroes[index].maxRage, barX + 22, 207, 33);
        int levelX = panelX + 32;
        int levelY = 214;
        int levelWidth = 32;
        int boxHeight = 14;
        int[] colors = {12870915, 1575178};
        // Level box at y 214 and gold box at y 229. Both are two-ring boxes with the number
        // centred.
        drawFramedBox(graphics, colors, true, levelX, levelY, levelWidth, boxHeight);
        drawNumber(graphics, "" + heroes[index].level, levelX + levelWidth / 2, levelY + boxHeight / 2, 3);
        int goldX = panelX + 20;
        int goldY = 229;
        int goldWidth = 45;
        drawFramedBox(graphics, colors, true, goldX, goldY, goldWidth, boxHeight);
        drawNumber(graphics, "" + Game.inventory.getGold(), goldX + goldWidth / 2, goldY + boxHeight / 2, Display2.anchorCenter);
    }

    public static void drawHeroPortrait(Graphics graphics, Hero[] heroes, int index) {
        int portraitX = selectionOffset + 38;
        int portraitY = 156;
        // The four portrait images are indexed by unitType, so unitType must be 0 to 3.
        Image[] portraits = new Image[4];
        portraits[0] = Game.loadImage("/ui_66.png");
        portraits[1] = Game.loadImage("/ui_67.png");
        portraits[2] = Game.loadImage("/ui_68.png");
        portraits[3] = Game.loadImage("/ui_69.png");
        // Anchor 33 puts the portrait's bottom-centre at (selectionOffset + 38, 156). The name
        // uses the same anchor point.
        display.drawImage(portraits[heroes[index].unitType], 0, portraitX, portraitY, 33);
        drawHeroName(graphics, heroes[index], portraitX, portraitY, Display2.anchorBottomCenter);
        int arrowSpan = 70;
        // The left arrow appears only when a previous hero exists, and the right arrow only when a
        // next one exists.
        drawSideArrows(graphics, 6, portraitX, 151, arrowSpan, 33, heroes.length > 1 && index != 0,
                heroes.length > 1 && index < heroes.length - 1);
    }

    public static void drawScrollArrows(Graphics graphics, int x, int y, int size, int anchor, int period, boolean up,
            boolean down, boolean left, boolean right) {
        computeOrigin(x, y, size, size, anchor);
        int originLeft = originX;
        int originTop = originY;
        Image horizontal = Game.loadImage("/ui_080.png");
        Image vertical = Game.loadImage("/ui_081.png");
        int width = horizontal.getWidth();
        int height = horizontal.getHeight();
        // Arrows shift outward by one pixel during the second half of each period, giving a bob.
        int bob = animFrame < period / 2 ? 0 : 1;
        if (up) {
            int arrowX = originLeft + (size - height) / 2;
            display.drawImage(vertical, Display2.getTransform(false, false), arrowX, originTop - bob, 20);
        }
        if (down) {
            int arrowX = originLeft + (size - height) / 2;
            display.drawImage(vertical, Display2.getTransform(false, true), arrowX, originTop + size - width + bob, 20);
        }
        if (left) {
            int arrowX = originLeft - bob;
            int arrowY = originTop + (size - height) / 2;
            display.drawImage(horizontal, Display2.getTransform(true, false), arrowX, arrowY, 20);
        }
        if (right) {
            int arrowX = originLeft + size - width + bob;
            int arrowY = originTop + (size - height) / 2;
            display.drawImage(horizontal, Display2.getTransform(false, false), arrowX, arrowY, 20);
        }
        // Advances the shared frame counter, modulo the period.
        animFrame++;
        animFrame %= period;
    }

    public static void drawSideArrows(Graphics graphics, int period, int x, int y, int w, int anchor, boolean left,
            boolean right) {
        int arrowHeight = 11;
        computeOrigin(x, y, w, arrowHeight, anchor);
        int originLeft = originX;
        int originTop = originY;
        Image arrow = Game.loadImage("/ui_080.png");
        // The mirrored left arrow moves right by one pixel in the second half of the period. The
        // right arrow, anchored top plus right, moves left, so both pulse inward. With period 6,
        // counts 0 to 2 are at rest and 3 to 5 are shifted.
        if (left) {
            display.drawImage(arrow, Display2.getTransform(true, false), originLeft + (animFrame < period / 2 ? 0 : 1),
                    originTop, Display2.anchorTopLeft);
        }
        if (right) {
            display.drawImage(arrow, Display2.getTransform(false, false),
                    originLeft + w - (animFrame < period / 2 ? 0 : 1), originTop, 24);
        }
        animFrame++;
        animFrame %= period;
    }

    public static void drawEquipSlots(Graphics graphics, Hero[] heroes, int index, int rows, int cols,
            Equipment[] slots, int cursor, int blink) {
        Hero hero = heroes[index];
        int panelX = selectionOffset + 10;
        drawFrame(graphics, panelX, 82, 156, 107);
        drawHeroName(graphics, hero, panelX + 36, 93, 3);
        // The hero sprite is clipped to the panel interior and advances one frame each time this
        // screen is drawn.
        Display2.setClip(graphics, panelX + 2, 102, 152, 87);
        partySprites[hero.unitType].draw(graphics, 0, 0);
        partySprites[hero.unitType].advanceFrame();
        resetClip();
        drawSideArrows(graphics, 6, panelX + 36, 90, 62, 3, heroes.length > 1 && index != 0,
                heroes.length > 1 && index < heroes.length - 1);
        int gridX = panelX + 9 - 2;
        int cellWidth = 44;
        int cellHeight = 29;
        // Main equipment grid with no counts, no scroll bar and no tooltip, using 44x29 cells.
        drawItemGrid(graphics, gridX, 106, slots, false, 0, cursor, false, 0, rows, cols, cellWidth, cellHeight, blink,
                false, (byte) 0, true);
        // Slots 4 and 5 are drawn as single cells on the row at y 164. Subtracting 4 or 5 from the
        // cursor makes it match slot 0 only when the cursor points at that entry. slots needs at
        // least six entries.
        if (slots[4] != null) {
            drawItemGrid(graphics, gridX, 164, new Equipment[]{slots[4]}, false, 0, cursor - 4, false, 0, 1, 1,
                    cellWidth, cellHeight, blink, false, (byte) 0, false);
        }
        if (slots[5] != null) {
            drawItemGrid(graphics, gridX + 44, 164, new Equipment[]{slots[5]}, false, 0, cursor - 5, false, 0, 1, 1,
                    cellWidth, cellHeight, blink, false, (byte) 0, false);
        }
    }

    public static void drawHeroName(Graphics graphics, Hero hero, int x, int y, int anchor) {
        display.drawText(graphics, hero.name, x, y, anchor, textColorsCream, true);
    }

    public static void drawEquipmentCompare(Graphics graphics, Hero hero, Equipment equipped, Equipment selected) {
        int labelX = selectionOffset + 86;
        int top = 87;
        int boxX = labelX + 30;
        int boxWidth = 48;
        int boxHeight = 12;
        int rowStep = 14;
        // Seven labels and value boxes, 14 pixels apart from y 87.
        String[] labels = {"\u4f4e\u653b", "\u9ad8\u653b", "\u751f\u547d", "\u9632\u5fa1", "\u66b4\u51fb", "\u547d\u4e2d",
                "\u95ea\u907f"};
        for (int i = 0; i < labels.length; i++) {
            display.drawText(graphics, labels[i], labelX, top + i * rowStep, Display2.anchorTopLeft, textColorsNormal,
                    true);
        }
        for (int i = 0; i < 7; i++) {
            drawFramedBox(graphics, boxColors, true, boxX, top + i * rowStep, boxWidth, boxHeight);
        }
        // With nothing selected, a fresh Equipment supplies the values.
        if (selected == null) {
            selected = new Equipment();
        }
        // Eight values are built, including the first resistance, but the loops below draw only
        // the first seven.
        int[] selectedStats = {selected.minAttack, selected.maxAttack, selected.hpBonus, selected.defenseBonus,
                selected.critRate / 100, selected.dodgeRate, selected.hitRate / 100,
                selected.resistances != null && selected.resistances.length != 0 ? selected.resistances[0] : 0};
        int[] equippedStats = null;
        if (equipped != null) {
            equippedStats = new int[]{equipped.minAttack, equipped.maxAttack, equipped.hpBonus, equipped.defenseBonus,
                    equipped.critRate / 100, equipped.dodgeRate, equipped.hitRate / 100,
                    equipped.resistances != null && equipped.resistances.length != 0 ? equipped.resistances[0] : 0};
        }
        // Without an equipped item, the raw values are drawn one pixel higher. Otherwise the
        // signed difference is drawn: selected 12 against equipped 15 shows "-3", and equal values
        // show "+0".
        for (int i = 0; i < 7; i++) {
            if (equippedStats == null) {
                drawNumber(graphics, "" + selectedStats[i], boxX + 24, top + i * rowStep + 6 - 1, 3);
            } else {
                drawNumber(graphics, "" + (selectedStats[i] - equippedStats[i] >= 0 ? "+" : "-")
                        + Math.abs(selectedStats[i] - equippedStats[i]), boxX + 24, top + i * rowStep + 6, 3);
            }
        }
    }

    public static void drawEquipmentInfo(Graphics graphics, Hero hero, Equipment item) {
        int panelX = selectionOffset + 10;
        drawFrame(graphics, panelX, 190, 156, 59);
        int innerX = panelX + 3;
        int labelX = innerX + 9;
        // The level label is vertically centred in the row below the frame top: 193 + lineSpacing
        // / 2.
        int labelY = 193 + lineSpacing / 2;
        display.drawText(graphics, "\u7b49\u7ea7", labelX, labelY, Display2.anchorMiddleLeft, textColorsGold, true);
        int levelBoxX = panelX + 39;
        drawFramedBox(graphics, boxColors, true, levelBoxX, 196, 39, 12);
        drawNumber(graphics, String.valueOf(hero.level), levelBoxX + 19, 202, 3);
        int goldIconX = panelX + 81;
        Image goldIcon = Game.loadImage("/ui_21.png");
        display.drawImage(goldIcon, Display2.getTransform(false, false), goldIconX, 202, 6);
        int goldBoxX = panelX + 102;
        drawFramedBox(graphics, boxColors, true, goldBoxX, 196, 42, 12);
        drawNumber(graphics, String.valueOf(Game.inventory.getGold()), goldBoxX + 21, 202, Display2.anchorCenter);
        int descHeight = 36;
        // Description area 150x36. Its line count is the box height divided by lineHeight, for
        // example 2 lines at 16 pixels.
        drawTextBox(graphics, innerX, 211, 150, descHeight);
        graphics.setColor(GameUi.textColor);
        int lines = descHeight / Display2.lineHeight;
        // The text is centred on the box (innerX + 75, 211 + 18). A null item passes null text,
        // which draws nothing.
        drawScrollingText(graphics, item != null ? item.subtitle : null, innerX + 75, 229, 142, 3, lines);
    }

    public static void drawTextBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(fillColor);
        // Fills inside the 1-pixel frame, then draws a single-colour thick frame over the edge.
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        drawThickFrame(graphics, frameColorsSingle, 1, x, y, w, h);
    }

    /**
     * Two bevel passes, bevel and bevel + 1, double the diagonal corners. The Graphics colour is
     * restored afterwards.
     */
    public static void drawThickBevel(Graphics graphics, int color, int bevel, int x, int y, int w, int h) {
        int savedColor = graphics.getColor();
        drawBeveledRect(graphics, color, bevel, x, y, w, h);
        drawBeveledRect(graphics, color, bevel + 1, x, y, w, h);
        graphics.setColor(savedColor);
    }

    public static void drawThickFrame(Graphics graphics, int[] colors, int bevel, int x, int y, int w, int h) {
        int layers = colors.length;
        // One doubled-corner ring per colour, each one pixel further in.
        for (int layer = 0; layer < layers; layer++) {
            drawThickBevel(graphics, colors[layer], bevel, x + layer, y + layer, w - layer * 2, h - layer * 2);
        }
    }

    public static void drawThickFramedBox(Graphics graphics, int[] colors, int bevel, int x, int y, int w, int h,
            boolean fill) {
        drawThickFrame(graphics, colors, bevel, x, y, w, h);
        int layers = colors.length;
        // Unlike drawFramedBox, the fill starts inside every ring, "layers" pixels in, using the
        // last colour.
        display.fillBox(graphics, x + layers, y + layers, w - 2 * layers, h - 2 * layers, fill, colors[layers - 1]);
    }

    private static void drawTooltipBox(Graphics graphics, int x, int y, int w, int h, int anchor) {
        computeOrigin(x, y, w, h, anchor);
        int left = originX;
        int top = originY;
        // Dark fill inside a border whose corners are left open by 2 pixels; corner images then
        // fill those gaps.
        graphics.setColor(3029303);
        graphics.fillRect(left + 1, top + 1, w - 2, h - 2);
        drawInsetBorder(graphics, left, top, w, h, 10527649, 2);
        drawCorners(graphics, Game.loadImage("/ui_26.png"), left, top, w, h);
    }

    private static void drawCorners(Graphics graphics, Image corner, int x, int y, int w, int h) {
        // One corner image mirrored to all four corners. The anchors (top plus right, bottom plus
        // left, bottom plus right) put each copy flush with its corner.
        display.drawImage(corner, 0, x, y, Display2.anchorTopLeft);
        display.drawImage(corner, Display2.getTransform(true, false), x + w, y, 8 | 0x10);
        display.drawImage(corner, Display2.getTransform(false, true), x, y + h, 4 | 0x20);
        display.drawImage(corner, Display2.getTransform(true, true), x + w, y + h, 8 | 0x20);
    }

    public static void drawEquipCandidates(Graphics graphics, int rows, int cols, int scroll, int cursor, int slotType,
            Equipment[] items, int blink, Equipment selected) {
        int titleX = selectionOffset + 5;
        String[] slotNames = {"\u6b66\u5668", "\u94e0\u7532", "\u9774\u5b50", "\u9970\u54c1"};
        drawFrame(graphics, titleX, 178, 75, 21);
        // slotType picks one of four slot names, so it must be 0 to 3.
        display.drawText(graphics, slotNames[slotType], titleX + 37, 189, 3, buttonColors, true);
        int gridX = selectionOffset + 5;
        int gridTop = 201;
        int cellSize = 19;
        drawFrame(graphics, gridX, gridTop, 166, 45);
        // Candidate grid with 19-pixel cells and counts. Its own pointer and tooltip are off; both
        // are drawn here instead.
        drawItemGrid(graphics, gridX + 4, 203, items, true, scroll, cursor, true, -1, rows, cols, cellSize, cellSize,
                blink, false, (byte) 0, false);
        if (selected != null) {
            // While the cursor is in the first row, the tooltip hangs down from y 223 (top plus
            // centre). Otherwise it sits with its bottom at y 219 (bottom plus centre), centred at
            // x 120.
            if (cursor < cols) {
                drawTooltip(graphics, selected.name + " " + selected.subtitle, 120, 223, 166, 17, 1);
            } else {
                drawTooltip(graphics, selected.name + " " + selected.subtitle, 120, 219, 166, 33, 1);
            }
        }
        Image pointer = Game.loadImage("/ui_171.png");
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // The pointer goes on the visible cell matching the cursor, and only while blink
                // is positive.
                if (cursor >= 0 && cursor - scroll * cols == row * cols + col && blink > 0 && cursor >= 0) {
                    display.drawImage(pointer, Display2.getTransform(false, false), gridX + 4 + col * cellSize + 5,
                            203 + row * cellSize + 18 - 5, 24);
                }
            }
        }
    }

    public static void drawTooltip(Graphics graphics, String text, int x, int y, int width, int anchor, int lines) {
        int textColor = 16777124;
        int padding = 3;
        // Three pixels of padding top and bottom. For 2 lines at 16 pixels, the box is 38 tall.
        int height = 6 + lines * Display2.lineHeight;
        computeOrigin(x, y, width, height, anchor);
        int left = originX;
        int top = originY;
        drawTextBox(graphics, left, top, width, height);
        // Sets the Graphics colour before the text, since drawScrollingText passes no colour of
        // its own.
        graphics.setColor(textColor);
        drawScrollingText(graphics, text, left + padding, top + padding, width - padding * 2, 0, lines);
    }

    public static void drawPopupMenu(Graphics graphics, int selected, String title, String[] options,
            HintDialog dialog) {
        int charWidth = Display2.fontWidth;
        // Rows are at least 18 pixels even with a smaller font.
        int rowHeight = Math.max(Display2.lineHeight, 18);
        int maxLength = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i].length() > maxLength) {
                maxLength = options[i].length();
            }
        }
        // The title only contributes to the width here; it is not drawn.
        if (title != null && title.length() > maxLength) {
            maxLength = title.length();
        }
        // Width fits the longest string plus 16 pixels, with a minimum of 80. For 4 characters at
        // 12 pixels, 64 is raised to 80. With three 18-pixel rows, the menu is 72 tall and centred
        // at (80, 124).
        int menuWidth = Math.max(charWidth * maxLength + 16, 80);
        int menuHeight = rowHeight * options.length + 18;
        int menuX = (240 - menuWidth) / 2;
        int menuY = (320 - menuHeight) / 2;
        drawThickFramedBox(graphics, panelColors, 1, menuX, menuY, menuWidth, menuHeight, true);
        int lineColor = 16770660;
        int innerColor = 7939606;
        int innerX = menuX + 6;
        int innerY = menuY + 7;
        int innerWidth = menuWidth - 12;
        int innerHeight = menuHeight - 14;
        // Inner panel inset by 6 pixels horizontally and 7 vertically, filled and then outlined.
        display.fillBox(graphics, innerX + 1, innerY + 1, innerWidth - 2, innerHeight - 2, true, innerColor);
        drawBeveledRect(graphics, lineColor, 1, innerX, innerY, innerWidth, innerHeight);
        for (int i = 0; i < options.length; i++) {
            boolean isSelected = i == selected;
            // Only the selected row gets an active label box behind its text. All option text is
            // centred at x 120.
            if (isSelected) {
                drawLabelBox(graphics, menuX + 8, menuY + 9 + i * rowHeight, innerWidth - 4, rowHeight,
                        Display2.anchorTopLeft, true);
            }
            display.drawText(graphics, options[i], 120, menuY + 9 + i * rowHeight + rowHeight / 2, 3,
                    isSelected ? textColorsSelected : textColorsNormal, false);
        }
    }

    /**
     * Tri-colour thick framed box with doubled corners.
     */
    public static void drawDialogFrame(Graphics graphics, int x, int y, int w, int h, int style) {
        drawThickFramedBox(graphics, frameColorsTri, 1, x, y, w, h, true);
    }

    public static void drawShopItemDialog(Graphics graphics, String name, int page, int pages, int price,
            boolean selling, int frame) {
        drawFramedBox(graphics, panelColors2, true, 52, 110, 136, 100);
        int rowHeight = Math.max(24, Display2.lineHeight);
        display.fillGradientRect(graphics, 61, 120, 118, rowHeight, frameColors1, true);
        // Names narrower than 114 pixels are centred. Longer names scroll left inside the
        // 118-pixel bar, timed by frame.
        if (Display2.font.stringWidth(name) < 114) {
            display.drawText(graphics, name, 120, 120 + rowHeight / 2, 3, buttonColors);
        } else {
            int textY = 120 + (rowHeight - Display2.fontHeight) / 2;
            graphics.setColor(buttonColors[0]);
            drawScrollingLine(graphics, name, 61, textY, 118, Display2.lineHeight, frame, true);
        }
        display.fillGradientRect(graphics, 100, 154, 40, 13, frameColors2, true);
        // Page arrows, centred at x 120, are hidden on the first and last page.
        drawSideArrows(graphics, 6, 240 / 2, 153, 60, 0x10 | 1, page != 1, page != pages);
        String pageText = "" + page + "/" + pages;
        drawBigDigits(graphics, pageText, 240 / 2, 160, 1 | 2);
        display.fillGradientRect(graphics, 96, 176, 61, 13, frameColors2, true);
        String priceText = "" + price;
        drawBigDigits(graphics, priceText, 240 / 2 + 6, 182, 1 | 2);
        Image goldIcon = Game.loadImage("/ui_21.png");
        display.drawImage(goldIcon, 0, 240 / 2 - 46, 182, 4 | 2);
        // The left button label depends on "selling"; the right button is label 1.
        drawSoftButtons(graphics, selling ? (byte) 10 : (byte) 9, (byte) 1, 54, 208, 132);
    }

    public static void drawStatChanges(Graphics graphics, Hero hero, String[] values, boolean compact,
            boolean withButton) {
        String[] labels = {"\u4f4e\u653b", "\u9ad8\u653b", "\u751f\u547d", "\u7cbe\u6c14", "\u9632\u5fa1", "\u66b4\u51fb",
                "\u547d\u4e2d", "\u95ea\u907f", "\u6297\u6027"};
        // Values equal to the string "0" are hidden. The panel grows 13 pixels per shown row, plus
        // 10 when there is a button. values must have at least nine entries, one per label.
        int shown = 0;
        for (int i = 0; i < values.length; i++) {
            if (!values[i].equals("0")) {
                shown++;
            }
        }
        int rowHeight = 13;
        int panelWidth = 100;
        int panelHeight = 38 + shown * rowHeight + (withButton ? 10 : 0);
        int panelX = 70;
        // The panel sits two fifths of the way down the free space. With 3 rows and a button, it
        // is 87 tall, and (320 - 87) * 2 / 5 = 93.
        int panelY = (320 - panelHeight) * 2 / 5;
        drawDialogFrame(graphics, panelX, panelY, panelWidth, panelHeight, 0);
        drawFrame(graphics, 74, panelY + 5, 92, panelHeight - 10);
        if (withButton) {
            drawSoftButtons(graphics, (byte) 11, (byte) 1, panelX, panelY + panelHeight, panelWidth);
        }
        // Name bar centred at x 120; the hero name is centred on it.
        drawLabelBar(graphics, 120, panelY + 18, 80, 3, false);
        display.drawText(graphics, hero.name, 120, panelY + 18, Display2.anchorCenter, buttonColors);
        int rowY = panelY + 28;
        for (int i = 0; i < labels.length; i++) {
            // Shown rows are packed without gaps, in label order. Values are right-anchored at x
            // 160.
            if (!values[i].equals("0")) {
                display.drawText(graphics, labels[i], 80, rowY, 0, buttonColors);
                drawBigDigits(graphics, values[i], 160, rowY + 4, 24);
                rowY += rowHeight;
            }
        }
    }

    public static void drawGiftList(Graphics graphics, int selected, int scroll, int rowCount, int visibleRows) {
        // Redraws the backdrop and menu frame itself, so it can be called alone each frame.
        drawBackground(graphics);
        drawMenuScreen(graphics, (byte) 3, (byte) 8, (byte) 2);
        int panelX = selectionOffset + 6;
        drawFrame(graphics, panelX, 84, 162, 162);
        display.drawText(graphics, "\u6253\u5f00\u7a0b\u5ea6", 140, 96, Display2.anchorMiddleRight, buttonColors, true);
        // Progress text "bought/total", with a matching stat bar below it.
        int opened = Game.countGiftsBought();
        int packCount = Game.giftPacks.length;
        drawNumber(graphics, opened + "/" + packCount, 142, 96, Display2.anchorMiddleLeft);
        drawStatBar(graphics, (byte) 0, opened, packCount, 120, 105, 146, Display2.anchorTopCenter);
        int rowX = selectionOffset + 11;
        int listTop = 117;
        int rowWidth = 143;
        int rowHeight = 28;
        int rowStep = 30;
        Image tick = Game.loadImage("/ui_41.png");
        Image pointer = Game.loadImage("/ui_171.png");
        int pointerX = rowX + 5;
        // Rows are 28 tall and 30 apart. Rows past rowCount still get an empty card.
        for (int i = 0; i < visibleRows; i++) {
            int rowY = listTop + i * rowStep;
            drawFramedBox(graphics, cardColors, true, rowX, rowY, rowWidth, rowHeight);
            int index = i + scroll;
            // The selected row is outlined and gets the pointer, right-anchored at pointerX.
            if (selected == index) {
                display.fillBox(graphics, rowX, rowY, rowWidth, rowHeight, false, 16770660);
                display.drawImage(pointer, Display2.getTransform(false, false), pointerX, rowY + rowHeight - 5,
                        Display2.anchorTopRight);
            }
            if (index < rowCount) {
                graphics.setColor(8873111);
                String title = Game.giftPacks[index];
                display.drawText(graphics, title, rowX + 71, rowY + 14, Display2.anchorCenter);
                // Bought packs show a tick at the row's right end.
                if (Game.giftBought[index]) {
                    display.drawImage(tick, Display2.getTransform(false, false), rowX + rowWidth - 4, rowY + 14,
                            Display2.anchorMiddleRight);
                }
            }
        }
        // The selected index, not the scroll row, places the thumb.
        drawScrollBar(graphics, selected, rowCount, rowX + rowWidth + 2, listTop, rowStep * visibleRows - 2);
    }

    public static void drawGiftDetail(Graphics graphics, int pack, int cursor, int scroll, Equipment[] items,
            int bonusGold, int rows, int cols) {
        drawBackground(graphics);
        drawMenuScreen(graphics, (byte) 3, (byte) 9, (byte) 2);
        int panelX = selectionOffset + 6;
        drawFrame(graphics, panelX, 84, 162, 162);
        int x = selectionOffset + 6;
        int y = 84;
        int width = 162;
        drawFrame(graphics, x, y, width, 162);
        x += 10;
        y += 15;
        int centerX = panelX + 81;
        // Heading is the pack name with a fixed suffix, centred near the top of the frame.
        String heading = Game.giftPacks[pack] + "\u5305\u542b\uff1a";
        display.drawText(graphics, heading, centerX, y, Display2.anchorCenter, highlightColors, true);
        y += 16;
        // blink is fixed at 1, so the cursor cell is always highlighted and the pointer always
        // shown.
        drawItemGrid(graphics, x, y, items, true, scroll, cursor, true, 10, rows, cols, -1, -1, 1, true, (byte) 0, true);
        int bonusX = selectionOffset + 6 + (width >> 1);
        int rowY = 192;
        String bonus = "\u53e6\u9644\u8d60" + bonusGold + '\u91d1';
        display.drawText(graphics, bonus, bonusX, rowY, Display2.anchorCenter, highlightColors, true);
        rowY += 20;
        // Label x is 32 + 6 + (65 >> 1) = 70; the value box starts 57 pixels further right.
        int labelX = selectionOffset + 6 + (162 - 97 >> 1);
        display.drawText(graphics, "\u9700\u8981\u7b49\u7ea7", labelX, rowY, Display2.anchorMiddleLeft, textColorsGold,
                true);
        int boxHeight = 12;
        labelX += 57;
        int boxY = rowY - (boxHeight >> 1);
        int boxWidth = 40;
        drawFramedBox(graphics, boxColors, true, labelX, boxY, boxWidth, boxHeight);
        int valueX = labelX + (boxWidth >> 1);
        int valueY = boxY + (boxHeight >> 1);
        // Entry [0][0] of the pack's price table is shown as the required level and [1][0] as
        // the price.
        drawNumber(graphics, String.valueOf(Game.giftRequirements[pack][0][0]), valueX, valueY, Display2.anchorCenter);
        valueY += 20;
        // Price row 20 pixels below the level row. valueY is moved up 6 pixels for the box's top
        // edge and back down to its centre for the number.
        int priceX = selectionOffset + 6 + 46;
        display.drawText(graphics, "\u4ef7\u683c", priceX, valueY, Display2.anchorMiddleLeft, textColorsGold, true);
        priceX += 30;
        valueY -= 6;
        drawFramedBox(graphics, boxColors, true, priceX, valueY, 40, 12);
        priceX += 20;
        valueY += 6;
        drawNumber(graphics, String.valueOf(Game.giftRequirements[pack][1][0]), priceX, valueY, Display2.anchorCenter);
    }

    public static void drawChoiceMenu(Graphics graphics, int[] choices, String[] labels, int selected) {
        int margin = 33;
        int menuX = selectionOffset + margin;
        // Menu width is 176 - 66 = 110, starting 33 pixels into the panel.
        int menuWidth = screenWidth - 66;
        int itemX = menuX + 4;
        int itemWidth = menuWidth - 8;
        int itemStep = 22;
        // Items are 22 pixels apart, with 18 pixels of padding in total. For 3 choices, the menu
        // is 81 tall and centred in the 186-pixel band: y = 78 + 52 = 130.
        int menuHeight = itemStep * choices.length - 3 + 18;
        int menuY = 78 + (186 - menuHeight) / 2;
        int itemY = menuY + 10;
        drawOrnateFrame(graphics, menuX, menuY, menuWidth, menuHeight);
        for (int i = 0; i < choices.length; i++) {
            drawLabelBar(graphics, itemX, itemY + itemStep * i, itemWidth, 0, i == selected);
            int[] colors = {15524267, 341352};
            // choices holds indexes into labels, so the same labels can be shown in any order or
            // subset.
            display.drawText(graphics, labels[choices[i]], 120, itemY + itemStep * i + 9, Display2.anchorCenter, colors);
        }
    }

    /**
     * Fill, then edges, then corners, so the corner pieces cover the ends of the edges.
     */
    public static void drawOrnateFrame(Graphics graphics, int x, int y, int w, int h) {
        Image image = Game.loadImage("/ui_105.png");
        drawOrnateFill(image, graphics, x, y, w, h);
        drawOrnateEdges(image, graphics, x, y, w, h);
        drawOrnateCorners(image, graphics, x, y, w, h);
    }

    public static void drawOrnateFill(Image image, Graphics graphics, int x, int y, int w, int h) {
        // Tiles the 10x10 piece at (10, 5) of the ornate image into the interior. A new Image is
        // cut on each call.
        tileImageFill(graphics, Image.createImage(image, 10, 5, 10, 10, Display2.getTransform(false, false)), x + 1,
                y + 1, w - 2, h - 2);
    }

    public static void drawOrnateEdges(Image image, Graphics graphics, int x, int y, int w, int h) {
        // Top edge piece cut from (10, 0). It is tiled across the top and, flipped vertically,
        // across the bottom (anchor 36, bottom plus left, at y + h).
        Image horizontal = Image.createImage(image, 10, 0, 10, 10, Display2.getTransform(false, false));
        int columns = w / horizontal.getWidth() + 1;
        // The clip leaves out one pixel column at each side for the corners.
        Display2.setClip(graphics, x + 1, y, w - 2, h);
        for (int i = 0; i < columns; i++) {
            display.drawRegion(horizontal, 0, 0, horizontal.getWidth(), horizontal.getHeight(),
                    Display2.getTransform(false, false), x + i * horizontal.getWidth(), y, 20);
            display.drawRegion(horizontal, 0, 0, horizontal.getWidth(), horizontal.getHeight(),
                    Display2.getTransform(false, true), x + i * horizontal.getWidth(), y + h, 36);
        }
        resetClip();
        // Side piece cut from (0, 5). It is drawn on the left, and mirrored with a right anchor at
        // x + w.
        Image vertical = Image.createImage(image, 0, 5, 10, 10, Display2.getTransform(false, false));
        int rows = h / horizontal.getHeight();
        Display2.setClip(graphics, x, y + 1, w, h - 2);
        for (int i = 0; i < rows; i++) {
            display.drawRegion(vertical, 0, 0, horizontal.getWidth(), horizontal.getHeight(),
                    Display2.getTransform(false, false), x, y + i * vertical.getHeight(), 20);
            display.drawRegion(vertical, 0, 0, horizontal.getWidth(), horizontal.getHeight(),
                    Display2.getTransform(true, false), x + w, y + i * vertical.getHeight(), 24);
        }
        resetClip();
    }

    public static void drawOrnateCorners(Image image, Graphics graphics, int x, int y, int w, int h) {
        // The top-left quarter of the ornate image is the corner. It is mirrored horizontally,
        // vertically, or both for the other three corners.
        Image corner = Image.createImage(image, 0, 0, image.getWidth() / 2, image.getHeight() / 2,
                Display2.getTransform(false, false));
        display.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), Display2.getTransform(false, false),
                x, y, 20);
        display.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), Display2.getTransform(true, false),
                x + w, y, 24);
        display.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), Display2.getTransform(false, true),
                x, y + h, 36);
        display.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), Display2.getTransform(true, true),
                x + w, y + h, 40);
    }

    public static void drawEntryList(Graphics graphics, String title, int selected, boolean[] plain, String[] labels,
            String[] names, int frame) {
        int panelWidth = 160;
        int panelX = selectionOffset + (screenWidth - panelWidth) / 2;
        int itemWidth = 100;
        int itemX = panelX + 30;
        int listTop = 114;
        int itemHeight = 34;
        int itemStep = 44;
        drawMenuScreen(graphics, (byte) 4, (byte) 0, (byte) 2);
        drawFrame(graphics, panelX, 84, panelWidth, 162);
        int[] titleColors = {15524267, 341352};
        display.drawText(graphics, title, 120, 96, Display2.anchorCenter, titleColors);
        // plain[i] shows only the centred name. Other entries clip the name to the item box and
        // add the label digits at its bottom.
        for (int i = 0; i < labels.length; i++) {
            boolean isSelected = selected == i;
            int itemY = listTop + i * itemStep;
            drawFramedBox(graphics, new int[]{12870915, 1575178}, true, itemX, itemY, itemWidth, itemHeight);
            int[] colors = isSelected ? new int[]{16770660, 76578} : new int[]{6160103, 76578};
            itemY += 2;
            if (plain[i]) {
                display.drawText(graphics, names[i], itemX + 50, itemY + 17, Display2.anchorCenter, colors);
            } else {
                Display2.setClip(graphics, itemX, itemY, itemWidth, itemHeight);
                // Names under 100 pixels are centred. Longer names are left-aligned and cut by the
                // clip when not selected, and scroll when selected.
                if (Display2.font.stringWidth(names[i]) < 100) {
                    display.drawText(graphics, names[i], itemX + 50, itemY, Display2.anchorTopCenter, colors);
                } else if (!isSelected) {
                    display.drawText(graphics, names[i], itemX, itemY, Display2.anchorTopLeft, colors);
                } else {
                    graphics.setColor(colors[0]);
                    drawScrollingLine(graphics, names[i], itemX, itemY, itemWidth, Display2.lineHeight, frame, true);
                }
                resetClip();
                // Anchor 33 puts the label's bottom-centre just inside the item's bottom edge.
                drawNumber(graphics, labels[i], itemX + 50, itemY + itemHeight - 2, 33);
            }
        }
        int selectedY = listTop + selected * itemStep;
        // A rotating gradient border around the selected item, its phase driven by frame.
        drawMarquee(graphics, itemX, selectedY, itemWidth, itemHeight, 4, iconColors, frame);
        Image pointer = Game.loadImage("/ui_171.png");
        display.drawImage(pointer, Display2.getTransform(false, false), itemX + 5, selectedY + itemHeight - 5, 24);
    }

    // Single line of text that scrolls left through a clip area, 4 pixels per frame.
    public static void drawScrollingLine(Graphics graphics, String text, int x, int y, int w, int h, int frame,
            boolean loop) {
        // The text holds at x until the offset reaches the area width. After that, textX = right -
        // offset % (w + text width). At offset w this also gives x, so there is no jump. For w =
        // 98 and a 150-pixel text, frame 30 gives offset 120 and textX = x - 22. Each cycle ends
        // with the text re-entering from the right edge.
        int offset = frame * 4;
        Display2.setClip(graphics, x, y, w, h);
        int right = x + w;
        int textX;
        if (offset < w) {
            textX = x;
        } else {
            textX = right - offset % (w + Display2.font.stringWidth(text));
        }
        display.drawText(graphics, text, textX, y, Display2.anchorTopLeft);
        Display2.resetClip(graphics);
    }

    public static void drawActionGuide(Graphics graphics, int action) {
        int centerX = 120;
        int centerY = 141;
        Image image = Game.loadImage("/ui_action.png");
        display.drawImage(image, Display2.getTransform(false, false), centerX, centerY, Display2.anchorCenter);
        // The sprite base is reset to (120, 171) each call. Actions 2 to 6 then shift it 38 pixels
        // right, up, left or down, or 76 down; any other action keeps it at the base.
        actionSprite.posX = 120;
        actionSprite.posY = 171;
        int offsetX = 0;
        int offsetY = 0;
        switch (action) {
            case 2:
                offsetX = 38;
                break;
            case 3:
                offsetY = -38;
                break;
            case 4:
                offsetX = -38;
                break;
            case 5:
                offsetY = 38;
                break;
            case 6:
                offsetY = 76;
                break;
            default:
                break;
        }
        actionSprite.draw(graphics, offsetX, offsetY);
        // Advances one frame per call.
        actionSprite.advanceFrame();
    }

    public static void drawSkillSelect(Graphics graphics, Hero hero, Equipment[] skills, int cursor, int scroll,
            int visibleRows, int frame) {
        drawFrame(graphics, 50, 65, 140, 190);
        // Anchor 17 (top plus centre) centres the title bar at x 120.
        drawLabelBar(graphics, 120, 69, 75, 17, false);
        display.drawText(graphics, "\u9009\u62e9\u6280\u80fd", 120, 78, 3, buttonColors, true);
        int listTop = 89;
        int listX = 53;
        int rowWidth = 123;
        int rowHeight = 22;
        int rowStep = 23;
        for (int i = 0; i < visibleRows; i++) {
            drawParchment(graphics, listX, listTop + rowStep * i, rowWidth, rowHeight);
            int index = scroll + i;
            if (index < skills.length) {
                boolean isSelected = index == cursor;
                int highlight = isSelected ? frame : -1;
                drawItemSlot(graphics, 54, listTop + rowStep * i + 2, skills[index], highlight);
                // Names are clipped to 104 pixels. Only the selected row scrolls a name that is
                // 104 pixels or wider.
                Display2.setClip(graphics, 71, listTop + rowStep * i, 104, 22);
                int textColor = isSelected ? 11936512 : 3029303;
                if (isSelected && Display2.font.stringWidth(skills[index].name) >= 104) {
                    drawScrollingLine(graphics, skills[index].name, 74,
                            listTop + rowStep * i + 11 - Display2.lineHeight / 2, 98, Display2.lineHeight, frame, false);
                } else {
                    display.drawText(graphics, skills[index].name, 74, listTop + rowStep * i + 11, 6, textColor);
                }
                resetClip();
            }
        }
        drawFrame(graphics, 53, 181, 134, 45);
        int descHeight = 41;
        drawTooltipBox(graphics, 56, 183, 128, descHeight, 0);
        // Lines shown are 41 / lineHeight, for example 2 at 16 pixels. Anchor 3 centres the text
        // block on the description box.
        int lines = descHeight / Display2.lineHeight;
        graphics.setColor(16115891);
        drawScrollingText(graphics, skills[cursor].subtitle, 120, 203, 124, 3, lines);
        Image pointer = Game.loadImage("/ui_171.png");
        display.drawImage(pointer, Display2.getTransform(false, false), 60,
                listTop + rowStep * (cursor - scroll) + 3 + 16 - 5, 24);
        drawScrollBar(graphics, cursor, skills.length, 177, 88, 89);
        drawSoftButtons(graphics, (byte) 12, (byte) 2, 50, 255, 141);
        String valueText = "";
        String labelText = "";
        // Cost type 0 shows abs(grip * maxMp / 100 + spRecover) against current mp; for grip 10,
        // maxMp 200 and spRecover 5, that is 25. Type 1 does the same with rage fields. Other
        // types leave both strings empty.
        if (skills[cursor].costType == 0) {
            labelText = "\u7cbe\u6c14";
            valueText = "" + Math.abs(skills[cursor].grip * hero.maxMp / 100
                    + skills[cursor].spRecover) + "/" + hero.mp;
        } else if (skills[cursor].costType == 1) {
            labelText = "\u6012\u6c14";
            valueText = "" + Math.abs(skills[cursor].slot * hero.maxRage / 100 + skills[cursor].crit)
                    + "/" + hero.rage;
        }
        // Anchor 10 (right plus vertical centre) ends the label at x 110; the value starts at x
        // 111.
        display.drawText(graphics, labelText, 110, 234, 10, buttonColors, true);
        drawBigDigits(graphics, valueText, 111, 234, Display2.anchorMiddleLeft);
    }

    public static void drawItemPopup(Graphics graphics, int scroll, int cursor, Equipment[] items, int rows, int cols,
            int frame, boolean usable) {
        // The box is sized from the grid. For 5 columns and 3 rows, the inner area is 110x60 and
        // the box 122x86, centred at (59, 117).
        int innerWidth = cols * 20 + 10;
        int innerHeight = rows * 20;
        int boxWidth = innerWidth + 12;
        int boxHeight = innerHeight + 12 + 14;
        int boxX = (240 - boxWidth) / 2;
        int boxY = (320 - boxHeight) / 2;
        drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
        drawParchment(graphics, boxX + 4, boxY + 3, boxWidth - 8, boxHeight - 22);
        drawSoftButtons(graphics, usable ? (byte) 12 : (byte) 9, (byte) 2, boxX, boxY + boxHeight, boxWidth + 1);
        // Counts are shown only when the items are usable.
        drawItemGrid(graphics, boxX + 6, boxY + 6, items, usable, scroll, cursor, true, 1, rows, cols, -1, -1, frame,
                true, (byte) 0, true);
    }

    public static void drawFramedImage(Graphics graphics, Image image, int x, int y, int anchor, boolean animate,
            AnimSprite sprite, int tick, int interval) {
        // The image is placed by its own size and anchor, then a two-colour thick frame is drawn
        // over its edge.
        computeOrigin(x, y, image.getWidth(), image.getHeight(), anchor);
        int left = originX;
        int top = originY;
        graphics.drawImage(image, left, top, Display2.anchorTopLeft);
        drawThickFrame(graphics, panelBorderColor, 1, left, top, image.getWidth(), image.getHeight());
        if (animate) {
            sprite.draw(graphics, 0, 0);
            // The sprite advances only on ticks divisible by interval, so interval must be
            // non-zero when animating.
            if (tick % interval == 0) {
                sprite.advanceFrame();
            }
        }
    }

    public static void drawColoredLine(Graphics graphics, int color, int x1, int y1, int x2, int y2) {
        // Restores the caller's colour, so surrounding drawing is unaffected.
        int savedColor = graphics.getColor();
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.setColor(savedColor);
    }

    /**
     * Light fill inset 2 pixels, with a two-colour thick frame.
     */
    public static void drawLightPanel(Graphics graphics, int x, int y, int w, int h) {
        display.fillBox(graphics, x + 2, y + 2, w - 4, h - 4, true, 11765339);
        drawThickFrame(graphics, panelBorderColor, 1, x, y, w, h);
    }

    public static void drawShopGrid(Graphics graphics, int scroll, int cursor, Equipment[] items, int rows, int cols,
            int frame, Equipment selected) {
        int gridWidth = cols * 20 + 4;
        int gridHeight = 124;
        // Grid width is cols * 20 + 4, centred in the panel with 10 pixels for the scroll bar. For
        // 6 columns that is 124, so gridX = 32 + 21 = 53.
        int gridX = selectionOffset + (screenWidth - gridWidth - 10) / 2;
        int gridY = 98;
        drawFrame(graphics, gridX - 4 - 4, 88, gridWidth + 18 + 8, 157);
        drawParchment(graphics, gridX, gridY, gridWidth, gridHeight);
        drawLabelBar(graphics, gridX, 223, gridWidth + 10, 0, false);
        int goldWidth = 63;
        int goldHeight = 14;
        Image goldIcon = Game.loadImage("/ui_21.png");
        display.drawImage(goldIcon, 0, gridX + 12, 225, Display2.anchorTopLeft);
        Image goldBox = Game.loadImage("/ui_16.png");
        display.drawImage(goldBox, 0, gridX + 38, 225, Display2.anchorTopLeft);
        // Shop grid without counts, using style 1 and a scroll bar 2 pixels to the right.
        drawItemGrid(graphics, gridX + 3, 101, items, false, scroll, cursor, true, 2, rows, cols, -1, -1, frame, true,
                (byte) 1, true);
        // Gold is centred on the 63x14 box image at gridX + 38.
        drawBigDigits(graphics, String.valueOf(Game.inventory.getGold()), gridX + 38 + goldWidth / 2,
                225 + goldHeight / 2 - 1, 3);
    }

    public static void drawSettings(Graphics graphics, int[] values, int row, int frame) {
        int panelWidth = 110;
        int panelX = selectionOffset + (screenWidth - panelWidth) / 2;
        int innerX = panelX + 5;
        int innerWidth = 100;
        int rowHeight = 18;
        int offX = 47;
        int onX = 75;
        int[] textColors = {15524267, 341352};
        int[] rowColors = {12870915, 1575178};
        drawFrame(graphics, panelX, 84, panelWidth, 162);
        drawLabelBar(graphics, innerX, 94, innerWidth, 0, true);
        display.drawText(graphics, "\u8bbe\u7f6e", 120, 103, 3, textColors, true);
        int volumeY = 151;
        drawFramedBox(graphics, rowColors, true, innerX, volumeY, innerWidth, rowHeight);
        display.drawText(graphics, "\u97f3\u91cf", innerX + 3, volumeY + 9, 6, textColors, true);
        int sliderOffset = 56;
        Image slider = Game.loadImage("/ui_111.png");
        // The slider track is the bottom half of the image. Its top half is drawn over it, 5
        // pixels per volume step; values[0] = 6 fills 30 pixels.
        display.drawRegion(slider, 0, slider.getHeight() / 2, slider.getWidth(), slider.getHeight() / 2,
                Display2.getTransform(false, false), panelX + sliderOffset, volumeY + 9, 6);
        display.drawRegion(slider, 0, 0, 5 * values[0], slider.getHeight() / 2, Display2.getTransform(false, false),
                panelX + sliderOffset, volumeY + 9, 6);
        // Only the row equal to "row" gets a moving marquee. The other row passes -1 and shows
        // none.
        drawMarquee(graphics, innerX, volumeY, innerWidth, rowHeight, 4, iconColors, row == 0 ? frame : -1);
        Image tick = Game.loadImage("/ui_41.png");
        int vibrateY = 199;
        drawFramedBox(graphics, rowColors, true, innerX, vibrateY, innerWidth, rowHeight);
        drawMarquee(graphics, innerX, vibrateY, innerWidth, rowHeight, 4, iconColors, row == 1 ? frame : -1);
        display.drawText(graphics, "\u9707\u52a8", innerX + 3, vibrateY + 9, 6, textColors, true);
        display.drawText(graphics, "\u5f00", innerX + onX, vibrateY + 9, 6, switchColors, true);
        display.drawText(graphics, "\u5173", innerX + offX, vibrateY + 9, 6, switchColors, true);
        // The tick sits 12 pixels right of the offX label when values[1] is 0, and right of the
        // onX label otherwise.
        display.drawImage(tick, 0, innerX + (values[1] == 0 ? offX : onX) + 12, vibrateY + 9, 6);
    }
}
