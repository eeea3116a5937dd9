/*
 * These tests drive the game as a player would: GameHarness presses key masks a frame at a time,
 * and each test then reads GameMenu's static fields (open, page, menuCursor, saveSlot, the dialog
 * flags) and Game.state. Save and load go through the in-memory RecordStore "DT_RMS_GAME", where
 * slot 0 is record 1 and slot 1 is record 2. setRecord plants raw bytes to make a slot empty or
 * unreadable. GameMenu, SkillData.progress and Player.skillSlots are static and carry over from
 * one test to the next, so the load test puts the skill state back in a finally block. Pages are
 * drawn to an off-screen image only to check that drawing runs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The in-game menu, save and load, the help pages and the category pages. */
public class MenuTest
{
	/**
	 * These are KeyInput.heldKeys masks; the bare 1, 2, 4 and 8 pressed below are up, down, left
	 * and right, as PlayTest names them.
	 */
	private static final int LSOFT = 4096, RSOFT = 8192, FIRE = 16384;

	/**
	 * A 320 by 240 off-screen image, the same area TileMap.draw covers, lets drawCurrentPage and
	 * drawDialog run without a display.
	 */
	private static Graphics screen()
	{
		return Image.createImage( 320, 240 ).getGraphics();
	}

	/**
	 * Writes raw bytes over one record of the save store after Game.refreshSaveSlots; the tests
	 * pass an empty array for an empty slot and six arbitrary bytes for one that fails to load.
	 */
	private static void setRecord( int id, byte[] data ) throws Exception
	{
		Game.refreshSaveSlots();
		RecordStore rs = RecordStore.openRecordStore( "DT_RMS_GAME", true );
		rs.setRecord( id, data, 0, data.length );
		rs.closeRecordStore();
	}

	/**
	 * dialogTitle is a private static field of GameMenu, so it is read by reflection with a null
	 * target.
	 */
	private static String dialogTitle() throws Exception
	{
		Field f = GameMenu.class.getDeclaredField( "dialogTitle" );
		f.setAccessible( true );
		return ( String ) f.get( null );
	}

	/** From the main menu, down to row n and confirm. */
	private static void mainMenuRow( int n ) throws Exception
	{
		// Each call goes back through toMainMenu, which sets state 0 again, so the cursor begins
		// at row 0 and n presses of down reach row n.
		GameHarness.toMainMenu();
		for( int i = 0; i < n; i++ )
		{
			GameHarness.press( 2 );
		}
		GameHarness.press( FIRE );
	}

	@Test
	public void inGameMenuContinuesOpensHelpAndTheSavePage() throws Exception
	{
		GameHarness.newGame();
		// In play, left soft opens the in-game menu on page 14 with the cursor at row 0.
		GameHarness.press( LSOFT );
		assertTrue( GameMenu.open );
		assertEquals( 14, GameMenu.page );
		assertEquals( 0, GameMenu.menuCursor );
		// Up from row 0 lands on row 2, which shows the menu has three rows.
		GameHarness.press( 1 );
		assertEquals( "up from the first row wraps to the last", 2, GameMenu.menuCursor );
		GameHarness.press( 2 );
		assertEquals( 0, GameMenu.menuCursor );
		GameHarness.press( LSOFT );
		assertFalse( "row 0 continues the game", GameMenu.open );
		assertEquals( Game.playState, Game.state );

		GameHarness.press( LSOFT );
		GameHarness.press( 2 );
		assertEquals( 1, GameMenu.menuCursor );
		assertEquals( 120, GameMenu.arrowY );
		// Row 1, drawn at arrowY 120, opens help page 25 in state 9; right soft then restores both
		// the play state and page 14.
		GameHarness.press( LSOFT );
		assertEquals( 9, Game.state );
		assertEquals( 25, GameMenu.page );
		GameHarness.press( RSOFT );
		assertEquals( "help goes back to play and the menu", Game.playState, Game.state );
		assertEquals( 14, GameMenu.page );

		GameHarness.press( 2 );
		GameHarness.press( 2 );
		// Two downs from the restored menu reach the save row, which opens save page 27.
		GameHarness.press( LSOFT );
		assertEquals( 27, GameMenu.page );
		GameMenu.drawCurrentPage( screen() );
	}

