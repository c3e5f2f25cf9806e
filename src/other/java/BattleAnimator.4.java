/**
 * Holds a set of public static fields and chooseNextTarget, which turns the state in m and the
 * node table in m.slots[14] into one chosen node index and two offsets from it. When m.slots[12]
 * is non-null, the hero's slot phase is 0 and the caller passes a negative target, the method
 * first derives a target index from neighbour tables and the direction codes in m.slots[15]. It
 * then scans either that single node or indices 0 to 41, tracking the nearest node, the nearest
 * node lying ahead in the movement direction, and whether the point in shorts 3 and 4 of m falls
 * inside any node's bounds. Finally it settles on current, writes the offsets into shorts 7 and 8
 * of m and stores current as int 22 of the hero, which is taken from slot 6 of the root node's
 * store.
 */
public final class BattleAnimator {
    public static byte[] dataBytes;
    public static byte[] bufferBytes;
    public static risk activeRisk;
    public static byte[] extraBytes;
    public static short shortState;
    public static risk pendingRisk;
    public static SceneData activeScene;
    public static int counter;
    public static int[] values;
    public static EngineState engineState;
    public static Object sharedObject;
    public static boolean enabled = true;

    /**
     * Picks the scene node the unit should head to next, depending on its movement
     * direction, and stores the offset from the unit's position to that node.
     */
    public static void chooseNextTarget(int target, SceneData m) {
        // An index of -1 means nothing has been found yet. The matching distance is only compared
        // once its index is set, so the initial 0 distances never win by themselves.
        int nearestIndex = -1;
        int aheadIndex = -1;
        int nearestDist = 0;
        int aheadDist = 0;
        // outsideAll stays true until the point in shorts 3 and 4 of m lies strictly inside the
        // bounds of some scanned node. It decides, in the branch that clears int 3 and m.mask,
        // whether the nearest node or the ahead node wins.
        boolean outsideAll = true;
        boolean nearestWrapped = false;
        boolean aheadWrapped = false;
        // currentWrapped records whether the distance to the node already held in current was
        // measured across the wrap. It is used as the wrap flag when no ahead node is found and
        // current is kept.
        boolean currentWrapped = false;
        SceneData hero = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
        int current = getValue22(hero);
        // This pre-selection replaces target only when the caller passed a negative value. A
        // non-negative target skips it and restricts the later scan to that one index, provided
        // that the entry in m.slots[14] is non-null.
        if ((SceneData) m.slots[12] != null && ActorLifecycle.getSlotByIndex(hero).phase == 0 && target < 0) {
            int best = -1;
            int bestDir = -1;
            short bestCoord = 0;
            // heroNode is the same object as hero, so heroIndex equals the initial value of
            // current.
            SceneData heroNode = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
            byte heroState = ActorLifecycle.getByte4(heroNode);
            int heroIndex = getValue22(heroNode);
            // This test picks between two searches. When the hero's byte 4 is not 36 and heroIndex
            // differs from getInt0(1, m.slots[12]), candidates come from the six-entry neighbour
            // table of the linked node, filtered by heroDir. Otherwise, the else branch uses the
            // neighbour table of the hero's own node in m.slots[14].
            if (heroState != 36 && heroIndex != ActorLifecycle.getInt0(1, (SceneData) m.slots[12])) {
                // direction in which the hero's node lies as seen from the linked node
                int heroDir = -1;
                // The position i at which heroIndex appears in the linked node's neighbour table
                // indexes m.slots[15]. If heroIndex does not appear, heroDir stays -1 and no
                // branch below runs, so best remains -1. target then becomes -1 and the later scan
                // covers all 42 indices.
                for (int i = 0; i < 6; i++) {
                    if (heroIndex == ((int[]) ((SceneData) m.slots[12]).slots[7])[i]) {
                        heroDir = ((int[]) m.slots[15])[i];
                        break;
                    }
                }
                // Each heroDir branch holds up to four passes, gated by the sign of getInt1(5, m)
                // for the pos axis and getInt1(4, m) for the mask axis. A neighbour qualifies only
                // if its index is non-negative, its node entry is non-null and its status is
                // non-zero. A bestCoord of 0 doubles as "nothing picked yet". bestCoord is not
                // reset between passes, so a later pass compares its candidates against whatever
                // coordinate an earlier pass stored.
                if (heroDir == 0) {
                    // When getInt1(5, m) is negative, this pass keeps the neighbour with the
                    // smallest pos above the hero node's pos among direction codes 0, 7 and 6.
                    // Example: the hero node's pos is 100, A has code 0 and pos 140, and B has
                    // code 7 and pos 120. A is taken first with bestCoord 140, then B replaces it
                    // because 120 < 140.
                    if (ActorLifecycle.getInt1(5, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[heroIndex].pos && (((int[]) m.slots[15])[i] == 0 || ((int[]) m.slots[15])[i] == 7 || ((int[]) m.slots[15])[i] == 6)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                    // When getInt1(5, m) is positive, this pass mirrors the previous one. It keeps
                    // the largest pos below the hero node's pos among codes 0 and 1, and it has no
                    // fallback.
                    if (ActorLifecycle.getInt1(5, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[heroIndex].pos && (((int[]) m.slots[15])[i] == 0 || ((int[]) m.slots[15])[i] == 1)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                    }
                    // When getInt1(4, m) is negative, this pass works on the mask axis. It keeps
                    // the smallest mask above the hero node's mask among codes 0, 1 and 2, then
                    // applies the same fallback when nothing qualified.
                    if (ActorLifecycle.getInt1(4, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[heroIndex].mask && (((int[]) m.slots[15])[i] == 0 || ((int[]) m.slots[15])[i] == 1 || ((int[]) m.slots[15])[i] == 2)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                    // When getInt1(4, m) is positive, this pass keeps the largest mask below the
                    // hero node's mask among codes 0 and 7.
                    if (ActorLifecycle.getInt1(4, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[heroIndex].mask && (((int[]) m.slots[15])[i] == 0 || ((int[]) m.slots[15])[i] == 7)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                    }
                } else if (heroDir == 1) {
                    // With heroDir 1, both pos-axis passes accept only code 1. The fallback is
                    // attached to the negative pass only.
                    if (ActorLifecycle.getInt1(5, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[heroIndex].pos && ((int[]) m.slots[15])[i] == 1) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                    if (ActorLifecycle.getInt1(5, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[heroIndex].pos && ((int[]) m.slots[15])[i] == 1) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                    }
                    // In this mask pass, codes 1 and 2 are preferred and code 3 is secondary.
                    // bestDir records the code of the current pick, so a later neighbour's code
                    // can be weighed against it.
                    if (ActorLifecycle.getInt1(4, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[heroIndex].mask) {
                                    // A code 1 or 2 neighbour is taken when nothing is picked yet,
                                    // when its mask is below bestCoord, or when the current pick
                                    // has code 3 even if the new mask is larger. A code 3
                                    // neighbour is taken only when the pick is not code 1 or 2 and
                                    // its mask is smaller or nothing is picked. Example: A has
                                    // code 3 and mask 60 and is taken, then B has code 2 and mask
                                    // 80 and replaces it because bestDir is 3.
                                    if (((int[]) m.slots[15])[i] != 1 && ((int[]) m.slots[15])[i] != 2
                                            || bestCoord != 0 && ((SceneData[]) m.slots[14])[neighbour].mask >= bestCoord && bestDir != 3) {
                                        if (bestDir != 1 && bestDir != 2 && ((int[]) m.slots[15])[i] == 3
                                                && (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask < bestCoord)) {
                                            best = neighbour;
                                            bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                            bestDir = ((int[]) m.slots[15])[i];
                                        }
                                    } else {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                        bestDir = ((int[]) m.slots[15])[i];
                                    }
                                }
                            }
                        }
                    }
                    // This is the mirror of the previous pass. It looks for masks below the hero
                    // node's mask, with codes 1 and 0 preferred and code 7 secondary, and prefers
                    // the larger mask within the same rank.
                    if (ActorLifecycle.getInt1(4, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[heroIndex].mask) {
                                    if (((int[]) m.slots[15])[i] != 1 && ((int[]) m.slots[15])[i] != 0
                                            || bestCoord != 0 && ((SceneData[]) m.slots[14])[neighbour].mask <= bestCoord && bestDir != 7) {
                                        if (bestDir != 1 && bestDir != 0 && ((int[]) m.slots[15])[i] == 7
                                                && (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask > bestCoord)) {
                                            best = neighbour;
                                            bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                            bestDir = ((int[]) m.slots[15])[i];
                                        }
                                    } else {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                        bestDir = ((int[]) m.slots[15])[i];
                                    }
                                }
                            }
                        }
                    }
                } else if (heroDir == 2) {
                    // With heroDir 2, the passes accept codes 2, 3 and 4 here, then 2 and 1, then
                    // 2 and 3, then 2, 1 and 0. The fallback is attached to the pos-negative and
                    // mask-positive passes.
                    if (ActorLifecycle.getInt1(5, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[heroIndex].pos && (((int[]) m.slots[15])[i] == 2 || ((int[]) m.slots[15])[i] == 3 || ((int[]) m.slots[15])[i] == 4)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                    // This pass has no fallback, so a pick from the pass above stands unless a
                    // qualifying neighbour also beats the shared bestCoord.
                    if (ActorLifecycle.getInt1(5, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[heroIndex].pos && (((int[]) m.slots[15])[i] == 2 || ((int[]) m.slots[15])[i] == 1)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                    }
                    // The mask-axis passes for heroDir 2 use plain closest-beyond selection, as in
                    // the heroDir 0 branch.
                    if (ActorLifecycle.getInt1(4, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[heroIndex].mask && (((int[]) m.slots[15])[i] == 2 || ((int[]) m.slots[15])[i] == 3)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                    }
                    if (ActorLifecycle.getInt1(4, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[heroIndex].mask && (((int[]) m.slots[15])[i] == 2 || ((int[]) m.slots[15])[i] == 1 || ((int[]) m.slots[15])[i] == 0)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                } else if (heroDir == 3) {
                    // With heroDir 3, the pos passes use preference ranking. For larger pos, codes
                    // 3 and 4 rank over code 5. For smaller pos, codes 3 and 2 rank over code 1.
                    if (ActorLifecycle.getInt1(5, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[heroIndex].pos) {
                                    // This has the same shape as the heroDir 1 mask pass. A
                                    // preferred code wins when nothing is picked, when it is
                                    // closer, or when it displaces a secondary-code pick. A
                                    // secondary code wins only over a pick that is not preferred,
                                    // and only when it is closer.
                                    if (((int[]) m.slots[15])[i] != 3 && ((int[]) m.slots[15])[i] != 4
                                            || bestCoord != 0 && ((SceneData[]) m.slots[14])[neighbour].pos >= bestCoord && bestDir != 5) {
                                        if (bestDir != 3 && bestDir != 4 && ((int[]) m.slots[15])[i] == 5
                                                && (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos < bestCoord)) {
                                            best = neighbour;
                                            bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                            bestDir = ((int[]) m.slots[15])[i];
                                        }
                                    } else {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                        bestDir = ((int[]) m.slots[15])[i];
                                    }
                                }
                            }
                        }
                    }
                    // For smaller pos, the preferred codes 3 and 2 win over a held code 1 pick
                    // regardless of distance.
                    if (ActorLifecycle.getInt1(5, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[heroIndex].pos) {
                                    if (((int[]) m.slots[15])[i] != 3 && ((int[]) m.slots[15])[i] != 2
                                            || bestCoord != 0 && ((SceneData[]) m.slots[14])[neighbour].pos <= bestCoord && bestDir != 1) {
                                        if (bestDir != 3 && bestDir != 2 && ((int[]) m.slots[15])[i] == 1
                                                && (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos > bestCoord)) {
                                            best = neighbour;
                                            bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                            bestDir = ((int[]) m.slots[15])[i];
                                        }
                                    } else {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                        bestDir = ((int[]) m.slots[15])[i];
                                    }
                                }
                            }
                        }
                    }
                    // The mask passes for heroDir 3 accept code 3 only. The fallback follows the
                    // positive pass.
                    if (ActorLifecycle.getInt1(4, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[heroIndex].mask && ((int[]) m.slots[15])[i] == 3) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                    }
                    if (ActorLifecycle.getInt1(4, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[heroIndex].mask && ((int[]) m.slots[15])[i] == 3) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                } else if (heroDir == 4) {
                    // heroDir 4 uses plain selection throughout: codes 4 and 5, then codes 4, 3
                    // and 2 on the pos axis; codes 4 and 3, then codes 4, 5 and 6 on the mask
                    // axis. The fallback follows the mask-positive pass.
                    if (ActorLifecycle.getInt1(5, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[heroIndex].pos && (((int[]) m.slots[15])[i] == 4 || ((int[]) m.slots[15])[i] == 5)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                    }
                    if (ActorLifecycle.getInt1(5, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[heroIndex].pos && (((int[]) m.slots[15])[i] == 4 || ((int[]) m.slots[15])[i] == 3 || ((int[]) m.slots[15])[i] == 2)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                    }
                    if (ActorLifecycle.getInt1(4, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[heroIndex].mask && (((int[]) m.slots[15])[i] == 4 || ((int[]) m.slots[15])[i] == 3)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                    }
                    if (ActorLifecycle.getInt1(4, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[heroIndex].mask && (((int[]) m.slots[15])[i] == 4 || ((int[]) m.slots[15])[i] == 5 || ((int[]) m.slots[15])[i] == 6)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                } else if (heroDir == 5) {
                    // With heroDir 5, both pos passes accept code 5 only, and the fallback follows
                    // the positive pass.
                    if (ActorLifecycle.getInt1(5, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[heroIndex].pos && ((int[]) m.slots[15])[i] == 5) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                    }
                    if (ActorLifecycle.getInt1(5, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[heroIndex].pos && ((int[]) m.slots[15])[i] == 5) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                    // The mask passes for heroDir 5 use preference ranking. For larger mask, codes
                    // 5 and 4 rank over code 3. For smaller mask, codes 5 and 6 rank over code 7.
                    if (ActorLifecycle.getInt1(4, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[heroIndex].mask) {
                                    if (((int[]) m.slots[15])[i] != 5 && ((int[]) m.slots[15])[i] != 4
                                            || bestCoord != 0 && ((SceneData[]) m.slots[14])[neighbour].mask >= bestCoord && bestDir != 3) {
                                        if (bestDir != 5 && bestDir != 4 && ((int[]) m.slots[15])[i] == 3
                                                && (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask < bestCoord)) {
                                            best = neighbour;
                                            bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                            bestDir = ((int[]) m.slots[15])[i];
                                        }
                                    } else {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                        bestDir = ((int[]) m.slots[15])[i];
                                    }
                                }
                            }
                        }
                    }
                    // A held code 7 pick is displaced by any qualifying code 5 or 6 neighbour,
                    // whatever its mask.
                    if (ActorLifecycle.getInt1(4, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[heroIndex].mask) {
                                    if (((int[]) m.slots[15])[i] != 5 && ((int[]) m.slots[15])[i] != 6
                                            || bestCoord != 0 && ((SceneData[]) m.slots[14])[neighbour].mask <= bestCoord && bestDir != 7) {
                                        if (bestDir != 5 && bestDir != 6 && ((int[]) m.slots[15])[i] == 7
                                                && (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask > bestCoord)) {
                                            best = neighbour;
                                            bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                            bestDir = ((int[]) m.slots[15])[i];
                                        }
                                    } else {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                        bestDir = ((int[]) m.slots[15])[i];
                                    }
                                }
                            }
                        }
                    }
                } else if (heroDir == 6) {
                    // heroDir 6 uses plain selection: codes 6 and 5, then codes 6, 7 and 0 on pos;
                    // codes 6, 5 and 4 with fallback, then codes 6 and 7 on mask.
                    if (ActorLifecycle.getInt1(5, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[heroIndex].pos && (((int[]) m.slots[15])[i] == 6 || ((int[]) m.slots[15])[i] == 5)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                    }
                    if (ActorLifecycle.getInt1(5, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[heroIndex].pos && (((int[]) m.slots[15])[i] == 6 || ((int[]) m.slots[15])[i] == 7 || ((int[]) m.slots[15])[i] == 0)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                    }
                                }
                            }
                        }
                    }
                    if (ActorLifecycle.getInt1(4, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[heroIndex].mask && (((int[]) m.slots[15])[i] == 6 || ((int[]) m.slots[15])[i] == 5 || ((int[]) m.slots[15])[i] == 4)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                    if (ActorLifecycle.getInt1(4, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[heroIndex].mask && (((int[]) m.slots[15])[i] == 6 || ((int[]) m.slots[15])[i] == 7)) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                    }
                } else if (heroDir == 7) {
                    // With heroDir 7, the pos passes use preference ranking. For larger pos, codes
                    // 7 and 6 rank over code 5.
                    if (ActorLifecycle.getInt1(5, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[heroIndex].pos) {
                                    if (((int[]) m.slots[15])[i] != 7 && ((int[]) m.slots[15])[i] != 6
                                            || bestCoord != 0 && ((SceneData[]) m.slots[14])[neighbour].pos >= bestCoord && bestDir != 5) {
                                        if (bestDir != 7 && bestDir != 6 && ((int[]) m.slots[15])[i] == 5
                                                && (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos < bestCoord)) {
                                            best = neighbour;
                                            bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                            bestDir = ((int[]) m.slots[15])[i];
                                        }
                                    } else {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                        bestDir = ((int[]) m.slots[15])[i];
                                    }
                                }
                            }
                        }
                    }
                    // For smaller pos, codes 7 and 0 rank over code 1.
                    if (ActorLifecycle.getInt1(5, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[heroIndex].pos) {
                                    if (((int[]) m.slots[15])[i] != 7 && ((int[]) m.slots[15])[i] != 0
                                            || bestCoord != 0 && ((SceneData[]) m.slots[14])[neighbour].pos <= bestCoord && bestDir != 1) {
                                        if (bestDir != 7 && bestDir != 0 && ((int[]) m.slots[15])[i] == 1
                                                && (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].pos > bestCoord)) {
                                            best = neighbour;
                                            bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                            bestDir = ((int[]) m.slots[15])[i];
                                        }
                                    } else {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].pos;
                                        bestDir = ((int[]) m.slots[15])[i];
                                    }
                                }
                            }
                        }
                    }
                    // The mask passes for heroDir 7 accept code 7 only. The fallback follows the
                    // negative pass.
                    if (ActorLifecycle.getInt1(4, m) < 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[heroIndex].mask && ((int[]) m.slots[15])[i] == 7) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask < bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                        if (best == -1) {
                            best = ActorLifecycle.getInt0(1, (SceneData) m.slots[12]);
                        }
                    }
                    if (ActorLifecycle.getInt1(4, m) > 0) {
                        for (int i = 0; i < 6; i++) {
                            int neighbour = ((int[]) ((SceneData) m.slots[12]).slots[7])[i];
                            if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0) {
                                if (((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[heroIndex].mask && ((int[]) m.slots[15])[i] == 7) {
                                    if (bestCoord == 0 || ((SceneData[]) m.slots[14])[neighbour].mask > bestCoord) {
                                        best = neighbour;
                                        bestCoord = ((SceneData[]) m.slots[14])[neighbour].mask;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // This branch reads the neighbour table of the hero's own node, not the linked
                // node's. Unlike the directional passes, only one axis is examined, because the
                // else-if chain lets a non-zero getInt1(5, m) take precedence over getInt1(4, m).
                if (ActorLifecycle.getInt1(5, m) < 0) {
                    for (int idx = 0; idx < 6; ++idx) {
                        int neighbour = ((int[]) ((SceneData[]) m.slots[14])[heroIndex].slots[7])[idx];
                        if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0 && ((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[heroIndex].pos) {
                            // Among neighbours with a larger pos, code 5 outranks 6, which
                            // outranks 4. Once a higher-ranked code is held, neighbours with
                            // lower-ranked codes are skipped.
                            if (((int[]) m.slots[15])[idx] == 5 && (bestDir != 5 || (best == 5 && ((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[best].pos))) {
                                best = neighbour;
                                bestDir = 5;
                            } else if (((int[]) m.slots[15])[idx] == 6 && bestDir != 5 && (bestDir != 6 || (best == 6 && ((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[best].pos))) {
                                best = neighbour;
                                bestDir = 6;
                            } else if (((int[]) m.slots[15])[idx] == 4 && bestDir != 5 && bestDir != 6 && (bestDir != 4 || (best == 4 && ((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[best].pos))) {
                                best = neighbour;
                                bestDir = 4;
                            }
                        }
                    }
                } else if (ActorLifecycle.getInt1(5, m) > 0) {
                    // Among neighbours with a smaller pos, code 1 outranks 0, which outranks 2.
                    for (int idx = 0; idx < 6; ++idx) {
                        int neighbour = ((int[]) ((SceneData[]) m.slots[14])[heroIndex].slots[7])[idx];
                        if (neighbour >= 0 && ((SceneData[]) m.slots[14])[neighbour] != null && ((SceneData[]) m.slots[14])[neighbour].status != 0 && ((SceneData[]) m.slots[14])[neighbour].pos < ((SceneData[]) m.slots[14])[heroIndex].pos) {
                            if (((int[]) m.slots[15])[idx] == 1 && (bestDir != 1 || (best == 1 && ((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[best].pos))) {
                                best = neighbour;
                                bestDir = 1;
                            } else if (((int[]) m.slots[15])[idx] == 0 && bestDir != 1 && (bestDir != 0 || (best == 0 && ((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[best].pos))) {
                                best = neighbour;
                                bestDir = 0;
                            } else if (((int[]) m.slots[15])[idx] == 2 && bestDir != 1 && bestDir != 0 && (bestDir != 2 || (best == 2 && ((SceneData[]) m.slots[14])[neighbour].pos > ((SceneData[]) m.slots[14])[best].pos))) {
                                best = neighbour;
                                bestDir = 2;
                            }
                        }
                    }
                } else if (ActorLifecycle.getInt1(4, m) < 0) {
                    // Among neighbours with a larger mask, code 3 outranks 2, which outranks 4.
                    for (int idx = 0; idx < 6; ++idx) {
                        int neighbour = ((int[]) ((SceneData[]) m.slots[14])[heroIndex].slots[7])[idx];
                        // Neighbours with a negative index, a null node or status 0 are skipped
                        // before any ranking.
                        if (neighbour < 0 || ((SceneData[]) m.slots[14])[neighbour] == null || ((SceneData[]) m.slots[14])[neighbour].status == 0) continue;
                        // When getInt1(6, m) is 2, which is the same value that enables wrapped
                        // distances below, the pair heroIndex 19 and neighbour 1 is taken
                        // immediately and the loop stops. Any earlier pick is discarded.
                        if (ActorLifecycle.getInt1(6, m) == 2 && heroIndex == 19 && neighbour == 1) {
                            best = neighbour;
                            break;
                        }
                        if (((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[heroIndex].mask) {
                            if (((int[]) m.slots[15])[idx] == 3 && (bestDir != 3 || (best == 3 && ((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[best].mask))) {
                                best = neighbour;
                                bestDir = 3;
                                continue;
                            }
                            if (((int[]) m.slots[15])[idx] == 2 && bestDir != 3 && (bestDir != 2 || (best == 2 && ((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[best].mask))) {
                                best = neighbour;
                                bestDir = 2;
                                continue;
                            }
                            // This inverted test lets a code 4 neighbour through only when no code
                            // 3 or 2 pick is held.
                            if (((int[]) m.slots[15])[idx] != 4 || bestDir == 3 || bestDir == 2 || bestDir == 4 && (best != 4 || ((SceneData[]) m.slots[14])[neighbour].mask >= ((SceneData[]) m.slots[14])[best].mask)) continue;
                            best = neighbour;
                            bestDir = 4;
                        }
                    }
                } else if (ActorLifecycle.getInt1(4, m) > 0) {
                    // Among neighbours with a smaller mask, code 7 outranks 0, which outranks 6.
                    // The mirrored special pair is heroIndex 1 with neighbour 19.
                    for (int idx = 0; idx < 6; ++idx) {
                        int neighbour = ((int[]) ((SceneData[]) m.slots[14])[heroIndex].slots[7])[idx];
                        if (neighbour < 0 || ((SceneData[]) m.slots[14])[neighbour] == null || ((SceneData[]) m.slots[14])[neighbour].status == 0) continue;
                        if (ActorLifecycle.getInt1(6, m) == 2 && heroIndex == 1 && neighbour == 19) {
                            best = neighbour;
                            break;
                        }
                        if (((SceneData[]) m.slots[14])[neighbour].mask < ((SceneData[]) m.slots[14])[heroIndex].mask) {
                            if (((int[]) m.slots[15])[idx] == 7 && (bestDir != 7 || (best == 7 && ((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[best].mask))) {
                                best = neighbour;
                                bestDir = 7;
                                continue;
                            }
                            if (((int[]) m.slots[15])[idx] == 0 && bestDir != 7 && (bestDir != 0 || (best == 0 && ((SceneData[]) m.slots[14])[neighbour].mask > ((SceneData[]) m.slots[14])[best].mask))) {
                                best = neighbour;
                                bestDir = 0;
                                continue;
                            }
                            if (((int[]) m.slots[15])[idx] != 6 || bestDir == 7 || bestDir == 0 || bestDir == 6 && (best != 6 || ((SceneData[]) m.slots[14])[neighbour].mask <= ((SceneData[]) m.slots[14])[best].mask)) continue;
                            best = neighbour;
                            bestDir = 6;
                        }
                    }
                }
                // If no neighbour qualifies, the target stays on the hero's own node, so this
                // branch never yields -1.
                if (best == -1) {
                    best = heroIndex;
                }
            }
            // target can still be -1 here when a directional branch found nothing and had no
            // fallback. The scan below then covers every index.
            target = best;
        }
        int from;
        int to;
        // A usable target limits the scan to the half-open range [target, target + 1). A null
        // entry or a negative target widens it to [0, 42), so m.slots[14] must hold at least 42
        // entries.
        if (target >= 0) {
            if (((SceneData[]) m.slots[14])[target] == null) {
                from = 0;
                to = 42;
            } else {
                from = target;
                to = target + 1;
            }
        } else {
            from = 0;
            to = 42;
        }
        // A single pass collects three results at once: the nearest node, the closest node ahead,
        // and whether any node contains the point.
        for (int idx = from; idx < to; ++idx) {
            SceneData node = ((SceneData[]) m.slots[14])[idx];
            // A null node is always skipped. A node with status 0 is skipped only when m.slots[12]
            // is non-null and m.slots[13] is null; otherwise it is scanned as well.
            if (node == null || !((SceneData) m.slots[12] == null || (SceneData) m.slots[13] != null || node.status != 0)) continue;
            boolean wrapped = false;
            int dX;
            // dX is the absolute difference between short 3 of m and node.mask, computed by
            // branching instead of Math.abs.
            if (getShortAt(3, m) < node.mask) {
                dX = node.mask - getShortAt(3, m);
            } else {
                dX = getShortAt(3, m) - node.mask;
            }
            // on a wrapping map the shorter way round may cross the edge
            if (ActorLifecycle.getInt1(6, m) == 2 && dX > getShortAt(14, m) / 2) {
                wrapped = true;
                if (idx == current) {
                    currentWrapped = true;
                }
                dX = getShortAt(21, m) - dX;
            }
            int dY;
            if (getShortAt(4, m) < node.pos) {
                dY = node.pos - getShortAt(4, m);
            } else {
                dY = getShortAt(4, m) - node.pos;
            }
            // The comparison uses the squared distance; no square root is needed because only the
            // ordering matters.
            int dist = dX * dX + dY * dY;
            // The bounds test runs only until the first containing node is found. The strict
            // inequalities mean that a point lying exactly on an edge does not count as inside.
            if (outsideAll) {
                // position lies inside this node's bounds
                short left = ((GameObject) node.slots[4]).column;
                short right = (short) (left + ((GameObject) node.slots[4]).posX);
                short top = ((GameObject) node.slots[4]).damage;
                short bottom = (short) (top + ((GameObject) node.slots[4]).speed);
                // The rectangle spans column to column + posX on the axis of short 3, and damage
                // to damage + speed on the axis of short 4.
                if (left < getShortAt(3, m) && getShortAt(3, m) < right && top < getShortAt(4, m) && getShortAt(4, m) < bottom) {
                    outsideAll = false;
                }
            }
            // Because the comparison is strict, the lowest index wins among equal distances.
            if (nearestIndex == -1 || dist < nearestDist) {
                nearestWrapped = wrapped;
                nearestIndex = idx;
                nearestDist = dist;
            }
            // The node already held in current is never a candidate for ahead, so a move always
            // goes to a different node.
            boolean ahead = false;
            if (idx != current) {
                boolean flipped = wrapped;
                SceneData heroRef = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
                SceneData candidate = ((SceneData[]) m.slots[14])[idx];
                // The default windows are 60 across and 50 along. They are replaced by shorts 14
                // and 10 of m under the same condition that gates the pre-selection.
                short rangeX = 60;
                short rangeY = 50;
                if ((SceneData) m.slots[12] != null && ActorLifecycle.getSlotByIndex(heroRef).phase == 0) {
                    rangeX = getShortAt(14, m);
                    rangeY = getShortAt(10, m);
                }
                // whether the candidate lies in the direction of movement
                boolean inFront = false;
                // The pos-axis sign is checked first, then the mask-axis sign. Each test can only
                // set inFront to true. On a wrapped node, the mask-axis step inverts the combined
                // result, including a true that the pos test set.
                if (ActorLifecycle.getInt1(5, m) > 0) {
                    if (candidate.pos <= getShortAt(4, m)) {
                        inFront = true;
                    }
                } else if (ActorLifecycle.getInt1(5, m) < 0 && candidate.pos >= getShortAt(4, m)) {
                    inFront = true;
                }
                // Example: with getInt1(4, m) positive, candidate.mask no greater than short 3
                // sets inFront. If the distance was wrapped, the flag flips to false.
                if (ActorLifecycle.getInt1(4, m) > 0) {
                    if (candidate.mask <= getShortAt(3, m)) {
                        inFront = true;
                    }
                    if (flipped) {
                        inFront = !inFront;
                    }
                } else if (ActorLifecycle.getInt1(4, m) < 0) {
                    if (candidate.mask >= getShortAt(3, m)) {
                        inFront = true;
                    }
                    if (flipped) {
                        inFront = !inFront;
                    }
                }
                boolean inRange = false;
                // A non-zero pos direction checks the candidate's mask within the open window
                // around short 3. Otherwise, a non-zero mask direction checks pos around short 4.
                // With short 3 at 200 and rangeX at 60, masks from 141 to 259 pass.
                if (inFront) {
                    if (ActorLifecycle.getInt1(5, m) != 0) {
                        if (candidate.mask > getShortAt(3, m) - rangeX && candidate.mask < getShortAt(3, m) + rangeX) {
                            inRange = true;
                        }
                    } else if (ActorLifecycle.getInt1(4, m) != 0 && candidate.pos > getShortAt(4, m) - rangeY && candidate.pos < getShortAt(4, m) + rangeY) {
                        inRange = true;
                    }
                }
                ahead = inRange;
            }
            // The closest ahead node is kept; the comparison is strict, so a later node at equal
            // distance does not replace it.
            if (!ahead || aheadIndex != -1 && dist >= aheadDist) continue;
            aheadWrapped = wrapped;
            aheadIndex = idx;
            aheadDist = dist;
        }
        // wrapTarget is the wrap flag of the node that ends up in current, and it chooses the
        // offset formula below.
        boolean wrapTarget = false;
        // When int 3 of m is at most 0 and m's own mask is 0, the ahead node is taken if one
        // exists. Otherwise current is kept together with currentWrapped.
        if (ActorLifecycle.getInt1(3, m) <= 0 && m.mask == 0) {
            if (aheadIndex != -1) {
                wrapTarget = aheadWrapped;
                current = aheadIndex;
            } else {
                wrapTarget = currentWrapped;
            }
        } else {
            // Clearing int 3 and m.mask means that the next call takes the first branch unless
            // something sets them again.
            setIntAt(3, 0, m);
            m.mask = 0;
            // When the point lies inside a node, the nearest node wins. Otherwise the ahead node
            // is preferred, then the nearest. If neither exists, current and a false wrap flag
            // remain.
            if (!outsideAll) {
                if (nearestIndex != -1) {
                    wrapTarget = nearestWrapped;
                    current = nearestIndex;
                }
            } else if (aheadIndex != -1) {
                wrapTarget = aheadWrapped;
                current = aheadIndex;
            } else if (nearestIndex != -1) {
                wrapTarget = nearestWrapped;
                current = nearestIndex;
            }
        }
        // The sprite update receives the final current before the offsets are written.
        if (ActorLifecycle.getByte4(hero) == 36 && (SceneData) m.slots[12] != null) {
            ActorLifecycle.updateSprites(current, false, true, m);
        }
        // Example: short 3 is 50, the node's mask is 750 and short 21 is 800, which gives 50 + 800
        // - 750 = 100.
        if (wrapTarget) {
            if (getShortAt(3, m) < ((SceneData[]) m.slots[14])[current].mask) {
                setShortAt(7, (short) (getShortAt(3, m) + getShortAt(21, m) - ((SceneData[]) m.slots[14])[current].mask), m);
            } else {
                // Example: short 3 is 750, the node's mask is 50 and short 21 is 800, which gives
                // 750 - 800 - 50 = -100.
                setShortAt(7, (short) (getShortAt(3, m) - getShortAt(21, m) - ((SceneData[]) m.slots[14])[current].mask), m);
            }
            // On the wrapped path only, a non-zero getInt1(0, m) scales the offset when the hero's
            // slot phase is non-zero. A factor of -1 negates it.
            if (ActorLifecycle.getInt1(0, m) != 0 && ActorLifecycle.getSlotByIndex(hero).phase != 0) {
                setShortAt(7, (short) (ActorLifecycle.getInt1(0, m) * getShortAt(7, m)), m);
            }
        } else {
            // Without wrapping, the offset is the plain difference, narrowed to short with Java's
            // silent truncation.
            setShortAt(7, (short) (getShortAt(3, m) - ((SceneData[]) m.slots[14])[current].mask), m);
        }
        // The pos offset is never wrapped; only the axis of short 3 and mask wraps.
        setShortAt(8, (short) (getShortAt(4, m) - ((SceneData[]) m.slots[14])[current].pos), m);
        // The chosen index is written back to int 22 of the hero.
        setIntAt(22, current, hero);
        // getNode(hero) is called twice, so copyPair runs only when it yields a non-null result
        // and then uses that result's cacheBuffer.
        if (getNode(hero) != null) {
            ActorLifecycle.copyPair(getNode(hero).cacheBuffer);
        }
    }

}
