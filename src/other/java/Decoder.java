/**
 * Shared static state plus small helpers for reading and writing fields of ObjectNode slot arrays,
 * assembling shorts from a byte stream, editing zero-terminated byte text in TextItem buffers,
 * walking Widget sibling chains, packing bit fields into ints and drawing bounded random numbers.
 * Typed fields live in object.slots: slot 0 is read as a short[] or int[] depending on the node,
 * while slots 1, 9 and 13 hold child nodes. The counters pair is split by thread against
 * activeJob's thread, so activeJob must be set before releaseCounter runs.
 */
public final class Decoder {

	public static byte[] buffer = new byte[] { 16, -1, 16, 11, 16, 0, 8, 4, 9, 4, 4, 4, 1, 16, 15, 4, 1 };

	public static boolean enabled = true;

	public static Canvas2 display;

	public static risk activeJob;

	public static Object lock = new Object();

	public static byte[] data = { (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 22, (byte) -1, (byte) 20,
			(byte) -1, (byte) -1, (byte) 81, (byte) -1, (byte) -1, (byte) -1, (byte) 81, (byte) -1, (byte) 48,
			(byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 48, (byte) -1, (byte) 49, (byte) -1,
			(byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 103, (byte) -1, (byte) -1,
			(byte) -1, (byte) -1, (byte) -1, (byte) 81, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,
			(byte) -1, (byte) 91, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 20, (byte) -1, (byte) -1,
			(byte) 53, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 55, (byte) -1, (byte) 103,
			(byte) -1, (byte) 89, (byte) 81, (byte) 48, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 48,
			(byte) -1, (byte) -1, (byte) 81, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 49, (byte) -1,
			(byte) -1, (byte) -1, (byte) 23, (byte) -1, (byte) 48, (byte) -1, (byte) -1, (byte) 20, (byte) 55,
			(byte) -1, (byte) 49, (byte) 20, (byte) 81, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,
			(byte) -1, (byte) -1, (byte) -1, (byte) 81, (byte) 81, (byte) -1, (byte) 23 };

	/**
	 * Index 1 belongs to activeJob's thread and index 0 to every other thread, as chosen in
	 * releaseCounter.
	 */
	public static int[] counters = new int[2];

	/**
	 * Holds the same values that mapCode returns.
	 */
	public static short[] actionCodes = new short[] { 9, 11, 12, 14, 1 };

	public static Renderer currentLayer;

	public static Widget root;

	public static risk alarm;

	public static byte[] buffer2 = new byte[] { -1, -1, -1, -1 };

	public static short flags = 0;

	public static boolean paused = true;

	public static int counter = 1;

	/**
	 * rootWidget reads its slot 4 as a Widget.
	 */
	public static ObjectNode root2;

	public static short readVarShort(ObjectNode object) {
		// Java evaluates operands left to right, so the first byte read becomes the high byte:
		// bytes 0x12 then 0x34 give 0x1234. Masking the second byte with 0xff stops its sign from
		// filling the high bits.
		return (short) (ActionTicker.readByte(object) << 8 | ActionTicker.readByte(object) & 0xff);
	}

	public static short readShort(ObjectNode object) {
		return decodeShort(object);
	}

	public static TextItem concatBuffers(TextItem a, TextItem b) {
		return ActionTicker.appendTo(a.data, b);
	}

	public static int byteLength(byte[] bytes) {
		int length = 0;
		// The array must contain a zero byte; without one the loop runs past the end and throws
		// ArrayIndexOutOfBoundsException.
		while (bytes[length] != 0) {
			length++;
		}
		return length;
	}

	// Moves the zero-terminated tail starting at position + offset down to position.
	public static void shiftBuffer(int position, int offset, TextItem item) {
		int index = position - 1;
		// The terminator is copied too, and copying left to right lets positive offsets overlap
		// safely: with data a,b,c,d,0, position 1 and offset 2, the result is a,d,0 and the bytes
		// b,c are removed.
		do {
			index++;
			byte temp = item.data[index + offset];
			item.data[index] = temp;
		} while (item.data[index] != 0);
	}

	public static void setShortAt(int slot, short value, ObjectNode object) {
		((short[]) object.slots[0])[slot] = value;
	}

	public static void setField4(byte value, ObjectNode object) {
		// The byte is sign-extended when widened to short.
		setShortAt(4, value, object);
	}

	public static void setField14(int value, ObjectNode object) {
		ActionTicker.setEntryAt(14, value, object);
	}

	public static void setField1(byte value, ObjectNode object) {
		setShortAt(1, value, object);
	}

	public static int getIntAt(int slot, ObjectNode object) {
		return ((int[]) object.slots[0])[slot];
	}

	public static short getShortAt(int slot, ObjectNode object) {
		return ((short[]) object.slots[0])[slot];
	}

	public static void dispatchFlag(boolean value, Widget widget) {
		int amount;
		if (value) {
			amount = 1;
		} else {
			amount = 0;
		}
		// The boolean travels as 1 or 0, with the widget passed twice.
		dispatch(widget, -128, amount, widget);
	}

	public static void setWidgetFlag(int code, boolean value, Widget widget) {
		setNodeFlagOf(code, value, false, widget);
	}

	private static boolean containsNode(Widget widget, Widget parent) {
		if (parent.queue.indexOf(widget) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void invalidate(Widget widget) {
		widget.dirty = true;
		widget.index = -1;
	}

	// Walks the sibling chain from the first child.
	public static Widget widgetChildAt(int count, Widget widget) {
		Widget child = widget.firstChild;
		// A count of 0 returns firstChild and a count of 2 returns the third child.
		for (int step = 0; step < count; step++) {
			child = child.nextSibling;
		}
		return child;
	}

	public static Widget rootWidget() {
		return (Widget) root2.slots[4];
	}

	public static int widgetCode(ObjectNode object) {
		return ((Widget) object.slots[0]).code;
	}

	public static void setPrimaryFlag(boolean value, ObjectNode object) {
		object.primaryFlag = (short) (value ? 1 : 0);
	}

	public static void setSecondaryFlag(boolean value, ObjectNode object) {
		object.secondaryFlag = (short) (value ? 1 : 0);
	}

	public static short[] packShorts(short first, short second, short third, short fourth) {
		short[] values = new short[4];
		values[0] = first;
		values[1] = second;
		values[2] = third;
		values[3] = fourth;
		return values;
	}

	public static TextItem fromString(String text) {
		// getBytes uses the platform default charset, so one character can become several bytes.
		byte[] bytes = text.getBytes();
		TextItem item = new TextItem(2);
		appendBytes(bytes, 0, bytes.length, item);
		return item;
	}

	// Line breaks and 0xFF become terminators; non-breaking space and 0x1E become plain spaces.
	private static byte sanitizeChar(byte value, ObjectNode object) {
		// Masking makes the signed byte unsigned: byte -96 becomes 160, which is turned into a
		// space (32).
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

	public static void releaseCounter() {
		int[] counts = counters;
		int slot;
		// activeJob must be non-null or this comparison throws.
		if (Thread.currentThread() == activeJob.thread) {
			slot = 1;
		} else {
			slot = 0;
		}
		counts[slot]--;
	}

	public static byte readByte(ObjectNode object) {
		// Only the low 8 bits of the short survive, so 200 reads back as -56.
		return (byte) getShortAt(0, object);
	}

	public static boolean readFlag(ObjectNode object) {
		// Any nonzero byte counts as true.
		if (ActionTicker.readByte(object) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static int readField2(ObjectNode object) {
		return getIntAt(2, object);
	}

	public static int readField3(ObjectNode object) {
		return getIntAt(3, object);
	}

	private static int readField16(ObjectNode object) {
		return ActionTicker.getEntryAt(16, object);
	}

	public static int readField17(ObjectNode object) {
		return ActionTicker.getEntryAt(17, object);
	}

	private static int readField18(ObjectNode object) {
		return ActionTicker.getEntryAt(18, object);
	}

	private static int readField8(ObjectNode object) {
		return ActionTicker.getEntryAt(8, object);
	}

	public static void setBoolState(int code, boolean value, ObjectNode object) {
		applyBoolState(code, value, object);
	}

	public static void dispatchBoolean(int code, boolean state, ObjectNode object) {
		setBoolState(code, state, object);
	}

	public static ObjectNode getChildByIndex(ObjectNode object) {
		// The low byte of slot 0 indexes the array in slot 13; stored values above 127 wrap to
		// negative indexes.
		return ((ObjectNode[]) object.slots[13])[(byte) getShortAt(0, object)];
	}

	public static ObjectNode childAt(int index, ObjectNode object) {
		// A negative index gives null instead of an exception, which hasNoChild relies on.
		if (index < 0) {
			return null;
		} else {
			return ((ObjectNode[]) object.slots[9])[index];
		}
	}

	public static boolean isActive(ObjectNode object) {
		if (object.flags != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasNoChild(int code, ObjectNode object) {
		if (childAt(code, (ObjectNode) object.slots[1]) == null) {
			return true;
		} else {
			return false;
		}
	}

	public static void skipUntil(int code, ObjectNode object) {
		// At least one node is always unlinked. The loop then stops at the first remaining child
		// whose level equals code, or once no child remains.
		do {
			ActionTicker.unlinkFirst(object);
		} while (ActionTicker.getChildContext(object) != null
				&& levelOf(ActionTicker.getChildContext(object)) != code);
	}

	public static void storeAt3(int value, ObjectNode object) {
		ActionTicker.setEntryAt(3, value, object);
	}

	public static int computeOffset(int value, int amount, int mask, int shift) {
		// Extracts the field, adds amount, and passes the sum to ActionTicker.setIntBits with the
		// same mask and shift.
		return ActionTicker.setIntBits(value, Decoder.getIntBits(value, mask, shift) + amount, mask, shift);
	}

	public static int getIntBits(int value, int mask, int shift) {
		// The unsigned shift keeps the result non-negative even when the mask covers the sign bit:
		// value 0x0350, mask 0x0FF0 and shift 4 give 0x35, which is 53.
		return (value & mask) >>> shift;
	}

	public static int mapCode(int code) {
		// Four codes map to 9, 11, 12 and 14, and every other code maps to 1.
		switch (code) {
			default:
				return (byte) 1;
			case -111:
				return (byte) 9;
			case -115:
				return (byte) 11;
			case -114:
				return (byte) 12;
			case -116:
				return (byte) 14;
		}
	}

	public static boolean hasBits(int mask, ObjectNode object) {
		// A mask of 0 always gives false.
		if ((getIntAt(3, object) & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static int randomInt(int min, int max) {
		// The range size is max - min + 1, so min 3 and max 5 take the draw modulo 3 and add 3.
		return (nextRandom(false) % (max - min + 1)) + min;
	}

	public static short randomShort(short min, short max) {
		// Equal bounds return min without drawing from nextRandom.
		if (max == min) {
			return min;
		}

		return (short) (min + (nextRandom(true) % (max - min + 1)));
	}

	// Mode 0 gives 0, mode 1 half the difference, any other mode the full difference.
	public static short diffShift(byte offset, short a, short b) {
		int value = 0;
		if (offset != 0) {
			// The int difference wraps when cast to short, and the arithmetic shift rounds toward
			// negative infinity: a = 3 and b = 6 in mode 1 give -3 >> 1, which is -2.
			value = (short) (a - b);
			if (offset == 1) {
				value >>= 1;
			}
		}
		return (short) value;
	}
}
