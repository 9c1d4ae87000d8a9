package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.App;

class ViewportTest {
	private static Viewport menu;

	@BeforeAll
	static void start(@TempDir Path records) throws Exception {
		System.setProperty("j2em.records", records.toString());
		new App().h();
		menu = App.display;
		menu.markInitialized();
		menu.kind = 1;
	}

	private static void press(int slot) {
		menu.onKey(GameLoop.instance.keyCodes[slot]);
	}

	@Test
	void theTitleGivesWayToTheMenuWhoseValuesWrapRound() {
		menu.kind = 0;
		press(4);
		assertEquals(1, menu.kind);
		menu.selected = 0;
		press(0);
		assertEquals(11, menu.selected);
		press(9);
		press(9);
		App.speeds[0] = 1;
		press(2);
		press(2);
		assertEquals(2, App.speeds[0], "nobody, then round to the computer");
		press(3);
		assertEquals(0, App.speeds[0]);
		menu.selected = 8;
		App.offsets[3] = 3;
		press(3);
		assertEquals(0, App.offsets[3]);
		menu.selected = 9;
		App.stage = 0;
		press(2);
		assertEquals(3, App.stage);
		press(3);
		assertEquals(0, App.stage);
	}

	@Test
	void aStartWithNoSeatTakenIsRefused() {
		App.speeds = new byte[] {0, 0, 0, 0};
		Object groups = App.game.groups;
		// a tap on the first row: start
		menu.paint(javax.a.a.f.a(240, 320).a());
		menu.onPress(120, 84);
		assertEquals(0, menu.selected);
		assertSame(groups, App.game.groups);
	}

	@Test
	void aStartWithChangedSeatsBuildsTheirGroups() {
		App.speeds = new byte[] {1, 2, 2, 2};
		menu.selected = 2;
		press(2);
		menu.selected = 1;
		press(10);
		menu.selected = 0;
		press(12);
		assertArrayEquals(new byte[] {0, 1, 2, 2}, App.speeds);
		assertEquals(3, App.game.groupCount);
		assertArrayEquals(new byte[] {-1, 0, 1, 2}, App.game.slots);
		assertEquals(1, App.game.groups[0].teamIndex);
		assertEquals(1, App.game.groups[0].mode);
		assertNotNull(App.game.hud.font, "the game is loaded");
	}
}
