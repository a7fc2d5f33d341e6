/*
 * Runs one screen of the game: each render call draws the background and HUD, then either slides
 * the level-up banner up for 20 calls or, once introTimer reaches 20, moves the Walker objects
 * down their stored paths, resolves walker contacts and key hits, and picks the next GameCanvas
 * state. Walkers 0 to 2 always move and walkers 3 to 5 join on levels 4 and 6; walker j shares
 * roll image and lane j mod 3 with the walker three places away. Score and cycles live here until
 * reset clears them and restarts the intro.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene
{
	private GameCanvas canvas = null;
	private Walker walker = null;
	private Vector walkers = null;
	private Random random = null;
	public Image background = null,levelUpImage = null;
	public Image[] rollImages = new Image[3];
	private int cycles = 0,score = 0;
	/**
	 * Zone boxes as {x, y, width, height}, one thin strip per lane; in render zone 0 answers key
	 * code 15, zone 1 code 16 and zone 2 code 17.
	 */
	private int[][] hitZones = {{30,295,33,2},{98,295,33,2},{176,295,33,2}};
	/**
	 * speed is replaced on every render (6 on level 6, else 5) and is how many path points a
	 * walker advances per frame; introTimer counts intro frames up to 20.
	 */
	private int speed = 3,introTimer = 0;
	public Image prImage = null,hudImage = null,hudFillImage = null;
	private Image fanImage = null,airImage = null,num4Image = null,num5Image = null,num6Image = null;
	
	/**
	 * Frame numbers into prImage, one row per sequence; drawHud steps through a row and treats
	 * entries 15 and 16 of row 1 as cues for the air image.
	 */
	private int[][] rollSequences = {
		{0,1,0,1,2,0,0,3,4,5,6,7,8,9,10,11,0,0,0,1,0,1},
		{0,1,0,1,0,0,12,13,14,15,15,15,15,15,15,15,15,14,13,12,19,18,17,16,16,16,16,16,16,16,16,17,18,19,0,0,0,1,0,1},		// AIR
		{0,1,0,1,0,0,20,20,20,21,21,21,0,0,0,1,0,1},
	};
	
	private int frameIndex = 0,tick = 0,currentRoll = 0,lastRoll = 0,fanFrame = 0,airFrame = 0,digitFrame = 0;
	public Image[] collisionImages = new Image[3];

	/**
	 * Builds six walkers whose paths all end at y 300; walkers 0, 1 and 2 end at x 25, 108 and 190
	 * over lanes 0, 1 and 2, and walkers 3, 4 and 5 at 20, 108 and 185 over the same lanes.
	 */
	public GameScene(GameCanvas canvasRef)
	{
		this.random = new Random();
		this.canvas = canvasRef;
		this.walkers = new Vector();
		for (int i=0;i<6;i++)
		{
			if (i == 0) {this.walker = new Walker(90,153,25,300);this.walkers.addElement(this.walker);}
			else if (i == 1) {this.walker = new Walker(108,98,108,300);this.walkers.addElement(this.walker);}
			else if (i == 2) {this.walker = new Walker(115,128,190,300);this.walkers.addElement(this.walker);}
			else if (i == 3) {this.walker = new Walker(128,66,20,300);this.walkers.addElement(this.walker);}
			else if (i == 4) {this.walker = new Walker(108,11,108,300);this.walkers.addElement(this.walker);}
			else if (i == 5) {this.walker = new Walker(75,41,185,300);this.walkers.addElement(this.walker);}
		}
	}	

	public final void render(Graphics gc)
	{
		try 
		{			
			if (GameCanvas.level == 6) {this.speed = 6;} else {this.speed = 5;}
			if (this.background == null) {this.background = Image.createImage("/INGAME/ingameBG.png");}
			if (this.levelUpImage == null) {this.levelUpImage = Image.createImage("/INGAME/levelUp.png");}
			for (int i=0;i<3;i++)
			{
				if (this.rollImages[i] == null) {this.rollImages[i] = Image.createImage("/INGAME/roll_mat"+i+".png");}
			}
			gc.drawImage(this.background,0,0,Graphics.LEFT|Graphics.TOP);
			drawHud(gc);
			// Until introTimer reaches 20 only the banner is drawn; after that every call runs the
			// play step.
			if (this.introTimer == 20)
			{
				for (int i=0;i<3;i++)
				{
					gc.setClip(0,195,GameCanvas.screenWidth,GameCanvas.screenHeight-195);
					// Because pathIndex grows by speed it can pass pathLength onto entries never
					// filled, which are still 0; such an x becomes -200 so the roll is drawn off
					// screen. With pathLength 147 and speed 5, index 145 moves to 150 and reads
					// entry 150.
					if (((Walker)this.walkers.elementAt(i)).pathX[((Walker)this.walkers.elementAt(i)).pathIndex] == 0) {((Walker)this.walkers.elementAt(i)).pathX[((Walker)this.walkers.elementAt(i)).pathIndex] = -200;}
					if (((Walker)this.walkers.elementAt(i)).pathY[((Walker)this.walkers.elementAt(i)).pathIndex] < 195) {((Walker)this.walkers.elementAt(i)).rollFrame = 0;}
					drawRoll(gc,this.rollImages[i],((Walker)this.walkers.elementAt(i)).pathX[((Walker)this.walkers.elementAt(i)).pathIndex],((Walker)this.walkers.elementAt(i)).pathY[((Walker)this.walkers.elementAt(i)).pathIndex],25,26,((Walker)this.walkers.elementAt(i)).rollFrame);
					// rollFrame is held at 0 above y 195, then climbs to 7 and stays; it steps
					// only on indices divisible by 3, so at speed 5 (0, 5, 10, 15) every third
					// frame and at speed 6 every frame.
					if (((Walker)this.walkers.elementAt(i)).rollFrame < 7)
					{
						if (((Walker)this.walkers.elementAt(i)).pathIndex%3 == 0) {((Walker)this.walkers.elementAt(i)).rollFrame += 1;}
					}						
					else
					{
						((Walker)this.walkers.elementAt(i)).rollFrame = ((Walker)this.walkers.elementAt(i)).rollFrame;
					}
					// A walker past the end of its path restarts at index 0 and counts as one
					// cycle, which feeds the end checks below.
					if (((Walker)this.walkers.elementAt(i)).pathIndex < ((Walker)this.walkers.elementAt(i)).pathLength) {((Walker)this.walkers.elementAt(i)).pathIndex += this.speed;}
					else {((Walker)this.walkers.elementAt(i)).pathIndex = 0;this.cycles += 1;}
					gc.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
				}
				if (GameCanvas.level == 4 || GameCanvas.level == 6)
				{	
					for (int i=3;i<6;i++)
					{
						gc.setClip(0,195,GameCanvas.screenWidth,GameCanvas.screenHeight-195);
						if (((Walker)this.walkers.elementAt(i)).pathX[((Walker)this.walkers.elementAt(i)).pathIndex] == 0) {((Walker)this.walkers.elementAt(i)).pathX[((Walker)this.walkers.elementAt(i)).pathIndex] = -200;}
						if (((Walker)this.walkers.elementAt(i)).pathY[((Walker)this.walkers.elementAt(i)).pathIndex] < 195) {((Walker)this.walkers.elementAt(i)).rollFrame = 0;}
						drawRoll(gc,this.rollImages[i-3],((Walker)this.walkers.elementAt(i)).pathX[((Walker)this.walkers.elementAt(i)).pathIndex],((Walker)this.walkers.elementAt(i)).pathY[((Walker)this.walkers.elementAt(i)).pathIndex],25,26,((Walker)this.walkers.elementAt(i)).rollFrame);
						if (((Walker)this.walkers.elementAt(i)).rollFrame < 7)
						{
							if (((Walker)this.walkers.elementAt(i)).pathIndex%3 == 0) {((Walker)this.walkers.elementAt(i)).rollFrame += 1;}
						}						
						else
						{
							((Walker)this.walkers.elementAt(i)).rollFrame = ((Walker)this.walkers.elementAt(i)).rollFrame;
						}
						if (((Walker)this.walkers.elementAt(i)).pathIndex < ((Walker)this.walkers.elementAt(i)).pathLength) {((Walker)this.walkers.elementAt(i)).pathIndex += this.speed;}
						else {((Walker)this.walkers.elementAt(i)).pathIndex = 0;this.cycles += 1;}
						gc.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
					}
				}	
				// i and j rise together, so this runs three times, pairing walker 0 with 3, 1 with
				// 4 and 2 with 5; when a pair's boxes touch, the later walker restarts its path.
				for (int i=0,j=3;i<3 || j<6;i++,j++)
				{
					if (overlaps(((Walker)this.walkers.elementAt(i)).pathX[((Walker)this.walkers.elementAt(i)).pathIndex],((Walker)this.walkers.elementAt(i)).pathY[((Walker)this.walkers.elementAt(i)).pathIndex],27,17,((Walker)this.walkers.elementAt(j)).pathX[((Walker)this.walkers.elementAt(j)).pathIndex],((Walker)this.walkers.elementAt(j)).pathY[((Walker)this.walkers.elementAt(j)).pathIndex],25,26))
					{
						((Walker)this.walkers.elementAt(j)).pathIndex = 0;
					}
					// These neighbour checks use fixed walker indices, so they repeat on each of
					// the three passes; boxes raised 5 pixels are compared and on contact the
					// higher-numbered walker restarts.
					if (overlaps(((Walker)this.walkers.elementAt(0)).pathX[((Walker)this.walkers.elementAt(0)).pathIndex],((Walker)this.walkers.elementAt(0)).pathY[((Walker)this.walkers.elementAt(0)).pathIndex]-5,27,27,((Walker)this.walkers.elementAt(1)).pathX[((Walker)this.walkers.elementAt(1)).pathIndex],((Walker)this.walkers.elementAt(1)).pathY[((Walker)this.walkers.elementAt(1)).pathIndex]-5,25,36))
					{
						((Walker)this.walkers.elementAt(1)).pathIndex = 0;
					}
					if (overlaps(((Walker)this.walkers.elementAt(1)).pathX[((Walker)this.walkers.elementAt(1)).pathIndex],((Walker)this.walkers.elementAt(1)).pathY[((Walker)this.walkers.elementAt(1)).pathIndex]-5,27,27,((Walker)this.walkers.elementAt(2)).pathX[((Walker)this.walkers.elementAt(2)).pathIndex],((Walker)this.walkers.elementAt(2)).pathY[((Walker)this.walkers.elementAt(2)).pathIndex]-5,25,36))
					{
						((Walker)this.walkers.elementAt(2)).pathIndex = 0;
					}
					if (overlaps(((Walker)this.walkers.elementAt(3)).pathX[((Walker)this.walkers.elementAt(3)).pathIndex],((Walker)this.walkers.elementAt(3)).pathY[((Walker)this.walkers.elementAt(3)).pathIndex]-5,27,27,((Walker)this.walkers.elementAt(4)).pathX[((Walker)this.walkers.elementAt(4)).pathIndex],((Walker)this.walkers.elementAt(4)).pathY[((Walker)this.walkers.elementAt(4)).pathIndex]-5,25,36))
					{
						((Walker)this.walkers.elementAt(4)).pathIndex = 0;
					}
					if (overlaps(((Walker)this.walkers.elementAt(4)).pathX[((Walker)this.walkers.elementAt(4)).pathIndex],((Walker)this.walkers.elementAt(4)).pathY[((Walker)this.walkers.elementAt(4)).pathIndex]-5,27,27,((Walker)this.walkers.elementAt(5)).pathX[((Walker)this.walkers.elementAt(5)).pathIndex],((Walker)this.walkers.elementAt(5)).pathY[((Walker)this.walkers.elementAt(5)).pathIndex]-5,25,36))
					{
						((Walker)this.walkers.elementAt(5)).pathIndex = 0;
					}
				}
				// A hit needs a walker's 25x26 box to touch a zone while that zone's key is
				// pressed in the same frame. With zone y 295 and height 2, the box touches when
				// the walker's y is between 269 and 297.
				for (int i=0;i<3;i++)
				{
					for (int j=0;j<6;j++)
					{
						if (overlaps(((Walker)this.walkers.elementAt(j)).pathX[((Walker)this.walkers.elementAt(j)).pathIndex],((Walker)this.walkers.elementAt(j)).pathY[((Walker)this.walkers.elementAt(j)).pathIndex],25,26,this.hitZones[i][0],this.hitZones[i][1],this.hitZones[i][2],this.hitZones[i][3]))
						{
							// A hit adds one point, starts the walker's collision animation and
							// sends it back to the top of its path.
							if (GameCanvas.isPressed(15) && i == 0)
							{
								score += 1;
								((Walker)this.walkers.elementAt(j)).animating = true;
								GameCanvas.refresh();
								((Walker)this.walkers.elementAt(j)).pathIndex = 0;
							}
							else if (GameCanvas.isPressed(16) && i == 1)
							{
								score += 1;
								((Walker)this.walkers.elementAt(j)).animating = true;
								GameCanvas.refresh();
								((Walker)this.walkers.elementAt(j)).pathIndex = 0;
							}
							else if (GameCanvas.isPressed(17) && i == 2)
							{
								score += 1;
								((Walker)this.walkers.elementAt(j)).animating = true;
								GameCanvas.refresh();
								((Walker)this.walkers.elementAt(j)).pathIndex = 0;
							}
						}
						int lane = ((Walker)this.walkers.elementAt(j)).laneIndex[j];
						{
							Walker wl = (Walker)this.walkers.elementAt(j);
							// Only the last zone pass draws and steps it, once per render.
							if (wl.animating && i == 2)
							{
								// The 74x77 animation sits 20 pixels left of and 77 above the lane
								// box; for lane 0 at (30, 307) that is (10, 230).
								int tx = (wl.laneBounds[lane][0]-20);
								int ty = (wl.laneBounds[lane][1]-77);
								try 
								{
									if (this.collisionImages[0] == null)
									{
										this.collisionImages[0] = Image.createImage("/INGAME/collisionAnim"+0+".png");
										this.collisionImages[1] = Image.createImage("/INGAME/collisionAnim"+1+".png");
										this.collisionImages[2] = Image.createImage("/INGAME/collisionAnim"+2+".png");
									}
									drawFrame(gc,this.collisionImages[lane],tx,ty,74,77,wl.animFrame);
									// After frame 5 it stops.
									if (wl.animFrame < 5) {wl.animFrame += 1;} else {wl.animating = false;wl.animFrame = 0;}
								} catch (IOException e) {e.printStackTrace();}
							}
							
						}
					}
				}				
				gc.setColor(0xffffff);
				GameCanvas.score = this.score;
				GameCanvas.drawText(gc,""+this.score,204,13,Graphics.LEFT|Graphics.TOP,1);
				GameCanvas.drawText(gc,""+this.cycles,152,13,Graphics.LEFT|Graphics.TOP,1);
				GameCanvas.drawText(gc,""+GameCanvas.level,115,13,Graphics.LEFT|Graphics.TOP,1);
				// End checks run in order: key code 8 stops the music and sets state 16; else 50
				// points sets state 13 up to level 5, or clears the bonus and sets state 18 above
				// it; else too many cycles sets state 14.
				if (GameCanvas.isPressed(8))
				{
					MusicPlayer.stopPlayer();
					GameCanvas.state = 16;
					GameCanvas.setState(16);
					GameCanvas.refresh();
				}
				else if (this.score > 49)
				{
					if (GameCanvas.level <= 5)
					{
						GameCanvas.state = 13;
						GameCanvas.setState(13);
						GameCanvas.refresh();
					}
					else
					{
						GameCanvas.bonus = 0;
						GameCanvas.state = 18;
						GameCanvas.setState(18);
						GameCanvas.refresh();
					}
				}
				else if (this.cycles > 4 && GameCanvas.level == 6)
				{
					GameCanvas.state = 14;
					GameCanvas.setState(14);
					GameCanvas.refresh();
				}
				else if (this.cycles > 2 && GameCanvas.level != 6)
				{
					GameCanvas.state = 14;
					GameCanvas.setState(14);
					GameCanvas.refresh();
				}				
			}
			else
			{
				// The banner rises 5 pixels per call: the first intro call draws it at y 235 and
				// the twentieth at 140.
				this.introTimer += 1;
				if (this.prImage == null) {this.prImage = Image.createImage("/INGAME/PR.png");}
				gc.drawImage(this.levelUpImage,GameCanvas.screenWidth/2,240-(this.introTimer*5),Graphics.HCENTER|Graphics.TOP);
			}
			
			GameCanvas.drawOverlay(gc);
		} catch (IOException e) {e.printStackTrace();}
	}	
	
	/**
	 * Clears score, cycles, introTimer and each walker's path position and animation flag;
	 * rollFrame, animFrame, tick and lastRoll keep their values.
	 */
	public final void reset()
	{
		this.frameIndex = 0;
		this.currentRoll = 0;
		this.introTimer = 0;
		this.cycles = 0;
		this.score = 0;
		for (int i=0;i<6;i++)
		{
			((Walker)this.walkers.elementAt(i)).animating = false;
			((Walker)this.walkers.elementAt(i)).pathIndex = 0;
		}
	}
	
	private void drawHud(Graphics gc)
	{
		tick += 1;
		try 
		{
			if (this.hudImage == null) {this.hudImage = Image.createImage("/INGAME/hud.png");}
			if (this.hudFillImage == null) {this.hudFillImage = Image.createImage("/INGAME/hudFillC.png");}
			if (this.fanImage == null) {this.fanImage = Image.createImage("/INGAME/fan.png");}
			if (this.airImage == null) {this.airImage = Image.createImage("/INGAME/air.png");}
			drawFrame(gc,this.hudImage,2,1,37,119,0);
			// The fill shows from y 118 minus twice the score, so each point raises it 2 pixels;
			// at score 0 the clip starts at 118 and at 50 at 18, just under the fill image's top
			// at 17.
			gc.setClip(4,118-(this.score<<1),5,102);
			gc.drawImage(this.hudFillImage,4,17,Graphics.LEFT|Graphics.TOP);
			gc.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
			// fanFrame goes to 1 then 2, so frames 1 and 0 alternate on each call and the counter
			// resets on the second.
			fanFrame += 1;
			if (fanFrame <= 0) {drawFrame(gc,this.fanImage,17,7,16,16,0);}
			else if (fanFrame > 0 && fanFrame < 2) {drawFrame(gc,this.fanImage,17,7,16,16,1);}
			else {drawFrame(gc,this.fanImage,17,7,16,16,0);fanFrame = 0;}
			if (this.prImage == null) {this.prImage = Image.createImage("/INGAME/PR.png");}
			
			if (frameIndex >= this.rollSequences[currentRoll].length)
			{
				drawFrame(gc,this.prImage,79,42,83,127,0);
				frameIndex = 0;tick = 0;currentRoll = Math.abs(random.nextInt()%3);
				// Redraw until the pick differs from the last sequence, so no sequence plays twice
				// in a row.
				while (lastRoll == currentRoll)
				{
					currentRoll = Math.abs(random.nextInt()%rollSequences.length);
					if (currentRoll != lastRoll) {break;}
				}
				lastRoll = currentRoll;
			}
			else
			{
				// Only sequence 1 uses the air image: entry 15 draws it at x 129, entry 16
				// mirrored at x 89; airFrame climbs to 8 and holds while either runs, and any
				// other entry resets it.
				if (currentRoll == 1)
				{
					if (this.rollSequences[currentRoll][frameIndex] == 15)
					{
						drawFrame(gc,this.airImage,129,47,18,44,airFrame);
						if (airFrame < 8) {airFrame += 1;}
					}
					else if (this.rollSequences[currentRoll][frameIndex] == 16)
					{
						// Passing airFrame+1 makes drawFrameReversed show frame airFrame reversed.
						drawFrameReversed(gc,this.airImage,89,47,18,44,airFrame+1);
						if (airFrame < 8) {airFrame += 1;}
					}
					else
					{
						airFrame = 0;
					}
				}
				drawFrame(gc,this.prImage,79,42,83,127,this.rollSequences[currentRoll][frameIndex]);
			}
			
			// During the intro three digit images cycle frames 0 to 4 at x 34, 103 and 180, over
			// the three zones.
			if (this.introTimer < 20)
			{
				if (this.num4Image == null) {this.num4Image = Image.createImage("/INGAME/num4.png");}
				if (this.num5Image == null) {this.num5Image = Image.createImage("/INGAME/num5.png");}
				if (this.num6Image == null) {this.num6Image = Image.createImage("/INGAME/num6.png");}
				drawFrame(gc,this.num4Image,34,285,20,23,digitFrame);
				drawFrame(gc,this.num5Image,103,285,20,23,digitFrame);
				drawFrame(gc,this.num6Image,180,285,20,23,digitFrame);
				if (digitFrame < 4) {digitFrame += 1;} else {digitFrame = 0;}
			}
			
			// frameIndex moves only on even ticks, so most sequence entries stay on screen for two
			// calls.
			if (tick%2 == 0) frameIndex += 1;
		} catch (IOException e) {e.printStackTrace();}
	}
	
	/**
	 * Frame i lies i*w pixels into the strip, so the image is shifted left that much under a 25x28
	 * clip at the walker. While wy+29 is at most 195 the clip is the play band instead.
	 */
	private void drawRoll(Graphics gc,Image whole,int wx,int wy,int w,int h,int i) 
	{
		try 
		{
			if (whole != null)
			{
				if (wy+29 > 195) {gc.setClip(wx,wy,25,28);} else {gc.setClip(0,195,GameCanvas.screenWidth,GameCanvas.screenHeight-195);}
				gc.drawImage(whole,wx-(i*w),wy,Graphics.LEFT|Graphics.TOP);
				gc.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
			}
		} 
		catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Shifts the strip left i*w pixels under a clip one frame wide and h+2 high; with w 83 and i
	 * 3, prImage is drawn at wx-249.
	 */
	private void drawFrame(Graphics g,Image whole,int wx,int wy,int w,int h,int i) 
	{
		try 
		{
			if (whole != null)
			{
				g.setClip(wx,wy,w,h+2);
				g.drawImage(whole,wx-(i*w),wy,Graphics.LEFT|Graphics.TOP);
				g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
			}
		} 
		catch (Exception e) {e.printStackTrace();}
	}
	
	// Draws a frame column by column, one-pixel strips sampled every second source pixel
	private void drawFrameReversed(Graphics gc,Image whole,int wx,int wy,int w,int h,int i) 
	{
		// Screen column wx+x shows source column i*w-x, which is frame i-1 reversed. With w 18 and
		// i 1, wx+1 takes source column 17 and wx+18 takes column 0. The offsets of 9 assume w is
		// 18.
		for (int x=1;x<10;x++)
		{
			gc.setClip(wx+x,wy,1,44);
			gc.drawImage(whole,(wx+x*2)-(i*w),wy,Graphics.LEFT|Graphics.TOP);
			gc.setClip(wx+9+x,wy,1,44);
			gc.drawImage(whole,(wx+(x+9)*2)-(i*w),wy,Graphics.LEFT|Graphics.TOP);
		}
		gc.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
	}
	
	/**
	 * Inclusive box test: edges that only touch count as overlap, so a 10-wide box at x 0 meets
	 * one at x 10.
	 */
	private static boolean overlaps(int srcX,int srcY,int srcW,int srcH,int dstX,int dstY,int dstW,int dstH)
	{
		if (srcX+srcW >= dstX && dstX+dstW >= srcX && srcY+srcH >= dstY && dstY+dstH >= srcY)
		{
			return true;
		}
		return false;
	}
}
