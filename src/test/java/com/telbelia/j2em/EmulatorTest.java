/*
 * Exercises the emulator through EmulatorCore's single shared instance. The tests cover loading
 * and destroying the app with saved settings, the exit path to the shutdown listener, painting
 * into the offscreen image, and key, pointer and screenshot input. Input reaches a RecordingCanvas
 * only when runFrame pumps the queue. All tests share one core, so state such as the current
 * displayable and the shutdown listener carries over between them.
 */
package com.telbelia.j2em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.App;
import unnamed.GameLoop;

class EmulatorTest {
	private final EmulatorCore core = EmulatorCore.getInstance();

	/** Records what the event queue hands to it, and paints what its test asks for. */
	static class RecordingCanvas extends javax.microedition.lcdui.Canvas {
		/**
		 * Entries are kept in arrival order, and the tests compare the whole list.
		 */
		final List<String> input = new ArrayList<>();
		/**
		 * By default nothing is painted, so a canvas made only to become current draws nothing.
		 */
		java.util.function.Consumer<Graphics> painter = g -> { };

		@Override
		protected void paint(Graphics g) {
			painter.accept(g);
		}

		@Override
		public void keyPressed(int keyCode) {
			input.add("press " + keyCode);
		}

		@Override
		public void keyReleased(int keyCode) {
			input.add("release " + keyCode);
		}

		@Override
		public void pointerPressed(int x, int y) {
			input.add("pointer press " + x + "," + y);
		}

		@Override
		public void pointerReleased(int x, int y) {
			input.add("pointer release " + x + "," + y);
		}

		@Override
		public void pointerDragged(int x, int y) {
			input.add("drag " + x + "," + y);
		}
	}

