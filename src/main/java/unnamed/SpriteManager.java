/*
 * Holds up to a fixed number of actors, runs their frame animations and draws them in depth order.
 * start binds an actor to a SpriteSheet animation and applies its first cell. updateAll counts
 * down each cell's delay and steps through the cells. When an animation with no loop runs out, it
 * hides the actor, holds the last cell or calls tick. drawAll draws actors of kind 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager
{

	private int		count;
	private int	size;
	private Actor[]	buffer;

	public SpriteManager( int capacity )
	{
		size = capacity;
		buffer = new Actor[ capacity ];
		count = 0;
	}

	/**
	 * Actors beyond capacity are dropped.
	 */
	public final void add( Actor spr )
	{
		if( count < size )
		{
			buffer[ count++ ] = spr;
		}
	}

	/**
	 * One bubble pass per call moves actors with larger offsetY toward lower indices. Drawing runs
	 * from the top index down, so those actors are drawn last, in front. The order settles over
	 * several calls.
	 */
	public final void drawAll( Graphics g )
	{
		int i;
		// один проход сортировки по глубине
		for( i = count - 1; i > 0; i-- )
		{
			if( buffer[ i ].offsetY > buffer[ i - 1 ].offsetY )
			{
				Actor sTmp = buffer[ i ];
				buffer[ i ] = buffer[ i - 1 ];
				buffer[ i - 1 ] = sTmp;
			}
		}
		for( i = count - 1; i >= 0; i-- )
		{
			Actor actor = buffer[ i ];
			switch( actor.kind )
			{
			case 2:
				actor.frameMap.draw( g, actor.tile, actor.frameOffsetX + actor.offsetX, actor.frameOffsetY + actor.offsetY - actor.height, actor.drawFlags & 0xF );
				break;
			}
		}
	}

	public final void updateAll()
	{
		Actor actor;
		for( int i = count - 1; i >= 0; i-- )
		{
			if( buffer[ i ].kind == 2 )
			{
				actor = buffer[ i ];
				if( actor.frame != null )
				{
					if( actor.frameTimer > 0 )
					{
						actor.frameTimer--;
					}
					if( actor.frameTimer == 0 )
					{
						// Each cell is four shorts, so cells.length >> 2 is the cell count.
						if( ++actor.animIndex >= ( actor.frame.cells.length >> 2 ) )
						{
							if( actor.frame.loopStart < 0 )
							{
								// Only reached when loopStart is negative; the high nibble of
								// animMode chooses the ending.
								switch( actor.animMode & 0xF0 )
								{
								case 16:
									actor.kind = 1;
									continue;
								case 32:
									actor.animIndex--;
									// -1 is never decremented and never equals 0, so the last cell
									// stays until start runs again.
									actor.frameTimer = -1;
									continue;
								case 64:
									// tick may call start, which applies its own first cell, so
									// applyFrame is skipped here.
									actor.tick();
									continue;
								default:
									actor.kind = 0;
									continue;
								}
							}
							actor.animIndex = actor.frame.loopStart;
						}
						applyFrame( actor );
					}
				}
			}
		}
	}

	private static void applyFrame( Actor actor )
	{
		int base = actor.animIndex << 2;
		actor.tile = actor.frame.cells[ base ];
		// The draw flags come from the high byte of the fourth short, XOR the two mirror bits of
		// animMode.
		actor.drawFlags = ( byte ) ( actor.frame.cells[ base + 3 ] >> 8 & 0xFF ^ actor.animMode & 0x3 );
		actor.frameOffsetX = ( byte ) actor.frame.cells[ base + 1 ];
		actor.frameOffsetY = ( byte ) actor.frame.cells[ base + 2 ];
		if( ( actor.animMode & 0x1 ) != 0 )
		{
			actor.frameOffsetX = ( byte ) -actor.frameOffsetX;
		}
		if( ( actor.animMode & 0x2 ) != 0 )
		{
			actor.frameOffsetY = ( byte ) -actor.frameOffsetY;
		}
		// The cell's delay, the low byte of the fourth short, times speed, counted in updateAll
		// calls.
		actor.frameTimer = ( byte ) ( ( actor.frame.cells[ base + 3 ] & 0xFF ) * actor.speed );
	}

	/**
	 * Searches from the end, so the last frame with a matching id wins; animId must be present in
	 * sheet.
	 */
	public static void start( Actor actor, SpriteSheet sheet, int animId, int mode,
			int speed )
	{
		actor.kind = 2;
		actor.frameMap = sheet.remapper;
		Frame[] frames = sheet.frames;
		int index;
		for( index = sheet.frames.length - 1; index >= 0
				&& sheet.frames[ index ].id != animId; index-- )
		{
			;
		}
		actor.frame = frames[ index ];
		actor.animMode = ( byte ) mode;
		actor.speed = ( byte ) speed;
		actor.animIndex = 0;
		applyFrame( actor );
	}
}
