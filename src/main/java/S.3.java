import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet
{
	private static d screen;
	public static Display display;

	public S ()
	{
		this.display = Display.getDisplay(this);

		try
		{
			this.screen = new d(this);
			this.screen.thread.start();
		}
		catch (Exception e) { e.printStackTrace(); }
		
	}

	public final void startApp ()
	{
		this.display.setCurrent(this.screen);
		this.screen.paused = false;
	}

	public final void pauseApp ()
	{
		this.screen.hideNotify();

		// Tells the platform this MIDlet is now paused.
		this.notifyPaused();
		this.screen.paused = true;
	}

	public final void destroyApp (boolean cond)
	{
		// Null when construction threw, so the shutdown call is skipped.
		if (this.screen != null)
		{
			screen.shutdown();
		}
		this.screen = null;

		if (this.display != null)
		{
			this.display.setCurrent(null);
		}
		this.display = null;

		// Tells the platform this MIDlet is now destroyed.
		this.notifyDestroyed();
	}
}
