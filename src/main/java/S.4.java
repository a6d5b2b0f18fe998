import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S  extends MIDlet {
	private static MainCanvas canvas;
	private static Display display;

	public S() {
		display = Display.getDisplay(this);

		try {
			// If this throws, the exception is only printed and canvas stays null; destroyApp
			// checks for that.
			canvas = new MainCanvas(this);
			
					canvas.worker.start();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public final void startApp() {
		display.setCurrent(canvas);
		MainCanvas.paused = false;
	}

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		MainCanvas.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.shutdown();
		}

		canvas = null;

		if (display != null) {
			display.setCurrent(null);
		}

		display = null;

		// Reported last, after shutdown and clearing both fields.
		notifyDestroyed();
	}
}
