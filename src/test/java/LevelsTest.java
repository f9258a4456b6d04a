import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Every level and the ending: with every level reached, select level plays levels 1..8 to their
 * end triggers (level 0 is PlayTest's); continue plays the saved last level, and its results lead
 * through the board to the ending text (state 21), the end credits (state 12) and back to the main
 * menu.
 */
public class LevelsTest {
	@Test
	public void everyLevelEndsAndTheLastOneLeadsToTheCredits() throws Exception {
		Game.toTitle();
		// A record with all ten levels reached and level 9 saved; read back as at boot.
		for (int level = 0; level < 10; level++) {
			SaveState.setValue(level, 5);
		}
		SaveState.setValue(16, 9);
		SaveState.loadPlayerState(false);
		Game.press('5');
		Game.waitState(5, 5000);

		for (int level = 1; level < 9; level++) {
			Game.choose(268);
			Game.waitState(19, 5000);
			assertEquals(10, Game.field("unlockedLevels"));
			Game.moveTo(GameScreen.levelKeyCodes[level]);
			Game.press('5');
			play(level);
			// F2 on the results goes back through the teardown.
			Game.press(Game.SOFT_RIGHT);
			Game.waitState(5, 15000);
		}

		// Continue plays the saved last level; F1 on its results opens the board, F1 the ending.
		Game.choose(267);
		play(9);
		Game.waitResults();
		Game.press(Game.SOFT_LEFT);
		Game.waitState(20, 3000);
		Game.press(Game.SOFT_LEFT);
		Game.waitState(21, 3000);
		assertEquals(MathUtil.getText(330 + SaveState.savedRecordTime), Game.field("currentText"));
		Game.press('5');
		Game.waitState(12, 3000);
		assertTrue(((String) Game.field("currentText")).indexOf("1.0.0") >= 0);
		// Down speeds the credits up; at their end 5 returns to the main menu.
		Game.screen().keyPressed(Game.DOWN);
		Game.waitFor(20000, () -> ((Integer) Game.get("menuMode")).intValue() == 1);
		Game.screen().keyReleased(Game.DOWN);
		Game.press('5');
		Game.waitState(5, 10000);
	}

	// The level plays to its end trigger (track 3). The long walk is skipped: the player starts
	// 80 px before the trigger, or before a boss on the way, which has to be beaten first.
	private static void play(int level) throws Exception {
		Game.play(level);
		Game.waitFor(5000, () -> !GameScreen.isActive());
		Player p = Unit.player;
		int x = 0;
		for (int i = 0; i < Unit.entityCount; i++) {
			if (Unit.entities[i] instanceof Trigger && Unit.entities[i].stats[6] == 3) {
				x = Unit.entities[i].bounds[0];
			}
		}
		for (int k = 0; k < Unit.actorCount; k++) {
			Player e = Unit.actors[k];
			if (e.kind == 19 && e != p.target && e.posX > p.posX) {
				x = Math.min(x, e.posX);
			}
		}
		p.posX = Math.max(p.posX, x - (80 << 8));
		Game.fight(90000, () -> GameScreen.currentState == 16);
		// layer-type-1 levels: the scene under the fight ran past (camera mode 3)
		assertEquals(level == 2 || level == 7, GameScreen.horizonY > 0);
	}
}
