import javax.microedition.media.Player;

public final class Actions {

    /**
     * Reserves one of four shared player slots for the sound in ctx.slots[0], then starts it. A
     * sound in state 200 is prefetched into a slot first. It is started only once it reports 300,
     * ctx.step is 0 and the shared root is not active.
     */
    private static void startPlayback(VmState ctx) {
        VmState s = (VmState) ctx.slots[0];
        // The player is created here only while slots[2] is null. If createPlayer returns false,
        // no slot is reserved.
        if (ActionHandler.getPlayerState(s) == 200 && ((Player) s.slots[2] != null || createPlayer(s))) {
            VmState shared = getSharedBuffer();
            int selected = 1;
            int i = 0;
            // Repeats until a pass ends without a Throwable. The first pass may take a free slot.
            // After a Throwable, selected drops to 0, so later passes skip free slots and evict an
            // occupied one.
            while (i == 0) {
                ActionHandler.acquireLock();
                attempt: {
                    try {
                        // A player reporting 300 already holds a slot, so the pass ends here. This
                        // is also how the pass after a reservation ends, because break attempt
                        // skips i = 1.
                        if (((Player) s.slots[2]).getState() != 300) {
                            VmState slots = (VmState) shared.slots[0];
                            String name = (String) s.slots[1];
                            int useFree = selected;
                            int bestScore = Integer.MAX_VALUE;
                            int bestIndex = -1;
                            VmState[] audiomgr = (VmState[]) slots.slots[1];
                            // Released on every exit of the choose block: once on the free-slot
                            // and plain eviction paths, twice on the path that takes a second
                            // acquireLock.
                            ActionHandler.acquireLock();
                            int k = 0;
                            while (true) {
                                int target;
                                choose: {
                                    if (k < 4) {
                                        if (audiomgr[k] != null) {
                                            // A slot's int is the stamp it got when filled, so the
                                            // lowest score belongs to the slot filled longest ago.
                                            int score = ((int[]) slots.slots[2])[k];
                                            // slots holding the same sound are reused first
                                            int penalty;
                                            // Names are compared by reference. The penalty of
                                            // 1879048192 outweighs ordinary stamps, so a slot
                                            // already holding this name beats older slots.
                                            // Example: stamps 5 with another name and 9 with this
                                            // name score 1879048197 and 9, so the slot stamped 9
                                            // is chosen.
                                            if ((String) audiomgr[k].slots[1] == name) {
                                                penalty = 0;
                                            } else {
                                                penalty = 1879048192;
                                            }
                                            score = score + penalty;
                                            if (score < bestScore) {
                                                bestScore = score;
                                                bestIndex = k;
                                            }
                                            k = k + 1;
                                            continue;
                                        }
                                        // With useFree set, the first empty slot is taken at once;
                                        // otherwise empty slots are passed over.
                                        if (useFree == 0) {
                                            k = k + 1;
                                            continue;
                                        }
                                        decrementCounter();
                                        target = k;
                                    } else if (bestIndex != -1) {
                                        VmState old = audiomgr[bestIndex];
                                        for (int j = 0; j < 1; j++) {
                                            VmState playingSounds = ((Slot[]) getSharedBuffer().slots[1])[j].body;
                                            Slot playingPlayer = (Slot) playingSounds.slots[1];
                                            // If the evicted player is the one the shared buffer's
                                            // first entry points to, it is detached and
                                            // deallocated instead of closed. Any Throwable from
                                            // that is ignored.
                                            if (playingPlayer.tail == old) {
                                                ActionHandler.acquireLock();
                                                try {
                                                    ActionHandler.removeFromSlots(old, (VmState) getSharedBuffer().slots[0]);
                                                    ((Player) old.slots[2]).deallocate();
                                                } catch (Throwable e) {
                                                }
                                                decrementCounter();
                                                decrementCounter();
                                                target = bestIndex;
                                                break choose;
                                            }
                                        }
                                        // Flags value 63 selects closeStream; any other value
                                        // closes the player.
                                        if (old.flags != 63) {
                                            ActionHandler.closePlayer(old);
                                        } else {
                                            ActionHandler.closeStream(old);
                                        }
                                        decrementCounter();
                                        target = bestIndex;
                                    } else {
                                        // Nothing to evict and no free slot taken, so target stays
                                        // -1 and the reservation is given up.
                                        decrementCounter();
                                        target = bestIndex;
                                    }
                                }
                                if (target == -1) {
                                    break;
                                }
                                ((Player) s.slots[2]).prefetch();
                                slots = (VmState) shared.slots[0];
                                ActionHandler.acquireLock();
                                ((VmState[]) slots.slots[1])[target] = s;
                                int[] values = (int[]) slots.slots[2];
                                // The counter at int 0 is post-incremented, so each filled slot
                                // gets a fresh, larger stamp. Example: counter 7 stamps the slot 7
                                // and becomes 8.
                                int value = ActionHandler.getIntAt(0, slots);
                                setIntAtZero(0, value + 1, slots);
                                values[target] = value;
                                decrementCounter();
                                break attempt;
                            }
                        }
                        i = 1;
                    } catch (Throwable e) {
                        selected = 0;
                    }
                }
                decrementCounter();
            }
        }
        ActionHandler.acquireLock();
        try {
            // Any Throwable from setting the volume or starting is swallowed.
            if (ActionHandler.getPlayerState(s) == 300 && ctx.step == 0 && !isRootActive(getSharedBuffer())) {
                ActionHandler.setVolume(ctx);
                if (ctx.maxLimit != 0) {
                    ctx.maxLimit = 0;
                }
                ((Player) s.slots[2]).start();
            }
        } catch (Throwable e) {
        }
        decrementCounter();
    }

