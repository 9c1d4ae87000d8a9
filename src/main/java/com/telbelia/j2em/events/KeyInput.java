package com.telbelia.j2em.events;

import java.util.function.Consumer;

/**
 * A key event for the canvas: type 1 pressed, 2 released.
 */
public final class KeyInput implements Consumer<javax.a.a.a_2> {
	private final int type;
	private final int code;

	public KeyInput(int type, int code) {
		this.type = type;
		this.code = code;
	}

	@Override
	public final void accept(javax.a.a.a_2 canvas) {
		if (type == 1) {
			canvas.a(code);
		} else {
			canvas.b(code);
		}
	}
}
