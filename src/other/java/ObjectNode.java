/*
 * Builds nodes of many kinds. Every constructor first calls ActionTicker.initSlots with a short
 * kind code, several size arguments and the new node. It then fills chosen entries of slots, sets
 * indexed values through ActionTicker.setIntAt, ActionTicker.setEntryAt and Decoder.setShortAt, or
 * sets the short fields directly. The int constructor maps a mode number to a kind code through
 * one switch; the other constructors either fix their code or pick one by a kind argument. Several
 * kinds nest further ObjectNode, Widget, TextItem or Slot objects, and some reach Decoder's shared
 * nodes (rootNode, mainNode, currentNode), which must already exist when those kinds are built.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * Size rules that hold in every constructor here, for the node being built. The second initSlots
 * argument is greater than the highest slots index written, the fifth is greater than every
 * setIntAt or setEntryAt index, and the third is greater than every setShortAt index. Keep these
 * in step when adding a slot or an index.
 */
public final class ObjectNode {
    /**
     * The shown constructors set flags (kinds 27 and 45), level (41, 43, 82 and the byte-buffer
     * kind 40), timer (45), state (14) and count (78 and 82). Nothing shown here writes mode.
     */
    public byte mode;
    public short flags;
    public short level;
    public short timer;
    public short state;
    public short count;
    /**
     * Mixed storage whose layout depends on the kind. An entry may hold a child ObjectNode, a
     * Widget, a TextItem, a Slot array, a String, a Vector, an InputStream or a primitive array,
     * so every read must cast to whatever that kind stored at that index.
     */
    public Object[] slots;

