import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet or font read from a sprite entry (palette sets, frames, animations, points; the
 * layout is in the header of src/build/MakeData.java). Frames are flat boxes filled with entry 1
 * of the current palette.
 * Text is drawn with the MIDP Font in that same colour; a backslash followed by a digit inside a
 * string switches to that palette for the rest of the string and is not drawn.
 * The callers reach the same operation under several names (setPalette/setPaletteIndex/...,
 * draw/drawFrame/paint/..., drawString/drawText/drawLabel, drawWrapped/drawWrappedText).
 */
public final class Sprite {
	/** Pixels between two wrapped lines (what the callers read through getCharWidth). */
	private static final int LINE_GAP = 2;

	/** Set by the loader before the first build; entries are decoded in place, so it stays unused here. */
	public static byte[] sharedBuffer;
	/** The two scratch pixel buffers handed out by framePixels/getFrameData and otherBuffer. */
	private static int[] bufferA;
	private static int[] bufferB;
	/** Scratch pixels for translucent boxes. */
	private static int[] blend;
	private static Font font;
	/** Last wrapText result, kept while the same text is wrapped again every frame. */
	private static String wrappedText;
	private static int wrappedWidth;
	private static int wrappedHeight;
	private static short[] wrappedLines;

	/** Bit 16384: frames are drawn at half their alpha. */
	public int flags;
	/** [set][palette][entry] ARGB. */
	public int[][][] palettes;
	/** [palette][frame] ARGB pixels of each box (palette set 0). */
	public int[][][] pixelData;
	/** The entry the sprite was read from. */
	public byte[] rawData;

	/** Per frame: width, height, offset x, offset y, alpha. */
	private int[][] frames;
	private int[][] animationFrames;
	private int[][] animTimes;
	/** Point i is (points[2i], points[2i+1]). */
	private short[] points;
	private boolean flip;
	private int paletteSet;
	private int palette;
	/** Animation a new AnimatedSprite on this sprite starts with. */
	int startAnim;
	int startFrame;
	int startLoops = -1;
	/** Alpha given to copies made by addFrame, per slot. */
	private int[] copyAlpha = {255};
	/** Frame changed by setOffset(x, y) and setScale. */
	private int editFrame;
	/** Text drawn by the next drawLabel instead of its argument. */
	private String label;
	private int pos;

	public Sprite() {
	}

	public void load(byte[] data, int offset) {
		rawData = data;
		pos = offset;
		palettes = new int[][][] {readPalettes(data)};
		frames = new int[readU16(data)][];
		for (int f = 0; f < frames.length; f++) {
			frames[f] = new int[] {readS16(data), readS16(data), readS16(data), readS16(data), 255};
		}
		int count = readU16(data);
		animationFrames = new int[count][];
		animTimes = new int[count][];
		for (int a = 0; a < count; a++) {
			int n = data[pos++] & 0xff;
			animationFrames[a] = new int[n];
			animTimes[a] = new int[n];
			for (int i = 0; i < n; i++) {
				animationFrames[a][i] = readU16(data);
				animTimes[a][i] = readU16(data);
			}
		}
		points = new short[readU16(data) * 2];
		for (int i = 0; i < points.length; i++) {
			points[i] = (short) readS16(data);
		}
		pixelData = null;
		buildPalette(0);
	}

	/** Reads a palette set (same form as the palette part of a sprite entry) into set target. */
	public void load(int target, byte[] data) {
		pos = 0;
		int[][] set = readPalettes(data);
		if (target >= palettes.length) {
			int[][][] grown = new int[target + 1][][];
			for (int i = 0; i < grown.length; i++) {
				grown[i] = i < palettes.length ? palettes[i] : palettes[0];
			}
			palettes = grown;
		}
		palettes[target] = set;
	}

	private int[][] readPalettes(byte[] data) {
		int[][] set = new int[data[pos++] & 0xff][];
		for (int p = 0; p < set.length; p++) {
			int[] entries = set[p] = new int[data[pos++] & 0xff];
			for (int i = 0; i < entries.length; i++, pos += 4) {
				entries[i] = MathUtil.readInt(data, pos);
			}
		}
		return set;
	}

	private int readU16(byte[] data) {
		return readS16(data) & 0xffff;
	}

	private int readS16(byte[] data) {
		int v = MathUtil.readShort(data, pos);
		pos += 2;
		return v;
	}

