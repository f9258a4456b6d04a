import javax.microedition.lcdui.Graphics;

/**
 * Three things under one name, as the callers use it:
 * - an instance plays an animation of a Sprite at a position (set, update by elapsed ms, draw);
 * - static sound channels 0..2 (0 music, 1 and 2 effects): a command is queued, then flush starts
 *   it through SoundManager; a channel is active from then until its sound ends or it is reset;
 * - static tile layers 0..2, built by DeviceInfo.drawTile, scrolled by setLayerOffset and drawn
 *   by drawLayer.
 */
public final class AnimatedSprite {
	private static final int CHANNELS = 3;
	private static final int LAYERS = 3;

	// ---- sound channels: queued command, then the sound the channel holds
	private static int[] queuedId = {-1, -1, -1};
	private static boolean[] queuedForever = new boolean[CHANNELS];
	private static int[] queuedVolume = new int[CHANNELS];
	private static int[] channelId = {-1, -1, -1};

	// ---- tile layers (filled by DeviceInfo)
	static byte[][] layerCells = new byte[LAYERS][];
	static byte[][] layerFlags = new byte[LAYERS][];
	static int[] layerCols = new int[LAYERS];
	static int[] layerRows = new int[LAYERS];
	static int[] layerTile = new int[LAYERS];
	static int[] layerParallax = new int[LAYERS];
	static Sprite[] layerTileset = new Sprite[LAYERS];
	static int[] layerX = new int[LAYERS];
	static int[] layerY = new int[LAYERS];
	/** The view the layers are drawn into (DeviceInfo.setClip). */
	static int viewWidth = 240;
	static int viewHeight = 320;

	/** The sprite this instance animates. */
	public Sprite frame;
	/** The instance's y position (the dialog code places the speaker's name from it). */
	public int frameX;
	int x;
	int y;
	/** Current animation, -1 for none. */
	int anim = -1;
	/** Index in the animation, and ms spent on it. */
	int animFrame;
	int time;
	/** Plays left, -1 forever. */
	int playsLeft = -1;
	boolean finished;

