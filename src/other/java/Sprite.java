/*
 * Abstract base for drawing targets: subclasses supply an image, a region blit, and a filled or
 * outlined rectangle. The offset and clip fields are read by subclass drawing code to shift output
 * and decide which edges get drawn.
 */
import javax.microedition.lcdui.Image;

public abstract class Sprite {

	public boolean dirty;
	public short offsetX;
	public short offsetY;
	public short[] rect;
	public byte[] pixelBytes;
	public short clipX;
	public short clipY;
	public short clipWidth;
	public short clipHeight;

	public abstract Image getImage();
	public abstract void drawSprite(Sprite sprite, int xDst, int yDst, int x, int y, int height, int width, byte index);
	public abstract void drawFrame(short x, short y, short w, short h, boolean useGraphicsColor, int r, int g, int b);
	
	public Sprite() {
		// The no-argument form leaves rect null.
		pixelBytes = null;
	}
	
	/**
	 * Reads mask[0] to mask[2], so mask needs at least three entries; rect covers mask[0] by
	 * mask[1] at the origin, and kind is never read.
	 */
	public Sprite(int[] mask, int kind) {
		// this copy is not used further
		int[] dims = new int[3];
		dims[0] = mask[0];
		dims[1] = mask[1];
		dims[2] = mask[2];
		rect = Util.rect((short)0, (short)0, (short)mask[0], (short) mask[1]);
	}
	
	
}
