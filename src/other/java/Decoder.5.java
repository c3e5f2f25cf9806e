/*
 * Static helpers over shared state for a board game's nodes and widgets. initBoard deals values to
 * child nodes, and the key handlers route presses either to widget dispatch or to ActionTicker
 * state changes. setTarget binds a Slot and its Player to a node; handleAction and clearEffects
 * rebind or unbind it through that method. drawTiled repeats a source region across a clipped
 * rectangle, renderLayers sizes a text layer against a footer layer, removeEntry keeps a row of
 * entries packed and sorted, and loadFrame builds an id-to-frame lookup. The root2 and data fields
 * are read by these methods; the other fields are shared storage for the rest of the program.
 */
import javax.microedition.media.Player;

public final class Decoder {
    public static byte[] buffer;
    public static boolean enabled = true;
    public static Settings settings;
    public static risk primaryRisk;
    public static Object lock;
    /**
     * Parent table for node types, indexed by a type byte; loadFrame follows it until it reaches
     * type 52 or the end marker -1.
     */
    public static byte[] data;
    public static int[] intTable;
    public static short[] shortTable;
    public static Renderer renderer;
    public static Widget widget;
    public static risk secondaryRisk;
    public static byte[] byteTable;
    public static short counter;
    public static boolean dirty;
    public static int ticks;
    /**
     * Its slots[4] widget's active flag decides whether setTarget rewinds, and its slots[5] node
     * holds the level that keys 24 and 25 change.
     */
    public static ObjectNode root2;

    /**
     * Resets the node and records boardSize, then fills one child per entry for the count stored
     * at short 4. Each child after the first takes the next value from a shuffled 0..11 order that
     * lies in the variant's range. Variant 0 uses 4..11, variant 1 uses 2..8, variant 2 uses 0..6,
     * and any other variant uses 0..11. The range must hold at least count - 1 values, or the skip
     * loop runs past the end of the order array.
     */
    public static void initBoard(byte boardSize, ObjectNode node) {
        ActionTicker.reset(node);
        applyByteState(2, boardSize, node);
        byte count = (byte) getShortAt(4, node);
        // Starting value falls by 5 for each entry beyond two: count 2 gives 40, and count 6 gives
        // 20.
        int startValue = 40 - (count - 2) * 5;
        if(boardSize == 0) node.level = 1;
        int variant = ActionTicker.getEntryAt(9, node);
        int size = 12;
        int next = 0;
        int low = 0;
        int high = 11;
        int[] order = new int[size];

        for(int index = 0; index < size; ++index) {
            order[index] = index;
        }

        // When short 2 is 2, the order stays unshuffled and the loop below assigns no values at
        // all.
        if((byte) getShortAt(2, node) != 2) {
            if(variant == 0) {
                low = 4;
                high = 11;
            } else if(variant == 1) {
                low = 2;
                high = 8;
            } else if(variant == 2) {
                low = 0;
                high = 6;
            }

            if(variant != 3) {
                // shuffle the indices
                for(int index = 0; index < size; ++index) {
                    // Each position is swapped once with a random position from randomShort(0,
                    // 11), so the order stays a permutation of 0..11.
                    short swapWith = randomShort((short) 0, (short) 11);
                    if(index != swapWith) {
                        int temp = order[index];
                        order[index] = order[swapWith];
                        order[swapWith] = temp;
                    }
                }
            }
        }

        // Every child slot is replaced with a fresh node, so children from an earlier board are
        // dropped.
        for(int index = 0; index < count; ++index) {
            ((ObjectNode[]) node.slots[13])[index] = null;
            ((ObjectNode[]) node.slots[13])[index] = new ObjectNode(78);
            // Index 0, and every index when variant is 3 or short 2 is 2, keeps whatever value
            // slots[20] already held, because no new value is written.
            if(variant != 3 && index > 0 && (byte) getShortAt(2, node) != 2) {
                // skip shuffled values outside the allowed range
                while(order[next] < low || high < order[next]) {
                    ++next;
                }

                ((int[]) node.slots[20])[index] = order[next++];
            }

            ((int[]) node.slots[21])[index] = startValue;
            int firstActive;
            // On a size-2 board the first two children stay at level 0; otherwise only the first
            // does.
            if(boardSize == 2) firstActive = 1;
            else firstActive = 0;

            int threshold = firstActive;
            ObjectNode child = ((ObjectNode[]) node.slots[13])[index];
            int value = ((int[]) node.slots[20])[index];
            child.level = index > firstActive ? (short) 1 : (short) 0;
            ActionTicker.setIntAt(0, value, child);
            // Uses the same threshold as the level test, so the slots[2] flag is set exactly for
            // children given level 1; flags below the threshold are left unchanged.
            if(index > threshold) {
                ((boolean[]) node.slots[2])[index] = true;
            }
        }

        // Shorts 1 and 0 are set only after all children exist, and only then are the tiles
        // shuffled.
        setShortAt(1, (short) 1, node);
        setShortAt(0, (short) 0, node);
        ActionTicker.shuffleTiles(node);
    }

