/**
 * Keeps a tile map, sprite and palette data, and an off-screen buffer that caches the visible part
 * of the map as a wrap-around image, then paints that buffer plus a queue of sprites, bars,
 * rectangles and text to a screen Graphics. The load methods fill mapTiles, paletteData and
 * spriteData from resources; allocateCaches must run after loadPalette and loadSprites because it
 * sizes the sprite cache from their lengths, and createBackBuffer must run before renderView.
 * renderView redraws the whole buffer at a position, while scrollView redraws through
 * drawTileRegion only the strips the view uncovers as it moves. Game code fills the five-short
 * draw queue between clearDrawQueue calls, and paintDrawQueue blits the buffer and runs each
 * entry, building sprite images on first use.
 */
public final class TileMapEngine
{
    /**
     * Buffer size in 8-pixel tiles: the requested size plus one spare tile on each side.
     */
    private int bufferTileCols, bufferTileRows;
    private int bufferWidth, bufferHeight;
    private javax.microedition.lcdui.Image bufferImage;
    private javax.microedition.lcdui.Graphics bufferGraphics;
    /**
     * Map pixel position held by the buffer's left and top edge; a buffer pixel holds the map
     * pixel congruent to it modulo the buffer size.
     */
    private int scrollX, scrollY;

    /**
     * Map pixel shown at the screen's top-left; it stays 8 pixels ahead of scrollX except near the
     * map edges, where it moves through the spare tiles while scrollX is held.
     */
    private int viewX, viewY;

    private javax.microedition.lcdui.Image tileSheet;
    public byte[][]            spriteData;
    public byte[][]           paletteData;
    public short[]               mapTiles;
    private int mapCols, mapRows;
    private int mapPixelWidth, mapPixelHeight;

    /**
     * Same image as bufferImage; tiles with bit 15 set are copied from it instead of from the tile
     * sheet.
     */
    private javax.microedition.lcdui.Image bufferSnapshot;

    /**
     * Indexed [palette][sprite]; entries stay null until first drawn.
     */
    private javax.microedition.lcdui.Image[][] spriteCache;
    /**
     * Five shorts per entry (x, y, id, palette, command), so 255 shorts hold 51 entries; queueSize
     * counts shorts, not entries.
     */
    private short[]  drawQueue;
    private int queueSize;

    /**
     * Number of palette slots loadPalette allocates; only slot 0 is filled.
     */
    private static int paletteCount = 1;

    /**
     * Byte blocks copied verbatim into each image buildSpriteImage assembles: at its start, after
     * the palette, and at its end.
     */
    private static final byte[] PNG_SIGNATURE =       {-119,80,78,71,13,10,26,10};
    private static final byte[] PNG_TRNS_CHUNK = {0,0,0,1,116,82,78,83,0,64,-26,-40,102};
    private static final byte[] PNG_IEND_CHUNK =   {0,0,0,0,73,69,78,68,-82,66,96,-126};

    public TileMapEngine()
    {
    }

    public final void allocateCaches()
    {
        // Both lengths come from the arrays filled by loadPalette and loadSprites, so those must
        // run first.
        spriteCache= new javax.microedition.lcdui.Image[paletteData.length][spriteData.length];
        drawQueue=new short[255];
    }

    public final void releaseDrawQueue()
    {
        // After this, every queue method throws until allocateCaches runs again.
        drawQueue=null;
    }

    public final void loadTileSheet()
    {
        try
        {
            tileSheet = javax.microedition.lcdui.Image.createImage ("/demoGameRes/til.png");
        } catch (Exception e)
        {
            System.out.println (" Exception in engine readTil " + e);
        }
    }

    /** Loads a specified number of shorts from the input stream. */
    private static short[] readShorts (java.io.DataInputStream in,int count) throws java.io.IOException
    {
        short[] data = new short[count];
        for(int i=0;i<count;i++)
        {
            data[i] = in.readShort();
        }
        return data;
    }

