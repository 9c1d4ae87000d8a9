/*
 * Turns mouse press, release and drag on the scaled canvas into device-screen coordinates and
 * queues them as pointer calls. EventQueue.pump later hands each call to whatever canvas is
 * current. The scale comes from the component's size at event time, so a resized window still maps
 * its whole area onto the DeviceConfig screen.
 */
package com.telbelia.j2em;

import com.telbelia.j2em.events.EventQueue;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Posts pointer press, release and drag in screen points: the canvas shows the screen scaled.
 */
public final class MouseHandler
extends MouseAdapter {

	@Override
	public final void mousePressed(MouseEvent event) {
		// The coordinates are worked out here on the AWT thread, so the lambda captures fixed
		// numbers rather than the event.
		int x = screenX(event), y = screenY(event);
		EventQueue.post(canvas -> canvas.pointerPressed(x, y));
	}

	@Override
	public final void mouseReleased(MouseEvent event) {
		int x = screenX(event), y = screenY(event);
		EventQueue.post(canvas -> canvas.pointerReleased(x, y));
	}

	@Override
	public final void mouseDragged(MouseEvent event) {
		int x = screenX(event), y = screenY(event);
		EventQueue.post(canvas -> canvas.pointerDragged(x, y));
	}

	/**
	 * With width 240 and a 480-pixel component, x 479 gives 479*240/480 = 239. Math.max keeps a
	 * zero-width component from dividing by zero.
	 */
	private static int screenX(MouseEvent event) {
		return event.getX() * DeviceConfig.width / Math.max(1, event.getComponent().getWidth());
	}

	private static int screenY(MouseEvent event) {
		return event.getY() * DeviceConfig.height / Math.max(1, event.getComponent().getHeight());
	}
}
