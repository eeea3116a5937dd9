/*
 * MIDlet lifecycle: the constructor stores the instance that startApp needs for the Display, and
 * startApp creates the Game screen once, then shows it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet  
{
	public static CMIDlet instance = null;
	public static Game gameScreen = null;

	public CMIDlet()
	{
		instance = this;
	}

	public final void pauseApp()
	{
		gameScreen.hideNotify();
	}

	public final void destroyApp( boolean unconditional )
	{
	}

	public final void startApp()
	{
		if( gameScreen == null )
		{
			gameScreen = Game.getInstance();
		}
		Display.getDisplay( instance ).setCurrent( gameScreen );
	}
}
