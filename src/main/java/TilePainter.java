/*
 * Paints onto the Graphics held in the public graphics field, which must be set before any draw
 * call. Rectangles are shifted by the tile origin and passed to Actions.clipAndFill. Images come
 * from another tile's getImage and are clipped to the target area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TilePainter extends Tile {
    public Graphics graphics;

    public TilePainter(int[] size) {
        super(size, 1);
    }

    public final void drawRect(short x, short y, short width, short height, boolean filled, int red, int green, int blue) {
        this.graphics.setColor(red, green, blue);
        x = (short)(x + this.originX);
        y = (short)(y + this.originY);
        // An outline is four one-pixel strips, and each edge is drawn only if it lies inside the
        // limit rectangle.
        if (!filled) {
            if (this.minY <= y) {
                Actions.clipAndFill(x, y, width, (short)1, this);
            }

            if (this.minX <= x) {
                Actions.clipAndFill(x, y, (short)1, height, this);
            }

            // With minY 0, spanY 100, y 90 and height 20, the bottom edge at 110 is past 100 and
            // is skipped.
            if (this.minY + this.spanY >= y + height) {
                Actions.clipAndFill(x, (short)(y + height - 1), width, (short)1, this);
            }

            if (this.minX + this.spanX >= x + width) {
                Actions.clipAndFill((short)(x + width - 1), y, (short)1, height, this);
            }
        } else {
            Actions.clipAndFill(x, y, width, height, this);
        }

    }

    /**
     * The source must return a non-null image from getImage.
     */
    public final void drawImage(Tile source, int x, int y, int srcX, int srcY, int width, int height, byte transform) {
        Image image = source.getImage();
        // The clip limits the whole-image draw below to width by height. Shifting by srcX/srcY
        // puts that source region at x,y.
        this.graphics.setClip(x, y, width, height);
        if (transform != 0) {
            this.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // With x 10 and srcX 30, the image lands at -20, so source column 30 appears at x.
            this.graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }

    }

    // The painter has no image or byte data of its own.
    public final Image getImage() {
        return null;
    }

    /**
     * Incoming data is ignored.
     */
    public final void setData(byte[] data) {
    }
}
