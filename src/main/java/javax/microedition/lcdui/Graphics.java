package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Graphics that draw into an image. The clip is kept here too, since the device reads it back.
 */
public final class Graphics {
	private final Graphics2D graphics;
	private final Rectangle clip;

	Graphics(Image image) {
		graphics = image.bufferedImage.createGraphics();
		clip = new Rectangle(0, 0, image.getWidth(), image.getHeight());
	}

	public final void setColor(int rgb) {
		graphics.setColor(new Color(rgb & 0xFFFFFF));
	}

	/**
	 * Draw an image. Anchor bits: 1 horizontal centre, 2 vertical centre, 8 right, 32 bottom; 0
	 * and the others mean top-left.
	 */
	public final void drawImage(Image image, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= image.getWidth() >> 1;
		} else if ((anchor & 8) != 0) {
			x -= image.getWidth();
		}
		if ((anchor & 2) != 0) {
			y -= image.getHeight() >> 1;
		} else if ((anchor & 32) != 0) {
			y -= image.getHeight();
		}
		graphics.drawImage(image.bufferedImage, x, y, null);
	}

	/**
	 * Draw the region of an image at x, y; flag 1 mirrors it horizontally, 2 vertically.
	 */
	public final void drawRegion(Image image, int sourceX, int sourceY, int width, int height, int flags, int x, int y) {
		int x1 = x, x2 = x + width, y1 = y, y2 = y + height;
		if ((flags & 1) != 0) {
			x1 = x2;
			x2 = x;
		}
		if ((flags & 2) != 0) {
			y1 = y2;
			y2 = y;
		}
		graphics.drawImage(image.bufferedImage, x1, y1, x2, y2, sourceX, sourceY, sourceX + width, sourceY + height, null);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void setClip(int x, int y, int width, int height) {
		clip.setBounds(x, y, width, height);
		graphics.setClip(clip);
	}

	/**
	 * Narrow the clip to its intersection with the rectangle.
	 */
	public final void clipRect(int x, int y, int width, int height) {
		Rectangle narrowed = clip.intersection(new Rectangle(x, y, width, height));
		setClip(narrowed.x, narrowed.y, Math.max(0, narrowed.width), Math.max(0, narrowed.height));
	}

	public final int getClipX() {
		return clip.x;
	}

	public final int getClipY() {
		return clip.y;
	}

	public final int getClipWidth() {
		return clip.width;
	}

	public final int getClipHeight() {
		return clip.height;
	}
}
