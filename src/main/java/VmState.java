/*
 * Builds objects of one general-purpose record type whose layout is picked by a numeric type code.
 * Every constructor first passes that code, with size counts, to ActionHandler.allocateArrays, and
 * only then writes the untyped slots array, the short fields and numbered int and short values
 * through ActionHandler and Actions helpers. The int-keyed constructors map a caller's kind onto a
 * type code, sometimes folding several kinds onto one code. Several kinds build nested instances
 * or child GameState objects that point back to their owner. Other constructors store Buffer
 * paths, texts or records in slots, and the Buffer-and-kind form can open a stream and read a
 * two-int header; some branches also write into shared objects reached through ActionHandler.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * Every write in this class keeps slot indices below the second allocateArrays argument, setIntAt
 * and setIntAtZero indices below the fifth, and setShortAt indices below the third. The kinds
 * whose sixth argument is 1 write ints with setIntAt, and the others use setIntAtZero.
 */
public final class VmState
{
    /**
     * Set to 1 by kind 53 and by the (size, extra) constructor, to 7 by kind 65, and to 0 by kinds
     * 56 and 105.
     */
    public short state;
    /**
     * Written only by kinds 39 (1), 94 (1) and 65 (2).
     */
    public short step;
    /**
     * Only kind 55 sets it, to 255, and limit copies it right after.
     */
    public short maxLimit;
    /**
     * Kinds 55 and 57 both end with 255 here; kind 57 sets it without touching maxLimit.
     */
    public short limit;
    /**
     * Reset to 0 only by kind 78.
     */
    public short baseIndex;
    public byte flags;
    /**
     * Untyped per-kind storage: the same index holds an int[] in one kind and a Buffer, GameState
     * or VmState in another, so a cast at a use site must match the kind that built the object. It
     * is indexed straight after allocateArrays, so that call must leave it non-null and long
     * enough.
     */
    public Object[] slots;

