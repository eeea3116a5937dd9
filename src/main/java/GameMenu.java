/*
 * Runs the in-game menu screens. openPage records a page id and runs that page's setup,
 * drawCurrentPage and handleKeys pick the matching draw and key routines by the same id, and
 * closePage runs the matching cleanup. All pages share static state. cursor holds the selection
 * and range of the open page, scrollPos, listOffset, subOffset and listTotal drive the scrolled
 * lists, and the dialog fields carry a one-shot prompt whose result the load page reads. Drawing
 * mostly paints the game scene, darkens it, then places Palette layout elements filled with
 * infoTexts and player stats. openPage must run before drawing, because it loads the images and
 * lists that the draw routines read.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so menu state is global and any page can see values another page left
 * behind.
 */
public final class GameMenu {
    public static boolean open = false;
    /**
     * cursor[0] is the selected index, cursor[1] the item count and cursor[2] the flag, all
     * written by initPageBuffer through setPageRange.
     */
    public static byte[] cursor = {0, 0, 0};    // gamemenu cursor
    /**
     * Vertical offset of the scrolling text on pages 25 and 26. onEnterPage sets it to 180, and
     * each draw call then moves it.
     */
    public static int scrollOffset = 0;

    /**
     * True from showDialog until handleDialogInput accepts one of its three keys.
     */
    public static boolean dialogShown;
    /**
     * 0 while the prompt is open, then 1, 2 or 3 for the branch of handleDialogInput that closed
     * it. handleLoadInput treats any positive value as dismissed.
     */
    public static int dialogResult;
    private static String dialogTitle;
    private static String dialogOk;
    private static String dialogCancel;
    /**
     * Only type 0 is drawn by drawDialog, and type 3 turns off the third way of closing in
     * handleDialogInput.
     */
    public static int dialogType = 0;

    /**
     * Id of the open page, or -1 after closePage.
     */
    public static int page;

    private static short[] screenRect = {0, 0, 320, 240};

    /**
     * Scratch [x, y, w, h] rectangle shared by the draw routines. Each routine overwrites it
     * before use, except drawPanelFrame on an unmatched code.
     */
    private static short[] rect;

    /**
     * Seventeen display strings filled by refreshInfoTexts, indexed 0 to 16.
     */
    public static String[] infoTexts = new String[17];

    /**
     * Animation counters kept between frames so the player figure keeps animating. drawFigure
     * draws the frame in counters[0].
     */
    private static short[] figureCounters = new short[2];

    private static Image maskbarImage = null;

    /**
     * Its length of 3 sets the cursor range of the equipment page.
     */
    private static String[] tabNames = {"装备", "排序", "销毁"};

    private static String[] menuProperty = {"装备1", "装备2", "装备3", "装备4"};

    private static String[] menuEquipment3 = {"装备", "属性", "丢弃"};
    private static String[] menuEquipment4 = {"卸下", "属性", "丢弃"};

    private static String[] menuChooseHand = {"左手", "右手"};

    private static String[] menu11 = {"替换", "卸下", "查看"};
    private static final String[] CATEGORY_MENU = {"装备"};

    public static boolean subPanelOpen = false;
    /**
     * Equipment slot restored into cursor[0] on entering page 4, reset to 0 on leaving it.
     */
    public static byte chosenSlot = 0;
    /**
     * Vector of Equip entries shown by drawItemList and drawEnhancePage. resetList sets it to
     * null.
     */
    private static Vector itemList = null;
    private static boolean itemMenuShown = false;

    /**
     * subSelection[0] picks which entry of the item popup (panel 17) is highlighted.
     */
    public static byte[] subSelection = {0, 0, 0};

    /**
     * Number of itemList rows drawn, starting at listOffset.
     */
    private static int visibleCount = 0;

    // bar mask for the skill page
    private static Image barImage = null;

    /**
     * One 9-byte page header per entry, built by initSlots.
     */
    private static byte[][] slotData = new byte[1][];

    /**
     * Its length of 2 becomes the cursor range set by initSlots.
     */
    private static String[] upgradeNames = {"升级", "快捷键"};

    /**
     * Two buffers, each sized as a 9-byte page header.
     */
    public static byte[][] buffers = new byte[2][];

    static {
        // Both buffers are allocated when the class loads, so they are never null.
        buffers[0] = new byte[9];
        buffers[1] = new byte[9];
    }

    /**
     * Labels drawn on the system page at elements 7 to 9. The array length sets that page's cursor
     * range.
     */
    private static final String[] systemMenuNames = {"返回游戏", "游戏帮助", "回主菜单"};

    // Esc menu cursor.
    public static int menuCursor = 0;

    /**
     * Drawn at elements 9 to 11 of panel 13, and used for the cursor range of the enhance page.
     */
    public static final String[] categoryNames = {"装备", "武器", "首饰"};

    /**
     * Switches drawEnhancePage from the category view to the item list view.
     */
    public static boolean detailMode = false;

    /**
     * While true, drawEnhancePage draws progress panel 16 over the item list.
     */
    public static boolean enhancing = false;
    private static byte selItem = 0;
    /**
     * Percentage from 0 to 100 that sets where the progress image clip starts.
     */
    private static int progressValue = 0;
    /**
     * Negative while enhancing is under way, 1 for success and 0 for failure. Each value picks a
     * different label.
     */
    private static int enhanceResult = -1;
    private static Image progressImage = null;
    private static String resultLine1 = null;
    private static String resultLine2 = null;

    // arrow image for menu
    public static Image arrowImage = null;

    // list scrolling state
    private static int listOffset = 0;
    /**
     * Highlighted row inside the visible window. The highlight element is 5 plus this value.
     */
    private static int subOffset = 0;
    /**
     * Rows drawn on the material page: the smaller of the window size and the list total.
     */
    private static int itemCountLimit = 0;
    /**
     * Total entries in the current list. The scroll-bar thumb divides by it.
     */
    private static int listTotal = 0;
    /**
     * Cursor-style buffer for lists. [0] is the absolute selected index, [1] the total and [2] the
     * flag.
     */
    private static byte[] scrollPos = {0, 0, 0};

    // shop menu some vars.
    private static int materialCount = 0;
    /**
     * String[] entries of {original index, name, description, second materialInfo value}, rebuilt
     * on each entry to page 12.
     */
    private static Vector materialList = null;

    // buy material count dialog choices
    private static String[] buyChoices = {"买入", "卖出"};

    /**
     * Shows panel 12 with buyCount, buyPrice and the current holding of the selected material.
     */
    public static boolean buyDialog = false;
    private static int buyCount = 0;
    private static int buyPrice = 0;

    // Flags for modal dialog states.
    public static boolean noSaveShown = false;
    /**
     * Set when the load page opens a dialog, so that later handleLoadInput calls only wait for
     * dialogResult.
     */
    public static boolean loadErrorShown = false;

    /**
     * Five entries, giving the cursor range of the game menu page.
     */
    public static final String[] categories = {"属性", "技能", "装备", "任务", "系统"};

    /**
     * Created on entering page 14 and dropped on leaving it.
     */
    private static Stage panelHelper = null;

