package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.VolumeControl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.App;
import com.telbelia.j2em.EmulatorCore;
import com.telbelia.j2em.GameCanvas;
import com.telbelia.j2em.events.EventQueue;

/**
 * The game as App joins it. The loop thread waits for a paint that never comes, so the test
 * drives the screen's frames and keys itself.
 */
class GameTest {
	private static final Graphics screen = Image.createImage(240, 320).getGraphics();
	private static GameScreen game;
	private static Viewport menu;

	@BeforeAll
	static void start(@TempDir Path records) throws Exception {
		System.setProperty("j2em.records", records.toString());
		new App().startApp();
		game = App.game;
		menu = App.display;
		menu.markInitialized();
		menu.kind = 1;
	}

	private static void newGame(int mode, int... seatModes) {
		for (int i = 0; i < 4; i++) App.seatModes[i] = (byte) seatModes[i];
		GameScreen.currentMode = mode;
		App.newGame();
		game.init();
		game.isReady();
	}

	private static void frame() {
		game.update();
		game.paint(screen);
	}

	private static void press(int slot) {
		int code = GameLoop.instance.keyCodes[slot];
		GameLoop.instance.keyPressed(code);
		game.onKey(code);
		frame();
		GameLoop.instance.keyReleased(code);
	}

	private static Mover piece(int seat, int n) {
		return game.groups[game.slots[seat]].slots[n];
	}

	/** Moves a piece to a square as a walk would leave it. */
	private static void place(int seat, int n, int square) {
		place(seat, n, square, 0);
	}

	private static void place(int seat, int n, int square, int side) {
		Mover m = piece(seat, n);
		game.releaseSlot(m.node, seat * 4 + n);
		m.node = square;
		game.claimSlot(square, seat * 4 + n, 0);
		m.setTarget(game.pointX(square, side), game.pointY(square, side), true);
	}

	/** Gives the turn to a seat; the others wait. */
	private static BattleController turnTo(int seat) {
		for (int s = 0; s < 4; s++) if (game.slots[s] >= 0) game.groups[game.slots[s]].state = 6;
		game.activeIndex = game.slots[seat];
		return game.groups[game.activeIndex];
	}

	private static void walk(BattleController g) {
		for (int n = 0; n < 500 && g.state == 3; n++) frame();
	}

	@Test
	void aPersonRollsPicksAPieceWithTheKeysAndItLeavesItsBase() {
		newGame(0, 1, 2, 2, 2);
		BattleController person = game.groups[game.slots[0]];
		for (int n = 0; !(game.state == 4 && person.state == 1); n++) {
			assertTrue(n < 20000, "the person's turn");
			if (game.state == 4) press(12);
			frame();
		}
		// the dialog closes and the same key rolls the dice
		press(12);
		assertEquals(5, game.state);
		game.dice.roll = 5;
		while (game.state == 5) frame();
		assertEquals(5, person.command);
		assertEquals(2, person.state);
		// a 5 takes a piece out of the base: the one already out waits
		assertTrue(piece(0, 0).marked);
		assertEquals(1, person.focusIndex);
		press(13);
		assertEquals(2, person.focusIndex);
		int camX = game.camX, camY = game.camY;
		press(12);
		assertEquals(3, person.state);
		walk(person);
		assertEquals(20, piece(0, 2).node);
		assertTrue(camX != game.camX || camY != game.camY, "the camera follows");
		// two pieces side by side on the entry, and of one seat: a block
		assertNotEquals(piece(0, 0).posX, piece(0, 2).posX);
		assertTrue(game.isPairLinked(20));
	}

	/** The loop takes the game as its scene, as the main menu's start does; paused, it runs no frame itself. */
	private static GameCanvas joinTheLoop() {
		GameLoop.instance.paused = true;
		App.restart();
		GameCanvas window = new GameCanvas(true);
		window.setSize(480, 640);
		java.awt.Graphics shown = new java.awt.image.BufferedImage(480, 640, java.awt.image.BufferedImage.TYPE_INT_ARGB).getGraphics();
		// each paint lets the loop run a pass; once the game is its scene, the board is painted
		long end = System.currentTimeMillis() + 10000;
		while ((EmulatorCore.getInstance().getOffscreen().getRGB(120, 160) & 0xFFFFFF) == 0 && System.currentTimeMillis() < end) window.paint(shown);
		return window;
	}

