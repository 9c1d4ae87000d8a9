package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game loop: owns the loop thread, input key state, frame timing,
// and (via a back-buffer) the current Screen handed to GameLoop.setScene.

public final class GameLoop extends Canvas implements Runnable {
	public static GameLoop instance;
	
	//Thread
	public Thread thread;
	private boolean releaseHostOnStop;	//if true, the host's notifyDestroyed() is called on stop
	private MIDlet host;			//host passed to start

	//Game loop state
	private volatile boolean stopped;
	public boolean paused;
	private boolean active;
	public long frameDelayMillis;		//time per cycle

	//Input
	public short[] keyCodes;			//keycode array, from keymap.bin
	public short keyState;				//bits of pressed keys
	private boolean doubleBuffered;

	//Scenes
	private Screen scene;
	private Screen nextScene;

	private boolean sceneReady;
	private boolean sceneActive;

	//back buffer
	private Image sceneImage;		//off-screen buffer for the scene
	private Graphics sceneGraphics;	//graphics for scene buffer

	private GameLoop(MIDlet host) {
		this.host = host;
		releaseHostOnStop = true;

		stopped = false;
		paused = false;
		active = true;

		keyState = 0;
		frameDelayMillis = 66L;

		// When true, paint(g) paints the scene straight onto the given graphics and never creates
		// the back buffer.
		doubleBuffered = isDoubleBuffered();
		
		//setup keymap
		keyCodes = new short[19];
		
		byte[] data = null;
		
		// Any length other than 19 or 38 leaves every key code at zero.
		data = readResource("/keymap.bin");
		
		//read keymap
		switch (data.length)
		{
			// Each byte is sign-extended, so 0xF6 becomes -10.
			case 19: //one byte per key
				for (int a = 0; a < 19; a++)
					keyCodes[a] = (short) data[a];
				 break;
			// Pairs are big-endian: bytes 0x01, 0x20 give 0x0120 = 288.
			case 38: //two bytes per key
				int b = 0;
				for (int a = 0; a < 19; a++, b += 2)
					keyCodes[a] = (short) ((data[b] << 8) | (data[b + 1] & 0xFF));
				 break;
		 		
		}	
		
		sceneActive = false;
	}
	
	//functions for starting/stopping the game loop
	public static GameLoop start(MIDlet host) {
		instance = new GameLoop(host);
		
		//register host, then the game loop
		Display.register(host);
		Display.setCurrent(instance);
		
		//create thread
		instance.thread = new Thread(instance);
		instance.thread.start();
		
		return instance;
	}

	//draws the current scene, through the back buffer unless doubleBuffered is set
	public final void paint(Graphics g) {
		// setScene clears sceneActive, so nothing is drawn between queuing a scene and the loop
		// switching to it.
		if (!sceneActive) return;
		
		if (active && scene != null) {
			
			if (doubleBuffered)
				scene.paint(g);
			else {
				//render to the buffer first
				if (sceneImage == null) {
					// The buffer is created on the first buffered paint and then reused, so later
					// size changes are not picked up.
					sceneImage = Image.createImage(getWidth(), getHeight());
					sceneGraphics = sceneImage.getGraphics();
				}

				scene.paint(sceneGraphics);
				g.drawImage(sceneImage, 0, 0, 0);
			}
		}
	}
	
	public final void run() {
		long time;
		long diff;
		
		//Main loop
		while (!stopped) {
			if (active) {
				time = System.currentTimeMillis();

				//update the scene
				if ((!paused) && (scene != null) && (sceneActive)) scene.update();

				//superclass calls after each update
				repaint();
				serviceRepaints();

				//limit manually if needed
				if ((diff = (System.currentTimeMillis()) - time) < frameDelayMillis) {
					try { Thread.sleep(frameDelayMillis - diff); } catch (InterruptedException e) {}
				}
			} else {
				//if not active, just yield the thread
				try { Thread.sleep(1L); } catch (InterruptedException e) {}
			}

			//scene transition
			if (scene != nextScene) {
				// Paint and input are skipped while the scene changes.
				sceneActive = false;

				if (scene != null) {
					scene.onExit();
					// Only scenes this loop initialized itself are disposed; a scene that arrived
					// already initialized keeps its state.
					if (!sceneReady) scene.dispose();
				}
				scene = nextScene;
				if (scene != null) {
					// sceneReady records whether the incoming scene was already initialized, for
					// the dispose check when it leaves.
					if (!(sceneReady = scene.initialized)) scene.markInitialized();
					scene.isReady();
					// A scene that enters while the loop is paused is told so at once.
					if (!active) scene.setActive(false);
				}

				//so other stuff can load
				sceneActive = true;
			}
		}

		//only continue after a stop request
		if (!stopped) return;
		
		//clean up
		paused = false;
		stopped = false;
		if (releaseHostOnStop) {
			MIDlet.notifyDestroyed();
		}
		
		instance = null;
	}

