/*
 * Static helpers that read and change game objects: ModelData records, Unit trees, Packet byte
 * buffers and Drawable offsets. A ModelData keeps its state in an Object array of slots, and these
 * helpers cast each slot to the type they expect: int or short arrays, child records, a Player, an
 * InputStream. Which array type slot 0 holds therefore depends on the record. Packet helpers treat
 * their data as byte strings that end at the first zero byte. Much of the work is handed to
 * Engine. The static fields hold shared state such as the renderer, the host object and the
 * per-thread section counters.
 */
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Chooser
{
    /** Chain table: each entry holds the index that follows it, -1 ends the chain. */
    public static byte[] CHAR_LUT = {
	15, 6, 6, 9, 5, 13, 9, 6, 9, 15, 14, 1, 8, 6, 6, -1, 9
    };
    public static boolean enabled = true;
    public static GameCanvas renderer;
    public static risk appHost;
    public static Object lock = new Object();
    public static byte[] codeTable = {
	-1, -1, -1, -1, -1, -1, -1, -1, -1, 27, -1, -1, 53, 69, -1, -1,
	-1, -1, 97, 27, -1, -1, -1, 4, -1, 85, 17, -1, -1, -1, -1, -1,
	-1, -1, -1, 86, -1, 4, 97, -1, -1, 69, -1, -1, -1, -1, -1, 45,
	-1, -1, -1, -1, 97, 97, -1, -1, -1, -1, -1, -1, -1, -1, 101, -1,
	-1, -1, 4, -1, -1, 35, -1, -1, -1, 97, -1, 97, 45, -1, -1, -1,
	-1, -1, -1, 97, 4, 86, 27, 86, -1, -1, -1, 4, -1, -1, -1, -1,
	97, 35, 97, 27, -1, -1, -1, -1
    };
    /** Open section counters: index 1 for the game thread, index 0 for any other thread. */
    public static int[] counts = new int[2];
    public static short[] stepValues = { 5, 6, 7, 9, 1 };
    public static Drawable screen;
    public static Unit focus;
    public static risk riskState;
    public static byte[] emptySlots = { -1, -1, -1, -1 };
    public static short counter = 0;
    public static boolean firstRun = true;
    public static int mode = 1;
    public static ModelData current;

    static {
	byte[] unusedPair = { -1, 0 };
	byte[] unusedTriple = { -1, -1, -1 };
	byte[] unusedQuad = { -1, -1, -1, -1 };
    }

    /**
     * Slot 1 holds the child record. Its player is stopped only when it is started or prefetched.
     * Int 1 is reset to 0 even when no child existed.
     */
    public static void closeChild(ModelData model) {
	ModelData child = (ModelData) model.slots[1];
	if (child != null) {
	    if (Engine.isStarted(child) || Engine.isPrefetched(child)) {
		stopPlayer(child);
	    }
	    model.slots[1] = null;
	}
	Engine.setInt(1, 0, model);
    }

    /**
     * Both the shown and the enabled flag of the Unit in slot 0 get the same value.
     */
    public static void setNodeFlags(boolean value, ModelData model) {
	setNodeShown(value, (Unit) model.slots[0]);
	setNodeEnabled(value, (Unit) model.slots[0]);
    }

    /**
     * Length is counted up to the first zero byte. A start at or past that point yields an empty
     * Packet. A negative or oversized count is clamped to the remainder; for "hello" with start 2
     * and count 10, available is 3, so three bytes are taken.
     */
    public static Packet subBuffer(int start, int count, Packet buffer) {
	int length = Engine.lengthUntilZero(buffer.data);
	if (start >= length) {
	    return new Packet(3);
	}
	int available = length - start;
	if (count < 0 || count > available) {
	    count = available;
	}
	return new Packet(buffer, start, count, 3);
    }

    /**
     * Each flag goes to its own setter, in this fixed order.
     */
    public static void setFlags(final boolean workingSetUpdated, final boolean oldSet, final boolean registerStream,
	final boolean commitForNewObject, final ModelData model) {
	Engine.fileObject(workingSetUpdated, model);
	Engine.initFile(oldSet, model);
	setPower(registerStream);
	markModifiedFromChars(commitForNewObject, model);
    }

    /**
     * Stored as 1 or 0. Only clearing has a side effect: it deactivates the primary of the Board
     * in slot 0, and setting true does not reactivate it.
     */
    public static void setActive(boolean value, ModelData model) {
	model.active = (short) (value ? 1 : 0);
	if (!value) {
	    Engine.deactivate(((Board) model.slots[0]).primary);
	}
    }

    /** Position of the unit including all parent offsets minus their scroll. */
    private static short absolutePosition(Unit unit) {
	Unit parent = unit.parent;
	if (parent != null) {
	    // The position is built by recursion up the parent chain. For position 10 under a root
	    // parent at 20 with scroll 5, the result is 10 + 20 - 5 = 25. The sum is cut to a short.
	    return (short) (unit.position + absolutePosition(parent) - parent.scroll);
	}
	return unit.position;
    }

    /** Returns the object at the given index; -1 takes the next one and advances the counter. */
    public static Object nextObject(int index, ModelData model) {
	// Int 1 works as a cursor: its old value is the index used, and the stored value moves one
	// past it. No bounds check is made, so reading past the array throws.
	if (index == -1) {
	    int next = getInt(1, model);
	    Engine.setInt(1, next + 1, model);
	    index = next;
	}
	return ((Object[]) model.slots[4])[index];
    }

    public static boolean allZero(ModelData model) {
	boolean result = true;
	// The count comes from short 6 cast to a byte, so values above 127 turn negative and the loop
	// never runs, which yields true. The scan does not stop at the first nonzero entry.
	for (int i = 0; i < (byte) getShort(6, model); i++) {
	    if (((int[]) model.slots[28])[i] != 0) {
		result = false;
	    }
	}
	return result;
    }

    /**
     * Values hold three ints per item, with x first and y second, so item 2 writes x at 6 and y at
     * 7.
     */
    static public void setX(final Packet it, final int i, final int v) {
	it.values[i * 3 + 0] = v;
    }

    static public void setY(final Packet it, final int i, final int v) {
	it.values[i * 3 + 1] = v;
    }

    /**
     * The result starts from the template's data, then the source's data is handed to appendBytes.
     */
    public static Packet copyBuffer(Packet source, Packet template) {
	byte[] data = source.data;
	Packet result = new Packet(template.data, 3);
	appendBytes(data, result);
	return result;
    }

    /**
     * Destroy and quit the whole process. Called when midlet is going to exit
     */
    public static void shutdown(final risk platformObject)
    {
	// The destroyed flag is set before playback stops and resources are freed. A failed
	// platformRequest is ignored, so notifyDestroyed is still reached.
	platformObject.destroyed = true;
	Engine.stopPlayback(focus);
	Engine.freeResources(getSingleton());

	System.gc();

	if (platformObject.openUrlOnExit) {
	    try {
		((MIDlet) platformObject).platformRequest(platformObject.exitUrl);
	    }
	    catch (Exception ignored) {}
	}
	((MIDlet) platformObject).notifyDestroyed();
    }

    private static boolean isPlaying(final ModelData it) {
	// True only when int 4 is 2 or 3.
	if (getInt(4, it) != 2 && getInt(4, it) != 3) {
	    return false;
	}
	return true;
    }

    public static ModelData getLinkedChild(ModelData model) {
	// Two hops: the record in slot 15, then its slot 1. A null slot 15 throws.
	return (ModelData) ((ModelData) model.slots[15]).slots[1];
    }

    public static boolean containsId(int id, ModelData model) {
	// Int 1 is the number of used entries in the id array in slot 3; entries past it are not
	// checked.
	for (int i = 0; i < getInt(1, model); i++) {
	    if (((int[]) model.slots[3])[i] == id) {
		return true;
	    }
	}
	return false;
    }

    /**
     * The read is bracketed by enterSection and exitSection. Player states in MIDP are nonzero
     * constants, so 0 means no player is set.
     */
    public static int getPlayerState(ModelData model) {
	Engine.enterSection();
	int state = 0;
	if ((Player) model.slots[2] != null) {
	    state = ((Player) model.slots[2]).getState();
	}
	exitSection();
	return state;
    }

    public static Packet appendBuffer(final Packet src, final Packet dst) {
	// Copies src up to its first zero byte into dst and returns dst so calls can be chained.
	Engine.setBytesFrom(src.data, 0, Engine.lengthUntilZero(src.data), dst);
	return dst;
    }

    /** Writes each char as two bytes, high byte first; returns the index after the last byte. */
    public static int writeString(final String desc, final byte[] pkt, int index) {
	// The char 'A' (0x0041) becomes the bytes 0x00, 0x41. The index advances by twice the length,
	// and pkt must have room for it.
	int length = desc.length();
	for (int ri = 0; ri < length; ri++) {
	    final char ch = desc.charAt(ri);
	    pkt[index++] = (byte) (ch >>> 8);
	    pkt[index++] = (byte) (ch & 0xFF);
	}
	return index;
    }

    /**
     * The slot is cleared even when close throws; the exception is only printed.
     */
    public static void closeStream(ModelData model) {
	try {
	    ((InputStream) model.slots[3]).close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	model.slots[3] = null;
    }

    public static int getSelectedValue(ModelData model) {
	int index;
	// Field 8 picks the entry unless it is -1, in which case field 6 is used.
	if ((index = Engine.getField(8, model)) == -1) {
	    index = Engine.getField(6, model);
	}
	return ((int[]) model.slots[31])[index];
    }

    public static void drawChildren(final Drawable drawable, final Unit root) {
        // Children form a list that starts at root.next and follows leader; inactive ones are
        // skipped.
        for (Unit child = root.next; child != null; child = child.leader) {
            if (child.active) {
	        Engine.drawRun(drawable, child);
            }
        }
    }

    public static void moveBy(final short x, final short y, final Drawable drawable) {
	drawable.offsetX += x;
	drawable.offsetY += y;
    }

    public static int getBoardType(Board board) {
	// The type is the second byte of the byte array in slot 0 of the board's secondary record.
	return ((byte[]) board.secondary.slots[0])[1];
    }

    public static int findShort(short value, ModelData model) {
	// Only the first four shorts are searched; -1 means no match.
	for (int i = 0; i < 4; i++) {
	    if (value == ((short[]) model.slots[0])[i]) {
		return i;
	    }
	}
	return -1;
    }

    public static short[] shortTriple(int first, int second, int third) {
	short[] result = new short[3];
	result[0] = (short) first;
	result[1] = (short) second;
	result[2] = (short) third;
	return result;
    }

    public static int getUnitState(ModelData model) {
	return ((Unit) model.slots[0]).state;
    }

    public static void setMarked(boolean value, ModelData model) {
	model.marked = (short) (value ? 1 : 0);
    }

    private static void setHighlighted(boolean value, Unit unit) {
	int flag;
	if (value) {
	    flag = 1;
	} else {
	    flag = 0;
	}
	// The flag becomes 1 or 0 and is applied as property -128, with the unit passed as both target
	// and source.
	applyProperty(unit, -128, flag, unit);
    }

    /** Shifts the zero-terminated bytes from index + count down to index. */
    public static void removeBytes(int index, int count, Packet buffer) {
	// The do-while also copies the terminator and stops right after it. For "abcdef" with index 1
	// and count 2, the result is "adef". A zero must lie at or after index + count.
	do {
	    buffer.data[index] = buffer.data[index + count];
	} while (buffer.data[index++] != 0);
    }

    public static void exitSection() {
	int slot;
	// The calling thread picks the counter: the host's game thread uses slot 1 and any other
	// thread uses slot 0.
	if (Thread.currentThread() == appHost.gameThread) {
	    slot = 1;
	} else {
	    slot = 0;
	}
	counts[slot]--;
    }

    public static void setOption(int option, boolean value, ModelData model) {
	applyOption(option, value, model);
    }

    public static void setProperty(int property, boolean value, ModelData model) {
	Engine.updateProperty(property, value, model);
    }

    public static ModelData getCurrentChild(ModelData model) {
	// Short 1, cast to a byte, indexes the child array in slot 20.
	return ((ModelData[]) model.slots[20])[(byte) getShort(1, model)];
    }

    public static Packet stringToBuffer(String s) {
	// String.getBytes uses the platform's default encoding.
	byte[] bb = s.getBytes();
	Packet parm = new Packet(3);
	Engine.setBytesFrom(bb, 0, bb.length, parm);
	return parm;
    }

    public static void setStat(int index, int value, Unit unit) {
	// Every write resets dirty to 0; the value is cut to a short.
	unit.dirty = 0;
	unit.stats[index] = (short) value;
    }

    public static boolean isLinkedTo(final Unit item, final Unit aParent)
    {
	// Membership is tested through indexOf, which compares with equals.
	if (aParent.members.indexOf(item) >= 0) {
	    return true;
	}
	return false;
    }

    public static ModelData[] createChildren(final ModelData parExtra) {
	final ModelData[] res = new ModelData[3];
	res[2] = new ModelData(1659, 92);
	res[0] = new ModelData(18, 92);
	res[1] = new ModelData(4, 92);
	return res;
    }

    /** Maps line breaks and 0xFF to 0, and no-break space and 0x1E to a plain space. */
    public static byte normalizeChar(byte value, ModelData model) {
	// Masking makes the byte unsigned first, so (byte) 0xA0, which is -96, is compared as 160 and
	// becomes 32.
	int code = value & 0xff;
	if (code != 10 && code != 13 && code != 255) {
	    if (code == 160 || code == 30) {
		value = 32;
	    }
	} else {
	    value = 0;
	}
	return value;
    }

    public static void setSelected(boolean value, ModelData model) {
	model.selected = (short) (value ? 1 : 0);
    }

    public static ModelData getChildAt(int index, ModelData model) {
	// A negative index yields null; an index past the end still throws.
	if (index < 0) {
	    return null;
	}
	return ((ModelData[]) model.slots[10])[index];
    }

    public static short randomBetween(short low, short high) {
	if (high == low) {
	    return low;
	}
	// The bounds are inclusive. For 3 and 7, nextRandom(true) % 5 is added to 3, which stays
	// within 3..7 only when nextRandom returns a non-negative value. Equal bounds skip the random
	// call.
	return (short) (low + nextRandom(true) % (high - low + 1));
    }

    private static int constantFour() {
	return 4;
    }

    public static void setFocusUnit(Unit unit, ModelData model) {
	model.slots[12] = unit;
    }

    /** Follows the chain in CHAR_LUT from currentChar and tells whether it reaches lastNonSpace. */
    public static boolean duplicate(byte currentChar, final byte lastNonSpace) {
	byte[] table = CHAR_LUT;
	for (; currentChar != lastNonSpace; currentChar = table[currentChar]) {
	    if (currentChar == -1) {
		return false;
	    }
	}
	return true;
    }

    public static Unit[] createNodes(final int count) {
	final Unit[] res = new Unit[count];
	for (int i = 0; i < count; i++) {
	    // Every Unit is built with the same size, 16.
	    res[i] = new Unit(16);
	}
	return res;
    }

    public static Unit getChild(int index, Unit unit) {
	return unit.children[index];
    }

    public static Packet[] createBuffers(final int count) {
	Packet[] res = new Packet[count];
	for (int i = 0; i < count; i++) {
	    res[i] = new Packet(3);
	}
	return res;
    }

    public static boolean hasFlag(int mask, ModelData model) {
	// True when any bit of mask is set in int 3.
	if ((getInt(3, model) & mask) != 0) {
	    return true;
	}
	return false;
    }

    public static void setCount(byte value, ModelData model) {
	setShort(6, value, model);
    }

    public static boolean isLocked(ModelData model) {
	return model.locked != 0;
    }

    private static void applyOption(int option, boolean value, ModelData model) {
	Engine.updateOption(option, value, model);
    }

    public static void setShort4(byte value, ModelData model) {
	setShort(4, value, model);
    }

    public static void setShort5(byte value, ModelData model) {
	setShort(5, value, model);
    }

    public static void setExtraInt3(int value, ModelData model) {
	setExtraInt(3, value, model);
    }

    public static void setExtraInt15(int value, ModelData model) {
	setExtraInt(15, value, model);
    }

    public static boolean isReady(ModelData model) {
	return model.ready != 0;
    }

    public static void setExtraInt19(int value, ModelData model) {
	setExtraInt(19, value, model);
    }

    public static Unit getNthChild(int n, Unit unit) {
	// n = 0 gives root.next. Walking past the end of the leader list throws.
	Unit child = unit.next;
	for (int i = 0; i < n; i++) {
	    child = child.leader;
	}
	return child;
    }

    public static Packet appendContent(Packet source, Packet target) {
	return appendBytes(source.data, target);
    }

    public static int mergeBits(final int val, final int bits, final int mask, final int shift) {
	// The mask bits of val are cleared, then bits shifted into place are ORed in. For val 0xFF,
	// mask 0xF0, bits 3 and shift 4, the result is 0x0F | 0x30 = 0x3F. Bits are not masked, so
	// bits outside the mask can also be set.
	return val & ~mask | bits << shift;
    }

    private static int getField20(ModelData model) {
	return Engine.getField(20, model);
    }

    public static int getField23(ModelData model) {
	return Engine.getField(23, model);
    }

    public static int getInt2(ModelData model) {
	return getInt(2, model);
    }

    private static int getField8(ModelData model) {
	return Engine.getField(8, model);
    }

    private static int getField18(ModelData model) {
	return Engine.getField(18, model);
    }

    public static int peekInt2(ModelData model) {
	return getInt(2, model);
    }

    private static int getField19(ModelData model) {
	return Engine.getField(19, model);
    }

    public static int getField2(ModelData model) {
	return Engine.getField(2, model);
    }

    /**
     * Slot 0 must hold a short array for this record.
     */
    public static void setShort(int index, short value, ModelData model) {
	((short[]) model.slots[0])[index] = value;
    }

    public static void setExtraInt(int index, int value, ModelData model) {
	((int[]) model.slots[1])[index] = value;
    }

    private static int mapCode(final int aStreamId) {
	// Any code not listed maps to 1.
	switch (aStreamId) {
	case -116: return 9;
	case -115: return 6;
	case -114: return 7;
	case -111: return 5;
	default: return 1;
	}
    }

    /**
     * Slot 0 must hold an int array for this record.
     */
    public static int getInt(int index, ModelData model) {
	return ((int[]) model.slots[0])[index];
    }

    public static short getShort(int index, ModelData model) {
	return ((short[]) model.slots[0])[index];
    }
}
