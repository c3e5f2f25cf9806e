/*
 * Static helpers for a scene engine, mostly thin wrappers around Engine that read and write the
 * numbered slots of SceneData records and the links of GameObject trees. Several groups share
 * state: the actor in slot 6 of the root node's store holds an int table in slot 31 that the
 * mapping queries index by a node's int field 1, and currentState lazily holds shared holder
 * records. Player calls are bracketed by enterLock and Engine.exitLock, which coordinate the main
 * application thread with one other thread through counters and lockTurn. Other groups handle text
 * kept as short arrays, glyph metrics from offset tables, clipped fills, record-store persistence
 * and a CRC-32 checksum.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BattleAnimator {
    /**
     * Parent table walked by loadFont: each entry gives the parent of a type code, and -1 ends the
     * chain.
     */
    public static byte[] parentTypes;

    public static byte[] byteTable;

    public static risk mainApp;

    public static byte[] byteData;

    public static short status;

    public static risk app;

    public static SceneData currentState;

    public static Image image;

    public static boolean flag;

    public static GameObject focusNode;

    /**
     * Index of the thread that must wait when both threads want the lock at once; only enterLock
     * writes it here.
     */
    public static int lockTurn;

    /**
     * Five codes searched by matchCode.
     */
    public static short[] codes;

    public static int[] intTable;

    public static Component component;

    public static Object lock;

    /**
     * Two per-thread lock depths: index 1 for mainApp's thread and index 0 for any other thread.
     */
    public static int[] counters;

    public static Context context;

    /**
     * Unlinks the node in slot 2 from the root's left subtree only when checkPosition accepts it.
     * It clears the slot before releasing the record's resources and then any actor in slot 8.
     */
    public static void detach(SceneData n) {
        if (checkPosition((GameObject) n.slots[2])) {
            Engine.removeChild((GameObject) n.slots[2], Engine.getRootNode().left);
            n.slots[2] = null;
        }
        releaseResources(n);
        if ((SceneData) n.slots[8] != null)
            Engine.releaseActor((SceneData) n.slots[8]);
    }

    /**
     * When the node is visible, the root's hidden flag is set both before and after the move.
     * updateIfChanged then redraws list nodes whose selection is out of date.
     */
    public static void setPosition2(short posx, short posy, GameObject n) {
        if (n.visible)
            Engine.getRootNode().hidden = true;

        n.column = posx;
        n.damage = posy;
        updateIfChanged(n);
        if (n.visible)
            Engine.getRootNode().hidden = true;
    }

    /**
     * Records with dataByte 37 take their parent from slot 0 and all others from slot 2, so a null
     * slot leaves n unparented.
     */
    public static void applyChild(GameObject n, SceneData attr) {
        if (attr.dataByte != 37) {
            if ((GameObject) attr.slots[2] != null)
                Engine.setParent(n, (GameObject) attr.slots[2]);
            return;
        }
        if ((GameObject) attr.slots[0] != null)
            Engine.setParent(n, (GameObject) attr.slots[0]);
    }

    /**
     * The shared holder is changed only when its flag differs, so repeated calls with the same
     * value do nothing, and the handle is released only on a change to false.
     */
    public static void setStateFlag(boolean in, SceneData n) {
        SceneData holder = getStateHolder();
        if (holder.flag != (in ? 1 : 0)) {
            holder.flag = (short) (in ? 1 : 0);
            if (!in)
                Engine.releaseHandle(holder);
        }
    }

    /**
     * Parents the node in slot 2 under slot 3 if present, and registers it as an observer of the
     * root's left child when int field 4 is nonzero.
     */
    private static void updateLink(SceneData n) {
        if ((GameObject) n.slots[3] != null)
            Engine.setParent((GameObject) n.slots[2], (GameObject) n.slots[3]);

        if (Engine.getInt0(4, n) != 0)
            addObserver((GameObject) n.slots[2], Engine.getRootNode().left);
    }

    /**
     * The node counts as attached only if its top-most ancestor is the root node, so nodes in
     * detached trees are ignored entirely.
     */
    public static void setActive(boolean in, GameObject n) {
        GameObject last;
        GameObject o2 = n;

        // walk up to the top-most ancestor
        do {
            last = o2;
        } while ((o2 = o2.target) != null);

        if (last == Engine.getRootNode()) {
            if (n.visible)
                Engine.getRootNode().hidden = true;

            setFocusState(in, n);
        }
    }

    /**
     * Nodes of type 3 are skipped. For others, the record in slot 3 of the node's store gets field
     * index 1, and the record in that record's slot 0 is saved with 1.
     */
    public static void refreshNode(GameObject n) {
        if (n.type == 3)
            return ;

        SceneData refreshOPD24 = (SceneData) n.store.slots[3];
        Engine.setFieldIndex(1, refreshOPD24);
        Engine.saveToStore(1, (SceneData) refreshOPD24.slots[0]);
    }

    /**
     * Loads both halves of the font with loadSegmentData. The glyph offsets are shared from the
     * data record only when its type chain reaches 87.
     */
    private static void loadFont(SceneData obJ, ObjectPool n) {
        n.data = (SceneData) loadSegmentData((byte) -90, true, false, obJ);
        n.asset = (Asset) loadSegmentData((byte) 37, true, false, obJ);
        SceneData source = n.data;
        // A null data record fails instanceof, so the asset keeps its own offsets.
        if (source instanceof SceneData) {
            byte type = ((SceneData) source).dataByte;
            boolean derived;
            // follow the type hierarchy until type 87 or the root
            while (true) {
                if (type == 87) {
                    derived = true;
                    break;
                }
                if (type == -1) {
                    derived = false;
                    break;
                }
                type = parentTypes[type];
            }
            if (derived)
                n.asset.offsets = (short[]) n.data.slots[1];
        }
    }

    /**
     * If field 0 is nonzero, the update goes ahead only for actor types 6, 4, 12 and 36. Otherwise
     * slot 6 of the actor is set before the value is applied to n.
     */
    public static void setActorValue(int value, SceneData n) {
        SceneData actor = (SceneData) Engine.getRootNode().store.slots[6];
        byte actorType = Engine.getActorType(actor);
        if (getShortField(0, n) != 0 && actorType != 6 && actorType != 4 && actorType != 12 && actorType != 36)
            return ;

        setSlotValue(6, value, actor);
        applyValue(value, n);
    }

    /**
     * Resets the timer to 65536 and the delay to zero, and gives the node an empty event list that
     * grows 32 elements at a time.
     */
    public static void initNode(GameObject n) {
        n.timer = 65536;
        n.delay = 0;
        n.events = new Vector(0, 32);
    }

    /**
     * Clamps to 0..255 before storing, so 300 is stored as 255 and -5 as 0. Both pos and level
     * receive the value, and the trigger check is then run once on the first pool in slot 1.
     */
    public static void setLevel(short w, SceneData n) {
        if (w > 255)
            w = 255;

        if (w < 0)
            w = 0;

        n.pos = w;
        n.level = n.pos;
        for (int i = 0; i < 1; ++i) {
            Engine.checkTrigger(((ObjectPool[]) n.slots[1])[i].pos);
        }
    }

    /**
     * Walks both nodes up to their common ancestor, hiding every node on n's side and then showing
     * every node on n2's side on the way back out of the recursion. dir is the depth difference:
     * while it is negative only n climbs, while it is positive only n2 climbs, and at zero both
     * climb. For example, with dir 1, n2 first climbs one level, and then both climb together
     * until they meet.
     */
    public static void reparent(GameObject n, GameObject n2, int dir) {
        if (n == n2)
            return ;

        int next = dir;
        GameObject other = null;
        if (dir <= 0) {
            Engine.setVisibleFlag(false, n);
            GameObject parent = n = n.target;
            next = dir + 1;
            // When n's parent is n2 itself, n2 is shown here because the recursion stops at n ==
            // n2 without setting it.
            if (parent == n2)
                Engine.setVisibleFlag(true, n2);
        }
        if (dir >= 0) {
            other = n2;
            n2 = n2.target;
            next--;
        }
        reparent(n, n2, next);
        if (other != null)
            Engine.setVisibleFlag(true, other);
    }

    /**
     * The buffer's mode mirrors whether the cache has type 1, and the animation is then restarted
     * from that buffer.
     */
    public static void updateFlag(GameObject n) {
        if (n.cache.type == 1)
            n.buffer.mode = 1;
        else
            n.buffer.mode = 0;
        setAnimation(n.buffer);
    }

    /**
     * Looks up the actor's slot 31 table at this node's int field 1 and compares the entry with
     * value.
     */
    public static boolean hasMappedValue(int value, SceneData n) {
        SceneData actor = (SceneData) Engine.getRootNode().store.slots[6];
        int index = Engine.getInt0(1, n);
        if (((int[]) actor.slots[31])[index] == value)
            return true;
        return false;
    }

    /**
     * Compares the entry with the actor's active slot rather than with a given value.
     */
    private static boolean isCurrentMapped(SceneData n) {
        SceneData actor = (SceneData) Engine.getRootNode().store.slots[6];
        int index = Engine.getInt0(1, n);
        if (((int[]) actor.slots[31])[index] == getActiveSlot(actor))
            return true;
        return false;
    }

    /**
     * Ensures room for count * 3 ints, never shrinking below the value from getCapacity. The array
     * is reallocated only when growing, and by at least text.growth: with capacity 10, growth 8
     * and count 5, needed is 15, and since 15 - 10 < 8 the array becomes 18 long while size
     * becomes 15. Only the first size ints are copied.
     */
    public static void resize(Grid text, int count) {
        int length = getCapacity(text);
        int needed = count * 3;
        if (length <= needed)
            length = needed;

        int newSize = length;
        int allocSize = length;
        int capacity = getCapacity(text);
        if (capacity < length) {
            if (length - capacity < text.growth)
                allocSize = capacity + text.growth;

            int[] grown = new int[allocSize];
            for (int i = 0; i < text.size; i++) {
                grown[i] = text.ints[i];
            }
            text.ints = grown;
        }
        text.size = newSize;
    }

    /**
     * Acts only on locked nodes. Key -127 is sent when the ready state changes, and key -124
     * carries had whenever paused and in are both true.
     */
    private static void notifyFocus(boolean paused, boolean in, boolean had, GameObject n) {
        if (n.locked) {
            if (paused != n.ready) {
                n.ready = paused;
                handleKeyEvent(n, -127, paused ? 1 : 0, n);
            }
            if (paused && in) {
                handleKeyEvent(n, -124, had ? 1 : 0, n);
            }
        }
    }

    private static void handleKeyEvent(GameObject source, int key, int value, GameObject n) {
        Engine.handleKeyEvent(source, key, value, n);
    }

    /**
     * An entry of -1 in the actor's slot 31 table means the node is unmapped.
     */
    public static boolean isMapped(SceneData n) {
        SceneData actor = (SceneData) Engine.getRootNode().store.slots[6];
        int index = Engine.getInt0(1, n);
        if (((int[]) actor.slots[31])[index] == -1)
            return false;
        return true;
    }

    /**
     * Folds ASCII A-Z only, e.g. 'Q' (81) becomes 81 - 65 + 97 = 113 ('q'). Other characters are
     * left unchanged, and the loop stops at Engine.textLength.
     */
    private static void toLowerCase(Grid text) {
        int length = Engine.textLength(text.shorts);
        for (int i = 0; i < length; i++) {
            short ch = text.shorts[i];
            if (ch >= 65 && ch <= 90)
                text.shorts[i] = (short) (ch - 65 + 97);
        }
    }

    /**
     * Intersects the requested rectangle with the context's rectangle and both clips to and fills
     * that intersection. For example, with the context at x 0 and width 100, a fill at x -10 with
     * width 50 becomes x 0 with width 40.
     */
    public static void fillClipped(short x, short y, short width, short height, DrawContext ctx) {
        int right = ctx.x + ctx.width;
        int fillRight = x + width;
        int bottom = ctx.y + ctx.height;
        int fillBottom = y + height;
        if (ctx.x > x)
            x = ctx.x;

        if (ctx.y > y)
            y = ctx.y;

        if (right < fillRight)
            fillRight = right;

        if (bottom < fillBottom)
            fillBottom = bottom;

        Graphics graphics = ctx.graphics;
        short w = (short) (fillRight - x);
        short h = (short) (fillBottom - y);
        graphics.setClip(x, y, w, h);
        ctx.graphics.fillRect(x, y, w, h);
    }

    // two-thread spin lock, re-entrant through the per-thread counters
    public static void enterLock() {
        // The calling thread picks its own counter slot and the other thread's slot, so exactly
        // two threads can take part.
        Thread thread = Thread.currentThread();
        int self;
        if (thread == mainApp.thread)
            self = 1;
        else
            self = 0;

        // A thread already holding the lock just deepens its count. A new entry marks its
        // interest, then yields the turn and sleeps in 10 ms steps until the other thread is not
        // holding the lock or has handed the turn back.
        if (counters[self] <= 0) {
            int other;
            if (thread == mainApp.thread)
                other = 0;
            else
                other = 1;

            counters[self] = 1;
            lockTurn = other;
            while (counters[other] > 0 && lockTurn != self) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
            }
            return ;
        }
        counters[self]++;
    }

    /**
     * The outer lock spans the level reset, the trigger check and the playing state. The nested
     * enterLock is re-entrant, so it only raises this thread's count around the stop and reset.
     */
    public static void resetPlayback(boolean rewind, SceneData n) {
        enterLock();
        if (rewind)
            n.level = 0;

        SceneData player = (SceneData) n.slots[0];
        enterLock();
        stopPlayer(player);
        Engine.resetPlayer(player);
        Engine.exitLock();
        Engine.checkTrigger(n);
        Engine.setPlaying(n.flag != 0, n);
        Engine.exitLock();
    }

    /**
     * Returns the actor's slot 31 entry without the -1 check that isMapped makes.
     */
    public static int getMappedValue(SceneData n) {
        SceneData actor = (SceneData) Engine.getRootNode().store.slots[6];
        int index = Engine.getInt0(1, n);
        return ((int[]) actor.slots[31])[index];
    }

    /**
     * Standard reflected CRC-32 with polynomial 0xEDB88320, an initial value of all ones and a
     * final inversion. For example, the bytes of "123456789" give 0xCBF43926. The 256-entry table
     * is rebuilt on every call.
     */
    private static long crc32(byte[] buffer, int bufoffset, int bufsize) {
        long[] crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long crci = i;
            for (int j = 0; j < 8; j++) {
                if ((crci & 1L) != 0L)
                    crci = 0xedb88320L ^ crci >> 1;
                else
                    crci >>= 1;
            }
            crcTable[i] = crci;
        }

        long crc = 4294967295L;
        for (int i = bufoffset; i < bufsize + bufoffset; i++) {
            // Masking with 0xff drops the sign extension of negative bytes before the table
            // lookup.
            crc = crcTable[(int) (crc ^ buffer[i]) & 0xff] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    private static boolean isWithinRange(int x, int y, SceneData n) {
        SceneData area = (SceneData) n.slots[11];
        // The radius shrinks by a random share of 30: if randomBelow returns 50, the limit is 30 -
        // 15 = 15.
        int limit = 30 - 30 * randomBelow(100) / 100;
        if (Engine.distanceTo(x, y, area) < limit)
            return true;
        return false;
    }

    /**
     * Always passes first as true, so space selects the offset at glyph index 2.
     */
    public static int measureWidth(short ch, boolean bold, boolean space, ObjectPool n) {
        return computeMetric(n.asset, ch, bold, space, true, n.data);
    }

    /**
     * values must hold at least count entries. Field 0 gets the count, and the array in slot 1 is
     * freshly allocated.
     */
    private static void initIntTable(int first, int[] values, int count, int third, SceneData n) {
        Engine.setInt2(1, first, n);
        n.slots[1] = new int[count];
        Engine.setInt2(0, count, n);
        Engine.setInt2(2, third, n);
        for (int i = 0; i < count; i++) {
            ((int[]) n.slots[1])[i] = values[i];
        }
    }

    /**
     * Returns false without taking the lock when there is no player record or Player object.
     */
    public static boolean isPlaying(SceneData n) {
        SceneData player = (SceneData) n.slots[0];
        if (player != null && (Player) player.slots[2] != null) {
            enterLock();
            boolean playing;
            // 400 is the player's started state
            if (player != null && Engine.getPlayerState(player) == 400)
                playing = true;
            else
                playing = false;
            Engine.exitLock();
            return playing;
        }
        return false;
    }

    public static void setPos(short pos, SceneData n) {
        if (n.dataByte != 47) {
            n.pos = pos;
            return ;
        }
        // Records with dataByte 47 forward to the record in slot 10 of the root node's store,
        // recursively.
        setPos(pos, (SceneData) Engine.getRootNode().store.slots[10]);
    }

    /**
     * Counts matches in row getShortField(2) of the 2D table in slot 36, scanning only as many
     * entries as slot 22 records for that row.
     */
    private static int countMatches(short value, SceneData n) {
        int count = 0;
        for (int i = 0; i < ((int[]) n.slots[22])[(byte) getShortField(2, n)]; i++) {
            if (((int[][]) n.slots[36])[(byte) getShortField(2, n)][i] == value)
                count++;
        }
        return count;
    }

    /**
     * The table header gives header size at index 0, entry count at index 1 and bytes per entry at
     * index 2, and data starts at short 7 + header. The row offset is computed in bytes and is
     * converted to a short index only for 2-byte entries.
     */
    public static void readRow(int row, int[] out, int offset, short[] table) {
        short header = table[0];
        short bytesPer = table[2];
        short count = table[1];
        int base = 7 + header;
        int pos = Engine.rowIndex(row, table) * bytesPer * count;
        if (bytesPer > 1)
            pos = (pos >> 1) + base;

        for (int i = 0; i < count; i++) {
            short value;
            // single-byte entries are packed two per short, high byte first
            if (bytesPer == 2)
                value = table[pos];
            else
                value = (byte) (table[base + (pos >> 1)] >> ((~pos & 1) << 3));
            pos++;
            out[i + offset] = value;
        }
    }

    /**
     * Each glyph owns 8 shorts in offsets. Slot 65535 yields 0, otherwise the metric is the entry
     * at index 2 (space and first) or index 6, plus the entry at index 4 unless bold.
     */
    private static int computeMetric(Asset asset, short ch, boolean bold, boolean space, boolean first, SceneData data) {
        short[] offsets = asset.offsets;
        int slot = Engine.glyphSlot(Engine.charIndex(ch, data), data);
        int metric;
        if (slot == 65535) {
            metric = 0;
        } else {
            int base = slot << 3;
            if (space && first)
                metric = offsets[base + 2];
            else
                metric = offsets[base + 6];

            if (!bold)
                metric += offsets[base + 4];
        }
        return metric;
    }

    /**
     * Records with dataByte 47 read from the same forwarded record that setPos writes.
     */
    private static short getPos(SceneData n) {
        if (n.dataByte != 47)
            return n.pos;
        return getPos((SceneData) Engine.getRootNode().store.slots[10]);
    }

    public static void attachBoth(SceneData n, SceneData pair) {
        Engine.attachFirst(n, (SceneData) pair.slots[0]);
        Engine.attachSecond(n, (SceneData) pair.slots[1]);
    }

    /**
     * Digits are written backwards from index 14 with a 0 terminator at index 15, and the
     * terminator is appended too. For example, -42 fills index 14 with '2', 13 with '4' and 12
     * with '-', then appends 4 shorts from index 12.
     */
    public static void appendInt(int value, Grid text) {
        short[] digits = new short[16];
        int rest = value;
        boolean negative = false;
        if (value < 0) {
            negative = true;
            rest = -value;
        }
        int pos = 15;
        digits[15] = 0;
        do {
            pos--;
            digits[pos] = (short) (48 + rest % 10);
            rest /= 10;
        } while (rest != 0);
        if (negative) {
            pos--;
            digits[pos] = 45;
        }
        Engine.appendChars(digits, pos, 16 - pos, text);
    }

    /**
     * Climbs through slot 0 until it reaches a record with dataByte 38, then sets the global
     * settings flag, and reapplies settings only when enabling.
     */
    public static void setSettingsFlag(boolean in, SceneData n) {
        if (n.dataByte != 38) {
            setSettingsFlag(in, (SceneData) n.slots[0]);
            return ;
        }
        Engine.getSettings().flag = (short) (in ? 1 : 0);
        if (in)
            Engine.applySettings(Engine.getSettings());
    }

    /**
     * Sends key -125 only for locked nodes whose paused state actually changes.
     */
    public static void setSelected(boolean in, GameObject n) {
        if (n.locked && in != n.paused) {
            n.paused = in;
            handleKeyEvent(n, -125, in ? 1 : 0, n);
        }
    }

    /**
     * Compares lengths by Engine.textLength first, so shorts past the text length are never
     * compared.
     */
    public static boolean textEquals(Grid first, Grid second) {
        int length = Engine.textLength(second.shorts);
        if (Engine.textLength(first.shorts) != length)
            return false;

        short[] chars = first.shorts;
        for (int i = 0; i < length; i++) {
            if (second.shorts[i] != chars[i])
                return false;
        }
        return true;
    }

    private static boolean isEntryEnabled() {
        return getEntry(2, (SceneData) Engine.getRootNode().store.slots[3]).pos != 0;
    }

    /**
     * Writes at the cursor in int field 1 and always advances it, but sets the dirty flag only
     * when the stored byte changes.
     */
    private static void writeByte(byte value, SceneData n) {
        int pos = Engine.getInt0(1, n);
        if (((byte[]) n.slots[1])[pos] != value) {
            ((byte[]) n.slots[1])[pos] = value;
            n.flag = 1;
        }
        Engine.setInt2(1, pos + 1, n);
    }

    /**
     * The handle is released before its pool slot is cleared, using the same position for both.
     */
    public static void resetHandler(SceneData obJ) {
        Engine.releaseHandle(((ObjectPool) obJ.slots[0]).pos);
        Engine.setSlot((ObjectPool) null, ((ObjectPool) obJ.slots[0]).pos);
    }

    public static void updateIfChanged(GameObject n) {
        if (n.type != 12)
            return ;

        // Only type-12 nodes that are paused and whose selected index differs from the shown one
        // are redrawn.
        if (n.paused && n.selectedIndex != n.shownIndex)
            Engine.redraw(n);
    }

    /**
     * The computed position goes into a two-element array: index 0 is passed as x and index 1 as y
     * to move the target.
     */
    public static void alignTo(GameObject n, boolean in, GameObject target) {
        short[] pos = new short[2];
        Engine.computePosition(pos, n, in, target);
        Engine.moveTo(pos[0], pos[1], target);
    }

    /**
     * Creates the holder on first use in slot 5 of currentState, so currentState must be set
     * before any call.
     */
    public static SceneData getStateHolder() {
        if ((SceneData) currentState.slots[5] == null)
            currentState.slots[5] = new SceneData(28);

        return (SceneData) currentState.slots[5];
    }

    /**
     * Returns the first non-null item among the first count whose name in slot 1 equals name, or
     * null.
     */
    private static SceneData findByName(SceneData[] items, int count, Grid name, SceneData n) {
        for (int i = 0; i < count; i++) {
            SceneData item = items[i];
            if (item != null && textEquals(name, (Grid) item.slots[1]))
                return item;
        }
        return null;
    }

    /**
     * Compares length shorts of chars from offset against the start of the name in slot 1; a
     * length of zero matches.
     */
    public static boolean matchesRange(short[] chars, int offset, int length, SceneData n) {
        short[] name = ((Grid) n.slots[1]).shorts;
        for (int i = 0; i < length; i++) {
            if (chars[i + offset] != name[i])
                return false;
        }
        return true;
    }

    /**
     * Records with dataByte 48 delegate to slot 0 until a record with an array in slot 1 is found.
     */
    private static SceneData getEntry(int index, SceneData n) {
        if (n.dataByte != 48)
            return ((SceneData[]) n.slots[1])[index];
        return getEntry(index, (SceneData) n.slots[0]);
    }

    private static void applyFrameSize(GameObject n) {
        // Frame data also uses 8 shorts per frame, with width at index 6 and height at index 7;
        // frame 2 reads entries 22 and 23.
        short[] offsets = n.asset.offsets;
        int frame = n.frameIndex;
        int index = (frame << 3) + 6;
        short height = offsets[(frame << 3) + 7];
        Engine.setSize(n.asset.offsets[index], height, n);
    }

    // writing replaces the whole store; reading returns its last record
    private static byte[] accessRecord(Grid filename, byte[] bytes, int length, boolean del) {
        String strfilename = Engine.toBuffer(filename);
        RecordStore recordStore = null;
        // Deleting first means a write always leaves a single fresh record; a missing store is
        // ignored.
        if (del) {
            try {
                RecordStore.deleteRecordStore(strfilename);
            } catch (Exception e) {
            }
        }
        try {
            recordStore = RecordStore.openRecordStore(strfilename, del);
            if (del) {
                // A length of -1 stores the whole array.
                if (length == -1)
                    length = bytes.length;

                recordStore.addRecord(bytes, 0, length);
            } else {
                // Record IDs increase from the last add, so one below the next ID is the newest
                // record.
                bytes = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            }
        } catch (Exception e) {
            // A failed write returns null, while a failed read returns the passed bytes unchanged.
            if (del)
                bytes = null;
        }
        try {
            if (recordStore != null)
                recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return bytes;
    }

    /**
     * Lazily creates the two-slot context in slot 1 of currentState.
     */
    public static SceneData getDisplayContext() {
        SceneData xnw = currentState;
        if ((SceneData) xnw.slots[1] == null)
            xnw.slots[1] = new SceneData(2);

        return (SceneData) xnw.slots[1];
    }

    /**
     * True only when there is no record in slot 0 and either Engine reports something pending or
     * slot 3 is set.
     */
    public static boolean isIdle(SceneData n) {
        if ((SceneData) n.slots[0] == null && (Engine.hasPending(n) || (SceneData) n.slots[3] != null))
            return true;
        return false;
    }

    public static byte[] readBytes(int length, SceneData n) {
        byte[] bytes = new byte[length];
        readInto(bytes, 0, length, (SceneData) n.slots[2]);
        return bytes;
    }

    public static void setNames(Grid first, Grid second, boolean in, SceneData n) {
        Grid firstCopy = new Grid(first, 1);
        n.slots[2] = firstCopy;
        Grid secondCopy = new Grid(second, 1);
        n.slots[1] = secondCopy;
        n.flag = (short) (in ? 1 : 0);
    }

    public static boolean isChildFlagged(int index, SceneData n) {
        SceneData child = findChild(index, (SceneData) n.slots[2]);
        if (child == null)
            return false;
        return child.flag != 0;
    }

    /**
     * header must be at least 41 + source.length bytes long, and only its first 33 bytes are kept
     * as given. Bytes 33 to 36 get source.length - 4 in big-endian order, with the top two bytes
     * zero, so only lengths up to 65535 are encoded; Engine.writeUtf16 writes the two characters
     * at 37, and source follows at 41. The whole header array is then decoded as the image, whose
     * width and height are stored in dest.
     */
    public static void loadImage(byte[] header, byte[] source, Layer dest) {
        int png_length = source.length - 4;
        header[33] = 0;
        header[34] = 0;
        header[35] = (byte) (png_length >>> 8);
        header[36] = (byte) (png_length & 0xFF);

        Engine.writeUtf16("\u504c\u5445", header, 37);
        System.arraycopy(source, 0, header, 41, source.length);

        Image image = Image.createImage(header, 0, header.length);

        dest.offsetX   = (short) image.getWidth();
        dest.clipHeight   = (short) image.getHeight();

        dest.image       = image;
    }

    /**
     * Any nonzero index turns the highlight on; the index is narrowed through byte, so 200 is
     * stored as -56.
     */
    public static void setSelection(int index, SceneData n) {
        boolean selected;
        if (index != 0)
            selected = true;
        else
            selected = false;
        Engine.setHighlight(selected, n);
        ((GameObject) n.slots[0]).selectedIndex = (short) (byte) index;
    }

    /**
     * Only nodes of type 11 keep observers, and a node already in the chain is not added again.
     */
    public static void addObserver(GameObject n, GameObject sel) {
        if (sel.type != 11)
            return ;

        if (!Engine.isInChain(n, sel))
            sel.events.addElement(n);
    }

    /**
     * Disables the first getInt0(0) records in slot 1 and resets the cursor in int field 1 to 0.
     */
    public static void disableAll(SceneData n) {
        for (int i = 0; i < Engine.getInt0(0, n); i++) {
            Engine.setEnabledFlag(false, ((SceneData[]) n.slots[1])[i]);
        }
        Engine.setInt2(1, 0, n);
    }

    /**
     * Scans only the first four owner entries and clears just the first match, under the lock.
     */
    public static void removeFrom(SceneData item, SceneData owner) {
        enterLock();
        for (int i = 0; i < 4; i++) {
            if (((SceneData[]) owner.slots[1])[i] == item) {
                ((SceneData[]) owner.slots[1])[i] = null;
                break;
            }
        }
        Engine.exitLock();
    }

    public static boolean hasCount(int index, SceneData n) {
        if (computeIndex(((int[]) n.slots[2])[computeIndex(index, 32767, 0)], 65535, 0) > 0)
            return true;
        return false;
    }

    public static void initRange(int start, int end, int value10, int value8, int value9, SceneData n) {
        setBounds(start, end, n);
        Engine.setInt2(10, value10, n);
        Engine.setInt2(8, value8, n);
        Engine.setInt2(9, value9, n);
    }

    public static GameObject getNode(SceneData n) {
        // Records with dataByte 42 keep their node in slot 12 instead of slot 2.
        if (n.dataByte != 42)
            return (GameObject) n.slots[2];
        return (GameObject) n.slots[12];
    }

    /**
     * Marks three entries of slot 21 and two of slot 25 as -1.
     */
    public static void resetTables(SceneData n) {
        for (int i = 0; i < 3; ++i) {
            ((int[]) n.slots[21])[i] = -1;
        }
        for (int i = 0; i < 2; ++i) {
            ((int[]) n.slots[25])[i] = -1;
        }
    }

    /**
     * The child is released only when it is loaded or still pending, but the slot and the count in
     * int field 1 are cleared in either case.
     */
    public static void releaseChild(SceneData n) {
        SceneData child = (SceneData) n.slots[1];
        if (child != null) {
            if (isLoaded(child) || Engine.hasPending(child))
                Engine.releaseActor(child);
            n.slots[1] = null;
        }
        Engine.setInt2(1, 0, n);
    }

    private static void setLink(SceneData link, SceneData n) {
        if (n.dataByte != 34) {
            n.slots[1] = link;
            return ;
        }
        n.slots[1] = link;
    }

    /**
     * A start at or past the end gives an empty Grid. A negative or oversized count is clamped, so
     * with length 10, start 7 and count 5 the copy has 3 shorts.
     */
    private static Grid substring(int start, int count, Grid text) {
        int length = Engine.textLength(text.shorts);
        if (start >= length)
            return new Grid(1);

        int remaining = length - start;
        if (count < 0 || count > remaining)
            count = remaining;

        return new Grid(text, start, count, 1);
    }

    // exact match first, else the last code matching in the low 12 bits
    private static short matchCode(short code) {
        // Falls back to 1 when nothing matches. For example, 0x1005 returns 0x2005 when that is
        // the last listed code with low bits 0x005 and there is no exact match.
        short fallback = 1;
        for (int i = 0; i < 5; i++) {
            if (code == codes[i])
                return codes[i];

            if ((code & 0xfff) == (codes[i] & 0xfff))
                fallback = codes[i];
        }
        return fallback;
    }

    /**
     * Type-97 records return their flag. Others pass int field 1 with mask 0xFF0000 and 16 to
     * computeIndex.
     */
    public static short getRedComponent(SceneData n) {
        if (n.dataByte != 97)
            return (short) computeIndex(Engine.getInt0(1, n), 16711680, 16);
        return n.flag;
    }

    /**
     * Applies the four states in a fixed order; the pause flag is global rather than per record.
     */
    public static void setFlags(boolean visible, boolean sound, boolean paused, boolean loop, SceneData n) {
        setVisibleState(visible, n);
        setSoundState(sound, n);
        Engine.setPaused(paused);
        setLoopState(loop, n);
    }

    /**
     * Adds each ancestor's column, less that ancestor's scroll offset. For example, a child at
     * column 5 under a root parent at column 10 with scrollX 4 gives 11.
     */
    public static short getAbsoluteColumn(GameObject n) {
        GameObject parent = n.target;
        if (parent == null)
            return n.column;
        return (short) (n.column + getAbsoluteColumn(parent) - parent.scrollX);
    }

    /**
     * Checks the first getShortField(7) entries of slot 28; a count of zero returns true.
     */
    public static boolean isEmpty(SceneData n) {
        boolean empty = true;
        for (int i = 0; i < (byte) getShortField(7, n); i++) {
            if (((int[]) n.slots[28])[i] != 0)
                empty = false;
        }
        return empty;
    }

    /**
     * Applies the level to the record in slot 10 of the root node's store.
     */
    public static void setRootLevel(short level) {
        Engine.applyLevel(level, (SceneData) Engine.getRootNode().store.slots[10]);
    }

    // an index of -1 takes the next object and advances the cursor
    public static Object nextObject(int index, SceneData n) {
        // Reads the cursor before advancing it, so successive calls with -1 return elements 0, 1,
        // 2 and so on.
        if (index == -1) {
            int current = Engine.getInt0(1, n);
            Engine.setInt2(1, current + 1, n);
            index = current;
        }
        return ((Object[]) n.slots[4])[index];
    }
}
