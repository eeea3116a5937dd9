import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The layout of GameMenu's pages at 320x240 and their plain drawing: per page a table of elements
 * {x, y, width, height, kind, colour} with an optional static label. Elements whose kind carries
 * DECOR are painted with the page's panel (labels, bar troughs, bars under the mask images).
 * Every drawing call starts from the full-screen clip, except drawElementClipped.
 */
public final class Palette
{
	// element kinds
	private static final int NONE = 0;    // a rectangle only, for text placed by the caller
	private static final int FRAME = 1;
	private static final int FILL = 2;
	private static final int PANEL = 3;   // double frame, then the page's decorations
	private static final int SHADE = 4;   // a panel on a translucent dark fill
	private static final int BAR = 5;
	private static final int TITLE = 6;   // filled strip, label centred
	private static final int LABEL = 7;   // label at the left, in the element's colour
	private static final int HILITE = 8;  // translucent fill and frame in the element's colour
	private static final int BOX = 9;     // placeholder portrait: fill, frame, label centred
	private static final int DECOR = 0x10;

	private static final int C_FRAME = 0xc8a064;
	private static final int C_DIM = 0x806a48;
	private static final int C_TITLE = 0x243454;
	private static final int C_LABEL = 0xbea385;
	private static final int C_HILITE = 0xffdd44;
	private static final int C_TROUGH = 0x202020;
	private static final int C_HP = 0xd02828;
	private static final int C_MP = 0x2860e0;
	private static final int C_RAGE = 0xe88a10;
	private static final int C_EXP = 0x30c050;
	private static final int C_PROG = 0x40b0e0;
	private static final int C_NAME = 0xffdd86;

	private static final int PAGES = 18;
	private static final int ELEMS = 64;
	private static final int FIRST_DECOR = 40;

	/**
	 * Slots never put stay null, and reading them throws, so callers use only the indices set
	 * below.
	 */
	private static final int[][][] table = new int[PAGES][ELEMS][];
	private static final String[][] labels = new String[PAGES][ELEMS];

	// Tags of drawElementFrame's mark: the equipment categories.
	private static final String[] marks = {"甲", "武", "饰"};

	// Wrapped lines of drawLabel, by width and text; cleared on reset.
	private static final Hashtable wraps = new Hashtable();

	private static void put(int page, int elem, int x, int y, int w, int h, int kind, int color, String label)
	{
		table[page][elem] = new int[] {x, y, w, h, kind, color};
		labels[page][elem] = label;
	}

	/** Adds a decoration at the page's next free index from FIRST_DECOR. */
	private static void decor(int page, int x, int y, int w, int h, int kind, int color, String label)
	{
		// Decorations take the free slots 40..63 in call order. More than 24 on one page runs past
		// ELEMS and throws. Elements put directly must stay below FIRST_DECOR, or they and a
		// decoration could land in the same slot.
		int i = FIRST_DECOR;
		while (table[page][i] != null)
		{
			i++;
		}
		put(page, i, x, y, w, h, kind | DECOR, color, label);
	}

	/**
	 * A list page (9, 15): title, four rows of highlight 5.., mark 9.. and name 13.., the scroll
	 * track 4 and its thumb, and the frame of the text below.
	 */
	private static void listPage(int page, String title, int thumb)
	{
		put(page, 1, 4, 4, 312, 22, TITLE, C_TITLE, title);
		put(page, 2, 8, 32, 200, 102, FRAME, C_DIM, null);
		put(page, 3, 4, 28, 312, 208, PANEL, C_FRAME, null);
		put(page, 4, 194, 34, 8, 96, FILL | DECOR, C_TROUGH, null);
		// The caller draws the thumb at its scroll position. Trough 4 carries DECOR and is painted
		// with panel 3.
		put(page, thumb, 194, 34, 8, 12, BAR, C_FRAME, null);
		for (int i = 0; i < 4; i++)
		{
			// Rows are 24 pixels apart from y 34, so the fourth 22-pixel highlight ends at 128,
			// inside the trough's 34..130.
			int y = 34 + 24 * i;
			put(page, 5 + i, 10, y, 180, 22, HILITE, C_HILITE, null);
			put(page, 9 + i, 168, y + 1, 20, 20, FRAME, C_NAME, null);
			put(page, 13 + i, 16, y + 3, 150, 18, NONE, 0, null);
		}
		decor(page, 8, 136, 304, 98, FRAME, C_DIM, null);
	}