	/** A mouse event on the window, handed on as the emulator's frame does. */
	private static void mouse(GameCanvas window, int id, int x, int y) {
		window.dispatchEvent(new MouseEvent(window, id, 0, 0, x, y, 1, false));
		EventQueue.pump();
	}

	private static void click(GameCanvas window, int x, int y) {
		mouse(window, MouseEvent.MOUSE_PRESSED, x, y);
		mouse(window, MouseEvent.MOUSE_RELEASED, x, y);
	}

	@Test
	void theMouseDragsTheBoardResumesFromTheMenuAndPicksAndMovesAPiece() {
		game.introShown = false;
		newGame(0, 1, 2, 2, 2);
		GameCanvas window = joinTheLoop();
		// the press closes the intro; the drag moves the board by its distance on the screen
		int camX = game.camX, camY = game.camY;
		mouse(window, MouseEvent.MOUSE_PRESSED, 200, 200);
		mouse(window, MouseEvent.MOUSE_DRAGGED, 300, 260);
		assertEquals(camX - 50, game.camX);
		assertEquals(camY - 30, game.camY);
		mouse(window, MouseEvent.MOUSE_RELEASED, 300, 260);
		frame();
		assertEquals(1, game.state);
		// the label at the bottom right opens the menu; a click on its first row resumes
		click(window, 470, 630);
		assertEquals(3, game.state);
		int row = game.hud.boxBottom - game.hud.boxHeight + game.hud.font.lineHeight * 5 / 2;
		click(window, 240, row * 2);
		frame();
		assertEquals(1, game.state);

		BattleController person = game.groups[game.slots[0]];
		game.activeIndex = game.slots[0];
		person.setCommand(5);
		Mover third = piece(0, 3);
		game.paint(screen);
		click(window, third.offsetX * 2, third.offsetY * 2);
		assertEquals(3, person.focusIndex);
		click(window, third.offsetX * 2, third.offsetY * 2);
		assertEquals(3, person.state);
		assertEquals(5, third.stepsLeft);
		// the other tests hand keys to the game themselves
		GameLoop.instance.setScene(App.display);
	}

	@Test
	void aComputerPieceWalksSquareBySquareAndCapturesOutsideSafeSquares() {
		newGame(0, 2, 2, 2, 2);
		BattleController g = game.groups[game.slots[0]];
		game.activeIndex = game.slots[0];
		place(1, 1, 23);
		g.moveUnit(0, 3);
		java.util.List<Integer> squares = new java.util.ArrayList<>();
		for (int n = 0; n < 200 && g.state == 3; n++) {
			frame();
			if (squares.isEmpty() || squares.get(squares.size() - 1) != piece(0, 0).node) squares.add(piece(0, 0).node);
		}
		assertEquals(java.util.List.of(21, 22, 23), squares);
		assertTrue(piece(1, 1).node < 16, "the captured piece is home");
		assertEquals(20, g.command);
		assertEquals(8, g.state);
		assertEquals(4, game.state, "and it is told");
	}

	@Test
	void aComputerLeavesItsBaseOnAFive() {
		newGame(0, 2, 2, 2, 2);
		BattleController g = game.groups[game.slots[1]];
		g.setCommand(5);
		g.update();
		assertEquals(3, g.state);
		assertNotEquals(0, g.focusIndex, "one of the pieces in the base");
		assertEquals(37, g.slots[g.focusIndex].node);
	}

	@Test
	void stepIndexFollowsTheRingIntoTheHomeColumnAndTheGoal() {
		newGame(0, 2, 2, 2, 2);
		assertEquals(37, game.stepIndex(5, false, 1, 1));
		assertEquals(16, game.stepIndex(83, false, 1, 1));
		assertEquals(83, game.stepIndex(16, true, 1, 1), "backwards round the ring");
		assertEquals(82, game.stepIndex(83, true, 1, 1));
		assertEquals(84, game.stepIndex(83, false, 1, 0));
		assertEquals(91, game.stepIndex(32, false, 1, 1));
		assertEquals(31, game.stepIndex(32, true, 1, 1));
		assertEquals(83, game.stepIndex(84, true, 1, 0));
		assertEquals(49, game.stepIndex(98, true, 1, 2));
		assertEquals(115, game.stepIndex(90, false, 1, 0));
		game.slotTable[115][4] = 1;
		assertEquals(113, game.stepIndex(90, false, 1, 0));
		assertEquals(113, game.stepIndex(113, false, -1, 0));
		assertEquals(90, game.stepIndex(113, false, 1, 0));
	}