    /** Loads the map with the given index. */
    public final void loadMap(int mapIndex)
    {
        // Dropping the old map before reading lets its memory be reclaimed while the new one
        // loads.
        mapTiles=null;
        Runtime.getRuntime().gc();
        try
        {
            java.io.DataInputStream in=new java.io.DataInputStream(getClass().getResourceAsStream("/demoGameRes/map"+mapIndex));
            // Each size byte is a power-of-two exponent: bytes 6 and 5 give 64 columns by 32 rows,
            // 512 by 256 pixels, and 2048 tile shorts follow.
            mapCols = 1 << in.readUnsignedByte();
            mapRows = 1 << in.readUnsignedByte();
            mapPixelWidth = mapCols << 3;
            mapPixelHeight = mapRows << 3;
            mapTiles = readShorts(in,mapCols * mapRows);
            in.close();
            System.gc();
            Runtime.getRuntime().gc();
        }
        catch (Exception e)
        {
            System.out.println (" Exception in engine readMap1 " + e);
        }
    }

    public final void loadPalette()
    {
        try
        {
            paletteData= new byte[paletteCount][];
            java.io.DataInputStream in=new java.io.DataInputStream(getClass().getResourceAsStream("/demoGameRes/pal_spr"));
            // Reads exactly 780 bytes, the block buildSpriteImage copies whole; a shorter resource
            // throws and leaves slot 0 null.
            byte[] palette=new byte[13*60];
            in.readFully(palette);
            paletteData[0]=palette;
            in.close();
            System.gc();
            Runtime.getRuntime().gc();
        }
        catch (Exception e)
        {
            System.out.println (" Exception in engine readPal " + e);
        }
    }

    public final int getTile(int x, int y)
    {
        if (y < 0)
        {
            y = 0;
        }
        if (x < 0)
        {
            x = 0;
        }
        // Negative coordinates clamp to 0. A point outside the map returns 200, and bit 15 is
        // masked off.
        if (x >= mapPixelWidth)
        {
            return 200;
        }
        // Rows past the map bottom give an index past the array, so they also return 200 through
        // the catch. For example, with 64 columns, (20, 17) reads index 2 + 2 * 64 = 130.
        int index = (x / 8) + (y / 8) * mapCols;
        try
        { return mapTiles[index] & 32767;
        }
        catch(Exception e)
        { System.out.println ("Exception in  getTile" + e);
            return 200;
        }

    }

    public final void loadSprites()
    {
        int counter=0;//for debug
        try
        {
            java.io.DataInputStream in=new java.io.DataInputStream(getClass().getResourceAsStream("/demoGameRes/spr"));
            // Each record starts with width byte u and row count v, then 58 + u*v more bytes;
            // buildSpriteImage reads the rest as header bytes, pixel rows from offset 44 and an
            // 8-byte trailer. A failure leaves later entries null, and counter shows how many
            // loaded.
            spriteData= new byte[9][];
            for(int i=0;i<9;i++)
            {
                int u=in.readUnsignedByte();
                int v=in.readUnsignedByte();
                spriteData[i]=new byte[60+u*v];
                spriteData[i][0]=(byte)u;
                spriteData[i][1]=(byte)v;
                in.readFully(spriteData[i],2,58+u*v);
                counter++;
            }
            in.close();
        }
        catch (Exception e)
        {
            System.out.println (" Exception in engine readSpr " + e+" counter "+counter);
        }
    }

    /** Creates a backbuffer with the specified size. */
    public final void createBackBuffer (int cols, int rows)
    {
        //calculate the buffer size
        bufferTileCols = 2 + cols; bufferTileRows = 2 + rows;
        // For example, cols 16 and rows 20 give 18 by 22 tiles, 144 by 176 pixels; paintDrawQueue
        // shows all but 16 pixels of each.
        bufferWidth = bufferTileCols << 3; bufferHeight = bufferTileRows << 3;
        //create the buffer
        bufferImage=null;
        bufferGraphics=null;
        bufferImage=javax.microedition.lcdui.Image.createImage(bufferWidth,bufferHeight);
        bufferSnapshot=null;
        bufferSnapshot=bufferImage;
        bufferGraphics=bufferImage.getGraphics();
    }

