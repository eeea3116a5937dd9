/*
 * Each test starts a fresh game through GameHarness.newGame(), then reads the player's slots,
 * stats and item lists, drives frames or ticks, and checks the result. No test relies on state
 * left by another.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Equipment, items, quests, level-ups, skill progress and regeneration. */
public class ProgressTest
{
	@Test
	public void newPlayerWearsItsFirstItemsAndLootJoinsItsListOnce() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		assertEquals( 0, p.slots[0].itemId );
		assertEquals( 10, p.slots[1].itemId );
		assertEquals( 20, p.slots[2].itemId );
		// The expected values are the base plus the worn item's bonus. For example, attack is 30
		// plus the weapon bonus of 3 in stats[17], giving 33.
		assertEquals( "weapon attack bonus", 3, p.stats[17] );
		assertEquals( 30 + 3, p.getAttack() );
		assertEquals( 12 + 2, p.getDefense() );
		assertEquals( 1000 + 10, p.getMaxHp() );
		assertEquals( 1, p.armorList.size() );

		// The same pickup is spawned twice, 10 above the player. Each one is removed within a
		// frame, yet the armor list grows from 1 to only 2, so a repeated item joins the list
		// once.
		for( int i = 0; i < 2; i++ )
		{
			Pickup loot = Pickup.spawn( ( byte ) 2, 1 );
			loot.setPosition( p.getX(), p.getY() - 10 );
			GameHarness.frames( 1 );
			assertTrue( loot.hasFlag( Actor.FLAG_REMOVED ) );
		}
		assertEquals( 2, p.armorList.size() );
		assertEquals( 1, ( ( Equip ) p.armorList.elementAt( 1 ) ).itemId );
	}

	@Test
	public void questRewardsApply() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		// Experience and gold are snapshotted first, so the checks hold whatever values a new game
		// starts with.
		int exp = p.stats[9], gold = p.stats[10];
		SkillTable.getQuest( 0 ).apply();
		assertEquals( exp + 100, p.stats[9] );
		assertEquals( gold + 300, p.stats[10] );
		assertEquals( 11, ( ( Equip ) p.weaponList.lastElement() ).itemId );
	}

	@Test
	public void onlySkillHitsRaiseSkillProgress() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		Actor e = Game.findActor( 2 );
		e.stats[60] = 0;
		e.setPosition( p.getX() + 30, p.getY() );
		int hp = e.stats[4];
		// 16384 is the value WorldTest names FIRE. A plain attack must hurt the enemy but leave
		// stats[76] at 0.
		GameHarness.press( 16384 );
		GameHarness.frames( 12 );
		assertTrue( "a plain attack hits", e.stats[4] < hp );
		assertEquals( 0, p.stats[76] );

		// The enemy is placed 30 to the right again because the first hit may have moved it.
		e.setPosition( p.getX() + 30, p.getY() );
		hp = e.stats[4];
		GameHarness.press( 512 );
		GameHarness.frames( 10 );
		assertTrue( "the skill hits", e.stats[4] < hp );
		assertEquals( 1, p.stats[76] );
	}

	@Test
	public void hpAndMpRegenerateEverySixteenTicks() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		p.stats[4] = 500;
		// MP is set 2 below its maximum, so any larger regeneration must stop at the maximum.
		p.stats[6] = p.getMaxMp() - 2;
		for( int i = 0; i < 16; i++ )
		{
			p.tick();
		}
		// Sixteen ticks give one regeneration step of max HP / 100. With the new game's max HP of
		// 1010, that is 10, so HP goes from 500 to 510.
		assertEquals( 500 + p.getMaxHp() / 100, p.stats[4] );
		assertEquals( "MP stops at its maximum", p.getMaxMp(), p.stats[6] );
	}
}
