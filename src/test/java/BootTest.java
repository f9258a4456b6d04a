import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Boot and exit: the game boots through the splash and the loading bar to the title and the main
 * menu; exit asks first, No stays, Yes saves the record and closes the MIDlet.
 */
public class BootTest {
	@Test
	public void bootsToTheMainMenuAndLeavesThroughExit() throws Exception {
		Game.start();
		Game.waitState(1, 10000);
		Game.waitState(3, 15000);
		Game.waitState(4, 20000);
		Game.press('5');
		Game.waitState(5, 5000);

		// Exit asks question 39 with No highlighted; No returns to the menu.
		Game.choose(75);
		Game.waitDialog(true);
		assertEquals(39, Game.field("dialogId"));
		Game.press('5');
		Game.waitDialog(false);
		assertEquals(5, GameScreen.currentState);

		// Yes saves the record and closes the MIDlet.
		Game.sleep(500);
		Game.press('5');
		Game.waitDialog(true);
		Game.press(Game.DOWN);
		Game.press('5');
		Game.waitFor(10000, Game::destroyed);
		assertNotNull(MathUtil.readRecord("SPIDEMAN4"));
	}
}