    /** Renders an area of tiles. */
    private void drawTileRegion (int left, int top, int width, int height, int compareOffset)
    {
        // minu and minv are the buffer tile column and row holding the scroll position's tile;
        // cells before them hold the next wrap of the map, so their map column or row is moved on
        // by one buffer size.
        int minu=(scrollX >> 3)%bufferTileCols;
        int minv=(scrollY >> 3)%bufferTileRows;
        // While a column is being replaced pixel by pixel, only its first uMod tile rows already
        // hold the new wrap. For example, scrollX & 7 = 4 with 22 tile rows gives uMod 11; vMod
        // does the same for the row being replaced.
        int uMod=((((scrollX & 7) * bufferTileRows)) >> 3);
        int vMod=((((scrollY & 7) * bufferTileCols)) >> 3);
        int minx=(scrollX >> 3)-minu;
        int miny=(scrollY >> 3)-minv;
        int v=top;
        while(height>0)
        {
            // Bands and cells end on tile boundaries, so each drawImage covers one tile cell, and
            // the clip keeps it inside the current band.
            int h=8-(v&7);
            if(h>height)h=height;
            bufferGraphics.setClip(0,v,bufferWidth,h);
            int u=left;
            int w=width;
            while(w>0)
            {
                int t=8-(u&7);
                if(t>w)t=w;
                int x=minx+(u>>3);
                int y=miny+(v>>3);
                if((u>>3)<minu||((u>>3)==minu&&(v>>3)<uMod))x+=bufferTileCols;
                if((v>>3)<minv||((v>>3)==minv&&(u>>3)<vMod))y+=bufferTileRows;

                int i=x+(y*mapCols);
                short tile = mapTiles[i];
                // with a non-zero offset, tiles equal to the one at that offset are skipped
                if (compareOffset == 0 || tile != mapTiles[i + compareOffset])
                { javax.microedition.lcdui.Image source=((tile&32768)==0?tileSheet:this.bufferSnapshot);int dx = u&(-8);int dy= (v&(-8))-((tile<<3)&0x3fff8);
                    bufferGraphics.drawImage(source,dx,dy,javax.microedition.lcdui.Graphics.TOP|javax.microedition.lcdui.Graphics.LEFT);
                }
                u += t;
                w -= t;
                // Coordinates wrap at the buffer edges, so a region may cross the seam of the
                // wrap-around buffer.
                if (u >= bufferWidth)
                {
                    u -= bufferWidth;
                }
            }
            v += h;
            height -= h;
            if (v >= bufferHeight)
            {
                v -= bufferHeight;
            }
        }
    }

    private static int clampValue(int value, int min, int max)
    {
        // Negative values give 0 whatever min is; values above max give max.
        if (value < 0) {return 0;}
        return (value > max) ? max : value;
    }

    public final void renderView(int x, int y)
    {
        // For example, a 512-pixel-wide map and a 144-pixel buffer allow viewX 0 to 384; x = 100
        // gives viewX 100 and scrollX 92, then the whole buffer is drawn.
        viewX = clampValue(x,0, mapPixelWidth - bufferWidth + 16);
        viewY = clampValue(y,0, mapPixelHeight - bufferHeight + 16);
        scrollX=clampValue(viewX-8,0,mapPixelWidth-bufferWidth);
        scrollY=clampValue(viewY-8,0,mapPixelHeight-bufferHeight);
        drawTileRegion(0,0,bufferWidth,bufferHeight,0);
    }

