package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An image of the device.
 */
public final class Image {
	public final BufferedImage bufferedImage;

	private Image(BufferedImage image) {
		bufferedImage = image;
	}

	/**
	 * @return a new blank image to draw into
	 */
	public static Image createImage(int width, int height) {
		return new Image(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
	}

	/**
	 * @return the PNG image at the path of the application's resources
	 */
	public static Image createImage(String path) throws IOException {
		InputStream in = Image.class.getResourceAsStream(path);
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
	public static Image createImage(byte[] data, int offset, int length) throws IOException {
		return decode(new ByteArrayInputStream(data, offset, length));
	}

	private static Image decode(InputStream in) throws IOException {
		BufferedImage image = ImageIO.read(in);
		if (image == null) {
			throw new IOException("Not an image");
		}
		return new Image(image);
	}

	/**
	 * @return graphics that draw into this image
	 */
	public final Graphics getGraphics() {
		return new Graphics(this);
	}

	public final int getHeight() {
		return bufferedImage.getHeight();
	}

	public final int getWidth() {
		return bufferedImage.getWidth();
	}
}
