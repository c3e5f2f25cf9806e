/*
 * Static helpers that read and write typed slots on SceneData, walk GameObject child lists, build
 * zero-terminated short text buffers in Grid objects, and draw bounded random numbers through
 * ActorLifecycle. Most SceneData accessors assume one slot layout: slot 0 holds a short[] and slot
 * 1 an int[], while ActorLifecycle serves the numbered getInt0 and getInt1 reads. Several setters
 * only rename one call, so the slot index each passes is what matters. Shared static fields such
 * as currentState must be set before the helpers that read them run.
 */
import javax.microedition.lcdui.Image;

public final class BattleAnimator {
  public static risk riskLevel;
  public static risk riskCache;
  public static byte[] scratchBytes;
  public static GameObject activeSprite;
  public static Layer bundleRef;
  public static int counter;
  public static int[] counters;
  public static int[] indexBuffer;
  public static Object lock;
  public static byte[] cacheBuffer;
  public static Image image;
  /**
   * readAppProperty reads slot 7 of this state and casts it to risk.
   */
  public static SceneData currentState;
  public static short phase;
  public static GameCanvas activeHolder;
  public static boolean dirty;
  public static short[] offsets;
  public static byte[] dataBytes;
  public static boolean enabled = true;

  /**
   * Follows index next links from root.child, so index 0 gives the first child; index must be
   * below the child count, or the walk reaches a null link and throws.
   */
  public static GameObject getNodeAt(int index, GameObject root) {
    GameObject node = root.child;
    for (int i = 0; i < index; i++) {
      node = node.next;
    }
    return node;
  }

  public static boolean checkPosition(GameObject node) {
    return ActorLifecycle.hasChild(node, ActorLifecycle.getRootNode().left);
  }

  public static boolean isActive(SceneData data) {
    return data.pos != 0;
  }

  public static short[] makePair(short val1, short val2) {
    short[] pair = new short[2];
    pair[0] = val1;
    pair[1] = val2;
    return pair;
  }

  public static boolean hasFlag(int flag, SceneData data) {
    // True if any bit of flag is set: flag 0x6 against a stored 0x4 gives true.
    if ((ActorLifecycle.getInt0(3, data) & flag) != 0) {
      return true;
    }
    return false;
  }

  private static boolean isChildReady(SceneData data) {
    // Slot 2 is taken as the parent SceneData; a missing parent counts as not ready, and
    // isComplete is never called on null.
    if (((SceneData) data.slots[2] == null) || (!isComplete((SceneData) data.slots[2]))) {
      return false;
    }
    return true;
  }

  public static int randomRange(int minInclusive, int maxInclusive) {
    // For a non-negative draw, randomRange(3, 7) takes it modulo 5 and adds 3, giving 3 to 7
    // inclusive.
    return ActorLifecycle.nextRandom(false) % (maxInclusive - minInclusive + 1) + minInclusive;
  }

  public static void setFlagPair(boolean hFlip, boolean vFlip, GameObject node) {
    notifyFocus(hFlip, vFlip, true, node);
  }

  private static void addToCounters(short dx, short dy, Layer layer) {
    layer.offsetX += dx;
    layer.offsetY += dy;
  }

  public static void setShortAt(int index, short value, SceneData data) {
    ((short[]) data.slots[0])[index] = value;
  }

  public static void setIntAt(int index, int value, SceneData data) {
    ((int[]) data.slots[1])[index] = value;
  }

  public static int getIndexed28(SceneData data) {
    // The byte cast keeps the low 8 bits signed, so a stored 200 becomes index -56.
    return ((int[]) data.slots[28])[(byte) getShortAt(2, data)];
  }

  public static int lookupIndex(SceneData data) {
    // Int slot 8 is preferred; -1 there means unset, so slot 6 is used as the index into slots[31]
    // instead.
    int idx = ActorLifecycle.getInt1(8, data);
    if (idx == -1) {
      idx = ActorLifecycle.getInt1(6, data);
    }
    return ((int[]) data.slots[31])[idx];
  }

  public static int getByteAt1(ObjectPool pool) {
    return ((byte[]) pool.listA.slots[0])[1];
  }

  public static void setFlagAt(int value, boolean enabled, SceneData data) {
    ActorLifecycle.updateMediaPlayer(value, enabled, data);
  }

  private static void setFlagIndexed(int index, boolean enabled, SceneData data) {
    ActorLifecycle.updateMediaPlayer(index, enabled, data);
  }

  private static void setBitFlag(int bit, boolean value, SceneData data) {
    setFlagIndexed(bit, value, data);
  }

  public static void setHalfword(int index, int value, GameObject node) {
    // Clears frame before storing the score; the short cast drops high bits, so 70000 becomes
    // 4464.
    node.frame = 0;
    node.scores[index] = (short) value;
  }