    /**
     * Does nothing when the node's level is 0. Action 0 and action 12 pick slot index 0, action 8
     * picks index 1, action 3 picks index 2, and every other action picks -1. The target is taken
     * through source.slots[0] for actions 0..1, slots[2] for action 2 and slots[1] for actions
     * 3..16. Outside 0..16 the target stays null. For example, action 8 looks up slot 1 under
     * source.slots[1].slots[1].
     */
    private static void handleAction(int action, boolean looping, ObjectNode node) {
        if(node.level != 0) {
            // Runs before slots[0] and slots[1] are read, so they are read only after the chain is
            // prepared.
            prepareChain(node);
            Slot slot = (Slot) node.slots[0];
            ObjectNode source = (ObjectNode) node.slots[1];
            ObjectNode target = null;
            byte index = -1;
            if (action == 0) {
                index = 0;
            } else if (action == 8) {
                index = 1;
            } else if (action == 3) {
                index = 2;
            }
            else if (action == 12) {
                index = 0;
            }

            if (action >= 0 && action < 2) {
                target = (ObjectNode) ((ObjectNode) source.slots[0]).slots[1];
            } else if (action >= 2 && action < 3) {
                target = (ObjectNode) ((ObjectNode) source.slots[2]).slots[1];
            } else if (action >= 3 && action < 17) {
                target = (ObjectNode) ((ObjectNode) source.slots[1]).slots[1];
            }

            // The chosen slot is bound to the tertiary node first; looping is set and the link
            // released only after that.
            setTarget((Slot) ActionTicker.getSlotObject(index, target), slot.tertiary);
            setLooping(looping, ((Slot) node.slots[0]).tertiary);
            ActionTicker.releaseLink(((Slot) node.slots[0]).tertiary);
        }
    }

