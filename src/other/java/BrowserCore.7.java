/*
 * Decodes tagged values from a ModelData stream, lays out wrapped text lines, builds and queues
 * node trees, checks whether nodes are complete, and creates views for numbered commands.
 * decodeValue reads a marker, then either decodes a new value into the source's value table or
 * resolves a back-reference, recursing for composite types. computeLineBreaks splits a unit's byte
 * text into lines no wider than a limit and stores packed line bounds and widths on the unit.
 * loadNode builds a node and its children depth-first and queues incomplete data. isComplete walks
 * those nodes by kind, and createView attaches nodes that isComplete later inspects.
 */
import java.util.Vector;

public final class BrowserCore {

    /**
     * Decodes a value from the model's stream, possibly using the type descriptor.
     *
     * @param typeIdx   the type index
     * @param useType   whether to read type from stream
     * @param batch     not read
     * @param source    the model being read from
     * @return          the decoded value
     */
    public static Object decodeValue(byte typeIdx, boolean useType, boolean batch,
        ModelData source)
        {
        // The marker decides the path: 0 decodes a new value, 1 yields null, and anything from 2
        // up is a back-reference to index marker minus 2.
        short type = readShortX(source);

        Object result;
        if (type == 0) {
            // When useType is false, the caller's typeIdx is the type, so composite readers can
            // decode fixed-type parts with no type byte in the stream.
            if (useType)
                typeIdx = readByte(source);

            // The slot is reserved and the counter bumped before decoding, so a composite value
            // gets a lower index than the nested values it decodes, matching the order of markers
            // in the stream.
            int slot = Chooser.readInt(2, source);

            setIntSlot(2, slot + 1, source);
            Object[] values = (Object[]) source.slots[5];
            Object value;

            switch (typeIdx) {
                case -4:
                value = new Short(readShortX(source));
                break;

                case -3:
                value = new Byte(readByte(source));
                break;

                case -2:
                value = new Boolean(hasNonzeroU(source));
                break;

                case 1:
                {
                    Unit unit = new Unit(8);
                    value = unit;
                    Chooser.readUnit(source, unit);
                }
                break;

                case 2:
                {
                    ImageSprite image = new ImageSprite(0);
                    value = image;
                    // Which reader runs depends on the mode the ImageSprite constructor leaves;
                    // the stream is not consulted for this choice.
                    if (image.mode != 0) {
                        Chooser.readImageReference(source, image);
                    } else {
                        Chooser.readInlineImage(source, image);
                    }
                }
                break;

                case 3:
                // The length read is a count of three-byte groups plus four bytes, so a count of 2
                // reads 10 bytes.
                value = readBytes(readShortX(source) * 3 + 4, source);
                break;

                case 4:
                {
                    Unit unit = new Unit(12);
                    value = unit;
                    Chooser.readUnit(source, unit);
                }
                break;

                case 5:
                {
                    Sprite sprite = new Sprite();
                    value = sprite;
                    // Frames are always read as type 6 without a type byte; for the layer the
                    // stream supplies the type byte, which replaces the -20 passed here.
                    sprite.frames = (short []) decodeValue((byte) 6, false, false, source);
                    sprite.layer = (Drawable) decodeValue((byte) -20, true, false, source);
                }
                break;

                case 6:
                {
                    // The read count is multiplied by 8, so a count of 2 reads 16 variable-length
                    // shorts.
                    int len = readShortX(source) << 3;
                    short[] aValue = new short[len];
                    for (int i = 0; i < len; ++i)
                        aValue[i] = readVarShort(source);
                    value = aValue;
                }
                break;

                case 7:
                {
                    Packet packet = new Packet(3);
                    value = packet;
                    packetRead(source, packet);
                }
                break;

                case 8:
                {
                    Unit unit = new Unit(3);
                    value = unit;
                    Chooser.readUnit(source, unit);
                }
                break;

                case 9:
                {
                    short[] d = new short[3];
                    value = d;
                    vec3Read(source, d);
                }
                break;

                case 10:
                {
                    Unit unit = new Unit(16);
                    value = unit;
                    Chooser.readUnit(source, unit);
                }
                break;

                case 11:
                {
                    Unit unit = new Unit(6);
                    value = unit;
                    Chooser.readUnit(source, unit);
                }
                break;

                case 12:
                {
                    Unit unit = new Unit(1);
                    value = unit;
                    Chooser.readUnit(source, unit);
                }
                break;

                case 13:
                {
                    Unit unit = new Unit(2);
                    value = unit;
                    Chooser.readUnit(source, unit);
                }
                break;

                case 14:
                {
                    Packet packet = new Packet(0);
                    value = packet;
                    packetRead(source, packet);
                }
                break;

                case 15:
                {
                    short[] d1 = new short[2];
                    value = d1;
                    d1[0] = readShortX(source);
                    d1[1] = readShortX(source);
                }
                break;

                case 16:
                {
                    Board board = new Board(1);
                    value = board;
                    // As with images, the branch follows the format set by the Board constructor.
                    if (board.format != 2) {
                        Chooser.readBoard(source, board);
                    } else {
                        readBoardList(source, board);
                    }
                }
                break;

                case 17:
                {
                    ModelData model = new ModelData(26);
                    value = model;
                    // These three reads must stay in this order because they consume the stream in
                    // sequence.
                    model.slots[1] = (short[]) decodeValue((byte) 6, false, false, source);
                    model.slots[2] = new short[Chooser.readVarInt(source)];
                    model.slots[0] = readBytes(3, source);
                }
                break;

                case 18:
                {
                    Unit unit = new Unit(11);
                    value = unit;
                    Chooser.readUnit(source, unit);
                }
                break;

                case 19:
                value = new Integer(Chooser.readVarInt(source));
                break;

                case 20:
                {
                    Board board = new Board(2);
                    value = board;
                    if (board.format != 2) {
                        Chooser.readBoard(source, board);
                    } else {
                        readBoardList(source, board);
                    }
                }
                break;

                case 21:
                {
                    ImageSprite image = new ImageSprite(1);
                    value = image;
                    if (image.mode != 0) {
                        Chooser.readImageReference(source, image);
                    } else {
                        Chooser.readInlineImage(source, image);
                    }
                }
                break;

                default:
                // An unrecognised type still uses up its slot, which then holds null.
                value = null;
                break;
            }
            values[slot] = value;
            result = value;

        } else if (type == 1) {
            result = null;
        } else { // from another array
            // Example: marker 7 gives index 5; if the first child holds 3 values and the second
            // holds 4, the search passes the first (index becomes 2) and returns the second
            // child's value at index 2.
            type = (short) (type - 2);

            int number_of_children = Chooser.readInt(5, source);

            for (int i = 0; i < number_of_children; ++i) {
                ModelData model2 = ((ModelData[]) source.slots[3])[i];
                // Null children are skipped without reducing the index, so they take no part in
                // the numbering.
                if (model2 != null) {

                    if (type < Chooser.readInt(3, model2)) {
                        return ((Object[]) model2.slots[4])[type];
                    }
                    type -= Chooser.readInt(3, model2);
                }
            }
            // Indices left over after all children are looked up in the source's own table; past
            // its count the result is null.
            if (type < Chooser.readInt(4, source)) {
                result = ((Object[]) source.slots[5])[type];
            } else {
                result = null;
            }
        }
        return result;
        }

