import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The save record (SaveState on the phone's record store, read as at boot): a store without the
 * record gets a zeroed one, read as a new game on level 0; the settings and the progress are
 * written to the store and read back from it. One game start; the tests run at the title.
 */
public class SaveRecordTest {
	@BeforeClass
	public static void title() {
		Game.toTitle();
	}

	@Test
	public void aStoreWithoutTheRecordGetsTheDefaults() throws Exception {
		RecordStore.deleteRecordStore("SPIDEMAN4");
		GameScreen.currentIndex = 5;
		GameScreen.isFreshGame = false;
		SaveState.upgradePoints = 99;
		SaveState.loadSettings(true);
		SaveState.loadPlayerState(true);
		assertArrayEquals(new byte[36], MathUtil.readRecord("SPIDEMAN4"));
		assertEquals(0, GameScreen.currentIndex);
		assertTrue(GameScreen.isFreshGame);
		assertEquals(0, SaveState.upgradePoints);
	}

	@Test
	public void settingsAreWrittenAndReadBack() throws Exception {
		// each setting on its own, so that none is taken for another
		for (int on = 0; on < 3; on++) {
			settings(on == 0, on == 1, on == 2);
			SaveState.saveSettings(true);
			byte[] record = MathUtil.readRecord("SPIDEMAN4");
			for (int k = 0; k < 3; k++) {
				assertEquals("setting " + on + ", byte " + (11 + k), k == on ? 1 : 0, record[11 + k]);
			}
			settings(on != 0, on != 1, on != 2);
			SaveState.loadSettings(true);
			assertEquals(on == 0, GameScreen.hardModeUnlocked);
			assertEquals(on == 1, GameScreen.supportLinkOpened);
			assertEquals(on == 2, GameScreen.vibrationOn);
		}
		settings(false, false, false);
	}

	static void settings(boolean bonus, boolean debug, boolean vibration) {
		GameScreen.hardModeUnlocked = bonus;
		GameScreen.supportLinkOpened = debug;
		GameScreen.vibrationOn = vibration;
	}

	@Test
	public void progressIsWrittenAndReadBack() throws Exception {
		GameScreen.currentIndex = 7;
		GameScreen.isFreshGame = false;
		GameScreen.gridLocked = true;
		SaveState.savedFlag = true;
		SaveState.difficulty = 2;
		SaveState.savedPower = 500;
		SaveState.savedCoins = 200;
		SaveState.savedKeys = 1000;
		SaveState.savedRank = 5;
		SaveState.upgradePoints = 1234;
		SaveState.savePlayerState(true);

		GameScreen.currentIndex = 0;
		GameScreen.isFreshGame = true;
		GameScreen.gridLocked = false;
		SaveState.savedFlag = false;
		SaveState.difficulty = SaveState.savedPower = SaveState.savedCoins = SaveState.savedKeys = 0;
		SaveState.savedRank = SaveState.upgradePoints = 0;
		SaveState.loadPlayerState(true);
		assertEquals(7, GameScreen.currentIndex);
		assertFalse(GameScreen.isFreshGame);
		assertTrue(GameScreen.gridLocked);
		assertTrue(SaveState.savedFlag);
		assertEquals(2, SaveState.difficulty);
		assertEquals(500, SaveState.savedPower);
		assertEquals(200, SaveState.savedCoins);
		assertEquals(1000, SaveState.savedKeys);
		assertEquals(5, SaveState.savedRank);
		assertEquals(1234, SaveState.upgradePoints);

		// A level replayed from select level (flag bit 8) saves the last level reached instead.
		GameScreen.flagBits |= 8;
		GameScreen.reachedLevelIndex = 8;
		SaveState.savePlayerState(true);
		GameScreen.flagBits &= ~8;
		SaveState.loadPlayerState(true);
		assertEquals(8, GameScreen.currentIndex);
	}
}
