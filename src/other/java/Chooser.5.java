/**
 * Chooser fills a ModelData node's slots according to its tag, and it routes input events up a
 * chain of Unit parents. layoutNode switches on model.tag and stores fetched resources, child
 * nodes and units in fixed slot indices. Tag 87 creates nodes of tags 22 and 63 and lays them out
 * by calling itself, and the default case lays out slots[8] the same way. Tag 63 builds up to six
 * option units and up to 42 grid cells with their links, then picks a starting cell from scene
 * state. handleEvent offers an event to each unit, starting at the target and then its parents:
 * first to a handler chosen by kind and tag, then to the engine's unit dispatcher. The walk stops
 * at the first one that consumes the event.
 */
public final class Chooser {

    public static byte[] cacheBytes;
    public static boolean enabled = true;
    public static GameCanvas renderer;
    public static risk appHost;
    public static Object lock;
    public static byte[] buffer;
    public static int[] counts;
    public static short[] shortTable;
    public static Drawable screen;
    public static Unit focus;
    public static risk riskState;
    public static byte[] scratch;
    public static short counter;
    public static int counter2;
    public static ModelData root;

    /**
     * Every branch reads or writes fixed slot indices, so a node must carry its final tag before
     * it is laid out. The branches for tags 25, 85, 86 and 87 and the default branch take their
     * fetch key from the node's own int field 1, so that field must be set first.
     */
    public static void layoutNode(final ModelData model) {
        switch (model.tag) {
        case 10:
            // Each tag that has a single fixed resource stores the fetched result in its own slot,
            // and other code reads it from there by index.
            model.slots[4] = fetchValue(65538);
            break;

        case 0:
            model.slots[0] = fetchValue(0);
            break;

        case 20:
            // Tag 20 fills slots 13 through 19 with one fetched resource each.
            model.slots[18] = fetchValue(163845);
            model.slots[17] = fetchValue(131076);
            model.slots[15] = fetchValue(655380);
            model.slots[13] = fetchValue(98307);
            model.slots[14] = fetchValue(196614);
            model.slots[19] = fetchValue(229383);
            model.slots[16] = fetchValue(262152);
            break;

        case 85:
        case 86:
        case 25:
            // If the fetch returns null, the next line throws, because it reads slots[1] from the
            // result. Slot 5 keeps the resource's slot 1 so that later code can call getItem on it
            // directly.
            model.slots[4] = fetchValue(readInt(1, model));
            model.slots[5] = ((ModelData) model.slots[4]).slots[1];
            break;

        case 22: {
            // Slot 6 of the engine scene holds the scene node that tag 22 and tag 63 both query.
            ModelData scene = (ModelData) Engine.getInstance().scene.slots[6];
            getItem(7, getParentNext(scene));
            Engine.registerNode(model);
            prepareNode(model);
            Engine.clearSlot(0, model);
            setInt(9, 0, model);
            resetTurnState(model);
            Engine.setReady(true, model);

            byte weapon = Engine.kindOf(scene);
            // This runs only when the slot-C state is 1 and the kind is neither 6 nor 4. It then
            // clears the node's state byte and sets the scene's byte 5 to 3. In every other case
            // both values keep what they held.
            if (getSlotC(scene).state == 1 && weapon != 6 && weapon != 4) {
                Engine.setStateByte((byte) 0, model);
                setByte5((byte) 3, scene);
            }
            break;
        }

        case 63: {
            int[] slotIds = new int[42];
            ModelData scene = (ModelData) Engine.getInstance().scene.slots[6];
            ModelData ctx = Engine.contextOf(scene);

            // Slot 5 becomes the container unit. Slot 4, the option units, the frame in slot 3 and
            // the distance units all hang from it or sit beside it.
            model.slots[5] = (Unit) getItem(0, ctx);
            model.slots[4] = (Unit) getItem(14, ctx);
            Engine.addChild((Unit) model.slots[5], (Unit) model.slots[4]);

            // Int field 8 is set to 2 here. It is later read through Engine.readValue as the
            // layout index into rows, which has only three rows, so any value outside 0 to 2 would
            // throw there.
            setInt(8, 2, model);
            final Packet slots = (Packet) getItem(9, ctx);
            // Field 9 is the option count used by the loop below. It must not exceed 6, because
            // each row of rows holds six indices.
            setInt(9, 6, model);
            final Packet turnOrders = (Packet) getItem(10, ctx);

            // The 78 packet values become six lists of 13, copied row by row. Each list is read
            // until a -1 end mark, so every list needs a -1 within its 13 entries, or the read
            // runs past the row.
            int[][] coins = new int[6][13];
            int n = 0;
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 13; j++) {
                    coins[i][j] = turnOrders.values[n];
                    n++;
                }
            }

            final Packet shopIndexSets = (Packet) getItem(11, ctx);
            // Three layouts of six option indices are read the same way from 18 values.
            // rows[layout][i] chooses the coin list for option i, so each value must be between 0
            // and 5.
            int[][] rows = new int[3][6];
            n = 0;
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 6; ++j) {
                    rows[i][j] = shopIndexSets.values[n];
                    n++;
                }
            }

            // All six option units are cleared first, so positions at or beyond the field-9 count
            // stay null.
            for (int j = 0; j < 6; ++j) {
                ((Unit[]) model.slots[7])[j] = null;
            }

            // Each option gets a new tag 57 node adopted by this model, a name packet, a list of
            // positions and a hidden unit placed by offset.
            for (int i = 0; i < Engine.readValue(9, model); i++) {
                ((ModelData[]) model.slots[2])[i] = new ModelData(57);
                Engine.adopt(model, ((ModelData[]) model.slots[2])[i]);

                // For example, with layout 2 and i = 0, index is rows[2][0]. That option then uses
                // coins[index], packet 10 + index, unit 78 + index and offset item 72 + index.
                int index = rows[Engine.readValue(8, model)][i];
                final ModelData scene3 = ((ModelData[]) model.slots[2])[i];
                final int[] poss = coins[index];

                ModelData resource = fetchValue(-2146107364);
                scene3.slots[2] = (Packet) getItem(10 + index, (ModelData) resource.slots[1]);
                Engine.writeValue(0, i, scene3);

                // Values are appended until the -1 mark, with int field 1 of the option node
                // acting as a running length. Its old value is the write position, and it is then
                // raised by one. For example, the values 4, 9, -1 with a starting length of 0 give
                // entries 4, 9 and a length of 2.
                for (int j = 0; poss[j] != -1; j++) {
                    int[] entries = (int[]) scene3.slots[3];
                    final int row = readInt(1, scene3);
                    Engine.writeValue(1, row + 1, scene3);
                    entries[row] = poss[j];
                }
                if (resource != null) {
                    release(resource);
                }

                ((Unit[]) model.slots[7])[i] = (Unit) getItem(78 + index, ctx);
                // Entries 0 and 1 of the offset array are used as the unit's x and y.
                short[] offset = (short[]) getItem(72 + index, ctx);
                Engine.addChild((Unit) model.slots[5], ((Unit[]) model.slots[7])[i]);
                setActive2(false, ((Unit[]) model.slots[7])[i]);
                Engine.moveTo(offset[0], offset[1], ((Unit[]) model.slots[7])[i]);
            }

            // Slot 3 is the grid frame, placed at the container's origin. Its absolute position
            // and size later give the grid edges kept in short fields 3, 5, 6 and 7.
            model.slots[3] = (Unit) getItem(168, ctx);
            Engine.addChild((Unit) model.slots[5], (Unit) model.slots[3]);
            Engine.moveTo((short) 0, (short) 0, (Unit) model.slots[3]);

            // A -1 in the cell packet leaves cell i null. Any other value creates a tag 16 cell
            // and raises int field 10, the count of live cells.
            for (int i = 0; i < 42; i++) {
                slotIds[i] = slots.values[i];
                if (slots.values[i] == -1) {
                    ((ModelData[]) model.slots[10])[i] = null;
                } else {
                    setInt(10, Engine.readValue(10, model) + 1, model);
                    ((ModelData[]) model.slots[10])[i] = new ModelData(16);
                    Engine.adopt(model, ((ModelData[]) model.slots[10])[i]);

                    // Cell i takes its position from context item 30 + i and its name packet from
                    // item 16 + i of the resource's slot 1.
                    short[] position = (short[]) getItem(30 + i, ctx);
                    ModelData cell = ((ModelData[]) model.slots[10])[i];
                    short cellX = position[0];
                    short cellY = position[1];
                    int cellIndex = i;

                    ModelData resource = fetchValue(-2146107364);
                    cell.slots[2] = (Packet) getItem(16 + i, (ModelData) resource.slots[1]);
                    Engine.writeValue(1, i, cell);
                    // The cell's priority and count fields hold its x and y.
                    cell.priority = cellX;
                    cell.count = cellY;

                    ModelData sceneData = (ModelData) Engine.getInstance().scene.slots[6];
                    ModelData sceneCtx = Engine.contextOf(sceneData);
                    // The row comes from int field 1 of the cell, which was just written as i, so
                    // skin is looked up in scene slots[31] by cell index. A skin of -1 falls back
                    // to item 8. Otherwise the drawable is item 2 plus slots[26][skin].
                    int row = readInt(1, cell);
                    int skin = ((int[]) sceneData.slots[31])[row];
                    Unit base = (Unit) getItem(1, sceneCtx);
                    Drawable drawable;
                    if (skin == -1) {
                        drawable = (Drawable) getItem(8, sceneCtx);
                    } else {
                        drawable = (Drawable) getItem(2 + ((int[]) sceneData.slots[26])[skin], sceneCtx);
                    }

                    cell.slots[3] = new Unit(8);
                    applyDrawable(drawable, (Unit) cell.slots[3]);
                    Engine.placeAt(cellX, cellY, (Unit) cell.slots[3]);
                    Engine.addChild(base, (Unit) cell.slots[3]);
                    // A cell whose flag in scene slots[32] is 0 gets its icon hidden.
                    if (((int[]) sceneData.slots[32])[cellIndex] == 0) {
                        setActive2(false, (Unit) cell.slots[3]);
                    }

                    cell.slots[4] = new Unit(16);
                    ModelData styleResource = fetchValue(-2146500583);
                    TextStyle style = (TextStyle) getItem(7, (ModelData) styleResource.slots[1]);
                    Unit icon = (Unit) cell.slots[3];
                    // The code treats health, range, speed and cooldown as x, y, width and height:
                    // later lines add speed to an x and cooldown to a y.
                    short[] rect = Engine.toRect(icon.health, icon.range, icon.speed, icon.cooldown);
                    short[] bounds = new short[4];
                    bounds[0] = rect[0];
                    bounds[1] = rect[1];
                    bounds[2] = rect[2];
                    bounds[3] = rect[3];
                    // Centre the label vertically on the icon.
                    bounds[1] = (short) ((((Unit) cell.slots[3]).cooldown - lineHeight(style)) / 2 + bounds[1]);
                    // For example, an icon height of 40, a line height of 16 and a rect y of 100
                    // give a label y of 100 + 12 = 112 and a height of 16. The label keeps the
                    // icon's x and width.
                    bounds[3] = (short) lineHeight(style);
                    setBounds(bounds[0], bounds[1], bounds[2], bounds[3], (Unit) cell.slots[4]);

                    Unit label = (Unit) cell.slots[4];
                    // The engine is marked dirty only when the mode actually changes, so a label
                    // already in mode 1 causes no redraw.
                    if (label.mode != 1) {
                        label.mode = 1;
                        Engine.getInstance().dirty = true;
                    }
                    Engine.addChild(base, (Unit) cell.slots[4]);
                    Engine.applyStyle(style, (Unit) cell.slots[4]);
                    // The label text is filled in from the cell, and then the label is hidden.
                    // Icons are hidden only by the flag check above.
                    refreshLabel(cell);
                    setActive2(false, (Unit) cell.slots[4]);

                    if (resource != null) {
                        release(resource);
                    }
                    if (styleResource != null) {
                        release(styleResource);
                    }

                    // The same frame extents are written again for every live cell: fields 5 and 6
                    // hold the left and right edges, and fields 7 and 3 the top and bottom. They
                    // are written only in this branch, so if no cell is live they keep their
                    // earlier values.
                    setShort(5, Engine.absoluteX((Unit) model.slots[3]), model);
                    setShort(6, (short) (readShort(5, model) + ((Unit) model.slots[3]).speed), model);
                    setShort(7, absoluteY((Unit) model.slots[3]), model);
                    setShort(3, (short) (readShort(7, model) + ((Unit) model.slots[3]).cooldown), model);
                }
            }

            // The modifiers packet gives, for each cell, how many of its link targets are in
            // modifiers_target. step_i is the running start offset, and it advances for null cells
            // too, so later cells stay aligned. For example, counts of 2, 0 and 3 give cell 0
            // targets 0 to 1, cell 1 none, and cell 2 targets 2 to 4.
            final Packet modifiers = (Packet) getItem(12, ctx);
            final Packet modifiers_target = (Packet) getItem(13, ctx);
            int step_i = 0;
            for (int i = 0; i < 42; i++) {
                int target_id = modifiers.values[i];
                if (((ModelData[]) model.slots[10])[i] == null) {
                    step_i = step_i + target_id;
                } else {
                    for (int k = step_i; k < step_i + target_id; k++) {
                        ModelData scene1 = ((ModelData[]) model.slots[10])[i];
                        int val = modifiers_target.values[k];
                        int[] links = (int[]) scene1.slots[5];
                        // The cell's int field 0 is its link count and serves as the write index.
                        // A target that has no child in the cell's slot 1 is stored as -1, so the
                        // link keeps its position but points nowhere.
                        int pos = readInt(0, scene1);
                        Engine.writeValue(0, pos + 1, scene1);
                        links[pos] = getChild(val, (ModelData) scene1.slots[1]) != null ? val : -1;
                        // Fixed cells for each layout get state 1. The test runs inside the link
                        // loop, so a cell with zero links is never marked.
                        if ((Engine.readValue(8, model) == 0 && (i == 5 || i == 37)) || (Engine.readValue(8, model) == 1 && (i == 21 || i == 31 || i == 35)) || (Engine.readValue(8, model) == 2 && (i == 1 || i == 4 || i == 5 || i == 13 || i == 14 || i == 19 || i == 21 || i == 24 || i == 31 || i == 35 || i == 37))) {
                            ((ModelData[]) model.slots[10])[i].state = 1;
                        }
                    }
                    step_i = step_i + target_id;
                }
            }

            // Six distance units are placed under context item 1, and their matching entries in
            // slots[11] are reset to -1.
            Unit distanceRoot = (Unit) getItem(1, ctx);
            for (int i = 0; i < 6; ++i) {
                ((Unit[]) model.slots[6])[i] = (Unit) getItem(16 + i, ctx);
                Engine.addChild(distanceRoot, ((Unit[]) model.slots[6])[i]);
                ((int[]) model.slots[11])[i] = -1;
            }

            // Field 8 becomes the grid width (right minus left) and field 4 the grid height
            // (bottom minus top). For example, a left edge of 20 and a right edge of 220 give a
            // width of 200.
            setShort(8, (short) (readShort(6, model) - readShort(5, model)), model);
            setShort(4, (short) (readShort(3, model) - readShort(7, model)), model);
            // halfSpeed is half the container width. Field 10 gets a quarter of that width. Field
            // 9 is 0, except in layout 2, where it is halfSpeed plus the grid width. For example,
            // a container width of 300 and a grid width of 200 give 75 in field 10 and 350 in
            // field 9.
            short halfSpeed = (short) (((Unit) model.slots[5]).speed / 2);
            setShort(10, (short) (halfSpeed / 2), model);
            setShort(9, (short) 0, model);
            if (Engine.readValue(8, model) == 2) {
                setShort(9, (short) (halfSpeed + readShort(8, model)), model);
            }

            byte weapon = Engine.kindOf(scene);
            Unit oth = (Unit) getItem(7, getParentNext(scene));
            // The reference unit's centre is stored as y + height / 2 in short field 0 and x +
            // width / 2 in count. For example, x 10 and width 50 give a count of 35.
            short centre = (short) (oth.range + oth.cooldown / 2);
            model.count = (short) (oth.health + oth.speed / 2);
            setShort(0, centre, model);
            model.limit = 1;
            int path = Engine.currentIndex(scene);
            // A negative current index takes this path. Layout 2 selects cell 26 first, and then
            // the rows are updated using that same negative index. Focus and child states are left
            // unchanged on this path.
            if (path < 0) {
                if (Engine.readValue(8, model) == 2) {
                    chooseTarget(26, model);
                }
                updateRow(Engine.currentIndex(scene), false, false, model);
            } else {
                // The closest cell and the boss cell are stored in slots 9 and 8 only when their
                // index is not -1. An index that points to a null cell stores null.
                int closest = readField8(scene);
                int bossT = readFieldTwo(scene);
                int barrenwave = Engine.readValue(6, scene);
                if (closest != -1) {
                    model.slots[9] = ((ModelData[]) model.slots[10])[closest];
                }

                if (bossT != -1) {
                    model.slots[8] = ((ModelData[]) model.slots[10])[bossT];
                }

                int selected;
                // Kind 36 always selects scene field 6. Other kinds choose the closest cell first,
                // then the boss cell, then the current index.
                if (weapon == 36) {
                    selected = barrenwave;
                } else {
                    if (closest != -1) {
                        selected = closest;
                    } else if (bossT != -1) {
                        selected = bossT;
                    } else {
                        selected = path;
                    }
                }

                // The boss cell gets phase 1 when it exists and there is either no closest cell or
                // a nonzero slot-C state. Kinds 36 and 34 mark it checked and pass false, true.
                // Other kinds select it and pass true, false only when a closest cell also exists
                // under a nonzero state, and true, true otherwise.
                if (bossT != -1 && (closest == -1 || getSlotC(scene).state != 0)) {
                    if (weapon == 36 || weapon == 34) {
                        ((ModelData) model.slots[8]).phase = 1;
                        Engine.setChecked(true, (ModelData) model.slots[8]);
                        updateRow(readInt(1, (ModelData) model.slots[8]), false, true, model);
                    } else {
                        ((ModelData) model.slots[8]).phase = 1;
                        updateSelection(true, (ModelData) model.slots[8]);
                        if (closest != -1 && getSlotC(scene).state != 0) {
                            updateRow(readInt(1, (ModelData) model.slots[8]), true, false, model);
                        } else {
                            updateRow(readInt(1, (ModelData) model.slots[8]), true, true, model);
                        }
                    }
                } else {
                    updateRow(Engine.currentIndex(scene), false, false, model);
                }

                // The chosen cell is applied after the row update, and then the model is focused
                // and its children's states are refreshed.
                chooseTarget(selected, model);

                Engine.setFocused(true, model);
                updateChildStates(model);
            }

            model.priority = 1;
            // Kinds 23 and 24 always end unfocused, even when the branch above focused the model.
            if (weapon == 23 || weapon == 24) {
                Engine.setFocused(false, model);
            }
            break;
        }

        case 77:
            model.slots[1] = fetchValue(32769);
            break;

        case 87: {
            model.slots[4] = fetchValue(readInt(1, model));
            model.slots[5] = ((ModelData) model.slots[4]).slots[1];

            final ModelData scene7 = (ModelData) ((ModelData) Engine.getInstance().scene.slots[11]).slots[1];
            // The shared resource under scene slot 11 is fetched only while its slot 1 is null, so
            // later tag 87 layouts reuse it.
            if (scene7.slots[1] == null) {
                scene7.slots[1] = fetchValue(262152);
            }

            // Tag 87 owns a tag 22 child in slot 8 and a tag 63 child in slot 9. They are created
            // and laid out in that order before slot 10 is fetched.
            model.slots[8] = new ModelData(22);
            layoutNode((ModelData) model.slots[8]);

            model.slots[9] = new ModelData(63);
            layoutNode((ModelData) model.slots[9]);

            model.slots[10] = fetchValue(-2146369510);
            break;
        }

        default:
            model.slots[4] = fetchValue(readInt(1, model));
            model.slots[5] = ((ModelData) model.slots[4]).slots[1];
            // A node of any other tag whose slot 8 holds a node gets that child laid out as well,
            // and the child's own tag decides its branch.
            if ((ModelData) model.slots[8] != null) {
                layoutNode((ModelData) model.slots[8]);
            }
            break;
        }
    }

    // Offers the event to each unit up the parent chain until one consumes it.
    public static void handleEvent(Unit source, int event, int value, Unit target) {
        // The walk starts at target itself. At each level the kind and tag handler runs first,
        // then Engine.dispatchToUnit. The loop returns on the first true result, or ends when
        // parent is null.
        do {
            byte kind = target.kind;
            boolean handled;
            // Units of kind 10 handle only event -109, by closing. Kinds 13, 5 and 4 go through
            // their model's tag. Every other kind goes straight to unit dispatch.
            if (kind != 10) {
                if (kind != 13 && kind != 5 && kind != 4) {
                    handled = false;
                } else {
                    ModelData model = target.model;
                    boolean consumed;
                    switch (model.tag) {
                    // These tags never consume at model level, which leaves the event to the unit
                    // dispatcher and to the parents.
                    case 9:
                    case 19:
                    case 27:
                    case 99:
                        consumed = false;
                        break;

                    case 12:
                    case 53:
                        // Item 4 of the panel in slot 5 gets the first chance, and the model
                        // dispatcher runs only if that item declines.
                        if (Engine.dispatchToUnit(source, event, value, (Unit) getItem(4, (ModelData) model.slots[5]))) {
                            consumed = true;
                            break;
                        }
                        consumed = Engine.dispatchToModel(source, event, value, model);
                        break;

                    case 13:
                    case 41:
                    case 69:
                        // On events -111 and -126, the leading and trailing units of slot 9 are
                        // set to their wanted active state before model dispatch, but only when
                        // both exist.
                        if (event == -111 || event == -126) {
                            Unit leading = ((Unit) model.slots[9]).leading;
                            Unit trailing = ((Unit) model.slots[9]).trailing;
                            if (leading != null && trailing != null) {
                                if (leading.active != leading.wantActive) {
                                    setActive2(leading.wantActive, leading);
                                }
                                if (trailing.active != trailing.wantActive) {
                                    setActive2(trailing.wantActive, trailing);
                                }
                            }
                        }
                        consumed = Engine.dispatchToModel(source, event, value, model);
                        break;

                    case 18: {
                        // The model dispatcher's result is returned unless a -111 event with value
                        // 1 hits an entry whose mode is not -1. In that case selectEntry's result
                        // replaces it.
                        boolean result = Engine.dispatchToModel(source, event, value, model);
                        if (event == -127 && source instanceof Unit && matchesKind(source.kind, (byte) 2)) {
                            // A -127 from a kind-2 source with mode -1 enables the toggle in slot
                            // 7 when value is 1 and disables it otherwise.
                            if (source.mode == -1) {
                                ModelData toggle = (ModelData) model.slots[7];
                                setEnabled(value == 1, toggle);
                            }
                        } else if (event == -111 && value == 1) {
                            // childAt must return a unit here, because its mode is read without a
                            // null check.
                            Unit chosen = childAt(source.selection, source);
                            if (chosen.mode != -1) {
                                result = selectEntry(chosen.code, model);
                            }
                        } else if (event == -126) {
                            Engine.setShown(false, (ModelData) Engine.getInstance().scene.slots[7]);
                        }
                        consumed = result;
                        break;
                    }

                    case 73: {
                        boolean result = Engine.dispatchToModel(source, event, value, model);
                        if (event == -127 && value == 1) {
                            int selection = ((Unit) model.slots[9]).selection;
                            // This runs only when the event came from the currently selected child
                            // of the list unit in slot 9.
                            if (selection != -1 && source == childAt(selection, (Unit) model.slots[9])) {
                                ModelData entry = ((ModelData[]) model.slots[10])[selection];
                                ModelData panel = (ModelData) model.slots[5];
                                Unit iconView = (Unit) getItem(7, panel);
                                Engine.setPacketOn(new Packet(getIconPacket(entry), 3), iconView);
                                Unit nameView = (Unit) getItem(9, panel);
                                Engine.setPacketOn(new Packet((Packet) entry.slots[2], 3), nameView);
                                Unit list = (Unit) getItem(4, panel);
                                Unit first = (Unit) getItem(5, panel);
                                Unit second = (Unit) getItem(6, panel);
                                ModelData inventory = (ModelData) Engine.getInstance().scene.slots[12];
                                // The action list is truncated to zero when either action unit is
                                // currently active, before the actions are inserted again.
                                if (first.active) {
                                    Engine.truncate(list, 0);
                                }
                                if (second.active) {
                                    Engine.truncate(list, 0);
                                }

                                Packet requirement = (Packet) entry.slots[1];
                                int firstCode = 0;
                                // The first action, code -22, is offered only when the inventory
                                // is ready and unlocked and the requirement can be equipped. Code
                                // 0 means the action is not offered.
                                if (isReady(inventory) && isUnlocked(inventory) && canEquip(requirement, inventory)) {
                                    Engine.signal();
                                    firstCode = -22;
                                }
                                first.code = (byte) firstCode;
                                Unit row = (Unit) getItem(27 + selection, panel);
                                int inserted = 0;
                                if (firstCode != 0) {
                                    inserted = 1;
                                    insertChild(list, first, 0);
                                    row.focusTarget = first;
                                }

                                Packet cost = (Packet) entry.slots[1];
                                int secondCode = 0;
                                // The second action is -23 when the cost can be used, none when
                                // int field 4 of the inventory is 2, and -18 otherwise. An
                                // inventory that is not ready offers no second action.
                                if (isReady(inventory)) {
                                    if (isUnlocked(inventory) && Engine.canUse(cost, inventory)) {
                                        Engine.signal();
                                        secondCode = -23;
                                    } else if (readInt(4, inventory) == 2) {
                                        secondCode = 0;
                                    } else {
                                        secondCode = -18;
                                    }
                                }
                                second.code = (byte) secondCode;
                                if (secondCode != 0) {
                                    // When both actions exist, the second goes after the first.
                                    // The row's focus target is whichever action was inserted
                                    // first.
                                    insertChild(list, second, inserted);
                                    if (inserted == 0) {
                                        row.focusTarget = second;
                                    }
                                }

                                // If any action exists, the first is highlighted and the second
                                // unhighlighted, the list is laid out, and the focus model in slot
                                // 8 is bound to the first, then shown. With no actions, the focus
                                // model is hidden and the toggle is disabled.
                                if (list.childCount > 0) {
                                    Engine.selectIndex(0, false, list);
                                    Engine.setHighlight(true, false, childAt(0, list));
                                    if (list.childCount > 1) {
                                        Engine.setHighlight(false, false, childAt(1, list));
                                    }
                                    layoutChildren(list);
                                    ModelData focusModel = (ModelData) model.slots[8];
                                    bindFocus(childAt(0, list), focusModel);
                                    Engine.setShown(true, (ModelData) model.slots[8]);
                                    setEnabled(true, (ModelData) model.slots[7]);
                                } else {
                                    Engine.setShown(false, (ModelData) model.slots[8]);
                                    setEnabled(false, (ModelData) model.slots[7]);
                                }
                            }
                        }
                        consumed = result;
                        break;
                    }

                    case 75: {
                        boolean result = Engine.dispatchToModel(source, event, value, model);
                        // Acts only on -111 with value 1, and only when the source's selected
                        // child has a mode other than -1.
                        if ((event != -127 || !(source instanceof Unit) || !matchesKind(source.kind, (byte) 2)) && event == -111 && value == 1
                                && childAt(source.selection, source).mode != -1) {
                            ModelData settings = (ModelData) Engine.getInstance().scene.slots[6];
                            int selection = ((Unit) model.slots[9]).selection;
                            // Row 0 writes a shuffled order of the six entries into scene
                            // slots[26], with the chosen entry at index 0 and the rest kept in
                            // shuffled order. For example, chosen 3 and a shuffle of 5, 3, 0, 1,
                            // 4, 2 give 3, 5, 0, 1, 4, 2.
                            if (selection == 0) {
                                int chosen = ((Unit) getItem(4, (ModelData) model.slots[5])).selection;
                                int next = 1;
                                int[] order = new int[6];
                                order[0] = 0;
                                order[1] = 1;
                                order[2] = 2;
                                order[3] = 3;
                                order[4] = 4;
                                order[5] = 5;
                                // Shuffle, then put the chosen entry first.
                                for (int k = 0; k < 6; k++) {
                                    // Each position swaps with an index from randomBetween(0, 5).
                                    // Swapping keeps order a permutation of 0 to 5.
                                    short swap = randomBetween((short) 0, (short) 5);
                                    if (k != swap) {
                                        int tmp = order[k];
                                        order[k] = order[swap];
                                        order[swap] = tmp;
                                    }
                                }
                                // next starts at 1, so the five entries other than the chosen one
                                // fill indexes 1 to 5 in shuffled order.
                                for (int k = 0; k < 6; k++) {
                                    if (order[k] == chosen) {
                                        ((int[]) settings.slots[26])[0] = order[k];
                                    } else {
                                        ((int[]) settings.slots[26])[next] = order[k];
                                        next++;
                                    }
                                }
                            } else if (selection == 1) {
                                // Row 1 stores its picker's selection plus 3 as the mode. For
                                // example, selection 2 gives mode 5.
                                setMode((byte) (((Unit) getItem(5, (ModelData) model.slots[5])).selection + 3), settings);
                            } else if (selection == 2) {
                                // Row 2 copies its picker's selection into int field 9 of the
                                // settings.
                                setInt(9, ((Unit) getItem(6, (ModelData) model.slots[5])).selection, settings);
                            } else if (selection == 3) {
                                // Row 3 maps picker selection 0 to state 0 and any other selection
                                // to 1.
                                if (((Unit) getItem(7, (ModelData) model.slots[5])).selection == 0) {
                                    settings.state = 0;
                                } else {
                                    settings.state = 1;
                                }
                            }
                            // The event counts as consumed whenever the guard passes, even for a
                            // row that changes no setting.
                            result = true;
                        }
                        consumed = result;
                        break;
                    }

                    case 83: {
                        boolean result = Engine.dispatchToModel(source, event, value, model);
                        // This runs only when the model dispatcher declined and a kind-2 source
                        // sent -128 with value 1.
                        if (!result && event == -128 && source instanceof Unit && matchesKind(source.kind, (byte) 2) && value == 1) {
                            // Each slot owns three consecutive items of slot 5, starting at 4. The
                            // first goes to slots[7], and the second or third goes to slots[6].
                            // For example, index 2 gives base 10: item 10, then item 11, or item
                            // 12 on page 7.
                            int base = 4 + 3 * indexIn(slotOf(source.code), model);
                            Engine.setPacket((Packet) getItem(base, (ModelData) model.slots[5]), (ModelData) model.slots[7]);
                            int detail = base + 1;
                            if (readPage(model) == 7) {
                                detail = base + 2;
                            }
                            Engine.setPacket((Packet) getItem(detail, (ModelData) model.slots[5]), (ModelData) model.slots[6]);
                            result = true;
                        }
                        consumed = result;
                        break;
                    }

                    case 98: {
                        boolean result = Engine.dispatchToModel(source, event, value, model);
                        if ((event != -127 || !(source instanceof Unit) || !matchesKind(source.kind, (byte) 2)) && event == -111 && value == 1
                                && childAt(source.selection, source).mode != -1) {
                            ModelData settings = (ModelData) Engine.getInstance().scene.slots[6];
                            int selection = ((Unit) model.slots[9]).selection;
                            // Rows 0 and 1 store their picker's selection at index 0 or 1 of scene
                            // slots[26] and refresh the options. Row 2 maps its selection to state
                            // as tag 75 does.
                            if (selection == 0) {
                                int chosen = ((Unit) getItem(4, (ModelData) model.slots[5])).selection;
                                ((int[]) settings.slots[26])[0] = chosen;
                                refreshOptions(model);
                            } else if (selection == 1) {
                                int chosen = ((Unit) getItem(5, (ModelData) model.slots[5])).selection;
                                ((int[]) settings.slots[26])[1] = chosen;
                                refreshOptions(model);
                            } else if (selection == 2) {
                                if (((Unit) getItem(7, (ModelData) model.slots[5])).selection == 0) {
                                    settings.state = 0;
                                } else {
                                    settings.state = 1;
                                }
                            }
                            result = true;
                        }
                        consumed = result;
                        break;
                    }

                    default:
                        consumed = Engine.dispatchToModel(source, event, value, model);
                        break;
                    }
                    handled = consumed;
                }
            } else {
                // Closing happens only for -109. Other events go on to unit dispatch and then up
                // the chain.
                boolean closed = false;
                if (event == -109) {
                    closeUnit(target);
                    closed = true;
                }
                handled = closed;
            }
            if (handled) {
                return;
            }
            // Once the kind and tag handler has declined, the unit's own dispatcher gets the event
            // before it moves on to the parent.
            if (Engine.dispatchToUnit(source, event, value, target)) {
                return;
            }
        } while ((target = target.parent) != null);
    }
}
