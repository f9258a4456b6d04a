import javax.microedition.lcdui.Graphics;

/**
 * Characters: the player (kinds 6, 28), walking enemies (14), the boss (19), the duel opponent
 * (41, createHero) and prompt markers (7001, moveToward). States: 0 stand, 1 walk, 2 air,
 * 3 attack, 5 hurt, 6 dying; animation = the state's entry in ANIMS. The player's health is
 * SaveState.playerHealth (full = scoreLimit); an enemy's is lives (record [7] x 100).
 * A marker is an animation of sprite 7 that the player holds as its parent: 108 + slot asks for
 * the key of GameScreen.digitKeyMasks[slot] (the digit slot), 76 + slot and 11 + slot show a press
 * in the first or the second half of the time, 1 + slot a miss; 113 is the duel's "press 5".
 */
public class Player extends Unit {
	private static final int[] ANIMS = { 0, 1, 2, 3, 0, 4, 5 };
	private static final int GRAVITY = 256;

	public static int[] baseMoveTimers = { 150, 100, 100 };
	public static int levelLimit = 800;
	public static int moveTimerLimit = 100;
	public static int scoreBase = 100;
	public static int scoreLimit = 800;
	public static int[] scoreTable = { 150, 100, 100 };
	public static int tickCount;

	public AnimatedSprite activeEffect;
	public int actorId;
	public boolean cameraFollow;
	public int currentValue;
	public Unit guard;
	public boolean hidden;
	public int[] hitBox;
	public int lives;
	public int[] moveBox;
	public int moveTimer;
	public Player partner;
	public short[] properties;
	public int speedY;
	public int[] states;
	public Player target;
	public Unit target2;
	public Unit target3;

	private int groundY;
	private int stateTime;
	private int hurtTime;
	private int attackId;
	private int hitBy;
	private int[] reach = new int[4];

	Player(int type, short[] args) {
		super(type, args);
		// a marker keeps counters null until the prompt (op 101) gives it its timer
		if (type != 7001) {
			counters = states = new int[28];
		}
		properties = args;
		actorId = arg(1, 0);
		hitBox = new int[4];
		moveBox = new int[4];
		lives = arg(7, 1) * 100;
		speed = type == 6 || type == 28 ? 3 << 8 : arg(8, 384);
		groundY = posY;
		timer = 1;
		updateBounds(0);
		if (type == 19) {
			// the arena: the camera may not go left of it while the boss fights
			parent = new Player(0, new short[] { 0, 0, (short) ((posX >> 8) - arg(10, 160) - 120),
					(short) (posY >> 8), -1 });
			bounds2[0] = parent.bounds[0];
		}
	}

	// no control while a track, a dialog box or the intro runs
	private static boolean scripted() {
		return cinematic() || GameScreen.activeDialog != null || GameScreen.speechBubble != null
				|| GameScreen.isActive();
	}

	public void setState(int s) {
		super.setState(s);
		stateTime = 0;
		setAnimation(s < ANIMS.length ? ANIMS[s] : 0, -1);
	}