	/** The char map of the fonts (pack /2); text goes through the MIDP Font, which needs none. */
	public void setData(short[] map) {
	}

	public Object getFrames() {
		return frames;
	}

	// ---- palettes and pixel data

	public int getPaletteCount() {
		return palettes[0].length;
	}

	/** Palette to becomes a copy of palette from (set 0). */
	public void copyPalette(int from, int to) {
		int[] src = palettes[0][from];
		int[] copy = new int[src.length];
		System.arraycopy(src, 0, copy, 0, src.length);
		putPalette(to, copy);
	}

	/** Palette to becomes palette from itself, so later edits of either show in both (set 0). */
	public void mapPalette(int from, int to) {
		putPalette(to, palettes[0][from]);
	}

	private void putPalette(int index, int[] entries) {
		int[][] set = palettes[0];
		if (index >= set.length) {
			int[][] grown = new int[index + 1][];
			System.arraycopy(set, 0, grown, 0, set.length);
			for (int i = set.length; i < index; i++) {
				grown[i] = set[0];
			}
			palettes[0] = set = grown;
		}
		set[index] = entries;
	}

	/** Drops the pixel data; the next build makes it again from the palettes. */
	public void clearCache() {
		pixelData = null;
	}

	/** Builds the pixel data of palette pal (what the loader does for each palette bit of its mask). */
	public void setOffset(int pal, int unused1, int unused2, int unused3) {
		buildPalette(pal);
	}

	/** Builds the pixel data of every palette. */
	public void prepare() {
		for (int p = 0; p < palettes[0].length; p++) {
			buildPalette(p);
		}
	}

	/** Builds the pixel data of every palette and, with dropSource, forgets the source entry. */
	public void buildImages(boolean dropSource) {
		prepare();
		if (dropSource) {
			rawData = null;
		}
	}

	public void release() {
		pixelData = null;
		rawData = null;
	}

	/** Makes the missing pixel arrays of palette p; arrays already there (maybe edited) are kept. */
	private void buildPalette(int p) {
		int count = palettes[0].length;
		if (pixelData == null || pixelData.length < count) {
			int[][][] grown = new int[count][][];
			if (pixelData != null) {
				System.arraycopy(pixelData, 0, grown, 0, pixelData.length);
			}
			pixelData = grown;
		}
		int[][] pixels = pixelData[p];
		if (pixels == null || pixels.length < frames.length) {
			int[][] grown = new int[frames.length][];
			if (pixels != null) {
				System.arraycopy(pixels, 0, grown, 0, pixels.length);
			}
			pixelData[p] = pixels = grown;
		}
		int argb = palettes[0][p][1];
		for (int f = 0; f < frames.length; f++) {
			if (pixels[f] == null) {
				int[] box = pixels[f] = new int[frames[f][0] * frames[f][1]];
				int colour = withAlpha(argb, frames[f][4]);
				for (int i = 0; i < box.length; i++) {
					box[i] = colour;
				}
			}
		}
	}

	private static int withAlpha(int argb, int alpha) {
		return ((argb >>> 24) * alpha / 255) << 24 | (argb & 0xffffff);
	}

	/** The current palette's fill colour. */
	private int colour(int pal) {
		int[][] set = palettes[paletteSet < palettes.length ? paletteSet : 0];
		return set[pal >= 0 && pal < set.length ? pal : 0][1];
	}

	// ---- the current palette (text style) and flip

	public void setPalette(int pal) {
		palette = pal;
	}

	public void setPaletteIndex(int pal) {
		palette = pal;
	}

	public void setPlayback(int pal) {
		palette = pal;
	}

	public void setCurrentFrame(int pal) {
		palette = pal;
	}

	public void setFont(int pal) {
		palette = pal;
	}

	/** One argument: the palette (soft-key labels, the alternate tilesets built with palette 1). */
	public void setAnimation(int pal) {
		palette = pal;
	}

	/** Draws with palette pal of palette set set (the third argument repeats pal in the only call). */
	public void setPaletteFrames(int set, int pal, int unused) {
		paletteSet = set;
		palette = pal;
	}

	public void setFlip(boolean b) {
		flip = b;
	}

	public void setFlipped(boolean b) {
		flip = b;
	}

	public void resetStyle() {
		palette = 0;
		label = null;
	}

	// ---- frames and animations

	/** Two arguments: the animation (and loop count) an AnimatedSprite made on this sprite starts with. */
	public void setAnimation(int anim, int loops) {
		startAnim = anim;
		startFrame = 0;
		startLoops = loops;
	}

