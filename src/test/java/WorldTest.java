/*
 * Tests the level's actors by starting a new game, looking them up with Game.findActor, setting
 * stats or positions, then stepping frames. Each test then checks the state row in baseInfo[3], HP
 * in stats[4], flags, live bullets in Bullet.pool and Flags.globalVars. The until helper waits for
 * a state row with a frame limit. The enemy helper fixes an enemy's choices so that outcomes do
 * not hinge on chance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The level's own world: enemies, the monster, bullets, the trigger, the zone,
 * status effects and the player's death; and the clouds' drift.
 */
public class WorldTest
{
	/**
	 * This is the same key value ProgressTest presses for a plain attack.
	 */
	private static final int FIRE = 16384;

	/** Steps frames until the actor is in the state row, at most n; false if it never gets there. */
	private static boolean until( Actor a, int row, int n )
	{
		// The row is checked before each frame, so an actor already in the row costs no frames.
		// The final check is returned rather than true, which lets callers assert that the row was
		// reached within n.
		for( int i = 0; i < n && a.baseInfo[3] != row; i++ )
		{
			GameHarness.frames( 1 );
		}
		return a.baseInfo[3] == row;
	}

	/** An enemy that neither evades nor leaps back, and always takes its attack. */
	private static Enemy enemy( int id )
	{
		// The cast throws ClassCastException if the id belongs to an actor that is not an Enemy.
		Enemy e = ( Enemy ) Game.findActor( id );
		e.stats[60] = 0;
		e.stats[64] = 0;
		e.stats[58] = 100;
		return e;
	}

	@Test
	public void enemyWandersThenChasesAndStrikesANearPlayer() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		Enemy e = enemy( 2 );
		GameHarness.frames( 3 );
		assertEquals( "wanders while the player is far", 3, e.baseInfo[3] );
		// After three frames the enemy must no longer be at 300,170.
		assertTrue( e.getX() != 300 || e.getY() != 170 );