    /**
     * Copied into cursor[0] by initGameMenu after the range reset.
     */
    public static byte defaultSel = 0;
    // gamemenu menu item
    public static String[] gameMenuItems = {"继续游戏", "游戏帮助", "返回主菜单"};
    // gamemenu arrow pos
    public static int arrowY = 90;

    private static short[] arrowUpRect = {191, 133, 9, 9};
    private static short[] arrowDownRect = {191, 195, 9, 9};
    private static short[] leftSoftKeyRect = {11, 293, 35, 26};
    private static short[] rightSoftKeyRect = {193, 293, 35, 26};
    private static String[] itemTabNames = {"道 具", "任务物品"};
    private static String[] menuItemShortcut = {"使用", "快捷", "丢弃"};
    private static String[] menuItemFull = {"使用", "合并", "登录", "详细", "丢弃"};
    private static String[] menuItemBasic = {"使用", "详细", "丢弃"};
    private static String[] menuItemMerge = {"使用", "合并", "详细", "丢弃"};
    private static String[] menuItemQuest = {"详细", "丢弃"};

    /**
     * Loaded once by loadRangeImages and then kept.
     */
    public static Image rangeImage = null;
    public static Image brangeImage = null;

    // current selected save slot
    public static int saveSlot = 0;
    public static boolean busy = false;

    /**
     * Fills a 9-byte page header: [0],[1] reset to 0, [2] page count rounded up, [3] items per
     * page, [4] items on the last page, [5] rows, [6] cols, [7] row height, [8] 0. For example,
     * itemCount 10 and perPage 4 give 3 pages with 2 on the last; itemCount 8 gives 2 pages with
     * 4 on the last; itemCount 0 gives 0 and 0. perPage must not be 0, and the byte casts wrap above
     * 127.
     */
    public static final void setPageHeader(byte[] buf, int itemCount, int perPage,
                                            byte rows, byte cols, int rowHeight) {
        byte count;
        buf[0] = 0;
        buf[1] = 0;
        buf[7] = (byte) rowHeight;
        count = (byte) (itemCount / perPage);
        if (itemCount % perPage != 0) {
            count = (byte) (count + 1);
        }
        buf[2] = count;
        buf[3] = (byte) perPage;
        count = (byte) (itemCount % perPage);
        // An exact non-zero multiple leaves a full last page rather than an empty one, while
        // itemCount 0 leaves 0.
        if (itemCount != 0 && itemCount % perPage == 0) {
            count = buf[3];
        }
        buf[4] = count;
        buf[5] = rows;
        buf[6] = cols;
        buf[8] = 0;
    }

    /**
     * Clears the key state so the press that opened the page is not read again by its handler. The
     * selection starts at 0, and a count above 127 wraps when cast to byte.
     */
    public static final void initPageBuffer(byte[] buf, int count, int flag) {
        KeyInput.reset();   // reset keys state
        buf[0] = 0;
        buf[1] = (byte) count;
        buf[2] = (byte) flag;
    }

    /**
     * Applies initPageBuffer to the shared cursor, so every page entry restarts the selection at
     * 0.
     */
    public static final void setPageRange(int count, int flag) {
        initPageBuffer(cursor, count, flag);
    }

    /**
     * Clears dialogResult so a previous answer is not read as this one. A null or empty ok or
     * cancel text makes handleDialogInput ignore that key.
     */
    public static final void showDialog(String title, String ok, String cancel, int type) {
        dialogTitle = title;
        dialogOk    = ok;
        dialogCancel = cancel;
        dialogResult = 0;
        dialogShown   = true;
        dialogType = type;
    }

    /**
     * Draws only the title, through Game.drawMessage, and only for type 0. Other types print a
     * console line and draw nothing.
     */
    public static final void drawDialog(Graphics g) {
        switch (dialogType) {
            case 0:
                Game.drawMessage(g, dialogTitle);
            break;
            default:
                System.out.println("未完成......");
                break;
        }
    }

    /**
     * The checks run in order and the first match wins. Each closes the dialog and clears the keys
     * so the press does not reach the page underneath. If no key matches, the dialog stays open.
     */
    public static final void handleDialogInput() {
        if (KeyInput.isPressed(4096) && dialogOk != null && dialogOk != "") {
            dialogResult = 1;
            dialogShown    = false;
            KeyInput.reset();
            return;
        }
        if (KeyInput.isPressed(8192) && dialogCancel != null && dialogCancel != "") {
            dialogResult = 2;
            dialogShown   = false;
            KeyInput.reset();
            return;
        }
        // The third exit gives result 3 and is not available when dialogType is 3.
        if ((KeyInput.isPressed(128) || KeyInput.isPressed(16384)) && dialogType != 3) {
            dialogResult = 3;
            dialogShown   = false;
            KeyInput.reset();
            return;
        }
    }

    /**
     * Rebuilds the display strings from player stats, pairing many values as current/max. For
     * example stats[4]=50 with getMaxHp() 200 gives "50/200".
     */
    public static final void refreshInfoTexts() {
        infoTexts[0] = String.valueOf(Game.player.getAttack());
        infoTexts[1] = String.valueOf(Game.player.getDefense());
        infoTexts[12] = new StringBuffer().append(String.valueOf(Game.player.stats[15])).append("/").append(String.valueOf(Game.player.stats[17])).toString();
        infoTexts[13] = new StringBuffer().append(String.valueOf(Game.player.stats[16])).append("/").append(String.valueOf(Game.player.stats[18])).toString();
        infoTexts[9] = new StringBuffer().append(String.valueOf(Game.player.stats[4])).append("/").append(String.valueOf(Game.player.getMaxHp())).toString();
        infoTexts[10] = new StringBuffer().append(String.valueOf(Game.player.stats[6])).append("/").append(String.valueOf(Game.player.getMaxMp())).toString();
        // The bonus part is added only when positive. With stats[5]=40, a stats[12] of 0 gives
        // "40" and a stats[12] of 5 gives "40/5".
        String hpBonus = Game.player.stats[12] > 0 ? new StringBuffer().append("/").append(String.valueOf(Game.player.stats[12])).toString() : "";
        infoTexts[14] = new StringBuffer().append(String.valueOf(Game.player.stats[5])).append(hpBonus).toString();
        String mpBonus = Game.player.stats[13] > 0 ? new StringBuffer().append("/").append(String.valueOf(Game.player.stats[13])).toString() : "";
        infoTexts[15] = new StringBuffer().append(String.valueOf(Game.player.stats[7])).append(mpBonus).toString();
        infoTexts[2] = String.valueOf(Game.player.stats[58]);
        infoTexts[3] = String.valueOf(Game.player.stats[14]);
        infoTexts[4] = String.valueOf(Game.player.stats[80]);
        infoTexts[5] = String.valueOf(Game.player.stats[54]);
        String critBonus = Game.player.stats[81] > 0 ? new StringBuffer().append("/").append(String.valueOf(Game.player.stats[81])).toString() : "";
        // Reads infoTexts[5], which must already be set on the line above, so these lines cannot
        // be reordered.
        infoTexts[16] = new StringBuffer().append(infoTexts[5]).append(critBonus).toString();
        infoTexts[6] = String.valueOf(Game.player.stats[10]);
        infoTexts[7] = String.valueOf(Game.player.stats[8]);
        infoTexts[8] = new StringBuffer().append(String.valueOf(Game.player.stats[9])).append("/").append(String.valueOf(Game.player.stats[44])).toString();
        infoTexts[11] = String.valueOf(Game.player.stats[62]);
    }

