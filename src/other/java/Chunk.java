/**
 * Holds an int array with capacity and size, a short code array and a type byte, built either
 * directly or by passing this object to GameData or GameLogic initializers that take codes, an
 * int, a byte or a short. Every constructor stores the type before calling an initializer, so the
 * initializer runs with typeCode already set. Equality compares content only for type 0 and uses
 * identity for every other type.
 */
public final class Chunk {
    public int[] values;
    public int capacity;
    public int size;
    public short[] codes;
    public byte typeCode;
    
    public Chunk(final int n) {
        super();
        this.typeCode = (byte)n;
        // Type 0 is filled from the one-code array {0} over the range 0 to 0; any other type
        // leaves values unallocated, with a capacity of 32.
        switch (n) {
            case 0: {
                GameData.initFromCodes(new short[] { 0 }, 0, 0, this);
                break;
            }
            default: {
                this.values = null;
                this.capacity = 32;
            }
        }
    }
    
    public Chunk(final int n, final int typeCode) {
        super();
        this.typeCode = (byte)typeCode;
        GameLogic.initFromInt(n, this);
    }
    
    public Chunk(final Chunk chunk, final int n, final int n2, final int typeCode) {
        super();
        this.typeCode = (byte)typeCode;
        GameData.initFromCodes(chunk.codes, n, n2, this);
    }
    
    public Chunk(final Chunk chunk, final int typeCode) {
        super();
        this.typeCode = (byte)typeCode;
        GameData.initFromCodes(chunk.codes, 0, GameLogic.codeLength(chunk.codes), this);
    }
    
    public Chunk(final byte b, final int typeCode) {
        super();
        this.typeCode = (byte)typeCode;
        GameLogic.initFromByte(b, this);
    }
    
    public Chunk(final short n, final int typeCode) {
        super();
        this.typeCode = (byte)typeCode;
        GameLogic.initFromShort(n, this);
    }
    
    public Chunk(final short[] array, final int typeCode) {
        super();
        this.typeCode = (byte)typeCode;
        GameData.initFromCodes(array, 0, GameLogic.codeLength(array), this);
    }
    
    public Chunk(final int n, final int n2, final int typeCode) {
        super();
        this.typeCode = (byte)typeCode;
        this.values = null;
        this.capacity = n2;
        // A length of 0 leaves values null rather than allocating an empty array, while capacity
        // is set in either case.
        if (n != 0) {
            this.values = new int[n];
        }
    }
    
    public final boolean equals(final Object o) {
        // Only type 0 compares by content; any other type falls back to identity.
        if (this.typeCode != 0) {
            return super.equals(o);
        }
        if (o instanceof Chunk) {
            byte typeCode = ((Chunk) o).typeCode;
            final byte[] typeChain = GameData.typeChain;
            // follow the chain until it ends in 0 (comparable) or -1 (not comparable)
            while (typeCode != 0 && typeCode != -1) {
                typeCode = typeChain[typeCode];
            }
            if (typeCode == 0) {
                return GameData.chunksEqual((Chunk) o, this);
            }
        }
        return false;
    }
}
