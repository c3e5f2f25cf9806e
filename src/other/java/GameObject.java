/*
 * Builds game objects of many kinds and picks a layout from an integer kind or from the
 * constructor's parameter list. Every constructor starts with Heap.allocate, which gets a short
 * type tag, some size arguments and this. It then writes starting values through Heap.setInt,
 * Heap.setWord, Engine.setShort and Engine.setPosition, or straight into the slots array and the
 * scalar fields. Several kinds share one tag, and some kinds build nested GameObject, Entity,
 * Chunk or Slot instances and keep them in slots. No code here assigns slots itself, so each slot
 * write depends on Heap.allocate having run first on the same object.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * Holds one allocated object: the short fields keep per-kind scalar state that some constructors
 * set, and slots keeps per-kind values of mixed types (arrays, chunks, child objects).
 */
public final class GameObject {
    public byte flags;
    /**
     * Set to 255 by kinds 52 and 90; kind 52 copies it from threshold.
     */
    public short limit;
    /**
     * Only kind 97 writes it here, setting 1.
     */
    public short mode;
    /**
     * Set to 0 by kinds 20 and 23 and to 1 by kind 47 and the two-int buffer constructor; kind 47
     * also forces the active object's stage to 1.
     */
    public short stage;
    /**
     * Only kind 4 writes it here, setting 0.
     */
    public short state;
    /**
     * Set to 255 by kind 52 before limit is copied from it.
     */
    public short threshold;
    /**
     * Indexed storage whose entries differ per kind; the element type of a slot is fixed only by
     * the constructor branch that filled it, so a reader that casts for the wrong kind gets a
     * ClassCastException.
     */
    public Object[] slots;