	//Flags the game loop to terminate
	public final synchronized void stop(boolean releaseHost) {
		// The scene is queued before stopped is set, so a pass that reaches the transition step
		// still calls onExit on the last scene.
		setScene(null);		//unload last scene
		releaseHostOnStop = releaseHost;	//if true, calls MIDlet.notifyDestroyed() on stop
		stopped = true;
	}
	
	//Queues a new scene; the loop switches to it on its next pass
	public final synchronized void setScene(Screen next) {
		sceneActive = false;
		nextScene = next;
	}
	
	public final void hideNotify() {
		active = false;
		paused = true;

		if (sceneActive && scene != null) scene.setActive(false);
	}
	
	public final void showNotify() {
		active = true;
		// With an active scene, paused stays set here and the scene's setActive(true) runs
		// instead.
		if (sceneActive && scene != null) scene.setActive(true);
		else {
			paused = false;
		}
	}
	
	//key pressed: set the mapped bits and pass the key to the scene
	public final void keyPressed(int keyCode) {
		boolean found = false;

		// Slots 14 down to 0 map one-to-one onto bits 0 to 14, and the first match wins.
		for (int key = 14; key >= 0; key--) {
			if (keyCode == keyCodes[key]) {
				keyState |= 1 << key;
				found = true;

				break;
			}
		}
		//the last four keys set two bits each
		if (!found) {		
			// Slots 15 to 18 set two bits each: 5 is bits 0 and 2, 9 is bits 0 and 3, 6 is bits 1
			// and 2, and 10 is bits 1 and 3.
			int phone = 0;

			if (keyCode == keyCodes[15]) {
				phone = 5;
			}
			else if (keyCode == keyCodes[16]) {
				phone = 9;
			}
			else if (keyCode == keyCodes[17]) {
				phone = 6;
			}
			else if (keyCode == keyCodes[18]) {
				phone = 10;
			}
			
			keyState |= phone;
		}

		//pass keys
		if (active && sceneActive && scene != null) scene.onKey(keyCode);
	}
		
	//key released: clear the mapped bits
	public final void keyReleased(int keyCode) {
		boolean found = false;

		for (int key = 14; key >= 0; key--) {
			if (keyCode == keyCodes[key]) {
				keyState &= ~(1 << key);
				found = true;

				break;
			}
		}
		
		if (found) {
			return;
		}

		if (keyCode == keyCodes[15]) {
			keyState &= ~5;
		} else if (keyCode == keyCodes[16]) {
			keyState &= ~9;
		} else if (keyCode == keyCodes[17]) {
			keyState &= ~6;
		} else if (keyCode == keyCodes[18]) {
			keyState &= ~10;
		}
	}
	
	public final void pointerPressed(int x, int y) {
		if (active && sceneActive && scene != null) scene.onPress(x, y);
	}
	
	public final void pointerReleased(int x, int y) {
		if (active && sceneActive && scene != null) scene.onRelease(x, y);
	}
	
	public final void pointerDragged(int x, int y) {
		if (active && sceneActive && scene != null) scene.onDrag(x, y);
	}
	
	/**
	 * Takes a keyCodes slot index, which is the bit number, not a device key code.
	 */
	public final boolean isKeyDown(int slot) {
		return (keyState & (1 << slot)) != 0;
	}
	
	//canvas size, for the scenes
	public static int displayWidth() {
		return instance.getWidth();
	}
	
	public static int displayHeight() {
		return instance.getHeight();
	}
	
	public static void setVolume(Object player, int vol) {
		VolumeControl control;
		// Does nothing when the player offers no volume control.
		if ((control = (VolumeControl) ((Player)player).getControl("VolumeControl")) != null) {
			control.setLevel(vol);
		}
	}
	