    public final void scrollView (int x,int y)
    {
        int newX=clampValue(x,0,mapPixelWidth-bufferWidth+16);
        // Moves in steps that stop at each multiple of 8, so each step redraws part of one tile
        // column only. For example, viewX 21 steps by 5 to 16, then by 8 to 8.
        while(viewX>newX)
        {
            int diff=viewX-((viewX-1)&-8);
            if(diff>viewX-newX)diff=viewX-newX;
            viewX-=diff;
            // Within 8 pixels of either end the view moves through the spare tiles and the buffer
            // is left as it is.
            if(viewX>=8&&viewX<mapPixelWidth-bufferWidth+8)
            {
                scrollX-=diff;
                // Each pixel of scroll redraws bufferTileRows / 8 tile rows of the entering
                // column, rounded to tiles; with 22 tile rows, offset 3 and diff 2 give rows 64 to
                // 104, and eight pixels cover all 176. Offset bufferTileCols compares each cell
                // with the tile one wrap to the right, which it held before, and skips equal ones.
                int v0=(scrollX&7)*bufferTileRows&(-8);
                int v1=((scrollX&7)+diff)*bufferTileRows&(-8);
                drawTileRegion((scrollX&(-8))%bufferWidth,v0,8,v1-v0,bufferTileCols);
            }
        }
        while(viewX<newX)
        {
            int diff=((viewX+8)&-8)-viewX;
            if(diff>newX-viewX)diff=newX-viewX;
            viewX+=diff;
            if(viewX>8&&viewX<=mapPixelWidth-bufferWidth+8)
            {
                int v0=(scrollX&7)*bufferTileRows&(-8);
                int v1=((scrollX&7)+diff)*bufferTileRows&(-8);
                // The slice is measured from the old offset, but scrollX is advanced before
                // drawing so drawTileRegion treats those rows as already in the new wrap.
                int oldScrollX=scrollX;
                scrollX+=diff;
                drawTileRegion((oldScrollX&(-8))%bufferWidth,v0,8,v1-v0,-bufferTileCols);
            }
        }
        // Vertical scrolling repeats the horizontal steps with rows and columns swapped; its
        // compare offset is one buffer height of map rows.
        int newY=clampValue(y,0,mapPixelHeight-bufferHeight+16);
        while(viewY>newY)
        {
            int diff=viewY-((viewY-1)&-8);
            if(diff>viewY-newY)diff=viewY-newY;
            viewY-=diff;
            if(viewY>=8&&viewY<mapPixelHeight-bufferHeight+8)
            {
                scrollY-=diff;
                int u0=(scrollY&7)*bufferTileCols&(-8);
                int u1=((scrollY&7)+diff)*bufferTileCols&(-8);
                drawTileRegion(u0,(scrollY&(-8))%bufferHeight,u1-u0,8,bufferTileRows*mapCols);
            }
        }
        while(viewY<newY)
        {
            int diff=((viewY+8)&-8)-viewY;
            if(diff>newY-viewY)diff=newY-viewY;
            viewY+=diff;
            if(viewY>8&&viewY<=mapPixelHeight-bufferHeight+8)
            {
                int u0=(scrollY&7)*bufferTileCols&(-8);
                int u1=((scrollY&7)+diff)*bufferTileCols&(-8);
                int oldScrollY=scrollY;
                scrollY+=diff;
                drawTileRegion(u0,(oldScrollY&(-8))%bufferHeight,u1-u0,8,-bufferTileRows*mapCols);
            }
        }
    }

    /** Builds a PNG image of a sprite with the given palette and caches it. */
    private void buildSpriteImage (int spriteId, int palette)
    {
        try
        {
            byte[] dataS=spriteData[spriteId];
            byte[] dataP=paletteData[palette];
            // Row area plus 15: each row gets an extra leading byte, and 15 bytes precede the
            // rows. For example, width 4 and 3 rows give 30 and an array of 876 bytes.
            int lengthX=(dataS[0]+1)*dataS[1]+8+4+2+1;
            byte[] source=new byte[826+lengthX+20];
            // Layout: signature at 0, 25 sprite bytes at 8, 780 palette bytes at 33, 13 fixed
            // bytes at 813, 15 sprite bytes at 826.
            for (int i = 0; i < 8; i++){source[0+i]=PNG_SIGNATURE[i];}
            for(int i=0;i<25;i++){source[8+i]=dataS[i+4];}
            for(int i=0;i<780;i++){source[33+i]=dataP[i];}
            for(int i=0;i<13;i++){source[813+i]=PNG_TRNS_CHUNK[i];}
            for(int i=0;i<15;i++){source[826+i]=dataS[i+29];}

            for(int j=0;j<dataS[1];j++)
            {
                for(int i=0;i<dataS[0];i++)
                {
                    // Rows start at 842 with stride width + 1; the byte before each row is left 0.
                    source[842+i+j*(dataS[0]+1)]=dataS[44+i+j*dataS[0]];
                }
            }

            // The sprite's 8-byte trailer and the fixed end block follow the last row and fill the
            // array exactly.
            for(int i=0;i<8;i++){source[826+i+lengthX]=dataS[44+i+dataS[0]*dataS[1]];}
            for(int i=0;i<12;i++){source[826+i+lengthX+8]=PNG_IEND_CHUNK[i];}

            // On any exception the cache entry stays null.
            spriteCache[palette][spriteId]=javax.microedition.lcdui.Image.createImage(source,0,source.length);
        }
        catch (Exception e)
        {

        }
    }

