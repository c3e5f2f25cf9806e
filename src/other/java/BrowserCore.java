/**
 * Wide string helpers, model accessors, and small state utilities.
 */
public final class BrowserCore {

  /**
   * Stores modelData1 in slot 1 of modelData2; getNestedChild reads that slot back one level down,
   * through slot 18.
   */
  public static void linkSlot(ModelData modelData1, ModelData modelData2) {
    if(modelData2.tag != 57)
      modelData2.slots[1] = modelData1;
    else
      modelData2.slots[1] = modelData1;
  }

  /**
   * Adds the deltas to slot and level with wrapping short arithmetic, then marks the root unit
   * from getRootNode as moved.
   */
  public static void advanceOffsets(short deltaX, short deltaY, Unit unit) {
    unit.slot += deltaX;
    unit.level += deltaY;
    getRootNode().moved = true;
  }

  // Exact match wins; otherwise the last entry matching in the low 12 bits, or 1.
  private static short resolveTableEntry(short key) {
    // The result stays 1 when no table entry shares the key's low 12 bits.
    short best = 1;
    for(int index = 0; index < 4; index++) {
      if(key == Chooser.shortTable[index])
        return Chooser.shortTable[index];
      // Later partial matches overwrite earlier ones. For example, with key 0x1234, entries 0x5234
      // at index 1 and 0x7234 at index 3 and no exact match, the result is 0x7234.
      if((key & 0xFFF) == (Chooser.shortTable[index] & 0xFFF))
        best = Chooser.shortTable[index];
    }
    return best;
  }

  public static short readShortField(ModelData model) {
    // Any tag other than 'O' takes bits 16 to 23 of int field 1: the mask 0xFF0000 is shifted
    // right by 16, so 0x12345678 yields 0x34.
    if(model.tag != 'O')
      return (short)extractBits(Chooser.readInt(1, model), 16711680, 16);
    return model.state;
  }

  /**
   * Recurses up the anchor chain, which must end in null. For example, a unit with health 5 whose
   * parent has health 10, slot 3 and no anchor gives 5 + 10 - 3 = 12.
   */
  public static short sumChainOffset(Unit unit) {
    Unit parent = unit.anchor;
    if(parent != null)
      return (short)((unit.health + sumChainOffset(parent)) - parent.slot);
    return unit.health;
  }

  public static void writeToSlotTen(short value) {
    // Writes into the same root buffer slot 10 that currentShortValue reads.
    Chooser.setStatus(value, (ModelData)getRootNode().buffer.slots[10]);
  }

  public static void flushBlocks(ModelData model) {
    acquireLock();
    // With a bound of 1, only the first Board in slot 1 has its tertiary stopped, between the lock
    // and the counter decrement.
    for(int index = 0; index < 1; index++)
      stopPlayer(((Board[])(Board[])model.slots[1])[index].tertiary);

    Chooser.decrementCounter();
  }

  public static boolean checkFlag(int commandId) {
    return handleAction(commandId, (ModelData)getRootNode().buffer.slots[4]);
  }

  public static int lengthOf(Packet wideString) {
    // Kind 3 packets measure their byte array, terminator included. Other packets measure values,
    // and a null values array counts as 0.
    return wideString.kind == 3 ? wideString.data.length : wideString.values == null ? 0 : wideString.values.length;
  }

  public static ModelData getNestedChild(ModelData model) {
    return (ModelData)((ModelData)(ModelData)model.slots[18]).slots[1];
  }

  public static short currentShortValue() {
    return readShortField((ModelData)getRootNode().buffer.slots[10]);
  }

  private static int byteAt3(Packet wideString, int index) {
    // values is laid out in groups of three, and this returns the first of each group: index 2
    // reads values[6].
    return wideString.values[(index * 3) + 0];
  }

  public static Packet lookupProperty(Packet wideString) {
    String key = bytesToString(wideString);
    String s = "NULL";
    // The key comes from the packet's bytes, and the property comes from the object in root slot
    // 7.
    try {
      s = ((risk)Chooser.root.slots[7]).getAppProperty(key);
    } catch(NullPointerException exception) {
      // no property source available; keep the default
    }

    // A missing property and a failed lookup both give "NULL", so the buffer is always built from
    // a non-null string.
    if(s == null) s = "NULL";
    return Chooser.stringToBuffer(s);
  }

  public static void setDualFlags(boolean state, int value1, int value2, ModelData object) {
    object.priority = (short)(state ? 1 : 0);
    Chooser.setInt(6, value1, object);
    Chooser.setInt(7, value2, object);
  }

  public static void copyBytesUntilZero(byte[] destination, byte[] source, int offset, int nodeOffset, int length) {
    // Copies at most length bytes. When a zero is met it is copied too and copying stops, so the
    // destination keeps its terminator.
    for(int index = 0; index < length; index++) {
      destination[offset + index] = source[nodeOffset + index];
      if(source[nodeOffset + index] == 0)
        return;
    }

  }

