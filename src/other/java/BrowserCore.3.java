/**
 * Runs one step of a turn-driven state machine: for a node whose tag is 20, the action code picks
 * a case that sets a new stage through setByteThree, changes per-index flag and count arrays held
 * in the node's slots, and refreshes the unit and the slot through Chooser. Many cases call
 * processTurn again with another action code, on the same node, on unit.cell or on the board node.
 * After such a call they often write short field 5, so the order of those two steps matters.
 * Shared state sits in the root node's buffer, in entries 3, 4, 6, 7 and 11. Any other tag takes a
 * short path that turns off two items of the board's parent and sets timing-like int fields.
 */
public final class BrowserCore
{
    /**
     * The switch uses arrow cases, so no case falls into the next one. A code with no case, such
     * as 33, 43, 45 or any value from 57 to 64, does nothing inside the switch, and the final
     * layoutBoard still runs. A break inside a case block leaves the switch, not the method. The
     * one return, in the stage-6 branch of case 42, skips the final layoutBoard as well.
     */
    public static void processTurn(final byte action, final ModelData node)
    {
        if (node.tag == 20)
        {
            // Only cases 29 and 30 use this node. There, child 2 of its slot-0 node is marked not
            // dirty.
            final ModelData headerNode = (ModelData)getRootNode().buffer.entries[3];
            // The unit in slot 12 supplies cell and group for most cases. Cell is the target of
            // the nested processTurn calls, and group holds the pieces and members.
            final Unit unit = (Unit)node.slots[12];
            // Marker has two uses. In case 28 it becomes 1 when the owned total reaches 500. In
            // case 40 it is the index into the slot-6 flags. It starts at 0 on every call.
            byte marker = 0;
            // Only the stage-23 branch of case 42 clears this. It decides whether refreshSlot runs
            // at the end of that case.
            boolean refresh = true;
            // Case 22 sets this when some index other than the current one has a non-zero phase.
            boolean othersActive = false;

            switch (action)
            {
                case 0, 1 ->
                {
                    // Action 0 carries on with the action 1 handling unless the limit check stops it
                    if (action == 0)
                    {
                        // Action 0 sets stage 5 first. If the node is limited, it sets stage 46,
                        // refreshes, and the break leaves the switch, so none of the action-1 work
                        // below runs. When the node is not limited, action 0 carries on exactly
                        // like action 1.
                        setByteThree((byte)5, node);
                        if (Chooser.isLimited(node))
                        {
                            setByteThree((byte)46, node);
                            Chooser.refreshState(unit);
                            Chooser.refreshSlot(node);
                            break;
                        }
                    }
                    // The (byte) cast keeps only the low 8 bits of short field 4. A stored 256
                    // therefore reads as 0 and takes the else branch, which places the pieces.
                    if (node.state == 0 && (byte) Chooser.readShort(4, node) != 0)
                    {
                        setByteThree((byte)3, node);
                        Chooser.refreshState(unit);
                        // With limit 0 this path matches case 2, except that short field 5 is set
                        // to 1 here and to 3 there.
                        if (node.limit == 0)
                        {
                            setByteThree((byte)4, node);
                            updateProgress(unit.cell);
                            // The nested action-0 call on the cell runs first. Short field 5 of
                            // this node is written only after that call returns.
                            if (Chooser.getLinkedNode(node).state == 0)
                            {
                                processTurn((byte)0, unit.cell);
                                Chooser.setShort(5, (short)1, node);
                            }
                        }
                    }
                    else
                    {
                        // Starts the placement path. The pieces live in group.slots[10], an array
                        // read at 42 indexes, and the board is root buffer entry 6.
                        final ModelData group = unit.group;
                        final ModelData boardNode = (ModelData)getRootNode().buffer.entries[6];
                        // An identity order, 0 to 41, is built and then shuffled in place, so the
                        // group's pieces are visited in a random order.
                        final int[] order = new int[42];
                        for (int i = 0; i < 42; i++)
                        {
                            order[i] = i;
                        }
                        // Every position j is swapped with a random index drawn with bounds 0 and
                        // 41. Because the loop only swaps, order stays a permutation of 0 to 41.
                        // For example, j = 3 with swapIndex = 17 exchanges order[3] and order[17].
                        for (int j = 0; j < 42; j++)
                        {
                            final short swapIndex = Chooser.randomShort((short)0, (short)41);
                            if (j != swapIndex)
                            {
                                final int tmp = order[j];
                                order[j] = order[swapIndex];
                                order[swapIndex] = tmp;
                            }
                        }
                        // isFull is checked only between whole passes. A pass over all 42 shuffled
                        // slots always finishes, even if the board fills partway through it.
                        while (!Chooser.isFull(boardNode))
                        {
                            for (int k = 0; k < 42; ++k)
                            {
                                final int slot = order[k];
                                // Empty slots are skipped. Each piece found is counted into the
                                // table, taken off the board count by one, moved to the board's
                                // linked node and followed by a board reset, in that order.
                                if (((ModelData[]) group.slots[10])[slot] != null)
                                {
                                    final ModelData piece = ((ModelData[]) group.slots[10])[slot];
                                    // The target is looked up again for each piece, after the
                                    // resetBoard call made for the piece before it.
                                    final ModelData target = Chooser.getLinkedNode(boardNode);
                                    addToTable((short)1, piece);
                                    Chooser.addCount(-1, boardNode);
                                    moveUnitTo(piece, target);
                                    resetBoard(boardNode);
                                }
                            }
                        }
                        // Once placement ends, the node moves to stage 6 and the per-side
                        // distribution below begins.
                        setByteThree((byte)6, node);
                        // This is the same root buffer entry 6 as boardNode, read once more.
                        final ModelData boardState = (ModelData)getRootNode().buffer.entries[6];
                        // The loop bound is the low byte of short field 6 on the board. Each side
                        // p has a total in slots[30][p] and a remaining counter in slots[28][p].
                        for (int p = 0; p < (byte) Chooser.readShort(6, boardState); ++p)
                        {
                            final int total = ((int[]) boardState.slots[30])[p];
                            final int[] candidates = new int[42];
                            int count = 0;
                            // Candidates gathers the piece indexes that are present and that
                            // isTargetMatch accepts for side p. Count is how many were found.
                            for (int l = 0; l < 42; ++l)
                            {
                                if (((ModelData[]) group.slots[10])[l] != null && isTargetMatch(p, ((ModelData[]) group.slots[10])[l]))
                                {
                                    candidates[count++] = l;
                                }
                            }
                            // The loop runs while side p's counter in slots[28] is positive. Each
                            // pass passes -1 for p to addToCounter. The random index range comes
                            // from total, the slots[30][p] value, not from count. With total = 4,
                            // the draw uses bounds 0 and 3 and picks among candidates[0] to
                            // candidates[3].
                            while (((int[]) boardState.slots[28])[p] > 0)
                            {
                                final int pick = candidates[Chooser.randomShort((short)0, (short)(total - 1))];
                                addToTable((short)1, ((ModelData[]) group.slots[10])[pick]);
                                addToCounter(p, -1, boardState);
                                Chooser.layoutBoard(((ModelData[]) group.slots[10])[pick]);
                            }
                        }
                        // When allZero holds for the board, its short field 1 is set to 0 and
                        // action 42 runs on the board node itself, not on this node.
                        if (Chooser.allZero(boardState))
                        {
                            Chooser.setShort(1, (short)0, boardState);
                            processTurn((byte)42, boardState);
                        }
                        // The root buffer entry 7 is taken out of focus before the stage and row
                        // updates.
                        setFocused(false, (ModelData) getRootNode().buffer.entries[7]);
                        // A table value of 0 moves the node to stage 11.
                        if (getTableValue(node) == 0)
                        {
                            setByteThree((byte)11, node);
                        }
                        Chooser.refreshState(unit);
                        // The check "linked node state is 0" appears in many cases. Here, as
                        // there, it gates updateRow 14 on root buffer entry 11.
                        if (Chooser.getLinkedNode(node).state == 0)
                        {
                            Chooser.updateRow(14, false, (ModelData) getRootNode().buffer.entries[11]);
                        }
                        // The group's limit is set to 1 before its best slot is chosen as the
                        // target, and only then is the group enabled.
                        group.limit = 1;
                        Chooser.chooseTarget(findBestSlot(group), group);
                        Chooser.setEnabled(true, group);
                    }
                    // This runs after both the pending-state branch and the placement branch. It
                    // is skipped only when the limit check above breaks out.
                    Chooser.refreshSlot(node);
                }
                // Case 2 sets stage 4, updates progress on the cell and, when the linked node's
                // state is 0, runs action 0 on the cell. It then sets short field 5 to 3.
                case 2 ->
                {
                    setByteThree((byte)4, node);
                    updateProgress(unit.cell);
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        processTurn((byte)0, unit.cell);
                        Chooser.setShort(5, (short)3, node);
                    }
                }
                // Several cases only set a stage and refresh the unit. Cases 5, 6 and 44 all lead
                // to stage 13.
                case 3 ->
                {
                    setByteThree((byte)7, node);
                    Chooser.refreshState(unit);
                }
                case 4 ->
                {
                    // Case 4 plays the unit's sound before stage 6. Its tail matches case 2, but
                    // short field 5 becomes 1.
                    Chooser.updateSound(unit);
                    setByteThree((byte)6, node);
                    updateProgress(unit.cell);
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        processTurn((byte)0, unit.cell);
                        Chooser.setShort(5, (short)1, node);
                    }
                }
                case 5 ->
                {
                    setByteThree((byte)13, node);
                    Chooser.refreshState(unit);
                }
                case 6 ->
                {
                    setByteThree((byte)13, node);
                    Chooser.refreshState(unit);
                }
                case 7 ->
                {
                    // The current index is the low byte of short field 1, and it is read again for
                    // each array here. slots[9] is a per-index flag, slots[22] a per-index count,
                    // and slots[20] per-index nodes.
                    if (((boolean[]) node.slots[9])[(byte) Chooser.readShort(1, node)])
                    {
                        // A count of 5 or more keeps the flag set. If the index's node has state
                        // 0, the stage becomes 9. Otherwise resolveChoice(true) runs and the stage
                        // becomes 10.
                        if (((int[]) node.slots[22])[(byte) Chooser.readShort(1, node)] >= 5)
                        {
                            if (((ModelData[]) node.slots[20])[(byte) Chooser.readShort(1, node)].state == 0)
                            {
                                setByteThree((byte)9, node);
                                Chooser.refreshState(unit);
                            }
                            else
                            {
                                resolveChoice(true, node);
                                setByteThree((byte)10, node);
                            }
                        }
                        else
                        {
                            ((boolean[]) node.slots[9])[(byte) Chooser.readShort(1, node)] = false;
                            setByteThree((byte)12, node);
                            if (Chooser.getLinkedNode(node).state == 0)
                            {
                                Chooser.updateRow(14, false, (ModelData) getRootNode().buffer.entries[11]);
                            }
                        }
                    }
                    else
                    {
                        setByteThree((byte)12, node);
                        if (Chooser.getLinkedNode(node).state == 0)
                        {
                            Chooser.updateRow(14, false, (ModelData) getRootNode().buffer.entries[11]);
                        }
                    }
                }
                case 8 ->
                {
                    // Stage 12 is set first. The side comes from the board's one field, and the
                    // amount added to that side is worked out below.
                    setByteThree((byte)12, node);
                    final ModelData boardNode = (ModelData) getRootNode().buffer.entries[6];
                    final byte side = getOneField(boardNode);
                    final ModelData group = unit.group;
                    int bonus = 0;
                    // Members are read from group.slots[2], up to int field 9 of the group. Each
                    // member matching the side has the side recorded in board slots[24], at the
                    // member's int 0, and adds that index's weight.
                    for (int m = 0; m < getIntField(9, group); ++m)
                    {
                        final ModelData member = ((ModelData[]) group.slots[2])[m];
                        if (matchesSlot(side, member))
                        {
                            final ModelData boardEntry = (ModelData) getRootNode().buffer.entries[6];
                            ((int[]) boardEntry.slots[24])[Chooser.readInt(0, member)] = side;
                            // The weight table has six entries, so the int 0 of a matching member
                            // must lie between 0 and 5. For example, members with int 0 equal to 0
                            // and 3 give a bonus of 3 + 5 = 8.
                            final int[] weights = {3, 7, 2, 5, 5, 2};
                            bonus += weights[Chooser.readInt(0, member)];
                        }
                    }
                    // Integer division by 3 is floored at 3. A board total of 14 gives 4, and a
                    // total of 7 gives 2, which is raised to 3. With 14 and a bonus of 8, the
                    // amount is 12.
                    int base = ((int[]) ((ModelData) getRootNode().buffer.entries[6]).slots[30])[side] / 3;
                    if (base < 3)
                    {
                        base = 3;
                    }
                    int amount = base + bonus;
                    if (amount < 3)
                    {
                        amount = 3;
                    }
                    addToCounter(side, amount, boardNode);
                    updateProgress(unit.cell);
                    // Int field 22 goes up by one only when the current index is 0.
                    if ((byte) Chooser.readShort(1, node) == 0)
                    {
                        Chooser.setInt(22, getIntField(22, node) + 1, node);
                    }
                    // If the current index's node has state 0, the flag picks stage 9, or else a
                    // true resolveChoice(false) picks stage 8. If that node's state is non-zero,
                    // only a set flag leads to resolveChoice(true) and stage 10.
                    if (((ModelData[]) node.slots[20])[(byte) Chooser.readShort(1, node)].state == 0)
                    {
                        if (Chooser.isReady(node))
                        {
                            Chooser.updateRow(14, false, (ModelData) getRootNode().buffer.entries[11]);
                        }
                        if (((boolean[]) node.slots[9])[(byte) Chooser.readShort(1, node)])
                        {
                            setByteThree((byte)9, node);
                            Chooser.refreshState(unit);
                        }
                        else if (resolveChoice(false, node))
                        {
                            setByteThree((byte)8, node);
                            Chooser.refreshState(unit);
                        }
                        Chooser.refreshSlot(node);
                    }
                    else if (((boolean[]) node.slots[9])[(byte) Chooser.readShort(1, node)])
                    {
                        resolveChoice(true, node);
                        setByteThree((byte)10, node);
                        Chooser.refreshState(unit);
                    }
                    // Whatever branch ran above, case 8 ends by running action 0 on the cell and
                    // then setting short field 5 to 3.
                    processTurn((byte)0, unit.cell);
                    Chooser.setShort(5, (short)3, node);
                }
                case 9 ->
                {
                    setByteThree((byte)12, node);
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        Chooser.updateRow(14, false, (ModelData) getRootNode().buffer.entries[11]);
                    }
                }
                // Cases 10 through 20 mostly map an action to a fixed stage and then refresh. Case
                // 16 also zeroes int field 5, and may start action 0 on the cell.
                case 10 ->
                {
                    setByteThree((byte)40, node);
                    Chooser.refreshSlot(node);
                    Chooser.refreshState(unit);
                }
                case 11 ->
                {
                    setByteThree((byte)16, node);
                    Chooser.refreshState(unit);
                }
                case 12 ->
                {
                    setByteThree((byte)17, node);
                    Chooser.refreshState(unit);
                }
                case 13 ->
                {
                    setByteThree((byte)18, node);
                    Chooser.refreshState(unit);
                }
                case 14 ->
                {
                    setByteThree((byte)23, node);
                    Chooser.refreshState(unit);
                }
                case 15 ->
                {
                    setByteThree((byte)20, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 16 ->
                {
                    setByteThree((byte)21, node);
                    Chooser.setInt(5, 0, node);
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        processTurn((byte)0, unit.cell);
                        Chooser.setShort(5, (short)1, node);
                    }
                }
                case 17 ->
                {
                    setByteThree((byte)27, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 18 ->
                {
                    setByteThree((byte)28, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 19 ->
                {
                    setByteThree((byte)29, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 20 ->
                {
                    setByteThree((byte)25, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 21 ->
                {
                    ((int[]) node.slots[32])[getIntField(2, node)] = ((int[]) node.slots[32])[getIntField(2, node)] - getIntField(23, node);
                    ((int[]) node.slots[32])[getIntField(8, node)] = ((int[]) node.slots[32])[getIntField(8, node)] + getIntField(23, node);
                    // The cell comes from the unit found by Chooser.getUnit, not from the slot-12
                    // unit. The page shown is the entry returned by sizeOfEntry for the group.
                    final ModelData cellNode = Chooser.getUnit(node).cell;
                    final ModelData entry = Chooser.sizeOfEntry(unit.group);
                    goToPage(entry, cellNode);
                    // A low byte of 0 in short field 2 takes int field 12 from the slots[31] value
                    // at int2. Any other value takes it from int8.
                    if ((byte) Chooser.readShort(2, node) == 0)
                    {
                        Chooser.setInt(12, ((int[]) node.slots[31])[getIntField(2, node)], node);
                    }
                    else
                    {
                        Chooser.setInt(12, ((int[]) node.slots[31])[getIntField(8, node)], node);
                    }
                    Chooser.setInt(14, getIntField(8, node), node);
                    processTurn((byte)1, unit.cell);
                    Chooser.setShort(5, (short)2, node);
                    Chooser.swapSlots(unit.group);
                    // Int field 23 is cleared after the transfer and after action 1 on the cell. A
                    // later transfer in case 21 or 26 therefore moves nothing unless the field is
                    // set again.
                    Chooser.setInt(23, 0, node);
                    // An int field 20 of -1 means no index is stored there. That path goes to
                    // stage 21 and resets the unit's root instead of clearing slots.
                    if (getIntField(20, node) != -1)
                    {
                        clearSlots(node);
                        setByteThree((byte)30, node);
                        Chooser.refreshState(unit);
                    }
                    else
                    {
                        setByteThree((byte)21, node);
                        Chooser.setInt(5, 0, node);
                        resetNodeRoot(unit);
                    }
                    Chooser.refreshSlot(node);
                }
                case 22 ->
                {
                    // Int field 20 is used as an index into slots[20], so a value of -1 would fail
                    // here. Only a node with a non-zero state moves on to the others check.
                    if (((ModelData[]) node.slots[20])[getIntField(20, node)].state == 0)
                    {
                        setByteThree((byte)40, node);
                        Chooser.refreshState(unit);
                    }
                    else
                    {
                        // othersActive becomes true if any index other than the current one, below
                        // the low byte of short field 6, has a node with a non-zero phase.
                        for (int p = 0; p < (byte) Chooser.readShort(6, node); ++p)
                        {
                            if (p != (byte) Chooser.readShort(1, node) && ((ModelData[]) node.slots[20])[p].phase != 0)
                            {
                                othersActive = true;
                            }
                        }
                        if (othersActive)
                        {
                            // The side is 0 unless the low byte of short field 4 is 2, in which
                            // case it is the current index. Cases 23 and 40 use the same rule.
                            byte side = 0;
                            if ((byte) Chooser.readShort(4, node) == 2)
                            {
                                side = (byte) Chooser.readShort(1, node);
                            }
                            if (!((boolean[]) node.slots[6])[side])
                            {
                                setByteThree((byte)54, node);
                                Chooser.refreshState(unit);
                                Chooser.refreshSlot(node);
                            }
                            else
                            {
                                // Int field 20 is set to -1 before a count of 5 or more at the
                                // current index sets its slots[9] flag and stage 9.
                                Chooser.setInt(20, -1, node);
                                final byte current = (byte) Chooser.readShort(1, node);
                                if (((int[]) node.slots[22])[current] >= 5)
                                {
                                    ((boolean[]) node.slots[9])[(byte) Chooser.readShort(1, node)] = true;
                                    setByteThree((byte)9, node);
                                    Chooser.refreshState(unit);
                                }
                                else
                                {
                                    setByteThree((byte)21, node);
                                    Chooser.setInt(5, 0, node);
                                    resetNodeRoot(unit);
                                }
                            }
                        }
                        else
                        {
                            setByteThree((byte)40, node);
                            Chooser.refreshState(unit);
                        }
                    }
                }
                case 23 ->
                {
                    // In both branches for a linked state of 0, control goes on to action 1 on the
                    // cell below, whether slots[5] at the current index is set or not.
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        if (!((boolean[]) node.slots[5])[(byte) Chooser.readShort(1, node)])
                        {
                            setByteThree((byte)53, node);
                            Chooser.setInt(5, 0, node);
                            resetNodeRoot(unit);
                            Chooser.layoutScene(unit.cell);
                            Chooser.refreshSlot(node);
                        }
                        else
                        {
                            setByteThree((byte)21, node);
                            Chooser.setInt(5, 0, node);
                            resetNodeRoot(unit);
                            Chooser.refreshSlot(node);
                        }
                    }
                    else
                    {
                        byte side = 0;
                        if ((byte) Chooser.readShort(4, node) == 2)
                        {
                            side = (byte) Chooser.readShort(1, node);
                        }
                        // With the linked node active and the side's slots[5] flag clear, this
                        // break skips the action-1 call and the short-5 write that end this case.
                        if (!((boolean[]) node.slots[5])[side])
                        {
                            setByteThree((byte)53, node);
                            Chooser.layoutScene(unit.cell);
                            Chooser.refreshSlot(node);
                            break;
                        }
                        else
                        {
                            // Action 50 runs first. Then the group's slots are cleared and the
                            // node's cursor is set to -1, the same order used in case 39.
                            processTurn((byte)50, node);
                            Chooser.clearSlots(unit.group);
                            Chooser.setCursor(-1, node);
                        }
                    }
                    processTurn((byte)1, unit.cell);
                    Chooser.setShort(5, (short)2, node);
                }
                case 24 ->
                {
                    setByteThree((byte)36, node);
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        processTurn((byte)0, unit.cell);
                        Chooser.setShort(5, (short)1, node);
                    }
                }
                case 25 ->
                {
                    setByteThree((byte)35, node);
                    Chooser.layoutScene(unit.cell);
                }
                case 26 ->
                {
                    ((int[]) node.slots[32])[getIntField(2, node)] = ((int[]) node.slots[32])[getIntField(2, node)] - getIntField(23, node);
                    ((int[]) node.slots[32])[getIntField(8, node)] = ((int[]) node.slots[32])[getIntField(8, node)] + getIntField(23, node);
                    Chooser.swapSlots(unit.group);
                    Chooser.setInt(23, 0, node);
                    setByteThree((byte)36, node);
                    processTurn((byte)42, node);
                }
                case 27 ->
                {
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        // A slots[10] value of 1 at the current index, seen while the linked
                        // node's state is 0, stops at stage 50. Every other case goes on to action
                        // 28.
                        if (((byte[]) node.slots[10])[(byte) Chooser.readShort(1, node)] == 1)
                        {
                            setByteThree((byte)50, node);
                            Chooser.refreshState(unit);
                        }
                        else
                        {
                            processTurn((byte)28, node);
                        }
                    }
                    else
                    {
                        processTurn((byte)28, node);
                    }
                }
                case 28 ->
                {
                    setByteThree((byte)11, node);
                    // When the current index's node has state 0, its slots[4] flag is set and a
                    // slots[10] value of 1 is raised to 2. Values 0 and 2 are left as they are.
                    if (((ModelData[]) node.slots[20])[(byte) Chooser.readShort(1, node)].state == 0)
                    {
                        ((boolean[]) node.slots[4])[(byte) Chooser.readShort(1, node)] = true;
                        if (((byte[]) node.slots[10])[(byte) Chooser.readShort(1, node)] == 1)
                        {
                            ((byte[]) node.slots[10])[(byte) Chooser.readShort(1, node)] = 2;
                        }
                    }
                    resetBoard(node);
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        // Sums slots[32] over the 42 entries whose slots[31] owner equals the
                        // current index. With owned values 200, 150 and 160, the total is 510.
                        // That is at least 500, so marker becomes 1 and int field 20 takes the
                        // first other index with a non-zero phase.
                        int total = 0;
                        for (int m = 0; m < 42; ++m)
                        {
                            if (((int[]) node.slots[31])[m] == (byte) Chooser.readShort(1, node))
                            {
                                total += ((int[]) node.slots[32])[m];
                            }
                        }
                        if (total >= 500)
                        {
                            marker = 1;
                            for (int p = 0; p < (byte) Chooser.readShort(6, node); ++p)
                            {
                                if (p != (byte) Chooser.readShort(1, node) && ((ModelData[]) node.slots[20])[p].phase != 0)
                                {
                                    Chooser.setInt(20, p, node);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        setByteThree((byte)11, node);
                        Chooser.updateRow(14, false, (ModelData) getRootNode().buffer.entries[11]);
                    }
                    if (marker != 0)
                    {
                        setByteThree((byte)14, node);
                        Chooser.refreshSlot(node);
                    }
                    Chooser.refreshState(unit);
                    // Action 8 follows only when the node is ready and the 500 threshold was not
                    // reached.
                    if (Chooser.isReady(node) && marker == 0)
                    {
                        processTurn((byte)8, node);
                    }
                }
                case 29 ->
                {
                    // Int field 20 indexes slots[27]. A negative value there stops at stage 41,
                    // unless the low byte of short field 4 is 2.
                    if (((int[]) node.slots[27])[getIntField(20, node)] < 0 && (byte) Chooser.readShort(4, node) != 2)
                    {
                        setByteThree((byte)41, node);
                        Chooser.refreshState(unit);
                    }
                    else
                    {
                        // handleAction receives -100 and root buffer entry 4. The header child is
                        // marked not dirty only when the low byte of short field 4 is neither 0
                        // nor 2.
                        handleAction(-100, (ModelData) getRootNode().buffer.entries[4]);
                        if ((byte) Chooser.readShort(4, node) != 0 && (byte) Chooser.readShort(4, node) != 2)
                        {
                            Chooser.updateDirty(false, getChildAt(2, (ModelData) headerNode.slots[0]));
                        }
                    }
                }
                case 30 ->
                {
                    // Case 30 does the same as the else branch of case 29, with no slots[27]
                    // check.
                    handleAction(-100, (ModelData) getRootNode().buffer.entries[4]);
                    if ((byte) Chooser.readShort(4, node) != 0 && (byte) Chooser.readShort(4, node) != 2)
                    {
                        Chooser.updateDirty(false, getChildAt(2, (ModelData) headerNode.slots[0]));
                    }
                }
                case 31 ->
                {
                    setByteThree((byte)11, node);
                    Chooser.refreshState(unit);
                }
                case 32 ->
                {
                    // A non-zero limit keeps the node at stage 5. With limit 0 the steps match
                    // case 4.
                    if (node.limit != 0)
                    {
                        setByteThree((byte)5, node);
                        Chooser.refreshSlot(node);
                        Chooser.refreshState(unit);
                    }
                    else
                    {
                        Chooser.updateSound(unit);
                        setByteThree((byte)6, node);
                        updateProgress(unit.cell);
                        if (Chooser.getLinkedNode(node).state == 0)
                        {
                            processTurn((byte)0, unit.cell);
                            Chooser.setShort(5, (short)1, node);
                        }
                    }
                }
                case 34 ->
                {
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        ((boolean[]) node.slots[2])[(byte) Chooser.readShort(1, node)] = true;
                    }
                    processTurn((byte)8, node);
                    Chooser.refreshSlot(node);
                }
                case 35 ->
                {
                    setByteThree((byte)49, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 36 ->
                {
                    setByteThree((byte)33, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 37 ->
                {
                    setByteThree((byte)51, node);
                    Chooser.refreshState(unit);
                }
                case 38 ->
                {
                    setByteThree((byte)52, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 39 ->
                {
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        ((boolean[]) node.slots[5])[(byte) Chooser.readShort(1, node)] = true;
                        setByteThree((byte)21, node);
                        Chooser.refreshSlot(node);
                    }
                    else
                    {
                        processTurn((byte)50, node);
                        Chooser.clearSlots(unit.group);
                        Chooser.setCursor(-1, node);
                    }
                }
                case 40 ->
                {
                    // The side rule from case 22 picks the same index here. When case 22 then runs
                    // with an active node and other active indexes, its slots[6] check finds the
                    // flag just set.
                    if ((byte) Chooser.readShort(4, node) == 2)
                    {
                        marker = (byte) Chooser.readShort(1, node);
                    }
                    ((boolean[]) node.slots[6])[marker] = true;
                    processTurn((byte)22, node);
                }
                case 41 ->
                {
                    if (Chooser.getLinkedNode(node).state == 0)
                    {
                        ((boolean[]) node.slots[7])[(byte) Chooser.readShort(1, node)] = true;
                    }
                    processTurn((byte)21, node);
                }
                case 42 ->
                {
                    // Each branch re-reads the low byte of short field 3. Values 4, 6, 12, 21, 36,
                    // 23 and 24 have handling. Any other value only reaches the refreshes at the
                    // end of the case.
                    if ((byte) Chooser.readShort(3, node) == 4)
                    {
                        if (node.limit != 0)
                        {
                            setByteThree((byte)5, node);
                        }
                        else
                        {
                            Chooser.updateSound(unit);
                            setByteThree((byte)6, node);
                            updateProgress(unit.cell);
                            if (Chooser.getLinkedNode(node).state == 0)
                            {
                                processTurn((byte)0, unit.cell);
                                Chooser.setShort(5, (short)1, node);
                            }
                        }
                    }
                    else if ((byte) Chooser.readShort(3, node) == 6)
                    {
                        // Unless allZero holds, this return leaves the method at once. It skips
                        // the refreshSlot and refreshState calls at the end of this case and the
                        // final layoutBoard.
                        if (!Chooser.allZero(node))
                        {
                            return;
                        }
                        if (Chooser.isReady(node))
                        {
                            processTurn((byte)8, node);
                        }
                        else
                        {
                            setByteThree((byte)11, node);
                        }
                    }
                    else if ((byte) Chooser.readShort(3, node) == 12)
                    {
                        setByteThree((byte)19, node);
                        if (Chooser.isReady(node))
                        {
                            setByteThree((byte)21, node);
                            Chooser.setInt(5, 0, node);
                            if (Chooser.getLinkedNode(node).state == 0)
                            {
                                processTurn((byte)0, unit.cell);
                                Chooser.setShort(5, (short)1, node);
                            }
                        }
                    }
                    else if ((byte) Chooser.readShort(3, node) == 21)
                    {
                        if (Chooser.getLinkedNode(node).state == 0)
                        {
                            // The slots[3] flag lets stage 15 happen once per index. The first
                            // visit sets stage 15 and marks the flag, and later visits, or an
                            // active linked node, give stage 23.
                            if (!((boolean[]) node.slots[3])[(byte) Chooser.readShort(1, node)])
                            {
                                setByteThree((byte)15, node);
                                Chooser.refreshState(unit);
                                ((boolean[]) node.slots[3])[(byte) Chooser.readShort(1, node)] = true;
                            }
                            else
                            {
                                setByteThree((byte)23, node);
                            }
                        }
                        else
                        {
                            setByteThree((byte)23, node);
                        }
                    }
                    else if ((byte) Chooser.readShort(3, node) == 36)
                    {
                        if (node.phase != 0)
                        {
                            // While the linked node's state is 0, a slots[10] value of 0 at the
                            // current index is raised to 1. Case 28 may later raise 1 to 2.
                            if (Chooser.getLinkedNode(node).state == 0 && ((byte[]) node.slots[10])[(byte) Chooser.readShort(1, node)] == 0)
                            {
                                ((byte[]) node.slots[10])[(byte) Chooser.readShort(1, node)] = 1;
                            }
                            boolean advance = false;
                            // Int field 4 is the position in the step table, slots[36]. The stage
                            // advances at 44 or more. At exactly 43 it does not. Below 43 it
                            // advances when the next step entry is 0, for example int4 = 10 with
                            // steps[11] = 0.
                            if (getIntField(4, node) >= 44)
                            {
                                advance = true;
                            }
                            else if (getIntField(4, node) != 43)
                            {
                                if (((short[]) node.slots[36])[getIntField(4, node) + 1] == 0)
                                {
                                    advance = true;
                                }
                            }
                            if (advance)
                            {
                                advanceStage(node);
                            }
                            // The step table and int field 4 are read after advanceStage, so any
                            // change it makes to them applies here. The step at that position goes
                            // into short field 7 and is applied, and int field 4 moves up by one.
                            final short[] steps = (short[]) node.slots[36];
                            final int stepIndex = getIntField(4, node);
                            Chooser.setInt(4, stepIndex + 1, node);
                            Chooser.setShort(7, steps[stepIndex], node);
                            applyStepValue(Chooser.readShort(7, node), node);
                            setStageFlag(false, node);
                            setByteThree((byte)38, node);
                        }
                        else
                        {
                            setByteThree((byte)11, node);
                            if (((ModelData[]) node.slots[20])[(byte) Chooser.readShort(1, node)].state == 0)
                            {
                                ((boolean[]) node.slots[4])[(byte) Chooser.readShort(1, node)] = true;
                            }
                            resetBoard(node);
                            if (Chooser.getLinkedNode(node).state != 0)
                            {
                                setByteThree((byte)11, node);
                                Chooser.updateRow(14, false, (ModelData) getRootNode().buffer.entries[11]);
                            }
                            if (Chooser.isReady(node))
                            {
                                Chooser.refreshState(unit);
                                processTurn((byte)8, node);
                            }
                        }
                    }
                    else if ((byte) Chooser.readShort(3, node) == 23)
                    {
                        // On the stage-23 branch, refresh is turned off only when the current
                        // index's node has a non-zero state and the slots[32] value at int2 or at
                        // int8 is at most 0.
                        if (((ModelData[]) node.slots[20])[(byte) Chooser.readShort(1, node)].state != 0 && (((int[]) node.slots[32])[getIntField(2, node)] <= 0 || ((int[]) node.slots[32])[getIntField(8, node)] <= 0))
                        {
                            refresh = false;
                        }
                    }
                    else if ((byte) Chooser.readShort(3, node) == 24)
                    {
                        setByteThree((byte)23, node);
                    }
                    if (refresh)
                    {
                        Chooser.refreshSlot(node);
                    }
                    Chooser.refreshState(unit);
                }
                case 44 ->
                {
                    setByteThree((byte)13, node);
                    Chooser.refreshState(unit);
                }
                case 46 ->
                {
                    setByteThree((byte)10, node);
                    Chooser.refreshState(unit);
                    // Unlike the other cases, this one updates row 5 of root buffer entry 11, not
                    // row 14.
                    if (((ModelData[]) node.slots[20])[(byte) Chooser.readShort(1, node)].state == 0)
                    {
                        Chooser.updateRow(5, false, (ModelData) getRootNode().buffer.entries[11]);
                    }
                }
                case 47 -> Chooser.updateSound(unit);
                case 48 ->
                {
                    // refreshSlot comes before the stage-24 change, and only when the current
                    // index's node has state 0.
                    if (((ModelData[]) node.slots[20])[(byte) Chooser.readShort(1, node)].state == 0)
                    {
                        Chooser.refreshSlot(node);
                    }
                    setByteThree((byte)24, node);
                    Chooser.refreshState(unit);
                }
                case 49 ->
                {
                    if (((ModelData[]) node.slots[20])[(byte) Chooser.readShort(1, node)].state == 0 && !((boolean[]) node.slots[7])[(byte) Chooser.readShort(1, node)])
                    {
                        setByteThree((byte)26, node);
                        Chooser.refreshState(unit);
                        Chooser.refreshSlot(node);
                    }
                    else
                    {
                        setByteThree((byte)25, node);
                        Chooser.refreshState(unit);
                        Chooser.refreshSlot(node);
                    }
                }
                case 50 ->
                {
                    // A set int field 20 clears the node's slots. The node there with state 0
                    // gives stage 40. Any other state gives stage 30 and a reset of the unit's
                    // root.
                    if (getIntField(20, node) != -1)
                    {
                        clearSlots(node);
                        if (((ModelData[]) node.slots[20])[getIntField(20, node)].state == 0)
                        {
                            setByteThree((byte)40, node);
                            Chooser.refreshSlot(node);
                        }
                        else
                        {
                            setByteThree((byte)30, node);
                            resetNodeRoot(unit);
                            Chooser.refreshSlot(node);
                        }
                        Chooser.refreshState(unit);
                    }
                    // The check reads the low byte of short field 3 as it stands after the block
                    // above. A low byte of 0 in short field 2 fills int fields 12, 13 and 14 from
                    // int2, then int8. A low byte of 1 or 2 uses the reverse order, and any other
                    // value sets all three to -1 and skips action 1.
                    if ((byte) Chooser.readShort(3, node) != 30 && (byte) Chooser.readShort(3, node) != 40)
                    {
                        setByteThree((byte)21, node);
                        Chooser.setInt(5, 0, node);
                        if ((byte) Chooser.readShort(2, node) == 0)
                        {
                            Chooser.setInt(12, ((int[]) node.slots[31])[getIntField(2, node)], node);
                            Chooser.setInt(13, ((int[]) node.slots[31])[getIntField(8, node)], node);
                            Chooser.setInt(14, getIntField(8, node), node);
                            processTurn((byte)1, unit.cell);
                            Chooser.setShort(5, (short)2, node);
                        }
                        else if ((byte) Chooser.readShort(2, node) != 1 && (byte) Chooser.readShort(2, node) != 2)
                        {
                            Chooser.setInt(12, -1, node);
                            Chooser.setInt(13, -1, node);
                            Chooser.setInt(14, -1, node);
                        }
                        else
                        {
                            // For example, with int2 = 3 and int8 = 7, int field 12 takes
                            // slots[31][7] and int field 13 takes slots[31][3].
                            Chooser.setInt(12, ((int[]) node.slots[31])[getIntField(8, node)], node);
                            Chooser.setInt(13, ((int[]) node.slots[31])[getIntField(2, node)], node);
                            Chooser.setInt(14, getIntField(8, node), node);
                            processTurn((byte)1, unit.cell);
                            Chooser.setShort(5, (short)2, node);
                        }
                        resetNodeRoot(unit);
                        if (((ModelData[]) node.slots[20])[(byte) Chooser.readShort(1, node)].state == 0)
                        {
                            Chooser.refreshSlot(node);
                        }
                    }
                }
                case 51 ->
                {
                    setByteThree((byte)37, node);
                    Chooser.refreshState(unit);
                }
                case 52 ->
                {
                    // A ready node goes to stage 36 and may start action 0 on the cell. If it is
                    // not ready, the linked node's state picks stage 48 for 0 and stage 33 for
                    // anything else.
                    if (Chooser.isReady(node))
                    {
                        setByteThree((byte)36, node);
                        if (Chooser.getLinkedNode(node).state == 0)
                        {
                            processTurn((byte)0, unit.cell);
                            Chooser.setShort(5, (short)1, node);
                        }
                    }
                    else if (Chooser.getLinkedNode(node).state == 0)
                    {
                        setByteThree((byte)48, node);
                    }
                    else
                    {
                        setByteThree((byte)33, node);
                    }
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 53 ->
                {
                    setByteThree((byte)3, node);
                    Chooser.refreshState(unit);
                }
                case 54 ->
                {
                    setByteThree((byte)31, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
                case 55 ->
                {
                    setByteThree((byte)46, node);
                    Chooser.refreshState(unit);
                }
                case 56 ->
                {
                    // The sound, stage 47 and progress update happen only when the linked node's
                    // state is 0 and case 34 has not set slots[2] for the current index.
                    if (Chooser.getLinkedNode(node).state == 0 && !((boolean[]) node.slots[2])[(byte) Chooser.readShort(1, node)])
                    {
                        Chooser.updateSound(unit);
                        setByteThree((byte)47, node);
                        updateProgress(unit.cell);
                        Chooser.refreshState(unit);
                        Chooser.refreshSlot(node);
                    }
                    else
                    {
                        setByteThree((byte)12, node);
                        Chooser.refreshSlot(node);
                    }
                }
                case 65 ->
                {
                    setByteThree((byte)22, node);
                    Chooser.refreshState(unit);
                    Chooser.refreshSlot(node);
                }
            }
            // Runs after every case except the early return in case 42, including cases left
            // through a break.
            Chooser.layoutBoard(unit.cell);
        }
        else
        {
            // Nodes with any other tag always turn off items 170 and 171 of the board's parent.
            // Only actions 0 to 5 change the node's fields as well.
            final ModelData boardNode = (ModelData)getRootNode().buffer.entries[6];
            final ModelData parentNode = Chooser.getParentNext(boardNode);
            Chooser.setActive2(false, (Unit) Chooser.getItem(171, parentNode));
            Chooser.setActive2(false, (Unit) Chooser.getItem(170, parentNode));
            if (action == 0)
            {
                // Action 0 sets int field 2 to 2000, int field 13 to 250 and int field 1 to 3, and
                // drops slot 2. The (Packet) cast in the check throws ClassCastException if slot 2
                // holds some other non-null type.
                Chooser.setInt(2, 2000, node);
                Chooser.setInt(13, 250, node);
                Chooser.setInt(1, 3, node);
                if ((Packet) node.slots[2] != null)
                {
                    node.slots[2] = null;
                }
            }
            else if (action == 1)
            {
                Chooser.setInt(2, 6000, node);
                // Action 1 sets int field 2 to 6000, but drops slot 2 only when the board's linked
                // node has state 0.
                if (Chooser.getLinkedNode(boardNode).state == 0 && (Packet) node.slots[2] != null)
                {
                    node.slots[2] = null;
                }
            }
            else if (action == 2 || action == 3 || action == 4 || action == 5)
            {
                // Actions 2 to 5 all set int field 2 to 15000. Of these, only action 3 drops slot
                // 2.
                if (action == 3 && (Packet) node.slots[2] != null)
                {
                    node.slots[2] = null;
                }
                Chooser.setInt(2, 15000, node);
            }
        }
    }
}
