/*
 * Runs the game as a MIDlet with one worker thread. resume sets up the global frame and root state
 * on first start and starts the thread, and later calls post a RESUME event instead. run shows a
 * GameScreen, then every 10 ms drains up to eight queued events under ActionHandler.lock, advances
 * key-repeat timers and broadcasts game time, redraws into the off-screen image and flushes it
 * when the player sprite is dirty, and works through the VmStates queued in activeUnit.slots[6].
 * Game time is the wall clock minus baseTime, and baseTime is pushed forward past paused spans.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Main game class — MIDP MIDlet implementation.
 */
public class risk extends MIDlet implements Runnable {

    public boolean firstStart;
    public int baseTime;
    public Thread gameThread;
    public volatile boolean destroyed;
    public volatile boolean rendering;
    public volatile boolean busy;
    public boolean saving;
    public int pauseStart;

    // Pending events, each packed as (type << 32 | data)
    public long[] events;
    /**
     * Number of valid entries at the front of events; run always reads events[0] and shifts the
     * rest down.
     */
    public int eventCount;

    public boolean loaded;
    public String label;
    public boolean stateChanged;

    public int lastInput;
    public int lastAction;

    public volatile boolean stopped;
    public boolean waiting;
    public boolean resumeRequested;
    public boolean ready;

    public risk() {
        this.baseTime = (int) System.currentTimeMillis();
        // -1 means not paused; otherwise it holds the time the pause began.
        this.pauseStart = -1;
        this.events = new long[8];
        this.waiting = false;
        this.loaded = false;
        this.label = "";
        this.stateChanged = false;
        this.resumeRequested = false;
        this.lastAction = -1;
        // While true, resume builds and starts the game thread; run clears it once started.
        this.firstStart = true;

        // Both static references point at this instance.
        ActionHandler.app = this;
        ActionHandler.midlet = this;
    }

    /**
     * MIDlet lifecycle: called when the app starts or resumes.
     */
    public final void startApp() {
        resume();
    }

    /**
     * MIDlet lifecycle: called when the app is paused.
     */
    public final void pauseApp() {
        Actions.touchTimestamp(this);
    }

    /**
     * Resume the game — re-starts the timing clock and kicks off the game loop.
     */
    public final void resume() {
        // Moves baseTime forward by the paused span so game time skips it: baseTime 1000, pause at
        // 5000, resume at 8000 gives baseTime 4000, so elapsed time at 8000 is 4000, the same as
        // when the pause began.
        if (this.pauseStart != -1) {
            this.baseTime += (int) System.currentTimeMillis() - this.pauseStart;
            this.pauseStart = -1;
        }

        // The thread is created only once; a resume after that, while stopped or busy, is queued
        // as an event for the loop instead.
        if (this.gameThread == null && this.firstStart) {
            this.gameThread = new Thread(this);
            // The 8-slot frame becomes activeUnit with this midlet in slot 7; run later reads
            // slots[3] as a GameState and slots[6] as a Vector.
            VmState gFrame = new VmState(8);
            ActionHandler.activeUnit = gFrame;
            gFrame.slots[7] = this;
            short[] dims = Actions.vec3(360, 640, 24);
            ActionHandler.setCache(dims);
            // Root setup (kind 15) writes into ActionHandler.activeUnit, so the frame must be set
            // first.
            ActionHandler.cursor = new GameState(15);
            // Started last, so run sees every static set above.
            this.gameThread.start();
        } else if (this.stopped || this.busy) {
            // 4 = RESUME
            Actions.postEvent(-1, 4, this);
        }
    }

    /**
     * MIDlet lifecycle: called when the app is being destroyed.
     */
    public final void destroyApp(boolean unconditional) {
        // The guard makes restartPlayback run only once; the flag also ends the game loop.
        if (!this.destroyed) {
            this.destroyed = true;
            ActionHandler.restartPlayback(ActionHandler.cursor);
        }
    }

