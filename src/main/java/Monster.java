/**
 * Drives a routed enemy that copies its settings from baseInfo into stats, reacts when the player
 * enters its sight rectangle, and on attack frames either strikes each hero or fires a fan of
 * three shots. update first forces onPhaseEnd when stats[4] has run out outside state 8, then lets
 * the superclass handle the tick and covers states 10 and 11 itself when it does not.
 */
public final class Monster extends RoutedActor{

	public static final short[][] frameTable={
		{0},
		{0},
		{},
		{},
		{},
		{3},
		{4},
		{},
		{5},
		{1},
		{0},
		{1},
		{2},
	};

	public Monster()
	{
		actionFrames=frameTable;
	}

	public final void init()
	{
		stats=new int[63];
		super.init();
		stats[15]=baseInfo[34];
		stats[16]=baseInfo[35];
		// stats[4] and stats[5] both start from baseInfo[26]; when stats[4] drops to 0 or below,
		// outside state 8, onPhaseEnd runs every update.
		stats[4]=stats[5]=baseInfo[26];
		stats[9]=baseInfo[27];
		stats[56]=baseInfo[50];
		stats[58]=baseInfo[40];
		stats[57]=baseInfo[41];
		stats[20]=baseInfo[30];
		stats[21]=baseInfo[29];
		stats[19]=baseInfo[28];
		stats[53]=baseInfo[36];
		stats[54]=baseInfo[38];
		stats[55]=baseInfo[39];
		stats[59]=baseInfo[51];
		stats[60]=baseInfo[52];
		stats[61]=baseInfo[53];
		stats[62]=baseInfo[54];
		stats[38]=baseInfo[16];
		stats[39]=baseInfo[17];
		stats[40]=baseInfo[18];
		stats[41]=baseInfo[19];
		stats[36]=baseInfo[46];
		stats[37]=baseInfo[47];
		stats[42]=baseInfo[48];
		stats[43]=baseInfo[49];
		stats[22]=baseInfo[32];
		stats[23]=baseInfo[33];
		stats[11]=baseInfo[31];
		}

	public final boolean update(){
		if(!((baseInfo[3]==8)||(stats[4]>0)))onPhaseEnd();
		boolean handled=super.update();
		if(!handled)
		{
			switch(baseInfo[3])
			{
				// State 10 falls back to event 0 once the animation is done; state 11 is reported
				// as handled with no action.
				case 10:
					returnToIdle();
					handled=true;
					break;
				case 11:
					handled=true;
					break;
				default:
					break;
				}
			}
		return handled;
		}

	public final void onReset(){
		checkSight();
		}

	public final void onSpawn(){
		checkSight();
		}

	private void checkSight(){
    short[] sight=getSightRect();
    // Event 5 fires when the player's position lies inside the sight rectangle, both on spawn and
    // on reset.
    if(Collision.contains(Game.player.baseInfo[8], Game.player.baseInfo[9], sight[0], sight[1], sight[2], sight[3]))onEvent((short)5);
		}

	private void returnToIdle(){
		if(isAnimationDone())onEvent((short)0);
		}

	public final void onArrive(){
		super.onArrive();
		if(!paused&&getTickGain()>0)counters[1]+=getTickGain();
		if(!isAttackFrame())return;
		for(int i=0; i<Game.heroes.length; i++)
		{
			// stats[58] set to 0 means a melee attack; any other value fires bullets.
			if(stats[58]==0){tryAttack(Game.heroes[i]);}
			else
			{
				short[] rect=getRect();
				int angle=DirectionTable.getAngle(baseInfo[15]);
				// three shots spread around the facing angle
				for(int a=-1; a<=1; a++)
				{
					int spread=16*a, dir=angle;
					dir+=spread;
					if(dir<0)dir+=255;
					if(dir>255)dir-=255;
					short dirId=DirectionTable.quantizeAngle(dir, 2);
					// Each shot uses flags 5 (hits heroes, not stopped by tiles), sequence 7 plus
					// its quantized direction, end sequence 6, no per-tick change, a step of 8
					// along dir, and angles already in 256 steps so no conversion.
					Bullet.addBullet(null, 4+1, baseInfo[6], 7+dirId,
                                6, rect[0], rect[1], 0, 
                                0, dir, 8, 
                                getAttack(), this, false);
					}
				// one volley, however many heroes there are
				break;
				}
			}

		}

	public final void onFinish(){
		if(isAnimationDone())onEvent((short)5);
		}

	public final void onPhaseEnd(){
		super.onPhaseEnd();
		}

	}
