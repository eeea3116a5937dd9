import javax.microedition.lcdui.Graphics;

/**
 * Enemy driven by route states in baseInfo[3]; stats is a 68-slot copy of its tuning values
 * taken from baseInfo.
 */
public final class Enemy extends RoutedActor
{
	/**
	 * Row is the route state; within a row, each group of four entries belongs to one phase value,
	 * indexed by phase * 4 + baseInfo[15].
	 */
	public static final short[][] frameTable =
	{
		{0, 0, 1, 2},
		{0, 0, 1, 2},
		{0, 0, 1, 2},
		{3, 3, 4, 5},
		{3, 3, 4, 5},
		{6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14},
		{18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26},
		{15, 15, 16, 17},
		{30, 30, 31, 32},
		{3, 3, 4, 5},
		{3, 3, 4, 5},
		{3, 3, 4, 5},
		{27, 27, 28, 29},
		{33, 33, 34, 35},
		{40, 40, 42, 41},
	};

	private int savedSpeed = 4;
	private boolean pendingLeap = false;

	public Enemy()
	{
		super();
		actionFrames = frameTable;
	}

	public final void init()
	{
		// The array must exist before super.init runs, and it is sized 68 so the highest index
		// written below, 67, fits.
		stats = new int[68];
		super.init();

		stats[15] = baseInfo[34];
		stats[16] = baseInfo[35];
		stats[56] = baseInfo[41];
		stats[57] = baseInfo[40];
		stats[54] = baseInfo[39];
		stats[55] = baseInfo[38];
		stats[14] = baseInfo[25];
		stats[1] = baseInfo[58];
		stats[59] = baseInfo[36];
		stats[62] = baseInfo[37];
		stats[58] = baseInfo[43];
		stats[61] = baseInfo[56];
		stats[60] = baseInfo[57];
		stats[24] = baseInfo[59];
		stats[30] = baseInfo[60];
		stats[25] = baseInfo[61];
		stats[31] = baseInfo[62];
		stats[26] = baseInfo[63];
		stats[32] = baseInfo[64];
		// Slots 4 and 5 start equal; update treats slot 4 at or below zero as the trigger for
		// route 8.
		stats[4] = stats[5] = baseInfo[26];
		stats[9] = baseInfo[27];

		stats[34] = baseInfo[70];
		stats[33] = baseInfo[65];
		stats[35] = baseInfo[66];
		stats[65] = baseInfo[55];
		stats[63] = baseInfo[54];
		stats[64] = baseInfo[53];
		stats[66] = baseInfo[52];
		stats[67] = baseInfo[42];
		stats[42] = baseInfo[50];
		stats[43] = baseInfo[51];
		stats[38] = baseInfo[44];
		stats[39] = baseInfo[45];
		stats[40] = baseInfo[46];
		stats[41] = baseInfo[47];
		stats[36] = baseInfo[48];
		stats[37] = baseInfo[49];

        stats[20] = baseInfo[30];
        stats[21] = baseInfo[29];
        stats[19] = baseInfo[28];
		stats[22] = baseInfo[32];
		stats[23] = baseInfo[33];
		stats[11] = baseInfo[31];
	}

	public final void playAnimation()
	{
		byte phase = 0;
		switch( baseInfo[3] )
		{
			case 5:
				phase = attackVariant;
				break;

			case 6:
				phase = hitKind;
				break;
		}

		// A negative state with a positive baseInfo[7] plays that sequence directly instead of a
		// table lookup.
		if( baseInfo[3] < 0 && baseInfo[7] > 0 )
		{
			setSequence( baseInfo[7] );
		}
		else
		{
			// The bounds check covers rows of four: with phase 1 and baseInfo[15] 2, index 6 is past
			// a four-entry row and only gets logged.
			if( ( phase << 2 ) + baseInfo[15] < frameTable[baseInfo[3]].length )
			{
				setSequence( frameTable[baseInfo[3]][( phase << 2 ) + baseInfo[15]] );
			}
			else
			{
				System.out.println( "Error: XEnemy: " + objectId + "动画状态列表出界！baseInfo[INFO_OBJ_STATE] = " + baseInfo[3] + " (id << 2) + baseInfo[INFO_OBJ_DIR] = " + ( ( phase << 2 ) + baseInfo[15] ) );
			}
		}
	}

