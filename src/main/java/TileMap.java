import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level's tiled map: layer 0 the tiles (0 floor, anything else a wall), layer 2 the mark of the
 * actor standing in a cell (-1 none), layer 4 the bullet in a cell (0 none). Coordinates passed in
 * are pixels.
 */
public final class TileMap
{
	/**
	 * Tiles count as 16 by 16 pixels until a level is loaded.
	 */
	private static int cols, rows, tileWidth = 16, tileHeight = 16;
	private static byte[][] layers = new byte[5][];
	// placeholder colours of the tile values: floor, wall, and darker walls
	private static final int[] tileColors = { 0x4a6b3a, 0x6e6258, 0x504840, 0x3c3630 };

	/** Reads the map at the head of a level stream: cols, rows, tile size, then the tiles. */
	public static final void load( DataInputStream in ) throws Exception
	{
		cols = in.readShort();
		rows = in.readShort();
		tileWidth = in.readShort();
		tileHeight = in.readShort();
		// All five layers are made anew for each level, so marks and bullets from the last level
		// are gone.
		for( int i = 0; i < layers.length; i++ )
		{
			layers[i] = new byte[cols * rows];
		}
		// Throws an EOFException when the stream holds fewer than cols * rows tile bytes.
		in.readFully( layers[0] );
		// Layer 2 uses -1 for an empty cell. The other layers start at 0.
		for( int i = 0; i < layers[2].length; i++ )
		{
			layers[2][i] = -1;
		}
	}

	public static final int getWidth()
	{
		return cols * tileWidth;
	}

	public static final int getHeight()
	{
		return rows * tileHeight;
	}

	public static final int getTileWidth()
	{
		return tileWidth;
	}

	public static final int getTileHeight()
	{
		return tileHeight;
	}

	/** The cell under a pixel, or -1 off the map. */
	public static final int getCellIndex( int x, int y )
	{
		if( x < 0 || y < 0 || x >= getWidth() || y >= getHeight() )
		{
			return -1;
		}
		// With 16-pixel tiles and 20 columns, pixel (40, 35) is row 2, column 2, so cell 42.
		return y / tileHeight * cols + x / tileWidth;
	}

	public static final int getLayerValue( byte layer, int x, int y )
	{
		int cell = getCellIndex( x, y );
		// Off the map, each layer reads as empty: -1 for layer 2, 0 for the others.
		return cell < 0 ? ( layer == 2 ? -1 : 0 ) : layers[layer][cell];
	}

	public static final void setLayerValue( byte layer, int x, int y, byte value )
	{
		int cell = getCellIndex( x, y );
		// Writes off the map are dropped.
		if( cell >= 0 )
		{
			layers[layer][cell] = value;
		}
	}

	/** The tile under a pixel; off the map counts as a wall. */
	public static final int getTileAt( int x, int y )
	{
		int cell = getCellIndex( x, y );
		// Counting off-map as wall keeps movement inside the map without separate bounds checks.
		return cell < 0 ? 1 : layers[0][cell];
	}

	/** Draws the tiles in view, the camera at (camX, camY). */
	public static final void draw( Graphics g, int camX, int camY )
	{
		// The view is a fixed 320 by 240. The <= also draws a part tile at the far edge. camX and
		// camY must not be negative, since a negative start row or column indexes outside layer 0.
		for( int r = camY / tileHeight; r <= ( camY + 240 ) / tileHeight && r < rows; r++ )
		{
			for( int c = camX / tileWidth; c <= ( camX + 320 ) / tileWidth && c < cols; c++ )
			{
				// The & 3 maps any tile value to one of the four colours: 5 draws like 1.
				g.setColor( tileColors[layers[0][r * cols + c] & 3] );
				g.fillRect( c * tileWidth - camX, r * tileHeight - camY, tileWidth, tileHeight );
			}
		}
	}
}
