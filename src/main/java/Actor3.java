/**
 * Actors with hit points (Cloud, Combatant): HP changes, and the point and range helpers of a run.
 */
public abstract class Actor3 extends Actor
{
	/**
	 * The point dist pixels from (x, y) in direction dir (0 left, 1 right, 2 up, 3 down, 4..7 the
	 * diagonals), on the map.
	 */
	public static final int[] offsetPoint( int dir, int x, int y, int dist )
	{
		int angle = DirectionTable.getAngle( dir );
		x += Collision.xComponent( dist, angle );
		y += Collision.yComponent( dist, angle );
		// Clamped to 8 pixels inside each edge: on a map 400 wide, x 395 becomes 392.
		return new int[] { Math.max( 8, Math.min( x, TileMap.getWidth() - 8 ) ), Math.max( 8, Math.min( y, TileMap.getHeight() - 8 ) ) };
	}

	/**
	 * The distance a sequence covers: each frame's step (flag C) times its duration.
	 */
	public static final int getRange( int animId, int seq )
	{
		Animation anim = Resources.animations[animId];
		int range = 0;
		for( int i = 0; i < anim.getSequenceLength( seq ); i++ )
		{
			// A duration of 0 counts once, so a never-ending frame still adds its step.
			range += anim.getFlagC( seq, i ) * Math.max( 1, anim.getDuration( seq, i ) );
		}
		return range;
	}

	/**
	 * 将HP/MP限制在有效范围内.
	 */
	public final void clampStats() {
		if (stats[4] < 0) {
			stats[4] = 0;
		} else if (stats[4] > getMaxHp()) {
			stats[4] = getMaxHp();
		}

		if (stats[6] < 0) {
			stats[6] = 0;
		} else if (stats[6] > getMaxMp()) {
			stats[6] = getMaxMp();
		}
	}

	/**
	 * 改变HP.
	 */
	public final void changeHp(int delta) {
		stats[4] += delta;

		// Death is flagged before clamping. This class never clears FLAG_DEAD, so healing does not
		// revive.
		if (stats[4] <= 0) {
			setFlag(Actor.FLAG_DEAD);
			if (this instanceof Enemy) {
				setActionTicks((short) 0);
			}
		}

		clampStats();
	}

	/** A regeneration tick: 1% of the maximum HP plus the bonus, while alive. */
	public final void restoreHp( int bonus )
	{
		if( !hasFlag( FLAG_DEAD ) && stats[4] < getMaxHp() )
		{
			// Integer 1%: a maximum of 250 gives 2, and a maximum below 100 gives only the bonus.
			changeHp( getMaxHp() / 100 + bonus );
		}
	}

	/** A regeneration tick: 1% of the maximum MP plus the bonus. */
	public final void restoreMp( int bonus )
	{
		// No dead check here, unlike restoreHp.
		stats[6] += getMaxMp() / 100 + bonus;
		clampStats();
	}
}
