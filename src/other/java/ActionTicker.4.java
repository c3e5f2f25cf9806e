/**
 * Routes an action code through a tree of nodes and applies it to the target node held in slot 6
 * of the current Engine node's state. tryResolve branches on the node's mode byte. Mode 14 reads a
 * kind byte from the target and, for most kinds, runs one opcode when the action is 5, 20 or 12.
 * Mode 77 hands the action to the child nodes in slots 8 and 9. Mode 65 handles action 6 and
 * per-kind moves and picks. rebalance commits an entry chosen from the node's slot-9 array, or
 * handles a two-step pick kept in slots 7 and 8 before shifting counts.
 */
public final class ActionTicker {

    /**
     * Returns true when the action was consumed. Any mode other than 65, 77 or 14 returns false at
     * once without touching any state.
     */
    private static boolean tryResolve(int action, Node node) {
        // The mode tests are nested and negated, so mode 14 is handled in the innermost block,
        // mode 77 after it, and mode 65 falls through to the code after both blocks.
        byte mode = node.mode;
        if (mode != 65) {
            if (mode != 77) {
                if (mode != 14) {
                    return false;
                }
                // handled stays false unless a case below accepts the action, so an unlisted kind
                // or a rejected action makes the method return false.
                boolean handled = false;
                // parent and info are derived from the target once, but only kinds 25 and 37 use
                // them: parent for the widget lookups and info for a level check.
                Node target = (Node) Engine.currentNode().state.slots[6];
                byte kind = readByte1(target);
                Node parent = getParentSlot(target);
                Node info = Engine.getChildByIndex(target);
                switch (kind) {
                    // Kind 2 runs opcode 1 without the updateState call that kinds 3 to 11 make
                    // first.
                    case 2:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        runOpcode((byte) 1, target);
                        handled = true;
                        break;
                    case 3:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        // updateState runs before the opcode, so the opcode sees the updated node
                        // state; kinds 3 to 11 differ only in the opcode number they pass.
                        updateState(false, false, true, true, node);
                        runOpcode((byte) 2, target);
                        handled = true;
                        break;
                    case 5:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        updateState(false, false, true, true, node);
                        runOpcode((byte) 3, target);
                        handled = true;
                        break;
                    case 7:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        updateState(false, false, true, true, node);
                        runOpcode((byte) 4, target);
                        handled = true;
                        break;
                    case 8:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        updateState(false, false, true, true, node);
                        runOpcode((byte) 5, target);
                        handled = true;
                        break;
                    case 9:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        updateState(false, false, true, true, node);
                        runOpcode((byte) 6, target);
                        handled = true;
                        break;
                    case 10:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        updateState(false, false, true, true, node);
                        runOpcode((byte) 7, target);
                        handled = true;
                        break;
                    case 11:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        updateState(false, false, true, true, node);
                        runOpcode((byte) 8, target);
                        handled = true;
                        break;
                    case 13:
                        // For kind 13, actions other than 5, 20 and 12 check a boolean array in
                        // target slot 3, indexed by the short at position 0 cast to a byte.
                        if (action != 5 && action != 20 && action != 12) {
                            // When that entry is false, action 27 or 17 runs opcode 9 and sets int
                            // 3 of the node to 300. When it is true, action 27 sends -10 to the
                            // slot-4 node, but handled stays false.
                            if (action == 27 && !((boolean[]) target.slots[3])[(byte) Engine.getShortAt(0, target)]
                                    || action == 17 && !((boolean[]) target.slots[3])[(byte) Engine.getShortAt(0, target)]) {
                                updateState(false, false, true, true, node);
                                runOpcode((byte) 9, target);
                                setIntAt(3, 300, node);
                                handled = true;
                                break;
                            }
                            if (action == 27 && ((boolean[]) target.slots[3])[(byte) Engine.getShortAt(0, target)]) {
                                handleInput(-10, (Node) Engine.currentNode().state.slots[4]);
                            }
                            break;
                        }
                        // hasSet is called with false as a test and, only when that returns true,
                        // again with true before opcode 46. The action counts as handled even when
                        // the test fails.
                        if (hasSet(false, target)) {
                            updateState(false, false, true, true, node);
                            hasSet(true, target);
                            runOpcode((byte) 46, target);
                            setIntAt(3, 300, node);
                        }
                        handled = true;
                        break;
                    case 14:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        // Kinds 14, 38, 53 and 54 share this pattern: selection and buttons are
                        // updated with false before their own opcode runs.
                        updateSelection(false, node);
                        Engine.updateButtons(false, node);
                        runOpcode((byte) 10, target);
                        handled = true;
                        break;
                    case 25:
                    case 37:
                        {
                            // count is the lower bound of the stepped value: countSetSlots of the
                            // target for kind 25 and a fixed 1 for kind 37.
                            int count;
                            if (kind == 25) {
                                count = countSetSlots(target);
                            } else {
                                count = 1;
                            }
                            if (action != 5 && action != 20 && action != 12) {
                                // The stepping actions are 4 and 13 (up one), 3 and 11 (down one),
                                // 1 and 9 (to the maximum) and 2 and 15 (to the minimum). Any
                                // other action that is not 5, 20 or 12 leaves with false.
                                if (action != 4 && action != 3 && action != 1 && action != 2 && action != 13 && action != 11 && action != 9
                                        && action != 15) {
                                    break;
                                }
                                int current = getIntAt(target);
                                int slot = getSlot2(target);
                                // The upper bound is one less than the target's slot-25 entry at
                                // the current slot. For example, an entry of 5 gives a maxValue of
                                // 4.
                                int maxValue = ((int[]) target.slots[25])[slot] - 1;
                                // In the up step, an increment past maxValue is clamped back with
                                // no feedback. Otherwise widget 84 gives feedback and node int 0
                                // becomes 3. For example, with maxValue 4, current 2 becomes 3
                                // with feedback, while current 4 stays 4 silently.
                                if (action != 4 && action != 13) {
                                    if (action != 3 && action != 11) {
                                        if (action != 1 && action != 9) {
                                            if (action == 2 || action == 15) {
                                                if (current != count) {
                                                    // The feedback colours the widget red through
                                                    // makeColor(200, 0, 0) when its header has flag 13.
                                                    // Otherwise it flashes the widget when flag 5 is
                                                    // set. Lowering steps use widget 83 and node int 0
                                                    // value 1.
                                                    Widget widget = (Widget) getSlotObject(83, parent);
                                                    if (widget instanceof Widget && headerHasFlag(widget.header, (byte) 13)) {
                                                        setWidgetColor(makeColor(200, 0, 0), widget);
                                                    } else if (widget instanceof Widget && headerHasFlag(widget.header, (byte) 5)) {
                                                        Engine.flashWidget(1, widget);
                                                    }
                                                    setIntAt(0, 1, node);
                                                }
                                                current = count;
                                            }
                                        } else {
                                            // Jumping to the maximum gives feedback only when the
                                            // value was not already there, and the value is
                                            // assigned in either case.
                                            if (current != maxValue) {
                                                Widget widget = (Widget) getSlotObject(84, parent);
                                                if (widget instanceof Widget && headerHasFlag(widget.header, (byte) 13)) {
                                                    setWidgetColor(makeColor(200, 0, 0), widget);
                                                } else if (widget instanceof Widget && headerHasFlag(widget.header, (byte) 5)) {
                                                    Engine.flashWidget(1, widget);
                                                }
                                                setIntAt(0, 3, node);
                                            }
                                            current = maxValue;
                                        }
                                    } else if (--current < count) {
                                        current = count;
                                    } else {
                                        Widget widget = (Widget) getSlotObject(83, parent);
                                        if (widget instanceof Widget && headerHasFlag(widget.header, (byte) 13)) {
                                            setWidgetColor(makeColor(200, 0, 0), widget);
                                        } else if (widget instanceof Widget && headerHasFlag(widget.header, (byte) 5)) {
                                            Engine.flashWidget(1, widget);
                                        }
                                        setIntAt(0, 1, node);
                                    }
                                } else if (++current > maxValue) {
                                    current = maxValue;
                                } else {
                                    Widget widget = (Widget) getSlotObject(84, parent);
                                    if (widget instanceof Widget && headerHasFlag(widget.header, (byte) 13)) {
                                        setWidgetColor(makeColor(200, 0, 0), widget);
                                    } else if (widget instanceof Widget && headerHasFlag(widget.header, (byte) 5)) {
                                        Engine.flashWidget(1, widget);
                                    }
                                    setIntAt(0, 3, node);
                                }
                                // After any step, widget 82 shows the remainder, which is the
                                // slot-25 entry minus the new value. With an entry of 5 and a
                                // value of 3 it shows 2. The break leaves handled false, so the
                                // method returns false even though the value changed.
                                Widget widget = (Widget) getSlotObject(82, parent);
                                Engine.applyTextItem(new TextItem(((int[]) target.slots[25])[slot] - current, 2), widget);
                                // The value is stored through setSlot19 and then read back with
                                // getIntAt for widget 80, so widget 80 shows what the target
                                // actually holds afterwards.
                                setSlot19(current, target);
                                Widget otherWidget = (Widget) getSlotObject(80, parent);
                                Engine.applyTextItem(new TextItem(getIntAt(target), 2), otherWidget);
                                break;
                            }
                            // Confirming a kind 25 or 37 passes false as the third updateState
                            // argument, unlike kinds 3 to 13, which pass true.
                            updateState(false, false, false, true, node);
                            if (kind == 25) {
                                // For kind 25, a boolean 12 of false is sent to the slot-11 node
                                // before opcode 21, but only when info is at level 0.
                                if (info.level == 0) {
                                    Engine.dispatchBoolean(12, false, (Node) Engine.currentNode().state.slots[11]);
                                }
                                runOpcode((byte) 21, target);
                            } else {
                                runOpcode((byte) 26, target);
                            }
                            handled = true;
                            break;
                        }
                    case 30:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        runOpcode((byte) 22, target);
                        handled = true;
                        break;
                    case 31:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        runOpcode((byte) 23, target);
                        handled = true;
                        break;
                    case 38:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        updateSelection(false, node);
                        Engine.updateButtons(false, node);
                        runOpcode((byte) 27, target);
                        handled = true;
                        break;
                    case 40:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        runOpcode((byte) 29, target);
                        handled = true;
                        break;
                    case 41:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        runOpcode((byte) 30, target);
                        handled = true;
                        break;
                    case 43:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        runOpcode((byte) 42, target);
                        handled = true;
                        break;
                    case 46:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        // Kind 46 runs opcode 1 only when the target's level is 0. Otherwise it
                        // sets node.timer to 1, and both paths report the action as handled.
                        if (target.level != 0) {
                            node.timer = 1;
                        } else {
                            runOpcode((byte) 1, target);
                        }
                        handled = true;
                        break;
                    case 53:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        updateSelection(false, node);
                        Engine.updateButtons(false, node);
                        runOpcode((byte) 39, target);
                        handled = true;
                        break;
                    case 54:
                        if (action != 5 && action != 20 && action != 12) {
                            break;
                        }
                        updateSelection(false, node);
                        Engine.updateButtons(false, node);
                        runOpcode((byte) 40, target);
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled;
            }
            // Let the two child nodes try the action in turn.
            boolean handled;
            // Slot 8 is tried first, and slot 9 only when slot 8 is null or declines. A null child
            // is skipped rather than passed on.
            if ((Node) node.slots[8] != null && tryResolve(action, (Node) node.slots[8])) {
                handled = true;
            } else if ((Node) node.slots[9] != null && tryResolve(action, (Node) node.slots[9])) {
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }
        // Mode 65 path. The target and its kind are read fresh here because the mode-14 locals are
        // out of scope.
        Node target = (Node) Engine.currentNode().state.slots[6];
        byte kind = readByte1(target);
        boolean handled;
        // Action 6 always returns true. It undoes a pending first pick when the target's child is
        // at level 0, slot 7 holds a node and the kind is 36 or 21. Otherwise it sends -10 to the
        // slot-4 node.
        if (action == 6) {
            if (Engine.getChildByIndex(target).level == 0 && (Node) node.slots[7] != null && (kind == 36 || kind == 21)) {
                // The undo resets both setFlag and setFlagIndexed because kind 21 and kind 36 each
                // set one of them when picking. It then clears slot 7 and sets slot 2 of the
                // target to -1.
                Engine.setFlagA(false, (Node) node.slots[7]);
                setFlag(false, (Node) node.slots[7]);
                setFlagIndexed(false, (Node) node.slots[7]);
                releaseSelection(Engine.getIntAt(1, (Node) node.slots[7]), false, false, node);
                node.slots[7] = null;
                setSlot2(-1, target);
                handled = true;
            } else {
                handleInput(-10, (Node) Engine.currentNode().state.slots[4]);
                handled = true;
            }
        } else {
            // When the target's child level is nonzero and the node's level is 0, every kind
            // except 6 and 4 stops here. Actions 5, 20 and 12 set the phase flag and return true,
            // and others return false. A nonzero node level is reset to 0 and the switch still
            // runs.
            if (Engine.getChildByIndex(target).level != 0) {
                if (node.level == 0) {
                    if (kind != 6 && kind != 4) {
                        if (action != 5 && action != 20 && action != 12) {
                            return false;
                        }
                        Engine.setPhaseFlag(true, target);
                        return true;
                    }
                } else {
                    node.level = 0;
                }
            }
            switch (kind) {
                case 4:
                case 42:
                    // For kinds 4 and 42, any other action is offered to Engine.tryMove. If that
                    // declines, the break makes the method return false.
                    if (action != 20 && action != 5 && action != 12) {
                        if (Engine.tryMove(action, node)) {
                            return true;
                        }
                        break;
                    }
                    // Confirming applies the target's field-17 value to the node and runs opcode
                    // 42 only once allSlotsFilled holds. Kind 6 uses hasPending as its condition
                    // instead.
                    applyValue(Engine.readField17(target), node);
                    if (allSlotsFilled(target)) {
                        runOpcode((byte) 42, target);
                    }
                    return true;
                case 6:
                    if (action != 20 && action != 5 && action != 12) {
                        if (Engine.tryMove(action, node)) {
                            return true;
                        }
                        break;
                    }
                    applyValue(Engine.readField17(target), node);
                    if (Engine.hasPending(target)) {
                        runOpcode((byte) 42, target);
                    }
                    return true;
                case 12:
                    if (action != 20 && action != 5 && action != 12) {
                        // For kind 12, action 17 runs opcode 44 before any move is tried.
                        if (action == 17) {
                            runOpcode((byte) 44, target);
                            return true;
                        }
                        if (Engine.tryMove(action, node)) {
                            return true;
                        }
                        break;
                    }
                    applyValue(Engine.readField17(target), node);
                    return true;
                case 21:
                    // For kind 21, action 5 with nothing picked in slot 7 releases the node's
                    // slots and runs opcode 52, but only when the target's child is at level 0.
                    // Otherwise it returns false without trying a move.
                    if (action == 5 && (Node) node.slots[7] == null) {
                        if (Engine.getChildByIndex(target).level == 0) {
                            Engine.releaseSlots(node);
                            runOpcode((byte) 52, target);
                            return true;
                        }
                        return false;
                    }
                    if (Engine.tryMove(action, node)) {
                        return true;
                    }
                    break;
                case 23:
                    // Let C be an action of 5, 20 or 12, s3 be getSlot3 of the target, and X be
                    // the condition on the linked node's int 4, node entry 2 and child level 0.
                    // With C, s3 of -1 and X false, control goes to the dice path at the else
                    // branch further down.
                    if (action != 20 && action != 5 && action != 12 || getSlot3(target) != -1
                            || (Engine.getIntAt(4, Engine.readLinkedNode(target).linked) != 2 || getEntryAt(2, node) != 0) && Engine.getChildByIndex(target).level == 0) {
                        // Actions 4 and 13 with s3 equal to -1 fall to the repeated-move loop, and
                        // actions 3 and 11 with s3 equal to -1 fall to the block that runs opcode
                        // 50.
                        if (action != 4 && action != 13 || getSlot3(target) != -1) {
                            if (action != 3 && action != 11 || getSlot3(target) != -1) {
                                // Reaching the branch below needs C with X false, so s3 is not -1
                                // there. In every other case the method returns true when s3 is
                                // set and false when it is not.
                                if (action != 20 && action != 5 && action != 12
                                        || (Engine.getIntAt(4, Engine.readLinkedNode(target).linked) != 2 || getEntryAt(2, node) != 0) && Engine.getChildByIndex(target).level == 0) {
                                    if (getSlot3(target) != -1) {
                                        return true;
                                    }
                                    break;
                                }
                                // When s3 is 0, the slot-8 node's index becomes the source index
                                // of the target, and its selection, pending state and match count
                                // are refreshed.
                                if (getSlot3(target) == 0) {
                                    Node parent = (Node) node.slots[8];
                                    Node target2 = (Node) Engine.currentNode().state.slots[6];
                                    setSourceIndex(Engine.getIntAt(1, parent), target2);
                                    Engine.setBoolState(true, target2);
                                    refreshSelection(parent);
                                    applyPendingState(parent);
                                    countMatches((Node) parent.slots[1]);
                                    Node link = Engine.getChildByIndex(target);
                                    // With a nonzero child level, the child's int 1 is written
                                    // negated into the slot-7 node and as-is into the slot-8 node
                                    // before both are laid out. For example, 3 gives -3 and 3.
                                    if (link.level != 0) {
                                        int level = Engine.getIntAt(1, link);
                                        Engine.setNodeShort((short) -level, (Node) node.slots[7]);
                                        Engine.setNodeShort((short) level, (Node) node.slots[8]);
                                        Engine.layoutItems((Node) node.slots[7]);
                                        Engine.layoutItems((Node) node.slots[8]);
                                    }
                                } else if (getSlot3(target) == 1) {
                                    Engine.layoutItems((Node) node.slots[7]);
                                    Engine.layoutItems((Node) node.slots[8]);
                                }
                                // When s3 is 1 or the child level is nonzero, this runs opcode 50
                                // and releases slots. Otherwise it clears the linked node's int 0
                                // and runs opcode 49. Either way the phase value becomes -1.
                                if (Engine.getChildByIndex(target).level == 0 && getSlot3(target) != 1) {
                                    Engine.setPhaseValue(-1, target);
                                    setIntAt(0, 0, Engine.readLinkedNode(target).linked);
                                    runOpcode((byte) 49, target);
                                } else {
                                    runOpcode((byte) 50, target);
                                    Engine.releaseSlots(node);
                                    Engine.setPhaseValue(-1, target);
                                }
                                return true;
                            }
                            // Actions 3 and 11 with no slot-3 value finish with opcode 50 only at
                            // child level 0. Otherwise they return false.
                            if (Engine.getChildByIndex(target).level == 0) {
                                runOpcode((byte) 50, target);
                                Engine.releaseSlots(node);
                                return true;
                            }
                            break;
                        }
                        // An inactive target sends a boolean 8 of false to the slot-11 node before
                        // the flag is assigned.
                        if (!isActive(target)) {
                            Engine.dispatchBoolean(8, false, (Node) Engine.currentNode().state.slots[11]);
                        }
                        assignFlag(true, target);
                        if (Engine.getChildByIndex(target).level != 0) {
                            // node.count is made nonzero only at a nonzero child level. That is
                            // what allows the canMoveBetween test in the loop to break out early.
                            node.count = 1;
                        }
                        // Each pass while rollDice returns false stores the slot-7 count minus one
                        // and the slot-8 count, then runs opcode 42. For example, counts of 4 and
                        // 2 store 3 and 2.
                        while (!Engine.rollDice(node)) {
                            int fromCount = Engine.countNodes((Node) node.slots[7]);
                            int toCount = Engine.countNodes((Node) node.slots[8]);
                            if (node.count != 0 && Engine.canMoveBetween(fromCount - 1, toCount, target)) {
                                break;
                            }
                            Engine.setField14(fromCount - 1, target);
                            setSlot15(toCount, target);
                            runOpcode((byte) 42, target);
                        }
                        // This runs once more after the loop, whether it ended by rollDice or by
                        // the break, so opcode 42 always runs at least once on this path.
                        int fromCount = Engine.countNodes((Node) node.slots[7]);
                        int toCount = Engine.countNodes((Node) node.slots[8]);
                        Engine.setField14(fromCount - 1, target);
                        setSlot15(toCount, target);
                        runOpcode((byte) 42, target);
                        return true;
                    }
                    // Dice path: opcode 48 runs with fresh counts either way. The phase value is
                    // set to 1 first only when rollDice fails, the child level is nonzero and
                    // canMoveBetween allows the move.
                    if (!Engine.rollDice(node)) {
                        int fromCount = Engine.countNodes((Node) node.slots[7]);
                        int toCount = Engine.countNodes((Node) node.slots[8]);
                        if (Engine.getChildByIndex(target).level != 0 && Engine.canMoveBetween(fromCount - 1, toCount, target)) {
                            Engine.setPhaseValue(1, target);
                        }
                        Engine.setField14(fromCount - 1, target);
                        setSlot15(toCount, target);
                        runOpcode((byte) 48, target);
                    } else {
                        int fromCount = Engine.countNodes((Node) node.slots[7]);
                        int toCount = Engine.countNodes((Node) node.slots[8]);
                        Engine.setField14(fromCount - 1, target);
                        setSlot15(toCount, target);
                        runOpcode((byte) 48, target);
                    }
                    // After the dice path, node entries 2 and 1 are set to 12 and 0, and a boolean
                    // 0 of false is sent to the slot-11 node.
                    setEntryAt(2, 12, node);
                    setEntryAt(1, 0, node);
                    Engine.dispatchBoolean(0, false, (Node) Engine.currentNode().state.slots[11]);
                    return true;
                case 36:
                    // For kind 36, action 5 with nothing picked runs opcode 42 at once. Any other
                    // action is offered to tryMove.
                    if (action == 5 && (Node) node.slots[7] == null) {
                        runOpcode((byte) 42, target);
                        return true;
                    }
                    if (Engine.tryMove(action, node)) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
            // Reached only when a case breaks, meaning the action was not used.
            handled = false;
        }
        return handled;
    }

    /**
     * The action argument is an index into the Node array in the node's slot 9, so it must be
     * within that array's bounds. The chosen entry is committed, or picked and shifted, according
     * to the target's kind.
     */
    private static void rebalance(int action, Node node) {
        Node target = (Node) Engine.currentNode().state.slots[6];
        byte kind = readByte1(target);
        // A nonzero node.flags stops the call unless the kind is 6, 4, 12 or 36, so kind 21 and
        // unlisted kinds proceed only when the flags are 0.
        if (node.flags != 0 && kind != 6 && kind != 4 && kind != 12 && kind != 36) {
            return;
        }
        Node parent = Engine.getChildByIndex(target);
        // The phase is read before any turn advances. The kind 4 opcode-55 check below reads it
        // again after advanceTurn.
        byte phase = Engine.readPhase(target);
        Node info = ((Node[]) node.slots[9])[action];
        switch (kind) {
            case 4:
                // Kind 4 commits only while getIndexedValue is nonzero. An entry that already has
                // its slot set is accepted only if it is linked to the current phase and every
                // slot is filled.
                if (getIndexedValue(target) != 0) {
                    if (isSlotSet(info) && (!Engine.isLinkedTo(phase, info) || !allSlotsFilled(target))) {
                        return;
                    }
                    // The commit step marks the entry with short 1, resets the phase index to -1,
                    // enters its state, updates the linked node's ref count from the node's
                    // current index and advances the turn.
                    Engine.setNodeShort((short) 1, info);
                    Engine.setPhaseIndex(-1, target);
                    enterState(info);
                    Node link = Engine.readLinkedNode(target).linked;
                    updateRefCount(getCurrentIndex(node), link);
                    Engine.advanceTurn(target);
                    if (Engine.hasPending(target) || allSlotsFilled(target)) {
                        runOpcode((byte) 42, target);
                    }
                    // When the second byte of the target is 2 and the slot-23 entry for the new
                    // phase is 0, opcode 55 runs after any opcode 42.
                    if (readByte2(target) == 2) {
                        byte phase2 = Engine.readPhase(target);
                        if (((int[]) target.slots[23])[phase2] == 0) {
                            runOpcode((byte) 55, target);
                            return;
                        }
                    }
                }
                break;
            case 6:
                if (getIndexedValue(target) != 0) {
                    if (isSlotSet(info) && (!Engine.isLinkedTo(phase, info) || !allSlotsFilled(target))) {
                        return;
                    }
                    Engine.setNodeShort((short) 1, info);
                    Engine.setPhaseIndex(-1, target);
                    enterState(info);
                    Node link = Engine.readLinkedNode(target).linked;
                    updateRefCount(getCurrentIndex(node), link);
                    Engine.advanceTurn(target);
                    Node other = Engine.getChildByIndex(target);
                    // For kind 6, a pending target ends the call with opcode 42 before the
                    // exhaustion scan.
                    if (Engine.hasPending(target)) {
                        runOpcode((byte) 42, target);
                        return;
                    }
                    if (other.level == 0) {
                        // Set when no slot of the current owner holds more than one.
                        int exhausted = 1;
                        // The scan covers a fixed 42 entries, so the slot-24 and slot-25 arrays
                        // must hold at least that many. For example, if the current owner's only
                        // entries have counts 1 and 1, nothing is larger than 1 and opcode 32
                        // runs.
                        for (int index = 0; index < 42; index++) {
                            if (((int[]) target.slots[24])[index] == (byte) Engine.getShortAt(0, target) && ((int[]) target.slots[25])[index] > 1) {
                                exhausted = 0;
                            }
                        }
                        if (exhausted != 0) {
                            runOpcode((byte) 32, target);
                            return;
                        }
                    }
                    // This skips turns whose indexed value is 0, so the next call starts on a turn
                    // that can commit.
                    while (getIndexedValue(target) == 0) {
                        Engine.advanceTurn(target);
                    }
                }
                break;
            case 12:
                if (getIndexedValue(target) != 0) {
                    // Kind 12 commits only matching entries and does not advance the turn. Opcode
                    // 42 runs once the indexed value reaches 0.
                    if (isMatching(info)) {
                        Engine.setNodeShort((short) 1, info);
                        Engine.setPhaseIndex(-1, target);
                        enterState(info);
                        Node link = Engine.readLinkedNode(target).linked;
                        updateRefCount(getCurrentIndex(node), link);
                    }
                    if (getIndexedValue(target) == 0) {
                        runOpcode((byte) 42, target);
                        return;
                    }
                }
                break;
            case 21:
                {
                    // First pick for kind 21. The entry must match, must have more than one node,
                    // and must have at least one member in its slot-5 list that exists under its
                    // slot-1 node and has a slot-24 owner other than the current phase.
                    if ((Node) node.slots[7] == null) {
                        if (isMatching(info)) {
                            Node link = (Node) Engine.currentNode().state.slots[6];
                            int found = 0;
                            byte phase2 = Engine.readPhase(link);
                            // The loop only sets found and does not stop early, so any single
                            // qualifying member among the first getIntAt(0, info) entries is
                            // enough.
                            for (int index = 0; index < Engine.getIntAt(0, info); index++) {
                                if (Engine.lookupChild(((int[]) info.slots[5])[index], (Node) info.slots[1]) != null
                                        && ((int[]) link.slots[24])[((int[]) info.slots[5])[index]] != phase2) {
                                    found = 1;
                                }
                            }
                            if (found != 0 && Engine.countNodes(info) > 1) {
                                // The pick is recorded in the target's slot 2 and the node's slot
                                // 7, and is marked with level 1 and the flag. releaseSelection
                                // then receives true as both booleans.
                                setSlot2(Engine.getIntAt(1, info), target);
                                node.slots[7] = info;
                                ((Node) node.slots[7]).level = 1;
                                setFlag(true, (Node) node.slots[7]);
                                releaseSelection(Engine.getIntAt(1, (Node) node.slots[7]), true, true, node);
                                return;
                            }
                        }
                        return;
                    }
                    // Choosing the already-picked node again cancels the pick, undoing each step
                    // of the first pick and setting slot 2 back to -1.
                    if ((Node) node.slots[7] == info) {
                        Engine.setFlagA(false, (Node) node.slots[7]);
                        setFlag(false, (Node) node.slots[7]);
                        releaseSelection(Engine.getIntAt(1, (Node) node.slots[7]), true, false, node);
                        node.slots[7] = null;
                        setSlot2(-1, target);
                        return;
                    }
                    // The second pick needs the first pick's index among the existing members of
                    // the new entry, and the new entry must not match.
                    int selected = Engine.getIntAt(1, (Node) node.slots[7]);
                    int found = 0;
                    for (int index = 0; index < Engine.getIntAt(0, info); index++) {
                        int member = ((int[]) info.slots[5])[index];
                        if (member != -1 && Engine.lookupChild(member, (Node) info.slots[1]) != null && member == selected) {
                            found = 1;
                        }
                    }
                    if (found != 0 && !isMatching(info)) {
                        releaseSelection(Engine.getIntAt(1, (Node) node.slots[7]), true, false, node);
                        Engine.setFlagA(false, (Node) node.slots[7]);
                        setFlag(false, (Node) node.slots[7]);
                        // The first pick is released but stays in slot 7, because the count
                        // computation below still reads it together with the new slot-8 entry.
                        Engine.releaseCounter(target);
                        setSlot8(Engine.getIntAt(1, info), target);
                        node.slots[8] = info;
                        int fromCount = Engine.countNodes((Node) node.slots[7]);
                        int toCount = Engine.countNodes((Node) node.slots[8]);
                        Engine.setField14(fromCount - 1, target);
                        setSlot15(toCount, target);
                        runOpcode((byte) 42, target);
                        return;
                    }
                    break;
                }
            case 36:
                // Kind 36 uses the same two-step pick as kind 21, but a member must be owned by
                // the current phase, and setFlagIndexed is used with false as the first
                // releaseSelection boolean.
                if ((Node) node.slots[7] == null) {
                    if (isMatching(info)) {
                        Node link = (Node) Engine.currentNode().state.slots[6];
                        int found = 0;
                        byte phase2 = Engine.readPhase(link);
                        for (int index = 0; index < Engine.getIntAt(0, info); index++) {
                            if (Engine.lookupChild(((int[]) info.slots[5])[index], (Node) info.slots[1]) != null
                                    && ((int[]) link.slots[24])[((int[]) info.slots[5])[index]] == phase2) {
                                found = 1;
                            }
                        }
                        if (found != 0 && Engine.countNodes(info) > 1) {
                            setSlot2(Engine.getIntAt(1, info), target);
                            node.slots[7] = info;
                            ((Node) node.slots[7]).level = 1;
                            setFlagIndexed(true, (Node) node.slots[7]);
                            releaseSelection(Engine.getIntAt(1, (Node) node.slots[7]), false, true, node);
                            return;
                        }
                    }
                    return;
                }
                if ((Node) node.slots[7] == info) {
                    Engine.setFlagA(false, (Node) node.slots[7]);
                    setFlagIndexed(false, (Node) node.slots[7]);
                    releaseSelection(Engine.getIntAt(1, (Node) node.slots[7]), false, false, node);
                    node.slots[7] = null;
                    setSlot2(-1, target);
                    return;
                }
                // The second pick must be in the same group as the first, checked with false, and
                // must match. At child level 0, opcode 51 runs instead of the shift.
                if (isInSameGroup(Engine.getIntAt(1, (Node) node.slots[7]), false, info) && isMatching(info)) {
                    setSlot8(Engine.getIntAt(1, info), target);
                    node.slots[8] = info;
                    if (parent.level == 0) {
                        runOpcode((byte) 51, target);
                        return;
                    }
                    // Shift the chosen amount from the first selected node to the second.
                    Node link = (Node) node.slots[8];
                    Node other = (Node) node.slots[7];
                    int amount;
                    // A requested amount of 0 moves all but one from the source. For example, a
                    // source of 5 and a destination of 2 become 1 and 6, while a request of 2
                    // gives 3 and 4.
                    int requested = amount = Engine.getIntAt(1, parent);
                    Node target2 = (Node) Engine.currentNode().state.slots[6];
                    if (requested == 0) {
                        amount = Engine.countNodes(other) - 1;
                    }
                    int newTargetCount = Engine.countNodes(link) + amount;
                    int newSourceCount = Engine.countNodes(other) - amount;
                    int targetIndex = Engine.getIntAt(1, link);
                    ((int[]) target2.slots[25])[targetIndex] = newTargetCount;
                    int sourceIndex = Engine.getIntAt(1, other);
                    ((int[]) target2.slots[25])[sourceIndex] = newSourceCount;
                    Engine.layoutItems(link);
                    Engine.layoutItems(other);
                    Engine.releaseSlots(node);
                    runOpcode((byte) 42, target);
                }
                break;
            default:
                break;
        }
    }

}
