import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers that read and write fields held in the slots arrays of VmState, GameObject and
 * Buffer objects. Slot indexes and flag codes are used as they stand.
 */
public final class ActionHandler {

  public static int counter;
  public static VmState activeUnit;
  public static boolean enabled;
  public static boolean ready = true;
  public static int[] indexes;
  public static Object lock;
  public static byte[] scratchBytes;
  public static byte[] scratchBytes2;
  public static Tile cameraState;
  public static GameObject cursor;
  public static byte[] buffer;
  public static GameCanvas canvas;
  public static risk app;
  public static risk midlet;
  public static int[] intBuffer;
  public static short[] shortBuffer;
  public static short frameCounter;

  public static int getValue33(VmState unit) {
    VmState stats = (VmState) getPlayerSprite().view.slots[6];
    int index = getIntAt(1, unit);
    return ((int[]) stats.slots[33])[index];
  }

  public static short randomBetween(short minimum, short maximum) {
    short result;
    if (maximum == minimum) {
      result = minimum;
    } else {
      // Both bounds are inclusive; the +1 is what makes maximum reachable. For 3..5 this is 3 + r
      // % 3. Equal bounds return without drawing a random number.
      result = (short)(minimum + Actions.nextRandom(true) % (maximum - minimum + 1));
    }
    return result;
  }

  public static int getValue31(VmState unit) {
    VmState stats = (VmState) getPlayerSprite().view.slots[6];
    int index = getIntAt(1, unit);
    return ((int[]) stats.slots[31])[index];
  }

  /**
   * The early return comes before acquireLock, so no unmatched decrementCounter runs.
   */
  public static void closePlayer(VmState state) {
    if (state.slots[2] == null) {
      return;
    }
    acquireLock();
    removeFromSlots(state, (VmState) Actions.getSharedBuffer().slots[0]);

    // A failing close is ignored, so the slot is still cleared and the counter still decremented.
    try {
      ((Player) state.slots[2]).close();
    } catch (Exception ex) {
    }

    state.slots[2] = null;
    Actions.decrementCounter();
  }

  public static boolean isBelowThreshold(int x, int y, VmState state) {
    VmState other = (VmState) state.slots[11];
    // Multiplying before dividing keeps precision. A draw of 0 gives 30, 50 gives 15 and 99 gives
    // 1.
    int threshold = 30 - 30 * Actions.randomBelow(100) / 100;
    int score = computeHealthScore(x, y, other);
    return score < threshold;
  }

  private static int computeWidth(short value, boolean asc, boolean trim, Slot slot) {
    return Actions.lookupFrameValue(slot.entry, value, asc, trim, true, slot.head);
  }

  private static int getDefaultSize() {
    return 4;
  }

  public static String toJavaString(Buffer buffer) {
    // Each short becomes one UTF-16 char. Conversion stops at the first zero.
    int length = Actions.lengthOfZeroTerminated(buffer.shortData);
    int index = 0;
    char[] out = new char[length];

    for(int i = 0; i < length; ++i) {
      out[i] = (char)buffer.shortData[index++];
    }

    return new String(out);
  }

  private static boolean containsValue(int item, int[] items, int length) {
    // The scan runs from the last element back to the first. A length of zero returns false.
    while(length-- > 0) {
      if(items[length] == item) {
        return true;
      }
    }

    return false;
  }

  public static GameObject getChildSprite(int index, GameObject parent) {
    return parent.children[index];
  }

  public static void restoreIntArray(int type, int[] src, int length, int offset, VmState target) {
    Actions.setIntAtZero(1, type, target);
    target.slots[1] = new int[length];
    Actions.setIntAtZero(0, length, target);
    Actions.setIntAtZero(2, offset, target);

    for(int i = 0; i < length; ++i) {
      ((int[]) target.slots[1])[i] = src[i];
    }

  }

  public static void initState(int type, int offset, VmState state) {
    Actions.setIntAtZero(1, offset, state);
    Actions.setIntAtZero(3, 0, state);
    Actions.setIntAtZero(0, type, state);
    Actions.setIntAtZero(2, 0, state);
    // Slots 6 and 7 each get a fresh VmState(82), replacing anything held before.
    VmState mini1 = new VmState(82);
    state.slots[7] = mini1;
    VmState mini2 = new VmState(82);
    state.slots[6] = mini2;
  }

