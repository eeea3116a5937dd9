import javax.microedition.lcdui.Graphics;

/**
 * Base of every object of a level: its info record (baseInfo), its values (stats), its flags, its
 * animation state and the phase hooks that update dispatches by the state row baseInfo[3].
 */
public abstract class Actor
{
	// Flag bits in baseInfo[2]; Player adds four more from FLAG_SHIFT up.
	public static final int FLAG_DEAD = 1;
	public static final int FLAG_HIDDEN = 2;
	public static final int FLAG_ACTIVE = 4;
	public static final int FLAG_SOLID = 8;
	public static final int FLAG_HITTABLE = 16;
	public static final int FLAG_REMOVED = 32;
	public static final int FLAG_IN_ZONE = 64;
	public static final int FLAG_HALTED = 128;
	public static final int FLAG_TRIGGERED = 256;
	public static final int FLAG_ENGAGED = 512;
	public static final int FLAG_DONE = 1024;
	/**
	 * FLAG_SHIFT is 11 because FLAG_DONE holds bit 10 (1024); a new flag here must stay below bit
	 * 11, where Player's own bits begin.
	 */
	public static final int FLAG_SHIFT = 11;

	/** [0] type, [1] id, [2] flags, [3] state, [6] animation, [7] sequence, [8] x, [9] y, [15] direction, [16..] settings */
	public short[] baseInfo;
	/**
	 * Indexed values; init writes stats[11] from baseInfo[5], so this array must be allocated
	 * before init runs.
	 */
	public int[] stats;
	/** {frame, tick} of the current sequence */
	public short[] counters = new short[2];
	/** state row to sequences, indexed by direction */
	public short[][] actionFrames;
	/** part selection handed to Animation.drawFrames */
	public short[] spriteFlags;

	public Zone zone;
	public int targetX = -1, targetY = -1;
	public int targetDirection = -1;
	public boolean paused = false;
	public int phaseCount = 0;
	/** while above 0 the actor waits: the phase hooks do not run */
	public int timer = 0;
	/** per-axis step on a diagonal, -1 until computeSpeed knows it */
	public int diagonalStep = -1;
	public int actionTicks = 0;
	/** index in Game.actors */
	public int index = -1;
	private short event = -1;
	private boolean restarted = false;

	public void init()
	{
		// baseInfo and stats must be set before init. Counters are reset first, and spriteFlags is
		// set before playAnimation picks the sequence of the state row, so the first paint has
		// both.
		counters[0] = counters[1] = 0;
		// the traits of the record; the subclasses that have their own set them after this
		stats[11] = baseInfo[5];
		spriteFlags = Resources.animations[baseInfo[6]].copyDefaultComponents();
		playAnimation();
	}

	/**
	 * Runs one frame: the animation advances, then the hook of the state row runs. Returns true when
	 * the actor is out of play (hidden or removed) and nothing more should be done with it.
	 */
	public boolean update()
	{
		// A hidden or removed actor neither animates nor counts its timer down.
		if( hasFlag( FLAG_HIDDEN ) || hasFlag( FLAG_REMOVED ) )
		{
			return true;
		}
		playAnimation();
		// a sequence started by onEvent shows its first tick before it advances
		if( restarted )
		{
			restarted = false;
		}
		else
		{
			updateAnim();
		}
		// The animation steps before the timer check, so a waiting actor still animates. With
		// timer 3, the hooks run again on the fourth frame.
		if( timer > 0 )
		{
			timer-- ;
			return true;
		}
		switch( baseInfo[3] )
		{
			case 0:
				onReset();
				break;
			case 3:
				onSpawn();
				break;
			case 6:
			case 8:
				// the rows of a plain actor (Boss); Combatant dispatches its own, a Cloud has none
				if( !( this instanceof Actor3 ) )
				{
					if( baseInfo[3] == 6 )
					{
						onFinish();
					}
					else
					{
						onPhaseEnd();
					}
					return true;
				}
				break;
		}
		return false;
	}

	public Animation paint( Graphics g, int x, int y )
	{
		if( hasFlag( FLAG_HIDDEN ) )
		{
			return null;
		}
		Animation anim = Resources.animations[baseInfo[6]];
		anim.drawFrames( g, baseInfo[7], counters[0], x, y, baseInfo[15] == 1, spriteFlags );
		return anim;
	}

