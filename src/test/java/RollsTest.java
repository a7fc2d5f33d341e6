/*
 * Plays the Rolls game frame by frame on the hidden canvas. It reads the gameScene's walkers
 * Vector to see where each roll is on its path. Every test picks Rolls from the menu and steps
 * past level 1's 20 intro frames. The tests then check hits per lane, clearing all six levels,
 * game over by misses, and quitting.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RollsTest
{
	private static GameCanvas canvas;
	private static Vector walkers;

	@BeforeClass
	public static void start() throws Exception
	{
		canvas = Host.start();
		Host.hide();
		walkers = (Vector) Host.field(Host.field(canvas, "gameScene"), "walkers");
	}

	/** From the menu, Rolls: level 1 after its 20 intro frames */
	@Before
	public void pickRolls()
	{
		GameCanvas.state = 16;
		canvas.keyPressed(-5);
		assertEquals(11, GameCanvas.state);
		for (int i = 0; i < 20; i++)
			Host.frame(canvas);
	}

	private static boolean inZone(int walker)
	{
		Walker w = (Walker) walkers.elementAt(walker);
		// A walker counts as in the hit zone while the Y of its current path point is from 269 to
		// 297 inclusive.
		return w.pathY[w.pathIndex] >= 269 && w.pathY[w.pathIndex] <= 297;
	}

	@Test
	public void aHitScoresOnlyWithTheKeyOfItsOwnLane()
	{
		// Holding key 5 while walker 0 reaches the zone must not score, while key 4 pressed in the
		// zone scores one and starts its animation.
		canvas.keyPressed(GameCanvas.KEY_NUM5);
		while (!inZone(0))
			Host.frame(canvas);
		assertEquals(0, GameCanvas.score);
		canvas.keyReleased(GameCanvas.KEY_NUM5);
		canvas.keyPressed(GameCanvas.KEY_NUM4);
		Host.frame(canvas);
		assertEquals(1, GameCanvas.score);
		assertTrue(((Walker) walkers.elementAt(0)).animating);
	}

	@Test
	public void fiftyHitsClearEachLevelAndLevelSixEndsWellDone()
	{
		// The farthest the fourth roll gets on each level: it only comes down on levels 4 and 6.
		int[] fourthRoll = new int[7];
		for (int frames = 0; GameCanvas.state != 18 && GameCanvas.state != 14 && frames < 5000; frames++)
		{
			fourthRoll[GameCanvas.level] = Math.max(fourthRoll[GameCanvas.level], ((Walker) walkers.elementAt(3)).pathIndex);
			// With all three lane keys pressed every frame, the game is expected to reach state 18
			// with no game over.
			canvas.keyPressed(GameCanvas.KEY_NUM4);
			canvas.keyPressed(GameCanvas.KEY_NUM5);
			canvas.keyPressed(GameCanvas.KEY_NUM6);
			Host.frame(canvas);
		}
		assertEquals(18, GameCanvas.state);
		assertEquals(6, GameCanvas.level);
		assertEquals(50, GameCanvas.score);
		assertArrayEquals(new boolean[] {false, false, false, true, false, true},
			new boolean[] {fourthRoll[1] > 0, fourthRoll[2] > 0, fourthRoll[3] > 0, fourthRoll[4] > 0, fourthRoll[5] > 0, fourthRoll[6] > 0});
	}

	@Test
	public void missesEndTheGameAndAnyKeyReturnsToTheTitle() throws Exception
	{
		// With no key pressed, rolls go by unhit until the game ends in state 14.
		while (GameCanvas.state == 11)
			Host.frame(canvas);
		assertEquals(14, GameCanvas.state);
		assertEquals(0, GameCanvas.score);
		canvas.keyPressed(GameCanvas.KEY_NUM1);
		assertEquals(16, GameCanvas.state);
		Host.frame(canvas);
		assertEquals(Player.STARTED, Host.player().getState());
	}

	@Test
	public void levelSixAllowsFiveMisses() throws Exception
	{
		GameCanvas.level = 5;
		// Level 5 together with state 13 makes the next frame start level 6.
		GameCanvas.state = 13;
		Host.frame(canvas);
		assertEquals(6, GameCanvas.level);
		while (GameCanvas.state == 11)
			Host.frame(canvas);
		assertEquals(14, GameCanvas.state);
		assertEquals(5, Host.field(Host.field(canvas, "gameScene"), "cycles"));
	}

	@Test
	public void theRightSoftKeyQuitsToTheMenu() throws Exception
	{
		Host.quitsToTheMenu(canvas);
	}
}
