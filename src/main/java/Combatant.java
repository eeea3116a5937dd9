/*
 * Runs a fighting unit on top of Actor3, keeping its numbers in the shared stats array: HP in
 * stats[4], speed in stats[14], attack and defence with their bonuses in stats[15] to stats[18],
 * and status and loot settings from stats[21] upward. Each update ticks status effects, stun and
 * cooldown, then calls a phase callback chosen by baseInfo[3] for phases 5 to 8. A hit runs from
 * tryAttack or a bullet into takeHit or takeBulletHit, then calcDamage, then applyHit and
 * applyStatusFrom. Event 8 starts death, and onPhaseEnd then drops loot and either prepares a
 * respawn or hides the unit. paint draws floating texts, status effects and the HP bar over the
 * parent's sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗单位基类, 提供HP/MP, 状态效果, 战斗计算, 掉落等功能.
 * 继承链: Combatant -> RoutedActor -> Enemy, Monster; Combatant -> Player
 */
public abstract class Combatant extends Actor3 {

	/** 受击标志 */
	public boolean hit;

	/** 冷却剩余帧数 */
	public short cooldown = 0;

	/** 受击时记录的攻击方朝向值 */
	public short hitDirection;

	/** 移动方向角度 */
	private int moveAngle;

	public byte attackVariant;

	/** 受击状态值 */
	public byte hitKind;

	/** 硬直计时器(帧) */
	public byte stunTimer = 0;

	/** 待复活标志 */
	public boolean pendingRespawn = false;

	/** 复活计时器 */
	public byte respawnTimer = 0;

	/** 战利品是否已生成(防重复) */
	private boolean lootDropped = false;

	// == 状态效果数组 ==
	public boolean[] statusActive = new boolean[4];
	/**
	 * Ticks left per status slot: addStatus sets duration*1000/60, so a duration of 6 gives 100
	 * ticks.
	 */
	public int[] statusTimers = new int[4];
	/**
	 * Per slot: slot 0 keeps the speed saved before slowing, slot 1 the damage per pulse, slot 2
	 * zero; removeStatus zeroes each slot.
	 */
	public short[] statusValues = new short[4];

	/** 状态特效动画编号 */
	public static final byte[] statusSequences = {50, 50, 50, 50};

	/** 状态特效动画状态 */
	public short[][] statusCounters = new short[4][2];

	/** 浮动文字队列 */
	public Vector floatTexts = new Vector();

	// == 战利品掉落数量表 ==
	private static short[] burstCounts = {1, 2};
	/**
	 * Counts for dropLoot, drawn through Collision.randomElement: burstCounts for the two kind-1
	 * drops, and rareBurstCounts for kind-2 drops, where 1 and 2 each appear three times and 3
	 * once.
	 */
	private static short[] rareBurstCounts = {1, 1, 1, 2, 2, 2, 3};

	/**
	 * 事件回调, 事件8为死亡处理.
	 */
	public void onEvent(short event) {
		super.onEvent(event);

		if (event == 8) {
			if (!skipsDeathEffect()) {
				playDeathEffect();
			}
			setActionTicks((short) 0);
			// The 50-tick timer set here is what onPhaseEnd tests to pick the respawn path over
			// hiding the unit, and that path resets the slow-motion value to 0.
			if (pendingRespawn) {
				respawnTimer = 50;
				Game.slowMotionMillis = 10L;
			}
		}
	}

	/**
	 * 绘制战斗单位, 叠加浮动文字, 状态特效和血条.
	 */
	public Animation paint(Graphics g, int screenX, int screenY) {
		Animation anim = super.paint(g, screenX, screenY);

		if (!hasFlag(Actor.FLAG_HIDDEN)) {
			drawFloatTexts(g, screenX, screenY);
			drawHeadIcon(g, screenX, screenY - 50);
			drawHeadEffect(g, screenX, screenY - 50);
			drawStatusEffects(g, screenX, screenY);
			drawHpBar(g, screenX, screenY);
		}
		return anim;
	}

