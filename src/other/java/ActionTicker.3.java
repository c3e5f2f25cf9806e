/**
 * ActionTicker advances a game node through numbered phases by dispatching on a one-byte action
 * code. It reads the node's widget from slot 5, then each case writes phases through
 * Decoder.setPhase, may release or clear that widget, and may advance the round. Several cases
 * recurse into runOpcode with another code (42, 28, 8, 22 or 50), so one action can chain into
 * follow-up transitions on the same node or on the shared pool node. Seat-indexed arrays in the
 * node's slots (flags, counts, balances, seat nodes) are shared state that the cases read and
 * update. After the switch, releaseCounter runs on the widget's owner on every path except the
 * early return in the follow-up case.
 */
public final class ActionTicker {

    /** Runs the state transition for the given action code on the node. */
    private static void runOpcode(byte op, ObjectNode node) {
        // The panel node comes from slot 3 of the current node's state; of all the cases, only 29
        // and 30 read it.
        ObjectNode panelNode = (ObjectNode) Decoder.currentNode().state.slots[3];
        // Slot 5 must hold a Widget, because the final releaseCounter dereferences widget.owner on
        // nearly every path.
        Widget widget = (Widget) node.slots[5];
        // These three flags are local to this call. A recursive runOpcode gets fresh copies, so a
        // nested call never sees them changed.
        boolean othersActive = false;
        boolean shouldIncrement = true;
        boolean dealerTransfer = false;
        switch (op) {
            case 0:
                Decoder.setPhase((byte) 5, node); Decoder.setPhase((byte) 46, node); Decoder.releaseWidget(widget); Decoder.advanceRound(node);
                break;
            case 1:
                // At level 0 with a nonzero slot-2 value, the short path runs: phases 3 and 4 are
                // written around the widget release, and the owner's cursor is advanced. Any other
                // node gets the full fill below.
                if (node.level == 0 && (byte) Decoder.getSlotValue(2, node) != 0) {
                    Decoder.setPhase((byte) 3, node);
                    Decoder.releaseWidget(widget);
                    Decoder.setPhase((byte) 4, node);
                    Decoder.incrementCursor(widget.owner);
                } else {
                    ObjectNode table = widget.linked;
                    // The deck comes from state slot 6, the same slot that pool re-reads further
                    // down.
                    ObjectNode deck = (ObjectNode) Decoder.currentNode().state.slots[6];
                    // Visit the 42 cells in a random order.
                    int[] order = new int[42];
                    // The order array starts as the identity 0..41 and is then shuffled by swaps.
                    // For example, if k=0 and randomShort returns 7, then order[0] and order[7]
                    // are exchanged.
                    for (int k = 0; k < 42; k++) {
                        order[k] = k;
                    }
                    for (int k = 0; k < 42; k++) {
                        short swap = Decoder.randomShort((short) 0, (short) 41);
                        // When the random index equals k, the swap is skipped, since swapping a
                        // cell with itself would change nothing.
                        if (k != swap) {
                            int tmp = order[k];
                            order[k] = order[swap];
                            order[swap] = tmp;
                        }
                    }
                    // Full passes over the shuffled order repeat until isFilled(deck) is true.
                    // Each non-null cell in table.slots[9] is marked 1, takes 1 off the deck
                    // count, is placed, and the deck is committed. A cell can therefore be handled
                    // again on a later pass.
                    while (!isFilled(deck)) {
                        for (int k = 0; k < 42; k++) {
                            int slot = order[k];
                            if (((ObjectNode[]) table.slots[9])[slot] != null) {
                                ObjectNode cell = ((ObjectNode[]) table.slots[9])[slot];
                                Decoder.setMark((short) 1, cell);
                                Decoder.addToCount(-1, deck);
                                placeNode(cell);
                                Decoder.commit(deck);
                            }
                        }
                    }
                    Decoder.setPhase((byte) 6, node);
                    ObjectNode pool = (ObjectNode) Decoder.currentNode().state.slots[6];
                    // For each group below the pool's slot-4 value, members collects the indexes
                    // of non-null table cells for which matchesGroup holds. The group size used
                    // for the random pick comes from pool.slots[23].
                    for (int group = 0; group < (byte) Decoder.getSlotValue(4, pool); group++) {
                        int groupSize = ((int[]) pool.slots[23])[group];
                        int[] members = new int[42];
                        int memberCount = 0;
                        for (int k = 0; k < 42; k++) {
                            if (((ObjectNode[]) table.slots[9])[k] != null && Decoder.matchesGroup(group, ((ObjectNode[]) table.slots[9])[k])) {
                                members[memberCount++] = k;
                            }
                        }
                        // The loop ends only once pool.slots[21][group] is no longer positive, so
                        // each pass must lower that entry. The adjustCount call with -1 is the
                        // step here aimed at that count.
                        while (((int[]) pool.slots[21])[group] > 0) {
                            // The pick is drawn from members[0..groupSize-1], and the chosen cell
                            // is marked and has its counter released.
                            int pick = members[Decoder.randomShort((short) 0, (short) (groupSize - 1))];
                            Decoder.setMark((short) 1, ((ObjectNode[]) table.slots[9])[pick]);
                            adjustCount(group, -1, pool);
                            Decoder.releaseCounter(((ObjectNode[]) table.slots[9])[pick]);
                        }
                    }
                    // When the pool is active, its slot 0 is zeroed and the follow-up code 42 runs
                    // against the pool itself. That nested call uses the pool's own slot-5 widget
                    // and slot-1 value.
                    if (Decoder.isActive(pool)) {
                        Decoder.setSlotValue(0, (short) 0, pool);
                        runOpcode((byte) 42, pool);
                    }
                    updateDisplay(false, (ObjectNode) Decoder.currentNode().state.slots[7]);
                    // Phase 11 is written only when countPending reports zero for the node.
                    if (countPending(node) == 0) {
                        Decoder.setPhase((byte) 11, node);
                    }
                    Decoder.releaseWidget(widget);
                    // The table is switched to mode 1, its index is re-set from indexOf, and only
                    // then is it activated.
                    table.mode = 1;
                    Decoder.setIndex(Decoder.indexOf(table), table);
                    applyActivation(true, table);
                }
                // advanceRound runs after both branches of this case.
                Decoder.advanceRound(node);
                break;
            case 2:
                Decoder.setPhase((byte) 4, node); Decoder.incrementCursor(widget.owner);
                break;
            case 3:
                Decoder.setPhase((byte) 7, node); Decoder.releaseWidget(widget);
                break;
            case 4:
                Decoder.clearWidget(widget); Decoder.setPhase((byte) 6, node); Decoder.incrementCursor(widget.owner);
                break;
            case 5:
                Decoder.setPhase((byte) 13, node); Decoder.releaseWidget(widget);
                break;
            case 6:
                Decoder.setPhase((byte) 13, node); Decoder.releaseWidget(widget);
                break;
            case 7:
                // The seat index is the node's slot-0 value. Trace: flag true, count 6, seat node
                // level nonzero gives hasSet(true) and then phase 10. Flag true with count 3
                // clears the flag and gives phase 12. Flag false gives phase 12 directly.
                if (((boolean[]) node.slots[3])[(byte) Decoder.getSlotValue(0, node)]) {
                    if (((int[]) node.slots[15])[(byte) Decoder.getSlotValue(0, node)] >= 5) {
                        if (((ObjectNode[]) node.slots[13])[(byte) Decoder.getSlotValue(0, node)].level == 0) {
                            Decoder.setPhase((byte) 9, node); Decoder.releaseWidget(widget);
                            break;
                        }
                        hasSet(true, node);
                        Decoder.setPhase((byte) 10, node);
                        break;
                    }
                    ((boolean[]) node.slots[3])[(byte) Decoder.getSlotValue(0, node)] = false;
                    Decoder.setPhase((byte) 12, node);
                    break;
                }
                Decoder.setPhase((byte) 12, node);
                break;
            case 8:
                {
                    Decoder.setPhase((byte) 12, node);
                    ObjectNode pool = (ObjectNode) Decoder.currentNode().state.slots[6];
                    // The tile byte read from the pool is used both as an index into
                    // pool.slots[23] and as the group index passed to adjustCount.
                    byte tile = Decoder.readByte(pool);
                    ObjectNode table = widget.linked;
                    int bonus = 0;
                    // Each peer in table.slots[2], up to entry 9 of the table, adds a weight when
                    // searchPattern matches the tile. A matching peer also writes the tile into
                    // deckNode.slots[17] at the peer's kind.
                    for (int k = 0; k < getEntryAt(9, table); k++) {
                        ObjectNode peer = ((ObjectNode[]) table.slots[2])[k];
                        boolean matched = Decoder.searchPattern(tile, peer);
                        int weight = 0;
                        if (matched) {
                            ObjectNode deckNode = (ObjectNode) Decoder.currentNode().state.slots[6];
                            int kind = Decoder.getKind(0, peer);
                            ((int[]) deckNode.slots[17])[kind] = tile;
                            // The weights are fixed per kind: kinds 0 to 5 map to 3, 7, 2, 5, 5,
                            // 2. A kind outside 0..5 throws ArrayIndexOutOfBoundsException. Two
                            // matching peers of kinds 1 and 3 give a bonus of 12.
                            int[] weights = new int[6];
                            weights[0] = 3;
                            weights[1] = 7;
                            weights[2] = 2;
                            weights[3] = 5;
                            weights[4] = 5;
                            weights[5] = 2;
                            weight = weights[Decoder.getKind(0, peer)];
                        }
                        bonus += weight;
                    }
                    // The target is a third of pool.slots[23][tile], using integer division, with
                    // a floor of 3. Trace: 20 gives 6, and adding a bonus of 12 makes 18. A value
                    // of 4 gives 1, which is raised to 3, so with no bonus the total is 3.
                    int target = ((int[]) ((ObjectNode) Decoder.currentNode().state.slots[6]).slots[23])[tile] / 3;
                    if (target < 3) {
                        target = 3;
                    }
                    int total;
                    if ((total = target + bonus) < 3) {
                        total = 3;
                    }
                    adjustCount(tile, total, pool);
                    Decoder.incrementCursor(widget.owner);
                    // Entry 18 counts these actions only when the acting seat is 0.
                    if ((byte) Decoder.getSlotValue(0, node) == 0) {
                        setEntryAt(18, getEntryAt(18, node) + 1, node);
                    }
                    // A level-0 seat node always advances the round. Its flag picks phase 9;
                    // otherwise phase 8 is set only if hasSet(false) holds. A seat node at any
                    // other level changes phase only when its flag is set, and it skips
                    // advanceRound.
                    if (((ObjectNode[]) node.slots[13])[(byte) Decoder.getSlotValue(0, node)].level == 0) {
                        if (((boolean[]) node.slots[3])[(byte) Decoder.getSlotValue(0, node)]) {
                            Decoder.setPhase((byte) 9, node);
                            Decoder.releaseWidget(widget);
                        } else if (hasSet(false, node)) {
                            Decoder.setPhase((byte) 8, node);
                            Decoder.releaseWidget(widget);
                        }
                        Decoder.advanceRound(node);
                        break;
                    }
                    if (((boolean[]) node.slots[3])[(byte) Decoder.getSlotValue(0, node)]) {
                        hasSet(true, node);
                        Decoder.setPhase((byte) 10, node);
                        Decoder.releaseWidget(widget);
                    }
                    break;
                }
            case 9:
                Decoder.setPhase((byte) 12, node);
                break;
            case 10:
                Decoder.setPhase((byte) 40, node); Decoder.advanceRound(node); Decoder.releaseWidget(widget);
                break;
            case 11:
                Decoder.setPhase((byte) 16, node); Decoder.releaseWidget(widget);
                break;
            case 15:
                Decoder.setPhase((byte) 20, node); Decoder.releaseWidget(widget); Decoder.advanceRound(node);
                break;
            case 16:
                Decoder.setPhase((byte) 21, node); setEntryAt(5, 0, node);
                break;
            case 21:
                {
                    // Move the staked amount from one seat to the other.
                    ((int[]) node.slots[25])[getEntryAt(2, node)] = ((int[]) node.slots[25])[getEntryAt(2, node)] - getEntryAt(19, node);
                    ((int[]) node.slots[25])[getEntryAt(8, node)] = ((int[]) node.slots[25])[getEntryAt(8, node)] + getEntryAt(19, node);
                    ObjectNode root = Decoder.rootSession(node).owner;
                    rebuildLayer(getCurrentIndex(widget.linked), root);
                    Decoder.stopAllSounds(widget.linked);
                    // Entry 19 is zeroed after the transfer so the same stake cannot be moved
                    // twice.
                    setEntryAt(19, 0, node);
                    // A pending seat in entry 16 (any value other than -1) leads to phase 30.
                    // Otherwise play returns to phase 21 with entry 5 zeroed and the widget reset.
                    if (getEntryAt(16, node) != -1) {
                        clearSlotEntries(node);
                        Decoder.setPhase((byte) 30, node);
                        Decoder.releaseWidget(widget);
                    } else {
                        Decoder.setPhase((byte) 21, node);
                        setEntryAt(5, 0, node);
                        resetState(widget);
                    }
                    Decoder.advanceRound(node);
                    break;
                }
            case 22:
                // Entry 16 is used directly as a seat index here, so it must be a valid index into
                // slot 13 and must not be -1.
                if (((ObjectNode[]) node.slots[13])[getEntryAt(16, node)].level == 0) {
                    Decoder.setPhase((byte) 40, node); Decoder.releaseWidget(widget);
                    break;
                }
                // This scans every seat below the slot-4 value, other than the acting seat, for a
                // nonzero count.
                for (int k = 0; k < (byte) Decoder.getSlotValue(4, node); k++) {
                    if (k != (byte) Decoder.getSlotValue(0, node) && ((ObjectNode[]) node.slots[13])[k].count != 0) {
                        othersActive = true;
                    }
                }
                if (othersActive) {
                    // Clearing entry 16 to -1 marks that no seat is pending. Cases 21 and 50 test
                    // for exactly this value.
                    setEntryAt(16, -1, node);
                    byte me = (byte) Decoder.getSlotValue(0, node);
                    // A count of 5 or more sets the acting seat's flag in slot 3 and moves to
                    // phase 9. A lower count returns to phase 21.
                    if (((int[]) node.slots[15])[me] >= 5) {
                        ((boolean[]) node.slots[3])[(byte) Decoder.getSlotValue(0, node)] = true;
                        Decoder.setPhase((byte) 9, node); Decoder.releaseWidget(widget);
                        break;
                    }
                    Decoder.setPhase((byte) 21, node);
                    setEntryAt(5, 0, node);
                    resetState(widget);
                    break;
                }
                Decoder.setPhase((byte) 40, node); Decoder.releaseWidget(widget);
                break;
            case 23:
                if (Decoder.sessionOf(node).level == 0) {
                    Decoder.setPhase((byte) 21, node); setEntryAt(5, 0, node); resetState(widget); Decoder.advanceRound(node);
                    break;
                }
                // Code 50 runs nested on the same node before the linked slots are released and
                // the draw update is issued with -1.
                runOpcode((byte) 50, node);
                Decoder.releaseSlots(widget.linked);
                Decoder.drawUpdate(-1, node);
                break;
            case 24:
                Decoder.setPhase((byte) 36, node);
                break;
            case 25:
                Decoder.setPhase((byte) 35, node);
                Decoder.buildLayout(widget.owner);
                break;
            case 26:
                ((int[]) node.slots[25])[getEntryAt(2, node)] = ((int[]) node.slots[25])[getEntryAt(2, node)] - getEntryAt(19, node);
                ((int[]) node.slots[25])[getEntryAt(8, node)] = ((int[]) node.slots[25])[getEntryAt(8, node)] + getEntryAt(19, node);
                Decoder.stopAllSounds(widget.linked);
                setEntryAt(19, 0, node);
                Decoder.setPhase((byte) 36, node);
                runOpcode((byte) 42, node);
                break;
            case 27:
                if (Decoder.sessionOf(node).level == 0) {
                    runOpcode((byte) 28, node);
                    break;
                }
                runOpcode((byte) 28, node);
                break;
            case 28:
                // A level-0 seat node gets its flag in slot 2 set before the node is committed.
                Decoder.setPhase((byte) 11, node);
                if (((ObjectNode[]) node.slots[13])[(byte) Decoder.getSlotValue(0, node)].level == 0) {
                    ((boolean[]) node.slots[2])[(byte) Decoder.getSlotValue(0, node)] = true;
                }
                Decoder.commit(node);
                if (Decoder.sessionOf(node).level != 0) {
                    Decoder.setPhase((byte) 11, node);
                } else {
                    // The score sums slot-25 values over every k below 42 whose slot-24 entry
                    // equals the acting seat. Trace: owners [0, 1, 0] with values [300, 50, 250]
                    // give 550 for seat 0. That reaches 500, so entry 16 takes the first other
                    // seat that has a nonzero count.
                    int score = 0;
                    for (int k = 0; k < 42; k++) {
                        if (((int[]) node.slots[24])[k] == (byte) Decoder.getSlotValue(0, node)) {
                            score += ((int[]) node.slots[25])[k];
                        }
                    }
                    if (score >= 500) {
                        dealerTransfer = true;
                        for (int k = 0; k < (byte) Decoder.getSlotValue(4, node); k++) {
                            if (k != (byte) Decoder.getSlotValue(0, node) && ((ObjectNode[]) node.slots[13])[k].count != 0) {
                                setEntryAt(16, k, node);
                                break;
                            }
                        }
                    }
                }
                // A transfer sets phase 14 and advances the round, and then blocks the ready check
                // that would run code 8.
                if (dealerTransfer) {
                    Decoder.setPhase((byte) 14, node);
                    Decoder.advanceRound(node);
                }
                Decoder.releaseWidget(widget);
                if (isReady(node) && !dealerTransfer) {
                    runOpcode((byte) 8, node);
                }
                break;
            case 29:
                {
                    // A negative slot-20 value for the pending seat in entry 16 sends the node to
                    // phase 41, unless the slot-2 value is 2. Entry 16 must be a valid index here.
                    if (((int[]) node.slots[20])[getEntryAt(16, node)] < 0 && (byte) Decoder.getSlotValue(2, node) != 2) {
                        Decoder.setPhase((byte) 41, node); Decoder.releaseWidget(widget);
                        break;
                    }
                    // This subtracts 100 from state slot 4. When the slot-2 value is neither 0 nor
                    // 2, the wind change on the panel's slot-0 node is also reset with false. Case
                    // 30 repeats these two steps without the test that comes before them.
                    adjustBy(-100, (ObjectNode) Decoder.currentNode().state.slots[4]);
                    if ((byte) Decoder.getSlotValue(2, node) != 0 && (byte) Decoder.getSlotValue(2, node) != 2) {
                        Decoder.resetWindChange(false, Decoder.getSlot(2, (ObjectNode) panelNode.slots[0]));
                    }
                    break;
                }
            case 30:
                {
                    adjustBy(-100, (ObjectNode) Decoder.currentNode().state.slots[4]);
                    if ((byte) Decoder.getSlotValue(2, node) != 0 && (byte) Decoder.getSlotValue(2, node) != 2) {
                        Decoder.resetWindChange(false, Decoder.getSlot(2, (ObjectNode) panelNode.slots[0]));
                    }
                    break;
                }
            case 31:
                Decoder.setPhase((byte) 11, node); Decoder.releaseWidget(widget);
                break;
            case 32:
                Decoder.clearWidget(widget); Decoder.setPhase((byte) 6, node); Decoder.incrementCursor(widget.owner);
                break;
            case 40:
                // Code 40 only delegates to code 22 on the same node.
                runOpcode((byte) 22, node);
                break;
            case 42:
                // Follow-up transition chosen by the previous phase.
                if ((byte) Decoder.getSlotValue(1, node) == 4) {
                    Decoder.clearWidget(widget); Decoder.setPhase((byte) 6, node); Decoder.incrementCursor(widget.owner);
                } else if ((byte) Decoder.getSlotValue(1, node) == 6) {
                    if (!Decoder.isActive(node)) {
                        // This return skips advanceRound, releaseWidget and the final
                        // releaseCounter of this call.
                        return;
                    }
                    if (isReady(node)) {
                        runOpcode((byte) 8, node);
                    } else {
                        Decoder.setPhase((byte) 11, node);
                    }
                } else if ((byte) Decoder.getSlotValue(1, node) == 12) {
                    Decoder.setPhase((byte) 21, node);
                } else if ((byte) Decoder.getSlotValue(1, node) == 21) {
                    Decoder.setPhase((byte) 23, node);
                } else if ((byte) Decoder.getSlotValue(1, node) == 36) {
                    if (node.count != 0) {
                        boolean reachedEnd = false;
                        // Entry 4 is the cursor into the short array in slot 29. The wall is
                        // refilled when the cursor is at 44 or more, or when the next entry is
                        // zero. Cursor 43 skips the look-ahead, which would read index 44. Trace:
                        // cursor 10 with wall[11] == 0 triggers a refill.
                        if (getEntryAt(4, node) >= 44) {
                            reachedEnd = true;
                        } else if (getEntryAt(4, node) != 43 && ((short[]) node.slots[29])[getEntryAt(4, node) + 1] == 0) {
                            reachedEnd = true;
                        }
                        if (reachedEnd) {
                            refillWall(node);
                        }
                        // The cursor is read only after refillWall, so any change the refill makes
                        // to entry 4 is used. The cursor's current value indexes the wall, and the
                        // stored cursor moves one step forward.
                        short[] wall = (short[]) node.slots[29];
                        int cursor = getEntryAt(4, node);
                        setEntryAt(4, cursor + 1, node);
                        Decoder.setSlotValue(5, wall[cursor], node);
                        Decoder.selectTile(Decoder.getSlotValue(5, node), node);
                        Decoder.setActiveFlag(false, node);
                        Decoder.setPhase((byte) 38, node);
                    } else {
                        // When the node's count is zero, this repeats case 28's opening steps:
                        // phase 11, the level-0 flag, then commit. If the node is ready, it
                        // releases the widget and runs code 8.
                        Decoder.setPhase((byte) 11, node);
                        if (((ObjectNode[]) node.slots[13])[(byte) Decoder.getSlotValue(0, node)].level == 0) {
                            ((boolean[]) node.slots[2])[(byte) Decoder.getSlotValue(0, node)] = true;
                        }
                        Decoder.commit(node);
                        if (Decoder.sessionOf(node).level != 0) {
                            Decoder.setPhase((byte) 11, node);
                        }
                        if (isReady(node)) {
                            Decoder.releaseWidget(widget);
                            runOpcode((byte) 8, node);
                        }
                    }
                } else if ((byte) Decoder.getSlotValue(1, node) == 23) {
                    // The round is held back only when the acting seat node's level is nonzero and
                    // either balance, at entry 2 or entry 8, is zero or less.
                    if (((ObjectNode[]) node.slots[13])[(byte) Decoder.getSlotValue(0, node)].level != 0
                            && (((int[]) node.slots[25])[getEntryAt(2, node)] <= 0 || ((int[]) node.slots[25])[getEntryAt(8, node)] <= 0)) {
                        shouldIncrement = false;
                    }
                } else if ((byte) Decoder.getSlotValue(1, node) == 24) {
                    Decoder.setPhase((byte) 23, node);
                }
                if (shouldIncrement) {
                    Decoder.advanceRound(node);
                }
                Decoder.releaseWidget(widget);
                break;
            case 44:
                Decoder.setPhase((byte) 13, node); Decoder.releaseWidget(widget);
                break;
            case 46:
                Decoder.setPhase((byte) 10, node); Decoder.releaseWidget(widget);
                break;
            case 47:
                Decoder.clearWidget(widget);
                break;
            case 48:
                // A level-0 seat node advances the round before phase 24 is written.
                if (((ObjectNode[]) node.slots[13])[(byte) Decoder.getSlotValue(0, node)].level == 0) {
                    Decoder.advanceRound(node);
                }
                Decoder.setPhase((byte) 24, node); Decoder.releaseWidget(widget);
                break;
            case 49:
                Decoder.setPhase((byte) 25, node); Decoder.releaseWidget(widget); Decoder.advanceRound(node);
                break;
            case 50:
                // A pending seat in entry 16 clears the slot entries. Its node's level then picks
                // phase 40 or phase 30 with a widget reset, and both routes advance the round.
                if (getEntryAt(16, node) != -1) {
                    clearSlotEntries(node);
                    if (((ObjectNode[]) node.slots[13])[getEntryAt(16, node)].level == 0) {
                        Decoder.setPhase((byte) 40, node);
                        Decoder.advanceRound(node);
                    } else {
                        Decoder.setPhase((byte) 30, node);
                        resetState(widget);
                        Decoder.advanceRound(node);
                    }
                    Decoder.releaseWidget(widget);
                }
                // The slot-1 value is re-read after the branch above may have written phase 30 or
                // 40. When it is neither, the node falls back to phase 21 with entry 5 zeroed.
                if ((byte) Decoder.getSlotValue(1, node) != 30 && (byte) Decoder.getSlotValue(1, node) != 40) {
                    Decoder.setPhase((byte) 21, node);
                    setEntryAt(5, 0, node);
                    resetState(widget);
                    if (((ObjectNode[]) node.slots[13])[(byte) Decoder.getSlotValue(0, node)].level == 0) {
                        Decoder.advanceRound(node);
                    }
                }
                break;
            case 51:
                Decoder.setPhase((byte) 37, node); Decoder.releaseWidget(widget);
                break;
            case 52:
                if (isReady(node)) {
                    Decoder.setPhase((byte) 36, node);
                }
                Decoder.setPhase((byte) 36, node); Decoder.releaseWidget(widget); Decoder.advanceRound(node);
                break;
            case 53:
                Decoder.setPhase((byte) 3, node); Decoder.releaseWidget(widget);
                break;
            case 54:
                Decoder.setPhase((byte) 31, node); Decoder.releaseWidget(widget); Decoder.advanceRound(node);
                break;
            case 55:
                Decoder.setPhase((byte) 46, node); Decoder.releaseWidget(widget);
                break;
            default:
                break;
        }
        // Every call that reaches this point releases the counter once, so a recursing case such
        // as 23, 40 or 42 releases it once per nesting level.
        Decoder.releaseCounter(widget.owner);
    }
}
