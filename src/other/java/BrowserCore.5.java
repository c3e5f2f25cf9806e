/**
 * Applies a user's pick of one item from a model's item list, and restores a snapshot's fields
 * from a sequential read stream. applyAction takes the context object from slot 6 of the root
 * node's buffer and branches on its mode byte. Each mode checks whether the item may be accepted,
 * then updates the context, the item and the model's selection slots 8 and 9 through Chooser
 * helpers, often ending with a processTurn code. restoreState branches on the snapshot's tag and
 * pulls values from view one read at a time, so the order of reads defines the stream layout. Both
 * methods reach the root buffer's slot 11.
 */
public final class BrowserCore {

    /**
     * Does nothing unless model.priority is zero. The item comes from model.slots[10] at index, so
     * an index outside that array throws ArrayIndexOutOfBoundsException. Only modes 4, 6, 12, 21
     * and 36 act, and every path in each of them ends with a break, so no case falls through.
     */
    private static void applyAction(int index, ModelData model) {
        if (model.priority != 0) {
            return;
        }
        // Cases 21 and 36 fetch this same buffer slot again as cs, so ctx and cs refer to one
        // object.
        ModelData ctx = (ModelData) getRootNode().buffer.slots[6];
        byte modeKey = getMode(ctx);
        // gs is captured before any changes, whereas case 6 re-reads the slot after advanceStep.
        ModelData gs = Chooser.getSlotC(ctx);
        byte subKey = getOneField(ctx);
        ModelData item = ((ModelData[]) model.slots[10])[index];

        // Modes 4, 6 and 12 act only while getTableValue(ctx) is nonzero. Modes 21 and 36 are
        // two-step selections that keep the first pick in model.slots[8] and the second in
        // model.slots[9].
        switch (modeKey) {
            case 4: {
                if (getTableValue(ctx) != 0) {
                    // An item is accepted when it has no free slot, or when it matches subKey
                    // while the context is full. Any other item falls through to tryDispatch(700).
                    if (!hasFreeSlot(item) || (isTargetMatch(subKey, item) && Chooser.isFull(ctx))) {
                        // The extra set-up (byte five set to 14, turn 3 on the unit, int 4 copied
                        // from the current one-field) runs only while gs.state is zero. Clearing
                        // flag 16 on root slot 11 happens under the same condition.
                        if (Chooser.getSlotC(ctx).state == 0) {
                            ModelData u = Chooser.getUnit(ctx).cell;
                            Chooser.setByteFive((byte) 14, ctx);
                            processTurn((byte) 3, u);
                            Chooser.setInt(4, getOneField(ctx), u);
                            Chooser.setFlag(16, false, (ModelData) getRootNode().buffer.slots[11]);
                        }
                        // Runs for every accepted item, whatever the state of gs.
                        Chooser.setInt(7, 6000, Chooser.getUnit(ctx).cell);
                        // Accepting an item adds 1 to its table entry, lowers the context count by
                        // one and links the item to gs. The order is the same in modes 6 and 12.
                        addToTable((short) 1, item);
                        Chooser.addCount(-1, ctx);
                        linkTo(item, gs);
                        // The unit is fetched again because the earlier u belongs only to the
                        // inner block.
                        ModelData u = Chooser.getUnit(ctx).cell;
                        goToPage(Chooser.sizeOfEntry(model), u);
                        advanceStep(ctx);
                        // These checks run after advanceStep, so they see the step just entered.
                        if (Chooser.allZero(ctx) || Chooser.isFull(ctx)) {
                            processTurn((byte) 42, ctx);
                        }
                        // The one-field is read again here, after advanceStep, so sub can differ
                        // from subKey. Turn 55 may be issued on top of turn 42 in the same call.
                        if (getFourField(ctx) == 2) {
                            byte sub = getOneField(ctx);
                            if (((int[]) ctx.slots[30])[sub] == 0) {
                                processTurn((byte) 55, ctx);
                            }
                        }
                        break;
                    }
                    tryDispatch(700);
                    break;
                }
                break;
            }
            case 6: {
                if (getTableValue(ctx) != 0) {
                    if (!hasFreeSlot(item) || (isTargetMatch(subKey, item) && Chooser.isFull(ctx))) {
                        if (Chooser.getSlotC(ctx).state == 0) {
                            Chooser.setFlag(16, false, (ModelData) getRootNode().buffer.slots[11]);
                        }
                        addToTable((short) 1, item);
                        Chooser.addCount(-1, ctx);
                        linkTo(item, gs);
                        ModelData u = Chooser.getUnit(ctx).cell;
                        goToPage(Chooser.sizeOfEntry(model), u);
                        advanceStep(ctx);
                        // Fetched after advanceStep, so it reflects the new step rather than the
                        // gs captured at entry.
                        ModelData gsLocal = Chooser.getSlotC(ctx);
                        // When everything is zero, turn 42 ends the action and neither the scan
                        // nor the step skipping below runs.
                        if (Chooser.allZero(ctx)) {
                            processTurn((byte) 42, ctx);
                            break;
                        } else {
                            if (gsLocal.state == 0) {
                                // flag stays true only if no index among the 42 has slots[31]
                                // equal to byte field 1 together with slots[32] above 1. Example:
                                // if byte field 1 is 2 and each entry owned by 2 holds 1, flag
                                // stays true and turn 32 is issued.
                                boolean flag = true;
                                for (int i = 0; i < 42; i++) {
                                    // getByteField is narrowed to a byte before the comparison, so
                                    // a value above 127 compares as a negative number.
                                    if (((int[]) ctx.slots[31])[i] == (byte) Chooser.getByteField(1, ctx)
                                            && ((int[]) ctx.slots[32])[i] > 1) {
                                        flag = false;
                                    }
                                }
                                if (flag) {
                                    processTurn((byte) 32, ctx);
                                    break;
                                }
                            }
                            // Repeats advanceStep until getTableValue becomes nonzero. The loop
                            // ends only when advanceStep reaches such a step.
                            while (getTableValue(ctx) == 0) {
                                advanceStep(ctx);
                            }
                            break;
                        }
                    }
                    tryDispatch(700);
                    break;
                }
                break;
            }
            case 12: {
                if (getTableValue(ctx) != 0) {
                    // Mode 12 accepts only items for which matchesCounter holds.
                    if (Chooser.matchesCounter(item)) {
                        if (Chooser.getSlotC(ctx).state == 0) {
                            Chooser.setFlag(16, false, (ModelData) getRootNode().buffer.slots[11]);
                        }
                        addToTable((short) 1, item);
                        Chooser.addCount(-1, ctx);
                        linkTo(item, gs);
                        ModelData u = Chooser.getUnit(ctx).cell;
                        goToPage(Chooser.sizeOfEntry(model), u);
                    } else {
                        tryDispatch(700);
                    }
                    // This check also runs after a rejected item, so turn 42 can follow
                    // tryDispatch(700).
                    if (getTableValue(ctx) == 0) {
                        processTurn((byte) 42, ctx);
                        break;
                    }
                }
                break;
            }
            case 21: {
                // With no first selection yet, this click tries to start one.
                if ((ModelData) model.slots[8] == null) {
                    if (Chooser.matchesCounter(item)) {
                        ModelData cs = (ModelData) getRootNode().buffer.slots[6];
                        boolean has = false;
                        byte sub = getOneField(cs);
                        // A candidate needs at least one listed neighbour whose fetchValue is
                        // non-null and whose cs.slots[31] entry differs from sub. The && operator
                        // indexes cs.slots[31] only when fetchValue returned non-null.
                        for (int i = 0; i < Chooser.getInt(0, item); i++) {
                            if (Chooser.fetchValue(((int[]) item.slots[5])[i], (ModelData) item.slots[1]) != null
                                    && ((int[]) cs.slots[31])[((int[]) item.slots[5])[i]] != sub) {
                                has = true;
                            }
                        }
                        // The item must also hold more than 1 in its slot value. Context int 2
                        // records its key until the selection is cleared, when it is set back to
                        // -1.
                        if (has && getSlotValue(item) > 1) {
                            Chooser.setInt(2, Chooser.getInt(1, item), ctx);
                            model.slots[8] = item;
                            ((ModelData) model.slots[8]).phase = 1;
                            Chooser.updateSelection(true, (ModelData) model.slots[8]);
                            Chooser.updateRow(Chooser.getInt(1, (ModelData) model.slots[8]), true, true, model);
                            break;
                        }
                    }
                    tryDispatch(700);
                    break;
                } else {
                    // Clicking the first selection again deselects it and empties model.slots[8].
                    if ((ModelData) model.slots[8] == item) {
                        Chooser.setD2(false, (ModelData) model.slots[8]);
                        Chooser.updateSelection(false, (ModelData) model.slots[8]);
                        Chooser.updateRow(Chooser.getInt(1, (ModelData) model.slots[8]), true, false, model);
                        model.slots[8] = null;
                        Chooser.setInt(2, -1, ctx);
                        break;
                    }
                    // h1 is the key of the first selection. The loop looks for it among the item's
                    // neighbour keys, skipping entries of -1.
                    int h1 = Chooser.getInt(1, (ModelData) model.slots[8]);
                    boolean found = false;
                    for (int i = 0; i < Chooser.getInt(0, item); i++) {
                        int h = ((int[]) item.slots[5])[i];
                        if (h != -1 && Chooser.fetchValue(h, (ModelData) item.slots[1]) != null && h == h1) {
                            found = true;
                        }
                    }
                    // On a match with an item that fails matchesCounter, the first selection's
                    // highlight is removed but model.slots[8] keeps it, and the item goes into
                    // slot 9. Example: slot values 5 and 2 store 4 into field 18 and 2 into field
                    // 19.
                    if (found && !Chooser.matchesCounter(item)) {
                        Chooser.updateRow(Chooser.getInt(1, (ModelData) model.slots[8]), true, false, model);
                        Chooser.setD2(false, (ModelData) model.slots[8]);
                        Chooser.updateSelection(false, (ModelData) model.slots[8]);
                        resetSlots(ctx);
                        Chooser.setInt(8, Chooser.getInt(1, item), ctx);
                        model.slots[9] = item;
                        int s1 = getSlotValue((ModelData) model.slots[8]);
                        int s2 = getSlotValue((ModelData) model.slots[9]);
                        setEighteen(s1 - 1, ctx);
                        Chooser.setField19(s2, ctx);
                        processTurn((byte) 42, ctx);
                    }
                    break;
                }
            }
            // Mirrors mode 21, except that the first pick needs a neighbour whose cs.slots[31]
            // entry equals sub, and the highlight goes through setHighFlag.
            case 36: {
                if ((ModelData) model.slots[8] == null) {
                    if (Chooser.matchesCounter(item)) {
                        ModelData cs = (ModelData) getRootNode().buffer.slots[6];
                        boolean other = false;
                        byte sub = getOneField(cs);
                        for (int i = 0; i < Chooser.getInt(0, item); i++) {
                            if (Chooser.fetchValue(((int[]) item.slots[5])[i], (ModelData) item.slots[1]) != null
                                    && ((int[]) cs.slots[31])[((int[]) item.slots[5])[i]] == sub) {
                                other = true;
                            }
                        }
                        if (other && getSlotValue(item) > 1) {
                            Chooser.setInt(2, Chooser.getInt(1, item), ctx);
                            model.slots[8] = item;
                            ((ModelData) model.slots[8]).phase = 1;
                            setHighFlag(true, (ModelData) model.slots[8]);
                            Chooser.updateRow(Chooser.getInt(1, (ModelData) model.slots[8]), false, true, model);
                            // sub2 is 0 unless byte field 4 is 2, in which case it is byte field
                            // 1. The scene is laid out and byte three set to 34 only the first
                            // time ctx.slots[8][sub2] flips from false to true.
                            if (gs.state == 0) {
                                boolean first = false;
                                byte sub2 = 0;
                                if ((byte) Chooser.getByteField(4, ctx) == 2) {
                                    sub2 = (byte) Chooser.getByteField(1, ctx);
                                }
                                if (!((boolean[]) ctx.slots[8])[sub2]) {
                                    ((boolean[]) ctx.slots[8])[sub2] = true;
                                    first = true;
                                }
                                if (first) {
                                    setByteThree((byte) 34, ctx);
                                    Chooser.layoutScene(Chooser.getUnit(ctx).cell);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    tryDispatch(700);
                    break;
                } else {
                    if ((ModelData) model.slots[8] == item) {
                        Chooser.setD2(false, (ModelData) model.slots[8]);
                        setHighFlag(false, (ModelData) model.slots[8]);
                        Chooser.updateRow(Chooser.getInt(1, (ModelData) model.slots[8]), false, false, model);
                        model.slots[8] = null;
                        Chooser.setInt(2, -1, ctx);
                        break;
                    }
                    // The second pick must be linked to the first selection's key and must match
                    // the counter. When gs.state is zero, turn 51 is issued and no values move
                    // here.
                    if (Chooser.isLinked(Chooser.getInt(1, (ModelData) model.slots[8]), false, item)
                            && Chooser.matchesCounter(item)) {
                        Chooser.setInt(8, Chooser.getInt(1, item), ctx);
                        model.slots[9] = item;
                        if (gs.state == 0) {
                            processTurn((byte) 51, ctx);
                            break;
                        } else {
                            ModelData itemB = (ModelData) model.slots[9];
                            ModelData itemA = (ModelData) model.slots[8];
                            int shift = Chooser.getInt(1, gs);
                            ModelData cs = (ModelData) getRootNode().buffer.slots[6];
                            // A zero amount moves all but one from the first selection
                            if (shift == 0) {
                                shift = getSlotValue(itemA) - 1;
                            }
                            // Moves shift from the first selection (itemA) to the second (itemB).
                            // Example: A holds 5, B holds 2 and the amount is 0, so shift becomes
                            // 4, B becomes 6 and A becomes 1.
                            int aNew = getSlotValue(itemB) + shift;
                            int bNew = getSlotValue(itemA) - shift;
                            int key = Chooser.getInt(1, itemB);
                            ((int[]) cs.slots[32])[key] = aNew;
                            int key2 = Chooser.getInt(1, itemA);
                            ((int[]) cs.slots[32])[key2] = bNew;
                            Chooser.layoutBoard(itemB);
                            Chooser.layoutBoard(itemA);
                            Chooser.clearSlots(model);
                            processTurn((byte) 42, ctx);
                        }
                    }
                    break;
                }
            }
            default:
                break;
        }
    }

    /**
     * Branches on snapshot.tag. Tags 7 and 20 and the default read nothing when view.phase is
     * zero, so the stream position does not move. Tag 92 ignores phase.
     */
    public static void restoreState(ModelData view, ModelData snapshot) {
        switch (snapshot.tag) {
            case 7: {
                if (view.phase != 0) {
                    // Tag 7 consumes one int.
                    setIntSlot(0, Chooser.readInt(view), snapshot);
                }
                break;
            }
            case 20: {
                if (view.phase != 0) {
                    // Tag 20 reads a long fixed record. Each call takes the next value, so adding,
                    // removing or reordering a read shifts every field after it.
                    Chooser.setInt(10, Chooser.readInt(view), snapshot);
                    Chooser.setByte(4, (byte) Chooser.readInt(view), snapshot);
                    Chooser.setByte(3, (byte) Chooser.readInt(view), snapshot);
                    Chooser.setByte(5, (byte) Chooser.readInt(view), snapshot);
                    Chooser.setInt(2, Chooser.readInt(view), snapshot);
                    ModelData panel = (ModelData) snapshot.slots[11];
                    setIntSlot(2, getIntField(2, snapshot), panel);
                    Chooser.setInt(8, Chooser.readInt(view), snapshot);
                    ModelData panel2 = (ModelData) snapshot.slots[11];
                    setIntSlot(3, getIntField(8, snapshot), panel2);
                    Chooser.setByte(6, (byte) Chooser.readInt(view), snapshot);
                    // This field uses readByte, whereas its neighbours are read as ints and
                    // narrowed. The stream must hold that field at byte width.
                    Chooser.setByte(1, readByte(view), snapshot);
                    Chooser.setInt(6, Chooser.readInt(view), snapshot);
                    Chooser.setInt(21, Chooser.readInt(view), snapshot);
                    // Phase becomes 1 only when the byte is exactly 1; any other value gives 0.
                    snapshot.phase = (short) (readByte(view) == 1 ? 1 : 0);
                    Chooser.setInt(18, Chooser.readInt(view), snapshot);
                    Chooser.setInt(19, Chooser.readInt(view), snapshot);
                    Chooser.setInt(24, Chooser.readInt(view), snapshot);
                    Chooser.setInt(20, Chooser.readInt(view), snapshot);
                    Chooser.setInt(3, Chooser.readInt(view), snapshot);
                    Chooser.setInt(23, Chooser.readInt(view), snapshot);
                    for (int i = 0; i < 6; i++) {
                        ((int[]) snapshot.slots[30])[i] = Chooser.readInt(view);
                        ((int[]) snapshot.slots[30])[i] = Chooser.readInt(view);
                        ((int[]) snapshot.slots[23])[i] = Chooser.readInt(view);
                        ((int[]) snapshot.slots[28])[i] = Chooser.readInt(view);
                        ((boolean[]) snapshot.slots[4])[i] = readByte(view) == 1 ? true : false;
                        // Nine ints fill row i of the two-dimensional array in slot 35.
                        for (int k = 0; k < 9; k++) {
                            ((int[][]) snapshot.slots[35])[i][k] = Chooser.readInt(view);
                        }
                        ((int[]) snapshot.slots[22])[i] = Chooser.readInt(view);
                        ((boolean[]) snapshot.slots[9])[i] = readByte(view) == 1 ? true : false;
                        Chooser.setInt(7, Chooser.readInt(view), snapshot);
                        Chooser.setInt(16, Chooser.readInt(view), snapshot);
                    }
                    // Reads two entries, each one int followed by six flag bytes.
                    for (int i = 0; i < 2; i++) {
                        ((boolean[]) snapshot.slots[8])[i] = readByte(view) == 1 ? true : false;
                        ((byte[]) snapshot.slots[10])[i] = (byte) Chooser.readInt(view);
                        ((boolean[]) snapshot.slots[3])[i] = readByte(view) == 1 ? true : false;
                        ((boolean[]) snapshot.slots[2])[i] = readByte(view) == 1 ? true : false;
                        ((boolean[]) snapshot.slots[7])[i] = readByte(view) == 1 ? true : false;
                        ((boolean[]) snapshot.slots[5])[i] = readByte(view) == 1 ? true : false;
                        ((boolean[]) snapshot.slots[6])[i] = readByte(view) == 1 ? true : false;
                    }
                    // The 42 pairs are interleaved, one value for slots[31] then one for
                    // slots[32]. These are the arrays applyAction scans in mode 6 and updates in
                    // mode 36.
                    for (int i = 0; i < 42; i++) {
                        ((int[]) snapshot.slots[31])[i] = Chooser.readInt(view);
                        ((int[]) snapshot.slots[32])[i] = Chooser.readInt(view);
                    }
                    // Reads six interleaved triples for slots 24, 26 and 27.
                    for (int i = 0; i < 6; i++) {
                        ((int[]) snapshot.slots[24])[i] = Chooser.readInt(view);
                        ((int[]) snapshot.slots[26])[i] = Chooser.readInt(view);
                        ((int[]) snapshot.slots[27])[i] = Chooser.readInt(view);
                    }
                    for (int i = 0; i < 3; i++) {
                        ((int[]) snapshot.slots[21])[i] = Chooser.readInt(view);
                    }
                    for (int i = 0; i < 2; i++) {
                        ((int[]) snapshot.slots[25])[i] = Chooser.readInt(view);
                    }
                    Chooser.setInt(4, Chooser.readInt(view), snapshot);
                    // Forty-four values are each read as an int and narrowed to a short, which
                    // keeps the low 16 bits.
                    for (int i = 0; i < 44; i++) {
                        ((short[]) snapshot.slots[36])[i] = (short) Chooser.readInt(view);
                    }
                    Chooser.setShort(7, (short) Chooser.readInt(view), snapshot);
                    // Each of the six entries becomes a fresh ModelData(46). Each reads a state
                    // byte, two ints for int slots 0 and 1, and a phase byte.
                    for (int i = 0; i < 6; i++) {
                        if (((ModelData[]) snapshot.slots[20])[i] != null) {
                            ((ModelData[]) snapshot.slots[20])[i] = null;
                        }
                        ((ModelData[]) snapshot.slots[20])[i] = new ModelData(46);
                        ModelData e = ((ModelData[]) snapshot.slots[20])[i];
                        e.state = (short) (readByte(view) == 1 ? 1 : 0);
                        int q = Chooser.readInt(view);
                        setIntSlot(0, q, e);
                        setIntSlot(1, Chooser.readInt(view), e);
                        if (readByte(view) == 1) {
                            e.phase = 1;
                        } else {
                            e.phase = 0;
                        }
                    }
                    Chooser.setInt(15, Chooser.readInt(view), snapshot);
                    Chooser.setInt(9, Chooser.readInt(view), snapshot);
                    for (int i = 0; i < 6; i++) {
                        ((int[]) snapshot.slots[33])[i] = Chooser.readInt(view);
                        ((int[]) snapshot.slots[34])[i] = Chooser.readInt(view);
                    }
                    Chooser.setInt(17, Chooser.readInt(view), snapshot);
                    snapshot.state = (short) (readByte(view) == 1 ? 1 : 0);
                    Chooser.setInt(22, Chooser.readInt(view), snapshot);
                    Chooser.setInt(5, Chooser.readInt(view), snapshot);
                    // Reads a 42 by 10 grid of flags into the panel's slots[1], filling each row's
                    // ten columns before moving to the next row.
                    for (int i = 0; i < 42; i++) {
                        for (int j = 0; j < 10; j++) {
                            ((boolean[][]) ((ModelData) snapshot.slots[11]).slots[1])[i][j] = readByte(view) == 1 ? true : false;
                        }
                    }
                    Chooser.setInt(12, Chooser.readInt(view), snapshot);
                    Chooser.setInt(13, Chooser.readInt(view), snapshot);
                    Chooser.setInt(14, Chooser.readInt(view), snapshot);
                    Chooser.setInt(11, Chooser.readInt(view), snapshot);
                    Chooser.setByte(2, (byte) Chooser.readInt(view), snapshot);
                }
                break;
            }
            case 92: {
                // The seek happens before pos is read, so pos comes from snapshot int 0 after
                // seekTo.
                seekTo(0, snapshot);
                Chooser.updateDirty(Chooser.readInt(view) == 1, snapshot);
                byte[] b2 = (byte[]) snapshot.slots[1];
                int pos = Chooser.getInt(0, snapshot);
                // Copies pos bytes from view's buffer, starting at view's int 1 offset, then
                // advances that offset by pos. Example: an offset of 10 and a pos of 32 copy bytes
                // 10 to 41 and leave the offset at 42. A buffer that is too short makes arraycopy
                // throw.
                System.arraycopy((byte[]) view.slots[1], Chooser.getInt(1, view), b2, 0, pos);
                setIntSlot(1, Chooser.getInt(1, view) + pos, view);
                snapshot.state = 0;
                break;
            }
            default: {
                if (view.phase != 0) {
                    boolean status = readByte(view) == 1;
                    // These values are not used; they are read to advance past them
                    readShort(view);
                    readByte(view);
                    readByte(view);
                    readShort(view);
                    readShort(view);
                    int st = 0;
                    // st is 1 only for a byte of exactly 1.
                    if (readByte(view) == 1) {
                        st = 1;
                    }
                    int level = Chooser.readInt(view);
                    int pos = Chooser.readInt(view);
                    Chooser.setStatus(status, (ModelData) getRootNode().buffer.slots[11]);
                    ModelData av = getCachedState();
                    // The cached state is written only when it differs, and stopPlayer runs only
                    // on a change to 0.
                    if (av.state != st) {
                        av.state = (short) st;
                        if (st == 0) {
                            stopPlayer(av);
                        }
                    }
                    // level and pos are narrowed to shorts, so only their low 16 bits are kept.
                    writeToSlotTen((short) level);
                    setSpeed((short) pos, snapshot);
                }
                break;
            }
        }
    }

}