    /**
     * Stores the key in int 0 and returns the value it replaced, so a caller can restore it later.
     * For example, switching from mode 1 to mode 2 returns 1. Keys 1, 2 and 3 then write fixed
     * shorts on the current widget. Any other key only changes the stored value.
     */
    public static int applyModifiers(int key, ObjectNode node) {
        int previous = getIntAt(0, node);
        ActionTicker.setIntAt(0, key, node);
        Widget current = currentNode();
        switch(getIntAt(0, node)) {
            case 1:
                ActionTicker.setNodeShortAt(20, 0, current);
                ActionTicker.setNodeShortAt(12, 20, current);
                ActionTicker.setNodeShortAt(6, 0, current);
                ActionTicker.setNodeShortAt(22, 0, current);
                ActionTicker.setNodeShortAt(23, 0, current);
                ActionTicker.setNodeShortAt(22, 6, current);
                ActionTicker.setNodeShortAt(23, 6, current);
                break;
            case 2:
                ActionTicker.setNodeShortAt(11, 0, current);
                ActionTicker.setNodeShortAt(12, 0, current);
                ActionTicker.setNodeShortAt(13, 0, current);
                ActionTicker.setNodeShortAt(15, 0, current);
                ActionTicker.setNodeShortAt(11, 3, current);
                ActionTicker.setNodeShortAt(12, 5, current);
                ActionTicker.setNodeShortAt(13, 4, current);
                ActionTicker.setNodeShortAt(15, 2, current);
                ActionTicker.setNodeShortAt(9, 1, current);
                ActionTicker.setNodeShortAt(20, 5, current);
                ActionTicker.setNodeShortAt(27, 0, current);
                ActionTicker.setNodeShortAt(6, 0, current);
                ActionTicker.setNodeShortAt(22, 0, current);
                ActionTicker.setNodeShortAt(23, 0, current);
                ActionTicker.setNodeShortAt(6, 27, current);
                ActionTicker.setNodeShortAt(22, 27, current);
                ActionTicker.setNodeShortAt(23, 27, current);
                break;
            case 3:
                ActionTicker.setNodeShortAt(20,5, current);
                ActionTicker.setNodeShortAt(6,0, current);
                ActionTicker.setNodeShortAt(22,0, current);
                ActionTicker.setNodeShortAt(23,0, current);
                ActionTicker.setNodeShortAt(22,6, current);
                ActionTicker.setNodeShortAt(23,6, current);
                ActionTicker.setNodeShortAt(27,5, current);
                break;
        }

        return previous;
    }

    /**
     * Routes the key by node mode. Mode 65 handles game input, modes 89 and 62 return false, and
     * mode 77 forwards to child nodes. Mode 14 reports true only for key 27 while the state byte
     * is 13, and it always clears int 1. Every other mode returns false.
     */
    public static boolean handleActionKey(int key, ObjectNode node) {
        byte mode = node.mode;
        if(mode != 65) {
            if(mode != 89 && mode != 62) {
                if(mode != 77) {
                    if(mode != 14) {
                        return false;
                    }

                    boolean handled = false;
                    switch(ActionTicker.readByte1((ObjectNode) currentNode().model.slots[6])) {
                        case 13:
                            if(key == 27) {
                                handled = true;
                            }
                            break;
                        default:
                            break;
                    }

                    ActionTicker.setIntAt(1, 0, node);
                    return handled;
                }

                // pass the key on to the child nodes
                boolean handled;
                // The slots[9] child is tried only when slots[8] is missing or did not handle the
                // key.
                if((ObjectNode) node.slots[8] != null && handleActionKey(key, (ObjectNode) node.slots[8])) {
                    handled = true;
                } else if((ObjectNode) node.slots[9] != null && handleActionKey(key, (ObjectNode) node.slots[9])) {
                    handled = true;
                } else {
                    handled = false;
                }

                return handled;
            }

            return false;
        }

        boolean handled = false;
        ObjectNode state = (ObjectNode) currentNode().model.slots[6];
        byte stateMode = ActionTicker.readByte1(state);
        boolean result;
        // While the state's child is at a nonzero level, input is refused and nothing is changed.
        if(getChildByIndex(state).level != 0) {
            result = false;
        } else {
            switch(stateMode) {
            case 4:
            case 6:
            case 12:
            case 21:
            case 36:
            case 42:
                // Direction keys 7..11, 13..17 and 1..4 set status 1. If entry 5 is above 1, entry
                // 11 becomes 5 and entry 5 is kept: an entry 5 of 3 gives entry 11 = 5. Otherwise
                // entry 11 becomes 1 and entry 5 is cleared.
                if(key >= 7 && key <= 11 || key >= 13 && key <= 17 || key >= 1 && key <= 4) {
                    node.status = 1;
                    if(ActionTicker.getEntryAt(5, node) > 1) {
                        ActionTicker.setEntryAt(11, 5, node);
                    } else {
                        ActionTicker.setEntryAt(11, 1, node);
                        ActionTicker.setEntryAt(5, 0, node);
                    }

                    handled = true;
                    break;
                }

                // In state mode 12, keys 20, 5 and 12 clear entry 5 but still report the key as
                // not handled.
                if(stateMode == 12 && (key == 20 || key == 5 || key == 12)) {
                    ActionTicker.setEntryAt(5, 0, node);
                }
                break;
            default:
                break;
            }

            result = handled;
        }

        return result;
    }

