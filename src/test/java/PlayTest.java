import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Issue 5: a new game loads level 0 and plays it: the player walks, hits an enemy and fights its
 * way to the end trigger, whose track completes the mission.
 */
public class PlayTest {
	@Test
	public void newGamePlaysLevelZeroToMissionComplete() throws Exception {
		Game.toMainMenu();
		// New game (no save yet, so no question), the first difficulty, the load; 5 once loaded.
		Game.moveTo(62);
		Game.press('5');
		Game.waitState(18, 5000);
		Game.press('5');
		Game.waitState(3, 5000);
		assertEquals(0, SaveState.savedRecordTime);
		for (int i = 0; i < 80 && GameScreen.currentState != 10; i++) {
			Game.press('5');
		}
		Game.waitState(10, 1000);
		Player p = Unit.player;
		assertNotNull(p);
		assertEquals(6, p.kind);
		assertEquals(0, GameScreen.currentIndex);

		// The intro and the zoom run, then the speech box waits for 5 on each line.
		waitFor(20000, () -> GameScreen.currentLevel != null);
		waitFor(20000, () -> {
			Game.press('5');
			return GameScreen.currentLevel == null && GameScreen.activeDialog == null;
		});

		// Holding Right walks the player right.
		int x = p.posX;
		Game.screen().keyPressed(Game.RIGHT);
		Game.sleep(600);
		Game.screen().keyReleased(Game.RIGHT);
		assertTrue((p.posX - x >> 8) + " px", p.posX > x + (20 << 8));
		assertTrue(p.isFacingRight());

		// Up to the first enemy: a blow takes some of its life.
		Player enemy = (Player) Unit.findEntityById(10);
		int lives = enemy.lives;
		fight(30000, () -> enemy.lives < lives);

		// On to the end trigger: its track shows the closing line and completes the mission. The
		// long walk is skipped: the player starts 160 px before the end.
		p.posX = Unit.cameraBounds[2] - (160 << 8);
		fight(90000, () -> GameScreen.currentState == 16);
		// the camera followed the player to the right end of the level
		assertTrue(GameScreen.cameraX2 >> 8 > 600);
	}

	// walks right; an enemy just ahead or a speech box gets 5 instead
	private static void fight(long millis, BooleanSupplier done) {
		Player p = Unit.player;
		waitFor(millis, () -> {
			boolean near = false;
			for (int k = 0; k < Unit.actorCount; k++) {
				Player e = Unit.actors[k];
				int dx = e.posX - p.posX;
				near |= e.kind == 14 && !e.isDying() && dx < 40 << 8 && dx > -8 << 8;
			}
			if (near || GameScreen.currentLevel != null) {
				Game.screen().keyReleased(Game.RIGHT);
				Game.press('5');
			} else {
				// pressed again each time: a release and a press within one frame lose the hold
				Game.screen().keyPressed(Game.RIGHT);
				Game.sleep(40);
			}
			return done.getAsBoolean();
		});
		Game.screen().keyReleased(Game.RIGHT);
	}

	private static void waitFor(long millis, BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			assertTrue("state " + GameScreen.currentState, System.currentTimeMillis() < end);
			Game.sleep(10);
		}
	}
}
