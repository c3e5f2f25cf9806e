import javax.microedition.media.Player;

public final class ActionHandler {
    public static byte[] scratchBytes;
    public static byte[] buffer;
    public static risk midlet;
    public static byte[] scratchBytes2;
    public static short frameCounter;
    public static risk app;
    public static VmState activeUnit;
    public static boolean ready;
    public static GameObject cursor;
    public static int counter;
    public static short[] shortBuffer;
    public static Tile cameraState;
    public static boolean enabled = true;

    // Applies the values stored in the holder to the target, or stores the target's values in the holder.
    private static void transferState(int mode, boolean apply, GameObject holder, GameObject target) {
        if (apply) {
            short x = 0;
            short y = 0;
            if (mode == 1 || mode == 2 || mode == 3) {
                int[] values = holder.values;
                // While phase is non-zero, the stored delta in values[4] and values[5] is added to
                // the base in values[0] and values[1]. In phase 0 only the base is used.
                if (holder.phase != 0) {
                    x = (short) (values[0] + values[4]);
                } else {
                    x = (short) values[0];
                }
                values = holder.values;
                if (holder.phase != 0) {
                    y = (short) (values[1] + values[5]);
                } else {
                    y = (short) values[1];
                }
            }
            switch (mode) {
                case 1:
                    Actions.setPosition(x, y, target);
                    return;
                case 2:
                    Actions.setOffset(x, y, target);
                    return;
                case 3:
                    // This keeps the target's centre fixed while resizing. For example, width 100
                    // and posY 40 give a centre of 120. A new x of 20 places the left edge at 110.
                    Actions.setBounds((short) ((target.width + (target.posY >> 1)) - (x >> 1)), (short) ((target.posX + (target.speed >> 1)) - (y >> 1)), x, y, target);
                    return;
                case 4: {
                    short[] bounds = Actions.getBounds(holder);
                    Actions.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], target);
                    return;
                }
                case 5: {
                    int[] values = holder.values;
                    int stored;
                    if (holder.phase != 0) {
                        stored = values[0] + values[4];
                    } else {
                        stored = values[0];
                    }
                    boolean selected = false;
                    // Only bit 0 of the stored value counts. The store path below writes 1 or 0
                    // into values[4].
                    if ((stored & 1) != 0) {
                        selected = true;
                    }
                    setSelected2(selected, target);
                    return;
                }
                default:
                    return;
            }
        }
        switch (mode) {
            case 1:
                holder.values[4] = target.width;
                holder.values[5] = target.posX;
                return;
            case 2:
            case 3:
                holder.values[4] = target.posY;
                holder.values[5] = target.speed;
                return;
            case 4:
                Actions.setRect(target.width, target.posX, target.posY, target.speed, holder);
                return;
            case 5: {
                int[] values = holder.values;
                int flag = 0;
                if (target.ready) {
                    flag = 1;
                }
                values[4] = flag;
                return;
            }
            default:
                return;
        }
    }

    public static void placeUnit(int index, short x, short y, boolean fromState, VmState vmState) {
        VmState playerState = (VmState) getPlayerSprite().view.slots[6];
        VmState linkedChild = Actions.getLinkedChild(playerState);
        GameObject overlay = (GameObject) Actions.getItemAt(237, linkedChild);
        // The overlay is made visible and its frame applied only once, while it is not yet ready.
        if (!overlay.ready) {
            setSelected2(true, overlay);
            Actions.applyFrame(overlay);
        }
        Frame frame;
        int frameIndex;
        if (fromState) {
            frame = (Frame) Actions.getItemAt(236, linkedChild);
            byte stateIndex = Actions.getStateIndex(playerState);
            frameIndex = ((int[]) playerState.slots[26])[stateIndex];
            ((int[]) vmState.slots[8])[index] = 1;
        } else {
            Frame randomFrame = (Frame) Actions.getItemAt(235, linkedChild);
            frame = randomFrame;
            // Random placement ignores the given x. y stays 0 when passed as 0 and otherwise
            // becomes a random negative offset.
            x = (short) Actions.randomRange(0, 320);
            if (y != 0) {
                y = (short) -Actions.randomRange(0, 240);
            }
            // The upper bound is one eighth of the frameWidth array length.
            frameIndex = Actions.randomRange(0, randomFrame.frameWidth.length >> 3);
            ((int[]) vmState.slots[8])[index] = Actions.randomRange(1, 2);
        }
        ((int[]) vmState.slots[7])[index] = Actions.randomRange(0, 360);
        ((short[][]) vmState.slots[10])[index][0] = x;
        ((short[][]) vmState.slots[10])[index][1] = y;
        GameObject gameObject = ((GameObject[]) vmState.slots[4])[index];
        gameObject.effect = frame;
        // The object's own score frame is applied before updateFrame. The chosen frameIndex is set
        // only after the position, as the last step.
        Actions.setFrameIndex(gameObject.score, gameObject);
        Actions.updateFrame(((GameObject[]) vmState.slots[4])[index]);
        short[] position = ((short[][]) vmState.slots[10])[index];
        Actions.setPosition(position[0], position[1], ((GameObject[]) vmState.slots[4])[index]);
        Actions.setFrameIndex(frameIndex, ((GameObject[]) vmState.slots[4])[index]);
    }

    public static void layoutNode(GameObject gameObject, int i) {
        GameObject ancestor = Actions.getAncestor(0, gameObject);
        GameObject ancestor2 = Actions.getAncestor(1, gameObject);
        GameObject sibling = getSlot(0, gameObject);
        GameObject leftArrow = Actions.getAncestor(0, ancestor2);
        GameObject rightArrow = Actions.getAncestor(1, ancestor2);
        short nodePosY = gameObject.posY;
        short nodeSpeed = gameObject.speed;
        short siblingSpeed = sibling.speed;
        short siblingPosX = sibling.posX;
        short arrowPosY = leftArrow.posY;
        short arrowSpeed = leftArrow.speed;
        // The cell width is the node width minus one arrow on each side. For example, nodePosY 200
        // and arrowPosY 16 give 168.
        int cellSize = nodePosY - 2 * arrowPosY;
        // Centres the arrows vertically on the first child's row.
        int arrowOffset = siblingPosX + (siblingSpeed - arrowSpeed) / 2;
        Actions.setPosition(arrowPosY, siblingPosX, ancestor);
        Actions.setOffset((short) cellSize, siblingSpeed, ancestor);
        gameObject.group = rightArrow;
        gameObject.right = leftArrow;
        gameObject.left = ancestor;
        Actions.setOffset(nodePosY, nodeSpeed, ancestor2);
        Actions.setPosition((short) 0, (short) 0, ancestor2);
        Actions.setPosition((short) 0, (short) arrowOffset, leftArrow);
        Actions.setPosition((short) (nodePosY - arrowPosY), (short) arrowOffset, rightArrow);
        int childCount = gameObject.counter;
        int offset = 0;
        // Children are laid out left to right, cellSize apart, and attached to the first ancestor.
        // Labels are centred vertically inside each child.
        for (int n = 0; n < childCount; n++) {
            GameObject child = getSlot(n, gameObject);
            Actions.setOffset((short) cellSize, siblingSpeed, child);
            Actions.setPosition((short) offset, siblingPosX, child);
            Actions.setParent(ancestor, child);
            GameObject label = Actions.getAncestor(0, child);
            Actions.setOffset((short) cellSize, label.speed, label);
            Actions.setPosition(label.width, (short) ((siblingSpeed - label.speed) / 2), label);
            offset += cellSize;
        }
        // Layout is refreshed before the sprite bits change.
        updateLayout(gameObject);
        setSpriteBits(i, false, gameObject);
    }

    public static void refreshState(boolean visible, VmState vmState) {
        VmState playerState = (VmState) getPlayerSprite().view.slots[6];
        VmState linkedChild = Actions.getLinkedChild(playerState);
        // A non-zero short 1 on the player state always hides the selection.
        if (getShortAt(1, playerState) != 0) {
            visible = false;
        }
        GameObject selection = (GameObject) Actions.getItemAt(9, linkedChild);
        int frameIndex = selection.score;
        VmState currentState = (VmState) getPlayerSprite().view.slots[6];
        byte byteSlot4 = getByteSlot4(currentState);
        VmState targetCamera = getTarget(currentState).camera;
        VmState unit = Actions.getUnitAt(Actions.getIndexX(currentState), targetCamera);
        VmState targetCamera2 = getTarget(currentState).camera;
        int hintMode;
        if (Actions.getIntAt(3, targetCamera2) <= 1 && Actions.hasTrack(unit) && Actions.getChildItem(currentState).state == 0) {
            if (Actions.hasPendingLink(unit)) {
                if (byteSlot4 != 4 && (byteSlot4 != 21 || Actions.anyFlagMismatch(unit) && getLevelStat(unit) >= 2)
                        && (byteSlot4 != 36 || getSlot2Value(currentState) != -1 || isActive(unit) && getLevelStat(unit) >= 2)) {
                    hintMode = 0;
                } else {
                    hintMode = 1;
                }
            } else if (getShortAt(1, targetCamera2) == 0 && byteSlot4 != 23) {
                hintMode = 1;
            } else {
                hintMode = 2;
            }
        } else {
            hintMode = 0;
        }
        // A change of hint mode restarts int 7, so it is only kept while the mode stays the same.
        if (Actions.getIntAt(6, vmState) != hintMode) {
            Actions.setIntAt(7, 0, vmState);
        }
        Actions.setIntAt(6, hintMode, vmState);
        // In hint mode 1, the selection is forced to frame 2 and can only be hidden here, never
        // shown. Other modes undo frame 2 and apply visibility directly.
        if (Actions.getIntAt(6, vmState) == 1) {
            if (frameIndex != 2) {
                Actions.setFrameIndex(2, selection);
            }
            if (!visible) {
                setSelected2(visible, selection);
                return;
            }
            return;
        }
        if (frameIndex == 2) {
            Actions.setFrameIndex(0, selection);
        }
        setSelected2(visible, selection);
    }

    public static boolean applyMove(int key, VmState vmState) {
        boolean handled = false;
        VmState playerState = (VmState) getPlayerSprite().view.slots[6];
        if (Actions.getChildItem(playerState).state != 0) {
            return false;
        }
        int step;
        // The move step is 20 while int 9 is positive and 7 otherwise. The key sets 8 to 16 and 1
        // to 4 map to the same directions, with 8, 10, 14 and 16 as diagonals.
        if (Actions.getIntAt(9, vmState) > 0) {
            step = 20;
        } else {
            step = 7;
        }
        if (key == 8) {
            setTimers(false, step, step, vmState);
            handled = true;
        } else if (key == 9 || key == 1) {
            setTimers(false, 0, step, vmState);
            handled = true;
        } else if (key == 10) {
            setTimers(false, -step, step, vmState);
            handled = true;
        } else if (key == 11 || key == 3) {
            setTimers(false, step, 0, vmState);
            handled = true;
        } else if (key == 13 || key == 4) {
            setTimers(false, -step, 0, vmState);
            handled = true;
        } else if (key == 14) {
            setTimers(false, step, -step, vmState);
            handled = true;
        } else if (key == 15 || key == 2) {
            setTimers(false, 0, -step, vmState);
            handled = true;
        } else if (key == 16) {
            setTimers(false, -step, -step, vmState);
            handled = true;
        } else if (key == 20 || (key == 5 && ((VmState) vmState.slots[12]) != null)) {
            Actions.resetWithValue(14, 20000, getTarget(playerState).manager);
            // An int 9 value of 3 is turned into -1 rather than starting a new action. A new
            // action starts only from 0.
            if (Actions.getIntAt(9, vmState) == 3) {
                Actions.setIntAt(9, -1, vmState);
            } else if (Actions.getIntAt(9, vmState) == 0) {
                Actions.setTrack(Actions.getIndexX(playerState), vmState);
            }
            handled = true;
        } else if (key == 18 && Actions.getChildItem(playerState).state == 0) {
            if (Actions.getIntAt(9, vmState) == 3) {
                Actions.setIntAt(9, -1, vmState);
            } else if (Actions.getIntAt(9, vmState) == 0) {
                centerSprite(vmState);
            }
            handled = true;
        }
        return handled;
    }

    public static boolean checkCounter(int key, VmState vmState) {
        byte flags = vmState.flags;
        if (flags != 5) {
            if (flags != 97) {
                if (flags != 78) {
                    return false;
                }
                byte byteSlot4 = getByteSlot4((VmState) getPlayerSprite().view.slots[6]);
                if (byteSlot4 == 37 || byteSlot4 == 25) {
                    // In flags-78 states, only keys 4, 3, 11 and 13 build up the count in int 3,
                    // and any other key resets it. The command is dispatched on the second
                    // consecutive matching key, not the first.
                    if (key != 4 && key != 3 && key != 11 && key != 13) {
                        Actions.setIntAt(3, 0, vmState);
                    } else {
                        Actions.setIntAt(3, Actions.getIntAt(3, vmState) + 1, vmState);
                        if (Actions.getIntAt(3, vmState) > 1) {
                            Actions.dispatchCommand(key, vmState);
                            return true;
                        }
                    }
                }
                return false;
            }
            // Flags 97 is a container. It asks slots[8] first and falls back to slots[9], and
            // either may be null.
            if (((VmState) vmState.slots[8]) == null || !checkCounter(key, (VmState) vmState.slots[8])) {
                return ((VmState) vmState.slots[9]) != null && checkCounter(key, (VmState) vmState.slots[9]);
            }
            return true;
        }
        // This is active only while int 9 is 0 and no state is held in slots[12].
        if (Actions.getIntAt(9, vmState) == 0 && ((VmState) vmState.slots[12]) == null) {
            VmState playerState = (VmState) getPlayerSprite().view.slots[6];
            byte byteSlot4 = getByteSlot4(playerState);
            if (Actions.getChildItem(playerState).state != 0) {
                return false;
            }
            switch (byteSlot4) {
                case 4:
                case 6:
                case 12:
                case 21:
                case 36:
                    // Direction keys only increase the count here and never dispatch. With
                    // byteSlot4 12, the accept keys dispatch once the count exceeds 1.
                    if (key == 8 || key == 9 || key == 1 || key == 10 || key == 11 || key == 3 || key == 13 || key == 4 || key == 14 || key == 15 || key == 2 || key == 16) {
                        Actions.setIntAt(3, Actions.getIntAt(3, vmState) + 1, vmState);
                        break;
                    }
                    if (byteSlot4 == 12 && (key == 20 || key == 5 || key == 12)) {
                        Actions.setIntAt(3, Actions.getIntAt(3, vmState) + 1, vmState);
                        if (Actions.getIntAt(3, vmState) > 1) {
                            return Actions.dispatchCommand(key, vmState);
                        }
                        break;
                    }
                    Actions.setIntAt(3, 0, vmState);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public static int resetSkills(int mode, VmState vmState) {
        // Returns the previous mode so the caller can restore it. Modes other than 1 to 3 change
        // no stats.
        int previous = getIntAt(0, vmState);
        Actions.setIntAtZero(0, mode, vmState);
        GameObject player = getPlayerSprite();
        // Some stats are written twice, first 0 and then their final value. Keep this order.
        switch (getIntAt(0, vmState)) {
            case 1:
                Actions.setStat(20, 0, player);
                Actions.setStat(11, 3, player);
                Actions.setStat(12, 20, player);
                Actions.setStat(13, 4, player);
                Actions.setStat(15, 2, player);
                Actions.setStat(9, 1, player);
                Actions.setStat(6, 0, player);
                Actions.setStat(22, 0, player);
                Actions.setStat(23, 0, player);
                Actions.setStat(22, 6, player);
                Actions.setStat(23, 6, player);
                break;
            case 2:
                Actions.setStat(11, 0, player);
                Actions.setStat(12, 0, player);
                Actions.setStat(13, 0, player);
                Actions.setStat(15, 0, player);
                Actions.setStat(11, 3, player);
                Actions.setStat(12, 5, player);
                Actions.setStat(13, 4, player);
                Actions.setStat(15, 2, player);
                Actions.setStat(9, 1, player);
                Actions.setStat(20, 5, player);
                Actions.setStat(27, 0, player);
                Actions.setStat(6, 0, player);
                Actions.setStat(22, 0, player);
                Actions.setStat(23, 0, player);
                Actions.setStat(6, 27, player);
                Actions.setStat(22, 27, player);
                Actions.setStat(23, 27, player);
                break;
            case 3:
                Actions.setStat(20, 5, player);
                Actions.setStat(6, 0, player);
                Actions.setStat(22, 0, player);
                Actions.setStat(23, 0, player);
                Actions.setStat(22, 6, player);
                Actions.setStat(23, 6, player);
                Actions.setStat(27, 5, player);
                break;
            default:
                break;
        }
        return previous;
    }

    public static Buffer[] wrapText(VmState vmState, int maxLines, VmState vmState2) {
        Buffer[] lines = null;
        // A maxLines of 0 or less returns null rather than an empty array.
        if (maxLines > 0) {
            lines = new Buffer[maxLines];
            int lineCount = 0;
            while (true) {
                boolean found = false;
                Buffer source = (Buffer) vmState.slots[2];
                int offset = getIntAt(0, vmState);
                int sourceLength = Actions.lengthOfZeroTerminated(source.shortData);
                int separatorLength = Actions.lengthOfZeroTerminated(((Buffer) vmState.slots[1]).shortData);
                boolean first = true;
                // Skips leading separators. When state is 0, any run of them is skipped. Otherwise
                // a second separator in a row already counts as content.
                for (; offset < sourceLength && !found; offset += separatorLength) {
                    if (matchesAt(source.shortData, offset, separatorLength, vmState)) {
                        if (first) {
                            first = vmState.state == 0;
                        } else {
                            found = true;
                        }
                    } else {
                        found = true;
                    }
                }
                // The loop ends only when no non-separator content is left after the current
                // offset.
                if (!found) {
                    return lines;
                }
                Buffer line = new Buffer(findLongestMatch(vmState), 0);
                Buffer trimmed = new Buffer(line, 0);
                while (Actions.lengthOfZeroTerminated(trimmed.shortData) > 0 && trimmed.shortData[0] == 32) {
                    shiftString(0, 1, trimmed);
                }
                for (int end = Actions.lengthOfZeroTerminated(trimmed.shortData) - 1; end >= 0 && trimmed.shortData[end] == 32; end = Actions.lengthOfZeroTerminated(trimmed.shortData) - 1) {
                    shiftString(end, 1, trimmed);
                }
                lines[lineCount++] = new Buffer(line, 0);
            }
        }
        return lines;
    }

    public static void setTarget(Slot slot, VmState vmState) {
        // Every exit from this method, including the early return, must reach decrementCounter so
        // the lock calls stay balanced. The extra acquireLock below is paired with the
        // decrementCounter that follows it.
        acquireLock();
        if (((VmState) vmState.slots[0]) != null) {
            if (!Actions.isPlaying(vmState)) {
                acquireLock();
                short limit = vmState.maxLimit;
                Actions.decrementCounter();
                if (limit != 0 && !((GameObject) activeUnit.slots[3]).hidden) {
                    rewindPlayer(vmState);
                }
            } else {
                rewindPlayer(vmState);
            }
            // Reselecting the slot that is already active, while its player exists, leaves
            // playback untouched.
            if (((Slot) vmState.slots[1]) == slot && ((Player) ((VmState) vmState.slots[0]).slots[2]) != null) {
                Actions.decrementCounter();
                return;
            }
            // A player in state 300 is not closed. A state with flags 63 is closed as a player,
            // and every other state as a stream.
            if (getPlayerState((VmState) vmState.slots[0]) != 300 && ((Player) ((VmState) vmState.slots[0]).slots[2]) != null) {
                VmState current = (VmState) vmState.slots[0];
                if (current.flags != 63) {
                    closeStream(current);
                } else {
                    closePlayer(current);
                }
            }
        }
        vmState.slots[1] = slot;
        if (((Slot) vmState.slots[1]) != null) {
            VmState body = slot.body;
            vmState.slots[0] = body;
            // The player is created on demand, only when the new body has none.
            if (((Player) body.slots[2]) == null) {
                Actions.createPlayer(body);
            }
            Actions.setLooping(vmState.state != 0, vmState);
        } else {
            vmState.slots[0] = null;
        }
        Actions.decrementCounter();
    }

    public static void linkUnit(VmState vmState, VmState vmState2) {
        VmState playerState = (VmState) getPlayerSprite().view.slots[6];
        // maxLimit works as a once-only marker. The first call sets it to 1 and does the one-time
        // setup, and later calls only play the frame.
        if (vmState.maxLimit != 0) {
            Actions.playFrame(vmState);
        } else {
            vmState.maxLimit = 1;
            if (!Actions.hasTrack(vmState)) {
                Actions.updateRefCount(getIntAt(1, vmState), playerState);
            }
            Actions.playFrame(vmState);
            updateImage(false, vmState);
            setSelected2(true, (GameObject) vmState.slots[5]);
            setSelected2(true, (GameObject) vmState.slots[6]);
        }
        VmState currentState = (VmState) getPlayerSprite().view.slots[6];
        byte stateIndex = Actions.getStateIndex(currentState);
        int value = getIntAt(1, vmState);
        // Int 18 counts consecutive calls where the current state's entry in slots[20] is
        // non-zero. Any zero entry resets it to 0.
        if (((VmState[]) currentState.slots[20])[stateIndex].state != 0) {
            Actions.setIntAt(18, Actions.getIntAt(18, currentState) + 1, currentState);
        } else {
            Actions.setIntAt(18, 0, currentState);
        }
        ((int[]) currentState.slots[29])[stateIndex] = value;
    }

    public static void shuffleDeck(VmState vmState) {
        int dealt = 0;
        // The full supply is 14 + 14 + 14 + 2 = 44 cards, which matches the 44 entries filled
        // below. Cards already held by each of the (byte) getShortAt(7) entries are subtracted
        // first, so they are not dealt twice.
        int remainingOnes = 14;
        int remainingThrees = 14;
        int remainingTwos = 14;
        int remainingFours = 2;
        for (int index = 0; index < (byte) getShortAt(7, vmState); index++) {
            if (((int[]) vmState.slots[22])[index] != 0) {
                for (int card = 0; card < ((int[]) vmState.slots[22])[index]; card++) {
                    if (((int[][]) vmState.slots[36])[index][card] == 2) {
                        remainingTwos--;
                    } else if (((int[][]) vmState.slots[36])[index][card] == 3) {
                        remainingThrees--;
                    } else if (((int[][]) vmState.slots[36])[index][card] == 1) {
                        remainingOnes--;
                    } else if (((int[][]) vmState.slots[36])[index][card] == 4) {
                        remainingFours--;
                    }
                }
            }
        }
        int total = remainingOnes + remainingThrees + remainingTwos + remainingFours;
        // Deal the remaining cards in random order, filling the rest of the 44 entries with 0
        do {
            short pick = randomBetween((short) 0, (short) 3);
            if (dealt >= total) {
                pick = 4;
            }
            int cardType;
            if (pick == 0) {
                if (remainingOnes <= 0) {
                    continue;
                }
                cardType = 1;
                remainingOnes--;
            } else if (pick == 1) {
                if (remainingTwos <= 0) {
                    continue;
                }
                cardType = 2;
                remainingTwos--;
            } else if (pick == 2) {
                if (remainingThrees <= 0) {
                    continue;
                }
                cardType = 3;
                remainingThrees--;
            } else if (pick == 3) {
                if (remainingFours <= 0) {
                    continue;
                }
                cardType = 4;
                remainingFours--;
            } else {
                cardType = 0;
            }
            ((short[]) vmState.slots[37])[dealt++] = (short) cardType;
        } while (dealt < 44);
        short passes = randomBetween((short) 1, (short) 5);
        // The swap passes only touch the first total entries, so the 0 padding always stays at the
        // end of the 44-entry array. For example, if 10 cards are already held, total is 34 and
        // entries 34 to 43 stay 0.
        for (int pass = 0; pass < passes; pass++) {
            for (int n = 0; n < total; n++) {
                int other = Actions.randomRange(0, total - 1);
                short swap = ((short[]) vmState.slots[37])[n];
                ((short[]) vmState.slots[37])[n] = ((short[]) vmState.slots[37])[other];
                ((short[]) vmState.slots[37])[other] = swap;
            }
        }
        Actions.setIntAt(4, 0, vmState);
    }

    public static void centerSprite(VmState vmState) {
        VmState playerState = (VmState) getPlayerSprite().view.slots[6];
        short x;
        short y;
        if (hasCounter(playerState)) {
            byte byteSlot4 = getByteSlot4(playerState);
            if (vmState.counter != 0) {
                x = (short) (getShortAt(5, vmState) - getShortAt(20, vmState) / 2 - getShortAt(17, vmState));
            } else if (byteSlot4 == 44) {
                x = (short) (getShortAt(5, vmState) - ((GameObject) vmState.slots[6]).posY / 2);
            } else {
                x = (short) (((GameObject) vmState.slots[6]).posY / 2 - getShortAt(5, vmState));
            }
            y = (short) (getShortAt(6, vmState) - getShortAt(16, vmState) / 2);
        } else {
            Actions.setIntAt(9, 1, vmState);
            // Maps the player position proportionally onto the view, so shorts 14 and 10 must be
            // non-zero. For example, 160 - 10 * 320 / 40 gives 80. This path also sets int 9 to 1.
            x = (short) (getShortAt(5, vmState) - getShortAt(3, vmState) * getShortAt(20, vmState) / getShortAt(14, vmState));
            y = (short) (getShortAt(6, vmState) - getShortAt(4, vmState) * getShortAt(16, vmState) / getShortAt(10, vmState));
        }
        // Short 0 flags that shorts 7 and 8 now hold a new target.
        setShortAt(0, (short) 1, vmState);
        setShortAt(7, x, vmState);
        setShortAt(8, y, vmState);
    }

    private static void propagateRef(VmState vmState) {
        byte b = vmState.flags;
        // Flags 16, 4, 41 and 97 only initialise objects. Flags 73 only links slots[0] to item 0
        // of the nested state, and flags 91 does not set slots[9].
        if (b != 16 && b != 4 && b != 41) {
            if (b != 97) {
                if (b != 73) {
                    if (b != 91) {
                        if (b != 99 && b != 3 && b != 30) {
                            Actions.initObjects(vmState);
                            // Recursion follows the slots[8] chain until it reaches null.
                            if (((VmState) vmState.slots[8]) != null) {
                                propagateRef((VmState) vmState.slots[8]);
                            }
                            GameObject item = (GameObject) Actions.getItemAt(-1, (VmState) vmState.slots[5]);
                            vmState.slots[9] = item;
                            return;
                        }
                        Actions.initObjects(vmState);
                        if (((VmState) vmState.slots[8]) != null) {
                            propagateRef((VmState) vmState.slots[8]);
                        }
                        GameObject item = (GameObject) Actions.getItemAt(-1, (VmState) vmState.slots[5]);
                        vmState.slots[9] = item;
                        return;
                    }
                    Actions.initObjects(vmState);
                    if (((VmState) vmState.slots[8]) != null) {
                        propagateRef((VmState) vmState.slots[8]);
                    }
                    return;
                }
                GameObject item = (GameObject) Actions.getItemAt(0, (VmState) ((VmState) vmState.slots[1]).slots[1]);
                vmState.slots[0] = item;
                return;
            }
            Actions.initObjects(vmState);
            return;
        }
        Actions.initObjects(vmState);
    }

    public static void layoutColumn(GameObject gameObject, int i) {
        GameObject ancestor = Actions.getAncestor(0, gameObject);
        GameObject ancestor2 = Actions.getAncestor(1, gameObject);
        GameObject leftArrow = Actions.getAncestor(0, ancestor2);
        GameObject rightArrow = Actions.getAncestor(1, ancestor2);
        short nodePosY = gameObject.posY;
        short nodeSpeed = gameObject.speed;
        int visibleSpeed = nodeSpeed;
        short arrowsSpeed = ancestor2.speed;
        gameObject.group = rightArrow;
        gameObject.right = leftArrow;
        gameObject.left = ancestor;
        int childCount = gameObject.counter;
        short childSpeed = getSlot(0, gameObject).speed;
        // When all rows plus the gaps between them are taller than the node, the visible height is
        // cut to whole rows that fit above the arrows. For example, childSpeed 20, i 4, nodeSpeed
        // 100 and arrowsSpeed 16 with 5 children needs 116. rowStep is 24, and 84 / 24 * 24 = 72
        // shows three rows.
        if (childCount * childSpeed + (childCount - 1) * i > nodeSpeed) {
            int rowStep = childSpeed + i;
            visibleSpeed = (nodeSpeed - arrowsSpeed) / rowStep * rowStep;
            Actions.setPosition(ancestor2.width, (short) (nodeSpeed - arrowsSpeed), ancestor2);
        }
        Actions.setOffset(nodePosY, (short) visibleSpeed, ancestor);
        int offset = 0;
        for (int n = 0; n < childCount; n++) {
            GameObject child = getSlot(n, gameObject);
            Actions.setPosition((short) 0, (short) offset, child);
            Actions.setParent(ancestor, child);
            offset += childSpeed + i;
        }
        updateLayout(gameObject);
    }

    private static void applyAction(GameObject gameObject) {
        VmState vmState = gameObject.camera;
        int index = Actions.getIndexX((VmState) getPlayerSprite().view.slots[6]);
        Buffer textField = getTextField(((VmState[]) vmState.slots[14])[index]);
        VmState playerState = (VmState) getPlayerSprite().view.slots[6];
        byte byteB = Actions.getByteB(playerState);
        // For these byteB values and for 15, nothing happens.
        if (byteB != 1 && byteB != 2 && byteB != 4 && byteB != 16 && byteB != 5 && byteB != 14) {
            if (byteB == 15) {
                return;
            }
            if (Actions.getChildItem(playerState).state != 0) {
                return;
            }
            VmState linkedChild = Actions.getLinkedChild(playerState);
            GameObject selection = (GameObject) Actions.getItemAt(196, linkedChild);
            setSelected2(false, (GameObject) Actions.getItemAt(195, linkedChild));
            // The text field is applied only when it exists and int 9 of the camera is not
            // positive. The item at 195 is hidden regardless.
            if (textField != null && Actions.getIntAt(9, getTarget(playerState).camera) <= 0) {
                Actions.setFrameData(textField, selection);
            }
        }
    }
}