	public void playAnimation(int anim, int frame, int loops, int unused) {
		startAnim = anim;
		startFrame = frame;
		startLoops = loops;
	}

	/** Alpha (0..255) of the copies addFrame(slot, ...) makes from now on. */
	public void setAlpha(int slot, int alpha) {
		if (slot >= copyAlpha.length) {
			int[] grown = new int[slot + 1];
			System.arraycopy(copyAlpha, 0, grown, 0, copyAlpha.length);
			for (int i = copyAlpha.length; i <= slot; i++) {
				grown[i] = 255;
			}
			copyAlpha = grown;
		}
		copyAlpha[slot] = alpha;
	}

	/** Appends a copy of frame with the alpha of slot; returns the new frame's index. */
	public int addFrame(int slot, int frame) {
		int[] src = frames[frame];
		int[][] grown = new int[frames.length + 1][];
		System.arraycopy(frames, 0, grown, 0, frames.length);
		grown[frames.length] = new int[] {src[0], src[1], src[2], src[3],
				src[4] * (slot < copyAlpha.length ? copyAlpha[slot] : 255) / 255};
		frames = grown;
		return frames.length - 1;
	}

	/** addFrame(slot, f) for f = first..last; with anim >= 0 the copies are appended to that animation. */
	public void addFrameRange(int slot, int first, int last, int anim) {
		for (int f = first; f <= last; f++) {
			int copy = addFrame(slot, f);
			if (anim >= 0) {
				int n = animationFrames[anim].length;
				int[] fs = new int[n + 1];
				int[] ts = new int[n + 1];
				System.arraycopy(animationFrames[anim], 0, fs, 0, n);
				System.arraycopy(animTimes[anim], 0, ts, 0, n);
				fs[n] = copy;
				ts[n] = n > 0 ? ts[n - 1] : 100;
				animationFrames[anim] = fs;
				animTimes[anim] = ts;
			}
		}
	}

	/** Selects the frame setOffset(x, y) and setScale change. */
	public void setImage(int frame) {
		editFrame = frame;
	}

	public void setVisible(int frame) {
		editFrame = frame;
	}

	public void setOffset(int x, int y) {
		frames[editFrame][2] = x;
		frames[editFrame][3] = y;
	}

	/** Grows the selected frame's box by dw x dh pixels. */
	public void setScale(int dw, int dh) {
		frames[editFrame][0] += dw;
		frames[editFrame][1] += dh;
	}

	/** Frame shown at step index of animation anim (steps count on round the loop). */
	public int findFrame(int anim, int index) {
		return animationFrames[anim][index % animationFrames[anim].length];
	}

	int getAnimationCount() {
		return animationFrames.length;
	}

	int getAnimationLength(int anim) {
		return animationFrames[anim].length;
	}

	int getFrameTime(int anim, int index) {
		return animTimes[anim][index];
	}

	public int frameWidth(int frame) {
		return frames[frame][0];
	}

	public int frameHeight(int frame) {
		return frames[frame][1];
	}

	public int getFrameWidth(int frame) {
		return frames[frame][0];
	}

	public int getFrameHeight(int frame) {
		return frames[frame][1];
	}

	/** The mirror flags (bit 0 horizontal, bit 1 vertical) a frame is drawn with under drawFlags. */
	public int getVariant(int anim, int index, int drawFlags) {
		return (drawFlags & 3) ^ (flip ? 1 : 0);
	}

	/** The pixels of frame in palette pal, mirrored by variant, in a shared buffer (see otherBuffer). */
	public int[] getFrameData(int frame, int pal, int variant) {
		buildPalette(pal);
		int[] src = pixelData[pal][frame];
		int w = frames[frame][0];
		int h = frames[frame][1];
		if (bufferA == null || bufferA.length < w * h) {
			allocBuffers(w * h);
		}
		int[] out = bufferA;
		for (int y = 0; y < h; y++) {
			int from = ((variant & 2) != 0 ? h - 1 - y : y) * w;
			for (int x = 0; x < w; x++) {
				out[y * w + x] = src[from + ((variant & 1) != 0 ? w - 1 - x : x)];
			}
		}
		return out;
	}

	public int[] framePixels(int frame) {
		return getFrameData(frame, palette < palettes[0].length ? palette : 0, flip ? 1 : 0);
	}