    /**
     * Without wrapping, only the trailing spaces are trimmed and one width is stored. With
     * wrapping, the text is scanned one byte at a time up to the zero terminator, the latest
     * allowed break point is tracked, and at each break the scan rewinds to that point. Each
     * line's start, end and width go into a scratch packet, and the packed results go onto the
     * unit.
     */
    public static void computeLineBreaks(Unit unit) {
        if (!unit.wrapLines) {
            // single line: only trailing spaces are trimmed
            unit.level = 1;
            Packet oldData = unit.packet;
            int ci = unit.timer;
            if ((oldData != null) && (unit.board != null)) {
                // When paused, the stored length is kept as it is and only the width is measured.
                if (!unit.paused) {
                    while ((ci > 0) && (oldData.data[ci - 1] == 32)) ci--;
                    unit.timer = ci;
                }
                // The single width covers bytes 0 up to the trimmed length.
                unit.weights = new short[] {(short) resolveNode(oldData, 0, ci, true,
                    unit.board)};
            } else if (oldData == null) {
                // A missing packet resets the length; with a packet but no board, only level is
                // set.
                unit.timer = 0;
                return;
            }
            return;
        }

        short oldLimit = unit.speed;
        Board board = unit.board;

        // A zero width limit or a missing board leaves the unit unchanged.
        if ((oldLimit == 0) || (board == null)) {
            return;
        }
        // The scratch packet keeps three values per line: start, end and width, at offsets 0, 1
        // and 2 of index times 3.
        Packet newData = new Packet(192, 192, 0);
        Packet oldData = unit.packet;
        short newIndex = 1;
        // 4: no break candidate yet, 0..2: kind of the last break candidate
        int oi = 4;
        short breakAt = -1;
        int wi = 0;
        int breakWidth = 0;
        boolean hasCR = false;
        short newLineOffs = 0;
        packetAdd(newData, 2);
        Chooser.setLineStart(newData, 0, 0);

        short ti = 0;

        byte lastWritten = oldData.data[0];
        byte nextWritten = lastWritten;
        int nextFlags = Chooser.charFlags(lastWritten);

        if (lastWritten == 0) {
            Chooser.setLineEnd(newData, 0, 0);
            Chooser.setLineStart(newData, 1, 1);
            newIndex = 2;
        }

        // nextWritten and nextFlags give one byte of lookahead, which the break rules below need.
        while (nextWritten != 0) {
            byte current = nextWritten;
            int currentFlags = nextFlags;
            byte byteRead = oldData.data[ti + 1];
            nextWritten = byteRead;
            nextFlags = Chooser.charFlags(byteRead);

            boolean allowBreak = true;
            // The width is tested with the character measured as if it ended the line, but wi
            // grows by its normal width.
            int widthWithChar = wi + charWidth(current, wi == 0, true, board);
            if (widthWithChar > oldLimit) {
                allowBreak = false;
            } else if (widthWithChar == oldLimit) {
                // Exactly filling the limit is accepted only when the next character carries flag
                // 8, so a line may end flush just before such a character.
                allowBreak = ((nextFlags & 8) != 0);
            }
            wi += charWidth(current, wi == 0, false, board);

            boolean alreadyBeyondBox = false;
            // A CR directly before LF is only noted; the following forced break then counts two
            // characters instead of one.
            if (current == 13 && byteRead == 10) {
                hasCR = true;
            } else {
                if ((currentFlags & 0x10) != 0) {
                    // forced line break, one or two characters long
                    short breakLength = (short) (1 + (hasCR ? 1 : 0));
                    // A forced break right after a run of flag-8 characters extends that run, so
                    // both are dropped together from the line end.
                    if (oi == 1 && breakAt == ti - breakLength) {
                        newLineOffs += breakLength;
                    } else {
                        newLineOffs = breakLength;
                    }
                    oi = 0;
                    alreadyBeyondBox = true;
                } else if (oi >= 1 && (currentFlags & 8) != 0) {
                    // Consecutive flag-8 characters lengthen the run: three in a row give
                    // newLineOffs 3, while one after a gap restarts it at 1.
                    if (oi == 1 && breakAt == ti - 1) {
                        newLineOffs++;
                    } else {
                        newLineOffs = 1;
                    }
                    oi = 1;
                    alreadyBeyondBox = true;
                }

                if (allowBreak) {
                    // A break between a flag-4 character and a following flag-2 character drops
                    // nothing from the line end.
                    if (oi >= 2 && (currentFlags & 4) != 0 && (nextFlags & 2) != 0) {
                        oi = 2;
                        newLineOffs = 0;
                        alreadyBeyondBox = true;
                    }
                    // The terminator closes the last line; a trailing run counted above is still
                    // dropped.
                    if (oi != 0 && byteRead == 0) {
                        oi = 0;
                        if (!alreadyBeyondBox) {
                            newLineOffs = 0;
                        }
                        alreadyBeyondBox = true;
                    }
                } else if (oi == 4) {
                    // no candidate yet: break right before the current character
                    if (ti > getLineStart(newData, newIndex - 1)) {
                        breakAt = (short) (ti - 1);
                        breakWidth = wi - charWidth(current, wi == 0, false, board);
                    } else {
                        // the first character of the line is kept on the line by itself
                        alreadyBeyondBox = true;
                    }
                }

                // Any candidate found on this character moves the break point and its width to the
                // current position.
                if (alreadyBeyondBox) {
                    breakAt = ti;
                    breakWidth = wi;
                }

                // Either a forced break is due or the limit is exceeded; the scan rewinds to the
                // latest break point, and bytes after it are scanned again on the new line.
                if (oi == 0 || !allowBreak) {
                    ti = breakAt;
                    byte ch = oldData.data[breakAt];
                    // drop the break characters from the end of the line
                    while (ti - newLineOffs < breakAt) {
                        breakWidth -= charWidth(ch, breakWidth == 0, false, board);
                        breakAt--;
                        if (breakAt >= 0) ch = oldData.data[breakAt];
                    }
                    // For a non-empty line, the last kept character is re-measured as a
                    // line-ending character.
                    if (breakAt > getLineStart(newData, newIndex - 1)) {
                        int trimmed = breakWidth - charWidth(ch, breakWidth == 0, false, board);
                        breakWidth = trimmed + charWidth(ch, trimmed == 0, true, board);
                    }

                    packetAdd(newData, newIndex + 1);
                    newData.values[(newIndex - 1) * 3 + 2] = breakWidth;
                    Chooser.setLineEnd(newData, newIndex - 1, breakAt);
                    Chooser.setLineStart(newData, newIndex, ti + 1);
                    newIndex++;

                    // The lookahead is reloaded because ti jumped back; ti++ below makes the next
                    // pass start at the new line.
                    nextWritten = oldData.data[ti + 1];
                    nextFlags = Chooser.charFlags(nextWritten);

                    breakAt = -1;
                    wi = 0;
                    hasCR = false;
                    oi = 4;
                    newLineOffs = 0;
                }
            }
            ti++;
        }
        // A closing entry starts at the terminator position and has end -1; it is not copied into
        // counters.
        packetAdd(newData, newIndex + 1);
        Chooser.setLineStart(newData, newIndex, ti);
        Chooser.setLineEnd(newData, newIndex, -1);

        int lineCount = newIndex - 1;
        // counters holds one entry more than there are lines, and each packs start and end; start
        // 5 with end 12 packs to 0x000C0005.
        int[] counters_ = new int[lineCount + 1];
        for (int i = 0; i <= lineCount; ++i) {
            // low half: line start, high half: line end
            counters_[i] = counters_[i] & ~0xFFFF | (short) getLineStart(newData, i);
            counters_[i] = counters_[i] & 0xFFFF | newData.values[i * 3 + 1] << 16;
        }
        short[] weights = new short[lineCount];
        for (int i = 0; i < lineCount; ++i) weights[i] = (short) newData.values[i * 3 + 2];
        unit.counters = counters_;
        unit.weights = weights;
        unit.rank = oldLimit;
        unit.level = (short) lineCount;
        // Height is lines times line height minus one gap, so 3 lines of height 12 with gap 2 give
        // 34.
        setSize(oldLimit, (short) (lineCount * (short) Chooser.lineHeight(unit.board)
            - getLineGap(unit.board)), unit);
    }

