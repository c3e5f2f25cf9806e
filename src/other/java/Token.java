/**
 * Holds flags plus either a byte payload, filled through ActionHandler.copyInto or BattleHelper
 * initializers, or an int values array with a size. Each constructor stores the flags first, then
 * fills the payload from a byte, short, int, byte array or another token's data.
 */
public final class Token {

    public byte flags;
    public byte[] data;
    public int[] values;
    public int size;
    public int count;

    public Token(byte source, int flags) {
        this.flags = (byte)flags;
        BattleHelper.initTokenFromByte(source, this);
    }

    public Token(int valueCount, int size, int flags) {
        this.flags = (byte)flags;
        this.values = null;
        this.size = size;
        if (valueCount != 0) {
            this.values = new int[valueCount];
        }
    }

    public Token(Token existing, int length, int count, int flags) {
        this.flags = (byte)flags;
        ActionHandler.copyInto(existing.data, length, count, this);
    }

    public Token(Token existing, int flags) {
        this.flags = (byte)flags;
        ActionHandler.copyInto(existing.data, 0, ActionHandler.lengthOf(existing.data), this);
    }

    /**
     * With nonzero flags this is identity equality. With zero flags, the other token's flags are
     * followed through BattleHelper.matchTable until they reach 0, which compares contents with
     * sameTokens, or -1, which returns false.
     */
    public final boolean equals(Object other) {
        if (this.flags != 0) {
            return super.equals(other);
        }
        if (other instanceof Token) {
            byte otherType = ((Token)other).flags;
            while (true) {
                boolean typeMatches;
                if (otherType != 0) {
                    if (otherType != -1) {
                        otherType = BattleHelper.matchTable[otherType];
                        continue;
                    }
                    typeMatches = false;
                } else {
                    typeMatches = true;
                }
                if (typeMatches) {
                    return BattleHelper.sameTokens((Token)other, this);
                }
                return false;
            }
        }
        return false;
    }

    public Token(byte[] source, int flags) {
        this.flags = (byte)flags;
        ActionHandler.copyInto(source, 0, ActionHandler.lengthOf(source), this);
    }

    public Token(int intValue, int flags) {
        this.flags = (byte)flags;
        BattleHelper.initTokenFromInt(intValue, this);
    }

    public Token(int flags) {
        this.flags = (byte)flags;
        // Nonzero flags give no values array and size 32; flags 0 copy an empty byte range.
        if (flags != 0) {
            this.values = null;
            this.size = 32;
            return;
        }
        // Flags 0: copy zero bytes from a one-byte buffer
        ActionHandler.copyInto(new byte[] { 0 }, 0, 0, this);
    }

    public Token(short shortValue, int flags) {
        this.flags = (byte)flags;
        BattleHelper.initTokenFromShort(shortValue, this);
    }
}