  public static short[][] newShortPairs(int count) {
    short[][] pairs = new short[count][];
    for (int i = 0; i < count; i++) {
      pairs[i] = new short[2];
    }
    return pairs;
  }

  private static void setFlagByte(boolean enabled, SceneData data) {
    if (enabled) {
      setByteAt((byte) 1, data);
    } else {
      setByteAt((byte) 0, data);
    }
  }

  public static void resetState(int value1, int value2, SceneData data) {
    // The two slot writes come after the delegate, so 0 and 2 replace whatever it left in int
    // slots 4 and 3.
    ActorLifecycle.resetState(value1, value2, data);
    ActorLifecycle.setIntSlot(4, 0, data);
    ActorLifecycle.setIntSlot(3, 2, data);
  }

  public static void setValue3(int value, SceneData data) {
    setIntAt(3, value, data);
  }

  private static void setValue8(int value, SceneData data) {
    setIntAt(8, value, data);
  }

  public static void clearJoint(GameObject node) {
    // Values are cleared first, then applyToChildren runs on the same cache with true.
    clearValues(node.cache);
    applyToChildren(true, node.cache);
  }

  public static int getValue2(SceneData data) {
    return ActorLifecycle.getInt1(2, data);
  }

  public static int getFlags1(SceneData data) {
    return ActorLifecycle.getInt0(1, data);
  }

  public static int getValue8(SceneData data) {
    return ActorLifecycle.getInt1(8, data);
  }

  public static int getValue15(SceneData data) {
    return ActorLifecycle.getInt1(15, data);
  }

  public static int getValue22(SceneData data) {
    return ActorLifecycle.getInt1(22, data);
  }

  public static int getValue23(SceneData data) {
    return ActorLifecycle.getInt1(23, data);
  }

  public static boolean isSignaled(SceneData data) {
    return getShortAt(0, data) != 0;
  }

  public static void setValue2(int value, SceneData data) {
    ActorLifecycle.setIntSlot(2, value, data);
  }

  public static SceneData getParent(SceneData data) {
    return (SceneData) data.slots[2];
  }

  private static int getValue21(SceneData data) {
    return ActorLifecycle.getInt1(21, data);
  }

  public static short getShortField(SceneData data) {
    return ActorLifecycle.readVarShort(data);
  }

  public static int getValue11(SceneData data) {
    return ActorLifecycle.getInt1(11, data);
  }

  // Looks up the MIDlet property named by the key; yields "NULL" when it is missing.
  public static Grid readAppProperty(Grid key) {
    String name = ActorLifecycle.toText(key);
    String value = "NULL";
    // A null currentState or slot 7 throws here; catching it keeps the "NULL" default.
    try {
      value = ((risk) currentState.slots[7]).getAppProperty(name);
    } catch (NullPointerException e) {}
    if (value == null) {
      value = "NULL";
    }
    // "NULL" is converted like any real value, so callers always get a buffer back.
    return toBuffer(value);
  }

  public static int extractBits(int value, int mask, int shift) {
    // extractBits(0xABCD, 0x0F00, 8) keeps 0x0B00 and shifts it down to 0xB.
    return (value & mask) >>> shift;
  }

  public static Grid copyInto(Grid source, Grid target) {
    // Copies only stringLength shorts of the source into target, and returns target so calls can
    // chain.
    ActorLifecycle.copyInto(source.shorts, 0, ActorLifecycle.stringLength(source.shorts), target);
    return target;
  }

  // Copies up to count shorts, stopping right after a zero terminator.
  public static void copyShorts(short[] target, short[] source, int targetOffset, int sourceOffset, int count) {
    for (int i = 0; i < count; i++) {
      // The zero itself is copied before returning, so target stays terminated.
      target[targetOffset + i] = source[sourceOffset + i];
      if (source[sourceOffset + i] == 0) {
        return;
      }
    }
  }

  public static Grid toBuffer(String text) {
    char[] chars = text.toCharArray();
    // One extra element holds the 0 terminator: "abc" becomes {97, 98, 99, 0}.
    short[] buffer = new short[chars.length + 1];
    for (int i = 0; i < chars.length; i++) {
      buffer[i] = (short) chars[i];
    }
    buffer[(buffer.length - 1)] = 0;
    return new Grid(buffer, 1);
  }

  public static int getFlags4(SceneData data) {
    return ActorLifecycle.getInt0(4, data);
  }

  public static void setEnabled2(boolean enable, SceneData data) {
    setShortAt(0, (short) (enable ? 1: 0), data);
  }

  public static int randomBelow(int limit) {
    // A limit of 0 throws ArithmeticException from the modulo.
    return ActorLifecycle.nextRandom(false) % limit;
  }

  private static int getDefaultSize() {
    return 4;
  }

  public static short getShortAt(int index, SceneData data) {
    return ((short[]) data.slots[0])[index];
  }

