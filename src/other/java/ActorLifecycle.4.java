/**
 * Computes one decision of a computer-controlled side on a board of 42 cells and leaves the choice
 * in the int slots of the passed SceneData. planTurn first copies owner and troop count per cell,
 * plus troop totals per owner, into slots 8, 9 and 10, and loads five weights from the table row
 * chosen by the root scene. It then branches on aiMode: 0 claims a free cell, 1 spreads
 * reinforcements, 2 picks an attack, 3 sizes a move, 4 plans a move inside a connected group of
 * own cells, and 6 resets counters. Each branch scores cells with the rule codes listed per weight
 * in slot 15, then draws at random among the best ties. Slots 1, 4 and 11 and int slots 0 and 1
 * carry state from one call to the next, so the modes depend on the order in which they are
 * called.
 */
public final class ActorLifecycle {

    /**
     * Runs one decision step of a computer player. Per cell, slot 8 of {@code singleton} holds the owner and
     * slot 9 the troops; slot 10 holds the troops per player, slot 3 the five personality weights and slot 15
     * the rule lists of each personality. The result is left in the int slots of {@code singleton}.
     */
    private static int planTurn(SceneData enginePanel, int aiMode, int aiSide, int remaining, SceneData singleton) {
        // ai is the caller's object, so every write below is visible to the caller. The panel is
        // stored in slot 2 first because getChildAt and every region lookup read the board from
        // there.
        SceneData ai = singleton;
        ai.slots[2] = enginePanel;
        // The value read from the root scene's slot 6 picks the row of the weight table in slot
        // 12, so it must be a valid row index.
        SceneData rootScene = (SceneData) getRootNode().store.slots[6];
        int army = getInt0(0, getSlotByIndex(rootScene));
        // Owners are used directly as indexes into this six-entry array, so any owner other than
        // -1 must lie in 0..5.
        for (int i = 0; i < 6; i++) {
            ((int[]) ai.slots[10])[i] = 0;
        }
        // A missing child gets owner -1 and 0 troops, the same values a free cell gets. Later
        // tests that must skip missing cells therefore add isNullAt to the `== -1` check.
        for (int i = 0; i < 42; i++) {
            SceneData unit = BattleAnimator.getChildAt(i, (SceneData) ai.slots[2]);
            if (unit == null) {
                ((int[]) ai.slots[8])[i] = -1;
                ((int[]) ai.slots[9])[i] = 0;
            } else {
                // p is the owner and t is the troop count that the later branches read back from
                // slots 8 and 9.
                int p = BattleAnimator.getState(unit);
                int t = readSlot(unit);
                ((int[]) ai.slots[8])[i] = p;
                ((int[]) ai.slots[9])[i] = t;
                // Free cells (owner -1) are kept out of the totals. The totals are compared with
                // single-cell troops at 706.
                if (p != -1) {
                    ((int[]) ai.slots[10])[p] += t;
                }
            }
        }
        // Copying element by element means the adjustments made in mode 1 change slot 3 only, and
        // only for the rest of this call. The table in slot 12 is left as it was, and the next
        // call copies the original weights again.
        for (int i = 0; i < 5; i++) {
            ((int[]) ai.slots[3])[i] = ((int[][]) ai.slots[12])[army][i];
        }
        // rv stays 0 for any aiMode without a branch, so the caller sees "no action".
        int rv = 0;
        // Mode 6 clears this side's reinforcement-call counter in slot 11 and the running
        // placement total in int slot 1, and returns 0.
        if (aiMode == 6) {
            ((int[]) ai.slots[11])[aiSide] = 0;
            setIntSlot(1, 0, ai);
        } else if (aiMode == 0) {
            // Pick a free cell to claim
            int[] perOwner = new int[6];
            // reinfW holds claim scores per cell, and tmp is a scratch list of cell indexes reused
            // by rules 3 and 4.
            int[] reinfW = new int[42];
            int[] tmp = new int[42];
            // A cell counts as free only if it is present and has owner -1. With none, mode 0
            // returns 0 and picks nothing.
            boolean noFreeCell = true;
            for (int i = 0; i < 42; i++) {
                reinfW[i] = 0;
                if (!isNullAt(i, ai) && ((int[]) ai.slots[8])[i] == -1) {
                    noFreeCell = false;
                }
            }
            if (noFreeCell) {
                rv = 0;
            } else {
                // Each of the five weights runs its own rule list. A weight of 0 skips its rules,
                // and each weight's value sets how much its rules add.
                for (int x = 0; x < 5; x++) {
                    int pw = ((int[]) ai.slots[3])[x];
                    if (pw == 0) continue;
                    // Rule lists are zero-terminated, so code 0 can never be a rule. Mode 0 reads
                    // list index 0 and acts on codes 1 to 4.
                    for (int i = 0; ((int[][][]) ai.slots[15])[x][0][i] != 0; i++) {
                        int r = ((int[][][]) ai.slots[15])[x][0][i];
                        if (r == 1) {
                            // Free cells of regions mostly held by one player
                            for (int u = 0; u < getInt1(10, (SceneData) ai.slots[2]); u++) {
                                SceneData pa = ((SceneData[]) ((SceneData) ai.slots[2]).slots[2])[u];
                                int d = 0;
                                // su ends as the owner of the last occupied cell seen, not
                                // necessarily the owner holding the most cells in the region.
                                int su = -1;
                                int sz = getInt0(2, pa);
                                for (int t = 0; t < 6; t++) perOwner[t] = 0;
                                for (int y = 0; y < sz; y++) {
                                    int c = ((int[]) pa.slots[3])[y];
                                    if (((int[]) ai.slots[8])[c] != -1) {
                                        int o = ((int[]) ai.slots[8])[c];
                                        perOwner[o]++;
                                        su = o;
                                    } else {
                                        d++;
                                    }
                                }
                                // The rule needs at least one free cell to reward and at least one
                                // occupied cell to measure.
                                if (d != 0 && su != -1) {
                                    int held = perOwner[su];
                                    int limit = sz - 1;
                                    // A larger weight lowers the bar from sz - 1 toward sz / 2.
                                    // Example: sz = 6 gives limit 5 and sz / 2 = 3. At pw = 50 the
                                    // bar is 5 - 2 * 50 / 100 = 4 cells, and at pw = 100 it is 5 -
                                    // 2 = 3 cells.
                                    if (held >= limit - (limit - sz / 2) * pw / 100) {
                                        // Each qualifying free cell gets five times the weight,
                                        // for example 250 for pw = 50, which dwarfs what the other
                                        // rules add.
                                        int s = pw * 5;
                                        for (int z = 0; z < sz; z++) {
                                            int c = ((int[]) pa.slots[3])[z];
                                            if (((int[]) ai.slots[8])[c] == -1) reinfW[c] += s;
                                        }
                                    }
                                }
                            }
                        } else if (r == 2) {
                            // Free cells of regions with few enemy cells
                            for (int u = 0; u < getInt1(10, (SceneData) ai.slots[2]); u++) {
                                SceneData pa = ((SceneData[]) ((SceneData) ai.slots[2]).slots[2])[u];
                                // df counts free cells, dm own cells and de cells of other owners,
                                // in one region.
                                int df = 0, de = 0, dm = 0;
                                int sz = getInt0(2, pa);
                                for (int y = 0; y < sz; y++) {
                                    int c = ((int[]) pa.slots[3])[y];
                                    if (((int[]) ai.slots[8])[c] == -1) df++;
                                    else if (((int[]) ai.slots[8])[c] == aiSide) dm++;
                                    else de++;
                                }
                                if (df != 0) {
                                    // The weight shrinks with the share of enemy cells against own
                                    // plus free cells. Example: pw = 40 with 2 free, 1 own and 2
                                    // enemy cells gives 40 - 80 / 3 = 14. The divisor is at least
                                    // df, so it is never 0 here.
                                    int s = pw - pw * de / (dm + df);
                                    // The floor of 1 makes sure every region with a free cell
                                    // still adds something.
                                    if (s <= 1) s = 1;
                                    for (int z = 0; z < sz; z++) {
                                        int c = ((int[]) pa.slots[3])[z];
                                        if (((int[]) ai.slots[8])[c] == -1) reinfW[c] += s;
                                    }
                                }
                            }
                        } else if (r == 3) {
                            // Rule 3 splits the weight evenly over the free cells for which
                            // BattleAnimator.isSet holds. Integer division drops the remainder: pw
                            // = 10 over 3 cells gives 3 each, and pw below the count adds 0.
                            int n = 0;
                            for (int y = 0; y < 42; y++) {
                                if (BattleAnimator.isSet(y, ai) && ((int[]) ai.slots[8])[y] == -1)
                                    tmp[n++] = y;
                            }
                            int cnt = n;
                            if (n != 0) {
                                int s = pw / n;
                                while (cnt-- > 0) reinfW[tmp[cnt]] += s;
                            }
                        } else if (r == 4) {
                            // Free cells next to own cells
                            for (int y = 0; y < 42; y++) {
                                // For each own present cell, the weight is split over that cell's
                                // free present neighbours. The list in nd.slots[7], bounded by
                                // getInt0(0, nd), is treated as neighbour cell indexes here and in
                                // every later branch.
                                if (!isNullAt(y, ai) && ((int[]) ai.slots[8])[y] == aiSide) {
                                    // A free cell next to several own cells is counted once per
                                    // own neighbour, so its score adds up.
                                    int n = 0;
                                    SceneData nd = BattleAnimator.getChildAt(y, (SceneData) ai.slots[2]);
                                    for (int t = 0; t < getInt0(0, nd); t++) {
                                        int c = ((int[]) nd.slots[7])[t];
                                        if (!isNullAt(c, ai) && ((int[]) ai.slots[8])[c] == -1) tmp[n++] = c;
                                    }
                                    if (n != 0) {
                                        // Example: pw = 30 and three free neighbours gives 10
                                        // each. tmp is filled and emptied for each own cell, so
                                        // old entries never leak into the next one.
                                        int s = pw / n;
                                        while (n-- > 0) reinfW[tmp[n]] += s;
                                    }
                                }
                            }
                        }
                    }
                }
                // Best scored cells are collected in place
                int cnt0 = 0;
                // best starts at 1, so cells scoring 0 are never collected.
                int best = 1;
                // reinfW is overwritten with the indexes of the cells tied at the top score. The
                // write position never passes i, so no score still to be read is lost. Example:
                // scores [0,5,5,8] leave reinfW starting with [3] and cnt0 = 1.
                for (int i = 0; i < 42; i++) {
                    if (reinfW[i] >= best) {
                        if (reinfW[i] > best) {
                            best = reinfW[i];
                            cnt0 = 0;
                        }
                        reinfW[cnt0++] = i;
                    }
                }
                // The cell is drawn uniformly among the tied best cells and stored in int slot 3
                // for the caller.
                if (cnt0 > 0) {
                    setIntSlot(3, reinfW[BattleAnimator.randomBelow(cnt0)], ai);
                } else {
                    // This runs when no rule scored any cell. It keeps drawing random cells until
                    // one is present and free, which the noFreeCell test above guarantees exists.
                    do {
                        setIntSlot(3, BattleAnimator.randomBelow(42), ai);
                    } while (isNullAt(getInt0(3, ai), ai) || ((int[]) ai.slots[8])[getInt0(3, ai)] != -1);
                }
                // rv = 1 tells the caller that int slot 3 holds the claimed cell.
                rv = 1;
            }
        } else if (aiMode == 1) {
            // Distribute reinforcements over own cells
            if (remaining > 1) {
                ((int[]) ai.slots[11])[aiSide]++;
                // Slot 11 counts the mode-1 calls for this side that had more than one unit to
                // place. It keeps its value across calls until mode 6 clears it. From the 16th
                // such call, weights 0 and 3 rise and weights 2 and 4 fall.
                if (((int[]) ai.slots[11])[aiSide] > 15) {
                    // Example: on the 17th counted call s = 10. Weights 0 and 3 gain 10 up to a
                    // cap of 100, and weights 2 and 4 lose 10 down to a floor of 10.
                    int s = (((int[]) ai.slots[11])[aiSide] - 15) * 5;
                    ((int[]) ai.slots[3])[0] = ((int[]) ai.slots[3])[0] + s < 100 ? ((int[]) ai.slots[3])[0] + s : 100;
                    ((int[]) ai.slots[3])[2] = ((int[]) ai.slots[3])[2] - s > 10 ? ((int[]) ai.slots[3])[2] - s : 10;
                    ((int[]) ai.slots[3])[3] = ((int[]) ai.slots[3])[3] + s < 100 ? ((int[]) ai.slots[3])[3] + s : 100;
                    ((int[]) ai.slots[3])[4] = ((int[]) ai.slots[3])[4] - s > 10 ? ((int[]) ai.slots[3])[4] - s : 10;
                }
            }
            // left is the part of remaining not yet assigned. sc holds a score and sa a requested
            // amount for each cell.
            int left = remaining;
            int[] sc = new int[42];
            int[] sa = new int[42];
            int[] front = new int[42];
            int[] frontEnemy = new int[42];
            int[] interior = new int[42];
            int nInterior = 0;
            int nFront = 0;
            int[] cells = new int[42];
            SceneData am = (SceneData) getRootNode().store.slots[6];
            // e turns on the branch aimed at player 0 when ai.phase is nonzero and getValue23 of
            // the root scene's slot 6 exceeds 3. The later tests also require aiSide != 0.
            boolean e = ai.phase != 0 && BattleAnimator.getValue23(am) > 3;
            // Slot 4 receives the per-cell placement amounts, so it is cleared before the amounts
            // are assigned.
            for (int i = 0; i < 42; i++) {
                sc[i] = 0;
                sa[i] = 0;
                ((int[]) ai.slots[4])[i] = 0;
            }
            // Only own cells are examined. Their flag rows in slot 1 are cleared here, and mode 2
            // sets those flags for the attack directions it picks, so each new placement round
            // frees every direction again.
            for (int i = 0; i < 42; i++) {
                if (((int[]) ai.slots[8])[i] != aiSide) continue;
                SceneData nd = BattleAnimator.getChildAt(i, (SceneData) ai.slots[2]);
                for (int x = 0; x < getInt0(0, nd); x++) ((boolean[][]) ai.slots[1])[i][x] = false;
                boolean ia = true;
                // frontEnemy[nFront] is reset before the cell is known to be on the front. If the
                // cell turns out interior, nFront is not advanced and the next cell resets the
                // same entry.
                frontEnemy[nFront] = 0;
                for (int u = 0; u < getInt0(0, nd); u++) {
                    int c = ((int[]) nd.slots[7])[u];
                    // Any present neighbour not owned by this side makes the cell a front cell.
                    // Free neighbours count too, but add 0 troops.
                    if (!isNullAt(c, ai) && ((int[]) ai.slots[8])[c] != aiSide) {
                        frontEnemy[nFront] += ((int[]) ai.slots[9])[c];
                        ia = false;
                    }
                }
                if (ia) interior[nInterior++] = i;
                else front[nFront++] = i;
            }
            // rL bounds both the region pass and the personality rules below. Setting it to 0
            // leaves only the player-0 scores in place.
            int rL = 5;
            // For each front cell, cur sums the troops of neighbouring cells owned by player 0.
            if (e && aiSide != 0) {
                for (int i = 0; i < nFront; i++) {
                    int p = front[i];
                    int m = ((int[]) ai.slots[9])[p];
                    int cur = 0;
                    SceneData nd = BattleAnimator.getChildAt(p, (SceneData) ai.slots[2]);
                    for (int u = 0; u < getInt0(0, nd); u++) {
                        int j = ((int[]) nd.slots[7])[u];
                        if (!isNullAt(j, ai) && ((int[]) ai.slots[8])[j] == 0) {
                            cur += ((int[]) ai.slots[9])[j];
                        }
                    }
                    if (cur > 0) {
                        // The gap is taken as an absolute value. Example: own 4 troops against 9,
                        // with remaining 6, gives cur = 5, which fits, so the cell scores 100 and
                        // asks for all 6. A gap too big to close scores 12 and asks for 1.
                        cur -= m;
                        if (cur < 0) cur = -cur;
                        int s, w;
                        if (cur <= remaining) {
                            w = remaining;
                            s = 100;
                        } else {
                            w = 1;
                            s = 12;
                        }
                        sc[p] += s;
                        // sa keeps the largest request any rule made for the cell, never the sum.
                        sa[p] = sa[p] > w ? sa[p] : w;
                        rL = 0;
                    }
                }
            }
            // Own border cells of regions that could be taken with the reinforcements
            for (int i = 0; i < getInt1(10, (SceneData) ai.slots[2]) && rL > 0; i++) {
                SceneData pa = ((SceneData[]) ((SceneData) ai.slots[2]).slots[2])[i];
                int g1 = 0;
                int cS = 0;
                int g3 = 0;
                int sz = getInt0(2, pa);
                for (int u = 0; u < sz; u++) {
                    int c = ((int[]) pa.slots[3])[u];
                    if (((int[]) ai.slots[8])[c] == aiSide) {
                        // sh becomes true when c borders a cell not owned by this side inside some
                        // region that contains both cells. The labelled break stops at the first
                        // such neighbour.
                        boolean sh = false;
                        search:
                        for (int t = 0; t < getInt1(10, (SceneData) ai.slots[2]); t++) {
                            SceneData oa = ((SceneData[]) ((SceneData) ai.slots[2]).slots[2])[t];
                            if (containsValue(c, oa)) {
                                SceneData nd = BattleAnimator.getChildAt(c, (SceneData) ai.slots[2]);
                                for (int j = 0; j < getInt0(0, nd); j++) {
                                    int nb = ((int[]) nd.slots[7])[j];
                                    if (containsValue(nb, oa) && ((int[]) ai.slots[8])[nb] != aiSide) {
                                        sh = true;
                                        break search;
                                    }
                                }
                            }
                        }
                        if (sh) {
                            // Only border cells with more than 1 troop add to cS, but every border
                            // cell is listed as a recipient.
                            if (((int[]) ai.slots[9])[c] > 1)
                                cS += ((int[]) ai.slots[9])[c];
                            cells[g1++] = c;
                        }
                    } else {
                        // g3 sums the troops on every cell of the region not owned by this side,
                        // including free cells.
                        g3 += ((int[]) ai.slots[9])[c];
                    }
                }
                // The region is chased only if there are foreign troops and own border cells,
                // current border troops are under twice the foreign troops, and adding all
                // reinforcements would exceed them.
                if (g3 != 0 && g1 != 0 && cS < g3 * 2 && cS + remaining > g3) {
                    // Example: g3 = 6, cS = 5, remaining = 4 and g1 = 2 give d = 3 and t = 2. Then
                    // v = 100 / 2 = 50, scaled to 50 * 4 / 3 = 66, so each border cell scores 66
                    // and asks for 2.
                    int d = cS + remaining - g3;
                    int t = d / g1 + 1;
                    int v = 100 / t;
                    v = v > 1 ? v : 1;
                    v = v * remaining / d;
                    v = v < 100 ? v : 100;
                    while (g1-- > 0) {
                        int c = cells[g1];
                        sc[c] += v;
                        sa[c] = sa[c] > t ? sa[c] : t;
                    }
                }
            }
            // Only the first rL weights run, so when rL is 0 no personality rule runs. List index
            // 1 of slot 15 holds codes 5 to 9.
            for (int i = 0; i < rL; i++) {
                int pw = ((int[]) ai.slots[3])[i];
                if (pw == 0) continue;
                for (int x = 0; ((int[][][]) ai.slots[15])[i][1][x] != 0; x++) {
                    int r = ((int[][][]) ai.slots[15])[i][1][x];
                    if (r == 5) {
                        // Rule 5 compares doubled foreign troops in a region with own troops that
                        // are inside it or next to its foreign cells from outside.
                        for (int u = 0; u < getInt1(10, (SceneData) ai.slots[2]); u++) {
                            SceneData pa = ((SceneData[]) ((SceneData) ai.slots[2]).slots[2])[u];
                            int g1 = 0, defV = 0, enV = 0;
                            int sz = getInt0(2, pa);
                            for (int y = 0; y < sz; y++) {
                                int c = ((int[]) pa.slots[3])[y];
                                if (((int[]) ai.slots[8])[c] == aiSide) {
                                    cells[g1++] = c;
                                    defV += ((int[]) ai.slots[9])[c];
                                } else {
                                    enV += ((int[]) ai.slots[9])[c] * 2;
                                    SceneData nd = BattleAnimator.getChildAt(c, (SceneData) ai.slots[2]);
                                    for (int j = 0; j < getInt0(0, nd); j++) {
                                        int nb = ((int[]) nd.slots[7])[j];
                                        if (!containsValue(nb, pa) && !isNullAt(nb, ai)
                                                && ((int[]) ai.slots[8])[nb] == aiSide && nb != c) {
                                            // An outside own cell next to several foreign cells of
                                            // the region is listed and counted again each time.
                                            cells[g1++] = nb;
                                            defV += ((int[]) ai.slots[9])[nb];
                                        }
                                    }
                                }
                            }
                            // Example: 5 foreign troops give enV = 10. With defV = 4, d = 6 and g1
                            // = 3, so t = 3. For pw = 60, v = 20, then 20 * remaining / 6, which
                            // is 10 when remaining is 3.
                            int d = enV - defV;
                            if (d > 0 && g1 != 0) {
                                int t = d / g1 + 1;
                                int v = pw / t;
                                v = v > 1 ? v : 1;
                                v = v * remaining / d;
                                v = v < 100 ? v : 100;
                                while (g1-- > 0) {
                                    int c = cells[g1];
                                    sc[c] += v;
                                    sa[c] = sa[c] > t ? sa[c] : t;
                                }
                            }
                        }
                    } else if (r == 6) {
                        for (int u = 0; u < nFront; u++) {
                            int c = front[u];
                            // cb and en are integer ratios of own to adjacent foreign troops,
                            // before and after adding every unit still to place.
                            int cb = ((int[]) ai.slots[9])[c] / frontEnemy[u];
                            int en = (((int[]) ai.slots[9])[c] + remaining) / frontEnemy[u];
                            // Rule 6 acts when the cell is below three to one now but reaches it
                            // with all reinforcements. Example: own 4 against 2 with remaining 3
                            // gives cb = 2 and en = 3, so g2 = 6 - 4 = 2 and v = pw / 2.
                            if (cb < 3 && en >= 3) {
                                int g2 = frontEnemy[u] * 3 - ((int[]) ai.slots[9])[c];
                                if (g2 > 0) {
                                    int v = pw / g2;
                                    v = v > 1 ? v : 1;
                                    sc[c] += v;
                                    sa[c] = sa[c] > g2 ? sa[c] : g2;
                                }
                            }
                        }
                    } else if (r == 7) {
                        for (int u = 0; u < nFront; u++) {
                            int c = front[u];
                            // Rule 7 asks for the troops needed to match the adjacent foreign
                            // total. A smaller gap gives a larger pw / g3 score.
                            int g3 = frontEnemy[u] - ((int[]) ai.slots[9])[c];
                            if (g3 > 0) {
                                int v = pw / g3;
                                v = v > 1 ? v : 1;
                                sc[c] += v;
                                sa[c] = sa[c] > g3 ? sa[c] : g3;
                            }
                        }
                    } else if (r == 8) {
                        if (nInterior != 0) {
                            // Half of the units to place, at least 1, is added to the interior
                            // troops before averaging, and the target d is that average plus 1.
                            int wB = remaining / 2;
                            wB = wB > 1 ? wB : 1;
                            int sum = wB;
                            for (int u = 0; u < nInterior; u++) sum += ((int[]) ai.slots[9])[interior[u]];
                            int d = sum / nInterior + 1;
                            int v = 0;
                            // v ends as pw / (j + 1) for the last interior cell in list order that
                            // is below the target, so the cells found late in the list lower the
                            // score.
                            for (int j = 0; j < nInterior; j++)
                                if (((int[]) ai.slots[9])[interior[j]] < d)
                                    v = pw / (j + 1);
                            // Example: interior cells with 1 and 5 troops and remaining 4 give wB
                            // = 2, sum = 8 and d = 5. Only the first cell is below 5, so v = pw,
                            // and that cell asks for 4.
                            if (v != 0) {
                                for (int j = 0; j < nInterior; j++) {
                                    int c = interior[j];
                                    if (((int[]) ai.slots[9])[c] < d) {
                                        sc[c] += v;
                                        sa[c] = sa[c] > (d - ((int[]) ai.slots[9])[c])
                                            ? sa[c] : (d - ((int[]) ai.slots[9])[c]);
                                    }
                                }
                            }
                        }
                    } else if (r == 9) {
                        // Rule 9 starts from own front cells for which isSet holds, then balances
                        // them the same way rule 8 balances interior cells.
                        int g4 = 0;
                        for (int j = 0; j < 42; j++)
                            if (BattleAnimator.isSet(j, ai)
                                    && ((int[]) ai.slots[8])[j] == aiSide
                                    && containsInArray(j, front, nFront))
                                cells[g4++] = j;
                        if (g4 != 0) {
                            int wB = remaining / 2;
                            wB = wB > 1 ? wB : 1;
                            int sum = wB;
                            for (int j = 0; j < g4; j++) sum += ((int[]) ai.slots[9])[cells[j]];
                            int d = sum / g4 + 1;
                            int v = 0;
                            for (int j = 0; j < g4; j++)
                                if (((int[]) ai.slots[9])[cells[j]] < d)
                                    v = pw / (j + 1);
                            for (int j = 0; j < g4; j++) {
                                int c = cells[j];
                                if (((int[]) ai.slots[9])[c] < d) {
                                    // Front cells get the full v and any other cell gets half.
                                    if (containsInArray(c, front, nFront))
                                        sc[c] += v;
                                    else sc[c] += v / 2;
                                    sa[c] = sa[c] > (d - ((int[]) ai.slots[9])[c])
                                        ? sa[c] : (d - ((int[]) ai.slots[9])[c]);
                                }
                            }
                            // Own neighbours of those cells that are not set themselves
                            int nm = 0;
                            for (int j = 0; j < 42; j++) {
                                if (!BattleAnimator.isSet(j, ai)) continue;
                                if (((int[]) ai.slots[8])[j] != aiSide) continue;
                                SceneData nd = BattleAnimator.getChildAt(j, (SceneData) ai.slots[2]);
                                for (int y = 0; y < getInt0(0, nd); y++) {
                                    int nb = ((int[]) nd.slots[7])[y];
                                    if (isNullAt(nb, ai)) continue;
                                    if (((int[]) ai.slots[8])[nb] != aiSide) continue;
                                    boolean dup = false;
                                    for (int k = 0; k < nm && !dup; k++) dup = (cells[k] == nb);
                                    if (dup) continue;
                                    for (int k = 0; k < 42 && !dup; k++)
                                        if (BattleAnimator.isSet(k, ai)) dup = (k == nb);
                                    if (dup) continue;
                                    cells[nm++] = nb;
                                }
                            }
                            // The same averaging runs over the new list, with d and v recomputed
                            // from these neighbours alone.
                            if (nm != 0) {
                                wB = remaining / 2;
                                wB = wB > 1 ? wB : 1;
                                sum = wB;
                                for (int j = 0; j < nm; j++) sum += ((int[]) ai.slots[9])[cells[j]];
                                d = sum / nm + 1;
                                v = 0;
                                for (int j = 0; j < nm; j++)
                                    if (((int[]) ai.slots[9])[cells[j]] < d)
                                        v = pw / (j + 1);
                                for (int j = 0; j < nm; j++) {
                                    int c = cells[j];
                                    if (((int[]) ai.slots[9])[c] < d) {
                                        if (containsInArray(c, front, nFront))
                                            sc[c] += v;
                                        else sc[c] += v / 2;
                                        sa[c] = sa[c] > (d - ((int[]) ai.slots[9])[c])
                                            ? sa[c] : (d - ((int[]) ai.slots[9])[c]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Sort scored cells, best first
            int cal = 0;
            // An insertion sort of the scored cells. Higher scores come first, and on equal scores
            // the larger request comes first. Example: A with score 10 and request 2 followed by B
            // with score 10 and request 5 ends as B, A.
            for (int i = 0; i < 42; i++) {
                int s = sc[i];
                if (s == 0) continue;
                cells[cal++] = i;
                for (int j = cal - 2; j >= 0; j--) {
                    int c = cells[j];
                    if (sc[c] > s || sc[c] == s && sa[c] >= sa[cells[j + 1]]) break;
                    int t = cells[j];
                    cells[j] = cells[j + 1];
                    cells[j + 1] = t;
                }
            }
            int i9 = 0;
            // Cells are served in sorted order, each getting the lesser of its request and what is
            // left. Int slot 1 keeps the running total that mode 6 resets.
            while (i9 < cal && left > 0) {
                setIntSlot(3, cells[i9], ai);
                int want = sa[getInt0(3, ai)];
                int amount = left < want ? left : want;
                ((int[]) ai.slots[4])[getInt0(3, ai)] = amount;
                setIntSlot(1, getInt0(1, ai) + amount, ai);
                left -= amount;
                i9++;
            }
            // Leftover units go in random chunks to random own present cells. The draw repeats
            // until it hits such a cell.
            while (left > 0) {
                int amount = BattleAnimator.randomRange(1, left);
                do {
                    setIntSlot(3, BattleAnimator.randomBelow(42), ai);
                } while (isNullAt(getInt0(3, ai), ai)
                        || ((int[]) ai.slots[8])[getInt0(3, ai)] != aiSide);
                ((int[]) ai.slots[4])[getInt0(3, ai)] += amount;
                setIntSlot(1, getInt0(1, ai) + amount, ai);
                left -= amount;
            }
            // Mode 1 always returns 1, and int slot 0 (the count of attacks made, raised at 778)
            // starts again from 0.
            rv = 1;
            setIntSlot(0, 0, ai);
        } else if (aiMode == 2) {
            // Choose an attack
            int cal = 0;
            int[] sc = new int[42];
            int[] attackers = new int[42];
            // op[c] holds the troops of each present non-own cell next to an own cell, and 0 for
            // every other cell. The later op[c] > 0 tests therefore exclude free and empty cells.
            int[] op = new int[42];
            int[] picks = new int[42];
            SceneData am = (SceneData) getRootNode().store.slots[6];
            boolean e = ai.phase != 0 && BattleAnimator.getValue23(am) > 3;
            for (int i = 0; i < 42; i++) {
                sc[i] = 0;
                op[i] = 0;
            }
            for (int i = 0; i < 42; i++) {
                if (((int[]) ai.slots[8])[i] != aiSide) continue;
                boolean ia = false;
                SceneData nd = BattleAnimator.getChildAt(i, (SceneData) ai.slots[2]);
                for (int x = 0; x < getInt0(0, nd); x++) {
                    int c = ((int[]) nd.slots[7])[x];
                    if (!isNullAt(c, ai) && ((int[]) ai.slots[8])[c] != aiSide) {
                        op[c] = ((int[]) ai.slots[9])[c];
                        ia = true;
                    }
                }
                // Only own cells with a non-own neighbour and at least 2 troops can attack, since
                // one troop stays behind.
                if (ia && ((int[]) ai.slots[9])[i] > 1) attackers[cal++] = i;
            }
            int i9 = 5;
            // In the player-0 branch, every attacker tied for the best computePercent value
            // against a player-0 cell gets 100. The value uses troops minus one and skips
            // directions already flagged in slot 1.
            if (e && aiSide != 0) {
                int cnt = 0;
                int cur = -9000;
                for (int i = 0; i < cal; i++) {
                    int p = attackers[i];
                    int a = ((int[]) ai.slots[9])[p] - 1;
                    SceneData nd = BattleAnimator.getChildAt(p, (SceneData) ai.slots[2]);
                    for (int x = 0; x < getInt0(0, nd); x++) {
                        int c = ((int[]) nd.slots[7])[x];
                        if (!isNullAt(c, ai) && op[c] > 0 && ((int[]) ai.slots[8])[c] == 0
                                && !((boolean[][]) ai.slots[1])[p][x] && a > 0) {
                            int v = computePercent(a, op[c], ai);
                            if (v >= cur) {
                                if (v > cur) cnt = 0;
                                picks[cnt++] = p;
                                cur = v;
                            }
                        }
                    }
                }
                // i9 becomes 0 only when such an attack exists. That skips the stop check and the
                // personality rules, and limits the later target choice to player-0 cells.
                while (cnt-- > 0) {
                    sc[picks[cnt]] += 100;
                    i9 = 0;
                }
            }
            int result;
            decide:
            {
                if (i9 > 0) {
                    // Weight 4 sets how many counted attacks end the turn, and the player-0 branch
                    // doubles the limits. Example: with weight 60 and pa = 1, the side stops after
                    // 3 counted attacks, and with pa = 2 after 6.
                    int pa = e && aiSide != 0 ? 2 : 1;
                    int mx = ((int[]) ai.slots[3])[4];
                    if (mx >= 90 && getInt0(0, ai) >= 2 * pa
                            || mx >= 60 && getInt0(0, ai) >= 3 * pa
                            || mx >= 40 && getInt0(0, ai) >= 4 * pa) {
                        result = 0;
                        break decide;
                    }
                }
                // first stays true while no attack has been counted this turn and no rule below
                // found anything. Rule 12 runs only while it holds, and 778 counts the attack only
                // when it is false.
                boolean first = getInt0(0, ai) == 0;
                for (int i = 0; i < i9; i++) {
                    int r = ((int[]) ai.slots[3])[i];
                    if (r == 0) continue;
                    // List index 2 of slot 15 holds the attack codes 10 to 15, and each matching
                    // attack adds the weight r to its attacker.
                    for (int ev = 0; ((int[][][]) ai.slots[15])[i][2][ev] != 0; ev++) {
                        int threat = ((int[][][]) ai.slots[15])[i][2][ev];
                        if (threat == 10) {
                            // Attacks that complete a region
                            int cnt = 0;
                            for (int j = 0; j < cal; j++) {
                                int p = attackers[j];
                                int rngM = ((int[]) ai.slots[9])[p] - 1;
                                SceneData nd = BattleAnimator.getChildAt(p, (SceneData) ai.slots[2]);
                                for (int u = 0; u < getInt0(0, nd); u++) {
                                    int c = ((int[]) nd.slots[7])[u];
                                    if (isNullAt(c, ai) || op[c] <= 0) continue;
                                    boolean completes = false;
                                    // Only the first region containing the target is checked. The
                                    // attack completes it when every other cell there already
                                    // belongs to this side.
                                    for (int s = 0; s < getInt1(10, (SceneData) ai.slots[2]); s++) {
                                        SceneData pad = ((SceneData[]) ((SceneData) ai.slots[2]).slots[2])[s];
                                        if (containsValue(c, pad)) {
                                            completes = true;
                                            for (int k = 0; k < getInt0(2, pad); k++) {
                                                int cell = ((int[]) pad.slots[3])[k];
                                                if (((int[]) ai.slots[8])[cell] != aiSide && cell != c) {
                                                    completes = false;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    // The direction must be unflagged and computePercent must
                                    // exceed 50. Each qualifying direction adds r again, so an
                                    // attacker with several such targets scores more than once.
                                    if (completes && !((boolean[][]) ai.slots[1])[p][u]
                                            && computePercent(rngM, op[c], ai) > 50) {
                                        sc[p] += r;
                                        cnt++;
                                    }
                                }
                            }
                            if (cnt > 0) first = false;
                        } else if (threat == 11) {
                            int cnt = 0;
                            // cv starts at 1, so values below 1 are ignored. The rule keeps every
                            // attacker tied at the best value among attacks where the attacking
                            // troops are at least the defenders.
                            int cv = 1;
                            for (int j = 0; j < cal; j++) {
                                int p = attackers[j];
                                int rngM = ((int[]) ai.slots[9])[p] - 1;
                                SceneData nd = BattleAnimator.getChildAt(p, (SceneData) ai.slots[2]);
                                for (int u = 0; u < getInt0(0, nd); u++) {
                                    int c = ((int[]) nd.slots[7])[u];
                                    if (!isNullAt(c, ai) && op[c] > 0 && !((boolean[][]) ai.slots[1])[p][u]
                                            && rngM >= op[c]) {
                                        int v = computePercent(rngM, op[c], ai);
                                        if (v >= cv) {
                                            if (v > cv) cnt = 0;
                                            picks[cnt++] = p;
                                            cv = v;
                                        }
                                    }
                                }
                            }
                            if (cnt > 0) first = false;
                            while (cnt-- > 0) sc[picks[cnt]] += r;
                        } else if (threat == 12) {
                            if (first) {
                                int cnt = 0;
                                int cv = 1;
                                for (int j = 0; j < cal; j++) {
                                    int p = attackers[j];
                                    int rngM = ((int[]) ai.slots[9])[p] - 1;
                                    SceneData nd = BattleAnimator.getChildAt(p, (SceneData) ai.slots[2]);
                                    for (int u = 0; u < getInt0(0, nd); u++) {
                                        int c = ((int[]) nd.slots[7])[u];
                                        if (!isNullAt(c, ai) && op[c] > 0 && !((boolean[][]) ai.slots[1])[p][u]) {
                                            int v = computePercent(rngM, op[c], ai);
                                            // Rule 12 looks for the best value that is still under
                                            // 40, and adds half the weight to the tied attackers.
                                            if (v < 40 && v >= cv) {
                                                if (v > cv) cnt = 0;
                                                picks[cnt++] = p;
                                                cv = v;
                                            }
                                        }
                                    }
                                }
                                while (cnt-- > 0) sc[picks[cnt]] += r / 2;
                            }
                        } else if (threat == 13 || threat == 14) {
                            // Attacks on player 0
                            if (aiSide != 0) {
                                int cnt = 0;
                                for (int j = 0; j < cal; j++) {
                                    int p = attackers[j];
                                    int rngM = ((int[]) ai.slots[9])[p] - 1;
                                    SceneData nd = BattleAnimator.getChildAt(p, (SceneData) ai.slots[2]);
                                    for (int u = 0; u < getInt0(0, nd); u++) {
                                        int c = ((int[]) nd.slots[7])[u];
                                        // Rules 13 and 14 reward attacks on player-0 cells with a
                                        // value over 50, and never run when this side is player 0.
                                        if (!isNullAt(c, ai) && op[c] > 0 && ((int[]) ai.slots[8])[c] == 0
                                                && !((boolean[][]) ai.slots[1])[p][u]
                                                && computePercent(rngM, op[c], ai) > 50) {
                                            sc[p] += r;
                                            cnt++;
                                        }
                                    }
                                }
                                if (cnt > 0) first = false;
                            }
                        } else if (threat == 15) {
                            int cnt = 0;
                            int cv = 1;
                            for (int j = 0; j < cal; j++) {
                                int p = attackers[j];
                                boolean sb = false;
                                for (int u = 0; u < getInt1(10, (SceneData) ai.slots[2]); u++) {
                                    SceneData gs = ((SceneData[]) ((SceneData) ai.slots[2]).slots[2])[u];
                                    // Only the first region that contains the attacker is passed
                                    // to checkAllRules. When it returns true, that attacker is
                                    // skipped.
                                    if (containsValue(p, gs)) {
                                        sb = checkAllRules(aiSide, gs);
                                        break;
                                    }
                                }
                                if (sb) continue;
                                int rngM = ((int[]) ai.slots[9])[p] - 1;
                                SceneData nd = BattleAnimator.getChildAt(p, (SceneData) ai.slots[2]);
                                for (int u = 0; u < getInt0(0, nd); u++) {
                                    int c = ((int[]) nd.slots[7])[u];
                                    if (!isNullAt(c, ai) && op[c] > 0 && !((boolean[][]) ai.slots[1])[p][u]) {
                                        int v = computePercent(rngM, op[c], ai);
                                        if (v >= cv && v > 50) {
                                            if (v > cv) cnt = 0;
                                            picks[cnt++] = p;
                                            cv = v;
                                        }
                                    }
                                }
                            }
                            if (cnt > 0) first = false;
                            while (cnt-- > 0) sc[picks[cnt]] += r;
                        }
                    }
                }
                // Best scored attackers are collected in place
                int i6 = 0;
                // The same in-place top-tie collection as in mode 0. Afterwards sc holds attacker
                // cell indexes, not scores.
                int best = 1;
                for (int i = 0; i < 42; i++) {
                    if (sc[i] >= best) {
                        if (sc[i] > best) {
                            best = sc[i];
                            i6 = 0;
                        }
                        sc[i6++] = i;
                    }
                }
                // Int slot 3 (target) and int slot 2 (source) both start at -1, so the check at
                // 770 can tell whether anything was chosen.
                setIntSlot(3, -1, ai);
                setIntSlot(2, -1, ai);
                choose:
                {
                    if (i6 > 0) {
                        // This direct pick runs only outside the player-0 branch. It takes the
                        // first attacker-target pair in list order that passes the test below and
                        // scores over 50, whatever the rule scores were.
                        for (int j = 0; j < cal && i9 > 0; j++) {
                            int p = attackers[j];
                            int rngM = ((int[]) ai.slots[9])[p] - 1;
                            SceneData nd = BattleAnimator.getChildAt(p, (SceneData) ai.slots[2]);
                            for (int u = 0; u < getInt0(0, nd); u++) {
                                int c = ((int[]) nd.slots[7])[u];
                                if (isNullAt(c, ai)) continue;
                                // Unless it holds all of its owner's troops, the target must touch exactly one foreign cell of its region
                                if (op[c] != ((int[]) ai.slots[10])[((int[]) ai.slots[8])[c]]) {
                                    if (op[c] <= 0) continue;
                                    int cnt = 0;
                                    // cnt adds up, over every region containing the target, the
                                    // target's neighbours in that region that are not owned by
                                    // this side.
                                    for (int s = 0; s < getInt1(10, (SceneData) ai.slots[2]); s++) {
                                        SceneData pad = ((SceneData[]) ((SceneData) ai.slots[2]).slots[2])[s];
                                        if (containsValue(c, pad)) {
                                            SceneData cnd = BattleAnimator.getChildAt(c, (SceneData) ai.slots[2]);
                                            for (int w = 0; w < getInt0(0, cnd); w++) {
                                                int nb = ((int[]) cnd.slots[7])[w];
                                                if (containsValue(nb, pad) && ((int[]) ai.slots[8])[nb] != aiSide)
                                                    cnt++;
                                            }
                                        }
                                    }
                                    if (cnt != 1) continue;
                                }
                                if (computePercent(rngM, op[c], ai) > 50) {
                                    setIntSlot(3, c, ai);
                                    setIntSlot(2, p, ai);
                                    result = 1;
                                    break choose;
                                }
                            }
                        }
                        // Otherwise the source is drawn among the top-scored attackers, and its
                        // best target is searched with one troop left behind.
                        setIntSlot(2, sc[BattleAnimator.randomBelow(i6)], ai);
                        int rngM = ((int[]) ai.slots[9])[getInt0(2, ai)] - 1;
                        int n = -1;
                        int i5 = 0;
                        SceneData ctx = (SceneData) ai.slots[2];
                        SceneData nd = BattleAnimator.getChildAt(getInt0(2, ai), ctx);
                        for (int u = 0; u < getInt0(0, nd); u++) {
                            int c = ((int[]) nd.slots[7])[u];
                            if (!isNullAt(c, ai) && (i9 != 0 || ((int[]) ai.slots[8])[c] == 0) && op[c] > 0
                                    && !((boolean[][]) ai.slots[1])[getInt0(2, ai)][u]) {
                                int v = computePercent(rngM, op[c], ai);
                                int u9 = v;
                                // Targets for which isSet holds get a bonus of the larger of
                                // weights 2 and 0, as a percentage. Example: v = 40 with weights
                                // 30 and 50 gives 40 + 40 * 50 / 100 = 60.
                                if (BattleAnimator.isSet(c, ai)) {
                                    int rg = ((int[]) ai.slots[3])[2];
                                    int other = ((int[]) ai.slots[3])[0];
                                    if (rg <= other) rg = other;
                                    u9 = v + v * rg / 100;
                                }
                                if (u9 >= i5) {
                                    // n starts at -1, so the first eligible target opens the tie
                                    // list even when its value is 0.
                                    if (u9 > i5 || n == -1) n = 0;
                                    picks[n++] = c;
                                    i5 = u9;
                                }
                            }
                        }
                        if (n > 0) {
                            // In player-0 mode, the first tied target owned by player 0 is
                            // preferred, with a random tied target as fallback.
                            if (e) {
                                for (int u = 0; u < n; u++) {
                                    if (((int[]) ai.slots[8])[picks[u]] == 0) {
                                        setIntSlot(3, picks[u], ai);
                                        break;
                                    }
                                }
                                if (getInt0(3, ai) == -1)
                                    setIntSlot(3, picks[BattleAnimator.randomBelow(n)], ai);
                            } else {
                                setIntSlot(3, picks[BattleAnimator.randomBelow(n)], ai);
                            }
                        }
                    }
                    if (getInt0(3, ai) != -1 && getInt0(2, ai) != -1) {
                        SceneData ctx = (SceneData) ai.slots[2];
                        SceneData nd = BattleAnimator.getChildAt(getInt0(2, ai), ctx);
                        // The chosen direction is flagged in slot 1 so later mode-2 calls this
                        // turn skip it, until mode 1 clears the flags.
                        for (int i = 0; i < getInt0(0, nd); i++) {
                            if (((int[]) nd.slots[7])[i] == getInt0(3, ai)) {
                                ((boolean[][]) ai.slots[1])[getInt0(2, ai)][i] = true;
                            }
                        }
                        if (!first) setIntSlot(0, getInt0(0, ai) + 1, ai);
                    }
                    // Result 1 means int slots 2 and 3 hold source and target. Result 0 means no
                    // attack was chosen.
                    result = getInt0(3, ai) != -1 && getInt0(2, ai) != -1 ? 1 : 0;
                }
            }
            rv = result;
            // adjustVolume runs on the root scene only when an attack was chosen.
            if (result != 0) adjustVolume(rootScene);
        } else if (aiMode == 3) {
            // Choose how many units to move
            int a9 = 0;
            int b9 = 0;
            for (int i = 0; i < 5; i++) {
                int r = ((int[]) ai.slots[3])[i];
                if (r == 0) continue;
                for (int x = 0; ((int[][][]) ai.slots[15])[i][3][x] != 0; x++) {
                    int re = ((int[][][]) ai.slots[15])[i][3][x];
                    // List index 3 of slot 15 votes with codes 16 and 17. Each vote is drawn by
                    // randomRange(r - r / 3, r), for example randomRange(40, 60) for weight 60.
                    if (re == 16) a9 += BattleAnimator.randomRange(r - r / 3, r);
                    else if (re == 17) b9 += BattleAnimator.randomRange(r - r / 3, r);
                }
            }
            setIntSlot(4, 0, ai);
            // When code 16 outweighs code 17, most of the units are moved, but only if the cell in
            // int slot 3 has a non-own present neighbour. Otherwise the amount stays 0 until the
            // clamp below.
            if (a9 > b9) {
                SceneData nd = BattleAnimator.getChildAt(getInt0(3, ai), (SceneData) ai.slots[2]);
                for (int i = 0; i < getInt0(0, nd); i++) {
                    int c = ((int[]) nd.slots[7])[i];
                    if (!isNullAt(c, ai) && ((int[]) ai.slots[8])[c] != aiSide) {
                        setIntSlot(4, BattleAnimator.randomRange(remaining - remaining / 3, remaining), ai);
                        break;
                    }
                }
            } else if (b9 > 0) {
                // When code 17 has any weight, the draw is bounded by a third of remaining, at
                // least 1.
                int n = remaining / 3;
                if (n <= 1) n = 1;
                setIntSlot(4, BattleAnimator.randomBelow(n), ai);
            } else {
                setIntSlot(4, BattleAnimator.randomBelow(remaining), ai);
            }
            // The clamp raises any amount up to 3 when more than 3 units are available. With 3 or
            // fewer, all of them are moved, so the earlier draws matter only for larger counts.
            if (remaining > 3) {
                int n = getInt0(4, ai);
                if (n <= 3) n = 3;
                setIntSlot(4, n, ai);
            } else {
                setIntSlot(4, remaining, ai);
            }
            // Mode 3 returns the amount it stored in int slot 4.
            rv = getInt0(4, ai);
        } else if (aiMode == 4) {
            // Choose a move between connected own cells
            SceneData am = (SceneData) getRootNode().store.slots[6];
            // Here e already includes aiSide != 0.
            boolean e = ai.phase != 0 && BattleAnimator.getValue23(am) > 3 && aiSide != 0;
            int nOwned = 0;
            // holds the own cells first, later the move scores
            int[] owned = new int[42];
            for (int i = 0; i < 42; i++) {
                if (((int[]) ai.slots[8])[i] == aiSide) owned[nOwned++] = i;
            }
            // Connected groups of own cells, each ended by -1, starting at the offsets in slot 7
            int nGroups = 0;
            // groupCells holds up to 42 cells plus one -1 terminator per group, so 84 entries give
            // room for both.
            int[] groupCells = new int[84];
            int len = 0;
            for (int i = 0; i < nOwned; i++) {
                int start = owned[i];
                // A cell already placed in an earlier group is skipped. The -1 terminators never
                // match a cell.
                boolean seen = false;
                for (int k = 0; k < len && !seen; k++) seen = groupCells[k] == start;
                if (seen) continue;
                // Before a new group starts, the previous one is closed with -1 if it has at least
                // two cells. Otherwise it is dropped by rewinding nGroups and len, so a lone cell,
                // which cannot move troops within a group, is overwritten.
                if (len > 0) {
                    // Example: a group at offset 0 holding cells 3 and 4 reaches len = 2 > 1, so
                    // -1 goes at index 2 and the next group starts at 3. A lone cell at offset 3
                    // leaves len = 4 = 3 + 1, so it is discarded.
                    if (len > ((int[]) ai.slots[7])[nGroups - 1] + 1) {
                        groupCells[len++] = -1;
                    } else {
                        nGroups--;
                        len = ((int[]) ai.slots[7])[nGroups];
                    }
                }
                int head = len;
                ((int[]) ai.slots[7])[nGroups++] = len;
                groupCells[len++] = start;
                // Breadth-first fill: head walks the group while new own present neighbours are
                // appended, with a linear duplicate check over everything stored so far.
                while (head < len) {
                    SceneData nd = BattleAnimator.getChildAt(groupCells[head++], (SceneData) ai.slots[2]);
                    for (int k = 0; k < getInt0(0, nd); k++) {
                        int c = ((int[]) nd.slots[7])[k];
                        if (!isNullAt(c, ai) && ((int[]) ai.slots[8])[c] == aiSide) {
                            boolean dup = false;
                            for (int m = 0; m < len && !dup; m++) dup = groupCells[m] == c;
                            if (!dup) groupCells[len++] = c;
                        }
                    }
                }
            }
            // The last group is closed or dropped by the same rule.
            if (len > ((int[]) ai.slots[7])[nGroups - 1] + 1) {
                groupCells[len] = -1;
            } else {
                nGroups--;
            }
            // With no group of two or more cells there is no move, and mode 4 returns 0.
            if (nGroups == 0) {
                rv = 0;
            } else {
                // Per group: cells without enemy neighbours first (count in slot 5), then border cells (count in slot 6)
                int[] threat = new int[42];
                // threat[c] sums the troops on present non-own neighbours. Cells with no threat
                // are swapped to the front of their group, so the border cells of group g start at
                // slot7[g] + slot5[g].
                for (int g = 0; g < nGroups; g++) {
                    ((int[]) ai.slots[5])[g] = 0;
                    ((int[]) ai.slots[6])[g] = 0;
                    for (int p = ((int[]) ai.slots[7])[g]; groupCells[p] != -1; p++) {
                        int c = groupCells[p];
                        threat[c] = 0;
                        SceneData nd = BattleAnimator.getChildAt(c, (SceneData) ai.slots[2]);
                        for (int k = 0; k < getInt0(0, nd); k++) {
                            int nb = ((int[]) nd.slots[7])[k];
                            if (!isNullAt(nb, ai) && ((int[]) ai.slots[8])[nb] != aiSide) {
                                threat[c] += ((int[]) ai.slots[9])[nb];
                            }
                        }
                        if (threat[c] == 0) {
                            int t = groupCells[p];
                            groupCells[p] = groupCells[((int[]) ai.slots[5])[g] + ((int[]) ai.slots[7])[g]];
                            groupCells[((int[]) ai.slots[5])[g] + ((int[]) ai.slots[7])[g]] = t;
                            ((int[]) ai.slots[5])[g]++;
                        } else {
                            ((int[]) ai.slots[6])[g]++;
                        }
                    }
                }
                int n = 0;
                int[] targets = new int[42];
                int[] sources = new int[42];
                int[] amounts = new int[42];
                // List index 4 of slot 15 holds move codes 18 to 20. Each code proposes at most
                // one move per group, as a target, source and amount triple at index n.
                for (int i = 0; i < 5; i++) {
                    int pw = ((int[]) ai.slots[3])[i];
                    if (pw == 0) continue;
                    for (int x = 0; ((int[][][]) ai.slots[15])[i][4][x] != 0; x++) {
                        int r = ((int[][][]) ai.slots[15])[i][4][x];
                        if (r == 18) {
                            for (int g = 0; g < nGroups; g++) {
                                if (((int[]) ai.slots[5])[g] == 0) continue;
                                // Rule 18 uses the group's interior cell with the most troops
                                // beyond one as source. A group whose interior cells all hold
                                // single troops gives nothing.
                                int most = 0;
                                for (int q = 0; q < ((int[]) ai.slots[5])[g]; q++) {
                                    int c = groupCells[q + ((int[]) ai.slots[7])[g]];
                                    int spare = ((int[]) ai.slots[9])[c] - 1;
                                    if (spare > most) {
                                        sources[n] = c;
                                        most = spare;
                                    }
                                }
                                if (most == 0) continue;
                                int bestNeed = 0;
                                for (int q = 0; q < ((int[]) ai.slots[6])[g]; q++) {
                                    int c = groupCells[q + ((int[]) ai.slots[7])[g] + ((int[]) ai.slots[5])[g]];
                                    // Need is twice the threat minus the troops already there, or
                                    // a thousand times the threat when e holds and the cell
                                    // belongs to player 0.
                                    int factor = e && ((int[]) ai.slots[8])[c] == 0 ? 1000 : 2;
                                    int need = threat[c] * factor - ((int[]) ai.slots[9])[c];
                                    if (need > bestNeed) {
                                        targets[n] = c;
                                        bestNeed = need;
                                    }
                                }
                                if (bestNeed != 0) {
                                    // The move is the smaller of need and spare. Example: pw = 50
                                    // and amount 4 give 50 - 12 = 38, while amount 1 scores 0, so
                                    // larger moves rank higher.
                                    amounts[n] = bestNeed < most ? bestNeed : most;
                                    int score = pw - pw / amounts[n];
                                    int k;
                                    // A triple matching an earlier one adds its score to that
                                    // entry. owned now holds move scores in place of the cell list
                                    // it held before.
                                    for (k = 0; k < n; k++) {
                                        if (targets[k] == targets[n] && sources[k] == sources[n]
                                                && amounts[k] == amounts[n]) {
                                            owned[k] += score;
                                            break;
                                        }
                                    }
                                    if (k == n) owned[n++] = score;
                                }
                            }
                        } else if (r == 19) {
                            for (int g = 0; g < nGroups; g++) {
                                int least = Integer.MAX_VALUE;
                                for (int q = 0; q < ((int[]) ai.slots[6])[g]; q++) {
                                    int c = groupCells[q + ((int[]) ai.slots[7])[g] + ((int[]) ai.slots[5])[g]];
                                    // Rule 19 takes as source the border cell with more than 1
                                    // troop whose spare troops most exceed its own threat. It acts
                                    // only when that surplus is negative.
                                    int surplus = threat[c] - (((int[]) ai.slots[9])[c] - 1);
                                    if (surplus < least && ((int[]) ai.slots[9])[c] > 1) {
                                        sources[n] = c;
                                        least = surplus;
                                    }
                                }
                                if (least >= 0) continue;
                                int bestNeed = 0;
                                for (int q = 0; q < ((int[]) ai.slots[6])[g]; q++) {
                                    int c = groupCells[q + ((int[]) ai.slots[7])[g] + ((int[]) ai.slots[5])[g]];
                                    int factor = e && ((int[]) ai.slots[8])[c] == 0 ? 1000 : 1;
                                    int need = threat[c] * factor - ((int[]) ai.slots[9])[c];
                                    // The target must differ from the source. Example: a source
                                    // with 8 troops and threat 3 gives least = -4, and a target
                                    // with threat 6 and 2 troops needs 4, so 4 move.
                                    if (need > bestNeed && c != sources[n]) {
                                        targets[n] = c;
                                        bestNeed = need;
                                    }
                                }
                                if (bestNeed != 0) {
                                    int amount = -least;
                                    if (amount >= bestNeed) amount = bestNeed;
                                    amounts[n] = amount;
                                    int score = pw - pw / amounts[n];
                                    int k;
                                    for (k = 0; k < n; k++) {
                                        if (targets[k] == targets[n] && sources[k] == sources[n]
                                                && amounts[k] == amounts[n]) {
                                            owned[k] += score;
                                            break;
                                        }
                                    }
                                    if (k == n) owned[n++] = score;
                                }
                            }
                        } else if (r == 20) {
                            for (int g = 0; g < nGroups; g++) {
                                if (((int[]) ai.slots[5])[g] == 0) continue;
                                int most = 0;
                                // Rule 20 targets the interior cell with the most troops. The
                                // source is the border cell with more than 1 troop whose threat
                                // most exceeds its spare troops, and it sends half its troops, at
                                // least 1.
                                for (int q = 0; q < ((int[]) ai.slots[5])[g]; q++) {
                                    int c = groupCells[q + ((int[]) ai.slots[7])[g]];
                                    int troops = ((int[]) ai.slots[9])[c];
                                    if (troops > most) {
                                        targets[n] = c;
                                        most = troops;
                                    }
                                }
                                int bestSpare = 0;
                                for (int q = 0; q < ((int[]) ai.slots[6])[g]; q++) {
                                    int c = groupCells[q + ((int[]) ai.slots[7])[g] + ((int[]) ai.slots[5])[g]];
                                    int spare = threat[c] - (((int[]) ai.slots[9])[c] - 1);
                                    if (spare > bestSpare && ((int[]) ai.slots[9])[c] > 1) {
                                        sources[n] = c;
                                        bestSpare = spare;
                                    }
                                }
                                if (bestSpare != 0) {
                                    amounts[n] = ((int[]) ai.slots[9])[sources[n]] / 2;
                                    int score = pw - pw / amounts[n];
                                    int k;
                                    for (k = 0; k < n; k++) {
                                        if (targets[k] == targets[n] && sources[k] == sources[n]
                                                && amounts[k] == amounts[n]) {
                                            owned[k] += score;
                                            break;
                                        }
                                    }
                                    if (k == n) owned[n++] = score;
                                }
                            }
                        }
                    }
                }
                if (n == 0) {
                    rv = 0;
                } else {
                    // In player-0 mode, only moves targeting player-0 cells are kept, and only if
                    // at least one exists. Otherwise e drops to false and every move stays
                    // eligible.
                    if (e) {
                        e = false;
                        for (int k = 0; k < n && !e; k++) {
                            e = ((int[]) ai.slots[8])[targets[k]] == 0;
                        }
                    }
                    int count = 0;
                    // best starts at 0, so moves scoring 0 stay eligible, unlike the selections at
                    // 142 and 683. The ties are compacted to the front of the three arrays.
                    int best = 0;
                    for (int k = 0; k < n; k++) {
                        if (owned[k] >= best && (!e || ((int[]) ai.slots[8])[targets[k]] == 0)) {
                            if (owned[k] > best) {
                                best = owned[k];
                                count = 0;
                            }
                            targets[count] = targets[k];
                            sources[count] = sources[k];
                            amounts[count] = amounts[k];
                            count++;
                        }
                    }
                    // The chosen move's target, source and amount go to int slots 3, 2 and 4, and
                    // the amount is also returned.
                    int pick = BattleAnimator.randomBelow(count);
                    setIntSlot(3, targets[pick], ai);
                    setIntSlot(2, sources[pick], ai);
                    setIntSlot(4, amounts[pick], ai);
                    rv = getInt0(4, ai);
                }
            }
        }
        // Returns 0 when modes 0, 2 and 4 find nothing and for mode 6, 1 after a claim, a
        // reinforcement round or an attack, and a unit count for modes 3 and 4.
        return rv;
    }
}