	/** Sets the state row and restarts its sequence. */
	public void onEvent( short e )
	{
		// The event stays set until clearEvent is called with the same value or another onEvent
		// replaces it.
		event = e;
		baseInfo[3] = e;
		counters[0] = counters[1] = 0;
		// The next update skips one updateAnim, so frame 0, tick 0 of the new sequence is shown
		// once.
		restarted = true;
		playAnimation();
	}

	public final boolean hasEvent( short e )
	{
		return event == e;
	}

	public final void clearEvent( short e )
	{
		if( event == e )
		{
			event = -1;
		}
	}

	// phase hooks, by state row: 0 idle, 3 moving, 6 hit or firing, 8 end
	public void onReset()
	{
	}

	public void onSpawn()
	{
	}

	public void onFinish()
	{
	}

	public void onPhaseEnd()
	{
	}

	public void updateAnim()
	{
		Resources.animations[baseInfo[6]].advanceFrame( baseInfo[7], counters );
	}

	/** Picks the sequence of the state row for the current direction. */
	public void playAnimation()
	{
		// A state row outside actionFrames, or an empty row, keeps the current sequence.
		if( actionFrames != null && baseInfo[3] >= 0 && baseInfo[3] < actionFrames.length )
		{
			short[] row = actionFrames[baseInfo[3]];
			if( row.length > 0 )
			{
				// The direction is taken modulo the row length: a one-entry row serves every
				// direction, and with two entries direction 3 picks row[1].
				setSequence( row[baseInfo[15] % row.length] );
			}
		}
	}

	public final void setSequence( int seq )
	{
		// Counters reset only on a real change, so calling playAnimation every frame does not
		// restart a running sequence.
		if( baseInfo[7] != seq )
		{
			baseInfo[7] = ( short ) seq;
			counters[0] = counters[1] = 0;
		}
	}

	public final void setDirection( int dir )
	{
		if( baseInfo[15] != dir )
		{
			baseInfo[15] = ( short ) dir;
			playAnimation();
		}
	}

	/** True on the last tick of the sequence's last frame (at once for a frame that never ends). */
	public final boolean isAnimationDone()
	{
		Animation anim = Resources.animations[baseInfo[6]];
		int duration = anim.getDuration( baseInfo[7], counters[0] );
		// A duration of 0 marks a frame that never ends.
		return counters[0] >= anim.sequenceLengths[baseInfo[7]] - 1 && ( duration == 0 || counters[1] >= duration - 1 );
	}

	/** The first tick of the last frame: where a dying actor drops its loot. */
	public final boolean isDropFrame()
	{
		// This holds only on tick 0, so a check made every frame fires once per pass through the
		// last frame.
		return counters[0] == Resources.animations[baseInfo[6]].sequenceLengths[baseInfo[7]] - 1 && counters[1] == 0;
	}

	/** Restarts the sequence; with toIdle the actor goes back to the idle row. */
	public final void resetAnimation( boolean toIdle )
	{
		if( toIdle )
		{
			baseInfo[3] = 0;
			playAnimation();
		}
		// Counters reset even when the sequence stays the same.
		counters[0] = counters[1] = 0;
	}

	public final void setActionTicks( short ticks )
	{
		actionTicks = ticks;
	}

	public final Animation getCurrentSprite()
	{
		return Resources.animations[baseInfo[6]];
	}

	public final void setTimer( short t )
	{
		timer = t;
	}

	public final boolean hasFlag( int flag )
	{
		return ( baseInfo[2] & flag ) != 0;
	}

	public final void setFlag( int flag )
	{
		baseInfo[2] |= flag;
	}

	public final void clearFlag( int flag )
	{
		baseInfo[2] &= ~flag;
	}

	public final boolean hasTrait( int trait )
	{
		return ( stats[11] & trait ) != 0;
	}

	public final int getMaxHp()
	{
		return stats[5] + stats[12];
	}

	public final int getMaxMp()
	{
		return stats[7] + stats[13];
	}

	public final int getLevel()
	{
		return stats[8];
	}

	public final int getX()
	{
		return baseInfo[8];
	}

	public final int getY()
	{
		return baseInfo[9];
	}

