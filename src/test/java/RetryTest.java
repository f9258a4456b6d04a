import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Mission failed and retry: failed before any checkpoint, the mission-failed menu greys retry and
 * restart plays the level from its start; failed after the checkpoint, retry restores the
 * checkpoint's snapshot: the player's place, the score and health of then, the enemies as they
 * were (those beaten before it stay beaten, in the snapshot too), full life, and one more continue
 * counted.
 */
public class RetryTest {
	@Test
	public void missionFailedRestartsOrRetriesFromTheCheckpoint() throws Exception {
		Game.toMainMenu();
		// Continue plays level 0 of the fresh record.
		Game.choose(267);
		Game.play(0);
		int start = Unit.player.posX;

		// Failed at once (the game's own mission-failed switch): no checkpoint, so no retry.
		GameScreen.cheatEnabled[8] = true;
		Game.waitState(15, 3000);
		GameScreen.cheatEnabled[8] = false;
		assertFalse(SaveState.isSnapshotted());
		assertTrue(((int[]) Game.field("itemFlags"))[0] < 0);
		assertEquals(101, Game.item(GameScreen.cursor));
		// Restart asks question 41; Yes plays the level from its start.
		Game.press('5');
		Game.waitDialog(true);
		assertEquals(41, Game.field("dialogId"));
		Game.press(Game.DOWN);
		Game.press('5');
		Game.waitState(10, 5000);
		assertEquals(start, Unit.player.posX);

		// Fight up to the checkpoint, then stand among the enemies beyond it and let them win; 5
		// moves speech boxes on.
		Game.fight(60000, SaveState::isSnapshotted);
		int[] snap = (int[]) Game.field(SaveState.class, "snapshotValues");
		int[][] rows = (int[][]) Game.field(SaveState.class, "snapshotEntries");
		Game.waitFor(120000, () -> {
			if (GameScreen.speechBubble != null) {
				Game.press('5');
			}
			return GameScreen.currentState == 15;
		});
		Game.sleep(300);

		// Retry is offered first and restores the snapshot.
		assertEquals(229, Game.item(GameScreen.cursor));
		Game.screen().keyPressed('5');
		Game.waitFor(1000, () -> GameScreen.currentState == 10);
		Game.screen().keyReleased('5');
		Game.sleep(100);
		assertEquals(snap[6] >> 8, Unit.player.posX >> 8, 8);
		assertEquals(snap[19], SaveState.upgradePoints);
		assertEquals(snap[22], SaveState.healthIconCount);
		assertEquals(Player.scoreLimit, SaveState.playerHealth);
		assertEquals(1, SaveState.continuesUsed);
		// the enemies beaten before the checkpoint stay beaten, the others stand where they stood
		// with the life they had
		int matched = 0;
		for (int i = 0; i < Unit.actorCount; i++) {
			Player e = Unit.actors[i];
			if (e.kind == 14 && !e.isDying()) {
				int[] stood = null;
				for (int[] row : rows) {
					if (row[0] == e.actorId) {
						stood = row;
					}
				}
				assertNotNull("enemy " + e.actorId + " is back", stood);
				assertEquals("enemy " + e.actorId, stood[1] >> 8, e.posX >> 8, 8);
				// the 5 that chose retry may land a blow on one beside the player
				if (Math.abs(e.posX - Unit.player.posX) > 48 << 8) {
					assertEquals("enemy " + e.actorId, stood[6], e.lives);
				}
				matched++;
			}
		}
		assertTrue(matched > 0);
		// the checkpoint's trigger, rebuilt under the player, takes the snapshot again: still
		// without the enemies beaten before it, so a second retry keeps them beaten
		for (int[] row : (int[][]) Game.field(SaveState.class, "snapshotEntries")) {
			boolean kept = row[0] == 0;
			for (int[] old : rows) {
				kept |= old[0] == row[0];
			}
			assertTrue("enemy " + row[0] + " is back in the snapshot", kept);
		}
	}
}