    /**
     * Binds a slot to the node: slots[1] holds the Slot, and slots[0] holds its primary node,
     * whose slots[2] holds a Player. On every path each acquireLock is matched by a
     * releaseCounter, including the early return. Passing null unbinds and clears slots[0].
     */
    private static void setTarget(Slot slot, ObjectNode node) {
        ActionTicker.acquireLock();
        if((ObjectNode) node.slots[0] != null) {
            if(!ActionTicker.isPlayerActive(node)) {
                ActionTicker.acquireLock();
                short timer = node.timer;
                releaseCounter();
                // When no player is active, the node rewinds only if its timer is nonzero and the
                // root2 widget is inactive.
                if(timer != 0 && !((Widget) root2.slots[4]).active) {
                    rewind(node);
                }
            } else {
                rewind(node);
            }

            // Binding the slot that is already bound, while its player exists, changes nothing.
            if((Slot) node.slots[1] == slot && (Player) ((ObjectNode) node.slots[0]).slots[2] != null) {
                releaseCounter();
                return;
            }

            // An old player is left alone when its state code is 300. Otherwise a mode-87 node is
            // stopped and any other node is closed.
            if(stateCode((ObjectNode) node.slots[0]) != 300 && (Player) ((ObjectNode) node.slots[0]).slots[2] != null) {
                ObjectNode current = (ObjectNode) node.slots[0];
                if(current.mode != 87) {
                    ActionTicker.closePlayer(current);
                } else {
                    stopPlayerAt(current);
                }
            }
        }

        node.slots[1] = slot;
        if((Slot) node.slots[1] != null) {
            ObjectNode primary = slot.primary;
            node.slots[0] = primary;
            // A player is created only when the new primary node has none yet.
            if((Player) primary.slots[2] == null) {
                createPlayer(primary);
            }
            setLooping(node.level != 0, node);
        } else {
            node.slots[0] = null;
        }

        releaseCounter();
    }

    /**
     * Clips the destination rectangle against the target, then walks it in tile-sized steps along
     * rows and columns. Each tile cell shows the source region offset by the insets. For example,
     * with tileHeight 16, insetY 4 and srcHeight 8, a row at tile offset 0 draws 8 source rows at
     * rowY + 4 and then advances 16.
     */
    public static void drawTiled(Renderer source, short tileWidth, short tileHeight, short insetX, short insetY, short srcX, short srcY, short srcWidth, short srcHeight, short x, short y, short width, short height, Renderer target) {
        short offsetX = target.frameX;
        short offsetY = target.originY;
        // The destination is moved into target space by adding the target offsets; startX and rowY
        // later subtract the same offsets again.
        short left = (short)(x + offsetX);
        short top = (short)(y + offsetY);
        int clipRight = target.width + target.originX;
        int right = left + width;
        int clipBottom = target.frameY + target.height;
        int bottom = top + height;
        left = target.width > left ? target.width : left;
        top = target.frameY > top ? target.frameY : top;
        clipRight = clipRight < right ? clipRight : right;
        clipBottom = clipBottom < bottom ? clipBottom : bottom;
        short visibleWidth = (short)(clipRight - left);
        short visibleHeight = (short)(clipBottom - top);
        // Nothing is drawn, and the visible flag is not touched, when the clipped area is empty.
        if(visibleWidth > 0 && visibleHeight > 0) {
            int startX = left - offsetX;
            int endX = startX + visibleWidth;
            int rowY = top - offsetY;
            int endY = rowY + visibleHeight;
            while(rowY < endY) {
                // Offset of this row inside its tile. The row end is capped at the tile height, so
                // rowStep always lands on the next tile boundary or the clip end.
                int tileOffsetY = (rowY - y) % tileHeight;
                int rowEnd;
                if(tileHeight < (rowEnd = endY - rowY + tileOffsetY)) {
                    rowEnd = tileHeight;
                }

                int rowStep = rowEnd - tileOffsetY;
                // padY pushes drawing down when the row starts above the inset, and cutY skips
                // source rows when it starts below. At offset 6 with inset 4, padY is 0, cutY is 2
                // and drawHeight is min(8, 12) - 2 = 6.
                int padY = insetY - tileOffsetY;
                padY = padY < 0 ? 0 : padY;
                int cutY = tileOffsetY - insetY;
                cutY = cutY < 0 ? 0 : cutY;
                int drawHeight;
                if(srcHeight < (drawHeight = rowEnd - insetY)) {
                    drawHeight = srcHeight;
                }

                drawHeight -= cutY;
                drawHeight = drawHeight < 0 ? 0 : drawHeight;

                int columnStep;
                for(int columnX = startX; columnX < endX; columnX += columnStep) {
                    int tileOffsetX = (columnX - x) % tileWidth;
                    int columnEnd;
                    if(tileWidth < (columnEnd = endX - columnX + tileOffsetX)) {
                        columnEnd = tileWidth;
                    }

                    columnStep = columnEnd - tileOffsetX;
                    int padX = insetX - tileOffsetX;
                    padX = padX < 0 ? 0 : padX;
                    int cutX = tileOffsetX - insetX;
                    cutX = cutX < 0 ? 0 : cutX;
                    int drawWidth;
                    if(srcWidth < (drawWidth = columnEnd - insetX)) {
                        drawWidth = srcWidth;
                    }

                    drawWidth -= cutX;
                    drawWidth = drawWidth < 0 ? 0 : drawWidth;
                    // The flag stays true while the tiles are painted and is cleared once the
                    // whole area is done.
                    target.visible = true;

                    paintTile(source, (short)(columnX + padX), (short)(rowY + padY), (short)(srcX + cutX), (short)(srcY + cutY), (short)drawWidth, (short)drawHeight, false, false, target);
                }

                rowY += rowStep;
            }

            target.visible = false;
        }
    }

