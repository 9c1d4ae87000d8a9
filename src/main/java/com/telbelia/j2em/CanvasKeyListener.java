package com.telbelia.j2em;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * The canvas's key listener: F12 saves a screenshot, every other key goes to the KeyMapper.
 */
final class CanvasKeyListener
implements KeyListener {
	private final GameCanvas canvas;

	CanvasKeyListener(GameCanvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public final void keyTyped(KeyEvent event) {
	}

	@Override
	public final void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_F12) {
			GameCanvas.saveScreenshot(canvas);
			return;
		}
		EmulatorCore.getInstance().getKeyHandler().keyPressed(event);
	}

	@Override
	public final void keyReleased(KeyEvent event) {
		if (event.getKeyCode() != KeyEvent.VK_F12) {
			EmulatorCore.getInstance().getKeyHandler().keyReleased(event);
		}
	}
}
