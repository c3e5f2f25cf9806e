/*
 * Advances and serializes UI and node state for whichever widget or node it is handed.
 * updateChildren moves a widget tree by a scaled scroll step, forwards types 6, 8 and 9 to
 * ActionTicker.tick, and runs a resumable start-up sequence for type 3 widgets. layoutItems sizes
 * and centres three option widgets, hides all three, and then re-shows at most one according to
 * the current phase. pickTarget finds the nearest candidate in a requested direction, allowing for
 * a row that wraps, and stores its index and offsets. serializeNode writes a node into an output
 * record in a layout chosen by the node's count. Several methods read shared nodes from the data
 * slots of currentNode(), for example slots 6 and 11.
 */
import java.util.Vector;

/**
 * All members are static, so each method works only on its arguments, the static fields, and the
 * node returned by currentNode().
 */
public final class Decoder {
    public static byte[] buffer;
    public static boolean enabled = true;
    public static Canvas2 display;
    public static risk alarm;
    public static Object lock;
    public static byte[] payload;
    public static int[] intTable;
    public static short[] shortTable;
    public static Renderer currentLayer;
    public static Widget root;
    public static risk activeJob;
    public static byte[] buffer2;
    public static short flags;
    public static boolean paused;
    public static ObjectNode root2;

    /**
     * Acts by widget type: 12 scrolls its children, 9, 8 and 6 are forwarded, 3 runs the staged
     * sequence, and any other type returns with no change. For type 12 the vertical shift is
     * scaled, added to the widget's own offset, and applied to each child recursively.
     */
    public static void updateChildren(int shiftX, int shiftY, Widget widget) {
        byte type = widget.type;
        if (type != 3) {
            if (type != 9 && type != 8 && type != 6) {
                if (type != 12) {
                    return;
                }
                int step = shiftY;
                int fixed;
                // No shifting happens when the widget is locked or its scale is zero, but
                // compaction of null children below still runs.
                if (!widget.locked && widget.scrollScale != 0) {
                    fixed = 0;
                } else {
                    fixed = 1;
                }
                if (fixed == 0) {
                    int unscaled;
                    // A scale of 65536 is 1.0 in 16.16 fixed point, so the step stays equal to
                    // shiftY and the remainder is left untouched.
                    if (widget.scrollScale == 65536) {
                        unscaled = 1;
                    } else {
                        unscaled = 0;
                    }
                    if (unscaled == 0) {
                        // 16.16 fixed-point scaling; the fractional part is carried over to the next call
                        int scaled = (int) ((long) (shiftY << 16) * widget.scrollScale >> 16) + widget.scrollRemainder;
                        // With shiftY 3, scale 0x8000 (one half) and a zero remainder: scaled is
                        // 0x18000, so step is 1 and 0x8000 is kept. The next call with 3 gives
                        // 0x20000, so step is 2 and nothing is kept, which makes 3 in total over
                        // the two calls.
                        widget.scrollRemainder = scaled - ((step = scaled >> 16) << 16);
                    }
                    // Each child receives the accumulated offset as shiftX and only this call's
                    // step as shiftY.
                    widget.scrollOffset += step;
                    int offset = widget.scrollOffset;
                    // The child count is read before the loop, while the loop bound is read again
                    // on every pass, so elements appended during recursion are still visited.
                    int size = widget.children.size();
                    for (int index = 0; index < widget.children.size(); index++) {
                        Widget child = (Widget) widget.children.elementAt(index);
                        if (child != null) {
                            // children added while iterating are not shifted
                            if (index >= size) {
                                // Once step has been cleared it stays zero for every later index
                                // as well.
                                step = 0;
                            }
                            updateChildren(offset, step, child);
                        }
                    }
                }
                // Null entries are left in place during the loop so that indices stay stable. They
                // are removed afterwards, and only when the widget is flagged dirty.
                if (widget.childrenDirty) {
                    final Vector k = widget.children;
                    while (true) {
                        final int index = k.indexOf(null);
                        if (index == -1) {
                            break;
                        }
                        // Each null slot is overwritten with the last element and the tail is
                        // dropped, so child order is not kept. If the last element is itself null,
                        // indexOf finds it again on the next pass, and the vector shrinks on every
                        // pass, so the loop ends.
                        k.setElementAt(k.elementAt(k.size() - 1), index);
                        k.removeElementAt(k.size() - 1);
                    }
                    widget.childrenDirty = false;
                    return;
                }
                return;
            }
            // Types 9, 8 and 6 skip every scroll step and pass both shifts through with the
            // widget's content.
            ActionTicker.tick(shiftX, shiftY, widget.content);
            return;
        }
        // The start-up sequence keeps its progress in int 0 of the node in data slot 0 and resumes
        // from that stage on each call. A null node means there is nothing to run.
        final ObjectNode objectNode = (ObjectNode) widget.data.slots[0];
        if (objectNode != null) {
            final Widget currentNode = currentNode();
            final ObjectNode linkNode = (ObjectNode) currentNode.data.slots[7];
            int stage;
            int initialStage = stage = getIntAt(0, objectNode);
            final ObjectNode dispatchNode = (ObjectNode) currentNode.data.slots[12];
            // staged start-up; the reached stage is stored back into the node
            if (initialStage == 0) {
                prepareLink(linkNode);
                stage = 1;
            }
            // Stage 1 holds until isLinked reports the link node ready. Because the stage 3 branch
            // is an else-if, a node that reaches 3 here only runs that branch on a later call.
            if (stage == 1) {
                if (isLinked(linkNode)) {
                    ActionTicker.applyActivation(true, linkNode);
                    stage = 3;
                }
            } else if (stage == 3) {
                // The pair's two records are each checked, and then the one with the larger int at
                // index 1 is kept in slot 0 while slot 1 is cleared. On a tie, slot 0 is kept.
                final ObjectNode recordPair = (ObjectNode) currentNode.data.slots[3];
                checkRecordStore(0, (ObjectNode) recordPair.slots[0]);
                checkRecordStore(0, (ObjectNode) recordPair.slots[1]);
                if (getIntAt(1, (ObjectNode) recordPair.slots[1]) > getIntAt(1, (ObjectNode) recordPair.slots[0])) {
                    ActionTicker.appendInto((TextItem) ((ObjectNode) recordPair.slots[0]).slots[2], (TextItem) ((ObjectNode) recordPair.slots[1]).slots[2]);
                    recordPair.slots[0] = null;
                    recordPair.slots[0] = (ObjectNode) recordPair.slots[1];
                    recordPair.slots[1] = null;
                } else {
                    ActionTicker.appendInto((TextItem) ((ObjectNode) recordPair.slots[1]).slots[2], (TextItem) ((ObjectNode) recordPair.slots[0]).slots[2]);
                    recordPair.slots[1] = null;
                }
                ActionTicker.updateRouting(0, recordPair);
                stage = 4;
            }
            // From stage 3 the sequence continues through 4 in the same call, because these checks
            // are separate ifs.
            if (stage == 4) {
                short setting;
                // A setting code of 2 is replaced by the locale value. Codes 1 and 2 are never
                // passed on, and neither is a value equal to the current setting.
                if ((setting = ((ObjectNode) currentNode.data.slots[10]).code) == 2) {
                    setting = getLocale();
                }
                if (setting != 2 && setting != 1 && setting != ActionTicker.getSetting()) {
                    ActionTicker.setCounter(setting);
                }
                prepareLink(dispatchNode);
                stage = 5;
            }
            // Stage 5 waits on the dispatch node the same way stage 1 waits on the link node.
            // Stages 2 and 6 are never assigned here.
            if (stage == 5 && isLinked(dispatchNode)) {
                dispatchOpcode(dispatchNode);
                stage = 7;
            }
            if (stage == 7) {
                final ObjectNode objectNode3 = (ObjectNode) currentNode.data.slots[16];
                // Bit 0 of this int marks the entry refresh as done, so it runs at most once even
                // if the sequence restarts from an earlier stage.
                if ((getIntAt(0, objectNode3) & 0x1) == 0x0) {
                    final Widget currentNode2 = currentNode();
                    final ObjectNode entries = (ObjectNode) currentNode2.data.slots[5];
                    ActionTicker.refreshEntry(-2146402279, entries);
                    ActionTicker.refreshEntry(-2146533352, entries);
                    final ObjectNode routing = (ObjectNode) currentNode2.data.slots[11];
                    ActionTicker.refreshEntry(196614, entries);
                    final ObjectNode objectNode4 = (ObjectNode) routing.slots[1];
                    // The lookup fills the routing entry only when it is empty, so an existing
                    // entry is not replaced.
                    if (objectNode4.slots[0] == null) {
                        final ObjectNode entry = findEntry(196614);
                        objectNode4.slots[0] = entry;
                    }
                    ActionTicker.setIntAt(0, getIntAt(0, objectNode3) | 0x1, objectNode3);
                }
                ActionTicker.clearSlotAt(-102, (ObjectNode) currentNode.data.slots[4]);
                stage = 8;
            }
            // The stage is written back on every call. At stage 8 the widget is released and slot
            // 0 is cleared, so later calls skip the sequence.
            ActionTicker.setIntAt(0, stage, objectNode);
            if (getIntAt(0, objectNode) == 8) {
                ActionTicker.releaseWidget(widget);
                widget.data.slots[0] = null;
            }
        }
    }

