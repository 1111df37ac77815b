import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bank resource "/" + name + ".bin":
 * UTF imageName; s16 frameCount F; F x {s16 sx, sy, w, h, ox, oy};
 * s16 actionCount A; A x {s16 boxLeft, boxTop, boxRight, boxBottom; s16 n; n x s16 entry}.
 * entry = ticks << 10 | frameId; (ox, oy) = top-left of the frame relative to the origin.
 */
public class AnimationBank {

	public String imageName;
	public Image image;
	public short[][] frameRects;	//[frameId] = sx, sy, w, h, ox, oy
	public short[][] frames;		//[action][] = ticks << 10 | frameId
	public short[] boxLeft;
	public short[] boxTop;
	public short[] boxRight;
	public short[] boxBottom;

	/**
	 * Reads the whole bank from the resource, then loads its image; index and flag are not read.
	 */
	public AnimationBank(String name, int index, boolean flag) throws IOException
	{
		// A slash is prefixed only when missing, so "a3" and "/a3" both open "/a3.bin".
		DataInputStream instream = new DataInputStream("".getClass().getResourceAsStream((name.startsWith("/") ? "" : "/") + name + ".bin"));
		imageName = instream.readUTF();
		frameRects = new short[instream.readShort()][6];
		for(int i=0; i<frameRects.length; i++)
			for(int j=0; j<6; j++)
				frameRects[i][j] = instream.readShort();
		int count = instream.readShort();
		frames = new short[count][];
		boxLeft = new short[count];
		boxTop = new short[count];
		boxRight = new short[count];
		boxBottom = new short[count];
		for(int i=0; i<count; i++) {
			boxLeft[i] = instream.readShort();
			boxTop[i] = instream.readShort();
			boxRight[i] = instream.readShort();
			boxBottom[i] = instream.readShort();
			// Each action's entry count comes right after its four box values.
			frames[i] = new short[instream.readShort()];
			for(int j=0; j<frames[i].length; j++)
				frames[i][j] = instream.readShort();
		}
		instream.close();
		reload();
	}

	public static AnimationBank[] loadAll(long[] masks) throws IOException
	{
		AnimationBank[] banks = new AnimationBank[masks.length];
		for(int g=0; g<masks.length; g++)
			if(masks[g] != 0)
				banks[g] = new AnimationBank("/a" + g, 0, true);
		return banks;
	}

	//画一帧, 原点在(x, y), 翻转时以原点为轴镜像
	public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameId)
	{
		short[] f = frameRects[frameId];
		// Flipping mirrors about (x, y): with ox -4 and w 20 the frame covers x-4..x+16, flipped
		// x-16..x+4.
		g.drawRegion(image, f[0], f[1], f[2], f[3], Display2.getTransform(flipX, flipY),
				flipX ? x - f[4] - f[2] : x + f[4], flipY ? y - f[5] - f[3] : y + f[5], Graphics.LEFT|Graphics.TOP);
	}

	public void reload()
	{
		image = Game.loadImage(imageName);
	}

	public void release()
	{
		if(image != null)
			Game.releaseImage(imageName);
		// The frame tables are dropped too; reload brings back only the image, so a released bank
		// cannot be drawn again.
		image = null;
		frameRects = null;
		frames = null;
		boxLeft = boxTop = boxRight = boxBottom = null;
	}

	public void dispose()
	{
		release();
	}
}
