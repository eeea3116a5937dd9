/**
 * Game-wide counters and switches that the level's actors raise and read.
 */
public final class Flags
{
	/** global flags and kill counters, by number */
	public static int[] globalVars = new int[128];
	/** counters of the current map */
	public static int[] mapVars = new int[32];
	/** a boss fight is on: its HP bar is drawn large */
	public static boolean bossBattle = false;
}
