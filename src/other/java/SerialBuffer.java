/**
 * Fixed-size byte array with a cursor for big-endian reads and writes, plus one boolean value.
 * dirty records whether anything changed since the last load or store, and writes set it only when
 * a byte actually differs. writeTo and readFrom exchange a four-byte flag followed by all length
 * bytes with a ChunkStream, which matches getByteSize. Both rewind the cursor and clear dirty.
 */
public final class SerialBuffer {

    public int length;
    public byte[] data = null;
    public boolean dirty;
    public int position;
    public boolean value;

    public SerialBuffer(int size) {
        length = size;
        dirty = true;
        data = new byte[size];
    }

    public final void setFlag(boolean flag) {
        // Once dirty, the buffer stays dirty; otherwise it becomes dirty only when the flag
        // changes.
        dirty = value != flag || dirty;
        value = flag;
    }

    public final void writeByte(byte param1) {
        int offset = position;
        // Writing a byte that is already there leaves dirty as it was, so rewriting identical data
        // does not mark a change.
        if (this.data[offset] != param1) {
            this.data[offset] = param1;
            dirty = true;
        }
        position++;
    }

    public final void writeBoolean(boolean bool) {
        if (bool) {
            writeByte((byte) 1);
            return;
        }
        writeByte((byte) 0);
    }

    public final void writeShort(short param1) {
        writeByte((byte) (param1 >> 8));
        writeByte((byte) (param1 & 255));
    }

    public final void writeInt(int param1) {
        // The high half goes first, so 0x01020304 is stored as 01 02 03 04.
        writeShort((short) (param1 >> 16));
        writeShort((short) (param1 & '\uffff'));
    }

    public final boolean readBoolean() {
        return readByte() == 1;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final short readShort() {
        // The low byte is masked so its sign does not spread into the high bits.
        return (short)(readByte() << 8 | readByte() & 255);
    }

    public final int readInt() {
        return readShort() << 16 | readShort() & '\uffff';
    }

    public final void markDirty() {
        dirty = true;
    }

    public final void rewind() {
        position = 0;
    }

    public final void readFrom(ChunkStream param1) {
        rewind();
        setFlag(param1.readInt() == 1);
        param1.read(data, length);
        // Cleared after setFlag, so a changed flag read from the stream does not leave the buffer
        // dirty.
        dirty = false;
    }

    public final void writeTo(ChunkStream param1) {
        rewind();
        param1.writeInt(value ? 1 : 0);
        param1.write(data, length);
        dirty = false;
    }

    public final int getByteSize() {
        return 4 + length;
    }
}
