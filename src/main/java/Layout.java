/**
 * Shared sizes of the menu pages.
 */
public final class Layout
{
	/** Row height in pixels of the menu lists. */
	public static int lineHeight = 20;
}
