/**
 * Holds a typed sequence of values. Most constructors set the type byte and pass their source (a
 * byte, a short, a byte range, another item's data or a size) to a Decoder init method; the (int,
 * int, int) form sets the fields directly. A type-2 item compares by content through
 * ActionTicker.equalsBytes, but only when the other item's type chain reaches 2; items of any
 * other type use identity equality.
 */
public final class TextItem {
    public int[] values;
    public int length;
    public byte type;
    public byte[] data;
    public int offset;

    public final boolean equals(Object o) {
        if (this.type == 2) {
            if (o instanceof TextItem) {
                byte t = ((TextItem) o).type;
                byte[] chain = Decoder.buffer2;
                boolean found;
                // Follow the type chain until it reaches type 2 or ends at -1
                while (true) {
                    // The chain must end at 2 or -1; a cycle that avoids both keeps this loop
                    // running forever. For example, if the other item has type 5 and buffer2[5] is
                    // 2, content is compared.
                    if (t == 2) {
                        found = true;
                        break;
                    } else if (t == -1) {
                        found = false;
                        break;
                    } else {
                        t = chain[t];
                    }
                }
                return found ? ActionTicker.equalsBytes((TextItem) o, this) : false;
            } else {
                return false;
            }
        } else {
            return super.equals(o);
        }
    }

    public TextItem(byte value, int type) {
        this.type = (byte) type;
        Decoder.initFromByte(value, this);
    }

    public TextItem(short value, int type) {
        this.type = (byte) type;
        Decoder.initFromShort(value, this);
    }

    public TextItem(int type) {
        this.type = (byte) type;
        // Type 2 gets a one-byte array read over the empty range 0 to 0. Any other type gets no
        // values and a length of 0x20.
        if (type != 2) {
            this.values = null;
            this.length = 0x20;
            return;
        }
        byte[] dataValues = new byte[1];
        Decoder.initFromRange(dataValues, 0, 0, this);
    }

    public TextItem(TextItem textItem, int offset, int length, int type) {
        this.type = (byte) type;
        Decoder.initFromRange(textItem.data, offset, length, this);
    }

    public TextItem(TextItem textItem, int type) {
        this.type = (byte) type;
        Decoder.initFromRange(textItem.data, 0, Decoder.byteLength(textItem.data), this);
    }

    public TextItem(byte[] value, int type) {
        this.type = (byte) type;
        Decoder.initFromRange(value, 0, Decoder.byteLength(value), this);
    }

    public TextItem(int value1, int value2, int type) {
        this.type = (byte) type;
        this.values = null;
        this.length = value2;
        // values stays null when value1 is 0, while value2 becomes the length either way.
        if (value1 != 0) {
            this.values = new int[value1];
        }
    }

    public TextItem(int value, int type) {
        this.type = (byte) type;
        Decoder.initFromSize(value, this);
    }
}
