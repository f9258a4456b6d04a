import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The upgrade board's costs: each of the three rows has tiers costing 200, 300 and 500, reached
 * by their cumulative sums 200, 500 and 1000 of the row's stock (power, coins, keys), with the
 * amount held on the board counting for the row under the cursor. Runs on the game's statics, no
 * game start.
 */
public class UpgradeCostTest {
	@Before
	public void emptyBoard() {
		SaveState.savedPower = 0;
		SaveState.savedCoins = 0;
		SaveState.savedKeys = 0;
		SaveState.savedRank = 0;
		GameScreen.shopState[0] = 0;
		GameScreen.shopState[2] = 0;
	}

	@Test
	public void theNextTierCostsTheCumulativeSum() {
		int[][] expected = { { 0, 200 }, { 199, 200 }, { 200, 500 }, { 499, 500 }, { 500, 1000 }, { 1000, 1000 },
				{ 5000, 1000 } };
		for (int[] e : expected) {
			SaveState.savedCoins = e[0];
			assertEquals("stock " + e[0], e[1], GameScreen.getCumulativeCost(1));
		}
	}

	@Test
	public void theStockReachesTiers() throws Exception {
		int[][] expected = { { 0, 0, -1 }, { 199, 0, -1 }, { 200, 1, 0 }, { 499, 1, -1 }, { 500, 2, 1 },
				{ 999, 2, -1 }, { 1000, 3, 2 }, { 5000, 3, -1 } };
		for (int[] e : expected) {
			SaveState.savedKeys = e[0];
			assertEquals("stock " + e[0], e[1], GameScreen.getSlotLevel(2));
			// the tier whose sum the stock meets exactly is the one the board confirms
			assertEquals("stock " + e[0], e[2], Game.call("findSlotIndex", 2));
			for (int tier = 0; tier < 3; tier++) {
				assertEquals("stock " + e[0] + " tier " + tier, tier < e[1], GameScreen.isUnlockedAt(2, tier));
			}
		}
	}

	@Test
	public void eachRowCountsItsOwnStockAndTheHeldAmount() throws Exception {
		SaveState.savedPower = 200;
		SaveState.savedCoins = 700;
		SaveState.savedKeys = 1000;
		assertEquals(1, GameScreen.getSlotLevel(0));
		assertEquals(2, GameScreen.getSlotLevel(1));
		assertEquals(3, GameScreen.getSlotLevel(2));
		// 300 held on the power row: 500, tier 2 reached there only
		GameScreen.shopState[2] = 300;
		assertEquals(2, GameScreen.getSlotLevel(0));
		assertEquals(1, Game.call("findSlotIndex", 0));
		assertEquals(2, GameScreen.getSlotLevel(1));
		GameScreen.shopState[0] = 1;
		assertEquals(1, GameScreen.getSlotLevel(0));
		assertEquals(3, GameScreen.getSlotLevel(1));
	}
}
