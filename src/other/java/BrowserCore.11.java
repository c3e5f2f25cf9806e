/*
 * Static helpers over a shared model of tagged ModelData records and Unit tree nodes, where a
 * record's tag picks which of its slots a method reads or whether it forwards to a linked record.
 * Byte output goes through a cursor kept at index 1 with high-water marks at indexes 2 and 3, so
 * writeInt, writeByte and writeBytes all advance the same position. Methods that move or resize a
 * Unit mark the root from getSingleton() dirty both before and after Chooser.invalidate. Player
 * release and play checks run inside acquireLock and Chooser.unlock, a re-entrant lock shared
 * between the worker thread and all other threads. Glyph widths come from a per-font index table
 * and an eight-entry metrics row per glyph.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BrowserCore {

    /**
     * Tag 92 records take the value as two shorts, high half first; every other tag gets four
     * big-endian bytes in the scratch array at slots[2], which must hold at least four bytes.
     * Example: 0x01020304 is written as 01 02 03 04.
     */
    public static void writeInt(int value, ModelData ctx) {
        if (ctx.tag != 92) {
            byte[] arr = (byte[]) ctx.slots[2];

            arr[0] = (byte) (0xFF & (value >> 24));
            arr[1] = (byte) (0xFF & (value >> 16));
            arr[2] = (byte) (0xFF & (value >> 8));
            arr[3] = (byte) (0xFF & value);

            writeBytes(arr, 4, ctx);
        } else {
            setShortTwo((short) (value >> 16), ctx);
            setShortTwo((short) (value & 0xFFFF), ctx);
        }

    }

    /**
     * Counts the children of the unit in slots[0] and passes count - 1 to Chooser.boardFor, so a
     * unit with three children asks for board 2 and one with none asks for -1.
     */
    public static void writeCount(Packet buffer, ModelData ctx) {
        Unit item = (Unit) ctx.slots[0];

        Unit child = (Unit) ctx.slots[0];

        short count = 0;

        for (Unit scan = child.firstChild; scan != null; scan = scan.nextSibling) {
            count++;
        }

        lookupIndex(buffer, Chooser.boardFor(count - 1, item));
    }

    /**
     * Both branches collapse the view to 0 by 0; only a false flag also resets index 10 of ctx to
     * 0 first.
     */
    public static void refreshView(boolean flag, ModelData ctx) {
        Unit view = (Unit) Chooser.childAt(6, Chooser.resolve((ModelData) getSingleton().model.slots[6]));

        if (flag) {
            setSize((short) 0, (short) 0, view);
            return;
        }

        Chooser.setIndex(10, 0, ctx);
        setSize((short) 0, (short) 0, view);
    }

    /**
     * Copies length bytes from the start of src to the cursor at index 1 of the byte array in
     * slots[1], then advances the cursor. Indexes 2 and 3 are raised to the cursor only when it
     * passes index 2, so rewriting earlier bytes leaves the recorded end alone. Example: cursor
     * 10, end 12, length 4 gives cursor 14 and end 14. The return value is always the requested
     * length.
     */
    public static int writeBytes(byte[] src, int length, ModelData ctx) {
        System.arraycopy(src, 0, (byte[]) ctx.slots[1], Chooser.getIndex(1, ctx), length);

        int newLen = Chooser.getIndex(1, ctx) + length;
        writeIndex(1, newLen, ctx);

        if (Chooser.getIndex(1, ctx) > Chooser.getIndex(2, ctx)) {
            writeIndex(2, Chooser.getIndex(1, ctx), ctx);
            writeIndex(3, Chooser.getIndex(1, ctx), ctx);
        }

        return length;
    }

    /**
     * Order matters: the base fields come first, then the record reference, then one flag byte
     * read from the same stream.
     */
    public static void readObjectHeader(ModelData ctx, Unit obj) {
        Chooser.readBase(ctx, obj);
        Drawable gfxObj = (Drawable) readRecordRef((byte) -20, true, false, ctx);
        obj.drawable = gfxObj;

        // Bit 0x01 sets fixedWidth and bit 0x02 sets dirty; selectFrame later uses these to keep
        // the unit's current width or height instead of the frame's.
        byte flags = readFlags(ctx);

        boolean mirrorX = (flags & 0x01) != 0;
        obj.fixedWidth = mirrorX;

        boolean mirrorY = (flags & 0x02) != 0;
        obj.dirty = mirrorY;

        boolean disabled = (flags & 0x04) != 0;
        obj.disabled = disabled;

        boolean checked = (flags & 0x08) != 0;
        obj.checked = checked;
    }

    /**
     * A pending unit in slots[9] has its frame stored at index 4, or 0 when the frame is not
     * positive, and is then cleared; disposeItem runs whether or not a unit was pending.
     */
    public static void flushPending(ModelData ctx) {
        if ((Unit) ctx.slots[9] != null) {
            int startIdx = 0;

            if (((Unit) ctx.slots[9]).frame > 0) {
                startIdx = ((Unit) ctx.slots[9]).frame;
            }

            writeIndex(4, startIdx, ctx);
            ctx.slots[9] = null;
        }

        disposeItem(ctx);
    }

    /**
     * Tag 77 records attach under slots[0] and all other tags under slots[2]; a null target means
     * the child is not attached.
     */
    public static void attachChild(Unit child, ModelData ctx) {
        if (ctx.tag != 77) {
            if ((Unit) ctx.slots[2] != null) {
                insertChild(child, (Unit) ctx.slots[2]);
            }
            return;
        }

        if ((Unit) ctx.slots[0] != null) {
            insertChild(child, (Unit) ctx.slots[0]);
        }
    }

    /**
     * Puts the unit in slots[2] under slots[3], then hands slots[3] to the record in slots[8],
     * whose tag decides where attachChild puts it.
     */
    public static void refreshLinks(ModelData ctx) {
        if ((Unit) ctx.slots[3] != null) {
            insertChild((Unit) ctx.slots[2], (Unit) ctx.slots[3]);
        }

        if ((ModelData) ctx.slots[8] != null) {
            attachChild((Unit) ctx.slots[3], (ModelData) ctx.slots[8]);
        }
    }

    /**
     * Only units of kind 10 are handled; their model's slots[3] record gets a cursor update and
     * its slots[0] record a store sync, both with value 1.
     */
    public static void processItem(Unit item) {
        if (item.kind != 10) {
            return;
        }

        ModelData node = (ModelData) item.model.slots[3];

        int flags = 1;
        updateCursor(flags, node);

        int content = 1;
        syncStore(content, (ModelData) node.slots[0]);
    }

    /**
     * slots[1] is set only by the first entry, and slots[2] always holds the newest. Each later
     * entry gets the previous newest in its own slots[1], so the chain runs from newest back to
     * oldest. The count at index 0 rises by one on every call.
     */
    public static void appendEntry(ModelData entry, ModelData ctx) {
        ModelData old = (ModelData) ctx.slots[1];

        if (old == null) {
            ctx.slots[1] = entry;
            ctx.slots[2] = entry;
        } else {
            entry.slots[1] = (ModelData) ctx.slots[2];
            ctx.slots[2] = entry;
        }

        int count = Chooser.getIndex(0, ctx);
        count++;
        writeIndex(0, count, ctx);
    }

    /**
     * mapCode(20) picks a row, slots[22] holds how many entries that row uses, and slots[35] holds
     * the entries. Each used entry is released and zeroed before the count is reset to 0.
     */
    private static void clearSlots(ModelData ctx) {
        int idx = mapCode(20, ctx);

        for (int j = 0; j < ((int[]) ctx.slots[22])[idx]; j++) {
            int d = ((int[][]) ctx.slots[35])[idx][j];
            releaseEntry((short) d, ctx);
            ((int[][]) ctx.slots[35])[idx][j] = 0;
        }

        ((int[]) ctx.slots[22])[idx] = 0;
    }

    /**
     * Tag 63 records are containers with 42 child slots and recurse into each non-null one; any
     * other record enables or disables the unit in its slots[3].
     */
    public static void applyToChildren(boolean arg, ModelData containerObj) {
        if (containerObj.tag != 63) {
            Chooser.setEnabled(arg, (Unit) containerObj.slots[3]);
        } else {
            for (int i = 0; i < 42; i++) {
                ModelData child = ((ModelData[]) containerObj.slots[10])[i];
                if (child != null) {
                    applyToChildren(arg, child);
                }
            }
        }
    }

    /**
     * Leaves slots[26] as 5 followed by the values 0 to 4 in random order, so the array must hold
     * at least six ints.
     */
    private static void shuffleOrder(ModelData ctx) {
        ((int[]) ctx.slots[26])[0] = 5;

        int idx = 1;
        int[] tmp = new int[6];

        tmp[0] = (int) 0;
        tmp[1] = (int) 1;
        tmp[2] = (int) 2;
        tmp[3] = (int) 3;
        tmp[4] = (int) 4;
        tmp[5] = (int) 5;

        // Each position swaps with a random position from 0 to 5, which may be itself.
        for (int i = 0; i < 6; i++) {
            short j = Chooser.randomBetween((short) 0, (short) 5);
            if (i != j) {
                int old = tmp[i];
                tmp[i] = tmp[j];
                tmp[j] = old;
            }
        }

        // The value 5 is skipped here because it is already fixed at position 0, which leaves
        // exactly five values for positions 1 to 5.
        for (int i = 0; i < 6; i++) {
            if (tmp[i] == 5) {
                continue;
            }
            ((int[]) ctx.slots[26])[idx] = tmp[i];
            idx++;
        }

    }

    /**
     * Links the unit derived from src into dest and passes the old linked unit, the new one and
     * the depth difference between them to Chooser.adjust. Both counts include the unit itself: a
     * unit with two ancestors has depth 3, a unit with one has depth 2, so delta is 1. dest.linked
     * must already be non-null because its parent chain is read.
     */
    public static void moveChildren(Unit src, Unit dest) {
        Unit srcChild = Chooser.deriveUnit(src);
        Unit destChild = dest.linked;
        dest.linked = srcChild;

        Unit scan = srcChild;
        int srcCount = 0;
        do {
            srcCount++;
        } while ((scan = scan.parent) != null);

        int destCount = 1;
        scan = destChild;
        while ((scan = scan.parent) != null) {
            destCount++;
        }

        int delta = srcCount - destCount;
        Chooser.adjust(destChild, srcChild, delta);
    }

    /**
     * Only runs when obj.status is 0; the position is stored at index 6 of the record in the
     * singleton model's slots[6] before the action is applied.
     */
    public static void setSelection(int position, ModelData obj) {
        if (obj.status != 0) {
            return;
        }

        int count1 = position;
        Chooser.setIndex(6, count1, (ModelData) getSingleton().model.slots[6]);

        int index = position;
        applyAction(index, obj);
    }

    /**
     * Scans the bytes of the packet in slots[1] as a zero-terminated string. The terminator is
     * checked before the match, so searching for 0 returns false, and the bytes must contain a 0
     * or a match before their end.
     */
    public static boolean containsByte(byte b, ModelData ctx) {
        int i = 0;

        while (true) {
            if (((Packet) ctx.slots[1]).bytes[i] == 0) {
                return false;
            }

            if (((Packet) ctx.slots[1]).bytes[i++] == b) {
                return true;
            }
        }

    }

    /**
     * Index 1 of ctx selects an entry in the int table at slots[31] of the singleton model's
     * slots[6] record; hasFreeSlot and getSlotValue read the same index.
     */
    private static boolean isTargetMatch(int elementIdx, ModelData ctx) {
        ModelData thisObj = (ModelData) getSingleton().model.slots[6];
        int content = Chooser.getIndex(1, ctx);
        if (((int[]) thisObj.slots[31])[content] == elementIdx) {
            return true;
        }
        return false;
    }

    /**
     * A blocked record forces the focus view to disabled whatever visible says.
     */
    public static void updateHighlight(boolean visible, ModelData ctx) {
        ModelData thisObj = (ModelData) getSingleton().model.slots[6];
        ModelData panel = Chooser.panelOf(thisObj);
        boolean expanded;
        if (isBlocked(thisObj)) {
            expanded = false;
        } else {
            expanded = visible;
        }
        Unit focusView = (Unit) Chooser.childAt(7, panel);
        Chooser.setEnabled(expanded, focusView);
    }

    /**
     * The target size is the larger of the current capacity and three times length. The array
     * grows only when the target exceeds the capacity; if the shortfall is less than
     * packet.increment, it grows by the increment instead. Example: capacity 10, length 5 and
     * increment 8 give target 15 and a new array of 18. Only the first count values are copied,
     * and count is then set to the target.
     */
    private static void ensureCapacity(Packet packet, int length) {
        int currentLen = capacityOf(packet);
        int minLen = length * 3;
        if (currentLen <= minLen) {
            currentLen = minLen;
        }

        length = currentLen;
        int newLength = currentLen;
        currentLen = capacityOf(packet);
        if (currentLen < length) {
            if (length - currentLen < packet.increment) {
                newLength = currentLen + packet.increment;
            }
            int[] extended = new int[newLength];
            for (int i = 0; i < packet.count; i++) {
                extended[i] = packet.values[i];
            }
            packet.values = extended;
        }
        packet.count = length;
    }

    /**
     * x and y are stored offset by the image's origin, while width and height are stored as given.
     */
    public static void setFrameBounds(short xp, short yp, short w, short h, Drawable image) {
        int originX = image.originX;
        int x = xp + originX;
        image.x = (short) x;

        int originY = image.originY;
        int y = yp + originY;
        image.y = (short) y;

        image.width = w;
        image.height = h;
    }

    private static boolean hasFreeSlot(ModelData ctx) {
        ModelData thisObj = (ModelData) getSingleton().model.slots[6];
        int content = Chooser.getIndex(1, ctx);
        if (((int[]) thisObj.slots[31])[content] == -1) {
            return false;
        }
        return true;
    }

    /**
     * Example: a unit 40 wide centered at x 100 gets left 80; odd sizes round the half down, so a
     * width of 41 also gives 80.
     */
    public static void centerAt(short centerX, short centerY, Unit obj) {
        Unit enclosingObj = getSingleton();
        boolean changed = true;
        enclosingObj.dirty = changed;

        obj.left = (short) (centerX - obj.width / 2);
        obj.top = (short) (centerY - obj.height / 2);

        Chooser.invalidate(obj);

        enclosingObj = getSingleton();
        changed = true;
        enclosingObj.dirty = changed;

    }

    /**
     * Intersects the rectangle with the current clip, sets it as the new clip and fills it. Here
     * left and top hold the right and bottom edges. Example: clip x 0 width 100 and a rectangle at
     * x -10 width 50 give x 0 and a width of 40.
     */
    public static void clipAndFill(short nx, short ny, short fieldWidth, short fieldHeight, GraphicsSprite render) {
        int right = render.clipX + render.clipWidth;
        int left = nx + fieldWidth;

        int bottom = render.clipY + render.clipHeight;
        int top = ny + fieldHeight;

        if (render.clipX > nx) {
            nx = (short) render.clipX;
        }

        if (render.clipY > ny) {
            ny = (short) render.clipY;
        }

        if (right < left) {
            left = right;
        }

        if (bottom < top) {
            top = bottom;
        }

        render.graphics.setClip(nx, ny, (short) (left - nx), (short) (top - ny));
        render.graphics.fillRect(nx, ny, (short) (left - nx), (short) (top - ny));
    }

    /**
     * Walks up to the topmost ancestor; the flag is applied only when that ancestor is the
     * singleton root, so units not in the main tree are left unchanged.
     */
    private static void propagateVisible2(boolean visible, Unit detailView) {
        Unit root = detailView;

        Unit scan = detailView;
        do {
            root = scan;
            scan = scan.parent;
        } while (scan != null);

        if (root == getSingleton()) {
            Unit enclosingObj = getSingleton();
            boolean changed = true;
            enclosingObj.dirty = changed;

            applyFlag(visible, detailView);
        }
    }

    // Re-entrant two-thread lock between the worker thread and any other thread;
    // a thread entering waits while the other holds the lock and it is not its turn.
    public static void acquireLock() {
        // Index 1 belongs to the worker thread and index 0 to every other thread.
        Thread currentThread = Thread.currentThread();

        int myIdx;
        if (currentThread == Chooser.worker.thread) {
            myIdx = 1;
        } else {
            myIdx = 0;
        }

        // The first entry raises its own flag and hands the turn to the other side, then polls
        // every 10 ms while the other side holds the lock and the turn has not come back, in the
        // manner of Peterson's algorithm. Nested entries only raise the count, so callers must
        // release with Chooser.unlock once per acquire.
        if (Chooser.lockCounts[myIdx] <= 0) {
            int otherIdx;

            if (currentThread == Chooser.worker.thread) {
                otherIdx = 0;
            } else {
                otherIdx = 1;
            }

            Chooser.lockCounts[myIdx] = 1;
            Chooser.turn = otherIdx;

            while (Chooser.lockCounts[otherIdx] > 0 && Chooser.turn != myIdx) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                }
            }

        } else {
            Chooser.lockCounts[myIdx]++;
        }
    }

    public static int getSlotValue(ModelData ctx) {
        ModelData thisObj = (ModelData) getSingleton().model.slots[6];
        int content = Chooser.getIndex(1, ctx);
        return ((int[]) thisObj.slots[32])[content];
    }

    /**
     * Each byte up to lengthOf becomes one char from 0 to 255 through the 0xFF mask, so bytes are
     * read as single-byte characters with no charset decoding.
     */
    public static String bytesToString(Packet buffer) {
        int len = lengthOf(buffer.bytes);
        int idx = 0;

        char[] str = new char[len];

        for (int i = 0; i < len; i++) {
            str[i] = (char) (buffer.bytes[idx++] & 0xFF);
        }

        return new String(str);
    }

    /**
     * The lock is taken before removeFromList, which locks again; re-entry only raises this
     * thread's count. Errors from close are ignored so that the player slot is still cleared and
     * the lock released.
     */
    public static void releasePlayer(ModelData playerObj) {
        if ((Player) playerObj.slots[2] == null) {
            return;
        }

        acquireLock();

        ModelData globalObj = (ModelData) Chooser.session().slots[0];
        removeFromList(playerObj, globalObj);

        try {
            Player player = (Player) playerObj.slots[2];
            player.close();
        } catch (java.lang.Exception ex) {
        }

        playerObj.slots[2] = null;
        Chooser.unlock();

    }

    /**
     * Checks every entry without stopping early; an empty list returns true.
     */
    public static boolean allSlotsMatch(int elementIdx, ModelData ctx) {
        boolean match = true;

        for (int i = 0; i < Chooser.getIndex(1, ctx); i++) {
            int content = ((int[]) ctx.slots[3])[i];
            ModelData slotObj = Chooser.entryAt(content, (ModelData) ctx.slots[1]);

            boolean slotMatch = isTargetMatch(elementIdx, slotObj);
            if (!slotMatch) {
                match = false;
            }

        }

        return match;
    }

    private static int lookupCode(byte buffer, boolean flag1, boolean flag2, Board fontObj) {
        boolean measure = true;
        // The fixed true value makes lookupWidth use the metrics entry at +2 whenever flag2 is
        // set.
        return lookupWidth(fontObj.font, buffer, flag1, flag2, measure, fontObj.charData);
    }

    /**
     * Index 1 gets the start, index 0 the count and index 2 the capacity; the first count values
     * of sourceData are copied into a new array, so sourceData must hold at least count ints.
     */
    public static void initArray(int startIndex, int[] sourceData, int count, int capacity, ModelData ctx) {
        writeIndex(1, startIndex, ctx);
        ctx.slots[1] = new int[count];
        writeIndex(0, count, ctx);
        writeIndex(2, capacity, ctx);

        for (int i = 0; i < count; i++) {
            ((int[]) ctx.slots[1])[i] = sourceData[i];
        }

    }

    /**
     * The quick null check runs without the lock; the state is then read under the lock and counts
     * as playing only when Chooser.getState returns 400.
     */
    public static boolean isPlaying(ModelData trackObj) {
        ModelData trackDataObj = (ModelData) trackObj.slots[0];

        if (trackDataObj == null || (Player) trackDataObj.slots[2] == null) {
            return false;
        }

        acquireLock();

        boolean flag = true;

        if (trackDataObj == null || Chooser.getState(trackDataObj) != 400) {
            flag = false;
        }

        Chooser.unlock();

        return flag;
    }

    /**
     * Only tag 79 records hold the speed; any other tag forwards to the singleton model's
     * slots[10] record, which must lead to a tag 79 record or the recursion does not end. getSpeed
     * follows the same path.
     */
    public static void setSpeed(short speed, ModelData ctx) {
        if (ctx.tag != 79) {
            setSpeed(speed, (ModelData) getSingleton().model.slots[10]);
            return;
        }
        ctx.value = speed;
    }

    /**
     * Tag 99 records have content when slots[1] is set. Other tags test the low byte of state
     * against 0 and 6, so a state of 262 casts to 6 and reports no content.
     */
    public static boolean hasContent(ModelData ctx) {
        if (ctx.tag != 99) {
            boolean hasContent = true;

            int value = (byte) ctx.state;

            if (value == 6 || value == (byte) 0) {
                hasContent = false;
            }

            return hasContent;
        }

        ModelData wrapper = (ModelData) ctx.slots[1];

        if (wrapper != null) {
            return true;
        }

        return false;
    }

    public static short getSpeed(ModelData ctx) {
        if (ctx.tag != 79) {
            return getSpeed((ModelData) getSingleton().model.slots[10]);
        }
        return ctx.value;
    }

    /**
     * slots[2] holds the first code at [0], the number of codes at [1] and one glyph index per
     * code from [2] on. Example: first code 32 and count 95 send byte 65 to offset 33, which is
     * read from element 35. 255 marks a code outside the range.
     */
    private static int findCharIndex(byte b, ModelData ctx) {
        int code = b & 0xFF;
        short offset = (short) (code - (((short[]) ctx.slots[2])[0] & 0xFF));

        if (offset < 0 || offset >= (((short[]) ctx.slots[2])[1] & 0xFF)) {
            return 255;
        }

        return ((short[]) ctx.slots[2])[2 + offset] & 0xFF;
    }

    /**
     * A missing glyph has width 0. Each glyph has eight metrics, so the index is multiplied by 8.
     * The base width is taken from +2 when both mode2 and mode3 are set and from +6 otherwise, and
     * the value at +4 is added unless mode1 is set.
     */
    private static int lookupWidth(Sprite fontObj, byte textValue, boolean mode1, boolean mode2, boolean mode3, ModelData textData) {
        short[] textData1 = fontObj.metrics;

        byte b = Chooser.mapChar(textValue, textData);
        int charIndex = findCharIndex(b, textData);

        if (charIndex == 255) {
            return 0;
        }

        charIndex <<= 3;

        int width;

        if (mode2 && mode3) {
            width = (int) textData1[charIndex + 2];
        } else {
            width = (int) textData1[charIndex + 6];
        }

        if (!mode1) {
            width += (int) textData1[charIndex + 4];
        }

        return width;
    }

    /**
     * Nothing is shown or hidden unless the unit in slots[0] exists and is marked dirty.
     */
    private static void refreshIfDirty(boolean flag, ModelData ctx) {
        Unit child = (Unit) ctx.slots[0];

        if (child == null) {
            return;
        }

        if (!child.dirty) {
            return;
        }

        Chooser.setShown(flag, (Unit) ctx.slots[0]);
    }

    public static void selectFrame(int frameIndex, Unit spriteObj) {
        Drawable gfxObj = spriteObj.animation;

        if (gfxObj == null) {
            return;
        }

        // Example: seven frames and index 9 select frame 2. Java's % keeps the sign, so a negative
        // index gives a negative frame.
        int actualFrame = frameIndex % gfxObj.frameCount();

        spriteObj.frame = actualFrame;

        int width = (int) gfxObj.frameWidth(actualFrame);
        int height = (int) gfxObj.frameHeight(actualFrame);

        if (spriteObj.fixedWidth) {
            width = spriteObj.width;
        }

        if (spriteObj.dirty) {
            height = spriteObj.height;
        }

        setSize((short) width, (short) height, spriteObj);
    }

    /**
     * Digits fill a 16-byte buffer from the end, behind a 0 terminator at position 15, and the
     * sign is prepended. Example: 42 leaves bytes 4, 2, 0 starting at position 12, so count is 3;
     * -42 adds a minus sign and gives 4. The terminator is included in the appended bytes.
     */
    public static void writeDecimal(int value, Packet buffer) {
        byte[] buffer1 = new byte[16];
        int remaining = value;
        int start = 0;

        if (value < 0) {
            start = 1;
            remaining = -value;
        }

        int idx = 15;
        buffer1[15] = 0;

        do {
            idx--;
            buffer1[idx] = (byte) ('0' + remaining % 10);
            remaining /= 10;
        } while (remaining != 0);

        if (start != 0) {
            idx--;
            buffer1[idx] = 45;
        }

        int count = 16 - idx;

        appendBytes(buffer1, idx, count, buffer);

    }

    /**
     * Tag 93 records forward to slots[0]. Any other tag stores 1 or 0 in the session state, which
     * isVisibleFlag reads, and line breaks are recomputed only when turning on.
     */
    public static void setActive(boolean flag, ModelData ctx) {
        if (ctx.tag != 93) {
            ModelData obj = Chooser.session();
            obj.state = (short) (flag ? 1 : 0);

            if (!flag) {
                return;
            }

            ModelData obj2 = Chooser.session();
            computeLineBreaks(obj2);
            return;
        }

        setActive(flag, (ModelData) ctx.slots[0]);
    }

    public static void setSize(short width, short height, Unit obj) {
        Unit enclosingObj = getSingleton();
        boolean changed = true;
        enclosingObj.dirty = changed;

        obj.width = width;
        obj.height = height;

        Chooser.invalidate(obj);

        enclosingObj = getSingleton();
        changed = true;
        enclosingObj.dirty = changed;

    }

    public static void setLocation(short xpos, short ypos, Unit obj) {
        Unit enclosingObj = getSingleton();
        boolean changed = true;
        enclosingObj.dirty = changed;

        obj.left = xpos;
        obj.top = ypos;

        Chooser.invalidate(obj);

        enclosingObj = getSingleton();
        changed = true;
        enclosingObj.dirty = changed;

    }

    /**
     * Lengths come from lengthOf, so bytes past that length are never compared.
     */
    public static boolean bytesEqual(Packet src, Packet dest) {
        boolean flag = true;

        int length = lengthOf(dest.bytes);
        int length2 = lengthOf(src.bytes);

        if (length2 != length) {
            return false;
        }

        byte[] srcBytes = src.bytes;

        for (int i = 0; i < length; i++) {
            if (dest.bytes[i] != srcBytes[i]) {
                return false;
            }
        }

        return flag;
    }

    /**
     * The holder is released before it is unbound from the board.
     */
    public static void releaseResource(ModelData ctx) {
        releaseItem(((Board) ctx.slots[0]).holder);
        Chooser.bind((Board) null, ((Board) ctx.slots[0]).holder);
    }

    /**
     * getChild follows slots[0] links until it reaches a tag 80 record; the mode is the value of
     * child 2 of that record.
     */
    public static boolean isActive() {
        int field = 2;
        ModelData panel = (ModelData) getSingleton().model.slots[3];
        ModelData child = getChild(field, panel);
        int mode = child.value;

        if (mode != 0) {
            return true;
        }
        return false;
    }

    /**
     * state is set to 1 only when the stored byte actually changes; the cursor advances either
     * way.
     */
    public static void writeByte(byte b, ModelData ctx) {
        int offset = Chooser.getIndex(1, ctx);
        if (((byte[]) ctx.slots[1])[offset] != b) {
            ((byte[]) ctx.slots[1])[offset] = b;
            ctx.state = 1;
        }

        writeIndex(1, offset + 1, ctx);
    }

    public static void layoutChild(Unit src, boolean isHorizontal, Unit dest) {
        short[] position = new short[2];

        Chooser.computeLayout(position, src, isHorizontal, dest);
        setPosition(position[0], position[1], dest);
    }

    /**
     * Created with tag 71 on first use and kept in slot 5 of the globals; getPool does the same
     * with tag 81 in slot 1.
     */
    public static ModelData getCachedState() {
        ModelData pool = Chooser.globals;
        if ((ModelData) pool.slots[5] == null) {
            ModelData cached = new ModelData(71);
            pool.slots[5] = cached;
        }
        return (ModelData) pool.slots[5];
    }

    private static void setFlagAndUpdate(boolean flag, ModelData panel) {
        ModelData body = (ModelData) getSingleton().model.slots[6];
        panel.value = flag ? (short) 1 : (short) 0;
        setPaused(false, body);
    }

    /**
     * A zero move returns early, so nothing is marked dirty or invalidated.
     */
    private static void moveBy(short dx, short dy, Unit obj) {
        if (dx != 0 || dy != 0) {
            setLocation((short) (obj.left + dx), (short) (obj.top + dy), obj);
        }
    }

    private static ModelData getChild(int field, ModelData ctx) {
        if (ctx.tag != 80) {
            return getChild(field, (ModelData) ctx.slots[0]);
        }

        return ((ModelData[]) ctx.slots[1])[field];
    }

    /**
     * The key is the prefix followed by "MG_CATURI_", passed through canonical before the lookup;
     * a value of 2 at index 1 of offsetObj forces false whatever the lookup found.
     */
    public static boolean matchesPrefix(Packet prefix, ModelData offsetObj) {
        boolean matches = Chooser.hasEntry(canonical(Chooser.concat(prefix, Chooser.toPacket("MG_CATURI_"))));

        int offset = Chooser.getIndex(1, offsetObj);
        if (offset == 2) {
            matches = false;
        }

        return matches;
    }

    public static byte[] readBytes(int numValues, ModelData buffer) {
        byte[] buffer1 = new byte[numValues];
        ModelData buffer2 = (ModelData) buffer.slots[2];
        Chooser.readInto(buffer1, 0, numValues, buffer2);
        return buffer1;
    }

    /**
     * A record with slots[0] set is never skipped, and neither is one with no content and nothing
     * in slots[3].
     */
    private static boolean canSkip(ModelData ctx) {
        if ((ModelData) ctx.slots[0] != null) {
            return false;
        }

        boolean hasContent = hasContent(ctx);
        if (!hasContent && (ModelData) ctx.slots[3] == null) {
            return false;
        }

        return true;
    }

    public static boolean hasNonZeroChild(int slotIdx, ModelData parentObj) {
        ModelData child = Chooser.entryAt(slotIdx, (ModelData) parentObj.slots[2]);

        if (child == null) {
            return false;
        }

        int value = (int) child.state;
        if (value != (int) (byte) 0) {
            return true;
        }

        return false;
    }

    /**
     * Adds to one counter in slots[28] and then reports the progress of the unit in slots[12].
     */
    private static void addToCounter(int valueIdx, int increment, ModelData target) {
        ((int[]) target.slots[28])[valueIdx] += increment;

        Unit ctx = (Unit) target.slots[12];
        updateProgress(ctx.progress);
    }

    // Completes an image template: writes the chunk length and type at offset 33,
    // appends the chunk data at offset 41 and decodes the result.
    public static void loadImage(byte[] buffer, byte[] image, ImageHolder image2) {
        // The four length bytes are big-endian with the top two always zero, and the last four
        // bytes of image are not counted in the length. Image.createImage decodes the whole
        // buffer, so its length must cover offset 41 plus image.length.
        int chunkLength = image.length - 4;

        buffer[33] = 0;
        buffer[34] = 0;
        buffer[35] = (byte) (chunkLength >>> 8);
        buffer[36] = (byte) (chunkLength & 0xFF);

        Chooser.putChars("\u504c\u5445", buffer, 37);

        System.arraycopy(image, 0, buffer, 37 + 4, image.length);

        Image imageObj = Image.createImage(buffer, 0, buffer.length);

        image2.width = (short) imageObj.getWidth();
        image2.height = (short) imageObj.getHeight();
        image2.image = imageObj;
    }

    /**
     * Tag 47 records are enabled when state is nonzero; any other tag is enabled when slots[1] is
     * set.
     */
    public static boolean isEnabled(ModelData ctx) {
        boolean enabled;

        if (ctx.tag != 47) {
            enabled = true;
            if ((ModelData) ctx.slots[1] == null) {
                enabled = false;
            }
        } else {
            enabled = (ctx.state != 0);
        }

        return enabled;
    }

    public static Packet getLabel(ModelData byteObj) {
        int slotIdx = 2;
        ModelData panel = ((Unit) byteObj.slots[12]).labels;
        ModelData labelObj = Chooser.entryAt(mapCode(slotIdx, byteObj), panel);
        return Chooser.labelOf(labelObj);
    }

    /**
     * Only the first of the four entries that matches is cleared; the search runs under the lock.
     */
    public static void removeFromList(ModelData playerObj, ModelData globalObj) {
        acquireLock();

        for (int i = 0; i < 4; i++) {
            ModelData item = ((ModelData[]) globalObj.slots[1])[i];
            if (item == playerObj) {
                ((ModelData[]) globalObj.slots[1])[i] = null;
                break;
            }
        }

        Chooser.unlock();
    }

    public static boolean isVisibleFlag(ModelData childObj) {
        if (childObj.tag != 93) {
            ModelData obj = Chooser.session();
            int value = (int) obj.state;

            if (value != 0) {
                return true;
            }
            return false;
        }

        return isVisibleFlag((ModelData) childObj.slots[0]);
    }

    /**
     * Duplicates are not added, so each unit appears in the pending list at most once.
     */
    public static void addToList(Unit item) {
        Unit enclosingObj = getSingleton();
        Unit list = enclosingObj.pending;

        boolean isInList = Chooser.contains(item, list);
        if (isInList) {
            return;
        }

        list.entries.addElement(item);
    }

    private static int lookupIndex(Packet codeValue, Board lookupObj) {
        int codeLength = lengthOf(codeValue.bytes);
        boolean measure = true;
        return lookupCount(codeValue, 0, codeLength, measure, lookupObj);
    }

    public static ModelData getPool() {
        ModelData pool = Chooser.globals;
        if ((ModelData) pool.slots[1] == null) {
            ModelData posted = new ModelData(81);
            pool.slots[1] = posted;
        }

        return (ModelData) pool.slots[1];
    }

    /**
     * The state of timerObj decides whether the device vibrates; with a divisor of 1 the duration
     * is passed through unchanged in milliseconds.
     */
    private static void vibrate2(int duration, ModelData timerObj) {
        int divisor = 1;
        duration /= divisor;

        if ((int) timerObj.state != 0) {
            Display defaultDisplay = Display.getDisplay((risk) Chooser.globals.slots[7]);
            int vibrateDuration = duration;
            defaultDisplay.vibrate(vibrateDuration);
            System.currentTimeMillis();
        }

    }

    /**
     * Writes -1 into the first three entries of slots[21] and the first two of slots[25].
     */
    public static void resetSlots(ModelData slot4Obj) {
        for (int i = 0; i < 3; i++) {
            ((int[]) slot4Obj.slots[21])[i] = -1;
        }

        for (int i = 0; i < 2; i++) {
            ((int[]) slot4Obj.slots[25])[i] = -1;
        }

    }

    /**
     * Nothing happens when the handler is unchanged. A null handler is stored without a layout
     * update or dirty mark; any other handler triggers both.
     */
    public static void setHandler(Board buffer, Unit obj) {
        if (obj.handler != buffer) {
            obj.handler = buffer;
            if (buffer == null) {
                return;
            }

            updateLayout(obj);
            getSingleton().dirty = true;
        }
    }
}
