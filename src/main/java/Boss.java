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
		// The vars array must be allocated before super.init(), which may use it.
		vars=new int[46];
		super.init();

		vars[42]=params[22];
		vars[43]=params[23];
		vars[38]=params[16];
		vars[39]=params[17];
		vars[40]=params[18];
		vars[41]=params[19];
		vars[36]=params[20];
		vars[37]=params[21];
		vars[44]=params[24];
		vars[45]=params[25];
		vars[22]=params[26];
		vars[23]=params[27];
		vars[11]=params[28];

  onEvent((short)0);

		}

	public final void unlockItems(){

		super.unlockItems();

		if(hasFlag(Entity.FLAG_TRIGGERED)||!shouldActivate())return;
		setFlag(Entity.FLAG_ENGAGED);
		setFlag(Entity.FLAG_TRIGGERED);
		}

	public final void onReset(){

    Entity u=Game.player;
    short[] rect=getRect();
    if(!Geometry.contains(u.getX(),u.getY(),rect[0],rect[1],rect[2],rect[3]))return;

		switch(variant)
		{
			case 0:
				// The button fires when vars[45] is 0 or less (no limit), or while fireCount is
				// still below vars[45]. Input.reset clears the press so it is not handled twice.
				if(Input.isPressed(16384)&&((vars[45]<=0)||(fireCount++<vars[45]&&vars[45]>0)))
				{
					Input.reset();
				onEvent((short)6);
				setTimer((short)50);
				}
				break;
   default:
    break;
   }

		}

	public final void onFinish(){

		if(isReady())onEvent((short)8);

		}

	public final void onPhaseEnd(){

		phaseCount++;

  // Each phase end gives back the full number of shots.
  fireCount=0;
  
		if(isReady())
		{
			switch(variant)
			{
				case 0:
					if(params[24]==0)setTimer((short)0);
					else setTimer((short)50);
					super.onPhaseEnd();
					setFlag(Entity.FLAG_DONE);
					clearFlag(Entity.FLAG_ENGAGED);
					break;
   default:
				break;
				}
			}

		}

	public final boolean attackOther(Actor target){

   // When params[3] is 3, 8 or 6, or vars[45] is 0 or less, no attack is made and false is
   // returned.
   if(params[3]==3||params[3]==8||params[3]==6||vars[45]<=0)return false;
			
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
