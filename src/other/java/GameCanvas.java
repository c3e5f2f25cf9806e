import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	
	@Override
	public final void hideNotify() {
		// The timer is ticked before the hidden flag is set, so that tick still sees the canvas as
		// visible.
		Engine.tickTimer(Engine.gridAsset);
	        Engine.gridAsset.hidden = true;
	}
	
	/**
	 * Called when this <code>Canvas</code> is about to be displayed.
	 */
	
	@Override
	public final void showNotify() {
		Engine.gridAsset.resume();
		// Command 7 queues the work to be done after being shown again. It is queued after resume.
		Engine.enqueueCommand((short)7, (short)0, (short)0, (short)0, Engine.gridAsset);
	}
	
	public int flags;
	public boolean initialized;
	public short clipX;
	public short clipY;
	public short clipWidth;
	public short clipHeight;
	public SpriteRenderer renderer;

	public GameCanvas() {
		this.setFullScreenMode(true);
		this.renderer = (SpriteRenderer) Engine.cursor;
	}
	@Override
	public final void paint(Graphics g) {
		
		// The first paint copies the cursor's rect into the clip box once. Every later paint
		// reuses that copy.
		synchronized (Engine.lock) {
			
			if(!this.initialized) {
				short[] rect = Engine.cursor.rect;
				clipX = rect[0];
				clipY = rect[1];
				clipWidth = rect[2];
				clipHeight = rect[3];
				this.initialized = true;
			}
			Util.applyViewport(this.clipX, this.clipY, this.clipWidth, this.clipHeight, this.renderer);
			// The renderer draws into the Graphics object for this paint call only. The reference
			// is replaced every time paint runs.
			renderer.graphics = g;
			Util.render(Engine.cursor, Engine.getRoot());
			// The root is unlocked after rendering. It is locked again only when a repaint is
			// pending and the actor in slot 3 is persistent.
			Engine.getRoot().locked = false;
		}
		// enabled stays false unless a repaint was requested while this paint ran.
		Engine.enabled = false;
		if(Engine.gridAsset.pendingRepaint)
		{
		Engine.enabled = true;
		if(((Actor) Engine.activeNode.slots[3]).persistent) { Engine.getRoot().locked = true; }
		Engine.gridAsset.pendingRepaint = false;
		}
	}
	
	/**
	 * Called with key events.
	 * @param keyCode code of the corresponding key.
	 */
	
	@Override
	public final void keyPressed(int keyCode) {
		// The key code is split into its high and low 16 bits. For example, 0x00010023 becomes 1
		// and 0x23.
		Engine.enqueueCommand((short)1, (short)(keyCode >>> 16), (short)(keyCode & 0xFFFF), (short)0, Engine.gridAsset);
	}
	
	/**
	 * Called with key events.
	 * @param keyCode code of the corresponding key.
	 */
	
	@Override
	public final void keyReleased(int keyCode) {
		Engine.enqueueCommand((short)2, (short)(keyCode >>> 16), (short)(keyCode & 0xFFFF), (short)0, Engine.gridAsset);
	
	}
	
	/**
	 * Called by the system to notify size changes.
	 * @param width new width of area available to the MIDlet (in pixels)
	 * @param height new height of area available to the MIDlet (in pixels)
	 */
	
	@Override
	public final void sizeChanged(int w, int h) {
		// Empty implementation
	}
};
