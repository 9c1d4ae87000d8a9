package com.telbelia.j2em;

/**
 * Settings of the emulated device.
 */
public final class DeviceConfig {
	/**
	 * Screen size in pixels, set by EmulatorCore.setScreenSize.
	 */
	public static int width;
	public static int height;
	public static boolean enabled;
}
