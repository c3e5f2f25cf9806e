/** Command dispatch for the menu and battle state machines. */
public final class Actions {
    /**
     * Routes a command key to the handler of the given state; returns whether the command was consumed.
     */
    public static boolean dispatchCommand(final int cmd, final VmState battle) {
        switch (battle.flags) {
            // slots[8] and slots[9] hold nested states that are dispatched recursively through
            // this same method. slots[8] is offered the command first.
            case 97: {
                boolean handled;
                if (battle.slots[8] != null && Actions.dispatchCommand(cmd, (VmState) battle.slots[8])) {
                    handled = true;
                } else {
                    if (battle.slots[9] != null) {
                        // the second handler only gets the command while the first one is idle
                        final boolean firstBusy = getIntAt(10, (VmState) battle.slots[8]) > 0;
                        if (!firstBusy && Actions.dispatchCommand(cmd, (VmState) battle.slots[9])) {
                            return true;
                        }
                    }
                    // Not consumed when neither nested state takes the command.
                    handled = false;
                }
                return handled;
            }
            // Commands 5, 20 and 12 are always tested together in this method and act as the
            // confirm group.
            case 5: {
                final VmState actor = (VmState) ActionHandler.getPlayerSprite().vm.slots[6];
                final byte m = ActionHandler.getByteSlot4(actor);
                // While the actor has a counter and battle int 9 is 3, only the confirm group is
                // accepted, and all later mode handling is skipped.
                if (ActionHandler.hasCounter(actor) && getIntAt(9, battle) == 3) {
                    if (cmd != 5 && cmd != 20 && cmd != 12) {
                        return false;
                    }
                    ActionHandler.confirm(battle);
                    return true;
                }
                // When the child state is nonzero and battle.state is nonzero, battle.state is
                // cleared and this command falls through to the checks below. When battle.state is
                // 0 and the actor is in neither mode 4 nor 6 and has no counter, confirm activates
                // the actor and any other command is refused.
                if (Actions.getChildItem(actor).state != 0) {
                    if (battle.state == 0) {
                        if (m != 6 && m != 4 && !ActionHandler.hasCounter(actor)) {
                            if (cmd != 5 && cmd != 20 && cmd != 12) {
                                return false;
                            }
                            ActionHandler.setActive(true, actor);
                            return true;
                        }
                    } else {
                        battle.state = 0;
                    }
                }
                // A pending step blocks every command unless item 99 of the linked state has score
                // 6. Only then is item 100 detached from the player's owner, item 99 deselected
                // and reset to frame 0, and the step cleared before the command proceeds.
                if (battle.step != 0) {
                    final VmState link = ActionHandler.getLinkedState(actor);
                    final GameObject pb = (GameObject)getItemAt(99, link);
                    if (pb.score != 6) {
                        return false;
                    }
                    ActionHandler.removeChild((GameObject)getItemAt(100, link), ActionHandler.getPlayerSprite().owner);
                    ActionHandler.setSelected2(false, pb);
                    setFrameIndex(0, pb);
                    battle.step = 0;
                }
                // A positive battle int 9 sends every command to applyMove and bypasses the
                // per-mode switch. A move that is not applied returns false.
                if (getIntAt(9, battle) > 0) {
                    if (ActionHandler.applyMove(cmd, battle)) {
                        return true;
                    }
                }
                else {
                    switch (m) {
                        case 4:
                        // Modes 4 and 42 share this handler. Confirm moves the track to the
                        // actor's x index and dispatches 42 only when allZero holds; other
                        // commands try applyMove.
                        case 42: {
                            if (cmd != 20 && cmd != 5 && cmd != 12) {
                                if (ActionHandler.applyMove(cmd, battle)) {
                                    return true;
                                }
                                break;
                            }
                            setTrack(getIndexX(actor), battle);
                            if (ActionHandler.allZero(actor)) {
                                ActionHandler.dispatchAction((byte)42, actor);
                            }
                            return true;
                        }
                        // Same flow as modes 4 and 42, gated by isCountMatch instead.
                        case 6: {
                            if (cmd != 20 && cmd != 5 && cmd != 12) {
                                if (ActionHandler.applyMove(cmd, battle)) {
                                    return true;
                                }
                                break;
                            }
                            setTrack(getIndexX(actor), battle);
                            if (ActionHandler.isCountMatch(actor)) {
                                ActionHandler.dispatchAction((byte)42, actor);
                            }
                            return true;
                        }
                        case 12: {
                            // Written on every call in this mode before the command is inspected,
                            // including calls that end up not consumed.
                            setIntAt(19, 5000, ActionHandler.getTarget(actor).slots);
                            if (cmd != 20 && cmd != 5 && cmd != 12) {
                                // Command 17 is handled before applyMove, so in this mode it never
                                // reaches applyMove.
                                if (cmd == 17) {
                                    ActionHandler.dispatchAction((byte)0x2C, actor);
                                    return true;
                                }
                                if (ActionHandler.applyMove(cmd, battle)) {
                                    return true;
                                }
                                break;
                            }
                            setTrack(getIndexX(actor), battle);
                            return true;
                        }
                        case 21: {
                            // Also written on every call. Here only command 5, not 20 or 12,
                            // counts as confirm, and only while slots[12] is null.
                            setIntAt(11, 7000, ActionHandler.getTarget(actor).slots);
                            if (cmd == 5 && battle.slots[12] == null) {
                                // With a nonzero child state, command 5 is refused without trying
                                // applyMove.
                                if (Actions.getChildItem(actor).state == 0) {
                                    restoreState(battle);
                                    ActionHandler.dispatchAction((byte)52, actor);
                                    return true;
                                }
                                return false;
                            }
                            if (ActionHandler.applyMove(cmd, battle)) {
                                return true;
                            }
                            break;
                        }
                        case 23: {
                            // Unless the child state is 1 or the target's int 12 is 2, every
                            // command is swallowed here and reported as consumed without doing
                            // anything.
                            if (getChildItem(actor).state != 1 && getIntAt(12, ActionHandler.getTarget(actor).slots) != 2) {
                                return true;
                            }
                            // Routing for this mode depends on the confirm group (5, 20, 12) and
                            // on getSlot3Value. With value -1, confirm runs the attack loop, 4 or
                            // 13 resolves a single attack, and 3 or 11 takes the branch that needs
                            // child state 0. With any other value, confirm settles the pending
                            // exchange and every other command is consumed without effect. With
                            // value -1, commands outside these groups are not consumed.
                            if (cmd != 20 && cmd != 5 && cmd != 12 || ActionHandler.getSlot3Value(actor) != -1) {
                                if (cmd != 4 && cmd != 13 || ActionHandler.getSlot3Value(actor) != -1) {
                                    if (cmd != 3 && cmd != 11 || ActionHandler.getSlot3Value(actor) != -1) {
                                        if (cmd != 20 && cmd != 5 && cmd != 12) {
                                            if (ActionHandler.getSlot3Value(actor) != -1) {
                                                return true;
                                            }
                                            break;
                                        }
                                        boolean fieldThreeTriggered = false;
                                        boolean fieldThreeDismiss = false;
                                        if (ActionHandler.getSlot3Value(actor) == 0) {
                                            setIntAt(13, ActionHandler.getLevelCount((VmState)battle.slots[13]), actor);
                                            final VmState enemy = (VmState)battle.slots[13];
                                            final VmState bch = (VmState)ActionHandler.getPlayerSprite().vm.slots[6];
                                            updateRefCount(ActionHandler.getIntAt(1, enemy), bch);
                                            bch.step = 1;
                                            playFrame(enemy);
                                            ActionHandler.updateImage(false, enemy);
                                            ActionHandler.refreshAll((VmState) enemy.slots[1]);
                                            final VmState ach = getChildItem(actor);
                                            if (ach.state != 0) {
                                                final int GetDamageResult = ActionHandler.getIntAt(1, ach);
                                                // The amount moves from slots[12] to slots[13], so
                                                // their sum is unchanged: a result of 40 takes 40
                                                // from one and adds 40 to the other. Both are
                                                // truncated to short, so a result of 40000 becomes
                                                // +25536 for slots[12] and -25536 for slots[13].
                                                addToCounter((short)(-GetDamageResult), (VmState)battle.slots[12]);
                                                addToCounter((short)GetDamageResult, (VmState)battle.slots[13]);
                                                ActionHandler.setupPose((VmState)battle.slots[12]);
                                                ActionHandler.setupPose((VmState)battle.slots[13]);
                                                setIntAt(12, ActionHandler.getLevelCount((VmState)battle.slots[12]), actor);
                                                setIntAt(14, ActionHandler.getIntAt(1, (VmState)battle.slots[13]), actor);
                                                // connectMatching runs only when tryCollect returns
                                                // false, so at most one of the two flags is set.
                                                if (ActionHandler.tryCollect(actor)) {
                                                    fieldThreeTriggered = true;
                                                } else if (connectMatching(actor)) {
                                                    fieldThreeDismiss = true;
                                                }
                                            }
                                        } else if (ActionHandler.getSlot3Value(actor) == 1) {
                                            ActionHandler.setupPose((VmState)battle.slots[12]);
                                            ActionHandler.setupPose((VmState)battle.slots[13]);
                                        }
                                        // There are three outcomes. If the child state fell to 0
                                        // and the pending value is not 1, action 49 ends the
                                        // exchange and resets the value to -1. Otherwise, if
                                        // neither collect nor match fired, action 50 runs, the
                                        // battle is restored and the value reset. If one fired,
                                        // action 54 runs and setFieldThree is not called.
                                        if (getChildItem(actor).state == 0 && ActionHandler.getSlot3Value(actor) != 1) {
                                            setFieldThree(-1, actor);
                                            setIntAt(0, 0, ActionHandler.getTarget(actor).slots);
                                            ActionHandler.dispatchAction((byte)49, actor);
                                        } else if (!fieldThreeTriggered && !fieldThreeDismiss) {
                                            ActionHandler.dispatchAction((byte)50, actor);
                                            restoreState(battle);
                                            setFieldThree(-1, actor);
                                        } else {
                                            ActionHandler.dispatchAction((byte)54, actor);
                                        }
                                        return true;
                                    }
                                    // With a nonzero child state this command is not consumed.
                                    if (getChildItem(actor).state == 0) {
                                        forwardFlag(11, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                                        setByteThree((byte)2, actor);
                                        ActionHandler.dispatchAction((byte)0x32, actor);
                                        restoreState(battle);
                                        setFrameIndex(1, (GameObject)getItemAt(238, getLinkedChild(actor)));
                                        setIntAt(0, 1, ActionHandler.getTarget(actor).slots);
                                        return true;
                                    }
                                    break;
                                }
                                // A roll picks one of flags 6, 7 or 8, and only while actor short
                                // 1 is 0. Any result other than 0 or 1 maps to flag 8.
                                if (ActionHandler.getShortAt(1, actor) == 0) {
                                    final short result = ActionHandler.randomBetween((short)0, (short)2);
                                    if (result == 0) {
                                        forwardFlag(6, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                                    } else if (result == 1) {
                                        forwardFlag(7, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                                    } else {
                                        forwardFlag(8, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                                    }
                                }
                                setFlagZero(true, actor);
                                // maxLimit is only ever raised to 1 here and never cleared in this
                                // method. With child state 0, the threshold check below uses
                                // whatever maxLimit already holds.
                                if (getChildItem(actor).state != 0) {
                                    battle.maxLimit = 1;
                                }
                                // step through the attacks until they are resolved or the threshold is reached
                                while (!ActionHandler.resolveAttack(battle)) {
                                    // The loop exits only when resolveAttack returns true or the
                                    // threshold break fires, so action 42 must change what one of
                                    // them reads. Each pass stores the slots[12] level stat minus
                                    // one (a stat of 5 stores 4) and the slots[13] stat unchanged.
                                    int s12num = ActionHandler.getLevelStat((VmState)battle.slots[12]);
                                    int s13num = ActionHandler.getLevelStat((VmState)battle.slots[13]);
                                    if (battle.maxLimit != 0 && ActionHandler.isBelowThreshold(s12num - 1, s13num, actor)) {
                                        break;
                                    }
                                    setIntAt(19, s12num - 1, actor);
                                    ActionHandler.setSlot20(s13num, actor);
                                    ActionHandler.dispatchAction((byte)42, actor);
                                }
                                // One more action 42 always follows the loop, so it runs at least
                                // once even when the first resolveAttack already succeeds or the
                                // threshold stops the loop.
                                final int a7num = ActionHandler.getLevelStat((VmState)battle.slots[12]);
                                final int s13nump = ActionHandler.getLevelStat((VmState)battle.slots[13]);
                                setIntAt(19, a7num - 1, actor);
                                ActionHandler.setSlot20(s13nump, actor);
                                ActionHandler.dispatchAction((byte)42, actor);
                                setFrameIndex(1, (GameObject)getItemAt(240, getLinkedChild(actor)));
                                setIntAt(0, 3, ActionHandler.getTarget(actor).slots);
                                return true;
                            }
                            if (!ActionHandler.resolveAttack(battle)) {
                                int s12n = ActionHandler.getLevelStat((VmState)battle.slots[12]);
                                int s13nc = ActionHandler.getLevelStat((VmState)battle.slots[13]);
                                // setFieldThree(1) and setByteThree(1) happen only on this path,
                                // and only while the child state is nonzero. Both are skipped when
                                // the attack resolves.
                                if (getChildItem(actor).state != 0 && ActionHandler.isBelowThreshold(s12n - 1, s13nc, actor)) {
                                    setFieldThree(1, actor);
                                    setByteThree((byte)1, actor);
                                }
                                setIntAt(19, s12n - 1, actor);
                                ActionHandler.setSlot20(s13nc, actor);
                                ActionHandler.dispatchAction((byte)48, actor);
                            }
                            else {
                                int h12n = ActionHandler.getLevelStat((VmState)battle.slots[12]);
                                int k13n = ActionHandler.getLevelStat((VmState)battle.slots[13]);
                                setIntAt(19, h12n - 1, actor);
                                ActionHandler.setSlot20(k13n, actor);
                                ActionHandler.dispatchAction((byte)48, actor);
                            }
                            setFrameIndex(1, (GameObject)getItemAt(239, getLinkedChild(actor)));
                            // Target int 0 records which branch ran last: 0 after a settled
                            // exchange, 1 for 3/11, 2 for 4/13, 3 for the confirm loop.
                            setIntAt(0, 2, ActionHandler.getTarget(actor).slots);
                            forwardFlag(0, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                            return true;
                        }
                        case 36: {
                            // Same restriction as mode 21: only command 5, and only while
                            // slots[12] is null.
                            if (cmd == 5 && battle.slots[12] == null) {
                                ActionHandler.dispatchAction((byte)42, actor);
                                return true;
                            }
                            if (ActionHandler.applyMove(cmd, battle)) {
                                return true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Reached by every mode that broke out of the switch and by modes without a case.
                return false;
            }
            case 78: {
                boolean handled = false;
                final VmState actor2 = (VmState) ActionHandler.getPlayerSprite().vm.slots[6];
                final byte m2 = ActionHandler.getByteSlot4(actor2);
                final VmState link2 = Actions.getLinkedChild(actor2);
                // While the actor has a counter, only modes 8, 9, 10, 13, 14, 38, 39, 40, 50, 51
                // and 52 accept commands; every other mode refuses them.
                if (ActionHandler.hasCounter(actor2) && m2 != 0xa && m2 != 0x26 && m2 != 0x27 && m2 != 0x32 && m2 != 0x33 && m2 != 0x34 && m2 != 8 && m2 != 9 && m2 != 13 && m2 != 14 && m2 != 0x28) {
                    return false;
                }
                // Fetched once for all modes. Only modes 0x1e and 0x28 read item, and only modes
                // 25 and 37 read s2.
                final GameObject item = (GameObject)Actions.getItemAt(220, link2);
                final VmState s2 = Actions.getChildItem(actor2);
                switch (m2) {
                    case 2:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)1, actor2);
                            handled = true;
                        }
                        break;
                    case 3:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)2, actor2);
                            handled = true;
                        }
                        break;
                    case 5:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)3, actor2);
                            handled = true;
                        }
                        break;
                    case 7:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)4, actor2);
                            handled = true;
                        }
                        break;
                    case 8:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)5, actor2);
                            handled = true;
                        }
                        break;
                    case 9:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)6, actor2);
                            handled = true;
                        }
                        break;
                    case 0xa:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)7, actor2);
                            handled = true;
                        }
                        break;
                    case 0xb:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)56, actor2);
                            handled = true;
                        }
                        break;
                    case 0xd:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            // checkSets(false) acts as a test, and checkSets(true) follows only
                            // when it passes. The confirm is consumed either way.
                            if (ActionHandler.checkSets(false, actor2)) {
                                ActionHandler.applyFlags(false, false, true, true, battle);
                                ActionHandler.checkSets(true, actor2);
                                ActionHandler.dispatchAction((byte)0x2E, actor2);
                                setIntAt(15, 300, battle);
                            }
                            handled = true;
                        }
                        else if (cmd == 0x1b && !((boolean[]) actor2.slots[9])[(byte) ActionHandler.getShortAt(2, actor2)] || cmd == 0x11 && !((boolean[]) actor2.slots[9])[(byte) ActionHandler.getShortAt(2, actor2)]) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)9, actor2);
                            setIntAt(15, 300, battle);
                            handled = true;
                        }
                        else if (cmd == 0x1b && ((boolean[]) actor2.slots[9])[(byte) ActionHandler.getShortAt(2, actor2)]) {
                            // With the flag set, command 0x1b is forwarded to the menu state in
                            // player slot 4 but still reported as not consumed.
                            ActionHandler.handleMenuAction(-10, (VmState) ActionHandler.getPlayerSprite().vm.slots[4]);
                        }
                        break;
                    case 0xe:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)10, actor2);
                            handled = true;
                        }
                        break;
                    case 0xf:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)11, actor2);
                            handled = true;
                        }
                        break;
                    case 0x10:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)12, actor2);
                            handled = true;
                        }
                        break;
                    case 0x11:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)13, actor2);
                            handled = true;
                        }
                        break;
                    case 0x12:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)14, actor2);
                            handled = true;
                        }
                        break;
                    case 0x13:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)15, actor2);
                            handled = true;
                        }
                        break;
                    case 0x14:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)16, actor2);
                            handled = true;
                        }
                        break;
                    case 0x16:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)41, actor2);
                            handled = true;
                        }
                        break;
                    case 25:
                    case 37: {
                        // arrow keys step the chosen count between its limits, confirm accepts it
                        int minCount;
                        if (m2 == 25) {
                            minCount = Actions.getMinCount(actor2);
                        } else {
                            minCount = 1;
                        }
                        if (cmd != 5 && cmd != 20 && cmd != 12) {
                            // Only these eight commands change the count. Any other non-confirm
                            // command leaves it unchanged and is not consumed.
                            if (cmd != 4 && cmd != 3 && cmd != 1 && cmd != 2 && cmd != 13 && cmd != 11 && cmd != 9 && cmd != 15) {
                                break;
                            }
                            int count = ActionHandler.getSelectedCount(actor2);
                            final int index = ActionHandler.getSelectedIndex(actor2);
                            // The stored total minus one is the upper limit: a total of 10 allows
                            // counts up to 9, so the remaining value shown is at least 1 whenever
                            // the count is within range.
                            final int maxCount = ((int[]) actor2.slots[33])[index] - 1;
                            // 4/13 add one, 3/11 subtract one, 1/9 jump to the maximum, and 2/15
                            // jump to the minimum. The arrow highlight, battle int 0 and flag 16
                            // change only when the count actually moves.
                            if (cmd != 4 && cmd != 13) {
                                if (cmd != 3 && cmd != 11) {
                                    if (cmd != 1 && cmd != 9) {
                                        if (cmd == 2 || cmd == 15) {
                                            if (count != minCount) {
                                                final GameObject arrow = (GameObject)Actions.getItemAt(168, link2);
                                                if (arrow instanceof GameObject && isType(arrow.type, (byte)16)) {
                                                    ActionHandler.setColor(makeColor(200, 0, 0), arrow);
                                                } else if (arrow instanceof GameObject && isType(arrow.type, (byte)0)) {
                                                    setFrameIndex(1, arrow);
                                                }
                                                setIntAt(0, 1, battle);
                                                forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                                            }
                                            count = minCount;
                                        }
                                    } else {
                                        if (count != maxCount) {
                                            final GameObject arrow = (GameObject)Actions.getItemAt(169, link2);
                                            if (arrow instanceof GameObject && isType(arrow.type, (byte)16)) {
                                                ActionHandler.setColor(makeColor(200, 0, 0), arrow);
                                            } else if (arrow instanceof GameObject && isType(arrow.type, (byte)0)) {
                                                setFrameIndex(1, arrow);
                                            }
                                            setIntAt(0, 3, battle);
                                            forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                                        }
                                        count = maxCount;
                                    }
                                } else if (--count < minCount) {
                                    count = minCount;
                                } else {
                                    final GameObject arrow = (GameObject)Actions.getItemAt(168, link2);
                                    if (arrow instanceof GameObject && isType(arrow.type, (byte)16)) {
                                        ActionHandler.setColor(makeColor(200, 0, 0), arrow);
                                    } else if (arrow instanceof GameObject && isType(arrow.type, (byte)0)) {
                                        setFrameIndex(1, arrow);
                                    }
                                    setIntAt(0, 1, battle);
                                    forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                                }
                            } else if (++count > maxCount) {
                                count = maxCount;
                            } else {
                                final GameObject arrow = (GameObject)Actions.getItemAt(169, link2);
                                if (arrow instanceof GameObject && isType(arrow.type, (byte)16)) {
                                    ActionHandler.setColor(makeColor(200, 0, 0), arrow);
                                } else if (arrow instanceof GameObject && isType(arrow.type, (byte)0)) {
                                    setFrameIndex(1, arrow);
                                }
                                setIntAt(0, 3, battle);
                                forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                            }
                            final GameObject remainLabel = (GameObject)Actions.getItemAt(167, link2);
                            // The remaining value shown is the total minus the count: a total of
                            // 10 and a count of 3 shows 7.
                            setValue(new NumberValue(((int[]) actor2.slots[33])[index] - count, 0), remainLabel);
                            ActionHandler.setSelectedCount(count, actor2);
                            final GameObject countLabel = (GameObject)Actions.getItemAt(165, link2);
                            setValue(new NumberValue(ActionHandler.getSelectedCount(actor2), 0), countLabel);
                            // A count change leaves handled false, so it is reported as not
                            // consumed.
                            break;
                        }
                        // Only the confirm group reaches this point; every other command has
                        // already left the case.
                        ActionHandler.applyFlags(false, false, false, true, battle);
                        if (m2 == 25) {
                            if (s2.state == 0) {
                                forwardFlag(12, false, (VmState) ActionHandler.getPlayerSprite().vm.slots[11]);
                            }
                            byte slot = 0;
                            // The flag index is 0 unless actor short 5 is 2, in which case actor
                            // short 2 is used, with the same 0..127 limit from the byte cast.
                            if ((byte) ActionHandler.getShortAt(5, actor2) == 2) {
                                slot = (byte) ActionHandler.getShortAt(2, actor2);
                            }
                            if (!((boolean[]) actor2.slots[7])[slot]) {
                                ActionHandler.dispatchAction((byte)65, actor2);
                            } else {
                                ActionHandler.dispatchAction((byte)21, actor2);
                            }
                        } else {
                            ActionHandler.dispatchAction((byte)26, actor2);
                        }
                        handled = true;
                        break;
                    }
                    case 0x1a:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)17, actor2);
                            handled = true;
                        }
                        break;
                    case 0x1b:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)18, actor2);
                            handled = true;
                        }
                        break;
                    case 0x1c:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)19, actor2);
                            handled = true;
                        }
                        break;
                    case 0x1d:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)20, actor2);
                            handled = true;
                        }
                        break;
                    case 0x1e:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.setSelected2(false, item);
                            ActionHandler.dispatchAction((byte)22, actor2);
                            handled = true;
                        }
                        break;
                    case 0x1f:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            // Action 0x17 is dispatched before the arrays are cleared, so it still
                            // sees the old entries.
                            setIntAt(10, 0, battle);
                            ActionHandler.dispatchAction((byte)0x17, actor2);
                            final VmState linkedChild = Actions.getLinkedChild((VmState) ActionHandler.getPlayerSprite().vm.slots[6]);
                            final GameObject selRow = (GameObject)Actions.getItemAt(237, linkedChild);
                            // The loops below require slots[10], slots[8], slots[7] and slots[4]
                            // to hold at least 100 entries, and slots[9] and slots[5] at least 4.
                            // Every value is overwritten with -1.
                            final Frame selFrame = (Frame)Actions.getItemAt(235, linkedChild);
                            // clear every entry and reset its sprite
                            for (int entryIndex = 0; entryIndex < 100; ++entryIndex) {
                                ((short[][]) battle.slots[0xa])[entryIndex][0] = -1;
                                ((short[][]) battle.slots[0xa])[entryIndex][1] = -1;
                                ((int[]) battle.slots[8])[entryIndex] = -1;
                                ((int[]) battle.slots[7])[entryIndex] = -1;
                                final GameObject entry = ((GameObject[]) battle.slots[4])[entryIndex];
                                entry.effect = selFrame;
                                setFrameIndex(entry.score, entry);
                                setFrameIndex(0, ((GameObject[]) battle.slots[4])[entryIndex]);
                                Actions.applyFrame(((GameObject[]) battle.slots[4])[entryIndex]);
                                ActionHandler.setSelected2(false, ((GameObject[]) battle.slots[4])[entryIndex]);
                            }
                            for (int num = 0; num < 4; ++num) {
                                ((short[][]) battle.slots[9])[num][0] = -1;
                                ((short[][]) battle.slots[9])[num][1] = -1;
                                ((int[]) battle.slots[5])[num] = -1;
                            }
                            ActionHandler.setSelected2(false, selRow);
                            Actions.removeNode(selRow);
                            handled = true;
                        }
                        break;
                    case 0x21:
                    case 0x23:
                        // Modes 0x21, 0x23 and 0x22 accept confirm only while the child state is
                        // 0.
                        if ((cmd == 5 || cmd == 20 || cmd == 12) && Actions.getChildItem(actor2).state == 0) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)0x18, actor2);
                            handled = true;
                        }
                        break;
                    case 0x22:
                        if ((cmd == 5 || cmd == 20 || cmd == 12) && Actions.getChildItem(actor2).state == 0) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)0x19, actor2);
                            handled = true;
                        }
                        break;
                    case 0x26:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            // Short slot 8 is 1-based: a value of 2 selects items 357 and 361. A
                            // value of 0 or less skips this reset.
                            if (ActionHandler.getShortSlot8(actor2) > 0) {
                                final VmState node = ActionHandler.getLinkedState(actor2);
                                final GameObject wb = (GameObject)Actions.getItemAt(356 + ActionHandler.getShortSlot8(actor2) - 1, node);
                                final GameObject nd2 = (GameObject)Actions.getItemAt(360 + ActionHandler.getShortSlot8(actor2) - 1, node);
                                nd2.score = 0;
                                nd2.visible = true;
                                setFrameIndex(0, wb);
                                ActionHandler.setSelected2(false, wb);
                            }
                            ActionHandler.dispatchAction((byte)0x1b, actor2);
                            handled = true;
                        }
                        break;
                    case 0x27:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x1C, actor2);
                            handled = true;
                        }
                        break;
                    case 0x28:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.setSelected2(false, item);
                            ActionHandler.dispatchAction((byte)0x1D, actor2);
                            handled = true;
                        }
                        break;
                    case 0x29:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)0x1E, actor2);
                            handled = true;
                        }
                        break;
                    case 0x2b:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)0x2A, actor2);
                            handled = true;
                        }
                        break;
                    case 0x2e:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            if (actor2.state != 0) {
                                ActionHandler.dispatchAction((byte)1, actor2);
                            }
                            else {
                                ActionHandler.dispatchAction((byte)1, actor2);
                            }
                            handled = true;
                        }
                        break;
                    case 0x2f:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)0x22, actor2);
                            handled = true;
                        }
                        break;
                    case 0x30:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)0x23, actor2);
                            handled = true;
                        }
                        break;
                    case 0x31:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)0x24, actor2);
                            handled = true;
                        }
                        break;
                    case 0x32:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x25, actor2);
                            handled = true;
                        }
                        break;
                    case 0x33:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x26, actor2);
                            handled = true;
                        }
                        break;
                    case 0x34:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x1C, actor2);
                            handled = true;
                        }
                        break;
                    case 0x35:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x27, actor2);
                            handled = true;
                        }
                        break;
                    case 0x36:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x28, actor2);
                            handled = true;
                        }
                        break;
                    default:
                        break;
                }
                return handled;
            }
            default:
                return false;
        }
    }

}
