/*
 * Spawned units live in three parallel arrays (level, menus, scenes), and each array's count is
 * kept next to it in a static field. `add`, `compact` and `clearGroup` all go through `setList`,
 * which stores the array and its count together; for group 0 it also rebuilds `actors` from the
 * Player instances. Each frame `renderGroup` picks the group's time step, runs every live unit's
 * `update`, then compacts the array so that units killed or detached during the pass leave it.
 * `paintGroup` then draws the survivors, after first sorting group 0 by layer. `kill` only marks a
 * unit; removal waits for the next compact.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game objects the scripts spawn, kept in three groups: 0 the level (entities), 1 the menus
 * (activeUnits, deathTimer is its count) and 2 the loading scenes and the help page. Records
 * become the unit's stats: [0] kind, [1] uid, [2] x, [3] y (px), [4] sprite slot, [5] palette,
 * [6] animation (-1: still frame [7]), [8] list row, [9] draw layer, [11] item id or value,
 * [13] mount id, [14] script slot. Positions are kept in 1/256 px; groups 1 and 2 are screen
 * coordinates, group 0 world coordinates (the camera is GameScreen.cameraX2/cameraY2).
 */
public class Unit {
	// flag bits: hidden (deactivate), taken out of its group, moved by a script track
	static final int HIDDEN = 65536;
	/**
	 * Units with this bit are skipped by update and paint and dropped at the next compact, just
	 * like dead ones.
	 */
	static final int DETACHED = 131072;
	static final int MOVED = 524288;

	public static Unit activeUnit;
	public static Unit[] activeUnits = new Unit[32];
	public static int actorCount;
	/**
	 * Rebuilt by setList every time group 0 changes: the Player instances of entities in array
	 * order, with every slot after them nulled.
	 */
	public static Player[] actors = new Player[32];
	public static AnimatedSprite bannerSprites;
	public static Unit boss;
	/**
	 * {minX, minY, maxX, maxY} in 1/256 px; the default is one screen, since 240 << 8 = 61440 and
	 * 320 << 8 = 81920.
	 */
	public static int[] cameraBounds = { 0, 0, 240 << 8, 320 << 8 };
	public static boolean cameraLocked;
	public static int lockedViewWidth;
	public static int count;
	public static Unit currentBoss;
	public static Unit cursorTarget;
	public static int deathTimer;
	public static Unit[] entities = new Unit[64];
	public static int entityCount;
	public static Unit firstUnit;
	public static Graphics graphics;
	public static Unit hoverTarget;
	public static int kills;
	public static boolean letterbox;
	public static boolean paused;
	public static boolean paused2;
	public static Player player;
	public static Unit player2;
	public static int playerLife;
	public static int[] pointBuffer = new int[2];
	public static Unit talker;
	public static int viewHeight = 320;
	public static int viewWidth = 240;

	private static Unit[] sceneUnits = new Unit[32];
	private static int sceneCount;
	private static int speedPercent = 100;
	/**
	 * Group 0's time step: resetSpeed scales MathUtil.frameDelta by speedPercent (frameDelta 50 at
	 * 50% gives 25); clearFrameState zeroes it until resetSpeed runs again.
	 */
	private static int frameTime;
	/**
	 * The step that update() hands to script tracks and animations; renderGroup sets it for the
	 * group it is about to run.
	 */
	private static int delta;
	private static int globalMode;
	private static Sprite entitySheet;

	public SpeechBubble animation;
	public int[] bounds = new int[4];
	public int[] bounds2 = new int[4];
	public int code;
	public int[] counters;
	public int drawFlags;
	public int flags;
	public int height;
	public int kind;
	public int layer;
	public Player parent;
	public ScriptTrack pendingAction;
	public int posX;
	public int posY;
	public int posZ;
	public int screenX;
	public int speed;
	public int speedX;
	public int state;
	public short[] stats;
	public Sprite tileMap;
	public int timer;
	public int velX;
	public int velY;

	/**
	 * Set by kill or clearGroup; the unit stays in its array, skipped, until compact removes it.
	 */
	private boolean dead;
	private int group;
	int facing = 1;
	AnimatedSprite anim;
	private Sprite animSheet;
	private int animId = -1;
	/**
	 * -1 leaves the sprite's own palette alone; any other value is set before drawing and reset to
	 * 0 afterwards.
	 */
	private int palette = -1;
	/**
	 * The wrapText result for a kind-2 text, made on the first draw and reused on every later one.
	 */
	private short[] lines;