    /**
     * Moves to the next entry of slots[20] with a nonzero step and prepares the camera and pose
     * for it.
     */
    public static void advanceState(VmState gc2) {
        VmState gc = (VmState) gc2.slots[11];
        setIntAtZero(2, -1, gc);
        setIntAtZero(3, -1, gc);
        ActionHandler.setActive(false, gc2);
        // step to the next active entry, wrapping around
        while (true) {
            // The index is stored as a short but read as a byte. At least one of the first
            // getShortAt(7) entries must have a nonzero step, or this loop never ends.
            ActionHandler.setShortAt(2, (byte) ((byte) ActionHandler.getShortAt(2, gc2) + 1), gc2);
            // Example: with 3 entries and index 2, the increment gives 3, which is past 2, so the
            // index wraps to 0.
            if ((byte) ActionHandler.getShortAt(2, gc2) > (byte) ActionHandler.getShortAt(7, gc2) - 1) {
                ActionHandler.setShortAt(2, (short) 0, gc2);
            }
            if (((VmState[]) gc2.slots[20])[(byte) ActionHandler.getShortAt(2, gc2)].step != 0) {
                break;
            }
        }
        VmState cursor = ((VmState[]) gc2.slots[20])[(byte) ActionHandler.getShortAt(2, gc2)];
        if (cursor.state != 0) {
            if (getIntAt(9, gc2) == 2) {
                ((VmState) gc2.slots[11]).state = 1;
            } else {
                ((VmState) gc2.slots[11]).state = 0;
            }
            VmState gc3 = (VmState) gc2.slots[11];
            VmState camera = ((GameObject) gc2.slots[12]).camera;
            ActionHandler.playPhase(camera, 6, (byte) ActionHandler.getShortAt(2, gc2), ActionHandler.getIntAt(0, cursor), gc3);
        }
        gc2.step = 0;
        setFrameIndexNone(((GameObject) gc2.slots[12]).manager);
        VmState manager = ((GameObject) gc2.slots[12]).manager;
        ActionHandler.setupPose(manager);
        ActionHandler.setSlotVisibility((byte) ActionHandler.getShortAt(2, gc2), manager);
        // Applies only to entries with state 0 when short 4 is neither 4 nor 6. A findBestSlot
        // result of 0 or less leaves the camera unmarked.
        if ((byte) ActionHandler.getShortAt(4, gc2) != 4 && (byte) ActionHandler.getShortAt(4, gc2) != 6 && cursor.state == 0) {
            VmState camera2 = ((GameObject) gc2.slots[12]).camera;
            int target3 = ActionHandler.findBestSlot(camera2);
            if (target3 > 0) {
                ActionHandler.setMarkedFlag(true, camera2);
                camera2.limit = 1;
                setFrameIndex(target3, camera2);
            }
        }
        ActionHandler.refreshStatus(gc2);
    }