	public void update() {
		super.update();
		if (kind == 7001) {
			// played out: the marker goes, and lets go of its sprite so that a track waiting on it
			// (op 102) moves on
			if (anim == null || anim.isFinished()) {
				kill();
				tileMap = null;
			}
			return;
		}
		if (kind == 0) {
			return;
		}
		if (kind == 41) {
			// duel (op 111): each press of fire pushes stats[14] up by 5 toward 100 (won), and it
			// sinks by 1 every fourth frame toward 0 (lost)
			if (GameScreen.isJustPressed(16416)) {
				stats[14] += 5;
			} else if ((tickCount & 3) == 0) {
				stats[14]--;
			}
			return;
		}
		stateTime++;
		if (this == player) {
			timer = ++tickCount;
			control();
			// layer-type-1 levels: the scene GameScreen draws (camera mode 3) runs past at the
			// speed of the mount (target), which the snapshot keeps with it
			if (target != null && GameScreen.isCurrentSceneLevel()) {
				GameScreen.sceneScrollSpeed = target.speed;
			}
		} else if (kind == 14 || kind == 19) {
			think();
		}
		switch (state) {
		case 3:
			if (stateTime >= 10) {
				setState(posY < groundY ? 2 : 0);
			}
			break;
		case 5:
			velX = velX * 3 / 4;
			if (stateTime >= 12) {
				setState(0);
			}
			break;
		case 6:
			velX = velX * 3 / 4;
			if (stateTime >= 30 && this != player) {
				kill();
			}
			break;
		}
		if (hurtTime > 0) {
			hurtTime--;
		}
		posX += velX;
		velY += GRAVITY;
		posY += velY;
		if (posY >= groundY) {
			posY = groundY;
			velY = 0;
			if (state == 2) {
				setState(0);
			}
		}
		int left = cameraBounds[0] + (8 << 8);
		int right = cameraBounds[2] - (8 << 8);
		posX = posX < left ? left : posX > right ? right : posX;
		speedX = velX;
		speedY = velY;
		height = groundY - posY;
		updateBounds(0);
		if (this == player) {
			// a box (x1, y1, x2, y2 px) a track keeps the feet in (op 109) while x2 > x1
			if (counters[18] > counters[16]) {
				posX = computeDistance(posX, counters[16] << 8, counters[18] << 8);
				posY = computeDistance(posY, counters[17] << 8, counters[19] << 8);
				updateBounds(0);
			}
			// the spot a track marks (op 108) is reached
			if (counters[20] != 0 && (posX - counters[20] < 16 << 8 && counters[20] - posX < 16 << 8)) {
				counters[20] = 0;
			}
			// 0..3: the results draw one icon each (x 136, 170, 204) and full health (3) with no
			// continue is what the top star asks
			SaveState.healthIconCount = SaveState.playerHealth * 3 / (scoreLimit > 0 ? scoreLimit : 800);
		}
	}

	private void control() {
		if ((flags & MOVED) != 0) {
			// a script track moved the player this frame
			flags &= ~MOVED;
			return;
		}
		if (state > 3 || scripted()) {
			if (state < 3 && posY >= groundY) {
				velX = 0;
				if (state != 0) {
					setState(0);
				}
			}
			return;
		}
		if (state == 3) {
			if (stateTime >= 2 && stateTime <= 5) {
				strike();
			}
			return;
		}
		int dir = GameScreen.isHeld(4112) ? -1 : GameScreen.isHeld(8256) ? 1 : 0;
		velX = dir * speed;
		if (dir != 0) {
			facing = dir;
		}
		if (GameScreen.isJustPressed(16416)) {
			attackId++;
			if (posY >= groundY) {
				velX = 0;
			}
			setState(3);
		} else if (GameScreen.isJustPressed(1028) && posY >= groundY) {
			velY = -(11 << 8);
			setState(2);
		} else if (state != 2 && state != (dir != 0 ? 1 : 0)) {
			setState(dir != 0 ? 1 : 0);
		}
	}

	// the player's blow: every enemy in reach in front of it takes scoreBase once per attack
	private void strike() {
		reach[0] = facing > 0 ? posX : posX - (30 << 8);
		reach[2] = facing > 0 ? posX + (30 << 8) : posX;
		reach[1] = bounds[1];
		reach[3] = bounds[3];
		for (int i = 0; i < actorCount; i++) {
			Player e = actors[i];
			if ((e.kind == 14 || e.kind == 19) && e.state != 6 && e.hitBy != attackId
					&& intersects(reach, e.bounds)) {
				e.hitBy = attackId;
				SaveState.hitCount++;
				Unit fx = findEntityById(6023);
				if (fx != null) {
					fx.posX = e.posX;
					fx.posY = e.bounds[1] + (e.bounds[3] - e.bounds[1] >> 1);
					fx.timer = 8;
					fx.activate();
					fx.setAnimation(0, -1);
				}
				e.hurt(scoreBase, facing);
			}
		}
	}

