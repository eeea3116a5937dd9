/**
 * The player's four skills: a table of rows per skill and level, and the saved progress.
 * Skill 3 costs rage instead of MP (Player takes a third of the maximum).
 */
public final class SkillData
{
	/**
	 * This is also the number of table rows per skill, used in the row index.
	 */
	public static final int MAX_LEVEL = 3;

	static final String[] names = {"旋风斧", "裂地斩", "雷霆一击", "狂怒斩"};

	private static final String[] texts = {
		"挥斧旋转，伤害身边的敌人。",
		"重斧劈地，震伤前方的敌人。",
		"聚集雷霆之力猛击一名敌人。",
		"以怒气爆发出毁灭性的一击。"
	};

	/**
	 * Row skill * 3 + level - 1. Columns: 0 skill, 1 level, 11 attack, 12 MP cost, 13 cooldown in
	 * seconds, 16 and 17 the progress that completes this level: 16 against stats[72 + skill],
	 * 17 the hits with the skill against stats[76 + skill]. The others are unused.
	 */
	private static final short[][] table = {
		{0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 30, 2, 0, 0, 3, 30},
		{0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 35, 2, 0, 0, 8, 80},
		{0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 90, 40, 2, 0, 0, 15, 150},
		{1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 40, 3, 0, 0, 3, 30},
		{1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 85, 45, 3, 0, 0, 8, 80},
		{1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 110, 50, 3, 0, 0, 15, 150},
		{2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 60, 4, 0, 0, 3, 30},
		{2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 110, 70, 4, 0, 0, 8, 80},
		{2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 140, 80, 4, 0, 0, 15, 150},
		{3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 120, 0, 5, 0, 0, 2, 10},
		{3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 160, 0, 5, 0, 0, 5, 30},
		{3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 0, 5, 0, 0, 10, 60}
	};

	/** Per skill {level}; level 0 would be locked. Saved and loaded whole by Player. */
	public static short[][] progress = {{1}, {1}, {1}, {1}};

	public static int getLevel(int skill)
	{
		return progress[skill][0];
	}

	public static boolean isUnlocked(int skill)
	{
		return progress[skill][0] > 0;
	}

	public static boolean isMaxLevel(int skill)
	{
		return progress[skill][0] >= MAX_LEVEL;
	}

	/** The hits with the skill have reached what completes its current level. */
	public static boolean isLevelReady(int skill)
	{
		// Only column 17 is compared, against stats[76 + skill]. A skill at its maximum level is
		// never ready.
		return !isMaxLevel(skill)
				&& Game.player.stats[76 + skill] >= getRequirement(skill, getLevel(skill), 17);
	}

	/** Column 16 or 17 of the row of level: the progress that completes it, never 0. */
	public static int getRequirement(int skill, int level, int column)
	{
		// Row is skill * 3 + level - 1: skill 2 at level 3 is row 8. Level must be 1 to 3. Level 0
		// reads the previous skill's last row, and for skill 0 it reads row -1.
		return table[skill * MAX_LEVEL + level - 1][column];
	}

	/** A column of the skill's row at its current level. */
	public static int getParam(int skill, int column)
	{
		// Needs an unlocked skill. A level of 0 reads the wrong row, as in getRequirement.
		return table[skill * MAX_LEVEL + getLevel(skill) - 1][column];
	}

	public static int getMpCost(byte skill)
	{
		return getParam(skill, 12);
	}

	public static String getDescription(int skill)
	{
		StringBuffer text = new StringBuffer().append(names[skill]).append("（")
				.append(getLevel(skill)).append("级）：").append(texts[skill]).append("攻击")
				.append(getParam(skill, 11));
		// Skill 3's MP column is 0, so its text names the rage cost instead of MP.
		if (skill == 3)
		{
			text.append("，消耗三分之一怒气");
		}
		else
		{
			text.append("，消耗精力").append(getMpCost((byte) skill));
		}
		return text.append("，冷却").append(getParam(skill, 13)).append("秒。").toString();
	}
}
