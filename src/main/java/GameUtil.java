/*
 * Image recolouring, fixed-point trigonometry, clamping and random helpers, text wrapping, small
 * array utilities, colour gradients and MIDI playback for a MIDP game, all as static members of
 * one class. Recoloured images are built either by reading an image's ARGB pixels and adding an
 * offset, or by reading raw PNG bytes, rewriting one chunk's RGB triplets in place, recomputing
 * that chunk's CRC and decoding the result. findDataOffset stores the chunk length in
 * pixelDataSize, which applyPixelFilter and loadFilteredImage then read, so the three must run in
 * that order on the same data. Sound calls share player, currentSoundId, looping and volume, so
 * playSound, resumeSound, setVolume and stopSound all act on one current MIDI player. wrapText and
 * getGradient keep results in the shared textLines vector and the cache table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameUtil {

    public static boolean verbose = false;

    /**
     * Byte length of the chunk found by the last findDataOffset call; applyPixelFilter loops over
     * this many bytes and loadFilteredImage uses it to place the new CRC, so it is only valid
     * right after findDataOffset on the same array.
     */
    public static int pixelDataSize = 0;

    /**
     * Quarter-wave sine in 1/256 units, one entry per 5 degrees: index 18 is 90 degrees with value
     * 256, and index 6 (30 degrees) is 127, close to 0.5 * 256.
     */
    public static final int[] sineTable = {
        0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256
    };
    /**
     * Seeded from the clock, so sequences differ between runs; randomRange and randomBelow both
     * draw from this one generator.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Scratch list reused by every wrapText call; it is cleared at the start of each call, so its
     * contents only reflect the latest wrap.
     */
    public static Vector textLines = new Vector();
    /**
     * Maps a gradient key string to its int array; entries are never removed, so each distinct
     * argument set stays in memory for the life of the class.
     */
    private static Hashtable cache = new Hashtable();
    public static boolean soundEnabled = false;
    /**
     * Id of the clip last requested, or -1; kept even while sound is off or the volume is zero so
     * resumeSound can replay it later.
     */
    public static int currentSoundId = -1;
    public static boolean looping = true;
    /**
     * The single MIDI player; null until loadMidi succeeds and again after stopSound closes it.
     */
    public static Player player;

    /**
     * Level passed to the player's VolumeControl, which takes 0 to 100; playSoundInternal treats 0
     * or less as silence.
     */
    public static int volume = 50;

    /**
     * Three parallel tables with 14 entries each; the entry at one index in each array belongs
     * together, so a change to one array must keep all three the same length and order.
     */
    public static final int[] levelIds = {10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 25, 28, 29, 31};
    public static final int[] levelWeights = {13, 6, 2, 8, 11, 12, 17, 10, 10, 3, 9, 1, 1, 10};
    public static final int[] categories = {1, 2, 0, 0, 3, 0, 0, 0, 0, 0, 0, 5, 0, 4};

    public static String label = "";
    public static String pendingText = null;
    /**
     * Read once when the class is first loaded, so a later property change is not seen.
     */
    public static String channelId = GameMIDlet.getProperty("Channel-ID");

    public static String payload = null;
    public static int gridWidth = 57;
    public static int frameDelay = 15;
    public static int maxLevel = 101;
    
    public static int mode = 0;
    public static boolean paused = false;

    private static final String[] models;
    private static final String[] appIds;

    static {
        models = new String[]{"X 835", "X 835"};
        appIds = new String[]{"106600000", "106600000"};
    }

    public static int tick = 0;
    public static int index = 0;
    public static boolean active = true;
    public static boolean running = true;

    public GameUtil() {
    }

    /**
     * Adds _flags to every non-zero ARGB pixel and leaves pixels equal to 0 at 0, so fully
     * transparent black stays transparent; returns null while Display2.ready is false.
     */
    public static Image tintImage(int _flags, Image image) {
        if (!Display2.ready) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int total = width * height;
        int[] src = new int[total];
        int[] dst = new int[total];

        // If getRGB fails, src stays all zeros and the result is a fully transparent image of the
        // same size.
        try {
            image.getRGB(src, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int index = 0; index < total; ++index) {
            // Plain int addition that wraps on overflow and carries between channels: 0x00112233 +
            // 0x80000000 gives 0x80112233, and 0x000000FF + 1 gives 0x00000100, so blue spills
            // into green.
            dst[index] = src[index] + (src[index] == 0 ? 0 : _flags);
        }

        // Passing true keeps the alpha byte of each summed value instead of forcing the pixels
        // opaque.
        return Image.createRGBImage(dst, width, height, true);
    }

    /**
     * Fills a new mutable image with the RGB colour, then runs it through tintImage with tint as
     * the offset; returns null when the display is not ready.
     */
    public static Image createFilledImage(int tint, int color, int width, int height) {
        Image tmp = Image.createImage(width, height);
        Graphics g = tmp.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return tintImage(tint, tmp);
    }

    /**
     * Same arithmetic as tintImage: offset is added to each non-zero pixel with int wrap-around
     * and zero pixels stay transparent.
     */
    public static Image applyColorOffset(int offset, Image image) {
        if (!Display2.ready) {
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int total = width * height;
        int[] src = new int[total];
        int[] dst = new int[total];

        try {
            image.getRGB(src, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int index = 0; index < total; ++index) {
            dst[index] = src[index] + (src[index] == 0 ? 0 : offset);
        }

        return Image.createRGBImage(dst, width, height, true);
    }

    public static Image createColorImage(int color, int width, int height) {
        return createColorImageSafe(color, width, height);
    }

    /**
     * Returns null either when the display is not ready or when building the image throws, so
     * callers must handle null in both cases.
     */
    private static Image createColorImageSafe(int color, int width, int height) {
        if (!Display2.ready) {
            return null;
        }

        Image result = null;
        try {
            result = createTintedImage(color, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static Image createTintedImage(int color, int width, int height) {
        Image tmp = Image.createImage(width, height);
        Graphics g = tmp.getGraphics();
        // The colour is split into its RGB part for the fill and its top byte, which tintImage
        // then adds to every non-zero pixel; for 0x80FF0000 the fill is 0xFF0000 and the offset is
        // 0x80000000.
        int rgb = color & 0xFFFFFF;
        int alpha = color & -16777216;
        g.setColor(rgb);
        g.fillRect(0, 0, width, height);
        Image result = tintImage(alpha, tmp);
        return result;
    }

    /**
     * Walks the PNG chunk list of raw file bytes and returns the offset of the data of the first
     * chunk whose type field equals the constant below, recording that chunk's length in
     * pixelDataSize; returns 0 when no chunk matches.
     */
    private static int findDataOffset(byte[] pngData) {
        // Starts at 33, the 8-byte signature plus the 25-byte header chunk (4 length, 4 type, 13
        // data, 4 CRC); each step adds the chunk's data length plus 12 for its length, type and
        // CRC fields, so a chunk of length 768 advances by 780.
        for (int offset = 33; offset < pngData.length; offset = (int) ((long) offset + bytesToInt32(pngData[offset], pngData[offset + 1], pngData[offset + 2], pngData[offset + 3]) + 12L)) {
            // bytesToInt32 can return a negative value when the first byte is 0x80 or more, so the
            // type is masked to an unsigned 32-bit value before comparing.
            if (((long) bytesToInt32(pngData[offset + 4], pngData[offset + 5], pngData[offset + 6], pngData[offset + 7]) & 0xFFFFFFFFL) == 1347179589L) {
                pixelDataSize = (int) bytesToInt32(pngData[offset], pngData[offset + 1], pngData[offset + 2], pngData[offset + 3]);
                return offset + 8;
            }
        }
        return 0;
    }

    /**
     * Big-endian join of four bytes, so bytes 0,0,3,0 give 768; the shifts run in int, so a first
     * byte of 0x80 or above gives a negative long.
     */
    public static long bytesToInt32(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xff) << 24) + ((b1 & 0xff) << 16) + ((b2 & 0xff) << 8) + (b3 & 0xff);
    }

    public static long bytesToInt24(byte b0, byte b1, byte b2) {
        return ((b0 & 0xff) << 16) + ((b1 & 0xff) << 8) + (b2 & 0xff);
    }

    /**
     * Loads a classpath resource fully into memory, returning null if an IOException occurs.
     */
    public static byte[] readResource(String resource) {
        byte[] result = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream is = resource.getClass().getResourceAsStream(resource);
            int read = 0;
            // Reads one byte per call until read returns -1 at end of stream.
            while ((read = is.read()) > -1) {
                bos.write(read);
            }
            result = bos.toByteArray();
            is.close();
            is = null;
            bos.close();
            bos = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads a PNG resource, recolours the RGB triplets of its matching chunk with applyPixelFilter
     * in the given mode and parameters, and decodes the edited bytes into an Image.
     */
    private static Image loadFilteredImage(String path, int mode, int param1, int param2, int param3) {
        byte[] data = readResource(path);
        // findDataOffset must run first because it sets pixelDataSize, which the filter and the
        // CRC step both rely on.
        int dataOffset = findDataOffset(data);
        applyPixelFilter(data, dataOffset, mode, param1, param2, param3);
        // The PNG CRC covers the 4-byte type field and the data, so it starts 4 bytes before the
        // data; it is rewritten right after the data so the edited chunk still passes the
        // decoder's CRC check.
        long crc32 = computeCrc32(data, dataOffset - 4, pixelDataSize + 4);
        writeInt32(data, dataOffset + pixelDataSize, crc32);
        Image result = Image.createImage(data, 0, data.length);
        return result;
    }

    /**
     * Overwrites patch.length bytes of the resource starting at offset, then decodes; no CRC is
     * recomputed, so the caller must supply bytes that keep the file valid.
     */
    public static Image loadPatchedImage(String path, int offset, byte[] patch) {
        byte[] data = readResource(path);
        for (int i = 0; i < patch.length; ++i) {
            data[i + offset] = patch[i];
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Builds the 256-entry lookup table for the standard reflected CRC-32 polynomial used by PNG;
     * entries are stored as unsigned values in longs.
     */
    private static long[] createCrcTable() {
        long[] table = new long[256];
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int j = 0; j < 8; ++j) {
                if ((crc & 1) == 1) {
                    crc = 0xEDB88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }
            table[i] = crc & 0xffffffffL;
        }
        return table;
    }

    /**
     * Table-driven CRC-32 over data[offset .. offset + length - 1], starting from all ones and
     * inverting at the end; the table is rebuilt on every call.
     */
    private static long computeCrc32(byte[] data, int offset, int length) {
        long crc = 4294967295L;
        long[] table = createCrcTable();
        for (int i = offset; i < offset + length; ++i) {
            // Masking with 255 keeps only the low byte, so a negative data byte still selects the
            // right table entry despite sign extension.
            crc = table[(int) ((crc ^ data[i]) & 255L)] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    /**
     * Maps an image type code to a loader: 0 is unfiltered, 1 grey, 2 to 4 blend toward white by
     * 1/3, 2/3 and the full amount, 5 to 7 blend toward black the same way, 8 inverts and 9
     * applies the fixed channel-mixing filter; any other type returns null.
     */
    public static Image loadImageByType(int type, String path) {
        switch (type) {
            case 0:
                return Game.loadImage(path);
            case 1:
                return loadFilteredImage(path, 4, 0, 0, 0);
            case 2:
                // Mode 1 with weight 1/3 toward white: a channel of 0 becomes (255 - 0) * 1 / 3 +
                // 0 = 85, and a channel of 255 stays 255.
                return loadFilteredImage(path, 1, 1, 3, 16777215);
            case 3:
                return loadFilteredImage(path, 1, 2, 3, 16777215);
            case 4:
                return loadFilteredImage(path, 1, 3, 3, 16777215);
            case 5:
                return loadFilteredImage(path, 1, 1, 3, 0);
            case 6:
                return loadFilteredImage(path, 1, 2, 3, 0);
            case 7:
                return loadFilteredImage(path, 1, 3, 3, 0);
            case 8:
                return loadFilteredImage(path, 3, 0, 0, 0);
            case 9:
                return loadFilteredImage(path, 12, 0, 0, 0);
        }
        return null;
    }

    /**
     * Rewrites pixelDataSize bytes from offset as consecutive R, G, B triplets in place; the
     * meaning of param1 to param3 depends on mode, and a mode not listed leaves the data
     * unchanged.
     */
    private static void applyPixelFilter(byte[] data, int offset, int mode, int param1, int param2, int param3) {
        int i;
        switch (mode) {
            // Maps each pixel's grey average into the range from the param1 colour to 255 per
            // channel: with param1 = 0xFF0000, red is always 255 and green and blue equal the
            // average.
            case 0:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int avg = ((data[offset + i] & 0xff) + (data[offset + i + 1] & 0xff) + (data[offset + i + 2] & 0xff)) / 3;
                    int r = param1 >> 16 & 0xff;
                    int g = param1 >> 8 & 0xff;
                    int b = param1 & 0xff;
                    data[offset + i] = (byte) ((255 - r) * avg / 255 + r);
                    data[offset + i + 1] = (byte) ((255 - g) * avg / 255 + g);
                    data[offset + i + 2] = (byte) ((255 - b) * avg / 255 + b);
                }
                break;
            // Moves each channel a fraction param1/param2 of the way to the param3 colour; with
            // param1 = 2, param2 = 3 and a black target, a channel of 150 becomes (0 - 150) * 2 /
            // 3 + 150 = 50.
            case 1:
                int targetR = param3 >> 16 & 0xff;
                int targetG = param3 >> 8 & 0xff;
                int targetB = param3 & 0xff;
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] & 0xff;
                    int g = data[offset + i + 1] & 0xff;
                    int b = data[offset + i + 2] & 0xff;
                    data[offset + i] = (byte) ((targetR - r) * param1 / param2 + r);
                    data[offset + i + 1] = (byte) ((targetG - g) * param1 / param2 + g);
                    data[offset + i + 2] = (byte) ((targetB - b) * param1 / param2 + b);
                }
                break;
            // Contrast around 128 by the factor (256 + param1)^2 / 65536; param1 = 0 keeps values,
            // and param1 = 64 gives factor about 1.56, so 200 becomes (102400 * 72 >> 16) + 128 =
            // 240 before clamping.
            case 2:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] & 0xff;
                    int g = data[offset + i + 1] & 0xff;
                    int b = data[offset + i + 2] & 0xff;
                    int nr = ((256 + param1) * (256 + param1) * (r - 128) >> 16) + 128;
                    int ng = ((256 + param1) * (256 + param1) * (g - 128) >> 16) + 128;
                    int nb = ((256 + param1) * (256 + param1) * (b - 128) >> 16) + 128;
                    data[offset + i] = (byte) clamp(nr, 0, 255);
                    data[offset + i + 1] = (byte) clamp(ng, 0, 255);
                    data[offset + i + 2] = (byte) clamp(nb, 0, 255);
                }
                break;
            // XOR with 255 inverts each channel, so 0x10 becomes 0xEF.
            case 3:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] ^ 255;
                    int g = data[offset + i + 1] ^ 255;
                    int b = data[offset + i + 2] ^ 255;
                    data[offset + i] = (byte) r;
                    data[offset + i + 1] = (byte) g;
                    data[offset + i + 2] = (byte) b;
                }
                break;
            case 4:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int avg = ((data[offset + i] & 0xff) + (data[offset + i + 1] & 0xff) + (data[offset + i + 2] & 0xff)) / 3;
                    data[offset + i] = (byte) avg;
                    data[offset + i + 1] = (byte) avg;
                    data[offset + i + 2] = (byte) avg;
                }
                break;
            // Threshold on the channel sum: pixels whose sum is at most param1 turn black, all
            // others white (-1 is the byte 255).
            case 5:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int sum = (data[offset + i] & 0xff) + (data[offset + i + 1] & 0xff) + (data[offset + i + 2] & 0xff);
                    if (sum <= param1) {
                        data[offset + i] = 0;
                        data[offset + i + 1] = 0;
                        data[offset + i + 2] = 0;
                    } else {
                        data[offset + i] = -1;
                        data[offset + i + 1] = -1;
                        data[offset + i + 2] = -1;
                    }
                }
                break;
            // Only pixels whose channel sum exceeds param1 are turned grey; darker ones keep their
            // colour.
            case 6:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] & 0xff;
                    int g = data[offset + i + 1] & 0xff;
                    int b = data[offset + i + 2] & 0xff;
                    if (r + g + b > param1) {
                        int avg = (r + g + b) / 3;
                        data[offset + i] = (byte) avg;
                        data[offset + i + 1] = (byte) avg;
                        data[offset + i + 2] = (byte) avg;
                    }
                }
                break;
            // Adds the param1 colour's channels, clamped to 255: 200 + 0x80 gives 255, not a
            // wrapped value.
            case 7:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] & 0xff;
                    int g = data[offset + i + 1] & 0xff;
                    int b = data[offset + i + 2] & 0xff;
                    int addR = param1 >> 16 & 0xff;
                    int addG = param1 >> 8 & 0xff;
                    int addB = param1 & 0xff;
                    data[offset + i] = (byte) clamp(r + addR, 0, 255);
                    data[offset + i + 1] = (byte) clamp(g + addG, 0, 255);
                    data[offset + i + 2] = (byte) clamp(b + addB, 0, 255);
                }
                break;
            // Every pixel whose packed RGB differs from param1 is replaced by the param3 colour,
            // so only exact matches of param1 survive.
            case 8:
                for (i = 0; i < pixelDataSize; i += 3) {
                    if (bytesToInt24(data[offset + i], data[offset + i + 1], data[offset + i + 2]) != param1) {
                        data[offset + i] = (byte) (param3 >> 16 & 0xff);
                        data[offset + i + 1] = (byte) (param3 >> 8 & 0xff);
                        data[offset + i + 2] = (byte) (param3 & 0xff);
                    }
                }
                break;
            // Greys every pixel except those exactly matching the param1 colour.
            case 9:
                for (i = 0; i < pixelDataSize; i += 3) {
                    if (bytesToInt24(data[offset + i], data[offset + i + 1], data[offset + i + 2]) != param1) {
                        int avg = ((data[offset + i] & 0xff) + (data[offset + i + 1] & 0xff) + (data[offset + i + 2] & 0xff)) / 3;
                        data[offset + i] = (byte) avg;
                        data[offset + i + 1] = (byte) avg;
                        data[offset + i + 2] = (byte) avg;
                    }
                }
                break;
            // For pixels not equal to param1, clears the low param1 bits of each channel; with
            // param1 = 3, 0xAF becomes 0xA8.
            case 10:
                for (i = 0; i < pixelDataSize; i += 3) {
                    if (bytesToInt24(data[offset + i], data[offset + i + 1], data[offset + i + 2]) != param1) {
                        int r = data[offset + i] & 0xff;
                        int g = data[offset + i + 1] & 0xff;
                        int b = data[offset + i + 2] & 0xff;
                        data[offset + i] = (byte) (r >> param1 << param1);
                        data[offset + i + 1] = (byte) (g >> param1 << param1);
                        data[offset + i + 2] = (byte) (b >> param1 << param1);
                    }
                }
                break;
            // Subtracts the param1 colour's channels, clamped at 0.
            case 11:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] & 0xff;
                    int g = data[offset + i + 1] & 0xff;
                    int b = data[offset + i + 2] & 0xff;
                    int subR = param1 >> 16 & 0xff;
                    int subG = param1 >> 8 & 0xff;
                    int subB = param1 & 0xff;
                    data[offset + i] = (byte) clamp(r - subR, 0, 255);
                    data[offset + i + 1] = (byte) clamp(g - subG, 0, 255);
                    data[offset + i + 2] = (byte) clamp(b - subB, 0, 255);
                }
                break;
            // Each output channel is a fixed weighted sum of all three inputs shifted right by 16;
            // the red weights add up to 88539, above 65536, so white gives 344 and is clamped to
            // 255.
            case 12:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] & 0xff;
                    int g = data[offset + i + 1] & 0xff;
                    int b = data[offset + i + 2] & 0xff;
                    data[offset + i] = (byte) clamp(25756 * r + 50397 * g + 12386 * b >> 16, 0, 255);
                    data[offset + i + 1] = (byte) clamp(22872 * r + 44958 * g + 11010 * b >> 16, 0, 255);
                    data[offset + i + 2] = (byte) clamp(17826 * r + 34996 * g + 8585 * b >> 16, 0, 255);
                }
                break;
            // Squares each channel over 256, darkening mid-tones: 128 becomes 64 and 255 becomes
            // 254.
            case 13:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] & 0xff;
                    int g = data[offset + i + 1] & 0xff;
                    int b = data[offset + i + 2] & 0xff;
                    data[offset + i] = (byte) (r * r / 256);
                    data[offset + i + 1] = (byte) (g * g / 256);
                    data[offset + i + 2] = (byte) (b * b / 256);
                }
                break;
            case 14:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int avg = ((data[offset + i] & 0xff) + (data[offset + i + 1] & 0xff) + (data[offset + i + 2] & 0xff)) / 3;
                    data[offset + i] = (byte) clamp(255 * avg / 255 + 0, 0, 255);
                    data[offset + i + 1] = (byte) clamp(255 * avg / 255 + 0, 0, 255);
                    data[offset + i + 2] = (byte) clamp(0 * avg / 255 + 255, 0, 255);
                }
            case 15:
                // Each channel becomes the product of the other two over 256, so 255, 128, 0 gives
                // 0, 0, 127.
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] & 0xff;
                    int g = data[offset + i + 1] & 0xff;
                    int b = data[offset + i + 2] & 0xff;
                    data[offset + i] = (byte) clamp(g * b / 256, 0, 255);
                    data[offset + i + 1] = (byte) clamp(r * b / 256, 0, 255);
                    data[offset + i + 2] = (byte) clamp(r * g / 256, 0, 255);
                }
                break;
            // Each channel becomes the signed square of the other two channels' difference over
            // 128; negative results clamp to 0, so with g = 200 and b = 100 red becomes 78.
            case 16:
                for (i = 0; i < pixelDataSize; i += 3) {
                    int r = data[offset + i] & 0xff;
                    int g = data[offset + i + 1] & 0xff;
                    int b = data[offset + i + 2] & 0xff;
                    data[offset + i] = (byte) clamp(Math.abs(g - b) * (g - b) / 128, 0, 255);
                    data[offset + i + 1] = (byte) clamp(Math.abs(r - b) * (r - b) / 128, 0, 255);
                    data[offset + i + 2] = (byte) clamp(Math.abs(r - g) * (r - g) / 128, 0, 255);
                }
                break;
        }
    }

    /**
     * Writes the low 32 bits of value big-endian, most significant byte first, at data[offset ..
     * offset + 3].
     */
    private static void writeInt32(byte[] data, int offset, long value) {
        for (int i = 0; i < 4; ++i) {
            data[offset + i] = (byte) (int) (255L & value >> 24 - 8 * i);
        }
    }

    /**
     * Sine in 1/256 units for angles measured in 5-degree steps (72 per turn), mirroring sineTable
     * into four quadrants; e.g. 45 (225 degrees) falls in the third quadrant and returns
     * -sineTable[9] = -181.
     */
    public static int getSineValue(int angle) {
        // Java's % keeps the sign of a negative angle, and a negative index into sineTable throws,
        // so angle must be zero or positive.
        int normalizedAngle = angle % 72;
        if (normalizedAngle <= 18) {
            return sineTable[normalizedAngle];
        } else if (normalizedAngle <= 36) {
            return sineTable[36 - normalizedAngle];
        } else {
        	return normalizedAngle <= 54 ? -sineTable[normalizedAngle - 36] : -sineTable[72 - normalizedAngle];
        }
    }

    /**
     * Shifts by a quarter turn (18 steps of 5 degrees), so getCosineValue(0) returns sineTable[18]
     * = 256.
     */
    public static int getCosineValue(int angle) {
        return getSineValue(angle + 18);
    }

    /**
     * Swaps min and max when they are reversed, so clamp(5, 10, 0) still returns 5.
     */
    public static int clamp(int value, int min, int max) {
        if (min > max) {
            int tmp = max;
            max = min;
            min = tmp;
        }
        
        return value > max ? max : (value < min ? min : value);
    }

    public static int clampToMax(int value, int max) {
        return clamp(value, 0, max);
    }

    /**
     * Wraps a value by one range width into [min, max]: with 0..9, 12 becomes 2 and -1 becomes 9;
     * a value more than one width outside is shifted only once.
     */
    public static int wrapIndex(int value, int min, int max) {
        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        
        return value > max ? (value - (max - min + 1)) : (value < min ? (value + (max - min + 1)) : value);
    }

    /**
     * Random int in [min, max], both ends included; reversed bounds are swapped first.
     */
    public static int randomRange(int min, int max) {
        if (max < min) {
            int tmp = max;
            max = min;
            min = tmp;
        }        
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Random int in [0, max], max included.
     */
    public static int randomBelow(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    /**
     * Inclusive on all four edges, so a point on the border counts as inside.
     */
    public static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
        return x <= right && x >= left && y <= bottom && y >= top;
    }

    /**
     * Overlap test for rectangles (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) given as top-left and
     * bottom-right corners; edges that only touch count as overlapping.
     */
    public static boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return x1 <= x4 && x2 >= x3 && y1 <= y4 && y2 >= y3;
    }

    /**
     * Splits text into lines at separator or newline, and also wraps when the next character would
     * push the Display2.font width past maxWidth; maxWidth 0 or less turns width wrapping off.
     * Returns null for null or empty text.
     */
    public static String[] wrapText(String text, char separator, int maxWidth, boolean keepColorCodes) {
        if (text == null || text.length() <= 0) return null;
        
        // textLines is shared static state, so two wraps running at once would mix lines; the
        // array returned below is a separate copy.
        textLines.removeAllElements();
        int i, j = 0;
        Font font = Display2.font;
        StringBuffer sb = new StringBuffer();
        
        for (i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
        
            // Consecutive separators produce empty lines, but a trailing separator does not add a
            // final empty line because the buffer is empty at the end.
            if (c == separator || c == '\n') {
                textLines.addElement(sb.toString());
                sb.delete(0, sb.length());
                j = 0;
            } else if (c == '#') {
                // A '#' and the next character form a colour code, which takes no width. It is
                // dropped, or with keepColorCodes kept in the line. A trailing '#' throws.
                if (keepColorCodes) sb.append(text.substring(i, i + 2));
                ++i;
            } else if (maxWidth > 0 && j + font.charWidth(c) > maxWidth) {
                textLines.addElement(sb.toString());
                sb.delete(0, sb.length());
                j = 0;
                --i;
            } else {
                j += font.charWidth(c);
                sb.append(c);
            }
        }
        
        // Flushes the last partial line that did not end with a separator.
        if (sb.length() > 0) {
            textLines.addElement(sb.toString());
        }
        
        String[] lines = new String[textLines.size()];
        textLines.copyInto(lines);
        return lines;
    }

    public static String[] wrapText(String text, char separator, int maxWidth) {
        return wrapText(text, separator, maxWidth, false);
    }

    /**
     * Suggests a garbage collection and then pauses the calling thread; an interrupt simply ends
     * the pause early.
     */
    public static void gcAndSleep(int time) {
        try {
            System.gc();
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /**
     * Returns an independent copy; null gives an empty array rather than null.
     */
    public static short[] cloneShortArray(short[] data) {
        if (data == null) return new short[0];
        
        short[] result = new short[data.length];
        copyArray(data, 0, result, 0, data.length);
        return result;
    }

    /**
     * Sets each element of the caller's array to null.
     */
    public static void clearArray(Object[] arr) {
        if (arr == null) return;
        
        for (int i = 0; i < arr.length; ++i) arr[i] = null;
        arr = null;
    }

    /**
     * Linear search returning the first matching index, or -1.
     */
    public static int indexOfInt(int value, int[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            if (value == arr[i]) return i;
        }
        return -1;
    }

    public static int indexOfShort(int value, short[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            if (value == arr[i]) return i;
        }
        return -1;
    }

    public static boolean containsShort(short value, short[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            if (value == arr[i]) return true;
        }
        return false;
    }

    /**
     * Returns a sorted copy in ascending order, leaving data untouched; with removeDupes repeated
     * values are dropped, so {3, 1, 3} gives {1, 3}. Null input gives an empty array.
     */
    public static short[] sortedUnique(short[] data, boolean removeDupes) {
        if (data == null) return new short[0];
        
        short[] sorted = new short[data.length];
        System.arraycopy(data, 0, sorted, 0, data.length);
        
        // Simple exchange sort, quadratic in the length, meant for short arrays.
        for (int i = 0; i < sorted.length; ++i) {
            for (int j = i + 1; j < sorted.length; ++j) {
                if (sorted[i] > sorted[j]) {
                    short tmp = sorted[i];
                    sorted[i] = sorted[j];
                    sorted[j] = tmp;
                }
            }
        }
        
        if (removeDupes) {
            short[] unique = new short[data.length];
            int idx = 0;
            
            // Each value is checked against all unique values kept so far, also quadratic; the
            // final array is trimmed to the count found.
            for (int i = 0; i < sorted.length; ++i) {
                boolean isUnique = true;
                for (int j = 0; j < idx; ++j) {
                    if (sorted[i] == unique[j]) {
                        isUnique = false;
                        break;
                    }
                }
                if (isUnique) {
                    unique[idx++] = sorted[i];
                }
            }
            
            sorted = new short[idx];
            System.arraycopy(unique, 0, sorted, 0, idx);
        }
        
        return sorted;
    }

    /**
     * Returns null if the vector is null, empty or holds any element that is not an Equipment, so
     * callers cannot tell these cases apart.
     */
    public static Equipment[] toArray(Vector vec) {
        if (vec == null || vec.size() == 0) return null;
        
        int size = vec.size();
        Equipment[] arr = new Equipment[size];
        
        for (int i = 0; i < size; ++i) {
            Object obj = vec.elementAt(i);
            if (!(obj instanceof Equipment)) return null;
            arr[i] = (Equipment) obj;
        }
        return arr;
    }

    /**
     * Formats the current local time as month/day hour:minute with day, hour and minute padded to
     * two digits and the month unpadded, e.g. 3/07 09:05.
     */
    public static String getCurrentTimeString() {
        Date now = new Date();
        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        
        sb.append(cal.get(Calendar.MONTH) + 1).append("/");
        if (cal.get(Calendar.DATE) <= 9) sb.append("0");
        sb.append(cal.get(Calendar.DATE)).append(" ");
        if (cal.get(Calendar.HOUR_OF_DAY) <= 9) sb.append("0");
        sb.append(cal.get(Calendar.HOUR_OF_DAY)).append(":");
        if (cal.get(Calendar.MINUTE) <= 9) sb.append("0");
        sb.append(cal.get(Calendar.MINUTE));
        return sb.toString();
    }

    /**
     * Counts matching pairs, not distinct values, so {1, 1} against {1} gives 2; the count is a
     * short.
     */
    public static short countCommon(short[] arr1, short[] arr2) {
        short count = 0;
        for (int i = 0; i < arr1.length; ++i) {
            for (int j = 0; j < arr2.length; ++j) {
                if (arr1[i] == arr2[j]) ++count;
            }
        }
        return count;
    }

    /**
     * Results are cached forever by the arguments, so callers share the returned array and must
     * not modify it.
     */
    public static int[] getGradient(int steps, int from, int to, boolean symmetric) {
        // The key joins all arguments, e.g. from 0, to 255, 10 steps, symmetric gives
        // "0,255,10true".
        StringBuffer key = new StringBuffer();
        key.append(from).append(',').append(to).append(',').append(steps).append(symmetric);
        
        if (cache.containsKey(key.toString())) {
            return (int[]) cache.get(key.toString());
        }
        
        int[] result;
        // Builds half the steps and mirrors them: with 5 steps the half is [h0, h1], giving [h0,
        // h1, to, h1, h0].
        if (symmetric) {
            int[] half = buildGradient(steps / 2, from, to);
            result = new int[steps];
            for (int i = 0; i < half.length; ++i) {
                result[i] = half[i];
                result[steps - i - 1] = half[i];
            }
            result[steps / 2] = to;
        } else {
            result = buildGradient(steps, from, to);
        }
        
        cache.put(key.toString(), result);
        return result;
    }

    /**
     * Entry i is interpolateColor(i, steps, from, to), so the first entry equals from and the last
     * is one step short of to.
     */
    public static int[] buildGradient(int steps, int from, int to) {
        int[] result = new int[steps];
        for (int i = 0; i < steps; ++i) {
            result[i] = interpolateColor(i, steps, from, to);
        }
        return result;
    }

    /**
     * Linear interpolation of each ARGB channel separately with integer division; from 0xFF000000
     * to 0xFFFFFFFF at step 1 of 2 gives 0xFF7F7F7F. Steps at or below 0 return from, and at or
     * above total return to.
     */
    public static int interpolateColor(int step, int total, int from, int to) {
        if (step <= 0) return from;
        if (step >= total) return to;
        
        int aFrom = from >> 24 & 255;
        int rFrom = from >> 16 & 255;
        int gFrom = from >> 8 & 255;
        int bFrom = from & 255;
        
        int aTo = to >> 24 & 255;
        int rTo = to >> 16 & 255;
        int gTo = to >> 8 & 255;
        int bTo = to & 255;
        
        return (aFrom + (aTo - aFrom) * step / total) << 24 |
               (rFrom + (rTo - rFrom) * step / total) << 16 |
               (gFrom + (gTo - gFrom) * step / total) << 8 |
               (bFrom + (bTo - bFrom) * step / total);
    }

    /**
     * Vibrates only when the second audio setting is 1.
     */
    public static void vibrate2(int time) {
        if (GameUi.audioSettings[1] == 1) {
            Display.getDisplay(GameMIDlet.instance).vibrate(time);
        }
    }

    /**
     * Reads /s.bin, which starts with a clip count and that many int offsets followed by the clips
     * back to back, skips the clips before id, and builds a realized and prefetched MIDI player
     * from clip id. Any error is swallowed, leaving player unchanged.
     */
    private static void loadMidi(int id) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            int count = dis.readInt();
            int[] offsets = new int[count];
            
            for (int i = 0; i < count; ++i) {
                offsets[i] = dis.readInt();
            }
            
            for (int i = 0; i < count; ++i) {
                // A clip's length is the difference between its offset and the next one, so the
                // offsets must be cumulative and ascending.
                int len = offsets[i + 1] - offsets[i];
                if (i < id) {
                    dis.skipBytes(len);
                } else {
                    byte[] data = new byte[len];
                    dis.readFully(data);
                    InputStream is = new ByteArrayInputStream(data);
                    player = Manager.createPlayer(is, "audio/midi");
                    is.close();
                    // Realizing and prefetching here lets the later start begin with less delay.
                    player.realize();
                    player.prefetch();
                    is = null;
                    data = null;
                    dis.close();
                    dis = null;
                    // Applies the stored volume to the newly created player.
                    setVolume(volume);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached only when no player was created; dis may be null here, which the catch absorbs.
        try {
            dis.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Always stores the level, even with no player, so a player created later gets it through
     * loadMidi; the level only reaches the player when it exposes a VolumeControl.
     */
    public static void setVolume(int vol) {
        volume = vol;
        if (player != null) {
            VolumeControl volCtrl = null;
            Controllable c = (Controllable) player;
            Control[] ctrls = { c.getControl("VolumeControl") };
            
            for (int i = 0; i < ctrls.length; ++i) {
                if (ctrls[i] instanceof VolumeControl) {
                    volCtrl = (VolumeControl) ctrls[i];
                }
            }
            
            if (volCtrl != null) {
                volCtrl.setLevel(vol);
            }
        }
    }

    /**
     * Replays the last requested clip with its stored loop flag and the current volume.
     */
    public static void resumeSound() {
        playSoundInternal(currentSoundId, looping, volume);
    }

    public static void playSound(int id, boolean loop) {
        playSoundInternal(id, loop, volume);
    }

    /**
     * Starts clip id unless sound is disabled or muted. A negative id or zero volume only records
     * id and loop for a later resumeSound; a clip already started just gets its volume updated.
     */
    private static void playSoundInternal(int id, boolean loop, int vol) {
        if (!soundEnabled) return;
        
        if (id < 0 || vol <= 0) {
            currentSoundId = id;
            looping = loop;
            return;
        }
        
        // Muted returns without recording the id, unlike the silent case above.
        if (Display2.muted) return;
        
        // 400 is the Player.STARTED state, so a restart happens only when the clip changes, no
        // player exists or the current one is not playing.
        if (currentSoundId != id || player == null || player.getState() != 400) {
            try {
                // Switching clips closes and discards the old player so loadMidi builds one for
                // the new id.
                if (currentSoundId != id) stopSound();
                
                currentSoundId = id;
                looping = loop;
                
                // If loadMidi fails, player stays null and the next call throws into the catch
                // below, so the clip silently does not play.
                if (player == null) loadMidi(currentSoundId);
                
                setVolume(vol);
                if (player.getState() == 400) player.stop();
                
                if (loop) {
                    // A loop count of -1 repeats without end; 1 plays the clip once.
                    player.setLoopCount(-1);
                } else {
                    player.setLoopCount(1);
                }
                
                player.start();
            } catch (Exception ignored) {
            }
        } else {
            setVolume(vol);
        }
    }

    /**
     * Stops, releases and closes the player, then drops it; 300 is Player.PREFETCHED.
     * currentSoundId is kept so resumeSound can restart the same clip.
     */
    public static void stopSound() {
        if (currentSoundId == -1 || player == null) return;
        
        try {
            if (player.getState() == 400) player.stop();
            if (player.getState() == 300) player.deallocate();
            player.close();
            player = null;
        } catch (Throwable e) {
            Game.log("loadsound ", e);
        }
    }

    public static void doNothing() {
    }

    /**
     * Returns a fixed text selected by type code, with "ERROR" for codes not listed; some codes
     * read application properties instead.
     */
    public static String getMessage(byte type) {
        String result = "ERROR";
        switch (type) {
            case 0:
                result = "【操作说明】|方向键上（或2键）：菜单指令向上/角色向上移动|方向键下（或8键）：菜单指令向下/角色向下移动|方向键左（或4键）：菜单指令向左/角色向左移动|方向键右（或6键）：菜单指令向右/角色向右移动|方向键中（或5键）：确定/对话/开启宝箱|左软键：确定/游戏中调出商城菜单|右软键：返回/游戏中调出角色属性菜单|7键：剧情提示|9键：白马召唤|";
                break;
            case 1:
                result = "《武林三国-笑傲天下》|星辰游戏公司为|《武林三国-笑傲天下》的游戏著作权人| 版本：1.0.0　|北京星辰游戏|客服电话:|010-55501234-100|Email:|support@mail.studio.example";
                break;
            case 2:
                switch (0) {
                    case 0:
                        break;
                    case 5:
                        if (Game.sentFlag == 0) {
                            result = "信息费1元/条(共2条，合计2元)，不含通信费,客服电话:010-55505678";
                        } else {
                            result = "信息费1元/条(共1条，合计1元，您已经发送过1条了)，不含通信费,客服电话:010-55505678";
                        }
                        break;
                    case 10:
                        result = "需支付信息费2元，需发送2条短信，1元/条（不含通信费）";
                        break;
                    case 12:
                        if (Game.usedCount < 10) {
                            result = "需支付信息费2元，需发送1条短信，2元/条（不含通信费,10条封顶）";
                        } else {
                            result = "你已消费10条，此功能免费。";
                        }
                        break;
                    default:
                        result = "需支付信息费2元，需发送1条短信，2元/条（不含通信费）";
                }
                break;
            case 3:
                result = "Nokia";
                break;
            case 4:
                result = "X6";
                break;
            case 5:
                // getAppProperty returns null when the property is absent, so this code can return
                // null instead of text.
                result = ((MIDlet) GameMIDlet.instance).getAppProperty("Channel-ID");
                break;
            case 6:
                result = "（此处购买将开启所有剧情）。需支付信息费4元，需发送2条短信，2元/条（不含通信费）";
                break;
            case 7:
                result = "需花费8000银。";
                break;
            case 10:
                result = ((MIDlet) GameMIDlet.instance).getAppProperty("MIDlet-Version");
                break;
            case 20:
                result = ((MIDlet) GameMIDlet.instance).getAppProperty("GameCenterUrl");
                break;
            case 21:
                if (GameUi.frameCounter == 190) {
                    result = "http://g.uc.cn/ucgame/wap/provider?id=xz&ch=xzkj";
                } else if (GameUi.frameCounter == 130) {
                    result = "http://155.cn/com.php?id=17";
                } else if (GameUi.frameCounter == 144) {
                    result = "http://wap.sjxyx.com/changshang/studio.asp";
                } else if (GameUi.frameCounter == 248) {
                    result = "http://wap3.cn/?cid=1827";
                } else {
                    result = "http://wap.studio.example";
                }
                break;
            case 22:
                result = "http://yx.d.cn/wml/pdcs.jw?act=index&id=50";
                break;
            case 23:
                result = "http://gm.yicha.cn/game/idx.do?pvt=2";
                break;

            case 100:
                // Codes 100 to 103 build their strings from byte values decoded with the platform
                // default encoding.
                byte[] b0 = {106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116};
                result = new String(b0);
                break;
            case 101:
                byte[] b1 = {101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114};
                result = new String(b1);
                break;
            case 102:
                byte[] b2 = {88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110};
                result = new String(b2);
                break;
            case 103:
                byte[] b3 = {88, 77, 101, 115, 115, 97, 103, 101};
                result = new String(b3);
                break;
        }
        return result;
    }

    /**
     * Shows one of two fixed hint dialogs through Game.hintDialog; ids other than 0 and 1 show
     * nothing, but hintId must still be a valid index into Game.unlockCounts.
     */
    public static void showHint(int hintId) {
        HintDialog hint = Game.hintDialog;
        if (Game.unlockCounts[hintId] < 1) {
        }
        switch (hintId) {
            case 0:
                hint.showDialog(-1, -1, "失忆铁匠", "星辰的秘密，一般人我不告诉他。");
                break;
            case 1:
                hint.showDialog(-1, -1, "跳崖队长", "跳崖是个轻松获得神功的好方式。");
                break;
        }
    }

    public static boolean hasShortValue(int value, short[] arr) {
        return indexOfShort(value, arr) >= 0;
    }

    public static boolean hasIntValue(int value, int[] arr) {
        return indexOfInt(value, arr) >= 0;
    }

    /**
     * Copies a src image of srcWidth columns into dst at (x, y), clipping on the right and bottom
     * edges; with transparent set, pixels equal to 0 are skipped. A 4x3 src at (8, 8) in a 10x10
     * dst copies only its top-left 2x2 block.
     */
    public static void blitIntArray(int[] dst, int dstWidth, int[] src, int srcWidth, int x, int y, boolean transparent) {
        int endY = dst.length / dstWidth + (dst.length % dstWidth == 0 ? 0 : 1);
        // This is the number of src rows (rounded up), used below to limit the rows copied.
        int endX = src.length / srcWidth + (src.length % srcWidth == 0 ? 0 : 1);
        
        for (int ny = y; ny < Math.min(endY, y + endX); ++ny) {
            for (int nx = x; nx < Math.min(dstWidth, x + srcWidth); ++nx) {
                int dstIdx = nx + ny * dstWidth;
                int srcIdx = nx - x + (ny - y) * srcWidth;
                
                // Only the exact value 0 counts as transparent; any other pixel with zero alpha is
                // still copied.
                if (transparent && src[srcIdx] == 0) continue;
                dst[dstIdx] = src[srcIdx];
            }
        }
    }

    /**
     * Pauses the calling thread; an interrupt ends the pause early without reporting it.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }
}
