/**
 * 任务类: 任务数据容器.
 * 存储任务奖励属性、属性值、额外物品和状态.
 */
public final class Quest {

	/**
	 * Indexed by reward attribute id minus 1, parallel to attrIndexes: id 4 reads attrNames[3] and
	 * player stat 4.
	 */
	public static final String[] attrNames = {
			"\u7b49\u7ea7",
			"\u901f\u5ea6",
			"\u540d\u79f0ID",
			"\u751f\u547d",
			"\u751f\u547d\u4e0a\u9650",
			"\u7cbe\u529b",
			"\u7cbe\u529b\u4e0a\u9650",
			"\u653b\u51fb\u529b",
			"\u9632\u5fa1\u529b",
			"\u7ecf\u9a8c",
			"\u91d1\u94b1",
			"\u8868\u60c5"
	};

	/** 任务属性对应的玩家属性下标 */
	public static final short attrIndexes[] = {8, 14, 1, 4, 5, 6, 7, 15, 16, 9, 10, 3};

	/** 类型 */
	public byte type;

	/** 标题 */
	public String title;

	/** 详情 */
	public String detail;

	/** 任务状态 (0=新任务, 1/2=进行中, 99=完成, 100=已回复) */
	public int state = 0;

	/** 第一奖励属性 ID */
	public short firstAttr;

	/** 第一奖励属性值 */
	public short firstAttrValue = -1;

	/** 第二奖励属性 ID */
	public short secondAttr;

	/** 第二奖励属性值 */
	public short secondAttrValue = -1;

	/** 额外物品 ID */
	public short extraItem;

	/**
	 * 任务构造函数.
	 */
	public Quest() {
		type = -1;
		// -0x8000 is the smallest short, so the >1 and >0 reward checks fail until real ids are
		// set.
		firstAttr = -0x8000;
		secondAttr = -0x8000;
		extraItem = -0x8000;
	}

	/**
	 * describe: 生成任务奖励描述文本
	 */
	public final String describe() {
		String result = "";

		if (firstAttr > 1) {
			result = result + attrNames[firstAttr - 1] + "+" + firstAttrValue;
		}

		if (secondAttr > 1) {
			// A two-space separator is added only when earlier text is present.
			if (result.length() > 1) {
				result = result + "  ";
			}
			result = result + attrNames[secondAttr - 1] + "+" + secondAttrValue;
		}

		if (extraItem > 0) {
			if (result.length() > 1) {
				result = result + "  ";
			}
			// Equip.itemNames is indexed by the item id itself, with no offset.
			result = result + Equip.itemNames[extraItem];
		}

		return result;
	}

	/**
	 * apply: 应用任务奖励, 修改玩家属性并添加奖励物品.
	 */
	public final void apply() {
		if (firstAttr > 1) {
			// The reward is added straight into the player's stat with no clamping here.
			Game.player.stats[attrIndexes[firstAttr - 1]] += firstAttrValue;
		}
		if (secondAttr > 1) {
			Game.player.stats[attrIndexes[secondAttr - 1]] += secondAttrValue;
		}
		if (extraItem > 0) {
			Game.player.addItemById(extraItem);
		}
	}

	/**
	 * getStatusText: 获取任务状态文本
	 */
	public final String getStatusText() {
		String result = "";
		// States 1 and 2 share a text; any other state gives an empty string.
		switch (state) {
			case 0:
				result = result + "\u65b0\u4efb\u52a1";
				break;
			case 1:
				result = result + "\u8fdb\u884c\u4e2d...";
				break;
			case 2:
				result = result + "\u8fdb\u884c\u4e2d...";
				break;
			case 99:
				result = result + "\u5b8c\u6210";
				break;
			case 100:
				result = result + "\u5df2\u56de\u590d";
				break;
		}

		return result;
	}
}