  public static GameObject[] createSprites(int count) {
    GameObject[] result = new GameObject[count];

    for(int i = 0; i < count; ++i) {
      result[i] = new GameObject(0);
    }

    return result;
  }

  public static int countMatches(short test, VmState list) {
    byte row = (byte)getShortAt(2, list);
    int index = 0;

    for(int j = 0; j < ((int[]) list.slots[22])[row]; ++j) {
      if(((int[][]) list.slots[36])[(byte)getShortAt(2, list)][j] == test) {
        ++index;
      }
    }

    return index;
  }

  public static Buffer getTextField(VmState state) {
    // Flags 12 and 106 keep their text in slot 2; all other types keep it in slot 3.
    switch(state.flags) {
      case 12:
      case 106:
        return (Buffer)state.slots[2];
      default:
        return (Buffer)state.slots[3];
    }
  }

  public static short getPlayerLevel() {
    VmState slot = (VmState) getPlayerSprite().view.slots[10];
    return Actions.readShortField(slot);
  }

  public static int getIntValue(VmState state) {
    byte index = (byte)getShortAt(2, state);
    int result = ((int[]) state.slots[28])[index];
    return result;
  }

  public static VmState getLinkedState(VmState state) {
    VmState linked = (VmState) state.slots[18];
    return (VmState) linked.slots[1];
  }

  public static Buffer lookupAppProperty(Buffer key) {
    String string = toJavaString(key);
    String value = "NULL";

    try {
      // A missing unit slot throws a NullPointerException and a missing property returns null.
      // Both end as "NULL", which isValidName rejects.
      value = ((risk) activeUnit.slots[7]).getAppProperty(string);
    } catch (NullPointerException ex) {
    }

    if(value == null) {
      value = "NULL";
    }

    return Actions.stringToChars(value);
  }

  public static int getPlayerState(VmState state) {
    acquireLock();
    int result = 0;
    if(state.slots[2] != null) {
      // Without a player this returns 0, which equals Player.CLOSED.
      result = ((Player) state.slots[2]).getState();
    }

    Actions.decrementCounter();
    return result;
  }

  public static void copyShorts(short[] dest, short[] src, int dstOfs, int srcOfs, int length) {
    // The terminator is copied as well, and copying stops right after it. At most length shorts
    // are written.
    for(int i = 0; i < length; ++i) {
      dest[dstOfs + i] = src[srcOfs + i];
      if(src[srcOfs + i] == 0) {
        break;
      }
    }

  }

  public static VmState getChildAt(int index, VmState node) {
    VmState picked = ((VmState[]) node.slots[1])[index];
    Actions.seekStream(0, picked);
    return picked;
  }

  public static boolean hasActiveFlag(VmState target) {
    // Objects with flags 28 keep this flag in their state field, not in int 4.
    if(target.flags != 28) {
      return getIntAt(4, target) != 0;
    } else {
      return target.state != 0;
    }
  }

  private static boolean hasTransitions(VmState state) {
    return state.slots[0] == null && (Actions.hasValue(state) || state.slots[3] != null);
  }

  public static boolean hasFlagBits(int mask, VmState state) {
    return (getIntAt(3, state) & mask) != 0;
  }

  public static GameObject getTarget(VmState state) {
    return state.flags != 101?(GameObject)state.slots[2]:(GameObject)state.slots[12];
  }

  public static void setMarkFlag(boolean flag, boolean update, VmState state)
  {
    state.step = (short)(flag ? 1 : 0);
    if ( !update )
      return;
    updateImage(flag, state);
  }

  public static void setFlagValue(int value, VmState state)
  {
    Actions.setVisibleFlag(value != 0, state);
    ((GameObject) state.slots[0]).depth = (short)(byte)value;
  }

  public static void applyFlags(boolean refresh, boolean run, boolean current, boolean blend, VmState state) {
    refreshState(refresh, state);
    Actions.setRunFlag(run, state);
    Actions.refreshCurrent(current);
    Actions.applyBlend(blend, state);
  }

