import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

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

	/** Starts the game and waits through the splash and the loading for the title, which has read the record. */
	static void toTitle() {
		start();
		waitState(4, 40000);
	}

	/** Starts the game and goes on from the title to the main menu. */
	static void toMainMenu() {
		toTitle();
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
			tap(DOWN);
		}
		if (item(GameScreen.cursor) != id) {
			throw new AssertionError("no entry " + id + ", cursor on " + item(GameScreen.cursor));
		}
	}

	/** Moves the menu cursor down to the entry with the id and selects it. */
	static void choose(int id) throws Exception {
		moveTo(id);
		press('5');
	}

	/** Waits for the level to load and starts it with 5: play (state 10) on the level. */
	static void play(int level) {
		waitState(3, 5000);
		for (int i = 0; i < 80 && GameScreen.currentState != 10; i++) {
			press('5');
		}
		waitState(10, 1000);
		if (GameScreen.currentIndex != level) {
			throw new AssertionError("level " + GameScreen.currentIndex + ", wanted " + level);
		}
	}

	/** Skips the count-up of the results with 5 and waits until they show the stars (step 7). */
	static void waitResults() {
		waitState(16, 1000);
		press('5');
		waitFor(20000, () -> ((Integer) get("resultsStep")).intValue() == 7);
	}

	/**
	 * Plays until done: walks right, or towards the boss while it lives; hits an enemy just ahead
	 * and moves speech boxes on with 5. Fails after the time.
	 */
	static void fight(long millis, BooleanSupplier done) {
		Player p = Unit.player;
		int held = 0;
		long end = System.currentTimeMillis() + millis;
		try {
			while (!done.getAsBoolean()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("state " + GameScreen.currentState + ", player at " + (p.posX >> 8));
				}
				Unit boss = Unit.currentBoss;
				boolean left = boss instanceof Player && boss != p.target && !((Player) boss).isDying()
						&& boss.posX < p.posX - (8 << 8);
				int dir = left ? -1 : 1;
				boolean near = false;
				for (int k = 0; k < Unit.actorCount; k++) {
					Player e = Unit.actors[k];
					int dx = (e.posX - p.posX) * dir;
					near |= (e.kind == 14 || e.kind == 19) && e != p.target && !e.isDying() && dx < 40 << 8
							&& dx > -8 << 8;
				}
				boolean hit = near || GameScreen.activeDialog != null || GameScreen.speechBubble != null;
				int key = hit ? 0 : left ? LEFT : RIGHT;
				if (held != 0 && key != held) {
					screen().keyReleased(held);
				}
				// pressed again each time: a release and a press within one frame lose the hold
				if (key != 0) {
					screen().keyPressed(key);
				}
				held = key;
				if (hit) {
					// facing the enemy first: a short step towards it turns the player
					if (near && p.isFacingRight() == left) {
						screen().keyPressed(left ? LEFT : RIGHT);
						sleep(40);
						screen().keyReleased(left ? LEFT : RIGHT);
					}
					screen().keyPressed('5');
					sleep(40);
					screen().keyReleased('5');
				}
				sleep(40);
			}
		} finally {
			if (held != 0) {
				screen().keyReleased(held);
			}
		}
	}

	/** Waits until done, or fails after the time. */
	static void waitFor(long millis, BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + GameScreen.currentState);
			}
			sleep(10);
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
		for (int i = 0; i < 100 && GameScreen.dialogOpen != shown; i++) {
			sleep(50);
		}
		if (GameScreen.dialogOpen != shown) {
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

	/** A quick press, which the game keeps until its next frame; waits for the cursor to move. */
	static void tap(int key) {
		int cursor = GameScreen.cursor;
		screen().keyPressed(key);
		sleep(40);
		screen().keyReleased(key);
		for (int i = 0; i < 20 && GameScreen.cursor == cursor; i++) {
			sleep(20);
		}
		sleep(40);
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
		return field(GameScreen.class, name);
	}

	static Object field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** field, for lambdas. */
	static Object get(String name) {
		try {
			return field(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a GameScreen static the game keeps private. */
	static void set(String name, Object value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a GameScreen static method the game keeps private, with int arguments. */
	static int call(String name, int... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = Integer.valueOf(args[i]);
		}
		Method m = GameScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return ((Integer) m.invoke(null, values)).intValue();
	}
}