    /**
     * Sends input to handleNavInput for the open page.
     */
    public static final void handleKeys() {
        handleNavInput(page);
    }

    public static final void drawCurrentPage(Graphics g) {
        drawPageById(g, page);
    }

    /**
     * Closes the previous page first so its onLeavePage cleanup runs with the old id. Then it runs
     * the new page's setup and resets Palette.
     */
    public static final void openPage(int id) {
        closePage();
        open = true;
        page = id;
        onEnterPage(page);
        Palette.reset();
    }

    /**
     * onLeavePage must run before page becomes -1, because it picks its cleanup from page.
     */
    public static final void closePage() {
        open = false;
        onLeavePage(page);
        page = -1;
    }

    /**
     * Uses baseInfo[6] as the animation id with sequence 2 and the shared figureCounters.
     */
    public static final void drawPlayerFigure(Graphics g, short[] rect) {
        drawFigure(g, rect, Game.player.baseInfo[6], (short) 2, figureCounters, Game.player.spriteFlags);
    }

    /**
     * Advances the counters, then draws the frame centred horizontally and 8 px above the rect's
     * bottom edge. For rect {10, 20, 60, 80} the anchor is x 40, y 92.
     */
    public static final void drawFigure(Graphics g, short[] rect, short animId, short seq, short[] counters, short[] spriteFlags) {
        Animation anim = Resources.animations[animId];
        anim.advanceFrame(seq, counters);
        anim.drawFrames(g, seq, counters[0], rect[0] + (rect[2] >> 1), rect[1] + rect[3] - 8, false, spriteFlags);
    }

    /**
     * Restores the previous colour so the caller's colour is unchanged.
     */
    public static final void drawColoredRect(Graphics g, int x, int y, int w, int h, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        g.drawRect(x, y, w, h);
        g.setColor(oldColor);
    }

    /**
     * Info texts are refreshed once here on entering page 3. drawAttributePage only reads them, so
     * stat changes while the page is open do not appear.
     */
    private static final void loadMaskbar() {
        prepareInfo();
        maskbarImage = Collision.loadImage("maskbar");
    }

    private static final void unloadMaskbar() {
        maskbarImage = null;
    }

    private static void prepareInfo() {

        refreshInfoTexts();
    }

