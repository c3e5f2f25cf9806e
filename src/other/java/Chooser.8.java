/*
 * Static helpers that work on a tree of Unit nodes and on ModelData records, most of them reading
 * shared settings from BrowserCore.getRootNode().buffer.slots. The key handlers turn key codes
 * into marks, counter updates or BrowserCore calls, and moveSelection and computeOffset decide
 * which child becomes current or how far a view must scroll. Other routines lay out item lists,
 * tile a clipped source region, collect packet labels, mark groups of linked items, and swap the
 * board and player attached to a record. attachTo pairs each BrowserCore.acquireLock call with a
 * decrementCounter call on every path, including its early return.
 */
import javax.microedition.media.Player;

public final class Chooser
{
    public static byte[]     buffer;
    public static boolean    enabled = true;
    public static GameHost   host;
    public static risk       currentRisk;
    public static Object     lock;
    public static byte[]     scratch;
    public static int[]      counts;
    public static short[]    shortTable;
    public static Drawable   screen;
    public static Unit       focus;
    public static risk       savedRisk;
    public static byte[]     cacheBytes;
    public static short      counter;
    public static boolean    busy;
    public static int        counter2;
    /**
     * attachTo reads root.slots[3] as a Unit, and that unit's paused flag decides whether a record
     * with a nonzero limit has its player stopped.
     */
    public static ModelData  root;

