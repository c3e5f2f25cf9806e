/*
 * Reads typed values from a Node that acts as a byte source and fills media, text, image and
 * widget records from it. The Node is either an in-memory array, a wrapper around another source,
 * or a stream split across numbered resource segments. openResource opens one segment and resets
 * its read count, readByte moves on to the next segment when the current one is used up, and
 * seekTo picks a segment and skips forward inside it. The other routines keep widget enabled
 * state, child lists and per-slot integer tables in context nodes up to date. They reach that
 * shared state through Decoder.currentNode() and its context slots, and they signal changes by
 * setting currentNode().on.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Has only static methods and no fields, so all state lives in the Node, Widget and Decoder
 * objects passed in or reached through Decoder.
 */
public final class ActionTicker {

    /**
     * Reads a media type code, then a length, then that many payload bytes, in that order, and
     * stores them in a new Node(19) on the slot. Codes 2, 9, 11 and 12, and any code outside 0 to
     * 12, all give "Undefined"; for example, code 8 gives "audio/mpeg".
     */
    public static void fillMediaInfo(Node node, MediaSlot slot) {
        String type;

        switch (Decoder.readInt(node)) {
            default: type = "Undefined"; break;
            case 0: type = "audio/x-wav"; break;
            case 1: type = "audio/midi"; break;
            case 2: type = "Undefined"; break;
            case 3: type = "audio/vnd.qcelp"; break;
            case 4: type = "audio/aac"; break;
            case 5: type = "audio/x-tone-seq"; break;
            case 6: type = "application/x-smaf"; break;
            case 7: type = "text/x-imelody"; break;
            case 8: type = "audio/mpeg"; break;
            case 9: type = "Undefined"; break;
            case 10: type = "audio/amr"; break;
            case 11: type = "Undefined"; break;
            case 12: type = "Undefined"; break;
        }

        // Replaces any earlier primary node. Slot 1 holds the type string and slot 0 holds the
        // payload bytes.
        slot.primary = new Node(19);
        slot.primary.slots[1] = type;
        // The inner readInt runs before readBytes, so the length is taken from the stream right
        // after the type code.
        slot.primary.slots[0] = Decoder.readBytes(Decoder.readInt(node), node);
    }

    /**
     * For types other than 2, reads a count n, then 4n bytes, which it decodes into n ints kept in
     * text.values; text.offset holds the count. For type 2, reads a short length and keeps that
     * many raw bytes in text.data instead.
     */
    public static void readChunk(Node node, TextItem text) {
        if (text.type != 2) {
            text.offset = Decoder.readInt(node);
            byte[] data = new byte[text.offset * 4];
            // The payload bytes come from the Node held in node.slots[2], while the count above
            // came from node itself.
            Decoder.readFully(data, 0, data.length, (Node) node.slots[2]);
            int[] array = new int[text.offset];
            int position = 0;

            // big-endian 32-bit values
            int index = 0;
            // Each group of four bytes becomes one int, most significant byte first. The & 0xff
            // keeps a negative byte from sign-extending, so 00 00 01 FF gives 511 and not -1.
            for (int limit = text.offset << 2; index < limit;) {
                array[position++] =
                        ((data[index++] & 0xff) << 24) |
                        ((data[index++] & 0xff) << 16) |
                        ((data[index++] & 0xff) << 8) |
                        (data[index++] & 0xff);
            }

            text.values = array;
        } else {
            short length = Decoder.readShort(node);
            text.data = null;
            text.data = Decoder.readBytes(length, node);
        }
    }

    /**
     * Disables the child at index, shifts each later child down one place and moves it to y =
     * index * height, where height is the removed child's sizeY. This assumes all rows are the
     * same height. Example: removing child 1 of 4 with sizeY 20 puts the old child 2 at index 1, y
     * 20, and the old child 3 at index 2, y 40. Scroll bar visibility and scroll bars are then
     * recomputed.
     */
    public static void removeChild(Widget widget, int index) {
        setEnabled(false, widget.children[index]);
        int count = widget.childCount;
        // The height is read before the loop, because the loop overwrites this array slot with the
        // next child.
        int vertical = widget.children[index].sizeY;
        for (; index < count - 1; index++) {
            widget.children[index] = widget.children[index + 1];
            Decoder.moveWidget((short) 0, (short) (index * vertical), widget.children[index]);
        }

        // The last array entry is not cleared. Lowering childCount is what takes it out of range.
        widget.childCount = count - 1;
        refreshVisibility(widget);
        updateScrollBars(widget);
    }

