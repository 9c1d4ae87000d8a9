package javax.a.c;

import com.telbelia.j2em.EmulatorCore;

/**
 * The application base class. The emulator starts it with h() and destroys it with a(boolean).
 */
public abstract class a_2 {
	protected abstract void init() throws b;

	protected abstract void shutdown() throws b;

	public final void h() throws b {
		init();
	}

	public final void a(boolean unconditional) throws b {
		shutdown();
	}

	/**
	 * The application says that it has finished.
	 */
	public static void g() {
		EmulatorCore.getInstance().exit();
	}
}