    /**
     * Builds a node for id, reusing a linked existing node, loads up to the collected child ids
     * recursively in the same model, queues data that is neither complete nor pending, and records
     * it in the model's table.
     */
    public static ModelData loadNode(int id, short key, int mode, ModelData model) {
        int[] childIds = new int[5];
        int childCount = Chooser.collectChildIds(id, childIds, model);
        ModelData existing = findChild(id, model);
        ModelData node = existing;
        // A linked node keeps its data, so no new data, child array or table entry is made for it.
        boolean linked = existing != null && isLinked(existing);
        ModelData data;
        if (!linked) {
            ModelData owner = (ModelData) model.slots[0];
            // The mask selects bits 15 to 29 of id as the base order; bits 0 to 14 later pick the
            // table slot.
            int base = extractBits(id, 1073709056, 15);
            int offset = 0;
            // When the top bit of id is set, the key's position in the root's list is added to the
            // order.
            if ((id & 0x80000000) != 0) {
                offset = Chooser.indexOf(key, (ModelData) getRootNode().buffer.slots[10]);
            }
            ModelData created = new ModelData(8);
            created.slots[1] = owner;
            created.order = (short) (base + offset);
            data = created;
            setIntSlot(5, childCount, created);
            // The child array is sized from the count just stored, so it holds one entry per
            // collected id.
            created.slots[3] = new ModelData[Chooser.readInt(5, created)];
        } else {
            data = (ModelData) existing.slots[1];
        }

        int flaggedChildren = 0;
        for (int i = 0; i < childCount; i++) {
            // Children are loaded depth-first before this node's data is checked or queued.
            ModelData child = loadNode(childIds[i], key, mode, model);
            if (!linked) {
                ((ModelData[]) data.slots[3])[i] = (ModelData) child.slots[1];
            }
            if ((Chooser.readInt(1, child) & 0x4000) != 0) {
                flaggedChildren++;
            }
        }

        if (!isComplete(data) && !isPending(data)) {
            // A model in state 0 defers the data to the shared vector instead of the queue.
            boolean deferred = model.state == 0;
            if (Chooser.forceGc) {
                Runtime.getRuntime().gc();
            }
            if (deferred) {
                Vector vector = (Vector) Chooser.sharedModel.slots[6];
                // State is set to 1 before the data is added, so later calls can find it pending
                // instead of queuing it twice.
                data.state = 1;
                vector.addElement(data);
            } else {
                data.state = 1;
                Chooser.enqueue(data);
            }
        }

        if (!linked) {
            int slotIndex = extractBits(id, 32767, 0);
            ModelData entry = ((ModelData[]) model.slots[1])[slotIndex];
            if (entry == null) {
                // A missing table entry is created; an existing one is reused and its data
                // replaced.
                entry = new ModelData(56);
                ((ModelData[]) model.slots[1])[slotIndex] = entry;
            }
            entry.slots[1] = data;
            setIntSlot(0, id, entry);
            Chooser.assignKey(key, entry);
            if ((id & 0x80000000) != 0) {
                // The top bit of id carries over into flag 0x4000 on the entry.
                setIntSlot(1, Chooser.readInt(1, entry) | 0x4000, entry);
            }
            node = entry;
        }
        // The mask 16383 covers bits 0 to 13, just below the 0x4000 flag bit, and 1 is written
        // there.
        setIntSlot(1, replaceBits(Chooser.readInt(1, node), 1, 16383, 0), node);
        if (flaggedChildren > 0) {
            // The flag spreads upward: a parent gets 0x4000 when any loaded child has it.
            setIntSlot(1, Chooser.readInt(1, node) | 0x4000, node);
        }
        return node;
    }

