/*
 * Static helpers that read and change a tree of ObjectNode records, whose numbered slots hold
 * child nodes, arrays, widgets, players and counters, and that place, queue and paint Widgets on
 * top of that tree. Many helpers start from getRootWidget().rootNode and walk fixed slot indices:
 * slot 6 holds a lookup table and slot 4 a settings node. The static root2 node holds the random
 * seed in its int 0 and lazily holds a shared sound node in slot 5. TextItem byte strings are
 * handled as zero-terminated C-style buffers. RecordStore persistence, CRC-32 and a media Player
 * wrapper that takes Engine.acquireLock and later calls unlockState complete the set.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Decoder {

    public static byte[] buffer;
    public static boolean enabled = true;
    public static Canvas2 display;
    public static risk activeJob;
    public static Object lock;
    public static byte[] data;
    public static int[] counters;
    public static short[] offsets;
    public static Renderer currentLayer;
    public static Widget root;
    public static risk alarm;
    public static byte[] buffer2;
    public static short flags;
    public static boolean paused;
    public static int counter;
    /**
     * Shared node: its int slot 0 carries the generator seed, and its slot 5 gets the node that
     * getNodeRoot creates on first use.
     */
    public static ObjectNode root2;

    /**
     * Moves node.state by the step in short 9, toward the midpoint given by half of short 8, and
     * records the direction in entry 0. With short 8 = 100 and short 9 = 4, a state of 30 is below
     * 50, so it becomes 34 and entry 0 becomes 1. A state of 70 becomes 66 and entry 0 becomes -1.
     */
    public static void wrapCounter(ObjectNode node) {
        int half = (short) (getShortAt(8, node) / 2);
        if (node.state < half) {
            node.state += getShortAt(9, node);
            Engine.setEntryAt(0, 1, node);
            return;
        }
        node.state -= getShortAt(9, node);
        Engine.setEntryAt(0, -1, node);
    }

    /**
     * Searches the node list held in slot 5 of the root node for the key, using the current
     * setting and a start of 0.
     */
    public static ObjectNode lookupNode(int key) {
        return Engine.findChild(key, Engine.getSetting(), 0,
                (ObjectNode) getRootWidget().rootNode.slots[5]);
    }

    /**
     * Mode 85 nodes keep their child widget in slot 0 and every other mode keeps it in slot 2. A
     * null child is skipped, so nothing gets linked.
     */
    public static void dispatchChild(Widget widget, ObjectNode node) {
        switch (node.mode) {
            default:
                if ((Widget) node.slots[2] != null) {
                    linkWidget(widget, (Widget) node.slots[2]);
                }
                break;

            case 85:
                if ((Widget) node.slots[0] != null) {
                    linkWidget(widget, (Widget) node.slots[0]);
                }
                break;
        }
    }

    /**
     * Sorts a byte into one of a few class codes. Zero, space and tab give 14 and CR or LF give
     * 30. Digits give 1156, while ASCII letters and bytes 0xC0 to 0xFF give 644. All other
     * punctuation and control bytes give 2180. The range tests use the unsigned value c, so a
     * negative byte such as (byte) 0xE9 counts as 233 and gives 644.
     */
    public static int charClass(byte b) {
        int c = b & 0xff;
        if (b == 0) {
            return 14;
        } else if (b == 0x20 || b == 0x09) {
            return 14;
        } else if (b == 0x0D || b == 0x0A || b == 0x0D) {
            return 30;
        } else if (b == 0x0D) {
            return 30;
        } else if (c <= 47) {
            return 2180;
        } else if (c <= 57) {
            return 1156;
        } else if (c <= 64) {
            return 2180;
        } else if (c <= 90) {
            return 644;
        } else if (c <= 96) {
            return 2180;
        } else if (c <= 122) {
            return 644;
        } else if (c <= 0xBF) {
            return 2180;
        } else if (c <= 0xFF) {
            return 644;
        } else {
            return 2180;
        }
    }

    /**
     * Slot 1 of parent holds the first node and slot 2 the last. For an empty list both are set to
     * the new node. Otherwise the new node's slot 1 points back to the previous last node, and
     * then the node becomes the new last. Int 0 of parent is the element count and goes up by one
     * on each call.
     */
    public static void appendNode(ObjectNode node, ObjectNode parent) {
        if ((ObjectNode) parent.slots[1] == null) {
            parent.slots[1] = node;
            parent.slots[2] = node;
        } else {
            node.slots[1] = (ObjectNode) parent.slots[2];
            parent.slots[2] = node;
        }
        int n = getIntAt(0, parent) + 1;
        Engine.setIntAt(0, n, parent);
    }

    /**
     * Applies the same step toward the midpoint as wrapCounter but always writes 0 to entry 0,
     * which clears the direction.
     */
    public static void unwrapCounter(ObjectNode node) {
        int half = (short) (getShortAt(8, node) / 2);
        if (node.state < half) {
            node.state += getShortAt(9, node);
        } else {
            node.state -= getShortAt(9, node);
        }
        Engine.setEntryAt(0, 0, node);
    }

    /**
     * The node argument is replaced at once by slot 11 of the root node, so only that node's level
     * changes. A false flag also rewinds the tertiary of the Slot held in its slot 0.
     */
    private static void updateFlagNode(boolean flag, ObjectNode node) {
        ObjectNode rootNode = getRootWidget().rootNode;
        node = (ObjectNode) rootNode.slots[11];
        node.level = (short) (flag ? 1 : 0);
        if (!flag) {
            rewind(((Slot) node.slots[0]).tertiary);
        }
    }

    /**
     * Fills the int array in slot 19 with the count 5 at index 0, followed by a random order of
     * the values 0 to 4 at indices 1 to 5. The array needs at least six entries.
     */
    public static void shuffleSlots(ObjectNode node) {
        ((int[]) node.slots[19])[0] = 5;
        byte n = 6;
        int[] indices = new int[6];
        indices[0] = 0;
        indices[1] = 1;
        indices[2] = 2;
        indices[3] = 3;
        indices[4] = 4;
        indices[5] = 5;

        int i = 0;
        // Each position is swapped with a position from randomShort for the bounds 0 and 5. A draw
        // equal to i leaves the entry in place.
        for (i = 0; i < n; i++) {
            short randIdx = randomShort((short) 0, (short) (n - 1));
            if (i != randIdx) {
                int tmp = indices[i];
                indices[i] = indices[(int) randIdx];
                indices[(int) randIdx] = tmp;
            }
        }

        // Copies the shuffled values in order but skips the value 5. This leaves exactly five
        // values, written from index 1 so the count at index 0 stays put.
        int j = 1;
        for (i = 0; i < n; i++) {
            if (indices[i] != 5) {
                ((int[]) node.slots[19])[j++] = indices[i];
            }
        }
    }

    /**
     * Mode 65 nodes are containers whose slot 9 array holds up to 42 children, and each non-null
     * child is handled in turn. Every other mode passes the flag to the widget in slot 3.
     */
    public static void setChildFlags(boolean flag, ObjectNode node) {
        switch (node.mode) {
            default:
                Engine.updateAll(flag, (Widget) node.slots[3]);
                break;

            case 65:
                for (int i = 0; i < 42; i++) {
                    if (((ObjectNode[]) node.slots[9])[i] != null) {
                        setChildFlags(flag, ((ObjectNode[]) node.slots[9])[i]);
                    }
                }
                break;
        }
    }

    /**
     * Sets state.length to 1 only when the parent's count is exactly 1, and to 0 otherwise, before
     * rebuilding the layout from that state.
     */
    public static void syncFlag(Widget widget) {
        if (widget.parent.count == 1) {
            widget.state.length = 1;
        } else {
            widget.state.length = 0;
        }
        buildLayout(widget.state);
    }

    /**
     * Links the widget in slot 2 to the optional widget in slot 3. It queues slot 2 for processing
     * only when int 4 is nonzero.
     */
    private static void refreshPair(ObjectNode node) {
        if ((Widget) node.slots[3] != null) {
            linkWidget((Widget) node.slots[2], (Widget) node.slots[3]);
        }
        int time = getIntAt(4, node);
        if (time != 0) {
            queueWidget((Widget) node.slots[2]);
        }
    }

    /**
     * Runs the root link helper first, then stores node in slot 1 and node2 in slot 3. It clears
     * slot 0 and queues the widget in slot 4 so the change gets processed.
     */
    public static void attachNode(ObjectNode node, ObjectNode node2, ObjectNode target) {
        Engine.linkNodesHelper(getRootWidget(), getRootWidget());
        target.slots[1] = node;
        target.slots[3] = node2;
        target.slots[0] = null;
        queueWidget((Widget) target.slots[4]);
    }

    /**
     * Int 1 of the node is an index into the int array in slot 24 of the table node. An index
     * outside the array throws.
     */
    public static boolean matchesSlot(int key, ObjectNode node) {
        ObjectNode table = (ObjectNode) getRootWidget().rootNode.slots[6];
        int m = getIntAt(1, node);
        if (((int[]) table.slots[24])[m] == key) {
            return true;
        }
        return false;
    }

    /**
     * Sets the item's offset to the larger of its current length and count * 3, since each entry
     * takes three ints, as setIntTriple shows. When it grows and the shortfall is less than the
     * item's length field, capacity rises by that length instead. For example, a length of 10,
     * count 4 and a length field of 8 give wanted 12 and capacity 18. Existing values up to the
     * old offset are copied into the new array.
     */
    public static void ensureCapacity(TextItem target, int count) {
        int size = Engine.getLength(target);
        int units = count * 3;
        if (size <= units) {
            size = units;
        }
        int wanted = size;
        int capacity = size;
        int len = Engine.getLength(target);
        if (len < wanted) {
            if (wanted - len < target.length) {
                capacity = len + target.length;
            }
            int[] newValues = new int[capacity];
            for (int offset = 0; offset < target.offset; offset++) {
                newValues[offset] = target.values[offset];
            }
            target.values = newValues;
        }
        target.offset = wanted;
    }

    /**
     * Reads two indices from the table node. It releases the two children at those positions in
     * slot 9, then releases the node's own slots.
     */
    public static void resetRoutes(ObjectNode node) {
        ObjectNode routes = (ObjectNode) getRootWidget().rootNode.slots[6];
        int k = Engine.getSlot2(routes);
        int j = readField8(routes);
        ObjectNode child = ((ObjectNode[]) node.slots[9])[k];
        release(child);
        child = ((ObjectNode[]) node.slots[9])[j];
        release(child);
        releaseSlots(node);
    }

    /**
     * Changes only the ASCII bytes 'A' to 'Z', by adding 32. Other bytes, including values above
     * 127, are left as they are.
     */
    public static void toLowerAscii(TextItem target) {
        int len = byteLength(target.data);
        for (int i = 0; i < len; i++) {
            byte c = target.data[i];
            if (c >= 65 && c <= 90) {
                target.data[i] = (byte) ((c - 65) + 97);
            }
        }
    }

    /**
     * Searches from the last child toward the first, so the child that was added most recently
     * wins. When no child is both active and in the widget's group, it returns the last child
     * anyway. This needs childCount to be at least 1.
     */
    public static Widget findActiveWidget(Widget widget) {
        Widget[] children = widget.children;
        for (int i = widget.childCount - 1; i >= 0; i--) {
            if (children[i].active
                    && Engine.matchesGroup(children[i].anchor, widget.groupId)) {
                return children[i];
            }
        }
        return widget.children[widget.childCount - 1];
    }

    // Linear congruential generator; the seed is kept in int slot 0 of root2.
    public static int nextRandom(boolean longMode) {
        int state = getIntAt(0, root2);
        if (!longMode) {
            long next = state * 214013L + 0x269EC3L;
            int value = (int) (next >> 32) & 0x7FFFFFFF;
            Engine.setIntAt(0, (int) next, root2);
            return value;
        }
        state = state * 214013 + 2531011;
        int value = (state >> 16) & 0x7FFF;
        Engine.setIntAt(0, state, root2);
        return value;
    }

    /**
     * Uses the same table lookup as matchesSlot but reads slot 25 and returns the stored int
     * instead of comparing it.
     */
    public static int getIntFromSlot(ObjectNode node) {
        ObjectNode table = (ObjectNode) getRootWidget().rootNode.slots[6];
        int m = getIntAt(1, node);
        return ((int[]) table.slots[25])[m];
    }

    /**
     * Maps each byte to the char with the same unsigned value, 0 to 255, so no charset decoding
     * takes place. The length comes from byteLength, not from the array size.
     */
    public static String bytesToString(TextItem item) {
        int len = byteLength(item.data);
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (item.data[i] & 0xff);
        }
        return new String(chars);
    }

    /**
     * Computes the standard CRC-32 with the reflected polynomial 0xEDB88320, an initial value of
     * all ones and a final inversion. The 256-entry table is rebuilt on every call. The loop
     * covers data[offset] up to data[offset + length - 1].
     */
    public static long crc32(byte[] data, int offset, int length) {
        long crc;
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1L) != 0L) {
                    crc = (crc >> 1) ^ 0xEDB88320L;
                } else {
                    crc = crc >> 1;
                }
            }
            table[i] = crc;
        }
        crc = 0xFFFFFFFFL;
        for (int i = offset; i < length + offset; i++) {
            crc = table[(int) (data[i] ^ crc) & 255] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    /**
     * Checks every entry with no early exit, so each lookup still runs after a mismatch. A count
     * of zero in int 1 returns true.
     */
    public static boolean allMatch(int key, ObjectNode node) {
        boolean allMatched = true;
        for (int i = 0; i < getIntAt(1, node); i++) {
            if (!matchesSlot(key, lookupChild(((int[]) node.slots[3])[i],
                    (ObjectNode) node.slots[1]))) {
                allMatched = false;
            }
        }
        return allMatched;
    }

    /**
     * Most modes write the key as the byte-wide field at bits 16 to 23 of int 1. This is the same
     * mask and shift that getShortValue reads back. Mode 82 stores the key in level only when
     * indexOfShort finds it, and otherwise falls back to 11.
     */
    public static void setShortSlot(short key, ObjectNode node) {
        switch (node.mode) {
            default:
                int n = Engine.scaleValue(getIntAt(1, node), key, 0xff0000, 16);
                Engine.setIntAt(1, n, node);
                break;

            case 82:
                int index = Engine.indexOfShort(key, node);
                if (index != -1) {
                    node.level = key;
                } else {
                    node.level = 11;
                }
                break;
        }
    }

    /**
     * Each path that returns calls unlockState exactly once after acquireLock, including after a
     * swallowed exception. Timer 1 marks a successful stop, and a node whose player is inactive is
     * left as it is.
     */
    private static void stopPlayer(ObjectNode node) {
        Engine.acquireLock();
        try {
            if (!Engine.isPlayerActive(node)) {
                unlockState();
                return;
            } else {
                Player player = (Player) ((ObjectNode) node.slots[0]).slots[2];
                player.stop();
                node.timer = 1;
            }
        } catch (Throwable e) {
        }
        unlockState();
    }

    /**
     * Sets int 1 to the key, int 0 to the state and ints 2 and 3 to zero. Slots 6 and 7 each get a
     * new empty mode-68 node, so no two nodes share these children.
     */
    public static void initNodeSlots(int state, int key, ObjectNode node) {
        Engine.setIntAt(1, key, node);
        Engine.setIntAt(3, 0, node);
        Engine.setIntAt(0, state, node);
        Engine.setIntAt(2, 0, node);
        ObjectNode child = new ObjectNode(68);
        node.slots[7] = child;
        child = new ObjectNode(68);
        node.slots[6] = child;
    }

    /**
     * w and h become targetX and targetY. The root is marked changed both before and after
     * clampWidget.
     */
    public static void placeWidget(short x, short y, short w, short h, Widget widget) {
        getRootWidget().changed = true;
        widget.x = x;
        widget.y = y;
        widget.targetX = w;
        widget.targetY = h;
        clampWidget(widget);
        getRootWidget().changed = true;
    }

    /**
     * For mode 6 the answer depends only on whether slot 1 holds a node. For other modes it is
     * false when the low byte of level is 6 or 0, and true otherwise.
     */
    public static boolean hasChildSlot(ObjectNode node) {
        switch (node.mode) {
            default:
                if ((byte) node.level == 6 || (byte) node.level == 0) {
                    return false;
                } else {
                    return true;
                }

            case 6:
                if ((ObjectNode) node.slots[1] != null) {
                    return true;
                } else {
                    return false;
                }
        }
    }

    // Each table row holds 8 shorts.
    public static int lookupTableValue(Closure ref, byte key, boolean reversed,
            boolean flag1, boolean flag2, ObjectNode aux) {
        // The index 0xFF means no entry, and the result is then 0.
        short[] table = ref.entries;
        int idx = Engine.getFieldAt(normalizeByte(key, aux), aux);
        int value;
        if (idx == 0x000000FF) {
            value = 0;
        } else {
            // Index 3, for example, gives row 24. Both flags set read table[26], otherwise
            // table[30], and a false reversed adds table[28].
            int row = idx << 3;
            if (flag1 && flag2) {
                value = table[row + 2];
            } else {
                value = table[row + 6];
            }
            if (!reversed) {
                value = value + table[row + 4];
            }
        }
        return value;
    }

    /**
     * Modes 48, 15, 21, 64, 69 and 83 keep their depth in int 1, and every other mode, including
     * 99, keeps it in int 0.
     */
    public static int getDepth(ObjectNode node) {
        byte mode = node.mode;
        if (mode != 48 && mode != 15 && mode != 21 && mode != 64 && mode != 69 && mode != 83) {
            if (mode != 99) {
                return getIntAt(0, node);
            } else {
                return getIntAt(0, node);
            }
        } else {
            return getIntAt(1, node);
        }
    }

    /**
     * Acts only when the widget in slot 0 exists and is already marked changed.
     */
    public static void refreshTarget(boolean flag, ObjectNode node) {
        if ((Widget) node.slots[0] != null && ((Widget) node.slots[0]).changed) {
            Engine.setDirtyFlag(flag, (Widget) node.slots[0]);
        }
    }

    /**
     * Scans only the first four entries of the widget in slot 9. Returning 0 on no match looks the
     * same as a match at index 0.
     */
    private static int findIndex(int key, ObjectNode node) {
        for (int i = 0; i < 4; i++) {
            Widget w = (Widget) node.slots[9];
            Widget entry = Engine.getIndexedValue(i, w);
            if (key == charClassOfMark(entry.mark)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The frame wraps around by the renderer's size, so frame 7 with size 5 shows frame 2. Width
     * and height come from the renderer unless useTargetX or enabled substitutes targetX or
     * targetY. A widget without a renderer is left as it is.
     */
    public static void stepFrame(int frame, Widget widget) {
        Renderer layer = widget.renderer;
        if (layer != null) {
            frame = frame % layer.size();
            widget.frameIndex = frame;
            short w = layer.tileAt(frame);
            short h = layer.frameAt(frame);
            if (widget.useTargetX) {
                w = widget.targetX;
            }
            if (widget.enabled) {
                h = widget.targetY;
            }
            Engine.setSize(w, h, widget);
        }
    }

    /**
     * Writes digits from the end of a 16-byte buffer, with a zero terminator at index 15. For -45
     * the digits are '5' at 14 and '4' at 13, '-' goes at 12, and len = 16 - 12 = 4 counts the
     * terminator.
     */
    public static void writeDecimal(int value, TextItem target) {
        byte[] buffer = new byte[16];
        int pos = 15;
        int negative = 0;
        int n = value;
        if (value < 0) {
            negative = 1;
            n = -value;
        }
        buffer[pos] = 0;
        do {
            pos--;
            buffer[pos] = (byte) (48 + (n % 10));
            n = n / 10;
        } while (n != 0);
        if (negative != 0) {
            pos--;
            buffer[pos] = '-';
        }
        int len = 16 - pos;
        setBytes(buffer, pos, len, target);
    }

    /**
     * Mode 45 passes the flag down to the node in slot 0. Any other node sets the level of the
     * shared node from getNodeRoot, and a true flag also stops all sounds under it.
     */
    public static void setActiveFlag(boolean flag, ObjectNode node) {
        switch (node.mode) {
            default:
                ObjectNode nodeRoot = getNodeRoot();
                nodeRoot.level = (short) (flag ? 1 : 0);
                if (flag) {
                    Engine.stopAllSounds(getNodeRoot());
                }
                break;

            case 45:
                setActiveFlag(flag, (ObjectNode) node.slots[0]);
                break;
        }
    }

    /**
     * Removes the first pending entry from the list in slot 0. If a child context remains
     * afterwards, it is linked to the node in slot 1.
     */
    private static void processPending(ObjectNode node) {
        ObjectNode pending = (ObjectNode) node.slots[0];
        Engine.unlinkFirst(pending);
        ObjectNode child = Engine.getChildContext(pending);
        if (child != null) {
            linkNodes(child, (ObjectNode) node.slots[1]);
        }
    }

    public static void moveWidget(short x, short y, Widget widget) {
        getRootWidget().changed = true;
        widget.x = x;
        widget.y = y;
        clampWidget(widget);
        getRootWidget().changed = true;
    }

    /**
     * Reads exactly len bytes from the stream node in slot 2 and returns the offset just past
     * them, so reads can be chained.
     */
    public static int readInto(ObjectNode node, int len, byte[] data, int offset) {
        readFully(data, offset, len, (ObjectNode) node.slots[2]);
        return offset + len;
    }

    /**
     * Follows root slot 3, then child 2 of the first mode-10 node on that chain, and reports
     * whether that child's count is nonzero.
     */
    public static boolean hasSession() {
        ObjectNode current = getRootWidget().rootNode;
        current = (ObjectNode) current.slots[3];
        current = getChildSlot(2, current);
        return current.count != 0;
    }

    /**
     * The counter index is the low byte of short 0, and the change is flushed through the state of
     * the widget in slot 5.
     */
    public static void addCounter(int delta, ObjectNode node) {
        ((int[]) node.slots[21])[(byte) getShortAt(0, node)] += delta;
        flushEntry(((Widget) node.slots[5]).state);
    }

    private static void releaseEntry(ObjectNode node) {
        rewind(((Slot) node.slots[0]).tertiary);
        setTarget((Slot) null, ((Slot) node.slots[0]).tertiary);
    }

    /**
     * Only phase-2 widgets are affected. Text is laid out again when useTargetX is set and mark no
     * longer equals targetX.
     */
    public static void clampWidget(Widget widget) {
        if (widget.phase != 2) {
            return;
        } else {
            if (widget.useTargetX && widget.mark != widget.targetX) {
                Engine.layoutText(widget);
            }
            return;
        }
    }

    /**
     * Creates the mode-45 node the first time it is asked for, so every caller after that gets the
     * same instance.
     */
    public static ObjectNode getNodeRoot() {
        if ((ObjectNode) root2.slots[5] == null) {
            ObjectNode owner = root2;
            ObjectNode created = new ObjectNode(45);
            owner.slots[5] = created;
        }
        return (ObjectNode) root2.slots[5];
    }

    /**
     * Stores the flag as 0 or 1 in count, then refreshes the table node with false.
     */
    public static void setSlotFlag(boolean flag, ObjectNode node) {
        ObjectNode routes = getRootWidget().rootNode;
        routes = (ObjectNode) routes.slots[6];
        node.count = (short) (flag ? 1 : 0);
        refreshState(false, routes);
    }

    /**
     * A zero move skips moveWidget, so the root is not marked changed.
     */
    public static void shiftWidget(short dx, short dy, Widget widget) {
        if (dx != 0 || dy != 0) {
            moveWidget((short) (widget.x + dx), (short) (widget.y + dy), widget);
        }
    }

    /**
     * Follows slot 0 down through nodes of other modes until it reaches a mode-10 node, then
     * returns entry index of its slot 1 array.
     */
    private static ObjectNode getChildSlot(int index, ObjectNode node) {
        switch (node.mode) {
            default:
                return getChildSlot(index, (ObjectNode) node.slots[0]);

            case 10:
                ObjectNode child = ((ObjectNode[]) node.slots[1])[index];
                return child;
        }
    }

    /**
     * Builds an app-property key from the item's bytes joined with a fixed prefix. It is true when
     * the property value is non-empty, unless int 0 of node is 2, which forces false.
     */
    public static boolean isNamedSet(TextItem item, ObjectNode node) {
        boolean result = isNonEmpty(Engine.getAppProperty2(
                concatBuffers(item, encodeString("MG_BUYURI_"))));
        if (getIntAt(0, node) == 2) {
            result = false;
        }
        return result;
    }

    /**
     * In create mode, the store is deleted first, with errors ignored, so it ends up holding only
     * this one record. A size of -1 means the whole buffer. A failure returns null. In read mode,
     * the record whose id is one below getNextRecordID is returned, and a failure returns the
     * passed-in buffer unchanged. The store is closed whenever it was opened.
     */
    public static byte[] readRecord(TextItem item, byte[] buffer, int size,
            boolean create) {
        String storeName = bytesToString(item);
        RecordStore store = null;
        if (create) {
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }
        }
        try {
            store = RecordStore.openRecordStore(storeName, create);
            if (create) {
                if (size == -1) {
                    size = buffer.length;
                }
                store.addRecord(buffer, 0, size);
            } else {
                buffer = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Exception e) {
            if (create) {
                buffer = null;
            }
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return buffer;
    }

    /**
     * Level becomes 0 only when count already equals the new flag and level is already 0, and 1
     * otherwise. For example, count 0, level 0 and flag true give level 1 and count 1.
     */
    public static void toggleFlag(boolean flag, ObjectNode node) {
        int level = node.count == (flag ? 1 : 0) && node.level == 0 ? 0 : 1;
        node.level = (short) level;
        node.count = (short) (flag ? 1 : 0);
    }

    /**
     * Reads exactly size bytes from the stream node in slot 2 into a new array.
     */
    public static byte[] newBuffer(int size, ObjectNode auxNode) {
        byte[] result = new byte[size];
        readFully(result, 0, size, (ObjectNode) auxNode.slots[2]);
        return result;
    }

    /**
     * The literal strings "NULL" and "null" count as empty, just as a zero length does.
     */
    public static boolean isNonEmpty(TextItem item) {
        if (byteLength(item.data) > 0
                && !Engine.equalsBytes(encodeString("NULL"), item)
                && !Engine.equalsBytes(encodeString("null"), item)) {
            return true;
        }
        return false;
    }

    /**
     * Key 0 clears the flag and any other key sets it. The mark keeps only the low byte with its
     * sign, so a key of 200 is stored as -56.
     */
    public static void setSlotByte(int key, ObjectNode node) {
        boolean flag = key != 0;
        Engine.applyFlag(flag, node);
        ((Widget) node.slots[0]).mark = (short) (byte) key;
    }

    /**
     * The search only covers index 0 of the slot 1 array, and it runs under the engine lock.
     */
    public static void removeFromNode(ObjectNode target, ObjectNode node) {
        Engine.acquireLock();
        for (int i = 0; i < 1; i++) {
            if (((ObjectNode[]) node.slots[1])[i] == target) {
                ((ObjectNode[]) node.slots[1])[i] = null;
                break;
            }
        }
        unlockState();
    }

    /**
     * Mode 45 defers to slot 0. Other modes report whether the shared node's level is nonzero.
     */
    public static boolean isPlaying(ObjectNode node) {
        switch (node.mode) {
            default:
                return (getNodeRoot().level != 0);

            case 45:
                return isPlaying((ObjectNode) node.slots[0]);
        }
    }

    /**
     * Reads setting 2 as a child index under the parent of the widget in slot 5, and returns that
     * child's byte payload.
     */
    private static TextItem loadTrack(ObjectNode node) {
        ObjectNode parent = ((Widget) node.slots[5]).parent;
        int idx = Engine.readSetting(2, node);
        parent = lookupChild(idx, parent);
        return Engine.getBytesPayload(parent);
    }

    /**
     * A widget already present in the pending root is not added again, so repeated calls add no
     * duplicates.
     */
    public static void queueWidget(Widget widget) {
        Widget pendingRoot = getRootWidget().pendingRoot;
        if (!containsWidget(widget, pendingRoot)) {
            pendingRoot.pending.addElement(widget);
        }
    }

    /**
     * A startTime of 0xFFFFFFFF (-1) means it has not started yet. The current millis, cut to an
     * int, is recorded only the first time. A request goes out only while the alarm is not loaded,
     * stopped, failed or cancelled.
     */
    public static void touchAlarm(risk alarm) {
        int ms = (int) System.currentTimeMillis();
        if (alarm.startTime == 0xFFFFFFFF) {
            alarm.startTime = ms;
        }
        if (!alarm.loaded && !alarm.stopped && !alarm.failed && !alarm.cancelled) {
            alarm.requested = true;
            setPhase(-1, 2, alarm);
        }
    }

    /**
     * Mode 66 nodes keep their widget in slot 5 and all others in slot 2.
     */
    public static Widget getWidgetSlot(ObjectNode node) {
        switch (node.mode) {
            default:
                return (Widget) node.slots[2];

            case 66:
                return (Widget) node.slots[5];
        }
    }

    /**
     * Sets the three ints in slot 14 and the two in slot 18 to -1.
     */
    public static void resetIndices(ObjectNode node) {
        for (int i = 0; i < 3; i++) {
            ((int[]) node.slots[14])[i] = -1;
        }
        for (int i = 0; i < 2; i++) {
            ((int[]) node.slots[18])[i] = -1;
        }
    }

    /**
     * The child is disposed only when linked or holding a child slot, but the slot and int 1 are
     * cleared in every case.
     */
    public static void releaseChild(ObjectNode node) {
        ObjectNode child = (ObjectNode) node.slots[1];
        if (child != null) {
            if (isLinked(child) || hasChildSlot(child)) {
                dispose(child);
            }
            node.slots[1] = null;
        }
        Engine.setIntAt(1, 0, node);
    }

    /**
     * Changing the offset affects where children are placed, as getAbsoluteX shows, so the root is
     * marked changed.
     */
    public static void addOffset(short dx, short dy, Widget widget) {
        widget.offsetX += dx;
        widget.offsetY += dy;
        getRootWidget().changed = true;
    }

    /**
     * A start past the end gives an empty item, and a negative or too large length is cut to what
     * remains. With length 10, start 4 and length 20, the result covers 6 bytes.
     */
    public static TextItem subBytes(int start, int length, TextItem item) {
        int len = byteLength(item.data);
        if (start >= len) {
            return new TextItem(2);
        }
        int avail = len - start;
        if (length < 0 || length > avail) {
            length = avail;
        }
        TextItem result = new TextItem(item, start, length, 2);
        return result;
    }

    /**
     * Other modes read the byte-wide field at bits 16 to 23 of int 1, which is the one
     * setShortSlot writes. Mode 82 returns level.
     */
    public static short getShortValue(ObjectNode node) {
        switch (node.mode) {
            default:
                int m = extractField(getIntAt(1, node), 0xff0000, 16);
                return (short) m;

            case 82:
                return node.level;
        }
    }

    /**
     * Adds up the positions along the anchor chain, minus each anchor's scroll offset. x 5 under
     * an anchor at 20 with offsetX 3 gives 22.
     */
    public static short getAbsoluteX(Widget widget) {
        Widget anchor = widget.anchor;
        if (anchor != null) {
            return (short) (widget.x + getAbsoluteX(anchor) - anchor.offsetX);
        }
        return widget.x;
    }

    /**
     * Looks up the key in the settings node in root slot 4.
     */
    public static boolean isSetSlot(int key) {
        ObjectNode settings = getRootWidget().rootNode;
        settings = (ObjectNode) settings.slots[4];
        return Engine.hasSlotSet(key, settings);
    }

    /**
     * The number of counters is the low byte of short 4, and all of them are checked.
     */
    public static boolean allZeroCounters(ObjectNode node) {
        boolean allZero = true;
        for (int i = 0; i < (byte) getShortAt(4, node); i++) {
            if (((int[]) node.slots[21])[i] != 0) {
                allZero = false;
            }
        }
        return allZero;
    }

    /**
     * Each entry takes three ints, and this writes only the first.
     */
    public static void setIntTriple(TextItem item, int index, int value) {
        item.values[index * 3 + 0] = value;
    }

    /**
     * The copy is built around a new item on the destination's data and returned. The caller's
     * destItem variable is not changed.
     */
    public static TextItem copyBytesInto(TextItem item, TextItem destItem) {
        byte[] b = item.data;
        destItem = new TextItem(destItem.data, 2);
        Engine.appendTo(b, destItem);
        return destItem;
    }

    public static ObjectNode getNestedSlot(ObjectNode node) {
        ObjectNode nested = (ObjectNode) node.slots[11];
        nested = (ObjectNode) nested.slots[1];
        return nested;
    }

    /**
     * Int 4 values 2 and 3 count as loading.
     */
    private static boolean isLoadingState(ObjectNode node) {
        if (getIntAt(4, node) == 2 || getIntAt(4, node) == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when slot 2 holds no player, otherwise Player.getState, read while the engine lock
     * is held.
     */
    public static int getPlayerState(ObjectNode node) {
        Engine.acquireLock();
        int state = 0;
        if ((Player) node.slots[2] != null) {
            state = ((Player) node.slots[2]).getState();
        }
        unlockState();
        return state;
    }

    /**
     * The same array is left untouched, because freeing item.data first would lose the source. A
     * zero terminator is always written at the end of the new array.
     */
    public static void setBytes(byte[] buffer, int offset, int length,
            TextItem item) {
        if (item.data == buffer) {
            return;
        }
        item.data = null;
        item.data = new byte[length + 1];
        copyBytes(item.data, buffer, 0, offset, length);
        item.data[Engine.getLength(item) - 1] = 0;
        return;
    }

    /**
     * Stops after copying the first zero byte, so the copy can be shorter than count.
     */
    public static void copyBytes(byte[] dst, byte[] src, int dstOffset,
            int srcOffset, int count) {
        for (int i = 0; i < count; i++) {
            dst[dstOffset + i] = src[srcOffset + i];
            if (src[srcOffset + i] == 0) {
                return;
            }
        }
        return;
    }

    /**
     * Rewinds the child's stream to position 0, so reads start at the beginning.
     */
    public static ObjectNode getChildAt(int index, ObjectNode node) {
        ObjectNode child = ((ObjectNode[]) node.slots[1])[index];
        Engine.seekStream(0, child);
        return child;
    }

    /**
     * Passes true as the fourth argument every time.
     */
    private static void applyFlagsTo(int selector, boolean fast,
            boolean recursive, Widget widget) {
        Engine.selectItem(selector, fast, recursive, true, widget);
    }

    /**
     * Walks the sibling chain from firstChild and paints only the active children.
     */
    public static void paintWidgets(Renderer canvas, Widget widget) {
        for (Widget child = widget.firstChild; child != null; child = child.nextSibling) {
            if (child.active) {
                Engine.paintSprite(canvas, child);
            }
        }
    }

    /**
     * Returns byte 1 of the array in slot 0 of the secondary node, keeping its sign.
     */
    public static int getSlotBytesLength(Slot slot) {
        return ((byte[]) slot.secondary.slots[0])[1];
    }
}