    /**
     * Mode 40 reads from an in-memory array with int 1 as the cursor, and mode 41 passes the read
     * on to the Node in slots[2]. Every other mode reads a segmented stream. There, int 0 is the
     * segment index, int 2 is the bytes read in that segment and int 4 is the segment's length.
     */
    public static byte readByte(Node node) {
        switch (node.mode) {
            default: {
                // Once the segment is used up, the next segment is opened. openResource sets int 2
                // back to 0 and int 4 to that segment's length.
                if (Decoder.getIntAt(2, node) >= Decoder.getIntAt(4, node)) {
                    closeStream(node);
                    setIntAt(0, Decoder.getIntAt(0, node) + 1, node);
                    openResource(Decoder.getIntAt(0, node), node);
                }

                // slots[1] is a reused one-byte buffer, and slots[3] is the open stream.
                byte[] data = (byte[]) node.slots[1];
                // read errors and the end of the stream are swallowed
                try {
                    int count;
                    // A read that returns 0 bytes is retried, so the loop exits only on a byte or
                    // on end of stream.
                    do {
                        count = ((InputStream) node.slots[3]).read(data, 0, 1);
                    } while (count == 0);
                    // End of stream, and a null stream left by a failed openResource, both end in
                    // the empty catch. data[0] then still holds the byte from the previous read,
                    // and that byte is returned.
                    if (count < 0) {
                        throw new IOException();
                    }
                } catch (Exception exception) {}
                // The segment count goes up even when the read failed, so seekTo and the segment
                // switch stay in step with calls, not with bytes actually read.
                setIntAt(2, Decoder.getIntAt(2, node) + 1, node);
                return data[0];
            }
            case 40: {
                byte[] data = (byte[]) node.slots[1];
                int position = Decoder.getIntAt(1, node);
                setIntAt(1, position + 1, node);
                // Mode 40 reads the byte at the cursor and moves the cursor one byte on.
                return data[position];
            }
            case 41:
                return readByte((Node) node.slots[2]);
        }
    }

    /**
     * Splits the text in slots[2] into tokens using the delimiter in slots[1], with int 0 as the
     * cursor. It returns the text from the cursor up to the next match as a TextItem of type 2 and
     * leaves the cursor on that match.
     */
    private static TextItem searchPattern(Node node) {
        byte[] pattern = ((TextItem) node.slots[2]).data;
        int patternLength = Decoder.byteLength(((TextItem) node.slots[1]).data);
        int targetLength = Decoder.byteLength(((TextItem) node.slots[2]).data);
        // Starts one before the cursor because the loop increments start before testing it.
        int start = Decoder.getIntAt(0, node) - 1;
        // skips delimiters at the current position and stops at the next one
        while (start < targetLength) {
            start++;
            if (!matchBytes(pattern, start, patternLength, node)) {
                continue;
            }
            // A match at a later position ends the token there.
            if (Decoder.getIntAt(0, node) != start) {
                break;
            }
            // A match exactly at the cursor is a leading delimiter. The cursor jumps past it, so
            // with a one-byte delimiter and matches at 1 and 2, a cursor at 1 ends up at 3.
            setIntAt(0, Decoder.getIntAt(0, node) + patternLength, node);
        }

        TextItem result = new TextItem((TextItem) node.slots[2], Decoder.getIntAt(0, node), start - Decoder.getIntAt(0, node), 2);
        // The cursor is left on the closing delimiter, and the next call skips it through the
        // branch above.
        setIntAt(0, start, node);
        return result;
    }