    /**
     * Modes 15, 21, 69 and 83 pass their own number as the kind code. Modes 55, 58 and 87 all
     * become kind 55. Any mode without a case, for example 7 or 20, becomes kind 20 with no
     * further setup.
     */
    public ObjectNode(int mode) {
        switch (mode) {
            case 0:
                ActionTicker.initSlots((short) 0, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 1:
                ActionTicker.initSlots((short) 1, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 2:
                ActionTicker.initSlots((short) 2, 1, 0, -1, 1, 0, 0, -1, this);
                ActionTicker.setIntAt(0, 0, this);
                return;
            case 3:
                ActionTicker.initSlots((short) 3, 1, 0, -1, 1, 0, 0, -1, this);
                ActionTicker.setIntAt(0, 0, this);
                return;
            case 4:
                ActionTicker.initSlots((short) 4, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 5:
                ActionTicker.initSlots((short) 5, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 6:
                ActionTicker.initSlots((short) 6, 5, 0, -1, 0, -1, 0, -1, this);
                // The widget gets this node as its owner right after creation, linking the two
                // both ways; kinds 86 and 90 do the same in slot 1.
                this.slots[4] = new Widget(9);
                ((Widget) this.slots[4]).owner = this;
                return;
            case 8:
                ActionTicker.initSlots((short) 8, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 12:
                ActionTicker.initSlots((short) 12, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 14:
                ActionTicker.initSlots((short) 14, 2, 0, -1, 6, 0, 0, -1, this);
                this.state = 0;
                return;
            case 15:
            case 21:
                // Same layout as kinds 48, 64, 69 and 83: two slots with slots[1] cleared, and
                // indexed value 1 set to 0xf.
                ActionTicker.initSlots((short) mode, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                ActionTicker.setIntAt(1, 0xf, this);
                return;
            case 16:
                ActionTicker.initSlots((short) 16, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 19:
                ActionTicker.initSlots((short) 19, 3, 0, -1, 0, -1, 0, -1, this);
                String text = new String();
                this.slots[1] = text;
                this.slots[0] = null;
                return;
            case 22:
                ActionTicker.initSlots((short) 22, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 24:
                ActionTicker.initSlots((short) 24, 1, 0, -1, 1, 0, 0, -1, this);
                ActionTicker.setIntAt(0, 2, this);
                return;
            case 26:
                ActionTicker.initSlots((short) 26, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 27:
                ActionTicker.initSlots((short) 27, 2, 0, -1, 0, -1, 0, -1, this);
                this.flags = 255;
                return;
            case 29:
                ActionTicker.initSlots((short) 29, 4, 0, -1, 2, 0, 0, -1, this);
                this.slots[3] = new int[12];
                ActionTicker.setIntAt(0, -1, this);
                return;
            case 30:
                ActionTicker.initSlots((short) 30, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 32:
                ActionTicker.initSlots((short) 32, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 34:
                ActionTicker.initSlots((short) 34, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 35:
                ActionTicker.initSlots((short) 35, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 36:
                ActionTicker.initSlots((short) 36, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 38:
                ActionTicker.initSlots((short) 38, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 39:
                ActionTicker.initSlots((short) 39, 1, 0, -1, 1, 0, 0, -1, this);
                return;
            case 41:
                ActionTicker.initSlots((short) 41, 6, 0, -1, 6, 0, 0, -1, this);
                this.level = 0;
                return;
            case 43:
                ActionTicker.initSlots((short) 43, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[1] = new ObjectNode(57);
                // Decoder.rootNode().slots[1] must hold a Slot array with at least one element. If
                // it is null, this throws NullPointerException; if it is another type,
                // ClassCastException; if it is empty, ArrayIndexOutOfBoundsException. The node
                // keeps a reference to that shared first Slot, not a copy.
                Slot firstSlot = ((Slot[]) Decoder.rootNode().slots[1])[0];
                this.slots[0] = firstSlot;
                this.level = 1;
                return;
            case 45:
                ActionTicker.initSlots((short) 45, 2, 0, -1, 0, -1, 0, -1, this);
                this.slots[1] = null;
                this.timer = 255;
                this.slots[0] = new ObjectNode(47);
                // timer is set to 255 first, so flags also ends up 255.
                this.flags = this.timer;
                // This node replaces whatever Decoder.mainNode held in slots[5], so mainNode must
                // exist and have at least six slots. The registration happens before slots[1]
                // receives its Slot list.
                Decoder.mainNode.slots[5] = this;
                Slot[] slotList = new Slot[1];
                // The loop runs exactly once and yields a one-element list holding Slot(3).
                for (int index = 0; index < 1; ++index) {
                    slotList[index] = new Slot(3);
                }
                this.slots[1] = slotList;
                return;
            case 46:
                ActionTicker.initSlots((short) 46, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 47:
                ActionTicker.initSlots((short) 47, 3, 0, -1, 1, 0, 0, -1, this);
                this.slots[1] = new ObjectNode[1];
                this.slots[2] = new int[1];
                return;
            case 48:
                ActionTicker.initSlots((short) 48, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                ActionTicker.setIntAt(1, 0xf, this);
                return;
            case 51:
                ActionTicker.initSlots((short) 51, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 52:
                ActionTicker.initSlots((short) 52, 3, 0, -1, 0, -1, 0, -1, this);
                this.slots[2] = null;
                this.slots[0] = null;
                return;
            case 53:
                ActionTicker.initSlots((short) 53, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 54:
                ActionTicker.initSlots((short) 54, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 55:
            case 58:
            case 87:
                ActionTicker.initSlots((short) 55, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 57:
                ActionTicker.initSlots((short) 57, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            case 59:
                ActionTicker.initSlots((short) 59, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 61:
                ActionTicker.initSlots((short) 61, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 64:
                ActionTicker.initSlots((short) 64, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                ActionTicker.setIntAt(1, 0xf, this);
                return;
            case 65:
                // Six-entry tables of child nodes, widgets and ints, plus a 42-entry child table.
                // The third initSlots argument, 0xb, covers the setShortAt indices 3, 5, 6 and 7,
                // all of which start at -1.
                ActionTicker.initSlots((short) 65, 0xb, 0xb, 0, 0xc, 1, 0, -1, this);
                this.slots[2] = new ObjectNode[6];
                this.slots[9] = new ObjectNode[42];
                this.slots[6] = new Widget[6];
                this.slots[10] = new int[6];
                Decoder.setShortAt(5, (short) -1, this);
                Decoder.setShortAt(6, (short) -1, this);
                Decoder.setShortAt(7, (short) -1, this);
                Decoder.setShortAt(3, (short) -1, this);
                ActionTicker.setEntryAt(4, 1, this);
                return;
            case 66:
                // Most tables have six entries, matching the loop below. Slots 0x18 and 0x19 hold
                // 42 ints, slots[0x1c] is a 6 by 9 grid, and slots[0x1d] holds 44 shorts.
                ActionTicker.initSlots((short) 66, 0x1e, 6, 0, 0x15, 1, 0, -1, this);
                this.slots[0xd] = new ObjectNode[6];
                this.slots[0x15] = new int[6];
                this.slots[0x18] = new int[42];
                this.slots[0x19] = new int[42];
                this.slots[0x17] = new int[6];
                this.slots[0x10] = new int[6];
                this.slots[0x11] = new int[6];
                this.slots[0xe] = new int[3];
                this.slots[0x12] = new int[2];
                this.slots[2] = new boolean[6];
                this.slots[0x1d] = new short[44];
                this.slots[0x1c] = new int[6][9];
                this.slots[0xf] = new int[6];
                this.slots[3] = new boolean[6];
                this.slots[0x13] = new int[6];
                this.slots[0x14] = new int[6];
                this.slots[0x1a] = new int[6];
                this.slots[0x1b] = new int[6];
                this.slots[0x16] = new int[6];
                ActionTicker.setEntryAt(10, 100, this);
                Decoder.setShortAt(2, (short) 0, this);
                Decoder.setShortAt(1, (short) 0, this);
                Decoder.setShortAt(3, (short) 0, this);
                Decoder.setShortAt(4, (short) 4, this);
                ActionTicker.setEntryAt(2, -1, this);
                ActionTicker.setEntryAt(8, -1, this);
                ActionTicker.setEntryAt(17, -1, this);
                ActionTicker.setEntryAt(6, -1, this);
                Decoder.setShortAt(5, (short) 0, this);
                ActionTicker.setEntryAt(16, -1, this);
                ActionTicker.setEntryAt(3, -1, this);
                // slots[13] is the same entry as slots[0xd]. After the loop, slots[0x13] holds 0,
                // 1, 2, 3, 4, 5 and slots[0x14] holds -1, 0, 1, 2, 3, 4, each one less than its
                // index. The zero and null writes match Java's defaults for new arrays.
                for (int index = 0; index < 6; ++index) {
                    ((ObjectNode[]) this.slots[13])[index] = null;
                    ((int[]) this.slots[0x13])[index] = index;
                    ((int[]) this.slots[0x14])[index] = index - 1;
                    ((int[]) this.slots[0x1a])[index] = 0;
                    ((int[]) this.slots[0x1b])[index] = 0;
                    ((int[]) this.slots[0x16])[index] = -1;
                }
                // reset runs only after every table above is allocated and filled. slots[4]
                // receives its kind-71 child only after reset returns.
                ActionTicker.reset(this);
                this.slots[4] = new ObjectNode(71);
                return;
            case 67:
                ActionTicker.initSlots((short) 67, 6, 0, -1, 2, 0, 0, -1, this);
                this.slots[5] = new int[6];
                ActionTicker.setIntAt(1, -1, this);
                for (int index = 0; index < 6; ++index) {
                    ((int[]) this.slots[5])[index] = -1;
                }
                return;
            case 68:
                ActionTicker.initSlots((short) 68, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 69:
            case 83:
                ActionTicker.initSlots((short) mode, 2, 0, -1, 3, 0, 0, -1, this);
                this.slots[1] = null;
                ActionTicker.setIntAt(1, 0xf, this);
                return;
            case 70:
                ActionTicker.initSlots((short) 70, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 71:
                ActionTicker.initSlots((short) 71, 7, 0, -1, 4, 0, 0, -1, this);
                this.slots[2] = new int[42];
                this.slots[5] = new int[2][3];
                this.slots[6] = new int[2][3];
                this.slots[3] = new int[42];
                this.slots[4] = new int[6];
                int pos = 0;
                int[] values = new int[]{41, 57, 65, 25, 22, 37, 58, 42, 34, 74, 44, 29};
                // The first six values fill slot 5, the next six fill slot 6
                for (int row = 0; row < 2; ++row) {
                    for (int col = 0; col < 3; ++col) {
                        ((int[][]) this.slots[5])[row][col] = values[pos++];
                    }
                }
                // pos continues from 6 here, so slots[6][0][0] gets 58 and slots[6][1][2] gets
                // values[11], which is 29.
                for (int row = 0; row < 2; ++row) {
                    for (int col = 0; col < 3; ++col) {
                        ((int[][]) this.slots[6])[row][col] = values[pos++];
                    }
                }
                return;
            case 73:
                ActionTicker.initSlots((short) 73, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 74:
                ActionTicker.initSlots((short) 74, 5, 0, -1, 6, 0, 0, -1, this);
                this.slots[2] = null;
                this.slots[3] = null;
                ActionTicker.setIntAt(4, 0, this);
                this.slots[1] = new TextItem(2);
                return;
            case 75:
                ActionTicker.initSlots((short) 75, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 76:
                ActionTicker.initSlots((short) 76, 4, 0, -1, 0, -1, 0, -1, this);
                this.slots[1] = new TextItem(Decoder.encodeString("static"), 2);
                this.slots[3] = new TextItem(Decoder.encodeString("wap"), 2);
                this.slots[2] = new TextItem(Decoder.encodeString("wapstatic"), 2);
                new TextItem(Decoder.encodeString(""), 2);
                this.slots[0] = new TextItem(Decoder.encodeString("NULL"), 2);
                return;
            case 78:
                ActionTicker.initSlots((short) 78, 1, 0, -1, 2, 0, 0, -1, this);
                this.count = 1;
                return;
            case 79:
                ActionTicker.initSlots((short) 79, 19, 0, -1, 0, -1, 0, -1, this);
                return;
            case 80:
                ActionTicker.initSlots((short) 80, 0, 0, -1, 0, -1, 0, -1, this);
                // These five writes go to the node returned by Decoder.currentNode(), not to this
                // node, and this node keeps no slots. The call is repeated for each write.
                ActionTicker.setIntAt(20, 5, Decoder.currentNode());
                ActionTicker.setIntAt(26, 5, Decoder.currentNode());
                ActionTicker.setIntAt(22, 6, Decoder.currentNode());
                ActionTicker.setIntAt(23, 6, Decoder.currentNode());
                ActionTicker.setIntAt(27, 6, Decoder.currentNode());
                return;
            case 82:
                ActionTicker.initSlots((short) 82, 1, 0, -1, 0, -1, 0, -1, this);
                this.slots[0] = null;
                this.level = 11;
                this.count = 2;
                short[] shortValues = new short[]{9, 11, 12, 14};
                // slots[0] gets its own four-element array filled from shortValues; this replaces
                // the null written just above.
                this.slots[0] = new short[4];
                for (int index = 0; index < 4; ++index) {
                    ((short[]) this.slots[0])[index] = shortValues[index];
                }
                return;
            case 84:
                ActionTicker.initSlots((short) 84, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 85:
                ActionTicker.initSlots((short) 85, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 86:
                ActionTicker.initSlots((short) 86, 3, 0, -1, 5, 0, 0, -1, this);
                this.slots[2] = null;
                ActionTicker.setIntAt(0, 0, this);
                this.slots[1] = new Widget(9);
                ((Widget) this.slots[1]).owner = this;
                this.slots[2] = new int[13];
                return;
            case 88:
                ActionTicker.initSlots((short) 88, 2, 0, -1, 0, -1, 0, -1, this);
                TextItem empty = new TextItem(2);
                // Both children use the private list constructor with count 3 and share the same
                // prefix, "a" joined to an empty item. They differ only in the leading TextItem(1,
                // 2) versus TextItem(2, 2). Those int literals select TextItem's (int value, int
                // type) constructor.
                TextItem prefix = new TextItem(Decoder.joinText(Decoder.encodeString("a"), empty), 2);
                this.slots[0] = new ObjectNode(Decoder.joinText(new TextItem(1, 2), prefix), ActionTicker.getInstance(this), 3, 10);
                this.slots[1] = new ObjectNode(Decoder.joinText(new TextItem(2, 2), prefix), ActionTicker.getInstance(this), 3, 10);
                return;
            case 90:
                ActionTicker.initSlots((short) 90, 4, 0, -1, 3, 0, 0, -1, this);
                this.slots[3] = (int[][]) null;
                this.slots[2] = null;
                ActionTicker.setIntAt(1, -1, this);
                // slots[3] is a single row of 128 ints, and slots[2] holds the values 1 to 6 in
                // order.
                this.slots[3] = new int[1][128];
                this.slots[2] = new int[6];
                ((int[]) this.slots[2])[0] = 1;
                ((int[]) this.slots[2])[1] = 2;
                ((int[]) this.slots[2])[2] = 3;
                ((int[]) this.slots[2])[3] = 4;
                ((int[]) this.slots[2])[4] = 5;
                ((int[]) this.slots[2])[5] = 6;
                this.slots[1] = new Widget(9);
                ((Widget) this.slots[1]).owner = this;
                return;
            case 94:
                ActionTicker.initSlots((short) 94, 9, 0, -1, 1, 0, 0, -1, this);
                // Uses Vector's (initialCapacity, capacityIncrement) form: it starts with room for
                // no elements and grows by 32 each time it fills.
                Vector vector = new Vector(0, 32);
                this.slots[7] = vector;
                return;
            case 95:
                ActionTicker.initSlots((short) 95, 3, 0, -1, 1, 0, 0, -1, this);
                return;
            case 96:
                ActionTicker.initSlots((short) 96, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 97:
                ActionTicker.initSlots((short) 97, 3, 0, -1, 0, -1, 0, -1, this);
                this.slots[1] = null;
                this.slots[2] = null;
                TextItem emptyText = new TextItem(2);
                // The child is a kind-93 node built by the (TextItem, int) constructor from
                // "gamelib" joined to an empty item. Slots 1 and 2 are parallel 28-entry arrays.
                this.slots[0] = new ObjectNode(Decoder.joinText(Decoder.encodeString("gamelib"), emptyText), 93);
                this.slots[1] = new ObjectNode[28];
                this.slots[2] = new int[28];
                return;
            case 99:
                ActionTicker.initSlots((short) 99, 2, 0, -1, 2, 0, 0, -1, this);
                ActionTicker.setIntAt(0, 28, this);
                return;
            case 102:
                ActionTicker.initSlots((short) 102, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            default:
                ActionTicker.initSlots((short) 20, 0, 0, -1, 0, -1, 0, -1, this);
                return;
        }
    }

    /**
     * Copies first into slot 1, second into slot 3, fifth into slot 2 and fourth into slot 0. Each
     * is a new type-2 TextItem built from the argument's data.
     */
    public ObjectNode(TextItem first, TextItem second, TextItem third, TextItem fourth, TextItem fifth, Renderer renderer) {
        ActionTicker.initSlots((short) 50, 4, 0, -1, 0, -1, 0, -1, this);
        this.slots[1] = new TextItem(first, 2);
        this.slots[3] = new TextItem(second, 2);
        this.slots[2] = new TextItem(fifth, 2);
        this.slots[0] = new TextItem(fourth, 2);
        new TextItem(third, 2);
    }

    /**
     * first and second go to Decoder.initLinks, and indexed value 3 is fixed at 2. The mapping is
     * not in argument order: third to 9, fourth to 6, fifth to 7, sixth to 8, seventh to 4 and
     * eighth to 5.
     */
    public ObjectNode(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth) {
        ActionTicker.initSlots((short) 60, 10, 0, -1, 10, 0, 0, -1, this);
        Decoder.initLinks(first, second, this);
        ActionTicker.setIntAt(3, 2, this);
        ActionTicker.setIntAt(9, third, this);
        ActionTicker.setIntAt(6, fourth, this);
        ActionTicker.setIntAt(7, fifth, this);
        ActionTicker.setIntAt(4, seventh, this);
        ActionTicker.setIntAt(8, sixth, this);
        ActionTicker.setIntAt(5, eighth, this);
    }

    /**
     * Kind 42: first is copied into slot 2 and second into slot 1.
     */
    public ObjectNode(TextItem first, TextItem second, int extra) {
        ActionTicker.initSlots((short) 42, 3, 0, -1, 1, 0, 0, -1, this);
        this.slots[2] = new TextItem(first, 2);
        this.slots[1] = new TextItem(second, 2);
    }

    /**
     * Kind 40: indexed value 0 records size, and slots[1] is a byte array of that length. A size
     * of 0 gives an empty array; a negative size throws NegativeArraySizeException when the array
     * is allocated.
     */
    public ObjectNode(int size, int reserved) {
        ActionTicker.initSlots((short) 40, 2, 0, -1, 2, 0, 0, -1, this);
        this.slots[1] = null;
        ActionTicker.setIntAt(0, size, this);
        this.level = 1;
        this.slots[1] = new byte[size];
    }

    /**
     * Always kind 87, with all filling done by ActionTicker.setSlotsFromText. By contrast, mode 87
     * in the int constructor yields kind 55.
     */
    public ObjectNode(TextItem text, byte code, int value) {
        ActionTicker.initSlots((short) 87, 4, 0, -1, 4, 0, 0, -1, this);
        ActionTicker.setSlotsFromText(text, code, value, true, this);
    }

    /**
     * Maps kind to a code: 49, 89 and 62 become 49; 60 and 103 become 103; the remaining listed
     * kinds keep their number; anything else becomes 81. Every branch passes first and second to
     * Decoder.initLinks.
     */
    public ObjectNode(int first, int second, int kind) {
        switch (kind) {
            case 9:
                ActionTicker.initSlots((short) 9, 0xb, 0, -1, 6, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                // Clears the last of kind 9's eleven slots.
                this.slots[10] = null;
                return;
            case 13:
                ActionTicker.initSlots((short) 13, 10, 0, -1, 5, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                return;
            case 23:
                ActionTicker.initSlots((short) 23, 9, 0, -1, 4, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                return;
            case 31:
                ActionTicker.initSlots((short) 31, 10, 0, -1, 4, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                return;
            case 37:
                ActionTicker.initSlots((short) 37, 10, 0, -1, 5, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                return;
            case 49:
            case 89:
            case 62:
                // These three kinds share code 49 and, unlike the other branches, leave indexed
                // value 3 unset.
                ActionTicker.initSlots((short) 49, 8, 0, -1, 4, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                return;
            case 60:
            case 103:
                ActionTicker.initSlots((short) 103, 10, 0, -1, 4, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                return;
            case 63:
                ActionTicker.initSlots((short) 63, 10, 0, -1, 5, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                return;
            case 72:
                ActionTicker.initSlots((short) 72, 10, 0, -1, 5, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                return;
            case 77:
                ActionTicker.initSlots((short) 77, 0xb, 0, -1, 4, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                // Kind 77 sets indexed value 3 to 4 where the other branches use 2.
                ActionTicker.setIntAt(3, 4, this);
                return;
            case 100:
                ActionTicker.initSlots((short) 100, 10, 0, -1, 5, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                return;
            case 101:
                ActionTicker.initSlots((short) 101, 10, 0, -1, 5, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
                return;
            default:
                ActionTicker.initSlots((short) 81, 10, 0, -1, 5, 0, 0, -1, this);
                Decoder.initLinks(first, second, this);
                ActionTicker.setIntAt(3, 2, this);
        }
    }

    /**
     * Private, so only this class can call it; in the code here only kind 88 uses it. The children
     * array is stored by reference in slots[1], the text is copied as a type-2 item into slot 2,
     * and count goes to indexed value 0.
     */
    private ObjectNode(TextItem text, ObjectNode[] children, int count, int reserved) {
        ActionTicker.initSlots((short) 10, 3, 0, -1, 2, 0, 0, -1, this);
        this.slots[1] = null;
        this.slots[2] = new TextItem(text, 2);
        ActionTicker.setIntAt(0, count, this);
        this.slots[1] = children;
    }

    /**
     * The two branches differ only in the kind code, 89 versus 62. Both store value at index 4 and
     * 1 at index 3.
     */
    public ObjectNode(int first, int second, int value, int kind) {
        if (kind != 89) {
            ActionTicker.initSlots((short) 62, 8, 0, -1, 6, 0, 0, -1, this);
            Decoder.initLinks(first, second, this);
            ActionTicker.setIntAt(4, value, this);
            ActionTicker.setIntAt(3, 1, this);
        } else {
            ActionTicker.initSlots((short) 89, 8, 0, -1, 6, 0, 0, -1, this);
            Decoder.initLinks(first, second, this);
            ActionTicker.setIntAt(4, value, this);
            ActionTicker.setIntAt(3, 1, this);
        }
    }

    /**
     * The branches differ only in the kind code, 44 versus 91. ActionTicker.setSlotsRange receives
     * the five values.
     */
    public ObjectNode(int first, int second, int third, int fourth, int fifth, int kind) {
        if (kind != 44) {
            ActionTicker.initSlots((short) 91, 10, 0, -1, 8, 0, 0, -1, this);
            ActionTicker.setSlotsRange(first, second, third, fourth, fifth, this);
        } else {
            ActionTicker.initSlots((short) 44, 10, 0, -1, 8, 0, 0, -1, this);
            ActionTicker.setSlotsRange(first, second, third, fourth, fifth, this);
        }
    }

    public ObjectNode(TextItem name, int kind) {
        if (kind != 93) {
            ActionTicker.initSlots((short) 58, 4, 0, -1, 5, 0, 0, -1, this);
            this.slots[1] = new byte[4];
            this.slots[2] = new TextItem(2);
            // slots[2] receives the text joined from wrapByte(46), name and wrapByte(47).
            // openResource(0, this) must then leave an InputStream or null in slots[3]; anything
            // else makes the cast below throw ClassCastException.
            ActionTicker.copyLinks(Decoder.joinText(ActionTicker.wrapByte((byte) 46), Decoder.joinText(name, ActionTicker.wrapByte((byte) 47))), (TextItem) this.slots[2]);
            ActionTicker.openResource(0, this);
            // When no stream is present, nothing is read and the indexed values keep whatever
            // initSlots left.
            if ((InputStream) this.slots[3] != null) {
                ActionTicker.setIntAt(1, 4096, this);
                ActionTicker.setIntAt(4, Decoder.getIntAt(1, this), this);
                // The header is read as two ints in order, chunk size first and then total size.
                // Indexed value 2 is then advanced by 8.
                int chunkSize = Decoder.readInt(this);
                int totalSize = Decoder.readInt(this);
                ActionTicker.setIntAt(2, Decoder.getIntAt(2, this) + 8, this);
                // A zero or oversized chunk falls back to the total size
                if (chunkSize == 0 || totalSize < chunkSize) {
                    // For example, chunk 0 with total 500 and chunk 800 with total 500 both become
                    // 500, while chunk 100 with total 500 stays 100.
                    chunkSize = totalSize;
                }
                // These writes replace the earlier values at indices 1 and 4. Afterwards indices 4
                // and 3 hold the chosen chunk size and index 1 holds the total; seekStream(0,
                // this) runs only after they are set.
                ActionTicker.setIntAt(4, chunkSize, this);
                ActionTicker.setIntAt(1, totalSize, this);
                ActionTicker.setIntAt(3, chunkSize, this);
                ActionTicker.seekStream(0, this);
            }
        } else {
            // Kind 93 has a single indexed value. initTable runs only after slots[2] holds the
            // copy of name.
            ActionTicker.initSlots((short) 93, 4, 0, -1, 1, 0, 0, -1, this);
            this.slots[3] = null;
            this.slots[2] = new TextItem(name, 2);
            ActionTicker.initTable(this);
        }
    }
}