    /**
     * Completeness is resolved by walking the links chosen by kind; any null link along the path
     * makes the result false.
     */
    public static boolean isComplete(ModelData model) {
        byte kind = model.kind;
        if (kind == 10) {
            ModelData child = (ModelData) model.slots[4];
            return child != null && isComplete(child);
        }
        if (kind == 8) {
            // Kind 8 ends the walk: it is complete only in state 6, not in state 1, which loadNode
            // sets on queuing.
            return (byte) model.state == 6;
        }
        if (kind == 0) {
            ModelData first = (ModelData) model.slots[0];
            return first != null && isComplete(first);
        }
        if (kind == 86 || kind == 85) {
            ModelData child = (ModelData) model.slots[4];
            return child != null && isComplete(child);
        }
        if (kind == 87) {
            ModelData child = (ModelData) model.slots[4];
            if (child != null && isComplete(child)) {
                // Kind 87 also needs the target of the root's active node to be complete.
                ModelData active = (ModelData) ((ModelData) getRootNode().buffer.slots[11]).slots[1];
                ModelData target = (ModelData) active.slots[1];
                if (target != null && isComplete(target)) {
                    return true;
                }
            }
            return false;
        }
        if (kind == 77 || kind == 56) {
            ModelData target = (ModelData) model.slots[1];
            return target != null && isComplete(target);
        }
        if (kind == 25) {
            ModelData child = (ModelData) model.slots[4];
            return child != null && isComplete(child)
                && isActive((ModelData) ((ModelData) getRootNode().buffer.slots[11]).slots[1]);
        }
        // Other kinds need their child, an active root node, and an attachment in slot 8 that is
        // complete if present.
        ModelData attached = (ModelData) model.slots[8];
        boolean attachedReady = attached == null || isComplete(attached);
        ModelData child = (ModelData) model.slots[4];
        return child != null && isComplete(child)
            && isActive((ModelData) ((ModelData) getRootNode().buffer.slots[11]).slots[1])
            && attachedReady;
    }

