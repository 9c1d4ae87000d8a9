package com.telbelia.j2em;

import com.telbelia.j2em.events.EventQueue;
import com.telbelia.j2em.loader.ClassLoaderHolder;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Минималистичная версия устройства для запуска MIDlet приложений. Эмулирует
 * только минимально необходимый набор вызовов Java ME.
 */
public class EmulatorCore {
	private int fps = 0;
	/**
	 * Milliseconds per frame, 1000/fps: 20 fps gives 50 ms. 0 fps gives 0, which means no pacing.
	 */
	private long frameDelay = fps != 0 ? 1000 / fps : 0;
	private boolean running = false; // Midlet находится в рабочем состоянии
	KeyMapper keyHandler;
	MouseHandler mouseHandler;
	private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
	private Image offscreen;
	private Manifest manifest; // класс манифеста загруженного приложения
	private MIDlet midlet;
	private Displayable current;
	private Canvas currentScreen;
	private boolean dirty;
	private ShutdownListener shutdownListener;
	private String resourcePattern; // шаблон для поиска ресурсов
	private static EmulatorCore instance;

	/**
	 * @return Возвращает единственный экземпляр устройства
	 */
	public static EmulatorCore getInstance() {
		// Created lazily on first call. The constructor is private, so this is the only way to get
		// one.
		if (instance == null) {
			instance = new EmulatorCore();
		}
		return instance;
	}

	/**
	 * Sets the microedition.* properties and a default 240x320 screen before any MIDlet is loaded,
	 * so later code sees them.
	 */
	private EmulatorCore() {
		DeviceConfig.enabled = false;
		System.setProperty("microedition.configuration", "cdc");
		System.setProperty("microedition.encoding", "UTF-8");
		System.setProperty("microedition.locale", Locale.getDefault().toLanguageTag());
		System.setProperty("microedition.platform", "J2eM");
		setScreenSize(240, 320);
		current = null;
		dirty = true;
		keyHandler = new KeyMapper();
		mouseHandler = new MouseHandler();
	}

	/**
	 * Get the KeyMapper instance for key binding configuration.
	 *
	 * @return the KeyMapper instance
	 */
	public final KeyMapper getKeyHandler() {
		return keyHandler;
	}

	/**
	 * Get the MouseHandler instance for mouse input handling.
	 *
	 * @return the MouseHandler instance
	 */
	public final MouseHandler getMouseHandler() {
		return mouseHandler;
	}

	/**
	 * Get the manifest instance with the application metadata.
	 *
	 * @return manifest instance
	 */
	public final Manifest getManifest() {
		return manifest;
	}

	/**
	 * Set the manifest instance with the application metadata.
	 *
	 * @param manifest the parsed Manifest object
	 */
	public final void setManifest(Manifest manifest) {
		this.manifest = manifest;
	}

	/**
	 * Set the framerate. WARNING! Setting 0 fps will consume all of your CPU cycles waiting for repaints.
	 *
	 * @param value the fps value to set
	 */
	public final void setFps(int value) {
		fps = value;
		frameDelay = value != 0 ? 1000 / value : 0;
	}

