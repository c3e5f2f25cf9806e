/**
 * Static helpers that read and write the typed arrays held in an ObjectNode's slots array, with
 * small factories for short arrays, node groups, widgets and two-byte text items. Slot 0 is used
 * as a short or int array, slot 1 as an int table behind the fixed-index setSlotN and getSlotN
 * wrappers, slot 2 as a child node and slot 21 as an int lookup table. Multi-byte values go out
 * through setByteSlot one byte at a time, high byte first. Two walkers follow links: one over
 * Widget.next, one over the byte table in Decoder.buffer.
 */
public final class ActionTicker {

    public static int indexOfShort(short value, ObjectNode node) {
        // Only the first four entries of the short array in slot 0 are scanned, and the first
        // match wins; an array shorter than four with no earlier match throws.
        for (int i = 0; i < 4; i++) {
            if (value == ((short[])node.slots[0])[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each int keeps only its low 16 bits, so 70000 is stored as 4464.
     */
    public static short[] newShortTriple(int a, int b, int c) {
        short[] values = new short[3];
        values[0] = (short)a;
        values[1] = (short)b;
        values[2] = (short)c;
        return values;
    }

    public static ObjectNode getChildContext(ObjectNode node) {
        return (ObjectNode)node.slots[2];
    }

    public static void writeShort(short value, ObjectNode node) {
        // The high byte is written first, so 0x1234 goes out as 0x12 then 0x34; swapping the calls
        // would reverse the byte order the reader sees.
        setByteSlot((byte)(value >> 8), node);
        setByteSlot((byte)(value & 0xFF), node);
    }

    public static void flushState(Widget widget) {
        Decoder.handleKey(widget.pending, true, widget);
    }

    public static void applyFlags(boolean a, boolean b, Widget widget) {
        applyFlags(a, b, true, widget);
    }

    public static boolean isInNodeChain(Widget node, Widget target) {
        // The start node itself counts as a match, a null start gives false, and a cycle that
        // never reaches target loops forever.
        while (node != null) {
            if (node == target) {
                return true;
            }
            node = node.next;
        }
        return false;
    }

    private static ObjectNode getContextAt(int index, ObjectNode node) {
        // The key from Decoder indexes the ObjectNode array kept in slot 1.
        int key = Decoder.extractBits(index, 32767, 0);
        return ((ObjectNode[])node.slots[1])[key];
    }

    public static int getIndexedValue(ObjectNode node) {
        // The short is narrowed to a signed byte first, so stored values from 128 to 255 become
        // negative indexes and the array access throws.
        int index = (byte)Decoder.getShortAt(0, node);
        return ((int[])node.slots[21])[index];
    }

    public static void writeBit(boolean value, ObjectNode node) {
        if (value) {
            setByteSlot((byte)1, node);
        } else {
            setByteSlot((byte)0, node);
        }
    }

    public static void setNodeShortAt(int index, int value, Widget node) {
        // The pending field is cleared on every store, before the value is written.
        node.pending = 0;
        node.values[index] = (short)value;
    }

    public static void setFlag(boolean value, ObjectNode node) {
        // Any true stores 1 and any false stores 0.
        node.flags = value ? (short)1 : 0;
    }

    public static void setFlagIndexed(boolean value, ObjectNode node) {
        int index = Decoder.getIntAt(1, node);
        isInSameGroup(index, value, node);
    }

    public static ObjectNode[] createContexts(ObjectNode node) {
        ObjectNode[] contexts = new ObjectNode[3];
        // The three nodes differ only in their first constructor argument.
        contexts[2] = new ObjectNode(1199, 40);
        contexts[0] = new ObjectNode(18, 40);
        contexts[1] = new ObjectNode(4, 40);
        return contexts;
    }

    private static void assignFlag(boolean value, ObjectNode node) {
        node.flags = value ? (short)1 : 0;
    }

    public static TextItem wrapByte(byte value) {
        // The value is followed by a zero byte, giving a two-byte buffer.
        byte[] data = new byte[2];
        data[0] = value;
        data[1] = 0;
        TextItem item = new TextItem(data, 2);
        return item;
    }

    public static int getLength() {
        return 4;
    }

    // Follows the link table from start until target is hit or the chain ends at -1.
    public static boolean isReachable(byte start, byte target) {
        byte[] next = Decoder.buffer;
        byte current = start;
        // Target is tested before the -1 end marker, so a target of -1 returns true once the chain
        // ends; any other negative link throws, and a cycle that never hits target never returns.
        while (current != target) {
            if (current == -1) {
                return false;
            }
            current = next[current];
        }
        return true;
    }

    public static Widget[] newStateNodes(int count) {
        // A count of zero yields an empty array; a negative count throws.
        Widget[] children = new Widget[count];
        for (int i = 0; i < count; i++) {
            children[i] = new Widget(2);
        }
        return children;
    }

    public static Widget getNodeElement(int index, Widget node) {
        return node.children[index];
    }

    public static TextItem[] newByteStreams(int count) {
        TextItem[] items = new TextItem[count];
        for (int i = 0; i < count; i++) {
            items[i] = new TextItem(2);
        }
        return items;
    }

    public static byte readByte1(ObjectNode node) {
        return (byte)Decoder.getShortAt(1, node);
    }

    public static boolean isActive(ObjectNode node) {
        return node.state != 0;
    }

    public static byte readByte2(ObjectNode node) {
        return (byte)Decoder.getShortAt(2, node);
    }

    public static void setSlot2(int value, ObjectNode node) {
        setEntryAt(2, value, node);
    }

    public static void setSlot8(int value, ObjectNode node) {
        setEntryAt(8, value, node);
    }

    private static void setSlot15(int value, ObjectNode node) {
        setEntryAt(15, value, node);
    }

    public static void checkFlag(byte value, ObjectNode node) {
        Decoder.setShortAt(2, value, node);
    }

    public static void setSlot19(int value, ObjectNode node) {
        setEntryAt(19, value, node);
    }

    public static short[] newShortPair(short a, short b) {
        short[] values = new short[2];
        values[0] = a;
        values[1] = b;
        return values;
    }

    public static int mergeBits(int value, int mask, int bits, int shift) {
        // Bits set in bits are cleared, then mask is shifted in; for value 0xFF, bits 0x0F, mask
        // 3, shift 2 the result is 0xF0 | 0x0C = 0xFC. Bits of mask outside the cleared region are
        // not masked off.
        value = value & ~bits;
        value = value | (mask << shift);
        return value;
    }

    public static int getSlot19(ObjectNode node) {
        return getEntryAt(19, node);
    }

    public static int getSlot15(ObjectNode node) {
        return getEntryAt(15, node);
    }

    private static int readSlot2(ObjectNode node) {
        return Decoder.getIntAt(2, node);
    }

    public static int getSlot3(ObjectNode node) {
        return getEntryAt(3, node);
    }

    public static int getSlot14(ObjectNode node) {
        return getEntryAt(14, node);
    }

    private static int readSlot1(ObjectNode node) {
        return Decoder.getIntAt(1, node);
    }

    public static int getSlot2(ObjectNode node) {
        return getEntryAt(2, node);
    }

    private static void resetState(Widget widget) {
        Decoder.releaseSlots(widget.node);
        Decoder.updateNode(true, widget.node);
    }

    public static void setIntAt(int index, int value, ObjectNode node) {
        ((int[])node.slots[0])[index] = value;
    }

    public static void setEntryAt(int index, int value, ObjectNode node) {
        // Slot 1 must hold an int array here; each setSlotN and getSlotN call goes through this
        // pair with its fixed index.
        int[] table = (int[])node.slots[1];
        table[index] = value;
    }

    public static int getEntryAt(int index, ObjectNode node) {
        int[] table = (int[])node.slots[1];
        return table[index];
    }

    public static int hashMod(int value) {
        // Java's % keeps the sign of the random value, so the result may be negative, and a value
        // of zero throws ArithmeticException.
        return Decoder.nextRandom(false) % value;
    }
}
