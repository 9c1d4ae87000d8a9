package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sheet of tiles cut from one PNG image.
// ".s" layout: short tileCount; per tile six shorts (sourceX, sourceY, width, height, originX,
// originY); short mapCount; per entry a short tile index (remap); int pngLength; the PNG bytes,
// an indexed image whose PLTE chunk follows the IHDR.
// ".pal" layout: RGB triples that replace the palette's entries, as BitmapFont patches its own.

public final class FrameIndexMap {
	public TileInfo[] tiles;
	private short[] indexMap;
	
	public final FrameIndexMap load(String path) throws IOException {
		return load(path, null, -1, -1);
	}
	
	//firstEntry and entryCount pick the palette entries to replace, -1 for the first and for all
	public final FrameIndexMap load(String path, String palettePath, int firstEntry, int entryCount) throws IOException {
		DataInputStream in = new DataInputStream(open(path));
		
		tiles = new TileInfo[in.readShort()];
		for (int a = 0; a < tiles.length; a++) {
			TileInfo tile = tiles[a] = new TileInfo();
			tile.sourceX = in.readShort();
			tile.sourceY = in.readShort();
			tile.width = in.readShort();
			tile.height = in.readShort();
			tile.originX = in.readShort();
			tile.originY = in.readShort();
		}
		
		indexMap = new short[in.readShort()];
		for (int a = 0; a < indexMap.length; a++)
			indexMap[a] = in.readShort();
		
		byte[] png = new byte[in.readInt()];
		in.readFully(png);
		in.close();
		
		if (palettePath != null) {
			byte[] palette = open(palettePath).readAllBytes();
			int first = (firstEntry < 0) ? 0 : firstEntry;
			int count = (entryCount < 0) ? palette.length / 3 : entryCount;
			
			//the PLTE data starts at 41, after the signature, the IHDR chunk and its own header
			System.arraycopy(palette, 0, png, 41 + first * 3, count * 3);
			int chunkLength = GameLoop.readInt(png, 33);
			GameLoop.writeIntBigEndian(Checksum.compute(png, 37, chunkLength + 4), png, chunkLength + 4 + 37);
		}
		
		Image image = Image.createImage(png, 0, png.length);
		for (int a = 0; a < tiles.length; a++)
			tiles[a].sheet = image;
		
		return this;
	}
	
	private InputStream open(String path) throws IOException {
		InputStream in = getClass().getResourceAsStream(path);
		
		if (in == null) throw new IOException("Missing " + path);
		return in;
	}
	
	//index stored in an ".ani" file -> tile
	public final int remap(int index) {
		return indexMap[index];
	}
	
	//draws a tile at its origin; flag 1 mirrors x, 2 mirrors y
	public final void draw(Graphics g, int tile, int x, int y, int flags) {
		TileInfo t = tiles[tile];
		
		x -= ((flags & 1) != 0) ? t.width - t.originX : t.originX;
		y -= ((flags & 2) != 0) ? t.height - t.originY : t.originY;
		
		g.drawRegion(t.sheet, t.sourceX, t.sourceY, t.width, t.height, flags, x, y);
	}
	
	public final void release() {
		if (tiles == null) return;
		
		for (int a = tiles.length - 1; a >= 0; a--)
			tiles[a] = null;
		tiles = null;
	}
}
