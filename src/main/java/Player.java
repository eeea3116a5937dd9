/*
 * Drives the player character: equipment ownership and the stats it sets, per-frame input and
 * state handling, attacks, levelling, drawing and save data. Each update lowers skill cooldowns,
 * regenerates, and reads keys into pendingAction and targetDirection. Then the base update runs,
 * and a handler picked by baseInfo[3] turns pendingAction into onEvent calls. playAnimation maps
 * row, phase and direction to a sequence through FRAME_TABLE. attackTargets hits other actors and
 * feeds rage in stats[62] and skill progress. saveState and loadState must read and write fields
 * in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player extends Combatant {
	// ── 状态标志位 ──
	public static final int FLAG_INVINCIBLE = 1 << Actor.FLAG_SHIFT;
	/**
	 * When set in baseInfo[2], update skips handleInput, so pendingAction stays -1 for that frame.
	 */
	public static final int FLAG_NO_INPUT = 1 << (Actor.FLAG_SHIFT + 1);
	/**
	 * Blocks attack starts in every state handler; useSkill also shows a message while it is set.
	 */
	public static final int FLAG_NO_ATTACK = 1 << (Actor.FLAG_SHIFT + 2);
	public static final int FLAG_EXTRA = 1 << (Actor.FLAG_SHIFT + 3);
	/**
	 * Reset to -1 each update before input is read: 1 walk, 2 run, 3 attack, 4 hold for a combo, 5
	 * to 8 skill attacks.
	 */
	private short pendingAction;
	/**
	 * When true, absorbExp doubles each enemy's experience.
	 */
	public static boolean doubleExp = false;
	/**
	 * Static and saved: while set, stand and arrive handlers drop every action except walking, and
	 * playAnimation leaves the current sequence alone.
	 */
	public static boolean frozen;
	/**
	 * Indexed by Equip.category: 0 armor, 1 weapon, 2 jewelry, matching the three owned lists
	 * below.
	 */
	public Equip[] slots = new Equip[3];
	/**
	 * Each owned list holds at most one item per itemId; addItem checks containsItem first.
	 */
	public Vector armorList = new Vector();
	public Vector weaponList = new Vector();
	public Vector jewelryList = new Vector();

	// ─ 动作帧表: 行为 baseInfo[3]，列为 (阶段 << 2) + baseInfo[15] ─
	public static final short[][] FRAME_TABLE = {
			{ 0, 0, 1, 2 },
			{ 0, 0, 1, 2 },
			{ 0, 0, 1, 2 },
			{ 3, 3, 4, 5, 3, 3, 3, 3 },
			{ 3, 3, 4, 5, 3, 3, 3, 3 },
			{ 9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 33, 33, 33, 33, 24, 24, 25,
					26, 27, 27, 28, 29, 30, 30, 31, 32 },
			{ 34, 34, 35, 36, 37, 37, 38, 39 },
			{ 0, 0, 1, 2 },
			{ 43, 43, 44, 45 },
			{ 6, 6, 7, 8 },
			{},
			{},
			{},
			{},
			{},
			{},
			{ 40, 40, 41, 42 },
			{ 50 },
	};

	/**
	 * useSkill only accepts skills with skillIdx / 4 equal to this value, so only skills 0 to 3
	 * pass.
	 */
	public final int getSkillCategory() {
		return 0;
	}

	/**
	 * Frame counters for the effect animation chosen by stats[61]; when advanceFrame leaves both
	 * at zero, the effect ends.
	 */
	private short[] effectCounters = new short[2];
	/**
	 * While true, onEvent rewrites events 0, 3 and 9 to 12, 13 and 14; rows 10 and 11 turn it on
	 * and off.
	 */
	private boolean alternateMode = false;
	/**
	 * Set in onArrive when pendingAction is 4; at the end of a row-5 animation it chains the next
	 * attackVariant. Every onEvent clears it.
	 */
	public boolean attackHold = false;
	public int rageLevel;
	public int comboMultiplier;
	public boolean comboPending;
	/**
	 * -1 when no skill is active. useSkill sets it, and the end of a row-5 attack clears it; while
	 * it is set, getAttack and skill progress use it.
	 */
	private int currentSkill = -1;
	/**
	 * Afterimage ring of three entries of five shorts: sequence, counters[0], x, y, direction. An
	 * entry with -1 at its start is empty.
	 */
	private short[] effectRing = new short[3 * 5];
	/**
	 * Offset of the next entry to write; it steps by 5 and wraps to 0 at 15.
	 */
	private byte ringIndex;
	private byte ringCount;

	public final int getCriticalChance() {
		// stats[54] is also raised and lowered by slot bonuses, through slotBonuses[slot][4].
		return stats[54] + stats[81];
	}

	public Player() {
		actionFrames = FRAME_TABLE;
	}

	// ── 金币 ──
	public final boolean addGold(int delta) {
		// Clamps the new total into 0..999999. For example, 999990 + 20 gives 999999 and 5 - 10
		// gives 0; the result is always true.
		int gold = getGold();
		int next = gold + delta;
		if (next > 999999)
			next = 999999;
		else if (next < 0)
			next = 0;
		stats[10] = next;
		return true;
	}

	public final int getGold() {
		return stats[10];
	}

	public final void equipById(int id) {
		// A new Equip instance is built from the id each time.
		Equip item = Equip.produceEquip(id);
		equip(item);
	}

	// ── 装备管理 ──
	public final void equip(Equip item) {
		// Records the item id in stats[46], stats[47] or stats[48] by category.
		switch (item.category) {
		case 0:
			stats[46] = item.itemId;
			break;
		case 1:
			stats[47] = item.itemId;
			break;
		case 2:
			stats[48] = item.itemId;
			break;
		}

		// The category's stat entries are overwritten, not added to, so equipping a second item of
		// the same category replaces the first item's values.
		for (int i = 0; i < Equip.typeStatIndices[item.category].length; i++) {
			int statIdx = Equip.typeStatIndices[item.category][i];
			stats[Equip.statIds[statIdx]] = item.getStat(statIdx);
		}
		slots[item.category] = item;
		// Owning is separate from wearing: the item joins its list unless an item with the same id
		// is already there.
		addItem(item);
	}

	public final void addItemById(int id) {
		Equip item = Equip.produceEquip(id);
		addItem(item);
	}

	public final void addItem(Equip item) {
		// Compares by itemId, so a different instance with the same id counts as owned and is not
		// added.
		if (containsItem(item)) {
			return;
		}
		switch (item.category) {
		case 0:
			armorList.addElement(item);
			return;
		case 1:
			weaponList.addElement(item);
			return;
		case 2:
			jewelryList.addElement(item);
			return;
		}
	}

	public final boolean containsItem(Equip item) {
		Vector list = this.listForKind(item);
		for (Enumeration items = list.elements(); items.hasMoreElements();) {
			Equip owned = (Equip) items.nextElement();
			if (owned.itemId == item.itemId) {
				return true;
			}
		}
		return false;
	}

	public final Vector listForKind(Equip item) {
		// Stays null for a category outside 0..2.
		Vector list = null;
		switch (item.category) {
		case 0:
			list = this.armorList;
			break;
		case 1:
			list = this.weaponList;
			break;
		case 2:
			list = this.jewelryList;
		}

		return list;
	}

	// ── 每帧更新 ──
	public final void tick() {
		tickCount++;

		// Regenerates every 16th call: stats[52] HP and stats[53] MP, both 0 after init.
		if (tickCount % 16 == 0) {
			restoreHp(stats[52]);
			restoreMp(stats[53]);
		}

	}

	public final short getOwnStatusDuration(int status) {
		// The status selects stats[24 + status]; level 0 means none, and level n reads entry n-1.
		int level = stats[status + 24];
		if (level > 0) {
			return EffectSpawner.playerStatusTable[status][level - 1][1];
		} else {
			return 0;
		}
	}

	/**
	 * Uses the same level lookup as getOwnStatusDuration but reads column 0 of the entry.
	 */
	public final short getOwnStatusIntensity(int status) {
		int level = stats[status + 24];
		if (level > 0) {
			return EffectSpawner.playerStatusTable[status][level - 1][0];
		} else {
			return 0;
		}
	}

	// ── 初始化：重置属性 + 装备初始装备 ──
	public final void init() {
		// A fresh 90-entry stats array replaces any previous values, so all stats not set below
		// start at 0.
		stats = new int[90];
		super.init();
		stats[14] = baseInfo[16];
		stats[55] = baseInfo[19];
		stats[9] = 0;
		stats[1] = baseInfo[17];
		stats[2] = baseInfo[18];
		stats[49] = -1;
		stats[50] = -1;
		stats[51] = -1;
		stats[52] = 0;
		stats[53] = 0;
		stats[59] = 100;
		stats[24] = 0;
		stats[25] = 0;
		stats[26] = 0;
		stats[30] = 0;
		stats[31] = 0;
		stats[32] = 0;
		stats[27] = 0;
		stats[28] = 0;
		stats[29] = 0;
		stats[35] = 0;
		stats[33] = 0;
		stats[34] = 0;
		stats[62] = 100;
		stats[63] = 100;
		stats[67] = stats[69] = 3;
		stats[80] = 0;
		// Level 1 seeds the base HP, MP and growth stats before the starting items overwrite their
		// own stat entries.
		setLevel(1);
		// Starting item ids for armor, weapon and jewelry; equip writes the same ids back into
		// these entries.
		stats[46] = 0;
		stats[47] = 10;
		stats[48] = 20;
		this.equipById(stats[46]);
		this.equipById(stats[47]);
		this.equipById(stats[48]);
		// Marks all three afterimage entries empty so no stale trail is drawn.
		clearEffectRing();
		stats[56] = baseInfo[20];
		stats[57] = 0;
		stats[58] = 15;
		stats[60] = 0;
		// -1 means no pending effect animation for paint to play.
		stats[61] = -1;
	}

	public final void loadRunDistance() {
		runDistance = Actor3.getRange(baseInfo[6], 6);
	}

	public final void setPendingEffect(int effectIdx) {
		// paint plays this effect until its counters return to zero, then resets stats[61] to -1.
		stats[61] = effectIdx;
	}

	// ── 绘制 ──
	public final Animation paint(Graphics g, int x, int y) {
		// Drawing order: the pending effect, then afterimages, then the body; slot effects go
		// under the body while invincible and over it otherwise.
		Animation sprite;
		if (stats[61] >= 0) {
			sprite = Resources.animations[0];
			sprite.advanceFrame((short) stats[61], this.effectCounters);
			if (this.effectCounters[0] == 0 && this.effectCounters[1] == 0) {
				stats[61] = -1;
			} else {
				sprite.drawFramesAt(g, stats[61], this.effectCounters[0], x, y, false);
			}
		}

		// Afterimage mode is stats[57] == 2; endSlotEffect sets it back to 0.
		if (stats[57] == 2) {
			// 残影：每帧把当前帧与位置写入环形缓冲，再逐个绘制
			++this.ringCount;
			this.effectRing[this.ringIndex + 0] = baseInfo[7];
			this.effectRing[this.ringIndex + 1] = super.counters[0];
			this.effectRing[this.ringIndex + 2] = baseInfo[8];
			this.effectRing[this.ringIndex + 3] = baseInfo[9];
			this.effectRing[this.ringIndex + 4] = baseInfo[15];
			// With 15 entries, offsets run 0, 5, 10 and then wrap to 0.
			this.ringIndex = (byte) (this.ringIndex + 5);
			if (this.ringIndex == this.effectRing.length) {
				this.ringIndex = 0;
			}

			// All stored entries are drawn, converted from world to screen with the camera offset;
			// true is passed when the stored direction is 1.
			for (int i = 0; i < this.effectRing.length; i += 5) {
				if (this.effectRing[i] != -1) {
					Resources.animations[baseInfo[6]].drawFrames(g,
							this.effectRing[i + 0], this.effectRing[i + 1],
							this.effectRing[i + 2] - Camera.getX(),
							this.effectRing[i + 3] - Camera.getY(),
							this.effectRing[i + 4] == 1,
							super.spriteFlags);
				}
			}
		}

		if (hasFlag(FLAG_INVINCIBLE)) {
			this.drawSlots(g, x, y);
		}

		sprite = super.paint(g, x, y);
		if (!hasFlag(FLAG_INVINCIBLE)) {
			this.drawSlots(g, x, y);
		}

		return sprite;
	}

	// ── 受击敌人攻击 ──
	public final boolean takeHit(Combatant enemy) {
		// In row 5, attackVariant values 5 to 8 are skill attacks, during which incoming hits are ignored
		// and report no contact.
		if (baseInfo[3] == 5 && (attackVariant == 5 || attackVariant == 6 || attackVariant == 7 || attackVariant == 8)) {
			return false;
		} else {
			// Only these rows can be hit; every other row reports no contact.
			switch (baseInfo[3]) {
			case 0:
			case 2:
			case 3:
			case 5:
			case 9:
			case 12:
			case 13:
			case 14:
				// An invincible player takes no damage and gets no knockback, yet still gains rage
				// and returns true.
				if ((baseInfo[2] & FLAG_INVINCIBLE) != FLAG_INVINCIBLE) {
					calcDamage(enemy.getAttack(), this.getDefense(), enemy);
					if (hasFlag(Actor.FLAG_DEAD)) {
						onEvent((short) 8);
					} else {
						// Facing and knockback come from the enemy, so the reaction points away
						// from the attacker.
						super.hitDirection = enemy.baseInfo[15];
						knockBackKind = (byte) enemy.getKnockBackKind();
						setKnockBackFrom(enemy, knockBackKind);
						this.onEvent((short) 6);
						this.registerAttacker(enemy);
					}
				}

				// Rage grows by one per contact, capped at stats[63].
				if (stats[62] < stats[63]) {
					stats[62]++;
				}

				return true;
			default:
				return false;
			}
		}
	}

	public final boolean takeBulletHit(Bullet bullet) {
		// The accepted rows match the hittable cases of takeHit: 0, 2, 3, 5, 9, 12, 13 and 14.
		if (baseInfo[3] != 0 && baseInfo[3] != 12 && baseInfo[3] != 3 && baseInfo[3] != 13 && baseInfo[3] != 14 && baseInfo[3] != 9
				&& baseInfo[3] != 2 && baseInfo[3] != 5) {
			return false;
		} else {
			// A global switch that rejects every bullet even in a hittable row.
			if (Game.bulletsDisabled) {
				return false;
			}
			return super.takeBulletHit(bullet);
		}
	}

	public final void onEvent(short eventId) {
		if (this.alternateMode) {
			switch (eventId) {
			case 0:
				eventId = 12;
				break;
			case 3:
				eventId = 13;
				break;
			case 9:
				eventId = 14;
				break;
			}
		}

		// A run (event 9) takes its destination from the current position, direction and run
		// distance before the state changes.
		if (eventId == 9) {
			this.loadRunDistance();
			// The destination is runDistance ahead along baseInfo[15] from position (baseInfo[8],
			// baseInfo[9]); handleRun then steps towards it.
			int[] point = Actor3.offsetPoint(baseInfo[15], baseInfo[8], baseInfo[9], this.runDistance);
			this.targetX = point[0];
			this.targetY = point[1];
		}

		// Event 8 (death) keeps event 50; every other event clears it.
		if (eventId != 8) {
			clearEvent((short) 50);
		}

		super.onEvent(eventId);
		// Any state change drops a held combo request and resets hit.
		this.attackHold = false;
		this.hit = true;
	}

	public final void playAnimation() {
		// The phase picks a block of four columns: attackVariant in row 5 and hitKind in row 6.
		int phase = 0;
		switch (baseInfo[3]) {
		case 5:
			phase = attackVariant;
			break;
		case 6:
			phase = hitKind;
			break;
		case 15:
			phase = rageLevel;
		}

		// an empty row (10 to 15) has no sequence to pick, so the current one stays
		if (!frozen && FRAME_TABLE[baseInfo[3]].length > 0) {
			// Rows 3 and 4 keep directions 4 to 7; every other row folds 4/6 to 0 and 5/7 to 1 so a
			// direction picked for those rows still fits a four-wide row.
			if (baseInfo[3] == 3 || baseInfo[3] == 4) {
			} else if (baseInfo[15] == 4 || baseInfo[15] == 6) {
				baseInfo[15] = 0;
			} else if (baseInfo[15] == 5 || baseInfo[15] == 7) {
				baseInfo[15] = 1;
			}

			int length = FRAME_TABLE[baseInfo[3]].length;
			if (baseInfo[15] < 0) {
				baseInfo[15] = 0;
			} else {
				// Wraps the direction into the row length; for row 5 (36 entries) a value of 40
				// becomes 4.
				baseInfo[15] = (short) (baseInfo[15] >= length ? baseInfo[15] % length : baseInfo[15]);
			}

			if (baseInfo[3] < 0) {
				this.setSequence(baseInfo[7]);
			} else {
				// Column is (phase << 2) + baseInfo[15]: with baseInfo[3] == 5, attackVariant 2 and
				// direction 1, the index is 9. Rows shorter than that index throw, so phase values must stay
				// within the row's length / 4.
				this.setSequence(FRAME_TABLE[baseInfo[3]][(phase << 2) + baseInfo[15]]);
			}
		}
	}

	// ── 状态机更新 ──
	public final boolean update() {
		// Cooldowns count down once per update, even while the player is dead.
		for (int i = 0; i < skillCooldowns.length; i++) {
			if (skillCooldowns[i] > 0) {
				--skillCooldowns[i];
			}
		}

		if (!hasFlag(Actor.FLAG_DEAD) && !hasFlag(Actor.FLAG_REMOVED)) {
			tick();
			pendingAction = -1;
			// Input is read only in play state, without FLAG_NO_INPUT, without event 17 and with
			// statusActive[2] false.
			if (Game.state == Game.playState && (baseInfo[2] & FLAG_NO_INPUT) != FLAG_NO_INPUT && !hasEvent((short) 17)
					&& !statusActive[2]) {
				handleInput();
			}
		}

		// Player input is read before the base update so that pendingAction and targetDirection are
		// set when the state handlers below run.
		if (super.update())
			return true;

		// The row picks the handler; run, mode-switch and stand rows return true, and the others
		// fall through to false.
		switch (baseInfo[3]) {
		case 9:
		case 14:
			handleRun();
			return true;
		case 10:
			enableAltMode();
			return true;
		case 11:
			disableAltMode();
			return true;
		case 0:
		case 12:
			handleStand();
			return true;
		case 3:
		case 13:
			handleWalk();
			break;
		case 16:
			handleWaitEnd();
			break;
		case 17:
			handleLevelUp();
			break;
		}
		return false;
	}

	public final void computeSpeed() {
		super.computeSpeed();
		if (stats[14] > 0 && diagonalStep < 0) {
			// The diagonal step is speed scaled by 1000/1414, about 1/sqrt(2); speed 10 gives 7.
			diagonalStep = ((stats[14] * 1000) / 1414);
		}
	}

	// ── 各状态处理 ──

	public final void handleLevelUp() {
		// Level-up, wait-end and mode rows all hold until their animation ends, then return to
		// standing with event 0.
		if (isAnimationDone()) {
			onEvent((short) 0);
		}
	}

	public final void enableAltMode() {
		if (isAnimationDone()) {
			this.alternateMode = true;
			this.onEvent((short) 0);
		}
	}

	public final void disableAltMode() {
		if (isAnimationDone()) {
			this.alternateMode = false;
			this.onEvent((short) 0);
		}
	}

	public final void onReset() {
		if (isAnimationDone()) {
			// A finished death animation enables stage effect 32 and switches the game to state 5;
			// the sprite resumes either way.
			if (hasFlag(Actor.FLAG_DEAD)) {
				Stage.enableEffect(32);
				Game.setState(5);
			}

			getCurrentSprite().resume();
		}
	}

	public final void handleStand() {
		if (targetDirection != -1 && baseInfo[15] != targetDirection) {
			setDirection(targetDirection);
		}
		// While frozen, only walk (1) and attack (3) survive. Attack still checks frozen below, so
		// only walking takes effect.
		if (frozen && this.pendingAction != 1 && this.pendingAction != 3) {
			this.pendingAction = -1;
		}
		// Walk is event 3 and run is event 9. Attack and skill actions use event 5, with
		// attackVariant equal to pendingAction for 5 to 8 and 0 for a plain attack. Hold (4) does
		// nothing here.
		switch (this.pendingAction) {
		case 1:
			this.onEvent((short) 3);
			break;
		case 2:
			this.onEvent((short) 9);
			break;
		case 3:
			if (!hasFlag(FLAG_NO_ATTACK) && !frozen) {
				this.attackVariant = 0;
				this.onEvent((short) 5);
			}
			break;
		case 4:
		default:
			break;
		case 5:
			if (!hasFlag(FLAG_NO_ATTACK) && !frozen) {
				this.attackVariant = 5;
				this.onEvent((short) 5);
			}
			break;
		case 6:
			if (!hasFlag(FLAG_NO_ATTACK) && !frozen) {
				this.attackVariant = 6;
				this.onEvent((short) 5);
			}
			break;
		case 7:
			if (!hasFlag(FLAG_NO_ATTACK) && !frozen) {
				this.attackVariant = 7;
				this.onEvent((short) 5);
			}
			break;
		case 8:
			if (!hasFlag(FLAG_NO_ATTACK) && !frozen) {
				this.attackVariant = 8;
				this.onEvent((short) 5);
			}
		}
	}

	public final void handleWalk() {
		switch (this.pendingAction) {
		// No movement key held ends the walk by returning to stand.
		case -1:
			this.onEvent((short) 0);
			break;
		case 3:
			if (!hasFlag(FLAG_NO_ATTACK)) {
				this.attackVariant = 0;
				this.onEvent((short) 5);
			}
		}

		// The event above may have left the walk row, so movement only continues while the row is
		// still 3 or 13.
		if (baseInfo[3] == 3 || baseInfo[3] == 13) {
			if (targetDirection != -1 && baseInfo[15] != targetDirection) {
				setDirection(targetDirection);
			}
			moveInDirection(targetDirection);
		}

	}

	public final void handleRun() {
		++this.actionTicks;
		switch (this.pendingAction) {
		case 3:
			if (!hasFlag(FLAG_NO_ATTACK)) {
				this.attackVariant = 0;
				this.onEvent((short) 5);
			}
		}

		if (targetDirection != -1 && baseInfo[15] != targetDirection) {
			setDirection(this.targetDirection);
		}

		// The run continues while keys are held and stops only when no action is pending and the
		// animation has ended.
		if (this.pendingAction == -1 && this.isAnimationDone()) {
			this.onEvent((short) 0);
		}

		// On attack frames the run moves towards targetX and targetY; if the frame still attacks
		// after the step, hit records whether anything was struck.
		if (this.isAttackFrame()) {
			stepTowards(baseInfo[15], getFrameStep(), this.targetX, this.targetY);
			if (this.isAttackFrame()) {
				this.hit = this.attackTargets() > 0;
			}
		}

	}

	public final void onArrive() {
		++this.actionTicks;
		// While frozen, hold and skill requests are dropped.
		if (frozen) {
			this.pendingAction = -1;
		}

		if (this.pendingAction == 4 && !hasFlag(FLAG_NO_ATTACK)) {
			this.attackHold = true;
		}

		// A skill request starts a new attack at once and skips the rest of this arrival.
		switch (this.pendingAction) {
		case 5:
			if (!hasFlag(FLAG_NO_ATTACK) && !frozen) {
				this.attackVariant = 5;
				this.onEvent((short) 5);
				return;
			}
			break;
		case 6:
			if (!hasFlag(FLAG_NO_ATTACK) && !frozen) {
				this.attackVariant = 6;
				this.onEvent((short) 5);
				return;
			}
			break;
		case 7:
			if (!hasFlag(FLAG_NO_ATTACK) && !frozen) {
				this.attackVariant = 7;
				this.onEvent((short) 5);
				return;
			}
			break;
		case 8:
			if (!hasFlag(FLAG_NO_ATTACK) && !frozen) {
				this.attackVariant = 8;
				this.onEvent((short) 5);
				return;
			}
		}

		if (!this.hit && getTickGain() > 0) {
			// A hit that misses adds getTickGain to counters[1].
			super.counters[1] = (short) (super.counters[1] + getTickGain());
		}

		// On attack frames the player steps forward and then strikes, as in handleRun.
		if (this.isAttackFrame()) {
			stepForward();
			if (this.isAttackFrame()) {
				this.hit = this.attackTargets() > 0;
			}
		}

		if (baseInfo[3] == 5) {
			if (this.isAnimationDone()) {
				// Holding attack in row 5 advances attackVariant to chain the next stage of the combo.
				if (this.attackHold) {
					++this.attackVariant;
					this.onEvent((short) 5);
				} else {
					this.hit = true;
					if (this.comboPending) {
						this.comboPending = false;
					}

					// After skill 6 ends, the facing is set from the player's level.
					if (currentSkill == 6) {
						setDirection(getLevel());
					}

					// Clearing the skill returns getAttack to stats[15] + stats[17].
					this.currentSkill = -1;
					this.onEvent((short) 0);
				}
			}
			// The base arrival logic runs only for the attack row.
			super.onArrive();
		}

	}

	public final void onFinish() {
		// Kind 2 pushes the player back until blocked; other kinds move by the frame's step.
		switch (knockBackKind) {
		case 2:
			knockBackUntilBlocked();
			break;
		default:
			moveByFrameStep();
			break;
		}
		if (isAnimationDone()) {
			// A plain hit returns to stand; any other hitKind goes through event 16, the row
			// handleWaitEnd finishes.
			if (hitKind == 0) {
				onEvent((short) 0);
			} else {
				onEvent((short) 16);
			}

			hitKind = 0;
			attackVariant = 0;
		}
	}

	public final void handleWaitEnd() {
		if (isAnimationDone()) {
			onEvent((short) 0);
		}
	}

	public final int checkLevelUp() {
		// Returns -1 when no level was gained, otherwise the level after the last pass.
		short level = -1;
		// Repeats while experience covers the requirement. For example, at level 1 with 40 exp:
		// needed 15 leaves 25 at level 2, needed 20 leaves 5 at level 3, and 5 < 25 stops the
		// loop, returning 3.
		while (this.stats[9] >= this.stats[44] && this.stats[44] > 0) {
			this.stats[9] -= this.stats[44];
			level = (short) this.stats[8];
			if (level < 45) {
				++level;
				this.addFloatText(0, "升至" + level + "级");
			} else {
				this.addFloatText(0, "已升至最高45等级");
			}

			setLevel(level);
			if (baseInfo[3] != 17) {
				onEvent((short) 17);
			}

			// Counts once per pass, including passes at the cap.
			++this.stats[45];
		}

		return level;
	}

	// ── 设置等级成长 ──
	public final void setLevel(int level) {
		stats[8] = level;
		// Level 1 seeds base HP and MP values so getMaxHp and getMaxMp have a starting point.
		if (level == 1) {
			stats[5] = 1000;
			stats[4] = 1000;
			stats[7] = 500;
			stats[6] = 500;
			stats[12] = 0;
			stats[13] = 0;
			stats[54] = 5;
		}
		// HP and MP are refilled to their maximums on every level set.
		stats[4] = getMaxHp();
		stats[6] = getMaxMp();
		// Linear growth: level 5 gives stats[15] = 38, stats[16] = 20 and a requirement stats[44]
		// = 35.
		stats[15] = 30 + (level - 1) * 2;
		stats[16] = 12 + (level - 1) * 2;
		stats[44] = 10 + level * 5;
	}

	// ── 统计受击数 ──
	public final int attackTargets() {
		short[] rect = getRect();
		int hitCount = 0;
		for (int i = 0; i < Game.actorCount; i++) {
			Actor actor = Game.actors[Game.actorOrder[i]];
			// Targets must be hittable, have bit 0 of their type flags set, and be neither dead
			// nor removed.
			if (actor != null && actor.hasFlag(Actor.FLAG_HITTABLE) && (Game.typeFlags[actor.baseInfo[0]] & 1) == 1
					&& !actor.hasFlag(Actor.FLAG_DEAD) && !actor.hasFlag(Actor.FLAG_REMOVED)) {
				short[] box = actor.boundingBox();
				// A box with zero width or height is treated as absent.
				boolean valid = box[0] != box[2] && box[1] != box[3];
				// Only actors whose position lies inside the camera view can be struck.
				if (valid && Collision.intersects(rect, box)
						&& Collision.contains(actor.getX(), actor.getY(), Camera.viewRect)) {
					if (((Combatant) actor).takeHit(this)) {
						hitCount++;
						// A kill adds 5 rage, capped at stats[63].
						if (actor.hasFlag(Actor.FLAG_DEAD)) {
							stats[62] += 5;
							stats[62] = Math.min(stats[62], stats[63]);
						}
					}
				}
			}
		}
		if (hitCount > 0) {
			// One extra rage point per attack that connects, whatever the number of targets.
			if (stats[62] < stats[63]) {
				stats[62]++;
			}

			// 命中次数累计为当前技能的熟练度，上限为下一级所需值
			if (currentSkill >= 0 && !SkillData.isMaxLevel(currentSkill)) {
				int needed = SkillData.getRequirement(currentSkill, SkillData.getLevel(currentSkill) + 1, 17);
				int progressStat = 76 + currentSkill;
				// Progress grows by the full hit count while below the requirement and can pass it
				// once. For example, needed 10 with progress 9 and 3 hits gives 12, and the next
				// hit sets it to 10.
				if (stats[progressStat] < needed) {
					stats[progressStat] += hitCount;
				} else {
					stats[progressStat] = needed;
				}
			}
		}

		return hitCount;
	}

	// ── 输入处理 ──
	public final void handleInput() {
		// Both outputs start cleared, so a frame with no key press leaves the player idle.
		pendingAction = -1;
		targetDirection = -1;
		int keySkill = findKeySkill();
		switch (baseInfo[3]) {
		case 0:
		case 12:
			// Mask 16384 attacks in the current facing; a repeated direction key runs, and a held
			// one walks.
			if (KeyInput.isPressed(16384) || KeyInput.isHeld(16384)) {
				pendingAction = 3;
				targetDirection = baseInfo[15];
			} else if (KeyInput.isRepeated(1)) {
				pendingAction = 2;
				targetDirection = 2;
			} else if (KeyInput.isRepeated(2)) {
				pendingAction = 2;
				targetDirection = 3;
			} else if (KeyInput.isRepeated(4)) {
				pendingAction = 2;
				targetDirection = 0;
			} else if (KeyInput.isRepeated(8)) {
				pendingAction = 2;
				targetDirection = 1;
			} else if (KeyInput.isHeld(1)) {
				// In alternate stand (row 12) holding a direction runs instead of walking.
				if (baseInfo[3] == 12) {
					pendingAction = 2;
					targetDirection = 2;
				} else {
					pendingAction = 1;
					targetDirection = 2;
				}
			} else if (KeyInput.isHeld(2)) {
				if (baseInfo[3] == 12) {
					pendingAction = 2;
					targetDirection = 3;
				} else {
					pendingAction = 1;
					targetDirection = 3;
				}
			} else if (KeyInput.isHeld(4)) {
				if (baseInfo[3] == 12) {
					pendingAction = 2;
					targetDirection = 0;
				} else {
					pendingAction = 1;
					targetDirection = 0;
				}
			} else if (KeyInput.isHeld(8)) {
				if (baseInfo[3] == 12) {
					pendingAction = 2;
					targetDirection = 1;
				} else {
					pendingAction = 1;
					targetDirection = 1;
				}
			}
			// A skill key is applied after movement, so useSkill can replace the pending action.
			if (keySkill >= 0) {
				useSkill(keySkill);
			}
			break;
		case 3:
		case 13:
			if (KeyInput.isPressed(128) || KeyInput.isPressed(16384)) {
				pendingAction = 3;
				targetDirection = baseInfo[15];
			} else if (keySkill >= 0) {
				useSkill(keySkill);
			} else {
				handleMoveInput();
			}
			break;
		case 5:
			// Holding attack during variants 0 to 3 requests a combo continuation that onArrive
			// picks up.
			if ((KeyInput.isHeld(16384) || KeyInput.isPressed(16384))
					&& (attackVariant == 0 || attackVariant == 1 || attackVariant == 2 || attackVariant == 3)) {
				pendingAction = 4;
				targetDirection = baseInfo[15];
			}
			if (attackVariant == 0 || attackVariant == 1 || attackVariant == 2 || attackVariant == 3 || attackVariant == 4) {
				if (keySkill >= 0) {
					useSkill(keySkill);
				} else {
					handleMoveInput();
				}
				// Turning in row 5 must not reset counters[0] and counters[1], which setDirection
				// may change, so they are saved and restored around the call.
				if (baseInfo[15] != targetDirection && targetDirection != -1) {
					short savedSecond = super.counters[1];
					short savedFirst = super.counters[0];
					setDirection(targetDirection);
					super.counters[1] = savedSecond;
					super.counters[0] = savedFirst;
				}
			}
			if (attackVariant == 5) {
				// Variant 5 moves the player directly by stats[14] along one axis, with keys
				// checked in the order 1, 2, 4, 8.
				short x = baseInfo[8];
				short y = baseInfo[9];
				if (KeyInput.isHeld(1)) {
					y = (short) (baseInfo[9] - stats[14]);
				} else if (KeyInput.isHeld(2)) {
					y = (short) (baseInfo[9] + stats[14]);
				} else if (KeyInput.isHeld(4)) {
					x = (short) (baseInfo[8] - stats[14]);
				} else if (KeyInput.isHeld(8)) {
					x = (short) (baseInfo[8] + stats[14]);
				}
				// Free movement in attackVariant 5 is applied only onto tile 0.
				if (TileMap.getTileAt(x, y) == 0)
					this.setPosition(x, y);
			}
			break;
		}
		// Mask 16 toggles Game.viewMode between 0 and 1 and shows the info display in mode 1.
		if (KeyInput.isPressed(16)) {
			Game.viewMode++;
			if (Game.viewMode > 1) {
				Game.viewMode = 0;
			}
			switch (Game.viewMode) {
			case 0:
				Game.showInfo = false;
				break;
			case 1:
				Game.showInfo = true;
			}
		}
	}

	private void handleMoveInput() {
		// Key pairs give the diagonals 4 to 7; playAnimation folds these to 0 or 1 outside rows 3
		// and 4.
		if (KeyInput.isHeld(1) && KeyInput.isHeld(4)) {
			pendingAction = 1;
			targetDirection = 4;
		} else if (KeyInput.isHeld(1) && KeyInput.isHeld(8)) {
			pendingAction = 1;
			targetDirection = 5;
		} else if (KeyInput.isHeld(2) && KeyInput.isHeld(4)) {
			pendingAction = 1;
			targetDirection = 6;
		} else if (KeyInput.isHeld(2) && KeyInput.isHeld(8)) {
			pendingAction = 1;
			targetDirection = 7;
		} else if (KeyInput.isHeld(1)) {
			pendingAction = 1;
			targetDirection = 2;
		} else if (KeyInput.isHeld(2)) {
			pendingAction = 1;
			targetDirection = 3;
		} else if (KeyInput.isHeld(4)) {
			pendingAction = 1;
			targetDirection = 0;
		} else if (KeyInput.isHeld(8)) {
			pendingAction = 1;
			targetDirection = 1;
		}
	}

	public final void clearSkillState(int skillIdx) {
		// Zeros both per-skill entries, including the progress that attackTargets fills.
		stats[72 + skillIdx] = 0;
		stats[76 + skillIdx] = 0;
	}

	// ── 使用技能 ──
	private void useSkill(int skillIdx) {
		// Locked skills are ignored silently.
		if (!SkillData.isUnlocked(skillIdx)) {
			return;
		}
		if (hasFlag(FLAG_NO_ATTACK)) {
			addFloatText(-1, "当前地图不能攻击");
		}
		if (!hasFlag(FLAG_NO_ATTACK)) {
			// Checks in order: cooldown, skill category, rage for skill 3 (at least a third of
			// stats[63]), then MP for other skills.
			if (skillCooldowns[skillIdx] > 0) {
				addFloatText(-1, "技能未就绪");
			} else if (skillIdx / 4 != getSkillCategory()) {
				addFloatText(-1, "当前不能使用这个技能");
			} else if (skillIdx == 3 && stats[62] < stats[63] / 3) {
				addFloatText(0, "怒气不足");
			} else if (skillIdx != 3 && stats[6] < SkillData.getMpCost((byte) skillIdx)) {
				addFloatText(0, "魔法不足");
			} else {
				currentSkill = skillIdx;
				// Param 13 is in seconds and is turned into frames. For example, 2 seconds with
				// frameMillis 50 gives 2 * 20 = 40.
				this.cooldown = (short) (SkillData.getParam(skillIdx, 13) * (1000L / Game.frameMillis));
				targetDirection = baseInfo[15];
				// Skills 0, 1 and 2 become attack variants 6, 7 and 8 and cost MP; skill 3 becomes
				// variant 5 and costs a third of max rage, 33 when stats[63] is 100.
				switch (skillIdx) {
				case 0:
					pendingAction = 6;
					stats[6] -= SkillData.getMpCost((byte) skillIdx);
					break;
				case 1:
					pendingAction = 7;
					stats[6] -= SkillData.getMpCost((byte) skillIdx);
					break;
				case 2:
					pendingAction = 8;
					stats[6] -= SkillData.getMpCost((byte) skillIdx);
					break;
				case 3:
					pendingAction = 5;
					stats[62] -= stats[63] / 3;
					break;
				default:
					break;
				}
				skillCooldowns[skillIdx] = cooldown;
			}
		}
		onEvent((short) 5);
	}

	// ── 战斗事件 ──
	public final void absorbExp(Actor enemy) {
		int exp = enemy.stats[9];
		// Doubling is a left shift by one.
		if (doubleExp)
			exp <<= 1;
		stats[9] += exp;
		checkLevelUp();
	}

	// ── 存档 ──

	public final void saveState(DataOutputStream out) throws Exception {
		// Field order here must match loadState exactly; static data such as SkillData.progress
		// and frozen is saved too.
		Collision.writeShorts(baseInfo, out);
		Collision.writeInts(stats, out);
		out.writeInt(tickCount);
		this.saveList(armorList, out);
		this.saveList(weaponList, out);
		this.saveList(jewelryList, out);
		this.saveArray(slots, out);
		Collision.writeShortMatrix(SkillData.progress, out);
		Collision.writeShortMatrix(slotCounters, out);
		Collision.writeShorts(slotTimers, out);
		Collision.writeShorts(slotCooldowns, out);
		Collision.writeShortMatrix(slotBonuses, out);
		Collision.writeInts(skillCooldowns, out);
		out.writeBoolean(frozen);
	}

	public final void loadState(DataInputStream in) throws Exception {
		// baseInfo and stats are replaced by the arrays read, not copied into.
		this.baseInfo = Collision.readShorts(in);
		this.stats = Collision.readInts(in);
		this.tickCount = in.readInt();
		// loadList appends without clearing, so the lists must be empty beforehand. They load
		// before slots so equip finds each slot item already owned.
		this.loadList(this.armorList, in);
		this.loadList(this.weaponList, in);
		this.loadList(this.jewelryList, in);
		this.loadArray(this.slots, in);
		SkillData.progress = Collision.readShortMatrix(in);
		this.slotCounters = Collision.readShortMatrix(in);
		this.slotTimers = Collision.readShorts(in);
		this.slotCooldowns = Collision.readShorts(in);
		this.slotBonuses = Collision.readShortMatrix(in);
		this.skillCooldowns = Collision.readInts(in);
		frozen = in.readBoolean();
	}

	public final void saveList(Vector list, DataOutputStream out) throws Exception {
		Object item = null;
		// Each element is a tag byte: 0 null, 1 EffectSpawner, 2 Equip, followed by its id and the
		// object's own data.
		out.writeInt(list.size());

		for (int i = 0; i < list.size(); ++i) {
			item = list.elementAt(i);
			if (item != null) {
				if (item instanceof EffectSpawner) {
					out.writeByte(1);
					out.writeShort(((EffectSpawner) item).id);
					((EffectSpawner) item).save(out);
				} else if (item instanceof Equip) {
					out.writeByte(2);
					out.writeShort(((Equip) item).itemId);
					((Equip) item).save(out);
				}
			} else {
				out.writeByte(0);
			}
		}
	}

	public final void loadList(Vector list, DataInputStream in) throws Exception {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			// A tag 0 reads nothing and adds nothing, so a saved null is dropped.
			switch (in.readByte()) {
			case 1:
				EffectSpawner spawner = EffectSpawner.create(in.readShort());
				spawner.load(in);
				list.addElement(spawner);
				break;
			case 2:
				Equip item = Equip.produceEquip(in.readShort());
				item.load(in);
				list.addElement(item);
				break;
			}
		}

	}

	public final void saveArray(Object[] arr, DataOutputStream out) throws Exception {
		Object item = null;

		for (int i = 0; i < arr.length; ++i) {
			item = arr[i];
			if (item != null) {
				if (item instanceof EffectSpawner) {
					out.writeByte(1);
					out.writeShort(((EffectSpawner) item).id);
					((EffectSpawner) item).save(out);
				} else if (item instanceof Equip) {
					out.writeByte(2);
					out.writeShort(((Equip) item).itemId);
					((Equip) item).save(out);
				}
			} else {
				out.writeByte(0);
			}
		}
	}

	public final void loadArray(Object[] arr, DataInputStream in) throws Exception {
		// Reads exactly arr.length tags, so the array must match the saved length.
		for (int i = 0; i < arr.length; i++) {
			switch (in.readByte()) {
			case 0:
				arr[i] = null;
				break;
			case 1:
				EffectSpawner spawner = EffectSpawner.create(in.readShort());
				spawner.load(in);
				arr[i] = spawner;
				break;
			case 2:
				Equip item = Equip.produceEquip(in.readShort());
				item.load(in);
				arr[i] = item;
				break;
			}
			if (arr[i] != null) {
				// Each loaded slot item is equipped again so its ids and stats are reapplied.
				this.equip((Equip) arr[i]);
			}
		}

	}

	private void clearEffectRing() {
		for (int i = 0; i < this.effectRing.length; i++) {
			this.effectRing[i] = -1;
		}
	}

	public final boolean isActionable() {
		// Standing, walking and running rows return true, along with rows 2 and 4; all other rows
		// return false.
		switch (baseInfo[3]) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 9:
		case 12:
		case 13:
		case 14:
			return true;
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 10:
		case 11:
		default:
			return false;
		}
	}

	public final int getAttack() {
		// An active skill supplies its own attack from param 11 instead of the level-based stats.
		return currentSkill >= 0 ? SkillData.getParam(currentSkill, 11) : stats[15] + stats[17];
	}

	public static final void initSpriteTable() {
		spriteTable = new short[4][4];
		for (int i = 0; i < spriteTable.length; i++) {
			// Each of the four rows is replaced with a copy from Palette.
			spriteTable[i] = Palette.copyRect(2, 3 + i);
		}

	}

	public final void clearSkillSlots() {
		for (int i = 0; i < skillSlots.length; i++) {
			skillSlots[i] = -1;
		}

	}

	public final void saveSkillSlots(DataOutputStream out) throws Exception {
		Collision.writeInts(skillSlots, out);
	}

	public final void loadSkillSlots(DataInputStream in) throws Exception {
		this.clearSkillSlots();
		skillSlots = Collision.readInts(in);
	}

	/**
	 * Returns the skill in the skill slot of the pressed skill key, or -1 when none is pressed
	 * or the slot is empty.
	 */
	public final int findKeySkill() {
		for (int i = 0; i < keyMasks.length; ++i) {
			// Slots holding -1 are skipped, so clearSkillSlots disables every key.
			if (KeyInput.isPressed(keyMasks[i]) && skillSlots[i] >= 0) {
				return skillSlots[i];
			}
		}

		return -1;
	}

	public final void drawSlots(Graphics g, int x, int y) {
		// Runs from paint, so slot timers and cooldowns count down once per draw.
		for (int i = 0; i < this.slotTimers.length; ++i) {
			if (this.slotTimers[i] > 0) {
				if (slotSprites[i] != -1) {
					Animation sprite = Resources.animations[0];
					sprite.advanceFrame(slotSprites[i], this.slotCounters[i]);
					sprite.drawFramesAt(g, slotSprites[i], this.slotCounters[i][0], x, y, false);
				}

				--this.slotTimers[i];
				// When a timer expires, the afterimage trail is cleared and the slot's bonuses
				// removed.
				if (this.slotTimers[i] == 0) {
					this.clearEffectRing();
					this.endSlotEffect(i);
				}
			}
		}

		for (int i = 0; i < this.slotCooldowns.length; ++i) {
			if (this.slotCooldowns[i] > 0) {
				--this.slotCooldowns[i];
			}
		}

	}

	public final void endSlotEffect(int slot) {
		// Slot 3 carries invincibility; its end clears the flag and shows a message.
		if (slot == 3 && this.hasFlag(FLAG_INVINCIBLE)) {
			this.clearFlag(FLAG_INVINCIBLE);
			this.addFloatText(0, "无敌效果结束");
		}

		if (this.slotTimers[slot] >= 0) {
			this.slotTimers[slot] = 0;
			// Bonus columns map as 0 to stats[15], 1 to stats[16], 2 to stats[14], 3 to stats[55]
			// and 4 to stats[54]; stats[57] = 0 also ends afterimages.
			this.stats[54] -= this.slotBonuses[slot][4];
			this.stats[55] -= this.slotBonuses[slot][3];
			this.stats[14] -= this.slotBonuses[slot][2];
			this.stats[15] -= this.slotBonuses[slot][0];
			this.stats[16] -= this.slotBonuses[slot][1];
			this.stats[57] = 0;
		}
	}

	/**
	 * Only one key mask is defined, so findKeySkill inspects skillSlots[0] alone; the mask is
	 * 512.
	 */
	public static final int[] keyMasks = { 32 << 4 };
	/**
	 * Static, so all Player instances share the skill bindings.
	 */
	public static int[] skillSlots = new int[] { 0, 1, 2, 3 };
	public static short[][] spriteTable;
	public static final short[] slotSprites = { -1, -1, -1, -1 };
	/**
	 * Four effect slots: animation counters, remaining frames, cooldown frames and the five stat
	 * bonuses undone by endSlotEffect.
	 */
	public short[][] slotCounters = new short[4][2];
	public short[] slotTimers = new short[4];
	public short[] slotCooldowns = new short[4];
	public short[][] slotBonuses = new short[4][5];
	/**
	 * Static, so the knockback kind is shared by every Player instance.
	 */
	public static byte knockBackKind = 0;
	public int runDistance;
	public int tickCount;
	/**
	 * Remaining frames per skill, lowered each update and saved with the player.
	 */
	private int[] skillCooldowns = new int[4];
}