	Unit(int code, short[] args) {
		this.code = code;
		stats = args;
		kind = args[0];
		posX = arg(2, 0) << 8;
		posY = arg(3, 0) << 8;
		// Codes from 8000 up are tile layers: they keep only their position and take their layer
		// from [4], with no sprite, animation or bounds.
		if (code >= 8000) {
			layer = arg(4, 0);
			return;
		}
		layer = arg(9, 0);
		palette = arg(5, -1);
		int slot = arg(4, -1);
		switch (kind) {
		case 11:
			// a menu list: [11] 1 = the level list, 2 = the ids from [15]; [12] menu id, [8] rows
			if (arg(11, 0) == 1) {
				GameScreen.setItems(arg(12, -1), GameScreen.levelMenuItems, arg(8, 9));
			} else if (arg(11, 0) == 2) {
				// Every record entry from index 15 to the end becomes an item id; an 18-entry
				// record gives 3 ids.
				int[] ids = new int[args.length - 15];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = args[15 + i];
				}
				GameScreen.setItems(arg(12, -1), ids, arg(8, 9));
			}
			return;
		// These kinds get no sprite, animation or bounds here; Trigger (93) fills its own bounds
		// after this constructor returns.
		case 1: case 2: case 7: case 8: case 43: case 93: case 94: case 95: case 96:
			return;
		}
		// Slots 0..61 use the loaded sheet; otherwise characters share entitySheet, which may
		// still be null until updateEntities supplies it.
		if (slot >= 0 && slot < 62) {
			tileMap = GameScreen.sprites[slot];
		} else if (isCharacter(kind)) {
			tileMap = entitySheet;
		}
		// The animation is set before updateBounds, and updateBounds then sizes the box from frame
		// 0 of whatever tileMap was picked.
		setAnimation(arg(6, -1), -1);
		updateBounds(0);
		// Codes 17 and 18 start hidden: update shows 17 during the player's attack, and hides 18
		// again when its timer runs out.
		if (code == 17 || code == 18) {
			flags |= HIDDEN;
		}
	}

	/**
	 * Falls back to def when the record is missing or too short, so short records such as the
	 * 15-entry ones built by record() are still readable.
	 */
	final int arg(int i, int def) {
		return stats != null && i < stats.length ? stats[i] : def;
	}

	static boolean isCharacter(int kind) {
		return kind == 6 || kind == 28 || kind == 14 || kind == 19 || kind == 41;
	}

	// ---- groups ----

	private static Unit[] list(int g) {
		return g == 0 ? entities : g == 1 ? activeUnits : sceneUnits;
	}

	private static int size(int g) {
		return g == 0 ? entityCount : g == 1 ? deathTimer : sceneCount;
	}

	private static void setList(int g, Unit[] a, int n) {
		// Nulls the slots after the new count, up to the first slot that is already null, so
		// removed units are not kept reachable from the array.
		for (int i = n; i < a.length && a[i] != null; i++) {
			a[i] = null;
		}
		if (g == 0) {
			entities = a;
			entityCount = n;
			actorCount = 0;
			for (int i = 0; i < n; i++) {
				if (a[i] instanceof Player) {
					// actors doubles when full, so it never drops a Player.
					if (actorCount == actors.length) {
						Player[] b = new Player[actorCount * 2];
						System.arraycopy(actors, 0, b, 0, actorCount);
						actors = b;
					}
					actors[actorCount++] = (Player) a[i];
				}
			}
			for (int i = actorCount; i < actors.length; i++) {
				actors[i] = null;
			}
		} else if (g == 1) {
			activeUnits = a;
			deathTimer = n;
		} else {
			sceneUnits = a;
			sceneCount = n;
		}
	}

	static Unit add(Unit u, int g) {
		if (g < 0 || g > 2) {
			g = 0;
		}
		Unit[] a = list(g);
		int n = size(g);
		// A full array is doubled (64 entities become 128) before the unit is appended; setList
		// then stores the new array.
		if (n == a.length) {
			Unit[] b = new Unit[n * 2];
			System.arraycopy(a, 0, b, 0, n);
			a = b;
		}
		a[n] = u;
		u.group = g;
		setList(g, a, n + 1);
		return u;
	}

	// drops killed and detached units, keeping the order
	private static void compact(int g) {
		Unit[] a = list(g);
		int n = size(g);
		int k = 0;
		for (int i = 0; i < n; i++) {
			// Stable in-place filter: k never passes i, so no unit is overwritten before it is
			// read. [A, dead B, C] becomes [A, C], and setList nulls the old third slot.
			if (!a[i].dead && (a[i].flags & DETACHED) == 0) {
				a[k++] = a[i];
			}
		}
		setList(g, a, k);
	}

	public static void clearGroup(int g) {
		Unit[] a = list(g);
		// Every unit is marked dead as well as dropped, so references held outside the array see
		// it as gone; activeUnit is cleared if it was in this group.
		for (int i = size(g) - 1; i >= 0; i--) {
			if (a[i] == activeUnit) {
				activeUnit = null;
			}
			a[i].dead = true;
		}
		setList(g, a, 0);
	}

	public static void compactTertiary() {
		compact(1);
	}

	public static void resetDeathTimer() {
		clearGroup(1);
	}

	public static void resetAll() {
		// Only the level group and level-wide state are reset here; clearLists also empties groups
		// 1 and 2.
		clearGroup(0);
		player = null;
		boss = currentBoss = null;
		hoverTarget = player2 = firstUnit = talker = null;
		kills = playerLife = globalMode = 0;
		speedPercent = 100;
		cameraBounds[0] = 0;
		// the weather stays with its level (restoreState turns level 4's storm on again)
		GameScreen.resetChase();
		GameScreen.clearHold();
	}

	public static void clearLists() {
		resetAll();
		clearGroup(1);
		clearGroup(2);
	}

	public static void clearSprites() {
		entitySheet = null;
	}

	public static void updateEntities(Sprite sheet, int entry) {
		entitySheet = sheet;
		for (int i = 0; i < entityCount; i++) {
			Unit u = entities[i];
			// Only characters whose record gives no sprite slot take the shared sheet.
			// setAnimation returns early when the unit already has an AnimatedSprite for the same
			// id, so a new one is built only when none exists yet.
			if (isCharacter(u.kind) && u.arg(4, -1) < 0) {
				u.tileMap = sheet;
				u.setAnimation(u.animId, -1);
			}
		}
	}

	// ---- creation ----

	public static Unit spawn(int type, int layer, short[] args) {
		Unit u;
		// The layer argument is the group (0 level, 1 menus, 2 scenes); add maps anything outside
		// 0..2 to 0.
		if (type == 93) {
			u = new Trigger(args);
		} else if (isCharacter(type) || type == 7001) {
			u = new Player(type, args);
		} else {
			u = new Unit(type, args);
		}
		return add(u, layer);
	}

	public static void create(int code, short[] args) {
		add(new Unit(code, args), 0);
	}

	private static short[] record(int kind, int x, int y, int slot, int pal, int anim, int layer, int value) {
		// A 15-entry record: positions are cut from 1/256 px to whole pixels, and [12] is -1.
		return new short[] { (short) kind, 0, (short) (x >> 8), (short) (y >> 8), (short) slot,
				(short) pal, (short) anim, 0, 0, (short) layer, 0, (short) value, -1, 0, 0 };
	}

	public static Unit create(int x, int y, int slot, int pal, int anim, int layer, int value) {
		Unit u = add(new Unit(0, record(0, x, y, slot, pal, anim, layer, value)), 0);
		// Restores the sub-pixel position that the record dropped: x = 1000 is stored as 3 px
		// (768) and set back to 1000 here.
		u.posX = x;
		u.posY = y;
		return u;
	}

	public static Unit createUnit(int x, int y, int slot, int pal, int anim, int layer, int value) {
		return create(x, y, slot, pal, anim, layer, value);
	}

	public static Player createHero(int x, int y, int slot, int pal, int anim, int layer, int value) {
		Player p = (Player) add(new Player(41, record(41, x, y, slot, pal, anim, layer, value)), 0);
		p.posX = x;
		p.posY = y;
		return p;
	}

	public static void spawnCharacter(int slot, int x, int y, int a, int b, int c, int d, int pal,
			int anim, int hp) {
		if (player == null) {
			return;
		}
		// Placed 100 px to the right of the player plus x, and y px below it; a sprite slot with
		// nothing loaded becomes -1, so the constructor falls back to entitySheet. [7] carries hp
		// and [9] puts it on draw layer 150.
		spawn(14, 0, new short[] { 14, 0, (short) ((player.posX >> 8) + 100 + x),
				(short) ((player.posY >> 8) + y), (short) (GameScreen.sprites[slot] != null ? slot : -1),
				(short) pal, 0, (short) hp, 384, 150, 200, 100, -1, 0, 0 });
	}

	public static void finishLoading(int g) {
		if (g == 0) {
			cameraBounds[0] = 0;
			// the follow mode; a layer-type-1 level leaves mode 3 behind and no camera track undoes it
			GameScreen.setCameraMode(0);
			// A scene level always gets the one-screen bounds; other levels take their limits from
			// tile layer 0.
			if (GameScreen.isCurrentSceneLevel()) {
				cameraBounds[1] = 0;
				cameraBounds[2] = 240 << 8;
				cameraBounds[3] = 320 << 8;
			} else {
				updateViewBounds();
			}
			// Links the player to the character whose uid is the player's mount id, but only when
			// that unit is a Player.
			if (player != null && player.arg(13, 0) > 0) {
				Unit t = findEntityById(player.stats[13]);
				if (t instanceof Player) {
					player.target = (Player) t;
				}
			}
		} else if (g == 1) {
			pickActive();
		}
	}

	// ---- lookups ----

	public static Unit findEntityById(int id) {
		for (int i = 0; i < entityCount; i++) {
			if (entities[i].arg(1, 0) == id && !entities[i].dead) {
				return entities[i];
			}
		}
		return null;
	}

	public static Unit findById(int g, int id) {
		return findEntityById(id);
	}

	// the menu list unit of group 1 (kind 11)
	private static Unit listUnit() {
		for (int i = 0; i < deathTimer; i++) {
			if (activeUnits[i].kind == 11) {
				return activeUnits[i];
			}
		}
		return null;
	}

	// a kind-1 label that directly follows a kind-42 row is that row's label
	private Unit row() {
		if (group != 1) {
			return null;
		}
		// Starts at 1 because a unit in slot 0 has nothing before it that could be its row.
		for (int i = 1; i < deathTimer; i++) {
			if (activeUnits[i] == this) {
				return activeUnits[i - 1].kind == 42 ? activeUnits[i - 1] : null;
			}
		}
		return null;
	}

	private static void pickActive() {
		activeUnit = null;
		// Every pair is checked and the last match wins: the label that follows the row whose [8]
		// equals the cursor.
		for (int i = 1; i < deathTimer; i++) {
			Unit u = activeUnits[i];
			if (u.kind == 1 && activeUnits[i - 1].kind == 42 && activeUnits[i - 1].stats[8] == GameScreen.cursor) {
				activeUnit = u;
			}
		}
	}

	// ---- small helpers ----

	public static boolean intersects(int[] a, int[] b) {
		// Boxes are half-open, so boxes that only share an edge do not intersect; a null box never
		// intersects.
		return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	public static boolean areBothHeld(int[] a, int[] b) {
		return intersects(a, b);
	}

	public static boolean testBits(int value, int bits) {
		return (value & bits) != 0;
	}

	public static int computeDistance(int v, int min, int max) {
		// A clamp: (300, 10, 230) gives 230.
		return v < min ? min : v > max ? max : v;
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		// Sub-pixel bits are dropped before squaring: offsets of 3 << 8 and 4 << 8 give 5.
		int dx = (x2 - x1) >> 8;
		int dy = (y2 - y1) >> 8;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	public static void setSpeed(int percent) {
		speedPercent = percent;
	}

	public static int getSpeed() {
		return speedPercent;
	}

	public static void resetSpeed() {
		// A percentage of 0 or less falls back to the unscaled frameDelta.
		frameTime = speedPercent > 0 ? MathUtil.frameDelta * speedPercent / 100 : MathUtil.frameDelta;
	}

	public static void setGlobalMode(int mode) {
		globalMode = mode;
	}

	static boolean cinematic() {
		return globalMode != 0;
	}

	public static boolean isRunning() {
		return player != null;
	}

	// level limits from the size of tile layer 0 (the view never leaves them)
	public static void updateViewBounds() {
		int w = AnimatedSprite.screenWidth(0);
		int h = AnimatedSprite.screenHeight(0);
		cameraBounds[1] = 0;
		// A level narrower or shorter than the screen is widened to 240 x 320, so a 200 px wide
		// layer gives a maximum x of 240 << 8.
		cameraBounds[2] = (w < 240 ? 240 : w) << 8;
		cameraBounds[3] = (h < 320 ? 320 : h) << 8;
		viewWidth = 240;
		viewHeight = 320;
	}

	// camera mode 1: a script track moves the camera; keep it inside the level
	public static void updateScriptedView() {
		// The camera's top-left may go at most one screen short of the maximum; with the default
		// one-screen bounds it stays at 0.
		GameScreen.cameraX2 = computeDistance(GameScreen.cameraX2, cameraBounds[0], cameraBounds[2] - (240 << 8));
		GameScreen.cameraY2 = computeDistance(GameScreen.cameraY2, cameraBounds[1], cameraBounds[3] - (320 << 8));
	}

	public static void endTimer() {
		GameScreen.setState(15);
	}

	public static void clearFrameState() {
		kills = 0;
		talker = null;
		speedPercent = 100;
		frameTime = 0;
	}

	// the graphics the current paint pass draws on: runState's menus switch screenGraphics to the
	// back buffer, the pause menu, the mission-failed list and the board switch graphics
	static Graphics gfx() {
		// screenGraphics wins only when it differs from graphics; after that MathUtil.graphics is
		// preferred, and graphics is the last choice.
		if (MathUtil.screenGraphics != null && MathUtil.screenGraphics != graphics) {
			return MathUtil.screenGraphics;
		}
		return MathUtil.graphics != null ? MathUtil.graphics : graphics;
	}

	public static void fillTranslucentRect(int argb, int x, int y, int w, int h) {
		MathUtil.setAlphaColor(argb);
		MathUtil.fillAlphaRect(gfx(), x, y, w, h);
	}

	// ---- update ----

	public static void renderGroup(int g) {
		// Only the level uses the speed-scaled step, so slow motion never slows the menus or the
		// scenes.
		delta = g == 0 ? frameTime : MathUtil.frameDelta;
		if (g == 0) {
			paused2 = !paused;
			if (kills > 0) {
				kills--;
			}
			// A cinematic mode lapses on its own once GameScreen is no longer active.
			if (globalMode != 0 && !GameScreen.isActive()) {
				globalMode = 0;
			}
		}
		Unit[] a = list(g);
		for (int i = 0; i < size(g); i++) {
			Unit u = a[i];
			// While paused, only labels (1), the menu list (11) and the upgrade board (43) keep
			// updating.
			if (!u.dead && (u.flags & DETACHED) == 0 && (!paused || u.kind == 1 || u.kind == 11 || u.kind == 43)) {
				u.update();
			}
		}
		// Compacting here means kills made during the pass are already gone when the counts below
		// are taken.
		compact(g);
		if (g == 0) {
			count = 0;
			talker = null;
			for (int i = 0; i < entityCount; i++) {
				Unit u = entities[i];
				// count tallies kind 14 and 19 units whose state is below 6; talker is the first
				// entity with a speech bubble.
				if ((u.kind == 14 || u.kind == 19) && u.state < 6) {
					count++;
				}
				if (u.animation != null && talker == null) {
					talker = u;
				}
			}
		} else if (g == 1) {
			pickActive();
		}
	}

	public void update() {
		if (pendingAction != null) {
			pendingAction.update(delta);
			// Checked again because the track's own update may have cleared pendingAction through
			// stop or detach.
			if (pendingAction != null && pendingAction.isFinished()) {
				pendingAction = null;
			}
		}
		if (animation != null) {
			animation.update();
			if (animation != null && !animation.isActive()) {
				animation = null;
			}
		}
		switch (kind) {
		case 0:
			// a path set by script op 112 is walked by stats[11] (0..100, tweened by op 103)
			if (counters != null && counters.length >= 4 && code == 0) {
				// counters[0..1] hold the start and counters[2..3] the offset in px; counters[2] =
				// 40 with t = 50 gives posX = start + 2000 << 8 / 100 = start + 5120, which is 20
				// px.
				int t = stats[11] < 0 ? 100 : stats[11];
				posX = counters[0] + (counters[2] * t << 8) / 100;
				posY = counters[1] + (counters[3] * t << 8) / 100;
			}
			break;
		case 11:
			GameScreen.moveCursor();
			break;
		case 43: {
			// the upgrade board: GameScreen moves the cursor in input mode 2; mode 0 (just
			// entered) and mode 1 (a row change to shopState[5]) end here
			int[] s = GameScreen.shopState;
			// shopState[4] is the input mode, [5] the row waiting to be applied and [0] the
			// current row.
			if (s[4] == 1) {
				s[0] = s[5];
			}
			s[4] = 2;
			break;
		}
		case 17:
			// the attack effect follows the player's fist while it attacks
			if (code == 17 && player != null) {
				if (player.state == 3) {
					flags &= ~HIDDEN;
					// 12 px ahead of the player in the direction it faces, and 24 px above its
					// feet.
					posX = player.posX + player.facing * (12 << 8);
					posY = player.posY - (24 << 8);
					facing = player.facing;
				} else {
					flags |= HIDDEN;
				}
			} else if (timer > 0) {
				// a projectile from launchAt
				posX += velX;
				posY += velY;
				// After timer frames of moving by (velX, velY), the projectile dies.
				if (--timer == 0) {
					kill();
				}
			}
			break;
		case 18:
			// A timer of 0 never counts down, so the unit stays as it is.
			if (timer > 0 && --timer == 0) {
				flags |= HIDDEN;
			}
			break;
		}
		if (anim != null) {
			anim.update(delta);
		}
	}

	// ---- paint ----

	public static void paintGroup(int g) {
		Unit[] a = list(g);
		int n = size(g);
		if (g == 0) {
			// An insertion sort by layer; it is stable, so units on the same layer keep their
			// spawn order. The array itself is reordered.
			for (int i = 1; i < n; i++) {
				Unit u = a[i];
				int j = i - 1;
				for (; j >= 0 && a[j].layer > u.layer; j--) {
					a[j + 1] = a[j];
				}
				a[j + 1] = u;
			}
		}
		for (int i = 0; i < size(g); i++) {
			Unit u = a[i];
			if (!u.dead && (u.flags & DETACHED) == 0) {
				u.draw();
			}
		}
	}

	public static void prepareDraw() {
		Graphics g = gfx();
		g.setColor(0x203048);
		g.fillRect(0, 0, 240, 320);
	}

	public static void finishDraw() {
		MathUtil.setClip(0, 0, 240, 320);
	}

	public static void paintEffects() {
		for (int i = 0; i < entityCount; i++) {
			if (entities[i].animation != null) {
				entities[i].animation.draw();
			}
		}
	}

	public static void paintOverlays() {
		// the spot a track marks (op 108, the player's counters[20]): a blinking arrow over the
		// ground there, kept at the screen's edge while the spot is out of view
		if (player != null && player.counters[20] != 0 && (System.currentTimeMillis() & 256) == 0) {
			// Clamped to 10..230 px so the arrow stays on screen while the spot is out of view.
			int x = computeDistance(player.toScreenX(player.counters[20], true), 10, 230);
			int y = player.toScreenY(player.posY + player.height, true) - 60;
			Graphics g = gfx();
			g.setColor(0xFFE040);
			g.fillTriangle(x - 8, y, x + 8, y, x, y + 12);
			g.fillRect(x - 3, y - 12, 7, 12);
		}
		// the player's one-shot effect (level 0), drawn at its feet until it has played
		if (player != null && player.activeEffect != null) {
			player.activeEffect.setPosition(player.screenX, player.toScreenY(player.posY, true));
			player.activeEffect.update(MathUtil.frameDelta);
			player.activeEffect.draw();
			// The effect is dropped as soon as it reports finished, so it plays only once.
			if (player.activeEffect.isFinished()) {
				player.activeEffect = null;
			}
		}
	}

	public static void paintHud() {
		Graphics g = gfx();
		// The bar is 80 px wide at full life and turns red at a quarter or less: with max 800 and
		// life 200 it is 20 px wide and red.
		int max = Player.scoreLimit > 0 ? Player.scoreLimit : 800;
		int life = SaveState.playerHealth < 0 ? 0 : SaveState.playerHealth > max ? max : SaveState.playerHealth;
		g.setColor(0x400000);
		g.fillRect(6, 6, 82, 8);
		g.setColor(life * 4 > max ? 0x30D030 : 0xE03020);
		g.fillRect(7, 7, life * 80 / max, 6);
		g.setColor(0xFFFFFF);
		g.drawRect(6, 6, 81, 7);
		if (currentBoss instanceof Player) {
			Player b = (Player) currentBoss;
			// The boss bar is full at [7] × 100 lives.
			int full = b.arg(7, 1) > 0 ? b.arg(7, 1) * 100 : 100;
			g.setColor(0x400000);
			g.fillRect(152, 6, 82, 8);
			g.setColor(0xE08020);
			g.fillRect(153, 7, (b.lives < 0 ? 0 : b.lives) * 80 / full, 6);
		}
		Sprite f = GameScreen.sprites[1];
		if (f != null) {
			f.setPalette(1);
			// Score = hits × 10 + defeats × 100 + bonus, drawn with anchor 24 (RIGHT | TOP) so its
			// right edge stays at x 234.
			f.drawString(g, String.valueOf(SaveState.hitCount * 10 + SaveState.enemiesDefeated * 100
					+ SaveState.bonusPoints), 234, 18, 24);
			f.setPalette(0);
		}
	}

	public int toScreenX(int x, boolean camera) {
		// Only the level group scrolls with the camera; menu and scene units are already in screen
		// coordinates.
		return (camera && group == 0 ? x - GameScreen.cameraX2 : x) >> 8;
	}

	public int toScreenY(int y, boolean camera) {
		// Kinds 30 and 31 follow the scene scroll in any group.
		if (kind == 30 || kind == 31) {
			return (y - GameScreen.sceneScrollY) >> 8;
		}
		return (camera && group == 0 ? y - GameScreen.cameraY2 : y) >> 8;
	}

	public boolean isVisible() {
		if ((flags & HIDDEN) != 0) {
			return false;
		}
		int x = toScreenX(posX, true);
		int y = toScreenY(posY, true);
		// Counts as visible within an 80 px margin around the 240 x 320 screen.
		return x > -80 && x < 320 && y > -80 && y < 400;
	}

	public void draw() {
		int x = toScreenX(posX, true);
		int y = toScreenY(posY, true);
		// screenX is stored before the hidden check, so code that reads it, such as the effect
		// overlay, still gets a current value for hidden units.
		screenX = x;
		if ((flags & HIDDEN) != 0) {
			return;
		}
		if (code >= 8000) {
			AnimatedSprite.drawLayer(kind);
			return;
		}
		if (code == 6005) {
			GameScreen.updateEffect();
			// A code-6005 unit drives the fade each frame and kills itself once the fade stops.
			if (!GameScreen.fadeActive) {
				kill();
			}
			return;
		}
		Graphics g = gfx();
		Sprite font = GameScreen.sprites[1];
		switch (kind) {
		case 1:
			// A label that follows a row is not drawn here.
			if (row() == null) {
				drawText(g, palette < 0 ? 1 : palette, null);
			}
			return;
		case 2:
			if (font != null) {
				String s = GameScreen.getText(stats[11]);
				if (s == null) {
					return;
				}
				font.setPalette(palette < 0 ? 1 : palette);
				if (lines == null) {
					// Wraps to [7] px wide (200 by default), keeping no more lines than fit in 320
					// px.
					lines = font.wrapText(s, arg(7, 200), 320);
				}
				// All the lines are drawn, with anchor [13], which defaults to 17 (HCENTER | TOP).
				font.drawWrapped(g, s, lines, x, y, 0, lines[0], arg(13, 17));
				font.resetStyle();
				font.setPalette(0);
			}
			return;
		case 7: {
			int c = arg(5, 0);
			// A 12-bit 0xRGB colour widened by repeating each nibble: 0xF80 becomes 0xFF8800.
			g.setColor(((c >> 8) & 15) * 0x110000 + ((c >> 4) & 15) * 0x1100 + (c & 15) * 0x11);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		case 11:
			if (arg(10, 0) == 1) {
				// Each branch sets the Graphics the GameScreen painter draws on and puts the old
				// one back afterwards.
				Graphics old = MathUtil.screen;
				MathUtil.screen = g;
				GameScreen.paintItems(font);
				MathUtil.screen = old;
			} else {
				Graphics old = MathUtil.graphics;
				MathUtil.graphics = g;
				GameScreen.drawMenuItems(font, x, y, arg(5, 180), arg(6, 24), arg(7, 6), arg(13, 20));
				MathUtil.graphics = old;
			}
			return;
		case 43:
			if (font != null) {
				drawBoard(g, font, x, y);
			}
			return;
		case 42: {
			Unit l = listUnit();
			if (l == null || tileMap == null) {
				return;
			}
			x = (l.posX >> 8) + x;
			// Rows go down from the list's origin in steps of its row height [6] plus gap [7];
			// with the defaults of 24 + 6, row 2 sits 60 px lower.
			y = (l.posY >> 8) + stats[8] * (l.arg(6, 24) + l.arg(7, 6)) + y;
			break;
		}
		}
		drawSprite(g, x, y);
	}

	// the upgrade board from (x, y): rows of GameScreen.weaponTableB {label, hint, tier names} 60 px
	// apart, each with three tier boxes filled as far as the row's stock covers them and its
	// stock / next cost; the cursor box framed, the points left and the selected row's hint
	private static void drawBoard(Graphics g, Sprite font, int x, int y) {
		int[] s = GameScreen.shopState;
		font.setPalette(1);
		for (int r = 0; r < 3; r++) {
			int stock = GameScreen.getStockCount(r);
			int from = 0;
			for (int c = 0; c < 3; c++) {
				int cost = GameScreen.upgradeCosts[r][c];
				int bx = x + c * 62;
				int by = y + r * 60;
				// part is how much of tier c the stock covers: costs 3, 5, 8 with stock 6 give 3
				// (full, green), 3 of 5 (33 px, brown) and a negative amount (left empty).
				int part = stock - from < cost ? stock - from : cost;
				g.setColor(0x203048);
				g.fillRect(bx, by, 56, 22);
				if (part > 0) {
					g.setColor(part == cost ? 0x30A040 : 0x806020);
					g.fillRect(bx, by, 56 * part / cost, 22);
				}
				// The cursor box gets a yellow double frame; the others a single grey frame.
				g.setColor(r == s[0] && c == s[1] ? 0xFFE040 : 0x8090B0);
				g.drawRect(bx, by, 55, 21);
				if (r == s[0] && c == s[1]) {
					g.drawRect(bx + 1, by + 1, 53, 19);
				}
				font.drawString(g, GameScreen.getText(GameScreen.weaponTableB[r][2 + c]), bx + 28, by + 5, 17);
				from += cost;
			}
			// The row's stock over its cumulative cost, right-aligned (anchor 24) 18 px above the
			// row.
			font.drawString(g, stock + "/" + GameScreen.getCumulativeCost(r), x + 178, y + r * 60 - 18, 24);
		}
		font.drawString(g, GameScreen.getText(265) + " " + SaveState.upgradePoints, 120, y - 58, 17);
		font.drawString(g, GameScreen.getText(GameScreen.weaponTableB[s[0]][1]), 120, y + 164, 17);
		font.setPalette(0);
	}

	private void drawSprite(Graphics g, int x, int y) {
		if (tileMap == null) {
			return;
		}
		if (palette >= 0) {
			tileMap.setPalette(palette);
		}
		// Units facing left draw the frame mirrored; anchor 0 leaves the box where its offsets put
		// it.
		tileMap.drawFrame(g, getFrame(), facing < 0 ? 1 : 0, x, y, 0);
		if (palette >= 0) {
			tileMap.setPalette(0);
		}
	}

	public void drawText(Graphics g, int pal, Object unused) {
		Sprite font = GameScreen.sprites[1];
		if (font == null) {
			return;
		}
		String s = GameScreen.getText(stats[11]);
		if (s == null) {
			return;
		}
		int x = posX >> 8;
		int y = posY >> 8;
		// Record anchor [7], where 0 means 17 (HCENTER | TOP).
		int anchor = arg(7, 0) == 0 ? 17 : stats[7];
		Unit r = row();
		if (r != null) {
			Unit l = listUnit();
			if (l == null) {
				return;
			}
			// A row's label sits 4 px inside the row, upper-cased and anchored by the list's [13]
			// (20 is LEFT | TOP by default).
			x = (l.posX >> 8) + 4;
			y = (l.posY >> 8) + r.stats[8] * (l.arg(6, 24) + l.arg(7, 6)) + 4;
			anchor = l.arg(13, 20);
			s = s.toUpperCase();
		} else if (arg(12, 0) > 0 && (System.currentTimeMillis() & 512) == 0) {
			return;
		}
		font.setPalette(pal);
		font.drawString(g, s, x, y, anchor);
		font.setPalette(0);
	}

	// ---- per unit ----

	public void updateBounds(int mode) {
		int w = 16 << 8;
		int h = 16 << 8;
		if (tileMap != null) {
			w = tileMap.getFrameWidth(0) << 8;
			h = tileMap.getFrameHeight(0) << 8;
		}
		// The box is centred on posX and stands on posY; it is 16 x 16 px when there is no sheet.
		bounds[0] = posX - (w >> 1);
		bounds[1] = posY - h;
		bounds[2] = posX + (w >> 1);
		bounds[3] = posY;
	}

	public void prepare(int mode) {
		updateBounds(mode);
	}

	public void setAnimation(int a) {
		setAnimation(a, -1);
	}

	public void setAnimation(int a, int loops) {
		// Asking again for the running animation with no loop count is ignored; a loop count of 0
		// or more restarts it.
		if (a == animId && anim != null && loops < 0) {
			return;
		}
		animId = a;
		if (tileMap == null || a < 0) {
			anim = null;
			return;
		}
		// A new AnimatedSprite is made whenever the sheet changes, since the old one draws from
		// its own sheet.
		if (anim == null || animSheet != tileMap) {
			anim = new AnimatedSprite(tileMap, 0, 0);
			animSheet = tileMap;
		}
		anim.setAnimation(a, loops);
	}

	public int getAnimation() {
		return animId;
	}

	public int getAnimFrame() {
		return anim != null ? anim.animFrame : 0;
	}

	public int getFrame() {
		// With an animation running, the frame comes from the animation's step; otherwise it is
		// the still frame [7].
		return anim != null && anim.anim >= 0 ? tileMap.findFrame(anim.anim, anim.animFrame) : arg(7, 0);
	}

	public int getPointCount() {
		int n = 0;
		// Counts the sheet's points up to the first missing one, at most 16.
		while (tileMap != null && n < 16 && tileMap.findPoint(n, 0, pointBuffer) != null) {
			n++;
		}
		return n;
	}

	public void setFacing(int a, int dir) {
		facing = dir < 0 ? -1 : 1;
		setAnimation(a, -1);
	}

	public void setVariant(int v) {
		palette = v;
	}

	public void setState(int s) {
		state = s;
	}

	public void setFlag(int mask) {
		flags |= mask;
	}

	public void clearFlag(int mask) {
		flags &= ~mask;
	}

	public void activate() {
		flags &= ~HIDDEN;
	}

	public void deactivate() {
		flags |= HIDDEN;
	}

	public void detach() {
		pendingAction = null;
		animation = null;
	}

	public void stop() {
		velX = velY = 0;
		if (pendingAction != null) {
			pendingAction.stop();
			pendingAction = null;
		}
	}

	public void kill() {
		// Removal waits for the next compact; until then update and paint skip the unit.
		dead = true;
		if (this == activeUnit) {
			activeUnit = null;
		}
	}

	// a projectile (kind 17 look) from (x, y) to dest in `frames` frames
	public void launchAt(Unit dest, int x, int y, int kind, int a, int b, int c, int d, int frames) {
		// Drawn from sprite slot 59 one layer above the launcher; kind is set after construction,
		// so the constructor ran as a kind-0 unit.
		Unit p = create(x, y, 59, -1, 0, layer + 1, -1);
		p.kind = kind;
		p.timer = frames > 0 ? frames : 1;
		// The step per frame is truncated: 100 px (25600) over 10 frames gives 2560 a frame.
		p.velX = (dest.posX - x) / p.timer;
		p.velY = (dest.posY - y) / p.timer;
	}
}