  private static void writeShortBytes(short value, SceneData node) {
    // High byte first, then low: 0x1234 is written as 0x12 then 0x34, so the two calls must keep
    // this order.
    setByteAt((byte) (value >> 8), node);
    setByteAt((byte) (value & 0xff), node);
  }

  private static short computeDelta(byte act, short oldPos, short newPos) {
    if (act == 0) {
      return 0;
    }
    if (act == 1) {
      // Mode 1 halves the difference with an arithmetic shift, so 10 - 3 gives 3, and -5 gives -3
      // because it rounds down; any mode other than 0 and 1 returns the full difference.
      return (short) ((short) (oldPos - newPos) >> 1);
    }
    return (short) (oldPos - newPos);
  }

  public static void setByteAt3(byte offset, SceneData node) {
    setShortAt(3, offset, node);
  }

  public static void setActive(boolean active, SceneData scene) {
    setShortAt(0, (short) (active ? 1 : 0), scene);
  }

  public static int mergeBits(int oldValue, int value, int mask, int shift) {
    // Bits of oldValue under the mask are cleared, then value is shifted in unmasked: old 0xABCD,
    // mask 0x0F00, value 5, shift 8 gives 0xA5CD; value must fit the field or it spills into
    // neighbouring bits.
    return oldValue & ~mask | value << shift;
  }

  public static void setSlot(Grid node, int index, int value) {
    // Entries sit three apart, so slot 2 is values[6].
    node.values[(0 + index * 3)] = value;
  }

  public static byte getByteValue2(SceneData node) {
    return (byte) getShortAt(2, node);
  }

  public static ObjectPool getParentH(ObjectPool pool) {
    return (ObjectPool) pool.listC.slots[1];
  }

  public static SceneData getChildLink(SceneData wrapperData) {
    // Reads slot 1 of the SceneData held in slot 18, two levels down.
    return (SceneData) ((SceneData) wrapperData.slots[18]).slots[1];
  }

  private static void applyState(boolean flag, int index, int numSlots, SceneData node) {
    setShortAt(0, (short) (flag ? 1 : 0), node);
    setIntAt(4, index, node);
    setIntAt(5, numSlots, node);
  }

  public static void setValue7(byte offset, SceneData node) {
    setShortAt(7, offset, node);
  }

  public static short getShortValue() {
    return getPackedValue((SceneData) ActorLifecycle.getRootNode().store.slots[10]);
  }

  public static void setBounds2(short x1, short y1, short x2, short y2, GameObject node) {
    // The four coordinates go into counts 4 to 7, widened from short to int.
    int[] r = node.counts;
    r[4] = x1;
    r[5] = y1;
    r[6] = x2;
    r[7] = y2;
  }

  public static SceneData[] createChildLinks(SceneData parent) {
    SceneData[] links = new SceneData[3];
    links[2] = new SceneData(1832, 3);
    links[0] = new SceneData(18, 3);
    links[1] = new SceneData(4, 3);
    return links;
  }

  public static int getSlotCount(Grid node) {
    if (node.kind != 1) {
      // Grids whose kind is not 1 count values, and a null values array counts as 0; kind 1 counts
      // shorts.
      return node.values == null ? 0: node.values.length;
    }
    return node.shorts.length;
  }

  public static int getSlot(Grid node, int index) {
    return node.values[(0 + index * 3)];
  }

  public static SceneData getChildAt(int index, SceneData node) {
    // A negative index, such as the -1 indexOfShort gives for no match, yields null, not an
    // exception.
    if (index < 0)
      return null;
    return ((SceneData[]) node.slots[14])[index];
  }

  private static int countValidSlots(SceneData pool) {
    int sum = 0;
    for (int i = 0; i < 3; i++) {
      // Counts the entries among the first three of slots[21] that are not -1, so the result is 0
      // to 3.
      if (((int[]) pool.slots[21])[i] != -1) {
        sum++;
      }
    }
    return sum;
  }

  public static int indexOfShort(short value, SceneData array) {
    // Only the first five shorts are searched, and the first match wins.
    for (int i = 0; i < 5; i++) {
      if (value == ((short[]) array.slots[0])[i]) {
        return i;
      }
    }
    return -1;
  }

  private static GameObject[] createGroups(int length) {
    GameObject[] members = new GameObject[length];
    for (int i = 0; i < length; i++) {
      // Each member gets its own GameObject built with 12.
      members[i] = new GameObject(12);
    }
    return members;
  }

  private static void refreshFlag(GameObject group) {
    ActorLifecycle.handleKeyEvent(group.frame, true, group);
  }

  private static void processEntries(Layer layer, GameObject parent) {
    for (GameObject child = parent.child; child != null; child = child.next) {
      // Only visible children are painted, in list order starting at parent.child.
      if (child.visible) {
        paintSprite(layer, child);
      }
    }
  }
}
