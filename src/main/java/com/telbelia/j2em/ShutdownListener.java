package com.telbelia.j2em;

/**
 * Told when the emulator exits.
 */
public interface ShutdownListener {
	void onShutdown();
}
