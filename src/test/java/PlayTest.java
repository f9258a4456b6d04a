import static org.junit.Assert.*;

import org.junit.Test;

/**
 * New game and play to the results: a new game on Normal loads level 0; the intro's speech box
 * waits for 5, the player walks, hits an enemy and fights to the end trigger, whose track completes
 * the mission. On the way the timed prompts come: the one for 5 is pressed in time and raises the
 * bonus, the one for 2 is missed and shows its miss marker. The results then score the level: a
 * clean fight earns a star, the stars go to the level's slot, the score's thousands to the points,
 * and the next level is saved as the one to continue.
 */
public class PlayTest {
	@Test
	public void newGamePlaysLevelZeroToTheResults() throws Exception {
		Game.toMainMenu();
		// New game (no save yet, so no question), Normal, the load; 5 once loaded.
		Game.choose(62);
		Game.waitState(18, 5000);
		Game.press(Game.DOWN);
		Game.press('5');
		Game.play(0);
		assertEquals(1, SaveState.difficulty);
		Player p = Unit.player;
		assertEquals(6, p.kind);

		// The intro and the zoom run, then the speech box waits for 5 on each line.
		Game.waitFor(20000, () -> GameScreen.speechBubble != null);
		Game.waitFor(20000, () -> {
			Game.press('5');
			return GameScreen.speechBubble == null && GameScreen.activeDialog == null;
		});

		// Holding Right walks the player right.
		int x = p.posX;
		Game.screen().keyPressed(Game.RIGHT);
		Game.sleep(600);
		Game.screen().keyReleased(Game.RIGHT);
		assertTrue((p.posX - x >> 8) + " px", p.posX > x + (20 << 8));
		assertTrue(p.isFacingRight());

		// Up to the first enemy: a blow takes some of its life.
		Player enemy = null;
		for (int k = 0; k < Unit.actorCount; k++) {
			Player e = Unit.actors[k];
			if (e.kind == 14 && e.posX > p.posX && (enemy == null || e.posX < enemy.posX)) {
				enemy = e;
			}
		}
		Player first = enemy;
		int lives = first.lives;
		Game.fight(30000, () -> first.lives < lives);

		// On to the end trigger: its track completes the mission. The fight presses 5 while a track
		// runs, so the prompt for 5 is hit; the one for 2 is missed and shows marker 1 + 2.
		boolean[] missed = { false };
		Game.fight(240000, () -> {
			for (int i = 0; i < Unit.entityCount; i++) {
				missed[0] |= Unit.entities[i].kind == 7001 && Unit.entities[i].getAnimation() == 3;
			}
			return GameScreen.currentState == 16;
		});
		assertTrue(missed[0]);
		assertTrue(SaveState.bonusPoints >= 300);
		// the camera followed the player to the right end of the 3200 px level
		assertTrue(GameScreen.cameraX2 >> 8 > 2800);

		Game.waitResults();
		int score = ((int[]) Game.field("resultsValues"))[10];
		int stars = Game.call("computeStars");
		// at least one star (2 is three stars, 5 none), so at least 6 points
		assertTrue("score " + score, stars <= 4);
		assertEquals(stars, SaveState.getValue(0));
		assertEquals(score / 1000, SaveState.getValue(24));
		assertEquals(1, SaveState.getValue(16));
		// written to the store: slot 0 is byte 0, slot 16 the short at byte 18
		byte[] record = MathUtil.readRecord("SPIDEMAN4");
		assertEquals(stars, record[0]);
		assertEquals(1, record[18]);
	}
}
