/**
 * An actor that follows routes (Enemy, Monster): the route is its state row, started with
 * startRoute; it keeps the counters its route logic uses and the directions it walks.
 */
public abstract class RoutedActor extends Combatant
{
	public int idleTimer = 0;
	public byte turnDelay = 0;
	public int stateTicks = 0;
	/** set once the actor has left play for good */
	public boolean finished = false;
	public short objectId;

	public void init()
	{
		super.init();
		// Taken after super.init, from baseInfo[1].
		objectId = baseInfo[1];
		finished = false;
	}

	public boolean update()
	{
		if( turnDelay > 0 )
		{
			// Counts down by one per update and stops at 0.
			turnDelay-- ;
		}
		return super.update();
	}

	public final void startRoute( short route )
	{
		// Every route, even the current one started again, counts its ticks from 0.
		stateTicks = 0;
		onEvent( route );
	}

	public final int getMoveDirection()
	{
		return baseInfo[15];
	}

	public final int getBackDirection()
	{
		return DirectionTable.getOpposite( baseInfo[15] );
	}

	public void onPhaseEnd()
	{
		super.onPhaseEnd();
		// Hidden when a phase ends means out of play for good: the actor is marked finished and
		// halted.
		if( hasFlag( FLAG_HIDDEN ) )
		{
			finished = true;
			setFlag( FLAG_HALTED );
		}
	}
}
