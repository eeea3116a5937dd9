/*
 * These tests go through the game from the MIDlet's start to the main menu, a new game, walking,
 * melee and skills, and then check the rules behind them: damage, the repeat window of KeyInput
 * and levelling up. Most tests step frames by hand through GameHarness. One test starts the
 * screen's own loop and measures it through Game.frameCount, then pauses the loop again in finally
 * so that it does not run on into the other tests. Actors are found by id, with 1 the player and 2
 * the melee enemy, and their stats arrays are set directly to rule out randomness.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Start, main menu, new game, move, attack and the skill key, and the rules they rest on. */
public class PlayTest
{
	/**
	 * These are the KeyInput.heldKeys masks the game reads; KEY0 toggles the HUD and KEY9 uses the
	 * skill in slot 0.
	 */
	private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16384, KEY0 = 16, KEY9 = 512;

	/**
	 * Each entry of floatTexts is a String[] whose element 0 is the text shown.
	 */
	private static boolean saidLast( Combatant c, String text )
	{
		return text.equals( ( ( String[] ) c.floatTexts.lastElement() )[0] );
	}

	private static boolean said( Combatant c, String text )
	{
		for( int i = 0; i < c.floatTexts.size(); i++ )
		{
			if( text.equals( ( ( String[] ) c.floatTexts.elementAt( i ) )[0] ) )
			{
				return true;
			}
		}
		return false;
	}

	/** Frames the screen's own loop runs in 300 ms, counted from 200 ms on. */
	private static int loopFrames() throws InterruptedException
	{
		// The first sleep lets a loop that has just started or paused settle before frames are
		// counted.
		Thread.sleep( 200 );
		int before = Game.frameCount;
		Thread.sleep( 300 );
		return Game.frameCount - before;
	}

	@Test
	public void theMidletStartsTheLoopWhichReadsTheDataFileAndShowsTheMainMenuAndPauseResumes() throws Exception
	{
		GameHarness.boot();
		Field f = DataFileLoader.class.getDeclaredField( "data" );
		f.setAccessible( true );
		byte[] data = ( byte[] ) f.get( null );
		// The loader's private data is zeroed so that the header compared below must have been
		// written by this start.
		java.util.Arrays.fill( data, ( byte ) 0 );
		Game.setState( 0 );
		CMIDlet midlet = new CMIDlet();
		try
		{
			midlet.startApp();
			Game screen = CMIDlet.gameScreen;
			assertSame( Game.getInstance(), screen );
			assertTrue( loopFrames() > 0 );
			assertSame( screen, Display.getDisplay( midlet ).getCurrent() );
			assertEquals( 2, Game.state );
			assertEquals( "ver=1.0.0&", new String( data, 0, 10, "ISO-8859-1" ) );

			// A pause stops the loop, so no frames pass; a second startApp resumes it on the same
			// screen.
			midlet.pauseApp();
			assertEquals( 0, loopFrames() );
			midlet.startApp();
			assertTrue( "the loop resumes", loopFrames() > 0 );
			assertSame( screen, CMIDlet.gameScreen );
			assertSame( screen, Display.getDisplay( midlet ).getCurrent() );
		}
		finally
		{
			// The loop is paused again here, and given time to stop, because the other tests step
			// frames themselves.
			midlet.pauseApp();
			Thread.sleep( 200 );
		}
	}

	@Test
	public void mainMenuKeysOpenLoadHelpAboutAndStartANewGame() throws Exception
	{
		GameHarness.toMainMenu();
		GameHarness.press( DOWN );
		GameHarness.press( FIRE );
		assertTrue( GameMenu.open );
		assertEquals( 13, GameMenu.page );

		GameHarness.toMainMenu();
		GameHarness.press( DOWN );
		GameHarness.press( DOWN );
		GameHarness.press( FIRE );
		assertEquals( 25, GameMenu.page );

		GameHarness.toMainMenu();
		// Up from the first row wraps to the last, the about page 26.
		GameHarness.press( UP );
		GameHarness.press( FIRE );
		assertEquals( 26, GameMenu.page );

		// new game: the level loads behind the fade (drawn by paint), its script plays, then play
		GameHarness.toMainMenu();
		// With the player cleared, a non-null player afterwards proves that the new game made it;
		// paint is called as well because the fade it draws is what moves the load on.
		Game.player = null;
		GameHarness.press( FIRE );
		assertFalse( GameMenu.open );
		Graphics g = Image.createImage( 320, 240 ).getGraphics();
		for( int i = 0; i < 100 && Game.state != Game.playState; i++ )
		{
			Game.getInstance().paint( g );
			GameHarness.frames( 1 );
		}
		assertEquals( Game.playState, Game.state );
		assertNotNull( Game.player );
		assertSame( Game.player, Game.findActor( 1 ) );
	}

