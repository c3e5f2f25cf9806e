import java.util.Vector;

public final class Actions {

    public static void foldBranch(VmState state) {
        VmState effect = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        byte type = ActionHandler.getByteSlot4(effect);
        VmState sprite = ActionHandler.getLinkedState(effect);
        if (type == 11) {
            updateTracks(false, true, state);
            return;
        }
        if (type == 12 || type == 10) {
            setIntAt(7, ActionHandler.getIntValue(effect), state);
            GameObject w = (GameObject) setupLevel(355, sprite);
            setFrameData(new Buffer(getIntAt(7, state), 0), w);
            ActionHandler.setSelected2(true, (GameObject) setupLevel(5, sprite));
            w = (GameObject) setupLevel(353, sprite);
            byte index = getByteA(effect);
            setFrameData(new Buffer(((int[]) effect.slots[22])[index], 0), w);
            ActionHandler.setSelected2(true, w);
            return;
        }
        if (type == 44) {
            if (getIntAt(9, state) == 0) {
                if (effect.step != 0) {
                    if (getByteC(effect).state == 0) {
                        if (((byte[]) effect.slots[10])[(byte) ActionHandler.getShortAt(2, effect)] == 0) {
                            ((byte[]) effect.slots[10])[(byte) ActionHandler.getShortAt(2, effect)] = 1;
                        }
                    }
                    // Reshuffle once the draw order is exhausted
                    boolean reshuffle = false;
                    // The draw position is int 4. At 44 or beyond the order is spent. Below that,
                    // a 0 in the next order entry also forces a reshuffle. Position 43 skips the
                    // look-ahead so index 44 is never read.
                    if (getIntAt(4, effect) >= 44) {
                        reshuffle = true;
                    } else {
                        if (getIntAt(4, effect) != 43) {
                            if (((short[]) effect.slots[37])[getIntAt(4, effect) + 1] == 0) {
                                reshuffle = true;
                            }
                        }
                    }
                    if (reshuffle) {
                        ActionHandler.shuffleDeck(effect);
                    }
                    short[] order = (short[]) effect.slots[37];
                    // The position is read only after the shuffle call, so any change it made to
                    // slot 37 or int 4 is used for this draw.
                    int i = getIntAt(4, effect);
                    setIntAt(4, i + 1, effect);
                    ActionHandler.setShortAt(8, order[i], effect);
                    adjustAt(ActionHandler.getShortAt(8, effect), effect);
                    // Short 8 is read again after adjustAt rather than reusing order[i], so int 16
                    // gets the adjusted value.
                    int value = ActionHandler.getShortAt(8, effect);
                    setIntAt(16, value, effect);
                    // Clearing step means the next pass through this branch skips the draw until
                    // step is set nonzero again.
                    effect.step = 0;
                }
                effect.baseIndex = 1;
                // Int 9 = 1 makes types 44 and 45 act once. Later calls return until int 9 is
                // cleared.
                setIntAt(9, 1, state);
                ActionHandler.dispatchAction((byte) 0, ActionHandler.getTarget(effect).slots);
                ActionHandler.setSlot6Byte((byte) 1, effect);
                ActionHandler.setSelected2(true, (GameObject) setupLevel(5, sprite));
                GameObject w = (GameObject) setupLevel(353, sprite);
                byte index = getByteA(effect);
                setFrameData(new Buffer(((int[]) effect.slots[22])[index], 0), w);
                ActionHandler.centerSprite(state);
                setIntAt(8, 0, state);
                updateTracks(true, false, state);
                return;
            }
            return;
        }
        if (type != 45) {
            return;
        }
        if (getIntAt(9, state) == 0) {
            effect.baseIndex = 1;
            setIntAt(9, 1, state);
            ActionHandler.setSelected2(true, (GameObject) setupLevel(5, sprite));
            GameObject w = (GameObject) setupLevel(353, sprite);
            byte index = getByteA(effect);
            setFrameData(new Buffer(((int[]) effect.slots[22])[index], 0), w);
            ActionHandler.setSelected2(true, w);
            ActionHandler.centerSprite(state);
            setIntAt(8, 0, state);
            updateTracks(true, false, state);
        }
    }