  public static void setSlot6Byte(byte value, VmState state) {
    setShortAt(6, value, state);
  }

  public static void setSlot5Byte(byte value, VmState state) {
    setShortAt(5, value, state);
  }

  public static void setSlot20(int value, VmState state) {
    Actions.setIntAt(20, value, state);
  }

  public static void setSlot8(int value, VmState state) {
    Actions.setIntAt(8, value, state);
  }

  public static void setSlot24(int value, VmState state) {
    Actions.setIntAt(24, value, state);
  }

  public static void setSlot2(int value, VmState state) {
    Actions.setIntAt(2, value, state);
  }

  public static boolean isGameKey(int key) {
    // Only the codes listed here count as game keys. Every other code returns false.
    if(key != -13 && key != 4 && key != -9 && key != -12 && key != 3 && key != -4 && key != -5 && key != -8 && key != -17 && key != -11 && key != -3 && key != -28 && key != 14 && key != -10 && key != -27 && key != -16 && key != -15 && key != 5 && key != 8 && key != 7 && key != 6 && key != 10 && key != 15 && key != -29) {
      return false;
    } else
      return true;
  }

  public static void updateSpriteState(GameObject obj) {
    // Only kind 8 objects are updated, and only when depth differs from posY.
    if(obj.kind != 8) {
      return;
    } else
    if(obj.enabled && obj.depth != obj.posY) {
      breakLines(obj);
    }
  }

  public static boolean applyStates(boolean flag, VmState state)
  {
    return Actions.updateStates(flag, false, state);
  }

  public static boolean isReady() {
    return getChild(2, (VmState) getPlayerSprite().view.slots[3]).step != 0;
  }

  private static void updateMarks(GameObject obj) {
    Actions.getBounds(obj.marks);
    Actions.applyRecursive(true, obj.marks);
  }

  private static int getOrderValue(VmState state) {
    return ((GameObject) state.slots[0]).depth;
  }

  public static boolean matchesAt(short[] data, int start, int length, VmState passed) {
    short[] target = ((Buffer)passed.slots[1]).shortData;

    for(int index = 0; index < length; ++index) {
      if(data[index + start] != target[index]) {
        return false;
      }
    }

    return true;
  }

  public static void allocateArrays(short type, int slotCount, int shortLength, int shortSlot, int intLength, int intSlot,
      int longLength, int longSlot, VmState target) {
    target.flags = (byte)type;
    // A zero slotCount keeps the existing slots array. A zero length leaves that slot untouched.
    if(slotCount != 0) {
      target.slots = new Object[slotCount];
    }

    if(shortLength != 0) {
      target.slots[shortSlot] = new short[shortLength];
    }

    if(intLength != 0) {
      target.slots[intSlot] = new int[intLength];
    }

    if(longLength != 0) {
      target.slots[longSlot] = new long[longLength];
    }

  }

  public static short[] readShorts(int count, VmState vm) {
    short[] values = new short[count];

    for(int index = 0; index < count; ++index) {
      values[index] = readVarShort(vm);
    }

    return values;
  }

  public static boolean allZero(VmState state) {
    boolean result = true;

    for(int i = 0; i < (byte)getShortAt(7, state); ++i) {
      if(((int[])state.slots[28])[i] != 0) {
        result = false;
      }
    }

    return result;
  }

  public static void flushAll(VmState target) {
    acquireLock();

    for(int i = 0; i < 1; ++i) {
      clearBuffer(((Slot[]) target.slots[1])[i].body);
    }

    Actions.decrementCounter();
  }

  public static Buffer concatString(Buffer base, Buffer suffix) {
    short[] textData = base.shortData;
    Buffer result = new Buffer(suffix.shortData, 0);
    Actions.copyInto(textData, result);
    return result;
  }

  public static boolean isValidName(Buffer name) {
    boolean result;
    // An empty name is invalid, and so are the literal texts "NULL" and "null".
    if(Actions.lengthOfZeroTerminated(name.shortData) > 0 && !sameString(Actions.stringToChars("NULL"), name) && !sameString(Actions.stringToChars("null"), name)) {
      result = true;
    } else {
      result = false;
    }

    return result;
  }