	/** The scratch buffer that is not buf (both hold at least a 240 x 80 band). */
	public static int[] otherBuffer(int[] buf) {
		if (bufferA == null) {
			allocBuffers(240 * 80);
		}
		return buf == bufferA ? bufferB : bufferA;
	}

	public static int[] spareBuffer(int[] buf) {
		return otherBuffer(buf);
	}

	/** Both buffers get the same size, so what is copied from one always fits in the other. */
	private static void allocBuffers(int size) {
		if (size < 240 * 80) {
			size = 240 * 80;
		}
		bufferA = new int[size];
		bufferB = new int[size];
	}

	/**
	 * Fills out with point index in 1/256 px, as unit positions are (x mirrored when bit 0 of
	 * mirror or the flip is set); null if there is none.
	 */
	public Object findPoint(int index, int mirror, int[] out) {
		if (index * 2 + 1 >= points.length) {
			return null;
		}
		out[0] = (((mirror & 1) != 0) != flip ? -points[index * 2] : points[index * 2]) << 8;
		out[1] = points[index * 2 + 1] << 8;
		return out;
	}

	// ---- frame drawing: (g, frame, mirror flags, x, y, anchor)

	public void drawAt(Graphics g, int frame, int x, int y, int anchor) {
		paintBox(g, frame, 0, x, y, anchor, 100);
	}

	public void draw(Graphics g, int frame, int mirror, int x, int y, int anchor) {
		paintBox(g, frame, mirror, x, y, anchor, 100);
	}

	public void drawFrame(Graphics g, int frame, int mirror, int x, int y, int anchor) {
		paintBox(g, frame, mirror, x, y, anchor, 100);
	}

	public void paint(Graphics g, int frame, int mirror, int x, int y, int anchor) {
		paintBox(g, frame, mirror, x, y, anchor, 100);
	}

	public void paintFrame(Graphics g, int frame, int mirror, int x, int y, int anchor) {
		paintBox(g, frame, mirror, x, y, anchor, 100);
	}

	/** The frame with its box and offset scaled to size percent. */
	public void drawScaledFrame(Graphics g, int frame, int mirror, int x, int y, int anchor, int size) {
		paintBox(g, frame, mirror, x, y, anchor, size);
	}

	/**
	 * The box w x h has its top-left at (x + ox, y + oy); a mirrored box lies on the other side of
	 * (x, y). The anchor then moves the box as MIDP anchors do.
	 */
	private void paintBox(Graphics g, int frame, int mirror, int x, int y, int anchor, int size) {
		int[] box = frames[frame];
		int w = box[0] * size / 100;
		int h = box[1] * size / 100;
		int ox = box[2] * size / 100;
		int oy = box[3] * size / 100;
		x = ((mirror & 1) != 0) != flip ? x - ox - w : x + ox;
		y = (mirror & 2) != 0 ? y - oy - h : y + oy;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		int argb = colour(palette);
		int alpha = (argb >>> 24) * box[4] / 255;
		if ((flags & 16384) != 0) {
			alpha >>= 1;
		}
		if (alpha == 0 || w <= 0 || h <= 0) {
			return;
		}
		if (alpha == 255) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		// Only the part inside the clip is blended.
		int left = Math.max(x, g.getClipX());
		int top = Math.max(y, g.getClipY());
		w = Math.min(x + w, g.getClipX() + g.getClipWidth()) - left;
		h = Math.min(y + h, g.getClipY() + g.getClipHeight()) - top;
		if (w <= 0 || h <= 0) {
			return;
		}
		if (blend == null || blend.length < w * h) {
			blend = new int[w * h];
		}
		argb = alpha << 24 | (argb & 0xffffff);
		for (int i = 0; i < w * h; i++) {
			blend[i] = argb;
		}
		g.drawRGB(blend, 0, w, left, top, w, h, true);
	}

	/** Frees the scratch pixels of translucent boxes. */
	public static void resetEffects() {
		blend = null;
	}

	// ---- text

