package unnamed;

import app.App;

import javax.microedition.lcdui.Image;

// The game's HUD: the speaker that slides in from the right and the message box above it.
// GameScreen places, draws and animates it; this class holds its state.

public final class Lookup {
	//Speaker
	public FrameIndexMap speaker;
	public int speakerWidth;
	public int speakerX;
	public int speakerY;
	public int targetX;			//where the speaker is heading
	public int restX;			//where it stands while talking
	public int hiddenX;			//past the right edge
	public int delayTicks;		//bounces left, as a negative count, before the box shows
	public int blinkTicks;
	public int mouthFrame;		//tile drawn over the speaker, 0 for none
	
	//Message box
	public BitmapFont font;
	public Image spikeImage;
	public int spikeX;
	public int boxX;
	public int boxWidth;
	public int boxHeight;
	public int boxBottom;
	public int showing;
	public String[] speakerLines;
	public int selected = -1;	//highlighted line, for the menu
	
	//wraps the text to the box and sends the speaker in: it bounces n times, then the box shows
	public final void showText(String text, int n) {
		showText((text == null) ? null : App.wrapText(null, font, boxWidth - 20, text));
		
		if (text == null) return;
		showing = 0;
		delayTicks = -n;
	}
	
	//shows the lines as they are, or hides the speaker and the box for null
	public final void showText(String[] lines) {
		speakerLines = lines;
		
		if (lines == null) {
			showing = 0;
			mouthFrame = 0;
			targetX = hiddenX;
			return;
		}
		
		speakerX = hiddenX;
		boxHeight = lines.length * font.lineHeight + 20;
		targetX = restX;
		delayTicks = 0;
		mouthFrame = 1;
		showing = 1;
	}
}