  public static boolean isBuyUriEnabled(Buffer uriId, VmState state) {
    // The property key is built from the MG_BUYURI_ prefix and uriId. Mode 2 in int 0 disables the
    // result whatever the property holds.
    boolean result = isValidName(lookupAppProperty(appendInto(uriId, Actions.stringToChars("MG_BUYURI_"))));
    if(getIntAt(0, state) == 2) {
      result = false;
    }

    return result;
  }

  public static void setSoundEnabled(boolean flag, VmState target) {
    if(target.flags != 42) {
      setSoundEnabled(flag, (VmState) target.slots[0]);
    } else {
      Actions.getSharedBuffer().state = (short)(flag?1:0);
      if(flag) {
        flushAll(Actions.getSharedBuffer());
      }
    }

  }

  public static void removeFromSlots(VmState item, VmState target) {
    acquireLock();

    // Only the first matching entry among the four is cleared.
    for(int i = 0; i < 4; ++i) {
      if(((VmState[]) target.slots[1])[i] == item) {
        ((VmState[]) target.slots[1])[i] = null;
        break;
      }
    }

    Actions.decrementCounter();
  }

  public static boolean hasActiveChild(VmState node) {
    if(node.slots[2] != null && Actions.isResolved((VmState) node.slots[2])) {
      return true;
    }
    return false;
  }

  public static void setStateFlag(boolean flag, VmState state)
  {
    Actions.markConnectedIds(getIntAt(1, state), flag, state);
  }

  public static void setStatusFlag(boolean flag, VmState state) {
    setShortAt(0, (short)(flag?1:0), state);
  }

  public static boolean hasCounter(VmState state) {
    return state.counter != 0;
  }

  public static void reset( VmState state )
  {
    clearBuffer(((Slot) state.slots[0]).body);
    setBodyRef((Slot) null, ((Slot) state.slots[0]).body);
  }

  public static short getShortSlot8(VmState state) {
    return getShortAt(8, state);
  }

  public static boolean isInList( GameObject obj )
  {
    return containsSprite(obj, getPlayerSprite().parent);
  }

  private static boolean containsSprite(GameObject item, GameObject list) {
    boolean result = false;
    if(list.items.indexOf(item) >= 0) {
      result = true;
    }

    return result;
  }

  public static short[] copyPair(short[] data) {
    short[] result = new short[2];
    result[0] = data[0];
    result[1] = data[1];
    return result;
  }

  public static void addToList( GameObject item, GameObject list )
  {
    if ( list.kind != 17 )
      return;
    if ( !containsSprite(item, list) )
      list.items.addElement(item);
  }

  public static VmState[] createStateArray(VmState parent) {
    VmState[] result = new VmState[3];
    result[2] = new VmState(1832, 27);
    result[0] = new VmState(18, 27);
    result[1] = new VmState(4, 27);
    return result;
  }

  public static void setupState(int type, int offset, VmState state)
  {
    initState(type, offset, state);
    Actions.setIntAtZero(4, 0, state);
    // This overrides the 0 that initState wrote at index 3.
    Actions.setIntAtZero(3, 2, state);
  }

  public static void setBitsFlag(int bits, boolean flag, VmState state) {
    Actions.applyAnimation(bits, flag, state);
  }

  public static boolean hasHandle(VmState state) {
    return readByte(state) != 0;
  }

  public static void setEnabled( boolean flag, VmState state )
  {
    state.state = (short)(flag?1:0);
    if ( !flag )
      clearBuffer(((Slot) state.slots[0]).body);
  }

  public static void setShortAt(int index, short value, VmState state) {
    ((short[]) state.slots[0])[index] = value;
  }

  private static void setEnabledFlag(boolean value, int first, int second, VmState state) {
    setShortAt(0, (short)(value?1:0), state);
    Actions.setIntAt(4, first, state);
    Actions.setIntAt(5, second, state);
  }

  public static int getSlot20Value(VmState state) {
    return Actions.getIntAt(20, state);
  }

  public static int getSlot3Value(VmState state) {
    return Actions.getIntAt(3, state);
  }

  public static int getSlot2Value(VmState state) {
    return Actions.getIntAt(2, state);
  }

  public static int getSlot8Value(VmState state) {
    return Actions.getIntAt(8, state);
  }

