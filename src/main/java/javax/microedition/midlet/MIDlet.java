package javax.microedition.midlet;

import com.telbelia.j2em.EmulatorCore;

/**
 * The application base class. The emulator starts it with startApp() and destroys it with
 * destroyApp(boolean).
 */
public abstract class MIDlet {
	protected abstract void init() throws MIDletStateChangeException;

	protected abstract void shutdown() throws MIDletStateChangeException;

	public final void startApp() throws MIDletStateChangeException {
		init();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		shutdown();
	}

	/**
	 * The application says that it has finished.
	 */
	public static void notifyDestroyed() {
		EmulatorCore.getInstance().exit();
	}
}
