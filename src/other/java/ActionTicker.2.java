/**
 * Per-frame handler for action nodes; what a node does on each frame depends on its mode.
 */
public final class ActionTicker {

    /**
     * Advances the given node by one frame.
     *
     * @param val  value handed on when a nested node is advanced
     * @param val2 amount the node's counters are advanced by
     * @param r    node to advance
     */
    public static void tick(int val, int val2, ObjectNode r) {
        // Each case reads and writes the node's numbered int slots and object slots in place.
        // Modes other than 90, 89, 62, 77, 86, 14 and 6 fall to the default branch and leave the
        // node unchanged.
        switch (r.mode) {

        // Nothing happens while level is 0. Int slot 2 is a countdown lowered by val2 each frame,
        // and an effect fires only once it goes below zero. For example, with a value of 10 and
        // val2 of 16 the slot becomes -6 and the effect fires.
        case 90: {
            if (r.level != 0) {
                setIntAt(2, Decoder.getIntAt(2, r) - val2, r);
                if (Decoder.getIntAt(2, r) < 0) {
                    Widget sprite = Decoder.currentNode().cursor;
                    // The effect is taken from the int table in slots[3], with int slot 1 as the
                    // row and int slot 0 as the column. It is read before count flips, so both
                    // halves of a pair use the same cell.
                    int effect = ((int[][]) r.slots[3])[Decoder.getIntAt(1, r)][Decoder.getIntAt(0, r)];
                    // Count alternates between 0 and 1, so each cell is applied twice: once with
                    // -119 and once with -121. The column index moves on only after the -121
                    // application.
                    if (r.count != 0) {
                        Decoder.applyEffect(sprite, -121, effect, sprite);
                        r.count = 0;
                        setIntAt(0, Decoder.getIntAt(0, r) + 1, r);
                    } else {
                        Decoder.applyEffect(sprite, -119, effect, sprite);
                        r.count = 1;
                    }
                    // After each firing, the countdown restarts from a random value from
                    // randomShort(0, 100), so the gap between firings varies.
                    setIntAt(2, Decoder.randomShort((short) 0, (short) 100), r);
                    // Once the column reaches 128, the row decides what happens. Row 0 releases
                    // the node and ends the tick. Any other row goes through resetPointer.
                    if (Decoder.getIntAt(0, r) >= 128) {
                        if (Decoder.getIntAt(1, r) == 0) {
                            Decoder.release(r);
                            return;
                        }
                        resetPointer(r);
                    }
                }
            }
            return;
        }

        case 89:
        case 62: {
            // Int slot 5 collects val2 until it is strictly greater than int slot 4. For example,
            // with a limit of 100 and val2 of 40, the widget is removed and event -103 is sent on
            // the third frame, when the total is 120.
            setIntAt(5, Decoder.getIntAt(5, r) + val2, r);
            if (Decoder.getIntAt(5, r) > Decoder.getIntAt(4, r)) {
                removeFromList((Widget) r.slots[2]);
                sendEvent(-103, r);
            }
            return;
        }

        case 77: {
            // This flag is passed to updateAll for slots[7] at the end. Only modes 21, 23, 24 and
            // 13 can turn it off, in the text selection below.
            boolean updMP = true;
            // Both values are captured before anything else runs. They are written back after the
            // text is bound, so the values shown at the end of the frame are the ones from its
            // start. The one exception is slot 6, which can receive the override held in mpCount.
            int prevHP = Decoder.readValue((ObjectNode) r.slots[7]);
            int prevMP = Decoder.readValue((ObjectNode) r.slots[6]);
            // mpCount starts as the current slots[6] value. Later it can become -10 when slots[8]
            // int 3 is not positive, or 25 in mode 13.
            int mpCount = prevMP;
            TextItem _gcTextItem0 = null;
            TextItem _gcTextItem1 = null;

            // The selected item's entry 2 counts down by one per frame, whatever val2 is. At zero
            // or below the item expires. Until then, the current node's bounds are shifted each
            // frame.
            if ((ObjectNode) r.slots[9] != null) {
                ObjectNode selItem = (ObjectNode) r.slots[9];
                adjustGains(val2, selItem);
                if (getEntryAt(2, selItem) != 0) {
                    setEntryAt(2, getEntryAt(2, selItem) - 1, selItem);
                    if (getEntryAt(2, selItem) <= 0) {
                        Decoder.expire(selItem);
                    } else {
                        int dx = 0, dy = 0;
                        // Entry 1 chooses the offset: 0 gives (2,0), 1 gives (0,-2), 2 gives
                        // (-2,0) and 3 gives (0,2). Any other value leaves the offset at (0,0).
                        // For example, entry 3 shifts by (0,2), and the entry then wraps to 0.
                        switch (getEntryAt(1, selItem)) {
                        case 0: dx = 2;  dy = 0;  break;
                        case 1: dx = 0;  dy = -2; break;
                        case 2: dx = -2; dy = 0;  break;
                        case 3: dx = 0;  dy = 2;  break;
                        default: break;
                        }
                        // cycle the offset through the four directions
                        setEntryAt(1, (getEntryAt(1, selItem) + 1) % 4, selItem);
                        // The offset is applied together with the fixed 128 and 160 arguments to
                        // the current node, not to the item.
                        Decoder.setBounds((short) dx, (short) dy, (short) 128, (short) 160, Decoder.currentNode());
                    }
                }
            }

            // The nested node is advanced with the same val and val2, so it runs whatever case its
            // own mode selects.
            if ((ObjectNode) r.slots[8] != null) {
                tick(val, val2, (ObjectNode) r.slots[8]);
            }

            // The node in layer slot 6 drives the rest of this case. Its mode byte is read once
            // here, so the later mode tests use this value even if the steps below change it.
            ObjectNode selD = (ObjectNode) Decoder.currentNode().layers.slots[6];
            byte selDMode = readByte1(selD);
            ObjectNode selItemNode = (ObjectNode) r.slots[9];

            // The steps run only when an item is selected and the row node picked by short 0 of
            // selD has a nonzero level. Short 1 then selects one of the kinds 4, 6, 12, 21, 23 or
            // 36.
            if (selItemNode != null && ((ObjectNode[]) selD.slots[13])[(byte) Decoder.getShortAt(0, selD)].level != 0) {
                if ((byte) Decoder.getShortAt(1, selD) == 4) {
                    // solveStep is called with kind 0 and a count of 1. Only a positive result
                    // applies the pool's second value to the item.
                    if (solveStep(selItemNode, 0, (byte) Decoder.getShortAt(0, selD), 1, (ObjectNode) selD.slots[4]) > 0) {
                        applyValue(readSlot2((ObjectNode) selD.slots[4]), selItemNode);
                    }
                } else if ((byte) Decoder.getShortAt(1, selD) == 6) {
                    // This matches kind 4, except that solveStep is called with kind 1.
                    if (solveStep(selItemNode, 1, (byte) Decoder.getShortAt(0, selD), 1, (ObjectNode) selD.slots[4]) > 0) {
                        applyValue(readSlot2((ObjectNode) selD.slots[4]), selItemNode);
                    }
                } else if ((byte) Decoder.getShortAt(1, selD) == 12) {
                    // The per-row amount in selD.slots[21] must be positive. Otherwise opcode 42
                    // runs and no step is tried.
                    if (((int[]) selD.slots[21])[(byte) Decoder.getShortAt(0, selD)] <= 0) {
                        runOpcode((byte) 42, selD);
                    } else if (solveStep(selItemNode, 1, (byte) Decoder.getShortAt(0, selD),
                                ((int[]) selD.slots[21])[(byte) Decoder.getShortAt(0, selD)],
                                (ObjectNode) selD.slots[4]) > 0) {
                        // take the first filled entry out of the pool until none is left
                        while (true) {
                            // Each pass drains one entry. The loop ends when pool int 0 reaches
                            // zero or no positive entry is left. It always ends, because every
                            // pass that continues zeroes an entry.
                            ObjectNode pool = (ObjectNode) selD.slots[4];
                            boolean found;
                            if (Decoder.getIntAt(0, pool) != 0) {
                                // Int 3 is cleared first, so an amount left from an earlier pass
                                // can't count as found when all 42 entries are empty.
                                setIntAt(3, 0, pool);
                                // The first positive entry wins. Its index goes to int 2, its
                                // amount goes to int 3, and the amount is taken off the total in
                                // int 0. For example, with entries [0,3,0,...] and a total of 3,
                                // index 1 is taken, the total drops to 0 and the next pass stops.
                                for (int i = 0; i < 42; i++) {
                                    if (((int[]) pool.slots[2])[i] > 0) {
                                        setIntAt(2, i, pool);
                                        setIntAt(3, ((int[]) pool.slots[2])[i], pool);
                                        ((int[]) pool.slots[2])[i] = 0;
                                        setIntAt(0, Decoder.getIntAt(0, pool) - Decoder.getIntAt(3, pool), pool);
                                        break;
                                    }
                                }
                                found = Decoder.getIntAt(3, pool) > 0;
                            } else {
                                found = false;
                            }
                            if (!found) {
                                break;
                            }
                            // The rebalance target and repeat count are read from the pool after
                            // each entry has been drained, so each pass uses that pass's values.
                            int target = readSlot2((ObjectNode) selD.slots[4]);
                            int repeats = Decoder.getAmount((ObjectNode) selD.slots[4]);
                            while (repeats-- > 0) {
                                rebalance(target, selItemNode);
                            }
                        }
                    }
                } else if ((byte) Decoder.getShortAt(1, selD) == 21) {
                    // Kind 21 is a step machine kept in selD entry 5, with steps 0 to 6. A first
                    // value of -1 forces the machine back to step 0 on every frame.
                    int mpCount1 = readSlot1((ObjectNode) selD.slots[4]);
                    if (mpCount1 == -1) {
                        setEntryAt(5, 0, selD);
                    }
                    int hoverIdx = readSlot2((ObjectNode) selD.slots[4]);
                    // The item's state and short 0 are captured before any move. Steps 1 and 4
                    // compare them with the target node's timer and flags to detect arrival.
                    short selDVar0 = selItemNode.state;
                    short selDVar1 = Decoder.getShortAt(0, selItemNode);
                    // In step 0 with a nonzero selD state, a successful solve only rebalances both
                    // pool values and stays in step 0. A failed solve runs opcode 52 and stops the
                    // item moving.
                    if (selD.state != 0 && getEntryAt(5, selD) == 0) {
                        if (solveStep(selItemNode, 2, (byte) Decoder.getShortAt(0, selD), 0, (ObjectNode) selD.slots[4]) > 0) {
                            int first = readSlot1((ObjectNode) selD.slots[4]);
                            int second = readSlot2((ObjectNode) selD.slots[4]);
                            rebalance(first, selItemNode);
                            rebalance(second, selItemNode);
                        } else {
                            setEntryAt(5, 0, selD);
                            runOpcode((byte) 52, selD);
                            Decoder.setMoving(false, selItemNode);
                        }
                    } else if (getEntryAt(5, selD) == 0) {
                        // In step 0 with a zero state, a successful solve starts a move toward the
                        // first value and goes on to step 1. A failure is handled the same way as
                        // above.
                        if (solveStep(selItemNode, 2, (byte) Decoder.getShortAt(0, selD), 0, (ObjectNode) selD.slots[4]) > 0) {
                            Decoder.moveTo(readSlot1((ObjectNode) selD.slots[4]), selItemNode);
                            Decoder.activate((Widget) selD.slots[5]);
                            selItemNode.timer = 1;
                            setFlag(true, selItemNode);
                            setEntryAt(5, getEntryAt(5, selD) + 1, selD);
                        } else {
                            setEntryAt(5, 0, selD);
                            runOpcode((byte) 52, selD);
                            Decoder.setMoving(false, selItemNode);
                        }
                    } else if (getEntryAt(5, selD) == 1) {
                        // The move is issued again only when selD's target differs. The step
                        // finishes once the captured state and short 0 equal the timer and flags
                        // of the node at the first value.
                        if (Decoder.getTarget(selD) != mpCount1) {
                            Decoder.moveTo(mpCount1, selItemNode);
                        }
                        Decoder.activate((Widget) selD.slots[5]);
                        selItemNode.timer = 1;
                        setFlag(true, selItemNode);
                        if (selDVar0 == Decoder.nodeAt(mpCount1, selItemNode).timer
                         && selDVar1 == Decoder.nodeAt(mpCount1, selItemNode).flags) {
                            selItemNode.timer = 0;
                            setFlag(false, selItemNode);
                            setEntryAt(5, getEntryAt(5, selD) + 1, selD);
                        }
                    } else if (getEntryAt(5, selD) == 2) {
                        // Step 2 applies the first value once, then goes straight to the wait in
                        // step 3.
                        applyValue(mpCount1, selItemNode);
                        setEntryAt(5, getEntryAt(5, selD) + 1, selD);
                    } else if (getEntryAt(5, selD) == 3) {
                        // Entry 0 counts waiting frames while it is at most entry 1 and the selD
                        // state is 0. For example, with entry 1 at 2 the counter goes 0→1→2→3, and
                        // the move starts on the fourth frame. A nonzero state skips the wait.
                        if (getEntryAt(0, selD) <= getEntryAt(1, selD) && selD.state == 0) {
                            setEntryAt(0, getEntryAt(0, selD) + 1, selD);
                        } else {
                            setEntryAt(0, 0, selD);
                            Decoder.moveTo(hoverIdx, selItemNode);
                            Decoder.activate((Widget) selD.slots[5]);
                            selItemNode.timer = 1;
                            setFlag(true, selItemNode);
                            setEntryAt(5, getEntryAt(5, selD) + 1, selD);
                        }
                    } else if (getEntryAt(5, selD) == 4) {
                        // Step 4 mirrors step 1 but heads for the second pool value.
                        Decoder.moveTo(hoverIdx, selItemNode);
                        Decoder.activate((Widget) selD.slots[5]);
                        selItemNode.timer = 1;
                        setFlag(true, selItemNode);
                        if (selDVar0 == Decoder.nodeAt(hoverIdx, selItemNode).timer
                         && selDVar1 == Decoder.nodeAt(hoverIdx, selItemNode).flags) {
                            selItemNode.timer = 0;
                            setFlag(false, selItemNode);
                            setEntryAt(5, getEntryAt(5, selD) + 1, selD);
                        }
                    } else if (getEntryAt(5, selD) == 5) {
                        // Step 5 uses the same wait as step 3, then applies the second value.
                        if (getEntryAt(0, selD) <= getEntryAt(1, selD) && selD.state == 0) {
                            setEntryAt(0, getEntryAt(0, selD) + 1, selD);
                        } else {
                            setEntryAt(0, 0, selD);
                            applyValue(hoverIdx, selItemNode);
                            setEntryAt(5, getEntryAt(5, selD) + 1, selD);
                        }
                    } else if (getEntryAt(5, selD) == 6) {
                        // An entry 2 of -1 restarts the cycle, at step 0 or at step 1 depending on
                        // the first value. An entry 8 of -1 goes back to the step 3 wait.
                        // Otherwise the machine stays in step 6 and applies the second value on
                        // every frame.
                        if (getEntryAt(2, selD) == -1) {
                            if (mpCount1 == -1) setEntryAt(5, 0, selD);
                            else                 setEntryAt(5, 1, selD);
                        } else if (getEntryAt(8, selD) == -1) {
                            setEntryAt(5, 3, selD);
                        } else {
                            setFlag(false, selItemNode);
                            applyValue(hoverIdx, selItemNode);
                        }
                    }
                } else if ((byte) Decoder.getShortAt(1, selD) == 23) {
                    // Kind 23 runs only when selD's slot 3 is 0. The solveStep count comes from
                    // selD.slots[25] at the pool's first value, minus one. Its result is ignored,
                    // and the pool amount is always stored in the row node's int 1.
                    if (getSlot3(selD) == 0) {
                        ObjectNode pool = (ObjectNode) selD.slots[4];
                        byte row = (byte) Decoder.getShortAt(0, selD);
                        int entry = readSlot1((ObjectNode) selD.slots[4]);
                        solveStep(selItemNode, 3, row, ((int[]) selD.slots[25])[entry] - 1, pool);
                        ObjectNode rowNode = ((ObjectNode[]) selD.slots[13])[(byte) Decoder.getShortAt(0, selD)];
                        setIntAt(1, Decoder.getAmount((ObjectNode) selD.slots[4]), rowNode);
                    }
                } else if ((byte) Decoder.getShortAt(1, selD) == 36) {
                    // On success, kind 36 stores the amount in the row node and rebalances both
                    // pool values. On failure it runs opcode 42.
                    if (solveStep(selItemNode, 4, (byte) Decoder.getShortAt(0, selD), 0, (ObjectNode) selD.slots[4]) > 0) {
                        int deadIdx = readSlot1((ObjectNode) selD.slots[4]);
                        int deadIdx8 = readSlot2((ObjectNode) selD.slots[4]);
                        ObjectNode rowNode = ((ObjectNode[]) selD.slots[13])[(byte) Decoder.getShortAt(0, selD)];
                        setIntAt(1, Decoder.getAmount((ObjectNode) selD.slots[4]), rowNode);
                        rebalance(deadIdx, selItemNode);
                        rebalance(deadIdx8, selItemNode);
                    } else {
                        runOpcode((byte) 42, selD);
                    }
                }
            }

            // When this child has a nonzero level, the mode captured earlier chooses a follow-up
            // action. Modes 5, 7, 9, 11 and 38 each map to a fixed opcode.
            ObjectNode _attr = Decoder.getChildByIndex(selD);
            if (_attr.level != 0) {
                switch (selDMode) {
                case 5:   runOpcode((byte) 3, selD);            break;
                case 7:   runOpcode((byte) 4, selD);            break;
                case 9:   runOpcode((byte) 6, selD);            break;
                case 11:  runOpcode((byte) 8, selD);            break;
                case 13:
                    tryResolve(5, (ObjectNode) r.slots[8]);
                    break;
                case 23:
                    // Mode 23 raises the selected item's level to 1. It then resolves with 4 when
                    // slot 3 is -1, or with 20 when slot 3 is 0 or 1. Any other slot 3 value sets
                    // nothing.
                    if (getSlot3(selD) == -1) {
                        ((ObjectNode) r.slots[9]).level = 1;
                        tryResolve(4, (ObjectNode) r.slots[9]);
                    } else if (getSlot3(selD) == 0) {
                        ((ObjectNode) r.slots[9]).level = 1;
                        tryResolve(20, (ObjectNode) r.slots[9]);
                    } else if (getSlot3(selD) == 1) {
                        ((ObjectNode) r.slots[9]).level = 1;
                        tryResolve(20, (ObjectNode) r.slots[9]);
                    }
                    break;
                case 38:  runOpcode((byte) 27, selD);           break;
                default:  break;
                }
            } else if ((ObjectNode) r.slots[9] != null && ((ObjectNode) r.slots[8]).level != 0) {
                ((ObjectNode) r.slots[8]).level = 0;
                if (selDMode != 12) tryResolve(20, (ObjectNode) r.slots[9]);
            }

            // Text items are looked up by fixed keys in the row node held in slots[10].slots[1].
            // Each lookup may be null, and only non-null items are bound below.
            ObjectNode rowSel = (ObjectNode) ((ObjectNode) r.slots[10]).slots[1];
            TextItem itemA     = (TextItem) getSlotObject(64, rowSel);
            TextItem itemB     = (TextItem) getSlotObject(2, rowSel);
            TextItem itemCharB = (TextItem) getSlotObject(65, rowSel);
            TextItem itemCharC = (TextItem) getSlotObject(66, rowSel);
            TextItem itemCharD = (TextItem) getSlotObject(67, rowSel);
            TextItem itemCharE = (TextItem) getSlotObject(68, rowSel);
            TextItem itemCharF = (TextItem) getSlotObject(69, rowSel);
            TextItem itemCharG = (TextItem) getSlotObject(70, rowSel);
            // Modes 30, 31, 40 and 41 preset the pair of text items. Branches below that don't
            // assign one keep this preset, which is null in other modes.
            if (selDMode == 30 || selDMode == 40 || selDMode == 41 || selDMode == 31) {
                _gcTextItem0 = itemB;
                _gcTextItem1 = itemA;
            }

            // When the child level is set, the slots[7] text is itemB for modes 10, 30, 40 and 41,
            // and itemCharG otherwise. Both values are restored unchanged, both slots are updated,
            // and the frame ends here.
            if (_attr.level != 0) {
                TextItem hpText;
                if (selDMode != 10 && selDMode != 30 && selDMode != 40 && selDMode != 41) {
                    hpText = itemCharG;
                } else {
                    hpText = itemB;
                }
                if (hpText != null) Decoder.assignText(hpText, (ObjectNode) r.slots[7]);
                if (_gcTextItem1 != null) Decoder.assignText(_gcTextItem1, (ObjectNode) r.slots[6]);
                Decoder.setValue(prevHP, (ObjectNode) r.slots[7]);
                Decoder.setValue(prevMP, (ObjectNode) r.slots[6]);
                updateAll(true, (ObjectNode) r.slots[7]);
                updateAll(true, (ObjectNode) r.slots[6]);
                return;
            }

            // Slot 6 is given -10 when slots[8] int 3 is not positive. Mode 13 below overwrites
            // this with 25.
            if (Decoder.getIntAt(3, (ObjectNode) r.slots[8]) <= 0) mpCount = -10;
            // Mode 43, and mode 36 without an item in slots[9].slots[7], use itemCharB and itemA.
            // Every other mode goes through the chain below.
            if (selDMode != 43 && (selDMode != 36 || (ObjectNode) ((ObjectNode) r.slots[9]).slots[7] != null)) {
                // For these modes, slots[6] gets itemA. A positive entry 2 on the selected item
                // holds back the slots[7] update. Otherwise slots[7] gets itemCharC.
                if ((selDMode == 21 && (ObjectNode) ((ObjectNode) r.slots[9]).slots[7] == null)
                    || (selDMode == 23 && getSlot3(selD) != -1)) {
                    _gcTextItem1 = itemA;
                    if (getEntryAt(2, (ObjectNode) r.slots[9]) > 0) {
                        updMP = false;
                    } else {
                        _gcTextItem0 = itemCharC;
                    }
                } else if (selDMode == 23 && getSlot3(selD) == -1) {
                    _gcTextItem0 = itemCharE;
                    _gcTextItem1 = itemA;
                } else if (selDMode == 24) {
                    updMP = false;
                } else if (selDMode == 13) {
                    // Mode 13 always sets slot 6 to 25, and binds itemCharF only when the row's
                    // flag in selD.slots[3] is false. Unless hasSet(false, selD) returns true, the
                    // slots[7] update is turned off.
                    if (((boolean[]) selD.slots[3])[(byte) Decoder.getShortAt(0, selD)]) {
                        mpCount = 25;
                    } else {
                        _gcTextItem1 = itemCharF;
                        mpCount = 25;
                    }
                    if (hasSet(false, selD)) {
                        _gcTextItem0 = itemCharD;
                    } else {
                        updMP = false;
                    }
                } else {
                    _gcTextItem0 = itemB;
                    _gcTextItem1 = itemA;
                }
            } else {
                _gcTextItem0 = itemCharB;
                _gcTextItem1 = itemA;
            }

            // Values are written back after the text is bound. slots[7] gets its start-of-frame
            // value, and slots[6] gets mpCount, which may be the -10 or 25 override.
            if (_gcTextItem0 != null) Decoder.assignText(_gcTextItem0, (ObjectNode) r.slots[7]);
            if (_gcTextItem1 != null) Decoder.assignText(_gcTextItem1, (ObjectNode) r.slots[6]);
            Decoder.setValue(prevHP, (ObjectNode) r.slots[7]);
            Decoder.setValue(mpCount, (ObjectNode) r.slots[6]);
            updateAll(updMP, (ObjectNode) r.slots[7]);
            updateAll(true, (ObjectNode) r.slots[6]);
            return;
        }

        case 86: {
            // Int 0 equal to 17 with level 0 collects val2 in int 1. At 3000 the node switches to
            // level 1, stores the mode chosen on layer slot 8 in int 4, and clears ints 2 and 3.
            // For example, a val2 of 50 needs 60 frames.
            if (Decoder.getIntAt(0, r) == 17 && r.level == 0) {
                setIntAt(1, Decoder.getIntAt(1, r) + val2, r);
                if (Decoder.getIntAt(1, r) >= 3000) {
                    setIntAt(4, Decoder.selectMode(0, (ObjectNode) Decoder.currentNode().layers.slots[8]), r);
                    r.level = 1;
                    setIntAt(3, 0, r);
                    setIntAt(2, 0, r);
                }
            } else if (Decoder.getIntAt(0, r) != 17 && r.level == 0) {
                removeFromList((Widget) r.slots[1]);
            } else if (Decoder.getIntAt(0, r) != 17) {
                // With a nonzero level, int 2 collects val2 and flushes pending work once it
                // reaches 3000. It is not reset here, so flushPending runs again on every later
                // frame unless it changes the node.
                setIntAt(2, Decoder.getIntAt(2, r) + val2, r);
                if (Decoder.getIntAt(2, r) >= 3000) {
                    flushPending(r);
                }
            }
            return;
        }

        case 14: {
            // The node in layer slot 6 is read once, along with its mode byte. The byte decides
            // the per-mode work below.
            ObjectNode phase = (ObjectNode) Decoder.currentNode().layers.slots[6];
            byte phaseMode = readByte1(phase);

            ObjectNode entToVelPlayer = Decoder.getChildByIndex(phase);
            ObjectNode playerEntry = getParentSlot(phase);
            // This check runs before the timer check. A nonzero timer therefore activates layer
            // slot 7 and sets count, and opcode 1 runs on the next frame, not this one.
            if (r.count != 0) {
                runOpcode((byte) 1, phase);
                r.count = 0;
            }
            if (r.timer != 0) {
                ObjectNode tickNode = (ObjectNode) Decoder.currentNode().layers.slots[7];
                setActive(true, tickNode);
                r.timer = 0;
                r.count = 1;
            }
            // Int 3 is lowered only while positive, so it can end below zero by at most val2 - 1.
            if (Decoder.getIntAt(3, r) > 0) {
                setIntAt(3, Decoder.getIntAt(3, r) - val2, r);
            }
            // Fresh arrays are built on every frame. Only mode 24 fills them, with 3 and 2
            // entries.
            TextItem[] chatInStreams = newByteStreams(3);
            TextItem[] namePhaseStreams = newByteStreams(2);
            Widget[] chatInSlotVars  = newStateNodes(3);
            Widget[] animRegionVars = newStateNodes(2);
            switch (phaseMode) {

            case 0:
                break;

            case 1:
                runOpcode((byte) 0, phase);
                break;

            case 2: case 3: case 5: case 7: case 8: case 9:
            case 11: case 13: case 14: case 15: case 16: case 17:
            case 18: case 19: case 20: case 22: case 25: case 26:
            case 27: case 28: case 29: case 33: case 34: case 35:
            case 37: case 38: case 39: case 46: case 47: case 48:
            case 49: case 50: case 51: case 52: {
                // For modes 25 and 37, a positive int 0 is negated. A negative one resets widgets
                // 83 and 84 and then clears to 0. For example, 4 becomes -4 on one frame and 0 on
                // the next.
                if (Decoder.getIntAt(0, r) != 0 && (phaseMode == 25 || phaseMode == 37)) {
                    if (Decoder.getIntAt(0, r) < 0) {
                        Widget wFirst = (Widget) getSlotObject(83, playerEntry);
                        Widget wSecond = (Widget) getSlotObject(84, playerEntry);
                        // instanceof is false for null, so a missing first widget skips both
                        // resets. Type 13 is checked before type 5, so a widget that passes both
                        // gets the vector reset.
                        if (wFirst instanceof Widget && isReachable(wFirst.types, (byte) 13)) {
                            updateVector(newShortTriple(120, 120, 120), wFirst);
                            updateVector(newShortTriple(120, 120, 120), wSecond);
                        } else if (wFirst instanceof Widget && isReachable(wFirst.types, (byte) 5)) {
                            Decoder.setFrame(0, wFirst);
                            Decoder.setFrame(0, wSecond);
                        }
                        setIntAt(0, 0, r);
                    } else {
                        setIntAt(0, Decoder.getIntAt(0, r) * -1, r);
                    }
                }
                // The second updateState flag is true only while the child node's level is 0.
                if (entToVelPlayer.level == 0) {
                    updateState(false, true, false, false, r);
                    break;
                }
                updateState(false, false, false, false, r);
                break;
            }

            case 10: case 30: case 40: case 41: case 53: case 54:
                updateState(false, true, false, false, r);
                break;

            case 12:
                Decoder.setSelected(false, r);
                updateSelection(true, r);
                if (entToVelPlayer.level == 0) {
                    Decoder.setVisible(true, r);
                }
                break;

            case 21:
                updateState(true, false, false, true, r);
                break;

            case 23:
                // The node is selected only when its flags are not 1 and the child level is 0. It
                // is always hidden.
                if (r.flags != 1 && entToVelPlayer.level == 0) {
                    Decoder.setSelected(true, r);
                } else {
                    Decoder.setSelected(false, r);
                }
                updateSelection(false, r);
                setRootFlag(false);
                Decoder.setVisible(false, r);
                // A finished phase clears its flag, raises this node's level to 1 and skips the
                // resolve below.
                if (Decoder.isFinished(phase)) {
                    assignFlag(false, phase);
                    r.level = 1;
                    break;
                }
                // The resolve needs a child with level 0 and a slot 3 other than -1. It acts on
                // the parent of the phase's widget.
                if (Decoder.getChildByIndex(phase).level == 0 && getSlot3(phase) != -1) {
                    tryResolve(20, Decoder.widgetOf(phase).parent);
                }
                break;

            case 24: {
                // While int 5 is positive, it is lowered by val2, and the text items from keys
                // 64–68 and widgets from keys 102–106 are re-colored with randomShort(1, 6) and
                // enabled.
                if (Decoder.getIntAt(5, r) > 0) {
                    setIntAt(5, Decoder.getIntAt(5, r) - val2, r);
                    chatInStreams[0] = (TextItem) getSlotObject(64, playerEntry);
                    chatInStreams[1] = (TextItem) getSlotObject(65, playerEntry);
                    chatInStreams[2] = (TextItem) getSlotObject(66, playerEntry);
                    namePhaseStreams[0] = (TextItem) getSlotObject(67, playerEntry);
                    namePhaseStreams[1] = (TextItem) getSlotObject(68, playerEntry);
                    chatInSlotVars[0] = (Widget) getSlotObject(102, playerEntry);
                    chatInSlotVars[1] = (Widget) getSlotObject(103, playerEntry);
                    chatInSlotVars[2] = (Widget) getSlotObject(104, playerEntry);
                    animRegionVars[0] = (Widget) getSlotObject(105, playerEntry);
                    animRegionVars[1] = (Widget) getSlotObject(106, playerEntry);

                    // The loop runs countSetSlots(phase) times over arrays of length 3, so it
                    // depends on that count not going above three.
                    for (int i = 0; i < countSetSlots(phase); i++) {
                        Decoder.applyColor(Decoder.randomShort((short) 1, (short) 6), chatInStreams[i]);
                        Decoder.bindText(chatInStreams[i], chatInSlotVars[i]);
                        setEnabled(true, chatInSlotVars[i]);
                    }
                    int row = 0;
                    // The count of set entries in slots[18] is worked out again on each pass. Only
                    // the first two entries are examined, so at most two rows are bound.
                    while (true) {
                        // number of entries in slot 18 that are set
                        int used = 0;
                        for (int k = 0; k < 2; k++) {
                            if (((int[]) phase.slots[18])[k] != -1) {
                                used++;
                            }
                        }
                        if (row >= used) {
                            break;
                        }
                        Decoder.applyColor(Decoder.randomShort((short) 1, (short) 6), namePhaseStreams[row]);
                        Decoder.bindText(namePhaseStreams[row], animRegionVars[row]);
                        setEnabled(true, animRegionVars[row]);
                        row++;
                    }
                }
                // A countdown that lands exactly on 0 is pushed to -10. This stops opcode 42 from
                // firing on the same frame. The next check then resets it to 0.
                if (Decoder.getIntAt(2, r) > 0) {
                    setIntAt(2, Decoder.getIntAt(2, r) - val2, r);
                    if (Decoder.getIntAt(2, r) == 0) {
                        setIntAt(2, Decoder.getIntAt(2, r) - 10, r);
                    }
                }
                // Opcode 42 runs once int 5 is used up and int 2 is exactly 0. For example, with
                // int 2 at 10 and val2 of 10: this frame int 2 becomes -10 and is then set to 0,
                // and opcode 42 fires on the next frame. It keeps firing while both stay at zero.
                if (Decoder.getIntAt(5, r) <= 0 && Decoder.getIntAt(2, r) == 0) {
                    runOpcode((byte) 42, phase);
                }
                if (Decoder.getIntAt(5, r) <= 0 && Decoder.getIntAt(2, r) <= 0) {
                    setIntAt(2, 0, r);
                }
                break;
            }

            case 31:
                updateState(false, true, false, false, r);
                break;

            case 44:
            case 45:
                Decoder.setSelected(false, r);
                Decoder.setVisible(true, r);
                break;

            default:
                // Any mode not listed above deselects the node and updates the selection, but only
                // when int 0 is 0.
                if (Decoder.getIntAt(0, r) == 0) {
                    Decoder.setSelected(false, r);
                    updateSelection(true, r);
                }
                break;
            }

            // fetch the phase node again, the switch above may have replaced it
            ObjectNode _actD = (ObjectNode) Decoder.currentNode().layers.slots[6];
            // When the phase doesn't need closing, its widget is activated on every frame.
            if (needsClose(_actD)) {
                return;
            }
            Widget entry14 = Decoder.widgetOf(_actD);
            Decoder.activate(entry14);
            return;
        }

        case 6: {
            // A chain in slots[3] in state 3 is advanced by writing 4 into its int 2. A chain in
            // state 4 is torn down, unless its target must wait.
            if ((ObjectNode) r.slots[3] != null) {
                ObjectNode msgChain = (ObjectNode) r.slots[3];
                if (Decoder.getState(msgChain) == 3) setIntAt(2, 4, msgChain);
                if (Decoder.getState(msgChain) == 4) {
                    // A pending node in slots[2] replaces the target in slots[1] before the
                    // readiness check.
                    if ((ObjectNode) r.slots[2] != null) {
                        r.slots[1] = (ObjectNode) r.slots[2];
                        r.slots[2] = null;
                    }
                    ObjectNode tgt = (ObjectNode) r.slots[1];
                    Widget gw = Decoder.currentNode();
                    boolean notReady = tgt != null && !Decoder.isReady(tgt);
                    // The chain waits when the target is not ready. It also waits when the target
                    // is the chain itself and the setting in its slots[4] differs from
                    // getSetting(). If layer slot 7 already has a nonzero level, teardown goes
                    // ahead anyway.
                    boolean needDeselect = notReady
                                        || (tgt == msgChain && Decoder.settingOf((ObjectNode) msgChain.slots[4]) != getSetting());
                    ObjectNode selEntry = (ObjectNode) gw.layers.slots[7];
                    if (needDeselect && selEntry.level == 0) {
                        setActive(true, selEntry);
                    } else {
                        ObjectNode packState = (ObjectNode) Decoder.currentNode().layers.slots[6];
                        // The phase node is reset only when the target is kind 14 and the chain is
                        // kind 15.
                        if (Decoder.kindOf((ObjectNode) r.slots[1]) == 14 && Decoder.kindOf((ObjectNode) r.slots[3]) == 15) {
                            Decoder.reset(packState);
                        }
                        ObjectNode consume = (ObjectNode) r.slots[3];
                        Decoder.attach((Widget) null, consume);
                        Decoder.reset(consume);
                        setIntAt(2, 0, consume);
                        consume.slots[2] = null;
                        // The kind is read after the chain has been reset and detached. Kind 4
                        // triggers a refresh of layer slot 6 once the collection hint has run.
                        boolean switchToNormal = Decoder.kindOf(consume) == 4;
                        System.gc();
                        if (switchToNormal) {
                            Decoder.refresh((ObjectNode) Decoder.currentNode().layers.slots[6]);
                        }
                        r.slots[3] = null;
                        ObjectNode actList = (ObjectNode) gw.layers.slots[5];
                        // Each of the 28 list items that is pending and ready is followed when bit
                        // 0x4000 of its int 1 is set and its setting differs from getSetting().
                        for (int i = 0; i < 28; i++) {
                            ObjectNode item = ((ObjectNode[]) actList.slots[1])[i];
                            if (item != null && hasPending(item) && Decoder.isReady(item)) {
                                boolean chase = (Decoder.getIntAt(1, item) & 0x4000) != 0
                                             && Decoder.settingOf(item) != getSetting();
                                if (chase) {
                                    Decoder.follow(item);
                                }
                            }
                        }
                    }
                }
            }

            // Setup of the node in slots[1] only starts once this node is done and no chain
            // remains in slots[3].
            if (Decoder.isDone(r)) {
                boolean hasChild = (ObjectNode) r.slots[3] != null;

                if (!hasChild) {
                    ObjectNode subIndex1 = (ObjectNode) r.slots[1];
                    Widget gw = Decoder.currentNode();

                    if (Decoder.getState(subIndex1) == 0) {
                        // raise the queue's level while the node is being set up
                        ObjectNode lock = (ObjectNode) gw.layers.slots[5];
                        // The queue's level is restored at the end of the block, so the raised
                        // value only affects calls made during setup.
                        short savedLevel = lock.level;
                        lock.level = 1;

                        ObjectNode playerCtrl = (ObjectNode) Decoder.currentNode().layers.slots[16];
                        // Flag 16 takes precedence over flag 4. Only when neither flag is set does
                        // the one-time enqueue run.
                        if (Decoder.hasFlag(16, subIndex1)) {
                            Decoder.toggle(playerCtrl);
                        } else if (!Decoder.hasFlag(4, subIndex1)) {
                            // bit 2 of the control value marks this setup as done
                            if ((Decoder.getIntAt(0, playerCtrl) & 2) == 0) {
                                Widget cursor = Decoder.currentNode();
                                ObjectNode stateNode = (ObjectNode) cursor.layers.slots[5];
                                enqueue(98307, stateNode);
                                enqueue(-2146271206, stateNode);
                                enqueue(32769, stateNode);
                                ObjectNode cleanNode = (ObjectNode) cursor.layers.slots[11];
                                enqueue(229383, stateNode);
                                ObjectNode pNext = (ObjectNode) cleanNode.slots[1];
                                // The node created with 229383 is attached only when that slot is
                                // empty, so an existing node is kept.
                                if ((ObjectNode) pNext.slots[2] == null) {
                                    ObjectNode pLast = Decoder.create(229383);
                                    pNext.slots[2] = pLast;
                                }
                                setIntAt(0, Decoder.getIntAt(0, playerCtrl) | 2, playerCtrl);
                            }
                        } else {
                            Decoder.toggle(playerCtrl);
                        }

                        ObjectNode mainCtrl = (ObjectNode) Decoder.currentNode().layers.slots[8];
                        // Mode 4 is chosen for flag 16, then 1 for flag 4, then 2 for flag 2, and
                        // 3 otherwise, in that order of precedence.
                        if (Decoder.hasFlag(16, subIndex1)) {
                            Decoder.selectMode(4, mainCtrl);
                        } else if (!Decoder.hasFlag(4, subIndex1)) {
                            if (Decoder.hasFlag(2, subIndex1)) {
                                Decoder.selectMode(2, mainCtrl);
                            } else {
                                Decoder.selectMode(3, mainCtrl);
                            }
                        } else {
                            Decoder.selectMode(1, mainCtrl);
                        }

                        Decoder.refresh(subIndex1);
                        // Int 2 is set to 1 after the refresh. This moves the node into the branch
                        // that builds its widget.
                        setIntAt(2, 1, subIndex1);
                        lock.level = savedLevel;
                    }

                    if (Decoder.getState(subIndex1) == 1 && Decoder.isReady(subIndex1)) {
                        // A node without a widget gets one with argument 8. Mode 77 gets argument
                        // 6 and is also wired into the phase node, with its owner taken from
                        // slots[8] and its parent from slots[9].
                        if (Decoder.widgetOf(subIndex1) == null) {
                            if (subIndex1.mode != 77) {
                                Widget wsa_sb = new Widget(8);
                                subIndex1.slots[2] = wsa_sb;
                            } else {
                                Widget wsa_cb = new Widget(6);
                                subIndex1.slots[2] = wsa_cb;
                                ObjectNode cb6 = (ObjectNode) Decoder.currentNode().layers.slots[6];
                                cb6.slots[5] = (Widget) subIndex1.slots[2];
                                ((Widget) subIndex1.slots[2]).owner  = (ObjectNode) subIndex1.slots[8];
                                ((Widget) subIndex1.slots[2]).parent = (ObjectNode) subIndex1.slots[9];
                                Decoder.activate((Widget) subIndex1.slots[2]);
                                Decoder.prepare(((Widget) subIndex1.slots[2]).owner);
                                // The entry is refreshed only when the phase has a target of at
                                // least 0 and the skill index is positive.
                                if (Decoder.getTarget(cb6) > -1) {
                                    int skillIdx = skillIndex((ObjectNode) subIndex1.slots[9]);
                                    if (skillIdx > 0) {
                                        refreshEntry(skillIdx, (ObjectNode) subIndex1.slots[8]);
                                    }
                                }
                                cb6.timer = 0;
                                // Every listed phase mode loads slots[8]. Modes 0, 1, 4, 6, 12,
                                // 21, 32, 36, 42, 43, 44, 45 and higher values skip the load.
                                switch (readByte1(cb6)) {
                                case 2: case 3: case 5: case 7: case 8: case 9: case 10:
                                case 11: case 13: case 14: case 15: case 16: case 17: case 18:
                                case 19: case 20: case 22: case 23: case 25: case 26: case 27:
                                case 28: case 29: case 30: case 31: case 33: case 34: case 35:
                                case 37: case 38: case 39: case 40: case 41: case 46: case 47:
                                case 48: case 49: case 50: case 51: case 52: case 53: case 54:
                                    Decoder.load((ObjectNode) subIndex1.slots[8]);
                                    break;
                                case 24:
                                    Decoder.load((ObjectNode) subIndex1.slots[8]);
                                    break;
                                default: break;
                                }
                            }
                            Widget wsaChild = Decoder.widgetOf(subIndex1);
                            wsaChild.holder = subIndex1;
                            // The new widget takes its bounds from the current node, and its
                            // holder is set so that it points back to the node.
                            Decoder.setBounds(gw.scaleX, gw.offsetX, gw.offsetY, gw.lengthL, wsaChild);
                            Decoder.start(subIndex1);
                        } else {
                            ObjectNode packState = (ObjectNode) Decoder.currentNode().layers.slots[6];
                            boolean toggled = false;
                            // A kind 14 node whose phase has no parent slot activates layer slot 7
                            // and refreshes the phase before attaching.
                            if (Decoder.kindOf(subIndex1) == 14 && getParentSlot(packState) == null) {
                                toggled = true;
                                setActive(true, (ObjectNode) gw.layers.slots[7]);
                                Decoder.refresh(packState);
                            }
                            // A kind 14 node attaches only once the phase's slots[10] node is
                            // ready. Until then this branch is repeated on later frames.
                            if (Decoder.kindOf(subIndex1) != 14 || Decoder.isReady((ObjectNode) packState.slots[10])) {
                                Decoder.attach(Decoder.currentNode(), subIndex1);
                                Decoder.release(subIndex1);
                                // Layer slot 7 is set active again when the phase was refreshed,
                                // and inactive otherwise.
                                if (toggled) {
                                    setActive(true, (ObjectNode) gw.layers.slots[7]);
                                }
                                setIntAt(2, 2, subIndex1);
                                if (!toggled) {
                                    setActive(false, (ObjectNode) gw.layers.slots[7]);
                                }
                            }
                        }
                    } else if (Decoder.getState(subIndex1) == 2) {
                        // State 2 moves the node into slots[0] and empties slots[1]. It then
                        // either links the pending node in slots[2], or brings the node's widgets
                        // to the front.
                        gw.flag = 0;

                        r.slots[0] = subIndex1;
                        r.slots[1] = null;
                        setIntAt(2, 3, subIndex1);

                        if ((ObjectNode) r.slots[2] != null) {
                            Decoder.link((ObjectNode) r.slots[2], subIndex1, r);
                            r.slots[2] = null;
                        } else {
                            byte mode = subIndex1.mode;
                            // Modes 49, 23, 89, 77 and 62 reorder only the main widget. Modes 103,
                            // 31 and 60 also reorder the widget in slots[9]. All other modes also
                            // reorder and select the element of slots[9] at int 4, when that
                            // widget has elements.
                            if (mode != 49 && mode != 23 && mode != 89 && mode != 77 && mode != 62) {
                                if (mode != 103 && mode != 31 && mode != 60) {
                                    reorderChildren((Widget) subIndex1.slots[2], Decoder.currentNode());
                                    if (((Widget) subIndex1.slots[9]).count > 0) {
                                        Widget wArr = (Widget) subIndex1.slots[9];
                                        reorderChildren(getNodeElement(Decoder.getIntAt(4, subIndex1), wArr),
                                                   Decoder.currentNode());
                                        Widget wSel = (Widget) subIndex1.slots[9];
                                        Decoder.select(Decoder.getIntAt(4, subIndex1), true, wSel);
                                    }
                                } else {
                                    reorderChildren((Widget) subIndex1.slots[2], Decoder.currentNode());
                                    reorderChildren((Widget) subIndex1.slots[9], Decoder.currentNode());
                                }
                            } else {
                                reorderChildren((Widget) subIndex1.slots[2], Decoder.currentNode());
                            }
                        }
                    }
                }
            }

            // Unless the node is detached, the widget in slots[4] is removed from its list on
            // every frame.
            if (!isDetached(r)) {
                removeFromList((Widget) r.slots[4]);
            }
            break;
        }

        // Modes without a case return without touching the node.
        default:
            return;
        }
    }

}
