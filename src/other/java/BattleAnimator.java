/*
 * Static helpers for a scene graph of GameObject nodes (parent, first-child and sibling links,
 * positions, frames) and SceneData records whose numbered slots are read and written through
 * Engine.getIntAt/setIntAt and the data array. They cover a bounded, lock-guarded event queue of
 * packed longs, mapping key codes to action numbers, reading byte ranges that span stream blocks,
 * coordinate and bounds changes that mark the root node dirty for tracked nodes, frame and
 * animation switching, and locale detection cached in a static field. Most methods reach shared
 * settings through Engine.getRootNode().scene.data[6], so the root scene must be built before they
 * run.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class BattleAnimator {
    /**
     * Filled once in the static initializer and kept as a fixed table; entries are used as they
     * stand.
     */
    public static byte[] lookupTable;
    public static byte[] sequenceTable;
    public static risk instance;
    public static byte[] slotBytes;
    /**
     * Cache for detectLocale: 0 means the locale has not been computed yet, and any other value is
     * returned at once.
     */
    public static short phase;
    public static risk activeInstance;
    public static SceneData rootScene;
    public static Image image;
    public static boolean enabled;
    public static GameObject focusObject;
    /**
     * Set to 1 by the static initializer.
     */
    public static int mode;
    public static short[] idList;
    public static int[] counters;
    public static Store store;
    /**
     * Shared monitor object created at class load.
     */
    public static Object lock;
    public static boolean active = true;
    public static int[] indexBuffer;
    public static GameCanvas canvas;

    static {
        // Runs once at class load, filling the fixed tables and setting the starting values of
        // mode, enabled, phase and the index and counter buffers.
        byte[] bs = new byte[20];
        bs[0] = 18;
        bs[1] = 6;
        bs[2] = 11;
        bs[3] = 18;
        bs[4] = 5;
        bs[5] = 16;
        bs[6] = 5;
        bs[7] = 0;
        bs[8] = 15;
        bs[9] = 18;
        bs[10] = 8;
        bs[11] = 16;
        bs[12] = 5;
        bs[13] = 14;
        bs[14] = 16;
        bs[15] = 18;
        bs[16] = -1;
        bs[17] = 18;
        bs[18] = 5;
        bs[19] = 3;
        sequenceTable = bs;
        byte[] bs1 = new byte[4];
        bs1[0] = -1;
        bs1[1] = -1;
        bs1[2] = -1;
        bs1[3] = -1;
        slotBytes = bs1;
        byte[] bs2 = new byte[2];
        bs2[0] = 1;
        bs2[1] = -1;
        byte[] bs3 = new byte[2];
        bs3[0] = -1;
        bs3[1] = -1;
        byte[] bs4 = new byte[4];
        bs4[0] = -1;
        bs4[1] = -1;
        bs4[2] = -1;
        bs4[3] = -1;
        lock = new Object();
        mode = 1;
        indexBuffer = new int[2];
        enabled = true;
        short[] ss = new short[6];
        ss[0] = 7;
        ss[1] = 28;
        ss[2] = 29;
        ss[3] = 31;
        ss[4] = 38;
        ss[5] = 1;
        idList = ss;
        phase = 0;
        counters = new int[8];
        byte[] bs5 = new byte[107];
        bs5[0] = -1;
        bs5[1] = -1;
        bs5[2] = -1;
        bs5[3] = -1;
        bs5[4] = -1;
        bs5[5] = -1;
        bs5[6] = -1;
        bs5[7] = -1;
        bs5[8] = -1;
        bs5[9] = -1;
        bs5[10] = -1;
        bs5[11] = 77;
        bs5[12] = 43;
        bs5[13] = -1;
        bs5[14] = -1;
        bs5[15] = 65;
        bs5[16] = -1;
        bs5[17] = 79;
        bs5[18] = 96;
        bs5[19] = -1;
        bs5[20] = -1;
        bs5[21] = -1;
        bs5[22] = -1;
        bs5[23] = -1;
        bs5[24] = -1;
        bs5[25] = 105;
        bs5[26] = 77;
        bs5[27] = 79;
        bs5[28] = -1;
        bs5[29] = -1;
        bs5[30] = 105;
        bs5[31] = -1;
        bs5[32] = -1;
        bs5[33] = -1;
        bs5[34] = -1;
        bs5[35] = -1;
        bs5[36] = -1;
        bs5[37] = -1;
        bs5[38] = -1;
        bs5[39] = -1;
        bs5[40] = 79;
        bs5[41] = -1;
        bs5[42] = -1;
        bs5[43] = 80;
        bs5[44] = -1;
        bs5[45] = -1;
        bs5[46] = -1;
        bs5[47] = -1;
        bs5[48] = -1;
        bs5[49] = -1;
        bs5[50] = -1;
        bs5[51] = -1;
        bs5[52] = -1;
        bs5[53] = -1;
        bs5[54] = -1;
        bs5[55] = 9;
        bs5[56] = -1;
        bs5[57] = -1;
        bs5[58] = 9;
        bs5[59] = -1;
        bs5[60] = -1;
        bs5[61] = -1;
        bs5[62] = 79;
        bs5[63] = 77;
        bs5[64] = 79;
        bs5[65] = 67;
        bs5[66] = -1;
        bs5[67] = 80;
        bs5[68] = 79;
        bs5[69] = -1;
        bs5[70] = -1;
        bs5[71] = -1;
        bs5[72] = -1;
        bs5[73] = -1;
        bs5[74] = -1;
        bs5[75] = 65;
        bs5[76] = -1;
        bs5[77] = -1;
        bs5[78] = -1;
        bs5[79] = 67;
        bs5[80] = 9;
        bs5[81] = -1;
        bs5[82] = 77;
        bs5[83] = -1;
        bs5[84] = 71;
        bs5[85] = 9;
        bs5[86] = -1;
        bs5[87] = 72;
        bs5[88] = -1;
        bs5[89] = -1;
        bs5[90] = -1;
        bs5[91] = -1;
        bs5[92] = -1;
        bs5[93] = 80;
        bs5[94] = -1;
        bs5[95] = -1;
        bs5[96] = 79;
        bs5[97] = -1;
        bs5[98] = 79;
        bs5[99] = -1;
        bs5[100] = 77;
        bs5[101] = -1;
        bs5[102] = -1;
        bs5[103] = -1;
        bs5[104] = -1;
        bs5[105] = -1;
        bs5[106] = 79;
        lookupTable = bs5;
    }

    /**
     * Enqueues an event into the instance's event queue.
     * Type 5 halts the instance and clears the queue before enqueuing;
     * type 6 is accepted even while the instance is halted or closing.
     * 
     * @param type        Event type, stored in the top 16 bits.
     * @param arg0        First argument.
     * @param arg1        Second argument.
     * @param arg2        Third argument.
     * @param eventQueue  Instance holding the event queue.
     */
    public static void enqueueEvent(short type, short arg0, short arg1, short arg2, risk eventQueue) {
        // Ignore events while halted or closing, except type 6
        if ((eventQueue.halted || eventQueue.closing) && type != 6) {
            return;
        }

        // Type 5 is handled before the capacity check: it halts the instance, stores a byte read
        // from the global buffer in savedState, then empties the queue under its lock so the
        // type-5 event becomes the first entry.
        switch (type) {
            case 5:
                eventQueue.halted = true;
                eventQueue.savedState = Engine.getByteValue2(Engine.getGlobalBuffer());
                Engine.applyFlag(true , Engine.getGlobalBuffer());
                Engine.updateScene(currentScene());
                synchronized (eventQueue.events) {
                    eventQueue.eventCount = 0;
                }
                break;

            // Type 6 passes the halted/closing guard above and clears the scene flag on the global
            // buffer before being queued.
            case 6:
                Engine.getGlobalBuffer();
                setSceneFlag(false , Engine.getGlobalBuffer());
                break;
        }

        // Enqueue the event
        boolean shouldEnqueue = true;
        // Capacity depends on type: type 1 is queued only while fewer than 5 events wait, types 5
        // and 6 while fewer than 8, all others while fewer than 6; an event over the limit is
        // dropped with no signal, and the events array must hold at least 8 entries for types 5
        // and 6.
        synchronized (eventQueue.events) {
            // Capacity checks based on the event type
            switch (type) {
                case 1:
                    shouldEnqueue = eventQueue.eventCount < 5;
                    break;
                case 5:
                case 6:
                    shouldEnqueue = eventQueue.eventCount < 8;
                    break;
                default:
                    shouldEnqueue = eventQueue.eventCount < 6;
            }

            if (shouldEnqueue) {
                // Packs type into bits 48-63, arg0 into 32-47, arg1 into 16-31 and arg2 into 0-15;
                // the masks strip sign extension of negative shorts, e.g. type 2, arg0 1, arg1 -1,
                // arg2 3 gives 0x0002_0001_FFFF_0003. The type needs no mask because shifting by
                // 48 drops its upper sign bits.
                eventQueue.events[eventQueue.eventCount++] = (((long) type) << 48) | 
                                               (((long) arg0) << 32) & 0xffff00000000L | 
                                               (((long) arg1) << 16) & 0xffff0000L | 
                                               (((long) arg2)) & 0xffffL;
            }
        }
    }

    /**
     * Turns a raw key code into an action number: fixed negative codes come first (-1..-4 give
     * 1..4, -5 gives 20, -6 gives 26, -7 gives 27, -8 gives 23), then '*' (42) gives 17, '#' (35)
     * gives 18 and digits '0'..'9' (48..57) give 7..16. Any other nonzero code goes through the
     * canvas game action, which yields the same numbers for the four directions and for fire.
     */
    public static int keyToAction(int key, GameCanvas screen) {
        if (key == -1) {
            return 1;
        }

        if (key == -2) {
            return 2;
        }

        if (key == -3) {
            return 3;
        }

        if (key == -4) {
            return 4;
        }

        if (key == 99999) {
            return 22;
        }

        if (key == -8) {
            return 23;
        }

        if (key == 42) {
            return 17;
        }

        if (key == 35) {
            return 18;
        }

        if (key == -5) {
            return 20;
        }

        if (key == -6) {
            return 26;
        }

        if (key == -7) {
            return 27;
        }

        if (key == 42) {
            return 17;
        }

        if (key == 35) {
            return 18;
        }

        if (key == 48) {
            return 7;
        }

        if (key == 49) {
            return 8;
        }

        if (key == 50) {
            return 9;
        }

        if (key == 51) {
            return 10;
        }

        if (key == 52) {
            return 11;
        }

        if (key == 53) {
            return 12;
        }

        if (key == 54) {
            return 13;
        }

        if (key == 55) {
            return 14;
        }

        if (key == 56) {
            return 15;
        }

        if (key == 57) {
            return 16;
        }

        if (key == 99999) {
            return 0;
        }

        if (key == 99999) {
            return 0;
        }

        if (key == 99999) {
            return 0;
        }

        if (key == 99999) {
            return 0;
        }

        if (key == 99999) {
            return 0;
        }

        if (key == 99999) {
            return 0;
        }

        // A code of 0 returns 0 without asking the canvas.
        if (key == 0) {
            return 0;
        }

        // Canvas.getGameAction throws IllegalArgumentException for a code that is not a valid key;
        // the catch maps that to 0, as it does for any game action not listed here.
        try {
            switch (((Canvas) screen).getGameAction(key)) {
                case 1:
                    return 1;

                case 2:
                    return 3;

                case 5:
                    return 4;

                case 6:
                    return 2;

                // FIRE (8) leaves the switch and returns 20, the same action as key code -5.
                case 8:
                    break;

                default:
                    return 0;
            }
            return 20;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static void refreshSlot(int targetIndex, SceneData state) {
        // Retrieve root nodes and settings
        SceneData settings = (SceneData) Engine.getRootNode().scene.data[6];
        SceneData parentSettings = Engine.getParentScene(settings);
        // The entry for targetIndex in the int array at settings slot 27 decides both sprites: -1
        // turns them on, any other value turns them off.
        int selectedPerson = ((int[])settings.data[27])[targetIndex];

        // Retrieve sprite nodes
        GameObject leftArrow = (GameObject) getFlagSprite(274, parentSettings);
        GameObject rightArrow = (GameObject) getFlagSprite(227, parentSettings);

        // Toggle visibility based on selected person
        if (selectedPerson == -1) {
            setFlagOn(true, rightArrow);
            setFlagOn(true, leftArrow);
        }
        else {
            setFlagOn(false, rightArrow);
            setFlagOn(false, leftArrow);
        }
    }

    /**
     * Fills buffer[offset .. offset+length) from the InputStream in state.data[3], moving across
     * blocks: int slot 0 is the block number, slot 2 the position read so far in the block and
     * slot 4 the block size. It always returns length. Because the loop is do-while, a length of 0
     * still runs once and can open the next block if the current one is used up.
     */
    public static int readStream(byte[] buffer, int offset, int length, SceneData state) {
        int remainingBytes = length;
        int startOffset = offset + length;
        do {
            // Calculate how many bytes can be read from the current block
            int bytesAvailable = Engine.getIntAt(4, state) - Engine.getIntAt(2, state);
            if (bytesAvailable <= 0) {
                // No data available, handle block transition
                Engine.closeBlock(state);
                // The block number is incremented before openBlock, so the following block is
                // opened, and the whole of slot 4 is then taken as available.
                Engine.setIntAt(0, Engine.getIntAt(0, state) + 1, state);
                Engine.openBlock(Engine.getIntAt(0, state), state);
                bytesAvailable = Engine.getIntAt(4, state);
            }

            // Reads no more than the smaller of what the block holds and what is still wanted,
            // e.g. 30 left in the block and 70 wanted reads 30 now and 40 from the next block.
            int bytesToRead = bytesAvailable;
            if (remainingBytes < bytesAvailable) {
                bytesToRead = remainingBytes;
            }

            try {
                // Read from the stream until the chunk is complete
                InputStream in = (InputStream) state.data[3];
                int totalRead = 0;
                do {
                    // The write position is offset + (length - remainingBytes) + totalRead, since
                    // startOffset = offset + length; with offset 10, length 100 and 30 bytes
                    // already done, the next chunk starts at 40. A return of -1 from read lowers
                    // totalRead below zero and ends the loop.
                    totalRead += in.read(buffer, startOffset - remainingBytes + totalRead, bytesToRead - totalRead);
                    if (totalRead == bytesToRead) {
                        break;
                    }
                } while (totalRead >= 0);

                if (totalRead != bytesToRead) {
                    throw new IOException();
                }
            } catch (Exception e) {
                // Read errors are ignored
            }

            // Update offsets and remaining length
            Engine.setIntAt(2, Engine.getIntAt(2, state) + bytesToRead, state);
            remainingBytes -= bytesToRead;
        } while (remainingBytes > 0);

        return length;
    }

    /**
     * Applies a shown/hidden state to an object. For types 1, 4, 5, 6 and 12 it only moves focus
     * back to the root when hiding the focused object; every other type also recurses depth-first
     * through firstChild/nextSibling and then posts event -122 with 1 or 0, so children are
     * handled before their parent is notified.
     */
    private static void propagateFlag(boolean setOrClear, GameObject object) {
        byte type = object.type;
        if (type == 5 || type == 6 || type == 4 || type == 12 || type == 1) {
            // Handle specific types
            if (!setOrClear) {
                GameObject root = Engine.getRootNode();
                if (root.focus == object) {
                    Engine.setFocus(root, Engine.getRootNode());
                }
            }
        } else {
            if (!setOrClear) {
                GameObject root = Engine.getRootNode();
                if (root.focus == object) {
                    Engine.setFocus(root, Engine.getRootNode());
                }
            }
            // Propagate to children
            for (GameObject child = object.firstChild; child != null; child = child.nextSibling) {
                propagateFlag(setOrClear, child);
            }
            // Notify the object of its new state
            Engine.postEvent(object, -122, setOrClear ? 1 : 0, object);
        }
    }

    /**
     * Checks the first getIntAt(0, state) ids in the int array at state.data[7]; for each id whose
     * scene exists in state.data[1], the value at that id in settings slot 31 is compared with the
     * selected index. Returns true if any present entry differs, false for a count of 0; it scans
     * all entries without stopping early.
     */
    private static boolean hasMismatch(SceneData state) {
        SceneData settings = (SceneData) Engine.getRootNode().scene.data[6];
        boolean result = false;
        byte selectedIndex = getSelectedIndex(settings);
        for (int index = 0; index < Engine.getIntAt(0, state); index++) {
            if (getSceneAt(((int[])state.data[7])[index], (SceneData) state.data[1]) != null && 
                ((int[])settings.data[31])[((int[])state.data[7])[index]] != selectedIndex) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Same scan as hasMismatch but returns true when any present entry equals the selected index;
     * a count of 0 gives false.
     */
    private static boolean hasMatch(SceneData state) {
        SceneData settings = (SceneData) Engine.getRootNode().scene.data[6];
        boolean result = false;
        byte selectedIndex = getSelectedIndex(settings);
        for (int index = 0; index < Engine.getIntAt(0, state); index++) {
            if (getSceneAt(((int[])state.data[7])[index], (SceneData) state.data[1]) != null && 
                ((int[])settings.data[31])[((int[])state.data[7])[index]] == selectedIndex) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Works on the int array at state.data[2], in the slot derived from index by randomRange with
     * 32767; the linked child in state.data[1] is taken from a slot derived the same way.
     */
    public static void setFlagIndexedAt(int index, SceneData state) {
        int randomIndex = randomRange(index, 32767, 0);
        int currentValue = ((int[])state.data[2])[randomIndex];
        // Decrement the slot value
        int newValue = Engine.addBits(currentValue, -1, 65535, 0);
        // Detach the linked child once the value reaches zero
        if (randomRange(newValue, 65535, 0) == 0) {
            int subRandomIndex = randomRange(index, 32767, 0);
            SceneData child = ((SceneData[])state.data[1])[subRandomIndex];
            if (child != null && Engine.isActive(child) && 
                randomRange(Engine.getIntAt(1, child), 16383, 0) == 0) {
                detachChild(child);
            }
        }
        // Retrieve the next indices and process them recursively
        int[] nextIndices = new int[5];
        // getSequence writes at most 5 next keys, which is why the array has 5 entries; recursion
        // follows its chain, e.g. 720918 gives 786456 and -2146500583, 786456 gives only 917532,
        // and a key with no entry gives 0 and ends that branch.
        int count = getSequence(index, nextIndices, state);
        for (int i = 0; i < count; i++) {
            setFlagIndexedAt(nextIndices[i], state);
        }
        // Update the value in the state array
        ((int[])state.data[2])[randomIndex] = newValue;
    }

    /**
     * Steps short slot 3 by slot 21 toward the far side of the range held in slot 14, then calls
     * setIndexed(0, 0, state).
     */
    private static void setFlagAtY(SceneData state) {
        // Retrieve the current horizontal position of the first object
        short lastValue = ((GameObject[])state.data[11])[0].x;
        // Determine the target position based on the current location
        if (getShortAt(3, state) < getShortAt(14, state) / 2) {
            setSlotAt(3, (short) (getShortAt(3, state) + getShortAt(21, state)), state);
            if (lastValue > 0) {
                Engine.setFlipped(true, state);
            }
        } else {
            setSlotAt(3, (short) (getShortAt(3, state) - getShortAt(21, state)), state);
            if (lastValue < 0) {
                Engine.setFlipped(true, state);
            }
        }
        setIndexed(0, 0, state);
    }

    /**
     * Each listed kind resets its timer; kind 55 also sets int slot 1 to -1 and attaches the
     * GameObject in data[1] to the root layer, kind 63 ticks the scene held in root slot 9, and
     * any other kind is left untouched.
     */
    public static void tick(SceneData state) {
        switch (state.kind) {
            case 55:
                state.timer = 0;
                // Apply sprite to the layer
                Engine.setIntAt(1, -1, state);
                Engine.attachSprite((GameObject) state.data[1], Engine.getRootNode().layer);
                break;
            case 63:
                state.timer = 0;
                tick((SceneData) Engine.getRootNode().scene.data[9]);
                break;
            case 77:
                state.timer = 0;
                break;
        }
    }

    /**
     * Converts a point into the object's local coordinates: each ancestor, from nearest to root,
     * takes away its position and adds back its scroll, then the object's own position is taken
     * away. E.g. point (100,50), one parent at (20,10) with scroll (0,5), object at (30,4) gives
     * (50,41). Only point[0] and point[1] are read, and results are cut to short.
     */
    public static short[] transformPoint(short[] point, GameObject object) {
        // Transform the coordinates through the ancestor hierarchy
        int x = point[0];
        int y = point[1];
        for (GameObject parent = object.parent; parent != null; parent = parent.parent) {
            x = x - parent.x + parent.scrollX;
            y = y - parent.y + parent.scrollY;
        }
        // Apply the local offset
        return makePair((short) (x - object.x), (short) (y - object.y));
    }

    /**
     * The animation id is read from settings slot 22 at the selected index and wrapped in a Grid
     * before sprite 146 is given it and shown.
     */
    private static void setAnimationLocal(SceneData state) {
        // Retrieve root node and settings
        SceneData settings = (SceneData) Engine.getRootNode().scene.data[6];
        // Retrieve sprite component
        GameObject leftArrowSprite = (GameObject) getFlagSprite(146, Engine.getParentScene(settings));
        // Retrieve selected person index
        byte selectedPerson = getSelectedIndex(settings);
        // Set data and visibility
        setAnimation(new Grid(((int[])settings.data[22])[selectedPerson], 1), leftArrowSprite);
        setFlagOn(true, leftArrowSprite);
    }

    /**
     * Walks all 42 entries: those marked 1 in settings slot 32 have their scene from
     * state.data[14] set visible with the say flag, and with reset every one of the 42 settings
     * slots is set to -1. Both arrays must hold at least 42 entries.
     */
    public static void refreshAll(boolean say, boolean reset, SceneData state) {
        SceneData gameState = (SceneData) Engine.getRootNode().scene.data[6];
        for (int trainerIndex = 0; trainerIndex < 42; trainerIndex++) {
            if (((int[])gameState.data[32])[trainerIndex] == 1) {
                Engine.setSceneVisible(say, true, ((SceneData[])state.data[14])[trainerIndex]);
            }
            if (reset) {
                Engine.setSlotValue(trainerIndex, -1, gameState);
            }
        }
    }

    /**
     * The frame comes from the new grid's resource id and the sprite is reloaded before scroll is
     * touched, so the reload sees the new grid.
     */
    public static void setAnimation(Grid file, GameObject sprite) {
        sprite.grid = file;
        sprite.frame = Engine.getFrameOf(sprite.grid.resourceId);
        Engine.reloadSprite(sprite);
        sprite.scrollX = 0 >= sprite.scrollY && sprite.scrollY > 0 ? (short) (sprite.scrollY - 1) : 0;
        // Tracked sprites mark the root dirty so the change is picked up.
        if (sprite.tracked) {
            Engine.getRootNode().dirty = true;
        }
    }

    /**
     * Returns the index among the 42 entries in state.data[14] with the highest Engine.getScore,
     * counting only non-null entries enabled for the selected index. The strict greater-than keeps
     * the lower index on ties and ignores scores of 0 or less; with none left it returns -1, e.g.
     * scores 3 at 2, 5 at 7 and 5 at 9 give 7.
     */
    public static int chooseNextTarget(SceneData state) {
        int maxAbsorbed = 0;
        int trainerIndex = -1;
        SceneData settings = (SceneData) Engine.getRootNode().scene.data[6];
        for (int i = 0; i < 42; i++) {
            if (((SceneData[])state.data[14])[i] != null) {
                SceneData trainer = ((SceneData[])state.data[14])[i];
                if (isEnabledSlot((int) getSelectedIndex(settings), trainer)) {
                    int absorbed = Engine.getScore(((SceneData[])state.data[14])[i]);
                    if (absorbed > maxAbsorbed) {
                        maxAbsorbed = absorbed;
                        trainerIndex = i;
                    }
                }
            }
        }
        return trainerIndex;
    }

    public static void setPosition2(short[] position, GameObject sprite) {
        // Copies the three coordinates only when at least one differs, so the root is marked dirty
        // only on a real change.
        if (sprite.coords[0] != position[0] || sprite.coords[1] != position[1] || sprite.coords[2] != position[2]) {
            sprite.coords[0] = position[0];
            sprite.coords[1] = position[1];
            sprite.coords[2] = position[2];
            if (sprite.tracked) {
                Engine.getRootNode().dirty = true;
            }
        }
    }

    /**
     * Sprite 5 of the owner scene is forced on when trainerInfo.flags is nonzero and the current
     * scene id is none of 10, 21, 30, 31, 40, 41, 53 or 54; otherwise it simply follows set.
     */
    public static void setFlag(boolean set, SceneData trainerInfo) {
        // Retrieve trainer node from root
        SceneData trainerNode = (SceneData) Engine.getRootNode().scene.data[6];
        SceneData trainerOwner = Engine.getOwnerScene(trainerNode);
        getFlagSprite(3, trainerOwner);
        GameObject sprite = (GameObject) getFlagSprite(5, trainerOwner);
        byte battleSceneIndex = Engine.getSceneId(trainerNode);
        // Check for visibility conditions
        if (trainerInfo.flags != 0 && battleSceneIndex != 21 && battleSceneIndex != 30 &&
            battleSceneIndex != 31 && battleSceneIndex != 53 && battleSceneIndex != 54 &&
            battleSceneIndex != 40 && battleSceneIndex != 41 && battleSceneIndex != 10) {
            setFlagOn(true, sprite);
        } else {
            setFlagOn(set, sprite);
        }
    }

    /**
     * Works out a locale code once and keeps it in phase. The Force-Locale value is tried first
     * and a code of 2 from it is returned at once without normalizing; a code of 1 falls back to
     * the microedition.locale property, using "NULL" when it is missing or the lookup throws. A
     * code still 1 after normalizing gets a second try with the forced value after an "auto-"
     * prefix, and any remaining 1 becomes 2.
     */
    public static short detectLocale() {
        if (phase != 0) {
            return phase;
        }
        // First try to get the game's locale from the application property
        Grid currentlanguagefile = new Grid(lookupId(toBuffer("Force-Locale")), 1);
        phase = getSlotCount(currentlanguagefile);
        if (phase == 2) {
            return phase;
        }
        if (phase == 1) {
            // Fall back to the system locale
            String userlocale;
            try {
                userlocale = System.getProperty("microedition.locale");
            } catch (Exception n) {
                userlocale = "NULL";
            }
            if (userlocale == null) {
                userlocale = "NULL";
            }
            phase = getSlotCount(toBuffer(userlocale));
        }
        phase = normalizeLocale(phase);
        if (phase == 1) {
            // Check if the forced locale has the "auto-" prefix
            Grid userlocalmeta = getGridAt(0, 5, currentlanguagefile);
            // The part from getGridAt(0, 5) is compared with "auto-"; on a match the part from
            // position 5 onward is normalized instead.
            if (hasMatchPrefix(toBuffer("auto-"), userlocalmeta)) {
                phase = normalizeLocale(getSlotCount(getGridAt(5, -1, currentlanguagefile)));
            }
        }
        if (phase == 1) {
            phase = 2;
        }
        return phase;
    }

    /**
     * Frame data holds 8 shorts per frame, width at +6 and height at +7; the index wraps by the
     * frame count, e.g. 32 shorts give 4 frames, so index 6 becomes 2 and reads shorts 22 and 23.
     * Java's % keeps the sign, so index must be non-negative, and the asset needs at least one
     * frame.
     */
    public static void setFrameIndex(int index, GameObject sprite) {
        // Retrieve asset and check for null
        Asset asset = sprite.asset;
        if (asset != null) {
            // Calculate the index and retrieve frame dimensions
            index %= asset.frames.length >> 3;
            sprite.frame = index;
            int frameIndex = index << 3;
            short width = asset.frames[frameIndex + 6];
            short height = asset.frames[frameIndex + 7];
            // Fixed sizes override the frame dimensions
            if (sprite.fixedWidth) {
                width = sprite.width;
            }
            if (sprite.fixedHeight) {
                height = sprite.height;
            }
            Engine.resize(width, height, sprite);
        }
    }

    /**
     * Maps a known key to a fixed list of next keys written into output and returns how many were
     * written, from 1 to 5; an unknown key writes nothing and returns 0. output must hold at least
     * 5 entries.
     */
    public static int getSequence(int key, int[] output, SceneData say) {
        int totalDirections = 0;
        switch (key) {
            case 262152:
            case 327690:
            case 360459:
            case 393228:
            case 425997:
            case 458766:
            case 491535:
            case 524304:
            case 589842:
            case 622611:
            case 753687:
                output[0] = 786456;
                output[1] = -2146500583;
                output[2] = -2146336742;
                totalDirections = 4;
                output[3] = 98307;
                break;
            case 294921:
                output[0] = 786456;
                output[1] = -2146500583;
                output[2] = -2146336742;
                totalDirections = 4;
                output[3] = 98307;
                break;

            case 557073:
                output[0] = 786456;
                output[1] = -2146500583;
                output[2] = -2146172901;
                output[3] = 688149;
                totalDirections = 5;
                output[4] = 720918;
                break;
            case 688149:
                output[0] = 786456;
                output[1] = -2146500583;
                totalDirections = 3;
                output[2] = -2146172901;
                break;

            case 720918:
                output[0] = 786456;
                totalDirections = 2;
                output[1] = -2146500583;
                break;

            case 786456:
                totalDirections = 1;
                output[0] = 917532;
                break;
        }
        return totalDirections;
    }

    /**
     * Reads four shorts in the order x, y, width, height, then a flags value whose bit 0 sets
     * tracked; the order must match the stream layout.
     */
    public static void readBounds(SceneData trainerInfo, GameObject node) {
        node.x = getShortValue(trainerInfo);
        node.y = getShortValue(trainerInfo);
        node.width = getShortValue(trainerInfo);
        node.height = getShortValue(trainerInfo);
        node.tracked = (Engine.readFlags(trainerInfo) & 1) != 0;
    }

    public static void setPosition(short cx, short cy, GameObject node) {
        if (node.tracked) {
            Engine.getRootNode().dirty = true;
        }
        // Centers the node on (cx, cy) with integer halving, e.g. width 41 and cx 100 give x = 80.
        node.x = (short) (cx - node.width / 2);
        node.y = (short) (cy - node.height / 2);
        detachSprite(node);
        if (node.tracked) {
            Engine.getRootNode().dirty = true;
        }
    }

    /**
     * Kind 16 holds up to 42 child scenes in data[14] and passes the flag to each non-null one;
     * every other kind sets it on the GameObjects in its data[6] and data[5].
     */
    private static void setFlagRecursive(boolean set, SceneData state) {
        if (state.kind != 16) {
            setFlagOn(set, (GameObject) state.data[6]);
            setFlagOn(set, (GameObject) state.data[5]);
        } else {
            // Recursively process all children
            for (int i = 0; i < 42; i++) {
                if (((SceneData[])state.data[14])[i] != null) {
                    SceneData child = ((SceneData[])state.data[14])[i];
                    setFlagRecursive(set, child);
                }
            }
        }
    }

    /**
     * The list keeps its head in data[2], its tail in data[1] and each node's next link in
     * node.data[1], with the count in int slot 0. A one-node list (head equal to tail) clears both
     * ends; otherwise the head moves on and the old node's link is cleared. An empty list leaves
     * the count unchanged.
     */
    public static void removeFirstChild(SceneData state) {
        SceneData n = (SceneData) state.data[2];
        if (n != null) {
            // Unlink the head of the list
            if (n == (SceneData) state.data[1]) {
                state.data[2] = state.data[1] = null;
            } else {
                state.data[2] = ((SceneData) n.data[1]);
                n.data[1] = null;
            }
            Engine.setIntAt(0, Engine.getIntAt(0, state) - 1, state);
        }
    }

    /**
     * Sets position and size directly, unlike setPosition, which centers by the current size.
     */
    public static void setBounds(short lx, short ly, short w, short h, GameObject node) {
        if (node.tracked) {
            Engine.getRootNode().dirty = true;
        }
        node.x = lx;
        node.y = ly;
        node.width = w;
        node.height = h;
        detachSprite(node);
        if (node.tracked) {
            Engine.getRootNode().dirty = true;
        }
    }

    /**
     * Kind 25 writes four big-endian bytes through the scratch array in data[2], which must hold
     * at least 4 bytes; other kinds write the high then low 16 bits with writeShort. E.g.
     * 0x12345678 gives bytes 12 34 56 78, or shorts 0x1234 then 0x5678.
     */
    public static void writeInt(int value, SceneData state) {
        if (state.kind != 25) {
            writeShort((short) (value >> 16), state);
            writeShort((short) (value & 0xffff), state);
            return;
        }
        // Big-endian into the scratch buffer
        byte[] bytes = (byte[]) state.data[2];
        bytes[0] = (byte) (0xff & value >> 24);
        bytes[1] = (byte) (0xff & value >> 16);
        bytes[2] = (byte) (0xff & value >> 8);
        bytes[3] = (byte) (0xff & value);
        appendBytes(bytes, 4, state);
    }

    /**
     * Switches the node's active child to index, which must be a valid position in children. The
     * old child is reset only if it was in range and differs, so reselecting the same index skips
     * the reset but still refreshes and links the child; focus moves to it only when wasHidden is
     * true.
     */
    public static void selectFrame(int index, boolean wasHidden, boolean loop, boolean goBack, GameObject node) {
        // Update the index and retrieve old
        int oldIndex = node.frame;
        node.frame = index;
        // Reset the old child node and assign the new one
        if (oldIndex >= 0 && oldIndex != index && oldIndex < node.childCount) {
            resetNode(false , false, node.children[oldIndex]);
        }
        GameObject sprite = node.children[index];
        refreshNode(sprite, false, node.owner);
        linkNode(true , loop, goBack, sprite);
        Engine.invalidate(node);
        if (wasHidden) {
            Engine.setFocus(sprite, Engine.getRootNode());
        }
        node.lastFrame = node.frame;
    }

    /**
     * Mode 0 means loading and 1 means not; counter is reset only when mode actually changes, e.g.
     * mode 1 while loading becomes 0 with counter 0, and mode 1 while not loading stays as is.
     */
    private static void initNodeState(SceneData itemData, GameObject node) {
        node.content = (GameObject) readChildren((byte) -1, true, false, itemData);
        node.frame = getIndexed28(itemData);
        boolean loading = Engine.isLoading(itemData);
        if (node.mode != 0 && loading || node.mode == 0 && !loading) {
            node.mode = (byte) (loading ? 0 : 1);
            node.counter = 0;
        }
    }

    /**
     * Copies into the byte array in data[1] at the write position in int slot 1 and advances it;
     * System.arraycopy throws if the array lacks room. When the position passes the mark in slot
     * 2, slots 2 and 3 both move up to it, e.g. position 10, length 4, mark 12 leaves all three at
     * 14. Returns length.
     */
    private static int appendBytes(byte[] bytes, int length, SceneData state) {
        System.arraycopy(bytes, 0, (byte[])state.data[1], Engine.getIntAt(1, state), length);
        Engine.setIntAt(1, Engine.getIntAt(1, state) + length, state);
        
        if (Engine.getIntAt(1, state) > Engine.getIntAt(2, state)) {
            Engine.setIntAt(2, Engine.getIntAt(1, state), state);
            Engine.setIntAt(3, Engine.getIntAt(1, state), state);
        }
        return length;
    }
}
