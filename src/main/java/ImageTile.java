import javax.microedition.lcdui.Image;

/**
 * Image-based Tile.
 */
public final class ImageTile extends Tile {

    public Image image;
    public byte variant;
    public Tile source; // only used for variant 1

    /**
     * Only the variant is stored here. The image and source fields stay null until assigned
     * elsewhere.
     */
    public ImageTile(int kind) {
        variant = (byte)kind;
        if (kind != 1) {
            return;
        }
    }

    public final Image getImage() {
        return this.image;
    }

    /**
     * Only variant 1 loads data, and it uses source, which must already be set. Other variants
     * ignore the bytes.
     */
    public final void setData(byte[] data) {
        if (this.variant != 1) {
            return;
        } else {
            Actions.loadImageInto(this.source, data, this);
        }
    }

    // An image tile is only a drawing source, never a drawing target.
    public final void drawRect(short x, short y, short width, short height, boolean filled, int red, int green, int blue) {
    }

    public final void drawImage(Tile source, int x, int y, int srcX, int srcY, int width, int height, byte transform) {
    }
}
