/*
 * Draws and drives the title view and the main menu. Paint shows the help box if it is open, else
 * the title lines, else the twelve menu rows. onKey and onRelease move the selection, step
 * settings held in App's static fields, open help, start a game or call
 * GameLoop.instance.stop(true). All row text comes from gmenu.txt, which markInitialized loads, so
 * it must run before paint or any input.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

// The game's first screen: a title view (kind 0), then the main menu (kind 1), where a game
// starts, each seat gets its player and piece style, and the sound, the help and the exit are.

public final class Viewport extends Screen {
	public int kind;
	public int selected;
	
	//Menu rows
	private static final int START = 0, SEATS = 1, STYLES = 5, SOUND = 9, HELP = 10, LEAVE = 11, ROWS = 12;
	
	private BitmapFont font;
	private String[] text;		//rows of gmenu.txt
	private TextBox help;		//the help, while it shows
	private String message;		//shown under the menu until the next key
	
	public final void markInitialized() {
		font = new BitmapFont("/game.fnt");
		text = App.wrapText("/gmenu.txt", null, 0, null);
		super.markInitialized();
	}
	
	public final void dispose() {
		font.release();
		font = null;
		help = null;
		super.dispose();
	}
	
	public final boolean isReady() {
		// Always reports ready, and calls playMusic with the current level each time it is asked.
		App.playMusic(App.soundLevel);
		return true;
	}
	
	public final void update() {
	}
	
	public final void paint(Graphics g) {
		int w = GameLoop.displayWidth(), h = GameLoop.displayHeight();
		
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (help != null) {
			help.paint(g);
			return;
		}
		if (kind == 0) {
			font.drawString(g, text[20], w >> 1, h / 3, 1);
			font.drawString(g, text[21], w >> 1, (h << 1) / 3, 1);
			return;
		}
		
		int y = top();
		// Rows start at top(), which centres the block of ROWS rows. Each row is rowHeight apart,
		// and the highlight bar fills the selected row's full height.
		for (int n = 0; n < ROWS; n++, y += rowHeight()) {
			if (n == selected) {
				g.setColor(7960953);
				g.fillRect(8, y, w - 16, rowHeight());
			}
			font.drawString(g, row(n), w >> 1, y + 2, 1);
		}
		// By now y has moved past the last row, so the message lands one blank row below the menu.
		if (message != null) font.drawString(g, message, w >> 1, y + rowHeight(), 1);
	}
	
	private int rowHeight() {
		return font.lineHeight + 4;
	}
	
	private int top() {
		return (GameLoop.displayHeight() - ROWS * rowHeight()) >> 1;
	}
	
	private String row(int n) {
		if (n == START) return text[1];
		// Rows 1-4 are seats and rows 5-8 are styles. For example, row 3 reads seat 3 with mode
		// text[15 + seatModes[2]], and row 6 shows pieceStyles[1] + 1.
		if (n < STYLES) return text[14] + " " + (n - SEATS + 1) + "  < " + text[15 + App.seatModes[n - SEATS]] + " >";
		if (n < SOUND) return text[18] + " " + (n - STYLES + 1) + "  < " + (App.pieceStyles[n - STYLES] + 1) + " >";
		if (n == SOUND) return text[4] + "  < " + text[5 + App.soundLevel] + " >";
		if (n == HELP) return text[2];
		return text[19];
	}
	
	public final void onKey(int keyCode) {
		short[] keys = GameLoop.instance.keyCodes;
		
		// Any key clears the message, so it lasts only until the next key press.
		message = null;
		if (kind == 0) {
			kind = 1;
			return;
		}
		//the help pages on, and closes after its last page or on the menu key
		if (help != null) {
			if (keyCode == keys[14] || help.pageIndex == help.pageCount) help = null;
			else help.nextPage();
			return;
		}
		
		// Either of two codes moves the selection: keys 0 or 8 step back and keys 1 or 9 step
		// forward, wrapping between row 0 and row 11.
		if (keyCode == keys[0] || keyCode == keys[8]) {
			if (--selected < 0) selected = ROWS - 1;
		}
		else if (keyCode == keys[1] || keyCode == keys[9]) {
			if (++selected >= ROWS) selected = 0;
		}
		else if (keyCode == keys[2] || keyCode == keys[10]) change(-1);
		else if (keyCode == keys[3] || keyCode == keys[11]) change(1);
		else if (keyCode == keys[4] || keyCode == keys[12]) choose();
		else if (keyCode == keys[14]) selected = LEAVE;
	}
	
	//a tap picks the row and chooses it
	public final void onRelease(int x, int y) {
		if (kind == 0 || help != null) {
			// On the title or in help, a tap acts like key 12, the same key that chooses a row.
			onKey(GameLoop.instance.keyCodes[12]);
			return;
		}
		// Division truncates toward zero, so taps just above top() would give row 0; the y < top()
		// check rejects them. For example, with top 100 and rowHeight 20, y 145 picks row 2.
		int n = (y - top()) / rowHeight();
		
		message = null;
		if (y < top() || n >= ROWS) return;
		selected = n;
		choose();
	}
	
	//steps the selected row's value, wrapping round
	private void change(int step) {
		// Seat modes wrap over 0..2, while styles and sound wrap over 0..3.
		if (selected >= SEATS && selected < STYLES)
			App.seatModes[selected - SEATS] = (byte) wrap(App.seatModes[selected - SEATS] + step, 2);
		else if (selected >= STYLES && selected < SOUND)
			App.pieceStyles[selected - STYLES] = (byte) wrap(App.pieceStyles[selected - STYLES] + step, 3);
		else if (selected == SOUND) {
			App.soundLevel = wrap(App.soundLevel + step, 3);
			// playMusic is called with the new level at once instead of waiting for isReady.
			App.playMusic(App.soundLevel);
		}
	}
	
	/**
	 * max is inclusive, so values run 0..max: wrap(-1,3) gives 3 and wrap(4,3) gives 0. This is
	 * only right for steps of one.
	 */
	private static int wrap(int value, int max) {
		if (value < 0) return max;
		if (value > max) return 0;
		return value;
	}
	
	private void choose() {
		switch (selected) {
			case START:
				// A game needs at least one taken seat; otherwise text[22] shows under the menu
				// and nothing starts.
				if (App.countTakenSeats() == 0) {
					message = text[22];
					return;
				}
				App.newGame();
				App.restart();
				return;
			case HELP:
				int w = GameLoop.displayWidth(), h = GameLoop.displayHeight();
				StringBuilder all = new StringBuilder(text[23]);
				// The help is text[23] and every later row, joined by newlines, so any rows added
				// after 23 become help text.
				for (int n = 24; n < text.length; n++) all.append('\n').append(text[n]);
				
				help = new TextBox(8, 8, w - 16, h - 16);
				help.textFont = font;
				help.indent = 6;
				help.setStyle(0, 0, 2, 16777215, 0);
				help.setText(all.toString(), false);
				return;
			case LEAVE:
				GameLoop.instance.stop(true);
				return;
			// Seat, style and sound rows step forward by one, just as the right-hand key does.
			default:
				change(1);
		}
	}
}