	static
	{
		int y;

		// page 0: system menu (GameMenu page 9), drawn as highlights; cursor 0, 1, 2 lights 6, 5, 4
		// around texts 7, 8, 9
		put(0, 1, 90, 50, 140, 22, TITLE, C_TITLE, "系统");
		put(0, 2, 98, 78, 124, 90, FRAME, C_DIM, null);
		put(0, 3, 90, 72, 140, 104, FRAME, C_FRAME, null);
		put(0, 4, 104, 140, 112, 22, HILITE, C_HILITE, null);
		put(0, 5, 104, 112, 112, 22, HILITE, C_HILITE, null);
		put(0, 6, 104, 84, 112, 22, HILITE, C_HILITE, null);
		put(0, 7, 104, 84, 112, 22, NONE, 0, null);
		put(0, 8, 104, 112, 112, 22, NONE, 0, null);
		put(0, 9, 104, 140, 112, 22, NONE, 0, null);

		// page 1: save and load panels, the yes/no dialog (10, prompt 11) and the message box 12
		put(1, 0, 0, 0, 0, 0, NONE, 0, null);
		put(1, 3, 20, 40, 280, 160, FRAME, C_FRAME, null);
		put(1, 5, 20, 40, 280, 22, TITLE, C_TITLE, "读取进度");
		put(1, 8, 20, 40, 280, 22, TITLE, C_TITLE, "保存进度");
		put(1, 10, 60, 80, 200, 80, FRAME, C_FRAME, null);
		put(1, 11, 60, 92, 200, 20, NONE, 0, null);
		put(1, 12, 40, 90, 240, 60, FRAME, C_FRAME, null);

		// page 2: the HUD; the level number is drawn at 70, 30; 3..6 are Player.spriteTable
		put(2, 2, 2, 2, 140, 48, SHADE, C_DIM, null);
		// The troughs are decorations of shade 2, while the caller draws bars 9..11 on the same
		// rects.
		decor(2, 8, 7, 128, 6, FILL, C_TROUGH, null);
		decor(2, 8, 16, 128, 6, FILL, C_TROUGH, null);
		decor(2, 8, 25, 128, 4, FILL, C_TROUGH, null);
		decor(2, 36, 29, 32, 18, LABEL, C_LABEL, "等级");
		put(2, 9, 8, 7, 128, 6, BAR, C_HP, null);
		put(2, 10, 8, 16, 128, 6, BAR, C_MP, null);
		put(2, 11, 8, 25, 128, 4, BAR, C_RAGE, null);
		for (int i = 0; i < 4; i++)
		{
			put(2, 3 + i, 216 + 26 * i, 212, 24, 24, FRAME, C_FRAME, null);
		}

		// page 5: attributes (GameMenu page 3); bars 3, 4, 5, 18 lie under the maskbar image
		put(5, 1, 4, 4, 312, 22, TITLE, C_TITLE, "人物属性");
		put(5, 2, 4, 28, 312, 208, PANEL, C_FRAME, null);
		put(5, 6, 12, 34, 84, 96, FRAME, C_DIM, null);
		decor(5, 12, 134, 40, 18, LABEL, C_LABEL, "等级");
		put(5, 7, 50, 134, 46, 18, NONE, 0, null);
		decor(5, 12, 156, 40, 18, LABEL, C_LABEL, "金钱");
		put(5, 8, 50, 156, 46, 18, NONE, 0, null);
		decor(5, 12, 178, 48, 18, LABEL, C_LABEL, "技能点");
		put(5, 9, 60, 178, 36, 18, NONE, 0, null);
		decor(5, 108, 34, 40, 18, LABEL, C_LABEL, "生命");
		put(5, 15, 150, 34, 154, 18, NONE, 0, null);
		// The bars carry DECOR, so panel 2 paints them at full length.
		put(5, 3, 108, 54, 196, 8, BAR | DECOR, C_HP, null);
		decor(5, 108, 70, 40, 18, LABEL, C_LABEL, "精力");
		put(5, 16, 150, 70, 154, 18, NONE, 0, null);
		put(5, 4, 108, 90, 196, 8, BAR | DECOR, C_MP, null);
		decor(5, 108, 106, 40, 18, LABEL, C_LABEL, "怒气");
		put(5, 17, 150, 106, 154, 18, NONE, 0, null);
		put(5, 5, 108, 126, 196, 8, BAR | DECOR, C_RAGE, null);
		decor(5, 108, 142, 40, 18, LABEL, C_LABEL, "经验");
		put(5, 14, 150, 142, 154, 18, NONE, 0, null);
		put(5, 18, 108, 162, 196, 8, BAR | DECOR, C_EXP, null);
		decor(5, 108, 178, 40, 18, LABEL, C_LABEL, "攻击");
		put(5, 10, 148, 178, 52, 18, NONE, 0, null);
		decor(5, 208, 178, 40, 18, LABEL, C_LABEL, "防御");
		put(5, 11, 248, 178, 56, 18, NONE, 0, null);
		decor(5, 108, 200, 40, 18, LABEL, C_LABEL, "速度");
		put(5, 12, 148, 200, 52, 18, NONE, 0, null);
		decor(5, 208, 200, 40, 18, LABEL, C_LABEL, "暴击");
		put(5, 13, 248, 200, 56, 18, NONE, 0, null);

		// page 6: skills (GameMenu page 24); a row of two lines per skill, bars under maskbar2
		put(6, 1, 4, 4, 312, 22, TITLE, C_TITLE, "技能");
		put(6, 2, 8, 30, 304, 132, FRAME, C_DIM, null);
		put(6, 3, 4, 28, 312, 208, PANEL, C_FRAME, null);
		decor(6, 214, 4, 48, 22, LABEL, C_LABEL, "技能点");
		put(6, 20, 262, 4, 50, 20, NONE, 0, null);
		for (int i = 0; i < 4; i++)
		{
			y = 32 + 32 * i;
			put(6, 4 + i, 10, y, 300, 31, HILITE, C_HILITE, null);
			// SkillData.names must hold at least four entries when this class loads.
			put(6, 34 + i, 14, y, 70, 16, LABEL, C_NAME, SkillData.names[i]);
			// Each skill has three value cells: 21..23 for the first, up to 30..32 for the fourth.
			put(6, 21 + 3 * i, 84, y, 22, 16, NONE, 0, null);
			decor(6, 106, y, 16, 16, LABEL, C_LABEL, "级");
			decor(6, 126, y, 34, 16, LABEL, C_LABEL, "熟练");
			put(6, 8 + 2 * i, 162, y + 4, 80, 8, BAR | DECOR, C_EXP, null);
			put(6, 16 + i, 161, y + 3, 82, 10, FRAME, 0xffffff, null);
			put(6, 22 + 3 * i, 246, y, 62, 16, NONE, 0, null);
			decor(6, 126, y + 16, 34, 16, LABEL, C_LABEL, "修炼");
			put(6, 9 + 2 * i, 162, y + 20, 80, 8, BAR | DECOR, C_PROG, null);
			put(6, 23 + 3 * i, 246, y + 16, 62, 16, NONE, 0, null);
		}
		decor(6, 8, 164, 304, 70, FRAME, C_DIM, null);
		put(6, 33, 10, 166, 300, 68, NONE, 0, null);

		// page 7: quests (GameMenu page 8); list on the left, the selected quest on the right
		put(7, 1, 4, 28, 312, 208, NONE, 0, null);
		put(7, 2, 4, 28, 312, 208, PANEL, C_FRAME, null);
		// The title is a decoration, so it shows only when panel 2 is painted.
		decor(7, 4, 4, 312, 22, TITLE, C_TITLE, "任务");
		// With width 1 the frame is drawn as a single vertical divider line.
		decor(7, 138, 32, 1, 200, FRAME, C_DIM, null);
		put(7, 8, 8, 32, 128, 20, NONE, 0, null);
		put(7, 3, 8, 52, 128, 30, HILITE, C_HILITE, null);
		put(7, 4, 8, 82, 128, 30, HILITE, C_HILITE, null);
		put(7, 9, 8, 88, 128, 20, NONE, 0, null);
		put(7, 5, 8, 112, 128, 30, HILITE, C_HILITE, null);
		put(7, 6, 8, 142, 128, 30, HILITE, C_HILITE, null);
		put(7, 7, 8, 172, 128, 30, HILITE, C_HILITE, null);
		put(7, 10, 142, 32, 168, 20, NONE, 0, null);
		put(7, 11, 146, 54, 162, 124, NONE, 0, null);
		put(7, 12, 146, 184, 162, 44, NONE, 0, null);

		// page 8: equipment (GameMenu page 4): figure, the three slots, stats, description
		put(8, 1, 4, 4, 312, 22, TITLE, C_TITLE, "装备");
		put(8, 2, 98, 34, 214, 92, FRAME, C_DIM, null);
		put(8, 3, 4, 28, 312, 208, PANEL, C_FRAME, null);
		put(8, 4, 10, 34, 84, 96, FRAME, C_DIM, null);
		String[] slotNames = {"防具", "武器", "首饰"};
		for (int i = 0; i < 3; i++)
		{
			y = 36 + 30 * i;
			put(8, 5 + i, 100, y, 210, 28, HILITE, C_HILITE, null);
			decor(8, 106, y + 6, 36, 16, LABEL, C_LABEL, slotNames[i]);
			put(8, 8 + i, 144, y + 6, 164, 18, NONE, 0, null);
		}
		String[] statNames = {"生命", "精力", "攻击", "防御", "速度", "暴击"};
		for (int i = 0; i < 6; i++)
		{
			// Two columns 152 pixels apart, three rows of 18. For example, i 3 lands at x 162, y
			// 152.
			int x = 10 + 152 * (i & 1);
			y = 134 + 18 * (i >> 1);
			decor(8, x + 2, y, 40, 18, LABEL, C_LABEL, statNames[i]);
			put(8, 12 + i, x + 40, y, 100, 18, NONE, 0, null);
		}
		decor(8, 8, 190, 304, 44, FRAME, C_DIM, null);
		put(8, 11, 12, 193, 296, 40, NONE, 0, null);

		// page 9: the list of one slot's equipment, over page 8's fill; popup on page 17
		listPage(9, "更换装备", 18);
		put(9, 17, 12, 140, 296, 90, NONE, 0, null);

		// page 11: material shop (GameMenu page 12)
		put(11, 1, 4, 4, 312, 22, TITLE, C_TITLE, "材料商店");
		put(11, 2, 8, 32, 244, 110, FRAME, C_DIM, null);
		put(11, 3, 4, 28, 312, 208, PANEL, C_FRAME, null);
		decor(11, 16, 33, 60, 18, LABEL, C_LABEL, "材料");
		decor(11, 170, 33, 40, 18, LABEL, C_LABEL, "单价");
		for (int i = 0; i < 4; i++)
		{
			y = 52 + 22 * i;
			put(11, 5 + i, 10, y, 226, 20, HILITE, C_HILITE, null);
			put(11, 11 + i, 16, y + 1, 120, 18, NONE, 0, null);
			put(11, 15 + i, 140, y, 90, 20, NONE, 0, null);
		}
		put(11, 9, 240, 52, 8, 88, FILL | DECOR, C_TROUGH, null);
		// The thumb is 6 pixels wide, inside the 8-pixel trough 9 that panel 3 paints.
		put(11, 20, 240, 52, 6, 11, BAR, C_FRAME, null);
		decor(11, 258, 34, 50, 18, LABEL, C_LABEL, "金钱");
		put(11, 19, 256, 52, 52, 20, NONE, 0, null);
		put(11, 4, 12, 148, 64, 82, BOX, 0x3c4a34, "商人");
		decor(11, 80, 146, 230, 86, FRAME, C_DIM, null);
		put(11, 10, 84, 150, 222, 78, NONE, 0, null);

		// page 12: the buy dialog over page 11
		put(12, 1, 50, 70, 220, 100, PANEL, C_FRAME, null);
		put(12, 2, 60, 74, 116, 20, NONE, 0, null);
		decor(12, 60, 98, 50, 20, LABEL, C_LABEL, "数量");
		put(12, 3, 110, 98, 150, 20, NONE, 0, null);
		decor(12, 60, 120, 50, 20, LABEL, C_LABEL, "总价");
		put(12, 4, 110, 120, 150, 20, NONE, 0, null);
		put(12, 5, 54, 144, 212, 22, NONE, 0, null);

		// page 13: enhance, choosing the category (GameMenu page 10)
		put(13, 1, 4, 4, 312, 22, TITLE, C_TITLE, "装备强化");
		put(13, 2, 108, 32, 204, 94, FRAME, C_DIM, null);
		put(13, 3, 4, 28, 312, 208, PANEL, C_FRAME, null);
		for (int i = 0; i < 3; i++)
		{
			y = 36 + 28 * i;
			put(13, 5 + i, 12, y, 90, 24, HILITE, C_HILITE, null);
			put(13, 9 + i, 12, y, 90, 21, NONE, 0, null);
		}
		decor(13, 112, 33, 100, 18, LABEL, C_LABEL, "拥有材料");
		// stats[82..89] in order: material 2..9, a basic and a refined one per row
		for (int i = 0; i < 8; i++)
		{
			// Two columns 98 pixels apart, four rows of 18. For example, i 7 lands at x 210, y
			// 106.
			int x = 112 + 98 * (i & 1);
			y = 52 + 18 * (i >> 1);
			// EffectSpawner.materialNames must hold at least ten entries when this class loads.
			decor(13, x, y, 64, 18, LABEL, C_LABEL, EffectSpawner.materialNames[2 + i]);
			put(13, 12 + i, x + 64, y, 32, 18, NONE, 0, null);
		}
		put(13, 4, 12, 134, 64, 96, BOX, 0x4a3c30, "铁匠");
		decor(13, 80, 134, 230, 96, FRAME, C_DIM, null);
		put(13, 8, 84, 138, 222, 90, NONE, 0, null);

		// page 15: enhance, the list of one category
		listPage(15, "选择强化装备", 19);
		put(15, 17, 12, 140, 296, 20, NONE, 0, null);
		put(15, 18, 12, 162, 296, 70, NONE, 0, null);

		// page 16: the enhancing popup; bar 2 lies under the progress image
		put(16, 1, 60, 60, 200, 120, PANEL, C_FRAME, null);
		put(16, 2, 80, 100, 160, 10, BAR | DECOR, C_EXP, null);
		put(16, 3, 80, 74, 160, 22, NONE, 0, null);
		put(16, 4, 72, 116, 176, 28, NONE, 0, null);
		put(16, 5, 72, 146, 176, 30, NONE, 0, null);

		// page 17: the item popup, drawn where drawItemList moves it; rows are relative to y 120
		put(17, 1, 0, 120, 64, 64, SHADE, C_FRAME, null);
		String[] options = {"装备", "属性", "丢弃"};
		for (int i = 0; i < 3; i++)
		{
			// Rows are 18 pixels apart, starting at the popup's y 120.
			put(17, 2 + i, 0, 120 + 18 * i, 64, 18, HILITE, C_HILITE, null);
			decor(17, 12, 125 + 18 * i, 48, 18, LABEL, 0xffffff, options[i]);
		}
	}

