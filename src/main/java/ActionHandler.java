import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;
import java.io.InputStream;
import java.io.IOException;
import javax.microedition.media.Player;
import javax.microedition.lcdui.Image;
public final class ActionHandler {
    // Node kind chain: each entry is the kind that kind falls back to, -1 ends the chain.
    public static byte[] buffer = {
        1, 6, 14, 2, -1, 14, 4, 3, 6, 14, 17, 14, 11, 18, 6, 5, 6, 4, 4, 14
    };
    public static short frameCounter;
    public static risk app;
    // Locale codes, in the order of the kind-65 id table.
    public static short[] shortBuffer = { 7, 28, 29, 31, 38 };

    // Works out the computer player's move for one phase; the choice is stored in vm's slots.
    public static int playPhase(VmState board, int phase, int player, int budget, VmState vm) {
        // The board must be stored first, since every later board lookup goes through vm.slots[2].
        vm.slots[2] = board;
        VmState world = (VmState) getPlayerSprite().cards.slots[6];
        VmState env = Actions.getGroupAt(world);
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
                int owner = getValue31(cellSlot);
                int value = getValue33(cellSlot);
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
                                    int[] cellScores = scored;
                                    cellScores[cellId] = cellScores[cellId] + addition;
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
                                    int[] cellScores = scored;
                                    cellScores[cellId] = cellScores[cellId] + addition;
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
                                int[] cellScores = scored;
                                int n = pool[left];
                                cellScores[n] = cellScores[n] + per;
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
                                int[] cellScores = scored;
                                int n = pool[count];
                                cellScores[n] = cellScores[n] + per;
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
            int[] frontCells = new int[42];
            int[] enemySums = new int[42];
            int[] peacefulRegions = new int[42];
            int peacefulLen = 0;
            int frontCount = 0;
            int[] pool = new int[42];
            VmState myHome = (VmState) getPlayerSprite().cards.slots[6];
            boolean bonusActive = vm.state != 0 && Actions.getIndexTwentyThree(myHome) > 3;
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
                // Entry frontCount is zeroed before the cell is classified. A peaceful cell does not
                // advance frontCount, so its entry is overwritten by the next cell. frontCells and
                // enemySums are parallel lists: cells facing an enemy, and the summed value of their
                // enemy neighbours.
                enemySums[frontCount] = 0;
                for (int b = 0; b < getIntAt(0, slot); b++) {
                    int neighbour = ((int[]) slot.slots[7])[b];
                    if (Actions.isSlotEmpty(neighbour, vm) || ((int[]) vm.slots[8])[neighbour] == player)
                        continue;
                    int[] sums = enemySums;
                    sums[frontCount] = sums[frontCount] + ((int[]) vm.slots[9])[neighbour];
                    isPeaceful = false;
                }
                if (isPeaceful) {
                    peacefulRegions[peacefulLen++] = i;
                    continue;
                }
                frontCells[frontCount++] = i;
            }
            // This is the number of weight rules applied below. The bonus branch drops it to 0
            // once it scores a cell, which skips both the track pass and the rule pass.
            int ruleCount = 5;
            if (bonusActive && player != 0) {
                for (int n = 0; n < frontCount; n++) {
                    int total;
                    int gainScore;
                    int cell = frontCells[n];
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
                    ruleCount = 0;
                }
            }
            for (int i = 0; i < Actions.getIntAt(10, (VmState) vm.slots[2]) && ruleCount > 0; i++) {
                VmState track = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[i];
                int poolCount = 0;
                int ourTotal = 0;
                int enemyLevel = 0;
                int span = getIntAt(2, track);
                for (int k = 0; k < span; k++) {
                    int cellId = ((int[]) track.slots[3])[k];
                    if (((int[]) vm.slots[8])[cellId] == player) {
                        boolean reachesOpp = false;
                        for (int trackIndex = 0; trackIndex < Actions.getIntAt(10, (VmState) vm.slots[2]); trackIndex++) {
                            VmState trackB = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[trackIndex];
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
            for (int rule = 0; rule < ruleCount; rule++) {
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
                        for (int n = 0; n < frontCount; n++) {
                            int cell = frontCells[n];
                            // This is the integer ratio of the cell's value to its enemy sum. The
                            // rule fires only when the ratio is below 3 now and reaches 3 with the
                            // whole budget. Example: enemySums 4, value 9 and budget 3 give 2 then
                            // 3, so needed is 12 and deficit is 3.
                            int currentRatio = ((int[]) vm.slots[9])[cell] / enemySums[n];
                            int afterRatio = (((int[]) vm.slots[9])[cell] + budget) / enemySums[n];
                            if (currentRatio >= 3 || afterRatio < 3) continue;
                            int needed = enemySums[n] * 3;
                            int deficit = needed - ((int[]) vm.slots[9])[cell];
                            if (deficit <= 0) continue;
                            int gainScore = Math.max(boost / deficit, 1);
                            distScore[cell] = distScore[cell] + gainScore;
                            distMin[cell] = Math.max(distMin[cell], deficit);
                        }
                        continue;
                    }
                    if (action == 7) {
                        for (int n = 0; n < frontCount; n++) {
                            int cell = frontCells[n];
                            // The cell is topped up to match the summed enemy value next to it.
                            int deficit = enemySums[n] - ((int[]) vm.slots[9])[cell];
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
                        if (!isActiveAt(cell, vm) || ((int[]) vm.slots[8])[cell] != player || !ActionHandler.containsValue(cell, frontCells, frontCount))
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
                        int reduced = ActionHandler.containsValue(cell, frontCells, frontCount) ? weightEach2 : weightEach2 / 2;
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
                        int reduced = ActionHandler.containsValue(cell, frontCells, frontCount) ? weightEach3 : weightEach3 / 2;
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
            VmState roothouseSprite = (VmState) getPlayerSprite().cards.slots[6];
            boolean hasRoothouse = vm.state != 0 && Actions.getIndexTwentyThree(roothouseSprite) > 3;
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
                VmState slot = Actions.getSlotAt(i, (VmState) vm.slots[2]);
                for (int k = 0; k < getIntAt(0, slot); k++) {
                    int neighbour = ((int[]) slot.slots[7])[k];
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
            int ruleCount = 5;
            if (hasRoothouse && player != 0) {
                int ties = 0;
                int bestPct = -9000;
                for (int n = 0; n < candidateLen; n++) {
                    int cell = eligible[n];
                    // The level used is the cell's value minus 1.
                    int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                    VmState slot = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                    for (int k = 0; k < getIntAt(0, slot); k++) {
                        int tgt = ((int[]) slot.slots[7])[k];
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
                    ruleCount = 0;
                }
            }
            attack:
            {
                if (ruleCount > 0) {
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
                for (int rule = 0; rule < ruleCount; rule++) {
                    int weight = ((int[]) vm.slots[3])[rule];
                    if (weight == 0) continue;
                    for (int i = 0; ((int[][][]) vm.slots[15])[rule][2][i] != 0; i++) {
                        int action = ((int[][][]) vm.slots[15])[rule][2][i];
                        if (action == 10) {
                            int delivered = 0;
                            for (int j = 0; j < candidateLen; j++) {
                                int cell = eligible[j];
                                int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                                VmState slot = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, slot); k++) {
                                    int tgt = ((int[]) slot.slots[7])[k];
                                    if (Actions.isSlotEmpty(tgt, vm) || trackedEnemyLevels[tgt] <= 0)
                                        continue;
                                    boolean clean = false;
                                    // tgt counts as clean only if every other cell in the first
                                    // track containing it belongs to the player. Later tracks are
                                    // not checked, and a cell in no track is never clean.
                                    for (int trackIndex = 0; trackIndex < Actions.getIntAt(10, (VmState) vm.slots[2]); trackIndex++) {
                                        VmState trackB = ((VmState[]) ((VmState) vm.slots[2]).slots[2])[trackIndex];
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
                                VmState slot = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, slot); k++) {
                                    int tgt = ((int[]) slot.slots[7])[k];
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
                                VmState slot = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, slot); k++) {
                                    int tgt = ((int[]) slot.slots[7])[k];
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
                                VmState slot = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, slot); k++) {
                                    int tgt = ((int[]) slot.slots[7])[k];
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
                                VmState slot = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                                for (int k = 0; k < getIntAt(0, slot); k++) {
                                    int tgt = ((int[]) slot.slots[7])[k];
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
                            VmState slot = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                            for (int k = 0; k < getIntAt(0, slot); k++) {
                                int tgt = ((int[]) slot.slots[7])[k];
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
                    // This shortcut pass runs only while the weight rules are in use (ruleCount above
                    // 0). The first link with percent above 50 is taken at once, bypassing the
                    // random pick below. If a target's value differs from its owner's total, it
                    // also needs exactly one non-player neighbour on the tracks that contain it.
                    // This pass ignores the used-link flags in slots[1].
                    for (int i = 0; i < candidateLen && ruleCount > 0; i++) {
                        int cell = eligible[i];
                        int atkLevel = ((int[]) vm.slots[9])[cell] - 1;
                        VmState slot = Actions.getSlotAt(cell, (VmState) vm.slots[2]);
                        for (int k = 0; k < getIntAt(0, slot); k++) {
                            int tgt = ((int[]) slot.slots[7])[k];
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
                    int bestTargetPct = 0;
                    int targetTies = -1;
                    VmState slot = Actions.getSlotAt(getIntAt(2, vm), (VmState) vm.slots[2]);
                    for (int k = 0; k < getIntAt(0, slot); k++) {
                        int tgt = ((int[]) slot.slots[7])[k];
                        // Once ruleCount is 0, only targets owned by 0 qualify. targetTies starts at -1
                        // so the first qualifying target is taken even at percent 0.
                        if (Actions.isSlotEmpty(tgt, vm) || ruleCount == 0 && ((int[]) vm.slots[8])[tgt] != 0 || trackedEnemyLevels[tgt] <= 0 || ((boolean[][]) vm.slots[1])[getIntAt(2, vm)][k])
                            continue;
                        int pct = ActionHandler.computePercent(atkLevel, trackedEnemyLevels[tgt], vm);
                        if (ActionHandler.isActiveAt(tgt, vm)) {
                            // Active targets get a bonus from the larger of weights 2 and 0.
                            // Example: percent 40 with a bonus of 50 becomes 60.
                            int bonus = Math.max(((int[]) vm.slots[3])[2], ((int[]) vm.slots[3])[0]);
                            pct += pct * bonus / 100;
                        }
                        if (pct < bestTargetPct) continue;
                        if (pct > bestTargetPct || targetTies == -1) {
                            targetTies = 0;
                        }
                        topIndices[targetTies++] = tgt;
                        bestTargetPct = pct;
                    }
                    if (targetTies > 0) {
                        // The first tied target owned by 0 wins. Only if there is none is a tied
                        // target drawn at random.
                        if (hasRoothouse) {
                            for (int i = 0; i < targetTies; i++) {
                                if (((int[]) vm.slots[8])[topIndices[i]] != 0) continue;
                                Actions.setIntAtZero(3, topIndices[i], vm);
                                break;
                            }
                            if (getIntAt(3, vm) == -1) {
                                Actions.setIntAtZero(3, topIndices[Actions.randomBelow(targetTies)], vm);
                            }
                        } else {
                            Actions.setIntAtZero(3, topIndices[Actions.randomBelow(targetTies)], vm);
                        }
                    }
                }
                // The chosen link is marked as used, so later calls skip it. Phase 1 clears these
                // flags for the player's cells.
                if (getIntAt(3, vm) != -1 && getIntAt(2, vm) != -1) {
                    VmState slot = Actions.getSlotAt(getIntAt(2, vm), (VmState) vm.slots[2]);
                    for (int k = 0; k < getIntAt(0, slot); k++) {
                        if (((int[]) slot.slots[7])[k] != getIntAt(3, vm)) continue;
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
                VmState slot = Actions.getSlotAt(getIntAt(3, vm), (VmState) vm.slots[2]);
                for (int k = 0; k < getIntAt(0, slot); k++) {
                    int cellId = ((int[]) slot.slots[7])[k];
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
            VmState roothouseSprite = (VmState) getPlayerSprite().cards.slots[6];
            boolean hasRoothouse = vm.state != 0 && Actions.getIndexTwentyThree(roothouseSprite) > 3 && player != 0;
            // pool first lists the player's cells. Once the groups are built it is reused as the
            // score of each candidate.
            int count = 0;
            int[] pool = new int[42];
            for (int i = 0; i < 42; i++) {
                if (((int[]) vm.slots[8])[i] != player) continue;
                pool[count++] = i;
            }
            int groupCount = 0;
            // groupCells holds connected groups of the player's cells, one after another, each
            // ended by -1. slots[7] holds each group's start. The 42 cells plus one terminator per
            // group fit within 84 entries.
            int[] groupCells = new int[84];
            int used = 0;
            for (int i = 0; i < count; i++) {
                int start;
                boolean seen = false;
                int cell = pool[i];
                for (int k = 0; k < used && !seen; k++) {
                    seen = groupCells[k] == cell;
                }
                if (seen) continue;
                // Before a new group starts, the previous group is closed with -1 if it holds two
                // or more cells. A single-cell group is dropped instead: used is rewound to its
                // start and its slots[7] entry is reused, so lone cells never become move
                // candidates.
                if (used > 0) {
                    if (used > ((int[]) vm.slots[7])[groupCount - 1] + 1) {
                        groupCells[used++] = -1;
                    } else {
                        start = ((int[]) vm.slots[7])[--groupCount];
                        used = start;
                    }
                }
                start = used;
                ((int[]) vm.slots[7])[groupCount++] = used;
                groupCells[used++] = cell;
                while (start < used) {
                    int cur = groupCells[start++];
                    VmState slot = Actions.getSlotAt(cur, (VmState) vm.slots[2]);
                    for (int k = 0; k < getIntAt(0, slot); k++) {
                        int linked = ((int[]) slot.slots[7])[k];
                        if (Actions.isSlotEmpty(linked, vm) || ((int[]) vm.slots[8])[linked] != player) continue;
                        boolean dup = false;
                        for (int x = 0; x < used && !dup; x++) {
                            dup = groupCells[x] == linked;
                        }
                        if (!dup) {
                            groupCells[used++] = linked;
                        }
                    }
                }
            }
            // The last group gets the same close-or-drop step. When every group was a single cell,
            // groupCount ends at 0 and the phase returns 0.
            if (used > ((int[]) vm.slots[7])[groupCount - 1] + 1) {
                groupCells[used] = -1;
            } else {
                --groupCount;
            }
            if (groupCount == 0) {
                result = 0;
            } else {
                int[] outsideSum = new int[42];
                // Each group is partitioned in place. Cells with no hostile neighbour (outsideSum
                // 0) are swapped to the front and counted in slots[5]. Cells facing an enemy end
                // up behind them and are counted in slots[6]. Later loops read interior cells from
                // slots[7][k] and border cells from slots[7][k] + slots[5][k].
                for (int i = 0; i < groupCount; i++) {
                    ((int[]) vm.slots[5])[i] = 0;
                    ((int[]) vm.slots[6])[i] = 0;
                    int j = ((int[]) vm.slots[7])[i];
                    while (groupCells[j] != -1) {
                        int cur = groupCells[j];
                        outsideSum[cur] = 0;
                        VmState slot = Actions.getSlotAt(cur, (VmState) vm.slots[2]);
                        for (int k = 0; k < getIntAt(0, slot); k++) {
                            int cellId = ((int[]) slot.slots[7])[k];
                            if (Actions.isSlotEmpty(cellId, vm) || ((int[]) vm.slots[8])[cellId] == player)
                                continue;
                            outsideSum[cur] = outsideSum[cur] + ((int[]) vm.slots[9])[cellId];
                        }
                        if (outsideSum[cur] != 0) {
                            int[] borderCounts = (int[]) vm.slots[6];
                            borderCounts[i] = borderCounts[i] + 1;
                        } else {
                            int tmp = groupCells[j];
                            groupCells[j] = groupCells[((int[]) vm.slots[5])[i] + ((int[]) vm.slots[7])[i]];
                            groupCells[((int[]) vm.slots[5])[i] + ((int[]) vm.slots[7])[i]] = tmp;
                            int[] interiorCounts = (int[]) vm.slots[5];
                            interiorCounts[i] = interiorCounts[i] + 1;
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
                            for (int k = 0; k < groupCount; k++) {
                                if (((int[]) vm.slots[5])[k] == 0) continue;
                                int bestSourceRating = 0;
                                for (int n = 0; n < ((int[]) vm.slots[5])[k]; n++) {
                                    int cellId = groupCells[n + ((int[]) vm.slots[7])[k]];
                                    int rating = ((int[]) vm.slots[9])[cellId] - 1;
                                    if (rating <= bestSourceRating) continue;
                                    bestSourceRating = rating;
                                    // The entries at candidateLen are scratch until candidateLen
                                    // grows. A skipped candidate is overwritten by the next one.
                                    candidateCell[candidateLen] = cellId;
                                }
                                if (bestSourceRating == 0) continue;
                                int bestTargetRating = 0;
                                for (int n = 0; n < ((int[]) vm.slots[6])[k]; n++) {
                                    int cellId = groupCells[n + ((int[]) vm.slots[7])[k] + ((int[]) vm.slots[5])[k]];
                                    int rating = outsideSum[cellId] * (!hasRoothouse || ((int[]) vm.slots[8])[cellId] != 0 ? 2 : 1000) - ((int[]) vm.slots[9])[cellId];
                                    if (rating <= bestTargetRating) continue;
                                    bestTargetRating = rating;
                                    candidateTarget[candidateLen] = cellId;
                                }
                                if (bestTargetRating == 0) continue;
                                candidateAmount[candidateLen] = Math.min(bestTargetRating, bestSourceRating);
                                int score = boost - boost / candidateAmount[candidateLen];
                                int existing = 0;
                                // Identical candidates (same target, source and amount) merge,
                                // adding their score into the first entry.
                                while (existing < candidateLen) {
                                    if (candidateTarget[existing] == candidateTarget[candidateLen] && candidateCell[existing] == candidateCell[candidateLen] && candidateAmount[existing] == candidateAmount[candidateLen]) {
                                        pool[existing] += score;
                                        break;
                                    }
                                    ++existing;
                                }
                                if (existing != candidateLen) continue;
                                pool[candidateLen++] = score;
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
                            for (int k = 0; k < groupCount; k++) {
                                int bestSourceRating = Integer.MAX_VALUE;
                                for (int n = 0; n < ((int[]) vm.slots[6])[k]; n++) {
                                    int cellId = groupCells[n + ((int[]) vm.slots[7])[k] + ((int[]) vm.slots[5])[k]];
                                    int rating = outsideSum[cellId] - (((int[]) vm.slots[9])[cellId] - 1);
                                    if (rating >= bestSourceRating || ((int[]) vm.slots[9])[cellId] <= 1) continue;
                                    bestSourceRating = rating;
                                    candidateCell[candidateLen] = cellId;
                                }
                                if (bestSourceRating >= 0) continue;
                                int bestTargetRating = 0;
                                for (int n = 0; n < ((int[]) vm.slots[6])[k]; n++) {
                                    int cellId = groupCells[n + ((int[]) vm.slots[7])[k] + ((int[]) vm.slots[5])[k]];
                                    int rating = outsideSum[cellId] * (!hasRoothouse || ((int[]) vm.slots[8])[cellId] != 0 ? 1 : 1000) - ((int[]) vm.slots[9])[cellId];
                                    if (rating <= bestTargetRating || cellId == candidateCell[candidateLen]) continue;
                                    bestTargetRating = rating;
                                    candidateTarget[candidateLen] = cellId;
                                }
                                if (bestTargetRating == 0) continue;
                                candidateAmount[candidateLen] = Math.min(-bestSourceRating, bestTargetRating);
                                int score = boost - boost / candidateAmount[candidateLen];
                                int existing = 0;
                                while (existing < candidateLen) {
                                    if (candidateTarget[existing] == candidateTarget[candidateLen] && candidateCell[existing] == candidateCell[candidateLen] && candidateAmount[existing] == candidateAmount[candidateLen]) {
                                        pool[existing] += score;
                                        break;
                                    }
                                    ++existing;
                                }
                                if (existing != candidateLen) continue;
                                pool[candidateLen++] = score;
                            }
                            continue;
                        }
                        // Rule 20 pairs the strongest interior cell as target with the border cell
                        // most outweighed by its enemies as source.
                        if (action == 20) {
                            for (int k = 0; k < groupCount; k++) {
                                if (((int[]) vm.slots[5])[k] == 0) continue;
                                int bestTargetRating = 0;
                                for (int n = 0; n < ((int[]) vm.slots[5])[k]; n++) {
                                    int cellId = groupCells[n + ((int[]) vm.slots[7])[k]];
                                    int rating = ((int[]) vm.slots[9])[cellId];
                                    if (rating <= bestTargetRating) continue;
                                    bestTargetRating = rating;
                                    candidateTarget[candidateLen] = cellId;
                                }
                                int bestSourceRating = 0;
                                for (int n = 0; n < ((int[]) vm.slots[6])[k]; n++) {
                                    int cellId = groupCells[n + ((int[]) vm.slots[7])[k] + ((int[]) vm.slots[5])[k]];
                                    int rating = outsideSum[cellId] - (((int[]) vm.slots[9])[cellId] - 1);
                                    if (rating <= bestSourceRating || ((int[]) vm.slots[9])[cellId] <= 1) continue;
                                    bestSourceRating = rating;
                                    candidateCell[candidateLen] = cellId;
                                }
                                if (bestSourceRating == 0) continue;
                                // The source's value is above 1, so half of it is at least 1 and
                                // the division below is defined.
                                candidateAmount[candidateLen] = ((int[]) vm.slots[9])[candidateCell[candidateLen]] / 2;
                                int score = boost - boost / candidateAmount[candidateLen];
                                int existing = 0;
                                while (existing < candidateLen) {
                                    if (candidateTarget[existing] == candidateTarget[candidateLen] && candidateCell[existing] == candidateCell[candidateLen] && candidateAmount[existing] == candidateAmount[candidateLen]) {
                                        pool[existing] += score;
                                        break;
                                    }
                                    ++existing;
                                }
                                if (existing != candidateLen) continue;
                                pool[candidateLen++] = score;
                            }
                        }
                    }
                }
                if (candidateLen == 0) {
                    result = 0;
                } else {
                    boolean anyHasRoothouse = false;
                    int kept;
                    if (hasRoothouse) {
                        kept = 0;
                        while (kept < candidateLen && !anyHasRoothouse) {
                            anyHasRoothouse = ((int[]) vm.slots[8])[candidateTarget[kept]] == 0;
                            ++kept;
                        }
                    }
                    kept = 0;
                    int topScore = 0;
                    // Only top-score candidates are kept, compacting the three arrays in place.
                    // topScore starts at 0 and no score is negative, since every amount is at
                    // least 1. So kept is at least 1 and the random pick has a range.
                    for (int i = 0; i < candidateLen; i++) {
                        if (pool[i] < topScore || anyHasRoothouse && ((int[]) vm.slots[8])[candidateTarget[i]] != 0) continue;
                        if (pool[i] > topScore) {
                            topScore = pool[i];
                            kept = 0;
                        }
                        candidateTarget[kept] = candidateTarget[i];
                        candidateCell[kept] = candidateCell[i];
                        candidateAmount[kept] = candidateAmount[i];
                        ++kept;
                    }
                    int pick = Actions.randomBelow(kept);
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

    // Slot-object kind chain, indexed by kind like buffer.
    public static byte[] scratchBytes = {
        -1, -1, 95, 99, 16, -1, -1, -1, -1, -1, 76, -1, -1, 29, 95, -1,
        29, -1, -1, -1, -1, -1, -1, 95, 74, -1, -1, -1, -1, -1, 99, 74,
        -1, -1, 18, -1, -1, -1, 29, -1, -1, 4, -1, -1, -1, -1, -1, -1,
        -1, -1, 74, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, 74, -1, -1, 18, -1, -1, 91, -1, 74, -1, -1, -1,
        -1, 74, -1, 95, -1, 29, -1, -1, -1, -1, -1, 16, 74, -1, -1, -1,
        74, 16, -1, 91, -1, -1, 74, -1, 95, -1, -1
    };
    public static risk midlet;
    // String kind chain: no kind other than 0 compares by content.
    public static byte[] scratchBytes2 = { -1, -1, -1, -1 };
    public static VmState activeUnit;
    public static boolean ready;
    public static GameState cursor;
    public static int[] intBuffer = new int[8];
    public static Tile cameraState;
    public static Object lock = new Object();
    // Lock depth per thread: 1 for the game thread, 0 for any other.
    public static int[] indexes = new int[2];
    public static GameScreen cursor2;
    // The off-screen image the loop draws into, and the pointer tracker (kind 39).
    public static Image image;
    public static VmState pointer;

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
            VmState driver = (VmState) getPlayerSprite().cards.slots[3];
            GameState unitObject = (GameState) unit.slots[12];
            boolean anyUsed = false;
            boolean redraw = true;
            boolean endOfPlayerTurn = false;
            byte seat = 0;
            switch (action) {
                case 0:
                    Actions.setByteFour((byte) 5, unit);
                    if (Actions.hasLimit(unit)) {
                        Actions.setByteFour((byte) 46, unit);
                        Actions.syncFlag(unitObject);
                        refreshStatus(unit);
                        break;
                    }
                    // otherwise continue as action 1
                case 1:
                    // The short at 5 is truncated to a byte before it is compared with zero.
                    if (unit.state == 0 && (byte) getShortAt(5, unit) != 0) {
                        Actions.setByteFour((byte) 3, unit);
                        Actions.syncFlag(unitObject);
                        if (unit.maxLimit == 0) {
                            Actions.setByteFour((byte) 4, unit);
                            Actions.layoutPanel(unitObject.panel);
                            if (Actions.getGroupAt(unit).state == 0) {
                                dispatchAction((byte) 0, unitObject.panel);
                                setShortAt(6, (short) 1, unit);
                            }
                        }
                    } else {
                        VmState board = unitObject.records;
                        VmState game = (VmState) getPlayerSprite().cards.slots[6];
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
                        while (!isCountMatch(game)) {
                            for (int pos = 0; pos < 42; pos++) {
                                int pick = order[pos];
                                if (((VmState[]) board.slots[14])[pick] != null) {
                                    VmState territory = ((VmState[]) board.slots[14])[pick];
                                    VmState teamSlot = Actions.getGroupAt(game);
                                    Actions.addToCounter((short) 1, territory);
                                    // Each step moves one point: the card's counter goes up by 1
                                    // and the panel's counter goes down by 1.
                                    Actions.addToCounter(-1, game);
                                    linkUnit(territory, teamSlot);
                                    Actions.advanceState(game);
                                }
                            }
                        }
                        Actions.setByteFour((byte) 6, unit);
                        VmState playArea = (VmState) getPlayerSprite().cards.slots[6];
                        for (int seatIndex = 0; seatIndex < (byte) getShortAt(7, playArea); seatIndex++) {
                            int ownedCount = ((int[]) playArea.slots[30])[seatIndex];
                            int[] candidates = new int[42];
                            int candidateCount = 0;
                            for (int pos = 0; pos < 42; pos++) {
                                if (((VmState[]) board.slots[14])[pos] != null && matchesTag(seatIndex, ((VmState[]) board.slots[14])[pos])) {
                                    candidates[candidateCount++] = pos;
                                }
                            }
                            // This loop ends only when slots[28][seatIndex] reaches 0, so it relies on
                            // addToIntArray(seatIndex, -1, playArea) lowering that same entry by one
                            // each pass.
                            while (((int[]) playArea.slots[28])[seatIndex] > 0) {
                                // The pick range comes from slots[30][seatIndex], not from
                                // candidateCount. Only the first candidateCount entries of
                                // candidates are filled; the rest stay 0 and map to slot 0.
                                int territoryIndex = candidates[randomBetween((short) 0, (short) (ownedCount - 1))];
                                Actions.addToCounter((short) 1, ((VmState[]) board.slots[14])[territoryIndex]);
                                Actions.addToIntArray(seatIndex, -1, playArea);
                                setupPose(((VmState[]) board.slots[14])[territoryIndex]);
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
                        Actions.syncFlag(unitObject);
                        if (Actions.getGroupAt(unit).state == 0) {
                            Actions.forwardFlag(14, false, (VmState) getPlayerSprite().cards.slots[11]);
                        }
                        VmState panel = unitObject.panel;
                        setSlotVisibility((byte) getShortAt(2, unit), panel);
                        // The limit is set to 1 before steering, so steering sees the new limit.
                        board.limit = 1;
                        Actions.steerToNode(findBestSlot(board), board);
                        Actions.setEnabled(true, board);
                    }
                    refreshStatus(unit);
                    break;
                case 2:
                    Actions.setByteFour((byte) 4, unit);
                    Actions.layoutPanel(unitObject.panel);
                    if (Actions.getGroupAt(unit).state == 0) {
                        dispatchAction((byte) 0, unitObject.panel);
                        setShortAt(6, (short) 3, unit);
                    }
                    break;
                case 3:
                    Actions.setByteFour((byte) 7, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 4:
                    applyAction(unitObject);
                    Actions.setByteFour((byte) 6, unit);
                    Actions.layoutPanel(unitObject.panel);
                    if (Actions.getGroupAt(unit).state == 0) {
                        dispatchAction((byte) 0, unitObject.panel);
                        setShortAt(6, (short) 1, unit);
                    }
                    break;
                case 5:
                    Actions.setByteFour((byte) 13, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 6:
                    Actions.setByteFour((byte) 13, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 7:
                    // Seat flag set, then count at least 5, then seat state zero leads to stage 9.
                    // A count at least 5 with a non-zero state leads to stage 10. A count below 5
                    // clears the flag. With no flag set, the stage becomes 12.
                    if (((boolean[]) unit.slots[9])[(byte) getShortAt(2, unit)]) {
                        if (((int[]) unit.slots[22])[(byte) getShortAt(2, unit)] >= 5) {
                            if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                                Actions.setByteFour((byte) 9, unit);
                                Actions.syncFlag(unitObject);
                                break;
                            }
                            checkSets(true, unit);
                            Actions.setByteFour((byte) 10, unit);
                            break;
                        }
                        ((boolean[]) unit.slots[9])[(byte) getShortAt(2, unit)] = false;
                        Actions.setByteFour((byte) 12, unit);
                        if (Actions.getGroupAt(unit).state == 0) {
                            Actions.forwardFlag(14, false, (VmState) getPlayerSprite().cards.slots[11]);
                        }
                        break;
                    }
                    Actions.setByteFour((byte) 12, unit);
                    if (Actions.getGroupAt(unit).state == 0) {
                        Actions.forwardFlag(14, false, (VmState) getPlayerSprite().cards.slots[11]);
                    }
                    break;
                case 8: {
                    Actions.setByteFour((byte) 12, unit);
                    VmState playArea = (VmState) getPlayerSprite().cards.slots[6];
                    byte currentSeat = Actions.getByteAtTwo(playArea);
                    VmState board = unitObject.records;
                    int bonusTotal = 0;
                    for (int trackIndex = 0; trackIndex < Actions.getIntAt(10, board); trackIndex++) {
                        VmState track = ((VmState[]) board.slots[2])[trackIndex];
                        boolean tracksOk = Actions.allTracksOk(currentSeat, track);
                        int bonus = 0;
                        if (tracksOk) {
                            VmState game = (VmState) getPlayerSprite().cards.slots[6];
                            int trackId = getIntAt(0, track);
                            ((int[]) game.slots[24])[trackId] = currentSeat;
                            bonus = getLevelLimit(track);
                        }
                        bonusTotal += bonus;
                    }
                    // Integer division truncates, and both the base and the sum are floored at 3.
                    // For example, a bar of 7 gives 2, which is raised to 3; with bonusTotal of -1 the
                    // sum is 2, which is raised to 3 again. A bar of 14 gives 4, and with bonusTotal
                    // of 2 the limit is 6.
                    int baseArmies = ((int[]) ((VmState) getPlayerSprite().cards.slots[6]).slots[30])[currentSeat] / 3;
                    if (baseArmies < 3) {
                        baseArmies = 3;
                    }
                    int armies;
                    if ((armies = baseArmies + bonusTotal) < 3) {
                        armies = 3;
                    }
                    Actions.addToIntArray(currentSeat, armies, playArea);
                    Actions.layoutPanel(unitObject.panel);
                    // Int 23 is counted up only when the current seat is 0.
                    if ((byte) getShortAt(2, unit) == 0) {
                        Actions.setIntAt(23, Actions.getIntAt(23, unit) + 1, unit);
                    }
                    if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                        if (unit.state != 0) {
                            Actions.forwardFlag(14, false, (VmState) getPlayerSprite().cards.slots[11]);
                        }
                        if (((boolean[]) unit.slots[9])[(byte) getShortAt(2, unit)]) {
                            Actions.setByteFour((byte) 9, unit);
                            Actions.syncFlag(unitObject);
                        } else if (checkSets(false, unit)) {
                            Actions.setByteFour((byte) 8, unit);
                            Actions.syncFlag(unitObject);
                        }
                        refreshStatus(unit);
                    } else if (((boolean[]) unit.slots[9])[(byte) getShortAt(2, unit)]) {
                        checkSets(true, unit);
                        Actions.setByteFour((byte) 10, unit);
                        Actions.syncFlag(unitObject);
                    } else if (unit.baseIndex != 0) {
                        Actions.foldBranch(getTarget(unit).records);
                    }
                    // This runs after every branch above, so the manager always gets action 0 and
                    // the value at 6 always becomes 3.
                    dispatchAction((byte) 0, unitObject.panel);
                    setShortAt(6, (short) 3, unit);
                    break;
                }
                case 9:
                    Actions.setByteFour((byte) 12, unit);
                    if (Actions.getGroupAt(unit).state == 0) {
                        Actions.forwardFlag(14, false, (VmState) getPlayerSprite().cards.slots[11]);
                    }
                    break;
                case 10:
                    Actions.setByteFour((byte) 40, unit);
                    refreshStatus(unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 11:
                    Actions.setByteFour((byte) 16, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 12:
                    Actions.setByteFour((byte) 17, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 13:
                    Actions.setByteFour((byte) 18, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 14:
                    Actions.setByteFour((byte) 23, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 15:
                    Actions.setByteFour((byte) 20, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 16:
                    // Every entry of slots[32] that is not already -1 is reset to -1 through
                    // setArrayValue.
                    for (int cell = 0; cell < 42; cell++) {
                        if (((int[]) unit.slots[32])[cell] != -1) {
                            Actions.setArrayValue(cell, -1, unit);
                        }
                    }
                    Actions.setByteFour((byte) 21, unit);
                    Actions.setIntAt(5, 0, unit);
                    if (Actions.getGroupAt(unit).state == 0) {
                        dispatchAction((byte) 0, unitObject.panel);
                        setShortAt(6, (short) 1, unit);
                    }
                    break;
                case 17:
                    Actions.setByteFour((byte) 27, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 18:
                    Actions.setByteFour((byte) 28, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 19:
                    Actions.setByteFour((byte) 29, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 20:
                    Actions.setByteFour((byte) 25, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 21: {
                    // move the amount at counter 24 from the slot at counter 2 to the slot at counter 8
                    ((int[]) unit.slots[33])[Actions.getIntAt(2, unit)] = ((int[]) unit.slots[33])[Actions.getIntAt(2, unit)] - Actions.getIntAt(24, unit);
                    ((int[]) unit.slots[33])[Actions.getIntAt(8, unit)] = ((int[]) unit.slots[33])[Actions.getIntAt(8, unit)] + Actions.getIntAt(24, unit);
                    releaseAll(getTarget(unit).panel);
                    // A zero at 3 records the owner of the source slot, and any other value
                    // records the owner of the target slot.
                    if ((byte) getShortAt(3, unit) == 0) {
                        Actions.setIntAt(12, ((int[]) unit.slots[31])[Actions.getIntAt(2, unit)], unit);
                    } else {
                        Actions.setIntAt(12, ((int[]) unit.slots[31])[Actions.getIntAt(8, unit)], unit);
                    }
                    Actions.setIntAt(14, Actions.getIntAt(8, unit), unit);
                    boolean sourceReady = Actions.connectMatching(unit);
                    boolean targetReady = updateGroup(unit);
                    // When neither the source nor the target can move on, the manager is sent
                    // action 1 and the value at 6 becomes 2.
                    if (!sourceReady && !targetReady) {
                        dispatchAction((byte) 1, unitObject.panel);
                        setShortAt(6, (short) 2, unit);
                    }
                    resetSelection(unitObject.records);
                    Actions.setIntAt(24, 0, unit);
                    // -1 at int 21 means no target is set.
                    if (Actions.getIntAt(21, unit) != -1) {
                        prepareTarget(unit);
                        Actions.setByteFour((byte) 30, unit);
                        Actions.syncFlag(unitObject);
                    } else {
                        // && binds tighter than ||, so this reads as (neither side can continue)
                        // or (the child state is non-zero).
                        if (!sourceReady && !targetReady || Actions.getGroupAt(unit).state != 0) {
                            Actions.setByteFour((byte) 21, unit);
                        } else {
                            Actions.setByteFour((byte) 31, unit);
                            setShortAt(6, (short) 0, unit);
                            Actions.syncFlag(unitObject);
                        }
                        Actions.setIntAt(5, 0, unit);
                        updateMarks(unitObject);
                    }
                    refreshStatus(unit);
                    break;
                }
                case 22:
                    if (((VmState[]) unit.slots[20])[Actions.getIntAt(21, unit)].state == 0) {
                        Actions.setByteFour((byte) 40, unit);
                        Actions.syncFlag(unitObject);
                        break;
                    }
                    for (int seatIndex = 0; seatIndex < (byte) getShortAt(7, unit); seatIndex++) {
                        // The current seat is excluded. Any other seat with a non-zero step means
                        // play continues.
                        if (seatIndex != (byte) getShortAt(2, unit) && ((VmState[]) unit.slots[20])[seatIndex].step != 0) {
                            anyUsed = true;
                        }
                    }
                    if (anyUsed) {
                        byte checkedSeat = 0;
                        if ((byte) getShortAt(5, unit) == 2) {
                            checkedSeat = (byte) getShortAt(2, unit);
                        }
                        // Seat 0 is checked unless the value at 5 is 2, in which case the current
                        // seat at index 2 is checked.
                        if (!((boolean[]) unit.slots[6])[checkedSeat]) {
                            Actions.setByteFour((byte) 54, unit);
                            Actions.syncFlag(unitObject);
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
                            Actions.syncFlag(unitObject);
                            break;
                        }
                        Actions.setByteFour((byte) 21, unit);
                        Actions.setIntAt(5, 0, unit);
                        updateMarks(unitObject);
                        break;
                    }
                    Actions.setByteFour((byte) 40, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 23:
                    if (Actions.getGroupAt(unit).state == 0) {
                        if (!((boolean[]) unit.slots[5])[(byte) getShortAt(2, unit)]) {
                            Actions.setByteFour((byte) 53, unit);
                            Actions.setIntAt(5, 0, unit);
                            updateMarks(unitObject);
                            Actions.arrange(unitObject.panel);
                            refreshStatus(unit);
                        } else {
                            Actions.setByteFour((byte) 21, unit);
                            Actions.setIntAt(5, 0, unit);
                            updateMarks(unitObject);
                            refreshStatus(unit);
                        }
                    } else {
                        byte checkedSeat = 0;
                        if ((byte) getShortAt(5, unit) == 2) {
                            // Seat 0 is used unless the value at 5 is 2, as in action 22.
                            checkedSeat = (byte) getShortAt(2, unit);
                        }
                        if (!((boolean[]) unit.slots[5])[checkedSeat]) {
                            Actions.setByteFour((byte) 53, unit);
                            Actions.arrange(unitObject.panel);
                            refreshStatus(unit);
                            break;
                        }
                        dispatchAction((byte) 50, unit);
                        Actions.restoreState(unitObject.records);
                        Actions.setFieldThree(-1, unit);
                    }
                    dispatchAction((byte) 1, unitObject.panel);
                    setShortAt(6, (short) 2, unit);
                    break;
                case 24:
                    Actions.setByteFour((byte) 36, unit);
                    if (Actions.getGroupAt(unit).state == 0) {
                        dispatchAction((byte) 0, unitObject.panel);
                        setShortAt(6, (short) 1, unit);
                    }
                    break;
                case 25:
                    Actions.setByteFour((byte) 35, unit);
                    Actions.arrange(unitObject.panel);
                    break;
                // This is the same transfer as in action 21, but without the owner, target and
                // continuation checks. It then resumes through action 42.
                case 26:
                    ((int[]) unit.slots[33])[Actions.getIntAt(2, unit)] = ((int[]) unit.slots[33])[Actions.getIntAt(2, unit)] - Actions.getIntAt(24, unit);
                    ((int[]) unit.slots[33])[Actions.getIntAt(8, unit)] = ((int[]) unit.slots[33])[Actions.getIntAt(8, unit)] + Actions.getIntAt(24, unit);
                    resetSelection(unitObject.records);
                    Actions.setIntAt(24, 0, unit);
                    Actions.setByteFour((byte) 36, unit);
                    dispatchAction((byte) 42, unit);
                    break;
                case 27:
                    if (unit.baseIndex != 0 && Actions.getGroupAt(unit).state == 0 && getShortSlot8(unit) > 0) {
                        VmState items = (VmState) ((VmState) unit.slots[18]).slots[1];
                        // The guard keeps the item index at 356 or above. For example, a value of
                        // 1 gives item 356 and a value of 3 gives item 358.
                        GameState item = (GameState) Actions.getItemAt(356 + getShortSlot8(unit) - 1, items);
                        // Only items with score 9 are reset to frame 0 and deselected.
                        if (item.stage == 9) {
                            Actions.setFrameIndex(0, item);
                            setSelected2(false, item);
                        }
                    }
                    if (Actions.getGroupAt(unit).state == 0) {
                        if (((byte[]) unit.slots[10])[(byte) getShortAt(2, unit)] == 1) {
                            Actions.setByteFour((byte) 50, unit);
                            Actions.syncFlag(unitObject);
                            break;
                        }
                        dispatchAction((byte) 28, unit);
                        break;
                    }
                    dispatchAction((byte) 28, unit);
                    break;
                case 28:
                    if (unit.baseIndex != 0 && Actions.getGroupAt(unit).state == 0 && getShortSlot8(unit) > 0) {
                        VmState items = (VmState) ((VmState) unit.slots[18]).slots[1];
                        GameState item = (GameState) Actions.getItemAt(356 + getShortSlot8(unit) - 1, items);
                        if (item.stage == 9) {
                            Actions.setFrameIndex(0, item);
                            setSelected2(false, item);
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
                    if (Actions.getGroupAt(unit).state != 0) {
                        Actions.setByteFour((byte) 11, unit);
                        Actions.forwardFlag(14, false, (VmState) getPlayerSprite().cards.slots[11]);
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
                            for (int seatIndex = 0; seatIndex < (byte) getShortAt(7, unit); seatIndex++) {
                                if (seatIndex != (byte) getShortAt(2, unit) && ((VmState[]) unit.slots[20])[seatIndex].step != 0) {
                                    Actions.setIntAt(21, seatIndex, unit);
                                    break;
                                }
                            }
                        }
                    }
                    if (endOfPlayerTurn) {
                        Actions.setByteFour((byte) 14, unit);
                        refreshStatus(unit);
                    }
                    Actions.syncFlag(unitObject);
                    // When the turn has ended, action 8 is not run, even if the flag is set.
                    if (unit.state != 0 && !endOfPlayerTurn) {
                        dispatchAction((byte) 8, unit);
                    }
                    break;
                case 29: {
                    // A negative entry for the target seat stops the action, unless the value at 5
                    // is 2.
                    if (((int[]) unit.slots[27])[Actions.getIntAt(21, unit)] < 0 && (byte) getShortAt(5, unit) != 2) {
                        Actions.setByteFour((byte) 41, unit);
                        Actions.syncFlag(unitObject);
                        break;
                    }
                    handleMenuAction(-100, (VmState) getPlayerSprite().cards.slots[4]);
                    // The driver's child is deactivated only when the value at 5 is neither 0 nor
                    // 2.
                    if ((byte) getShortAt(5, unit) != 0 && (byte) getShortAt(5, unit) != 2) {
                        Actions.setVisibleFlag(false, getChildAt(2, (VmState) driver.slots[0]));
                    }
                    break;
                }
                case 30: {
                    handleMenuAction(-100, (VmState) getPlayerSprite().cards.slots[4]);
                    if ((byte) getShortAt(5, unit) != 0 && (byte) getShortAt(5, unit) != 2) {
                        Actions.setVisibleFlag(false, getChildAt(2, (VmState) driver.slots[0]));
                    }
                    break;
                }
                case 31:
                    Actions.setByteFour((byte) 11, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 32:
                    if (unit.maxLimit != 0) {
                        Actions.setByteFour((byte) 5, unit);
                        refreshStatus(unit);
                        Actions.syncFlag(unitObject);
                        break;
                    }
                    applyAction(unitObject);
                    Actions.setByteFour((byte) 6, unit);
                    Actions.layoutPanel(unitObject.panel);
                    if (Actions.getGroupAt(unit).state == 0) {
                        dispatchAction((byte) 0, unitObject.panel);
                        setShortAt(6, (short) 1, unit);
                    }
                    break;
                case 34:
                    if (Actions.getGroupAt(unit).state == 0) {
                        ((boolean[]) unit.slots[2])[(byte) getShortAt(2, unit)] = true;
                    }
                    dispatchAction((byte) 8, unit);
                    refreshStatus(unit);
                    break;
                case 35:
                    Actions.setByteFour((byte) 49, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 36:
                    Actions.setByteFour((byte) 33, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 37:
                    Actions.setByteFour((byte) 51, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 38:
                    Actions.setByteFour((byte) 52, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 39:
                    if (Actions.getGroupAt(unit).state == 0) {
                        ((boolean[]) unit.slots[5])[(byte) getShortAt(2, unit)] = true;
                        Actions.setByteFour((byte) 21, unit);
                        refreshStatus(unit);
                        break;
                    }
                    dispatchAction((byte) 50, unit);
                    Actions.restoreState(unitObject.records);
                    Actions.setFieldThree(-1, unit);
                    break;
                case 40:
                    // seat starts at 0 and changes only when the value at 5 is 2.
                    if ((byte) getShortAt(5, unit) == 2) {
                        seat = (byte) getShortAt(2, unit);
                    }
                    ((boolean[]) unit.slots[6])[seat] = true;
                    // The seat is chosen the same way as checkedSeat in action 22. The flag set just
                    // above is therefore the one that 22 tests, and 22 does not turn back to stage
                    // 54 for this seat.
                    dispatchAction((byte) 22, unit);
                    break;
                case 41:
                    if (Actions.getGroupAt(unit).state == 0) {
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
                            applyAction(unitObject);
                            Actions.setByteFour((byte) 6, unit);
                            Actions.layoutPanel(unitObject.panel);
                            if (Actions.getGroupAt(unit).state == 0) {
                                dispatchAction((byte) 0, unitObject.panel);
                                setShortAt(6, (short) 1, unit);
                            }
                        }
                    } else if ((byte) getShortAt(4, unit) == 6) {
                        if (!allZero(unit)) {
                            // Returning here skips the refreshStatus, syncFlag and
                            // setupPose(unitObject.manager) calls that every other path through the
                            // switch reaches, so nothing is redrawn or synced until every entry is
                            // zero.
                            return;
                        }
                        if (unit.state != 0) {
                            dispatchAction((byte) 8, unit);
                        } else {
                            Actions.setByteFour((byte) 11, unit);
                        }
                    } else if ((byte) getShortAt(4, unit) == 12) {
                        if (unit.baseIndex == 0) {
                            Actions.setByteFour((byte) 19, unit);
                            if (unit.state != 0) {
                                Actions.setByteFour((byte) 21, unit);
                                Actions.setIntAt(5, 0, unit);
                                if (Actions.getGroupAt(unit).state == 0) {
                                    dispatchAction((byte) 0, unitObject.panel);
                                    setShortAt(6, (short) 1, unit);
                                }
                            }
                        }
                    } else if ((byte) getShortAt(4, unit) == 21) {
                        if (Actions.getGroupAt(unit).state == 0) {
                            if (!((boolean[]) unit.slots[3])[(byte) getShortAt(2, unit)]) {
                                Actions.setByteFour((byte) 15, unit);
                                Actions.syncFlag(unitObject);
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
                            Actions.foldBranch(getTarget(unit).records);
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
                        if (unit.state != 0) {
                            Actions.setByteFour((byte) 21, unit);
                            Actions.setIntAt(5, 0, unit);
                        }
                    }
                    if (redraw) {
                        refreshStatus(unit);
                    }
                    Actions.syncFlag(unitObject);
                    break;
                case 44:
                    Actions.setByteFour((byte) 13, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 46:
                    Actions.setByteFour((byte) 10, unit);
                    Actions.syncFlag(unitObject);
                    if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                        Actions.forwardFlag(5, false, (VmState) getPlayerSprite().cards.slots[11]);
                    }
                    break;
                case 47:
                    applyAction(unitObject);
                    break;
                case 48:
                    if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                        refreshStatus(unit);
                    }
                    Actions.setByteFour((byte) 24, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 49:
                    if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0 && !((boolean[]) unit.slots[7])[(byte) getShortAt(2, unit)]) {
                        Actions.setByteFour((byte) 26, unit);
                        Actions.syncFlag(unitObject);
                        refreshStatus(unit);
                        break;
                    }
                    Actions.setByteFour((byte) 25, unit);
                    Actions.syncFlag(unitObject);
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
                            updateMarks(unitObject);
                            refreshStatus(unit);
                        }
                        Actions.syncFlag(unitObject);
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
                            dispatchAction((byte) 1, unitObject.panel);
                            setShortAt(6, (short) 2, unit);
                        } else if ((byte) getShortAt(3, unit) != 1 && (byte) getShortAt(3, unit) != 2) {
                            Actions.setIntAt(12, -1, unit);
                            Actions.setIntAt(13, -1, unit);
                            Actions.setIntAt(14, -1, unit);
                        } else {
                            Actions.setIntAt(12, ((int[]) unit.slots[31])[Actions.getIntAt(8, unit)], unit);
                            Actions.setIntAt(13, ((int[]) unit.slots[31])[Actions.getIntAt(2, unit)], unit);
                            Actions.setIntAt(14, Actions.getIntAt(8, unit), unit);
                            dispatchAction((byte) 1, unitObject.panel);
                            setShortAt(6, (short) 2, unit);
                        }
                        updateMarks(unitObject);
                        if (((VmState[]) unit.slots[20])[(byte) getShortAt(2, unit)].state == 0) {
                            refreshStatus(unit);
                        }
                    }
                    break;
                case 51:
                    Actions.setByteFour((byte) 37, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 52:
                    if (unit.state != 0) {
                        Actions.setByteFour((byte) 36, unit);
                        if (Actions.getGroupAt(unit).state == 0) {
                            dispatchAction((byte) 0, unitObject.panel);
                            setShortAt(6, (short) 1, unit);
                        }
                    } else if (Actions.getGroupAt(unit).state == 0) {
                        Actions.setByteFour((byte) 48, unit);
                    } else {
                        Actions.setByteFour((byte) 33, unit);
                    }
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 53:
                    Actions.setByteFour((byte) 3, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 54:
                    Actions.setByteFour((byte) 31, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                case 55:
                    Actions.setByteFour((byte) 46, unit);
                    Actions.syncFlag(unitObject);
                    break;
                case 56:
                    if (Actions.getGroupAt(unit).state == 0 && !((boolean[]) unit.slots[2])[(byte) getShortAt(2, unit)]) {
                        applyAction(unitObject);
                        Actions.setByteFour((byte) 47, unit);
                        Actions.layoutPanel(unitObject.panel);
                        Actions.syncFlag(unitObject);
                        refreshStatus(unit);
                        break;
                    }
                    Actions.setByteFour((byte) 12, unit);
                    refreshStatus(unit);
                    break;
                case 65:
                    Actions.setByteFour((byte) 22, unit);
                    Actions.syncFlag(unitObject);
                    refreshStatus(unit);
                    break;
                default:
                    break;
            }
            setupPose(unitObject.panel);
            return;
        }
        // Both selectable items 195 and 196 are deselected for every action on this path,
        // including actions that set no timing.
        VmState bag = (VmState) getPlayerSprite().cards.slots[6];
        VmState owner = Actions.getLinkedChild(bag);
        setSelected2(false, (GameState) Actions.getItemAt(196, owner));
        setSelected2(false, (GameState) Actions.getItemAt(195, owner));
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
            if (Actions.getGroupAt(bag).state == 0 && unit.slots[2] != null) {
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

	public static int counter;
	public static boolean enabled = true;

	/**
	 * Walks from target up through the anchor chain, giving each node its view handler and then
	 * handleEvent, and stops at the first one that handles the event or at a node with no anchor.
	 */
	public static void processEvent(GameState source, int event, int value, GameState target) {
		GameState node = target;
		boolean handled = false;
		do {
			// Only kinds 2, 3 and 7 carry a viewport to dispatch on; kind 15 reacts only to event
			// -109 and every other kind goes straight to handleEvent.
			if (node.mode != 2 && node.mode != 7 && node.mode != 3) {
				if (node.mode == 15 && event == -109) {
					updateLayout2(node);
					handled = true;
				}
			} else {
				VmState view = node.hand;
				switch (view.flags) {
				case 3:
				case 30:
				case 99:
					if ((event == -111) || (event == -126)) {
						GameState right = ((GameState) view.slots[9]).target;
						GameState group = ((GameState) view.slots[9]).previous;
						if (right != null && group != null) {

							// Brings each ready flag back in line with hidden before the view
							// handles the event, and only when they differ.
							if (right.enabled != right.locked) { setSelected2(right.locked, right); }

							if (group.enabled != group.locked) { setSelected2(group.locked, group); }
						}
					}

					handled = Actions.handleCommand(source, event, value, view);
					break;
				case 10:
				case 76:
					// Item 4 of the view's controls gets the first chance at the event; the view
					// handler runs only if that returns false.
					handled = handleEvent(source, event, value, (GameState) Actions.getItemAt(4, (VmState) view.slots[5]));
					if (!handled) {
						handled = Actions.handleCommand(source, event, value, view);
					}

					break;
				case 24:
					handled = Actions.handleCommand(source, event, value, view);
					// A -127 event from a GameState whose kind has flag 9 only toggles
					// activation, and only when the source's state is -1; any other event goes
					// through the selection and -126 branches.
					if ((event != -127) || !(source instanceof GameState)
							|| !Actions.isInChain(source.mode, (byte) 9)) {

						if ((event == -111) && (value == 1)) {
							GameState child = getChildSprite(source.stage, source);
							// A child state of -1 means the row cannot be selected, so the
							// selection is skipped.
							if (child.phase != -1) {
								handled = processEvent((int) child.score, view);
							}

						} else if (event == -126) {

								Actions.setVisible(false, (VmState) getPlayerSprite().cards.slots[7]);

						}
					} else if (source.phase == -1) {

							Actions.setVisibleFlag((value == 1), (VmState) view.slots[7]);

					}
					break;
				case 102:
					handled = Actions.handleCommand(source, event, value, view);
					// Acts only on a -111 press with value 1 on a selectable row; rows 0 to 4 each
					// write a different setting and any other row still marks the event handled.
					if (!((event == -127) && (source instanceof GameState) && Actions.isInChain(source.mode, (byte) 9))
							&& ((event == -111) && (value == 1)) && getChildSprite(source.stage, source).state != -1) {
						VmState options = (VmState) getPlayerSprite().cards.slots[6];
						int row = ((GameState) view.slots[9]).stage;

						int next;
						int choice;
						if (row == 0) {
							choice = ((GameState) Actions.getItemAt(4, (VmState) view.slots[5])).stage;
							next = 1;

							// choice must be one of 0 to 5, so exactly one entry lands in slot 0
							// and the other five fill slots 1 to 5.
							int[] order = new int[6];
							order[0] = 0;
							order[1] = 1;
							order[2] = 2;
							order[3] = 3;
							order[4] = 4;
							order[5] = 5;
							// shuffle the six entries
							int i = 0;
							while (i < 6) {
								// Each position swaps with a random index in 0 to 5, so an entry
								// can move more than once.
								short swap = randomBetween((short) 0, (short) 5);

								if (i != swap) {
									int tmp = order[i];

									order[i] = order[swap];
									order[swap] = tmp;
								}

								i++;
							}

							// the chosen entry goes first, the rest keep their shuffled order
							i = 0;
							while (i < 6) {
								if (order[i] == choice) {
									((int[]) options.slots[26])[0] = order[i];
								} else {
									((int[]) options.slots[26])[next] = order[i];

									next++;
								}

								i++;
							}
						} else if (row == 1) {
							next = ((GameState) Actions.getItemAt(5, (VmState) view.slots[5])).stage;

							// The stored option is the picked score plus 3, so score 0 stores
							// option 3.
							Actions.setByteSeven((byte) (next + 3), options);
						} else if (row == 2) {
							choice = ((GameState) Actions.getItemAt(6, (VmState) view.slots[5])).stage;

							Actions.setIntAt(15, choice, options);
						} else if (row == 3) {
							choice = ((GameState) Actions.getItemAt(7, (VmState) view.slots[5])).stage;

							Actions.setIntAt(9, choice, options);
						} else if (row == 4) {
							choice = ((GameState) Actions.getItemAt(8, (VmState) view.slots[5])).stage;

							if (choice == 0) {
								// Any nonzero choice maps to state 1.
								options.state = 0;
							} else {
								options.state = 1;
							}
						}

						handled = true;
					}

					break;
				case 92:
					handled = Actions.handleCommand(source, event, value, view);
					int index;
					// Reacts only to a -127 press with value 1 that comes from the currently
					// selected row's own child; a selected index of -1 means no row is selected.
					if (((event == -127) && (value == 1)) && ((index = ((GameState) view.slots[9])
							.stage) != -1) && (source == getChildSprite(index, (GameState) view.slots[9]))) {
						VmState entry = ((VmState[]) view.slots[10])[index];
						VmState controls = (VmState) view.slots[5];
						GameState control = (GameState) Actions.getItemAt(7, controls);


						Actions.setFrameData(new Buffer(getTextField(entry), 0), control);
						control = (GameState) Actions.getItemAt(9, controls);


						Actions.setFrameData(new Buffer((Buffer) entry.slots[2], 0), control);
						control = (GameState) Actions.getItemAt(4, controls);
						GameState firstOption = (GameState) Actions.getItemAt(5, controls);
						GameState secondOption = (GameState) Actions.getItemAt(6, controls);
						VmState settings = (VmState) getPlayerSprite().cards.slots[12];

						// Each option flagged ready drops the entry at position 0, emptying the
						// list before the options are rebuilt below.
						if (firstOption.enabled) {  Actions.removeChild(control, 0); }

						if (secondOption.enabled) { Actions.removeChild(control, 0); }

						int inserted = 0;
						Buffer firstKey = (Buffer) entry.slots[1];
						int code;
						if (hasActiveFlag(settings)) {
							if (Actions.isResolved(settings) && isBuyUriEnabled(firstKey, settings)) {
								code = -24;

								getExtraState();
							} else {
								code = 0;
							}
						} else {
							code = 0;
						}

						// depth keeps the code as a byte; 0 means the option is left out.
						firstOption.score = (short) ((byte) code);

						GameState marker = (GameState) Actions.getItemAt(27 + index, controls);
						if (code != 0) {
							// inserted records whether the first option took position 0, so the
							// second goes in after it and the marker points at whichever option
							// was inserted first.
							inserted = 1;
							Actions.insertChild(control, firstOption, 0);

							marker.below = firstOption;
						}

						code = 0;
						Buffer secondKey = (Buffer) entry.slots[1];
						if (hasActiveFlag(settings)) {
							if (Actions.isResolved(settings) && Actions.hasUriPrefix(secondKey, settings)) {
								code = -25;

								getExtraState();
							} else if (getIntAt(4, settings) != 2) {
								code = -18;
							} else {
								code = 0;
							}
						} else {
							code = 0;
						}
						secondOption.score = (short) ((byte) code);



						if (code != 0) {
							Actions.insertChild(control, secondOption, inserted);

							if (inserted == 0) {
								marker.below = secondOption;
							}
						}

						// With at least one option, the first is selected and highlighted and the
						// panel bound to it; with none, the panel is hidden and slot 7
						// deactivated.
						if (control.round > 0) {
							setSpriteBits(0, false, control);
							setObjectFlags(true, false, getChildSprite(0, control));

							if (control.round > 1) {
								setObjectFlags(false, false, getChildSprite(1, control));
							}

							Actions.updateLayout(control);

							VmState panel = (VmState) view.slots[8];
							bindTarget(getChildSprite(0, control), panel);
							Actions.setVisible(true, (VmState) view.slots[8]);
							Actions.setVisibleFlag(true, (VmState) view.slots[7]);
						} else {
							Actions.setVisible(false, (VmState) view.slots[8]);
							Actions.setVisibleFlag(false, (VmState) view.slots[7]);
						}
					}

					break;
				case 31:
					handled = Actions.handleCommand(source, event, value, view);
					if ((!handled && (event == -128) && (source instanceof GameState))
							&& Actions.isInChain(source.mode, (byte) 9) && (value == 1)) {
						// Each type owns three consecutive items starting at 4; for type index 2
						// the title is item 10 and the body is item 11, or item 12 in mode 7.
						int itemIndex = 4 + 3 * Actions.indexOfCode(mapCodeToType(source.score), view);
						Buffer text = (Buffer) Actions.getItemAt(itemIndex, (VmState) view.slots[5]);

						showText(text, (VmState) view.slots[7]);

						itemIndex++;

						if (getLengthField(view) == 7) {
							itemIndex++;
						}

						text = (Buffer) Actions.getItemAt(itemIndex, (VmState) view.slots[5]);

						showText(text, (VmState) view.slots[6]);

						handled = true;
					}

					break;
				case 13:
				case 29:
				case 38:
				case 85:
					// These views never handle events here, so the chain falls through to
					// handleEvent.
					handled = false;
					break;
				case 96:
					handled = Actions.handleCommand(source, event, value, view);
					if (((!((event == -127) && (source instanceof GameState)) || !Actions.isInChain(
							source.mode, (byte) 9)) && (event == -111))
							&& (value == 1) && (getChildSprite(source.stage, source).state != -1)) {
						VmState options = (VmState) getPlayerSprite().cards.slots[6];
						int row = ((GameState) view.slots[9]).stage;
						int choice;

						// Rows 0 and 1 write straight into the option array and reapply the
						// settings; rows 2 and 3 store a single value.
						if (row == 0) {
							choice = ((GameState) Actions.getItemAt(4, (VmState) view.slots[5])).stage;

							((int[]) options.slots[26])[0] = choice;

							Actions.refreshSlots(view);
						} else if (row == 1) {
							choice = ((GameState) Actions.getItemAt(5, (VmState) view.slots[5])).stage;

							((int[]) options.slots[26])[1] = choice;

							Actions.refreshSlots(view);
						} else if (row == 2) {
							choice = ((GameState) Actions.getItemAt(6, (VmState) view.slots[5])).stage;

							Actions.setIntAt(15, choice, options);
						} else {

							if (row == 3) {
								choice = ((GameState) Actions.getItemAt(7, (VmState) view.slots[5])).stage;

								if (choice == 0) {
									options.state = 0;
								} else {
									options.state = 1;
								}
							}
						}

						handled = true;
					}

					break;
				default:
					handled = Actions.handleCommand(source, event, value, view);
				}
			}

			if (handled) { return; }

			handled = handleEvent(source, event, value, node);
			if (handled) { return; }

			if (node.parent == null) {
                break;
			}

			node = node.parent;
		} while (!handled);
	}

	public static void updateCamera(int elapsed, VmState camera) {
		// dir holds one of eight compass directions; 1 and 5 move on y only, 3 and 7 on x only, 0,
		// 1 and 2 flip y, and 0, 6 and 7 flip x, all by the same magnitude from value 1.
		for (int i = 0; i < 6; i++) {
			int dir = ((int[]) camera.slots[15])[i];
			short dx = (short) Actions.getIntAt(1, camera);
			short dy = (short) Actions.getIntAt(1, camera);

			if ((dir == 1) || (dir == 5)) { dx = 0; }

			if ((dir == 3) || (dir == 7)) { dy = 0; }

			if ((dir == 0) || (dir == 1) || (dir == 2)) { dy *= -1; }

			if ((dir == 0) || (dir == 6) || (dir == 7)) { dx *= -1; }

			Actions.moveBy(dx, dy, ((GameState[]) camera.slots[9])[i]);
		}

		// Value 2 is the step added to value 1 on every call.
		Actions.setIntAt(1, (short) (Actions.getIntAt(1, camera) + Actions.getIntAt(2, camera)), camera);


		// reverse the oscillation once it passes its bounds
		if ((Actions.getIntAt(2, camera) < 0) && (Actions.getIntAt(1, camera) < -1)
				|| ((Actions.getIntAt(2, camera) > 0) && (Actions.getIntAt(1, camera) > 1))) {
			// Flipping the step and applying it once more pulls the value back; with step 1, value
			// 1 goes 0, 1, 2, then back to 1, staying within -1 to 1.
			Actions.setIntAt(2, (short) (Actions.getIntAt(2, camera) * -1), camera);

			Actions.setIntAt(1, (short) (Actions.getIntAt(1, camera) + Actions.getIntAt(2, camera)), camera);
		}

		// Phase 1 waits for the pending offsets in 7 and 8 to be spent, phase 2 grows the widget,
		// and phase 3 or higher skips straight to scrolling.
		if (Actions.getIntAt(9, camera) > 0) {
			if (Actions.getIntAt(9, camera) < 3) {
				if (getShortAt(2, camera) != 0) { applyStyle(camera); }

				if ((Actions.getIntAt(9, camera) == 1) && (getShortAt(7, camera) == 0) && (getShortAt(8, camera) == 0)) {
					Actions.setIntAt(9, 2, camera);
				} else {
					if (Actions.getIntAt(9, camera) == 2) {
						short curWidth = ((GameState) camera.slots[8]).level;
						short newWidth = curWidth;
						short curHeight = ((GameState) camera.slots[8]).cost;
						short newHeight = curHeight;

						// grow both values towards 320 in steps of 40
						if (curWidth < 320) {
							newWidth = (short) (curWidth + 40);
							if (newWidth > 320) { newWidth = 320; }

						}

						if (curHeight < 320) {
							newHeight = (short) (curHeight + 40);
							if (newHeight > 320) { newHeight = 320; }

						}

						GameState widget;
						// Reaching 320 on both axes ends the growth: the dialog is hidden, the
						// widgets are shown, focus moves, and the phase becomes 3.
						if ((newWidth == 320) && (newHeight == 320)) {
							VmState dialog = (VmState) getPlayerSprite().cards.slots[7];
							if (dialog.state != 0) { Actions.setVisible(false, dialog); }

							VmState view = (VmState) getPlayerSprite().cards.slots[6];
							if (hasCounter(view)) {
								widget = (GameState) Actions.getItemAt(5, getLinkedState(view));
								setSelected2(true, widget);

								widget = (GameState) camera.slots[7];
								setSelected2(true, widget);
							} else {
								widget = (GameState) camera.slots[6];
								setSelected2(true, widget);
							}

							VmState panel = Actions.getChildAt(view);
							widget = (GameState) Actions.getItemAt(2, panel);
							Actions.removeNode(widget);

							Actions.setIntAt(9, 3, camera);
						}

						if (!((GameState) camera.slots[8]).enabled) {
							widget = (GameState) camera.slots[8];
							setSelected2(true, widget);
						}

						widget = (GameState) camera.slots[8];
						Actions.setOffset(newWidth, newHeight, widget);
					} else {
						// In phase 1 with an offset still pending, this flags the offset to be
						// applied on the scroll pass below.
						setShortAt(0, (short) 1, camera);
					}
				}
			}

			// The limits are shrunk by half of slot 6's posY and speed so that its extent stays
			// inside the range from 17 to 18 and from 19 to 15.
			short halfWidth = (short) (((GameState) camera.slots[6]).level / 2);
			short halfHeight = (short) (((GameState) camera.slots[6]).cost / 2);
			short minX = (short) (getShortAt(17, camera) + halfWidth);
			short maxX = (short) (getShortAt(18, camera) - halfWidth);
			short minY = (short) (getShortAt(19, camera) + halfHeight);
			short maxY = (short) (getShortAt(15, camera) - halfHeight);

			if (getShortAt(0, camera) != 0) {
				short targetX = (short) (getShortAt(5, camera) - getShortAt(7, camera));
				short targetY = (short) (getShortAt(6, camera) - getShortAt(8, camera));
				// Cuts the pending offset so the resulting position stays within the limits before
				// it is applied in one jump.
				if (targetX < minX) {
					 
					setShortAt(7, (short) (getShortAt(7, camera) - (minX - targetX)), camera);
				} else if (maxX < targetX) {
					 
					setShortAt(7, (short) (getShortAt(7, camera) - (maxX - targetX)), camera);
				}

				if (targetY < minY) {
					 
					setShortAt(8, (short) (getShortAt(8, camera) - (minY - targetY)), camera);
				} else if (maxY < targetY) {
					 
					setShortAt(8, (short) (getShortAt(8, camera) - (maxY - targetY)), camera);
				}

				applyOffset(getShortAt(7, camera), getShortAt(8, camera), camera);
				setShortAt(5, (short) (getShortAt(5, camera) - getShortAt(7, camera)), camera);
				setShortAt(6, (short) (getShortAt(6, camera) - getShortAt(8, camera)), camera);
				setShortAt(7, (short) 0, camera);
				setShortAt(8, (short) 0, camera);
				Actions.setIntAt(4, 0, camera);
				Actions.setIntAt(5, 0, camera);
				setShortAt(0, (short) 0, camera);
			} else if ((Actions.getIntAt(4, camera) != 0) || (Actions.getIntAt(5, camera) != 0)) {
				applyOffset((short) Actions.getIntAt(4, camera), (short) Actions.getIntAt(5, camera), camera);
				setShortAt(5, (short) (getShortAt(5, camera) - Actions.getIntAt(4, camera)), camera);
				setShortAt(6, (short) (getShortAt(6, camera) - Actions.getIntAt(5, camera)), camera);
				// If an axis has an empty range, the move on that axis is undone instead of
				// clamped.
				if (minX < maxX) {
					if (getShortAt(5, camera) < minX) {
						applyOffset((short) (getShortAt(5, camera) - minX), (short) 0, camera);
						setShortAt(5, minX, camera);
					} else if (maxX < getShortAt(5, camera)) {
						applyOffset((short) (getShortAt(5, camera) - maxX), (short) 0, camera);
						setShortAt(5, maxX, camera);
					}
				} else {
					applyOffset((short) -Actions.getIntAt(4, camera), (short) 0, camera);
					setShortAt(5, (short) (getShortAt(5, camera) + Actions.getIntAt(4, camera)), camera);
				}

				if (minY < maxY) {
					if (getShortAt(6, camera) < minY) {
						applyOffset((short) 0, (short) (getShortAt(6, camera) - minY), camera);
						setShortAt(6, minY, camera);
					} else if (maxY < getShortAt(6, camera)) {
						applyOffset((short) 0, (short) (getShortAt(6, camera) - maxY), camera);
						setShortAt(6, maxY, camera);
					}
				} else {
					applyOffset((short) 0, (short) -Actions.getIntAt(5, camera), camera);
					setShortAt(6, (short) (getShortAt(6, camera) + Actions.getIntAt(5, camera)), camera);
				}
			}
		} else if (Actions.getIntAt(9, camera) < 0) {
			// A negative phase applies any pending offset at once, with no stepping.
			GameLogic.advanceTurn(camera);
			if (getShortAt(0, camera) != 0) {
				applyOffset(getShortAt(7, camera), getShortAt(8, camera), camera);
				setShortAt(3, (short) (getShortAt(3, camera) - getShortAt(7, camera)), camera);
				setShortAt(4, (short) (getShortAt(4, camera) - getShortAt(8, camera)), camera);
				Actions.adjustJump(true, camera);
				setShortAt(7, (short) 0, camera);
				setShortAt(8, (short) 0, camera);
				Actions.setIntAt(4, 0, camera);
				Actions.setIntAt(5, 0, camera);
				setShortAt(0, (short) 0, camera);
			}
		} else {

			// Pending offsets are spent 14 units per call, or 28 while the controller is active;
			// with -30 pending the moves are -14, -14 and -2.
			int step = 14;
			VmState screenState = (VmState) getPlayerSprite().cards.slots[6];

			// count down the pending timer before scrolling resumes
			if (Actions.getIntAt(12, camera) > 0) {
				Actions.setIntAt(12, Actions.getIntAt(12, camera) - elapsed, camera);
				if (Actions.getIntAt(12, camera) <= 0) {
					Actions.steerToNode(-1, camera);

					dispatchAction((byte) 47, screenState);
				} else {
					// While the timer is still running, nothing scrolls on this call.
					return;
				}
			}

			if (getShortAt(0, camera) != 0) {
				// With no free movement and an idle controller, the whole pending offset is
				// applied in one jump.
				if ((Actions.getIntAt(4, camera) == 0) && (Actions.getIntAt(5, camera) == 0)
						&& (Actions.getGroupAt(screenState).state == 0)) {
					applyOffset(getShortAt(7, camera), getShortAt(8, camera), camera);
					setShortAt(3, (short) (getShortAt(3, camera) - getShortAt(7, camera)), camera);
					setShortAt(4, (short) (getShortAt(4, camera) - getShortAt(8, camera)), camera);
					Actions.adjustJump(true, camera);
					setShortAt(7, (short) 0, camera);
					setShortAt(8, (short) 0, camera);
					Actions.setIntAt(4, 0, camera);
					Actions.setIntAt(5, 0, camera);
					setShortAt(0, (short) 0, camera);
					return;
				} else {
					int dx;
					int dy;
					if ((getShortAt(7, camera) == 0) && (getShortAt(8, camera) == 0)) {
						// Posts event 47 and stops when the scroll flag is set but nothing is left
						// to move.
						dispatchAction((byte) 47, screenState);
						return;
					} else {
						if (Actions.getGroupAt(screenState).state != 0) { step = 28; }

						// move at most one step towards the remaining distance on each axis
						if (getShortAt(7, camera) < 0) {
							if (getShortAt(7, camera) + step <= 0) {
								dx = -step;

								setShortAt(7, (short) (getShortAt(7, camera) + step), camera);
							} else {
								dx = getShortAt(7, camera);

								setShortAt(7, (short) 0, camera);
							}
                        } else if (getShortAt(7, camera) - step >= 0) {
							dx = step;

							setShortAt(7, (short) (getShortAt(7, camera) - step), camera);
						} else {
							dx = getShortAt(7, camera);

							setShortAt(7, (short) 0, camera);
						}

						if (getShortAt(8, camera) < 0) {
							if (getShortAt(8, camera) + step <= 0) {
								dy = -step;

								setShortAt(8, (short) (getShortAt(8, camera) + step), camera);
							} else {
								dy = getShortAt(8, camera);

								setShortAt(8, (short) 0, camera);
							}
                        } else if (getShortAt(8, camera) - step >= 0) {
                            dy = step;

							setShortAt(8, (short) (getShortAt(8, camera) - step), camera);
						} else {
							dy = getShortAt(8, camera);

							setShortAt(8, (short) 0, camera);
						}

						applyOffset((short) dx, (short) dy, camera);
						setShortAt(3, (short) (getShortAt(3, camera) - dx), camera);
						setShortAt(4, (short) (getShortAt(4, camera) - dy), camera);
						if ((getShortAt(7, camera) == 0) && (getShortAt(8, camera) == 0)) {
							setShortAt(0, (short) 0, camera);
							Actions.setIntAt(4, 0, camera);
							Actions.setIntAt(5, 0, camera);
						}
					}
				}
			} else {
				applyOffset((short) Actions.getIntAt(4, camera), (short) Actions.getIntAt(5, camera), camera);
				setShortAt(3, (short) (getShortAt(3, camera) - Actions.getIntAt(4, camera)), camera);
				setShortAt(4, (short) (getShortAt(4, camera) - Actions.getIntAt(5, camera)), camera);
			}

			// keep the position inside its limits
			if (Actions.getIntAt(6, camera) == 2) {
				Actions.adjustJump(false, camera);
			} else if (getShortAt(3, camera) < getShortAt(11, camera)) {
				applyOffset((short) (getShortAt(3, camera) - getShortAt(11, camera)), (short) 0, camera);
				setShortAt(3, getShortAt(11, camera), camera);
			} else if (getShortAt(12, camera) < getShortAt(3, camera)) {
				applyOffset((short) (getShortAt(3, camera) - getShortAt(12, camera)), (short) 0, camera);
				setShortAt(3, getShortAt(12, camera), camera);
			}

			if (getShortAt(4, camera) < getShortAt(13, camera)) {
				applyOffset((short) 0, (short) (getShortAt(4, camera) - getShortAt(13, camera)), camera);
				setShortAt(4, getShortAt(13, camera), camera);
			} else if (getShortAt(9, camera) < getShortAt(4, camera)) {
				applyOffset((short) 0, (short) (getShortAt(4, camera) - getShortAt(9, camera)), camera);
				setShortAt(4, getShortAt(9, camera), camera);
			}
		}
	}

/**
 * Static handlers for clearing states, stepping parts and posing. The fields are shared globals,
 * and intBuffer is scratch space that each curve evaluation reuses.
 */


    /**
     * Releases what a state holds according to its flags value. Nested states are cleared
     * recursively before their slots are nulled.
     */
    public static void clearObject(VmState vm) {
        switch (vm.flags) {
            case 3:
            case 30:
            case 99:
                vm.slots[9] = null;
                Actions.releaseResources(vm);
                return;
            case 4:
            case 41:
                Actions.releaseResources(vm);
                return;
            case 5:
                {
                    VmState linked = getLinkedState((VmState) getPlayerSprite().cards.slots[6]);
                    removeChild((GameState) Actions.getItemAt(100, linked), getPlayerSprite().sibling);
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
                        removeChild((GameState) Actions.getItemAt(360 + i, linked), getPlayerSprite().sibling);
                    }
                    vm.slots[4] = null;
                    vm.slots[8] = null;
                    vm.slots[6] = null;
                    vm.slots[7] = null;
                    return;
                }
            case 12:
                if (vm.slots[4] != null) {
                    Actions.setParent(null, (GameState) vm.slots[4]);
                    vm.slots[4] = null;
                    vm.slots[4] = null;
                }
                if (vm.slots[3] != null) {
                    Actions.setParent(null, (GameState) vm.slots[3]);
                    vm.slots[3] = null;
                    vm.slots[3] = null;
                }
                if (vm.slots[5] != null) {
                    Actions.setParent(null, (GameState) vm.slots[5]);
                    vm.slots[5] = null;
                    vm.slots[5] = null;
                }
                if (vm.slots[6] != null) {
                    Actions.setParent(null, (GameState) vm.slots[6]);
                    vm.slots[6] = null;
                    vm.slots[5] = null;
                }
                return;
            case 16:
                Actions.releaseResources(vm);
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
                    VmState owner = (VmState) getPlayerSprite().cards.slots[6];
                    VmState linked = Actions.getLinkedChild(owner);
                    for (int i = 0; i < 3; i++) {
                        removeChild((GameState) Actions.getItemAt(136 + i, linked), getPlayerSprite().sibling);
                        removeChild((GameState) Actions.getItemAt(261 + i, linked), getPlayerSprite().sibling);
                    }
                    for (int i = 0; i < 2; i++) {
                        removeChild((GameState) Actions.getItemAt(139 + i, linked), getPlayerSprite().sibling);
                        removeChild((GameState) Actions.getItemAt(259 + i, linked), getPlayerSprite().sibling);
                    }
                    setSelected2(false, (GameState) Actions.getItemAt(4, Actions.getChildAt(owner)));
                    for (int i = 0; i < 2; i++) {
                        removeChild((GameState) Actions.getItemAt(217 + i, linked), getPlayerSprite().sibling);
                    }
                    removeChild((GameState) Actions.getItemAt(224, linked), getPlayerSprite().sibling);
                    removeChild((GameState) Actions.getItemAt(221, linked), getPlayerSprite().sibling);
                    for (int i = 0; i < 100; i++) {
                        if (((GameState[]) vm.slots[4])[i] != null) {
                            Actions.setParent(null, ((GameState[]) vm.slots[4])[i]);
                            ((GameState[]) vm.slots[4])[i] = null;
                            ((GameState[]) vm.slots[4])[i] = null;
                        }
                    }
                    return;
                }
            case 91:
                Actions.releaseResources(vm);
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
                    Actions.releaseResources(vm);
                    VmState world = (VmState) getPlayerSprite().cards.slots[11];
                    setupPose(getAuxState());
                    Actions.clearHandle(world);
                    VmState worldChild = (VmState) world.slots[1];
                    if (worldChild.slots[1] != null) {
                        resolveTurn((VmState) worldChild.slots[1]);
                        worldChild.slots[1] = null;
                    }
                    removeChild((GameState) vm.slots[2], getPlayerSprite().sibling);
                    Actions.setOwner(null, (VmState) getPlayerSprite().cards.slots[6]);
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
                if (Actions.hasValue(vm)) {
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
    public static void stepPart(int time, int delta, GameState part) {
        byte kind = part.mode;
        if (kind != 2 && kind != 7 && kind != 3) {
            if (kind != 13) {
                if (kind != 17 && kind != 10) {
                    if (kind != 15) {
                        return;
                    }
                    // staged loading sequence; the current stage is kept in the part's state
                    VmState progress = (VmState) part.cards.slots[0];
                    if (progress != null) {
                        GameState player = getPlayerSprite();
                        VmState screen = (VmState) player.cards.slots[7];
                        int stage;
                        // Stages run 0, 1, 3, 4, 5, 7, 8, and the reached stage is stored back on
                        // each call. One call may advance several stages or none.
                        int initialStage = stage = getIntAt(0, progress);
                        VmState nextScreen = (VmState) player.cards.slots[12];
                        if (initialStage == 0) {
                            Actions.initData(screen);
                            stage = 1;
                        }
                        if (stage == 1) {
                            if (Actions.isResolved(screen)) {
                                Actions.setVisible(true, screen);
                                stage = 3;
                            }
                        } else if (stage == 3) {
                            VmState records = (VmState) player.cards.slots[3];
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
                            if ((locale = ((VmState) player.cards.slots[10]).step) == 2) {
                                locale = resolveLocale();
                            }
                            if (locale != 2 && locale != 1 && locale != getPlayerLevel()) {
                                Actions.setFlagShort(locale);
                            }
                            Actions.initData(nextScreen);
                            stage = 5;
                        }
                        if (stage == 5 && Actions.isResolved(nextScreen)) {
                            Actions.step(nextScreen);
                            stage = 7;
                        }
                        if (stage == 7) {
                            VmState flagState = (VmState) player.cards.slots[16];
                            // Bit 1 of flagState makes this setup run at most once. The sprite in
                            // worldChild slot 0 is created only if it is absent.
                            if ((getIntAt(0, flagState) & 1) == 0) {
                                GameState current = getPlayerSprite();
                                VmState nodes = (VmState) current.cards.slots[5];
                                updateNode(-2146500583, nodes);
                                updateNode(786456, nodes);
                                VmState world = (VmState) current.cards.slots[11];
                                updateNode(131076, nodes);
                                VmState worldChild = (VmState) world.slots[1];
                                if ((VmState) worldChild.slots[0] == null) {
                                    VmState sprite = createSprite(131076);
                                    worldChild.slots[0] = sprite;
                                }
                                Actions.setIntAtZero(0, getIntAt(0, flagState) | 1, flagState);
                            }
                            handleMenuAction(-102, (VmState) player.cards.slots[4]);
                            stage = 8;
                        }
                        Actions.setIntAtZero(0, stage, progress);
                        // On reaching stage 8 the part is laid out and its progress state dropped,
                        // so later calls stop at the null check.
                        if (getIntAt(0, progress) == 8) {
                            removeChild(part, getPlayerSprite().sibling);
                            part.cards.slots[0] = null;
                        }
                    }
                    return;
                }
                int step = delta;
                int frozen;
                // Time advances only while visible is false and index is non-zero. Otherwise score
                // is left unchanged, but kind 17 still reaches its compaction below.
                if (!part.enabled && part.timer != 0) {
                    frozen = 0;
                } else {
                    frozen = 1;
                }
                if (frozen == 0) {
                    int unitSpeed;
                    // An index of 65536 is a factor of exactly 1.0, so delta is used as is and
                    // timer is left untouched.
                    if (part.timer == 65536) {
                        unitSpeed = 1;
                    } else {
                        unitSpeed = 0;
                    }
                    if (unitSpeed == 0) {
                        // scale the step by the 16.16 speed factor, carrying the fraction in timer
                        int scaled = (int) ((long) (delta << 16) * part.timer >> 16) + part.delay;
                        part.delay = scaled - ((step = scaled >> 16) << 16);
                    }
                    part.stage += step;
                    int now = part.stage;
                    if (part.mode != 17) {
                        if (part.counters.length == 0) {
                            Actions.broadcast(now, step, part);
                        } else {
                            for (int i = 0; i < part.queue.size(); i++) {
                                GameState child = (GameState) part.queue.elementAt(i);
                                if (child != null) {
                                    // slots holds one (start, length) pair per child, so it needs
                                    // two entries for each element of items.
                                    short start = part.counters[i * 2];
                                    short length = part.counters[i * 2 + 1];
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
                if (part.mode != 17) {
                    return;
                }
                // Compaction runs once per request because enabled is cleared afterwards. Filling
                // gaps from the tail does not keep child order.
                if (part.finished) {
                    // compact the child list by moving the last element into each empty slot
                    Vector children = part.queue;
                    while (true) {
                        int emptyIndex = children.indexOf(null);
                        if (emptyIndex == -1) {
                            break;
                        }
                        children.setElementAt((GameState) children.elementAt(children.size() - 1), emptyIndex);
                        children.removeElementAt(children.size() - 1);
                    }
                    part.finished = false;
                    return;
                }
                return;
            }
            if (part.above == null) {
                return;
            }
            short[] curve = part.counters;
            int[] results = part.tallies;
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
            unpackRow(key, samples, 0, curve);
            if (curve[4] == 1) {
                // interpolate linearly between this key and the next one
                unpackRow(key + 1, samples, 4, curve);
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
            if (part.phase == 0) {
                dispatchStep(part.stage, false, part, part.above);
                part.phase = 1;
            }
            int changed;
            // While mode is 0 a dispatch always happens. After that, it happens only when one of
            // the first four results differs from entries 8..11.
            if (part.state != 0) {
                int i = 0;
                while (true) {
                    if (i >= 4) {
                        changed = 0;
                        break;
                    }
                    if (part.tallies[8 + i] != part.tallies[i]) {
                        changed = 1;
                        break;
                    }
                    i++;
                }
            } else {
                changed = 1;
            }
            if (changed != 0) {
                dispatchStep(part.stage, true, part, part.above);
                Actions.copyRegion(8, 0, part);
                part.state = 1;
            }
            return;
        }
        Engine.stepFrame(time, delta, part.hand);
    }

    /**
     * Moves one joint. Without wave it sways randomly around its base x and falls at its own rate.
     * With wave it follows a sine on x and a cosine approximation on y.
     */
    public static void updateJoint(int index, boolean wave, VmState vm) {
        // frames holds 8 entries per frame, hence the shift by 3 for the last frame index.
        int frame = ((GameState[]) vm.slots[4])[index].stage + 6;
        int lastFrame = (((GameState[]) vm.slots[4])[index].layer.frames.length >> 3) - 1;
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
                Actions.setPosition(x, y, ((GameState[]) vm.slots[4])[index]);
                Actions.setFrameIndex(frame, ((GameState[]) vm.slots[4])[index]);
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
            Actions.setPosition(x, y, ((GameState[]) vm.slots[4])[index]);
            return;
        }
        Actions.setPosition(x, y, ((GameState[]) vm.slots[4])[index]);
        Actions.setFrameIndex(frame, ((GameState[]) vm.slots[4])[index]);
    }

    /**
     * A state with flags 12 only plays its frame. Otherwise the body and overlay receive resources
     * for the owner's variant, and one of three indicators is shown by pose.
     */
    public static void setupPose(VmState vm) {
        if (vm.flags != 12) {
            VmState owner = (VmState) getPlayerSprite().cards.slots[6];
            byte pose = getSlot4Byte(owner);
            VmState linked = Actions.getLinkedChild(owner);
            byte subIndex = Actions.getByteAtTwo(owner);
            int variant = ((int[]) owner.slots[26])[subIndex];
            GameState body = (GameState) Actions.getItemAt(0, linked);
            setTile((Tile) Actions.getItemAt(1 + variant, linked), body);
            setSelected2(true, body);
            GameState overlay = (GameState) Actions.getItemAt(8, linked);
            setTile((Tile) Actions.getItemAt(207 + variant, linked), overlay);
            short[] size = new short[2];
            short[] position = new short[2];
            GameState first = (GameState) Actions.getItemAt(174, linked);
            short firstWidth = first.counters[0];
            size[0] = firstWidth;
            // x is width less half the difference between the slot width and pair(posY, speed)[0].
            // Example: width 100, slot width 40 and pair value 20 give 90.
            position[0] = (short) (first.posX - (firstWidth - Actions.pair(first.level, first.cost)[0]) / 2);
            position[1] = Actions.pair(first.posX, first.posY)[1];
            size[1] = Actions.pair(first.level, first.cost)[1];
            Actions.setOffset(size[0], size[1], first);
            Actions.setPosition(position[0], position[1], first);
            GameState second = (GameState) Actions.getItemAt(175, linked);
            short secondWidth = second.counters[0];
            size[0] = secondWidth;
            position[0] = (short) (second.posX - (secondWidth - Actions.pair(second.level, second.cost)[0]) / 2);
            position[1] = Actions.pair(second.posX, second.posY)[1];
            size[1] = Actions.pair(second.level, second.cost)[1];
            Actions.setOffset(size[0], size[1], second);
            Actions.setPosition(position[0], position[1], second);
            GameState third = (GameState) Actions.getItemAt(176, linked);
            short thirdWidth = third.counters[0];
            size[0] = thirdWidth;
            position[0] = (short) (third.posX - (thirdWidth - Actions.pair(third.level, third.cost)[0]) / 2);
            position[1] = Actions.pair(third.posX, third.posY)[1];
            size[1] = Actions.pair(third.level, third.cost)[1];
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
                    if (Actions.getGroupAt(owner).state != 0 && getShortAt(1, owner) == 0) {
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

    public static byte[] byteData;
    public static byte[] table;
    public static short mode;
    public static VmState rootState;
    public static GameState activeObject;
    public static int count;
    public static short[] shortValues;
    public static int[] intValues;
    public static int[] intData;

    /**
     * Turns a raw key code into an action code, where 0 means no action.
     */
    public static int mapKeyCode(int keyCode, GameScreen game) {
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -2) {
            return 2;
        }
        if (keyCode == -3) {
            return 3;
        }
        if (keyCode == -4) {
            return 4;
        }
        if (keyCode == 99999) {
            return 22;
        }
        if (keyCode == 99999) {
            return 23;
        }
        if (keyCode == 42) {
            return 17;
        }
        if (keyCode == 35) {
            return 18;
        }
        if (keyCode == -5) {
            return 20;
        }
        if (keyCode == -6) {
            return 26;
        }
        if (keyCode == -7) {
            return 27;
        }
        // activeUnit.slots[3] must hold a GameState. Its active and dirty flags select the letter
        // overlay, and its enabled flag selects the shift step below.
        GameState manager = (GameState) activeUnit.slots[3];
        int action;
        mapped: {
            if (manager.enabled || manager.dirty) {
                // Upper-case letters are folded to lower case before this lookup
                int lowered = keyCode;
                if (keyCode >= 65 && keyCode <= 90) {
                    lowered = keyCode - 65 + 97;
                }
                // Letter overlay: while either flag is set, some letters and symbols yield the
                // codes the general table gives digits and keypad keys. For example, 'r' gives 8
                // like '1', 'm' gives 7 like '0', and 'u' gives 17 like '*'. A match leaves the
                // labelled block and skips the general table. Any other key, including unlisted
                // letters, falls through to the table with the original unfolded code.
                switch (lowered) {
                    case 39:
                        action = 100;
                        break mapped;
                    case 44:
                        action = 96;
                        break mapped;
                    case 46:
                        action = 95;
                        break mapped;
                    case 47:
                        action = 88;
                        break mapped;
                    case 64:
                        action = 89;
                        break mapped;
                    case 98:
                        action = 15;
                        break mapped;
                    case 101:
                        action = 86;
                        break mapped;
                    case 102:
                        action = 11;
                        break mapped;
                    case 103:
                        action = 12;
                        break mapped;
                    case 104:
                        action = 13;
                        break mapped;
                    case 105:
                        action = 92;
                        break mapped;
                    case 106:
                        action = 18;
                        break mapped;
                    case 107:
                        action = 106;
                        break mapped;
                    case 108:
                        action = 23;
                        break mapped;
                    case 109:
                        action = 7;
                        break mapped;
                    case 110:
                        action = 16;
                        break mapped;
                    case 111:
                        action = 90;
                        break mapped;
                    case 112:
                        action = 98;
                        break mapped;
                    case 113:
                        action = 82;
                        break mapped;
                    case 114:
                        action = 8;
                        break mapped;
                    case 115:
                        action = 84;
                        break mapped;
                    case 116:
                        action = 9;
                        break mapped;
                    case 117:
                        action = 17;
                        break mapped;
                    case 118:
                        action = 14;
                        break mapped;
                    case 119:
                        action = 83;
                        break mapped;
                    case 121:
                        action = 10;
                        break mapped;
                    default:
                        break;
                }
            }
            // These special codes are tested before the table, so they take precedence over any
            // table entry.
            if (keyCode == 99999) {
                action = 121;
            } else if (keyCode == 99998) {
                action = 114;
            } else if (keyCode == 99999) {
                action = 115;
            } else if (keyCode == 99999) {
                action = 115;
            } else if (keyCode == 99999) {
                action = 21;
            } else if (keyCode == 32) {
                action = 81;
            } else {
                // General table over printable ASCII: '0'..'9' give 7..16, 'a'..'z' give 29..54,
                // 'A'..'Z' give 55..80, and space and punctuation give 81..110, except '#' and
                // '*', which give 18 and 17. Anything unlisted, such as 96, gives 0.
                switch (keyCode) {
                    case 8:
                        action = 23;
                        break;
                    case 9:
                        action = 81;
                        break;
                    case 13:
                        action = 121;
                        break;
                    case 32:
                        action = 81;
                        break;
                    case 33:
                        action = 82;
                        break;
                    case 34:
                        action = 83;
                        break;
                    case 35:
                        action = 18;
                        break;
                    case 36:
                        action = 84;
                        break;
                    case 37:
                        action = 85;
                        break;
                    case 38:
                        action = 86;
                        break;
                    case 39:
                        action = 87;
                        break;
                    case 40:
                        action = 88;
                        break;
                    case 41:
                        action = 89;
                        break;
                    case 42:
                        action = 17;
                        break;
                    case 43:
                        action = 90;
                        break;
                    case 44:
                        action = 91;
                        break;
                    case 45:
                        action = 92;
                        break;
                    case 46:
                        action = 93;
                        break;
                    case 47:
                        action = 94;
                        break;
                    case 48:
                        action = 7;
                        break;
                    case 49:
                        action = 8;
                        break;
                    case 50:
                        action = 9;
                        break;
                    case 51:
                        action = 10;
                        break;
                    case 52:
                        action = 11;
                        break;
                    case 53:
                        action = 12;
                        break;
                    case 54:
                        action = 13;
                        break;
                    case 55:
                        action = 14;
                        break;
                    case 56:
                        action = 15;
                        break;
                    case 57:
                        action = 16;
                        break;
                    case 58:
                        action = 95;
                        break;
                    case 59:
                        action = 96;
                        break;
                    case 60:
                        action = 97;
                        break;
                    case 61:
                        action = 98;
                        break;
                    case 62:
                        action = 99;
                        break;
                    case 63:
                        action = 100;
                        break;
                    case 64:
                        action = 101;
                        break;
                    case 65:
                        action = 55;
                        break;
                    case 66:
                        action = 56;
                        break;
                    case 67:
                        action = 57;
                        break;
                    case 68:
                        action = 58;
                        break;
                    case 69:
                        action = 59;
                        break;
                    case 70:
                        action = 60;
                        break;
                    case 71:
                        action = 61;
                        break;
                    case 72:
                        action = 62;
                        break;
                    case 73:
                        action = 63;
                        break;
                    case 74:
                        action = 64;
                        break;
                    case 75:
                        action = 65;
                        break;
                    case 76:
                        action = 66;
                        break;
                    case 77:
                        action = 67;
                        break;
                    case 78:
                        action = 68;
                        break;
                    case 79:
                        action = 69;
                        break;
                    case 80:
                        action = 70;
                        break;
                    case 81:
                        action = 71;
                        break;
                    case 82:
                        action = 72;
                        break;
                    case 83:
                        action = 73;
                        break;
                    case 84:
                        action = 74;
                        break;
                    case 85:
                        action = 75;
                        break;
                    case 86:
                        action = 76;
                        break;
                    case 87:
                        action = 77;
                        break;
                    case 88:
                        action = 78;
                        break;
                    case 89:
                        action = 79;
                        break;
                    case 90:
                        action = 80;
                        break;
                    case 91:
                        action = 102;
                        break;
                    case 92:
                        action = 103;
                        break;
                    case 93:
                        action = 104;
                        break;
                    case 94:
                        action = 105;
                        break;
                    case 95:
                        action = 106;
                        break;
                    case 97:
                        action = 29;
                        break;
                    case 98:
                        action = 30;
                        break;
                    case 99:
                        action = 31;
                        break;
                    case 100:
                        action = 32;
                        break;
                    case 101:
                        action = 33;
                        break;
                    case 102:
                        action = 34;
                        break;
                    case 103:
                        action = 35;
                        break;
                    case 104:
                        action = 36;
                        break;
                    case 105:
                        action = 37;
                        break;
                    case 106:
                        action = 38;
                        break;
                    case 107:
                        action = 39;
                        break;
                    case 108:
                        action = 40;
                        break;
                    case 109:
                        action = 41;
                        break;
                    case 110:
                        action = 42;
                        break;
                    case 111:
                        action = 43;
                        break;
                    case 112:
                        action = 44;
                        break;
                    case 113:
                        action = 45;
                        break;
                    case 114:
                        action = 46;
                        break;
                    case 115:
                        action = 47;
                        break;
                    case 116:
                        action = 48;
                        break;
                    case 117:
                        action = 49;
                        break;
                    case 118:
                        action = 50;
                        break;
                    case 119:
                        action = 51;
                        break;
                    case 120:
                        action = 52;
                        break;
                    case 121:
                        action = 53;
                        break;
                    case 122:
                        action = 54;
                        break;
                    case 123:
                        action = 107;
                        break;
                    case 124:
                        action = 108;
                        break;
                    case 125:
                        action = 109;
                        break;
                    case 126:
                        action = 110;
                        break;
                    default:
                        action = 0;
                        break;
                }
                if (action == 0) {
                    action = 0;
                }
            }
        }
        // While the flag is set, lower-case codes 29..54 become upper-case codes 55..80
        if (manager.finished) {
            switch (action) {
                case 29:
                    action = 55;
                    break;
                case 30:
                    action = 56;
                    break;
                case 31:
                    action = 57;
                    break;
                case 32:
                    action = 58;
                    break;
                case 33:
                    action = 59;
                    break;
                case 34:
                    action = 60;
                    break;
                case 35:
                    action = 61;
                    break;
                case 36:
                    action = 62;
                    break;
                case 37:
                    action = 63;
                    break;
                case 38:
                    action = 64;
                    break;
                case 39:
                    action = 65;
                    break;
                case 40:
                    action = 66;
                    break;
                case 41:
                    action = 67;
                    break;
                case 42:
                    action = 68;
                    break;
                case 43:
                    action = 69;
                    break;
                case 44:
                    action = 70;
                    break;
                case 45:
                    action = 71;
                    break;
                case 46:
                    action = 72;
                    break;
                case 47:
                    action = 73;
                    break;
                case 48:
                    action = 74;
                    break;
                case 49:
                    action = 75;
                    break;
                case 50:
                    action = 76;
                    break;
                case 51:
                    action = 77;
                    break;
                case 52:
                    action = 78;
                    break;
                case 53:
                    action = 79;
                    break;
                case 54:
                    action = 80;
                    break;
                default:
                    break;
            }
        }
        // A nonzero code from the overlay or the table is final. The checks below only see keys
        // that mapped to 0.
        if (action != 0) {
            return action;
        }
        if (keyCode == 42) {
            return 17;
        }
        if (keyCode == 35) {
            return 18;
        }
        if (keyCode == 48) {
            return 7;
        }
        if (keyCode == 49) {
            return 8;
        }
        if (keyCode == 50) {
            return 9;
        }
        if (keyCode == 51) {
            return 10;
        }
        if (keyCode == 52) {
            return 11;
        }
        if (keyCode == 53) {
            return 12;
        }
        if (keyCode == 54) {
            return 13;
        }
        if (keyCode == 55) {
            return 14;
        }
        if (keyCode == 56) {
            return 15;
        }
        if (keyCode == 57) {
            return 16;
        }
        if (keyCode == -10) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        // Code 0 returns before getGameAction, which throws IllegalArgumentException for a code
        // that is not a valid key. The catch below turns any such failure into 0.
        if (keyCode == 0) {
            return 0;
        }
        try {
            // Canvas game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. They become this
            // method's 1, 3, 4, 2 and 20, the same codes the raw keys -1 to -5 get at the top.
            switch (((Canvas) game).getGameAction(keyCode)) {
                case 1:
                    return 1;
                case 2:
                    return 3;
                case 5:
                    return 4;
                case 6:
                    return 2;
                case 8:
                    return 20;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs one round of dice between the armies in state.slots[12] and state.slots[13], writing
     * the sorted dice and tallies into the attacker context. Returns true only when one of the two
     * end checks in the comparison loop fires.
     */
    public static boolean resolveAttack(VmState state) {
        VmState attacker = (VmState) getPlayerSprite().cards.slots[6];
        // While short 1 of the attacker context is 0 and shorts 3 and 4 of state differ from slot
        // 13's limit and baseIndex, the state is steered and a command dispatched. No dice are
        // rolled, and the method returns false.
        if (getShortAt(1, attacker) == 0 && (getShortAt(3, state) != ((VmState) state.slots[13]).limit || getShortAt(4, state) != ((VmState) state.slots[13]).baseIndex)) {
            state.limit = 1;
            Actions.steerToNode(getSlot8Value(attacker), state);
            setShortAt(0, (short) 1, state);
            updateCamera(0, state);
            return false;
        }
        // step goes from 0 to 1 here, so this selection and list insertion happen at most once per
        // state.
        if (Actions.getGroupAt(attacker).state != 0 && state.step == 0 && getShortAt(1, attacker) == 0) {
            state.step = 1;
            VmState targetState = getLinkedState(attacker);
            setSelected2(true, (GameState) Actions.getItemAt(99, targetState));
            addToList((GameState) Actions.getItemAt(100, targetState), getPlayerSprite().sibling);
        }
        int attackerRolls = getSlot19Value(attacker);
        int defenderRolls = getSlot20Value(attacker);
        int[] attackerDice = new int[3];
        attackerDice[0] = -1;
        attackerDice[1] = -1;
        attackerDice[2] = -1;
        int[] defenderDice = new int[2];
        defenderDice[0] = -1;
        defenderDice[1] = -1;
        Actions.resetSlots(attacker);
        // The attacker uses min(3, rolls) dice. A roll count of 0 or less rolls none and leaves
        // every attacker die at -1, so each comparison below goes to the defender.
        int maxAttack = 3;
        if (attackerRolls < 3) {
            maxAttack = attackerRolls;
        }
        // The defender always rolls at least one die, and rolls two only when its count is above
        // 1.
        int maxDefense = 1;
        if (defenderRolls > 1) {
            maxDefense = 2;
        }
        for (int n = 0; n < maxAttack; n++) {
            attackerDice[n] = randomBetween((short) 1, (short) 6);
        }
        short roll1 = randomBetween((short) 1, (short) 6);
        if (maxDefense == 1) {
            defenderDice[0] = roll1;
        } else {
            short roll2 = randomBetween((short) 1, (short) 6);
            // Two defender dice are stored highest first, which the pairing below relies on.
            if (roll1 > roll2 || roll1 == roll2) {
                defenderDice[0] = roll1;
                defenderDice[1] = roll2;
            } else {
                defenderDice[0] = roll2;
                defenderDice[1] = roll1;
            }
        }
        // Sort the attacker's dice in descending order
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int n = 0; n < maxAttack - 1; n++) {
                if (attackerDice[n + 1] > attackerDice[n]) {
                    int temp = attackerDice[n + 1];
                    attackerDice[n + 1] = attackerDice[n];
                    attackerDice[n] = temp;
                    swapped = true;
                }
            }
        }
        // Only the first maxAttack and maxDefense entries of slots 21 and 25 are written here.
        for (int n = 0; n < maxAttack; n++) {
            ((int[]) attacker.slots[21])[n] = attackerDice[n];
        }
        for (int n = 0; n < maxDefense; n++) {
            ((int[]) attacker.slots[25])[n] = defenderDice[n];
        }
        VmState attackerArmy = (VmState) state.slots[12];
        VmState defenderArmy = (VmState) state.slots[13];
        boolean finished = false;
        // -1 is written before the comparisons. Only the two end branches replace it: with 1 when
        // the attacker stops, and with 0 when the defender does.
        Actions.setFieldThree(-1, attacker);
        // A single attacker die is compared with the defender's highest die only, even when two
        // were rolled.
        if (maxAttack == 1) {
            maxDefense = 1;
        }
        for (int n = 0; n < maxDefense; n++) {
            // Dice are paired highest with highest, then second with second, and a tie goes to the
            // defender. Example: attacker 6, 3 against defender 5, 3 costs the defender one on the
            // first pair and the attacker one on the second.
            if (defenderDice[n] >= attackerDice[n]) {
                Actions.addToCounter((short) -1, attackerArmy);
                // Slots 34 and 35 are tallies indexed by the level count of the pair's winner and
                // loser. Those counts must stay inside both arrays.
                int winnerLevel = getValue31(defenderArmy);
                ((int[]) attacker.slots[34])[winnerLevel]++;
                int loserLevel = getValue31(attackerArmy);
                ((int[]) attacker.slots[35])[loserLevel]++;
                // The attacker stops when its stat, read after the decrement, is 1, while the
                // defender below stops at 0. The break skips any remaining pair.
                if (getValue33(attackerArmy) - 1 == 0) {
                    Actions.setFieldThree(1, attacker);
                    Actions.setByteThree((byte) 1, attacker);
                    finished = true;
                    break;
                }
            } else {
                Actions.addToCounter((short) -1, defenderArmy);
                int winnerLevel = getValue31(attackerArmy);
                ((int[]) attacker.slots[34])[winnerLevel]++;
                int loserLevel = getValue31(defenderArmy);
                ((int[]) attacker.slots[35])[loserLevel]++;
                if (getValue33(defenderArmy) == 0) {
                    Actions.setFieldThree(0, attacker);
                    Actions.setByteThree((byte) 0, attacker);
                    Actions.setArrayValue(getIntAt(1, defenderArmy), 1, attacker);
                    finished = true;
                    break;
                }
                // updateMarks runs only after a defender loss that did not end the round.
                updateMarks(getTarget(attacker));
            }
        }
        // Both armies are reset only when getSlot3Value reads -1 after the comparisons.
        if (getSlot3Value(attacker) == -1) {
            setupPose(attackerArmy);
            setupPose(defenderArmy);
        }
        return finished;
    }

    // Fixed-point sine; 205887 is pi in 16.16, rescaled to the given precision
    private static int fixedPointSine(int precision, int radians) {
        int pi;
        int piForHalf;
        int piForPeriod;
        int k4;
        int k5;
        // Every constant is scaled from its 16.16 value by shifting. Below 16 the low bits are
        // dropped, and above 28 the doubled pi in period no longer fits in an int.
        if (precision == 16) {
            pi = 205887;
        } else if (precision < 16) {
            pi = 205887 >> (16 - precision);
        } else {
            pi = 205887 << (precision - 16);
        }
        if (precision == 16) {
            piForHalf = 205887;
        } else if (precision < 16) {
            piForHalf = 205887 >> (16 - precision);
        } else {
            piForHalf = 205887 << (precision - 16);
        }
        int halfPi = piForHalf >> 1;
        int r = radians;
        if (precision == 16) {
            piForPeriod = 205887;
        } else if (precision < 16) {
            piForPeriod = 205887 >> (16 - precision);
        } else {
            piForPeriod = 205887 << (precision - 16);
        }
        int period = piForPeriod << 1;
        // Reduces the angle into 0..2pi by whole periods, one loop pass per period. A value equal
        // to 2pi is kept as is, and the folding below turns it into 0.
        if (radians < 0) {
            do {
                r += period;
            } while (r < 0);
        } else if (radians > period) {
            do {
                r -= period;
            } while (r > period);
        }
        int sign = 1;
        // Folds r into 0..pi/2 so the polynomial only sees the first quadrant. Above 3pi/2 r
        // becomes 2pi - r, and between pi and 3pi/2 it becomes r - pi; both of these negate the
        // result. Between pi/2 and pi it becomes pi - r and keeps the sign.
        if (r > pi) {
            if (r > pi + halfPi) {
                r = (pi << 1) - r;
                sign = -1;
            } else {
                r -= pi;
                sign = -1;
            }
        } else if (r > halfPi) {
            r = pi - r;
        }
        // Worked example at precision 16 for pi/2: r = 102943, sq = 161701, term = 1228, then
        // (1228 - 10882) * 161701 >> 16 = -23820, plus 65536 gives 41716, and 41716 * 102943 >> 16
        // = 65526. That is about 0.99985, against 65536 for 1.0.
        int sq = (int) (((long) r * r) >> precision);
        if (precision == 16) {
            k4 = 498;
        } else if (precision < 16) {
            k4 = 498 >> (16 - precision);
        } else {
            k4 = 498 << (precision - 16);
        }
        int term = (int) (((long) k4 * sq) >> precision);
        if (precision == 16) {
            k5 = 10882;
        } else if (precision < 16) {
            k5 = 10882 >> (16 - precision);
        } else {
            k5 = 10882 << (precision - 16);
        }
        // Polynomial approximation r * (1 + sq * (k4 * sq - k5))
        return (int) (((long) ((int) (((long) (term - k5) * sq) >> precision) + (1 << precision)) * r) >> precision) * sign;
    }

    /**
     * Routes keyCode according to state.flags and returns whether it was accepted.
     */
    public static boolean processEvent(int keyCode, VmState state) {
        switch (state.flags) {
            case 31: {
                boolean accepted = Actions.checkKeyAccepted(keyCode, state);
                // A rejected code from -130 to -111 is converted to a type and stored, then
                // retried as -103. The retry's result replaces the first.
                if (!accepted && keyCode <= -111 && keyCode >= -130) {
                    VmState target = (VmState) getPlayerSprite().cards.slots[15];
                    short type = (short) mapCodeToType(keyCode);
                    Actions.setFlagShort(type);
                    Actions.setFieldD(type, target);
                    accepted = Actions.checkKeyAccepted(-103, state);
                }
                return accepted;
            }
            case 4:
            case 16:
            case 41:
            case 97:
                // These modes ignore state and only ask whether the key is handled.
                return Actions.isKeyPressed(keyCode);
            case 24: {
                boolean pause = false;
                // The pause toggle and the pending check are read before checkKeyAccepted, so they
                // reflect the state before this key is handled. Moving them after the call would
                // act on the state the key itself produced. pause is true only for -80 when not
                // already paused.
                if (keyCode == -80) {
                    pause = !Actions.isPaused();
                }
                boolean vibrate = false;
                if (keyCode == -87) {
                    vibrate = !hasActiveFlag(getAuxState());
                }
                boolean accepted = Actions.checkKeyAccepted(keyCode, state);
                VmState settings = (VmState) getPlayerSprite().cards.slots[11];
                if (pause) {
                    Actions.applyAnimation(0, false, settings);
                }
                if (vibrate) {
                    Actions.vibrateIfEnabled(700);
                }
                return accepted;
            }
            case 10: {
                boolean accepted = Actions.checkKeyAccepted(keyCode, state);
                // For -80 and -81 the first result is discarded and -103 decides.
                if (keyCode == -80 || keyCode == -81) {
                    accepted = Actions.checkKeyAccepted(-103, state);
                }
                return accepted;
            }
            case 92: {
                boolean accepted = false;
                GameState firstOption = (GameState) Actions.getItemAt(5, (VmState) state.slots[5]);
                GameState secondOption = (GameState) Actions.getItemAt(6, (VmState) state.slots[5]);
                // Code 0 never takes this path. For -77, or a code equal to the depth of item 5 or
                // 6, the block picked by slot 9's score in slot 10's array is copied into the
                // player context. The key is then replaced by the depth of item 4's child, and
                // with item 4's counter at 0 the result stays false.
                if (keyCode != 0 && (keyCode == -77 || keyCode == firstOption.score || keyCode == secondOption.score)) {
                    Buffer target = (Buffer) ((VmState) getPlayerSprite().cards.slots[12]).slots[1];
                    Actions.copyInto((Buffer) ((VmState[]) state.slots[10])[((GameState) state.slots[9]).stage].slots[1], target);
                    GameState optionList = (GameState) Actions.getItemAt(4, (VmState) state.slots[5]);
                    if (optionList.round > 0) {
                        accepted = Actions.checkKeyAccepted(getChildSprite(optionList.stage, optionList).score, state);
                    }
                } else {
                    accepted = Actions.checkKeyAccepted(keyCode, state);
                }
                return accepted;
            }
            default:
                return Actions.checkKeyAccepted(keyCode, state);
        }
    }

    
    /**
     * Places and shows the six direction markers around slot slotIndex of container. It hides each
     * marker whose neighbour is missing or fails the level test.
     */
    public static void arrangeSlots( int slotIndex, boolean differentLevel, boolean show, VmState container )
    {
        /* Level of the neighbouring slot; kept from the last valid neighbour. */
        int neighbourLevel = 0;
        
        int slotLevel = getValue31( ( (VmState[])container.slots[ 14 ] )[ slotIndex ] );
        
        VmState linked = getLinkedState( (VmState)getPlayerSprite().cards.slots[ 6 ] );
        
        // show is stored as 1 or 0. When it is false, every direction's marker is deselected
        // below.
        setShortAt( 1, (short)( show ? 1 : 0 ), container );
        
        Buffer positions = (Buffer)Actions.getItemAt( 101 + slotIndex, linked );
        Buffer tileIndices = (Buffer)Actions.getItemAt( 143 + slotIndex, linked );
        
        Actions.setIntAt( 1, 1, container );
        Actions.setIntAt( 2, 1, container );
        
        /* Process all directions. */
        for ( int b = 0; b < 6; )
        {
            /* Tile index stored for this direction on the previous pass. */
            int previousTile = ( (int[])container.slots[ 15 ] )[ b ];
            /* Index of the neighbouring slot in this direction. */
            int neighbour = ( (int[])( (VmState[])container.slots[ 14 ] )[ slotIndex ].slots[ 7 ] )[ b ];
            if ( neighbour >= 0 && ( (VmState[])container.slots[ 14 ] )[ neighbour ] != null )
                neighbourLevel = getValue31( ( (VmState[])container.slots[ 14 ] )[ neighbour ] );
            if ( show && neighbour >= 0 && ( (VmState[])container.slots[ 14 ] )[ neighbour ] != null )
                if ( ( !differentLevel || slotLevel != neighbourLevel ) && ( differentLevel || slotLevel == neighbourLevel ) )
                {
                    int offset = 0;
                    // The sign of int 0 picks the direction of the short 21 shift, and zero means
                    // no shift. Only x gets this shift.
                    if ( Actions.getIntAt( 0, container ) < 0 )
                        offset = -getShortAt( 21, container );
                    else if ( Actions.getIntAt( 0, container ) > 0 )
                        offset = getShortAt( 21, container );
                    /* x */
                    short posX = (short)( ( (GameState)container.slots[ 4 ] ).level / 2 - ( getShortAt( 3, container ) - positions.values[ b * 2 ] ) + offset );
                    /* y */
                    short posY = (short)( ( (GameState)container.slots[ 4 ] ).cost / 2 - ( getShortAt( 4, container ) - positions.values[ b * 2 + 1 ] ) );
                    // positions holds an x,y pair per direction at b*2 and b*2+1, while tileIndices holds
                    // one value per direction.
                    short tileIndex = (short)tileIndices.values[ b ];
                    
                    setTile( (Tile)Actions.getItemAt( 24 + tileIndex, linked ), ( (GameState[])container.slots[ 9 ] )[ b ] );
                    
                    // Both extents read int 1, which this method set to 1 above, so each axis
                    // moves by at most one unit.
                    short extentX = (short)Actions.getIntAt( 1, container );
                    short extentY = (short)Actions.getIntAt( 1, container );
                    
                    // previousTile is the value this loop stored for the direction on an earlier call,
                    // not the tile index just read. Values 0..7 pick one of eight unit nudges: 0
                    // gives (-1,-1), 1 gives (0,-1), 2 gives (+1,-1), 3 gives (+1,0), 4 gives
                    // (+1,+1), 5 gives (0,+1), 6 gives (-1,+1) and 7 gives (-1,0). Any other value
                    // leaves (+1,+1).
                    if ( previousTile == 1 || previousTile == 5 )
                        extentX = 0;
                    if ( previousTile == 3 || previousTile == 7 )
                        extentY = 0;
                    
                    if ( previousTile == 0 || previousTile == 1 || previousTile == 2 )
                        extentY *= -1;
                    if ( previousTile == 0 || previousTile == 6 || previousTile == 7 )
                        extentX *= -1;
                    
                    Actions.setPosition( (short)( posX + extentX ), (short)( posY + extentY ), ( (GameState[])container.slots[ 9 ] )[ b ] );
                    setSelected2( true, ( (GameState[])container.slots[ 9 ] )[ b ] );
                    
                    /* Remember the tile shown in this direction. */
                    ( (int[])container.slots[ 15 ] )[ b ] = tileIndex;
                }
                else
                    setSelected2( false, ( (GameState[])container.slots[ 9 ] )[ b ] );
            else
                setSelected2( false, ( (GameState[])container.slots[ 9 ] )[ b ] );
            b++;
        }
    }
    
    /**
     * Codes not listed here fall through to Actions.buildMenuEntry, so adding a case takes the
     * code away from that builder.
     */
    public static VmState createSprite( int code, VmState info )
    {
        VmState result = null;
        VmState dialog = null;
        
        VmState main = (VmState)getPlayerSprite().cards.slots[ 6 ];
        
        switch ( code )
        {
            case -29:
                result = new VmState( 30, 524304, -30, -31, 14, 76 );
                break;
            case -28:
                result = new VmState( 29, 524304, 24, -93, 12, 76 );
                break;
            case -27:
                result = new VmState( 28, 524304, -98, -93, 13, 76 );
                break;
            case -16:
                result = new VmState( 27, 524304, -97, 2, 11, 76 );
                break;
            case -15:
                // Sort mode 1 picks 9, and any other mode picks 10.
                result = new VmState( 26, 524304, -96, -93, Actions.getByteAtFive( main ) == 1 ? 9 : 10, 76 );
                break;
            case -14:
                result = new VmState( 25, 524304, -92, -93, 8, 76 );
                break;
            case -13:
                result = new VmState( 9, 393228, 3 );
                break;
            case -12:
                result = new VmState( 10, 360459, 50 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
            case -11:
                result = new VmState( 14, 425997, 24 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
            case -10:
                dialog = new VmState( 20, 458766, 81 );
                dialog.slots[ 8 ] = new VmState( 73 );
                break;
            case -9:
                result = new VmState( 31, 557073, 97 );
                break;
            case -8:
                dialog = new VmState( 8, 327690, 68 );
                dialog.slots[ 8 ] = new VmState( 73 );
                break;
            case -7:
                result = new VmState( 4, 229383, 3000, 41 );
                break;
            case -6:
                result = new VmState( 6, 524304, -80, -81, 41, 10 );
                break;
            case -5:
                dialog = new VmState( 15, 294921, 31 );
                dialog.slots[ 8 ] = new VmState( 73 );
                break;
            case -4:
                dialog = new VmState( 7, 294921, 31 );
                dialog.slots[ 8 ] = new VmState( 73 );
                break;
            case -2:
                result = new VmState( 3, 262152, 3000, 4 );
                break;
            case 2:
                result = new VmState( 16, 589842, 102 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
            case 3:
                result = new VmState( 11, 491535, 37, 38, 0, 7, -93, 6 );
                break;
            case 4:
                result = new VmState( 12, 491535, 39, 40, 0, 7, -93, 6 );
                break;
            case 5:
                result = new VmState( 13, 491535, 41, 42, 0, 7, -93, 6 );
                break;
            case 14:
                // Case 14 resets main's order, int 15 and state before building.
                Actions.shuffleOrder( main );
                Actions.setIntAt( 15, 0, main );
                main.state = 0;
                
                result = new VmState( 18, 622611, 96 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
            case 23:
                result = new VmState( 2, 655380, 3000, 4 );
                break;
            case 24:
                // Case 24 needs info with slot 0 set, while the other listed codes ignore info.
                VmState oldDialog = (VmState)info.slots[ 0 ];
                Actions.removeFirstChild( oldDialog );
                Actions.setIntAtZero( 7, 1, getChildState( oldDialog ) );
                
                result = new VmState( 16, 589842, 102 );
                result.slots[ 8 ] = new VmState( 73 );
                break;
        }
        
        // dialog is only set in cases that leave result null, so this just moves it over.
        if ( dialog != null )
            result = dialog;
        if ( result == null )
        {
            result = Actions.buildMenuEntry( code, info );
        }
        
        return result;
    }
    
    /**
     * Returns whether the code was consumed. Only flags 5, 78 and 97 can return true.
     */
    public static boolean applyEffect( int code, VmState vmState )
    {
        boolean result = false;
        switch ( vmState.flags )
        {
            case 5:
                result = false;
                VmState handle = (VmState)getPlayerSprite().cards.slots[ 6 ];
                
                byte status = getSlot4Byte( handle );
                
                if ( 6 == code )
                {
                    // When int 9 is 3 and handle has no counter, code 6 only sets int 9 to -1.
                    if ( 3 == Actions.getIntAt( 9, vmState ) && !hasCounter( handle ) )
                    {
                        Actions.setIntAt( 9, -1, vmState );
                        result = true;
                    }
                    else
                    {
                        int arrowDir = Actions.getGroupAt( handle ).state;
                        // Otherwise code 6 is passed on as -10. The exception is when nothing is
                        // moving, slot 12 holds a selection and status is 36 or 21. Code 6 counts
                        // as consumed either way.
                        if ( arrowDir != 0 || null == vmState.slots[ 12 ] || ( status != 36 && status != 21 ) )
                            handleMenuAction( -10, (VmState)getPlayerSprite().cards.slots[ 4 ] );
                        else
                        {
                            setMarkFlag( false, true, (VmState)vmState.slots[ 12 ] );
                            refreshItems( false, (VmState)vmState.slots[ 12 ] );
                            setStateFlag( false, (VmState)vmState.slots[ 12 ] );
                            // arrangeSlots reads int 1 of slot 12. With show false it hides
                            // all six markers. It must run before slot 12 is cleared.
                            arrangeSlots( getIntAt( 1, (VmState)vmState.slots[ 12 ] ), false, false, vmState );
                            
                            vmState.slots[ 12 ] = null;
                            setSlot2( -1, handle );
                        }
                        result = true;
                    }
                }
                else if ( Actions.getGroupAt( handle ).state == 0 )
                {
                    switch ( status )
                    {
                        case 4:
                        case 6:
                        case 12:
                        case 21:
                        case 36:
                        case 42:
                            // Only codes 1-4, 7-11 and 13-17 act here, and any other code is not
                            // consumed. With status 12, codes 5, 12 and 20 still clear int 3.
                            if ( ( code < 7 || code > 11 ) && ( code < 13 || code > 17 ) && ( code < 1 || code > 4 ) )
                            {
                                if ( 12 == status && ( 20 == code || 5 == code || 12 == code ) )
                                    Actions.setIntAt( 3, 0, vmState );
                                
                                break;
                            }
                            // A nonzero int 9 clears ints 12, 3, 4 and 5. Otherwise short 0
                            // becomes 1 and int 12 becomes 5 when int 3 exceeds 1. If not, int 12
                            // becomes 1 and int 3 is cleared.
                            if ( 0 != Actions.getIntAt( 9, vmState ) )
                            {
                                Actions.setIntAt( 12, 0, vmState );
                                Actions.setIntAt( 3, 0, vmState );
                                Actions.setIntAt( 4, 0, vmState );
                                Actions.setIntAt( 5, 0, vmState );
                            }
                            else
                            {
                                setShortAt( 0, (short)1, vmState );
                                
                                if ( Actions.getIntAt( 3, vmState ) > 1 )
                                    Actions.setIntAt( 12, 5, vmState );
                                else
                                {
                                    Actions.setIntAt( 12, 1, vmState );
                                    Actions.setIntAt( 3, 0, vmState );
                                }
                            }
                            
                            result = true;
                            break;
                    }
                }
                break;
            
            case 78:
                result = false;
                handle = (VmState)getPlayerSprite().cards.slots[ 6 ];
                
                switch ( getSlot4Byte( handle ) )
                {
                    case 13:
                        result = code == 27;
                        break;
                    default:
                        result = false;
                }
                
                // int 3 is cleared for every code, whether consumed or not.
                Actions.setIntAt( 3, 0, vmState );
                break;
            
            case 97:
                // Slot 9 is tried only when slot 8 is empty or declines, so one code is never
                // applied to both.
                return ( null != vmState.slots[ 8 ] && applyEffect( code, (VmState)vmState.slots[ 8 ] ) ) || ( null != vmState.slots[ 9 ] && applyEffect( code, (VmState)vmState.slots[ 9 ] ) );
        }
        return result;
    }
    
    /**
     * Applies property between src and dest, chosen by dest.kind. In the cases handled here, apply
     * true writes src into dest and false stores dest's values back into src. Kinds 10, 13 and
     * above 16 do nothing.
     */
    private static void dispatchStep( int property, boolean apply, GameState src, GameState dest )
    {
        switch ( dest.mode )
        {
            case 0:
                if ( property == 7 )
                {
                    if ( apply )
                    {
                        /* Relative sources add their own offset. */
                        int[] destRegisters = dest.tallies;
                        int[] srcRegisters = src.tallies;
                        
                        // The loop runs once. Only register 0 is copied, with register 4 added
                        // when src.state is nonzero.
                        for ( int i = 0; i < 1; i++ )
                        {
                            destRegisters[ i ] = srcRegisters[ i ];
                            if ( 0 != ( src.phase ) )
                                destRegisters[ i ] += srcRegisters[ 4 + i ];
                        }
                        
                        Actions.setFrameIndex( destRegisters[ 0 ], dest );
                        return;
                    }
                    
                    /* Store the destination's value as the source's offset. */
                    int[] offsets = new int[ 1 ];
                    // dest.score becomes src register 4, the offset the apply branch adds when
                    // src.state is nonzero.
                    offsets[ 0 ] = dest.stage;
                    for ( int i = 0; i < 1; i++ )
                        src.tallies[ 4 + i ] = offsets[ i ];
                    
                    return;
                }
                transferState( property, apply, src, dest );
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
            case 11:
            case 12:
            case 14:
            case 15:
                if ( apply )
                {
                    switch ( property )
                    {
                        case 13:
                            short[] bounds = Actions.getBounds( src );
                            // The old x and y are read before setBounds so that moveSprite gets
                            // the change. Moving from x 10 to 25 passes 15.
                            short x = dest.posX;
                            short y = dest.posY;
                            Actions.setBounds( bounds[ 0 ], bounds[ 1 ], bounds[ 2 ], bounds[ 3 ], dest );
                            moveBy( (short)( bounds[ 0 ] - x ), (short)( bounds[ 1 ] - y ), dest );
                            return;
                    }
                }
                else
                {
                    switch ( property )
                    {
                        case 13:
                            Actions.setRect( dest.posX, dest.posY, dest.level, dest.cost, src );
                            return;
                    }
                }
                switch ( dest.mode )
                {
                    default:
                        transferState( property, apply, src, dest );
                        return;
                }
            case 1:
            case 6:
                transferState( property, apply, src, dest );
                return;
            case 8:
                transferState( property, apply, src, dest );
                return;
            case 16:
                switch ( property )
                {
                    case 8:
                        if ( apply )
                        {
                            {
                                int[] srcRegisters = src.tallies;
                                
                                short[] colors = new short[ 3 ];
                                if ( 0 != ( src.phase ) )
                                {
                                    // Each channel wraps modulo 256. A base of 250 plus an offset
                                    // of 10 gives 4, and a base of 200 alone stays 200 although
                                    // its byte form is negative.
                                    colors[ 0 ] = (short)( (byte)( srcRegisters[ 0 ] + srcRegisters[ 4 ] ) & 0xFF );
                                    colors[ 1 ] = (short)( (byte)( srcRegisters[ 1 ] + srcRegisters[ 5 ] ) & 0xFF );
                                    colors[ 2 ] = (short)( (byte)( srcRegisters[ 2 ] + srcRegisters[ 6 ] ) & 0xFF );
                                }
                                else
                                {
                                    colors[ 0 ] = (short)( (byte)( srcRegisters[ 0 ] ) & 0xFF );
                                    colors[ 1 ] = (short)( (byte)( srcRegisters[ 1 ] ) & 0xFF );
                                    colors[ 2 ] = (short)( (byte)( srcRegisters[ 2 ] ) & 0xFF );
                                }
                                
                                setColorIfChanged( colors, dest );
                            }
                            return;
                        }
                        else
                        {
                            /* Back up the current colors. */
                            short[] colors = dest.counters;
                            
                            int[] srcRegisters = src.tallies;
                            
                            // The backed-up colors go into registers 4..6, the same offsets the
                            // other branch adds when src.state is nonzero.
                            srcRegisters[ 4 ] = colors[ 0 ];
                            srcRegisters[ 5 ] = colors[ 1 ];
                            srcRegisters[ 6 ] = colors[ 2 ];
                        }
                        return;
                    default:
                        transferState( property, apply, src, dest );
                        return;
                }
        }
    }
    
    /**
     * Returns at once when the value is unchanged, so the steps below run only on a change. Kind 4
     * gets only the bounds update.
     */
    public static void setSelected( boolean selected, GameState button )
    {
        if ( button.locked == selected )
            return;
        
        button.locked = selected;
        
        if ( selected )
        {
            refreshImage( button );
            short[] bounds = button.counters;
            short[] pair = Actions.pair( button.level, button.cost );
            bounds[ 0 ] = pair[ 0 ];
            bounds[ 1 ] = pair[ 1 ];
            
            if ( 4 == button.mode )
                return;
            
            refreshImage( button );
            
            // This branch resets the handler and sets limit to 0, which lets the other branch set
            // flag 2 again.
            Actions.clearHandle( (VmState)button.cards.slots[ 11 ] );
            Actions.clearHandle( (VmState)button.cards.slots[ 11 ] );
            
            ( (VmState)button.cards.slots[ 6 ] ).limit = 0;
            
            handleMenuAction( -94, (VmState)button.cards.slots[ 4 ] );
            return;
        }
        
        if ( 4 == button.mode )
            return;
        
        VmState state = (VmState)button.cards.slots[ 13 ];
        state = getChildState( state );
        
        // Nothing further happens unless paused.
        if ( !Actions.isPaused() )
            return;
        
        // Limit 1 means flag 2 has already been set. It is set at most once until the branch above
        // resets limit.
        if ( 0 != ( (VmState)button.cards.slots[ 6 ] ).limit
                || null == state
                || !hasFlagBits( 2, state )
                || getLengthField( state ) == 5
                || getLengthField( state ) == 6
                || getLengthField( state ) == 24
                || getLengthField( state ) == 7
                || getLengthField( state ) == 14
                || !hasActiveChild( (VmState)( (VmState)button.cards.slots[ 11 ] ).slots[ 1 ] ) )
            return;
        
        ( (VmState)button.cards.slots[ 6 ] ).limit = 1;
        
        Actions.setFlagAt( 2, true, (VmState)button.cards.slots[ 11 ] );
    }
    
    /**
     * Returns true when the event is consumed. Kinds other than 5, 9, 11 and 12 never consume, and
     * kind 5 consumes only -118 through -115.
     */
    public static boolean handleEvent( GameState source, int eventType, int value, GameState target )
    {
        switch ( target.mode )
        {
            case 9:
                // A tap presses the item as fire does; released on the item it was pressed on,
                // an item of a list first takes the focus as the keys give it, then the release
                // sends its command.
                if ( eventType == -117 || eventType == -118 )
                {
                    if ( eventType == -118 && target.finished && target.parent != null
                            && target.parent.parent != null && target.parent.parent.mode == 12 )
                    {
                        Actions.setActive( true, true, false, target );
                        moveChildAfter( target, getPlayerSprite() );
                    }
                    Actions.setEnabledFlag( eventType == -117, target );
                    return true;
                }
                /* Events -121..-119 with code 5 toggle the enabled flag. */
                if ( eventType < -121 || eventType > -119 || value != 5 )
                    return false;
                
                // -121 clears the flag, while -120 and -119 set it.
                Actions.setEnabledFlag( eventType != -121, target );
                return true;
            case 5:
                switch ( eventType )
                {
                    case -118:
                        Actions.setParent( null, source );
                        return true;
                    case -117:
                        {
                            GameState main = getPlayerSprite();
                            int stateId = main.phase;
                            
                            // When the player's state is 1, the old parent is the player's handle.
                            // Otherwise it is target's handle.
                            GameState oldParent = ( stateId == 1 ) ? main.cursor : target.cursor;
                            GameState newParent = null;
                            if ( oldParent != null )
                            {
                                // A new parent is taken only when target has no aux.
                                if ( target.parent == null )
                                    newParent = oldParent.parent;
                                
                                if ( stateId == 1 )
                                {
                                    processEvent( oldParent, -116, -1, target );
                                    main.cursor = target;
                                }
                                else if ( stateId == 2 )
                                    Actions.setParent( null, oldParent );
                                
                                if ( newParent != null )
                                    Actions.setParent( newParent, target );
                            }
                            
                            main.stage = 0;
                            moveChildAfter( target, getPlayerSprite() );
                            main.phase = 0;
                        }
                        return true;
                    case -116:
                    {
                        /* Unlink every object from source up to target. */
                        GameState next, dest = source;
                        // target must lie on source's handle chain, because the walk stops only on
                        // reaching it. next is read before the link is cleared so the walk can go
                        // on.
                        while ( dest != target )
                        {
                            next = dest.cursor;
                            dest.cursor = null;
                            processEvent( dest, -118, -1, next );
                            dest = next;
                        }
                        
                    }
                    return true;
                    case -115:
                        if ( target.cursor != null )
                        {
                            Actions.setParent( null, target );
                            processEvent( source, eventType, value, target.cursor );
                        }
                        else
                        {
                            GameState main = getPlayerSprite();
                            
                            // Unlinks the chain from the player's handle down to target, then
                            // makes target the handle.
                            processEvent( main.cursor, -116, -1, target );
                            
                            main.cursor = target;
                            main.phase = 0;
                            
                            GameState sprite = getPlayerSprite();
                            
                            GameState parent = sprite.cursor;
                            GameState grandpa = parent.cursor;
                            
                            // With a grandparent, state becomes 1 and -117 is sent to it with value
                            // -3. Without one, sprite and parent are unlinked.
                            if ( grandpa != null )
                            {
                                main = getPlayerSprite();
                                main.phase = 1;
                                
                                moveChildAfter( main, getPlayerSprite() );
                                processEvent( main.cursor, -117, -3, grandpa );
                            }
                            else
                            {
                                moveChildAfter( sprite, getPlayerSprite() );
                                
                                sprite.cursor = null;
                                
                                Actions.setParent( null, parent );
                            }
                        }
                        return true;
                }
                break;
            case 12:
                // A tap on one of the list's arrows does what its direction key does.
                if ( ( eventType == -117 || eventType == -118 )
                        && ( Actions.isAncestor( source, target.previous ) || Actions.isAncestor( source, target.target ) ) )
                {
                    if ( eventType == -118 )
                    {
                        int key = ( Actions.isAncestor( source, target.previous ) ? 2 : 1 ) + ( target.finished ? 0 : 2 );
                        Actions.handleKeyEvent( source, -119, key, target );
                        Actions.handleKeyEvent( source, -121, key, target );
                    }
                    return true;
                }
                if ( -124 == eventType )
                {
                    for ( int i = 0; i < target.round; i++ )
                    {
                        if ( Actions.isAncestor( source, getChildSprite( i, target ) ) )
                        {
                            setSpriteBits( i, ( target.phase & 4 ) != 0, target );
                            processEvent( target, -111, value, target );
                            // Setting i to counter stops the loop after the first match.
                            // handleKeyEvent runs whether a child matched or not.
                            i = target.round;
                        }
                    }
                }
                return Actions.handleKeyEvent( source, eventType, value, target );
            case 11:
                return Actions.handleKeyEvent( source, eventType, value, target );
            default:
                break;
        }
        return false;
    }
    
    /**
     * Mode 0 loads the stored record and sets state 1 only when the checksum matches. Modes 1 and
     * 2 set up an empty buffer for writing. Other modes leave state and the data slot unset.
     */
    public static void initRecordBuffer( Buffer name, byte mode, int size, boolean flag, VmState record )
    {
        record.slots[ 2 ] = new byte[ 4 ];
        record.step = mode;
        // -1 marks the size as unknown.
        Actions.setIntAtZero( 3, -1, record );
        Buffer nameCopy = new Buffer( name, 0 );
        record.slots[ 3 ] = nameCopy;
        switch ( (byte)record.step )
        {
            case 0:
                if ( getIntAt( 3, record ) < 0 )
                {
                    /* Take the size of the last stored record, if any. */
                    Buffer storeName = (Buffer)record.slots[ 3 ];
                    int storedSize = 0;
                    RecordStore store = null;
                    try
                    {
                        // Passing true creates the store if it is absent. The newest record has id
                        // getNextRecordID() - 1. On an empty store the lookup throws and
                        // storedSize stays 0.
                        store = RecordStore.openRecordStore( toJavaString( storeName ), true );
                        storedSize = store.getRecordSize( store.getNextRecordID() - 1 );
                    }
                    catch ( Exception ex )
                    {
                    }
                    // The close has its own try so it runs even after a failed size read. Errors
                    // from either step are ignored.
                    try
                    {
                        if ( store != null )
                            store.closeRecordStore();
                    }
                    catch ( Exception ex )
                    {
                    }
                    if ( storedSize > 0 )
                        Actions.setIntAtZero( 3, storedSize, record );
                }
                Actions.setIntAtZero( 0, getIntAt( 3, record ), record );
                if ( getIntAt( 0, record ) > 0 )
                {
                    byte[] data = new byte[ getIntAt( 0, record ) ];
                    record.slots[ 1 ] = data;
                }
                // The buffer allocated above only signals that there is data to read. The result
                // of readWriteRecord replaces it.
                if ( record.slots[ 1 ] != null )
                {
                    byte[] data = accessRecord( (Buffer)record.slots[ 3 ], null, 0, false );
                    record.slots[ 1 ] = data;
                    int length;
                    if ( record.slots[ 1 ] == null )
                        length = -1;
                    else
                    {
                        Actions.setIntAtZero( 0, ( (byte[])record.slots[ 1 ] ).length, record );
                        Actions.setIntAtZero( 3, getIntAt( 0, record ), record );
                        length = getIntAt( 0, record );
                        Actions.setIntAtZero( 2, length, record );
                        Actions.setIntAtZero( 1, getDefaultSize(), record );
                    }
                    if ( length != -1 )
                    {
                        int valid;
                        // A record no longer than its header is marked invalid without a checksum.
                        // For a 20-byte record and an h-byte header, the checksum covers 20 - h
                        // bytes from offset h.
                        if ( getIntAt( 3, record ) > getDefaultSize() )
                        {
                            /* Compare a value computed over the payload with the one read from the start of the buffer. */
                            int computed = (int)Actions.crc32( (byte[])record.slots[ 1 ], getDefaultSize(), getIntAt( 2, record ) - getDefaultSize() );
                            // The position moves to 0 to read the stored value and then returns to
                            // the end of the header.
                            Actions.setIntAtZero( 1, 0, record );
                            int stored = Actions.readInt( record );
                            Actions.setIntAtZero( 1, getDefaultSize(), record );
                            if ( computed == stored )
                                valid = 1;
                            else
                                valid = 0;
                        }
                        else
                            valid = 0;
                        record.state = (short)valid;
                        return;
                    }
                }
                record.state = 0;
                return;
            case 1:
            case 2:
                {
                    int header = getDefaultSize();
                    // Example: size 100 with an h-byte header gives a buffer of 100 + h bytes.
                    // Ints 1, 2 and 3 start at h, so writing begins after the header.
                    Actions.setIntAtZero( 0, size + header, record );
                    byte[] data = new byte[ getIntAt( 0, record ) ];
                    record.slots[ 1 ] = data;
                    Actions.setIntAtZero( 3, header, record );
                    Actions.setIntAtZero( 1, header, record );
                    Actions.setIntAtZero( 2, header, record );
                    record.state = 1;
                    break;
                }
            default:
                break;
        }
    }
    
    /**
     * Only menus with flags 79 are handled here. Other menus and unlisted codes go to
     * handleDefaultAction, and listed codes always return true.
     */
    public static boolean handleMenuAction( int code, VmState menu )
    {
        if ( menu.flags != 79 )
            return GameLogic.handleCommand( code, menu );
        
        GameState player = getPlayerSprite();
        VmState main = (VmState)player.cards.slots[ 6 ];
        VmState options = (VmState)player.cards.slots[ 3 ];
        VmState owner = (VmState)menu.slots[ 0 ];
        switch ( code )
        {
            case 6:
                Actions.applyOption( getChild( 2, (VmState)options.slots[ 0 ] ), main );
                // -101, 2 and -28 are not in this switch, so these recursive calls end in
                // handleDefaultAction.
                handleMenuAction( -101, menu );
                break;
            case 7:
                Actions.setIntAt( 15, 0, main );
                Actions.shuffleOrder( main );
                Actions.setByteSeven( (byte)3, main );
                ( (int[])main.slots[ 27 ] )[ 0 ] = -1;
                setSlot5Byte( (byte)0, main );
                Actions.setIntAt( 9, 0, main );
                Actions.initShuffledDeck( (byte)0, main );
                Actions.skipUntil( 0, owner );
                applyBoth( createSprite( -9, menu ), menu );
                break;
            case 8:
                Actions.shuffleOrder( main );
                Actions.setByteSeven( (byte)5, main );
                Actions.setIntAt( 15, 2, main );
                ( (int[])main.slots[ 27 ] )[ 0 ] = -1;
                setSlot5Byte( (byte)1, main );
                Actions.setIntAt( 9, 1, main );
                main.state = 0;
                // When canContinue fails, code 2 runs instead of -28.
                if ( !isReady() )
                {
                    handleMenuAction( 2, menu );
                    break;
                }
                handleMenuAction( -28, menu );
                break;
            case 10:
                Actions.initShuffledDeck( (byte)1, main );
                handleMenuAction( -101, menu );
                break;
            case 15:
                Actions.setByteSeven( (byte)2, main );
                ( (int[])main.slots[ 27 ] )[ 0 ] = -1;
                ( (int[])main.slots[ 27 ] )[ 1 ] = -1;
                Actions.initShuffledDeck( (byte)2, main );
                handleMenuAction( -101, menu );
                break;
            default:
                return GameLogic.handleCommand( code, menu );
        }
        return true;
    }
    
    /**
     * An empty list keeps its scroll but is still laid out and refreshed.
     */
    public static void updateScrollOffset( GameState list )
    {
        if ( list.round > 0 )
        {
            GameState first = Actions.findFirstActiveChild( list );
            GameState last = Actions.findActiveChild( list );
            GameState viewport = list.source;
            
            /* Whether the children extend past the viewport. */
            int overflow;
            if ( list.finished )
            {
                GameState tail = Actions.findActiveChild( list );
                short extra = Actions.computeX( tail );
                // Overflow means the span from the first to the last child, extra size included,
                // exceeds the viewport. Vertical lists use speed and extra height, horizontal ones
                // use posY and extra width.
                if ( (short)( tail.cost + extra - Actions.computeX( Actions.findFirstActiveChild( list ) ) ) > viewport.cost )
                    overflow = 1;
                else
                    overflow = 0;
            }
            else
            {
                GameState tail = Actions.findActiveChild( list );
                short extra = Actions.computeY( tail );
                if ( (short)( tail.level + extra - Actions.computeY( Actions.findFirstActiveChild( list ) ) ) > viewport.level )
                    overflow = 1;
                else
                    overflow = 0;
            }
            
            short scrollX = viewport.anchor;
            short scrollY = viewport.flags;
            if ( list.paused && overflow == 0 )
            {
                /* Center the children inside the viewport. */
                if ( list.finished )
                    scrollY = (short)( -( viewport.cost + first.posY - (short)( last.posY + last.cost - 1 ) ) / 2 );
                else
                    scrollX = (short)( -( viewport.level + first.posX - (short)( last.posX + last.level - 1 ) ) / 2 );
            }
            else if ( list.finished )
                scrollY = first.posY;
            else
                scrollX = first.posX;
            
            viewport.anchor = scrollX;
            viewport.flags = scrollY;
            // The player is marked dirty only when the viewport is attached.
            if ( viewport.enabled )
                getPlayerSprite().dirty = true;
        }
        refreshLayer( list );
        Actions.updateLayout( list );
    }

    // Applies the values stored in the holder to the target, or stores the target's values in the holder.
    private static void transferState(int mode, boolean apply, GameState holder, GameState target) {
        if (apply) {
            short x = 0;
            short y = 0;
            if (mode == 1 || mode == 2 || mode == 3) {
                int[] values = holder.tallies;
                // While phase is non-zero, the stored delta in values[4] and values[5] is added to
                // the base in values[0] and values[1]. In phase 0 only the base is used.
                if (holder.state != 0) {
                    x = (short) (values[0] + values[4]);
                } else {
                    x = (short) values[0];
                }
                values = holder.tallies;
                if (holder.state != 0) {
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
                    Actions.setBounds((short) ((target.posX + (target.level >> 1)) - (x >> 1)), (short) ((target.anchor + (target.cost >> 1)) - (y >> 1)), x, y, target);
                    return;
                case 4: {
                    short[] bounds = Actions.getBounds(holder);
                    Actions.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], target);
                    return;
                }
                case 5: {
                    int[] values = holder.tallies;
                    int stored;
                    if (holder.state != 0) {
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
                holder.tallies[4] = target.posX;
                holder.tallies[5] = target.anchor;
                return;
            case 2:
            case 3:
                holder.tallies[4] = target.level;
                holder.tallies[5] = target.cost;
                return;
            case 4:
                Actions.setRect(target.posX, target.anchor, target.level, target.cost, holder);
                return;
            case 5: {
                int[] values = holder.tallies;
                int flag = 0;
                if (target.enabled) {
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
        VmState playerState = (VmState) getPlayerSprite().cards.slots[6];
        VmState linkedChild = Actions.getLinkedChild(playerState);
        GameState overlay = (GameState) Actions.getItemAt(237, linkedChild);
        // The overlay is made visible and its frame applied only once, while it is not yet ready.
        if (!overlay.enabled) {
            setSelected2(true, overlay);
            Actions.applyFrame(overlay);
        }
        Animation frame;
        int frameIndex;
        if (fromState) {
            frame = (Animation) Actions.getItemAt(236, linkedChild);
            byte stateIndex = Actions.getByteAtTwo(playerState);
            frameIndex = ((int[]) playerState.slots[26])[stateIndex];
            ((int[]) vmState.slots[8])[index] = 1;
        } else {
            Animation randomFrame = (Animation) Actions.getItemAt(235, linkedChild);
            frame = randomFrame;
            // Random placement ignores the given x. y stays 0 when passed as 0 and otherwise
            // becomes a random negative offset.
            x = (short) Actions.randomRange(0, 320);
            if (y != 0) {
                y = (short) -Actions.randomRange(0, 240);
            }
            // The upper bound is one eighth of the frameWidth array length.
            frameIndex = Actions.randomRange(0, randomFrame.frames.length >> 3);
            ((int[]) vmState.slots[8])[index] = Actions.randomRange(1, 2);
        }
        ((int[]) vmState.slots[7])[index] = Actions.randomRange(0, 360);
        ((short[][]) vmState.slots[10])[index][0] = x;
        ((short[][]) vmState.slots[10])[index][1] = y;
        GameState gameObject = ((GameState[]) vmState.slots[4])[index];
        gameObject.layer = frame;
        // The object's own score frame is applied before updateFrame. The chosen frameIndex is set
        // only after the position, as the last step.
        Actions.setFrameIndex(gameObject.stage, gameObject);
        Actions.updateFrame(((GameState[]) vmState.slots[4])[index]);
        short[] position = ((short[][]) vmState.slots[10])[index];
        Actions.setPosition(position[0], position[1], ((GameState[]) vmState.slots[4])[index]);
        Actions.setFrameIndex(frameIndex, ((GameState[]) vmState.slots[4])[index]);
    }

    public static void layoutNode(GameState gameObject, int selectedIndex) {
        GameState viewport = Actions.getAncestor(0, gameObject);
        GameState arrowLayer = Actions.getAncestor(1, gameObject);
        GameState sibling = getChildSprite(0, gameObject);
        GameState leftArrow = Actions.getAncestor(0, arrowLayer);
        GameState rightArrow = Actions.getAncestor(1, arrowLayer);
        short nodeWidth = gameObject.level;
        short nodeHeight = gameObject.cost;
        short siblingHeight = sibling.cost;
        short siblingPosX = sibling.anchor;
        short arrowWidth = leftArrow.level;
        short arrowHeight = leftArrow.cost;
        // The cell width is the node width minus one arrow on each side. For example, nodeWidth 200
        // and arrowWidth 16 give 168.
        int cellSize = nodeWidth - 2 * arrowWidth;
        // Centres the arrows vertically on the first child's row.
        int arrowOffset = siblingPosX + (siblingHeight - arrowHeight) / 2;
        Actions.setPosition(arrowWidth, siblingPosX, viewport);
        Actions.setOffset((short) cellSize, siblingHeight, viewport);
        gameObject.previous = rightArrow;
        gameObject.target = leftArrow;
        gameObject.source = viewport;
        Actions.setOffset(nodeWidth, nodeHeight, arrowLayer);
        Actions.setPosition((short) 0, (short) 0, arrowLayer);
        Actions.setPosition((short) 0, (short) arrowOffset, leftArrow);
        Actions.setPosition((short) (nodeWidth - arrowWidth), (short) arrowOffset, rightArrow);
        int childCount = gameObject.round;
        int offset = 0;
        // Children are laid out left to right, cellSize apart, and attached to the viewport.
        // Labels are centred vertically inside each child.
        for (int n = 0; n < childCount; n++) {
            GameState child = getChildSprite(n, gameObject);
            Actions.setOffset((short) cellSize, siblingHeight, child);
            Actions.setPosition((short) offset, siblingPosX, child);
            Actions.setParent(viewport, child);
            GameState label = Actions.getAncestor(0, child);
            Actions.setOffset((short) cellSize, label.cost, label);
            Actions.setPosition(label.posX, (short) ((siblingHeight - label.cost) / 2), label);
            offset += cellSize;
        }
        // Layout is refreshed before the sprite bits change.
        Actions.updateLayout(gameObject);
        setSpriteBits(selectedIndex, false, gameObject);
    }

    public static void refreshState(boolean visible, VmState vmState) {
        VmState playerState = (VmState) getPlayerSprite().cards.slots[6];
        VmState linkedChild = Actions.getLinkedChild(playerState);
        // A non-zero short 1 on the player state always hides the selection.
        if (getShortAt(1, playerState) != 0) {
            visible = false;
        }
        GameState selection = (GameState) Actions.getItemAt(9, linkedChild);
        int frameIndex = selection.stage;
        VmState currentState = (VmState) getPlayerSprite().cards.slots[6];
        byte stage = getSlot4Byte(currentState);
        VmState board = getTarget(currentState).records;
        VmState unit = Actions.getSlotAt(Actions.getIndexX(currentState), board);
        VmState board2 = getTarget(currentState).records;
        int hintMode;
        if (Actions.getIntAt(3, board2) <= 1 && Actions.hasTrack(unit) && Actions.getGroupAt(currentState).state == 0) {
            if (Actions.isSameTrack(unit)) {
                if (stage != 4 && (stage != 21 || Actions.anyFlagMismatch(unit) && getValue33(unit) >= 2)
                        && (stage != 36 || getSlot2Value(currentState) != -1 || hasMatchingItem(unit) && getValue33(unit) >= 2)) {
                    hintMode = 0;
                } else {
                    hintMode = 1;
                }
            } else if (getShortAt(1, board2) == 0 && stage != 23) {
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
        VmState playerState = (VmState) getPlayerSprite().cards.slots[6];
        if (Actions.getGroupAt(playerState).state != 0) {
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
            setEnabledFlag(false, step, step, vmState);
            handled = true;
        } else if (key == 9 || key == 1) {
            setEnabledFlag(false, 0, step, vmState);
            handled = true;
        } else if (key == 10) {
            setEnabledFlag(false, -step, step, vmState);
            handled = true;
        } else if (key == 11 || key == 3) {
            setEnabledFlag(false, step, 0, vmState);
            handled = true;
        } else if (key == 13 || key == 4) {
            setEnabledFlag(false, -step, 0, vmState);
            handled = true;
        } else if (key == 14) {
            setEnabledFlag(false, step, -step, vmState);
            handled = true;
        } else if (key == 15 || key == 2) {
            setEnabledFlag(false, 0, -step, vmState);
            handled = true;
        } else if (key == 16) {
            setEnabledFlag(false, -step, -step, vmState);
            handled = true;
        } else if (key == 20 || (key == 5 && ((VmState) vmState.slots[12]) != null)) {
            Actions.setIntAt(14, 20000, getTarget(playerState).panel);
            // An int 9 value of 3 is turned into -1 rather than starting a new action. A new
            // action starts only from 0.
            if (Actions.getIntAt(9, vmState) == 3) {
                Actions.setIntAt(9, -1, vmState);
            } else if (Actions.getIntAt(9, vmState) == 0) {
                Actions.setTrack(Actions.getIndexX(playerState), vmState);
            }
            handled = true;
        } else if (key == 18 && Actions.getGroupAt(playerState).state == 0) {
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
                byte stage = getSlot4Byte((VmState) getPlayerSprite().cards.slots[6]);
                if (stage == 37 || stage == 25) {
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
            VmState playerState = (VmState) getPlayerSprite().cards.slots[6];
            byte stage = getSlot4Byte(playerState);
            if (Actions.getGroupAt(playerState).state != 0) {
                return false;
            }
            switch (stage) {
                case 4:
                case 6:
                case 12:
                case 21:
                case 36:
                    // Direction keys only increase the count here and never dispatch. With
                    // stage 12, the accept keys dispatch once the count exceeds 1.
                    if (key == 8 || key == 9 || key == 1 || key == 10 || key == 11 || key == 3 || key == 13 || key == 4 || key == 14 || key == 15 || key == 2 || key == 16) {
                        Actions.setIntAt(3, Actions.getIntAt(3, vmState) + 1, vmState);
                        break;
                    }
                    if (stage == 12 && (key == 20 || key == 5 || key == 12)) {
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
        GameState player = getPlayerSprite();
        // Some stats are written twice, first 0 and then their final value. Keep this order.
        switch (getIntAt(0, vmState)) {
            case 1:
                Actions.setCoord(20, 0, player);
                Actions.setCoord(11, 3, player);
                Actions.setCoord(12, 20, player);
                Actions.setCoord(13, 4, player);
                Actions.setCoord(15, 2, player);
                Actions.setCoord(9, 1, player);
                Actions.setCoord(6, 0, player);
                Actions.setCoord(22, 0, player);
                Actions.setCoord(23, 0, player);
                Actions.setCoord(22, 6, player);
                Actions.setCoord(23, 6, player);
                break;
            case 2:
                Actions.setCoord(11, 0, player);
                Actions.setCoord(12, 0, player);
                Actions.setCoord(13, 0, player);
                Actions.setCoord(15, 0, player);
                Actions.setCoord(11, 3, player);
                Actions.setCoord(12, 5, player);
                Actions.setCoord(13, 4, player);
                Actions.setCoord(15, 2, player);
                Actions.setCoord(9, 1, player);
                Actions.setCoord(20, 5, player);
                Actions.setCoord(27, 0, player);
                Actions.setCoord(6, 0, player);
                Actions.setCoord(22, 0, player);
                Actions.setCoord(23, 0, player);
                Actions.setCoord(6, 27, player);
                Actions.setCoord(22, 27, player);
                Actions.setCoord(23, 27, player);
                break;
            case 3:
                Actions.setCoord(20, 5, player);
                Actions.setCoord(6, 0, player);
                Actions.setCoord(22, 0, player);
                Actions.setCoord(23, 0, player);
                Actions.setCoord(22, 6, player);
                Actions.setCoord(23, 6, player);
                Actions.setCoord(27, 5, player);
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
                int sourceLength = Actions.lengthOfZeroTerminated(source.shorts);
                int separatorLength = Actions.lengthOfZeroTerminated(((Buffer) vmState.slots[1]).shorts);
                boolean first = true;
                // Skips leading separators. When state is 0, any run of them is skipped. Otherwise
                // a second separator in a row already counts as content.
                for (; offset < sourceLength && !found; offset += separatorLength) {
                    if (matchesAt(source.shorts, offset, separatorLength, vmState)) {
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
                while (Actions.lengthOfZeroTerminated(trimmed.shorts) > 0 && trimmed.shorts[0] == 32) {
                    removeChars(0, 1, trimmed);
                }
                for (int end = Actions.lengthOfZeroTerminated(trimmed.shorts) - 1; end >= 0 && trimmed.shorts[end] == 32; end = Actions.lengthOfZeroTerminated(trimmed.shorts) - 1) {
                    removeChars(end, 1, trimmed);
                }
                lines[lineCount++] = new Buffer(trimmed, 0);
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
                if (limit != 0 && !((GameState) activeUnit.slots[3]).locked) {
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
                    Actions.closeStream(current);
                } else {
                    closePlayer(current);
                }
            }
        }
        vmState.slots[1] = slot;
        if (((Slot) vmState.slots[1]) != null) {
            VmState body = slot.bodyRegion;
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
        VmState playerState = (VmState) getPlayerSprite().cards.slots[6];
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
            propagateFocus(false, vmState);
            setSelected2(true, (GameState) vmState.slots[5]);
            setSelected2(true, (GameState) vmState.slots[6]);
        }
        VmState currentState = (VmState) getPlayerSprite().cards.slots[6];
        byte stateIndex = Actions.getByteAtTwo(currentState);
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
        VmState playerState = (VmState) getPlayerSprite().cards.slots[6];
        short x;
        short y;
        if (hasCounter(playerState)) {
            byte stage = getSlot4Byte(playerState);
            if (vmState.baseIndex != 0) {
                x = (short) (getShortAt(5, vmState) - getShortAt(20, vmState) / 2 - getShortAt(17, vmState));
            } else if (stage == 44) {
                x = (short) (getShortAt(5, vmState) - ((GameState) vmState.slots[6]).level / 2);
            } else {
                x = (short) (((GameState) vmState.slots[6]).level / 2 - getShortAt(5, vmState));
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

    public static void propagateRef(VmState vmState) {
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
                            GameState item = (GameState) Actions.getItemAt(-1, (VmState) vmState.slots[5]);
                            vmState.slots[9] = item;
                            return;
                        }
                        Actions.initObjects(vmState);
                        if (((VmState) vmState.slots[8]) != null) {
                            propagateRef((VmState) vmState.slots[8]);
                        }
                        GameState item = (GameState) Actions.getItemAt(-1, (VmState) vmState.slots[5]);
                        vmState.slots[9] = item;
                        return;
                    }
                    Actions.initObjects(vmState);
                    if (((VmState) vmState.slots[8]) != null) {
                        propagateRef((VmState) vmState.slots[8]);
                    }
                    return;
                }
                GameState item = (GameState) Actions.getItemAt(0, (VmState) ((VmState) vmState.slots[1]).slots[1]);
                vmState.slots[0] = item;
                return;
            }
            Actions.initObjects(vmState);
            return;
        }
        Actions.initObjects(vmState);
    }

    public static void layoutColumn(GameState gameObject, int gap) {
        GameState viewport = Actions.getAncestor(0, gameObject);
        GameState arrowLayer = Actions.getAncestor(1, gameObject);
        GameState leftArrow = Actions.getAncestor(0, arrowLayer);
        GameState rightArrow = Actions.getAncestor(1, arrowLayer);
        short nodeWidth = gameObject.level;
        short nodeHeight = gameObject.cost;
        int visibleHeight = nodeHeight;
        short arrowsHeight = arrowLayer.cost;
        gameObject.previous = rightArrow;
        gameObject.target = leftArrow;
        gameObject.source = viewport;
        int childCount = gameObject.round;
        short childHeight = getChildSprite(0, gameObject).cost;
        // When all rows plus the gaps between them are taller than the node, the visible height is
        // cut to whole rows that fit above the arrows. For example, childHeight 20, gap 4, nodeHeight
        // 100 and arrowsHeight 16 with 5 children needs 116. rowStep is 24, and 84 / 24 * 24 = 72
        // shows three rows.
        if (childCount * childHeight + (childCount - 1) * gap > nodeHeight) {
            int rowStep = childHeight + gap;
            visibleHeight = (nodeHeight - arrowsHeight) / rowStep * rowStep;
            Actions.setPosition(arrowLayer.posX, (short) (nodeHeight - arrowsHeight), arrowLayer);
        }
        Actions.setOffset(nodeWidth, (short) visibleHeight, viewport);
        int offset = 0;
        for (int n = 0; n < childCount; n++) {
            GameState child = getChildSprite(n, gameObject);
            Actions.setPosition((short) 0, (short) offset, child);
            Actions.setParent(viewport, child);
            offset += childHeight + gap;
        }
        Actions.updateLayout(gameObject);
    }

    public static void applyAction(GameState gameObject) {
        VmState vmState = gameObject.records;
        int index = Actions.getIndexX((VmState) getPlayerSprite().cards.slots[6]);
        Buffer textField = getTextField(((VmState[]) vmState.slots[14])[index]);
        VmState playerState = (VmState) getPlayerSprite().cards.slots[6];
        byte messageState = Actions.getByteAtSix(playerState);
        // For these messageState values and for 15, nothing happens.
        if (messageState != 1 && messageState != 2 && messageState != 4 && messageState != 16 && messageState != 5 && messageState != 14) {
            if (messageState == 15) {
                return;
            }
            if (Actions.getGroupAt(playerState).state != 0) {
                return;
            }
            VmState linkedChild = Actions.getLinkedChild(playerState);
            GameState selection = (GameState) Actions.getItemAt(196, linkedChild);
            setSelected2(false, (GameState) Actions.getItemAt(195, linkedChild));
            // The text field is applied only when it exists and int 9 of the camera is not
            // positive. The item at 195 is hidden regardless.
            if (textField != null && Actions.getIntAt(9, getTarget(playerState).records) <= 0) {
                Actions.setFrameData(textField, selection);
            }
        }
    }

    public static int[] intTable;

    public static boolean checkSets(boolean tradeIn, VmState state)
    {
        boolean hasSet,removeSet;
        int count1;
        int count3;
        int wildCount;
        int count2;
        int owned;

        byte index = (byte) getShortAt(2, state);
        owned = ((int[]) state.slots[22])[index];
        count1 = countMatches((short) 1, state);
        count3 = countMatches((short) 3, state);
        count2 = countMatches((short) 2, state);
        wildCount = countMatches((short) 4, state);
        hasSet = false; removeSet = tradeIn;

        /* Three of a kind, one of each, or a wildcard */
        if(count1 >= 3) {
            if(removeSet) {
                Actions.removeSlot((short) 1, state);
                Actions.removeSlot((short) 1, state);
                Actions.removeSlot((short) 1, state);
                Actions.setupLevel(state);
            }
            hasSet = true;
        } else if(count3 >= 3) {
            if(removeSet) {
                Actions.removeSlot((short) 3, state);
                Actions.removeSlot((short) 3, state);
                Actions.removeSlot((short) 3, state);
                Actions.setupLevel(state);
            }
            hasSet = true;
        } else if(count2 >= 3) {
            if(removeSet) {
                Actions.removeSlot((short) 2, state);
                Actions.removeSlot((short) 2, state);
                Actions.removeSlot((short) 2, state);
                Actions.setupLevel(state);
            }
            hasSet = true;
        } else if(count1 > 0 && count3 > 0 && count2 > 0) {
            if(removeSet) {
                Actions.removeSlot((short) 1, state);
                Actions.removeSlot((short) 3, state);
                Actions.removeSlot((short) 2, state);
                Actions.setupLevel(state);
            }
            hasSet = true;
        } else if(wildCount > 0 && owned > 2) {
            if(removeSet) {
                Actions.removeSlot((short) 4, state);
                Actions.removeSlot((short) 0, state);
                Actions.removeSlot((short) 0, state);
                Actions.setupLevel(state);
            }
            hasSet = true;
        }

        return hasSet;
    }

    /** Tells a node and its subtree that it was linked into or out of a tree, but only when that
     * tree hangs below the root sprite. */
    public static void propagateFocus(boolean focus, GameState object) {
        GameState worker = object;

        // only nodes that hang below the root sprite take the focus change
        while (true) {
            GameState current = worker;
            worker = current.parent;
            if (worker == null) {
                if (current == getPlayerSprite()) {
                    if (object.enabled) {
                        getPlayerSprite().dirty = true;
                    }

                    Actions.applyToTree(focus, object);
                }
                break;
            }
        }
    }

    public static void propagateFocus(boolean highlighted, VmState state) {
        VmState board = (VmState) getPlayerSprite().cards.slots[6];
        if (getShortAt(1, board) != 0) {
            return;
        }
        VmState resources = getLinkedState(board);

        int index;
        index = getIntAt(1, state);
        index = ((int[]) board.slots[31])[index];
        if (index < 0) {
            return;
        }

        byte[] imageData;
        if (highlighted) {
            imageData = (byte[])Actions.getItemAt(371 + ((int[]) board.slots[26])[index], resources);
        } else {
            imageData = (byte[])Actions.getItemAt(377 + ((int[]) board.slots[26])[index], resources);
        }
        ((GameState) state.slots[4]).view.setData(imageData);
        ((GameState) state.slots[3]).view.setData(imageData);
    }

    public static void resolveTurn(VmState unit) {
        VmState board = getPlayerSprite().cards;
        board = (VmState) board.slots[5];
        short stamp = Actions.readShortField(unit);

        int nodeId, status;

        /* Decrement the counter kept in the low 14 bits */
        status = getIntAt(1, unit);
        status = computeOffset(status, -1, 16383, 0);
        Actions.setIntAtZero(1, status, unit);

        /* Release when the counter ran out */
        nodeId = getIntAt(1, unit);
        status = Actions.extractBits(nodeId, 16383, 0);
        nodeId = getLengthField(unit);

        if(status == 0 && !Actions.isAboveThreshold(nodeId, board)) {
            releaseChild(unit);
        }

        int release;
        if(status != 0 || !Actions.isAboveThreshold(nodeId, board)) {
            release = 0;
        } else if(((getIntAt(1, unit) & 16384) == 0) || stamp == getPlayerLevel()) {
            release = 0;
        } else {
            release = 1;
        }

        if(release != 0) {
            releaseChild(unit);
        }

        int [] children = new int[5];
        VmState child;

        int count = getSubstateList(nodeId, children, board);
        for(int i=0; i<count; i++) {
            child = getChildByBits(children[i], board);
            resolveTurn(child);
        }
    }

    public static void encodeRecord(VmState state, ImageTile tile) {
        int length = Actions.readInt(state);
        int remaining = length;
        byte[] data;

        int offset;
        short paletteCount = Actions.readShortValue(state);
        short extraLength = Actions.readShortValue(state);
        int paletteSize, size = 33;

        boolean success = hasHandle(state);

        paletteSize = paletteCount * 3;
        if(paletteCount > 0) {
            paletteSize += 12;
            size = 33 + paletteSize;
        }
        if(extraLength > 0) {
            size += extraLength + 12;
            remaining = length - (extraLength + 4);
        }
        data = new byte[size + (4 + remaining - 21 + 10 + 4)];
        offset = Actions.writeStringBE("", data, 0);
        offset = Actions.copyBytesAt(state, 17, data, offset);

        offset = offset + paletteSize;
        if(extraLength > 0) {
            data[offset++] = 0;
            data[offset++] = 0;
            data[offset++] = (byte) (extraLength >>> 8);
            data[offset++] = (byte) (extraLength & 0xff);
            offset = Actions.writeStringBE("", data, offset);
            offset = Actions.copyBytesAt(state, extraLength + 4, data, offset);
        }

        offset = Actions.copyBytesAt(state, 4, data, offset);
        offset = Actions.writeStringBE("", data, offset);
        offset = Actions.copyBytesAt(state, remaining - 21, data, offset);
        Actions.writeStringBE("", data, offset);

        Actions.loadImageFromBytes(data, (byte[]) Actions.readValue((byte) 33, false, false, state), tile);

        if(!success) {
            data = null;
        }
        tile.data = data;
    }

    public static void resetScreen(VmState state) {
        if(((getIntAt(0, state) & 2) != 0) == false) {
            return;
        }

        GameState obj = getPlayerSprite();
        VmState player = (VmState) obj.cards.slots[5];

        setFlagValueMask(98307, player);
        setFlagValueMask(-2146336742, player);
        setFlagValueMask(32769, player);

        VmState handler = (VmState) obj.cards.slots[11];
        int flags;
        VmState owner, pending;

        Actions.clearHandle(handler);

        reset(handler);
        owner = (VmState) handler.slots[1];
        pending = (VmState) owner.slots[2];

        if(pending != null) {
            resolveTurn(pending);
            owner.slots[2] = null;
        }

        setFlagValueMask(163845, player);

        flags = getIntAt(0, state);
        flags &= -3;
        Actions.setIntAtZero(0, flags, state);
    }

    private static void applyOffset(short dx, short dy, VmState state) {
        if((dx == 0 && dy == 0) != false) {
            return;
        }

        int count = Actions.getIntAt(9, state);

        if(count <= 0) {
            for(int i = 0; i < 42; i++) {
                if(((VmState[])state.slots[14])[i] != null) {
                    Actions.setOffset(dx, dy, false, ((VmState[])state.slots[14])[i]);
                }
            }
            for(int i = 0; i < 6; i++) {
                Actions.moveBy(dx, dy, ((GameState[]) state.slots[9])[i]);
            }
            for(int i =0; i < 12; i++) {
                if(((GameState[]) state.slots[11])[i] != null) {
                    Actions.moveBy(dx, dy, ((GameState[]) state.slots[11])[i]);
                }
            }

        } else {
            for(int i = 0; i < 42; i++) {
                if(((VmState[])state.slots[14])[i] != null) {
                    Actions.setOffset(dx, dy, true, ((VmState[])state.slots[14])[i]);
                }
            }
            for(int i = 0; i < Actions.getIntAt(10, state); i++) {
                Actions.moveBy(dx, dy, ((GameState[])state.slots[10])[i]);
            }
        }
    }

    public static boolean updateGroup(VmState state) {
        VmState member;
        int id = Actions.getIntAt(14, state);
        int mask;
        GameState obj = (GameState) state.slots[12];
        VmState group = obj.records;
        member = null;

        for(int i = 0; i < Actions.getIntAt(10, group); i++) {
            member = ((VmState[])group.slots[2]) [i];
            if(Actions.containsValue(id, member) != false) {
                break;
            }
        }

        mask = Actions.getIntAt(13, state);

        int allMatch, childId;
        allMatch = 1;
        VmState child;

        for(int i = 0; i < getIntAt(2, member); i++) {
            childId = ((int[]) member.slots[3])[i];
            if(childId != id) {
                child = Actions.getSlotAt(childId, (VmState) member.slots[1]);
                if(matchesTag(mask, child) == false) {
                    allMatch = 0;
                }
            }
        }

        if(allMatch != 0) {
            Actions.setIntAt(11, getLengthField(member), state);
            return true;
        }
        return false;
    }

    private static Buffer findLongestMatch(VmState state) {
        Buffer buff;
        short [] text = ((Buffer) state.slots[2]).shorts;

        int start, next, pos, repeat, delimiterLength, textLength;
        delimiterLength = Actions.lengthOfZeroTerminated(((Buffer) state.slots[1]).shorts);
        textLength = Actions.lengthOfZeroTerminated(((Buffer) state.slots[2]).shorts);
        pos = getIntAt(0, state);
        pos -= 1;
        repeat = 1;

        while(pos < textLength) {
            pos += 1;
            if(matchesAt(text, pos, delimiterLength, state) == false) {
                continue;
            }
            start = getIntAt(0, state);

            if(start != pos || repeat == 0) {
                break;
            }

            repeat = (state.state == 0) ? 1 : 0;

            next = getIntAt(0, state);
            Actions.setIntAtZero(0, next + delimiterLength, state);
            pos += delimiterLength - 1;
        }

        start = getIntAt(0, state);
        next = pos - start;
        buff = new Buffer(((Buffer)state.slots[2]), start, next, 0);
        Actions.setIntAtZero(0, pos, state);
        return buff;
    }

    public static void loadMediaData(VmState state, Slot slot)
    {
        int kind;
        String mime;

        kind = Actions.readInt(state);
        switch (kind) {
            case '\000': {
                mime = "audio/x-wav";
                break;
            }
            case '\001': {
                mime = "audio/midi";
                break;
            }
            case '\002': {
                mime = "Undefined";
                break;
            }
            case '\003': {
                mime = "";
                break;
            }
            case '\004': {
                mime = "audio/aac";
                break;
            }
            case '\005': {
                mime = "audio/x-tone-seq";
                break;
            }
            case '\006': {
                mime = "application/x-smaf";
                break;
            }
            case '\007': {
                mime = "text/x-imelody";
                break;
            }
            case '\010': {
                mime = "audio/mpeg";
                break;
            }
            case '\t': {
                mime = "Undefined";
                break;
            }
            case '\n': {
                mime = "audio/amr";
                break;
            }
            case 11: {
                mime = "Undefined";
                break;
            }
            case '\f': {
                mime = "Undefined";
                break;
            }
            default: {
                mime = "Undefined";
                break;
            }
        }

        slot.bodyRegion = new VmState(63);
        VmState media = slot.bodyRegion;
        media.slots[1] = mime;
        media = slot.bodyRegion;
        kind = Actions.readInt(state);
        media.slots[0] = Actions.createBuffer(kind, state);
    }

    public static void renderRange(Tile target, Buffer buff, short posX, short posY, int start, int len, Slot slot)
    {
        VmState font = slot.headRegion;
        Animation frame = slot.frame;
        int remaining = len;
        int pos = start;
        boolean first;

        if(len == 0) {
            return;
        } else if(len < 0) {
            remaining = Actions.lengthOfZeroTerminated(buff.shorts) - start;
        }

        first = true;
        do {
            short glyph = Actions.normalizeChar(buff.shorts[pos++], font);

            if(glyph != 0) {
                int index = binarySearchId(glyph, font);

                if(index != 65535) {
                    short x = posX;
                    short[] metrics = frame.frames;

                    int metricsOffset = index << 3;
                    short width = metrics[metricsOffset+6];
                    short bearing = metrics[metricsOffset+4];

                    if(first) {
                        x = (short) (posX - bearing);
                    }
                    Actions.drawFrame(index, target, x, posY, width, metrics[metricsOffset+7], false, false, false, false, frame);
                    posX = (short) (x + width + bearing);
                    first = false;
                }
            }
        } while(--remaining != 0);
    }


    /** Raw read of a single byte. */
    public static byte readByte(VmState state) {
        int val;
        VmState src;

        switch(state.flags) {
        case 105:
            src = (VmState) state.slots[2];
            return readByte(src);
        case 71:
            // Move on to the next chunk once the current one is used up
            if(getIntAt(2, state) >= getIntAt(4, state)) {
                Actions.closeStream(state);
                val = getIntAt(0, state) + 1;
                Actions.setIntAtZero(0, val, state);

                openResource(getIntAt(0, state), state);
            }
            byte[] readBuffer = (byte[]) state.slots[1];
            int retSize = 1;

            do {
                try {
                    int retVal = ((InputStream)state.slots[3]).read(readBuffer, 0, retSize);
                    if(retVal >= retSize) {
                        break;
                    }

                    if(retVal < 0) {
                        throw new IOException();
                    }
                } catch(Exception e) {
                    break;
                }
            } while(true);

            val = getIntAt(2, state) + 1;
            Actions.setIntAtZero(2, val, state);

            return (byte) readBuffer[0];
        default:
            val = getIntAt(1, state);
            byte[] temp = (byte[]) state.slots[1];

            Actions.setIntAtZero(1, val + 1, state);
            return temp[val];
        }
    }

    public static void loadSettings(VmState state) {
        Actions.flushPending(state);

        VmState resources = (VmState) state.slots[5];
        GameState first;
        GameState second;
        int value;
        Buffer text;

        first = (GameState) Actions.getItemAt(6, resources);
        second = (GameState) Actions.getItemAt(7, resources);
        value = getIntAt(10, state);
        value = (byte) value;
        first.score = (short) value;
        value = getIntAt(8, state);
        value = (byte) value;
        second.score = (short)value;

        value = getIntAt(7, state);
        setSpriteBits(value, false, (GameState) state.slots[9]);

        Actions.getItemAt(5, resources);
        Actions.getItemAt(4, resources);
        value = getIntAt(9, state);
        text = (Buffer) Actions.getItemAt(value, resources);
        Actions.layoutChildren((GameState) Actions.getItemAt(4, resources), text);
    }

    public static void initComponent(VmState state, GameState object) {
        object.above = (GameState) Actions.readValue((byte) -1, true, false, state);
        object.stage = Actions.readInt(state);
        boolean flag = hasHandle(state);
        boolean equals = object.state == 0;
        if (flag != equals) {
            object.state = flag ? (byte) 0 : (byte) 1;
            object.phase = 0;
        }
    }

    public static void readGroup(VmState script, GameState obj) {
        Actions.readNode(script, obj);
        obj.previous = (GameState) Actions.readValue((byte) 97, true, false, script);
        obj.target = (GameState) Actions.readValue((byte) 97, true, false, script);
        obj.source = (GameState) Actions.readValue((byte) 68, true, false, script);
        obj.finished = hasHandle(script);
        obj.paused = hasHandle(script);
        obj.round = Actions.readInt(script);
        obj.delay = Actions.readInt(script);
        obj.children = new GameState[obj.delay];
        for(int i = 0; i < obj.round; i++) {
            obj.children[i] = (GameState) Actions.readValue((byte) -58, true, false, script);
        }
        Actions.updateLayout(obj);
    }

    /** Increments the node's counter and stores the current stamp in its upper bits,
     visiting the linked nodes first and releasing them when the stamp changed. */
    public static void updateNode(int nodeId, VmState obj) {
        int slot, entry, value;
        int linked;
        short language;
        int [] list = new int[5];
        int count;
        boolean touched = false;

        slot = Actions.extractBits(nodeId, 32767, 0);
        entry = ((int[]) obj.slots[2])[slot];

        language = getPlayerLevel();
        if(Actions.isAboveThreshold(nodeId, obj) != false) {
            value = mergeBits(0, language, 16711680, 16);
            value = mergeBits(value, 0, -16777216, 24);

            if(value != (entry & -65536)) {
                touched = true;
            }
        }

        count = getSubstateList(nodeId, list, obj);

        for(int i = 0; i < count; i++) {
            linked = list[i];
            updateNode(linked, obj);
        }

        if(touched != false) {
            count = getSubstateList(nodeId, list, obj);
            for(int i = 0; i < count; i++) {
                linked = list[i];
                setFlagValueMask(linked, obj);
            }
        }

        value = computeOffset(entry, 1, 65535, 0);
        entry = mergeBits(value, language, 16711680, 16);
        entry = mergeBits(entry, 0, -16777216, 24);

        ((int[])obj.slots[2])[slot] = entry;
    }

    public static void refreshLayer(GameState obj) {
        GameState content;
        boolean changed = false;

        if(obj.previous == null) {
            return;
        }

        if(obj.round > 0) {
            short [] bounds = new short[2];
            content = obj.source;
            Actions.computeOffset(bounds, Actions.findFirstActiveChild(obj), false, content);
            boolean startX = (bounds[0] == 0);
            boolean startY = (bounds[1] == 0);

            content = obj.source;
            Actions.computeOffset(bounds, Actions.findActiveChild(obj), true, content);

            boolean endX = (bounds[0] == 0);
            boolean endY = (bounds[1] == 0);

            if(startX != false && startY != false && endX != false && endY != false) {
                changed = false;
            } else {
                changed = true;
            }
        }
        setSelected2(changed, obj.previous);
        setSelected2(changed, obj.target);
    }

    public static void refreshAll(VmState state)
    {
        GameState obj = getPlayerSprite();
        VmState vs = obj.cards;
        vs = (VmState) vs.slots[6];

        int matches;

        for(int i = 0; i < Actions.getIntAt(10, state); i++) {
            setSelected2(false, ((GameState[])state.slots[10])[i]);
        }

        for(int i = 0; i < 6; i++) {
            matches = 0;

            for(int k = 0; k < Actions.getIntAt(10, state); k++) {
                VmState member = ((VmState[]) state.slots[2])[k];

                if(Actions.containsValue(i, member)) {
                    matches += 1;

                    setSelected2(true, ((GameState[])state.slots[10])[k]);
                }
            }

            ((int[]) vs.slots[23])[i] = matches;
        }
    }

    /** Sets the visibility flag and marks the screen for repainting. */
    public static void setSelected2(boolean visible, GameState obj) {
        if(obj.enabled == visible) { return; }

        if(obj.enabled == true) {
            getPlayerSprite().dirty = true;
        }

        obj.enabled = visible;
        boolean isKind8, shown;

        isKind8 = (obj.mode == 8);
        shown = (obj.enabled);

        if(isKind8 != false && shown != false && obj.finished != false && shown != false) {
            getPlayerSprite().dirty = true;
        }

        shown = (obj.enabled);
        if(shown != false) {
            getPlayerSprite().dirty = true;
        }
    }

    public static void refreshItems(boolean force, VmState state)
    {
        VmState board = getPlayerSprite().cards;

        board = (VmState) board.slots[6];

        int owner, itemId;
        VmState item;

        for(int i = 0; i < getIntAt(0, state); i++) {
            itemId = ((int[])state.slots[7])[i];

            if(itemId != -1) {
                item = Actions.getSlotAt(itemId, (VmState)state.slots[1]);
            } else {
                continue;
            }

            if(item != null) {
                owner = ((int[]) board.slots[31])[itemId];
            } else {
                continue;
            }
            int current = Actions.getByteAtTwo(board);

            if(current != owner) {
                item = Actions.getSlotAt(itemId, (VmState)state.slots[1]);
                setMarkFlag(force, true, item);
            }
        }
    }


    public static void applyStyle(VmState state) {
        int value;

        value = getShortAt(2, state);

        if(value != 0) {
            value = getShortAt(3, state);
            int half = getShortAt(14, state);

            short shiftOthers;
            int shiftListed = 0;

            if(value < half / 2) {
                shiftOthers = (short) getShortAt(21, state);
            } else {
                shiftListed = 0;
                value = getShortAt(21, state);
                shiftOthers = 0;
                shiftListed = (-value);
            }

            for(int i = 0; i < 42; i++) {
                int offset = shiftListed;

                if(i == 1 || i == 26 || i == 13 || i == 2 || i == 27 ||
                   i == 29 || i == 40|| i == 10 || i == 5 || i == 37 ||
                   i == 28 || i == 4 || i == 3  || i == 14 || i == 12||
                   i == 39 || i == 24) {
                } else {
                    offset = shiftOthers;
                }

                if(((VmState[])state.slots[14])[i] != null) {
                    Actions.setOffset((short) offset, (short) 0, false, ((VmState[])state.slots[14])[i]);
                }
            }

            setShortAt(2, (short) 0, state);
            Actions.setIntAt(0, 0, state);
        } else {
            return;
        }
    }

    public static void paintRect(Tile gc, short x, short y, short sx, short sy, short sw, short sh, boolean flipH, boolean flipV, Tile subject)
    {
        short left = (short) (x + subject.originX);
        short top = (short) (y + subject.originY);
        short clipLeft = left;
        short clipTop = top;
        short width = sw;
        short height = sh;

        if(!subject.visible) {
            short areaX = subject.minX;
            short areaY = subject.minY;
            int areaRight = areaX + subject.spanX;
            int right = left + sw;
            int areaBottom = areaY + subject.spanY;
            int bottom = top + sh;

            if(areaX > left) {
                clipLeft = areaX;
            }
            if(areaY > top) {
                clipTop = areaY;
            }
            if(areaRight < right) {
                right = areaRight;
            }
            if(areaBottom < bottom) {
                bottom = areaBottom;
            }

            width = (short) (right - clipLeft);
            height = (short) (bottom - clipTop);
        }

        if(width <= 0) {
            return;
        } else if(height <= 0) {
            return;
        }

        // bit 1 mirrors horizontally, bit 0 vertically
        int flag = 0;
        int srcX, srcY;
        if(flipH != false) {
            flag = 2;
            srcX = sx + (left + sw - (clipLeft + width));
        } else {
            srcX = sx + (clipLeft - left);
        }

        if(flipV != false) {
            flag |= 1;
            srcY = sy + (top + sh - (clipTop + height));
        } else {
            srcY = sy + (clipTop - top);
        }

        subject.drawImage(gc, clipLeft, clipTop, srcX, srcY, width, height, (byte) flag);
    }

    public static void setSelectedState(boolean reset, VmState vs) {
        VmState screen;
        GameState view;
        short value;
        screen = getPlayerSprite().cards;
        screen = Actions.getChildAt((VmState)screen.slots[6]);
        view = (GameState) Actions.getItemAt(13, screen);

        if(Actions.updateStates(false, true, vs)) {
            return;
        }

        if(reset) {
            Actions.setPosition((short)0, (short)0, view);
            return;
        }

        short scrollX = view.anchor;
        short scrollY = view.flags;

        if(scrollX == 0 && scrollY == 0) {
            Actions.setIntAt(12, 0, vs);
            return;
        }

        // Move both offsets 80 towards zero
        if(scrollX > 0) {
            value = (short) (scrollX - 80);
            if(value < 0) {
                value = 0;
            }
            scrollX = value;
        }

        if(scrollY > 0) {
            value = (short) (scrollY - 80);
            if(value < 0) {
                value = 0;
            }
            scrollY = value;
        }

        Actions.setPosition(scrollX, scrollY, view);
    }

    /**
     * Converts degrees to radians in fixed point; 205887 is pi with 16 fraction bits.
     * @param fractionBits number of fraction bits of the result
     * @param degrees angle in degrees
     */
    private static int computeScale(int fractionBits, int degrees) {
        int scaled180 = 180 << fractionBits;
        int pi;

        if(fractionBits == 16) {
            pi = 205887;
        } else if(fractionBits < 16) {
            pi = 205887 >> 16 - fractionBits;
        } else {
            pi = 205887 << fractionBits - 16;
        }

        return (int) (((long) degrees << fractionBits) / (int) (((long) scaled180 << fractionBits) / pi));
    }

    public static boolean openUrl(Buffer buffer, boolean launchOnExit, VmState script) {
        boolean retVal;

        buffer = lookupAppProperty(buffer);
        if(sameString(Actions.stringToChars("NULL"), buffer) != false ) {
            return false;
        }

        short[] text = buffer.shorts;

        if(text[0] == 0) {
            return false;
        }

        retVal = false;

        risk host = midlet;
        String url = toJavaString(buffer);
        Buffer launchKey = Actions.stringToChars("Browser-Launch-Enabled");
        launchKey = lookupAppProperty(launchKey);
        String launchEnabled = toJavaString(launchKey);

        try {
            if(launchEnabled != null && launchEnabled.equals("1") != false) {
                if(launchOnExit != false) {
                    host.loaded = true;
                    host.label = url;
                    Actions.exitApp(host);
                } else {
                    if(((MIDlet)host).platformRequest(url) != false) {
                        Actions.exitApp(host);
                    }
                }
                retVal = true;
            }
        } catch(Throwable e) {
            retVal = false;
        }
        return retVal;

    }

    public static void scrollPageDown(boolean reset, VmState state) {
        VmState obj;

        obj = getPlayerSprite().cards;
        obj = Actions.getChildAt((VmState) obj.slots[6]);
        GameState text = (GameState) Actions.getItemAt(6, obj);

        if(reset != false) {
            Actions.setPosition((short) 0, (short) 0, text);
            return;
        }

        short scrollX = text.anchor;
        short scrollY = text.flags;

        if(scrollX == 0 && scrollY == 0) {
            Actions.setIntAt(0x10, 0, state);
            return;
        }
        short nextScrollX, nextScrollY;

        if(scrollX > 0) {
            nextScrollX = (short) (scrollX - 80);
            if(nextScrollX < 0) {
                nextScrollX = 0;
            }
            scrollX = nextScrollX;
        }

        if(scrollY > 0) {
            nextScrollY = (short)(scrollY - 80);
            if(nextScrollY < 0) {
                nextScrollY = 0;
            }
            scrollY = nextScrollY;
        }

        Actions.setPosition((short) scrollX, (short) scrollY, text);
    }

    public static void releaseAll(VmState state)
    {
        VmState board = getPlayerSprite().cards;
        board = (VmState) board.slots[6];

        VmState menu = Actions.getLinkedChild(board);
        GameState panel;

        panel = (GameState) Actions.getItemAt(5, Actions.getChildAt(board));
        if(panel.enabled == false) {
            setSelected2(true, panel);
        }

        GameState first = (GameState) Actions.getItemAt(198, menu);
        GameState second = (GameState) Actions.getItemAt(197, menu);

        setSelected2(false, first);
        setSelected2(false, second);
    }

/**
 * Static helpers that read and write fields held in the slots arrays of VmState, GameState and
 * Buffer objects. Slot indexes and flag codes are used as they stand.
 */


  public static GameScreen canvas;

  public static int getValue33(VmState unit) {
    VmState stats = (VmState) getPlayerSprite().cards.slots[6];
    int index = getIntAt(1, unit);
    return ((int[]) stats.slots[33])[index];
  }

  public static short randomBetween(short minimum, short maximum) {
    short result;
    if (maximum == minimum) {
      result = minimum;
    } else {
      // Both bounds are inclusive; the +1 is what makes maximum reachable. For 3..5 this is 3 + r
      // % 3. Equal bounds return without drawing a random number.
      result = (short)(minimum + Actions.nextRandom(true) % (maximum - minimum + 1));
    }
    return result;
  }

  public static int getValue31(VmState unit) {
    VmState stats = (VmState) getPlayerSprite().cards.slots[6];
    int index = getIntAt(1, unit);
    return ((int[]) stats.slots[31])[index];
  }

  /**
   * The early return comes before acquireLock, so no unmatched decrementCounter runs.
   */
  public static void closePlayer(VmState state) {
    if (state.slots[2] == null) {
      return;
    }
    acquireLock();
    removeFromSlots(state, (VmState) Actions.getSharedBuffer().slots[0]);

    // A failing close is ignored, so the slot is still cleared and the counter still decremented.
    try {
      ((Player) state.slots[2]).close();
    } catch (Exception ex) {
    }

    state.slots[2] = null;
    Actions.decrementCounter();
  }

  public static boolean isBelowThreshold(int attackLevel, int defenseLevel, VmState state) {
    VmState other = (VmState) state.slots[11];
    // Multiplying before dividing keeps precision. A draw of 0 gives 30, 50 gives 15 and 99 gives
    // 1.
    int threshold = 30 - 30 * Actions.randomBelow(100) / 100;
    int score = computePercent(attackLevel, defenseLevel, other);
    return score < threshold;
  }

  public static int computeWidth(short value, boolean asc, boolean trim, Slot slot) {
    return Actions.lookupFrameValue(slot.frame, value, asc, trim, true, slot.headRegion);
  }

  private static int getDefaultSize() {
    return 4;
  }

  public static String toJavaString(Buffer buffer) {
    // Each short becomes one UTF-16 char. Conversion stops at the first zero.
    int length = Actions.lengthOfZeroTerminated(buffer.shorts);
    int index = 0;
    char[] out = new char[length];

    for(int i = 0; i < length; ++i) {
      out[i] = (char)buffer.shorts[index++];
    }

    return new String(out);
  }

  private static boolean containsValue(int item, int[] items, int length) {
    // The scan runs from the last element back to the first. A length of zero returns false.
    while(length-- > 0) {
      if(items[length] == item) {
        return true;
      }
    }

    return false;
  }

  public static GameState getChildSprite(int index, GameState parent) {
    return parent.children[index];
  }

  public static void restoreIntArray(int type, int[] src, int length, int offset, VmState target) {
    Actions.setIntAtZero(1, type, target);
    target.slots[1] = new int[length];
    Actions.setIntAtZero(0, length, target);
    Actions.setIntAtZero(2, offset, target);

    for(int i = 0; i < length; ++i) {
      ((int[]) target.slots[1])[i] = src[i];
    }

  }

  public static void initState(int type, int offset, VmState state) {
    Actions.setIntAtZero(1, offset, state);
    Actions.setIntAtZero(3, 0, state);
    Actions.setIntAtZero(0, type, state);
    Actions.setIntAtZero(2, 0, state);
    // Slots 6 and 7 each get a fresh VmState(82), replacing anything held before.
    VmState mini1 = new VmState(82);
    state.slots[7] = mini1;
    VmState mini2 = new VmState(82);
    state.slots[6] = mini2;
  }

  public static GameState[] createSprites(int count) {
    GameState[] result = new GameState[count];

    for(int i = 0; i < count; ++i) {
      result[i] = new GameState(0);
    }

    return result;
  }

  public static int countMatches(short test, VmState list) {
    byte row = (byte)getShortAt(2, list);
    int matches = 0;

    for(int j = 0; j < ((int[]) list.slots[22])[row]; ++j) {
      if(((int[][]) list.slots[36])[(byte)getShortAt(2, list)][j] == test) {
        ++matches;
      }
    }

    return matches;
  }

  public static Buffer getTextField(VmState state) {
    // Flags 12 and 106 keep their text in slot 2; all other types keep it in slot 3.
    switch(state.flags) {
      case 12:
      case 106:
        return (Buffer)state.slots[2];
      default:
        return (Buffer)state.slots[3];
    }
  }

  public static short getPlayerLevel() {
    VmState slot = (VmState) getPlayerSprite().cards.slots[10];
    return Actions.readShortField(slot);
  }

  public static int getIntValue(VmState state) {
    byte index = (byte)getShortAt(2, state);
    int result = ((int[]) state.slots[28])[index];
    return result;
  }

  public static VmState getLinkedState(VmState state) {
    VmState linked = (VmState) state.slots[18];
    return (VmState) linked.slots[1];
  }

  public static Buffer lookupAppProperty(Buffer key) {
    String string = toJavaString(key);
    String value = "NULL";

    try {
      // A missing unit slot throws a NullPointerException and a missing property returns null.
      // Both end as "NULL", which isValidName rejects.
      value = ((risk) activeUnit.slots[7]).getAppProperty(string);
    } catch (NullPointerException ex) {
    }

    if(value == null) {
      value = "NULL";
    }

    return Actions.stringToChars(value);
  }

  public static int getPlayerState(VmState state) {
    acquireLock();
    int result = 0;
    if(state.slots[2] != null) {
      // Without a player this returns 0, which equals Player.CLOSED.
      result = ((Player) state.slots[2]).getState();
    }

    Actions.decrementCounter();
    return result;
  }

  public static void copyShorts(short[] dest, short[] src, int dstOfs, int srcOfs, int length) {
    // The terminator is copied as well, and copying stops right after it. At most length shorts
    // are written.
    for(int i = 0; i < length; ++i) {
      dest[dstOfs + i] = src[srcOfs + i];
      if(src[srcOfs + i] == 0) {
        break;
      }
    }

  }

  public static VmState getChildAt(int index, VmState node) {
    VmState picked = ((VmState[]) node.slots[1])[index];
    Actions.seekStream(0, picked);
    return picked;
  }

  public static boolean hasActiveFlag(VmState target) {
    // Objects with flags 28 keep this flag in their state field, not in int 4.
    if(target.flags != 28) {
      return getIntAt(4, target) != 0;
    } else {
      return target.state != 0;
    }
  }

  public static boolean hasTransitions(VmState state) {
    return state.slots[0] == null && (Actions.hasValue(state) || state.slots[3] != null);
  }

  public static boolean hasFlagBits(int mask, VmState state) {
    return (getIntAt(3, state) & mask) != 0;
  }

  public static GameState getTarget(VmState state) {
    return state.flags != 101?(GameState)state.slots[2]:(GameState)state.slots[12];
  }

  public static void setMarkFlag(boolean flag, boolean update, VmState state)
  {
    state.step = (short)(flag ? 1 : 0);
    if ( !update )
      return;
    propagateFocus(flag, state);
  }

  // Starts a curve animation (kind 13) again: it joins the root's update list, and its next
  // update sends its first step to the node it drives.
  public static void setFlagValue(GameState anim)
  {
    addToList(anim, getPlayerSprite().sibling);
  }

  public static void setFlagValue(int value, VmState state)
  {
    Actions.setVisibleFlag(value != 0, state);
    ((GameState) state.slots[0]).score = (short)(byte)value;
  }

  public static void applyFlags(boolean refresh, boolean run, boolean current, boolean blend, VmState state) {
    refreshState(refresh, state);
    Actions.refreshSprites(run, state);
    Actions.refreshCurrent(current);
    Actions.applyBlend(blend, state);
  }

  public static void setSlot6Byte(byte value, VmState state) {
    setShortAt(6, value, state);
  }

  public static void setSlot5Byte(byte value, VmState state) {
    setShortAt(5, value, state);
  }

  public static void setSlot20(int value, VmState state) {
    Actions.setIntAt(20, value, state);
  }

  public static void setSlot8(int value, VmState state) {
    Actions.setIntAt(8, value, state);
  }

  public static void setSlot24(int value, VmState state) {
    Actions.setIntAt(24, value, state);
  }

  public static void setSlot2(int value, VmState state) {
    Actions.setIntAt(2, value, state);
  }

  public static boolean isGameKey(int key) {
    // Only the codes listed here count as game keys. Every other code returns false.
    if(key != -13 && key != 4 && key != -9 && key != -12 && key != 3 && key != -4 && key != -5 && key != -8 && key != -17 && key != -11 && key != -3 && key != -28 && key != 14 && key != -10 && key != -27 && key != -16 && key != -15 && key != 5 && key != 8 && key != 7 && key != 6 && key != 10 && key != 15 && key != -29) {
      return false;
    } else
      return true;
  }

  public static void updateSpriteState(GameState obj) {
    // Only kind 8 objects are updated, and only when depth differs from posY.
    if(obj.mode != 8) {
      return;
    } else
    if(obj.finished && obj.score != obj.level) {
      GameLogic.breakLines(obj);
    }
  }

  public static boolean applyStates(boolean flag, VmState state)
  {
    return Actions.updateStates(flag, false, state);
  }

  public static boolean isReady() {
    return getChild(2, (VmState) getPlayerSprite().cards.slots[3]).step != 0;
  }

  // Shows the marks of every cell of the view's board (its records).
  private static void updateMarks(GameState obj) {
    Actions.applyRecursive(true, obj.records);
  }

  public static int getOrderValue(VmState state) {
    return ((GameState) state.slots[0]).score;
  }

  public static boolean matchesAt(short[] data, int start, int length, VmState state) {
    short[] separator = ((Buffer)state.slots[1]).shorts;

    for(int index = 0; index < length; ++index) {
      if(data[index + start] != separator[index]) {
        return false;
      }
    }

    return true;
  }

  public static void allocateArrays(short type, int slotCount, int shortLength, int shortSlot, int intLength, int intSlot,
      int longLength, int longSlot, VmState target) {
    target.flags = (byte)type;
    // A zero slotCount keeps the existing slots array. A zero length leaves that slot untouched.
    if(slotCount != 0) {
      target.slots = new Object[slotCount];
    }

    if(shortLength != 0) {
      target.slots[shortSlot] = new short[shortLength];
    }

    if(intLength != 0) {
      target.slots[intSlot] = new int[intLength];
    }

    if(longLength != 0) {
      target.slots[longSlot] = new long[longLength];
    }

  }

  public static short[] readShorts(int count, VmState vm) {
    short[] values = new short[count];

    for(int index = 0; index < count; ++index) {
      values[index] = readVarShort(vm);
    }

    return values;
  }

  public static boolean allZero(VmState state) {
    boolean result = true;

    for(int i = 0; i < (byte)getShortAt(7, state); ++i) {
      if(((int[])state.slots[28])[i] != 0) {
        result = false;
      }
    }

    return result;
  }

  public static void flushAll(VmState target) {
    acquireLock();

    for(int i = 0; i < 1; ++i) {
      rewindPlayer(((Slot[]) target.slots[1])[i].bodyRegion);
    }

    Actions.decrementCounter();
  }

  public static Buffer concatString(Buffer base, Buffer suffix) {
    short[] textData = base.shorts;
    Buffer result = new Buffer(suffix.shorts, 0);
    Actions.appendPath(textData, result);
    return result;
  }

  public static boolean isValidName(Buffer name) {
    boolean result;
    // An empty name is invalid, and so are the literal texts "NULL" and "null".
    if(Actions.lengthOfZeroTerminated(name.shorts) > 0 && !sameString(Actions.stringToChars("NULL"), name) && !sameString(Actions.stringToChars("null"), name)) {
      result = true;
    } else {
      result = false;
    }

    return result;
  }

  public static boolean isBuyUriEnabled(Buffer uriId, VmState state) {
    // The property key is built from the MG_BUYURI_ prefix and uriId. Mode 2 in int 0 disables the
    // result whatever the property holds.
    boolean result = isValidName(lookupAppProperty(appendInto(uriId, Actions.stringToChars("MG_BUYURI_"))));
    if(getIntAt(0, state) == 2) {
      result = false;
    }

    return result;
  }

  public static void setSoundEnabled(boolean flag, VmState target) {
    if(target.flags != 42) {
      setSoundEnabled(flag, (VmState) target.slots[0]);
    } else {
      Actions.getSharedBuffer().state = (short)(flag?1:0);
      if(flag) {
        flushAll(Actions.getSharedBuffer());
      }
    }

  }

  public static void removeFromSlots(VmState item, VmState target) {
    acquireLock();

    // Only the first matching entry among the four is cleared.
    for(int i = 0; i < 4; ++i) {
      if(((VmState[]) target.slots[1])[i] == item) {
        ((VmState[]) target.slots[1])[i] = null;
        break;
      }
    }

    Actions.decrementCounter();
  }

  public static boolean hasActiveChild(VmState node) {
    if(node.slots[2] != null && Actions.isResolved((VmState) node.slots[2])) {
      return true;
    }
    return false;
  }

  public static void setStateFlag(boolean flag, VmState state)
  {
    Actions.markConnectedIds(getIntAt(1, state), flag, state);
  }

  public static void setStatusFlag(boolean flag, VmState state) {
    setShortAt(0, (short)(flag?1:0), state);
  }

  public static boolean hasCounter(VmState state) {
    return state.baseIndex != 0;
  }

  public static void reset( VmState state )
  {
    rewindPlayer(((Slot) state.slots[0]).bodyRegion);
    setTarget((Slot) null, ((Slot) state.slots[0]).bodyRegion);
  }

  public static short getShortSlot8(VmState state) {
    return getShortAt(8, state);
  }

  public static boolean isInList( GameState obj )
  {
    return containsSprite(obj, getPlayerSprite().sibling);
  }

  private static boolean containsSprite(GameState item, GameState list) {
    boolean result = false;
    if(list.queue.indexOf(item) >= 0) {
      result = true;
    }

    return result;
  }

  public static short[] copyPair(short[] data) {
    short[] result = new short[2];
    result[0] = data[0];
    result[1] = data[1];
    return result;
  }

  public static void addToList( GameState item, GameState list )
  {
    if ( list.mode != 17 )
      return;
    if ( !containsSprite(item, list) )
      list.queue.addElement(item);
  }

  // Takes item out of a list node: its entry becomes null, and a kind-17 list is marked so that
  // its next update compacts the entries.
  public static void removeChild( GameState item, GameState list )
  {
    if ( list.mode != 17 ) {
      Vector items = list.queue;
      for ( int i = 0; i < items.size(); i++ ) {
        if ( (GameState) items.elementAt(i) == item )
          items.setElementAt(null, i);
      }
    } else {
      int index = list.queue.indexOf(item);
      if ( index >= 0 ) {
        list.queue.setElementAt(null, index);
        list.finished = true;
      }
    }
  }

  public static VmState[] createStateArray(VmState parent) {
    VmState[] result = new VmState[3];
    result[2] = new VmState(1832, 27);
    result[0] = new VmState(18, 27);
    result[1] = new VmState(4, 27);
    return result;
  }

  public static void setupState(int type, int offset, VmState state)
  {
    initState(type, offset, state);
    Actions.setIntAtZero(4, 0, state);
    // This overrides the 0 that initState wrote at index 3.
    Actions.setIntAtZero(3, 2, state);
  }

  public static void setBitsFlag(int bits, boolean flag, VmState state) {
    Actions.applyAnimation(bits, flag, state);
  }

  public static boolean hasHandle(VmState state) {
    return readByte(state) != 0;
  }

  public static void setEnabled( boolean flag, VmState state )
  {
    state.state = (short)(flag?1:0);
    if ( !flag )
      rewindPlayer(((Slot) state.slots[0]).bodyRegion);
  }

  public static void setShortAt(int index, short value, VmState state) {
    ((short[]) state.slots[0])[index] = value;
  }

  private static void setEnabledFlag(boolean value, int dx, int dy, VmState state) {
    setShortAt(0, (short)(value?1:0), state);
    Actions.setIntAt(4, dx, state);
    Actions.setIntAt(5, dy, state);
  }

  public static int getSlot20Value(VmState state) {
    return Actions.getIntAt(20, state);
  }

  public static int getSlot3Value(VmState state) {
    return Actions.getIntAt(3, state);
  }

  public static int getSlot2Value(VmState state) {
    return Actions.getIntAt(2, state);
  }

  public static int getSlot8Value(VmState state) {
    return Actions.getIntAt(8, state);
  }

  public static int getSlot19Value(VmState state) {
    return Actions.getIntAt(19, state);
  }

  public static int getSlot24Value(VmState state) {
    return Actions.getIntAt(24, state);
  }

  // Adds delta to the bit field selected by mask and shift.
  public static int computeOffset(int value, int delta, int mask, int shift) {
    return mergeBits(value, Actions.extractBits(value, mask, shift) + delta, mask, shift);
  }

  // Clears the masked bits of value and ors in field shifted left by shift.
  public static int mergeBits(int value, int field, int mask, int shift) {
    // For value 0x1234, field 5, mask 0xF0 and shift 4, the result is 0x1204 | 0x50 = 0x1254.
    return value & ~mask | field << shift;
  }

  public static int mapCodeToType(int code) {
    switch(code) {
    case -130:
      return 38;
    case -129:
      return 7;
    case -125:
      return 31;
    case -124:
      return 29;
    case -112:
      return 28;
    // Unlisted codes map to type 1.
    default:
      return 1;
    }
  }

  public static void setSpriteBits( int bits, boolean flag, GameState obj )
  {
    Actions.setFlags(bits, flag, false, obj);
  }

  private static boolean isActiveAt(int index, VmState vm) {
    VmState child = Actions.getSlotAt(index, (VmState) vm.slots[2]);
    if(child == null) {
      return false;
    } else
      return child.state != 0;
  }

  public static int getFlagBits(VmState target) {
    return getIntAt(3, target);
  }

  public static void setTexts(Buffer first, Buffer second, boolean flag, VmState state) {
    state.slots[2] = new Buffer(first, 0);
    state.slots[1] = new Buffer(second, 0);
    state.state = (short)(flag?1:0);
  }

  // Copies one row of packed one- or two-byte values out of the table into out.
  private static void unpackRow(int row, int[] out, int offset, short[] table) {
    // The table header holds headerSize at [0], count at [1] and valueSize at [2]. Packed data
    // begins at short index 7 + headerSize.
    short headerSize = table[0];
    short valueSize = table[2];
    short count = table[1];
    int dataStart = 7 + headerSize;
    int position = Actions.clampIndex(row, table) * valueSize * count;
    // For two-byte values, position is a byte offset, so halving it gives a short index. For
    // one-byte values, position stays a byte offset into the packed data.
    if (valueSize > 1) {
      position = (position >> 1) + dataStart;
    }

    for (int i = 0; i < count; i++) {
      short value;
      if (valueSize == 2) {
        value = table[position];
      } else {
        // Two bytes share one short, with the even offset in the high half. Position 4 reads
        // table[dataStart + 2] >> 8, and position 5 reads its low byte. The byte cast
        // sign-extends, so 0xFF becomes -1.
        value = (byte) (table[dataStart + (position >> 1)] >> ((~position & 1) << 3));
      }
      position++;
      out[i + offset] = value;
    }
  }

  public static void updateTarget(boolean flag, VmState state) {
    if (state.slots[0] != null && ((GameState) state.slots[0]).enabled) {
      ActionHandler.setSelected2(flag, (GameState) state.slots[0]);
    }
  }

  public static void applyBoth(VmState state, VmState pair) {
    appendNode(state, (VmState) pair.slots[0]);
    attachToParent(state, (VmState) pair.slots[1]);
  }

  // Writes the decimal digits of value, zero-terminated, into out.
  public static void appendNumber(int value, Buffer out) {
    // Sixteen slots hold up to ten digits, a sign and the terminator. Digits are filled right to
    // left, ending before index 15.
    short[] digits = new short[16];
    int rest = value;
    int negative = 0;
    if (value < 0) {
      negative = 1;
      rest = -value;
    }
    int position = 15;
    digits[15] = 0;
    do {
      position--;
      digits[position] = (short) (48 + rest % 10);
      rest /= 10;
    } while (rest != 0);
    if (negative != 0) {
      position--;
      digits[position] = 45;
    }
    // For -42 the digits land at [13] and [14], '-' at [12], and the zero at [15]. Position is 12,
    // and the length of 4 includes the terminator.
    Actions.replaceData(digits, position, 16 - position, out);
  }

  public static void setTile(Tile tile, GameState obj) {
    obj.view = tile;
    // The object moves only when a tile is set and it is neither enabled nor locked.
    if (obj.view != null && !obj.finished && !obj.locked) {
      Actions.setPosition(obj.view.originX, obj.view.originY, obj);
    }
  }

  public static boolean sameString(Buffer first, Buffer second) {
    int length = Actions.lengthOfZeroTerminated(second.shorts);
    // Comparing lengths first means a prefix never counts as equal.
    if (Actions.lengthOfZeroTerminated(first.shorts) != length) {
      return false;
    }
    short[] chars = first.shorts;
    for (int i = 0; i < length; i++) {
      if (second.shorts[i] != chars[i]) {
        return false;
      }
    }
    return true;
  }

  private static boolean isCurrentFlagged(VmState state) {
    if (Actions.getGroupAt(state).state != 0) {
      return false;
    }
    return ((boolean[]) state.slots[4])[(byte) getShortAt(2, state)];
  }

  public static void moveBy(short dx, short dy, GameState obj) {
    obj.anchor += dx;
    obj.flags += dy;
    // Moving a linked object marks the player sprite dirty.
    if (obj.enabled) {
      getPlayerSprite().dirty = true;
    }
  }

  public static VmState getAuxState() {
    // The aux state is created on first use and reused afterwards. getExtraState does the same
    // with slot 1.
    if (activeUnit.slots[5] == null) {
      VmState unit = activeUnit;
      VmState created = new VmState(28);
      unit.slots[5] = created;
    }
    return (VmState) activeUnit.slots[5];
  }

  public static VmState findByName(VmState[] list, int count, Buffer name, VmState owner) {
    for (int i = 0; i < count; i++) {
      VmState entry = list[i];
      if (entry != null && sameString(name, (Buffer) entry.slots[1])) {
        return entry;
      }
    }
    return null;
  }

  public static VmState getChild(int index, VmState node) {
    // Nodes with flags 90 delegate to the node in slot 0, recursively.
    if (node.flags != 90) {
      return ((VmState[]) node.slots[1])[index];
    }
    return getChild(index, (VmState) node.slots[0]);
  }

  // Writes data into the named record store, or reads its last record when write is false.
  private static byte[] accessRecord(Buffer name, byte[] data, int length, boolean write) {
    String storeName = toJavaString(name);
    RecordStore store = null;
    if (write) {
      try {
        // A missing store throws here. That is expected on the first write and is ignored.
        RecordStore.deleteRecordStore(storeName);
      } catch (Exception ex) {
      }
    }
    try {
      store = RecordStore.openRecordStore(storeName, write);
      if (write) {
        if (length == -1) {
          length = data.length;
        }
        store.addRecord(data, 0, length);
      } else {
        data = store.getRecord(store.getNextRecordID() - 1);
      }
    } catch (Exception ex) {
      if (write) {
        data = null;
      }
    }
    try {
      if (store != null) {
        // Closing runs after both success and failure, so the store is never left open.
        store.closeRecordStore();
      }
    } catch (Exception ex) {
    }
    return data;
  }

  public static VmState getExtraState() {
    VmState unit = activeUnit;
    if (unit.slots[1] == null) {
      VmState created = new VmState(87);
      unit.slots[1] = created;
    }
    return (VmState) unit.slots[1];
  }

  public static int textWidth(Buffer text, Slot font) {
    return Actions.measureText(text, 0, Actions.lengthOfZeroTerminated(text.shorts), true, font);
  }

  public static void setupStateWithValues(int type, int offset, int value10, int value8, int value9, VmState state) {
    setupState(type, offset, state);
    Actions.setIntAtZero(10, value10, state);
    Actions.setIntAtZero(8, value8, state);
    Actions.setIntAtZero(9, value9, state);
  }

  private static void releaseChild(VmState state) {
    VmState child = (VmState) state.slots[1];
    if (child != null) {
      if (Actions.isResolved(child) || Actions.hasValue(child)) {
        clearObject(child);
      }
      // The slot is cleared even when the child was not released.
      state.slots[1] = null;
    }
    Actions.setIntAtZero(1, 0, state);
  }

  // Returns the exact code if listed, else the last one matching in the low 12 bits, else 1.
  private static short findCode(short code) {
    short result = 1;
    for (int i = 0; i < 5; i++) {
      if (code == shortBuffer[i]) {
        return shortBuffer[i];
      }
      if ((code & 0xfff) == (shortBuffer[i] & 0xfff)) {
        result = shortBuffer[i];
      }
    }
    return result;
  }

  public static void setFirstField(Buffer buffer, int row, int value) {
    // Each row holds three ints, so row 2 starts at index 6.
    buffer.values[row * 3 + 0] = value;
  }

  public static void setSecondField(Buffer buffer, int row, int value) {
    buffer.values[row * 3 + 1] = value;
  }

  public static void flushPending(GameState obj) {
    if (obj.phase != 0) {
      Actions.copyRegion(0, 4, obj);
      // The layer is zeroed only for this redraw and then restored. The timer is reset even when
      // nothing was pending.
      byte savedLayer = obj.state;
      obj.state = 0;
      dispatchStep(obj.stage, true, obj, obj.above);
      obj.state = savedLayer;
    }
    obj.delay = 0;
  }

  public static GameState getPlayerSprite() {
    return (GameState) activeUnit.slots[3];
  }

  public static void applyTileToLinked(Tile tile, GameState obj) {
    for (GameState child = obj.child; child != null; child = child.next) {
      if (child.enabled) {
        Actions.drawSprite(tile, child);
      }
    }
  }

  public static void translate(short dx, short dy, Tile tile) {
    tile.originX += dx;
    tile.originY += dy;
  }

  public static int getHeadByte(Slot slot) {
    return ((byte[]) slot.headRegion.slots[0])[1];
  }

  public static int indexOfCode(short code, VmState state) {
    for (int i = 0; i < 5; i++) {
      if (code == ((short[]) state.slots[0])[i]) {
        return i;
      }
    }
    return -1;
  }

  public static VmState getChildState(VmState state) {
    return (VmState) state.slots[2];
  }

  private static void refreshImage(GameState obj) {
    Actions.processKey(obj.stage, true, obj);
  }

  public static void setObjectFlags(boolean first, boolean second, GameState obj) {
    Actions.setActive(first, second, true, obj);
  }

  // Shifts the zero-terminated text left by count characters from start.
  public static void removeChars(int start, int count, Buffer text) {
    // The terminator moves too, so the text stays terminated. Removing 2 from "abcde" at 1 gives
    // "ade". start + count must not pass the terminator.
    do {
      text.shorts[start] = text.shorts[start + count];
    } while (text.shorts[start++] != 0);
  }

  public static VmState getChildByBits(int value, VmState state) {
    // Only the low 15 bits of value select the child.
    return ((VmState[]) state.slots[1])[Actions.extractBits(value, 32767, 0)];
  }

  public static short[] getDimensions(GameState obj) {
    return Actions.pair(Actions.computeY(obj), Actions.computeX(obj));
  }

  // Mode 0 gives no offset, mode 1 centers, any other mode aligns to the far side.
  public static short computeAlignment(byte mode, short size, short content) {
    // For size 100 and content 40, mode 1 gives 30 and mode 2 gives 60. When content exceeds size,
    // the offset is negative.
    int offset = 0;
    if (mode != 0) {
      offset = (short) (size - content);
      if (mode == 1) {
        offset >>= 1;
      }
    }
    return (short) offset;
  }

  public static byte getSlot4Byte(VmState state) {
    return (byte) getShortAt(4, state);
  }

  public static Buffer appendInto(Buffer source, Buffer target) {
    return Actions.appendPath(source.shorts, target);
  }

  public static short readShort(VmState state) {
    // Java evaluates the left read first, so the first byte becomes the high half. Masking the
    // second byte stops sign extension. The bytes 0x01, 0xFF give 511.
    return (short) (readByte(state) << 8 | readByte(state) & 0xff);
  }

  public static int getIntAt(int index, VmState state) {
    return ((int[]) state.slots[0])[index];
  }

  public static short getShortAt(int index, VmState state) {
    return ((short[]) state.slots[0])[index];
  }

    /**
     * Shows items 274 and 227 of the linked panel when entry index of game state slots[27] is -1,
     * and hides them otherwise.
     */
    public static void setSlotVisibility(int index, VmState state) {
        VmState player = (VmState) getPlayerSprite().cards.slots[6];
        VmState optionsRoot = Actions.getLinkedChild(player);
        int value = ((int[]) player.slots[27])[index];
        GameState continueButton = (GameState) Actions.getItemAt(274, optionsRoot);
        GameState restartButton = (GameState) Actions.getItemAt(227, optionsRoot);
        if (value == -1) {
            setSelected2(true, restartButton);
            setSelected2(true, continueButton);
        } else {
            setSelected2(false, restartButton);
            setSelected2(false, continueButton);
        }
    }

    /**
     * True when any present neighbour (ids in slots[7], int 0 of them) of the territory is owned
     * by the current player. The == twin of Actions.anyFlagMismatch.
     */
    public static boolean hasMatchingItem(VmState state) {
        VmState player;
        boolean result = false;
        player = (VmState) getPlayerSprite().cards.slots[6];
        byte index = Actions.getByteAtTwo(player);

        // Every entry is checked; no early exit.
        for (int i = 0; i < getIntAt(0, state); i++) {
            if (Actions.getSlotAt(((int[]) state.slots[7])[i], (VmState) state.slots[1]) != null
                    && ((int[]) player.slots[31])[((int[]) state.slots[7])[i]] == index) {
                result = true;
            }
        }

        return result;
    }

    public static void setVolume(VmState state) {
        acquireLock();

        try {
            if ((VmState) state.slots[0] != null) {
                javax.microedition.media.control.VolumeControl volCtrl = (javax.microedition.media.control.VolumeControl) ((Player) ((VmState) state.slots[0]).slots[2]).getControl(
                        "VolumeControl");
                if (volCtrl != null) {
                    // Makes sure the shared buffer (globals slot 4) exists before its limit is read.
                    Actions.getSharedBuffer();
                    // The shift applies to the whole product: limits 255 and 257 give 255*100*257
                    // >> 16 = 99.
                    volCtrl.setLevel(state.limit * 100 * ((VmState) ActionHandler.activeUnit.slots[4]).limit >> 16);
                }
            }
        } catch (java.lang.Exception ignored) {
        }

        Actions.decrementCounter();
    }

    /**
     * Type 0 loads the two settings states (root slots 15 and 17) from entries 0 and 1 of the
     * record in state.slots[0]; any other type saves them there.
     */
    private static void toggleChannels(int type, VmState state) {
        VmState audio = (VmState) state.slots[0];
        GameState player = getPlayerSprite();
        VmState volume = (VmState) player.cards.slots[15];
        VmState fade = (VmState) player.cards.slots[17];
        int index = type;
        if (index == 0) {
            Actions.load(getChildAt(1, audio), fade);
            Actions.load(getChildAt(0, audio), volume);
        } else {
            Actions.save(getChildAt(1, audio), fade);
            Actions.save(getChildAt(0, audio), volume);
        }
    }

    /**
     * Opens resource index of a stream state: the name is the stored path (slot 2) followed by the
     * decimal index, and the stream goes into slot 3.
     */
    public static void openResource(int index, VmState state) {
        int loopCount = getIntAt(3, state);
        if (loopCount > 0) {
            // Example: 10 entries over 3 loops give 3 per loop, so an index below 3 stores 3 and
            // any other stores 10 - 9 = 1.
            int perLoop = getIntAt(1, state) / loopCount;
            Actions.setIntAtZero(4, index < perLoop ? loopCount : getIntAt(1, state) - perLoop * loopCount, state);
        }

        Actions.setIntAtZero(2, 0, state);
        Buffer path = (Buffer) state.slots[2];
        // concatString puts its second argument first, so this is the path then the index.
        String resourceName = toJavaString(concatString(new Buffer(index, 0), path));
        InputStream stream = System.out.getClass().getResourceAsStream(resourceName);
        // Slot 3 is null when the resource is absent, and readers must check it.
        if (stream == null) {
            state.slots[3] = null;
        } else {
            state.slots[3] = stream;
        }
    }

    /** Bonus of a card/continent state by its int 0 and the level type (int 15 of the game state). */
    public static int getLevelLimit(VmState state) {
        int result = 0;
        int[] byType0 = new int[]{5, 2, 0, 0, 0, 0};
        int[] byType1 = new int[]{3, 7, 2, 5, 0, 0};
        int[] byType2 = new int[]{3, 7, 2, 5, 5, 2};
        int levelType = Actions.getIndexY((VmState) getPlayerSprite().cards.slots[6]);
        if (levelType == 2) {
            // getIntAt(0) must be 0 to 5; other level types give 0.
            result = byType2[getIntAt(0, state)];
        } else if (levelType == 1) {
            result = byType1[getIntAt(0, state)];
        } else if (levelType == 0) {
            result = byType0[getIntAt(0, state)];
        }

        return result;
    }

    /**
     * Index (0..41) of the territory in slots[14] owned by the current player with the most
     * armies, or -1 when none has more than 0.
     */
    public static int findBestSlot(VmState state) {
        int bestValue = 0;
        int bestIndex = -1;
        VmState player;
        player = (VmState) getPlayerSprite().cards.slots[6];

        for (int i = 0; i < 42; i++) {
            if (((VmState[]) state.slots[14])[i] != null) {
                VmState entry = ((VmState[]) state.slots[14])[i];
                if (matchesTag(Actions.getByteAtTwo(player), entry)) {
                    int val = getValue33(((VmState[]) state.slots[14])[i]);
                    // Strictly greater keeps the lowest index on ties; values of 0 or less are
                    // never picked, leaving -1.
                    if (val > bestValue) {
                        bestValue = val;
                        bestIndex = i;
                    }
                }
            }
        }

        return bestIndex;
    }

    /** Sets the node's RGB colour; only a real change of a shown node marks the root dirty. */
    public static void setColorIfChanged(short[] color, GameState object) {
        boolean same = object.counters[0] == color[0] && object.counters[1] == color[1]
                && object.counters[2] == color[2];
        if (!same) {
            object.counters[0] = color[0];
            object.counters[1] = color[1];
            object.counters[2] = color[2];
            if (object.enabled) {
                getPlayerSprite().dirty = true;
            }
        }
    }

    private static int computePercent(int value, int total, VmState state) {
        int row;
        int column;

        // value and total of 1 or more are needed here because each becomes a table index minus
        // one; the value >= total check keeps a total of 0 from the division.
        if (value >= 5) {
            // Example: 7 of 20 gives 35, and anything at or above total gives 100.
            return value >= total ? 100 : value * 100 / total;
        } else {
            column = value < 3 ? value : 3;
            column--;
            row = total < 2 ? total : 2;
            int v = ((int[][]) state.slots[13])[row - 1][column];
            int step = ((int[][]) state.slots[14])[row - 1][column];
            // Past the total the result climbs toward v + step: with v = 50, step = 20, total 2
            // and value 4 it is 50 + 20 - 10 = 60.
            return value > total ? v + step - step * total / value : v * value / total;
        }
    }

    // Locale code found by resolveLocale; 0 until the first call.
    public static short cachedLocale;

    public static short resolveLocale() {
        // Zero means not yet resolved; any other value is returned as cached.
        if (cachedLocale != 0) {
            return cachedLocale;
        }

        Buffer forced = new Buffer(lookupAppProperty(Actions.stringToChars("Force-Locale")), 0);
        // parseLocale rewrites its argument (lower case, separators removed, cut to two
        // characters when no full name matches), so it is given a copy: the "auto-" check below
        // reads the property as written.
        cachedLocale = parseLocale(new Buffer(forced, 0));
        // A forced value that parses to 2 is used as is, without the device locale.
        if (cachedLocale == 2) {
            return cachedLocale;
        }

        if (cachedLocale == 1) {
            String locale = "NULL";
            try {
                locale = System.getProperty("microedition.locale");
            } catch (Exception ignored) {
            }

            if (locale == null) {
                locale = "NULL";
            }

            cachedLocale = parseLocale(Actions.stringToChars(locale));
        }

        cachedLocale = findCode(cachedLocale);
        if (cachedLocale == 1) {
            // a forced value of the form "auto-xx" names the fallback locale
            Buffer prefix = Actions.subRange(0, 5, forced);
            if (sameString(Actions.stringToChars("auto-"), prefix)) {
                cachedLocale = findCode(parseLocale(Actions.subRange(5, -1, forced)));
            }
        }

        // A locale still unresolved falls back to 2.
        if (cachedLocale == 1) {
            cachedLocale = 2;
        }

        return cachedLocale;
    }

    // Maps a locale tag to the game's language code; 1 is the default. The text is rewritten in
    // place: lower-cased, the first space, underscore and hyphen removed, and cut to two letters
    // when no full name matches.
    private static short parseLocale(Buffer text) {
        if (Actions.lengthOfZeroTerminated(text.shorts) < 2) {
            return 1;
        }
        toLowerCase(text);
        byte[] separators = {32, 95, 45};
        for (int i = 0; i < separators.length; i++) {
            short separator = (short) separators[i];
            int found = -1;
            for (int k = 0; k < Actions.lengthOfZeroTerminated(text.shorts); k++) {
                if (text.shorts[k] == separator) {
                    found = k;
                    break;
                }
            }

            if (found != -1) {
                removeChars(found, 1, text);
            }
        }

        if (sameString(Actions.stringToChars("menu"), text)) {
            return 2;
        }
        if (sameString(Actions.stringToChars("ptbr"), text)) {
            return 4125;
        }
        if (sameString(Actions.stringToChars("ptpt"), text)) {
            return 8221;
        }
        Actions.copyInto(Actions.subRange(0, 2, text), text);
        if (sameString(Actions.stringToChars("cs"), text)) {
            return 7;
        }
        if (sameString(Actions.stringToChars("pl"), text)) {
            return 28;
        }
        if (sameString(Actions.stringToChars("pt"), text)) {
            return 29;
        }
        if (sameString(Actions.stringToChars("ru"), text)) {
            return 31;
        }
        if (sameString(Actions.stringToChars("tr"), text)) {
            return 38;
        }
        if (sameString(Actions.stringToChars("pb"), text)) {
            return 29;
        }
        return 1;
    }

    /**
     * Rewinds a sound slot: stops its player and seeks it to the start. The vibra state (kind 28)
     * has no player and only gets a zero-length vibration.
     */
    public static void rewindPlayer(VmState state) {
        if (state.flags != 28) {
            VmState player = (VmState) state.slots[0];
            if (player != null && (Player) player.slots[2] != null) {
                acquireLock();
                Actions.stopPlayer(state);

                try {
                    // maxLimit is cleared before the seek, so it stays zero even when setMediaTime
                    // throws.
                    state.maxLimit = 0;
                    ((Player) player.slots[2]).setMediaTime(0L);
                } catch (Throwable ignored) {
                }

                Actions.decrementCounter();
            }
        } else {
            Actions.vibrateFor(0, state);
        }
    }

    /**
     * values needs room for five entries; an unknown code returns 0 and leaves values untouched.
     */
    public static int getSubstateList(int code, int[] values, VmState state) {
        int entryCount = 0;
        switch (code) {
            case 262152:
            case 327690:
            case 360459:
            case 393228:
            case 425997:
            case 458766:
            case 491535:
            case 524304:
            case 589842:
            case 622611:
            case 753687:
                entryCount = 4;
                values[0] = 786456;
                values[1] = -2146500583;
                values[2] = -2146336742;
                values[3] = 98307;
                break;
            case 294921:
                entryCount = 4;
                values[0] = 786456;
                values[1] = -2146500583;
                values[2] = -2146336742;
                values[3] = 98307;
                break;
            case 557073:
                entryCount = 5;
                values[0] = 786456;
                values[1] = -2146500583;
                values[2] = -2146172901;
                values[3] = 688149;
                values[4] = 720918;
                break;
            case 688149:
                entryCount = 3;
                values[0] = 786456;
                values[1] = -2146500583;
                values[2] = -2146172901;
                break;
            case 720918:
                entryCount = 2;
                values[0] = 786456;
                values[1] = -2146500583;
                break;
            case 786456:
                entryCount = 1;
                values[0] = 917532;
        }

        return entryCount;
    }

    // Reads a value stored in up to three bytes; the low bit of each byte flags a following byte.
    public static short readVarShort(VmState state) {
        int result = readByte(state);
        int value = result >> 1;
        if ((result & 1) != 0) {
            result = readByte(state);
            // Example: bytes 3 then 4 give 3>>1 = 1 and continue; 4<<6 = 256, so the value is 257
            // and the clear low bit of 4 stops the read.
            value = result << 6 & ~0x7f | value & 0x7f;
            if ((result & 1) != 0) {
                value = readByte(state) << 13 & ~0x3fff | value & 0x3fff;
            }
        }

        // The cast keeps only 16 bits, so bits a third byte sets above that are lost.
        return (short) value;
    }

    /**
     * Sets buffer as the text of the last child of the list node in state.slots[0] (the child
     * chain starts at child and runs through next).
     */
    public static void writeSiblingIndex(Buffer buffer, VmState state) {
        GameState active = (GameState) state.slots[0];
        GameState root = (GameState) state.slots[0];
        short count = 0;
        GameState node = root.child;

        // Counting starts at root.child, so count - 1 is the zero-based position of the last
        // child. The list must not be empty.
        while (node != null) {
            count++;
            node = node.next;
        }

        Actions.setFrameData(buffer, Actions.getAncestor(count - 1, active));
    }

    public static int writeBytes(byte[] data, int length, VmState state) {
        // The target array must already hold position plus length bytes, or arraycopy throws.
        System.arraycopy(data, 0, (byte[]) state.slots[1], getIntAt(1, state), length);
        Actions.setIntAtZero(1, getIntAt(1, state) + length, state);
        // Field 2 is a high-water mark: it and field 3 move only when the position passes it.
        if (getIntAt(1, state) > getIntAt(2, state)) {
            Actions.setIntAtZero(2, getIntAt(1, state), state);
            Actions.setIntAtZero(3, getIntAt(1, state), state);
        }

        return length;
    }

    /**
     * Loads or resolves the script object with the given packed id, under the current stamp, in
     * the node table of root slot 5.
     */
    public static VmState createSprite(int startFrame) {
        return Actions.compileInvoke(startFrame, getPlayerLevel(), 0, (VmState) getPlayerSprite().cards.slots[5]);
    }

    /**
     * Appends state to the list node: head in slots[1], tail in slots[2], each entry pointing back
     * to the previous tail through its own slots[1]; int 0 counts the entries.
     */
    public static void appendNode(VmState state, VmState node) {
        if ((VmState) node.slots[1] == null) {
            node.slots[1] = state;
            node.slots[2] = state;
        } else {
            state.slots[1] = (VmState) node.slots[2];
            node.slots[2] = state;
        }

        // The count rises on both the first and later appends.
        Actions.setIntAtZero(0, getIntAt(0, node) + 1, node);
    }

    /**
     * Unless the node is kind 4, copies the settings back into the record pair of root slot 3
     * (toggleChannels 1) and saves that record store (handleRecordStore 1).
     */
    public static void restartPlayback(GameState object) {
        if (object.mode != 4) {
            VmState audio;
            audio = (VmState) object.cards.slots[3];
            toggleChannels(1, audio);
            Actions.handleRecordStore(1, (VmState) audio.slots[0]);
        }
    }

    public static void setVolumeLevel(short level, VmState state) {
        short clamped = level;
        // Volume is clamped to 0..255, and the current level is reset to the new maximum.
        if (level > 255) {
            clamped = 255;
        }

        if (clamped < 0) {
            clamped = 0;
        }

        state.maxLimit = clamped;
        state.limit = state.maxLimit;

        for (int i = 0; i < 1; i++) {
            setVolume(((Slot[]) state.slots[1])[i].bodyRegion);
        }
    }

    /**
     * Kind-dependent id int of a screen/state: kinds 2, 83, 95, 104, 14 and 23 keep it in int 1,
     * kinds 20, 106 and every other kind in int 0.
     */
    public static int getLengthField(VmState state) {
        byte field;
        field = state.flags;
        switch (field) {
            case 2:
            case 83:
            case 95:
            case 104:
                return getIntAt(1, state);
            case 20:
            case 106:
                return getIntAt(0, state);
            case 14:
            case 23:
                break;
            default:
                return getIntAt(0, state);
        }

        return getIntAt(1, state);
    }

    /**
     * Moves the key focus of target (the root: its below field) to child, resolved through
     * Actions.resolveTarget; reorderRange sends the focus-lost events up the old chain and the
     * focus-gained events down the new one.
     */
    public static void moveChildAfter(GameState child, GameState target) {
        GameState resolved = Actions.resolveTarget(child);
        GameState previous = target.below;
        target.below = resolved;
        GameState node = resolved;

        int depth = 0;
        // Both depths count the node itself, and previous must be non-null; reorderRange gets
        // their difference, e.g. 3 - 2 = 1.
        do {
            depth++;
        } while ((node = node.parent) != null);

        node = previous;

        int previousDepth = 0;
        do {
            previousDepth++;
        } while ((node = node.parent) != null);

        Actions.reorderRange(previous, resolved, depth - previousDepth);
    }

    /** True when the owner of the territory (game state slots[31] at its int 1) is tag. */
    public static boolean matchesTag(int tag, VmState state) {
        VmState player = (VmState) getPlayerSprite().cards.slots[6];
        int index = getIntAt(1, state);
        return ((int[]) player.slots[31])[index] == tag;
    }

    /** True when the number of owned territories equals int 11 of the camera state. */
    public static boolean isCountMatch(VmState state) {
        int expected = Actions.getIntAt(11, ((GameState) state.slots[12]).records);
        int used = 0;

        for (int i = 0; i < 42; i++) {
            // -1 marks an unused entry.
            if (((int[]) state.slots[31])[i] != -1) {
                used++;
            }
        }

        return used == expected;
    }

    /** Grows the int line table (3 ints per row) of buffer to at least requiredCapacity rows. */
    public static void ensureCapacity(Buffer buffer, int requiredCapacity) {
        int currentCapacity = Actions.lengthOf(buffer);
        // Capacity is grown to three times the request; when the shortfall is below buffer.size,
        // size is added instead, e.g. capacity 10, request 4, size 8 allocates 18.
        int desiredCapacity = requiredCapacity * 3;
        if (currentCapacity > desiredCapacity) {
            desiredCapacity = currentCapacity;
        }

        int newLength = desiredCapacity;
        int allocLength = desiredCapacity;
        currentCapacity = Actions.lengthOf(buffer);
        if (currentCapacity < desiredCapacity) {
            if (desiredCapacity - currentCapacity < buffer.size) {
                allocLength = currentCapacity + buffer.size;
            }

            int[] newValues = new int[allocLength];

            // Only the first count values are carried over; the rest start as 0.
            for (int index = 0; index < buffer.count; index++) {
                newValues[index] = buffer.values[index];
            }

            buffer.values = newValues;
        }

        // count becomes the desired capacity even when no new array was allocated.
        buffer.count = newLength;
    }

    public static void toLowerCase(Buffer buffer) {
        int length = Actions.lengthOfZeroTerminated(buffer.shorts);

        for (int i = 0; i < length; i++) {
            short c = buffer.shorts[i];
            // Only ASCII A to Z change case.
            if (c >= 65 && c <= 90) {
                buffer.shorts[i] = (short) (c - 'A' + 'a');
            }
        }

    }

    // Entries are 8 shorts wide; the id sits in the last one. Returns 65535 when not found.
    public static int binarySearchId(short id, VmState state) {
        int low = 0;
        int high = ((short[]) state.slots[1]).length >> 3;
        high--;

        // Ids are compared unsigned, so entries must be sorted ascending by the unsigned id in the
        // eighth short.
        int key = id & 65535;

        while (low <= high) {
            int mid = low + high >> 1;
            int midId = ((short[]) state.slots[1])[(mid << 3) + 7] & 65535;
            if (key == midId) {
                return mid;
            }

            if (key < midId) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        return 65535;
    }

    // Re-entrant lock shared by the game thread and one other thread.
    public static void acquireLock() {
        Thread currentThread = Thread.currentThread();
        // The midlet's game thread uses slot 1 of indexes and every other thread uses slot 0, so
        // only two parties can share this lock; Actions.decrementCounter undoes it.
        int currentId = currentThread == midlet.gameThread ? 1 : 0;
        // A thread that already holds the lock only bumps its depth, so nested calls do not wait
        // on themselves.
        if (indexes[currentId] > 0) {
            indexes[currentId]++;
        } else {
            int targetId = currentThread == midlet.gameThread ? 0 : 1;
            // The thread marks its own interest before handing the turn to the other side;
            // whichever thread writes counter last is the one that waits.
            indexes[currentId] = 1;
            counter = targetId;

            // The loop polls every 10 ms until the other thread holds no depth or passes the turn
            // back.
            while (indexes[targetId] > 0 && counter != currentId) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {
                }
            }
        }

    }

  /**
   * Hands a newly built screen state to the scene holder (record.slots[1]) unless the holder
   * is busy (state != 0). While the holder is still switching (hasTransitions) the state is
   * queued in slots[2] and picked up when the switch completes (stage 2 in Engine.stepFrame);
   * otherwise the switch to it starts at once. (Also called as GameLogic.attachToParent.)
   */
  public static void attachToParent(VmState state, VmState parent) {
    if (parent.state == 0) {
      // Both branches store state in slot 2.
      if (hasTransitions(parent)) {
        if ((VmState) parent.slots[2] != null) {
          parent.slots[2] = state;
        } else {
          parent.slots[2] = state;
        }
      } else {
        linkNodes(state, (VmState) parent.slots[0], parent);
      }
    }
  }

  /**
   * Aligns a panel with a selected list item: if obj is an item (tree kind 9 or a kind derived
   * from it) in scroll phase -1 or -2, the panel's node (state.slots[0]) is moved to x 3 with
   * its vertical centre on the item's vertical centre.
   */
  public static void bindTarget(GameState obj, VmState state) {
    if (obj instanceof GameState && Actions.isInChain(obj.mode, (byte) 9) && (obj.phase == -1 || obj.phase == -2)) {
      // The item's y comes from its laid-out bounds; half of each height (cost) centres the two.
      Actions.setPosition((short) 3, (short) (copyPair(Actions.getBounds(obj))[1] + obj.cost / 2
          - ((GameState) state.slots[0]).cost / 2), (GameState) state.slots[0]);
    }
  }

  /**
   * Hands the cards of the player at int 21 (the player just knocked out) to the current
   * player: each card of that row of slots[36] is added to the current player's hand with
   * Actions.addSlot and cleared, then the row count in slots[22] is zeroed.
   */
  public static void prepareTarget(VmState data) {
    int row = Actions.getIntAt(21, data);
    for (int i = 0; i < ((int[]) data.slots[22])[row]; i++) {
      Actions.addSlot((short) ((int[][]) data.slots[36])[row][i], data);
      ((int[][]) data.slots[36])[row][i] = 0;
    }
    ((int[]) data.slots[22])[row] = 0;
  }

  /**
   * Saves the game state into save entry 2 of the save list (root slot 3), unless the play mode
   * ((byte) short 5) is 0 or 2. (Also called as GameLogic.refreshStatus.)
   */
  public static void refreshStatus(VmState data) {
    VmState scene = (VmState) getPlayerSprite().cards.slots[3];
    if (((byte) getShortAt(5, data)) != 0 && ((byte) getShortAt(5, data)) != 2) {
      Actions.save(getChildAt(2, (VmState) scene.slots[0]), data);
    }
  }

  /**
   * Re-poses the two territories selected in the game state (ints 2 and 8) and releases the
   * board's selection.
   */
  public static void resetSelection(VmState data) {
    VmState scene = (VmState) getPlayerSprite().cards.slots[6];
    int first = getSlot2Value(scene);
    int second = getSlot8Value(scene);
    setupPose(((VmState[]) data.slots[14])[first]);
    setupPose(((VmState[]) data.slots[14])[second]);
    // The board's selection is released (flushPending, the screens' flush, cast the board's
    // continents as a node).
    Actions.restoreState(data);
  }

  /**
   * Drops one reference to the packed-id entry index of a loader state (ref counts in the low
   * 16 bits of slots[2], entries in slots[1]). When no reference is left, a loaded entry whose
   * own counter (low 14 bits of int 1) is also zero is released. The entries it depends on
   * are released the same way, depth first. Inverse of updateNode.
   */
  public static void setFlagValueMask(int index, VmState state) {
    // Only the low 15 bits of index pick the entry; the upper bits travel on to
    // getSubstateList.
    int refIndex = Actions.extractBits(index, 32767, 0);
    int refEntry = ((int[]) state.slots[2])[refIndex];
    int updated = computeOffset(refEntry, -1, 65535, 0);
    if (Actions.extractBits(updated, 65535, 0) == 0) {
      int entryIndex = Actions.extractBits(index, 32767, 0);
      VmState unit = ((VmState[]) state.slots[1])[entryIndex];
      if (unit != null && Actions.hasContent(unit)
          && Actions.extractBits(getIntAt(1, unit), 16383, 0) == 0) {
        releaseChild(unit);
      }
    }

    // Five is the longest list getSubstateList fills.
    int[] dependents = new int[5];
    int dependentCount = getSubstateList(index, dependents, state);

    // Dependents are released before the updated count is stored back; the lists end at
    // 917532, which has no list of its own.
    for (int i = 0; i < dependentCount; i++) {
      setFlagValueMask(dependents[i], state);
    }

    ((int[]) state.slots[2])[refIndex] = updated;
  }

  /**
   * Puts text on the last child of the node held in data.slots[0].
   */
  public static void showText(Buffer text, VmState data) {
    GameState owner = (GameState) data.slots[0];
    GameState list = (GameState) data.slots[0];
    short count = 0;
    for (GameState node = list.child; node != null; node = node.next) {
      ++count;
    }

    Actions.setFrameData(text, Actions.getAncestor(count - 1, owner));
  }

  /**
   * Closes a record-store stream (kind 34, see initRecordBuffer). A stream opened for writing
   * (step != 0) first gets the checksum of its payload written into its 4-byte header at
   * offset 0, then the used part of the buffer (int 2 bytes) is stored as a new record. Both
   * modes drop the buffer and the name. A kind-63 state is a media player and is closed as one.
   */
  public static void closeRecord(VmState record) {
    if (record.flags != 63) {
      if ((byte) record.step != 0) {
        // The checksum covers the bytes after the header, the same range initRecordBuffer
        // checks on load.
        int checksum = (int) Actions.crc32((byte[]) record.slots[1], getDefaultSize(), getIntAt(2, record) - getDefaultSize());
        Actions.setIntAtZero(1, 0, record);
        Actions.writeInt(checksum, record);
        accessRecord((Buffer) record.slots[3], (byte[]) record.slots[1], getIntAt(2, record), true);
      }
      record.slots[1] = null;
      record.slots[3] = null;
    } else {
      closePlayer(record);
    }
  }

  /**
   * Base tear-down of a screen state: takes its node (slots[2]) out of the root's update list,
   * releases its sprites and links (Actions.releaseResources) and releases the attached
   * kind-73 child in slots[8]. Called at the end of Actions.disposeState (as
   * Engine.disposeResources).
   */
  public static void disposeResources(VmState state) {
    if (isInList((GameState) state.slots[2])) {
      removeChild((GameState) state.slots[2], getPlayerSprite().sibling);
      state.slots[2] = null;
    }
    Actions.releaseResources(state);
    if ((VmState) state.slots[8] != null)
      clearObject((VmState) state.slots[8]);
  }

    /**
     * Hands a queued screen state to a kind-38 screen manager (parent): the key focus of the root
     * goes back to the root itself, state becomes the selected screen (slots[1]), node the pending
     * screen to tear down (slots[3]), the current screen (slots[0]) is cleared, and the manager's
     * own node (slots[4]) is put on the root's update list.
     */
    public static void linkNodes(VmState state, VmState node, VmState parent) {
        moveChildAfter(getPlayerSprite(), getPlayerSprite());
        parent.slots[1] = state;
        parent.slots[3] = node;
        parent.slots[0] = null;
        addToList((GameState) parent.slots[4], getPlayerSprite().sibling);
    }

    /**
     * Ends the overview of the board state data. In phase 44 the HUD is first reset with action 0
     * and message 3 (unless message 3 is already set) and the game state moves to phase 27. Then
     * the board's int 9 is set to -1 and the finishing step (GameLogic.advanceTurn) runs.
     */
    public static void handleEnd(VmState data) {
        VmState scene = (VmState) getPlayerSprite().cards.slots[6];
        if (getSlot4Byte(scene) == 44) {
            if (Actions.getByteAtSix(scene) != 3) {
                dispatchAction((byte) 0, getTarget(scene).panel);
                setSlot6Byte((byte) 3, scene);
            }
            dispatchAction((byte) 27, scene);
        }
        Actions.setIntAt(9, -1, data);
        GameLogic.advanceTurn(data);
    }

    /**
     * Sets the pause flag (short 1) of the game state. Resuming from a pause first redraws each of
     * the 42 territories of the board, because propagateFocus skips the redraw while short 1 is
     * set. Outside phase 46 the lock panel (root slot 7) is shown while paused and hidden
     * otherwise.
     */
    public static void setPaused(boolean paused, VmState state) {
        VmState lock = (VmState) getPlayerSprite().cards.slots[7];
        if (getShortAt(1, state) != 0 && !paused) {
            setShortAt(1, (short) (paused ? 1 : 0), state);
            for (int k = 0; k < 42; k++) {
                VmState territory = Actions.getSlotAt(k, getTarget(state).records);
                if (territory != null) {
                    propagateFocus(false, territory);
                }
            }
        } else {
            setShortAt(1, (short) (paused ? 1 : 0), state);
        }
        if ((byte) getShortAt(4, state) != 46) {
            Actions.setVisible(paused, lock);
        }
    }

    /**
     * Status marker of the HUD for the given player: the label (item 227) and the icon (item 274)
     * are shown only for a human seat, whose slots[27] entry is -1, and hidden otherwise. hud is
     * the kind-78 HUD; it is only the receiver, everything is read from the game state.
     */
    public static void applyMode(byte player, VmState hud) {
        VmState game = (VmState) getPlayerSprite().cards.slots[6];
        VmState menu = Actions.getLinkedChild(game);
        int rank = ((int[]) game.slots[27])[player];
        GameState icon = (GameState) Actions.getItemAt(274, menu);
        GameState label = (GameState) Actions.getItemAt(227, menu);
        if (rank == -1) {
            setSelected2(true, label);
            setSelected2(true, icon);
            return;
        }
        setSelected2(false, label);
        setSelected2(false, icon);
    }

    /**
     * Confirm key (5, 20 or 12) on the board while the overview is fully open (int 9 == 3). On
     * screen 44 the HUD message goes back to mode 0 with message state 3 (short 6), unless it is
     * already 3, and the game moves on with action 27. In every case the board view then starts to
     * close: int 9 becomes -1 and advanceTurn takes the return step.
     */
    public static void confirm(VmState board) {
        VmState game = (VmState) getPlayerSprite().cards.slots[6];
        if (getSlot4Byte(game) == 44) {
            if (Actions.getByteAtSix(game) != 3) {
                dispatchAction((byte) 0, getTarget(game).panel);
                setSlot6Byte((byte) 3, game);
            }
            dispatchAction((byte) 27, game);
        }
        // -1 makes advanceTurn pick where the view returns to before it shrinks the overview
        Actions.setIntAt(9, -1, board);
        GameLogic.advanceTurn(board);
    }

    /**
     * Reads the header shared by the image node kinds (sprite kind 0 and header-only kind 1) and
     * read before their own fields: the bounds (x, y, width, height and the shown bit), the
     * drawable, whose tag comes from the stream, and one byte of header flags. Bit 0x01 is
     * finished (fixed width), 0x02 ready (fixed height), 0x04 locked and 0x08 paused.
     * Not the recursive Actions.initEntry, which reads a whole node by its kind.
     */
    public static void initEntry(VmState state, GameState obj) {
        Actions.readBounds(state, obj);
        obj.view = (Tile) Actions.readValue((byte) -21, true, false, state);
        byte bits = readByte(state);
        obj.finished = (bits & 1) != 0;
        obj.ready = (bits & 2) != 0;
        obj.locked = (bits & 4) != 0;
        obj.paused = (bits & 8) != 0;
    }

    /**
     * Reads a palette variant of an image (tag 43, ImageTile variant 1): a reference to the base
     * image tile, whose kept PNG block (its data, see encodeRecord) is reused, and the palette
     * record (tag 33). The tile takes the base's size before the image is built, and keeps the
     * base as source so that setData can recolour it later.
     */
    public static void readPackedImageTile(VmState state, ImageTile tile) {
        Tile source = (Tile) Actions.readValue((byte) -21, true, false, state);
        tile.originX = source.originX;
        tile.spanX = source.spanX;
        Actions.loadImageInto(source, (byte[]) Actions.readValue((byte) 33, false, false, state), tile);
        tile.source = source;
    }

    /**
     * Reads a font holder (tag 36, the font of text nodes): the glyph table into headRegion, a
     * state whose tag comes from the stream (tag 51 builds it as kind 11: the 8-short glyph
     * records in slots[1], the header bytes in slots[0]), then the glyph frames (tag 37) into
     * frame. When the table is of kind 11 (or a kind whose chain in the kind table reaches 11),
     * the frames use the table's glyph records, so a glyph index from binarySearchId addresses
     * the same record in both.
     */
    public static void readPackedSlot(VmState state, Slot slot) {
        slot.headRegion = (VmState) Actions.readValue((byte) -90, true, false, state);
        slot.frame = (Animation) Actions.readValue((byte) 37, true, false, state);
        Object table = slot.headRegion;
        if (table instanceof VmState) {
            byte kind = ((VmState) table).flags;
            boolean glyphTable;
            // The walk ends only when the chain of the kind table reaches 11 or -1.
            while (true) {
                if (kind == 11) {
                    glyphTable = true;
                    break;
                }
                if (kind == -1) {
                    glyphTable = false;
                    break;
                }
                kind = scratchBytes[kind];
            }
            if (glyphTable) {
                slot.frame.frames = (short[]) slot.headRegion.slots[1];
            }
        }
    }

    /**
     * The root node (kind 15) on event -109, and the menu command -92: quits. Nothing happens
     * while the demo player (kind 13, root model slot 9) runs. Otherwise the game record is saved
     * (restartPlayback), the modal handle chain of the root is closed once (event -115 to the
     * root's handle; the root's locked flag keeps this to the first call), and the application
     * ends.
     */
    public static void updateLayout2(GameState object) {
        if (((VmState) object.cards.slots[9]).state != 0) {
            return;
        }
        restartPlayback(object);
        GameState root = getPlayerSprite();
        if (!root.locked) {
            GameState handle = root.cursor;
            if (handle != null) {
                processEvent(handle, -115, -1, handle);
            }
            root.locked = true;
        }
        Actions.exitApp(midlet);
    }

    // The canvas size, as the loop and the screen ask for it.
    public static int getCanvasWidth(GameScreen screen) {
        return screen.getWidth();
    }

    public static int getCanvasHeight(GameScreen screen) {
        return screen.getHeight();
    }

    // Makes the screen painter from {width, height, depth}; setupGame takes the root's bounds
    // from it, so it must exist before the root node.
    public static void setCache(short[] size) {
        cameraState = new TilePainter(new int[] { size[0], size[1], size[2] });
    }

    // Lays the painter and the root out for a width x height canvas.
    public static void resizeCanvas(int width, int height, GameState root) {
        cameraState.bounds = Actions.vec4((short) 0, (short) 0, (short) width, (short) height);
        Actions.setBounds((short) 0, (short) 0, (short) width, (short) height, root);
        // The shown screens' views take the root's bounds again, as the binding step gave them
        // (Engine.stepFrame, kind 38), and the off-screen buffer is made anew at the new size.
        for (GameState view = root.child; view != null; view = view.next) {
            if (view.hand != null) {
                Actions.setBounds(root.posX, root.posY, root.level, root.cost, view);
            }
        }
        if (image != null && (image.getWidth() != width || image.getHeight() != height)) {
            image = Image.createImage(width, height);
        }
        root.dirty = true;
    }

    // Whether the painter is already laid out for a width x height canvas.
    public static boolean fitsCanvas(int width, int height, GameState root) {
        short[] bounds = cameraState.bounds;
        return bounds[2] == width && bounds[3] == height;
    }

    // The input state that pointer events go to: the kind-39 tracker, made on first use.
    public static VmState selectedFrame() {
        if (pointer == null) {
            pointer = new VmState(39);
            // Pointer events are tracked only on a canvas that reports them.
            pointer.state = (short) (canvas.hasPointerEvents() ? 1 : 0);
        }
        return pointer;
    }

    // On resume an input state other than the tracker only has the screen drawn again.
    public static void refreshFrame(VmState frame) {
        getPlayerSprite().dirty = true;
    }

    // On resume a pointer that was down is let go: the tracked widget gets the release at the
    // last point and is no longer tracked.
    public static void finishFrame(VmState frame) {
        GameState tracked = ((GameState[]) frame.slots[0])[0];
        if (tracked != null) {
            setSlot(tracked, (byte) -118, packKey(((short[][]) frame.slots[2])[0], (byte) 0), frame);
            ((GameState[]) frame.slots[0])[0] = null;
        }
    }

    // The shown node under the point: children are tried before their parent, and later
    // children, drawn on top, before earlier ones. Null when no shown node covers the point.
    public static GameState findWidgetAt(short x, short y, GameState node) {
        if (node == null || !node.enabled) {
            return null;
        }
        GameState hit = null;
        for (GameState child = node.child; child != null; child = child.next) {
            GameState found = findWidgetAt(x, y, child);
            if (found != null) {
                hit = found;
            }
        }
        if (hit != null) {
            return hit;
        }
        short[] local = Actions.toAbsolutePoint(Actions.pair(x, y), node);
        if (local[0] >= 0 && local[0] < node.level && local[1] >= 0 && local[1] < node.cost) {
            return node;
        }
        return null;
    }

    // The item id of a point: x in the high half, y in the low half, pointer above x.
    public static int packKey(short[] point, byte pointerId) {
        return (point[0] + (pointerId << 12)) << 16 | point[1] & 0xFFFF;
    }

    public static void copyPoint(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
    }

    // Sends a pointer event (-116 move, -117 press, -118 release) to a widget and up its parents.
    public static void setSlot(GameState widget, byte event, int itemId, VmState pointerState) {
        if (widget != null) {
            processEvent(widget, event, itemId, widget);
        }
    }

    // Tells the widget the pointer left (-115) with the given code.
    public static void moveStep(GameState widget, byte event, int itemId, byte code, VmState pointerState) {
        if (widget != null) {
            processEvent(widget, event, code, widget);
        }
    }
}