	@Test
	public void newGameCameraFollowsThePlayerAndKey0TogglesTheHud() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		assertEquals( 120, p.getX() );
		assertEquals( 160, p.getY() );
		GameHarness.hold( RIGHT, 30 );
		assertTrue( p.getX() > 200 );
		// The camera keeps the player 160 pixels from the left edge of the view and, vertically,
		// 130 pixels from the top.
		assertEquals( p.getX() - 160, Camera.getX() );
		int cy = Camera.getY();
		GameHarness.hold( UP, 5 );
		assertTrue( Camera.getY() < cy );
		assertEquals( p.getY() - 130, Camera.getY() );

		boolean shown = Game.showInfo;
		GameHarness.press( KEY0 );
		assertEquals( !shown, Game.showInfo );
		GameHarness.press( KEY0 );
		assertEquals( shown, Game.showInfo );
	}

	@Test
	public void heldKeysWalkWallsAndEdgesStopADiagonalAndADoublePressCharges() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		// a wall row at y 224..240 for x 160..416
		p.setPosition( 200, 200 );
		GameHarness.hold( DOWN, 20 );
		assertTrue( p.getY() > 210 && p.getY() < 224 );
		// the map's west border
		p.setPosition( 40, 100 );
		GameHarness.hold( LEFT, 20 );
		assertTrue( p.getX() >= 16 && p.getX() < 24 );
		// up and left together
		p.setPosition( 100, 160 );
		GameHarness.hold( UP | LEFT, 8 );
		assertTrue( p.getX() < 100 && p.getY() < 156 );
		// two presses of right within the repeat window: a charge
		GameHarness.frames( 5 );
		GameHarness.press( RIGHT );
		GameHarness.press( RIGHT );
		// The charge shows as 9 in baseInfo[3].
		assertEquals( 9, p.baseInfo[3] );
	}

	/** The player at (270, 170) facing the melee enemy at (300, 170), which stands idle. */
	private static Enemy faceTheMeleeEnemy()
	{
		Player p = Game.player;
		Enemy e = ( Enemy ) Game.findActor( 2 );
		// The large idleTimer and route 0 keep the enemy standing, and direction 1 turns the
		// player toward it 30 pixels to the right.
		e.stats[60] = 0;        // never evades
		e.setPosition( 300, 170 );
		e.idleTimer = 1000;
		e.startRoute( ( short ) 0 );
		p.setPosition( 270, 170 );
		p.setDirection( 1 );
		GameHarness.frames( 1 );
		return e;
	}

	@Test
	public void fireHitsTheMeleeEnemyAndAKillGivesExperienceCountsAndDropsLoot() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		// stats[62] is zeroed so that the single hit shows as 1.
		p.stats[62] = 0;
		p.stats[54] = 0;        // no critical hits
		p.stats[18] = 100;      // the player's own defence bonus does not shield the enemy
		Enemy e = faceTheMeleeEnemy();
		int hp = e.stats[4];
		int texts = e.floatTexts.size();
		GameHarness.press( FIRE );
		GameHarness.frames( 12 );
		assertTrue( e.stats[4] < hp - 1 );
		assertEquals( texts + 1, e.floatTexts.size() );
		assertEquals( 1, p.stats[62] );

		// a killing blow: experience, level 2, the kill counted, a potion dropped and taken
		int kills = Flags.globalVars[10];
		int actors = Game.actorCount;
		e = faceTheMeleeEnemy();
		// At 1 HP any hit kills; the player is one point short of stats[44], the experience the
		// level needs, so the kill's experience is enough for level 2.
		e.stats[4] = 1;
		e.stats[43] = 100;
		e.stats[39] = e.stats[41] = e.stats[37] = 0;
		p.stats[9] = p.stats[44] - 1;
		GameHarness.press( FIRE );
		GameHarness.frames( 30 );
		assertTrue( e.hasFlag( Actor.FLAG_HIDDEN ) );
		assertEquals( 2, p.stats[8] );
		assertTrue( said( p, "\u5347\u81f32\u7ea7" ) );
		assertEquals( kills + 1, Flags.globalVars[10] );
		assertEquals( actors + 1, Game.actorCount );
		// The drop takes the next actor slot; walking right onto it lets Pickup.update see the
		// player over it and remove it.
		Actor loot = Game.actors[actors];
		assertTrue( loot instanceof Pickup );
		GameHarness.hold( RIGHT, 6 );
		assertTrue( loot.hasFlag( Actor.FLAG_REMOVED ) );
		assertTrue( said( p, "\u83b7\u5f97\u751f\u547d\u836f\u6c34" ) );
	}

	@Test
	public void key9UsesTheSkillInSlot0AndSaysWhyNot() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		int skill = Player.skillSlots[0];
		assertEquals( 0, skill );
		int mp = p.stats[6];
		GameHarness.press( KEY9 );
		// The skill takes its MP cost at once and starts the cooldown.
		assertEquals( mp - SkillData.getMpCost( ( byte ) skill ), p.stats[6] );
		assertTrue( p.cooldown > 0 );
		// once the swing is over, at once again: not ready
		GameHarness.frames( 12 );
		GameHarness.press( KEY9 );
		assertTrue( saidLast( p, "\u6280\u80fd\u672a\u5c31\u7eea" ) );

		GameHarness.newGame();
		p = Game.player;
		p.stats[6] = 0;
		// With no MP the skill is refused and MP stays at 0.
		GameHarness.press( KEY9 );
		assertTrue( saidLast( p, "\u9b54\u6cd5\u4e0d\u8db3" ) );
		assertEquals( 0, p.stats[6] );
	}

	@Test
	public void damageSubtractsDefenceAMissAtExactly0AndANegativeResultIs1() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		Enemy e = ( Enemy ) Game.findActor( 2 );
		int hp = e.stats[4];
		// attack under 10: no random spread
		assertEquals( 5, e.calcDamage( 9, 4, p ) );
		assertEquals( hp - 5, e.stats[4] );
		assertTrue( saidLast( e, "-5" ) );
		int attackerTexts = p.floatTexts.size();
		assertEquals( 0, e.calcDamage( 6, 6, p ) );
		assertEquals( hp - 5, e.stats[4] );
		assertEquals( attackerTexts + 1, p.floatTexts.size() );
		assertTrue( saidLast( p, "0" ) );
		assertEquals( 1, e.calcDamage( 3, 8, p ) );
		assertEquals( hp - 6, e.stats[4] );
	}

	@Test
	public void aRepeatIsTheSameKeyPressedAgainWithin5Frames() throws Exception
	{
		GameHarness.newGame();
		// again 4 updates after the first press: a repeat
		int[] seq = { RIGHT, 0, 0, 0, RIGHT };
		// The second press comes 4 updates after the first, inside the window.
		assertTrue( lastRepeated( seq, RIGHT ) );
		// 5 updates after: too late
		assertFalse( lastRepeated( new int[] { RIGHT, 0, 0, 0, 0, RIGHT }, RIGHT ) );
		// another key in between restarts the window
		assertFalse( lastRepeated( new int[] { RIGHT, 0, LEFT, 0, RIGHT }, RIGHT ) );
		// a third press after a repeat starts a new pair
		assertFalse( lastRepeated( new int[] { RIGHT, 0, RIGHT, 0, RIGHT }, RIGHT ) );
	}

	private static boolean lastRepeated( int[] keys, int mask )
	{
		// reset clears the key history; each updateInput counts as one update.
		KeyInput.reset();
		for( int i = 0; i < keys.length; i++ )
		{
			KeyInput.heldKeys = keys[i];
			KeyInput.updateInput();
		}
		KeyInput.heldKeys = 0;
		return KeyInput.isRepeated( mask );
	}

	@Test
	public void experienceRaisesSeveralLevelsAtOnceUpToTheCap() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		assertEquals( 1, p.stats[8] );
		// stats[45] grows by one for each level gained.
		int ups = p.stats[45];
		// levels 1, 2, 3 cost 15, 20, 25
		p.stats[9] = 15 + 20 + 25 + 3;
		// 63 experience pays 15, 20 and 25 and reaches level 4 with 3 left over; the next level
		// then costs 30, in stats[44].
		assertEquals( 4, p.checkLevelUp() );
		assertEquals( 4, p.stats[8] );
		assertEquals( 3, p.stats[9] );
		assertEquals( ups + 3, p.stats[45] );
		assertEquals( 30, p.stats[44] );
		assertTrue( said( p, "\u5347\u81f33\u7ea7" ) );
		assertTrue( saidLast( p, "\u5347\u81f34\u7ea7" ) );

		p.setLevel( 44 );
		// At level 44 the experience covers one level plus 470 more; level 45 is the cap, so the
		// rest is dropped to 0.
		p.stats[9] = p.stats[44] + 2 * 235;
		assertEquals( 45, p.checkLevelUp() );
		assertEquals( 45, p.stats[8] );
		assertEquals( 0, p.stats[9] );
		assertTrue( saidLast( p, "\u5df2\u5347\u81f3\u6700\u9ad845\u7b49\u7ea7" ) );
	}
}
