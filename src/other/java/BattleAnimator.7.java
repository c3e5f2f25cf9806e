/*
 * Turns one input key into state changes of a battle scene: canAdvance picks a handler by the
 * node's type and mostly answers by moving the shared battle node to a new phase. Type 93 nodes
 * pass the key to their two child nodes, and type 24 nodes run a phase-to-phase table in which
 * keys 5, 20 and 12 act as one confirm group. Type 16 nodes handle moves, selection and the
 * resolving of a result between their two child nodes. The battle node is read from slot 6 of the
 * engine root on every call, so all handlers share it, and sounds play through root slot 11. What
 * one call writes to the battle or the node, such as the phase, counters and pending flags,
 * decides how the next key is treated.
 */
import javax.microedition.lcdui.Image;

public final class BattleAnimator {
    public static byte[] bytes;
    public static byte[] extraBytes;
    public static risk currentRisk;
    public static byte[] byteTable;
    public static short savedShort;
    public static risk lastRisk;
    public static SceneData sceneData;
    public static Image image;
    public static boolean enabled;
    public static GameObject gameObject;
    public static int count;
    public static short[] shorts;
    public static int[] values;
    public static Layer layer;
    public static Object reference;
    /**
     * Starts true when the class loads; the other static fields start at the Java defaults (null,
     * 0 or false).
     */
    public static boolean active = true;
    public static int[] table;

