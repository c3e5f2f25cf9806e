// Steering of the player sprite: picks a target node among the nodes of the current group
// and stores the offset from the player to that node.
public final class Actions {

    // Chooses the node to steer toward (nodeIndex < 0 lets the current group decide) and
    // writes the x/y offset to it into host slots 7 and 8.
    public static void steerToNode(int nodeIndex, VmState host) {
        int nearestIndex = -1;
        int aheadIndex = -1;
        int nearestDist = 0;
        int aheadDist = 0;
        int outsideNode = 1;
        int nearestWrapped = 0;
        int aheadWrapped = 0;
        int currentWrapped = 0;
        VmState player = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        int currentIndex = getIndexX(player);
        // The group picks the node only when no index is given, a group is set, and the child
        // item's state is 0. In every other case nodeIndex is used as passed.
        if ((VmState) host.slots[12] != null && getChildItem(player).state == 0 && nodeIndex < 0) {
            int nextIndex = -1;
            int nextDir = -1;
            short bestCoord = 0;
            VmState sprite = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
            byte mode = ActionHandler.getByteSlot4(sprite);
            int groupIndex = getIndexX(sprite);
            // Mode 36 always takes the own-node path below, even when the player is not on the
            // group's own node.
            if (mode != 36 && groupIndex != ActionHandler.getIntAt(1, (VmState) host.slots[12])) {
                int linkDir = -1;
                // Only the first slot holding groupIndex counts. Its direction value from slot 15
                // selects the branch below.
                for (int slot = 0; slot < 6; slot++) {
                    if (groupIndex == ((int[]) ((VmState) host.slots[12]).slots[7])[slot]) {
                        linkDir = ((int[]) host.slots[15])[slot];
                        break;
                    }
                }
                // If groupIndex is not in the group's link list, linkDir stays -1 and no branch
                // below runs. nextIndex then stays -1, and the whole node table is scanned.
                if (linkDir == 0) {
                    if (getIntAt(5, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            // A candidate must be a real link (index >= 0), exist, have a nonzero
                            // step, lie strictly past the current node on the tested axis, and
                            // come through an accepted direction. Among those, the closest one
                            // wins. bestCoord 0 doubles as "nothing picked yet", so a pick at
                            // coordinate 0 is replaced by any later candidate.
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && (((int[]) host.slots[15])[slot] == 0 || ((int[]) host.slots[15])[slot] == 7
                                    || ((int[]) host.slots[15])[slot] == 6) && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                        // Nothing matched: fall back to the group's own node. Only some input
                        // sides have this fallback. On the others, an empty search leaves
                        // nextIndex at -1.
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                    // The four side tests are separate ifs, not an else-if chain. When both int 5
                    // and int 4 are nonzero, a later test may replace the pick of an earlier one.
                    if (getIntAt(5, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && (((int[]) host.slots[15])[slot] == 0 || ((int[]) host.slots[15])[slot] == 1)
                                    && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                    }
                    if (getIntAt(4, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[groupIndex].limit
                                    && (((int[]) host.slots[15])[slot] == 0 || ((int[]) host.slots[15])[slot] == 1
                                    || ((int[]) host.slots[15])[slot] == 2) && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                    if (getIntAt(4, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[groupIndex].limit
                                    && (((int[]) host.slots[15])[slot] == 0 || ((int[]) host.slots[15])[slot] == 7)
                                    && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                    }
                } else if (linkDir == 1) {
                    // Each linkDir branch accepts its own direction plus nearby values that depend
                    // on the side. Here, for int 5 on either side, only direction 1 is accepted.
                    if (getIntAt(5, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && ((int[]) host.slots[15])[slot] == 1 && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                    if (getIntAt(5, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && ((int[]) host.slots[15])[slot] == 1 && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                    }
                    if (getIntAt(4, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[groupIndex].limit) {
                                // Links of direction 1 or 2 rank above direction 3. A 1 or 2 link
                                // is taken when nothing is picked yet, when it lies nearer, or
                                // when the current pick came through direction 3. A direction-3
                                // link is taken only while no 1 or 2 link is picked and it lies
                                // nearer. nextDir carries the direction of the pick from one slot
                                // to the next.
                                if (((int[]) host.slots[15])[slot] != 1 && ((int[]) host.slots[15])[slot] != 2
                                        || bestCoord != 0 && ((VmState[]) host.slots[14])[neighbor].limit >= bestCoord && nextDir != 3) {
                                    if (nextDir != 1 && nextDir != 2 && ((int[]) host.slots[15])[slot] == 3
                                            && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit < bestCoord)) {
                                        nextIndex = neighbor;
                                        bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                                        nextDir = ((int[]) host.slots[15])[slot];
                                    }
                                } else {
                                    nextIndex = neighbor;
                                    bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                                    nextDir = ((int[]) host.slots[15])[slot];
                                }
                            }
                        }
                    }
                    if (getIntAt(4, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[groupIndex].limit) {
                                // Same two-level rule as for int 4 < 0, with 1 and 0 as the
                                // preferred directions and 7 as the lower-ranked one. A 1 or 0
                                // link replaces a direction-7 pick whatever its distance.
                                if (((int[]) host.slots[15])[slot] != 1 && ((int[]) host.slots[15])[slot] != 0
                                        || bestCoord != 0 && ((VmState[]) host.slots[14])[neighbor].limit <= bestCoord && nextDir != 7) {
                                    if (nextDir != 1 && nextDir != 0 && ((int[]) host.slots[15])[slot] == 7
                                            && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit > bestCoord)) {
                                        nextIndex = neighbor;
                                        bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                                        nextDir = ((int[]) host.slots[15])[slot];
                                    }
                                } else {
                                    nextIndex = neighbor;
                                    bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                                    nextDir = ((int[]) host.slots[15])[slot];
                                }
                            }
                        }
                    }
                } else if (linkDir == 2) {
                    // For linkDir 2, the accepted sets are {2,3,4}, {2,1}, {2,3} and {2,1,0} for
                    // the four sides in order. The first and last fall back to the own node.
                    if (getIntAt(5, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && (((int[]) host.slots[15])[slot] == 2 || ((int[]) host.slots[15])[slot] == 3
                                    || ((int[]) host.slots[15])[slot] == 4) && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                    if (getIntAt(5, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && (((int[]) host.slots[15])[slot] == 2 || ((int[]) host.slots[15])[slot] == 1)
                                    && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                    }
                    if (getIntAt(4, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[groupIndex].limit
                                    && (((int[]) host.slots[15])[slot] == 2 || ((int[]) host.slots[15])[slot] == 3)
                                    && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                    }
                    if (getIntAt(4, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[groupIndex].limit
                                    && (((int[]) host.slots[15])[slot] == 2 || ((int[]) host.slots[15])[slot] == 1
                                    || ((int[]) host.slots[15])[slot] == 0) && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                } else if (linkDir == 3) {
                    // For linkDir 3, the int 5 sides use the two-level rule, and the int 4 sides
                    // accept only direction 3.
                    if (getIntAt(5, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[groupIndex].baseIndex) {
                                // Two-level rule: directions 3 and 4 rank above 5. A direction-5
                                // link is accepted only while no 3 or 4 link is picked and it lies
                                // nearer than the current pick.
                                if (((int[]) host.slots[15])[slot] != 3 && ((int[]) host.slots[15])[slot] != 4
                                        || bestCoord != 0 && ((VmState[]) host.slots[14])[neighbor].baseIndex >= bestCoord && nextDir != 5) {
                                    if (nextDir != 3 && nextDir != 4 && ((int[]) host.slots[15])[slot] == 5
                                            && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex < bestCoord)) {
                                        nextIndex = neighbor;
                                        bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                                        nextDir = ((int[]) host.slots[15])[slot];
                                    }
                                } else {
                                    nextIndex = neighbor;
                                    bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                                    nextDir = ((int[]) host.slots[15])[slot];
                                }
                            }
                        }
                    }
                    if (getIntAt(5, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[groupIndex].baseIndex) {
                                // Two-level rule: directions 3 and 2 rank above 1. A 3 or 2 link
                                // replaces a direction-1 pick whatever its distance.
                                if (((int[]) host.slots[15])[slot] != 3 && ((int[]) host.slots[15])[slot] != 2
                                        || bestCoord != 0 && ((VmState[]) host.slots[14])[neighbor].baseIndex <= bestCoord && nextDir != 1) {
                                    if (nextDir != 3 && nextDir != 2 && ((int[]) host.slots[15])[slot] == 1
                                            && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex > bestCoord)) {
                                        nextIndex = neighbor;
                                        bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                                        nextDir = ((int[]) host.slots[15])[slot];
                                    }
                                } else {
                                    nextIndex = neighbor;
                                    bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                                    nextDir = ((int[]) host.slots[15])[slot];
                                }
                            }
                        }
                    }
                    if (getIntAt(4, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[groupIndex].limit
                                    && ((int[]) host.slots[15])[slot] == 3 && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                    }
                    if (getIntAt(4, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[groupIndex].limit
                                    && ((int[]) host.slots[15])[slot] == 3 && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                } else if (linkDir == 4) {
                    // For linkDir 4, the accepted sets are {4,5}, {4,3,2}, {4,3} and {4,5,6}. Only
                    // the last side falls back to the own node.
                    if (getIntAt(5, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && (((int[]) host.slots[15])[slot] == 4 || ((int[]) host.slots[15])[slot] == 5)
                                    && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                    }
                    if (getIntAt(5, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && (((int[]) host.slots[15])[slot] == 4 || ((int[]) host.slots[15])[slot] == 3
                                    || ((int[]) host.slots[15])[slot] == 2) && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                    }
                    if (getIntAt(4, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[groupIndex].limit
                                    && (((int[]) host.slots[15])[slot] == 4 || ((int[]) host.slots[15])[slot] == 3)
                                    && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                    }
                    if (getIntAt(4, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[groupIndex].limit
                                    && (((int[]) host.slots[15])[slot] == 4 || ((int[]) host.slots[15])[slot] == 5
                                    || ((int[]) host.slots[15])[slot] == 6) && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                } else if (linkDir == 5) {
                    // For linkDir 5, only direction 5 is accepted on the int 5 sides, and the int
                    // 4 sides use the two-level rule.
                    if (getIntAt(5, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && ((int[]) host.slots[15])[slot] == 5 && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                    }
                    if (getIntAt(5, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && ((int[]) host.slots[15])[slot] == 5 && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                    if (getIntAt(4, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[groupIndex].limit) {
                                // Two-level rule: directions 5 and 4 rank above 3, judged on limit
                                // rather than baseIndex.
                                if (((int[]) host.slots[15])[slot] != 5 && ((int[]) host.slots[15])[slot] != 4
                                        || bestCoord != 0 && ((VmState[]) host.slots[14])[neighbor].limit >= bestCoord && nextDir != 3) {
                                    if (nextDir != 5 && nextDir != 4 && ((int[]) host.slots[15])[slot] == 3
                                            && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit < bestCoord)) {
                                        nextIndex = neighbor;
                                        bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                                        nextDir = ((int[]) host.slots[15])[slot];
                                    }
                                } else {
                                    nextIndex = neighbor;
                                    bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                                    nextDir = ((int[]) host.slots[15])[slot];
                                }
                            }
                        }
                    }
                    if (getIntAt(4, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[groupIndex].limit) {
                                // Two-level rule: directions 5 and 6 rank above 7. A direction-7
                                // link is accepted only while no 5 or 6 link is picked.
                                if (((int[]) host.slots[15])[slot] != 5 && ((int[]) host.slots[15])[slot] != 6
                                        || bestCoord != 0 && ((VmState[]) host.slots[14])[neighbor].limit <= bestCoord && nextDir != 7) {
                                    if (nextDir != 5 && nextDir != 6 && ((int[]) host.slots[15])[slot] == 7
                                            && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit > bestCoord)) {
                                        nextIndex = neighbor;
                                        bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                                        nextDir = ((int[]) host.slots[15])[slot];
                                    }
                                } else {
                                    nextIndex = neighbor;
                                    bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                                    nextDir = ((int[]) host.slots[15])[slot];
                                }
                            }
                        }
                    }
                } else if (linkDir == 6) {
                    // For linkDir 6, the accepted sets are {6,5}, {6,7,0}, {6,5,4} and {6,7}. Only
                    // the third side falls back to the own node.
                    if (getIntAt(5, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && (((int[]) host.slots[15])[slot] == 6 || ((int[]) host.slots[15])[slot] == 5)
                                    && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                    }
                    if (getIntAt(5, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[groupIndex].baseIndex
                                    && (((int[]) host.slots[15])[slot] == 6 || ((int[]) host.slots[15])[slot] == 7
                                    || ((int[]) host.slots[15])[slot] == 0) && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                            }
                        }
                    }
                    if (getIntAt(4, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[groupIndex].limit
                                    && (((int[]) host.slots[15])[slot] == 6 || ((int[]) host.slots[15])[slot] == 5
                                    || ((int[]) host.slots[15])[slot] == 4) && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                    if (getIntAt(4, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[groupIndex].limit
                                    && (((int[]) host.slots[15])[slot] == 6 || ((int[]) host.slots[15])[slot] == 7)
                                    && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                    }
                } else if (linkDir == 7) {
                    // For linkDir 7, the int 5 sides use the two-level rule, and the int 4 sides
                    // accept only direction 7.
                    if (getIntAt(5, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[groupIndex].baseIndex) {
                                // Two-level rule: directions 7 and 6 rank above 5.
                                if (((int[]) host.slots[15])[slot] != 7 && ((int[]) host.slots[15])[slot] != 6
                                        || bestCoord != 0 && ((VmState[]) host.slots[14])[neighbor].baseIndex >= bestCoord && nextDir != 5) {
                                    if (nextDir != 7 && nextDir != 6 && ((int[]) host.slots[15])[slot] == 5
                                            && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex < bestCoord)) {
                                        nextIndex = neighbor;
                                        bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                                        nextDir = ((int[]) host.slots[15])[slot];
                                    }
                                } else {
                                    nextIndex = neighbor;
                                    bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                                    nextDir = ((int[]) host.slots[15])[slot];
                                }
                            }
                        }
                    }
                    if (getIntAt(5, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[groupIndex].baseIndex) {
                                // Two-level rule: directions 7 and 0 rank above 1. A 7 or 0 link
                                // replaces a direction-1 pick whatever its distance.
                                if (((int[]) host.slots[15])[slot] != 7 && ((int[]) host.slots[15])[slot] != 0
                                        || bestCoord != 0 && ((VmState[]) host.slots[14])[neighbor].baseIndex <= bestCoord && nextDir != 1) {
                                    if (nextDir != 7 && nextDir != 0 && ((int[]) host.slots[15])[slot] == 1
                                            && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].baseIndex > bestCoord)) {
                                        nextIndex = neighbor;
                                        bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                                        nextDir = ((int[]) host.slots[15])[slot];
                                    }
                                } else {
                                    nextIndex = neighbor;
                                    bestCoord = ((VmState[]) host.slots[14])[neighbor].baseIndex;
                                    nextDir = ((int[]) host.slots[15])[slot];
                                }
                            }
                        }
                    }
                    if (getIntAt(4, host) < 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[groupIndex].limit
                                    && ((int[]) host.slots[15])[slot] == 7 && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit < bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                        if (nextIndex == -1) {
                            nextIndex = ActionHandler.getIntAt(1, (VmState) host.slots[12]);
                        }
                    }
                    if (getIntAt(4, host) > 0) {
                        for (int slot = 0; slot < 6; slot++) {
                            int neighbor = ((int[]) ((VmState) host.slots[12]).slots[7])[slot];
                            if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                    && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[groupIndex].limit
                                    && ((int[]) host.slots[15])[slot] == 7 && (bestCoord == 0 || ((VmState[]) host.slots[14])[neighbor].limit > bestCoord)) {
                                nextIndex = neighbor;
                                bestCoord = ((VmState[]) host.slots[14])[neighbor].limit;
                            }
                        }
                    }
                }
            } else {
                // The player is on the group's own node: follow the links of that node.
                if (getIntAt(5, host) < 0) {
                    // These tests form an else-if chain, so a nonzero int 5 hides int 4 and at
                    // most one side is searched.
                    for (int slot = 0; slot < 6; slot++) {
                        // Here the links of groupIndex's own node are searched instead of the
                        // group's list in slot 12.
                        int neighbor = ((int[]) ((VmState[]) host.slots[14])[groupIndex].slots[7])[slot];
                        if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[groupIndex].baseIndex) {
                            // Direction 5 outranks 6, and 6 outranks 4. A 6 link is taken only
                            // while no 5 link is picked, and a 4 link only while neither 5 nor 6
                            // is. Distance decides only between links of the same rank.
                            if (((int[]) host.slots[15])[slot] == 5
                                    && (nextDir != 5 || nextIndex == 5 && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[nextIndex].baseIndex)) {
                                nextIndex = neighbor;
                                nextDir = 5;
                            } else if (((int[]) host.slots[15])[slot] == 6 && nextDir != 5
                                    && (nextDir != 6 || nextIndex == 6 && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[nextIndex].baseIndex)) {
                                nextIndex = neighbor;
                                nextDir = 6;
                            } else if (((int[]) host.slots[15])[slot] == 4 && nextDir != 5 && nextDir != 6
                                    && (nextDir != 4 || nextIndex == 4 && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[nextIndex].baseIndex)) {
                                nextIndex = neighbor;
                                nextDir = 4;
                            }
                        }
                    }
                } else if (getIntAt(5, host) > 0) {
                    for (int slot = 0; slot < 6; slot++) {
                        int neighbor = ((int[]) ((VmState[]) host.slots[14])[groupIndex].slots[7])[slot];
                        if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0
                                && ((VmState[]) host.slots[14])[neighbor].baseIndex < ((VmState[]) host.slots[14])[groupIndex].baseIndex) {
                            // Priority here is 1, then 0, then 2. A lower-ranked link never
                            // replaces a higher-ranked pick.
                            if (((int[]) host.slots[15])[slot] == 1
                                    && (nextDir != 1 || nextIndex == 1 && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[nextIndex].baseIndex)) {
                                nextIndex = neighbor;
                                nextDir = 1;
                            } else if (((int[]) host.slots[15])[slot] == 0 && nextDir != 1
                                    && (nextDir != 0 || nextIndex == 0 && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[nextIndex].baseIndex)) {
                                nextIndex = neighbor;
                                nextDir = 0;
                            } else if (((int[]) host.slots[15])[slot] == 2 && nextDir != 1 && nextDir != 0
                                    && (nextDir != 2 || nextIndex == 2 && ((VmState[]) host.slots[14])[neighbor].baseIndex > ((VmState[]) host.slots[14])[nextIndex].baseIndex)) {
                                nextIndex = neighbor;
                                nextDir = 2;
                            }
                        }
                    }
                } else if (getIntAt(4, host) < 0) {
                    for (int slot = 0; slot < 6; slot++) {
                        int neighbor = ((int[]) ((VmState[]) host.slots[14])[groupIndex].slots[7])[slot];
                        if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0) {
                            // On a wrapping map (int 6 equal to 2), the link from node 19 to node
                            // 1 is taken at once, without the limit test below. The loop stops
                            // there, so no later slot can replace it.
                            if (getIntAt(6, host) == 2 && groupIndex == 19 && neighbor == 1) {
                                nextIndex = neighbor;
                                break;
                            }
                            if (((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[groupIndex].limit) {
                                // Priority here is 3, then 2, then 4, among neighbours with a
                                // larger limit than the own node.
                                if (((int[]) host.slots[15])[slot] == 3 && (nextDir != 3
                                        || nextIndex == 3 && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[nextIndex].limit)) {
                                    nextIndex = neighbor;
                                    nextDir = 3;
                                } else if (((int[]) host.slots[15])[slot] == 2 && nextDir != 3 && (nextDir != 2
                                        || nextIndex == 2 && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[nextIndex].limit)) {
                                    nextIndex = neighbor;
                                    nextDir = 2;
                                } else if (((int[]) host.slots[15])[slot] == 4 && nextDir != 3 && nextDir != 2 && (nextDir != 4
                                        || nextIndex == 4 && ((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[nextIndex].limit)) {
                                    nextIndex = neighbor;
                                    nextDir = 4;
                                }
                            }
                        }
                    }
                } else if (getIntAt(4, host) > 0) {
                    for (int slot = 0; slot < 6; slot++) {
                        int neighbor = ((int[]) ((VmState[]) host.slots[14])[groupIndex].slots[7])[slot];
                        if (neighbor >= 0 && ((VmState[]) host.slots[14])[neighbor] != null && ((VmState[]) host.slots[14])[neighbor].step != 0) {
                            // Mirror of the 19-to-1 case for the other side: from node 1 the link
                            // to node 19 is taken at once and the loop ends.
                            if (getIntAt(6, host) == 2 && groupIndex == 1 && neighbor == 19) {
                                nextIndex = neighbor;
                                break;
                            }
                            if (((VmState[]) host.slots[14])[neighbor].limit < ((VmState[]) host.slots[14])[groupIndex].limit) {
                                // Priority here is 7, then 0, then 6, among neighbours with a
                                // smaller limit than the own node.
                                if (((int[]) host.slots[15])[slot] == 7 && (nextDir != 7
                                        || nextIndex == 7 && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[nextIndex].limit)) {
                                    nextIndex = neighbor;
                                    nextDir = 7;
                                } else if (((int[]) host.slots[15])[slot] == 0 && nextDir != 7 && (nextDir != 0
                                        || nextIndex == 0 && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[nextIndex].limit)) {
                                    nextIndex = neighbor;
                                    nextDir = 0;
                                } else if (((int[]) host.slots[15])[slot] == 6 && nextDir != 7 && nextDir != 0 && (nextDir != 6
                                        || nextIndex == 6 && ((VmState[]) host.slots[14])[neighbor].limit > ((VmState[]) host.slots[14])[nextIndex].limit)) {
                                    nextIndex = neighbor;
                                    nextDir = 6;
                                }
                            }
                        }
                    }
                }
                // No usable link: stay on the current group node, so nodeIndex is never -1 after
                // this path.
                if (nextIndex == -1) {
                    nextIndex = groupIndex;
                }
            }
            // nodeIndex may still be -1 here. That is only possible from the first branch, since
            // the own-node path always falls back to groupIndex.
            nodeIndex = nextIndex;
        }
        int scanStart;
        int scanEnd;
        // A given index whose table entry is null is treated like no index: all 42 entries are
        // scanned.
        if (nodeIndex >= 0) {
            if (((VmState[]) host.slots[14])[nodeIndex] == null) {
                scanStart = 0;
                scanEnd = 42;
            } else {
                scanStart = nodeIndex;
                scanEnd = nodeIndex + 1;
            }
        } else {
            scanStart = 0;
            scanEnd = 42;
        }
        for (int nodeIdx = scanStart; nodeIdx < scanEnd; nodeIdx++) {
            VmState node = ((VmState[]) host.slots[14])[nodeIdx];
            // With a group set and slot 13 empty, nodes whose step is 0 are left out of the scan.
            if (node != null && ((VmState) host.slots[12] == null || (VmState) host.slots[13] != null || node.step != 0)) {
                int wrapped = 0;
                int dx;
                if (ActionHandler.getShortAt(3, host) < node.limit) {
                    dx = node.limit - ActionHandler.getShortAt(3, host);
                } else {
                    dx = ActionHandler.getShortAt(3, host) - node.limit;
                }
                // On a wrapping map the shorter way may lead across the edge.
                if (getIntAt(6, host) == 2 && dx > ActionHandler.getShortAt(14, host) / 2) {
                    wrapped = 1;
                    if (nodeIdx == currentIndex) {
                        currentWrapped = 1;
                    }
                    dx = ActionHandler.getShortAt(21, host) - dx;
                }
                int dy;
                if (ActionHandler.getShortAt(4, host) < node.baseIndex) {
                    dy = node.baseIndex - ActionHandler.getShortAt(4, host);
                } else {
                    dy = ActionHandler.getShortAt(4, host) - node.baseIndex;
                }
                // Squared distance is enough, since it is only compared.
                int dist = dx * dx + dy * dy;
                // Once the player is found inside any scanned node, the bounds test is skipped for
                // the rest of the loop.
                if (outsideNode != 0) {
                    short left = ((Bounds) node.slots[4]).x;
                    short right = (short) (left + ((Bounds) node.slots[4]).width);
                    short top = ((Bounds) node.slots[4]).y;
                    short bottom = (short) (top + ((Bounds) node.slots[4]).height);
                    // Strict comparisons: a point exactly on a node's edge counts as outside it.
                    if (left < ActionHandler.getShortAt(3, host) && ActionHandler.getShortAt(3, host) < right
                            && top < ActionHandler.getShortAt(4, host) && ActionHandler.getShortAt(4, host) < bottom) {
                        outsideNode = 0;
                    }
                }
                // Strict less-than keeps the lower index on equal distances.
                if (nearestIndex == -1 || dist < nearestDist) {
                    nearestWrapped = wrapped;
                    nearestIndex = nodeIdx;
                    nearestDist = dist;
                }
                int isAhead = 0;
                // The player's current node is never counted as ahead, so an ahead pick always
                // means a change of node.
                if (nodeIdx != currentIndex) {
                    int wrappedHere = wrapped;
                    VmState sprite = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
                    VmState target = ((VmState[]) host.slots[14])[nodeIdx];
                    // The default window is 60 by 50. With a group set and a child state of 0,
                    // shorts 14 and 10 replace it.
                    short rangeX = 60;
                    short rangeY = 50;
                    if ((VmState) host.slots[12] != null && getChildItem(sprite).state == 0) {
                        rangeX = ActionHandler.getShortAt(14, host);
                        rangeY = ActionHandler.getShortAt(10, host);
                    }
                    int inDirection = 0;
                    // A positive int 5 means a target with baseIndex at or below y; a negative one
                    // means at or above. The int 4 test can only set the flag, never clear it,
                    // before the wrap inversion.
                    if (getIntAt(5, host) > 0) {
                        if (target.baseIndex <= ActionHandler.getShortAt(4, host)) {
                            inDirection = 1;
                        }
                    } else if (getIntAt(5, host) < 0 && target.baseIndex >= ActionHandler.getShortAt(4, host)) {
                        inDirection = 1;
                    }
                    if (getIntAt(4, host) > 0) {
                        if (target.limit <= ActionHandler.getShortAt(3, host)) {
                            inDirection = 1;
                        }
                        // A node reached across the edge lies on the opposite coordinate side, so
                        // the flag is inverted. The inversion applies to the combined flag, so a
                        // match already set by the int 5 test is also flipped.
                        if (wrappedHere != 0) {
                            if (inDirection != 0) {
                                inDirection = 0;
                            } else {
                                inDirection = 1;
                            }
                        }
                    } else if (getIntAt(4, host) < 0) {
                        if (target.limit >= ActionHandler.getShortAt(3, host)) {
                            inDirection = 1;
                        }
                        // Same inversion as for int 4 > 0, for targets reached across the edge.
                        if (wrappedHere != 0) {
                            if (inDirection != 0) {
                                inDirection = 0;
                            } else {
                                inDirection = 1;
                            }
                        }
                    }
                    int inRange = 0;
                    // The window is tested across the direction of motion: x against rangeX for
                    // int 5 input, otherwise y against rangeY. Bounds are strict, and with no
                    // input on either axis nothing is ahead.
                    if (inDirection != 0) {
                        if (getIntAt(5, host) != 0) {
                            if (target.limit > ActionHandler.getShortAt(3, host) - rangeX && target.limit < ActionHandler.getShortAt(3, host) + rangeX) {
                                inRange = 1;
                            }
                        } else if (getIntAt(4, host) != 0 && target.baseIndex > ActionHandler.getShortAt(4, host) - rangeY
                                && target.baseIndex < ActionHandler.getShortAt(4, host) + rangeY) {
                            inRange = 1;
                        }
                    }
                    isAhead = inRange;
                }
                // Among nodes ahead, the nearest one wins, with the same tie rule as the nearest
                // pick.
                if (isAhead != 0 && (aheadIndex == -1 || dist < aheadDist)) {
                    aheadWrapped = wrapped;
                    aheadIndex = nodeIdx;
                    aheadDist = dist;
                }
            }
        }
        int useWrap = 0;
        // Without a pending request (int 3 <= 0 and limit 0), the current node is kept unless a
        // node ahead was found. Its wrap flag is only set if the current node was part of the
        // scan.
        if (getIntAt(3, host) <= 0 && host.limit == 0) {
            if (aheadIndex != -1) {
                useWrap = aheadWrapped;
                currentIndex = aheadIndex;
            } else {
                useWrap = currentWrapped;
            }
        } else {
            // The request is one-shot: int 3 and limit are cleared here, so the next call takes
            // the first path unless something sets them again.
            setIntAt(3, 0, host);
            host.limit = 0;
            // Being inside a node's bounds makes the nearest node win over the ahead node. If
            // neither is found, currentIndex stays as read from the player and useWrap stays 0.
            if (outsideNode == 0) {
                if (nearestIndex != -1) {
                    useWrap = nearestWrapped;
                    currentIndex = nearestIndex;
                }
            } else if (aheadIndex != -1) {
                useWrap = aheadWrapped;
                currentIndex = aheadIndex;
            } else if (nearestIndex != -1) {
                useWrap = nearestWrapped;
                currentIndex = nearestIndex;
            }
        }
        // With mode 36 and a group set, arrangeSlots is called with the final index before the
        // offsets are written.
        if (ActionHandler.getByteSlot4(player) == 36 && (VmState) host.slots[12] != null) {
            ActionHandler.arrangeSlots(currentIndex, false, true, host);
        }
        // Offset across the edge. For example, with x = 10, limit = 600 and width 640, short 7 =
        // 10 + 640 - 600 = 50. With x = 630 and limit = 20, it is 630 - 640 - 20 = -30.
        if (useWrap != 0) {
            if (ActionHandler.getShortAt(3, host) < ((VmState[]) host.slots[14])[currentIndex].limit) {
                ActionHandler.setShortAt(7, (short) (ActionHandler.getShortAt(3, host) + ActionHandler.getShortAt(21, host) - ((VmState[]) host.slots[14])[currentIndex].limit), host);
            } else {
                ActionHandler.setShortAt(7, (short) (ActionHandler.getShortAt(3, host) - ActionHandler.getShortAt(21, host) - ((VmState[]) host.slots[14])[currentIndex].limit), host);
            }
            // Only on the wrapped path, and only when the child item's state is nonzero, is the x
            // offset scaled by int 0. The cast back to short truncates large products.
            if (getIntAt(0, host) != 0 && getChildItem(player).state != 0) {
                ActionHandler.setShortAt(7, (short) (getIntAt(0, host) * ActionHandler.getShortAt(7, host)), host);
            }
        } else {
            ActionHandler.setShortAt(7, (short) (ActionHandler.getShortAt(3, host) - ((VmState[]) host.slots[14])[currentIndex].limit), host);
        }
        // The y offset never wraps; only x is adjusted for the edge.
        ActionHandler.setShortAt(8, (short) (ActionHandler.getShortAt(4, host) - ((VmState[]) host.slots[14])[currentIndex].baseIndex), host);
        // The chosen node is stored in the player's int 22.
        setIntAt(22, currentIndex, player);
        // Slots are applied only when the player has a target.
        if (ActionHandler.getTarget(player) != null) {
            ActionHandler.applySlots(ActionHandler.getTarget(player).slots);
        }
    }
}