	/** A copy of the element's {x, y, width, height}. */
	public static short[] getRect(short page, short elem)
	{
		return copyRect(page, elem);
	}

	public static short[] copyRect(int page, int elem)
	{
		int[] e = table[page][elem];
		// Values are cut to short. Every value in the table fits the 320x240 screen.
		return new short[] {(short) e[0], (short) e[1], (short) e[2], (short) e[3]};
	}

	public static void drawElement(Graphics g, int page, int elem)
	{
		g.setClip(0, 0, 320, 240);
		paint(g, page, elem, 0, 0);
	}

	/** The element moved to the x, y of rect, at its own size. */
	public static void drawElementAt(Graphics g, int page, int elem, short[] rect)
	{
		g.setClip(0, 0, 320, 240);
		int[] e = table[page][elem];
		// The offset moves the element's own top-left onto rect's x, y, and a panel's decorations
		// move with it. For example, an element at 4, 28 drawn at 10, 40 is painted with dx 6, dy
		// 12.
		paint(g, page, elem, rect[0] - e[0], rect[1] - e[1]);
	}

	/** The element clipped to width x height from its top-left; -1 keeps its own size. */
	public static void drawElementClipped(Graphics g, int page, int elem, int width, int height)
	{
		int[] e = table[page][elem];
		// This clip stays set on return. Every other drawing call here resets it to the full
		// screen before painting.
		g.setClip(e[0], e[1], width < 0 ? e[2] : width, height < 0 ? e[3] : height);
		paint(g, page, elem, 0, 0);
	}