		// HP is set to full so the loop below can spot the first hit as any drop below the
		// maximum.
		p.stats[4] = p.getMaxHp();
		p.setPosition( e.getX() - 60, e.getY() );
		e.setDirection( 0 );
		assertTrue( "turns on the near player", until( e, 10, 3 ) );
		boolean struck = false;
		// The loop stops at the first HP drop. struck records the row on that very frame, so the
		// assertion requires the damage to land while the enemy is in row 5.
		for( int i = 0; i < 80 && p.stats[4] == p.getMaxHp(); i++ )
		{
			GameHarness.frames( 1 );
			struck = e.baseInfo[3] == 5;
		}
		assertTrue( "its attack (state 5) lowers the player's HP", struck && p.stats[4] < p.getMaxHp() );
	}

	@Test
	public void rangedEnemyFiresABullet() throws Exception
	{
		GameHarness.newGame();
		Enemy e = enemy( 3 );
		// The test requires stats[67] to be 1 on this enemy before it waits for a shot.
		assertEquals( 1, e.stats[67] );
		// near (60 across) but not in melee reach (30 across): the shot is its attack
		Game.player.setPosition( 320, 365 );
		assertTrue( until( e, 5, 20 ) );
		for( int i = 0; i < 20 && Bullet.count == 0; i++ )
		{
			GameHarness.frames( 1 );
		}
		assertEquals( 1, Bullet.count );
		Bullet b = null;
		// A slot with attributes[0] >= 0 is in use and the last one found is kept. Since the count
		// is 1, that slot is the only live bullet.
		for( int i = 0; i < Bullet.pool.length; i++ )
		{
			b = Bullet.pool[i].attributes[0] >= 0 ? Bullet.pool[i] : b;
		}
		assertSame( e, b.owner );
	}

	@Test
	public void hitEnemyIsKnockedBackAndKilledOneDiesAndDropsLoot() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		Enemy e = enemy( 2 );
		e.idleTimer = 1000;
		// 280 is 20 left of the enemy's starting x of 300, so the first attack reaches it.
		p.setPosition( 280, 170 );
		GameHarness.press( FIRE );
		assertTrue( "knocked back", until( e, 6, 10 ) );
		assertTrue( e.stats[4] < 120 );
		GameHarness.frames( 3 );
		// An x above 300 means it moved right, away from the player on its left.
		assertTrue( "pushed away from the player", e.getX() > 300 );

		until( e, 0, 20 );
		// One HP left means the next hit kills.
		e.stats[4] = 1;
		// only the material drop (leather), for sure
		e.stats[43] = e.stats[41] = e.stats[37] = 0;
		e.stats[39] = 100;
		// The count is recorded first, so the dropped pickup is expected at index actors, the
		// first slot appended after it.
		int actors = Game.actorCount;
		p.setPosition( e.getX() - 20, e.getY() );
		GameHarness.press( FIRE );
		assertTrue( "dies", until( e, 8, 10 ) );
		for( int i = 0; i < 20 && !e.hasFlag( Actor.FLAG_HIDDEN ); i++ )
		{
			GameHarness.frames( 1 );
		}
		assertTrue( e.hasFlag( Actor.FLAG_HIDDEN ) && e.finished );
		assertTrue( "drops its material", Game.actorCount > actors && Game.actors[actors] instanceof Pickup );
	}

	@Test
	public void monsterShootsThreeBulletsFannedAroundItsFacing() throws Exception
	{
		GameHarness.newGame();
		Monster m = ( Monster ) Game.findActor( 4 );
		Game.player.setPosition( 480, 250 );
		GameHarness.frames( 5 );
		assertEquals( "out of its sight nothing starts", 0, m.baseInfo[3] );
		Game.player.setPosition( 480, 150 );
		assertTrue( until( m, 5, 3 ) );
		for( int i = 0; i < 20 && Bullet.count == 0; i++ )
		{
			GameHarness.frames( 1 );
		}
		assertEquals( 3, Bullet.count );
		int angles = 0;
		for( int i = 0; i < Bullet.pool.length; i++ )
		{
			Bullet b = Bullet.pool[i];
			if( b.attributes[0] >= 0 )
			{
				assertSame( m, b.owner );
				// The expected angles 112, 128 and 144 map to (angle - 112) / 16 = 0, 1 and 2,
				// setting bits 1, 2 and 4 for a total of 7. A missing or repeated angle would
				// leave a bit clear.
				angles |= 1 << ( ( b.attributes[15] - 112 ) / 16 );
			}
		}
		assertEquals( "facing left (128) and 16 to either side", 7, angles );
	}

	@Test
	public void bulletsFlyHitThePlayerAndEndOffTheCamera() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		Combatant owner = ( Combatant ) Game.findActor( 4 );
		int hp = p.stats[4] = p.getMaxHp();
		Bullet at = Bullet.addBullet( null, 5, 3, 7, 6, p.getX() + 60, p.getY() - 20, 0, 0, 128, 8, 50, owner, false );
		Bullet away = Bullet.addBullet( null, 5, 3, 7, 6, p.getX() - 60, p.getY() - 60, 0, 0, 192, 8, 50, owner, false );
		assertEquals( 2, Bullet.count );
		GameHarness.frames( 1 );
		// One frame moves the bullet at angle 128 from 60 to 52 right of the player, and the
		// bullet at 192 from 60 to 68 above. That is 8 per frame, leftward and upward
		// respectively.
		assertEquals( p.getX() + 52, at.attributes[6] );
		assertEquals( p.getY() - 68, away.attributes[7] );
		// The loop runs until both bullets are gone: one by striking the player, the other by
		// leaving the camera.
		for( int i = 0; i < 40 && Bullet.count > 0; i++ )
		{
			GameHarness.frames( 1 );
		}
		assertTrue( "hit through takeBulletHit", p.stats[4] < hp );
		assertEquals( 0, Bullet.count );
	}

	@Test
	public void triggerFiresOnFireInItsBoxThenIsDone() throws Exception
	{
		GameHarness.newGame();
		Actor t = Game.findActor( 5 );
		Game.player.setPosition( 200, 330 );
		GameHarness.frames( 2 );
		GameHarness.press( FIRE );
		assertEquals( "FIRE in its box plays its event", 6, t.baseInfo[3] );
		// The trigger has up to 80 frames to reach row 8. FLAG_DONE is only checked after one more
		// frame.
		assertTrue( until( t, 8, 80 ) );
		GameHarness.frames( 1 );
		assertTrue( t.hasFlag( Actor.FLAG_DONE ) );
	}

	@Test
	public void zoneHoldsThePlayerUntilItsEnemiesDie() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		Zone z = ( Zone ) Game.findActor( 6 );
		Enemy e7 = ( Enemy ) Game.findActor( 7 ), e8 = ( Enemy ) Game.findActor( 8 );
		// Both globals are cleared so that each one becoming 1 can be seen as the zone's start and
		// end.
		Flags.globalVars[20] = Flags.globalVars[21] = 0;
		p.setPosition( 620, 470 );
		GameHarness.frames( 1 );
		assertFalse( z.started );
		// One frame at 620,470 does not start the zone, but ten frames of held input 8 do.
		GameHarness.hold( 8, 10 );
		assertTrue( z.started && p.zone == z );
		assertEquals( 1, Flags.globalVars[20] );
		assertTrue( e7.hasFlag( Actor.FLAG_IN_ZONE ) && e8.hasFlag( Actor.FLAG_IN_ZONE ) && e7.zone == z );
		GameHarness.hold( 4, 20 );
		assertTrue( "cannot walk out", p.getX() >= z.getBounds()[0] );

		// both in view, then killed
		p.setPosition( 760, 470 );
		GameHarness.frames( 1 );
		// With both enemies at zero HP, the loop gives the zone up to 30 frames to end.
		e7.stats[4] = e8.stats[4] = 0;
		for( int i = 0; i < 30 && z.started; i++ )
		{
			GameHarness.frames( 1 );
		}
		assertTrue( e7.finished && e8.finished );
		assertFalse( z.started );
		assertEquals( 1, Flags.globalVars[21] );
		assertNull( p.zone );
		// Global 20 is cleared again and two more frames are stepped, to show an ended zone does
		// not start again.
		Flags.globalVars[20] = 0;
		GameHarness.frames( 2 );
		assertFalse( "an ended zone stays ended", z.started || Flags.globalVars[20] != 0 || e7.hasFlag( Actor.FLAG_IN_ZONE ) );
	}

	@Test
	public void slowFromAHitCutsSpeedUntilItExpires() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		Enemy e = enemy( 2 );
		e.idleTimer = 1000;
		p.setPosition( 280, 170 );
		// In these tests, the player's stats[30 + k] = 100 together with stats[24 + k] = 1 is what
		// makes status k take hold on a hit. Here k is 0; the next test uses 1 and 2.
		p.stats[30] = 100;
		p.stats[24] = 1;
		GameHarness.press( FIRE );
		until( e, 6, 10 );
		assertTrue( e.statusActive[0] );
		assertEquals( "20% off speed 2", 1, e.stats[14] );
		// Forty frames let the slow expire, and speed must return to 2.
		GameHarness.frames( 40 );
		assertFalse( e.statusActive[0] );
		assertEquals( 2, e.stats[14] );
	}

	@Test
	public void damageOverTimeTicksAndStopHaltsTheEnemy() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		Enemy e = enemy( 2 );
		e.idleTimer = 1000;
		p.stats[31] = 100;
		p.stats[25] = 1;
		e.applyStatusFrom( p );
		assertTrue( e.statusActive[1] );
		// The enemy starts with 120 HP, and 60 frames cover all three ticks.
		GameHarness.frames( 60 );
		assertFalse( e.statusActive[1] );
		assertEquals( "8 HP on each of three ticks", 120 - 24, e.stats[4] );

		p.stats[31] = 0;
		p.stats[32] = 100;
		p.stats[26] = 1;
		e.idleTimer = 0;
		// A route is started before the stop is applied. The stop must drop the enemy to row 0 at
		// once, keep it there for 10 frames, and let it move again once the status ends.
		e.startRoute( ( short ) 3 );
		e.applyStatusFrom( p );
		assertTrue( e.statusActive[2] );
		assertEquals( 0, e.baseInfo[3] );
		GameHarness.frames( 10 );
		assertEquals( "stopped: no new route", 0, e.baseInfo[3] );
		GameHarness.frames( 10 );
		assertFalse( e.statusActive[2] );
		assertTrue( e.baseInfo[3] != 0 );

		// killed by a hit while the damage runs: its experience is given once
		GameHarness.newGame();
		p = Game.player;
		e = enemy( 2 );
		e.idleTimer = 1000;
		p.stats[31] = 100;
		p.stats[25] = 1;
		e.applyStatusFrom( p );
		e.statusTimers[1] = 40;     // its next tick falls in the death animation
		e.stats[4] = 1;
		// Experience of 1 means an extra award from the pending damage tick would show as exp + 2.
		e.stats[9] = 1;
		int exp = p.stats[9];
		p.setPosition( 280, 170 );
		GameHarness.press( FIRE );
		GameHarness.frames( 40 );
		assertEquals( exp + 1, p.stats[9] );
	}

	@Test
	public void killedPlayerDiesThenGameOverReturnsToTheMainMenu() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		enemy( 2 );
		p.stats[4] = 1;
		// This spot is 40 left of the enemy's starting x. The loop stops as soon as the game
		// leaves playState.
		p.setPosition( 260, 170 );
		boolean died = false;
		for( int i = 0; i < 120 && Game.state == Game.playState; i++ )
		{
			GameHarness.frames( 1 );
			died |= p.baseInfo[3] == 8 && p.hasFlag( Actor.FLAG_DEAD );
		}
		assertTrue( "death animation", died );
		assertEquals( 5, Game.state );
		// Game state 5 and effect 32 are the values the game-over path must set.
		assertTrue( Stage.hasEffect( 32 ) );
		// Forty-five frames pass before the key press, which must then take the game to state 2.
		GameHarness.frames( 45 );
		GameHarness.press( FIRE );
		assertEquals( "a key after the game-over screen", 2, Game.state );
	}

	@Test
	public void cloudsDriftAndWrapAroundTheView() throws Exception
	{
		GameHarness.newGame();
		Cloud left = ( Cloud ) Game.findActor( 9 ), right = ( Cloud ) Game.findActor( 10 );
		Game.player.setPosition( 400, 300 );
		GameHarness.frames( 1 );
		int x = left.getX();
		// Five frames move the cloud 5 to the left, at one per frame.
		GameHarness.frames( 5 );
		assertEquals( x - 5, left.getX() );
		int cam = Camera.getX();
		// Writing baseInfo[8] moves the cloud, as the next getX checks show. The left cloud placed
		// at cam - 20 drifts to cam - 21 and is shifted 330 right. The right cloud placed at cam +
		// 330 must end at cam - 10.
		left.baseInfo[8] = ( short ) ( cam - 20 );
		right.baseInfo[8] = ( short ) ( cam + 330 );
		GameHarness.frames( 1 );
		assertEquals( cam - 21 + 330, left.getX() );
		assertEquals( cam - 10, right.getX() );
	}
}
