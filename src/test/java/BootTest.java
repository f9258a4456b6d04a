import static org.junit.Assert.*;

import org.junit.Test;

/** Issues 2 and 3: the game boots through the splash and the loading bar to the title and the main menu. */
public class BootTest {
	@Test
	public void bootsToTheMainMenuAndLeavesThroughExit() throws Exception {
		Game.start();
		Game.waitState(1, 10000);
		Game.waitState(3, 15000);
		Game.waitState(4, 20000);
		Game.press('5');
		Game.waitState(5, 5000);

		// Down and 8 move the highlight; select level is skipped while there is no save.
		int first = GameScreen.cursor;
		Game.press(Game.DOWN);
		assertEquals(first + 1, GameScreen.cursor);
		Game.press('8');
		assertEquals(first + 3, GameScreen.cursor);
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(first, GameScreen.cursor);
		// Up from the first entry wraps to the last one, exit.
		Game.press(Game.UP);
		assertEquals(75, ((int[]) Game.field("itemFlags"))[GameScreen.cursor] & 0xfffffff);

		// Exit asks question 39 with No highlighted; No returns to the menu.
		Game.press('5');
		Game.waitDialog(true);
		assertEquals(39, Game.field("animSpeed"));
		Game.press('5');
		Game.waitDialog(false);
		assertEquals(5, GameScreen.currentState);

		// Yes saves the record and closes the MIDlet.
		Game.sleep(500);
		Game.press('5');
		Game.waitDialog(true);
		Game.press(Game.DOWN);
		Game.press('5');
		for (int i = 0; i < 100 && !Game.destroyed(); i++) {
			Game.sleep(100);
		}
		assertTrue(Game.destroyed());
		assertNotNull(MathUtil.readRecord("SPIDEMAN4"));
	}
}
