import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.IOException;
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
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        int currentIndex = getIndexX(player);
        // The group picks the node only when no index is given, a group is set, and the child
        // item's state is 0. In every other case nodeIndex is used as passed.
        if ((VmState) host.slots[12] != null && getGroupAt(player).state == 0 && nodeIndex < 0) {
            int nextIndex = -1;
            int nextDir = -1;
            short bestCoord = 0;
            VmState sprite = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
            byte mode = ActionHandler.getSlot4Byte(sprite);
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
                    short left = ((GameState) node.slots[4]).posX;
                    short right = (short) (left + ((GameState) node.slots[4]).level);
                    short top = ((GameState) node.slots[4]).posY;
                    short bottom = (short) (top + ((GameState) node.slots[4]).cost);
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
                    VmState sprite = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                    VmState target = ((VmState[]) host.slots[14])[nodeIdx];
                    // The default window is 60 by 50. With a group set and a child state of 0,
                    // shorts 14 and 10 replace it.
                    short rangeX = 60;
                    short rangeY = 50;
                    if ((VmState) host.slots[12] != null && getGroupAt(sprite).state == 0) {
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
        if (ActionHandler.getSlot4Byte(player) == 36 && (VmState) host.slots[12] != null) {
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
            if (getIntAt(0, host) != 0 && getGroupAt(player).state != 0) {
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
            ActionHandler.copyPair(ActionHandler.getTarget(player).counters);
        }
    }

    public static void arrange(VmState vm) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        final byte activeIndex = ActionHandler.getSlot4Byte(player);
        final VmState collectorVm = getGroupAt(player);
        // With a counter present, index 11 or 19 only refreshes the selection, folds the target
        // camera and returns, so none of the HUD items below are hidden or rebuilt. Without a
        // counter, both indexes fall through to their own branches further down.
        if (ActionHandler.hasCounter(player) && (activeIndex == 19|| activeIndex == 19||activeIndex==11)
        ) {

            refreshSelection(vm);
            foldBranch(ActionHandler.getTarget(player).records);

            return;
        }
        // With a counter present, index 33 returns before anything is touched. Its branch below is
        // reached only without a counter.
        if (ActionHandler.hasCounter(player) && activeIndex == 33) {

            return;
        }
        // Unlike 11 and 19, index 10 with a counter folds the camera and then falls through to the
        // full rebuild.
        if (ActionHandler.hasCounter(player) && activeIndex == 10) {

            foldBranch(ActionHandler.getTarget(player).records);

        }
        VmState panel = getChildAt(player);
        VmState tree = getLinkedChild(player);
        Buffer leftTile = null;
        GameState leftSprite = null;
        Buffer rightTile = null;
        // vm.slots[3] holds the cursor (item 184) for the rest of the method. The tail either lays
        // the right tile into it or hides it.
        vm.slots[3] = null;
        GameState cursor = (GameState) getItemAt(184,tree);
        vm.slots[3] = cursor;
        ((GameState) vm.slots[3]).paused = false;
        GameState rightBoard = (GameState) getItemAt(185,tree);
        ActionHandler.setSelected2(false, rightBoard);
        rightBoard.paused = false;
        refreshSelection(vm);
        GameState titleLabel = (GameState) getItemAt(166,tree);
        ActionHandler.setSelected2(false, titleLabel);
        GameState scoreLabel = (GameState) getItemAt(167,tree);
        ActionHandler.setSelected2(false, scoreLabel);
        GameState bestLabel = (GameState) getItemAt(165,tree);
        ActionHandler.setSelected2(false, bestLabel);
        GameState scoreValueSprite = (GameState) getItemAt(168,tree);
        ActionHandler.setSelected2(false, scoreValueSprite);
        GameState timeSprite = (GameState) getItemAt(169,tree);
        ActionHandler.setSelected2(false, timeSprite);
        GameState[] topRow = new GameState[4];
        for (int i = 0; i < 4; i++) {
            topRow[i] = new GameState(1);
        }
        for (int i = 0; i < 4; i++) {
            topRow[i] = (GameState) getItemAt((147 + i),tree);
            ActionHandler.setSelected2(false, topRow[i]);
        }
        GameState itemSprite = (GameState) getItemAt(170,tree);
        ActionHandler.setSelected2(false, itemSprite);
        GameState livesSprite = (GameState) getItemAt(171,tree);
        // The same setPosition call, using the item's own slots[0] and the second value from
        // toPair, is applied to items 171, 242, 229, 230 and 231 just before each is hidden.
        setPosition((livesSprite.counters[0]), pair(livesSprite.level, livesSprite.cost)[1],livesSprite);
        ActionHandler.setSelected2(false, livesSprite);
        GameState hudSprite1 = (GameState) getItemAt(172,tree);
        ActionHandler.setSelected2(false, hudSprite1);
        GameState hudSprite2 = (GameState) getItemAt(173,tree);
        ActionHandler.setSelected2(false, hudSprite2);
        // charIndex selects per-character items. For example, charIndex 2 picks buffer 19 (17 + 2)
        // and tile 203 (201 + 2), so it must stay within the range those item tables cover.
        byte charSlot = getByteAtTwo(player);
        int charIndex = ((int[]) player.slots[26])[charSlot];
        Buffer labelPrefix = (Buffer) getItemAt(96,tree);
        Buffer labelSuffix = (Buffer) getItemAt(97,tree);
        Buffer bufFrame = (Buffer) getItemAt((17 + charIndex),tree);
        Tile popupTile = (Tile) getItemAt((201 + charIndex),tree);
        GameState popupFrame = (GameState) getItemAt(219,tree);
        ActionHandler.setSelected2(false, popupFrame);
        ActionHandler.setTile(popupTile, popupFrame);
        GameState portraitSprite = (GameState) getItemAt(220,tree);
        ActionHandler.setSelected2(false, portraitSprite);
        GameState background = (GameState) getItemAt(222,tree);
        ActionHandler.setSelected2(false, background);
        // vm.state is reset to 0 on every full rebuild. Only the index 31 branch with killedByHP
        // sets it back to 1.
        vm.state = 0;
        GameState rangeSprite = (GameState) getItemAt(242,tree);
        setPosition((rangeSprite.counters[0]), pair(rangeSprite.level, rangeSprite.cost)[1],rangeSprite);
        ActionHandler.setSelected2(false, rangeSprite);
        GameState captionSprite = (GameState) getItemAt(243,tree);
        ActionHandler.setSelected2(false, captionSprite);
        GameState iconSprite = (GameState) getItemAt(225,tree);
        ActionHandler.setSelected2(false, iconSprite);
        GameState altIconSprite = (GameState) getItemAt(226,tree);
        ActionHandler.setSelected2(false, altIconSprite);
        GameState spStart = (GameState) getItemAt(229,tree);
        setPosition((spStart.counters[0]), pair(spStart.level, spStart.cost)[1],spStart);
        ActionHandler.setSelected2(false, spStart);
        GameState spEnd = (GameState) getItemAt(232,tree);
        ActionHandler.setSelected2(false, spEnd);
        GameState hlStart = (GameState) getItemAt(230,tree);
        setPosition((hlStart.counters[0]), pair(hlStart.level, hlStart.cost)[1],hlStart);
        ActionHandler.setSelected2(false, hlStart);
        GameState hlEnd = (GameState) getItemAt(233,tree);
        ActionHandler.setSelected2(false, hlEnd);
        GameState spFinal = (GameState) getItemAt(231,tree);
        setPosition((spFinal.counters[0]), pair(spFinal.level, spFinal.cost)[1],spFinal);
        ActionHandler.setSelected2(false, spFinal);
        GameState endSprite = (GameState) getItemAt(234,tree);
        ActionHandler.setSelected2(false, endSprite);
        // Item 182 is the only item that is shown unconditionally on a full rebuild.
        ActionHandler.setSelected2(true, (GameState) getItemAt(182,tree));
        // Turned on for every rebuild. Indexes 23 and 24 turn it off again only when the
        // collector's state is 0.
        applyRecursive(true, ActionHandler.getTarget(player).records);
        GameState[] items = ActionHandler.createSprites(2);
        for (int i = 0; i < 2; i++) {
            items[i] = (GameState) getItemAt((215 + i),tree);
            ActionHandler.setSelected2(false, items[i]);
            setFrameIndex(0, items[i]);
        }
        GameState tutorial = (GameState) getItemAt(223,tree);
        ActionHandler.setSelected2(false, tutorial);
        setFrameIndex(0, tutorial);
        // place the tutorial sprite at a random spot near the background's extent
        short[] extent = ActionHandler.copyPair(toAbsolutePoint(ActionHandler.copyPair(ActionHandler.getDimensions(background.parent)), background));
        // For example, an extent of (-100, 50) gives x = 120 plus randomBetween(0, 41) and y = 70
        // plus randomBetween(0, 40). The absolute value makes a negative extent count the same as
        // a positive one.
        Actions.setPosition((short) ((Math.abs(extent[0])+20) + ActionHandler.randomBetween((short) 0, (short) 41)), (short) ((Math.abs(extent[1])+20) + ActionHandler.randomBetween((short) 0, (short) 40)),tutorial);
        if (activeIndex == 2) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            // The tile is read from the temporary sprite's slots[1] tree before resolveTurn is
            // called on it. Every createSprite use in this method keeps that order.
            VmState sibling =ActionHandler.createSprite(-2146500583);

            leftTile =(Buffer) getItemAt(8,(VmState) sibling.slots[1]);
            ActionHandler.resolveTurn(sibling);

            rightTile =(Buffer) getItemAt(23,tree);
        } else if (activeIndex == 46) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            VmState sibling =ActionHandler.createSprite(-2146500583);

            leftTile =(Buffer) getItemAt(22,(VmState) sibling.slots[1]);
            ActionHandler.resolveTurn(sibling);

            // The right tile starts as an empty Buffer, and items 96, 17 + charIndex and 97 are
            // appended to it in that order.
            rightTile =new Buffer(0);

            Buffer bufferLabel =rightTile;
            ActionHandler.appendInto(labelPrefix,bufferLabel);

            ActionHandler.appendInto(bufFrame,bufferLabel);

            ActionHandler.appendInto(labelSuffix,bufferLabel);
        } else if (activeIndex == 3) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(25,tree);
            if (getByteAtFive(player) == 2) {
                rightTile = (Buffer) getItemAt(27,tree);

            } else {
                rightTile =(Buffer) getItemAt(26,tree);

            }
        } else if (activeIndex == 5) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(28,tree);
            rightTile = (Buffer) getItemAt(29,tree);
        } else if (activeIndex == 7) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(28,tree);

            // The right tile is a new Buffer built from item 31. The score, item 98 and item 30
            // are then appended to it in that order.
            Buffer destBuffer = new Buffer((Buffer) getItemAt(31,tree),0);
            rightTile = destBuffer;
            int score = ActionHandler.getIntValue(player);
            Buffer temp = new Buffer(score,0);
            ActionHandler.appendInto(temp,destBuffer);
            Buffer bufferLabel =(Buffer) getItemAt(98,tree);
            ActionHandler.appendInto(bufferLabel,destBuffer);
            ActionHandler.appendInto((Buffer) getItemAt(30,tree), destBuffer);
        } else if (activeIndex == 8) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(32,tree);
            rightTile = (Buffer) getItemAt(34,tree);
        } else if (activeIndex == 9) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(32,tree);
            rightTile = (Buffer) getItemAt(33,tree);
        } else if (activeIndex == 11) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(39,tree);
            rightTile = (Buffer) getItemAt(40,tree);
        } else if (activeIndex == 13) {
            // Index 13 is the only branch with baseIndex 1 and left sprite 194. It sets no right
            // tile, so the cursor ends up hidden.
            vm.baseIndex = 1;

            leftSprite =(GameState) getItemAt(194,tree);

            leftTile =(Buffer) getItemAt(67,tree);
            // For i from 0 to 3, the count of matches for the value i + 1 is shown in item 159 +
            // i. For example, matches of 1 go to item 159 and matches of 4 go to item 162.
            for (int i = 0; i < 4; i++) {
                ActionHandler.setSelected2(true, (GameState) getItemAt((151 + i),tree));
                Buffer matchCount =new Buffer(ActionHandler.countMatches((short)(i + 1),player),0);
                GameState countSprite =(GameState) getItemAt((159 + i),tree);
                setFrameData(
                        matchCount,
                        countSprite);

                ActionHandler.setSelected2(true, countSprite);
            }
        } else if (activeIndex == 10) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(35,tree);

            rightTile = (Buffer) getItemAt(36,tree);
            ((GameState) vm.slots[3]).paused = false;
            ActionHandler.setSelected2(true, itemSprite);
            ActionHandler.setSelected2(true, livesSprite);
            Buffer bufText =new Buffer(getIntAt(7,player),0);
            Buffer bufText2 = new Buffer(getIntAt(17,player),0);
            setFrameData(
                    bufText,
                    hudSprite1);

            setFrameData(
                    bufText2,
                    hudSprite2);

            ActionHandler.setSelected2(true, hudSprite1);
            ActionHandler.setSelected2(true, hudSprite2);
        } else if (activeIndex == 19) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(44,tree);
            rightTile = (Buffer) getItemAt(45,tree);
        } else if (activeIndex == 20) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(44,tree);
            rightTile = (Buffer) getItemAt(46,tree);
        } else if (activeIndex == 47) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(39,tree);
            rightTile = (Buffer) getItemAt(41,tree);
        } else if (activeIndex == 26) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);
            rightTile = (Buffer) getItemAt(52,tree);
            int slot2 = ActionHandler.getSlot2Value(player);
            // Remaining count is the total for slot2 minus the active slots. For example, 5 - 2 =
            // 3. The active count is stored in slot 24 and shown in the best label.
            Buffer remaining =new Buffer((((int[]) player.slots[33])[slot2] - countActiveSlots(player)),0);
            setFrameData(
                    remaining,
                    scoreLabel);

            ActionHandler.setSlot24(countActiveSlots(player), player);
            setFrameData(
                    new Buffer(ActionHandler.getSlot24Value(player),0),
                    bestLabel);

        } else if (activeIndex == 27) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);
            rightTile = (Buffer) getItemAt(53,tree);
        } else if (activeIndex == 28) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);
            rightTile = (Buffer) getItemAt(54,tree);
        } else if (activeIndex == 29) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);
            rightTile = (Buffer) getItemAt(55,tree);
        } else if (activeIndex == 25) {
            // Index 25 leaves early when int 0 of vm is non-zero. By then every HUD item has
            // already been hidden and vm.state has been reset to 0.
            if (getIntAt(0,vm) != 0)
                return;
            vm.baseIndex = 0;
            setIntAt(10, 0,vm);
            ActionHandler.setSelected2(true, popupFrame);

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);

            ActionHandler.setSelected2(true, rightBoard);
            ActionHandler.setSelected2(false, (GameState) vm.slots[3]);

            rightTile =(Buffer) getItemAt(58,tree);
            int slot2 = ActionHandler.getSlot2Value(player);
            Buffer remaining = new Buffer((((int[]) player.slots[33])[slot2] - countActiveSlots(player)),0);
            setFrameData(
                    remaining,
                    scoreLabel);

            short labelX = (titleLabel.level);
            short labelWidth = (titleLabel.counters[0]);
            short valueWidth = (scoreLabel.counters[0]);
            // centre the title and score pair inside the title's parent
            int newCoord = ((int) (titleLabel.parent.level) - (int) (labelWidth + valueWidth)) / 2 - (((int) labelX - (int) labelWidth));
            short y = (titleLabel.posY);
            setPosition((short) (newCoord), y,titleLabel);

            setPosition((short) (labelX + newCoord), y,scoreLabel);

            ActionHandler.setSelected2(true, titleLabel);
            ActionHandler.setSelected2(true, scoreLabel);
            ActionHandler.setSlot24(countActiveSlots(player), player);
            setFrameData(
                    new Buffer(ActionHandler.getSlot24Value(player),0),
                    bestLabel);

            ActionHandler.setSelected2(true, bestLabel);
            ActionHandler.setSelected2(true, scoreValueSprite);
            ActionHandler.setSelected2(true, timeSprite);


        } else if (activeIndex == 33) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(60,tree);
        } else if (activeIndex == 34) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(61,tree);
        } else if (activeIndex == 35) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(62,tree);
        } else if (activeIndex == 48) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(65,tree);
        } else if (activeIndex == 49) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(66,tree);
        } else if (activeIndex == 38) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(68,tree);
            if (ActionHandler.hasCounter(player) && 
                    (getGroupAt(player)).state == 0) {
                VmState linkedState = ActionHandler.getLinkedState(player);

                removeNode((GameState) getItemAt(7,linkedState));
                forwardFlag(15,false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                // A positive value k in short slot 8 selects item 360 + k - 1 to clear and item
                // 356 + k - 1 to show. For example, k = 1 clears item 360 and shows item 356.
                if (ActionHandler.getShortSlot8(player) > 0) {
                    GameState clearedItem = (GameState) getItemAt(((360 +(int)  ActionHandler.getShortSlot8(player)) - 1),linkedState);
                    // A cleared item is made invisible, its score set to 0 and its flags zeroed
                    // before it is added to the player sprite's sibling list. Index 24 repeats
                    // this pattern for items 136 to 140.
                    clearedItem.enabled = false;
                    clearedItem.stage = 0;
                    ActionHandler.setObjectFlags(false, false, clearedItem);

                    ActionHandler.addToList(clearedItem, ActionHandler.getPlayerSprite().sibling);

                    GameState shownItem = (GameState)getItemAt(((356 +(int)  ActionHandler.getShortSlot8(player)) - 1),linkedState);
                    setFrameIndex(0, shownItem);
                    ActionHandler.setSelected2(true, shownItem);
                }
            }
        } else if (activeIndex == 39) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(69,tree);
        } else if (activeIndex == 50) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(70,tree);
        } else if (activeIndex == 51) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(71,tree);
        } else if (activeIndex == 52) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(72,tree);
        } else if (activeIndex == 30) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(73,tree);
            int charSlotIndex = getByteAtTwo(player);
            // Indexes 30 and 40 both write 1650 to int 18 of vm whenever they show the icon.
            setIntAt(18, 1650,vm);
            Buffer resultTile;
            // A non-negative entry in player.slots[27] selects tile 11 plus the character index.
            // Otherwise the tile comes from a temporary tree, using the opposite slot: slot index
            // 0 gives item 4, any other slot gives item 3.
            if (((int[]) player.slots[27])[charSlotIndex] >= 0) {
                resultTile =(Buffer) getItemAt((11 + ((int[]) player.slots[26])[charSlotIndex]),tree);

            } else {
                int otherSlot;
                if (getByteAtTwo(player) == 0) {
                    otherSlot = 1;
                } else {
                    otherSlot = 0;
                }

                VmState sibling =ActionHandler.createSprite(-2146500583);

                resultTile =(Buffer) getItemAt((3 + otherSlot),(VmState) sibling.slots[1]);
                ActionHandler.resolveTurn(sibling);
            }
            setFrameData(
                    resultTile,
                    iconSprite);

            ActionHandler.setSelected2(true,iconSprite);
            Actions.setFlagAt(4, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
        } else if (activeIndex == 31) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            ActionHandler.setSelected2(true, rightBoard);
            ActionHandler.setSelected2(false, (GameState) vm.slots[3]);
            boolean detectedExpectedMatch = false;
            int levelLimit = 0;
            boolean killedByHP = false;
            // A match is checked first, and tryCollect runs only when there is none, so
            // detectedExpectedMatch and killedByHP are never both true.
            if (connectMatching(player)) {
                detectedExpectedMatch = true;

                leftTile =(Buffer) getItemAt(74,tree);
                ActionHandler.setSelected2(true, background);
                for (int i = 0; i < 4; i++) {
                    updateSpritePosition(i, vm);
                }
            } else {
                if (ActionHandler.updateGroup(player)) {
                    killedByHP = true;

                    leftTile =(Buffer) getItemAt(75,tree);
                    ActionHandler.setSelected2(true, background);
                }
            }
            // Item 222 is the same item fetched as background above. It is shown again here, with
            // a frame taken from the target.
            if (detectedExpectedMatch || killedByHP) {


                VmState iterTarget = ((VmState[]) ActionHandler.getTarget(player).records.slots[2])[getIndexEleven(player)];
                GameState marker = (GameState) getItemAt(222,tree);
                ActionHandler.setSelected2(true, marker);
                setFrameIndex(getFieldOne(iterTarget),marker);

                levelLimit = ActionHandler.getLevelLimit(iterTarget);
            }
            int charSlotIndex = getByteAtTwo(player);
            VmState otherPlayer = ((VmState[]) player.slots[20])[charSlotIndex];
            Buffer previewTile = null;
            Buffer baseTile;
            if (otherPlayer.state == 0) {
                baseTile = (Buffer) getItemAt(99,tree);

                if (detectedExpectedMatch) {
                    previewTile = (Buffer) getItemAt(77,tree);
                    ActionHandler.setSelected2(true, rangeSprite);
                    setFrameData(
                            new Buffer(levelLimit,0),
                            captionSprite);

                    ActionHandler.setSelected2(true, captionSprite);
                }
                // A collect sets vm.state to 1, int 5 to 0 and int 10 to 700, and re-shows the
                // tutorial sprite at frame 0.
                if (killedByHP) {
                    vm.state = 1;

                    setIntAt(5, 0,vm);
                    previewTile = (Buffer) getItemAt(79,tree);
                    setIntAt(10, 700,vm);
                    ActionHandler.setSelected2(true, tutorial);
                    setFrameIndex(0, tutorial);
                }
            } else {

                baseTile = (Buffer) getItemAt((17 + ((int[]) player.slots[26])[charSlotIndex]), tree);

                if (detectedExpectedMatch) {
                    previewTile = (Buffer) getItemAt(76,tree);
                    ActionHandler.setSelected2(true, rangeSprite);
                    setFrameData(
                            new Buffer(levelLimit,0),
                            captionSprite);

                    ActionHandler.setSelected2(true, captionSprite);
                }
                if (killedByHP) {
                    previewTile = (Buffer) getItemAt(78,tree);
                    vm.state = 1;

                    setIntAt(5, 0,vm);

                    setIntAt(10, 700,vm);
                    ActionHandler.setSelected2(true, tutorial);
                    setFrameIndex(0, tutorial);
                }
            }
            Buffer composed =new Buffer(baseTile,0);

            rightTile = composed;
            Buffer separator = (Buffer)getItemAt(98,tree);
            ActionHandler.appendInto(separator,composed);

            ActionHandler.appendInto(previewTile,composed);

            int targetIndex = getIndexEleven(player);
            // A target index of -1 means there is no target. In that case the separator, the
            // target's text and item 120 are not appended.
            if (targetIndex != -1) {
                ActionHandler.appendInto(separator,composed);
                ActionHandler.appendInto(ActionHandler.getTextField(((VmState[]) ActionHandler.getTarget(player).records.slots[2])[targetIndex]),composed);
                ActionHandler.appendInto((Buffer) getItemAt(120,tree),composed);
            }
        } else if (activeIndex == 40) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            ((GameState) vm.slots[3]).paused = false;
            int charSlotIndex = getByteAtTwo(player);
            VmState otherPlayer = ((VmState[]) player.slots[20])[charSlotIndex];
            byte slotIndex = getByteAtTwo(player);
            // The short form (item 83 plus icon 86) is used only when the other player's state is
            // 0 and byte C is not 2. Every other case shows the full end screen.
            if ((otherPlayer.state == 0) && (getByteAtFive(player) != 2)) {
                leftTile = (Buffer) getItemAt(83,tree);

                setFrameData(
                        (Buffer) getItemAt(86,tree),
                        iconSprite);
                ActionHandler.setSelected2(true,iconSprite);
                Actions.setFlagAt(4, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                setIntAt(18, 1650,vm);
            } else {
                leftTile =(Buffer) getItemAt(84,tree);
                if (getByteAtFive(player) == 2) {
                    VmState tempChild = ActionHandler.createSprite(-2146500583);
                    VmState childTree = (VmState) tempChild.slots[1];
                    Buffer tile2 = (Buffer) getItemAt( (3 + getByteAtTwo(player)),childTree);
                    ActionHandler.resolveTurn(tempChild);
                    setFrameData(
                            tile2,
                            altIconSprite);
                    ActionHandler.setSelected2(true, altIconSprite);
                } else {
                    rightTile =(Buffer) getItemAt(85,tree);
                }

                // Index 40 reads these per-player values at the slot index. Index 41 always reads
                // entry 0.
                setFrameData(
                        new Buffer(((int[]) player.slots[34])[slotIndex],0),
                        spEnd);

                setFrameData(
                        new Buffer(((int[]) player.slots[35])[slotIndex],0),
                        hlEnd);

                setFrameData(
                        new Buffer(getIndexTwentyThree(player),0),
                        endSprite);

                ActionHandler.setSelected2(true, spStart);
                ActionHandler.setSelected2(true, spEnd);
                ActionHandler.setSelected2(true, hlStart);
                ActionHandler.setSelected2(true, hlEnd);
                ActionHandler.setSelected2(true, spFinal);
                ActionHandler.setSelected2(true, endSprite);
                Actions.setFlagAt(3, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                // Every unit index from 0 to 99 is given position (-1, -1) with the flag false.
                for (int unitIndex = 0; unitIndex < 100; unitIndex++) {
                    ActionHandler.placeUnit(unitIndex, (short) -1, (short) -1, false, vm);
                }
            }
        } else if (activeIndex == 41) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            ((GameState) vm.slots[3]).paused = false;
            leftTile = (Buffer) getItemAt( 88,tree);
            if (getByteAtFive(player) == 2) {
                VmState tempChild = ActionHandler.createSprite(-2146500583);
                VmState childTree = ((VmState) tempChild.slots[1]);
                // Index 41 picks the temporary tree item by the selected index. Index 40 picks it
                // by the slot index.
                Buffer tile2 = (Buffer) getItemAt( (3 + getByteAtTwo(player)),childTree);
                ActionHandler.resolveTurn(tempChild);
                setFrameData(
                        tile2,
                        iconSprite);
                ActionHandler.setSelected2(true, iconSprite);
            } else {
                rightTile =(Buffer) getItemAt(89,tree);
            }

            setFrameData(
                    new Buffer(((int[]) player.slots[34])[0],0),
                    spEnd);

            setFrameData(
                    new Buffer(((int[]) player.slots[35])[0],0),
                    hlEnd);

            setFrameData(new Buffer(getIndexTwentyThree(player),0),
                    endSprite);

            ActionHandler.setSelected2(true, spStart);
            ActionHandler.setSelected2(true, spEnd);
            ActionHandler.setSelected2(true, hlStart);
            ActionHandler.setSelected2(true, hlEnd);
            ActionHandler.setSelected2(true, spFinal);
            ActionHandler.setSelected2(true, endSprite);
        } else if (activeIndex == 23) {
            vm.baseIndex = 2;

            getItemAt(11, panel);
            Buffer levelBuffer =new Buffer(ActionHandler.getSlot19Value(player),0);
            Buffer levelBuffer2 = new Buffer(ActionHandler.getSlot20Value(player),0);


            setFrameData(
                    levelBuffer,
                    (GameState) getItemAt((191),tree));
            setFrameData(
                    levelBuffer2,
                    (GameState) getItemAt((192),tree));

            GameState[] tList = ActionHandler.createSprites(3);

            GameState[] tList2 = ActionHandler.createSprites(3);

            for (int i = 0; i < 3; i++) {
                tList[i] = (GameState) getItemAt((141 + i),tree);

                ActionHandler.setSelected2(false, tList[i]);
                tList2[i] = (GameState) getItemAt((131 + i),tree);

                ActionHandler.setSelected2(false, tList2[i]);
            }
            GameState[] tList3 = ActionHandler.createSprites(2);

            GameState[] tList4 = ActionHandler.createSprites(2);

            for (int i = 0; i < 2; i++) {
                tList3[i] = (GameState) getItemAt((144 + i),tree);

                ActionHandler.setSelected2(false, tList3[i]);
                tList4[i] = (GameState) getItemAt((134 + i),tree);

                ActionHandler.setSelected2(false, tList4[i]);
            }
            Buffer[] bList =newDataArray(3);
            bList[0] = (Buffer) getItemAt((126),tree);
            bList[1] = (Buffer) getItemAt((127),tree);
            bList[2] = (Buffer) getItemAt((128),tree);

            Buffer[] bList2 = newDataArray(2);
            bList2[0] = (Buffer) getItemAt((129),tree);
            bList2[1] = (Buffer) getItemAt((130),tree);

            GameState[] sList = newGroups(3);
            sList[0] =(GameState) getItemAt((186),tree);
            sList[1] =(GameState) getItemAt((187), tree);
            sList[2] =(GameState) getItemAt((188), tree);

            GameState[] sList2 = newGroups(2);
            sList2[0] =(GameState) getItemAt(189,tree);

            sList2[1] =(GameState) getItemAt(190,tree);

            for (int i = 0; i < 3; i++) {
                ActionHandler.setSelected2(false, sList[i]);
            }
            for (int i = 0; i < 2; i++) {
                ActionHandler.setSelected2(false, sList2[i]);
            }
            // In modes two and three the saved entries are not revealed, and all of these items
            // stay hidden.
            if (!isModeTwoOrThree(player)) {
                for (int i = 0; i < 3; i++) {
                    // An entry of -1 means the entry is empty. Other entries are 1-based frame
                    // numbers, so a value of 3 shows frame 2.
                    int val = ((int[]) player.slots[21])[i];
                    if (val != -1) {
                        ActionHandler.appendNumber(val,bList[i]);

                        setFrameData(
                                bList[i],
                                sList[i]);

                        setFrameIndex((val - 1),tList[i]);

                        ActionHandler.setSelected2(true, tList[i]);
                    } else {
                        ActionHandler.setSelected2(false, sList[i]);
                    }
                }
                for (int i = 0; i < 2; i++) {
                    int val = ((int[]) player.slots[25])[i];
                    if (val != -1) {
                        ActionHandler.appendNumber(val,bList2[i]);

                        setFrameData(
                                bList2[i],
                                sList2[i]);

                        setFrameIndex((val - 1),tList3[i]);

                        ActionHandler.setSelected2(true, tList3[i]);
                    } else {
                        ActionHandler.setSelected2(false, sList2[i]);
                    }
                }
            }
            GameState layerSprite = (GameState) getItemAt((199), tree);
            // Layers 199 and 200 take character tiles 201 + charIndex for the player's own slot
            // and for its pair slot.
            Tile charTile = (Tile) getItemAt((201 +
                    ((int[]) player.slots[26])[getByteAtTwo(player)]),tree);

            ActionHandler.setTile(charTile,layerSprite);

            GameState layerSprite2 = (GameState) getItemAt((200), tree);
            charTile = (Tile) getItemAt((201 +
                    ((int[]) player.slots[26])[getByteAtTwo(player)]),tree);

            ActionHandler.setTile(charTile,layerSprite2);

            // This undoes the applyRecursive(true) above, but only when the collector's state is
            // 0.
            if (collectorVm.state == 0)
                applyRecursive(false, ActionHandler.getTarget(player).records);
        } else if (activeIndex == 24) {
            vm.baseIndex = 2;
            getItemAt(11, panel);
            GameState[] sList = newGroups(3);
            sList[0] =(GameState) getItemAt((186),tree);
            sList[1] =(GameState) getItemAt((187), tree);
            sList[2] =(GameState) getItemAt((188), tree);


            GameState[] sList2 = newGroups(2);
            sList2[0] =(GameState) getItemAt(189,tree);

            sList2[1] =(GameState) getItemAt(190,tree);


            for (int i = 0; i < 3; i++) {
                ActionHandler.setSelected2(false, sList[i]);
            }
            for (int i = 0; i < 2; i++) {
                ActionHandler.setSelected2(false, sList2[i]);
            }
            for (int i = 0; i < 3; i++) {

                GameState clearedItem = (GameState) getItemAt((136 + i),tree);
                clearedItem.enabled = false;
                clearedItem.stage = 0;
                ActionHandler.setObjectFlags(false, false, clearedItem);

                ActionHandler.addToList(clearedItem, ActionHandler.getPlayerSprite().sibling);
            }
            for (int i = 0; i < 2; i++) {

                GameState clearedItem = (GameState) getItemAt((139 + i),tree);
                clearedItem.enabled = false;
                clearedItem.stage = 0;
                ActionHandler.setObjectFlags(false, false, clearedItem);

                ActionHandler.addToList(clearedItem, ActionHandler.getPlayerSprite().sibling);
            }
            GameState[] tList = ActionHandler.createSprites(3);

            GameState[] tList2 = ActionHandler.createSprites(3);

            for (int i = 0; i < 3; i++) {
                tList[i] = (GameState) getItemAt((141 + i),tree);

                ActionHandler.setSelected2(false, tList[i]);
                tList2[i] = (GameState) getItemAt((131 + i),tree);

                setFrameIndex(0, tList2[i]);
                ActionHandler.setSelected2(false, tList2[i]);
            }
            GameState[] tList3 = ActionHandler.createSprites(2);

            GameState[] tList4 = ActionHandler.createSprites(2);

            for (int i = 0; i < 2; i++) {
                tList3[i] = (GameState) getItemAt((144 + i),tree);

                ActionHandler.setSelected2(false, tList3[i]);
                tList4[i] = (GameState) getItemAt((134 + i),tree);

                setFrameIndex(0, tList4[i]);
                ActionHandler.setSelected2(false, tList4[i]);
            }
            // Int 17 of vm is set to 1000 on every pass through index 24 and cleared to 0 only in
            // the maxLimit block below.
            setIntAt(17, 1000,vm);
            boolean shown = true;
            // A non-zero maxLimit means this pass fills in levels and layers, writes 0 to int 17,
            // and leaves the hidden frames hidden. maxLimit is cleared here, so the next pass
            // through index 24 skips this block, leaves int 17 at 1000 and shows the frames.
            if (vm.maxLimit !=0) {
                Buffer levelBuffer = new Buffer(ActionHandler.getSlot19Value(player),0);
                Buffer levelBuffer2 = new Buffer(ActionHandler.getSlot20Value(player),0);
                setFrameData(
                        levelBuffer,
                        (GameState) getItemAt((191),tree));
                setFrameData(
                        levelBuffer2,
                        (GameState) getItemAt((192),tree));
                GameState layerSprite = (GameState) getItemAt((199), tree);
                Tile charTile = (Tile) getItemAt((201 +
                        ((int[]) player.slots[26])[getByteAtTwo(player)]),tree);

                ActionHandler.setTile(charTile,layerSprite);

                GameState layerSprite2 = (GameState) getItemAt((200), tree);
                charTile = (Tile) getItemAt((201 +
                        ((int[]) player.slots[26])[getByteAtTwo(player)]),tree);

                ActionHandler.setTile(charTile,layerSprite2);

                setIntAt(17, 0,vm);

                shown = false;

                vm.maxLimit = 0;
            }
            for (int i = 0; i < 3; i++) {
                if (((int[]) player.slots[21])[i] != -1) {
                    ActionHandler.setSelected2(shown, tList2[i]);
                }
            }
            for (int i = 0; i < 2; i++) {
                if (((int[]) player.slots[25])[i] != -1) {
                    ActionHandler.setSelected2(shown, tList4[i]);
                }
            }
            if (collectorVm.state == 0) {
                applyRecursive(false, ActionHandler.getTarget(player).records);
            }
        } else if (activeIndex == 37) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(63,tree);
            rightTile = (Buffer) getItemAt(64,tree);

            ActionHandler.setSelected2(true, popupFrame);
            ActionHandler.setSelected2(true, titleLabel);
            ActionHandler.setSelected2(true, scoreLabel);


            int slot2 = ActionHandler.getSlot2Value(player);
            // Index 37 subtracts a fixed 1 and stores 1 in slot 24, instead of using
            // countActiveSlots.
            Buffer remaining =new Buffer((((int[]) player.slots[33])[slot2] - 1),0);
            setFrameData(
                    remaining,
                    scoreLabel);

            ActionHandler.setSlot24(1, player);
            setFrameData(
                    new Buffer(ActionHandler.getSlot24Value(player),0),
                    bestLabel);

            ActionHandler.setSelected2(true, bestLabel);
            ActionHandler.setSelected2(true, scoreValueSprite);
            ActionHandler.setSelected2(true, timeSprite);
        } else if (activeIndex == 15) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(47,tree);
            rightTile = (Buffer) getItemAt(48,tree);
        } else if (activeIndex == 16) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(47,tree);
            rightTile = (Buffer) getItemAt(49,tree);
        } else if (activeIndex == 17) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(47,tree);
            rightTile = (Buffer) getItemAt(50,tree);
        } else if (activeIndex == 18) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(47,tree);
            rightTile = (Buffer) getItemAt(51,tree);
        } else if (activeIndex == 53) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile =(Buffer) getItemAt(74,tree);
            rightTile = (Buffer) getItemAt(81,tree);
        } else if (activeIndex == 54) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile =(Buffer) getItemAt(73,tree);
            rightTile = (Buffer) getItemAt(82,tree);
        } else if (activeIndex == 22) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(44,tree);
            rightTile = (Buffer) getItemAt(56,tree);
        } else if (activeIndex == 14) {
            vm.baseIndex = 0;

            leftSprite =(GameState) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(42,tree);
            rightTile = (Buffer) getItemAt(43,tree);
        }
        // Index 25 has already centred these labels inside its own branch and does it again here.
        // Index 37 is centred only here. Worked numbers: parent posY 200, widths 40 and 30, labelX
        // 60 give (200 - 70) / 2 - (60 - 40) = 45. The title moves to 45 and the score to 105.
        if ((activeIndex == 37) || (activeIndex == 25)) {
            short labelX = (titleLabel.level);
            short labelWidth = (titleLabel.counters[0]);
            short valueWidth = (scoreLabel.counters[0]);
            int newCoord = ((int) (titleLabel.parent.level) - (int) (labelWidth + valueWidth)) / 2 - (((int) labelX - (int) labelWidth));
            short y = (titleLabel.posY);
            setPosition((short) (newCoord), y,titleLabel);

            setPosition((short) (labelX + newCoord), y,scoreLabel);

        }
        // Each branch picks leftSprite (193, or 194 for index 13) and optionally leftTile. If a
        // sprite was picked but no tile, the sprite stays hidden.
        if (leftTile != null) {
            setFrameData(
                    leftTile,
                    leftSprite);

            ActionHandler.setSelected2(true, leftSprite);
        } else {
            if (leftSprite != null) {
                ActionHandler.setSelected2(false, leftSprite);
            }
        }
        if (rightTile != null) {
            // When rightBoard is ready, the tile goes into rightBoard and the method returns,
            // leaving the cursor in vm.slots[3] with whatever visibility it already had.
            if (rightBoard.enabled) {
                layoutChildren(rightBoard,rightTile);
                return;
            }
            layoutChildren((GameState) vm.slots[3],rightTile);
            ActionHandler.setSelected2(true, (GameState) vm.slots[3]);
            return;
        }
        // At this point rightTile is always null, because every non-null path has returned above.
        // The cursor is hidden whenever a branch chose no right tile, such as index 13, 23 or 24.
        if (rightTile == null) {
            ActionHandler.setSelected2(false, (GameState) vm.slots[3]);
        }
    }

        /**
         * Fills vm's slots according to vm.flags. Type 97 builds child states of types 78 and 5
         * and runs this method on each. The fallback branch recurses into slots[8] only when it is
         * non-null.
         */
        public static void initData(VmState vm) {
        byte type = vm.flags;

        if (type == 4) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.getIntAt(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        } else if (type == 73) {
        vm.slots[1] = (VmState) ActionHandler.createSprite(32769);
        } else if (type == 5) {
        int tileValues[] = new int[42];
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        VmState linkedState = ActionHandler.getLinkedState(player);
        vm.slots[4] = (GameState) getItemAt(0, linkedState);
        vm.slots[3] = (GameState) getItemAt(16, linkedState);
        setParent((GameState) vm.slots[4], (GameState) vm.slots[3]);
        vm.slots[8] = (GameState) getItemAt(2, linkedState);
        vm.slots[6] = (GameState) getItemAt(3, linkedState);
        vm.slots[7] = (GameState) getItemAt(4, linkedState);
        vm.slots[5] = (GameState) getItemAt(17, linkedState);
        setParent((GameState) vm.slots[8], (GameState) vm.slots[5]);
        removeNode((GameState) vm.slots[8]);
        removeNode((GameState) vm.slots[6]);
        removeNode((GameState) vm.slots[7]);
        removeNode((GameState) getItemAt(5, linkedState));
        GameState g6 = (GameState) getItemAt(6, linkedState);
        removeNode(g6);
        ActionHandler.setSelected2(false, g6);
        VmState panel = getChildAt(player);
        removeNode((GameState) getItemAt(6, panel));
        removeNode((GameState) getItemAt(5, panel));
        removeNode((GameState) getItemAt(7, linkedState));

        for (int i = 0; i < 4; i++) {
        ActionHandler.addToList((GameState) getItemAt(360 + i, linkedState),
        ActionHandler.getPlayerSprite().sibling);
        ActionHandler.setSelected2(false, (GameState) getItemAt(356 + i,
        linkedState));
        }
        // Int 6 selects the row of npcData and the table at 9 + int 6. npcData has 3 rows, so int
        // 6 must be 0, 1 or 2.
        setIntAt(6, getIndexY(player), vm);
        Buffer tileLayout = (Buffer) getItemAt(9 + getIntAt(6, vm), linkedState);

        // Int 10 is the number of entries built below: 0 gives 2, 1 gives 4, anything else gives
        // 6. It must not exceed 6, the row width of npcData and the size cleared in slots[10].
        if (getIntAt(6, vm) == 0) {
        setIntAt(10, 2, vm);
        } else if (getIntAt(6, vm) == 1) {
        setIntAt(10, 4, vm);
        } else {
        setIntAt(10, 6, vm);
        }

        Buffer playerValues = (Buffer) getItemAt(12, linkedState);
        // playerValues must hold at least 6 * 13 = 78 ints, read row by row. npcValues below must hold at least 3 *
        // 6 = 18.
        int playerData[][] = new int[6][13];
        int idx = 0;
        for (int i = 0; i < 6; i++) {
        for (int j = 0; j < 13; j++) {
        playerData[i][j] = ((int[]) playerValues.values)[idx++];
        }
        }
        Buffer npcValues = (Buffer) getItemAt(13, linkedState);
        int npcData[][] = new int[3][6];
        idx = 0;
        for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 6; j++) {
        npcData[i][j] = ((int[]) npcValues.values)[idx++];
        }
        }

        // All 6 entries are cleared because only the first int 10 of them are refilled.
        for (int i = 0; i < 6; i++) {
        ((GameState[]) vm.slots[10])[i] = null;
        }

        for (int i = 0; i < getIntAt(10, vm); i++) {
        ((VmState[]) vm.slots[2])[i] = new VmState(0x6a);
        setNextLink(vm, ((VmState[]) vm.slots[2])[i]);

        int pidx = npcData[getIntAt(6, vm)][i];

        VmState entry = ((VmState[]) vm.slots[2])[i];
        int playerRow[] = playerData[pidx];
        VmState tempSprite = (VmState) ActionHandler.createSprite(-2146172901);
        Buffer text = (Buffer) getItemAt(10 + pidx, (VmState) tempSprite.slots[1]);
        entry.slots[2] = text;
        setIntAtZero(0, i, entry);
        setIntAtZero(1, pidx, entry);
        // The loop has no bound of its own. Each 13-entry row of playerData must contain a -1, or
        // playerRow is read past its end.
        for (int j = 0; playerRow[j] != -1; j++) {
        int[] entries = (int[]) entry.slots[3];
        int count = ActionHandler.getIntAt(2, entry);
        // The count is bumped before the entry is written, so values are appended in playerRow order.
        setIntAtZero(2, count + 1, entry);
        entries[count] = playerRow[j];
        }
        if (tempSprite != null)
        ActionHandler.resolveTurn(tempSprite);

        ((GameState[]) vm.slots[10])[i] = (GameState) getItemAt(80 + pidx, linkedState);
        short pos[] = (short[]) getItemAt(74 + pidx, linkedState);
        setParent((GameState) vm.slots[8], ((GameState[]) vm.slots[10])[i]);
        ActionHandler.setSelected2(false, ((GameState[]) vm.slots[10])[i]);
        setPosition(pos[0], pos[1], ((GameState[]) vm.slots[10])[i]);

        }

        // indices of the tiles lying furthest to each side
        int topIdx = 0;
        int leftIdx = 0;
        int rightIdx = 0;
        int bottomIdx = 0;

        // A -1 in tileLayout marks an empty tile. Its entry in slots[14] stays null, and int 11 counts
        // only the non-empty tiles.
        for (int i = 0; i < 42; i++) {
        tileValues[i] = tileLayout.values[i];

        if (tileLayout.values[i] == -1) {
        ((VmState[]) vm.slots[14])[i] = null;
        continue;
        }

        setIntAt(11, getIntAt(11, vm) + 1, vm);

        ((VmState[]) vm.slots[14])[i] = new VmState(0xc);
        setNextLink(vm, ((VmState[]) vm.slots[14])[i]);

        short tileData[] = (short[]) getItemAt(32 + i, linkedState);
        VmState node = ((VmState[]) vm.slots[14])[i];
        short posX = tileData[0];
        short posY = tileData[1];
        int tileIndex = i;

        VmState tempSprite = (VmState) ActionHandler.createSprite(-2146172901);
        Buffer text = (Buffer) getItemAt(16 + tileIndex, (VmState) tempSprite.slots[1]);
        node.slots[2] = text;
        setIntAtZero(1, tileIndex, node);
        node.limit = posX;
        node.baseIndex = posY;

        VmState playerVm = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        VmState playerLinked = ActionHandler.getLinkedState(playerVm);
        int mappedIndex = ((int[]) playerVm.slots[31])[ActionHandler.getIntAt(1,
                        node)];

        node.slots[4] = (GameState) getItemAt(185 + tileIndex, playerLinked);
        short itemPos[] = (short[]) getItemAt(227 + tileIndex, playerLinked);
        setPosition(itemPos[0], itemPos[1], (GameState) node.slots[4]);

        // Item 370 is the default data. When mappedIndex is not -1, the data comes from 377 plus the
        // mapped value in playerVm.slots[26]. slots[3] gets the same choice below.
        byte bData[] = (byte[]) getItemAt(370, playerLinked);
        if (mappedIndex != -1) {
        bData = (byte[]) getItemAt(377 + ((int[]) playerVm.slots[26])[mappedIndex],
        playerLinked);
        }
        ((GameState) node.slots[4]).view.setData(bData);

        setParent((GameState) getItemAt(0, playerLinked), (GameState) node.slots[4]);
        GameState tileParent = (GameState) getItemAt(1, playerLinked);
        Tile tileImage = (Tile) getItemAt(8, playerLinked);
        node.slots[5] = new GameState(0x1);
        ActionHandler.setTile(tileImage, (GameState) node.slots[5]);
        Actions.setPosition(posX, posY, (GameState) node.slots[5]);
        setParent(tileParent, (GameState) node.slots[5]);

        int shown = ((int[]) playerVm.slots[33])[tileIndex];
        if (shown == 0)
        ActionHandler.setSelected2(false, (GameState) node.slots[5]);

        node.slots[6] = new GameState(0x8);
        VmState screenSprite = (VmState) ActionHandler.createSprite(786456);
        Slot screen = (Slot) getItemAt(0x7, (VmState) screenSprite.slots[1]);
        GameState tileSprite = (GameState) node.slots[5];

        // Only the second and fourth values are changed. Example: speed 40 and sub type 16 give an
        // offset of (40 - 16) / 2 = 12.
        short tileRect[] = vec4(tileSprite.posX, tileSprite.posY,
                        tileSprite.level, tileSprite.cost);

        short labelRect[] = new short[4];
        labelRect[0] = tileRect[0];
        labelRect[1] = tileRect[1];
        labelRect[2] = tileRect[2];
        labelRect[3] = tileRect[3];
        // centre the label vertically on the tile
        labelRect[1] = (short) ((((GameState) node.slots[5]).cost
                        - ActionHandler.getHeadByte(screen)) / 2 + labelRect[1]);
        labelRect[3] = (short) (ActionHandler.getHeadByte(screen));
        setBounds(labelRect[0x0], labelRect[0x1], labelRect[0x2], labelRect[0x3],
                        (GameState) node.slots[6]);
        GameState labelSprite = (GameState) node.slots[6];
        // A redraw is requested only when the phase actually changes and the object is ready.
        if (1 != labelSprite.state) {
        labelSprite.state = 1;
        if (labelSprite.enabled)
        ActionHandler.getPlayerSprite().dirty = true;
        }

        setParent(tileParent, (GameState) node.slots[6]);

        assignHandle(screen, (GameState) node.slots[6]);
        ActionHandler.setupPose(node);

        if (shown == 0)
        ActionHandler.setSelected2(false, (GameState) node.slots[6]);
        node.slots[3] = (GameState) getItemAt(269 + tileIndex, playerLinked);
        short tileData2[] = (short[]) getItemAt(311 + tileIndex, playerLinked);
        setPosition(tileData2[0], tileData2[1], (GameState) node.slots[3]);

        byte bData2[] = (byte[]) getItemAt(370, playerLinked);
        if (mappedIndex != -1) {
        bData2 = (byte[]) getItemAt(377 + ((int[]) playerVm.slots[26])[mappedIndex],
        playerLinked);
        }
        ((GameState) node.slots[3]).view.setData(bData2);
        setParent((GameState) getItemAt(2, playerLinked),
        (GameState) node.slots[3]);
        if (tempSprite != null)
        ActionHandler.resolveTurn(tempSprite);
        if (screenSprite != null)
        ActionHandler.resolveTurn(screenSprite);

        short left = ((GameState) ((VmState[]) vm.slots[14])[i].slots[4]).posX;
        short width = ((GameState) ((VmState[]) vm.slots[14])[i].slots[4]).level;
        short top = ((GameState) ((VmState[]) vm.slots[14])[i].slots[4]).posY;
        short height = ((GameState) ((VmState[]) vm.slots[14])[i].slots[4]).cost;

        // Shorts 11, 12, 13 and 9 use -1 as "unset" and must be -1 before the loop. Only a strict
        // improvement moves an index, so ties keep the earlier tile.
        if (ActionHandler.getShortAt(11, vm) == -1
        || ActionHandler.getShortAt(11, vm) > left) {
        leftIdx = i;
        ActionHandler.setShortAt(11, left, vm);
        }

        if (ActionHandler.getShortAt(12, vm) == -1
        || ActionHandler.getShortAt(12, vm) < left + width) {
        rightIdx = i;
        ActionHandler.setShortAt(12, (short) (left + width), vm);
        }

        if (ActionHandler.getShortAt(13, vm) == -1
        || ActionHandler.getShortAt(13, vm) > top) {
        topIdx = i;
        ActionHandler.setShortAt(13, top, vm);
        }

        if (ActionHandler.getShortAt(9, vm) == -1
        || ActionHandler.getShortAt(9, vm) < top + height) {
        bottomIdx = i;
        ActionHandler.setShortAt(9, (short) (top + height), vm);
        }

        }

        // Which of the 12 overlays exist depends on int 6: 0 keeps only i == 0, 1 keeps i 5 to 11,
        // 2 keeps all 12. The rest are null.
        for (int i = 0; i < 12; i++) {
        if ((i == 0 && getIntAt(6, vm) == 0) || (i > 4
        && getIntAt(6, vm) == 1)
        || (getIntAt(6, vm) == 2)) {

        ((GameState[]) vm.slots[11])[i] = (GameState) getItemAt(87 + i, linkedState);
        setParent((GameState) vm.slots[4], ((GameState[]) vm.slots[11])[i]);
        short pos[] = (short[]) getItemAt(86, linkedState);
        setPosition(pos[0], pos[1],
        ((GameState[]) vm.slots[11])[i]);
        ActionHandler.setSelected2(true, ((GameState[]) vm.slots[11])[i]);
        } else {
        ((GameState[]) vm.slots[11])[i] = null;
        }
        }

        // tileCounts holds a count per tile, and tileEntries is one flat list of all entries. speedSum is the
        // running offset. It also advances for empty tiles, so every later tile reads its own
        // range. Example: counts 2, 0, 3 give ranges 0..2, 2..2 and 2..5.
        Buffer tileCounts = (Buffer) getItemAt(14, linkedState);
        Buffer tileEntries = (Buffer) getItemAt(15, linkedState);
        int speedSum = 0;
        for (int i = 0; i < 42; i++) {

        int entryCount = tileCounts.values[i];
        if (((VmState[]) vm.slots[14])[i] == null) {
        speedSum += entryCount;
        continue;
        }
        for (int j = speedSum; j < speedSum + entryCount; j++) {
        VmState node = ((VmState[]) vm.slots[14])[i];
        int slotIndex = tileEntries.values[j];
        int[] entries = (int[]) node.slots[7];
        int count = ActionHandler.getIntAt(0, node);
        setIntAtZero(0, count + 1, node);

        // Indices with no slot in node.slots[1] are stored as -1.
        if (getSlotAt(slotIndex, (VmState) node.slots[1]) == null) {
        slotIndex = -1;
        }
        entries[count] = slotIndex;

        if ((getIntAt(6, vm) == 0 && (i == 5 || i == 37))
        || (getIntAt(6, vm) == 1 && (i == 21 || i == 31 || i == 35))
        || (getIntAt(6, vm) == 2 && (i == 1 || i == 4 || i == 5 || i == 13
                        || i == 14 || i == 19 || i == 21 || i == 24 || i == 31
                        || i == 35 || i == 37))) {

        ((VmState[]) vm.slots[14])[i].state = 1;
        }
        }
        speedSum += entryCount;

        }

        GameState parent = (GameState) getItemAt(0x1, linkedState);
        for (int i = 0; i < 6; i++) {
        ((GameState[]) vm.slots[9])[i] = (GameState) getItemAt(0x12 + i, linkedState);
        setParent(parent, ((GameState[]) vm.slots[9])[i]);
        ((int[]) vm.slots[15])[i] = -1;
        }
        // Shorts 14 and 10 are the spans of the extremes. Example: short 11 = 10 and short 12 =
        // 250 give short 14 = 240.
        ActionHandler.setShortAt(14, (short) (ActionHandler.getShortAt(12, vm) - ActionHandler.getShortAt(11, vm)), vm);
        ActionHandler.setShortAt(10, (short) (ActionHandler.getShortAt(9, vm) - ActionHandler.getShortAt(13, vm)), vm);
        // Example: posY 320 gives halfWidth 160 and short 22 = 80. Short 21 stays 0 unless int 6 is
        // 2.
        short halfWidth = (short) (((GameState) vm.slots[4]).level / 2);

        ActionHandler.setShortAt(22, (short) (halfWidth / 2), vm);
        ActionHandler.setShortAt(21, (short) 0, vm);
        if (getIntAt(6, vm) == 2) {
        ActionHandler.setShortAt(21, (short) (halfWidth + ActionHandler.getShortAt(14, vm)), vm);
        }

        // The extreme tiles were chosen by the bounds of slots[4], but these bounds come from
        // slots[3] of the same tiles. leftIdx and the other indices default to 0, so tile 0 is
        // read when no tile updated them. At least one tile must be non-empty here.
        ActionHandler.setShortAt(17, ((GameState) ((VmState[]) vm.slots[14])[leftIdx].slots[3]).posX, vm);
        ActionHandler.setShortAt(18, (short) (((GameState) ((VmState[]) vm.slots[14])[rightIdx].slots[3]).posX + ((GameState) ((VmState[]) vm.slots[14])[rightIdx].slots[3]).level), vm);

        ActionHandler.setShortAt(19, ((GameState) ((VmState[]) vm.slots[14])[topIdx].slots[3]).posY, vm);
        ActionHandler.setShortAt(15, (short) (((GameState) ((VmState[]) vm.slots[14])[bottomIdx].slots[3]).posY + ((GameState) ((VmState[]) vm.slots[14])[bottomIdx].slots[3]).cost), vm);
        ActionHandler.setShortAt(20, (short) (ActionHandler.getShortAt(18, vm) - ActionHandler.getShortAt(17, vm)), vm);
        ActionHandler.setShortAt(16, (short) (ActionHandler.getShortAt(15, vm) - ActionHandler.getShortAt(19, vm)), vm);

        ActionHandler.setShortAt(5, (short) 160, vm);
        ActionHandler.setShortAt(6, (short) 120, vm);
        // baseIndex is changed only when the span is under 320. Otherwise it keeps its earlier
        // value.
        if (320 > ActionHandler.getShortAt(20, vm))
        vm.baseIndex = 1;

        byte chatType = ActionHandler.getSlot4Byte(player);
        VmState tree = getLinkedChild(player);
        GameState centerItem = (GameState) getItemAt(9, tree);
        short centerY = (short) (centerItem.posY + centerItem.cost / 2);

        // The point is width + posY / 2 and health + speed / 2. Example: width 100 and posY 40
        // give 120.
        ActionHandler.setShortAt(3, (short) (centerItem.posX + centerItem.level / 2), vm);
        ActionHandler.setShortAt(4, centerY, vm);
        vm.limit = 1;

        int currentIndex = getIndexX(player);
        // A negative index picks a frame from int 6: 2 gives 26, 1 gives 0, anything else gives 1.
        if (currentIndex < 0) {
        if (getIntAt(6, vm) == 2) {
        steerToNode(26, vm);
        } else if (getIntAt(6, vm) == 1) {
        steerToNode(0, vm);
        } else {
        steerToNode(1, vm);
        }

        ActionHandler.arrangeSlots(getIndexX(player), false, false, vm);
        } else {
        int slot8 = ActionHandler.getSlot8Value(player);
        int slot2 = ActionHandler.getSlot2Value(player);
        int frame = getIntAt(6, player);
        if (slot8 != -1) {
        vm.slots[13] = ((VmState[]) vm.slots[14])[slot8];
        }
        if (slot2 != -1) {
        vm.slots[12] = ((VmState[]) vm.slots[14])[slot2];
        }

        // Precedence is chat type 36 first (frame from player), then slot8, then slot2, then currentIndex.
        int target;
        if (chatType == 36) {
        target = frame;
        } else if (slot8 != -1) {
        target = slot8;
        } else if (slot2 != -1) {
        target = slot2;
        } else {
        target = currentIndex;
        }

        // slots[12] is marked only when slot2 is set and either slot8 is unset or the active state is
        // non-zero. Chat types 36 and 34 take the second path, which also sets the state flag.
        if (slot2 != -1
        && (slot8 == -1 || getGroupAt(player).state != 0)) {
        if (chatType != 36 && chatType != 34) {
        ActionHandler.setMarkFlag(true, true, (VmState) vm.slots[12]);
        ActionHandler.refreshItems(true, (VmState) vm.slots[12]);
        if (slot8 != -1 && getGroupAt(player).state != 0) {
        ActionHandler.arrangeSlots((ActionHandler.getIntAt(1,
        (VmState) vm.slots[12])), true, false, vm);
        } else {
        ActionHandler.arrangeSlots((ActionHandler.getIntAt(1,
        (VmState) vm.slots[12])), true, true, vm);
        }
        } else {
        ActionHandler.setMarkFlag(true, true, (VmState) vm.slots[12]);
        ActionHandler.setStateFlag(true, (VmState) vm.slots[12]);
        ActionHandler.arrangeSlots((ActionHandler.getIntAt(1,
        (VmState) vm.slots[12])), false, true, vm);
        }
        } else {
        ActionHandler.arrangeSlots(getIndexX(player), false, false, vm);
        }

        steerToNode(target, vm);

        applyRecursive(true, vm);

        ActionHandler.refreshAll(vm);
        }

        ActionHandler.setShortAt(0, (short) 1, vm);

        GameState marker = (GameState) getItemAt(0x63, linkedState);
        Actions.setPosition(ActionHandler.getShortAt(3, vm),
                        ActionHandler.getShortAt(4, vm), marker);
        ActionHandler.setSelected2(false, marker);

        // For chat types 23 and 24 the earlier applyRecursive(true) is followed by
        // applyRecursive(false).
        if (chatType == 23 || chatType == 24) {
        applyRecursive(false, vm);
        }

        // Int 9 is 1 when zoomed, 3 when the view is exactly 320 by 320, and -2 when not zoomed.
        // It is left unchanged if slots[8] is not ready.
        if (((GameState) vm.slots[8]).enabled) {
        if (ActionHandler.hasCounter(player)) {
        setIntAt(9, 1, vm);
        ActionHandler.centerSprite(vm);
        ActionHandler.updateCamera(0, vm);
        short viewWidth = ((GameState) vm.slots[8]).level;
        short viewHeight = ((GameState) vm.slots[8]).cost;
        if (viewWidth == 320 && viewHeight == 320) {
        setIntAt(9, 3, vm);
        }
        } else {
        setIntAt(9, -2, vm);
        GameLogic.advanceTurn(vm);
        if (((GameState) vm.slots[7]).enabled) {
        ActionHandler.setSelected2(false, (GameState) vm.slots[7]);
        }
        }
        }

        } else if (type == 16) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.getIntAt(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        } else if (type == 100) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(65538);
        } else if (type == 101) {
        // An already resolved vm is left alone. Each slot is recreated only when it is null or
        // unresolved, so resolved ones are kept.
        if (isResolved(vm) != false) {
        return;
        }

        if (((VmState) vm.slots[18]) == null
        || isResolved((VmState) vm.slots[18]) == false) {
        vm.slots[18] = (VmState) ActionHandler.createSprite(720918);
        }
        if (((VmState) vm.slots[17]) == null
        || isResolved((VmState) vm.slots[17]) == false) {
        vm.slots[17] = (VmState) ActionHandler.createSprite(688149);
        }
        if (((VmState) vm.slots[15]) == null
        || isResolved((VmState) vm.slots[15]) == false) {
        vm.slots[15] = (VmState) ActionHandler.createSprite(557073);
        }
        if (((VmState) vm.slots[13]) == null
        || isResolved((VmState) vm.slots[13]) == false) {
        vm.slots[13] = (VmState) ActionHandler.createSprite(98307);
        }
        if (((VmState) vm.slots[14]) == null
        || isResolved((VmState) vm.slots[14]) == false) {
        vm.slots[14] = (VmState) ActionHandler.createSprite(131076);
        }
        if (((VmState) vm.slots[19]) == null
        || isResolved((VmState) vm.slots[19]) == false) {
        vm.slots[19] = (VmState) ActionHandler.createSprite(163845);
        }
        if (((VmState) vm.slots[16]) == null
        || isResolved((VmState) vm.slots[16]) == false) {
        vm.slots[16] = (VmState) ActionHandler.createSprite(196614);
        }

        } else if (type == 26) {
        vm.slots[0] = (VmState) ActionHandler.createSprite(0);
        } else if (type == 41) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.getIntAt(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        } else if (type == 97) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.getIntAt(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        VmState sharedTree = (VmState) ((VmState) ActionHandler.getPlayerSprite().cards.slots[11]).slots[1];
        // The shared entry is created only when missing, so existing state survives.
        if ((VmState) sharedTree.slots[1] == null) {
        sharedTree.slots[1] = (VmState) ActionHandler.createSprite(196614);
        }

        vm.slots[10] = (VmState) ActionHandler.createSprite(-2146500583);

        // Both children are initialised at once through their own branches of this method.
        vm.slots[8] = new VmState(78);
        initData((VmState) vm.slots[8]);

        vm.slots[9] = new VmState(5);
        initData((VmState) vm.slots[9]);

        } else if (type == 78) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        VmState tree = getLinkedChild(player);
        getItemAt(9, tree);
        for (int i = 0; i < 3; i++) {
        ActionHandler.addToList((GameState) getItemAt(136 + i, tree), ActionHandler.getPlayerSprite().sibling);
        GameState item = (GameState) getItemAt(261 + i, tree);
        ActionHandler.addToList(item, ActionHandler.getPlayerSprite().sibling);
        item.locked = true;
        item.score = 0;
        }
        for (int i = 0; i < 2; i++) {
        ActionHandler.addToList((GameState) getItemAt(139 + i, tree), ActionHandler.getPlayerSprite().sibling);
        GameState item = (GameState) getItemAt(259 + i, tree);
        ActionHandler.addToList(item, ActionHandler.getPlayerSprite().sibling);
        item.locked = true;
        item.score = 0;
        }
        for (int i = 0; i < 2; i++) {
        ActionHandler.addToList((GameState) getItemAt(217 + i, tree), ActionHandler.getPlayerSprite().sibling);
        }
        ActionHandler.addToList((GameState) getItemAt(224, tree), ActionHandler.getPlayerSprite().sibling);
        ActionHandler.addToList((GameState) getItemAt(221, tree), ActionHandler.getPlayerSprite().sibling);
        layoutPanel(vm);
        for (int i = 0; i < 4; i++) {
        GameState g0 = (GameState) getItemAt(151 + i, tree);
        GameState g1 = (GameState) getItemAt(147 + i, tree);
        Tile layer = (Tile) getItemAt(155 + i, tree);
        ActionHandler.setTile(layer, g0);
        ActionHandler.setTile(layer, g1);
        }
        refreshSelection(vm);
        ActionHandler.setSelected2(false, (GameState) getItemAt(197, tree));
        ActionHandler.setSelected2(false, (GameState) getItemAt(198, tree));
        setIntAt(10, 0, vm);
        setIntAt(15, 0, vm);
        ActionHandler.setupPose(vm);
        ActionHandler.applyMode(getByteAtTwo(player), vm);
        GameState panel = (GameState) getItemAt(237, tree);
        Animation style = (Animation) getItemAt(235, tree);
        // slots[10], slots[8], slots[7] and slots[4] must have room for 100 entries, and the
        // arrays in the next loop for 4. Each item ends with depth 0, parented to the panel and
        // unselected.
        for (int i = 0; i < 100; i++) {
        ((short[][]) vm.slots[10])[i][0] = -1;
        ((short[][]) vm.slots[10])[i][1] = -1;
        ((int[]) vm.slots[8])[i] = -1;
        ((int[]) vm.slots[7])[i] = -1;
        ((GameState[]) vm.slots[4])[i] = new GameState(0);
        GameState item = ((GameState[]) vm.slots[4])[i];
        item.layer = style;
        setFrameIndex(item.stage, item);
        setFrameIndex(0, ((GameState[]) vm.slots[4])[i]);
        updateFrame(((GameState[]) vm.slots[4])[i]);
        setParent(panel, ((GameState[]) vm.slots[4])[i]);
        ActionHandler.setSelected2(false, ((GameState[]) vm.slots[4])[i]);
        }
        for (int i = 0; i < 4; i++) {
        ((short[][]) vm.slots[9])[i][0] = -1;
        ((short[][]) vm.slots[9])[i][1] = -1;
        ((int[]) vm.slots[5])[i] = -1;
        }
        // The panel is hidden and removed only after the 100 items have been parented to it.
        ActionHandler.setSelected2(false, panel);
        removeNode(panel);
        Actions.applyBlend(true, vm);
        GameState banner = (GameState) getItemAt(245, tree);
        Tile bannerLayer = (Tile) getItemAt(257, tree);
        // The first entry of player.slots[26] selects the data. The same bytes go to both the banner
        // tile and its layer.
        byte[] bannerData = (byte[]) getItemAt(251 + ((int[]) player.slots[26])[0], tree);
        banner.view.setData(bannerData);
        bannerLayer.setData(bannerData);
        Actions.setRunning(true, vm);
        } else {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.getIntAt(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        if ((VmState) vm.slots[8] != null) {
        initData((VmState) vm.slots[8]);
        }
        }

        }

/** Command dispatch for the menu and battle state machines. */

    /**
     * Routes a command key to the handler of the given state; returns whether the command was consumed.
     */
    public static boolean dispatchCommand(final int cmd, final VmState battle) {
        switch (battle.flags) {
            // slots[8] and slots[9] hold nested states that are dispatched recursively through
            // this same method. slots[8] is offered the command first.
            case 97: {
                boolean handled;
                if (battle.slots[8] != null && Actions.dispatchCommand(cmd, (VmState) battle.slots[8])) {
                    handled = true;
                } else {
                    if (battle.slots[9] != null) {
                        // the second handler only gets the command while the first one is idle
                        final boolean firstBusy = getIntAt(10, (VmState) battle.slots[8]) > 0;
                        if (!firstBusy && Actions.dispatchCommand(cmd, (VmState) battle.slots[9])) {
                            return true;
                        }
                    }
                    // Not consumed when neither nested state takes the command.
                    handled = false;
                }
                return handled;
            }
            // Commands 5, 20 and 12 are always tested together in this method and act as the
            // confirm group.
            case 5: {
                final VmState actor = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                final byte mode = ActionHandler.getSlot4Byte(actor);
                // While the actor has a counter and battle int 9 is 3, only the confirm group is
                // accepted, and all later mode handling is skipped.
                if (ActionHandler.hasCounter(actor) && getIntAt(9, battle) == 3) {
                    if (cmd != 5 && cmd != 20 && cmd != 12) {
                        return false;
                    }
                    ActionHandler.confirm(battle);
                    return true;
                }
                // When the child state is nonzero and battle.state is nonzero, battle.state is
                // cleared and this command falls through to the checks below. When battle.state is
                // 0 and the actor is in neither mode 4 nor 6 and has no counter, confirm activates
                // the actor and any other command is refused.
                if (Actions.getGroupAt(actor).state != 0) {
                    if (battle.state == 0) {
                        if (mode != 6 && mode != 4 && !ActionHandler.hasCounter(actor)) {
                            if (cmd != 5 && cmd != 20 && cmd != 12) {
                                return false;
                            }
                            Actions.applyBlend(true, actor);
                            return true;
                        }
                    } else {
                        battle.state = 0;
                    }
                }
                // A pending step blocks every command unless item 99 of the linked state has score
                // 6. Only then is item 100 detached from the player's owner, item 99 deselected
                // and reset to frame 0, and the step cleared before the command proceeds.
                if (battle.step != 0) {
                    final VmState link = ActionHandler.getLinkedState(actor);
                    final GameState pb = (GameState)getItemAt(99, link);
                    if (pb.stage != 6) {
                        return false;
                    }
                    ActionHandler.removeChild((GameState)getItemAt(100, link), ActionHandler.getPlayerSprite().sibling);
                    ActionHandler.setSelected2(false, pb);
                    setFrameIndex(0, pb);
                    battle.step = 0;
                }
                // A positive battle int 9 sends every command to applyMove and bypasses the
                // per-mode switch. A move that is not applied returns false.
                if (getIntAt(9, battle) > 0) {
                    if (ActionHandler.applyMove(cmd, battle)) {
                        return true;
                    }
                }
                else {
                    switch (mode) {
                        case 4:
                        // Modes 4 and 42 share this handler. Confirm moves the track to the
                        // actor's x index and dispatches 42 only when allZero holds; other
                        // commands try applyMove.
                        case 42: {
                            if (cmd != 20 && cmd != 5 && cmd != 12) {
                                if (ActionHandler.applyMove(cmd, battle)) {
                                    return true;
                                }
                                break;
                            }
                            setTrack(getIndexX(actor), battle);
                            if (ActionHandler.allZero(actor)) {
                                ActionHandler.dispatchAction((byte)42, actor);
                            }
                            return true;
                        }
                        // Same flow as modes 4 and 42, gated by isCountMatch instead.
                        case 6: {
                            if (cmd != 20 && cmd != 5 && cmd != 12) {
                                if (ActionHandler.applyMove(cmd, battle)) {
                                    return true;
                                }
                                break;
                            }
                            setTrack(getIndexX(actor), battle);
                            if (ActionHandler.isCountMatch(actor)) {
                                ActionHandler.dispatchAction((byte)42, actor);
                            }
                            return true;
                        }
                        case 12: {
                            // Written on every call in this mode before the command is inspected,
                            // including calls that end up not consumed.
                            setIntAt(19, 5000, ActionHandler.getTarget(actor).panel);
                            if (cmd != 20 && cmd != 5 && cmd != 12) {
                                // Command 17 is handled before applyMove, so in this mode it never
                                // reaches applyMove.
                                if (cmd == 17) {
                                    ActionHandler.dispatchAction((byte)0x2C, actor);
                                    return true;
                                }
                                if (ActionHandler.applyMove(cmd, battle)) {
                                    return true;
                                }
                                break;
                            }
                            setTrack(getIndexX(actor), battle);
                            return true;
                        }
                        case 21: {
                            // Also written on every call. Here only command 5, not 20 or 12,
                            // counts as confirm, and only while slots[12] is null.
                            setIntAt(11, 7000, ActionHandler.getTarget(actor).panel);
                            if (cmd == 5 && battle.slots[12] == null) {
                                // With a nonzero child state, command 5 is refused without trying
                                // applyMove.
                                if (Actions.getGroupAt(actor).state == 0) {
                                    restoreState(battle);
                                    ActionHandler.dispatchAction((byte)52, actor);
                                    return true;
                                }
                                return false;
                            }
                            if (ActionHandler.applyMove(cmd, battle)) {
                                return true;
                            }
                            break;
                        }
                        case 23: {
                            // Unless the child state is 1 or the target's int 12 is 2, every
                            // command is swallowed here and reported as consumed without doing
                            // anything.
                            if (getGroupAt(actor).state != 1 && getIntAt(12, ActionHandler.getTarget(actor).panel) != 2) {
                                return true;
                            }
                            // Routing for this mode depends on the confirm group (5, 20, 12) and
                            // on getSlot3Value. With value -1, confirm runs the attack loop, 4 or
                            // 13 resolves a single attack, and 3 or 11 takes the branch that needs
                            // child state 0. With any other value, confirm settles the pending
                            // exchange and every other command is consumed without effect. With
                            // value -1, commands outside these groups are not consumed.
                            if (cmd != 20 && cmd != 5 && cmd != 12 || ActionHandler.getSlot3Value(actor) != -1) {
                                if (cmd != 4 && cmd != 13 || ActionHandler.getSlot3Value(actor) != -1) {
                                    if (cmd != 3 && cmd != 11 || ActionHandler.getSlot3Value(actor) != -1) {
                                        if (cmd != 20 && cmd != 5 && cmd != 12) {
                                            if (ActionHandler.getSlot3Value(actor) != -1) {
                                                return true;
                                            }
                                            break;
                                        }
                                        boolean fieldThreeTriggered = false;
                                        boolean fieldThreeDismiss = false;
                                        if (ActionHandler.getSlot3Value(actor) == 0) {
                                            setIntAt(13, ActionHandler.getValue31((VmState)battle.slots[13]), actor);
                                            final VmState enemy = (VmState)battle.slots[13];
                                            final VmState player = (VmState)ActionHandler.getPlayerSprite().cards.slots[6];
                                            updateRefCount(ActionHandler.getIntAt(1, enemy), player);
                                            player.step = 1;
                                            playFrame(enemy);
                                            ActionHandler.propagateFocus(false, enemy);
                                            ActionHandler.refreshAll((VmState) enemy.slots[1]);
                                            final VmState group = getGroupAt(actor);
                                            if (group.state != 0) {
                                                final int damage = ActionHandler.getIntAt(1, group);
                                                // The amount moves from slots[12] to slots[13], so
                                                // their sum is unchanged: a result of 40 takes 40
                                                // from one and adds 40 to the other. Both are
                                                // truncated to short, so a result of 40000 becomes
                                                // +25536 for slots[12] and -25536 for slots[13].
                                                addToCounter((short)(-damage), (VmState)battle.slots[12]);
                                                addToCounter((short)damage, (VmState)battle.slots[13]);
                                                ActionHandler.setupPose((VmState)battle.slots[12]);
                                                ActionHandler.setupPose((VmState)battle.slots[13]);
                                                setIntAt(12, ActionHandler.getValue31((VmState)battle.slots[12]), actor);
                                                setIntAt(14, ActionHandler.getIntAt(1, (VmState)battle.slots[13]), actor);
                                                // connectMatching runs only when tryCollect returns
                                                // false, so at most one of the two flags is set.
                                                if (ActionHandler.updateGroup(actor)) {
                                                    fieldThreeTriggered = true;
                                                } else if (connectMatching(actor)) {
                                                    fieldThreeDismiss = true;
                                                }
                                            }
                                        } else if (ActionHandler.getSlot3Value(actor) == 1) {
                                            ActionHandler.setupPose((VmState)battle.slots[12]);
                                            ActionHandler.setupPose((VmState)battle.slots[13]);
                                        }
                                        // There are three outcomes. If the child state fell to 0
                                        // and the pending value is not 1, action 49 ends the
                                        // exchange and resets the value to -1. Otherwise, if
                                        // neither collect nor match fired, action 50 runs, the
                                        // battle is restored and the value reset. If one fired,
                                        // action 54 runs and setFieldThree is not called.
                                        if (getGroupAt(actor).state == 0 && ActionHandler.getSlot3Value(actor) != 1) {
                                            setFieldThree(-1, actor);
                                            setIntAt(0, 0, ActionHandler.getTarget(actor).panel);
                                            ActionHandler.dispatchAction((byte)49, actor);
                                        } else if (!fieldThreeTriggered && !fieldThreeDismiss) {
                                            ActionHandler.dispatchAction((byte)50, actor);
                                            restoreState(battle);
                                            setFieldThree(-1, actor);
                                        } else {
                                            ActionHandler.dispatchAction((byte)54, actor);
                                        }
                                        return true;
                                    }
                                    // With a nonzero child state this command is not consumed.
                                    if (getGroupAt(actor).state == 0) {
                                        forwardFlag(11, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                        setByteThree((byte)2, actor);
                                        ActionHandler.dispatchAction((byte)0x32, actor);
                                        restoreState(battle);
                                        setFrameIndex(1, (GameState)getItemAt(238, getLinkedChild(actor)));
                                        setIntAt(0, 1, ActionHandler.getTarget(actor).panel);
                                        return true;
                                    }
                                    break;
                                }
                                // A roll picks one of flags 6, 7 or 8, and only while actor short
                                // 1 is 0. Any result other than 0 or 1 maps to flag 8.
                                if (ActionHandler.getShortAt(1, actor) == 0) {
                                    final short result = ActionHandler.randomBetween((short)0, (short)2);
                                    if (result == 0) {
                                        forwardFlag(6, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                    } else if (result == 1) {
                                        forwardFlag(7, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                    } else {
                                        forwardFlag(8, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                    }
                                }
                                setEnabled(true, actor);
                                // maxLimit is only ever raised to 1 here and never cleared in this
                                // method. With child state 0, the threshold check below uses
                                // whatever maxLimit already holds.
                                if (getGroupAt(actor).state != 0) {
                                    battle.maxLimit = 1;
                                }
                                // step through the attacks until they are resolved or the threshold is reached
                                while (!ActionHandler.resolveAttack(battle)) {
                                    // The loop exits only when resolveAttack returns true or the
                                    // threshold break fires, so action 42 must change what one of
                                    // them reads. Each pass stores the slots[12] level stat minus
                                    // one (a stat of 5 stores 4) and the slots[13] stat unchanged.
                                    int ownLevel = ActionHandler.getValue33((VmState)battle.slots[12]);
                                    int enemyLevel = ActionHandler.getValue33((VmState)battle.slots[13]);
                                    if (battle.maxLimit != 0 && ActionHandler.isBelowThreshold(ownLevel - 1, enemyLevel, actor)) {
                                        break;
                                    }
                                    setIntAt(19, ownLevel - 1, actor);
                                    ActionHandler.setSlot20(enemyLevel, actor);
                                    ActionHandler.dispatchAction((byte)42, actor);
                                }
                                // One more action 42 always follows the loop, so it runs at least
                                // once even when the first resolveAttack already succeeds or the
                                // threshold stops the loop.
                                final int ownLevel = ActionHandler.getValue33((VmState)battle.slots[12]);
                                final int enemyLevel = ActionHandler.getValue33((VmState)battle.slots[13]);
                                setIntAt(19, ownLevel - 1, actor);
                                ActionHandler.setSlot20(enemyLevel, actor);
                                ActionHandler.dispatchAction((byte)42, actor);
                                setFrameIndex(1, (GameState)getItemAt(240, getLinkedChild(actor)));
                                setIntAt(0, 3, ActionHandler.getTarget(actor).panel);
                                return true;
                            }
                            if (!ActionHandler.resolveAttack(battle)) {
                                int ownLevel = ActionHandler.getValue33((VmState)battle.slots[12]);
                                int enemyLevel = ActionHandler.getValue33((VmState)battle.slots[13]);
                                // setFieldThree(1) and setByteThree(1) happen only on this path,
                                // and only while the child state is nonzero. Both are skipped when
                                // the attack resolves.
                                if (getGroupAt(actor).state != 0 && ActionHandler.isBelowThreshold(ownLevel - 1, enemyLevel, actor)) {
                                    setFieldThree(1, actor);
                                    setByteThree((byte)1, actor);
                                }
                                setIntAt(19, ownLevel - 1, actor);
                                ActionHandler.setSlot20(enemyLevel, actor);
                                ActionHandler.dispatchAction((byte)48, actor);
                            }
                            else {
                                int ownLevel = ActionHandler.getValue33((VmState)battle.slots[12]);
                                int enemyLevel = ActionHandler.getValue33((VmState)battle.slots[13]);
                                setIntAt(19, ownLevel - 1, actor);
                                ActionHandler.setSlot20(enemyLevel, actor);
                                ActionHandler.dispatchAction((byte)48, actor);
                            }
                            setFrameIndex(1, (GameState)getItemAt(239, getLinkedChild(actor)));
                            // Target int 0 records which branch ran last: 0 after a settled
                            // exchange, 1 for 3/11, 2 for 4/13, 3 for the confirm loop.
                            setIntAt(0, 2, ActionHandler.getTarget(actor).panel);
                            forwardFlag(0, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                            return true;
                        }
                        case 36: {
                            // Same restriction as mode 21: only command 5, and only while
                            // slots[12] is null.
                            if (cmd == 5 && battle.slots[12] == null) {
                                ActionHandler.dispatchAction((byte)42, actor);
                                return true;
                            }
                            if (ActionHandler.applyMove(cmd, battle)) {
                                return true;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Reached by every mode that broke out of the switch and by modes without a case.
                return false;
            }
            case 78: {
                boolean handled = false;
                final VmState actor = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                final byte mode = ActionHandler.getSlot4Byte(actor);
                final VmState link = Actions.getLinkedChild(actor);
                // While the actor has a counter, only modes 8, 9, 10, 13, 14, 38, 39, 40, 50, 51
                // and 52 accept commands; every other mode refuses them.
                if (ActionHandler.hasCounter(actor) && mode != 0xa && mode != 0x26 && mode != 0x27 && mode != 0x32 && mode != 0x33 && mode != 0x34 && mode != 8 && mode != 9 && mode != 13 && mode != 14 && mode != 0x28) {
                    return false;
                }
                // Fetched once for all modes. Only modes 0x1e and 0x28 read item, and only modes
                // 25 and 37 read group.
                final GameState item = (GameState)Actions.getItemAt(220, link);
                final VmState group = Actions.getGroupAt(actor);
                switch (mode) {
                    case 2:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)1, actor);
                            handled = true;
                        }
                        break;
                    case 3:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)2, actor);
                            handled = true;
                        }
                        break;
                    case 5:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)3, actor);
                            handled = true;
                        }
                        break;
                    case 7:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)4, actor);
                            handled = true;
                        }
                        break;
                    case 8:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)5, actor);
                            handled = true;
                        }
                        break;
                    case 9:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)6, actor);
                            handled = true;
                        }
                        break;
                    case 0xa:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)7, actor);
                            handled = true;
                        }
                        break;
                    case 0xb:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)56, actor);
                            handled = true;
                        }
                        break;
                    case 0xd:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            // checkSets(false) acts as a test, and checkSets(true) follows only
                            // when it passes. The confirm is consumed either way.
                            if (ActionHandler.checkSets(false, actor)) {
                                ActionHandler.applyFlags(false, false, true, true, battle);
                                ActionHandler.checkSets(true, actor);
                                ActionHandler.dispatchAction((byte)0x2E, actor);
                                setIntAt(15, 300, battle);
                            }
                            handled = true;
                        }
                        else if (cmd == 0x1b && !((boolean[]) actor.slots[9])[(byte) ActionHandler.getShortAt(2, actor)] || cmd == 0x11 && !((boolean[]) actor.slots[9])[(byte) ActionHandler.getShortAt(2, actor)]) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)9, actor);
                            setIntAt(15, 300, battle);
                            handled = true;
                        }
                        else if (cmd == 0x1b && ((boolean[]) actor.slots[9])[(byte) ActionHandler.getShortAt(2, actor)]) {
                            // With the flag set, command 0x1b is forwarded to the menu state in
                            // player slot 4 but still reported as not consumed.
                            ActionHandler.handleMenuAction(-10, (VmState) ActionHandler.getPlayerSprite().cards.slots[4]);
                        }
                        break;
                    case 0xe:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)10, actor);
                            handled = true;
                        }
                        break;
                    case 0xf:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)11, actor);
                            handled = true;
                        }
                        break;
                    case 0x10:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)12, actor);
                            handled = true;
                        }
                        break;
                    case 0x11:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)13, actor);
                            handled = true;
                        }
                        break;
                    case 0x12:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)14, actor);
                            handled = true;
                        }
                        break;
                    case 0x13:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)15, actor);
                            handled = true;
                        }
                        break;
                    case 0x14:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)16, actor);
                            handled = true;
                        }
                        break;
                    case 0x16:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)41, actor);
                            handled = true;
                        }
                        break;
                    case 25:
                    case 37: {
                        // arrow keys step the chosen count between its limits, confirm accepts it
                        int minCount;
                        if (mode == 25) {
                            minCount = Actions.countActiveSlots(actor);
                        } else {
                            minCount = 1;
                        }
                        if (cmd != 5 && cmd != 20 && cmd != 12) {
                            // Only these eight commands change the count. Any other non-confirm
                            // command leaves it unchanged and is not consumed.
                            if (cmd != 4 && cmd != 3 && cmd != 1 && cmd != 2 && cmd != 13 && cmd != 11 && cmd != 9 && cmd != 15) {
                                break;
                            }
                            int count = ActionHandler.getSlot24Value(actor);
                            final int index = ActionHandler.getSlot2Value(actor);
                            // The stored total minus one is the upper limit: a total of 10 allows
                            // counts up to 9, so the remaining value shown is at least 1 whenever
                            // the count is within range.
                            final int maxCount = ((int[]) actor.slots[33])[index] - 1;
                            // 4/13 add one, 3/11 subtract one, 1/9 jump to the maximum, and 2/15
                            // jump to the minimum. The arrow highlight, battle int 0 and flag 16
                            // change only when the count actually moves.
                            if (cmd != 4 && cmd != 13) {
                                if (cmd != 3 && cmd != 11) {
                                    if (cmd != 1 && cmd != 9) {
                                        if (cmd == 2 || cmd == 15) {
                                            if (count != minCount) {
                                                final GameState arrow = (GameState)Actions.getItemAt(168, link);
                                                if (arrow instanceof GameState && isInChain(arrow.mode, (byte)16)) {
                                                    ActionHandler.setColorIfChanged(vec3(200, 0, 0), arrow);
                                                } else if (arrow instanceof GameState && isInChain(arrow.mode, (byte)0)) {
                                                    setFrameIndex(1, arrow);
                                                }
                                                setIntAt(0, 1, battle);
                                                forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                            }
                                            count = minCount;
                                        }
                                    } else {
                                        if (count != maxCount) {
                                            final GameState arrow = (GameState)Actions.getItemAt(169, link);
                                            if (arrow instanceof GameState && isInChain(arrow.mode, (byte)16)) {
                                                ActionHandler.setColorIfChanged(vec3(200, 0, 0), arrow);
                                            } else if (arrow instanceof GameState && isInChain(arrow.mode, (byte)0)) {
                                                setFrameIndex(1, arrow);
                                            }
                                            setIntAt(0, 3, battle);
                                            forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                        }
                                        count = maxCount;
                                    }
                                } else if (--count < minCount) {
                                    count = minCount;
                                } else {
                                    final GameState arrow = (GameState)Actions.getItemAt(168, link);
                                    if (arrow instanceof GameState && isInChain(arrow.mode, (byte)16)) {
                                        ActionHandler.setColorIfChanged(vec3(200, 0, 0), arrow);
                                    } else if (arrow instanceof GameState && isInChain(arrow.mode, (byte)0)) {
                                        setFrameIndex(1, arrow);
                                    }
                                    setIntAt(0, 1, battle);
                                    forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                }
                            } else if (++count > maxCount) {
                                count = maxCount;
                            } else {
                                final GameState arrow = (GameState)Actions.getItemAt(169, link);
                                if (arrow instanceof GameState && isInChain(arrow.mode, (byte)16)) {
                                    ActionHandler.setColorIfChanged(vec3(200, 0, 0), arrow);
                                } else if (arrow instanceof GameState && isInChain(arrow.mode, (byte)0)) {
                                    setFrameIndex(1, arrow);
                                }
                                setIntAt(0, 3, battle);
                                forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                            }
                            final GameState remainLabel = (GameState)Actions.getItemAt(167, link);
                            // The remaining value shown is the total minus the count: a total of
                            // 10 and a count of 3 shows 7.
                            setFrameData(new Buffer(((int[]) actor.slots[33])[index] - count, 0), remainLabel);
                            ActionHandler.setSlot24(count, actor);
                            final GameState countLabel = (GameState)Actions.getItemAt(165, link);
                            setFrameData(new Buffer(ActionHandler.getSlot24Value(actor), 0), countLabel);
                            // A count change leaves handled false, so it is reported as not
                            // consumed.
                            break;
                        }
                        // Only the confirm group reaches this point; every other command has
                        // already left the case.
                        ActionHandler.applyFlags(false, false, false, true, battle);
                        if (mode == 25) {
                            if (group.state == 0) {
                                forwardFlag(12, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                            }
                            byte slot = 0;
                            // The flag index is 0 unless actor short 5 is 2, in which case actor
                            // short 2 is used, with the same 0..127 limit from the byte cast.
                            if ((byte) ActionHandler.getShortAt(5, actor) == 2) {
                                slot = (byte) ActionHandler.getShortAt(2, actor);
                            }
                            if (!((boolean[]) actor.slots[7])[slot]) {
                                ActionHandler.dispatchAction((byte)65, actor);
                            } else {
                                ActionHandler.dispatchAction((byte)21, actor);
                            }
                        } else {
                            ActionHandler.dispatchAction((byte)26, actor);
                        }
                        handled = true;
                        break;
                    }
                    case 0x1a:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)17, actor);
                            handled = true;
                        }
                        break;
                    case 0x1b:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)18, actor);
                            handled = true;
                        }
                        break;
                    case 0x1c:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)19, actor);
                            handled = true;
                        }
                        break;
                    case 0x1d:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)20, actor);
                            handled = true;
                        }
                        break;
                    case 0x1e:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.setSelected2(false, item);
                            ActionHandler.dispatchAction((byte)22, actor);
                            handled = true;
                        }
                        break;
                    case 0x1f:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            // Action 0x17 is dispatched before the arrays are cleared, so it still
                            // sees the old entries.
                            setIntAt(10, 0, battle);
                            ActionHandler.dispatchAction((byte)0x17, actor);
                            final VmState linkedChild = Actions.getLinkedChild((VmState) ActionHandler.getPlayerSprite().cards.slots[6]);
                            final GameState selRow = (GameState)Actions.getItemAt(237, linkedChild);
                            // The loops below require slots[10], slots[8], slots[7] and slots[4]
                            // to hold at least 100 entries, and slots[9] and slots[5] at least 4.
                            // Every value is overwritten with -1.
                            final Animation selFrame = (Animation)Actions.getItemAt(235, linkedChild);
                            // clear every entry and reset its sprite
                            for (int entryIndex = 0; entryIndex < 100; ++entryIndex) {
                                ((short[][]) battle.slots[0xa])[entryIndex][0] = -1;
                                ((short[][]) battle.slots[0xa])[entryIndex][1] = -1;
                                ((int[]) battle.slots[8])[entryIndex] = -1;
                                ((int[]) battle.slots[7])[entryIndex] = -1;
                                final GameState entry = ((GameState[]) battle.slots[4])[entryIndex];
                                entry.layer = selFrame;
                                setFrameIndex(entry.stage, entry);
                                setFrameIndex(0, ((GameState[]) battle.slots[4])[entryIndex]);
                                Actions.applyFrame(((GameState[]) battle.slots[4])[entryIndex]);
                                ActionHandler.setSelected2(false, ((GameState[]) battle.slots[4])[entryIndex]);
                            }
                            for (int num = 0; num < 4; ++num) {
                                ((short[][]) battle.slots[9])[num][0] = -1;
                                ((short[][]) battle.slots[9])[num][1] = -1;
                                ((int[]) battle.slots[5])[num] = -1;
                            }
                            ActionHandler.setSelected2(false, selRow);
                            Actions.removeNode(selRow);
                            handled = true;
                        }
                        break;
                    case 0x21:
                    case 0x23:
                        // Modes 0x21, 0x23 and 0x22 accept confirm only while the child state is
                        // 0.
                        if ((cmd == 5 || cmd == 20 || cmd == 12) && Actions.getGroupAt(actor).state == 0) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)0x18, actor);
                            handled = true;
                        }
                        break;
                    case 0x22:
                        if ((cmd == 5 || cmd == 20 || cmd == 12) && Actions.getGroupAt(actor).state == 0) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)0x19, actor);
                            handled = true;
                        }
                        break;
                    case 0x26:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            // Short slot 8 is 1-based: a value of 2 selects items 357 and 361. A
                            // value of 0 or less skips this reset.
                            if (ActionHandler.getShortSlot8(actor) > 0) {
                                final VmState node = ActionHandler.getLinkedState(actor);
                                final GameState wb = (GameState)Actions.getItemAt(356 + ActionHandler.getShortSlot8(actor) - 1, node);
                                final GameState nd2 = (GameState)Actions.getItemAt(360 + ActionHandler.getShortSlot8(actor) - 1, node);
                                nd2.stage = 0;
                                nd2.enabled = true;
                                setFrameIndex(0, wb);
                                ActionHandler.setSelected2(false, wb);
                            }
                            ActionHandler.dispatchAction((byte)0x1b, actor);
                            handled = true;
                        }
                        break;
                    case 0x27:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x1C, actor);
                            handled = true;
                        }
                        break;
                    case 0x28:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.setSelected2(false, item);
                            ActionHandler.dispatchAction((byte)0x1D, actor);
                            handled = true;
                        }
                        break;
                    case 0x29:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)0x1E, actor);
                            handled = true;
                        }
                        break;
                    case 0x2b:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.dispatchAction((byte)0x2A, actor);
                            handled = true;
                        }
                        break;
                    case 0x2e:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            if (actor.state != 0) {
                                ActionHandler.dispatchAction((byte)1, actor);
                            }
                            else {
                                ActionHandler.dispatchAction((byte)1, actor);
                            }
                            handled = true;
                        }
                        break;
                    case 0x2f:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, true, true, battle);
                            ActionHandler.dispatchAction((byte)0x22, actor);
                            handled = true;
                        }
                        break;
                    case 0x30:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)0x23, actor);
                            handled = true;
                        }
                        break;
                    case 0x31:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.applyFlags(false, false, false, true, battle);
                            ActionHandler.dispatchAction((byte)0x24, actor);
                            handled = true;
                        }
                        break;
                    case 0x32:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x25, actor);
                            handled = true;
                        }
                        break;
                    case 0x33:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x26, actor);
                            handled = true;
                        }
                        break;
                    case 0x34:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x1C, actor);
                            handled = true;
                        }
                        break;
                    case 0x35:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x27, actor);
                            handled = true;
                        }
                        break;
                    case 0x36:
                        if (cmd == 5 || cmd == 20 || cmd == 12) {
                            ActionHandler.refreshState(false, battle);
                            refreshSprites(false, battle);
                            ActionHandler.dispatchAction((byte)0x28, actor);
                            handled = true;
                        }
                        break;
                    default:
                        break;
                }
                return handled;
            }
            default:
                return false;
        }
    }

    public static void step(VmState vm) {
        switch (vm.flags) {
            case 3:
                propagateChildren(vm);
                Actions.updateLayout((GameState) vm.slots[9]);
                Buffer labelText = new Buffer(0);
                ActionHandler.appendInto((Buffer) getItemAt(5, (VmState) vm.slots[5]), labelText);
                // Builds the version text "1.29.69" and checks it against the MIDlet-Version property
                Buffer separator = new Buffer(stringToChars("."), 0);
                Buffer versionText = new Buffer((byte) 1, 0);
                ActionHandler.appendInto(separator, versionText);
                ActionHandler.appendInto(new Buffer((byte) 29, 0), versionText);
                ActionHandler.appendInto(separator, versionText);
                ActionHandler.appendInto(new Buffer((short) 69, 0), versionText);
                Buffer versionBufCopy = new Buffer(versionText, 0);
                Buffer versionBuf;
                // versionBufCopy is the buffer used on both branches. A mismatch with the
                // MIDlet-Version property only appends "-Error" to it, so the version is still
                // shown.
                if (ActionHandler.sameString(versionBufCopy,
                        new Buffer(ActionHandler.lookupAppProperty(stringToChars("MIDlet-Version")), 0))) {
                    versionBuf = versionBufCopy;
                } else {
                    ActionHandler.appendInto(stringToChars("-Error"), versionBufCopy);
                    versionBuf = versionBufCopy;
                }
                // labelText collects item 5, then the version text, then item 6, in that order,
                // before it is laid out into slots[9].
                ActionHandler.appendInto(versionBuf, labelText);
                ActionHandler.appendInto((Buffer) getItemAt(6, (VmState) vm.slots[5]), labelText);
                layoutChildren((GameState) vm.slots[9], labelText);
                return;

            case 10:
                ActionHandler.loadSettings(vm);
                ActionHandler.writeSiblingIndex((Buffer) getItemAt(15, (VmState) vm.slots[5]), (VmState) vm.slots[6]);
                ActionHandler.setFlagValue(-92, (VmState) vm.slots[6]);
                return;

            case 13:
                setIntAtZero(0, 0, vm);
                setIntAtZero(2, ActionHandler.randomBetween((short) 0, (short) 100), vm);
                // The cast keeps only the low 32 bits of the millisecond clock, so the value wraps
                // and may be negative.
                setIntAtZero(0, (int) System.currentTimeMillis(), ActionHandler.activeUnit);
                // This fills all 128 columns of row 0 in slots[3], so that row needs at least 128
                // entries. Each cell takes one entry of the int[] in slots[2], picked by a roll
                // from randomBetween(1, 6) minus one.
                for (int col = 0; col < 128; col++) {
                    int dieIndex = ActionHandler.randomBetween((short) 1, (short) 6) - 1;
                    int die = ((int[]) vm.slots[2])[dieIndex];
                    ((int[][]) vm.slots[3])[0][col] = die;
                }
                return;

            case 16:
                // Reparenting is skipped when there is no parent in slots[3]. Case 97 still adds
                // the object to the player's list even then.
                if ((GameState) vm.slots[3] != null) {
                    setParent((GameState) vm.slots[2], (GameState) vm.slots[3]);
                }
                return;

            case 24: {
                vm.state = 1;
                flushPending(vm);
                GameState playerSprite = ActionHandler.getPlayerSprite();
                VmState playerCombatVm = (VmState) playerSprite.cards.slots[6];
                GameState pausedNode = (GameState) getItemAt(4, (VmState) vm.slots[5]);
                int paused = isPaused() ? 1 : 0;
                ActionHandler.layoutNode(pausedNode, paused);
                VmState cachedState = (VmState) playerSprite.cards.slots[11];
                // limit works as a 0/1 marker on the player's combat state. The paused cases 68
                // and 81 set combat flag 2 once and mark it 1; here, when paused, a marked state
                // is reset and the marker is cleared.
                if (isPaused()) {
                    if (playerCombatVm.limit != 0) {
                        Actions.clearHandle(cachedState);
                        playerCombatVm.limit = 0;
                    }
                }
                GameState pendingNode = (GameState) getItemAt(5, (VmState) vm.slots[5]);
                int hasPending = ActionHandler.hasActiveFlag(ActionHandler.getAuxState()) ? 1 : 0;
                ActionHandler.layoutNode(pendingNode, hasPending);
                ActionHandler.layoutColumn((GameState) vm.slots[9], 0);
                setVisibleFlag(false, (VmState) vm.slots[7]);
                VmState tree = getLinkedChild(playerCombatVm);
                layoutChildren((GameState) getItemAt(184, tree), new Buffer(0));
                layoutChildren((GameState) getItemAt(185, tree), new Buffer(0));
                return;
            }

            case 30: {
                propagateChildren(vm);
                Actions.updateLayout((GameState) vm.slots[9]);
                VmState comboVm = (VmState) vm.slots[5];
                // The int fields 5–10 of vm hold item indices into comboVm. Each one chooses which
                // buffer or flag value feeds the frame, the layout and the two sibling states.
                setFrameData((Buffer) getItemAt(ActionHandler.getIntAt(10, vm), comboVm), (GameState) getItemAt(4, comboVm));
                // Each category reads its label at 11+i, name at 15+i and description at 23+i of
                // slots[5]. These ranges stay apart only for up to four categories: labels 11–14,
                // names 15–18, descriptions 23–26. Every entry shares the one emptyBuf instance.
                layoutChildren((GameState) vm.slots[9], (Buffer) getItemAt(ActionHandler.getIntAt(7, vm), comboVm));
                ActionHandler.writeSiblingIndex((Buffer) getItemAt(ActionHandler.getIntAt(9, vm), comboVm), (VmState) vm.slots[7]);
                ActionHandler.setFlagValue(ActionHandler.getIntAt(8, vm), (VmState) vm.slots[7]);
                ActionHandler.writeSiblingIndex((Buffer) getItemAt(ActionHandler.getIntAt(6, vm), comboVm), (VmState) vm.slots[6]);
                ActionHandler.setFlagValue(ActionHandler.getIntAt(5, vm), (VmState) vm.slots[6]);
                return;
            }

            case 50:
                vm.state = 1;
                flushPending(vm);
                ActionHandler.layoutColumn((GameState) vm.slots[9], 0);
                return;

            case 52:
                // slots[13] and slots[14] must be created before slots[4] is filled from them;
                // otherwise slots[4] would link null or stale states.
                vm.slots[10] = new VmState(65);
                vm.slots[11] = new VmState(53);
                vm.slots[15] = new VmState(32);
                vm.slots[17] = new VmState(49);
                vm.slots[5] = new VmState(69);
                vm.slots[7] = new VmState(26);
                vm.slots[3] = new VmState(90);
                vm.slots[0] = new VmState(98);
                vm.slots[6] = new VmState(101);
                vm.slots[8] = new VmState(7);
                vm.slots[18] = new VmState(62);
                vm.slots[16] = new VmState(86);
                vm.slots[14] = new VmState(38);
                vm.slots[13] = new VmState(84);
                vm.slots[4] = new VmState(79);
                ((VmState) vm.slots[4]).slots[0] = (VmState) vm.slots[13];
                ((VmState) vm.slots[4]).slots[1] = (VmState) vm.slots[14];
                // The 15-entry array must exist before the fills below. Each state is stored at
                // the index its length field reports, so those indices must be 0–14, and two
                // states reporting the same index would overwrite each other.
                vm.slots[2] = new VmState[15];
                vm.slots[1] = new VmState(85);
                VmState Dir_Right = new VmState(14);
                ActionHandler.restoreIntArray(0, new int[] {15, 14, 15, 16}, 4, 2, Dir_Right);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(Dir_Right)] = Dir_Right;
                VmState Dir_Up = new VmState(83);
                ActionHandler.restoreIntArray(8, new int[] {15, 14, 16, 7}, 4, 3, Dir_Up);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(Dir_Up)] = Dir_Up;
                VmState Dir_Left = new VmState(23);
                ActionHandler.restoreIntArray(7, new int[] {15, 14, 16, 8}, 4, 0, Dir_Left);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(Dir_Left)] = Dir_Left;
                VmState Dir_Down = new VmState(104);
                ActionHandler.restoreIntArray(9, new int[] {15, 14, 16, 16}, 4, 0, Dir_Down);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(Dir_Down)] = Dir_Down;
                VmState vmToki = new VmState(2);
                ActionHandler.restoreIntArray(10, new int[] {15, 14, 15, 11}, 4, 1, vmToki);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmToki)] = vmToki;
                VmState vmNutWall = new VmState(2);
                ActionHandler.restoreIntArray(11, new int[] {15, 14, 15, 12}, 4, 1, vmNutWall);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmNutWall)] = vmNutWall;
                VmState vmRadOrb = new VmState(2);
                ActionHandler.restoreIntArray(12, new int[] {15, 14, 15, 13}, 4, 1, vmRadOrb);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmRadOrb)] = vmRadOrb;
                VmState vmBurst = new VmState(2);
                ActionHandler.restoreIntArray(13, new int[] {15, 14, 15, 14}, 4, 1, vmBurst);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmBurst)] = vmBurst;
                VmState vmExplosion = new VmState(2);
                ActionHandler.restoreIntArray(14, new int[] {15, 14, 16, 9}, 4, 0, vmExplosion);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmExplosion)] = vmExplosion;
                // slots[9] is replaced with a fresh state at the end of this setup.
                vm.slots[9] = new VmState(13);
                vm.slots[12] = new VmState(100);
                return;

            case 68: {
                vm.state = 1;
                flushPending(vm);
                ActionHandler.layoutColumn((GameState) vm.slots[9], 0);
                GameState playerSpriteA = ActionHandler.getPlayerSprite();
                VmState productsVm = (VmState) playerSpriteA.cards.slots[12];
                if (!ActionHandler.hasActiveFlag(productsVm)) {
                    removeChild((GameState) vm.slots[9], indexOfId((GameState) vm.slots[9], -17));
                }
                GameState playerSpriteB = ActionHandler.getPlayerSprite();
                VmState playerCombatVm = (VmState) playerSpriteB.cards.slots[6];
                if (!ActionHandler.isReady()) {
                    removeChild((GameState) vm.slots[9], indexOfId((GameState) vm.slots[9], 6));
                }
                removeChild((GameState) vm.slots[9], indexOfId((GameState) vm.slots[9], -14));
                // Flag 2 is set only on the first pass while paused; limit = 1 keeps later passes
                // from setting it again.
                if (isPaused()) {
                    if (playerCombatVm.limit == 0) {
                        GameState playerSpriteC = ActionHandler.getPlayerSprite();
                        VmState combatVm = (VmState) playerSpriteC.cards.slots[11];
                        setFlagAt(2, true, combatVm);
                        playerCombatVm.limit = 1;
                    }
                }
                VmState tree = getLinkedChild(playerCombatVm);
                layoutChildren((GameState) getItemAt(184, tree), new Buffer(0));
                layoutChildren((GameState) getItemAt(185, tree), new Buffer(0));
                // The byte written to slot 5 differs per screen: 0 here, 2 in case 96 and 1 in
                // case 102.
                ActionHandler.setSlot5Byte((byte) 0, playerCombatVm);
                return;
            }

            case 74:
                flushPending(vm);
                return;

            case 76:
                ActionHandler.loadSettings(vm);
                return;

            case 81: {
                vm.state = 1;
                flushPending(vm);
                GameState playerSprite = ActionHandler.getPlayerSprite();
                VmState playerCombatVm = (VmState) playerSprite.cards.slots[6];
                VmState combatVm = (VmState) playerSprite.cards.slots[11];
                // This uses the same one-shot guard as case 68: flag 2 is set only while limit is
                // still 0.
                if (isPaused()) {
                    if (playerCombatVm.limit == 0) {
                        setFlagAt(2, true, combatVm);
                        playerCombatVm.limit = 1;
                    }
                }
                ActionHandler.layoutColumn((GameState) vm.slots[9], 0);
                setFlags(0, true, false, (GameState) vm.slots[9]);
                return;
            }

            case 91:
                propagateChildren(vm);
                return;

            case 92: {
                flushPending(vm);
                VmState categoryVm = (VmState) vm.slots[5];
                int categoryCount = (Integer) getItemAt(10, categoryVm);
                vm.slots[10] = new VmState[categoryCount];
                setIntAtZero(8, categoryCount, vm);
                Buffer emptyBuf = new Buffer(0);
                for (int i = 0; i < categoryCount; i++) {
                    Buffer labelBuf = (Buffer) getItemAt(11 + i, categoryVm);
                    Buffer nameBuf = (Buffer) getItemAt(15 + i, categoryVm);
                    Buffer descBuf = (Buffer) getItemAt(23 + i, categoryVm);
                    GameState child = ActionHandler.getChildSprite(i, (GameState) vm.slots[9]);
                    Buffer textBuf = getAncestor(0, child).record;
                    ((VmState[]) vm.slots[10])[i] = new VmState(labelBuf, descBuf, emptyBuf, textBuf, nameBuf, null);
                }
                // Keep only the categories that appear in the player's product list, in that order
                GameState playerSprite = ActionHandler.getPlayerSprite();
                VmState productsVm = (VmState) playerSprite.cards.slots[12];
                Buffer[] products = (Buffer[]) productsVm.slots[2];
                int productCount = ActionHandler.getIntAt(2, productsVm);
                // matched has one slot per category (int field 8 still holds categoryCount here),
                // so it holds at most categoryCount product hits. Its order follows the product
                // list, not the category order.
                VmState[] matched = new VmState[ActionHandler.getIntAt(8, vm)];
                int matchIdx = 0;
                for (int i = 0; i < productCount; i++) {
                    Buffer product = products[i];
                    VmState found = ActionHandler.findByName((VmState[]) vm.slots[10], ActionHandler.getIntAt(8, vm), product, vm);
                    if (found != null) {
                        matched[matchIdx++] = found;
                    }
                }
                for (int i = 0; i < ActionHandler.getIntAt(8, vm); i++) {
                    Buffer categoryName = (Buffer) ((VmState[]) vm.slots[10])[i].slots[1];
                    VmState found = ActionHandler.findByName(matched, ActionHandler.getIntAt(8, vm), categoryName, vm);
                    if (found == null) {
                        ((VmState[]) vm.slots[10])[i] = null;
                    }
                }
                // From here on slots[10] is the product-ordered matched array, and field 8 becomes
                // the number of hits instead of the category count.
                vm.slots[10] = null;
                vm.slots[10] = matched;
                setIntAtZero(8, matchIdx, vm);
                // Relabel the menu entries and drop the surplus ones from the end
                GameState menuNode = (GameState) vm.slots[9];
                VmState[] categories = (VmState[]) vm.slots[10];
                int itemCount = ActionHandler.getIntAt(8, vm);
                int existingCount = menuNode.round;
                int maxCount = itemCount > existingCount ? itemCount : existingCount;
                int removed = 0;
                // Surplus children are removed from the end, at existingCount - removed - 1, so
                // indices below itemCount never shift while they are relabelled. For example, with
                // 6 children and 4 items, i=4 removes index 5 and i=5 removes index 4.
                for (int i = 0; i < maxCount; i++) {
                    if (i < itemCount) {
                        GameState child = ActionHandler.getChildSprite(i, menuNode);
                        GameState textNode = getAncestor(0, child);
                        Buffer labelCopy = new Buffer((Buffer) categories[i].slots[0], 0);
                        setFrameData(labelCopy, textNode);
                    } else {
                        removeChild(menuNode, existingCount - removed - 1);
                        removed++;
                    }
                }
                // The counter is set only after the removals, so the loop above still sees the old
                // child count as existingCount.
                menuNode.round = itemCount;
                ActionHandler.layoutColumn((GameState) getItemAt(4, (VmState) vm.slots[5]), 0);
                ActionHandler.layoutNode(menuNode, ActionHandler.getIntAt(7, vm));
                return;
            }

            case 96: {
                vm.state = 1;
                flushPending(vm);
                GameState playerSprite = ActionHandler.getPlayerSprite();
                VmState playerCombatVm = (VmState) playerSprite.cards.slots[6];
                getItemAt(3, (VmState) vm.slots[5]);
                GameState field0 = (GameState) getItemAt(4, (VmState) vm.slots[5]);
                GameState field1 = (GameState) getItemAt(5, (VmState) vm.slots[5]);
                GameState field2 = (GameState) getItemAt(6, (VmState) vm.slots[5]);
                GameState field3 = (GameState) getItemAt(7, (VmState) vm.slots[5]);
                int val0 = ((int[]) playerCombatVm.slots[26])[0];
                int val1 = ((int[]) playerCombatVm.slots[26])[1];
                int val2 = getIndexY(playerCombatVm);
                // A nonzero state counts as 1 for the layout; zero counts as 0.
                int val3 = playerCombatVm.state != 0 ? 1 : 0;
                ActionHandler.layoutNode(field0, val0);
                ActionHandler.layoutNode(field1, val1);
                ActionHandler.layoutNode(field2, val2);
                ActionHandler.layoutNode(field3, val3);
                refreshSlots(vm);
                ActionHandler.layoutColumn((GameState) vm.slots[9], 0);
                ActionHandler.setSlot5Byte((byte) 2, playerCombatVm);
                return;
            }

            // The splashes (4 and 41) have eight slots, no slot 8 to propagate to, and a timer
            // that runs while they are in the update list.
            case 4:
            case 41:
            case 97:
                if ((GameState) vm.slots[3] != null) {
                    setParent((GameState) vm.slots[2], (GameState) vm.slots[3]);
                }
                ActionHandler.addToList((GameState) vm.slots[2], ActionHandler.getPlayerSprite().sibling);
                return;

            case 99:
                propagateChildren(vm);
                Actions.updateLayout((GameState) vm.slots[9]);
                return;

            case 100: {
                VmState productMapping = new VmState(35);
                Buffer implName = new Buffer(ActionHandler.lookupAppProperty(stringToChars("MG_Impl")), 0);
                Buffer raw1 = new Buffer(ActionHandler.lookupAppProperty(stringToChars("MG_Impl")), 0);
                // Trim leading and trailing whitespace (space, tab, LF, CR)
                int len = lengthOfZeroTerminated(implName.shorts);
                int start = 0;
                int end = len - 1;
                while (start < len) {
                    short ch = implName.shorts[start];
                    if (ch != 32 && ch != 9 && ch != 10 && ch != 13) {
                        break;
                    }
                    start++;
                }
                // end never drops below start, so at least one char survives when any
                // non-whitespace is present. For example, "  ab\n" has len 5, giving start 2, end
                // 3 and subRange(2, 2).
                while (end > start) {
                    short ch = implName.shorts[end];
                    if (ch != 32 && ch != 9 && ch != 10 && ch != 13) {
                        break;
                    }
                    end--;
                }
                if (start > 0 || end < len - 1) {
                    copyInto(subRange(start, end - start + 1, implName), implName);
                }
                // The value is lowercased so the comparison against the mapping entries ignores
                // case.
                ActionHandler.toLowerCase(implName);
                int result = 0;
                // Slot 3 maps to 2 and slot 2 maps to 3, so the checks are not in slot order. No
                // match leaves result 0, the same as a match on slot 0.
                if (ActionHandler.sameString((Buffer) productMapping.slots[0], implName)) {
                    result = 0;
                } else if (ActionHandler.sameString((Buffer) productMapping.slots[1], implName)) {
                    result = 1;
                } else if (ActionHandler.sameString((Buffer) productMapping.slots[3], implName)) {
                    result = 2;
                } else if (ActionHandler.sameString((Buffer) productMapping.slots[2], implName)) {
                    result = 3;
                }
                loadProductList(result, vm);
                return;
            }

            case 102: {
                vm.state = 1;
                flushPending(vm);
                GameState playerSprite = ActionHandler.getPlayerSprite();
                VmState playerCombatVm = (VmState) playerSprite.cards.slots[6];
                setFlagState(false, ActionHandler.getChild(2, (VmState) ((VmState) ActionHandler.getPlayerSprite().cards.slots[3]).slots[0]));
                getItemAt(3, (VmState) vm.slots[5]);
                GameState obj0 = (GameState) getItemAt(4, (VmState) vm.slots[5]);
                GameState obj1 = (GameState) getItemAt(5, (VmState) vm.slots[5]);
                GameState obj2 = (GameState) getItemAt(6, (VmState) vm.slots[5]);
                GameState obj3 = (GameState) getItemAt(7, (VmState) vm.slots[5]);
                GameState obj4 = (GameState) getItemAt(8, (VmState) vm.slots[5]);
                int val0 = ((int[]) playerCombatVm.slots[26])[0];
                // The byte cast binds before the subtraction, so only the low 8 bits of the short
                // are kept, as a signed value, before 3 is taken off. For example, 300 becomes 44
                // and then 41, and 2 becomes -1 and is clamped to 0.
                int val1 = (byte) ActionHandler.getShortAt(7, playerCombatVm) - 3;
                if (val1 < 0) {
                    val1 = 0;
                }
                int val2 = getIndexY(playerCombatVm);
                int val3 = getIntAt(9, playerCombatVm);
                int val4 = playerCombatVm.state != 0 ? 1 : 0;
                ActionHandler.layoutNode(obj0, val0);
                ActionHandler.layoutNode(obj1, val1);
                ActionHandler.layoutNode(obj2, val2);
                ActionHandler.layoutNode(obj3, val3);
                ActionHandler.layoutNode(obj4, val4);
                ActionHandler.layoutColumn((GameState) vm.slots[9], 0);
                ActionHandler.setFlagValue(-29, (VmState) vm.slots[7]);
                ActionHandler.setSlot5Byte((byte) 1, playerCombatVm);
                return;
            }

            default:
                flushPending(vm);
                ActionHandler.layoutColumn((GameState) vm.slots[9], 0);
                // Field 7 records the position of the current subtype code. Flag -93 is chosen
                // only when the length field equals 15; every other length gets -92.
                setIntAtZero(7, indexOfCode(ActionHandler.getPlayerLevel(), vm), vm);
                if (ActionHandler.getLengthField(vm) == 15) {
                    ActionHandler.setFlagValue(-93, (VmState) vm.slots[6]);
                } else {
                    ActionHandler.setFlagValue(-92, (VmState) vm.slots[6]);
                }
                return;
        }
    }

/**
 * Applies a player's move for the current sprite mode and reads or writes stage records. For each
 * stage kind, load must read exactly the fields that save writes, in the same order.
 */

    /**
     * Does nothing unless the short at 0 in vm is zero or the sprite's byte slot 4 is 4, 6, 12 or
     * 36. Case 21 is therefore reached only when that short is zero. The nodeIndex must be a valid
     * index into vm.slots[14].
     */
    public static void applyMove(int nodeIndex, VmState vm) {
        // Each branch below works on this sprite. The counts array in case 36 is fetched the same
        // way.
        VmState sprite = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        byte slot4 = ActionHandler.getSlot4Byte(sprite);
        if (ActionHandler.getShortAt(0, vm) == 0 || slot4 == 6 || slot4 == 4 || slot4 == 12 || slot4 == 36) {
            VmState movedItem = getGroupAt(sprite);
            byte movedType = getByteAtTwo(sprite);
            VmState target = ((VmState[]) vm.slots[14])[nodeIndex];
            switch (slot4) {
                case 4:
                    // A zero value means nothing is left to move in this mode, so the tap is
                    // ignored.
                    if (ActionHandler.getIntValue(sprite) == 0) {
                        return;
                    }
                    // Accepts when the target has no track, or when it matches the moved type's
                    // tag and the count matches. Any other case is rejected with a 700 vibration.
                    if (!hasTrack(target) || (ActionHandler.matchesTag(movedType, target) && ActionHandler.isCountMatch(sprite))) {
                        // Extra setup runs only when the child item's state is zero. It sets the
                        // target's slot 6 byte to 14 and dispatches action 3 before writing the
                        // type.
                        if (getGroupAt(sprite).state == 0) {
                            VmState manager = ActionHandler.getTarget(sprite).panel;
                            ActionHandler.setSlot6Byte((byte) 14, sprite);
                            ActionHandler.dispatchAction((byte) 3, manager);
                            setIntAt(4, getByteAtTwo(sprite), manager);
                            forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                        }
                        // Writes the value 6000 into the manager on every accepted move, not only
                        // on the first.
                        setIntAt(13, 6000, ActionHandler.getTarget(sprite).panel);
                        addToCounter((short) 1, target);
                        addToCounter(-1, sprite);
                        ActionHandler.linkUnit(target, movedItem);
                        ActionHandler.releaseAll(ActionHandler.getTarget(sprite).panel);
                        advanceState(sprite);
                        // Action 42 ends the mode when every value is spent or the count already
                        // matches.
                        if (ActionHandler.allZero(sprite) || ActionHandler.isCountMatch(sprite)) {
                            ActionHandler.dispatchAction((byte) 42, sprite);
                        }
                        // Action 55 fires only when byte C is 2 and the current type's entry in
                        // slots[30] has reached zero.
                        if (getByteAtFive(sprite) == 2 && ((int[]) sprite.slots[30])[getByteAtTwo(sprite)] == 0) {
                            ActionHandler.dispatchAction((byte) 55, sprite);
                            return;
                        }
                        return;
                    }
                    vibrateIfEnabled(700);
                    return;
                case 6:
                    if (ActionHandler.getIntValue(sprite) == 0) {
                        return;
                    }
                    if (!hasTrack(target) || (ActionHandler.matchesTag(movedType, target) && ActionHandler.isCountMatch(sprite))) {
                        if (getGroupAt(sprite).state == 0) {
                            forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                        }
                        addToCounter((short) 1, target);
                        addToCounter(-1, sprite);
                        ActionHandler.linkUnit(target, movedItem);
                        ActionHandler.releaseAll(ActionHandler.getTarget(sprite).panel);
                        advanceState(sprite);
                        // Re-fetches the child after advanceState, so the checks below look at the
                        // next item, not the one just moved.
                        movedItem = getGroupAt(sprite);
                        if (ActionHandler.allZero(sprite)) {
                            ActionHandler.dispatchAction((byte) 42, sprite);
                            return;
                        }
                        // When the next item has state zero, the code looks for any of the 42
                        // entries that has this sprite's side (short 2, as a byte) and a count
                        // above one. If none has, action 32 is dispatched instead of carrying on.
                        if (movedItem.state == 0) {
                            int noneLeft = 1;
                            for (int k = 0; k < 42; k++) {
                                if (((int[]) sprite.slots[31])[k] == (byte) ActionHandler.getShortAt(2, sprite) && ((int[]) sprite.slots[33])[k] > 1) {
                                    noneLeft = 0;
                                }
                            }
                            if (noneLeft != 0) {
                                ActionHandler.dispatchAction((byte) 32, sprite);
                                return;
                            }
                        }
                        // Skips states whose value is zero. This loop ends only when advanceState
                        // reaches a state with a nonzero value.
                        while (ActionHandler.getIntValue(sprite) == 0) {
                            advanceState(sprite);
                        }
                        return;
                    }
                    vibrateIfEnabled(700);
                    return;
                case 12:
                    if (ActionHandler.getIntValue(sprite) == 0) {
                        return;
                    }
                    // Case 12 accepts only a target on the same track.
                    if (isSameTrack(target)) {
                        if (getGroupAt(sprite).state == 0) {
                            // When the child state is zero and int 9 of vm is set, the move is
                            // dropped without counting, vibration or the end check below.
                            if (getIntAt(9, vm) != 0) {
                                return;
                            }
                            forwardFlag(16, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                        }
                        addToCounter((short) 1, target);
                        // Only a child with nonzero state records a 1 in the array entry for the
                        // target's id.
                        if (getGroupAt(sprite).state != 0) {
                            setArrayValue(ActionHandler.getIntAt(1, target), 1, sprite);
                        }
                        addToCounter(-1, sprite);
                        ActionHandler.linkUnit(target, movedItem);
                        ActionHandler.releaseAll(ActionHandler.getTarget(sprite).panel);
                    } else {
                        if (getIntAt(9, vm) != 0) {
                            return;
                        }
                        vibrateIfEnabled(700);
                    }
                    // This check runs after both an accepted and a rejected attempt. Action 42 is
                    // dispatched whenever the value has reached zero.
                    if (ActionHandler.getIntValue(sprite) != 0) {
                        return;
                    }
                    ActionHandler.dispatchAction((byte) 42, sprite);
                    return;
                case 21:
                    // vm.slots[12] holds the selected source. Null means nothing is selected yet,
                    // the same target means a second tap deselects it, and any other target is
                    // tried as a destination.
                    if (((VmState) vm.slots[12]) == null) {
                        // A source must be on the same track, have a flag mismatch, and have a
                        // level above one, so that at least one unit can leave.
                        if (isSameTrack(target) && anyFlagMismatch(target) && ActionHandler.getValue33(target) > 1) {
                            ActionHandler.setSlot2(ActionHandler.getIntAt(1, target), sprite);
                            vm.slots[12] = target;
                            ActionHandler.setMarkFlag(true, true, (VmState) vm.slots[12]);
                            ActionHandler.refreshItems(true, (VmState) vm.slots[12]);
                            ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), true, true, vm);
                            return;
                        }
                        vibrateIfEnabled(700);
                        return;
                    } else if (((VmState) vm.slots[12]) == target) {
                        ActionHandler.setMarkFlag(false, true, (VmState) vm.slots[12]);
                        ActionHandler.refreshItems(false, (VmState) vm.slots[12]);
                        ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), true, false, vm);
                        vm.slots[12] = null;
                        ActionHandler.setSlot2(-1, sprite);
                        return;
                    } else {
                        // The source's id must appear among the first getIntAt(0, target) codes of
                        // the target's slots[7]. It must also have a slot in target.slots[1]. A
                        // code of -1 is skipped.
                        int sourceId = ActionHandler.getIntAt(1, (VmState) vm.slots[12]);
                        int found = 0;
                        for (int k = 0; k < ActionHandler.getIntAt(0, target); k++) {
                            int code = ((int[]) target.slots[7])[k];
                            if (code != -1 && getSlotAt(code, (VmState) target.slots[1]) != null && code == sourceId) {
                                found = 1;
                            }
                        }
                        // The destination must be on a different track. vm.slots[12] is left set
                        // here; only the mark and items are cleared.
                        if (found != 0 && !isSameTrack(target)) {
                            ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), true, false, vm);
                            ActionHandler.setMarkFlag(false, true, (VmState) vm.slots[12]);
                            ActionHandler.refreshItems(false, (VmState) vm.slots[12]);
                            resetSlots(sprite);
                            ActionHandler.setSlot8(ActionHandler.getIntAt(1, target), sprite);
                            vm.slots[13] = target;
                            int levelA = ActionHandler.getValue33((VmState) vm.slots[12]);
                            int levelB = ActionHandler.getValue33((VmState) vm.slots[13]);
                            // Int 19 gets the source level minus one, which is the most that can
                            // move while one stays behind. For example, level 5 allows 4.
                            setIntAt(19, levelA - 1, sprite);
                            ActionHandler.setSlot20(levelB, sprite);
                            ActionHandler.dispatchAction((byte) 42, sprite);
                            return;
                        }
                        return;
                    }
                case 36:
                    if (((VmState) vm.slots[12]) == null) {
                        // Case 36 needs the same track, a matching item and a level above one
                        // before a source is selected.
                        if (isSameTrack(target) && ActionHandler.hasMatchingItem(target) && ActionHandler.getValue33(target) > 1) {
                            ActionHandler.setSlot2(ActionHandler.getIntAt(1, target), sprite);
                            vm.slots[12] = target;
                            ActionHandler.setMarkFlag(true, true, (VmState) vm.slots[12]);
                            ActionHandler.setStateFlag(true, (VmState) vm.slots[12]);
                            ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), false, true, vm);
                            if (movedItem.state != 0) {
                                return;
                            }
                            // The side comes from short 2 only when short 5 is 2; otherwise it is
                            // 0. It indexes the two-entry slots[8] array, so it must be 0 or 1.
                            int side = (byte) ActionHandler.getShortAt(5, sprite) == 2 ? (byte) ActionHandler.getShortAt(2, sprite) : 0;
                            // Each side's flag is set once. Only the first selection on that side
                            // sets byte four to 34 and re-arranges the manager.
                            boolean wasSet = ((boolean[]) sprite.slots[8])[side];
                            if (!wasSet) {
                                ((boolean[]) sprite.slots[8])[side] = true;
                            }
                            if (!wasSet) {
                                setByteFour((byte) 34, sprite);
                                arrange(ActionHandler.getTarget(sprite).panel);
                                return;
                            }
                            return;
                        }
                        vibrateIfEnabled(700);
                        return;
                    } else if (((VmState) vm.slots[12]) == target) {
                        ActionHandler.setMarkFlag(false, true, (VmState) vm.slots[12]);
                        ActionHandler.setStateFlag(false, (VmState) vm.slots[12]);
                        ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), false, false, vm);
                        vm.slots[12] = null;
                        ActionHandler.setSlot2(-1, sprite);
                        return;
                    } else if (!markConnectedIds(ActionHandler.getIntAt(1, (VmState) vm.slots[12]), false, target) || !isSameTrack(target)) {
                        return;
                    } else {
                        ActionHandler.setSlot8(ActionHandler.getIntAt(1, target), sprite);
                        vm.slots[13] = target;
                        // With a nonzero item state, units are moved at once. With state zero,
                        // action 51 is dispatched and the choice stays open.
                        if (movedItem.state != 0) {
                            VmState destination = (VmState) vm.slots[13];
                            VmState source = (VmState) vm.slots[12];
                            int amount;
                            int requested = amount = ActionHandler.getIntAt(1, movedItem);
                            VmState counts = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                            // A zero amount moves all but one from the source.
                            if (requested == 0) {
                                amount = ActionHandler.getValue33(source) - 1;
                            }
                            // Both totals are taken from the levels before any write. With source
                            // 5, destination 3 and a requested amount of 0, the amount becomes 4,
                            // so the destination becomes 7 and the source 1. A requested amount of
                            // 2 gives 5 and 3.
                            int destinationTotal = ActionHandler.getValue33(destination) + amount;
                            int sourceTotal = ActionHandler.getValue33(source) - amount;
                            // Both ids index counts.slots[33], which load fills with 42 entries.
                            int destinationId = ActionHandler.getIntAt(1, destination);
                            ((int[]) counts.slots[33])[destinationId] = destinationTotal;
                            int sourceId = ActionHandler.getIntAt(1, source);
                            ((int[]) counts.slots[33])[sourceId] = sourceTotal;
                            // Both slots are closed and the state restored before action 42 ends
                            // the mode.
                            ActionHandler.setupPose(destination);
                            ActionHandler.setupPose(source);
                            restoreState(vm);
                            ActionHandler.dispatchAction((byte) 42, sprite);
                            return;
                        }
                        ActionHandler.dispatchAction((byte) 51, sprite);
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Reads one stage record from the stream. The case taken depends on stage.flags. Cases 32, 49
     * and 101 read nothing when stream.step is zero.
     */
    public static void load(VmState stream, VmState stage) {
        switch (stage.flags) {
            case 32:
                if (stream.step != 0) {
                    // Only the enabled flag, the active flag and the two trailing ints are used.
                    // The fields in between are read only to stay aligned with what save writes.
                    boolean enabled = ActionHandler.readByte(stream) == 1;
                    int active = 0;
                    ActionHandler.readShort(stream);
                    ActionHandler.readByte(stream);
                    ActionHandler.readByte(stream);
                    ActionHandler.readShort(stream);
                    ActionHandler.readShort(stream);
                    if (ActionHandler.readByte(stream) == 1) {
                        active = 1;
                    }
                    int flagValue = readInt(stream);
                    int stepValue = readInt(stream);
                    ActionHandler.setEnabled(enabled, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                    VmState cached = ActionHandler.getAuxState();
                    // The cached state changes only when the stored flag differs from it. The
                    // player is rewound only on a change to zero.
                    if (cached.state != active) {
                        cached.state = (short) active;
                        if (active == 0) {
                            ActionHandler.rewindPlayer(cached);
                        }
                    }
                    // Both ints are narrowed to short, matching the short values that save
                    // widened.
                    setFlagShort((short) flagValue);
                    setFieldD((short) stepValue, stage);
                    return;
                }
                return;
            case 49:
                if (stream.step != 0) {
                    setIntAtZero(0, readInt(stream), stage);
                    return;
                }
                return;
            case 101:
                if (stream.step != 0) {
                    setIntAt(10, readInt(stream), stage);
                    // Byte fields travel as full ints and are cast back, so values outside the
                    // byte range wrap on load.
                    ActionHandler.setShortAt(5, (byte) readInt(stream), stage);
                    ActionHandler.setShortAt(4, (byte) readInt(stream), stage);
                    ActionHandler.setShortAt(6, (byte) readInt(stream), stage);
                    setIntAt(2, readInt(stream), stage);
                    setIntAtZero(2, getIntAt(2, stage), (VmState) stage.slots[11]);
                    setIntAt(8, readInt(stream), stage);
                    setIntAtZero(3, getIntAt(8, stage), (VmState) stage.slots[11]);
                    ActionHandler.setShortAt(7, (byte) readInt(stream), stage);
                    // This field is a single raw byte, unlike the other byte fields, which are
                    // stored as ints. save writes it with storeByte.
                    ActionHandler.setShortAt(2, ActionHandler.readByte(stream), stage);
                    setIntAt(6, readInt(stream), stage);
                    setIntAt(22, readInt(stream), stage);
                    if (ActionHandler.readByte(stream) == 1) {
                        stage.step = 1;
                    } else {
                        stage.step = 0;
                    }
                    setIntAt(19, readInt(stream), stage);
                    setIntAt(20, readInt(stream), stage);
                    setIntAt(25, readInt(stream), stage);
                    setIntAt(21, readInt(stream), stage);
                    setIntAt(3, readInt(stream), stage);
                    setIntAt(24, readInt(stream), stage);
                    int playerIndex = 0;
                    // Each of the 6 player blocks stores two ints for slots[30]. Both are read
                    // into the same entry, so the second one is kept. Dropping either read shifts
                    // every later field.
                    while (playerIndex < 6) {
                        ((int[]) stage.slots[30])[playerIndex] = readInt(stream);
                        ((int[]) stage.slots[30])[playerIndex] = readInt(stream);
                        ((int[]) stage.slots[23])[playerIndex] = readInt(stream);
                        ((int[]) stage.slots[28])[playerIndex] = readInt(stream);
                        ((boolean[]) stage.slots[4])[playerIndex] = ActionHandler.readByte(stream) == 1;
                        // Nine stats are read per player into row playerIndex of slots[36].
                        int statIndex = 0;
                        while (true) {
                            if (statIndex >= 9) {
                                break;
                            }
                            ((int[][]) stage.slots[36])[playerIndex][statIndex] = readInt(stream);
                            statIndex++;
                        }
                        ((int[]) stage.slots[22])[playerIndex] = readInt(stream);
                        ((boolean[]) stage.slots[9])[playerIndex] = ActionHandler.readByte(stream) == 1;
                        // Ints 7 and 17 appear once per player block. Each read overwrites the
                        // last, so the value from the sixth block is kept.
                        setIntAt(7, readInt(stream), stage);
                        setIntAt(17, readInt(stream), stage);
                        playerIndex++;
                    }
                    // There are two sides, each with seven fields in a fixed order.
                    int sideIndex = 0;
                    while (sideIndex < 2) {
                        ((boolean[]) stage.slots[8])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((byte[]) stage.slots[10])[sideIndex] = (byte) readInt(stream);
                        ((boolean[]) stage.slots[3])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((boolean[]) stage.slots[2])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((boolean[]) stage.slots[7])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((boolean[]) stage.slots[5])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        ((boolean[]) stage.slots[6])[sideIndex] = ActionHandler.readByte(stream) == 1;
                        sideIndex++;
                    }
                    int entryIndex = 0;
                    // There are 42 entries, each a triple from slots[31], slots[33] and slots[32].
                    while (entryIndex < 42) {
                        ((int[]) stage.slots[31])[entryIndex] = readInt(stream);
                        ((int[]) stage.slots[33])[entryIndex] = readInt(stream);
                        ((int[]) stage.slots[32])[entryIndex] = readInt(stream);
                        entryIndex++;
                    }
                    if (ActionHandler.readByte(stream) == 1) {
                        stage.baseIndex = 1;
                    } else {
                        stage.baseIndex = 0;
                    }
                    setIntAt(16, readInt(stream), stage);
                    int rowIndex = 0;
                    while (rowIndex < 6) {
                        ((int[]) stage.slots[24])[rowIndex] = readInt(stream);
                        ((int[]) stage.slots[26])[rowIndex] = readInt(stream);
                        ((int[]) stage.slots[27])[rowIndex] = readInt(stream);
                        rowIndex++;
                    }
                    int bonusIndex = 0;
                    while (bonusIndex < 3) {
                        ((int[]) stage.slots[21])[bonusIndex] = readInt(stream);
                        bonusIndex++;
                    }
                    int pairIndex = 0;
                    while (pairIndex < 2) {
                        ((int[]) stage.slots[25])[pairIndex] = readInt(stream);
                        pairIndex++;
                    }
                    setIntAt(4, readInt(stream), stage);
                    int shortIndex = 0;
                    // 44 shorts are each stored as an int and narrowed back on load.
                    while (shortIndex < 44) {
                        ((short[]) stage.slots[37])[shortIndex] = (short) readInt(stream);
                        shortIndex++;
                    }
                    ActionHandler.setShortAt(8, (short) readInt(stream), stage);
                    int unitIndex = 0;
                    // Every unit is replaced by a new VmState(94), so no unit is null after a
                    // load, even if save wrote placeholder zeros for it.
                    while (unitIndex < 6) {
                        if (((VmState[]) stage.slots[20])[unitIndex] != null) {
                            ((VmState[]) stage.slots[20])[unitIndex] = null;
                        }
                        ((VmState[]) stage.slots[20])[unitIndex] = new VmState(94);
                        VmState unit = ((VmState[]) stage.slots[20])[unitIndex];
                        int flag = 0;
                        if (ActionHandler.readByte(stream) == 1) {
                            flag = 1;
                        }
                        int first = readInt(stream);
                        // The unit's state is the leading flag byte. It is assigned only after the
                        // first int has been read.
                        unit.state = (short) flag;
                        setIntAtZero(0, first, unit);
                        setIntAtZero(1, readInt(stream), unit);
                        if (ActionHandler.readByte(stream) == 1) {
                            unit.step = 1;
                        } else {
                            unit.step = 0;
                        }
                        unitIndex++;
                    }
                    setIntAt(15, readInt(stream), stage);
                    setIntAt(9, readInt(stream), stage);
                    int extraIndex = 0;
                    while (extraIndex < 6) {
                        ((int[]) stage.slots[34])[extraIndex] = readInt(stream);
                        ((int[]) stage.slots[35])[extraIndex] = readInt(stream);
                        extraIndex++;
                    }
                    setIntAt(18, readInt(stream), stage);
                    stage.state = (short) (ActionHandler.readByte(stream) == 1 ? 1 : 0);
                    setIntAt(23, readInt(stream), stage);
                    setIntAt(5, readInt(stream), stage);
                    // The grid has 42 rows of 10 cells, one byte per cell, or 420 bytes in all.
                    // The five trailing fields are read only after the grid.
                    int cellRow = 0;
                    while (true) {
                        if (cellRow >= 42) {
                            setIntAt(12, readInt(stream), stage);
                            setIntAt(13, readInt(stream), stage);
                            setIntAt(14, readInt(stream), stage);
                            setIntAt(11, readInt(stream), stage);
                            ActionHandler.setShortAt(3, (byte) readInt(stream), stage);
                            return;
                        }
                        int cellColumn = 0;
                        while (true) {
                            if (cellColumn >= 10) {
                                cellRow++;
                                break;
                            } else {
                                ((boolean[][]) ((VmState) stage.slots[11]).slots[1])[cellRow][cellColumn] = ActionHandler.readByte(stream) == 1;
                                cellColumn++;
                            }
                        }
                    }
                } else {
                    return;
                }
            default:
                // Any other stage kind holds a flag int followed by a raw block. The block's
                // length must already be in int 0 of the stage.
                seekStream(0, stage);
                boolean flagState = readInt(stream) == 1;
                setFlagState(flagState, stage);
                byte[] data = (byte[]) stage.slots[1];
                int length = ActionHandler.getIntAt(0, stage);
                // The copy starts at the read offset in int 1 of stream. Both arrays must hold
                // length bytes from their start points, or arraycopy throws.
                System.arraycopy((byte[]) stream.slots[1], ActionHandler.getIntAt(1, stream), data, 0, length);
                // Advances the read offset past the block. For example, offset 100 with length 16
                // leaves 116.
                setIntAtZero(1, ActionHandler.getIntAt(1, stream) + length, stream);
                // Clears the stage's state after a successful read.
                stage.state = 0;
                return;
        }
    }

    /**
     * Writes one stage record. Each case must write the fields that load reads, in the same order,
     * and ends by setting the stream's flag state to true.
     */
    public static void save(VmState stream, VmState stage) {
        switch (stage.flags) {
            case 32:
                VmState settings = (VmState) ActionHandler.getPlayerSprite().cards.slots[11];
                short enabledState = settings.state;
                VmState body = ((Slot) settings.slots[0]).bodyRegion;
                // limit is read only after refresh(), and the selected item only after
                // refreshState(). Moving a read above its call would capture the value from before
                // the refresh.
                ActionHandler.acquireLock();
                short limit = body.limit;
                decrementCounter();
                short selected = ActionHandler.getPlayerLevel();
                short score = getShortField(stage);
                boolean pending = ActionHandler.hasActiveFlag(ActionHandler.getAuxState());
                writeBoolByte(enabledState != 0, stream);
                writeShort(limit, stream);
                // The zero and false fields keep the record layout that load skips over.
                storeByte((byte) 0, stream);
                writeBoolByte(false, stream);
                writeShort((short) 0, stream);
                writeShort((short) 0, stream);
                writeBoolByte(pending, stream);
                writeInt(selected, stream);
                writeInt(score, stream);
                setFlagState(true, stream);
                return;
            case 49:
                writeInt(ActionHandler.getIntAt(0, stage), stream);
                setFlagState(true, stream);
                return;
            case 101:
                writeInt(getIntAt(10, stage), stream);
                // Byte fields are widened to int here, and load narrows them back.
                writeInt((byte) ActionHandler.getShortAt(5, stage), stream);
                writeInt((byte) ActionHandler.getShortAt(4, stage), stream);
                writeInt((byte) ActionHandler.getShortAt(6, stage), stream);
                writeInt(getIntAt(2, stage), stream);
                writeInt(getIntAt(8, stage), stream);
                writeInt((byte) ActionHandler.getShortAt(7, stage), stream);
                // This field is written as a single byte, matching the readByte in load.
                storeByte((byte) ActionHandler.getShortAt(2, stage), stream);
                writeInt(getIntAt(6, stage), stream);
                writeInt(getIntAt(22, stage), stream);
                writeBoolByte(stage.step != 0, stream);
                writeInt(getIntAt(19, stage), stream);
                writeInt(getIntAt(20, stage), stream);
                writeInt(getIntAt(25, stage), stream);
                writeInt(getIntAt(21, stage), stream);
                writeInt(getIntAt(3, stage), stream);
                writeInt(getIntAt(24, stage), stream);
                int playerIndex = 0;
                while (true) {
                    if (playerIndex >= 6) {
                        int sideIndex = 0;
                        while (true) {
                            if (sideIndex >= 2) {
                                int entryIndex = 0;
                                while (true) {
                                    if (entryIndex >= 42) {
                                        break;
                                    }
                                    writeInt(((int[]) stage.slots[31])[entryIndex], stream);
                                    writeInt(((int[]) stage.slots[33])[entryIndex], stream);
                                    writeInt(((int[]) stage.slots[32])[entryIndex], stream);
                                    entryIndex++;
                                }
                                writeBoolByte(stage.baseIndex != 0, stream);
                                writeInt(getIntAt(16, stage), stream);
                                int rowIndex = 0;
                                while (rowIndex < 6) {
                                    writeInt(((int[]) stage.slots[24])[rowIndex], stream);
                                    writeInt(((int[]) stage.slots[26])[rowIndex], stream);
                                    writeInt(((int[]) stage.slots[27])[rowIndex], stream);
                                    rowIndex++;
                                }
                                int bonusIndex = 0;
                                while (bonusIndex < 3) {
                                    writeInt(((int[]) stage.slots[21])[bonusIndex], stream);
                                    bonusIndex++;
                                }
                                int pairIndex = 0;
                                while (pairIndex < 2) {
                                    writeInt(((int[]) stage.slots[25])[pairIndex], stream);
                                    pairIndex++;
                                }
                                writeInt(getIntAt(4, stage), stream);
                                int shortIndex = 0;
                                while (shortIndex < 44) {
                                    writeInt(((short[]) stage.slots[37])[shortIndex], stream);
                                    shortIndex++;
                                }
                                writeInt(ActionHandler.getShortAt(8, stage), stream);
                                // A null unit is written as false, 0, 0, false, so each unit
                                // always takes the same number of bytes.
                                int unitIndex = 0;
                                while (unitIndex < 6) {
                                    VmState unit = ((VmState[]) stage.slots[20])[unitIndex];
                                    if (unit != null) {
                                        writeBoolByte(unit.state != 0, stream);
                                        writeInt(ActionHandler.getIntAt(0, unit), stream);
                                        writeInt(ActionHandler.getIntAt(1, unit), stream);
                                        writeBoolByte(unit.step != 0, stream);
                                    } else {
                                        writeBoolByte(false, stream);
                                        writeInt(0, stream);
                                        writeInt(0, stream);
                                        writeBoolByte(false, stream);
                                    }
                                    unitIndex++;
                                }
                                writeInt(getIntAt(15, stage), stream);
                                writeInt(getIntAt(9, stage), stream);
                                int extraIndex = 0;
                                while (extraIndex < 6) {
                                    writeInt(((int[]) stage.slots[34])[extraIndex], stream);
                                    writeInt(((int[]) stage.slots[35])[extraIndex], stream);
                                    extraIndex++;
                                }
                                writeInt(getIntAt(18, stage), stream);
                                writeBoolByte(stage.state != 0, stream);
                                writeInt(getIntAt(23, stage), stream);
                                writeInt(getIntAt(5, stage), stream);
                                int cellRow = 0;
                                while (true) {
                                    if (cellRow >= 42) {
                                        writeInt(getIntAt(12, stage), stream);
                                        writeInt(getIntAt(13, stage), stream);
                                        writeInt(getIntAt(14, stage), stream);
                                        writeInt(getIntAt(11, stage), stream);
                                        writeInt((byte) ActionHandler.getShortAt(3, stage), stream);
                                        setFlagState(true, stream);
                                        return;
                                    }
                                    int cellColumn = 0;
                                    while (true) {
                                        if (cellColumn >= 10) {
                                            cellRow++;
                                            break;
                                        } else {
                                            writeBoolByte(((boolean[][]) ((VmState) stage.slots[11]).slots[1])[cellRow][cellColumn], stream);
                                            cellColumn++;
                                        }
                                    }
                                }
                            } else {
                                writeBoolByte(((boolean[]) stage.slots[8])[sideIndex], stream);
                                writeInt(((byte[]) stage.slots[10])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[3])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[2])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[7])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[5])[sideIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[6])[sideIndex], stream);
                                sideIndex++;
                            }
                        }
                    } else {
                        // The slots[30] entry is written twice to fill the two ints that load
                        // reads per player.
                        writeInt(((int[]) stage.slots[30])[playerIndex], stream);
                        writeInt(((int[]) stage.slots[30])[playerIndex], stream);
                        writeInt(((int[]) stage.slots[23])[playerIndex], stream);
                        writeInt(((int[]) stage.slots[28])[playerIndex], stream);
                        writeBoolByte(((boolean[]) stage.slots[4])[playerIndex], stream);
                        int statIndex = 0;
                        while (true) {
                            if (statIndex >= 9) {
                                writeInt(((int[]) stage.slots[22])[playerIndex], stream);
                                writeBoolByte(((boolean[]) stage.slots[9])[playerIndex], stream);
                                // Ints 7 and 17 are repeated in every player block. load keeps
                                // only the last pair.
                                writeInt(getIntAt(7, stage), stream);
                                writeInt(getIntAt(17, stage), stream);
                                playerIndex++;
                                break;
                            } else {
                                writeInt(((int[][]) stage.slots[36])[playerIndex][statIndex], stream);
                                statIndex++;
                            }
                        }
                    }
                }
            default:
                // The flag comes from stage.step. After it come exactly getIntAt(0, stage) bytes
                // of slots[1], which load copies back using the same length.
                seekStream(0, stage);
                int flagState;
                if (stage.step != 0) {
                    flagState = 1;
                } else {
                    flagState = 0;
                }
                writeInt(flagState, stream);
                ActionHandler.writeBytes((byte[]) stage.slots[1], ActionHandler.getIntAt(0, stage), stream);
                stage.state = 0;
                return;
        }
    }

    /**
     * Drives an opening animation and sprite visibility. Int 16 of state is the preview phase (0
     * not started, 1 growing, 2 fully open, -1 hidden), and int 12 is the same for the panel.
     */
    public static void refreshSprites(boolean show, VmState state) {
        VmState root;
        GameState rootItem;
        VmState topChild, panel, group;
        GameState statusSprite, nodeInfo, leftSprite, rightSprite, topSprite, bottomSprite, linkedSprite;

        // Hiding from phase 0 falls through, so only the visibility updates run.
        if (show) {
            // While below 2, each call grows the root item's size by 80 per axis until both reach
            // 320, then marks it fully open. A hidden preview (-1) restarts the growth from its
            // current size.
            if (getIntAt(16, state) < 2) {
                setIntAt(16, 1, state);
                root = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                rootItem = (GameState) getItemAt(6, getChildAt(root));
                if (ActionHandler.getShortAt(1, root) != 0) {
                    Actions.applyBlend(false, root);
                }
                topChild = (VmState) ActionHandler.getPlayerSprite().cards.slots[7];
                if (topChild.step != 0) {
                    setVisibleFlag(false, topChild);
                }
                short width = rootItem.level;
                short height = rootItem.cost;
                if (width == 320 && height == 320) {
                    setIntAt(16, 2, state);
                } else {
                    // Clamped so a step never overshoots: 200 becomes 280, then 320 rather than
                    // 360.
                    if (width < 320) {
                        width += 80;
                        if (width > 320) {
                            width = 320;
                        }
                    }
                    if (height < 320) {
                        height += 80;
                        if (height > 320) {
                            height = 320;
                        }
                    }
                    setOffset(width, height, rootItem);
                }
            }
        } else if (getIntAt(16, state) != 0) {
            // Hiding returns at once, so none of the visibility updates below run on this call.
            setIntAt(16, -1, state);
            ActionHandler.scrollPageDown(false, state);
            return;
        }

        root = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        panel = getChildAt(root);
        topChild = getLinkedChild(root);

        // The panel is handled only when the child item's status is 0. On screen 23 it animates
        // like the preview; elsewhere any nonzero phase is set to -1 and the panel is hidden.
        if (getGroupAt(root).state == 0) {
            if (ActionHandler.getSlot4Byte(root) == 23) {
                if (getIntAt(12, state) < 2) {
                    VmState panelRoot = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                    VmState spriteList = getChildAt(panelRoot);
                    VmState linkedItem = getLinkedChild(panelRoot);

                    rootItem = (GameState) getItemAt(13, spriteList);
                    short width = rootItem.level;
                    short height = rootItem.cost;

                    if (width != 320 || height != 320) {
                        // Content is loaded only from phase 0, so reopening after -1 keeps the
                        // earlier content.
                        if (getIntAt(12, state) == 0) {
                            int activeIndex = ActionHandler.getSlot8Value(panelRoot);
                            // The row index goes through two tables: slot 31 maps the active
                            // index, and slot 26 maps that to an offset from item 251.
                            byte[] rowData = (byte[]) getItemAt(251 + ((int[]) panelRoot.slots[26])[((int[]) panelRoot.slots[31])[activeIndex]], linkedItem);
                            Tile tileA = (Tile) getItemAt(258, linkedItem);
                            ((GameState) getItemAt(244, linkedItem)).view.setData(rowData);
                            tileA.setData(rowData);

                            // A second side fills sprite 245 and tile 257 in the same way.
                            if (getByteAtFive(panelRoot) == 2) {
                                int secondActive = ActionHandler.getSlot2Value(panelRoot);
                                byte[] secondData = (byte[]) getItemAt(251 + ((int[]) panelRoot.slots[26])[((int[]) panelRoot.slots[31])[secondActive]], linkedItem);
                                Tile tileB = (Tile) getItemAt(257, linkedItem);
                                ((GameState) getItemAt(245, linkedItem)).view.setData(secondData);
                                tileB.setData(secondData);
                            }

                            int slotA = ActionHandler.getSlot19Value(panelRoot);
                            int slotB = ActionHandler.getSlot20Value(panelRoot);
                            // Arrows 0 to 2 (items 246 to 248) follow the primary count, and
                            // arrows 3 and 4 (items 249 and 250) the secondary count. State slot 6
                            // records 1 for shown and -1 for hidden. Example: counts 2 and 0 show
                            // arrows 0 and 1 only.
                            for (int arrow = 0; arrow < 5; arrow++) {
                                int limit;
                                int index;
                                GameState arrowSprite;
                                if (arrow < 3) {
                                    index = arrow;
                                    limit = slotA;
                                    arrowSprite = (GameState) getItemAt(246 + arrow, linkedItem);
                                } else {
                                    index = arrow - 3;
                                    limit = slotB;
                                    arrowSprite = (GameState) getItemAt(249 + index, linkedItem);
                                }
                                if (index < limit) {
                                    ActionHandler.setSelected2(true, arrowSprite);
                                    ((int[]) state.slots[6])[arrow] = 1;
                                } else {
                                    ActionHandler.setSelected2(false, arrowSprite);
                                    ((int[]) state.slots[6])[arrow] = -1;
                                }
                            }
                            setIntAt(12, 1, state);
                        }
                        if (width < 320) {
                            width += 80;
                            if (width > 320) {
                                width = 320;
                            }
                        }
                        if (height < 320) {
                            height += 80;
                            if (height > 320) {
                                height = 320;
                            }
                        }
                        setOffset(width, height, rootItem);
                    } else {
                        setIntAt(12, 2, state);
                    }
                }
                // Called on every screen-23 pass, including after the animation has finished.
                ActionHandler.applyStates(false, state);
            } else if (getIntAt(12, state) != 0) {
                setIntAt(12, -1, state);
                ActionHandler.setSelectedState(false, state);
            }
        }

        // All four selection sprites are reset first, so only the one chosen by selection ends up
        // shown, and only while show is true.
        leftSprite = (GameState) getItemAt(7, panel);
        ActionHandler.setSelected2(false, leftSprite);
        rightSprite = (GameState) getItemAt(8, panel);
        ActionHandler.setSelected2(false, rightSprite);
        topSprite = (GameState) getItemAt(4, panel);
        ActionHandler.setSelected2(true, topSprite);
        bottomSprite = (GameState) getItemAt(10, panel);
        linkedSprite = (GameState) getItemAt(241, topChild);
        ActionHandler.setSelected2(!show, linkedSprite);
        ActionHandler.setSelected2(false, bottomSprite);

        if ((byte) state.baseIndex == 0) {
            ActionHandler.setSelected2(show, leftSprite);
        } else if ((byte) state.baseIndex == 1) {
            ActionHandler.setSelected2(show, rightSprite);
        } else if ((byte) state.baseIndex == 2) {
            ActionHandler.setSelected2(show, bottomSprite);
            VmState current = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
            byte screenId = ActionHandler.getSlot4Byte(current);
            group = getGroupAt(current);
            // On screen 23 with the child status 0, the bottom selection hides the top sprite.
            if (screenId == 23 && group.step == 0) {
                ActionHandler.setSelected2(false, topSprite);
            }
        }

        nodeInfo = (GameState) getItemAt(227, topChild);
        // A child status of 1 hides these two sprites regardless of show; otherwise they are
        // visible exactly when show is false.
        if (getGroupAt(root).state == 1) {
            ActionHandler.setSelected2(false, nodeInfo);
        } else {
            ActionHandler.setSelected2(!show, nodeInfo);
        }
        statusSprite = (GameState) getItemAt(274, topChild);
        if (getGroupAt(root).state == 1) {
            ActionHandler.setSelected2(false, statusSprite);
            return;
        }
        ActionHandler.setSelected2(!show, statusSprite);
    }

    public static boolean handleCommand(GameState command, int cmd, int val, VmState state) {
        boolean success = false;

        // This block runs only for these five codes, before the switch, and does not stop the
        // switch from also handling -125.
        if (cmd == -127 || cmd == -126 || cmd == -128 || cmd == -125 || cmd == -122) {
            if (command instanceof GameState && isInChain(command.mode, (byte) 9)) {
                byte buttonType = command.state;
                // Read as: anything except a -127 event on a button of type -1 or -2, which
                // instead opens state 786456.
                if (buttonType != -1 && buttonType != -2 || cmd != -127) {
                    // Types -5 to -8 only track highlight: a rectangle parent (kind 16) turns red
                    // or grey, and a framed parent (kind 0) switches between frames 1 and 0.
                    if ((buttonType == -6 || buttonType == -5 || buttonType == -7 || buttonType == -8) && (cmd == -125 || cmd == -126) && command.enabled) {
                        GameState parentObject = getAncestor(0, command);
                        if (parentObject instanceof GameState && isInChain(parentObject.mode, (byte) 16)) {
                            GameState actionTarget = getAncestor(0, command);
                            if (command.finished) {
                                ActionHandler.setColorIfChanged(vec3(200, 0, 0), actionTarget);
                            } else {
                                ActionHandler.setColorIfChanged(vec3(120, 120, 120), actionTarget);
                            }
                        } else {
                            GameState targetImage = getAncestor(0, command);
                            if (targetImage instanceof GameState && isInChain(targetImage.mode, (byte) 0)) {
                                GameState actionTarget = getAncestor(0, command);
                                if (command.finished) {
                                    setFrameIndex(1, actionTarget);
                                } else {
                                    setFrameIndex(0, actionTarget);
                                }
                            }
                        }
                    }
                } else {
                    VmState newState = ActionHandler.createSprite(786456);
                    VmState buttons = (VmState) newState.slots[1];
                    Slot buttonA = (Slot) getItemAt(0, buttons);
                    Slot buttonB = (Slot) getItemAt(1, buttons);
                    GameState actionTarget = getAncestor(0, command);
                    // Only toggleable buttons get a handle bound, the second entry when toggled
                    // and the first otherwise. The state is shown either way.
                    if (command.locked) {
                        if (command.paused) {
                            assignHandle(buttonB, actionTarget);
                        } else {
                            assignHandle(buttonA, actionTarget);
                        }
                    }
                    ActionHandler.resolveTurn(newState);
                }
            }

            // With flag 2, a -127 event with value 1 binds the command to the target in slot 8;
            // with no target nothing happens.
            if (ActionHandler.hasFlagBits(2, state) && cmd == -127 && val == 1) {
                VmState target = (VmState) state.slots[8];
                if (target != null) {
                    ActionHandler.bindTarget(command, target);
                    setVisibleFlag(true, target);
                }
            }
        }

        switch (cmd) {
            case -125:
                if (val == 0) {
                    success = ActionHandler.processEvent((int) command.score, state);
                }
                break;

            case -121:
            case -120:
            case -119: {
                // -121 is the release path (handleKeyUp below), -120 a press and -119 a repeat;
                // repeats never touch the code entry state.
                boolean released = cmd == -121;
                boolean handled = false;
                if (cmd != -119) {
                    // While the entry state is active (status nonzero), every press goes to code
                    // matching and is reported handled, so it never reaches dispatchCommand.
                    VmState stringState = (VmState) ActionHandler.getPlayerSprite().cards.slots[1];
                    // A release clears int 0 of the entry state, which lets key 17 trigger again.
                    if (released) {
                        setIntAtZero(0, 0, stringState);
                    } else if (stringState.step != 0) {
                        setIntAtZero(2, 0, stringState);
                        // stays set while no code could still be completed by further keys
                        boolean safe = true;
                        matching:
                        {
                            // Only keys 7 to 16 are recorded; any other key leaves safe set and so
                            // clears the entry.
                            if (val >= 7 && val <= 16) {
                                int[] ids = (int[]) stringState.slots[2];
                                int slotIndex = ActionHandler.getIntAt(3, stringState);
                                // The entry count in int 3 grows by one per recorded key, so ids
                                // needs room for every key entered before a reset.
                                setIntAtZero(3, slotIndex + 1, stringState);
                                ids[slotIndex] = val;
                                VmState[] codes = (VmState[]) ActionHandler.getPlayerSprite().cards.slots[2];
                                // Up to 15 codes are checked and null entries are skipped; the
                                // first complete match ends the search.
                                for (int itemIndex = 0; itemIndex < 15; itemIndex++) {
                                    VmState code = codes[itemIndex];
                                    if (code != null) {
                                        int[] entered = (int[]) stringState.slots[2];
                                        int enteredCount = ActionHandler.getIntAt(3, stringState);
                                        int[] keys = (int[]) code.slots[1];
                                        int prefixLength = ActionHandler.getIntAt(0, code);
                                        int suffixLength = ActionHandler.getIntAt(2, code);
                                        // A code is a fixed key prefix of length int 0 followed by
                                        // int 2 digit keys; only the prefix is compared, and the
                                        // digits may be any recorded key.
                                        int compareLength = enteredCount < prefixLength ? enteredCount : prefixLength;
                                        // 0: mismatch, 1: prefix so far, 2: complete code with its digits
                                        int matchResult;
                                        int keyIndex = 0;
                                        while (true) {
                                            if (keyIndex >= compareLength) {
                                                // Example: prefix length 2 with 3 digits completes
                                                // at exactly 5 entered keys; fewer keys with a
                                                // matching prefix count as still possible.
                                                if (enteredCount == prefixLength + suffixLength) {
                                                    matchResult = 2;
                                                } else {
                                                    matchResult = 1;
                                                }
                                                break;
                                            }
                                            if (entered[keyIndex] != keys[keyIndex]) {
                                                matchResult = 0;
                                                break;
                                            }
                                            keyIndex++;
                                        }
                                        // A complete code either resets its own state, when its
                                        // status is nonzero, or receives the trailing digits as a
                                        // number.
                                        if (matchResult == 2) {
                                            if (code.step != 0) {
                                                resetOnCode(code);
                                            } else {
                                                int[] digits = (int[]) stringState.slots[2];
                                                int digitEnd = ActionHandler.getIntAt(3, stringState);
                                                int digitCount = ActionHandler.getIntAt(2, code);
                                                int number = 0;
                                                // The digits are the last digitCount entries, most
                                                // significant first, with key 7 as 0: keys 8 then 10
                                                // give 13.
                                                for (int position = digitCount - 1; position >= 0; position--) {
                                                    int shifted = number * 10;
                                                    int key = digits[digitEnd - 1 - position];
                                                    int digit;
                                                    if (key >= 7 && key <= 16) {
                                                        digit = key - 7;
                                                    } else {
                                                        digit = -1;
                                                    }
                                                    number = shifted + digit;
                                                }
                                                rewriteOperand(number, code);
                                            }
                                            resetState(stringState);
                                            // Leaving the block here skips the safe check, since
                                            // the entry was already reset.
                                            break matching;
                                        }
                                        if (matchResult == 1) {
                                            safe = false;
                                        }
                                    }
                                }
                            }
                            // No code completed and none can still be completed, so the entered
                            // keys are dropped.
                            if (safe) {
                                resetState(stringState);
                            }
                        }
                        handled = true;
                    } else if (val == 17 && ActionHandler.getIntAt(0, stringState) == 0) {
                        setIntAtZero(0, val, stringState);
                        setIntAtZero(1, 0, stringState);
                        ActionHandler.addToList((GameState) stringState.slots[1], ActionHandler.getPlayerSprite().sibling);
                    }
                }
                if (!handled) {
                    if (released) {
                        handled = ActionHandler.applyEffect(val, state);
                    } else if (cmd == -119) {
                        handled = ActionHandler.checkCounter(val, state);
                    } else {
                        handled = dispatchCommand(val, state);
                    }
                }
                // Keys 27 and 26 fall back to pressing the soft key held in slot 6 or 7: down on
                // press or repeat, up on release (which sends its command). Both count as handled.
                if (!handled) {
                    if (val == 27) {
                        VmState target = (VmState) state.slots[6];
                        Actions.setEnabledFlag(!released, (GameState) target.slots[0]);
                        success = true;
                        break;
                    }
                    if (val == 26) {
                        VmState target = (VmState) state.slots[7];
                        Actions.setEnabledFlag(!released, (GameState) target.slots[0]);
                        success = true;
                        break;
                    }
                }
                success = handled;
                break;
            }

            default:
                break;
        }
        return success;
    }

    /**
     * Draws one object by kind: 16 a filled rectangle, 0 frames, 1 an image, 8 text, and any other
     * kind a container drawn through drawContent.
     */
    public static void drawSprite(Tile brush, GameState obj) {
        switch (obj.mode) {
            case 16:
                brush.drawRect(obj.posX, obj.posY, obj.level, obj.cost, obj.ready, obj.counters[0], obj.counters[1], obj.counters[2]);
                return;

            case 0:
                if (obj.layer == null) {
                    return;
                }
                drawFrame(obj.stage, brush, obj.posX, obj.posY, obj.level, obj.cost, obj.locked, obj.paused, obj.finished, obj.ready, obj.layer);
                return;

            case 1: {
                Tile sourceTile = obj.view;
                if (sourceTile == null) {
                    return;
                }
                // The clipped blit is used only when the object is highlighted or clipped.
                if (!obj.finished && !obj.ready) {
                    ActionHandler.paintRect(sourceTile, obj.posX, obj.posY, (short) 0, (short) 0, obj.level, obj.cost, obj.locked, obj.paused, brush);
                    return;
                }
                blitClipped(sourceTile, sourceTile.originX, sourceTile.spanX, (short) 0, (short) 0, (short) 0, (short) 0, sourceTile.originX, sourceTile.spanX, obj.posX, obj.posY, obj.level, obj.cost, brush);
                return;
            }

            case 8: {
                Buffer buffer = obj.record;
                Slot slot = obj.setup;
                // A zero first byte means there is no text, and nothing is drawn.
                boolean empty = buffer.shorts[0] == 0;
                if (!empty) {
                    if (slot == null) {
                        return;
                    }
                    // Multi-line text: scrollY holds the line count, scrollX the first line index
                    // and values the per-line alignment offsets.
                    if (obj.finished && obj.flags > 1) {
                        int[] lines = obj.tallies;
                        short lineCount = obj.flags;
                        short x = obj.posX;
                        short y0 = obj.posY;
                        short width = obj.level;
                        short totalHeight = obj.cost;
                        short firstLine = obj.anchor;
                        byte alignment = obj.state;
                        short[] lineOffsets = obj.counters;
                        if (slot == null) {
                            return;
                        }
                        int lineHeight = ActionHandler.getHeadByte(slot);
                        int firstRowHeight = lineHeight - getFirstByte(slot);

                        short screenX = (short) (x + brush.originX);
                        short translateY = brush.originY;
                        short screenY = (short) (y0 + translateY);

                        boolean canDrawHorizontal = screenX >= brush.minX
                                && (short) (screenX + width - 1) <= (short) (brush.minX + brush.spanX - 1);
                        short clipTop = brush.minY;
                        short clipBottom = (short) (brush.minY + brush.spanY - 1);
                        short bottom = (short) (screenY + totalHeight - 1);

                        // Rows above the clip top are skipped without drawing, and the first row
                        // is shorter by the line gap. Example: line height 12, gap 2 and 35 hidden
                        // rows skip 1 + 25 / 12 = 3 lines.
                        int hiddenRows = clipTop - screenY;
                        int startLineIndex = firstLine;
                        int startLine = screenY;
                        if (hiddenRows > 0) {
                            startLine = screenY + hiddenRows;
                            if (hiddenRows > firstRowHeight) {
                                startLineIndex = firstLine + 1 + (hiddenRows - firstRowHeight) / lineHeight;
                                firstRowHeight = lineHeight;
                            }
                        }

                        // When the clip removes everything down to the last line, nothing is
                        // drawn.
                        if (startLineIndex > lineCount - 1) {
                            return;
                        }

                        short endLine = bottom;
                        if (bottom > clipBottom) {
                            endLine = clipBottom;
                        }

                        int skipped = (startLineIndex - firstLine) * lineHeight;
                        short drawY = (short) (screenY - brush.originY + skipped);
                        // The visible bounds are converted back to the object's local coordinates
                        // for comparison with the row positions.
                        int visibleTop = startLine - translateY;
                        int visibleBottom = endLine - translateY;
                        int line = startLineIndex;
                        int rowTop = y0 + skipped;
                        int rowBottom = rowTop + firstRowHeight;
                        // Stops at the last line, or once a row starts below the visible bottom.
                        do {
                            // Clipping is turned off only for rows lying fully inside the clip on
                            // both axes.
                            brush.visible = canDrawHorizontal && rowTop >= visibleTop && rowBottom - 1 <= visibleBottom;
                            // each entry packs the line's last character index in the high half and its first in the low half
                            int lineEnd = lines[line] >> 16;
                            // Example: an entry of (5 << 16) | 2 gives characters 2 through 5, so
                            // four are drawn.
                            int lineStart = lines[line] & 0xffff;
                            ActionHandler.renderRange(brush, buffer, (short) (x + ActionHandler.computeAlignment(alignment, width, lineOffsets[line])), drawY, lineStart, lineEnd - lineStart + 1, slot);
                            drawY += lineHeight;
                            line++;
                            rowTop = rowBottom;
                            rowBottom += lineHeight;
                        } while (line < lineCount && rowTop <= visibleBottom);
                        // Reset so later drawing on this brush is clipped again.
                        brush.visible = false;
                        return;
                    }

                    short x = obj.posX;
                    short y = obj.posY;
                    short width = obj.level;
                    short height = obj.cost;
                    byte alignment = obj.state;
                    int charCount = obj.stage;
                    short alignOffset = obj.counters[0];

                    if (buffer.shorts[0] == 0) {
                        return;
                    }
                    short screenX = (short) (x + brush.originX);
                    short screenY = (short) (y + brush.originY);
                    short tileX = brush.minX;
                    short tileY = brush.minY;
                    short tileWidth = brush.spanX;
                    short tileHeight = brush.spanY;

                    // Fully inside the clip draws without clipping, partly inside draws clipped,
                    // and fully outside draws nothing.
                    if (screenX >= tileX && screenY >= tileY && (short) (screenX + width - 1) <= (short) (tileX + tileWidth - 1)
                            && (short) (screenY + height - 1) <= (short) (tileY + tileHeight - 1)) {
                        brush.visible = true;
                    } else {
                        boolean overlaps = screenX + width > tileX && screenY + height > tileY
                                && tileX + tileWidth > screenX && tileY + tileHeight > screenY;
                        if (!overlaps) {
                            return;
                        }
                    }

                    ActionHandler.renderRange(brush, buffer, (short) (x + ActionHandler.computeAlignment(alignment, width, alignOffset)), y, 0, charCount, slot);
                    brush.visible = false;
                }
                return;
            }

            default: {
                // The brush moves to the container origin less its scroll, and moves back at the
                // end so callers see it unchanged.
                short offsetX = (short) (obj.posX - obj.anchor);
                short offsetY = (short) (obj.posY - obj.flags);
                ActionHandler.translate(offsetX, offsetY, brush);

                // The current clip, in local coordinates, is intersected with the scrolled view
                // rectangle. Example: a clip from 0, 100 wide, and a view from 50, 80 wide give
                // left 50 and width 50.
                if (obj.ready) {
                    short clipLeft = (short) (brush.minX - brush.originX);
                    short clipTop = (short) (brush.minY - brush.originY);
                    short clipWidth = brush.spanX, clipHeight = brush.spanY;
                    short left = obj.anchor;
                    short top = obj.flags;
                    short objWidth = obj.level;

                    int right = clipLeft + clipWidth;
                    int right1 = left + objWidth;
                    int bottom = clipTop + clipHeight;
                    int bottom1 = top + obj.cost;

                    if (clipLeft > left) {
                        left = clipLeft;
                    }

                    if (clipTop > top) {
                        top = clipTop;
                    }

                    if (right < right1) {
                        right1 = right;
                    }

                    if (bottom < bottom1) {
                        bottom1 = bottom;
                    }

                    short clipW = (short) (right1 - left);
                    short clipH = (short) (bottom1 - top);

                    // Nothing is drawn when the intersection is empty; otherwise the previous clip
                    // is restored afterwards.
                    if (clipW > 0 && clipH > 0) {
                        layoutRect(left, top, clipW, clipH, brush);
                        ActionHandler.applyTileToLinked(brush, obj);
                        layoutRect(clipLeft, clipTop, clipWidth, clipHeight, brush);
                    }
                } else {
                    ActionHandler.applyTileToLinked(brush, obj);
                }
                ActionHandler.translate((short) -offsetX, (short) -offsetY, brush);
            }
        }
    }

    public static Object readValue(byte mode, boolean modeAuto, boolean foreground, VmState state) {
        Object result;
        // Count 0 means an inline value follows and is recorded in the value table, 1 means null,
        // and 2 and up refer to an earlier value.
        short count = readShortValue(state);
        if (count == 0) {
            // With modeAuto the tag is read from the stream and the mode argument is ignored.
            if (modeAuto) {
                mode = ActionHandler.readByte(state);
            }
            // The index is claimed before the value is decoded, so values read by nested calls
            // (tags 37 and 51) take the following indices and this value lands before them in the
            // table.
            int index = ActionHandler.getIntAt(2, state);
            setIntAtZero(2, index + 1, state);
            Object[] array = (Object[]) state.slots[5];

            switch (mode) {
                case -4:
                    result = new Short(readShortValue(state));
                    break;
                case -3:
                    result = new Byte(ActionHandler.readByte(state));
                    break;
                case -2:
                    result = new Boolean(ActionHandler.hasHandle(state));
                    break;
                case 5:
                    result = new Integer(readInt(state));
                    break;
                case 33:
                    // The size grows by three per counted element plus four; a count of 2 gives
                    // 10.
                    result = createBuffer(readShortValue(state) * 3 + 4, state);
                    break;
                case 35: {
                    Buffer buffer = new Buffer(0);
                    readData(state, buffer);
                    result = buffer;
                    break;
                }
                case 36: {
                    Slot slot = new Slot(2);
                    if (slot.kind != 2) {
                        ActionHandler.loadMediaData(state, slot);
                    } else {
                        ActionHandler.readPackedSlot(state, slot);
                    }
                    result = slot;
                    break;
                }
                case 37: {
                    Animation frame = new Animation();
                    frame.frames = (short[]) readValue((byte) 52, false, false, state);
                    // The coordinates use a fixed tag, while the tile's tag comes from the stream.
                    frame.source = (Tile) readValue((byte) -21, true, false, state);
                    result = frame;
                    break;
                }
                case 39: {
                    short[] point = new short[2];
                    point[0] = readShortValue(state);
                    point[1] = readShortValue(state);
                    result = point;
                    break;
                }
                case 43: {
                    ImageTile image = new ImageTile(1);
                    if (image.variant != 1) {
                        ActionHandler.encodeRecord(state, image);
                    } else {
                        ActionHandler.readPackedImageTile(state, image);
                    }
                    result = image;
                    break;
                }
                case 51: {
                    VmState anim = new VmState(11);
                    short[] coords = (short[]) readValue((byte) 52, false, false, state);
                    anim.slots[1] = coords;
                    // The int is read only to advance the stream; its value is not kept.
                    readInt(state);
                    byte[] data = createBuffer(3, state);
                    anim.slots[0] = data;
                    result = anim;
                    break;
                }
                case 52:
                    // Eight per counted element: a count of 3 reads 24.
                    result = ActionHandler.readShorts(readShortValue(state) << 3, state);
                    break;
                case 53: {
                    GameState object = new GameState(1);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                case 68: {
                    GameState object = new GameState(14);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                case 71: {
                    GameState object = new GameState(8);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                case 76: {
                    GameState object = new GameState(16);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                case 83: {
                    Slot slot = new Slot(0);
                    if (slot.kind != 2) {
                        ActionHandler.loadMediaData(state, slot);
                    } else {
                        ActionHandler.readPackedSlot(state, slot);
                    }
                    result = slot;
                    break;
                }
                case 86: {
                    GameState object = new GameState(10);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                case 88: {
                    GameState object = new GameState(13);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                case 89:
                    result = ActionHandler.readShorts(readShortValue(state), state);
                    break;
                case 90: {
                    GameState object = new GameState(0);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                case 91: {
                    ImageTile image = new ImageTile(0);
                    if (image.variant != 1) {
                        ActionHandler.encodeRecord(state, image);
                    } else {
                        ActionHandler.readPackedImageTile(state, image);
                    }
                    result = image;
                    break;
                }
                case 93: {
                    Buffer buffer = new Buffer(3);
                    readData(state, buffer);
                    result = buffer;
                    break;
                }
                case 96: {
                    GameState object = new GameState(12);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                case 97: {
                    GameState object = new GameState(9);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                case 98: {
                    GameState object = new GameState(11);
                    initEntry(state, object);
                    result = object;
                    break;
                }
                default:
                    result = null;
                    break;
            }
            // Stored at the index claimed above, even when an unknown tag gives null.
            array[index] = result;
        } else if (count == 1) {
            result = null;
        } else {
            // a reference: index into the values of the enclosing scopes, then into this state's own values
            short offset = (short) (count - 2);
            // Example: count 7 gives offset 5; with enclosing scopes holding 3 and 2 values it
            // resolves to this state's own value 0. A null scope is skipped without using up any
            // of the offset.
            int scopeCount = ActionHandler.getIntAt(5, state);
            for (int step = 0; step < scopeCount; step++) {
                VmState scope = ((VmState[]) state.slots[3])[step];
                if (scope != null) {
                    if (offset < ActionHandler.getIntAt(3, scope)) {
                        return ((Object[]) scope.slots[4])[offset];
                    }
                    offset -= ActionHandler.getIntAt(3, scope);
                }
            }
            // Offsets past this state's own value count (int 4) resolve to null.
            if (offset < ActionHandler.getIntAt(4, state)) {
                result = ((Object[]) state.slots[5])[offset];
            } else {
                result = null;
            }
        }
        return result;
    }

    public static void foldBranch(VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        byte type = ActionHandler.getSlot4Byte(player);
        VmState linkedState = ActionHandler.getLinkedState(player);
        if (type == 11) {
            updateTracks(false, true, state);
            return;
        }
        if (type == 12 || type == 10) {
            setIntAt(7, ActionHandler.getIntValue(player), state);
            GameState label = (GameState) getItemAt(355, linkedState);
            setFrameData(new Buffer(getIntAt(7, state), 0), label);
            ActionHandler.setSelected2(true, (GameState) getItemAt(5, linkedState));
            label = (GameState) getItemAt(353, linkedState);
            byte index = getByteAtTwo(player);
            setFrameData(new Buffer(((int[]) player.slots[22])[index], 0), label);
            ActionHandler.setSelected2(true, label);
            return;
        }
        if (type == 44) {
            if (getIntAt(9, state) == 0) {
                if (player.step != 0) {
                    if (getGroupAt(player).state == 0) {
                        if (((byte[]) player.slots[10])[(byte) ActionHandler.getShortAt(2, player)] == 0) {
                            ((byte[]) player.slots[10])[(byte) ActionHandler.getShortAt(2, player)] = 1;
                        }
                    }
                    // Reshuffle once the draw order is exhausted
                    boolean reshuffle = false;
                    // The draw position is int 4. At 44 or beyond the order is spent. Below that,
                    // a 0 in the next order entry also forces a reshuffle. Position 43 skips the
                    // look-ahead so index 44 is never read.
                    if (getIntAt(4, player) >= 44) {
                        reshuffle = true;
                    } else {
                        if (getIntAt(4, player) != 43) {
                            if (((short[]) player.slots[37])[getIntAt(4, player) + 1] == 0) {
                                reshuffle = true;
                            }
                        }
                    }
                    if (reshuffle) {
                        ActionHandler.shuffleDeck(player);
                    }
                    short[] order = (short[]) player.slots[37];
                    // The position is read only after the shuffle call, so any change it made to
                    // slot 37 or int 4 is used for this draw.
                    int i = getIntAt(4, player);
                    setIntAt(4, i + 1, player);
                    ActionHandler.setShortAt(8, order[i], player);
                    addSlot(ActionHandler.getShortAt(8, player), player);
                    // Short 8 is read again after adjustAt rather than reusing order[i], so int 16
                    // gets the adjusted value.
                    int value = ActionHandler.getShortAt(8, player);
                    setIntAt(16, value, player);
                    // Clearing step means the next pass through this branch skips the draw until
                    // step is set nonzero again.
                    player.step = 0;
                }
                player.baseIndex = 1;
                // Int 9 = 1 makes types 44 and 45 act once. Later calls return until int 9 is
                // cleared.
                setIntAt(9, 1, state);
                ActionHandler.dispatchAction((byte) 0, ActionHandler.getTarget(player).panel);
                ActionHandler.setSlot6Byte((byte) 1, player);
                ActionHandler.setSelected2(true, (GameState) getItemAt(5, linkedState));
                GameState label = (GameState) getItemAt(353, linkedState);
                byte index = getByteAtTwo(player);
                setFrameData(new Buffer(((int[]) player.slots[22])[index], 0), label);
                ActionHandler.centerSprite(state);
                setIntAt(8, 0, state);
                updateTracks(true, false, state);
                return;
            }
            return;
        }
        if (type != 45) {
            return;
        }
        if (getIntAt(9, state) == 0) {
            player.baseIndex = 1;
            setIntAt(9, 1, state);
            ActionHandler.setSelected2(true, (GameState) getItemAt(5, linkedState));
            GameState label = (GameState) getItemAt(353, linkedState);
            byte index = getByteAtTwo(player);
            setFrameData(new Buffer(((int[]) player.slots[22])[index], 0), label);
            ActionHandler.setSelected2(true, label);
            ActionHandler.centerSprite(state);
            setIntAt(8, 0, state);
            updateTracks(true, false, state);
        }
    }

    /**
     * This recurses by flags. 16, 4 and 100 follow slot 4; 26 follows slot 0; 73 and 20 follow
     * slot 1. 101 needs all of slots 13 to 19. 105 is the leaf test on state 6. Any null required
     * child gives false.
     */
    public static boolean isResolved(VmState state) {
        byte flags = state.flags;
        if (flags != 16 && flags != 4) {
            if (flags != 26) {
                if (flags != 97) {
                    if (flags != 101) {
                        if (flags != 73) {
                            if (flags != 105) {
                                if (flags != 20) {
                                    if (flags != 100) {
                                        if (flags == 41) {
                                            VmState child = (VmState) state.slots[4];
                                            if ((child != null) && isResolved(child) && ActionHandler.hasActiveChild((VmState) ((VmState) ActionHandler.getPlayerSprite().cards.slots[11]).slots[1])) {
                                                return true;
                                            }
                                            return false;
                                        }
                                        // A missing slot 8 counts as resolved. Only a present,
                                        // unresolved slot 8 blocks this default case.
                                        boolean extraResolved = true;
                                        if (((VmState) state.slots[8]) != null && !isResolved((VmState) state.slots[8])) {
                                            extraResolved = false;
                                        }
                                        VmState child = (VmState) state.slots[4];
                                        if (child != null) {
                                            if (isResolved(child)) {
                                                if (ActionHandler.hasActiveChild((VmState) ((VmState) ActionHandler.getPlayerSprite().cards.slots[11]).slots[1]) && extraResolved) {
                                                    return true;
                                                }
                                            }
                                        }
                                        return false;
                                    }
                                    VmState child = (VmState) state.slots[4];
                                    if (child != null && isResolved(child)) {
                                        return true;
                                    }
                                    return false;
                                }
                                VmState child = (VmState) state.slots[1];
                                if (child != null && isResolved(child)) {
                                    return true;
                                }
                                return false;
                            }
                            // Only the low byte of state is compared, so a state of 262 also
                            // counts as 6.
                            if ((byte) state.state == 6) {
                                return true;
                            }
                            return false;
                        }
                        VmState child = (VmState) state.slots[1];
                        if (child != null && isResolved(child)) {
                            return true;
                        }
                        return false;
                    }
                    boolean allResolved = false;
                    if (((VmState) state.slots[18]) != null && isResolved((VmState) state.slots[18])) {
                        if (((VmState) state.slots[17]) != null && isResolved((VmState) state.slots[17])) {
                            if (((VmState) state.slots[15]) != null && isResolved((VmState) state.slots[15])) {
                                if (((VmState) state.slots[13]) != null && isResolved((VmState) state.slots[13])) {
                                    if (((VmState) state.slots[14]) != null && isResolved((VmState) state.slots[14])) {
                                        if (((VmState) state.slots[19]) != null && isResolved((VmState) state.slots[19])) {
                                            if (((VmState) state.slots[16]) != null) {
                                                if (isResolved((VmState) state.slots[16])) {
                                                    allResolved = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return allResolved;
                }
                VmState child = (VmState) state.slots[4];
                if (child == null || !isResolved(child)) {
                    return false;
                }
                // The resolution of slot 4 is not enough here. The player's active entry must also
                // hold a resolved slot 1.
                VmState active = (VmState) ((VmState) ActionHandler.getPlayerSprite().cards.slots[11]).slots[1];
                if ((VmState) active.slots[1] != null && isResolved((VmState) active.slots[1])) {
                    return true;
                }
                return false;
            }
            VmState child = (VmState) state.slots[0];
            if (child != null && isResolved(child)) {
                return true;
            }
            return false;
        }
        VmState child = (VmState) state.slots[4];
        if (child != null && isResolved(child)) {
            return true;
        }
        return false;
    }

    private static void rewriteOperand(int value, VmState state) {
        byte flags = state.flags;
        if (flags != 14) {
            if (flags != 23) {
                if (flags != 13) {
                    if (flags != 83) {
                        if (flags != 2) {
                            if (flags != 104) {
                                state.state = 1;
                                return;
                            }
                            state.state = 1;
                            // Besides setting its own state, flags 104 forwards a zero operand to
                            // the state in the player's view slot 9.
                            rewriteOperand(0, (VmState) ActionHandler.getPlayerSprite().cards.slots[9]);
                            return;
                        }
                        int length = ActionHandler.getLengthField(state);
                        GameState player = ActionHandler.getPlayerSprite();
                        VmState target = (VmState) player.cards.slots[12];
                        if (length == 10) {
                            // The product list is reloaded only for values 0 to 3, and only when
                            // they differ from the current int 4.
                            if((value == 0 || value == 1 || value == 2 || value == 3) && ActionHandler.getIntAt(4, target) != value) {
                                loadProductList(value, target);
                            }
                        } else if (length == 11) {
                            if(value == 0 || value == 1 || value == 2) {
                                setIntAtZero(0, value, target);
                            }
                        } else if (length == 12) {
                            if(value == 0 || value== 1|| value == 2) {
                                setIntAtZero(1, value, target);
                            }
                        } else if (length == 13) {
                            // Value is clamped to 0 through int 5. With int 5 = 8, 12 becomes 8
                            // and -3 becomes 0.
                            if (value < 0) {
                                setIntAtZero(2, 0, target);
                            } else if (value > ActionHandler.getIntAt(5, target)) {
                                setIntAtZero(2, ActionHandler.getIntAt(5, target), target);
                            } else {
                                setIntAtZero(2, value, target);
                            }
                            step(target);
                        } else if (length == 14) {
                            // Rotate the buffers one position towards the front
                            int count = ActionHandler.getIntAt(2, target) - 1;
                            // Each swap carries the front buffer one place back, so it ends at
                            // index count and the rest move up by one. With int 2 = 3, [A, B, C]
                            // becomes [B, A, C] and then [B, C, A]. An int 2 of 0 or 1 leaves the
                            // array unchanged.
                            for(int i = 0; i < count; ++i) {
                                Buffer tmp = ((Buffer[])target.slots[2])[i];
                                ((Buffer[])target.slots[2])[i] = ((Buffer[])target.slots[2])[i + 1];
                                ((Buffer[])target.slots[2])[i + 1] = tmp;
                            }
                        }
                        // Menu action -100 runs after every length, including lengths that match
                        // no branch.
                        ActionHandler.handleMenuAction(-100, (VmState) player.cards.slots[4]);
                        return;
                    }
                    ActionHandler.handleMenuAction(value, (VmState) ActionHandler.getPlayerSprite().cards.slots[4]);
                    return;
                }
                state.state = 1;
                setIntAtZero(1, value, state);
                step(state);
                ActionHandler.addToList((GameState) state.slots[1], ActionHandler.getPlayerSprite().sibling);
                return;
            }
            GameState player = ActionHandler.getPlayerSprite();
            ActionHandler.getChildAt(0, (VmState) ((VmState) player.cards.slots[3]).slots[0]).state = 1;
            new VmState(88);
            System.currentTimeMillis();
            ActionHandler.restartPlayback(player);
            return;
        }
        GameState player = ActionHandler.getPlayerSprite();
        // Only values below 5 pick a table entry; larger ones do nothing.
        if (value < 5) {
            setFlagShort(((short[])((VmState) player.cards.slots[10]).slots[0])[value]);
            ActionHandler.handleMenuAction(-99, (VmState) player.cards.slots[4]);
        }
    }

    public static VmState compileInvoke(int idx, short code, int n, VmState parent) {
        int[] children = new int[5];
        int count = ActionHandler.getSubstateList(idx, children, parent);
        VmState existing = ActionHandler.getChildByBits(idx, parent);
        VmState result = existing;
        boolean found = existing == null || !hasContent(existing) ? false : true;
        VmState node;
        if (!found) {
            VmState owner = (VmState) parent.slots[0];
            // 1073709056 is 0x3FFF8000 and 32767 is 0x7FFF. The masks split idx into a field from
            // bit 15 up and a low slot number, and the sign bit is tested on its own.
            int base = extractBits(idx, 1073709056, 15);
            int bits = 0;
            if ((idx & 0x80000000) != 0) {
                bits = ActionHandler.indexOfCode(code, (VmState) ActionHandler.getPlayerSprite().cards.slots[10]);
            }

            VmState created = new VmState(105);
            created.slots[1] = owner;
            created.step = (short)(base + bits);

            node = created;
            setIntAtZero(5, count, created);
            created.slots[3] = new VmState[ActionHandler.getIntAt(5, created)];
        } else {
            node = (VmState) existing.slots[1];
        }

        // Count the children that carry the 0x4000 flag
        int flagged = 0;
        int i = 0;
        while (i < count) {
            // Children are compiled depth first, before this node is loaded, so their entries and
            // flags exist when the count is used.
            VmState child = compileInvoke(children[i], code, n, parent);
            // A reused node keeps its child links; only a fresh node gets them filled in.
            if (!found) {
                ((VmState[]) node.slots[3])[i] = (VmState) child.slots[1];
            }

            int childFlags = ActionHandler.getIntAt(1, child);
            int bits;
            if ((childFlags & 0x4000) != 0) {
                bits = 1;
            } else {
                bits = 0;
            }
            if (bits != 0) {
                ++flagged;
            }

            ++i;
        }

        // Loading happens only for a node that is neither resolved nor valued. If parent.state is
        // 0 the node is queued on the global vector; otherwise it is read now. Either way state is
        // set to 1 first.
        if(!isResolved(node) && !hasValue(node)) {
            boolean async = parent.state == 0;
            if(ActionHandler.ready) {
                Runtime.getRuntime().gc();
            }
            if(async) {
                Vector vector = (Vector) ActionHandler.activeUnit.slots[6];
                node.state = 1;
                vector.addElement(node);
            } else {
                node.state = 1;
                readObjectGraph(node);
            }
        }

        if(!found) {
            int slot = extractBits(idx, 32767, 0);
            VmState entry = ((VmState[])parent.slots[1])[slot];
            // Entries in parent slot 1 are made on first use with flags 20. For flags 20,
            // isResolved follows slot 1, which is set to the node just below.
            if(entry == null) {
                VmState created = new VmState(20);
                entry = created;
                ((VmState[])parent.slots[1])[slot] = created;
            }

            VmState target = entry;
            entry.slots[1] = node;
            setIntAtZero(0, idx, entry);
            setStatus(code, entry);
            if((idx & 0x80000000) != 0) {
                setIntAtZero(1, ActionHandler.getIntAt(1, target) | 0x4000, target);
            }

            result = entry;
        }

        // 16383 is 0x3FFF, the bits below the 0x4000 flag, so this update works under that flag
        // bit.
        setIntAtZero(1, ActionHandler.computeOffset(ActionHandler.getIntAt(1, result), 1, 16383, 0), result);

        // One flagged child flags this entry too, so a sign-bit index marks every entry above it.
        if(flagged > 0) {
            setIntAtZero(1, ActionHandler.getIntAt(1, result) | 0x4000, result);
        }

        return result;
    }

    private static void initEntry(VmState state, GameState entry) {
        switch(entry.mode) {
            case 0: {
                entry.view = null;
                ActionHandler.initEntry(state, entry);
                entry.layer = (Animation) readValue(((byte)37), true, false, state);
                entry.stage = readInt(state);
                setFrameIndex(entry.stage, entry);
                return;
            }
            case 1: {
                ActionHandler.initEntry(state, entry);
                return;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 14:
            case 15: {
                readNode(state, entry);
                return;
            }
            case 6: {
                readBounds(state, entry);
                return;
            }
            case 8: {
                readBounds(state, entry);
                entry.record = null;
                entry.record = (Buffer) readValue(((byte)35), false, false, state);
                entry.stage = lengthOfZeroTerminated(entry.record.shorts);
                entry.setup = (Slot) readValue(((byte)36), false, false, state);
                entry.state = ActionHandler.readByte(state);
                // The value is dropped, but the read is still needed so the fields after it line
                // up. Every case must read in stream order.
                readShortValue(state);
                entry.finished = ActionHandler.hasHandle(state);
                GameLogic.breakLines(entry);
                return;
            }
            case 9: {
                readNode(state, entry);
                entry.below = (GameState) readValue(((byte)-58), true, false, state);
                entry.locked = ActionHandler.hasHandle(state);
                entry.state = ActionHandler.readByte(state);
                entry.score = readShortValue(state);
                return;
            }
            case 10: {
                readChildren(state, entry);
                short size = readShortValue(state);
                entry.counters = ActionHandler.readShorts(size, state);
                // Items hold half the shorts, rounded down. Ten shorts give five items.
                int half = size / 2;
                entry.queue.setSize(half);
                return;
            }
            case 11: {
                ActionHandler.readGroup(state, entry);
                return;
            }
            case 12: {
                ActionHandler.readGroup(state, entry);
                int index = readInt(state);
                entry.state = ActionHandler.readByte(state);
                // A negative index means no sprite bits are set.
                if(index >= 0) {
                    ActionHandler.setSpriteBits(index, false, entry);
                }
                return;
            }
            case 13: {
                ActionHandler.initComponent(state, entry);
                entry.counters = ((short[])readValue(((byte)89), false, false, state));
                return;
            }
            case 16: {
                readBounds(state, entry);
                entry.ready = ActionHandler.hasHandle(state);
                // Three colour channels, one byte each
                short[] values = entry.counters;
                // Masking keeps each channel in 0 to 255, so byte -1 is stored as 255.
                values[0] = (short) (ActionHandler.readByte(state) & 0xff);
                values[1] = (short) (ActionHandler.readByte(state) & 0xff);
                values[2] = (short) (ActionHandler.readByte(state) & 0xff);
                return;
            }
            case 17: {
                readChildren(state, entry);
                return;
            }
            default: {
                ActionHandler.initComponent(state, entry);
                return;
            }
        }
    }

    public static boolean updateStates(boolean advance, boolean ch, VmState state) {
        int i;
        int blinking = 0;
        boolean ret = false;
        VmState player = (VmState)ActionHandler.getPlayerSprite().cards.slots[6];
        VmState tree = getLinkedChild(player);
        int firstCount = ActionHandler.getSlot19Value(player);
        int secondCount = ActionHandler.getSlot20Value(player);
        for(i = 0; i < 5; ++i) {
            int track;
            int limit;
            GameState icon;
            GameState anim;
            GameState marker;
            // Tracks 0 to 2 use firstCount and levels 246, 266 and 261 onward. Tracks 3 and 4
            // become 0 and 1 and use secondCount with levels 249, 264 and 259 onward.
            if(i < 3) {
                track = i;
                limit = firstCount;
                icon = (GameState) getItemAt(246 + i, tree);
                anim = (GameState) getItemAt(266 + i, tree);
                marker = (GameState) getItemAt(261 + i, tree);
            }
            else {
                track = i - 3;
                limit = secondCount;
                icon = (GameState) getItemAt(249 + track, tree);
                anim = (GameState) getItemAt(264 + track, tree);
                marker = (GameState) getItemAt(259 + track, tree);
            }
            // Slot 6 holds one state per track: -1 hidden, 0 pending, 1 shown, 2 animating, 3
            // blinking. A ch call moves -1 and 1 back to 0. A non-ch call settles each 0 by
            // whether its track is below the limit.
            if(((int[])state.slots[6])[i] == -1 && ch) {
                ((int[])state.slots[6])[i] = 0;
            }
            else if(((int[])state.slots[6])[i] == 0 && !ch) {
                if(track < limit) {
                    ActionHandler.setSelected2(true, icon);
                    ((int[])state.slots[6])[i] = 1;
                }
                else {
                    ActionHandler.setSelected2(false, icon);
                    ((int[])state.slots[6])[i] = -1;
                }
            }
            else if(((int[])state.slots[6])[i] == 1) {
                if(advance) {
                    ((int[])state.slots[6])[i] = 2;
                }
                else if(ch) {
                    ((int[])state.slots[6])[i] = 0;
                }
            }
            else if(((int[])state.slots[6])[i] == 2) {
                // Marker score works as a phase: 0 starts the animation and sets it to 1. The
                // state then waits for the icon frame to reach 9.
                if(marker.stage == 0) {
                    setFrameIndex(0, icon);
                    int score = anim.stage;
                    anim.above = icon;
                    anim.stage = score;
                    anim.phase = 0;
                    anim.state = 0;
                    ActionHandler.setFlagValue(anim);
                    marker.enabled = false;
                    marker.stage = 1;
                }
                else if(icon.stage >= 9) {
                    marker.enabled = true;
                    marker.stage = 0;
                    if(track < limit) {
                        ((int[])state.slots[6])[i] = 1;
                    }
                    else {
                        ((int []) state.slots[6])[i] = 3;
                    }
                }

                ret = true;
            }
            else if(((int[])state.slots[6])[i] == 3) {
                // Blink: toggle on odd counter values
                blinking = 1;
                boolean enable = true;
                // Int 8 is shared by all blinking tracks. The icon shows on 1, 3 and 5 and hides
                // on 0, 2, 4 and 6. The track is hidden once the counter reads 6.
                if(getIntAt(8, state) % 2 == 0) {
                    enable = false;
                }

                if(enable) {
                    ActionHandler.setSelected2(true, icon);
                }
                else {
                    ActionHandler.setSelected2(enable, icon);
                }

                if(getIntAt(8, state) == 6) {
                    ((int[])state.slots[6])[i] = -1;
                }
                ret = true;
            }
        }

        // The counter moves once per call, and only while some track blinks. It counts 0 to 6 and
        // then wraps to 0. The check at 6 runs before this step, so the last frame is seen.
        if(blinking != 0) {
            if(getIntAt(8, state) == 6) {
                setIntAt(8, 0, state);
            }
            else {
                setIntAt(8, getIntAt(8, state) + 1, state);
            }
        }

        // True while any track animates or blinks.
        return ret;
    }

    public static void adjustJump(boolean force, VmState state) {
        // Thresholds come from short 14 and short 22. With short 14 = 40 and short 22 = 4:
        // negTwice -8, negOne -4, quarter 10, threeQuarter 30, fullPlusOne 44, fullPlusTwo 48.
        int negTwice = -2 * ActionHandler.getShortAt(22, state);
        int negOne = -ActionHandler.getShortAt(22, state);
        int quarter = ActionHandler.getShortAt(14, state) / 4;
        int threeQuarter = 3 * ActionHandler.getShortAt(14, state) / 4;
        short full = ActionHandler.getShortAt(14, state);
        int fullPlusOne = ActionHandler.getShortAt(14, state) + ActionHandler.getShortAt(22, state);
        int fullPlusTwo = ActionHandler.getShortAt(14, state) + 2 * ActionHandler.getShortAt(22, state);
        // Direction follows the sign of short 7 when short 0 is set, and the sign of int 4
        // otherwise. Zero leaves both range checks idle.
        int direction = 0;
        if(ActionHandler.getShortAt(0, state) != 0) {
            if(ActionHandler.getShortAt(0, state) != 0 && ActionHandler.getShortAt(7, state) > 0) {
                direction = 1;
            }
            else if(ActionHandler.getShortAt(0, state) != 0 && ActionHandler.getShortAt(7, state) < 0) {
                direction = -1;
            }
        }
        else if(getIntAt(4, state) > 0) {
            direction = 1;
        }
        else if(getIntAt(4, state) < 0) {
            direction = -1;
        }
        // The forced path ignores direction. Below negOne it steps and resets; otherwise it resets
        // only when int 0 is nonzero.
        if(force) {
            if(ActionHandler.getShortAt(3, state) < negOne) {
                moveOneStep(state);
                resetPlayerState(false, state);
                ActionHandler.applyStyle(state);
                return;
            }

            if(getIntAt(0, state) != 0) {
                resetPlayerState(false, state);
                ActionHandler.applyStyle(state);
            }
            return;
        }

        if(direction == 1 && ActionHandler.getShortAt(3, state) < fullPlusTwo && ActionHandler.getShortAt(3, state) < fullPlusOne) {
            if(ActionHandler.getShortAt(3, state) < full) {
                if(ActionHandler.getShortAt(3, state) < threeQuarter) {
                    if(ActionHandler.getShortAt(3, state) < quarter) {
                        if(ActionHandler.getShortAt(3, state) < 0) {
                            if(ActionHandler.getShortAt(3, state) < negOne) {
                                stepTowardTarget(state);
                            }
                            else if(getIntAt(0, state) == 0) {
                                moveOneStep(state);
                            }
                        }
                    }
                    else if(getIntAt(0, state) == 0 && ActionHandler.getShortAt(2, state) != 0) {
                        ActionHandler.applyStyle(state);
                    }
                }
            }
            else if(getIntAt(0, state) == 1 && ActionHandler.getShortAt(2, state) == 0) {
                resetPlayerState(false, state);
            }
            else if(getIntAt(13, state) != getIntAt(0, state)) {
                resetPlayerState(true, state);
            }
        }

        if(direction == -1 && ActionHandler.getShortAt(3, state) > negTwice && ActionHandler.getShortAt(3, state) > negOne) {
            if(ActionHandler.getShortAt(3, state) > 0) {
                if(ActionHandler.getShortAt(3, state) > quarter) {
                    if(ActionHandler.getShortAt(3, state) > threeQuarter) {
                        if(ActionHandler.getShortAt(3, state) > full) {
                            if(ActionHandler.getShortAt(3, state) > fullPlusOne) {
                                stepTowardTarget(state);
                                return;
                            }
                            if(getIntAt(0, state) == 0) {
                                moveOneStep(state);
                                return;
                            }
                        }
                    }
                    else if(getIntAt(0, state) == 0 && ActionHandler.getShortAt(2, state) != 0) {
                        ActionHandler.applyStyle(state);
                        return;
                    }
                }
            }
            else {
                if(getIntAt(0, state) == -1 && ActionHandler.getShortAt(2, state) == 0) {
                    resetPlayerState(false, state);
                    return;
                }
                if(getIntAt(13, state) != getIntAt(0, state)) {
                    resetPlayerState(true, state);
                }
            }
        }
    }

    public static void reset(VmState state) {
        ActionHandler.setShortAt(5, ((short)0), state);
        ActionHandler.setShortAt(4, ((short)0), state);
        ActionHandler.setShortAt(2, ((short)0), state);
        setIntAt(2, -1, state);
        setIntAt(8, -1, state);
        setIntAt(6, -1, state);
        setIntAt(22, -1, state);
        state.step = 0;
        setIntAt(19, 0, state);
        setIntAt(20, 0, state);
        setIntAt(25, 0, state);
        setIntAt(21, -1, state);
        setIntAt(3, -1, state);
        setIntAt(24, 0, state);
        // The loops assume slots 4, 9, 22, 23, 24, 28, 29, 30, 34 and 35 hold at least 6 entries,
        // slot 36 at least 6 by 9, and slots 31 to 33 at least 42.
        for(int i = 0; i < 6; ++i) {
            ((int[])state.slots[30])[i] = 0;
            ((int[])state.slots[23])[i] = 0;
            ((int[])state.slots[28])[i] = 0;
            ((boolean[])state.slots[4])[i] = false;
            for(int j = 0; j < 9; ++j) {
                ((int[][])state.slots[36])[i][j] = 0;
            }

            ((int[])state.slots[22])[i] = 0;
            ((boolean[])state.slots[9])[i] = false;
            setIntAt(7, 0, state);
            setIntAt(17, 0, state);
        }

        for(int i = 0; i < 2; ++i) {
            // isGEnabled picks between all flags false with byte 0, and all flags true with byte
            // 2, for both entries.
            if(hasLimit(state)) {
                ((boolean[])state.slots[8])[i] = false;
                ((byte[])state.slots[10])[i] = 0;
                ((boolean[])state.slots[3])[i] = false;
                ((boolean[])state.slots[2])[i] = false;
                ((boolean[])state.slots[7])[i] = false;
                ((boolean[])state.slots[5])[i] = false;
                ((boolean[])state.slots[6])[i] = false;
            }
            else {
                ((boolean[]) state.slots[8])[i] = true;
                ((byte[]) state.slots[10])[i] = 2;
                ((boolean[]) state.slots[3])[i] = true;
                ((boolean[]) state.slots[2])[i] = true;
                ((boolean[]) state.slots[7])[i] = true;
                ((boolean[]) state.slots[5])[i] = true;
                ((boolean[]) state.slots[6])[i] = true;
            }
        }

        for(int i = 0; i < 42; ++i) {
            ((int[]) state.slots[31])[i] = -1;
            ((int[])state.slots[33])[i] = 0;
            ((int[])state.slots[32])[i] = -1;
        }

        state.baseIndex = 0;
        for(int i = 0; i < 6; ++i) {
            ((int[])state.slots[24])[i] = -1;
        }

        resetSlots(state);
        for(int i = 0; i < 6; ++i) {
            ((int[])state.slots[34])[i] = 0;
            ((int[])state.slots[35])[i] = 0;
            ((int[])state.slots[29])[i] = -1;
        }

        // Int 23 is cleared last, so it ends at 0 whatever resetSlots wrote.
        setIntAt(23, 0, state);
    }

    /**
     * Reserves one of four shared player slots for the sound in ctx.slots[0], then starts it. A
     * sound in state 200 is prefetched into a slot first. It is started only once it reports 300,
     * ctx.step is 0 and the shared root is not active.
     */
    private static void startPlayback(VmState ctx) {
        VmState sound = (VmState) ctx.slots[0];
        // The player is created here only while slots[2] is null. If createPlayer returns false,
        // no slot is reserved.
        if (ActionHandler.getPlayerState(sound) == 200 && ((Player) sound.slots[2] != null || createPlayer(sound))) {
            VmState shared = getSharedBuffer();
            int selected = 1;
            int done = 0;
            // Repeats until a pass ends without a Throwable. The first pass may take a free slot.
            // After a Throwable, selected drops to 0, so later passes skip free slots and evict an
            // occupied one.
            while (done == 0) {
                ActionHandler.acquireLock();
                attempt: {
                    try {
                        // A player reporting 300 already holds a slot, so the pass ends here. This
                        // is also how the pass after a reservation ends, because break attempt
                        // skips done = 1.
                        if (((Player) sound.slots[2]).getState() != 300) {
                            VmState slots = (VmState) shared.slots[0];
                            String name = (String) sound.slots[1];
                            int useFree = selected;
                            int bestScore = Integer.MAX_VALUE;
                            int bestIndex = -1;
                            VmState[] slotSounds = (VmState[]) slots.slots[1];
                            // Released on every exit of the choose block: once on the free-slot
                            // and plain eviction paths, twice on the path that takes a second
                            // acquireLock.
                            ActionHandler.acquireLock();
                            int k = 0;
                            while (true) {
                                int target;
                                choose: {
                                    if (k < 4) {
                                        if (slotSounds[k] != null) {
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
                                            if ((String) slotSounds[k].slots[1] == name) {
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
                                        VmState evicted = slotSounds[bestIndex];
                                        for (int j = 0; j < 1; j++) {
                                            VmState playingSounds = ((Slot[]) getSharedBuffer().slots[1])[j].bodyRegion;
                                            Slot playingPlayer = (Slot) playingSounds.slots[1];
                                            // If the evicted player is the one the shared buffer's
                                            // first entry points to, it is detached and
                                            // deallocated instead of closed. Any Throwable from
                                            // that is ignored.
                                            if (playingPlayer.tailRegion == evicted) {
                                                ActionHandler.acquireLock();
                                                try {
                                                    ActionHandler.removeFromSlots(evicted, (VmState) getSharedBuffer().slots[0]);
                                                    ((Player) evicted.slots[2]).deallocate();
                                                } catch (Throwable e) {
                                                }
                                                decrementCounter();
                                                decrementCounter();
                                                target = bestIndex;
                                                break choose;
                                            }
                                        }
                                        // Flags value 63 closes the player; any other value
                                        // selects closeStream.
                                        if (evicted.flags == 63) {
                                            ActionHandler.closePlayer(evicted);
                                        } else {
                                            Actions.closeStream(evicted);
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
                                ((Player) sound.slots[2]).prefetch();
                                slots = (VmState) shared.slots[0];
                                ActionHandler.acquireLock();
                                ((VmState[]) slots.slots[1])[target] = sound;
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
                        done = 1;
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
            if (ActionHandler.getPlayerState(sound) == 300 && ctx.step == 0 && !isRootActive(getSharedBuffer())) {
                ActionHandler.setVolume(ctx);
                if (ctx.maxLimit != 0) {
                    ctx.maxLimit = 0;
                }
                ((Player) sound.slots[2]).start();
            }
        } catch (Throwable e) {
        }
        decrementCounter();
    }

    /**
     * Moves to the next entry of slots[20] with a nonzero step and prepares the camera and pose
     * for it.
     */
    public static void advanceState(VmState player) {
        VmState gc = (VmState) player.slots[11];
        setIntAtZero(2, -1, gc);
        setIntAtZero(3, -1, gc);
        Actions.applyBlend(false, player);
        // step to the next active entry, wrapping around
        while (true) {
            // The index is stored as a short but read as a byte. At least one of the first
            // getShortAt(7) entries must have a nonzero step, or this loop never ends.
            ActionHandler.setShortAt(2, (byte) ((byte) ActionHandler.getShortAt(2, player) + 1), player);
            // Example: with 3 entries and index 2, the increment gives 3, which is past 2, so the
            // index wraps to 0.
            if ((byte) ActionHandler.getShortAt(2, player) > (byte) ActionHandler.getShortAt(7, player) - 1) {
                ActionHandler.setShortAt(2, (short) 0, player);
            }
            if (((VmState[]) player.slots[20])[(byte) ActionHandler.getShortAt(2, player)].step != 0) {
                break;
            }
        }
        VmState cursor = ((VmState[]) player.slots[20])[(byte) ActionHandler.getShortAt(2, player)];
        if (cursor.state != 0) {
            if (getIntAt(9, player) == 2) {
                ((VmState) player.slots[11]).state = 1;
            } else {
                ((VmState) player.slots[11]).state = 0;
            }
            VmState gc3 = (VmState) player.slots[11];
            VmState camera = ((GameState) player.slots[12]).records;
            ActionHandler.playPhase(camera, 6, (byte) ActionHandler.getShortAt(2, player), ActionHandler.getIntAt(0, cursor), gc3);
        }
        player.step = 0;
        layoutPanel(((GameState) player.slots[12]).panel);
        VmState manager = ((GameState) player.slots[12]).panel;
        ActionHandler.setupPose(manager);
        ActionHandler.setSlotVisibility((byte) ActionHandler.getShortAt(2, player), manager);
        // Applies only to entries with state 0 when short 4 is neither 4 nor 6. A findBestSlot
        // result of 0 or less leaves the camera unmarked.
        if ((byte) ActionHandler.getShortAt(4, player) != 4 && (byte) ActionHandler.getShortAt(4, player) != 6 && cursor.state == 0) {
            VmState camera = ((GameState) player.slots[12]).records;
            int bestSlot = ActionHandler.findBestSlot(camera);
            if (bestSlot > 0) {
                Actions.setEnabled(true, camera);
                camera.limit = 1;
                steerToNode(bestSlot, camera);
            }
        }
        ActionHandler.refreshStatus(player);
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
            int skipCount = readInt(ctx);
            while (i < skipCount) {
                readShortValue(ctx);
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
            VmState view = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
            byte kind = ActionHandler.getSlot4Byte(view);
            // Kinds 36 and 34 arrange by the view's x index instead of int 1 of s.slots[12], and
            // with the first flag false.
            if (kind != 36 && kind != 34) {
                ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) s.slots[12]), true, true, s);
            } else {
                ActionHandler.arrangeSlots(getIndexX(view), false, true, s);
            }
        }
        int i = 0;
        while (i < 12) {
            if (((GameState[]) s.slots[11])[i] != null) {
                // Past the middle, the 12 objects move by minus short 21; otherwise by plus short
                // 21.
                if (ActionHandler.getShortAt(3, s) > ActionHandler.getShortAt(14, s) / 2) {
                    moveBy((short) -ActionHandler.getShortAt(21, s), (short) 0, ((GameState[]) s.slots[11])[i]);
                } else {
                    moveBy(ActionHandler.getShortAt(21, s), (short) 0, ((GameState[]) s.slots[11])[i]);
                }
            }
            i = i + 1;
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
        if (ActionHandler.hasActiveFlag(s)) {
            // Built once from the MG_PRODUCTS property split on commas. Later calls reuse slots[2]
            // and skip the filter below.
            if (((Buffer[]) s.slots[2]) == null) {
                Buffer products = new Buffer(ActionHandler.lookupAppProperty(stringToChars("MG_PRODUCTS")), 0);
                int productCount = 0;
                // When the property fails isValidName, the count stays 0 and slots[2] is not set
                // here.
                if (ActionHandler.isValidName(products)) {
                    Buffer separator = new Buffer(stringToChars(","), 0);
                    VmState vm = new VmState(products, separator);
                    productCount = countMatches(vm);
                    Buffer[] buffers = ActionHandler.wrapText(vm, productCount, s);
                    s.slots[2] = buffers;
                }
                if (ActionHandler.getIntAt(4, s) == 2) {
                    // keep only the products that can be bought
                    int length = productCount;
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
                            int keptIndex = dest;
                            dest = dest + 1;
                            list[keptIndex] = ((Buffer[]) s.slots[2])[i];
                        }
                        i = i + 1;
                    }
                    s.slots[2] = null;
                    s.slots[2] = list;
                    productCount = dest;
                }
                setIntAtZero(2, productCount, s);
                setIntAtZero(5, productCount, s);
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
                int ownedIndex = 0;
                while (ownedIndex < ActionHandler.getIntAt(3, s)) {
                    Buffer ownedName = ((Buffer[]) s.slots[3])[ownedIndex];
                    int j = 0;
                    while (j < ActionHandler.getIntAt(2, s)) {
                        Buffer productName = ((Buffer[]) s.slots[2])[j];
                        if (ActionHandler.sameString(productName, ownedName)) {
                            matched = true;
                            break;
                        }
                        j = j + 1;
                    }
                    if (matched) {
                        break;
                    }
                    ownedIndex = ownedIndex + 1;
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
        int candidateIndex = 0;
        int i = 0;
        while (i < type) {
            ((VmState[]) s.slots[20])[i] = null;
            ((VmState[]) s.slots[20])[i] = new VmState(94);
            // Entry 0 keeps what slots[27] already holds. Sources 1 and 2 allow 7 values, source 0
            // allows 8, and other sources allow 12. More entries after the first than that would
            // run candidateIndex past the array.
            if (source != 3 && i > 0 && (byte) ActionHandler.getShortAt(5, s) != 2) {
                // take the next shuffled candidate within the allowed range
                while (candidates[candidateIndex] < left || right < candidates[candidateIndex]) {
                    candidateIndex = candidateIndex + 1;
                }
                ((int[]) s.slots[27])[i] = candidates[candidateIndex];
                candidateIndex = candidateIndex + 1;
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
            VmState entry = ((VmState[]) s.slots[20])[i];
            int remote;
            if (i > lastLocal) {
                remote = 1;
            } else {
                remote = 0;
            }
            int value = ((int[]) s.slots[27])[i];
            entry.state = (short) remote;
            setIntAtZero(0, value, entry);
            if (i > lastLocal || !hasLimit(s)) {
                ((boolean[]) s.slots[4])[i] = true;
            }
            i = i + 1;
        }
        i = 0;
        while (i < 2) {
            if (!hasLimit(s)) {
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
    private static void moveFocus(int move, boolean enabled, GameState go) {
        if (go.mode != 12) {
            int index = -1;
            short[] offset = new short[2];
            GameState[] children = go.children;
            int i = 0;
            if (move == 1) {
                i = 0;
                while (i < go.round) {
                    computeOffset(offset, children[i], true, go.source);
                    short vertical = offset[1];
                    // A child qualifies when it is ready and its offset ahead is positive
                    // (forward) or negative (backward). The vertical offset is used when
                    // go.enabled is set, the horizontal one otherwise.
                    if ((!go.finished || vertical <= 0) && (go.finished || offset[0] <= 0) || !children[i].enabled) {
                        i = i + 1;
                        continue;
                    }
                    index = i;
                    break;
                }
            } else {
                i = go.round - 1;
                while (i >= 0) {
                    computeOffset(offset, children[i], false, go.source);
                    short vertical = offset[1];
                    if ((!go.finished || vertical >= 0) && (go.finished || offset[0] >= 0) || !children[i].enabled) {
                        i = i - 1;
                        continue;
                    }
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                GameState child = children[index];
                // Children in the kind 8 chain scroll go.left by move times breakLines of the
                // child's holder.
                if (child instanceof GameState && isInChain(child.mode, (byte) 8)) {
                    ActionHandler.moveBy((short) 0, (short) (move * (short) ActionHandler.getHeadByte(children[index].setup)), go.source);
                } else {
                    GameState source = go.source;
                    GameState selected = children[index];
                    boolean forward = move == 1;
                    updateFromShorts(selected, forward, source);
                }
                updateLayout(go);
                ActionHandler.processEvent(go, -111, 0, go);
            }
            return;
        }
        int sel = go.stage;
        int next = sel;
        int n = go.round;
        // Bit 2 of phase wraps at the ends. Bit 1 keeps stepping past children whose hidden flag
        // is false.
        boolean cycle = (go.state & 2) != 0;
        boolean skipFlag = (go.state & 1) != 0;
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
                if (skipFlag && !go.children[next].locked) {
                    next = go.stage;
                }
                break;
            }
        } while (skipFlag && !go.children[next].locked);
        // When enabled, score is first reset to index and switchChild makes the change. Otherwise
        // only score changes.
        if (enabled) {
            if (go.timer != go.stage) {
                go.stage = go.timer;
            }
            switchChild(next, true, true, false, go);
        } else {
            go.stage = next;
        }
    }

    /**
     * Flood-fills from the ids linked in origin. It marks each reachable id whose group in
     * state.slots[31] equals that of origin's int 1, once each, via setMarkFlag with mark. Returns
     * whether goalId was met.
     */
    public static boolean markConnectedIds(int goalId, boolean mark, VmState origin) {
        VmState state = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        int i = 0;
        int originId = ActionHandler.getIntAt(1, origin);
        int group = ((int[]) state.slots[31])[originId];
        // Holds the visited ids; more than 42 distinct ids would run past it.
        int[] visited = new int[42];
        int visitedCount = 0;
        boolean goalMet = false;
        while (i < ActionHandler.getIntAt(0, origin)) {
            int visitedBefore = 0;
            int linkedId = ((int[]) origin.slots[7])[i];
            if (getSlotAt(linkedId, (VmState) origin.slots[1]) != null && ((int[]) state.slots[31])[linkedId] == group) {
                if (linkedId == goalId) {
                    goalMet = true;
                }
                for (int j = 0; j < visitedCount && visitedBefore == 0; j++) {
                    if (visited[j] == linkedId) {
                        visitedBefore = 1;
                    } else {
                        visitedBefore = 0;
                    }
                }
                if (visitedBefore == 0) {
                    int queueIndex = visitedCount;
                    visited[visitedCount++] = linkedId;
                    ActionHandler.setMarkFlag(mark, true, getSlotAt(linkedId, (VmState) origin.slots[1]));
                    // walk the links of every newly marked entry of the same group
                    while (queueIndex < visitedCount) {
                        // visited works as a queue: queueIndex reads what visitedCount appends, so the walk ends
                        // when no new id is added.
                        VmState container = getSlotAt(visited[queueIndex++], (VmState) origin.slots[1]);
                        int linkIndex = 0;
                        while (linkIndex < ActionHandler.getIntAt(0, container)) {
                            int nextId = ((int[]) container.slots[7])[linkIndex];
                            if (getSlotAt(nextId, (VmState) origin.slots[1]) != null) {
                                // goalId counts as met once it is linked from a marked id, even when
                                // its group differs.
                                if (nextId == goalId) {
                                    goalMet = true;
                                }
                                if (((int[]) state.slots[31])[nextId] == group) {
                                    int alreadyVisited = 0;
                                    for (int j = 0; j < visitedCount && alreadyVisited == 0; j++) {
                                        if (visited[j] == nextId) {
                                            alreadyVisited = 1;
                                        } else {
                                            alreadyVisited = 0;
                                        }
                                    }
                                    if (alreadyVisited == 0) {
                                        visited[visitedCount++] = nextId;
                                        ActionHandler.setMarkFlag(mark, true, getSlotAt(nextId, (VmState) origin.slots[1]));
                                    }
                                }
                            }
                            linkIndex = linkIndex + 1;
                        }
                    }
                }
            }
            i = i + 1;
        }
        return goalMet;
    }

    /**
     * Returns true when the event is consumed.
     */
    public static boolean handleKeyEvent(GameState go, int type, int key, GameState child) {
        if (type == -114) {
            Actions.updateLayout(child);
            return true;
        }
        // Type -128 sets the flags of group and right from key != 0 but never consumes the event.
        if (type == -128) {
            if (child.previous != null) {
                boolean pressed = key != 0;
                ActionHandler.setObjectFlags(pressed, false, child.previous);
                ActionHandler.setObjectFlags(pressed, false, child.target);
            }
            return false;
        }
        if (type == -125) {
            int handleFlags = 0;
            // Dispatched for key 0 or 3 only when group or right lies under go.
            if (child.previous != null && isAncestor(go, child.previous)) {
                handleFlags = 1;
            }
            int rightFlags = 0;
            if (child.target != null && isAncestor(go, child.target)) {
                rightFlags = 1;
            }
            if ((key == 0 || 3 == key) && (handleFlags != 0 || rightFlags != 0)) {
                ActionHandler.processEvent(child, -111, 1, child);
            }
        } else if (type == -121 || type == -120 || type == -119) {
            int select = 0;
            // Enabled children move with keys 1 and 2, others with keys 3 and 4. -1 means
            // backward, 1 forward.
            if (child.finished) {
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
                if (child.round <= 0) {
                    return true;
                }
                if (child.previous != null) {
                    // Forward enables group, backward enables right. Type -121 passes false.
                    GameState slave = select == 1 ? child.previous : child.target;
                    boolean enable = type != -121;
                    setEnabledFlag(enable, slave);
                } else if (type == -121) {
                    ActionHandler.processEvent(child, -111, 1, child);
                }
                if (type == -119) {
                    if (child.mode != 12) {
                        moveFocus(select, true, child);
                    } else {
                        moveFocus(select, true, child);
                    }
                }
                return true;
            }
            // With no direction, kind 12 selects the child whose phase equals key. When bit 1 is
            // set, only hidden children qualify.
            if (child.mode == 12) {
                boolean wrap = (child.state & 1) != 0;
                int childIndex = 0;
                while (childIndex < child.round) {
                    GameState obj = child.children[childIndex];
                    if (!obj.locked && wrap || key != obj.state) {
                        childIndex = childIndex + 1;
                        continue;
                    }
                    switchChild(childIndex, true, true, true, child);
                    boolean enable = type != -121;
                    setEnabledFlag(enable, obj);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the key is consumed here. Keys 114 and 115 toggle a flag and still return
     * false. keyCode indexes go.coords, so it must lie within that array; setupGame makes it 125
     * entries long.
     */
    public static boolean processKey(int keyCode, boolean keyUp, GameState go) {
        if (keyCode == 0) {
            return false;
        } else if (keyCode == 24) {
            if (!keyUp) {
                VmState sysEntity = (VmState) ActionHandler.activeUnit.slots[4];
                // Each press moves the volume by 51 from the current maxLimit, in either
                // direction.
                ActionHandler.setVolumeLevel((short) (sysEntity.maxLimit + 51), sysEntity);
            }

            return true;
        } else if (keyCode == 25) {
            if (!keyUp) {
                VmState sysEntity = (VmState) ActionHandler.activeUnit.slots[4];
                ActionHandler.setVolumeLevel((short) (sysEntity.maxLimit - 51), sysEntity);
            }

            return true;
        } else {
            switch (keyCode) {
                case 114:
                    if (!keyUp) {
                        go.dirty = !go.dirty;
                    }

                    return false;
                case 115:
                    if (!keyUp) {
                        go.finished = !go.finished;
                    }

                    return false;
                default: {
                    int mappedKey = keyCode;
                    // A zero entry in coords means the key is not remapped, so the raw keyCode is
                    // sent.
                    if (go.modifiers[keyCode] != 0) {
                        mappedKey = go.modifiers[keyCode];
                    }

                    // go.score holds the one key currently held down; 0 means none.
                    int currentKey = go.stage;
                    GameState mainObj = go.below;
                    if (keyUp) {
                        // Only releasing the held key sends -121. Releasing any other key matters
                        // only while paused, and then it releases the held key.
                        if (currentKey == keyCode) {
                            go.stage = 0;
                            ActionHandler.processEvent(mainObj, -121, mappedKey, mainObj);
                        } else if (go.paused) {
                            processKey(currentKey, true, go);
                        }
                    } else if (currentKey != 0) {
                        processKey(currentKey, true, go);
                        if (!go.paused) {
                            processKey(keyCode, false, go);
                        }
                    } else {
                        go.stage = keyCode;
                        go.timer = Integer.MAX_VALUE;
                        ActionHandler.processEvent(mainObj, -120, mappedKey, mainObj);
                        // -119 is sent only if go.origin still refers to the object captured
                        // before -120 was sent.
                        if (go.below == mainObj) {
                            ActionHandler.processEvent(mainObj, -119, mappedKey, mainObj);
                        }
                    }

                    return true;
                }
            }
        }
    }

    public static void refreshSlots(VmState st) {
        VmState panelState = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        int rowA = ((int[]) panelState.slots[26])[0];
        int rowB = ((int[]) panelState.slots[26])[1];

        // Six columns. The rowA column hides item 14+i and the rowB column hides item 8+i. In
        // those two columns the other item is left as it is. Every other column shows both items.
        for (int i = 0; i < 6; i++) {
            if (rowA == i) {
                setActive(false, (GameState) getItemAt(14 + i, (VmState) st.slots[5]));
            } else if (rowB == i) {
                setActive(false, (GameState) getItemAt(8 + i, (VmState) st.slots[5]));
            } else {
                setActive(true, (GameState) getItemAt(8 + i, (VmState) st.slots[5]));
                setActive(true, (GameState) getItemAt(14 + i, (VmState) st.slots[5]));
            }
        }

    }

    /**
     * A nonzero slotVal removes its first match. Zero removes the first nonzero entry, but passes
     * over a 4 unless it is the last counted entry. The loop scans only the first count entries,
     * so it relies on each row keeping its nonzero values first.
     */
    public static void removeSlot(short slotVal, VmState st) {
        byte row = (byte) ActionHandler.getShortAt(2, st);
        int count = ((int[]) st.slots[22])[row];

        for (int i = 0; i < count; i++) {
            if (slotVal != 0) {
                if (((int[][]) st.slots[36])[row][i] == slotVal) {
                    ((int[][]) st.slots[36])[row][i] = 0;
                    ((int[]) st.slots[22])[row]--;
                    break;
                }
            } else if ((((int[][]) st.slots[36])[row][i] != 4 || count - (i + 1) <= 0) && ((int[][]) st.slots[36])[row][i] != 0) {
                ((int[][]) st.slots[36])[row][i] = 0;
                ((int[]) st.slots[22])[row]--;
                break;
            }
        }

        short[] slots = new short[9];

        for (int i = 0; i < 9; i++) {
            slots[i] = (short) ((int[][]) st.slots[36])[row][i];
        }

        // bubble sort, descending
        int sorted = 1;
        // Sorting descending pushes the cleared 0 to the end, which keeps the row packed for the
        // next scan.
        while (sorted == 1) {
            sorted = 0;
            for (int j = 0; j < 8; j++) {
                if (slots[j + 1] > slots[j]) {
                    short temp = slots[j + 1];
                    slots[j + 1] = slots[j];
                    slots[j] = temp;
                    sorted = 1;
                }
            }
        }

        for (int j = 0; j < 9; j++) {
            ((int[][]) st.slots[36])[row][j] = slots[j];
        }

    }

    public static void initTables(VmState lstate) {
        if ((VmState) lstate.slots[1] == null) {
            // Built only once. Later calls keep the existing tables.
            lstate.slots[1] = new VmState((Buffer) lstate.slots[2], 71);
            VmState reader = new VmState(105);
            reader.slots[2] = (VmState) lstate.slots[1];
            // The first int is read and discarded.
            Actions.readInt(reader);
            Actions.setIntAtZero(0, 0, lstate);
            Actions.setIntAtZero(0, Actions.readInt(reader), lstate);
            short count = Actions.readShortValue(reader);
            // One spare entry. The last element stays 0 because the loop fills only count of them.
            lstate.slots[3] = new int[count + 1];

            for (int i = 0; i < count; i++) {
                int nextInt = Actions.readInt(reader);
                ((int[]) lstate.slots[3])[i] = nextInt;
            }
        }

    }

    public static void flushPending(VmState receiver) {
        propagateChildren(receiver);
        if ((VmState) receiver.slots[8] != null) {
            setVisible(false, (VmState) receiver.slots[8]);
        }

        if (receiver.state != 0) {
            VmState tempSprite = ActionHandler.createSprite(98307);
            GameState msg = (GameState) getItemAt(1, (VmState) tempSprite.slots[1]);
            ActionHandler.addToList((GameState) receiver.slots[2], ActionHandler.getPlayerSprite().sibling);
            ActionHandler.addToList(msg, ActionHandler.getPlayerSprite().sibling);
            msg.ready = true;
            msg.stage = 0;

            for (int i = 0; i < ((GameState) receiver.slots[9]).round; i++) {
                ActionHandler.setSelected2(false, ((GameState) receiver.slots[9]).children[i]);
            }

            setIntAtZero(5, 0, receiver);
            ActionHandler.resolveTurn(tempSprite);
        }

    }

    public static int measureText(Buffer input, int offset, int length, boolean logicalReset, Slot font) {
        if (length == 0) {
            return 0;
        } else {
            VmState glyphData = font.headRegion;
            Animation glyphFrames = font.frame;
            int resolvedLen = length;
            int textWidth = 0;
            int firstChar = 1;
            if (length < 0) {
                // A negative length means measure up to the zero terminator.
                resolvedLen = lengthOfZeroTerminated(input.shorts) - offset;
            }

            if (resolvedLen > 0) {
                // trim trailing terminators, line breaks and unknown glyphs
                do {
                    // 0xFFFF from binarySearchId marks a glyph missing from the font. Such glyphs,
                    // 255 and line breaks at the end add no width.
                    if (input.shorts[offset + resolvedLen - 1] != 255 && input.shorts[offset + resolvedLen - 1] != 10 && ActionHandler.binarySearchId(input.shorts[offset + resolvedLen - 1], glyphData) != '\uffff') {
                        break;
                    }
                } while (--resolvedLen > 0);

                while (resolvedLen-- > 0) {
                    // The first glyph and the last one get their own flags. With three glyphs,
                    // resolvedLen runs 2, 1, 0, so only the third sees resolvedLen <= 0.
                    textWidth += lookupFrameValue(glyphFrames, input.shorts[offset++], firstChar != 0, resolvedLen <= 0, logicalReset, glyphData);
                    firstChar = 0;
                }
            }

            return textWidth;
        }
    }

    public static void layoutPanel(VmState st) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        VmState tree = getLinkedChild(player);
        GameState textObj = (GameState) getItemAt(214, tree);
        int count = ActionHandler.getIntValue(player);
        setFrameData(new Buffer(count, 0), textObj);
        GameState container = (GameState) getItemAt(213, tree);
        byte row = Actions.getByteAtTwo(player);
        ActionHandler.setTile((Tile) getItemAt(201 + ((int[]) player.slots[26])[row], tree), container);
        GameState canvas = (GameState) getItemAt(12, getChildAt(player));
        // The canvas is selected only when the count is positive.
        if (count > 0) {
            ActionHandler.setSelected2(true, canvas);
        } else {
            ActionHandler.setSelected2(false, canvas);
        }

    }

    public static void setOffset(short dx, short dy, boolean opt, VmState lstate) {
        if (dx == 0 && dy == 0) {
            return;
        }
        // opt moves only slot 3. Otherwise slots 4 and 5 move and slot 6 is re-centred on slot 5.
        // For example, health 10 with speeds 40 and 20 places slot 6 at 10 + (40 - 20) / 2 = 20.
        if (opt) {
            moveBy(dx, dy, (GameState) lstate.slots[3]);
        } else {
            moveBy(dx, dy, (GameState) lstate.slots[4]);
            moveBy(dx, dy, (GameState) lstate.slots[5]);
            setPosition(((GameState) lstate.slots[5]).posX, (short) (((GameState) lstate.slots[5]).posY + (((GameState) lstate.slots[5]).cost - ((GameState) lstate.slots[6]).cost) / 2), (GameState) lstate.slots[6]);
        }
    }

    private static void readData(VmState stream, Buffer buffer) {
        if (buffer.kind != 0) {
            buffer.count = Actions.readInt(stream);
            int count = buffer.count;
            byte[] data = new byte[count * 4];
            Actions.readFully(data, 0, count * 4, (VmState) stream.slots[2]);
            int[] values = new int[count];
            int index = 0;

            // big-endian ints
            for (int byteIndex = 0; byteIndex < count << 2; byteIndex += 4) {
                // Each lower byte is masked to drop its sign extension. The top byte needs no mask
                // because the shift by 24 pushes its extension out. The bytes 00 00 01 02 give
                // 258.
                values[index++] = data[byteIndex] << 24 | (data[byteIndex + 1] & 255) << 16 | (data[byteIndex + 2] & 255) << 8 | data[byteIndex + 3] & 255;
            }

            buffer.values = values;
        } else {
            short count = Actions.readShortValue(stream);
            buffer.shorts = null;
            buffer.shorts = ActionHandler.readShorts(count, stream);
        }

    }

    public static int readInt(VmState stream) {
        // flags 34 reads from a byte array at position field 1. Flags 71 reads from chunked
        // resources through a 4-byte scratch array. Flags 105 forwards to slots[2]. Anything else
        // combines two big-endian shorts.
        switch (stream.flags) {
            case 34:
                byte[] data = (byte[]) stream.slots[1];
                int pos = ActionHandler.getIntAt(1, stream);
                int value = data[pos] << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
                Actions.setIntAtZero(1, ActionHandler.getIntAt(1, stream) + 4, stream);
                return value;
            case 71:
                byte[] bytes = (byte[]) stream.slots[1];
                Actions.readFully(bytes, 0, 4, stream);
                return bytes[0] << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
            case 105:
                return Actions.readInt((VmState) stream.slots[2]);
            default:
                int combined = ActionHandler.readShort(stream) << 16;
                // The mask keeps a negative low half from wiping out the high half.
                combined |= ActionHandler.readShort(stream) & '\uffff';
                return combined;
        }
    }

    public static void removeChild(GameState obj, int index) {
        ActionHandler.setSelected2(false, obj.children[index]);
        int oldCount = obj.round;
        short dist = obj.children[index].cost;

        // Children after the removed one shift down by one. Each is placed at i * dist, using the
        // removed child's speed as the spacing. The last array slot keeps its old reference; only
        // counter shrinks.
        for (int i = index; i < oldCount - 1; i++) {
            obj.children[i] = obj.children[i + 1];
            setPosition((short) 0, (short) (i * dist), obj.children[i]);
        }

        obj.round = oldCount - 1;
        ActionHandler.refreshLayer(obj);
        updateLayout(obj);
    }

    public static void releaseResources(VmState ss) {
        if ((GameState) ss.slots[2] != null) {
            ActionHandler.removeChild((GameState) ss.slots[2], ActionHandler.getPlayerSprite().sibling);
        }

        ((VmState) ss.slots[7]).slots[0] = null;
        ((VmState) ss.slots[6]).slots[0] = null;
        if ((GameState) ss.slots[3] != null) {
            setParent((GameState) null, (GameState) ss.slots[3]);
            ss.slots[3] = null;
        }

        if ((VmState) ss.slots[5] != null) {
            ActionHandler.resolveTurn((VmState) ss.slots[4]);
            ss.slots[4] = null;
            ss.slots[5] = null;
        }

    }

    private static int countMatches(VmState vmstate) {
        int count = 0;
        boolean isInside = false;
        int textLength = lengthOfZeroTerminated(((Buffer) vmstate.slots[2]).shorts);
        int patternLength = lengthOfZeroTerminated(((Buffer) vmstate.slots[1]).shorts);
        Buffer text = (Buffer) vmstate.slots[2];

        // Scanning starts one past field 0. A match skips patternLength - 1 further positions, so
        // overlapping matches are not counted. A run of back-to-back matches counts once unless
        // state is nonzero. Reaching the terminator outside a match adds one and stops.
        for (int i = 1; i < textLength + 1; i++) {
            if (text.shorts[ActionHandler.getIntAt(0, vmstate) + i] == 0 && !isInside) {
                ++count;
                break;
            }

            if (ActionHandler.matchesAt(text.shorts, ActionHandler.getIntAt(0, vmstate) + i, patternLength, vmstate)) {
                if (!isInside || vmstate.state != 0) {
                    ++count;
                }

                isInside = true;
                i += patternLength - 1;
            } else {
                isInside = false;
            }
        }

        return count;
    }

    public static void setupGame(GameState root) {
        root.enabled = true;
        root.phase = -1;
        // 125 remap entries, indexed by key code in processKey. All start at 0, meaning no remap.
        root.modifiers = new short[125];
        root.dirty = true;
        root.stage = 0;
        // Objects start paused, with no held key (score 0) and themselves as origin.
        root.paused = true;
        root.state = 0;
        root.enabled = true;
        root.counters = new short[2];
        root.sibling = new GameState(17);
        ActionHandler.activeUnit.slots[3] = root;
        root.below = root;
        short[] camRegion = ActionHandler.cameraState.bounds;
        setBounds(camRegion[0], camRegion[1], camRegion[2], camRegion[3], root);
        VmState sysEntity = ActionHandler.activeUnit;
        if ((VmState) sysEntity.slots[2] == null) {
            VmState tmpEntity = new VmState(21);
            sysEntity.slots[2] = tmpEntity;
        }

    }

    public static void insertChild(GameState parent, GameState child, int index) {
        ActionHandler.setSelected2(true, child);
        // counter is incremented before the shift, so children must have room for one more entry.
        int originalCount = parent.round++;
        short dist = child.cost;

        for (int i = originalCount; i > index; i--) {
            parent.children[i] = parent.children[i - 1];
            setPosition((short) 0, (short) (i * dist), parent.children[i]);
        }

        parent.children[index] = child;
        setPosition((short) 0, (short) (index * dist), child);
        ActionHandler.refreshLayer(parent);
        updateLayout(parent);
    }

    public static void updateRefCount(int index, VmState vstate) {
        // slots[31] maps an index to its row, with -1 meaning unassigned. slots[30] counts the
        // entries per row. When a row's count drops to 0, field 21 is set to that row and its step
        // is reset. This also happens when an index is reassigned to the same row it was the only
        // entry of.
        if (((int[]) vstate.slots[31])[index] == -1) {
            ((int[]) vstate.slots[30])[(byte) ActionHandler.getShortAt(2, vstate)]++;
        } else {
            int i = ((int[]) vstate.slots[31])[index];
            if (--((int[]) vstate.slots[30])[i] == 0) {
                setIntAt(21, i, vstate);
                ((VmState[]) vstate.slots[20])[i].step = 0;
            }

            ((int[]) vstate.slots[30])[(byte) ActionHandler.getShortAt(2, vstate)]++;
        }

        ((int[]) vstate.slots[31])[index] = (byte) ActionHandler.getShortAt(2, vstate);
    }

    public static void seekStream(int offset, VmState st) {
        // Plain streams only store the new position in field 1.
        if (st.flags != 71) {
            setIntAtZero(1, offset, st);
        } else {
            int count = computeSize(st);
            int chunkSize = ActionHandler.getIntAt(3, st);
            int newIndex;
            int remainder;
            // Offsets past the end clamp to the end of the last chunk. With count 1000 and
            // chunkSize 256, offset 2000 gives chunk 3 at 232. Offset 600 gives chunk 2 at 88.
            if (offset >= count) {
                newIndex = (count - 1) / chunkSize;
                remainder = count - newIndex * chunkSize;
            } else {
                newIndex = offset / chunkSize;
                remainder = offset % chunkSize;
            }

            // stay in the open chunk when the target lies ahead of the current position
            if (newIndex == ActionHandler.getIntAt(0, st) && remainder >= ActionHandler.getIntAt(2, st)) {
                remainder -= ActionHandler.getIntAt(2, st);
            } else {
                setIntAtZero(0, newIndex, st);
                closeStream(st);
                ActionHandler.openResource(ActionHandler.getIntAt(0, st), st);
            }

            int skipped = 0;

            try {
                // skip may return fewer bytes than asked. The loop stops at the target or when
                // skip returns 0. Field 2 then advances only by what was actually skipped.
                for (int i = -1; skipped < remainder && i != 0; skipped += i) {
                    i = (int) ((InputStream) st.slots[3]).skip((long) (remainder - skipped));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            setIntAtZero(2, ActionHandler.getIntAt(2, st) + skipped, st);
        }

    }

    public static boolean checkKeyAccepted(int keycode, VmState stream) {
        boolean acceptIt;
        // Field 4 holds the captured key. Once it is set, every key is accepted.
        if (ActionHandler.getIntAt(4, stream) == 0) {
            boolean capturable;
            switch (stream.flags) {
                case 3:
                case 30:
                case 91:
                case 99:
                    capturable = ActionHandler.isGameKey(keycode);
                    break;
                case 81:
                    // flags 81 accepts only a fixed set of keys. -93 counts only while slots[9]
                    // has score 0.
                    capturable =
                            keycode == -93 && ((GameState) stream.slots[9]).stage == 0 || keycode == -11 || keycode == -12 || keycode == -15 || keycode == -14;
                    break;
                default:
                    capturable = ActionHandler.isGameKey(keycode);
            }

            if (capturable) {
                setIntAtZero(4, keycode, stream);
                if (!ActionHandler.isInList((GameState) stream.slots[2])) {
                    ActionHandler.addToList((GameState) stream.slots[2], ActionHandler.getPlayerSprite().sibling);
                }

                acceptIt = true;
            } else {
                acceptIt = isKeyPressed(keycode);
            }
        } else {
            acceptIt = true;
        }

        return acceptIt;
    }

    public static void addSlot(short value, VmState from) {
        byte row = (byte) ActionHandler.getShortAt(2, from);
        short[] slots = new short[9];

        for (int i = 0; i < 9; i++) {
            slots[i] = (short) ((int[][]) from.slots[36])[row][i];
        }

        // count is also the index of the first free entry, because the row is sorted with zeros
        // last. A full row of 9 therefore has nowhere to put the value.
        slots[((int[]) from.slots[22])[row]] = value;

        // bubble sort, descending
        int sorted = 1;
        while (sorted == 1) {
            sorted = 0;
            for (int i = 0; i < 8; i++) {
                if (slots[i + 1] > slots[i]) {
                    short temp = slots[i + 1];
                    slots[i + 1] = slots[i];
                    slots[i] = temp;
                    sorted = 1;
                }
            }
        }

        ((int[]) from.slots[22])[row]++;
        // The row's flag in slots[9] is set once it holds 5 or more entries.
        if (((int[]) from.slots[22])[row] >= 5) {
            ((boolean[]) from.slots[9])[row] = true;
        }

        for (int i = 0; i < 9; i++) {
            ((int[][]) from.slots[36])[row][i] = slots[i];
        }

    }

    public static void disposeState(VmState st) {
        if ((GameState) st.slots[9] != null) {
            // The score is saved with negatives clamped to 0 before the object is dropped.
            setIntAtZero(7, ((GameState) st.slots[9]).stage > 0 ? ((GameState) st.slots[9]).stage : 0, st);
            st.slots[9] = null;
        }

        if (st.state != 0) {
            VmState tempSprite = ActionHandler.createSprite(98307);
            GameState barObj = (GameState) getItemAt(1, (VmState) tempSprite.slots[1]);
            ActionHandler.removeChild(barObj, ActionHandler.getPlayerSprite().sibling);
            ActionHandler.resolveTurn(tempSprite);
        }

        ActionHandler.disposeResources(st);
    }

    public static void initObjects(VmState ls) {
        VmState inner = (VmState) ls.slots[5];
        // The cursor is reset so the three objects below are read in order. The order decides
        // which slot each one lands in.
        setIntAtZero(1, 0, inner);
        GameState first = (GameState) getItemAt(-1, inner);
        ls.slots[3] = first;
        GameState second = (GameState) getItemAt(-1, inner);
        ((VmState) ls.slots[7]).slots[0] = second;
        GameState third = (GameState) getItemAt(-1, inner);
        ((VmState) ls.slots[6]).slots[0] = third;
    }

    public static void setupLevel(VmState lstate) {
        // Field 7 takes the target for the new level and field 17 the target for the next level.
        // Levels 1 to 5 use 4, 6, 8, 10 and 12. After that it is 15 + 5 * (level - 6), so level 6
        // gives 15 and level 7 gives 20.
        setIntAt(25, getIntAt(25, lstate) + 1, lstate);
        int target;
        switch (getIntAt(25, lstate)) {
            case 1:
                target = 4;
                break;
            case 2:
                target = 6;
                break;
            case 3:
                target = 8;
                break;
            case 4:
                target = 10;
                break;
            case 5:
                target = 12;
                break;
            default:
                target = 15 + (getIntAt(25, lstate) - 6) * 5;
        }

        setIntAt(7, target, lstate);
        switch (getIntAt(25, lstate) + 1) {
            case 1:
                setIntAt(17, 4, lstate);
                break;
            case 2:
                setIntAt(17, 6, lstate);
                break;
            case 3:
                setIntAt(17, 8, lstate);
                break;
            case 4:
                setIntAt(17, 10, lstate);
                break;
            case 5:
                setIntAt(17, 12, lstate);
                break;
            default:
                setIntAt(17, 15 + (getIntAt(25, lstate) + 1 - 6) * 5, lstate);
        }

        addToCounter(target, lstate);
    }

    // cache[0] holds the entry count, cache[6] the last hit, entries start at cache[7]
    public static int findIndex(int cpos, short[] cache) {
        // Sequential lookups are tried first: the last hit, then the entry after it. next == 0
        // means the last entry, whose upper bound is open. Entries must be ascending.
        if (cache[6] != -1) {
            short i = cache[6];
            short next;
            if (i < cache[0] - 1) {
                next = (short) (i + 1);
            } else {
                next = 0;
            }

            if (cache[7 + i] <= cpos && (next == 0 || cache[7 + next] > cpos)) {
                return i;
            }

            short afterNext;
            if (next < cache[0] - 1) {
                afterNext = (short) (next + 1);
            } else {
                afterNext = 0;
            }

            if (cache[7 + next] <= cpos && (afterNext == 0 || cache[7 + afterNext] > cpos)) {
                cache[6] = next;
                return next;
            }
        }

        // Binary search for the last entry not greater than cpos.
        int high = cache[0] - 1;
        int low = 0;
        int mid = cache[0] >> 1;

        while (high != low) {
            if (cache[7 + mid] < cpos) {
                low = mid;
                int step = high - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
            } else {
                if (cache[7 + mid] <= cpos) {
                    cache[6] = (short) mid;
                    return mid;
                }

                high = mid - 1;
                mid = high - (high - low >> 1);
            }
        }

        if (low == 0 && cache[7] > cpos) {
            cache[6] = -1;
            // When cpos lies before every entry, the search is retried once with cache[5]. It is
            // not retried when cache[5] is 0 or equal to cpos, which stops the recursion.
            return cache[5] != 0 && cache[5] != cpos ? findIndex(cache[5], cache) : -1;
        } else {
            cache[6] = (short) low;
            return low;
        }
    }

    public static void drawFrame(int frameId, Tile dest, short destX1, short destY1, short destX2, short destY2, boolean reverseX, boolean reverseY, boolean srcXBASIC, boolean srcYBASIC, Animation frame) {
        // eight shorts per frame entry
        frameId <<= 3;
        short[] vals = frame.frames;
        short drawX;
        if (reverseX) {
            // When mirrored, the offset is measured from the far edge. With extent 20, offset 3
            // and width 10, the result is destX1 + 7.
            drawX = (short) (destX1 + vals[frameId + 6] - vals[frameId + 4] - vals[frameId + 2]);
        } else {
            drawX = (short) (destX1 + vals[frameId + 4]);
        }

        short drawY;
        if (reverseY) {
            drawY = (short) (destY1 + vals[frameId + 7] - vals[frameId + 5] - vals[frameId + 3]);
        } else {
            drawY = (short) (destY1 + vals[frameId + 5]);
        }

        // The clipped blit is used when either BASIC flag is set.
        if (!srcXBASIC && !srcYBASIC) {
            ActionHandler.paintRect(frame.source, drawX, drawY, vals[frameId + 0], vals[frameId + 1], vals[frameId + 2], vals[frameId + 3], reverseX, reverseY, dest);
        } else {
            blitClipped(frame.source, vals[frameId + 6], vals[frameId + 7], (short) (drawX - destX1), (short) (drawY - destY1), vals[frameId + 0], vals[frameId + 1], vals[frameId + 2], vals[frameId + 3], destX1, destY1, destX2, destY2, dest);
        }

    }

    private static void readChildren(VmState stream, GameState node) {
        node.stage = Actions.readInt(stream);
        node.ready = ActionHandler.hasHandle(stream);
        node.timer = Actions.readInt(stream);
        Vector queue = node.queue;
        int count = Actions.readInt(stream);
        // Clearing before loading keeps earlier children from surviving a reload.
        queue.removeAllElements();
        queue.ensureCapacity(count);

        for (int i = 0; i < count; i++) {
            queue.addElement((GameState) Actions.readValue((byte) -1, true, false, stream));
        }

        node.finished = false;
    }

    public static void setVisible(boolean visible, VmState st) {
        if (st.flags != 26) {
            if ((GameState) st.slots[0] != null) {
                ActionHandler.setSelected2(visible, (GameState) st.slots[0]);
            }

        } else {
            // Type 26 attaches its panel to the player sprite instead of selecting it, and records
            // the visibility in state.
            GameState panel = (GameState) getItemAt(0, (VmState) ((VmState) st.slots[0]).slots[1]);
            if (visible) {
                setParent(ActionHandler.getPlayerSprite(), panel);
            } else {
                setParent((GameState) null, panel);
            }

            st.state = (short) (visible ? 1 : 0);
        }
    }

    // reads across chunk boundaries, opening the next chunk when the current one is used up
    private static int readFully(byte[] buffer, int offset, int length, VmState stream) {
        int remaining = length;
        int end = offset + length;

        do {
            int available = ActionHandler.getIntAt(4, stream) - ActionHandler.getIntAt(2, stream);
            // Field 2 is the position and field 4 the size of the open chunk. When the chunk is
            // used up, the next one by index in field 0 is opened and its full size is available.
            if (available <= 0) {
                closeStream(stream);
                setIntAtZero(0, ActionHandler.getIntAt(0, stream) + 1, stream);
                ActionHandler.openResource(ActionHandler.getIntAt(0, stream), stream);
                available = ActionHandler.getIntAt(4, stream);
            }

            int toRead = available < remaining ? available : remaining;

            try {
                int bytesRead = 0;

                do {
                    bytesRead += ((InputStream) stream.slots[3]).read(buffer, end - remaining + bytesRead, toRead - bytesRead);
                    if (bytesRead == toRead) {
                        break;
                    }
                } while (bytesRead >= 0);

                // This throw is reached after every complete read. The catch block is the only
                // place that advances field 2 and remaining, so success and failure are counted
                // the same way. The return value is always length.
                throw new IOException();
            } catch (Exception e) {
                setIntAtZero(2, ActionHandler.getIntAt(2, stream) + toRead, stream);
                remaining -= toRead;
            }
        } while (remaining > 0);

        return length;
    }

    private static void setActive(boolean activate, GameState obj) {
        // obj.hidden stores the last activate value. Nothing happens unless it changes.
        if (activate != obj.locked) {
            if (!activate) {
                if (obj.finished) {
                    obj.finished = false;
                    // An enabled object is disabled with event -125 before it is deactivated.
                    ActionHandler.processEvent(obj, -125, 3, obj);
                }

                ActionHandler.setObjectFlags(false, false, obj);
            }

            obj.locked = activate;
            ActionHandler.processEvent(obj, -126, activate ? 1 : 0, obj);
            if (!obj.locked && isAncestor(ActionHandler.getPlayerSprite().below, obj)) {
                ActionHandler.moveChildAfter(obj, ActionHandler.getPlayerSprite());
            }

        }
    }

    public static void applyToTree(boolean visible, GameState obj) {
        // These kinds are leaves. They get no recursion and no -122 event; only the player sprite
        // check is applied.
        if (obj.mode == 6 || obj.mode == 1 || obj.mode == 8 || obj.mode == 16 || obj.mode == 0) {
            if (!visible) {
                GameState player = ActionHandler.getPlayerSprite();
                if (player.below == obj)
                    ActionHandler.moveChildAfter(player, ActionHandler.getPlayerSprite());
            }
        } else {
            if (!visible) {
                GameState player = ActionHandler.getPlayerSprite();
                if (player.below == obj)
                    ActionHandler.moveChildAfter(player, ActionHandler.getPlayerSprite());
            }
            // Children are visited before the event is sent for this node, so the whole subtree is
            // updated first.
            for (GameState child = obj.child; child != null; child = child.next)
                applyToTree(visible, child);
            ActionHandler.processEvent((GameState)obj, -122, (visible ? 1 : 0), (GameState)obj);
        }
    }

    public static boolean anyFlagMismatch(VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        boolean result = false;
        byte selected = getByteAtTwo(player);
        // Every entry is checked with no early exit. The result is true if any present slot's flag
        // differs from the selected index.
        for (int i = 0; i < ActionHandler.getIntAt(0, state); i++)
            if (getSlotAt(((int[]) state.slots[7])[i], (VmState) state.slots[1]) != null
                && ((int[]) player.slots[31])[((int[]) state.slots[7])[i]] != selected)
                result = true;
        return result;
    }

    public static void resetState(VmState state) {
        if (state.state != 0) {
            VmState skills = (VmState) ActionHandler.getPlayerSprite().cards.slots[8];
            if (ActionHandler.getIntAt(0, skills) == 0)
                setIntAtZero(4, ActionHandler.resetSkills(ActionHandler.getIntAt(4, state), skills), state);
            state.state = 0;
        }
        setIntAtZero(0, 0, state);
        ActionHandler.removeChild((GameState) state.slots[1], ActionHandler.getPlayerSprite().sibling);
    }

    public static boolean connectMatching(VmState state) {
        boolean result = false;
        int tag = getIntAt(12, state);
        int wanted = getIntAt(14, state);
        VmState root = ((GameState) state.slots[12]).records;
        for (int i = 0; i < getIntAt(10, root); i++) {
            // The loop does not stop on a match, so the last matching entry decides slot 11.
            VmState entry = ((VmState[]) root.slots[2])[i];
            boolean found = containsValue(wanted, entry);
            if (found && allTracksOk(tag, entry)) {
                setIntAt(11, ActionHandler.getLengthField(entry), state);
                result = true;
            }
        }
        return result;
    }

    private static void stepTowardTarget(VmState state) {
        short direction = ((GameState[]) state.slots[11])[0].posX;
        // The position moves up by the step in slot 21 while below half of slot 14, and down
        // otherwise.
        if (ActionHandler.getShortAt(3, state) < ActionHandler.getShortAt(14, state) / 2) {
            ActionHandler.setShortAt(3, (short) (ActionHandler.getShortAt(3, state) + ActionHandler.getShortAt(21, state)), state);
            if (direction > 0) {
                resetPlayerState(true, state);
            }
        } else {
            ActionHandler.setShortAt(3, (short) (ActionHandler.getShortAt(3, state) - ActionHandler.getShortAt(21, state)), state);
            if (direction < 0) {
                resetPlayerState(true, state);
            }
        }
        setIntAt(0, 0, state);
    }

    public static void resetOnCode(VmState state) {
        switch (state.flags) {
            default: break;
            case 13: {
                state.state = 0;
                setIntAtZero(1, -1, state);
                ActionHandler.removeChild((GameState) state.slots[1], ActionHandler.getPlayerSprite().sibling);
                break;
            }
            case 95: {
                state.state = 0;
                break;
            }
            case 104: {
                state.state = 0;
                resetOnCode((VmState) ActionHandler.getPlayerSprite().cards.slots[9]);
                break;
            }
        }
    }

    /** Converts a point into coordinates relative to obj by walking up its anchor chain. */
    public static short[] toAbsolutePoint(short[] point, GameState obj) {
        int x = point[0];
        int y = point[1];
        // Each anchor contributes its posX minus its width, and its level minus its health.
        for (GameState parent = obj.parent; parent != null; parent = parent.parent) {
            x = x - parent.posX + parent.anchor;
            y = y - parent.posY + parent.flags;
        }
        return pair((short) (x - obj.posX), (short) (y - obj.posY));
    }

    private static void refreshSelection(VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        GameState label = (GameState) getItemAt(146, getLinkedChild(player));
        byte selected = getByteAtTwo(player);
        setFrameData(new Buffer(((int[]) player.slots[22])[selected], 0), label);
        ActionHandler.setSelected2(true, label);
    }

    public static boolean createPlayer(VmState state) {
        ActionHandler.acquireLock();
        try {
            // The try covers realize as well as creation, so a player that was created but failed
            // to realize is closed and its slot cleared. The return value is true only for a
            // realized player.
            state.slots[2] = Manager.createPlayer(new ByteArrayInputStream((byte[]) state.slots[0]), (String) state.slots[1]);
            ((Player) state.slots[2]).realize();
        } catch (Throwable e) {
            if ((Player) state.slots[2] != null)
                ((Player) state.slots[2]).close();
            state.slots[2] = null;
        }
        decrementCounter();
        return (Player) state.slots[2] != null;
    }

    public static void updateTracks(boolean refresh, boolean clear, VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        int i = 0;
        while (i < 42) {
            if (((int[]) player.slots[32])[i] == 1)
                ActionHandler.setMarkFlag(refresh, true, ((VmState[]) state.slots[14])[i]);
            if (clear)
                setArrayValue(i, -1, player);
            i++;
        }
    }

    public static void setFrameData(Buffer buf, GameState obj) {
        obj.record = buf;
        obj.stage = lengthOfZeroTerminated(obj.record.shorts);
        GameLogic.breakLines(obj);
        obj.anchor = 0 >= obj.flags && obj.flags > 0 ? (short) (obj.flags - 1) : 0;
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
    }

    public static void readNode(VmState state, GameState obj) {
        // The reads must follow the stream's order: bounds, position, level, handle, state, then a
        // child count and that many children.
        readBounds(state, obj);
        obj.anchor = readShortValue(state);
        obj.flags = readShortValue(state);
        obj.ready = ActionHandler.hasHandle(state);
        obj.phase = ActionHandler.readByte(state);
        short count = readShortValue(state);
        for (int k = 0; k < count; k++)
            setParent(obj, (GameState) readValue((byte) -58, true, false, state));
    }

    public static void applyBlend(boolean selected, VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        VmState active = getChildAt(player);
        getItemAt(3, active);
        GameState target = (GameState) getItemAt(5, active);
        byte mode = ActionHandler.getSlot4Byte(player);
        if (state.limit != 0 && mode != 21 && mode != 30 && mode != 31 && mode != 53 && mode != 54 && mode != 40
            && mode != 41 && mode != 10) {
            ActionHandler.setSelected2(true, target);
            return;
        }
        ActionHandler.setSelected2(selected, target);
    }

    public static void setLooping(boolean looping, VmState state) {
        ActionHandler.acquireLock();
        state.state = (short) (looping ? 1 : 0);
        if ((VmState) state.slots[0] != null && (Player) ((VmState) state.slots[0]).slots[2] != null)
            ((Player) ((VmState) state.slots[0]).slots[2]).setLoopCount(looping ? -1 : 1);
        decrementCounter();
    }

    public static void addToCounter(short delta, VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        int index = ActionHandler.getIntAt(1, state);
        int total = ((int[]) player.slots[33])[index] + delta;
        int target = ActionHandler.getIntAt(1, state);
        ((int[]) player.slots[33])[target] = total;
    }

    public static void setFrameIndex(int frame, GameState obj) {
        if (obj.layer != null) {
            // Each frame record is eight shorts, and the frame number wraps modulo the record
            // count. For example, 24 entries give 3 frames, and frame 7 maps to record 1, reading
            // offsets at 14 and 15. An effect with fewer than eight entries divides by zero.
            int index = frame % (obj.layer.frames.length >> 3);
            obj.stage = index;
            short offsetX = obj.layer.frames[(index << 3) + 6];
            short offsetY = obj.layer.frames[(obj.stage << 3) + 7];
            // The enabled and visible flags keep the current posY and speed instead of the frame's
            // offsets.
            if (obj.finished) {
                offsetX = obj.level;
            }
            if (obj.ready) {
                offsetY = obj.cost;
            }
            setOffset(offsetX, offsetY, obj);
        }
    }

    public static void playFrame(VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        int index = ActionHandler.getIntAt(1, state);
        setFrameData(new Buffer(((int[]) player.slots[33])[index], 0), (GameState) state.slots[6]);
    }

    public static void readBounds(VmState state, GameState obj) {
        obj.posX = readShortValue(state);
        obj.posY = readShortValue(state);
        obj.level = readShortValue(state);
        obj.cost = readShortValue(state);
        obj.enabled = (ActionHandler.readByte(state) & 1) != 0;
    }

    public static void applyRecursive(boolean visible, VmState state) {
        if (state.flags != 5) {
            ActionHandler.setSelected2(visible, (GameState) state.slots[6]);
            ActionHandler.setSelected2(visible, (GameState) state.slots[5]);
        } else {
            for (int i = 0; i < 42; i++)
                if (((VmState[]) state.slots[14])[i] != null)
                    applyRecursive(visible, ((VmState[]) state.slots[14])[i]);
        }
    }

    public static GameState resolveTarget(GameState obj) {
        switch (obj.mode) {
            default: break;
            case 9: {
                if (obj.locked && obj.below != null)
                    obj = obj.below;
                return obj;
            }
            case 12: {
                // A score of -1 means no child is selected. Otherwise the selected child is
                // resolved recursively.
                if (obj.stage != -1)
                    obj = resolveTarget(obj.children[obj.stage]);
                return obj;
            }
        }
        return obj;
    }

    public static void removeFirstChild(VmState state) {
        // Slot 2 is the head and slot 1 the tail of a list chained through each entry's slot 1.
        // Removing the only entry clears both ends. An empty list is left unchanged and its count
        // is not decremented.
        VmState first = (VmState) state.slots[2];
        if (first != null) {
            if (first == state.slots[1]) {
                state.slots[2] = null;
                state.slots[1] = null;
            } else {
                state.slots[2] = (VmState) first.slots[1];
                first.slots[1] = null;
            }
            setIntAtZero(0, ActionHandler.getIntAt(0, state) - 1, state);
        }
    }

    public static void setBounds(short x, short y, short width, short height, GameState obj) {
        // Redraw is flagged both before and after the update. This covers an object that is drawn
        // before the change as well as one that becomes drawn through updateSpriteState.
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
        obj.posX = x;
        obj.posY = y;
        obj.level = width;
        obj.cost = height;
        ActionHandler.updateSpriteState(obj);
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
    }

    /**
     * Big-endian either way. For example, 0x12345678 goes out as 0x1234 then 0x5678, or as bytes
     * 12 34 56 78. Flag 34 needs a scratch array of at least four bytes in slot 2.
     */
    public static void writeInt(int value, VmState state) {
        if (state.flags != 34) {
            writeShort((short) (value >> 16), state);
            writeShort((short) (value & 65535), state);
        } else {
            byte[] bytes = (byte[]) state.slots[2];
            bytes[0] = (byte) (255 & value >> 24);
            bytes[1] = (byte) (255 & value >> 16);
            bytes[2] = (byte) (255 & value >> 8);
            bytes[3] = (byte) (255 & value);
            ActionHandler.writeBytes(bytes, 4, state);
        }
    }

    private static void switchChild(int childIndex, boolean forward, boolean flag2, boolean useEvent, GameState obj) {
        int previous = obj.stage;
        obj.stage = childIndex;
        // The old child is cleared only when it was a valid index different from the new one. A
        // previous score of -1 skips this.
        if (previous >= 0 && previous != childIndex && previous < obj.round)
            ActionHandler.setObjectFlags(false, false, obj.children[previous]);
        GameState child = obj.children[childIndex];
        updateFromShorts(child, false, obj.source);
        setActive(true, flag2, useEvent, child);
        updateLayout(obj);
        if (forward)
            ActionHandler.moveChildAfter(child, ActionHandler.getPlayerSprite());
        // index ends up mirroring the newly chosen score.
        obj.timer = obj.stage;
    }

    private static int computeSize(VmState state) {
        switch (state.flags) {
            default: {
                return 4 + ActionHandler.getIntAt(0, state);
            }
            // Flag 67 is an 8-unit header plus the sizes of its children, computed recursively.
            // Flag 71 returns a stored size, and all others use 4 plus the value at int 0.
            case 67: {
                int size = 8;
                for (int k = 0; k < ActionHandler.getIntAt(0, state); k++)
                    size += computeSize(((VmState[]) state.slots[1])[k]);
                return size;
            }
            case 71: {
                return ActionHandler.getIntAt(1, state);
            }
        }
    }

    private static void moveOneStep(VmState state) {
        if (ActionHandler.getShortAt(3, state) < ActionHandler.getShortAt(14, state) / 2) {
            ActionHandler.setShortAt(3, (short) (ActionHandler.getShortAt(3, state) + ActionHandler.getShortAt(21, state)), state);
            // The direction taken, +1 or -1, is recorded in int slot 0.
            setIntAt(0, 1, state);
        } else {
            ActionHandler.setShortAt(3, (short) (ActionHandler.getShortAt(3, state) - ActionHandler.getShortAt(21, state)), state);
            setIntAt(0, -1, state);
        }
    }

    public static void setOffset(short width, short height, GameState obj) {
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
        obj.level = width;
        obj.cost = height;
        ActionHandler.updateSpriteState(obj);
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
    }

    public static void setPosition(short x, short y, GameState obj) {
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
        obj.posX = x;
        obj.posY = y;
        ActionHandler.updateSpriteState(obj);
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
    }

    public static void setRunning(boolean running, VmState state) {
        VmState cached = ActionHandler.getAuxState();
        // Only a change of state has an effect. Stopping also rewinds the cached player.
        if (cached.state != (running ? 1 : 0)) {
            cached.state = (short) (running ? 1 : 0);
            if (!running)
                ActionHandler.rewindPlayer(cached);
        }
    }

    public static void propagateToChild(GameState obj, VmState state) {
        if (state.flags != 73) {
            if ((GameState) state.slots[2] != null)
                setParent(obj, (GameState) state.slots[2]);
        } else if ((GameState) state.slots[0] != null) {
            setParent(obj, (GameState) state.slots[0]);
        }
    }

    private static void propagateChildren(VmState state) {
        if ((GameState) state.slots[3] != null)
            setParent((GameState) state.slots[2], (GameState) state.slots[3]);
        if ((VmState) state.slots[8] != null)
            propagateToChild((GameState) state.slots[3], (VmState) state.slots[8]);
    }

    private static void unlinkChild(GameState obj, GameState parent) {
        GameState following = obj.next;
        GameState before = null;
        // The list is singly linked through previous, with target as head and next as tail.
        // Finding the predecessor means walking from the head.
        for (GameState k = parent.child; k != null && obj != k; k = k.next)
            before = k;
        GameState last = before;
        // Removing the tail moves the tail back to the predecessor.
        if (following == null)
            parent.backup = before;
        if (last != null)
            last.next = following;
        else
            parent.child = following;
        obj.next = null;
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
    }

    public static void setTrack(int value, VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        byte mode = ActionHandler.getSlot4Byte(player);
        if (ActionHandler.getShortAt(0, state) != 0 && mode != 6 && mode != 4 && mode != 12 && mode != 36)
            return;
        setIntAt(6, value, player);
        applyMove(value, state);
    }

    public static Buffer appendPath(short[] array, Buffer buf) {
        // Appending a buffer's own array to itself returns the buffer untouched.
        if (buf.shorts == array)
            return buf;
        int used = lengthOfZeroTerminated(buf.shorts);
        int added = lengthOfZeroTerminated(array);
        if (used + added + 1 > lengthOf(buf)) {
            short[] old = buf.shorts;
            // grow to the next multiple of 16
            buf.shorts = new short[((used + added + 1 >> 4) + 1) << 4];
            int k = 0;
            // Only the non-zero prefix is copied. The new array starts zeroed, so everything after
            // it already reads as zero.
            while (old[k] != 0) {
                buf.shorts[k] = old[k];
                k++;
            }
        }
        // The extra element over added also carries the array's terminating zero.
        ActionHandler.copyShorts(buf.shorts, array, used, 0, added + 1);
        return buf;
    }

    public static void initNode(GameState obj) {
        obj.timer = 65536;
        obj.delay = 0;
        // The vector starts empty and grows in steps of 32.
        obj.queue = new Vector(0, 32);
    }

    public static void shuffleOrder(VmState state) {
        ((int[]) state.slots[26])[0] = 5;
        // Slot 26 must hold at least six ints. Index 0 receives the count 5, and indices 1..5
        // receive 0..4 in shuffled order with 5 dropped. The swap index must stay within 0..5.
        int next = 1;
        int[] order = new int[6];
        for (int i = 0; i < 6; i++)
            order[i] = i;
        for (int i = 0; i < 6; i++) {
            short swap = ActionHandler.randomBetween((short) 0, (short) (5));
            if (i != swap) {
                int tmp = order[i];
                order[i] = order[swap];
                order[swap] = tmp;
            }
        }
        for (int j = 0; j < 6; j++) {
            if (order[j] != 5) {
                ((int[]) state.slots[26])[next] = order[j];
                next++;
            }
        }
    }

    public static void syncFlag(GameState obj) {
        if (obj.records.maxLimit == 1)
            obj.panel.limit = 1;
        else
            obj.panel.limit = 0;
        arrange(obj.panel);
    }

    /**
     * The length sign decides which chain climbs. At or below 0 newParent steps up; at or above 0
     * oldParent steps up; at 0 both do. Recursion ends when the two meet, so both must share an
     * ancestor or a null anchor is reached.
     */
    public static void reorderRange(GameState newParent, GameState oldParent, int length) {
        if (newParent == oldParent)
            return;
        int remaining = length;
        GameState deferred = null;
        GameState current = newParent;
        if (length <= 0) {
            setHidden(false, current);
            GameState parent = current.parent;
            remaining++;
            current = parent;
            if (parent == oldParent)
                setHidden(true, oldParent);
        }
        if (length >= 0) {
            deferred = oldParent;
            oldParent = oldParent.parent;
            remaining--;
        }
        reorderRange(current, oldParent, remaining);
        // This runs after the recursive call, so old-side nodes nearer the meeting point are set
        // before the original oldParent.
        if (deferred != null)
            setHidden(true, deferred);
    }

    public static boolean isSameTrack(VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        int index = ActionHandler.getIntAt(1, state);
        return ((int[]) player.slots[31])[index] == getByteAtTwo(player);
    }

    public static void removeNode(GameState obj) {
        GameState parent = obj.parent;
        // When head and tail are the same node there is nothing to reorder, so the unlink and
        // relink are skipped.
        if (parent.backup != parent.child) {
            unlinkChild(obj, parent);
            linkAfter(obj, parent);
        }
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
    }

    public static void setActive(boolean active, boolean send, boolean useEvent, GameState obj) {
        if (obj.locked && active != obj.paused) {
            obj.paused = active;
            ActionHandler.processEvent(obj, -127, (active ? 1 : 0), obj);
        }
        if (obj.locked && active && send)
            ActionHandler.processEvent(obj, -124, (useEvent ? 1 : 0), obj);
    }

    public static void layoutRect(short xStart, short yStart, short spanX, short spanY, Tile tile) {
        tile.minX = (short) (xStart + tile.originX);
        tile.minY = (short) (yStart + tile.originY);
        tile.spanX = spanX;
        tile.spanY = spanY;
    }

    public static boolean hasTrack(VmState state) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        int index = ActionHandler.getIntAt(1, state);
        return ((int[]) player.slots[31])[index] != -1;
    }

    public static void clipAndFill(short x, short y, short width, short height, TilePainter painter) {
        int clipRight = painter.minX + painter.spanX;
        int right = x + width;
        int clipBottom = painter.minY + painter.spanY;
        int bottom = y + height;
        // This intersects the rectangle with the painter's clip. For example, clip x 0..100 and
        // rect x 90 width 30 give left 90 and width 10.
        int left = painter.minX > x ? painter.minX : x;
        int top = painter.minY > y ? painter.minY : y;
        short rightEdge = clipRight < right ? (short) (clipRight) : (short) (right);
        painter.graphics.setClip(left, top, (short) (rightEdge - left), (short) (((short) (clipBottom < bottom ? clipBottom : bottom)) - top));
        painter.graphics.fillRect(left, top, (short) (rightEdge - left), (short) (((short) (clipBottom < bottom ? clipBottom : bottom)) - top));
    }

    public static GameState findActiveChild(GameState obj) {
        GameState[] array = obj.children;
        // The search runs from the last child backwards. With no match the last child is returned,
        // so counter must be at least 1.
        int k = obj.round - 1;
        while (k >= 0) {
            if (array[k].enabled && isAncestor(array[k].parent, obj.source))
                return array[k];
            k--;
        }
        return obj.children[obj.round - 1];
    }

    /** Linear congruential step; the wide form keeps the high 31 bits, the narrow form 15 bits. */
    public static int nextRandom(boolean narrow) {
        int seed = ActionHandler.getIntAt(0, ActionHandler.activeUnit);
        int result;
        if (!narrow) {
            // The multiplier and increment are the well-known 214013/2531011 generator. In the
            // wide form the int seed is widened before multiplying, so the product is a full
            // 64-bit value. Only its low 32 bits are stored back as the next seed.
            long next = seed * 214013L + 2531011L;
            result = (int) (next >> 32) & 0x7fffffff;
            setIntAtZero(0, (int) next, ActionHandler.activeUnit);
        } else {
            int next = seed * 214013 + 2531011;
            // The narrow form returns bits 16..30 of the 32-bit result, a value in 0..32767.
            result = next >> 16 & 0x7fff;
            setIntAtZero(0, next, ActionHandler.activeUnit);
        }
        return result;
    }

    public static void refreshCurrent(boolean enabled) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        VmState active = getChildAt(player);
        ActionHandler.setSelected2(enabled, (GameState) getItemAt(12, active));
    }

    /**
     * Standard reflected CRC-32 (polynomial 0xEDB88320, initial value and final XOR all ones),
     * giving an unsigned 32-bit result in a long. The 256-entry table is rebuilt on every call. A
     * zero length returns 0.
     */
    public static long crc32(byte[] data, int offset, int length) {
        long[] table = new long[256];
        for (int i = 0; i < 256; i++) {
            long entry = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((entry & 1L) != 0L)
                    entry = 0xedb88320L ^ entry >> 1;
                else
                    entry >>= 1;
            }
            table[i] = entry;
        }
        long crc = 0xffffffffL;
        for (int k = offset; k < length + offset; k++)
            crc = table[(int) (crc ^ data[k]) & 255] ^ crc >> 8;
        return crc ^ 0xffffffffL;
    }

    public static boolean allTracksOk(int value, VmState state) {
        boolean result = true;
        for (int k = 0; k < ActionHandler.getIntAt(2, state); k++) {
            VmState track = getSlotAt(((int[]) state.slots[3])[k], (VmState) state.slots[1]);
            boolean ok = ActionHandler.matchesTag(value, track);
            if (!ok) result = false;
        }
        return result;
    }

    private static void setStatus(short status, VmState state) {
        if (state.flags != 65) {
            setIntAtZero(1, ActionHandler.mergeBits(ActionHandler.getIntAt(1, state), status, 16711680, 16), state);
        } else if (ActionHandler.indexOfCode(status, state) != -1) {
            state.state = status;
        } else {
            state.state = 7;
        }
    }

    public static boolean isPlaying(VmState state) {
        VmState media = (VmState) state.slots[0];
        // This return happens before the lock is taken, so no decrement is needed.
        if (media == null || (Player) media.slots[2] == null) {
            return false;
        }
        boolean playing = false;
        ActionHandler.acquireLock();
        // 400 matches Player.STARTED, so a realized or prefetched but stopped player counts as not
        // playing.
        if (media != null && ActionHandler.getPlayerState(media) == 400)
            playing = true;
        decrementCounter();
        return playing;
    }

    public static void stopPlayer(VmState state) {
        // isPlaying takes and releases its own lock inside this one. Every exit path here calls
        // decrementCounter once for this acquire. If stop throws, the exception is dropped and
        // maxLimit is left unchanged.
        ActionHandler.acquireLock();
        try {
            if (!isPlaying(state)) {
                decrementCounter();
                return;
            }
            ((Player) ((VmState) state.slots[0]).slots[2]).stop();
            state.maxLimit = 1;
        } catch (Throwable e) {
        }
        decrementCounter();
    }

    public static GameState findFirstActiveChild(GameState obj) {
        GameState[] array = obj.children;
        for (int k = 0; k < obj.round; k++) {
            if (array[k].enabled && isAncestor(array[k].parent, obj.source))
                return array[k];
        }
        // With no match the first child is returned. An empty children array throws.
        return array[0];
    }

    public static void setFieldD(short value, VmState state) {
        if (state.flags != 32) {
            state.step = value;
        } else {
            // Flag 32 delegates to the view's slot 10, the same as getShortField.
            setFieldD(value, (VmState) ActionHandler.getPlayerSprite().cards.slots[10]);
        }
    }

    public static boolean hasValue(VmState state) {
        if (state.flags != 38) {
            return ((byte) state.state != 6 && (byte) state.state != 0);
        }
        return (VmState) state.slots[1] != null;
    }

    private static short getShortField(VmState state) {
        if (state.flags != 32) {
            return state.step;
        }
        return getShortField((VmState) ActionHandler.getPlayerSprite().cards.slots[10]);
    }

    public static int indexOfCode(int code, VmState state) {
        for (int i = 0; i < 5; i++) {
            if (code == ActionHandler.mapCodeToType(ActionHandler.getChildSprite(i, (GameState) state.slots[9]).score))
                return i;
        }
        // No match also yields 0, the same as a match at index 0.
        return 0;
    }

    public static int lookupFrameValue(Animation frame, short key, boolean flip, boolean flag2, boolean flag3, VmState state) {
        short[] entries = frame.frames;
        int id = ActionHandler.binarySearchId(normalizeChar(key, state), state);
        // An id of 65535 means the key was not found and yields 0. Otherwise fields 2 or 6 of the
        // eight-short record are used, plus field 4 unless flip is set.
        return id == 65535 ? 0 : (flag2 && flag3 ? entries[(id << 3) + 2] : entries[(id << 3) + 6]) + (flip ? 0 : entries[(id << 3) + 4]);
    }

    public static void broadcast(int value, int threshold, GameState obj) {
        // The size is captured before the loop, so items appended during stepping (index at or
        // above the starting size) are stepped with threshold 0.
        int size = obj.queue.size();
        for (int i = 0; i < obj.queue.size(); i++) {
            GameState item = (GameState) obj.queue.elementAt(i);
            if (item != null) {
                if (i >= size)
                    threshold = 0;
                ActionHandler.stepPart(value, threshold, item);
            }
        }
    }

    public static short[] getBounds(GameState obj) {
        int[] pose = obj.tallies;
        // A non-zero phase adds the second set of four pose values to the first.
        if (obj.state != 0) {
            return vec4((short) (pose[0] + pose[4]), (short) (pose[1] + pose[5]), (short) (pose[2] + pose[6]), (short) (pose[3] + pose[7]));
        }
        return vec4((short) pose[0], (short) pose[1], (short) pose[2], (short) pose[3]);
    }

    public static void relinkParent(VmState vm) {
        VmState first = (VmState) vm.slots[0];
        removeFirstChild(first);
        VmState parent = ActionHandler.getChildState(first);
        if (parent != null) ActionHandler.attachToParent(parent, (VmState) vm.slots[1]);
    }

    public static void assignHandle(Slot slot, GameState obj) {
        // An unchanged holder skips relayout and redraw. A null slot only detaches.
        if (obj.setup == slot) return;
        obj.setup = slot;
        if (slot == null) return;
        GameLogic.breakLines(obj);
        if (obj.enabled) ActionHandler.getPlayerSprite().dirty = true;
    }

    public static void setEnabledFlag(boolean flag, GameState obj) {
        // Only hidden objects react, and only to a real change.
        if (!obj.locked) return;
        if (flag == obj.finished) return;
        obj.finished = flag;
        int mode = flag ? 1 : 0;
        ActionHandler.processEvent(obj, -125, mode, obj);
    }

    public static int copyBytesAt(VmState vm, int count, byte[] dst, int dstOfs) {
        readFully(dst, dstOfs, count, (VmState) vm.slots[2]);
        return dstOfs + count;
    }

    public static void addToCounter(int delta, VmState vm) {
        int[] arr = (int[]) vm.slots[28];
        // Only the low 8 bits survive, as a signed byte, so 0x0105 gives index 5 and values 128 to
        // 255 become negative.
        int idx = (byte) ActionHandler.getShortAt(2, vm);
        arr[idx] += delta;
        layoutPanel(((GameState) vm.slots[12]).panel);
    }

    public static void clearHandle(VmState vm) {
        ActionHandler.rewindPlayer(((Slot) vm.slots[0]).bodyRegion);
        ActionHandler.setTarget((Slot) null, ((Slot) vm.slots[0]).bodyRegion);
    }

    private static void storeByte(byte value, VmState vm) {
        int pos = ActionHandler.getIntAt(1, vm);
        byte[] buf = (byte[]) vm.slots[1];
        // state is raised only when the stored byte actually differs, but the write position
        // always advances.
        if (buf[pos] != value) {
            buf[pos] = value;
            vm.state = 1;
        }
        setIntAtZero(1, pos + 1, vm);
    }

    private static void updateFromShorts(GameState obj, boolean flag, GameState other) {
        short[] offset = new short[2];
        computeOffset(offset, obj, flag, other);
        ActionHandler.moveBy(offset[0], offset[1], other);
    }

    private static void linkAfter(GameState item, GameState obj) {
        // Pushes item at the front. obj.next is the first child and obj.target the last, so the
        // first item linked into an empty list also becomes target.
        GameState next = obj.backup;
        item.next = null;
        if (next != null) next.next = item;
        else obj.child = item;
        obj.backup = item;
        if (item.enabled) ActionHandler.getPlayerSprite().dirty = true;
    }

    public static VmState getSharedBuffer() {
        // Created lazily once and then shared through globals slot 4.
        if (((VmState) ActionHandler.activeUnit.slots[4]) == null) {
            VmState vm = new VmState(55);
            ActionHandler.activeUnit.slots[4] = vm;
        }
        return (VmState) ActionHandler.activeUnit.slots[4];
    }

    public static boolean isPaused() {
        VmState panel = (VmState) ActionHandler.getPlayerSprite().cards.slots[11];
        return panel.state != 0;
    }

    public static void moveBy(short dx, short dy, GameState obj) {
        // A zero move skips setPosition entirely.
        if (dx == 0 && dy == 0) return;
        setPosition((short) (obj.posX + dx), (short) (obj.posY + dy), obj);
    }

    public static boolean hasUriPrefix(Buffer path, VmState vm) {
        Buffer combined = ActionHandler.appendInto(path, stringToChars("MG_CATURI_"));
        boolean result = ActionHandler.isValidName(ActionHandler.lookupAppProperty(combined));
        // When int 1 is 2 the answer is false, whatever the property lookup gave.
        if (ActionHandler.getIntAt(1, vm) == 2) result = false;
        return result;
    }

    public static void applyFrame(GameState obj) {
        int score = obj.stage;
        short[] frames = obj.layer.frames;
        // frames holds 8 shorts per score entry, and entries 6 and 7 form the offset pair. For
        // example, score 2 reads indices 22 and 23.
        int xIndex = (score << 3) + 6;
        short offsetY = frames[(score << 3) + 7];
        setOffset(obj.layer.frames[xIndex], offsetY, obj);
    }

    private static int indexOfId(GameState obj, int id) {
        int count = obj.round;
        for (int i = 0; i < count; i++) {
            if (ActionHandler.getChildSprite(i, obj).score == id) return i;
        }
        return -1;
    }

    public static void setFlagState(boolean flag, VmState vm) {
        int stepVal = flag ? 1 : 0;
        // state returns to 0 only when step is unchanged and state was already 0. Any change
        // leaves state at 1.
        vm.state = (short) ((vm.step == stepVal && vm.state == 0) ? 0 : 1);
        vm.step = (short) stepVal;
    }

    public static VmState getLinkedChild(VmState vm) {
        VmState panel = (VmState) vm.slots[17];
        if (panel == null) return null;
        return (VmState) panel.slots[1];
    }

    public static byte[] createBuffer(int length, VmState vm) {
        byte[] buf = new byte[length];
        readFully(buf, 0, length, (VmState) vm.slots[2]);
        return buf;
    }

    public static void addToIntArray(int idx, int delta, VmState vm) {
        int[] arr = (int[]) vm.slots[28];
        arr[idx] += delta;
        layoutPanel(((GameState) vm.slots[12]).panel);
    }

    public static void loadImageFromBytes(byte[] block, byte[] pngData, ImageTile img) {
        // The last four bytes of pngData are left out of the length, so they sit where the chunk's
        // CRC follows the payload. For example, 772 bytes of pngData give a length of 768, stored
        // as 0, 0, 3, 0.
        int len = pngData.length - 4;
        // PLTE chunk header: payload length and chunk type, written after the
        // first 33 bytes already present in 'block'.
        block[33] = 0;
        // The top two length bytes are always zero, so the payload must stay under 65536 bytes.
        block[34] = 0;
        block[35] = (byte) (len >>> 8);
        block[36] = (byte) (len & 0xFF);
        writeStringBE("\u504c\u5445", block, 37);   // "PLTE"
        // block must hold at least 41 + pngData.length bytes, because createImage decodes the
        // whole array.
        System.arraycopy(pngData, 0, block, 41, pngData.length);
        Image image = Image.createImage(block, 0, block.length);
        img.originX = (short) image.getWidth();
        img.spanX = (short) image.getHeight();
        img.image = image;
    }

    public static void touchTimestamp(risk host) {
        int now = (int) System.currentTimeMillis();
        // -1 means not started. The first call records the time and later calls keep it. The
        // millisecond count is cut to an int.
        if (host.pauseStart == -1) host.pauseStart = now;
        if (!host.stopped && !host.busy && !host.rendering && !host.destroyed)
            postEvent(-1, 2, host);
    }

    /**
     * Queues an event for the MIDlet's loop, packed as data in the low 32 bits and type in the
     * high 32: 0/1 key press/release, 2 pause, 4 resume, 5 to 7 pointer drag/release/press,
     * 8 resize. Only type 4 gets through while the game is stopped or busy.
     */
    public static void postEvent(int data, int type, risk game) {
        if (!game.stopped && !game.busy || type == 4) {
            // Once a resume has set rendering, every later event is dropped until the loop
            // handles it.
            if (game.rendering) {
                return;
            }
            switch (type) {
                case 0:
                case 1:
                    // After a pause the first key event clears saving; a release is then dropped
                    // unless the previous event was a press.
                    if (game.saving) {
                        game.saving = false;
                        if (type == 1 && game.lastAction != 0) {
                            game.lastAction = type;
                            return;
                        }
                    }
                    break;
                case 2:
                    game.stopped = true;
                    game.ready = isRootActive(getSharedBuffer());
                    if (getSharedBuffer().step != 0) {
                        VmState sharedBuffer = getSharedBuffer();
                        ActionHandler.acquireLock();
                        for (int i = 0; i < 1; i++) {
                            stopPlayer(((Slot[]) sharedBuffer.slots[1])[i].bodyRegion);
                        }
                        decrementCounter();
                    } else {
                        ActionHandler.setSoundEnabled(true, getSharedBuffer());
                    }
                    ActionHandler.rewindPlayer(ActionHandler.getAuxState());
                    // The queue is emptied, so the pause becomes its only entry.
                    synchronized (game.events) {
                        game.eventCount = 0;
                    }
                    break;
                case 4:
                    if (getSharedBuffer().step != 0) {
                        VmState sharedBuffer = getSharedBuffer();
                        ActionHandler.acquireLock();
                        for (int i = 0; i < 1; i++) {
                            VmState player = ((Slot[]) sharedBuffer.slots[1])[i].bodyRegion;
                            ActionHandler.acquireLock();
                            short maxLimit = player.maxLimit;
                            decrementCounter();
                            if (maxLimit != 0) {
                                startPlayback(player);
                            }
                        }
                        decrementCounter();
                    }
                    ActionHandler.setSoundEnabled(false, getSharedBuffer());
                    game.rendering = true;
                    break;
                default:
                    break;
            }
            // Type 0 is queued below 5 entries, types 2 and 4 below 8, all others below 6, so
            // the last places stay free for pause and resume.
            synchronized (game.events) {
                int cap;
                if (type == 0) {
                    cap = 5;
                } else if (type == 2 || type == 4) {
                    cap = 8;
                } else {
                    cap = 6;
                }
                if (game.eventCount < cap) {
                    game.lastAction = type;
                    game.events[game.eventCount++] = data & 0xffffffffL | (long) type << 32;
                }
            }
        }
    }

    public static boolean hasContent(VmState vm) {
        boolean result;
        if (vm.flags != 34) result = vm.slots[1] != null;
        else result = vm.state != 0;
        return result;
    }

    public static boolean isAboveThreshold(int index, VmState vm) {
        // The index keeps its low 15 bits. The test is on the low 16 bits of the stored int, which
        // are never negative, so it means "nonzero".
        return extractBits(((int[]) vm.slots[2])[extractBits(index, 32767, 0)], 65535, 0) > 0;
    }

    private static boolean isRootActive(VmState vm) {
        boolean result;
        // Climbs slots[0] until it reaches the state with flags 42.
        if (vm.flags != 42) result = isRootActive((VmState) vm.slots[0]);
        else result = getSharedBuffer().state != 0;
        return result;
    }

    public static void resetAll(VmState vm) {
        for (int i = 0; i < ActionHandler.getIntAt(0, vm); i++) {
            setFlagState(false, ((VmState[]) vm.slots[1])[i]);
        }
        setIntAtZero(1, 0, vm);
    }

    public static void vibrateFor(int scale, VmState vm) {
        int duration = scale / 1;
        if (vm.state != 0) {
            Display.getDisplay((risk) ActionHandler.activeUnit.slots[7]).vibrate(duration);
            System.currentTimeMillis();
        }
    }

    public static void resetSlots(VmState vm) {
        int[] arr = (int[]) vm.slots[21];
        for (int i = 0; i < 3; i++) arr[i] = -1;
        arr = (int[]) vm.slots[25];
        for (int i = 0; i < 2; i++) arr[i] = -1;
    }

    public static void setPausedFlag(boolean flag) {
        VmState panel = (VmState) ActionHandler.getPlayerSprite().cards.slots[11];
        ActionHandler.setEnabled(flag, panel);
    }

    public static void setParent(GameState parent, GameState obj) {
        GameState oldParent = obj.parent;
        if (oldParent != null) {
            // Focus is withdrawn while still linked and granted only after relinking, so both
            // calls see obj inside a list.
            ActionHandler.propagateFocus(false, obj);
            unlinkChild(obj, oldParent);
        }
        obj.parent = parent;
        if (parent != null) {
            linkAfter(obj, parent);
            ActionHandler.propagateFocus(true, obj);
        }
    }

    public static void setVisibleFlag(boolean flag, VmState vm) {
        setActive(flag, (GameState) vm.slots[0]);
        Actions.setEnabledFlag(flag, (GameState) vm.slots[0]);
    }

    private static void setNextLink(VmState next, VmState vm) {
        if (vm.flags != 106) {
            vm.slots[1] = next;
            return;
        }
        vm.slots[1] = next;
    }

    public static Buffer subRange(int start, int length, Buffer buf) {
        int total = lengthOfZeroTerminated(buf.shorts);
        // A start at or past the terminator gives an empty buffer.
        if (start >= total) return new Buffer(0);
        int available = total - start;
        // A negative or oversized length is cut to the remainder. For example, total 10, start 4
        // and length 20 give 6.
        if (length < 0 || length > available) length = available;
        return new Buffer(buf, start, length, 0);
    }

    public static int clampIndex(int idx, short[] meta) {
        short limit = meta[0];
        // meta[0] is the limit. When meta[5] is nonzero the index wraps: with limit 5, -1 becomes
        // 4 and 5 becomes 0. Otherwise it clamps to 0 or 4.
        if (idx < 0) {
            idx = meta[5] != 0 ? (limit - 1) : 0;
        } else if (idx >= limit) {
            idx = meta[5] != 0 ? 0 : (limit - 1);
        }
        return idx;
    }

    public static short readShortField(VmState vm) {
        if (vm.flags != 65)
            return (short) extractBits(ActionHandler.getIntAt(1, vm), 16711680, 16);
        return vm.state;
    }

    public static short computeX(GameState obj) {
        GameState parent = obj.parent;
        if (parent == null) return obj.posY;
        // Sums health up the anchor chain, less each ancestor's level. For example, health 10
        // under a parent with health 5 and level 2 gives 13. The result is cut to a short.
        return (short) (obj.posY + computeX(parent) - parent.flags);
    }

    public static short computeY(GameState obj) {
        GameState parent = obj.parent;
        if (parent == null) return obj.posX;
        // The same walk as computeX, but it sums width and subtracts each ancestor's posX.
        return (short) (obj.posX + computeY(parent) - parent.anchor);
    }

    public static boolean isKeyPressed(int keyCode) {
        VmState panel = (VmState) ActionHandler.getPlayerSprite().cards.slots[4];
        return ActionHandler.handleMenuAction(keyCode, panel);
    }

    public static void setFlagShort(short val) {
        VmState panel = (VmState) ActionHandler.getPlayerSprite().cards.slots[10];
        setStatus(val, panel);
    }

    public static Object getItemAt(int index, VmState vm) {
        // Index -1 means: take the cursor stored in int 1 and advance it by one.
        if (index == -1) {
            int cursor = ActionHandler.getIntAt(1, vm);
            setIntAtZero(1, cursor + 1, vm);
            index = cursor;
        }
        return ((Object[]) vm.slots[4])[index];
    }

    public static int lengthOf(Buffer buf) {
        if (buf.kind != 0)
            return buf.values == null ? 0 : buf.values.length;
        return buf.shorts.length;
    }

    public static void exitApp(risk host) {
        // Set first, so touchTimestamp stops queueing events during shutdown.
        host.destroyed = true;
        ActionHandler.restartPlayback(ActionHandler.cursor);
        ActionHandler.flushAll(getSharedBuffer());
        System.gc();
        if (host.loaded) {
            // A failed platformRequest is ignored, so notifyDestroyed still runs.
            try { ((MIDlet) host).platformRequest(host.label); }
            catch (Exception ignored) {}
        }
        ((MIDlet) host).notifyDestroyed();
    }

    public static boolean containsValue(int value, VmState vm) {
        for (int i = 0; i < ActionHandler.getIntAt(2, vm); i++) {
            if (((int[]) vm.slots[3])[i] == value) return true;
        }
        return false;
    }

    public static boolean isModeTwoOrThree(VmState vm) {
        return ActionHandler.getShortAt(4, vm) == 2 || ActionHandler.getShortAt(4, vm) == 3;
    }

    public static VmState getChildAt(VmState vm) {
        VmState scope = (VmState) vm.slots[15];
        return (VmState) scope.slots[1];
    }

    public static int getTripleValue(Buffer buf, int index) {
        return buf.values[index * 3 + 0];
    }

    public static Buffer stringToChars(String text) {
        char[] chars = text.toCharArray();
        short[] buf = new short[chars.length + 1];
        for (int i = 0; i < chars.length; i++) buf[i] = (short) chars[i];
        // The trailing 0 is what lengthOfZeroTerminated stops at. A 0 char inside text would end
        // the string early.
        buf[buf.length - 1] = 0;
        return new Buffer(buf, 0);
    }

    public static Buffer copyInto(Buffer src, Buffer dst) {
        replaceData(src.shorts, 0, lengthOfZeroTerminated(src.shorts), dst);
        return dst;
    }

    public static void replaceData(short[] source, int start, int length, Buffer buf) {
        // With the same backing array nothing is copied, and start and length are ignored.
        if (buf.shorts == source) return;
        int len = length;
        buf.shorts = null;
        // The extra element holds the zero terminator.
        buf.shorts = new short[len + 1];
        ActionHandler.copyShorts(buf.shorts, source, 0, start, len);
        short[] data = buf.shorts;
        // When buf.type is 0 this is the array length minus one, which is len.
        int last = lengthOf(buf) - 1;
        data[last] = 0;
    }

    public static int writeStringBE(String text, byte[] dst, int ofs) {
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            dst[ofs++] = (byte)(c >>> 8);
            dst[ofs++] = (byte)(c & 0xFF);
        }
        return ofs;
    }

    public static void closeStream(VmState vm) {
        try { ((InputStream) vm.slots[3]).close(); }
        catch (Exception e) { e.printStackTrace(); }
        // The slot is cleared even when close throws.
        vm.slots[3] = null;
    }

    public static int getFrameIndex(VmState vm) {
        int idx = getIntAt(8, vm);
        // -1 in int 8 falls back to int 6.
        if (idx == -1) idx = getIntAt(6, vm);
        return ((int[]) vm.slots[31])[idx];
    }

    public static void setFlags(int idx, boolean state, boolean commit, GameState obj) {
        switchChild(idx, state, commit, true, obj);
    }

    public static void vibrateIfEnabled(int scale) {
        if (ActionHandler.hasActiveFlag(ActionHandler.getAuxState()))
            vibrateFor(scale, ActionHandler.getAuxState());
    }

    public static byte getFirstByte(Slot slot) {
        return ((byte[]) slot.headRegion.slots[0])[2];
    }

    public static boolean isSlotEmpty(int index, VmState vm) {
        return getSlotAt(index, (VmState) vm.slots[2]) == null;
    }

    private static int countActiveSlots(VmState vm) {
        int count = 0;
        int[] arr = (int[]) vm.slots[21];
        for (int i = 0; i < 3; i++) {
            if (arr[i] != -1) count++;
        }
        return count;
    }

    public static short[] vec3(int a, int b, int c) {
        short[] r = new short[3];
        r[0] = (short) a; r[1] = (short) b; r[2] = (short) c;
        return r;
    }

    public static void loadImageInto(Tile blank, byte[] pngData, ImageTile holder) {
        loadImageFromBytes(blank.data, pngData, holder);
        holder.data = null;
    }

    public static short[] vec4(short a, short b, short c, short d) {
        short[] r = new short[4];
        r[0] = a; r[1] = b; r[2] = c; r[3] = d;
        return r;
    }

    private static void writeShort(short val, VmState vm) {
        // The high byte is written first, which is big-endian order.
        storeByte((byte)(val >> 8), vm);
        storeByte((byte)(val & 0xFF), vm);
    }

    public static void copyRegion(int dstOfs, int srcOfs, GameState obj) {
        for (int i = 0; i < 4; i++) obj.tallies[dstOfs + i] = obj.tallies[srcOfs + i];
    }

    public static boolean isAncestor(GameState node, GameState ancestor) {
        // A node counts as its own ancestor.
        while (node != null) {
            if (node == ancestor) return true;
            node = node.parent;
        }
        return false;
    }

    private static void setHidden(boolean hidden, GameState obj) {
        int mode = hidden ? 1 : 0;
        ActionHandler.processEvent(obj, -128, mode, obj);
    }

    public static void decrementCounter() {
        // Each thread has its own counter: slot 1 for the midlet's thread, 0 for any other.
        int slot = (Thread.currentThread() == ActionHandler.midlet.gameThread ? 1 : 0);
        ActionHandler.indexes[slot]--;
    }

    public static void setFlagAt(int idx, boolean flag, VmState vm) {
        ActionHandler.setBitsFlag(idx, flag, vm);
    }

    public static void forwardFlag(int idx, boolean flag, VmState vm) {
        setLooping(idx, flag, vm);
    }

    public static VmState getGroupAt(VmState vm) {
        VmState[] arr = (VmState[]) vm.slots[20];
        int i = (byte) ActionHandler.getShortAt(2, vm);
        return arr[i];
    }

    private static void writeBoolByte(boolean flag, VmState vm) {
        if (flag) storeByte((byte) 1, vm);
        else storeByte((byte) 0, vm);
    }

    public static void processFrame(int frame) {
        if (ActionHandler.cursor.stage != frame)
            processKey(frame, false, ActionHandler.cursor);
    }

    public static void setCoord(int idx, int value, GameState obj) {
        // Writing any coordinate resets score to 0.
        obj.stage = 0;
        obj.modifiers[idx] = (short) value;
    }

    // A sprite whose image changed is drawn again on the next frame when it is shown.
    public static void updateFrame(GameState obj) {
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
    }

    public static void markDirty(GameState obj) {
        obj.enabled = true;
        obj.phase = -1;
    }

    public static short[][] newShortPairs(int length) {
        short[][] a = new short[length][];
        for (int i = 0; i < length; i++) a[i] = new short[2];
        return a;
    }

    public static int randomRange(int minRaw, int maxRaw) {
        if (maxRaw == minRaw) return minRaw;
        // Inclusive range. For example, 3..7 takes the value mod 5 and adds 3, giving 3 to 7
        // whenever nextRandom returns a non-negative value.
        return minRaw + nextRandom(false) % (maxRaw - minRaw + 1);
    }

    public static void skipUntil(int id, VmState vm) {
        // The do-while removes at least one child even when the parent already has that id.
        do {
            removeFirstChild(vm);
        } while (ActionHandler.getChildState(vm) != null &&
                 ActionHandler.getLengthField(ActionHandler.getChildState(vm)) != id);
    }

    public static VmState getSlotAt(int idx, VmState vm) {
        if (idx < 0) return null;
        return ((VmState[]) vm.slots[14])[idx];
    }

    public static short normalizeChar(short c, VmState vm) {
        // The mask reads the char as unsigned 0 to 65535.
        int code = c & 0xFFFF;
        // Line feed, carriage return and 255 map to 0, the terminator value.
        if (code == 10 || code == 13 || code == 255) return 0;
        // A no-break space (160) and 30 become a plain space.
        if (code == 160 || code == 30) return 32;
        return c;
    }

    public static void setRect(short a, short b, short c, short d, GameState obj) {
        int[] r = obj.tallies;
        r[4] = a; r[5] = b; r[6] = c; r[7] = d;
    }

    public static Buffer charToString(short ch) {
        short[] arr = new short[2];
        arr[0] = ch;
        arr[1] = 0;
        return new Buffer(arr, 0);
    }

    public static int randomInRange(int minIncl, int maxIncl) {
        int diff = maxIncl - minIncl + 1;
        return nextRandom(false) % diff + minIncl;
    }

    public static void setEnabled(boolean enabled, VmState vm) {
        ActionHandler.setShortAt(0, (short)(enabled ? 1 : 0), vm);
    }

    public static void setOwner(GameState obj, VmState vm) {
        vm.slots[12] = obj;
    }

    public static void setArrayValue(int index, int value, VmState vm) {
        int[] arr = (int[]) vm.slots[32];
        arr[index] = value;
    }

    public static boolean isInChain(byte start, byte target) {
        byte[] links = ActionHandler.buffer;
        // -1 ends the chain in the links table. start equal to target succeeds at once.
        while (start != target) {
            if (start == -1) return false;
            start = links[start];
        }
        return true;
    }

    private static GameState[] newGroups(int count) {
        GameState[] arr = new GameState[count];
        for (int i = 0; i < count; i++) arr[i] = new GameState(8);
        return arr;
    }

    private static Buffer[] newDataArray(int count) {
        Buffer[] arr = new Buffer[count];
        for (int i = 0; i < count; i++) arr[i] = new Buffer(0);
        return arr;
    }

    public static int extractBits(int value, int mask, int shift) {
        return (value & mask) >>> shift;
    }

    public static byte getByteAtTwo(VmState vm) {
        return (byte) ActionHandler.getShortAt(2, vm);
    }

    public static void setFieldThree(int value, VmState vm) {
        setIntAt(3, value, vm);
    }

    public static byte getByteAtSix(VmState vm) {
        return (byte) ActionHandler.getShortAt(6, vm);
    }

    public static void setFieldTwo(int value, VmState vm) {
        setIntAtZero(2, value, vm);
    }

    public static byte getByteAtFive(VmState vm) {
        return (byte) ActionHandler.getShortAt(5, vm);
    }

    public static void setByteSeven(byte val, VmState vm) {
        ActionHandler.setShortAt(7, val, vm);
    }

    public static boolean isFlagZeroSet(VmState vm) {
        return ActionHandler.getShortAt(0, vm) != 0;
    }

    public static boolean hasLimit(VmState vm) {
        return vm.maxLimit != 0;
    }

    public static void setByteFour(byte val, VmState vm) {
        ActionHandler.setShortAt(4, val, vm);
    }

    public static void setLooping(int idx, boolean flag, VmState vm) {
        applyAnimation(idx, flag, vm);
    }

    public static void setByteThree(byte val, VmState vm) {
        ActionHandler.setShortAt(3, val, vm);
    }

    public static GameState getAncestor(int depth, GameState obj) {
        GameState node = obj.child;
        // Starts from the last child and steps back depth times. A depth of 0 returns obj.target.
        for (int i = 0; i < depth; i++) node = node.next;
        return node;
    }

    public static short[] pair(short a, short b) {
        short[] r = new short[2];
        r[0] = a; r[1] = b;
        return r;
    }

    public static short readShortValue(VmState vm) {
        return ActionHandler.readVarShort(vm);
    }

    public static int getIndexX(VmState vm) {
        return getIntAt(22, vm);
    }

    public static int getIndexY(VmState vm) {
        return getIntAt(15, vm);
    }

    public static int getIndexZ(VmState vm) {
        return getIntAt(12, vm);
    }

    private static int getIndexEleven(VmState vm) {
        return getIntAt(11, vm);
    }

    public static int getFieldFour(VmState vm) {
        return ActionHandler.getIntAt(4, vm);
    }

    private static int getFieldOne(VmState vm) {
        return ActionHandler.getIntAt(1, vm);
    }

    public static int getFieldTwo(VmState vm) {
        return ActionHandler.getIntAt(2, vm);
    }

    public static int getIndexTwentyThree(VmState vm) {
        return getIntAt(23, vm);
    }

    private static int getIndexTwentyOne(VmState vm) {
        return getIntAt(21, vm);
    }

    public static int getCount(VmState vm) {
        return ActionHandler.getIntAt(2, vm);
    }

    public static void setIntAt(int index, int value, VmState vm) {
        ((int[]) vm.slots[1])[index] = value;
    }

    public static void setIntAtZero(int index, int value, VmState vm) {
        ((int[]) vm.slots[0])[index] = value;
    }

    public static int lengthOfZeroTerminated(short[] data) {
        int i;
        // data must contain a 0, or the scan runs past the end of the array.
        for (i = 0; data[i] != 0; i++);
        return i;
    }

    public static int randomBelow(int limit) {
        return nextRandom(false) % limit;
    }

    public static int getIntAt(int idx, VmState vm) {
        return ((int[]) vm.slots[1])[idx];
    }

    /**
     * Updates the scroll indicators of a list: previous (N5) is the "more after" indicator and
     * target (N6) the "more before" one. (Also called as ActionHandler.updateLayout,
     * Actions.refresh(GameState) and ActionHandler.refresh(GameState).)
     */
    public static void updateLayout(GameState sp) {
        if (sp.mode == 12) {
            if (sp.previous != null) {
                // State bit 2 forces both indicators on.
                boolean locked = (sp.state & 2) != 0;
                if (!locked) {
                    int selected = sp.stage;
                    int min = -1;
                    int max = -1;
                    int lastIndex = sp.round - 1;
                    for (int i = 0; i < sp.round; i++) {
                        if (min == -1
                                && sp.children[i].locked)
                            min = i;
                        if (max == -1
                                && sp.children[lastIndex - i].locked)
                            max = lastIndex - i;
                        // (min | max) stays -1 while either is still -1, so the loop stops only
                        // once both a first and a last shown child are found.
                        if ((min | max) != -1)
                            break;
                    }
                    // With no shown child, min and max stay -1, so next is off and prev is on
                    // for any selected index of 0 or more.
                    setActive(selected < max, sp.previous);
                    setActive(selected > min, sp.target);
                } else {
                    setActive(true, sp.previous);
                    setActive(true, sp.target);
                }
            }
            return;
        }
        short[] offset = new short[2];
        if (sp.previous == null || sp.round <= 0)
            return;
        GameState clipParent = sp.source;
        GameState pointContainer = findFirstActiveChild(sp);
        // The prev indicator depends on the vertical offset of the first active child, and the
        // next indicator on that of the last active child with flag true. offset is reused, so the
        // second call overwrites the first.
        computeOffset(offset, pointContainer, false, clipParent);
        setActive(offset[1] < 0, sp.target);
        clipParent = sp.source;
        pointContainer = findActiveChild(sp);
        computeOffset(offset, pointContainer, true, clipParent);
        setActive(offset[1] > 0, sp.previous);
    }

    /**
     * Lays out a scrolling text box around a text: links the indicators and the clip node, puts
     * the text into the first child and shrinks the visible height to whole lines when the text
     * does not fit. (Also called as Actions.setText(GameState, Buffer).)
     */
    public static void layoutChildren(GameState box, Buffer text) {

        GameState controlsNode = getAncestor(0, box);
        GameState contentAreaNode = getAncestor(1,
                box);
        GameState indBefore = getAncestor(0, contentAreaNode);
        GameState indAfter = getAncestor(1, contentAreaNode);
        short width = box.level;
        short height = box.cost;
        short h1 = height;
        short h2 = contentAreaNode.cost;
        box.previous = indAfter;
        box.target = indBefore;
        box.source = controlsNode;
        GameState textNode = box.children[0];
        setParent(controlsNode, textNode);
        setFrameData(text, textNode);
        setOffset(width, height, textNode);
        // lineHeight (the line height of the font) is used as a divisor below.
        int lineHeight = ActionHandler.getHeadByte(textNode.setup);
        if (textNode.flags > h1 / lineHeight) {

            // Rounds the height down to whole multiples of lineHeight. For h1 100, h2 30 and lineHeight 12, h1
            // becomes 60. lineHeight must not be zero.
            h1 = (short) (lineHeight * ((h1 - h2) / lineHeight));
            setPosition(contentAreaNode.posX, (short) (height - h2),
                    contentAreaNode);
        }
        setOffset(width, h1, controlsNode);
        updateLayout(box);
    }

    /**
     * Offset of node sp relative to the clip node parent, for scrolling and indicator updates.
     * off[0] gets the horizontal and off[1] the vertical amount by which sp sticks out of parent.
     * (Also called as Actions.measure.)
     */
    public static void computeOffset(short[] off, GameState sp, boolean flag,
                                     GameState parent) {
        GameState node = sp.parent;
        int offR = 0;
        int offB = 0;
        int offL = 0;
        int offT = 0;
        // Sums positions minus scroll up to parent. If parent is not an ancestor of sp, the offset
        // is 0,0.
        while (node != null && node != parent) {
            offL += (node.posX - node.anchor);
            offT += (node.posY - node.flags);
            node = node.parent;
        }
        if (node == null) {
            off[0] = 0;
            off[1] = 0;
            return;
        }
        offL += sp.posX;
        offT += sp.posY;
        offL -= parent.anchor;
        offT -= parent.flags;
        // offR and offB are how far sp overhangs the right and bottom edges of parent. With a
        // parent width (level) of 100, no scroll, sp.posX 90 and width 20, offL is 90 and offR is
        // 10, so x becomes 10.
        offR += offL + sp.level;
        offB += offT + sp.cost;
        offR -= parent.level;
        offB -= parent.cost;
        boolean shrinkL = sp.level > parent.level;
        boolean shrinkT = sp.cost > parent.cost;
        short x = 0;
        short y = 0;
        // If sp is larger than parent, flag picks the far edge (true) or the near edge (false).
        // Otherwise only an overhang on one side is reported, and a fitting child gives 0.
        if (shrinkL) {
            x = (short) (flag ? offR : offL);
        } else {
            if (offL < 0)
                x = (short) offL;
            if (offR > 0)
                x = (short) offR;
        }
        if (shrinkT) {
            y = (short) (flag ? offB : offT);
        } else {
            if (offT < 0)
                y = (short) offT;
            if (offB > 0)
                y = (short) offB;
        }
        off[0] = x;
        off[1] = y;
    }

    // Classifies a character by its code into a set of flag bits (space 14, line end 30,
    // digit 1156, letter 644, punctuation 2180, Thai combining mark 4, ...).
    public static int getCharClass(short c) {
        // c is signed, so codes above 0x7FFF arrive negative; v masks them back to 0..65535 for
        // the range tests, e.g. (short) 0xFF10 gives v = 65296.
        int v = c;
        v &= 0xFFFF;
        if (c == 0)
            return 14;
        if (c == 0x20 || c == 0x9)
            return 14;
        if (c == 0xa || c == 0xd || c == 0xd)
            return 30;
        if (c == 0xd)
            return 30;
        // The first bound that v does not exceed decides the class, so the order of these tests
        // matters. The results are flag sets, e.g. 2180 = 2048 | 128 | 4 and 30 = 14 | 16.
        if (v <= 47)
            return 2180;
        if (v <= 57)
            return 1156;
        if (v <= 64)
            return 2180;
        if (v <= 90)
            return 644;
        if (v <= 96)
            return 2180;
        if (v <= 122)
            return 644;
        if (v <= 191)
            return 2180;
        if (v <= 255)
            return 644;
        if (v <= 974)
            return 644;
        if (v <= 1273)
            return 644;
        if (v <= 3630)
            return 6;
        if (v <= 3631)
            return 6;
        if (v <= 3632)
            return 6;
        if (v <= 3633)
            return 4;
        if (v <= 3635)
            return 6;
        if (v <= 3639)
            return 4;
        if (v <= 3641)
            return 4;
        if (v <= 3642)
            return 4;
        if (v <= 3644)
            return 14;
        if (v <= 3647)
            return 6;
        if (v <= 3652)
            return 6;
        if (v <= 3653)
            return 6;
        if (v <= 3654)
            return 6;
        if (v <= 3655)
            return 4;
        if (v <= 3659)
            return 4;
        if (v <= 3662)
            return 4;
        if (v <= 3663)
            return 6;
        if (v <= 3673)
            return 1030;
        if (v <= 3675)
            return 6;
        if (v <= 7923)
            return 644;
        if (v <= 8191)
            return 644;
        if (v <= 8213)
            return 2180;
        if (v <= 10174)
            return 2180;
        if (v <= 12288)
            return 260;
        if (v <= 12290)
            return 324;
        if (v <= 12352)
            return 260;
        if (v <= 12436)
            return 326;
        if (v <= 12444)
            return 324;
        if (v <= 12540)
            return 326;
        if (v <= 64045)
            return 326;
        if (v <= 65281)
            return 2182;
        if (v <= 65282)
            return 2180;
        if (v <= 65286)
            return 2182;
        if (v <= 65287)
            return 2180;
        if (v <= 65288)
            return 2182;
        if (v <= 65289)
            return 2180;
        if (v <= 65291)
            return 2182;
        if (v <= 65292)
            return 2180;
        if (v <= 65293)
            return 2182;
        if (v <= 65294)
            return 2180;
        if (v <= 65295)
            return 2182;
        if (v <= 65305)
            return 1158;
        if (v <= 65312)
            return 2180;
        if (v <= 65338)
            return 646;
        if (v <= 65340)
            return 2182;
        if (v <= 65341)
            return 2180;
        if (v <= 65344)
            return 2182;
        if (v <= 65370)
            return 646;
        if (v <= 65374)
            return 2182;
        if (v <= 65386)
            return 324;
        if (v <= 65437)
            return 260;
        if (v <= 65439)
            return 324;
        if (v <= 65509)
            return 2182;
        if (v <= 65518)
            return 2180;
        return 2180;
    }

    // type 0 loads the stored values, any other type saves them if one has changed. saveList is the
    // kind-67 save list: slots[2] the record-store name, slots[1] the entries, int 0 their count
    // and int 1 the save counter.
    public static boolean handleRecordStore(int type, VmState saveList) {
        if (type == 0) {
            Buffer name = (Buffer) saveList.slots[2];
            javax.microedition.rms.RecordStore recordStore = null;
            boolean result = true;
            try {
                // Opening with createIfNecessary false throws when the store does not exist. In
                // that case result is false, and nothing is reset or loaded.
                recordStore = javax.microedition.rms.RecordStore.openRecordStore(ActionHandler.toJavaString(name),
                        false);
            } catch (Exception e) {
                result = false;
            }
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e) {
                result = false;
            }
            if (result) {
                VmState saveStream = new VmState((Buffer) saveList.slots[2],
                        (byte) 0, computeSize(saveList));
                // Values are reset before the header check, so a store with a different header
                // leaves them at their reset values.
                resetAll(saveList);
                if (hasContent(saveStream)
                        && readInt(saveStream) == 271302656) {
                    setIntAtZero(1,
                            readInt(saveStream), saveList);
                    for (int i = 0; i < ActionHandler.getIntAt(0,
                            saveList); i++) {
                        load(saveStream,
                                ((VmState[]) saveList.slots[1])[i]);
                    }
                }
                // The stream is a kind-34 record stream, so the first branch is the one taken.
                if (saveStream.flags != 63)
                    ActionHandler.closeRecord(saveStream);
                else
                    ActionHandler.closePlayer(saveStream);
            }
        } else if (type != 0) {
            boolean valuesChanged = false;
            for (int i = 0; i < ActionHandler.getIntAt(0, saveList); i++) {
                // Nothing is written unless at least one entry has a nonzero state.
                if (((VmState[]) saveList.slots[1])[i].state != 0) {
                    valuesChanged = true;
                    break;
                }
            }
            if (valuesChanged) {
                VmState saveData = new VmState((Buffer) saveList.slots[2],
                        (byte) 1, computeSize(saveList));
                // The write order (header, counter, then one entry per item) must match the read
                // order in the load branch.
                writeInt(271302656, saveData);
                int newValue = ActionHandler.getIntAt(1, saveList) + 1;
                setIntAtZero(1, newValue, saveList);
                writeInt(newValue, saveData);
                for (int i = 0; i < ActionHandler.getIntAt(0,
                        saveList); i++) {
                    save(saveData,
                            ((VmState[]) saveList.slots[1])[i]);
                }
                // closeRecord stamps the checksum and writes the buffer to the store.
                if (saveData.flags != 63)
                    ActionHandler.closeRecord(saveData);
                else
                    ActionHandler.closePlayer(saveData);
            }
        }
        return true;
    }

    /**
     * Clears the two marked territories of a selection state (slots 12 and 13): unmarks them,
     * re-arranges the slots around the first and resets ints 2 and 8 of the game state to -1.
     */
    public static void restoreState(VmState s) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
        byte mode = ActionHandler.getSlot4Byte(player);
        // Slots 12 and 13 are cleared and the game state ints are set to -1 whether or not
        // they held a state.
        if ((VmState) s.slots[12] != null) {
            ActionHandler.setMarkFlag(false, true, (VmState) s.slots[12]);
            // Mode 36 takes a different path than any other mode.
            if (mode == 36) {
                ActionHandler.setStateFlag(false, (VmState) s.slots[12]);
                ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) s.slots[12]),
                        false, false, s);
            } else {
                ActionHandler.refreshItems(false,
                        (VmState) s.slots[12]);
                ActionHandler.arrangeSlots(ActionHandler.getIntAt(1, (VmState) s.slots[12]),
                        true, false, s);
            }
        }
        s.slots[12] = null;
        ActionHandler.setSlot2(-1, player);
        if ((VmState) s.slots[13] != null) {
            ActionHandler.setMarkFlag(false, true, (VmState) s.slots[13]);
        }
        s.slots[13] = null;
        ActionHandler.setSlot8(-1, player);
    }

    /**
     * Places entry idx of a sensor's marker table (slots[9] positions, slots[5] timers) at a
     * random point inside the current frame of sprite 222 of the game screen.
     */
    public static void updateSpritePosition(int idx, VmState sensor) {
        VmState cards = ActionHandler.getPlayerSprite().cards;
        VmState player = (VmState) cards.slots[6];
        GameState sprite = ((GameState) getItemAt(222,
                getLinkedChild(player)));
        Animation animation = sprite.layer;
        VmState records = ActionHandler.getTarget(player).records;
        int targetIndex = getIndexEleven(player);
        int frame = getFieldOne(((VmState[]) records.slots[2])[targetIndex]);
        short[] pos = ActionHandler.copyPair(ActionHandler.getDimensions(sprite));
        // frames holds 8 shorts per frame. Indices 4 and 5 are the frame offset, and 2 and 3 are
        // the range for the random extra.
        short frameX = (short) (pos[0] + animation.frames[frame * 8
                + 4]);
        short frameY = (short) (pos[1] + animation.frames[frame * 8
                + 5]);
        short dx = ActionHandler.randomBetween((short) 0,
                animation.frames[frame * 8 + 2]);
        short dy = ActionHandler.randomBetween((short) 0,
                animation.frames[frame * 8 + 3]);
        ((short[][]) sensor.slots[9])[idx][0] = (short) (frameX + dx);
        ((short[][]) sensor.slots[9])[idx][1] = (short) (frameY + dy);
        // -1 marks an entry not yet set. It gets idx * 10 (30 for idx 3); later calls take
        // randomRange(0, 10).
        if (((int[]) sensor.slots[5])[idx] == -1)
            ((int[]) sensor.slots[5])[idx] = idx
                    * 10;
        else
            ((int[]) sensor.slots[5])[idx] = randomRange(
                    0, 10);
    }

    /**
     * Builds the default menu/screen state for a command code that ActionHandler.createSprite
     * does not handle itself. Returns null for unlisted codes.
     */
    public static VmState buildMenuEntry(int code, VmState self) {
        VmState entry = null;
        VmState menu = ActionHandler.getPlayerSprite().cards;
        VmState menuDef = (VmState) menu.slots[12];
        switch (code) {
            case -18:
                entry = new VmState(21,
                        491535, 13, 15,
                        0, 7, -93,
                        6);
                break;
            case -22:
            case -23:
                int targetCode = -24;
                if (code == -23)
                    targetCode = -25;
                entry = new VmState(23, 524304,
                        targetCode, -93, 20, 76);
                break;
            case -19:
                entry = new VmState(22, 753687,
                        92);
                VmState child = new VmState(73);
                entry.slots[8] = child;
                break;
            // -17 builds the same entry as -19.
            case -17:
                entry = buildMenuEntry(-19, self);
                break;
            case -24:
                ActionHandler.getExtraState();
                // concatString(id, prefix) gives "MG_BUYURI_" followed by the id.
                Buffer mgBuyUrl = new Buffer(ActionHandler.concatString(
                        (Buffer) menuDef.slots[1], stringToChars("MG_BUYURI_")), 0);
                // An entry is created only when openUrl returns false; otherwise the result is
                // null. Any unlisted code also returns null.
                if (!ActionHandler.openUrl(mgBuyUrl, false,
                        ActionHandler.getExtraState())) {
                    entry = ActionHandler.createSprite(-8, self);
                }
                break;
            case -25:
                ActionHandler.getExtraState();
                Buffer mgCatUrl = new Buffer(ActionHandler.concatString(
                        (Buffer) menuDef.slots[1], stringToChars("MG_CATURI_")), 0);
                if (!ActionHandler.openUrl(mgCatUrl, false,
                        ActionHandler.getExtraState())) {
                    entry = ActionHandler.createSprite(-8, self);
                }
                break;
        }
        return entry;
    }

    // Repeats a tile of image over an area, clipped to the clip rectangle of target.
    // image's tiles are tileW x tileH; inside each tile the picture (srcX, srcY, srcW, srcH of
    // image) sits at insetX, insetY; the area is x, y, w, h in target coordinates (before the
    // target's origin translation).
    public static void blitClipped(Tile image,
                                    short tileW, short tileH, short insetX, short insetY,
                                    short srcX, short srcY, short srcW, short srcH,
                                    short x0, short y0, short w, short h,
                                    Tile target) {
        short ix = target.originX;
        short iy = target.originY;
        short left = (short) (x0 + ix);
        short top = (short) (y0 + iy);
        int clipRight = target.minX + target.spanX;
        int areaRight = left + w;
        int clipBottom = target.minY + target.spanY;
        int areaBottom = top + h;
        // The area is intersected with the clip rectangle of target. If nothing remains,
        // nothing is painted.
        if (target.minX > left)
            left = target.minX;
        if (target.minY > top)
            top = target.minY;
        if (clipRight < areaRight)
            areaRight = clipRight;
        if (clipBottom < areaBottom)
            areaBottom = clipBottom;
        short areaW = (short) (areaRight - left);
        short areaH = (short) (areaBottom - top);
        if (areaW <= 0 || areaH <= 0)
            return;
        int cx = left - ix;
        int endX = cx + areaW;
        int cy = top - iy;
        int endY = cy + areaH;
        int stepY;
        for (int y = cy; y < endY; y += stepY) {
            // tileY is the position inside the current tile, and the step ends at the next tile
            // boundary. With a tile height of 16, y0 0, y 5 and endY 40, spanY is 16 and
            // stepY is 11, so the next row starts at 16. tileW and tileH must not be zero, or
            // % throws ArithmeticException.
            int tileY = (y - y0) % tileH;
            int spanY = endY - y + tileY;
            if (tileH < spanY)
                spanY = tileH;
            stepY = spanY - tileY;
            int padY = insetY - tileY;
            if (padY < 0)
                padY = 0;
            int skipY = tileY - insetY;
            if (skipY < 0)
                skipY = 0;
            int lenY = spanY - insetY;
            if (srcH < lenY)
                lenY = srcH;
            int rows = lenY - skipY;
            if (rows < 0)
                rows = 0;
            int stepX;
            for (int x = cx; x < endX; x += stepX) {
                int tileX = (x - x0) % tileW;
                int spanX = endX - x + tileX;
                if (tileW < spanX)
                    spanX = tileW;
                stepX = spanX - tileX;
                int padX = insetX - tileX;
                if (padX < 0)
                    padX = 0;
                int skipX = tileX - insetX;
                if (skipX < 0)
                    skipX = 0;
                int lenX = spanX - insetX;
                if (srcW < lenX)
                    lenX = srcW;
                int cols = lenX - skipX;
                if (cols < 0)
                    cols = 0;
                // visible = true makes paintRect skip its own clipping: the piece is already
                // inside the clip rectangle.
                target.visible = true;
                ActionHandler.paintRect(image, (short) (x + padX), (short) (y + padY),
                        (short) (srcX + skipX), (short) (srcY + skipY),
                        (short) cols, (short) rows, false, false, target);
            }
        }
        target.visible = false;
    }

    /**
     * Maps an action code to a clip of the sound banks and (re)starts it on a sound state: the
     * current clip is rewound and detached, the new one attached, looping set from loopFlag and
     * playback started. (Also called as Actions.setFlagB.)
     */
    public static void applyAnimation(int factor, boolean loopFlag, VmState sound) {
        // A sound with state 0 is left untouched.
        if (sound.state != 0) {
            ActionHandler.reset(sound);
            Slot handler = (Slot) sound.slots[0];
            VmState banks = (VmState) sound.slots[1];
            VmState bank = null;
            int clip;
            // Factors 9, 10, negatives and anything above 16 map to clip -1.
            if (factor == 0)
                clip = 0;
            else if (factor == 1)
                clip = 1;
            else if (factor == 2)
                clip = 0;
            else if (factor == 3)
                clip = 7;
            else if (factor == 4)
                clip = 6;
            else if (factor == 5)
                clip = 1;
            else if (factor == 6)
                clip = 3;
            else if (factor == 7)
                clip = 4;
            else if (factor == 8)
                clip = 5;
            else if (factor == 11)
                clip = 8;
            else if (factor == 12)
                clip = 0;
            else if (factor == 13)
                clip = 2;
            else if (factor == 14)
                clip = 9;
            else if (factor == 15)
                clip = 10;
            else if (factor == 16)
                clip = 11;
            else
                clip = -1;
            // Factors 0 and 1 use slots[0], factor 2 uses slots[2], and 3 to 16 use slots[1]. Any
            // other factor leaves bank null.
            if (factor >= 0 && factor < 2)
                bank = (VmState) ((VmState) banks.slots[0]).slots[1];
            else if (factor >= 2 && factor < 3)
                bank = (VmState) ((VmState) banks.slots[2]).slots[1];
            else if (factor >= 3 && factor < 17)
                bank = (VmState) ((VmState) banks.slots[1]).slots[1];
            ActionHandler.setTarget((Slot) getItemAt(clip, bank), handler.bodyRegion);
            setLooping(loopFlag, ((Slot) sound.slots[0]).bodyRegion);
            startPlayback(((Slot) sound.slots[0]).bodyRegion);
        }
    }

    /**
     * Places obj so that its centre is at (cx, cy): x is cx minus half the width and y is cy minus
     * half the height, both truncated toward zero. Redraw is flagged before and after the move.
     */
    public static void setCenter(short cx, short cy, GameState obj) {
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
        obj.posX = (short) (cx - obj.level / 2);
        obj.posY = (short) (cy - obj.cost / 2);
        ActionHandler.updateSpriteState(obj);
        if (obj.enabled) {
            ActionHandler.getPlayerSprite().dirty = true;
        }
    }

    /**
     * Menu code 6: continues the saved game. The record (entry 2 of the options bank, the one the
     * campaign autosave writes and code -97 reads) is rewound and read into the game state; the
     * caller then opens the game screen with -101.
     */
    public static void applyOption(VmState record, VmState game) {
        seekStream(0, record);
        load(record, game);
    }
}
