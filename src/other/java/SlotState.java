/**
 * Records a slot's owning ResourceTable, a level and packed flags: a count in bits 16 to 23, a
 * value in the low 14 bits and a lock bit at 16384. assign fills in the owner, level and count,
 * and locks the slot when the level is permanent. release unloads a loaded or pending owner and
 * zeroes every flag, including the lock.
 */
public final class SlotState {

    public int level;
    public int flags;
    public ResourceTable owner;

    public SlotState() {
        this.level = 30;
    }

    public final boolean isOwned() {
        return owner != null && owner.isLoaded();
    }

    public final short getCount() {
        // A count of 5 is stored as 0x050000 in flags.
        return (short) Bits.getField(flags, 16711680, 16);
    }

    private void setCount(short value) {
        flags = Bits.setField(flags, value, 16711680, 16);
    }

    public final void release() {
        if (owner != null) {
            if (owner.isLoaded() || owner.isPending()) {
                owner.unload();
            }
            owner = null;
        }
        flags = 0;
    }

    public final void assign(ResourceTable owner, int param2, short count) {
        this.owner = owner;
        level = param2;
        setCount(count);
        if (RenderContext.isPermanent(param2)) {
            lock();
        }
    }

    public final void setLevel(int level) {
        // Writes into the low 14 bits of flags, not into the level field that assign sets.
        flags = Bits.putField(flags, level, 16383, 0);
    }

    public final boolean hasOwner() {
        return owner != null;
    }

    public final int getLevelValue() {
        return Bits.getField(flags, 16383, 0);
    }

    public final boolean isLocked() {
        return Bits.isSet(flags, 16384);
    }

    public final void lock() {
        flags = Bits.set(flags, 16384);
    }
}
