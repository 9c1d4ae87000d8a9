package com.telbelia.j2em.events;

import com.telbelia.j2em.EmulatorCore;

import java.util.LinkedList;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;

/**
 * Input waiting for the current canvas. The AWT thread posts it; the emulator's frame hands it on.
 */
public final class EventQueue {
	private static final LinkedList<Consumer<Canvas>> events = new LinkedList<>();

	public static void post(Consumer<Canvas> event) {
		synchronized (events) {
			events.add(event);
		}
	}

	/**
	 * Hand every queued event to the current canvas; with none, they are dropped.
	 */
	public static void pump() {
		while (true) {
			Consumer<Canvas> event;
			synchronized (events) {
				event = events.poll();
			}
			if (event == null) {
				return;
			}
			Canvas canvas = EmulatorCore.getInstance().getCurrentScreen();
			if (canvas != null) {
				event.accept(canvas);
			}
		}
	}
}
