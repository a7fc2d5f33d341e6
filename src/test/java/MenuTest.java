/*
 * Checks the menu right after MyMidlet starts: the canvas is current at 240x320 in state 16, and
 * the sound item toggles soundMode.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		canvas = Host.start();
	}

	@Test
	public void theMidletShowsTheCanvasInTheMenu()
	{
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MyMidlet);
		assertSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
		assertEquals(16, GameCanvas.state);
		assertEquals(240, GameCanvas.screenWidth);
		assertEquals(320, GameCanvas.screenHeight);
	}

	@Test
	public void soundOffStartsNoPlayerAndOnPlaysTheTitle() throws Exception
	{
		canvas.keyPressed(-2);
		canvas.keyPressed(-2);
		canvas.keyPressed(-5);
		assertEquals(0, GameCanvas.soundMode);
		assertNull(Host.player());
		// The half-second wait shows that no player starts late after sound is turned off.
		Thread.sleep(500);
		assertNull(Host.player());

		canvas.keyPressed(-5);
		assertEquals(1, GameCanvas.soundMode);
		// The player may appear only after a delay, so the test polls for up to five seconds until
		// it reports STARTED.
		assertTrue(Host.waitFor(() -> {
			try
			{
				return Host.player() != null && Host.player().getState() == Player.STARTED;
			}
			catch (Exception e)
			{
				return false;
			}
		}));
	}
}
