import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Actions {

    public static void applyToTree(boolean visible, GameObject obj) {
        // These kinds are leaves. They get no recursion and no -122 event; only the player sprite
        // check is applied.
        if (obj.kind == 6 || obj.kind == 1 || obj.kind == 8 || obj.kind == 16 || obj.kind == 0) {
            if (!visible) {
                GameObject player = ActionHandler.getPlayerSprite();
                if (player.origin == obj)
                    ActionHandler.moveChildAfter(player, ActionHandler.getPlayerSprite());
            }
        } else {
            if (!visible) {
                GameObject player = ActionHandler.getPlayerSprite();
                if (player.origin == obj)
                    ActionHandler.moveChildAfter(player, ActionHandler.getPlayerSprite());
            }
            // Children are visited before the event is sent for this node, so the whole subtree is
            // updated first.
            for (GameObject child = obj.target; child != null; child = child.previous)
                applyToTree(visible, child);
            ActionHandler.sendEvent((GameObject)obj, -122, (visible ? 1 : 0), (GameObject)obj);
        }
    }

    public static boolean anyFlagMismatch(VmState state) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        boolean result = false;
        byte selected = getSelectedIndex(inner);
        // Every entry is checked with no early exit. The result is true if any present slot's flag
        // differs from the selected index.
        for (int i = 0; i < ActionHandler.getIntAt(0, state); i++)
            if (getSlotAt(((int[]) state.slots[7])[i], (VmState) state.slots[1]) != null
                && ((int[]) inner.slots[31])[((int[]) state.slots[7])[i]] != selected)
                result = true;
        return result;
    }

    public static void resetState(VmState state) {
        if (state.state != 0) {
            VmState skills = (VmState) ActionHandler.getPlayerSprite().view.slots[8];
            if (ActionHandler.getIntAt(0, skills) == 0)
                setIntAtZero(4, ActionHandler.resetSkills(ActionHandler.getIntAt(4, state), skills), state);
            state.state = 0;
        }
        setIntAtZero(0, 0, state);
        ActionHandler.removeChild((GameObject) state.slots[1], ActionHandler.getPlayerSprite().sibling);
    }

    public static boolean connectMatching(VmState state) {
        boolean result = false;
        int tag = readIntSlot(12, state);
        int wanted = readIntSlot(14, state);
        VmState root = ((GameObject) state.slots[12]).camera;
        for (int i = 0; i < readIntSlot(10, root); i++) {
            // The loop does not stop on a match, so the last matching entry decides slot 11.
            VmState entry = ((VmState[]) root.slots[2])[i];
            boolean found = containsValue(wanted, entry);
            if (found && allTracksOk(tag, entry)) {
                setIntAt(11, ActionHandler.getLengthField(entry), state);
                result = true;
            }
        }
        return result;
    }

    private static void stepTowardTarget(VmState state) {
        short direction = ((GameObject[]) state.slots[11])[0].width;
        // The position moves up by the step in slot 21 while below half of slot 14, and down
        // otherwise.
        if (ActionHandler.getShortAt(3, state) < ActionHandler.getShortAt(14, state) / 2) {
            ActionHandler.setShortAt(3, (short) (ActionHandler.getShortAt(3, state) + ActionHandler.getShortAt(21, state)), state);
            if (direction > 0) {
                resetPlayerState(true, state);
            }
        } else {
            ActionHandler.setShortAt(3, (short) (ActionHandler.getShortAt(3, state) - ActionHandler.getShortAt(21, state)), state);
            if (direction < 0) {
                resetPlayerState(true, state);
            }
        }
        setIntAt(0, 0, state);
    }

    public static void resetOnCode(VmState state) {
        switch (state.flags) {
            default: break;
            case 13: {
                state.state = 0;
                setIntAtZero(1, -1, state);
                ActionHandler.removeChild((GameObject) state.slots[1], ActionHandler.getPlayerSprite().sibling);
                break;
            }
            case 95: {
                state.state = 0;
                break;
            }
            case 104: {
                state.state = 0;
                resetOnCode((VmState) ActionHandler.getPlayerSprite().view.slots[9]);
                break;
            }
        }
    }

    /** Converts a point into coordinates relative to obj by walking up its anchor chain. */
    public static short[] toAbsolutePoint(short[] point, GameObject obj) {
        int x = point[0];
        int y = point[1];
        // Each anchor contributes its posX minus its width, and its level minus its health.
        for (GameObject parent = obj.anchor; parent != null; parent = parent.anchor) {
            x = x - parent.width + parent.posX;
            y = y - parent.health + parent.level;
        }
        return makePoint((short) (x - obj.width), (short) (y - obj.health));
    }

    private static void refreshSelection(VmState state) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        GameObject label = (GameObject) getSlotObject(146, getLinkedState(inner));
        byte selected = getSelectedIndex(inner);
        setFrameData(new Buffer(((int[]) inner.slots[22])[selected], 0), label);
        ActionHandler.setSelected2(true, label);
    }

    public static boolean createPlayer(VmState state) {
        ActionHandler.acquireLock();
        try {
            // The try covers realize as well as creation, so a player that was created but failed
            // to realize is closed and its slot cleared. The return value is true only for a
            // realized player.
            state.slots[2] = Manager.createPlayer(new ByteArrayInputStream((byte[]) state.slots[0]), (String) state.slots[1]);
            ((Player) state.slots[2]).realize();
        } catch (Throwable e) {
            if ((Player) state.slots[2] != null)
                ((Player) state.slots[2]).close();
            state.slots[2] = null;
        }
        decrementCounter();
        return (Player) state.slots[2] != null;
    }

    public static void updateTracks(boolean refresh, boolean clear, VmState state) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        int i = 0;
        while (i < 42) {
            if (((int[]) inner.slots[32])[i] == 1)
                ActionHandler.setMarkFlag(refresh, true, ((VmState[]) state.slots[14])[i]);
            if (clear)
                setArrayValue(i, -1, inner);
            i++;
        }
    }

    public static void setFrameData(Buffer buf, GameObject obj) {
        obj.buffer = buf;
        obj.score = lengthOfZeroTerminated(obj.buffer.shortData);
        ActionHandler.breakLines(obj);
        obj.posX = 0 >= obj.level && obj.level > 0 ? (short) (obj.level - 1) : 0;
        if (obj.ready) {
            ActionHandler.getPlayerSprite().redraw = true;
        }
    }

    public static void readNode(VmState state, GameObject obj) {
        // The reads must follow the stream's order: bounds, position, level, handle, state, then a
        // child count and that many children.
        readBounds(state, obj);
        obj.posX = readShort(state);
        obj.level = readShort(state);
        obj.visible = ActionHandler.hasHandle(state);
        obj.state = ActionHandler.readByte(state);
        short count = readShort(state);
        for (int k = 0; k < count; k++)
            setParent(obj, (GameObject) readValue((byte) -58, true, false, state));
    }

    public static void applyBlend(boolean selected, VmState state) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        VmState active = getActiveState(inner);
        getSlotObject(3, active);
        GameObject target = (GameObject) getSlotObject(5, active);
        byte mode = ActionHandler.getByteSlot4(inner);
        if (state.limit != 0 && mode != 21 && mode != 30 && mode != 31 && mode != 53 && mode != 54 && mode != 40
            && mode != 41 && mode != 10) {
            ActionHandler.setSelected2(true, target);
            return;
        }
        ActionHandler.setSelected2(selected, target);
    }

    public static void setLooping(boolean looping, VmState state) {
        ActionHandler.acquireLock();
        state.state = (short) (looping ? 1 : 0);
        if ((VmState) state.slots[0] != null && (Player) ((VmState) state.slots[0]).slots[2] != null)
            ((Player) ((VmState) state.slots[0]).slots[2]).setLoopCount(looping ? -1 : 1);
        decrementCounter();
    }

    public static void addToCounter(short delta, VmState state) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        int index = ActionHandler.getIntAt(1, state);
        int total = ((int[]) inner.slots[33])[index] + delta;
        int target = ActionHandler.getIntAt(1, state);
        ((int[]) inner.slots[33])[target] = total;
    }

    public static void setFrameIndex(int frame, GameObject obj) {
        if (obj.effect != null) {
            // Each frame record is eight shorts, and the frame number wraps modulo the record
            // count. For example, 24 entries give 3 frames, and frame 7 maps to record 1, reading
            // offsets at 14 and 15. An effect with fewer than eight entries divides by zero.
            int index = frame % (obj.effect.entries.length >> 3);
            obj.score = index;
            short offsetX = obj.effect.entries[(index << 3) + 6];
            short offsetY = obj.effect.entries[(obj.score << 3) + 7];
            // The enabled and visible flags keep the current posY and speed instead of the frame's
            // offsets.
            if (obj.enabled) {
                offsetX = obj.posY;
            }
            if (obj.visible) {
                offsetY = obj.speed;
            }
            setOffset(offsetX, offsetY, obj);
        }
    }

    public static void playFrame(VmState state) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        int index = ActionHandler.getIntAt(1, state);
        setFrameData(new Buffer(((int[]) inner.slots[33])[index], 0), (GameObject) state.slots[6]);
    }

    public static void readBounds(VmState state, GameObject obj) {
        obj.width = readShort(state);
        obj.health = readShort(state);
        obj.posY = readShort(state);
        obj.speed = readShort(state);
        obj.ready = (ActionHandler.readByte(state) & 1) != 0;
    }

    public static void applyRecursive(boolean visible, VmState state) {
        if (state.flags != 5) {
            ActionHandler.setSelected2(visible, (GameObject) state.slots[6]);
            ActionHandler.setSelected2(visible, (GameObject) state.slots[5]);
        } else {
            for (int i = 0; i < 42; i++)
                if (((VmState[]) state.slots[14])[i] != null)
                    applyRecursive(visible, ((VmState[]) state.slots[14])[i]);
        }
    }

    public static GameObject resolveTarget(GameObject obj) {
        switch (obj.kind) {
            default: break;
            case 9: {
                if (obj.hidden && obj.origin != null)
                    obj = obj.origin;
                return obj;
            }
            case 12: {
                // A score of -1 means no child is selected. Otherwise the selected child is
                // resolved recursively.
                if (obj.score != -1)
                    obj = resolveTarget(obj.children[obj.score]);
                return obj;
            }
        }
        return obj;
    }

    public static void removeFirstChild(VmState state) {
        // Slot 2 is the head and slot 1 the tail of a list chained through each entry's slot 1.
        // Removing the only entry clears both ends. An empty list is left unchanged and its count
        // is not decremented.
        VmState first = (VmState) state.slots[2];
        if (first != null) {
            if (first == state.slots[1]) {
                state.slots[2] = null;
                state.slots[1] = null;
            } else {
                state.slots[2] = (VmState) first.slots[1];
                first.slots[1] = null;
            }
            setIntAtZero(0, ActionHandler.getIntAt(0, state) - 1, state);
        }
    }

    public static void setBounds(short width, short height, short posX, short posY, GameObject obj) {
        // Redraw is flagged both before and after the update. This covers an object that is drawn
        // before the change as well as one that becomes drawn through updateSpriteState.
        if (obj.ready) {
            ActionHandler.getPlayerSprite().redraw = true;
        }
        obj.width = width;
        obj.health = height;
        obj.posY = posX;
        obj.speed = posY;
        ActionHandler.updateSpriteState(obj);
        if (obj.ready) {
            ActionHandler.getPlayerSprite().redraw = true;
        }
    }

    /**
     * Big-endian either way. For example, 0x12345678 goes out as 0x1234 then 0x5678, or as bytes
     * 12 34 56 78. Flag 34 needs a scratch array of at least four bytes in slot 2.
     */
    public static void writeInt(int value, VmState state) {
        if (state.flags != 34) {
            writeShort((short) (value >> 16), state);
            writeShort((short) (value & 65535), state);
        } else {
            byte[] bs = (byte[]) state.slots[2];
            bs[0] = (byte) (255 & value >> 24);
            bs[1] = (byte) (255 & value >> 16);
            bs[2] = (byte) (255 & value >> 8);
            bs[3] = (byte) (255 & value);
            ActionHandler.writeBytes(bs, 4, state);
        }
    }

    private static void switchChild(int childIndex, boolean forward, boolean flag2, boolean useEvent, GameObject obj) {
        int previous = obj.score;
        obj.score = childIndex;
        // The old child is cleared only when it was a valid index different from the new one. A
        // previous score of -1 skips this.
        if (previous >= 0 && previous != childIndex && previous < obj.counter)
            ActionHandler.setSpriteFlags(false, false, obj.children[previous]);
        GameObject child = obj.children[childIndex];
        updateFromShorts(child, false, obj.left);
        setActive(true, flag2, useEvent, child);
        updateLayout(obj);
        if (forward)
            ActionHandler.moveChildAfter(child, ActionHandler.getPlayerSprite());
        // index ends up mirroring the newly chosen score.
        obj.index = obj.score;
    }

    private static int computeSize(VmState state) {
        switch (state.flags) {
            default: {
                return 4 + ActionHandler.getIntAt(0, state);
            }
            // Flag 67 is an 8-unit header plus the sizes of its children, computed recursively.
            // Flag 71 returns a stored size, and all others use 4 plus the value at int 0.
            case 67: {
                int size = 8;
                for (int k = 0; k < ActionHandler.getIntAt(0, state); k++)
                    size += computeSize(((VmState[]) state.slots[1])[k]);
                return size;
            }
            case 71: {
                return ActionHandler.getIntAt(1, state);
            }
        }
    }

    private static void moveOneStep(VmState state) {
        if (ActionHandler.getShortAt(3, state) < ActionHandler.getShortAt(14, state) / 2) {
            ActionHandler.setShortAt(3, (short) (ActionHandler.getShortAt(3, state) + ActionHandler.getShortAt(21, state)), state);
            // The direction taken, +1 or -1, is recorded in int slot 0.
            setIntAt(0, 1, state);
        } else {
            ActionHandler.setShortAt(3, (short) (ActionHandler.getShortAt(3, state) - ActionHandler.getShortAt(21, state)), state);
            setIntAt(0, -1, state);
        }
    }

    public static void setOffset(short posX, short posY, GameObject obj) {
        if (obj.ready) {
            ActionHandler.getPlayerSprite().redraw = true;
        }
        obj.posY = posX;
        obj.speed = posY;
        ActionHandler.updateSpriteState(obj);
        if (obj.ready) {
            ActionHandler.getPlayerSprite().redraw = true;
        }
    }

    public static void setPosition(short x, short y, GameObject obj) {
        if (obj.ready) {
            ActionHandler.getPlayerSprite().redraw = true;
        }
        obj.width = x;
        obj.health = y;
        ActionHandler.updateSpriteState(obj);
        if (obj.ready) {
            ActionHandler.getPlayerSprite().redraw = true;
        }
    }

    public static void setRunning(boolean running, VmState state) {
        VmState cached = ActionHandler.getCachedState();
        // Only a change of state has an effect. Stopping also rewinds the cached player.
        if (cached.state != (running ? 1 : 0)) {
            cached.state = (short) (running ? 1 : 0);
            if (!running)
                ActionHandler.rewindPlayer(cached);
        }
    }

    public static void propagateToChild(GameObject obj, VmState state) {
        if (state.flags != 73) {
            if ((GameObject) state.slots[2] != null)
                setParent(obj, (GameObject) state.slots[2]);
        } else if ((GameObject) state.slots[0] != null) {
            setParent(obj, (GameObject) state.slots[0]);
        }
    }

    private static void propagateChildren(VmState state) {
        if ((GameObject) state.slots[3] != null)
            setParent((GameObject) state.slots[2], (GameObject) state.slots[3]);
        if ((VmState) state.slots[8] != null)
            propagateToChild((GameObject) state.slots[3], (VmState) state.slots[8]);
    }

    private static void unlinkChild(GameObject obj, GameObject parent) {
        GameObject following = obj.previous;
        GameObject before = null;
        // The list is singly linked through previous, with target as head and next as tail.
        // Finding the predecessor means walking from the head.
        for (GameObject k = parent.target; k != null && obj != k; k = k.previous)
            before = k;
        GameObject last = before;
        // Removing the tail moves the tail back to the predecessor.
        if (following == null)
            parent.next = before;
        if (last != null)
            last.previous = following;
        else
            parent.target = following;
        obj.previous = null;
        if (obj.ready) {
            ActionHandler.getPlayerSprite().redraw = true;
        }
    }

    public static void setTrack(int value, VmState state) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        byte mode = ActionHandler.getByteSlot4(inner);
        if (ActionHandler.getShortAt(0, state) != 0 && mode != 6 && mode != 4 && mode != 12 && mode != 36)
            return;
        setIntAt(6, value, inner);
        applyMove(value, state);
    }

    public static Buffer appendPath(short[] array, Buffer buf) {
        // Appending a buffer's own array to itself returns the buffer untouched.
        if (buf.shortData == array)
            return buf;
        int used = lengthOfZeroTerminated(buf.shortData);
        int added = lengthOfZeroTerminated(array);
        if (used + added + 1 > lengthOf(buf)) {
            short[] old = buf.shortData;
            // grow to the next multiple of 16
            buf.shortData = new short[((used + added + 1 >> 4) + 1) << 4];
            int k = 0;
            // Only the non-zero prefix is copied. The new array starts zeroed, so everything after
            // it already reads as zero.
            while (old[k] != 0) {
                buf.shortData[k] = old[k];
                k++;
            }
        }
        // The extra element over added also carries the array's terminating zero.
        ActionHandler.copyShorts(buf.shortData, array, used, 0, added + 1);
        return buf;
    }

    public static void initNode(GameObject obj) {
        obj.index = 65536;
        obj.timer = 0;
        // The vector starts empty and grows in steps of 32.
        obj.items = new Vector(0, 32);
    }

    public static void shuffleOrder(VmState state) {
        ((int[]) state.slots[26])[0] = 5;
        // Slot 26 must hold at least six ints. Index 0 receives the count 5, and indices 1..5
        // receive 0..4 in shuffled order with 5 dropped. The swap index must stay within 0..5.
        int next = 1;
        int[] order = new int[6];
        for (int i = 0; i < 6; i++)
            order[i] = i;
        for (int i = 0; i < 6; i++) {
            short swap = ActionHandler.randomBetween((short) 0, (short) (5));
            if (i != swap) {
                int tmp = order[i];
                order[i] = order[swap];
                order[swap] = tmp;
            }
        }
        for (int j = 0; j < 6; j++) {
            if (order[j] != 5) {
                ((int[]) state.slots[26])[next] = order[j];
                next++;
            }
        }
    }

    public static void syncFlag(GameObject obj) {
        if (obj.camera.maxLimit == 1)
            obj.manager.limit = 1;
        else
            obj.manager.limit = 0;
        arrange(obj.manager);
    }

    /**
     * The length sign decides which chain climbs. At or below 0 newParent steps up; at or above 0
     * oldParent steps up; at 0 both do. Recursion ends when the two meet, so both must share an
     * ancestor or a null anchor is reached.
     */
    public static void reorderRange(GameObject newParent, GameObject oldParent, int length) {
        if (newParent == oldParent)
            return;
        int remaining = length;
        GameObject deferred = null;
        GameObject current = newParent;
        if (length <= 0) {
            setHidden(false, current);
            GameObject parent = current.anchor;
            remaining++;
            current = parent;
            if (parent == oldParent)
                setHidden(true, oldParent);
        }
        if (length >= 0) {
            deferred = oldParent;
            oldParent = oldParent.anchor;
            remaining--;
        }
        reorderRange(current, oldParent, remaining);
        // This runs after the recursive call, so old-side nodes nearer the meeting point are set
        // before the original oldParent.
        if (deferred != null)
            setHidden(true, deferred);
    }

    public static boolean isSameTrack(VmState state) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        int index = ActionHandler.getIntAt(1, state);
        return ((int[]) inner.slots[31])[index] == getSelectedIndex(inner);
    }

    public static void removeNode(GameObject obj) {
        GameObject parent = obj.anchor;
        // When head and tail are the same node there is nothing to reorder, so the unlink and
        // relink are skipped.
        if (parent.next != parent.target) {
            unlinkChild(obj, parent);
            linkAfter(obj, parent);
        }
        if (obj.ready) {
            ActionHandler.getPlayerSprite().redraw = true;
        }
    }

    public static void setActive(boolean active, boolean send, boolean useEvent, GameObject obj) {
        if (obj.hidden && active != obj.paused) {
            obj.paused = active;
            ActionHandler.sendEvent(obj, -127, (active ? 1 : 0), obj);
        }
        if (obj.hidden && active && send)
            ActionHandler.sendEvent(obj, -124, (useEvent ? 1 : 0), obj);
    }

    public static void layoutRect(short xStart, short yStart, short spanX, short spanY, Tile tile) {
        tile.minX = (short) (xStart + tile.originX);
        tile.minY = (short) (yStart + tile.originY);
        tile.spanX = spanX;
        tile.spanY = spanY;
    }

    public static boolean hasTrack(VmState state) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        int index = ActionHandler.getIntAt(1, state);
        return ((int[]) inner.slots[31])[index] != -1;
    }

    public static void clipAndFill(short x, short y, short width, short height, TilePainter painter) {
        int clipRight = painter.clipX + painter.clipW;
        int right = x + width;
        int clipBottom = painter.clipY + painter.clipH;
        int bottom = y + height;
        // This intersects the rectangle with the painter's clip. For example, clip x 0..100 and
        // rect x 90 width 30 give left 90 and width 10.
        int left = painter.clipX > x ? painter.clipX : x;
        int top = painter.clipY > y ? painter.clipY : y;
        short rightEdge = clipRight < right ? (short) (clipRight) : (short) (right);
        painter.graphics.setClip(left, top, (short) (rightEdge - left), (short) (((short) (clipBottom < bottom ? clipBottom : bottom)) - top));
        painter.graphics.fillRect(left, top, (short) (rightEdge - left), (short) (((short) (clipBottom < bottom ? clipBottom : bottom)) - top));
    }

    public static GameObject findActiveChild(GameObject obj) {
        GameObject[] array = obj.children;
        // The search runs from the last child backwards. With no match the last child is returned,
        // so counter must be at least 1.
        int k = obj.counter - 1;
        while (k >= 0) {
            if (array[k].ready && isAncestor(array[k].anchor, obj.left))
                return array[k];
            k--;
        }
        return obj.children[obj.counter - 1];
    }

    /** Linear congruential step; the wide form keeps the high 31 bits, the narrow form 15 bits. */
    public static int nextRandom(boolean mode) {
        int seed = ActionHandler.getIntAt(0, ActionHandler.activeUnit);
        int result;
        if (!mode) {
            // The multiplier and increment are the well-known 214013/2531011 generator. In the
            // wide form the int seed is widened before multiplying, so the product is a full
            // 64-bit value. Only its low 32 bits are stored back as the next seed.
            long next = seed * 214013L + 2531011L;
            result = (int) (next >> 32) & 0x7fffffff;
            setIntAtZero(0, (int) next, ActionHandler.activeUnit);
        } else {
            int next = seed * 214013 + 2531011;
            // The narrow form returns bits 16..30 of the 32-bit result, a value in 0..32767.
            result = next >> 16 & 0x7fff;
            setIntAtZero(0, next, ActionHandler.activeUnit);
        }
        return result;
    }

    public static void refreshCurrent(boolean enabled) {
        VmState inner = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        VmState active = getActiveState(inner);
        ActionHandler.setSelected2(enabled, (GameObject) getSlotObject(12, active));
    }

    /**
     * Standard reflected CRC-32 (polynomial 0xEDB88320, initial value and final XOR all ones),
     * giving an unsigned 32-bit result in a long. The 256-entry table is rebuilt on every call. A
     * zero length returns 0.
     */
    public static long crc32(byte[] data, int offset, int length) {
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long entry = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((entry & 1L) != 0L)
                    entry = 0xedb88320L ^ entry >> 1;
                else
                    entry >>= 1;
            }
            table[i] = entry;
        }
        long crc = 0xffffffffL;
        for (int k = offset; k < length + offset; k++)
            crc = table[(int) (crc ^ data[k]) & 255] ^ crc >> 8;
        return crc ^ 0xffffffffL;
    }

    public static boolean allTracksOk(int value, VmState state) {
        boolean result = true;
        for (int k = 0; k < ActionHandler.getIntAt(2, state); k++) {
            VmState track = getSlotAt(((int[]) state.slots[3])[k], (VmState) state.slots[1]);
            boolean ok = ActionHandler.matchesTag(value, track);
            if (!ok) result = false;
        }
        return result;
    }

    private static void setStatus(short status, VmState state) {
        if (state.flags != 65) {
            setIntAtZero(1, ActionHandler.buildColor(ActionHandler.getIntAt(1, state), status, 16711680, 16), state);
        } else if (ActionHandler.indexOfKey(status, state) != -1) {
            state.state = status;
        } else {
            state.state = 7;
        }
    }

    public static boolean isPlaying(VmState state) {
        VmState media = (VmState) state.slots[0];
        // This return happens before the lock is taken, so no decrement is needed.
        if (media == null || (Player) media.slots[2] == null) {
            return false;
        }
        boolean playing = false;
        ActionHandler.acquireLock();
        // 400 matches Player.STARTED, so a realized or prefetched but stopped player counts as not
        // playing.
        if (media != null && ActionHandler.getPlayerState(media) == 400)
            playing = true;
        decrementCounter();
        return playing;
    }

    public static void stopPlayer(VmState state) {
        // isPlaying takes and releases its own lock inside this one. Every exit path here calls
        // decrementCounter once for this acquire. If stop throws, the exception is dropped and
        // maxLimit is left unchanged.
        ActionHandler.acquireLock();
        try {
            if (!isPlaying(state)) {
                decrementCounter();
                return;
            }
            ((Player) ((VmState) state.slots[0]).slots[2]).stop();
            state.maxLimit = 1;
        } catch (Throwable e) {
        }
        decrementCounter();
    }

    public static GameObject findFirstActiveChild(GameObject obj) {
        GameObject[] array = obj.children;
        for (int k = 0; k < obj.counter; k++) {
            if (array[k].ready && isAncestor(array[k].anchor, obj.left))
                return array[k];
        }
        // With no match the first child is returned. An empty children array throws.
        return array[0];
    }

    public static void setFieldD(short value, VmState state) {
        if (state.flags != 32) {
            state.step = value;
        } else {
            // Flag 32 delegates to the view's slot 10, the same as getShortField.
            setFieldD(value, (VmState) ActionHandler.getPlayerSprite().view.slots[10]);
        }
    }

    public static boolean hasValue(VmState state) {
        if (state.flags != 38) {
            return ((byte) state.state != 6 && (byte) state.state != 0);
        }
        return (VmState) state.slots[1] != null;
    }

    private static short getShortField(VmState state) {
        if (state.flags != 32) {
            return state.step;
        }
        return getShortField((VmState) ActionHandler.getPlayerSprite().view.slots[10]);
    }

    public static int indexOfCode(int code, VmState state) {
        for (int i = 0; i < 5; i++) {
            if (code == ActionHandler.mapCodeToType(ActionHandler.getChildSprite(i, (GameObject) state.slots[9]).depth))
                return i;
        }
        // No match also yields 0, the same as a match at index 0.
        return 0;
    }

    public static int lookupFrameValue(Frame frame, short key, boolean flip, boolean flag2, boolean flag3, VmState state) {
        short[] entries = frame.entries;
        int id = ActionHandler.binarySearchId(normalizeChar(key, state), state);
        // An id of 65535 means the key was not found and yields 0. Otherwise fields 2 or 6 of the
        // eight-short record are used, plus field 4 unless flip is set.
        return id == 65535 ? 0 : (flag2 && flag3 ? entries[(id << 3) + 2] : entries[(id << 3) + 6]) + (flip ? 0 : entries[(id << 3) + 4]);
    }

    public static void broadcast(int value, int threshold, GameObject obj) {
        // The size is captured before the loop, so items appended during stepping (index at or
        // above the starting size) are stepped with threshold 0.
        int size = obj.items.size();
        for (int i = 0; i < obj.items.size(); i++) {
            GameObject item = (GameObject) obj.items.elementAt(i);
            if (item != null) {
                if (i >= size)
                    threshold = 0;
                ActionHandler.stepPart(value, threshold, item);
            }
        }
    }

    public static short[] getBounds(GameObject obj) {
        int[] pose = obj.pose;
        // A non-zero phase adds the second set of four pose values to the first.
        if (obj.phase != 0) {
            return makeRect((short) (pose[0] + pose[4]), (short) (pose[1] + pose[5]), (short) (pose[2] + pose[6]), (short) (pose[3] + pose[7]));
        }
        return makeRect((short) pose[0], (short) pose[1], (short) pose[2], (short) pose[3]);
    }
}