	@Test
	void claimSlotCapturesSharesQueuesAndReleaseSlotFreesTheSquare() {
		newGame(0, 2, 2, 2, 2);
		// the same seat: side by side
		place(0, 0, 22);
		assertEquals(1, game.claimSlot(22, 1, 0));
		// a third piece waits, unless it only lands there
		assertEquals(0, game.claimSlot(22, 5, 0));
		assertEquals(4, game.claimSlot(22, 5, 1));
		game.releaseSlot(22, 5);
		assertEquals(0, game.slotTable[22][6]);
		// the first leaves: the second takes its place, back in the middle
		game.releaseSlot(22, 0);
		assertEquals(2, game.slotTable[22][4]);
		assertEquals(0, game.slotTable[22][5]);
		// another seat's piece is captured, but not on a safe square
		place(2, 1, 25);
		assertEquals(3, game.claimSlot(25, 4, 0));
		assertTrue(piece(2, 1).node < 16);
		assertTrue(game.groups[game.slots[1]].captured);
		assertEquals(1, game.slotTable[27][3]);
		place(2, 2, 27);
		assertEquals(1, game.claimSlot(27, 4, 0));
	}

	@Test
	void searchFreeCountsStepsToTheNearestOtherSeat() {
		newGame(0, 2, 2, 2, 2);
		place(1, 1, 30);
		assertEquals(5, game.searchFree(false, 25, 0));
		// backwards round the corner 16 -> 83 to seat 3's entry 71
		assertEquals(22, game.searchFree(true, 25, 0));
		// alone on the ring, from off the ring too, it stops after one round
		newGame(0, 2, 0, 0, 0);
		assertEquals(68, game.searchFree(false, 25, 0));
		assertEquals(68, game.searchFree(true, 90, 0));
	}

	@Test
	void threeSixesSendThePieceHomeAndASixWithAllOutCountsSeven() {
		newGame(0, 2, 2, 2, 2);
		BattleController g = game.groups[game.slots[0]];
		g.setCommand(6);
		g.setCommand(6);
		assertEquals(6, g.command);
		int focus = g.focusIndex;
		assertTrue(g.slots[focus].node >= 16);
		g.setCommand(6);
		assertEquals(0, g.command);
		assertEquals(10, g.state);
		assertTrue(g.slots[focus].node < 16);
		assertEquals(4, game.state);

		for (int n = 0; n < 4; n++) place(0, n, 21 + n * 2);
		g.setCommand(4);
		g.setCommand(6);
		assertEquals(7, g.command);
	}

	@Test
	void layoutSlotsMarksPiecesThatCannotMove() {
		newGame(0, 2, 2, 2, 2);
		BattleController g = game.groups[game.slots[0]];
		// only a 5 leaves the base
		g.setCommand(3);
		assertFalse(g.slots[0].marked);
		assertTrue(g.slots[1].marked && g.slots[2].marked && g.slots[3].marked);
		// no piece passes a block of two of one seat
		place(1, 1, 22);
		place(1, 2, 22);
		assertTrue(game.isPairLinked(22));
		g.setCommand(3);
		assertTrue(g.slots[0].marked);
		// none can move: the turn passes
		g.state = 2;
		g.update();
		assertEquals(4, g.state);
		// own block on the entry: the base stays shut on a 5
		place(0, 1, 20);
		g.setCommand(5);
		assertTrue(g.slots[2].marked && g.slots[3].marked);
	}

