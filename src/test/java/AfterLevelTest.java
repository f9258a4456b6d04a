import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Results, board, select level and continue, from a record with level 0 done (best stars), level 1
 * to continue, rank 8 and 250 points. Select level lists the levels reached; a replay's results
 * keep the better stars and the level to continue, and go back to the main menu only. Continue
 * plays the saved level; F1 on its results opens the upgrade board, where held points buy a tier
 * whose damage the next level, loaded with F1, carries; F1 while points are held stays on the
 * board. The levels end by the game's own mission-complete switch, which F1 does not undo.
 */
public class AfterLevelTest {
	@Test
	public void resultsBoardSelectLevelAndContinue() throws Exception {
		Game.toTitle();
		SaveState.setValue(0, 2);
		SaveState.setValue(16, 1);
		SaveState.setValue(23, 8);
		SaveState.setValue(24, 250);
		SaveState.loadPlayerState(false);
		Game.press('5');
		Game.waitState(5, 5000);

		// Select level lists level 0 only; it plays as a replay.
		Game.choose(268);
		Game.waitState(19, 3000);
		assertEquals(1, Game.field("unlockedLevels"));
		Game.press('5');
		Game.play(0);
		assertTrue((GameScreen.flagBits & 8) != 0);
		complete();
		int score = ((int[]) Game.field("resultsValues"))[10];
		assertEquals(2, SaveState.getValue(0));
		assertEquals(1, SaveState.getValue(16));
		assertEquals(250 + score / 1000, SaveState.getValue(24));
		// F1 does nothing after a replay; F2 goes back to the main menu.
		Game.press(Game.SOFT_LEFT);
		Game.sleep(500);
		assertEquals(16, GameScreen.currentState);
		Game.press(Game.SOFT_RIGHT);
		Game.waitState(5, 15000);

		// Continue plays level 1; F1 on its results opens the board (the rank is set).
		Game.choose(267);
		Game.play(1);
		complete();
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20, 3000);

		// Hold 5 until the held points reach tier 1 of the first row, which asks 309; F1 meanwhile
		// does not leave with the held points; Yes.
		int points = SaveState.upgradePoints;
		Game.screen().keyPressed('5');
		Game.sleep(500);
		Game.press(Game.SOFT_LEFT);
		assertEquals(20, GameScreen.currentState);
		Game.waitFor(20000, () -> GameScreen.dialogOpen);
		Game.screen().keyReleased('5');
		assertEquals(309, Game.field("dialogId"));
		Game.press(Game.UP);
		Game.press('5');
		assertEquals(200, SaveState.savedPower);
		assertEquals(points - 200, SaveState.upgradePoints);
		assertEquals(Player.baseMoveTimers[SaveState.difficulty] + 200, Player.moveTimerLimit);
		Game.waitFor(2000, () -> GameScreen.dialogOpen);
		assertEquals(300, Game.field("dialogId"));
		Game.press('5');
		Game.waitFor(2000, () -> !GameScreen.dialogOpen);
		Game.sleep(300);

		// F1 leaves to level 2, whose damage follows the tier.
		Game.press(Game.SOFT_LEFT);
		Game.play(2);
		assertEquals(Player.scoreTable[SaveState.difficulty] + 200, Player.scoreBase);
	}

	// the game's mission-complete switch ends the level, and F1 (pause, once the mission-start
	// sequence is over) pressed with it does not undo that; waits for the results' stars
	private static void complete() {
		Game.waitFor(10000, () -> !GameScreen.isActive());
		GameScreen.cheatEnabled[7] = true;
		Game.screen().keyPressed(Game.SOFT_LEFT);
		Game.waitState(16, 3000);
		Game.screen().keyReleased(Game.SOFT_LEFT);
		GameScreen.cheatEnabled[7] = false;
		Game.waitResults();
	}
}
