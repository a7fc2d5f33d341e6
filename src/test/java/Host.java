/*
 * Runs the game inside MicroEmulator's headless host for the tests. start() boots MyMidlet and
 * waits for its GameCanvas. hide() takes the canvas off the display and builds an off-screen
 * 240x320 Graphics, so that each frame() paints exactly one tick. The reflection helpers read
 * private game fields, such as MusicPlayer's static player. hide() must run before frame(),
 * because screen stays null until then.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MyMidlet in MicroEmulator's Headless host, once for each test JVM. */
final class Host
{
	static GameCanvas start() throws Exception
	{
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "MyMidlet"});
		// Polls every 100 ms, for up to five seconds, until the MIDlet has shown its GameCanvas.
		for (int i = 0; i < 50 && !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas); i++)
			Thread.sleep(100);
		return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Polls for up to five seconds. */
	static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		// Checks once more after the loop, so a condition that became true during the last sleep
		// still returns true.
		return done.getAsBoolean();
	}

	/**
	 * Takes the canvas off the display, so that its own thread paints it no more and each frame()
	 * is one tick of the game.
	 */
	static void hide() throws InterruptedException
	{
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form(""));
		// The pause gives the canvas's own paint thread time to stop before tests start stepping
		// frames themselves.
		Thread.sleep(300);
		screen = Image.createImage(240, 320).getGraphics();
	}

	private static Graphics screen;

	static void frame(GameCanvas canvas)
	{
		canvas.paint(screen);
	}

	/** The right soft key leaves a game at once, with the music stopped. */
	static void quitsToTheMenu(GameCanvas canvas) throws Exception
	{
		canvas.keyPressed(-7);
		frame(canvas);
		org.junit.Assert.assertEquals(16, GameCanvas.state);
		org.junit.Assert.assertNull(player());
	}

	/** A private field of the game's, made readable and writable */
	static java.lang.reflect.Field reflect(Class<?> owner, String name) throws Exception
	{
		java.lang.reflect.Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object field(Object owner, String name) throws Exception
	{
		return reflect(owner.getClass(), name).get(owner);
	}

	static Player player() throws Exception
	{
		return (Player) reflect(MusicPlayer.class, "player").get(null);
	}
}