	private Object openResource(String path, String type) {
		Player player = null;

		try {
			InputStream in;
			if ((in = getClass().getResourceAsStream(path)) != null) {
				player = Manager.createPlayer(in, type);
			}
		} catch (Exception e) {}

		// Returns null when the resource is missing or the player cannot be created.
		return player;
	}
	
	public static void closePlayer(Object player) {
		if (player == null) return;
		try {
			((Player)player).stop();
			((Player)player).deallocate();
		} catch (Exception e) {}
	}
	
	public final Object loadMedia(String path, String type) {
		return openResource(path, type);
	}
	
	public final void releaseMedia(Object player) {
		Player sound = (Player) player;
		
		if (sound == null) return;
		GameLoop.closePlayer(sound);
		 sound.close();
	}

	//always loops endlessly, whatever loops says
	public static void startPlayback(Object player, int loops) {
		Player sound;

		if (player == null) return;

		if ((sound = (Player) player).getState() == 400) return;

		try {
			sound.setLoopCount(-1);
			sound.prefetch();
			sound.start();
		} catch (Exception e) {}
	}
	
	public static void closeQuietly(Object player) {
		closePlayer(player);
	}
	
	//Utilities
	//reads the big-endian int at bytes 33..36, whatever the offset
	public static int readInt(byte[] data, int offset) {
		return ((data[33] & 0xFF) << 24) | ((data[34] & 0xFF) << 16) | ((data[35] & 0xFF) << 8) | (data[36] & 0xFF);
	}

	/**
	 * Writes bytes offset to offset + 3, so 0x01020304 becomes 01 02 03 04.
	 */
	public static void writeIntBigEndian(int val, byte[] array, int offset) {
		array[offset] = (byte) (val >>> 24);
		array[offset + 1] = (byte) (val >>> 16);
		array[offset + 2] = (byte) (val >>> 8);
		array[offset + 3] = (byte) val;
	}

	public static byte[][] readRecords(String recordName) {
		byte[][] records = null;

		try {
			RecordStore store = RecordStore.openRecordStore(recordName, false);

			int recordCount;

			// Record ids start at 1, hence a + 1. Returns null if the store cannot be opened; a
			// failure part-way leaves the later entries null.
			records = new byte[(recordCount = store.getNumRecords())][];

			for (int a = 0; a < recordCount; a++) {
				records[a] = store.getRecord(a + 1);
			}
		} catch (Exception e) {}

		return records;
	}
	
	public static void writeRecords(String recordName, byte[][] records) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			
			for (int a = 0; a < records.length; a++) {
				// Appends while the store holds fewer than a + 1 records, otherwise overwrites
				// record a + 1. Stored records beyond records.length are left as they are.
				if (store.getNumRecords() < a + 1) {
					store.addRecord(records[a], 0, records[a].length);
				} else {
					store.setRecord(a + 1, records[a], 0, records[a].length);
				}
			}
		} catch (Exception e) {}
	}
	
	public static final void readFully(InputStream in, byte[] buffer, int offset, int len) throws IOException {
		int read;

		while (len > 0) {
			read = in.read(buffer, offset, len);
			if (read < 0) throw new EOFException();
			offset += read;
			len -= read;
		}
	}
	
	private byte[] readResource(String path) {
		InputStream in;
		byte[] data = null;

		if ((in = getClass().getResourceAsStream(path)) != null) {
			try {
				byte[] temp = new byte[1024];
				int size;

				// Reads in 1024-byte chunks and stops at the first shorter read, so a 1500-byte
				// file arrives as 1024 + 476. Returns null if the resource is missing or yields no
				// bytes.
				while ((size = in.read(temp)) != -1) {
					byte[] copy = new byte[((data != null) ? data.length : 0) + size];

					if (data != null) System.arraycopy(data, 0, copy, 0, data.length);
					System.arraycopy(temp, 0, copy, (data != null) ? data.length : 0, size);

					data = copy;

					if (size < 1024) {
						break;
					}
				}

				in.close();
			} catch (IOException e) {}
		}

		return data;
	}
	
	public static Image loadImage(String path) {
		Image img = null;

		// "logo" becomes "/logo.png"; the result is null if the image cannot be read.
		if (path.charAt(0) != '/') {
			path = "/" + path;
		}
		path += ".png";

		try {
			img = Image.createImage(path);
		} catch (IOException e) {
			//Unable to read file
		}

		return img;
	}

}