  private static boolean hasLinkedNode(ModelData object) {
    // Slot 2 is the same parent link that getParentNode returns.
    if((ModelData)object.slots[2] != null && isReachable((ModelData)object.slots[2]))
      return true;
    return false;
  }

  public static ModelData getChildAt(int index, ModelData model) {
    ModelData child = ((ModelData[])(ModelData[])model.slots[1])[index];
    // Resets the child's position to 0 before handing it out.
    seekTo(0, child);
    return child;
  }

  public static void applyFlags(int commandId, boolean visible, boolean selected, Unit node) {
    Chooser.attachChild(commandId, visible, selected, true, node);
  }

  public static void tryDispatch(int eventCode) {
    if(Chooser.isEnabledFlag(getCachedState()))
      vibrate2(eventCode, getCachedState());
  }

  private static byte readSlotByte(Board board) {
    // Reads the third byte of the byte array held in slot 0 of the board's secondary model.
    return ((byte[])board.secondary.slots[0])[2];
  }

  public static boolean isMissingEntry(int index, ModelData object) {
    // The lookup runs against the parent in slot 2, not the object itself.
    if(Chooser.getChild(index, (ModelData)object.slots[2]) == null)
      return true;
    return false;
  }

  public static int countValidEntries(ModelData model) {
    int count = 0;
    // Only the first three entries of the slot 21 table are checked, and -1 marks an empty entry:
    // {4, -1, 0} counts 2.
    for(int index = 0; index < 3; index++)
      count += ((int[])model.slots[21])[index] != -1 ? 1 : 0;

    return count;
  }

  public static void setBytesFrom(byte[] source, int length, int offset, Packet wideString) {
    // Here length is the start position in source and offset is the number of bytes to copy; the
    // buffer gets one extra byte for the terminator.
    wideString.data = null;
    wideString.data = new byte[offset + 1];
    copyBytesUntilZero(wideString.data, source, 0, length, offset);
    // For a kind 3 packet, lengthOf returns data.length, so the last byte becomes zero even when
    // the copied range held no zero.
    wideString.data[lengthOf(wideString) - 1] = 0;
  }

  public static short[] packFour(short flag, short a, short b, short c) {
    short[] values = new short[4];
    values[0] = flag;
    values[1] = a;
    values[2] = b;
    values[3] = c;
    return values;
  }

  public static ModelData getParentNode(ModelData model) {
    return (ModelData)model.slots[2];
  }

  public static void writeShortBytes(short value, ModelData model) {
    // Writes the high byte first; 0x1234 writes 0x12 and then 0x34, the order readShortPair
    // expects.
    writeByte((byte)(value >> 8), model);
    writeByte((byte)(value & 255), model);
  }

  public static void applyFlagsDefault(boolean visible, boolean selected, Unit node) {
    Chooser.setPaused(visible, selected, true, node);
  }

  public static boolean isAncestor(Unit child, Unit parent) {
    // Starts with child itself, so a unit counts as its own ancestor. A null child returns false.
    do {
      if(child == null)
        break;
      if(child == parent)
        return true;
    } while((child = child.anchor) != null);
    return false;
  }

  private static void setFlagF(Unit unit) {
    Chooser.handleKey(unit.scale, true, unit);
  }

  public static int getTableValue(ModelData model) {
    // The short at field 1 is narrowed to a byte, so only its low eight bits choose the slot 28
    // entry.
    return ((int[])model.slots[28])[(byte)Chooser.readShort(1, model)];
  }

  public static ModelData getChildByIndex(int index, ModelData parent) {
    // Only the low 15 bits of index are used: 0x8005 selects entry 5.
    return ((ModelData[])(ModelData[])parent.slots[1])[extractBits(index, 32767, 0)];
  }

  public static void setFlagE(boolean state, ModelData model) {
    if(state)
      writeByte((byte)1, model);
    else
      writeByte((byte)0, model);
  }

  public static void skipUntilPhase(int phaseIndex, ModelData object) {
    // Always removes at least once. It then keeps removing while a parent exists and that parent's
    // size differs from phaseIndex.
    do {
      removeFirst(object);
    } while(getParentNode(object) != null && Chooser.sizeOf(getParentNode(object)) != phaseIndex);

  }

  public static void setHighFlag(boolean state, ModelData object) {
    Chooser.isLinked(Chooser.readInt(1, object), state, object);
  }

  private static void setCField(boolean state, ModelData model) {
    model.count = (short)(state ? 1 : 0);
  }

  private static void setDField(boolean state, ModelData model) {
    model.phase = (short)(state ? 1 : 0);
  }

  public static Packet makeByteBlob(byte value) {
    byte[] data = new byte[2];
    data[0] = value;
    data[1] = 0;
    return new Packet(data, 3);
  }