	/**
	 * Load the specified MIDlet class and start it.
	 *
	 * @param name name of MIDlet class to run
	 */
	public final void loadMidlet(String name) {
		// Only one MIDlet at a time; a call while one is loaded is ignored. A load failure is
		// printed, and midlet stays null with running false.
		if (midlet != null) {
			return;
		}
		// Instantiate the class
		try {
			midlet = (MIDlet) ClassLoaderHolder.getLoader().loadClass(name).newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// If we instantiated object start it
		if (midlet != null) {
			try {
				// Set before startApp() runs, so it stays true even if startApp throws.
				running = true;
				midlet.startApp();
			} catch (MIDletStateChangeException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Destroy the loaded MIDlet, unload and nullify.
	 */
	public final void destroyMidlet() {
		if (!running)
			return;
		// Cleared before destroyApp(true), so a second call during destroy returns early.
		running = false;
		try {
			midlet.destroyApp(true);
		} catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
		midlet = null;
	}
	/**
	 * Set the preferred screen size
	 *
	 * @param width Width of preferred screen
	 * @param height Hight of preferred screen
	 */
	public final void setScreenSize(int width, int height) {
		// The size is stored first, then the offscreen buffer is replaced by a black one, so
		// earlier content is lost.
		DeviceConfig.width = width;
		DeviceConfig.height = height;
		offscreen = Image.createImage(DeviceConfig.width, DeviceConfig.height);
		Graphics2D graphics = offscreen.bufferedImage.createGraphics();
		graphics.setColor(Color.black);
		graphics.fillRect(0, 0, width, height);
	}

	/**
	 * Get the offscreen image.
	 *
	 * @return buffered image object
	 */
	public final BufferedImage getOffscreen() {
		return offscreen.bufferedImage;
	}

	/**
	 * Set the current Displayable and request a repaint
	 *
	 * @param screen the displayable to show
	 */
	public final void setDisplayable(Displayable screen) {
		Canvas lastScreen = currentScreen;
		this.current = screen;
		// A displayable that is not a Canvas leaves currentScreen null, so paintIfDirty draws
		// nothing. The new screen's showNotify() runs before the old screen's hideNotify().
		this.currentScreen = screen instanceof Canvas ? (Canvas) screen : null;
		if (currentScreen != null) {
			currentScreen.callShowNotify();
		}
		if (lastScreen != null) {
			lastScreen.callHideNotify();
		}
		requestRepaint();
	}

	/**
	 * Get the current screen.
	 *
	 * @return current screen
	 */
	public final Canvas getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Get font metrics for the offscreen graphics.
	 *
	 * @return FontMetrics for the current font
	 */
	public final FontMetrics getFontMetrics() {
		return offscreen.bufferedImage.getGraphics().getFontMetrics();
	}

	/**
	 * Request a repaint
	 */
	public final void requestRepaint() {
		dirty = true;
	}

    private Object lock = new Object();

	/**
	 * Lock the calling thread until AWT event thread paints our buffer.
	 */
	public final void waitForRepaint() {
		synchronized (lock) {
			// paintIfDirty does the notify and runs on the AWT event thread during canvas paint.
			// Waiting there would block the very paint that wakes it, so that thread, matched by
			// this name, returns at once.
			if (Thread.currentThread().getName().equals("AWT-EventQueue-0")) {
                return;
            }
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set the resource pattern.
	 *
	 * @param pattern Fully qualified path with %s where application jar file should be inserted
	 */
	public final void setResourcePattern(String pattern) {
		this.resourcePattern = pattern;
	}

	/**
	 * Return a File object representing the jar file entry.
	 *
	 * @param name Name of the file to resolve
	 * @return File object of resolved resource
	 */
	public final File resolveResource(String name) {
		// With pattern "res/%s" and name "menu.mid" this gives res/menu.mid. Locale.ENGLISH keeps
		// formatting independent of the default locale.
		return new File(String.format(Locale.ENGLISH, resourcePattern, name));
	}

	/**
	 * Set the shutdown listener to be called on exit.
	 *
	 * @param listener ShutdownListener instance to call when the emulator exits
	 */
	public final void setShutdownListener(ShutdownListener listener) {
		this.shutdownListener = listener;
	}

	/**
	 * Exit the emulator and invoke the shutdown listener.
	 */
	public final void exit() {
		// The listener runs before running is cleared.
		if (shutdownListener != null)
			shutdownListener.onShutdown();
		running = false;
	}

	/**
	 * Get the offscreen buffer only if the paint properties have been flagged dirty. We will
	 * then repaint immediately on the UI thread and communicate with the j2me thread via locking/object.notifyAll().
	 */
	final boolean paintIfDirty() {
		boolean didRepaint = false;
		synchronized (lock) {
			// dirty is cleared only when a screen is painted; with no screen it stays set.
			if (currentScreen != null && dirty) {
				didRepaint = true;
				dirty = false;
				currentScreen.callPaint(offscreen.getGraphics());
			}
			// Runs on every call, even without a repaint, so a waiting thread is released once per
			// canvas paint.
			lock.notifyAll();
		}
		return didRepaint;
	}

    /**
     * One frame: pump events, run at most one queued task, then sleep the rest of frameDelay. With
     * 50 ms and 20 ms of work it sleeps 30; an overrun still sleeps 1.
     */
    final void runFrame() {
		try {
			long frameEndMillis = System.currentTimeMillis() + frameDelay;
			EventQueue.pump();
			// run pending tasks
			synchronized (pendingTasks) {
                Runnable r = pendingTasks.poll();
                if (r != null) {
                    r.run();
                }
			}
            if(frameDelay != 0) {
                long timeLeft = frameEndMillis - System.currentTimeMillis();
                Thread.sleep(timeLeft > 0 ? timeLeft : 1);
            } else {
                Thread.sleep(0);
            }
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
