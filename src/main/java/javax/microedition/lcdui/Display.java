package javax.microedition.lcdui;

import com.telbelia.j2em.EmulatorCore;

import javax.microedition.midlet.MIDlet;

/**
 * The display of the emulated device.
 */
public final class Display {
	private static MIDlet application;

	/**
	 * Register the application that owns the display.
	 */
	public static void register(MIDlet app) {
		application = app;
	}

	/**
	 * Make the displayable current.
	 */
	public static void setCurrent(Displayable displayable) {
		EmulatorCore.getInstance().setDisplayable(displayable);
	}
}
