import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Options and settings: the vibration toggle writes the record, a difficulty answer is stored and
 * asked about, about shows the JAD's version, help opens, reset progress clears the record, back
 * returns to the main menu.
 */
public class OptionsTest {
	@Test
	public void optionsKeepTheirSettingsAndOpenTheirScreens() throws Exception {
		Game.toTitle();
		// A game has been played before: the record says so, which shows the reset entry.
		SaveState.setValue(15, 1);
		SaveState.loadPlayerState(false);
		Game.press('5');
		Game.waitState(5, 5000);
		Game.press(Game.RIGHT);
		Game.press('5');
		Game.waitState(6, 5000);

		// The vibration toggle flips and is written to the record.
		Game.moveTo(91);
		boolean before = GameScreen.vibrationOn;
		Game.press('5');
		assertEquals(!before, GameScreen.vibrationOn);
		assertEquals(before ? 0 : 1, MathUtil.readRecord("SPIDEMAN4")[13]);

		// A difficulty answer is stored and leads to the yes/no prompt of state 17, then back.
		Game.choose(46);
		Game.waitDialog(true);
		assertEquals(46, Game.field("dialogId"));
		Game.press(Game.DOWN);
		Game.press('5');
		Game.waitState(17, 5000);
		assertEquals(1, SaveState.difficulty);
		Game.press('5');
		Game.waitState(6, 5000);

		// About scrolls text 147 with the JAD's version in it; back returns to the options.
		Game.choose(73);
		Game.waitState(12, 5000);
		assertTrue((String) Game.field("currentText"), ((String) Game.field("currentText")).indexOf("1.0.0") >= 0);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(6, 5000);

		// Help shows its page in state 11.
		Game.choose(71);
		Game.waitState(11, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(6, 5000);

		// Reset progress asks question 93; Yes clears the record and shows page 94.
		Game.choose(90);
		Game.waitDialog(true);
		assertEquals(93, Game.field("dialogId"));
		Game.press(Game.DOWN);
		Game.press('5');
		Game.waitFor(5000, () -> Integer.valueOf(94).equals(Game.get("dialogId")));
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
