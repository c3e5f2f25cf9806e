/*
 * Base type for drawing surfaces with a size, a bounds quad, an offset and a visible area.
 * Subclasses implement the operations they support and throw for the others. The size constructor
 * copies the sizes and sets bounds to (0, 0, sizes[0], sizes[1]).
 */
import javax.microedition.lcdui.Image;

public abstract class Drawable {

    /**
     * sizes must hold at least two entries; the width and height are narrowed to short for bounds.
     */
    public Drawable(int[] sizes) {
        this.dimensions = ActionHandler.copyInts(sizes);
        this.bounds = ActionHandler.makeShortQuad((short)0, (short)0, (short)sizes[0], (short)sizes[1]);
    }

    public abstract void drawOutline(short x, short y, short w, short h, boolean filled, int r, int g, int b);

    public abstract void setData(byte[] src);

    public abstract short getBottom(int index);

    public abstract int getCount();

    public abstract void drawSegment(int segIndex, Drawable target, short offsetX, short offsetY, short srcX, short srcY, boolean flipX, boolean flipY, boolean includeSource, boolean includeBounds);

    public abstract void drawSprite(Drawable target, int x, int y, int dx, int dy, int dw, int dh, byte rotation);

    public abstract short getRight(int index);

    public abstract Image getImage();

    public byte[] data;
    public int[] dimensions;
    public short width;
    public short height;
    public short left;
    public short top;
    public short offsetX;
    public short offsetY;
    public short[] bounds;
    public boolean visible;

    public Drawable(int mode) {
        if (mode != 0) {
            this.data = null;
        }
    }
}