    /**
     * Maps kind to a type code and its size counts, then lets setupState fill values from first
     * and second. Kinds 10, 76 and 74 share type 74, and kinds 30 and 99 share type 99. Kind 97
     * and unlisted kinds use initState instead of setupState.
     */
    public VmState(int first, int second, int kind)
    {
        switch(kind)
        {
            case 3:
                ActionHandler.allocateArrays((short)3, 10, 0, -1, 5, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 10:
            case 76:
            case 74:
                ActionHandler.allocateArrays((short)74, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 102:
                ActionHandler.allocateArrays((short)102, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 92:
                ActionHandler.allocateArrays((short)92, 11, 0, -1, 9, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                // Type 92 has one slot more than its neighbours; clearing slot 10 after setupState
                // means it ends up null whatever setupState wrote there.
                this.slots[10] = null;
                return;
            case 68:
                ActionHandler.allocateArrays((short)68, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 30:
            case 99:
                ActionHandler.allocateArrays((short)99, 10, 0, -1, 5, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 91:
                ActionHandler.allocateArrays((short)91, 9, 0, -1, 5, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 81:
                ActionHandler.allocateArrays((short)81, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 50:
                ActionHandler.allocateArrays((short)50, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 97:
                // Type 97 takes initState, not setupState, and then stores 4 at int index 3, the
                // last of its four int entries.
                ActionHandler.allocateArrays((short)97, 11, 0, -1, 4, 0, 0, -1, this);
                ActionHandler.initState(first, second, this);
                Actions.setIntAtZero(3, 4, this);
                return;
            case 31:
                ActionHandler.allocateArrays((short)31, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 24:
                ActionHandler.allocateArrays((short)24, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
            case 96:
                ActionHandler.allocateArrays((short)96, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setupState(first, second, this);
                return;
        }

        // Reached only for kinds no case returns on, for example kind 5: type 16 filled by
        // initState.
        ActionHandler.allocateArrays((short)16, 8, 0, -1, 4, 0, 0, -1, this);
        ActionHandler.initState(first, second, this);
    }

    /**
     * Record form: type 34 with four slots, filled by initRecordBuffer from source, mode and value
     * with the boolean argument true.
     */
    public VmState(Buffer source, byte mode, int value)
    {
        ActionHandler.allocateArrays((short)34, 4, 0, -1, 4, 0, 0, -1, this);
        ActionHandler.initRecordBuffer(source, mode, value, true, this);
    }

    /**
     * Two-text form: type 61 with three slots and one int entry, filled by setTexts with the
     * boolean argument false.
     */
    public VmState(Buffer first, Buffer second)
    {
        ActionHandler.allocateArrays((short)61, 3, 0, -1, 1, 0, 0, -1, this);
        ActionHandler.setTexts(first, second, false, this);
    }

    /**
     * Kind 4 builds type 4 and any other kind builds type 41; both branches then run initState,
     * store value at int 4 and 1 at int 3, so they differ only in the type code.
     */
    public VmState(int first, int second, int value, int kind)
    {
        if(kind != 4)
        {
            ActionHandler.allocateArrays((short)41, 8, 0, -1, 6, 0, 0, -1, this);
            ActionHandler.initState(first, second, this);
            Actions.setIntAtZero(4, value, this);
            Actions.setIntAtZero(3, 1, this);
        }
        else
        {
            ActionHandler.allocateArrays((short)4, 8, 0, -1, 6, 0, 0, -1, this);
            ActionHandler.initState(first, second, this);
            Actions.setIntAtZero(4, value, this);
            Actions.setIntAtZero(3, 1, this);
        }
    }

    /**
     * Allocates four slots and no int entries, then stores new Buffers built from first, second,
     * fifth and fourth in slots 1, 3, 2 and 0, which is not the argument order.
     */
    public VmState(Buffer first, Buffer second, Buffer third, Buffer fourth, Buffer fifth, Tile tile)
    {
        ActionHandler.allocateArrays((short)39, 4, 0, -1, 0, -1, 0, -1, this);
        Buffer copyA = new Buffer(first, 0);
        this.slots[1] = copyA;
        Buffer copyB = new Buffer(second, 0);
        this.slots[3] = copyB;
        // Reassigning the local copyA does not change slot 1, which keeps the Buffer built from
        // first.
        copyA = new Buffer(fifth, 0);
        this.slots[2] = copyA;
        Buffer copyC = new Buffer(fourth, 0);
        this.slots[0] = copyC;
        copyB = new Buffer(third, 0);
    }

    /**
     * Kind-only form: each case picks a type code and sizes, then sets up that kind's slots and
     * values, and several cases build child states or write shared objects. Some cases reuse kind
     * as a loop counter; this does not change the branch, because the case is already chosen and
     * each case returns.
     */
    public VmState(int kind)
    {
        switch(kind)
        {
            case 0:
                ActionHandler.allocateArrays((short)0, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 1:
                ActionHandler.allocateArrays((short)1, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 2:
                // Kinds 2, 14, 23, 83, 95 and 104 share this body and differ only in type code:
                // two slots, slot 1 cleared and 15 stored at int 1.
                ActionHandler.allocateArrays((short)2, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Actions.setIntAtZero(1, 15, this);
                return;
            // Each kind listed here either has its own constructor taking more arguments (first
            // and second, the four-int form or the five-value form) or is 29 itself; built from
            // the kind alone they all get the same bare type-29 allocation.
            case 3:
            case 4:
            case 10:
            case 16:
            case 24:
            case 29:
            case 30:
            case 31:
            case 41:
            case 50:
            case 68:
            case 74:
            case 76:
            case 81:
            case 91:
            case 92:
            case 96:
            case 97:
            case 99:
            case 102:
                ActionHandler.allocateArrays((short)29, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 5:
                // Type 5: six-, twelve- and 42-entry arrays for child GameStates and VmStates plus
                // an int[6] in slot 15, then eight short entries and one int entry get starting
                // values.
                ActionHandler.allocateArrays((short)5, 16, 23, 0, 14, 1, 0, -1, this);
                this.slots[10] = new GameState[6];
                this.slots[11] = new GameState[12];
                this.slots[2] = new VmState[6];
                this.slots[14] = new VmState[42];
                this.slots[9] = new GameState[6];
                this.slots[15] = new int[6];
                // Short indices 9, 11 to 13, 15 and 17 to 19 start at -1; the other short entries
                // keep whatever allocateArrays left.
                ActionHandler.setShortAt(17, (short)-1, this);
                ActionHandler.setShortAt(18, (short)-1, this);
                ActionHandler.setShortAt(19, (short)-1, this);
                ActionHandler.setShortAt(15, (short)-1, this);
                ActionHandler.setShortAt(11, (short)-1, this);
                ActionHandler.setShortAt(12, (short)-1, this);
                ActionHandler.setShortAt(13, (short)-1, this);
                ActionHandler.setShortAt(9, (short)-1, this);
                Actions.setIntAt(2, 1, this);
                return;
            case 6:
                ActionHandler.allocateArrays((short)6, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 7:
                ActionHandler.allocateArrays((short)7, 1, 0, -1, 1, 0, 0, -1, this);
                Actions.setIntAtZero(0, 2, this);
                return;
            case 8:
                ActionHandler.allocateArrays((short)8, 8, 0, -1, 1, 0, 0, -1, this);
                // Initial capacity 0 with capacityIncrement 32, so the Vector grows in steps of 32
                // elements instead of doubling.
                Vector list = new Vector(0, 32);
                this.slots[6] = list;
                return;
            case 11:
                ActionHandler.allocateArrays((short)11, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = null;
                return;
            case 12:
                ActionHandler.allocateArrays((short)12, 8, 0, -1, 2, 0, 0, -1, this);
                this.slots[7] = new int[6];
                Actions.setIntAtZero(1, -1, this);
                // Fills all six entries of slot 7 with -1; Java zero-fills new arrays, so without
                // this loop they would read 0.
                for(kind = 0; kind < 6; kind++)
                {
                    ((int[])this.slots[7])[kind] = -1;
                }

                return;
            case 13:
                ActionHandler.allocateArrays((short)13, 4, 0, -1, 3, 0, 0, -1, this);
                this.slots[3] = (int[][])null;
                this.slots[2] = null;
                Actions.setIntAtZero(1, -1, this);
                // Slot 3 ends up as a single 128-int row and slot 2 as {1, 2, 3, 4, 5, 6},
                // replacing the nulls stored just above.
                this.slots[3] = new int[1][128];
                this.slots[2] = new int[6];
                ((int[])this.slots[2])[0] = 1;
                ((int[])this.slots[2])[1] = 2;
                ((int[])this.slots[2])[2] = 3;
                ((int[])this.slots[2])[3] = 4;
                ((int[])this.slots[2])[4] = 5;
                ((int[])this.slots[2])[5] = 6;
                // The child GameState's hand field points back at this state, so owner and child
                // refer to each other.
                Object created = new GameState(2);
                this.slots[1] = created;
                ((GameState)this.slots[1]).hand = this;
                return;
            case 14:
                ActionHandler.allocateArrays((short)14, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Actions.setIntAtZero(1, 15, this);
                return;
            case 18:
            case 34:
            case 71:
                ActionHandler.allocateArrays((short)18, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 19:
                ActionHandler.allocateArrays((short)19, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 20:
                ActionHandler.allocateArrays((short)20, 2, 0, -1, 2, 0, 0, -1, this);
                Actions.setIntAtZero(0, 29, this);
                return;
            case 21:
                ActionHandler.allocateArrays((short)21, 0, 0, -1, 0, -1, 0, -1, this);
                // These six values go into the root node's key remap table, not into this state, which gets
                // no slots of its own.
                Actions.setCoord(20, 5, ActionHandler.getPlayerSprite());
                Actions.setCoord(26, 5, ActionHandler.getPlayerSprite());
                Actions.setCoord(22, 6, ActionHandler.getPlayerSprite());
                Actions.setCoord(23, 6, ActionHandler.getPlayerSprite());
                Actions.setCoord(27, 6, ActionHandler.getPlayerSprite());
                Actions.setCoord(121, 5, ActionHandler.getPlayerSprite());
                return;
            case 23:
                ActionHandler.allocateArrays((short)23, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Actions.setIntAtZero(1, 15, this);
                return;
            case 25:
                ActionHandler.allocateArrays((short)25, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 26:
                ActionHandler.allocateArrays((short)26, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 28:
                ActionHandler.allocateArrays((short)28, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 32:
                ActionHandler.allocateArrays((short)32, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 33:
                ActionHandler.allocateArrays((short)33, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 35:
                ActionHandler.allocateArrays((short)35, 4, 0, -1, 0, -1, 0, -1, this);
                // Slots 1, 3, 2 and 0 receive Buffers built from the literal strings; slot 0 takes
                // the value entry holds last.
                created = new Buffer(Actions.stringToChars("static"), 0);
                this.slots[1] = created;
                Object entry = new Buffer(Actions.stringToChars("wap"), 0);
                this.slots[3] = entry;
                entry = new Buffer(Actions.stringToChars("wapstatic"), 0);
                this.slots[2] = entry;
                entry = new Buffer(Actions.stringToChars(""), 0);
                entry = new Buffer(Actions.stringToChars("NULL"), 0);
                this.slots[0] = entry;
                return;
            case 36:
                ActionHandler.allocateArrays((short)36, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 37:
                ActionHandler.allocateArrays((short)37, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 38:
                ActionHandler.allocateArrays((short)38, 5, 0, -1, 0, -1, 0, -1, this);
                // Same back-link as kind 13, but the child lives in slot 4.
                created = new GameState(2);
                this.slots[4] = created;
                ((GameState)this.slots[4]).hand = this;
                return;
            // The pointer tracker: slot 0 the widget being pointed at, slot 2 the point where the
            // press or the last drag was, step the number of tracked pointers.
            case 39:
                ActionHandler.allocateArrays((short)39, 3, 0, -1, 0, -1, 0, -1, this);
                // Both arrays have one entry, matching step = 1 set below; slot 1 gets a child
                // built as kind 82, a one-slot state.
                this.slots[0] = new GameState[1];
                this.slots[2] = Actions.newShortPairs(1);
                this.step = 1;
                this.slots[1] = new VmState(82);
                return;
            case 42:
                ActionHandler.allocateArrays((short)42, 3, 0, -1, 1, 0, 0, -1, this);
                // Kind 55 builds one of these as its group: four child-state entries in slot 1 and
                // four ints in slot 2.
                this.slots[1] = new VmState[4];
                this.slots[2] = new int[4];
                return;
            case 43:
                ActionHandler.allocateArrays((short)43, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 44:
                ActionHandler.allocateArrays((short)44, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 45:
                ActionHandler.allocateArrays((short)45, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 47:
                ActionHandler.allocateArrays((short)47, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 49:
                ActionHandler.allocateArrays((short)49, 1, 0, -1, 1, 0, 0, -1, this);
                return;
            case 52:
                ActionHandler.allocateArrays((short)52, 19, 0, -1, 0, -1, 0, -1, this);
                return;
            case 53:
                ActionHandler.allocateArrays((short)53, 2, 0, -1, 0, -1, 0, -1, this);
                // Slot 1 gets a kind-103 child and slot 0 the first Slot of the shared buffer's
                // slot 1, so that shared slot must already hold a non-empty Slot[] or this line
                // throws.
                created = new VmState(103);
                this.slots[1] = created;
                Slot firstSlot = ((Slot[])Actions.getSharedBuffer().slots[1])[0];
                this.slots[0] = firstSlot;
                this.state = 1;
                VmState active = ActionHandler.getAuxState();
                // The aux state is written only when its state differs; either way it ends at 1,
                // the same value this state takes.
                if(active.state != 1)
                {
                    active.state = 1;
                }

                return;
            case 55:
                ActionHandler.allocateArrays((short)55, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[1] = null;
                // maxLimit is set before limit copies it, so both end at 255.
                this.maxLimit = 255;
                VmState group = new VmState(42);
                this.slots[0] = group;
                this.limit = this.maxLimit;
                // Registers this new state in slot 4 of the shared activeUnit, replacing whatever
                // was there; activeUnit must be non-null with at least five slots.
                ActionHandler.activeUnit.slots[4] = this;
                Slot[] slotList = new Slot[1];

                // Builds a one-element Slot array and stores it in slot 1 only after filling,
                // overwriting the null stored above.
                for(kind = 0; kind < 1; kind++)
                {
                    slotList[kind] = new Slot(1);
                }

                this.slots[1] = slotList;
                return;
            case 56:
                ActionHandler.allocateArrays((short)56, 16, 0, -1, 5, 0, 0, -1, this);
                // Type 56: fourteen arrays go into slots 1 and 3 to 15, then three literal tables
                // are copied in row-major order using kind as a running index.
                this.slots[4] = new int[42];
                this.slots[13] = new int[2][3];
                this.slots[14] = new int[2][3];
                this.slots[8] = new int[42];
                this.slots[11] = new int[6];
                this.slots[3] = new int[5];
                this.slots[15] = new int[5][5][3];
                this.slots[10] = new int[6];
                this.slots[12] = new int[12][5];
                this.slots[9] = new int[42];
                this.slots[1] = new boolean[42][10];
                this.slots[7] = new int[42];
                this.slots[5] = new int[42];
                this.slots[6] = new int[42];
                this.state = 0;
                kind = 0;
                // Sixty values fill the 12 by 5 table in slot 12 row by row: row 0 becomes {100,
                // 45, 8, 9, 5} and row 1 {71, 3, 3, 33, 77}.
                int[] values = new int[]{100, 45, 8, 9, 5, 71, 3, 3, 33, 77, 67, 85, 49, 86, 49, 68, 46, 63, 63, 76, 100, 27, 5, 77, 6, 7, 39, 77, 38, 100, 18, 83, 60, 36, 82, 17, 86, 19, 100, 3, 31, 3, 29, 62, 62, 13, 13, 44, 44, 100, 2, 57, 2, 2, 2, 90, 11, 61, 19, 13};

                int row;
                for(row = 0; row < 12; row++)
                {
                    for(int column = 0; column < 5; column++)
                    {
                        ((int[][])this.slots[12])[row][column] = values[kind++];
                    }
                }

                kind = 0;
                // kind is not reset between the next two loops, so the first six values fill slot
                // 13 ({41, 57, 65}, {25, 22, 37}) and the last six fill slot 14 ({58, 42, 34},
                // {74, 44, 29}); fewer than 12 values would throw ArrayIndexOutOfBoundsException.
                values = new int[]{41, 57, 65, 25, 22, 37, 58, 42, 34, 74, 44, 29};

                for(row = 0; row < 2; row++)
                {
                    for(int column = 0; column < 3; column++)
                    {
                        ((int[][])this.slots[13])[row][column] = values[kind++];
                    }
                }

                for(row = 0; row < 2; row++)
                {
                    for(int column = 0; column < 3; column++)
                    {
                        ((int[][])this.slots[14])[row][column] = values[kind++];
                    }
                }

                kind = 0;
                // Seventy-five values fill the 5 by 5 by 3 table in slot 15 with depth varying
                // fastest: [0][0] is {2, 1, 0} and [0][1] is {5, 6, 0}.
                values = new int[]{2, 1, 0, 5, 6, 0, 10, 11, 0, 16, 0, 0, 18, 19, 0, 1, 3, 0, 6, 5, 0, 12, 13, 0, 16, 0, 0, 18, 19, 0, 3, 4, 0, 7, 9, 0, 11, 12, 0, 17, 0, 0, 19, 20, 0, 2, 4, 0, 5, 7, 0, 10, 12, 0, 17, 0, 0, 19, 20, 0, 4, 1, 0, 7, 8, 0, 15, 14, 0, 16, 17, 0, 19, 20, 0};

                for(row = 0; row < 5; row++)
                {
                    for(int column = 0; column < 5; column++)
                    {
                        for(int depth = 0; depth < 3; depth++)
                        {
                            ((int[][][])this.slots[15])[row][column][depth] = values[kind++];
                        }
                    }
                }

                return;
            case 57:
                ActionHandler.allocateArrays((short)57, 2, 0, -1, 0, -1, 0, -1, this);
                this.limit = 255;
                return;
            case 58:
                ActionHandler.allocateArrays((short)58, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 59:
                ActionHandler.allocateArrays((short)59, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 60:
                ActionHandler.allocateArrays((short)60, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 62:
                ActionHandler.allocateArrays((short)62, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 63:
                ActionHandler.allocateArrays((short)63, 3, 0, -1, 0, -1, 0, -1, this);
                // Slot 1 starts as an empty String and slot 0 as null.
                String text = new String();
                this.slots[1] = text;
                this.slots[0] = null;
                return;
            case 64:
                ActionHandler.allocateArrays((short)64, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 65:
                ActionHandler.allocateArrays((short)65, 1, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = null;
                this.state = 7;
                this.step = 2;
                // Slot 0 ends up as a new five-element array copied from these ids, replacing the
                // null written above; the loop bound 5 must match both arrays.
                short[] ids = new short[]{(short)7, (short)28, (short)29, (short)31, (short)38};
                this.slots[0] = new short[5];

                for(kind = 0; kind < 5; kind++)
                {
                    ((short[])this.slots[0])[kind] = ids[kind];
                }

                return;
            case 69:
                ActionHandler.allocateArrays((short)69, 3, 0, -1, 0, -1, 0, -1, this);
                this.slots[1] = null;
                this.slots[2] = null;
                Buffer libPath = new Buffer(0);
                // Builds the path from the literal into an empty Buffer and passes kind 66, which
                // takes the non-71 branch of the Buffer-and-kind constructor, so no stream is
                // opened for it.
                libPath = ActionHandler.concatString(Actions.stringToChars("gamelib"), libPath);
                Object library = new VmState(libPath, 66);
                this.slots[0] = library;
                // Slot 1 holds 29 child-state entries and slot 2 holds 29 ints.
                this.slots[1] = new VmState[29];
                this.slots[2] = new int[29];
                return;
            case 73:
                ActionHandler.allocateArrays((short)73, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 75:
                ActionHandler.allocateArrays((short)75, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 77:
                ActionHandler.allocateArrays((short)77, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 78:
                ActionHandler.allocateArrays((short)78, 11, 2, 0, 21, 1, 0, -1, this);
                // Type 78: a 100-entry short-pair table in slot 10 and a 4-entry one in slot 9,
                // with int and GameState arrays of matching lengths; int entries 11, 13, 14 and 19
                // then get their starting numbers.
                short[][] table = Actions.newShortPairs(100);
                this.slots[10] = table;
                table = Actions.newShortPairs(4);
                this.slots[9] = table;
                this.slots[5] = new int[4];
                this.slots[8] = new int[100];
                this.slots[7] = new int[100];
                this.slots[4] = new GameState[100];
                this.slots[6] = new int[5];
                Actions.setIntAt(13, 6000, this);
                Actions.setIntAt(19, 5000, this);
                Actions.setIntAt(11, 7000, this);
                Actions.setIntAt(14, 20000, this);
                this.baseIndex = 0;
                return;
            case 79:
                ActionHandler.allocateArrays((short)79, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 80:
                ActionHandler.allocateArrays((short)80, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 82:
                ActionHandler.allocateArrays((short)82, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 83:
                ActionHandler.allocateArrays((short)83, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Actions.setIntAtZero(1, 15, this);
                return;
            case 84:
                ActionHandler.allocateArrays((short)84, 3, 0, -1, 1, 0, 0, -1, this);
                return;
            case 85:
                ActionHandler.allocateArrays((short)85, 3, 0, -1, 5, 0, 0, -1, this);
                this.slots[2] = null;
                Actions.setIntAtZero(0, 0, this);
                created = new GameState(2);
                this.slots[1] = created;
                ((GameState)this.slots[1]).hand = this;
                this.slots[2] = new int[13];
                return;
            case 86:
                ActionHandler.allocateArrays((short)86, 1, 0, -1, 1, 0, 0, -1, this);
                Actions.setIntAtZero(0, 0, this);
                return;
            case 87:
                ActionHandler.allocateArrays((short)87, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 88:
                ActionHandler.allocateArrays((short)88, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 90:
                ActionHandler.allocateArrays((short)90, 2, 0, -1, 0, -1, 0, -1, this);
                Buffer prefix = new Buffer(0);
                // prefix becomes a new Buffer around the concatenation of the literal with the
                // empty Buffer; each entry below concatenates a Buffer made from 1 or 2 with that
                // prefix.
                prefix = new Buffer(ActionHandler.concatString(Actions.stringToChars("a"), prefix), 0);
                // Each entry goes through the private path constructor, which always builds type
                // 67 whatever its kind argument, stores value 3 at int 0 and keeps the array from
                // createStateArray(this) as its children in slot 1.
                VmState firstEntry = new VmState(ActionHandler.concatString(new Buffer(1, 0), prefix), ActionHandler.createStateArray(this), 3, 67);
                this.slots[0] = firstEntry;
                VmState secondEntry = new VmState(ActionHandler.concatString(new Buffer(2, 0), prefix), ActionHandler.createStateArray(this), 3, 67);
                this.slots[1] = secondEntry;
                return;
            case 93:
                ActionHandler.allocateArrays((short)93, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 94:
                ActionHandler.allocateArrays((short)94, 1, 0, -1, 2, 0, 0, -1, this);
                this.step = 1;
                return;
            case 95:
                ActionHandler.allocateArrays((short)95, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Actions.setIntAtZero(1, 15, this);
                return;
            case 98:
                ActionHandler.allocateArrays((short)98, 1, 0, -1, 1, 0, 0, -1, this);
                Actions.setIntAtZero(0, 0, this);
                return;
            case 100:
                // Type 100: slots 2 and 3 cleared, int 4 set to 0 and slot 1 holding a new Buffer
                // built with argument 0.
                ActionHandler.allocateArrays((short)100, 5, 0, -1, 6, 0, 0, -1, this);
                this.slots[2] = null;
                this.slots[3] = null;
                Actions.setIntAtZero(4, 0, this);
                Buffer empty = new Buffer(0);
                this.slots[1] = empty;
                return;
            case 101:
                // Type 101 is the largest layout: 38 slots, 9 short and 26 int entries. It creates
                // the arrays first, then the short and int defaults, then the per-index loop, and
                // runs reset last.
                ActionHandler.allocateArrays((short)101, 38, 9, 0, 26, 1, 0, -1, this);
                this.slots[20] = new VmState[6];
                this.slots[28] = new int[6];
                this.slots[31] = new int[42];
                this.slots[33] = new int[42];
                this.slots[32] = new int[42];
                this.slots[30] = new int[6];
                this.slots[23] = new int[6];
                this.slots[24] = new int[6];
                this.slots[21] = new int[3];
                this.slots[25] = new int[2];
                this.slots[4] = new boolean[6];
                this.slots[8] = new boolean[2];
                this.slots[10] = new byte[2];
                this.slots[3] = new boolean[2];
                this.slots[2] = new boolean[2];
                this.slots[7] = new boolean[2];
                this.slots[5] = new boolean[2];
                this.slots[6] = new boolean[2];
                this.slots[37] = new short[44];
                this.slots[36] = new int[6][9];
                this.slots[22] = new int[6];
                this.slots[9] = new boolean[6];
                this.slots[26] = new int[6];
                this.slots[27] = new int[6];
                this.slots[34] = new int[6];
                this.slots[35] = new int[6];
                this.slots[29] = new int[6];
                // Int 10 starts at 100, int 1 at 25 and short 7 at 4; int entries 2, 3, 6, 8, 11,
                // 14, 21 and 22 and short 3 start at -1, and shorts 4, 5, 6 and 8 at 0.
                Actions.setIntAt(10, 100, this);
                ActionHandler.setShortAt(5, (short)0, this);
                ActionHandler.setShortAt(4, (short)0, this);
                ActionHandler.setShortAt(6, (short)0, this);
                ActionHandler.setShortAt(7, (short)4, this);
                Actions.setIntAt(2, -1, this);
                Actions.setIntAt(8, -1, this);
                Actions.setIntAt(6, -1, this);
                Actions.setIntAt(22, -1, this);
                ActionHandler.setShortAt(8, (short)0, this);
                Actions.setIntAt(21, -1, this);
                Actions.setIntAt(3, -1, this);
                Actions.setIntAt(1, 25, this);
                Actions.setIntAt(14, -1, this);
                Actions.setIntAt(11, -1, this);
                ActionHandler.setShortAt(3, (short)-1, this);

                // For each of the six indices: no child state, slot 26 holds the index itself,
                // slot 27 the index minus one (entry 0 is -1, entry 5 is 4), slots 34 and 35 hold
                // zero and slot 29 holds -1.
                for(kind = 0; kind < 6; kind++)
                {
                    ((VmState[])this.slots[20])[kind] = null;
                    ((int[])this.slots[26])[kind] = kind;
                    ((int[])this.slots[27])[kind] = kind - 1;
                    ((int[])this.slots[34])[kind] = 0;
                    ((int[])this.slots[35])[kind] = 0;
                    ((int[])this.slots[29])[kind] = -1;
                }

                // reset runs before slot 11 gets its kind-56 child, so reset cannot reach that
                // child.
                Actions.reset(this);
                created = new VmState(56);
                this.slots[11] = created;
                return;
            case 103:
                ActionHandler.allocateArrays((short)103, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            case 104:
                ActionHandler.allocateArrays((short)104, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                Actions.setIntAtZero(1, 15, this);
                return;
            case 105:
                ActionHandler.allocateArrays((short)105, 6, 0, -1, 6, 0, 0, -1, this);
                this.state = 0;
                return;
            default:
                // Kinds with no case, such as 9 or 15, get type 106: a 12-int array in slot 3 and
                // -1 at int 0.
                ActionHandler.allocateArrays((short)106, 4, 0, -1, 3, 0, 0, -1, this);
                this.slots[3] = new int[12];
                Actions.setIntAtZero(0, -1, this);
        }
    }

    /**
     * Byte-buffer form: size goes to int 0 and a byte array of that length into slot 1, with state
     * 1. A size of zero gives an empty array, and a negative size throws
     * NegativeArraySizeException.
     */
    public VmState(int size, int extra)
    {
        ActionHandler.allocateArrays((short)27, 2, 0, -1, 2, 0, 0, -1, this);
        this.slots[1] = null;
        Actions.setIntAtZero(0, size, this);
        this.state = 1;
        this.slots[1] = new byte[size];
    }

    /**
     * Type 30 with eleven int entries: after setupState, third to eighth go to int indices 10, 7,
     * 8, 9, 5 and 6, so sixth lands at 9 and seventh at 5, which is not argument order.
     */
    public VmState(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth)
    {
        ActionHandler.allocateArrays((short)30, 10, 0, -1, 11, 0, 0, -1, this);
        ActionHandler.setupState(first, second, this);
        Actions.setIntAtZero(10, third, this);
        Actions.setIntAtZero(7, fourth, this);
        Actions.setIntAtZero(8, fifth, this);
        Actions.setIntAtZero(5, seventh, this);
        Actions.setIntAtZero(9, sixth, this);
        Actions.setIntAtZero(6, eighth, this);
    }

    /**
     * Type 67 node: value at int 0, a new Buffer from path in slot 2 and the children array in
     * slot 1, whatever kind is passed; kind 90 builds two of these.
     */
    private VmState(Buffer path, VmState[] children, int value, int kind)
    {
        ActionHandler.allocateArrays((short)67, 3, 0, -1, 2, 0, 0, -1, this);
        this.slots[1] = null;
        Buffer pathCopy = new Buffer(path, 0);
        this.slots[2] = pathCopy;
        Actions.setIntAtZero(0, value, this);
        this.slots[1] = children;
    }

    /**
     * Kind 76 builds type 76 and any other kind builds type 10. The first constructor folds 10 and
     * 76 into 74, but this form keeps them apart and fills them with setupStateWithValues.
     */
    public VmState(int first, int second, int third, int fourth, int fifth, int kind)
    {
        if(kind != 76)
        {
            ActionHandler.allocateArrays((short)10, 10, 0, -1, 11, 0, 0, -1, this);
            ActionHandler.setupStateWithValues(first, second, third, fourth, fifth, this);
        }
        else
        {
            ActionHandler.allocateArrays((short)76, 10, 0, -1, 11, 0, 0, -1, this);
            ActionHandler.setupStateWithValues(first, second, third, fourth, fifth, this);
        }
    }

    /**
     * Kind 71 opens a resource and reads its header; any other kind builds type 66, stores a new
     * Buffer from path in slot 2, clears slot 3 and lets initTables fill the rest.
     */
    public VmState(Buffer path, int kind)
    {
        if(kind != 71)
        {
            ActionHandler.allocateArrays((short)66, 4, 0, -1, 1, 0, 0, -1, this);
            this.slots[3] = null;
            Buffer pathCopy = new Buffer(path, 0);
            this.slots[2] = pathCopy;
            Actions.initTables(this);
        }
        else
        {
            ActionHandler.allocateArrays((short)71, 4, 0, -1, 5, 0, 0, -1, this);
            // Slot 1 gets a four-byte array and slot 2 a new empty Buffer; the next lines fill
            // that Buffer with path wrapped between two single-character Buffers from
            // charToString.
            this.slots[1] = new byte[4];
            Buffer target = new Buffer(0);
            this.slots[2] = target;
            target = (Buffer)this.slots[2];
            Buffer suffixed = ActionHandler.concatString(path, Actions.charToString((short)47));
            Actions.copyInto(ActionHandler.concatString(Actions.charToString((short)46), suffixed), target);
            // Slot 2 already holds the built path when this runs, and slot 3 is read as the stream
            // right after it.
            ActionHandler.openResource(0, this);
            // Only read the header when the stream could be opened.
            if((InputStream)this.slots[3] != null)
            {
                // Int 1 is set to 4096 and then copied into int 4 through getIntAt before any
                // header value is read.
                Actions.setIntAtZero(1, 4096, this);
                Actions.setIntAtZero(4, ActionHandler.getIntAt(1, this), this);
                // kind is reused to hold the first header int, and length holds the second.
                kind = Actions.readInt(this);
                int length = Actions.readInt(this);
                // Int 2 grows by 8 once both header ints have been read.
                Actions.setIntAtZero(2, ActionHandler.getIntAt(2, this) + 8, this);
                // The effective count is the smaller of the two header values, with 0 meaning use
                // length: header (300, 500) gives 300, (800, 500) gives 500 and (0, 500) gives
                // 500.
                if(kind == 0 || length < kind)
                {
                    kind = length;
                }

                // Ints 4 and 3 take the effective count and int 1 the length, and seekStream(0)
                // runs only after all three are stored.
                Actions.setIntAtZero(4, kind, this);
                Actions.setIntAtZero(1, length, this);
                Actions.setIntAtZero(3, kind, this);
                Actions.seekStream(0, this);
            }
        }
    }
}