  public static int getSlot19Value(VmState state) {
    return Actions.getIntAt(19, state);
  }

  public static int getSlot24Value(VmState state) {
    return Actions.getIntAt(24, state);
  }

  // Adds delta to the bit field selected by mask and shift.
  public static int computeOffset(int value, int delta, int mask, int shift) {
    return mergeBits(value, Actions.extractBits(value, mask, shift) + delta, mask, shift);
  }

  // Clears the masked bits of value and ors in field shifted left by shift.
  public static int mergeBits(int value, int field, int mask, int shift) {
    // For value 0x1234, field 5, mask 0xF0 and shift 4, the result is 0x1204 | 0x50 = 0x1254.
    return value & ~mask | field << shift;
  }

  public static int mapCodeToType(int code) {
    switch(code) {
    case -130:
      return 38;
    case -129:
      return 7;
    case -125:
      return 31;
    case -124:
      return 29;
    case -112:
      return 28;
    // Unlisted codes map to type 1.
    default:
      return 1;
    }
  }

  public static void setSpriteBits( int bits, boolean flag, GameObject obj )
  {
    Actions.setFlags(bits, flag, false, obj);
  }

  private static boolean isActiveAt(int index, VmState actions) {
    VmState child = Actions.getSlotAt(index, (VmState) actions.slots[2]);
    if(child == null) {
      return false;
    } else
      return child.state != 0;
  }

  private static int getFlagBits(VmState target) {
    return getIntAt(3, target);
  }

  public static void setTexts(Buffer first, Buffer second, boolean flag, VmState state) {
    state.slots[2] = new Buffer(first, 0);
    state.slots[1] = new Buffer(second, 0);
    state.state = (short)(flag?1:0);
  }

  // Copies one row of packed one- or two-byte values out of the table into out.
  private static void unpackRow(int row, int[] out, int offset, short[] table) {
    // The table header holds headerSize at [0], count at [1] and valueSize at [2]. Packed data
    // begins at short index 7 + headerSize.
    short headerSize = table[0];
    short valueSize = table[2];
    short count = table[1];
    int dataStart = 7 + headerSize;
    int position = Actions.rowIndex(row, table) * valueSize * count;
    // For two-byte values, position is a byte offset, so halving it gives a short index. For
    // one-byte values, position stays a byte offset into the packed data.
    if (valueSize > 1) {
      position = (position >> 1) + dataStart;
    }

    for (int i = 0; i < count; i++) {
      short value;
      if (valueSize == 2) {
        value = table[position];
      } else {
        // Two bytes share one short, with the even offset in the high half. Position 4 reads
        // table[dataStart + 2] >> 8, and position 5 reads its low byte. The byte cast
        // sign-extends, so 0xFF becomes -1.
        value = (byte) (table[dataStart + (position >> 1)] >> ((~position & 1) << 3));
      }
      position++;
      out[i + offset] = value;
    }
  }

  public static void updateTarget(boolean flag, VmState state) {
    if (state.slots[0] != null && ((GameObject) state.slots[0]).active) {
      Actions.updateObject(flag, (GameObject) state.slots[0]);
    }
  }

  private static void applyBoth(VmState state, VmState pair) {
    applyLeft(state, (VmState) pair.slots[0]);
    applyRight(state, (VmState) pair.slots[1]);
  }

  // Writes the decimal digits of value, zero-terminated, into out.
  public static void appendNumber(int value, Buffer out) {
    // Sixteen slots hold up to ten digits, a sign and the terminator. Digits are filled right to
    // left, ending before index 15.
    short[] digits = new short[16];
    int rest = value;
    int negative = 0;
    if (value < 0) {
      negative = 1;
      rest = -value;
    }
    int position = 15;
    digits[15] = 0;
    do {
      position--;
      digits[position] = (short) (48 + rest % 10);
      rest /= 10;
    } while (rest != 0);
    if (negative != 0) {
      position--;
      digits[position] = 45;
    }
    // For -42 the digits land at [13] and [14], '-' at [12], and the zero at [15]. Position is 12,
    // and the length of 4 includes the terminator.
    Actions.appendChars(digits, position, 16 - position, out);
  }

