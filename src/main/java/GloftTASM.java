/*
 * Builds one GameScreen on first start, forwards resume and pause to it as show and hide
 * notifications, and saves player state before shutting it down on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTASM extends MIDlet
 {
public static GloftTASM instance;
private static GameScreen canvas;

public GloftTASM()
 {
	instance = this;
 }

public final void startApp()
 {
	// startApp runs again after each pause, so the screen is built only on the first call.
	if(canvas == null)
	 {
		canvas = new GameScreen(this, Display.getDisplay(this));
		canvas.init();
	 }
	canvas.showNotify();
 }

public final void pauseApp()
 {
	canvas.hideNotify();
 }

public final void destroyApp(boolean unconditional)
 {
	SaveState.savePlayerState(true);
	if(canvas != null)
	 {
		canvas.shutdown();
	 }
 }
 }
