import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the one GameCanvas, shows it and starts its frame thread.
 */
public class GloftBRBO extends MIDlet {
	public static GloftBRBO instance;
	private GameCanvas canvas;
	private boolean destroyed;

	public GloftBRBO() {
		// GameScreens reads the application properties through this in its static fields.
		instance = this;
	}

	protected void startApp() {
		// The canvas and its frame thread are created only on the first start. Later starts only
		// show the same canvas again, so one frame thread ever runs.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else
			Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	/**
	 * Ends the frame loop; the loop's own call after it finishes finds the MIDlet destroyed.
	 */
	protected void destroyApp(boolean unconditional) {
		// The loop calls this again when it finishes, so a second call must not notify twice.
		if (destroyed)
			return;
		destroyed = true;
		GameCanvas.pauseFlags &= ~1;
		GameCanvas.stopSound();
		notifyDestroyed();
	}
}
