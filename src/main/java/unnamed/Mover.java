package unnamed;

import app.App;

/**
 * A board piece moved node by node. Its pieceState picks the animation id (pieceState + animBase).
 * update() returns 0 normally, and 1, 2, 3 or 5 on the events marked below.
 */
public final class Mover
	extends Actor
{
	public byte pieceState;

	public int	animBase;
	public int	animFlags;
	public int	targetNode;
	public int	node;
	public int	posX;
	public int	posY;

	private boolean	wrapped, reachedEnd;
	public boolean	notifyOnArrive;
	public boolean	marked;

	private int	destX;

	private int	destY;
	private int	homePhase;

	private int stepX;
	private int stepY;
	public int stepsLeft;

	public boolean skipRest;

	public SpriteSheet sprites;

	private GameScreen	board;
	public int	seat;
	private int	pieceId;

	public Mover( int node, GameScreen game, int seat, int pieceId )
	{
		board = game;
		this.node = node;
		this.seat = seat;
		this.pieceId = pieceId;
	}

	public final int update()
	{
		switch( pieceState )
		{
		case 0:
			// Idle pieces have a one-in-4000 chance per update to play the state 4 animation. Mode
			// 0x40 makes SpriteManager call tick() when it ends, and tick() resets to idle.
			if( App.randomInt( 4000 ) == 1 )
			{
				pieceState = 4;
				SpriteManager.start( this, sprites, pieceState + animBase, animFlags | 0x40, 2 );
			}
			break;
		case 7:
			posX += stepX;
			posY += stepY;
			if( posX == destX )
			{
				stepX = 0;
			}
			if( posY == destY )
			{
				stepY = 0;
			}
			// While either axis is still stepping, nothing else happens this update.
			if( stepX != 0 || stepY != 0 )
			{

			}
			else if( stepsLeft > 0 )
			{
				// перейти к следующей точке
				if( node < 16 )
				{
					stepsLeft = 0;
				}
				int nextNode = board.stepIndex( node, wrapped, stepsLeft, seat );
				// Node columns 4 and 5 are stored plus one, so a stored 0 becomes -1 here and
				// means none.
				int firstOccupant = board.slotTable[ nextNode ][ 4 ] - 1;
				int secondOccupant = board.slotTable[ nextNode ][ 5 ] - 1;
				// Occupants are only checked on the last step of a move.
				if( stepsLeft <= 1 && firstOccupant >= 0 )
				{
					if( secondOccupant >= 0 )
					{
						// Piece ids come in groups of four per seat; for example, id 9 >> 2 = 2.
						if( ( secondOccupant >> 2 ) != seat )
						{
							board.items[ board.slotToItem[ secondOccupant ] ].prepareTurn( true );
							if( node >= 16 )
							{
								beginReturn();
							}
							else
							{
								// The step is not taken and stepsLeft is raised before returning
								// 3, so the move stays pending.
								stepsLeft++;
								startStunned();
							}
							return 3;
						}
						else
						{
							board.items[ board.slotToItem[ firstOccupant ] ].prepareTurn( true );
							if( node >= 16 )
							{
								beginReturn();
							}
							else
							{
								stepsLeft++;
								startStunned();
							}
							return 3;
						}
					}
					else if( ( ( firstOccupant >> 2 ) != seat ) && ( board.slotTable[ nextNode
							][ 3 ] == 0 ) )
					{
						beginReturn();
						board.items[ board.slotToItem[ firstOccupant ] ].prepareTurn( true );
						return 3;
					}
				}
				stepsLeft--;
				// The old node is released before the piece moves on. claimSlot returns the flags
				// that choose the slot position inside the new node.
				board.releaseSlot( node, pieceId );
				// Moving from node 84 or above to a lower index sets wrapped, which stepIndex
				// receives until the move ends.
				if( nextNode < node && node >= 84 )
				{
					wrapped = true;
				}
				node = nextNode;
				int nextNodeFlags = board.claimSlot( node, pieceId, stepsLeft );
				setTarget( board.pointX( node, nextNodeFlags ), board.pointY( node, nextNodeFlags ), false );
			}
			else if( !reachedEnd && node >= 112 )
			{
				reachedEnd = true;
				return 1;
			}
			else
			{
				wrapped = false;
				if( board.isRestNode( node ) && !skipRest )
				{
					pieceState = 2;
				}
				else
				{
					pieceState = 0;
				}
				// skipRest applies to a single arrival only.
				skipRest = false;
				animBase = board.slotColorMask( node, false );
				animFlags = board.slotNibble( node, false );
				SpriteManager.start( this, sprites, pieceState + animBase, animFlags | 0x20, 1 );
				if( notifyOnArrive )
				{
					notifyOnArrive = false;
					return 2;
				}
			}
			break;
		case 8:
		case 9:
			switch( homePhase )
			{
			case 0:
				// Phase 0 halves playerSprite.height each update until it reaches 0; for example,
				// 40, 20, 10, 5, 2, 1, 0.
				board.playerSprite.height = ( short ) ( board.playerSprite.height >> 1 );
				if( board.playerSprite.height <= 0 )
				{
					pieceState = 8;
					SpriteManager.start( this, sprites, pieceState + animBase, animFlags | 0x20, 2 );
					board.playerSprite.tile = 2;
					homePhase++;
				}
				break;
			case 1:
				// Phase 1 raises height by 3 and caps it at 20 (0 to 20 takes seven updates).
				// playerSprite.height is not capped.
				height += 3;
				board.playerSprite.height += 3;
				if( height >= 20 )
				{
					height = 20;
					homePhase++;
				}
				break;
			case 2:
				posX += stepX;
				posY += stepY;
				if( posX == destX )
				{
					stepX = 0;
				}
				if( posY == destY )
				{
					stepY = 0;
				}
				if( stepX == 0 && stepY == 0 )
				{
					homePhase++;
				}
				break;
			case 3:
				// Phase 3 lowers height back to 0, clears cursorItem, returns to idle and reports
				// 5.
				height -= 3;
				board.playerSprite.height -= 3;
				if( height <= 0 )
				{
					height = 0;
					board.playerSprite.tile = 1;
					board.cursorItem = null;
					resetState();
					return 5;
				}
				break;
			}
			break;
		}
		return 0;
	}

	/**
	 * With setImmediately the piece jumps. Otherwise only purely vertical or horizontal moves
	 * change direction: animBase 16 for up or left, flags 1 for horizontal. Diagonal moves keep the
	 * current look.
	 */
	public final void setTarget( int targetX, int targetY, boolean setImmediately )
	{
		destX = targetX;
		destY = targetY;
		if( setImmediately )
		{
			posX = targetX;
			posY = targetY;
			stepX = 0;
			stepY = 0;
		}
		else
		{
			stepX = GameScreen.signStep( posX, targetX );
			stepY = GameScreen.signStepAlt( posY, targetY );
			int newFlags = animFlags;
			int newBase = animBase;
			if( targetX == posX )
			{
				if( targetY < posY )
				{
					newBase = 16;
					newFlags = 0;
				}
				else
				{
					newBase = 0;
					newFlags = 0;
				}
			}
			else if( targetY == posY )
			{
				if( targetX > posX )
				{
					newBase = 0;
					newFlags = 1;
				}
				else
				{
					newBase = 16;
					newFlags = 1;
				}
			}
			// The walk animation restarts only when not already walking in the same direction, so
			// consecutive segments don't restart it.
			if( ( pieceState != 7 )
				|| ( animFlags != newFlags )
				|| ( newBase != animBase ) )
			{
				animBase = newBase;
				animFlags = newFlags;
				startWalk();
			}
		}
	}

	/**
	 * Outside the last board view the piece goes home at once. In it, the state 6 animation ends in
	 * tick(), which then sends the piece home.
	 */
	public final void prepareTurn( boolean autoAdvance )
	{
		if( GameScreen.currentMode != GameScreen.modeCount )
		{
			returnHome();
		}
		else
		{
			pieceState = 6;
			SpriteManager.start( this, sprites, pieceState + animBase, animFlags | ( autoAdvance ? 0x40 : 0x20 ), 1 );
		}
	}

	/**
	 * Last board view only. State 5 ends in tick(), which switches to startStunned().
	 */
	private void beginReturn()
	{
		if( GameScreen.currentMode != GameScreen.modeCount )
		{
			return;
		}
		animBase = board.slotColorMask( node, true );
		animFlags = board.slotNibble( node, true );
		pieceState = 5;
		SpriteManager.start( this, sprites, pieceState + animBase, animFlags | 0x40, 1 );
	}

	public final void startWalk()
	{
		pieceState = 7;
		SpriteManager.start( this, sprites, pieceState + animBase, animFlags | 0x20, 1 );
	}

	public final void startFrightened()
	{
		pieceState = 1;
		SpriteManager.start( this, sprites, pieceState + animBase, animFlags | 0x40, 1 );
	}

	private void resetState()
	{
		pieceState = 0;
		animBase = board.slotColorMask( node, false );
		animFlags = board.slotNibble( node, false );
		SpriteManager.start( this, sprites, pieceState + animBase, animFlags | 0x20, 1 );
	}

	private void startStunned()
	{
		if( GameScreen.currentMode != GameScreen.modeCount )
		{
			return;
		}
		pieceState = 10;
		// Unlike the other starts, this uses animation id animBase without adding pieceState.
		SpriteManager.start( this, sprites, animBase, animFlags | 0x20, 1 );
	}

	/**
	 * Called by SpriteManager when an animation started with mode 0x40 ends.
	 */
	public final void tick()
	{
		switch( pieceState )
		{
		case 1:
			resetState();
			break;
		case 4:
			resetState();
			return;
		case 5:
			startStunned();
			return;
		case 6:
			returnHome();
			pieceState = 9;
			SpriteManager.start( this, sprites, pieceState + animBase, animFlags | 0x20, 1 );
			return;
		}
	}

	/**
	 * Returns true when the piece was placed instantly (other board views), false when the animated
	 * return in states 8/9 of the last view will follow.
	 */
	public final boolean returnHome()
	{
		board.releaseSlot( node, pieceId );
		node = board.findFreeSlot( seat );
		board.claimSlot( node, pieceId, 0 );
		if( GameScreen.currentMode == GameScreen.modeCount )
		{
			setTarget( board.pointX( node, 0 ), board.pointY( node, 0 ), false );
			pieceState = 8;
			height = 0;
			homePhase = 0;
			board.playerSprite.height = ( short ) offsetY;
			board.playerSprite.kind = 2;
			board.playerSprite.tile = 1;
			board.playerSprite.offsetY = offsetY - 1;
			board.playerSprite.offsetX = offsetX;
			board.cursorItem = this;
			return false;
		}
		else
		{
			setTarget( board.pointX( node, 0 ), board.pointY( node, 0 ), true );
			resetState();
			return true;
		}
	}
}