    /**
     * Updates a packed int in node.slots[2] for key and, through getChildIds, for every id that
     * depends on it, with the children handled before the key's own slot. If the slot is non-zero
     * and the bits above the low 16 differ from the newly built upper bits, each child is also
     * released after being refreshed.
     */
    public static void refreshEntry(int key, Node node) {
        // refreshEntry and releaseSlot use the same mask, so both work on the same table entry for
        // a given key.
        int slot = Decoder.extractBits(key, 32767, 0);
        int value = ((int[]) node.slots[2])[slot];
        short limit = getSetting();
        boolean flag = false;
        if (isSlotNonZero(key, node)) {
            // The upper bits are built with mergeBits using masks 0xFF0000 at shift 16 and
            // 0xFF000000 at shift 24. They are compared with value & ~0xffff, so only the bits
            // above the low 16 take part. The comparison uses the old value, before any recursion.
            flag = (mergeBits(mergeBits(0, limit, 16711680, 16), 0, -16777216, 24) != (value & (~0xffff)));
        }

        int[] childIds = new int[5];
        int childCount = getChildIds(key, childIds, node);
        for (int i = 0; i < childCount; i++) {
            refreshEntry(childIds[i], node);
        }

        if (flag) {
            // Refills the same array, so the release pass goes over the same ids the refresh pass
            // did.
            childCount = getChildIds(key, childIds, node);
            for (int i = 0; i < childCount; i++) {
                releaseSlot(childIds[i], node);
            }
        }

        ((int[]) node.slots[2])[slot] = mergeBits(mergeBits(Decoder.computeOffset(value, 1, 65535, 0), limit, 16711680, 16), 0, -16777216, 24);
    }

    /**
     * Sets default state on a new widget and registers it in Decoder.root2.slots[4]. The widget
     * becomes its own parent and takes its bounds from the first four values of the current layer.
     * The shared Node(80) in root2.slots[2] is created only if it does not already exist, so later
     * calls keep the existing one.
     */
    public static void initDefaults(Widget widget) {
        widget.active = true;
        widget.index = -1;
        widget.values = new short[28];
        widget.on = true;
        widget.depth = 0;
        widget.ordered = true;
        widget.anchorY = 0;
        widget.previous = new short[2];
        widget.holder = new Widget(12);
        Decoder.root2.slots[4] = widget;
        widget.parent = widget;
        short[] bounds = Decoder.currentLayer.values;
        Decoder.setWidgetBounds(bounds[0], bounds[1], bounds[2], bounds[3], widget);
        if ((Node) Decoder.root2.slots[2] == null) {
            Decoder.root2.slots[2] = new Node(80);
        }
    }

    /**
     * slots[24] maps each index to its current owner, with -1 for none, and slots[23] counts how
     * many indexes each owner has. The new owner is the byte value of short 0. Example: if index 3
     * belongs to owner 2, whose count is 1, and the new owner is 5, then owner 2's count drops to
     * 0 and it is cleared, owner 5's count rises and index 3 maps to 5.
     */
    private static void updateRefCount(int index, Node node) {
        if (((int[]) node.slots[24])[index] == -1) {
            ((int[]) node.slots[23])[(byte) Decoder.getShortAt(0, node)]++;
        } else {
            int previous = ((int[]) node.slots[24])[index];
            ((int[]) node.slots[23])[previous]--;
            // When an owner loses its last index, entry 16 is set to it and its Node count is
            // reset to 0. This happens before the new owner's count goes up, even when the old and
            // new owner are the same.
            if (((int[]) node.slots[23])[previous] == 0) {
                setEntryAt(16, previous, node);
                ((Node[]) node.slots[13])[previous].count = 0;
            }
            ((int[]) node.slots[23])[(byte) Decoder.getShortAt(0, node)]++;
        }
        ((int[]) node.slots[24])[index] = (byte) Decoder.getShortAt(0, node);
    }

    /**
     * The scroll bar and knob are enabled only when there are children and the first and last
     * visible children do not both measure zero offsets in the viewport. With no children, both
     * are disabled. A widget without a scroll bar is left unchanged.
     */
    public static void refreshVisibility(Widget widget) {
        if (widget.scrollBar != null) {
            boolean visible = false;
            if (widget.childCount > 0) {
                short[] offsets = new short[2];
                measureOffset(offsets, firstVisible(widget), false, widget.viewport);
                boolean firstFits = offsets[0] == 0 && offsets[1] == 0;
                measureOffset(offsets, Decoder.lastVisible(widget), true, widget.viewport);
                boolean lastFits = offsets[0] == 0 && offsets[1] == 0;
                visible = !(firstFits && lastFits);
            }
            setEnabled(visible, widget.scrollBar);
            setEnabled(visible, widget.scrollKnob);
        }
    }

    /**
     * Makes sure the layout in slot 5 is enabled, then enables the frame in slot 113 and the label
     * in slot 114 of the screen, and shows the text for textId in the label.
     */
    public static void showMessage(int textId, Node node) {
        Node context = (Node) Decoder.currentNode().context.slots[6];
        Node screen = screenOf(context);
        Widget layout = (Widget) getSlotObject(5, layoutOf(context));
        if (!layout.active) {
            setEnabled(true, layout);
        }
        Widget label = (Widget) getSlotObject(114, screen);
        Widget frame = (Widget) getSlotObject(113, screen);
        TextItem message = new TextItem(textId, 2);
        setEnabled(true, frame);
        setEnabled(true, label);
        Decoder.setText(message, label);
    }

