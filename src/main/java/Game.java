import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one screen of the game: the frame loop, the states (0 start, 2 main menu, 4 play, 5 game
 * over, 8 scripted input, 9 help), the level's actors, the HUD and the saves.
 */
public final class Game extends Canvas implements Runnable
{
	private static Game instance;

	public static final int playState = 4;
	/**
	 * 50 ms per frame aims at 20 frames per second; slowMotionMillis is added on top.
	 */
	public static final long frameMillis = 50;
	public static int state = 0;
	private static int previousState = 2;
	public static int frameCount = 0;
	/** extra milliseconds per frame: the slow motion of a death */
	public static long slowMotionMillis = 0;
	public static int viewMode = 1;
	public static boolean showInfo = true;
	public static boolean bulletsDisabled = false;
	public static Font largeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
	public static Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	public static Image missImage;

	// the level
	public static int level = 0;
	public static Player player;
	public static Combatant[] heroes;
	public static Actor[] actors = new Actor[64];
	/**
	 * actorOrder holds actor indices sorted by feet y for updating and drawing; actors itself
	 * stays in slot order.
	 */
	public static int[] actorOrder = new int[64];
	public static int actorCount = 0;
	/** bits by actor type (baseInfo[0]): 1 the player's attacks and bullets hit it, 2/4/32 how hits take it */
	public static byte[] typeFlags = { 2, 1 | 2, 1 | 4, 0, 0, 0, 0 };
	/** the sparks of each spark area */
	private static Spark[][] sparks = new Spark[0][];
	private static int pendingScript = -1;

	// the saves
	public static boolean[] slotUsed = new boolean[2];
	private static int saveRecord = 1;

