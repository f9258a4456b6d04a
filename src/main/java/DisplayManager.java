import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * One-time display setup once the boot data is loaded: the MIDlet's current screen (the game
 * canvas) is in full-screen mode and the screen graphics draw over the whole width x height.
 */
public final class DisplayManager {
	public static void setup(GloftTASM midlet, Graphics g, int width, int height) {
		Displayable current = Display.getDisplay(midlet).getCurrent();
		if (current instanceof Canvas) {
			((Canvas) current).setFullScreenMode(true);
		}
		if (g != null) {
			g.setClip(0, 0, width, height);
		}
	}
}
