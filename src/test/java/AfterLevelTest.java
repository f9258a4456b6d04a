import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Issue 7: level 0 played to the end with a death after its checkpoint; the results save stars and
 * score, the upgrade board spends points, the next level loads; select level replays level 0.
 */
public class AfterLevelTest {
	@Test
	public void resultsBoardRetryAndSelectLevel() throws Exception {
		Game.toMainMenu();
		// A save of a finished game: the last results set rank 8, many missions left 250 points.
		// The game reads the record back as it does at boot.
		SaveState.setValue(23, 8);
		SaveState.setValue(24, 250);
		SaveState.loadPlayerState(false);

		// New game, first difficulty, level 0.
		Game.press(Game.DOWN);
		Game.press('5');
		Game.waitState(18, 3000);
		Game.press('5');
		Game.waitState(3, 3000);
		play();

		// Past the intro lines (5 moves them on), walk into the enemies beyond the checkpoint and
		// let them win.
		Game.screen().keyPressed(Game.RIGHT);
		waitFor(60000, () -> SaveState.isSnapshotted());
		Game.screen().keyReleased(Game.RIGHT);
		Game.waitState(15, 90000);
		int[] snap = (int[]) field(SaveState.class, "snapshotValues");
		assertEquals(229, ((int[]) Game.field("itemFlags"))[GameScreen.cursor]);
		Game.screen().keyPressed('5');
		waitFor(1000, () -> GameScreen.currentState == 10);
		assertEquals(snap[6] >> 8, Unit.player.posX >> 8, 8);
		Game.screen().keyReleased('5');

		// Fight to the end trigger; the long walk is skipped: the player starts 160 px before the end.
		Unit.player.posX = Unit.cameraBounds[2] - (160 << 8);
		Game.screen().keyPressed(Game.RIGHT);
		for (int i = 0; i < 300 && GameScreen.currentState != 16; i++) {
			Game.press('5');
		}
		Game.screen().keyReleased(Game.RIGHT);
		Game.waitState(16, 1000);
		waitFor(15000, () -> ((Integer) get("introStep")).intValue() == 7);
		int stars = SaveState.getValue(0);
		assertTrue("stars " + stars, stars >= 2 && stars <= 5);
		int score = ((int[]) Game.field("introValues"))[10];
		assertEquals(250 + score / 1000, SaveState.getValue(24));
		assertEquals(1, SaveState.getValue(16));

		// F1: the rank opens the board. Hold 5 until tier 1 of the first row asks 309; Yes.
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20, 3000);
		int points = SaveState.savedScore;
		Game.screen().keyPressed('5');
		waitFor(20000, () -> GameScreen.isFinished);
		Game.screen().keyReleased('5');
		assertEquals(309, Game.field("animSpeed"));
		Game.press(Game.UP);
		Game.press('5');
		assertEquals(200, SaveState.savedPower);
		assertEquals(points - 200, SaveState.savedScore);
		assertEquals(Player.baseMoveTimers[SaveState.savedRecordTime] + 200, Player.moveTimerLimit);
		waitFor(2000, () -> GameScreen.isFinished);
		assertEquals(300, Game.field("animSpeed"));
		Game.press('5');
		waitFor(2000, () -> !GameScreen.isFinished);
		Game.sleep(300);

		// F1 leaves to level 1, whose damage follows the tier.
		Game.press(Game.SOFT_LEFT);
		Game.waitState(3, 3000);
		play();
		assertEquals(1, GameScreen.currentIndex);
		assertEquals(Player.scoreTable[SaveState.savedRecordTime] + 200, Player.scoreBase);

		// Pause, quit to the main menu, select level: level 0 is the one reached, and it plays.
		for (int i = 0; i < 20 && GameScreen.currentState != 7; i++) {
			Game.press(Game.SOFT_LEFT);
		}
		Game.waitState(7, 1000);
		choose(60);
		Game.press(Game.UP);
		Game.press('5');
		Game.waitState(5, 10000);
		choose(268);
		Game.waitState(19, 3000);
		assertEquals(1, Game.field("unlockedLevels"));
		Game.press('5');
		Game.waitState(3, 3000);
		play();
		assertEquals(0, GameScreen.currentIndex);
		assertTrue((GameScreen.flagBits & 8) != 0);
	}

	private static void play() {
		for (int i = 0; i < 60 && GameScreen.currentState != 10; i++) {
			Game.press('5');
		}
		Game.waitState(10, 1000);
	}

	// moves the menu cursor to the item and selects it
	private static void choose(int item) throws Exception {
		Game.moveTo(item);
		Game.press('5');
	}

	// waits for the condition; a speech box on the way is moved on with 5
	private static void waitFor(long millis, BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			if (GameScreen.currentState == 10 && GameScreen.currentLevel != null) {
				Game.press('5');
			}
			Game.sleep(5);
		}
	}

	private static Object get(String name) {
		try {
			return Game.field(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
