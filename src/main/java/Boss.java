/**
 * The frame table is used only for variant 0; other ids leave actionFrames unset.
 */
public final class Boss extends Actor{

	private int fireCount=0;

	public static final short[][] frameTable={
		{0,0,0,0},
		{0,0,0,0},
		{0,0,0,0},
		{1,1,1,1},
		{},
		{},
		{2,2,2,2},
		{},
		{3,3,3,3}
	};
	private int variant;

	public Boss(int id){
		variant=id;
  switch(id)
  {
			case 0:
    actionFrames=frameTable;
				break;
   default:
				break;
			}
		}

	public final void init(){
		// The stats array must be allocated before super.init(), which may use it.
		stats=new int[46];
		super.init();

		stats[42]=baseInfo[22];
		stats[43]=baseInfo[23];
		stats[38]=baseInfo[16];
		stats[39]=baseInfo[17];
		stats[40]=baseInfo[18];
		stats[41]=baseInfo[19];
		stats[36]=baseInfo[20];
		stats[37]=baseInfo[21];
		stats[44]=baseInfo[24];
		stats[45]=baseInfo[25];
		stats[22]=baseInfo[26];
		stats[23]=baseInfo[27];
		stats[11]=baseInfo[28];

  onEvent((short)0);

		}

	public final void activateInView(){

		super.activateInView();

		if(hasFlag(Actor.FLAG_TRIGGERED)||!shouldActivate())return;
		setFlag(Actor.FLAG_ENGAGED);
		setFlag(Actor.FLAG_TRIGGERED);
		}

	public final void onReset(){

    Actor player=Game.player;
    short[] rect=getRect();
    if(!Collision.contains(player.getX(),player.getY(),rect[0],rect[1],rect[2],rect[3]))return;

		switch(variant)
		{
			case 0:
				// The button fires when stats[45] is 0 or less (no limit), or while fireCount is
				// still below stats[45]. KeyInput.reset clears the press so it is not handled twice.
				if(KeyInput.isPressed(16384)&&((stats[45]<=0)||(fireCount++<stats[45]&&stats[45]>0)))
				{
					KeyInput.reset();
				onEvent((short)6);
				setTimer((short)50);
				}
				break;
   default:
    break;
   }

		}

	public final void onFinish(){

		if(isAnimationDone())onEvent((short)8);

		}

	public final void onPhaseEnd(){

		phaseCount++;

  // Each phase end gives back the full number of shots.
  fireCount=0;
  
		if(isAnimationDone())
		{
			switch(variant)
			{
				case 0:
					if(baseInfo[24]==0)setTimer((short)0);
					else setTimer((short)50);
					super.onPhaseEnd();
					setFlag(Actor.FLAG_DONE);
					clearFlag(Actor.FLAG_ENGAGED);
					break;
   default:
				break;
				}
			}

		}

	public final boolean takeHit(Actor attacker){

   // When baseInfo[3] is 3, 8 or 6, or stats[45] is 0 or less, no attack is made and false is
   // returned.
   if(baseInfo[3]==3||baseInfo[3]==8||baseInfo[3]==6||stats[45]<=0)return false;
			
		switch(variant)
		{
			case 0:
				onEvent((short)6);
				break;
   default:
				break;
			}

		return true;
		}

	}
