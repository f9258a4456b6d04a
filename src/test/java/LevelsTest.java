import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 8: with every level reached, select level plays levels 0..8 to their ends; then
 * continue plays the last level, and its results lead through the board to the ending text
 * (state 21), the end credits (state 12) and back to the main menu.
 */
public class LevelsTest {
	@Test
	public void everyLevelEndsAndTheLastOneLeadsToTheCredits() throws Exception {
		Game.start();
		Game.waitState(4, 40000);
		// A record with all ten levels reached and level 9 saved; read back as at boot.
		for (int level = 0; level < 10; level++) {
			SaveState.setValue(level, 5);
		}
		SaveState.setValue(16, 9);
		SaveState.loadPlayerState(false);
		SaveState.savePlayerState(true);
		Game.press('5');
		Game.waitState(5, 5000);

		for (int level = 0; level < 9; level++) {
			choose(268);
			Game.waitState(19, 5000);
			assertEquals(10, Game.field("unlockedLevels"));
			while (GameScreen.cursor < level) {
				tap(Game.DOWN);
			}
			Game.press('5');
			play(level);
			// F2 on the results goes back through the teardown.
			Game.press(Game.SOFT_RIGHT);
			Game.waitState(5, 15000);
		}

		// Continue plays the saved last level; F1 on its results opens the board, F1 the ending.
		choose(267);
		play(9);
		for (int i = 0; i < 300 && ((Integer) Game.field("introStep")).intValue() != 7; i++) {
			Game.sleep(50);
		}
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
		for (int i = 0; i < 400 && ((Integer) Game.field("menuMode")).intValue() != 1; i++) {
			Game.sleep(50);
		}
		Game.screen().keyReleased(Game.DOWN);
		assertEquals(1, Game.field("menuMode"));
		Game.press('5');
		Game.waitState(5, 10000);
	}

	// the level loads, 5 starts it, and the player fights its way to the end (track 3)
	private static void play(int level) throws Exception {
		Game.waitState(3, 5000);
		for (int i = 0; i < 60 && GameScreen.currentState != 10; i++) {
			Game.press('5');
		}
		Game.waitState(10, 1000);
		assertEquals(level, GameScreen.currentIndex);
		for (int i = 0; i < 100 && GameScreen.isActive(); i++) {
			Game.sleep(50);
		}
		// A boss level ends with its boss's death (track 3) instead of a trigger.
		Unit end = null;
		for (int i = 0; i < Unit.entityCount; i++) {
			Unit u = Unit.entities[i];
			if (u instanceof Trigger && u.stats[6] == 3 || end == null && u.kind == 19) {
				end = u;
			}
		}
		// The long walk to the last stretch is skipped: the player starts 80 px before the trigger
		// or the boss; and the long fights: every enemy has one blow left.
		Player p = Unit.player;
		p.posX = Math.max(p.posX, end.bounds[0] - (80 << 8));
		for (int k = 0; k < Unit.actorCount; k++) {
			Unit.actors[k].lives = Math.min(Unit.actors[k].lives, 100);
		}
		boolean right = false;
		for (int i = 0; i < 1000 && GameScreen.currentState == 10; i++) {
			boolean near = false;
			for (int k = 0; k < Unit.actorCount; k++) {
				Player e = Unit.actors[k];
				int dx = e.posX - p.posX;
				near |= (e.kind == 14 || e.kind == 19) && !e.isDying() && dx < 40 << 8 && dx > -8 << 8;
			}
			if (near == right) {
				if (near) {
					Game.screen().keyReleased(Game.RIGHT);
				} else {
					Game.screen().keyPressed(Game.RIGHT);
				}
				right = !near;
			}
			// 5 hits the enemy ahead and moves speech boxes on.
			if (near || GameScreen.activeDialog != null || GameScreen.currentLevel != null) {
				Game.screen().keyPressed('5');
				Game.sleep(40);
				Game.screen().keyReleased('5');
			}
			Game.sleep(40);
		}
		Game.screen().keyReleased(Game.RIGHT);
		Game.waitState(16, 1000);
		// layer-type-1 levels: the scene under the fight ran past (camera mode 3)
		assertEquals(level == 2 || level == 7, GameScreen.horizonY > 0);
	}

	// moves the main-menu cursor to the item and selects it
	private static void choose(int item) throws Exception {
		for (int i = 0; i < 10 && Game.item(GameScreen.cursor) != item; i++) {
			tap(Game.DOWN);
		}
		Game.press('5');
	}

	// a quick press: the game keeps it until its next frame; waits for the cursor to move
	private static void tap(int key) {
		int cursor = GameScreen.cursor;
		Game.screen().keyPressed(key);
		Game.sleep(40);
		Game.screen().keyReleased(key);
		for (int i = 0; i < 20 && GameScreen.cursor == cursor; i++) {
			Game.sleep(20);
		}
		Game.sleep(40);
	}
}
