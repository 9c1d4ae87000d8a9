package javax.a.a;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An image of the device.
 */
public final class f {
	public final BufferedImage a;

	private f(BufferedImage image) {
		a = image;
	}

	/**
	 * @return a new blank image to draw into
	 */
	public static f a(int width, int height) {
		return new f(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
	}

	/**
	 * @return the PNG image at the path of the application's resources
	 */
	public static f a(String path) throws IOException {
		InputStream in = f.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("No image " + path);
		}
		try (in) {
			return decode(in);
		}
	}

	/**
	 * @return the image decoded from the PNG bytes
	 */
	public static f a(byte[] data, int offset, int length) throws IOException {
		return decode(new ByteArrayInputStream(data, offset, length));
	}

	private static f decode(InputStream in) throws IOException {
		BufferedImage image = ImageIO.read(in);
		if (image == null) {
			throw new IOException("Not an image");
		}
		return new f(image);
	}

	/**
	 * @return graphics that draw into this image
	 */
	public final e a() {
		return new e(this);
	}

	public final int b() {
		return a.getHeight();
	}

	public final int c() {
		return a.getWidth();
	}
}
