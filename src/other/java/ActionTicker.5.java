/**
 * Holds three static routines that update ObjectNode and Widget state through Decoder helpers.
 * decodeFrame reads a mode-selected run of ints and bytes from a stream node into a frame's
 * indexed entries, byte fields and slot arrays, so the order of the read calls is the layout of
 * the payload. adjustGains advances a controller once per call: it sets six widget velocities from
 * an oscillating entry, counts down a delay, moves the controller by direct or capped pending
 * offsets, then clamps its position into bounds. layoutText measures a widget's text and, when
 * wrapping, splits it into lines at breaks chosen by character class, storing packed line offsets
 * and per-line widths.
 */
public final class ActionTicker {

    public static void decodeFrame(ObjectNode stream, ObjectNode frame) {
        // Decoder frame payload layout
        switch (frame.mode) {
        // Full payload: on an empty stream (count 0) the frame is left as it was; otherwise every
        // value below is read in sequence, so moving, adding or dropping any read shifts all later
        // fields.
        case 66:
            if (stream.count == 0) {
                break;
            }
            // Entry indices are set out of numeric order, and the stream order follows these
            // calls, not the index numbers.
            setEntryAt(10, Decoder.readInt(stream), frame);
            Decoder.setByteField(2, (byte)Decoder.readInt(stream), frame);
            Decoder.setByteField(1, (byte)Decoder.readInt(stream), frame);
            Decoder.setByteField(3, (byte)Decoder.readInt(stream), frame);
            setEntryAt(2, Decoder.readInt(stream), frame);
            // Entries 2 and 8 are also copied into int positions 1 and 2 of the node held in slot
            // 4, so that slot must already hold an ObjectNode.
            setIntAt(1, getEntryAt(2, frame), (ObjectNode)frame.slots[4]);
            setEntryAt(8, Decoder.readInt(stream), frame);
            setIntAt(2, getEntryAt(8, frame), (ObjectNode)frame.slots[4]);
            Decoder.setByteField(4, (byte)Decoder.readInt(stream), frame);
            // Byte field 0 comes from readByte while the other byte fields take readInt and keep
            // only its low 8 bits, so an int of 300 is stored as 44.
            Decoder.setByteField(0, readByte(stream), frame);
            setEntryAt(6, Decoder.readInt(stream), frame);
            setEntryAt(17, Decoder.readInt(stream), frame);
            // Count becomes 1 only when the byte equals exactly 1; any other value, such as 2,
            // gives 0.
            frame.count = (short)(readByte(stream) == 1 ? 1 : 0);
            setEntryAt(14, Decoder.readInt(stream), frame);
            setEntryAt(15, Decoder.readInt(stream), frame);
            setEntryAt(20, Decoder.readInt(stream), frame);
            setEntryAt(16, Decoder.readInt(stream), frame);
            setEntryAt(3, Decoder.readInt(stream), frame);
            setEntryAt(19, Decoder.readInt(stream), frame);
            // Six per-index blocks: the arrays in slots 23, 16, 21, 2, 15 and 3 need at least 6
            // elements, and slot 28 must be an int[][] whose first 6 rows hold at least 9 values.
            for (int idx = 0; idx < 6; idx++) {
                ((int[])frame.slots[23])[idx] = Decoder.readInt(stream);
                ((int[])frame.slots[23])[idx] = Decoder.readInt(stream);
                ((int[])frame.slots[16])[idx] = Decoder.readInt(stream);
                ((int[])frame.slots[21])[idx] = Decoder.readInt(stream);
                ((boolean[])frame.slots[2])[idx] = readByte(stream) == 1;
                for (int j = 0; j < 9; j++) {
                    ((int[][])frame.slots[28])[idx][j] = Decoder.readInt(stream);
                }
                ((int[])frame.slots[15])[idx] = Decoder.readInt(stream);
                ((boolean[])frame.slots[3])[idx] = readByte(stream) == 1;
                // Entries 7 and 12 are written on each of the six passes, so after the loop they
                // hold the values from the last pass.
                setEntryAt(7, Decoder.readInt(stream), frame);
                setEntryAt(12, Decoder.readInt(stream), frame);
            }
            // The two tables are interleaved in the stream: slot 24 then slot 25 for each of the
            // 42 indices.
            for (int idx = 0; idx < 42; idx++) {
                ((int[])frame.slots[24])[idx] = Decoder.readInt(stream);
                ((int[])frame.slots[25])[idx] = Decoder.readInt(stream);
            }
            for (int idx = 0; idx < 6; idx++) {
                ((int[])frame.slots[17])[idx] = Decoder.readInt(stream);
                ((int[])frame.slots[19])[idx] = Decoder.readInt(stream);
                ((int[])frame.slots[20])[idx] = Decoder.readInt(stream);
            }
            for (int idx = 0; idx < 3; idx++) {
                ((int[])frame.slots[14])[idx] = Decoder.readInt(stream);
            }
            for (int idx = 0; idx < 2; idx++) {
                ((int[])frame.slots[18])[idx] = Decoder.readInt(stream);
            }
            setEntryAt(4, Decoder.readInt(stream), frame);
            // Each of the 44 values keeps only its low 16 bits, so 70000 is stored as 4464.
            for (int idx = 0; idx < 44; idx++) {
                ((short[])frame.slots[29])[idx] = (short)Decoder.readInt(stream);
            }
            Decoder.setShortAt(5, (short)Decoder.readInt(stream), frame);
            // Each of the six nodes in slot 13 is replaced by a new ObjectNode(78), so the earlier
            // nodes are dropped and the array must have room for 6.
            for (int idx = 0; idx < 6; idx++) {
                if (((ObjectNode[])frame.slots[13])[idx] != null) {
                    ((ObjectNode[])frame.slots[13])[idx] = null;
                }
                ((ObjectNode[])frame.slots[13])[idx] = new ObjectNode(78);
                ObjectNode entry = ((ObjectNode[])frame.slots[13])[idx];
                int flag = 0;
                // The flag byte comes before the two ints in the stream; it becomes the node's
                // level, and it is 1 only for an exact 1.
                if (readByte(stream) == 1) {
                    flag = 1;
                }
                int value = Decoder.readInt(stream);
                entry.level = (short)flag;
                setIntAt(0, value, entry);
                setIntAt(1, Decoder.readInt(stream), entry);
                entry.count = (short)(readByte(stream) == 1 ? 1 : 0);
            }
            setEntryAt(11, Decoder.readInt(stream), frame);
            setEntryAt(9, Decoder.readInt(stream), frame);
            for (int idx = 0; idx < 6; idx++) {
                ((int[])frame.slots[26])[idx] = Decoder.readInt(stream);
                ((int[])frame.slots[27])[idx] = Decoder.readInt(stream);
            }
            setEntryAt(13, Decoder.readInt(stream), frame);
            frame.level = (short)(readByte(stream) == 1 ? 1 : 0);
            setEntryAt(18, Decoder.readInt(stream), frame);
            setEntryAt(5, Decoder.readInt(stream), frame);
            break;
        // Only int position 0 is set; on an empty stream the return has the same effect as break,
        // since nothing follows the switch.
        case 39:
            if (stream.count == 0) {
                return;
            }
            setIntAt(0, Decoder.readInt(stream), frame);
            break;
        // Runs without checking stream.count, and seekStream and writeFlag are called before the
        // copy length is read from the frame's int 0.
        case 40:
            // Derived frame merge
            seekStream(0, frame);
            Decoder.writeFlag(Decoder.readInt(stream) == 1, frame);
            {
                byte[] dst = (byte[])frame.slots[1];
                int offset = Decoder.getIntAt(0, frame);
                // Copies the frame's int 0 bytes from the stream's buffer, starting at its int
                // position 1, then moves that position forward: at position 10 with a length of 5,
                // bytes 10 to 14 are copied and the position becomes 15. arraycopy throws if
                // either array is too short.
                System.arraycopy((byte[])stream.slots[1], Decoder.getIntAt(1, stream),
                               dst, 0, offset);
                setIntAt(1, Decoder.getIntAt(1, stream) + offset, stream);
            }
            frame.level = 0;
            break;
        // Same empty-stream guard as mode 66; the record is a flag byte, several skipped values,
        // then two ints.
        default:
            if (stream.count == 0) {
                break;
            }
            {
                int enabled = readByte(stream) == 1 ? 1 : 0;
                // These results are discarded, but the reads keep the stream aligned so that first
                // and second come from the right place.
                Decoder.readWord(stream);
                readByte(stream);
                readByte(stream);
                Decoder.readWord(stream);
                Decoder.readWord(stream);
                readByte(stream);
                int first = Decoder.readInt(stream);
                int second = Decoder.readInt(stream);
                // The target is the node in slot 11 of the router's root node; its level takes the
                // flag, and its first slot's content is reset only when the flag is 0.
                ObjectNode target = (ObjectNode)Decoder.router().rootNode.slots[11];
                target.level = (short)enabled;
                if (enabled == 0) {
                    Decoder.reset(((Slot)target.slots[0]).content);
                }
                // Both settings are narrowed to short, keeping only the low 16 bits.
                applyFirstSetting((short)first);
                applySecondSetting((short)second, frame);
            }
            break;
        }
    }