	private static final String[] mainItems = { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f" };
	private static int mainCursor = 0;
	private static boolean loadingLevel = false;
	private static int overTicks = 0;

	private boolean running = false;
	private int releasedKeys = 0;

	private Game()
	{
		setFullScreenMode( true );
	}

	public static final Game getInstance()
	{
		if( instance == null )
		{
			instance = new Game();
			// running is set before the thread starts so the loop in run is entered.
			instance.running = true;
			new Thread( instance ).start();
		}
		return instance;
	}

	public final void hideNotify()
	{
		// The loop ends after its current frame; showNotify starts a new thread.
		running = false;
	}

	protected final void showNotify()
	{
		// the host may still deliver the hide of a pause after this: restart the loop behind it
		Display.getDisplay( CMIDlet.instance ).callSerially( new Runnable()
		{
			public void run()
			{
				if( !running )
				{
					running = true;
					new Thread( Game.this ).start();
				}
			}
		} );
	}

	public final void run()
	{
		while( running )
		{
			long start = System.currentTimeMillis();
			frame();
			repaint();
			serviceRepaints();
			// The frame's own time is subtracted. At least 1 ms is slept, so an overlong frame
			// still yields.
			long wait = frameMillis + slowMotionMillis - ( System.currentTimeMillis() - start );
			try
			{
				Thread.sleep( wait > 1 ? wait : 1 );
			}
			catch( InterruptedException e )
			{
			}
		}
	}

	// ---- keys: a press is seen by at least one frame even when released before it

	protected final void keyPressed( int keyCode )
	{
		// Negative key codes are folded to positive before mapping.
		int mask = KeyInput.mapGameKey( keyCode < 0 ? -keyCode : keyCode );
		KeyInput.heldKeys |= mask;
		// A press after a release within the same frame cancels the pending release.
		releasedKeys &= ~mask;
	}

	protected final void keyReleased( int keyCode )
	{
		releasedKeys |= KeyInput.mapGameKey( keyCode < 0 ? -keyCode : keyCode );
	}

	/** One frame of logic. */
	public final void frame()
	{
		frameCount++ ;
		KeyInput.updateInput();
		// Releases are applied after updateInput, so a key pressed and released between two frames
		// is still held for one.
		KeyInput.heldKeys &= ~releasedKeys;
		releasedKeys = 0;
		switch( state )
		{
			case 0:
				// Data is loaded once in state 0, then the main menu follows.
				DataFileLoader.load();
				Player.initSpriteTable();
				setState( 2 );
				break;
			case 2:
				if( loadingLevel )
				{
					// While the fade to a new game runs, menu keys are ignored.
					break;
				}
				if( GameMenu.open )
				{
					pageInput();
				}
				else
				{
					mainMenuInput();
				}
				break;
			case playState:
			case 8:
				if( GameMenu.open )
				{
					pageInput();
				}
				else
				{
					updateWorld();
					// updateWorld may change the state, so play keys are read only while still in
					// play.
					if( state == playState )
					{
						playInput();
					}
				}
				break;
			case 5:
				overTicks++ ;
				// At 50 ms per frame this means a key after 2 s, or nothing after 6 s. && binds
				// tighter than ||.
				if( overTicks > 40 && KeyInput.isAnyPressed() || overTicks > 120 )
				{
					Stage.disableEffect( 32 );
					setState( 2 );
				}
				break;
			case 9:
				if( KeyInput.isPressed( 8192 ) )
				{
					GameMenu.closePage();
					// Returning to play reopens the in-game menu page 14.
					setState( previousState );
					if( previousState == playState )
					{
						GameMenu.openPage( 14 );
					}
				}
				break;
		}
	}

	/** Enters a state; 8 plays the level's pending key script, or hands back to play without one. */
	public static final void setState( int s )
	{
		if( s == 9 )
		{
			// Entering 9 from 9 keeps the state to return to.
			previousState = state == 9 ? previousState : state;
			GameMenu.openPage( 25 );
		}
		else if( s == 2 )
		{
			GameMenu.closePage();
			mainCursor = 0;
			Stage.resetEffects();
			Bullet.destroyAll();
		}
		else if( s == 5 )
		{
			overTicks = 0;
		}
		else if( s == 8 )
		{
			if( pendingScript >= 0 && KeyInput.scripts != null && pendingScript < KeyInput.scripts.length )
			{
				KeyInput.startPlayback( KeyInput.scripts[pendingScript] );
				pendingScript = -1;
			}
			else
			{
				// Without a valid script, state 8 becomes play at once.
				s = playState;
			}
		}
		state = s;
		// Keys are cleared on every state change so a press does not carry into the new state.
		KeyInput.reset();
	}

	private static void mainMenuInput()
	{
		if( KeyInput.isPressed( 1 ) )
		{
			// Adding the length before subtracting keeps the index non-negative: up from 0 goes to
			// 3.
			mainCursor = ( mainCursor + mainItems.length - 1 ) % mainItems.length;
		}
		else if( KeyInput.isPressed( 2 ) )
		{
			mainCursor = ( mainCursor + 1 ) % mainItems.length;
		}
		else if( KeyInput.isPressed( 16384 ) || KeyInput.isPressed( 4096 ) )
		{
			switch( mainCursor )
			{
				case 0:
					// the level loads behind a fade to black
					loadingLevel = true;
					Stage.startTransition( actors, 1000 );
					break;
				case 1:
					GameMenu.openPage( 13 );
					break;
				case 2:
					GameMenu.openPage( 25 );
					break;
				default:
					GameMenu.openPage( 26 );
					break;
			}
			// Reset after a choice so the same press is not read by the page just opened.
			KeyInput.reset();
		}
	}

	/** Keys of play: the in-game menu and the category pages. */
	private static void playInput()
	{
		if( KeyInput.isPressed( 4096 ) )
		{
			GameMenu.openPage( 14 );
		}
		else if( KeyInput.isPressed( 32 ) )
		{
			GameMenu.openPage( 3 );
		}
		else if( KeyInput.isPressed( 64 ) )
		{
			GameMenu.openPage( 24 );
		}
		else if( KeyInput.isPressed( 256 ) )
		{
			GameMenu.openPage( 4 );
		}
		else if( KeyInput.isPressed( 1024 ) )
		{
			GameMenu.openPage( 8 );
		}
		else if( KeyInput.isPressed( 2048 ) )
		{
			GameMenu.openPage( 9 );
		}
	}

	/** Keys of an open page: its dialog first, then its own handler; right soft closes the rest. */
	private static void pageInput()
	{
		if( GameMenu.dialogShown )
		{
			GameMenu.handleDialogInput();
		}
		int p = GameMenu.page;
		// These pages handle the right soft key themselves.
		if( p == 13 || p == 14 || p == 27 )
		{
			GameMenu.handleKeys();
		}
		else if( KeyInput.isPressed( 8192 ) )
		{
			GameMenu.closePage();
		}
		else
		{
			GameMenu.handleKeys();
		}
	}

	private static void updateWorld()
	{
		// The camera moves first so activateInView tests against this frame's view.
		Camera.follow( player );
		for( int i = 0; i < actorCount; i++ )
		{
			Actor a = actors[actorOrder[i]];
			a.activateInView();
			if( a.hasFlag( Actor.FLAG_ACTIVE ) )
			{
				if( a instanceof Cloud )
				{
					( ( Cloud ) a ).move();
				}
				// A Cloud moves before its update.
				a.update();
			}
		}
		Bullet.updateAll();
		Stage.shakeStep();
		// draw order: by feet, nearer the bottom in front
		for( int i = 1; i < actorCount; i++ )
		{
			// Insertion sort keeps equal y in their old order. The order is nearly sorted from the
			// last frame, so each pass is short.
			int k = actorOrder[i], j = i - 1;
			for( ; j >= 0 && actors[actorOrder[j]].baseInfo[9] > actors[k].baseInfo[9]; j-- )
			{
				actorOrder[j + 1] = actorOrder[j];
			}
			actorOrder[j + 1] = k;
		}
	}

	// ---- the level

	/** Puts an actor in the level, in the slot of one removed (taken loot) if any; false when full. */
	public static final boolean addActor( Actor a )
	{
		int i = 0;
		// The first removed slot is reused; actorOrder already holds that index.
		while( i < actorCount && !actors[i].hasFlag( Actor.FLAG_REMOVED ) )
		{
			i++ ;
		}
		// Full only when all 64 slots are in use and none is removed.
		if( i == actors.length )
		{
			return false;
		}
		if( i == actorCount )
		{
			// A new slot goes at the end of the order, and the next sort places it.
			actorOrder[actorCount] = actorCount;
			actorCount++ ;
		}
		a.index = i;
		actors[i] = a;
		// The layer value is a byte; indices up to 63 fit.
		TileMap.setLayerValue( ( byte ) 2, a.baseInfo[8], a.baseInfo[9], ( byte ) a.index );
		return true;
	}

	public static final Actor findActor( int id )
	{
		for( int i = 0; i < actorCount; i++ )
		{
			// The first match is returned; null when no actor has that id.
			if( actors[i].baseInfo[1] == id )
			{
				return actors[i];
			}
		}
		return null;
	}

	/**
	 * Loads level n from resource "m" + n: the map, then the actors (class by baseInfo[0]: 0
	 * player, 1 enemy, 2 monster, 3 boss-type trigger, 4 zone, 5 cloud; an enemy or monster whose
	 * baseInfo[4] names a zone's id is linked to it), the spark areas and the key script.
	 */
	public static final void loadLevel( int n ) throws Exception
	{
		level = n;
		// Setting actorCount to 0 leaves old actors in the array until the new level's actors
		// overwrite them.
		actorCount = 0;
		Bullet.destroyAll();
		Zone.clearCurrent();
		for( int i = 0; i < Flags.mapVars.length; i++ )
		{
			Flags.mapVars[i] = 0;
		}
		DataInputStream in = Collision.openStream( "m" + n );
		// The map loads before the actors because addActor writes their marks in layer 2, and the
		// zone clip needs the map size.
		TileMap.load( in );
		Zone.setDefaultClip( 0, 0, TileMap.getWidth(), TileMap.getHeight() );
		int count = in.readShort();
		for( int i = 0; i < count; i++ )
		{
			short[] info = Collision.readShorts( in );
			Actor a;
			switch( info[0] )
			{
				case 0:
					a = player = new Player();
					heroes = new Combatant[] { player };
					player.pendingRespawn = true;
					break;
				case 1:
					a = new Enemy();
					break;
				case 2:
					a = new Monster();
					break;
				case 3:
					a = new Boss( info[4] );
					break;
				case 4:
					a = new Zone();
					break;
				default:
					a = new Cloud();
					break;
			}
			a.baseInfo = info;
			a.init();
			addActor( a );
		}
		// Linked after all actors so a zone may follow its members in the file. A RoutedActor's
		// baseInfo[4] must be the id of a Zone in the level.
		for( int i = 0; i < actorCount; i++ )
		{
			if( actors[i] instanceof RoutedActor && actors[i].baseInfo[4] >= 0 )
			{
				( ( Zone ) findActor( actors[i].baseInfo[4] ) ).addMember( actors[i] );
			}
		}
		sparks = new Spark[in.readShort()][];
		for( int i = 0; i < sparks.length; i++ )
		{
			short[] area = Collision.readShorts( in );
			sparks[i] = Stage.createSparks( area[4], area );
		}
		// Used by setState(8).
		pendingScript = in.readShort();
		in.close();
		KeyInput.loadScripts( n );
		Camera.follow( player );
	}

	// ---- the saves: RecordStore DT_RMS_GAME, record slot + 1

	public static final void refreshSaveSlots()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( "DT_RMS_GAME", true );
			// Empty records are added so ids 1 and 2 exist before setRecord; slot i is record i +
			// 1, and size 0 means unused.
			while( rs.getNumRecords() < slotUsed.length )
			{
				rs.addRecord( new byte[0], 0, 0 );
			}
			for( int i = 0; i < slotUsed.length; i++ )
			{
				slotUsed[i] = rs.getRecordSize( i + 1 ) > 0;
			}
			rs.closeRecordStore();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/** Takes record n as the game's own slot. */
	public static final void useSaveSlot( int n )
	{
		saveRecord = n;
		refreshSaveSlots();
	}

	/** Writes the level, the player, its items, skills and cooldowns into record id. */
	public static final boolean writeRecord( String name, int id )
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			// The order must match readRecord: level, saveState, then saveSkillSlots.
			out.writeInt( level );
			player.saveState( out );
			player.saveSkillSlots( out );
			out.close();
			byte[] data = bytes.toByteArray();
			// This creates the records in DT_RMS_GAME before setRecord writes one.
			refreshSaveSlots();
			RecordStore rs = RecordStore.openRecordStore( name, true );
			rs.setRecord( id, data, 0, data.length );
			rs.closeRecordStore();
			// id is a record id, 1 or 2.
			slotUsed[id - 1] = true;
			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	/** Loads the level of record id and puts the saved player in it; false when unreadable. */
	public static final boolean readRecord( String name, int id )
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore( name, true );
			byte[] data = rs.getRecord( id );
			rs.closeRecordStore();
			DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
			// loadLevel builds a fresh player from the map; the saved state then goes on top of
			// it.
			loadLevel( in.readInt() );
			// The saved state starts from empty item lists.
			player.armorList.removeAllElements();
			player.weaponList.removeAllElements();
			player.jewelryList.removeAllElements();
			// the player's mark in layer 2 moves with the saved position
			TileMap.setLayerValue( ( byte ) 2, player.getX(), player.getY(), ( byte ) -1 );
			player.loadState( in );
			TileMap.setLayerValue( ( byte ) 2, player.getX(), player.getY(), ( byte ) player.index );
			player.loadSkillSlots( in );
			Camera.follow( player );
			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	// ---- drawing

	protected final void paint( Graphics g )
	{
		Stage.setGraphics( g );
		g.setClip( 0, 0, 320, 240 );
		switch( state )
		{
			case 0:
				Collision.clearScreen( g, 0 );
				break;
			case 2:
				if( GameMenu.open )
				{
					GameMenu.drawCurrentPage( g );
				}
				else
				{
					drawMainMenu( g );
				}
				break;
			case 5:
				drawScene( g );
				Collision.fillTranslucentRect( g, 0, 0, 320, 240, 0x80000000 );
				Collision.drawOutlinedString( g, "\u6e38\u620f\u7ed3\u675f", 160, 110, Graphics.HCENTER | Graphics.TOP, 0xff3030, 0 );
				break;
			default:
				if( GameMenu.open )
				{
					GameMenu.drawCurrentPage( g );
				}
				else
				{
					drawScene( g );
					if( showInfo )
					{
						GameMenu.drawSideInfo( g, player.stats[4] );
					}
				}
				break;
		}
		if( GameMenu.dialogShown )
		{
			GameMenu.drawDialog( g );
		}
		Stage.updateLetterbox();
		// newGame runs from paint once the fade reports done while a load is pending.
		if( Stage.updateFade( 0 ) && loadingLevel )
		{
			newGame();
		}
	}

	/** After the fade: the first level with a new player, fading in. */
	private static void newGame()
	{
		loadingLevel = false;
		try
		{
			loadLevel( 0 );
		}
		catch( Exception e )
		{
			// A failing level load is only logged, and the transition still ends.
			e.printStackTrace();
		}
		Stage.endTransition();
		Stage.configureFade( 16, 0, 1000 );
		// State 8 plays the level's script, or becomes play without one.
		setState( 8 );
	}

	private static void drawMainMenu( Graphics g )
	{
		Collision.clearScreen( g, 0x101018 );
		Collision.drawOutlinedString( g, "\u6697\u9ed1\uff1a\u795e\u9b54\u5e1d\u56fd", 160, 40, Graphics.HCENTER | Graphics.TOP, 0xffdd86, 0x603000 );
		for( int i = 0; i < mainItems.length; i++ )
		{
			Collision.drawOutlinedString( g, mainItems[i], 160, 100 + i * 28, Graphics.HCENTER | Graphics.TOP, i == mainCursor ? 0xffff00 : 0xffffff, 0 );
		}
		g.setColor( 0xffff00 );
		g.fillTriangle( 100, 104 + mainCursor * 28, 100, 116 + mainCursor * 28, 108, 110 + mainCursor * 28 );
		g.setColor( 0xffffff );
		g.drawString( "\u786e\u5b9a", 4, 236, Graphics.LEFT | Graphics.BOTTOM );
	}

	/** The level as it stands: tiles, actors by depth, bullets and sparks; black with no level. */
	public static final void drawScene( Graphics g )
	{
		if( player == null )
		{
			Collision.clearScreen( g, 0 );
			return;
		}
		int cx = Camera.getX(), cy = Camera.getY();
		TileMap.draw( g, cx, cy );
		// Drawn in actorOrder, so actors lower on the screen cover those above.
		for( int i = 0; i < actorCount; i++ )
		{
			Actor a = actors[actorOrder[i]];
			if( !a.hasFlag( Actor.FLAG_HIDDEN ) && !a.hasFlag( Actor.FLAG_REMOVED ) )
			{
				a.paint( g, a.baseInfo[8] - cx, a.baseInfo[9] - cy );
			}
		}
		for( int i = 0; i < Bullet.pool.length; i++ )
		{
			// Only bullets with attributes[0] at 0 or above are drawn.
			if( Bullet.pool[i].attributes[0] >= 0 )
			{
				Bullet.pool[i].paint( g, cx, cy );
			}
		}
		// Sparks are in world corners, so the camera offset goes on the graphics and comes off
		// afterwards.
		g.translate( -cx, -cy );
		for( int i = 0; i < sparks.length; i++ )
		{
			Stage.drawSparks( g, sparks[i] );
		}
		g.translate( cx, cy );
		g.setClip( 0, 0, 320, 240 );
	}

	/** A message box in the middle of the screen, closed by the confirm key. */
	public static final void drawMessage( Graphics g, String text )
	{
		Collision.fillTranslucentRect( g, 40, 80, 240, 80, 0xd0101010 );
		g.setColor( 0xffdd86 );
		// drawRect covers width + 1 by height + 1 pixels, so 239 by 79 outlines the 240 by 80
		// fill.
		g.drawRect( 40, 80, 239, 79 );
		Collision.drawOutlinedString( g, text, 160, 100, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0 );
		g.setColor( 0xffffff );
		g.drawString( "\u786e\u8ba4", 160, 154, Graphics.HCENTER | Graphics.BOTTOM );
	}

	/** The save (mode 0) or load (mode 2) panel with both slots, the chosen one lit. */
	public static final void drawSavePanel( Graphics g, int mode )
	{
		drawScene( g );
		GameMenu.drawPanelFrame( g, mode == 0 ? 131584 : 131585 );
		short[] r = Palette.getRect( ( short ) 1, ( short ) 3 );
		Collision.drawOutlinedString( g, mode == 0 ? "\u4fdd\u5b58\u8fdb\u5ea6" : "\u8bfb\u53d6\u8fdb\u5ea6", r[0] + r[2] / 2, r[1] + 6, Graphics.HCENTER | Graphics.TOP, 0xffdd86, 0 );
		for( int i = 0; i < slotUsed.length; i++ )
		{
			// Slot centres sit at a quarter and three quarters of the panel: a width of 200 gives
			// 50 and 150 from its left.
			int x = r[0] + r[2] * ( 1 + 2 * i ) / 4;
			int y = r[1] + r[3] / 2 - 10;
			String text = ( i == 0 ? "\u5b58\u6863\u4e00" : "\u5b58\u6863\u4e8c" ) + ( slotUsed[i] ? "" : "(\u7a7a)" );
			// GameMenu.saveSlot counts from 0.
			Collision.drawOutlinedString( g, text, x, y, Graphics.HCENTER | Graphics.TOP, i == GameMenu.saveSlot ? 0xffff00 : 0xa0a0a0, 0 );
		}
		g.setColor( 0xffffff );
		g.drawString( mode == 0 ? "\u4fdd\u5b58" : "\u786e\u5b9a", 4, 236, Graphics.LEFT | Graphics.BOTTOM );
		g.drawString( "\u8fd4\u56de", 316, 236, Graphics.RIGHT | Graphics.BOTTOM );
	}
}
