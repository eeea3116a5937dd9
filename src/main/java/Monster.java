public final class Monster extends Enemy{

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
		// The array is sized for the highest index written here, 62.
		vars=new int[63];
		super.init();
		vars[15]=params[34];
		vars[16]=params[35];
		// vars[4] and vars[5] both start from params[26]; when vars[4] drops to 0 or below,
		// outside state 8, onPhaseEnd runs every update.
		vars[4]=vars[5]=params[26];
		vars[9]=params[27];
		vars[56]=params[50];
		vars[58]=params[40];
		vars[57]=params[41];
		vars[20]=params[30];
		vars[21]=params[29];
		vars[19]=params[28];
		vars[53]=params[36];
		vars[54]=params[38];
		vars[55]=params[39];
		vars[59]=params[51];
		vars[60]=params[52];
		vars[61]=params[53];
		vars[62]=params[54];
		vars[38]=params[16];
		vars[39]=params[17];
		vars[40]=params[18];
		vars[41]=params[19];
		vars[36]=params[46];
		vars[37]=params[47];
		vars[42]=params[48];
		vars[43]=params[49];
		vars[22]=params[32];
		vars[23]=params[33];
		vars[11]=params[31];
		}

	public final boolean update(){
		boolean flag=true;
		if(!((params[3]==8)||(vars[4]>0)))onPhaseEnd();
		if(!(flag=super.update()))
		{
			// When the base update finishes, states 10 and 11 keep the monster alive; state 10
			// also goes back to event 0 when it is ready.
			switch(params[3])
			{
				case 10:
					startWaiting();
					flag=true;
					break;
				case 11:
					flag=true;
					break;
				default:
					break;
				}
			}
		return flag;
		}

	public final void onReset(){
		checkHit();
		}

	public final void onSpawn(){
		checkHit();
		}

	private void checkHit(){
    short[] sight=getSightRect();
    if(Geometry.contains(Game.player.params[8], Game.player.params[9], sight[0], sight[1], sight[2], sight[3]))onEvent((short)5);
		}

	private void startWaiting(){
		if(isReady())onEvent((short)0);
		}

	public final void onArrive(){
		super.onArrive();
		// Skipped while paused.
		if(!paused&&getGain()>0)counters[1]+=getGain();
		if(!canAttack())return;
		for(int i=0; i<Game.heroes.length; i++)
		{
			// vars[58] set to 0 means a melee attack; any other value fires bullets.
			if(vars[58]==0){meleeAttack(Game.heroes[i]);}
			else
			{
				short[] coin=getRect();
				int angle=(int)Angles.getOffset(params[15]);
				// three shots spread around the facing angle
				for(int a=-1; a<=1; a++)
				{
					// The spread is 16 units on a 0..255 scale. Wrapping uses 255 rather than 256,
					// so -16 becomes 239.
					int mi=16*a, dir=angle;
					dir+=mi;
					if(dir<0)dir+=255;
					if(dir>255)dir-=255;
					short s=(short)Angles.quantizeAngle(dir, 2);
					// Flags 4+1 make the bullet hit heroes and move freely. It spawns at the
					// top-left of the rect with a step of 8 along dir; dir is already on the
					// 0..255 scale, so no conversion is asked for.
					Bullet.addBullet(null, 4+1, params[6], 7+s,
                                6, coin[0], coin[1], 0, 
                                0, dir, 8, 
                                getAttackPower(), this, false);
					}
				}
			}

		}

	public final void onFinish(){
		if(isReady())onEvent((short)5);
		}

	public final void onPhaseEnd(){
		super.onPhaseEnd();
		}

	}
