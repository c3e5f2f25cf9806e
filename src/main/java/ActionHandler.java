public final class ActionHandler {
    public static byte[] buffer;
    public static short frameCounter;
    public static risk app;
    public static short[] shortBuffer;

    // Works out the computer player's move for one phase; the choice is stored in vm's slots.
    public static int playPhase(VmState board, int phase, int player, int budget, VmState vm) {
        // The board must be stored first, since every later board lookup goes through vm.slots[2].
        vm.slots[2] = board;
        VmState world = (VmState) getPlayerSprite().view.slots[6];
        VmState env = Actions.getChildItem(world);
        int borderType = getIntAt(0, env);
        // slots[10] is the total value per owner, so owners must lie in 0..5.
        for (int i = 0; i < 6; i++) {
            ((int[]) vm.slots[10])[i] = 0;
        }
        for (int i = 0; i < 42; i++) {
            // The board has 42 fixed cells. A null slot gets owner -1 and value 0.
            VmState cellSlot = Actions.getSlotAt(i, (VmState) vm.slots[2]);
            if (cellSlot == null) {
                ((int[]) vm.slots[8])[i] = -1;
                ((int[]) vm.slots[9])[i] = 0;
            } else {
                int owner = getLevelCount(cellSlot);
                int value = getLevelStat(cellSlot);
                ((int[]) vm.slots[8])[i] = owner;
                ((int[]) vm.slots[9])[i] = value;
                if (owner != -1) {
                    int[] tmp = (int[]) vm.slots[10];
                    tmp[owner] += value;
                }
            }
        }
        // The five weights for this border type are reloaded on every call. The phase-1 penalty
        // shifts below therefore last for the current call only and never reach the table in
        // slots[12].
        for (int i = 0; i < 5; i++) {
            ((int[]) vm.slots[3])[i] = ((int[][]) vm.slots[12])[borderType][i];
        }
        int result = 0;
        // This resets the per-player counter that phase 1 raises, and the running total at int 1
        // that phase 1 adds to.
        if (phase == 6) {
            ((int[]) vm.slots[11])[player] = 0;
            Actions.setIntAtZero(1, 0, vm);
        } else if (phase == 0) {
            int[] typeTotals = new int[6];
            int[] scored = new int[42];
            int[] pool = new int[42];
            // This stays true unless some non-empty cell has no owner. In that case nothing is
            // left to claim and the phase returns 0.
            boolean alreadyClaimed = true;
            for (int i = 0; i < 42; i++) {
                scored[i] = 0;
                if (Actions.isSlotEmpty(i, vm) || ((int[]) vm.slots[8])[i] != -1) continue;
                alreadyClaimed = false;
            }
            if (alreadyClaimed) {
                result = 0;
            } else {
                for (int i = 0; i < 5; i++) {
                    int weight = ((int[]) vm.slots[3])[i];
                    if (weight == 0) continue;
                    int[] actions = ((int[][][]) vm.slots[15])[i][0];
                    // Action lists end with a 0 entry; a list without one would run past its end.
                    for (int j = 0; actions[j] != 0; j++) {
                        int action = actions[j];
                        if (action == 1) {
                            for (int t = 0; t < Actions.getIntAt(10, (VmState) vm.slots[2]); t++) {
                                VmState track = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[t];
                                int emptyCount = 0;
                                int lastOwner = -1;
                                int span = getIntAt(2, track);
                                for (int k = 0; k < 6; k++) {
                                    typeTotals[k] = 0;
                                }
                                for (int k = 0; k < span; k++) {
                                    int cellId = ((int[]) track.slots[3])[k];
                                    if (((int[]) vm.slots[8])[cellId] != -1) {
                                        int ownerId = ((int[]) vm.slots[8])[cellId];
                                        typeTotals[ownerId]++;
                                        lastOwner = ownerId;
                                        continue;
                                    }
                                    emptyCount++;
                                }
                                // lastOwner is whoever held the last owned cell in the scan, not
                                // the majority.
                                if (emptyCount == 0 || lastOwner == -1) continue;
                                int adjacentCount = typeTotals[lastOwner];
                                // The threshold falls from span - 1 toward span / 2 as weight
                                // rises to 100. Example: span 6, weight 50 gives 5 - 2 * 50 / 100
                                // = 4.
                                int threshold = span - 1 - (span - 1 - span / 2) * weight / 100;
                                if (adjacentCount < threshold) continue;
                                int addition = weight * 5;
                                for (int k = 0; k < span; k++) {
                                    int cellId = ((int[]) track.slots[3])[k];
                                    if (((int[]) vm.slots[8])[cellId] != -1) continue;
                                    int[] tmp2 = scored;
                                    tmp2[cellId] = tmp2[cellId] + addition;
                                }
                            }
                            continue;
                        }
                        if (action == 2) {
                            for (int t = 0; t < Actions.getIntAt(10, (VmState) vm.slots[2]); t++) {
                                VmState track = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[t];
                                int emptyCount = 0;
                                int opponentCount = 0;
                                int ourCount = 0;
                                int span = getIntAt(2, track);
                                for (int k = 0; k < span; k++) {
                                    int cellId = ((int[]) track.slots[3])[k];
                                    if (((int[]) vm.slots[8])[cellId] == -1) {
                                        emptyCount++;
                                        continue;
                                    }
                                    if (((int[]) vm.slots[8])[cellId] == player) {
                                        ourCount++;
                                        continue;
                                    }
                                    opponentCount++;
                                }
                                if (emptyCount == 0) continue;
                                // emptyCount is above 0, so the divisor is too. Example: weight 40
                                // with two opponent, one own and three empty cells gives 40 - 80 /
                                // 4 = 20. Results below 1, when opponents outnumber the rest, are
                                // raised to 1.
                                int addition = weight - weight * opponentCount / (ourCount + emptyCount);
                                if (addition <= 1) {
                                    addition = 1;
                                }
                                for (int k = 0; k < span; k++) {
                                    int cellId = ((int[]) track.slots[3])[k];
                                    if (((int[]) vm.slots[8])[cellId] != -1) continue;
                                    int[] tmp3 = scored;
                                    tmp3[cellId] = tmp3[cellId] + addition;
                                }
                            }
                            continue;
                        }
                        if (action == 3) {
                            int count = 0;
                            for (int k = 0; k < 42; k++) {
                                // Rule 3 spreads the weight evenly over active unowned cells.
                                if (!isActiveAt(k, vm) || ((int[]) vm.slots[8])[k] != -1) continue;
                                pool[count++] = k;
                            }
                            int left = count;
                            if (count == 0) continue;
                            // This is an integer split; with more cells than weight, each cell
                            // gets 0.
                            int per = weight / count;
                            while (left-- > 0) {
                                int[] tmp4 = scored;
                                int n = pool[left];
                                tmp4[n] = tmp4[n] + per;
                            }
                            continue;
                        }
                        if (action != 4) continue;
                        for (int k = 0; k < 42; k++) {
                            // A free neighbour of several player cells is credited once for each
                            // such cell.
                            if (Actions.isSlotEmpty(k, vm) || ((int[]) vm.slots[8])[k] != player) continue;
                            int count = 0;
                            VmState slot = Actions.getSlotAt(k, (VmState) vm.slots[2]);
                            for (int m = 0; m < getIntAt(0, slot); m++) {
                                int cellId = ((int[]) slot.slots[7])[m];
                                if (Actions.isSlotEmpty(cellId, vm)) continue;
                                if (((int[]) vm.slots[8])[cellId] != -1) continue;
                                pool[count++] = cellId;
                            }
                            if (count == 0) continue;
                            int per = weight / count;
                            while (count-- > 0) {
                                int[] tmp5 = scored;
                                int n = pool[count];
                                tmp5[n] = tmp5[n] + per;
                            }
                        }
                    }
                }
                // topScore starts at 1, so a cell scoring 0 is never chosen. The scored array is
                // reused to hold the indices of the tied cells. This works because the write
                // position topCount never passes k, so only entries already read get overwritten.
                int topScore = 1;
                int topCount = 0;
                for (int k = 0; k < 42; k++) {
                    if (scored[k] < topScore) continue;
                    if (scored[k] > topScore) {
                        topScore = scored[k];
                        topCount = 0;
                    }
                    scored[topCount++] = k;
                }
                if (topCount > 0) {
                    Actions.setIntAtZero(3, scored[Actions.randomBelow(topCount)], vm);
                } else {
                    // This random fallback runs when no cell scored. It always ends, because
                    // alreadyClaimed was false, so at least one non-empty unowned cell exists.
                    do {
                        Actions.setIntAtZero(3, Actions.randomBelow(42), vm);
                    } while (Actions.isSlotEmpty(getIntAt(3, vm), vm) || ((int[]) vm.slots[8])[getIntAt(3, vm)] != -1);
                }
                result = 1;
            }
        } else if (phase == 1) {
            // The counter grows once per phase-1 call with a budget above 1, and only phase 6
            // clears it.
            if (budget > 1) {
                ((int[]) vm.slots[11])[player]++;
                if (((int[]) vm.slots[11])[player] > 15) {
                    // After 15 such calls, each extra call shifts the weights by 5 more. Example:
                    // a counter of 18 gives a penalty of 15, so weight 0 rises by 15 (capped at
                    // 100) and weight 2 falls by 15 (floored at 10).
                    int penalty = (((int[]) vm.slots[11])[player] - 15) * 5;
                    ((int[]) vm.slots[3])[0] = Math.min(((int[]) vm.slots[3])[0] + penalty, 100);
                    ((int[]) vm.slots[3])[2] = Math.max(((int[]) vm.slots[3])[2] - penalty, 10);
                    ((int[]) vm.slots[3])[3] = Math.min(((int[]) vm.slots[3])[3] + penalty, 100);
                    ((int[]) vm.slots[3])[4] = Math.max(((int[]) vm.slots[3])[4] - penalty, 10);
                }
            }
            int remaining = budget;
            int[] distScore = new int[42];
            int[] distMin = new int[42];
            int[] connectedLen = new int[42];
            int[] idleSum = new int[42];
            int[] peacefulRegions = new int[42];
            int peacefulLen = 0;
            int idleLen = 0;
            int[] pool = new int[42];
            VmState myHome = (VmState) getPlayerSprite().view.slots[6];
            boolean bonusActive = vm.state != 0 && Actions.getIndexValue(myHome) > 3;
            for (int i = 0; i < 42; i++) {
                distScore[i] = 0;
                distMin[i] = 0;
                ((int[]) vm.slots[4])[i] = 0;
            }
            // This clears the used-link flags that phase 2 sets, so every link of the player's
            // cells may attack again.
            for (int i = 0; i < 42; i++) {
                if (((int[]) vm.slots[8])[i] != player) continue;
                VmState slot = Actions.getSlotAt(i, (VmState) vm.slots[2]);
                for (int b = 0; b < getIntAt(0, slot); b++) {
                    ((boolean[][]) vm.slots[1])[i][b] = false;
                }
                boolean isPeaceful = true;
                // Entry idleLen is zeroed before the cell is classified. A peaceful cell does not
                // advance idleLen, so its entry is overwritten by the next cell. connectedLen and
                // idleSum are parallel lists: cells facing an enemy, and the summed value of their
                // enemy neighbours.
                idleSum[idleLen] = 0;
                for (int b = 0; b < getIntAt(0, slot); b++) {
                    int neighbour = ((int[]) slot.slots[7])[b];
                    if (Actions.isSlotEmpty(neighbour, vm) || ((int[]) vm.slots[8])[neighbour] == player)
                        continue;
                    int[] tmp6 = idleSum;
                    tmp6[idleLen] = tmp6[idleLen] + ((int[]) vm.slots[9])[neighbour];
                    isPeaceful = false;
                }
                if (isPeaceful) {
                    peacefulRegions[peacefulLen++] = i;
                    continue;
                }
                connectedLen[idleLen++] = i;
            }
            // This is the number of weight rules applied below. The bonus branch drops it to 0
            // once it scores a cell, which skips both the track pass and the rule pass.
            int allocated = 5;
            if (bonusActive && player != 0) {
                for (int n = 0; n < idleLen; n++) {
                    int total;
                    int gainScore;
                    int cell = connectedLen[n];
                    int level = ((int[]) vm.slots[9])[cell];
                    int neighbourTotal = 0;
                    VmState slot = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                    for (int b = 0; b < getIntAt(0, slot); b++) {
                        int neighbour = ((int[]) slot.slots[7])[b];
                        // Only neighbours owned by 0 count toward neighbourTotal.
                        if (Actions.isSlotEmpty(neighbour, vm) || ((int[]) vm.slots[8])[neighbour] != 0) continue;
                        neighbourTotal += ((int[]) vm.slots[9])[neighbour];
                    }
                    if (neighbourTotal <= 0) continue;
                    int diff = neighbourTotal - level;
                    if (diff < 0) {
                        diff = -diff;
                    }
                    // Example: level 3 next to a value of 7 gives diff 4. Budget 5 scores 100 and
                    // asks for the whole budget; budget 3 scores 12 and asks for 1.
                    if (diff <= budget) {
                        gainScore = 100;
                        total = budget;
                    } else {
                        gainScore = 12;
                        total = 1;
                    }
                    distScore[cell] = distScore[cell] + gainScore;
                    distMin[cell] = Math.max(distMin[cell], total);
                    allocated = 0;
                }
            }
            for (int i = 0; i < Actions.getIntAt(10, (VmState) vm.slots[2]) && allocated > 0; i++) {
                VmState track = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[i];
                int poolCount = 0;
                int ourTotal = 0;
                int enemyLevel = 0;
                int span = getIntAt(2, track);
                for (int k = 0; k < span; k++) {
                    int cellId = ((int[]) track.slots[3])[k];
                    if (((int[]) vm.slots[8])[cellId] == player) {
                        boolean reachesOpp = false;
                        for (int track2 = 0; track2 < Actions.getIntAt(10, (VmState) vm.slots[2]); track2++) {
                            VmState trackB = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[track2];
                            if (!Actions.containsValue(cellId, trackB)) continue;
                            VmState slot = Actions.getSlotAt(cellId, (VmState) vm.slots[2]);
                            for (int b = 0; b < getIntAt(0, slot); b++) {
                                int neighbour = ((int[]) slot.slots[7])[b];
                                if (!Actions.containsValue(neighbour, trackB) || ((int[]) vm.slots[8])[neighbour] == player)
                                    continue;
                                reachesOpp = true;
                                break;
                            }
                            if (!reachesOpp) continue;
                            break;
                        }
                        if (!reachesOpp) continue;
                        // Only cells above 1 add to ourTotal, but every player cell that reaches
                        // an opponent joins the pool.
                        if (((int[]) vm.slots[9])[cellId] > 1) {
                            ourTotal += ((int[]) vm.slots[9])[cellId];
                        }
                        pool[poolCount++] = cellId;
                        continue;
                    }
                    enemyLevel += ((int[]) vm.slots[9])[cellId];
                }
                // This skips tracks with no enemy value, no usable cell, a lead of two to one
                // already, or a gap the whole budget cannot close. It also keeps trackGap above 0
                // for the division below.
                if (enemyLevel == 0 || poolCount == 0 || ourTotal >= enemyLevel * 2 || ourTotal + budget <= enemyLevel)
                    continue;
                // Example: ourTotal 4, budget 6, enemyLevel 7 and two pool cells give trackGap 3,
                // minNeeded 2, and gainScore 50 * 6 / 3 = 100.
                int trackGap = ourTotal + budget - enemyLevel;
                int minNeeded = trackGap / poolCount + 1;
                int gainScore = Math.max(100 / minNeeded, 1) * budget / trackGap;
                int granted = Math.min(gainScore, 100);
                while (poolCount-- > 0) {
                    int cell = pool[poolCount];
                    distScore[cell] = distScore[cell] + granted;
                    distMin[cell] = Math.max(distMin[cell], minNeeded);
                }
            }
            for (int rule = 0; rule < allocated; rule++) {
                int boost = ((int[]) vm.slots[3])[rule];
                if (boost == 0) continue;
                int[] actions = ((int[][][]) vm.slots[15])[rule][1];
                for (int j = 0; actions[j] != 0; j++) {
                    int action = actions[j];
                    if (action == 5) {
                        for (int t = 0; t < Actions.getIntAt(10, (VmState) vm.slots[2]); t++) {
                            VmState track = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[t];
                            int poolCount = 0;
                            int ourTotal = 0;
                            int enemyLevel = 0;
                            int span = getIntAt(2, track);
                            for (int k = 0; k < span; k++) {
                                int cellId = ((int[]) track.slots[3])[k];
                                if (((int[]) vm.slots[8])[cellId] == player) {
                                    pool[poolCount++] = cellId;
                                    ourTotal += ((int[]) vm.slots[9])[cellId];
                                    continue;
                                }
                                // Enemy value counts double. Player cells outside the track that
                                // border an enemy cell in it are added too, once per enemy cell
                                // they border.
                                enemyLevel += ((int[]) vm.slots[9])[cellId] * 2;
                                VmState slot = Actions.getSlotAt(cellId, (VmState) vm.slots[2]);
                                for (int n = 0; n < getIntAt(0, slot); n++) {
                                    int neighbour = ((int[]) slot.slots[7])[n];
                                    if (Actions.containsValue(neighbour, track) || Actions.isSlotEmpty(neighbour, vm) || ((int[]) vm.slots[8])[neighbour] != player || neighbour == cellId)
                                        continue;
                                    pool[poolCount++] = neighbour;
                                    ourTotal += ((int[]) vm.slots[9])[neighbour];
                                }
                            }
                            int neededTotal = enemyLevel - ourTotal;
                            if (neededTotal <= 0 || poolCount == 0) continue;
                            int minNeed2 = neededTotal / poolCount + 1;
                            // Example: boost 60, neededTotal 7 and three pool cells give minNeed2
                            // 3 and gainScore 20 * budget / 7, so budget 7 yields 20.
                            int gainScore = Math.max(boost / minNeed2, 1) * budget / neededTotal;
                            int granted = Math.min(gainScore, 100);
                            while (poolCount-- > 0) {
                                int cell = pool[poolCount];
                                distScore[cell] = distScore[cell] + granted;
                                distMin[cell] = Math.max(distMin[cell], minNeed2);
                            }
                        }
                        continue;
                    }
                    if (action == 6) {
                        for (int n = 0; n < idleLen; n++) {
                            int cell = connectedLen[n];
                            // This is the integer ratio of the cell's value to its enemy sum. The
                            // rule fires only when the ratio is below 3 now and reaches 3 with the
                            // whole budget. Example: idleSum 4, value 9 and budget 3 give 2 then
                            // 3, so needed is 12 and deficit is 3.
                            int currentTenths = ((int[]) vm.slots[9])[cell] / idleSum[n];
                            int afterTenths = (((int[]) vm.slots[9])[cell] + budget) / idleSum[n];
                            if (currentTenths >= 3 || afterTenths < 3) continue;
                            int needed = idleSum[n] * 3;
                            int deficit = needed - ((int[]) vm.slots[9])[cell];
                            if (deficit <= 0) continue;
                            int gainScore = Math.max(boost / deficit, 1);
                            distScore[cell] = distScore[cell] + gainScore;
                            distMin[cell] = Math.max(distMin[cell], deficit);
                        }
                        continue;
                    }
                    if (action == 7) {
                        for (int n = 0; n < idleLen; n++) {
                            int cell = connectedLen[n];
                            // The cell is topped up to match the summed enemy value next to it.
                            int deficit = idleSum[n] - ((int[]) vm.slots[9])[cell];
                            if (deficit <= 0) continue;
                            int gainScore = Math.max(boost / deficit, 1);
                            distScore[cell] = distScore[cell] + gainScore;
                            distMin[cell] = Math.max(distMin[cell], deficit);
                        }
                        continue;
                    }
                    if (action == 8) {
                        if (peacefulLen == 0) continue;
                        // The target is the peaceful cells' average after adding half the budget
                        // (at least 1), plus 1. weightEach is boost divided by one more than the
                        // index of the last cell below target. Example: values 2, 5, 1 and budget
                        // 4 give ref 10 and target 4; cells 0 and 2 are below, so boost 30 gives
                        // 10 each.
                        int halved = budget / 2;
                        int ref = Math.max(halved, 1);
                        for (int n = 0; n < peacefulLen; n++) {
                            ref += ((int[]) vm.slots[9])[peacefulRegions[n]];
                        }
                        int target = ref / peacefulLen + 1;
                        int weightEach = 0;
                        for (int n = 0; n < peacefulLen; n++) {
                            if (((int[]) vm.slots[9])[peacefulRegions[n]] >= target) continue;
                            weightEach = boost / (n + 1);
                        }
                        if (weightEach == 0) continue;
                        for (int n = 0; n < peacefulLen; n++) {
                            int cell = peacefulRegions[n];
                            if (((int[]) vm.slots[9])[cell] >= target) continue;
                            distScore[cell] = distScore[cell] + weightEach;
                            distMin[cell] = Math.max(distMin[cell], target - ((int[]) vm.slots[9])[cell]);
                        }
                        continue;
                    }
                    if (action != 9) continue;
                    int count = 0;
                    for (int cell = 0; cell < 42; cell++) {
                        // The first pool holds active player cells that also face an enemy.
                        if (!isActiveAt(cell, vm) || ((int[]) vm.slots[8])[cell] != player || !ActionHandler.containsIdle(cell, connectedLen, idleLen))
                            continue;
                        pool[count++] = cell;
                    }
                    if (count == 0) continue;
                    int halved = budget / 2;
                    int ref2 = Math.max(halved, 1);
                    for (int n = 0; n < count; n++) {
                        ref2 += ((int[]) vm.slots[9])[pool[n]];
                    }
                    int target2 = ref2 / count + 1;
                    int weightEach2 = 0;
                    for (int n = 0; n < count; n++) {
                        if (((int[]) vm.slots[9])[pool[n]] >= target2) continue;
                        weightEach2 = boost / (n + 1);
                    }
                    for (int n = 0; n < count; n++) {
                        int cell = pool[n];
                        if (((int[]) vm.slots[9])[cell] >= target2) continue;
                        int reduced = ActionHandler.containsIdle(cell, connectedLen, idleLen) ? weightEach2 : weightEach2 / 2;
                        distScore[cell] = distScore[cell] + reduced;
                        distMin[cell] = Math.max(distMin[cell], target2 - ((int[]) vm.slots[9])[cell]);
                    }
                    // The second pool holds player cells next to an active player cell, without
                    // duplicates and without cells that are active themselves. Those failing
                    // containsIdle get half weight.
                    int count2 = 0;
                    for (int cell = 0; cell < 42; cell++) {
                        if (!isActiveAt(cell, vm) || ((int[]) vm.slots[8])[cell] != player) continue;
                        VmState slot2 = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                        for (int k = 0; k < getIntAt(0, slot2); k++) {
                            int neighbour = ((int[]) slot2.slots[7])[k];
                            if (Actions.isSlotEmpty(neighbour, vm) || ((int[]) vm.slots[8])[neighbour] != player)
                                continue;
                            boolean already = false;
                            for (int l = 0; l < count2 && !already; l++) {
                                already = pool[l] == neighbour;
                            }
                            if (already) continue;
                            for (int l = 0; l < 42 && !already; l++) {
                                if (!isActiveAt(l, vm)) continue;
                                already = l == neighbour;
                            }
                            if (already) continue;
                            pool[count2++] = neighbour;
                        }
                    }
                    if (count2 == 0) continue;
                    int halved2 = budget / 2;
                    int ref3 = Math.max(halved2, 1);
                    for (int n = 0; n < count2; n++) {
                        ref3 += ((int[]) vm.slots[9])[pool[n]];
                    }
                    int target3 = ref3 / count2 + 1;
                    int weightEach3 = 0;
                    for (int n = 0; n < count2; n++) {
                        if (((int[]) vm.slots[9])[pool[n]] >= target3) continue;
                        weightEach3 = boost / (n + 1);
                    }
                    for (int n = 0; n < count2; n++) {
                        int cell = pool[n];
                        if (((int[]) vm.slots[9])[cell] >= target3) continue;
                        int reduced = ActionHandler.containsIdle(cell, connectedLen, idleLen) ? weightEach3 : weightEach3 / 2;
                        distScore[cell] = distScore[cell] + reduced;
                        distMin[cell] = Math.max(distMin[cell], target3 - ((int[]) vm.slots[9])[cell]);
                    }
                }
            }
            int chosenCount = 0;
            for (int i = 0; i < 42; i++) {
                if (distScore[i] == 0) continue;
                pool[chosenCount++] = i;
                // Insertion sort. The new cell moves ahead of every cell with a lower score, or
                // with an equal score and a smaller distMin. The result is score descending, then
                // distMin descending, with fully equal cells kept in ascending cell order. pool[k
                // + 1] always holds the cell being inserted.
                for (int k = chosenCount - 2; k >= 0 && (distScore[pool[k]] <= distScore[i] && (distScore[pool[k]] != distScore[i] || distMin[pool[k]] < distMin[pool[k + 1]])); k--) {
                    int tmp = pool[k];
                    pool[k] = pool[k + 1];
                    pool[k + 1] = tmp;
                }
            }
            int idx = 0;
            // Each ranked cell gets its distMin, capped by what is left. slots[4] records the
            // amount per cell and int 1 keeps the running total.
            while (idx < chosenCount && remaining > 0) {
                Actions.setIntAtZero(3, pool[idx], vm);
                int minAlloc = distMin[getIntAt(3, vm)];
                minAlloc = remaining < minAlloc ? remaining : minAlloc;
                ((int[]) vm.slots[4])[getIntAt(3, vm)] = minAlloc;
                remaining -= minAlloc;
                Actions.setIntAtZero(1, getIntAt(1, vm) + minAlloc, vm);
                ++idx;
            }
            // Any remainder is spread in random chunks over random non-empty player cells. The
            // draw ends only if the player owns at least one such cell.
            while (remaining > 0) {
                int step = Actions.randomInRange(1, remaining);
                do {
                    Actions.setIntAtZero(3, Actions.randomBelow(42), vm);
                } while (Actions.isSlotEmpty(getIntAt(3, vm), vm) || ((int[]) vm.slots[8])[getIntAt(3, vm)] != player);
                ((int[]) vm.slots[4])[getIntAt(3, vm)] += step;
                remaining -= step;
                Actions.setIntAtZero(1, getIntAt(1, vm) + step, vm);
            }
            result = 1;
            // This resets the attack counter that phase 2 reads for its cap and raises for each
            // counted attack.
            Actions.setIntAtZero(0, 0, vm);
        } else if (phase == 2) {
            int candidateLen = 0;
            int[] gainPct = new int[42];
            int[] eligible = new int[42];
            int[] trackedEnemyLevels = new int[42];
            int[] topIndices = new int[42];
            VmState roothouseSprite = (VmState) getPlayerSprite().view.slots[6];
            boolean hasRoothouse = vm.state != 0 && Actions.getIndexValue(roothouseSprite) > 3;
            for (int i = 0; i < 42; i++) {
                gainPct[i] = 0;
                trackedEnemyLevels[i] = 0;
            }
            // Sources are player cells above 1 with a non-empty enemy neighbour.
            // trackedEnemyLevels records the value of every enemy cell next to any player cell and
            // stays 0 elsewhere.
            for (int i = 0; i < 42; i++) {
                if (((int[]) vm.slots[8])[i] != player) continue;
                boolean reachesOpp = false;
                VmState track = Actions.getSlotAt(i, (VmState) vm.slots[2]);
                for (int k = 0; k < getIntAt(0, track); k++) {
                    int neighbour = ((int[]) track.slots[7])[k];
                    if (Actions.isSlotEmpty(neighbour, vm) || ((int[]) vm.slots[8])[neighbour] == player)
                        continue;
                    trackedEnemyLevels[neighbour] = ((int[]) vm.slots[9])[neighbour];
                    reachesOpp = true;
                }
                if (!reachesOpp || ((int[]) vm.slots[9])[i] <= 1) continue;
                eligible[candidateLen++] = i;
            }
            // This is the number of weight rules applied. It drops to 0 when the branch below
            // marks a source. That also turns off the attack cap, skips the shortcut pass, and
            // limits targets to cells owned by 0.
            int pcts = 5;
            if (hasRoothouse && player != 0) {
                int ties = 0;
                int bestPct = -9000;
                for (int n = 0; n < candidateLen; n++) {
                    int cell = eligible[n];
                    // The level used is the cell's value minus 1.
                    int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                    VmState track = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                    for (int k = 0; k < getIntAt(0, track); k++) {
                        int tgt = ((int[]) track.slots[7])[k];
                        if (Actions.isSlotEmpty(tgt, vm) || trackedEnemyLevels[tgt] <= 0 || ((int[]) vm.slots[8])[tgt] != 0 || ((boolean[][]) vm.slots[1])[cell][k] || atkLevel <= 0)
                            continue;
                        int pct = ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm);
                        if (pct < bestPct) continue;
                        if (pct > bestPct) {
                            ties = 0;
                        }
                        topIndices[ties++] = cell;
                        bestPct = pct;
                    }
                }
                while (ties-- > 0) {
                    gainPct[topIndices[ties]] = gainPct[topIndices[ties]] + 100;
                    pcts = 0;
                }
            }
            attack:
            {
                if (pcts > 0) {
                    int mul;
                    if (hasRoothouse && player != 0) {
                        mul = 2;
                    } else {
                        mul = 1;
                    }
                    int div = mul;
                    // caution is weight 4. At 90 or more the cap is 2 * mul attacks, at 60 or more
                    // 3 * mul, at 40 or more 4 * mul; below 40 there is no cap. Example: mul 2 and
                    // caution 70 stop after six attacks.
                    int caution = ((int[]) vm.slots[3])[4];
                    // Stop once the attack count has reached the limit for this weight
                    if (caution >= 90 && getIntAt(0, vm) >= 2 * mul || caution >= 60 && getIntAt(0, vm) >= 3 * div
                            || caution >= 40 && getIntAt(0, vm) >= 4 * div) {
                        result = 0;
                        break attack;
                    }
                }
                // pullWeight is 1 only for the first attack of a turn. Any rule except 12 that
                // finds a target clears it, and rule 12 acts only while it is still 1. The attack
                // counter at int 0 grows only when pullWeight is 0. So a first attack picked by
                // rule 12 alone is not counted, and the next call starts with pullWeight 1 again.
                int pullWeight = getIntAt(0, vm) == 0 ? 1 : 0;
                for (int slot = 0; slot < pcts; slot++) {
                    int weight = ((int[]) vm.slots[3])[slot];
                    if (weight == 0) continue;
                    for (int i = 0; ((int[][][]) vm.slots[15])[slot][2][i] != 0; i++) {
                        int action = ((int[][][]) vm.slots[15])[slot][2][i];
                        if (action == 10) {
                            int delivered = 0;
                            for (int j = 0; j < candidateLen; j++) {
                                int cell = eligible[j];
                                int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                                VmState track = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, track); k++) {
                                    int tgt = ((int[]) track.slots[7])[k];
                                    if (Actions.isSlotEmpty(tgt, vm) || trackedEnemyLevels[tgt] <= 0)
                                        continue;
                                    boolean clean = false;
                                    // tgt counts as clean only if every other cell in the first
                                    // track containing it belongs to the player. Later tracks are
                                    // not checked, and a cell in no track is never clean.
                                    for (int t2 = 0; t2 < Actions.getIntAt(10, (VmState) vm.slots[2]); t2++) {
                                        VmState trackB = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[t2];
                                        if (!Actions.containsValue(tgt, trackB)) continue;
                                        clean = true;
                                        for (int m = 0; m < getIntAt(2, trackB); m++) {
                                            int cellB = ((int[]) trackB.slots[3])[m];
                                            if (((int[]) vm.slots[8])[cellB] == player || cellB == tgt)
                                                continue;
                                            clean = false;
                                            break;
                                        }
                                        break;
                                    }
                                    if (!clean || ((boolean[][]) vm.slots[1])[cell][k] || ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm) <= 50)
                                        continue;
                                    gainPct[cell] = gainPct[cell] + weight;
                                    ++delivered;
                                }
                            }
                            if (delivered <= 0) continue;
                            pullWeight = 0;
                            continue;
                        }
                        if (action == 11) {
                            int ties = 0;
                            int best = 1;
                            for (int j = 0; j < candidateLen; j++) {
                                int cell = eligible[j];
                                int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                                VmState track = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, track); k++) {
                                    int tgt = ((int[]) track.slots[7])[k];
                                    if (Actions.isSlotEmpty(tgt, vm) || trackedEnemyLevels[tgt] <= 0 || ((boolean[][]) vm.slots[1])[cell][k] || atkLevel < trackedEnemyLevels[tgt])
                                        continue;
                                    int pct = ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm);
                                    if (pct < best) continue;
                                    if (pct > best) {
                                        best = pct;
                                        ties = 0;
                                    }
                                    topIndices[ties++] = cell;
                                }
                            }
                            if (ties <= 0) continue;
                            pullWeight = 0;
                            while (ties-- > 0) {
                                gainPct[topIndices[ties]] = gainPct[topIndices[ties]] + weight;
                            }
                            continue;
                        }
                        if (action == 12) {
                            if (pullWeight == 0) continue;
                            int ties = 0;
                            int best = 1;
                            for (int j = 0; j < candidateLen; j++) {
                                int cell = eligible[j];
                                int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                                VmState track = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, track); k++) {
                                    int tgt = ((int[]) track.slots[7])[k];
                                    if (Actions.isSlotEmpty(tgt, vm) || trackedEnemyLevels[tgt] <= 0 || ((boolean[][]) vm.slots[1])[cell][k])
                                        continue;
                                    int pct = ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm);
                                    // Rule 12 looks only at weak links: the best percent below 40,
                                    // scored at half weight.
                                    if (pct >= 40 || pct < best) continue;
                                    if (pct > best) {
                                        best = pct;
                                        ties = 0;
                                    }
                                    topIndices[ties++] = cell;
                                }
                            }
                            while (ties-- > 0) {
                                gainPct[topIndices[ties]] = gainPct[topIndices[ties]] + weight / 2;
                            }
                            continue;
                        }
                        if (action == 13) {
                            // Rules 13 and 14 skip player 0 and favour targets owned by 0 with
                            // percent above 50.
                            if (player == 0) continue;
                            int delivered = 0;
                            for (int j = 0; j < candidateLen; j++) {
                                int cell = eligible[j];
                                int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                                VmState track = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, track); k++) {
                                    int tgt = ((int[]) track.slots[7])[k];
                                    if (Actions.isSlotEmpty(tgt, vm) || trackedEnemyLevels[tgt] <= 0 || ((int[]) vm.slots[8])[tgt] != 0 || ((boolean[][]) vm.slots[1])[cell][k] || ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm) <= 50)
                                        continue;
                                    gainPct[cell] = gainPct[cell] + weight;
                                    ++delivered;
                                }
                            }
                            if (delivered <= 0) continue;
                            pullWeight = 0;
                            continue;
                        }
                        if (action == 14) {
                            if (player == 0) continue;
                            int delivered = 0;
                            for (int j = 0; j < candidateLen; j++) {
                                int cell = eligible[j];
                                int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                                VmState track = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, track); k++) {
                                    int tgt = ((int[]) track.slots[7])[k];
                                    if (Actions.isSlotEmpty(tgt, vm) || trackedEnemyLevels[tgt] <= 0 || ((int[]) vm.slots[8])[tgt] != 0 || ((boolean[][]) vm.slots[1])[cell][k] || ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm) <= 50)
                                        continue;
                                    gainPct[cell] = gainPct[cell] + weight;
                                    ++delivered;
                                }
                            }
                            if (delivered <= 0) continue;
                            pullWeight = 0;
                            continue;
                        }
                        if (action != 15) continue;
                        int ties = 0;
                        int best = 1;
                        for (int j = 0; j < candidateLen; j++) {
                            int cell = eligible[j];
                            boolean blockedByIdle = false;
                            for (int t = 0; t < Actions.getIntAt(10, (VmState) vm.slots[2]); t++) {
                                VmState track = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[t];
                                if (!Actions.containsValue(cell, track)) continue;
                                // Only the first track containing the cell is consulted.
                                blockedByIdle = Actions.allTracksOk(player, track);
                                break;
                            }
                            if (blockedByIdle) continue;
                            int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                            VmState track = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                            for (int k = 0; k < getIntAt(0, track); k++) {
                                int tgt = ((int[]) track.slots[7])[k];
                                if (Actions.isSlotEmpty(tgt, vm) || trackedEnemyLevels[tgt] <= 0 || ((boolean[][]) vm.slots[1])[cell][k])
                                    continue;
                                int pct = ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm);
                                if (pct < best || pct <= 50) continue;
                                if (pct > best) {
                                    best = pct;
                                    ties = 0;
                                }
                                topIndices[ties++] = cell;
                            }
                        }
                        if (ties <= 0) continue;
                        pullWeight = 0;
                        while (ties-- > 0) {
                            gainPct[topIndices[ties]] = gainPct[topIndices[ties]] + weight;
                        }
                    }
                }
                int bestScore = 1;
                int topCount = 0;
                for (int i = 0; i < 42; i++) {
                    if (gainPct[i] < bestScore) continue;
                    if (gainPct[i] > bestScore) {
                        bestScore = gainPct[i];
                        topCount = 0;
                    }
                    // This is the same in-place compaction as in the claim phase. gainPct becomes
                    // the list of top-scoring source cells, and cells with gain 0 are left out.
                    gainPct[topCount++] = i;
                }
                // -1 marks "no choice". The final result check and the preference for cells owned
                // by 0 below rely on it.
                Actions.setIntAtZero(3, -1, vm);
                Actions.setIntAtZero(2, -1, vm);
                if (topCount > 0) {
                    // This shortcut pass runs only while the weight rules are in use (pcts above
                    // 0). The first link with percent above 50 is taken at once, bypassing the
                    // random pick below. If a target's value differs from its owner's total, it
                    // also needs exactly one non-player neighbour on the tracks that contain it.
                    // This pass ignores the used-link flags in slots[1].
                    for (int i = 0; i < candidateLen && pcts > 0; i++) {
                        int cell = eligible[i];
                        int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                        VmState track = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                        for (int k = 0; k < getIntAt(0, track); k++) {
                            int tgt = ((int[]) track.slots[7])[k];
                            if (Actions.isSlotEmpty(tgt, vm)) continue;
                            if (trackedEnemyLevels[tgt] != ((int[]) vm.slots[10])[((int[]) vm.slots[8])[tgt]]) {
                                if (trackedEnemyLevels[tgt] <= 0) continue;
                                int breachCount = 0;
                                for (int t = 0; t < Actions.getIntAt(10, (VmState) vm.slots[2]); t++) {
                                    VmState trackB = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[t];
                                    if (!Actions.containsValue(tgt, trackB)) continue;
                                    VmState slotB = Actions.getSlotAt(tgt, (VmState) vm.slots[2]);
                                    for (int b = 0; b < getIntAt(0, slotB); b++) {
                                        int cellB = ((int[]) slotB.slots[7])[b];
                                        if (!Actions.containsValue(cellB, trackB) || ((int[]) vm.slots[8])[cellB] == player)
                                            continue;
                                        ++breachCount;
                                    }
                                }
                                if (breachCount != 1) continue;
                            }
                            if (ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm) <= 50)
                                continue;
                            Actions.setIntAtZero(3, tgt, vm);
                            Actions.setIntAtZero(2, cell, vm);
                            result = 1;
                            break attack;
                        }
                    }
                    Actions.setIntAtZero(2, gainPct[Actions.randomBelow(topCount)], vm);
                    int atkLevel = ((int[]) vm.slots[9])[getIntAt(2, vm)] - 1;
                    int bestScore2 = 0;
                    int topCount2 = -1;
                    VmState track = Actions.getSlotAt(getIntAt(2, vm), (VmState) vm.slots[2]);
                    for (int k = 0; k < getIntAt(0, track); k++) {
                        int tgt = ((int[]) track.slots[7])[k];
                        // Once pcts is 0, only targets owned by 0 qualify. topCount2 starts at -1
                        // so the first qualifying target is taken even at percent 0.
                        if (Actions.isSlotEmpty(tgt, vm) || pcts == 0 && ((int[]) vm.slots[8])[tgt] != 0 || trackedEnemyLevels[tgt] <= 0 || ((boolean[][]) vm.slots[1])[getIntAt(2, vm)][k])
                            continue;
                        int pct = ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm);
                        if (ActionHandler.isActiveAt(tgt, vm)) {
                            // Active targets get a bonus from the larger of weights 2 and 0.
                            // Example: percent 40 with a bonus of 50 becomes 60.
                            int bonus = Math.max(((int[]) vm.slots[3])[2], ((int[]) vm.slots[3])[0]);
                            pct += pct * bonus / 100;
                        }
                        if (pct < bestScore2) continue;
                        if (pct > bestScore2 || topCount2 == -1) {
                            topCount2 = 0;
                        }
                        topIndices[topCount2++] = tgt;
                        bestScore2 = pct;
                    }
                    if (topCount2 > 0) {
                        // The first tied target owned by 0 wins. Only if there is none is a tied
                        // target drawn at random.
                        if (hasRoothouse) {
                            for (int i = 0; i < topCount2; i++) {
                                if (((int[]) vm.slots[8])[topIndices[i]] != 0) continue;
                                Actions.setIntAtZero(3, topIndices[i], vm);
                                break;
                            }
                            if (getIntAt(3, vm) == -1) {
                                Actions.setIntAtZero(3, topIndices[Actions.randomBelow(topCount2)], vm);
                            }
                        } else {
                            Actions.setIntAtZero(3, topIndices[Actions.randomBelow(topCount2)], vm);
                        }
                    }
                }
                // The chosen link is marked as used, so later calls skip it. Phase 1 clears these
                // flags for the player's cells.
                if (getIntAt(3, vm) != -1 && getIntAt(2, vm) != -1) {
                    VmState track = Actions.getSlotAt(getIntAt(2, vm), (VmState) vm.slots[2]);
                    for (int k = 0; k < getIntAt(0, track); k++) {
                        if (((int[]) track.slots[7])[k] != getIntAt(3, vm)) continue;
                        ((boolean[][]) vm.slots[1])[getIntAt(2, vm)][k] = true;
                    }
                    if (pullWeight == 0) {
                        Actions.setIntAtZero(0, getIntAt(0, vm) + 1, vm);
                    }
                }
                result = getIntAt(3, vm) != -1 && getIntAt(2, vm) != -1 ? 1 : 0;
            }
            if (result != 0) {
                // refreshStatus runs only when a source and target were both chosen.
                ActionHandler.refreshStatus(world);
            }
        } else if (phase == 3) {
            int logicTypeAttack = 0;
            int logicTypeDefense = 0;
            for (int i = 0; i < 5; i++) {
                int weight = ((int[]) vm.slots[3])[i];
                if (weight == 0) continue;
                int[] actions = ((int[][][]) vm.slots[15])[i][3];
                for (int j = 0; actions[j] != 0; j++) {
                    int action = actions[j];
                    if (action == 16) {
                        // Each rule adds a random draw between two thirds of its weight and the
                        // full weight, for example 40 to 60 for weight 60.
                        logicTypeAttack += Actions.randomInRange(weight - weight / 3, weight);
                        continue;
                    }
                    if (action != 17) continue;
                    logicTypeDefense += Actions.randomInRange(weight - weight / 3, weight);
                }
            }
            Actions.setIntAtZero(4, 0, vm);
            if (logicTypeAttack > logicTypeDefense) {
                // An amount is drawn only if the cell at int 3 borders a non-player cell;
                // otherwise it stays 0 until the floor below.
                VmState track = Actions.getSlotAt(getIntAt(3, vm), (VmState) vm.slots[2]);
                for (int k = 0; k < getIntAt(0, track); k++) {
                    int cellId = ((int[]) track.slots[7])[k];
                    if (Actions.isSlotEmpty(cellId, vm) || ((int[]) vm.slots[8])[cellId] == player) continue;
                    Actions.setIntAtZero(4, Actions.randomInRange(budget - budget / 3, budget), vm);
                    break;
                }
            } else if (logicTypeDefense > 0) {
                int max = budget / 3;
                max = Math.max(max, 1);
                Actions.setIntAtZero(4, Actions.randomBelow(max), vm);
            } else {
                Actions.setIntAtZero(4, Actions.randomBelow(budget), vm);
            }
            // With a budget above 3, at least 3 is used. With a budget of 3 or less, the whole
            // budget is used whatever was drawn.
            if (budget > 3) {
                Actions.setIntAtZero(4, Math.max(getIntAt(4, vm), 3), vm);
            } else {
                Actions.setIntAtZero(4, budget, vm);
            }
            result = getIntAt(4, vm);
        } else if (phase == 4) {
            VmState roothouseSprite = (VmState) getPlayerSprite().view.slots[6];
            boolean hasRoothouse = vm.state != 0 && Actions.getIndexValue(roothouseSprite) > 3 && player != 0;
            // pool first lists the player's cells. Once the groups are built it is reused as the
            // score of each candidate.
            int count = 0;
            int[] pool = new int[42];
            for (int i = 0; i < 42; i++) {
                if (((int[]) vm.slots[8])[i] != player) continue;
                pool[count++] = i;
            }
            int trackLen = 0;
            // trackCells holds connected groups of the player's cells, one after another, each
            // ended by -1. slots[7] holds each group's start. The 42 cells plus one terminator per
            // group fit within 84 entries.
            int[] trackCells = new int[84];
            int used = 0;
            for (int i = 0; i < count; i++) {
                int start;
                boolean seen = false;
                int cell = pool[i];
                for (int k = 0; k < used && !seen; k++) {
                    seen = trackCells[k] == cell;
                }
                if (seen) continue;
                // Before a new group starts, the previous group is closed with -1 if it holds two
                // or more cells. A single-cell group is dropped instead: used is rewound to its
                // start and its slots[7] entry is reused, so lone cells never become move
                // candidates.
                if (used > 0) {
                    if (used > ((int[]) vm.slots[7])[trackLen - 1] + 1) {
                        trackCells[used++] = -1;
                    } else {
                        start = ((int[]) vm.slots[7])[--trackLen];
                        used = start;
                    }
                }
                start = used;
                ((int[]) vm.slots[7])[trackLen++] = used;
                trackCells[used++] = cell;
                while (start < used) {
                    int cur = trackCells[start++];
                    VmState track = Actions.getSlotAt(cur, (VmState) vm.slots[2]);
                    for (int k = 0; k < getIntAt(0, track); k++) {
                        int linked = ((int[]) track.slots[7])[k];
                        if (Actions.isSlotEmpty(linked, vm) || ((int[]) vm.slots[8])[linked] != player) continue;
                        boolean dup = false;
                        for (int x = 0; x < used && !dup; x++) {
                            dup = trackCells[x] == linked;
                        }
                        if (!dup) {
                            trackCells[used++] = linked;
                        }
                    }
                }
            }
            // The last group gets the same close-or-drop step. When every group was a single cell,
            // trackLen ends at 0 and the phase returns 0.
            if (used > ((int[]) vm.slots[7])[trackLen - 1] + 1) {
                trackCells[used] = -1;
            } else {
                --trackLen;
            }
            if (trackLen == 0) {
                result = 0;
            } else {
                int[] outsideSum = new int[42];
                // Each group is partitioned in place. Cells with no hostile neighbour (outsideSum
                // 0) are swapped to the front and counted in slots[5]. Cells facing an enemy end
                // up behind them and are counted in slots[6]. Later loops read interior cells from
                // slots[7][k] and border cells from slots[7][k] + slots[5][k].
                for (int i = 0; i < trackLen; i++) {
                    ((int[]) vm.slots[5])[i] = 0;
                    ((int[]) vm.slots[6])[i] = 0;
                    int j = ((int[]) vm.slots[7])[i];
                    while (trackCells[j] != -1) {
                        int cur = trackCells[j];
                        outsideSum[cur] = 0;
                        VmState track = Actions.getSlotAt(cur, (VmState) vm.slots[2]);
                        for (int k = 0; k < getIntAt(0, track); k++) {
                            int cellId = ((int[]) track.slots[7])[k];
                            if (Actions.isSlotEmpty(cellId, vm) || ((int[]) vm.slots[8])[cellId] == player)
                                continue;
                            outsideSum[cur] = outsideSum[cur] + ((int[]) vm.slots[9])[cellId];
                        }
                        if (outsideSum[cur] != 0) {
                            int[] idx = (int[]) vm.slots[6];
                            idx[i] = idx[i] + 1;
                        } else {
                            int tmp = trackCells[j];
                            trackCells[j] = trackCells[((int[]) vm.slots[5])[i] + ((int[]) vm.slots[7])[i]];
                            trackCells[((int[]) vm.slots[5])[i] + ((int[]) vm.slots[7])[i]] = tmp;
                            int[] idx = (int[]) vm.slots[5];
                            idx[i] = idx[i] + 1;
                        }
                        ++j;
                    }
                }
                int candidateLen = 0;
                int[] candidateCell = new int[42];
                int[] candidateTarget = new int[42];
                int[] candidateAmount = new int[42];
                for (int i = 0; i < 5; i++) {
                    int boost = ((int[]) vm.slots[3])[i];
                    if (boost == 0) continue;
                    for (int j = 0; ((int[][][]) vm.slots[15])[i][4][j] != 0; j++) {
                        int action = ((int[][][]) vm.slots[15])[i][4][j];
                        // Rule 18 moves from the strongest interior cell to the most pressed
                        // border cell. The amount is the smaller of pressure and spare, so it is
                        // at least 1. Example: boost 60 and amount 3 score 40.
                        if (action == 18) {
                            for (int k = 0; k < trackLen; k++) {
                                if (((int[]) vm.slots[5])[k] == 0) continue;
                                int poolW = 0;
                                for (int n = 0; n < ((int[]) vm.slots[5])[k]; n++) {
                                    int cellId = trackCells[n + ((int[]) vm.slots[7])[k]];
                                    int idx = ((int[]) vm.slots[9])[cellId] - 1;
                                    if (idx <= poolW) continue;
                                    poolW = idx;
                                    // The entries at candidateLen are scratch until candidateLen
                                    // grows. A skipped candidate is overwritten by the next one.
                                    candidateCell[candidateLen] = cellId;
                                }
                                if (poolW == 0) continue;
                                int poolT = 0;
                                for (int n = 0; n < ((int[]) vm.slots[6])[k]; n++) {
                                    int cellId = trackCells[n + ((int[]) vm.slots[7])[k] + ((int[]) vm.slots[5])[k]];
                                    int idx = outsideSum[cellId] * (!hasRoothouse || ((int[]) vm.slots[8])[cellId] != 0 ? 2 : 1000) - ((int[]) vm.slots[9])[cellId];
                                    if (idx <= poolT) continue;
                                    poolT = idx;
                                    candidateTarget[candidateLen] = cellId;
                                }
                                if (poolT == 0) continue;
                                candidateAmount[candidateLen] = Math.min(poolT, poolW);
                                int amount = boost - boost / candidateAmount[candidateLen];
                                int n2 = 0;
                                // Identical candidates (same target, source and amount) merge,
                                // adding their score into the first entry.
                                while (n2 < candidateLen) {
                                    if (candidateTarget[n2] == candidateTarget[candidateLen] && candidateCell[n2] == candidateCell[candidateLen] && candidateAmount[n2] == candidateAmount[candidateLen]) {
                                        pool[n2] += amount;
                                        break;
                                    }
                                    ++n2;
                                }
                                if (n2 != candidateLen) continue;
                                pool[candidateLen++] = amount;
                            }
                            continue;
                        }
                        // Rule 19 takes as source the border cell above 1 with the largest surplus
                        // of value - 1 over its enemy sum, used only when that surplus is
                        // positive. The target is another border cell with the largest enemy sum
                        // minus value. Example: source value 8 with enemy sum 3 gives -4, and a
                        // target with enemy sum 6 and value 2 gives 4. That makes amount 4, and
                        // boost 50 scores 38.
                        if (action == 19) {
                            for (int k = 0; k < trackLen; k++) {
                                int poolW = Integer.MAX_VALUE;
                                for (int n = 0; n < ((int[]) vm.slots[6])[k]; n++) {
                                    int cellId = trackCells[n + ((int[]) vm.slots[7])[k] + ((int[]) vm.slots[5])[k]];
                                    int idx = outsideSum[cellId] - (((int[]) vm.slots[9])[cellId] - 1);
                                    if (idx >= poolW || ((int[]) vm.slots[9])[cellId] <= 1) continue;
                                    poolW = idx;
                                    candidateCell[candidateLen] = cellId;
                                }
                                if (poolW >= 0) continue;
                                int poolT = 0;
                                for (int n = 0; n < ((int[]) vm.slots[6])[k]; n++) {
                                    int cellId = trackCells[n + ((int[]) vm.slots[7])[k] + ((int[]) vm.slots[5])[k]];
                                    int idx = outsideSum[cellId] * (!hasRoothouse || ((int[]) vm.slots[8])[cellId] != 0 ? 1 : 1000) - ((int[]) vm.slots[9])[cellId];
                                    if (idx <= poolT || cellId == candidateCell[candidateLen]) continue;
                                    poolT = idx;
                                    candidateTarget[candidateLen] = cellId;
                                }
                                if (poolT == 0) continue;
                                candidateAmount[candidateLen] = Math.min(-poolW, poolT);
                                int amount = boost - boost / candidateAmount[candidateLen];
                                int n2 = 0;
                                while (n2 < candidateLen) {
                                    if (candidateTarget[n2] == candidateTarget[candidateLen] && candidateCell[n2] == candidateCell[candidateLen] && candidateAmount[n2] == candidateAmount[candidateLen]) {
                                        pool[n2] += amount;
                                        break;
                                    }
                                    ++n2;
                                }
                                if (n2 != candidateLen) continue;
                                pool[candidateLen++] = amount;
                            }
                            continue;
                        }
                        // Rule 20 pairs the strongest interior cell as target with the border cell
                        // most outweighed by its enemies as source.
                        if (action == 20) {
                            for (int k = 0; k < trackLen; k++) {
                                if (((int[]) vm.slots[5])[k] == 0) continue;
                                int poolT = 0;
                                for (int n = 0; n < ((int[]) vm.slots[5])[k]; n++) {
                                    int cellId = trackCells[n + ((int[]) vm.slots[7])[k]];
                                    int idx = ((int[]) vm.slots[9])[cellId];
                                    if (idx <= poolT) continue;
                                    poolT = idx;
                                    candidateTarget[candidateLen] = cellId;
                                }
                                int poolW = 0;
                                for (int n = 0; n < ((int[]) vm.slots[6])[k]; n++) {
                                    int cellId = trackCells[n + ((int[]) vm.slots[7])[k] + ((int[]) vm.slots[5])[k]];
                                    int idx = outsideSum[cellId] - (((int[]) vm.slots[9])[cellId] - 1);
                                    if (idx <= poolW || ((int[]) vm.slots[9])[cellId] <= 1) continue;
                                    poolW = idx;
                                    candidateCell[candidateLen] = cellId;
                                }
                                if (poolW == 0) continue;
                                // The source's value is above 1, so half of it is at least 1 and
                                // the division below is defined.
                                candidateAmount[candidateLen] = ((int[]) vm.slots[9])[candidateCell[candidateLen]] / 2;
                                int amount = boost - boost / candidateAmount[candidateLen];
                                int n2 = 0;
                                while (n2 < candidateLen) {
                                    if (candidateTarget[n2] == candidateTarget[candidateLen] && candidateCell[n2] == candidateCell[candidateLen] && candidateAmount[n2] == candidateAmount[candidateLen]) {
                                        pool[n2] += amount;
                                        break;
                                    }
                                    ++n2;
                                }
                                if (n2 != candidateLen) continue;
                                pool[candidateLen++] = amount;
                            }
                        }
                    }
                }
                if (candidateLen == 0) {
                    result = 0;
                } else {
                    boolean anyHasRoothouse = false;
                    int u;
                    if (hasRoothouse) {
                        u = 0;
                        while (u < candidateLen && !anyHasRoothouse) {
                            anyHasRoothouse = ((int[]) vm.slots[8])[candidateTarget[u]] == 0;
                            ++u;
                        }
                    }
                    u = 0;
                    int topScore = 0;
                    // Only top-score candidates are kept, compacting the three arrays in place.
                    // topScore starts at 0 and no score is negative, since every amount is at
                    // least 1. So u is at least 1 and the random pick has a range.
                    for (int i = 0; i < candidateLen; i++) {
                        if (pool[i] < topScore || anyHasRoothouse && ((int[]) vm.slots[8])[candidateTarget[i]] != 0) continue;
                        if (pool[i] > topScore) {
                            topScore = pool[i];
                            u = 0;
                        }
                        candidateTarget[u] = candidateTarget[i];
                        candidateCell[u] = candidateCell[i];
                        candidateAmount[u] = candidateAmount[i];
                        ++u;
                    }
                    int pick = Actions.randomBelow(u);
                    Actions.setIntAtZero(3, candidateTarget[pick], vm);
                    Actions.setIntAtZero(2, candidateCell[pick], vm);
                    Actions.setIntAtZero(4, candidateAmount[pick], vm);
                    // The amount to move is returned.
                    result = getIntAt(4, vm);
                }
            }
        }
        return result;
    }

}
