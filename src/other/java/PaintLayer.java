/*
 * Draws onto a MIDP Graphics: image regions are clipped to the destination rectangle, and
 * rectangles are shifted by the layer offset, then filled through BattleAnimator.fillClipRect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaintLayer extends Layer
{
	public Graphics graphics;

	public final void drawImageRegion(Layer source, int dstX, int dstY, int srcX, int srcY, int right, int bottom, byte transform)
	{
		Image img = source.getImage();
		graphics.setClip(dstX, dstY, right, bottom);
		// Without a transform, the whole image is drawn shifted by (dstX - srcX, dstY - srcY), so
		// the clip shows only the source region; 0x14 is TOP|LEFT anchoring.
		if (transform != 0)
			graphics.drawRegion(img, srcX, srcY, right, bottom, transform, dstX, dstY, 0x14);
		else
			graphics.drawImage(img, dstX - srcX, dstY - srcY, 0x14);
	}

	final public void drawRect(short drawX, short drawY, short drawW, short drawH, boolean filled, int r, int g, int b)
	{
		graphics.setColor(r, g, b);
		drawX += offsetX;
		drawY += offsetY;

		if(!filled)
		{
			// outline: each edge is drawn only when it lies inside the clip area
			if(clipTop <= drawY)
				BattleAnimator.fillClipRect(drawX, drawY, drawW, (short)1, this);
			if (clipLeft <= drawX)
				BattleAnimator.fillClipRect(drawX, drawY, (short)1, drawH, this);
			// The bottom and right edges lie at drawY + drawH - 1 and drawX + drawW - 1; for
			// example, drawY 10 and drawH 5 put the bottom line at row 14, drawn only if clipTop +
			// clipHeight >= 15.
			if(clipTop + clipHeight >= drawY + drawH) 
				BattleAnimator.fillClipRect(drawX, (short)(drawY + drawH - 1), drawW, (short)1, this);
			if(clipLeft + clipWidth >= drawX + drawW) 
				BattleAnimator.fillClipRect((short)(drawX + drawW - 1), drawY, (short)1, drawH, this);
		}
		else
			BattleAnimator.fillClipRect(drawX, drawY, drawW, drawH, this);
	}

	public PaintLayer(int[] clipArgs)
	{
		super(clipArgs, 1);
	}
}