    /**
     * Step is the amount taken off the delay in entry 11 on each call.
     */
    public static void adjustGains(int step, ObjectNode controller) {
        // Each of the six widgets gets entry 3 on both axes, zeroed or negated by its mode from
        // slot 10: with entry 3 at 1, mode 0 gives (-1, -1), mode 5 gives (0, 1) and mode 4 gives
        // (1, 1).
        for (int idx = 0; idx < 6; idx++) {
            int mode = ((int[])controller.slots[10])[idx];
            short vx = (short)getEntryAt(3, controller);
            short vy = (short)getEntryAt(3, controller);
            // Direction mask decode
            if (mode == 1 || mode == 5) {
                vx = 0;
            }
            if (mode == 3 || mode == 7) {
                vy = 0;
            }
            if (mode == 0 || mode == 1 || mode == 2) {
                vy *= -1;
            }
            if (mode == 0 || mode == 6 || mode == 7) {
                vx *= -1;
            }
            Decoder.setVelocity(vx, vy, ((Widget[])controller.slots[6])[idx]);
        }
        // Entry 3 moves by entry 4 and bounces when it passes -1 or 1: with entry 3 at 1 and entry
        // 4 at 1 it reaches 2, entry 4 flips to -1 and entry 3 goes back to 1.
        setEntryAt(3, (short)(getEntryAt(3, controller) + getEntryAt(4, controller)), controller);
        if (getEntryAt(4, controller) < 0 && getEntryAt(3, controller) < -1) {
            setEntryAt(4, (short)(getEntryAt(4, controller) * -1), controller);
            setEntryAt(3, (short)(getEntryAt(3, controller) + getEntryAt(4, controller)), controller);
        } else if (getEntryAt(4, controller) > 0 && getEntryAt(3, controller) > 1) {
            setEntryAt(4, (short)(getEntryAt(4, controller) * -1), controller);
            setEntryAt(3, (short)(getEntryAt(3, controller) + getEntryAt(4, controller)), controller);
        }
        ObjectNode state = (ObjectNode) Decoder.router().rootNode.slots[6];
        // While the delay is positive it drops by step, and the call returns before any move or
        // clamp: 5 with step 3 leaves 2 and returns, then the next call reaches -1, picks target
        // -1, fires OnFrame(47) and goes on.
        if (getEntryAt(11, controller) > 0) {
            setEntryAt(11, getEntryAt(11, controller) - step, controller);
            if (getEntryAt(11, controller) <= 0) {
                Decoder.pickTarget(-1, controller);
                OnFrame((byte)47, state);
            } else {
                return;
            }
        }
        int dx;
        int dy;
        // With flags 0, entries 6 and 7 are applied in full, and the position (state on x, short 0
        // on y) drops by the same amounts passed to shift.
        if (controller.flags == 0) {
            shift((short)getEntryAt(6, controller), (short)getEntryAt(7, controller), controller);
            controller.state -= getEntryAt(6, controller);
            Decoder.setShortAt(0, (short)(Decoder.getShortAt(0, controller) - getEntryAt(7, controller)), controller);
        } else if (getEntryAt(6, controller) != 0 || getEntryAt(7, controller) != 0 || Decoder.getChildByIndex(state).level != 0) {
            if (Decoder.getShortAt(1, controller) == 0 && Decoder.getShortAt(2, controller) == 0) {
                OnFrame((byte)47, state);
                return;
            }
            // The cap is doubled when the state's child has a level: with a pending x of -40 and a
            // cap of 14, dx is -14 and -26 stays pending; with 10 pending, dx is 10 and the
            // pending value becomes 0.
            int available = Decoder.getChildByIndex(state).level != 0 ? 28 : 14;
            if (Decoder.getShortAt(1, controller) < 0) {
                if (Decoder.getShortAt(1, controller) + available > 0) {
                    dx = Decoder.getShortAt(1, controller);
                    Decoder.setShortAt(1, (short)0, controller);
                } else {
                    dx = available * -1;
                    Decoder.setShortAt(1, (short)(Decoder.getShortAt(1, controller) + available), controller);
                }
            } else {
                if (Decoder.getShortAt(1, controller) - available < 0) {
                    dx = Decoder.getShortAt(1, controller);
                    Decoder.setShortAt(1, (short)0, controller);
                } else {
                    dx = available;
                    Decoder.setShortAt(1, (short)(Decoder.getShortAt(1, controller) - available), controller);
                }
            }
            if (Decoder.getShortAt(2, controller) < 0) {
                if (Decoder.getShortAt(2, controller) + available > 0) {
                    dy = Decoder.getShortAt(2, controller);
                    Decoder.setShortAt(2, (short)0, controller);
                } else {
                    dy = available * -1;
                    Decoder.setShortAt(2, (short)(Decoder.getShortAt(2, controller) + available), controller);
                }
            } else {
                if (Decoder.getShortAt(2, controller) - available < 0) {
                    dy = Decoder.getShortAt(2, controller);
                    Decoder.setShortAt(2, (short)0, controller);
                } else {
                    dy = available;
                    Decoder.setShortAt(2, (short)(Decoder.getShortAt(2, controller) - available), controller);
                }
            }
            shift((short)dx, (short)dy, controller);
            controller.state -= dx;
            Decoder.setShortAt(0, (short)(Decoder.getShortAt(0, controller) - dy), controller);
            // Once both pending values reach 0, flags and entries 6 and 7 are cleared, so the next
            // call takes the direct branch.
            if (Decoder.getShortAt(1, controller) == 0 && Decoder.getShortAt(2, controller) == 0) {
                controller.flags = 0;
                setEntryAt(6, 0, controller);
                setEntryAt(7, 0, controller);
            }
        } else {
            // With nothing left to step, the whole pending offset is applied at once and all
            // movement state is cleared; the return skips the bounds clamping below.
            shift(Decoder.getShortAt(1, controller), Decoder.getShortAt(2, controller), controller);
            controller.state -= Decoder.getShortAt(1, controller);
            Decoder.setShortAt(0, (short)(Decoder.getShortAt(0, controller) - Decoder.getShortAt(2, controller)), controller);
            applyTrail(true, controller);
            Decoder.setShortAt(1, (short)0, controller);
            Decoder.setShortAt(2, (short)0, controller);
            setEntryAt(6, 0, controller);
            setEntryAt(7, 0, controller);
            controller.flags = 0;
            return;
        }
        // When entry 8 is 2, applyTrail replaces x clamping; otherwise state is held within shorts
        // 5 to 6, shifting by the excess: state 3 with a minimum of 10 shifts by -7 and becomes
        // 10.
        if (getEntryAt(8, controller) == 2) {
            applyTrail(false, controller);
        } else if (controller.state < Decoder.getShortAt(5, controller)) {
            shift((short)(controller.state - Decoder.getShortAt(5, controller)), (short)0, controller);
            controller.state = Decoder.getShortAt(5, controller);
        } else if (Decoder.getShortAt(6, controller) < controller.state) {
            shift((short)(controller.state - Decoder.getShortAt(6, controller)), (short)0, controller);
            controller.state = Decoder.getShortAt(6, controller);
        }
        // The y position in short 0 is always held within shorts 7 to 3 in the same way.
        if (Decoder.getShortAt(0, controller) < Decoder.getShortAt(7, controller)) {
            shift((short)0, (short)(Decoder.getShortAt(0, controller) - Decoder.getShortAt(7, controller)), controller);
            Decoder.setShortAt(0, Decoder.getShortAt(7, controller), controller);
        } else if (Decoder.getShortAt(3, controller) < Decoder.getShortAt(0, controller)) {
            shift((short)0, (short)(Decoder.getShortAt(0, controller) - Decoder.getShortAt(3, controller)), controller);
            Decoder.setShortAt(0, Decoder.getShortAt(3, controller), controller);
        }
    }