    /**
     * Acts only when bit 2 of int 0 is set. It releases slots on the model, rewinds the chain's
     * tertiary node, unbinds it through setTarget with null, and discards the linked node's
     * slots[2]. It then clears bit 2, so flags 3 become 1.
     */
    public static void clearEffects(ObjectNode node) {
        byte flags = (byte) getIntAt(0, node);
        byte effectFlag = (byte) 2;
        if((flags & effectFlag) != 0) {
            Widget current = currentNode();
            ObjectNode slotHolder = (ObjectNode) current.model.slots[5];
            ActionTicker.releaseSlot(98307, slotHolder);
            ActionTicker.releaseSlot(-2146271206, slotHolder);
            ActionTicker.releaseSlot(32769, slotHolder);
            ObjectNode chain = (ObjectNode) current.model.slots[11];
            prepareChain(chain);
            Slot slot = (Slot) chain.slots[0];

            Slot none = null;
            rewind(slot.tertiary);
            setTarget(none, slot.tertiary);
            ObjectNode linked = (ObjectNode) chain.slots[1];

            if((ObjectNode) linked.slots[2] != null) {
                ActionTicker.processDiscard((ObjectNode) linked.slots[2]);
                linked.slots[2] = null;
            }

            ActionTicker.releaseSlot(229383, slotHolder);
            ActionTicker.setIntAt(0, getIntAt(0, node) & ~effectFlag, node);
        }
    }

    /**
     * Modes 49, 62, 89 and 77 only init players, and mode 85 only stores the first widget of its
     * nested node. Mode 23 also recurses into slots[8]. Any other mode recurses as well and then
     * stores the widget at position -1 of slots[5] in slots[9]. Recursion follows slots[8] until
     * it is null.
     */
    public static void updateChildren(ObjectNode node) {
        byte mode = node.mode;
        switch(mode) {
        case 49:
        case 62:
        case 89:
        case 77:
            initPlayers(node);
            break;
        case 85:
            Widget first = (Widget) ActionTicker.getSlotObject(0, (ObjectNode) ((ObjectNode) node.slots[1]).slots[1]);
            node.slots[0] = first;
            break;
        case 23:
            initPlayers(node);
            if((ObjectNode) node.slots[8] != null) {
                updateChildren((ObjectNode) node.slots[8]);
            }
            break;
        default:
            initPlayers(node);
            if((ObjectNode) node.slots[8] != null) {
                updateChildren((ObjectNode) node.slots[8]);
            }

            Widget current = (Widget) ActionTicker.getSlotObject(-1, (ObjectNode) node.slots[5]);
            node.slots[9] = current;
            break;
        }
    }

