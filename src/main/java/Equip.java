/*
 * Models one equipment item whose 23 stat columns are copied from a row of statTable chosen by
 * item id. produceEquip builds the item, takes its category from column 0 and its level from
 * column 1, and fills the other fields. The text methods read the stats through typeStatIndices
 * and the material columns to build coloured info text, plain summaries and upgrade cost lines.
 * save and load write and read stats, category, level, gemSlot and locked in one fixed order, so
 * the two methods must change together; itemId is neither written nor read by them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Equip {

    /**
     * Row index shared by itemNames, itemDescriptions and statTable.
     */
    public short itemId;
    /**
     * Starts at -1 in both the constructor and produceEquip.
     */
    public short gemSlot;
    public boolean locked;
    /**
     * Starts from column 1 of the stat row and scales upgrade costs in getUpgradeValue.
     */
    private short level;
    public byte category;
    /**
     * Stat columns take their meaning from statNames by index: 0 type, 1 level, 2 price, 3 to 7
     * bonuses, 8 upgrade cap, 9 to 16 material amounts, 17 per-level increment.
     */
    private short[] stats;
    public static final String[] itemNames;
    public static final String[] itemDescriptions;
    /**
     * One 23-column row per item, in the same order as itemNames. Rows 0 to 9 have type 0, rows 10
     * to 19 type 1 and rows 20 to 29 type 2.
     */
    public static final short[][] statTable;
    /**
     * Indexed by material column minus 9, so its eight entries cover columns 9 to 16.
     */
    public static final byte[] statTypes;
    public static final short[] statIds;
    public static final String[] statNames;
    /**
     * Lists the stat columns shown for each type: type 0 shows column 6, type 1 shows columns 5
     * and 7, and type 2 shows columns 3 and 4.
     */
    public static final int[][] typeStatIndices;
    /**
     * Values are inserted into "[/c=...]" markup. Index 1 colours the name and the values, and
     * index 0 is used after them.
     */
    public static final int[] colors;

    private Equip() {
        gemSlot = -1;
        locked = false;
        level = 1;
        category = 0;
    }

    /**
     * Valid ids run from 0 to statTable.length - 1, which is 0 to 29. Any other id prints an error
     * and returns null instead of an item.
     */
    public static final Equip produceEquip(int id) {
        if (id >= 0 && id < statTable.length) {
            Equip equip = new Equip();
            equip.itemId = (short) id;
            equip.gemSlot = -1;
            equip.stats = new short[23];

            // The stats array always has 23 slots and each row here has 23 values, so the whole
            // row is copied.
            for (int index = 0; index < statTable[id].length; ++index) {
                equip.stats[index] = statTable[id][index];
            }

            // After this, category and column 0 agree, and getStatText relies on that by reading
            // the field instead of the column.
            equip.category = (byte) equip.stats[0];
            equip.level = equip.stats[1];
            equip.buildInfoText(0);
            return equip;
        } else {
            System.out.println("error:Equip->ProduceEquip(int id):id is error!");
            return null;
        }
    }

    /**
     * -32768 is the lowest short value. It marks an out-of-range index and is the same value that
     * buildInfoText treats as an absent stat.
     */
    public final short getStat(int index) {
        if (index >= 0 && index < 23) {
            return this.stats[index];
        } else {
            return -32768;
        }
    }

    public final String getName() {
        return itemNames[this.itemId];
    }

    public final String getNameWithLevel() {
        return (new StringBuffer()).append(itemNames[this.itemId]).append(" ").append(this.level).append("级").toString();
    }

    public final String getDescription() {
        return itemDescriptions[this.itemId];
    }

    public final String getMaterialName(short statIndex) {
        return EffectSpawner.materialNames[this.getMaterialType(statIndex)];
    }

    // Stat columns 9..16 are upgrade materials; maps such a column to its material type
    public final int getMaterialType(int statIndex) {
        // For example, column 12 reads statTypes[3] = 5, which getMaterialName then uses as an
        // index into EffectSpawner.materialNames. A column below 9 gives a negative index and
        // throws.
        return statTypes[statIndex - 9];
    }

    /**
     * The parameter is not read. For item 0, type 0 selects column 6, so the text is the coloured
     * name, then "物防+:" with the value 2 in the highlight colour, then the description.
     */
    public final String buildInfoText(int unused) {
        String text = "";
        text = (new StringBuffer()).append(text).append("[/c=").append(colors[1]).append("]").append(this.getName()).append(" [/c=").append(colors[0]).append("]").toString();
        short type = this.getStat(0);

        for (int index = 0; index < typeStatIndices[type].length; ++index) {
            int statIndex = typeStatIndices[type][index];
            if (this.stats[statIndex] != -32768) {
                String withName = (new StringBuffer()).append(text).append(statNames[statIndex]).toString();
                text = (new StringBuffer()).append(withName).append(":[/c=").append(colors[1]).append("]").append(this.stats[statIndex]).append(" [/c=").append(colors[0]).append("]").toString();
            }
        }

        text = (new StringBuffer()).append(text).append(itemDescriptions[this.itemId]).toString();

        return text;
    }

    public final int getUpgradeValue(int statIndex) {
        // Adds the base amount to the per-level increment for each level above 1. For example,
        // item 2 at level 4 needs 10 + 3 * 5 = 25 for column 9.
        return this.stats[statIndex] + (this.level - 1) * this.stats[17];
    }

    public final String getUpgradeText() {
        if (!this.isUpgradable()) {
            return "不可被强化。";
        } else {
            String text = "";
            // Steps through columns 9, 11, 13 and 15, each the base material of a pair whose next
            // column holds the refined form.
            for (short statIndex = 9; statIndex <= 16; statIndex += 2) {
                if (this.stats[8] > 0) {
                    short materialIndex = statIndex;
                    // past half of the upgrade level, the refined material is used
                    if (this.level > this.stats[8] >> 1) {
                        materialIndex++;
                    }

                    // Only materials with a positive amount are listed. For item 2 (cap 6, half
                    // 3), level 3 lists columns 9 and 15, while level 4 switches to columns 10 and
                    // 16.
                    if (this.stats[materialIndex] > 0) {
                        String withValue = (new StringBuffer()).append(text).append(this.getMaterialName(materialIndex)).append("+").append(this.getUpgradeValue(materialIndex)).toString();
                        // Pair 15 is the last one, so its entry ends with a full stop and the
                        // others end with a comma.
                        text = (new StringBuffer()).append(withValue).append(statIndex == 15 ? "。" : "，").toString();
                    }
                }
            }

            // Reference comparison holds here because text still points to the starting literal
            // only if no material was appended; every append creates a new string.
            if (text == "") {
                text = "不可被强化。";
            }

            return text;
        }
    }

    public final boolean isUpgradable() {
        // Column 8 is the upgrade cap, and it is zero for rows without upgrade materials.
        return this.stats[8] > 0;
    }

    public final String getSummary() {
        String text = "";
        text = (new StringBuffer()).append(text).append(this.getDescription()).append("，").toString();
        text = (new StringBuffer()).append(text).append(this.getStatText()).toString();

        return text;
    }

    /**
     * Only columns 3 to 7 produce text. Item 11 (type 1) gives "攻击+6，暴击+1。", where the last
     * displayed column gets the full stop.
     */
    public final String getStatText() {
        String text = "";

        for (int index = 0; index < typeStatIndices[this.category].length; ++index) {
            int statIndex = typeStatIndices[this.category][index];
            if (this.stats[statIndex] != -32768) {
                switch (statIndex) {
                    case 3:
                        text = (new StringBuffer()).append(text).append("生命+").append(this.stats[statIndex]).toString();
                        break;
                    case 4:
                        text = (new StringBuffer()).append(text).append("精力+").append(this.stats[statIndex]).toString();
                        break;
                    case 5:
                        text = (new StringBuffer()).append(text).append("攻击+").append(this.stats[statIndex]).toString();
                        break;
                    case 6:
                        text = (new StringBuffer()).append(text).append("防御+").append(this.stats[statIndex]).toString();
                        break;
                    case 7:
                        text = (new StringBuffer()).append(text).append("暴击+").append(this.stats[statIndex]).toString();
                        break;
                    default:
                        // Skips the separator for columns that have no label here.
                        continue;
                }
            }

            text = (new StringBuffer()).append(text).append(index == typeStatIndices[this.category].length - 1 ? "。" : "，").toString();
        }

        return text;
    }

    /**
     * Writes stats, category, level, gemSlot and locked in the exact order that load reads them
     * back.
     */
    public final void save(DataOutputStream stream) throws Exception {
        Collision.writeShorts(this.stats, stream);
        stream.writeByte(this.category);
        stream.writeShort(this.level);
        stream.writeShort(this.gemSlot);
        stream.writeBoolean(this.locked);
    }

    public final void load(DataInputStream stream) throws Exception {
        this.stats = Collision.readShorts(stream);
        this.category = stream.readByte();
        this.level = stream.readShort();
        this.gemSlot = stream.readShort();
        this.locked = stream.readBoolean();
    }

    static {
        // These 30 names are indexed by itemId, and their order must match itemDescriptions and
        // the rows of statTable.
        itemNames = new String[]{"训练布甲", "战斗皮甲", "冲锋胸甲", "青铜铠甲", "光之铠甲", "虔诚铠甲", "宝石铠甲", "黄金铠甲", "龙鳞铠甲", "宙斯铠甲", "训练手斧", "锈迹铁斧", "断岩手斧", "钛钢手斧", "华丽战斧", "宝石金斧", "美杜莎斧", "尼姬之刃", "阿瑞斯刃", "泰坦之刃", "琉璃项链", "琥珀戒指", "钂金戒指", "钻石项链", "生命项链", "魔法项链", "灵魂项链", "黑龙之眼", "符文之石", "赫拉戒指"};
        itemDescriptions = new String[]{"战斗训练时使用的布甲", "满是血迹，看起来很容易损坏", "轻装上阵必备", "青铜制成，满是锈迹", "淡淡的光芒围绕在周围", "特殊材料制成，很坚固", "镶嵌着耀眼宝石的铠甲", "华丽的战甲尊贵身份的象征", "龙鳞制成，穿起来很舒适", "拥有强大的防御能力可以藐视一切伤害", "士兵练习时候使用的武器", "锈迹斑斑，不过还可以使用", "非常锋利，似乎可以斩断岩石", "比铁斧要锋利很多", "骑士队长的佩斧", "华丽的佩斧，身份的象征", "美杜莎坚硬的牙齿制成", "胜利之剑，为战斗带来好运", "战神阿瑞斯用过的斧头", "可以斩杀众神的斧头", "晶莹透亮，不过容易损坏", "细腻而有光泽", "象征着永恒的爱情", "在黑暗中也可以看到它的光泽", "火红的吊坠像流动的生命一般", "携带者可以拥有强大的魔法力", "注入了灵魂的项链", "可以看穿一切的眼睛", "拥有着强大的符文能量", "纯洁的光芒，净化一切邪恶"};
        statTable = new short[][]{{0, 1, 100, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 120, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 150, 0, 0, 0, 4, 0, 6, 10, 10, 0, 0, 0, 0, 10, 10, 5, 0, 0, 0, 3, 0}, {0, 1, 300, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 350, 0, 0, 0, 12, 0, 6, 10, 10, 0, 0, 0, 0, 10, 10, 5, 0, 0, 0, 3, 0}, {0, 1, 500, 0, 0, 0, 16, 0, 6, 10, 10, 0, 0, 0, 0, 10, 10, 5, 0, 0, 0, 3, 0}, {0, 1, 1000, 0, 0, 0, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 2000, 0, 0, 0, 22, 0, 6, 20, 20, 0, 0, 0, 0, 20, 20, 5, 0, 0, 0, 4, 0}, {0, 1, 3000, 0, 0, 0, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 4000, 0, 0, 0, 30, 0, 6, 30, 30, 0, 0, 0, 0, 30, 30, 5, 0, 0, 0, 5, 0}, {1, 1, 100, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 120, 0, 0, 6, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 150, 0, 0, 12, 0, 2, 6, 0, 0, 10, 10, 0, 0, 10, 10, 5, 0, 0, 3, 0, 1}, {1, 1, 200, 0, 0, 15, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 300, 0, 0, 24, 0, 3, 6, 0, 0, 10, 10, 0, 0, 10, 10, 5, 0, 0, 3, 0, 1}, {1, 1, 1000, 0, 0, 30, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 2000, 0, 0, 36, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 3000, 0, 0, 42, 0, 2, 6, 0, 0, 20, 20, 0, 0, 20, 20, 5, 0, 0, 4, 0, 2}, {1, 1, 4000, 0, 0, 48, 0, 2, 6, 0, 0, 20, 20, 0, 0, 20, 20, 5, 0, 0, 4, 0, 3}, {1, 1, 5000, 0, 0, 60, 0, 3, 6, 0, 0, 30, 30, 0, 0, 30, 30, 5, 0, 0, 5, 0, 4}, {2, 1, 100, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 120, 20, 20, 0, 0, 0, 6, 0, 0, 0, 0, 10, 10, 10, 10, 5, 5, 5, 0, 0, 0}, {2, 1, 200, 60, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 260, 80, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 300, 150, 0, 0, 0, 0, 6, 0, 0, 0, 0, 10, 10, 10, 10, 5, 15, 15, 0, 0, 0}, {2, 1, 300, 0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 400, 110, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 500, 150, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 1000, 200, 120, 0, 0, 0, 6, 0, 0, 0, 0, 20, 20, 20, 20, 5, 40, 30, 0, 0, 0}, {2, 1, 2000, 250, 200, 0, 0, 0, 6, 0, 0, 0, 0, 30, 30, 30, 30, 5, 45, 35, 0, 0, 0}};
        statTypes = new byte[]{6, 7, 4, 5, 2, 3, 8, 9};
        statIds = new short[]{-1, -1, -1, 12, 13, 17, 18, 54, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        // Labels for each stat column index. buildInfoText writes these labels before the values.
        statNames = new String[]{"类型", "等级", "价格", "生命+", "精力+", "物攻+", "物防+", "暴击+", "强化等级", "皮革", "熟化皮革", "铁矿石", "精炼铁矿", "水晶", "深蓝水晶", "龙魂", "龙魂精华", "每等级增值", "强化生命加成", "强化精力加成", "强化物攻加成", "强化物防加成", "强化皮革加成", "强化暴击加成"};
        typeStatIndices = new int[][]{{6}, {5, 7}, {3, 4}};
        colors = new int[]{16777215, 4193351, 16385816};
    }
}
