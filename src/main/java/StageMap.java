/*
 * Loads a tile map from its resource into an array of layers and keeps the scroll offset and frame
 * counter that those layers share. After reading the header, load builds each layer with a
 * reference back to this map and picks the collision layer. It then calls reload so every layer
 * loads its images. update, reload and release loop over all layers. drawLayer passes the current
 * offset to a single layer.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Map resource "/m" + mapId:
 * s16 cols, s16 rows, s16 tileWidth, s16 tileHeight, s8 layerCount,
 * then layerCount MapLayer records (MapLayer.load) in drawing order. The type 3 layer is the collision layer.
 */
public class StageMap {

	public int cols;
	public int rows;
	public int tileWidth;
	public int tileHeight;
	public int viewWidth;
	public int viewHeight;
	public int tick;
	public MapLayer[] layers;
	public int layerCount;
	public MapLayer collision;
	public int offsetX;
	public int offsetY;
	public boolean singlePass;
	public boolean forceRedraw;

	public static StageMap load(int mapId, int viewWidth, int viewHeight) throws IOException
	{
		StageMap map = new StageMap();
		map.viewWidth = viewWidth;
		map.viewHeight = viewHeight;
		// The resource name is built from the id, so mapId 3 reads "/m3"; the sizes are read as
		// signed shorts.
		DataInputStream instream = new DataInputStream("".getClass().getResourceAsStream("/m" + mapId));
		map.cols = instream.readShort();
		map.rows = instream.readShort();
		map.tileWidth = instream.readShort();
		map.tileHeight = instream.readShort();
		map.layerCount = instream.readByte();
		map.layers = new MapLayer[map.layerCount];
		for(int i=0; i<map.layerCount; i++) {
			map.layers[i] = new MapLayer(map);
			map.layers[i].load(instream);
			// A later type 3 layer replaces an earlier one, and a map with none leaves collision
			// null.
			if(map.layers[i].layerType == 3)
				map.collision = map.layers[i];
		}
		instream.close();
		map.reload();
		return map;
	}

	public void drawLayer(Graphics g, int i)
	{
		layers[i].draw(g, offsetX, offsetY);
	}

	/**
	 * The range is inclusive: from 0 to 2 draws three layers.
	 */
	public void drawLayers(Graphics g, int from, int to)
	{
		for(int i=from; i<=to; i++)
			drawLayer(g, i);
	}

	public void update()
	{
		tick++;
		for(int i=0; i<layerCount; i++)
			layers[i].update();
	}

	public void scrollTo(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	public void reload()
	{
		for(int i=0; i<layerCount; i++)
			layers[i].loadImage();
	}

	public void release()
	{
		for(int i=0; i<layerCount; i++)
			layers[i].unloadImage();
		// After release, layerCount 0 turns the update and reload loops into no-ops, but drawLayer
		// would fail on the null array.
		layers = null;
		layerCount = 0;
		collision = null;
	}
}
