/**
 * Widget that shows one frame of a FrameTable and sizes itself to that frame. setFrame wraps the
 * index by the frame count and resizes, except that fixedWidth or fixedHeight keep the current
 * side. load and setFrameTable both end in setFrame, so the size follows the table. Event code 7
 * carries the frame index through the serializer in either direction.
 */
public final class SpriteAnimation extends Widget {

    public FrameTable frameTable;
    public int frameIndex;
    /**
     * One-element scratch array, reused to read the frame index during deserialization.
     */
    public int[] frameBuffer;

    public SpriteAnimation() {
        frameBuffer = new int[1];
    }

    public final void draw(RenderTarget param1) {
        if (frameTable == null) {
            return;
        }
        frameTable.drawFrame(this.frameIndex, param1, x, y, this.width, height, anchor, drawFlags, fixedWidth, fixedHeight);
    }

    @Override
    public final void handleEvent(int param1, boolean param2, Serializer param3) {
        if (param1 == 7) {
            // param2 true reads the index and applies it; false writes the current index.
            if (param2) {
                int[] param = frameBuffer;
                param3.readInts(param, 1);
                setFrame(param[0]);
            } else {
                param3.writeInts(new int[]{this.frameIndex}, 1);
            }
        } else {
            super.handleEvent(param1, param2, param3);
        }
    }

    @Override
    public final void load(ResourceTable param1) {
        palette = null;
        super.load(param1);
        frameTable = FrameTable.fromResource(param1.readObject((byte) -57, true, false));
        frameIndex = param1.readInt();
        setFrame(this.frameIndex);
    }

    public static SpriteAnimation cast(Object param1) {
        return (SpriteAnimation) param1;
    }

    public final void setFrameTable(FrameTable param1) {
        frameTable = param1;
        setFrame(this.frameIndex);
    }

    public final void applyFrame() {
        FrameTable param = frameTable;
        int param1 = frameIndex;
        // Unlike setFrame, this ignores fixedWidth and fixedHeight and does not wrap the index.
        setSize(param.getWidth(param1), frameTable.getHeight(param1));
    }

    public final void setFrame(int param1) {
        if (frameTable != null) {
            // With 4 frames, 6 becomes 2; a negative index stays negative because Java's remainder
            // keeps the dividend's sign.
            frameIndex = param1 % frameTable.getFrameCount();
            short frameWidth = frameTable.getWidth(frameIndex);
            short frameHeight = frameTable.getHeight(frameIndex);
            if (fixedWidth) {
                frameWidth = width;
            }
            if (fixedHeight) {
                frameHeight = height;
            }
            setSize(frameWidth, frameHeight);
        }
    }

    public static SpriteAnimation[] createFrames(int param1) {
        SpriteAnimation[] frames = new SpriteAnimation[param1];
        for (int i = 0; i < param1; ++i) {
            frames[i] = new SpriteAnimation();
        }
        return frames;
    }
}
