/*
 * Static helpers for a battle scene that work on shared SceneData slot arrays and GameObject
 * trees. Movement stepping compares a position short against bands built from other shorts of the
 * same scene, and the reset routine writes every per-scene table back to its sentinel values.
 * Event and state codes are routed by node type or scene flag; anything not handled is forwarded
 * to ActorLifecycle. One routine loads a RecordStore record into a scene buffer and accepts it
 * only when its CRC32 matches. The rest lay out child nodes, copy geometry between node pairs,
 * place spawned sprites and set a status indicator's frame and visibility.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleAnimator {
    public static byte[] dataBytes;

    public static byte[] scratchBytes;

    public static risk riskCache;

    public static byte[] cacheBuffer;

    public static short phase;

    public static risk riskLevel;

    public static SceneData activeScene;

    public static Image image;

    public static boolean dirty;

    public static GameObject activeSprite;

    public static int counter;

    public static short[] offsets;

    public static int[] indexBuffer;

    public static BundleHolder activeHolder;

    public static Object lock;

    public static boolean enabled = true;

    public static int[] counters;

    public static HolderReader currentState;

    /**
     * Picks a direction from short 0 with the sign of short 7, or, when short 0 is zero, from the
     * sign of int 4. It then acts on position short 3 against bands built from short 14 and short
     * 22. With short 14 = 100 and short 22 = 20 the bands are c1 = 25, c3 = 75, center = 100, d1 =
     * 120, d2 = 140, lastDistance = -20 and lastDistancePlus = -40.
     */
    public static void updateMove(boolean direction, SceneData scene) {
        int lastDistancePlus = -2 * getShortAt(22, scene);
        int lastDistance = -getShortAt(22, scene);
        // Integer division truncates, so short 14 = 14 gives c1 = 3 and c3 = 42 / 4 = 10.
        int c1 = getShortAt(14, scene) / 4;
        int c3 = 3 * getShortAt(14, scene) / 4;
        short center = getShortAt(14, scene);
        int d1 = getShortAt(14, scene) + getShortAt(22, scene);
        int d2 = getShortAt(14, scene) + 2 * getShortAt(22, scene);
        // Stays 0 when no source gives a sign, and then neither band block below runs.
        int currentMovingDirection = 0;
        if (getShortAt(0, scene) != 0) {
            if ((getShortAt(0, scene) != 0) && (getShortAt(7, scene) > 0)) {
                currentMovingDirection = 1;
            } else {
                if ((getShortAt(0, scene) != 0) && (getShortAt(7, scene) < 0)) {
                    currentMovingDirection = -1;
                }
            }
        } else if (ActorLifecycle.getInt1(4, scene) > 0) {
            currentMovingDirection = 1;
        } else if (ActorLifecycle.getInt1(4, scene) < 0) {
            currentMovingDirection = -1;
        }
        // With direction set, only the lastDistance test applies, and the method returns before
        // the band logic.
        if (direction) {
            if (getShortAt(3, scene) < lastDistance) {
                ActorLifecycle.stepPosition(scene);
                ActorLifecycle.applyPostTurnEffects(false, scene);
                applyAdjustments(scene);
            } else {
                if (ActorLifecycle.getInt1(0, scene) != 0) {
                    ActorLifecycle.applyPostTurnEffects(false, scene);
                    applyAdjustments(scene);
                }
            }
            return;
        }
        // Forward bands, checked from the innermost out. Below lastDistance it steps toward
        // centre. From lastDistance up to 0 it steps only when int 0 is zero, and from c1 up to c3
        // it adjusts when int 0 is zero and short 2 is set. From center up to d1 it applies
        // post-turn effects; from 0 to c1 and from c3 to center nothing runs. With the sample
        // bands, a position of 50 adjusts and -30 steps toward centre.
        if ((currentMovingDirection == 1) && (getShortAt(3, scene) < d2) && (getShortAt(3, scene) < d1)) {
            if (getShortAt(3, scene) < center) {
                if (getShortAt(3, scene) < c3) {
                    if (getShortAt(3, scene) < c1) {
                        if (getShortAt(3, scene) < 0) {
                            if (getShortAt(3, scene) < lastDistance) {
                                stepTowardCenter(scene);
                            } else {
                                if (ActorLifecycle.getInt1(0, scene) == 0) {
                                    ActorLifecycle.stepPosition(scene);
                                }
                            }
                        }
                    } else {
                        if ((ActorLifecycle.getInt1(0, scene) == 0) && (getShortAt(2, scene) != 0)) {
                            applyAdjustments(scene);
                        }
                    }
                }
            } else if (ActorLifecycle.getInt1(0, scene) == 1 && getShortAt(2, scene) == 0) {
                ActorLifecycle.applyPostTurnEffects(false, scene);
            } else if (ActorLifecycle.getInt1(13, scene) != ActorLifecycle.getInt1(0, scene)) {
                ActorLifecycle.applyPostTurnEffects(true, scene);
            }
        }
        // Mirror for direction -1, with a different outer band. Above d1 it steps toward centre,
        // and from center to d1 it steps when int 0 is zero. From c1 to c3 it adjusts, and from
        // lastDistance to 0 post-turn effects run, with int 0 == -1 as the trigger. Because the
        // direction is 1 or -1, at most one of the two blocks runs.
        if ((currentMovingDirection == -1) && (getShortAt(3, scene) > lastDistancePlus) && (getShortAt(3, scene) > lastDistance)) {
            if (getShortAt(3, scene) > 0) {
                if (getShortAt(3, scene) > c1) {
                    if (getShortAt(3, scene) > c3) {
                        if (getShortAt(3, scene) > center) {
                            if (getShortAt(3, scene) > d1) {
                                stepTowardCenter(scene);
                            } else {
                                if (ActorLifecycle.getInt1(0, scene) == 0) {
                                    ActorLifecycle.stepPosition(scene);
                                }
                            }
                        }
                    } else {
                        if ((ActorLifecycle.getInt1(0, scene) == 0) && (getShortAt(2, scene) != 0)) {
                            applyAdjustments(scene);
                        }
                    }
                }
            } else if (ActorLifecycle.getInt1(0, scene) == -1 && getShortAt(2, scene) == 0) {
                ActorLifecycle.applyPostTurnEffects(false, scene);
            } else if (ActorLifecycle.getInt1(13, scene) != ActorLifecycle.getInt1(0, scene)) {
                ActorLifecycle.applyPostTurnEffects(true, scene);
            }
        }
    }

    /**
     * Writes every scene table back to its start values without allocating anything. Each slot
     * must already hold an array of the cast type and length, or a ClassCastException or
     * ArrayIndexOutOfBoundsException is thrown. Int slots set to -1 use -1 as their empty marker.
     */
    public static void reset(SceneData scene) {
        setShortAt(5, (short) 0, scene);
        setShortAt(4, (short) 0, scene);
        setShortAt(2, (short) 0, scene);
        setIntAt(2, -1, scene);
        setIntAt(8, -1, scene);
        setIntAt(6, -1, scene);
        setIntAt(22, -1, scene);
        scene.status = 0;
        setIntAt(19, 0, scene);
        setIntAt(20, 0, scene);
        setIntAt(25, 0, scene);
        setIntAt(21, -1, scene);
        setIntAt(3, -1, scene);
        setIntAt(24, 0, scene);
        // The per-slot tables all have six entries; int slots 7 and 17 are also cleared on each of
        // these passes.
        for (int i = 0; i < 6; i++) {
            ((int[]) scene.slots[30])[i] = 0;
            ((int[]) scene.slots[23])[i] = 0;
            ((int[]) scene.slots[28])[i] = 0;
            ((boolean[]) scene.slots[4])[i] = false;
            // Slot 36 is a 6 by 9 int table, and every row is cleared.
            for (int j = 0; j < 9; j++) {
                ((int[][]) scene.slots[36])[i][j] = 0;
            }
            ((int[]) scene.slots[22])[i] = 0;
            ((boolean[]) scene.slots[9])[i] = false;
            setIntAt(7, 0, scene);
            setIntAt(17, 0, scene);
        }
        // Both entries of the two-entry flag arrays get all false and 0 when hasFlag holds,
        // otherwise all true and 2. hasFlag is evaluated again on each pass.
        for (int i = 0; i < 2; i++) {
            if (ActorLifecycle.hasFlag(scene)) {
                ((boolean[]) scene.slots[8])[i] = false;
                ((byte[]) scene.slots[10])[i] = 0;
                ((boolean[]) scene.slots[3])[i] = false;
                ((boolean[]) scene.slots[2])[i] = false;
                ((boolean[]) scene.slots[7])[i] = false;
                ((boolean[]) scene.slots[5])[i] = false;
                ((boolean[]) scene.slots[6])[i] = false;
            } else {
                ((boolean[]) scene.slots[8])[i] = true;
                ((byte[]) scene.slots[10])[i] = 2;
                ((boolean[]) scene.slots[3])[i] = true;
                ((boolean[]) scene.slots[2])[i] = true;
                ((boolean[]) scene.slots[7])[i] = true;
                ((boolean[]) scene.slots[5])[i] = true;
                ((boolean[]) scene.slots[6])[i] = true;
            }
        }
        // The 42-entry tables use -1 as the empty value in slots 31 and 32 and 0 in slot 33.
        for (int i = 0; i < 42; i++) {
            ((int[]) scene.slots[31])[i] = -1;
            ((int[]) scene.slots[33])[i] = 0;
            ((int[]) scene.slots[32])[i] = -1;
        }
        scene.pos = 0;
        for (int i = 0; i < 6; i++) {
            ((int[]) scene.slots[24])[i] = -1;
        }
        // resetTables runs after pos and slot 24 are cleared and before slots 34, 35 and 29 are
        // reset.
        resetTables(scene);
        for (int i = 0; i < 6; i++) {
            ((int[]) scene.slots[34])[i] = 0;
            ((int[]) scene.slots[35])[i] = 0;
            ((int[]) scene.slots[29])[i] = -1;
        }
        setIntAt(23, 0, scene);
    }

    public static void setReady(boolean v, GameObject node) {
        // Acts only on a real change, so calling it again with the same value does nothing.
        if (node.ready != v) {
            node.ready = v;
            // On becoming ready, the first two cells are copied from makePair(posX, speed).
            // Non-type-3 nodes then reset the handler of store slot 11, release its handle, clear
            // the mask of slot 6 and send state -94 to the slot 4 scene.
            if (v) {
                refreshFlag(node);
                short[] cells = node.cells;
                short[] pair = makePair(node.posX, node.speed);
                cells[0] = pair[0];
                cells[1] = pair[1];
                if (node.type != 3) {
                    refreshFlag(node);
                    resetHandler((SceneData) node.store.slots[11]);
                    ActorLifecycle.releaseHandle((SceneData) node.store.slots[11]);
                    ((SceneData) node.store.slots[6]).mask = 0;
                    dispatchState(-94, (SceneData) node.store.slots[4]);
                }
            } else {
                // On becoming not ready, a non-type-3 node raises mask 1 and bit flag 2 only if
                // every listed test passes. Requiring mask 0 keeps this from firing twice until
                // the ready path sets mask back to 0.
                if (node.type != 3) {
                    SceneData parentScene = getParent((SceneData) node.store.slots[13]);
                    // Parent indexes 5, 6, 7, 14 and 24 are excluded, and the child in slot 1 of
                    // store slot 11 must be ready.
                    if ((ActorLifecycle.isBusy() && ((SceneData) node.store.slots[6]).mask == 0 && parentScene != null && hasFlag(2, parentScene) && ActorLifecycle.getIndex(parentScene) != 5 && ActorLifecycle.getIndex(parentScene) != 6 && ActorLifecycle.getIndex(parentScene) != 24 && ActorLifecycle.getIndex(parentScene) != 7 && ActorLifecycle.getIndex(parentScene) != 14) && isChildReady((SceneData) ((SceneData) node.store.slots[11]).slots[1])) {
                        ((SceneData) node.store.slots[6]).mask = 1;
                        setBitFlag(2, true, (SceneData) node.store.slots[11]);
                    }
                }
            }
        }
    }

    public static boolean dispatchCommand(GameObject node, int event, int tick, GameObject node2) {
        // Routes by the type of node2; unlisted types return false so the caller sees the event as
        // unhandled.
        switch (node2.type) {
            default:
                return false;
            case 0:
                return ActorLifecycle.handleKeyEvent(node, event, tick, node2);
            case 9:
                // Type 9 accepts only events -121 to -119 with tick 5: -121 deselects, -120 and
                // -119 select.
                if (event < -121 || event > -119 || tick != 5) {
                    return false;
                }
                setSelected(event == -121 ? false : true, node2);
                return true;
            case 7:
                // Event -124 finds the first child whose chain contains node and sets its flag
                // from bit value 4 of node2.mode. Setting i to node2.index ends the loop after
                // that match, and handleKeyEvent still runs afterwards.
                if (-124 == event) {
                    for (int i = 0; i < node2.index; i++) {
                        if (ActorLifecycle.containsInChain(node, ActorLifecycle.getChildNode(i, node2))) {
                            ActorLifecycle.setVisibleFlag(i, (node2.mode & 4) != 0 ? true : false, node2);
                            ActorLifecycle.applyRule(node2, -111, tick, node2);
                            i = node2.index;
                        }
                    }
                }
                return ActorLifecycle.handleKeyEvent(node, event, tick, node2);
            case 17:
                switch (event) {
                    // When root.mode is 1 the parent is taken from root.up, otherwise from
                    // node2.up. A follow-on target is kept only if node2 has none. Mode 1 sends
                    // -116 to the parent and makes node2 the root's up node; mode 2 detaches the
                    // parent. In every case node2 ends up under the root with mode 0 and frame 0.
                    case -117: {
                        GameObject root = ActorLifecycle.getRootNode();
                        byte mode = root.mode;
                        GameObject parent = mode == 1 ? root.up : node2.up;
                        GameObject next = null;
                        if (parent != null) {
                            if (node2.target == null) {
                                next = parent.target;
                            }
                            if (mode == 1) {
                                ActorLifecycle.applyRule(parent, -116, -1, node2);
                                root.up = node2;
                            } else {
                                if (mode == 2) {
                                    ActorLifecycle.setParent((GameObject) null, parent);
                                }
                            }
                            if (next != null) {
                                ActorLifecycle.setParent(next, node2);
                            }
                        }
                        root.frame = 0;
                        ActorLifecycle.reparent(node2, ActorLifecycle.getRootNode());
                        root.mode = 0;
                        return true;
                    }
                    case -116:
                        // Walks up from node to node2, clearing each link before sending -118 to
                        // the former parent. node2 must be on node's up chain; otherwise t reaches
                        // null and t.up throws NullPointerException.
                        GameObject t = node;
                        while (t != node2) {
                            GameObject temp = t.up;
                            t.up = null;
                            ActorLifecycle.applyRule(t, -118, -1, temp);
                            t = temp;
                        }
                        return true;
                    case -115:
                        // With a parent, node2 is detached and the event goes on to that parent.
                        if (node2.up != null) {
                            ActorLifecycle.setParent((GameObject) null, node2);
                            ActorLifecycle.applyRule(node, event, tick, node2.up);
                        } else {
                            // Without one, node2 becomes the root's up node. If it still has an up
                            // link, mode 1 is set and -117 is sent to that link; otherwise the
                            // root drops its up node and current is detached.
                            GameObject root = ActorLifecycle.getRootNode();
                            ActorLifecycle.applyRule(root.up, -116, -1, node2);
                            root.up = node2;
                            root.mode = 0;
                            root = ActorLifecycle.getRootNode();
                            GameObject current = root.up;
                            GameObject next = current.up;
                            if (next != null) {
                                root = ActorLifecycle.getRootNode();
                                root.mode = 1;
                                ActorLifecycle.reparent(root, ActorLifecycle.getRootNode());
                                ActorLifecycle.applyRule(root.up, -117, -3, next);
                            } else {
                                ActorLifecycle.reparent(root, ActorLifecycle.getRootNode());
                                root.up = null;
                                ActorLifecycle.setParent((GameObject) null, current);
                            }
                        }
                        return true;
                    case -118:
                        ActorLifecycle.setParent((GameObject) null, node);
                        return true;
                    default:
                        return false;
                }
        }
    }

    /**
     * Prepares a scene around a named record buffer: slot 3 holds the name and status holds the
     * mode. Modes 1 and 2 create an empty buffer and set phase 1. Mode 0 reads the stored record
     * and sets phase 1 only when its checksum matches.
     */
    public static void loadFromStore(Grid packAscii, byte mode, int extra, boolean value, SceneData scene) {
        scene.slots[2] = new byte[4];
        scene.status = mode;
        // Int slot 3 is set to -1 first, so mode 0 always probes the store for a size.
        ActorLifecycle.setIntSlot(3, -1, scene);
        scene.slots[3] = new Grid(packAscii, 1);
        switch ((byte) scene.status) {
            case 1:
            case 2: {
                int defaultSize = getDefaultSize();
                // With extra = 100 and a header of D bytes, the buffer is 100 + D bytes long, and
                // int slots 1, 2 and 3 all start at D.
                ActorLifecycle.setIntSlot(0, extra + defaultSize, scene);
                scene.slots[1] = new byte[ActorLifecycle.getInt0(0, scene)];
                ActorLifecycle.setIntSlot(3, defaultSize, scene);
                ActorLifecycle.setIntSlot(1, defaultSize, scene);
                ActorLifecycle.setIntSlot(2, defaultSize, scene);
                scene.phase = 1;
                break;
            }
            case 0:
                if (ActorLifecycle.getInt0(3, scene) < 0) {
                    Grid fileName = (Grid) scene.slots[3];
                    RecordStore recordStore = null;
                    int recordSize = 0;
                    try {
                        // Probes the last record by taking the next id minus one. Any exception
                        // leaves the size 0 and int slot 3 at -1.
                        recordStore = RecordStore.openRecordStore(ActorLifecycle.textToString(fileName), true);
                        recordSize = recordStore.getRecordSize(recordStore.getNextRecordID() - 1);
                    } catch (Exception e) {
                    }
                    // Closing is tried on its own, so the store is closed even after a failed
                    // probe.
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    } catch (Exception e2) {
                    }
                    if (recordSize > 0) {
                        ActorLifecycle.setIntSlot(3, recordSize, scene);
                    }
                }
                ActorLifecycle.setIntSlot(0, ActorLifecycle.getInt0(3, scene), scene);
                // A buffer is allocated only for a positive size; if slot 1 is then null, phase
                // becomes 0.
                if (ActorLifecycle.getInt0(0, scene) > 0) {
                    scene.slots[1] = new byte[ActorLifecycle.getInt0(0, scene)];
                }
                if ((byte[]) scene.slots[1] != null) {
                    // The allocated array only decides whether a read happens. The array returned
                    // by accessRecord replaces it, and its length sets int slots 0, 2 and 3, with
                    // the cursor in int slot 1 placed at the header size.
                    scene.slots[1] = accessRecord((Grid) scene.slots[3], null, 0, false);
                    int vret = (byte[]) scene.slots[1] == null ? -1 : ((byte[]) scene.slots[1]).length;
                    if (vret != -1) {
                        ActorLifecycle.setIntSlot(0, vret, scene);
                        ActorLifecycle.setIntSlot(3, ActorLifecycle.getInt0(0, scene), scene);
                        vret = ActorLifecycle.getInt0(0, scene);
                        ActorLifecycle.setIntSlot(2, vret, scene);
                        ActorLifecycle.setIntSlot(1, getDefaultSize(), scene);
                    }
                    if (vret != -1) {
                        boolean valid = false;
                        // A record must be longer than the header to be checked. For a 120-byte
                        // record the CRC covers bytes D to 119, that is 120 - D bytes. The cursor
                        // is moved to 0 for readInt and then back to D.
                        if (ActorLifecycle.getInt0(3, scene) > getDefaultSize()) {
                            // the stored checksum sits at the start of the record, the payload follows it
                            int crc1 = (int) crc32((byte[]) scene.slots[1], getDefaultSize(), ActorLifecycle.getInt0(2, scene) - getDefaultSize());
                            ActorLifecycle.setIntSlot(1, 0, scene);
                            int crc2 = readInt(scene);
                            ActorLifecycle.setIntSlot(1, getDefaultSize(), scene);
                            valid = crc1 == crc2;
                        }
                        scene.phase = (short) (valid ? 1 : 0);
                    } else {
                        scene.phase = 0;
                    }
                } else {
                    scene.phase = 0;
                }
                break;
        }
    }

    public static boolean dispatchState(int id, SceneData scene) {
        // Only scenes with flags 84 get battle handling here; other scenes and unlisted ids go to
        // ActorLifecycle.dispatchCommand.
        if (scene.flags != 84) {
            return ActorLifecycle.dispatchCommand(id, scene);
        }
        GameObject rootNode = ActorLifecycle.getRootNode();
        SceneData battleSceneData = (SceneData) rootNode.store.slots[6];
        SceneData root = (SceneData) rootNode.store.slots[3];
        SceneData base = (SceneData) scene.slots[0];
        switch (id) {
            // Flushes, then re-dispatches -101; that id is not handled here, so it is forwarded.
            case 6:
                flushUpdate(ActorLifecycle.getChildAt(2, (SceneData) root.slots[0]), battleSceneData);
                dispatchState(-101, scene);
                return true;
            // Resets order and counters, marks the first entry of slot 27 as -1, unwinds the base
            // scene to 0 and attaches a new node created with -9.
            case 7:
                setIntAt(15, 0, battleSceneData);
                ActorLifecycle.shuffleOrder(battleSceneData);
                setValue7((byte) 3, battleSceneData);
                ((int[]) battleSceneData.slots[27])[0] = -1;
                ActorLifecycle.setByte5((byte) 0, battleSceneData);
                setIntAt(9, 0, battleSceneData);
                ActorLifecycle.shuffleSlots((byte) 0, battleSceneData);
                ActorLifecycle.unwindUntil(0, base);
                applyChild(ActorLifecycle.createNode(-9, scene), scene);
                return true;
            // After setting its counters, it dispatches 2 when there are no items and -28
            // otherwise.
            case 8:
                ActorLifecycle.shuffleOrder(battleSceneData);
                setValue7((byte) 5, battleSceneData);
                setIntAt(15, 2, battleSceneData);
                ((int[]) battleSceneData.slots[27])[0] = -1;
                ActorLifecycle.setByte5((byte) 1, battleSceneData);
                setIntAt(9, 1, battleSceneData);
                battleSceneData.phase = 0;
                if (!hasItems()) {
                    dispatchState(2, scene);
                } else {
                    dispatchState(-28, scene);
                }
                return true;
            case 10:
                ActorLifecycle.shuffleSlots((byte) 1, battleSceneData);
                dispatchState(-101, scene);
                return true;
            // Unlike ids 7 and 8, this one marks both of the first two entries of slot 27 as -1.
            case 15:
                setValue7((byte) 2, battleSceneData);
                ((int[]) battleSceneData.slots[27])[0] = -1;
                ((int[]) battleSceneData.slots[27])[1] = -1;
                ActorLifecycle.shuffleSlots((byte) 2, battleSceneData);
                dispatchState(-101, scene);
                return true;
        }
        return ActorLifecycle.dispatchCommand(id, scene);
    }

    public static void layoutChildren(GameObject node) {
        // Scroll offsets are computed only when the node has children; the flush and the base
        // layout below always run.
        if (node.index > 0) {
            GameObject first = ActorLifecycle.findActiveChild(node);
            GameObject absY = ActorLifecycle.findTarget(node);
            GameObject treeNode = node.first;
            boolean k = false;
            // k records whether the span from the active child to the target is larger than the
            // visible extent. Paused nodes measure with speed and absolute X; others measure with
            // posX and width.
            if (node.paused) {
                GameObject child = ActorLifecycle.findTarget(node);
                short absl = ActorLifecycle.getAbsX(child);
                absl = (short) (absl + child.speed - ActorLifecycle.getAbsX(ActorLifecycle.findActiveChild(node)));
                k = absl > treeNode.speed;
            } else {
                GameObject child = ActorLifecycle.findTarget(node);
                short a = computeWidth(child);
                a = (short) (a + child.posX - computeWidth(ActorLifecycle.findActiveChild(node)));
                k = a > treeNode.posX;
            }
            short rely = treeNode.height;
            short relx = treeNode.scrollY;
            // centre the content when it fits, otherwise align it to the active child
            if (node.ready && !k) {
                if (node.paused) {
                    // Non-paused example: treeNode.posX 100, first.column 0, absY.column 40,
                    // absY.posX 30 give 100 - 69 = 31, and -31 / 2 truncates to -15.
                    relx = (short) (-(treeNode.speed + first.width - (short) (absY.width + absY.speed - 1)) / 2);
                } else {
                    rely = (short) (-(treeNode.posX + first.column - (short) (absY.column + absY.posX - 1)) / 2);
                }
            } else {
                // On overflow, or when the node is not ready, the offset follows the active
                // child's coordinate.
                if (node.paused) {
                    relx = first.width;
                } else {
                    rely = first.column;
                }
            }
            treeNode.height = rely;
            treeNode.scrollY = relx;
            // A visible tree node sets the root's hidden field to true.
            if (treeNode.visible) {
                ActorLifecycle.getRootNode().hidden = true;
            }
        }
        ActorLifecycle.flush(node);
        ActorLifecycle.layoutChildren(node);
    }

    public static void syncOffsets(int order, boolean vertical, GameObject copy_src, GameObject copy_dst) {
        // With vertical set, values from src.counts go to dst. When src.mode is nonzero, counts[4]
        // and counts[5] are added to counts[0] and counts[1]; for example counts[0] 10 and
        // counts[4] 3 give 13.
        if (vertical) {
            short offsetPosY = 0;
            short offsetPosX = 0;
            if ((order == 1) || (order == 2) || (order == 3)) {
                offsetPosX = ((copy_src.mode != 0) ? (short) (copy_src.counts[0] + copy_src.counts[4]) : (short) copy_src.counts[0]);
                offsetPosY = ((copy_src.mode != 0) ? (short) (copy_src.counts[1] + copy_src.counts[5]) : (short) copy_src.counts[1]);
            }
            switch (order) {
                default:
                    return;
                case 1:
                    setPosition(offsetPosX, offsetPosY, copy_dst);
                    return;
                case 2:
                    ActorLifecycle.setPosition(offsetPosX, offsetPosY, copy_dst);
                    return;
                case 3:
                    // Order 3 keeps dst centred on its old box: column 20, posX 40 and offset 30
                    // give 20 + 20 - 15 = 25.
                    setBounds((short) (copy_dst.column + (copy_dst.posX >> 1) - (offsetPosX >> 1)), (short) (copy_dst.width + (copy_dst.speed >> 1) - (offsetPosY >> 1)), offsetPosX, offsetPosY, copy_dst);
                    return;
                case 4:
                    short[] a = ActorLifecycle.getBounds(copy_src);
                    setBounds(a[0], a[1], a[2], a[3], copy_dst);
                    return;
                case 5:
                    // Order 5 sets visibility from the low bit of the combined count.
                    setVisible((((copy_src.mode != 0) ? (copy_src.counts[0] + copy_src.counts[4]) : copy_src.counts[0]) & 1) != 0 ? true : false, copy_dst);
                    return;
            }
        }
        // Runs only when vertical is false, since every vertical case returns. It copies dst
        // geometry back into src.counts, and orders 2 and 3 store the same fields.
        switch (order) {
            default:
                return;
            case 1:
                copy_src.counts[4] = copy_dst.column;
                copy_src.counts[5] = copy_dst.width;
                return;
            case 3:
            case 2:
                copy_src.counts[4] = copy_dst.posX;
                copy_src.counts[5] = copy_dst.speed;
                return;
            case 4:
                storeBounds(copy_dst.column, copy_dst.width, copy_dst.posX, copy_dst.speed, copy_src);
                return;
            case 5:
                copy_src.counts[4] = (copy_dst.visible ? 1 : 0);
                return;
        }
    }

    /**
     * Fills entry index of the scene's parallel arrays: the sprite in slot 4, randomRange(0, 360)
     * in slot 7, slot 8, and the coordinates in slot 10. Index must be within every one of these
     * arrays.
     */
    public static void spawnUnit(int index, short x, short y, boolean d, SceneData scene) {
        SceneData battle = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
        SceneData bag = ActorLifecycle.getAssetBag(battle);
        GameObject p = (GameObject) popObject(237, bag);
        // The shared object taken with bag id 237 is made visible and detached only while it is
        // hidden.
        if (!p.visible) {
            setVisible(true, p);
            ActorLifecycle.detachNode(p);
        }
        Asset img = null;
        int frame = 0;
        // With d set, asset 236 is used with a frame from battle slot 26 and slot 8 is set to 1.
        // Otherwise asset 235 gets a random x, y is replaced only when it is nonzero, and the
        // frame is random. A frameData length of 64 gives randomRange(0, 8).
        if (d) {
            img = (Asset) popObject(236, bag);
            byte w = getByteValue2(battle);
            frame = ((int[]) battle.slots[26])[w];
            ((int[]) scene.slots[8])[index] = 1;
        } else {
            img = (Asset) popObject(235, bag);
            x = (short) ActorLifecycle.randomRange(0, 240);
            if (y != 0) {
                y = (short) -ActorLifecycle.randomRange(0, 320);
            }
            frame = ActorLifecycle.randomRange(0, img.frameData.length >> 3);
            ((int[]) scene.slots[8])[index] = ActorLifecycle.randomRange(1, 2);
        }
        ((int[]) scene.slots[7])[index] = ActorLifecycle.randomRange(0, 360);
        ((short[][]) scene.slots[10])[index][0] = x;
        ((short[][]) scene.slots[10])[index][1] = y;
        ((GameObject[]) scene.slots[4])[index].state = img;
        // The sprite's existing frame is applied again before updateImage, and the chosen frame is
        // set only after positioning.
        setFrameIndex(((GameObject[]) scene.slots[4])[index].frame, ((GameObject[]) scene.slots[4])[index]);
        updateImage(((GameObject[]) scene.slots[4])[index]);
        setPosition(((short[][]) scene.slots[10])[index][0], ((short[][]) scene.slots[10])[index][1], ((GameObject[]) scene.slots[4])[index]);
        setFrameIndex(frame, ((GameObject[]) scene.slots[4])[index]);
    }

    /**
     * Builds a row of equal columns between two side pieces. With rx 200 and lx 10, each column is
     * h2 = 180 wide. With pn.width 5, h 40 and ly 20, the side pieces sit at y = 5 + 10 = 15.
     */
    private static void layoutColumns(GameObject node, int order) {
        GameObject lt = getNodeAt(0, node);
        GameObject rt = getNodeAt(1, node);
        GameObject pn = ActorLifecycle.getChildNode(0, node);
        GameObject lb = getNodeAt(0, rt);
        GameObject rb = getNodeAt(1, rt);
        short rx = node.posX;
        short ry = node.speed;
        short h = pn.speed;
        short lx = lb.posX;
        short ly = lb.speed;
        int h2 = 0;
        int y = pn.width;
        h2 = rx - 2 * lx;
        y = y + (h - ly) / 2;
        setPosition(lx, pn.width, lt);
        ActorLifecycle.setPosition((short) h2, h, lt);
        node.owner = rb;
        node.second = lb;
        node.first = lt;
        ActorLifecycle.setPosition(rx, ry, rt);
        setPosition((short) 0, (short) 0, rt);
        setPosition((short) 0, (short) y, lb);
        setPosition((short) (rx - lx), (short) y, rb);
        int col = node.index;
        int x = 0;
        // Children are placed 180 apart (0, 180, 360 and so on), re-parented under lt, and each
        // head is centred vertically inside its column.
        for (int i = 0; i < col; i++) {
            GameObject child = ActorLifecycle.getChildNode(i, node);
            ActorLifecycle.setPosition((short) h2, h, child);
            setPosition((short) x, pn.width, child);
            ActorLifecycle.setParent(lt, child);
            GameObject head = getNodeAt(0, child);
            ActorLifecycle.setPosition((short) h2, head.speed, head);
            setPosition(head.column, (short) ((h - head.speed) / 2), head);
            x = x + h2;
        }
        // Scroll offsets are set after every column is placed, and then the visible flag at order
        // is cleared.
        layoutChildren(node);
        ActorLifecycle.setVisibleFlag(order, false, node);
    }

    /**
     * Works out a status of 0, 1 or 2, stores it in int slot 6 and updates the indicator taken
     * with bag id 9. Status 1 shows frame 2; other statuses return to frame 0 if frame 2 was
     * showing.
     */
    public static void updateStatus(boolean show, SceneData scene) {
        SceneData battleData = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
        SceneData bag = ActorLifecycle.getAssetBag(battleData);
        // A nonzero short 1 on the battle data forces the indicator hidden.
        if (getShortAt(1, battleData) != 0) {
            show = false;
        }
        GameObject padlock = (GameObject) popObject(9, bag);
        int oldFrame = padlock.frame;
        SceneData current = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
        byte btn = ActorLifecycle.getByte4(current);
        SceneData battle = getNode(current).cache;
        SceneData temp = getChildAt(getValue22(current), battle);
        SceneData cached = getNode(current).cache;
        int status = 0;
        // Status 1 or 2 is possible only when int 3 is at most 1, temp has state and the slot
        // column is 0. Otherwise the status is 0.
        if (ActorLifecycle.getInt1(3, cached) <= 1 && hasState(temp) && ActorLifecycle.getSlotByIndex(current).column == 0) {
            if (matchesCurrent(temp)) {
                // Buttons 4, 21 and 36 give status 1 unless their own extra conditions hold.
                if (btn != 4 && (btn != 21 || hasMismatch(temp) && ActorLifecycle.readSlot(temp) >= 2)
                        && (btn != 36 || getValue2(current) != -1 || hasMatch(temp) && ActorLifecycle.readSlot(temp) >= 2)) {
                    status = 0;
                } else {
                    status = 1;
                }
            } else if (getShortAt(1, cached) == 0 && btn != 23) {
                status = 1;
            } else {
                status = 2;
            }
        } else {
            status = 0;
        }
        // Int slot 7 is zeroed only when the status value changes.
        if (ActorLifecycle.getInt1(6, scene) != status) {
            setIntAt(7, 0, scene);
        }
        setIntAt(6, status, scene);
        if (ActorLifecycle.getInt1(6, scene) == 1) {
            if (oldFrame != 2) {
                setFrameIndex(2, padlock);
            }
            // With status 1 the indicator can only be hidden here, never shown; other statuses
            // copy show directly.
            if (!show) {
                setVisible(show, padlock);
            }
        } else {
            if (oldFrame == 2) {
                setFrameIndex(0, padlock);
            }
            setVisible(show, padlock);
        }
    }

}