	/**
	 * 更新战斗单位: 状态计时器, 硬直, 冷却, 阶段回调.
	 *
	 * @return 父类已处理或已进入阶段回调时为 true
	 */
	public boolean update() {
		boolean earlyExit;
		// Status, stun and cooldown only advance when the parent did not already consume this
		// update.
		if (!(earlyExit = super.update())) {
			// 计算状态
			tickStatus();
			// 硬直计时
			if (stunTimer > 0) {
				stunTimer--;
			}
			// 冷却每帧减两次
			if (cooldown > 0) {
				cooldown--;
			}
			// Each decrement has its own guard, so an odd value cannot go below zero: 3 becomes 1,
			// then 0 on the next update.
			if (cooldown > 0) {
				cooldown--;
			}

			// 按阶段触发回调
			switch (baseInfo[3]) {
				// Phases 5 to 8 return true so the caller treats the update as handled; any other
				// phase returns the parent's false.
				case 5:
					onArrive();
					return true;
				case 6:
					onFinish();
					return true;
				case 7:
					onEnd();
					return true;
				case 8:
					onPhaseEnd();
					return true;
			}
		}
		return earlyExit;
	}

	/**
	 * 阶段5回调
	 */
	public void onArrive() {
		if (Game.state != Game.playState) {
			onEvent((short) 0);
		}
	}

	/**
	 * 空实现, 供子类覆盖.
	 */
	public void onReset() {
	}


	/**
	 * 碰撞框重叠时由目标处理本单位的攻击.
	 */
	public final boolean tryAttack(Combatant target) {
		// The target decides the outcome, so the result is the target's own hit flag.
		if (Collision.intersects(getRect(), target.boundingBox())) {
			return target.takeHit(this);
		}

		return false;
	}

	/**
	 * 阶段6回调
	 */
	public void onFinish() {
	}

	/**
	 * 阶段7回调
	 */
	public void onEnd() {
		if (isAnimationDone()) {
			onEvent((short) 0);
		}
	}

	/**
	 * 阶段8(死亡)回调
	 */
	public void onPhaseEnd() {
		super.onPhaseEnd();
		if (isDropFrame()) {
			dropLoot();
		}

		if (isAnimationDone()) {
			dropLoot();

			// respawnTimer is nonzero only if onEvent(8) saw pendingRespawn; the unit is then
			// deactivated and its animation reset, but not hidden.
			if (respawnTimer > 0) {
				clearFlag(Actor.FLAG_ACTIVE);
				Game.slowMotionMillis = 0L;
				resetAnimation(true);
			} else {
				clearFlag(Actor.FLAG_DEAD);
				setFlag(Actor.FLAG_HIDDEN);
				clearFlag(Actor.FLAG_SOLID);
				clearFlag(Actor.FLAG_ACTIVE);
				// 全局计数
				if (stats[22] > -1) {
					Flags.globalVars[stats[22]]++;
				}
				// 当前场景计数
				if (stats[23] > -1) {
					Flags.mapVars[stats[23]]++;
				}
			}
		}
	}

	/**
	 * 获取攻击力(攻击 + 攻击加成).
	 */
	public int getAttack() {
		// Not final, unlike getDefense, so subclasses may replace it; takeHit calls the Player
		// version through a cast.
		return stats[15] + stats[17];
	}

	/**
	 * 获取防御力(防御 + 防御加成).
	 */
	public final int getDefense() {
		return stats[16] + stats[18];
	}

