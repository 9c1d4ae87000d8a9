/*
 * Runs the play screen of a dice board game for up to four seats. init loads the board, HUD,
 * label, pointer and dice graphics; update advances the screen state and the groups; paint draws
 * the board, pieces, dialogs and menu; the key and touch handlers turn input into selections,
 * moves and menu changes. The screen state picks the behaviour: 1 play, 2 the flag with falling
 * sparks, 3 the pause menu, 4 a dialog and 5 a dice roll. slotTable is the board that all groups
 * share: it lists every square and the pieces on it, and claimSlot, releaseSlot, findFreeSlot,
 * stepIndex and searchFree read and update it for them. Input closes a dialog or the menu only by
 * setting pendingAction in onKey, and paint carries that out at its end, so init must run before
 * paint, update or any handler.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//---------------------------------------------------
//MODLULO PARA LA MAQUINA ESTADOS DEL JUEGO
//---------------------------------------------------
public final class GameScreen extends Screen
{
	/**
	 * Lines of /ingame.txt. Entries 0-3 become the seat colour names and entry 5 is the intro
	 * message that isReady shows.
	 */
	public static String[] ingameText;
	/**
	 * Loading percentage. The constructor sets it to 20, and init resets it to 0 and raises it to
	 * 100.
	 */
	public static byte loadProgress;
	/**
	 * Work that onKey queues for the end of paint: 0 none, 1 close the dialog, 2 close the menu.
	 */
	private byte pendingAction = 0;
	/**
	 * Set once the intro message has been shown. loadFlagSprite clears it, so the next isReady
	 * shows the message again.
	 */
	public boolean introShown;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The constructor overwrites all four entries with the first four lines of ingameText.
	 */
	private String[] colorNames = { "Azul", "Amarillo", "Verde", "Rojo" };

	/**
	 * Groups that take turns. activeIndex picks the group whose turn it is, and update wraps it to
	 * 0 after groupCount.
	 */
	public BattleController[] groups;
	public int groupCount;
	/**
	 * Maps a seat (0-3) to its index in groups, or to a negative value for an empty seat. Piece id
	 * p belongs to seat p/4 and is piece p%4 of groups[slots[p/4]].
	 */
	public byte[] slots;
	/**
	 * Frames, counted down in paint, before the group of a newly started turn begins walking.
	 */
	private int delayTimer;
	public int activeIndex;
	/**
	 * Screen state: 1 play, 2 flag and sparks, 3 menu, 4 dialog, 5 dice roll.
	 */
	public int state;
	private boolean firstFrame = true;
	/**
	 * Frames update waits after the active group reaches state 6 before passing the turn on. It is
	 * reloaded with 20 each time.
	 */
	private byte spawnDelay;
	public Mover[] items;
	public byte[] slotToItem;
	public byte itemCount;
	private Image pointerImage;
	private byte pointerHalfW;
	private byte pointerHalfH;
	/**
	 * Spread of the selection brackets in paint. It cycles 0,3,5,6,7,8,9 and then back to 0.
	 */
	private byte swayOffset;
	private FrameIndexMap pieceMap;
	private FrameIndexMap gameMap;
	public Mover cursorItem;
	public Celebration dice;
	public Lookup hud;
	/**
	 * State to return to when a dialog or the menu closes. openMenu leaves it alone when opened
	 * over a dialog, so closing both returns to the state from before the dialog.
	 */
	private byte savedState;
	public SpriteManager world;
	public Actor playerSprite;
	private Actor hoverSprite;
	private Actor flagSprite;
	private FrameIndexMap flagMap;
	/**
	 * Vertical offset of the flag. init sets it to -35, and paint raises it by 2 per frame until
	 * it settles at 0.
	 */
	private int pointerBob;
	/**
	 * Counts 0-5 to pick the flag tiles 2,2,3,3,4,4 once pointerBob has settled.
	 */
	private byte bobStep = 0;
	/**
	 * Position, animation frame (0-2) and drift direction (0 or 1) of the 80 sparks drawn in state
	 * 2. loadFlagSprite fills these arrays.
	 */
	private short[] sparkY;
	private short[] sparkX;
	private byte[] sparkFrame;
	private byte[] sparkDir;
	/**
	 * Set to 1 while a touch is held on the left or right label. The label is then drawn one pixel
	 * down and to the right.
	 */
	private byte leftPressed;
	private byte rightPressed;
	/**
	 * Rows of the pause menu. Row 0 is a heading that cannot be selected, row 1 closes the menu,
	 * row 2 is the mode, row 3 the sound level, and row 4 switches the scene to App.display. Rows
	 * 2 and 3 are rebuilt whenever their value changes.
	 */
	private String[] menuLabels;
	private String[] menuText;
	/**
	 * Dialog lines that were showing when the menu opened. Closing the menu shows them again in
	 * state 4, or hides the box if this is null.
	 */
	private String[] pendingText;
	/**
	 * Mode chosen in the menu. It is applied only when the menu closes, and only if it differs
	 * from currentMode.
	 */
	private int selectedMode;
	private Image[] labelImages;
	private static int idCounter = 0;
	
	/**
	 * Highest mode number. It is also the one mode that has the centre selector, flag and beam;
	 * modes run from 0 to modeCount.
	 */
	public static int modeCount = 2;
	/**
	 * Mode 0 draws the board flat and every other mode draws it isometric.
	 */
	public static int currentMode = 2;
	
	public BoardView view;
	/**
	 * World point the camera centres on. It is passed to view.scrollTo at the end of each update.
	 */
	public int camX;
	public int camY;
	/**
	 * Two sets of base positions. Each row holds x, y and the placement code for slotTable rows
	 * 0-15, before the +2 offset, and only those three columns are read.
	 */
	private byte[][][] presetTable = 
	{ 
		{ 
			{ 5, 5, 	0, 1, 0, 0, 0} ,
			{ 13, 5, 	0, 1, 0, 0, 0 },
			{ 13, 13, 	0, 1, 0, 0, 0 },
			{ 5, 13, 	0, 1, 0, 0, 0 },
			{ 13, 31, 	0, 1, 0, 0, 0 },
			{ 13, 39, 	0, 1, 0, 0, 0 },
			{ 5, 39, 	0, 1, 0, 0, 0 },
			{ 5, 31, 	0, 1, 0, 0, 0 },
			{ 31, 31, 	0, 1, 0, 0, 0 },
			{ 39, 31, 	0, 1, 0, 0, 0 },
			{ 39, 39, 	0, 1, 0, 0, 0 },
			{ 31, 39, 	0, 1, 0, 0, 0 },
			{ 31, 5, 	0, 1, 0, 0 },
			{ 39, 5, 	0, 1, 0, 0 },
			{ 39, 13, 	0, 1, 0, 0 },
			{ 31, 13, 	0, 1, 0, 0 },
		},
		
		{ 
			{ 7, 9,  	1, 1, 0, 0 },
			{ 9, 9,  	1, 1, 0, 0 },
			{ 11, 9, 	1, 1, 0, 0 }, 
			{ 13, 9, 	1, 1, 0, 0 }, 
			{ 9, 38,  	16, 1, 0, 0 },
			{ 9, 35,  	16, 1, 0, 0 },
			{ 9, 32,  	16, 1, 0, 0 },
			{ 9, 29, 	16, 1, 0, 0 }, 
			{ 31, 33, 	17, 1, 0, 0 }, 			
			{ 33, 33, 	17, 1, 0, 0 },
			{ 31, 36, 	17, 1, 0, 0 }, 
			{ 33, 36, 	17, 1, 0, 0 }, 
			{ 31, 13,  	0, 1, 0, 0 },
			{ 31, 11,  	0, 1, 0, 0 },
			{ 31, 8,  	0, 1, 0, 0 },
			{ 31, 6,  	0, 1, 0, 0 }

		}, 
	};
	
	/**
	 * One row per square, indexed by square id. Squares 0-15 are four bases per seat, 16-83 the
	 * shared ring, 84-111 a lane of seven per seat (seat s starts at 84+7s) and 112-127 four end
	 * squares per seat (at 112+4s). Columns: 0-1 grid x,y, each raised by 2 in the constructor; 2
	 * the placement code; 3 nonzero where no capture happens; 4-5 first and second occupant as
	 * piece id+1, 0 when empty; 6 a waiting piece; 7 the side-position code, present only from row
	 * 16 on.
	 */
	public byte[][] slotTable = new byte[][] { {  5, 9,  1,1, 0,0,0 },
        {  9, 9,  1,1, 0,0,0 },
        { 11, 9,  1,1, 0,0,0 },
        { 13, 9,  1,1, 0,0,0 },
        
        {  9, 38, 16,1,0,0,0 },
        {  9, 35, 16,1,0,0,0 },
        {  9, 32, 16,1,0,0,0 },
        {  9, 29, 16,1,0,0,0 },
        
        { 31, 33,  17, 1,0,0,0 },
        { 33, 33,  17, 1,0,0,0 },
        { 31, 36,  17, 1,0,0,0 },
        { 33, 36,  17, 1,0,0,0 },
        
        { 31, 14, 0, 1,   0,0,  0 },
        { 31, 11, 0, 1,   0,0,  0 },
        { 31, 8, 0, 1,   0,0,  0 },
        { 31, 6, 0, 1,   0,0,  0 },
        //16
		{ 16, 1,  0, 0,   0,0,  0,16 },
		{ 16, 3,  0, 0,   0,0,  0,16 },
		{ 16, 5, 0, 0,    0,0,  0,16  },
		{ 16, 7,  0, 0,   0,0,  0,16 },
		{ 16, 9,  0, 1,   0,0,  0,16 },
		{ 16, 11,  0, 0,  0,0, 0,16 },
		{ 16, 13,  0, 0,  0,0, 0 ,16},
		{ 16, 15,  0, 0,  0,0, 0,16 },
		//24
		{ 15, 16, 17,0,    0,0,  0,1  },
		{ 13, 16, 17, 0,    0,0,   0,1},
		{ 11, 16, 17, 0,    0,0,  0,1 },
		{ 9, 16, 17, 1,    0,0,   0,1},
		{ 7, 16, 17, 0,    0,0,   0,1},
		{ 5, 16,17, 0,    0,0,  0,1  },
		{ 3, 16,17, 0,    0,0,  0,1 },
		//31
		{ 1, 16, 0 ,0,    0,0,   0,1 },
		{ 1, 20,  0, 1,    0,0,   0,1 },
		//33
		{1, 24,  1,0,    0,0,   0,17},
		{3, 24,  1,0,    0,0,   0,17},
		{5, 24,  1, 0,    0,0,  0,17  },
		{7, 24,  1, 0,    0,0,  0,17 },
		{9, 24,  1, 1,    0,0,   0,17},
		{11, 24,  1, 0,    0,0,   0,17},
		{13, 24,  1, 0,    0,0,  0,17  },
		{15, 24,  1, 0,    0,0,  0,17 },
		//41
		{16, 25,  0, 0,    0,0,   0,16 },
		{16, 27,  0, 0,    0,0,   0,16 },
		{16, 29, 0 ,0,    0,0,   0,16 },
		{16, 31,  0, 1,    0,0,   0,16 },
		{16, 33,  0, 0,    0,0,  0 ,16},
		{16, 35,  0, 0,    0,0,   0,16 },
		{16, 37,  0, 0,    0,0,  0 ,16 },
		{16, 39,  1, 0,    0,0,  0 ,16 },
		{20, 39,  1, 1,   0,0,0,16  },
		//50
		{ 24, 39, 16, 0,0,0,0,  0  },
		{ 24, 37, 16, 0,0,0,0,0  },
		{ 24, 35,  16, 0,0,0,0,  0 },
		{ 24, 33,  16, 0,0,0,0,  0 },
		{ 24, 31,  16, 1,   0,0,  0,0 },
		{ 24, 29, 16 ,0,   0,0, 0,0 },
		{ 24, 27,  16, 0,    0,0,  0,0 },
		{ 24, 25,  16 ,0,    0,0,  0,0},
		//58
		{ 25, 24,  1, 0,  0,0,0,17 },
		{ 27, 24,  1, 0,  0,0,0,17 },
		{ 29, 24,  1 ,0,  0,0, 0 ,17},
		{ 31, 24,  1, 1,    0,0,  0 ,17 },
		{ 33, 24,  1, 0,  0,0,0,17},
		{ 35, 24,  1 ,0,  0,0,0,17},
		{ 37, 24,  1, 0,    0,0,   0,17},
		{ 39, 24,  16, 0,    0,0,   0,17},
		//66
		{ 39, 20, 16, 1,   0,0,  0,17 },
		//67
		{ 39, 16, 17 ,0,    0,0,0,1  },
		{ 37, 16, 17 ,0,   0,0,0,1 },
		{ 35, 16 ,17, 0,    0,0,  0,1 },
		{ 33, 16, 17 ,0,   0,0,0, 1},
		{ 31, 16, 17 ,1,   0,0,0,1 },
		{ 29, 16, 17 ,0,   0,0,0,1 },
		{ 27, 16, 17, 0,    0,0,0,1  },
		{ 25, 16, 17 ,0,   0,0,0,1 },
		//75
		{ 24, 15,  16, 0,    0,0,   0,0 },
		{ 24, 13,  16, 0,    0,0,   0,0 },
		{ 24, 11, 16 ,0,    0,0,  0,0 },
		{ 24, 9,  16, 1,    0,0,  0,0 },
		{ 24, 7,  16, 0,    0,0, 0,0 },
		{ 24, 5,  16, 0,    0,0,   0,0 },
		{ 24, 3,  16, 0,    0,0,   0,0 },
		{ 24, 1,  17, 0,    0,0,   0,0 },
		//83
		{ 20, 1,  17, 1,   0,0,  0,0 },
		
		//84
		{ 20, 3,  0, 1,   0,0,  0,16 },
		{ 20, 5,  0, 1,   0,0,  0,16 },
		{ 20, 7,  0, 1,   0,0,  0,16 },
		{ 20, 9,  0, 1,   0,0,  0,16 },
		{ 20, 11,  0,1,   0,0,   0,16 },
		{ 20, 13,  0, 1,   0,0,   0,16 },
		{ 20, 15,  0,1,   0,0,  0,16 },
		//91
		
		{ 3, 20,  1, 1,  0,0,  0,1  },
		{ 5, 20,  1, 1,   0,0,   0,1 },
		{ 7, 20,  1, 1,    0,0,  0,1 },
		{ 9, 20,  1, 1,    0,0,   0,1},
		{ 11, 20, 1, 1,    0,0,   0,1},
		{ 13, 20,  1, 1,   0,0,   0,1},
		{ 15, 20,  1, 1,   0,0,   0,1},
		//98
		
		{ 20, 37,  16, 1,    0,0,   0,0 },
		{ 20, 35,  16, 1,  0,0,0,  0 },
		{ 20, 33,  16, 1,   0,0,  0 ,0},
		{ 20, 31,  16, 1,   0,0, 0 , 0},
		{ 20, 29,  16, 1,    0,0,   0,0 },
		{ 20, 27,  16, 1,    0,0,   0 ,0},
		{ 20, 25 ,  16, 1,    0,0,  0 ,0},
		//105
		{ 37,20,  17, 1,   0,0,  0,1 },
		{ 35,20,  17, 1,  0,0,0,1 },
		{ 33,20,  17, 1,  0,0, 0,1  },
		{ 31,20,  17, 1,  0,0,  0,1 },
		{ 29,20,  17, 1,  0,0,0,1 },
		{ 27,20,  17, 1,   0,0,0, 1 },
		{ 25,20,  17, 1,  0,0, 0 , 1},
		//112
		{ 20,17,  0, 1,  0,0,  0,0 },
		{ 18,17,  0, 1,   0,0,  0 ,0},
		{ 22,17,  0, 1,   0,0, 0 , 0},
		{ 20,19,  0, 1,  0,0,  0,0 },
		//116
		{ 17,20,  1, 1,    0,0,0,1},
		{ 17,22,  1, 1,   0,0,0, 1},
		{ 17,18,  1, 1,  0,0, 0 , 1 },
		{ 19,20,  1, 1,   0,0,0, 1},
		//120
		{ 20,23,  0, 1,  0,0,  0,0 },
		{ 22,23,  0, 1,   0,0,  0 ,0},
		{ 18,23,  0, 1,   0,0, 0 , 0},
		{ 20,21,  0, 1,  0,0,  0,0 },
		//124
		{ 23,20,  1, 1,    0,0,0,1},
		{ 23,18,  1, 1,   0,0,0, 1},
		{ 23,22,  1, 1,  0,0, 0 , 1 },
		{ 21,20,  1, 1,   0,0,0, 1},
	};
	
	/**
	 * Returns the high nibble of the placement code. It reads column 7 while two pieces share the
	 * square and ignore is false, and column 2 otherwise. Codes are 0, 1, 16 or 17, so the result
	 * is 0 or 16; code 17 gives 16.
	 */
	public int slotColorMask(int id, boolean ignore)//Colores del slot
	{
		if( slotTable[id][4] != 0 && slotTable[id][5] != 0 && !ignore) return slotTable[id][7] & 0xf0;
		else return slotTable[id][2] & 0xf0;
	}
	
	/**
	 * Returns the low nibble of the same code that slotColorMask reads, so 0 or 1; code 17 gives
	 * 1.
	 */
	public int slotNibble(int id, boolean ignore) //Colores del slot(string)
	{
		if( slotTable[id][4] != 0 && slotTable[id][5] != 0 && !ignore) return slotTable[id][7] & 0x0f;
		else return slotTable[id][2] & 0x0f;
	}	
	
	/**
	 * Loads the texts and the board view and shifts every square two grid units in x and y.
	 * slotTable is an instance field, so this shift happens once per screen.
	 */
	public GameScreen()
	{	
		ingameText = App.wrapText("/ingame.txt", null, 0, null);
		colorNames[0] = ingameText[0];
		colorNames[1] = ingameText[1];
		colorNames[2] = ingameText[2];
		colorNames[3] = ingameText[3];
		view = new BoardView();
		loadProgress = 20;
		
		for(int n=0; n < slotTable.length; n++)
		{
			slotTable[n][0] += 2;
			slotTable[n][1] += 2;
		}
		// itemCount is still 0 here, so only the table rows are copied, with the same +2.
		applyPreset(currentMode);
	}
	
	/**
	 * Releases the images and maps that init loaded, clears each group's sprite frames and the
	 * menu strings, and requests garbage collection before calling super.dispose. init must run
	 * again before the screen can be painted.
	 */
	public final void dispose()
	{
		view.release();
		
		hud.speaker.release(); hud.font.release(); 
		hud.spikeImage = null;
		
		gameMap.release(); gameMap = null;
		pieceMap.release();
		
		for(int n = 0; n < groupCount; n++)
		{
			BattleController g;
			(g = groups[n]).spriteData.release();
			SpriteSheet s;
			if( (s = g.animations).frames != null)
			{
				// Clears the frames back to front, dropping each frame's link to its sheet before
				// dropping the frame itself.
				for(int i = s.frames.length-1; i >= 0; i--) 
				{
					s.frames[i].sheet = null;
					s.frames[i] = null;
				}
				s.frames = null;
			}
			s.remapper = null;
		}
		
		labelImages[0] = null;
		labelImages[1] = null;
		labelImages = null;
		
		Celebration p;
		(p=dice).sprites.release(); 
		p.sprites  = null;
		pointerImage = null;

		for(int n = menuText.length-1; n >= 0; n--){ menuText[n] = null; }
		for(int n = menuLabels.length-1; n >= 0; n--){ menuLabels[n] = null; }

        System.gc();
		super.dispose();
	}

	/**
	 * Loads all per-game resources, raising loadProgress from 0 to 100, and creates the three
	 * actors. It writes into hud, dice and groups, so those must already exist.
	 */
	public final void init()
	{	
		loadProgress = 0;

	    // Capacity is four times slotCount plus three; the three are the actors added at the end
	    // of init.
	    world = new SpriteManager(BattleController.slotCount * 4 + 3);
	    
	    view.loadBoard(currentMode);

		// loadProgress rises in steps up to 100 as loading proceeds, including 5 per group.
		loadProgress = 25;
		// Starts the camera at the middle of the board.
		camX = view.worldWidth>>1;
		camY = view.worldHeight>>1;
		
		//HUD
		try {
			hud.speaker = new FrameIndexMap().load("/speaker.s");
			hud.font = new BitmapFont("/game.fnt", 16711422, false);
			hud.spikeImage = GameLoop.loadImage("/pincho");
			hud.speakerWidth = hud.speaker.tiles[0].width;
		}
		catch (IOException ex) {}
	
		int w = GameLoop.displayWidth();
		int h = GameLoop.displayHeight();
		// restX is the screen width and hiddenX lies one speaker width beyond it. paint draws the
		// speaker only while speakerX is left of hiddenX.
		hud.speakerY = h;
		hud.restX = w;
		hud.hiddenX = hud.restX + hud.speakerWidth;
		hud.spikeX = w - hud.speaker.tiles[0].width;
		hud.boxBottom = h - hud.speaker.tiles[0].height + 2 - 4;
		
		loadProgress = 40;
		// The box is nine tenths of the screen wide and centred. For w=240, boxX is 120-108=12 and
		// boxWidth is 216.
		int boxX = (w >> 1) - ((w * 9) / 20), boxWidth = (w * 9) / 10;
		hud.boxX = boxX;
		hud.boxWidth = boxWidth;
		
		//Cargamos los gráficos restantes
		pointerImage = GameLoop.loadImage("/pointers");
		loadProgress = 42;
		try {
			gameMap = new FrameIndexMap().load("/game.s");
			loadProgress = 50;
			labelImages = new Image[2];			
			labelImages[0] = GameLoop.loadImage("/label0");
			labelImages[1] = GameLoop.loadImage("/label1");
		}
		catch (IOException ex) { ex.printStackTrace(); }

		
		pointerHalfW = (byte) (pointerImage.getWidth() >> 1);
		// Each frame of pointerImage is 2*pointerHalfH tall, so the image holds four stacked
		// frames. For a height of 96, pointerHalfH is 12 and each frame is 24 pixels tall.
		pointerHalfH = (byte) (pointerImage.getHeight() >> 3);
		
		loadProgress = 52;
		
        menuText = App.wrapText("/gmenu.txt", null, 0, null);
        // Row 2 shows menuText[10+mode] and row 3 shows menuText[5+soundLevel], so those texts
        // must cover modes 0..modeCount and levels 0..3.
        menuLabels = new String[5];
        menuLabels[0] = menuText[13];
        menuLabels[1] = menuText[0];
        menuLabels[2] = menuText[9]+"  < "+menuText[10+currentMode]+" >";
        menuLabels[3] = menuText[4]+"  < "+menuText[5+App.soundLevel]+" >";
        menuLabels[4] = menuText[3];

		
		try {
			(pieceMap = new FrameIndexMap()).load("/fp.s");
			Celebration p; ((p=dice).sprites = new FrameIndexMap()).load("/dado.s");
			// Two fifths of the first dice tile's height; a 30-pixel tile gives 240/20 = 12.
			p.verticalOffset = (p.sprites.tiles[0].height<<3) / 20;
		}
		catch (IOException ex) { ex.printStackTrace(); }
		
		loadProgress = 70;

		// Each group adds 5, so four groups reach 90, the value set on the next line.
		for(int n = 0; n < groupCount; n++) 	{ groups[n].loadResources(); loadProgress += 5;	}
		
		loadProgress = 90;
		playerSprite = new Actor();
		world.add(playerSprite); 
		playerSprite.frameMap = gameMap;
		hoverSprite = new Actor();
		hoverSprite.frameMap = gameMap;
		world.add(hoverSprite); 
		hoverSprite.tile = 4;
		flagSprite = new Actor();
		flagSprite.kind = 0;
		world.add(flagSprite); 
		flagSprite.tile = 1;
		pointerBob = -35;
		loadProgress = 100;
		
		super.markInitialized();
	}
	
	/**
	 * Sets the hover kind for the current mode and shows the intro message once, until
	 * loadFlagSprite resets introShown. It then restarts the music and always returns true.
	 */
	public final boolean isReady()
	{
	    if( currentMode == modeCount)
	    	hoverSprite.kind = 2;
		else
			hoverSprite.kind = 0;
		
		if( !introShown)
			showText(ingameText[5],0);
		
		introShown = true;
		App.playMusic(App.soundLevel);
		
		return true;
	}
	
	
	
	
	/**
	 * Draws one frame and also steps animations: the selection sway, flag bob, beam height,
	 * sparks, dialog delay and HUD slide. Their speed therefore follows the paint rate. It ends by
	 * carrying out any pendingAction that onKey queued.
	 */
	public final void paint(Graphics g)
	{
		//Dibujamos el estado actual del tablero. 
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// The board is two images side by side, the right one starting at half the world width.
		// Black fills the gaps when the board is smaller than the view on either axis.
		g.setClip(view.scrollX, view.scrollY, view.viewWidth, view.viewHeight);
		if( view.worldHeight < view.viewHeight || view.worldWidth < view.viewWidth)
		{
			g.setColor(0);
			g.fillRect(view.scrollX, view.scrollY, view.viewWidth, view.viewHeight);
		}
		g.drawImage(view.leftImage, view.offsetX, view.offsetY, 0);
		g.drawImage(view.rightImage, view.offsetX + (view.worldWidth >> 1), view.offsetY, 0);
		g.setClip(clipX, clipY, clipW, clipH);
		
		// The size is cached here for the touch handlers, which test against the label band at the
		// bottom of the screen.
		screenWidth = GameLoop.displayWidth();
		screenHeight = GameLoop.displayHeight();

		int teamIndex = groups[activeIndex].teamIndex;
		int dy, dx;
		Mover piece;
		
		//Animación de seleccion de piezas
		switch(groups[activeIndex].state)
		{
			// While the active group picks a piece, brackets close in on the focused piece and
			// open out on its target square.
			case 2:
			{
				piece = groups[activeIndex].slots[groups[activeIndex].focusIndex];
				drawPiece(g, 0, piece.offsetX, piece.offsetY, swayOffset, piece.seat);
				
				int target = piece.targetNode;
				dx = pointX(target, 0);
				dy = pointY(target, 0);
				// Converts the target's grid point to the screen: isometric in modes other than 0,
				// flat in mode 0, both shifted by the view offset.
				int sx = (currentMode != 0) ? isoX(dx, dy)+view.offsetX : dx+view.offsetX;
				int sy = (currentMode != 0) ? isoY(dx, dy)+view.offsetY : dy+view.offsetY;
				drawPiece(g, 1, sx , sy, 
						  12-swayOffset, piece.seat);
				// Parsed as (12-swayOffset)>>2, so the spread eases toward 12: 0,3,5,6,7,8,9. At 9
				// the step becomes 0 and the cycle restarts.
				int step = 12 - swayOffset >> 2;
				swayOffset += step;
				if( step == 0) swayOffset = 0;
				
				break;
			}
		}
		
		//Posiciona los elementos sobre el tablero
		if( currentMode != 0)
			for(int n = itemCount -1; n >= 0; n--) 
			{
				Mover m = items[n];
				m.offsetX = isoX(m.posX, m.posY)+view.offsetX;
				m.offsetY = isoY(m.posX, m.posY)+view.offsetY -  m.height;
				
			}
		else
			for(int n = itemCount -1; n >= 0; n--) 
			{
				Mover m = items[n];
				m.offsetX = m.posX + view.offsetX;
				m.offsetY = m.posY + view.offsetY +  m.height;
				 
			}
			
		//Dibujamos el selector central
		if( currentMode == modeCount)
		{
			hoverSprite.offsetX = (view.worldWidth>>1)+view.offsetX;
 			hoverSprite.offsetY = (view.worldHeight>>1)+view.offsetY-9;
 			
 			if( cursorItem != null)
 			{
 				playerSprite.offsetX = cursorItem.offsetX;
 				playerSprite.offsetY = cursorItem.offsetY-1;
 				gameMap.draw(g, 3, playerSprite.offsetX, playerSprite.offsetY, 0);
 			}
 			
			if( flagSprite.kind == 2)
			{
				// Starting from -35, the offset runs -35,-33,...,-1, then 1, then 0. After that
				// the tile steps 2,2,3,3,4,4 and repeats.
				flagSprite.offsetY = hoverSprite.offsetY - pointerBob + 1;
				flagSprite.offsetX = hoverSprite.offsetX;
				
				if(pointerBob < 0) pointerBob+=2; else pointerBob = 0;
				if(pointerBob == 0) 
				{ 
					flagSprite.tile = (short) (2 + (bobStep>>1));
					if(++bobStep==6)  bobStep = 0; 
				}
			}
            world.drawAll(g);
            if( playerSprite.kind == 2)
            {
            	// With kind 2, a three-colour beam runs from the top of the screen to
            	// offsetY-height-61.
            	int wd = playerSprite.offsetY-playerSprite.height-61;
            	g.setColor(0x00ffffff);
            	g.fillRect(playerSprite.offsetX, 0, 2, wd);
            	g.setColor(0x00a0c8d9);
            	g.fillRect(playerSprite.offsetX-1, 0, 1, wd);
            	g.fillRect(playerSprite.offsetX+2, 0, 1, wd);
            	g.setColor(0x001d4f66);
            	g.fillRect(playerSprite.offsetX-2, 0, 1, wd);
            	g.fillRect(playerSprite.offsetX+3, 0, 1, wd);
            	if(cursorItem  == null) //Si ninguna celda esta ocuapda
            	{
            		// The height grows by half the remaining gap each frame. With offsetY 100 and
            		// height 0 it goes 50,75,87,93,96,98,99, and then the step is 0. The beam then
            		// ends and every item waiting in pieceState 10 starts walking.
            		int n = (playerSprite.offsetY-playerSprite.height)>>1;
            		
    				if( n == 0) 
    				{ 
    					playerSprite.kind = 0;
    					//Iniciamos los elementos en espera
    					for(int i = itemCount -1; i >= 0; i--)
    						if(items[i].pieceState == 10) 
    						{
    							items[i].startWalk();
    						}
    				}
    				else
    					playerSprite.height+=n;
            	}
            }
		}
		else			
			for(int i = 0; i < 4; i++)
				if( slots[i] >= 0)
				{
					// Draws tile 1+2*seat+currentMode, so each seat has two tiles and the mode
					// picks one; seat 2 in mode 1 uses tile 6.
					BattleController grpl = groups[slots[i]];
					
					for(int s = 0; s < BattleController.slotCount; s++)
						pieceMap.draw(g, 1+(i<<1)+currentMode, grpl.slots[s].offsetX, 
						                         grpl.slots[s].offsetY, 0);
				}
		
		switch(groups[activeIndex].state)
		{
			case 1:
			{
				if(!firstFrame)
					if(--delayTimer < 0)
					{
						groups[activeIndex].startWalk();
						showText(null,0);
					}
				break;
			}
			case 2:
			{
				// The left label is drawn only in play state while a piece is being chosen.
				if( state == 1) g.drawImage(labelImages[0], 1 + leftPressed, 
				                                screenHeight - 1 - labelImages[0].getHeight() + leftPressed, 
				                                0);
				break;
			}
		}
		
		switch(state)
		{
			case 2: //Cortinilla chispeante que cae
			{
				// Each spark falls 1 pixel per frame and reappears at the top at a random x. Its x
				// drifts by -1..1 plus 1 in its own direction, and wraps across the width.
				for(int n =  79; n >= 0; n--)
				{
					if ( ++sparkY[n] > screenHeight )
					{
						sparkY[n] = 0;
						sparkX[n] = (short) (App.randomInt(screenWidth));
					}	
					sparkX[n] += (App.randomInt(3)-1) +  ( (sparkDir[n]==0) ? -1 : 1);
					
					if(sparkX[n] < 0) sparkX[n] += screenWidth; else if(sparkX[n] > screenWidth) sparkX[n] -= screenWidth;
					
					flagSprite.frameMap.draw(g, 5 + sparkFrame[n], sparkX[n], sparkY[n], sparkDir[n]);
					// After three frames the spark flips its direction, so it zigzags as it falls.
					if( ++sparkFrame[n] == 3) { sparkDir[n]= (byte) ((sparkDir[n] == 0)?1:0); sparkFrame[n] = 0;}
				}
				
				// Anchor 24 is right plus top, so the label's right edge sits at screenWidth-2.
				// Its y uses the left label's height.
				g.drawImage(labelImages[1], screenWidth-2, screenHeight - 1 - labelImages[0].getHeight(), 24);
				break;
			}
			
			case 5:
			{
				dice.draw(g,teamIndex);
				break;			
			}
		}
		
		// The right label is drawn in every state.
		g.drawImage(labelImages[1], screenWidth - 1 + rightPressed, screenHeight - 1 - labelImages[0].getHeight() + rightPressed, 24);


		
        ////Dibuja mensaje
        Lookup l; 
        l = hud;
        // The speaker moves half the remaining distance each frame and snaps into place when the
        // half is 0. From 200 toward 150 it goes 175,163,157,154,152,151,150.
        if( l.speakerX != l.targetX)
        {
        	int step;
        	if( (step = l.speakerX - l.targetX >> 1) == 0) l.speakerX = l.targetX;
        	else l.speakerX -= step;
        	
        	if( l.speakerX == l.targetX)
        	{
        		// On arriving at or left of restX, delayTicks counts up, and the box shows once it
        		// is above 0; while it is not, the target moves 10 further right. On arriving
        		// right of restX but before hiddenX, the speaker heads back to restX.
        		if( l.speakerX <= l.restX)
        		{
        			if( ++l.delayTicks > 0) l.showing = 1;
        			else l.targetX = l.speakerX + 10;
        		}
        		else
        			if( l.speakerX < l.hiddenX) l.targetX = l.restX;
        	}
        }
        if( l.speakerX < l.hiddenX)
        {
        	l.speaker.draw(g, 0, l.speakerX, l.speakerY, 0);
        	// Frame 2 is drawn during four frames out of every eight.
        	if( (++l.blinkTicks & 4) != 0) l.speaker.draw(g, 2, l.speakerX, l.speakerY, 0);
        	if( l.mouthFrame > 0) l.speaker.draw(g, l.mouthFrame, l.speakerX, l.speakerY, 0);
        }
        if( l.showing != 0)
        {
        	int bx = l.boxX;
        	int by = l.boxBottom - l.boxHeight;
        	g.setColor(0);
        	g.fillRect(bx, by, l.boxWidth, l.boxHeight);
        	g.setColor(16777215);
        	g.drawRect(bx + 2, by + 2, l.boxWidth - 4, l.boxHeight - 4);
        	g.drawImage(l.spikeImage, l.spikeX, l.boxBottom - 2, 24);
        	bx += 10;
        	int lineY = l.boxBottom - 10;
        	// Lines are drawn bottom up, starting 10 pixels above the box bottom. The selected row
        	// gets a grey bar behind it.
        	for(int n = l.speakerLines.length - 1; n >= 0; n--)
        	{
        		if( n == l.selected)
        		{
        			g.setColor(7960953);
        			g.fillRect(bx - 10 + 2 + 1, lineY - l.font.lineHeight, l.boxWidth - 4 - 2, l.font.lineHeight);
        		}
        		l.font.drawString(g, l.speakerLines[n], bx, lineY, 32);
        		lineY -= l.font.lineHeight;
        	}
        }

        if(pendingAction > 0)
        {			
			// Closes the dialog. A group waiting in state 8 returns to 2, and one in state 10
			// returns to 6.
			if(pendingAction == 1) //Cerramos el dialogo
			{
				showText(null, 0);
				if(groups[activeIndex].state == 8) groups[activeIndex].state = 2;
				else
					if(groups[activeIndex].state == 10) groups[activeIndex].state = 6;
			}
			
			else //Cerramos el menu
			{
				// Closes the menu. The dialog that was open before the menu, if any, is shown
				// again over the saved state.
				state = savedState;
				if( pendingText == null)
					{ state = savedState; hud.showText(null,0);	}
				else
				{
					savedState = (byte) state;
					state = 4;
					hud.showText(pendingText);
				}
				pendingAction = 0;
				
				App.playMusic(App.soundLevel);				
				hud.selected = -1;
				// A mode change takes effect only here: the base positions, the board and the
				// hover kind all follow selectedMode.
				if( selectedMode != currentMode )
				{
					applyPreset(selectedMode);
					view.loadBoard(selectedMode);
					if((currentMode=selectedMode) == modeCount)
				    	hoverSprite.kind = 2;
					else
						hoverSprite.kind = 0;
				}
			}
			pendingAction = 0;
        }
	}
	
	/**
	 * Advances the game logic one tick. State 3 returns at once, so while the menu is open nothing
	 * moves and the camera keys do nothing.
	 */
	public final void update()
	{
	
		switch(state)
		{
			case 1: 
			{
				// Once the active group reaches state 6, the turn passes after spawnDelay ticks.
				// The next group (wrapping to 0) starts in state 5 with subState 6, and delayTimer
				// and spawnDelay are reloaded. In the other listed group states the camera follows
				// only while no key is held.
				if(groups[activeIndex].state == 6)
				{
					
					if(--spawnDelay <= 0)
					{
						
						if(++activeIndex >= groupCount) activeIndex = 0;						
						
						BattleController g; (g = groups[activeIndex]).timer = 0;
						g.state = 5;
						g.subState = 6;
						delayTimer = 5;			
						spawnDelay = 20;
					}
					else
						followCamera();
					
				}
				else
					if( (groups[activeIndex].state == 3 || 
						 groups[activeIndex].state == 2 || 
						 groups[activeIndex].state == 5 ||
						 groups[activeIndex].state == 6) &&
						 GameLoop.instance.keyState == 0)
						followCamera();
				break;
			}
			
			case 2: //Piezas animadas aleatoriamente
			{
				int n;
				
				// Idle pieces move at random: one chance in 12 per tick for pieces of the active
				// group, one in 70 for all others.
				for(n = 0; n < groupCount; n++)
					for(int i = 0; i < BattleController.slotCount; i++)
						if(groups[n].slots[i].pieceState == 0)
						{
							if(activeIndex == n)
							{
								if(App.randomInt(12) == 6) groups[n].slots[i].startFrightened();
							}
							else
								if(App.randomInt(70) == 40) groups[n].slots[i].prepareTurn(false);
						}
				break;
			}
			case 3: //Menu abierto
				return;
			case 5:
			{
				Celebration g; boolean end;
				// The animation runs to frame 46 and then hands its roll to the active group.
				if( (g=dice).frame < 46 ) { g.frame++; end = false; } else end = true;
				if(end)
				{
					state = 1;
					groups[activeIndex].setCommand(dice.roll);
				}
				break;
			}
		}
		
		// After the state logic, the actors update and the groups update, last group first. Then
		// each pair of key indices pans the camera 10 pixels along one axis.
		world.updateAll();
		for(int n=groupCount-1;n>=0;n--) 	groups[n].update();
		
		//Control del scroll
		if( GameLoop.instance.isKeyDown(11)|| GameLoop.instance.isKeyDown(3)  )	
			camX += 10;
		if( GameLoop.instance.isKeyDown(10)|| GameLoop.instance.isKeyDown(2)  )	
			camX -= 10;
		if( GameLoop.instance.isKeyDown(8)|| GameLoop.instance.isKeyDown(0)  )	
			camY -= 10;
		if( GameLoop.instance.isKeyDown(9)|| GameLoop.instance.isKeyDown(1)  )	
			camY += 10;
		
		view.scrollTo(camX,camY);
	}
	
	//Ve siguiendo la pieza seleccionada
	private void followCamera()
	{
		// While a finger is on the screen it pans the map by hand, so following stops until the
		// finger is released.
		if (touchActive) {
			return;//Muevena manualente el mapa
		}
		
		// Position of the focused piece in board terms, without the view offset.
		int px = groups[activeIndex].slots[groups[activeIndex].focusIndex].offsetX - view.offsetX;
		int py = groups[activeIndex].slots[groups[activeIndex].focusIndex].offsetY - view.offsetY;
		// Closes a quarter of the gap each tick, as (px-camX)>>2. From 100 toward 140, the camera
		// moves to 110.
		camX += px - camX >> 2;
		camY += py - camY >> 2;
	}
	
	/**
	 * For non-negative inputs this reduces to 352 + x - y, and isoY to (x>>1) + (y>>1). For
	 * example x=56, y=72 gives (336, 64).
	 */
	private static int isoX(int x, int y)
	{ 
		return 352 + ( ((x<<5)/16>>1) - ( (y<<5)/16>>1) );  
	}
	
	private static int isoY(int x, int y) { return ( ((x<<4)/16>>1) + ( (y<<4)/16>>1) ); }

	private boolean touchActive;
	private int touchEndX,touchEndY;
	
	/**
	 * Ends a touch. A release on the bottom band acts on the labels; a release elsewhere during
	 * piece selection focuses or moves a piece.
	 */
	public final void onRelease(int x, int y)
	{
		touchActive = false;

		if( y > screenHeight - labelImages[0].getHeight() - 2)
		{
			// In piece selection, the left label cycles the focus and skips marked pieces, which
			// cannot move. At least one piece must be unmarked, or the loop never ends.
			if(x < labelImages[0].getWidth()) //Cursor to next
			{
				BattleController g;
				g = groups[activeIndex];
				if( groups[activeIndex].state == 2 &&
					groups[activeIndex].mode == 1)
					do
					{
						if(++g.focusIndex >= BattleController.slotCount) g.focusIndex = 0;
					}
					while( g.slots[g.focusIndex].marked);
				else
					onKey( GameLoop.instance.keyCodes[13]);			
			}
			else
				if( x > screenWidth - labelImages[1].getWidth())
				{
					// The right label acts as key 14, which opens the menu, or in state 2 switches
					// the scene to App.display.
					onKey( GameLoop.instance.keyCodes[14]);
				}
		}
		else //Seleccionamos directamente una pieza en el board
		if( groups[activeIndex].state == 2 &&
				groups[activeIndex].mode == 1)
		{
			BattleController g = groups[activeIndex];
			for(int i = 0; i < BattleController.slotCount; i++)
			{
				Mover s = g.slots[i];
				// The hit box is 16 by 12 pixels around the piece's screen point, and marked
				// pieces ignore taps.
				if( (x > s.offsetX - 8 && x < s.offsetX + 8) &&
					(y > s.offsetY - 6 && y < s.offsetY + 6) && !s.marked)
				{
					// A second tap on the focused piece moves it by the group's command; a first
					// tap only focuses it.
					if(i == g.focusIndex)
					{
						g.moveUnit(i, g.command);
						return;
					}
					g.focusIndex = (byte)i;
					return;
				}
			}
		}
		
		
		// Clears the label press offset. The board-tap branches above return before reaching this
		// line.
		leftPressed = rightPressed = 0;
	}
	
	
	
	public final void onDrag(int x, int y)
	{
		if(state == 3)
		{
			if( hud != null && hud.showing != 0 && x > hud.boxX && x < hud.boxX + hud.boxWidth)
			{
				int baseY = hud.boxBottom - hud.boxHeight + hud.font.lineHeight; 
				// sel is the row index minus one, so 1 is the mode row and 2 the sound row. This
				// matches hud.selected-1 in onKey.
				int sel = (y - baseY) / hud.font.lineHeight -1; //Cogemos el numero de texto
				int incr = 0;
				// A swipe counts once per 20 pixels. touchEndX moves only when a step is taken, so
				// slow drags add up.
				if( x-touchEndX > 20)
				{
					touchEndX = x;
					incr = 1;
				}
				else
					if( touchEndX-x > 20)
					{
						touchEndX = x;
						incr = -1;
					}
				if( sel == 2)
				{
				
					if((App.soundLevel+=incr) < 0) App.soundLevel = 3;
		            if(App.soundLevel > 3 ) App.soundLevel = 0;
		            menuLabels[3] = menuText[4]+"  < "+menuText[5+App.soundLevel]+" >";
				}
				if( sel == 1)
				{
					selectedMode+=incr; //(1 UP -1 DOWN)
		            // The mode wraps within 0..modeCount.
		            if( selectedMode < 0) selectedMode = modeCount;
		            if( selectedMode > modeCount ) selectedMode = 0;
		            menuLabels[2] = menuText[9]+"  < "+menuText[10+selectedMode]+" >";
				}
				return;
			}
		}
		else
		{
			// Outside the menu, dragging pans the camera against the finger, so the board follows
			// the finger.
			camX -= (x-touchEndX);
			touchEndX = x;
			camY -= (y - touchEndY);
			touchEndY = y;
		}
	}
	
	/**
	 * Records where the touch started for onDrag and marks a label as pressed.
	 */
	public final void onPress(int x, int y)
	{
		touchActive = true;
		touchEndX = x;
		touchEndY = y;
		// Any touch during a dialog acts as key 12, which dismisses the dialog.
		if(state == 4) onKey( GameLoop.instance.keyCodes[12]);
		if( state == 3 && hud != null && hud.showing != 0)
		{
			int bx = hud.boxX,
				bwidth = bx+hud.boxWidth,
				baseY = hud.boxBottom - hud.boxHeight + hud.font.lineHeight; 
			if( x > bx && x < bwidth ) //Cogemos el numero de texto
			{
				// Only rows 1 to 4 can be picked, and a picked row is confirmed at once.
				int sel = (y - baseY) / hud.font.lineHeight ;
				if(sel > 0 && sel < menuLabels.length){ hud.selected = sel; onKey( GameLoop.instance.keyCodes[12]); }
			}
		}
		if( y > screenHeight - labelImages[0].getHeight() - 2)
		{
			if(x < labelImages[0].getWidth())
			{
				leftPressed = 1;
				return;
			}
			if( x > screenWidth - labelImages[1].getWidth())
				rightPressed = 1;
		}
	}
	
	
	
	
    /**
     * Handles a key code for the current state. States 2 and 3 use the key and return. Other
     * states, including 4, go on to the checks at the end: key 12 or 4 rolls the dice when the
     * active group is in state 1, and key 14 opens the menu.
     */
    public final synchronized void onKey(int keyCode)
    {
    	switch(state)
    	{
    	case 2:
    		if(keyCode == GameLoop.instance.keyCodes[14]) 
       		{
    			App.display.kind = 1;
    			GameLoop.instance.setScene(App.display);
       		}
    		return;
	    	
			case 3: //Menu hold!
			{
				// Down wraps from the last row to 1 and up wraps from 1 to the last, so row 0 is
				// never selected.
				if(keyCode == GameLoop.instance.keyCodes[9] 
				  || keyCode == GameLoop.instance.keyCodes[1]) 
				{ if(++hud.selected >= menuLabels.length) hud.selected = 1; }
				
				if(keyCode == GameLoop.instance.keyCodes[8] 
				  || keyCode == GameLoop.instance.keyCodes[0])
				{ if(--hud.selected <= 0) hud.selected = menuLabels.length-1; }
				
				if(keyCode == GameLoop.instance.keyCodes[10] 
				  || keyCode == GameLoop.instance.keyCodes[2]) 
		        {
					// selected-1 names the row. For left and right, 1 is mode and 2 is sound; on
					// confirm, 0 closes the menu and 3 switches the scene to App.display.
					switch(hud.selected - 1)
					{
						case 1:
						{
							if(--selectedMode < 0) selectedMode = modeCount; //Decrementamos el modo de juego
				            menuLabels[2] = menuText[9]+"  < "+menuText[10+selectedMode]+" >";
							break;
						}
						case 2:
						{
							if(--App.soundLevel < 0) App.soundLevel = 3;
				            menuLabels[3] = menuText[4]+"  < "+menuText[5+App.soundLevel]+" >";
							break;
						}
						
					}
		         }
				
				if(keyCode == GameLoop.instance.keyCodes[11] 
				  || keyCode == GameLoop.instance.keyCodes[3]) 
		        {
					switch(hud.selected - 1)
					{
						case 1:
						{
							if(++selectedMode > modeCount ) selectedMode = 0; //Aumentamos el modo de juego
				            menuLabels[2] = menuText[9]+"  < "+menuText[10+selectedMode]+" >";
							break;
						}
						case 2:
						{
							if(++App.soundLevel > 3) App.soundLevel = 0;
				            menuLabels[3] = menuText[4]+"  < "+menuText[5+App.soundLevel]+" >";
							break;
						}
					}
                
		        }
				
				if(keyCode == GameLoop.instance.keyCodes[12] 
				  || keyCode == GameLoop.instance.keyCodes[4]) 
		         {
					
					switch(hud.selected - 1)
					{
						case 0:
						{
							//Salir
							pendingAction = 2;
							// Clears the held-key state. The menu itself closes later, in paint.
							GameLoop.instance.keyState = 0;
							return;
						}
						case 3:
						{
							App.display.kind = 1;
		    				GameLoop.instance.setScene(App.display);
							break;
						}
							
					}
		        }
				return;
			}
			
			case 4: //Dialogo de escritura
			{
				// Dismissing is refused while the active group is in state 9.
				if((keyCode == GameLoop.instance.keyCodes[12] //Liberamos el texto
				 || keyCode == GameLoop.instance.keyCodes[13]
		         || keyCode == GameLoop.instance.keyCodes[4]) 
		         && groups[activeIndex].state != 9) 
		        {
					pendingAction = 1;
					GameLoop.instance.keyState = 0;
			    }
				break;
			}
		}
    	
    	
    	if(keyCode == GameLoop.instance.keyCodes[12] 
		  || keyCode == GameLoop.instance.keyCodes[4]) {

    		switch(groups[activeIndex].state)
			{
    			case 1:
    				rollDice();
    				break;
    		}
    	}
		        
        if(keyCode == GameLoop.instance.keyCodes[14])
		{
        	openMenu();
		}
    }
