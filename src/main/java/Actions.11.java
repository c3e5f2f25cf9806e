import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Actions {

    /**
     * Returns true when the key is consumed here. Keys 114 and 115 toggle a flag and still return
     * false. keyCode indexes go.coords, so it must lie within that array; setupGame makes it 125
     * entries long.
     */
    public static boolean processKey(int keyCode, boolean keyUp, GameObject go) {
        if (keyCode == 0) {
            return false;
        } else if (keyCode == 24) {
            if (!keyUp) {
                VmState sysEntity = (VmState) Engine.activeUnit.slots[4];
                // Each press moves the volume by 51 from the current maxLimit, in either
                // direction.
                Engine.setVolumeLevel((short) (sysEntity.maxLimit + 51), sysEntity);
            }

            return true;
        } else if (keyCode == 25) {
            if (!keyUp) {
                VmState sysEntity = (VmState) Engine.activeUnit.slots[4];
                Engine.setVolumeLevel((short) (sysEntity.maxLimit - 51), sysEntity);
            }

            return true;
        } else {
            switch (keyCode) {
                case 114:
                    if (!keyUp) {
                        go.dirty = !go.dirty;
                    }

                    return false;
                case 115:
                    if (!keyUp) {
                        go.enabled = !go.enabled;
                    }

                    return false;
                default: {
                    int mappedKey = keyCode;
                    // A zero entry in coords means the key is not remapped, so the raw keyCode is
                    // sent.
                    if (go.coords[keyCode] != 0) {
                        mappedKey = go.coords[keyCode];
                    }

                    // go.score holds the one key currently held down; 0 means none.
                    int currentKey = go.score;
                    GameObject mainObj = go.origin;
                    if (keyUp) {
                        // Only releasing the held key sends -121. Releasing any other key matters
                        // only while paused, and then it releases the held key.
                        if (currentKey == keyCode) {
                            go.score = 0;
                            Engine.sendEvent(mainObj, -121, mappedKey, mainObj);
                        } else if (go.paused) {
                            processKey(currentKey, true, go);
                        }
                    } else if (currentKey != 0) {
                        processKey(currentKey, true, go);
                        if (!go.paused) {
                            processKey(keyCode, false, go);
                        }
                    } else {
                        go.score = keyCode;
                        go.index = Integer.MAX_VALUE;
                        Engine.sendEvent(mainObj, -120, mappedKey, mainObj);
                        // -119 is sent only if go.origin still refers to the object captured
                        // before -120 was sent.
                        if (go.origin == mainObj) {
                            Engine.sendEvent(mainObj, -119, mappedKey, mainObj);
                        }
                    }

                    return true;
                }
            }
        }
    }

    public static void refreshSlots(VmState st) {
        VmState panelState = (VmState) Engine.getPlayerSprite().context.slots[6];
        int rowA = ((int[]) panelState.slots[26])[0];
        int rowB = ((int[]) panelState.slots[26])[1];

        // Six columns. The rowA column hides item 14+i and the rowB column hides item 8+i. In
        // those two columns the other item is left as it is. Every other column shows both items.
        for (int i = 0; i < 6; i++) {
            if (rowA == i) {
                setActive(false, (GameObject) getItemAt(14 + i, (VmState) st.slots[5]));
            } else if (rowB == i) {
                setActive(false, (GameObject) getItemAt(8 + i, (VmState) st.slots[5]));
            } else {
                setActive(true, (GameObject) getItemAt(8 + i, (VmState) st.slots[5]));
                setActive(true, (GameObject) getItemAt(14 + i, (VmState) st.slots[5]));
            }
        }

    }

    /**
     * A nonzero slotVal removes its first match. Zero removes the first nonzero entry, but passes
     * over a 4 unless it is the last counted entry. The loop scans only the first count entries,
     * so it relies on each row keeping its nonzero values first.
     */
    public static void removeSlot(short slotVal, VmState st) {
        byte row = (byte) Engine.getShortAt(2, st);
        int count = ((int[]) st.slots[22])[row];

        for (int i = 0; i < count; i++) {
            if (slotVal != 0) {
                if (((int[][]) st.slots[36])[row][i] == slotVal) {
                    ((int[][]) st.slots[36])[row][i] = 0;
                    ((int[]) st.slots[22])[row]--;
                    break;
                }
            } else if ((((int[][]) st.slots[36])[row][i] != 4 || count - (i + 1) <= 0) && ((int[][]) st.slots[36])[row][i] != 0) {
                ((int[][]) st.slots[36])[row][i] = 0;
                ((int[]) st.slots[22])[row]--;
                break;
            }
        }

        short[] slots = new short[9];

        for (int i = 0; i < 9; i++) {
            slots[i] = (short) ((int[][]) st.slots[36])[row][i];
        }

        // bubble sort, descending
        int sorted = 1;
        // Sorting descending pushes the cleared 0 to the end, which keeps the row packed for the
        // next scan.
        while (sorted == 1) {
            sorted = 0;
            for (int j = 0; j < 8; j++) {
                if (slots[j + 1] > slots[j]) {
                    short temp = slots[j + 1];
                    slots[j + 1] = slots[j];
                    slots[j] = temp;
                    sorted = 1;
                }
            }
        }

        for (int j = 0; j < 9; j++) {
            ((int[][]) st.slots[36])[row][j] = slots[j];
        }

    }

    public static void initTables(VmState lstate) {
        if ((VmState) lstate.slots[1] == null) {
            // Built only once. Later calls keep the existing tables.
            lstate.slots[1] = new VmState((Buffer) lstate.slots[2], 71);
            VmState inputEntity = new VmState(105);
            inputEntity.slots[2] = (VmState) lstate.slots[1];
            // The first int is read and discarded.
            Actions.readInt(inputEntity);
            Actions.setIntAtZero(0, 0, lstate);
            Actions.setIntAtZero(0, Actions.readInt(inputEntity), lstate);
            short c = Actions.getShortS(inputEntity);
            // One spare entry. The last element stays 0 because the loop fills only c of them.
            lstate.slots[3] = new int[c + 1];

            for (int i = 0; i < c; i++) {
                int nextInt = Actions.readInt(inputEntity);
                ((int[]) lstate.slots[3])[i] = nextInt;
            }
        }

    }

    public static void flushPending(VmState receiver) {
        prepareFlush(receiver);
        if ((VmState) receiver.slots[8] != null) {
            setVisible(false, (VmState) receiver.slots[8]);
        }

        if (receiver.state != 0) {
            VmState ctx = Engine.createSprite(98307);
            GameObject msg = (GameObject) getItemAt(1, (VmState) ctx.slots[1]);
            Engine.addToList((GameObject) receiver.slots[2], Engine.getPlayerSprite().sibling);
            Engine.addToList(msg, Engine.getPlayerSprite().sibling);
            msg.visible = true;
            msg.score = 0;

            for (int i = 0; i < ((GameObject) receiver.slots[9]).counter; i++) {
                Engine.setSelected2(false, ((GameObject) receiver.slots[9]).children[i]);
            }

            setIntAtZero(5, 0, receiver);
            Engine.resolveTurn(ctx);
        }

    }

    public static int measureText(Buffer input, int p, int length, boolean logicalReset, Slot ss) {
        if (length == 0) {
            return 0;
        } else {
            VmState canvasEntity = ss.owner;
            Frame mFrame = ss.value;
            int resolvedLen = length;
            int textWidth = 0;
            int firstChar = 1;
            if (length < 0) {
                // A negative length means measure up to the zero terminator.
                resolvedLen = lengthOfZeroTerminated(input.shortData) - p;
            }

            if (resolvedLen > 0) {
                // trim trailing terminators, line breaks and unknown glyphs
                do {
                    // 0xFFFF from binarySearchId marks a glyph missing from the font. Such glyphs,
                    // 255 and line breaks at the end add no width.
                    if (input.shortData[p + resolvedLen - 1] != 255 && input.shortData[p + resolvedLen - 1] != 10 && Engine.binarySearchId(input.shortData[p + resolvedLen - 1], canvasEntity) != '\uffff') {
                        break;
                    }
                } while (--resolvedLen > 0);

                while (resolvedLen-- > 0) {
                    // The first glyph and the last one get their own flags. With three glyphs,
                    // resolvedLen runs 2, 1, 0, so only the third sees resolvedLen <= 0.
                    textWidth += lookupFrameValue(mFrame, input.shortData[p++], firstChar != 0, resolvedLen <= 0, logicalReset, canvasEntity);
                    firstChar = 0;
                }
            }

            return textWidth;
        }
    }

    public static void layoutPanel(VmState st) {
        VmState rollEntity = (VmState) Engine.getPlayerSprite().context.slots[6];
        VmState parent = getLinkedChild(rollEntity);
        GameObject textObj = (GameObject) getItemAt(214, parent);
        int countfoo = Engine.getIntValue(rollEntity);
        setFrameData(new Buffer(countfoo, 0), textObj);
        GameObject container = (GameObject) getItemAt(213, parent);
        byte row = Actions.getSelectedIndex(rollEntity);
        Engine.attachLayer((Tile) getItemAt(201 + ((int[]) rollEntity.slots[26])[row], parent), container);
        GameObject canvas = (GameObject) getItemAt(12, getChildAt(rollEntity));
        // The canvas is selected only when the count is positive.
        if (countfoo > 0) {
            Engine.setSelected2(true, canvas);
        } else {
            Engine.setSelected2(false, canvas);
        }

    }

    public static void setOffset(short dx, short dy, boolean opt, VmState lstate) {
        if (dx == 0 && dy == 0) {
            return;
        }
        // opt moves only slot 3. Otherwise slots 4 and 5 move and slot 6 is re-centred on slot 5.
        // For example, health 10 with speeds 40 and 20 places slot 6 at 10 + (40 - 20) / 2 = 20.
        if (opt) {
            moveBy(dx, dy, (GameObject) lstate.slots[3]);
        } else {
            moveBy(dx, dy, (GameObject) lstate.slots[4]);
            moveBy(dx, dy, (GameObject) lstate.slots[5]);
            setPosition(((GameObject) lstate.slots[5]).width, (short) (((GameObject) lstate.slots[5]).health + (((GameObject) lstate.slots[5]).speed - ((GameObject) lstate.slots[6]).speed) / 2), (GameObject) lstate.slots[6]);
        }
    }

    private static void readData(VmState vmstate, Buffer image) {
        if (image.type != 0) {
            image.flags = Actions.readInt(vmstate);
            int count = image.flags;
            byte[] data = new byte[count * 4];
            Actions.readFully(data, 0, count * 4, (VmState) vmstate.slots[2]);
            int[] i = new int[count];
            int p = 0;

            // big-endian ints
            for (int t = 0; t < count << 2; t += 4) {
                // Each lower byte is masked to drop its sign extension. The top byte needs no mask
                // because the shift by 24 pushes its extension out. The bytes 00 00 01 02 give
                // 258.
                i[p++] = data[t] << 24 | (data[t + 1] & 255) << 16 | (data[t + 2] & 255) << 8 | data[t + 3] & 255;
            }

            image.intData = i;
        } else {
            short c = Actions.getShortS(vmstate);
            image.shortData = null;
            image.shortData = Engine.readShorts(c, vmstate);
        }

    }

    public static int readInt(VmState ss) {
        // flags 34 reads from a byte array at position field 1. Flags 71 reads from chunked
        // resources through a 4-byte scratch array. Flags 105 forwards to slots[2]. Anything else
        // combines two big-endian shorts.
        switch (ss.flags) {
            case 34:
                byte[] bt = (byte[]) ss.slots[1];
                int pos = Engine.getField(1, ss);
                int r = bt[pos] << 24 | (bt[pos + 1] & 255) << 16 | (bt[pos + 2] & 255) << 8 | bt[pos + 3] & 255;
                Actions.setIntAtZero(1, Engine.getField(1, ss) + 4, ss);
                return r;
            case 71:
                byte[] bytes = (byte[]) ss.slots[1];
                Actions.readFully(bytes, 0, 4, ss);
                return bytes[0] << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
            case 105:
                return Actions.readInt((VmState) ss.slots[2]);
            default:
                int h = Engine.readShortBE(ss) << 16;
                // The mask keeps a negative low half from wiping out the high half.
                h |= Engine.readShortBE(ss) & '\uffff';
                return h;
        }
    }

    public static void removeChild(GameObject obj, int index) {
        Engine.setSelected2(false, obj.children[index]);
        int oldCount = obj.counter;
        short dist = obj.children[index].speed;

        // Children after the removed one shift down by one. Each is placed at i * dist, using the
        // removed child's speed as the spacing. The last array slot keeps its old reference; only
        // counter shrinks.
        for (int i = index; i < oldCount - 1; i++) {
            obj.children[i] = obj.children[i + 1];
            setPosition((short) 0, (short) (i * dist), obj.children[i]);
        }

        obj.counter = oldCount - 1;
        Engine.refreshLayer(obj);
        updateLayout(obj);
    }

    public static void releaseResources(VmState ss) {
        if ((GameObject) ss.slots[2] != null) {
            Engine.removeFromList((GameObject) ss.slots[2], Engine.getPlayerSprite().sibling);
        }

        ((VmState) ss.slots[7]).slots[0] = null;
        ((VmState) ss.slots[6]).slots[0] = null;
        if ((GameObject) ss.slots[3] != null) {
            setParent((GameObject) null, (GameObject) ss.slots[3]);
            ss.slots[3] = null;
        }

        if ((VmState) ss.slots[5] != null) {
            Engine.resolveTurn((VmState) ss.slots[4]);
            ss.slots[4] = null;
            ss.slots[5] = null;
        }

    }

    private static int countMatches(VmState vmstate) {
        int count = 0;
        boolean isInside = false;
        int tLen = lengthOfZeroTerminated(((Buffer) vmstate.slots[2]).shortData);
        int pLen = lengthOfZeroTerminated(((Buffer) vmstate.slots[1]).shortData);
        Buffer text = (Buffer) vmstate.slots[2];

        // Scanning starts one past field 0. A match skips pLen - 1 further positions, so
        // overlapping matches are not counted. A run of back-to-back matches counts once unless
        // state is nonzero. Reaching the terminator outside a match adds one and stops.
        for (int i = 1; i < tLen + 1; i++) {
            if (text.shortData[Engine.getField(0, vmstate) + i] == 0 && !isInside) {
                ++count;
                break;
            }

            if (Engine.matchesAt(text.shortData, Engine.getField(0, vmstate) + i, pLen, vmstate)) {
                if (!isInside || vmstate.state != 0) {
                    ++count;
                }

                isInside = true;
                i += pLen - 1;
            } else {
                isInside = false;
            }
        }

        return count;
    }

    public static void setupGame(GameObject im) {
        im.ready = true;
        im.state = -1;
        // 125 remap entries, indexed by key code in processKey. All start at 0, meaning no remap.
        im.coords = new short[125];
        im.redraw = true;
        im.score = 0;
        // Objects start paused, with no held key (score 0) and themselves as origin.
        im.paused = true;
        im.phase = 0;
        im.active = true;
        im.slots = new short[2];
        im.sibling = new GameObject(17);
        Engine.activeUnit.slots[3] = im;
        im.origin = im;
        short[] camRegion = Engine.cameraState.bounds;
        setBounds(camRegion[0], camRegion[1], camRegion[2], camRegion[3], im);
        VmState sysEntity = Engine.activeUnit;
        if ((VmState) sysEntity.slots[2] == null) {
            VmState tmpEntity = new VmState(21);
            sysEntity.slots[2] = tmpEntity;
        }

    }

    public static void insertChild(GameObject parent, GameObject child, int index) {
        Engine.setSelected2(true, child);
        // counter is incremented before the shift, so children must have room for one more entry.
        int originalCount = parent.counter++;
        short dist = child.speed;

        for (int i = originalCount; i > index; i--) {
            parent.children[i] = parent.children[i - 1];
            setPosition((short) 0, (short) (i * dist), parent.children[i]);
        }

        parent.children[index] = child;
        setPosition((short) 0, (short) (index * dist), child);
        Engine.refreshLayer(parent);
        updateLayout(parent);
    }

    public static void updateRefCount(int index, VmState vstate) {
        // slots[31] maps an index to its row, with -1 meaning unassigned. slots[30] counts the
        // entries per row. When a row's count drops to 0, field 21 is set to that row and its step
        // is reset. This also happens when an index is reassigned to the same row it was the only
        // entry of.
        if (((int[]) vstate.slots[31])[index] == -1) {
            ((int[]) vstate.slots[30])[(byte) Engine.getShortAt(2, vstate)]++;
        } else {
            int i = ((int[]) vstate.slots[31])[index];
            if (--((int[]) vstate.slots[30])[i] == 0) {
                setIntAt(21, i, vstate);
                ((VmState[]) vstate.slots[20])[i].step = 0;
            }

            ((int[]) vstate.slots[30])[(byte) Engine.getShortAt(2, vstate)]++;
        }

        ((int[]) vstate.slots[31])[index] = (byte) Engine.getShortAt(2, vstate);
    }

    public static void seekStream(int offset, VmState st) {
        // Plain streams only store the new position in field 1.
        if (st.flags != 71) {
            setIntAtZero(1, offset, st);
        } else {
            int count = computeSize(st);
            int chunksize = Engine.getField(3, st);
            int newIndex;
            int remainder;
            // Offsets past the end clamp to the end of the last chunk. With count 1000 and
            // chunksize 256, offset 2000 gives chunk 3 at 232. Offset 600 gives chunk 2 at 88.
            if (offset >= count) {
                newIndex = (count - 1) / chunksize;
                remainder = count - newIndex * chunksize;
            } else {
                newIndex = offset / chunksize;
                remainder = offset % chunksize;
            }

            // stay in the open chunk when the target lies ahead of the current position
            if (newIndex == Engine.getField(0, st) && remainder >= Engine.getField(2, st)) {
                remainder -= Engine.getField(2, st);
            } else {
                setIntAtZero(0, newIndex, st);
                closeStream(st);
                Engine.openResource(Engine.getField(0, st), st);
            }

            int skipped = 0;

            try {
                // skip may return fewer bytes than asked. The loop stops at the target or when
                // skip returns 0. Field 2 then advances only by what was actually skipped.
                for (int i = -1; skipped < remainder && i != 0; skipped += i) {
                    i = (int) ((InputStream) st.slots[3]).skip((long) (remainder - skipped));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            setIntAtZero(2, Engine.getField(2, st) + skipped, st);
        }

    }

    public static boolean checkKeyAccepted(int keycode, VmState stream) {
        boolean acceptIt;
        // Field 4 holds the captured key. Once it is set, every key is accepted.
        if (Engine.getField(4, stream) == 0) {
            boolean isdown;
            switch (stream.flags) {
                case 3:
                case 30:
                case 91:
                case 99:
                    isdown = Engine.isGameKey(keycode);
                    break;
                case 81:
                    // flags 81 accepts only a fixed set of keys. -93 counts only while slots[9]
                    // has score 0.
                    isdown =
                            keycode == -93 && ((GameObject) stream.slots[9]).score == 0 || keycode == -11 || keycode == -12 || keycode == -15 || keycode == -14;
                    break;
                default:
                    isdown = Engine.isGameKey(keycode);
            }

            if (isdown) {
                setIntAtZero(4, keycode, stream);
                if (!Engine.isInList((GameObject) stream.slots[2])) {
                    Engine.addToList((GameObject) stream.slots[2], Engine.getPlayerSprite().sibling);
                }

                acceptIt = true;
            } else {
                acceptIt = isKeyPressed(keycode);
            }
        } else {
            acceptIt = true;
        }

        return acceptIt;
    }

    public static void addSlot(short value, VmState from) {
        byte row = (byte) Engine.getShortAt(2, from);
        short[] slots = new short[9];

        for (int i = 0; i < 9; i++) {
            slots[i] = (short) ((int[][]) from.slots[36])[row][i];
        }

        // count is also the index of the first free entry, because the row is sorted with zeros
        // last. A full row of 9 therefore has nowhere to put the value.
        slots[((int[]) from.slots[22])[row]] = value;

        // bubble sort, descending
        int sorted = 1;
        while (sorted == 1) {
            sorted = 0;
            for (int i = 0; i < 8; i++) {
                if (slots[i + 1] > slots[i]) {
                    short temp = slots[i + 1];
                    slots[i + 1] = slots[i];
                    slots[i] = temp;
                    sorted = 1;
                }
            }
        }

        ((int[]) from.slots[22])[row]++;
        // The row's flag in slots[9] is set once it holds 5 or more entries.
        if (((int[]) from.slots[22])[row] >= 5) {
            ((boolean[]) from.slots[9])[row] = true;
        }

        for (int i = 0; i < 9; i++) {
            ((int[][]) from.slots[36])[row][i] = slots[i];
        }

    }

    public static void disposeState(VmState st) {
        if ((GameObject) st.slots[9] != null) {
            // The score is saved with negatives clamped to 0 before the object is dropped.
            setIntAtZero(7, ((GameObject) st.slots[9]).score > 0 ? ((GameObject) st.slots[9]).score : 0, st);
            st.slots[9] = null;
        }

        if (st.state != 0) {
            VmState ctx = Engine.createSprite(98307);
            GameObject barObj = (GameObject) getItemAt(1, (VmState) ctx.slots[1]);
            Engine.removeFromList(barObj, Engine.getPlayerSprite().sibling);
            Engine.resolveTurn(ctx);
        }

        Engine.disposeResources(st);
    }

    public static void initObjects(VmState ls) {
        VmState inner = (VmState) ls.slots[5];
        // The cursor is reset so the three objects below are read in order. The order decides
        // which slot each one lands in.
        setIntAtZero(1, 0, inner);
        GameObject first = (GameObject) getItemAt(-1, inner);
        ls.slots[3] = first;
        GameObject second = (GameObject) getItemAt(-1, inner);
        ((VmState) ls.slots[7]).slots[0] = second;
        GameObject third = (GameObject) getItemAt(-1, inner);
        ((VmState) ls.slots[6]).slots[0] = third;
    }

    public static void setupLevel(VmState lstate) {
        // Field 7 takes the target for the new level and field 17 the target for the next level.
        // Levels 1 to 5 use 4, 6, 8, 10 and 12. After that it is 15 + 5 * (level - 6), so level 6
        // gives 15 and level 7 gives 20.
        setIntAt(25, getIntAt(25, lstate) + 1, lstate);
        int ss;
        switch (getIntAt(25, lstate)) {
            case 1:
                ss = 4;
                break;
            case 2:
                ss = 6;
                break;
            case 3:
                ss = 8;
                break;
            case 4:
                ss = 10;
                break;
            case 5:
                ss = 12;
                break;
            default:
                ss = 15 + (getIntAt(25, lstate) - 6) * 5;
        }

        setIntAt(7, ss, lstate);
        switch (getIntAt(25, lstate) + 1) {
            case 1:
                setIntAt(17, 4, lstate);
                break;
            case 2:
                setIntAt(17, 6, lstate);
                break;
            case 3:
                setIntAt(17, 8, lstate);
                break;
            case 4:
                setIntAt(17, 10, lstate);
                break;
            case 5:
                setIntAt(17, 12, lstate);
                break;
            default:
                setIntAt(17, 15 + (getIntAt(25, lstate) + 1 - 6) * 5, lstate);
        }

        addToCounter(ss, lstate);
    }

    // cache[0] holds the entry count, cache[6] the last hit, entries start at cache[7]
    public static int findIndex(int cpos, short[] cache) {
        // Sequential lookups are tried first: the last hit, then the entry after it. next == 0
        // means the last entry, whose upper bound is open. Entries must be ascending.
        if (cache[6] != -1) {
            short i = cache[6];
            short next;
            if (i < cache[0] - 1) {
                next = (short) (i + 1);
            } else {
                next = 0;
            }

            if (cache[7 + i] <= cpos && (next == 0 || cache[7 + next] > cpos)) {
                return i;
            }

            short afterNext;
            if (next < cache[0] - 1) {
                afterNext = (short) (next + 1);
            } else {
                afterNext = 0;
            }

            if (cache[7 + next] <= cpos && (afterNext == 0 || cache[7 + afterNext] > cpos)) {
                cache[6] = next;
                return next;
            }
        }

        // Binary search for the last entry not greater than cpos.
        int high = cache[0] - 1;
        int low = 0;
        int mid = cache[0] >> 1;

        while (high != low) {
            if (cache[7 + mid] < cpos) {
                low = mid;
                int step = high - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
            } else {
                if (cache[7 + mid] <= cpos) {
                    cache[6] = (short) mid;
                    return mid;
                }

                high = mid - 1;
                mid = high - (high - low >> 1);
            }
        }

        if (low == 0 && cache[7] > cpos) {
            cache[6] = -1;
            // When cpos lies before every entry, the search is retried once with cache[5]. It is
            // not retried when cache[5] is 0 or equal to cpos, which stops the recursion.
            return cache[5] != 0 && cache[5] != cpos ? findIndex(cache[5], cache) : -1;
        } else {
            cache[6] = (short) low;
            return low;
        }
    }

    public static void drawFrame(int frameId, Tile dest, short destX1, short destY1, short destX2, short destY2, boolean reverseX, boolean reverseY, boolean srcXBASIC, boolean srcYBASIC, Frame frame) {
        // eight shorts per frame entry
        frameId <<= 3;
        short[] vals = frame.values;
        short tlx;
        if (reverseX) {
            // When mirrored, the offset is measured from the far edge. With extent 20, offset 3
            // and width 10, the result is destX1 + 7.
            tlx = (short) (destX1 + vals[frameId + 6] - vals[frameId + 4] - vals[frameId + 2]);
        } else {
            tlx = (short) (destX1 + vals[frameId + 4]);
        }

        short tly;
        if (reverseY) {
            tly = (short) (destY1 + vals[frameId + 7] - vals[frameId + 5] - vals[frameId + 3]);
        } else {
            tly = (short) (destY1 + vals[frameId + 5]);
        }

        // The clipped blit is used when either BASIC flag is set.
        if (!srcXBASIC && !srcYBASIC) {
            Engine.paintRect(frame.tile, tlx, tly, vals[frameId + 0], vals[frameId + 1], vals[frameId + 2], vals[frameId + 3], reverseX, reverseY, dest);
        } else {
            blitClipped(frame.tile, vals[frameId + 6], vals[frameId + 7], (short) (tlx - destX1), (short) (tly - destY1), vals[frameId + 0], vals[frameId + 1], vals[frameId + 2], vals[frameId + 3], destX1, destY1, destX2, destY2, dest);
        }

    }

    private static void readChildren(VmState lstate, GameObject im) {
        im.score = Actions.readInt(lstate);
        im.visible = Engine.hasHandle(lstate);
        im.index = Actions.readInt(lstate);
        Vector tv = im.items;
        int count = Actions.readInt(lstate);
        // Clearing before loading keeps earlier children from surviving a reload.
        tv.removeAllElements();
        tv.ensureCapacity(count);

        for (int i = 0; i < count; i++) {
            tv.addElement((GameObject) Actions.readValue((byte) -1, true, false, lstate));
        }

        im.enabled = false;
    }

    public static void setVisible(boolean in, VmState st) {
        if (st.flags != 26) {
            if ((GameObject) st.slots[0] != null) {
                Engine.setSelected2(in, (GameObject) st.slots[0]);
            }

        } else {
            // Type 26 attaches its panel to the player sprite instead of selecting it, and records
            // the visibility in state.
            GameObject panel = (GameObject) getItemAt(0, (VmState) ((VmState) st.slots[0]).slots[1]);
            if (in) {
                setParent(Engine.getPlayerSprite(), panel);
            } else {
                setParent((GameObject) null, panel);
            }

            st.state = (short) (in ? 1 : 0);
        }
    }

    // reads across chunk boundaries, opening the next chunk when the current one is used up
    private static int readFully(byte[] buffer, int offset, int length, VmState stream) {
        int remaining = length;
        int end = offset + length;

        do {
            int available = Engine.getField(4, stream) - Engine.getField(2, stream);
            // Field 2 is the position and field 4 the size of the open chunk. When the chunk is
            // used up, the next one by index in field 0 is opened and its full size is available.
            if (available <= 0) {
                closeStream(stream);
                setIntAtZero(0, Engine.getField(0, stream) + 1, stream);
                Engine.openResource(Engine.getField(0, stream), stream);
                available = Engine.getField(4, stream);
            }

            int toRead = available < remaining ? available : remaining;

            try {
                int bytesRead = 0;

                do {
                    bytesRead += ((InputStream) stream.slots[3]).read(buffer, end - remaining + bytesRead, toRead - bytesRead);
                    if (bytesRead == toRead) {
                        break;
                    }
                } while (bytesRead >= 0);

                // This throw is reached after every complete read. The catch block is the only
                // place that advances field 2 and remaining, so success and failure are counted
                // the same way. The return value is always length.
                throw new IOException();
            } catch (Exception e) {
                setIntAtZero(2, Engine.getField(2, stream) + toRead, stream);
                remaining -= toRead;
            }
        } while (remaining > 0);

        return length;
    }

    private static void setActive(boolean activate, GameObject obj) {
        // obj.hidden stores the last activate value. Nothing happens unless it changes.
        if (activate != obj.hidden) {
            if (!activate) {
                if (obj.enabled) {
                    obj.enabled = false;
                    // An enabled object is disabled with event -125 before it is deactivated.
                    Engine.sendEvent(obj, -125, 3, obj);
                }

                Engine.setSpriteFlags(false, false, obj);
            }

            obj.hidden = activate;
            Engine.sendEvent(obj, -126, activate ? 1 : 0, obj);
            if (!obj.hidden && isAncestor(Engine.getPlayerSprite().origin, obj)) {
                Engine.moveChildAfter(obj, Engine.getPlayerSprite());
            }

        }
    }
}
