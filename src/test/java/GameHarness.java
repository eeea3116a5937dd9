import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's headless device (fonts, images, RecordStore in memory) without
 * starting the MIDlet, and the game screen driven frame by frame.
 */
public final class GameHarness
{
	private static boolean booted;

	public static synchronized void boot() throws Exception
	{
		// Boots once per JVM. Later calls do nothing, so static game state carries over from one
		// test to the next.
		if( booted )
		{
			return;
		}
		Headless headless = new Headless();
		// Reaches the private emulator field to set up the device without starting the MIDlet.
		Field f = Headless.class.getDeclaredField( "emulator" );
		f.setAccessible( true );
		List args = new ArrayList();
		// RecordStore is kept in memory, so saves last only as long as the JVM.
		args.add( "--rms" );
		args.add( "memory" );
		( ( Common ) f.get( headless ) ).initParams( args, new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
		// the screen exists once; its own loop is stopped so that the tests step it
		Game.getInstance().hideNotify();
		// Gives the screen's stopped loop time to finish before tests step frames by hand.
		Thread.sleep( 200 );
		booted = true;
	}

	/** Boots, then runs the start and the main menu. */
	public static void toMainMenu() throws Exception
	{
		boot();
		Game.setState( 0 );
		// One frame lets the game act on state 0.
		frames( 1 );
	}

	/** A new game in level 0, in play. */
	public static void newGame() throws Exception
	{
		toMainMenu();
		Game.loadLevel( 0 );
		Game.setState( Game.playState );
	}

	public static void frames( int n )
	{
		for( int i = 0; i < n; i++ )
		{
			Game.getInstance().frame();
		}
	}

	/** Holds the game keys of mask for n frames, then lets them go for one. */
	public static void hold( int mask, int n )
	{
		for( int i = 0; i < n; i++ )
		{
			KeyInput.heldKeys = mask;
			Game.getInstance().frame();
		}
		// The release frame makes the next press count as a new press.
		KeyInput.heldKeys = 0;
		Game.getInstance().frame();
	}

	/** One press of the keys of mask. */
	public static void press( int mask )
	{
		hold( mask, 1 );
	}
}
