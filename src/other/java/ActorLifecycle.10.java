// Scene update, layout and input routines: block decoding, post-turn effects, product list
// loading, slot shuffling, focus cycling, connected-node collection, key-event routing and a
// character classifier.
public final class ActorLifecycle {

    /**
     * Advances scene through a phased decode, testing the low byte of scene.phase: phase 1 seeks
     * and becomes 2 or 3, phase 3 reads headers and becomes 4, and phase 4 reads every entry and
     * becomes 6. The blocks are tested in order within one call, so a scene entering at phase 1
     * whose isNonZero test fails runs through 3 and 4 in the same call. At phase 2 neither reading
     * block runs.
     */
    public static void decodeBlock(SceneData scene)
    {
        SceneData stateData = (SceneData) scene.slots[1];
        BattleAnimator.prepareState(stateData);
        SceneData workData = (SceneData) stateData.slots[1];
        if ((byte) scene.phase == 1)
        {
            int[] offsets = (int[]) stateData.slots[3];
            // scene.status indexes the offsets table held in slot 3 of stateData, so status 2
            // seeks workData to offsets[2].
            BattleAnimator.seekStream(offsets[scene.status], workData);
        }
        // Slot 2 carries the work data only during this call; it is set back to null before the
        // method returns, whatever phase is reached.
        scene.slots[2] = workData;

        if ((byte) scene.phase == 1)
        {
            // A non-zero result parks the scene at phase 2. Otherwise phase 3 lets the header
            // block below run at once.
            scene.phase = (short) (isNonZero(scene) ? 2 : 3);
        }

        int count = 0;
        if ((byte) scene.phase == 3)
        {
            // read skipped entries
            int skip = BattleAnimator.readInt(scene);
            // The skipped values are read through getShortField and dropped, only to move the read
            // position past them; a skip count of 0 or below reads nothing.
            for (int i = 0; i < skip; i++)
            {
                BattleAnimator.getShortField(scene); // skipped field
            }

            // read entry count
            count = BattleAnimator.readInt(scene);
            // The entry count is kept at int index 3 on the scene and also in the local count,
            // which bounds the phase 4 loop in this call.
            setIntSlot(3, count, scene);

            // initialize entries
            scene.slots[4] = new Object[count];

            // read pair count
            setIntSlot(4, BattleAnimator.readInt(scene), scene);

            // The pairs array is sized from the value just stored at int index 4, so a pair count
            // of 0 gives an empty array. It lives only until phase 4 finishes, when slot 5 is
            // cleared.
            Object[] pairs = new Object[getInt0(4, scene)];
            scene.slots[5] = pairs;

            // Index 0 is the read cursor for phase 4 and must start at 0; index 2 is also zeroed
            // here.
            setIntSlot(2, 0, scene);
            setIntSlot(0, 0, scene);
            scene.phase = 4;
        }

        if ((byte) scene.phase == 4)
        {
            // The cursor is written back to the scene after each read rather than kept in a local,
            // and the loop ends when it reaches the count read above; with a count of 0 no object
            // is read.
            while (getInt0(0, scene) < count)
            {
                Object[] entries = (Object[]) scene.slots[4];
                // Each entry is decoded by readObject with byte 0 and both flags true and is
                // stored at the cursor position, so entries keep stream order.
                entries[getInt0(0, scene)] = BattleAnimator.readObject((byte) 0, true, true, scene);
                setIntSlot(0, getInt0(0, scene) + 1, scene);
            }
            // Once all entries are read, int index 1 is zeroed, the pairs array is dropped and the
            // phase becomes 6, so a later call skips both reading blocks.
            setIntSlot(1, 0, scene);
            scene.slots[5] = null;
            scene.phase = 6;
        }

        scene.slots[2] = null;

        // Runtime.gc is called only when BattleAnimator.dirty is set, after the work data
        // reference in slot 2 has been released.
        if (BattleAnimator.dirty)
        {
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Applies end-of-turn shifts: node offsets in slot 14 unless skipFx is set, an optional
     * viewport update, moves of the objects in slot 11, and a sign update of int index 13. It
     * finishes by setting short index 2 to 1 and int index 0 to 0.
     */
    public static void applyPostTurnEffects(boolean skipFx, SceneData scene)
    {
        if (!skipFx)
        {
            short deltaX = 0;
            int deltaY = 0;
            // Only one of the two deltas is non-zero. Short 3 is compared with half of short 14
            // using integer division. For example, short 3 = 40 and short 14 = 100 gives 40 < 50,
            // so deltaX = short 21 and deltaY stays 0. Short 3 of 50 or more gives deltaY = -short
            // 21.
            if (BattleAnimator.getShortAt(3, scene) < BattleAnimator.getShortAt(14, scene) / 2)
            {
                deltaX = BattleAnimator.getShortAt(21, scene);
            }
            else
            {
                deltaY = -BattleAnimator.getShortAt(21, scene);
            }

            for (int k = 0; k < 42; k++)
            {
                int delta = 0;

                // The seventeen listed indices take deltaX when short 2 is 0 and deltaY otherwise;
                // every other index of the 42 takes the opposite delta. Since at most one delta is
                // non-zero, a node given the zero delta is still passed to shiftNode with 0.
                if (k == 1 || k == 26 || k == 13 || k == 2 || k == 27 || k == 29 || k == 40 || k == 10 || k == 5 || k == 37
                    || k == 28 || k == 4 || k == 3 || k == 14 || k == 12 || k == 39 || k == 24)
                {
                    if (BattleAnimator.getShortAt(2, scene) == 0)
                    {
                        delta = deltaX;
                    }
                    else
                    {
                        delta = deltaY;
                    }
                }
                else
                {
                    if (BattleAnimator.getShortAt(2, scene) == 0)
                    {
                        delta = deltaY;
                    }
                    else
                    {
                        delta = deltaX;
                    }
                }

                // Entries of the 42-element array in slot 14 may be null and are skipped. The
                // delta goes in as the first coordinate, with 0 as the second.
                if (((SceneData[]) scene.slots[14])[k] != null)
                {
                    shiftNode((short) delta, (short) 0, false, ((SceneData[]) scene.slots[14])[k]);
                }
            }
        }

        if (BattleAnimator.getShortAt(1, scene) != 0)
        {
            // The sort mode read from the root store's slot 6 picks the viewport source. Modes 36
            // and 34 use getValue22 of that data with false. Any other mode uses int index 1 of
            // the scene data in slot 12 with true.
            SceneData tempData = (SceneData) getRootNode().store.slots[6];
            byte sortMode = getByte4(tempData);
            if (sortMode == 36 || sortMode == 34)
            {
                updateViewport(BattleAnimator.getValue22(tempData), false, true, scene);
            }
            else
            {
                updateViewport(getInt0(1, (SceneData) scene.slots[12]), true, true, scene);
            }
        }

        for (int j = 0; j < 12; j++)
        {
            if (((GameObject[]) scene.slots[11])[j] != null)
            {
                // Objects move by -short 21 only when short 3 is strictly above half of short 14;
                // equality and below move by +short 21. For short 14 = 101 the half is 50.
                if (BattleAnimator.getShortAt(3, scene) > BattleAnimator.getShortAt(14, scene) / 2)
                {
                    GameObject player = ((GameObject[]) scene.slots[11])[j];
                    moveRelative((short) (-BattleAnimator.getShortAt(21, scene)), (short) 0, player);
                }
                else
                {
                    GameObject player = ((GameObject[]) scene.slots[11])[j];
                    moveRelative(BattleAnimator.getShortAt(21, scene), (short) 0, player);
                }
            }
        }

        // Int 13 is negated when its sign disagrees with the side of the midpoint that short 3 is
        // on, and zeroed otherwise. For example, int 13 = -3, short 3 = 60 and short 14 = 100
        // gives 60 > 50, so it becomes 3. With short 3 exactly at the midpoint, or with int 13 =
        // 0, the value becomes 0.
        if ((getInt1(13, scene) < 0 && BattleAnimator.getShortAt(3, scene) > BattleAnimator.getShortAt(14, scene) / 2)
            || (getInt1(13, scene) > 0 && BattleAnimator.getShortAt(3, scene) < BattleAnimator.getShortAt(14, scene) / 2))
        {
            BattleAnimator.setIntAt(13, -getInt1(13, scene), scene);
        }
        else
        {
            BattleAnimator.setIntAt(13, 0, scene);
        }

        // Setting short 2 to 1 changes which delta the listed indices take on the next call with
        // skipFx false.
        BattleAnimator.setShortAt(2, (short) 1, scene);
        BattleAnimator.setIntAt(0, 0, scene);
    }

    /**
     * Fills two record caches in slots 2 and 3 by splitting comma-separated text, then compares
     * them; the value at int index 4, first set from mode, is reset to 0 when the caches share no
     * record. Each cache is built only while its slot is null, so later calls reuse it, and the
     * mode 2 filter applies only on the call that builds slot 2.
     */
    public static void loadProductList(int mode, SceneData scene)
    {
        setIntSlot(4, mode, scene);

        if (isReady(scene))
        {
            // The product list comes from the MG_PRODUCTS application property. When it has no
            // content, count stays 0 and both int indices 2 and 5 become 0. Slot 2 then stays
            // null, unless mode 2 replaces it with an empty array.
            if ((Grid[]) scene.slots[2] == null)
            {
                Grid ld = new Grid(BattleAnimator.loadAppProperty(BattleAnimator.toBuffer("MG_PRODUCTS")), 1);

                int count = 0;
                if (hasContent(ld))
                {
                    Grid separator = new Grid(BattleAnimator.toBuffer(","), 1);
                    SceneData ed = new SceneData(ld, separator);

                    count = countEntries(ed);
                    Grid[] tempRslts = BattleAnimator.splitRecords(ed, count, scene);
                    scene.slots[2] = tempRslts;
                }

                // In mode 2 only records accepted by matchBuyUri or matchCatUri are kept, packed
                // to the front in their original order. Five records where the second and fourth
                // match give rslts = {r2, r4, null, null, null} and count 2. Rejected records are
                // nulled in the old array before it is replaced.
                if (getInt0(4, scene) == 2)
                {
                    Grid[] rslts = new Grid[count];
                    int pos = 0;
                    for (int i = 0; i < count; i++)
                    {
                        rslts[i] = null;
                        Grid temp = ((Grid[]) scene.slots[2])[i];
                        if (matchBuyUri(temp, scene) || matchCatUri(temp, scene))
                        {
                            rslts[pos++] = ((Grid[]) scene.slots[2])[i];
                        }
                        else
                        {
                            ((Grid[]) scene.slots[2])[i] = null;
                        }
                    }
                    scene.slots[2] = null;
                    scene.slots[2] = rslts;
                    count = pos;
                }

                // Both int index 2 and int index 5 receive the final count, so in mode 2 they hold
                // the number of matches, not the length of the array in slot 2.
                setIntSlot(2, count, scene);
                setIntSlot(5, count, scene);
            }

            if ((Grid[]) scene.slots[3] == null)
            {
                // The second list is taken from slot 0 of the data found in slot 1 of the
                // SceneData held in slot 4. It is split on commas the same way, and its record
                // count goes to int index 3.
                Grid ld = (Grid) BattleAnimator.getSlot(0, (SceneData) ((SceneData) scene.slots[4]).slots[1]);

                Grid separator = new Grid(BattleAnimator.toBuffer(","), 1);
                SceneData ed = new SceneData(ld, separator);

                setIntSlot(3, countEntries(ed), scene);
                Grid[] tempRslts = BattleAnimator.splitRecords(ed, getInt0(3, scene), scene);
                scene.slots[3] = tempRslts;
            }

            // look for any record of slot 3 that is also in slot 2
            int fnd = 0;
            // With no records counted at int index 2, the search is skipped and fnd stays 0, which
            // resets index 4 below.
            if (getInt0(2, scene) > 0)
            {
                // Records are compared with BattleAnimator.equalsData. The inner break leaves the
                // k loop and the fnd test then leaves the j loop, so the search stops at the first
                // shared record.
                for (int j = 0; j < getInt0(3, scene); j++)
                {
                    Grid ld = ((Grid[]) scene.slots[3])[j];
                    for (int k = 0; k < getInt0(2, scene); k++)
                    {
                        if (BattleAnimator.equalsData(((Grid[]) scene.slots[2])[k], ld))
                        {
                            fnd = 1;
                            break;
                        }
                    }
                    if (fnd == 1)
                    {
                        break;
                    }
                }
            }

            // Index 4 was set from mode at the start, so finding no overlap turns the stored mode
            // into 0.
            if (fnd == 0)
            {
                setIntSlot(4, 0, scene);
            }
        }
    }

    /**
     * Rebuilds displayCount entries in slot 20. Each gets a position from a list of 0 to 11,
     * shuffled unless theme is 3 or the low byte of short 5 is 2, plus a minimum distance and a
     * phase. Flags in slots 4 and 10 are then set before finishUpdate. BattleAnimator.reset runs
     * first, and byte field 5 records bankIdx.
     */
    public static void shuffleSlots(byte bankIdx, SceneData scene)
    {
        BattleAnimator.reset(scene);
        BattleAnimator.setByteField(5, bankIdx, scene);

        // displayCount is short 7 narrowed to a byte and bounds how many entries of slots 20, 27,
        // 28 and 4 are written.
        byte displayCount = (byte) BattleAnimator.getShortAt(7, scene);
        int minDistance;
        // The minimum distance shrinks as displayCount grows, with a slope set by int1 index 15.
        // displayCount 4 gives 15 - 4 = 11 for value 0, 25 - 6 = 19 for value 1 and 40 - 10 = 30
        // for any other value.
        if (getInt1(15, scene) == 0)
        {
            minDistance = 15 - (displayCount - 2) * 2;
        }
        else if (getInt1(15, scene) == 1)
        {
            minDistance = 25 - (displayCount - 2) * 3;
        }
        else
        {
            minDistance = 40 - (displayCount - 2) * 5;
        }

        if (bankIdx == 0)
        {
            scene.phase = 1;
        }

        // theme selects the allowed position window: 0 allows 4 to 11, 1 allows 2 to 8 and 2
        // allows 0 to 6. Theme 3 and any other value keep 0 to 11.
        int theme = getInt1(9, scene);

        int[] positions = new int[12];
        int minScene0 = 0;
        int maxScene = 11;
        int pos = 0;

        for (int j = 0; j < 12; j++)
        {
            positions[j] = j;
        }

        // When the low byte of short 5 is 2, positions stay in order 0 to 11 and no window is
        // applied; theme 3 also skips the shuffle.
        if ((byte) BattleAnimator.getShortAt(5, scene) != 2)
        {
            if (theme == 0)
            {
                minScene0 = 4;
                maxScene = 11;
            }
            else if (theme == 1)
            {
                minScene0 = 2;
                maxScene = 8;
            }
            else if (theme == 2)
            {
                minScene0 = 0;
                maxScene = 6;
            }

            if (theme != 3)
            {
                // Each of the 12 positions is swapped with the one at the index randomShort
                // returns for bounds 0 and 11. Swaps keep positions a permutation of 0 to 11.
                for (int j = 0; j < 12; j++)
                {
                    short sidx = randomShort((short) 0, (short) 11);
                    if (j != sidx)
                    {
                        int temp = positions[j];
                        positions[j] = positions[sidx];
                        positions[sidx] = temp;
                    }
                }
            }
        }

        for (int i = 0; i < displayCount; i++)
        {
            ((SceneData[]) scene.slots[20])[i] = null;

            ((SceneData[]) scene.slots[20])[i] = new SceneData(59);

            // Entry 0 keeps the value already in slot 27, and so does every entry when theme is 3
            // or the low byte of short 5 is 2. Other entries take the next position inside the
            // window. pos only moves forward past each value used, so no two entries get the same
            // position.
            if (theme != 3 && i > 0 && (byte) BattleAnimator.getShortAt(5, scene) != 2)
            {
                // Positions outside minScene0 to maxScene are passed over. With theme 1 and
                // positions starting 9, 3, 0, 5, entry 1 takes 3 and entry 2 takes 5.
                while (positions[pos] < minScene0 || maxScene < positions[pos])
                {
                    pos++;
                }
                ((int[]) scene.slots[27])[i] = positions[pos++];
            }

            ((int[]) scene.slots[28])[i] = minDistance;

            // With bankIdx 2 the first two entries get phase 0 and later ones phase 1; otherwise
            // only entry 0 gets phase 0. Each new entry's int index 0 holds its position from slot
            // 27.
            int startIndx = (bankIdx == 2) ? 1 : 0;
            SceneData ad = ((SceneData[]) scene.slots[20])[i];
            ad.phase = (short) ((i > startIndx) ? 1 : 0);
            setIntSlot(0, ((int[]) scene.slots[27])[i], ad);

            // Entries past startIndx are always flagged true in slot 4. Entries at or before it
            // are flagged only when hasFlag is false, and nothing here sets an entry to false.
            if (i > startIndx || !hasFlag(scene))
            {
                ((boolean[]) scene.slots[4])[i] = true;
            }
        }
        // Both bytes of slot 10 get 0 when hasFlag holds and 2 when it does not.
        for (int i = 0; i < 2; i++)
        {
            if (hasFlag(scene))
            {
                ((byte[]) scene.slots[10])[i] = 0;
            }
            else
            {
                ((byte[]) scene.slots[10])[i] = 2;
            }
        }
        // Short 4 is set to 1 and short 2 to 0 before finishUpdate, so these values are in place
        // when it runs.
        BattleAnimator.setShortAt(4, (short) 1, scene);
        BattleAnimator.setShortAt(2, (short) 0, scene);
        BattleAnimator.finishUpdate(scene);
    }

    /**
     * Moves focus one step within segment. For types other than 7 it searches the children for the
     * nearest visible one whose computeOffsets result lies in the step direction, then scrolls or
     * links to it. For type 7 it steps a frame index, with optional wrap and a rule that skips
     * frames whose child is not locked.
     */
    private static void cycleFocus(int step, boolean apply, GameObject segment)
    {
        if (segment.type != 7)
        {
            int next = -1;
            short match[] = new short[2];
            GameObject[] segments = segment.children;

            // A step of 1 scans forward from child 0; any other step scans backward from index -
            // 1. paused chooses which offset counts, match[1] when paused and match[0] otherwise;
            // it must be positive going forward and negative going backward.
            if (step == 1)
            {
                for (int i = 0; i < segment.index; i++)
                {
                    computeOffsets(match, segments[i], true, segment.first);
                    if (((segment.paused && match[1] > 0) || (!segment.paused && match[0] > 0)) && segments[i].visible)
                    {
                        next = i;
                        break;
                    }
                }
            }
            else
            {
                for (int i = segment.index - 1; i >= 0; i--)
                {
                    computeOffsets(match, segments[i], false, segment.first);
                    if (((segment.paused && match[1] < 0) || (!segment.paused && match[0] < 0)) && segments[i].visible)
                    {
                        next = i;
                        break;
                    }
                }
            }

            // When no child qualifies, next stays -1 and nothing is moved, laid out or ruled.
            if (next >= 0)
            {
                Object owner = segments[next];
                // Children whose type passes isInChain with 12 scroll segment.first by step times
                // the newShortPairs value of their pool. Others are linked to segment.first, with
                // step == 1 as the direction flag.
                if (owner instanceof GameObject && isInChain(((GameObject) owner).type, (byte) 12))
                {
                    moveBy((short)0, (short)(step*((short)BattleAnimator.newShortPairs(segments[next].pool))), segment.first);
                }
                else
                {
                    BattleAnimator.linkNode(segments[next], (step==1), segment.first);
                }

                layoutChildren(segment);
                applyRule(segment, -111, 0, segment);
            }
        }
        else
        {
            int originalFrame = segment.frame;
            int nextFrame = originalFrame;
            int totalFrames = segment.index;

            // Bit 1 of mode turns on wrap-around, and bit 0 turns on skipping of frames whose
            // child is not locked.
            boolean wrap   = (segment.mode & 0x02) != 0;
            boolean mark = (segment.mode & 0x01) != 0;

            // with mark set, frames whose child is not locked are skipped
            do
            {
                // The raw position is kept in tempFrame so the test below can tell whether the
                // index was wrapped into range.
                nextFrame = nextFrame + step;

                int tempFrame = nextFrame;

                if (nextFrame < 0)
                {
                    nextFrame = totalFrames - 1;
                }

                if (nextFrame >= totalFrames)
                {
                    nextFrame = 0;
                }

                // With wrap on, the loop stops after a full circle back to the start frame, which
                // ends it even if no child is locked. With 5 frames, stepping 1 from frame 4 gives
                // 0.
                if (wrap)
                {
                    if (nextFrame == originalFrame)
                    {
                        break;
                    }
                }
                else if (nextFrame != tempFrame)
                {
                    // Without wrap, leaving the range restores the frame held before this step.
                    // With 5 frames at frame 4 and step 1, tempFrame is 5 and the wrapped 0 goes
                    // back to 4; from frame 0 with step -1 it stays 0. If skipping is on and that
                    // child is not locked, the original frame is kept.
                    nextFrame = tempFrame - step;
                    if (mark && !segment.children[nextFrame].locked)
                    {
                        nextFrame = segment.frame;
                    }
                    break;
                }
            } while (mark && !segment.children[nextFrame].locked);

            // With apply, frame is first set to timer when the two differ, and selectFrame then
            // moves to nextFrame. Without apply the new index is written straight to frame.
            if (apply)
            {
                if (segment.timer != segment.frame)
                {
                    segment.frame = segment.timer;
                }
                BattleAnimator.selectFrame(nextFrame, true, true, false, segment);
            }
            else
            {
                segment.frame = nextFrame;
            }
        }
    }

    /**
     * Walks child nodes breadth-first from each listed id. It visits only nodes whose value in
     * stateData slot 31 equals that of the scene's current id at int index 1, and calls
     * setFlagPair on each visited node. Returns true when uiId is met as an existing node during
     * the walk.
     */
    public static boolean collectConnected(int uiId, boolean connected, SceneData scene)
    {
        SceneData stateData = (SceneData) getRootNode().store.slots[6];

        int oldId = getInt0(1, scene);
        int ce = ((int[]) stateData.slots[31])[oldId];

        // vu is both the visited list and the work queue: ids from idx up to vuIndx are still
        // waiting to be expanded. Each id is added once, after a linear search of the ids already
        // present.
        int[] vu = new int[42];
        int vuIndx = 0;
        boolean current = false;

        for (int i = 0; i < getInt0(0, scene); i++)
        {
            int fnd = 0;
            int nid = ((int[]) scene.slots[7])[i];
            // A start id counts only when its child exists and shares ce. With ce 2, a listed id
            // mapped to 3 in slot 31 is neither flagged nor walked from.
            if (BattleAnimator.getChildAt(nid, (SceneData) scene.slots[1]) != null && ((int[]) stateData.slots[31])[nid] == ce)
            {
                if (nid == uiId)
                    current = true;

                for (int k = 0; k < vuIndx && fnd == 0; k++)
                {
                    fnd = (vu[k] == nid) ? 1 : 0;
                }

                if (fnd == 0)
                {
                    int idx = vuIndx;
                    vu[vuIndx++] = nid;
                    setFlagPair(connected, true, BattleAnimator.getChildAt(nid, (SceneData) scene.slots[1]));

                    // Queued ids keep being expanded until no new one is added, so one start id
                    // can pull in its whole group. Later start ids already in vu are passed over
                    // by the search above.
                    while (idx < vuIndx)
                    {
                        int pid = vu[idx++];
                        SceneData cd = (SceneData) BattleAnimator.getChildAt(pid, (SceneData) scene.slots[1]);
                        for (int j = 0; j < getInt0(0, cd); j++)
                        {
                            nid = ((int[]) cd.slots[7])[j];
                            if (BattleAnimator.getChildAt(nid, (SceneData) scene.slots[1]) != null)
                            {
                                // uiId is checked before the group test, so a neighbour of a
                                // visited node sets current even when its slot 31 value differs
                                // from ce; such a neighbour is neither queued nor flagged.
                                if (nid == uiId)
                                    current = true;

                                if (((int[]) stateData.slots[31])[nid] == ce)
                                {
                                    fnd = 0;
                                    for (int k = 0; k < vuIndx && fnd == 0; k++)
                                    {
                                        fnd = (vu[k] == nid) ? 1 : 0;
                                    }

                                    if (fnd == 0)
                                    {
                                        vu[vuIndx++] = nid;
                                        setFlagPair(connected, true, BattleAnimator.getChildAt(nid, (SceneData) scene.slots[1]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return current;
    }

    /**
     * Routes a key event by keyStatus, and the result tells whether the event was consumed. -128
     * and -125 return false even after acting, and any unlisted code returns false.
     */
    public static boolean handleKeyEvent(GameObject anchor, int keyStatus, int modifiers, GameObject node)
    {
        if (keyStatus == -114)
        {
            BattleAnimator.refreshNode(node);
            return true;
        }
        else if (keyStatus == -128)
        {
            if (node.owner != null)
            {
                // Any non-zero modifiers inverts the pressed state set on both owner and second;
                // neither is touched when owner is null.
                boolean invert = (modifiers != 0);
                BattleAnimator.setPressedState(invert, false, node.owner);
                BattleAnimator.setPressedState(invert, false, node.second);
            }
            return false;
        }
        else if (keyStatus == -125)
        {
            boolean partOfTab = (node.owner != null) && containsInChain(anchor, node.owner);
            boolean partOfNode = (node.second != null) && containsInChain(anchor, node.second);
            // The rule fires only for modifiers 0 or 3, and only if anchor is found in the chain
            // of owner or of second.
            if ((modifiers == 0 || 3 == modifiers) && (partOfTab || partOfNode))
            {
                applyRule(node, -111, 1, node);
            }
        }
        else if (keyStatus == -121 || keyStatus == -120 || keyStatus == -119)
        {
            int step = 0;

            // A paused node steps on modifiers 1 (-1) and 2 (+1), any other node on 3 (-1) and 4
            // (+1). Any other modifier leaves step at 0 and falls through to the type 7 scan
            // below.
            if (node.paused)
            {
                if (modifiers == 1)
                {
                    step = -1;
                }
                else if (modifiers == 2)
                {
                    step = 1;
                }
            }
            else
            {
                if (modifiers == 3)
                {
                    step = -1;
                }
                else if (modifiers == 4)
                {
                    step = 1;
                }
            }

            if (step != 0)
            {
                // A node with no children still consumes the step.
                if (node.index <= 0)
                {
                    return true;
                }

                if (node.owner != null)
                {
                    // With an owner, a forward step selects owner and a backward step selects
                    // second; the flag passed is false for -121 and true for -120 and -119.
                    // Without an owner, only -121 applies the rule.
                    GameObject toggle = (step == 1) ? node.owner : node.second;
                    BattleAnimator.setSelected((-121 != keyStatus), toggle);
                }
                else if ((-121 == keyStatus))
                {
                    applyRule(node, -111, 1, node);
                }

                // Only -119 moves focus. Both branches make the same call, and cycleFocus itself
                // splits on type 7.
                if ((keyStatus == -119))
                {
                    if (node.type == 7)
                    {
                        cycleFocus(step, true, node);
                    }
                    else
                    {
                        cycleFocus(step, true, node);
                    }
                }

                return true;
            }

            if (node.type == 7)
            {
                // For type 7 with no step, the first child whose mode equals modifiers is chosen,
                // provided the child is locked or bit 0 of the node's mode is clear. Modifiers 5
                // picks the first such child with mode 5.
                boolean locked = (node.mode & 0x01) != 0;
                int idx = 0;
                while (idx < node.index)
                {
                    GameObject segmentInfo = node.children[idx];
                    boolean launchable = segmentInfo.locked || !locked;
                    if (launchable && modifiers == segmentInfo.mode)
                    {
                        BattleAnimator.selectFrame(idx, true, true, true, node);
                        BattleAnimator.setSelected((-121 != keyStatus), segmentInfo);
                        return true;
                    }
                    idx++;
                }
            }
        }

        return false;
    }

    /**
     * Maps a 16-bit character to a class code. The tests run in ascending order of upper bound, so
     * each branch covers the values above the previous bound up to its own, and many neighbouring
     * ranges share a code.
     */
    private static int classifyChar(short ch)
    {
        // Masking makes values above 0x7FFF positive. Without it, a negative short such as 0xFF10
        // would match c <= 0x2F instead of reaching the fullwidth digit range that returns 1158.
        int c = ch & 0xFFFF; // unsigned 16-bit
        // These first tests use the signed ch, but they compare with small positive values, so the
        // sign does not change the outcome.
        if (ch == 0 || ch == ' ' || ch == '\t')
        {
            return 14; // null or whitespace
        }
        else if (ch == '\r' || ch == '\n' || ch == 13)
        {
            return 30; // newline or return
        }
        else if (ch == 13)
        {
            return 30;
        }
        else if (c <= 0x2F)
        {
            return 2180; // punctuation
        }
        else if (c <= 0x39)
        {
            return 1156; // digits 0-9
        }
        else if (c <= 0x40)
        {
            return 2180;
        }
        else if (c <= 0x5A)
        {
            // For example, 'A' (0x41) fails the 0x40 test and returns 644, while '@' (0x40)
            // returns 2180.
            return 644; // uppercase A-Z
        }
        else if (c <= 0x60)
        {
            return 2180;
        }
        else if (c <= 0x7A)
        {
            return 644; // lowercase a-z
        }
        else if (c <= 0xBF)
        {
            return 2180;
        }
        else if (c <= 0xFF)
        {
            return 644; // extended latin
        }
        else if (c <= 0x3CE)
        {
            return 644;
        }
        else if (c <= 0x4F9)
        {
            return 644;
        }
        else if (c <= 0xE2E)
        {
            return 6;
        }
        else if (c <= 0xE2F)
        {
            return 6;
        }
        else if (c <= 0xE30)
        {
            return 6;
        }
        else if (c <= 0xE31)
        {
            return 4;
        }
        else if (c <= 0xE33)
        {
            return 6;
        }
        else if (c <= 0xE37)
        {
            return 4;
        }
        else if (c <= 0xE39)
        {
            return 4;
        }
        else if (c <= 0xE3A)
        {
            return 4;
        }
        else if (c <= 0xE3C)
        {
            return 14;
        }
        else if (c <= 0xE3F)
        {
            return 6;
        }
        else if (c <= 0xE44)
        {
            return 6;
        }
        else if (c <= 0xE45)
        {
            return 6;
        }
        else if (c <= 0xE46)
        {
            return 6;
        }
        else if (c <= 0xE47)
        {
            return 4;
        }
        else if (c <= 0xE4B)
        {
            return 4;
        }
        else if (c <= 0xE4E)
        {
            return 4;
        }
        else if (c <= 0xE4F)
        {
            return 6;
        }
        else if (c <= 0xE59)
        {
            return 1030;
        }
        else if (c <= 0xE5B)
        {
            return 6;
        }
        else if (c <= 0x1EF3)
        {
            // Every value from 0xE5C through 0x1EF3 lands here and returns 644.
            return 644;
        }
        else if (c <= 0x1FFF)
        {
            return 644; // Greek range
        }
        else if (c <= 0x2015)
        {
            return 2180; // general punctuation
        }
        else if (c <= 0x27BE)
        {
            return 2180; // symbols
        }
        else if (c <= 0x3000)
        {
            return 260; // ideographic space
        }
        else if (c <= 0x3002)
        {
            return 324; // ideographic period
        }
        else if (c <= 0x3040)
        {
            return 260;
        }
        else if (c <= 0x3094)
        {
            return 326; // hiragana
        }
        else if (c <= 0x309C)
        {
            return 324;
        }
        else if (c <= 0x30FC)
        {
            return 326; // katakana
        }
        else if (c <= 0xFA2D)
        {
            return 326; // CJK ideographic
        }
        else if (c <= 0xFF01)
        {
            return 2182; // fullwidth symbols
        }
        else if (c <= 0xFF02)
        {
            return 2180;
        }
        else if (c <= 0xFF06)
        {
            return 2182;
        }
        else if (c <= 0xFF07)
        {
            return 2180;
        }
        else if (c <= 0xFF08)
        {
            return 2182;
        }
        else if (c <= 0xFF09)
        {
            return 2180;
        }
        else if (c <= 0xFF0B)
        {
            return 2182;
        }
        else if (c <= 0xFF0C)
        {
            return 2180;
        }
        else if (c <= 0xFF0D)
        {
            return 2182;
        }
        else if (c <= 0xFF0E)
        {
            return 2180;
        }
        else if (c <= 0xFF0F)
        {
            return 2182;
        }
        else if (c <= 0xFF19)
        {
            return 1158; // fullwidth digits
        }
        else if (c <= 0xFF20)
        {
            return 2180; // fullwidth punctuation
        }
        else if (c <= 0xFF3A)
        {
            return 646; // fullwidth A-Z
        }
        else if (c <= 0xFF3C)
        {
            return 2182;
        }
        else if (c <= 0xFF3D)
        {
            return 2180;
        }
        else if (c <= 0xFF40)
        {
            return 2182;
        }
        else if (c <= 0xFF5A)
        {
            return 646; // fullwidth a-z
        }
        else if (c <= 0xFF5E)
        {
            return 2182;
        }
        else if (c <= 0xFF6A)
        {
            return 324;
        }
        else if (c <= 0xFF9D)
        {
            return 260; // halfwidth katakana
        }
        else if (c <= 0xFF9F)
        {
            return 324;
        }
        else if (c <= 0xFFE5)
        {
            return 2182; // fullwidth symbols
        }
        else if (c <= 0xFFEE)
        {
            return 2180;
        }
        else
        {
            return 2180; // remaining ranges
        }
    }

}
