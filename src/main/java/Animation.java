import javax.microedition.lcdui.Image;

public final class Animation extends Tile {

    public short[] frames;
    public Tile source;

    public Animation() {
        super();
    }

    /**
     * Returns the right edge of the frame at the given index.
     */
    public final short getRight(int frameIndex) {
        // frame data: each frame is 8 shorts (srcX, srcY, w, h, offsetX, offsetY, frameW, frameH)
        return frames[(frameIndex << 3) + 6];
    }

    /**
     * Returns the bottom edge of the frame at the given index.
     */
    public final short getBottom(int frameIndex) {
        return frames[(frameIndex << 3) + 7];
    }

    /**
     * Returns the number of frames.
     */
    public final int getCount() {
        // A trailing partial group of fewer than eight shorts is not counted as a frame.
        return frames.length >> 3;
    }

    /**
     * Draws one frame at the given position; the clipped draw is used
     * when either of the last two flags is set.
     * 
     * @param frameIndex index of the frame
     * @param target     drawable target to draw to
     * @param destX      destination X
     * @param destY      destination Y
     * @param srcX       passed on to the clipped draw
     * @param srcY       passed on to the clipped draw
     * @param flipX      true to flip horizontally
     * @param flipY      true to flip vertically
     * @param useClip    selects the clipped draw
     * @param useCenter  selects the clipped draw
     */
    public final void drawSegment(int frameIndex, Tile target, short destX, short destY,
                                  short srcX, short srcY, boolean flipX, boolean flipY,
                                  boolean useClip, boolean useCenter) {
        // base is the first of this frame's eight shorts; index 2 gives 16.
        int base = frameIndex << 3;

        // Flipping mirrors the offset within the frame: with frameW 40, offsetX 5 and srcW 20, a
        // flipped frame sits at destX + 15 instead of destX + 5.
        short adjX = flipX ? (short)(destX + frames[base + 6] - frames[base + 4] - frames[base + 2]) : (short)(destX + frames[base + 4]);
        short adjY = flipY ? (short)(destY + frames[base + 7] - frames[base + 5] - frames[base + 3]) : (short)(destY + frames[base + 5]);

        // The clipped draw gets the offset relative to destX/destY and does not get the flip flags
        // passed.
        if (useClip || useCenter) {
            Actions.blitClipped(source,
                frames[base + 6], frames[base + 7],      // frame w, h
                (short)(adjX - destX), (short)(adjY - destY), // offset within frame
                frames[base],     frames[base + 1],      // src x, y
                frames[base + 2], frames[base + 3],      // src w, h
                destX, destY, srcX, srcY,
                target);
        } else {
            ActionHandler.paintRect(source,
                adjX, adjY,
                frames[base],     frames[base + 1],
                frames[base + 2], frames[base + 3],
                flipX, flipY, target);
        }
    }

    // Not supported by this drawable.
    public final void setData(byte[] src) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    public final void drawRect(short x, short y, short w, short h, boolean filled, int r, int g, int b) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    public final void drawImage(Tile target, int x, int y, int dx, int dy, int dw, int dh, byte rotation) {
        throw new RuntimeException();
    }

    // Not supported by this drawable.
    public final Image getImage() {
        throw new RuntimeException();
    }
}
