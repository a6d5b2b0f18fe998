import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

    private static GameScreen canvas;
    public static Display display;

    public S() {
        display = Display.getDisplay(this);

        // Failures here are only printed, so canvas may stay null afterwards.
        try {
            canvas = new GameScreen(this);
            GameScreen.gameThread.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startApp() {
        // On a resume the canvas is still current; setting it again makes the emulator send
        // hideNotify after showNotify, which would leave the game loop idle.
        if (display.getCurrent() != canvas)
            display.setCurrent(canvas);
        GameScreen.hidden = false;
    }

    public final void pauseApp() {
        if(canvas != null)
            canvas.hideNotify();

        notifyPaused();
        GameScreen.hidden = true;
    }

    public final void destroyApp(boolean unconditional) {
        // Cleanup is skipped when construction failed and canvas was never set.
        if(canvas != null)
        	GameScreen.shutdown();

        canvas = null;

        if(display != null)
        	display.setCurrent(null);

        display = null;

        notifyDestroyed();
    }
}
