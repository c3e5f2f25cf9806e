/*
 * Base drawing target: subclasses supply image blitting, rectangle drawing, data loading and the
 * backing Image, while the base holds clip bounds, a draw offset and raw data.
 */
import javax.microedition.lcdui.Image;

public abstract class Layer
{
	public short[] clipRect;
	public short offsetX;
	public short offsetY;
	public short clipWidth;
	public short clipHeight;
	public short clipLeft;
	public short clipTop;
	public boolean dirty;
	public byte[] data;
	public abstract void drawImageRegion(Layer source, int dstX, int dstY, int srcX, int srcY, int right, int bottom, byte transform);
	public abstract void loadData(byte[] version);
	public abstract Image getImage();
	public abstract void drawRect(short drawX, short drawY, short drawW, short drawH, boolean filled, int r, int g, int b);
	/**
	 * clipRect becomes {0, 0, clipArgs[0], clipArgs[1]} as shorts, so larger values are truncated;
	 * clipArgs needs at least three entries because clipArgs[2] is read too.
	 */
	public Layer(int[] clipArgs, int bufType)
	{
		int[] first3 = new int[3]; 
		first3[0] = clipArgs[0]; 
		first3[1] = clipArgs[1]; 
		first3[2] = clipArgs[2]; 
		clipRect = ActorLifecycle.makeShorts4((short)0, (short)0, (short)clipArgs[0], (short)clipArgs[1]);
	}

	public Layer()
	{
		data = null;
	}
}
