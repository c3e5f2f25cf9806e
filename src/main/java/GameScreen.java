/*
 * Turns MIDP input, visibility and resize callbacks into packed events posted to the midlet's
 * queue, which the game thread drains and dispatches. Pointer positions are packed with x in the
 * high 16 bits and y in the low 16 bits (x=100, y=200 gives 6553800), and the loop unpacks them
 * with >>> 16 and & 0xFFFF. The constructor creates the shared off-screen image only once and
 * gives this canvas's Graphics to the renderer taken from ActionHandler.cameraState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * MIDP GameCanvas that forwards input and size events to the game.
 */
public final class GameScreen extends GameCanvas {

    public Graphics graphics;
    public TilePainter renderer;

    // Cached clip rect (short-based for renderer bounds)
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    public int lastTime;

    public GameScreen() {
        super(false);  // suppressKey = false
        setFullScreenMode(true);

        // The shared image is created only on the first construction and is sized to this canvas.
        if (ActionHandler.image == null) {
            ActionHandler.image =
                Image.createImage(ActionHandler.getCanvasWidth(this),
                                  ActionHandler.getCanvasHeight(this));
            int expectedWidth = 360;
            int expectedHeight = 640;
            // Any canvas size other than 360x640 queues a RESIZED event (type 8) so the game lays
            // out for the real size.
            if (expectedWidth != ActionHandler.getCanvasWidth(this) || expectedHeight != ActionHandler.getCanvasHeight(this)) {
                Actions.postEvent((short)ActionHandler.getCanvasWidth(this) << 16 | (short)ActionHandler.getCanvasHeight(this), 8, ActionHandler.midlet);
            }
        }

        graphics = getGraphics();
        // The cast requires cameraState to be a TilePainter; anything else throws
        // ClassCastException here.
        renderer = (TilePainter) ActionHandler.cameraState;
        renderer.graphics = graphics;
    }

    public final void hideNotify() {
        // Stamps the pause time and flags a resume, which the game loop acts on once the canvas is
        // shown again.
        Actions.touchTimestamp(ActionHandler.midlet);
        ActionHandler.midlet.resumeRequested = true;
    }

    public final void showNotify() {
        ActionHandler.midlet.resume();
        // Forces a full redraw after the screen comes back.
        ActionHandler.getPlayerSprite().dirty = true;
    }

    public final void sizeChanged(int w, int h) {
        // MicroEmulator has just made a new off-screen buffer for the new size: draw into it.
        graphics = getGraphics();
        // 8 = RESIZED
        Actions.postEvent((short) w << 16 | (short) h, 8, ActionHandler.midlet);
    }

    public final void pointerDragged(int x, int y) {
        // 5 = POINTER_DRAG
        Actions.postEvent((short) x << 16 | (short) y, 5, ActionHandler.midlet);
    }

    public final void pointerPressed(int x, int y) {
        // 7 = POINTER_PRESS
        Actions.postEvent((short) x << 16 | (short) y, 7, ActionHandler.midlet);
    }

    public final void pointerReleased(int x, int y) {
        // 6 = POINTER_RELEASE
        Actions.postEvent((short) x << 16 | (short) y, 6, ActionHandler.midlet);
    }

    public final void keyPressed(int keycode) {
        // 0 = KEY_PRESS
        Actions.postEvent(keycode, 0, ActionHandler.midlet);
    }

    public final void keyReleased(int keycode) {
        // 1 = KEY_RELEASE
        Actions.postEvent(keycode, 1, ActionHandler.midlet);
    }
}
