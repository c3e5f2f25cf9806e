/*
 * Holds shared static state plus routines that read tagged objects from a SceneData stream, build
 * scene-node entries, test whether nested scene nodes are complete, apply chosen values to scenes,
 * and step indicator icons. readObject reads a reference short and then either builds an object
 * from a type code, returns null, or looks up an object read earlier. Nested types recurse into
 * readObject, and GameObject types hand their body to readBlock. resolveNode walks child ids
 * depth-first, uses isComplete to decide whether each node is queued or released, and files the
 * result in the scene's holder table. runCommand and updateIndicators act on the actor kept in
 * game store slot 6.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

/* Static helpers for reading serialized scene objects and updating scene state. */

public final class BattleAnimator {
    public static byte[] data;
    public static byte[] buffer;
    public static risk primaryRisk;
    public static byte[] table;
    public static short selectedValue;
    public static risk secondaryRisk;
    /**
     * Slot 6 of this scene is the Vector that resolveNode appends pending nodes to while the
     * scene's phase is 0.
     */
    public static SceneData currentState;
    public static Image remainingImage;
    /**
     * When true, resolveNode asks the runtime for a garbage collection before it queues or
     * releases an incomplete node.
     */
    public static boolean forceGc;
    public static GameObject currentTarget;
    public static int frameTimer;
    public static short[] shortValues;
    public static int[] intValues;
    public static Layer layer;
    public static Object scratch;
    public static boolean enabled = true;
    public static GameCanvas activeCanvas;

