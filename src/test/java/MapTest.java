/*
 * Plays the Map game frame by frame. Class setup starts the host, hides the canvas and presses -2,
 * so that -5 on the menu picks Map. Each test then restarts level 1 with the player settled on the
 * floor. Positions and the meter are read through reflection on gameScreen and GameScreen's
 * statics, and each Host.frame call is one tick.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest
{
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		canvas = Host.start();
		Host.hide();
		canvas.keyPressed(-2);
	}

	/** From the menu, Map: level 1, stepped until the player has fallen onto the floor */
	@Before
	public void pickMap() throws Exception
	{
		// Forcing the menu state lets each test start a new game wherever the previous test left
		// off.
		GameCanvas.state = 16;
		canvas.keyPressed(-5);
		assertEquals(12, GameCanvas.state);
		assertEquals("50", GameScreen.timeText);
		// Steps at most 100 frames, until the player's map Y reaches 440.
		for (int i = 0; i < 100 && playerY() < 440; i++)
			Host.frame(canvas);
	}

	private static int get(String field) throws Exception
	{
		return (Integer) Host.field(Host.field(canvas, "gameScreen"), field);
	}

	private static int playerX() throws Exception
	{
		return get("scrollX") + get("playerOffsetX");
	}

	private static int playerY() throws Exception
	{
		return get("scrollY") + get("playerOffsetY");
	}

	@Test
	public void walkingRightMovesThePlayerAndScrollsTheView() throws Exception
	{
		canvas.keyPressed(-4);
		for (int i = 0; i < 10; i++)
			Host.frame(canvas);
		assertEquals(80 + 160, playerX());
		assertTrue(get("scrollX") > 0);
		canvas.keyReleased(-4);
		Host.frame(canvas);
		assertEquals(80 + 160, playerX());
	}

	@Test
	public void anItemChangesTheMeterOnce() throws Exception
	{
		// Walks right, left and right for four frames each, counting frames in which the meter
		// fell. Exactly one drop of 18 to 20 means the item acted only once.
		int drops = 0, dropped = 0;
		for (int key : new int[] {-4, -3, -4})
		{
			canvas.keyPressed(key);
			for (int i = 0; i < 4; i++)
			{
				int meter = GameScreen.score;
				Host.frame(canvas);
				if (GameScreen.score < meter)
				{
					drops++;
					dropped = meter - GameScreen.score;
				}
			}
			canvas.keyReleased(key);
		}
		assertEquals(1, drops);
		assertTrue(dropped >= 18 && dropped <= 20);
	}

	@Test
	public void eachGoalLeadsToTheNextLevelAndTheThirdToWellDone() throws Exception
	{
		int[] levels = new int[4];
		for (int frames = 0; GameCanvas.state == 12 && frames < 1000; frames++)
		{
			// The goals of levels 1 and 2 lie to the right; level 3's is below its start.
			if (GameCanvas.level < 3)
				canvas.keyPressed(-4);
			levels[GameCanvas.level]++;
			Host.frame(canvas);
			// State 13 is the step between levels, and one more frame moves into the next level.
			if (GameCanvas.state == 13)
				Host.frame(canvas);
		}
		assertEquals(18, GameCanvas.state);
		assertEquals(3, GameCanvas.level);
		assertTrue(levels[1] > 15 && levels[2] > 15 && levels[3] > 15);
	}

	@Test
	public void theMeterAndTheTimerEndTheGame() throws Exception
	{
		for (int i = 0; i < 1000 && GameCanvas.state == 12; i++)
			Host.frame(canvas);
		assertEquals(14, GameCanvas.state);
		assertTrue(GameScreen.score >= 100);
		assertNotEquals("00", GameScreen.timeText);

		pickMap();
		// Setting timeLeft to 1 makes the timer run out within a few frames, while the meter is
		// still below 100.
		Host.reflect(GameScreen.class, "timeLeft").set(Host.field(canvas, "gameScreen"), 1);
		for (int i = 0; i < 12 && GameCanvas.state == 12; i++)
			Host.frame(canvas);
		assertEquals(14, GameCanvas.state);
		assertEquals("00", GameScreen.timeText);
		assertTrue(GameScreen.score < 100);
	}

	/** Level 3's lower-right bar area, while the bars blink: the meter rises 4 more there than beside it */
	@Test
	public void theLowerRightBarOfLevelThreeRaisesTheMeter() throws Exception
	{
		GameCanvas.level = 2;
		GameCanvas.state = 13;
		Host.frame(canvas);
		assertEquals(3, GameCanvas.level);
		int[] rise = new int[2];
		for (int i = 0; i < 2; i++)
		{
			Host.reflect(GameScreen.class, "blinking").set(Host.field(canvas, "gameScreen"), true);
			Host.reflect(GameScreen.class, "scrollX").set(null, 300);
			// The two runs differ only in the player's map X: 300 + 90 = 390 in the bar area and
			// 300 + 110 = 410 beside it.
			Host.reflect(GameScreen.class, "playerOffsetX").set(null, 90 + 20 * i);
			Host.reflect(GameScreen.class, "scrollY").set(null, 300);
			Host.reflect(GameScreen.class, "playerOffsetY").set(null, 160);
			int meter = GameScreen.score;
			Host.frame(canvas);
			rise[i] = GameScreen.score - meter;
		}
		assertEquals(4, rise[0] - rise[1]);
	}

	@Test
	public void theRightSoftKeyQuitsToTheMenu() throws Exception
	{
		Host.quitsToTheMenu(canvas);
	}
}
