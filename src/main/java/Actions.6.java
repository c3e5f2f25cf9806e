/**
 * Applies a player's move for the current sprite mode and reads or writes stage records. For each
 * stage kind, load must read exactly the fields that save writes, in the same order.
 */
public final class Actions {
    /**
     * Does nothing unless the short at 0 in vm is zero or the sprite's byte slot 4 is 4, 6, 12 or
     * 36. Case 21 is therefore reached only when that short is zero. The player must be a valid
     * index into vm.slots[14].
     */
    public static void applyMove(int player, VmState vm) {
        // Each branch below works on this sprite. The counts array in case 36 is fetched the same
        // way.
        VmState sprite = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        byte slot4 = ActionHandler.getByteSlot4(sprite);
        if (ActionHandler.getShortAt(0, vm) == 0 || slot4 == 6 || slot4 == 4 || slot4 == 12 || slot4 == 36) {
            VmState movedItem = getChildItem(sprite);
            byte movedType = getStateByte(sprite);
            VmState target = ((VmState[]) vm.slots[14])[player];
            switch (slot4) {
                case 4:
                    // A zero value means nothing is left to move in this mode, so the tap is
                    // ignored.
                    if (ActionHandler.getIntValue(sprite) == 0) {
                        return;
                    }
                    // Accepts when the target has no track, or when it matches the moved type's
                    // tag and the count matches. Any other case is rejected with a 700 vibration.
                    if (!hasTrack(target) || (ActionHandler.matchesTag(movedType, target) && ActionHandler.isCountMatch(sprite))) {
                        // Extra setup runs only when the child item's state is zero. It sets the
                        // target's slot 6 byte to 14 and dispatches action 3 before writing the
                        // type.
                        if (getChildItem(sprite).state == 0) {
                            VmState manager = ActionHandler.getTarget(sprite).manager;
                            ActionHandler.setSlot6Byte((byte) 14, sprite);
                            ActionHandler.dispatchAction((byte) 3, manager);
                            setIntAt(4, getStateByte(sprite), manager);
                            forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().view.slots[11]);
                        }
                        // Writes the value 6000 into the manager on every accepted move, not only
                        // on the first.
                        setIntAt(13, 6000, ActionHandler.getTarget(sprite).manager);
                        addToCounter((short) 1, target);
                        adjustRemaining(-1, sprite);
                        ActionHandler.linkUnit(target, movedItem);
                        ActionHandler.refreshCursor(ActionHandler.getTarget(sprite).manager);
                        advanceState(sprite);
                        // Action 42 ends the mode when every value is spent or the count already
                        // matches.
                        if (ActionHandler.allZero(sprite) || ActionHandler.isCountMatch(sprite)) {
                            ActionHandler.dispatchAction((byte) 42, sprite);
                        }
                        // Action 55 fires only when byte C is 2 and the current type's entry in
                        // slots[30] has reached zero.
                        if (getByteC(sprite) == 2 && ((int[]) sprite.slots[30])[getStateByte(sprite)] == 0) {
                            ActionHandler.dispatchAction((byte) 55, sprite);
                            return;
                        }
                        return;
                    }
                    vibrateIfEnabled(700);
                    return;
                case 6:
                    if (ActionHandler.getIntValue(sprite) == 0) {
                        return;
                    }
                    if (!hasTrack(target) || (ActionHandler.matchesTag(movedType, target) && ActionHandler.isCountMatch(sprite))) {
                        if (getChildItem(sprite).state == 0) {
                            forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().view.slots[11]);
                        }
                        addToCounter((short) 1, target);
                        adjustRemaining(-1, sprite);
                        ActionHandler.linkUnit(target, movedItem);
                        ActionHandler.refreshCursor(ActionHandler.getTarget(sprite).manager);
                        advanceState(sprite);
                        // Re-fetches the child after advanceState, so the checks below look at the
                        // next item, not the one just moved.
                        movedItem = getChildItem(sprite);
                        if (ActionHandler.allZero(sprite)) {
                            ActionHandler.dispatchAction((byte) 42, sprite);
                            return;
                        }
                        // When the next item has state zero, the code looks for any of the 42
                        // entries that has this sprite's side (short 2, as a byte) and a count
                        // above one. If none has, action 32 is dispatched instead of carrying on.
                        if (movedItem.state == 0) {
                            int lastOne = 1;
                            for (int k = 0; k < 42; k++) {
                                if (((int[]) sprite.slots[31])[k] == (byte) ActionHandler.getShortAt(2, sprite) && ((int[]) sprite.slots[33])[k] > 1) {
                                    lastOne = 0;
                                }
                            }
                            if (lastOne != 0) {
                                ActionHandler.dispatchAction((byte) 32, sprite);
                                return;
                            }
                        }
                        // Skips states whose value is zero. This loop ends only when advanceState
                        // reaches a state with a nonzero value.
                        while (ActionHandler.getIntValue(sprite) == 0) {
                            advanceState(sprite);
                        }
                        return;
                    }
                    vibrateIfEnabled(700);
                    return;
                case 12:
                    if (ActionHandler.getIntValue(sprite) == 0) {
                        return;
                    }
                    // Case 12 accepts only a target on the same track.
                    if (isSameTrack(target)) {
                        if (getChildItem(sprite).state == 0) {
                            // When the child state is zero and int 9 of vm is set, the move is
                            // dropped without counting, vibration or the end check below.
                            if (getIntAt(9, vm) != 0) {
                                return;
                            }
                            forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().view.slots[11]);
                        }
                        addToCounter((short) 1, target);
                        // Only a child with nonzero state records a 1 in the array entry for the
                        // target's id.
                        if (getChildItem(sprite).state != 0) {
                            setArrayValue(ActionHandler.getIntAt(1, target), 1, sprite);
                        }
                        adjustRemaining(-1, sprite);
                        ActionHandler.linkUnit(target, movedItem);
                        ActionHandler.refreshCursor(ActionHandler.getTarget(sprite).manager);
                    } else {
                        if (getIntAt(9, vm) != 0) {
                            return;
                        }
                        vibrateIfEnabled(700);
                    }
                    // This check runs after both an accepted and a rejected attempt. Action 42 is
                    // dispatched whenever the value has reached zero.
                    if (ActionHandler.getIntValue(sprite) != 0) {
                        return;
                    }
                    ActionHandler.dispatchAction((byte) 42, sprite);
                    return;
                case 21:
                    // vm.slots[12] holds the selected source. Null means nothing is selected yet,
                    // the same target means a second tap deselects it, and any other target is
                    // tried as a destination.
                    if (((VmState) vm.slots[12]) == null) {
                        // A source must be on the same track, have a flag mismatch, and have a
                        // level above one, so that at least one unit can leave.
                        if (isSameTrack(target) && anyFlagMismatch(target) && ActionHandler.getLevelStat(target) > 1) {
                            ActionHandler.setSlot2(ActionHandler.getIntAt(1, target), sprite);
                            vm.slots[12] = target;
                            ActionHandler.setMarkFlag(true, true, (VmState) vm.slots[12]);
                            ActionHandler.refreshItems(true, (VmState) vm.slots[12]);
                            ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), true, true, vm);
                            return;
                        }
                        vibrateIfEnabled(700);
                        return;
                    } else if (((VmState) vm.slots[12]) == target) {
                        ActionHandler.setMarkFlag(false, true, (VmState) vm.slots[12]);
                        ActionHandler.refreshItems(false, (VmState) vm.slots[12]);
                        ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), true, false, vm);
                        vm.slots[12] = null;
                        ActionHandler.setSlot2(-1, sprite);
                        return;
                    } else {
                        // The source's id must appear among the first getIntAt(0, target) codes of
                        // the target's slots[7]. It must also have a slot in target.slots[1]. A
                        // code of -1 is skipped.
                        int counter = ActionHandler.getIntAt(1, (VmState) vm.slots[12]);
                        int found = 0;
                        for (int k = 0; k < ActionHandler.getIntAt(0, target); k++) {
                            int code = ((int[]) target.slots[7])[k];
                            if (code != -1 && getSlotAt(code, (VmState) target.slots[1]) != null && code == counter) {
                                found = 1;
                            }
                        }
                        // The destination must be on a different track. vm.slots[12] is left set
                        // here; only the mark and items are cleared.
                        if (found != 0 && !isSameTrack(target)) {
                            ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), true, false, vm);
                            ActionHandler.setMarkFlag(false, true, (VmState) vm.slots[12]);
                            ActionHandler.refreshItems(false, (VmState) vm.slots[12]);
                            resetSlots(sprite);
                            ActionHandler.setSlot8(ActionHandler.getIntAt(1, target), sprite);
                            vm.slots[13] = target;
                            int levelA = ActionHandler.getLevelStat((VmState) vm.slots[12]);
                            int levelB = ActionHandler.getLevelStat((VmState) vm.slots[13]);
                            // Int 19 gets the source level minus one, which is the most that can
                            // move while one stays behind. For example, level 5 allows 4.
                            setIntAt(19, levelA - 1, sprite);
                            ActionHandler.setSlot20(levelB, sprite);
                            ActionHandler.dispatchAction((byte) 42, sprite);
                            return;
                        }
                        return;
                    }
                case 36:
                    if (((VmState) vm.slots[12]) == null) {
                        // Case 36 needs the same track, a matching item and a level above one
                        // before a source is selected.
                        if (isSameTrack(target) && ActionHandler.hasMatchingItem(target) && ActionHandler.getLevelStat(target) > 1) {
                            ActionHandler.setSlot2(ActionHandler.getIntAt(1, target), sprite);
                            vm.slots[12] = target;
                            ActionHandler.setMarkFlag(true, true, (VmState) vm.slots[12]);
                            ActionHandler.setStateFlag(true, (VmState) vm.slots[12]);
                            ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), false, true, vm);
                            if (movedItem.state != 0) {
                                return;
                            }
                            // The side comes from short 2 only when short 5 is 2; otherwise it is
                            // 0. It indexes the two-entry slots[8] array, so it must be 0 or 1.
                            int side = (byte) ActionHandler.getShortAt(5, sprite) == 2 ? (byte) ActionHandler.getShortAt(2, sprite) : 0;
                            // Each side's flag is set once. Only the first selection on that side
                            // sets byte four to 34 and re-arranges the manager.
                            boolean wasSet = ((boolean[]) sprite.slots[8])[side];
                            if (!wasSet) {
                                ((boolean[]) sprite.slots[8])[side] = true;
                            }
                            if (!wasSet) {
                                setByteFour((byte) 34, sprite);
                                arrange(ActionHandler.getTarget(sprite).manager);
                                return;
                            }
                            return;
                        }
                        vibrateIfEnabled(700);
                        return;
                    } else if (((VmState) vm.slots[12]) == target) {
                        ActionHandler.setMarkFlag(false, true, (VmState) vm.slots[12]);
                        ActionHandler.setStateFlag(false, (VmState) vm.slots[12]);
                        ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), false, false, vm);
                        vm.slots[12] = null;
                        ActionHandler.setSlot2(-1, sprite);
                        return;
                    } else if (!markConnectedIds(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), false, target) || !isSameTrack(target)) {
                        return;
                    } else {
                        ActionHandler.setSlot8(ActionHandler.getIntAt(1, target), sprite);
                        vm.slots[13] = target;
                        // With a nonzero item state, units are moved at once. With state zero,
                        // action 51 is dispatched and the choice stays open.
                        if (movedItem.state != 0) {
                            VmState destination = (VmState) vm.slots[13];
                            VmState source = (VmState) vm.slots[12];
                            int amount;
                            int requested = amount = ActionHandler.getIntAt(1, movedItem);
                            VmState counts = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
                            // A zero amount moves all but one from the source.
                            if (requested == 0) {
                                amount = ActionHandler.getLevelStat(source) - 1;
                            }
                            // Both totals are taken from the levels before any write. With source
                            // 5, destination 3 and a requested amount of 0, the amount becomes 4,
                            // so the destination becomes 7 and the source 1. A requested amount of
                            // 2 gives 5 and 3.
                            int destinationTotal = ActionHandler.getLevelStat(destination) + amount;
                            int sourceTotal = ActionHandler.getLevelStat(source) - amount;
                            // Both ids index counts.slots[33], which load fills with 42 entries.
                            int destinationId = ActionHandler.getIntAt(1, destination);
                            ((int[]) counts.slots[33])[destinationId] = destinationTotal;
                            int sourceId = ActionHandler.getIntAt(1, source);
                            ((int[]) counts.slots[33])[sourceId] = sourceTotal;
                            // Both slots are closed and the state restored before action 42 ends
                            // the mode.
                            ActionHandler.closeSlot(destination);
                            ActionHandler.closeSlot(source);
                            restoreState(vm);
                            ActionHandler.dispatchAction((byte) 42, sprite);
                            return;
                        }
                        ActionHandler.dispatchAction((byte) 51, sprite);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Reads one stage record from the stream. The case taken depends on stage.flags. Cases 32, 49
     * and 101 read nothing when stream.step is zero.
     */
    public static void load(VmState stream, VmState stage) {
        switch (stage.flags) {
            case 32:
                if (stream.step != 0) {
                    // Only the enabled flag, the active flag and the two trailing ints are used.
                    // The fields in between are read only to stay aligned with what save writes.
                    boolean enabled = ActionHandler.readByte(stream) == 1;
                    int active = 0;
                    ActionHandler.readShortBE(stream);
                    ActionHandler.readByte(stream);
                    ActionHandler.readByte(stream);
                    ActionHandler.readShortBE(stream);
                    ActionHandler.readShortBE(stream);
                    if (ActionHandler.readByte(stream) == 1) {
                        active = 1;
                    }
                    int flagValue = readInt(stream);
                    int stepValue = readInt(stream);
                    ActionHandler.setEnabled(enabled, (VmState) ActionHandler.getPlayerSprite().view.slots[11]);
                    VmState cached = ActionHandler.getCachedState();
                    // The cached state changes only when the stored flag differs from it. The
                    // player is rewound only on a change to zero.
                    if (cached.state != active) {
                        cached.state = (short) active;
                        if (active == 0) {
                            ActionHandler.rewindPlayer(cached);
                        }
                    }
                    // Both ints are narrowed to short, matching the short values that save
                    // widened.
                    setFlagShort((short) flagValue);
                    setFieldD((short) stepValue, stage);
                    return;
                }
                return;
            case 49:
                if (stream.step != 0) {
                    setIntAtZero(0, readInt(stream), stage);
                    return;
                }
                return;
            case 101:
                if (stream.step != 0) {
                    setIntAt(10, readInt(stream), stage);
                    // Byte fields travel as full ints and are cast back, so values outside the
                    // byte range wrap on load.
                    ActionHandler.setByteAt(5, (byte) readInt(stream), stage);
                    ActionHandler.setByteAt(4, (byte) readInt(stream), stage);
                    ActionHandler.setByteAt(6, (byte) readInt(stream), stage);
                    setIntAt(2, readInt(stream), stage);
                    setIntAtZero(2, getIntAt(2, stage), (VmState) stage.slots[11]);
                    setIntAt(8, readInt(stream), stage);
                    setIntAtZero(3, getIntAt(8, stage), (VmState) stage.slots[11]);
                    ActionHandler.setByteAt(7, (byte) readInt(stream), stage);
                    // This field is a single raw byte, unlike the other byte fields, which are
                    // stored as ints. save writes it with storeByte.
                    ActionHandler.setByteAt(2, ActionHandler.readByte(stream), stage);
                    setIntAt(6, readInt(stream), stage);
                    setIntAt(22, readInt(stream), stage);
                    if (ActionHandler.readByte(stream) == 1) {
                        stage.step = 1;
                    } else {
                        stage.step = 0;
                    }
                    setIntAt(19, readInt(stream), stage);
                    setIntAt(20, readInt(stream), stage);
                    setIntAt(25, readInt(stream), stage);
                    setIntAt(21, readInt(stream), stage);
                    setIntAt(3, readInt(stream), stage);
                    setIntAt(24, readInt(stream), stage);
                    int playerIndex = 0;
                    // Each of the 6 player blocks stores two ints for slots[30]. Both are read
                    // into the same entry, so the second one is kept. Dropping either read shifts
                    // every later field.
                    while (playerIndex < 6) {
                        ((int[]) stage.slots[30])[playerIndex] = readInt(stream);
                        ((int[]) stage.slots[30])[playerIndex] = readInt(stream);
                        ((int[]) stage.slots[23])[playerIndex] = readInt(stream);
                        ((int[]) stage.slots[28])[playerIndex] = readInt(stream);
                        ((boolean[]) stage.slots[4])[playerIndex] = ActionHandler.readByte(stream) == 1;
                        // Nine stats are read per player into row playerIndex of slots[36].
                        int statIndex = 0;
                        while (true) {
                            if (statIndex >= 9) {
                                break;
                            }
                            ((int[][]) stage.slots[36])[playerIndex][statIndex] = readInt(stream);
                            statIndex++;
                        }
                        ((int[]) stage.slots[22])[playerIndex] = readInt(stream);
                        ((boolean[]) stage.slots[9])[playerIndex] = ActionHandler.readByte(stream) == 1;
                        // Ints 7 and 17 appear once per player block. Each read overwrites the
                        // last, so the value from the sixth block is kept.
                        setIntAt(7, readInt(stream), stage);
                        setIntAt(17, readInt(stream), stage);
                        playerIndex++;
                    }
                    // There are two sides, each with seven fields in a fixed order.
                    int sideIndex = 0;
                    while (sideIndex < 2) {
                        ((boolean[]) stage.slots[8])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((byte[]) stage.slots[10])[sideIndex] = (byte) readInt(stream);
                        ((boolean[]) stage.slots[3])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((boolean[]) stage.slots[2])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((boolean[]) stage.slots[7])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((boolean[]) stage.slots[5])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((boolean[]) stage.slots[6])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        sideIndex++;
                    }
                    int entryIndex = 0;
                    // There are 42 entries, each a triple from slots[31], slots[33] and slots[32].
                    while (entryIndex < 42) {
                        ((int[]) stage.slots[31])[entryIndex] = readInt(stream);
                        ((int[]) stage.slots[33])[entryIndex] = readInt(stream);
                        ((int[]) stage.slots[32])[entryIndex] = readInt(stream);
                        entryIndex++;
                    }
                    if (ActionHandler.readByte(stream) == 1) {
                        stage.baseIndex = 1;
                    } else {
                        stage.baseIndex = 0;
                    }
                    setIntAt(16, readInt(stream), stage);
                    int rowIndex = 0;
                    while (rowIndex < 6) {
                        ((int[]) stage.slots[24])[rowIndex] = readInt(stream);
                        ((int[]) stage.slots[26])[rowIndex] = readInt(stream);
                        ((int[]) stage.slots[27])[rowIndex] = readInt(stream);
                        rowIndex++;
                    }
                    int bonusIndex = 0;
                    while (bonusIndex < 3) {
                        ((int[]) stage.slots[21])[bonusIndex] = readInt(stream);
                        bonusIndex++;
                    }
                    int pairIndex = 0;
                    while (pairIndex < 2) {
                        ((int[]) stage.slots[25])[pairIndex] = readInt(stream);
                        pairIndex++;
                    }
                    setIntAt(4, readInt(stream), stage);
                    int shortIndex = 0;
                    // 44 shorts are each stored as an int and narrowed back on load.
                    while (shortIndex < 44) {
                        ((short[]) stage.slots[37])[shortIndex] = (short) readInt(stream);
                        shortIndex++;
                    }
                    ActionHandler.setShortAt(8, (short) readInt(stream), stage);
                    int unitIndex = 0;
                    // Every unit is replaced by a new VmState(94), so no unit is null after a
                    // load, even if save wrote placeholder zeros for it.
                    while (unitIndex < 6) {
                        if (((VmState[]) stage.slots[20])[unitIndex] != null) {
                            ((VmState[]) stage.slots[20])[unitIndex] = null;
                        }
                        ((VmState[]) stage.slots[20])[unitIndex] = new VmState(94);
                        VmState unit = ((VmState[]) stage.slots[20])[unitIndex];
                        int flag = 0;
                        if (ActionHandler.readByte(stream) == 1) {
                            flag = 1;
                        }
                        int first = readInt(stream);
                        // The unit's state is the leading flag byte. It is assigned only after the
                        // first int has been read.
                        unit.state = (short) flag;
                        setIntAtZero(0, first, unit);
                        setIntAtZero(1, readInt(stream), unit);
                        if (ActionHandler.readByte(stream) == 1) {
                            unit.step = 1;
                        } else {
                            unit.step = 0;
                        }
                        unitIndex++;
                    }
                    setIntAt(15, readInt(stream), stage);
                    setIntAt(9, readInt(stream), stage);
                    int extraIndex = 0;
                    while (extraIndex < 6) {
                        ((int[]) stage.slots[34])[extraIndex] = readInt(stream);
                        ((int[]) stage.slots[35])[extraIndex] = readInt(stream);
                        extraIndex++;
                    }
                    setIntAt(18, readInt(stream), stage);
                    stage.state = (short) (ActionHandler.readByte(stream) == 1 ? 1 : 0);
                    setIntAt(23, readInt(stream), stage);
                    setIntAt(5, readInt(stream), stage);
                    // The grid has 42 rows of 10 cells, one byte per cell, or 420 bytes in all.
                    // The five trailing fields are read only after the grid.
                    int cellRow = 0;
                    while (true) {
                        if (cellRow >= 42) {
                            setIntAt(12, readInt(stream), stage);
                            setIntAt(13, readInt(stream), stage);
                            setIntAt(14, readInt(stream), stage);
                            setIntAt(11, readInt(stream), stage);
                            ActionHandler.setByteAt(3, (byte) readInt(stream), stage);
                            return;
                        }
                        int cellColumn = 0;
                        while (true) {
                            if (cellColumn >= 10) {
                                cellRow++;
                                break;
                            } else {
                                ((boolean[][]) ((VmState) stage.slots[11]).slots[1])[cellRow][cellColumn] = ActionHandler.readByte(stream) == 1;
                                cellColumn++;
                            }
                        }
                    }
                } else {
                    return;
                }
            default:
                // Any other stage kind holds a flag int followed by a raw block. The block's
                // length must already be in int 0 of the stage.
                seekStream(0, stage);
                boolean flagState = readInt(stream) == 1;
                setFlagState(flagState, stage);
                byte[] data = (byte[]) stage.slots[1];
                int length = ActionHandler.getIntAt(0, stage);
                // The copy starts at the read offset in int 1 of stream. Both arrays must hold
                // length bytes from their start points, or arraycopy throws.
                System.arraycopy((byte[]) stream.slots[1], ActionHandler.getIntAt(1, stream), data, 0, length);
                // Advances the read offset past the block. For example, offset 100 with length 16
                // leaves 116.
                setIntAtZero(1, ActionHandler.getIntAt(1, stream) + length, stream);
                // Clears the stage's state after a successful read.
                stage.state = 0;
                return;
        }
    }

    /**
     * Writes one stage record. Each case must write the fields that load reads, in the same order,
     * and ends by setting the stream's flag state to true.
     */
    public static void save(VmState stream, VmState stage) {
        switch (stage.flags) {
            case 32:
                VmState settings = (VmState) ActionHandler.getPlayerSprite().view.slots[11];
                short enabledState = settings.state;
                VmState body = ((Slot) settings.slots[0]).body;
                // limit is read only after refresh(), and the selected item only after
                // refreshState(). Moving a read above its call would capture the value from before
                // the refresh.
                ActionHandler.refresh();
                short limit = body.limit;
                refreshState();
                short selected = ActionHandler.getSelectedItem();
                short score = getShortField(stage);
                boolean pending = ActionHandler.hasPending(ActionHandler.getCachedState());
                writeBoolByte(enabledState != 0, stream);
                writeShort(limit, stream);
                // The zero and false fields keep the record layout that load skips over.
                storeByte((byte) 0, stream);
                writeBoolByte(false, stream);
                writeShort((short) 0, stream);
                writeShort((short) 0, stream);
                writeBoolByte(pending, stream);
                writeInt(selected, stream);
                writeInt(score, stream);
                setFlagState(true, stream);
                return;
            case 49:
                writeInt(ActionHandler.getIntAt(0, stage), stream);
                setFlagState(true, stream);
                return;
            case 101:
                writeInt(getIntAt(10, stage), stream);
                // Byte fields are widened to int here, and load narrows them back.
                writeInt((byte) ActionHandler.getShortAt(5, stage), stream);
                writeInt((byte) ActionHandler.getShortAt(4, stage), stream);
                writeInt((byte) ActionHandler.getShortAt(6, stage), stream);
                writeInt(getIntAt(2, stage), stream);
                writeInt(getIntAt(8, stage), stream);
                writeInt((byte) ActionHandler.getShortAt(7, stage), stream);
                // This field is written as a single byte, matching the readByte in load.
                storeByte((byte) ActionHandler.getShortAt(2, stage), stream);
                writeInt(getIntAt(6, stage), stream);
                writeInt(getIntAt(22, stage), stream);
                writeBoolByte(stage.step != 0, stream);
                writeInt(getIntAt(19, stage), stream);
                writeInt(getIntAt(20, stage), stream);
                writeInt(getIntAt(25, stage), stream);
                writeInt(getIntAt(21, stage), stream);
                writeInt(getIntAt(3, stage), stream);
                writeInt(getIntAt(24, stage), stream);
                int playerIndex = 0;
                while (true) {
                    if (playerIndex >= 6) {
                        int sideIndex = 0;
                        while (true) {
                            if (sideIndex >= 2) {
                                int entryIndex = 0;
                                while (true) {
                                    if (entryIndex >= 42) {
                                        break;
                                    }
                                    writeInt(((int[]) stage.slots[31])[entryIndex], stream);
                                    writeInt(((int[]) stage.slots[33])[entryIndex], stream);
                                    writeInt(((int[]) stage.slots[32])[entryIndex], stream);
                                    entryIndex++;
                                }
                                writeBoolByte(stage.baseIndex != 0, stream);
                                writeInt(getIntAt(16, stage), stream);
                                int rowIndex = 0;
                                while (rowIndex < 6) {
                                    writeInt(((int[]) stage.slots[24])[rowIndex], stream);
                                    writeInt(((int[]) stage.slots[26])[rowIndex], stream);
                                    writeInt(((int[]) stage.slots[27])[rowIndex], stream);
                                    rowIndex++;
                                }
                                int bonusIndex = 0;
                                while (bonusIndex < 3) {
                                    writeInt(((int[]) stage.slots[21])[bonusIndex], stream);
                                    bonusIndex++;
                                }
                                int pairIndex = 0;
                                while (pairIndex < 2) {
                                    writeInt(((int[]) stage.slots[25])[pairIndex], stream);
                                    pairIndex++;
                                }
                                writeInt(getIntAt(4, stage), stream);
                                int shortIndex = 0;
                                while (shortIndex < 44) {
                                    writeInt(((short[]) stage.slots[37])[shortIndex], stream);
                                    shortIndex++;
                                }
                                writeInt(ActionHandler.getShortAt(8, stage), stream);
                                // A null unit is written as false, 0, 0, false, so each unit
                                // always takes the same number of bytes.
                                int unitIndex = 0;
                                while (unitIndex < 6) {
                                    VmState unit = ((VmState[]) stage.slots[20])[unitIndex];
                                    if (unit != null) {
                                        writeBoolByte(unit.state != 0, stream);
                                        writeInt(ActionHandler.getIntAt(0, unit), stream);
                                        writeInt(ActionHandler.getIntAt(1, unit), stream);
                                        writeBoolByte(unit.step != 0, stream);
                                    } else {
                                        writeBoolByte(false, stream);
                                        writeInt(0, stream);
                                        writeInt(0, stream);
                                        writeBoolByte(false, stream);
                                    }
                                    unitIndex++;
                                }
                                writeInt(getIntAt(15, stage), stream);
                                writeInt(getIntAt(9, stage), stream);
                                int extraIndex = 0;
                                while (extraIndex < 6) {
                                    writeInt(((int[]) stage.slots[34])[extraIndex], stream);
                                    writeInt(((int[]) stage.slots[35])[extraIndex], stream);
                                    extraIndex++;
                                }
                                writeInt(getIntAt(18, stage), stream);
                                writeBoolByte(stage.state != 0, stream);
                                writeInt(getIntAt(23, stage), stream);
                                writeInt(getIntAt(5, stage), stream);
                                int cellRow = 0;
                                while (true) {
                                    if (cellRow >= 42) {
                                        writeInt(getIntAt(12, stage), stream);
                                        writeInt(getIntAt(13, stage), stream);
                                        writeInt(getIntAt(14, stage), stream);
                                        writeInt(getIntAt(11, stage), stream);
                                        writeInt((byte) ActionHandler.getShortAt(3, stage), stream);
                                        setFlagState(true, stream);
                                        return;
                                    }
                                    int cellColumn = 0;
                                    while (true) {
                                        if (cellColumn >= 10) {
                                            cellRow++;
                                            break;
                                        } else {
                                            writeBoolByte(((boolean[][]) ((VmState) stage.slots[11]).slots[1])[cellRow][cellColumn], stream);
                                            cellColumn++;
                                        }
                                    }
                                }
                            } else {
                                writeBoolByte(((boolean[]) stage.slots[8])[sideIndex], stream);
                                writeInt(((byte[]) stage.slots[10])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[3])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[2])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[7])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[5])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[6])[sideIndex], stream);
                                sideIndex++;
                            }
                        }
                    } else {
                        // The slots[30] entry is written twice to fill the two ints that load
                        // reads per player.
                        writeInt(((int[]) stage.slots[30])[playerIndex], stream);
                        writeInt(((int[]) stage.slots[30])[playerIndex], stream);
                        writeInt(((int[]) stage.slots[23])[playerIndex], stream);
                        writeInt(((int[]) stage.slots[28])[playerIndex], stream);
                        writeBoolByte(((boolean[]) stage.slots[4])[playerIndex], stream);
                        int statIndex = 0;
                        while (true) {
                            if (statIndex >= 9) {
                                writeInt(((int[]) stage.slots[22])[playerIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[9])[playerIndex], stream);
                                // Ints 7 and 17 are repeated in every player block. load keeps
                                // only the last pair.
                                writeInt(getIntAt(7, stage), stream);
                                writeInt(getIntAt(17, stage), stream);
                                playerIndex++;
                                break;
                            } else {
                                writeInt(((int[][]) stage.slots[36])[playerIndex][statIndex], stream);
                                statIndex++;
                            }
                        }
                    }
                }
            default:
                // The flag comes from stage.step. After it come exactly getIntAt(0, stage) bytes
                // of slots[1], which load copies back using the same length.
                seekStream(0, stage);
                int flagState;
                if (stage.step != 0) {
                    flagState = 1;
                } else {
                    flagState = 0;
                }
                writeInt(flagState, stream);
                ActionHandler.writeBytes((byte[]) stage.slots[1], ActionHandler.getIntAt(0, stage), stream);
                stage.state = 0;
                return;
        }
    }
}
