package javax.microedition.lcdui;

import com.telbelia.j2em.DeviceConfig;
import com.telbelia.j2em.EmulatorCore;

/**
 * The canvas: a displayable that paints itself and receives key and pointer input.
 */
public abstract class Canvas extends Displayable {
	/**
	 * Device key codes: numpad 0-9, up, down, left, right, fire, soft 1, soft 2, star, pound. The
	 * emulator pairs them in this order with its AWT keys, and /keymap.bin names them.
	 */
	public static final int[] KEY_CODES = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, -6, -7, 42, 35};
	private static final String[] names = {"NUM0", "NUM1", "NUM2", "NUM3", "NUM4", "NUM5", "NUM6", "NUM7",
			"NUM8", "NUM9", "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SOFT1", "SOFT2", "STAR", "POUND"};

	/**
	 * @return the code of the named key, 0 for an unknown name
	 */
	public static int getKeyCode(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return KEY_CODES[i];
			}
		}
		return 0;
	}

	/**
	 * Called when the canvas becomes current.
	 */
	public final void callShowNotify() {
		showNotify();
	}

	/**
	 * Called when another displayable replaces the canvas.
	 */
	public final void callHideNotify() {
		hideNotify();
	}

	public final void callPaint(Graphics graphics) {
		paint(graphics);
	}

	protected abstract void paint(Graphics graphics);

	/**
	 * The emulator paints into an offscreen image, so the display is double-buffered already.
	 */
	public final boolean isDoubleBuffered() {
		return true;
	}

	public final void repaint() {
		EmulatorCore.getInstance().requestRepaint();
	}

	public final void serviceRepaints() {
		EmulatorCore.getInstance().waitForRepaint();
	}

	public final int getHeight() {
		return DeviceConfig.height;
	}

	public final int getWidth() {
		return DeviceConfig.width;
	}

	// Hooks for the subclass: pause, resume, then the input that the event queue hands on.
	public void hideNotify() {
	}

	public void showNotify() {
	}

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerPressed(int x, int y) {
	}
}
