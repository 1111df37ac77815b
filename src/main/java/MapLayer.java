/*
 * Reads one layer of a StageMap from a binary stream and then animates and draws it against a
 * camera. The stream holds a type byte, an image name and an optional palette, followed by data
 * for that type: type 0 is a single image with six shorts of flip and motion data, type 1 is a
 * repeating background with two shorts, type 2 is a tile grid, and type 3 is a byte collision grid
 * that has no image. A caller runs load, then loadImage, then update and draw each frame, and
 * finally unloadImage. The owning map supplies the column and row counts, tile size, view size and
 * tick counter. In types 0 and 1, bits 1 and 2 of tileData[0] select the flips, and in tile values
 * bits 0x4000 and 0x2000 do so while the low 12 bits give the tile index.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MapLayer {

	
	public StageMap map;
	
	public byte layerType;
	public String imageName;
	public Image image;
	public boolean hasPalette;	//是否有调色盘数据
	public int paletteOffset;
	public byte[] palette;
	public int x;				//坐标
	public int y;
	public int originX;			//初始坐标
	public int originY;
	public int frame;			//动画插值用的帧, 循环动态层用的角度
	public boolean forward;		//是否正向运动, tileData[1]=1循环往返层用到
	public int hiddenTicks;			//动态层每个周期中隐藏的时长(tick)
	public int shownTicks;			//动态层每个周期开头显示的时长(tick)
	public short[] tileData;	//图片层, 动态层用
	public byte[] tileTypes;	//碰撞层数据
	
	/**
	 * forward starts true, so a round-trip layer first moves away from its origin before it
	 * reverses.
	 */
	public MapLayer(StageMap map)
	{
		this.hasPalette = false;
		this.forward = true;
		this.map = map;
	}
	
	public void load(DataInputStream instream) throws IOException
	{
		layerType = instream.readByte();
		imageName = instream.readUTF();
		GameUi.updateChapter(imageName);
		hasPalette = instream.readBoolean();
		if(hasPalette) {
			// The palette length is read as a short and then filled with readFully, which throws
			// EOFException if the stream ends early.
			paletteOffset = instream.readShort();
			palette = new byte[instream.readShort()];
			instream.readFully(palette);
		}
		
		switch(layerType) {
		case 0:
		case 1:
			x = instream.readShort();
			y = instream.readShort();
			originX = x;
			originY = y;
			hiddenTicks = instream.readShort();
			shownTicks = instream.readShort();
			// Type 0 keeps six entries, which hold the flip bits, the motion mode, the x step, the
			// y step, the frame count and the end rule used by update. Type 1 keeps two entries,
			// the repeat bits and the follow percentage.
			int dataLength = layerType == 0? 6 : 2;
			tileData = new short[dataLength];
			for(int i=0; i<dataLength; i++)
				tileData[i] = instream.readShort();
			break;
		case 2:
			// The grid is stored row-major and read back as tileData[i*map.cols+j], so the map's
			// column and row counts must already be set before a layer loads.
			tileData = new short[map.cols * map.rows];
			for(int i=0; i<tileData.length; i++)
				tileData[i] = instream.readShort();
			break;
		case 3:
			// The collision grid stores one byte per cell in the same row-major order as the type
			// 2 tile grid.
			tileTypes = new byte[map.cols * map.rows];
			for(int i=0; i<tileTypes.length; i++)
				tileTypes[i] = instream.readByte();
			break;
		}
	}
	
	public void loadImage()
	{
		// Type 3 layers never load an image, and draw has no branch for type 3, so its null image
		// is never touched.
		if (layerType != 3) {  //不是碰撞层(纯数据)
			if (hasPalette) {  //有调色板
				image = GameUtil.loadPatchedImage(imageName, paletteOffset, palette);
			} else {
				image = Game.loadImage(imageName);
			}
		}
	}
	
	public void unloadImage()
	{
		// The tile and collision data are cleared as well as the image, so the layer must be
		// loaded again before it can be drawn.
		Game.releaseImage(imageName);
		imageName = null;
		image = null;
		tileData = null;
		tileTypes = null;
	}
	
	//绘画图层
	public void draw(Graphics g, int cameraX, int cameraY)
	{
		// Each cycle lasts hiddenTicks+shownTicks ticks. The layer shows for the first shownTicks ticks, then
		// hides. With shownTicks 30 and hiddenTicks 10, ticks 0 to 29 draw and ticks 30 to 39 skip. If
		// either value is 0, the layer always draws.
		if(hiddenTicks > 0 && shownTicks > 0 && map.tick % (hiddenTicks + shownTicks) >= shownTicks)
			return;
		
		if(layerType == 0)
			drawSingle(g, cameraX, cameraY);
		else if(layerType == 1)
			drawTiled(g, cameraX, cameraY);
		else if(layerType == 2)
			drawTileMap(g, cameraX, cameraY);
	}
	
	//绘画单体层
	public void drawSingle(Graphics g, int cameraX, int cameraY)
	{
		int drawX = x - cameraX;
		int drawY = y - cameraY;
		
		// The overlap test works in world coordinates against the camera rectangle, and drawing
		// then uses the camera-relative drawX and drawY.
		if(GameUtil.rectsOverlap(x, y, x + image.getWidth(), y + image.getHeight(), cameraX, cameraY, cameraX + map.viewWidth, cameraY + map.viewHeight))
		{
			int transform = Display2.getTransform((tileData[0] & 1) != 0, (tileData[0] & 2) != 0);
			if(transform == Sprite.TRANS_NONE)
				g.drawImage(image, drawX, drawY, 0);
			else
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 0);
		}
	}
	
	//绘画单体层剪切
	public void drawClipped(Graphics g, int x, int y, int cameraX, int cameraY, int w, int h)
	{
		// The clip is left at this rectangle when the method returns. The layer is placed relative
		// to the viewport origin (x, y) instead of to the screen.
		g.setClip(x, y, w, h);
		g.clipRect(x, y, w, h);
		int drawX = this.x - cameraX + x;
		int drawY = this.y - cameraY + y;
		int transform = Display2.getTransform((tileData[0] & 1) != 0, (tileData[0] & 2) != 0);
		if(transform == Sprite.TRANS_NONE)
			g.drawImage(image, drawX, drawY, 0);
		else
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 0);
	}

	//绘画背景层
	public void drawTiled(Graphics g, int cameraX, int cameraY)
	{
		boolean boolX = (tileData[0] & 1) != 0;		//x轴是否重复
		boolean boolY = (tileData[0] & 2) != 0;		//y轴是否重复
		short scale = tileData[1];					//跟随比例
		
		int imgW = image.getWidth();
		int imgH = image.getHeight();
		
		if(!boolX && !boolY)						//图片重复属性下面要画很多次, 不重复图片直接画即可
			drawSingle(g, cameraX, cameraY);
		else if(boolX)								//X轴图片重复绘画
		{
			int drawX = -((cameraX - x) % (imgW * scale / 100));		//这个复杂公式算的是目前摄像机位置把场景往左移动了图片几次增量. 用这段增量重新在左边画回来就是跟随了.
			int drawY = -((cameraY - y) % (imgH * scale / 100));		//这个复杂公式算的是目前摄像机位置把场景往上移动了图片几次增量. 用这段增量重新在上边画回来就是跟随了.
			// The offset repeats every imgW*scale/100 pixels, but copies are drawn a full imgW
			// apart. For example, with imgW 64, scale 50 and cameraX-x of 70, the remainder 70%32
			// is 6, so drawing starts at -6 and continues at 58, 122 and so on. A scale that makes
			// this period 0 would throw ArithmeticException from the modulo.
			while(drawX < map.viewWidth)
			{
				g.drawImage(image, drawX, drawY, 0);
				if(boolY)							//如果Y轴也重复, 每一列都向下画满屏幕
				{
					int columnY = drawY + imgH;
					while(columnY < map.viewHeight)
					{
						g.drawImage(image, drawX, columnY, 0);
						columnY += imgH;
					}
				}
				drawX += imgW;
			}
		}
		else if(!boolX && boolY)					//Y轴图片重复绘画
		{
			int drawX = -((cameraX - x) % (imgW * scale / 100));		//这个复杂公式算的是目前摄像机位置把场景往左移动了图片几次增量. 用这段增量重新在左边画回来就是跟随了.
			int drawY = -((cameraY - y) % (imgH * scale / 100));		//这个复杂公式算的是目前摄像机位置把场景往上移动了图片几次增量. 用这段增量重新在上边画回来就是跟随了.
			while(drawY < map.viewHeight)			//X轴不重复, 只画一列
			{
				g.drawImage(image, drawX, drawY, 0);		//一直绘制直到把屏幕高度全部覆盖
				drawY += imgH;
			}
		}
	}
	
	public void drawTileMap(Graphics g, int cameraX, int cameraY)
	{	int origionalClipX = g.getClipX();				//先珍藏一下外面传递进来的clip
		int originalClipY = g.getClipY();
		int originalClipWidth = g.getClipWidth();
		int originalClipHeight = g.getClipHeight();
		
		// Example: with tileWidth 16 and cameraX 40, the first column is 40/16=2 and it is drawn
		// at x=-8. With viewWidth 176, the loop stops at column (40+176)/16=13.
		int drawLeftX = (cameraX % map.tileWidth != 0) ? -(cameraX % map.tileWidth) : 0;			//X方向起始偏移
		int drawLeftY = (cameraY % map.tileHeight != 0) ? -(cameraY % map.tileHeight) : 0;			//Y方向起始偏移
		
		int iStart = cameraY / map.tileHeight;				//为了省去没必要的循环, 从cameaY / tileHeight行开始.
		int iEnd = (cameraY + map.viewHeight) / map.tileHeight;		//到cameraY+viewHeight所在行结束
		int jStart = 0, jEnd = 0;
		
		for (int i = iStart, y = drawLeftY; i <= iEnd; i++, y+=map.tileHeight) {
			// Rows and columns past the grid's edge are skipped, so a camera near the right or
			// bottom edge never reads outside tileData.
			if(i >= map.rows) break;
			int x = (cameraX % map.tileWidth != 0) ? -(cameraX % map.tileWidth) : 0;
			jStart = cameraX / map.tileWidth;
			jEnd = (cameraX + map.viewWidth) / map.tileWidth;
			for (int j = jStart; j <= jEnd; j++, x+=map.tileWidth) {
				if(j >= map.cols) break;
				
				short tileValue = tileData[i*map.cols+j];
				if(tileValue == -1) {				//值-1表示该位置不绘制元素
				} else {							//有元素才绘制(tile index, 不是类型)
					// Example: the value 0x4005 sets the 0x4000 flip and has tile index 5. In an
					// image 128 pixels wide with 16-pixel tiles, which gives 8 columns, index 5 is
					// taken from (80,0) and index 13 from (80,16).
					int transform = Display2.getTransform((tileValue & 0x4000) != 0, (tileValue & 0x2000) != 0);
					tileValue = (short)(tileValue & 0xfff);			//低12位是元素索引, 这里取出元素.
					int tmpTileImageCols = image.getWidth() / map.tileWidth;		//图片一共有多少列
					int needImageX = (tileValue % tmpTileImageCols) * map.tileWidth;
					int needImageY = (tileValue / tmpTileImageCols) * map.tileHeight;
					
					g.setClip(x, y, map.tileWidth, map.tileHeight);			//把图片剪切到需要的位置, 每次剪切一个tile那么大
					g.clipRect(x, y, map.tileWidth, map.tileHeight);		//把图片剪切到需要的位置, 每次剪切一个tile那么大
					// Without a transform the whole image is shifted so the wanted tile lands at
					// (x,y), and the one-tile clip hides the rest. With a transform, drawRegion
					// cuts out just that tile.
					if(transform == Sprite.TRANS_NONE)
						g.drawImage(image, x-needImageX, y-needImageY, Graphics.LEFT|Graphics.TOP);	//整张图片偏移绘制, 只有剪切区内的tile可见.
					else
						g.drawRegion(image, needImageX, needImageY, map.tileWidth, map.tileHeight, transform, x, y, 0);		//把图片需要的显示区域剪切到指定位置上
				}
			}
		}
		// The caller's clip is saved at the start and put back here, so tile clipping does not
		// leak into later drawing.
		g.setClip(origionalClipX, originalClipY, originalClipWidth, originalClipHeight);		//还原成外面珍藏复制过的原始clip
		g.clipRect(origionalClipX, originalClipY, originalClipWidth, originalClipHeight);		//还原成外面珍藏复制过的原始clip
	}
	
	public void drawTile(Graphics g, int x, int y, int tileValue)
	{
		int originalClipX = g.getClipX();
		int originalClipY = g.getClipY();
		int originalClipWidth = g.getClipWidth();
		int originalClipHeight = g.getClipHeight();
		
		// This decodes one tile value the same way drawTileMap does and draws it at the given
		// screen position. The clip is changed only on the untransformed path, and the saved clip
		// is restored on both paths.
		int transform = Display2.getTransform((tileValue & 0x4000) != 0, (tileValue & 0x2000) != 0);
		tileValue = tileValue & 0xfff;
		int tmpTileImageCols = image.getWidth() / map.tileWidth;
		int needImageRow = tileValue / tmpTileImageCols;
		int needImageCol = tileValue % tmpTileImageCols;
		int needImageX = needImageCol * map.tileWidth;
		int needImageY = needImageRow * map.tileHeight;
		int imageStartX = x - needImageX;
		int imageStartY = y - needImageY;
		
		if(transform == Sprite.TRANS_NONE) {
			g.setClip(x, y, map.tileWidth, map.tileHeight);
			g.clipRect(x, y, map.tileWidth, map.tileHeight);
			g.drawImage(image, imageStartX, imageStartY, 0);
		} else
			g.drawRegion(image, needImageCol * map.tileWidth, needImageRow * map.tileHeight, map.tileWidth, map.tileHeight, transform, x, y, 0);
		
		g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
		g.clipRect(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
	}
	
	//更新数据
	public void update()
	{
		// Only single-image layers move, and every other type keeps the position it was loaded
		// with.
		if(layerType == 0)					//单体层
		{
			if(tileData[1] == 1)			//游走属性, tileData[2]=每帧x增量, tileData[3]=每帧y增量, tileData[4]=总帧数, tileData[5]=运转完毕一遍后的播放规则
			{
				frame++;					//总是向前加
				// Example: with a step of 2 and tileData[4] of 10, forward frame 3 gives originX+6
				// and backward frame 3 gives originX+(10-3)*2=14. With rule 0, frame climbs back
				// to 10 each tick and is set to 9 again, so the layer stays at its last position.
				// Any rule other than 0, 1 or 2 lets frame keep counting past tileData[4].
				if(frame == tileData[4])	//播放完毕一遍
				{
					if(tileData[5] == 0)	//保持静止
						frame--;			//停在最后一帧
					else if(tileData[5] == 1)			//往返
					{
						frame = 0;				//从头开始
						forward = !forward;		//反方向
					}
					else if(tileData[5] == 2)			//轮回, 无论正反方向, 每次都是正向播动画, 播一遍后回到初始位置
						frame = 0;
				}
				x = originX + (forward? frame * tileData[2] : (tileData[4] - frame) * tileData[2]);		//按增量计算x
				y = originY + (forward? frame * tileData[3] : (tileData[4] - frame) * tileData[3]);		//按增量计算y
			} else if(tileData[1] == 2) {	//旋转属性, tileData[2]=半径, tileData[3]=保留, tileData[4]=角度增量固定值
				// A frame of 0 or less is shifted up by 360, so the first call with frame 0 uses
				// the angle 360.
				int angle = frame > 0? frame : frame + 360;
				// Shifting the origin left by 8 brings it to the same fixed-point scale as radius
				// times sine, and '+' binds tighter than '>>', so the sum is shifted back as a
				// whole and then cut to a short.
				x = (short)((originX << 8) + tileData[2] * GameUtil.getSineValue(angle) >> 8);		//定点整数运算
				y = (short)((originY << 8) + tileData[2] * GameUtil.getCosineValue(angle) >> 8);
				// The angle advances only after the position has been computed, so each update
				// draws the layer at the angle the frame held beforehand.
				frame += tileData[4];		//用于下次转动
			}
		}
	}
}