	public final boolean update()
	{
		// Once slot 4 drops to zero or below, route 8 is forced unless already in it.
		if( baseInfo[3] != 8 && stats[4] <= 0 )
		{
			this.startRoute( ( short ) 8 );
		}
		if( !super.update() )
		{
			// These handlers run only when super.update returns false; states 10 through 13 report
			// true, every other path reports false.
			switch( baseInfo[3] )
			{
				case 14:
					this.leapBack();
					break;

				case 10:
					this.chase();
					return true;

				case 11:
					return true;

				case 12:
					this.finishAttack();
					return true;

				case 13:
					this.finishRecover();
					return true;

			}
		}
		else
		{
			return false;
		}
		return false;
	}

	public final void onReset()
	{
		// A leap set by chase is started here: the current slot 14 is saved for leapBack to
		// restore, and the enemy faces away from the player.
		if( pendingLeap )
		{
			pendingLeap = false;
			savedSpeed = stats[14];
			setDirection( DirectionTable.getOpposite( directionTo( getPlayer(), 0 ) ) );
			this.startRoute( ( short ) 14 );
		}
		else
		{
			// While idleTimer counts down nothing new starts; after that, statusActive[2] blocks
			// any new route.
			if( idleTimer > 0 )
			{
				idleTimer-- ;
			}
			else
			{
				if( statusActive[2] )
				{
					return;
				}
				if( this.isPlayerInSight() )
				{
					this.startRoute( ( short ) 10 );
				}
				else
				{
					this.startRoute( ( short ) 3 );
				}
			}
		}
	}

	public final void onSpawn()
	{
		// On a blocked move the enemy turns back and idles for 10 ticks, but the player check
		// below still runs and can override that route.
		if( !moveInDirection( getMoveDirection() ) )
		{ // blocked: turn back and wait
			setDirection( getBackDirection() );
			idleTimer = 10;
			this.startRoute( ( short ) 0 );
		}
		if( this.isPlayerInSight() )
		{
			this.startRoute( ( short ) 10 );
		}
		else
		{
			if( this.isAnimationDone() )
			{
				setDirection( Collision.randomRange( 0, 3 ) );
				idleTimer = 10;
				this.startRoute( ( short ) 0 );
			}
		}
	}

	public final void chase()
	{
		stateTicks++ ;
		// Facing is re-aimed at the player only on the first tick or at an animation end, and only
		// when turnDelay has run out, which it then resets from slot 62.
		if( stateTicks == 1 || isAnimationDone() )
		{
			if( turnDelay == 0 )
			{
				setDirection( directionTo( Game.player, 0 ) );
				turnDelay = ( byte ) stats[62];
			}
		}
		boolean moved = moveInDirection( baseInfo[15] );
		if( !this.isPlayerInSight() || !moved )
		{
			idleTimer = 15;
			this.startRoute( ( short ) 0 );
		}

		// attackVariant picks the attack; route 5 is started at the end of this branch regardless of
		// which variant was chosen.
		if( this.isPlayerInReach() && cooldown == 0 )
		{
			if( stats[67] > 0 )
			{
				if( Collision.chance( 50 ) )
				{
					attackVariant = 2;
				}
				else
				{
					attackVariant = 0;
				}
			}
			else
			{
				if( Collision.chance( stats[58] ) )
				{
					if( isAnimationDone() )
					{
						attackVariant = 0;
						this.startRoute( ( short ) 5 );
					}
				}
				else
				{
					if( Collision.chance( 50 ) )
					{
						attackVariant = 1;
					}
					else
					{
						attackVariant = 0;
					}
				}
			}
			this.startRoute( ( short ) 5 );
		}
		else
		{
			if( this.isPlayerAhead() && Collision.chance( stats[64] ) )
			{
				pendingLeap = true;
				this.startRoute( ( short ) 0 );
			}
			else
			{
				if( this.isPlayerInSight() && cooldown == 0 )
				{
					if( stats[67] > 0 )
					{
						if( Collision.chance( stats[58] ) )
						{
							if( isAnimationDone() )
							{
								attackVariant = 2;
								this.startRoute( ( short ) 5 );
							}
						}
					}
				}
			}
		}
	}

