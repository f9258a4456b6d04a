/**
 * Type-93 records: an invisible box in the level. Record: {93, uid, x, y, w, h (px), track id,
 * checkpoint}. When the player's box first touches it, a checkpoint (1) takes SaveState.snapshot()
 * and a track id above 0 is opened with GameScreen.openPage; then the trigger is gone.
 */
public final class Trigger extends Unit {
	Trigger(short[] args) {
		super(93, args);
		bounds[0] = posX;
		bounds[1] = posY;
		bounds[2] = posX + (arg(4, 16) << 8);
		bounds[3] = posY + (arg(5, 320) << 8);
	}

	public static void register(short[] args) {
		spawn(93, 0, args);
	}

	public void update() {
		Player p = player;
		if (p == null || p.isDying() || !intersects(bounds, p.bounds)) {
			return;
		}
		kill();
		// on layer-type-1 levels the snapshot also keeps the player's target
		if (arg(7, 0) == 1 && (!GameScreen.isCurrentSceneLevel() || p.target != null)) {
			SaveState.snapshot();
		}
		if (arg(6, -1) > 0) {
			GameScreen.openPage(stats[6], false);
		}
	}

	public void updateBounds(int mode) {
	}

	public void draw() {
	}
}
