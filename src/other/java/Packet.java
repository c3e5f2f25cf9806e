/**
 * Holds an int array with a length, or a byte buffer with an offset, tagged by a kind code that
 * every constructor sets before any BrowserCore helper runs. Byte-array and Packet sources are
 * taken only up to their first zero byte, measured by lengthUntilZero, unless an offset and length
 * are passed. The kind-3 no-argument form is filled from a one-byte zero array with length 0;
 * other kinds get length 32 and no array. For kind 3, equality follows the other packet's kind
 * through Chooser.scratch until it reaches 3, then compares bytes, or -1, giving false; other
 * kinds use identity.
 */
public final class Packet {
    public int[] values;
    public int length;
    public byte kind;
    public int offset;
    public byte[] data;

    public Packet(byte value, int kindCode) {
        kind = (byte) kindCode;
        BrowserCore.initFromByte(value, this);
    }

    public Packet(short value, int kindCode) {
        kind = (byte) kindCode;
        BrowserCore.initFromShort(value, this);
    }

    public final boolean equals(Object o) {
        if (kind != 3) {
            return super.equals(o);
        }
        if (o instanceof Packet) {
            byte kind2 = ((Packet)o).kind;
            while (true) {
                boolean match;
                if (kind2 == 3) {
                    match = true;
                } else if (kind2 == -1) {
                    match = false;
                } else {
                    kind2 = Chooser.scratch[kind2];
                    continue;
                }
                if (match) {
                    return BrowserCore.bytesEqual((Packet)o, this);
                }
                return false;
            }
        }
        return false;
    }

    public Packet(Packet src, int offset, int length, int kindCode) {
        kind = (byte) kindCode;
        BrowserCore.setBytesFrom(src.data, offset, length, this);
    }

    public Packet(Packet src, int kindCode) {
        kind = (byte) kindCode;
        int length = BrowserCore.lengthUntilZero(src.data);
        BrowserCore.setBytesFrom(src.data, 0, length, this);
    }

    public Packet(byte[] data, int kindCode) {
        kind = (byte) kindCode;
        int length = BrowserCore.lengthUntilZero(data);
        BrowserCore.setBytesFrom(data, 0, length, this);
    }

    public Packet(int kindCode) {
        kind = (byte) kindCode;
        if (kindCode != 3) {
            values = null;
            length = 32;
        } else {
            BrowserCore.setBytesFrom(new byte[] { 0 }, 0, 0, this);
        }
    }

    public Packet(int value, int kindCode) {
        kind = (byte) kindCode;
        BrowserCore.writeDecimal(value, this);
    }

    public Packet(int count, int length, int kindCode) {
        kind = (byte) kindCode;
        values = null;
        this.length = length;
        if (count != 0) {
            values = new int[count];
        }
    }
}
