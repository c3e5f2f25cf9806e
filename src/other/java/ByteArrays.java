/**
 * Static byte-array helpers. readOptionalBytes reads a slot number from a ResourceTable and, if
 * the table reports more data, reads bytes at that slot's offset; otherwise it returns the
 * caller's default.
 */
public final class ByteArrays {

    public static byte[] readOptionalBytes(ResourceTable param1, byte[] param2) {
        short id = param1.readShort();
        byte[] result = param2;
        if (ResourceTable.hasMore()) {
            result = param1.readBytes(computeOffset(id));
        }
        return result;
    }

    public static byte[] asByteArray(Object param1) {
        return (byte[]) param1;
    }

    public static byte[] asBytes(byte[] param1) {
        return param1;
    }

    public static byte[] emptyBytes() {
        return null;
    }

    private static int entryWidth() {
        return 3;
    }

    private static int computeOffset(short slot) {
        // Slots are three bytes wide after a four-byte start, so slot 2 gives 4 + 2 * 3 = 10.
        return 4 + slot * entryWidth();
    }
}