  public static void setTile(Tile tile, GameObject obj) {
    obj.tile = tile;
    // The object moves only when a tile is set and it is neither enabled nor locked.
    if (obj.tile != null && !obj.enabled && !obj.locked) {
      Actions.moveTo(obj.tile.x, obj.tile.index, obj);
    }
  }

  public static boolean sameString(Buffer first, Buffer second) {
    int length = Actions.lengthOfZeroTerminated(second.shortData);
    // Comparing lengths first means a prefix never counts as equal.
    if (Actions.lengthOfZeroTerminated(first.shortData) != length) {
      return false;
    }
    short[] chars = first.shortData;
    for (int i = 0; i < length; i++) {
      if (second.shortData[i] != chars[i]) {
        return false;
      }
    }
    return true;
  }

  private static boolean isCurrentFlagged(VmState state) {
    if (Actions.getOwner(state).state != 0) {
      return false;
    }
    return ((boolean[]) state.slots[4])[(byte) getShortAt(2, state)];
  }

  public static void moveBy(short dx, short dy, GameObject obj) {
    obj.shiftX += dx;
    obj.shiftY += dy;
    // Moving a linked object marks the player sprite dirty.
    if (obj.linked) {
      getPlayerSprite().dirty = true;
    }
  }

  public static VmState getAuxState() {
    // The aux state is created on first use and reused afterwards. getExtraState does the same
    // with slot 1.
    if (activeUnit.slots[5] == null) {
      VmState unit = activeUnit;
      VmState created = new VmState(28);
      unit.slots[5] = created;
    }
    return (VmState) activeUnit.slots[5];
  }

  public static VmState findByName(VmState[] list, int count, Buffer name, VmState owner) {
    for (int i = 0; i < count; i++) {
      VmState entry = list[i];
      if (entry != null && sameString(name, (Buffer) entry.slots[1])) {
        return entry;
      }
    }
    return null;
  }

  private static VmState getChild(int index, VmState node) {
    // Nodes with flags 90 delegate to the node in slot 0, recursively.
    if (node.flags != 90) {
      return ((VmState[]) node.slots[1])[index];
    }
    return getChild(index, (VmState) node.slots[0]);
  }

  // Writes data into the named record store, or reads its last record when write is false.
  private static byte[] accessRecord(Buffer name, byte[] data, int length, boolean write) {
    String storeName = toJavaString(name);
    RecordStore store = null;
    if (write) {
      try {
        // A missing store throws here. That is expected on the first write and is ignored.
        RecordStore.deleteRecordStore(storeName);
      } catch (Exception ex) {
      }
    }
    try {
      store = RecordStore.openRecordStore(storeName, write);
      if (write) {
        if (length == -1) {
          length = data.length;
        }
        store.addRecord(data, 0, length);
      } else {
        data = store.getRecord(store.getNextRecordID() - 1);
      }
    } catch (Exception ex) {
      if (write) {
        data = null;
      }
    }
    try {
      if (store != null) {
        // Closing runs after both success and failure, so the store is never left open.
        store.closeRecordStore();
      }
    } catch (Exception ex) {
    }
    return data;
  }

  public static VmState getExtraState() {
    VmState unit = activeUnit;
    if (unit.slots[1] == null) {
      VmState created = new VmState(87);
      unit.slots[1] = created;
    }
    return (VmState) unit.slots[1];
  }

  private static int textWidth(Buffer text, Slot font) {
    return Actions.measureText(text, 0, Actions.lengthOfZeroTerminated(text.shortData), true, font);
  }

  public static void setupStateWithValues(int type, int offset, int value10, int value8, int value9, VmState state) {
    setupState(type, offset, state);
    Actions.setIntAtZero(10, value10, state);
    Actions.setIntAtZero(8, value8, state);
    Actions.setIntAtZero(9, value9, state);
  }

  private static void releaseChild(VmState state) {
    VmState child = (VmState) state.slots[1];
    if (child != null) {
      if (Actions.isResolved(child) || Actions.hasValue(child)) {
        release(child);
      }
      // The slot is cleared even when the child was not released.
      state.slots[1] = null;
    }
    Actions.setIntAtZero(1, 0, state);
  }