	public final void onArrive()
	{
		super.onArrive();
		// On a miss the frame's tick gain is added to the tick in counters[1].
		if( !hit && getTickGain() > 0 )
		{
			counters[1] += getTickGain();
		}
		if( isAttackFrame() )
		{
			stepForward();
			if( isAttackFrame() )
			{
				for( int i = 0; i < Game.heroes.length; i++ )
				{
					tryAttack( Game.heroes[i] );
				}
				// attackVariant 2 with slot 67 equal to 1 also fires a projectile aimed 18 pixels above
				// the first team member's base position.
				if( attackVariant == 2 )
				{
					if( stats[67] == 1 )
					{ // fire a projectile at the first target
						short[] rect = getRect();
						int angle = Collision.angleTo( Game.heroes[0].baseInfo[8] - rect[0], Game.heroes[0].baseInfo[9] - 18 - rect[1] );
						int dirIndex = Bullet.toAngleStep( DirectionTable.quantizeAngle( angle, 2 ) );
						Bullet.addBullet( null, 5, baseInfo[6], 47 + dirIndex, 39, rect[0], rect[1], 0, 0, angle, 13, stats[15] + stats[17], this, false );
					}
				}
			}
		}
		if( this.isAnimationDone() )
		{
			// Slot 59 sets the cooldown that must reach zero before chase starts another attack.
			cooldown = ( short ) stats[59];
			this.startRoute( ( short ) 0 );
		}
	}

	public final void leapBack()
	{
		short animId = baseInfo[6];
		Animation anim = Resources.animations[animId];
		short seq = frameTable[baseInfo[3]][baseInfo[15]];
		// Slot 14 is replaced with the per-frame value from the animation while leaping, then
		// restored from savedSpeed when the animation ends.
		stats[14] = anim.getFlagC( seq, counters[0] );
		moveInDirection( baseInfo[15] );
		if( isAnimationDone() )
		{
			stats[14] = savedSpeed;
			setDirection( getBackDirection() );
			this.startRoute( ( short ) 0 );
		}
	}

	public final void onEnd()
	{
		stateTicks++ ;
		if( stateTicks == 1 )
		{
			addFloatText( -1, "防御" );
		}
		// Slot 14 is swapped for the frame value only for the backward move, then restored at
		// once.
		short savedSpeed = ( short ) stats[14];
		stats[14] = Resources.animations[baseInfo[6]].getFlagC( baseInfo[7], counters[0] );
		moveInDirection( getBackDirection() );
		stats[14] = savedSpeed;
		if( isAnimationDone() )
		{
			if( Collision.chance( stats[61] ) )
			{
				attackVariant = 0;
				this.startRoute( ( short ) 5 );
			}
			else
			{
				this.startRoute( ( short ) 0 );
			}
		}
	}

	public final void onFinish()
	{
		stateTicks++ ;
		boolean endEarly = false;
		switch( hitKind )
		{
			case 0:
				knockBackStep();
				break;

			case 1:
				moveByFrameStep();
				break;

			case 2:
				moveByFrameStep();
				// On the last frame of hit kind 2, a tick past 20 in counters[1] gives a 1 in 100
				// chance to end early and go to route 12.
				if( counters[0] + 1 >= Resources.animations[baseInfo[6]].sequenceLengths[baseInfo[7]] )
				{
					if( counters[1] > 20 )
					{
						if( Collision.chance( 1, 100 ) )
						{
							endEarly = true;
						}
					}
				}
				break;

			default:
				break;
		}

		// stateTicks above 1 keeps the animation check from ending this state on its first tick.
		if( endEarly || ( stateTicks > 1 && isAnimationDone() ) )
		{
			if( hitKind == 2 )
			{
				this.startRoute( ( short ) 12 );
			}
			else
			{
				this.startRoute( ( short ) 0 );
			}
			hitKind = 0;
		}
	}