    // Measures the widget's text; when wrapping, also splits it into lines
    public static void layoutText(Widget widget) {
        // Unwrapped text is one line; if text is null, textLength becomes 0 and the widths are
        // left untouched, and a null format changes only lineCount.
        if (!widget.wrapped) {
            widget.lineCount = 1;
            TextItem text = widget.text;
            int textLen = widget.textLength;
            Slot slot = widget.format;
            if (text == null || slot == null) {
                if (text == null) {
                    widget.textLength = 0;
                }
            } else {
                int width;
                if (!widget.keepSpaces) {
                    // Trailing spaces are dropped unless keepSpaces is set: "ab  " with a length
                    // of 4 becomes 2.
                    while (textLen > 0 && (text.data[textLen - 1] == 32)) {
                        textLen--;
                    }
                    widget.textLength = textLen;
                }
                short[] result = new short[1];
                if (textLen == 0) {
                    width = 0;
                } else {
                    ObjectNode metrics = slot.secondary;
                    Closure glyphTable = slot.handler;
                    int len = textLen;
                    int index = 0;
                    int totalWidth = 0;
                    // A negative length falls back to the byte length of the data from index.
                    if (len < 0) {
                        len = Decoder.byteLength(text.data) - index;
                    }
                    if (len > 0) {
                        // Trailing bytes that are -1, 10, or map to 255 in the metrics are left
                        // out of the measurement.
                        while (len > 0) {
                            byte b = text.data[(index + len) - 1];
                            if ((b != -1) && (b != 10) && (lookupIndex(b, metrics) != 255)) {
                                break;
                            }
                            len--;
                        }
                        boolean first = true;
                        // The first-character flag is set only for index 0, and len <= 0 after the
                        // post-decrement marks the last byte.
                        while (len-- > 0) {
                            totalWidth += Decoder.measureChar(glyphTable,
                                                                   text.data[index++],
                                                                   first, len <= 0, true, metrics);
                            first = false;
                        }
                    }
                    width = totalWidth;
                }
                result[0] = (short)width;
                widget.widths = result;
            }
            return;
        }
        short wrapWidth = widget.maxWidth;
        Slot slot = widget.format;
        // Wrapping does nothing, and keeps the earlier widths, when maxWidth is 0 or there is no
        // format.
        if (wrapWidth == 0 || slot == null) {
            return;
        }
        // Holds three ints per line: the offsets below read index i*3+1, and the widths read
        // i*3+2.
        TextItem lines = new TextItem(192, 192, 3);
        TextItem text = widget.text;
        short lineIndex = 1;
        // Break kind: 4 means no candidate yet, 0 forces a break at once, 1 follows class-bit-8
        // characters and 2 falls between bit-4 and bit-2 characters; kind 2 cannot replace a kind
        // 1 candidate.
        int breakKind = 4;
        short lastBreak = -1;
        int columnWidth = 0;
        int breakWidth = 0;
        int padding = 0;
        short spaceRun = 0;
        short textPtr = 0;
        Decoder.ensureLines(lines, 2);
        Decoder.setLineRange(lines, 0, 0);
        // The text must end in a 0 byte, because each step reads one byte ahead; empty text yields
        // a single empty line.
        byte ch = text.data[textPtr];
        int cls = Decoder.charClass(ch);
        if (ch == 0) {
            setLineBounds(lines, 0, 0);
            Decoder.setLineRange(lines, 1, 1);
            lineIndex = 2;
        }
        while (ch != 0) {
            byte cur = ch;
            int prevCls = cls;
            byte next = text.data[textPtr + 1];
            ch = next;
            cls = Decoder.charClass(next);
            boolean fits = true;
            // playSound with true gives the extended width: at wrapWidth 100 and columnWidth 95, a
            // result of exactly 100 fits only if the next character has class bit 8.
            int extended = columnWidth + playSound(cur, columnWidth == 0, true, slot);
            if (extended > wrapWidth) {
                fits = false;
            } else if (extended == wrapWidth) {
                fits = (cls & 8) != 0;
            }
            columnWidth += playSound(cur, columnWidth == 0, false, slot);
            int breakExtra = 0;
            // In CR LF the CR sets padding, so the forced break at the LF counts a run of 2
            // characters.
            if ((cur == '\r') && (next == '\n')) {
                padding = 1;
            } else {
                if ((prevCls & 0x10) != 0) {
                    short run = (short)(1 + (padding != 0 ? 1 : 0));
                    if ((breakKind == 1) && (lastBreak == (textPtr - run))) {
                        spaceRun += run;
                    } else {
                        spaceRun = run;
                    }
                    breakKind = 0;
                    breakExtra = 1;
                } else if ((breakKind >= 1) && ((prevCls & 8) != 0)) {
                    if ((breakKind == 1) && (lastBreak == (textPtr - 1))) {
                        spaceRun++;
                    } else {
                        spaceRun = 1;
                    }
                    breakKind = 1;
                    breakExtra = 1;
                }
                if (fits) {
                    if ((breakKind >= 2) && ((prevCls & 4) != 0) && ((cls & 2) != 0)) {
                        breakKind = 2;
                        spaceRun = 0;
                        breakExtra = 1;
                    }
                    if ((breakKind != 0) && (next == 0)) {
                        breakKind = 0;
                        if (breakExtra == 0) {
                            spaceRun = 0;
                        }
                        breakExtra = 1;
                    }
                } else if (breakKind == 4) {
                    lastBreak = (short)(textPtr - 1);
                    breakWidth = columnWidth - playSound(cur, columnWidth == 0, false, slot);
                }
                if (breakExtra != 0) {
                    lastBreak = textPtr;
                    breakWidth = columnWidth;
                }
                if ((breakKind == 0) || (!fits)) {
                    textPtr = lastBreak;
                    byte trimCh = text.data[lastBreak];
                    // Step back over the trailing run that does not count toward the line width
                    while (textPtr - spaceRun < lastBreak) {
                        breakWidth -= playSound(trimCh, breakWidth == 0, false, slot);
                        lastBreak--;
                        if (lastBreak >= 0) {
                            trimCh = text.data[lastBreak];
                        }
                    }
                    // When the line is not empty, its last character's non-final width is swapped
                    // for its width measured with the true flag.
                    if (lastBreak > lineEnd(lines, lineIndex - 1)) {
                        int adjusted = breakWidth - playSound(trimCh, breakWidth == 0, false, slot);
                        breakWidth = adjusted + playSound(trimCh, adjusted == 0, true, slot);
                    }
                    Decoder.ensureLines(lines, lineIndex + 1);
                    lines.values[((lineIndex - 1) * 3) + 2] = breakWidth;
                    setLineBounds(lines, lineIndex - 1, lastBreak);
                    Decoder.setLineRange(lines, lineIndex, textPtr + 1);
                    lineIndex++;
                    // Scanning restarts after the break point with all per-line state reset.
                    ch = text.data[textPtr + 1];
                    cls = Decoder.charClass(ch);
                    lastBreak = -1;
                    columnWidth = 0;
                    padding = 0;
                    breakKind = 4;
                    spaceRun = 0;
                }
            }
            textPtr++;
        }
        // Closes the last line at the terminator, with bounds of -1.
        Decoder.ensureLines(lines, lineIndex + 1);
        Decoder.setLineRange(lines, lineIndex, textPtr);
        setLineBounds(lines, lineIndex, -1);
        // Each offset packs the start from index i*3+1 into the high 16 bits and lineEnd into the
        // low 16: start 5 and end 12 give 327692.
        int outLines = lineIndex - 1;
        int[] offsets = new int[outLines + 1];
        for (int i = 0; i <= outLines; i++) {
            offsets[i] &= -65536;
            offsets[i] |= lineEnd(lines, i) & 65535;
            offsets[i] &= 65535;
            offsets[i] |= (lines.values[(i * 3) + 1] << 16);
        }
        short[] widthList = new short[outLines];
        for (int i = 0; i < outLines; i++) {
            widthList[i] = (short)lines.values[(i * 3) + 2];
        }
        widget.lineOffsets = offsets;
        widget.widths = widthList;
        widget.wrapWidth = wrapWidth;
        widget.lineCount = (short)outLines;
        // Height is lines times slotSize minus getTrackChannel: 3 lines with a slotSize of 12 and
        // a track of 2 give 34.
        setTextBounds(wrapWidth, (short)((outLines * (short)Decoder.slotSize(widget.format)) - getTrackChannel(widget.format)), widget);
    }

}