	/**
	 * 绘制HP血条. 颜色随血量由绿变红, 特定模式下绘制大血条.
	 */
	public final void drawHpBar(Graphics g, int screenX, int screenY) {
		// 最大生命
		int hpMax = getMaxHp();
		int barWidth;
		// 大血条
		if (Flags.globalVars[64] == 1 && Flags.bossBattle) {
			// Drawn at a fixed screen place whatever screenX and screenY are; HP 50 of 100 gives
			// width 50*200/100+1 = 101.
			barWidth = stats[4] * 200 / hpMax + 1;
			g.setColor(0);
			g.fillRect(20, 190, 200, 6);
			g.setColor(0xff0000);
			g.fillRect(20, 190, barWidth, 6);
			g.setColor(0xffff00);
			g.drawRect(20, 190, 200, 6);
		} else {
			// 标准小血条(33px)
			int hpX = screenX - 16;
			int hpY = screenY - 51;
			g.setColor(0);
			g.drawLine(hpX, hpY, hpX + 33 - 1, hpY);
			g.drawLine(hpX, hpY + 1, hpX + 33 - 1, hpY + 1);

			int red = 0;
			int green = 0;
			// HP 50 of 100 gives a 16 px bar, lost = 255-25500/201 = 129, green 126, red
			// 255-6375/51 = 130.
			barWidth = stats[4] * 33 / hpMax;
			// 绿->红 渐变
			int lost = 255 - 255 * (stats[4] * 2) / ((hpMax << 1) + 1);
			// The red part is based on half the HP, and green is taken from the complement of lost.
			// The +1 in each divisor avoids division by zero when max HP is 0 or 1.
			red = 255 - 255 * (stats[4] >> 1) / ((hpMax >> 1) + 1);
			green = 255 - lost;
			g.setColor(red, green, 0);
			g.drawLine(hpX, hpY, hpX + barWidth - 1, hpY);
			g.drawLine(hpX, hpY + 1, hpX + barWidth - 1, hpY + 1);

			g.setColor(0);
			g.drawLine(hpX, hpY - 1, hpX + 33 - 1, hpY - 1);
			g.drawLine(hpX, hpY + 2, hpX + 33 - 1, hpY + 2);
			g.drawLine(hpX - 1, hpY, hpX - 1, hpY + 1);
			g.drawLine(hpX + 33, hpY, hpX + 33, hpY + 1);
		}
	}

	/**
	 * 子弹攻击本单位.
	 */
	public boolean takeBulletHit(Bullet bullet) {
		byte typeFlags = Game.typeFlags[baseInfo[0]];
		// hit stays false only when the filters reject the bullet; any accepted bullet returns
		// true, even for zero damage.
		hit = false;

		// A bullet can only connect on an actor type with flag 2, 4 or 32 set. It never hits in
		// the death phase (8), nor in phase 6 with hit kind 2 on a flag-2 type.
		if ((typeFlags & 2) != 2
				&& (typeFlags & 4) != 4
				&& (typeFlags & 32) != 32) {
			return hit;
		} else {
			if (baseInfo[3] != 8) {
				if ((typeFlags & 2) == 2 && baseInfo[3] == 6 && hitKind == 2) {
					return hit;
				}
			} else {
				return hit;
			}
		}
		int dmg;

		// Power is the bullet's attributes[16], and defence is the base stats[16] alone, with no
		// stats[18] bonus as in takeHit.
		if ((dmg = calcDamage(bullet.attributes[16], stats[16], (Combatant) bullet.owner)) > 0) {
			// 硬直3帧
			stunTimer = 3;

			// Trait 2 or 4 runs the full applyHit credited to Game.player, not the bullet owner;
			// trait 32 only pushes away from the owner or dies.
			if (hasTrait(0x2) || hasTrait(0x4)) {
				applyHit(Game.player);
			} else if (hasTrait(32)) {
				if (hasFlag(Actor.FLAG_DEAD)) {
					hitKind = 0;
					onEvent((short) 8);
				} else {
					setMoveAwayFrom(
							bullet.owner.baseInfo[8], bullet.owner.baseInfo[9], true);
					onEvent((short) 6);
				}
			}
		}

		hit = true;
		return hit;
	}

	/**
	 * Combatant互相攻击. 含暴击判定, HP扣减, 受击处理.
	 */
	public boolean takeHit(Combatant attacker) {
		byte typeFlags;
		hit = false;

		typeFlags = Game.typeFlags[baseInfo[0]];

		boolean isRanged = attacker.hasTrait(32);
		// The actor type and phase filter applies only to ranged attackers (trait 32). Melee hits
		// skip it.
		if (isRanged && ((typeFlags & 2) != 2 && (typeFlags & 4) != 4
				|| baseInfo[3] == 8
				|| (typeFlags & 2) == 2 && baseInfo[3] == 6 && hitKind == 2)) {
			return hit;
		}
		int dmg;
		short dmgFlags = 0;

		if (isRanged) {
			if (attacker instanceof Player) {
				// 玩家攻击力
				dmg = ((Player) attacker).getAttack();

				// 连击加成
				if (((Player) attacker).comboPending) {
					// With attack 20, multiplier 3 and a critical roll, 20 becomes 60 and then 120
					// before calcDamage.
					dmg = dmg * ((Player) attacker).comboMultiplier;
				}

				// 暴击判定
				if (Collision.chance(((Player) attacker).getCriticalChance())) {
					// 双倍伤害
					dmg <<= 1;
					// 暴击
					dmgFlags |= 1;
				}
			} else {
				dmg = attacker.getAttack();
			}
		} else {
			dmg = attacker.getAttack();
		}

		// stats[16]+stats[18] is the same sum that getDefense returns.
		if ((dmg = calcDamage(dmg, stats[16] + stats[18], attacker)) > 0) {
			// 硬直3帧
			stunTimer = 3;

			// The critical message is queued on Game.player, not on this unit; it starts with
			// neither "-" nor "0", so drawFloatTexts draws it as outlined text.
			if ((dmgFlags & 1) == 1) {
				// 暴击提示
				Game.player.addFloatText(0, "\u81f4\u547d\u4e00\u51fb");
			}

			// Knock-back and status effects follow only ranged hits; melee hits just deal damage.
			if (isRanged) {
				applyHit(attacker);
			}
		}

		hit = true;
		return hit;
	}

