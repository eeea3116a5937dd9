import java.util.Vector;

/**
 * The quests: one main quest and one side quest, kept as Quest objects so their state stays.
 */
public final class SkillTable
{
	/** Elements are int[] {questId}. */
	public static Vector quests = new Vector();

	// Per quest: type (0 main, 1 side), state, first reward attribute and value, second reward
	// attribute and value, reward item (-32768 none). Attributes are 1-based into Quest.attrNames.
	private static final short[][] table = {
		{0, 1, 10, 100, 11, 300, 11},
		{1, 0, 11, 200, -32768, -1, -32768}
	};

	private static final String[] titles = {"清剿魔物", "特瑞尔的委托"};

	private static final String[] details = {
		"恶魔大军的爪牙在拉斯特城外肆虐。击败这片区域的魔物，为骑士团扫清道路。",
		"骑士团团长特瑞尔兵力不足，请帮他消灭在远处放箭的敌人。"
	};

	private static Quest[] list = new Quest[table.length];

	static
	{
		// One {id} entry per table row, in row order.
		for (int i = 0; i < table.length; i++)
		{
			quests.addElement(new int[] {i});
		}
	}

	public static Quest getQuest(int id)
	{
		// Each Quest is built on the first request and then reused, so changes to its state last
		// between calls. id must be 0 or 1.
		if (list[id] == null)
		{
			Quest q = new Quest();
			short[] row = table[id];
			q.type = (byte) row[0];
			q.state = row[1];
			q.firstAttr = row[2];
			q.firstAttrValue = row[3];
			q.secondAttr = row[4];
			q.secondAttrValue = row[5];
			// -32768 is copied as it stands and means no reward item.
			q.extraItem = row[6];
			q.title = titles[id];
			q.detail = details[id];
			list[id] = q;
		}
		return list[id];
	}
}
