import java.util.Vector;

/**
 * Static handlers for clearing states, stepping parts and posing. The fields are shared globals,
 * and intBuffer is scratch space that each curve evaluation reuses.
 */
public final class ActionHandler {
    public static VmState activeUnit;
    public static short frameCounter;
    public static risk app;
    public static short[] shortBuffer;
    public static byte[] scratchBytes2;
    public static boolean enabled = true;
    public static int[] intBuffer;
    public static int[] indexes;
    public static byte[] scratchBytes;
    public static byte[] buffer;
    public static risk midlet;

    /**
     * Releases what a state holds according to its flags value. Nested states are cleared
     * recursively before their slots are nulled.
     */
    private static void clearObject(VmState vm) {
        switch (vm.flags) {
            case 3:
            case 30:
            case 99:
                vm.slots[9] = null;
                releaseResources(vm);
                return;
            case 4:
            case 41:
                Actions.detachState(vm);
                return;
            case 5:
                {
                    VmState linked = getLinkedState((VmState) getPlayerSprite().view.slots[6]);
                    layoutNode((GameObject) Actions.getItemAt(100, linked), getPlayerSprite().sibling);
                    // The number of child states in slots[2] comes from int 10, while slots[14]
                    // always has 42 entries, any of which may be null.
                    for (int i = 0; i < Actions.getIntAt(10, vm); i++) {
                        clearObject(((VmState[]) vm.slots[2])[i]);
                        ((VmState[]) vm.slots[2])[i] = null;
                        ((VmState[]) vm.slots[2])[i] = null;
                    }
                    for (int i = 0; i < 42; i++) {
                        if (((VmState[]) vm.slots[14])[i] != null) {
                            clearObject(((VmState[]) vm.slots[14])[i]);
                            ((VmState[]) vm.slots[14])[i] = null;
                            ((VmState[]) vm.slots[14])[i] = null;
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        layoutNode((GameObject) Actions.getItemAt(360 + i, linked), getPlayerSprite().sibling);
                    }
                    vm.slots[4] = null;
                    vm.slots[8] = null;
                    vm.slots[6] = null;
                    vm.slots[7] = null;
                    return;
                }
            case 12:
                if (vm.slots[4] != null) {
                    Actions.setParent(null, (GameObject) vm.slots[4]);
                    vm.slots[4] = null;
                    vm.slots[4] = null;
                }
                if (vm.slots[3] != null) {
                    Actions.setParent(null, (GameObject) vm.slots[3]);
                    vm.slots[3] = null;
                    vm.slots[3] = null;
                }
                if (vm.slots[5] != null) {
                    Actions.setParent(null, (GameObject) vm.slots[5]);
                    vm.slots[5] = null;
                    vm.slots[5] = null;
                }
                if (vm.slots[6] != null) {
                    Actions.setParent(null, (GameObject) vm.slots[6]);
                    vm.slots[6] = null;
                    vm.slots[5] = null;
                }
                return;
            case 16:
                Actions.detachState(vm);
                return;
            case 24:
                Actions.disposeState(vm);
                restartPlayback(getPlayerSprite());
                return;
            case 50:
            case 68:
                Actions.disposeState(vm);
                return;
            case 73:
                if (vm.slots[1] != null) {
                    // The child is hidden and detached only when it is already resolved, but
                    // resolveTurn runs either way.
                    if (Actions.isResolved((VmState) vm.slots[1])) {
                        Actions.setVisible(false, vm);
                        Actions.propagateToChild(null, vm);
                    }
                    resolveTurn((VmState) vm.slots[1]);
                    vm.slots[1] = null;
                }
                return;
            case 78:
                {
                    VmState owner = (VmState) getPlayerSprite().view.slots[6];
                    VmState linked = Actions.getLinkedChild(owner);
                    for (int i = 0; i < 3; i++) {
                        layoutNode((GameObject) Actions.getItemAt(136 + i, linked), getPlayerSprite().sibling);
                        layoutNode((GameObject) Actions.getItemAt(261 + i, linked), getPlayerSprite().sibling);
                    }
                    for (int i = 0; i < 2; i++) {
                        layoutNode((GameObject) Actions.getItemAt(139 + i, linked), getPlayerSprite().sibling);
                        layoutNode((GameObject) Actions.getItemAt(259 + i, linked), getPlayerSprite().sibling);
                    }
                    setSelected2(false, (GameObject) Actions.getItemAt(4, Actions.getChildItem(owner)));
                    for (int i = 0; i < 2; i++) {
                        layoutNode((GameObject) Actions.getItemAt(217 + i, linked), getPlayerSprite().sibling);
                    }
                    layoutNode((GameObject) Actions.getItemAt(224, linked), getPlayerSprite().sibling);
                    layoutNode((GameObject) Actions.getItemAt(221, linked), getPlayerSprite().sibling);
                    for (int i = 0; i < 100; i++) {
                        if (((GameObject[]) vm.slots[4])[i] != null) {
                            Actions.setParent(null, ((GameObject[]) vm.slots[4])[i]);
                            ((GameObject[]) vm.slots[4])[i] = null;
                            ((GameObject[]) vm.slots[4])[i] = null;
                        }
                    }
                    return;
                }
            case 91:
                releaseResources(vm);
                return;
            case 92:
                if ((VmState[]) vm.slots[10] != null) {
                    // Entries are nulled up to the count at int 8, and the count is then reset to
                    // 0.
                    for (int i = 0; i < getIntAt(8, vm); i++) {
                        ((VmState[]) vm.slots[10])[i] = null;
                    }
                }
                vm.slots[10] = null;
                Actions.setIntAtZero(8, 0, vm);
                Actions.disposeState(vm);
                return;
            case 97:
                {
                    // Child states are cleared before this state is detached. gc runs last, after
                    // every reference held here has been dropped.
                    if (vm.slots[8] != null) {
                        clearObject((VmState) vm.slots[8]);
                        vm.slots[8] = null;
                    }
                    if (vm.slots[9] != null) {
                        clearObject((VmState) vm.slots[9]);
                        vm.slots[9] = null;
                    }
                    Actions.detachState(vm);
                    VmState world = (VmState) getPlayerSprite().view.slots[11];
                    resetState(getCurrentState());
                    clearLinks(world);
                    VmState worldChild = (VmState) world.slots[1];
                    if (worldChild.slots[1] != null) {
                        resolveTurn((VmState) worldChild.slots[1]);
                        worldChild.slots[1] = null;
                    }
                    layoutNode((GameObject) vm.slots[2], getPlayerSprite().sibling);
                    Actions.setOwner(null, (VmState) getPlayerSprite().view.slots[6]);
                    if (vm.slots[10] != null) {
                        resolveTurn((VmState) vm.slots[10]);
                        vm.slots[10] = null;
                    }
                    restartPlayback(getPlayerSprite());
                    System.gc();
                    return;
                }
            case 101:
                // Each slot is released only once it is resolved, and an unresolved one stays for
                // a later call.
                if (vm.slots[14] != null && Actions.isResolved((VmState) vm.slots[14])) {
                    resolveTurn((VmState) vm.slots[14]);
                    vm.slots[14] = null;
                }
                if (vm.slots[16] != null && Actions.isResolved((VmState) vm.slots[16])) {
                    resolveTurn((VmState) vm.slots[16]);
                    vm.slots[16] = null;
                }
                if (vm.slots[19] != null && Actions.isResolved((VmState) vm.slots[19])) {
                    resolveTurn((VmState) vm.slots[19]);
                    vm.slots[19] = null;
                }
                if (vm.slots[13] != null && Actions.isResolved((VmState) vm.slots[13])) {
                    resolveTurn((VmState) vm.slots[13]);
                    vm.slots[13] = null;
                }
                if (vm.slots[15] != null && Actions.isResolved((VmState) vm.slots[15])) {
                    resolveTurn((VmState) vm.slots[15]);
                    vm.slots[15] = null;
                }
                if (vm.slots[17] != null && Actions.isResolved((VmState) vm.slots[17])) {
                    resolveTurn((VmState) vm.slots[17]);
                    vm.slots[17] = null;
                }
                if (vm.slots[18] != null && Actions.isResolved((VmState) vm.slots[18])) {
                    resolveTurn((VmState) vm.slots[18]);
                    vm.slots[18] = null;
                }
                return;
            case 105:
                // A queued state is removed from the active unit's queue in slots[6]; otherwise
                // slots[4] is dropped. Both paths end with state 0.
                if (Actions.isQueued(vm)) {
                    ((Vector) activeUnit.slots[6]).removeElement(vm);
                    vm.state = 0;
                    return;
                }
                vm.slots[4] = null;
                vm.state = 0;
                return;
            case 106:
                vm.slots[2] = null;
                return;
            default:
                Actions.disposeState(vm);
                return;
        }
    }

    /**
     * Advances a part according to its kind. Kinds 2, 3 and 7 step their viewport, 13 evaluates a
     * key curve, 10 and 17 pass scaled time to their children, and 15 runs the staged loading
     * sequence. Any other kind is ignored.
     */
    public static void stepPart(int time, int delta, GameObject part) {
        byte kind = part.kind;
        if (kind != 2 && kind != 7 && kind != 3) {
            if (kind != 13) {
                if (kind != 17 && kind != 10) {
                    if (kind != 15) {
                        return;
                    }
                    // staged loading sequence; the current stage is kept in the part's state
                    VmState progress = (VmState) part.view.slots[0];
                    if (progress != null) {
                        GameObject player = getPlayerSprite();
                        VmState screen = (VmState) player.view.slots[7];
                        int stage;
                        // Stages run 0, 1, 3, 4, 5, 7, 8, and the reached stage is stored back on
                        // each call. One call may advance several stages or none.
                        int initialStage = stage = getIntAt(0, progress);
                        VmState nextScreen = (VmState) player.view.slots[12];
                        if (initialStage == 0) {
                            Actions.buildScreen(screen);
                            stage = 1;
                        }
                        if (stage == 1) {
                            if (Actions.isResolved(screen)) {
                                Actions.setVisible(true, screen);
                                stage = 3;
                            }
                        } else if (stage == 3) {
                            VmState records = (VmState) player.view.slots[3];
                            Actions.handleRecordStore(0, (VmState) records.slots[0]);
                            Actions.handleRecordStore(0, (VmState) records.slots[1]);
                            // Keeps the record whose int at 1 is larger and drops the other, with
                            // slot 0 kept on a tie. Afterwards only slot 0 holds a record.
                            if (getIntAt(1, (VmState) records.slots[1]) > getIntAt(1, (VmState) records.slots[0])) {
                                Actions.copyInto((Buffer) ((VmState) records.slots[0]).slots[2], (Buffer) ((VmState) records.slots[1]).slots[2]);
                                records.slots[0] = null;
                                records.slots[0] = (VmState) records.slots[1];
                                records.slots[1] = null;
                            } else {
                                Actions.copyInto((Buffer) ((VmState) records.slots[1]).slots[2], (Buffer) ((VmState) records.slots[0]).slots[2]);
                                records.slots[1] = null;
                            }
                            toggleChannels(0, records);
                            stage = 4;
                        }
                        if (stage == 4) {
                            short locale;
                            // A step of 2 means the locale comes from getLocale. The flag is set
                            // only for values other than 1 and 2 that differ from the selected
                            // item.
                            if ((locale = ((VmState) player.view.slots[10]).step) == 2) {
                                locale = getLocale();
                            }
                            if (locale != 2 && locale != 1 && locale != getSelectedItem()) {
                                Actions.setFlagShort(locale);
                            }
                            Actions.buildScreen(nextScreen);
                            stage = 5;
                        }
                        if (stage == 5 && Actions.isResolved(nextScreen)) {
                            Actions.step(nextScreen);
                            stage = 7;
                        }
                        if (stage == 7) {
                            VmState flagState = (VmState) player.view.slots[16];
                            // Bit 1 of flagState makes this setup run at most once. The sprite in
                            // worldChild slot 0 is created only if it is absent.
                            if ((getIntAt(0, flagState) & 1) == 0) {
                                GameObject current = getPlayerSprite();
                                VmState nodes = (VmState) current.view.slots[5];
                                updateNode(-2146500583, nodes);
                                updateNode(786456, nodes);
                                VmState world = (VmState) current.view.slots[11];
                                updateNode(131076, nodes);
                                VmState worldChild = (VmState) world.slots[1];
                                if ((VmState) worldChild.slots[0] == null) {
                                    VmState sprite = createSprite(131076);
                                    worldChild.slots[0] = sprite;
                                }
                                Actions.setIntAtZero(0, getIntAt(0, flagState) | 1, flagState);
                            }
                            handleMenuAction(-102, (VmState) player.view.slots[4]);
                            stage = 8;
                        }
                        Actions.setIntAtZero(0, stage, progress);
                        // On reaching stage 8 the part is laid out and its progress state dropped,
                        // so later calls stop at the null check.
                        if (getIntAt(0, progress) == 8) {
                            layoutNode(part, getPlayerSprite().sibling);
                            part.view.slots[0] = null;
                        }
                    }
                    return;
                }
                int step = delta;
                int frozen;
                // Time advances only while visible is false and index is non-zero. Otherwise score
                // is left unchanged, but kind 17 still reaches its compaction below.
                if (!part.visible && part.index != 0) {
                    frozen = 0;
                } else {
                    frozen = 1;
                }
                if (frozen == 0) {
                    int unitSpeed;
                    // An index of 65536 is a factor of exactly 1.0, so delta is used as is and
                    // timer is left untouched.
                    if (part.index == 65536) {
                        unitSpeed = 1;
                    } else {
                        unitSpeed = 0;
                    }
                    if (unitSpeed == 0) {
                        // scale the step by the 16.16 speed factor, carrying the fraction in timer
                        int scaled = (int) ((long) (delta << 16) * part.index >> 16) + part.timer;
                        part.timer = scaled - ((step = scaled >> 16) << 16);
                    }
                    part.score += step;
                    int now = part.score;
                    if (part.kind != 17) {
                        if (part.slots.length == 0) {
                            Actions.broadcast(now, step, part);
                        } else {
                            for (int i = 0; i < part.items.size(); i++) {
                                GameObject child = (GameObject) part.items.elementAt(i);
                                if (child != null) {
                                    // slots holds one (start, length) pair per child, so it needs
                                    // two entries for each element of items.
                                    short start = part.slots[i * 2];
                                    short length = part.slots[i * 2 + 1];
                                    int endValue;
                                    if (length != 32767) {
                                        endValue = start + length;
                                    } else {
                                        endValue = 32767;
                                    }
                                    short end = (short) endValue;
                                    int previous = now - step;
                                    int clipped = now;
                                    // 32767 marks an open-ended interval
                                    if (now >= start && (previous <= end || end == 32767) || previous >= start && (now <= end || end == 32767)) {
                                        if (start > previous) {
                                            previous = start;
                                        }
                                        if (end != 32767 && end < now) {
                                            clipped = end;
                                        }
                                        stepPart(clipped - start, clipped - previous, child);
                                    }
                                }
                            }
                        }
                    } else {
                        Actions.broadcast(now, step, part);
                    }
                }
                if (part.kind != 17) {
                    return;
                }
                // Compaction runs once per request because enabled is cleared afterwards. Filling
                // gaps from the tail does not keep child order.
                if (part.enabled) {
                    // compact the child list by moving the last element into each empty slot
                    Vector children = part.items;
                    while (true) {
                        int emptyIndex = children.indexOf(null);
                        if (emptyIndex == -1) {
                            break;
                        }
                        children.setElementAt((GameObject) children.elementAt(children.size() - 1), emptyIndex);
                        children.removeElementAt(children.size() - 1);
                    }
                    part.enabled = false;
                    return;
                }
                return;
            }
            if (part.above == null) {
                return;
            }
            short[] curve = part.slots;
            int[] results = part.results;
            int t = time;
            // curve[1] is the channel count, curve[4] selects linear interpolation when it is 1,
            // curve[5] is the loop period, and key times start at curve[7].
            short channels = curve[1];
            short period = curve[5];
            int[] samples = intBuffer;
            if (period != 0) {
                // Java's % keeps the sign of time, so a negative result is shifted up. Example:
                // time -3 with period 10 gives 7. A period of 0 leaves time unlooped.
                int wrapped = time % period;
                if (wrapped < 0) {
                    wrapped += period;
                }
                t = wrapped;
            }
            int key = Actions.findIndex(t, curve);
            // In intBuffer, entries 0..3 hold this key and 4..7 the next key. At most 4 channels
            // are therefore used, and the values must be copied out before the buffer is used
            // again.
            decodeSamples(key, samples, 0, curve);
            if (curve[4] == 1) {
                // interpolate linearly between this key and the next one
                decodeSamples(key + 1, samples, 4, curve);
                int slot = Actions.clampIndex(key, curve);
                int nextSlot = Actions.clampIndex(key + 1, curve);
                short startTime = curve[7 + slot];
                int endTime = curve[7 + nextSlot];
                // When stepping from the last key back to the first, the end key and, if needed, t
                // are moved one period later so the span stays positive.
                if (slot > nextSlot) {
                    if (t < endTime) {
                        t += period;
                    }
                    endTime += period;
                }
                int span = endTime - startTime;
                if (span != 0) {
                    int half = span >> 1;
                    int absHalf = half;
                    if (half < 0) {
                        absHalf = -half;
                    }
                    int rounding = absHalf;
                    for (int c = 0; c < channels; c++) {
                        int weighted = (endTime - t) * samples[c] + (t - startTime) * samples[4 + c];
                        int bias;
                        if (weighted < 0) {
                            bias = -rounding + 1;
                        } else {
                            bias = rounding;
                        }
                        // Rounds to nearest, with halves going up for either sign, because Java
                        // division truncates toward zero. Example: span 4 and weighted 10 give
                        // 12/4 = 3, while weighted -10 gives -11/4 = -2.
                        samples[c] = (weighted + bias) / span;
                    }
                }
            }
            for (int c = 0; c < channels; c++) {
                results[c] = samples[c];
            }
            if (part.above == null) {
                return;
            }
            // The first evaluation sends one dispatch with false before any change dispatch.
            if (part.state == 0) {
                dispatchStep(part.score, false, part, part.above);
                part.state = 1;
            }
            int changed;
            // While mode is 0 a dispatch always happens. After that, it happens only when one of
            // the first four results differs from entries 8..11.
            if (part.mode != 0) {
                int i = 0;
                while (true) {
                    if (i >= 4) {
                        changed = 0;
                        break;
                    }
                    if (part.results[8 + i] != part.results[i]) {
                        changed = 1;
                        break;
                    }
                    i++;
                }
            } else {
                changed = 1;
            }
            if (changed != 0) {
                dispatchStep(part.score, true, part, part.above);
                Actions.copyRegion(8, 0, part);
                part.mode = 1;
            }
            return;
        }
        stepFrame(time, delta, part.viewport);
    }

    /**
     * Moves one joint. Without wave it sways randomly around its base x and falls at its own rate.
     * With wave it follows a sine on x and a cosine approximation on y.
     */
    private static void updateJoint(int index, boolean wave, VmState vm) {
        // frames holds 8 entries per frame, hence the shift by 3 for the last frame index.
        int frame = ((GameObject[]) vm.slots[4])[index].score + 6;
        int lastFrame = (((GameObject[]) vm.slots[4])[index].effect.frames.length >> 3) - 1;
        if (!wave) {
            int amplitude = Actions.randomRange(0, 3);
            short baseX = ((short[][]) vm.slots[10])[index][0];
            // x is not stored back here, so the joint sways around a fixed base. In the wave
            // branch x is written back and the offset accumulates.
            short x = (short) ((amplitude * fixedPointSine(16, computeScale(16, ((int[]) vm.slots[7])[index] << 16)) >> 16) + baseX);
            int angle = Actions.randomRange(0, 20) + ((int[]) vm.slots[7])[index];
            ((int[]) vm.slots[7])[index] = angle;
            // Only this branch advances the angle, by 0 to 20 per call, and it wraps with a single
            // subtraction once the angle exceeds 360.
            if (((int[]) vm.slots[7])[index] > 360) {
                ((int[]) vm.slots[7])[index] -= 360;
            }
            // y accumulates the per-joint rate from slots[8]. Reaching 240 resets the joint
            // through placeUnit instead of drawing it.
            short y = (short) (((short[][]) vm.slots[10])[index][1] + ((int[]) vm.slots[8])[index]);
            ((short[][]) vm.slots[10])[index][1] = y;
            // Past the last frame, the frame index drops by lastFrame rather than wrapping to
            // zero.
            if (frame > lastFrame) {
                frame -= lastFrame;
            }
            if (y < 240) {
                Actions.setPosition(x, y, ((GameObject[]) vm.slots[4])[index]);
                Actions.setFrameIndex(frame, ((GameObject[]) vm.slots[4])[index]);
                return;
            }
            placeUnit(index, (short) -1, (short) 0, false, vm);
            return;
        }
        int amplitude = Actions.randomRange(0, 2);
        short x = (short) (((short[][]) vm.slots[10])[index][0] + (fixedPointSine(16, computeScale(16, ((int[]) vm.slots[7])[index] << 16)) * amplitude >> 16));
        short baseY = ((short[][]) vm.slots[10])[index][1];
        int radians = computeScale(16, ((int[]) vm.slots[7])[index] << 16);
        // 205887 is pi in 16.16 fixed point; reduce the angle and evaluate a polynomial cosine
        int pi = 205887;
        int halfPi = 205887 >> 1;
        int reduced = radians;
        int twoPi = 205887 << 1;
        // Brings the angle into 0..2pi by adding or removing whole turns.
        if (radians < 0) {
            while ((reduced += twoPi) < 0) {}
        } else if (radians > twoPi) {
            int more;
            do {
                if ((reduced -= twoPi) > twoPi) {
                    more = 1;
                } else {
                    more = 0;
                }
            } while (more != 0);
        }
        // Folds the angle into 0..pi/2 and records the sign, so the polynomial only ever sees that
        // range.
        int sign = 1;
        if (reduced > pi) {
            if (reduced > pi + halfPi) {
                reduced = (pi << 1) - reduced;
            } else {
                reduced -= pi;
                sign = -1;
            }
        } else if (reduced > halfPi) {
            reduced = pi - reduced;
            sign = -1;
        }
        // Evaluates cos x as about 1 - 0.4967 x² + 0.0371 x⁴, using 32551/65536 and 2428/65536. At
        // an angle of 0 the term is 65536, which is 1.0.
        int squared = (int) ((long) reduced * reduced >> 16);
        short y = (short) (baseY
                + (((int) ((long) squared * ((int) ((long) squared * 2428 >> 16) - 32551) >> 16) + 65536) * sign * amplitude >> 16));
        ((short[][]) vm.slots[10])[index][1] = y;
        ((short[][]) vm.slots[10])[index][0] = x;
        // Past the last frame only the position is updated, and the frame index stays where it is.
        if (frame > lastFrame) {
            Actions.setPosition(x, y, ((GameObject[]) vm.slots[4])[index]);
            return;
        }
        Actions.setPosition(x, y, ((GameObject[]) vm.slots[4])[index]);
        Actions.setFrameIndex(frame, ((GameObject[]) vm.slots[4])[index]);
    }

    /**
     * A state with flags 12 only plays its frame. Otherwise the body and overlay receive resources
     * for the owner's variant, and one of three indicators is shown by pose.
     */
    public static void setupPose(VmState vm) {
        if (vm.flags != 12) {
            VmState owner = (VmState) getPlayerSprite().view.slots[6];
            byte pose = getByteSlot4(owner);
            VmState linked = Actions.getLinkedChild(owner);
            byte subIndex = Actions.getSubIndex(owner);
            int variant = ((int[]) owner.slots[26])[subIndex];
            GameObject body = (GameObject) Actions.getItemAt(0, linked);
            attachResource((Resource) Actions.getItemAt(1 + variant, linked), body);
            setSelected2(true, body);
            GameObject overlay = (GameObject) Actions.getItemAt(8, linked);
            attachResource((Resource) Actions.getItemAt(207 + variant, linked), overlay);
            short[] size = new short[2];
            short[] position = new short[2];
            GameObject first = (GameObject) Actions.getItemAt(174, linked);
            short firstWidth = first.slots[0];
            size[0] = firstWidth;
            // x is width less half the difference between the slot width and pair(posY, speed)[0].
            // Example: width 100, slot width 40 and pair value 20 give 90.
            position[0] = (short) (first.width - (firstWidth - Actions.pair(first.posY, first.speed)[0]) / 2);
            position[1] = Actions.pair(first.width, first.health)[1];
            size[1] = Actions.pair(first.posY, first.speed)[1];
            Actions.setOffset(size[0], size[1], first);
            Actions.setPosition(position[0], position[1], first);
            GameObject second = (GameObject) Actions.getItemAt(175, linked);
            short secondWidth = second.slots[0];
            size[0] = secondWidth;
            position[0] = (short) (second.width - (secondWidth - Actions.pair(second.posY, second.speed)[0]) / 2);
            position[1] = Actions.pair(second.width, second.health)[1];
            size[1] = Actions.pair(second.posY, second.speed)[1];
            Actions.setOffset(size[0], size[1], second);
            Actions.setPosition(position[0], position[1], second);
            GameObject third = (GameObject) Actions.getItemAt(176, linked);
            short thirdWidth = third.slots[0];
            size[0] = thirdWidth;
            position[0] = (short) (third.width - (thirdWidth - Actions.pair(third.posY, third.speed)[0]) / 2);
            position[1] = Actions.pair(third.width, third.health)[1];
            size[1] = Actions.pair(third.posY, third.speed)[1];
            Actions.setOffset(size[0], size[1], third);
            Actions.setPosition(position[0], position[1], third);
            // All three indicators are hidden first so that at most one stays visible. Poses
            // outside the listed groups show none.
            setSelected2(false, first);
            setSelected2(false, second);
            setSelected2(false, third);
            switch (pose) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    setSelected2(true, first);
                    return;
                case 19:
                case 21:
                case 25:
                    // For poses 19, 21 and 25 the blend applies only when the active child state
                    // is non-zero and the short at 1 is zero. Poses 23, 24, 30, 40 and 41 always
                    // blend.
                    if (Actions.getActiveChild(owner).state != 0 && getShortAt(1, owner) == 0) {
                        Actions.applyBlend(true, vm);
                    }
                    setSelected2(true, second);
                    return;
                case 23:
                case 24:
                case 30:
                case 40:
                case 41:
                    Actions.applyBlend(true, vm);
                    setSelected2(true, second);
                    break;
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
                case 52:
                    setSelected2(true, third);
                    return;
                default:
                    break;
            }
            return;
        }
        Actions.playFrame(vm);
    }
}
