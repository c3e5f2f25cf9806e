/*
 * Keeps shared static state and five routines that read, write, lay out, pick from and tear down
 * ModelData nodes, mostly by numbered slots and fields. encodeState writes a node into a target as
 * a flat sequence whose layout depends on the node's tag. layoutBoard places three fixed units and
 * turns on at most one, based on a mode field. chooseTarget picks one of 42 entries from a
 * reference point and stores the pick and its offsets. dispatchCommand and releaseResources branch
 * on command codes and tags. Most of them reach shared nodes through
 * BrowserCore.getRootNode().buffer, using slot 6 as the selection and slot 11 as the state node.
 */
import java.util.Vector;

public final class Chooser {
    public static byte[] cacheBytes;
    public static Object lock;
    
    public static byte[] scratch;
    public static boolean busy;
    public static int counter2;
    public static byte[] buffer;
    
    public static short[] shortTable;
    public static int[] counts;
    public static Unit focus;
    /**
     * Slot 6 of this node holds a Vector; releaseResources removes tag-8 nodes from it when they
     * still have content.
     */
    public static ModelData root;
    public static GameCanvas renderer;
    public static boolean enabled = true;
    public static Drawable screen;

    public static risk riskState;
    public static risk appHost;
    
    /**
     * Writes buf into target in a fixed order that a reader must follow exactly. Tag 20 writes a
     * long record, tag 7 writes one int, tag 92 writes a byte block, and every other tag writes a
     * short status record taken from global state rather than from buf. Every branch except tag 92
     * ends with updateDirty(true, target).
     */
    public static void encodeState(final ModelData target, final ModelData buf) {
        switch (buf.tag) {
        case 20: {
            BrowserCore.writeInt(BrowserCore.getIntField(10, buf), target);
            // Shorts are cast to byte before being written, so only the low 8 bits survive: a
            // stored 200 goes out as -56.
            BrowserCore.writeInt((byte)readShort(4, buf), target);
            BrowserCore.writeInt((byte)readShort(3, buf), target);
            BrowserCore.writeInt((byte)readShort(5, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(2, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(8, buf), target);
            BrowserCore.writeInt((byte)readShort(6, buf), target);
            BrowserCore.writeByte((byte)readShort(1, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(6, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(21, buf), target);
            // Booleans are written through setFlagE; a phase is written as true whenever it is
            // nonzero.
            BrowserCore.setFlagE(buf.phase != 0, target);
            BrowserCore.writeInt(BrowserCore.getIntField(18, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(19, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(24, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(20, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(3, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(23, buf), target);
            int i;
            // Six per-slot records follow. Each one holds several int arrays at index i, two
            // flags, and a 9-int row of the 2D array in slot 35, so all of these arrays need at
            // least six rows.
            for (i = 0; i < 6; ++i) {
                BrowserCore.writeInt(((int[])buf.slots[30])[i], target);
                BrowserCore.writeInt(((int[])buf.slots[30])[i], target);
                BrowserCore.writeInt(((int[])buf.slots[23])[i], target);
                BrowserCore.writeInt(((int[])buf.slots[28])[i], target);
                BrowserCore.setFlagE(((boolean[])buf.slots[4])[i], target);
                for (int j = 0; j < 9; ++j) {
                    BrowserCore.writeInt(((int[][])buf.slots[35])[i][j], target);
                }
                BrowserCore.writeInt(((int[])buf.slots[22])[i], target);
                BrowserCore.setFlagE(((boolean[])buf.slots[9])[i], target);
                BrowserCore.writeInt(BrowserCore.getIntField(7, buf), target);
                BrowserCore.writeInt(BrowserCore.getIntField(16, buf), target);
            }
            // Two records of five flags, plus one byte from slot 10 widened to int.
            for (i = 0; i < 2; ++i) {
                BrowserCore.setFlagE(((boolean[])buf.slots[8])[i], target);
                BrowserCore.writeInt(((byte[])buf.slots[10])[i], target);
                BrowserCore.setFlagE(((boolean[])buf.slots[3])[i], target);
                BrowserCore.setFlagE(((boolean[])buf.slots[2])[i], target);
                BrowserCore.setFlagE(((boolean[])buf.slots[7])[i], target);
                BrowserCore.setFlagE(((boolean[])buf.slots[5])[i], target);
                BrowserCore.setFlagE(((boolean[])buf.slots[6])[i], target);
            }
            // The arrays in slots 31 and 32 are read in step for 42 indices, the same count
            // chooseTarget scans.
            for (i = 0; i < 42; ++i) {
                BrowserCore.writeInt(((int[])buf.slots[31])[i], target);
                BrowserCore.writeInt(((int[])buf.slots[32])[i], target);
            }
            for (i = 0; i < 6; ++i) {
                BrowserCore.writeInt(((int[])buf.slots[24])[i], target);
                BrowserCore.writeInt(((int[])buf.slots[26])[i], target);
                BrowserCore.writeInt(((int[])buf.slots[27])[i], target);
            }
            for (i = 0; i < 3; ++i) {
                BrowserCore.writeInt(((int[])buf.slots[21])[i], target);
            }
            for (i = 0; i < 2; ++i) {
                BrowserCore.writeInt(((int[])buf.slots[25])[i], target);
            }
            BrowserCore.writeInt(BrowserCore.getIntField(4, buf), target);
            // The short array in slot 36 must hold at least 44 values; each is widened to int.
            for (i = 0; i < 44; ++i) {
                BrowserCore.writeInt(((short[])buf.slots[36])[i], target);
            }
            BrowserCore.writeInt(readShort(7, buf), target);
            for (i = 0; i < 6; ++i) {
                // A null child still writes false, 0, 0, false, so each of the six child records
                // has the same shape and later fields stay in place.
                final ModelData node = ((ModelData[])buf.slots[20])[i];
                if (node != null) {
                    BrowserCore.setFlagE(node.state != 0, target);
                    BrowserCore.writeInt(readInt(0, node), target);
                    BrowserCore.writeInt(readInt(1, node), target);
                    BrowserCore.setFlagE(node.phase != 0, target);
                }
                else {
                    BrowserCore.setFlagE(false, target);
                    BrowserCore.writeInt(0, target);
                    BrowserCore.writeInt(0, target);
                    BrowserCore.setFlagE(false, target);
                }
            }
            BrowserCore.writeInt(BrowserCore.getIntField(15, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(9, buf), target);
            for (i = 0; i < 6; ++i) {
                BrowserCore.writeInt(((int[])buf.slots[33])[i], target);
                BrowserCore.writeInt(((int[])buf.slots[34])[i], target);
            }
            BrowserCore.writeInt(BrowserCore.getIntField(17, buf), target);
            BrowserCore.setFlagE(buf.state != 0, target);
            BrowserCore.writeInt(BrowserCore.getIntField(22, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(5, buf), target);
            // Writes a 42 by 10 grid of flags, 420 values in all, from slot 1 of the node in slot
            // 11.
            for (i = 0; i < 42; ++i) {
                for (int j = 0; j < 10; ++j) {
                    BrowserCore.setFlagE(((boolean[][])((ModelData)buf.slots[11]).slots[1])[i][j], target);
                }
            }
            BrowserCore.writeInt(BrowserCore.getIntField(12, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(13, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(14, buf), target);
            BrowserCore.writeInt(BrowserCore.getIntField(11, buf), target);
            // The record ends with short field 2, again narrowed to a byte.
            BrowserCore.writeInt((byte)readShort(2, buf), target);
            break;
        }
        case 7:
            BrowserCore.writeInt(readInt(0, buf), target);
            break;
        case 92: {
            // Tag 92 seeks to position 0 first. It then writes the phase as an int 1 or 0, and
            // then readInt(0, buf) bytes from slot 1. It clears buf.state and returns without
            // calling updateDirty.
            BrowserCore.seekTo(0, buf);
            int flag;
            if (buf.phase != 0) {
                flag = 1;
            }
            else {
                flag = 0;
            }
            BrowserCore.writeInt(flag, target);
            BrowserCore.writeBytes((byte[])buf.slots[1], readInt(0, buf), target);
            buf.state = 0;
            return;
        }
        default: {
            // Default branch: the values come from the root's state node (slot 11) and the
            // tertiary of the Board in its slot 0. acquireLock runs before the priority is read.
            // The only value taken from buf is its speed.
            final ModelData stateNode = (ModelData)BrowserCore.getRootNode().buffer.slots[11];
            final short state = stateNode.state;
            final ModelData tertiary = ((Board)stateNode.slots[0]).tertiary;
            BrowserCore.acquireLock();
            final short priority = tertiary.priority;
            decrementCounter();
            final short currentShortValue = BrowserCore.currentShortValue();
            final short speed = BrowserCore.getSpeed(buf);
            final boolean enabledFlag = isEnabledFlag(BrowserCore.getCachedState());
            // Fixed layout: state flag, priority as a short, a zero byte, a false flag, two zero
            // shorts, the enabled flag, the current short value, and the speed.
            BrowserCore.setFlagE(state != 0, target);
            BrowserCore.writeShortBytes(priority, target);
            BrowserCore.writeByte((byte)0, target);
            BrowserCore.setFlagE(false, target);
            BrowserCore.writeShortBytes((short)0, target);
            BrowserCore.writeShortBytes((short)0, target);
            BrowserCore.setFlagE(enabledFlag, target);
            BrowserCore.writeInt(currentShortValue, target);
            BrowserCore.writeInt(speed, target);
            break;
        }
        }
        updateDirty(true, target);
    }
    
    /**
     * Tag 16 only calls playSound. Otherwise the routine reads the selection node (root slot 6),
     * its mode (getThreeField) and a position index, and applies bounds to unit 0. It then lays
     * out units 148, 149 and 150 and activates one of them for the mode.
     */
    public static void layoutBoard(final ModelData buf) {
        if (buf.tag == 16) {
            playSound(buf);
            return;
        }
        final ModelData node = (ModelData)BrowserCore.getRootNode().buffer.slots[6];
        final byte threeField = BrowserCore.getThreeField(node);
        final ModelData parentNext = getParentNext(node);
        final byte oneField = BrowserCore.getOneField(node);
        // oneField indexes the int array in slot 26. The bounds item is 1 + index, so an index of
        // 0 uses item 1 and an index of 5 uses item 6.
        final int index = ((int[])node.slots[26])[oneField];
        final Unit unit = (Unit)getItem(0, parentNext);
        updateBounds((short[])getItem(1 + index, parentNext), unit);
        setActive2(true, unit);
        final short[] size = new short[2];
        final short[] position = new short[2];
        // Three units are laid out the same way from their weights and bounds.
        final Unit firstUnit = (Unit)getItem(148, parentNext);
        // The unit's first weight becomes its width.
        final short firstWeight = firstUnit.weights[0];
        size[0] = firstWeight;
        // x equals health minus half of (weight minus the first value of pairShorts(speed,
        // cooldown)). With health 100, weight 60 and a first value of 40: 100 - (60 - 40)/2 = 90.
        // Integer division truncates, so an odd difference loses its half.
        position[0] = (short)(firstUnit.health - (firstWeight - BrowserCore.pairShorts(firstUnit.speed, firstUnit.cooldown)[0]) / 2);
        // y is the second value of pairShorts(health, range); height is the second value of
        // pairShorts(speed, cooldown).
        position[1] = BrowserCore.pairShorts(firstUnit.health, firstUnit.range)[1];
        size[1] = BrowserCore.pairShorts(firstUnit.speed, firstUnit.cooldown)[1];
        BrowserCore.setSize(size[0], size[1], firstUnit);
        BrowserCore.setLocation(position[0], position[1], firstUnit);
        // Same computation as the first unit, for item 149.
        final Unit secondUnit = (Unit)getItem(149, parentNext);
        final short secondWeight = secondUnit.weights[0];
        size[0] = secondWeight;
        position[0] = (short)(secondUnit.health - (secondWeight - BrowserCore.pairShorts(secondUnit.speed, secondUnit.cooldown)[0]) / 2);
        position[1] = BrowserCore.pairShorts(secondUnit.health, secondUnit.range)[1];
        size[1] = BrowserCore.pairShorts(secondUnit.speed, secondUnit.cooldown)[1];
        BrowserCore.setSize(size[0], size[1], secondUnit);
        BrowserCore.setLocation(position[0], position[1], secondUnit);
        // Same computation again, for item 150.
        final Unit thirdUnit = (Unit)getItem(150, parentNext);
        final short thirdWeight = thirdUnit.weights[0];
        size[0] = thirdWeight;
        position[0] = (short)(thirdUnit.health - (thirdWeight - BrowserCore.pairShorts(thirdUnit.speed, thirdUnit.cooldown)[0]) / 2);
        position[1] = BrowserCore.pairShorts(thirdUnit.health, thirdUnit.range)[1];
        size[1] = BrowserCore.pairShorts(thirdUnit.speed, thirdUnit.cooldown)[1];
        BrowserCore.setSize(size[0], size[1], thirdUnit);
        BrowserCore.setLocation(position[0], position[1], thirdUnit);
        // All three units are switched off before the switch, so at most one ends up active. A
        // mode not listed below leaves all three inactive.
        setActive2(false, firstUnit);
        setActive2(false, secondUnit);
        setActive2(false, thirdUnit);
        switch (threeField) {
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
                setActive2(true, firstUnit);
                break;
            case 19:
            case 21:
            case 25:
                // For these modes, updateLoop(true) runs only when slot C's state is nonzero and
                // the flag check fails. Otherwise no update runs, but the second unit is still
                // shown.
                if (getSlotC(node).state != 0 && !BrowserCore.isFlagZero(node)) {
                    updateLoop(true, buf);
                }
                setActive2(true, secondUnit);
                break;
            case 23:
            case 24:
            case 30:
            case 40:
            case 41:
                // These modes always call updateLoop(false) before showing the second unit.
                updateLoop(false, buf);
                setActive2(true, secondUnit);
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
                // The largest group of modes shows the third unit and does not call updateLoop.
                setActive2(true, thirdUnit);
                break;
        }
    }
    
    /**
     * The reference point is (buf.count, short field 0), and each entry's point is (priority,
     * count). Two winners are tracked: the nearest entry overall, and the nearest entry that is
     * ahead in the direction given by fields 6 and 7 and close enough across that direction.
     * Distances are squared and compared with a strict less-than, so on a tie the lower index
     * wins. The pick goes into field 21 of the selection, and the offsets go into buf's shorts 1
     * and 2.
     */
    public static void chooseTarget(final int index, final ModelData buf) {
        int nearest = -1;
        int nearestAhead = -1;
        int nearestDist = 0;
        int aheadDist = 0;
        boolean aheadWrapped = false;
        boolean nearestWrapped = false;
        boolean currentWrapped = false;
        final ModelData selection = (ModelData)BrowserCore.getRootNode().buffer.slots[6];
        final int currentIndex = BrowserCore.getCurrentIndex(selection);
        int start;
        int end;
        // A non-negative index with a non-null entry limits the scan to that one entry. A negative
        // index, or a null entry, scans all 42.
        if (index >= 0 && ((ModelData[])buf.slots[10])[index] != null) {
            start = index;
            end = index + 1;
        }
        else {
            start = 0;
            end = 42;
        }
        for (int i = start; i < end; ++i) {
            final ModelData[] entries = (ModelData[])buf.slots[10];
            if (entries[i] != null) {
                // When slot 8 is set and slot 9 is null, only entries with a nonzero phase are
                // considered.
                if (buf.slots[8] == null || buf.slots[9] != null || entries[i].phase != 0) {
                    boolean wrapped = false;
                    int dx;
                    if (buf.count < entries[i].priority) {
                        dx = entries[i].priority - buf.count;
                    }
                    else {
                        dx = buf.count - entries[i].priority;
                    }
                    // the first axis wraps around when field 8 is 2
                    if (BrowserCore.getIntField(8, buf) == 2 && dx > readShort(8, buf) / 2) {
                        wrapped = true;
                        // currentWrapped records whether the current entry wraps; it is used only
                        // when the pick stays on the current entry.
                        if (i == currentIndex) {
                            currentWrapped = true;
                        }
                        dx = readShort(9, buf) - dx;
                    }
                    int dy;
                    if (readShort(0, buf) < entries[i].count) {
                        dy = entries[i].count - readShort(0, buf);
                    }
                    else {
                        dy = readShort(0, buf) - entries[i].count;
                    }
                    // Squared Euclidean distance, for example dx 3 and dy 4 give 25.
                    final int dist = dx * dx + dy * dy;
                    if (nearest == -1 || dist < nearestDist) {
                        nearestWrapped = wrapped;
                        nearest = i;
                        nearestDist = dist;
                    }
                    boolean inRange = false;
                    // The current index is never an ahead candidate, so an ahead pick always moves
                    // off it.
                    if (i != currentIndex) {
                        final int wrappedFlag = wrapped ? 1 : 0;
                        final ModelData selectionNode = (ModelData)BrowserCore.getRootNode().buffer.slots[6];
                        final ModelData candidate = ((ModelData[])buf.slots[10])[i];
                        // Default window is 18 across and 15 down; shorts 8 and 4 replace it when
                        // slot 8 is set and slot C's state is zero.
                        short spanX = 18;
                        short spanY = 15;
                        if (buf.slots[8] != null && getSlotC(selectionNode).state == 0) {
                            spanX = readShort(8, buf);
                            spanY = readShort(4, buf);
                        }
                        // candidate must lie on the side given by the direction fields 6 and 7
                        boolean ahead = false;
                        if (BrowserCore.getIntField(7, buf) > 0) {
                            if (candidate.count <= readShort(0, buf)) {
                                ahead = true;
                            }
                        }
                        else if (BrowserCore.getIntField(7, buf) < 0 && candidate.count >= readShort(0, buf)) {
                            ahead = true;
                        }
                        // The horizontal test can only set ahead to true. After it, a wrapped
                        // entry flips the whole result, including anything the vertical test
                        // decided, because crossing the edge reverses the side.
                        if (BrowserCore.getIntField(6, buf) > 0) {
                            if (candidate.priority <= buf.count) {
                                ahead = true;
                            }
                            if (wrappedFlag != 0) {
                                if (ahead) {
                                    ahead = false;
                                }
                                else {
                                    ahead = true;
                                }
                            }
                        }
                        else if (BrowserCore.getIntField(6, buf) < 0) {
                            if (candidate.priority >= buf.count) {
                                ahead = true;
                            }
                            if (wrappedFlag != 0) {
                                if (ahead) {
                                    ahead = false;
                                }
                                else {
                                    ahead = true;
                                }
                            }
                        }
                        // Being ahead is not enough: with vertical movement (field 7 nonzero) the
                        // priority must lie strictly within spanX of buf.count, so for count 100
                        // and span 18 that is 83 to 117. With only horizontal movement, count must
                        // lie within spanY of short 0.
                        if (ahead) {
                            if (BrowserCore.getIntField(7, buf) != 0) {
                                if (candidate.priority > buf.count - spanX && candidate.priority < buf.count + spanX) {
                                    inRange = true;
                                }
                            }
                            else if (BrowserCore.getIntField(6, buf) != 0 && candidate.count > readShort(0, buf) - spanY && candidate.count < readShort(0, buf) + spanY) {
                                inRange = true;
                            }
                        }
                    }
                    if (inRange && (nearestAhead == -1 || dist < aheadDist)) {
                        aheadWrapped = wrapped;
                        nearestAhead = i;
                        aheadDist = dist;
                    }
                }
            }
        }
        boolean wrap = false;
        int chosen;
        // When field 5 is positive or limit is nonzero, both are reset and the routine must move:
        // it takes the ahead pick, else the nearest overall, else the current index. Otherwise it
        // takes only the ahead pick, or stays on the current index with currentWrapped.
        if (BrowserCore.getIntField(5, buf) > 0 || buf.limit != 0) {
            setInt(5, 0, buf);
            buf.limit = 0;
            if (nearestAhead != -1) {
                wrap = aheadWrapped;
                chosen = nearestAhead;
            }
            else if (nearest != -1) {
                wrap = nearestWrapped;
                chosen = nearest;
            }
            else {
                // Nothing matched, so the current index is kept and wrap stays false.
                chosen = currentIndex;
            }
        }
        else if (nearestAhead != -1) {
            wrap = aheadWrapped;
            chosen = nearestAhead;
        }
        else {
            wrap = currentWrapped;
            chosen = currentIndex;
        }
        // In mode 36 with slot 8 set, updateRow sees the chosen index before the offsets are
        // written.
        if (BrowserCore.getThreeField(selection) == 36 && buf.slots[8] != null) {
            updateRow(chosen, false, true, buf);
        }
        if (wrap) {
            // Wrapped offset: with count 10, short 9 = 240 and chosen priority 230, count is
            // lower, so short 1 = 10 + 240 - 230 = 20.
            if (buf.count < ((ModelData[])buf.slots[10])[chosen].priority) {
                setShort(1, (short)(buf.count + readShort(9, buf) - ((ModelData[])buf.slots[10])[chosen].priority), buf);
            }
            else {
                setShort(1, (short)(buf.count - readShort(9, buf) - ((ModelData[])buf.slots[10])[chosen].priority), buf);
            }
            // When field 0 is nonzero and slot C's state is nonzero, short 1 is replaced by field
            // 0 times the value just written.
            if (BrowserCore.getIntField(0, buf) != 0 && getSlotC(selection).state != 0) {
                setShort(1, (short)(BrowserCore.getIntField(0, buf) * readShort(1, buf)), buf);
            }
        }
        else {
            // Without wrap, short 1 is simply count minus the chosen priority, so it can be
            // negative.
            setShort(1, (short)(buf.count - ((ModelData[])buf.slots[10])[chosen].priority), buf);
        }
        // The vertical offset never wraps.
        setShort(2, (short)(readShort(0, buf) - ((ModelData[])buf.slots[10])[chosen].count), buf);
        setInt(21, chosen, selection);
        // Page navigation happens only when the selection has a unit; sizeOfEntry(buf) gives the
        // page.
        if (getUnit(selection) != null) {
            final ModelData cell = getUnit(selection).cell;
            BrowserCore.goToPage(sizeOfEntry(buf), cell);
        }
    }
    
    /**
     * Tries three stages in order and returns true if any stage handled the command. Stage one
     * handles only -94. In stage two, any code without its own case is tried through createNode,
     * and only a null result passes it on. So the root-level codes in stage three run only when
     * createNode(command) returns null for them.
     */
    public static boolean dispatchCommand(final int command, final ModelData buf) {
        boolean handled = false;
        final ModelData source = (ModelData)buf.slots[0];
        // -94 always counts as handled, even when nothing is appended.
        if (command == -94) {
            handled = true;
            final ModelData entries = (ModelData)buf.slots[0];
            boolean appended = false;
            final ModelData parentNode = BrowserCore.getParentNode(entries);
            // A -10 node is appended only when the parent's size is 31. addPending runs only after
            // such an append.
            if (parentNode != null && sizeOf(parentNode) == 31) {
                BrowserCore.appendEntry(BrowserCore.createNode(-10, buf), entries);
                appended = true;
            }
            if (appended) {
                BrowserCore.addPending(BrowserCore.getParentNode(source), (ModelData)buf.slots[1]);
            }
        }
        if (!handled) {
            handled = true;
            final ModelData entries = (ModelData)buf.slots[0];
            switch (command) {
            default: {
                final ModelData created = BrowserCore.createNode(command, buf);
                if (created != null) {
                    // A non-null created node gets buf's links and counts as handled; a null
                    // result passes the command to stage three.
                    copyLinks(created, buf);
                    break;
                }
                handled = false;
                break;
            }
            case -103: {
                relinkAll(buf);
                break;
            }
            case -102: {
                // The list ends with 0, which stops the loop and is never created.
                final int[] ids = { -8, -7, 23, -2, -6, -4, -3, -1, 0 };
                int idx = 0;
                while (ids[idx] != 0) {
                    final ModelData created = BrowserCore.createNode(ids[idx], buf);
                    if (created != null) {
                        // A node of size 7 is appended only when the phase of root slot 10 is 2
                        // and getLocale also returns 2; in any other case it is skipped.
                        if (sizeOf(created) == 7) {
                            short phase;
                            if ((phase = ((ModelData)BrowserCore.getRootNode().buffer.slots[10]).phase) == 2) {
                                phase = BrowserCore.getLocale();
                            }
                            if (phase != 2) {
                                ++idx;
                                continue;
                            }
                        }
                        BrowserCore.appendEntry(created, (ModelData)buf.slots[0]);
                    }
                    ++idx;
                }
                // addPending runs after the loop even when nothing was appended.
                BrowserCore.addPending(BrowserCore.getParentNode((ModelData)buf.slots[0]), (ModelData)buf.slots[1]);
                break;
            }
            case -101: {
                // -101 and -100 skip entries until phase 0, then link in a new -9 or -8 node.
                BrowserCore.skipUntilPhase(0, entries);
                copyLinks(BrowserCore.createNode(-9, buf), buf);
                break;
            }
            case -100: {
                BrowserCore.skipUntilPhase(0, entries);
                copyLinks(BrowserCore.createNode(-8, buf), buf);
                break;
            }
            case -99: {
                final ModelData parent = BrowserCore.getParentNode((ModelData)buf.slots[0]);
                if (parent != null) {
                    BrowserCore.addPending(parent, (ModelData)buf.slots[1]);
                    break;
                }
                break;
            }
            case -79: {
                BrowserCore.skipUntilPhase(0, entries);
                break;
            }
            case -93: {
                // In this case -93 is unhandled in stage two, and stage three has no -93 case, so
                // the method returns false.
                if (readInt(0, entries) == 1 && sizeOf(BrowserCore.getParentNode(entries)) == 31) {
                    handled = false;
                    break;
                }
                relinkAll(buf);
                break;
            }
            }
        }
        if (!handled) {
            handled = true;
            // Root-level commands use the selection (slot 6), the collection (slot 3) and the
            // options (slot 15).
            final Unit rootNode = BrowserCore.getRootNode();
            final ModelData selection = (ModelData)rootNode.buffer.slots[6];
            final ModelData collection = (ModelData)rootNode.buffer.slots[3];
            final ModelData options = (ModelData)rootNode.buffer.slots[15];
            switch (command) {
            default: {
                handled = false;
                break;
            }
            case -109: {
                // The phase of child 2 in the collection's first list decides between action -16
                // and action 2.
                if (BrowserCore.getChildAt(2, (ModelData)collection.slots[0]).phase != 0) {
                    BrowserCore.handleAction(-16, buf);
                    break;
                }
                BrowserCore.handleAction(2, buf);
                break;
            }
            case -98: {
                // -98 resets both lists, the second only if present. It then puts a fresh options
                // node (49), extra node (7) and selection node (20) into slots 15, 17 and 6, and
                // fires action -93. The selection and options locals still point to the old nodes
                // after this.
                final ModelData model = rootNode.buffer;
                final ModelData lists = (ModelData)model.slots[3];
                resetAll((ModelData)lists.slots[0]);
                if (lists.slots[1] != null) {
                    resetAll((ModelData)lists.slots[1]);
                }
                model.slots[15] = null;
                final ModelData newOptions = new ModelData(49);
                model.slots[15] = newOptions;
                model.slots[17] = null;
                final ModelData newExtra = new ModelData(7);
                model.slots[17] = newExtra;
                model.slots[6] = null;
                final ModelData newSelection = new ModelData(20);
                model.slots[6] = newSelection;
                BrowserCore.handleAction(-93, buf);
                break;
            }
            case -97: {
                BrowserCore.restoreState(BrowserCore.getChildAt(2, (ModelData)collection.slots[0]), selection);
                BrowserCore.handleAction(-101, buf);
                break;
            }
            case -96: {
                BrowserCore.handleAction(-100, buf);
                break;
            }
            case -95: {
                BrowserCore.dealCards((byte)0, selection);
                BrowserCore.handleAction(-101, buf);
                break;
            }
            case -92: {
                applyChanges(rootNode);
                break;
            }
            case -88: {
                setFlag(false, options);
                break;
            }
            case -87: {
                setFlag(true, options);
                break;
            }
            case -81: {
                setMusic(false);
                break;
            }
            case -80: {
                setMusic(true);
                break;
            }
            case -31: {
                // -31 and -30 differ only in the limit they set (0 or 1). The selection's four
                // field then maps 0 to action 7, 1 to action 10 and 2 to action 15; any other
                // value fires nothing.
                selection.limit = 0;
                if (BrowserCore.getFourField(selection) == 0) {
                    BrowserCore.handleAction(7, buf);
                    break;
                }
                if (BrowserCore.getFourField(selection) == 1) {
                    BrowserCore.handleAction(10, buf);
                    break;
                }
                if (BrowserCore.getFourField(selection) == 2) {
                    BrowserCore.handleAction(15, buf);
                    break;
                }
                break;
            }
            case -30: {
                selection.limit = 1;
                if (BrowserCore.getFourField(selection) == 0) {
                    BrowserCore.handleAction(7, buf);
                    break;
                }
                if (BrowserCore.getFourField(selection) == 1) {
                    BrowserCore.handleAction(10, buf);
                    break;
                }
                if (BrowserCore.getFourField(selection) == 2) {
                    BrowserCore.handleAction(15, buf);
                    break;
                }
                break;
            }
            }
        }
        return handled;
    }
    
    /**
     * Tears down buf according to its tag. Most branches detach or update child nodes and then
     * null their slots, and tags 63 and 87 recurse into children.
     */
    public static void releaseResources(final ModelData buf) {
        switch (buf.tag) {
        case 16: {
            // Tag 16 reparents the units in slots 3 and 4 to null.
            if ((Unit)buf.slots[3] != null) {
                BrowserCore.reparent(null, (Unit)buf.slots[3]);
                buf.slots[3] = null;
                buf.slots[3] = null;
            }
            if ((Unit)buf.slots[4] != null) {
                BrowserCore.reparent(null, (Unit)buf.slots[4]);
                buf.slots[4] = null;
                buf.slots[3] = null;
                break;
            }
            break;
        }
        case 77: {
            // The child in slot 1 is unfocused and detached only if it is still reachable. It is
            // updated and dropped either way.
            if ((ModelData)buf.slots[1] != null) {
                if (BrowserCore.isReachable((ModelData)buf.slots[1])) {
                    BrowserCore.setFocused(false, buf);
                    BrowserCore.attachChild((Unit)null, buf);
                }
                updateChildren((ModelData)buf.slots[1]);
                buf.slots[1] = null;
                break;
            }
            break;
        }
        case 20: {
            // Each of slots 13 to 19 that is set is passed to updateChildren and then cleared.
            if ((ModelData)buf.slots[14] != null) {
                updateChildren((ModelData)buf.slots[14]);
                buf.slots[14] = null;
            }
            if ((ModelData)buf.slots[16] != null) {
                updateChildren((ModelData)buf.slots[16]);
                buf.slots[16] = null;
            }
            if ((ModelData)buf.slots[19] != null) {
                updateChildren((ModelData)buf.slots[19]);
                buf.slots[19] = null;
            }
            if ((ModelData)buf.slots[13] != null) {
                updateChildren((ModelData)buf.slots[13]);
                buf.slots[13] = null;
            }
            if ((ModelData)buf.slots[15] != null) {
                updateChildren((ModelData)buf.slots[15]);
                buf.slots[15] = null;
            }
            if ((ModelData)buf.slots[17] != null) {
                updateChildren((ModelData)buf.slots[17]);
                buf.slots[17] = null;
            }
            if ((ModelData)buf.slots[18] != null) {
                updateChildren((ModelData)buf.slots[18]);
                buf.slots[18] = null;
                break;
            }
            break;
        }
        case 41:
        case 69:
        case 13: {
            // Slot 9 is cleared before disposeItem runs.
            buf.slots[9] = null;
            BrowserCore.disposeItem(buf);
            break;
        }
        case 8: {
            // A tag-8 node with content is removed from the shared Vector and keeps slot 4. One
            // without content only loses slot 4. Both paths zero the state.
            if (BrowserCore.hasContent(buf)) {
                ((Vector)Chooser.root.slots[6]).removeElement(buf);
                buf.state = 0;
                return;
            }
            buf.slots[4] = null;
            buf.state = 0;
            break;
        }
        case 52:
        case 38: {
            BrowserCore.flushPending(buf);
            break;
        }
        case 57: {
            buf.slots[2] = null;
            break;
        }
        case 63: {
            // The first field-9 entries of slot 2 are released and cleared with no null check, so
            // each must be present. After that, any non-null entries among the 42 in slot 10 are
            // released.
            for (int i = 0; i < BrowserCore.getIntField(9, buf); ++i) {
                releaseResources(((ModelData[])buf.slots[2])[i]);
                ((ModelData[])buf.slots[2])[i] = null;
                ((ModelData[])buf.slots[2])[i] = null;
            }
            for (int j = 0; j < 42; ++j) {
                if (((ModelData[])buf.slots[10])[j] != null) {
                    releaseResources(((ModelData[])buf.slots[10])[j]);
                    ((ModelData[])buf.slots[10])[j] = null;
                    ((ModelData[])buf.slots[10])[j] = null;
                }
            }
            buf.slots[5] = null;
            // resetView runs only after slot 5 and all child entries are gone.
            BrowserCore.resetView(buf);
            break;
        }
        case 18: {
            BrowserCore.flushPending(buf);
            // After flushing, processItem runs on the root node.
            BrowserCore.processItem(BrowserCore.getRootNode());
            break;
        }
        case 35: {
            BrowserCore.disposeItem(buf);
            break;
        }
        case 25:
        case 85: {
            BrowserCore.releaseState(buf);
            break;
        }
        case 73: {
            if ((ModelData[])buf.slots[10] != null) {
                // The first readInt(5) entries are cleared. The array is then dropped and field 5
                // is set to 0, so the count matches the empty slot.
                for (int k = 0; k < readInt(5, buf); ++k) {
                    ((ModelData[])buf.slots[10])[k] = null;
                }
            }
            buf.slots[10] = null;
            BrowserCore.setInt(5, 0, buf);
            BrowserCore.flushPending(buf);
            break;
        }
        case 86: {
            BrowserCore.releaseState(buf);
            break;
        }
        case 87: {
            BrowserCore.releaseState(buf);
            // Tag 87 takes down the whole session. It stops the player for the cached state,
            // releases the global state node and its inner subtree, and releases slot 9
            // recursively. It also removes the unit in slot 2, clears the selection's slot 12 and
            // updates slot 10, then runs processItem on the root and asks for garbage collection.
            final ModelData stateNode = (ModelData)BrowserCore.getRootNode().buffer.slots[11];
            BrowserCore.stopPlayer(BrowserCore.getCachedState());
            BrowserCore.releaseResource(stateNode);
            final ModelData inner = (ModelData)stateNode.slots[1];
            if ((ModelData)inner.slots[1] != null) {
                updateChildren((ModelData)inner.slots[1]);
                inner.slots[1] = null;
            }
            if ((ModelData)buf.slots[8] != null) {
                // Slot 8 is dropped without any teardown call.
                buf.slots[8] = null;
            }
            if ((ModelData)buf.slots[9] != null) {
                releaseResources((ModelData)buf.slots[9]);
                buf.slots[9] = null;
            }
            removeFromList((Unit)buf.slots[2]);
            setSlot12((Unit)null, (ModelData)BrowserCore.getRootNode().buffer.slots[6]);
            if ((ModelData)buf.slots[10] != null) {
                updateChildren((ModelData)buf.slots[10]);
                buf.slots[10] = null;
            }
            BrowserCore.processItem(BrowserCore.getRootNode());
            System.gc();
            break;
        }
        default: {
            // Any other tag only flushes pending work.
            BrowserCore.flushPending(buf);
            break;
        }
        }
    }
}
