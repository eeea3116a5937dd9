/**
 * Loot on the map: kind 0 a potion (item 0 heals, 1 restores MP), kind 1 a material (counted in
 * the player's stats[80 + id]), kind 2 a piece of equipment. The player takes it by walking over it.
 */
public final class Pickup extends Actor
{
	private byte kind;
	private int itemId;

	/** Puts new loot in the level; null when the level has no room for it. */
	public static final Pickup spawn( byte kind, int id )
	{
		Pickup p = new Pickup();
		p.kind = kind;
		p.itemId = id;
		p.baseInfo = new short[16];
		p.baseInfo[0] = 6;
		p.baseInfo[1] = -1;
		p.baseInfo[2] = FLAG_ACTIVE;
		p.baseInfo[6] = 5;
		p.baseInfo[7] = kind;
		p.stats = new int[12];
		p.init();
		// When the level has no free actor slot the new pickup is discarded and the caller gets
		// null.
		return Game.addActor( p ) ? p : null;
	}

	public final boolean update()
	{
		// While the base update reports true, the pickup check is skipped for this frame.
		if( super.update() )
		{
			return true;
		}
		if( Game.player.contains( this ) )
		{
			Player pl = Game.player;
			String name;
			switch( kind )
			{
				case 0:
					name = EffectSpawner.materialNames[itemId];
					if( itemId == 0 )
					{
						// A quarter of the maximum, rounded down: a maximum HP of 202 heals 50.
						pl.changeHp( pl.getMaxHp() / 4 );
					}
					else
					{
						pl.changeMp( pl.getMaxMp() / 4 );
					}
					break;
				case 1:
					name = EffectSpawner.materialNames[itemId];
					// The count of material n lives in the player's stats[80 + n].
					pl.stats[80 + itemId]++ ;
					break;
				default:
					name = Equip.itemNames[itemId];
					pl.addItemById( itemId );
					break;
			}
			pl.addFloatText( 0, "\u83b7\u5f97" + name );
			setFlag( FLAG_REMOVED | FLAG_HIDDEN );
			// Clears the actor mark in layer 2 at the pixel position held in baseInfo[8] and
			// baseInfo[9].
			TileMap.setLayerValue( ( byte ) 2, baseInfo[8], baseInfo[9], ( byte ) -1 );
		}
		return true;
	}
}