    /**
     * The parent's first sibling holds the content, and its second holds the track and thumb. The
     * text child is bound and sized to the full parent. When its lines exceed what fits, the
     * content height shrinks to whole lines above the second layer. mapCode must return a positive
     * line height, or the division fails.
     */
    public static void renderLayers(Widget parent, TextItem text) {
        Widget first = nthSibling(0, parent);
        Widget second = nthSibling(1, parent);
        Widget track = nthSibling(0, second);
        Widget thumb = nthSibling(1, second);
        short width = parent.width;
        short height = parent.height;
        int contentHeight = height;
        short footerHeight = second.height;
        parent.thumb = thumb;
        parent.track = track;
        parent.content = first;
        Widget child = parent.children[0];
        linkNodes(first, child);
        bindText(text, child);
        ActionTicker.setSize(width, height, child);
        int lineHeight = mapCode(child.font);
        // the text does not fit: shrink it to whole lines above the second layer
        if(child.lineCount > height / lineHeight) {
            // With height 100, lineHeight 12 and footer 20, (80 / 12) * 12 gives 72, and the
            // second layer's span is set to 80.
            contentHeight = lineHeight * ((height - footerHeight) / lineHeight);
            setSpan(second.style, (short)(height - footerHeight), second);
        }

        ActionTicker.setSize(width, (short) contentHeight, first);
        ActionTicker.refreshNode(parent);
    }

    /**
     * Resets both references held in slots[7] and slots[8] and sets the matching state fields to
     * -1. The slots[7] node is updated before its reference is dropped. Under state mode 36 it is
     * updated through the indexed flag with applyMode(false); otherwise it goes through
     * refreshLinked with applyMode(true).
     */
    public static void releaseSlots(ObjectNode node) {
        ObjectNode state = (ObjectNode) currentNode().model.slots[6];
        byte stateMode = ActionTicker.readByte1(state);
        if((ObjectNode) node.slots[7] != null) {
            ((ObjectNode) node.slots[7]).level = 0;
            if(stateMode == 36) {
                ActionTicker.setFlagIndexed(false, ((ObjectNode) node.slots[7]));
                ActionTicker.applyMode(getIntAt(1, (ObjectNode) node.slots[7]), false, false, node);
            } else {
                ActionTicker.refreshLinked(false, (ObjectNode) node.slots[7]);
                ActionTicker.applyMode(getIntAt(1, (ObjectNode) node.slots[7]), true, false, node);
            }
        }

        node.slots[7] = null;
        ActionTicker.setSlot2(-1, state);
        if((ObjectNode) node.slots[8] != null) {
            setFlagA(false, (ObjectNode) node.slots[8]);
        }

        node.slots[8] = null;
        ActionTicker.setSlot8(-1, state);
    }

    /**
     * Acts only when the flag changes. Activating flushes state and copies width and height into
     * the existing size array, so holders of that array see the update. An unfocused kind-3 widget
     * also flushes again, prepares its chain, zeroes the state timer and clears slot -94.
     * Deactivating drops focus.
     */
    public static void setActive(boolean active, Widget target) {
        if(target.active != active) {
            target.active = active;
            if(active) {
                ActionTicker.flushState(target);
                short[] size = target.size;
                short[] pair = ActionTicker.newShortPair(target.width, target.height);
                size[0] = pair[0];
                size[1] = pair[1];
                if(!target.focused) {
                    if(target.kind != 3) {
                        return;
                    }

                    ActionTicker.flushState(target);
                    prepareChain((ObjectNode) target.model.slots[11]);
                    ((ObjectNode) target.model.slots[6]).timer = 0;
                    ActionTicker.clearSlot(-94, (ObjectNode) target.model.slots[4]);
                }

                return;
            }

            if(target.focused) {
                target.focused = false;
            }
        }
    }

