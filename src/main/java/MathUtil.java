/*
 * The engine under GameScreen: a full-screen MIDP canvas with a frame-loop thread, the drawing
 * helpers, the archive and text readers, the RMS record and the byte, random and fixed-point
 * helpers. Each frame the loop measures frameTime and frameDelta, calls update() and render(),
 * and shows the screen image that render() drew into. Almost everything is static, so the game
 * reaches it as MathUtil.x or unqualified from GameScreen.
 *
 * Drawing targets: the screen image is the 240x320 picture shown on the display; screenGraphics
 * and screen are its Graphics and graphics is the current target (the screen unless a caller
 * swaps it). One off-screen buffer is known under several names: backBuffer, bufferImage,
 * screenImage and getBackImage() are its Image, backGraphics, bufferGraphics and createGraphics()
 * its Graphics. The helpers without a Graphics argument draw on graphics, or on screenGraphics
 * while a caller has pointed that at the buffer (as runState's menus do); setGraphics(null) puts both back.
 *
 * Archives ("/0".."/11", "/EN") are big-endian int count, count x int length, then the entries;
 * the data inside the entries is little-endian.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class MathUtil extends Canvas {
	// 40 ms per frame: at most 25 frames a second, the rest of the frame is slept
	private static final int FRAME_MS = 40;

	public static MathUtil mainInstance;
	public static MIDlet midlet;
	private static Display display;
	private static boolean running;
	private static boolean ended;
	private static long lastTime;
	private static boolean paused;

	// frame clock: ms since the loop started, ms of this frame (frameSkip and nextTrack are the
	// same delta under the names SpeechBubble and ScriptTrack use)
	public static int frameTime;
	public static int frameDelta;
	public static int frameSkip;
	public static int nextTrack;

	// set while the canvas is not shown; the loop runs no frames then
	public static boolean hidden;
	// a full redraw is due (the canvas was shown again); cleared after the next frame
	public static boolean repaintRequested;
	public static boolean forceRedraw;
	public static boolean repaintAll;
	// -1 ends the game like shutdown()
	public static int nextState;
	// pointer slots: slot 0 is 1 while the screen is touched
	public static int slotCount = 1;
	public static int[] slotStates = new int[1];

	public static int screenWidth;
	public static int screenHeight;
	// right and bottom screen edges (soft-key labels)
	public static int posX;
	public static int posY;
	private static Image frameImage;
	private static Graphics frameGraphics;
	public static Graphics graphics;
	public static Graphics screenGraphics;
	public static Graphics screen;

	public static Image backBuffer;
	public static Graphics backGraphics;
	public static Image bufferImage;
	public static Image screenImage;
	public static Graphics bufferGraphics;
	public static boolean bufferReady;
	public static int viewX;
	public static int viewWidth;
	public static int viewHeight;
	public static int scrollPos;
	public static int[][] layerData;

	// colour of fillAlphaRect and fillBox, with its alpha
	private static int alphaColor;

	// the open archive: all its bytes and where each entry starts (entryStart[n] = end)
	private static byte[] archive;
	private static int[] entryStart;
	public static String encoding = "UTF-8";
	// content type of the sound entries, entry 0 of "/0"
	public static String soundType;
	// /1 entries 1 and 0, kept for the game
	public static int[] layoutA;
	public static int[] pixelOffsets;

	private static String[] texts;
	// [0] = the last text pack loaded into the table, null before the first: the loading screen
	// draws its texts only once there are some
	public static int[] pendingKeys;

	private static final Random random = new Random();

	// game flags kept here; the engine itself reads only updateMode (1: keep this frame, runLoop)
	public static boolean busy;
	public static int lastKey;
	public static int pressedKeys;
	public static int menuState;
	public static int updateMode;
	public static int updateStep;

	MathUtil(Object app, Object disp) {
		mainInstance = this;
		midlet = (MIDlet) app;
		display = (Display) disp;
		setFullScreenMode(true);
		screenWidth = posX = getWidth();
		screenHeight = posY = getHeight();
		frameImage = Image.createImage(screenWidth, screenHeight);
		frameGraphics = frameImage.getGraphics();
		setGraphics(null);
	}

	abstract void update();

	abstract void render();

	/** Shows the canvas and starts the frame loop. */
	public void init() {
		display.setCurrent(this);
		running = true;
		lastTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				runLoop();
			}
		}).start();
	}

	private static void runLoop() {
		long start = lastTime;
		while (running) {
			long now = System.currentTimeMillis();
			if (nextState == -1) {
				mainInstance.shutdown();
				return;
			}

			// time spent hidden or paused is not game time
			if (hidden || paused) {
				lastTime = now;
				paused = false;
			}
			frameDelta = frameSkip = nextTrack = (int) (now - lastTime);
			frameTime = (int) (now - start);
			lastTime = now;

			if (!hidden) {
				try {
					mainInstance.update();
					// state 1 builds backBuffer; the buffer's other names follow it
					if (bufferImage != backBuffer) {
						bufferImage = screenImage = backBuffer;
						bufferGraphics = backGraphics;
					}
					setGraphics(null);
					frameGraphics.setClip(0, 0, screenWidth, screenHeight);
					mainInstance.render();
					// setState(16) raises updateMode: the last play frame goes to the back buffer,
					// which the results screen then shrinks into its frame
					if (updateMode == 1 && backGraphics != null) {
						updateMode = 0;
						createGraphics().drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				repaintRequested = forceRedraw = repaintAll = false;
				mainInstance.repaint();
				mainInstance.serviceRepaints();
			}

			long wait = FRAME_MS - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify() {
		hidden = true;
	}

	protected void showNotify() {
		hidden = false;
		repaintRequested = forceRedraw = repaintAll = true;
	}

	protected void pointerPressed(int x, int y) {
		slotStates[0] = 1;
	}

	protected void pointerReleased(int x, int y) {
		slotStates[0] = 0;
	}

	/**
	 * Stops the loop and ends the MIDlet. The caller saves first. Runs once: the emulator calls
	 * destroyApp again after notifyDestroyed, and GloftTASM.destroyApp calls back here.
	 */
	public void shutdown() {
		running = false;
		if (ended) {
			return;
		}
		ended = true;
		midlet.notifyDestroyed();
	}

	/** Records a pause (hide, platform request): the next frame starts the clock again. */
	public static void pauseGame() {
		paused = true;
	}

	/** Restarts the frame clock, so work done so far in this frame is not counted as game time. */
	public static void nextFrame() {
		lastTime = System.currentTimeMillis();
	}

	/** Vibrates for ms milliseconds (feedback when vibration is switched on, screen shake). */
	public static void playSound(int ms) {
		display.vibrate(ms);
	}

	// ---- drawing targets

	public static int screenWidth() {
		return screenWidth;
	}

	public static int screenHeight() {
		return screenHeight;
	}

	/** Makes g the current target; null puts graphics, screenGraphics and screen back on the screen. */
	public static void setGraphics(Graphics g) {
		if (g == null) {
			g = screenGraphics = screen = frameGraphics;
		}
		graphics = g;
	}

	// screenGraphics wins while a caller has pointed it away from the screen
	private static Graphics target() {
		if (screenGraphics != null && screenGraphics != frameGraphics) {
			return screenGraphics;
		}
		return graphics;
	}

	/** The back buffer's Graphics with its clip reset to the whole buffer. */
	public static Graphics createGraphics() {
		backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		return backGraphics;
	}

	public static Image getBackImage() {
		return backBuffer;
	}

	/** Clears the off-screen buffer to black for a new backdrop. */
	public static void prepareBuffer() {
		bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
	}

	/** Freezes the screen into the back buffer; the ending then fades over that picture. */
	public static void startFade(int mode, int steps, int speed) {
		createGraphics().drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static void setClip(int x, int y, int w, int h) {
		target().setClip(x, y, w, h);
	}

	public static void setClipArea(int x, int y, int w, int h) {
		target().setClip(x, y, w, h);
	}

	/** Limits the target to the area the next drawing refreshes (the callers pass the whole screen). */
	public static void refreshArea(int x, int y, int w, int h) {
		target().setClip(x, y, w, h);
	}

	// ---- shapes

	public static void setFillColor(int color) {
		target().setColor(color);
	}

	/** Opaque fill in the target's colour (setFillColor or graphics.setColor). */
	public static void fillRect(int x, int y, int w, int h) {
		target().fillRect(x, y, w, h);
	}

	public static void fillArea(int x, int y, int w, int h) {
		target().fillRect(x, y, w, h);
	}

	/** Colour of the bubble shapes that follow: -1 white (fills), 0 black (outlines). */
	public static void setAlphaMode(int color) {
		target().setColor(color);
	}

	public static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		target().fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		target().drawRoundRect(x, y, w, h, arcW, arcH);
	}

	public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		target().fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public static void drawLine(int x1, int y1, int x2, int y2) {
		target().drawLine(x1, y1, x2, y2);
	}

	public static void drawString(String text, int x, int y, int anchor) {
		target().drawString(text, x, y, anchor);
	}

	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/** Graphics.drawRGB that blends and keeps to the clip also in MicroEmulator (see blend). */
	public static void drawRGB(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] pixels = rgb;
		if (offset != 0 || scan != w) {
			pixels = new int[w * h];
			for (int row = 0; row < h; row++) {
				System.arraycopy(rgb, offset + row * scan, pixels, row * w, w);
			}
		}
		g.drawImage(Image.createRGBImage(pixels, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawPixels(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		drawRGB(g, rgb, offset, scan, x, y, w, h, alpha);
	}

	// ---- blended fills (ARGB; the alpha blends)

	public static void setAlphaColor(int argb) {
		alphaColor = argb;
	}

	public static void setColor(int argb) {
		alphaColor = argb;
	}

	public static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
		blend(g, x, y, w, h, alphaColor, alphaColor, Graphics.TOP);
	}

	public static void fillBox(Graphics g, int x, int y, int w, int h) {
		blend(g, x, y, w, h, alphaColor, alphaColor, Graphics.TOP);
	}

	/**
	 * Gradient fill from c1 to c2; side is the MIDP anchor constant of the edge c2 lies on
	 * (TOP 16: c1 at the bottom, LEFT 4 / RIGHT 8: a horizontal fade toward that side).
	 */
	public static void fillRect(int x, int y, int w, int h, int c1, int c2, int side) {
		blend(target(), x, y, w, h, c1, c2, side);
	}

	public static void fillAlpha(int x, int y, int w, int h, int c1, int c2, int side) {
		blend(target(), x, y, w, h, c1, c2, side);
	}

	public static void fillGradient(int x, int y, int w, int h, int c1, int c2, int side) {
		blend(target(), x, y, w, h, c1, c2, side);
	}

	// Builds one line of the gradient as an ARGB image and draws it across the area: drawImage
	// blends and keeps to the clip on the phone and in MicroEmulator, where drawRGB onto a
	// mutable image overwrites the pixels (no blending, no clip).
	private static void blend(Graphics g, int x, int y, int w, int h, int c1, int c2, int side) {
		if (w <= 0 || h <= 0) {
			return;
		}
		boolean across = side == Graphics.LEFT || side == Graphics.RIGHT;
		boolean toEnd = side == Graphics.RIGHT || side == Graphics.BOTTOM;
		int length = across ? w : h;
		int[] strip = new int[length];
		for (int i = 0; i < length; i++) {
			int t = length > 1 ? i * 256 / (length - 1) : 0;
			strip[i] = mix(c1, c2, toEnd ? t : 256 - t);
		}
		Image image = Image.createRGBImage(strip, across ? length : 1, across ? 1 : length, true);
		for (int i = across ? h : w; --i >= 0;) {
			g.drawImage(image, across ? x : x + i, across ? y + i : y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// c1 moved t/256 of the way to c2, channel by channel
	private static int mix(int c1, int c2, int t) {
		int c = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = c1 >>> shift & 0xff;
			int b = c2 >>> shift & 0xff;
			c |= (a + (b - a) * t / 256) << shift;
		}
		return c;
	}

	// ---- archives

	/** Reads the whole archive at path; its entries are then read by index until flush(). */
	public static void openResource(String path) {
		try {
			DataInputStream in = new DataInputStream(MathUtil.class.getResourceAsStream(path));
			int count = in.readInt();
			entryStart = new int[count + 1];
			for (int i = 0; i < count; i++) {
				entryStart[i + 1] = entryStart[i] + in.readInt();
			}
			archive = new byte[entryStart[count]];
			in.readFully(archive);
			in.close();
		} catch (Exception e) {
			System.err.println("cannot read archive " + path + ": " + e);
			archive = null;
			entryStart = null;
		}
	}

	public static void loadPack(String path) {
		openResource(path);
	}

	public static void loadResources(String path) {
		openResource(path);
	}

	/** Opens the sound set; entry 0 is the content type of the sound entries. */
	public static void loadSet(String path) {
		openResource(path);
		byte[] type = loadBytes(0);
		soundType = text(type, 0, type.length);
	}

	public static void flush() {
		archive = null;
		entryStart = null;
	}

	public static void releaseBuffers() {
		flush();
	}

	public static byte[] loadBytes(int i) {
		int length = entryStart[i + 1] - entryStart[i];
		byte[] bytes = new byte[length];
		System.arraycopy(archive, entryStart[i], bytes, 0, length);
		return bytes;
	}

	public static int[] loadIntArray(int i) {
		int[] values = new int[(entryStart[i + 1] - entryStart[i]) / 4];
		for (int k = 0; k < values.length; k++) {
			values[k] = readInt(archive, entryStart[i] + k * 4);
		}
		return values;
	}

	public static short[] loadShortArray(int i) {
		short[] values = new short[(entryStart[i + 1] - entryStart[i]) / 2];
		for (int k = 0; k < values.length; k++) {
			values[k] = readShort(archive, entryStart[i] + k * 2);
		}
		return values;
	}

	/**
	 * Loads text pack n of the text archive into the string table: u16 first id, u16 count, then
	 * count x (u16 length, UTF-8 bytes). Later packs overwrite only their own ids. The archive
	 * open before stays open.
	 */
	public static void openResource(String path, int n) {
		byte[] openArchive = archive;
		int[] openStarts = entryStart;
		openResource(path);
		byte[] pack = loadBytes(n);
		archive = openArchive;
		entryStart = openStarts;

		int first = readShort(pack, 0) & 0xffff;
		int count = readShort(pack, 2) & 0xffff;
		if (texts == null || texts.length < first + count) {
			String[] grown = new String[first + count];
			if (texts != null) {
				System.arraycopy(texts, 0, grown, 0, texts.length);
			}
			texts = grown;
		}
		int at = 4;
		for (int k = 0; k < count; k++) {
			int length = readShort(pack, at) & 0xffff;
			texts[first + k] = text(pack, at + 2, length);
			at += 2 + length;
		}
		pendingKeys = new int[] {n};
	}

	/** Level switch (level n-1 is being loaded or torn down): makes text pack n current. */
	public static void setScreen(int n) {
		openResource("/EN", n);
	}

	/** The string with this id, "" when there is none. */
	public static String getText(int id) {
		if (texts == null || id < 0 || id >= texts.length || texts[id] == null) {
			return "";
		}
		return texts[id];
	}

	private static String text(byte[] bytes, int offset, int length) {
		try {
			return new String(bytes, offset, length, encoding);
		} catch (Exception e) {
			return new String(bytes, offset, length);
		}
	}

	/** Layer n starts from zero: its values (the caller sizes the array) are cleared. */
	public static void loadLayer(int n) {
		int[] values = layerData[n];
		for (int i = 0; i < values.length; i++) {
			values[i] = 0;
		}
	}

	/** Plain decimal; languageId (the language number, 10) asks for no other digit style here. */
	public static String formatNumber(int value, int style) {
		return String.valueOf(value);
	}

	// ---- record store: one record per name

	public static byte[] readRecord(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(store);
		}
	}

	/** Creates or overwrites the record; null (no record loaded yet) writes nothing. */
	public static void writeRecord(String name, byte[] data) {
		if (data == null) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/** SaveState asks for data it has not loaded (reads give -1, writes are dropped): says so. */
	public static void ensureInit() {
		System.err.println("SaveState: no record or snapshot loaded yet");
	}

	/** Log hook for bad script data (the callers build no message). */
	public static void reportError() {
		new Exception("script data error").printStackTrace();
	}

	// ---- bytes (little-endian)

	public static byte readByte(byte[] data, int at) {
		return data[at];
	}

	public static short readShort(byte[] data, int at) {
		return (short) (data[at] & 0xff | data[at + 1] << 8);
	}

	public static int readInt(byte[] data, int at) {
		return data[at] & 0xff | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | data[at + 3] << 24;
	}

	public static void writeByte(byte[] data, int at, int value) {
		data[at] = (byte) value;
	}

	public static void writeShort(byte[] data, int at, int value) {
		data[at] = (byte) value;
		data[at + 1] = (byte) (value >> 8);
	}

	// ---- numbers

	/** v, but not below min. */
	public static int clamp(int v, int min) {
		return v < min ? min : v;
	}

	public static boolean sameSign(int a, int b) {
		return (a ^ b) >= 0;
	}

	/** Fixed point (x256) to pixels. */
	public static int toPixels(int v) {
		return v >> 8;
	}

	/** Sine of a (256 = a full turn, 64 = a right angle), times 256. */
	public static int sin(int a) {
		return (int) (Math.sin(a * Math.PI / 128) * 256);
	}

	public static int random() {
		return random.nextInt();
	}

	/** Random in [a, b). */
	public static int randomRange(int a, int b) {
		return a + random.nextInt(b - a);
	}

	public static int randomInRange(int a, int b) {
		return a + random.nextInt(b - a);
	}
}
