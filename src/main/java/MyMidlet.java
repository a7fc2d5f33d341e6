import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMidlet extends MIDlet 
{
	// Control variables
	private Display display = null;
	private GameCanvas gameCanvas = null;

	/** Create the MIDlet object */
	public MyMidlet()
	{
    display = Display.getDisplay(this);
    gameCanvas = new GameCanvas(this);
	}

	/** Start this MIDlet */
	protected void startApp()
	{
		// The same canvas is set on every start, so resuming after pauseApp keeps its game state.
		display.setCurrent(gameCanvas);
	}
		
	/** Pause this MIDlet*/
	protected void pauseApp()
	{
	}

	/** Exit this MIDlet*/
	protected void destroyApp(boolean unconditional)
	{
		this.notifyDestroyed();
	}

}
