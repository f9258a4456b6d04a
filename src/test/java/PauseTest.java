import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 6: the pause menu from play, resume, hiding the MIDlet, and quitting to the main menu. */
public class PauseTest {
	@Test
	public void pausesResumesSurvivesAHideAndQuits() throws Exception {
		Game.toMainMenu();
		// New game, the first difficulty, then 5 once the level has loaded.
		Game.press(Game.DOWN);
		Game.press('5');
		Game.waitState(18, 5000);
		Game.press('5');
		Game.waitState(3, 5000);
		for (int i = 0; i < 40 && GameScreen.currentState != 10; i++) {
			Game.press('5');
		}
		Game.waitState(10, 5000);
		// The mission-start sequence keeps F1 from pausing until it ends.
		for (int i = 0; i < 100 && GameScreen.isActive(); i++) {
			Game.sleep(100);
		}

		// F1 opens the pause menu on resume (no URL-SUPPORT: the support link stays on row 0).
		Player player = Unit.player;
		int x = player.posX;
		Game.press(Game.SOFT_LEFT);
		Game.waitState(7, 3000);
		assertEquals(100, Game.item(GameScreen.cursor));
		assertEquals(105, Game.item(0));
		Game.sleep(1000);
		Game.press('5');
		Game.waitState(10, 3000);
		assertSame(player, Unit.player);
		assertEquals(x, player.posX);
		// The time spent in the menu is taken off the play time.
		assertTrue(((Long) Game.field("pausedDuration")).longValue() >= 1000);

		// The phone hides the MIDlet and shows it again: play comes back in the pause menu.
		MIDletBridge.getMIDletAccess(GloftTASM.instance).pauseApp();
		Game.sleep(500);
		assertTrue(MathUtil.hidden);
		assertEquals(10, GameScreen.currentState);
		MIDletBridge.getMIDletAccess(GloftTASM.instance).startApp();
		Game.waitState(7, 3000);

		// Quit asks question 103; Yes tears the level down and returns to the main menu.
		for (int i = 0; i < 7 && Game.item(GameScreen.cursor) != 60; i++) {
			Game.press(Game.DOWN);
		}
		Game.press('5');
		assertEquals(103, Game.field("animSpeed"));
		Game.press(Game.DOWN);
		Game.press('5');
		Game.waitState(5, 15000);
	}
}