    /**
     * Starts a walk from every direct entry of modelData.slots[5] that resolves through findChild
     * and shares this record's group. It then expands breadth-first and calls markItem(flag, ...)
     * once on each same-group item it reaches. The result is true when target appears as a direct
     * entry or as a neighbour of any item reached. A neighbour in another group still counts as a
     * match, but it is never marked or expanded.
     */
    public static boolean isLinked(final int target, final boolean flag, final ModelData modelData) {
        // Slot 6 of the root buffer holds the settings record, and its slots[31] int[] maps an
        // item index to a group number.
        final ModelData settings = (ModelData)BrowserCore.getRootNode().buffer.slots[6];
        final int        ownIndex = getMetaItem(1, modelData);
        final int        group    = ((int[])settings.slots[31])[ownIndex];
        // visited is both the list of seen items and the queue for the walk, and it has room for
        // 42 distinct items across all walks.
        final int[]      visited  = new int[42];
        int              count    = 0;
        boolean          linked   = false;
        for (int i = 0; i < getMetaItem(0, modelData); ++i) {
            boolean seen = false;
            final int index = ((int[])modelData.slots[5])[i];
            // Entries that findChild cannot resolve in modelData.slots[1] are skipped, and so are
            // entries whose group differs from the one at getMetaItem(1, modelData).
            if (findChild(index, (ModelData)modelData.slots[1]) != null && ((int[])settings.slots[31])[index] == group) {
                if (index == target) {
                    linked = true;
                }
                // Linear search of the items already queued, so an item reached from two seeds is
                // marked only once.
                for (int j = 0; j < count && !seen; ++j) {
                    seen = visited[j] == index;
                }
                if (!seen) {
                    // next is set to the first free slot before this seed is appended, so the
                    // inner loop processes only the items added by this seed's walk.
                    int next = count;
                    visited[count++] = index;
                    markItem(flag, findChild(index, (ModelData)modelData.slots[1]));
                    // walk breadth-first over the items linked to this one within the same group
                    while (next < count) {
                        final ModelData child = findChild(visited[next++], (ModelData)modelData.slots[1]);
                        for (int k = 0; k < getMetaItem(0, child); ++k) {
                            final int childIndex = ((int[])child.slots[5])[k];
                            if (findChild(childIndex, (ModelData)modelData.slots[1]) != null) {
                                // The target test comes before the group test. For example, a
                                // target in group 2 that is adjacent to a group-1 item makes the
                                // result true, yet it is not marked.
                                if (childIndex == target) {
                                    linked = true;
                                }
                                if (((int[])settings.slots[31])[childIndex] == group) {
                                    boolean known = false;
                                    for (int l = 0; l < count && !known; ++l) {
                                        known = visited[l] == childIndex;
                                    }
                                    if (!known) {
                                        visited[count++] = childIndex;
                                        markItem(flag, findChild(childIndex, (ModelData)modelData.slots[1]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return linked;
    }
    
    /**
     * Returns true when the event is consumed. Event -114 re-lays out target. Event -128 applies
     * flags to previous and ally but is not consumed. Event -125 may dispatch -111. Events -121,
     * -120 and -119 turn key codes into a direction, and type-11 units also accept a shortcut key.
     */
    public static boolean handleKey(final Unit source, final int event, final int key, final Unit target) {
        if (event == -114) {
            layoutNode(target);
            return true;
        }
        if (event == -128) {
            if (target.previous != null) {
                BrowserCore.applyFlagsDefault(key != 0, false, target.previous);
                BrowserCore.applyFlagsDefault(key != 0, false, target.ally);
            }
            return false;
        }
        if (event == -125) {
            // Event -111 is dispatched only for keys 0 or 3 and only when source lies under
            // target's previous or ally node; this branch always returns false.
            final boolean inPrevious = target.previous != null && BrowserCore.isAncestor(source, target.previous);
            final boolean inAlly = target.ally != null && BrowserCore.isAncestor(source, target.ally);
            if ((0 == key || 3 == key) && (inPrevious || inAlly)) {
                dispatchEvent(target, -111, 1, target);
            }
        }
        else if (event == -121 || event == -120 || event == -119) {
            // A hidden unit takes keys 1 and 2 as back and forward, and any other unit takes keys
            // 3 and 4. So key 2 on a unit that is not hidden gives direction 0 and falls through
            // to the shortcut lookup.
            int direction = 0;
            if (target.hidden) {
                if (key == 1) {
                    direction = -1;
                }
                else if (key == 2) {
                    direction = 1;
                }
            }
            else if (key == 3) {
                direction = -1;
            }
            else if (key == 4) {
                direction = 1;
            }
            if (direction != 0) {
                // A unit with no children consumes the key without marking or moving anything.
                if (target.score <= 0) {
                    return true;
                }
                if (target.previous != null) {
                    // Forward marks previous and backward marks ally, and the flag passed is false
                    // only for event -121.
                    markUnit(event != -121, (direction == 1) ? target.previous : target.ally);
                }
                else if (-121 == event) {
                    dispatchEvent(target, -111, 1, target);
                }
                // Only event -119 changes the selection, while -120 and -121 just mark. The two
                // moveSelection calls are identical.
                if (event == -119) {
                    if (target.type != 11) {
                        moveSelection(direction, true, target);
                    }
                    else {
                        moveSelection(direction, true, target);
                    }
                }
                return true;
            }
            // A key that gives no direction is matched against each child's ammo value. Only moved
            // children are candidates unless the unit is not alive, and the first match is
            // activated and marked.
            if (target.type == 11) {
                for (int j = 0; j < target.score; ++j) {
                    final Unit child = target.children[j];
                    if ((child.moved || !target.alive) && key == child.ammo) {
                        setActive(j, true, true, true, target);
                        markUnit(event != -121, child);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * For units that are not type 11, finds the nearest active child lying beyond the visible area
     * of unit.owner in the given direction and scrolls to it. For type-11 units, steps the index
     * kept in timer.
     */
    private static void moveSelection(final int direction, final boolean activate, final Unit unit) {
        if (unit.type != 11) {
            int found = -1;
            final short[] offsets  = new short[2];
            final Unit[]  children = unit.children;
            // The axis is chosen by hidden: hidden units compare the vertical offset and other
            // units the horizontal one. Forward takes the first child with a positive offset,
            // backward the last child with a negative one.
            if (direction == 1) {
                for (int i = 0; i < unit.score; ++i) {
                    computeOffset(offsets, children[i], true, unit.owner);
                    if (((unit.hidden) ? (offsets[1] > 0) : (offsets[0] > 0)) && children[i].active) {
                        found = i;
                        break;
                    }
                }
            }
            else {
                for (int j = unit.score - 1; j >= 0; --j) {
                    computeOffset(offsets, children[j], false, unit.owner);
                    if (((unit.hidden) ? (offsets[1] < 0) : (offsets[0] < 0)) && children[j].active) {
                        found = j;
                        break;
                    }
                }
            }
            // When no child qualifies, nothing is scrolled, notified or dispatched.
            if (found >= 0) {
                final Unit child = children[found];
                if (child instanceof Unit && isInChain(child.type, (byte)16)) {
                    BrowserCore.advanceOffsets((short)0, (short)(direction * (short)getTypeCode(children[found].board)), unit.owner);
                }
                else {
                    BrowserCore.layoutChild(child, (direction == 1), unit.owner);
                }
                BrowserCore.notifySelection(unit);
                dispatchEvent(unit, -111, 0, unit);
            }
            return;
        }
        // When the unit is alive, children that are not moved are stepped over. When it is not
        // alive, the loop runs exactly once.
        final int     start   = unit.timer;
        int           index   = start;
        final int     score   = unit.score;
        final boolean paused  = unit.paused;
        final boolean alive   = unit.alive;
        // step through the children, wrapping around only when the unit is paused
        do {
            index += direction;
            final int unwrapped = index;
            if (index < 0) {
                index = score - 1;
            }
            if (index >= score) {
                index = 0;
            }
            // A paused unit wraps around, and the loop stops when it comes back to start, for
            // example when no child is moved.
            if (paused) {
                if (index == start) {
                    break;
                }
            }
            else if (index != unwrapped) {
                // An unpaused unit stops at the edge instead. Example: score 4, timer 3, direction
                // 1 gives index 4, which wraps to 0; the index is restored to 3, and if child 3 is
                // alive but not moved the index falls back to timer.
                index = unwrapped - direction;
                if (alive && !unit.children[index].moved) {
                    index = unit.timer;
                }
                break;
            }
        } while (alive && !unit.children[index].moved);
        // With activate, timer is first reset to scale and then the chosen index is activated;
        // without it, timer just records the new index.
        if (activate) {
            if (unit.scale != unit.timer) {
                unit.timer = unit.scale;
            }
            setActive(index, true, true, false, unit);
            return;
        }
        unit.timer = index;
    }
    
    /**
     * Returns true only when a key was passed to BrowserCore.processInput or handled by a nested
     * record. Int fields 5 and 3 count consecutive qualifying key presses, so a key must repeat
     * before it is forwarded.
     */
    public static boolean handleSoftKey(final int key, final ModelData modelData) {
        switch (modelData.state) {
            // Counting applies only while slots[8] is empty and settings slot C has phase 0, and
            // this state always returns false unless the key is forwarded.
            case 63: {
                if ((ModelData)modelData.slots[8] == null) {
                    final ModelData settings = (ModelData)BrowserCore.getRootNode().buffer.slots[6];
                    final byte threeField = BrowserCore.getThreeField(settings);
                    if (getSlotC(settings).phase != 0) {
                        return false;
                    }
                    // For these mode values, the twelve direction codes also used by
                    // handleNumericKey increase field 5, and any other key resets it to 0.
                    switch (threeField) {
                        case 4:
                        case 6:
                        case 12:
                        case 21:
                        case 36: {
                            if (key != 8 && key != 9 && key != 1 && key != 10 && key != 11 && key != 3 && key != 13 && key != 4
                                    && key != 14 && key != 15 && key != 2 && key != 16) {
                                // In mode 12, keys 20, 5 and 12 also count up, and from the second
                                // press onward they are forwarded. Example: starting at 0, the
                                // first key 20 sets the field to 1 and returns false, and the
                                // second sets it to 2 and forwards the key.
                                if (threeField == 12 && (key == 20 || key == 5 || key == 12)) {
                                    setInt(5, BrowserCore.getIntField(5, modelData) + 1, modelData);
                                    if (BrowserCore.getIntField(5, modelData) > 1) {
                                        return BrowserCore.processInput(key, modelData);
                                    }
                                    break;
                                }
                                setInt(5, 0, modelData);
                                break;
                            }
                            setInt(5, BrowserCore.getIntField(5, modelData) + 1, modelData);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                return false;
            }
            // Offers the key to the nested record in slots[8] first, then to slots[9], and stops
            // at the first one that handles it.
            case 87: {
                boolean handled;
                if ((ModelData)modelData.slots[8] != null && handleSoftKey(key, (ModelData)modelData.slots[8])) {
                    handled = true;
                }
                else if ((ModelData)modelData.slots[9] != null && handleSoftKey(key, (ModelData)modelData.slots[9])) {
                    handled = true;
                }
                else {
                    handled = false;
                }
                return handled;
            }
            // Only in modes 37 and 25 do keys 4, 3, 11 and 13 count up field 3, and from the
            // second consecutive press onward they are forwarded and consumed. Other keys reset
            // the count.
            case 22: {
                final byte threeField = BrowserCore.getThreeField((ModelData)BrowserCore.getRootNode().buffer.slots[6]);
                if (threeField == 37 || threeField == 25) {
                    if (key != 4 && key != 3 && key != 11 && key != 13) {
                        setInt(3, 0, modelData);
                    }
                    else {
                        setInt(3, BrowserCore.getIntField(3, modelData) + 1, modelData);
                        if (BrowserCore.getIntField(3, modelData) > 1) {
                            BrowserCore.processInput(key, modelData);
                            return true;
                        }
                    }
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Stores selection in int slot 0 and returns the value that was there before. The switch reads
     * the slot back after the write, so selections 1 to 3 apply their fixed setUnitSlot sequences
     * on the root node, and other values only store the number.
     */
    public static int setupMenu(final int selection, final ModelData modelData) {
        final int previous = getMetaItem(0, modelData);
        BrowserCore.setIntSlot(0, selection, modelData);
        final Unit unit = BrowserCore.getRootNode();
        switch (getMetaItem(0, modelData)) {
            case 1: {
                setUnitSlot(20, 0, unit);
                setUnitSlot(12, 20, unit);
                setUnitSlot(6, 0, unit);
                setUnitSlot(22, 0, unit);
                setUnitSlot(23, 0, unit);
                setUnitSlot(22, 6, unit);
                setUnitSlot(23, 6, unit);
                break;
            }
            case 2: {
                setUnitSlot(11, 0, unit);
                setUnitSlot(12, 0, unit);
                setUnitSlot(13, 0, unit);
                setUnitSlot(15, 0, unit);
                setUnitSlot(11, 3, unit);
                setUnitSlot(12, 5, unit);
                setUnitSlot(13, 4, unit);
                setUnitSlot(15, 2, unit);
                setUnitSlot(9, 1, unit);
                setUnitSlot(20, 5, unit);
                setUnitSlot(27, 0, unit);
                setUnitSlot(6, 0, unit);
                setUnitSlot(22, 0, unit);
                setUnitSlot(23, 0, unit);
                setUnitSlot(6, 27, unit);
                setUnitSlot(22, 27, unit);
                setUnitSlot(23, 27, unit);
                break;
            }
            case 3: {
                setUnitSlot(20, 5, unit);
                setUnitSlot(6, 0, unit);
                setUnitSlot(22, 0, unit);
                setUnitSlot(23, 0, unit);
                setUnitSlot(22, 6, unit);
                setUnitSlot(23, 6, unit);
                setUnitSlot(27, 5, unit);
                break;
            }
            default: {
                break;
            }
        }
        return previous;
    }
    
    /**
     * Returns null when capacity is not positive. Otherwise it keeps appending packets built by
     * collectItems until no byte from the read position onward is pending. Capacity must cover
     * every packet produced, and collectItems must use up pending bytes or the loop never ends.
     */
    public static Packet[] buildLabels(final ModelData modelData, final int capacity, final ModelData owner) {
        Packet[] array = null;
        if (capacity > 0) {
            array = new Packet[capacity];
            int i = 0;
            while (true) {
                boolean pending = false;
                // The scan runs from getMetaItem(0) up to the first zero byte. A byte counts as
                // pending when containsByte does not find it in the record, and a zero byte at the
                // start means nothing is pending.
                if (((Packet)modelData.slots[2]).data[getMetaItem(0, modelData)] != 0) {
                    for (int j = getMetaItem(0, modelData); ((Packet)modelData.slots[2]).data[j] != 0; ++j) {
                        if (!BrowserCore.containsByte(((Packet)modelData.slots[2]).data[j], modelData)) {
                            pending = true;
                            break;
                        }
                    }
                }
                if (!pending) {
                    return array;
                }
                final Packet packet = new Packet(collectItems(modelData), 3);
                final Packet trimmed = new Packet(packet, 3);
                // Both trim loops re-read the length on every pass because each shiftBytes call
                // changes it, and they strip byte value 32 from the front and then from the back.
                while (BrowserCore.lengthOf(trimmed.data) > 0 && trimmed.data[0] == 32) {
                    shiftBytes(0, 1, trimmed);
                }
                for (int last = BrowserCore.lengthOf(trimmed.data) - 1; last >= 0 && trimmed.data[last] == 32; last = BrowserCore.lengthOf(trimmed.data) - 1) {
                    shiftBytes(last, 1, trimmed);
                }
                array[i++] = trimmed;
            }
        }
        return array;
    }
    
    /**
     * Builds a new record for the given kind, or returns null for kinds it does not handle. Kinds
     * -24 and -25 try to open a link instead, and they return a node only when openLink fails.
     */
    public static ModelData createItem(final int kind, final ModelData modelData) {
        ModelData item = null;
        final ModelData links = (ModelData)BrowserCore.getRootNode().buffer.slots[12];
        if (kind == -18) {
            item = new ModelData(21, 589842, 13, 15, 0, 7, -93, 6);
        }
        else if (kind != -22 && kind != -23) {
            if (kind == -19) {
                final ModelData container = new ModelData(22, 786456, 73);
                item = container;
                final ModelData child = new ModelData(77);
                container.slots[8] = child;
            }
            else if (kind == -17) {
                item = createItem(-19, modelData);
            }
            else if (kind == -24) {
                BrowserCore.getContext();
                // The link text joins links.slots[1] with a fixed text key, and on failure
                // createNode(-8) supplies a fallback node.
                if (!BrowserCore.openLink(new Packet(concat((Packet)links.slots[1], textOf("MG_BUYURI_")), 3), true, BrowserCore.getContext())) {
                    item = BrowserCore.createNode(-8, modelData);
                }
            }
            else if (kind == -25) {
                BrowserCore.getContext();
                if (!BrowserCore.openLink(new Packet(concat((Packet)links.slots[1], textOf("MG_CATURI_")), 3), true, BrowserCore.getContext())) {
                    item = BrowserCore.createNode(-8, modelData);
                }
            }
        }
        else {
            int action = -24;
            if (kind == -23) {
                action = -25;
            }
            item = new ModelData(23, 622611, action, -93, 20, 53);
        }
        return item;
    }
    
    /**
     * Replaces the board in slots[1] and its primary record in slots[0]. When the board is the
     * same and already has a player, it returns early and keeps that player. A null board clears
     * slots[0] as well.
     */
    public static void attachTo(final Board board, final ModelData modelData) {
        BrowserCore.acquireLock();
        if ((ModelData)modelData.slots[0] != null) {
            if (!BrowserCore.isPlaying(modelData)) {
                // The inner acquireLock is balanced by the decrementCounter that follows it at
                // once.
                BrowserCore.acquireLock();
                final short limit = modelData.limit;
                decrementCounter();
                if (limit != 0 && !((Unit)root.slots[3]).paused) {
                    BrowserCore.stopPlayer(modelData);
                }
            }
            else {
                BrowserCore.stopPlayer(modelData);
            }
            // An unchanged board whose primary already has a player needs no restart, so the
            // method releases once more and returns here.
            if ((Board)modelData.slots[1] == board && (Player)((ModelData)modelData.slots[0]).slots[2] != null) {
                decrementCounter();
                return;
            }
            // The old player is released unless its kind is 300, and a record in state 47 has its
            // buffer flushed instead of being released.
            if (getKind((ModelData)modelData.slots[0]) != 300 && (Player)((ModelData)modelData.slots[0]).slots[2] != null) {
                final ModelData current = (ModelData)modelData.slots[0];
                if (current.state != 47) {
                    BrowserCore.releasePlayer(current);
                }
                else {
                    flushBuffer(current);
                }
            }
        }
        // Once the board is stored, its primary becomes slots[0], gets a player if it has none,
        // and takes looping from whether phase is nonzero.
        modelData.slots[1] = board;
        if ((Board)modelData.slots[1] != null) {
            final ModelData primary = board.primary;
            modelData.slots[0] = primary;
            if ((Player)primary.slots[2] == null) {
                BrowserCore.startPlayer(primary);
            }
            setLooping(modelData.phase != 0, modelData);
        }
        else {
            modelData.slots[0] = null;
        }
        decrementCounter();
    }
    
    // Tiles the source region over the given area, clipped to the target's bounds.
    public static void drawClipped(final Drawable source, final short tileWidth, final short tileHeight, final short marginX, final short marginY, final short srcX, final short srcY, final short srcWidth, final short srcHeight, final short x, final short y, final short width, final short height, final Drawable target) {
        // x and y are given relative to the target's offset and are converted to absolute
        // coordinates before being clipped to the rectangle given by left, top, width and height.
        final short offsetX = target.offsetX;
        final short offsetY = target.offsetY;
        short left = (short)(x + offsetX);
        short top = (short)(y + offsetY);
        final int clipRight = target.left + target.width;
        int right = left + width;
        final int clipBottom = target.top + target.height;
        int bottom = top + height;
        if (target.left > left) {
            left = target.left;
        }
        if (target.top > top) {
            top = target.top;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        final short visibleWidth = (short)(right - left);
        final short visibleHeight = (short)(bottom - top);
        // If the clipped area has no width or no height, the method draws nothing and leaves
        // visible untouched.
        if (visibleWidth > 0) {
            if (visibleHeight <= 0) {
                return;
            }
            final int startX = left - offsetX;
            final int endX = startX + visibleWidth;
            int row = top - offsetY;
            final int endY = row + visibleHeight;
            int stepY;
            for (; row < endY; row += stepY) {
                // row never falls below y because the clipped top is at least y plus the offset,
                // so the phase is never negative. Tile sizes must be positive for the modulo to
                // work.
                final int phaseY = (row - y) % tileHeight;
                int spanY = endY - row + phaseY;
                if (tileHeight < spanY) {
                    spanY = tileHeight;
                }
                stepY = spanY - phaseY;
                // Each tile leaves a leading margin that is not drawn, and the source is cut to
                // srcHeight. A tile entered partway skips the part of the margin or source that
                // lies before the clip edge.
                int destInsetY = marginY - phaseY;
                if (destInsetY < 0) {
                    destInsetY = 0;
                }
                int srcInsetY = phaseY - marginY;
                if (srcInsetY < 0) {
                    srcInsetY = 0;
                }
                int clipY = spanY - marginY;
                if (srcHeight < clipY) {
                    clipY = srcHeight;
                }
                int drawHeight = clipY - srcInsetY;
                if (drawHeight < 0) {
                    drawHeight = 0;
                }
                int stepX;
                for (int col = startX; col < endX; col += stepX) {
                    // Example: tileWidth 10, marginX 2, srcWidth 6, x 0, first column 5, end 30.
                    // The phase is 5 and the step is 5, so source columns 3 to 5 are drawn at
                    // column 5. The next column is 10, with phase 0, and it draws 6 columns at
                    // column 12.
                    final int phaseX = (col - x) % tileWidth;
                    int spanX = endX - col + phaseX;
                    if (tileWidth < spanX) {
                        spanX = tileWidth;
                    }
                    stepX = spanX - phaseX;
                    int destInsetX = marginX - phaseX;
                    if (destInsetX < 0) {
                        destInsetX = 0;
                    }
                    int srcInsetX = phaseX - marginX;
                    if (srcInsetX < 0) {
                        srcInsetX = 0;
                    }
                    int clipX = spanX - marginX;
                    if (srcWidth < clipX) {
                        clipX = srcWidth;
                    }
                    int drawWidth = clipX - srcInsetX;
                    if (drawWidth < 0) {
                        drawWidth = 0;
                    }
                    // visible is raised for every drawRegion call and lowered once after both
                    // loops finish.
                    target.visible = true;
                    drawRegion(source, (short)(col + destInsetX), (short)(row + destInsetY), (short)(srcX + srcInsetX), (short)(srcY + srcInsetY), (short)drawWidth, (short)drawHeight, false, false, target);
                }
            }
            target.visible = false;
        }
    }
    
    /**
     * Works out how far unit lies outside container's view on each axis by adding (health minus
     * slot) and (range minus level) for every anchor between them. Both offsets are 0 when
     * container is not an ancestor of unit.
     */
    public static void computeOffset(final short[] offsets, final Unit unit, final boolean toEnd, final Unit container) {
        int dx = 0;
        int dy = 0;
        int sumX = 0;
        int sumY = 0;
        Unit parent;
        // The loop stops at container or at the top of the chain, and a null parent afterwards
        // means container was never reached.
        for (parent = unit.anchor; parent != null && parent != container; parent = parent.anchor) {
            sumX += parent.health - parent.slot;
            sumY += parent.range - parent.level;
        }
        if (parent == null) {
            offsets[0] = 0;
            offsets[1] = 0;
            return;
        }
        final int startX = sumX + unit.health - container.slot;
        final int startY = sumY + unit.range - container.level;
        final int endX = startX + unit.speed - container.speed;
        final int endY = startY + unit.cooldown - container.cooldown;
        final boolean widerX = unit.speed > container.speed;
        final boolean widerY = unit.cooldown > container.cooldown;
        // A unit wider than the container gets its start or end edge depending on toEnd. Otherwise
        // a negative start or a positive end gives the overshoot, and the end wins if both apply.
        // Example: container slot 0 and speed 100, unit health 120 and speed 30, so start is 120,
        // end is 50 and dx is 50.
        if (widerX) {
            int value;
            if (toEnd) {
                value = endX;
            }
            else {
                value = startX;
            }
            dx = value;
        }
        else {
            if (startX < 0) {
                dx = startX;
            }
            if (endX > 0) {
                dx = endX;
            }
        }
        if (widerY) {
            int value;
            if (toEnd) {
                value = endY;
            }
            else {
                value = startY;
            }
            dy = value;
        }
        else {
            if (startY < 0) {
                dy = startY;
            }
            if (endY > 0) {
                dy = endY;
            }
        }
        offsets[0] = (short)dx;
        offsets[1] = (short)dy;
    }
    
    /**
     * Clears the current selection in slots[8] and the marked item in slots[9], and sets settings
     * int fields 2 and 8 to -1.
     */
    public static void clearSlots(final ModelData modelData) {
        final ModelData settings = (ModelData)BrowserCore.getRootNode().buffer.slots[6];
        final byte threeField = BrowserCore.getThreeField(settings);
        if ((ModelData)modelData.slots[8] != null) {
            ((ModelData)modelData.slots[8]).status = 0;
            if (threeField == 36) {
                BrowserCore.setHighFlag(false, (ModelData)modelData.slots[8]);
                // Both updateRow calls read the row from slots[8] before it is set to null below,
                // so the order of these steps matters.
                updateRow(getMetaItem(1, (ModelData)modelData.slots[8]), false, false, modelData);
            }
            else {
                updateSelection(false, (ModelData)modelData.slots[8]);
                updateRow(getMetaItem(1, (ModelData)modelData.slots[8]), true, false, modelData);
            }
        }
        modelData.slots[8] = null;
        setInt(2, -1, settings);
        if ((ModelData)modelData.slots[9] != null) {
            markItem(false, (ModelData)modelData.slots[9]);
        }
        modelData.slots[9] = null;
        setInt(8, -1, settings);
    }
    
    /**
     * Places unit's items one above another inside content, with equal height taken from item 0
     * plus gap. previous, ally and owner are wired to the bar's two parts and to content for later
     * key handling.
     */
    private static void layoutItems(final Unit unit, final int gap) {
        final Unit content = getNodeChain(0, unit);
        final Unit bar = getNodeChain(1, unit);
        final Unit barFirst = getNodeChain(0, bar);
        final Unit barSecond = getNodeChain(1, bar);
        final short speed = unit.speed;
        final short cooldown = unit.cooldown;
        int visible = cooldown;
        final short barCooldown = bar.cooldown;
        unit.previous = barSecond;
        unit.ally = barFirst;
        unit.owner = content;
        final int score = unit.score;
        final short itemCooldown = getNodeAt(0, unit).cooldown;
        // when the items do not fit, shrink the content to whole items and place the bar below it
        if (score * itemCooldown + (score - 1) * gap > cooldown) {
            // The content height is rounded down to whole steps. Example: cooldown 100, bar height
            // 20, items 15 high, gap 5, score 6 gives a total of 115, which does not fit, so the
            // visible height is 80/20*20 = 80 and the bar moves to y 80.
            final int step = itemCooldown + gap;
            visible = (cooldown - barCooldown) / step * step;
            BrowserCore.setLocation(bar.health, (short)(cooldown - barCooldown), bar);
        }
        BrowserCore.setSize(speed, (short)visible, content);
        int position = 0;
        // Items sit at y 0, step, 2·step and so on, and each is reparented into content before
        // layoutNode runs on the whole unit.
        for (int j = 0; j < score; ++j) {
            final Unit item = getNodeAt(j, unit);
            BrowserCore.setLocation((short)0, (short)position, item);
            BrowserCore.reparent(content, item);
            position += itemCooldown + gap;
        }
        layoutNode(unit);
    }
    
    /**
     * Maps the twelve direction codes to setDualFlags offset pairs of ±7 or 0. For example key 8
     * gives (7,7), keys 11 and 3 give (7,0), and key 16 gives (-7,-7). Keys it does not map return
     * false, and all keys are ignored while settings slot C has a nonzero phase.
     */
    public static boolean handleNumericKey(final int key, final ModelData modelData) {
        boolean handled = false;
        final ModelData settings = (ModelData)BrowserCore.getRootNode().buffer.slots[6];
        if (getSlotC(settings).phase != 0) {
            return false;
        }
        if (key == 8) {
            BrowserCore.setDualFlags(false, 7, 7, modelData);
            handled = true;
        }
        else if (key != 9 && key != 1) {
            if (key == 10) {
                BrowserCore.setDualFlags(false, -7, 7, modelData);
                handled = true;
            }
            else {
                if (key != 11 && key != 3) {
                    if (key != 13 && key != 4) {
                        if (key == 14) {
                            BrowserCore.setDualFlags(false, 7, -7, modelData);
                            handled = true;
                        }
                        else {
                            if (key != 15 && key != 2) {
                                if (key == 16) {
                                    BrowserCore.setDualFlags(false, -7, -7, modelData);
                                    handled = true;
                                }
                                else if (key == 20 || (key == 5 && (ModelData)modelData.slots[8] != null)) {
                                    // Key 20 always reaches this branch, and key 5 does only when
                                    // a selection exists in slots[8]. It sets value 8 to 20000 on
                                    // the settings unit's cell and then applies the selection read
                                    // from field 21.
                                    setValue(8, 20000, getUnit(settings).cell);
                                    BrowserCore.setSelection(BrowserCore.readField21(settings), modelData);
                                    handled = true;
                                }
                            }
                            else {
                                BrowserCore.setDualFlags(false, 0, -7, modelData);
                                handled = true;
                            }
                        }
                    }
                    else {
                        BrowserCore.setDualFlags(false, -7, 0, modelData);
                        handled = true;
                    }
                }
                else {
                    BrowserCore.setDualFlags(false, 7, 0, modelData);
                    handled = true;
                }
            }
        }
        else {
            BrowserCore.setDualFlags(false, 0, 7, modelData);
            handled = true;
        }
        return handled;
    }
    
    /**
     * settings.slots[26] holds two positions from 0 to 5. Position first hides item 14+i and
     * position second hides item 8+i, while every other position shows both items. The hidden
     * position's partner item is left as it was.
     */
    private static void refreshIcons(final ModelData modelData) {
        final ModelData settings = (ModelData)BrowserCore.getRootNode().buffer.slots[6];
        final int first = ((int[])settings.slots[26])[0];
        final int second = ((int[])settings.slots[26])[1];
        for (int i = 0; i < 6; ++i) {
            if (first == i) {
                setVisible(false, (Unit)getItem(14 + i, (ModelData)modelData.slots[5]));
            }
            else if (second == i) {
                setVisible(false, (Unit)getItem(8 + i, (ModelData)modelData.slots[5]));
            }
            else {
                setVisible(true, (Unit)getItem(8 + i, (ModelData)modelData.slots[5]));
                setVisible(true, (Unit)getItem(14 + i, (ModelData)modelData.slots[5]));
            }
        }
    }
    
    /**
     * Decrements, through computeRange, the 14-bit count in meta item 1. When that count reaches
     * 0, the link is cleared if the record's bit is not set in items, or if bit 0x4000 is set and
     * the stamp taken at entry no longer matches. It then recurses into up to five related
     * records.
     */
    public static void updateChildren(final ModelData modelData) {
        final ModelData items = (ModelData)BrowserCore.getRootNode().buffer.slots[5];
        // The stamp is read before any change, so the comparison further down uses the value the
        // record held on entry.
        final short stamp = BrowserCore.shortValueOf(modelData);
        BrowserCore.setIntSlot(1, BrowserCore.computeRange(getMetaItem(1, modelData), -1, 16383, 0), modelData);
        final int remaining = BrowserCore.extractBits(getMetaItem(1, modelData), 16383, 0);
        final int index = sizeOf(modelData);
        if (remaining == 0 && !isSet(index, items)) {
            clearLink(modelData);
        }
        if (remaining == 0 && isSet(index, items)) {
            boolean expired = false;
            if ((getMetaItem(1, modelData) & 0x4000) != 0x0 && stamp != BrowserCore.currentShortValue()) {
                expired = true;
            }
            if (expired) {
                clearLink(modelData);
            }
        }
        final int[] array = new int[5];
        // getSubsequence fills the five-slot array with child indices and returns how many it
        // filled, and each child is processed by the same method.
        final int count = getSubsequence(index, array, items);
        for (int j = 0; j < count; ++j) {
            updateChildren(BrowserCore.getChildByIndex(array[j], items));
        }
    }
}
