/*
 * Paints onto the MIDP Graphics held in its graphics field, which must be set before any draw.
 * Outlines and filled boxes go through ActionHandler.clipAndFillRect, and sprites are copied from
 * another drawable's image; every other operation throws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter extends Drawable {

    public Graphics graphics;

    /**
     * The position is shifted by offsetX/offsetY first, so x=10 with offsetX=5 draws at 15.
     */
    public final void drawOutline(short x, short y, short w, short h, boolean filled, int r, int g, int b) {
        graphics.setColor(r, g, b);
        short drawX = (short)(x + offsetX);
        short drawY = (short)(y + offsetY);

        // An outline is drawn as four one-pixel strips, each skipped when its edge lies outside
        // the visible area given by left, top, width and height; the bottom and right strips sit
        // at drawY+h-1 and drawX+w-1.
        if (!filled) {
            if (top <= drawY) {
                ActionHandler.clipAndFillRect(drawX, drawY, w, (short)1, this);
            }
            if (left <= drawX) {
                ActionHandler.clipAndFillRect(drawX, drawY, (short)1, h, this);
            }
            if (top + height >= drawY + h) {
                ActionHandler.clipAndFillRect(drawX, (short)(drawY + h - 1), w, (short)1, this);
            }
            if (left + width >= drawX + w) {
                ActionHandler.clipAndFillRect((short)(drawX + w - 1), drawY, (short)1, h, this);
            }
        } else {
            ActionHandler.clipAndFillRect(drawX, drawY, w, h, this);
        }
    }

    public final void drawSprite(Drawable src, int destX, int destY, int srcX, int srcY, int width, int height, byte transform) {
        Image img = src.getImage();
        // The clip limits output to the destination box and is left set afterwards.
        graphics.setClip(destX, destY, width, height);
        if (transform != 0) {
            // The anchor value 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawRegion(img, srcX, srcY, width, height, transform, destX, destY, 20);
            return;
        }
        // With no transform the whole image is shifted so the source region lands at the
        // destination: srcX 32 and destX 100 draw the image at 68, and the clip keeps only the
        // part from 100 onward.
        graphics.drawImage(img, destX - srcX, destY - srcY, 20);
    }

    public Painter(int[] dims) {
        super(dims);
    }

    // Not supported by this drawable.
    public final void setData(byte[] src) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    public final short getBottom(int index) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    public final int getCount() {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    public final void drawSegment(int segIndex, Drawable target, short offsetX, short offsetY, short srcX, short srcY, boolean flipX, boolean flipY, boolean includeSource, boolean includeBounds) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    public final short getRight(int index) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    public final Image getImage() {
        throw new RuntimeException();
    }
}
