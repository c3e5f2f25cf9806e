/**
 * Buffers one stored record in memory behind a four-byte header that holds a checksum of the
 * payload. In mode 0 the constructor loads the record from RecordStorage and sets ready only when
 * the stored checksum matches. Modes 1 and 2 allocate an empty buffer of payload size plus header
 * and append from just past the header. Reads and writes share position, and writes also push
 * limit, the high-water mark, forward. A write is persisted only by close, which stamps the
 * checksum at offset 0 and saves the first limit bytes.
 */
public final class ChunkStream extends DataStream {

    public int length;
    /**
     * -1 until a size is known; after that it is the record size on read, or the write high-water
     * mark.
     */
    public int marker;
    public int position;
    public boolean ready;
    public byte[] buffer;
    /**
     * End of valid data; the checksum and the save both cover the bytes from the header up to
     * limit.
     */
    public int limit;
    public byte mode;
    public Counter source;
    public byte[] intScratch = new byte[4];

    public final void close() {
        if (mode != 0) {
            // The checksum is stamped before the save so the stored header matches the payload.
            finishWrite();
            RecordStorage.save(source, buffer, limit);
        }
        buffer = null;
        source = null;
    }

    public final void writeInt(int value) {
        intScratch[0] = (byte) (value >> 24 & 255);
        intScratch[1] = (byte) (value >> 16 & 255);
        intScratch[2] = (byte) (value >> 8 & 255);
        intScratch[3] = (byte) (value & 255);
        write(intScratch, 4);
    }

    public final int readInt() {
        // Big-endian: the byte at position is the most significant, and masking with 255 stops
        // sign extension.
        int result = (buffer[position] & 255) << 24
                | (buffer[position + 1] & 255) << 16
                | (buffer[position + 2] & 255) << 8
                | buffer[position + 3] & 255;
        position += 4;
        return result;
    }

    public static boolean canOpen(Counter resource) {
        return RecordStorage.exists(resource);
    }

    private ChunkStream(Counter resource, byte param2, int param3, boolean param4) {
        mode = param2;
        marker = -1;
        source = new Counter(resource);
        switch (mode) {
            case 0:
                initRead();
                break;
            case 1:
            case 2:
                int headerSize = headerSize();
                // For example, a payload capacity of 10 gives a 14-byte buffer with position,
                // limit and marker all at 4.
                length = param3 + headerSize;
                buffer = new byte[length];
                marker = headerSize;
                position = headerSize;
                limit = headerSize;
                ready = true;
        }
    }

    public final int read(byte[] param1, int length) {
        System.arraycopy(buffer, position, param1, 0, length);
        position += length;
        return length;
    }

    public final int write(byte[] bytes, int length) {
        System.arraycopy(bytes, 0, buffer, position, length);
        position += length;
        // Rewriting earlier bytes after seeking back leaves limit unchanged; only writing past it
        // extends the data to be saved.
        if (position > limit) {
            marker = position;
            limit = marker;
        }
        return length;
    }

    private void initRead() {
        probeLength();
        // If the size probe found nothing, marker is still -1, no buffer is allocated and ready
        // ends false.
        length = marker;
        if (length > 0) {
            buffer = new byte[length];
        }
        // loadBuffer replaces the preallocated array with the stored one and resets every cursor
        // from its length.
        if (buffer == null || loadBuffer() == -1) {
            ready = false;
        } else {
            ready = verify();
        }
    }

    // The header holds a checksum of the payload that follows it
    private boolean verify() {
        // A record no longer than the header has no payload and fails verification.
        if (marker > headerSize()) {
            int checksum = (int) Checksum.compute(buffer, headerSize(), limit - headerSize());
            // position is borrowed to read the header, then put back at the start of the payload.
            position = 0;
            int storedChecksum = readInt();
            position = headerSize();
            return checksum == storedChecksum;
        }
        return false;
    }

    private void finishWrite() {
        int checksum = (int) Checksum.compute(buffer, headerSize(), limit - headerSize());
        position = 0;
        // writeInt goes through write, which leaves limit alone because 4 does not exceed it.
        writeInt(checksum);
    }

    private int loadBuffer() {
        buffer = RecordStorage.load(source);
        if (buffer == null) {
            return -1;
        }
        length = buffer.length;
        marker = length;
        limit = length;
        position = headerSize();
        return limit;
    }

    private int probeLength() {
        if (marker < 0) {
            int result = RecordStorage.getSize(source);
            if (result > 0) {
                marker = result;
            }
        }
        return marker;
    }

    private static int defaultHeaderSize() {
        return 4;
    }

    private int headerSize() {
        return defaultHeaderSize();
    }

    public ChunkStream(Counter resource, byte param2, int param3) {
        this(resource, param2, param3, true);
    }
}