    /**
     * Builds a positioned object from coordinates n and n2 and a kind. Most kinds allocate with a
     * tag equal to the kind, but 67 and 99 share tag 16, 63 uses tag 93, and any kind not listed
     * takes the tag 48 branch. Each branch places the object with Engine.setPosition after
     * allocating, and all listed kinds then write int index 3.
     */
    public GameObject(int n, int n2, int kind) {
        switch (kind) {
            case 10:
                Heap.allocate((short) 10, 10, 0, -1, 5, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            case 12:
                Heap.allocate((short) 12, 9, 0, -1, 4, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            case 15:
                Heap.allocate((short) 15, 11, 0, -1, 6, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                this.slots[10] = null;
                return;
            case 16:
            case 67:
            case 99:
                Heap.allocate((short) 16, 10, 0, -1, 5, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            case 41:
                Heap.allocate((short) 41, 11, 0, -1, 4, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                // Kind 41 is the one listed kind that writes 4 rather than 2 at int index 3.
                Heap.setInt(3, 4, this);
                return;
            case 51:
                Heap.allocate((short) 51, 10, 0, -1, 5, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            case 57:
                Heap.allocate((short) 57, 10, 0, -1, 5, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            case 59:
                Heap.allocate((short) 59, 10, 0, -1, 5, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            case 63:
            case 93:
                Heap.allocate((short) 93, 10, 0, -1, 4, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            case 66:
                Heap.allocate((short) 66, 10, 0, -1, 5, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            case 88:
                Heap.allocate((short) 88, 10, 0, -1, 4, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            case 98:
                Heap.allocate((short) 98, 10, 0, -1, 5, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                Heap.setInt(3, 2, this);
                return;
            default:
                // Kinds not listed, 48 among them, skip the write at int index 3 that the other
                // branches make.
                Heap.allocate((short) 48, 8, 0, -1, 4, 0, 0, -1, this);
                Engine.setPosition(n, n2, this);
                return;
        }
    }

    /**
     * Builds an object from its kind alone. Each listed case returns from inside the switch, so
     * only kinds that are not listed fall through to the tag 101 allocation at the end.
     */
    public GameObject(int kind) {
        int i;
        switch (kind) {
            case 0:
                // Kind 0 keeps four chunks made from the literals static, wap, wapstatic and NULL
                // at slots 1, 3, 2 and 0; they are created in a different order from their slot
                // numbers, so readers must go by index.
                Heap.allocate((short) 0, 4, 0, -1, 0, -1, 0, -1, this);
                Chunk staticPath = new Chunk(Engine.text("static"), 0);
                this.slots[1]  = staticPath;
                Chunk wapPath = new Chunk(Engine.text("wap"), 0);
                this.slots[3]  = wapPath;
                Chunk wapStaticPath = new Chunk(Engine.text("wapstatic"), 0);
                this.slots[2]  = wapStaticPath;
                new Chunk(Engine.text(""), 0);
                Chunk nullPath = new Chunk(Engine.text("NULL"), 0);
                this.slots[0]  = nullPath;
                return;
            case 1:
                Heap.allocate((short) 1, 1, 0, -1, 1, 0, 0, -1, this);
                // Kinds 1 and 91 differ only in tag, and both write 0 at int index 0; kind 9 has
                // the same shape but writes 2.
                Heap.setInt(0, 0, this);
                return;
            case 2:
                // Kinds 2, 38, 81, 87 and 92 share one pattern that differs only in tag: clear
                // slot 1, then write 15 at int index 1.
                Heap.allocate((short) 2, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1]  = null;
                Heap.setInt(1, 15, this);
                return;
            case 3:
                Heap.allocate((short) 3, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 4:
                // Kind 4 stores word values at indices 7, 12, 6 and 8 and resets state to 0.
                Heap.allocate((short) 4, 4, 2, 0, 14, 1, 0, -1, this);
                Heap.setWord(7, 6000, this);
                Heap.setWord(12, 5000, this);
                Heap.setWord(6, 7000, this);
                Heap.setWord(8, 20000, this);
                this.state = 0;
                return;
            case 5:
                Heap.allocate((short) 5, 4, 0, -1, 2, 0, 0, -1, this);
                // Kind 5 keeps a twelve-int array in slot 3 and writes -1 at int index 0.
                this.slots[3]  = new int[12];
                Heap.setInt(0, -1, this);
                return;
            case 6:
                Heap.allocate((short) 6, 5, 0, -1, 0, -1, 0, -1, this);
                // The Entity built from 14 gets this object in its canvas field, so the entity
                // holds a reference back to its owner; kinds 74 and 95 repeat this with slot 1.
                Entity entity = new Entity(14);
                this.slots[4]  = entity;
                ((Entity) this.slots[4] ).canvas = this;
                return;
            case 7:
            case 10:
            case 12:
            case 15:
            case 16:
            case 40:
            case 41:
            case 48:
            case 51:
            case 57:
            case 59:
            case 63:
            case 66:
            case 67:
            case 88:
            case 89:
            case 93:
            case 98:
            case 99:
                // Many kinds, including most that the positioned constructor handles, share a bare
                // tag 40 allocation with no further setup in this constructor.
                Heap.allocate((short) 40, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 9:
                Heap.allocate((short) 9, 1, 0, -1, 1, 0, 0, -1, this);
                Heap.setInt(0, 2, this);
                return;
            case 11:
                Heap.allocate((short) 11, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 25:
            case 55:
            case 71:
                // Kinds 25, 55 and 71 all allocate as tag 71 here; objects tagged 25 and 55 come
                // from the chunk-based constructors instead.
                Heap.allocate((short) 71, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 14:
                Heap.allocate((short) 14, 2, 0, -1, 2, 0, 0, -1, this);
                Heap.setInt(0, 28, this);
                return;
            case 17:
                // Kind 17 clears slots 1 and 2 and then fills them. Slot 0 gets a tag 8 object
                // built from a chunk that combines the text gamelib with a chunk built from 0, and
                // slots 1 and 2 get two 28-entry arrays, one of objects and one of ints.
                Heap.allocate((short) 17, 3, 0, -1, 0, -1, 0, -1, this);
                this.slots[1]  = null;
                this.slots[2]  = null;
                Chunk empty = new Chunk(0);
                Chunk libPath = Engine.concat(Engine.text("gamelib"), empty);
                GameObject library = new GameObject(libPath, 8);
                this.slots[0]  = library;
                this.slots[1]  = new GameObject[28];
                this.slots[2]  = new int[28];
                return;
            case 18:
                Heap.allocate((short) 18, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 20:
                // Kind 20 creates tables: 42-entry int arrays in slots 4 to 9, a 42 by 10 boolean
                // grid in slot 1 and fixed-size arrays elsewhere, then fills slots 12 to 15 from
                // constant data; kind 46 builds one of these and keeps it in slot 11.
                Heap.allocate((short) 20, 16, 0, -1, 5, 0, 0, -1, this);
                this.slots[4]  = new int[42];
                this.slots[13]  = new int[2][3];
                this.slots[14]  = new int[2][3];
                this.slots[8]  = new int[42];
                this.slots[11]  = new int[6];
                this.slots[3]  = new int[5];
                this.slots[15]  = new int[5][5][3];
                this.slots[10]  = new int[6];
                this.slots[12]  = new int[12][5];
                this.slots[9]  = new int[42];
                this.slots[1]  = new boolean[42][10];
                this.slots[7]  = new int[42];
                this.slots[5]  = new int[42];
                this.slots[6]  = new int[42];
                this.stage = 0;
                // fixed tables copied row by row into slots 12, 13/14 and 15
                int pos = 0;
                // A single running index, pos, reads the 60 values in order, so the position of
                // each value here decides which grid cell it lands in.
                int[] gridData = new int[60];
                gridData[0] = 100;
                gridData[1] = 45;
                gridData[2] = 8;
                gridData[3] = 9;
                gridData[4] = 5;
                gridData[5] = 71;
                gridData[6] = 3;
                gridData[7] = 3;
                gridData[8] = 33;
                gridData[9] = 77;
                gridData[10] = 67;
                gridData[11] = 85;
                gridData[12] = 49;
                gridData[13] = 86;
                gridData[14] = 49;
                gridData[15] = 68;
                gridData[16] = 46;
                gridData[17] = 63;
                gridData[18] = 63;
                gridData[19] = 76;
                gridData[20] = 100;
                gridData[21] = 27;
                gridData[22] = 5;
                gridData[23] = 77;
                gridData[24] = 6;
                gridData[25] = 7;
                gridData[26] = 39;
                gridData[27] = 77;
                gridData[28] = 38;
                gridData[29] = 100;
                gridData[30] = 18;
                gridData[31] = 83;
                gridData[32] = 60;
                gridData[33] = 36;
                gridData[34] = 82;
                gridData[35] = 17;
                gridData[36] = 86;
                gridData[37] = 19;
                gridData[38] = 100;
                gridData[39] = 3;
                gridData[40] = 31;
                gridData[41] = 3;
                gridData[42] = 29;
                gridData[43] = 62;
                gridData[44] = 62;
                gridData[45] = 13;
                gridData[46] = 13;
                gridData[47] = 44;
                gridData[48] = 44;
                gridData[49] = 100;
                gridData[50] = 2;
                gridData[51] = 57;
                gridData[52] = 2;
                gridData[53] = 2;
                gridData[54] = 2;
                gridData[55] = 90;
                gridData[56] = 11;
                gridData[57] = 61;
                gridData[58] = 19;
                gridData[59] = 13;
                int[] grid = gridData;
                // Copies the rows in order, so grid[i*5+j] lands at slots[12][i][j]; for i=2 and
                // j=1 that reads grid[11], which is 85.
                for (i = 0; i < 12; i++) {
                    for (int j = 0; j < 5; j++) {
                        ((int[][]) this.slots[12] )[i][j] = grid[pos++];
                    }
                }
                // The two loops below share pairPos: entries 0 to 5 fill the 2 by 3 table in slot
                // 13 and entries 6 to 11 fill the one in slot 14, so the second loop relies on the
                // first leaving pairPos at 6; slots[14][1][0] reads pairs[9], which is 74.
                int pairPos = 0;
                int[] pairData = new int[12];
                pairData[0] = 41;
                pairData[1] = 57;
                pairData[2] = 65;
                pairData[3] = 25;
                pairData[4] = 22;
                pairData[5] = 37;
                pairData[6] = 58;
                pairData[7] = 42;
                pairData[8] = 34;
                pairData[9] = 74;
                pairData[10] = 44;
                pairData[11] = 29;
                int[] pairs = pairData;
                for (i = 0; i < 2; i++) {
                    for (int j = 0; j < 3; j++) {
                        ((int[][]) this.slots[13] )[i][j] = pairs[pairPos++];
                    }
                }
                for (int i2 = 0; i2 < 2; i2++) {
                    for (int j = 0; j < 3; j++) {
                        ((int[][]) this.slots[14] )[i2][j] = pairs[pairPos++];
                    }
                }
                int layoutPos = 0;
                int[] layoutData = new int[75];
                layoutData[0] = 2;
                layoutData[1] = 1;
                layoutData[2] = 0;
                layoutData[3] = 5;
                layoutData[4] = 6;
                layoutData[5] = 0;
                layoutData[6] = 10;
                layoutData[7] = 11;
                layoutData[8] = 0;
                layoutData[9] = 16;
                layoutData[10] = 0;
                layoutData[11] = 0;
                layoutData[12] = 18;
                layoutData[13] = 19;
                layoutData[14] = 0;
                layoutData[15] = 1;
                layoutData[16] = 3;
                layoutData[17] = 0;
                layoutData[18] = 6;
                layoutData[19] = 5;
                layoutData[20] = 0;
                layoutData[21] = 12;
                layoutData[22] = 13;
                layoutData[23] = 0;
                layoutData[24] = 16;
                layoutData[25] = 0;
                layoutData[26] = 0;
                layoutData[27] = 18;
                layoutData[28] = 19;
                layoutData[29] = 0;
                layoutData[30] = 3;
                layoutData[31] = 4;
                layoutData[32] = 0;
                layoutData[33] = 7;
                layoutData[34] = 9;
                layoutData[35] = 0;
                layoutData[36] = 11;
                layoutData[37] = 12;
                layoutData[38] = 0;
                layoutData[39] = 17;
                layoutData[40] = 0;
                layoutData[41] = 0;
                layoutData[42] = 19;
                layoutData[43] = 20;
                layoutData[44] = 0;
                layoutData[45] = 2;
                layoutData[46] = 4;
                layoutData[47] = 0;
                layoutData[48] = 5;
                layoutData[49] = 7;
                layoutData[50] = 0;
                layoutData[51] = 10;
                layoutData[52] = 12;
                layoutData[53] = 0;
                layoutData[54] = 17;
                layoutData[55] = 0;
                layoutData[56] = 0;
                layoutData[57] = 19;
                layoutData[58] = 20;
                layoutData[59] = 0;
                layoutData[60] = 4;
                layoutData[61] = 1;
                layoutData[62] = 0;
                layoutData[63] = 7;
                layoutData[64] = 8;
                layoutData[65] = 0;
                layoutData[66] = 15;
                layoutData[67] = 14;
                layoutData[68] = 0;
                layoutData[69] = 16;
                layoutData[70] = 17;
                layoutData[71] = 0;
                layoutData[72] = 19;
                layoutData[73] = 20;
                layoutData[74] = 0;
                int[] layout = layoutData;
                // Fills the 5 by 5 by 3 table in slot 15 from index k*15+i*3+j; for k=1, i=0 and
                // j=1 that is layout[16], which is 3.
                for (int k = 0; k < 5; k++) {
                    for (i = 0; i < 5; i++) {
                        for (int j = 0; j < 3; j++) {
                            ((int[][][]) this.slots[15] )[k][i][j] = layout[layoutPos++];
                        }
                    }
                }
                return;
            case 27:
            case 28:
            case 31:
            case 35:
            case 37:
            case 43:
            case 44:
            case 45:
            case 54:
            case 58:
            case 60:
            case 61:
            case 62:
            case 64:
            case 76:
            case 77:
            case 80:
            case 83:
            case 86:
            case 94:
                // Each listed kind gets a tag equal to the kind itself and no further setup.
                Heap.allocate((short) kind, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 23:
                // Kind 23 only allocates and resets stage to 0.
                Heap.allocate((short) 23, 6, 0, -1, 6, 0, 0, -1, this);
                this.stage = 0;
                return;
            case 24:
                // Kind 24 creates six-entry Entity arrays in slots 6 and 7, object arrays of 6 and
                // 42 entries in slots 2 and 10, and a six-int array in slot 11. It then writes -1
                // at short indices 3, 5, 6 and 7 and 1 at word index 4.
                Heap.allocate((short) 24, 12, 11, 0, 12, 1, 0, -1, this);
                this.slots[7]  = new Entity[6];
                this.slots[2]  = new GameObject[6];
                this.slots[10]  = new GameObject[42];
                this.slots[6]  = new Entity[6];
                this.slots[11]  = new int[6];
                Engine.setShort(5, (short) -1, this);
                Engine.setShort(6, (short) -1, this);
                Engine.setShort(7, (short) -1, this);
                Engine.setShort(3, (short) -1, this);
                Heap.setWord(4, 1, this);
                return;
            case 29:
                Heap.allocate((short) 29, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 30:
                // Kind 30 writes -1 at int index 1 and into all six entries of slot 5.
                Heap.allocate((short) 30, 6, 0, -1, 2, 0, 0, -1, this);
                this.slots[5]  = new int[6];
                Heap.setInt(1, -1, this);
                for (int l = 0; l < 6; l++) {
                    ((int[]) this.slots[5] )[l] = -1;
                }
                return;
            case 32:
                // Kind 32 keeps a four-entry object array and a four-entry int array; kind 52
                // builds one of these as the holder in its slot 0.
                Heap.allocate((short) 32, 3, 0, -1, 1, 0, 0, -1, this);
                this.slots[1]  = new GameObject[4];
                this.slots[2]  = new int[4];
                return;
            case 34:
                Heap.allocate((short) 34, 0, 0, -1, 0, -1, 0, -1, this);
                // Kind 34 allocates a bare object for itself but sends its five position writes to
                // Engine.current(), not to this, so they land on whatever object the engine
                // reports at that moment.
                Engine.setPosition(20, 5, Engine.current());
                Engine.setPosition(26, 5, Engine.current());
                Engine.setPosition(22, 6, Engine.current());
                Engine.setPosition(23, 6, Engine.current());
                Engine.setPosition(27, 6, Engine.current());
                return;
            case 38:
                Heap.allocate((short) 38, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1]  = null;
                Heap.setInt(1, 15, this);
                return;
            case 42:
                Heap.allocate((short) 42, 2, 0, -1, 0, -1, 0, -1, this);
                // Kind 42 builds a prefix chunk from the text a and a chunk built from 0. It then
                // builds two tag 82 children whose paths combine chunks made from 1 and 2 with
                // that prefix, and both children get the same Heap.children(this) array and the
                // value 3.
                Chunk base = new Chunk(0);
                Chunk prefix = new Chunk(Engine.concat(Engine.text("a"), base), 0);
                Chunk first = new Chunk(1, 0);
                Chunk firstPath = Engine.concat(first, prefix);
                GameObject firstChild = new GameObject(firstPath, Heap.children(this), 3,
                        82);
                this.slots[0]  = firstChild;
                Chunk second = new Chunk(2, 0);
                Chunk secondPath = Engine.concat(second, prefix);
                GameObject secondChild = new GameObject(secondPath, Heap.children(this), 3,
                        82);
                this.slots[1]  = secondChild;
                return;
            case 46:
                // Kind 46 builds the largest layout: six-entry arrays, 42-entry int arrays in
                // slots 31 and 32, two-entry flag arrays, a 44-entry short array and a 6 by 9 int
                // table. It then sets many word and short indices, most of them to -1.
                Heap.allocate((short) 46, 37, 8, 0, 25, 1, 0, -1, this);
                this.slots[20]  = new GameObject[6];
                this.slots[28]  = new int[6];
                this.slots[31]  = new int[42];
                this.slots[32]  = new int[42];
                this.slots[30]  = new int[6];
                this.slots[23]  = new int[6];
                this.slots[24]  = new int[6];
                this.slots[21]  = new int[3];
                this.slots[25]  = new int[2];
                this.slots[4]  = new boolean[6];
                this.slots[8]  = new boolean[2];
                this.slots[10]  = new byte[2];
                this.slots[3]  = new boolean[2];
                this.slots[2]  = new boolean[2];
                this.slots[7]  = new boolean[2];
                this.slots[5]  = new boolean[2];
                this.slots[6]  = new boolean[2];
                this.slots[36]  = new short[44];
                this.slots[35]  = new int[6][9];
                this.slots[22]  = new int[6];
                this.slots[9]  = new boolean[6];
                this.slots[26]  = new int[6];
                this.slots[27]  = new int[6];
                this.slots[33]  = new int[6];
                this.slots[34]  = new int[6];
                this.slots[29]  = new int[6];
                Heap.setWord(10, 100, this);
                Engine.setShort(4, (short) 0, this);
                Engine.setShort(3, (short) 0, this);
                Engine.setShort(5, (short) 0, this);
                Engine.setShort(6, (short) 4, this);
                Heap.setWord(2, -1, this);
                Heap.setWord(8, -1, this);
                Heap.setWord(6, -1, this);
                Heap.setWord(21, -1, this);
                Engine.setShort(7, (short) 0, this);
                Heap.setWord(20, -1, this);
                Heap.setWord(3, -1, this);
                Heap.setWord(1, 25, this);
                Heap.setWord(14, -1, this);
                Heap.setWord(11, -1, this);
                Engine.setShort(2, (short) -1, this);
                // Seeds the six-entry tables: slot 26 holds 0 to 5, and slot 27 holds each index
                // minus one, so entry 0 is -1 and entry 5 is 4; slot 29 starts at -1, and slots 33
                // and 34 start at 0.
                for (int i3 = 0; i3 < 6; i3++) {
                    ((GameObject[]) this.slots[20] )[i3] = null;
                    ((int[]) this.slots[26] )[i3] = i3;
                    ((int[]) this.slots[27] )[i3] = i3 - 1;
                    ((int[]) this.slots[33] )[i3] = 0;
                    ((int[]) this.slots[34] )[i3] = 0;
                    ((int[]) this.slots[29] )[i3] = -1;
                }
                // Engine.reset is called once the arrays above are in place; the kind 20 tables
                // object is attached at slot 11 only after it returns.
                Engine.reset(this);
                GameObject tables = new GameObject(20);
                this.slots[11]  = tables;
                return;
            case 47:
                Heap.allocate((short) 47, 2, 0, -1, 0, -1, 0, -1, this);
                // Kind 47 keeps a tag 78 child in slot 1. Slot 0 gets element 0 of the Slot array
                // that Heap.root() holds in its slot 1, so that array must exist and be non-empty
                // before this kind is built, or the cast or the index throws.
                GameObject child = new GameObject(78);
                this.slots[1]  = child;
                Slot firstSlot = ((Slot[]) Heap.root().slots[1])[0];
                this.slots[0]  = firstSlot;
                this.stage = 1;
                // Both this object and the engine's active object end with stage 1; the check only
                // skips a write that would not change the value.
                GameObject active = Engine.active();
                if (active.stage != 1) {
                    active.stage = 1;
                }
                return;
            case 49:
                Heap.allocate((short) 49, 1, 0, -1, 1, 0, 0, -1, this);
                return;
            case 52:
                Heap.allocate((short) 52, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[1]  = null;
                // Kind 52 sets threshold and then limit to 255 and keeps a kind 32 holder in slot
                // 0. It also stores itself in slot 4 of Engine.display, replacing whatever was
                // there, so Engine.display must already be set.
                this.threshold = 255;
                GameObject holder = new GameObject(32);
                this.slots[0]  = holder;
                this.limit = this.threshold;
                Engine.display.slots[4] = this;
                // Slot 1 ends up holding a one-entry array with a Slot built from 2.
                Slot[] slotList = new Slot[1];
                for (int n3 = 0; n3 < 1; ++n3) {
                    slotList[n3] = new Slot(2);
                }
                this.slots[1]  = slotList;
                return;
            case 53:
                Heap.allocate((short) 53, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 56:
                Heap.allocate((short) 56, 18, 0, -1, 0, -1, 0, -1, this);
                return;
            case 65:
                Heap.allocate((short) 65, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 68:
                Heap.allocate((short) 68, 3, 0, -1, 1, 0, 0, -1, this);
                return;
            case 72:
                Heap.allocate((short) 72, 3, 0, -1, 0, -1, 0, -1, this);
                // Kind 72 starts with an empty String in slot 1 and null in slot 0.
                Object text = new String();
                this.slots[1]  = text;
                this.slots[0]  = null;
                return;
            case 73:
                Heap.allocate((short) 73, 5, 0, -1, 6, 0, 0, -1, this);
                // Kind 73 clears slots 2 and 3, writes 0 at int index 4 and puts a chunk built
                // from 0 in slot 1.
                this.slots[2]  = null;
                this.slots[3]  = null;
                Heap.setInt(4, 0, this);
                Object buffer = new Chunk(0);
                this.slots[1]  = buffer;
                return;
            case 74:
                // Kind 74 ends with a 1 by 128 int table in slot 3, the values 1 to 6 in a six-int
                // array in slot 2, -1 at int index 1, and an Entity in slot 1 that points back to
                // this object through canvas.
                Heap.allocate((short) 74, 4, 0, -1, 3, 0, 0, -1, this);
                this.slots[3]  = (int[][]) null;
                this.slots[2]  = null;
                Heap.setInt(1, -1, this);
                this.slots[3]  = new int[1][128];
                this.slots[2]  = new int[6];
                ((int[]) this.slots[2] )[0] = 1;
                ((int[]) this.slots[2] )[1] = 2;
                ((int[]) this.slots[2] )[2] = 3;
                ((int[]) this.slots[2] )[3] = 4;
                ((int[]) this.slots[2] )[4] = 5;
                ((int[]) this.slots[2] )[5] = 6;
                Entity listEntity = new Entity(14);
                this.slots[1]  = listEntity;
                ((Entity) this.slots[1] ).canvas = this;
                return;
            case 75:
                Heap.allocate((short) 75, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[0]  = null;
                return;
            case 78:
                Heap.allocate((short) 78, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            case 81:
                Heap.allocate((short) 81, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1]  = null;
                Heap.setInt(1, 15, this);
                return;
            case 85:
                Heap.allocate((short) 85, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 87:
                Heap.allocate((short) 87, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1]  = null;
                Heap.setInt(1, 15, this);
                return;
            case 90:
                Heap.allocate((short) 90, 2, 0, -1, 0, -1, 0, -1, this);
                // Kind 90 only sets limit to 255, the same value kind 52 gives it.
                this.limit = 255;
                return;
            case 91:
                Heap.allocate((short) 91, 1, 0, -1, 1, 0, 0, -1, this);
                Heap.setInt(0, 0, this);
                return;
            case 92:
                Heap.allocate((short) 92, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1]  = null;
                Heap.setInt(1, 15, this);
                return;
            case 95:
                // Kind 95 writes 0 at int index 0, keeps an Entity in slot 1 that points back to
                // this object through canvas, and keeps a 13-int array in slot 2.
                Heap.allocate((short) 95, 3, 0, -1, 5, 0, 0, -1, this);
                this.slots[2]  = null;
                Heap.setInt(0, 0, this);
                Entity formEntity = new Entity(14);
                this.slots[1]  = formEntity;
                ((Entity) this.slots[1] ).canvas = this;
                this.slots[2]  = new int[13];
                return;
            case 96:
                Heap.allocate((short) 96, 8, 0, -1, 1, 0, 0, -1, this);
                // Kind 96 stores a java.util.Vector that starts with capacity 0 and grows by 32
                // elements each time it fills.
                Vector vector = new Vector(0, 32);
                this.slots[6]  = vector;
                return;
            case 97:
                Heap.allocate((short) 97, 1, 0, -1, 2, 0, 0, -1, this);
                // Kind 97 sets mode to 1.
                this.mode = 1;
                return;
        }
        // Reached only by kinds that have no case above; the tag 101 object gets no further setup.
        Heap.allocate((short) 101, 2, 0, -1, 0, -1, 0, -1, this);
    }

    /**
     * Builds a tag 69 byte buffer: the length n goes to int index 0 and a byte array of n entries
     * goes into slot 1, so a negative n throws NegativeArraySizeException after the allocation has
     * already run.
     */
    public GameObject(int n, int n2) {
        Heap.allocate((short) 69, 2, 0, -1, 2, 0, 0, -1, this);
        this.slots[1]  = null;
        Heap.setInt(0, n, this);
        this.stage = 1;
        this.slots[1]  = new byte[n];
    }

    /**
     * Builds the tag 82 child that kind 42 uses: slot 2 holds a new chunk built from ec, int index
     * 0 holds n, and slot 1 holds the children array itself, so the caller and the child share one
     * array.
     */
    private GameObject(Chunk ec, GameObject[] children, int n, int n2) {
        Heap.allocate((short) 82, 3, 0, -1, 2, 0, 0, -1, this);
        this.slots[1]  = null;
        Chunk chunk = new Chunk(ec, 0);
        this.slots[2]  = chunk;
        Heap.setInt(0, n, this);
        this.slots[1]  = children;
    }

    /**
     * Builds a tag 79 object that keeps new chunks made from ec, ec2, ec5 and ec4 at slots 1, 3, 2
     * and 0, so a caller must pass arguments in parameter order, not slot order.
     */
    public GameObject(Chunk ec, Chunk ec2, Chunk ec3, Chunk ec4, Chunk ec5, Drawable drawable) {
        Heap.allocate((short) 79, 4, 0, -1, 0, -1, 0, -1, this);
        Chunk ec6 = new Chunk(ec, 0);
        this.slots[1]  = ec6;
        Chunk ec7 = new Chunk(ec2, 0);
        this.slots[3]  = ec7;
        Chunk ec8 = new Chunk(ec5, 0);
        this.slots[2]  = ec8;
        Chunk ec9 = new Chunk(ec4, 0);
        this.slots[0]  = ec9;
        new Chunk(ec3, 0);
    }

    /**
     * Builds a tag 63 positioned object that records six more ints, not in parameter order: n3
     * goes to index 9, n4 to 6, n5 to 7, n6 to 8, n7 to 4 and n8 to 5, and index 3 gets 2, as in
     * the kind-based positioned constructor.
     */
    public GameObject(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        Heap.allocate((short) 63, 10, 0, -1, 10, 0, 0, -1, this);
        Engine.setPosition(n, n2, this);
        Heap.setInt(3, 2, this);
        Heap.setInt(9, n3, this);
        Heap.setInt(6, n4, this);
        Heap.setInt(7, n5, this);
        Heap.setInt(4, n7, this);
        Heap.setInt(8, n6, this);
        Heap.setInt(5, n8, this);
    }

    /**
     * Builds a positioned object with n3 at int index 4 and 1 at index 3; n4 picks the tag, with 7
     * giving tag 7 and any other value tag 89, and the rest of the setup is the same either way.
     */
    public GameObject(int n, int n2, int n3, int n4) {
        if (n4 == 7) {
            Heap.allocate((short) 7, 8, 0, -1, 6, 0, 0, -1, this);
            Engine.setPosition(n, n2, this);
            Heap.setInt(4, n3, this);
            Heap.setInt(3, 1, this);
            return;
        }
        Heap.allocate((short) 89, 8, 0, -1, 6, 0, 0, -1, this);
        Engine.setPosition(n, n2, this);
        Heap.setInt(4, n3, this);
        Heap.setInt(3, 1, this);
    }

    /**
     * Builds a bounded object from five ints through Engine.setBounds; an n6 of 99 gives tag 99
     * and any other value gives tag 67.
     */
    public GameObject(int n, int n2, int n3, int n4, int n5, int n6) {
        if (n6 == 99) {
            Heap.allocate((short) 99, 10, 0, -1, 8, 0, 0, -1, this);
            Engine.setBounds(n, n2, n3, n4, n5, this);
            return;
        }
        Heap.allocate((short) 67, 10, 0, -1, 8, 0, 0, -1, this);
        Engine.setBounds(n, n2, n3, n4, n5, this);
    }

    /**
     * Builds a tag 25 object and passes the chunk, byte and int to Engine.initFromData with the
     * flag true; the image-pair constructor passes false to Engine.initPair.
     */
    public GameObject(Chunk ec, byte b, int n) {
        Heap.allocate((short) 25, 4, 0, -1, 4, 0, 0, -1, this);
        Engine.initFromData(ec, b, n, true, this);
    }

    /**
     * Builds either a tag 8 object, for any kind except 55, or a tag 55 object that reads a header
     * from a stream.
     */
    public GameObject(Chunk image, int kind) {
        if (kind != 55) {
            // For kinds other than 55, slot 3 is cleared and a copy of image goes into slot 2
            // before Heap.load runs, so load finds the chunk already in place.
            Heap.allocate((short) 8, 4, 0, -1, 1, 0, 0, -1, this);
            this.slots[3]  = null;
            Chunk copy = new Chunk(image, 0);
            this.slots[2] = copy;
            Heap.load(this);
        } else {
            // For kind 55, slot 1 gets a four-byte buffer, and slot 2 gets a new chunk that
            // Heap.copy fills with a name built from image and resource strings 46 and 47.
            Heap.allocate((short) 55, 4, 0, -1, 5, 0, 0, -1, this);
            this.slots[1] = new byte[4];
            Chunk ec = new Chunk(0);
            this.slots[2] = ec;
            Chunk target = (Chunk) this.slots[2];
            Chunk suffixed = Engine.concat(image, Heap.resourceString((short) 47));
            Heap.copy(Engine.concat(Heap.resourceString((short) 46), suffixed), target);
            // The check reads slot 3, so the header is read only when Heap.openStream has left a
            // stream there; otherwise the object keeps only its allocation, buffer and name.
            Heap.openStream(0, this);
            if ((InputStream) this.slots[3] != null) {
                // Int index 1 starts at 4096 and index 4 takes Engine.fill(1, this); both are
                // overwritten below once the two header ints have been read.
                Heap.setInt(1, 4096, this);
                Heap.setInt(4, Engine.fill(1, this), this);
                int first = Heap.readInt(this);
                int second = Heap.readInt(this);
                Heap.setInt(2, Engine.fill(2, this) + 8, this);
                // first becomes second when it is zero or larger than second: first 0 with second
                // 500 gives 500, first 800 with second 500 gives 500, and first 300 with second
                // 500 keeps 300.
                if (first == 0 || second < first) {
                    first = second;
                }
                // The chosen first value goes to indices 4 and 3 and second goes to index 1; index
                // 2 keeps the Engine.fill(2, this) result plus 8, and Engine.close(0, this) then
                // closes the stream.
                Heap.setInt(4, first, this);
                Heap.setInt(1, second, this);
                Heap.setInt(3, first, this);
                Engine.close(0, this);
            }
        }
    }

    /**
     * Builds a tag 13 object and passes both image chunks to Engine.initPair with the flag false.
     */
    public GameObject(Chunk image, Chunk image1) {
        Heap.allocate((short) 13, 3, 0, -1, 1, 0, 0, -1, this);
        Engine.initPair(image, image1, false, this);
    }
}
