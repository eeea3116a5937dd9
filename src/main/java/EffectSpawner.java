import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A stack of one material or potion held in the player's lists, and the tables of status effects
 * and materials.
 */
public final class EffectSpawner
{
	/** Material index into the tables below. */
	public short id;
	/** How many the stack holds. */
	public short count;

	/**
	 * Status levels: [status][level - 1] = {intensity, duration in seconds}. Rows 0..2 are the
	 * attacker's slow (percent speed cut), damage over time (HP per second) and stop (no
	 * intensity); rows 3..5 are added by the defender for the same three statuses.
	 */
	public static final short[][][] statusTable = {
		{{20, 2}, {30, 3}, {40, 4}},
		{{5, 3}, {10, 4}, {20, 5}},
		{{0, 1}, {0, 2}, {0, 3}},
		{{5, 1}, {10, 1}, {15, 2}},
		{{2, 1}, {5, 1}, {10, 2}},
		{{0, 1}, {0, 1}, {0, 2}}
	};

	/** The player's own status levels, the same layout as statusTable rows 0..2. */
	public static final short[][][] playerStatusTable = {
		{{20, 2}, {30, 3}, {40, 4}},
		{{8, 3}, {15, 4}, {25, 5}},
		{{0, 1}, {0, 2}, {0, 2}}
	};

	/** Per material: {1 when the shop sells it, price}. */
	public static final int[][] materialInfo = {
		{0, 0}, {0, 0},
		{1, 50}, {1, 150},
		{1, 30}, {1, 100},
		{1, 20}, {1, 80},
		{1, 200}, {1, 500}
	};

	// [2..9] match Equip.statNames of the upgrade columns through Equip.statTypes.
	public static final String[] materialNames = {
		"生命药水", "魔法药水",
		"水晶", "深蓝水晶",
		"铁矿石", "精炼铁矿",
		"皮革", "熟化皮革",
		"龙魂", "龙魂精华"
	};

	/**
	 * materialInfo, materialNames and materialDescriptions are indexed by the same id, so all
	 * three must keep the same length of 10.
	 */
	public static final String[] materialDescriptions = {
		"恢复少量生命。",
		"恢复少量精力。",
		"晶莹的水晶，用于强化首饰。",
		"纯净的深蓝水晶，用于高级首饰强化。",
		"普通的铁矿石，用于强化武器。",
		"精炼过的铁矿，用于高级武器强化。",
		"野兽的皮革，用于强化铠甲。",
		"熟化后的皮革，用于高级铠甲强化。",
		"凝结的龙之魂魄，强化必备。",
		"龙魂的精华，蕴含强大的力量。"
	};

	public static EffectSpawner create(int id)
	{
		EffectSpawner item = new EffectSpawner();
		item.id = (short) id;
		// A new stack holds one.
		item.count = 1;
		return item;
	}

	/** The id is written by the caller; this writes the rest. */
	public void save(DataOutputStream out) throws Exception
	{
		// Only the count: the caller must put the id before it in the stream.
		out.writeShort(count);
	}

	public void load(DataInputStream in) throws Exception
	{
		// The caller reads the id before calling load, matching save.
		count = in.readShort();
	}
}
