/*
 * Runs one level of the map game. The constructor sets up the level's solid tiles, checkpoints and
 * start position, and then each frame moves the player by the current direction flag, queues
 * sprites and HUD bars on the TileMapEngine and paints the queue. Position is split into a screen
 * offset (playerOffsetX/Y) and a view scroll (scrollX/Y), and their sum is the world position that
 * every test uses. score is a meter that some pickups lower and that contact, bars and other
 * pickups raise. The meter and a countdown set gameOver, the goal animation sets levelComplete,
 * and GameCanvas reads both after each drawGame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   
    /**
     * The engine holds the map, images and draw queue. drawGame fills the queue, paints it, clears
     * it and only then scrolls the view.
     */
    private TileMapEngine engine;

   
    /**
     * Static so that loadLevel and the movement code can read the canvas size. Each new GameScreen
     * overwrites it.
     */
    public static GameCanvas canvas;
    public static int screenWidth, screenHeight;
    /**
     * Assigned at the end of the constructor from layoutMode, and setDirection compares incoming
     * key codes against them.
     */
    private static int keyActionA, keyActionB, keyUpCode, keyDownCode, keyLeftCode, keyRightCode;
    private static int layoutMode = 0;

  
    /**
     * Selects the data block in the constructor and the branch taken in drawLevel.
     */
    private int levelNumber;
    /**
     * Written by setDirection and cleared by reset. drawGame acts on the first true flag in the
     * order up, down, left, right.
     */
    private boolean moveLeft = false, moveRight = false, moveUp = false, moveDown = false;

    private static int lastTile;                  // last map tile checked by collision logic
  
    public static int score = 100;                        // meter value; reaching 100 ends the game
    private int[] solidTiles;                    // tile indices that block movement

 
    /**
     * World position of the view's top-left corner. Adding playerOffsetX/Y gives the player's
     * world point used by every collision, area and pickup test.
     */
    private static int scrollX, scrollY;
    /**
     * Player position relative to the view. The constructor overwrites these starting values for
     * every level.
     */
    private static int playerOffsetX = 8, playerOffsetY = -20;
    private static int facing;                  // 0 = right, 1 = left

   
    /**
     * Counts frames for the running animation. It wraps after 999 on levels 1 and 3 and after 10
     * on level 2.
     */
    private int frameTick;
    /**
     * Position in an animFrames row. It starts at 3, the first drawn entry, and wraps back there.
     */
    private int frameIndex = 3;
    /**
     * Row 0 is used while idle and row 1 while moving, as chosen by the animRow that drawGame
     * passes.
     */
    private byte[][] animFrames;

   
    /**
     * Both limits are world pixels and are the same for all three levels.
     */
    private int rightLimit;
  
    private int bottomLimit;

    
    /**
     * Offsets from the player's world point at which tiles are sampled: right and left for walls,
     * up for the ceiling, down for the ground.
     */
    private int probeRightX = 25, probeUpY = -25, probeLeftX = -20, probeDownY = 10;

    // ─── Images ──────────────────────────────────────────────────────
    static Image imageLevel;
    static Image imageHud;
    static Image imageMeter;

    // ─── Timing / state ──────────────────────────────────────────────
    private int ticksPerSecond = 0;
    /**
     * An item whose flag equals emptyMarker is still drawn, and setting takenMarker hides it and
     * stops its pickup from counting again.
     */
    private byte emptyMarker = 0;                
    private byte takenMarker  = 1;               

    // ─── Collectible flags ───────────────────────────────────────────
    private byte item1Taken = 0;
    /**
     * Each flag is one item slot, and the same slot sits at different coordinates on each level.
     */
    private byte item2Taken = 0;
    private byte item3Taken = 0;
    private byte item4Taken = 0;
    private byte item5Taken = 0;
    private byte item6Taken = 0;
    private byte item7Taken = 0;

    // ─── Oscillating offset (level 2) ────────────────────────────────
    private int bobOffset      = 40;
    private boolean bobDirection = false;

    
    /**
     * GameCanvas reads this after each drawGame and switches to state 14 when it is set.
     */
    boolean gameOver = false;

  
    /**
     * Cycles 0 to 3 and is the frame passed to every queueBar call of the timed bars.
     */
    private int animIndex = 0;
    /**
     * blinking and blinkTimer make the on/off cycle of the timed bars, advanced at the end of
     * drawLevel.
     */
    private boolean blinking   = false;
    private int blinkTimer     = 0;

    
    /**
     * checkpointIndex picks the checkpoints row to draw, and checkpointTick counts frames between
     * rows.
     */
    private int checkpointIndex = 0;
    private int[][] checkpoints;
    private int checkpointTick = 0;
    /**
     * GameCanvas reads this after each drawGame and moves to state 13, or 18 on the last level.
     */
    boolean levelComplete = false;
    private boolean atGoal = false;

   
    /**
     * Counts frames toward the next decrement of timeLeft, and timeText holds timeLeft padded to
     * two digits.
     */
    private int secondTimer = 0;
    private int timeLeft    = 50;
    static String timeText  = "50";

   
    /**
     * Static, so its value carries over into the next GameScreen. Every landing sets it to -4.
     */
    private static int fallTick;

   
    private int hudFrame    = 0;


    /**
     * The static position, scroll and score fields outlive any one scene, so they are reset here
     * first. Then come the per-level data, the level load, and the key map. Each stage catches its
     * own exceptions, so a failure is printed and construction continues.
     */
    public GameScreen(GameCanvas gc, int w, int h, int mode, int levelNum) {
        // Set first because loadLevel reads the canvas size through it.
        canvas = gc;
        engine   = new TileMapEngine();

        // layoutMode is set to 1 here before the switch below reads it, so the case 1 key codes
        // are the ones used.
        layoutMode   = 1;
        screenWidth     = w;
        screenHeight    = h;
        levelNumber     = levelNum;
       
        // Rightward moves need world x below 485, and downward moves need world y below 492.
        rightLimit   = 485;
        bottomLimit  = 492;

        engine.mapTiles=null;
        try {
           
            timeText  = "50";
            timeLeft        = 50;
            // Play starts at 0; the field's 100 only holds before any scene is built.
            score           = 0;
            playerOffsetX   = 30;
            playerOffsetY   = 30;
            scrollX    = 0;
            scrollY    = 0;
            facing          = 0;
            gameOver          = false;

            // Each level block sets the clock speed, start position, animation rows, solid tiles
            // and goal checkpoints.
            if (levelNumber == 1) {
                // The countdown drops only when secondTimer exceeds this, so a value of 10 gives
                // one step per 11 frames and the 50-step clock runs 550 frames.
                ticksPerSecond = 10;
                playerOffsetX   = 80;
                playerOffsetY   = 30;
                animFrames = new byte[][]{
                    {0, 0, 8, 1, 1, 1},
                    {0, 0, 8, 0, 1, 2}
                };
                solidTiles = new int[]{
                    192, 193, 194, 195, 196, 197, 198, 199, 200, 201,
                    204, 206, 207, 209, 225, 226, 227, 228, 229, 230,
                    231, 234, 235, 236, 238, 241
                };
                // Each checkpoint row is {x, y, sprite}, shown in order once the player is in the
                // goal area.
                checkpoints = new int[][]{
                   
                    {460, 434, 0}, {461, 434, 0}, {462, 434, 0},
                    {464, 444, 6}, {464, 452, 7}
                };
                // Runs before loadLevel below allocates the new level.
                System.gc();

            } else if (levelNumber == 2) {
                ticksPerSecond = 10;
                playerOffsetX   = 150;
                
                // Level 2 starts with the view scrolled 150 px right.
                scrollX    = 150;
                // Passes the starting scroll to the engine so its view agrees with scrollX from
                // the start.
                engine.scrollView(scrollX, scrollY);
                animFrames = new byte[][]{
                    {0, 0, 8, 1, 1, 1},
                    {0, 0, 8, 0, 1, 2}
                };
                // The same list as levels 1 and 3, plus tiles 224 and 240.
                solidTiles = new int[]{
                    192, 193, 194, 195, 196, 197, 198, 199, 200, 201,
                    204, 206, 207, 209, 224, 225, 226, 227, 228, 229,
                    230, 231, 234, 235, 236, 238, 240, 241
                };
                checkpoints = new int[][]{
                   
                    {426, 422, 0}, {428, 440, 0}, {430, 455, 0},
                    {445, 470, 6}, {445, 470, 7}
                };
                System.gc();

            } else if (levelNumber == 3) {
                // A value of 15 gives one countdown step per 16 frames, so level 3's clock runs
                // 800 frames instead of 550.
                ticksPerSecond = 15;
                playerOffsetX   = 80;
                playerOffsetY   = 30;
                animFrames = new byte[][]{
                    {0, 0, 8, 1, 1, 1},
                    {0, 0, 8, 0, 1, 2}
                };
                solidTiles = new int[]{
                    192, 193, 194, 195, 196, 197, 198, 199, 200, 201,
                    204, 206, 207, 209, 225, 226, 227, 228, 229, 230,
                    231, 234, 235, 236, 238, 241
                };
                // Level 3's goal lies on the left, so these rows sit near x 43 to 55, inside the
                // goal box tested in drawLevel.
                checkpoints = new int[][]{
                    {55, 300, 0},  {50, 310, 0},  {48, 312, 0},
                    {43, 330, 6},  {43, 331, 7}
                };
                System.gc();
            }

        } catch (Exception e) {
            // A failure here leaves the remaining fields at their defaults, and construction still
            // goes on to load the level.
            System.out.println(" exception in inItGameOne" + e);
        }

        try {
            System.gc();
            loadLevel(levelNumber);
            // Runs only after loadLevel, so the first render sees the loaded map.
            engine.renderView(0, 0);
        } catch (Exception e) {
            System.out.println("Exception in load images " + e);
        }

        switch (layoutMode) {
            case 1:
                keyActionA   = -6;
                keyActionB   = -7;
                keyUpCode    = -1;
                keyDownCode  = -2;
                keyLeftCode  = -3;
                keyRightCode = -4;
                break;
            case 2:
                keyActionA   = -22;
                keyActionB   = -21;
                keyUpCode    = -1;
                keyDownCode  = -6;
                keyLeftCode  = -2;
                keyRightCode = -5;
                break;
            case 3:
                keyActionA   = -7;
                keyActionB   = -8;
                keyUpCode    = -1;
                keyDownCode  = -2;
                keyLeftCode  = -3;
                keyRightCode = -4;
                break;
        }
    }

    /**
     * Runs on every key release and from isSolidAbove on a wall hit, so it ends any move in
     * progress.
     */
    final void reset() {
        moveDown  = false;
        moveUp    = false;
        moveRight = false;
        moveLeft  = false;
    }

    final void setDirection(int keyCode) {
        // Action keys never change direction. The keypad's 8, 2, 6 and 4 work alongside the device
        // arrow codes. Only one move flag is true at a time, and it stays set until reset() or
        // another direction key.
        if (keyCode == keyActionB || keyCode == keyActionA) {
            return;
        }
        if (keyCode == keyDownCode || keyCode == GameCanvas.KEY_NUM8) {
            moveDown  = true;
            moveUp    = false;
            moveRight = false;
            moveLeft  = false;
        } else if (keyCode == keyUpCode || keyCode == GameCanvas.KEY_NUM2) {
            moveUp    = true;
            moveRight = false;
            moveLeft  = false;
            moveDown  = false;
        } else if (keyCode == keyRightCode || keyCode == GameCanvas.KEY_NUM6) {
            moveRight = true;
            moveUp    = false;
            moveDown  = false;
            moveLeft  = false;
        } else if (keyCode == keyLeftCode || keyCode == GameCanvas.KEY_NUM4) {
            moveLeft  = true;
            moveUp    = false;
            moveDown = false ;
            moveRight = false;
        }
    }

    /**
     * Called once, from the constructor, after the level's data has been set.
     */
    private void loadLevel(int levelNum) {
        try {
            // Loading runs only when mapTiles is null, and the constructor nulls it, so each new
            // scene reloads. Old sprite and palette data are dropped and collected first to lower
            // the peak heap while the new level loads.
            if (engine.mapTiles == null) {
                engine.releaseDrawQueue();
                engine.spriteData = null;
                engine.paletteData   = null;
                System.gc();
                Runtime.getRuntime().gc();
                // The order is tile sheet, map, sprites, palette, then buffer and caches. A
                // failure in any step skips the rest and is only printed.
                engine.loadTileSheet();
                engine.loadMap(levelNum);
                engine.loadSprites();
                engine.loadPalette();
                // The back buffer is sized in 8 px units, so a 240x320 canvas gives 30x40.
                engine.createBackBuffer(
                    GameScreen.canvas.getWidth()  / 8,
                    GameScreen.canvas.getHeight() / 8
                );
                engine.allocateCaches();
            }
        } catch (Exception e) {
            System.out.println(" Exception in load level data " + e);
        }
    }

    /**
     * Every probe that lands on a solid tile adds 1 to score, so the meter climbs by 1 each frame
     * the player stands on ground or touches a wall. An exception from getTile counts as open
     * space.
     */
    private boolean isSolidAt(int x, int y) {
        try {
            lastTile = engine.getTile(x, y);
            // This is a linear search over the level's solid list. The first match returns, so one
            // call raises score by at most 1.
            for (int i = 0; i < solidTiles.length; i++) {
                if (lastTile == solidTiles[i]) {
                    score++;
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            System.out.println("find_which_surface_has_collided" + e);
            return false;
        }
    }

    /**
     * Scans the 31 pixels from y up to y - 30 and stops at the first solid tile. A hit also adds 1
     * to score and clears all four move flags, so the player stops until a direction key is
     * pressed again.
     */
    private boolean isSolidAbove(int x, int y) {
        try {
            for (int yOffset = 0; yOffset >= -30; yOffset--) {
                lastTile = engine.getTile(x, y + yOffset);
                for (int i = 0; i < solidTiles.length; i++) {
                    if (lastTile == solidTiles[i]) {
                        score++;
                        reset();
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e){
            System.out.println("find_which_surface_has_collided" + e);
            return false;
        }
    }

 
    /**
     * Called once per frame by GameCanvas in state 12. It applies at most one movement step, then
     * drawLevel queues the scene and the engine paints it.
     */
    public final void drawGame(Graphics g) {
        // When isPressed(8) holds, music stops and the canvas switches to state 16 before this
        // frame is drawn.
        if (GameCanvas.isPressed(8)) {
            MusicPlayer.stopPlayer();
            GameCanvas.state = 16;
            GameCanvas.setState(16);
            // No return follows, so this frame is still moved and drawn. refresh clears key 8 so
            // the menu does not see it as held.
            GameCanvas.refresh();
        }

        try {
            if (moveUp) {
                // Move up 8 px unless blocked above; draw animation row 1
                boolean blockedAbove = isSolidAt(scrollX + playerOffsetX, scrollY + playerOffsetY + probeUpY);
                // Up works only while the player is below screen y 30. The view scrolls back first
                // until scrollY is 0, then the player moves.
                if (!blockedAbove && playerOffsetY > 30) {
                    if (scrollY != 0) {
                        // With scrollY at 16, two up frames bring the view back to 0 before the
                        // player's own offset starts to drop.
                        scrollY -= 8;
                    } else {
                        playerOffsetY -= 8;
                    }
                }
                drawLevel(g, 1);

            } else if (moveDown) {
                // Move down 8 px unless blocked or over the gap columns; draw animation row 1
                engine.getTile(scrollX + playerOffsetX, scrollY + playerOffsetY + probeDownY);
                boolean blockedBelow = isSolidAt(scrollX + playerOffsetX, scrollY + playerOffsetY + probeDownY);
                // Between world x 162–197 and 340–370 the player cannot move down, whatever lies
                // below. Downward movement also stops at world y 492 (bottomLimit).
                boolean insideGap = (scrollX + playerOffsetX >= 162 && scrollX + playerOffsetX <= 197)
                                 || (scrollX + playerOffsetX >= 340 && scrollX + playerOffsetX <= 370);
                if (!insideGap && !blockedBelow && (playerOffsetY + scrollY) < bottomLimit) {
                    // The player moves on screen until half the canvas height, then the view
                    // scrolls instead.
                    if (playerOffsetY < canvas.getHeight() / 2) {
                        playerOffsetY += 8;
                    } else {
                        scrollY += 8;
                    }
                }
                drawLevel(g, 1);

            } else if (moveLeft) {
                // Walk left: move 16 px per frame; draw animation row 1
                boolean blockedLeft = isSolidAt(scrollX + playerOffsetX + probeLeftX, scrollY + playerOffsetY);
                // For example, at world x 26 one step goes to 10, and after that the test 10 > 10
                // fails, so leftward moves stop.
                if (scrollX + playerOffsetX > 10 && !blockedLeft) {
                    facing = 1;
                    // World x must stay above 10. The player walks until a quarter of the canvas
                    // width, then the view scrolls.
                    if (playerOffsetX > canvas.getWidth() / 4) {
                        playerOffsetX -= 16;
                    } else {
                        scrollX -= 16;
                    }
                }
                drawLevel(g, 1);

            } else if (moveRight) {
                // Walk right: move 16 px per frame; draw animation row 1
                boolean blockedRight = isSolidAt(scrollX + playerOffsetX + probeRightX, scrollY + playerOffsetY);
                // For example, from world x 480 one step reaches 496, past the limit, and the next
                // frame's test fails.
                if (scrollX + playerOffsetX < rightLimit && !blockedRight) {
                    facing = 0;
                    // Movement stops at world x 485 (rightLimit). The player walks to half the
                    // screen width, then the view scrolls.
                    if (playerOffsetX < screenWidth / 2) {
                        playerOffsetX += 16;
                    } else {
                        scrollX += 16;
                    }
                }
                drawLevel(g, 1);

            } else {
                // Idle — draw at current position without moving
                drawLevel(g, 0);
            }

            // Everything drawLevel queued is painted, and the queue is emptied for the next frame.
            // Only then does the engine view follow this frame's scroll changes, which therefore
            // show from the next frame.
            engine.paintDrawQueue(g);
            engine.clearDrawQueue();
            engine.scrollView(scrollX, scrollY);

        } catch (Exception e) {
            // An exception skips the paint, but the menu label below is still drawn.
            System.out.println("Exception in drawGame " + e);
        }

        GameCanvas.drawOverlay(g);
    }

    
    /**
     * Queues one frame of the current level: fixed sprites and untaken items, the timed bars, then
     * either the goal animation or the player with pickups. After the level branch it applies
     * gravity and wall nudges, queues the HUD meter, checks the end conditions and advances both
     * timers. animRow is 0 when idle and 1 when moving.
     */
    private void drawLevel(Graphics g, int animRow) {

        switch (levelNumber) {

            
            case 1:
                try {
                    // Goal marker sprite
                    engine.queueSprite(462, 452, 3, 0, 0);

                    // Item sprites
                    if (item1Taken == emptyMarker) engine.queueSprite(122, 450, 4, 0, 0);
                    if (item4Taken == emptyMarker) engine.queueSprite(227, 240, 5, 0, 0);

                    // Timed bars
                    if (blinking) {
                        // animIndex is the bar's frame, so the bar animates through four frames
                        // while blinking holds.
                        engine.queueBar(2, animIndex, 92, 390, 55);
                        if (++animIndex > 3) animIndex = 0;
                    }

                    // Goal reached — show checkpoint animation
                    if (scrollX + playerOffsetX > 420 && scrollY + playerOffsetY > 420) {
                        atGoal = true;
                        engine.queueSprite(
                            checkpoints[checkpointIndex][0],
                            checkpoints[checkpointIndex][1],
                            checkpoints[checkpointIndex][2], 0, 0);
                        // The checkpoint sprite steps to the next row every 3 frames. After 5 rows
                        // (15 frames) the index reaches 5 and levelComplete is set. The clamp to 4
                        // keeps later reads of checkpoints in bounds.
                        if (++checkpointTick > 2) { checkpointIndex++; checkpointTick = 0; }
                        if (checkpointIndex == 5) levelComplete = true;
                        if (checkpointIndex > 4) checkpointIndex = 4;

                    } else {
                        // Running animation
                        if (++frameTick > 999) frameTick = 0;
                        // In an animFrames row, index 2 is the tick divisor and the drawn frames
                        // start at index 3. With divisor 8 and six entries, the sprite cycles
                        // through indexes 3, 4, 5 and advances every 8 ticks.
                        if (frameTick % animFrames[animRow][2] == 0) frameIndex++;
                        if (frameIndex >= animFrames[animRow].length) frameIndex = 3;
                        engine.queueSprite(scrollX + playerOffsetX, scrollY + playerOffsetY,
                                         animFrames[animRow][frameIndex], 0, facing);

                        // Item pickups: each one is taken once and shifts the meter
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 122, 450, 10, 30) && item1Taken != takenMarker) {
                            item1Taken = takenMarker;
                            // Lowering the meter by 20 moves it away from the 100 that ends the
                            // game.
                            score -= 20;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 227, 240, 10, 30) && item4Taken != takenMarker) {
                            item4Taken = takenMarker;
                            // This item raises the meter by 4 instead.
                            score += 4;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("IN LEVEl 1" + e);
                }
                break;

           
            case 2:
                try {
                    // Goal marker sprite
                    engine.queueSprite(446, 472, 3, 0, 0);

                    // Item sprites
                    if (item1Taken == emptyMarker) engine.queueSprite(149, 200, 4, 0, 0);
                    if (item2Taken == emptyMarker) engine.queueSprite(40, 330, 4, 0, 0);
                    if (item6Taken == emptyMarker) engine.queueSprite(391, 64, 8, 0, 0);
                    if (item7Taken == emptyMarker) engine.queueSprite(146, 462, 8, 0, 0);
                    if (item4Taken == emptyMarker) engine.queueSprite(390, 240, 5, 0, 0);

                    // Timed bars
                    if (blinking) {
                        engine.queueBar(2, animIndex, 125, 135, 55);
                        engine.queueBar(2, animIndex, 300, 255, 55);
                        engine.queueBar(2, animIndex, 125, 375, 55);
                        if (++animIndex > 3) animIndex = 0;

                        // Standing in a bar's area raises the meter by 4
                        if ((scrollX + playerOffsetX > 133 && scrollX + playerOffsetX < 176 &&
                             scrollY + playerOffsetY > 154 && scrollY + playerOffsetY < 224)
                         || (scrollX + playerOffsetX > 310 && scrollX + playerOffsetX < 340 &&
                             scrollY + playerOffsetY > 280 && scrollY + playerOffsetY < 340)
                         || (scrollX + playerOffsetX > 133 && scrollX + playerOffsetX < 176 &&
                             scrollY + playerOffsetY > 395 && scrollY + playerOffsetY < 493)) {
                            // This runs on every frame spent inside a box while the bars are on,
                            // so ten frames there add 40.
                            score += 4;
                        }
                    }

                    // Goal reached — show checkpoint animation
                    if (scrollX + playerOffsetX > 420 && scrollY + playerOffsetY > 420) {
                        atGoal = true;
                        engine.queueSprite(
                            checkpoints[checkpointIndex][0],
                            checkpoints[checkpointIndex][1],
                            checkpoints[checkpointIndex][2], 0, 0);
                        // Same 3-frame step and clamp to 4 as in level 1.
                        if (++checkpointTick > 2) { checkpointIndex++; checkpointTick = 0; }
                        if (checkpointIndex == 5) levelComplete = true;
                        if (checkpointIndex > 4) checkpointIndex = 4;

                    } else {
                        // Running animation
                        if (++frameTick > 10) frameTick = 0;
                        if (frameTick % animFrames[animRow][2] == 0) frameIndex++;
                        if (frameIndex >= animFrames[animRow].length) frameIndex = 3;
                        engine.queueSprite(scrollX + playerOffsetX, scrollY + playerOffsetY,
                                         animFrames[animRow][frameIndex], 0, facing);

                        // Item pickups: each one is taken once and shifts the meter
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 149, 200, 10, 30) && item1Taken != takenMarker) {
                            item1Taken = takenMarker;
                            score -= 20;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 40, 330, 10, 30) && item2Taken != takenMarker) {
                            item2Taken = takenMarker;
                            score -= 20;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 391, 64, 10, 30) && item6Taken != takenMarker) {
                            item6Taken = takenMarker;
                            score += 4;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 146, 462, 10, 30) && item7Taken != takenMarker) {
                            item7Taken = takenMarker;
                            score += 4;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 390, 240, 10, 30) && item4Taken != takenMarker) {
                            item4Taken = takenMarker;
                            score += 4;
                        }
                    }

                    // Oscillating offset between -40 and 40
                    if (bobOffset > 40) bobDirection = true;
                    else if (bobOffset < -40) bobDirection = false;
                    if (bobDirection) bobOffset--;
                    else              bobOffset++;

                } catch (Exception e) {
                    System.out.println("IN LEVEl 2" + e);
                }
                break;

           
            case 3:
                try {
                    // Goal marker sprite
                    engine.queueSprite(43, 331, 3, 0, 0);

                    // Item sprites
                    if (item1Taken == emptyMarker) engine.queueSprite(404, 41, 4, 0, 0);
                    if (item2Taken == emptyMarker) engine.queueSprite(170, 300, 4, 0, 0);
                    if (item3Taken == emptyMarker) engine.queueSprite(25, 454, 4, 0, 0);
                    if (item4Taken == emptyMarker) engine.queueSprite(292, 90, 5, 0, 0);
                    if (item5Taken == emptyMarker) engine.queueSprite(122, 450, 5, 0, 0);
                    if (item6Taken == emptyMarker) engine.queueSprite(440, 205, 8, 0, 0);
                    if (item7Taken == emptyMarker) engine.queueSprite(328, 452, 8, 0, 0);

                    // Goal area check (left side at x < 110, y 275–350)
                    if (scrollX + playerOffsetX < 110 && scrollY + playerOffsetY > 275 && scrollY + playerOffsetY < 350) {
                        atGoal = true;
                        engine.queueSprite(
                            checkpoints[checkpointIndex][0],
                            checkpoints[checkpointIndex][1],
                            checkpoints[checkpointIndex][2], 0, 0);
                        // Same 3-frame step and clamp to 4 as in level 1.
                        if (++checkpointTick > 2) { checkpointIndex++; checkpointTick = 0; }
                        if (checkpointIndex == 5) levelComplete = true;
                        if (checkpointIndex > 4) checkpointIndex = 4;

                    } else {
                        // Timed bars
                        if (blinking) {
                            engine.queueBar(2, animIndex, 222, 98, 55);
                            engine.queueBar(2, animIndex, 53, 185, 55);
                            engine.queueBar(2, animIndex, 175, 281, 55);
                            engine.queueBar(2, animIndex, 365, 443, 55);
                            if (++animIndex > 3) animIndex = 0;

                            // Standing in a bar's area raises the meter by 4
                            if ((scrollX + playerOffsetX > 230 && scrollX + playerOffsetX < 260 &&
                                 scrollY + playerOffsetY > 97   && scrollY + playerOffsetY < 172)
                             || (scrollX + playerOffsetX > 325 && scrollX + playerOffsetX < 345 &&
                                 scrollY + playerOffsetY > 97   && scrollY + playerOffsetY < 172)
                             || (scrollX + playerOffsetX > 70  && scrollX + playerOffsetX < 90  &&
                                 scrollY + playerOffsetY > 184  && scrollY + playerOffsetY < 254)
                             || (scrollX + playerOffsetX > 190 && scrollX + playerOffsetX < 205 &&
                                 scrollY + playerOffsetY > 280  && scrollY + playerOffsetY < 350)
                             || (scrollX + playerOffsetX > 287 && scrollX + playerOffsetX < 305 &&
                                 scrollY + playerOffsetY > 280  && scrollY + playerOffsetY < 350)
                             || (scrollX + playerOffsetX > 380 && scrollX + playerOffsetX < 400 &&
                                 scrollY + playerOffsetY > 440  && scrollY + playerOffsetY < 500)) {
                                score += 4;
                            }
                        } else {
                            // With bars off, two of the four level-3 areas still raise the meter
                            // by 4 per frame.
                            engine.queueBar(2, animIndex, 310, 98, 55);
                            engine.queueBar(2, animIndex, 269, 281, 55);
                            if (++animIndex > 3) animIndex = 0;

                            // Standing in a bar's area raises the meter by 4
                            if ((scrollX + playerOffsetX > 325 && scrollX + playerOffsetX < 345 &&
                                 scrollY + playerOffsetY > 97   && scrollY + playerOffsetY < 172)
                             || (scrollX + playerOffsetX > 287 && scrollX + playerOffsetX < 305 &&
                                 scrollY + playerOffsetY > 280  && scrollY + playerOffsetY < 350)) {
                                score += 4;
                            }
                        }

                        // Running animation
                        if (++frameTick > 999) frameTick = 0;
                        if (frameTick % animFrames[animRow][2] == 0) frameIndex++;
                        if (frameIndex >= animFrames[animRow].length) frameIndex = 3;
                        engine.queueSprite(scrollX + playerOffsetX, scrollY + playerOffsetY,
                                         animFrames[animRow][frameIndex], 0, facing);

                        // Item pickups: each one is taken once and shifts the meter
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 404, 41, 10, 30) && item1Taken != takenMarker) {
                            item1Taken = takenMarker;
                            score -= 20;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 170, 300, 10, 30) && item2Taken != takenMarker) {
                            item2Taken = takenMarker;
                            score -= 20;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 25, 454, 10, 30) && item3Taken != takenMarker) {
                            item3Taken = takenMarker;
                            score -= 20;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 292, 90, 10, 30) && item4Taken != takenMarker) {
                            item4Taken = takenMarker;
                            score += 4;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 122, 450, 10, 30) && item5Taken != takenMarker) {
                            item5Taken = takenMarker;
                            score += 4;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 440, 205, 10, 30) && item6Taken != takenMarker) {
                            item6Taken = takenMarker;
                            score += 4;
                        }
                        if (overlaps(scrollX + playerOffsetX, scrollY + playerOffsetY, 30, 30, 328, 452, 10, 30) && item7Taken != takenMarker) {
                            item7Taken = takenMarker;
                            score += 4;
                        }
                    }

                } catch (Exception e) {
                    System.out.println("IN LEVEl 3" + e);
                }
                break;
        }

        // Nothing in this class clears atGoal once it is set, so gravity and the wall nudges stay
        // off for the rest of the scene.
        if (!atGoal) {
            // Gravity — fall if nothing is under the player
            boolean onGround = isSolidAt(scrollX + playerOffsetX, scrollY + playerOffsetY + probeDownY);
            if (!onGround) {
                // Holding up suspends the fall count, so gravity does not undo an up move.
                if (!moveUp) {
                    // After landing fallTick is -4, so an airborne player counts -3, -2, -1, 0, 1,
                    // 2. At 2 it drops 16 px and restarts at 0, then drops 16 px every second
                    // frame while still in the air.
                    if (++fallTick < 0) {
                        if (fallTick % 4 == 0) {
                            if (playerOffsetY > canvas.getHeight() / 4) scrollY += 4;
                            else playerOffsetY += 4;
                        }
                    } else if (fallTick > 1) {
                        fallTick = 0;
                        // Falling switches from moving the player to scrolling at a quarter of the
                        // canvas height, not the half used for down moves.
                        if (playerOffsetY > canvas.getHeight() / 4) scrollY += 16;
                        else playerOffsetY += 16;
                    }
                }
            } else {
                // Standing on a solid tile lifts the player 8 px each frame, so the down probe,
                // probeDownY below the position, settles just above the ground.
                playerOffsetY -= 8;
                fallTick = -4;
            }

            // Wall check on the right: nudge the player or view back to the left
            boolean onRightSide = isSolidAbove(scrollX + playerOffsetX + probeRightX, scrollY + playerOffsetY);
            // A wall found by the probe pushes back 1 px per frame. The player moves while right
            // of a quarter of the canvas width, otherwise the view shifts.
            if (onRightSide) {
                if (playerOffsetX > canvas.getWidth() / 4) playerOffsetX--;
                else scrollX--;
            }

            // Wall check on the left: nudge the player or view back to the right
            boolean onLeftSide = isSolidAbove(scrollX + playerOffsetX + probeLeftX, scrollY + playerOffsetY);
            if (onLeftSide) {
                if (playerOffsetX > canvas.getWidth() / 4) playerOffsetX++;
                else    scrollX++;
            }
        }

         // The outline is queued every frame, even when the meter inside it is hidden.
         engine.queueBar(3, 0, 2, 4, 55);                                    // Bar Outline
         // The bar is hidden from 99 up. Below that it is barWidth + 2 wide and at least 4 px. A
         // score of 50 gives 52, and 11 or less (including negative) gives 4. From 80 the width
         // steps to 80, 82, 84 instead.
         if (score < 99) {
                        engine.queueFillRect(102, 12, 4, 6, 44);                            // Bar Container
                        int barWidth = 2;
                        if (score > 11) {
                            barWidth = score;
                        }
                        if (score < 80) {
                            engine.queueBar(4, hudFrame, barWidth + 2, 6, 55);           // Bar
                        }
                        else if (score >= 80 && score < 84) {
                            engine.queueBar(4, hudFrame, 80, 6, 55);                // Bar
                        }
                        else if (score >= 84 && score < 88) {
                            engine.queueBar(4, hudFrame, 82, 6, 55);                // Bar
                        }
                        else if (score >= 88) {
                            engine.queueBar(4, hudFrame, 84, 6, 55);                // Bar
                        }
                    }
                    // hudFrame cycles 0, 1, 2 for the animated bar.
                    hudFrame++;
                    if (hudFrame > 2) {
                        hudFrame = 0;
                    }

        // HUD timer display
        engine.queueTimer(0, 0, 16, 18, 33);

        // Win / lose condition
        if (score >= 100 || timeLeft<=0) {
            gameOver = true;
        }
       
       // Blinking bar toggle
        if (blinking) {
            // blinkTimer starts at 0, so the first frame turns blinking on at -1. It then stays on
            // until the timer passes 200 (about 202 frames), and off until it counts back below 0,
            // about 202 frames more.
            if (++blinkTimer > 200) blinking = false;
        } else {
            if (--blinkTimer < 0) blinking = true;
        }

        // Countdown timer — decrement every N ticks
        if (++secondTimer > ticksPerSecond) {
            timeLeft--;
            // Values below 10 get a leading zero, so 9 shows as 09.
            if (timeLeft > 9) timeText = "" + timeLeft;
            else              timeText = "0" + timeLeft;
            secondTimer = 0;
        }
    }

    
    /**
     * Edges are inclusive. A player at x 92 touches an item at x 122 because 92 + 30 >= 122. On y
     * the reach is 30 px either way.
     */
    private static boolean overlaps(int px, int py, int pw, int ph,
                                    int ox, int oy, int ow, int oh) {
        // Fixed 30x30 player box against a 10x30 item box
        return (px + 30 >= ox && px <= ox + 10 && py + 30 >= oy && py <= oy + 30);
    }
}
