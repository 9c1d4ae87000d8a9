package com.telbelia.j2em.loader;

/**
 * Holds the class loader that the MIDlet is loaded with.
 */
public final class ClassLoaderHolder {
	/**
	 * @return the loader of the MIDlet's classes: they come with the emulator on its class path
	 */
	public static ClassLoader getLoader() {
		return ClassLoaderHolder.class.getClassLoader();
	}
}