    public final synchronized void queueBar (int x, int y, int id, int pal,int command)
    {
       // Command 55; in paintDrawQueue x picks the bar image, y its frame, and id and pal its
       // position.
       drawQueue[queueSize++]=(short)x;drawQueue[queueSize++]=(short)y;drawQueue[queueSize++]=(short)id;drawQueue[queueSize++]=(short)pal;drawQueue[queueSize++]=55;
        //for bar
    }
       public final synchronized void queueFillRect (int x, int y, int id, int pal,int command)
      {
        // Queues a fixed command-44 entry and ignores its arguments; paintDrawQueue reads its x
        // and y as width and height.
        drawQueue[queueSize++]=102;drawQueue[queueSize++]=12;drawQueue[queueSize++]=4;drawQueue[queueSize++]=6;drawQueue[queueSize++]=44;
       }
         public final synchronized void queueTimer (int x, int y, int id, int pal,int command)
         {
             // Fixed command-33 entry that draws the timer text at (16, 18).
             drawQueue[queueSize++]=0;drawQueue[queueSize++]=0;drawQueue[queueSize++]=16;drawQueue[queueSize++]=18;drawQueue[queueSize++]=33;
             }
    public final synchronized void queueSprite(int x,int y,int id,int pal,int flip)
    {
        drawQueue[queueSize++]=(short)x;drawQueue[queueSize++]=(short)y;
        // The palette slot is always 0; flip becomes the command, 0 drawing normally and 1
        // mirrored. More than 51 entries between clears run past the array and throw.
        drawQueue[queueSize++]=(short)(id);drawQueue[queueSize++]=0;drawQueue[queueSize++]=(short)flip;
    }

    public final synchronized void clearDrawQueue(){
        queueSize=0;
    }

