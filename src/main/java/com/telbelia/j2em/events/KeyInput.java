/*
 * A queued key event. When EventQueue hands it the current canvas, type 1 calls keyPressed and any
 * other type calls keyReleased.
 */
package com.telbelia.j2em.events;

import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;

/**
 * A key event for the canvas: type 1 pressed, 2 released.
 */
public final class KeyInput implements Consumer<Canvas> {
	private final int type;
	private final int code;

	public KeyInput(int type, int code) {
		this.type = type;
		this.code = code;
	}

	@Override
	public final void accept(Canvas canvas) {
		if (type == 1) {
			canvas.keyPressed(code);
		} else {
			canvas.keyReleased(code);
		}
	}
}
