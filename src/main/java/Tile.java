/*
 * Describes a drawable tile. It holds a byte buffer, a limit rectangle (minX, minY, spanX, spanY),
 * a drawing origin and a bounds array. Subclasses supply data loading, rectangle and image
 * drawing, and image access.
 */
import javax.microedition.lcdui.Image;

/**
 * Abstract base class for a rendered tile. It holds a bit of byte data and
 * its bounds.
 */
public abstract class Tile {
    public byte[] data;
    public short minX;
    public short minY;
    public short spanX;
    public short spanY;

    public Tile() {
        this.data = null;
    }

    /**
     * Reads size[0] to size[2], so size must hold at least three entries or this throws.
     */
    public Tile(int[] size, int mode) {
        int[] sizeCopy = new int[3];
        sizeCopy[0] = size[0];
        sizeCopy[1] = size[1];
        sizeCopy[2] = size[2];
        // Bounds always start at 0,0, with width size[0] and height size[1] narrowed to short.
        this.bounds = Actions.vec4((short)0, (short)0, (short)size[0], (short)size[1]);
    }

    public abstract void setData(byte[] data);

    public abstract void drawRect(short x, short y, short width, short height, boolean filled, int red, int green, int blue);

    public abstract void drawImage(Tile source, int x, int y, int srcX, int srcY, int width, int height, byte transform);

    public abstract Image getImage();

    public short[] bounds;
    public boolean visible;
    /**
     * TilePainter adds originX and originY to every rectangle coordinate before drawing.
     */
    public short originX;
    public short originY;
}