    public final synchronized void paintDrawQueue (javax.microedition.lcdui.Graphics graphics)
    {
        // Any exception abandons the remaining entries for this paint.
        try
        {
            // The buffer wraps, so it is drawn at up to two offsets per axis to tile the screen.
            // For example, buffer width 144 and viewX 100 draw it at u = -100 and u = 44; the 16
            // spare pixels stay off screen.
            for(int v=-(viewY%bufferHeight);v<bufferHeight-16;v+=bufferHeight)
                for(int u=-(viewX%bufferWidth);u<bufferWidth-16;u+=bufferWidth)
                    graphics.drawImage(bufferImage,u,v,javax.microedition.lcdui.Graphics.TOP|javax.microedition.lcdui.Graphics.LEFT);

            int i=0;
            while(i<queueSize)
            {
                short x=drawQueue[i++];
                short y=drawQueue[i++];
                short id=drawQueue[i++];
                short pal=drawQueue[i++];
                short cmd=drawQueue[i++];

                if(cmd==0)
                {
                    byte[] data=spriteData[id];
                    if(spriteCache[pal][id]==null)buildSpriteImage(id,pal);
                    // data[2] and data[3] give the anchor offset inside the sprite, subtracted
                    // from its world position.
                    graphics.drawImage(spriteCache[pal][id],x-viewX-data[2],y-viewY-data[3],javax.microedition.lcdui.Graphics.TOP|javax.microedition.lcdui.Graphics.LEFT);
                    System.gc();
                }
                else if(cmd==1){
                    // The mirrored anchor is measured from the other side, as data[0] - data[2].
                    byte[] data=spriteData[id]; int dx=(data[0]-data[2]),dy=data[3];
                    if(spriteCache[pal][id]==null)buildSpriteImage(id,pal);

                    int ix=x-viewX-dx;int iy=y-viewY-dy;
                    // Output column col shows image column lx-1-col, so each pass fills one column
                    // in each half.
                    int lx=spriteCache[pal][id].getWidth();
                    // draws the sprite mirrored horizontally, one pixel column at a time
                    {javax.microedition.lcdui.Image im=spriteCache[pal][id];
                        graphics.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
                        int imh=im.getHeight();
                        int w=lx>>1;
                        for(int col=0;col<w+1;++col){
                            // For example, with lx = 10 and col 2 the image is placed at ix - 5,
                            // so screen column ix + 2 shows image column 7.
                            graphics.setClip(ix+col,iy,1,imh);       graphics.drawImage(im,ix+col*2-lx+1,iy,javax.microedition.lcdui.Graphics.TOP|javax.microedition.lcdui.Graphics.LEFT);
                            graphics.setClip(ix+w+col,iy,1,imh);       graphics.drawImage(im,ix+2*(w+col)-lx+1,iy,javax.microedition.lcdui.Graphics.TOP|javax.microedition.lcdui.Graphics.LEFT);
                        }
                        graphics.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);
                    }
                    System.gc();
                }
                else if (cmd == 11) {
                    graphics.setClip(0, 0, 500, 500);
                    graphics.setColor(255, 0, 0);
                    // Red line between two world points, (x, y) and (id, pal).
                    graphics.drawLine(x-viewX, y-viewY, id-viewX, pal-viewY);
                }
                else if(cmd==55)
                {  try
                    {
                    // Images load on first use into GameScreen's static fields; the level image
                    // loads only for x == 2.
                    if(GameScreen.imageLevel==null&&x==2){
                       GameScreen.imageLevel= javax.microedition.lcdui.Image.createImage("/demoGameRes/WATER.png") ;
                    }
                     if(GameScreen.imageHud==null){
                      GameScreen.imageHud=javax.microedition.lcdui.Image.createImage("/demoGameRes/HUD.png") ;
                    }
                     if(GameScreen.imageMeter==null){
                       GameScreen.imageMeter=javax.microedition.lcdui.Image.createImage("/demoGameRes/HUD_.png") ;
                     }
                    } catch (Exception e)
                    {
                        System.out.println (" Exception in engine image creation of bar " + e);
                    }
                    graphics.setColor(255, 0, 0);graphics.setClip(0,0,500,500);
                    if(x==2)
                    {
                        // Bar 2 is placed in world coordinates with 4 frames; bars 3 and 4 use
                        // screen coordinates, with 1 and 3 frames.
                        drawBar(graphics,GameScreen.imageLevel,id-viewX,pal-viewY,4,y);
                    }
                    if(x==3)
                    {   drawBar(graphics,GameScreen.imageHud,id,pal,1,0);
                    }
                      if(x==4)
                    {   drawBar(graphics,GameScreen.imageMeter,id,pal,3,y);
                    }
                }
                else if(cmd==44)
                {
                    graphics.setColor(255,255,233);
                    // The left edge moves right by score and the width shrinks by the same amount,
                    // so the right edge stays at id + x. With the queued values and score 30, it
                    // fills from 34 to 106 at y 6, 12 high.
                    graphics.fillRect(id+GameScreen.score,pal,x-GameScreen.score,y);
                }
                else if(cmd==33)
                {
                    GameCanvas.drawText(graphics,"00:"+GameScreen.timeText, id,pal ,0,1);

                }
            }

        } catch (Exception e)
        {

        }
    }



    private static void drawBar(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image im,int x,int y,int frames,int frame)
    {
       try
       { if(im!=null){
        // The image is a strip of equal frames. For example, width 120 with frames = 4 gives
        // 30-pixel frames, and frame 2 is drawn at x-60.
        int frameWidth=im.getWidth()/frames;
        // The clip is 2 pixels taller than the image and is reset to the full screen afterwards; a
        // null image draws nothing.
        g.setClip(x,y,frameWidth,im.getHeight()+2);
        g.drawImage(im,x-frame*frameWidth,y,0);
        g.setClip(0,0,GameScreen.screenWidth,GameScreen.screenHeight);}}
       catch (Exception e)
       {}
    }
}
