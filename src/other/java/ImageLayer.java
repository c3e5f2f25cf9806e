import javax.microedition.lcdui.Image;

// Drawable backed by an image
public final class ImageLayer extends Drawable {
    public Drawable base;
    public Image image;
    public byte mode;
    
    public ImageLayer(int mode) { 
        super(1);
        this.mode = (byte)mode;
    }
    
    /**
     * Returns null until image is assigned.
     */
    @Override
    public final Image getImage() {
        return image;
    }
    
    @Override
    public final void setData(byte[] data) {
        // Only mode 1 accepts data; other modes silently ignore it.
        if (mode != 1) return;
        ActionHandler.storeData(base, data, this);
    }

    // Not supported by this drawable.
    @Override
    public final void drawOutline(short x, short y, short w, short h, boolean filled, int r, int g, int b) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    @Override
    public final short getBottom(int index) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    @Override
    public final int getCount() {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    @Override
    public final void drawSegment(int segIndex, Drawable target, short offsetX, short offsetY, short srcX, short srcY, boolean flipX, boolean flipY, boolean includeSource, boolean includeBounds) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    @Override
    public final void drawSprite(Drawable target, int x, int y, int dx, int dy, int dw, int dh, byte rotation) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    @Override
    public final short getRight(int index) {
        throw new RuntimeException();
    }
}
