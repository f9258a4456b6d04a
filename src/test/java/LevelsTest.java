import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Every level and the ending: with every level reached, select level plays levels 1..8 to their
 * end (level 0 is PlayTest's); on level 4 the duel with the boss is lost by idling and won by
 * pressing 5, and the boss's arena holds the player until the boss is down. Continue plays the
 * saved last level, and its results lead through the board to the ending text (state 21), the end
 * credits (state 12) and back to the main menu.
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
			Game.moveTo(GameScreen.levelMenuItems[level]);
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
		assertEquals(MathUtil.getText(330 + SaveState.difficulty), Game.field("currentText"));
		Game.press('5');
		Game.waitState(12, 3000);
		assertTrue(((String) Game.field("currentText")).indexOf("1.0.0") >= 0);
		// Down speeds the credits up; at their end 5 returns to the main menu.
		Game.screen().keyPressed(Game.DOWN);
		Game.waitFor(20000, () -> ((Integer) Game.get("slideDirection")).intValue() == 1);
		Game.screen().keyReleased(Game.DOWN);
		Game.press('5');
		Game.waitState(5, 10000);
	}

	// The level plays to its end (track 3: the end trigger, or the boss's fall). The long walk is
	// skipped: the player starts 80 px before the trigger, or before the boss.
	private static void play(int level) throws Exception {
		Game.play(level);
		Game.waitFor(5000, () -> !GameScreen.isActive());
		Player p = Unit.player;
		int x = Integer.MAX_VALUE;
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
		if (level == 4) {
			duelAndArena(p, x);
		}
		p.posX = Math.max(p.posX, x - (80 << 8));
		Game.fight(90000, () -> GameScreen.currentState == 16);
		// layer-type-1 levels: the scene under the fight ran past (camera mode 3)
		assertEquals(level == 2 || level == 7, GameScreen.sceneScrollY > 0);
	}

	// Level 4: the trigger before the boss opens the duel (its bar is the opponent's stats[14]).
	private static void duelAndArena(Player p, int bossX) throws Exception {
		// the level's opening lines first; no blow may end the run meanwhile
		Game.waitFor(20000, () -> {
			if (GameScreen.speechBubble != null) {
				Game.press('5');
			}
			return GameScreen.activeDialog == null && GameScreen.speechBubble == null;
		});
		SaveState.playerHealth = 100000;
		p.posX = bossX - (260 << 8);
		Game.screen().keyPressed(Game.RIGHT);
		Game.waitFor(10000, () -> GameScreen.speechBubble != null || p.target != null);
		Game.screen().keyReleased(Game.RIGHT);
		untilDuel(p);
		// idling lets the bar fall to 0: lost, the red marker
		Game.waitFor(20000, () -> p.target == null);
		assertEquals(6, p.parent.getAnimation());
		// the same track again: pressing 5 pushes the bar to 100: won, the amber marker
		Game.waitFor(10000, () -> GameScreen.activeDialog == null);
		GameScreen.openPage(5, false);
		untilDuel(p);
		Game.waitFor(30000, () -> {
			Game.press('5');
			return p.target == null;
		});
		assertEquals(16, p.parent.getAnimation());
		Game.waitFor(10000, () -> GameScreen.activeDialog == null);

		// Past the boss to the level's right edge: no end while it lives, and the arena keeps the
		// player from walking back out of it.
		Player b = (Player) Unit.findEntityById(20);
		p.posX = bossX + (100 << 8);
		Game.screen().keyPressed(Game.RIGHT);
		Game.sleep(3000);
		Game.screen().keyReleased(Game.RIGHT);
		assertEquals(10, GameScreen.currentState);
		assertSame(b, Unit.currentBoss);
		Game.screen().keyPressed(Game.LEFT);
		Game.sleep(5000);
		Game.screen().keyReleased(Game.LEFT);
		assertTrue((p.posX >> 8) + " px", p.posX > bossX - (260 << 8));
		assertEquals(10, GameScreen.currentState);
		assertTrue(b.lives > 0);
		SaveState.playerHealth = Player.scoreLimit;
	}

	// The track's speech box waits for 5; then the duel's opponent stands.
	private static void untilDuel(Player p) {
		Game.waitFor(10000, () -> {
			if (GameScreen.speechBubble != null) {
				Game.press('5');
			}
			return p.target != null;
		});
	}
}