	/**
	 * Gives experience and death to a unit whose damage set FLAG_DEAD; otherwise it takes the
	 * knock-back kind from the attacker's current frame, copies the attacker's facing into
	 * hitDirection, sends event 6 and may add a status. hitKind is left as it was on types with
	 * neither flag 2 nor flag 4.
	 */
	private void applyHit(Combatant attacker) {
		byte typeFlags = Game.typeFlags[baseInfo[0]];
		// 已死亡
		if (hasFlag(Actor.FLAG_DEAD)) {
			Game.player.absorbExp(this);
			hitKind = 0;
			onEvent((short) 8);
			return;
		}

		int knockBackKind = attacker.getKnockBackKind();

		if ((typeFlags & 2) == 2) {
			hitKind = (byte) knockBackKind;
		} else if ((typeFlags & 4) == 4) {
			hitKind = 0;
		}

		hitDirection = attacker.baseInfo[15];
		onEvent((short) 6);
		// 添加状态特效
		applyStatusFrom(attacker);
	}

	/**
	 * 获取状态效果持续时间加成.
	 * 玩家从Player, 非玩家从EffectSpawner配置表.
	 */
	private final int getStatusDuration(int statusIdx) {
		if (this instanceof Player) {
			return ((Player) this).getOwnStatusDuration(statusIdx);
		}
		int statusLevel;
		// The level lives in stats[24+statusIdx]; level 1 reads table row 0, and a level of 0 or
		// less gives 0.
		if ((statusLevel = stats[statusIdx + 24]) > 0) {
			return EffectSpawner.statusTable[statusIdx][statusLevel - 1][1];
		}
		return 0;
	}

	/**
	 * 获取状态效果强度加成.
	 */
	private final int getStatusIntensity(int statusIdx) {
		if (this instanceof Player) {
			return ((Player) this).getOwnStatusIntensity(statusIdx);
		}
		int statusLevel;
		if ((statusLevel = stats[statusIdx + 24]) > 0) {
			return EffectSpawner.statusTable[statusIdx][statusLevel - 1][0];
		}
		return 0;
	}

	/**
	 * 添加状态效果.
	 * statusIdx: 0=减速, 1=持续伤害, 2=停止
	 * duration: 效果持续时间
	 * intensity: 效果强度百分比
	 */
	public final void addStatus(byte statusIdx, int duration, short intensity) {
		statusActive[statusIdx] = true;
		statusTimers[statusIdx] = (duration * 1000) / 60;

		switch (statusIdx) {
			case 0:
				// 减速, 保存原速度
				statusValues[statusIdx] = (short) stats[14];
				// Speed 10 with intensity 30 becomes 7; intensity 100 gives 0, which is raised to
				// 2.
				stats[14] = stats[14] * (100 - intensity) / 100;
				if (stats[14] <= 0) {
					stats[14] = 2;
				}
				break;
			case 1:
				// 持续伤害
				statusValues[statusIdx] = intensity;
				break;
			case 2:
				// 停止
				statusValues[statusIdx] = 0;
				onEvent((short) 0);
				break;
		}
	}

	/**
	 * 移除状态效果, 恢复原始速度.
	 */
	public final void removeStatus(byte statusIdx) {
		switch (statusIdx) {
			case 0:
				stats[14] = statusValues[statusIdx];
				break;
		}
		statusActive[statusIdx] = false;
		statusTimers[statusIdx] = 0;
		statusValues[statusIdx] = 0;
	}

