/*
 * Builds objects whose layout is picked by a numeric kind. Each constructor first passes this
 * object, a short kind code and a set of sizes to Chooser.allocArrays. It then fills slot entries,
 * the public short fields and indexed int or short values through Chooser and BrowserCore helpers.
 * The single-int constructor is a large switch in which several input values share one kind code,
 * and any value not listed falls to code 103. The other constructors build kinds that take packets
 * or integer parameters. Some kinds construct nested ModelData, Unit, Packet or Board objects
 * while they are being built, so building one kind can run other branches of the same switch.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * In every constructor here, Chooser.allocArrays runs before anything touches slots. The slot
 * indexes written afterwards stay below its second argument, indexes given to setShort stay below
 * its third, and indexes given to setInt or setIntSlot stay below its fifth. Changing one of those
 * sizes therefore means checking every write that follows it in that kind.
 */
public final class ModelData
{
    /**
     * Some kinds set these directly: kinds 8 and 54 zero state, kind 42 and the kind-92
     * constructor set it to 1, kind 79 sets state 6 and phase 2, kinds 14 and 93 set priority to
     * 255, kind 46 sets phase 1 and kind 22 zeroes count.
     */
    public short state;
    public short priority;
    public short count;
    public short phase;
    /**
     * Each kind fills these entries with its own types (arrays, packets, nested ModelData, Unit,
     * Vector), so a reader must cast to the type that kind stored at that index or get a
     * ClassCastException.
     */
    public Object[] slots;
    public short limit;
    public byte tag;

