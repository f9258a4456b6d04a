import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Pause: F1 in play opens the pause menu, resume returns to the same play and takes the paused
 * time off the play time, hiding the MIDlet comes back paused (the hidden time is no play time
 * either), support asks the phone to open the support page, and quit returns to the main menu.
 */
public class PauseTest {
	@Test
	public void pausesResumesSurvivesAHideAndQuits() throws Exception {
		Game.toMainMenu();
		// Continue plays level 0 of the fresh record.
		Game.choose(267);
		Game.play(0);
		// The mission-start sequence keeps F1 from pausing until it ends.
		Game.waitFor(10000, () -> !GameScreen.isActive());

		// F1 opens the pause menu on resume (URL-SUPPORT is not 0: the support link stays on row 0).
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

		// The phone hides the MIDlet and shows it again: play comes back in the pause menu, and the
		// pause counts from the hide.
		long hiddenAt = System.currentTimeMillis();
		MIDletBridge.getMIDletAccess(GloftTASM.instance).pauseApp();
		Game.sleep(500);
		assertTrue(MathUtil.hidden);
		assertEquals(10, GameScreen.currentState);
		MIDletBridge.getMIDletAccess(GloftTASM.instance).startApp();
		Game.waitState(7, 3000);
		assertTrue(((Long) Game.field("pauseStart")).longValue() - hiddenAt < 400);

		// Support asks the phone to open the JAD's URL-SUPPORT; the menu stays.
		Game.choose(105);
		assertTrue(GameScreen.supportLinkOpened);
		assertEquals(7, GameScreen.currentState);

		// Quit asks question 103; Yes tears the level down and returns to the main menu.
		Game.choose(60);
		assertEquals(103, Game.field("dialogId"));
		Game.press(Game.DOWN);
		Game.press('5');
		Game.waitState(5, 15000);
	}
}
