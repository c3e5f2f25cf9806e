/*
 * Runs one step for a SceneData record, chosen by its flags value. Most steps fill or refresh the
 * record's display objects: slots[9] is cast to the GameObject being laid out, slots[5] is the
 * record that popObject reads numbered entries from, and slots[6] and slots[7] are the records
 * that receive keys and text. Several steps set phase to 1 and call prepareState first. They then
 * read shared records from the root node's store (slots 3, 6, 11 and 12) to decide what each child
 * shows through layoutColumns. Step 32 fills the record's slots with freshly built sub-records.
 */
import javax.microedition.lcdui.Image;

public final class BattleAnimator
{
    public static byte[] buffer;
    public static byte[] secondaryBuffer;
    public static risk primaryRisk;
    public static byte[] scratchBytes;
    public static short storedShort;
    public static risk secondaryRisk;
    /**
     * Shared scene record; step 55 writes the current time into its int slot 0 instead of into the
     * record being executed.
     */
    public static SceneData currentState;
    public static Image image;
    public static GameObject activeObject;
    public static int counter;
    public static short[] shortTable;
    public static int[] intTable;
    public static Controller controller;
    public static Object sharedObject;

    /**
     * Switches on state.flags, and every case returns on its own, so exactly one branch runs per
     * call. Any flags value without a case of its own goes to the default branch.
     */
    public static void execute(final SceneData state) {
        switch (state.flags) {
        default: {
            prepareState(state);
            ActorLifecycle.setGroup((GameObject)state.slots[9], 0);
            // Int slot 7 receives the position that indexOfValue finds for getShortValue() in this
            // record; the key chosen next depends on getIndex(state).
            ActorLifecycle.setIntSlot(7, ActorLifecycle.indexOfValue((int)getShortValue(), state), state);
            // An index of 15 sends key -93 to the slots[6] record. Any other index sends -92.
            if (ActorLifecycle.getIndex(state) == 15) {
                setKey(-93, (SceneData)state.slots[6]);
                return;
            }
            setKey(-92, (SceneData)state.slots[6]);
            return;
        }
        case 32: {
            state.slots[10] = new SceneData(97);
            state.slots[11] = new SceneData(22);
            state.slots[15] = new SceneData(47);
            state.slots[17] = new SceneData(78);
            state.slots[5] = new SceneData(45);
            state.slots[7] = new SceneData(39);
            state.slots[3] = new SceneData(48);
            state.slots[0] = new SceneData(90);
            state.slots[6] = new SceneData(42);
            state.slots[8] = new SceneData(46);
            state.slots[18] = new SceneData(20);
            state.slots[16] = new SceneData(95);
            state.slots[14] = new SceneData(58);
            state.slots[13] = new SceneData(4);
            state.slots[4] = new SceneData(84);
            ((SceneData)state.slots[4]).slots[1] = (SceneData)state.slots[14];
            ((SceneData)state.slots[4]).slots[0] = (SceneData)state.slots[13];
            // A 15-entry table that the nine records below fill.
            final SceneData[] array3 = new SceneData[15];
            state.slots[2] = array3;
            state.slots[1] = new SceneData(85);
            final int[] array4 = { 15, 14, 15, 16 };
            final SceneData state3 = new SceneData(11);
            initIntArray(0, array4, 4, 2, state3);
            // Each record is stored at the position that getIndex reports for it, not in creation
            // order. Two records that report the same index would overwrite each other, and
            // positions nobody reports stay null.
            array3[ActorLifecycle.getIndex(state3)] = state3;
            final int[] array5 = { 15, 14, 16, 7 };
            final SceneData state4 = new SceneData(82);
            initIntArray(8, array5, 4, 3, state4);
            array3[ActorLifecycle.getIndex(state4)] = state4;
            final int[] array6 = { 15, 14, 16, 8 };
            final SceneData state5 = new SceneData(26);
            initIntArray(7, array6, 4, 0, state5);
            array3[ActorLifecycle.getIndex(state5)] = state5;
            final int[] array7 = { 15, 14, 16, 16 };
            final SceneData state6 = new SceneData(63);
            initIntArray(9, array7, 4, 0, state6);
            array3[ActorLifecycle.getIndex(state6)] = state6;
            final int[] array8 = { 15, 14, 15, 11 };
            final SceneData state7 = new SceneData(100);
            initIntArray(10, array8, 4, 1, state7);
            array3[ActorLifecycle.getIndex(state7)] = state7;
            final int[] array9 = { 15, 14, 15, 12 };
            final SceneData state8 = new SceneData(100);
            initIntArray(11, array9, 4, 1, state8);
            array3[ActorLifecycle.getIndex(state8)] = state8;
            final int[] array10 = { 15, 14, 15, 13 };
            final SceneData state9 = new SceneData(100);
            initIntArray(12, array10, 4, 1, state9);
            array3[ActorLifecycle.getIndex(state9)] = state9;
            final int[] array11 = { 15, 14, 15, 14 };
            final SceneData state10 = new SceneData(100);
            initIntArray(13, array11, 4, 1, state10);
            array3[ActorLifecycle.getIndex(state10)] = state10;
            final int[] array12 = { 15, 14, 16, 9 };
            final SceneData state11 = new SceneData(100);
            initIntArray(14, array12, 4, 0, state11);
            array3[ActorLifecycle.getIndex(state11)] = state11;
            final SceneData state12 = new SceneData(55);
            state.slots[9] = state12;
            state.slots[12] = new SceneData(101);
            return;
        }
        case 93: {
            // A null slots[3] leaves the parent of slots[2] unchanged; step 80 does the same
            // reparenting without the observer registration below.
            if ((GameObject)state.slots[3] != null) {
                ActorLifecycle.setParent((GameObject)state.slots[2], (GameObject)state.slots[3]);
            }
            addObserver((GameObject)state.slots[2], ActorLifecycle.getRootNode().left);
            return;
        }
        case 80: {
            if ((GameObject)state.slots[3] != null) {
                ActorLifecycle.setParent((GameObject)state.slots[2], (GameObject)state.slots[3]);
            }
            return;
        }
        case 68: {
            // Phase is set before prepareState, so any read of phase inside that call sees 1.
            state.phase = 1;
            prepareState(state);
            ActorLifecycle.setGroup((GameObject)state.slots[9], 0);
            return;
        }
        case 65: {
            ActorLifecycle.flush(state);
            layoutChildren((GameObject)state.slots[9]);
            return;
        }
        case 62: {
            prepareState(state);
            final SceneData sd9 = (SceneData)state.slots[5];
            // The entry count n comes from popObject(10) as an Integer and sizes both the record
            // array and int slot 8.
            final int n = ((Integer)popObject(10, sd9)).intValue();
            state.slots[10] = new SceneData[n];
            ActorLifecycle.setIntSlot(8, n, state);
            final Grid grid2 = new Grid(1);
            for (int n2 = 0; n2 < n; ++n2) {
                // For entry n2, the grids are read from offsets 11+n2, 15+n2 and 23+n2 of the
                // slots[5] record; for example, n2 = 2 reads 13, 17 and 25.
                final Grid grid3 = (Grid)popObject(11 + n2, sd9);
                final Grid grid4 = (Grid)popObject(15 + n2, sd9);
                final Grid grid5 = (Grid)popObject(23 + n2, sd9);
                final Grid table = getNodeAt(0, ActorLifecycle.getChildNode(n2, (GameObject)state.slots[9])).table;
                ((SceneData[])state.slots[10])[n2] = new SceneData(grid3, grid5, grid2, table, grid4, null);
            }
            final SceneData state13 = (SceneData)ActorLifecycle.getRootNode().store.slots[12];
            final Grid[] array14 = (Grid[])state13.slots[2];
            final int n3 = ActorLifecycle.getInt0(2, state13);
            final SceneData[] array15 = new SceneData[ActorLifecycle.getInt0(8, state)];
            int n4 = 0;
            for (int n5 = 0; n5 < n3; ++n5) {
                final Grid grid6 = array14[n5];
                // Keeps only entries whose grid matches one of the first n3 grids in the shared
                // table at store slot 12. Matches are collected in that table's order, and n4
                // counts them.
                final SceneData state14 = findMatch((SceneData[])state.slots[10], ActorLifecycle.getInt0(8, state), grid6, state);
                if (state14 != null) {
                    array15[n4++] = state14;
                }
            }
            for (int n6 = 0; n6 < ActorLifecycle.getInt0(8, state); ++n6) {
                final Grid grid7 = (Grid)((SceneData[])state.slots[10])[n6].slots[1];
                if (findMatch(array15, ActorLifecycle.getInt0(8, state), grid7, state) == null) {
                    ((SceneData[])state.slots[10])[n6] = null;
                }
            }
            state.slots[10] = null;
            state.slots[10] = array15;
            // Int slot 8 now holds the match count instead of the original entry count, so the
            // loops below only walk the kept entries.
            ActorLifecycle.setIntSlot(8, n4, state);
            final GameObject node2 = (GameObject)state.slots[9];
            final SceneData[] array16 = (SceneData[])state.slots[10];
            final int n7 = ActorLifecycle.getInt0(8, state);
            final int index = node2.index;
            // n9 is the larger of the kept count n7 and the node's current child count index.
            int n9 = index;
            if (n7 > index) {
                n9 = n7;
            }
            int n8 = 0;
            // The first n7 children get the animation of the matching kept entry. Children past n7
            // are removed from the end, at index - n8 - 1, so lower positions stay valid. For
            // example, with index 5 and n7 3, passes 3 and 4 remove positions 4 and then 3.
            for (int n10 = 0; n10 < n9; ++n10) {
                if (n10 < n7) {
                    final GameObject node3 = getNodeAt(0, ActorLifecycle.getChildNode(n10, node2));
                    setAnimation(new Grid((Grid)array16[n10].slots[0], 1), node3);
                }
                else {
                    ActorLifecycle.removeAt(node2, index - n8 - 1);
                    ++n8;
                }
            }
            node2.index = n7;
            ActorLifecycle.setGroup((GameObject)popObject(4, (SceneData)state.slots[5]), 0);
            layoutColumns(node2, ActorLifecycle.getInt0(7, state));
            return;
        }
        case 101: {
            final SceneData state15 = new SceneData(33);
            // Reads the MG_Impl application property into a Grid so it can be normalised and
            // matched against the known names below.
            final Grid grid8 = new Grid(loadAppProperty(toBuffer("MG_Impl")), 1);
            new Grid(loadAppProperty(toBuffer("MG_Impl")), 1);
            final int length = ActorLifecycle.arrayLength(grid8.shorts);
            int start = 0;
            int end = length - 1;
            // trim surrounding whitespace
            for (; start < length; ++start) {
                final short n12 = grid8.shorts[start];
                if (n12 != 32 && n12 != 9 && n12 != 10 && n12 != 13) {
                    break;
                }
            }
            // The backward scan stops at start, so an all-whitespace value leaves start at length
            // and the copy below yields an empty array. For example, "  abc\n" (length 6) gives
            // start 2 and end 4, and subArray(2, 3) keeps "abc".
            for (; end > start; --end) {
                final short n13 = grid8.shorts[end];
                if (n13 != 32 && n13 != 9 && n13 != 10 && n13 != 13) {
                    break;
                }
            }
            if (start > 0 || end < length - 1) {
                copyInto(subArray(start, end - start + 1, grid8), grid8);
            }
            // Lower-casing happens after trimming, so the comparison ignores both case and
            // surrounding whitespace.
            toLowerCase(grid8);
            // If none of the four names matches, n14 stays 0, the same result as a match on slot
            // 0. Slot 3 maps to 2 and slot 2 maps to 3.
            int n14 = 0;
            if (equalsData((Grid)state15.slots[0], grid8)) {
                n14 = 0;
            }
            else if (equalsData((Grid)state15.slots[1], grid8)) {
                n14 = 1;
            }
            else if (equalsData((Grid)state15.slots[3], grid8)) {
                n14 = 2;
            }
            else if (equalsData((Grid)state15.slots[2], grid8)) {
                n14 = 3;
            }
            ActorLifecycle.loadProductList(n14, state);
            return;
        }
        case 79: {
            prepareState(state);
            return;
        }
        case 75: {
            ActorLifecycle.flush(state);
            layoutChildren((GameObject)state.slots[9]);
            final Grid grid9 = new Grid(1);
            // grid9 collects the text shown on slots[9]: first entry 5 of slots[5], then the
            // version text, then entry 6.
            ActorLifecycle.copyTextPair((Grid)popObject(5, (SceneData)state.slots[5]), grid9);
            // build the version text and compare it with the MIDlet-Version property
            final Grid array18 = new Grid(toBuffer("."), 1);
            final Grid array20 = new Grid((byte)1, 1);
            ActorLifecycle.copyTextPair(array18, array20);
            ActorLifecycle.copyTextPair(new Grid((byte)29, 1), array20);
            ActorLifecycle.copyTextPair(array18, array20);
            ActorLifecycle.copyTextPair(new Grid((short)29, 1), array20);
            final Grid array21 = new Grid(array20, 1);
            Grid array22;
            // The equality test runs before any suffix is added. On a mismatch, "-Error" is
            // appended to the built version text itself, and that combined text goes into grid9.
            if (equalsData(array21, new Grid(loadAppProperty(toBuffer("MIDlet-Version")), 1))) {
                array22 = array21;
            }
            else {
                ActorLifecycle.copyTextPair(toBuffer("-Error"), array21);
                array22 = array21;
            }
            ActorLifecycle.copyTextPair(array22, grid9);
            ActorLifecycle.copyTextPair((Grid)popObject(6, (SceneData)state.slots[5]), grid9);
            ActorLifecycle.layoutNode((GameObject)state.slots[9], grid9);
            return;
        }
        case 67: {
            ActorLifecycle.flush(state);
            return;
        }
        case 12: {
            // Steps 12 and 43 both only call updateLink.
            updateLink(state);
            return;
        }
        case 43: {
            updateLink(state);
            return;
        }
        case 64: {
            state.phase = 1;
            prepareState(state);
            final SceneData state16 = (SceneData)ActorLifecycle.getRootNode().store.slots[6];
            final SceneData state17 = (SceneData)ActorLifecycle.getRootNode().store.slots[3];
            // Clears the toggle on child 2 of the first sub-record of the shared record at store
            // slot 3.
            ActorLifecycle.setToggle(false, ActorLifecycle.getChildAt(2, (SceneData)state17.slots[0]));
            popObject(3, (SceneData)state.slots[5]);
            final GameObject node4 = (GameObject)popObject(4, (SceneData)state.slots[5]);
            final GameObject node5 = (GameObject)popObject(5, (SceneData)state.slots[5]);
            final GameObject node6 = (GameObject)popObject(6, (SceneData)state.slots[5]);
            final GameObject node7 = (GameObject)popObject(7, (SceneData)state.slots[5]);
            final GameObject node8 = (GameObject)popObject(8, (SceneData)state.slots[5]);
            final int n15 = ((int[])state16.slots[26])[0];
            // The short is cut to a byte, reduced by 3 and clamped at 0. For example, 5 gives 2, 2
            // gives -1 and then 0, and 300 becomes byte 44 and then 41.
            int n16 = (byte)getShortAt(7, state16) - 3;
            if (n16 < 0) {
                n16 = 0;
            }
            final int value15 = getValue15(state16);
            final int int1 = ActorLifecycle.getInt1(9, state16);
            // Phase is turned into 0 or 1 so it can drive layoutColumns like the numeric values.
            final int n17 = (state16.phase != 0) ? 1 : 0;
            layoutColumns(node4, n15);
            layoutColumns(node5, n16);
            layoutColumns(node6, value15);
            layoutColumns(node7, int1);
            layoutColumns(node8, n17);
            ActorLifecycle.setGroup((GameObject)state.slots[9], 0);
            setKey(-29, (SceneData)state.slots[7]);
            // Steps 64, 98 and 106 write 1, 2 and 0 respectively into this shared record through
            // setByte5.
            ActorLifecycle.setByte5((byte)1, state16);
            return;
        }
        case 55: {
            ActorLifecycle.setIntSlot(0, 0, state);
            // Int slot 2 receives randomShort(0, 100), and int slot 0 is zeroed.
            ActorLifecycle.setIntSlot(2, ActorLifecycle.randomShort((short)0, (short)100), state);
            // The cast to int keeps only the low 32 bits of the millisecond clock.
            ActorLifecycle.setIntSlot(0, (int)System.currentTimeMillis(), BattleAnimator.currentState);
            for (int i = 0; i < 128; ++i) {
                // Each of the 128 cells of row 0 in slots[3] gets the entry of the int array in
                // slots[2] at one less than randomShort(1, 6). For example, a draw of 1 reads
                // entry 0.
                final int n18 = ((int[])state.slots[2])[ActorLifecycle.randomShort((short)1, (short)6) - 1];
                ((int[][])state.slots[3])[0][i] = n18;
            }
            return;
        }
        case 40: {
            state.phase = 1;
            prepareState(state);
            final GameObject root = ActorLifecycle.getRootNode();
            final SceneData state18 = (SceneData)root.store.slots[6];
            final GameObject node = (GameObject)popObject(4, (SceneData)state.slots[5]);
            int n;
            if (ActorLifecycle.isBusy()) {
                n = 1;
            }
            else {
                n = 0;
            }
            // Node 4 shows 1 while isBusy() is true and 0 otherwise.
            layoutColumns(node, n);
            final SceneData state19 = (SceneData)root.store.slots[11];
            // Reverses steps 17 and 106: once busy and a nonzero mask are seen, the flags of the
            // store slot 11 holder are cleared and the mask goes back to 0. Together the steps use
            // the mask to set and clear the flag only once each.
            if (ActorLifecycle.isBusy() && state18.mask != 0) {
                clearFlags(state19);
                state18.mask = 0;
            }
            final GameObject node9 = (GameObject)popObject(5, (SceneData)state.slots[5]);
            int n2;
            if (ActorLifecycle.isReady(getStateHolder())) {
                n2 = 1;
            }
            else {
                n2 = 0;
            }
            layoutColumns(node9, n2);
            ActorLifecycle.setGroup((GameObject)state.slots[9], 0);
            ActorLifecycle.setAndApply(false, (SceneData)state.slots[7]);
            final SceneData state20 = ActorLifecycle.getLinked(state18);
            // Entries 184 and 185 of the linked record are laid out with a freshly made Grid(1);
            // step 106 does the same.
            ActorLifecycle.layoutNode((GameObject)popObject(184, state20), new Grid(1));
            ActorLifecycle.layoutNode((GameObject)popObject(185, state20), new Grid(1));
            return;
        }
        case 98: {
            state.phase = 1;
            prepareState(state);
            final SceneData state21 = (SceneData)ActorLifecycle.getRootNode().store.slots[6];
            popObject(3, (SceneData)state.slots[5]);
            final GameObject node10 = (GameObject)popObject(4, (SceneData)state.slots[5]);
            final GameObject node11 = (GameObject)popObject(5, (SceneData)state.slots[5]);
            final GameObject node12 = (GameObject)popObject(6, (SceneData)state.slots[5]);
            final GameObject node13 = (GameObject)popObject(7, (SceneData)state.slots[5]);
            // Nodes 4 to 7 show the first two ints of slots[26], getValue15 and the phase as 0/1,
            // a shorter form of step 64.
            final int n19 = ((int[])state21.slots[26])[0];
            final int n20 = ((int[])state21.slots[26])[1];
            final int value16 = getValue15(state21);
            int n21;
            if (state21.phase != 0) {
                n21 = 1;
            }
            else {
                n21 = 0;
            }
            layoutColumns(node10, n19);
            layoutColumns(node11, n20);
            layoutColumns(node12, value16);
            layoutColumns(node13, n21);
            // settleTurn runs after the column values are written and before the group reset.
            settleTurn(state);
            ActorLifecycle.setGroup((GameObject)state.slots[9], 0);
            ActorLifecycle.setByte5((byte)2, state21);
            return;
        }
        case 17: {
            state.phase = 1;
            prepareState(state);
            final GameObject node14 = ActorLifecycle.getRootNode();
            final SceneData stateHolder = (SceneData)node14.store.slots[6];
            final SceneData stateHolder2 = (SceneData)node14.store.slots[11];
            // Bit 2 of the store slot 11 holder is set only when busy and the mask is still 0.
            // Setting the mask to 1 keeps later passes from setting it again until step 40 clears
            // it.
            if (ActorLifecycle.isBusy() && stateHolder.mask == 0) {
                setBitFlag(2, true, stateHolder2);
                stateHolder.mask = 1;
            }
            ActorLifecycle.setGroup((GameObject)state.slots[9], 0);
            // Applied after setGroup, to the same slots[9] node.
            ActorLifecycle.setVisibleFlags(0, true, false, (GameObject)state.slots[9]);
            return;
        }
        case 18: {
            resetLayout(state);
            // Step 18 adds entry 15 of slots[5] to slots[6] and sends key -92; step 96 only resets
            // the layout.
            ActorLifecycle.appendChar((Grid)popObject(15, (SceneData)state.slots[5]), (SceneData)state.slots[6]);
            setKey(-92, (SceneData)state.slots[6]);
            return;
        }
        case 96: {
            resetLayout(state);
            return;
        }
        case 15: {
            ActorLifecycle.flush(state);
            layoutChildren((GameObject)state.slots[9]);
            final SceneData sd5 = (SceneData)state.slots[5];
            // The int slots of this record pick which slots[5] entries are used. Slot 10 chooses
            // the animation for entry 4 and slot 7 the text. Slots 9 and 8 give the text and key
            // for slots[7], and slots 6 and 5 give them for slots[6].
            setAnimation((Grid)popObject(ActorLifecycle.getInt0(10, state), sd5), (GameObject)popObject(4, sd5));
            final Grid text = (Grid)popObject(ActorLifecycle.getInt0(7, state), sd5);
            ActorLifecycle.layoutNode((GameObject)state.slots[9], text);
            ActorLifecycle.appendChar((Grid)popObject(ActorLifecycle.getInt0(9, state), sd5), (SceneData)state.slots[7]);
            final SceneData sd7 = (SceneData)state.slots[7];
            setKey(ActorLifecycle.getInt0(8, state), sd7);
            ActorLifecycle.appendChar((Grid)popObject(ActorLifecycle.getInt0(6, state), sd5), (SceneData)state.slots[6]);
            final SceneData sd6 = (SceneData)state.slots[6];
            setKey(ActorLifecycle.getInt0(5, state), sd6);
            return;
        }
        case 106: {
            state.phase = 1;
            prepareState(state);
            ActorLifecycle.setGroup((GameObject)state.slots[9], 0);
            // Children are removed by id. -17 goes when the store slot 12 record is not ready, 6
            // goes when checkFlag() is false, and -14 is always removed.
            if (!ActorLifecycle.isReady((SceneData)ActorLifecycle.getRootNode().store.slots[12])) {
                ActorLifecycle.removeAt((GameObject)state.slots[9], ActorLifecycle.indexOfId((GameObject)state.slots[9], -17));
            }
            final SceneData state23 = (SceneData)ActorLifecycle.getRootNode().store.slots[6];
            if (!checkFlag()) {
                ActorLifecycle.removeAt((GameObject)state.slots[9], ActorLifecycle.indexOfId((GameObject)state.slots[9], 6));
            }
            ActorLifecycle.removeAt((GameObject)state.slots[9], ActorLifecycle.indexOfId((GameObject)state.slots[9], -14));
            if (ActorLifecycle.isBusy() && state23.mask == 0) {
                setBitFlag(2, true, (SceneData)ActorLifecycle.getRootNode().store.slots[11]);
                state23.mask = 1;
            }
            final SceneData state24 = ActorLifecycle.getLinked(state23);
            ActorLifecycle.layoutNode((GameObject)popObject(184, state24), new Grid(1));
            ActorLifecycle.layoutNode((GameObject)popObject(185, state24), new Grid(1));
            ActorLifecycle.setByte5((byte)0, state23);
            return;
        }
        }
    }
}
