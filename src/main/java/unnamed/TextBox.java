package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

//Draws word-wrapped text inside a box with border, optional
//background color, and alignment; tracks pages for dialog scrolling.
public final class TextBox {
	//REMARK:
	//postioning is inflexible:
	//x,y = left upper corner
	//x+width, y+height = right lower corner

	public String[] lines;

	public BitmapFont textFont;
	public DeviceFont font;
	private int originX;
	public int originY;
	public int boxWidth;
	public int boxHeight;
	public int indent;					//x offset of text within the box
	private int alignment;				//1=centered, otherwise indented
	private int verticalAlign;			//16 = vertically centered
	private int borderColor;
	private byte borderWidth;
	private int fillColor;				//negative = none
	public int linesPerPage;
	public int pageIndex;
	public int pageCount;

	public TextBox(int x, int y, int width, int height) {
		originX = x;
		originY = y;
		boxWidth = width;
		boxHeight = height;
	}

	public final void setText(String text, boolean startAtEnd) {
		
		//wrap text and setup page info
		lines =  App.wrapText(null, textFont, boxWidth - (indent << 1), text);
		// Height 60 at 12 per line gives 5 lines, cut to the line count for short text.
		linesPerPage = boxHeight / textFont.lineHeight;
		if (lines.length < linesPerPage)
		{
			linesPerPage = lines.length;
		}
		pageIndex = 0;
		// pageCount is the last page index: 12 lines at 5 per page give 11 / 5 = 2, so pages 0 to
		// 2.
		pageCount = ((lines.length - 1) / linesPerPage);
		if (startAtEnd) pageIndex = pageCount;
	}

	public final void setStyle(int align, int valign, int borderSize, int borderColor, int fillColor) {
		this.fillColor = fillColor;
		this.borderColor = borderColor;
		borderWidth = (byte) borderSize;
		alignment = align;
		verticalAlign = valign;
	}

	public final void paint(Graphics g) {
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipw = g.getClipWidth();
		int cliph = g.getClipHeight();

		try	{
			//clip to box and border, then draw the border
			g.clipRect(originX - borderWidth, originY - borderWidth, boxWidth + (borderWidth << 1), boxHeight + (borderWidth << 1));
			g.setColor(borderColor);

			int inset = borderWidth;

			// One rectangle is drawn per border pixel, outermost first.
			while (inset > 0) {
				g.drawRect(originX - inset, originY - inset, boxWidth + (inset << 1) - 1, boxHeight + (inset << 1) - 1);
				inset--;
			}

			//fill the background
			if (fillColor >= 0) {
				g.setColor(fillColor);
				g.fillRect(originX, originY, boxWidth, boxHeight);
			}

			if (lines == null) {
				g.setClip(clipx, clipy, clipw, cliph);
				return;
			}

			int line = pageIndex * linesPerPage;			//line index
			int x = originX; 								//default pos
			int y = originY;
			
			if (this.alignment == 1) x += boxWidth >> 1;
			else x += indent;

			//center the text block vertically
			if (verticalAlign == 16) y += ((boxHeight - ((linesPerPage) * (textFont.lineHeight))) >> 1);

			//lines drawn on this page
			int drawn = 0;

			while (line < lines.length && drawn < linesPerPage) {
				textFont.drawString(g, lines[line], x, y, alignment | verticalAlign);
				drawn++;
				line++;
				
				y += textFont.lineHeight;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//restore clip
		g.setClip(clipx, clipy, clipw, cliph);
	}

	public final void nextPage() {
		// Stays on the last page instead of wrapping.
		if (++pageIndex > pageCount) pageIndex = pageCount;
	}
}