    /**
     * Commands matched below get a fixed construction; every unmatched command falls back to the
     * default view.
     */
    public static ModelData createView(int command, ModelData model) {
        ModelData view = null;
        ModelData settings = (ModelData) getRootNode().buffer.slots[6];
        switch (command) {
            case -29:
                view = new ModelData(30, 622611, -30, -31, 14, 53);
                break;
            case -28:
                view = new ModelData(29, 622611, 24, -93, 12, 53);
                break;
            case -27:
                view = new ModelData(28, 622611, -98, -93, 13, 53);
                break;
            case -16:
                view = new ModelData(27, 622611, -97, 2, 11, 53);
                break;
            case -15:
                // The fifth argument is chosen from the settings mode: 9 when the mode is 1,
                // otherwise 10.
                view = new ModelData(26, 622611, -96, -93, getMode(settings) == 1 ? 9 : 10, 53);
                break;
            case -14:
                view = new ModelData(25, 622611, -92, -93, 8, 53);
                break;
            case -13:
                view = new ModelData(9, 491535, 41);
                break;
            case -12:
                view = new ModelData(10, 458766, 52);
                // Views given a slot 8 attachment count as complete only once it is complete too,
                // by the last rule of isComplete.
                view.slots[8] = new ModelData(77);
                break;
            case -11:
                view = new ModelData(14, 524304, 18);
                view.slots[8] = new ModelData(77);
                break;
            case -10:
                view = new ModelData(20, 557073, 96);
                view.slots[8] = new ModelData(77);
                break;
            case -9:
                view = new ModelData(31, 655380, 87);
                break;
            case -8:
                view = new ModelData(8, 425997, 38);
                view.slots[8] = new ModelData(77);
                break;
            case -7:
                view = new ModelData(4, 327690, 3000, 25);
                break;
            case -6:
                view = new ModelData(6, 622611, -80, -81, 41, 12);
                break;
            case -5:
                view = new ModelData(15, 393228, 83);
                view.slots[8] = new ModelData(77);
                break;
            case -4:
                view = new ModelData(7, 393228, 83);
                view.slots[8] = new ModelData(77);
                break;
            case -2:
                view = new ModelData(3, 360459, 3000, 85);
                break;
            case 2:
                view = new ModelData(16, 688149, 75);
                view.slots[8] = new ModelData(77);
                break;
            case 3:
                view = new ModelData(11, 589842, 37, 38, 0, 7, -93, 6);
                break;
            case 4:
                view = new ModelData(12, 589842, 39, 40, 0, 7, -93, 6);
                break;
            case 5:
                view = new ModelData(13, 589842, 41, 42, 0, 7, -93, 6);
                break;
            case 14:
                // Before the view is built, command 14 clears the settings and resets its slot 2
                // and state.
                clearModel(settings);
                Chooser.resetSlot(2, settings);
                settings.state = 0;
                view = new ModelData(18, 720918, 98);
                view.slots[8] = new ModelData(77);
                break;
            case 23:
                view = new ModelData(2, 753687, 3000, 85);
                break;
            case 24:
                {
                    // Command 24 releases the owner and sets slot 4 of the owner's owner to 1,
                    // then builds the same view as command 2.
                    ModelData owner = (ModelData) model.slots[0];
                    releaseModel(owner);
                    setIntSlot(4, 1, getOwner(owner));
                    view = new ModelData(16, 688149, 75);
                    view.slots[8] = new ModelData(77);
                }
                break;
            default:
                break;
        }
        if (view == null) {
            view = Chooser.createDefaultView(command, model);
        }
        return view;
    }
}