	@Test
	void theMenuResumesChangesTheViewAndSoundAndExits() {
		newGame(0, 2, 2, 2, 2);
		press(12);
		press(14);
		assertEquals(3, game.state);
		assertEquals(1, game.hud.selected);
		press(1);
		press(3);
		press(1);
		press(3);
		assertEquals(1, App.soundLevel);
		press(0);
		press(0);
		press(12);
		assertEquals(1, game.state);
		assertEquals(1, GameScreen.currentMode);
		assertEquals(704, game.view.worldWidth);
		assertArrayEquals(new byte[] {7, 7}, new byte[] {game.slotTable[0][0], game.slotTable[0][1]},
				"the new view's base square, offset like every square");
		App.playMusic(0);

		App.display.kind = 0;
		press(14);
		press(0);
		press(12);
		assertEquals(1, App.display.kind, "back to the main menu");
	}

	@Test
	void aComputerGamePlaysToTheFlagOnEveryBoardView() {
		for (int mode = 0; mode <= GameScreen.modeCount; mode++) {
			newGame(mode, 2, 2, 2, 2);
			// a turn in which no piece can move waits 100 ms
			long end = System.currentTimeMillis() + 60000;
			while (game.state != 2 && System.currentTimeMillis() < end) {
				if (game.state == 4) press(12);
				frame();
			}
			assertEquals(2, game.state, "view " + mode);
			for (int i = 0; i < 20; i++) frame();
			App.display.kind = 0;
			press(14);
			assertEquals(1, App.display.kind);
		}
	}

	@Test
	void theFourthPieceHomeEndsTheGameThoughTheTurnBeganWithASix() throws Exception {
		newGame(0, 2, 2, 2, 2);
		BattleController g = turnTo(0);
		for (int n = 0; n < 3; n++) {
			place(0, n, 113 + n);
			piece(0, n).update();
		}
		place(0, 3, 84);
		java.lang.reflect.Field arrived = BattleController.class.getDeclaredField("arrivals");
		arrived.setAccessible(true);
		arrived.setByte(g, (byte) 3);
		g.setCommand(6);
		for (int n = 0; n < 500 && game.state != 2; n++) frame();
		for (int n = 0; n < 20; n++) frame();
		assertEquals(2, game.state, "no roll after the flag");
		App.display.kind = 0;
		press(14);
		assertEquals(1, App.display.kind);
	}

	@Test
	void aPieceSentHomeWhileItSlidesLeavesItsBaseOnAFive() {
		newGame(0, 2, 2, 2, 2);
		// seat 1 bounces off its goal onto seat 0's block: one piece is captured, the other as it slides aside
		BattleController g = turnTo(1);
		place(0, 2, 23, 2);
		place(0, 3, 23, 1);
		place(1, 1, 95);
		g.moveUnit(1, 20);
		walk(g);
		assertTrue(piece(0, 3).node < 16);
		g = turnTo(0);
		g.moveUnit(3, 5);
		walk(g);
		assertEquals(20, piece(0, 3).node);
		assertNotEquals(3, g.state, "the walk ends");
	}

	@Test
	void aGameLeftWhileAPieceWaitsToPassLeavesNoWaitingMarkInTheNext() {
		newGame(0, 2, 2, 2, 2);
		place(1, 1, 27, 2);
		place(2, 1, 27, 1);
		turnTo(0).moveUnit(0, 10);
		for (int n = 0; n < 500 && game.slotTable[27][6] == 0; n++) frame();
		assertNotEquals(0, game.slotTable[27][6]);
		App.display.kind = 0;
		press(14);
		press(0);
		press(12);
		assertEquals(1, App.display.kind, "left through the menu");
		newGame(0, 2, 2, 2, 2);
		assertEquals(0, game.slotTable[27][6]);
	}

	@Test
	void settingsAreSavedAsOneRecordAndReadBack() {
		assertNull(GameLoop.readRecords("MISSING"));
		App.level = 3;
		App.saveConfig();
		App.pieceStyles[3] = 1;
		App.saveConfig();
		byte[][] data = GameLoop.readRecords("CONFIG");
		assertEquals(1, data.length);
		assertEquals(3, data[0][0]);
		assertEquals(1, data[0][9]);
	}

