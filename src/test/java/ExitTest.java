/*
 * Checks that choosing Exit from the menu hands control back to MicroEmulator's Launcher and
 * leaves no music player, instead of ending the JVM.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest
{
	@Test
	public void exitEndsTheMidletAndNotTheJvm() throws Exception
	{
		GameCanvas canvas = Host.start();
		// Up from the first item wraps round to Exit.
		canvas.keyPressed(-1);
		canvas.keyPressed(-5);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		assertNull(Host.player());
	}
}
