import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The results' score and stars (GameScreen.computeScore / computeStars) as the results screen
 * takes them for the level just played: continues and the minutes past the level's limit (levelTimeLimits)
 * lower the score, the stars follow the level's starThresholds, and the best column needs
 * full health and no continue. Runs on the game's statics, no game start.
 */
public class ScoreTest {
	@Before
	public void levelZeroDone() throws Exception {
		// level 0: limit 6 minutes, thresholds 10000, 8000, 6000
		level(0);
		SaveState.hitCount = 0;
		SaveState.enemiesDefeated = 0;
		SaveState.bonusPoints = 0;
		SaveState.healthIconCount = 3;
		SaveState.continuesUsed = 0;
		SaveState.playTime = 0;
	}

	// the level just played, as the results screen keeps it after a level played in order:
	// currentIndex has already moved on to the next level
	static void level(int index) throws Exception {
		GameScreen.currentIndex = index + 1;
		int[] values = new int[11];
		values[9] = index;
		Game.set("resultsValues", values);
	}

	static int score() throws Exception {
		return Game.call("computeScore");
	}

	static int stars() throws Exception {
		return Game.call("computeStars");
	}

	static int minutes(int m, int s) {
		return (m * 60 + s) * 1000;
	}

	@Test
	public void scoreAddsUpTheTallyAndEachContinueCostsAThousand() throws Exception {
		SaveState.hitCount = 50;
		SaveState.enemiesDefeated = 2;
		SaveState.bonusPoints = 400;
		assertEquals(500 + 3000 + 200 + 400, score());
		SaveState.continuesUsed = 1;
		assertEquals(3100, score());
		// never below 0
		SaveState.continuesUsed = 5;
		assertEquals(0, score());
	}

	@Test
	public void eachMinutePastTheLimitCostsAThousand() throws Exception {
		// level 1 (limit 6 minutes) is followed by the scene level 2
		level(1);
		SaveState.playTime = minutes(6, 59);
		assertEquals(3000, score());
		SaveState.playTime = minutes(7, 0);
		assertEquals(2000, score());
		SaveState.playTime = minutes(8, 30);
		assertEquals(1000, score());
		// level 2 plays a scene (layer type 1): neither time nor the tally rows count there, though
		// the walking level 3 with its limit of 8 minutes follows it
		level(2);
		SaveState.enemiesDefeated = 5;
		SaveState.playTime = minutes(20, 0);
		assertEquals(3000, score());
	}

	@Test
	public void starsFollowTheLevelsThresholds() throws Exception {
		int[][] expected = { { 10000, 2 }, { 9999, 3 }, { 8000, 3 }, { 7999, 4 }, { 6000, 4 }, { 5999, 5 } };
		for (int[] e : expected) {
			SaveState.bonusPoints = e[0] - 3000;
			assertEquals(e[0], score());
			assertEquals("score " + e[0], e[1], stars());
		}
		// level 8 has its own row: 9000, 7000, 5000
		level(8);
		SaveState.bonusPoints = 9000 - 3000;
		assertEquals(2, stars());
		SaveState.bonusPoints = 7000 - 3000;
		assertEquals(3, stars());
		SaveState.bonusPoints = 6999 - 3000;
		assertEquals(4, stars());
	}

	@Test
	public void theBestColumnNeedsFullHealthAndNoContinue() throws Exception {
		SaveState.bonusPoints = 20000;
		assertEquals(2, stars());
		SaveState.healthIconCount = 2;
		assertEquals(3, stars());
		SaveState.healthIconCount = 3;
		SaveState.continuesUsed = 1;
		assertEquals(3, stars());
	}
}