    /**
     * A count of 67 only refreshes the selection. Otherwise the method updates the detail widget
     * from the state node, lays out the widgets in slots 89, 90 and 91, and leaves at most one of
     * them enabled, chosen by phase.
     */
    public static void layoutItems(final ObjectNode objectNode) {
        if (objectNode.count != 67) {
            final ObjectNode stateNode = (ObjectNode) currentNode().data.slots[6];
            final byte phase = ActionTicker.getPhase(stateNode);
            final ObjectNode j = ActionTicker.getDetailNode(stateNode);
            // The byte index selects an offset from the int array in slot 19. The detail widget's
            // vector is then taken from slot 1 plus that offset.
            final byte index = readByte1(stateNode);
            final int n2 = ((int[]) stateNode.slots[19])[index];
            final Widget widget = (Widget) ActionTicker.getSlot(0, j);
            ActionTicker.updateVector((short[]) ActionTicker.getSlot(1 + n2, j), widget);
            ActionTicker.setEnabled(true, widget);
            final short[] array = new short[2];
            final short[] array2 = new short[2];
            final Widget widget2 = (Widget) ActionTicker.getSlot(89, j);
            final short width2 = widget2.preferredSize[0];
            array[0] = width2;
            // The preferred width is centred on the first element of the pair built from the spec
            // sizes. For example, originX 100, a pair width of 60 and a preferred width of 80 give
            // 100 - 20 / 2 = 90. The two arrays are reused for all three widgets.
            array2[0] = (short) (widget2.originX - (width2 - ActionTicker.newShortPair(widget2.widthSpec, widget2.heightSpec)[0]) / 2);
            array2[1] = ActionTicker.newShortPair(widget2.originX, widget2.originY)[1];
            array[1] = ActionTicker.newShortPair(widget2.widthSpec, widget2.heightSpec)[1];
            // The size is set before updateChildren, so the recursion sees the new size. The
            // computed x and y are passed in as the shifts.
            ActionTicker.setSize(array[0], array[1], widget2);
            updateChildren(array2[0], array2[1], widget2);
            final Widget widget3 = (Widget) ActionTicker.getSlot(90, j);
            final short width3 = widget3.preferredSize[0];
            array[0] = width3;
            array2[0] = (short) (widget3.originX - (width3 - ActionTicker.newShortPair(widget3.widthSpec, widget3.heightSpec)[0]) / 2);
            array2[1] = ActionTicker.newShortPair(widget3.originX, widget3.originY)[1];
            array[1] = ActionTicker.newShortPair(widget3.widthSpec, widget3.heightSpec)[1];
            ActionTicker.setSize(array[0], array[1], widget3);
            updateChildren(array2[0], array2[1], widget3);
            final Widget widget4 = (Widget) ActionTicker.getSlot(91, j);
            final short width4 = widget4.preferredSize[0];
            array[0] = width4;
            array2[0] = (short) (widget4.originX - (width4 - ActionTicker.newShortPair(widget4.widthSpec, widget4.heightSpec)[0]) / 2);
            array2[1] = ActionTicker.newShortPair(widget4.originX, widget4.originY)[1];
            array[1] = ActionTicker.newShortPair(widget4.widthSpec, widget4.heightSpec)[1];
            ActionTicker.setSize(array[0], array[1], widget4);
            updateChildren(array2[0], array2[1], widget4);
            // All three are disabled first, so a phase not listed in the switch leaves every one
            // of them hidden.
            ActionTicker.setEnabled(false, widget2);
            ActionTicker.setEnabled(false, widget3);
            ActionTicker.setEnabled(false, widget4);
            // Phases 3 to 6 and 8 to 13 show the slot 89 widget. Phases 19, 21, 25, 23, 24, 30, 40
            // and 41 show slot 90. Phases 31, 33 to 39, 42 and 48 to 52 show slot 91.
            switch (phase) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13: {
                    ActionTicker.setEnabled(true, widget2);
                    return;
                }
                case 19:
                case 21:
                case 25: {
                    // The group flag is set only when the indexed child has a nonzero level and
                    // the state node is inactive. Otherwise the flag keeps its value.
                    if (getChildByIndex(stateNode).level != 0 && !ActionTicker.isActive(stateNode)) {
                        setGroupFlag(true, objectNode);
                    }
                    ActionTicker.setEnabled(true, widget3);
                    return;
                }
                case 23:
                case 24:
                case 30:
                case 40:
                case 41: {
                    // Unlike the 19, 21 and 25 group, these phases always clear the group flag.
                    // Break and return act the same here because nothing follows the switch.
                    setGroupFlag(false, objectNode);
                    ActionTicker.setEnabled(true, widget3);
                    break;
                }
                case 31:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 42:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52: {
                    ActionTicker.setEnabled(true, widget4);
                    return;
                }
                default: {
                    break;
                }
            }
        }
        else {
            ActionTicker.refreshSelection(objectNode);
        }
    }

    /**
     * Scans the candidate array in slot 9, scoring each entry by squared distance from the node's
     * own position: state against timer, and short 0 against flags. It tracks both the nearest
     * candidate overall and the nearest one lying in the requested direction, then stores the
     * chosen index in entry 17 of the mode node along with the offsets to it.
     */
    public static void pickTarget(int n, final ObjectNode objectNode) {
        int nearest = -1;
        int nearestAhead = -1;
        int nearestDistance = 0;
        int aheadDistance = 0;
        int nearestWraps = 0;
        int aheadWraps = 0;
        int currentWraps = 0;
        final ObjectNode byMode = (ObjectNode) currentNode().data.slots[6];
        // The current target is the starting choice and is kept when no candidate qualifies.
        int target = readField17(byMode);
        int from;
        int to;
        // A non-negative n whose entry is present limits the scan to that single index. Otherwise
        // all 42 slots are scanned.
        if (n >= 0) {
            if (((ObjectNode[]) objectNode.slots[9])[n] == null) {
                from = 0;
                to = 42;
            } else {
                from = n;
                to = n + 1;
            }
        } else {
            from = 0;
            to = 42;
        }
        for (int i = from; i < to; i++) {
            final ObjectNode objectNode2 = ((ObjectNode[]) objectNode.slots[9])[i];
            // When slot 7 is set and slot 8 is empty, candidates with level 0 are skipped.
            if (objectNode2 != null && (objectNode.slots[7] == null || objectNode.slots[8] != null || objectNode2.level != 0)) {
                int wraps = 0;
                int dx;
                if (objectNode.state < objectNode2.timer) {
                    dx = objectNode2.timer - objectNode.state;
                } else {
                    dx = objectNode.state - objectNode2.timer;
                }
                // on a wrapping row the shorter way round is taken
                if (ActionTicker.getEntryAt(8, objectNode) == 2 && dx > getShortAt(8, objectNode) / 2) {
                    wraps = 1;
                    if (i == target) {
                        currentWraps = 1;
                    }
                    // For example, with short 8 and short 9 both 100, a dx of 70 exceeds 50, so it
                    // becomes 100 - 70 = 30 and the candidate is marked as wrapped.
                    dx = getShortAt(9, objectNode) - dx;
                }
                int dy;
                if (getShortAt(0, objectNode) < objectNode2.flags) {
                    dy = objectNode2.flags - getShortAt(0, objectNode);
                } else {
                    dy = getShortAt(0, objectNode) - objectNode2.flags;
                }
                // The squared distance is enough for comparison, so no square root is taken.
                // Because the test below is strict, ties keep the lower index.
                final int distance = dx * dx + dy * dy;
                if (nearest == -1 || distance < nearestDistance) {
                    nearestWraps = wraps;
                    nearest = i;
                    nearestDistance = distance;
                }
                int inDirection = 0;
                // The current target is never counted as lying ahead, so the target only changes
                // if some other candidate qualifies.
                if (i != target) {
                    final int wrapped = wraps;
                    final ObjectNode o2 = (ObjectNode) currentNode().data.slots[6];
                    final ObjectNode k = ((ObjectNode[]) objectNode.slots[9])[i];
                    // The window half-widths default to 15 and 12. They are taken from shorts 8
                    // and 4 only when slot 7 is set and the indexed child has level 0.
                    short t = 15;
                    short u = 12;
                    if (objectNode.slots[7] != null && getChildByIndex(o2).level == 0) {
                        t = getShortAt(8, objectNode);
                        u = getShortAt(4, objectNode);
                    }
                    int matches = 0;
                    // The sign of entry 7 picks a side by flags, and the sign of entry 6 picks a
                    // side by timer. Either test can set matches.
                    if (ActionTicker.getEntryAt(7, objectNode) > 0) {
                        if (k.flags <= getShortAt(0, objectNode)) {
                            matches = 1;
                        }
                    } else if (ActionTicker.getEntryAt(7, objectNode) < 0 && k.flags >= getShortAt(0, objectNode)) {
                        matches = 1;
                    }
                    if (ActionTicker.getEntryAt(6, objectNode) > 0) {
                        if (k.timer <= objectNode.state) {
                            matches = 1;
                        }
                        // A wrapped candidate lies on the far side the other way round, so the
                        // accumulated match is inverted. This includes a match that came from the
                        // entry 7 test.
                        if (wrapped != 0) {
                            if (matches != 0) {
                                matches = 0;
                            } else {
                                matches = 1;
                            }
                        }
                    } else if (ActionTicker.getEntryAt(6, objectNode) < 0) {
                        if (k.timer >= objectNode.state) {
                            matches = 1;
                        }
                        if (wrapped != 0) {
                            if (matches != 0) {
                                matches = 0;
                            } else {
                                matches = 1;
                            }
                        }
                    }
                    inDirection = 0;
                    // Beyond being on the right side, the candidate must stay close on the other
                    // axis. For example, with state 100 and t 15, timers 86 to 114 pass when entry
                    // 7 is nonzero.
                    if (matches != 0) {
                        if (ActionTicker.getEntryAt(7, objectNode) != 0) {
                            if (k.timer > objectNode.state - t && k.timer < objectNode.state + t) {
                                inDirection = 1;
                            }
                        } else if (ActionTicker.getEntryAt(6, objectNode) != 0 && k.flags > getShortAt(0, objectNode) - u && k.flags < getShortAt(0, objectNode) + u) {
                            inDirection = 1;
                        }
                    }
                }
                if (inDirection != 0 && (nearestAhead == -1 || distance < aheadDistance)) {
                    aheadWraps = wraps;
                    nearestAhead = i;
                    aheadDistance = distance;
                }
            }
        }
        int wrap = 0;
        // When entry 5 is at most 0 and the timer is clear, only a candidate ahead can change the
        // target. Otherwise both values are reset, and the nearest candidate is used as a
        // fallback.
        if (ActionTicker.getEntryAt(5, objectNode) <= 0 && objectNode.timer == 0) {
            if (nearestAhead != -1) {
                wrap = aheadWraps;
                target = nearestAhead;
            } else {
                wrap = currentWraps;
            }
        } else {
            ActionTicker.setEntryAt(5, 0, objectNode);
            objectNode.timer = 0;
            if (nearestAhead != -1) {
                wrap = aheadWraps;
                target = nearestAhead;
            } else if (nearest != -1) {
                wrap = nearestWraps;
                target = nearest;
            }
        }
        if (ActionTicker.getPhase(byMode) == 36 && objectNode.slots[7] != null) {
            ActionTicker.selectIndex(target, false, true, objectNode);
        }
        // For example, with short 9 at 100, state 10 and a target timer of 90, the wrapped offset
        // is 10 + 100 - 90 = 20 rather than -80.
        if (wrap != 0) {
            if (objectNode.state < ((ObjectNode[]) objectNode.slots[9])[target].timer) {
                setShortAt(1, (short) (objectNode.state + getShortAt(9, objectNode) - ((ObjectNode[]) objectNode.slots[9])[target].timer), objectNode);
            } else {
                setShortAt(1, (short) (objectNode.state - getShortAt(9, objectNode) - ((ObjectNode[]) objectNode.slots[9])[target].timer), objectNode);
            }
            if (ActionTicker.getEntryAt(0, objectNode) != 0 && getChildByIndex(byMode).level != 0) {
                // A nonzero entry 0 scales the wrapped offset, but only when the indexed child's
                // level is nonzero.
                setShortAt(1, (short) (ActionTicker.getEntryAt(0, objectNode) * getShortAt(1, objectNode)), objectNode);
            }
        } else {
            setShortAt(1, (short) (objectNode.state - ((ObjectNode[]) objectNode.slots[9])[target].timer), objectNode);
        }
        // Short 1 holds the timer offset and short 2 the flags offset to the chosen target. Both
        // are narrowed to short.
        setShortAt(2, (short) (getShortAt(0, objectNode) - ((ObjectNode[]) objectNode.slots[9])[target].flags), objectNode);
        ActionTicker.setEntryAt(17, target, byMode);
        // The layer is rebuilt only when the mode node has an owner widget.
        if (getOwnerWidget(byMode) != null) {
            final ObjectNode model = getOwnerWidget(byMode).model;
            ActionTicker.rebuildLayer(ActionTicker.getCurrentIndex(objectNode), model);
        }
    }

    /**
     * The source count selects the layout: 39 writes a single int, 40 writes raw bytes, 66 writes
     * the full record, and any other count writes a status record. The order of the writes alone
     * defines each layout, so reordering, adding or removing a write changes the record produced.
     */
    public static void serializeNode(final ObjectNode out, final ObjectNode source) {
        final byte count = source.count;
        if (count != 39) {
            if (count != 66) {
                if (count != 40) {
                    final ObjectNode routing = (ObjectNode) currentNode().data.slots[11];
                    final short level = routing.level;
                    final ObjectNode holderNode = ((NodeHolder) routing.slots[0]).node;
                    // State is synced before the holder's flags are read and refreshed after. The
                    // level, flags, setting and id are captured before any writes.
                    ActionTicker.syncState();
                    final short nodeFlags = holderNode.flags;
                    refreshState();
                    final short setting = ActionTicker.getSetting();
                    final short id = ActionTicker.getNodeId(source);
                    ActionTicker.writeBoolean(level != 0, out);
                    ActionTicker.writeShort(nodeFlags, out);
                    // These five writes are fixed zero or false values that keep the status
                    // layout's shape.
                    ActionTicker.writeByte((byte) 0, out);
                    ActionTicker.writeBoolean(false, out);
                    ActionTicker.writeShort((short) 0, out);
                    ActionTicker.writeShort((short) 0, out);
                    ActionTicker.writeBoolean(false, out);
                    writeInt(setting, out);
                    writeInt(id, out);
                    finishRecord(true, out);
                    return;
                }
                // This branch writes as many bytes from slot 1 as int 0 gives. It resets the level
                // to 0 and, unlike the other branches, calls no finishRecord.
                ActionTicker.loadEntry(0, source);
                int hasCode;
                if (source.code != 0) {
                    hasCode = 1;
                } else {
                    hasCode = 0;
                }
                writeInt(hasCode, out);
                ActionTicker.writeBytes((byte[]) source.slots[1], getIntAt(0, source), out);
                source.level = 0;
                return;
            }
            // The count 66 record starts with seventeen scalar fields.
            writeInt(ActionTicker.getEntryAt(10, source), out);
            // Shorts cast to byte keep only their low 8 bits. For example, 200 is written as -56
            // once the byte is widened back to int.
            writeInt((byte) getShortAt(2, source), out);
            writeInt((byte) getShortAt(1, source), out);
            writeInt((byte) getShortAt(3, source), out);
            writeInt(ActionTicker.getEntryAt(2, source), out);
            writeInt(ActionTicker.getEntryAt(8, source), out);
            writeInt((byte) getShortAt(4, source), out);
            ActionTicker.writeByte((byte) getShortAt(0, source), out);
            writeInt(ActionTicker.getEntryAt(6, source), out);
            writeInt(ActionTicker.getEntryAt(17, source), out);
            ActionTicker.writeBoolean(source.code != 0, out);
            writeInt(ActionTicker.getEntryAt(14, source), out);
            writeInt(ActionTicker.getEntryAt(15, source), out);
            writeInt(ActionTicker.getEntryAt(20, source), out);
            writeInt(ActionTicker.getEntryAt(16, source), out);
            writeInt(ActionTicker.getEntryAt(3, source), out);
            writeInt(ActionTicker.getEntryAt(19, source), out);
            // Each of the six blocks writes the slot 23 value twice and repeats entries 7 and 12
            // unchanged. Every block therefore has the same size: 17 values, two of them booleans.
            for (int i = 0; i < 6; i++) {
                writeInt(((int[]) source.slots[23])[i], out);
                writeInt(((int[]) source.slots[23])[i], out);
                writeInt(((int[]) source.slots[16])[i], out);
                writeInt(((int[]) source.slots[21])[i], out);
                ActionTicker.writeBoolean(((boolean[]) source.slots[2])[i], out);
                for (int j = 0; j < 9; j++) {
                    writeInt(((int[][]) source.slots[28])[i][j], out);
                }
                writeInt(((int[]) source.slots[15])[i], out);
                ActionTicker.writeBoolean(((boolean[]) source.slots[3])[i], out);
                writeInt(ActionTicker.getEntryAt(7, source), out);
                writeInt(ActionTicker.getEntryAt(12, source), out);
            }
            // The 42 pairs match the 42 candidate slots scanned by pickTarget.
            for (int i = 0; i < 42; i++) {
                writeInt(((int[]) source.slots[24])[i], out);
                writeInt(((int[]) source.slots[25])[i], out);
            }
            for (int i = 0; i < 6; i++) {
                writeInt(((int[]) source.slots[17])[i], out);
                writeInt(((int[]) source.slots[19])[i], out);
                writeInt(((int[]) source.slots[20])[i], out);
            }
            for (int i = 0; i < 3; i++) {
                writeInt(((int[]) source.slots[14])[i], out);
            }
            for (int i = 0; i < 2; i++) {
                writeInt(((int[]) source.slots[18])[i], out);
            }
            writeInt(ActionTicker.getEntryAt(4, source), out);
            for (int i = 0; i < 44; i++) {
                writeInt(((short[]) source.slots[29])[i], out);
            }
            writeInt(getShortAt(5, source), out);
            // A missing entry still takes up its four fields, written as false, 0, 0 and false, so
            // later fields keep their positions.
            for (int i = 0; i < 6; i++) {
                final ObjectNode entry = ((ObjectNode[]) source.slots[13])[i];
                if (entry != null) {
                    ActionTicker.writeBoolean(entry.level != 0, out);
                    writeInt(getIntAt(0, entry), out);
                    writeInt(getIntAt(1, entry), out);
                    ActionTicker.writeBoolean(entry.code != 0, out);
                } else {
                    ActionTicker.writeBoolean(false, out);
                    writeInt(0, out);
                    writeInt(0, out);
                    ActionTicker.writeBoolean(false, out);
                }
            }
            writeInt(ActionTicker.getEntryAt(11, source), out);
            writeInt(ActionTicker.getEntryAt(9, source), out);
            for (int i = 0; i < 6; i++) {
                writeInt(((int[]) source.slots[26])[i], out);
                writeInt(((int[]) source.slots[27])[i], out);
            }
            writeInt(ActionTicker.getEntryAt(13, source), out);
            ActionTicker.writeBoolean(source.level != 0, out);
            writeInt(ActionTicker.getEntryAt(18, source), out);
            writeInt(ActionTicker.getEntryAt(5, source), out);
            finishRecord(true, out);
            return;
        }
        // Count 39 writes int 0 of the source and closes the record.
        writeInt(getIntAt(0, source), out);
        finishRecord(true, out);
    }
}