	@Test
	void imagesAndSheetsLoadFromTheResources() throws Exception {
		Image spike = GameLoop.loadImage("pincho");
		assertEquals(12, spike.getWidth());
		assertEquals(10, spike.getHeight());
		assertNull(GameLoop.loadImage("/none"));

		// seat 1's palette recolours the piece, and the tile is drawn from its origin
		FrameIndexMap map = new FrameIndexMap().load("/ficha0.s", "/f0_1.pal", -1, -1);
		assertEquals(10, map.tiles[0].width);
		Image image = Image.createImage(40, 40);
		map.draw(image.getGraphics(), 0, 20, 20, 1);
		assertEquals(0xE6C81E, image.bufferedImage.getRGB(15, 4) & 0xFFFFFF);
		assertEquals(0, image.bufferedImage.getRGB(14, 4) & 0xFFFFFF);
		assertThrows(java.io.IOException.class, () -> new FrameIndexMap().load("/none.s"));
		assertThrows(java.io.EOFException.class,
				() -> GameLoop.readFully(new java.io.ByteArrayInputStream(new byte[2]), new byte[4], 0, 4));

		// the font's palette patched to the colour asked for, its CRC rewritten
		BitmapFont font = new BitmapFont("/game.fnt", 0x10E0F0, false);
		assertEquals(9, font.lineHeight);
		assertEquals(4, font.charWidth(' '));
		assertEquals(6, font.charWidth('a'));
		Image text = Image.createImage(40, 20);
		assertEquals(12, font.drawString(text.getGraphics(), "ab", 0, 0, 0));
		assertEquals(0x10E0F0, text.bufferedImage.getRGB(1, 2) & 0xFFFFFF);
		assertEquals(0, text.bufferedImage.getRGB(5, 2) & 0xFFFFFF);
	}

	@Test
	void musicPlaysEndlesslyAtItsLevelAndStops() throws Exception {
		java.lang.reflect.Field music = App.class.getDeclaredField("music");
		music.setAccessible(true);
		App.playMusic(3);
		Player player = (Player) music.get(null);
		assertEquals(400, player.getState());
		java.lang.reflect.Field level = VolumeControl.class.getDeclaredField("level");
		level.setAccessible(true);
		assertEquals(99, level.get(player.getControl("VolumeControl")));
		App.playMusic(0);
		assertNull(music.get(null));
		assertEquals(0, player.getState());
	}

	/** A key to the main menu, App.display. */
	private static void menuKey(int slot) {
		menu.onKey(GameLoop.instance.keyCodes[slot]);
	}

	@Test
	void theTitleGivesWayToTheMenuWhoseValuesWrapRound() {
		menu.kind = 0;
		menuKey(4);
		assertEquals(1, menu.kind);
		menu.selected = 0;
		menuKey(0);
		assertEquals(11, menu.selected);
		menuKey(9);
		menuKey(9);
		App.seatModes[0] = 1;
		menuKey(2);
		menuKey(2);
		assertEquals(2, App.seatModes[0], "nobody, then round to the computer");
		menuKey(3);
		assertEquals(0, App.seatModes[0]);
		menu.selected = 8;
		App.pieceStyles[3] = 3;
		menuKey(3);
		assertEquals(0, App.pieceStyles[3]);
		menu.selected = 9;
		App.soundLevel = 0;
		menuKey(2);
		assertEquals(3, App.soundLevel);
		menuKey(3);
		assertEquals(0, App.soundLevel);
	}

	@Test
	void aStartWithNoSeatTakenIsRefused() {
		App.seatModes = new byte[] {0, 0, 0, 0};
		Object groups = App.game.groups;
		// a tap on the first row: start
		menu.paint(Image.createImage(240, 320).getGraphics());
		menu.onRelease(120, 84);
		assertEquals(0, menu.selected);
		assertSame(groups, App.game.groups);
	}

	@Test
	void aStartWithChangedSeatsBuildsTheirGroups() {
		App.seatModes = new byte[] {1, 2, 2, 2};
		menu.selected = 2;
		menuKey(2);
		menu.selected = 1;
		menuKey(10);
		menu.selected = 0;
		menuKey(12);
		assertArrayEquals(new byte[] {0, 1, 2, 2}, App.seatModes);
		assertEquals(3, App.game.groupCount);
		assertArrayEquals(new byte[] {-1, 0, 1, 2}, App.game.slots);
		assertEquals(1, App.game.groups[0].teamIndex);
		assertEquals(1, App.game.groups[0].mode);
		assertNotNull(App.game.hud.font, "the game is loaded");
	}
}
