/**
 * The view on the map: its top-left corner follows the player, and viewRect holds the 320x240 view
 * in world corners.
 */
public final class Camera
{
	private static int x, y;
	public static short[] viewRect = new short[4];

	public static final int getX()
	{
		return x;
	}

	public static final int getY()
	{
		return y;
	}

	public static final void setPosition( short px, short py )
	{
		x = px;
		y = py;
		viewRect[0] = px;
		viewRect[1] = py;
		viewRect[2] = ( short ) ( px + 320 );
		viewRect[3] = ( short ) ( py + 240 );
	}

	/** Centres the view on an actor, kept inside the map. */
	public static final void follow( Actor a )
	{
		// The actor is kept at x 160, y 130 of the view. A map smaller than the view pins the
		// corner at 0.
		int px = Math.max( 0, Math.min( a.getX() - 160, TileMap.getWidth() - 320 ) );
		int py = Math.max( 0, Math.min( a.getY() - 130, TileMap.getHeight() - 240 ) );
		setPosition( ( short ) px, ( short ) py );
	}
}