	public final void onPhaseEnd()
	{
		super.onPhaseEnd();
		TileMap.setLayerValue( ( byte ) 2, baseInfo[8], baseInfo[9], ( byte ) -1 );
	}

	public final void finishAttack()
	{
		if( this.isAnimationDone() )
		{
			this.startRoute( ( short ) 13 );
		}
	}

	public final void finishRecover()
	{
		if( this.isAnimationDone() )
		{
			this.startRoute( ( short ) 0 );
		}
	}

	public final boolean isPlayerInSight()
	{
		return Collision.inRange( DirectionTable.getAngle( baseInfo[15] ), baseInfo[8], baseInfo[9], stats[54], stats[55], Game.player.baseInfo[8], Game.player.baseInfo[9] );
	}

	public final boolean isPlayerInReach()
	{
		return Collision.inRange( DirectionTable.getAngle( baseInfo[15] ), baseInfo[8], baseInfo[9], stats[56], stats[57], Game.player.baseInfo[8], Game.player.baseInfo[9] );
	}

	public final boolean isPlayerAhead()
	{
		return Collision.inRange( DirectionTable.getAngle( baseInfo[15] ), baseInfo[8], baseInfo[9], stats[65], stats[63], Game.player.baseInfo[8], Game.player.baseInfo[9] );
	}

	public final boolean takeHit( Combatant attacker )
	{
		if( baseInfo[3] == 7 || baseInfo[3] == 1 || ( baseInfo[3] == 6 && stunTimer > 0 ) )
		{
			return false;
		}

		// Evade chance depends on where the player stands: full slot 60 in front, a third behind,
		// two thirds at the side; with 90, these are 90, 30 and 60.
		int chance;
		if( directionTo( Game.player, 0 ) == baseInfo[15] )
		{ // 正面
			chance = stats[60];
		}
		else if( getBackDirection() == directionTo( Game.player, 0 ) )
		{ // 背面
			chance = stats[60] / 3;
		}
		else
		{ // 侧面
			chance = stats[60] / 3 * 2;
		}
		// A successful evade starts route 7 and reports no hit; later calls in states 7 or 1 are
		// then ignored.
		if( Collision.chance( chance ) && !statusActive[2] )
		{
			setDirection( directionTo( attacker, 0 ) );
			this.startRoute( ( short ) 7 );
			return false;
		}
		// A hit during the leap first turns the enemy back around.
		if( baseInfo[3] == 14 )
		{
			setDirection( getBackDirection() );
		}
		if( super.takeHit( attacker ) && stats[4] > 0 )
		{
			setDirection( directionTo( attacker, 0 ) );
		}
		return this.hit;
	}

	public final boolean takeBulletHit( Bullet bullet )
	{
		if( baseInfo[3] == 7 || baseInfo[3] == 1 || ( baseInfo[3] == 6 && stunTimer > 0 ) )
		{
			return false;
		}

		int chance;
		if( directionTo( Game.player, 0 ) == baseInfo[15] )
		{ // 正面
			chance = stats[60];
		}
		else if( getBackDirection() == directionTo( Game.player, 0 ) )
		{ // 背面
			chance = stats[60] / 3;
		}
		else
		{ // 侧面
			chance = stats[60] / 3 * 2;
		}
		if( Collision.chance( chance ) && !statusActive[2] )
		{
			this.startRoute( ( short ) 7 );
			return false;
		}
		if( super.takeBulletHit( bullet ) && stats[4] > 0 )
		{
			setDirection( directionTo( bullet.owner, 0 ) ); // 朝向攻击自己的对象
		}
		return this.hit;
	}

	public final Actor getPlayer()
	{
		return Game.player;
	}

	public final Animation paint( Graphics g, int x, int y )
	{
		return super.paint( g, x, y );
	}
}