	private static Font font() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
		return font;
	}

	public int getLineHeight() {
		return font().getHeight();
	}

	/** The gap between wrapped lines (a line step is getLineHeight() + getCharWidth()). */
	public int getCharWidth() {
		return LINE_GAP;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawRun(g, s, 0, s.length(), x, y, anchor, palette);
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawRun(g, s, 0, s.length(), x, y, anchor, palette);
	}

	/** The next drawLabel draws s instead of its own argument. */
	public void setText(String s) {
		label = s;
	}

	public void drawLabel(Graphics g, String s, int x, int y, int anchor) {
		if (label != null) {
			s = label;
			label = null;
		}
		drawRun(g, s, 0, s.length(), x, y, anchor, palette);
	}

	/** Forgets the last wrap result. */
	public static void resetLayout() {
		wrappedText = null;
		wrappedLines = null;
	}

	private static boolean isEscape(String s, int i) {
		return s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
	}

	/** Start of the line after one that ends at end: a space or newline there is the break itself. */
	private static int nextLine(String s, int end) {
		return end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
	}

	private static int textWidth(String s, int start, int end) {
		Font f = font();
		int w = 0;
		for (int i = start; i < end; i++) {
			if (isEscape(s, i)) {
				i++;
			} else {
				w += f.charWidth(s.charAt(i));
			}
		}
		return w;
	}

	/** Draws s[start, end) with palette pal; returns the palette in force at the end. */
	private int drawRun(Graphics g, String s, int start, int end, int x, int y, int anchor, int pal) {
		Font f = font();
		int w = textWidth(s, start, end);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f.getHeight();
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= f.getBaselinePosition();
		}
		g.setFont(f);
		int i = start;
		while (i < end) {
			int j = i;
			while (j < end && !isEscape(s, j)) {
				j++;
			}
			if (j > i) {
				g.setColor(colour(pal));
				g.drawSubstring(s, i, j - i, x, y, Graphics.TOP | Graphics.LEFT);
				x += f.substringWidth(s, i, j - i);
			}
			if (j < end) {
				pal = s.charAt(j + 1) - '0';
				j += 2;
			}
			i = j;
		}
		return pal;
	}

	/**
	 * Breaks text into lines at most width pixels wide (at spaces where it can, and at every '\n';
	 * with maxHeight > 0 only the lines that fit in it are kept). Returns {lineCount, end1, end2,
	 * ...}: endK is the offset just past line K's last character; line K+1 starts there, after the
	 * space or newline that broke it.
	 */
	public short[] wrapText(String text, int width, int maxHeight) {
		if (text.equals(wrappedText) && width == wrappedWidth && maxHeight == wrappedHeight) {
			return wrappedLines;
		}
		Font f = font();
		int step = getLineHeight() + LINE_GAP;
		short[] lines = new short[9];
		int count = 0;
		int length = text.length();
		int start = 0;
		while (start < length && (maxHeight <= 0 || (count + 1) * step - LINE_GAP <= maxHeight)) {
			int w = 0;
			int space = -1;
			int end = start;
			while (end < length) {
				char c = text.charAt(end);
				if (c == '\n') {
					break;
				}
				if (isEscape(text, end)) {
					end += 2;
					continue;
				}
				int cw = f.charWidth(c);
				if (w + cw > width && end > start) {
					if (space > start) {
						end = space;
					}
					break;
				}
				if (c == ' ') {
					space = end;
				}
				w += cw;
				end++;
			}
			if (++count >= lines.length) {
				short[] grown = new short[lines.length * 2];
				System.arraycopy(lines, 0, grown, 0, lines.length);
				lines = grown;
			}
			lines[count] = (short) end;
			start = nextLine(text, end);
		}
		lines[0] = (short) count;
		wrappedText = text;
		wrappedWidth = width;
		wrappedHeight = maxHeight;
		wrappedLines = lines;
		return lines;
	}

	/**
	 * Draws lines first .. first+count-1 of a wrapText result. The anchor's vertical part places
	 * the whole block; its horizontal part aligns each line on x.
	 */
	public void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
		int last = count < lines[0] - first ? first + count : lines[0];
		if (first >= last) {
			return;
		}
		int step = getLineHeight() + LINE_GAP;
		int height = (last - first) * step - LINE_GAP;
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
		int pal = palette;
		int start = 0;
		for (int i = 0; i < last; i++) {
			int end = Math.min(lines[i + 1], text.length());
			if (i >= first) {
				pal = drawRun(g, text, start, end, x, y, anchor, pal);
				y += step;
			} else {
				for (int k = start; k < end; k++) {
					if (isEscape(text, k)) {
						pal = text.charAt(++k) - '0';
					}
				}
			}
			start = nextLine(text, end);
		}
	}

	public void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor) {
		drawWrapped(g, text, lines, x, y, first, count, anchor);
	}
}