    /**
     * Removes one entry from the row chosen by short 0, and slots[15] counts the row's used cells.
     * A nonzero entry removes its first match. Entry 0 removes the first nonzero cell; a 4 is
     * removed only when it is the last counted cell. For example, row 4, 2 removes 2. The count
     * drops only on removal, and the row is sorted either way.
     */
    public static void removeEntry(short entry, ObjectNode node) {
        byte index = (byte) getShortAt(0, node);
        int size = ((int[]) node.slots[15])[index];

        for(int i = 0; i < size; ++i) {
            if(entry != 0) {
                if(((int[][]) node.slots[28])[index][i] == entry) {
                    ((int[][]) node.slots[28])[index][i] = 0;
                    --((int[]) node.slots[15])[index];
                    break;
                }
            } else if((((int[][]) node.slots[28])[index][i] != 4 || size - (i + 1) <= 0) && ((int[][]) node.slots[28])[index][i] != 0) {
                ((int[][]) node.slots[28])[index][i] = 0;
                --((int[]) node.slots[15])[index];
                break;
            }
        }

        // The first 9 cells are copied as shorts, so a row needs at least 9 cells and its values
        // must fit in a short.
        short[] arr = new short[9];

        for(int j = 0; j < 9; ++j) {
            arr[j] = (short) ((int[][]) node.slots[28])[index][j];
        }

        // bubble sort, largest first
        boolean swapped = true;
        int k;
        while(swapped) {
            swapped = false;

            for(k = 0; k < 8; ++k) {
                if(arr[k + 1] > arr[k]) {
                    short temp = arr[k + 1];
                    arr[k + 1] = arr[k];
                    arr[k] = temp;
                    swapped = true;
                }
            }
        }

        for(k = 0; k < 9; ++k) {
            ((int[][]) node.slots[28])[index][k] = arr[k];
        }
    }

    /**
     * Maps keys to setMode steps of 7. Key 8 gives (7, 7), key 10 gives (-7, 7), key 14 gives (7,
     * -7) and key 16 gives (-7, -7). Keys 9 and 1 give (0, 7), keys 11 and 3 give (7, 0), keys 13
     * and 4 give (-7, 0), and keys 15 and 2 give (0, -7). Returns true when a move or value is
     * applied.
     */
    public static boolean tryMove(int key, ObjectNode node) {
        boolean moved = false;
        ObjectNode state = (ObjectNode) currentNode().model.slots[6];
        if(getChildByIndex(state).level != 0) {
            return false;
        } else if(key == 8) {
            ActionTicker.setMode(false, 7, 7, node);
            moved = true;
        } else if(key != 9 && key != 1) {
            if(key == 10) {
                ActionTicker.setMode(false, -7, 7, node);
                moved = true;
            } else if(key != 11 && key != 3) {
                if(key != 13 && key != 4) {
                    if(key == 14) {
                        ActionTicker.setMode(false, 7, -7, node);
                        moved = true;
                    } else if(key != 15 && key != 2) {
                        if(key == 16) {
                            ActionTicker.setMode(false, -7, -7, node);
                            moved = true;
                        } else if(key == 20 || key == 5 && (ObjectNode) node.slots[7] != null) {
                            ActionTicker.applyValue(readField17(state), node);
                            moved = true;
                        }
                    } else {
                        ActionTicker.setMode(false, 0, -7, node);
                        moved = true;
                    }
                } else {
                    ActionTicker.setMode(false, -7, 0, node);
                    moved = true;
                }
            } else {
                ActionTicker.setMode(false, 7, 0, node);
                moved = true;
            }
        } else {
            ActionTicker.setMode(false, 0, 7, node);
            moved = true;
        }
        return moved;
    }

