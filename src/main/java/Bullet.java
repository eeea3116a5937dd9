/*
 * Runs a fixed pool of 40 projectiles: addBullet claims a free slot, updateAll moves, hit-tests
 * and retires the live ones each tick, and paint draws one. attributes[0] holds the slot index
 * while a bullet is live and -1 while the slot is free, and poolTop tracks the lowest free slot,
 * so addBullet and destroy must keep both in step. A live bullet also marks its map cell in
 * TileMap layer 4 with its slot index minus 127, and that mark is cleared and rewritten as it
 * moves or is destroyed.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet{

	/**
	 * Per-bullet state: [1] ending, [2] flags, [3] animation, [4] current sequence, [5] end
	 * sequence, [6] and [7] position, [8] and [9] speeds, [10] to [13] x and y steps, [14] and
	 * [15] angles, [16] power.
	 */
	public int[] attributes=new int[18];
	public Actor owner;
	//[0]:frame
	public short[] counters=new short[2];

	public static Bullet[] pool=new Bullet[40];
	private static int poolTop=0;
	public static int count=0;

	static
	{
		for(int i=0; i<pool.length; i++)
			{
				pool[i]=new Bullet();
			pool[i].attributes[0]=-1;
			}
		}

	public static final void destroyAll()
	{
		for(int i=0; i<pool.length; i++)if(pool[i].attributes[0]>=0)pool[i].destroy();
	}

	public static final Bullet addBullet(String name, int flags, int animId, int seq, int endSeq, int x, int y, int startAngle, int startSpeed, int endAngle, int endSpeed, int power, Actor owner, boolean convertto256){
		if((startAngle<0||startAngle>=360||endAngle<0||endAngle>=360))
		{
			System.out.println("Bullet:add() illegal angle!");
			return null;
			}
			// poolTop equals pool.length only after the scan below finds no free slot, so a full
			// pool refuses the bullet.
			if(poolTop==pool.length)return null;
			if((flags&2)==2)
			{
				// With flag 2 set, a bullet cannot spawn on a cell whose layer 2 value is 0 or
				// more.
				if(TileMap.getLayerValue((byte)2, x, y)>-1)return null;
				}
			if(convertto256){
				// Degrees are scaled to a 256-step circle, for example 90 becomes 90*256/360 = 64.
				startAngle=startAngle*256/360;
				endAngle=endAngle*256/360;
				}
			Bullet b=pool[poolTop];
			b.attributes[0]=poolTop;

			b.attributes[1]=0;
			b.attributes[2]=flags;
			b.attributes[3]=animId;
			b.attributes[4]=seq;
			b.attributes[5]=endSeq;
			b.attributes[14]=startAngle;
			b.attributes[15]=endAngle;
			b.attributes[6]=x;
			b.attributes[7]=y;
			b.attributes[8]=endSpeed;
			b.attributes[9]=startSpeed;
			// Position moves by [10] and [11] each tick, and those then grow by [12] and [13], so
			// the start speed and angle act as a per-tick change while the end speed and angle
			// give the first step.
			b.attributes[12]=Collision.xComponent(startSpeed, startAngle);
			b.attributes[13]=Collision.yComponent(startSpeed, startAngle);
			b.attributes[10]=Collision.xComponent(endSpeed, endAngle);
			b.attributes[11]=Collision.yComponent(endSpeed, endAngle);

			b.attributes[16]=power;
			b.owner=owner;

			TileMap.setLayerValue((byte)4, b.attributes[6], b.attributes[7], (byte)(b.attributes[0]-127));
			poolTop++;
			// Scans upward for the next free slot; each occupied slot bumps poolTop, so if none is
			// free poolTop ends at pool.length.
			for(int i=poolTop; i<pool.length; i++)
			{
				if(pool[i].attributes[0]<0)
				{
					poolTop=i;
					break;
					}
				poolTop++;
				}
			count++;
			return b;
		}

	public final void end(){
		// An end sequence of -1 removes the bullet at once; otherwise that sequence plays with [1]
		// set, and updateAll destroys the bullet once both counters are back at 0.
		if(attributes[5]==-1)
			{
			destroy();
			return;
			}

		attributes[4]=attributes[5];
		attributes[1]=1;

		}

	private void destroy(){
		// Lowering poolTop to this slot lets the next addBullet reuse the lowest free slot.
		if(attributes[0]<poolTop){poolTop=attributes[0];
			if(attributes[0]<0)System.out.println("destroy(): error!");
			}
		attributes[0]=-1;
		owner=null;
		count--;
		TileMap.setLayerValue((byte)4, attributes[6], attributes[7], (byte)0);
		}

	private boolean isAtRest(){
		if(counters[0]==0&&counters[1]==0)return true;
		else return false;
		}

	private void advanceAnimation(){
		Resources.animations[attributes[3]].advanceFrame((short)attributes[4], counters);
		}

	public final void paint(Graphics g, int camX, int camY){
		Resources.animations[attributes[3]].drawWithDefaults(g, attributes[4], counters[0], attributes[6] - camX, attributes[7] - camY, (attributes[2] & 32) == 32);
		}

	public static final void updateAll()
	{
		int oldX=0, oldY=0, newX=0;
		// Slots are walked from the top down, so slots above i have already moved this tick when
		// the old-cell check below runs.
		for(int i=pool.length-1; i>=0; i--)
		{
			boolean deleteBullet=false;
			if(pool[i].attributes[0]<0)
				continue;
			Bullet b=pool[i];
			b.advanceAnimation();
			if(b.attributes[1]==1)
			{
				if(b.isAtRest())
				{
					b.destroy();
					continue;
					}
				}
			else
			{
				short[] bounding=Resources.animations[b.attributes[3]].getPose((byte)2, b.attributes[4], b.counters[0]);
				Collision.translate(bounding, b.attributes[6], b.attributes[7]);
				// Flag 4 tests heroes, and flags 8 or 16 test actors that are not hidden, not done
				// and whose type has bit 1; a hit that takeBulletHit accepts ends the bullet
				// unless flag 64 lets it pass through.
				if((b.attributes[2]&4)==4)
				{
					for(int j=0; j<Game.heroes.length; j++)
					{
						if(Collision.intersects(bounding, Game.heroes[j].boundingBox()))
						{
							if(Game.heroes[j].takeBulletHit(b))
								if((b.attributes[2]&64)!=64)
								{
									deleteBullet=true;
									break;
									}
							}
						}
					}
				if(!deleteBullet&&((b.attributes[2]&8)==8||(b.attributes[2]&16)==16))
				{
					Actor entity=null;
					for(int j=0; j<Game.actorCount; j++)
					{
						
						entity=Game.actors[Game.actorOrder[j]];
						if(entity==null)
							continue;
						if(entity.hasFlag(Actor.FLAG_HIDDEN))continue;
						if(entity.hasFlag(Actor.FLAG_DONE))continue;
						if((Game.typeFlags[entity.baseInfo[0]]&1)!=1)continue;
						if(Collision.intersects(bounding, entity.boundingBox()))
						{
							if(entity.takeBulletHit(b))
							{
								if((b.attributes[2]&64)!=64)
								{
									deleteBullet=true;
									break;
									}
								}
							}
						}
					}
				// A flag-64 bullet instead ends when both animation counters are back at 0.
				if((b.attributes[2]&64)==64&&b.isAtRest())
					deleteBullet=true;
				if(!deleteBullet)
				{
					// homing: re-aim both speeds at the player
					if((b.attributes[2]&256)==256)
					{
						int angle=Collision.angleTo(Game.player.baseInfo[8]-b.attributes[6], Game.player.baseInfo[9]-b.attributes[7]);
						b.attributes[14]=b.attributes[15]=angle;
						int startSpeed=b.attributes[9];
						int endSpeed=b.attributes[8];
						b.attributes[12]=Collision.xComponent(startSpeed, angle);
						b.attributes[13]=Collision.yComponent(startSpeed, angle);
						b.attributes[10]=Collision.xComponent(endSpeed, angle);
						b.attributes[11]=Collision.yComponent(endSpeed, angle);
						}
					oldX=b.attributes[6];
					oldY=b.attributes[7];
					// The new position uses the step from before it grows by [12] and [13].
					newX=oldX+b.attributes[10];
					int newY=oldY+b.attributes[11];
					b.attributes[10]+=b.attributes[12];
					b.attributes[11]+=b.attributes[13];
					if(!Collision.contains(newX, newY, Camera.viewRect[0], Camera.viewRect[1], Camera.viewRect[2], Camera.viewRect[3])||!Collision.contains(newX, newY, 0, 0, TileMap.getWidth(), TileMap.getHeight()))
						b.end();
					else
					{
						// Without flag 1, the bullet keeps moving only if flag 2 is set and the
						// tile at the new position is 0; otherwise it ends.
						if((b.attributes[2]&1)!=1&&((b.attributes[2]&2)!=2||TileMap.getTileAt(newX, newY)!=0))
						{
							b.end();
							}
						else
						{
							boolean clearOld=true;

							// decide whether the old cell may be cleared in the map
							int oldCell=TileMap.getCellIndex(b.attributes[6], b.attributes[7]);

							// the old cell stays marked while any live slot above i is in it
							for(int j=pool.length-1; j>i; j--)
							{
								if(pool[j].attributes[0]<0)continue;
								if(oldCell==TileMap.getCellIndex(pool[j].attributes[6], pool[j].attributes[7])){clearOld=false;break;}
								}
							if(clearOld)TileMap.setLayerValue((byte)4, b.attributes[6], b.attributes[7], (byte)0);
							b.attributes[6]=newX;
							b.attributes[7]=newY;

							TileMap.setLayerValue((byte)4, b.attributes[6], b.attributes[7], (byte)(b.attributes[0]-127));
							}
						}
					}
				else
					b.end();
				}
			}
		}

	/**
	 * Maps a 16-way direction id to its place 0..15 in angle order (its angle / 16). Any other
	 * value gives 0.
	 */
	public static final int toAngleStep(int dirId)
	{
		switch(dirId)
		{
			case 0:
			return 8;
				
			case 1:
			return 0;
				
			case 2:
			return 12;
				
			case 3:
			return 4;
				
			case 4:
			return 10;
				
			case 5:
			return 14;
				
			case 6:
			return 6;
				
			case 7:
			return 2;
				
			case 8:
			return 9;
				
			case 9:
			return 15;
				
			case 10:
			return 11;
				
			case 11:
			return 3;
				
			case 12:
			return 7;
				
			case 13:
			return 1;
				
			case 14:
			return 13;
				
			case 15:
			return 5;
				
			}
		return 0;
		}
	}
