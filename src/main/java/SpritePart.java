import javax.microedition.lcdui.Graphics;

/**
 * One sprite part of an animation bank: a set of images by index. The art is missing, so each image
 * is a flat block of the part's colour at its size.
 */
public final class SpritePart
{
	private int color;
	private int drawColor;
	private short[] widths;
	private short[] heights;

	public SpritePart( int color, short[] widths, short[] heights )
	{
		// Until applyVariant runs, the block is drawn in the part's own colour.
		this.color = drawColor = color;
		this.widths = widths;
		this.heights = heights;
	}

	/**
	 * Takes the variant: a part without images of its own uses the base part's, and the variant
	 * number lightens the colour by steps of 0x20.
	 */
	public final void applyVariant( SpritePart base, int variant )
	{
		// The base part's arrays are shared, not copied.
		if( widths.length == 0 )
		{
			widths = base.widths;
			heights = base.heights;
		}
		int c = color;
		for( int i = 0; i < variant; i++ )
		{
			// Each step adds 32 to every channel and caps it at 255. Bits above 24 are dropped.
			// 0x4a6b3a at variant 2 becomes 0x8aab7a.
			c = Math.min( ( c >> 16 & 255 ) + 32, 255 ) << 16 | Math.min( ( c >> 8 & 255 ) + 32, 255 ) << 8 | Math.min( ( c & 255 ) + 32, 255 );
		}
		drawColor = c;
	}

	public final int getWidth( int index )
	{
		return widths[index];
	}

	public final int getHeight( int index )
	{
		return heights[index];
	}

	/**
	 * Draws image index at (x, y), top-left; transforms 1, 3, 6 and 7 turn it a quarter, so width and
	 * height swap. maxW and maxH, when not -1, cut the block to that size.
	 */
	public final void draw( Graphics g, int index, int x, int y, int maxW, int maxH, int anchor, int transform )
	{
		int w = widths[index], h = heights[index];
		// These transforms turn the image a quarter, so width and height swap before any cut.
		if( transform == 1 || transform == 3 || transform == 6 || transform == 7 )
		{
			w = heights[index];
			h = widths[index];
		}
		if( maxW != -1 )
		{
			// The cut applies after the swap, so it limits the size as drawn on screen.
			w = Math.min( w, maxW );
		}
		if( maxH != -1 )
		{
			h = Math.min( h, maxH );
		}
		g.setColor( drawColor );
		g.fillRect( x, y, w, h );
	}
}
