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
    public static short[] shortBuffer;
    public static int[] intBuffer;
    public static Tile cameraState;
    public static Object lock;
    public static int[] indexes;
    public static GameCanvas cursor2;

    /**
     * Applies a numbered action to unit. Most units go through the switch and end with setupPose
     * on their panel's manager. Units whose flags equal 78 only get timing values set and
     * selection cleared. Actions may re-enter this method on the same unit or on related ones.
     */
    public static void dispatchAction(byte action, VmState unit) {
        // units of kind 78 take the short path after this block
        if (unit.flags != 78) {
            // These casts run for every action, so slot 3 of the view and slot 12 of unit must
            // hold the cast types or be null.
            VmState driver = (VmState) getPlayerSprite().view.slots[3];
            GameObject slot8 = (GameObject) unit.slots[12];
            boolean anyUsed = false;
            boolean redraw = true;
            boolean endOfPlayerTurn = false;
            byte seat = 0;
            switch (action) {
                case 0:
                    Actions.setByteFour((byte) 5, unit);
                    if (Actions.isGEnabled(unit)) {
                        Actions.setByteFour((byte) 46, unit);
                        Actions.syncFlag(slot8);
                        refreshStatus(unit);
                        break;
                    }
                    // otherwise continue as action 1
                case 1:
                    // The short at 5 is truncated to a byte before it is compared with zero.
                    if (unit.state == 0 && (byte) getShortAt(5, unit) != 0) {
                        Actions.setByteFour((byte) 3, unit);
                        Actions.syncFlag(slot8);
                        if (unit.maxLimit == 0) {
                            Actions.setByteFour((byte) 4, unit);
                            Actions.layoutPanel(slot8.manager);
                            if (Actions.getChildItem(unit).state == 0) {
                                dispatchAction((byte) 0, slot8.manager);
                                setShortAt(6, (short) 1, unit);
                            }
                        }
                    } else {
                        VmState cardState = slot8.camera;
                        VmState partyPanel = (VmState) getPlayerSprite().view.slots[6];
                        // shuffled visiting order of the 42 slots
                        int[] order = new int[42];
                        for (int pos = 0; pos < 42; pos++) {
                            order[pos] = pos;
                        }
                        // Each position is swapped with a random position, so order always stays a
                        // permutation of 0..41 and every slot is visited exactly once per pass.
                        for (int pos = 0; pos < 42; pos++) {
                            short pick = randomBetween((short) 0, (short) 41);
                            if (pos != pick) {
                                int tmpPick = order[pos];
                                order[pos] = order[pick];
                                order[pick] = tmpPick;
                            }
                        }
                        // The count is tested only between full passes, so one pass gives a point
                        // to every non-null slot, in shuffled order, even if the target is reached
                        // partway through. If every entry in slots[14] is null, a pass changes
                        // nothing, so the loop can only end if isCountMatch is already true.
                        while (!isCountMatch(partyPanel)) {
                            for (int pos = 0; pos < 42; pos++) {
                                int pick = order[pos];
                                if (((VmState[]) cardState.slots[14])[pick] != null) {
                                    VmState cardColor = ((VmState[]) cardState.slots[14])[pick];
                                    VmState teamSlot = Actions.getChildItem(partyPanel);
                                    Actions.addToCounter((short) 1, cardColor);
                                    // Each step moves one point: the card's counter goes up by 1
                                    // and the panel's counter goes down by 1.
                                    Actions.adjustCounter(-1, partyPanel);
                                    linkUnit(cardColor, teamSlot);
                                    Actions.advanceState(partyPanel);
                                }
                            }
                        }
                        Actions.setByteFour((byte) 6, unit);
                        VmState playArea = (VmState) getPlayerSprite().view.slots[6];
                        for (int base = 0; base < (byte) getShortAt(7, playArea); base++) {
                            int barColor = ((int[]) playArea.slots[30])[base];
                            int[] candidates = new int[42];
                            int candidateCount = 0;
                            for (int pos = 0; pos < 42; pos++) {
                                if (((VmState[]) cardState.slots[14])[pos] != null && matchesTag(base, ((VmState[]) cardState.slots[14])[pos])) {
                                    candidates[candidateCount++] = pos;
                                }
                            }
                            // This loop ends only when slots[28][base] reaches 0, so it relies on
                            // addToIntArray(base, -1, playArea) lowering that same entry by one
                            // each pass.
                            while (((int[]) playArea.slots[28])[base] > 0) {
                                // The pick range comes from slots[30][base], not from
                                // candidateCount. Only the first candidateCount entries of
                                // candidates are filled; the rest stay 0 and map to slot 0.
                                int dieColor = candidates[randomBetween((short) 0, (short) (barColor - 1))];
                                Actions.addToCounter((short) 1, ((VmState[]) cardState.slots[14])[dieColor]);
                                Actions.addToIntArray(base, -1, playArea);
                                setupPose(((VmState[]) cardState.slots[14])[dieColor]);
                            }
                        }
                        // When every entry is zero, the value at 2 is reset to 0 and play
                        // continues through action 42 on playArea.
                        if (allZero(playArea)) {
                            setShortAt(2, (short) 0, playArea);
                            dispatchAction((byte) 42, playArea);
                        }
                        if (getIntValue(unit) == 0) {
                            Actions.setByteFour((byte) 11, unit);
                        }
                        Actions.syncFlag(slot8);
                        if (Actions.getChildItem(unit).state == 0) {
                            Actions.forwardFlag(14, false, (VmState) getPlayerSprite().view.slots[11]);
                        }
                        VmState pad = slot8.manager;
                        setSlotVisibility((byte) getShortAt(2, unit), pad);
                        // The limit is set to 1 before steering, so steering sees the new limit.
                        cardState.limit = 1;
                        Actions.steerToward(findBestSlot(cardState), cardState);
                        setMarkedFlag(true, cardState);
                    }
                    refreshStatus(unit);
                    break;
                case 2:
                    Actions.setByteFour((byte) 4, unit);
                    Actions.layoutPanel(slot8.manager);
                    if (Actions.getChildItem(unit).state == 0) {
                        dispatchAction((byte) 0, slot8.manager);
                        setShortAt(6, (short) 3, unit);
                    }
                    break;
                case 3:
                    Actions.setByteFour((byte) 7, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 4:
                    applyAction(slot8);
                    Actions.setByteFour((byte) 6, unit);
                    Actions.layoutPanel(slot8.manager);
                    if (Actions.getChildItem(unit).state == 0) {
                        dispatchAction((byte) 0, slot8.manager);
                        setShortAt(6, (short) 1, unit);
                    }
                    break;
                case 5:
                    Actions.setByteFour((byte) 13, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 6:
                    Actions.setByteFour((byte) 13, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 7:
                    // Seat flag set, then count at least 5, then seat state zero leads to stage 9.
                    // A count at least 5 with a non-zero state leads to stage 10. A count below 5
                    // clears the flag. With no flag set, the stage becomes 12.
                    if (((boolean[]) unit.slots[9])[(byte) getShortAt(2, unit)]) {
                        if (((int[]) unit.slots[22])[(byte) getShortAt(2, unit)] >= 5) {
                            if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                                Actions.setByteFour((byte) 9, unit);
                                Actions.syncFlag(slot8);
                                break;
                            }
                            checkSets(true, unit);
                            Actions.setByteFour((byte) 10, unit);
                            break;
                        }
                        ((boolean[]) unit.slots[9])[(byte) getShortAt(2, unit)] = false;
                        Actions.setByteFour((byte) 12, unit);
                        if (Actions.getChildItem(unit).state == 0) {
                            Actions.forwardFlag(14, false, (VmState) getPlayerSprite().view.slots[11]);
                        }
                        break;
                    }
                    Actions.setByteFour((byte) 12, unit);
                    if (Actions.getChildItem(unit).state == 0) {
                        Actions.forwardFlag(14, false, (VmState) getPlayerSprite().view.slots[11]);
                    }
                    break;
                case 8: {
                    Actions.setByteFour((byte) 12, unit);
                    VmState playArea = (VmState) getPlayerSprite().view.slots[6];
                    byte bRow = Actions.pickSlotIndex(playArea);
                    VmState bufferSlot = slot8.camera;
                    int tTotal = 0;
                    for (int counter = 0; counter < Actions.getIntAt(10, bufferSlot); counter++) {
                        VmState cardVm = ((VmState[]) bufferSlot.slots[2])[counter];
                        boolean tracksOk = Actions.allTracksOk(bRow, cardVm);
                        int bonus = 0;
                        if (tracksOk) {
                            VmState dbBase = (VmState) getPlayerSprite().view.slots[6];
                            int dbDelta = getIndexAt(0, cardVm);
                            ((int[]) dbBase.slots[24])[dbDelta] = bRow;
                            bonus = getLevelLimit(cardVm);
                        }
                        tTotal += bonus;
                    }
                    // Integer division truncates, and both the base and the sum are floored at 3.
                    // For example, a bar of 7 gives 2, which is raised to 3; with tTotal of -1 the
                    // sum is 2, which is raised to 3 again. A bar of 14 gives 4, and with tTotal
                    // of 2 the limit is 6.
                    int barBase = ((int[]) ((VmState) getPlayerSprite().view.slots[6]).slots[30])[bRow] / 3;
                    if (barBase < 3) {
                        barBase = 3;
                    }
                    int bLimit;
                    if ((bLimit = barBase + tTotal) < 3) {
                        bLimit = 3;
                    }
                    Actions.addToIntArray(bRow, bLimit, playArea);
                    Actions.layoutPanel(slot8.manager);
                    // Int 23 is counted up only when the current seat is 0.
                    if ((byte) getShortAt(2, unit) == 0) {
                        Actions.setIntAt(23, Actions.getIntAt(23, unit) + 1, unit);
                    }
                    if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                        if (isFlagSet(unit)) {
                            Actions.forwardFlag(14, false, (VmState) getPlayerSprite().view.slots[11]);
                        }
                        if (((boolean[]) unit.slots[9])[(byte) getShortAt(2, unit)]) {
                            Actions.setByteFour((byte) 9, unit);
                            Actions.syncFlag(slot8);
                        } else if (checkSets(false, unit)) {
                            Actions.setByteFour((byte) 8, unit);
                            Actions.syncFlag(slot8);
                        }
                        refreshStatus(unit);
                    } else if (((boolean[]) unit.slots[9])[(byte) getShortAt(2, unit)]) {
                        checkSets(true, unit);
                        Actions.setByteFour((byte) 10, unit);
                        Actions.syncFlag(slot8);
                    } else if (unit.baseIndex != 0) {
                        Actions.foldBranch(getTarget(unit).camera);
                    }
                    // This runs after every branch above, so the manager always gets action 0 and
                    // the value at 6 always becomes 3.
                    dispatchAction((byte) 0, slot8.manager);
                    setShortAt(6, (short) 3, unit);
                    break;
                }
                case 9:
                    Actions.setByteFour((byte) 12, unit);
                    if (Actions.getChildItem(unit).state == 0) {
                        Actions.forwardFlag(14, false, (VmState) getPlayerSprite().view.slots[11]);
                    }
                    break;
                case 10:
                    Actions.setByteFour((byte) 40, unit);
                    refreshStatus(unit);
                    Actions.syncFlag(slot8);
                    break;
                case 11:
                    Actions.setByteFour((byte) 16, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 12:
                    Actions.setByteFour((byte) 17, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 13:
                    Actions.setByteFour((byte) 18, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 14:
                    Actions.setByteFour((byte) 23, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 15:
                    Actions.setByteFour((byte) 20, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 16:
                    // Every entry of slots[32] that is not already -1 is reset to -1 through
                    // setArrayValue.
                    for (int barCur = 0; barCur < 42; barCur++) {
                        if (((int[]) unit.slots[32])[barCur] != -1) {
                            Actions.setArrayValue(barCur, -1, unit);
                        }
                    }
                    Actions.setByteFour((byte) 21, unit);
                    Actions.setIntAt(5, 0, unit);
                    if (Actions.getChildItem(unit).state == 0) {
                        dispatchAction((byte) 0, slot8.manager);
                        setShortAt(6, (short) 1, unit);
                    }
                    break;
                case 17:
                    Actions.setByteFour((byte) 27, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 18:
                    Actions.setByteFour((byte) 28, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 19:
                    Actions.setByteFour((byte) 29, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 20:
                    Actions.setByteFour((byte) 25, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 21: {
                    // move the amount at counter 24 from the slot at counter 2 to the slot at counter 8
                    ((int[]) unit.slots[33])[Actions.getIntAt(2, unit)] = ((int[]) unit.slots[33])[Actions.getIntAt(2, unit)] - Actions.getIntAt(24, unit);
                    ((int[]) unit.slots[33])[Actions.getIntAt(8, unit)] = ((int[]) unit.slots[33])[Actions.getIntAt(8, unit)] + Actions.getIntAt(24, unit);
                    markPanel(getTarget(unit).manager);
                    // A zero at 3 records the owner of the source slot, and any other value
                    // records the owner of the target slot.
                    if ((byte) getShortAt(3, unit) == 0) {
                        Actions.setIntAt(12, ((int[]) unit.slots[31])[Actions.getIntAt(2, unit)], unit);
                    } else {
                        Actions.setIntAt(12, ((int[]) unit.slots[31])[Actions.getIntAt(8, unit)], unit);
                    }
                    Actions.setIntAt(14, Actions.getIntAt(8, unit), unit);
                    boolean sourceReady = Actions.hasMoves(unit);
                    boolean targetReady = canContinue(unit);
                    // When neither the source nor the target can move on, the manager is sent
                    // action 1 and the value at 6 becomes 2.
                    if (!sourceReady && !targetReady) {
                        dispatchAction((byte) 1, slot8.manager);
                        setShortAt(6, (short) 2, unit);
                    }
                    resetSelection(slot8.camera);
                    Actions.setIntAt(24, 0, unit);
                    // -1 at int 21 means no target is set.
                    if (Actions.getIntAt(21, unit) != -1) {
                        prepareTarget(unit);
                        Actions.setByteFour((byte) 30, unit);
                        Actions.syncFlag(slot8);
                    } else {
                        // && binds tighter than ||, so this reads as (neither side can continue)
                        // or (the child state is non-zero).
                        if (!sourceReady && !targetReady || Actions.getChildItem(unit).state != 0) {
                            Actions.setByteFour((byte) 21, unit);
                        } else {
                            Actions.setByteFour((byte) 31, unit);
                            setShortAt(6, (short) 0, unit);
                            Actions.syncFlag(slot8);
                        }
                        Actions.setIntAt(5, 0, unit);
                        updateMarks(slot8);
                    }
                    refreshStatus(unit);
                    break;
                }
                case 22:
                    if (((VmState[]) unit.slots[20])[Actions.getIntAt(21, unit)].state == 0) {
                        Actions.setByteFour((byte) 40, unit);
                        Actions.syncFlag(slot8);
                        break;
                    }
                    for (int item = 0; item < (byte) getShortAt(7, unit); item++) {
                        // The current seat is excluded. Any other seat with a non-zero step means
                        // play continues.
                        if (item != (byte) getShortAt(2, unit) && ((VmState[]) unit.slots[20])[item].step != 0) {
                            anyUsed = true;
                        }
                    }
                    if (anyUsed) {
                        byte lastPick = 0;
                        if ((byte) getShortAt(5, unit) == 2) {
                            lastPick = (byte) getShortAt(2, unit);
                        }
                        // Seat 0 is checked unless the value at 5 is 2, in which case the current
                        // seat at index 2 is checked.
                        if (!((boolean[]) unit.slots[6])[lastPick]) {
                            Actions.setByteFour((byte) 54, unit);
                            Actions.syncFlag(slot8);
                            refreshStatus(unit);
                            break;
                        }
                        Actions.setIntAt(21, -1, unit);
                        byte player = (byte) getShortAt(2, unit);
                        // The same threshold of 5 is used in action 7 to decide whether to go to
                        // stage 9 or 10.
                        if (((int[]) unit.slots[22])[player] >= 5) {
                            ((boolean[]) unit.slots[9])[(byte) getShortAt(2, unit)] = true;
                            Actions.setByteFour((byte) 9, unit);
                            Actions.syncFlag(slot8);
                            break;
                        }
                        Actions.setByteFour((byte) 21, unit);
                        Actions.setIntAt(5, 0, unit);
                        updateMarks(slot8);
                        break;
                    }
                    Actions.setByteFour((byte) 40, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 23:
                    if (Actions.getChildItem(unit).state == 0) {
                        if (!((boolean[]) unit.slots[5])[(byte) getShortAt(2, unit)]) {
                            Actions.setByteFour((byte) 53, unit);
                            Actions.setIntAt(5, 0, unit);
                            updateMarks(slot8);
                            Actions.arrange(slot8.manager);
                            refreshStatus(unit);
                        } else {
                            Actions.setByteFour((byte) 21, unit);
                            Actions.setIntAt(5, 0, unit);
                            updateMarks(slot8);
                            refreshStatus(unit);
                        }
                    } else {
                        byte lastPick = 0;
                        if ((byte) getShortAt(5, unit) == 2) {
                            // Seat 0 is used unless the value at 5 is 2, as in action 22.
                            lastPick = (byte) getShortAt(2, unit);
                        }
                        if (!((boolean[]) unit.slots[5])[lastPick]) {
                            Actions.setByteFour((byte) 53, unit);
                            Actions.arrange(slot8.manager);
                            refreshStatus(unit);
                            break;
                        }
                        dispatchAction((byte) 50, unit);
                        Actions.restoreState(slot8.camera);
                        Actions.setFieldThree(-1, unit);
                    }
                    dispatchAction((byte) 1, slot8.manager);
                    setShortAt(6, (short) 2, unit);
                    break;
                case 24:
                    Actions.setByteFour((byte) 36, unit);
                    if (Actions.getChildItem(unit).state == 0) {
                        dispatchAction((byte) 0, slot8.manager);
                        setShortAt(6, (short) 1, unit);
                    }
                    break;
                case 25:
                    Actions.setByteFour((byte) 35, unit);
                    Actions.arrange(slot8.manager);
                    break;
                // This is the same transfer as in action 21, but without the owner, target and
                // continuation checks. It then resumes through action 42.
                case 26:
                    ((int[]) unit.slots[33])[Actions.getIntAt(2, unit)] = ((int[]) unit.slots[33])[Actions.getIntAt(2, unit)] - Actions.getIntAt(24, unit);
                    ((int[]) unit.slots[33])[Actions.getIntAt(8, unit)] = ((int[]) unit.slots[33])[Actions.getIntAt(8, unit)] + Actions.getIntAt(24, unit);
                    resetSelection(slot8.camera);
                    Actions.setIntAt(24, 0, unit);
                    Actions.setByteFour((byte) 36, unit);
                    dispatchAction((byte) 42, unit);
                    break;
                case 27:
                    if (unit.baseIndex != 0 && Actions.getChildItem(unit).state == 0 && getShortSlot8(unit) > 0) {
                        VmState minis = (VmState) ((VmState) unit.slots[18]).slots[1];
                        // The guard keeps the item index at 356 or above. For example, a value of
                        // 1 gives item 356 and a value of 3 gives item 358.
                        GameObject miniS = (GameObject) Actions.getItemAt(356 + getShortSlot8(unit) - 1, minis);
                        // Only items with score 9 are reset to frame 0 and deselected.
                        if (miniS.score == 9) {
                            Actions.setFrameIndex(0, miniS);
                            setSelected2(false, miniS);
                        }
                    }
                    if (Actions.getChildItem(unit).state == 0) {
                        if (((byte[]) unit.slots[10])[(byte) getShortAt(2, unit)] == 1) {
                            Actions.setByteFour((byte) 50, unit);
                            Actions.syncFlag(slot8);
                            break;
                        }
                        dispatchAction((byte) 28, unit);
                        break;
                    }
                    dispatchAction((byte) 28, unit);
                    break;
                case 28:
                    if (unit.baseIndex != 0 && Actions.getChildItem(unit).state == 0 && getShortSlot8(unit) > 0) {
                        VmState minis = (VmState) ((VmState) unit.slots[18]).slots[1];
                        GameObject miniS = (GameObject) Actions.getItemAt(356 + getShortSlot8(unit) - 1, minis);
                        if (miniS.score == 9) {
                            Actions.setFrameIndex(0, miniS);
                            setSelected2(false, miniS);
                        }
                    }
                    Actions.setByteFour((byte) 11, unit);
                    if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                        ((boolean[]) unit.slots[4])[(byte) getShortAt(2, unit)] = true;
                        // For the current seat, a marker of 1 becomes 2. Other marker values are
                        // left as they are.
                        if (((byte[]) unit.slots[10])[(byte) getShortAt(2, unit)] == 1) {
                            ((byte[]) unit.slots[10])[(byte) getShortAt(2, unit)] = 2;
                        }
                    }
                    Actions.advanceState(unit);
                    if (Actions.getChildItem(unit).state != 0) {
                        Actions.setByteFour((byte) 11, unit);
                        Actions.forwardFlag(14, false, (VmState) getPlayerSprite().view.slots[11]);
                    } else {
                        // sum of the values held by the current player
                        int total = 0;
                        for (int pos = 0; pos < 42; pos++) {
                            if (((int[]) unit.slots[31])[pos] == (byte) getShortAt(2, unit)) {
                                total += ((int[]) unit.slots[33])[pos];
                            }
                        }
                        // A holding total of 500 or more ends the turn. The first other seat whose
                        // step is non-zero is stored at int 21. If no such seat exists, int 21
                        // keeps its previous value.
                        if (total >= 500) {
                            endOfPlayerTurn = true;
                            for (int item = 0; item < (byte) getShortAt(7, unit); item++) {
                                if (item != (byte) getShortAt(2, unit) && ((VmState[]) unit.slots[20])[item].step != 0) {
                                    Actions.setIntAt(21, item, unit);
                                    break;
                                }
                            }
                        }
                    }
                    if (endOfPlayerTurn) {
                        Actions.setByteFour((byte) 14, unit);
                        refreshStatus(unit);
                    }
                    Actions.syncFlag(slot8);
                    // When the turn has ended, action 8 is not run, even if the flag is set.
                    if (isFlagSet(unit) && !endOfPlayerTurn) {
                        dispatchAction((byte) 8, unit);
                    }
                    break;
                case 29: {
                    // A negative entry for the target seat stops the action, unless the value at 5
                    // is 2.
                    if (((int[]) unit.slots[27])[Actions.getIntAt(21, unit)] < 0 && (byte) getShortAt(5, unit) != 2) {
                        Actions.setByteFour((byte) 41, unit);
                        Actions.syncFlag(slot8);
                        break;
                    }
                    shiftValue(-100, (VmState) getPlayerSprite().view.slots[4]);
                    // The driver's child is deactivated only when the value at 5 is neither 0 nor
                    // 2.
                    if ((byte) getShortAt(5, unit) != 0 && (byte) getShortAt(5, unit) != 2) {
                        Actions.setActive(false, childAt(2, (VmState) driver.slots[0]));
                    }
                    break;
                }
                case 30: {
                    shiftValue(-100, (VmState) getPlayerSprite().view.slots[4]);
                    if ((byte) getShortAt(5, unit) != 0 && (byte) getShortAt(5, unit) != 2) {
                        Actions.setActive(false, childAt(2, (VmState) driver.slots[0]));
                    }
                    break;
                }
                case 31:
                    Actions.setByteFour((byte) 11, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 32:
                    if (unit.maxLimit != 0) {
                        Actions.setByteFour((byte) 5, unit);
                        refreshStatus(unit);
                        Actions.syncFlag(slot8);
                        break;
                    }
                    applyAction(slot8);
                    Actions.setByteFour((byte) 6, unit);
                    Actions.layoutPanel(slot8.manager);
                    if (Actions.getChildItem(unit).state == 0) {
                        dispatchAction((byte) 0, slot8.manager);
                        setShortAt(6, (short) 1, unit);
                    }
                    break;
                case 34:
                    if (Actions.getChildItem(unit).state == 0) {
                        ((boolean[]) unit.slots[2])[(byte) getShortAt(2, unit)] = true;
                    }
                    dispatchAction((byte) 8, unit);
                    refreshStatus(unit);
                    break;
                case 35:
                    Actions.setByteFour((byte) 49, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 36:
                    Actions.setByteFour((byte) 33, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 37:
                    Actions.setByteFour((byte) 51, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 38:
                    Actions.setByteFour((byte) 52, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 39:
                    if (Actions.getChildItem(unit).state == 0) {
                        ((boolean[]) unit.slots[5])[(byte) getShortAt(2, unit)] = true;
                        Actions.setByteFour((byte) 21, unit);
                        refreshStatus(unit);
                        break;
                    }
                    dispatchAction((byte) 50, unit);
                    Actions.restoreState(slot8.camera);
                    Actions.setFieldThree(-1, unit);
                    break;
                case 40:
                    // seat starts at 0 and changes only when the value at 5 is 2.
                    if ((byte) getShortAt(5, unit) == 2) {
                        seat = (byte) getShortAt(2, unit);
                    }
                    ((boolean[]) unit.slots[6])[seat] = true;
                    // The seat is chosen the same way as lastPick in action 22. The flag set just
                    // above is therefore the one that 22 tests, and 22 does not turn back to stage
                    // 54 for this seat.
                    dispatchAction((byte) 22, unit);
                    break;
                case 41:
                    if (Actions.getChildItem(unit).state == 0) {
                        ((boolean[]) unit.slots[7])[(byte) getShortAt(2, unit)] = true;
                    }
                    dispatchAction((byte) 21, unit);
                    break;
                case 42:
                    // continue according to the stage stored at index 4
                    if ((byte) getShortAt(4, unit) == 4) {
                        if (unit.maxLimit != 0) {
                            Actions.setByteFour((byte) 5, unit);
                        } else {
                            applyAction(slot8);
                            Actions.setByteFour((byte) 6, unit);
                            Actions.layoutPanel(slot8.manager);
                            if (Actions.getChildItem(unit).state == 0) {
                                dispatchAction((byte) 0, slot8.manager);
                                setShortAt(6, (short) 1, unit);
                            }
                        }
                    } else if ((byte) getShortAt(4, unit) == 6) {
                        if (!allZero(unit)) {
                            // Returning here skips the refreshStatus, syncFlag and
                            // setupPose(slot8.manager) calls that every other path through the
                            // switch reaches, so nothing is redrawn or synced until every entry is
                            // zero.
                            return;
                        }
                        if (isFlagSet(unit)) {
                            dispatchAction((byte) 8, unit);
                        } else {
                            Actions.setByteFour((byte) 11, unit);
                        }
                    } else if ((byte) getShortAt(4, unit) == 12) {
                        if (unit.baseIndex == 0) {
                            Actions.setByteFour((byte) 19, unit);
                            if (isFlagSet(unit)) {
                                Actions.setByteFour((byte) 21, unit);
                                Actions.setIntAt(5, 0, unit);
                                if (Actions.getChildItem(unit).state == 0) {
                                    dispatchAction((byte) 0, slot8.manager);
                                    setShortAt(6, (short) 1, unit);
                                }
                            }
                        }
                    } else if ((byte) getShortAt(4, unit) == 21) {
                        if (Actions.getChildItem(unit).state == 0) {
                            if (!((boolean[]) unit.slots[3])[(byte) getShortAt(2, unit)]) {
                                Actions.setByteFour((byte) 15, unit);
                                Actions.syncFlag(slot8);
                                ((boolean[]) unit.slots[3])[(byte) getShortAt(2, unit)] = true;
                            } else {
                                Actions.setByteFour((byte) 23, unit);
                            }
                        } else {
                            Actions.setByteFour((byte) 23, unit);
                        }
                    } else if ((byte) getShortAt(4, unit) == 36) {
                        if (unit.baseIndex == 0) {
                            Actions.setByteFour((byte) 44, unit);
                            Actions.foldBranch(getTarget(unit).camera);
                        }
                    } else if ((byte) getShortAt(4, unit) == 23) {
                        if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state != 0
                                && (((int[]) unit.slots[33])[Actions.getIntAt(2, unit)] <= 0 || ((int[]) unit.slots[33])[Actions.getIntAt(8, unit)] <= 0)) {
                            // Only refreshStatus is skipped. syncFlag below still runs.
                            redraw = false;
                        }
                    } else if ((byte) getShortAt(4, unit) == 24) {
                        Actions.setByteFour((byte) 23, unit);
                    } else if ((byte) getShortAt(4, unit) == 45 && unit.baseIndex == 0) {
                        Actions.setByteFour((byte) 19, unit);
                        if (isFlagSet(unit)) {
                            Actions.setByteFour((byte) 21, unit);
                            Actions.setIntAt(5, 0, unit);
                        }
                    }
                    if (redraw) {
                        refreshStatus(unit);
                    }
                    Actions.syncFlag(slot8);
                    break;
                case 44:
                    Actions.setByteFour((byte) 13, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 46:
                    Actions.setByteFour((byte) 10, unit);
                    Actions.syncFlag(slot8);
                    if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                        Actions.forwardFlag(5, false, (VmState) getPlayerSprite().view.slots[11]);
                    }
                    break;
                case 47:
                    applyAction(slot8);
                    break;
                case 48:
                    if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                        refreshStatus(unit);
                    }
                    Actions.setByteFour((byte) 24, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 49:
                    if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0 && !((boolean[]) unit.slots[7])[(byte) getShortAt(2, unit)]) {
                        Actions.setByteFour((byte) 26, unit);
                        Actions.syncFlag(slot8);
                        refreshStatus(unit);
                        break;
                    }
                    Actions.setByteFour((byte) 25, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 50:
                    if (Actions.getIntAt(21, unit) != -1) {
                        prepareTarget(unit);
                        if (((VmState[]) unit.slots[20])[Actions.getIntAt(21, unit)].state == 0) {
                            Actions.setByteFour((byte) 40, unit);
                            refreshStatus(unit);
                        } else {
                            Actions.setByteFour((byte) 30, unit);
                            updateMarks(slot8);
                            refreshStatus(unit);
                        }
                        Actions.syncFlag(slot8);
                    }
                    if ((byte) getShortAt(4, unit) != 30 && (byte) getShortAt(4, unit) != 40) {
                        Actions.setByteFour((byte) 21, unit);
                        Actions.setIntAt(5, 0, unit);
                        // When the value at 3 is 0, the owner of the source slot goes to 12 and
                        // the owner of the target goes to 13. When it is 1 or 2, the two owners
                        // are swapped. Any other value clears 12, 13 and 14 to -1 and skips
                        // re-entering action 1.
                        if ((byte) getShortAt(3, unit) == 0) {
                            Actions.setIntAt(12, ((int[]) unit.slots[31])[Actions.getIntAt(2, unit)], unit);
                            Actions.setIntAt(13, ((int[]) unit.slots[31])[Actions.getIntAt(8, unit)], unit);
                            Actions.setIntAt(14, Actions.getIntAt(8, unit), unit);
                            dispatchAction((byte) 1, slot8.manager);
                            setShortAt(6, (short) 2, unit);
                        } else if ((byte) getShortAt(3, unit) != 1 && (byte) getShortAt(3, unit) != 2) {
                            Actions.setIntAt(12, -1, unit);
                            Actions.setIntAt(13, -1, unit);
                            Actions.setIntAt(14, -1, unit);
                        } else {
                            Actions.setIntAt(12, ((int[]) unit.slots[31])[Actions.getIntAt(8, unit)], unit);
                            Actions.setIntAt(13, ((int[]) unit.slots[31])[Actions.getIntAt(2, unit)], unit);
                            Actions.setIntAt(14, Actions.getIntAt(8, unit), unit);
                            dispatchAction((byte) 1, slot8.manager);
                            setShortAt(6, (short) 2, unit);
                        }
                        updateMarks(slot8);
                        if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                            refreshStatus(unit);
                        }
                    }
                    break;
                case 51:
                    Actions.setByteFour((byte) 37, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 52:
                    if (isFlagSet(unit)) {
                        Actions.setByteFour((byte) 36, unit);
                        if (Actions.getChildItem(unit).state == 0) {
                            dispatchAction((byte) 0, slot8.manager);
                            setShortAt(6, (short) 1, unit);
                        }
                    } else if (Actions.getChildItem(unit).state == 0) {
                        Actions.setByteFour((byte) 48, unit);
                    } else {
                        Actions.setByteFour((byte) 33, unit);
                    }
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 53:
                    Actions.setByteFour((byte) 3, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 54:
                    Actions.setByteFour((byte) 31, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                case 55:
                    Actions.setByteFour((byte) 46, unit);
                    Actions.syncFlag(slot8);
                    break;
                case 56:
                    if (Actions.getChildItem(unit).state == 0 && !((boolean[]) unit.slots[2])[(byte) getShortAt(2, unit)]) {
                        applyAction(slot8);
                        Actions.setByteFour((byte) 47, unit);
                        Actions.layoutPanel(slot8.manager);
                        Actions.syncFlag(slot8);
                        refreshStatus(unit);
                        break;
                    }
                    Actions.setByteFour((byte) 12, unit);
                    refreshStatus(unit);
                    break;
                case 65:
                    Actions.setByteFour((byte) 22, unit);
                    Actions.syncFlag(slot8);
                    refreshStatus(unit);
                    break;
                default:
                    break;
            }
            setupPose(slot8.manager);
            return;
        }
        // Both selectable items 195 and 196 are deselected for every action on this path,
        // including actions that set no timing.
        VmState bag = (VmState) getPlayerSprite().view.slots[6];
        VmState owner = Actions.getLinkedChild(bag);
        setSelected2(false, (GameObject) Actions.getItemAt(196, owner));
        setSelected2(false, (GameObject) Actions.getItemAt(195, owner));
        if (action == 0) {
            // Action 0 sets all three values before slots[2] is cleared, so the early return does
            // not skip any of them.
            Actions.setIntAt(2, 2000, unit);
            Actions.setIntAt(20, 250, unit);
            Actions.setIntAt(1, 3, unit);
            if (unit.slots[2] != null) {
                unit.slots[2] = null;
                return;
            }
        } else if (action == 1) {
            Actions.setIntAt(2, 6000, unit);
            // For action 1, slots[2] is cleared only when the bag's child state is zero.
            if (Actions.getChildItem(bag).state == 0 && unit.slots[2] != null) {
                unit.slots[2] = null;
                return;
            }
        } else if (action == 2 || action == 3 || action == 4 || action == 5) {
            if (action == 3 && unit.slots[2] != null) {
                unit.slots[2] = null;
            }
            Actions.setIntAt(2, 15000, unit);
        }
    }
}