	/**
	 * 状态效果计时. 含持续伤害, 到期移除.
	 */
	private final void tickStatus() {
		for (byte statusIdx = 0; statusIdx < statusActive.length; statusIdx++) {
			if (statusActive[statusIdx]) {
				statusTimers[statusIdx]--;

				// 到期移除
				if (statusTimers[statusIdx] <= 0) {
					// After removal the timer and value are both 0, so the pulse check below still
					// fires, but with zero damage and no float text.
					removeStatus(statusIdx);
				}
				// 每16帧结算一次
				if (statusTimers[statusIdx] % (1000 / 60) == 0) {
					switch (statusIdx) {
						case 1:
							// 持续伤害
							changeHp((-statusValues[statusIdx]));
							if (statusValues[statusIdx] > 0) {
								addFloatText(statusValues[statusIdx], null);
							}
							// 因此死亡 (a unit already in its death row, 8, died of a hit before)
							if (hasFlag(Actor.FLAG_DEAD) && baseInfo[3] != 8) {
								// 非玩家时经验交给玩家
								if (!(this instanceof Player)) {
									Game.player.absorbExp(this);
								}
								onEvent((short) 8);
								// 取消效果
								statusTimers[statusIdx] = 0;
								removeStatus(statusIdx);
								updateAnim();
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * 绘制状态效果特效.
	 */
	public final void drawStatusEffects(Graphics g, int screenX, int screenY) {
		// Only slots 2 to 0 are drawn, all with the same sequence of animations[0] but each with
		// its own counter pair.
		for (byte statusIdx = 2; statusIdx >= 0; statusIdx--) {
			if (statusActive[statusIdx]) {
				Animation anim = Resources.animations[0];
				anim.advanceFrame(statusSequences[statusIdx], statusCounters[statusIdx]);
				anim.drawFramesAt(g, statusSequences[statusIdx],
						statusCounters[statusIdx][0], screenX, screenY, false);
			}
		}
	}

	/**
	 * 计算并扣除伤害. 含±10%随机波动.
	 *
	 * @param power    攻击方威力
	 * @param defence  防御值
	 * @param attacker 攻击者
	 */
	public final int calcDamage(int power, int defence, Combatant attacker) {
		int dmg = 0;
		// 随机浮动10%
		int spread = power / 10;
		int maxHp = getMaxHp();

		// The defender's stats[21] picks the formula: 1 divides max HP by defence whatever the
		// power, 2 treats defence as a percentage, 3 gives no damage, and the rest subtract; the
		// attacker's stats[19] picks fixed, max-HP-percent or randomised power.
		switch (stats[21]) {
			case 1:
				// Only this branch divides by defence, so a zero defence here would throw.
				dmg = maxHp / defence;
				break;
			case 2:

				switch (attacker.stats[19]) {
					case 1:
						// 固定伤害
						dmg = (power * (100 - (defence >> 1))) / 100;
						break;
					case 2:
						// 百分比伤害
						dmg = power * maxHp * (100 - defence) / 10000;
						break;
					default:
						// 按防御百分比减免
						dmg = power + Collision.randomRange(-spread, spread);
						// Power 50 has spread 5; a roll of +3 gives 53, and defence 20 leaves
						// 53*80/100 = 42.
						dmg = dmg * (100 - defence) / 100;
						break;
				}
				break;
			case 3:

				// 无伤害
				dmg = 0;
				break;
			default:
				switch (attacker.stats[19]) {
					case 1:
						// 固定伤害
						dmg = power;
						break;
					case 2:
						// 百分比伤害
						dmg = (maxHp * power) / 100;
						break;
					default:
						// 减法伤害
						dmg = power + Collision.randomRange(-spread, spread);
						// Power 50 with a roll of -5 and defence 20 gives 25; defence 60 gives
						// -15, which the clamp below turns into 1.
						dmg -= defence;
						break;
				}
				break;
		}

		// A negative result becomes 1, so zero comes only from a formula landing exactly on zero,
		// such as mode 3.
		if (dmg < 0) {
			dmg = 1;
		}

		if (dmg > 0) {
			changeHp((-dmg));
			addFloatText(dmg, null);
			// Miss
		} else if (dmg == 0) {
			// A zero result is shown on the attacker as "0", which drawFloatTexts draws as the
			// miss image.
			attacker.addFloatText(dmg, null);
		}

		return dmg;
	}

	/**
	 * 按攻击者属性附加状态效果, 最多附加一种.
	 */
	public final void applyStatusFrom(Combatant attacker) {
		// 已有状态效果时不再附加
		for (int i = statusActive.length - 1; i >= 0; i--) {
			if (statusActive[i]) {
				return;
			}
		}

		int applied = 0;

		// Slots 30 to 32 of the attacker's stats give the chance for statuses 0 to 2; the loop
		// stops after the first status actually added.
		for (int statusFlagIdx = 30; statusFlagIdx <= 32 && applied == 0; statusFlagIdx++) {
			// 附加概率判定
			if (Collision.chance(attacker.stats[statusFlagIdx])) {
				int statusIdx = statusFlagIdx - 30;

				int duration = attacker.getStatusDuration(statusIdx);
				int intensity = attacker.getStatusIntensity(statusIdx);
				// The defender's own bonus comes from table rows 3 to 5, with levels in stats[27]
				// to stats[29].
				int defenderRow = statusIdx + 3;
				int extraDuration = 0;
				int extraIntensity = 0;

				if (stats[24 + defenderRow] > 0) {
					extraDuration = EffectSpawner.statusTable[defenderRow][stats[24 + defenderRow] - 1][1];
					extraIntensity = EffectSpawner.statusTable[defenderRow][stats[24 + defenderRow] - 1][0];
				}
				// 加上本单位的加成
				duration += extraDuration;
				intensity += extraIntensity;

				// 应用状态效果
				if (duration > 0) {
					addStatus((byte) statusIdx, duration, (short) intensity);
					applied = 1;
				}
			}
		}
	}

	/**
	 * 改变MP.
	 */
	public final void changeMp(int delta) {
		stats[6] += delta;

		clampStats();
	}

	/**
	 * 以动画帧给定的速度沿自身方向移动一步.
	 */
	public final void stepForward() {
		short step;
		if ((step = (short) getFrameStep()) != 0) {
			// moveInDirection reads the speed from stats[14], so the frame step stands in for it
			// during one call and is then put back.
			short savedSpeed = (short) stats[14];
			// 临时替换速度
			stats[14] = step;
			moveInDirection(baseInfo[15]);
			stats[14] = savedSpeed;
		}
	}

	/**
	 * 以动画帧给定的速度沿受击方向持续移动, 直到受阻.
	 */
	public final void knockBackUntilBlocked() {
		short step;
		if ((step = (short) getFrameStep()) != 0) {
			short savedSpeed = (short) stats[14];
			// 临时替换速度
			stats[14] = step;
			// This keeps stepping until moveInDirection reports a blocking tile. A zone refusal
			// alone does not stop the loop.
			while (moveInDirection(hitDirection)) {

			}
			stats[14] = savedSpeed;
		}
	}

	/**
	 * 以动画帧给定的速度沿受击方向移动一步.
	 */
	public final void knockBackStep() {
		short step;
		if ((step = (short) getFrameStep()) != 0) {
			short savedSpeed = (short) stats[14];
			// 临时替换速度
			stats[14] = step;

			moveInDirection(hitDirection);

			stats[14] = savedSpeed;
		}
	}

	/**
	 * 按动画帧给定的距离沿移动角度移动.
	 */
	public final void moveByFrameStep() {

		short step;
		if ((step = (short) getFrameStep()) != 0) {
			// moveBy follows moveAngle, which setMoveAwayFrom sets.
			moveBy(step);
		}
	}

	/**
	 * 设置受击类型, 移动角度背离攻击者.
	 */
	public final void setKnockBackFrom(Actor attacker, int kind) {
		hitKind = (byte) kind;
		setMoveAwayFrom(attacker.baseInfo[8], attacker.baseInfo[9], true);
	}

	/**
	 * 计算背离给定位置的移动角度.
	 */
	public final void setMoveAwayFrom(int x, int y, boolean isStraight) {
		int dx, dy;
		dx = baseInfo[8] - x;
		dy = baseInfo[9] - y;

		// dx and dy run from the given point to this unit, so the angle points away from it: a
		// point to the left gives a positive dx.
		moveAngle = Collision.angleTo(dx, dy);
	}

	/**
	 * 沿移动角度移动, 受阻时返回 false.
	 */
	public final boolean moveBy(int distance) {
		int dy = Collision.yComponent(distance, moveAngle);
		int dx = Collision.xComponent(distance, moveAngle);
		boolean moved = true;
		targetX = baseInfo[8];
		targetY = baseInfo[9];

		// The layer-2 value under the unit is lifted and written back wherever the unit ends up,
		// so it moves with the unit, or goes back to the old cell when the unit is blocked.
		int mark = TileMap.getLayerValue((byte) 2, targetX, targetY);

		// 暂时清除自身所在格
		TileMap.setLayerValue((byte) 2, targetX, targetY, (byte) -1);

		targetX += dx;
		targetY += dy;

		// 限制在地图范围内
		if (targetX <= 0) {
			// Targets off the map are pulled 8 px inside: on a 320 px map, x 325 becomes 312 and x
			// -3 becomes 8.
			targetX = 8;
		} else if (targetX >= TileMap.getWidth()) {
			targetX = (short) (TileMap.getWidth() - 8);
		}
		if (targetY <= 0) {
			targetY = 8;
		} else if (targetY >= TileMap.getHeight()) {
			targetY = (short) (TileMap.getHeight() - 8);
		}

		boolean canMove = true;

		if (zone != null) {
			canMove = zone.canMoveTo(this, targetX, targetY);
		}

		// If the zone refuses, the position stays but moved stays true; only a nonzero tile at the
		// target returns false.
		if (canMove) {
			if (TileMap.getTileAt(targetX, targetY) != 0) {
				moved = false;
			} else {
				baseInfo[8] = (short) targetX;
				baseInfo[9] = (short) targetY;
			}
		}

		// 在新位置恢复格子内容
		TileMap.setLayerValue((byte) 2, baseInfo[8], baseInfo[9], (byte) mark);
		return moved;
	}

	/**
	 * 获取动画帧数据A.
	 */
	public final int getKnockBackKind() {
		// Reads flag A of sequence baseInfo[7] at frame counters[0] in animation baseInfo[6];
		// applyHit uses it as the hit kind.
		return Resources.animations[baseInfo[6]].getFlagA(baseInfo[7], counters[0]);
	}

	/**
	 * 获取动画帧数据B.
	 */
	public final int getTickGain() {
		return Resources.animations[baseInfo[6]].getFlagB(baseInfo[7], counters[0]);
	}

	/**
	 * 获取动画帧数据C(移动速度/距离).
	 */
	public final int getFrameStep() {
		return Resources.animations[baseInfo[6]].getFlagC(baseInfo[7], counters[0]);
	}

	/**
	 * 当前帧的第一个tick且动画帧标志位0置位时返回 true.
	 */
	public final boolean isAttackFrame() {
		int flags = Resources.animations[baseInfo[6]].getFlagD(baseInfo[7], counters[0]);

		// counters[1] of zero marks the first tick of the frame, so an attack frame reports true
		// only once.
		if (counters[1] == 0) {
			if ((flags & 1) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 更新动画. 减速状态下隔帧更新.
	 */
	public final void updateAnim() {
		// While slowed, updates with an even timer are skipped, so the animation runs at half
		// rate: with timers 100 and 99, only 99 advances.
		if (statusActive[0] && (statusTimers[0] & 1) == 0) {
			// 死亡阶段不跳帧
			if (baseInfo[3] != 8) {
				return;
			}
		}

		super.updateAnim();
	}

	/**
	 * 添加浮动文字. 未给文本时显示数值取反.
	 */
	public final void addFloatText(int value, String msg) {
		if (msg == null) {
			// Damage 32 is stored as "-32" and zero as "0", and drawFloatTexts picks its style
			// from that first character.
			msg = String.valueOf(-value);
		}

		// Each entry holds the text and its rise step as a string, starting at "0".
		floatTexts.addElement(new String[]{msg, String.valueOf(0)});
	}

	/**
	 * 绘制浮动文字. 位置递增实现飘升效果, 10帧后移除.
	 */
	public final void drawFloatTexts(Graphics g, int screenX, int screenY) {
		String[] text;
		boolean wipe = false;
		int yPos = 0;

		int textLen = floatTexts.size();
		for (int i = 0; i < textLen; i++) {
			text = (String[]) floatTexts.elementAt(i);
			yPos = Integer.parseInt(text[1]);
			if (text[0].startsWith("-")) {
				yPos++;

				int halfWidth = 0;
				// For the first three steps glyphs are 9 px wide and 13 px high, then 7 by 11;
				// each step lifts the text 4 px.
				if (yPos > 3) {
					halfWidth = text[0].length() * 7 >> 1;
					Collision.drawNumber(g, Game.largeFont, text[0],
							new int[]{0, screenX - halfWidth, screenY - 50 - (yPos << 2) - 11, halfWidth << 1, 11});
				} else {
					halfWidth = text[0].length() * 9 >> 1;
					Collision.drawNumber(g, Game.smallFont, text[0],
							new int[]{0, screenX - halfWidth, screenY - 50 - (yPos << 2) - 13, halfWidth << 1, 13});
				}
			} else if (text[0].startsWith("0")) {
				// Miss 图片
				if (Game.missImage == null) {
					Game.missImage = Collision.loadImage("miss");
				}

				yPos++;
				g.drawImage(Game.missImage, screenX, screenY - 50 - (yPos << 2), Graphics.HCENTER | Graphics.BOTTOM);
				if (yPos > 30) {
					Game.missImage = null;
				}
			} else {
				yPos++;
				if (yPos > 0) {
					Collision.drawOutlinedString(g, text[0], screenX, screenY - 20 - (yPos << 2), Graphics.HCENTER | Graphics.BOTTOM, 0xf0ba09, 0);
				}
			}
			// An entry stays until its step reaches 10, and then only index 0 is removed, once per
			// call.
			if (yPos < 10) {
				// 更新Y位置
				text[1] = String.valueOf(yPos);
				floatTexts.setElementAt(text, i);
			} else {
				wipe = true;
			}
			// 未升过一行字高时不绘制后面的文字
			if ((yPos * 4) < g.getFont().getHeight()) {
				break;
			}
		}
		if (wipe) {
			// 移除最早的文字
			floatTexts.removeElementAt(0);
		}
	}

	/**
	 * 生成战利品.
	 * 按概率掉落物品, 数量从数量表中随机选取.
	 */
	public final void dropLoot() {
		// dropLoot is called both on the drop frame and at animation end, so this flag keeps
		// loot from being generated twice for one death.
		if (lootDropped) {
			return;
		}
		// 对齐到格子
		int x = baseInfo[8] / TileMap.getTileWidth() * TileMap.getTileWidth() + 1;
		int y = baseInfo[9] / TileMap.getTileHeight() * TileMap.getTileHeight() + 1;

		Actor loot;

		// Each drop needs its id slot above -1 and a passed chance roll: kind 0 gives a single
		// pickup, and each kind-1 pair gives a burst.
		if (stats[42] > -1 && Collision.chance(stats[43])) {
			if ((loot = Pickup.spawn((byte) 0, stats[42])) != null) {
				loot.setPosition((short) x, (short) y);
			}
		}

		if (stats[38] > -1 && Collision.chance(stats[39])) {
			for (int count = Collision.randomElement(burstCounts), i = 0; i < count; i++) {
				if ((loot = Pickup.spawn((byte) 1, stats[38])) != null) {
					loot.setPosition((short) x, (short) y);
				}
			}
		}

		if (stats[40] > -1 && Collision.chance(stats[41])) {
			for (int count = Collision.randomElement(burstCounts), i = 0; i < count; i++) {
				if ((loot = Pickup.spawn((byte) 1, stats[40])) != null) {
					loot.setPosition((short) x, (short) y);
				}
			}
		}

		if (stats[36] > 0 && Collision.chance(stats[37])) {
			for (int count = Collision.randomElement(rareBurstCounts), i = 0; i < count; i++) {
				// Kind-2 ids come from Collision.randomRange between 3 and stats[36], which must
				// be above 0.
				if ((loot = Pickup.spawn((byte) 2, Collision.randomRange(3, stats[36]))) != null) {
					loot.setPosition((short) x, (short) y);
				}
			}
		}
		// Set even when no roll succeeded, so a unit drops loot at most once.
		lootDropped = true;
	}
}