    /**
     * Resumable reader driven by ctx.state. State 1 seeks, then moves to 2 or 3. State 3 reads the
     * header and moves to 4. State 4 reads every value and ends in 6. State 2 goes no further
     * here.
     */
    public static void readObjectGraph(VmState ctx) {
        VmState s = (VmState) ctx.slots[1];
        initTables(s);
        VmState root = (VmState) s.slots[1];
        if ((byte) ctx.state == 1) {
            seekStream(((int[]) s.slots[3])[ctx.step], root);
        }
        // The root stays in ctx.slots[2] only for the duration of this call.
        ctx.slots[2] = root;
        if ((byte) ctx.state == 1) {
            int target;
            if (ActionHandler.hasHandle(ctx)) {
                target = 2;
            } else {
                target = 3;
            }
            ctx.state = (short) target;
        }
        int count = 0;
        if ((byte) ctx.state == 3) {
            int i = 0;
            int cnt1 = readInt(ctx);
            while (i < cnt1) {
                getShortS(ctx);
                i = i + 1;
            }
            // count is local, so the state 4 loop reads values only when state 3 ran in the same
            // call.
            count = readInt(ctx);
            setIntAtZero(3, count, ctx);
            ctx.slots[4] = new Object[count];
            setIntAtZero(4, readInt(ctx), ctx);
            ctx.slots[5] = new Object[ActionHandler.getIntAt(4, ctx)];
            setIntAtZero(2, 0, ctx);
            setIntAtZero(0, 0, ctx);
            ctx.state = 4;
        }
        if ((byte) ctx.state == 4) {
            // int 0 holds the next index, so values fill positions 0 to count-1 in order.
            while (ActionHandler.getIntAt(0, ctx) < count) {
                ((Object[]) ctx.slots[4])[ActionHandler.getIntAt(0, ctx)] = readValue((byte) 0, true, true, ctx);
                setIntAtZero(0, ActionHandler.getIntAt(0, ctx) + 1, ctx);
            }
            setIntAtZero(1, 0, ctx);
            ctx.slots[5] = null;
            ctx.state = 6;
        }
        ctx.slots[2] = null;
        if (ActionHandler.ready) {
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Shifts parts to one side depending on which half of short 14 short 3 falls in. Ends with
     * short 2 set to 1 and int 0 cleared.
     */
    private static void resetPlayerState(boolean reverse, VmState s) {
        if (!reverse) {
            short rightShift = 0;
            int leftShift = 0;
            // Only one of the two shifts is nonzero. Example: short 14 of 240 and short 3 of 100
            // gives 100 < 120, so rightShift takes short 21 and leftShift stays 0.
            if (ActionHandler.getShortAt(3, s) < ActionHandler.getShortAt(14, s) / 2) {
                rightShift = ActionHandler.getShortAt(21, s);
            } else {
                leftShift = -ActionHandler.getShortAt(21, s);
            }
            int i = 0;
            while (i < 42) {
                int gap;
                // The listed indices always take the opposite shift from the rest. Whether short 2
                // is 0 decides which group gets which.
                if (i != 1 && i != 26 && i != 13 && i != 2 && i != 27 && i != 29 && i != 40 && i != 10
                        && i != 5 && i != 37 && i != 28 && i != 4 && i != 3 && i != 14 && i != 12 && i != 39
                        && i != 24) {
                    if (ActionHandler.getShortAt(2, s) == 0) {
                        gap = leftShift;
                    } else {
                        gap = rightShift;
                    }
                } else if (ActionHandler.getShortAt(2, s) == 0) {
                    gap = rightShift;
                } else {
                    gap = leftShift;
                }
                if (((VmState[]) s.slots[14])[i] != null) {
                    setOffset((short) gap, (short) 0, false, ((VmState[]) s.slots[14])[i]);
                }
                i = i + 1;
            }
        }
        if (ActionHandler.getShortAt(1, s) != 0) {
            VmState view = (VmState) ActionHandler.getSharedPlayerSprite().view.slots[6];
            byte kind = ActionHandler.getByteSlot4(view);
            // Kinds 36 and 34 arrange by the view's x index instead of int 1 of s.slots[12], and
            // with the first flag false.
            if (kind != 36 && kind != 34) {
                ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) s.slots[12]), true, true, s);
            } else {
                ActionHandler.arrangeSlots(getIndexX(view), false, true, s);
            }
        }
        int i2 = 0;
        while (i2 < 12) {
            if (((GameObject[]) s.slots[11])[i2] != null) {
                // Past the middle, the 12 objects move by minus short 21; otherwise by plus short
                // 21.
                if (ActionHandler.getShortAt(3, s) > ActionHandler.getShortAt(14, s) / 2) {
                    moveBy((short) -ActionHandler.getShortAt(21, s), (short) 0, ((GameObject[]) s.slots[11])[i2]);
                } else {
                    moveBy(ActionHandler.getShortAt(21, s), (short) 0, ((GameObject[]) s.slots[11])[i2]);
                }
            }
            i2 = i2 + 1;
        }
        // Example: int 13 of -3 becomes 3 when short 3 is past the middle, and 0 when it is before
        // it.
        if (getIntAt(13, s) < 0 && ActionHandler.getShortAt(3, s) > ActionHandler.getShortAt(14, s) / 2
                || getIntAt(13, s) > 0 && ActionHandler.getShortAt(3, s) < ActionHandler.getShortAt(14, s) / 2) {
            setIntAt(13, -getIntAt(13, s), s);
        } else {
            setIntAt(13, 0, s);
        }
        ActionHandler.setShortAt(2, (short) 1, s);
        setIntAt(0, 0, s);
    }

    /**
     * Stores target in int 4, then resets int 4 to 0 when no owned entry in slots[3] matches a
     * product in slots[2]. Does nothing more unless hasPending.
     */
    private static void loadProductList(int target, VmState s) {
        int i = 0;
        setIntAtZero(4, target, s);
        if (ActionHandler.hasPending(s)) {
            // Built once from the MG_PRODUCTS property split on commas. Later calls reuse slots[2]
            // and skip the filter below.
            if (((Buffer[]) s.slots[2]) == null) {
                Buffer products = new Buffer(ActionHandler.lookupAppProperty(stringToChars("MG_PRODUCTS")), 0);
                int module = 0;
                // When the property fails isValidName, the count stays 0 and slots[2] is not set
                // here.
                if (ActionHandler.isValidName(products)) {
                    Buffer separator = new Buffer(stringToChars(","), 0);
                    VmState vm = new VmState(products, separator);
                    module = countMatches(vm);
                    Buffer[] buffers = ActionHandler.wrapText(vm, module, s);
                    s.slots[2] = buffers;
                }
                if (ActionHandler.getIntAt(4, s) == 2) {
                    // keep only the products that can be bought
                    int length = module;
                    Buffer[] list = new Buffer[length];
                    i = 0;
                    int dest = 0;
                    while (i < length) {
                        list[i] = null;
                        Buffer value = ((Buffer[]) s.slots[2])[i];
                        // Kept products are packed to the front of an array of the old length,
                        // with the tail left null. Example: of 4 products, keeping the 2nd and 4th
                        // gives [p2, p4, null, null] and a count of 2.
                        if (!ActionHandler.isBuyUriEnabled(value, s) && !hasUriPrefix(value, s)) {
                            ((Buffer[]) s.slots[2])[i] = null;
                        } else {
                            int dest2 = dest;
                            dest = dest + 1;
                            list[dest2] = ((Buffer[]) s.slots[2])[i];
                        }
                        i = i + 1;
                    }
                    s.slots[2] = null;
                    s.slots[2] = list;
                    module = dest;
                }
                setIntAtZero(2, module, s);
                setIntAtZero(5, module, s);
            }
            if (((Buffer[]) s.slots[3]) == null) {
                // Owned names come from item 0 of slots[4].slots[1], split on commas; their count
                // goes to int 3.
                Buffer owned = (Buffer) getItemAt(0, (VmState) ((VmState) s.slots[4]).slots[1]);
                Buffer separator = new Buffer(stringToChars(","), 0);
                VmState vm = new VmState(owned, separator);
                setIntAtZero(3, countMatches(vm), s);
                s.slots[3] = ActionHandler.wrapText(vm, ActionHandler.getIntAt(3, s), s);
            }
            boolean matched = false;
            // With no products, matched stays false and int 4 is reset.
            if (ActionHandler.getIntAt(2, s) > 0) {
                int i2 = 0;
                while (i2 < ActionHandler.getIntAt(3, s)) {
                    Buffer willDoc = ((Buffer[]) s.slots[3])[i2];
                    int j = 0;
                    while (j < ActionHandler.getIntAt(2, s)) {
                        Buffer black = ((Buffer[]) s.slots[2])[j];
                        if (ActionHandler.sameString(black, willDoc)) {
                            matched = true;
                            break;
                        }
                        j = j + 1;
                    }
                    if (matched) {
                        break;
                    }
                    i2 = i2 + 1;
                }
            }
            if (!matched) {
                setIntAtZero(4, 0, s);
            }
        }
    }

    /**
     * Creates type entries in slots[20], gives each entry after the first a shuffled value from
     * the range chosen by int 9, and sets each entry's count.
     */
    public static void initShuffledDeck(byte mode, VmState s) {
        reset(s);
        ActionHandler.setShortAt(5, mode, s);
        byte type = (byte) ActionHandler.getShortAt(7, s);
        int count = 0;
        // Example with type 4: int 15 of 0 gives 15 - 4 = 11, 1 gives 25 - 6 = 19, and any other
        // value gives 40 - 10 = 30.
        if (getIntAt(15, s) == 0) {
            count = 15 - ((type - 2) * 2);
        } else if (getIntAt(15, s) == 1) {
            count = 25 - ((type - 2) * 3);
        } else {
            count = 40 - ((type - 2) * 5);
        }
        if (mode == 0) {
            s.state = 1;
        }
        int source = getIntAt(9, s);
        int left = 0;
        int right = 11;
        int[] candidates = new int[12];
        int k = 0;
        while (k < 12) {
            candidates[k] = k;
            k = k + 1;
        }
        // Sources 0, 1 and 2 narrow the range to 4..11, 2..8 and 0..6; other sources keep 0..11.
        // Mode 2 and source 3 skip both the shuffle and the per-entry values.
        if ((byte) ActionHandler.getShortAt(5, s) != 2) {
            if (source == 0) {
                left = 4;
                right = 11;
            } else if (source == 1) {
                left = 2;
                right = 8;
            } else if (source == 2) {
                left = 0;
                right = 6;
            }
            if (source != 3) {
                k = 0;
                while (k < 12) {
                    short j = ActionHandler.randomBetween((short) 0, (short) 11);
                    if (k != j) {
                        int tmp = candidates[k];
                        candidates[k] = candidates[j];
                        candidates[j] = tmp;
                    }
                    k = k + 1;
                }
            }
        }
        int factors = 0;
        int i = 0;
        while (i < type) {
            ((VmState[]) s.slots[20])[i] = null;
            ((VmState[]) s.slots[20])[i] = new VmState(94);
            // Entry 0 keeps what slots[27] already holds. Sources 1 and 2 allow 7 values, source 0
            // allows 8, and other sources allow 12. More entries after the first than that would
            // run factors past the array.
            if (source != 3 && i > 0 && (byte) ActionHandler.getShortAt(5, s) != 2) {
                // take the next shuffled candidate within the allowed range
                while (candidates[factors] < left || right < candidates[factors]) {
                    factors = factors + 1;
                }
                ((int[]) s.slots[27])[i] = candidates[factors];
                factors = factors + 1;
            }
            ((int[]) s.slots[28])[i] = count;
            int lastLocal;
            // Mode 2 keeps entries 0 and 1 at state 0; otherwise only entry 0. Later entries get
            // state 1 and their flag in slots[4], and every entry gets that flag when isGEnabled
            // is false.
            if (mode == 2) {
                lastLocal = 1;
            } else {
                lastLocal = 0;
            }
            VmState dest = ((VmState[]) s.slots[20])[i];
            int remote;
            if (i > lastLocal) {
                remote = 1;
            } else {
                remote = 0;
            }
            int target6 = ((int[]) s.slots[27])[i];
            dest.state = (short) remote;
            setIntAtZero(0, target6, dest);
            if (i > lastLocal || !isGEnabled(s)) {
                ((boolean[]) s.slots[4])[i] = true;
            }
            i = i + 1;
        }
        i = 0;
        while (i < 2) {
            if (!isGEnabled(s)) {
                ((byte[]) s.slots[10])[i] = (byte) 2;
            } else {
                ((byte[]) s.slots[10])[i] = (byte) 0;
            }
            i = i + 1;
        }
        ActionHandler.setShortAt(4, (short) 1, s);
        ActionHandler.setShortAt(2, (short) 0, s);
        ActionHandler.shuffleDeck(s);
    }

    /**
     * move 1 goes forward; any other value goes backward. Containers not of kind 12 scroll to the
     * first qualifying child. Kind 12 changes the selected child index.
     */
    private static void moveFocus(int move, boolean enabled, GameObject go) {
        if (go.kind != 12) {
            int index = -1;
            short[] offset = new short[2];
            GameObject[] children = go.children;
            int i = 0;
            if (move == 1) {
                i = 0;
                while (i < go.counter) {
                    computeOffset(offset, children[i], true, go.left);
                    short vertical = offset[1];
                    // A child qualifies when it is ready and its offset ahead is positive
                    // (forward) or negative (backward). The vertical offset is used when
                    // go.enabled is set, the horizontal one otherwise.
                    if ((!go.enabled || vertical <= 0) && (go.enabled || offset[0] <= 0) || !children[i].ready) {
                        i = i + 1;
                        continue;
                    }
                    index = i;
                    break;
                }
            } else {
                i = go.counter - 1;
                while (i >= 0) {
                    computeOffset(offset, children[i], false, go.left);
                    short vertical = offset[1];
                    if ((!go.enabled || vertical >= 0) && (go.enabled || offset[0] >= 0) || !children[i].ready) {
                        i = i - 1;
                        continue;
                    }
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                GameObject target2 = children[index];
                // Children in the kind 8 chain scroll go.left by move times breakLines of the
                // child's holder.
                if (target2 instanceof GameObject && isInChain(target2.kind, (byte) 8)) {
                    ActionHandler.moveSprite((short) 0, (short) (move * (short) ActionHandler.breakLines(children[index].holder)), go.left);
                } else {
                    GameObject target3 = go.left;
                    GameObject target4 = children[index];
                    boolean target5 = move == 1;
                    updateFromShorts(target4, target5, target3);
                }
                updateLayout(go);
                ActionHandler.dispatchEvent(go, -111, 0, go);
            }
            return;
        }
        int sel = go.score;
        int next = sel;
        int n = go.counter;
        // Bit 2 of phase wraps at the ends. Bit 1 keeps stepping past children whose hidden flag
        // is false.
        boolean cycle = (go.phase & 2) != 0;
        boolean skipFlag = (go.phase & 1) != 0;
        do {
            next += move;
            int unclamped = next;
            if (next < 0) {
                next = n - 1;
            }
            if (next >= n) {
                next = 0;
            }
            if (cycle) {
                if (next == sel) {
                    break;
                }
            } else if (next != unclamped) {
                // no wrap-around: stay on the edge
                next = unclamped - move;
                // Example: 5 children, score 4, move 1 gives unclamped 5, which wraps to 0, so
                // next goes back to 4. With bit 1 set and that child not hidden, the old score is
                // kept.
                if (skipFlag && !go.children[next].hidden) {
                    next = go.score;
                }
                break;
            }
        } while (skipFlag && !go.children[next].hidden);
        // When enabled, score is first reset to index and switchChild makes the change. Otherwise
        // only score changes.
        if (enabled) {
            if (go.index != go.score) {
                go.score = go.index;
            }
            switchChild(next, true, true, false, go);
        } else {
            go.score = next;
        }
    }

    /**
     * Flood-fills from the ids linked in m. It marks each reachable id whose group in
     * state.slots[31] equals that of m's int 1, once each, via setMarkFlag with z2. Returns
     * whether z was met.
     */
    public static boolean markConnectedIds(int z, boolean z2, VmState m) {
        VmState state = (VmState) ActionHandler.getSharedPlayerSprite().view.slots[6];
        int i = 0;
        int i2 = ActionHandler.getIntAt(1, m);
        int target = ((int[]) state.slots[31])[i2];
        // Holds the visited ids; more than 42 distinct ids would run past it.
        int[] zArr = new int[42];
        int target3 = 0;
        boolean z3 = false;
        while (i < ActionHandler.getIntAt(0, m)) {
            int target6 = 0;
            int target5 = ((int[]) m.slots[7])[i];
            if (findNode(target5, (VmState) m.slots[1]) != null && ((int[]) state.slots[31])[target5] == target) {
                if (target5 == z) {
                    z3 = true;
                }
                for (int j = 0; j < target3 && target6 == 0; j++) {
                    if (zArr[j] == target5) {
                        target6 = 1;
                    } else {
                        target6 = 0;
                    }
                }
                if (target6 == 0) {
                    int i3 = target3;
                    zArr[target3++] = target5;
                    ActionHandler.setMarkFlag(z2, true, findNode(target5, (VmState) m.slots[1]));
                    // walk the links of every newly marked entry of the same group
                    while (i3 < target3) {
                        // zArr works as a queue: i3 reads what target3 appends, so the walk ends
                        // when no new id is added.
                        VmState container = findNode(zArr[i3++], (VmState) m.slots[1]);
                        int target7 = 0;
                        while (target7 < ActionHandler.getIntAt(0, container)) {
                            int target8 = ((int[]) container.slots[7])[target7];
                            if (findNode(target8, (VmState) m.slots[1]) != null) {
                                // z counts as met once it is linked from a marked id, even when
                                // its group differs.
                                if (target8 == z) {
                                    z3 = true;
                                }
                                if (((int[]) state.slots[31])[target8] == target) {
                                    int target4 = 0;
                                    for (int i4 = 0; i4 < target3 && target4 == 0; i4++) {
                                        if (zArr[i4] == target8) {
                                            target4 = 1;
                                        } else {
                                            target4 = 0;
                                        }
                                    }
                                    if (target4 == 0) {
                                        zArr[target3++] = target8;
                                        ActionHandler.setMarkFlag(z2, true, findNode(target8, (VmState) m.slots[1]));
                                    }
                                }
                            }
                            target7 = target7 + 1;
                        }
                    }
                }
            }
            i = i + 1;
        }
        return z3;
    }

    /**
     * Returns true when the event is consumed.
     */
    public static boolean handleKeyEvent(GameObject go, int type, int key, GameObject child) {
        if (type == -114) {
            ActionHandler.updateLayout(child);
            return true;
        }
        // Type -128 sets the flags of group and right from key != 0 but never consumes the event.
        if (type == -128) {
            if (child.group != null) {
                boolean z4 = key != 0;
                ActionHandler.setSpriteFlags(z4, false, child.group);
                ActionHandler.setSpriteFlags(z4, false, child.right);
            }
            return false;
        }
        if (type == -125) {
            int handleFlags = 0;
            // Dispatched for key 0 or 3 only when group or right lies under go.
            if (child.group != null && isAncestor(go, child.group)) {
                handleFlags = 1;
            }
            int rightFlags = 0;
            if (child.right != null && isAncestor(go, child.right)) {
                rightFlags = 1;
            }
            if ((key == 0 || 3 == key) && (handleFlags != 0 || rightFlags != 0)) {
                ActionHandler.dispatchEvent(child, -111, 1, child);
            }
        } else if (type == -121 || type == -120 || type == -119) {
            int select = 0;
            // Enabled children move with keys 1 and 2, others with keys 3 and 4. -1 means
            // backward, 1 forward.
            if (child.enabled) {
                if (key == 1) {
                    select = -1;
                } else if (key == 2) {
                    select = 1;
                }
            } else if (key == 3) {
                select = -1;
            } else if (key == 4) {
                select = 1;
            }
            if (select != 0) {
                // A child with no entries still consumes the key.
                if (child.counter <= 0) {
                    return true;
                }
                if (child.group != null) {
                    // Forward enables group, backward enables right. Type -121 passes false.
                    GameObject slave = select == 1 ? child.group : child.right;
                    boolean target7 = type != -121;
                    setEnabledFlag(target7, slave);
                } else if (type == -121) {
                    ActionHandler.dispatchEvent(child, -111, 1, child);
                }
                if (type == -119) {
                    if (child.kind != 12) {
                        moveFocus(select, true, child);
                    } else {
                        moveFocus(select, true, child);
                    }
                }
                return true;
            }
            // With no direction, kind 12 selects the child whose phase equals key. When bit 1 is
            // set, only hidden children qualify.
            if (child.kind == 12) {
                boolean wrap = (child.phase & 1) != 0;
                int target8 = 0;
                while (target8 < child.counter) {
                    GameObject obj = child.children[target8];
                    if (!obj.hidden && wrap || key != obj.phase) {
                        target8 = target8 + 1;
                        continue;
                    }
                    switchChild(target8, true, true, true, child);
                    boolean target11 = type != -121;
                    setEnabledFlag(target11, obj);
                    return true;
                }
            }
        }
        return false;
    }
}
