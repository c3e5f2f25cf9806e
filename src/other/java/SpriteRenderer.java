/*
 * Draws onto an externally supplied Graphics, so graphics must be set before either draw method is
 * called. drawSprite clips to the destination area and then copies part of another sprite's image,
 * with an optional transform. drawFrame applies the offset and then fills a rectangle or draws its
 * four edges through Engine.fillClipRect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer extends Sprite {
	
	@Override
	public final void drawFrame(short x, short y, short w, short h, boolean useGraphicsColor, int r, int g, int b) {
		this.graphics.setColor(r, g, b);
		x = (short) (x + this.offsetX);
		y = (short) (y + this.offsetY);

		//Line 1: top
		if(!useGraphicsColor)
		  {
		   // Each edge is drawn only when it lies on the inner side of the matching clip border.
		   // For example, with clipY 0 and y -2 the top edge is skipped, but the other edges are
		   // still drawn.
		   if(this.clipY <= y) Engine.fillClipRect(x, y, w, (short) 1, this);
		   if(this.clipX <= x) Engine.fillClipRect(x, y, (short) 1, h, this);
		   // The bottom edge sits on row y+h-1; with y 10 and h 5 that is row 14, drawn only when
		   // clipY+clipHeight is at least 15.
		   if(this.clipY + this.clipHeight >= y + h) Engine.fillClipRect(x, (short) (y + h - 1), w, (short) 1, this);
		   if(this.clipX + this.clipWidth >= x + w) Engine.fillClipRect((short) (x + w - 1), y, (short) 1, h, this);
		  }
		else {
		   Engine.fillClipRect(x, y, w, h, this);
		}
	}
	
	public Graphics graphics;
	
	public SpriteRenderer(int[] mask) {
		super(mask, 1);
	}
	
	@Override
	public final void drawSprite(Sprite sprite, int xDst, int yDst, int x, int y, int height, int width, byte index) {
		Image source = sprite.getImage();
		// The parameter named height goes in the width position and width in the height position,
		// both here and in drawRegion.
		graphics.setClip(xDst, yDst, height, width);
		// A nonzero index is passed as the drawRegion transform. A zero index draws the whole
		// image shifted by -x,-y so that source point x,y lands at xDst,yDst, and the clip set
		// above limits the result to the destination area.
		if(index != 0) {
			graphics.drawRegion(source, x, y, height, width, index, xDst, yDst, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
		} else graphics.drawImage(source, xDst - x, yDst - y,
                  			Graphics.TOP | Graphics.LEFT);

	}

	// The renderer has no image of its own.
	@Override
	public final Image getImage() {
		throw new AbstractMethodError();
	}

}