	// walk toward the player when it is in range, hurt it on contact
	private void think() {
		Player p = player;
		if (state >= 3 || p == null || kills > 0 || scripted()) {
			if (state < 3) {
				velX = 0;
			}
			return;
		}
		int dx = p.posX - posX;
		int range = arg(10, 160) << 8;
		boolean near = dx < range && dx > -range && p.state != 6;
		if (kind == 19 && near && currentBoss != this) {
			currentBoss = boss = this;
		}
		if (near && (dx > (6 << 8) || dx < -(6 << 8))) {
			facing = dx < 0 ? -1 : 1;
			velX = facing * speed;
			if (state != 1) {
				setState(1);
			}
		} else {
			velX = 0;
			if (state != 0) {
				setState(0);
			}
		}
		if (p.hurtTime == 0 && p.state < 6 && intersects(bounds, p.bounds)) {
			velX = 0;
			setState(3);
			p.hurt(arg(11, 100), facing);
		}
	}

	private void hurt(int damage, int dir) {
		velX = dir * (4 << 8);
		velY = -(3 << 8);
		if (this == player) {
			SaveState.playerHealth -= damage;
			hurtTime = 40;
			if (SaveState.playerHealth > 0) {
				setState(5);
				return;
			}
			SaveState.playerHealth = 0;
			setState(6);
			playerLife = 40;
			return;
		}
		lives -= damage;
		if (lives > 0) {
			setState(5);
			return;
		}
		setState(6);
		timer = 0;
		SaveState.enemiesDefeated++;
		if (this == currentBoss) {
			currentBoss = boss = null;
		}
		if (arg(12, -1) > 0) {
			GameScreen.openPage(stats[12], false);
		}
	}

