/**
 * Computes, once in the constructor, a Bresenham path from a start point down to y 300 into pathX
 * and pathY, and carries the pathIndex, frame counters and animating flag that GameScene advances
 * each frame.
 */
public final class Walker
{
	private int startX = 0,startY = 0,endX = 0,endY = 0;
	public int pathIndex = 0,animFrame = 0,rollFrame = 0;
	public final int[][] laneBounds = {{30,307,33,5},{98,307,33,5},{176,307,33,5}};
	public boolean animating = false;
	public int[] laneIndex = {0,1,2,0,1,2};
	public int pathLength = 0;
	public int[] pathX = new int[400];
	public int[] pathY = new int[400];

	public Walker(int sx,int sy,int ex,int ey)
	{
		this.startX = sx;
		this.startY = sy;
		this.endX = ex;
		this.endY = 300;
		computePath();
	}
	
	// Bresenham line from start to end, stored point by point in pathX/pathY
	private boolean computePath()
	{
		int x1 = startX,y1 = startY,x2 = endX,y2 = endY;
		int dx;
		int dy;
		int dx2;
		int dy2;
		int ix;
		int iy;
		int e;
		
		dx = x2 - x1;
		dy = y2 - y1;
		pathLength = 0;

		if (dy < 0) {dy = -dy;iy = -1;} else iy = 1;
		if (dx < 0) {dx = -dx;ix = -1;} else ix = 1;

		dx2 = dx << 1;
		dy2 = dy << 1;

		try
		{
			// Steps one unit per point along the longer axis, so pathLength is the larger of |dx|
			// and |dy| and the start point is not stored; (90, 153) to (25, 300) gives 147 points.
			if (dx2 > dy2)
			{
				e = dy2 - (dx2 >> 1);
				while(x1 != x2)
				{
					if (e >= 0) {y1 += iy;e -= dx2;}
					x1 += ix;
					e += dy2;
					pathX[pathLength] = x1;
					pathY[pathLength] = y1;
					pathLength++;
				}
			}
			else
			{
				e = dx2 - (dy2 >> 1);
				while(y1 != y2)
				{
					if (e >= 0)	{x1 += ix;e -= dy2;}
					y1 += iy;
					e += dx2;
					pathX[pathLength] = x1;
					pathY[pathLength] = y1;
					pathLength++;
				}
			}
		}
		catch (Exception ex) {}
		
		return false;
	}
}