    public ModelData(int i)
    {
        // Each case's kind code usually equals i, but grouped cases and the default store a shared
        // code, so the stored code cannot always recover the value passed.
        switch (i)
        {
        case 0:
            Chooser.allocArrays((short) 0, 1, 0, -1, 0, -1, 0, -1, this);
            break;

        case 1:
            Chooser.allocArrays((short) 1, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 2:
            Chooser.allocArrays((short) 2, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 3:
            Chooser.allocArrays((short) 3, 1, 0, -1, 1, 0, 0, -1, this);
            // Kinds 3, 32 and 11 keep a single int slot; 3 and 32 start it at 0, and 11 starts it
            // at 2.
            BrowserCore.setIntSlot(0, 0, this);
            break;

        case 4:
            Chooser.allocArrays((short) 4, 2, 0, -1, 3, 0, 0, -1, this);
            // Kinds 4, 23, 37, 66, 84 and 91 share this pattern: two slots with slot 1 cleared,
            // and int slot 1 starting at 15.
            slots[1] = null;
            BrowserCore.setIntSlot(1, 15, this);
            break;

        case 6:
        {
            Chooser.allocArrays((short) 6, 3, 0, -1, 0, -1, 0, -1, this);
            // Slot 1 gets an empty string and slot 0 starts null.
            String text = new String();
            slots[1] = text;
            slots[0] = null;
            break;
        }

        case 7:
            Chooser.allocArrays((short) 7, 1, 0, -1, 1, 0, 0, -1, this);
            break;

        case 8:
            Chooser.allocArrays((short) 8, 6, 0, -1, 6, 0, 0, -1, this);
            // state is written after allocation, so kind 8 always ends construction with state 0.
            state = 0;
            break;

        case 9:
        {
            Chooser.allocArrays((short) 9, 4, 0, -1, 3, 0, 0, -1, this);
            slots[3] = null;
            slots[2] = null;
            // Int slot 1 starts at -1, slot 3 gets a 1-by-128 int table, and slot 2 gets the
            // values 1 to 6 in order.
            BrowserCore.setIntSlot(1, -1, this);
            slots[3] = new int[1][128];
            slots[2] = new int[] { 1, 2, 3, 4, 5, 6 };
            Unit unit = new Unit(13);
            // The Unit's owner is set through the slot right after storing it, so the Unit and
            // this object refer to each other.
            slots[1] = unit;
            ((Unit) slots[1]).owner = this;
            break;
        }

        case 10:
        {
            Chooser.allocArrays((short) 10, 5, 0, -1, 6, 0, 0, -1, this);
            slots[2] = null;
            slots[3] = null;
            BrowserCore.setIntSlot(4, 0, this);
            // Slot 1 holds a new Packet(3), slots 2 and 3 stay null, and int slot 4 starts at 0.
            Packet packet = new Packet(3);
            slots[1] = packet;
            break;
        }

        case 11:
            Chooser.allocArrays((short) 11, 1, 0, -1, 1, 0, 0, -1, this);
            BrowserCore.setIntSlot(0, 2, this);
            break;

        case 12:
        case 13:
        case 18:
        case 25:
        case 27:
        case 35:
        case 38:
        case 41:
        case 52:
        case 53:
        case 69:
        case 73:
        case 75:
        case 83:
        case 85:
        case 86:
        case 87:
        case 96:
        case 97:
        case 98:
            // All these input values build the same kind 27 with no slots.
            Chooser.allocArrays((short) 27, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 14:
            Chooser.allocArrays((short) 14, 2, 0, -1, 0, -1, 0, -1, this);
            // Kind 14 starts with priority 255 and two slots left as allocated.
            priority = 255;
            break;

        case 15:
            Chooser.allocArrays((short) 15, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 16:
            Chooser.allocArrays((short) 16, 6, 0, -1, 2, 0, 0, -1, this);
            // Slot 5 holds six ints that the loop sets to -1, and int slot 1 also starts at -1.
            slots[5] = new int[6];
            BrowserCore.setIntSlot(1, -1, this);
            for (int l = 0; l < 6; l++)
                ((int[]) slots[5])[l] = -1;

            break;

        case 17:
            Chooser.allocArrays((short) 17, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 19:
        {
            Chooser.allocArrays((short) 19, 3, 0, -1, 5, 0, 0, -1, this);
            slots[2] = null;
            BrowserCore.setIntSlot(0, 0, this);
            // Slot 1 gets a Unit that points back to this object, slot 2 gets 13 ints, and int
            // slot 0 starts at 0.
            Unit unit6 = new Unit(13);
            slots[1] = unit6;
            ((Unit) slots[1]).owner = this;
            slots[2] = new int[13];
            break;
        }

        case 20:
        {
            // Kind 20 is the largest layout: 37 slots, most holding arrays of length 6, 2 or 42,
            // plus a 6-by-9 int table in slot 35 and 44 shorts in slot 36.
            Chooser.allocArrays((short) 20, 37, 8, 0, 25, 1, 0, -1, this);
            slots[20] = new ModelData[6];
            slots[28] = new int[6];
            slots[31] = new int[42];
            slots[32] = new int[42];
            slots[30] = new int[6];
            slots[23] = new int[6];
            slots[24] = new int[6];
            slots[21] = new int[3];
            slots[25] = new int[2];
            slots[4] = new boolean[6];
            slots[8] = new boolean[2];
            slots[10] = new byte[2];
            slots[3] = new boolean[2];
            slots[2] = new boolean[2];
            slots[7] = new boolean[2];
            slots[5] = new boolean[2];
            slots[6] = new boolean[2];
            slots[36] = new short[44];
            slots[35] = new int[6][9];
            slots[22] = new int[6];
            slots[9] = new boolean[6];
            slots[26] = new int[6];
            slots[27] = new int[6];
            slots[33] = new int[6];
            slots[34] = new int[6];
            slots[29] = new int[6];
            // Most int entries start at -1, except int 10 at 100 and int 1 at 25; short 6 starts
            // at 4, short 2 at -1, and shorts 3, 4, 5 and 7 at 0.
            Chooser.setInt(10, 100, this);
            Chooser.setShort(4, (short) 0, this);
            Chooser.setShort(3, (short) 0, this);
            Chooser.setShort(5, (short) 0, this);
            Chooser.setShort(6, (short) 4, this);
            Chooser.setInt(2, -1, this);
            Chooser.setInt(8, -1, this);
            Chooser.setInt(21, -1, this);
            Chooser.setInt(6, -1, this);
            Chooser.setShort(7, (short) 0, this);
            Chooser.setInt(20, -1, this);
            Chooser.setInt(3, -1, this);
            Chooser.setInt(1, 25, this);
            Chooser.setInt(14, -1, this);
            Chooser.setInt(11, -1, this);
            Chooser.setShort(2, (short) -1, this);
            // For each j from 0 to 5, slot 26 holds j and slot 27 holds j-1, so index 0 of slot 27
            // is -1 and index 5 is 4. Entries of slot 29 start at -1, and those of slots 33 and 34
            // start at 0.
            for (int j = 0; j < 6; j++)
            {
                ((ModelData[]) slots[20])[j] = null;
                ((int[]) slots[26])[j] = j;
                ((int[]) slots[27])[j] = j - 1;
                ((int[]) slots[33])[j] = 0;
                ((int[]) slots[34])[j] = 0;
                ((int[]) slots[29])[j] = -1;
            }
            // resetState runs once every array above is in place, and before slot 11 receives the
            // nested object built by the kind-54 branch below.
            BrowserCore.resetState(this);
            ModelData modeldata = new ModelData(54);
            slots[11] = modeldata;
            break;
        }

        case 21:
            Chooser.allocArrays((short) 21, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 22:
            Chooser.allocArrays((short) 22, 4, 2, 0, 14, 1, 0, -1, this);
            Chooser.setInt(7, 6000, this);
            Chooser.setInt(12, 5000, this);
            Chooser.setInt(6, 7000, this);
            Chooser.setInt(8, 20000, this);
            count = 0;
            break;

        case 23:
            Chooser.allocArrays((short) 23, 2, 0, -1, 3, 0, 0, -1, this);
            slots[1] = null;
            BrowserCore.setIntSlot(1, 15, this);
            break;

        case 24:
            Chooser.allocArrays((short) 24, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 26:
            Chooser.allocArrays((short) 26, 3, 0, -1, 0, -1, 0, -1, this);
            slots[2] = null;
            slots[0] = null;
            break;

        case 30:
            Chooser.allocArrays((short) 30, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 31:
            Chooser.allocArrays((short) 31, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 32:
            Chooser.allocArrays((short) 32, 1, 0, -1, 1, 0, 0, -1, this);
            BrowserCore.setIntSlot(0, 0, this);
            break;

        case 33:
            Chooser.allocArrays((short) 33, 1, 0, -1, 0, -1, 0, -1, this);
            break;

        case 36:
            Chooser.allocArrays((short) 36, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 37:
            Chooser.allocArrays((short) 37, 2, 0, -1, 3, 0, 0, -1, this);
            slots[1] = null;
            BrowserCore.setIntSlot(1, 15, this);
            break;

        case 39:
            Chooser.allocArrays((short) 39, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 42:
        {
            // Slot 1 holds a nested kind-100 object. Slot 0 takes the first Board from the
            // singleton's slot 1, which must already hold a non-empty Board array (the layout kind
            // 93 gives its own slot 1), or the cast or index throws.
            Chooser.allocArrays((short) 42, 2, 0, -1, 0, -1, 0, -1, this);
            ModelData modeldata1 = new ModelData(100);
            slots[1] = modeldata1;
            Board board = ((Board[]) Chooser.getSingleton().slots[1])[0];
            slots[0] = board;
            state = 1;
            // After this object's state becomes 1, the cached state object is also left at state
            // 1; the check only skips a write that would change nothing.
            ModelData modeldata2 = BrowserCore.getCachedState();
            if (modeldata2.state != 1)
            {
                modeldata2.state = 1;
            }
            break;
        }

        case 43:
        {
            Chooser.allocArrays((short) 43, 4, 0, -1, 0, -1, 0, -1, this);
            // Packets built from fixed strings fill slots 1, 3, 2 and 0, in that order, each with
            // second argument 3.
            Packet packet = new Packet(Chooser.stringToBuffer("static"), 3);
            slots[1] = packet;
            packet = new Packet(Chooser.stringToBuffer("wap"), 3);
            slots[3] = packet;
            packet = new Packet(Chooser.stringToBuffer("wapstatic"), 3);
            slots[2] = packet;
            new Packet(Chooser.stringToBuffer(""), 3);
            packet = new Packet(Chooser.stringToBuffer("NULL"), 3);
            slots[0] = packet;
            break;
        }

        case 45:
        case 47:
        case 76:
            // Input values 45, 47 and 76 all build kind 45 with no slots.
            Chooser.allocArrays((short) 45, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 46:
            // Kind 46 starts with phase 1 and two int slots left as allocated.
            Chooser.allocArrays((short) 46, 1, 0, -1, 2, 0, 0, -1, this);
            phase = 1;
            break;

        case 48:
            Chooser.allocArrays((short) 48, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 49:
            Chooser.allocArrays((short) 49, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 50:
        {
            Chooser.allocArrays((short) 50, 3, 0, -1, 0, -1, 0, -1, this);
            slots[1] = null;
            slots[2] = null;
            Packet packet1 = new Packet(3);
            // The nested object comes from the Packet-and-int constructor with 88, so it takes
            // that constructor's kind-88 branch. Slots 1 and 2 then receive parallel arrays of 29
            // ModelData and 29 ints.
            ModelData modeldata3 = new ModelData(Chooser.copyBuffer(Chooser.stringToBuffer("gamelib"), packet1), 88);
            slots[0] = modeldata3;
            slots[1] = new ModelData[29];
            slots[2] = new int[29];
            break;
        }

        case 51:
            Chooser.allocArrays((short) 51, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 54:
        {
            // Kind 54 holds only arrays: several int arrays of length 42, a 42-by-10 boolean
            // table, and three tables filled from the constants below.
            Chooser.allocArrays((short) 54, 16, 0, -1, 5, 0, 0, -1, this);
            slots[4] = new int[42];
            slots[13] = new int[2][3];
            slots[14] = new int[2][3];
            slots[8] = new int[42];
            slots[11] = new int[6];
            slots[3] = new int[5];
            slots[15] = new int[5][5][3];
            slots[10] = new int[6];
            slots[12] = new int[12][5];
            slots[9] = new int[42];
            slots[1] = new boolean[42][10];
            slots[7] = new int[42];
            slots[5] = new int[42];
            slots[6] = new int[42];
            state = 0;
            int index = 0;
            int[] table = {
                100, 45, 8, 9, 5,
                71, 3, 3, 33, 77,
                67, 85, 49, 86, 49,
                68, 46, 63, 63, 76,
                100, 27, 5, 77, 6,
                7, 39, 77, 38, 100,
                18, 83, 60, 36, 82,
                17, 86, 19, 100, 3,
                31, 3, 29, 62, 62,
                13, 13, 44, 44, 100,
                2, 57, 2, 2, 2,
                90, 11, 61, 19, 13
            };
            // Rows fill in order, five values each, so row r, column c takes table[5*r+c]; row 1,
            // column 0 gets table[5], which is 71.
            for (int row = 0; row < 12; row++)
            {
                for (int col = 0; col < 5; col++)
                    ((int[][]) slots[12])[row][col] = table[index++];
            }

            // pairIndex is not reset between the two loops, so slot 13 gets the first six values
            // and slot 14 the last six; for example, slot 14 row 0 column 0 gets pairs[6], which
            // is 58.
            int pairIndex = 0;
            int[] pairs = { 41, 57, 65, 25, 22, 37, 58, 42, 34, 74, 44, 29 };
            for (int row = 0; row < 2; row++)
            {
                for (int col = 0; col < 3; col++)
                    ((int[][]) slots[13])[row][col] = pairs[pairIndex++];
            }

            for (int row = 0; row < 2; row++)
            {
                for (int col = 0; col < 3; col++)
                    ((int[][]) slots[14])[row][col] = pairs[pairIndex++];
            }

            // z changes fastest, so entry [x][y][z] comes from triples[15*x+3*y+z], and all 75
            // values are used; for example, entry [1][2][1] is triples[22], which is 13.
            int tripleIndex = 0;
            int[] triples = {
                2, 1, 0, 5, 6, 0, 10, 11, 0, 16, 0, 0, 18, 19, 0,
                1, 3, 0, 6, 5, 0, 12, 13, 0, 16, 0, 0, 18, 19, 0,
                3, 4, 0, 7, 9, 0, 11, 12, 0, 17, 0, 0, 19, 20, 0,
                2, 4, 0, 5, 7, 0, 10, 12, 0, 17, 0, 0, 19, 20, 0,
                4, 1, 0, 7, 8, 0, 15, 14, 0, 16, 17, 0, 19, 20, 0
            };
            for (int x = 0; x < 5; x++)
            {
                for (int y = 0; y < 5; y++)
                {
                    for (int z = 0; z < 3; z++)
                        ((int[][][]) slots[15])[x][y][z] = triples[tripleIndex++];
                }
            }

            break;
        }

        case 56:
            Chooser.allocArrays((short) 56, 2, 0, -1, 2, 0, 0, -1, this);
            // Kind 56 starts int slot 0 at 29.
            BrowserCore.setIntSlot(0, 29, this);
            break;

        case 57:
            Chooser.allocArrays((short) 57, 4, 0, -1, 2, 0, 0, -1, this);
            // Slot 3 holds 12 ints, and int slot 0 starts at -1.
            slots[3] = new int[12];
            BrowserCore.setIntSlot(0, -1, this);
            break;

        case 58:
            Chooser.allocArrays((short) 58, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 60:
            Chooser.allocArrays((short) 60, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 61:
        {
            Chooser.allocArrays((short) 61, 2, 0, -1, 0, -1, 0, -1, this);
            Packet packet3 = new Packet(3);
            Packet packet4 = new Packet(Chooser.copyBuffer(Chooser.stringToBuffer("a"), packet3), 3);
            // Two nested kind-80 objects are built from the same base packet joined with Packet(1,
            // 3) and Packet(2, 3), each given a children array from Chooser.createChildren, and
            // stored in slots 0 and 1.
            ModelData modeldata4 = new ModelData(Chooser.copyBuffer(new Packet(1, 3), packet4), Chooser.createChildren(this), 3, 80);
            slots[0] = modeldata4;
            modeldata4 = new ModelData(Chooser.copyBuffer(new Packet(2, 3), packet4), Chooser.createChildren(this), 3, 80);
            slots[1] = modeldata4;
            break;
        }

        case 62:
            Chooser.allocArrays((short) 62, 2, 0, -1, 0, -1, 0, -1, this);
            break;

        case 63:
            Chooser.allocArrays((short) 63, 12, 11, 0, 12, 1, 0, -1, this);
            // Slots hold arrays of six Units, six and 42 nested ModelData, and six ints; shorts 3,
            // 5, 6 and 7 start at -1, and int 4 starts at 1.
            slots[7] = new Unit[6];
            slots[2] = new ModelData[6];
            slots[10] = new ModelData[42];
            slots[6] = new Unit[6];
            slots[11] = new int[6];
            Chooser.setShort(5, (short) -1, this);
            Chooser.setShort(6, (short) -1, this);
            Chooser.setShort(7, (short) -1, this);
            Chooser.setShort(3, (short) -1, this);
            Chooser.setInt(4, 1, this);
            break;

        case 65:
            // Kind 65 allocates 19 slots and fills none of them here.
            Chooser.allocArrays((short) 65, 19, 0, -1, 0, -1, 0, -1, this);
            break;

        case 66:
            Chooser.allocArrays((short) 66, 2, 0, -1, 3, 0, 0, -1, this);
            slots[1] = null;
            BrowserCore.setIntSlot(1, 15, this);
            break;

        case 67:
            Chooser.allocArrays((short) 67, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 68:
            Chooser.allocArrays((short) 68, 3, 0, -1, 1, 0, 0, -1, this);
            // Slots 1 and 2 are parallel arrays of four ModelData and four ints; kind 93 nests one
            // object of this kind.
            slots[1] = new ModelData[4];
            slots[2] = new int[4];
            break;

        case 71:
            Chooser.allocArrays((short) 71, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 72:
        {
            Chooser.allocArrays((short) 72, 8, 0, -1, 1, 0, 0, -1, this);
            // A Vector with initial capacity 0 that grows by 32 elements whenever it runs out of
            // room.
            Vector vector = new Vector(0, 32);
            slots[6] = vector;
            break;
        }

        case 77:
            Chooser.allocArrays((short) 77, 2, 0, -1, 0, -1, 0, -1, this);
            break;

        case 78:
            Chooser.allocArrays((short) 78, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 79:
        {
            Chooser.allocArrays((short) 79, 1, 0, -1, 0, -1, 0, -1, this);
            slots[0] = null;
            state = 6;
            phase = 2;
            short[] values = { 5, 6, 7, 9 };
            // The slot gets its own short array holding 5, 6, 7 and 9, separate from the local
            // initializer.
            slots[0] = new short[4];
            for (int j = 0; j < 4; j++)
                ((short[]) slots[0])[j] = values[j];

            break;
        }

        case 81:
            Chooser.allocArrays((short) 81, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 82:
            Chooser.allocArrays((short) 82, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 84:
            Chooser.allocArrays((short) 84, 2, 0, -1, 3, 0, 0, -1, this);
            slots[1] = null;
            BrowserCore.setIntSlot(1, 15, this);
            break;

        case 89:
            Chooser.allocArrays((short) 89, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 90:
            Chooser.allocArrays((short) 90, 3, 0, -1, 1, 0, 0, -1, this);
            break;

        case 91:
            Chooser.allocArrays((short) 91, 2, 0, -1, 3, 0, 0, -1, this);
            slots[1] = null;
            BrowserCore.setIntSlot(1, 15, this);
            break;

        case 93:
        {
            Chooser.allocArrays((short) 93, 2, 0, -1, 0, -1, 0, -1, this);
            slots[1] = null;
            // priority is copied from limit once limit is 255, so both start at 255. Slot 0 gets a
            // nested kind-68 object, and this object registers itself as slot 4 of Chooser.root
            // before slot 1 receives a one-element Board array.
            limit = 255;
            ModelData modeldata5 = new ModelData(68);
            slots[0] = modeldata5;
            priority = limit;
            Chooser.root.slots[4] = this;
            Board[] boards = new Board[1];
            for (int j = 0; j < 1; j++)
                boards[j] = new Board(0);

            slots[1] = boards;
            break;
        }

        case 95:
            Chooser.allocArrays((short) 95, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        case 99:
        {
            Chooser.allocArrays((short) 99, 5, 0, -1, 0, -1, 0, -1, this);
            // Slot 4 gets a Unit that points back to this object; the other four slots are left as
            // allocated.
            Unit unit7 = new Unit(13);
            slots[4] = unit7;
            ((Unit) slots[4]).owner = this;
            break;
        }

        case 100:
            Chooser.allocArrays((short) 100, 3, 0, -1, 0, -1, 0, -1, this);
            break;

        case 101:
            Chooser.allocArrays((short) 101, 2, 0, -1, 0, -1, 0, -1, this);
            break;

        case 102:
            Chooser.allocArrays((short) 102, 0, 0, -1, 0, -1, 0, -1, this);
            break;

        default:
            // Values without a case still build an object, of kind 103 with no slots, rather than
            // failing.
            Chooser.allocArrays((short) 103, 0, 0, -1, 0, -1, 0, -1, this);
            break;
        }
    }

    public ModelData(Packet packet, Packet packet1, Packet packet2, Packet packet3, Packet packet4, Drawable drawable)
    {
        // Packet copies go into slots 1, 3, 2 and 0, taken from the first, second, fifth and
        // fourth parameters respectively.
        Chooser.allocArrays((short) 74, 4, 0, -1, 0, -1, 0, -1, this);
        Packet packet5 = new Packet(packet, 3);
        slots[1] = packet5;
        packet5 = new Packet(packet1, 3);
        slots[3] = packet5;
        packet5 = new Packet(packet4, 3);
        slots[2] = packet5;
        packet5 = new Packet(packet3, 3);
        slots[0] = packet5;
        packet5 = new Packet(packet2, 3);
    }

    public ModelData(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        // Int slot 3 is fixed at 2. The other six ints go into int slots in the order shown, not
        // in parameter order: k to 9, l to 6, i1 to 7, k1 to 4, j1 to 8 and l1 to 5.
        Chooser.allocArrays((short) 13, 10, 0, -1, 10, 0, 0, -1, this);
        Chooser.init(i, j, this);
        BrowserCore.setIntSlot(3, 2, this);
        BrowserCore.setIntSlot(9, k, this);
        BrowserCore.setIntSlot(6, l, this);
        BrowserCore.setIntSlot(7, i1, this);
        BrowserCore.setIntSlot(4, k1, this);
        BrowserCore.setIntSlot(8, j1, this);
        BrowserCore.setIntSlot(5, l1, this);
    }

    public ModelData(Packet packet, Packet packet1, int i)
    {
        // The second packet's copy goes into slot 1 and the first packet's copy into slot 2.
        Chooser.allocArrays((short) 29, 3, 0, -1, 1, 0, 0, -1, this);
        Packet packet2 = new Packet(packet, 3);
        slots[2] = packet2;
        packet2 = new Packet(packet1, 3);
        slots[1] = packet2;
    }

    public ModelData(int i, int j)
    {
        // Int slot 0 records i, and slot 1 gets a byte array of that length, so the stored size
        // matches the array; a negative i throws NegativeArraySizeException.
        Chooser.allocArrays((short) 92, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        BrowserCore.setIntSlot(0, i, this);
        state = 1;
        slots[1] = new byte[i];
    }

    public ModelData(Packet packet, byte value, int i)
    {
        // Four slots and four int slots exist before Chooser.readRecord receives the packet,
        // value, i and true together with this object.
        Chooser.allocArrays((short) 47, 4, 0, -1, 4, 0, 0, -1, this);
        Chooser.readRecord(packet, value, i, true, this);
    }

    public ModelData(int i, int j, int k)
    {
        // k values 13 and 69 both give kind 69, and 25, 85 and 86 give kind 86. Kind 86 alone
        // skips setting int slot 3, kind 87 sets it to 4 instead of 2, and kind 73 also clears
        // slot 10.
        switch (k)
        {
        case 13:
        case 69:
            Chooser.allocArrays((short) 69, 10, 0, -1, 4, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        case 18:
            Chooser.allocArrays((short) 18, 10, 0, -1, 5, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        case 25:
        case 85:
        case 86:
            Chooser.allocArrays((short) 86, 8, 0, -1, 4, 0, 0, -1, this);
            Chooser.init(i, j, this);
            break;

        case 35:
            Chooser.allocArrays((short) 35, 9, 0, -1, 4, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        case 38:
            Chooser.allocArrays((short) 38, 10, 0, -1, 5, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        case 41:
            Chooser.allocArrays((short) 41, 10, 0, -1, 4, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        case 52:
            Chooser.allocArrays((short) 52, 10, 0, -1, 5, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        case 73:
            Chooser.allocArrays((short) 73, 11, 0, -1, 6, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            slots[10] = null;
            break;

        case 75:
            Chooser.allocArrays((short) 75, 10, 0, -1, 5, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        case 83:
            Chooser.allocArrays((short) 83, 10, 0, -1, 5, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        case 87:
            Chooser.allocArrays((short) 87, 11, 0, -1, 4, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 4, this);
            break;

        case 96:
            Chooser.allocArrays((short) 96, 10, 0, -1, 5, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        case 98:
            Chooser.allocArrays((short) 98, 10, 0, -1, 5, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;

        default:
            Chooser.allocArrays((short) 97, 10, 0, -1, 5, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(3, 2, this);
            break;
        }
    }

    private ModelData(Packet packet, ModelData amodeldata[], int i, int j)
    {
        Chooser.allocArrays((short) 80, 3, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        Packet packet1 = new Packet(packet, 3);
        slots[2] = packet1;
        BrowserCore.setIntSlot(0, i, this);
        slots[1] = amodeldata;
    }

    public ModelData(int i, int j, int k, int l)
    {
        // Both branches are the same apart from the kind code: an l of 85 gives kind 85, and any
        // other l gives kind 25. Int slot 4 takes k, and int slot 3 is 1.
        if (l != 85)
        {
            Chooser.allocArrays((short) 25, 8, 0, -1, 6, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(4, k, this);
            BrowserCore.setIntSlot(3, 1, this);
        } else
        {
            Chooser.allocArrays((short) 85, 8, 0, -1, 6, 0, 0, -1, this);
            Chooser.init(i, j, this);
            BrowserCore.setIntSlot(4, k, this);
            BrowserCore.setIntSlot(3, 1, this);
        }
    }

    public ModelData(int i, int j, int k, int l, int i1, int j1)
    {
        // A j1 of 12 gives kind 12 and any other value gives kind 53; both branches pass the first
        // five ints to configureObject.
        if (j1 != 12)
        {
            Chooser.allocArrays((short) 53, 10, 0, -1, 8, 0, 0, -1, this);
            Chooser.configureObject(i, j, k, l, i1, this);
        } else
        {
            Chooser.allocArrays((short) 12, 10, 0, -1, 8, 0, 0, -1, this);
            Chooser.configureObject(i, j, k, l, i1, this);
        }
    }

    public ModelData(Packet packet, int i)
    {
        // Any i other than 88 builds kind 76 and opens a resource; 88 builds kind 88, which only
        // wraps the packet.
        if (i != 88)
        {
            Chooser.allocArrays((short) 76, 4, 0, -1, 5, 0, 0, -1, this);
            // Slot 1 gets four bytes. Slot 2 gets a new packet, which is then filled through
            // copyInto from the given packet and two one-byte blobs.
            slots[1] = new byte[4];
            Packet packet1 = new Packet(3);
            slots[2] = packet1;
            packet1 = (Packet) slots[2];
            Packet packet2 = Chooser.copyBuffer(packet, BrowserCore.makeByteBlob((byte) 47));
            Chooser.copyInto(Chooser.copyBuffer(BrowserCore.makeByteBlob((byte) 46), packet2), packet1);
            // After openResource, slot 3 is read as an InputStream; if it is null the header is
            // not read and the int slots keep their allocated values.
            BrowserCore.openResource(0, this);
            if ((InputStream) slots[3] != null)
            {
                // Int slot 1 holds 4096 only while the header is read; it is later overwritten
                // with k, just as int slot 4 is later overwritten with j.
                BrowserCore.setIntSlot(1, 4096, this);
                BrowserCore.setIntSlot(4, Chooser.readIntAt(1, this), this);
                int j = Chooser.readInt(this);
                int k = Chooser.readInt(this);
                // Int slot 2 takes the value returned by readIntAt(2) plus 8.
                BrowserCore.setIntSlot(2, Chooser.readIntAt(2, this) + 8, this);
                // j becomes k when j is zero or larger than k, so it ends as the smaller of the
                // two unless it was zero: j 0 and k 500 gives 500, j 800 and k 500 gives 500, and
                // j 300 and k 500 keeps 300.
                if (j == 0 || k < j)
                {
                    j = k;
                }
                // The settled j goes into int slots 4 and 3 and k into int slot 1, then seekTo(0)
                // runs once the header reads are done.
                BrowserCore.setIntSlot(4, j, this);
                BrowserCore.setIntSlot(1, k, this);
                BrowserCore.setIntSlot(3, j, this);
                BrowserCore.seekTo(0, this);
            }
        } else
        {
            Chooser.allocArrays((short) 88, 3, 0, -1, 0, -1, 0, -1, this);
            // Slot 2 starts null and slot 1 holds a copy of the packet; setEighteen runs only
            // after both are set.
            slots[2] = null;
            Packet packet4 = new Packet(packet, 3);
            slots[1] = packet4;
            BrowserCore.setEighteen(this);
        }
    }
}
