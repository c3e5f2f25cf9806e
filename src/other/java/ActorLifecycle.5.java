/**
 * Runs an actor state machine through one static method, processCommand, which takes an action
 * code and a SceneData and branches on the scene's flags. If flags is anything other than 24, the
 * action selects a switch case. That case writes a new code through setByte4 and refreshes the
 * GameObject held in scene.slots[12]. It also updates per-index arrays in scene.slots and in the
 * root scene's slots, and may call processCommand again on that object's buffer or on the same
 * scene. If flags is 24, two pooled objects are deactivated and fixed values are written with
 * setIntAt. Most cases index their arrays by the low byte of getShortAt(2, scene), called the
 * current index below.
 */
public final class ActorLifecycle {

    /**
     * The method re-enters itself in two ways. It calls processCommand on weaponCtxObj.buffer with
     * action 0 or 1, and each such call is followed by a setShortAt(6, ...) on the calling scene.
     * It also calls processCommand on the same scene with another action, such as 8, 21, 22, 28,
     * 42 or 50. A nested call takes the switch or the flags-24 block according to that scene's own
     * flags. Action values with no case, such as 33, 43 and 45, only reach the arrangeSlots call
     * after the switch.
     */
    public static void processCommand(byte action, SceneData scene) {
        // Any flags value other than 24 takes the switch path; exactly 24 skips it and goes to the
        // block after the switch.
        if (scene.flags != 24) {
            // menuScene is read only by cases 29 and 30, which hide child 2 of its first slot.
            SceneData menuScene = (SceneData) getRootNode().rootScene.slots[3];
            // weaponCtxObj is the object most cases hand to updateFlag. Its buffer receives the
            // nested processCommand calls and the closing arrangeSlots, and its cache holds the
            // unit data used by cases 1, 8, 21, 23, 26 and 39.
            GameObject weaponCtxObj = (GameObject) scene.slots[12];
            // These locals are declared once for the whole switch. selEntryIdx serves as a 0/1
            // flag in case 22, isStatusOk lets case 42 skip adjustVolume, endTurn is set by case
            // 28, and vicChar holds the index that case 40 marks.
            int selEntryIdx = 0;
            boolean isStatusOk = true;
            boolean endTurn = false;
            byte vicChar = 0;
            switch (action) {
                case 0:
                    // If checkCondition succeeds, code 46 is written after 5 and the case ends. If
                    // it fails, control continues into case 1 with only code 5 written.
                    setByte4((byte) 5, scene);
                    if (checkCondition(scene)) {
                        setByte4((byte) 46, scene);
                        BattleAnimator.updateFlag(weaponCtxObj);
                        adjustVolume(scene);
                        break;
                    }
                    // falls through to case 1 when the condition fails
                case 1:
                    // Only the low byte of short 5 is compared, so a stored 256 counts as zero
                    // here. A phase-0 scene with a nonzero byte takes this branch; every other
                    // combination runs the bulk reassignment in the else branch.
                    if (scene.phase == 0 && (byte) BattleAnimator.getShortAt(5, scene) != 0) {
                        setByte4((byte) 3, scene);
                        BattleAnimator.updateFlag(weaponCtxObj);
                        // At level 0, code 4 and updateStatus are added. When the slot from
                        // getSlotByIndex is in phase 0, the buffer is also restarted with action 0
                        // and short 6 of this scene becomes 1.
                        if (scene.level == 0) {
                            setByte4((byte) 4, scene);
                            updateStatus(weaponCtxObj.buffer);
                            if (getSlotByIndex(scene).phase == 0) {
                                processCommand((byte) 0, weaponCtxObj.buffer);
                                BattleAnimator.setShortAt(6, (short) 1, scene);
                            }
                        }
                    } else {
                        // unitGroup.slots[14] is read as a 42-entry SceneData array, and its null
                        // entries are skipped everywhere below.
                        SceneData unitGroup = weaponCtxObj.cache;
                        SceneData battleState = (SceneData) getRootNode().rootScene.slots[6];
                        // random permutation of the 42 unit slots
                        int[] aiElemArr = new int[42];
                        for (int r = 0; r < 42; r++) {
                            aiElemArr[r] = r;
                        }
                        // Each position r is swapped with an index m returned by randomShort for
                        // the range 0 to 41, and the swap is skipped when m equals r. Because only
                        // swaps are made, every value from 0 to 41 stays in the array exactly
                        // once, so each pass below visits every slot once.
                        for (int r = 0; r < 42; r++) {
                            short m = randomShort((short) 0, (short) 41);
                            if (r != m) {
                                int temp = aiElemArr[r];
                                aiElemArr[r] = aiElemArr[m];
                                aiElemArr[m] = temp;
                            }
                        }
                        // Full passes repeat until allSet reports true for battleState. Within a
                        // pass each non-null entity is handled once, in the shuffled order, so the
                        // entity reached first changes from call to call.
                        while (!allSet(battleState)) {
                            for (int ai = 0; ai < 42; ai++) {
                                int entityNum = aiElemArr[ai];
                                if (((SceneData[]) unitGroup.slots[14])[entityNum] != null) {
                                    SceneData entityCache = ((SceneData[]) unitGroup.slots[14])[entityNum];
                                    // cmdCfgScene is looked up for each entity before addCounter
                                    // and advanceFrame act on battleState. Each entity is
                                    // therefore refreshed against the slot getSlotByIndex returns
                                    // at that point in the pass.
                                    SceneData cmdCfgScene = getSlotByIndex(battleState);
                                    setByte4((short) 1, entityCache);
                                    addCounter(-1, battleState);
                                    refreshState(entityCache, cmdCfgScene);
                                    advanceFrame(battleState);
                                }
                            }
                        }
                        // Code 6 is written after the reassignment loop and before the per-index
                        // distribution that follows.
                        setByte4((byte) 6, scene);
                        // bs2 reads the same root slot 6 that battleState was read from.
                        SceneData bs2 = (SceneData) getRootNode().rootScene.slots[6];
                        // There is one outer pass per index si from 0 up to the low byte of short
                        // 7 of bs2. slots[30][si] supplies the draw bound for that pass, and
                        // slots[28][si] is the count that must fall to zero or below.
                        for (int si = 0; si < (byte) BattleAnimator.getShortAt(7, bs2); si++) {
                            int maxResetTurn = ((int[]) bs2.slots[30])[si];
                            int[] shieldUnitNumList = new int[42];
                            int curNseu = 0;
                            // shieldUnitNumList collects, in ascending order, the numbers of
                            // non-null entities for which matchesState(si, ...) is true, and
                            // curNseu ends as their count. For example, if only entities 3, 10 and
                            // 17 match, the list starts 3, 10, 17 and curNseu is 3.
                            for (int r = 0; r < 42; r++) {
                                if (((SceneData[]) unitGroup.slots[14])[r] != null
                                        && BattleAnimator.matchesState(si, ((SceneData[]) unitGroup.slots[14])[r])) {
                                    shieldUnitNumList[curNseu++] = r;
                                }
                            }
                            // The loop runs while slots[28][si] stays positive. addToSlot(si, -1,
                            // bs2) is the only step in the body that passes a negative amount for
                            // si.
                            while (((int[]) bs2.slots[28])[si] > 0) {
                                // The list position is drawn between 0 and maxResetTurn - 1, a
                                // bound read from slots[30][si] at the top of the pass. Nothing in
                                // the loop excludes an entity that was already drawn.
                                int entityNum = shieldUnitNumList[randomShort((short) 0, (short) (maxResetTurn - 1))];
                                setByte4((short) 1, ((SceneData[]) unitGroup.slots[14])[entityNum]);
                                addToSlot(si, -1, bs2);
                                arrangeSlots(((SceneData[]) unitGroup.slots[14])[entityNum]);
                            }
                        }
                        // When allZero holds for bs2, short 2 of bs2 is set to 0 before bs2 itself
                        // is passed to processCommand with action 42.
                        if (BattleAnimator.allZero(bs2)) {
                            BattleAnimator.setShortAt(2, (short) 0, bs2);
                            processCommand((byte) 42, bs2);
                        }
                        // This is BattleAnimator.checkCondition, which returns a number, unlike
                        // the local boolean checkCondition tested in case 0. A result of 0 writes
                        // code 11 after the code 6 above.
                        if (BattleAnimator.checkCondition(scene) == 0) {
                            setByte4((byte) 11, scene);
                        }
                        BattleAnimator.updateFlag(weaponCtxObj);
                        // Flag 14 of root slot 11 is cleared only when the slot is in phase 0. The
                        // same step appears in cases 7, 9 and 28.
                        if (getSlotByIndex(scene).phase == 0) {
                            setSlotFlag(14, false, (SceneData) getRootNode().rootScene.slots[11]);
                        }
                        SceneData targetBuffer = weaponCtxObj.buffer;
                        // The buffer's entry is chosen by the current index, the same index other
                        // cases use for their per-index arrays.
                        BattleAnimator.selectEntry((int) (byte) BattleAnimator.getShortAt(2, scene), targetBuffer);
                        // mask is set to 1 before acquireLock is called. chooseNextTarget receives
                        // the lock's result before setActive(true) runs, so the group is marked
                        // active only after a target has been chosen.
                        unitGroup.mask = 1;
                        BattleAnimator.chooseNextTarget(BattleAnimator.acquireLock(unitGroup), unitGroup);
                        BattleAnimator.setActive(true, unitGroup);
                    }
                    // This line is reached from both branches of case 1 and from a failed check in
                    // case 0, so each of those paths calls adjustVolume exactly once.
                    adjustVolume(scene);
                    break;
                case 2:
                    // These are the same steps as the level-0 part of case 1, except that short 6
                    // receives 3 instead of 1.
                    setByte4((byte) 4, scene);
                    updateStatus(weaponCtxObj.buffer);
                    if (getSlotByIndex(scene).phase == 0) {
                        processCommand((byte) 0, weaponCtxObj.buffer);
                        BattleAnimator.setShortAt(6, (short) 3, scene);
                    }
                    break;
                case 3:
                    // Cases of this form only write a new code and refresh weaponCtxObj. Cases 5,
                    // 6 and 44 all write the same code 13.
                    setByte4((byte) 7, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 4:
                    // Case 4 runs arrangeObject first, then writes code 6 and follows the level-0
                    // steps of case 1. Case 32 at level 0 and case 42 with short 4 equal to 4
                    // repeat this sequence.
                    arrangeObject(weaponCtxObj);
                    setByte4((byte) 6, scene);
                    updateStatus(weaponCtxObj.buffer);
                    if (getSlotByIndex(scene).phase == 0) {
                        processCommand((byte) 0, weaponCtxObj.buffer);
                        BattleAnimator.setShortAt(6, (short) 1, scene);
                    }
                    break;
                case 5:
                    setByte4((byte) 13, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 6:
                    setByte4((byte) 13, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 7:
                    // When slots[9] is set for the current index and slots[22] there is 5 or more,
                    // a phase-0 entry in slots[20] gets code 9, and any other phase gets
                    // updateFlagState(true) and code 10. When slots[22] is under 5, the slots[9]
                    // mark is cleared and code 12 is written.
                    if (((boolean[]) scene.slots[9])[(byte) BattleAnimator.getShortAt(2, scene)]) {
                        if (((int[]) scene.slots[22])[(byte) BattleAnimator.getShortAt(2, scene)] >= 5) {
                            if (((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)].phase == 0) {
                                setByte4((byte) 9, scene);
                                BattleAnimator.updateFlag(weaponCtxObj);
                                break;
                            }
                            BattleAnimator.updateFlagState(true, scene);
                            setByte4((byte) 10, scene);
                            break;
                        }
                        ((boolean[]) scene.slots[9])[(byte) BattleAnimator.getShortAt(2, scene)] = false;
                        setByte4((byte) 12, scene);
                        if (getSlotByIndex(scene).phase == 0) {
                            setSlotFlag(14, false, (SceneData) getRootNode().rootScene.slots[11]);
                        }
                        break;
                    }
                    // This is reached when slots[9] is not set for the current index. It gives the
                    // same result as the clearing branch above but leaves the mark untouched.
                    setByte4((byte) 12, scene);
                    if (getSlotByIndex(scene).phase == 0) {
                        setSlotFlag(14, false, (SceneData) getRootNode().rootScene.slots[11]);
                    }
                    break;
                case 8: {
                    // Code 12 is written first. The phase-0 and slots[9] branches below may call
                    // setByte4 again on the same scene.
                    setByte4((byte) 12, scene);
                    SceneData battleCfgScene = (SceneData) getRootNode().rootScene.slots[6];
                    // selUnitNo is the value stored into slots[24] below, the index into slots[30]
                    // of root slot 6, and the index handed to addToSlot.
                    byte selUnitNo = BattleAnimator.getByteValue2(battleCfgScene);
                    SceneData unitList = weaponCtxObj.cache;
                    int totalPos = 0;
                    // The loop bound getInt1(10, unitList) is read again on every iteration. A
                    // unit for which isMatch is true has its entity number, from getInt0(0, unit),
                    // mapped to selUnitNo in slots[24], and adds pickFrameIndex(unit) to totalPos;
                    // other units add 0.
                    for (int i = 0; i < getInt1(10, unitList); i++) {
                        SceneData unit = ((SceneData[]) unitList.slots[2])[i];
                        boolean matches = isMatch(selUnitNo, unit);
                        int tamChange = 0;
                        if (matches) {
                            SceneData sl = (SceneData) getRootNode().rootScene.slots[6];
                            int entityIdx = getInt0(0, unit);
                            ((int[]) sl.slots[24])[entityIdx] = selUnitNo;
                            tamChange = pickFrameIndex(unit);
                        }
                        totalPos += tamChange;
                    }
                    // The amount handed to addToSlot is a third of slots[30][selUnitNo] raised to
                    // at least 3, plus totalPos, with the sum raised to at least 3 again. For
                    // example, 7 / 3 gives 2, which becomes 3, and a totalPos of -2 then yields 1,
                    // which also becomes 3. Likewise 30 / 3 gives 10, and a totalPos of 4 yields
                    // 14.
                    int midData = ((int[]) ((SceneData) getRootNode().rootScene.slots[6]).slots[30])[selUnitNo] / 3;
                    if (midData < 3) {
                        midData = 3;
                    }
                    int addSpVol;
                    if ((addSpVol = midData + totalPos) < 3) {
                        addSpVol = 3;
                    }
                    addToSlot(selUnitNo, addSpVol, battleCfgScene);
                    updateStatus(weaponCtxObj.buffer);
                    // Int 23 is incremented only while the current index is 0.
                    if ((byte) BattleAnimator.getShortAt(2, scene) == 0) {
                        BattleAnimator.setIntAt(23, getInt1(23, scene) + 1, scene);
                    }
                    // For a phase-0 entry at the current index, flag 14 is cleared if
                    // isSlotEnabled holds. Then a set slots[9] mark picks code 9, or else
                    // updateFlagState(false) returning true picks code 8. If neither applies, the
                    // code 12 from above is the only one written.
                    if (((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)].phase == 0) {
                        if (isSlotEnabled(scene)) {
                            setSlotFlag(14, false, (SceneData) getRootNode().rootScene.slots[11]);
                        }
                        if (((boolean[]) scene.slots[9])[(byte) BattleAnimator.getShortAt(2, scene)]) {
                            setByte4((byte) 9, scene);
                            BattleAnimator.updateFlag(weaponCtxObj);
                        } else if (BattleAnimator.updateFlagState(false, scene)) {
                            setByte4((byte) 8, scene);
                            BattleAnimator.updateFlag(weaponCtxObj);
                        }
                        adjustVolume(scene);
                    } else if (((boolean[]) scene.slots[9])[(byte) BattleAnimator.getShortAt(2, scene)]) {
                        BattleAnimator.updateFlagState(true, scene);
                        setByte4((byte) 10, scene);
                        BattleAnimator.updateFlag(weaponCtxObj);
                    } else if (scene.pos != 0) {
                        BattleAnimator.runCommand(BattleAnimator.getNode(scene).cache);
                    }
                    // Whichever branch ran, the buffer is restarted with action 0 and short 6
                    // becomes 3, as in case 2.
                    processCommand((byte) 0, weaponCtxObj.buffer);
                    BattleAnimator.setShortAt(6, (short) 3, scene);
                    break;
                }
                case 9:
                    setByte4((byte) 12, scene);
                    if (getSlotByIndex(scene).phase == 0) {
                        setSlotFlag(14, false, (SceneData) getRootNode().rootScene.slots[11]);
                    }
                    break;
                case 10:
                    setByte4((byte) 40, scene);
                    adjustVolume(scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 11:
                    setByte4((byte) 16, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 12:
                    setByte4((byte) 17, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 13:
                    setByte4((byte) 18, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 14:
                    setByte4((byte) 23, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 15:
                    setByte4((byte) 20, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 16:
                    // Each slots[32] entry that is not already -1 is reset through setArrayValue,
                    // so entries already at -1 trigger no call.
                    for (int l = 0; l < 42; l++) {
                        if (((int[]) scene.slots[32])[l] != -1) {
                            setArrayValue(l, -1, scene);
                        }
                    }
                    setByte4((byte) 21, scene);
                    // Int 5 is zeroed together with code 21 here and in cases 21, 22, 23, 42 and
                    // 50. Case 39 writes code 21 without zeroing it.
                    BattleAnimator.setIntAt(5, 0, scene);
                    if (getSlotByIndex(scene).phase == 0) {
                        processCommand((byte) 0, weaponCtxObj.buffer);
                        BattleAnimator.setShortAt(6, (short) 1, scene);
                    }
                    break;
                case 17:
                    setByte4((byte) 27, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 18:
                    setByte4((byte) 28, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 19:
                    setByte4((byte) 29, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 20:
                    setByte4((byte) 25, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                // The amount in int 24 is subtracted from slots[33] at the index in int 2 and
                // added at the index in int 8. For example, with 100 and 20 at those indices and
                // an amount of 30, they become 70 and 50. If both ints hold the same index, that
                // entry ends unchanged.
                case 21: {
                    ((int[]) scene.slots[33])[getInt1(2, scene)] = ((int[]) scene.slots[33])[getInt1(2, scene)] - getInt1(24, scene);
                    ((int[]) scene.slots[33])[getInt1(8, scene)] = ((int[]) scene.slots[33])[getInt1(8, scene)] + getInt1(24, scene);
                    refreshScene(BattleAnimator.getNode(scene).buffer);
                    // Int 12 takes the slots[31] entry of the source index when the low byte of
                    // short 3 is 0, and of the destination index otherwise. Int 14 receives the
                    // destination index in both cases.
                    if ((byte) BattleAnimator.getShortAt(3, scene) == 0) {
                        BattleAnimator.setIntAt(12, ((int[]) scene.slots[31])[getInt1(2, scene)], scene);
                    } else {
                        BattleAnimator.setIntAt(12, ((int[]) scene.slots[31])[getInt1(8, scene)], scene);
                    }
                    BattleAnimator.setIntAt(14, getInt1(8, scene), scene);
                    // Both checks are evaluated before either result is used, so checkReached runs
                    // even when checkCollisions has already returned true.
                    boolean attackRange = checkCollisions(scene);
                    boolean reached = BattleAnimator.checkReached(scene);
                    // The buffer is restarted with action 1 and short 6 set to 2 only when neither
                    // check holds. The same pair of results later helps decide between codes 21
                    // and 31.
                    if (!attackRange && !reached) {
                        processCommand((byte) 1, weaponCtxObj.buffer);
                        BattleAnimator.setShortAt(6, (short) 2, scene);
                    }
                    swapPair(weaponCtxObj.cache);
                    // Int 24 is set to 0 after the transfer that read it.
                    BattleAnimator.setIntAt(24, 0, scene);
                    // A value other than -1 in int 21 leads to clearSlots and code 30. A value of
                    // -1 leads to code 21 or 31, followed by zeroing int 5 and calling clearJoint.
                    if (getInt1(21, scene) != -1) {
                        clearSlots(scene);
                        setByte4((byte) 30, scene);
                        BattleAnimator.updateFlag(weaponCtxObj);
                    } else {
                        // Code 31 requires at least one check to hold and a phase-0 slot; in that
                        // case short 6 is also reset to 0 and updateFlag runs.
                        if (!attackRange && !reached || getSlotByIndex(scene).phase != 0) {
                            setByte4((byte) 21, scene);
                        } else {
                            setByte4((byte) 31, scene);
                            BattleAnimator.setShortAt(6, (short) 0, scene);
                            BattleAnimator.updateFlag(weaponCtxObj);
                        }
                        BattleAnimator.setIntAt(5, 0, scene);
                        BattleAnimator.clearJoint(weaponCtxObj);
                    }
                    adjustVolume(scene);
                    break;
                }
                case 22:
                    // This phase test indexes slots[20] by int 21, not by the current index; cases
                    // 29 and 50 also index by int 21.
                    if (((SceneData[]) scene.slots[20])[getInt1(21, scene)].phase == 0) {
                        setByte4((byte) 40, scene);
                        BattleAnimator.updateFlag(weaponCtxObj);
                        break;
                    }
                    // selEntryIdx becomes 1 if any index below the low byte of short 7, other than
                    // the current one, has a slots[20] entry with nonzero status. If there is no
                    // such index, code 40 is written at the end of the case.
                    for (int nextChar = 0; nextChar < (byte) BattleAnimator.getShortAt(7, scene); nextChar++) {
                        if (nextChar != (byte) BattleAnimator.getShortAt(2, scene)
                                && ((SceneData[]) scene.slots[20])[nextChar].status != 0) {
                            selEntryIdx = 1;
                        }
                    }
                    if (selEntryIdx != 0) {
                        byte setVal = 0;
                        // setVal is 0 unless short 5 has low byte 2, in which case it is the
                        // current index. Case 40 picks vicChar by the same rule, so when case 40
                        // marks slots[6] and calls this case, the check below passes.
                        if ((byte) BattleAnimator.getShortAt(5, scene) == 2) {
                            setVal = (byte) BattleAnimator.getShortAt(2, scene);
                        }
                        if (!((boolean[]) scene.slots[6])[setVal]) {
                            setByte4((byte) 54, scene);
                            BattleAnimator.updateFlag(weaponCtxObj);
                            adjustVolume(scene);
                            break;
                        }
                        // Int 21 is reset to -1 before either of the outcomes below.
                        BattleAnimator.setIntAt(21, -1, scene);
                        byte curChar = (byte) BattleAnimator.getShortAt(2, scene);
                        // If slots[22] is 5 or more at the current index, the slots[9] mark is set
                        // and code 9 is written. Below 5, code 21 is written, int 5 is zeroed and
                        // clearJoint runs.
                        if (((int[]) scene.slots[22])[curChar] >= 5) {
                            ((boolean[]) scene.slots[9])[(byte) BattleAnimator.getShortAt(2, scene)] = true;
                            setByte4((byte) 9, scene);
                            BattleAnimator.updateFlag(weaponCtxObj);
                            break;
                        }
                        setByte4((byte) 21, scene);
                        BattleAnimator.setIntAt(5, 0, scene);
                        BattleAnimator.clearJoint(weaponCtxObj);
                        break;
                    }
                    setByte4((byte) 40, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 23:
                    // For a phase-0 slot, either outcome is followed by the action-1 restart at
                    // the end of the case. For any other phase, an unset slots[5] entry breaks out
                    // before that restart, while a set entry first runs case 50, releases the
                    // cache's slots and sets value 3 to -1.
                    if (getSlotByIndex(scene).phase == 0) {
                        if (!((boolean[]) scene.slots[5])[(byte) BattleAnimator.getShortAt(2, scene)]) {
                            setByte4((byte) 53, scene);
                            BattleAnimator.setIntAt(5, 0, scene);
                            BattleAnimator.clearJoint(weaponCtxObj);
                            BattleAnimator.playMoveAnimation(weaponCtxObj.buffer);
                            adjustVolume(scene);
                        } else {
                            setByte4((byte) 21, scene);
                            BattleAnimator.setIntAt(5, 0, scene);
                            BattleAnimator.clearJoint(weaponCtxObj);
                            adjustVolume(scene);
                        }
                    } else {
                        // charIdx follows the same rule as setVal in case 22: it is 0 unless short
                        // 5 has low byte 2.
                        byte charIdx = 0;
                        if ((byte) BattleAnimator.getShortAt(5, scene) == 2) {
                            charIdx = (byte) BattleAnimator.getShortAt(2, scene);
                        }
                        if (!((boolean[]) scene.slots[5])[charIdx]) {
                            setByte4((byte) 53, scene);
                            BattleAnimator.playMoveAnimation(weaponCtxObj.buffer);
                            adjustVolume(scene);
                            break;
                        }
                        processCommand((byte) 50, scene);
                        BattleAnimator.releaseSlots(weaponCtxObj.cache);
                        BattleAnimator.setValue3(-1, scene);
                    }
                    // Only the early break in the non-phase-0 branch above skips this restart.
                    processCommand((byte) 1, weaponCtxObj.buffer);
                    BattleAnimator.setShortAt(6, (short) 2, scene);
                    break;
                case 24:
                    setByte4((byte) 36, scene);
                    if (getSlotByIndex(scene).phase == 0) {
                        processCommand((byte) 0, weaponCtxObj.buffer);
                        BattleAnimator.setShortAt(6, (short) 1, scene);
                    }
                    break;
                case 25:
                    setByte4((byte) 35, scene);
                    BattleAnimator.playMoveAnimation(weaponCtxObj.buffer);
                    break;
                // This is the same transfer as case 21, followed by swapPair and zeroing int 24,
                // but without refreshScene or the range checks. The case then writes code 36 and
                // passes the same scene into case 42.
                case 26:
                    ((int[]) scene.slots[33])[getInt1(2, scene)] = ((int[]) scene.slots[33])[getInt1(2, scene)] - getInt1(24, scene);
                    ((int[]) scene.slots[33])[getInt1(8, scene)] = ((int[]) scene.slots[33])[getInt1(8, scene)] + getInt1(24, scene);
                    swapPair(weaponCtxObj.cache);
                    BattleAnimator.setIntAt(24, 0, scene);
                    setByte4((byte) 36, scene);
                    processCommand((byte) 42, scene);
                    break;
                case 27:
                    // The pooled object is popped at 356 + short8 - 1, so a short8 of 1 gives 356
                    // and 3 gives 358. The guard requires short8 above 0, so the index never falls
                    // below 356. An object whose frame is 9 is reset to frame 0 and deactivated.
                    if (scene.pos != 0 && getSlotByIndex(scene).phase == 0 && getShort8(scene) > 0) {
                        SceneData loopBattle = (SceneData) ((SceneData) scene.slots[18]).slots[1];
                        GameObject loopComm = (GameObject) BattleAnimator.popObject(356 + getShort8(scene) - 1, loopBattle);
                        if (loopComm.frame == 9) {
                            BattleAnimator.setFrameIndex(0, loopComm);
                            BattleAnimator.setActive3(false, loopComm);
                        }
                    }
                    // With a phase-0 slot and slots[10] at 1 for the current index, code 50 is
                    // written. Otherwise, including any non-phase-0 slot, control passes to case
                    // 28, which repeats the pooled-object check above.
                    if (getSlotByIndex(scene).phase == 0) {
                        if (((byte[]) scene.slots[10])[(byte) BattleAnimator.getShortAt(2, scene)] == 1) {
                            setByte4((byte) 50, scene);
                            BattleAnimator.updateFlag(weaponCtxObj);
                            break;
                        }
                        processCommand((byte) 28, scene);
                        break;
                    }
                    processCommand((byte) 28, scene);
                    break;
                case 28:
                    if (scene.pos != 0 && getSlotByIndex(scene).phase == 0 && getShort8(scene) > 0) {
                        SceneData loopBattle = (SceneData) ((SceneData) scene.slots[18]).slots[1];
                        GameObject loopComm = (GameObject) BattleAnimator.popObject(356 + getShort8(scene) - 1, loopBattle);
                        if (loopComm.frame == 9) {
                            BattleAnimator.setFrameIndex(0, loopComm);
                            BattleAnimator.setActive3(false, loopComm);
                        }
                    }
                    // Code 11 is written here, and written again below when the slot is not in
                    // phase 0.
                    setByte4((byte) 11, scene);
                    // For a phase-0 entry in slots[20], the slots[4] mark is set, and a slots[10]
                    // value of 1 becomes 2. A later case 27 for that index therefore no longer
                    // takes its code-50 branch.
                    if (((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)].phase == 0) {
                        ((boolean[]) scene.slots[4])[(byte) BattleAnimator.getShortAt(2, scene)] = true;
                        if (((byte[]) scene.slots[10])[(byte) BattleAnimator.getShortAt(2, scene)] == 1) {
                            ((byte[]) scene.slots[10])[(byte) BattleAnimator.getShortAt(2, scene)] = 2;
                        }
                    }
                    advanceFrame(scene);
                    if (getSlotByIndex(scene).phase != 0) {
                        setByte4((byte) 11, scene);
                        setSlotFlag(14, false, (SceneData) getRootNode().rootScene.slots[11]);
                    } else {
                        // The loop sums slots[33] over the 42 indices whose slots[31] value equals
                        // the current index. For example, three such entries holding 200, 150 and
                        // 180 give 530, which reaches the 500 threshold; a total of 499 or less
                        // leaves endTurn false.
                        int aliesNum = 0;
                        for (int i = 0; i < 42; i++) {
                            if (((int[]) scene.slots[31])[i] == (byte) BattleAnimator.getShortAt(2, scene)) {
                                aliesNum += ((int[]) scene.slots[33])[i];
                            }
                        }
                        if (aliesNum >= 500) {
                            endTurn = true;
                            // With endTurn set, int 21 receives the first index below the low byte
                            // of short 7, other than the current one, whose slots[20] status is
                            // nonzero. If there is none, int 21 is not written.
                            for (int i = 0; i < (byte) BattleAnimator.getShortAt(7, scene); i++) {
                                if (i != (byte) BattleAnimator.getShortAt(2, scene) && ((SceneData[]) scene.slots[20])[i].status != 0) {
                                    BattleAnimator.setIntAt(21, i, scene);
                                    break;
                                }
                            }
                        }
                    }
                    // endTurn adds code 14 and an adjustVolume call. It also blocks the hand-off
                    // to case 8 below, which otherwise runs whenever isSlotEnabled holds.
                    if (endTurn) {
                        setByte4((byte) 14, scene);
                        adjustVolume(scene);
                    }
                    BattleAnimator.updateFlag(weaponCtxObj);
                    if (isSlotEnabled(scene) && !endTurn) {
                        processCommand((byte) 8, scene);
                    }
                    break;
                case 29: {
                    // A negative slots[27] entry at int 21 gives code 41, unless short 5 has low
                    // byte 2, in which case the dispatch below runs instead.
                    if (((int[]) scene.slots[27])[getInt1(21, scene)] < 0 && (byte) BattleAnimator.getShortAt(5, scene) != 2) {
                        setByte4((byte) 41, scene);
                        BattleAnimator.updateFlag(weaponCtxObj);
                        break;
                    }
                    // The dispatch uses -100 on root slot 4. The menu child is hidden only when
                    // short 5's low byte is neither 0 nor 2. Case 30 repeats these steps without
                    // the guard.
                    BattleAnimator.dispatchState(-100, (SceneData) getRootNode().rootScene.slots[4]);
                    if ((byte) BattleAnimator.getShortAt(5, scene) != 0 && (byte) BattleAnimator.getShortAt(5, scene) != 2) {
                        setVisible(false, getChildAt(2, (SceneData) menuScene.slots[0]));
                    }
                    break;
                }
                case 30: {
                    BattleAnimator.dispatchState(-100, (SceneData) getRootNode().rootScene.slots[4]);
                    if ((byte) BattleAnimator.getShortAt(5, scene) != 0 && (byte) BattleAnimator.getShortAt(5, scene) != 2) {
                        setVisible(false, getChildAt(2, (SceneData) menuScene.slots[0]));
                    }
                    break;
                }
                case 31:
                    setByte4((byte) 11, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 32:
                    if (scene.level != 0) {
                        setByte4((byte) 5, scene);
                        adjustVolume(scene);
                        BattleAnimator.updateFlag(weaponCtxObj);
                        break;
                    }
                    arrangeObject(weaponCtxObj);
                    setByte4((byte) 6, scene);
                    updateStatus(weaponCtxObj.buffer);
                    if (getSlotByIndex(scene).phase == 0) {
                        processCommand((byte) 0, weaponCtxObj.buffer);
                        BattleAnimator.setShortAt(6, (short) 1, scene);
                    }
                    break;
                // For a phase-0 slot, the slots[2] mark is set before case 8 runs. Case 56 later
                // reads that mark to choose between code 47 and code 12.
                case 34:
                    if (getSlotByIndex(scene).phase == 0) {
                        ((boolean[]) scene.slots[2])[(byte) BattleAnimator.getShortAt(2, scene)] = true;
                    }
                    processCommand((byte) 8, scene);
                    adjustVolume(scene);
                    break;
                case 35:
                    setByte4((byte) 49, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 36:
                    setByte4((byte) 33, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 37:
                    setByte4((byte) 51, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 38:
                    setByte4((byte) 52, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 39:
                    // For a phase-0 slot, the slots[5] mark read by case 23 is set and code 21 is
                    // written. Otherwise case 50 runs, the cache's slots are released, and value 3
                    // becomes -1.
                    if (getSlotByIndex(scene).phase == 0) {
                        ((boolean[]) scene.slots[5])[(byte) BattleAnimator.getShortAt(2, scene)] = true;
                        setByte4((byte) 21, scene);
                        adjustVolume(scene);
                        break;
                    }
                    processCommand((byte) 50, scene);
                    BattleAnimator.releaseSlots(weaponCtxObj.cache);
                    BattleAnimator.setValue3(-1, scene);
                    break;
                case 40:
                    // vicChar starts at 0, so index 0 of slots[6] is marked unless short 5 has low
                    // byte 2.
                    if ((byte) BattleAnimator.getShortAt(5, scene) == 2) {
                        vicChar = (byte) BattleAnimator.getShortAt(2, scene);
                    }
                    ((boolean[]) scene.slots[6])[vicChar] = true;
                    processCommand((byte) 22, scene);
                    break;
                case 41:
                    // The slots[7] mark is read by case 49 to choose between codes 26 and 25. It
                    // is set only for a phase-0 slot, before case 21 runs.
                    if (getSlotByIndex(scene).phase == 0) {
                        ((boolean[]) scene.slots[7])[(byte) BattleAnimator.getShortAt(2, scene)] = true;
                    }
                    processCommand((byte) 21, scene);
                    break;
                case 42:
                    // The chain branches on the low byte of short 4. Values it does not list fall
                    // straight through to the adjustVolume and updateFlag steps after the chain.
                    if ((byte) BattleAnimator.getShortAt(4, scene) == 4) {
                        if (scene.level != 0) {
                            setByte4((byte) 5, scene);
                        } else {
                            arrangeObject(weaponCtxObj);
                            setByte4((byte) 6, scene);
                            updateStatus(weaponCtxObj.buffer);
                            if (getSlotByIndex(scene).phase == 0) {
                                processCommand((byte) 0, weaponCtxObj.buffer);
                                BattleAnimator.setShortAt(6, (short) 1, scene);
                            }
                        }
                    } else if ((byte) BattleAnimator.getShortAt(4, scene) == 6) {
                        // This is a return, not a break: when allZero is false, the method ends
                        // without adjustVolume, updateFlag or the closing arrangeSlots.
                        if (!BattleAnimator.allZero(scene)) {
                            return;
                        }
                        if (isSlotEnabled(scene)) {
                            processCommand((byte) 8, scene);
                        } else {
                            setByte4((byte) 11, scene);
                        }
                    } else if ((byte) BattleAnimator.getShortAt(4, scene) == 12) {
                        // With pos 0, code 19 is written. If isSlotEnabled holds, code 21 follows
                        // with int 5 zeroed and, for a phase-0 slot, an action-0 restart of the
                        // buffer. Value 45 repeats this without the restart.
                        if (scene.pos == 0) {
                            setByte4((byte) 19, scene);
                            if (isSlotEnabled(scene)) {
                                setByte4((byte) 21, scene);
                                BattleAnimator.setIntAt(5, 0, scene);
                                if (getSlotByIndex(scene).phase == 0) {
                                    processCommand((byte) 0, weaponCtxObj.buffer);
                                    BattleAnimator.setShortAt(6, (short) 1, scene);
                                }
                            }
                        }
                    } else if ((byte) BattleAnimator.getShortAt(4, scene) == 21) {
                        // The first visit with a phase-0 slot writes code 15 and sets slots[3] for
                        // the current index. Later visits for that index, or a visit with a
                        // non-phase-0 slot, write code 23.
                        if (getSlotByIndex(scene).phase == 0) {
                            if (!((boolean[]) scene.slots[3])[(byte) BattleAnimator.getShortAt(2, scene)]) {
                                setByte4((byte) 15, scene);
                                BattleAnimator.updateFlag(weaponCtxObj);
                                ((boolean[]) scene.slots[3])[(byte) BattleAnimator.getShortAt(2, scene)] = true;
                            } else {
                                setByte4((byte) 23, scene);
                            }
                        } else {
                            setByte4((byte) 23, scene);
                        }
                    } else if ((byte) BattleAnimator.getShortAt(4, scene) == 36) {
                        if (scene.pos == 0) {
                            setByte4((byte) 44, scene);
                            BattleAnimator.runCommand(BattleAnimator.getNode(scene).cache);
                        }
                    } else if ((byte) BattleAnimator.getShortAt(4, scene) == 23) {
                        // This is the only branch that clears isStatusOk. It happens for a
                        // non-phase-0 slots[20] entry together with a slots[33] value at or below
                        // 0 at either int 2 or int 8. adjustVolume is then skipped, but updateFlag
                        // still runs.
                        if (((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)].phase != 0
                                && (((int[]) scene.slots[33])[getInt1(2, scene)] <= 0 || ((int[]) scene.slots[33])[getInt1(8, scene)] <= 0)) {
                            isStatusOk = false;
                        }
                    } else if ((byte) BattleAnimator.getShortAt(4, scene) == 24) {
                        setByte4((byte) 23, scene);
                    } else if ((byte) BattleAnimator.getShortAt(4, scene) == 45 && scene.pos == 0) {
                        setByte4((byte) 19, scene);
                        if (isSlotEnabled(scene)) {
                            setByte4((byte) 21, scene);
                            BattleAnimator.setIntAt(5, 0, scene);
                        }
                    }
                    if (isStatusOk) {
                        adjustVolume(scene);
                    }
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 44:
                    setByte4((byte) 13, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 46:
                    setByte4((byte) 10, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    // This case clears flag 5 of root slot 11, where other cases clear flag 14.
                    if (((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)].phase == 0) {
                        setSlotFlag(5, false, (SceneData) getRootNode().rootScene.slots[11]);
                    }
                    break;
                case 47:
                    arrangeObject(weaponCtxObj);
                    break;
                case 48:
                    // adjustVolume runs before the code is written, and only for a phase-0 entry
                    // in slots[20].
                    if (((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)].phase == 0) {
                        adjustVolume(scene);
                    }
                    setByte4((byte) 24, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 49:
                    if (((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)].phase == 0
                            && !((boolean[]) scene.slots[7])[(byte) BattleAnimator.getShortAt(2, scene)]) {
                        setByte4((byte) 26, scene);
                        BattleAnimator.updateFlag(weaponCtxObj);
                        adjustVolume(scene);
                        break;
                    }
                    setByte4((byte) 25, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 50:
                    // If int 21 is set, clearSlots runs and the slots[20] phase at int 21 picks
                    // code 40, or code 30 plus clearJoint.
                    if (getInt1(21, scene) != -1) {
                        clearSlots(scene);
                        if (((SceneData[]) scene.slots[20])[getInt1(21, scene)].phase == 0) {
                            setByte4((byte) 40, scene);
                            adjustVolume(scene);
                        } else {
                            setByte4((byte) 30, scene);
                            BattleAnimator.clearJoint(weaponCtxObj);
                            adjustVolume(scene);
                        }
                        BattleAnimator.updateFlag(weaponCtxObj);
                    }
                    // This block is skipped when short 4's low byte is 30 or 40, the same two
                    // codes the block above can pass to setByte4.
                    if ((byte) BattleAnimator.getShortAt(4, scene) != 30 && (byte) BattleAnimator.getShortAt(4, scene) != 40) {
                        setByte4((byte) 21, scene);
                        BattleAnimator.setIntAt(5, 0, scene);
                        // The low byte of short 3 decides how ints 12 to 14 are set. With 0, int
                        // 12 gets the slots[31] value at int 2's index and int 13 the value at int
                        // 8's index. With 1 or 2, those two sources are swapped. In both of these
                        // cases int 14 gets int 8. Any other value sets ints 12 to 14 to -1 and
                        // skips the action-1 restart.
                        if ((byte) BattleAnimator.getShortAt(3, scene) == 0) {
                            BattleAnimator.setIntAt(12, ((int[]) scene.slots[31])[getInt1(2, scene)], scene);
                            BattleAnimator.setIntAt(13, ((int[]) scene.slots[31])[getInt1(8, scene)], scene);
                            BattleAnimator.setIntAt(14, getInt1(8, scene), scene);
                            processCommand((byte) 1, weaponCtxObj.buffer);
                            BattleAnimator.setShortAt(6, (short) 2, scene);
                        } else if ((byte) BattleAnimator.getShortAt(3, scene) != 1 && (byte) BattleAnimator.getShortAt(3, scene) != 2) {
                            BattleAnimator.setIntAt(12, -1, scene);
                            BattleAnimator.setIntAt(13, -1, scene);
                            BattleAnimator.setIntAt(14, -1, scene);
                        } else {
                            BattleAnimator.setIntAt(12, ((int[]) scene.slots[31])[getInt1(8, scene)], scene);
                            BattleAnimator.setIntAt(13, ((int[]) scene.slots[31])[getInt1(2, scene)], scene);
                            BattleAnimator.setIntAt(14, getInt1(8, scene), scene);
                            processCommand((byte) 1, weaponCtxObj.buffer);
                            BattleAnimator.setShortAt(6, (short) 2, scene);
                        }
                        BattleAnimator.clearJoint(weaponCtxObj);
                        if (((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)].phase == 0) {
                            adjustVolume(scene);
                        }
                    }
                    break;
                case 51:
                    setByte4((byte) 37, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 52:
                    // If isSlotEnabled holds, code 36 is written and, for a phase-0 slot, the
                    // buffer gets an action-0 restart. Otherwise a phase-0 slot gets code 48 and
                    // any other phase gets code 33.
                    if (isSlotEnabled(scene)) {
                        setByte4((byte) 36, scene);
                        if (getSlotByIndex(scene).phase == 0) {
                            processCommand((byte) 0, weaponCtxObj.buffer);
                            BattleAnimator.setShortAt(6, (short) 1, scene);
                        }
                    } else if (getSlotByIndex(scene).phase == 0) {
                        setByte4((byte) 48, scene);
                    } else {
                        setByte4((byte) 33, scene);
                    }
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 53:
                    setByte4((byte) 3, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 54:
                    setByte4((byte) 31, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                case 55:
                    setByte4((byte) 46, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    break;
                case 56:
                    // Code 47, with arrangeObject and updateStatus, requires a phase-0 slot and an
                    // unset slots[2] mark for the current index, the mark set by case 34.
                    // Otherwise code 12 is written.
                    if (getSlotByIndex(scene).phase == 0 && !((boolean[]) scene.slots[2])[(byte) BattleAnimator.getShortAt(2, scene)]) {
                        arrangeObject(weaponCtxObj);
                        setByte4((byte) 47, scene);
                        updateStatus(weaponCtxObj.buffer);
                        BattleAnimator.updateFlag(weaponCtxObj);
                        adjustVolume(scene);
                        break;
                    }
                    setByte4((byte) 12, scene);
                    adjustVolume(scene);
                    break;
                case 65:
                    setByte4((byte) 22, scene);
                    BattleAnimator.updateFlag(weaponCtxObj);
                    adjustVolume(scene);
                    break;
                default:
                    break;
            }
            // This runs after every case that ends with break, including default, so the buffer's
            // slots are rearranged once per call on this path.
            arrangeSlots(weaponCtxObj.buffer);
            return;
        }
        // On the flags-24 path, the objects popped at 196 and 195 from the scene linked to root
        // slot 6 are deactivated for every action, before the action-specific writes.
        SceneData battleSystem = (SceneData) getRootNode().rootScene.slots[6];
        SceneData menuCfgScene = getLinked(battleSystem);
        BattleAnimator.setActive3(false, (GameObject) BattleAnimator.popObject(196, menuCfgScene));
        BattleAnimator.setActive3(false, (GameObject) BattleAnimator.popObject(195, menuCfgScene));
        // Action 0 writes 2000 to int 2, 250 to int 20 and 3 to int 1, then clears slots[2] if it
        // holds a value. The cast to Grid throws ClassCastException if that slot holds another
        // type.
        if (action == 0) {
            BattleAnimator.setIntAt(2, 2000, scene);
            BattleAnimator.setIntAt(20, 250, scene);
            BattleAnimator.setIntAt(1, 3, scene);
            if ((Grid) scene.slots[2] != null) {
                scene.slots[2] = null;
                return;
            }
        } else if (action == 1) {
            // Action 1 writes 6000 to int 2. It clears slots[2] only when the slot of battleSystem
            // is in phase 0.
            BattleAnimator.setIntAt(2, 6000, scene);
            if (getSlotByIndex(battleSystem).phase == 0 && (Grid) scene.slots[2] != null) {
                scene.slots[2] = null;
                return;
            }
        } else if (action == 2 || action == 3 || action == 4 || action == 5) {
            // Among actions 2 to 5, only action 3 clears slots[2], and all four write 15000 to int
            // 2. Any other action stops after the two deactivations.
            if (action == 3 && (Grid) scene.slots[2] != null) {
                scene.slots[2] = null;
            }
            BattleAnimator.setIntAt(2, 15000, scene);
        }
    }
}
