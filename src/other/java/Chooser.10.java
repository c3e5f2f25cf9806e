/*
 * Static helpers shared across the program, operating on a widget tree reached through Core.root()
 * and on generic Entity records that keep a type byte, a slots array and numbered short or int
 * fields read through getShort and getInt. Many helpers locate their data through fixed slots of
 * the root widget's data entity, for example slot 3 for settings, 5 for item creation, 6 for the
 * board and 11 for a flag, so each assumes those slots are filled. Widget helpers change
 * selection, focus, visibility and bounds, and raise events with dispatch. The remaining methods
 * cover zero-terminated byte strings, a seeded random generator, a CRC-32, RecordStore persistence
 * and audio stop.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Chooser {
    public static byte[] buffer;
    public static boolean enabled = true;
    public static GameCanvas canvas;
    public static risk game;
    public static Object handle;
    public static byte[] data;
    public static int[] values;
    public static short[] table;
    public static Style style;
    public static Widget focus;
    public static risk savedGame;
    public static byte[] scratch;
    public static short count;
    public static int counter;
    /**
     * Holds the random seed in int field 0 (see nextRandom) and the lazily created cache in slot 4
     * (see getCache).
     */
    public static Entity globals;

    // Follows the selection of containers (kind 11) and the delegate of marked kind-2 widgets.
    public static Widget resolveFocus(Widget widget) {
        byte kind = widget.kind;
        if (kind != 11) {
            if (kind != 2) {
                return widget;
            }
            if (widget.marked && widget.delegate != null) {
                widget = widget.delegate;
            }
            return widget;
        }
        // A selection of -1 means no child is selected, so the container is returned as is;
        // otherwise the recursion follows nested containers down to the deepest selected leaf.
        if (widget.selection != -1) {
            widget = resolveFocus(widget.children[widget.selection]);
        }
        return widget;
    }

    public static void setVisible(boolean visible, Widget widget) {
        // Assigning the same visibility again does nothing, so the root's marked flag is only set
        // on a real change.
        if (widget.visible != visible) {
            widget.visible = visible;
            if (widget.kind == 16 && widget.visible && widget.active) {
                Core.root().marked = true;
            }
            Core.root().marked = true;
        }
    }

    public static void syncActive(Entity entity) {
        Entity settings = (Entity) Core.root().data.slots[3];
        // Field 4 is read as a short and cut to a byte; entities whose value is 0 or 2 keep their
        // current active state.
        if ((byte) getShort(4, entity) != 0 && (byte) getShort(4, entity) != 2) {
            setActive(Core.getBool(2, (Entity) settings.slots[0]), entity);
        }
    }

    /**
     * Type 92 takes 4 bytes plus the length in field 0; type 80 takes an 8-byte header plus the
     * sizes of its field-0 children in slot 1, counted recursively; other types keep their size in
     * field 1. Two type-92 children of length 3 and 5 under a type-80 entity give 8 + 7 + 9 = 24.
     */
    public static int byteSize(Entity entity) {
        byte type = entity.type;
        if (type != 92) {
            if (type != 80) {
                return getInt(1, entity);
            }
            int size = 8;
            for (int i = 0; i < getInt(0, entity); i++) {
                size += byteSize(((Entity[]) entity.slots[1])[i]);
            }
            return size;
        }
        return 4 + getInt(0, entity);
    }

    private static void nudge(Entity entity) {
        // Field 8 acts as a span and field 9 as a step. With a span of 100 and a step of 4, an
        // offset of 30 becomes 34 and moves by +1, while an offset of 50 or more drops by 4 and
        // moves by -1.
        if (entity.offset < getShort(8, entity) / 2) {
            entity.offset += getShort(9, entity);
            move(0, 1, entity);
            return;
        }
        entity.offset -= getShort(9, entity);
        move(0, -1, entity);
    }

    public static void select(int index, boolean scroll, boolean notify, boolean pressed, Widget widget) {
        int previous = widget.selection;
        widget.selection = index;
        // The old child is unfocused only when it was a real selection that differs from the new
        // one. The index itself is not range checked, so it must be a valid child index.
        if (previous >= 0 && previous != index) {
            Core.setFocused(false, false, widget.children[previous]);
        }
        Widget child = widget.children[index];
        Core.focus(child, false, widget.scope);
        setSelected(true, notify, pressed, child);
        Core.invalidate(widget);
        if (scroll) {
            Core.scrollTo(child, Core.root());
        }
        // lastSelection is written only after all focus, selection and scroll work, so it ends up
        // holding the index just applied.
        widget.lastSelection = widget.selection;
    }

    public static Entity createItem(int id) {
        return Core.create(id, Core.context(), 0, (Entity) Core.root().data.slots[5]);
    }

    private static void setHeld(boolean held, Entity entity) {
        Entity session = Core.session();
        // The session value mirrors the held flag as 0 or 1; Core.release runs only when the flag
        // changes to not held, never on repeated calls.
        if (session.value != (held ? 1 : 0)) {
            session.value = (short) (held ? 1 : 0);
            if (!held) {
                Core.release(session);
            }
        }
    }

    private static void activate(Widget widget) {
        // A nonzero value in data slot 9 blocks activation entirely.
        if (((Entity) widget.data.slots[9]).value != 0) {
            return;
        }
        Core.open(widget);
        Widget root = Core.root();
        // The listener receives event -115 only on the first activation, because the root's
        // flagged bit is set afterwards; game is launched every time.
        if (!root.flagged) {
            Widget listener = root.listener;
            if (listener != null) {
                dispatch(listener, -115, -1, listener);
            }
            root.flagged = true;
        }
        launch(game);
    }

    // Character class flags used for text layout: blanks, line breaks, digits, letters and symbols.
    public static int charClass(byte ch) {
        // The unsigned code is used for the range tests, so a byte such as -64 becomes 192 and
        // falls in the 192 to 255 band. For example 'A' (65) gives 644, '5' gives 1156, '@' gives
        // 2180, and a tab gives 14 just like the zero byte.
        int code = ch & 0xff;
        int result;
        if (ch == 0) {
            result = 14;
        } else if (ch != 32 && ch != 9) {
            if (ch != 13 && ch != 10 && ch != 13) {
                if (ch == 13) {
                    result = 30;
                } else if (code <= 47) {
                    result = 2180;
                } else if (code <= 57) {
                    result = 1156;
                } else if (code <= 64) {
                    result = 2180;
                } else if (code <= 90) {
                    result = 644;
                } else if (code <= 96) {
                    result = 2180;
                } else if (code <= 122) {
                    result = 644;
                } else if (code <= 191) {
                    result = 2180;
                } else if (code <= 255) {
                    result = 644;
                } else {
                    result = 2180;
                }
            } else {
                result = 30;
            }
        } else {
            result = 14;
        }
        return result;
    }

    private static void nudgeCentered(Entity entity) {
        // Uses the same threshold and step as nudge, but always calls move with a zero direction
        // after changing the offset.
        if (entity.offset < getShort(8, entity) / 2) {
            entity.offset += getShort(9, entity);
        } else {
            entity.offset -= getShort(9, entity);
        }
        move(0, 0, entity);
    }

    private static void setLevel(short level, Entity entity) {
        // Clamps the level to 0..255 before storing it, so 300 is stored as 255 and -5 as 0;
        // current is set to match, and the first layer's entity is re-applied.
        if (level > 255) {
            level = 255;
        }
        if (level < 0) {
            level = 0;
        }
        entity.level = level;
        entity.current = entity.level;
        for (int i = 0; i < 1; i++) {
            apply(((Layer[]) entity.slots[1])[i].entity);
        }
    }

    /**
     * depth is how many levels to lies below from. A positive depth climbs from to, a negative
     * depth collapses from and climbs from it, and zero climbs both until they meet, when the from
     * == to check ends the recursion.
     */
    public static void moveFocus(Widget from, Widget to, int depth) {
        if (from == to) {
            return;
        }
        int remaining = depth;
        Widget pending = null;
        if (depth <= 0) {
            setExpanded(false, from);
            Widget parent = from = from.parent;
            remaining = depth + 1;
            if (parent == to) {
                setExpanded(true, to);
            }
        }
        if (depth >= 0) {
            pending = to;
            to = to.parent;
            remaining--;
        }
        moveFocus(from, to, remaining);
        // Expansion runs after the recursive call returns, so ancestors are expanded before their
        // descendants along the path to the target.
        if (pending != null) {
            setExpanded(true, pending);
        }
    }

    public static void updateIndicator(Widget widget) {
        if (widget.model.state == 1) {
            widget.indicator.current = 1;
        } else {
            widget.indicator.current = 0;
        }
        redraw(widget.indicator);
    }

    // Appends a zero-terminated byte string, growing the buffer in 16-byte steps.
    private static ByteString append(byte[] suffix, ByteString text) {
        int length = Core.length(text.bytes);
        int extra = Core.length(suffix);
        int total = length + extra;
        if (total + 1 > Core.capacity(text)) {
            byte[] old = text.bytes;
            // Sizes round up to a whole number of 16-byte blocks that is always larger than total
            // + 1: a total of 20 gives ((21 >> 4) + 1) << 4 = 32, and a total of 15 also gives 32.
            text.bytes = new byte[(total + 1 >> 4) + 1 << 4];
            byte[] grown = text.bytes;
            int i = 0;
            while (true) {
                // Copies the old contents up to and including the terminating zero; bytes after
                // the terminator are not carried over.
                byte ch = old[i];
                grown[i] = ch;
                if (ch == 0) {
                    break;
                }
                i++;
            }
        }
        // extra + 1 bytes are written at position length, one more than Core.length reported, so
        // that the suffix's terminating zero comes along.
        Core.copy(text.bytes, suffix, length, 0, extra + 1);
        return text;
    }

    private static void attach(Entity entity) {
        if (entity.slots[3] != null) {
            Core.attach((Widget) entity.slots[2], (Widget) entity.slots[3]);
        }
        // The widget in slot 2 is attached to slot 3 only when slot 3 is set, and shown only when
        // int field 4 is nonzero.
        if (getInt(4, entity) != 0) {
            Core.show((Widget) entity.slots[2]);
        }
    }

    public static void bind(Entity first, Entity second, Entity target) {
        Core.scrollTo(Core.root(), Core.root());
        // Slot 0 is cleared while the two new entities are placed in slots 1 and 3.
        target.slots[1] = first;
        target.slots[3] = second;
        target.slots[0] = null;
        Core.show((Widget) target.slots[4]);
    }

    public static boolean isCurrent(Entity entity) {
        Entity board = (Entity) Core.root().data.slots[6];
        int index = getInt(1, entity);
        // Board slot 31 is indexed by this entity's field 1 and compared with the board's current
        // id.
        if (((int[]) board.slots[31])[index] == Core.currentId(board)) {
            return true;
        }
        return false;
    }

    public static boolean isComplete(Entity entity) {
        int expected = Core.getCount(10, ((Widget) entity.slots[12]).model);
        int filled = 0;
        // Scans all 42 board entries, counting those not equal to -1. It returns true only when
        // that count equals the expected count from the model, so 10 filled entries against an
        // expected 10 is complete.
        for (int i = 0; i < 42; i++) {
            if (((int[]) entity.slots[31])[i] != -1) {
                filled++;
            }
        }
        if (filled == expected) {
            return true;
        }
        return false;
    }

    public static void setSelected(boolean selected, boolean notify, boolean pressed, Widget widget) {
        // Unmarked widgets ignore the call. Event -127 is sent only when the selected state really
        // changes, while event -124 (carrying 1 if pressed) is sent on every notifying select,
        // even when the widget was already selected.
        if (widget.marked) {
            if (selected != widget.selected) {
                widget.selected = selected;
                int flag;
                if (selected) {
                    flag = 1;
                } else {
                    flag = 0;
                }
                dispatch(widget, -127, flag, widget);
            }
            if (selected && notify) {
                int flag;
                if (pressed) {
                    flag = 1;
                } else {
                    flag = 0;
                }
                dispatch(widget, -124, flag, widget);
            }
        }
    }

    public static void refreshPair(Entity entity) {
        Entity board = (Entity) Core.root().data.slots[6];
        int first = firstIndex(board);
        int second = secondIndex(board);
        // Updates the two entries of slot 10 picked by the board's first and second indices, then
        // finishes the entity once.
        update(((Entity[]) entity.slots[10])[first]);
        update(((Entity[]) entity.slots[10])[second]);
        finish(entity);
    }

    public static void toLowerCase(ByteString text) {
        int length = Core.length(text.bytes);
        for (int i = 0; i < length; i++) {
            byte ch = text.bytes[i];
            // Only ASCII A to Z change, for example 'Q' (81) becomes 'q' (113); bytes of 128 and
            // above are negative here and are left untouched.
            if (ch >= 65 && ch <= 90) {
                text.bytes[i] = (byte) (ch - 65 + 97);
            }
        }
    }

    public static Widget lastVisibleChild(Widget widget) {
        Widget[] children = widget.children;
        // Searches from the end for a visible child whose parent lies within the widget's scope;
        // if none qualifies, the last child is returned even when hidden, so childCount must be at
        // least 1.
        for (int i = widget.childCount - 1; i >= 0; i--) {
            if (children[i].visible && Core.isWithin(children[i].parent, widget.scope)) {
                return children[i];
            }
        }
        return widget.children[widget.childCount - 1];
    }

    // Linear congruential generator; the seed is kept in the global entity.
    public static int nextRandom(boolean small) {
        int seed = getInt(0, globals);
        int result;
        if (!small) {
            // seed is widened to long, so the full 64-bit product is kept and bits 32 to 62 form a
            // non-negative result; only the low 32 bits are stored as the next seed. A seed of 0
            // gives a result of 0 and stores 2531011.
            long next = seed * 214013L + 2531011L;
            result = (int) (next >> 32) & 0x7fffffff;
            Core.setInt(0, (int) next, globals);
        } else {
            // The int arithmetic wraps at 32 bits and bits 16 to 30 are returned, giving 0..32767.
            // A seed of 0 yields 2531011 >> 16 = 38 and stores 2531011.
            int next = seed * 214013 + 2531011;
            result = next >> 16 & 0x7fff;
            Core.setInt(0, next, globals);
        }
        return result;
    }

    public static void setCurrentVisible(boolean visible) {
        setVisible(visible, (Widget) getSlot(12, resolve((Entity) Core.root().data.slots[6])));
    }

    private static int currentValue(Entity entity) {
        Entity board = (Entity) Core.root().data.slots[6];
        int index = getInt(1, entity);
        return ((int[]) board.slots[31])[index];
    }

    // CRC-32 over a range of bytes.
    private static long crc32(byte[] bytes, int offset, int length) {
        // The 256-entry lookup table for the reflected polynomial is rebuilt on every call.
        long[] crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1L) != 0L) {
                    crc = 0xedb88320L ^ crc >> 1;
                } else {
                    crc >>= 1;
                }
            }
            crcTable[i] = crc;
        }
        long crc = 4294967295L;
        for (int i = offset; i < length + offset; i++) {
            // crc ^ bytes[i] sign-extends a negative byte, but the & 0xff keeps the table index
            // within 0..255.
            crc = crcTable[(int) (crc ^ bytes[i]) & 0xff] ^ crc >> 8;
        }
        // The result is an unsigned 32-bit value held in a long. A length of 0 returns 0, because
        // the initial all-ones value is XORed with all ones.
        return crc ^ 0xffffffffL;
    }

    public static void setValue(short value, Entity entity) {
        // Non-79 types pack the value into int field 1 through replaceBits with a shift of 16,
        // leaving the other bits of that field as they were.
        if (entity.type != 79) {
            Core.setInt(1, replaceBits(getInt(1, entity), value, 16711680, 16), entity);
            return;
        }
        // For type 79 the value is kept only if indexOfValue finds it; any unknown value falls
        // back to 6.
        if (indexOfValue(value, entity) != -1) {
            entity.value = value;
            return;
        }
        entity.value = 6;
    }

    public static boolean isNear(int x, int y, Entity entity) {
        Entity target = (Entity) entity.slots[11];
        // The threshold shrinks as the random draw grows: a draw of 0 gives 30 and a draw of 50
        // gives 15.
        int limit = 30 - 30 * Core.random(100) / 100;
        if (Core.distance(x, y, target) < limit) {
            return true;
        }
        return false;
    }

    public static void init(int first, int second, Entity entity) {
        // Fields 0 and 1 take the arguments, fields 2 and 3 start at 0, and slots 6 and 7 each
        // receive a new type-33 entity.
        Core.setInt(1, second, entity);
        Core.setInt(3, 0, entity);
        Core.setInt(0, first, entity);
        Core.setInt(2, 0, entity);
        Entity list = new Entity(33);
        entity.slots[7] = list;
        Entity other = new Entity(33);
        entity.slots[6] = other;
    }

    public static void stopPlayer(Entity entity) {
        // Every path ends with endAudio after beginAudio. An exception thrown by stop is
        // swallowed, and level becomes 1 only when stop returns normally.
        Core.beginAudio();
        try {
            if (!Core.isPlaying(entity)) {
                endAudio();
                return;
            }
            ((Player) ((Entity) entity.slots[0]).slots[2]).stop();
            entity.level = 1;
        } catch (Throwable e) {}
        endAudio();
    }

    public static Widget firstVisibleChild(Widget widget) {
        Widget[] children = widget.children;
        // Searches from the front with the same visibility and scope test as lastVisibleChild, and
        // falls back to the first child.
        for (int i = 0; i < widget.childCount; i++) {
            if (children[i].visible && Core.isWithin(children[i].parent, widget.scope)) {
                return children[i];
            }
        }
        return children[0];
    }

    public static void setBounds(short left, short top, short width, short height, Widget widget) {
        // The root is marked both before and after the bounds change and refresh.
        Core.root().marked = true;
        widget.left = left;
        widget.top = top;
        widget.width = width;
        widget.height = height;
        refresh(widget);
        Core.root().marked = true;
    }

    public static int countMatches(short value, Entity entity) {
        int matches = 0;
        // The byte in field 1 picks the row; only the first n entries of that row, with n taken
        // from slot 22, are compared with the value.
        for (int i = 0; i < ((int[]) entity.slots[22])[(byte) getShort(1, entity)]; i++) {
            if (((int[][]) entity.slots[35])[(byte) getShort(1, entity)][i] == value) {
                matches++;
            }
        }
        return matches;
    }

    public static ByteString getLabel(Entity entity) {
        byte type = entity.type;
        // Type 74 keeps its label in slot 3; all other types keep it in slot 2.
        if (type != 57) {
            if (type != 74) {
                return (ByteString) entity.slots[2];
            }
            return (ByteString) entity.slots[3];
        }
        return (ByteString) entity.slots[2];
    }

    public static void allocate(short type, int slotCount, int shortLength, int shortSlot, int intLength, int intSlot, int longLength, int longSlot, Entity entity) {
        entity.type = (byte) type;
        // A count or length of 0 leaves the existing slots array or slot untouched, so typed
        // arrays need either a nonzero slotCount or a slots array that already exists.
        if (slotCount != 0) {
            entity.slots = new Object[slotCount];
        }
        if (shortLength != 0) {
            entity.slots[shortSlot] = new short[shortLength];
        }
        if (intLength != 0) {
            entity.slots[intSlot] = new int[intLength];
        }
        if (longLength != 0) {
            entity.slots[longSlot] = new long[longLength];
        }
    }

    private static int findIndex(int value, Entity entity) {
        for (int i = 0; i < 4; i++) {
            // Only the first four children of the widget in slot 9 are checked. A missing value
            // returns 0, which cannot be told apart from a match at index 0.
            if (value == decode(childAt(i, (Widget) entity.slots[9]).id)) {
                return i;
            }
        }
        return 0;
    }

    public static int getAmount(Entity entity) {
        byte type = entity.type;
        // These six types keep the amount in field 1; type 56 and every other type read field 0.
        if (type != 4 && type != 23 && type != 37 && type != 66 && type != 84 && type != 91) {
            if (type != 56) {
                return getInt(0, entity);
            }
            return getInt(0, entity);
        }
        return getInt(1, entity);
    }

    public static void link(Entity entity, Entity pair) {
        // Moves the entity out of the list in pair slot 0 and into the list in pair slot 1.
        Core.removeFrom(entity, (Entity) pair.slots[0]);
        Core.addTo(entity, (Entity) pair.slots[1]);
    }

    private static void reset(Entity entity) {
        Entity source = (Entity) entity.slots[0];
        Core.clear(source);
        // After the source is cleared, its next entity, if any, is appended to the list in slot 1.
        Entity next = Core.next(source);
        if (next != null) {
            Core.addTo(next, (Entity) entity.slots[1]);
        }
    }

    public static void initRange(int first, int second, int slot7Value, int slot5Value, int slot6Value, Entity entity) {
        // init has to run first because it resets field 3 to 0, which is then overwritten with 2.
        init(first, second, entity);
        Core.setInt(3, 2, entity);
        Core.setInt(7, slot7Value, entity);
        Core.setInt(5, slot5Value, entity);
        Core.setInt(6, slot6Value, entity);
    }

    private static void applyStyle(Style newStyle, Widget widget) {
        widget.style = newStyle;
        // The style is always stored, but colors are applied only when it is non-null and the
        // widget is neither active nor marked.
        if (widget.style != null && !widget.active && !widget.marked) {
            Core.setColors(widget.style.foreground, widget.style.background, widget);
        }
    }

    public static void setFlagged(boolean flagged, Widget widget) {
        // Only marked widgets react, and event -125 is sent only when the flag really changes.
        if (widget.marked && flagged != widget.flagged) {
            widget.flagged = flagged;
            int flag;
            if (flagged) {
                flag = 1;
            } else {
                flag = 0;
            }
            dispatch(widget, -125, flag, widget);
        }
    }

    private static int readInto(Entity entity, int length, byte[] bytes, int offset) {
        read(bytes, offset, length, (Entity) entity.slots[2]);
        // Returns the offset just past the bytes read, so calls can be chained through one buffer.
        return offset + length;
    }

    public static int currentCount(Entity entity) {
        int index = Core.selectedIndex((Entity) Core.root().data.slots[6]);
        return Core.size(((Entity[]) entity.slots[10])[index]);
    }

    public static void addScore(int amount, Entity entity) {
        ((int[]) entity.slots[28])[(byte) getShort(1, entity)] += amount;
        Core.updateScore(((Widget) entity.slots[12]).indicator);
    }

    public static boolean isUnlocked(Entity entity) {
        // A nonzero info value always locks; otherwise the current player's entry in slot 4
        // decides.
        if (getInfo(entity).value != 0) {
            return false;
        }
        return ((boolean[]) entity.slots[4])[(byte) getShort(1, entity)];
    }

    public static void refresh(Widget widget) {
        if (widget.kind != 16) {
            return;
        }
        // Only kind-16 widgets that are active and whose shown width differs from their width are
        // laid out again.
        if (widget.active && widget.shownWidth != widget.width) {
            Core.relayout(widget);
        }
    }

    public static Entity getCache() {
        // Created once on first use, then the same entity is returned on every later call.
        if (globals.slots[4] == null) {
            globals.slots[4] = new Entity(93);
        }
        return (Entity) globals.slots[4];
    }

    private static Entity findByName(Entity[] entities, int length, ByteString name, Entity entity) {
        for (int i = 0; i < length; i++) {
            Entity candidate = entities[i];
            // Null entries are skipped, and the first entity whose slot-1 name matches is
            // returned.
            if (candidate != null && Core.same(name, (ByteString) candidate.slots[1])) {
                return candidate;
            }
        }
        return null;
    }

    public static boolean isFlagSet() {
        return ((Entity) Core.root().data.slots[11]).value != 0;
    }

    public static boolean canBuy(ByteString name, Entity entity) {
        // Purchase is allowed only when the property named from the name and the prefix holds a
        // valid value and field 0 is not 2.
        boolean result = isValid(Core.getProperty(concat(name, text("MG_BUYURI_"))));
        if (getInt(0, entity) == 2) {
            result = false;
        }
        return result;
    }

    public static void unregister(Widget widget) {
        Widget overlay = Core.root().overlay;
        int index = overlay.items.indexOf(widget);
        if (index >= 0) {
            // The entry is set to null rather than removed, so the indices of the other overlay
            // items stay unchanged.
            overlay.items.setElementAt(null, index);
            overlay.active = true;
        }
    }

    private static int indexOfId(Widget widget, int id) {
        int childCount = widget.childCount;
        for (int i = 0; i < childCount; i++) {
            if (childAt(i, widget).id == id) {
                return i;
            }
        }
        return -1;
    }

    // Stores the new state and marks whether it differs from the previous one.
    public static void setState(boolean on, Entity entity) {
        int changed;
        // value becomes 1 whenever the state changes or value was already nonzero, and becomes 0
        // only when the state stays the same and value is 0.
        if (entity.state == (on ? 1 : 0) && entity.value == 0) {
            changed = 0;
        } else {
            changed = 1;
        }
        entity.value = (short) changed;
        entity.state = (short) (on ? 1 : 0);
    }

    public static Entity getLinked(Entity entity) {
        if (entity.slots[17] == null) {
            return null;
        }
        return (Entity) ((Entity) entity.slots[17]).slots[1];
    }

    public static boolean isValid(ByteString text) {
        // A string counts as valid only when it is nonempty and is not literally "NULL" or "null".
        if (Core.length(text.bytes) > 0 && !Core.same(text("NULL"), text) && !Core.same(text("null"), text)) {
            return true;
        }
        return false;
    }

    // Writes the bytes to a fresh record store, or reads back its last record.
    private static byte[] store(ByteString name, byte[] bytes, int length, boolean write) {
        String storeName = Core.asString(name);
        RecordStore recordStore = null;
        if (write) {
            try {
                // When writing, the old store is deleted first, so the new store holds a single
                // record; a failed delete, such as a missing store, is ignored.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {}
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, write);
            if (write) {
                // A length of -1 means the whole array.
                if (length == -1) {
                    length = bytes.length;
                }
                recordStore.addRecord(bytes, 0, length);
            } else {
                // When reading, the store is opened without creating it and the record with the
                // highest id is returned. If an exception occurs, the array passed in is returned
                // unchanged.
                bytes = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            }
        } catch (Exception e) {
            if (write) {
                bytes = null;
            }
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {}
        return bytes;
    }

    private static ByteString getSelectedLabel(Entity entity) {
        Entity model = ((Widget) entity.slots[12]).model;
        return getLabel(entryAt(Core.getCount(8, entity), model));
    }

    public static void clearStates(Entity entity) {
        for (int i = 0; i < getInt(0, entity); i++) {
            // Each of the field-0 children in slot 1 gets state false, and field 1 is reset to 0
            // afterwards.
            setState(false, ((Entity[]) entity.slots[1])[i]);
        }
        Core.setInt(1, 0, entity);
    }

    public static void setMode(int mode, Entity entity) {
        boolean on;
        // Any nonzero mode makes the entity active, and the mode is kept as the widget id cut to a
        // byte.
        if (mode != 0) {
            on = true;
        } else {
            on = false;
        }
        setActive(on, entity);
        ((Widget) entity.slots[0]).id = (byte) mode;
    }

    public static boolean isAvailable(int index, Entity entity) {
        if (Core.bits(((int[]) entity.slots[2])[Core.bits(index, 32767, 0)], 65535, 0) > 0) {
            return true;
        }
        return false;
    }

    public static void start(risk app) {
        int now = (int) System.currentTimeMillis();
        // startTime records the first call only, as milliseconds truncated to int; -1 marks it
        // unset.
        if (app.startTime == -1) {
            app.startTime = now;
        }
        // Scheduling happens only when the app is not paused, stopped, hidden or finished.
        if (!app.paused && !app.stopped && !app.hidden && !app.finished) {
            app.running = true;
            Core.schedule(-1, 2, app);
        }
    }

    public static Widget getWidget(Entity entity) {
        // Type 20 keeps its widget in slot 12, while every other type keeps it in slot 2.
        if (entity.type != 20) {
            return (Widget) entity.slots[2];
        }
        return (Widget) entity.slots[12];
    }

    public static boolean isOn(Entity entity) {
        // Type 10 reads on or off from int field 4; other types use their value.
        if (entity.type != 10) {
            return entity.value != 0;
        }
        if (getInt(4, entity) != 0) {
            return true;
        }
        return false;
    }

    private static void setFlag(boolean on) {
        // Toggles the root data entity in slot 11, the same entity that isFlagSet reads.
        toggle(on, (Entity) Core.root().data.slots[11]);
    }
}