    // Handles input code "key" for the given node; returns true when the input was consumed.
    public static boolean canAdvance(int key, SceneData node) {
        byte nodeType = node.type;
        if(nodeType != 16) {
            if(nodeType != 24) {
                if(nodeType != 93) {
                    return false;
                }
                // Try the first child, then the second one when the first has nothing pending.
                boolean handled;
                // Type 93 delegates to the children in data[8] and data[9]. The first child gets
                // the key first, and the second is tried only when the first did not consume it.
                if(node.data[8] != null && canAdvance(key, (SceneData)node.data[8])) {
                    handled = true;
                } else {
                    if(node.data[9] != null) {
                        int firstBusy;
                        // The second child is skipped while the first child's counter 10 is
                        // positive, so the first child keeps the input until that counter drops to
                        // 0.
                        if(Engine.getCounter(10, (SceneData)node.data[8]) > 0) {
                            firstBusy = 1;
                        } else {
                            firstBusy = 0;
                        }
                        if(firstBusy == 0 && canAdvance(key, (SceneData)node.data[9])) {
                            return true;
                        }
                    }
                    handled = false;
                }
                return handled;
            }
            boolean handled = false;
            // Phase changes in this branch go to the battle node taken from root slot 6, not to
            // node; node only receives flag, highlight, parameter and board resets.
            SceneData battle = (SceneData)Engine.getInstance().root.data[6];
            byte phase = Engine.getPhase(battle);
            SceneData view = Engine.getView(battle);
            boolean result;
            // While isLocked(battle) is true, only phases 8, 9, 10, 13, 14, 38, 39, 40, 50, 51 and
            // 52 still accept input. Every other phase returns false before the panel or the
            // linked node is looked up.
            if(isLocked(battle) && phase != 10 && phase != 38 && phase != 39 && phase != 50 && phase != 51 && phase != 52 && phase != 8 && phase != 9
                    && phase != 13 && phase != 14 && phase != 40) {
                result = false;
            } else {
                // Object 220 in the battle view is fetched up front but used only by phases 30 and
                // 40, which hide it. linked is used only by phase 25, to decide whether sound 12
                // plays.
                GameObject panel = (GameObject)findObject(220, view);
                SceneData linked = Engine.getLinked(battle);
                // Most cases follow one pattern: ignore any key outside the confirm group,
                // optionally reset node's flags or highlight, then set a fixed next phase. For
                // example, phase 7 goes to 4 and phase 22 goes to 41. Phases without a case, and
                // non-confirm keys in most cases, leave handled false.
                switch(phase) {
                    case 2:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        Engine.setPhase((byte)1, battle);
                        handled = true;
                        break;
                    case 3:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        // setFlags(false, false, true, true) is used by phases 3, 5, 7, 8, 9, 10,
                        // 11, 13 and 47. Phases 19, 20, 25, 33, 34, 35, 37, 48 and 49 pass false
                        // as the third argument instead.
                        setFlags(false, false, true, true, node);
                        Engine.setPhase((byte)2, battle);
                        handled = true;
                        break;
                    case 5:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, true, true, node);
                        Engine.setPhase((byte)3, battle);
                        handled = true;
                        break;
                    case 7:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, true, true, node);
                        Engine.setPhase((byte)4, battle);
                        handled = true;
                        break;
                    case 8:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, true, true, node);
                        Engine.setPhase((byte)5, battle);
                        handled = true;
                        break;
                    case 9:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, true, true, node);
                        Engine.setPhase((byte)6, battle);
                        handled = true;
                        break;
                    case 10:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, true, true, node);
                        Engine.setPhase((byte)7, battle);
                        handled = true;
                        break;
                    case 11:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, true, true, node);
                        Engine.setPhase((byte)56, battle);
                        handled = true;
                        break;
                    case 13:
                        if(key != 5 && key != 20 && key != 12) {
                            // With a non-confirm key, phase 13 reads a per-slot flag from the
                            // boolean array in battle.data[9], indexed by getShortAt(2, battle)
                            // cast to byte. Key 27 or key 17 on a slot whose flag is false moves
                            // to phase 9 and sets node parameter 15 to 300.
                            if(key == 27 && !((boolean[])battle.data[9])[(byte)getShortAt(2, battle)]
                                    || key == 17 && !((boolean[])battle.data[9])[(byte)getShortAt(2, battle)]) {
                                setFlags(false, false, true, true, node);
                                Engine.setPhase((byte)9, battle);
                                setParam(15, 300, node);
                                handled = true;
                                break;
                            }
                            // Key 27 on a slot whose flag is true only calls adjustValue(-10) on
                            // root slot 4 and leaves handled false. Key 17 on such a slot does
                            // nothing at all.
                            if(key == 27 && ((boolean[])battle.data[9])[(byte)getShortAt(2, battle)]) {
                                adjustValue(-10, (SceneData)Engine.getInstance().root.data[4]);
                            }
                            break;
                        }
                        // applyFlagState is called first with false; only if that returns true are
                        // the flags reset and it is called again with true. The confirm key counts
                        // as consumed either way, so a false first call leaves the phase at 13 but
                        // still returns true.
                        if(applyFlagState(false, battle)) {
                            setFlags(false, false, true, true, node);
                            applyFlagState(true, battle);
                            Engine.setPhase((byte)46, battle);
                            setParam(15, 300, node);
                        }
                        handled = true;
                        break;
                    case 14:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        // Phases 14 to 18, 22, 38, 39 and 50 to 54 clear node's highlight and
                        // selection instead of calling setFlags before they change phase.
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)10, battle);
                        handled = true;
                        break;
                    case 15:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)11, battle);
                        handled = true;
                        break;
                    case 16:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)12, battle);
                        handled = true;
                        break;
                    case 17:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)13, battle);
                        handled = true;
                        break;
                    case 18:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)14, battle);
                        handled = true;
                        break;
                    case 19:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, false, true, node);
                        Engine.setPhase((byte)15, battle);
                        handled = true;
                        break;
                    case 20:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, false, true, node);
                        Engine.setPhase((byte)16, battle);
                        handled = true;
                        break;
                    case 22:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)41, battle);
                        handled = true;
                        break;
                    case 25:
                    case 37:
                        {
                            // Phase 25 takes its lower bound from countValidSlots(battle) and
                            // phase 37 from the constant 1. The upper bound below is the same for
                            // both phases.
                            int minimum;
                            if(phase == 25) {
                                minimum = countValidSlots(battle);
                            } else {
                                minimum = 1;
                            }
                            if(key != 5 && key != 20 && key != 12) {
                                // Keys 4 and 13 add one and keys 3 and 11 subtract one. Keys 1 and
                                // 9 jump to the maximum and keys 2 and 15 jump to the minimum. Any
                                // other non-confirm key is ignored.
                                if(key != 4 && key != 3 && key != 1 && key != 2 && key != 13 && key != 11 && key != 9
                                        && key != 15) {
                                    break;
                                }
                                // Step the selected amount up or down within its bounds.
                                int amount = Engine.getAmount(battle);
                                int slot = getValue2(battle);
                                // The upper bound is one less than the count stored for the
                                // current slot in the int array at battle.data[33], so a count of
                                // 5 lets the amount reach 4. slot comes from getValue2(battle) and
                                // must be a valid index into that array.
                                int maximum = ((int[])battle.data[33])[slot] - 1;
                                if(key != 4 && key != 13) {
                                    if(key != 3 && key != 11) {
                                        if(key != 1 && key != 9) {
                                            if(key == 2 || key == 15) {
                                                // A jump gives feedback only when the amount was not
                                                // already at the bound, but the amount is assigned
                                                // the bound either way.
                                                if(amount != minimum) {
                                                    GameObject arrow = (GameObject)findObject(168, view);
                                                    // The feedback depends on the arrow's entity flags:
                                                    // flag 4 tints it with Engine.rgb(200, 0, 0),
                                                    // otherwise flag 1 starts animation 1. A null
                                                    // lookup, or an arrow with neither flag, gets no
                                                    // visual change, yet node parameter 0 and sound 16
                                                    // are still set.
                                                    if(arrow instanceof GameObject && Engine.hasFlag(arrow.entity, (byte)4)) {
                                                        setTint(Engine.rgb(200, 0, 0), arrow);
                                                    } else if(arrow instanceof GameObject && Engine.hasFlag(arrow.entity, (byte)1)) {
                                                        setAnimation(1, arrow);
                                                    }
                                                    // Node parameter 0 is set to 1 for a downward change
                                                    // and to 3 for an upward one, which pairs with arrow
                                                    // 168 and arrow 169 respectively.
                                                    setParam(0, 1, node);
                                                    Engine.play(16, false, (SceneData)Engine.getInstance().root.data[11]);
                                                }
                                                amount = minimum;
                                            }
                                        } else {
                                            if(amount != maximum) {
                                                GameObject arrow = (GameObject)findObject(169, view);
                                                if(arrow instanceof GameObject && Engine.hasFlag(arrow.entity, (byte)4)) {
                                                    setTint(Engine.rgb(200, 0, 0), arrow);
                                                } else if(arrow instanceof GameObject && Engine.hasFlag(arrow.entity, (byte)1)) {
                                                    setAnimation(1, arrow);
                                                }
                                                setParam(0, 3, node);
                                                Engine.play(16, false, (SceneData)Engine.getInstance().root.data[11]);
                                            }
                                            amount = maximum;
                                        }
                                    } else if(--amount < minimum) {
                                        amount = minimum;
                                    } else {
                                        GameObject arrow = (GameObject)findObject(168, view);
                                        if(arrow instanceof GameObject && Engine.hasFlag(arrow.entity, (byte)4)) {
                                            setTint(Engine.rgb(200, 0, 0), arrow);
                                        } else if(arrow instanceof GameObject && Engine.hasFlag(arrow.entity, (byte)1)) {
                                            setAnimation(1, arrow);
                                        }
                                        setParam(0, 1, node);
                                        Engine.play(16, false, (SceneData)Engine.getInstance().root.data[11]);
                                    }
                                } else if(++amount > maximum) {
                                    amount = maximum;
                                } else {
                                    GameObject arrow = (GameObject)findObject(169, view);
                                    if(arrow instanceof GameObject && Engine.hasFlag(arrow.entity, (byte)4)) {
                                        setTint(Engine.rgb(200, 0, 0), arrow);
                                    } else if(arrow instanceof GameObject && Engine.hasFlag(arrow.entity, (byte)1)) {
                                        setAnimation(1, arrow);
                                    }
                                    setParam(0, 3, node);
                                    Engine.play(16, false, (SceneData)Engine.getInstance().root.data[11]);
                                }
                                // After any navigation key both counters are redrawn. Object 167
                                // gets the slot count minus the amount and object 165 gets the
                                // stored amount, so a count of 5 and an amount of 3 show 2 and 3.
                                // The amount is stored between the two updates so that the second
                                // grid reads it back from battle.
                                GameObject remaining = (GameObject)findObject(167, view);
                                assignGrid(new Grid(((int[])battle.data[33])[slot] - amount, 1), remaining);
                                Engine.setAmount(amount, battle);
                                GameObject total = (GameObject)findObject(165, view);
                                assignGrid(new Grid(Engine.getAmount(battle), 1), total);
                                // handled stays false on this path, so navigation keys return
                                // false to the caller even though the amount and the display
                                // changed.
                                break;
                            }
                            setFlags(false, false, false, true, node);
                            // Confirming in phase 25 plays sound 12 only when the linked node's
                            // status is 0, then chooses the next phase from a flag. Confirming in
                            // phase 37 always goes to phase 26.
                            if(phase == 25) {
                                if(linked.status == 0) {
                                    Engine.play(12, false, (SceneData)Engine.getInstance().root.data[11]);
                                }
                                // The flag index is 0 unless getShortAt(5, battle) is 2, in which
                                // case it is getShortAt(2, battle) cast to byte. A false flag at
                                // that index in battle.data[7] leads to phase 65 and a true one to
                                // phase 21.
                                byte index = 0;
                                if((byte)getShortAt(5, battle) == 2) {
                                    index = (byte)getShortAt(2, battle);
                                }
                                if(!((boolean[])battle.data[7])[index]) {
                                    Engine.setPhase((byte)65, battle);
                                } else {
                                    Engine.setPhase((byte)21, battle);
                                }
                            } else {
                                Engine.setPhase((byte)26, battle);
                            }
                            handled = true;
                            break;
                        }
                    case 26:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        Engine.setPhase((byte)17, battle);
                        handled = true;
                        break;
                    case 27:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        Engine.setPhase((byte)18, battle);
                        handled = true;
                        break;
                    case 28:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        Engine.setPhase((byte)19, battle);
                        handled = true;
                        break;
                    case 29:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        Engine.setPhase((byte)20, battle);
                        handled = true;
                        break;
                    case 30:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setVisible(false, panel);
                        Engine.setPhase((byte)22, battle);
                        handled = true;
                        break;
                    case 31:
                        {
                            if(key != 5 && key != 20 && key != 12) {
                                break;
                            }
                            // Confirming in phase 31 sets node parameter 10 to 0, moves to phase
                            // 23 and wipes node's board state. The view is looked up again from
                            // root slot 6, the same battle node as above, to fetch cursor object
                            // 237 and asset 235.
                            setParam(10, 0, node);
                            Engine.setPhase((byte)23, battle);
                            SceneData battleView = Engine.getView((SceneData)Engine.getInstance().root.data[6]);
                            GameObject cursor = (GameObject)findObject(237, battleView);
                            Asset asset = (Asset)findObject(235, battleView);
                            // Clear all pieces and markers.
                            for(int index = 0; index < 100; index++) {
                                ((short[][])node.data[10])[index][0] = -1;
                                ((short[][])node.data[10])[index][1] = -1;
                                ((int[])node.data[8])[index] = -1;
                                ((int[])node.data[7])[index] = -1;
                                // node.data[10] (pairs of shorts), data[8], data[7] and data[4]
                                // must each hold at least 100 entries, or the loop throws
                                // ArrayIndexOutOfBoundsException. Each piece gets asset as its
                                // state and is set to its own current frame, then to animation 0,
                                // then reset and hidden, in that order.
                                GameObject piece = ((GameObject[])node.data[4])[index];
                                piece.state = asset;
                                setAnimation(piece.frame, piece);
                                setAnimation(0, ((GameObject[])node.data[4])[index]);
                                resetObject(((GameObject[])node.data[4])[index]);
                                setVisible(false, ((GameObject[])node.data[4])[index]);
                            }
                            // The second group has only 4 entries. The pairs in node.data[9] and
                            // the ints in node.data[5] are set to -1, the same empty value used
                            // for the 100 pieces.
                            for(int index = 0; index < 4; index++) {
                                ((short[][])node.data[9])[index][0] = -1;
                                ((short[][])node.data[9])[index][1] = -1;
                                ((int[])node.data[5])[index] = -1;
                            }
                            // The cursor is hidden first and then passed to Engine.show; both
                            // calls run only after every piece has been cleared.
                            setVisible(false, cursor);
                            Engine.show(cursor);
                            handled = true;
                            break;
                        }
                    case 33:
                    case 35:
                        // Phases 33, 34 and 35 also require the linked node's status to be 0;
                        // otherwise even a confirm key leaves the phase unchanged and returns
                        // false. Phases 33 and 35 lead to phase 24, and phase 34 leads to phase
                        // 25.
                        if(key != 5 && key != 20 && key != 12 || Engine.getLinked(battle).status != 0) {
                            break;
                        }
                        setFlags(false, false, false, true, node);
                        Engine.setPhase((byte)24, battle);
                        handled = true;
                        break;
                    case 34:
                        if(key != 5 && key != 20 && key != 12 || Engine.getLinked(battle).status != 0) {
                            break;
                        }
                        setFlags(false, false, false, true, node);
                        Engine.setPhase((byte)25, battle);
                        handled = true;
                        break;
                    case 38:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        // When the battle level is positive, the marker and label for that level
                        // are reset. Their object numbers start at 356 and 360, so level 2 uses
                        // marker 357 and label 361 in the panel node. Level 0 skips this and goes
                        // straight to phase 27.
                        if(Engine.getLevel(battle) > 0) {
                            SceneData panelNode = getPanel(battle);
                            GameObject marker = (GameObject)findObject(356 + Engine.getLevel(battle) - 1, panelNode);
                            GameObject label = (GameObject)findObject(360 + Engine.getLevel(battle) - 1, panelNode);
                            // The label's frame and dirty flag are written directly, while the
                            // marker goes through setAnimation(0) and is then hidden.
                            label.frame = 0;
                            label.dirty = true;
                            setAnimation(0, marker);
                            setVisible(false, marker);
                        }
                        Engine.setPhase((byte)27, battle);
                        handled = true;
                        break;
                    case 39:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)28, battle);
                        handled = true;
                        break;
                    case 40:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setVisible(false, panel);
                        Engine.setPhase((byte)29, battle);
                        handled = true;
                        break;
                    case 41:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        Engine.setPhase((byte)30, battle);
                        handled = true;
                        break;
                    case 43:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        Engine.setPhase((byte)42, battle);
                        handled = true;
                        break;
                    case 46:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        if(battle.status != 0) {
                            Engine.setPhase((byte)1, battle);
                        } else {
                            Engine.setPhase((byte)1, battle);
                        }
                        handled = true;
                        break;
                    case 47:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, true, true, node);
                        Engine.setPhase((byte)34, battle);
                        handled = true;
                        break;
                    case 48:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, false, true, node);
                        Engine.setPhase((byte)35, battle);
                        handled = true;
                        break;
                    case 49:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setFlags(false, false, false, true, node);
                        Engine.setPhase((byte)36, battle);
                        handled = true;
                        break;
                    case 50:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)37, battle);
                        handled = true;
                        break;
                    case 51:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)38, battle);
                        handled = true;
                        break;
                    case 52:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)28, battle);
                        handled = true;
                        break;
                    case 53:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)39, battle);
                        handled = true;
                        break;
                    case 54:
                        if(key != 5 && key != 20 && key != 12) {
                            break;
                        }
                        setHighlighted(false, node);
                        setSelected(false, node);
                        Engine.setPhase((byte)40, battle);
                        handled = true;
                        break;
                    default:
                        break;
                }
                result = handled;
            }
            return result;
        }
        // Type 16 nodes read the same shared battle node and phase, but they act on node's own
        // counters, its pending marker and its child nodes in data[12] and data[13].
        SceneData battle = (SceneData)Engine.getInstance().root.data[6];
        byte phase = Engine.getPhase(battle);
        boolean handled;
        // When the battle is locked and node counter 9 equals 3, only a confirm key does anything:
        // it goes straight to Engine.confirm(node), and the rest of the method is skipped.
        if(isLocked(battle) && Engine.getCounter(9, node) == 3) {
            if(key != 5 && key != 20 && key != 12) {
                handled = false;
            } else {
                Engine.confirm(node);
                handled = true;
            }
        } else {
            // If the linked node's status is non-zero and node's own status is 0, the method is
            // unlocked and the phase is neither 4 nor 6, a confirm key marks the battle finished
            // and returns true, while any other key returns false. In phases 4 and 6, or while
            // locked, control falls through. A non-zero node status is reset to 0 and the rest of
            // the method then runs.
            if(Engine.getLinked(battle).status != 0) {
                if(node.status == 0) {
                    if(phase != 6 && phase != 4 && !isLocked(battle)) {
                        if(key != 5 && key != 20 && key != 12) {
                            return false;
                        }
                        Engine.setFinished(true, battle);
                        return true;
                    }
                } else {
                    node.status = 0;
                }
            }
            // A pending node waits on marker 99 in the panel, and input returns false until the
            // marker's frame reaches 6. Then object 100 is attached to the engine display, the
            // marker is hidden and rewound, and pending is cleared so that this step runs once.
            if(node.pending != 0) {
                SceneData panelNode = getPanel(battle);
                GameObject marker = (GameObject)findObject(99, panelNode);
                if(marker.frame != 6) {
                    return false;
                }
                Engine.attach((GameObject)findObject(100, panelNode), Engine.getInstance().display);
                setVisible(false, marker);
                setAnimation(0, marker);
                node.pending = 0;
            }
            // A positive node counter 9 sends every key to tryMove and bypasses the phase switch
            // entirely.
            if(Engine.getCounter(9, node) > 0) {
                if(tryMove(key, node)) {
                    handled = true;
                } else {
                    handled = false;
                }
            } else {
                switch(phase) {
                    case 4:
                    case 42:
                        // In phases 4 and 42, a non-confirm key is tried as a move, and a failed
                        // move falls to the end and returns false. A confirm key applies the
                        // battle's current selection to node, switches to phase 42 once
                        // Engine.isComplete(battle) holds, and always returns true.
                        if(key != 20 && key != 5 && key != 12) {
                            if(tryMove(key, node)) {
                                return true;
                            }
                            break;
                        }
                        applySelection(getSelection(battle), node);
                        if(Engine.isComplete(battle)) {
                            Engine.setPhase((byte)42, battle);
                        }
                        return true;
                    case 6:
                        if(key != 20 && key != 5 && key != 12) {
                            if(tryMove(key, node)) {
                                return true;
                            }
                            break;
                        }
                        applySelection(getSelection(battle), node);
                        // Phase 6 differs from phase 4 only in its end test: it moves to phase 42
                        // when allZero(battle) holds.
                        if(allZero(battle)) {
                            Engine.setPhase((byte)42, battle);
                        }
                        return true;
                    case 12:
                        // Owner parameter 19 is set to 5000 before the key is examined, so every
                        // key in phase 12 does this, including a key that is then ignored. Key 17
                        // moves to phase 44.
                        setOwnerParam(19, 5000, getOwner(battle).type);
                        if(key != 20 && key != 5 && key != 12) {
                            if(key == 17) {
                                Engine.setPhase((byte)44, battle);
                                return true;
                            }
                            if(tryMove(key, node)) {
                                return true;
                            }
                            break;
                        }
                        applySelection(getSelection(battle), node);
                        return true;
                    case 21:
                        // Phase 21 sets owner parameter 11 to 7000 on any key. Only key 5, not 20
                        // or 12, with no child in data[12] can finish here: with linked status 0
                        // the pending state is cleared and the battle moves to phase 52, otherwise
                        // the key is refused. Every other case tries a move.
                        setOwnerParam(11, 7000, getOwner(battle).type);
                        if(key == 5 && node.data[12] == null) {
                            if(Engine.getLinked(battle).status == 0) {
                                clearPending(node);
                                Engine.setPhase((byte)52, battle);
                                return true;
                            }
                            return false;
                        }
                        if(tryMove(key, node)) {
                            return true;
                        }
                        break;
                    case 23:
                        // In phase 23, input is swallowed (true is returned with no effect) unless
                        // the linked status is 1 or owner counter 12 equals 2.
                        if(Engine.getLinked(battle).status != 1 && Engine.getOwnerCounter(12, getOwner(battle).type) != 2) {
                            return true;
                        }
                        // While Engine.getResult(battle) is -1, a confirm key runs the stepping
                        // loop further down, keys 4 and 13 take a single step to phase 48, and
                        // keys 3 and 11 go to phase 50 when the linked status is 0. Once the
                        // result differs from -1, only a confirm key does work, resolving the
                        // result below, and other keys return true without effect.
                        if(key != 20 && key != 5 && key != 12 || Engine.getResult(battle) != -1) {
                            if(key != 4 && key != 13 || Engine.getResult(battle) != -1) {
                                if(key != 3 && key != 11 || Engine.getResult(battle) != -1) {
                                    if(key != 20 && key != 5 && key != 12) {
                                        if(Engine.getResult(battle) != -1) {
                                            return true;
                                        }
                                        break;
                                    }
                                    // blocked and retry start at 0 and can be set only when the
                                    // result is 0 and the linked node's status is non-zero.
                                    // blocked wins if both would hold, because canRetry is checked
                                    // only when isRouteBlocked is false.
                                    int blocked = 0;
                                    int retry = 0;
                                    if(Engine.getResult(battle) == 0) {
                                        // For result 0, battle parameter 13 takes the state of the
                                        // second child, and that child's value 1 is applied as an
                                        // amount to the battle node fetched again from root slot
                                        // 6. The battle's pending flag is then set, and the child
                                        // is reset, deactivated and has its data[1] refreshed.
                                        setParam(13, getState((SceneData)node.data[13]), battle);
                                        SceneData target = (SceneData)node.data[13];
                                        SceneData current = (SceneData)Engine.getInstance().root.data[6];
                                        applyAmount(Engine.getValue(1, target), current);
                                        current.pending = 1;
                                        Engine.reset(target);
                                        Engine.setActive(false, target);
                                        Engine.refresh((SceneData)target.data[1]);
                                        // When the linked node's status is non-zero, its value 1
                                        // moves between the children: a value of 3 gives the first
                                        // child -3 and the second +3. Both amounts are cast to
                                        // short, so values outside the short range wrap.
                                        // Parameters 12 and 14 then record the first child's state
                                        // and the second child's new value 1.
                                        SceneData opponent = Engine.getLinked(battle);
                                        if(opponent.status != 0) {
                                            int value = Engine.getValue(1, opponent);
                                            Engine.addScore((short)-value, (SceneData)node.data[12]);
                                            Engine.addScore((short)value, (SceneData)node.data[13]);
                                            Engine.update((SceneData)node.data[12]);
                                            Engine.update((SceneData)node.data[13]);
                                            setParam(12, getState((SceneData)node.data[12]), battle);
                                            setParam(14, Engine.getValue(1, (SceneData)node.data[13]), battle);
                                            if(isRouteBlocked(battle)) {
                                                blocked = 1;
                                            } else if(Engine.canRetry(battle)) {
                                                retry = 1;
                                            }
                                        }
                                    } else if(Engine.getResult(battle) == 1) {
                                        // Result 1 only updates both children; any other result
                                        // besides -1, 0 and 1 goes straight to choosing the next
                                        // phase.
                                        Engine.update((SceneData)node.data[12]);
                                        Engine.update((SceneData)node.data[13]);
                                    }
                                    // With linked status 0 and a result other than 1, the
                                    // direction is reset to -1, owner parameter 0 is set to 0 and
                                    // phase 49 follows. Otherwise phase 50 follows when neither
                                    // blocked nor retry was set, which also clears pending and
                                    // resets the direction, and phase 54 follows when either was
                                    // set.
                                    if(Engine.getLinked(battle).status == 0 && Engine.getResult(battle) != 1) {
                                        setDirection(-1, battle);
                                        setOwnerParam(0, 0, getOwner(battle).type);
                                        Engine.setPhase((byte)49, battle);
                                    } else if(blocked == 0 && retry == 0) {
                                        Engine.setPhase((byte)50, battle);
                                        clearPending(node);
                                        setDirection(-1, battle);
                                    } else {
                                        Engine.setPhase((byte)54, battle);
                                    }
                                    return true;
                                }
                                // Keys 3 and 11 act only when the linked status is 0: sound 11
                                // plays, mode 2 is set, the battle moves to phase 50, pending is
                                // cleared, object 238 is animated and owner parameter 0 becomes 1.
                                // With a non-zero linked status they fall through and return
                                // false.
                                if(Engine.getLinked(battle).status == 0) {
                                    Engine.play(11, false, (SceneData)Engine.getInstance().root.data[11]);
                                    setMode((byte)2, battle);
                                    Engine.setPhase((byte)50, battle);
                                    clearPending(node);
                                    setAnimation(1, (GameObject)findObject(238, Engine.getView(battle)));
                                    setOwnerParam(0, 1, getOwner(battle).type);
                                    return true;
                                }
                                break;
                            }
                            // A confirm key first plays one of sounds 6, 7 or 8, chosen by
                            // Engine.randomBetween(0, 2), but only when getShortAt(1, battle) is
                            // 0. Any pick other than 0 or 1 plays sound 8.
                            if(getShortAt(1, battle) == 0) {
                                short pick = Engine.randomBetween((short)0, (short)2);
                                if(pick == 0) {
                                    Engine.play(6, false, (SceneData)Engine.getInstance().root.data[11]);
                                } else if(pick == 1) {
                                    Engine.play(7, false, (SceneData)Engine.getInstance().root.data[11]);
                                } else {
                                    Engine.play(8, false, (SceneData)Engine.getInstance().root.data[11]);
                                }
                            }
                            setEnabled2(true, battle);
                            // checkStop is only ever set to 1 in this method and never cleared
                            // here, so a value left on node by an earlier call still turns on the
                            // threshold check when the linked status is 0.
                            if(Engine.getLinked(battle).status != 0) {
                                node.checkStop = 1;
                            }
                            // Advance step by step until done or the threshold stops it.
                            while(!Engine.isDone(node)) {
                                // Each pass reads the two children's positions: positions 5 and 2
                                // give parameter 19 = 4 and target column 2, and then phase 42 is
                                // set. The loop has no exit other than Engine.isDone(node) turning
                                // true or, with checkStop set, isBelowThreshold(row - 1, column)
                                // holding for the next step.
                                int row = Engine.getPosition((SceneData)node.data[12]);
                                int column = Engine.getPosition((SceneData)node.data[13]);
                                if(node.checkStop != 0 && isBelowThreshold(row - 1, column, battle)) {
                                    break;
                                }
                                setParam(19, row - 1, battle);
                                Engine.setTarget(column, battle);
                                Engine.setPhase((byte)42, battle);
                            }
                            // After the loop, the current positions are applied once more and
                            // phase 42 is set again, so the step that stopped the loop, or the
                            // final one, is still applied. Object 240 is then animated and owner
                            // parameter 0 becomes 3.
                            int row = Engine.getPosition((SceneData)node.data[12]);
                            int column = Engine.getPosition((SceneData)node.data[13]);
                            setParam(19, row - 1, battle);
                            Engine.setTarget(column, battle);
                            Engine.setPhase((byte)42, battle);
                            setAnimation(1, (GameObject)findObject(240, Engine.getView(battle)));
                            setOwnerParam(0, 3, getOwner(battle).type);
                            return true;
                        }
                        // Keys 4 and 13 take one step to phase 48. When the node is not done, the
                        // linked status is non-zero and the step is below the threshold, direction
                        // 1 and mode 1 are set first; both branches then apply row - 1 and the
                        // column in the same way.
                        if(!Engine.isDone(node)) {
                            int row = Engine.getPosition((SceneData)node.data[12]);
                            int column = Engine.getPosition((SceneData)node.data[13]);
                            if(Engine.getLinked(battle).status != 0 && isBelowThreshold(row - 1, column, battle)) {
                                setDirection(1, battle);
                                setMode((byte)1, battle);
                            }
                            setParam(19, row - 1, battle);
                            Engine.setTarget(column, battle);
                            Engine.setPhase((byte)48, battle);
                        } else {
                            int row = Engine.getPosition((SceneData)node.data[12]);
                            int column = Engine.getPosition((SceneData)node.data[13]);
                            setParam(19, row - 1, battle);
                            Engine.setTarget(column, battle);
                            Engine.setPhase((byte)48, battle);
                        }
                        // Every single step animates object 239, sets owner parameter 0 to 2 and
                        // plays sound 0, even when the node was already done.
                        setAnimation(1, (GameObject)findObject(239, Engine.getView(battle)));
                        setOwnerParam(0, 2, getOwner(battle).type);
                        Engine.play(0, false, (SceneData)Engine.getInstance().root.data[11]);
                        return true;
                    case 36:
                        // Phase 36 works like phase 21 but without the owner parameter or the
                        // linked-status check: key 5 with no child in data[12] goes straight to
                        // phase 42.
                        if(key == 5 && node.data[12] == null) {
                            Engine.setPhase((byte)42, battle);
                            return true;
                        }
                        if(tryMove(key, node)) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                // Every case that breaks out of the switch ends here, so a key no case uses, or a
                // failed move, returns false.
                handled = false;
            }
        }
        return handled;
    }
}