    /**
     * Key 0 is ignored and returns false; every other key counts as handled. Keys 24 and 25 change
     * the level by 51 on press, and nothing happens on release.
     */
    public static boolean handleKey(int key, boolean released, Widget target) {
        boolean handled = false;
        if(key != 0) {
            if(key == 24) {
                if(!released) {
                    ObjectNode volumeNode = (ObjectNode) root2.slots[5];
                    short raised = (short)(volumeNode.timer + 51);
                    ActionTicker.setLevel(raised, volumeNode);
                }

                handled = true;
            } else if(key == 25) {
                if(!released) {
                    ObjectNode volumeNode = (ObjectNode) root2.slots[5];
                    short lowered = (short)(volumeNode.timer - 51);
                    ActionTicker.setLevel(lowered, volumeNode);
                }

                handled = true;
            } else {
                handled = true;
                int mapped = key;
                // A zero in the key map means no remapping. The key must lie within keyMap's
                // length.
                if(target.keyMap[key] != 0) {
                    mapped = target.keyMap[key];
                }

                int pressed = target.pressedKey;
                Widget focus = target.focus;
                if(released) {
                    if(pressed == key) {
                        target.pressedKey = 0;
                        dispatch(focus, -121, mapped, focus);
                    } else if(target.multiKey) {
                        // A release of a key other than the held one also releases the held key
                        // when multiKey is set.
                        handleKey(pressed, true, target);
                    }
                } else if(pressed != 0) {
                    // release the held key before pressing the new one
                    handleKey(pressed, true, target);
                    if(!target.multiKey) {
                        handleKey(key, false, target);
                    }
                } else {
                    target.pressedKey = key;
                    target.holdTime = Integer.MAX_VALUE;
                    dispatch(focus, -120, mapped, focus);
                    // Event -119 follows -120 only if handling -120 left the focus unchanged.
                    if(target.focus == focus) {
                        dispatch(focus, -119, mapped, focus);
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Loads the secondary node and handler, then checks that the node's type descends from type 52
     * in the parent table. The instanceof test also rejects null. For a match it builds an
     * id-to-frame table once; lookup[1] being 0 marks it unbuilt. Each frame takes 8 shorts, and
     * its id is the low byte at offset 7.
     */
    private static void loadFrame(ObjectNode node, Slot slot) {
        slot.secondary = (ObjectNode) readValue((byte) -92, true, false, node);
        slot.handler = (Closure) readValue((byte) 37, true, false, node);
        ObjectNode secondary = slot.secondary;
        if(secondary instanceof ObjectNode) {
            byte type = secondary.mode;
            byte[] parents = data;
            int matches;
            // walk up the type chain until type 52 or the root is reached
            while(true) {
                if(type == 52) {
                    matches = 1;
                    break;
                }
                if(type == -1) {
                    matches = 0;
                    break;
                }
                type = parents[type];
            }

            if(matches != 0) {
                slot.handler.frames = (short[]) slot.secondary.slots[1];
                short[] frames = slot.handler.frames;
                int count = slot.handler.getCount();
                ObjectNode source = slot.secondary;
                if(((short[]) source.slots[2])[1] == 0) {
                    int first = frames[7] & 255;
                    // (count - 1) << 3 is the start of the last frame: count 3 gives offset 23.
                    // The first and last frames give the id range, so count must be at least 1 and
                    // every id must fall inside that range.
                    int last = frames[(count - 1 << 3) + 7] & 255;
                    short[] lookup = (short[]) source.slots[2];

                    for(int id = first; id <= last; ++id) {
                        lookup[2 + id - first] = -1;
                    }

                    for(int frame = 0; frame < count; ++frame) {
                        // Ids 10, 11 and 13 give lookup[2..5] = 0, 1, -1, 2. The gap stays -1, and
                        // a duplicate id keeps the later frame.
                        lookup[2 + (frames[(frame << 3) + 7] & 255) - first] = (short) frame;
                    }

                    // Stored after filling: the first id and the range size, 10 and 4 in that
                    // example.
                    lookup[0] = (short) first;
                    lookup[1] = (short) (last - first + 1);
                }
            }
        }
    }
}
