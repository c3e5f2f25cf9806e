/*
 * Draws onto the MIDP Graphics of the current paint call, so that code working with a Context can
 * target the screen. The caller must set graphics before any draw call, and Cache.paint does this
 * each frame. drawRect shifts its coordinates by the context offsets and passes each filled
 * rectangle, or each one-pixel edge of an outline, to Board.setBounds. drawTile draws image
 * regions under a clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer extends Context
{
    public Graphics graphics;

    public ScreenRenderer(int[] bounds)
    {
        super(bounds, 0);
    }

    /**
     * right and bottom act as width and height. For example, the top edge is passed as right by 1,
     * and the bottom edge starts at top + bottom - 1.
     */
    public final void drawRect(short left, short top, short right, short bottom, boolean fill, int r, int g, int b)
    {
        graphics.setColor(r, g, b);
        left += offsetX;
        top += offsetY;

        if(!fill)
        {
            // Only draw the edges that lie inside the visible area
            if(this.top <= top)
                Board.setBounds(left, top, right, (short)1, this);
            if(this.left <= left)
                Board.setBounds(left, top, (short)1, bottom, this);
            if(this.top + this.height >= top + bottom)
                Board.setBounds(left, (short)(top + bottom - 1), right, (short)1, this);
            if(this.left + this.width >= left + right)
            {
                Board.setBounds((short)(left + right - 1), top, (short)1, bottom, this);
                return;
            }
        }
        else
        {
            Board.setBounds(left, top, right, bottom, this);
        }
    }

    public final void drawTile(Context source, int destX, int destY, int srcX, int srcY, int width, int height, byte transform)
    {
        Image image = source.getImage();

        // The clip limits output to the destination rectangle, so drawing the whole image further
        // down still shows only the chosen region.
        graphics.setClip(destX, destY, width, height);

        // 20 = Graphics.TOP | Graphics.LEFT
        if(transform != 0)
        {
            graphics.drawRegion
                    (
                        image,
                        srcX,
                        srcY,
                        width,
                        height,
                        transform,
                        destX,
                        destY,
                        20
                    );
            return;
        }

        // Shifting the image back by the source offset lands the wanted region on the destination.
        // With srcX 16 and destX 100, the image starts at x 84, so its column 16 falls on 100.
        graphics.drawImage
                (
                image,
                destX - srcX,
                destY - srcY,
                20
                );
    }

    // The screen is drawn to directly and has no image of its own.
    public final Image getImage()
    {
        return null;
    }
}
