package javax.a.a;

import com.telbelia.j2em.DeviceConfig;
import com.telbelia.j2em.EmulatorCore;

/**
 * The canvas: a displayable that paints itself and receives key and pointer input.
 */
public abstract class a_2 extends c {
	/**
	 * Device key codes: numpad 0-9, up, down, left, right, fire, soft 1, soft 2, star, pound. The
	 * emulator pairs them in this order with its AWT keys, and /keymap.bin names them.
	 */
	public static final int[] g = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -5, -6, -7, 42, 35};
	private static final String[] names = {"NUM0", "NUM1", "NUM2", "NUM3", "NUM4", "NUM5", "NUM6", "NUM7",
			"NUM8", "NUM9", "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "SOFT1", "SOFT2", "STAR", "POUND"};

	/**
	 * @return the code of the named key, 0 for an unknown name
	 */
	public static int c(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return g[i];
			}
		}
		return 0;
	}

	/**
	 * Called when the canvas becomes current.
	 */
	public final void g() {
		b();
	}

	/**
	 * Called when another displayable replaces the canvas.
	 */
	public final void c() {
		a();
	}

	public final void b(e graphics) {
		a(graphics);
	}

	protected abstract void a(e graphics);

	/**
	 * The emulator paints into an offscreen image, so the display is double-buffered already.
	 */
	public final boolean d() {
		return true;
	}

	public final void e() {
		EmulatorCore.getInstance().requestRepaint();
	}

	public final void f() {
		EmulatorCore.getInstance().waitForRepaint();
	}

	public final int h() {
		return DeviceConfig.height;
	}

	public final int i() {
		return DeviceConfig.width;
	}

	// Hooks for the subclass: pause, resume, then the input that the event queue hands on.
	public void a() {
	}

	public void b() {
	}

	public void a(int keyCode) {
	}

	public void b(int keyCode) {
	}

	public void b(int x, int y) {
	}

	public void c(int x, int y) {
	}

	public void a(int x, int y) {
	}
}
