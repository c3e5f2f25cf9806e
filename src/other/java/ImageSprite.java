import javax.microedition.lcdui.Image;

/**
 * Sprite that only holds an image. Both draw methods throw, so it can only be used as a source for
 * drawSprite.
 */
public final class ImageSprite extends Sprite {
	

	public Image image;
	public byte kind;
	
	public ImageSprite(int mask) {
		this.kind = (byte) mask;
		// Both branches are empty, so kind is just recorded.
		switch(mask) {
			default:
				
			break;
			case 1:
				
			break;
		}
	}
	
	@Override
	public Image getImage() {
		return image;
	}

	// Drawing is not supported by this sprite kind.
	@Override
	public void drawSprite(Sprite sprite, int xDst, int yDst, int x, int y, int height, int width, byte index) {
		throw new AbstractMethodError();
	}

	// Drawing is not supported by this sprite kind.
	@Override
	public void drawFrame(short x, short y, short w, short h, boolean useGraphicsColor, int r, int g, int b) {
		throw new AbstractMethodError();
	}
}