    /**
     * Mode 40 only moves the array cursor in int 1. Any other mode is treated as a segmented
     * stream, and the position is split into a segment number and an offset inside it. A position
     * at or past the total length is clamped to the end of the last segment. For example, with
     * total 250 and segment size 100, position 300 gives segment 2, offset 50, and position 130
     * gives segment 1, offset 30.
     */
    public static void seekTo(int position, Node node) {
        if (node.mode != 40) {
            int total = totalLength(node);
            int segmentSize = Decoder.getIntAt(3, node);
            int segment;
            int skip;
            if (position >= total) {
                segment = (total - 1) / segmentSize;
                skip = total - segment * segmentSize;
            } else {
                segment = position / segmentSize;
                skip = position % segmentSize;
            }
            // reuse the open segment when seeking forward inside it
            if (segment == Decoder.getIntAt(0, node) && skip >= Decoder.getIntAt(2, node)) {
                skip -= Decoder.getIntAt(2, node);
            } else {
                setIntAt(0, segment, node);
                closeStream(node);
                openResource(Decoder.getIntAt(0, node), node);
            }
            int skipped = 0;
            // step starts at -1 so the loop runs when bytes are to be skipped. A skip call that
            // returns 0 ends the loop, and fewer bytes may then be skipped than asked.
            int step = -1;
            try {
                while (skipped < skip && step != 0) {
                    step = (int) ((InputStream) node.slots[3]).skip(skip - skipped);
                    skipped += step;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Adds the bytes actually skipped to the segment's read count. After a reopen that
            // count starts from 0.
            setIntAt(2, Decoder.getIntAt(2, node) + skipped, node);
            return;
        }
        setIntAt(1, position, node);
    }

    /**
     * Moves level entry 20 up by one and stores that level's goal in entry 7 and the next level's
     * goal in entry 12, both from the same table. Levels 1 to 5 use 4, 6, 8, 10 and 12, and from
     * level 6 on the goal is 15 + (level - 6) * 5. For example, level 5 gets goal 12 and next goal
     * 15, and level 7 gets goal 20 and next goal 25.
     */
    private static void advanceLevel(Node node) {
        setEntryAt(20, getEntryAt(20, node) + 1, node);
        int goal;
        switch (getEntryAt(20, node)) {
            case 1: goal = 4; break;
            case 2: goal = 6; break;
            case 3: goal = 8; break;
            case 4: goal = 10; break;
            case 5: goal = 12; break;
            default: goal = 15 + (getEntryAt(20, node) - 6) * 5; break;
        }
        setEntryAt(7, goal, node);
        switch (getEntryAt(20, node) + 1) {
            case 1: setEntryAt(12, 4, node); break;
            case 2: setEntryAt(12, 6, node); break;
            case 3: setEntryAt(12, 8, node); break;
            case 4: setEntryAt(12, 10, node); break;
            case 5: setEntryAt(12, 12, node); break;
            default: setEntryAt(12, 15 + (getEntryAt(20, node) + 1 - 6) * 5, node); break;
        }
        Decoder.applyThreshold(goal, node);
    }

    /**
     * Does nothing if the context is locked or if the index in int 1 has no owner, which
     * updateRefCount records as a negative value. Otherwise it takes the style array at slot 44
     * plus the owner's entry in slots[19] and applies it to the widget in slots[3].
     */
    public static void applyPendingState(Node node) {
        Node context = (Node) Decoder.currentNode().context.slots[6];
        if (isLocked(context)) {
            return;
        }
        Node styles = Decoder.styleTable(context);
        int index = Decoder.getIntAt(1, node);
        int owner = ((int[]) context.slots[24])[index];
        if (owner < 0) {
            return;
        }
        updateVector((short[]) getSlotObject(44 + ((int[]) context.slots[19])[owner], styles), (Widget) node.slots[3]);
    }

    // Maps a device key code to an internal key id; unknown keys fall back to the game action.
    public static int mapKeyCode(int code, GameCanvas canvas) {
        // Raw codes 1, 6, 2 and 5 give the same ids as the UP, DOWN, LEFT and RIGHT game actions
        // below, so these codes give the same result whether or not getGameAction is reached.
        if (code == 1) return 1;
        if (code == 6) return 2;
        if (code == 2) return 3;
        if (code == 5) return 4;
        if (code == 99999) return 22;
        if (code == 99999) return 23;
        // 42 and 35 are the MIDP star and pound key codes, and 48 to 57 are the digit keys 0 to 9,
        // which map in order to ids 7 to 16. For example, key 5 (code 53) gives 12.
        if (code == 42) return 17;
        if (code == 35) return 18;
        if (code == -5) return 20;
        if (code == -6) return 26;
        if (code == -9996) return 26;
        if (code == -7) return 27;
        if (code == -9997) return 27;
        if (code == 42) return 17;
        if (code == 35) return 18;
        if (code == 48) return 7;
        if (code == 49) return 8;
        if (code == 50) return 9;
        if (code == 51) return 10;
        if (code == 52) return 11;
        if (code == 53) return 12;
        if (code == 54) return 13;
        if (code == 55) return 14;
        if (code == 56) return 15;
        if (code == 57) return 16;
        if (code == -10) return 0;
        if (code == 99999) return 0;
        if (code == 99999) return 0;
        if (code == 99999) return 0;
        if (code == 99999) return 0;
        if (code == 99999) return 0;
        // Every code that matches above returns before getGameAction is called.
        if (code == 0) return 0;

        // Any other code goes to getGameAction, which can throw for a code that is not valid. That
        // failure, and any unlisted action, gives 0, and FIRE gives 20, the same id as code -5.
        try {
            switch (((Canvas) canvas).getGameAction(code)) {
                default:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 2;
                case 8:
                    return 20;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Goes through the first int 0 entries of slots[5] and sets the flag on each linked node.
     * Entries of -1, entries with no node, and entries whose owner in the main context is the
     * active index are skipped.
     */
    public static void refreshLinked(boolean on, Node node) {
        Node mainContext = (Node) Decoder.currentNode().context.slots[6];
        for (int i = 0; i < Decoder.getIntAt(0, node); i++) {
            int slot = ((int[]) node.slots[5])[i];
            if (slot != -1 && Decoder.nodeAt(slot, (Node) node.slots[1]) != null && ((int[]) mainContext.slots[24])[slot] != Decoder.activeIndex(mainContext)) {
                Decoder.applyNodeFlag(on, Decoder.nodeAt(slot, (Node) node.slots[1]));
            }
        }
    }

    /**
     * For a mode 73 node, links the widget to the current node, or unlinks it, and records 1 or 0
     * in level. For any other mode, it only enables or disables the widget in slots[0], if there
     * is one.
     */
    public static void applyActivation(boolean on, Node node) {
        if (node.mode != 73) {
            if ((Widget) node.slots[0] != null) {
                setEnabled(on, (Widget) node.slots[0]);
            }
        } else {
            Widget widget = (Widget) getSlotObject(0, (Node) ((Node) node.slots[0]).slots[1]);
            if (on) {
                Decoder.linkWidgets(Decoder.currentNode(), widget);
            } else {
                Decoder.linkWidgets((Widget) null, widget);
            }
            node.level = (short) (on ? 1 : 0);
        }
    }

    /**
     * On the first entry, when count is 0, it marks the node as entered and records ownership. It
     * then applies the selection text and style, enables slots[3] and disables slots[4]. Later
     * entries only refresh the selection text.
     */
    private static void enterState(Node node) {
        Node mainContext = (Node) Decoder.currentNode().context.slots[6];
        if (node.count != 0) {
            refreshSelection(node);
        } else {
            node.count = 1;
            if (!isSlotSet(node)) {
                // This must come before applyPendingState, which reads the owner that
                // updateRefCount writes into slots[24] for this same index.
                updateRefCount(Decoder.getIntAt(1, node), mainContext);
            }

            refreshSelection(node);
            applyPendingState(node);
            setEnabled(true, (Widget) node.slots[3]);
            setEnabled(false, (Widget) node.slots[4]);
        }
    }

    /**
     * Does nothing if the state is unchanged. When deactivating, it first clears any pending state
     * with a -125 dispatch and clears the flags. It then sends -126 with 1 or 0 for the new state.
     */
    private static void setActive(boolean on, Widget widget) {
        if (on == widget.on) {
            return;
        }

        if (!on) {
            if (widget.pending) {
                widget.pending = false;
                Decoder.dispatch(widget, -125, 3, widget);
            }

            applyFlags(false, false, widget);
        }
        widget.on = on;
        Decoder.dispatch(widget, -126, !widget.on ? 0 : 1, widget);
        if (widget.on) return;
        // Only a deactivated widget that lies in the current node's parent chain causes the
        // children to be reordered.
        if (isInNodeChain(Decoder.currentNode().parent, widget)) {
            reorderChildren(widget, Decoder.currentNode());
        }
    }

    /**
     * Undoes refreshEntry. It moves the low field of the packed int for value by -1, and when the
     * low 16 bits reach 0, it clears the linked child node, but only if that node has pending work
     * and its int 1 under mask 16383 is 0. Dependent ids are released first, and this slot is
     * written last.
     */
    public static void releaseSlot(int value, Node node) {
        int slot = Decoder.extractBits(value, 32767, 0);
        int data = ((int[]) node.slots[2])[slot];
        data = Decoder.computeOffset(data, -1, 65535, 0);
        if (Decoder.extractBits(data, 65535, 0) == 0) {
            int index = Decoder.extractBits(value, 32767, 0);
            Node childNode = ((Node[]) node.slots[1])[index];
            if (childNode != null && hasPending(childNode) && Decoder.extractBits(Decoder.getIntAt(1, childNode), 16383, 0) == 0) {
                Decoder.clearSlots(childNode);
            }
        }

        int[] childIds = new int[5];
        int childCount = getChildIds(value, childIds, node);
        for (int i = 0; i < childCount; i++) {
            releaseSlot(childIds[i], node);
        }

        ((int[]) node.slots[2])[slot] = data;
    }

    /**
     * Returns false if the property named by the request is "NULL" or starts with a zero byte. The
     * browser launch happens only when the Browser-Launch-Enabled property is exactly "1". In that
     * case the URL is stored on the active job, the job is marked pending and the app exits, and
     * any Throwable along the way gives false.
     */
    private static boolean launchUrl(TextItem request, boolean strict, Node node) {
        TextItem url = getAppProperty2(request);
        if (equalsBytes(Decoder.encodeString("NULL"), url)) {
            return false;
        }

        if (url.data[0] == 0) {
            return false;
        }

        risk midlet = Decoder.activeJob;
        String param1 = Decoder.bufferToString(url);
        String param2 = Decoder.bufferToString(getAppProperty2(Decoder.encodeString("Browser-Launch-Enabled")));
        if (param2 != null && param2.equals("1")) {
            try {
                midlet.browserPending = true;
                midlet.browserUrl = param1;
                exitApp(midlet);
                return true;
            } catch (Throwable t) {}
        }
        return false;
    }

    /**
     * Index 0 decodes the link's slot 1 into the outgoing node and slot 0 into the incoming node.
     * Any other index saves state with the same pairing.
     */
    public static void updateRouting(int index, Node node) {
        Node link = (Node) node.slots[0];
        Node context = Decoder.currentNode().context;
        Node incoming = (Node) context.slots[15];
        Node outgoing = (Node) context.slots[17];
        if (index == 0) {
            decodeFrame(Decoder.slotAt(1, link), outgoing);
            decodeFrame(Decoder.slotAt(0, link), incoming);
        } else {
            Decoder.saveState(Decoder.slotAt(1, link), outgoing);
            Decoder.saveState(Decoder.slotAt(0, link), incoming);
        }
    }

    /**
     * int 1 holds the total length here. Segments before the one that holds the end get the full
     * segment size as their limit in int 4, and later segments get the remainder. Example: with
     * total 250 and size 100, segments 0 and 1 get 100 and segment 2 gets 50. A size of 0 or less
     * leaves int 4 unchanged.
     */
    public static void openResource(int segmentIndex, Node node) {
        int segmentSize = Decoder.getIntAt(3, node);
        if (segmentSize > 0) {
            int currentSegment = Decoder.getIntAt(1, node) / segmentSize;
            int remaining = segmentIndex < currentSegment ? segmentSize : Decoder.getIntAt(1, node) - currentSegment * segmentSize;
            setIntAt(4, remaining, node);
        }

        setIntAt(2, 0, node);
        TextItem suffix = (TextItem) node.slots[2];
        // The resource path is the segment index text followed by the suffix kept in slots[2].
        String path = Decoder.bufferToString(Decoder.joinBuffers(new TextItem(segmentIndex, 2), suffix));
        InputStream stream = System.out.getClass().getResourceAsStream(path);
        if (stream == null) {
            // A missing resource leaves slots[3] null, and later reads of that segment end in
            // readByte's catch.
            node.slots[3] = null;
            return;
        }

        node.slots[3] = stream;
    }

    /**
     * If level is non-zero and the context's int 0 is 0, int 4 is first passed through
     * applyModifiers. The level is then cleared. The reset of int 0 and the removal of the widget
     * happen whether or not the level was set.
     */
    private static void flushPending(Node node) {
        if (node.level != 0) {
            Node context = (Node) Decoder.currentNode().context.slots[8];
            if (Decoder.getIntAt(0, context) == 0) {
                setIntAt(4, Decoder.applyModifiers(Decoder.getIntAt(4, node), context), node);
            }

            node.level = 0;
        }

        setIntAt(0, 0, node);
        removeFromList((Widget) node.slots[1]);
    }

    public static void readTriple(Node node, short[] values) {
        // Masking with 255 gives unsigned values from 0 to 255, so a byte of -1 is stored as 255.
        values[0] = (short) (readByte(node) & 255);
        values[1] = (short) (readByte(node) & 255);
        values[2] = (short) (readByte(node) & 255);
    }

    /**
     * The frame reference (tag -20) must be read before the image bytes (tag 33). pixels is
     * cleared after loadImage has used the info.
     */
    public static void readHeader(Node node, ImageInfo info) {
        FrameRef reference = (FrameRef) Decoder.readValue((byte) -20, true, false, node);
        info.frameY = reference.frameY;
        info.originX = reference.originX;
        byte[] data = (byte[]) Decoder.readValue((byte) 33, false, false, node);
        loadImage(reference.imageData, data, info);
        info.pixels = null;
    }

    /**
     * The stream order is: the four layout shorts and the active bit through readFlags, both
     * offsets, the focusable flag, a signed byte index, then a count and that many linked widgets.
     */
    public static void readNodeState(Node node, Widget widget) {
        readFlags(node, widget);
        widget.offsetX = Decoder.readShort(node);
        widget.offsetY = Decoder.readShort(node);
        widget.focusable = Decoder.readFlag(node);
        widget.index = readByte(node);
        int count = Decoder.readShort(node);
        for (int i = 0; i < count; i++) {
            Decoder.linkWidgets(widget, (Widget) Decoder.readValue((byte) -57, true, false, node));
        }
    }

    /**
     * Mode 64 clears its level and then resets the node in context slot 9 as well. Mode 90 also
     * sets int 1 to -1 and removes its widget from the list. Mode 48 only clears its level, and
     * any other mode is left unchanged.
     */
    private static void resetPointer(Node node) {
        switch (node.mode) {
            default:
                break;
            case 64:
                node.level = 0;
                resetPointer((Node) Decoder.currentNode().context.slots[9]);
                break;
            case 90:
                node.level = 0;
                setIntAt(1, -1, node);
                removeFromList((Widget) node.slots[1]);
                break;
            case 48:
                node.level = 0;
                break;
        }
    }

    public static void countFlags(Node node) {
        Node context = (Node) Decoder.currentNode().context.slots[6];
        // For each of the six flags, counts how many of the first entry 9 nodes have it and stores
        // the count in context slots[16].
        for (int flag = 0; flag < 6; flag++) {
            int count = 0;
            for (int i = 0; i < getEntryAt(9, node); i++) {
                if (Decoder.hasFlag(flag, ((Node[]) node.slots[2])[i])) {
                    count++;
                }
            }
            ((int[]) context.slots[16])[flag] = count;
        }
    }

    /**
     * A pointer in the left half of the width held in short 8 scrolls by +short 9 while posX is
     * below short 10. A pointer in the right half scrolls by -short 9 while posX is above short
     * 10. Example: with width 240, x 50 is in the left half. Each call scrolls at most one step,
     * then clears entry 0.
     */
    private static void followPointer(Node node) {
        short position = ((Widget) node.slots[3]).posX;
        if (node.pointerX < Decoder.getShortAt(8, node) / 2) {
            if (position < Decoder.getShortAt(10, node)) {
                scrollBy(Decoder.getShortAt(9, node), (short) 0, node);
            }
        } else if (position > Decoder.getShortAt(10, node)) {
            scrollBy((short) -Decoder.getShortAt(9, node), (short) 0, node);
        }
        setEntryAt(0, 0, node);
    }

    // Fills the ids that depend on the given id and returns how many there are.
    private static int getChildIds(int key, int[] childIds, Node node) {
        // Callers must pass an array of at least 5 entries, because key 655380 fills 5. Unknown
        // keys return 0, which ends the recursion in refreshEntry and releaseSlot. The deepest
        // chain is 655380, then 131076, then -2146533352, then 294921.
        int count = 0;
        switch (key) {
            case -2146533352:
                count = 1;
                childIds[0] = 294921;
                break;
            case 131076:
                childIds[0] = -2146533352;
                childIds[1] = -2146402279;
                count = 3;
                childIds[2] = -2146140133;
                break;
            case 163845:
                childIds[0] = -2146533352;
                count = 2;
                childIds[1] = -2146402279;
                break;
            case 327690:
            case 360459:
            case 425997:
            case 458766:
            case 491535:
            case 524304:
            case 557073:
            case 589842:
            case 622611:
            case 688149:
            case 720918:
            case 753687:
                childIds[0] = -2146533352;
                childIds[1] = -2146402279;
                childIds[2] = -2146271206;
                count = 4;
                childIds[3] = 98307;
                break;
            case 393228:
                childIds[0] = -2146533352;
                childIds[1] = -2146402279;
                childIds[2] = -2146271206;
                count = 4;
                childIds[3] = 98307;
                break;
            case 655380:
                childIds[0] = -2146533352;
                childIds[1] = -2146402279;
                childIds[2] = -2146140133;
                childIds[3] = 131076;
                count = 5;
                childIds[4] = 163845;
                break;
            default:
                break;
        }
        return count;
    }

    public static void refreshSelection(Node node) {
        Node context = (Node) Decoder.currentNode().context.slots[6];
        int index = Decoder.getIntAt(1, node);
        // The text id comes from context slots[25] at this node's index and is shown in the widget
        // in slots[4].
        Decoder.setText(new TextItem(((int[]) context.slots[25])[index], 2), (Widget) node.slots[4]);
    }

    public static void readFlags(Node node, Widget widget) {
        widget.posX = Decoder.readShort(node);
        widget.sizeX = Decoder.readShort(node);
        widget.posY = Decoder.readShort(node);
        widget.sizeY = Decoder.readShort(node);
        // Only the lowest bit of the flag byte sets active.
        widget.active = (readByte(node) & 1) != 0;
    }

    public static void updateVector(short[] values, Widget widget) {
        // currentNode().on is set only when one of the first three values differs from the cached
        // copy, and the cache is then updated.
        if (widget.previous[0] != values[0] || widget.previous[1] != values[1] || widget.previous[2] != values[2]) {
            widget.previous[0] = values[0];
            widget.previous[1] = values[1];
            widget.previous[2] = values[2];
            Decoder.currentNode().on = true;
        }
    }

    /**
     * A kind 14 widget follows its linked child, recursively, until no link is set. A kind 10
     * widget gives its parent while it is on and has one. Any other widget gives itself.
     */
    private static Widget resolveTarget(Widget widget) {
        switch (widget.kind) {
            default:
                return widget;
            case 14:
                return widget.linkIndex != -1 ? resolveTarget(widget.children[widget.linkIndex]) : widget;
            case 10:
                return !widget.on || widget.parent == null ? widget : widget.parent;
        }
    }

    public static void setEnabled(boolean on, Widget widget) {
        // Nothing changes, and no change is signalled, when the state is already the requested
        // one.
        if (widget.active != on) {
            widget.active = on;
            if (widget.kind == 2 && widget.active && widget.focusable) {
                Decoder.currentNode().on = true;
            }

            Decoder.currentNode().on = true;
        }
    }

    /**
     * Removes the head of a list whose head is in slots[2], tail in slots[1] and each entry's next
     * in its own slots[1], and lowers the count in int 0 by one. An empty list is left as it is.
     * Removing the only entry clears both the head and the tail.
     */
    public static void unlinkFirst(Node node) {
        Node first = (Node) node.slots[2];
        if (first != null) {
            if (first == (Node) node.slots[1]) {
                node.slots[2] = null;
                node.slots[1] = null;
            } else {
                node.slots[2] = (Node) first.slots[1];
                first.slots[1] = null;
            }
            setIntAt(0, Decoder.getIntAt(0, node) - 1, node);
        }
    }
}
