/*
 * Draws into the MIDP Graphics held in the graphics field, which must be assigned before any
 * drawing call. drawRect shifts coordinates by the inherited offset and fills through
 * BrowserCore.clipAndFill, while drawFrame clips to the target rectangle and draws a window of
 * another Drawable's image there; getImage and the frame queries return null or zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsSprite extends Drawable {
    public GraphicsSprite(int[] param) {
	super(param, 2);
    }

    public final Image getImage(){
	return (Image)null;
    }

    public final void drawRect(short x, short y, short width, short height, boolean filled, int red, int green, int blue) {
	this.graphics.setColor(red,green,blue);
	x += this.offsetX;
	y += this.offsetY;
	
	if (!filled) {
	    // outline: draw only the edges that lie inside the frame bounds
	    if (top <= y) {
		BrowserCore.clipAndFill(x, y, width, (short)1, this);
	    }
	    if (left <= x){
		BrowserCore.clipAndFill(x, y, (short)1, height, this);
	    }
	    // The bottom edge is kept only if it ends within the frame; with top 0, frame height 100,
	    // y 90 and height 20, the edge would end at 110, past 100, so it is skipped.
	    if (top + this.height>=y + height){	
		BrowserCore.clipAndFill(x, (short)(y + height - 1), width, (short)1, this);
	    }
	    if(left + this.width >= x + width){
		BrowserCore.clipAndFill((short)(x + width - 1), y, (short)1, height, this);	
	    }
	}	
	else	{
	    BrowserCore.clipAndFill(x, y, width, height, this);
	}
    }

    public final void drawFrame(Drawable sprite, int x, int y, int sx, int sy, int width, int height, byte transform) {
	Image im = sprite.getImage();
        this.graphics.setClip(x, y, width, height);
        if (transform != 0) {
            this.graphics.drawRegion(im, sx, sy, width, height, transform, x, y, 20);
        }
        else	{
	    this.graphics.drawImage(im, x - sx, y - sy, 20);
        }
    }

    public final void drawPart(int kind, Drawable sprite, short x, short y, short rotation, short scale, boolean mirrorY, boolean rotated, boolean scaled, boolean mirrorX) {
    }

    public final short getFrameX(int kind){
	return 0;
    }

    public final short getFrameY(int kind){
	return 0;
    }

    public final int getFrameCount(){
	return 0;
    }  

    public Graphics graphics;
}