  // Returns the exact code if listed, else the last one matching in the low 12 bits, else 1.
  private static short findCode(short code) {
    short result = 1;
    for (int i = 0; i < 5; i++) {
      if (code == shortBuffer[i]) {
        return shortBuffer[i];
      }
      if ((code & 0xfff) == (shortBuffer[i] & 0xfff)) {
        result = shortBuffer[i];
      }
    }
    return result;
  }

  private static void setFirstField(Buffer buffer, int row, int value) {
    // Each row holds three ints, so row 2 starts at index 6.
    buffer.intData[row * 3 + 0] = value;
  }

  private static void setSecondField(Buffer buffer, int row, int value) {
    buffer.intData[row * 3 + 1] = value;
  }

  public static void flushPending(GameObject obj) {
    if (obj.pending != 0) {
      Actions.setRange(0, 4, obj);
      // The layer is zeroed only for this redraw and then restored. The timer is reset even when
      // nothing was pending.
      byte savedLayer = obj.layer;
      obj.layer = 0;
      redraw(obj.image, true, obj, obj.frame);
      obj.layer = savedLayer;
    }
    obj.timer = 0;
  }

  public static GameObject getPlayerSprite() {
    return (GameObject) activeUnit.slots[3];
  }

  public static void applyTileToLinked(Tile tile, GameObject obj) {
    for (GameObject child = obj.firstChild; child != null; child = child.next) {
      if (child.linked) {
        Actions.placeOn(tile, child);
      }
    }
  }

  public static void translate(short dx, short dy, Tile tile) {
    tile.x += dx;
    tile.y += dy;
  }

  public static int getHeadByte(Slot slot) {
    return ((byte[]) slot.head.slots[0])[1];
  }

  public static int indexOfCode(short code, VmState state) {
    for (int i = 0; i < 5; i++) {
      if (code == ((short[]) state.slots[0])[i]) {
        return i;
      }
    }
    return -1;
  }

  public static VmState getChildState(VmState state) {
    return (VmState) state.slots[2];
  }

  private static void refreshImage(GameObject obj) {
    Actions.drawImage(obj.image, true, obj);
  }

  public static void setObjectFlags(boolean first, boolean second, GameObject obj) {
    Actions.setObjectFlags(first, second, true, obj);
  }

  // Shifts the zero-terminated text left by count characters from start.
  public static void removeChars(int start, int count, Buffer text) {
    // The terminator moves too, so the text stays terminated. Removing 2 from "abcde" at 1 gives
    // "ade". start + count must not pass the terminator.
    do {
      text.shortData[start] = text.shortData[start + count];
    } while (text.shortData[start++] != 0);
  }

  public static VmState getChildByBits(int value, VmState state) {
    // Only the low 15 bits of value select the child.
    return ((VmState[]) state.slots[1])[Actions.extractBits(value, 32767, 0)];
  }

  public static short[] getDimensions(GameObject obj) {
    return Actions.toPair(Actions.getWidth(obj), Actions.getHeight(obj));
  }

  // Mode 0 gives no offset, mode 1 centers, any other mode aligns to the far side.
  public static short computeAlignment(byte mode, short size, short content) {
    // For size 100 and content 40, mode 1 gives 30 and mode 2 gives 60. When content exceeds size,
    // the offset is negative.
    int offset = 0;
    if (mode != 0) {
      offset = (short) (size - content);
      if (mode == 1) {
        offset >>= 1;
      }
    }
    return (short) offset;
  }

  public static byte getSlot4Byte(VmState state) {
    return (byte) getShortAt(4, state);
  }

  public static Buffer appendInto(Buffer source, Buffer target) {
    return Actions.copyInto(source.shortData, target);
  }

  public static short readShort(VmState state) {
    // Java evaluates the left read first, so the first byte becomes the high half. Masking the
    // second byte stops sign extension. The bytes 0x01, 0xFF give 511.
    return (short) (readByte(state) << 8 | readByte(state) & 0xff);
  }

  public static int getIntAt(int index, VmState state) {
    return ((int[]) state.slots[0])[index];
  }

  public static short getShortAt(int index, VmState state) {
    return ((short[]) state.slots[0])[index];
  }

}
