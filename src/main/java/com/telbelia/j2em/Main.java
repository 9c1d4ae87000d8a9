package com.telbelia.j2em;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Starts the emulator in a window and runs the game in it.
 */
public final class Main {
	public static void main(String[] args) {
		EmulatorCore core = EmulatorCore.getInstance();
		Frame frame = new Frame("J2eM");
		GameCanvas canvas = new GameCanvas(true);
		canvas.setPreferredSize(new Dimension(DeviceConfig.width * 2, DeviceConfig.height * 2));
		frame.add(canvas);
		frame.pack();
		core.setFps(30);
		core.setShutdownListener(() -> System.exit(0));
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				// Off the AWT thread: the game's loop waits for the canvas to paint before it ends.
				new Thread(() -> {
					core.destroyMidlet();
					System.exit(0);
				}).start();
			}
		});
		frame.setVisible(true);
		canvas.requestFocus();
		core.loadMidlet("app.App");
	}
}