	@Test
	void theApplicationStartsWithItsSavedSettingsAndEndsWhenDestroyed(@TempDir Path records) {
		// RecordStore reads this property on every open, so the stores go to the temporary folder.
		System.setProperty("j2em.records", records.toString());
		App.seatModes = new byte[] {0, 1, 2, 2};
		App.soundLevel = 2;
		App.saveConfig();
		// The fields are overwritten after saving, so the checks below pass only if loading
		// restores the saved 2 and 0.
		App.seatModes = new byte[] {1, 2, 2, 2};
		App.soundLevel = 0;

		core.loadMidlet("app.App");
		GameLoop loop = GameLoop.instance;
		assertNotNull(loop);
		assertSame(loop, core.getCurrentScreen());
		assertEquals(2, App.soundLevel);
		assertEquals(0, App.seatModes[0]);
		assertEquals(240, GameLoop.displayWidth());
		assertEquals(320, GameLoop.displayHeight());

		// The canvas's part: paint while the application runs, so its loop can finish a frame.
		Thread painter = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				// destroyMidlet waits for the game loop to finish a frame, and the frame needs a
				// paint. Without this thread that paint never comes and the timeout fails the
				// test.
				core.paintIfDirty();
				Thread.onSpinWait();
			}
		});
		painter.setDaemon(true);
		painter.start();
		// destroyMidlet runs on another thread and is abandoned after ten seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(10), core::destroyMidlet);
		painter.interrupt();
		// Once destroyed, the loop's thread has ended and the static instance is cleared.
		assertFalse(loop.thread.isAlive());
		assertNull(GameLoop.instance);
	}

	@Test
	void theApplicationsExitReachesTheShutdownListener() {
		boolean[] told = {false};
		core.setShutdownListener(() -> told[0] = true);
		// notifyDestroyed calls core.exit, which reaches the listener set just above.
		MIDlet.notifyDestroyed();
		assertTrue(told[0]);
	}

	@Test
	void paintingDrawsTheCurrentCanvasIntoTheOffscreenImage() throws Exception {
		// A 4x2 image, green on the left half and blue on the right, used to check anchoring and
		// mirroring.
		Image image = Image.createImage(4, 2);
		Graphics ig = image.getGraphics();
		ig.setColor(0x00FF00);
		ig.fillRect(0, 0, 2, 2);
		ig.setColor(0x0000FF);
		ig.fillRect(2, 0, 2, 2);

		RecordingCanvas canvas = new RecordingCanvas();
		canvas.painter = g -> {
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xFFFFFF);
			g.drawRect(10, 10, 5, 5);
			// the clip narrowed to 20..30 x 20..30 cuts the fill
			g.setClip(20, 20, 100, 100);
			// Clip 20..120 intersected with 0..30 leaves x 20 and width 10.
			g.clipRect(0, 0, 30, 30);
			assertEquals(20, g.getClipX());
			assertEquals(10, g.getClipWidth());
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			g.setClip(0, 0, 240, 320);
			// anchor 24: the right edge at x
			g.drawImage(image, 100, 50, 24);
			// mirrored: blue comes first
			g.drawRegion(image, 0, 0, 4, 2, 1, 200, 50);
		};
		// Another canvas is made current and painted first, so switching to this canvas is a real
		// change of screen.
		core.setDisplayable(new RecordingCanvas());
		core.paintIfDirty();
		core.setDisplayable(canvas);
		assertTrue(core.paintIfDirty(), "a new screen is painted at once");
		// Nothing has asked for a repaint since, so there is nothing to paint.
		assertFalse(core.paintIfDirty());

		BufferedImage out = core.getOffscreen();
		// The drawRect outline hits (10,10) while its inside at (12,12) keeps the red fill.
		assertEquals(0xFFFFFF, out.getRGB(10, 10) & 0xFFFFFF);
		assertEquals(0xFF0000, out.getRGB(12, 12) & 0xFFFFFF);
		// The black fill lands only inside the 20..30 clip, so (31,25) stays red.
		assertEquals(0x000000, out.getRGB(25, 25) & 0xFFFFFF);
		assertEquals(0xFF0000, out.getRGB(31, 25) & 0xFFFFFF);
		// Anchor 24 includes bit 8, so x becomes 100 - 4 = 96: green at 96-97, blue at 98-99, and
		// 100 is untouched.
		assertEquals(0x00FF00, out.getRGB(96, 50) & 0xFFFFFF);
		assertEquals(0x0000FF, out.getRGB(99, 50) & 0xFFFFFF);
		assertEquals(0xFF0000, out.getRGB(100, 50) & 0xFFFFFF);
		// Mirrored, the blue half lands at 200-201 and the green half at 202-203.
		assertEquals(0x0000FF, out.getRGB(200, 50) & 0xFFFFFF);
		assertEquals(0x00FF00, out.getRGB(203, 51) & 0xFFFFFF);
	}

	@Test
	void keysReachTheCanvasAsDeviceCodesAndCanBeRebound() {
		RecordingCanvas canvas = new RecordingCanvas();
		core.setDisplayable(canvas);
		KeyMapper keys = core.getKeyHandler();
		Canvas source = new Canvas();

		// VK_UP becomes -1 and VK_NUMPAD5 becomes 53, the UP and NUM5 entries of KEY_CODES.
		keys.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		keys.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_NUMPAD5, '5'));
		assertTrue(canvas.input.isEmpty(), "queued until the frame");
		core.runFrame();
		assertEquals(List.of("press -1", "release 53"), canvas.input);

		// After SPACE is bound to SOFT2, a space press yields -7, the third logged input.
		keys.bindKey("SPACE", "SOFT2");
		keys.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
		core.runFrame();
		assertEquals("press -7", canvas.input.get(2));
	}

	@Test
	void pointerInputIsScaledFromTheCanvasToTheScreen() {
		RecordingCanvas canvas = new RecordingCanvas();
		core.setDisplayable(canvas);
		MouseHandler mouse = core.getMouseHandler();
		Canvas window = new Canvas();
		// The window is twice the 240x320 screen, so each coordinate halves: 100,200 becomes
		// 50,100 and 479,639 becomes 239,319.
		window.setSize(480, 640);

		mouse.mousePressed(new MouseEvent(window, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 200, 1, false));
		mouse.mouseDragged(new MouseEvent(window, MouseEvent.MOUSE_DRAGGED, 0, 0, 120, 300, 1, false));
		mouse.mouseReleased(new MouseEvent(window, MouseEvent.MOUSE_RELEASED, 0, 0, 479, 639, 1, false));
		core.runFrame();
		assertEquals(List.of("pointer press 50,100", "drag 60,150", "pointer release 239,319"), canvas.input);
	}

	@Test
	void theScreenshotKeySavesTheCanvasAsPng() throws Exception {
		GameCanvas canvas = new GameCanvas(true);
		canvas.backBuffer = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		CanvasKeyListener listener = new CanvasKeyListener(canvas);
		File folder = new File(".").getAbsoluteFile();
		// Existing screenshot files are counted so the test requires exactly one more. The loop
		// then deletes every matching file, older ones included.
		File[] before = folder.listFiles((d, n) -> n.startsWith("screenshot_"));

		listener.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED));
		File[] after = folder.listFiles((d, n) -> n.startsWith("screenshot_"));
		assertEquals(before.length + 1, after.length);
		for (File f : after) {
			assertNotNull(javax.imageio.ImageIO.read(f));
			Files.delete(f.toPath());
		}
	}
}