//-------------------------------------
//Estado en pausa
//-------------------------------------
    
   private void openMenu()
   {
	   selectedMode = currentMode;
	   // When the menu opens over a dialog, savedState already holds the state beneath the dialog,
	   // so it is kept.
	   if(state != 4)
	   {
		   savedState = (byte) state;
	   }
	   App.playMusic(0);
	   // Remembers the dialog lines, if any, so that closing the menu can show them again.
	   pendingText = hud.speakerLines;
	   hud.showText(menuLabels);
	   hud.selected = 1;
	   state = 3;
   }
   
   /**
    * Preset 1 is used only for the last mode, preset 0 for the rest. Only columns 0-2 of rows 0-15
    * are replaced, x and y offset by 2 like every row, so occupancy is kept. Pieces still in a base
    * are moved to their new spot.
    */
   private void applyPreset(int id)
   {
	   int presetID = 0;
	   
	   if( id == modeCount)
		   presetID++;
	   
	   for(int n = 0; n < presetTable[presetID].length; n++)
	   {
		   
		   slotTable[n][0]=(byte)(presetTable[presetID][n][0] + 2);
		   slotTable[n][1]=(byte)(presetTable[presetID][n][1] + 2);
		   slotTable[n][2]=presetTable[presetID][n][2];		   
	   }
	   
		for(int n = itemCount -1; n >= 0; n--) 
		{
			Mover m;
			if((m = items[n]).node < 16)
				m.setTarget(pointX(m.node, 0),pointY(m.node, 0), true);
		}
   }
   
    /**
     * Puts piece grp (seat*4 + index) on square id and returns the result. 0: the square was free,
     * or it was full and mode was 0, and nothing changed. 1: the piece joined one already there,
     * which slides to side position 2. 3: in mode 0, a piece of another seat on a square whose
     * column 3 is 0 was captured and replaced. 4: the square was full, mode is above 0, and the
     * piece waits in column 6.
     */
    public final int claimSlot(int id, int grp, int mode)
    {
    	//Cogemos posicion para la pieza en el slot establecido.
    	grp++;
    	
    	if( slotTable[id][4] == 0)	{ slotTable[id][4] = (byte)grp; slotTable[id][5] = 0;}
    	else
    		if(slotTable[id][5] == 0) 
    		{
    			//Elegimos el slot y enviamos la pieza contraria a la lista de espera
    			int pid = slotTable[id][4]-1;
    			// Splits the stored occupant into seat and piece: stored 6 is piece 5, which is
    			// seat 1, piece 1 of groups[slots[1]].
    			int g = pid / 4;
    			int s = pid % 4;
    			Mover m = groups[slots[g]].slots[s];
    			
    			if( mode == 0 &&
    				g != (grp-1)/4 && //Distintos grupos
					slotTable[id][3] == 0)
    			{
    				groups[slots[(grp-1)/4]].captured = true;
    				
    				groups[slots[g]].slots[s].prepareTurn(true);
					slotTable[id][4] = (byte)grp;
					
    				return 3;
    			}
    			
    			
				m.setTarget(pointX(id, 2), pointY(id, 2), false); //Forzamos el despeje de pieza
    			m.notifyOnArrive = false;
    			m.skipRest = mode > 1;
    			
    			// The earlier piece becomes the second occupant and the arriving piece the first.
    			slotTable[id][5] = slotTable[id][4];
    			slotTable[id][4] = (byte)grp;
    			return 1;
    			
    		}
    		else
    			if(mode > 0)
    			{
    				slotTable[id][6] = (byte)grp; //Pieza en espera del slot
    				return 4;
    			}

    	return 0;
    }
    
    /**
     * Returns the first unoccupied square from row fromDist*4 on; fromDist 2 starts at base square
     * 8. The scan has no upper bound, so a free row must exist at or after the start.
     */
    public final int findFreeSlot(int fromDist)
    {
    	int row = fromDist*4;
    	
    	while(slotTable[row][4] != 0)
    		row++;
    	return row;
    }
    
    /**
     * Takes piece grp off square id. A waiting piece is only cleared. Otherwise the piece left on
     * the square, if any, moves to the centre position. For example, with occupants 5 and 9,
     * releasing piece 4 leaves 9 first, and piece 8 (seat 2, piece 0) recentres.
     */
    public final void releaseSlot(int id,int grp)
    {
    	grp++;
    	
    	if(slotTable[id][6] == grp)	{ slotTable[id][6] = 0; return; }
    	
    	if( slotTable[id][4] == grp)	{ slotTable[id][4] = slotTable[id][5]; }
    	slotTable[id][5] = 0;
    	
    	if( slotTable[id][4] > 0 ) //Quedan piezas en el slot?
    	{
    		//Buscamos su grupo y la pieza
    		int pid = slotTable[id][4]-1;
    		int g = pid / 4;
    		int s = pid % 4;
    		Mover m = groups[slots[g]].slots[s];
    		m.setTarget(pointX(id, 0), pointY(id, 0), false); //Obligamos a poner la pieza
    		m.notifyOnArrive = false;
    	}
    }
    
   /**
    * A square that two pieces share: a piece that arrives there takes the resting pose beside the
    * other.
    */
   public final boolean isRestNode(int id) { return slotTable[id][4] != 0 && slotTable[id][5] != 0; }
   
   /**
    * True when both places hold pieces of the same seat, comparing (stored-1)>>2.
    */
   public final boolean isPairLinked(int id) { return slotTable[id][4] > 0 && slotTable[id][5] > 0 && (slotTable[id][4]-1) >> 2 == (slotTable[id][5]-1) >> 2; } 
   /**
    * True when both occupants belong to seat group. An empty place gives -1, so any nonnegative
    * group needs both places filled.
    */
   public final boolean isPairOnRow(int id, int group) { return (slotTable[id][4]-1) >> 2 == group && (slotTable[id][5]-1) >> 2 == group; } 
   
   /**
    * Pixel x of square id: grid x times 8. Mode 0 gives the centre from column 2, and modes 1 and
    * 2 give the side positions from column 7, which only rows 16 and above have. Codes 1 and 17
    * keep x; 16 moves mode 1 one unit left and mode 2 one unit right; other codes do the reverse.
    * Square 16 (grid 18,3, column 7 = 16) gives 144, 136 and 152 in modes 0, 1 and 2.
    */
   public final int pointX(int id, int mode)
   {
	   int section = (mode==0)?2:7;
	   
	   if( slotTable[id][section] == 1 || slotTable[id][section] == 17)

		   return (slotTable[id][0]<<4) >> 1;
	   
	   
	   if( slotTable[id][section] == 16)
	   switch(mode)
	   {
	   case 1: return ( (slotTable[id][0]-1)<<4) >> 1;
	   case 2: return ( (slotTable[id][0]+1)<<4) >> 1;	   
	   }
	   switch(mode)
	   {
	   case 1: return ( (slotTable[id][0]+1)<<4) >> 1;
	   case 2: return ( (slotTable[id][0]-1)<<4) >> 1;
	   }
	   return (slotTable[id][0]<<4) >> 1;
   }
   /**
    * Pixel y, found the same way: codes 0 and 16 keep y; 17 moves mode 1 one unit up and mode 2
    * one unit down; other codes do the reverse. Square 16 gives y=24 in every mode, so its side
    * positions differ only in x.
    */
   public final int pointY(int id, int mode)
   {
	   
	   int section = (mode==0)?2:7;
	   if( slotTable[id][section] == 0 || slotTable[id][section] == 16)

		   return (slotTable[id][1]<<4) >> 1;
	   
	   if( slotTable[id][section] == 17)
	   switch(mode)
	   {
	   case 1: return ( (slotTable[id][1]-1)<<4) >> 1;
	   case 2: return ( (slotTable[id][1]+1)<<4) >> 1;
	   }
	   switch(mode)
	   {
	   case 1: return ( (slotTable[id][1]+1)<<4) >> 1;
	   case 2: return ( (slotTable[id][1]-1)<<4) >> 1;
	   }
	   return (slotTable[id][1]<<4) >> 1;
   }
   
   /**
    * Step of 4 from a toward b: signStep(10,3) is -4, and equal values give 0.
    */
   public static int signStep(int a, int b)
   {
	   if ( b > a ) return 4;
	   if ( b < a ) return -4;
	   return 0;   
   }
   
   /**
    * Gives the same result as signStep for every input.
    */
   public static int signStepAlt(int a, int b)
   {
	   if ( b > a ) return 4;
	   if ( b < a ) return -4;
	   return 0;  
   }
   
   //Loading specific elements
   public final void loadFlagSprite()
   {
	   // Switches to state 2 with the flag and sparks, and clears introShown. Seat 0 uses the
	   // flag's own palette; other seats load /flag<activeIndex>.pal.
	   state = 2;
	   introShown = false;
	   
	   try {
		   if(activeIndex == 0)
			   flagMap = new FrameIndexMap().load("/flag.s");
		   else
			   flagMap = new FrameIndexMap().load("/flag.s", "/flag" + activeIndex + ".pal", -1, -1);
		   
		   this.flagSprite.frameMap = flagMap;
		   flagSprite.kind = 2;
			
		   sparkY = new short[80];
		   sparkX = new short[80];
		   sparkFrame= new byte[80];
		   sparkDir = new byte[80];
			
		   int h = GameLoop.displayHeight();
		   int width = GameLoop.displayWidth();
		   for(int n = 0; n < 80; n++)
		   {
		   	// Sparks start above the screen at random heights, so they enter the screen one by
		   	// one.
		   	sparkY[n] = (short) ( App.randomInt(h) -h);
		   	sparkX[n] = (short) App.randomInt(width);
		   	sparkFrame[n] = (byte) App.randomInt(3);
		   	sparkDir[n] = (byte) App.randomInt(2);
		   }
		} catch (IOException ex) {}
   }
   
   /**
    * Walks the ring 16..83 in the given direction, wrapping 83->16 and 16->83. Returns how many
    * steps it took to reach a square holding a piece from a group other than forGroup, or to go
    * once round the ring (68 steps, back to pid when it starts on the ring).
    */
   public final int searchFree(boolean decrement, int pid, int forGroup)
   {
	   int step = (decrement) ? -1 : 1;
	   int secondPid, firstPid;
	   int steps = 0;
	   int point = pid;
	   
	   do
	   {
		   steps++;
		   // Going up from 83, the next square is 16; going down from 16, it is 83.
		   if( (point += step) < 16 )
			   point = 83;
		   else
			   if( point > 83)
				   point = 16;
		   firstPid = slotTable[point][4] -1;
		   secondPid = slotTable[point][5] - 1;
	   }
	   while( ( firstPid < 0 || firstPid >> 2 == forGroup) && ( secondPid < 0 || secondPid >> 2 == forGroup) && steps < 68);
	   
	   return steps;
   }
   
   /**
    * Passing null hides the box and returns to savedState. Passing text saves the state and enters
    * dialog state 4. Either way, any queued pendingAction is dropped.
    */
   public final void showText(String st, int flags)
   {
	   if(st == null) { state = savedState; hud.showText(null,0); }
	   	else { savedState = (byte) state; state = 4; hud.showText(st,flags);	}
	   	pendingAction = 0;
   }

   /**
    * Starts a dice roll unless one is already running. update advances it to frame 46 and then
    * hands dice.roll to the active group.
    */
   public final void rollDice() {
	   if (state == 5 )
		   return;

	   state = 5;
	   dice.reset();
   }
   
   //Draw one piece
   private void drawPiece(Graphics g, int mode, int x, int y, int dst, int z)
   {
	   // Draws four clipped quarters of frame z at the corners of a box spread dst left and right
	   // and dst/2 up and down around (x,y). In mode 0 each corner shows the diagonally opposite
	   // quarter of the frame; in mode 1 each corner shows its own quarter.
	   int px = x-dst-pointerHalfW, py = y-(dst>>1)-pointerHalfH;
	   //Clip area
	   int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
	   
	   // Skips z stacked frames: with pointerHalfH 12 and z=2, the frame starts 48 pixels down the
	   // image.
	   int h = (pointerHalfH << 1) * z;
	   
	   g.setClip(px, py, pointerHalfW, pointerHalfH);
		if( mode == 0) g.drawImage( pointerImage, px-pointerHalfW, py-h-pointerHalfH, 0); 
		else
			g.drawImage( pointerImage, px, py-h, 0); 
		
		px = x+dst;
		
	   g.setClip(px, py, pointerHalfW, pointerHalfH);

		if( mode == 0) g.drawImage( pointerImage, px, py-h-pointerHalfH, 0); 
		else
			g.drawImage( pointerImage, px-pointerHalfW, py-h, 0); 
		
		py = y+(dst>>1);
		px = x-dst-pointerHalfW;
		
	   g.setClip(px, py, pointerHalfW, pointerHalfH);
		if( mode == 0) g.drawImage( pointerImage,px-pointerHalfW, py-h, 0); 
		else
			g.drawImage( pointerImage, px, py-pointerHalfH-h, 0); 
		
	   	px = x+dst;
		
	   g.setClip(px, py, pointerHalfW, pointerHalfH);

	    if( mode == 0) g.drawImage( pointerImage, px, py-h, 0); 
		else
			g.drawImage( pointerImage, px-pointerHalfW, py-pointerHalfH-h, 0); 

	    
       g.setClip(clipX, clipY, clipW, clipH);
   }
   
   /**
    * Next square for a piece of seat posID, moving forward, or back when previous is true. Base
    * squares lead to the seat's start square, 20+17*posID. The ring runs 16..83 and wraps. At the
    * seat's corner (15+17*posID, or 83 for seat 0), a forward move turns into the lane at
    * 84+7*posID, and the lane's last square leads to a free end square. Example for seat 1: 31,
    * 32, 91, ..., 97, then 116-119.
    */
   public final int stepIndex(int point, boolean previous, int forGroup, int posID)//Destino según color de botón
   {
	   
	   if(previous == false && point == 90+posID*7) //Si es camino vertical de recogida sale por la horizontal!
	   {
		  int b0 = 112+posID*4;
		  // (occupant-1)%4 is -1 for an empty square, so a negative value marks it free. The order
		  // checked is b0+3, then b0+1, then b0+2, and b0 if all three are taken.
		  int selX = ((slotTable[b0+1][4]-1) % 4);
		  int selY = ((slotTable[b0+2][4]-1) % 4);
		  int selZ = ((slotTable[b0+3][4]-1) % 4);
		  
		  if(selZ < 0) return b0+3;
		  if(selX < 0) return b0+1;
		  if(selY < 0) return b0+2;
		  
		  return b0;
	   }
	   
	   // Backing out of the lane's first square returns the piece to the seat's corner on the
	   // ring.
	   if(previous && point == 84+posID*7) // Al subir elegimos la otra fila
	   {
		  if(posID == 0) return 83;
		  else
			  return 15+posID*17;
	   }
	   
	   
	   if(point < 16) 
		{
	    	return 20+posID*17;
		}
	   else
		   if(point == 15+posID*17 || (posID == 0 && point == 83) ) //Rincon entre la zona de salida y la de verticales
		   {
				if(previous == false) 
				return 84+posID*7; //Bajando
				else
					return point-1; //Entrando 
		   }
		   else
		  if(point == 84+posID*7+6)
		  {
			  if(previous) return point-1;
			  return 112+posID*4;
		  }
		  else
	   	  if(point==83 && !previous) 	return 16;
	   	  	else
	   	  if(point==16 && previous) 	return 83;
	   	  	else
		   		 if(point >= 112) //Son con indíce 112 para abajo.
		   		 {

			   		// From an end square a piece goes back to the lane's last square, or stays
			   		// where it is when forGroup is negative.
			   		if(forGroup<0)
			   			return point; //no se mueve
			   		return 84+posID*7+6;
		   		 }
			   		

		   		else  //Se mueve al punto adyacente
					if(previous) return point-1;
				else return point+1;
   }
   
   /**
    * Clears held keys, pauses while inactive, and opens the menu on any change unless the menu is
    * already open.
    */
   public final void setActive(boolean active)
   {
	   GameLoop.instance.keyState = 0;
	   GameLoop.instance.paused = !active;
	   if (state != 3) 
		   openMenu();
   }
}
