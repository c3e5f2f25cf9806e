/*
 * Base for drawing targets: it stores a bounds array plus the view position, size and offsets.
 * Subclasses supply tile drawing, rectangle drawing and an optional backing image. ScreenRenderer
 * reads offsetX and offsetY to shift the rectangles it draws.
 */
import javax.microedition.lcdui.Image;

public abstract class Context
{
    public boolean dirty;
    public short[] bounds;
    public short top;
    public short left;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public byte[] pixels;

    public Context()
    {
        pixels = null;
    }

    public abstract void drawTile(Context source, int destX, int destY, int srcX, int srcY, int width, int height, byte transform);

    public abstract void drawRect(short left, short top, short right, short bottom, boolean fill, int r, int g, int b);

    public abstract Image getImage();

    public Context(int[] bounds, int flags)
    {
        int[] dimensions = new int[3];
        dimensions[0] = bounds[0];
        dimensions[1] = bounds[1];
        dimensions[2] = bounds[2];
        // The stored bounds always start at 0,0 and are sized by the first two entries of the
        // given array.
        this.bounds = Board.makeBounds((short)0, (short)0, (short)bounds[0], (short)bounds[1]);
    }
}