    /**
     * Each element from 7 to 17 gets its own text and alignment. Elements 14 to 17 also lay the
     * mask image over the empty part of a bar.
     */
    private static final void drawAttributePage(Graphics g) {
        Game.drawScene(g);
        drawBackground(g);
        rect = Palette.getRect((short) 5, (short) 2);
        Collision.fillTranslucentRect(g, rect[0], rect[1], rect[2], rect[3], -1879048192);
        for (int i = 1; i <= 2; i++) {
            Palette.drawElement(g, 5, i);
        }
        Palette.drawElement(g, 5, 6);
        drawPlayerFigure(g, Palette.getRect((short) 5, (short) 6));
        for (int i = 7; i <= 17; i++) {
            rect = Palette.copyRect(5, i);
            String text = null;
            // Every case sets align, and only the default case leaves text null.
            int align = 5;
            switch (i) {
                case 7:
                    text = infoTexts[7];
                    align = 1;
                    break;
                case 8:
                    text = infoTexts[6];
                    align = 4;
                    break;
                case 9:
                    text = infoTexts[4];
                    align = 4;
                    break;
                case 10:
                    text = infoTexts[0];
                    align = 7;
                    break;
                case 11:
                    text = infoTexts[1];
                    align = 7;
                    break;
                case 12:
                    text = infoTexts[3];
                    align = 7;
                    break;
                case 13:
                    text = infoTexts[5];
                    align = 7;
                    break;
                case 14: {
                    text = infoTexts[8];
                    short[] r = Palette.getRect((short) 5, (short) 18);
                    // The clip starts at the filled fraction, so the mask image covers only the
                    // unfilled part of the bar. With bar width 100, stats[9]=30 and stats[44]=120,
                    // filled is 25 and the mask covers the right 75 px. The divisor must be
                    // non-zero; the HP, MP and stats[63] bars below follow the same rule.
                    int filled = r[2] * Game.player.stats[9] / Game.player.stats[44];
                    g.setClip(r[0] + filled, r[1], r[2] - filled, r[3]);
                    g.drawImage(maskbarImage, r[0], r[1], 0);
                    break; }
                case 15: {
                    text = infoTexts[9];
                    short[] r = Palette.getRect((short) 5, (short) 3);
                    int filled = r[2] * Game.player.stats[4] / Game.player.getMaxHp();
                    g.setClip(r[0] + filled, r[1], r[2] - filled, r[3]);
                    g.drawImage(maskbarImage, r[0], r[1], 0);
                    break; }
                case 16: {
                    text = infoTexts[10];
                    short[] r = Palette.getRect((short) 5, (short) 4);
                    int filled = r[2] * Game.player.stats[6] / Game.player.getMaxMp();
                    g.setClip(r[0] + filled, r[1], r[2] - filled, r[3]);
                    g.drawImage(maskbarImage, r[0], r[1], 0);
                    break; }
                case 17: {
                    text = infoTexts[11];
                    short[] r = Palette.getRect((short) 5, (short) 5);
                    int filled = r[2] * Game.player.stats[62] / Game.player.stats[63];
                    g.setClip(r[0] + filled, r[1], r[2] - filled, r[3]);
                    g.drawImage(maskbarImage, r[0], r[1], 0);
                    break; }
                default:
                    System.out.println("warning>> draw gamemenu property warning");
                    break;
            }
            // Runs for every element from 7 to 17, after any bar overlay drawn for that element.
            Palette.drawText(g, text, rect, align, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * The cursor range is tabNames.length, which is 3, with flag 1.
     */
    private static void initEquipmentPage() {
        setPageRange(tabNames.length, 1);
        prepareInfo();
        subPanelOpen = false;
        itemMenuShown = false;
        // setPageRange has just zeroed cursor[0]. Copying chosenSlot afterwards brings the cursor
        // back to the slot last chosen, so the order of these lines matters.
        cursor[0] = chosenSlot;
    }

    /**
     * Runs on leaving page 4, so the next visit starts at slot 0 with no list.
     */
    private static void resetList() {
        chosenSlot = 0;
        itemList  = null;
    }

    /**
     * When subPanelOpen is set, the item list replaces the slot view after the shared background
     * is drawn.
     */
    private static void drawEquipmentPage(Graphics g) {
        Game.drawScene(g);
        drawBackground(g);
        rect = Palette.getRect((short) 8, (short) 3);
        Collision.fillTranslucentRect(g, rect[0], rect[1], rect[2], rect[3], -1879048192);
        if (subPanelOpen) {
            drawItemList(g);
            return;
        }
        for (int i = 1; i <= 3; i++) {
            Palette.drawElement(g, 8, i);
        }
        // The highlight element is 5 plus the selected slot.
        Palette.drawHighlight(g, 8, 5 + cursor[0]);
        drawPlayerFigure(g, Palette.getRect((short) 8, (short) 4));
        // Writes six stat strings into elements 12 to 17, each shifted 2 px right.
        for (int i = 12; i <= 17; i++) {
            String text = null;
            switch (i) {
                case 12: text = infoTexts[14];  break;
                case 13: text = infoTexts[15];  break;
                case 14: text = infoTexts[12];  break;
                case 15: text = infoTexts[13];  break;
                case 16: text = infoTexts[3];   break;
                case 17: text = infoTexts[16];  break;
                default:
                    System.out.println("warning>> draw gamemenu property warning");
                    break;
            }
            rect = Palette.copyRect(8, i);
            rect[0] += 2;
            Palette.drawText(g, text, rect, 7, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // Slot i is drawn in element 8+i. The description below reads slots[cursor[0]], so
        // cursor[0] must stay below slots.length.
        for (int i = 0; i < Game.player.slots.length; i++) {
            rect = Palette.copyRect(8, 8 + i);
            Collision.drawOutlinedString(g, Game.player.slots[i].getName(), rect[0] + (rect[2] >> 1),
                    rect[1], Graphics.HCENTER | Graphics.TOP, 0x349424, 0);
        }
        Palette.drawLabel(g, Game.player.slots[cursor[0]].getDescription(), 8, 11, 0x8dceff, 0x323232, -1);
    }

    /**
     * Row i shows entry listOffset + i, so listOffset + visibleCount must not exceed the list
     * size. With listOffset 2 and visibleCount 4, entries 2 to 5 go to elements 13 to 16.
     */
    private static void drawItemList(Graphics g) {
        for (int i = 1; i <= 3; i++) {
            Palette.drawElement(g, 9, i);
        }
        Palette.drawHighlight(g, 9, 5 + subOffset);
        Equip e = null;
        for (int i = 0; i < visibleCount; i++) {
            e = (Equip) itemList.elementAt(i + listOffset);
            Palette.drawLabel(g, e.getName(), 9, 13 + i, 0xffdd86, 0, -1);
            // This marks the entry whose itemId matches the slot being changed, which is
            // chosenSlot.
            if (e.itemId == Game.player.slots[chosenSlot].itemId) {
                Palette.drawElementFrame(g, 9, 9 + i, -1, -1, -1, chosenSlot);
            }
        }
        // The description is drawn only when the absolute selection is inside the list.
        if (scrollPos[0] < itemList.size()) {
            e = (Equip) itemList.elementAt(scrollPos[0]);
            Palette.drawLabel(g, e.getDescription(), 9, 17, 0xffffff, 0, -1);
        }
        rect = Palette.getRect((short) 9, (short) 4);
        short[] bar = Palette.getRect((short) 9, (short) 18);
        // The thumb moves down by the track height times position over listTotal. listTotal is the
        // total set by startList and must be non-zero here.
        bar[1] += rect[3] * getScrollPos() / listTotal;
        Palette.drawElementAt(g, 9, 18, bar);
        if (itemMenuShown) {
            rect = Palette.copyRect(9, 5 + subOffset);
            // the popup of the last row opens upwards
            if (subOffset == 3) rect[1] -= 60;
            // The popup starts a quarter of the row width in and just below the row.
            rect[0] += rect[2] >> 2;
            rect[1] += rect[3];
            Palette.drawElementAt(g, 17, 1, rect);
            short[] r = Palette.copyRect(17, 2 + subSelection[0]);
            // Moves the popup to the selected entry's offset. For an entry rect with r[1]=140, the
            // popup moves down by 25.
            rect[1] += r[1] - 120 + 5;
            Palette.drawElementAt(g, 17, 2 + subSelection[0], rect);
        }
    }

    /**
     * Page 24 gets a cursor range of 4, one per skill, before its bar mask loads.
     */
    private static void loadBarImage() {
        setPageRange(4, 1);
        barImage = Collision.loadImage("maskbar2");
    }

    private static void unloadBarImage() {
        barImage = null;
    }

    /**
     * For each of the four skills the shown level goes up by one when a level is ready. Progress
     * bars appear only below MAX_LEVEL.
     */
    private static void drawSkillPage(Graphics g) {
        Game.drawScene(g);
        drawBackground(g);
        rect = Palette.getRect((short) 6, (short) 3);
        Collision.fillTranslucentRect(g, rect[0], rect[1], rect[2], rect[3], -1879048192);
        for (int i = 1; i <= 3; i++) {
            Palette.drawElement(g, 6, i);
        }
        Palette.drawHighlight(g, 6, 4 + cursor[0]);

        for (int i = 34; i <= 37; i++) {
            Palette.drawElement(g, 6, i);
        }

        for (int i = 0; i < 4; i++) {
            int shownLevel = SkillData.getLevel(i);
            if (SkillData.isLevelReady(i)) shownLevel++;

            if (shownLevel < SkillData.MAX_LEVEL) {
                // stats[76+i] against requirement 17 gives a percentage. For example learned 30
                // and need 120 give "25%", and the mask covers 75 percent of the bar.
                int learned = Game.player.stats[76 + i];
                int need = SkillData.getRequirement(i, shownLevel, 17);
                String text =
                        new StringBuffer().append(100 * learned / need).append("%").toString();
                rect = Palette.copyRect(6, 22 + i * 3);
                Palette.drawText(g, text, rect, 5, Graphics.LEFT | Graphics.BOTTOM);
                rect = Palette.copyRect(6, 8 + (i << 1));
                int filled = rect[2] * learned / need;
                g.setClip(rect[0] + filled, rect[1], rect[2] - filled, rect[3]);
                g.drawImage(barImage, rect[0], rect[1], 0);
                // A full bar makes element 16+i blink, drawn only on even frames.
                if (text.equals("100%") && Game.frameCount % 2 == 0) {
                    Palette.drawElement(g, 6, 16 + i);
                }

                // The second bar compares stats[72+i] with requirement 16 and is labelled
                // "learned/need".
                learned = Game.player.stats[72 + i];
                need = SkillData.getRequirement(i, shownLevel, 16);
                text = new StringBuffer().append(learned).append("/").append(need).toString();
                rect = Palette.copyRect(6, 23 + i * 3);
                Palette.drawText(g, text, rect, 4, Graphics.LEFT | Graphics.BOTTOM);
                rect = Palette.copyRect(6, 9 + (i << 1));
                filled = rect[2] * learned / need;
                g.setClip(rect[0] + filled, rect[1], rect[2] - filled, rect[3]);
                g.drawImage(barImage, rect[0], rect[1], 0);
            }
            // The level number is drawn for all four skills, including at MAX_LEVEL.
            rect = Palette.copyRect(6, 21 + i * 3);
            Palette.drawText(g, String.valueOf(shownLevel), rect, 4, 0);
        }
        // draw skill info.
        Palette.drawLabel(g, SkillData.getDescription(cursor[0]),
                6, 33, 0xFFFF00, 0, -1);
        rect = Palette.getRect((short) 6, (short) 20);
        // Shows stats[80], the same value as infoTexts[4].
        Palette.drawText(g, String.valueOf(Game.player.stats[80]), rect, 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * With 4 items and 4 per page, each header holds 1 page with 4 on it, -1 rows, 1 column and
     * Layout.lineHeight as the row height.
     */
    private static final void initSlots() {
        for (int i = 0; i < slotData.length; i++) {
            slotData[i] = new byte[9];
            setPageHeader(slotData[i], 4, 4, (byte) -1,
                          (byte) 1, Layout.lineHeight);
        }
        setPageRange(upgradeNames.length, 0);
    }

    /**
     * Range 5 covers the main quest row and the side quest rows.
     */
    private static void initTaskPage() {
        setPageRange(5, 1);
    }

    private static void drawTaskPage(Graphics g) {
        Game.drawScene(g);
        drawBackground(g);
        rect = Palette.getRect((short) 7, (short) 1);
        Collision.fillTranslucentRect(g, rect[0], rect[1], rect[2], rect[3], -1879048192);
        Palette.drawElement(g, 7, 2);
        Palette.drawHighlight(g, 7, 3 + cursor[0]);
        Quest q = null;
        Quest selected = null;
        int subCount  = 0;
        int height    = 30;
        // Centres the text in a 30 px row. A 16 px font gives dy 7.
        int dy        = height - g.getFont().getHeight();
        dy = dy >> 1;
        // Each entry's first int is the quest id passed to getQuest.
        Enumeration entries = SkillTable.quests.elements();
        int[] entry = null;
        while (entries.hasMoreElements()) {
            entry = (int[]) entries.nextElement();
            q = SkillTable.getQuest(entry[0]);
            // Type 0 goes to element 3 and matches cursor 0, and type 1 goes to the side rows.
            // Other types are skipped.
            switch (q.type) {
                case 0:
                    rect = Palette.getRect((short) 7, (short) 3);
                    Collision.drawOutlinedString(g, q.title, rect[0] + (rect[2] >> 1),
                         rect[1] + dy, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
                    if (cursor[0] == 0) {
                        selected = q;
                    }
                    break;
                case 1:
                    subCount++;
                    // Only the first four side quests are drawn, at elements 5 to 8, and side
                    // quest n is selected at cursor n+1. Later ones are counted but not shown.
                    if (subCount < 5) {
                        rect = Palette.copyRect(7, 4 + subCount);
                        Collision.drawOutlinedString(g, q.title, rect[0] + (rect[2] >> 1),
                             rect[1] + dy, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
                        if (cursor[0] == subCount + 1) {
                            selected = q;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Details appear only when some quest matched the cursor.
        if (selected != null) {
            Palette.drawLabel(g, selected.detail, 7, 11, 0xffffff, 0, -1);
            Palette.drawLabel(g, selected.getStatusText(), 7, 12, 0xffffff, 0, -1);
        }
        rect = Palette.getRect((short) 7, (short) 8);
        Collision.drawOutlinedString(g, "主线任务", rect[0] + (rect[2] >> 1),
                     rect[1], Graphics.HCENTER | Graphics.TOP, 0xffdd86, 0);
        rect = Palette.getRect((short) 7, (short) 9);
        Collision.drawOutlinedString(g, "支线任务", rect[0] + (rect[2] >> 1),
                     rect[1], Graphics.HCENTER | Graphics.TOP, 0xffdd86, 0);
        rect = Palette.getRect((short) 7, (short) 10);
        Collision.drawOutlinedString(g, "任务说明", rect[0] + (rect[2] >> 1),
                     rect[1], Graphics.HCENTER | Graphics.TOP, 0xffdd86, 0);
    }

    /**
     * Three entries, one per system menu label.
     */
    private static final void initSystemPage() {
        setPageRange(systemMenuNames.length, 1);
    }

    private static final void drawSystemPage(Graphics g) {
        Game.drawScene(g);
        drawBackground(g);
        rect = Palette.getRect((short) 0, (short) 3);
        Collision.fillTranslucentRect(g, rect[0], rect[1], rect[2], rect[3], -1879048192);

        for (int i = 1; i <= 3; i++) {
            Palette.drawHighlight(g, 0, i);
        }

        // The highlight runs in reverse: cursor 0 lights element 6, cursor 1 element 5 and any
        // other value element 4.
        if (cursor[0] == 0) {
            Palette.drawHighlight(g, 0, 6);
        } else if (cursor[0] == 1) {
            Palette.drawHighlight(g, 0, 5);
        } else {
            Palette.drawHighlight(g, 0, 4);
        }

        rect = Palette.getRect((short) 0, (short) 7);
        Collision.drawOutlinedString(g, systemMenuNames[0], rect[0] + (rect[2] >> 1),
                     rect[1] + 2, Graphics.HCENTER | Graphics.TOP, 16768390, 0x090908);

        rect = Palette.getRect((short) 0, (short) 8);
        Collision.drawOutlinedString(g, systemMenuNames[1], rect[0] + (rect[2] >> 1),
                rect[1] + 2, Graphics.HCENTER | Graphics.TOP, 16768390, 0x090908);

        rect = Palette.getRect((short) 0, (short) 9);
        Collision.drawOutlinedString(g, systemMenuNames[2], rect[0] + (rect[2] >> 1),
                rect[1] + 2, Graphics.HCENTER | Graphics.TOP, 16768390, 0x090908);
    }

    /**
     * One cursor position per category name.
     */
    private static final void initEnhancePage() {
        setPageRange(categoryNames.length, 1);
    }

    private static final void drawEnhancePage(Graphics g) {
        Game.drawScene(g);
        drawBackground(g);
        rect = Palette.getRect((short) 15, (short) 3);
        Collision.fillTranslucentRect(g, rect[0], rect[1], rect[2], rect[3], -1879048192);
        // The list view frames every visible row using selItem, and shows stats for the entry at
        // scrollPos[0].
        if (detailMode) {
            for (int i = 1; i <= 3; i++) {
                Palette.drawElement(g, 15, i);
            }
            Palette.drawElement(g, 15, 5 + subOffset);
            Equip e = null;
            for (int i = 0; i < visibleCount; i++) {
                e = (Equip) itemList.elementAt(i + listOffset);
                Palette.drawLabel(g, e.getName(), 15, 13 + i, 0xffdd86, 0, -1);
                Palette.drawElementFrame(g, 15, 9 + i, -1, -1, -1, selItem);
            }
            if (scrollPos[0] < itemList.size()) {
                e = (Equip) itemList.elementAt(scrollPos[0]);
                Palette.drawLabel(g, e.getStatText(), 15, 17, 0x00ffff, 0, -1);
                Palette.drawLabel(g, e.getUpgradeText(), 15, 18, 0xffdd86, 0, -1);
            }
            rect = Palette.getRect((short) 15, (short) 4);
            short[] bar = Palette.getRect((short) 15, (short) 19);
            bar[1] += rect[3] * getScrollPos() / listTotal;
            Palette.drawElementAt(g, 15, 19, bar);
            if (enhancing) {
                Palette.drawPanel(g, 16, 1, 0x1f1d17, 0, 0, null, false);
                rect = Palette.getRect((short) 16, (short) 2);
                // The clip starts at the progress fraction, so the image covers only what remains.
                // A width of 200 with progress 40 starts the clip 80 px in, and the full screen
                // clip is restored right after.
                g.setClip(rect[0] + rect[2] * progressValue / 100, rect[1], rect[2], rect[3]);
                g.drawImage(progressImage, rect[0], rect[1], 0);
                g.setClip(0, 0, 320, 240);
                if (enhanceResult < 0) {
                    Palette.drawLabel(g, "强化中...", 16, 3, 0x00ffff, 0, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (enhanceResult == 1) {
                    Palette.drawLabel(g, "强化成功！", 16, 3, 0x00ff00, 0, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (enhanceResult == 0) {
                    Palette.drawLabel(g, "强化失败！", 16, 3, 0xff0000, 0, Graphics.HCENTER | Graphics.BOTTOM);
                }
                Palette.drawLabel(g, resultLine1, 16, 4, 0x00ffff, 0, -1);
                Palette.drawLabel(g, resultLine2, 16, 5, 0x00ffff, 0, -1);
            }
        } else {
            for (int i = 1; i <= 3; i++) {
                Palette.drawElement(g, 13, i);
            }
            Palette.drawElement(g, 13, 5 + cursor[0]);
            for (int i = 0; i < categoryNames.length; i++) {
                Palette.drawLabel(g, categoryNames[i], 13, 9 + i, 0xbea385, 0, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // Elements 12 to 19 show stats[82] to stats[89].
            for (int i = 12; i <= 19; i++) {
                Palette.drawText(g, String.valueOf(Game.player.stats[82 + i - 12]),
                        Palette.copyRect(13, i), 4, Graphics.HCENTER | Graphics.BOTTOM);
            }
            Palette.drawElement(g, 13, 4);
            Palette.drawLabel(g, "我可以帮你强化装备。", 13, 8, 0xffdd86, 0, -1);
        }
    }

    /**
     * Both scroll offsets restart at the top. At most maxVisible rows show, fewer when the list is
     * shorter. The total goes into scrollPos[1] and also into listTotal, which the scroll-bar math
     * divides by.
     */
    public static final void startList(int maxVisible, int total, int flag) {
        listOffset   = 0;
        subOffset = 0;
        itemCountLimit = Math.min(maxVisible, total);
        listTotal = total;
        // This also clears the key state and puts scrollPos[0] at 0.
        initPageBuffer(scrollPos, total, flag);
    }

    /**
     * Returns the absolute index in the list, which the scroll-bar thumb position is based on.
     */
    public static final byte getScrollPos() {
        return scrollPos[0];
    }

    /**
     * Reuses one Vector and lists only materials whose materialInfo[i][0] is 1. For example 3
     * qualifying out of 10 give materialCount 3, then startList(4, 3, 1) shows 3 rows.
     */
    public static final void buildMaterialList() {
        materialCount = 0;
        if (materialList == null) {
            materialList = new Vector();
        }
        materialList.removeAllElements();
        String[] item = null;
        for (int i = 0; i < EffectSpawner.materialInfo.length; i++) {
            if (EffectSpawner.materialInfo[i][0] == 1) {
                materialCount++;
                item = new String[]{String.valueOf(i),
                                EffectSpawner.materialNames[i],
                                EffectSpawner.materialDescriptions[i],
                                String.valueOf(EffectSpawner.materialInfo[i][1])};
                materialList.addElement(item);
            }
        }
        startList(4, materialCount, 1);
    }

    private static final void drawMaterialPage(Graphics g) {
        Game.drawScene(g);
        drawBackground(g);
        rect = Palette.getRect((short) 11, (short) 3);
        Collision.fillTranslucentRect(g, rect[0], rect[1], rect[2], rect[3], -1879048192);
        for (int i = 1; i <= 3; i++) {
            Palette.drawElement(g, 11, i);
        }
        Palette.drawHighlight(g, 11, 5 + subOffset);
        String[] item = null;
        // Rows are capped by itemCountLimit, so a short list draws fewer rows.
        for (int i = 0; i < itemCountLimit; i++) {
            item = (String[]) materialList.elementAt(i + listOffset);
            Palette.drawLabel(g, item[1], 11, i + 11, 0xffff, 0, -1);
            Palette.drawText(g, item[3], Palette.copyRect(11, 15 + i), 5, Graphics.HCENTER | Graphics.BOTTOM);
        }
        Palette.drawText(g, String.valueOf(Game.player.stats[10]),
                Palette.getRect((short) 11, (short) 19), 7, Graphics.HCENTER | Graphics.BOTTOM);
        Palette.drawLabel(g, "我这有些材料，您想要点什么？", 11, 10, 0xffdd86, 0, -1);
        Palette.drawElement(g, 11, 4);
        rect = Palette.getRect((short) 11, (short) 9);
        short[] bar = Palette.getRect((short) 11, (short) 20);
        bar[0] += 1;
        // The thumb moves in proportion to the selection, and its x is nudged right by 1 px.
        bar[1] += rect[3] * getScrollPos() / listTotal;
        Palette.drawElementAt(g, 11, 20, bar);
        if (buyDialog) {
            Palette.drawPanel(g, 12, 1, 0x1f1d17, 0, 0, null, false);
            Palette.drawLabel(g, "购买", 12, 2, 0xf3c54d, 0, Graphics.RIGHT | Graphics.BOTTOM);
            Palette.drawText(g, String.valueOf(buyCount),
                    Palette.getRect((short) 12, (short) 3), 7, Graphics.HCENTER | Graphics.BOTTOM);
            Palette.drawText(g, String.valueOf(buyPrice),
                    Palette.getRect((short) 12, (short) 4), 5, Graphics.HCENTER | Graphics.BOTTOM);
            // Builds the holding line from the selected entry's name and stats[82 + scrollPos[0]].
            Palette.drawLabel(g, new StringBuffer().append("现有“").append(((String[]) materialList.elementAt(scrollPos[0]))[1])
                            .append("”").append(Game.player.stats[82 + scrollPos[0]]).append("个").toString(), 12, 5, 0xffff, 0, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Clears both dialog flags so a prompt from an earlier visit does not block input. Slot info
     * is then refreshed through Game.
     */
    public static final void resetSaveSlot() {
        noSaveShown = false;
        loadErrorShown = false;
        saveSlot = 0;
        Game.refreshSaveSlots();
    }

    /**
     * While a dialog flag is set, the only work is waiting for a positive dialogResult and then
     * closing the page.
     */
    public static final void handleLoadInput() {
        if (noSaveShown) {
            if (dialogResult > 0) {
                noSaveShown = false;
                closePage();
            }
            return;
        }
        if (loadErrorShown) {
            if (dialogResult > 0) {
                loadErrorShown = false;
                closePage();
            }
            return;
        }
        // Loads record saveSlot+1, so slots 0 and 1 map to records 1 and 2. On failure it opens
        // the error dialog, and on success it closes the page and switches to the play state.
        if (KeyInput.isPressed(16384) || KeyInput.isPressed(4096)) {
            if (Game.slotUsed[saveSlot]) {
                if (!Game.readRecord("DT_RMS_GAME", saveSlot + 1)) {
                    loadErrorShown = true;
                    showDialog("存档读取错误！", "确认", null, 0);
                } else {
                    closePage();
                    Game.setState(Game.playState);
                }
            } else {
                noSaveShown = true;
                showDialog("没有有效的存档！", "确认", null, 0);
            }
            KeyInput.reset();
        } else if (KeyInput.isPressed(8192)) {
            closePage();
            Game.setState(2);
            KeyInput.reset();
        } else if (KeyInput.isPressed(8)) {
            saveSlot = 1;
            KeyInput.reset();
        } else if (KeyInput.isPressed(4)) {
            saveSlot = 0;
            KeyInput.reset();
        }
        // Runs in the same call after the branch above. If a dialog is still flagged, it closes
        // the page and clears whichever flag was set.
        if (KeyInput.isPressed(4096) || KeyInput.isPressed(20480)) {
            if (dialogShown) {
                if ((noSaveShown || loadErrorShown)) {
                    dialogShown = false;
                    closePage();
                    if (noSaveShown) {
                        noSaveShown = false;
                        return;
                    }
                    if (loadErrorShown) {
                        loadErrorShown = false;
                        return;
                    }
                }
            }
        }
    }

    public static final void drawLoadPage(Graphics g) {
        Game.drawSavePanel(g, 2);
    }

    /**
     * setPageRange zeroes cursor[0] first, so defaultSel must be copied after it. The helper Stage
     * is created only once.
     */
    public static final void initGameMenu() {
        setPageRange(categories.length, 1);
        if (panelHelper == null) {
            panelHelper = new Stage();
        }
        cursor[2] = 1;
        cursor[0] = defaultSel;
    }

    public static final void releasePanel() {
        panelHelper = null;
    }

    /**
     * Every branch clears the keys, so each press acts once. A confirm on entry 0 closes the page,
     * on entry 1 sets state 9, and on entry 2 opens page 27. Otherwise only the arrow moves.
     */
    public static final void handleGameMenuInput() {
        // arrowY values 90, 120 and 150 must match the y positions of the three strings in
        // drawGameMenu.
        if (menuCursor == 0) {
            if (KeyInput.isPressed(20480) || KeyInput.isPressed(4096)) {
                closePage();
            } else {
                arrowY = 90;
            }
            KeyInput.reset();
        } else if (menuCursor == 1) {
            if (KeyInput.isPressed(20480) || KeyInput.isPressed(4096)) {
                Game.setState(9);
            } else {
                arrowY = 120;
            }
            KeyInput.reset();
        } else if (menuCursor == 2) {
            if (KeyInput.isPressed(20480) || KeyInput.isPressed(4096)) {
                openPage(27);
            } else {
                arrowY = 150;
            }
            KeyInput.reset();
        }
    }

    /**
     * Clears the whole 320x240 screen. The arrow image loads on first draw and sits at x 80, next
     * to the line at arrowY.
     */
    public static final void drawGameMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(16777215);
        g.drawString(gameMenuItems[0], 160, 90, Graphics.HCENTER | Graphics.TOP);
        g.drawString(gameMenuItems[1], 160, 120, Graphics.HCENTER | Graphics.TOP);
        g.drawString(gameMenuItems[2], 160, 150, Graphics.HCENTER | Graphics.TOP);
        if (arrowImage == null) {
            arrowImage = Collision.loadImage("arow3");
        }
        g.drawImage(arrowImage, 80, arrowY, 0);
        g.drawString("确定", 4, 236, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static final void loadRangeImages() {
        if (rangeImage == null) {
            rangeImage = Collision.loadImage("range");
        }
        if (brangeImage == null) {
            brangeImage = Collision.loadImage("brange");
        }
    }

    /**
     * Each bar is clipped to the current/max fraction of its element's width. A width of 60 with
     * 50 of 200 HP gives 15 px, and the full clip is restored at the end.
     */
    public static final void drawSideInfo(Graphics g, int currentHP) {
        Palette.drawElement(g, 2, 2);
        g.setColor(0xffff00);
        g.drawString(String.valueOf(Game.player.stats[8]), 70, 30, 0);
        rect = Palette.getRect((short) 2, (short) 9);
        Palette.drawElementClipped(g, 2, 9, rect[2] * Game.player.stats[4] / Game.player.getMaxHp(), -1);
        rect = Palette.getRect((short) 2, (short) 10);
        Palette.drawElementClipped(g, 2, 10, rect[2] * Game.player.stats[6] / Game.player.getMaxMp(), -1);
        rect = Palette.getRect((short) 2, (short) 11);
        Palette.drawElementClipped(g, 2, 11, rect[2] * Game.player.stats[62] / Game.player.stats[63], -1);
        g.setClip(0, 0, 320, 240);
    }

    public static final void drawPanelFrame(Graphics g, int panel) {
        int title   = 0;
        int frame = 3;
        // Each panel code selects a frame element and a title element. For a code that matches
        // none, rect keeps whatever an earlier call left there, with frame 3 and title 0.
        if (panel == 131584) {
            // Codes 131584 and 131585 share frame element 3 and differ only in title.
            title = 8;
            rect = Palette.getRect((short) 1, (short) 3);
        } else if (panel == 131585) {
            title = 5;
            rect = Palette.getRect((short) 1, (short) 3);
        } else if (panel == 131587) {
            frame = 10;
            rect = Palette.getRect((short) 1, (short) 10);
        } else if (panel == 131586) {
            frame = 12;
            rect = Palette.getRect((short) 1, (short) 12);
        }
        Collision.fillTranslucentRect(g, rect, -2145962152);
        Palette.drawElement(g, 1, frame);
        Palette.drawElement(g, 1, title);
    }

    /**
     * Ids without a case, such as 27, only reset menuCursor. Every page entry sets menuCursor to
     * 0, and pages 25 and 26 start their text 180 px down.
     */
    private static void onEnterPage(int id) {
        switch (id) {
            case 3:
                loadMaskbar();
                break;
            case 4:
                initEquipmentPage();
                break;
            case 6:
                initSlots();
                break;
            case 8:
                initTaskPage();
                break;
            case 9:
                initSystemPage();
                break;
            case 10:
                initEnhancePage();
                break;
            case 12:
                buildMaterialList();
                break;
            case 13:
                resetSaveSlot();
                break;
            case 14:
                initGameMenu();
                break;
            case 24:
                loadBarImage();
                break;
            case 25:
            case 26:
                scrollOffset = 180;
                break;
            case 111:
                resetSaveConfirm();
                break;
        }
        menuCursor = 0;
    }

    /**
     * Only pages 3, 4, 6 and 14 have cleanup.
     */
    private static void onLeavePage(int id) {
        switch (id) {
            case 3:
                unloadMaskbar();
                break;
            case 4:
                resetList();
                break;
            case 6:
                unloadBarImage();
                break;
            case 14:
                releasePanel();
                break;
        }
    }

    /**
     * Keys 1 and 2 move menuCursor through 0 to 2 with wraparound on any page, consuming the press
     * before the page handler runs. From 0, key 1 gives 2.
     */
    private static void handleNavInput(int pageId) {
        if (KeyInput.isPressed(1)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 2;
            }
            KeyInput.reset();
            return;
        } else if (KeyInput.isPressed(2)) {
            menuCursor++;
            if (menuCursor > 2) {
                menuCursor = 0;
            }
            KeyInput.reset();
            return;
        }
        // Only pages 13, 14 and 27 have key handlers. Other pages take only the cursor keys above.
        switch (pageId) {
            case 13:
                handleLoadInput();
                break;
            case 14:
                handleGameMenuInput();
                break;
            case 27:
                handleSaveSlot();
                break;
         }
    }

    /**
     * Ids with no case, such as 6, draw nothing.
     */
    private static void drawPageById(Graphics g, int id) {
        switch (id) {
            case 3:
                drawAttributePage(g);
                break;
            case 4:
                drawEquipmentPage(g);
                break;
            case 8:
                drawTaskPage(g);
                break;
            case 9:
                drawSystemPage(g);
                break;
            case 10:
                drawEnhancePage(g);
                break;
            case 12:
                drawMaterialPage(g);
                break;
            case 13:
                drawLoadPage(g);
                break;
            case 14:
                drawGameMenu(g);
                break;
            case 24:
                drawSkillPage(g);
                break;
            case 25:
                drawIntroPage(g);
                break;
            case 26:
                drawAboutPage(g);
                break;
            case 27:
                drawSavePage(g);
                break;
            case 111:
                drawSaveConfirm(g);
                break;
         }
    }

    private static void handleSaveSlot() {
        // closePage and the mode switch run whether the write succeeded or not; useSaveSlot runs
        // only on success.
        if (KeyInput.isPressed(4096)) {
            if (Game.writeRecord("DT_RMS_GAME", saveSlot + 1)) {
                useSaveSlot(saveSlot + 1);
            }
            closePage();
            Game.setState(2);
        } else if (KeyInput.isPressed(8192)) {
            // Cancelling reopens page 14, which closes this page and runs initGameMenu again.
            openPage(14);
        }
    }

    private static void drawSavePage(Graphics g) {
         Game.drawSavePanel(g, 0);
    }

    private static void drawIntroPage(Graphics g) {
         Collision.clearScreen(g, 0);
         drawColoredRect(g, 2, 2, 314, 234, 0x40422f);
         g.setColor(0xffffff);
         // Text box for the scrolling text. Its height of 180 is the threshold used below.
         short[] rect = {20, 30, 280, 180};
         int textHeight = Collision.drawScrollingText(g, "<游戏介绍>百年前，一股神秘的外来力量入侵了拉斯特城，&"  +
                    "这股力量暴虐而强大，许多人为其所迷，&"  +
                    "渐失心智，成为其奴仆。&"  +
                    "百年后在拉斯特再次爆发了一场大战，&"  +
                    "驻扎在此的王国骑士团团长特瑞尔率众拼死抵抗恶魔大军，&"  +
                    "却因兵力不足而十分焦急。此刻，&"  +
                    "坤克再次醒来后却发现自己到了百年后的拉斯特。新的起点，&"  +
                    "新的飞跃，超越历史的冒险等待着你的探险。一切就在龙城！&&"  +
                    "<游戏操作>&"  +
                    "方向键左/数字键4：向左移动；&"  +
                    "方向键右/数字键6：向右移动；&"  +
                    "方向键上/数字键2：向上移动；&"  +
                    "方向键下/数字键8：向下移动；&"  +
                    "导航中键/数字键5：攻击/对话；&&"  +
                    "双击方向键左/数字键4：向左冲撞攻击；&"  +
                    "双击方向键右/数字键6：向右冲撞攻击；&"  +
                    "双击方向键上/数字键2：向上冲撞攻击；&"  +
                    "双击方向键下/数字键8：向下冲撞攻击；&"  +
                    "左软键：确定/中途菜单；&"  +
                    "右软键：取消/返回", scrollOffset, rect, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0xff0000);
          // drawScrollingText returns the text height. Text shorter than 180 stays at offset 0,
          // and longer text moves up 8 px per frame.
          if (textHeight < 180) scrollOffset = 0;
          else scrollOffset = scrollOffset - 8;
          // Once the text has scrolled past -textHeight + 10 it restarts at 210. For textHeight 500
          // the restart happens below -490.
          if (scrollOffset < -textHeight + 10) scrollOffset = 210;
         g.setColor(0xffffff);
         g.drawString("返回", 316, 236, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private static void drawAboutPage(Graphics g) {
         Collision.clearScreen(g, 0);
         drawColoredRect(g, 2, 2, 314, 234, 0x40422f);
         g.setColor(0xffffff);
         short[] rect = {20, 30, 280, 180};
         int textHeight = Collision.drawScrollingText(g, "暗黑：神魔帝国&版本号：V1.0.0&示例游戏工作室版权所有&"  +
                    " 客服电话：&000-00000000& 邮箱：&support@studio.example", scrollOffset, rect, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0xff0000);
         // Same scrolling rule as the intro page, but moving 3 px per frame and restarting at 190.
         if (textHeight < 180) scrollOffset = 0;
         else scrollOffset = scrollOffset - 3;
         if (scrollOffset < -textHeight + 10) scrollOffset = 190;
         g.setColor(0xffffff);
         g.drawString("返回", 316, 236, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Entering page 111 selects slot 0 and record 1, keeping the record number one more than the
     * slot.
     */
    public static final void resetSaveConfirm() {
        saveSlot = 0;
        useSaveSlot(1);
    }

    public static final void useSaveSlot(int record) {
        Game.useSaveSlot(record);
    }

    public static final void drawSaveConfirm(Graphics g) {
        Game.drawScene(g);
        // The prompt depends on whether the selected slot already holds a save.
        if (Game.slotUsed[saveSlot]) {
            drawConfirmDialog(g, "是否覆盖游历？");
        } else {
            drawConfirmDialog(g, "是否记录游历？");
        }
     }

    public static final void drawConfirmDialog(Graphics g, String prompt) {
        drawYesNoDialog(g, prompt, "是", "否");
    }

    /**
     * Places "yes" 15 px in from the left and "no" right-aligned 20 px from the right, both 25 px
     * above the bottom. For rect {40, 80, 240, 100} that gives y 155, yes at x 55 and no ending at
     * x 260.
     */
    public static final void drawYesNoDialog(Graphics g, String prompt, String yesText, String noText) {
        drawPanelFrame(g, 131587);
        rect = Palette.getRect((short) 1, (short) 10);
        Palette.drawLabel(g, prompt, 1, 11, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
        int y = rect[1] + rect[3] - 25;
        Collision.drawOutlinedString(g, yesText, rect[0] + 15, y, Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
        Collision.drawOutlinedString(g, noText, rect[0] + rect[2] - 20, y, Graphics.TOP | Graphics.RIGHT, 0xffffff, 0);
    }

    /**
     * Darkens the whole 320x240 screen with a translucent fill over the scene drawn before it.
     */
    public static final void drawBackground(Graphics g) {
        Collision.fillTranslucentRect(g, 0, 0, 320, 240, 0x40000000);
    }
}