	/** A translucent fill and a frame in the element's colour, and its label centred. */
	public static void drawHighlight(Graphics g, int page, int elem)
	{
		g.setClip(0, 0, 320, 240);
		int[] e = table[page][elem];
		// Alpha 0x60 is ORed over the colour, so element colours must hold RGB only.
		Collision.fillTranslucentRect(g, e[0], e[1], e[2], e[3], 0x60000000 | e[5]);
		g.setColor(e[5]);
		g.drawRect(e[0], e[1], e[2] - 1, e[3] - 1);
		drawCentred(g, labels[page][elem], e[0], e[1], e[2], e[3], 0xffffff);
	}

	/**
	 * The element on a fill of color (translucent when asked), moved by dx, dy, with a title at
	 * its top when not null.
	 */
	public static void drawPanel(Graphics g, int page, int elem, int color, int dx, int dy,
			String title, boolean translucent)
	{
		g.setClip(0, 0, 320, 240);
		int[] e = table[page][elem];
		if (translucent)
		{
			// Alpha 0xc0 is ORed over color, so color must hold RGB only.
			Collision.fillTranslucentRect(g, e[0] + dx, e[1] + dy, e[2], e[3], 0xc0000000 | color);
		}
		else
		{
			g.setColor(color);
			g.fillRect(e[0] + dx, e[1] + dy, e[2], e[3]);
		}
		paint(g, page, elem, dx, dy);
		if (title != null)
		{
			Collision.drawOutlinedString(g, title, e[0] + dx + (e[2] >> 1), e[1] + dy + 4,
					Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
		}
	}

	/**
	 * A frame around the element, at x, y and in color (-1: the element's own), with the tag of
	 * equipment category mark inside (-1: none).
	 */
	public static void drawElementFrame(Graphics g, int page, int elem, int x, int y, int color, int mark)
	{
		g.setClip(0, 0, 320, 240);
		int[] e = table[page][elem];
		// A negative x or y takes the element's own, so a frame is never placed left of or above
		// the screen edge.
		if (x < 0)
		{
			x = e[0];
		}
		if (y < 0)
		{
			y = e[1];
		}
		g.setColor(color == -1 ? e[5] : color);
		g.drawRect(x, y, e[2] - 1, e[3] - 1);
		if (mark >= 0)
		{
			// mark indexes marks, so it must be 0, 1 or 2.
			drawCentred(g, marks[mark], x, y, e[2], e[3], color == -1 ? e[5] : color);
		}
	}

	/**
	 * Text in the element: anchor -1 wraps it inside the rect from its top-left, lines past the
	 * bottom are left out; otherwise it is drawn at the rect's point that the anchor names
	 * (left/centre/right, top or bottom).
	 */
	public static void drawLabel(Graphics g, String text, int page, int elem, int color, int outlineColor, int anchor)
	{
		g.setClip(0, 0, 320, 240);
		int[] e = table[page][elem];
		if (anchor == -1)
		{
			Font font = g.getFont();
			String[] lines = wrap(font, text, e[2]);
			int lh = font.getHeight();
			for (int i = 0; i < lines.length; i++)
			{
				int y = e[1] + i * lh;
				// The first line is always drawn, even when it is taller than the rect.
				if (i > 0 && y + lh > e[1] + e[3])
				{
					break;
				}
				Collision.drawOutlinedString(g, lines[i], e[0], y, Graphics.LEFT | Graphics.TOP, color, outlineColor);
			}
			return;
		}
		int x = e[0];
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x += e[2] >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x += e[2];
		}
		else
		{
			// When no horizontal or vertical bit is given, LEFT or TOP is added, so the anchor
			// passed on always names both edges.
			anchor |= Graphics.LEFT;
		}
		int y = e[1];
		// BASELINE is measured from the rect's bottom, like BOTTOM.
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			y += e[3];
		}
		else
		{
			anchor |= Graphics.TOP;
		}
		Collision.drawOutlinedString(g, text, x, y, anchor, color, outlineColor);
	}

	/**
	 * A value in rect. align: 1 left, 4 right, 5 centred, 7 right in the number colour; anchor
	 * gives the edge: BOTTOM (or BASELINE) the rect's bottom, otherwise its top.
	 */
	public static void drawText(Graphics g, String text, short[] rect, int align, int anchor)
	{
		g.setClip(0, 0, 320, 240);
		int x;
		int h;
		int color = 0xffffff;
		switch (align)
		{
			case 1:
				x = rect[0] + 2;
				h = Graphics.LEFT;
				break;
			case 5:
				x = rect[0] + (rect[2] >> 1);
				h = Graphics.HCENTER;
				break;
			case 7:
				color = C_NAME;
				x = rect[0] + rect[2] - 2;
				h = Graphics.RIGHT;
				break;
			default:
				x = rect[0] + rect[2] - 2;
				h = Graphics.RIGHT;
				break;
		}
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			Collision.drawOutlinedString(g, text, x, rect[1] + rect[3], h | Graphics.BOTTOM, color, 0);
		}
		else
		{
			Collision.drawOutlinedString(g, text, x, rect[1], h | Graphics.TOP, color, 0);
		}
	}

	/** Called when a page opens: the wrapped lines of the last page are dropped. */
	public static void reset()
	{
		wraps.clear();
	}

	// Draws the element moved by dx, dy; panels go on with the page's decorations.
	private static void paint(Graphics g, int page, int elem, int dx, int dy)
	{
		int[] e = table[page][elem];
		int x = e[0] + dx;
		int y = e[1] + dy;
		int w = e[2];
		int h = e[3];
		int c = e[5];
		// The low four bits hold the kind. DECOR (0x10) only marks that a panel paints the
		// element, so a decorated FILL or BAR draws like a plain one.
		switch (e[4] & 0x0f)
		{
			case FRAME:
				g.setColor(c);
				g.drawRect(x, y, w - 1, h - 1);
				break;
			case FILL:
			case BAR:
				g.setColor(c);
				g.fillRect(x, y, w, h);
				break;
			// The shade always uses the same dark translucent fill; the element's colour goes only
			// to the frames.
			case SHADE:
				Collision.fillTranslucentRect(g, x, y, w, h, 0xc0101018);
				// fall through: the frame and decorations of a panel
			case PANEL:
				g.setColor(c);
				g.drawRect(x, y, w - 1, h - 1);
				// The inner frame is the colour at half brightness. Each channel is halved, and
				// the mask drops the bit shifted in from the channel above, e.g. 0xc8a064 gives
				// 0x645032.
				g.setColor((c >> 1) & 0x7f7f7f);
				g.drawRect(x + 2, y + 2, w - 5, h - 5);
				// Every DECOR element of the page is painted here at the panel's offset, whatever
				// its index, so decorations move with their panel. A decoration must never be of
				// kind PANEL or SHADE, or it would paint itself again without end.
				for (int i = 0; i < ELEMS; i++)
				{
					if (table[page][i] != null && (table[page][i][4] & DECOR) != 0)
					{
						paint(g, page, i, dx, dy);
					}
				}
				break;
			case TITLE:
			case BOX:
				g.setColor(c);
				g.fillRect(x, y, w, h);
				g.setColor(C_FRAME);
				g.drawRect(x, y, w - 1, h - 1);
				drawCentred(g, labels[page][elem], x, y, w, h, 0xffffff);
				break;
			case LABEL:
				// The label is centred vertically. With h 18 and a 16-pixel font it starts 1 pixel
				// down.
				Collision.drawOutlinedString(g, labels[page][elem], x, y + ((h - g.getFont().getHeight()) >> 1),
						Graphics.LEFT | Graphics.TOP, c, 0);
				break;
			case HILITE:
				Collision.fillTranslucentRect(g, x, y, w, h, 0x60000000 | c);
				g.setColor(c);
				g.drawRect(x, y, w - 1, h - 1);
				break;
		}
	}

	private static void drawCentred(Graphics g, String text, int x, int y, int w, int h, int color)
	{
		if (text != null)
		{
			Collision.drawOutlinedString(g, text, x + (w >> 1), y + ((h - g.getFont().getHeight()) >> 1),
					Graphics.HCENTER | Graphics.TOP, color, 0);
		}
	}

	// Splits text into lines no wider than width.
	private static String[] wrap(Font font, String text, int width)
	{
		// The key holds the width and the text but not the font. Lines wrapped with one font are
		// reused with another at the same width until reset clears them.
		String key = new StringBuffer().append(width).append('|').append(text).toString();
		String[] lines = (String[]) wraps.get(key);
		if (lines == null)
		{
			Vector list = new Vector();
			int start = 0;
			int lineWidth = 0;
			for (int i = 0; i < text.length(); i++)
			{
				int cw = font.charWidth(text.charAt(i));
				// The i > start test puts at least one character on each line, so a character
				// wider than width still moves the wrap on instead of making empty lines.
				if (lineWidth + cw > width && i > start)
				{
					list.addElement(text.substring(start, i));
					start = i;
					lineWidth = 0;
				}
				lineWidth += cw;
			}
			// The remainder is always added, so the result has at least one line; empty text gives
			// one empty line.
			list.addElement(text.substring(start));
			lines = new String[list.size()];
			list.copyInto(lines);
			wraps.put(key, lines);
		}
		return lines;
	}
}