  // tick 0: no offset, tick 1: half the difference, otherwise the full difference.
  private static short computeDelta(byte tick, short scale, short speed) {
    // For example, scale 10 and speed 4 give 0 at tick 0, 3 at tick 1 and 6 otherwise. The shift
    // rounds negative halves down: -5 becomes -3.
    short delta = 0;
    if(tick != 0) {
      delta = (short)(scale - speed);
      if(tick == 1)
        delta = (short)(delta >> 1);
    }
    return delta;
  }

  public static int randomInRange(int min, int max) {
    // The bounds are inclusive: min 3 and max 5 give range 3, added onto min.
    int range = (max - min) + 1;
    return (Chooser.nextRandom(false) % range) + min;
  }

  public static boolean containsInt(int target, int[] array, int arrayLength) {
    // Scans from arrayLength - 1 down to 0, so an arrayLength of 0 returns false without touching
    // the array.
    for(int index = arrayLength; index-- > 0;)
      if(array[index] == target)
        return true;

    return false;
  }

  public static Unit getRootNode() {
    return (Unit)Chooser.root.slots[3];
  }

  public static int extractBits(int data, int mask, int shift) {
    // The unsigned shift keeps a masked high bit from sign-extending.
    return (data & mask) >>> shift;
  }

  public static void setByteField(byte value, ModelData object) {
    Chooser.setInt(2, value, object);
  }

  private static void setShortTwo(int value, ModelData model) {
    setIntSlot(2, value, model);
  }

  public static boolean isFlagZero(ModelData model) {
    // Returns true when short field 0 is nonzero.
    return Chooser.readShort(0, model) != 0;
  }

  private static void setByteThree(byte value, ModelData object) {
    Chooser.setInt(3, value, object);
  }

  public static byte getFiveField(ModelData model) {
    return (byte)Chooser.readShort(5, model);
  }

  public static byte getFourField(ModelData model) {
    return (byte)Chooser.readShort(4, model);
  }

  public static byte getThreeField(ModelData model) {
    return (byte)Chooser.readShort(3, model);
  }

  public static void setFlagAt(int index, boolean state, ModelData model) {
    applyCommand(index, state, model);
  }

  public static byte getOneField(ModelData model) {
    return (byte)Chooser.readShort(1, model);
  }

  private static void setEighteen(int value, ModelData model) {
    Chooser.setInt(18, value, model);
  }

  public static void setFlagAtNode(int commandId, boolean visible, Unit node) {
    applyFlags(commandId, visible, false, node);
  }

  public static short[] pairShorts(short a, short b) {
    short[] values = new short[2];
    values[0] = a;
    values[1] = b;
    return values;
  }

  public static int readField3(ModelData model) {
    return getIntField(3, model);
  }

  public static boolean hasNonzeroU(ModelData object) {
    if(readByte(object) != 0)
      return true;
    return false;
  }

  public static short readShortX(ModelData object) {
    return readVarShort(object);
  }

  public static int readField21(ModelData model) {
    return getIntField(21, model);
  }

  private static int readCountFour(ModelData model) {
    return Chooser.readInt(4, model);
  }

  public static int readField22(ModelData model) {
    return getIntField(22, model);
  }

  private static int readCountThree(ModelData model) {
    return Chooser.readInt(3, model);
  }

  private static void resetNodeRoot(Unit node) {
    // Clears the model's slots first, then applies to its children with true.
    Chooser.clearSlots(node.model);
    applyToChildren(true, node.model);
  }

  public static int computeRange(int value, int padding, int mask, int shift) {
    // Adds padding to the bit field chosen by mask and shift, then merges the sum back. For
    // example, value 0x0300 with mask 0xFF00, shift 8 and padding 2 passes 5 to mergeBits.
    return Chooser.mergeBits(value, padding + extractBits(value, mask, shift), mask, shift);
  }

  /**
   * Writes into the int array in slot 0, while getIntField reads the array in slot 1.
   */
  public static void setIntSlot(int index, int value, ModelData object) {
    ((int[])object.slots[0])[index] = value;
  }

  public static short readShortPair(ModelData model) {
    // Java evaluates the left operand first, so the first byte read becomes the high byte: 0x12
    // then 0x34 gives 0x1234.
    return (short)((readByte(model) << 8) | (readByte(model) & 255));
  }

  public static int lengthUntilZero(byte[] text) {
    int index;
    // The array must contain a zero; the result is the count of bytes before it.
    for(index = 0; text[index] != 0; index++);
    return index;
  }

  public static int moduloRandom(int modulus) {
    return Chooser.nextRandom(false) % modulus;
  }

  public static int getIntField(int index, ModelData model) {
    // Reads from the int array in slot 1, not the slot 0 array that setIntSlot writes.
    return ((int[])model.slots[1])[index];
  }
}
