/*
 * Abstract drawing surface. Subclasses supply blitting from another Renderer, configuration, tile
 * and frame lookups, bounds setting and an LCDUI Image, while this base holds the shared size,
 * origin, visibility, bounds, pixel and frame fields.
 */
import javax.microedition.lcdui.Image;

public abstract class Renderer {
    public short height;
    public short width;
    public short originX;
    public short originY;
    public boolean visible;
    public short[] bounds;
    public byte[] pixels;
    public short frameY;
    public short frameX;

    public abstract void blit(Renderer source, int x, int y, int w, int h, int offsetX, int offsetY, byte transform);

    public abstract void configure(int id, Renderer other, short x, short y, short w, short h, boolean flipX, boolean flipY, boolean shown, boolean clipped);

    public abstract Image getImage();

    public Renderer(int[] size, int mode) {
        // size must have at least three entries, because size[2] is read. bounds becomes 0, 0,
        // size[0], size[1] narrowed to short, so a value above 32767 wraps to a negative number.
        int[] copy = new int[]{size[0], size[1], size[2]};
        this.bounds = Decoder.makeShortArray((short) 0, (short) 0, (short) size[0], (short) size[1]);
    }

    public abstract short tileAt(int index);

    public abstract int size();

    public abstract short frameAt(int index);

    public abstract void setBounds(short left, short top, short right, short bottom, boolean enabled, int anchor, int offsetX, int offsetY);

    public Renderer(int mode) {
        this.pixels = null;
    }
}