    /* Reference 0 reads a new object, 1 is null, anything else indexes objects read before. */
    public static Object readObject(byte type, boolean readType, boolean reserved, SceneData scene) {
        // The reference short comes first for every object, before any type byte or body.
        short ref = getShortField(scene);
        Object result;
        if (ref == 0) {
            // When readType is false, the caller's type is used as given, as the nested reads for
            // types 37, 51 and 12-kind blocks do.
            if (readType) {
                type = ActorLifecycle.readByte(scene);
            }
            // The index comes from counter int 2 and is reserved before the body is read. Nested
            // readObject calls also take indices, so they get later numbers, and this object keeps
            // the slot it claimed first.
            int index = ActorLifecycle.getInt(2, scene);
            ActorLifecycle.setInt(2, index + 1, scene);
            Object[] objects = (Object[]) scene.slots[5];

            switch (type) {
                case -4:
                    result = new Short(getShortField(scene));
                    break;
                case -3:
                    result = new Byte(ActorLifecycle.readByte(scene));
                    break;
                case -2:
                    result = new Boolean(ActorLifecycle.readBoolean(scene));
                    break;
                case 5:
                    result = new Integer(readInt(scene));
                    break;
                case 33:
                    // Byte length is three per stored unit plus four; a stored short of 10 reads
                    // 34 bytes.
                    result = readBytes(getShortField(scene) * 3 + 4, scene);
                    break;
                case 35:
                    result = new Grid(1);
                    loadSegmentData(scene, (Grid) result);
                    break;
                case 36: {
                    ObjectPool pool = new ObjectPool(1);
                    result = pool;
                    // format is tested right after construction, so the branch depends only on
                    // what the ObjectPool constructor sets.
                    if (pool.format != 1) {
                        ActorLifecycle.readPoolLegacy(scene, pool);
                    } else {
                        readPool(scene, pool);
                    }
                    break;
                }
                case 37: {
                    Asset asset = new Asset();
                    result = asset;
                    asset.medusa = (short[]) readObject((byte) 52, false, false, scene);
                    // The -21 passed here is replaced by the type byte read from the stream,
                    // because readType is true.
                    asset.layer = (Layer) readObject((byte) -21, true, false, scene);
                    break;
                }
                case 39: {
                    short[] pair = new short[2];
                    result = pair;
                    pair[0] = getShortField(scene);
                    pair[1] = getShortField(scene);
                    break;
                }
                case 43: {
                    ImageLayer imageLayer = new ImageLayer(0);
                    result = imageLayer;
                    if (imageLayer.format != 1) {
                        ActorLifecycle.readLayerLegacy(scene, imageLayer);
                    } else {
                        ActorLifecycle.readLayer(scene, imageLayer);
                    }
                    break;
                }
                case 51: {
                    SceneData node = new SceneData(87);
                    result = node;
                    short[] shorts = (short[]) readObject((byte) 52, false, false, scene);
                    node.slots[1] = shorts;
                    // This int is read and dropped so the stream stays aligned for the three bytes
                    // that follow.
                    readInt(scene);
                    byte[] bytes = readBytes(3, scene);
                    node.slots[0] = bytes;
                    break;
                }
                case 52:
                    // The stored short is shifted left by three before it is passed on, so 4
                    // becomes 32; type 89 passes its short unscaled.
                    result = ActorLifecycle.readShorts(getShortField(scene) << 3, scene);
                    break;
                case 53:
                    result = new GameObject(6);
                    readBlock(scene, (GameObject) result);
                    break;
                case 68:
                    result = new GameObject(18);
                    readBlock(scene, (GameObject) result);
                    break;
                case 71:
                    result = new GameObject(12);
                    readBlock(scene, (GameObject) result);
                    break;
                case 76:
                    result = new GameObject(4);
                    readBlock(scene, (GameObject) result);
                    break;
                case 83: {
                    ObjectPool pool = new ObjectPool(0);
                    result = pool;
                    if (pool.format != 1) {
                        ActorLifecycle.readPoolLegacy(scene, pool);
                    } else {
                        readPool(scene, pool);
                    }
                    break;
                }
                case 86:
                    result = new GameObject(2);
                    readBlock(scene, (GameObject) result);
                    break;
                case 88:
                    result = new GameObject(13);
                    readBlock(scene, (GameObject) result);
                    break;
                case 89:
                    result = ActorLifecycle.readShorts((int) getShortField(scene), scene);
                    break;
                case 90:
                    result = new GameObject(1);
                    readBlock(scene, (GameObject) result);
                    break;
                case 91: {
                    ImageLayer imageLayer = new ImageLayer(1);
                    result = imageLayer;
                    if (imageLayer.format != 1) {
                        ActorLifecycle.readLayerLegacy(scene, imageLayer);
                    } else {
                        ActorLifecycle.readLayer(scene, imageLayer);
                    }
                    break;
                }
                case 93:
                    result = new Grid(3);
                    loadSegmentData(scene, (Grid) result);
                    break;
                case 96:
                    result = new GameObject(7);
                    readBlock(scene, (GameObject) result);
                    break;
                case 97:
                    result = new GameObject(9);
                    readBlock(scene, (GameObject) result);
                    break;
                case 98:
                    result = new GameObject(0);
                    readBlock(scene, (GameObject) result);
                    break;
                // An unknown type still uses up the reserved index and stores null there, so later
                // back-references keep their numbering.
                default:
                    result = null;
                    break;
            }
            // Storing at the reserved index lets a later reference of index + 2 resolve to this
            // object.
            objects[index] = result;
        } else if (ref == 1) {
            result = null;
        } else {
            // Back-references start at 2, so ref 7 gives id 5. The id is walked through each
            // non-null sub-scene's table in order. With tables of 3 and 4 entries, id 5 skips the
            // first (5 ≥ 3, leaving 2) and returns entry 2 of the second. Null sub-scenes use up
            // no ids.
            short id = (short) (ref - 2);
            int n = ActorLifecycle.getInt(5, scene);
            for (int i = 0; i < n; i++) {
                SceneData sub = ((SceneData[]) scene.slots[3])[i];
                if (sub != null) {
                    if (id < ActorLifecycle.getInt(3, sub)) {
                        return ((Object[]) sub.slots[4])[id];
                    }
                    id -= ActorLifecycle.getInt(3, sub);
                }
            }
            // Any id left over is checked against int 4 of the scene, not the running counter, and
            // yields null when it is out of that range.
            if (id < ActorLifecycle.getInt(4, scene)) {
                result = ((Object[]) scene.slots[5])[id];
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Acts on the actor in game store slot 6 according to its kind. Kind 11 refreshes everything.
     * Kinds 44 and 45 start a turn once, guarded by scene value 9. Kinds 10 and 12 fall through to
     * the counter and marker update at the end. Any other kind does nothing.
     */
    public static void runCommand(SceneData scene) {
        SceneData actor = (SceneData) ActorLifecycle.getGame().store.slots[6];
        byte kind = ActorLifecycle.getKind(actor);
        SceneData link = getChildLink(actor);
        if (kind == 11) {
            refreshAll(false, true, scene);
            return;
        }
        if (kind != 12 && kind != 10) {
            if (kind == 44) {
                // Value 9 is set to 1 below, so repeated calls skip this block until something
                // else clears it.
                if (ActorLifecycle.getValue(9, scene) == 0) {
                    if (actor.status != 0) {
                        // The entry picked by short 2 of the actor is set to 1 only when the
                        // current phase is 0 and the entry is still 0.
                        if (ActorLifecycle.getCurrent(actor).phase == 0
                                && ((byte[]) actor.slots[10])[(byte) getShortAt(2, actor)] == 0) {
                            ((byte[]) actor.slots[10])[(byte) getShortAt(2, actor)] = 1;
                        }
                        boolean refresh = false;
                        // The skill list is refreshed when position 4 is 44 or more, or when the
                        // next skill is 0. At position 43 the lookahead is not read.
                        if (ActorLifecycle.getValue(4, actor) >= 44) {
                            refresh = true;
                        } else if (ActorLifecycle.getValue(4, actor) != 43
                                && ((short[]) actor.slots[37])[ActorLifecycle.getValue(4, actor) + 1] == 0) {
                            refresh = true;
                        }
                        if (refresh) {
                            refreshSkill(actor);
                        }
                        // The skill array is read after any refresh, so the refreshed list is
                        // used. With position 3, skills[3] becomes short 8 and position 4 becomes
                        // 4.
                        short[] skills = (short[]) actor.slots[37];
                        int position = ActorLifecycle.getValue(4, actor);
                        setIntAt(4, position + 1, actor);
                        setShortAt(8, skills[position], actor);
                        ActorLifecycle.selectValue(getShortAt(8, actor), actor);
                        setIntAt(16, getShortAt(8, actor), actor);
                        // Clearing status means the selection block runs again only after status
                        // is set nonzero elsewhere.
                        actor.status = 0;
                    }
                    actor.mode = 1;
                    setIntAt(9, 1, scene);
                    // The flag is cleared on the actor's owner, and the state is set to 1, before
                    // the marker and music are updated.
                    ActorLifecycle.setFlag((byte) 0, getOwner(actor).flags);
                    ActorLifecycle.setState((byte) 1, actor);
                    setActive3(true, (GameObject) getElement(5, link));
                    GameObject marker = (GameObject) getElement(353, link);
                    byte slot = getSlotIndex(actor);
                    setAnimation(new Grid(((int[]) actor.slots[22])[slot], 1), marker);
                    hillMusic(scene);
                    // Resetting value 8 restarts the blink counter that updateIndicators uses.
                    setIntAt(8, 0, scene);
                    refreshAll(true, false, scene);
                    return;
                }
            } else if (kind == 45 && ActorLifecycle.getValue(9, scene) == 0) {
                actor.mode = 1;
                setIntAt(9, 1, scene);
                setActive3(true, (GameObject) getElement(5, link));
                GameObject marker = (GameObject) getElement(353, link);
                byte slot = getSlotIndex(actor);
                setAnimation(new Grid(((int[]) actor.slots[22])[slot], 1), marker);
                setActive3(true, marker);
                hillMusic(scene);
                setIntAt(8, 0, scene);
                refreshAll(true, false, scene);
            }
            return;
        }
        // Kinds 10 and 12 copy the indexed value into scene value 7 and show it on element 355
        // before the marker update.
        setIntAt(7, getIndexed28(actor), scene);
        GameObject counter = (GameObject) getElement(355, link);
        setAnimation(new Grid(ActorLifecycle.getValue(7, scene), 1), counter);
        setActive3(true, (GameObject) getElement(5, link));
        GameObject marker = (GameObject) getElement(353, link);
        byte slot = getSlotIndex(actor);
        setAnimation(new Grid(((int[]) actor.slots[22])[slot], 1), marker);
        setActive3(true, marker);
    }

    /**
     * Decides completion by scene.flags. Most kinds delegate to a child slot and recurse, and a
     * null child counts as not complete. Only kind 21 answers directly, from its phase.
     */
    public static boolean isComplete(SceneData scene) {
        switch (scene.flags) {
            case 80:
            case 43: {
                SceneData child = (SceneData) scene.slots[4];
                if (child != null && isComplete(child)) {
                    return true;
                }
                return false;
            }
            case 39:
                if ((SceneData) scene.slots[0] != null && isComplete((SceneData) scene.slots[0])) {
                    return true;
                }
                return false;
            case 93: {
                SceneData child = (SceneData) scene.slots[4];
                if (child != null && isComplete(child)) {
                    // Kind 93 also requires the node at slot 1 of the menu scene, taken from store
                    // slot 11, to be complete.
                    SceneData menu = (SceneData) ((SceneData) ActorLifecycle.getGame().store.slots[11]).slots[1];
                    if ((SceneData) menu.slots[1] != null && isComplete((SceneData) menu.slots[1])) {
                        return true;
                    }
                }
                return false;
            }
            case 42: {
                boolean complete = false;
                // All seven slots, 13 through 19, must be non-null and complete. The && chain
                // stops at the first one that fails.
                if ((SceneData) scene.slots[18] != null && isComplete((SceneData) scene.slots[18])
                        && (SceneData) scene.slots[17] != null && isComplete((SceneData) scene.slots[17])
                        && (SceneData) scene.slots[15] != null && isComplete((SceneData) scene.slots[15])
                        && (SceneData) scene.slots[13] != null && isComplete((SceneData) scene.slots[13])
                        && (SceneData) scene.slots[14] != null && isComplete((SceneData) scene.slots[14])
                        && (SceneData) scene.slots[19] != null && isComplete((SceneData) scene.slots[19])
                        && (SceneData) scene.slots[16] != null && isComplete((SceneData) scene.slots[16])) {
                    complete = true;
                }
                return complete;
            }
            case 37:
                if ((SceneData) scene.slots[1] != null && isComplete((SceneData) scene.slots[1])) {
                    return true;
                }
                return false;
            case 21:
                // Kind 21 is the leaf case: it is complete exactly when its phase, cast to byte,
                // is 6.
                if ((byte) scene.phase == 6) {
                    return true;
                }
                return false;
            case 94:
                if ((SceneData) scene.slots[1] != null && isComplete((SceneData) scene.slots[1])) {
                    return true;
                }
                return false;
            case 101: {
                SceneData child = (SceneData) scene.slots[4];
                if (child != null && isComplete(child)) {
                    return true;
                }
                return false;
            }
            case 12: {
                SceneData child = (SceneData) scene.slots[4];
                // Kind 12 needs its child complete and isChildReady true for the node at slot 1 of
                // the store slot 11 scene.
                if (child != null && isComplete(child)
                        && isChildReady((SceneData) ((SceneData) ActorLifecycle.getGame().store.slots[11]).slots[1])) {
                    return true;
                }
                return false;
            }
            default: {
                boolean nextReady;
                // An absent slot 8 counts as ready. Only a present slot 8 that is not complete
                // blocks the default case.
                if ((SceneData) scene.slots[8] != null && !isComplete((SceneData) scene.slots[8])) {
                    nextReady = false;
                } else {
                    nextReady = true;
                }
                SceneData child = (SceneData) scene.slots[4];
                if (child != null && isComplete(child)
                        && isChildReady((SceneData) ((SceneData) ActorLifecycle.getGame().store.slots[11]).slots[1])
                        && nextReady) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Routes a chosen value by the scene's flags. Several branches end by dispatching a state to
     * the scene in store slot 4.
     */
    private static void applyValue(int value, SceneData scene) {
        switch (scene.flags) {
            case 11: {
                GameObject game = ActorLifecycle.getGame();
                // Values of 5 or more are ignored. Smaller values index the short table at slot 0
                // of store slot 10.
                if (value < 5) {
                    setCurrentValue(((short[]) ((SceneData) game.store.slots[10]).slots[0])[value]);
                    dispatchState(-99, (SceneData) game.store.slots[4]);
                }
                return;
            }
            case 26: {
                GameObject game = ActorLifecycle.getGame();
                ActorLifecycle.getChild(0, (SceneData) ((SceneData) game.store.slots[3]).slots[0]).phase = 1;
                new SceneData(73);
                System.currentTimeMillis();
                refreshNode(game);
                return;
            }
            case 55:
                // The phase is set and the value is stored in int 1 before execute runs, so
                // execute sees both; the result in slot 1 is then attached to the level.
                scene.phase = 1;
                ActorLifecycle.setInt(1, value, scene);
                execute(scene);
                attach((GameObject) scene.slots[1], ActorLifecycle.getGame().level);
                return;
            case 82:
                dispatchState(value, (SceneData) ActorLifecycle.getGame().store.slots[4]);
                return;
            case 100: {
                int mode = ActorLifecycle.getMode(scene);
                GameObject game = ActorLifecycle.getGame();
                SceneData settings = (SceneData) game.store.slots[12];
                // Mode 10 switches only for values 0 to 3 that differ from the current int 4,
                // which avoids a switch to the page already shown.
                if (mode == 10) {
                    if ((value == 0 || value == 1 || value == 2 || value == 3)
                            && ActorLifecycle.getInt(4, settings) != value) {
                        ActorLifecycle.switchTo(value, settings);
                    }
                } else if (mode == 11) {
                    if (value == 0 || value == 1 || value == 2) {
                        ActorLifecycle.setInt(0, value, settings);
                    }
                } else if (mode == 12) {
                    if (value == 0 || value == 1 || value == 2) {
                        ActorLifecycle.setInt(1, value, settings);
                    }
                } else if (mode == 13) {
                    // Clamps the value to the range 0 to int 5 of the settings; with a maximum of
                    // 8, 12 stores 8 and -3 stores 0.
                    if (value < 0) {
                        ActorLifecycle.setInt(2, 0, settings);
                    } else if (value > ActorLifecycle.getInt(5, settings)) {
                        ActorLifecycle.setInt(2, ActorLifecycle.getInt(5, settings), settings);
                    } else {
                        ActorLifecycle.setInt(2, value, settings);
                    }
                    execute(settings);
                } else if (mode == 14) {
                    // rotates the entries one place towards the front
                    int last = ActorLifecycle.getInt(2, settings) - 1;
                    for (int i = 0; i < last; i++) {
                        Grid entry = ((Grid[]) settings.slots[2])[i];
                        ((Grid[]) settings.slots[2])[i] = ((Grid[]) settings.slots[2])[i + 1];
                        ((Grid[]) settings.slots[2])[i + 1] = entry;
                    }
                }
                // Every mode, including values and modes that matched nothing, ends by dispatching
                // -100.
                dispatchState(-100, (SceneData) game.store.slots[4]);
                return;
            }
            case 63:
                scene.phase = 1;
                // Kind 63 hands value 0 to the scene in store slot 9, which is routed again by
                // that scene's own flags.
                applyValue(0, (SceneData) ActorLifecycle.getGame().store.slots[9]);
                return;
            default:
                scene.phase = 1;
                return;
        }
    }

    /**
     * Returns the holder entry for id. A new node is built only when no loaded entry exists, and
     * holders are reused by slot. The child ids, at most five as sized here, come from
     * getSequence.
     */
    public static SceneData resolveNode(int id, short ref, int depth, SceneData scene) {
        int[] children = new int[5];
        int count = getSequence(id, children, scene);
        SceneData existing = ActorLifecycle.findEntry(id, scene);
        SceneData entry = existing;
        boolean loaded;
        // A loaded entry reuses its node from slot 1 and skips node creation, the sub-array fill
        // and the holder setup.
        if (existing != null && ActorLifecycle.isLoaded(existing)) {
            loaded = true;
        } else {
            loaded = false;
        }
        SceneData node;
        if (!loaded) {
            SceneData parent = (SceneData) scene.slots[0];
            int base = extractBits(id, 1073709056, 15);
            int offset = 0;
            // A set top bit in id adds an offset from readBlock2 to the node's status. The same
            // bit later sets 0x4000 on the holder.
            if ((id & 0x80000000) != 0) {
                offset = readBlock2(ref, (SceneData) ActorLifecycle.getGame().store.slots[10]);
            }
            SceneData created = new SceneData(21);
            created.slots[1] = parent;
            created.status = (short) (base + offset);
            node = created;
            ActorLifecycle.setInt(5, count, created);
            // The sub-node array is sized from the child count stored just above, so it has one
            // slot per child id.
            SceneData[] subs = new SceneData[ActorLifecycle.getInt(5, created)];
            created.slots[3] = subs;
        } else {
            node = (SceneData) existing.slots[1];
        }

        int flagged = 0;
        for (int n = 0; n < count; n++) {
            // Children are resolved recursively with the same ref and depth. Their nodes fill this
            // node's sub-array only when this node is newly created.
            SceneData child = resolveNode(children[n], ref, depth, scene);
            if (!loaded) {
                ((SceneData[]) node.slots[3])[n] = (SceneData) child.slots[1];
            }
            // Counts children whose int 1 carries 0x4000, so the flag spreads from children up to
            // this entry.
            if ((ActorLifecycle.getInt(1, child) & 0x4000) != 0) {
                flagged++;
            }
        }

        // Only nodes that are neither complete nor released are touched. Both paths set phase 1,
        // so a later call sees the same phase whichever path was taken.
        if (!isComplete(node) && !ActorLifecycle.isReleased(node)) {
            boolean queue;
            if (scene.phase == 0) {
                queue = true;
            } else {
                queue = false;
            }
            if (forceGc) {
                Runtime.getRuntime().gc();
            }
            // While the scene's phase is 0, nodes are queued on the pending Vector. Otherwise they
            // are released at once.
            if (queue) {
                Vector pending = (Vector) currentState.slots[6];
                node.phase = 1;
                pending.addElement(node);
            } else {
                node.phase = 1;
                ActorLifecycle.release(node);
            }
        }

        if (!loaded) {
            // The holder slot comes from the id through extractBits. A holder is created lazily as
            // SceneData(94) and reused when the slot is already filled.
            int slot = extractBits(id, 32767, 0);
            SceneData holder = ((SceneData[]) scene.slots[1])[slot];
            if (holder == null) {
                holder = new SceneData(94);
                ((SceneData[]) scene.slots[1])[slot] = holder;
            }
            holder.slots[1] = node;
            ActorLifecycle.setInt(0, id, holder);
            ActorLifecycle.setId(ref, holder);
            if ((id & 0x80000000) != 0) {
                ActorLifecycle.setInt(1, ActorLifecycle.getInt(1, holder) | 0x4000, holder);
            }
            entry = holder;
        }

        // This runs for both new and loaded entries. The child flag is ORed in afterwards, so this
        // step does not wipe it.
        ActorLifecycle.setInt(1, ActorLifecycle.replaceBits(ActorLifecycle.getInt(1, entry), 1, 16383, 0), entry);
        // marks entries whose children carry the 0x4000 flag
        if (flagged > 0) {
            ActorLifecycle.setInt(1, ActorLifecycle.getInt(1, entry) | 0x4000, entry);
        }
        return entry;
    }

    /**
     * Reads the body for a GameObject according to its kind, which readObject fixed through the
     * constructor argument. Kinds 12 and 13 recurse into readObject for nested parts.
     */
    private static void readBlock(SceneData scene, GameObject gameObj) {
        switch (gameObj.kind) {
            case 0:
                readGroupHeader(scene, gameObj);
                return;
            case 1:
                gameObj.renderSeq = null;
                ActorLifecycle.readHeader(scene, gameObj);
                gameObj.asset = (Asset) readObject((byte) 37, true, false, scene);
                gameObj.values = readInt(scene);
                setAnimation2(gameObj.values, gameObj);
                return;
            case 2: {
                ActorLifecycle.readFrame(scene, gameObj);
                short size = getShortField(scene);
                gameObj.items = ActorLifecycle.readShorts((int) size, scene);
                // The entry vector gets half the short count, so a size of 10 gives 5 entries.
                int n = size / 2;
                gameObj.entries.setSize(n);
                return;
            }
            case 4: {
                readBounds(scene, gameObj);
                gameObj.visible = ActorLifecycle.readBoolean(scene);
                short[] items = gameObj.items;
                // Masking with 0xff keeps each value in 0 to 255, so a byte of -1 is stored as
                // 255.
                items[0] = (short) (ActorLifecycle.readByte(scene) & 0xff);
                items[1] = (short) (ActorLifecycle.readByte(scene) & 0xff);
                items[2] = (short) (ActorLifecycle.readByte(scene) & 0xff);
                return;
            }
            case 5:
                readBounds(scene, gameObj);
                return;
            case 6:
                ActorLifecycle.readHeader(scene, gameObj);
                return;
            case 7: {
                readGroupHeader(scene, gameObj);
                int imageIndex = readInt(scene);
                gameObj.sequence = ActorLifecycle.readByte(scene);
                // A negative index leaves the image unset.
                if (imageIndex >= 0) {
                    ActorLifecycle.setImageIndex(imageIndex, false, gameObj);
                }
                return;
            }
            case 9:
                ActorLifecycle.readDefault(scene, gameObj);
                gameObj.pressed = (GameObject) readObject((byte) -58, true, false, scene);
                gameObj.hovered = ActorLifecycle.readBoolean(scene);
                gameObj.sequence = ActorLifecycle.readByte(scene);
                gameObj.frame = getShortField(scene);
                return;
            case 11:
                ActorLifecycle.readFrame(scene, gameObj);
                return;
            case 12:
                readBounds(scene, gameObj);
                gameObj.tiles = null;
                gameObj.tiles = (Grid) readObject((byte) 35, false, false, scene);
                // values is counted from the tiles just read, before the label is read; initTiles
                // runs last, after every field is filled.
                gameObj.values = ActorLifecycle.countOf(gameObj.tiles.pixels);
                gameObj.label = (ObjectPool) readObject((byte) 36, false, false, scene);
                gameObj.sequence = ActorLifecycle.readByte(scene);
                // This short is read and dropped so the boolean that follows lines up.
                getShortField(scene);
                gameObj.focused = ActorLifecycle.readBoolean(scene);
                ActorLifecycle.initTiles(gameObj);
                return;
            case 13:
                readBase(scene, gameObj);
                gameObj.items = (short[]) readObject((byte) 89, false, false, scene);
                return;
            case 14:
                readBase(scene, gameObj);
                return;
            default:
                ActorLifecycle.readDefault(scene, gameObj);
                return;
        }
    }

    /**
     * Steps five indicator slots through states kept in int array slot 6: -1 hidden, 0 idle, 1
     * shown, 2 animating, 3 blinking. Slots 0 to 2 use the left count and slots 3 and 4 use the
     * right count.
     */
    public static boolean updateIndicators(boolean advance, boolean reset, SceneData scene) {
        boolean active = false;
        boolean blinking = false;
        SceneData actor = (SceneData) ActorLifecycle.getGame().store.slots[6];
        SceneData panel = ActorLifecycle.getPanel(actor);
        int leftCount = ActorLifecycle.getLeftCount(actor);
        int rightCount = ActorLifecycle.getRightCount(actor);
        for (int n = 0; n < 5; n++) {
            int position;
            int limit;
            GameObject icon;
            GameObject effect;
            GameObject trigger;
            // For n=4 the position is 1, the icon is element 250, the effect is 265 and the
            // trigger is 260.
            if (n < 3) {
                position = n;
                limit = leftCount;
                icon = (GameObject) getElement(246 + n, panel);
                effect = (GameObject) getElement(266 + n, panel);
                trigger = (GameObject) getElement(261 + n, panel);
            } else {
                position = n - 3;
                limit = rightCount;
                icon = (GameObject) getElement(249 + position, panel);
                effect = (GameObject) getElement(264 + position, panel);
                trigger = (GameObject) getElement(259 + position, panel);
            }
            // A hidden slot returns to idle only on reset. An idle slot, when not resetting, shows
            // its icon if the position is below the limit and hides it otherwise.
            if (((int[]) scene.slots[6])[n] == -1 && reset) {
                ((int[]) scene.slots[6])[n] = 0;
            } else if (((int[]) scene.slots[6])[n] == 0 && !reset) {
                if (position < limit) {
                    setActive3(true, icon);
                    ((int[]) scene.slots[6])[n] = 1;
                } else {
                    setActive3(false, icon);
                    ((int[]) scene.slots[6])[n] = -1;
                }
            } else if (((int[]) scene.slots[6])[n] == 1) {
                // advance is checked first, so when both flags are true a shown slot goes to state
                // 2, not 0.
                if (advance) {
                    ((int[]) scene.slots[6])[n] = 2;
                } else if (reset) {
                    ((int[]) scene.slots[6])[n] = 0;
                }
            } else if (((int[]) scene.slots[6])[n] == 2) {
                // State 2 has two steps. First, with trigger value 0, the effect is restarted on
                // the icon and the trigger is set to 1. Then it waits for an icon value of 9 or
                // more, and goes back to 1, or to 3 if the position is no longer below the limit.
                if (trigger.values == 0) {
                    setAnimation2(0, icon);
                    int frame = effect.values;
                    effect.target = icon;
                    effect.values = frame;
                    effect.step = 0;
                    effect.tick = 0;
                    ActorLifecycle.restart(effect);
                    trigger.visible = false;
                    trigger.values = 1;
                } else if (icon.values >= 9) {
                    trigger.visible = true;
                    trigger.values = 0;
                    if (position < limit) {
                        ((int[]) scene.slots[6])[n] = 1;
                    } else {
                        ((int[]) scene.slots[6])[n] = 3;
                    }
                }
                active = true;
            } else if (((int[]) scene.slots[6])[n] == 3) {
                blinking = true;
                boolean visible = true;
                // The icon shows on odd counter values and hides on even ones. At counter 6 the
                // slot goes hidden.
                if (ActorLifecycle.getValue(8, scene) % 2 == 0) {
                    visible = false;
                }
                if (visible) {
                    setActive3(visible, icon);
                } else {
                    setActive3(visible, icon);
                }
                if (ActorLifecycle.getValue(8, scene) == 6) {
                    ((int[]) scene.slots[6])[n] = -1;
                }
                active = true;
            }
        }
        // The counter moves once per call, not once per slot, and wraps from 6 to 0, so all
        // blinking slots share one rhythm.
        if (blinking) {
            if (ActorLifecycle.getValue(8, scene) == 6) {
                setIntAt(8, 0, scene);
            } else {
                setIntAt(8, ActorLifecycle.getValue(8, scene) + 1, scene);
            }
        }
        // True while any slot is in state 2 or 3.
        return active;
    }
}
