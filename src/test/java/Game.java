import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless 240x320 device inside the test JVM (system class
 * loader, so the tests see the game's statics) and drives it through its canvas as a player would.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start() {
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory",
						"--appclassloader", "system", "--propertiesjad", "target/tasm.jad", "GloftTASM" });
			}
		});
		host.setDaemon(true);
		host.start();
	}

	/** Starts the game and waits through the splash, the loading and the title for the main menu. */
	static void toMainMenu() {
		start();
		waitState(4, 40000);
		press('5');
		waitState(5, 5000);
	}

	/** The id of the menu entry in the row. */
	static int item(int row) throws Exception {
		return ((int[]) field("itemFlags"))[row] & 0xfffffff;
	}

	/** Moves the menu cursor down to the entry with the id. */
	static void moveTo(int id) throws Exception {
		for (int i = 0; i < 10 && item(GameScreen.cursor) != id; i++) {
			press(DOWN);
		}
	}

	static GameScreen screen() {
		return (GameScreen) Display.getDisplay(GloftTASM.instance).getCurrent();
	}

	/** Waits until the game is in the state, or fails after the time. */
	static void waitState(int state, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (GameScreen.currentState != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + GameScreen.currentState + ", wanted " + state);
			}
			sleep(50);
		}
		sleep(300);
	}

	/** Waits until a dialog is on screen (or gone), since it opens and closes with a slide. */
	static void waitDialog(boolean shown) {
		for (int i = 0; i < 100 && GameScreen.isFinished != shown; i++) {
			sleep(50);
		}
		if (GameScreen.isFinished != shown) {
			throw new AssertionError("dialog " + (shown ? "not shown" : "still shown"));
		}
		sleep(200);
	}

	/** The host went back to its launcher: the MIDlet is gone. */
	static boolean destroyed() {
		return MIDletBridge.getCurrentMIDlet() != GloftTASM.instance;
	}

	static void press(int key) {
		screen().keyPressed(key);
		sleep(120);
		screen().keyReleased(key);
		sleep(250);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a GameScreen static the game keeps private. */
	static Object field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