	@Test
	public void savePageWritesRecordOneAndGoesToTheMainMenu() throws Exception
	{
		GameHarness.newGame();
		// Emptying record 1 first means that any data read afterwards can only come from this
		// save.
		setRecord( 1, new byte[0] );
		GameMenu.saveSlot = 0;
		GameMenu.openPage( 27 );
		GameHarness.press( RSOFT );
		assertEquals( "right soft goes back to the menu", 14, GameMenu.page );
		GameMenu.openPage( 27 );
		// Confirming writes slot 0, marks it used, closes the menu and leaves for state 2, the
		// main menu.
		GameHarness.press( LSOFT );
		assertEquals( 2, Game.state );
		assertFalse( GameMenu.open );
		assertTrue( Game.slotUsed[0] );
		RecordStore rs = RecordStore.openRecordStore( "DT_RMS_GAME", false );
		byte[] data = rs.getRecord( 1 );
		rs.closeRecordStore();
		assertNotNull( data );
		assertEquals( "the record starts with the level", 0, new DataInputStream( new ByteArrayInputStream( data ) ).readInt() );
	}

	@Test
	public void loadRestoresTheSavedGameIntoPlay() throws Exception
	{
		// try and finally keep the changed skill progress and skill slots from leaking into later
		// tests.
		try
		{
			GameHarness.newGame();
			Player p = Game.player;
			// Each value set here differs from a fresh level 0, so the assertions after loading
			// can only pass if the save restored it.
			p.setPosition( 200, 180 );
			p.setLevel( 4 );
			p.stats[9] = 7;
			p.stats[10] = 1234;
			p.addItemById( 2 );
			p.equipById( 12 );
			SkillData.progress[1][0] = 2;
			p.stats[77] = 9;
			Player.skillSlots[0] = 2;
			GameMenu.saveSlot = 0;
			GameMenu.openPage( 27 );
			GameHarness.press( LSOFT );

			// a fresh game in memory, then load slot 0 from the main menu
			Game.loadLevel( 0 );
			// The static skill state is reset to the defaults, so that the asserts on skill level
			// and slot prove the load wrote them back.
			SkillData.progress = new short[][] { { 1 }, { 1 }, { 1 }, { 1 } };
			Player.skillSlots = new int[] { 0, 1, 2, 3 };
			mainMenuRow( 1 );
			assertEquals( 13, GameMenu.page );
			// On load page 13, right moves to slot 1 and left goes back to slot 0 before
			// confirming.
			GameHarness.press( 8 );
			assertEquals( 1, GameMenu.saveSlot );
			GameHarness.press( 4 );
			assertEquals( 0, GameMenu.saveSlot );
			GameHarness.press( LSOFT );

			assertEquals( Game.playState, Game.state );
			assertFalse( GameMenu.open );
			p = Game.player;
			assertEquals( 200, p.getX() );
			assertEquals( 180, p.getY() );
			assertEquals( 4, p.stats[8] );
			assertEquals( 7, p.stats[9] );
			assertEquals( 1234, p.stats[10] );
			assertEquals( 9, p.stats[77] );
			// The item added before saving sits after the one already in the armour list, at index
			// 1.
			assertEquals( 2, p.armorList.size() );
			assertEquals( 2, ( ( Equip ) p.armorList.elementAt( 1 ) ).itemId );
			assertEquals( 2, p.weaponList.size() );
			assertEquals( 12, p.slots[1].itemId );
			assertEquals( 20, p.slots[2].itemId );
			assertEquals( 2, SkillData.getLevel( 1 ) );
			assertEquals( 2, Player.skillSlots[0] );
			// Two more frames check that the first updates after loading keep the restored
			// position.
			GameHarness.frames( 2 );
			assertEquals( 200, Game.player.getX() );
		}
		finally
		{
			SkillData.progress = new short[][] { { 1 }, { 1 }, { 1 }, { 1 } };
			Player.skillSlots = new int[] { 0, 1, 2, 3 };
		}
	}