    /**
     * Main game thread — game loop, rendering, frame processing.
     */
    public void run() {
        // Create the screen canvas and make it current
        ActionHandler.canvas = new GameScreen();
        // Rendering stays off until the first animation pass turns it on.
        ActionHandler.enabled = false;
        Display.getDisplay(this).setCurrent(ActionHandler.canvas);

        GameState gs = ActionHandler.getPlayerSprite();
        int cw = ActionHandler.getCanvasWidth(ActionHandler.canvas);
        int ch = ActionHandler.getCanvasHeight(ActionHandler.canvas);
        // Lays the root out for the canvas's actual size before the loop starts.
        ActionHandler.resizeCanvas(cw, ch, gs);

        // Clearing this stops any later resume from creating a second thread.
        this.firstStart = false;

        while (!this.destroyed) {
            // Sleep 10ms
            try { Thread.sleep(10); } catch (Exception e) {}

            // === Event processing ===
            int rawX, rawY, eventType;
            // Events are drained while holding the shared lock; while waiting is true the whole
            // drain is skipped for one pass, and the flag is cleared afterwards.
            synchronized (ActionHandler.lock) {
                while (this.eventCount > 0 && !this.waiting) {
                    // The array is locked while the head is read and the rest shifted, so this
                    // read and shift happen as one step for any code synchronizing on the same
                    // array.
                    synchronized (this.events) {
                        long packed = this.events[0];
                        // Type comes from the high 32 bits and data from the low 32: a press at
                        // (100, 200) arrives as 7 << 32 | 6553800, giving type 7 and data 6553800.
                        rawY = (int) (packed & 0xFFFFFFFFL);
                        rawX = (int) (packed >> 32);
                        if (this.eventCount > 1) {
                            // Shifts all seven later entries down; the stale last entry lies
                            // beyond eventCount. With only one event, no shift is needed.
                            for (int i = 0; i < 7; i++) {
                                this.events[i] = this.events[i + 1];
                            }
                        }
                        this.eventCount -= 1;
                    }

                    eventType = rawX;
                    int eventData = rawY;

                    switch (eventType) {
                        case 0: // KEY_PRESS
                            int stage = ActionHandler.mapKeyCode(eventData, ActionHandler.canvas);
                            // A press is ignored when the mapped key equals the cursor's current
                            // stage, so repeated presses of a held key are dropped; releases are
                            // always passed on.
                            if (ActionHandler.cursor.stage != stage) {
                                Actions.processKey(stage, false, ActionHandler.cursor);
                            }
                            break;

                        case 1: // KEY_RELEASE
                            Actions.processKey(
                                ActionHandler.mapKeyCode(eventData, ActionHandler.canvas),
                                true, ActionHandler.cursor);
                            break;

                        case 2: // PAUSE
                            // busy makes the loop skip animation, drawing and frame processing
                            // until a RESUME clears it, while events keep being drained.
                            this.stopped = false;
                            this.busy = true;
                            GameState recGs = (GameState) ActionHandler.activeUnit.slots[3];
                            if (!recGs.finished) {
                                ActionHandler.getPlayerSprite().dirty = true;
                                Actions.setEnabledFlag(true, recGs);
                            }
                            // slots[3] must hold a GameState; the pause is applied only if it is
                            // not already finished.
                            this.saving = true;
                            break;

                        case 4: // RESUME
                            // Stamping lastInput keeps drawing forced for the next 2000 ms.
                            this.lastInput = (int) System.currentTimeMillis();
                            this.rendering = false;
                            if (this.busy) {
                                ActionHandler.getPlayerSprite().dirty = true;
                                GameState activeGs = (GameState) ActionHandler.activeUnit.slots[3];
                                // A finished state is re-enabled off, and the selected frame is
                                // finished when its flags equal 39 or refreshed otherwise.
                                if (activeGs.finished) {
                                    ActionHandler.getPlayerSprite().dirty = true;
                                    Actions.setEnabledFlag(false, activeGs);
                                    VmState sf = ActionHandler.selectedFrame();
                                    if (sf.flags != 39) {
                                        ActionHandler.refreshFrame(sf);
                                    } else {
                                        ActionHandler.finishFrame(sf);
                                    }
                                }
                                VmState previewF = Actions.getSharedBuffer();
                                ActionHandler.setSoundEnabled(this.ready, previewF);
                                try { Thread.sleep(1L); } catch (InterruptedException e) {}
                                this.busy = false;
                                // Forces one extra frame after the next draw.
                                this.stateChanged = true;
                            }
                            break;

                        case 5: // POINTER_DRAG
                            // Unpacks the cell from the data word: 6553800 gives x 100 and y 200.
                            short[] cell = Actions.pair((short)(eventData >>> 16), (short)(eventData & 0xFFFF));
                            VmState pointerF = ActionHandler.selectedFrame();
                            // Pointer events are handled only while the selected frame's state is
                            // nonzero.
                            if (pointerF.state != 0) {
                                short[][] cardArr = (short[][]) pointerF.slots[2];
                                short[] baseCell = cardArr[0];
                                int samePos = (baseCell[0] == cell[0] && baseCell[1] == cell[1]) ? 1 : 0;
                                // A drag onto the stored point does nothing; otherwise the point
                                // is updated, the widget under it is found, the old widget gets
                                // code -115 and is replaced if it changed, and the new widget
                                // always gets -116.
                                if (samePos == 0) {
                                    GameState curState = ActionHandler.getPlayerSprite();
                                    GameState newState = ActionHandler.findWidgetAt(cell[0], cell[1], curState);
                                    ActionHandler.copyPoint(cell, baseCell);
                                    GameState oldState = ((GameState[]) pointerF.slots[0])[0];
                                    int itemId = ActionHandler.packKey(cell, (byte) 0);
                                    if (newState != oldState) {
                                        ActionHandler.moveStep(oldState, (byte) -115, itemId, (byte) 2, pointerF);
                                        ((GameState[]) pointerF.slots[0])[0] = newState;
                                    }
                                    ActionHandler.setSlot(newState, (byte) -116, itemId, pointerF);
                                }
                            }
                            break;

                        case 6: // POINTER_RELEASE
                            short[] cellR = Actions.pair((short)(eventData >>> 16), (short)(eventData & 0xFFFF));
                            VmState releaseF = ActionHandler.selectedFrame();
                            if (releaseF.state != 0) {
                                int relItemId = ActionHandler.packKey(cellR, (byte) 0);
                                // The held widget gets code -118 and the slot is then cleared, so
                                // later drags start from no widget.
                                ActionHandler.setSlot(((GameState[]) releaseF.slots[0])[0], (byte) -118, relItemId, releaseF);
                                ((GameState[]) releaseF.slots[0])[0] = null;
                            }
                            break;

                        case 7: // POINTER_PRESS
                            short[] cellP = Actions.pair((short)(eventData >>> 16), (short)(eventData & 0xFFFF));
                            VmState pressF = ActionHandler.selectedFrame();
                            if (pressF.state != 0) {
                                // Stores the press point, records the widget under it and sends it
                                // code -117.
                                ActionHandler.copyPoint(cellP, ((short[][]) pressF.slots[2])[0]);
                                GameState newItem = ActionHandler.findWidgetAt(cellP[0], cellP[1], ActionHandler.getPlayerSprite());
                                ((GameState[]) pressF.slots[0])[0] = newItem;
                                int pressItemId = ActionHandler.packKey(cellP, (byte) 0);
                                ActionHandler.setSlot(((GameState[]) pressF.slots[0])[0], (byte) -117, pressItemId, pressF);
                            }
                            break;

                        case 8: // RESIZED
                            // Resizes with the unpacked width (high 16 bits) and height (low 16
                            // bits).
                            ActionHandler.resizeCanvas(eventData >>> 16, eventData & 0xFFFF, ActionHandler.getPlayerSprite());
                            break;
                    }
                }
                this.waiting = false;
            }

            // === Resume requested ===
            if (this.resumeRequested && ActionHandler.canvas.isShown()) {
                this.resumeRequested = false;
                resume();
            }

            // While busy, only event draining and resume checks run.
            if (this.busy) {
                continue;
            }

            // === Animation ===
            int currentTime = (int) System.currentTimeMillis();

            synchronized (ActionHandler.lock) {
                GameScreen screen = ActionHandler.canvas;

                int elapsedTime;
                // While paused, game time stays frozen at the moment the pause began.
                if (this.pauseStart == -1) {
                    elapsedTime = (int) System.currentTimeMillis() - this.baseTime;
                } else {
                    elapsedTime = this.pauseStart - this.baseTime;
                }

                GameState state = ActionHandler.getPlayerSprite();
                // Game-time milliseconds since the previous animation pass.
                int delta = elapsedTime - screen.lastTime;
                int stage = state.stage;
                int timer = state.timer;

                // Key-repeat timer: Integer.MAX_VALUE starts it at -350, so the first repeat needs
                // more than 500 ms and later ones more than 150 ms each. Each repeat sends code
                // -119 to the state below, using modifiers[stage] as the index when nonzero;
                // modifiers must be longer than stage.
                if (stage != 0) {
                    if (timer == Integer.MAX_VALUE) {
                        timer = -350;
                    } else if ((timer += delta) > 150) {
                        GameState below = state.below;
                        int index = stage;
                        int customIdx = state.modifiers[stage];
                        if (customIdx != 0) {
                            index = customIdx;
                        }
                        ActionHandler.processEvent(below, -119, index, below);
                        timer = 0;
                    }
                }

                state.timer = timer;
                // Passes game time and the step to the sibling chain.
                Actions.broadcast(elapsedTime, delta, state.sibling);
                screen.lastTime = elapsedTime;
                ActionHandler.enabled = true;
            }

            if (this.destroyed) break;

            // For two seconds after a RESUME, every pass redraws.
            if (currentTime - this.lastInput < 2000) {
                ActionHandler.enabled = true;
                ActionHandler.getPlayerSprite().dirty = true;
            }

            // === Rendering ===
            if (ActionHandler.enabled && ActionHandler.getPlayerSprite().dirty) {
                GameScreen screen = ActionHandler.canvas;
                Graphics screenG = screen.graphics;
                Graphics bufG = ActionHandler.image.getGraphics();

                GameState currentState = ActionHandler.getPlayerSprite();
                int canvasW = ActionHandler.getCanvasWidth(screen);
                int canvasH = ActionHandler.getCanvasHeight(screen);
                // A canvas that no longer fits the current layout queues a RESIZED event with its
                // current size.
                if (!ActionHandler.fitsCanvas(canvasW, canvasH, currentState)) {
                    Actions.postEvent((short)ActionHandler.getCanvasWidth(screen) << 16 | (short)ActionHandler.getCanvasHeight(screen), 8, ActionHandler.midlet);
                }

                synchronized (ActionHandler.lock) {
                    // Copies the camera bounds into the screen's clip, lays out the renderer and
                    // points it at the off-screen buffer, so the sprite tree draws there and not
                    // to the screen.
                    short[] bounds = ActionHandler.cameraState.bounds;
                    screen.clipX = bounds[0];
                    screen.clipY = bounds[1];
                    screen.clipWidth = bounds[2];
                    screen.clipHeight = bounds[3];
                    Actions.layoutRect(screen.clipX, screen.clipY, screen.clipWidth, screen.clipHeight, screen.renderer);
                    screen.renderer.graphics = bufG;

                    Actions.drawSprite(ActionHandler.cameraState, ActionHandler.getPlayerSprite());
                    // dirty is cleared inside the lock, so a change made under the lock after this
                    // point triggers another draw.
                    ActionHandler.getPlayerSprite().dirty = false;
                }

                ActionHandler.enabled = false;

                // A pending state change re-arms drawing for one more pass.
                if (ActionHandler.midlet.stateChanged) {
                    ActionHandler.enabled = true;
                    ActionHandler.getPlayerSprite().dirty = true;
                    ActionHandler.midlet.stateChanged = false;
                }

                // Copies the finished buffer to the screen and flushes it in one step.
                screenG.drawImage(ActionHandler.image, 0, 0, Graphics.TOP | Graphics.LEFT);
                ((GameCanvas) screen).flushGraphics();
            }

            // === VmState processing ===
            synchronized (ActionHandler.lock) {
                // Queued frames are handled in order; an unresolved head frame stays queued and
                // blocks the ones behind it until a later pass.
                Vector queue = (Vector) ActionHandler.activeUnit.slots[6];
                while (!queue.isEmpty()) {
                    VmState frameToProcess = (VmState) queue.elementAt(0);
                    Actions.readObjectGraph(frameToProcess);
                    if (Actions.isResolved(frameToProcess)) {
                        queue.removeElement(frameToProcess);
                    } else {
                        break;
                    }
                }
            }
        }
    }
}
