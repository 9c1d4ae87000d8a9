/*
 * A record of public fields with no methods: six shorts, an Image, a short grid and a delay.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TileInfo
{
	public short sourceX;

	public short sourceY;

	public short width;

	public short height;

	public short originX;

	public short originY;

	public Image sheet;

	public short[][] cells;

	public short frameDelay;
}
