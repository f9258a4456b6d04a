import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 4: the options screen, its saved toggle, the difficulty prompt, reset progress, help and about. */
public class OptionsTest {
	/** Moves the options cursor to the entry with the id. */
	static void moveTo(int item) throws Exception {
		Game.moveTo(item);
		assertEquals(item, Game.item(GameScreen.cursor));
	}

	@Test
	public void optionsKeepTheirSettingsAndOpenTheirScreens() throws Exception {
		Game.toMainMenu();
		// A game has been played before: the record says so, which shows the reset entry.
		SaveState.setValue(15, 1);
		SaveState.loadPlayerState(false);
		// Right jumps to the options entry of the main menu.
		Game.press(Game.RIGHT);
		assertEquals(69, Game.item(GameScreen.cursor));
		Game.press('5');
		Game.waitState(6, 5000);

		// The vibration toggle is written to the record and read back on the next start.
		moveTo(91);
		boolean before = GameScreen.showMenu;
		Game.press('5');
		assertEquals(!before, GameScreen.showMenu);
		assertEquals(before ? 0 : 1, MathUtil.readRecord("SPIDEMAN4")[13]);
		GameScreen.showMenu = before;
		SaveState.loadSettings(true);
		assertEquals(!before, GameScreen.showMenu);

		// A difficulty answer is stored and leads to the yes/no prompt of state 17, then back.
		moveTo(46);
		Game.press('5');
		Game.waitDialog(true);
		assertEquals(46, Game.field("animSpeed"));
		Game.press(Game.DOWN);
		Game.press('5');
		Game.waitState(17, 5000);
		assertEquals(1, SaveState.savedRecordTime);
		Game.press('5');
		Game.waitState(6, 5000);

		// About scrolls text 147 with the JAD's version in it; back returns to the options.
		moveTo(73);
		Game.press('5');
		Game.waitState(12, 5000);
		assertTrue((String) Game.field("currentText"), ((String) Game.field("currentText")).indexOf("1.0.0") >= 0);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(6, 5000);

		// Help shows its page in state 11.
		moveTo(71);
		Game.press('5');
		Game.waitState(11, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(6, 5000);

		// Reset progress asks question 93; Yes clears the record and shows page 94.
		moveTo(90);
		Game.press('5');
		Game.waitDialog(true);
		assertEquals(93, Game.field("animSpeed"));
		Game.press(Game.DOWN);
		Game.press('5');
		for (int i = 0; i < 100 && !Integer.valueOf(94).equals(Game.field("animSpeed")); i++) {
			Game.sleep(50);
		}
		assertEquals(94, Game.field("animSpeed"));
		byte[] record = MathUtil.readRecord("SPIDEMAN4");
		for (int i = 0; i < record.length; i++) {
			assertEquals("byte " + i, 0, record[i]);
		}
		Game.press('5');
		Game.sleep(500);

		// F2 goes back to the main menu.
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(5, 5000);
	}
}