	/** Moves the actor, carrying its mark in layer 2 of the map along. */
	public final void setPosition( int x, int y )
	{
		// The mark is read before the old cell is cleared. When the new cell is the old one, the
		// set after the clear restores it. Layer values are bytes, so only indices up to 127 fit.
		int mark = TileMap.getLayerValue( ( byte ) 2, baseInfo[8], baseInfo[9] );
		TileMap.setLayerValue( ( byte ) 2, baseInfo[8], baseInfo[9], ( byte ) -1 );
		baseInfo[8] = ( short ) x;
		baseInfo[9] = ( short ) y;
		TileMap.setLayerValue( ( byte ) 2, x, y, ( byte ) mark );
	}

	public void computeSpeed()
	{
		diagonalStep = -1;
	}

	/**
	 * One step of stats[14] pixels in a direction (0 left, 1 right, 2 up, 3 down, 4..7 the
	 * diagonals). Returns false when a wall or the map's edge blocks it; a zone that holds the actor
	 * leaves it in place but still returns true.
	 */
	public final boolean moveInDirection( int dir )
	{
		// computeSpeed runs first so diagonalStep is current; the base version resets it to -1,
		// which selects the scaled fallback.
		computeSpeed();
		int step = stats[14];
		int dx = 0, dy = 0;
		if( dir >= 4 )
		{
			// 1000 / 1414 scales by about 1 / sqrt 2: a step of 10 gives 7 on each axis.
			step = diagonalStep >= 0 ? diagonalStep : step * 1000 / 1414;
		}
		if( dir == 0 || dir == 4 || dir == 6 )
		{
			dx = -step;
		}
		else if( dir == 1 || dir == 5 || dir == 7 )
		{
			dx = step;
		}
		if( dir == 2 || dir == 4 || dir == 5 )
		{
			dy = -step;
		}
		else if( dir == 3 || dir == 6 || dir == 7 )
		{
			dy = step;
		}
		int x = baseInfo[8] + dx;
		int y = baseInfo[9] + dy;
		// A position at 0 or at the map's width or height is out, and any nonzero tile blocks.
		if( x <= 0 || y <= 0 || x >= TileMap.getWidth() || y >= TileMap.getHeight() || TileMap.getTileAt( x, y ) != 0 )
		{
			return false;
		}
		// When the zone refuses, there is no move but the result is still true, so callers cannot
		// tell a hold from a step.
		if( zone == null || zone.canMoveTo( this, x, y ) )
		{
			setPosition( x, y );
		}
		return true;
	}

	/** Steps towards a point at speed along dir, stopping on it (Player's charge). */
	public final void stepTowards( int dir, int speed, int x, int y )
	{
		if( speed == 0 )
		{
			return;
		}
		int saved = stats[14];
		// The Manhattan distance caps the step so the actor stops on the point: 5 left at speed 8
		// moves 5.
		int left = Math.abs( x - baseInfo[8] ) + Math.abs( y - baseInfo[9] );
		stats[14] = left < speed ? left : speed;
		if( stats[14] > 0 )
		{
			moveInDirection( dir );
		}
		// stats[14] is restored so the temporary cap does not outlive the call.
		stats[14] = saved;
	}

	/** The direction id towards another actor: mode 0 four ways, 1 eight, 2 sixteen. */
	public final int directionTo( Actor other, int mode )
	{
		// The angle from this actor to other, on the 256-step circle of Collision.angleTo.
		return DirectionTable.quantizeAngle( Collision.angleTo( other.baseInfo[8] - baseInfo[8], other.baseInfo[9] - baseInfo[9] ), mode );
	}

	/** Body box (animation set A) in world corners, mirrored when facing right. */
	public final short[] boundingBox()
	{
		short[] box = Resources.animations[baseInfo[6]].getPose( ( byte ) 1, baseInfo[7], counters[0] );
		// Mirrored about the origin: x edges -10 and 4 become -4 and 10.
		if( baseInfo[15] == 1 )
		{
			short t = box[0];
			box[0] = ( short ) -box[2];
			box[2] = ( short ) -t;
		}
		Collision.translate( box, baseInfo[8], baseInfo[9] );
		return box;
	}

	public final boolean contains( Actor other )
	{
		// The other actor's origin point is tested against this body box; x2 and y2 are excluded.
		return Collision.contains( other.baseInfo[8], other.baseInfo[9], boundingBox() );
	}

