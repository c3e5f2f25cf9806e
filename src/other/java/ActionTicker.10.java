/*
 * Static helpers that work on a widget tree and on ObjectNode records whose state lives in
 * positional slots arrays, each cast to the type it is expected to hold. Widget changes
 * (selection, highlight, lock, size, position) update fields and then raise numeric event codes
 * through Decoder.dispatch. Byte and text buffers held in node slots are grown, compared, searched
 * and appended as zero-terminated data. Sound players are closed, queried or rewound while holding
 * a two-sided lock; acquireLock is paired with Decoder.releaseCounter. Many methods reach shared
 * state through slots 6 and 10 of Decoder.currentNode().context.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class ActionTicker {

  /**
   * Makes index the selected child. The old child's flags are cleared, the new child is aligned to
   * the parent and highlighted, scroll bars are updated, and if reorder is set the child moves to
   * the head of the current node's chain. index itself is not range-checked, so it must be a valid
   * position in children; previousIndex is written last so it ends up equal to the new selection.
   */
  public static void selectItem(int index, boolean reorder, boolean flag, boolean shift, Widget widget) {
    int old = widget.selectedIndex;
    widget.selectedIndex = index;
    if (old >= 0 && old != index) {
      // The childCount check stops a stored index past the current children from being
      // dereferenced.
      if (old < widget.childCount) {
        refreshFlags(false, false, widget.children[old]);
      }
    }
    Widget child = widget.children[index];
    alignTo(child, false, widget.parent);
    applyFlags(true, flag, shift, child);
    updateScrollBars(widget);
    if (reorder) {
      reorderChildren(child, Decoder.currentNode());
    }
    widget.previousIndex = widget.selectedIndex;
  }

  /**
   * Mode 40 measures 4 plus int 0, modes other than 10 return int 1, and mode 10 is 8 plus the
   * recursive sizes of the int-0 children held in slots[1]. Example: a mode-10 node holding two
   * mode-40 children whose int 0 are 3 and 5 measures 8 + 7 + 9 = 24.
   */
  public static int measureSize(ObjectNode node) {
    if (node.mode == 40) {
      return 4 + Decoder.getIntAt(0, node);
    }
    else if (node.mode != 10) {
      return Decoder.getIntAt(1, node);
    }
    int size = 8;
    for (int i = 0; i < Decoder.getIntAt(0, node); i++) {
      size += measureSize(((ObjectNode[])node.slots[1])[i]);
    }
    return size;
  }

  /**
   * Int 1 is the write position and int 2 the highest position reached; both ints 2 and 3 are
   * raised when the write passes it. Example: position 10, high mark 12, len 5 gives position 15
   * and ints 2 and 3 both 15. The target array must have room, or arraycopy throws.
   */
  public static int appendBytes(byte[] data, int len, ObjectNode node) {
    System.arraycopy(data, 0, (byte[])node.slots[1], Decoder.getIntAt(1, node), len);
    setIntAt(1, Decoder.getIntAt(1, node) + len, node);
    if (Decoder.getIntAt(1, node) > Decoder.getIntAt(2, node)) {
      setIntAt(2, Decoder.getIntAt(1, node), node);
      setIntAt(3, Decoder.getIntAt(1, node), node);
    }
    return len;
  }

  /**
   * Order matters: common flags, then a renderer, then one byte whose bits 0 to 3 set active,
   * enabled, locked and highlighted. Example: 0x05 sets active and locked and clears the other
   * two.
   */
  public static void readItemFlags(ObjectNode node, Widget widget) {
    readFlags(node, widget);
    widget.renderer = (Renderer) Decoder.readValue((byte) -20, true, false, node);
    byte bits = readByte(node);
    widget.active = (bits & 0x01) != 0;
    widget.enabled = (bits & 0x02) != 0;
    widget.locked = (bits & 0x04) != 0;
    widget.highlighted = (bits & 0x08) != 0;
  }

  /**
   * A pending widget's selection is saved to int 4, with zero or negative indexes stored as 0
   * (selectedIndex -1 becomes 0), and the slot is emptied before the general reset.
   */
  public static void flushPending(ObjectNode node) {
    if (((Widget)node.slots[9]) != null) {
      int index = 0;
      if (((Widget)node.slots[9]).selectedIndex > 0) {
        index = ((Widget)node.slots[9]).selectedIndex;
      }
      setIntAt(4, index, node);
      node.slots[9] = null;
    }
    Decoder.resetSlots(node);
  }

  /**
   * Slot 2 is linked to slot 3 only when slot 3 is set; the slot-8 node is attached to slot 3
   * whenever slot 8 is set.
   */
  public static void updateLinks(ObjectNode node) {
    if (((Widget)node.slots[3]) != null) {
      Decoder.linkNodes(((Widget)node.slots[2]), ((Widget)node.slots[3]));
    }
    if (((ObjectNode)node.slots[8]) != null) {
      Decoder.attachSlots(((Widget)node.slots[3]), ((ObjectNode)node.slots[8]));
    }
  }

  /**
   * Only widgets of kind 3 are handled; others return at once.
   */
  public static void refreshLayout(Widget widget) {
    if (widget.kind != 3) {
      return;
    }
    ObjectNode node = ((ObjectNode)widget.context.slots[3]);
    updateRouting(1, node);
    Decoder.checkRecordStore(1, ((ObjectNode)node.slots[0]));
  }

  /**
   * Does nothing unless the level of context slot 9 is 0. The -115 event goes to the next widget
   * only while the current node is unlocked, and setting locked stops it being sent again. Once
   * past the level check, exitApp is always reached.
   */
  public static void activateIfIdle(Widget widget) {
    if (((ObjectNode)widget.context.slots[9]).level != 0) return;
    refreshLayout(widget);
    Widget current = Decoder.currentNode();
    if (!current.locked) {
      Widget next = current.next;
      if (next != null) {
        Decoder.dispatch(next, -115, -1, next);
      }
      current.locked = true;
    }
    exitApp(Decoder.activeJob);
  }

  /**
   * The value is stored in entry 6 and rebalanced only when node.flags is 0 or the state type is
   * 0x4, 0x6, 0xC or 0x24; any other case changes nothing.
   */
  public static void applyValue(int value, ObjectNode node) {
    ObjectNode state = ((ObjectNode)Decoder.currentNode().context.slots[6]);
    int type = readType(state);
    if ((((node.flags == 0) || (type == 0x6)) || (type == 0x4) || (type == 0xC)) || (type == 0x24)) {
      setEntryAt(6, value, state);
      rebalance(value, node);
    }
  }

  /**
   * Appends bytes to the zero-terminated text in item.data. Passing the item's own array returns
   * it unchanged. When the combined length plus terminator exceeds the current capacity, the array
   * is replaced by one rounded up past that size to a multiple of 16. copyBytes then writes the
   * new bytes plus their terminator starting at currentLen.
   */
  public static TextItem appendTo(byte[] bytes, TextItem item) {
    if (item.data == bytes) {
      return item;
    }
    int currentLen = Decoder.byteLength(item.data);
    int addedLen = Decoder.byteLength(bytes);
    int neededLen = currentLen + addedLen;
    if (neededLen + 1 > getLength(item)) {
      byte[] old = item.data;
      // grow to the next multiple of 16 bytes
      int capacity = neededLen + 0x1;
      // Example: needed length 20 gives 21, then (21 >> 4) + 1 = 2, then 32 bytes; needed 31 gives
      // 32, then 3, then 48, so the new size always exceeds neededLen + 1.
      capacity = (capacity >> 4) + 1;
      capacity <<= 4;
      item.data = new byte[capacity];
      byte[] newBytes = item.data;
      int i = 0;
      // Copies the old text up to and including its first zero byte, so the old data must be
      // terminated within its array.
      while (true) {
        byte b = old[i];
        newBytes[i] = b;
        if (b == 0) break;
        i++;
      }
    }
    Decoder.copyBytes(item.data, bytes, currentLen, 0, addedLen + 1);
    return item;
  }

  /**
   * Entry 16 picks the row; each of that row's counted codes in slots[28] is dropped as a short
   * and zeroed, then the row count in slots[15] is reset to 0.
   */
  private static void clearSlotEntries(ObjectNode node) {
    int slotId = getEntryAt(16, node);
    for (int count = 0; count < ((int[])node.slots[15])[slotId] ; count++) {
      Decoder.dropEntry(((short)((int[][])node.slots[28])[slotId][count]), node);
      ((int[][])node.slots[28])[slotId][count] = 0;
    }
    ((int[])node.slots[15])[slotId] = 0;
  }

  /**
   * Clamps level to 0..255 (300 becomes 255, -5 becomes 0) and stores it in timer and flags. The
   * loop runs once, so only the first Slot's player volume is set.
   */
  public static void setLevel(short level, ObjectNode node) {
    if (level > 0xFF) level = 0xFF;
    if (level < 0) level = 0;
    node.timer = level;
    node.flags = node.timer;
    for (int i = 0; i < 1; i++) {
      Decoder.setVolume(((Slot[])node.slots[1])[i].tertiary);
    }
  }

  /**
   * Walks two sibling chains upward until they meet. hint is anchor's remaining chain length minus
   * src's: below zero only src advances, above zero only anchor advances, at zero both do. Nodes
   * passed on src's side get applyNodeFlag(false) on the way down; nodes on anchor's side get
   * applyNodeFlag(true) after the recursive call returns, so those nearest the meeting point are
   * set first. Example: hint 1 advances only anchor and recurses with hint 0.
   */
  private static void relinkSiblings(Widget src, Widget anchor, int hint) {
    if (src == anchor) return;
    int nextHint = hint;
    Widget resume = null;
    if (hint <= 0) {
      Decoder.applyNodeFlag(false, src);
      src = src.sibling;
      nextHint = hint + 1;
      if (src == anchor) {
        Decoder.applyNodeFlag(true, anchor);
      }
    }
    if (hint >= 0) {
      resume = anchor;
      anchor = anchor.sibling;
      nextHint -= 1;
    }
    relinkSiblings(src, anchor, nextHint);
    if (resume != null) {
      Decoder.applyNodeFlag(true, resume);
    }
  }

  /**
   * Makes widget the owner's chain head, then counts both sibling chains, each count including its
   * starting node. Example: a 3-node chain from widget and a 2-node chain from the old head give
   * hint 1. The old head must not be null, because the second loop dereferences it.
   */
  public static void reorderChildren(Widget widget, Widget owner) {
    widget = resolveTarget(widget);
    Widget resume = owner.chainHead;
    owner.chainHead = widget;
    Widget walk = widget;
    int localHint = 0;
    do {
      localHint++;
    } while ((walk = walk.sibling) != null);
    walk = resume;
    do {
      localHint--;
    } while ((walk = walk.sibling) != null);
    relinkSiblings(resume, widget, localHint);
  }

  /**
   * True when the state's slots[24] entry at this node's int-1 index equals the byte read from the
   * state.
   */
  private static boolean isMatching(ObjectNode node) {
    ObjectNode state = ((ObjectNode)Decoder.currentNode().context.slots[6]);
    int index = Decoder.getIntAt(1, node);
    if (((int[])state.slots[24])[index] == Decoder.readByte(state)) {
      return true;
    }
    return false;
  }

  /**
   * An active state forces the flag to false before it is applied to object 7 of the parent slot.
   */
  private static void updateSelection(boolean flag, ObjectNode node) {
    ObjectNode state = ((ObjectNode)Decoder.currentNode().context.slots[6]);
    ObjectNode parent = getParentSlot(state);
    if (isActive(state)) flag = false;
    setEnabled(flag, (Widget)getSlotObject(7, parent));
  }

  /**
   * Counts the 42 entries of slots[24] that are not -1 (the unset marker) and requires the count
   * to equal exactly entry 10 of the slot-5 widget's data.
   */
  private static boolean allSlotsFilled(ObjectNode node) {
    int filled = 0;
    int expected = getEntryAt(10, ((Widget)node.slots[5]).data);
    int i = 0;
    while (i < 42) {
      if (((int[])node.slots[24])[i] != -1) {
        filled += 1;
      }
      i += 1;
    }
    if (filled == expected) return true;
    return false;
  }

  /**
   * Disabled widgets are ignored. Event -127 is sent only when the highlight actually changes;
   * event -124 is sent whenever highlight and locked are both true, carrying enabled as 1 or 0.
   */
  private static void applyFlags(boolean highlight, boolean locked, boolean enabled, Widget widget) {
    if (!widget.enabled) {
      return;
    }
    if (highlight != widget.highlighted) {
      widget.highlighted = highlight;
      Decoder.dispatch(widget, -127, (highlight) ? 1 : 0, widget);
    }
    if (highlight && locked) {
      Decoder.dispatch(widget, -124, (enabled) ? 1 : 0, widget);
    }
  }

  /**
   * Maps arguments to fields as written: width takes x plus frameX, frameY takes y plus originY,
   * originX takes the height argument and height takes the width argument.
   */
  public static void setBounds(short x, short y, short height, short width, Renderer renderer) {
    renderer.width = (short)(x + renderer.frameX);
    renderer.frameY = (short)(y + renderer.originY);
    renderer.originX = height;
    renderer.height = width;
  }

  /**
   * An entry of -1 means unset, the same marker allSlotsFilled skips.
   */
  private static boolean isSlotSet(ObjectNode node) {
    ObjectNode state = ((ObjectNode)Decoder.currentNode().context.slots[6]);
    int index = Decoder.getIntAt(1, node);
    if (((int[])state.slots[24])[index] == -1) {
      return false;
    }
    return true;
  }

  /**
   * Centers the widget on (x, y) using integer halves: x 100 and width 41 give left edge 80. The
   * current node's enabled flag is set before and after updateBounds, so it is true on return
   * whatever updateBounds does.
   */
  public static void centerItemAt(short x, short y, Widget widget) {
    Decoder.currentNode().enabled = true;
    widget.x = (short)(x - widget.width / 2);
    widget.y = (short)(y - widget.height / 2);
    Decoder.updateBounds(widget);
    Decoder.currentNode().enabled = true;
  }

  /**
   * x2 and y2 act as width and height, and left and top actually hold the viewport's right and
   * bottom edges. The rectangle is intersected with the viewport, set as the clip and filled.
   * Example: viewport x 0 width 100 and rectangle x1 90, x2 30 clip the right edge from 120 to
   * 100, giving width 10.
   */
  public static void clipFillRect(short x1, short y1, short x2, short y2, Viewport vp) {
    int left = vp.x + vp.width;
    int right = x1 + x2;
    int top = vp.y + vp.height;
    int bottom = y1 + y2;
    if (vp.x > x1) {
      x1 = vp.x;
    }
    if (vp.y > y1) {
      y1 = vp.y;
    }
    if (left < right) {
      right = left;
    }
    if (top < bottom) {
      bottom = top;
    }
    Graphics g = vp.graphics;
    short w = (short)(right - x1);
    short h = (short)(bottom - y1);
    g.setClip(x1, y1, w, h);
    vp.graphics.fillRect(x1, y1, w, h);
  }

  /**
   * Follows sibling links to the last node and refreshes only when that node is the current node.
   */
  public static void refreshIfRoot(boolean forceFull, Widget widget) {
    Widget walk = widget;
    Widget top;
    do {
      top = walk;
    } while ((walk = walk.sibling) != null);
    if (top == Decoder.currentNode()) {
      Decoder.currentNode().enabled = true;
      Decoder.refreshWidget(forceFull, widget);
    }
  }

  private static void setRootFlag(boolean flag) {
    ObjectNode state = ((ObjectNode)Decoder.currentNode().context.slots[6]);
    ObjectNode root = getRootSlot(state);
    setEnabled(flag, (Widget)getSlotObject(12, root));
  }

  /**
   * Returns the raw entry, which is -1 when the slot is unset.
   */
  public static int getSlotValue(ObjectNode node) {
    ObjectNode state = ((ObjectNode)Decoder.currentNode().context.slots[6]);
    int index = Decoder.getIntAt(1, node);
    return ((int[])state.slots[24])[index];
  }

  /**
   * Two-sided reentrant lock: the active job's owner thread uses side 1 and every other thread
   * side 0. A side that already holds the lock just increments its count. Otherwise it claims its
   * side, hands the turn in Decoder.counter to the other side, and polls every 10 ms until the
   * other side holds nothing or the turn returns. Interrupts are ignored while waiting.
   */
  public static void acquireLock() {
    Thread current = Thread.currentThread();
    int index = (current == Decoder.activeJob.owner) ? 1 : 0;
    if (Decoder.counters[index] > 0) {
      Decoder.counters[index]++;
      return;
    }
    int alt = (current == Decoder.activeJob.owner) ? 0 : 1;
    Decoder.counters[index] = 1;
    Decoder.counter = alt;
    while (Decoder.counters[alt] > 0) {
      if (Decoder.counter == index) break;
      try {
        Thread.sleep(10);
      } catch (InterruptedException ex) { }
    }
  }

  /**
   * Returns early when no player exists. Under the lock the player is detached from the root
   * session and closed, with any close exception ignored; clearing the slot makes later calls
   * return early.
   */
  public static void closePlayer(ObjectNode node) {
    if (((Player)node.slots[2]) == null) return;
    acquireLock();
    Decoder.detachPlayer(node, ((ObjectNode)Decoder.rootSession().slots[0]));
    try {
      ((Player)node.slots[2]).close();
    } catch (Exception e) { }
    node.slots[2] = null;
    Decoder.releaseCounter();
  }

  /**
   * Delegates to startPlayback with the slot's handler and secondary data, passing true as the
   * fifth argument.
   */
  private static int playSound(byte index, boolean loop, boolean repeat, Slot slot) {
    return Decoder.startPlayback(slot.handler, index, loop, repeat, true, slot.secondary);
  }

  /**
   * The first check avoids taking the lock when no player exists. The result is true only when the
   * status read is 400, the value of Player.STARTED.
   */
  public static boolean isPlayerActive(ObjectNode node) {
    ObjectNode player = ((ObjectNode)node.slots[0]);
    if ((player == null) || (((Player)player.slots[2]) == null))  return false;
    acquireLock();
    boolean result = false;
    if ((player != null) && (Decoder.readStatus(player)  == 400)) {
      result = true;
    }
    Decoder.releaseCounter();
    return result;
  }

  /**
   * Replaces slots[1] with a new int array of size elements copied from the start of source, which
   * must hold at least size values; int 0 records the size and int 2 the offset.
   */
  public static void setIntArray(int target, int[] source, int size, int offset, ObjectNode node) {
    setIntAt(1, target, node);
    node.slots[1] = new int[size];
    setIntAt(0, size, node);
    setIntAt(2, offset, node);
    for (int i = 0; i < size; i++) {
      ((int[])node.slots[1])[i] = source[i];
    }
  }

  /**
   * Returns the first ready child whose sibling is in the parent's node chain, otherwise
   * children[0], so the list must have at least one child.
   */
  private static Widget findActiveChild(Widget list) {
    Widget[] children = list.children;
    for (int i = 0; i < list.childCount; i++) {
      if ((children[i].ready) && (isInNodeChain(children[i].sibling, list.parent))) return children[i];
    }
    return children[0];
  }

  /**
   * Short 0, narrowed to a byte, selects the row; only the row's counted entries in slots[28] are
   * compared with code.
   */
  public static int countMatches(short code, ObjectNode node) {
    int count = 0;
    for (int i = 0; i < ((int[])node.slots[15])[(byte)Decoder.getShortAt(0, node)]; i++) {
      if (((int[][])node.slots[28])[(byte)Decoder.getShortAt(0, node)][i] == code) {
        count += 1;
      }
    }
    return count;
  }

  /**
   * Nodes not of mode 82 hand the write on to context slot 10, repeating until a mode-82 node is
   * reached.
   */
  private static void setSlotShort(short value, ObjectNode node) {
    if (node.mode != 82) {
      ObjectNode root = ((ObjectNode)Decoder.currentNode().context.slots[10]);
      setSlotShort(value, root);
      return;
    }
    node.count = value;
  }

  /**
   * slots[2] is a range table read as unsigned bytes: [0] is the first key, [1] the entry count,
   * and entries start at [2]. Example: first key 0x20, count 3, key 0x21 gives index 1 and returns
   * table[3] & 255. Keys outside the range return 255.
   */
  public static int lookupIndex(byte key, ObjectNode node) {
    short index = (short)((key & 255) - (((short[])node.slots[2])[0] & 255));
    if (index >= 0 && index < (((short[])node.slots[2])[1] & 255)) {
      return (((short[])node.slots[2])[2 + index] & 255);
    }
    else return 255;
  }

  /**
   * Reads the same field setSlotShort writes, redirected in the same way for nodes not of mode 82.
   */
  public static short getShortValue(ObjectNode node) {
    if (node.mode != 82) {
      ObjectNode root = ((ObjectNode)Decoder.currentNode().context.slots[10]);
      return getShortValue(root);
    }
    return node.count;
  }

  /**
   * type1, type2 and type3 are slot positions. A zero length leaves that slot alone, and when len1
   * is 0 the existing slots array is reused, so it must already be large enough.
   */
  public static void initSlots(short mode, int len1, int len2, int type1, int len5, int type2, int len6, int type3, ObjectNode node) {
    node.mode = (byte)mode;
    if (len1 != 0) {
      node.slots = new Object[len1];
    }
    if (len2 != 0) {
      node.slots[type1] = new short[len2];
    }
    if (len5 != 0) {
      node.slots[type2] = new int[len5];
    }
    if (len6 != 0) {
      node.slots[type3] = new long[len6];
    }
  }

  public static void copyLinks(ObjectNode node, ObjectNode source) {
    Decoder.copyFirst(node, (ObjectNode)source.slots[0]);
    Decoder.copySecond(node, (ObjectNode)source.slots[1]);
  }

  /**
   * Int 3 is always set to 2; p3, p4 and p5 go to ints 7, 5 and 6.
   */
  public static void setSlotsRange(int p1, int p2, int p3, int p4, int p5, ObjectNode node) {
    Decoder.skipRange(p1, p2, node);
    setIntAt(3, 2, node);
    setIntAt(7, p3, node);
    setIntAt(5, p4, node);
    setIntAt(6, p5, node);
  }

  /**
   * Sends event -125 only for enabled widgets whose locked state actually changes.
   */
  public static void setDirtyFlag(boolean locked, Widget widget) {
    if (!widget.enabled) {
      return;
    }
    if (locked == widget.locked) {
      return;
    }
    widget.locked = locked;
    int flagVal = 0;
    if (locked) {
      flagVal = 1;
    }
    Decoder.dispatch(widget, -125, flagVal, widget);
  }

  /**
   * The enabled flag is set on both sides of updateBounds, as in centerItemAt.
   */
  public static void setSize(short width, short height, Widget widget) {
    Decoder.currentNode().enabled = true;
    widget.width = width;
    widget.height = height;
    Decoder.updateBounds(widget);
    Decoder.currentNode().enabled = true;
  }

  /**
   * Equal when the terminated lengths match and every byte before the terminator matches.
   */
  public static boolean equalsBytes(TextItem item, TextItem other) {
    int len = Decoder.byteLength(other.data);
    if (Decoder.byteLength(item.data) != len) {
      return false;
    }
    byte[] arr = item.data;
    for (int i = 0; i < len; i++) {
      if (other.data[i] != arr[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * False while the indexed child's level is nonzero; otherwise reads the boolean at short 0,
   * narrowed to a byte.
   */
  private static boolean isEnabledAt(ObjectNode node) {
    if (Decoder.getChildByIndex(node).level != 0) {
      return false;
    }
    return ((boolean[])node.slots[2])[(byte)Decoder.getShortAt(0, node)];
  }

  /**
   * Writes at the int-1 cursor and sets level to 1 only when the byte changes; the cursor always
   * advances. Example: cursor 4 holding 7, writing 7 leaves level alone and moves the cursor to 5.
   */
  public static void setByteSlot(byte value, ObjectNode node) {
    int index = Decoder.getIntAt(1, node);
    if (((byte[])node.slots[1])[index] != value) {
      ((byte[])node.slots[1])[index] = value;
      node.level = 1;
    }
    setIntAt(1, index + 1, node);
  }

  public static int getCurrentIndex(ObjectNode node) {
    ObjectNode state = ((ObjectNode)Decoder.currentNode().context.slots[6]);
    int id = Decoder.readIndex(state);
    id = Decoder.readCode(((ObjectNode[])node.slots[9])[id]);
    return id;
  }

  /**
   * computeOffset fills a two-element x,y pair that places the target.
   */
  public static void alignTo(Widget widget, boolean ignoreVisibility, Widget target) {
    short[] output = new short[2];
    computeOffset(output, widget, ignoreVisibility, target);
    Decoder.placeAt(output[0], output[1], target);
  }

  /**
   * Skips null entries and returns the first candidate whose text equals item, or null when none
   * match.
   */
  public static ObjectNode findMatchingSlot(ObjectNode[] slots, int count, TextItem item, ObjectNode node) {
    for (int i = 0; i < count; i++) {
      ObjectNode candidate = slots[i];
      if (candidate != null && equalsBytes(item, ((TextItem)candidate.slots[1]))) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Compares length bytes of haystack from offset with the start of the node's text; no terminator
   * is checked, so both arrays must reach that far.
   */
  public static boolean matchBytes(byte[] haystack, int offset, int length, ObjectNode node) {
    byte[] d = ((TextItem)node.slots[1]).data;
    for (int i = 0; i < length; i++) {
      if (haystack[i + offset] != d[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds a property name from item and the fixed text, reads it as an app property and tests it;
   * an int 1 of 2 always forces false.
   */
  public static boolean checkFlag(TextItem item, ObjectNode node) {
    TextItem prop = Decoder.encodeString("MG_CATURI_");
    TextItem combined = Decoder.concatBuffers(item, prop);
    combined = readAppProperty(combined);
    boolean enabled = Decoder.isFlagSet(combined);
    int index = Decoder.getIntAt(1, node);
    if (index == 2) {
      enabled = false;
    }
    return enabled;
  }

  /**
   * The element is replaced with null rather than removed, so later elements keep their positions;
   * only the first occurrence is cleared.
   */
  public static void removeFromList(Widget widget) {
    Widget container = Decoder.currentNode().container;
    int index = container.items.indexOf(widget);
    if (index >= 0) {
      container.items.setElementAt(null, index);
      container.active = true;
    }
  }

  /**
   * Returns the position of the first child whose tag equals id, or -1.
   */
  public static int indexOfId(Widget widget, int id) {
    int count = widget.childCount;
    for (int i = 0; i < count; i++) {
      if (getNodeElement(i, widget).tag == id) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns null when slot 10 is empty; otherwise slot 1 of that node.
   */
  public static ObjectNode getParentSlot(ObjectNode node) {
    if (((ObjectNode)node.slots[10]) == null) return null;
    return (ObjectNode)((ObjectNode)node.slots[10]).slots[1];
  }

  /**
   * False whenever slot 0 is set; otherwise true when a stream is open or slot 3 holds a node.
   */
  public static boolean needsClose(ObjectNode node) {
    if (((ObjectNode)node.slots[0]) != null) return false;
    if (Decoder.hasStream(node) || ((ObjectNode)node.slots[3]) != null) return true;
    return false;
  }

  /**
   * Adds offset to entry base of slots[21] and marks the slot-5 widget's redraw state dirty.
   */
  private static void addSlotValue(int base, int offset, ObjectNode node) {
    ((int[])node.slots[21])[base] += offset;
    Decoder.markDirty(((Widget)node.slots[5]).redrawNeeded);
  }

  /**
   * Fills in the fixed buffer before decoding: a length at 33..36 (only the low 16 bits of size
   * are stored, bytes 33 and 34 are zero), a two-character tag written as four bytes at 37, then
   * imgData from 41. The buffer must be exactly 41 plus imgData.length long, because all of it is
   * passed to createImage.
   */
  private static void loadImage(byte[] buffer, byte[] imgData, Header header) {
    int size = imgData.length - 4;
    buffer[33] = 0;
    buffer[34] = 0;
    buffer[35] = ((byte)(size >>> 8));
    buffer[36] = ((byte)(size & 0xff));

    writeString("\u504c\u5445", buffer, 37);
    System.arraycopy(imgData, 0, buffer, 41, imgData.length);
    Image img = Image.createImage(buffer, 0, buffer.length);
    header.width = ((short) img.getWidth());
    header.height = ((short) img.getHeight());
    header.image = img;
  }

  /**
   * Mode 87 reports pending through a nonzero level; other modes through a non-null slot 1.
   */
  public static boolean hasPending(ObjectNode node) {
    if (node.mode != 87) {
      if (((ObjectNode)node.slots[1]) == null) {
        return false;
      }
      return true;
    }
    return node.level != 0;
  }

  /**
   * Resets each of the int-0 children, then sets int 1 to 0.
   */
  public static void resetAll(ObjectNode node) {
    for (int i = 0; i < Decoder.getIntAt(0, node); i++) {
      ObjectNode child = ((ObjectNode[])node.slots[1])[i];
      Decoder.resetItem(false, child);
    }
    setIntAt(1, 0, node);
  }

  public static TextItem getCurrentData(ObjectNode node) {
    ObjectNode data = ((Widget)node.slots[5]).data;
    int index = getEntryAt(8, node);
    data = Decoder.childAt(index, data);
    return getBytesPayload(data);
  }

  /**
   * The index and the tested value are taken with masks 32767 and 65535; true when the masked
   * value is above 0.
   */
  private static boolean isSlotNonZero(int packed, ObjectNode node) {
    int index = Decoder.extractBits(packed, 32767, 0);
    if (Decoder.extractBits(((int[])node.slots[2])[index], 65535, 0) > 0) {
      return true;
    }
    return false;
  }

  /**
   * Creates the shared mode-51 node on first use and returns the same node afterwards.
   */
  public static ObjectNode getInstance() {
    ObjectNode root = Decoder.appRoot;
    if (((ObjectNode)root.slots[1]) == null) {
      ObjectNode newNode = new ObjectNode(51);
      root.slots[1] = newNode;
    }
    return ((ObjectNode)root.slots[1]);
  }

  /**
   * Mode 50 keeps its text in slot 3; other modes keep it in slot 2.
   */
  public static TextItem getBytesPayload(ObjectNode node) {
    if (node.mode != 50) {
      return (TextItem)node.slots[2];
    }
    return (TextItem)node.slots[3];
  }

  /**
   * Setting the same handler does nothing; a null handler is stored without updateEntry or the
   * enabled flag.
   */
  public static void setCurrentHandler(Slot slot, Widget widget) {
    if (widget.handler == slot) {
      return;
    }
    widget.handler = slot;
    if (slot == null) {
      return;
    }
    updateEntry(widget);
    Decoder.currentNode().enabled = true;
  }

  public static void updateAll(boolean flag, ObjectNode node) {
    setActive(flag, (Widget)node.slots[0]);
    setEnabled(flag, (Widget)node.slots[0]);
  }

  /**
   * Stores node in slot 1 of target whatever its mode.
   */
  public static void setSubSlot(ObjectNode node, ObjectNode target) {
    if (target.mode != 29) {
      target.slots[1] = node;
    }
    else {
      target.slots[1] = node;
    }
  }

  /**
   * Returns an exact match among the four offsets at once; otherwise the last offset whose low 12
   * bits match, or 1 when none do. Example: value 0x1005 with an offset 0x2005 returns 0x2005.
   */
  public static short resolvePattern(short value) {
    short fallback = 1;
    for (int i = 0; i < 4; i++) {
      if (value == Decoder.offsets[i]) {
        return Decoder.offsets[i];
      }
      if ((value & 4095) == (Decoder.offsets[i] & 4095)) {
        fallback = Decoder.offsets[i];
      }
    }
    return fallback;
  }

  private static void updateState(boolean active, boolean del, boolean flag, boolean closed, ObjectNode node) {
    updateSelection(active, node);
    Decoder.updateButtons(del, node);
    setRootFlag(flag);
    Decoder.applyBoolean(closed, node);
  }

  /**
   * Adds each ancestor's y minus its gap, recursively. Example: y 10 under a parent with y 20 and
   * gap 5, and no grandparent, gives 10 + 20 - 5 = 25.
   */
  public static short computeY(Widget widget) {
    Widget parent = widget.sibling;
    if (parent != null) {
      return (short)(widget.y + (computeY (parent) - parent.gap));
    }
    return widget.y;
  }

  /**
   * An index of -1 takes the next object from the int-1 cursor and advances it; other indexes
   * leave the cursor unchanged.
   */
  public static Object getSlotObject(int index, ObjectNode node) {
    if (index == -1) {
      int counter = Decoder.getIntAt(1, node);
      setIntAt(1, counter + 1, node);
      index = counter;
    }
    return ((Object[])node.slots[4])[index];
  }

  public static void setCounter(short value) {
    ObjectNode root = ((ObjectNode)Decoder.currentNode().context.slots[10]);
    Decoder.writeCounter(value, root);
  }

  /**
   * The loop runs once, so only the first Slot's player is rewound.
   */
  public static void stopAllSounds(ObjectNode node) {
    acquireLock();
    for (int i = 0; i < 1; i++) {
      Decoder.rewind(((Slot[])node.slots[1])[i].tertiary);
    }
    Decoder.releaseCounter();
  }

  /**
   * values holds triples; this writes field 1 of triple index.
   */
  private static void setFieldAt(TextItem item, int index, int fill) {
    item.values[index * 3 + 1] = fill;
  }

  /**
   * Type 2 uses the byte array length; other types use values, or 0 when values is null.
   */
  public static int getLength(TextItem item) {
    int length;
    if (item.type != 2) {
      length = (item.values != null) ? item.values.length : 0;
    }
    else {
      length = item.data.length;
    }
    return length;
  }

  /**
   * Marks the app as exiting, refreshes the root layout, stops sounds and requests collection
   * before leaving. A platformRequest failure is ignored so notifyDestroyed is still reached; app
   * must be a MIDlet at run time.
   */
  private static void exitApp(risk app) {
    app.exiting = true;
    refreshLayout(Decoder.root);
    stopAllSounds(Decoder.rootSession());
    System.gc();
    if (app.usePlatformRequest) {
      try {
        ((MIDlet)app).platformRequest(app.appUrl);
      } catch (Exception ex) { }
    }
    ((MIDlet)app).notifyDestroyed();
  }

  /**
   * Slot 8 must hold a node; its slot 1 is returned.
   */
  public static ObjectNode getRootSlot(ObjectNode node) {
    return (ObjectNode)((ObjectNode)node.slots[8]).slots[1];
  }

  public static short getSetting() {
    ObjectNode root = ((ObjectNode)Decoder.currentNode().context.slots[10]);
    return Decoder.readTimer(root);
  }

  /**
   * Reads field 0 of triple offset, the partner of setFieldAt.
   */
  private static int getFieldAt(TextItem item, int offset) {
    return item.values[offset * 3 + 0];
  }

  /**
   * Returns the text "NULL" when the property is absent or the app object in slot 8 is null.
   */
  public static TextItem readAppProperty(TextItem item) {
    String name = Decoder.extractName(item);
    String result = "NULL";
    try {
      result = ((risk)Decoder.appRoot.slots[8]).getAppProperty(name);
    } catch (NullPointerException ex) { }
    if (result == null) result = "NULL";
    return Decoder.encodeString(result);
  }

  /**
   * flags becomes 1 or 0; red and green go to entries 6 and 7.
   */
  public static void setMode(boolean enabled, int red, int green, ObjectNode node) {
    node.flags = ((short)(enabled ? 1 : 0));
    setEntryAt(6, red, node);
    setEntryAt(7, green, node);
  }

  public static TextItem appendInto(TextItem item, TextItem target) {
    Decoder.appendSlice(item.data, 0, Decoder.byteLength(item.data), target);
    return target;
  }

  /**
   * Writes each char as two bytes, high byte first, and returns the offset after the last byte:
   * two chars at offset 37 fill 37..40 and return 41.
   */
  private static int writeString(String value, byte[] buf, int offset) {
    int length = value.length();
    for (int i = 0; i < length; i++) {
      char ch = value.charAt(i);
      buf[offset++] = ((byte)(ch >>> 8));
      buf[offset++] = ((byte)(ch & 255));
    }
    return offset;
  }

  /**
   * The slot is cleared even when close throws.
   */
  public static void closeStream(ObjectNode node) {
    try {
      ((InputStream)node.slots[3]).close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    node.slots[3] = null;
  }

  private static void offsetSprite(short dx, short dy, Renderer renderer) {
    renderer.frameX += dx;
    renderer.originY += dy;
  }

  /**
   * Returns the third byte of slot 0 in the slot's secondary node.
   */
  private static byte getTrackChannel(Slot slot) {
    return ((byte[])slot.secondary.slots[0])[2];
  }

  /**
   * Counts how many of the first three entries of slots[14] are not -1.
   */
  public static int countSetSlots(ObjectNode node) {
    int count = 0;
    for (int i = 0; i < 3; i++) {
      if (((int[])node.slots[14])[i] != -1) {
        count += 1;
      }
    }
    return count;
  }

}
