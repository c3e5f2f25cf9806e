import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Actions {

    public static void relinkParent(VmState vm) {
        VmState first = (VmState) vm.slots[0];
        removeFirstChild(first);
        VmState parent = ActionHandler.getParent(first);
        if (parent != null) ActionHandler.attachToParent(parent, (VmState) vm.slots[1]);
    }

    public static void assignHandle(Slot slot, GameObject obj) {
        // An unchanged holder skips relayout and redraw. A null slot only detaches.
        if (obj.holder == slot) return;
        obj.holder = slot;
        if (slot == null) return;
        ActionHandler.breakLines(obj);
        if (obj.ready) ActionHandler.getPlayerSprite().redraw = true;
    }

    public static void setEnabledFlag(boolean flag, GameObject obj) {
        // Only hidden objects react, and only to a real change.
        if (!obj.hidden) return;
        if (flag == obj.enabled) return;
        obj.enabled = flag;
        int mode = flag ? 1 : 0;
        ActionHandler.handleEvent(obj, -125, mode, obj);
    }

    public static int copyBytesAt(VmState vm, int count, byte[] dst, int dstOfs) {
        readFully(dst, dstOfs, count, (VmState) vm.slots[2]);
        return dstOfs + count;
    }

    public static void addToCounter(int delta, VmState vm) {
        int[] arr = (int[]) vm.slots[28];
        // Only the low 8 bits survive, as a signed byte, so 0x0105 gives index 5 and values 128 to
        // 255 become negative.
        int idx = (byte) ActionHandler.getShortAt(2, vm);
        arr[idx] += delta;
        layoutPanel(((GameObject) vm.slots[12]).manager);
    }

    public static void clearHandle(VmState vm) {
        ActionHandler.resetHandler(((Slot) vm.slots[0]).body);
        ActionHandler.setTarget((Slot) null, ((Slot) vm.slots[0]).body);
    }

    private static void storeByte(byte value, VmState vm) {
        int pos = ActionHandler.getIntAt(1, vm);
        byte[] buf = (byte[]) vm.slots[1];
        // state is raised only when the stored byte actually differs, but the write position
        // always advances.
        if (buf[pos] != value) {
            buf[pos] = value;
            vm.state = 1;
        }
        setIntAtZero(1, pos + 1, vm);
    }

    private static void updateFromShorts(GameObject obj, boolean flag, GameObject other) {
        short[] pts = new short[2];
        computeOffset(pts, obj, flag, other);
        ActionHandler.moveSprite(pts[0], pts[1], other);
    }

    private static void linkAfter(GameObject item, GameObject obj) {
        // Pushes item at the front. obj.next is the first child and obj.target the last, so the
        // first item linked into an empty list also becomes target.
        GameObject next = obj.next;
        item.previous = null;
        if (next != null) next.previous = item;
        else obj.target = item;
        obj.next = item;
        if (item.ready) ActionHandler.getPlayerSprite().redraw = true;
    }

    public static VmState getSharedBuffer() {
        // Created lazily once and then shared through globals slot 4.
        if (((VmState) ActionHandler.globals.slots[4]) == null) {
            VmState vm = new VmState(55);
            ActionHandler.globals.slots[4] = vm;
        }
        return (VmState) ActionHandler.globals.slots[4];
    }

    public static boolean isPaused() {
        VmState panel = (VmState) ActionHandler.getPlayerSprite().view.slots[11];
        return panel.state != 0;
    }

    public static void moveBy(short dx, short dy, GameObject obj) {
        // A zero move skips setPosition entirely.
        if (dx == 0 && dy == 0) return;
        setPosition((short) (obj.width + dx), (short) (obj.health + dy), obj);
    }

    public static boolean hasUriPrefix(Buffer path, VmState vm) {
        Buffer combined = ActionHandler.intersect(path, stringToChars("MG_CATURI_"));
        boolean result = ActionHandler.isValidName(ActionHandler.lookupAppProperty(combined));
        // When int 1 is 2 the answer is false, whatever the property lookup gave.
        if (ActionHandler.getIntAt(1, vm) == 2) result = false;
        return result;
    }

    public static void applyFrame(GameObject obj) {
        int score = obj.score;
        short[] arr = obj.effect.frames;
        // frames holds 8 shorts per score entry, and entries 6 and 7 form the offset pair. For
        // example, score 2 reads indices 22 and 23.
        int i = (score << 3) + 6;
        short v = arr[(score << 3) + 7];
        setOffset(obj.effect.frames[i], v, obj);
    }

    private static int indexOfId(GameObject obj, int id) {
        int count = obj.counter;
        for (int i = 0; i < count; i++) {
            if (ActionHandler.getChildSprite(i, obj).depth == id) return i;
        }
        return -1;
    }

    public static void setFlagState(boolean flag, VmState vm) {
        int stepVal = flag ? 1 : 0;
        // state returns to 0 only when step is unchanged and state was already 0. Any change
        // leaves state at 1.
        vm.state = (short) ((vm.step == stepVal && vm.state == 0) ? 0 : 1);
        vm.step = (short) stepVal;
    }

    public static VmState getLinkedChild(VmState vm) {
        VmState panel = (VmState) vm.slots[17];
        if (panel == null) return null;
        return (VmState) panel.slots[1];
    }

    public static byte[] createBuffer(int length, VmState vm) {
        byte[] buf = new byte[length];
        readFully(buf, 0, length, (VmState) vm.slots[2]);
        return buf;
    }

    public static void addToIntArray(int idx, int delta, VmState vm) {
        int[] arr = (int[]) vm.slots[28];
        arr[idx] += delta;
        layoutPanel(((GameObject) vm.slots[12]).manager);
    }

    public static void loadImageFromBytes(byte[] block, byte[] pngData, ImageTile img) {
        // The last four bytes of pngData are left out of the length, so they sit where the chunk's
        // CRC follows the payload. For example, 772 bytes of pngData give a length of 768, stored
        // as 0, 0, 3, 0.
        int len = pngData.length - 4;
        // PLTE chunk header: payload length and chunk type, written after the
        // first 33 bytes already present in 'block'.
        block[33] = 0;
        // The top two length bytes are always zero, so the payload must stay under 65536 bytes.
        block[34] = 0;
        block[35] = (byte) (len >>> 8);
        block[36] = (byte) (len & 0xFF);
        writeStringBE("\u504c\u5445", block, 37);   // "PLTE"
        // block must hold at least 41 + pngData.length bytes, because createImage decodes the
        // whole array.
        System.arraycopy(pngData, 0, block, 41, pngData.length);
        Image i = Image.createImage(block, 0, block.length);
        img.width = (short) i.getWidth();
        img.height = (short) i.getHeight();
        img.image = i;
    }

    public static void touchTimestamp(risk host) {
        int now = (int) System.currentTimeMillis();
        // -1 means not started. The first call records the time and later calls keep it. The
        // millisecond count is cut to an int.
        if (host.startTime == -1) host.startTime = now;
        if (!host.paused && !host.finished && !host.interrupted && !host.exiting)
            queueRiskEvent((short) 5, (short) 0, (short) 0, (short) 0, host);
    }

    public static boolean hasContent(VmState vm) {
        boolean result;
        if (vm.flags != 34) result = vm.slots[1] != null;
        else result = vm.state != 0;
        return result;
    }

    public static boolean isAboveThreshold(int index, VmState vm) {
        // The index keeps its low 15 bits. The test is on the low 16 bits of the stored int, which
        // are never negative, so it means "nonzero".
        return extractBits(((int[]) vm.slots[2])[extractBits(index, 32767, 0)], 65535, 0) > 0;
    }

    private static boolean isRootActive(VmState vm) {
        boolean result;
        // Climbs slots[0] until it reaches the state with flags 42.
        if (vm.flags != 42) result = isRootActive((VmState) vm.slots[0]);
        else result = getSharedBuffer().state != 0;
        return result;
    }

    public static void resetAll(VmState vm) {
        for (int i = 0; i < ActionHandler.getIntAt(0, vm); i++) {
            setFlagState(false, ((VmState[]) vm.slots[1])[i]);
        }
        setIntAtZero(1, 0, vm);
    }

    public static void vibrateFor(int scale, VmState vm) {
        int duration = scale / 1;
        if (vm.state != 0) {
            Display.getDisplay((risk) ActionHandler.globals.slots[7]).vibrate(duration);
            System.currentTimeMillis();
        }
    }

    public static void resetSlots(VmState vm) {
        int[] arr = (int[]) vm.slots[21];
        for (int i = 0; i < 3; i++) arr[i] = -1;
        arr = (int[]) vm.slots[25];
        for (int i = 0; i < 2; i++) arr[i] = -1;
    }

    public static void setPausedFlag(boolean flag) {
        VmState panel = (VmState) ActionHandler.getPlayerSprite().view.slots[11];
        ActionHandler.setEnabled(flag, panel);
    }

    public static void setParent(GameObject parent, GameObject obj) {
        GameObject oldParent = obj.anchor;
        if (oldParent != null) {
            // Focus is withdrawn while still linked and granted only after relinking, so both
            // calls see obj inside a list.
            ActionHandler.propagateFocus(false, obj);
            unlinkChild(obj, oldParent);
        }
        obj.anchor = parent;
        if (parent != null) {
            linkAfter(obj, parent);
            ActionHandler.propagateFocus(true, obj);
        }
    }

    public static void setVisibleFlag(boolean flag, VmState vm) {
        setActive(flag, (GameObject) vm.slots[0]);
        ActionHandler.setSelectedFlag(flag, (GameObject) vm.slots[0]);
    }

    private static void setNextLink(VmState next, VmState vm) {
        if (vm.flags != 106) {
            vm.slots[1] = next;
            return;
        }
        vm.slots[1] = next;
    }

    public static Buffer subRange(int start, int length, Buffer buf) {
        int total = lengthOfZeroTerminated(buf.shortData);
        // A start at or past the terminator gives an empty buffer.
        if (start >= total) return new Buffer(0);
        int available = total - start;
        // A negative or oversized length is cut to the remainder. For example, total 10, start 4
        // and length 20 give 6.
        if (length < 0 || length > available) length = available;
        return new Buffer(buf, start, length, 0);
    }

    public static int clampIndex(int idx, short[] meta) {
        short limit = meta[0];
        // meta[0] is the limit. When meta[5] is nonzero the index wraps: with limit 5, -1 becomes
        // 4 and 5 becomes 0. Otherwise it clamps to 0 or 4.
        if (idx < 0) {
            idx = meta[5] != 0 ? (limit - 1) : 0;
        } else if (idx >= limit) {
            idx = meta[5] != 0 ? 0 : (limit - 1);
        }
        return idx;
    }

    public static short readShortField(VmState vm) {
        if (vm.flags != 65)
            return (short) extractBits(ActionHandler.getIntAt(1, vm), 16711680, 16);
        return vm.state;
    }

    public static short computeX(GameObject obj) {
        GameObject p = obj.anchor;
        if (p == null) return obj.health;
        // Sums health up the anchor chain, less each ancestor's level. For example, health 10
        // under a parent with health 5 and level 2 gives 13. The result is cut to a short.
        return (short) (obj.health + computeX(p) - p.level);
    }

    public static short computeY(GameObject obj) {
        GameObject p = obj.anchor;
        if (p == null) return obj.width;
        // The same walk as computeX, but it sums width and subtracts each ancestor's posX.
        return (short) (obj.width + computeY(p) - p.posX);
    }

    public static boolean isKeyPressed(int repeat) {
        VmState panel = (VmState) ActionHandler.getPlayerSprite().view.slots[4];
        return ActionHandler.handleMenuAction(repeat, panel);
    }

    public static void setFlagShort(short val) {
        VmState panel = (VmState) ActionHandler.getPlayerSprite().view.slots[10];
        setStatus(val, panel);
    }

    public static Object getItemAt(int index, VmState vm) {
        // Index -1 means: take the cursor stored in int 1 and advance it by one.
        if (index == -1) {
            int read = ActionHandler.getIntAt(1, vm);
            setIntAtZero(1, read + 1, vm);
            index = read;
        }
        return ((Object[]) vm.slots[4])[index];
    }

    public static int lengthOf(Buffer buf) {
        if (buf.type != 0)
            return buf.intData == null ? 0 : buf.intData.length;
        return buf.shortData.length;
    }

    public static void exitApp(risk host) {
        // Set first, so touchTimestamp stops queueing events during shutdown.
        host.exiting = true;
        ActionHandler.restartPlayback(ActionHandler.cursor);
        ActionHandler.flushAll(getSharedBuffer());
        System.gc();
        if (host.openUrlOnExit) {
            // A failed platformRequest is ignored, so notifyDestroyed still runs.
            try { ((MIDlet) host).platformRequest(host.exitUrl); }
            catch (Exception ignored) {}
        }
        ((MIDlet) host).notifyDestroyed();
    }

    public static boolean containsValue(int value, VmState vm) {
        for (int i = 0; i < ActionHandler.getIntAt(2, vm); i++) {
            if (((int[]) vm.slots[3])[i] == value) return true;
        }
        return false;
    }

    public static boolean isModeTwoOrThree(VmState vm) {
        return ActionHandler.getIntAt(4, vm) == 2 || ActionHandler.getIntAt(4, vm) == 3;
    }

    public static VmState getChildAt(VmState vm) {
        VmState scope = (VmState) vm.slots[15];
        return (VmState) scope.slots[1];
    }

    public static int getTripleValue(Buffer buf, int index) {
        return buf.intData[index * 3 + 0];
    }

    public static Buffer stringToChars(String text) {
        char[] chars = text.toCharArray();
        short[] buf = new short[chars.length + 1];
        for (int i = 0; i < chars.length; i++) buf[i] = (short) chars[i];
        // The trailing 0 is what lengthOfZeroTerminated stops at. A 0 char inside text would end
        // the string early.
        buf[buf.length - 1] = 0;
        return new Buffer(buf, 0);
    }

    public static Buffer copyInto(Buffer src, Buffer dst) {
        replaceData(src.shortData, 0, lengthOfZeroTerminated(src.shortData), dst);
        return dst;
    }

    public static void replaceData(short[] source, int start, int length, Buffer buf) {
        // With the same backing array nothing is copied, and start and length are ignored.
        if (buf.shortData == source) return;
        int len = length;
        buf.shortData = null;
        // The extra element holds the zero terminator.
        buf.shortData = new short[len + 1];
        ActionHandler.copyShorts(buf.shortData, source, 0, start, len);
        short[] data = buf.shortData;
        // When buf.type is 0 this is the array length minus one, which is len.
        int last = lengthOf(buf) - 1;
        data[last] = 0;
    }

    public static int writeStringBE(String text, byte[] dst, int ofs) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            dst[ofs++] = (byte)(c >>> 8);
            dst[ofs++] = (byte)(c & 0xFF);
        }
        return ofs;
    }

    public static void closeStream(VmState vm) {
        try { ((InputStream) vm.slots[3]).close(); }
        catch (Exception e) { e.printStackTrace(); }
        // The slot is cleared even when close throws.
        vm.slots[3] = null;
    }

    public static int getFrameIndex(VmState vm) {
        int idx = getIntAt(8, vm);
        // -1 in int 8 falls back to int 6.
        if (idx == -1) idx = getIntAt(6, vm);
        return ((int[]) vm.slots[31])[idx];
    }

    public static void setFlags(int idx, boolean state, boolean commit, GameObject obj) {
        switchChild(idx, state, commit, true, obj);
    }

    public static void vibrateIfEnabled(int scale) {
        if (ActionHandler.hasPending(ActionHandler.getCachedState()))
            vibrateFor(scale, ActionHandler.getCachedState());
    }

    public static byte getFirstByte(Slot slot) {
        return ((byte[]) slot.head.slots[0])[2];
    }

    public static boolean isSlotEmpty(int index, VmState vm) {
        return getSlotAt(index, (VmState) vm.slots[2]) == null;
    }

    private static int countActiveSlots(VmState vm) {
        int count = 0;
        int[] arr = (int[]) vm.slots[21];
        for (int i = 0; i < 3; i++) {
            if (arr[i] != -1) count++;
        }
        return count;
    }

    public static short[] vec3(int a, int b, int c) {
        short[] r = new short[3];
        r[0] = (short) a; r[1] = (short) b; r[2] = (short) c;
        return r;
    }

    public static void loadImageInto(Tile blank, byte[] pngData, ImageTile holder) {
        loadImageFromBytes(blank.data, pngData, holder);
        holder.rawData = null;
    }

    public static short[] vec4(short a, short b, short c, short d) {
        short[] r = new short[4];
        r[0] = a; r[1] = b; r[2] = c; r[3] = d;
        return r;
    }

    private static void writeShort(short val, VmState vm) {
        // The high byte is written first, which is big-endian order.
        storeByte((byte)(val >> 8), vm);
        storeByte((byte)(val & 0xFF), vm);
    }

    public static void copyRegion(int dstOfs, int srcOfs, GameObject obj) {
        for (int i = 0; i < 4; i++) obj.bounds[dstOfs + i] = obj.bounds[srcOfs + i];
    }

    public static boolean isAncestor(GameObject node, GameObject ancestor) {
        // A node counts as its own ancestor.
        while (node != null) {
            if (node == ancestor) return true;
            node = node.anchor;
        }
        return false;
    }

    private static void setHidden(boolean hidden, GameObject obj) {
        int mode = hidden ? 1 : 0;
        ActionHandler.handleEvent(obj, -128, mode, obj);
    }

    public static void decrementCounter() {
        // Each thread has its own counter: slot 1 for the midlet's thread, 0 for any other.
        int slot = (Thread.currentThread() == ActionHandler.midlet.thread ? 1 : 0);
        ActionHandler.indexes[slot]--;
    }

    public static void setFlagAt(int idx, boolean flag, VmState vm) {
        ActionHandler.setBitsFlag(idx, flag, vm);
    }

    public static void forwardFlag(int idx, boolean flag, VmState vm) {
        setLooping(idx, flag, vm);
    }

    public static VmState getGroupAt(VmState vm) {
        VmState[] arr = (VmState[]) vm.slots[20];
        int i = (byte) ActionHandler.getShortAt(2, vm);
        return arr[i];
    }

    private static void resetPlayerState(boolean flag, VmState vm) {
        if (flag) storeByte((byte) 1, vm);
        else storeByte((byte) 0, vm);
    }

    public static void processFrame(int frame) {
        if (ActionHandler.cursor.score != frame)
            processKey(frame, false, ActionHandler.cursor);
    }

    public static void setCoord(int idx, int value, GameObject obj) {
        // Writing any coordinate resets score to 0.
        obj.score = 0;
        obj.coords[idx] = (short) value;
    }

    public static void markDirty(GameObject obj) {
        obj.ready = true;
        obj.state = -1;
    }

    public static short[][] newShortPairs(int length) {
        short[][] a = new short[length][];
        for (int i = 0; i < length; i++) a[i] = new short[2];
        return a;
    }

    public static int randomRange(int minRaw, int maxRaw) {
        if (maxRaw == minRaw) return minRaw;
        // Inclusive range. For example, 3..7 takes the value mod 5 and adds 3, giving 3 to 7
        // whenever nextRandom returns a non-negative value.
        return minRaw + nextRandom(false) % (maxRaw - minRaw + 1);
    }

    public static void skipUntil(int id, VmState vm) {
        // The do-while removes at least one child even when the parent already has that id.
        do {
            removeFirstChild(vm);
        } while (ActionHandler.getParent(vm) != null &&
                 ActionHandler.getLengthField(ActionHandler.getParent(vm)) != id);
    }

    public static VmState getSlotAt(int idx, VmState vm) {
        if (idx < 0) return null;
        return ((VmState[]) vm.slots[14])[idx];
    }

    public static short normalizeChar(short c, VmState vm) {
        // The mask reads the char as unsigned 0 to 65535.
        int v = c & 0xFFFF;
        // Line feed, carriage return and 255 map to 0, the terminator value.
        if (v == 10 || v == 13 || v == 255) return 0;
        // A no-break space (160) and 30 become a plain space.
        if (v == 160 || v == 30) return 32;
        return c;
    }

    public static void setRect(short a, short b, short c, short d, GameObject obj) {
        int[] r = obj.bounds;
        r[4] = a; r[5] = b; r[6] = c; r[7] = d;
    }

    public static Buffer charToString(short ch) {
        short[] arr = new short[2];
        arr[0] = ch;
        arr[1] = 0;
        return new Buffer(arr, 0);
    }

    public static int randomInRange(int minIncl, int maxIncl) {
        int diff = maxIncl - minIncl + 1;
        return nextRandom(false) % diff + minIncl;
    }

    public static void setEnabled(boolean enabled, VmState vm) {
        ActionHandler.setShortAt(0, (short)(enabled ? 1 : 0), vm);
    }

    public static void setOwner(GameObject obj, VmState vm) {
        vm.slots[12] = obj;
    }

    public static void setArrayValue(int index, int value, VmState vm) {
        int[] arr = (int[]) vm.slots[32];
        arr[index] = value;
    }

    public static boolean isInChain(byte start, byte target) {
        byte[] links = ActionHandler.buffer;
        // -1 ends the chain in the links table. start equal to target succeeds at once.
        while (start != target) {
            if (start == -1) return false;
            start = links[start];
        }
        return true;
    }

    private static GameObject[] newGroups(int count) {
        GameObject[] arr = new GameObject[count];
        for (int i = 0; i < count; i++) arr[i] = new GameObject(8);
        return arr;
    }

    private static Buffer[] newDataArray(int count) {
        Buffer[] arr = new Buffer[count];
        for (int i = 0; i < count; i++) arr[i] = new Buffer(0);
        return arr;
    }

    public static int extractBits(int value, int mask, int shift) {
        return (value & mask) >>> shift;
    }

    public static byte getByteAtTwo(VmState vm) {
        return (byte) ActionHandler.getShortAt(2, vm);
    }

    public static void setFieldThree(int value, VmState vm) {
        setIntAt(3, value, vm);
    }

    public static byte getByteAtSix(VmState vm) {
        return (byte) ActionHandler.getShortAt(6, vm);
    }

    public static void setFieldTwo(int value, VmState vm) {
        setIntAtZero(2, value, vm);
    }

    public static byte getByteAtFive(VmState vm) {
        return (byte) ActionHandler.getShortAt(5, vm);
    }

    public static void setByteSeven(byte val, VmState vm) {
        ActionHandler.setShortAt(7, val, vm);
    }

    public static boolean isFlagZeroSet(VmState vm) {
        return ActionHandler.getShortAt(0, vm) != 0;
    }

    public static boolean hasLimit(VmState vm) {
        return vm.maxLimit != 0;
    }

    public static void setByteFour(byte val, VmState vm) {
        ActionHandler.setShortAt(4, val, vm);
    }

    public static void setLooping(int idx, boolean flag, VmState vm) {
        setFlagB(idx, flag, vm);
    }

    public static void setByteThree(byte val, VmState vm) {
        ActionHandler.setShortAt(3, val, vm);
    }

    public static GameObject getAncestor(int depth, GameObject obj) {
        GameObject n = obj.target;
        // Starts from the last child and steps back depth times. A depth of 0 returns obj.target.
        for (int i = 0; i < depth; i++) n = n.previous;
        return n;
    }

    public static short[] pair(short a, short b) {
        short[] r = new short[2];
        r[0] = a; r[1] = b;
        return r;
    }

    public static short readShortValue(VmState vm) {
        return ActionHandler.readVarShort(vm);
    }

    public static int getIndexX(VmState vm) {
        return getIntAt(22, vm);
    }

    public static int getIndexY(VmState vm) {
        return getIntAt(15, vm);
    }

    public static int getIndexZ(VmState vm) {
        return getIntAt(12, vm);
    }

    private static int getIndexEleven(VmState vm) {
        return getIntAt(11, vm);
    }

    public static int getFieldFour(VmState vm) {
        return ActionHandler.getIntAt(4, vm);
    }

    private static int getFieldOne(VmState vm) {
        return ActionHandler.getIntAt(1, vm);
    }

    public static int getFieldTwo(VmState vm) {
        return ActionHandler.getIntAt(2, vm);
    }

    public static int getIndexTwentyThree(VmState vm) {
        return getIntAt(23, vm);
    }

    private static int getIndexTwentyOne(VmState vm) {
        return getIntAt(21, vm);
    }

    public static int getCount(VmState vm) {
        return ActionHandler.getIntAt(2, vm);
    }

    public static void setIntAt(int index, int value, VmState vm) {
        ((int[]) vm.slots[1])[index] = value;
    }

    public static void setIntAtZero(int index, int value, VmState vm) {
        ((int[]) vm.slots[0])[index] = value;
    }

    public static int lengthOfZeroTerminated(short[] data) {
        int i;
        // data must contain a 0, or the scan runs past the end of the array.
        for (i = 0; data[i] != 0; i++);
        return i;
    }

    public static int randomBelow(int limit) {
        return nextRandom(false) % limit;
    }

    public static int getIntAt(int idx, VmState vm) {
        return ((int[]) vm.slots[1])[idx];
    }
}
