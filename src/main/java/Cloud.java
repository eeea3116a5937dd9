public final class Cloud extends Actor3
{

	public Cloud()
	{
	}

	public final void init()
	{
		// Slot 14 (the drift speed) is set before super.init, so the array has 15 slots.
		stats = new int[15];
		stats[14] = baseInfo[16];
		super.init();
		changeHp( 100 );
		onEvent( ( short ) 3 );
	}

	public final void move()
	{
		// drift horizontally and wrap around the visible area
		switch( baseInfo[15] )
		{
			case 0:
				baseInfo[8] -= stats[14];
				// Leftward drift wraps 330 pixels ahead once the cloud is more than 20 pixels left
				// of the camera.
				if( baseInfo[8] < 0 || baseInfo[8] < ( Camera.getX() - 20 ) )
				{
					baseInfo[8] += 330;
				}
				if( baseInfo[8] > TileMap.getWidth() )
				{
					baseInfo[8] = ( short ) ( TileMap.getWidth() - 5 );
					return;
				}
				break;
			case 1:
				baseInfo[8] += stats[14];
				if( baseInfo[8] > TileMap.getWidth() )
				{
					baseInfo[8] = ( short ) ( TileMap.getWidth() - 320 - 5 );
				}
				// Rightward drift past 10 pixels beyond a 320-wide view jumps back 10 pixels left
				// of the camera.
				if( baseInfo[8] > ( Camera.getX() + 320 + 10 ) )
				{
					baseInfo[8] = ( short ) ( Camera.getX() - 10 );
				}
				if( baseInfo[8] < 0 )
				{
					baseInfo[8] = 10;
				}
				break;

			default:
				break;
		}
	}
}
