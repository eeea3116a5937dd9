/*
 * Animates one particle inside a rectangle given as x, y, width, height: it starts at a random
 * point with a random image, drifts upward in small random steps on each draw, and gets a new
 * random coordinate on any axis it has left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Spark
{
	private static final short[] imageNumbers =
	{
		1, 1, 1, 2, 2, 3, 4, 5
	};
	public Image image = null;
	public int posX = 0, posY = 0, velX = 0, velY = 0;
	public short[] bounds = null;
	private static int frameCounter = 0;

	public Spark( short[] area )
	{
		bounds = area;
		image = Collision.loadImage( "spark" + Collision.randomElement( imageNumbers ) );
		posX = Collision.randomRange( bounds[0], bounds[0] + bounds[2] );
		posY = Collision.randomRange( bounds[1], bounds[1] + bounds[3] );
	}

	public final void draw( Graphics g )
	{
		// The counter is static, so velocities are re-picked on every third draw across all
		// sparks, not per spark.
		if( frameCounter++ % 3 == 0 )
		{
			velX = Collision.randomRange( -1, 1 );
			velY = Collision.randomRange( -2, -1 );
		}
		if( posX >= bounds[0] && posX <= bounds[0] + bounds[2] )
		{
			posX += velX;
		}
		else
		{
			posX = Collision.randomRange( bounds[0], bounds[0] + bounds[2] );
		}
		if( posY >= bounds[1] && posY <= bounds[1] + bounds[3] )
		{
			posY += velY;
		}
		else
		{
			posY = Collision.randomRange( bounds[1], bounds[1] + bounds[3] );
		}
		g.drawImage( image, posX, posY, Graphics.HCENTER | Graphics.VCENTER );
	}
}