	@Test
	public void loadOfAnEmptyOrUnreadableSlotShowsItsDialog() throws Exception
	{
		// Record 2 is slot 1; an empty record there gives the "no valid save" dialog once right
		// selects it.
		setRecord( 2, new byte[0] );
		mainMenuRow( 1 );
		GameHarness.press( 8 );
		GameHarness.press( LSOFT );
		assertTrue( GameMenu.noSaveShown );
		assertTrue( GameMenu.dialogShown );
		assertEquals( "没有有效的存档！", dialogTitle() );
		Graphics g = screen();
		GameMenu.drawCurrentPage( g );
		GameMenu.drawDialog( g );
		// Fire closes the dialog, clears both flags and closes the load page, leaving the main
		// menu.
		GameHarness.press( FIRE );
		assertFalse( GameMenu.dialogShown );
		assertFalse( GameMenu.noSaveShown );
		assertFalse( "the dialog closes the page", GameMenu.open );
		assertEquals( 2, Game.state );

		// A record that cannot be read as a save gives the second dialog instead, with its own
		// flag.
		setRecord( 2, new byte[] { 0x7f, 1, 2, 3, 4, 5 } );
		GameMenu.openPage( 13 );
		GameHarness.press( 8 );
		GameHarness.press( LSOFT );
		assertTrue( GameMenu.loadErrorShown );
		assertEquals( "存档读取错误！", dialogTitle() );
		// Left soft also closes this dialog.
		GameHarness.press( LSOFT );
		assertFalse( GameMenu.loadErrorShown );
		assertFalse( GameMenu.open );
		assertEquals( 2, Game.state );

		GameMenu.openPage( 13 );
		GameHarness.press( RSOFT );
		assertFalse( "right soft goes back to the main menu", GameMenu.open );
		assertEquals( 2, Game.state );
	}

	@Test
	public void helpAndAboutPagesScrollAndGoBack() throws Exception
	{
		// Main menu row 2 opens help with scrollOffset at 180, and each draw then lowers it by 8
		// pixels.
		mainMenuRow( 2 );
		Graphics g = screen();
		assertEquals( 25, GameMenu.page );
		assertEquals( 180, GameMenu.scrollOffset );
		GameMenu.drawCurrentPage( g );
		assertEquals( 172, GameMenu.scrollOffset );
		GameMenu.drawCurrentPage( g );
		assertEquals( 164, GameMenu.scrollOffset );
		GameHarness.press( RSOFT );
		assertFalse( GameMenu.open );
		assertEquals( 2, Game.state );

		GameHarness.press( 2 );
		GameHarness.press( FIRE );
		assertEquals( 26, GameMenu.page );
		GameMenu.drawCurrentPage( g );
		// the about text is shorter than its 180 px box: it comes to rest at the top
		assertEquals( 0, GameMenu.scrollOffset );
		GameMenu.drawCurrentPage( g );
		assertEquals( 0, GameMenu.scrollOffset );
		GameHarness.press( RSOFT );
		assertFalse( GameMenu.open );
		assertEquals( 2, Game.state );
	}

	@Test
	public void categoryKeysOpenPagesThatDrawTheLivePlayer() throws Exception
	{
		GameHarness.newGame();
		Player p = Game.player;
		p.stats[4] = 777;
		p.stats[76] = 15;
		Graphics g = screen();
		// Each key mask opens the page at the same index of pages, in play, and right soft closes
		// it again.
		int[] keys = { 32, 64, 256, 1024, 2048 };
		int[] pages = { 3, 24, 4, 8, 9 };
		for( int i = 0; i < keys.length; i++ )
		{
			GameHarness.press( keys[i] );
			assertTrue( GameMenu.open );
			assertEquals( pages[i], GameMenu.page );
			GameMenu.drawCurrentPage( g );
			GameHarness.press( RSOFT );
			assertFalse( "right soft closes page " + pages[i], GameMenu.open );
			assertEquals( Game.playState, Game.state );
		}
		// Drawing fills infoTexts from the live player, so the HP of 777 set above shows with the
		// maximum HP.
		assertEquals( "777/" + p.getMaxHp(), GameMenu.infoTexts[9] );
	}

	@Test
	public void enhanceShopAndSaveConfirmPagesDraw() throws Exception
	{
		GameHarness.newGame();
		Graphics g = screen();
		GameMenu.openPage( 10 );
		GameMenu.drawCurrentPage( g );
		GameMenu.openPage( 12 );
		GameMenu.drawCurrentPage( g );
		// a shop with fewer materials than its four rows
		int[][] info = EffectSpawner.materialInfo;
		int[] sold = new int[info.length];
		for( int i = 0; i < info.length; i++ )
		{
			sold[i] = info[i][0];
			info[i][0] = i < 4 ? sold[i] : 0;
		}
		GameMenu.openPage( 12 );
		GameMenu.drawCurrentPage( g );
		for( int i = 0; i < info.length; i++ )
		{
			info[i][0] = sold[i];
		}
		GameMenu.saveSlot = 1;
		GameMenu.openPage( 111 );
		// Opening page 111 sets saveSlot to 0, whatever slot was chosen before.
		assertEquals( "the save confirm targets slot 0", 0, GameMenu.saveSlot );
		GameMenu.drawCurrentPage( g );
		GameMenu.closePage();
	}
}