	public AnimatedSprite(Sprite sprite, int x, int y) {
		frame = sprite;
		setPosition(x, y);
		setAnimation(sprite.startAnim, sprite.startLoops);
		if (anim >= 0 && sprite.startFrame < sprite.getAnimationLength(anim)) {
			animFrame = sprite.startFrame;
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		frameX = y;
	}

	/**
	 * loops: how many times to play it (0 counts as 1), negative = forever. The same animation
	 * keeps running unless it has finished; an id the sprite does not have means no animation.
	 */
	public void setAnimation(int id, int loops) {
		if (id < 0 || id >= frame.getAnimationCount()) {
			anim = -1;
			return;
		}
		if (id != anim || finished) {
			play(id, loops, true);
		} else {
			playsLeft = loops < 0 ? -1 : Math.max(loops, 1);
		}
	}

	/** Plays animation id count times (negative = forever), from its first frame when restart is set. */
	public void play(int id, int count, boolean restart) {
		if (restart || id != anim) {
			animFrame = 0;
			time = 0;
		}
		anim = id < frame.getAnimationCount() ? id : -1;
		playsLeft = count < 0 ? -1 : Math.max(count, 1);
		finished = false;
	}

	/** Plays animation id count times from its start (the player's effect: animation 132 once). */
	public void setValue(int id, int count) {
		play(id, count, true);
	}

	/** The banner's state is the animation it shows. */
	public void setBannerState(int state, int loops) {
		setAnimation(state, loops);
	}

	public void setFrame(int index) {
		if (anim >= 0 && index < frame.getAnimationLength(anim)) {
			animFrame = index;
			time = 0;
		}
	}

	public int getAnimId() {
		return anim;
	}

	/** True once the last play has run through (or when there is no animation). */
	public boolean isFinished() {
		return anim < 0 || finished;
	}

	public void update(int ms) {
		if (anim < 0 || finished) {
			return;
		}
		int length = frame.getAnimationLength(anim);
		if (length == 0) {
			finished = true;
			return;
		}
		time += ms;
		while (time >= Math.max(frame.getFrameTime(anim, animFrame), 1)) {
			time -= Math.max(frame.getFrameTime(anim, animFrame), 1);
			if (++animFrame >= length) {
				if (playsLeft > 0 && --playsLeft == 0) {
					animFrame = length - 1;
					finished = true;
					time = 0;
					return;
				}
				animFrame = 0;
			}
		}
	}

	/** Draws the current frame at the position onto MathUtil.graphics. */
	public void draw() {
		if (anim >= 0 && frame.getAnimationLength(anim) > 0) {
			frame.drawFrame(MathUtil.graphics, frame.findFrame(anim, animFrame), 0, x, y, 0);
		}
	}

	// ---- sound channels

	/** Queues sound id on channel; loops 0 = loop it forever, otherwise its own loop count (SoundManager.load). */
	public static void queueCommand(int channel, int id, int loops, int volume, int priority) {
		queuedId[channel] = id;
		queuedForever[channel] = loops == 0;
		queuedVolume[channel] = volume;
	}

	/** Starts every queued command: the channel's previous sound stops. */
	public static void flush() {
		for (int c = 0; c < CHANNELS; c++) {
			if (queuedId[c] != -1) {
				if (channelId[c] != -1) {
					SoundManager.stop(channelId[c]);
				}
				channelId[c] = queuedId[c];
				queuedId[c] = -1;
				SoundManager.play(channelId[c], queuedForever[c], queuedVolume[c]);
			}
		}
	}

	/** End of a frame: commits what was queued during it. */
	public static void flushFrame() {
		flush();
	}

	/** Drops the queued command and stops the channel's sound. */
	public static void resetChannel(int channel) {
		queuedId[channel] = -1;
		if (channelId[channel] != -1) {
			SoundManager.stop(channelId[channel]);
			channelId[channel] = -1;
		}
	}

	public static boolean isChannelActive(int channel) {
		return queuedId[channel] != -1 || channelId[channel] != -1 && !SoundManager.hasEnded(channelId[channel]);
	}

	public static boolean isActive(int channel) {
		return isChannelActive(channel);
	}

	public static boolean isPlaying(int channel) {
		return isChannelActive(channel);
	}

	/** The queued sound, else the one the channel holds while it is active; -1 if none. */
	public static int getChannelValue(int channel) {
		if (queuedId[channel] != -1) {
			return queuedId[channel];
		}
		return isChannelActive(channel) ? channelId[channel] : -1;
	}

	public static int getActiveId(int channel) {
		return getChannelValue(channel);
	}

	public static int getCurrentSound(int channel) {
		return getChannelValue(channel);
	}

	// ---- tile layers

	/** Scrolls layer id to camera position (x, y), scaled by the layer's parallax percent. */
	public static void setLayerOffset(int id, int x, int y) {
		layerX[id] = x * layerParallax[id] / 100;
		layerY[id] = y * layerParallax[id] / 100;
	}

	/** Pixel width of layer id. */
	public static int getLayerWidth(int id) {
		return layerCols[id] * layerTile[id];
	}

	public static int screenWidth(int id) {
		return layerCols[id] * layerTile[id];
	}

	public static int screenHeight(int id) {
		return layerRows[id] * layerTile[id];
	}

	public static int offsetX(int id) {
		return layerX[id];
	}

	public static int offsetY(int id) {
		return layerY[id];
	}

	/** After a restore: brings layer i's offsets back inside the layer. */
	public static void updateBanner(int i) {
		layerX[i] = Math.max(0, Math.min(layerX[i], screenWidth(i) - viewWidth));
		layerY[i] = Math.max(0, Math.min(layerY[i], screenHeight(i) - viewHeight));
	}

	/** Draws the cells of layer id that are in view onto MathUtil.graphics (cells are tileset frames). */
	public static void drawLayer(int id) {
		byte[] cells = layerCells[id];
		if (cells == null) {
			return;
		}
		Graphics g = MathUtil.graphics;
		Sprite tiles = layerTileset[id];
		byte[] flags = layerFlags[id];
		int size = layerTile[id];
		int cols = layerCols[id];
		int left = Math.max(layerX[id], 0) / size;
		int top = Math.max(layerY[id], 0) / size;
		int right = Math.min((layerX[id] + viewWidth - 1) / size, cols - 1);
		int bottom = Math.min((layerY[id] + viewHeight - 1) / size, layerRows[id] - 1);
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				int cell = row * cols + col;
				int tile = cells[cell] & 0xff;
				if (tile != 255) {
					// A flipped tile is mirrored about its cell's right edge, so it stays in its cell.
					boolean flipped = flags != null && cell < flags.length && (flags[cell] & 1) != 0;
					tiles.drawFrame(g, tile, flipped ? 1 : 0, col * size - layerX[id] + (flipped ? size : 0),
							row * size - layerY[id], 0);
				}
			}
		}
	}
}
