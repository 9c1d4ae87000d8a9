package unnamed;

import javax.microedition.lcdui.Graphics;

//Base class for screens driven by GameLoop: lifecycle, update, paint
//and input hooks.
public abstract class Screen
{

	
	/**
	 * GameLoop reads this when switching in: a screen that is already initialized skips
	 * markInitialized and is not disposed when it leaves.
	 */
	public boolean initialized = false;
	
	
	public abstract boolean isReady();
	
	public abstract void paint(Graphics g);		//render
	
	public abstract void update();		//logic
	
	//called when the screen is replaced
	public void onExit() {};
	
	//indicates if it's initiated
	public void markInitialized() { initialized = true; }
	public void dispose() { initialized = false; }
	
	//called with false on pause and true on resume
	public void setActive(boolean active) {};

	//Input Events
	public void onKey(int keyCode) {};
	
	public void onPress(int x, int y) {};
	
	public void onRelease(int x, int y) {};
	
	public void onDrag(int x, int y) {};
}
