package javax.a.a;

import com.telbelia.j2em.EmulatorCore;

/**
 * The display of the emulated device.
 */
public final class b {
	private static javax.a.c.a_2 application;

	/**
	 * Register the application that owns the display.
	 */
	public static void a(javax.a.c.a_2 app) {
		application = app;
	}

	/**
	 * Make the displayable current.
	 */
	public static void a(c displayable) {
		EmulatorCore.getInstance().setDisplayable(displayable);
	}
}
