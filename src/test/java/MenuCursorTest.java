import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu cursor (GameScreen.moveCursor) on the main menu's entries, with select level and the
 * phone's action entry greyed: Up and Down skip greyed entries and the Options entry, wrap at both
 * ends, and Right jumps to Options in the main menu only; a remembered row past a list's end starts
 * it at the top. Runs on the game's statics, no game start.
 */
public class MenuCursorTest {
	// the rows of GameScreen.mainMenuItems
	static final int CONTINUE = 0, NEW_GAME = 1, SELECT_LEVEL = 2, DEVICE = 3, ACTION = 4, OPTIONS = 5, EXIT = 6;
	static final int UP = 1024, DOWN = 2048, LEFT = 4096, RIGHT = 8192;

	@Before
	public void mainMenu() throws Exception {
		GameScreen.currentState = 5;
		// four rows a page, so that wrapping up shows the last page
		GameScreen.setItems(-1, GameScreen.mainMenuItems, 4);
		// greyed as removeItem marks them
		int[] flags = (int[]) Game.field("itemFlags");
		flags[SELECT_LEVEL] |= 0x80000000;
		flags[ACTION] |= 0x80000000;
	}

	/** The key's bit is pressed for one update of the cursor; returns the row it lands on. */
	static int press(int mask) {
		GameScreen.justPressedKeys = mask;
		GameScreen.moveCursor();
		return GameScreen.cursor;
	}

	@Test
	public void upAndDownSkipGreyedEntries() {
		GameScreen.cursor = NEW_GAME;
		assertEquals(DEVICE, press(DOWN));
		assertEquals(NEW_GAME, press(UP));
	}

	@Test
	public void upAndDownPassOverOptions() {
		GameScreen.cursor = DEVICE;
		assertEquals(EXIT, press(DOWN));
		assertEquals(DEVICE, press(UP));
	}

	@Test
	public void wrapsAtBothEnds() throws Exception {
		GameScreen.cursor = CONTINUE;
		assertEquals(EXIT, press(UP));
		// the last full page of four rows is shown
		assertEquals(3, Game.field("pageStart"));
		assertEquals(CONTINUE, press(DOWN));
		assertEquals(0, Game.field("pageStart"));
	}

	@Test
	public void aRememberedRowPastTheListStartsAtTheTop() throws Exception {
		// the pause menu was left on its row 3; the mission-failed list under the same id has 3 rows
		((int[]) Game.field("savedCursorRows"))[2] = 3;
		GameScreen.setItems(2, (int[]) Game.field("missionFailedItems"), 9);
		assertEquals(0, GameScreen.cursor);
	}

	@Test
	public void rightReachesOptionsInTheMainMenuOnly() throws Exception {
		GameScreen.cursor = NEW_GAME;
		assertEquals(OPTIONS, press(RIGHT));
		// on Options, Up and Down do nothing; Left goes back to the top, on the first page
		assertEquals(OPTIONS, press(UP));
		assertEquals(OPTIONS, press(DOWN));
		assertEquals(CONTINUE, press(LEFT));
		assertEquals(0, Game.field("pageStart"));

		// the pause menu has no such jump
		GameScreen.currentState = 7;
		GameScreen.cursor = NEW_GAME;
		assertEquals(NEW_GAME, press(RIGHT));
	}
}
