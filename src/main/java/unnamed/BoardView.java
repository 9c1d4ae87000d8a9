package unnamed;

import app.App;

import javax.microedition.lcdui.Image;

public final class BoardView
{

	public Image leftImage;

	public Image rightImage;

	/** Смещение к левому краю экрана */
	public int		offsetX;
	/** Смещение к верхнему краю экрана */
	public int		offsetY;
	public short	scrollX;
	public short	scrollY;
	public short	viewWidth;
	public short	viewHeight;
	/** Центр прокрутки по оси абсцисс */
	public short	centerX;
	/** Центр прокрутки по оси ординат */
	public short	centerY;
	/** Ширина мира */
	public int	worldWidth;
	/** Высота мира */
	public int	worldHeight;

	public final void release()
	{
		leftImage = null;
		rightImage = null;
		// Old images are dropped before loading new ones so both sets are not held at once.
		System.gc();
	}

	/** Загрузить данные для уровня по его номеру */
	public final void loadBoard( int id )
	{
		release();
		leftImage = GameLoop.loadImage( "/board" + id + "a" );
		rightImage = GameLoop.loadImage( "/board" + id + "b" );
		worldWidth = leftImage.getWidth() << 1;
		worldHeight = rightImage.getHeight();
	}

	public final void scrollTo( int x, int y )
	{
		// Keeps the view inside the world. For example, with centerX 60 and worldWidth 400, x is
		// clamped to 60..339 and offsetX ranges from 0 to -279.
		int clampedX = App.clamp( x, centerX, worldWidth - centerX - 1 );
		int clampedY = App.clamp( y, centerY, worldHeight - centerY - 1 );
		offsetX = centerX - clampedX;
		offsetY = centerY - clampedY;
	}
}
