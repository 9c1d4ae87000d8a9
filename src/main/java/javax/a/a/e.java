package javax.a.a;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Graphics that draw into an image. The clip is kept here too, since the device reads it back.
 */
public final class e {
	private final Graphics2D graphics;
	private final Rectangle clip;

	e(f image) {
		graphics = image.a.createGraphics();
		clip = new Rectangle(0, 0, image.c(), image.b());
	}

	public final void a(int rgb) {
		graphics.setColor(new Color(rgb & 0xFFFFFF));
	}

	/**
	 * Draw an image. Anchor bits: 1 horizontal centre, 2 vertical centre, 8 right, 32 bottom; 0
	 * and the others mean top-left.
	 */
	public final void a(f image, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= image.c() >> 1;
		} else if ((anchor & 8) != 0) {
			x -= image.c();
		}
		if ((anchor & 2) != 0) {
			y -= image.b() >> 1;
		} else if ((anchor & 32) != 0) {
			y -= image.b();
		}
		graphics.drawImage(image.a, x, y, null);
	}

	/**
	 * Draw the region of an image at x, y; flag 1 mirrors it horizontally, 2 vertically.
	 */
	public final void a(f image, int sourceX, int sourceY, int width, int height, int flags, int x, int y) {
		int x1 = x, x2 = x + width, y1 = y, y2 = y + height;
		if ((flags & 1) != 0) {
			x1 = x2;
			x2 = x;
		}
		if ((flags & 2) != 0) {
			y1 = y2;
			y2 = y;
		}
		graphics.drawImage(image.a, x1, y1, x2, y2, sourceX, sourceY, sourceX + width, sourceY + height, null);
	}

	public final void b(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void c(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void d(int x, int y, int width, int height) {
		clip.setBounds(x, y, width, height);
		graphics.setClip(clip);
	}

	/**
	 * Narrow the clip to its intersection with the rectangle.
	 */
	public final void a(int x, int y, int width, int height) {
		Rectangle narrowed = clip.intersection(new Rectangle(x, y, width, height));
		d(narrowed.x, narrowed.y, Math.max(0, narrowed.width), Math.max(0, narrowed.height));
	}

	public final int c() {
		return clip.x;
	}

	public final int d() {
		return clip.y;
	}

	public final int b() {
		return clip.width;
	}

	public final int a() {
		return clip.height;
	}
}
