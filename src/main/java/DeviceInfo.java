import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Platform facts, the device screen (state 13), the sound switch and the tile-layer builder.
 *
 * Stand-in: the device screen and main-menu item 66 led to a phone operator's online service,
 * which does not exist here. isAvailable() says so (false), the device screen only shows its
 * message under a drawn logo until select or back is pressed, and performAction() just vibrates
 * the phone.
 */
public final class DeviceInfo {
	private static String message;
	private static int messageOffset;

	/** MIDP 2.0 phones of this kind have two soft keys; the game reads them as keys -6 and -7. */
	public static boolean hasSoftKeys() {
		return true;
	}

	public static boolean hasTouch() {
		return MathUtil.mainInstance.hasPointerEvents();
	}

	public static boolean supportsTouch() {
		return MathUtil.mainInstance.hasPointerEvents();
	}

	/** The online service is not available (see the top). */
	public static boolean isAvailable() {
		return false;
	}

	/** Key groups the device screen answers: 25 select and 26 back lead back to the main menu. */
	public static boolean isKeyMapped(int group) {
		return group == 25 || group == 26;
	}

	public static void performAction() {
		Display.getDisplay(MathUtil.midlet).vibrate(300);
	}

	/** The device screen's message, drawn offset pixels below its line by drawLogo. */
	public static void showMessage(String text, int offset) {
		message = text;
		messageOffset = offset;
	}

	/** Paints the device screen: a logo and the message under it. */
	public static void drawLogo(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.fillRoundRect(70, 100, 100, 60, 20, 20);
		g.setColor(0xcc0000);
		g.fillRoundRect(78, 108, 84, 44, 14, 14);
		g.setColor(0xffffff);
		g.fillArc(104, 114, 32, 32, 0, 360);
		if (message != null) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString(message, 120, 190 + messageOffset, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** The sound switch: off stops every sound and keeps new ones silent. */
	public static void setSoundEnabled(boolean on) {
		SoundManager.setEnabled(on);
	}

	/** Called with the sound count (48) before the sounds load: the number of sound slots. */
	public static void setVolume(int count) {
		SoundManager.setCount(count);
	}

	/** Master volume in percent. */
	public static void setSpeed(int percent) {
		SoundManager.setMasterVolume(percent);
	}

	/** Draws img if there is one; returns whether it drew. */
	public static boolean drawIcon(Graphics g, Image img, int x, int y, int anchor) {
		if (img == null) {
			return false;
		}
		g.drawImage(img, x, y, anchor);
		return true;
	}

	/** The view size tile layers are drawn into; the other two values are not needed by box tiles. */
	public static void setClip(int viewWidth, int viewHeight, int unused1, int unused2) {
		AnimatedSprite.viewWidth = viewWidth;
		AnimatedSprite.viewHeight = viewHeight;
	}

	/**
	 * Builds tile layer id (/8, see src/build/MakeData.java): main = u16 cols, u16 rows, one tileset frame per cell
	 * (255 empty); aux = per-cell flags (bit 0 mirror), may be empty; extra = empty or u16 parallax
	 * percent. Cells are tileSize pixels square. The last three values are not needed by box tiles.
	 */
	public static void drawTile(int id, byte[] extra, byte[] main, byte[] aux, Sprite tileset,
			int unused1, int tileSize, int unused2, int unused3) {
		int cols = MathUtil.readShort(main, 0) & 0xffff;
		int rows = MathUtil.readShort(main, 2) & 0xffff;
		byte[] cells = new byte[cols * rows];
		System.arraycopy(main, 4, cells, 0, cells.length);
		AnimatedSprite.layerCells[id] = cells;
		AnimatedSprite.layerFlags[id] = aux != null && aux.length > 0 ? aux : null;
		AnimatedSprite.layerCols[id] = cols;
		AnimatedSprite.layerRows[id] = rows;
		AnimatedSprite.layerTile[id] = tileSize;
		AnimatedSprite.layerParallax[id] = extra != null && extra.length >= 2 ? MathUtil.readShort(extra, 0) & 0xffff : 100;
		AnimatedSprite.layerTileset[id] = tileset;
		AnimatedSprite.layerX[id] = 0;
		AnimatedSprite.layerY[id] = 0;
	}

	/** Frees tile layer id. */
	public static void reset(int id) {
		AnimatedSprite.layerCells[id] = null;
		AnimatedSprite.layerFlags[id] = null;
		AnimatedSprite.layerTileset[id] = null;
		AnimatedSprite.layerCols[id] = 0;
		AnimatedSprite.layerRows[id] = 0;
		AnimatedSprite.layerX[id] = 0;
		AnimatedSprite.layerY[id] = 0;
	}
}