    /**
     * This recurses by flags. 16, 4 and 100 follow slot 4; 26 follows slot 0; 73 and 20 follow
     * slot 1. 101 needs all of slots 13 to 19. 105 is the leaf test on state 6. Any null required
     * child gives false.
     */
    public static boolean isResolved(VmState state) {
        byte flags = state.flags;
        if (flags != 16 && flags != 4) {
            if (flags != 26) {
                if (flags != 97) {
                    if (flags != 101) {
                        if (flags != 73) {
                            if (flags != 105) {
                                if (flags != 20) {
                                    if (flags != 100) {
                                        if (flags == 41) {
                                            VmState child = (VmState) state.slots[4];
                                            if ((child != null) && isResolved(child) && ActionHandler.hasActiveChild((VmState) ((VmState) ActionHandler.getPlayerSprite().view.slots[11]).slots[1])) {
                                                return true;
                                            }
                                            return false;
                                        }
                                        // A missing slot 8 counts as resolved. Only a present,
                                        // unresolved slot 8 blocks this default case.
                                        boolean extraResolved = true;
                                        if (((VmState) state.slots[8]) != null && !isResolved((VmState) state.slots[8])) {
                                            extraResolved = false;
                                        }
                                        VmState child = (VmState) state.slots[4];
                                        if (child != null) {
                                            if (isResolved(child)) {
                                                if (ActionHandler.hasActiveChild((VmState) ((VmState) ActionHandler.getPlayerSprite().view.slots[11]).slots[1]) && extraResolved) {
                                                    return true;
                                                }
                                            }
                                        }
                                        return false;
                                    }
                                    VmState child = (VmState) state.slots[4];
                                    if (child != null && isResolved(child)) {
                                        return true;
                                    }
                                    return false;
                                }
                                VmState child = (VmState) state.slots[1];
                                if (child != null && isResolved(child)) {
                                    return true;
                                }
                                return false;
                            }
                            // Only the low byte of state is compared, so a state of 262 also
                            // counts as 6.
                            if ((byte) state.state == 6) {
                                return true;
                            }
                            return false;
                        }
                        VmState child = (VmState) state.slots[1];
                        if (child != null && isResolved(child)) {
                            return true;
                        }
                        return false;
                    }
                    boolean allResolved = false;
                    if (((VmState) state.slots[18]) != null && isResolved((VmState) state.slots[18])) {
                        if (((VmState) state.slots[17]) != null && isResolved((VmState) state.slots[17])) {
                            if (((VmState) state.slots[15]) != null && isResolved((VmState) state.slots[15])) {
                                if (((VmState) state.slots[13]) != null && isResolved((VmState) state.slots[13])) {
                                    if (((VmState) state.slots[14]) != null && isResolved((VmState) state.slots[14])) {
                                        if (((VmState) state.slots[19]) != null && isResolved((VmState) state.slots[19])) {
                                            if (((VmState) state.slots[16]) != null) {
                                                if (isResolved((VmState) state.slots[16])) {
                                                    allResolved = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return allResolved;
                }
                VmState child = (VmState) state.slots[4];
                if (child == null || !isResolved(child)) {
                    return false;
                }
                // The resolution of slot 4 is not enough here. The player's active entry must also
                // hold a resolved slot 1.
                VmState active = (VmState) ((VmState) ActionHandler.getPlayerSprite().view.slots[11]).slots[1];
                if ((VmState) active.slots[1] != null && isResolved((VmState) active.slots[1])) {
                    return true;
                }
                return false;
            }
            VmState child = (VmState) state.slots[0];
            if (child != null && isResolved(child)) {
                return true;
            }
            return false;
        }
        VmState child = (VmState) state.slots[4];
        if (child != null && isResolved(child)) {
            return true;
        }
        return false;
    }

    private static void rewriteOperand(int value, VmState state) {
        byte flags = state.flags;
        if (flags != 14) {
            if (flags != 23) {
                if (flags != 13) {
                    if (flags != 83) {
                        if (flags != 2) {
                            if (flags != 104) {
                                state.state = 1;
                                return;
                            }
                            state.state = 1;
                            // Besides setting its own state, flags 104 forwards a zero operand to
                            // the state in the player's view slot 9.
                            rewriteOperand(0, (VmState) ActionHandler.getPlayerSprite().view.slots[9]);
                            return;
                        }
                        int length = ActionHandler.getLengthField(state);
                        GameObject player = ActionHandler.getPlayerSprite();
                        VmState target = (VmState) player.view.slots[12];
                        if (length == 10) {
                            // The product list is reloaded only for values 0 to 3, and only when
                            // they differ from the current int 4.
                            if((value == 0 || value == 1 || value == 2 || value == 3) && ActionHandler.getIntAt(4, target) != value) {
                                loadProductList(value, target);
                            }
                        } else if (length == 11) {
                            if(value == 0 || value == 1 || value == 2) {
                                setIntAtZero(0, value, target);
                            }
                        } else if (length == 12) {
                            if(value == 0 || value== 1|| value == 2) {
                                setIntAtZero(1, value, target);
                            }
                        } else if (length == 13) {
                            // Value is clamped to 0 through int 5. With int 5 = 8, 12 becomes 8
                            // and -3 becomes 0.
                            if (value < 0) {
                                setIntAtZero(2, 0, target);
                            } else if (value > ActionHandler.getIntAt(5, target)) {
                                setIntAtZero(2, ActionHandler.getIntAt(5, target), target);
                            } else {
                                setIntAtZero(2, value, target);
                            }
                            step(target);
                        } else if (length == 14) {
                            // Rotate the buffers one position towards the front
                            int count = ActionHandler.getIntAt(2, target) - 1;
                            // Each swap carries the front buffer one place back, so it ends at
                            // index count and the rest move up by one. With int 2 = 3, [A, B, C]
                            // becomes [B, A, C] and then [B, C, A]. An int 2 of 0 or 1 leaves the
                            // array unchanged.
                            for(int i = 0; i < count; ++i) {
                                Buffer tmp = ((Buffer[])target.slots[2])[i];
                                ((Buffer[])target.slots[2])[i] = ((Buffer[])target.slots[2])[i + 1];
                                ((Buffer[])target.slots[2])[i + 1] = tmp;
                            }
                        }
                        // Menu action -100 runs after every length, including lengths that match
                        // no branch.
                        ActionHandler.handleMenuAction(-100, (VmState) player.view.slots[4]);
                        return;
                    }
                    ActionHandler.handleMenuAction(value, (VmState) ActionHandler.getPlayerSprite().view.slots[4]);
                    return;
                }
                state.state = 1;
                setIntAtZero(1, value, state);
                step(state);
                ActionHandler.addToList((GameObject) state.slots[1], ActionHandler.getPlayerSprite().sibling);
                return;
            }
            GameObject player = ActionHandler.getPlayerSprite();
            ActionHandler.getChildAt(0, (VmState) ((VmState) player.view.slots[3]).slots[0]).state = 1;
            new VmState(88);
            System.currentTimeMillis();
            ActionHandler.restartPlayback(player);
            return;
        }
        GameObject player = ActionHandler.getPlayerSprite();
        // Only values below 5 pick a table entry; larger ones do nothing.
        if (value < 5) {
            setFlagShort(((short[])((VmState) player.view.slots[10]).slots[0])[value]);
            ActionHandler.handleMenuAction(-99, (VmState) player.view.slots[4]);
        }
    }

    public static VmState compileInvoke(int idx, short code, int n, VmState parent) {
        int[] children = new int[5];
        int count = ActionHandler.getSubstateList(idx, children, parent);
        VmState existing = ActionHandler.getStateAt(idx, parent);
        VmState result = existing;
        boolean found = existing == null || !hasContent(existing) ? false : true;
        VmState node;
        if (!found) {
            VmState owner = (VmState) parent.slots[0];
            // 1073709056 is 0x3FFF8000 and 32767 is 0x7FFF. The masks split idx into a field from
            // bit 15 up and a low slot number, and the sign bit is tested on its own.
            int base = extractBits(idx, 1073709056, 15);
            int bits = 0;
            if ((idx & 0x80000000) != 0) {
                bits = ActionHandler.indexOfKey(code, (VmState) ActionHandler.getPlayerSprite().view.slots[10]);
            }

            VmState created = new VmState(105);
            created.slots[1] = owner;
            created.step = (short)(base + bits);

            node = created;
            setIntAtZero(5, count, created);
            created.slots[3] = new VmState[ActionHandler.getIntAt(5, created)];
        } else {
            node = (VmState) existing.slots[1];
        }

        // Count the children that carry the 0x4000 flag
        int flagged = 0;
        int i = 0;
        while (i < count) {
            // Children are compiled depth first, before this node is loaded, so their entries and
            // flags exist when the count is used.
            VmState child = compileInvoke(children[i], code, n, parent);
            // A reused node keeps its child links; only a fresh node gets them filled in.
            if (!found) {
                ((VmState[]) node.slots[3])[i] = (VmState) child.slots[1];
            }

            int childFlags = ActionHandler.getIntAt(1, child);
            int bits;
            if ((childFlags & 0x4000) != 0) {
                bits = 1;
            } else {
                bits = 0;
            }
            if (bits != 0) {
                ++flagged;
            }

            ++i;
        }

        // Loading happens only for a node that is neither resolved nor valued. If parent.state is
        // 0 the node is queued on the global vector; otherwise it is read now. Either way state is
        // set to 1 first.
        if(!isResolved(node) && !hasValue(node)) {
            boolean async = parent.state == 0;
            if(ActionHandler.gcEnabled) {
                Runtime.getRuntime().gc();
            }
            if(async) {
                Vector vector = (Vector) ActionHandler.globalState.slots[6];
                node.state = 1;
                vector.addElement(node);
            } else {
                node.state = 1;
                readObjectGraph(node);
            }
        }

        if(!found) {
            int slot = extractBits(idx, 32767, 0);
            VmState entry = ((VmState[])parent.slots[1])[slot];
            // Entries in parent slot 1 are made on first use with flags 20. For flags 20,
            // isResolved follows slot 1, which is set to the node just below.
            if(entry == null) {
                VmState created = new VmState(20);
                entry = created;
                ((VmState[])parent.slots[1])[slot] = created;
            }

            VmState target = entry;
            entry.slots[1] = node;
            setIntAtZero(0, idx, entry);
            setStatus(code, entry);
            if((idx & 0x80000000) != 0) {
                setIntAtZero(1, ActionHandler.getIntAt(1, target) | 0x4000, target);
            }

            result = entry;
        }

        // 16383 is 0x3FFF, the bits below the 0x4000 flag, so this update works under that flag
        // bit.
        setIntAtZero(1, ActionHandler.computeOffset(ActionHandler.getIntAt(1, result), 1, 16383, 0), result);

        // One flagged child flags this entry too, so a sign-bit index marks every entry above it.
        if(flagged > 0) {
            setIntAtZero(1, ActionHandler.getIntAt(1, result) | 0x4000, result);
        }

        return result;
    }

    private static void initEntry(VmState state, GameObject entry) {
        switch(entry.kind) {
            case 0: {
                entry.tile = null;
                ActionHandler.initEntry(state, entry);
                entry.effect = (Frame) readValue(((byte)37), true, false, state);
                entry.score = readInt(state);
                setFrameIndex(entry.score, entry);
                return;
            }
            case 1: {
                ActionHandler.initEntry(state, entry);
                return;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 14:
            case 15: {
                readWidget(state, entry);
                return;
            }
            case 6: {
                readShape(state, entry);
                return;
            }
            case 8: {
                readShape(state, entry);
                entry.buffer = null;
                entry.buffer = (Buffer) readValue(((byte)35), false, false, state);
                entry.score = toFrameIndex(entry.buffer.value);
                entry.sequence = (Sequence) readValue(((byte)36), false, false, state);
                entry.phase = ActionHandler.readByteValue(state);
                // The value is dropped, but the read is still needed so the fields after it line
                // up. Every case must read in stream order.
                getShortS(state);
                entry.enabled = ActionHandler.readFlag(state);
                ActionHandler.refreshEntry(entry);
                return;
            }
            case 9: {
                readWidget(state, entry);
                entry.parentObject = (GameObject) readValue(((byte)-58), true, false, state);
                entry.hidden = ActionHandler.readFlag(state);
                entry.phase = ActionHandler.readByteValue(state);
                entry.depth = getShortS(state);
                return;
            }
            case 10: {
                readChildren(state, entry);
                short size = getShortS(state);
                entry.slots = ActionHandler.readShortArray(size, state);
                // Items hold half the shorts, rounded down. Ten shorts give five items.
                int half = size / 2;
                entry.items.setSize(half);
                return;
            }
            case 11: {
                ActionHandler.alignToItem(state, entry);
                return;
            }
            case 12: {
                ActionHandler.alignToItem(state, entry);
                int index = readInt(state);
                entry.phase = ActionHandler.readByteValue(state);
                // A negative index means no sprite bits are set.
                if(index >= 0) {
                    ActionHandler.setSpriteBits(index, false, entry);
                }
                return;
            }
            case 13: {
                ActionHandler.initComponent(state, entry);
                entry.slots = ((short[])readValue(((byte)89), false, false, state));
                return;
            }
            case 16: {
                readShape(state, entry);
                entry.visible = ActionHandler.readFlag(state);
                // Three colour channels, one byte each
                short[] values = entry.slots;
                // Masking keeps each channel in 0 to 255, so byte -1 is stored as 255.
                values[0] = (short) (ActionHandler.readByteValue(state) & 0xff);
                values[1] = (short) (ActionHandler.readByteValue(state) & 0xff);
                values[2] = (short) (ActionHandler.readByteValue(state) & 0xff);
                return;
            }
            case 17: {
                readChildren(state, entry);
                return;
            }
            default: {
                ActionHandler.initComponent(state, entry);
                return;
            }
        }
    }

    public static boolean updateStates(boolean advance, boolean ch, VmState state) {
        int i;
        int skip = 0;
        boolean ret = false;
        VmState effect = (VmState)ActionHandler.getPlayerSprite().view.slots[6];
        VmState child = getLinkedChild(effect);
        int firstCount = ActionHandler.getSlot1Value(effect);
        int secondCount = ActionHandler.getSlot20Value(effect);
        for(i = 0; i < 5; ++i) {
            int track;
            int limit;
            GameObject icon;
            GameObject anim;
            GameObject marker;
            // Tracks 0 to 2 use firstCount and levels 246, 266 and 261 onward. Tracks 3 and 4
            // become 0 and 1 and use secondCount with levels 249, 264 and 259 onward.
            if(i < 3) {
                track = i;
                limit = firstCount;
                icon = (GameObject) setupLevel(246 + i, child);
                anim = (GameObject) setupLevel(266 + i, child);
                marker = (GameObject) setupLevel(261 + i, child);
            }
            else {
                track = i - 3;
                limit = secondCount;
                icon = (GameObject) setupLevel(249 + track, child);
                anim = (GameObject) setupLevel(264 + track, child);
                marker = (GameObject) setupLevel(259 + track, child);
            }
            // Slot 6 holds one state per track: -1 hidden, 0 pending, 1 shown, 2 animating, 3
            // blinking. A ch call moves -1 and 1 back to 0. A non-ch call settles each 0 by
            // whether its track is below the limit.
            if(((int[])state.slots[6])[i] == -1 && ch) {
                ((int[])state.slots[6])[i] = 0;
            }
            else if(((int[])state.slots[6])[i] == 0 && !ch) {
                if(track < limit) {
                    ActionHandler.setSelected2(true, icon);
                    ((int[])state.slots[6])[i] = 1;
                }
                else {
                    ActionHandler.setSelected2(false, icon);
                    ((int[])state.slots[6])[i] = -1;
                }
            }
            else if(((int[])state.slots[6])[i] == 1) {
                if(advance) {
                    ((int[])state.slots[6])[i] = 2;
                }
                else if(ch) {
                    ((int[])state.slots[6])[i] = 0;
                }
            }
            else if(((int[])state.slots[6])[i] == 2) {
                // Marker score works as a phase: 0 starts the animation and sets it to 1. The
                // state then waits for the icon frame to reach 9.
                if(marker.score == 0) {
                    setFrameIndex(0, icon);
                    int score = anim.score;
                    anim.above = icon;
                    anim.score = score;
                    anim.effect_unused = 0;
                    anim.mode = 0;
                    ActionHandler.setFlagValue(anim);
                    marker.visible = false;
                    marker.score = 1;
                }
                else if(icon.score >= 9) {
                    marker.visible = true;
                    marker.score = 0;
                    if(track < limit) {
                        ((int[])state.slots[6])[i] = 1;
                    }
                    else {
                        ((int []) state.slots[6])[i] = 3;
                    }
                }

                ret = true;
            }
            else if(((int[])state.slots[6])[i] == 3) {
                // Blink: toggle on odd counter values
                skip = 1;
                boolean enable = true;
                // Int 8 is shared by all blinking tracks. The icon shows on 1, 3 and 5 and hides
                // on 0, 2, 4 and 6. The track is hidden once the counter reads 6.
                if(getIntAt(8, state) % 2 == 0) {
                    enable = false;
                }

                if(enable) {
                    ActionHandler.setSelected2(true, icon);
                }
                else {
                    ActionHandler.setSelected2(enable, icon);
                }

                if(getIntAt(8, state) == 6) {
                    ((int[])state.slots[6])[i] = -1;
                }
                ret = true;
            }
        }

        // The counter moves once per call, and only while some track blinks. It counts 0 to 6 and
        // then wraps to 0. The check at 6 runs before this step, so the last frame is seen.
        if(skip != 0) {
            if(getIntAt(8, state) == 6) {
                setIntAt(8, 0, state);
            }
            else {
                setIntAt(8, getIntAt(8, state) + 1, state);
            }
        }

        // True while any track animates or blinks.
        return ret;
    }

    public static void adjustJump(boolean force, VmState state) {
        // Thresholds come from short 14 and short 22. With short 14 = 40 and short 22 = 4:
        // negTwice -8, negOne -4, quarter 10, threeQuarter 30, fullPlusOne 44, fullPlusTwo 48.
        int negTwice = -2 * ActionHandler.getShortAt(22, state);
        int negOne = -ActionHandler.getShortAt(22, state);
        int quarter = ActionHandler.getShortAt(14, state) / 4;
        int threeQuarter = 3 * ActionHandler.getShortAt(14, state) / 4;
        short full = ActionHandler.getShortAt(14, state);
        int fullPlusOne = ActionHandler.getShortAt(14, state) + ActionHandler.getShortAt(22, state);
        int fullPlusTwo = ActionHandler.getShortAt(14, state) + 2 * ActionHandler.getShortAt(22, state);
        // Direction follows the sign of short 7 when short 0 is set, and the sign of int 4
        // otherwise. Zero leaves both range checks idle.
        int direction = 0;
        if(ActionHandler.getShortAt(0, state) != 0) {
            if(ActionHandler.getShortAt(0, state) != 0 && ActionHandler.getShortAt(7, state) > 0) {
                direction = 1;
            }
            else if(ActionHandler.getShortAt(0, state) != 0 && ActionHandler.getShortAt(7, state) < 0) {
                direction = -1;
            }
        }
        else if(getIntAt(4, state) > 0) {
            direction = 1;
        }
        else if(getIntAt(4, state) < 0) {
            direction = -1;
        }
        // The forced path ignores direction. Below negOne it steps and resets; otherwise it resets
        // only when int 0 is nonzero.
        if(force) {
            if(ActionHandler.getShortAt(3, state) < negOne) {
                moveOneStep(state);
                resetPlayerState(false, state);
                ActionHandler.applyStyle(state);
                return;
            }

            if(getIntAt(0, state) != 0) {
                resetPlayerState(false, state);
                ActionHandler.applyStyle(state);
            }
            return;
        }

        if(direction == 1 && ActionHandler.getShortAt(3, state) < fullPlusTwo && ActionHandler.getShortAt(3, state) < fullPlusOne) {
            if(ActionHandler.getShortAt(3, state) < full) {
                if(ActionHandler.getShortAt(3, state) < threeQuarter) {
                    if(ActionHandler.getShortAt(3, state) < quarter) {
                        if(ActionHandler.getShortAt(3, state) < 0) {
                            if(ActionHandler.getShortAt(3, state) < negOne) {
                                stepTowardTarget(state);
                            }
                            else if(getIntAt(0, state) == 0) {
                                moveOneStep(state);
                            }
                        }
                    }
                    else if(getIntAt(0, state) == 0 && ActionHandler.getShortAt(2, state) != 0) {
                        ActionHandler.applyStyle(state);
                    }
                }
            }
            else if(getIntAt(0, state) == 1 && ActionHandler.getShortAt(2, state) == 0) {
                resetPlayerState(false, state);
            }
            else if(getIntAt(13, state) != getIntAt(0, state)) {
                resetPlayerState(true, state);
            }
        }

        if(direction == -1 && ActionHandler.getShortAt(3, state) > negTwice && ActionHandler.getShortAt(3, state) > negOne) {
            if(ActionHandler.getShortAt(3, state) > 0) {
                if(ActionHandler.getShortAt(3, state) > quarter) {
                    if(ActionHandler.getShortAt(3, state) > threeQuarter) {
                        if(ActionHandler.getShortAt(3, state) > full) {
                            if(ActionHandler.getShortAt(3, state) > fullPlusOne) {
                                stepTowardTarget(state);
                                return;
                            }
                            if(getIntAt(0, state) == 0) {
                                moveOneStep(state);
                                return;
                            }
                        }
                    }
                    else if(getIntAt(0, state) == 0 && ActionHandler.getShortAt(2, state) != 0) {
                        ActionHandler.applyStyle(state);
                        return;
                    }
                }
            }
            else {
                if(getIntAt(0, state) == -1 && ActionHandler.getShortAt(2, state) == 0) {
                    resetPlayerState(false, state);
                    return;
                }
                if(getIntAt(13, state) != getIntAt(0, state)) {
                    resetPlayerState(true, state);
                }
            }
        }
    }

    public static void reset(VmState state) {
        ActionHandler.setShortAt(5, ((short)0), state);
        ActionHandler.setShortAt(4, ((short)0), state);
        ActionHandler.setShortAt(2, ((short)0), state);
        setIntAt(2, -1, state);
        setIntAt(8, -1, state);
        setIntAt(6, -1, state);
        setIntAt(22, -1, state);
        state.step = 0;
        setIntAt(19, 0, state);
        setIntAt(20, 0, state);
        setIntAt(25, 0, state);
        setIntAt(21, -1, state);
        setIntAt(3, -1, state);
        setIntAt(24, 0, state);
        // The loops assume slots 4, 9, 22, 23, 24, 28, 29, 30, 34 and 35 hold at least 6 entries,
        // slot 36 at least 6 by 9, and slots 31 to 33 at least 42.
        for(int i = 0; i < 6; ++i) {
            ((int[])state.slots[30])[i] = 0;
            ((int[])state.slots[23])[i] = 0;
            ((int[])state.slots[28])[i] = 0;
            ((boolean[])state.slots[4])[i] = false;
            for(int j = 0; j < 9; ++j) {
                ((int[][])state.slots[36])[i][j] = 0;
            }

            ((int[])state.slots[22])[i] = 0;
            ((boolean[])state.slots[9])[i] = false;
            setIntAt(7, 0, state);
            setIntAt(17, 0, state);
        }

        for(int i = 0; i < 2; ++i) {
            // isGEnabled picks between all flags false with byte 0, and all flags true with byte
            // 2, for both entries.
            if(isGEnabled(state)) {
                ((boolean[])state.slots[8])[i] = false;
                ((byte[])state.slots[10])[i] = 0;
                ((boolean[])state.slots[3])[i] = false;
                ((boolean[])state.slots[2])[i] = false;
                ((boolean[])state.slots[7])[i] = false;
                ((boolean[])state.slots[5])[i] = false;
                ((boolean[])state.slots[6])[i] = false;
            }
            else {
                ((boolean[]) state.slots[8])[i] = true;
                ((byte[]) state.slots[10])[i] = 2;
                ((boolean[]) state.slots[3])[i] = true;
                ((boolean[]) state.slots[2])[i] = true;
                ((boolean[]) state.slots[7])[i] = true;
                ((boolean[]) state.slots[5])[i] = true;
                ((boolean[]) state.slots[6])[i] = true;
            }
        }

        for(int i = 0; i < 42; ++i) {
            ((int[]) state.slots[31])[i] = -1;
            ((int[])state.slots[33])[i] = 0;
            ((int[])state.slots[32])[i] = -1;
        }

        state.baseIndex = 0;
        for(int i = 0; i < 6; ++i) {
            ((int[])state.slots[24])[i] = -1;
        }

        resetSlots(state);
        for(int i = 0; i < 6; ++i) {
            ((int[])state.slots[34])[i] = 0;
            ((int[])state.slots[35])[i] = 0;
            ((int[])state.slots[29])[i] = -1;
        }

        // Int 23 is cleared last, so it ends at 0 whatever resetSlots wrote.
        setIntAt(23, 0, state);
    }
}