	public void draw() {
		if (hurtTime > 0 && (hurtTime & 2) != 0 || state == 6 && (stateTime & 2) != 0) {
			screenX = toScreenX(posX, true);
			return;
		}
		if (kind == 7001) {
			drawMarker();
			return;
		}
		super.draw();
		if (kind == 41 && (flags & HIDDEN) == 0) {
			// the duel's balance under the opponent: stats[14] of 100
			Graphics g = gfx();
			int x = screenX - 50;
			int y = toScreenY(posY, true) + 6;
			int v = stats[14] < 0 ? 0 : stats[14] > 100 ? 100 : stats[14];
			g.setColor(0x400000);
			g.fillRect(x, y, 100, 8);
			g.setColor(0x30D030);
			g.fillRect(x, y, v, 8);
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, 99, 7);
		}
	}

	// the marker's box in the colour of what it tells (palettes 2..5 of sprite 7: the prompt, a
	// press in the first half, in the second half, a miss) with the key's digit on it; a prompt
	// with a timer (op 101) has a ring that shrinks with counters[0] from 100 to 40
	private void drawMarker() {
		int a = getAnimation();
		int slot = a >= 108 ? a - 108 : a >= 76 ? a - 76 : a >= 11 ? a - 11 : a - 1;
		setVariant(a >= 108 ? 2 : a >= 76 ? 3 : a >= 11 ? 4 : 5);
		super.draw();
		if ((flags & HIDDEN) != 0 || tileMap == null) {
			return;
		}
		Graphics g = gfx();
		int y = toScreenY(posY, true);
		if (counters != null && stats[10] == 3) {
			int r = counters[0] / 3;
			g.setColor(0xFFFFFF);
			g.drawArc(screenX - r, y - r, r * 2, r * 2, 0, 360);
			g.drawArc(screenX - r + 1, y - r + 1, r * 2 - 2, r * 2 - 2, 0, 360);
		}
		Sprite font = GameScreen.sprites[1];
		if (font != null) {
			font.setPalette(0);
			font.drawString(g, String.valueOf(slot), screenX, y - 7, 17);
		}
	}

	public void updateBounds(int mode) {
		super.updateBounds(mode);
		if (moveBox == null) {
			return;
		}
		moveBox[0] = bounds[0] - (120 << 8);
		moveBox[1] = bounds[1] - (160 << 8);
		moveBox[2] = bounds[2] + (120 << 8);
		moveBox[3] = bounds[3] + (160 << 8);
		System.arraycopy(bounds, 0, hitBox, 0, 4);
	}

	public void reset() {
		velX = velY = 0;
		posY = groundY;
		hurtTime = 0;
		flags &= ~MOVED;
		setState(0);
	}

	public void halt() {
		velX = 0;
		setState(0);
	}

	public void canAct2() {
		flags &= ~MOVED;
		if (state != 6) {
			setState(0);
		}
	}

	// after a scripted move: show the walk
	public void isMinionGuarding() {
		if (state != 1 && state != 6) {
			setState(1);
		}
	}

	// the duel (op 111): the held marker shows animation s at (x, y) until the duel ends
	public void tryMove(int s, int x, int y) {
		moveToward(s, x, y, 1, true);
	}

	// a new held marker (parent): animation `marker` of sprite 7 at (x, y) facing dir, repeated
	// while loop is set, else played once; the marker held before goes. dropChild puts it in the
	// level.
	public boolean moveToward(int marker, int x, int y, int dir, boolean loop) {
		if (parent != null && parent.kind == 7001) {
			parent.kill();
		}
		Player m = new Player(7001, new short[] { 7001, 0, (short) (x >> 8), (short) (y >> 8), 7, -1,
				(short) marker, 0, 0, (short) (layer + 1), 0, 0, -1, 0, 0 });
		m.posX = x;
		m.posY = y;
		m.facing = dir < 0 ? -1 : 1;
		m.setAnimation(marker, loop ? -1 : 1);
		parent = m;
		return true;
	}

	// the held marker is set down in the level (flag 32); it stays held until releaseChild
	public void dropChild() {
		if (parent != null && !parent.hasFlag(32)) {
			parent.setFlag(32);
			add(parent, 0);
		}
	}

	// lets go of the held marker, which plays out in the level on its own
	public void releaseChild() {
		parent = null;
	}

	// a marker switched to another animation (the duel's end) shows it once
	public void setFacing(int a, int dir) {
		super.setFacing(a, dir);
		if (kind == 7001) {
			setAnimation(a, 1);
		}
	}

	public void updateAttachment() {
		if (parent != null) {
			parent.posX = posX;
			parent.posY = posY - (100 << 8);
		}
	}

	// marks world x (1/256 px) for the player to reach (op 108); Unit.paintOverlays shows it
	public void updateMarkAt(int x) {
		counters[20] = x;
	}

	public int findNearest(int[] box, boolean any) {
		int n = 0;
		for (int i = 0; i < actorCount; i++) {
			Player e = actors[i];
			if ((e.kind == 14 || e.kind == 19) && e.state != 6 && intersects(box, e.bounds)) {
				n++;
			}
		}
		return n;
	}

	public void setFlags(int mask) {
		flags |= mask;
	}

	public boolean hasFlag(int mask) {
		return (flags & mask) != 0;
	}

	public int getFacing() {
		return facing;
	}

	public int getAnimationId() {
		return getAnimation();
	}

	public boolean canBeTargeted() {
		return state != 6 && (flags & HIDDEN) == 0;
	}

	public boolean isCharacter() {
		return isCharacter(kind);
	}

	public boolean isAirborne() {
		return posY < groundY;
	}

	public boolean isFacingRight() {
		return facing > 0;
	}

	public boolean isMode(int m) {
		return state == m;
	}

	public boolean isDying() {
		return state == 6;
	}

	public boolean isStunned() {
		return state == 5;
	}

	public boolean isKnockedBack() {
		return state == 5 && velX != 0;
	}

	public boolean isFrozen() {
		return (flags & MOVED) != 0;
	}

	public boolean isLocked() {
		return isFrozen();
	}

	public boolean isDisabled() {
		return state == 6;
	}

	public boolean isGrounded() {
		return !isAirborne();
	}

	public boolean isStanding() {
		return state == 0;
	}

	public boolean isMoving() {
		return velX != 0;
	}

	public boolean isOnScreen() {
		return isVisible();
	}

	public boolean isBusy() {
		return anim != null && !anim.isFinished();
	}

	public boolean isBossAttacking() {
		return state == 3;
	}

	public boolean isBossStunned() {
		return state == 5;
	}
}
