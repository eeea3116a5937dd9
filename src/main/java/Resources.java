import java.io.DataInputStream;

/**
 * The actors' animations (bank "a"), and the loader of animation banks: a header of section and
 * part counts, the parts, an offset table, then the sections in Animation.load's format.
 */
public final class Resources
{
	public static Animation[] animations;
	public static SpritePart[] parts;

	static
	{
		try
		{
			// This first open reads only the two counts to size the arrays. loadAnimations reopens
			// the stream and reads the bank from the start.
			DataInputStream in = Collision.openStream( "a" );
			animations = new Animation[in.readShort()];
			parts = new SpritePart[in.readShort()];
			in.close();
			int[] ids = new int[animations.length];
			for( int i = 0; i < ids.length; i++ )
			{
				ids[i] = i;
			}
			// Passes every section id from 0 up, in the rising order that loadAnimations needs.
			loadAnimations( "a", ids, animations, parts );
			Animation.setParts( parts );
		}
		catch( Exception e )
		{
			// A failure is only printed. The arrays keep whatever was loaded before it.
			e.printStackTrace();
		}
	}

	/**
	 * Loads the sections ids (in rising order) of a bank into out, and its parts into the empty
	 * slots of parts.
	 */
	public static final void loadAnimations( String name, int[] ids, Animation[] out, SpritePart[] parts )
	{
		try
		{
			DataInputStream in = Collision.openStream( name );
			int sectionCount = in.readShort();
			int partCount = in.readShort();
			for( int i = 0; i < partCount; i++ )
			{
				int color = in.readInt();
				short[] w = new short[in.readShort()];
				short[] h = new short[w.length];
				for( int j = 0; j < w.length; j++ )
				{
					w[j] = in.readShort();
					h[j] = in.readShort();
				}
				// Every part record is read even when its slot is already filled, so the stream
				// stays in step. A part loaded earlier is kept.
				if( parts[i] == null )
				{
					parts[i] = new SpritePart( color, w, h );
				}
			}
			// There are sectionCount + 1 offsets, so offsets[id + 1] is where section id ends.
			int[] offsets = new int[sectionCount + 1];
			for( int i = 0; i < offsets.length; i++ )
			{
				offsets[i] = in.readInt();
			}
			int at = 0;
			for( int i = 0; i < ids.length; i++ )
			{
				// skip may return less than asked, so it loops until the gap is covered. Reading
				// at 40 with the next section at 100 skips 60 bytes. A lower target gives a
				// negative gap and no skip at all, so the ids must rise.
				for( long n = offsets[ids[i]] - at; n > 0; )
				{
					n -= in.skip( n );
				}
				out[ids[i]] = Animation.load( in );
				// Takes the end offset of the section just read. This only matches the stream when
				// Animation.load consumes the whole section.
				at = offsets[ids[i] + 1];
			}
			in.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
