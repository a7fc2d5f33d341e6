/*
 * Drives the game screen as a state machine. A background thread repaints every 100 ms, and
 * paint() switches on the static state to draw the menu, the rolls game, the map game or the end
 * screens. Key presses fill a shared key array that the games poll through isPressed, while the
 * menu reads UP, DOWN and FIRE itself. Picking a game stores its state in game, so that state 13
 * can build the next level of the same kind, and either game goes back to the menu by setting
 * state 16.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start. It holds the state that paint() switches on, the keys held down and the
 * menu, and hands each frame to the game that runs: 16 menu, 11 rolls, 12 map, 13 level cleared,
 * 14 game over, 18 all levels cleared.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * These statics are shared with the game classes. state is written both through setState and
	 * directly, and screenWidth and screenHeight hold real values only after the constructor has
	 * run.
	 */
	public static int soundMode = 1,level = 1,screenWidth = 0,screenHeight = 0,score = 0,bonus = 0,state = 16;
	/**
	 * Key indices: 8 is the right soft key, 11-20 are the keys 0-9.
	 */
	private static boolean[] keys = new boolean[21];
	/**
	 * selected indexes this array, and index 2 gets On or Off appended when it is drawn.
	 */
	private static String[] menuItems = {"Rolls","Map","Sound: ","Exit"};
	private MIDlet midlet = null;
	private MusicPlayer musicPlayer = null;
	private GameScene gameScene = null;
	/**
	 * Built on each map start and each map level-up, and null before the first one, so state 12
	 * must only be set after it exists.
	 */
	private GameScreen gameScreen = null;
	/**
	 * game is the state of the game last picked, 11 or 12: the one that state 13 goes on with.
	 */
	private int selected = 0,game = 11;

	/**
	 * Full-screen mode is set before the size is read, so screenWidth and screenHeight cover the
	 * whole display.
	 */
	public GameCanvas(MIDlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		this.musicPlayer = new MusicPlayer(this);
		this.gameScene = new GameScene(this);
		// The thread starts last, so the first paint already finds musicPlayer and gameScene
		// built.
		new Thread(this).start();
	}

	/** Ten frames a second */
	public void run()
	{
		while (true)
		{
			repaint();
			// serviceRepaints waits until paint has run, so each frame finishes before the sleep
			// and frames never queue up.
			serviceRepaints();
			try {Thread.sleep(100);} catch (InterruptedException e) {}
		}
	}

	protected void paint(Graphics g)
	{
		switch (state)
		{
			case 16:
				this.musicPlayer.playTitle();
				clear(g);
				for (int i=0;i<4;i++)
				{
					g.setColor(i == this.selected ? 0xffff00 : 0xffffff);
					// Rows are 24 px apart starting at y 110, and the selected row is yellow with
					// a leading marker.
					drawText(g,(i == this.selected ? "> " : "  ")+menuItems[i]+(i == 2 ? (soundMode == 1 ? "On" : "Off") : ""),70,110+i*24,0,1);
				}
				break;
			case 11:
				this.gameScene.render(g);
				break;
			case 12:
				this.gameScreen.drawGame(g);
				// Key 8 may have left the game during this frame.
				if (state == 12)
				{
					// gameOver is tested first, so a frame that both fills the meter and finishes
					// the goal animation ends as game over.
					if (this.gameScreen.gameOver) {setState(14);}
					else if (this.gameScreen.levelComplete) {setState(level < 3 ? 13 : 18);}
				}
				break;
			case 13:
				// State 13 lasts one paint: it raises level, rebuilds the last picked game at the
				// new level and returns to it.
				level++;
				if (this.game == 11) {this.gameScene.reset();}
				else {this.gameScreen = new GameScreen(this,screenWidth,screenHeight,1,level);}
				setState(this.game);
				break;
			case 14:
			case 18:
				clear(g);
				g.setColor(0xffffff);
				drawText(g,state == 14 ? "Game over" : "Well done",70,110,0,1);
				drawText(g,"Level "+level,70,134,0,1);
				// The score line appears only after the rolls game.
				if (this.game == 11) {drawText(g,"Score "+score,70,158,0,1);}
				break;
		}
	}

	private static void clear(Graphics g)
	{
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0x000000);
		g.fillRect(0,0,screenWidth,screenHeight);
	}

	protected void keyPressed(int keyCode)
	{
		int k = keyIndex(keyCode);
		if (k >= 0) {keys[k] = true;}
		if (state == 16)
		{
			int action = getGameAction(keyCode);
			// Adding 3 modulo 4 steps up with wrap-around, so UP on row 0 selects row 3.
			if (action == UP) {this.selected = (this.selected+3)%4;}
			else if (action == DOWN) {this.selected = (this.selected+1)%4;}
			else if (action == FIRE) {pick();}
		}
		else if (state == 14 || state == 18)
		{
			MusicPlayer.stopPlayer();
			setState(16);
			// Any key on an end screen returns to the menu, and refresh drops the held key so the
			// next state does not read it.
			refresh();
		}
		else if (state == 12)
		{
			this.gameScreen.setDirection(keyCode);
		}
	}

	protected void keyReleased(int keyCode)
	{
		int k = keyIndex(keyCode);
		if (k >= 0) {keys[k] = false;}
		// Releasing any key clears the map movement, so the player moves only while a direction
		// key is held.
		if (state == 12) {this.gameScreen.reset();}
	}

	/** The menu item under the selection */
	private void pick()
	{
		switch (this.selected)
		{
			case 0:
				level = 1;
				this.gameScene.reset();
				startGame(11);
				break;
			case 1:
				level = 1;
				this.gameScreen = new GameScreen(this,screenWidth,screenHeight,1,level);
				startGame(12);
				break;
			case 2:
				// 1 - soundMode flips between 1 and 0.
				soundMode = 1-soundMode;
				if (soundMode == 0) {MusicPlayer.stopPlayer();}
				break;
			case 3:
				MusicPlayer.stopPlayer();
				((MyMidlet)this.midlet).destroyApp(true);
				break;
		}
	}

	private void startGame(int s)
	{
		MusicPlayer.stopPlayer();
		this.musicPlayer.playCurrent();
		// game is stored before the state changes so that state 13 later continues this same game.
		this.game = s;
		setState(s);
		refresh();
	}

	private static int keyIndex(int keyCode)
	{
		if (keyCode == -7) {return 8;}
		// Keypad codes are consecutive, so KEY_NUM0 maps to 11 and KEY_NUM9 to 20, the last index
		// of keys.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {return 11+keyCode-KEY_NUM0;}
		return -1;
	}

	public static boolean isPressed(int k)
	{
		return keys[k];
	}

	/** A hit or a change of state uses up the keys held */
	public static void refresh()
	{
		for (int i=0;i<keys.length;i++) {keys[i] = false;}
	}

	public static void setState(int s)
	{
		state = s;
	}

	/** Draws s in the small system font; anchor 0 stands for TOP|LEFT. */
	public static void drawText(Graphics g,String s,int x,int y,int anchor,int font)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		// Any anchor other than 0 is passed through unchanged.
		g.drawString(s,x,y,anchor == 0 ? Graphics.TOP|Graphics.LEFT : anchor);
	}

	/** The right soft key's label, drawn last in each game frame */
	public static void drawOverlay(Graphics g)
	{
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0xffffff);
		drawText(g,"Menu",screenWidth-2,screenHeight-2,Graphics.RIGHT|Graphics.BOTTOM,1);
	}
}