	/**
	 * The sight in front of the actor: stats[54] long and twice stats[55] wide, in world corners.
	 */
	public final short[] getSightRect()
	{
		int x = baseInfo[8], y = baseInfo[9], l = stats[54], w = stats[55];
		// Example: at (100, 50), with l 40 and w 10, facing right gives {100, 40, 140, 60}. Any
		// direction other than 0, 1 and 2, the diagonals included, takes the downward rect.
		switch( baseInfo[15] )
		{
			case 0:
				return new short[] { ( short ) ( x - l ), ( short ) ( y - w ), ( short ) x, ( short ) ( y + w ) };
			case 1:
				return new short[] { ( short ) x, ( short ) ( y - w ), ( short ) ( x + l ), ( short ) ( y + w ) };
			case 2:
				return new short[] { ( short ) ( x - w ), ( short ) ( y - l ), ( short ) ( x + w ), ( short ) y };
			default:
				return new short[] { ( short ) ( x - w ), ( short ) y, ( short ) ( x + w ), ( short ) ( y + l ) };
		}
	}

	/** Called each frame by Game: an actor that comes into the view takes part. */
	public void activateInView()
	{
		// FLAG_DONE keeps a finished actor from coming back. This method never clears FLAG_ACTIVE,
		// so leaving the view does not stop an actor.
		if( !hasFlag( FLAG_ACTIVE ) && !hasFlag( FLAG_DONE ) && shouldActivate() )
		{
			setFlag( FLAG_ACTIVE );
		}
	}

	public final boolean shouldActivate()
	{
		// Only the origin point is tested: an actor whose origin is just outside the view stays
		// inactive, though drawScene still draws it.
		return Collision.contains( baseInfo[8], baseInfo[9], Camera.viewRect );
	}

	public boolean takeBulletHit( Bullet bullet )
	{
		// A plain actor ignores bullets.
		return false;
	}

	public final void registerAttacker( Actor attacker )
	{
		// Without a zone, the attacker is not recorded.
		if( zone != null )
		{
			zone.addMember( attacker );
		}
	}

	/** A short shake of the screen. */
	public final void playDeathEffect()
	{
		Stage.configureShake( 3, 240 );
	}

	/** Trait 64 dies quietly. */
	public final boolean skipsDeathEffect()
	{
		return hasTrait( 64 );
	}

	/** A mark over an actor that is engaged in a fight. */
	public final void drawHeadIcon( Graphics g, int x, int y )
	{
		if( hasFlag( FLAG_ENGAGED ) )
		{
			// Drawn 12 pixels above the given point.
			Collision.drawOutlinedString( g, "!", x, y - 12, Graphics.HCENTER | Graphics.TOP, 0xff4040, 0 );
		}
	}

	/** A mark over an actor held in a zone. */
	public final void drawHeadEffect( Graphics g, int x, int y )
	{
		if( hasFlag( FLAG_IN_ZONE ) )
		{
			g.setColor( 0xff8000 );
			g.drawRect( x - 3, y - 3, 6, 6 );
		}
	}

	/**
	 * 获取当前动画的攻击矩形.
	 */
	public final short[] getRect() {
		// The current sequence and frame at the actor's position; getRectAt takes any of these.
		return getRectAt(baseInfo[6], baseInfo[7], counters[0], baseInfo[8], baseInfo[9]);
	}

	/**
	 * 获取指定动画姿态的矩形.
	 * 镜像时偏移, 再转换到世界坐标.
	 */
	public final short[] getRectAt(short animId, short seq, short frame, short x, short y) {
		// Pose set 2 here; boundingBox uses set 1.
		short[] box = Resources.animations[animId].getPose((byte) 2, seq, frame);
		if ((box[0] != 0
				|| box[0] != box[2])
				&& baseInfo[15] == 1) {
			short t;

			// In mirrored facing (baseInfo[15] == 1), both x edges are shifted by |left + right| to
			// flip the box about the unit's origin.
			if ((t = (short) (box[0] + box[2])) < 0) {
				t = (short) -t;
			}
			box[0] += t;
			box[2] += t;
		}
		// 转换到世界坐标
		Collision.translate(box, x, y);
		return box;
	}

}
