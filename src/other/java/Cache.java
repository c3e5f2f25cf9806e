/*
 * Full-screen canvas that forwards system and key events to ActionDispatcher.fallbackRisk and
 * paints the active layer through a ScreenRenderer. The renderer is taken from
 * ActionDispatcher.activeLayer at construction, so that layer must already be a ScreenRenderer by
 * then. paint holds ActionDispatcher.lock while drawing. It then raises ActionDispatcher.enabled
 * once for each state change it sees.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Cache extends Canvas
{
    public ScreenRenderer renderer;
    public boolean initialized;
    public int tick;
    public short viewX, viewY;
    public short viewWidth, viewHeight;

    public Cache()
    {
        ((Canvas)this).setFullScreenMode(true);
        renderer = (ScreenRenderer)ActionDispatcher.activeLayer;
    }

    /**
     * Hiding suspends the target. showNotify resumes it and posts event 7 so the target learns it
     * is visible again.
     */
    public final void hideNotify()
    {
        Board.hideAll(ActionDispatcher.fallbackRisk);
        ActionDispatcher.fallbackRisk.suspended = true;
    }

    public final void showNotify()
    {
        ActionDispatcher.fallbackRisk.resume();
        Board.postEvent((short)7, (short)0, (short)0, (short)0, ActionDispatcher.fallbackRisk);
    }

    public final void sizeChanged(int i, int j)
    {
    }

    public final void keyPressed(int keyCode)
    {
        ActionDispatcher.sendPacked((short) 1, keyCode, ActionDispatcher.fallbackRisk);

        // Soft keys additionally send their own events
        if(keyCode == -7)
        {
            ActionDispatcher.sendPacked((short) 4, 27, ActionDispatcher.fallbackRisk);
        }
        else
        {
            if(keyCode == -6)
            {
                ActionDispatcher.sendPacked((short) 4, 26, ActionDispatcher.fallbackRisk);
            }
        }
    }

    /**
     * Soft keys -6 and -7 send no release event, which matches the extra press events they send.
     */
    public final void keyReleased(int keyCode)
    {
        if(keyCode == -7)
        {
            return;
        }
        if(keyCode == -6)
        {
            return;
        }
        ActionDispatcher.sendPacked((short)2, keyCode, ActionDispatcher.fallbackRisk);
    }

    public final void paint(Graphics graphics)
    {
        synchronized(ActionDispatcher.lock)
        {
            // The view rectangle is read from the active layer only on the first paint, then
            // reapplied to the renderer every frame.
            if(!initialized)
            {
                Context context = ActionDispatcher.activeLayer;
                short bounds[] = context.bounds;
                viewX = bounds[0];
                viewY = bounds[1];
                viewWidth = bounds[2];
                viewHeight = bounds[3];
                initialized = true;
            }
            ActionDispatcher.setBounds(viewX, viewY, viewWidth, viewHeight, renderer);

            // graphics must be set before drawLayer runs, because ScreenRenderer's draw methods
            // use it.
            renderer.graphics = graphics;
            Board.drawLayer(ActionDispatcher.activeLayer, Board.activeNode());
            Board.activeNode().hidden = false;
        }

        ActionDispatcher.enabled = false;

        if(ActionDispatcher.fallbackRisk.stateChanged)
        {
            ActionDispatcher.enabled = true;

            if(((Node) ActionDispatcher.current.slots[3]).ready)
                Board.activeNode().hidden = true;
            // Clearing the flag makes the enabled pulse and the hiding check run only once per
            // change.
            ActionDispatcher.fallbackRisk.stateChanged = false;
        }

    }
}
