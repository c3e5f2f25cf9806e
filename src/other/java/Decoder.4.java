/*
 * Holds static shared state (buffers, the display, jobs, a lock, root nodes) and static routines
 * that work on ObjectNode slot arrays and Widget trees: they resolve a dice combat round, route
 * widget events by widget type, load a resource in stages driven by node.level, read widget fields
 * by type, step a selection, advance to the next turn, lay out items between two arrow widgets,
 * queue phase changes, toggle buttons, and load or save records in a RecordStore. Most data sits
 * in untyped slots arrays, so each routine depends on fixed slot indices holding the expected
 * type; a wrong index fails at the cast or array access. setPhase gates its queue with the active,
 * blocked, pending and done flags of the risk object it is given.
 */
import javax.microedition.rms.RecordStore;

public final class Decoder {
  public static byte[] buffer;
  public static boolean enabled = true;
  public static Canvas2 display;
  public static risk activeJob;
  public static Object lock;
  public static byte[] buffer2;
  public static int[] counters;
  public static short[] offsets;
  public static Renderer currentLayer;
  public static Widget root;
  public static risk alarm;
  public static byte[] data;
  public static short flags;
  public static boolean paused;
  public static ObjectNode root2;

  /**
   *  Rolls the attack and defence dice for one round and applies the losses.
   *
   *  @return true when the fight is over
   */
  public static boolean playRound(ObjectNode node) {
    // The game node taken from slot 6 of the current node's content holds the dice arrays (slots
    // 14 and 18) and the two per-index counters (slots 26 and 27) written below.
    ObjectNode iter = (ObjectNode) currentNode().content.slots[6];
    // When the ticker is not active and either node.state or short 0 differs from the defender's
    // timer or flags, no dice are rolled: the node is reset, a target is picked and false is
    // returned, so the fight goes on.
    if (!ActionTicker.isActive(iter) && (node.state != ((ObjectNode) node.slots[8]).timer || getShortAt(0, node) != ((ObjectNode) node.slots[8]).flags)) {
      node.timer = 1;
      pickTarget(readField8(iter), node);
      node.flags = 1;
      ActionTicker.adjustGains(0, node);
      return false;
    }
    int attackerUnits = ActionTicker.getSlot14(iter);
    int defenderUnits = ActionTicker.getSlot15(iter);
    // Entries stay -1 where no die is thrown; attack uses up to three dice and defence up to two.
    int[] aRoll = {-1, -1, -1};
    int[] dRoll = {-1, -1};
    shuffleDice(iter);
    // The attacker throws min(3, attackerUnits) dice, so 2 units give 2 dice; the defender throws
    // 2 dice only with more than one unit.
    int aRollCount = 3;
    if (attackerUnits < 3) {
      aRollCount = attackerUnits;
    }
    int dRollCount = 1;
    short rand = 0;
    if (defenderUnits > 1) {
      dRollCount = 2;
    }
    // random attack dice
    for (int i = 0; i < aRollCount; i++) {
      aRoll[i] = (int) randomShort((short) 1, (short) 6);
    }
    // random defend dice
    rand = (short) randomShort((short) 1, (short) 6);
    if (dRollCount == 1) {
      dRoll[0] = rand;
    } else {
      short rand2 = (short) randomShort((short) 1, (short) 6);
      // Two defence dice are stored highest first; on a tie either order gives the same values.
      if (rand > rand2 || rand == rand2) {
        dRoll[0] = rand;
        dRoll[1] = rand2;
      } else {
        dRoll[0] = rand2;
        dRoll[1] = rand;
      }
    }
    int bIntValue = 1;
    // Bubble sort, repeated until a pass makes no swap, leaves the attack dice in descending
    // order, e.g. {2,5,3} becomes {5,3,2}.
    while (bIntValue == 1) {
      bIntValue = 0;
      // sorting
      for (int i = 0; i < aRollCount - 1; i++) {
        if (aRoll[i + 1] > aRoll[i]) {
          int swap = aRoll[i + 1];
          aRoll[i + 1] = aRoll[i];
          aRoll[i] = swap;
          bIntValue = 1;
        }
      }
    }
    // Only aRollCount and dRollCount entries are copied, so entries of the game node's arrays
    // beyond those counts keep earlier values.
    for (int i = 0; i < aRollCount; i++) {
      ((int[]) iter.slots[14])[i] = aRoll[i];
    }
    for (int i = 0; i < dRollCount; i++) {
      ((int[]) iter.slots[18])[i] = dRoll[i];
    }
    ObjectNode aItem = (ObjectNode) node.slots[7];
    ObjectNode dItem = (ObjectNode) node.slots[8];
    boolean finished = false;
    adjustGains(-1, iter);
    // With a single attack die only one pair is compared, even against two defence dice.
    if (aRollCount == 1) {
      dRollCount = 1;
    }
    for (int i = 0; i < dRollCount; i++) {
      // Dice are compared highest with highest and ties go to the defender; e.g. attack {6,4}
      // against defence {5,4}: the first pair is won by the attacker, the second by the defender.
      if (dRoll[i] >= aRoll[i]) {
        // On a defender win slot 26 is counted at the defender's index and slot 27 at the
        // attacker's; the else branch does the same with sides swapped.
        setInitialState((short) -1, aItem);
        int indexD = ActionTicker.getSlotValue(dItem);
        ((int[]) iter.slots[26])[indexD]++;
        int indexA = ActionTicker.getSlotValue(aItem);
        ((int[]) iter.slots[27])[indexA]++;
        // The attacker's side ends when one child is left (countChildren minus one is zero), the
        // defender's only at zero children, and the loop breaks at once.
        if (countChildren(aItem) - 1 == 0) {
          adjustGains(1, iter);
          finished = true;
          break;
        }
      } else {
        setInitialState((short) -1, dItem);
        int indexA = ActionTicker.getSlotValue(aItem);
        ((int[]) iter.slots[26])[indexA]++;
        int indexD = ActionTicker.getSlotValue(dItem);
        ((int[]) iter.slots[27])[indexD]++;
        if (countChildren(dItem) == 0) {
          adjustGains(0, iter);
          finished = true;
          break;
        }
        // After each defender loss the layer of the game's child widget is rebuilt for the node's
        // current index.
        ObjectNode subNode = getChildWidget(iter).nodeRef;
        ActionTicker.rebuildLayer(ActionTicker.getCurrentIndex(node), subNode);
      }
    }

    // Both items are laid out again only when slot 3 of the game node reads -1.
    if (ActionTicker.getSlot3(iter) == -1) {
      layoutItems(aItem);
      layoutItems(dItem);
    }
    return finished;
  }

  /**
   * Returns whether the event was handled: type 15 defers to the dispatcher, type 14 may move
   * focus first and then always returns the dispatcher's result, type 7 handles keys -118 to -115,
   * and type 10 handles keys -121 to -119.
   */
  private static boolean containsNodeChain(Widget model, int key, int value, Widget node) {
    boolean ret = false;
    switch(node.type) {
      case 15:
        ret = ActionTicker.dispatchWidget(model, key, value, node);
        break;
      case 14:
        if(-124 == key) {
          for (int i = 0; i < node.childCount; i++) {
            if(ActionTicker.isInNodeChain(model, ActionTicker.getChildAt(i, node))) {
              // After focusing the first child that lies in model's chain and sending -111, i is
              // set to childCount to leave the loop.
              moveFocus(i, (node.flags&4) != 0, node);
              dispatchEvent(node, -111, value, node);
              i = node.childCount;
            }
          }
        }
        return ActionTicker.dispatchWidget(model, key, value, node);
      case 7:
        switch(key) {
          case -118:
            relink(null, model);
            ret = true;
            break;
          case -116: {
            Widget tmp = model;
            Widget tmp2;
            // Walks from model down the child links until node is reached, detaching each link and
            // sending -118 to the next widget; node must be reachable from model this way.
            while(tmp != node) {
              tmp2 = tmp.child;
              tmp.child = null;
              dispatchEvent(tmp, -118, -1, tmp2);
              tmp = tmp2;
            }
            ret = true;
            break;
          }
          case -117: {
            Widget current = currentNode();
            // current.flags decides the target: 1 takes current's child and makes node the new
            // child of current, 2 unlinks node's child; any other value only relinks.
            byte mode = current.flags;
            Widget target = (mode == 1 ? current.child : node.child);
            Widget prev = target;
            Widget next = null;
            if(target != null) {
              // next is taken only when node has no sibling, and then node is relinked after it.
              if (node.sibling == null)
                next = target.sibling;
              if(mode == 1) {
                dispatchEvent(prev, -116, -1, node);
                current.child = node;
              }
              else if(mode == 2)
                relink(null, prev);
              if(next != null)
                relink(next, node);
            }
            // Whatever the mode, current's saved index and flags are reset to 0 after the children
            // are reordered.
            current.savedIndex = 0;
            ActionTicker.reorderChildren(node, currentNode());
            current.flags = 0;
            ret = true;
            break;
          }
          case -115:
            // With a child, node is unlinked and the same key is forwarded to that child; without
            // one, node becomes current's child, and a grandchild, if present, gets -117 with -3
            // while flags are set to 1.
            if(node.child != null) {
              relink(null, node);
              Widget tmp = node.child;
              dispatchEvent(model, key, value, tmp);
            }
            else {
              Widget current = currentNode();
              dispatchEvent(current.child, -116, -1, node);
              current.child = node;
              current.flags = 0;
              Widget tmp = currentNode();
              Widget first = tmp.child;
              Widget second = first.child;
              if(second != null) {
                Widget top = currentNode();
                top.flags = 1;
                ActionTicker.reorderChildren(top, currentNode());
                dispatchEvent(top.child, -117, -3, second);
              }
              else {
                ActionTicker.reorderChildren(tmp, currentNode());
                tmp.child = null;
                relink(null, first);
              }
            }
            ret = true;
          break;
          default:
            break;
        }
       break;
      case 10:
        // Keys -121, -120 and -119 with value 5 set the dirty flag: false for -121, true for the
        // other two.
        if(key >= -121 && key <= -119 && value == 5)
        {
          boolean enabled = key != -121;
          ActionTicker.setDirtyFlag(enabled, node);
          ret = true;
        }
      break;
    }
    return ret;
  }

  public static void loadResource(ObjectNode node) {
    // Slot 1 holds a table node whose slot 1 is the stream and whose slot 3 is an int array
    // indexed by node.count that gives the seek position.
    ObjectNode iter = (ObjectNode) node.slots[1];
    ActionTicker.initTable(iter);
    int w = 0;
    ObjectNode iter2 = (ObjectNode) iter.slots[1];
    // level is compared through a byte cast, so only its low 8 bits count.
    if((byte) node.level == 1) {
      ActionTicker.seekStream(((int[]) iter.slots[3])[node.count], iter2);
    }
    node.slots[2] = iter2;
    if((byte) node.level == 1)
      node.level = (readFlag(node) ? (short)2 : (short)3);
    if((byte) node.level == 3){
      // The first count gives how many shorts to skip, the second is the object count w kept at
      // int 3 and sizing slot 4, the third sizes slot 5.
      w = readInt(node);
      for(int i = 0; i < w; i++)
        readShort(node);
      w = readInt(node);
      ActionTicker.setIntAt(3, w, node);
      node.slots[4] = new Object[w];
      ActionTicker.setIntAt(4, readInt(node), node);
      node.slots[5] = new Object[getIntAt(4, node)];
      ActionTicker.setIntAt(2, 0, node);
      ActionTicker.setIntAt(0, 0, node);
      node.level = (short)4;
    }
    if((byte) node.level == 4){
      // Int 0 counts objects read so far, so values fill slot 4 in stream order; slot 5 is dropped
      // once all are read.
      while(getIntAt(0, node) < w) {
        ((Object[]) node.slots[4])[getIntAt(0, node)] = readValue((byte) 0, true, true, node);
        ActionTicker.setIntAt(0, getIntAt(0, node) + 1, node);
      }
      ActionTicker.setIntAt(1, 0, node);
      node.slots[5] = null;
      node.level = 6;
    }
    // The stream reference is removed from slot 2 when loading ends, and a garbage collection is
    // requested while paused is set.
    node.slots[2] = null;
    if(paused)
      Runtime.getRuntime().gc();
  }

  /**
   *  Reads widget data by widget type
   */
  private static void setupByType(ObjectNode node, Widget wid) {
    switch(wid.type) {
    case 0:
      ActionTicker.setSlot2(node, wid);
      break;
    case 2:
      ActionTicker.readFlags(node, wid);
      wid.label = null;
      // The label is cleared before it is read again, and selected is derived from the new label's
      // data.
      wid.label = (TextItem) readValue((byte) 35, false, false, node);
      wid.selected = randomInt(wid.label.data);
      wid.slot = (Slot) readValue((byte) 36, false, false, node);
      wid.flags = ActionTicker.readByte(node);
      readShort(node);
      wid.weight = readFlag(node);
      ActionTicker.computeY(wid);
      break;
    case 3:
    case 4:
    case 6:
    case 7:
    case 8:
    case 9:
    case 11:
      ActionTicker.readNodeState(node, wid);
      break;
    case 5:
      wid.data = null;
      ActionTicker.setSlot2(node, wid);
      wid.renderer = (Renderer) readValue((byte) -56, true, false, node);
      // Type 5 reads its selected index and applies it through selectIndex.
      wid.selected = readInt(node);
      selectIndex(wid.selected, wid);
      break;
    case 10:
      ActionTicker.readNodeState(node, wid);
      wid.target = (Widget) readValue((byte) -57, true, false, node);
      wid.visible = readFlag(node);
      wid.flags = ActionTicker.readByte(node);
      wid.extent = readShort(node);
      break;
    case 13:
      ActionTicker.readFlags(node, wid);
      wid.weight = readFlag(node);
      ActionTicker.readItemFlags(node, wid.meta);
      break;
    case 14:
      readContainer(node, wid);
      // Type 14 reads a focus index after its container; a negative value leaves focus unchanged.
      int w = readInt(node);
      wid.flags = ActionTicker.readByte(node);
      if(w >= 0)
        moveFocus(w, false, wid);
      break;
    case 15:
      readContainer(node, wid);
      break;
    default:
      ActionTicker.readFlags(node, wid);
     break;
    }
  }

  /**
   *  Moves current selection on item on the nearest available selectable row
   *  in the specified collection
   *
   *  @param dir step direction, 1 forward, otherwise backward
   *  @param x whether to align the view to the new selection
   *  @param element the collection
   */
  public static void dispatchWidget(int dir, boolean x, Widget element) {
    // Widgets other than type 14 scroll to a focusable child; type 14 steps its selected index
    // instead.
    if(element.type != 14)
    {
      int tmp;
      short[] pos = new short[2];
      int destIndex = -1;
      Widget[] items = element.children;
      if(dir == 1) {
        for(int i = 0; i < element.childCount; i++) {
          ActionTicker.computeOffset(pos, items[i], true, element.parent);
          // Horizontal widgets test pos[1], others pos[0]; both branches of the following test use
          // the same comparison.
          tmp = (element.horizontal ? pos[1] : pos[0]);
          // Forward takes the first focusable child with a positive offset, backward the last with
          // a negative one.
          if((element.horizontal ? tmp > 0 : tmp > 0) && items[i].focusable) {
            destIndex = i;
            break;
          }
        }
      }
      else {
        for(int i = element.childCount - 1; i >= 0; i--) {
          ActionTicker.computeOffset(pos, items[i], false, element.parent);
          tmp = (element.horizontal ? pos[1] : pos[0]);
          if((element.horizontal ? tmp < 0 : tmp < 0) && items[i].focusable) {
            destIndex = i;
            break;
          }
        }
      }
      if(destIndex >= 0) {
        // Children whose type is reachable with 2 scroll the parent by dir times their slot
        // height; the others are flagged through setFlag.
        if ((items[destIndex] instanceof Widget) && ActionTicker.isReachable(items[destIndex].type, (byte) 2))
          scrollBy((short) 0, (short) (dir * (short) heightOf(items[destIndex].slot)), element.parent);
        else
          ActionTicker.setFlag(items[destIndex], dir == 1 ? true : false, element.parent);
        ActionTicker.updateScrollBars(element);
        dispatchEvent(element, -111, 0, element);
      }
    }
    else {
      int next = element.selected;
      int destIndex = next;
      int itemCount = element.childCount;
      // Flag bit 2 allows wrapping, bit 1 demands a visible target.
      boolean selectable = (element.flags & 2) != 0;
      boolean needNonHidden = (element.flags & 1) != 0;
      do {
        destIndex += dir;
        int lastIndex = destIndex;

        // Wrapping example: 3 children, selected 2, dir 1 gives 3, then 0.
        if(destIndex < 0)
          destIndex = itemCount - 1;
        if(destIndex >= itemCount)
          destIndex = 0;
        // With wrapping the loop stops on returning to the start; without it, a step past an edge
        // is undone, so dir 1 at index 2 of 3 stays at 2.
        if(selectable) {
          // wraps around, stop once back at the start
          if(destIndex == next)
            break;
        } else if(destIndex != lastIndex) {
          // no wrapping, stay at the edge
          destIndex = lastIndex - dir;
          // If the edge item is hidden while visibility is required, the selection stays where it
          // was.
          if(needNonHidden && !element.children[destIndex].visible)
            destIndex = element.selected;
          break;
        }
      } while(needNonHidden && !element.children[destIndex].visible);
      // With x set, selected is restored from savedIndex and alignTo moves to destIndex; otherwise
      // selected is set directly.
      if(x) {
        if(element.savedIndex != element.selected)
          element.selected = element.savedIndex;
        ActionTicker.alignTo(destIndex, true, true, false, element);
      }
      else
        element.selected = destIndex;
    }
  }

  public static void advanceTurn(ObjectNode node) {
    ObjectNode setup = (ObjectNode) node.slots[4];
    // Ints 1 and 2 of the setup node are reset to -1 before the turn changes.
    ActionTicker.setIntAt(1, -1, setup);
    ActionTicker.setIntAt(2, -1, setup);
    resetState(false, node);
    // The player index in short 0 steps forward and wraps to 0 past short 4 minus 1, skipping
    // entries of slot 13 with count 0; e.g. four players at index 3 go to 0. At least one entry
    // needs a nonzero count.
    do {
      setPhaseIndex(0, (byte) ((byte) getShortAt(0, node) + 1), node);
      if ((byte) getShortAt(0, node) > (byte) getShortAt(4, node) - 1) {
        setSlot(0, (short) 0, node);
      }
    } while(((ObjectNode[]) node.slots[13])[(byte) getShortAt(0, node)].count == 0);
    ObjectNode item = ((ObjectNode[]) node.slots[13])[(byte) getShortAt(0, node)];
    // An entry with nonzero level gets event 6 sent with its index and int 0.
    if(item.level != 0)
    {
      ObjectNode cur2 = (ObjectNode) node.slots[4];
      ActionTicker.sendEvent(((Widget) node.slots[5]).stateNode, 6, (byte) getShortAt(0, node), getIntAt(0, item), cur2);
    }
    node.count = 0;
    Widget curItem = ((Widget) node.slots[5]);
    clearLinks(curItem.nodeRef);
    layoutItems(((Widget) node.slots[5]).nodeRef);
    // Only when short 1 is neither 4 nor 6 and the entry's level is 0 is the state node marked
    // active and a target picked, and only if it has slots.
    if((byte) getShortAt(1, node) != 4 && (byte) getShortAt(1, node) != 6)
      if(item.level == 0)
      {
        ObjectNode out2 = ((Widget) node.slots[5]).stateNode;
        int count = countSlots(out2);
        if(count > 0)
        {
          ActionTicker.markActive(true, out2);
          out2.timer = 1;
          pickTarget(count, out2);
        }
      }
    postProcess(node);
  }


  /**
   *  Lays out the items of the collection side by side between its two end items
   *
   *  @param element  root
   *  @param flags    index of the item to focus afterwards
   */
  public static void layoutChildren(Widget element, int flags) {
    Widget col = childAtWidget(0, element);
    Widget row = childAtWidget(1, element);
    Widget first = ActionTicker.getChildAt(0, element);
    Widget startArrow = childAtWidget(0, row);
    Widget endArrow = childAtWidget(1, row);
    short width = element.width;
    short height = element.height;
    short rowHeight = first.height;
    short rowTop = first.baseY;
    short arrowWidth = startArrow.width;
    short arrowHeight = startArrow.height;
    // Columns fill the width between the arrows, e.g. width 176 with 16-wide arrows gives 144.
    int colWidth = width - 2 * arrowWidth;
    // Arrows are centred on the row, e.g. rowTop 20, row height 40, arrow height 10 gives 35.
    int ySpacer = rowTop + (rowHeight - arrowHeight) / 2;
    setSlotPair(arrowWidth, rowTop, col);
    ActionTicker.setSize((short) colWidth, rowHeight, col);
    // left is bound to the end arrow and right to the start arrow.
    element.left = endArrow;
    element.right = startArrow;
    element.parent = col;
    ActionTicker.setSize(width, height, row);
    setSlotPair((short)0, (short)0, row);
    setSlotPair((short)0, (short) ySpacer, startArrow);
    setSlotPair((short) (width - arrowWidth), (short) ySpacer, endArrow);
    int count = element.childCount;
    int x = 0;

    // Child i is placed at x = i * colWidth, relinked under col, and its own first child is
    // centred vertically within the row height.
    for (int i = 0; i < count; i++) {
      Widget curCol = ActionTicker.getChildAt(i, element);
      ActionTicker.setSize((short) colWidth, rowHeight, curCol);
      setSlotPair((short) x, rowTop, curCol);
      relink(col, curCol);
      Widget tmpChild1 = childAtWidget(0, curCol);
      ActionTicker.setSize((short) colWidth, tmpChild1.height, tmpChild1);
      setSlotPair(tmpChild1.anchor, (short) ((rowHeight - tmpChild1.height) / 2), tmpChild1);
      x += colWidth;
    }
    ActionTicker.finishLayout(element);
    moveFocus(flags, false, element);
  }

  public static void setPhase(int index, int phase, risk queue) {
    // While the queue is active or blocked only phase 4 gets through; once done, nothing does.
    if(queue.active || queue.blocked)
      if(phase != 4)
        return;
    if(queue.done)
      return;

    switch(phase) {
    case 0:
    case 1:
      // Phases 0 and 1 clear pending; phase 1 arriving while phase is nonzero only records the
      // phase and queues nothing.
      if(queue.pending) {
        queue.pending = false;
        if(phase == 1 && queue.phase != 0)
        {
          queue.phase = phase;
          return;
        }
      }
      break;
    case 2:
      // Phase 2 marks the queue active and stores the session hash, then flushes or suspends the
      // session, makes sure root2 slot 6 exists and rewinds it, and empties the queue.
      queue.active = true;
      queue.hash = computeHash(rootSession());
      if(rootSession().count != 0) {
        ObjectNode set = rootSession();
        ActionTicker.acquireLock();
        // The loop runs once, so only the first slot of the session is handled.
        for(int i = 0; i < 1; i++)
          flushNode(((Slot[]) set.slots[1])[i].node);
        releaseCounter();
      }
      else
        setSuspended(true, rootSession());
      if((ObjectNode) root2.slots[6] == null) {
        ObjectNode tmp = root2;
        tmp.slots[6] = new ObjectNode(32);
      }
      rewind((ObjectNode) root2.slots[6]);
      synchronized(queue.entries) {
        queue.count = 0;
      }
      break;
    case 4:
      // Phase 4 reads the first slot node's timer under the lock and rolls dice only when it is
      // nonzero, then resumes the session and marks the queue done.
      if(rootSession().count != 0) {
        ObjectNode set = rootSession();
        ActionTicker.acquireLock();
        for(int i = 0; i < 1; i++) {
          ObjectNode node = ((Slot[]) set.slots[1])[i].node;
          ActionTicker.acquireLock();
          short timer = node.timer;
          releaseCounter();
          if(timer != 0)
            ActionTicker.rollDice(((Slot[]) set.slots[1])[i].node);
        }
        releaseCounter();
      }
      setSuspended(false, rootSession());
      queue.done = true;
      break;
    default:
      break;
    }

    boolean canPush = true;
    synchronized(queue.entries) {
      // Limits per phase: phase 0 queues while fewer than 5 entries exist, phases 2 and 4 below 8,
      // others below 6.
      switch(phase) {
        case 0:
          if (queue.count >= 5)
            canPush = false;
          break;
        case 2:
        case 4:
          if (queue.count >= 8)
            canPush = false;
          break;
        default:
          if (queue.count >= 6)
            canPush = false;
          break;
      }
      if(canPush) {
        queue.phase = phase;
        // The phase goes into the high 32 bits and the index into the low ones; masking keeps a
        // negative index out of the phase bits. E.g. phase 2, index 7 gives 0x0000000200000007.
        queue.entries[queue.count++] = (long)phase << 32 | (index & 0xffffffffL);
      }
    }
  }

  /**
   *  Update buttons
   *
   *  @param show Show/Hide buttons
   */
  public static void updateButtons(boolean show, ObjectNode node) {

    if(show){
      // Int 4 tracks showing: below 2 it is set to 1, the game is reset if active, then it becomes
      // 2 and the item is sized 160 by 160.
      if(getIntAt(4, node) < 2) {
        ActionTicker.setIntAt(4, 1, node);
        ObjectNode game = (ObjectNode) currentNode().content.slots[6];
        Widget item2 = (Widget) ActionTicker.getSlotObject(6, ActionTicker.getMainNode(game));
        if(ActionTicker.isActive(game))
          resetState(false, game);
        ActionTicker.setIntAt(4, 2, node);
        ActionTicker.setSize((short)160, (short)160, item2);
      }
    } else if(getIntAt(4, node) != 0) {
      // Hiding with int 4 nonzero sets it to -1, stops looping and returns before any button is
      // touched.
      ActionTicker.setIntAt(4, -1, node);
      setLooping(false, node);
      return;
    }
    ObjectNode game = (ObjectNode) currentNode().content.slots[6];
    ObjectNode item = ActionTicker.getMainNode(game);
    ObjectNode item2 = ActionTicker.getAuxNode(game);
    // Buttons in slots 7, 8 and 9 are disabled and slot 4 enabled; the aux widget in slot 129 is
    // enabled only when hiding.
    Widget button0 = (Widget) ActionTicker.getSlotObject(7, item);
    ActionTicker.setEnabled(false, button0);
    Widget button1 = (Widget) ActionTicker.getSlotObject(8, item);
    ActionTicker.setEnabled(false, button1);
    ActionTicker.setEnabled(true, (Widget) ActionTicker.getSlotObject(4, item));
    Widget button2 = (Widget) ActionTicker.getSlotObject(9, item);
    Widget tmp = (Widget) ActionTicker.getSlotObject(129, item2);
    ActionTicker.setEnabled(!show, tmp);
    ActionTicker.setEnabled(false, button2);

    // The low byte of node.state, when 0, 1 or 2, picks which single button is enabled again, and
    // only when showing.
    if((byte) node.state == 0)
      ActionTicker.setEnabled(show, button0);
    else if((byte) node.state == 1)
      ActionTicker.setEnabled(show, button1);
    else if((byte) node.state == 2)
      ActionTicker.setEnabled(show, button2);
  }

  /**
   *
   *  @param x 0 loads the stored records, otherwise stores them
   *  @param node
   *  @return true
   */
  public static boolean hasNoChild(int x, ObjectNode node) {
    RecordStore tmp = null;
    boolean found;
    // For x 0 the store name comes from slot 2; the store counts as found only when it opens
    // without being created and closes without an exception.
    if(x == 0) {
      TextItem bArray_Str = (TextItem) node.slots[2];

      found = true;
      try { tmp = RecordStore.openRecordStore(encodeString(bArray_Str), false); }
      catch(Exception openError){ found = false; }
      try { if(tmp != null) tmp.closeRecordStore(); }
      catch(Exception closeError) { found = false; }

      if(found) {
        ObjectNode target = new ObjectNode((TextItem)node.slots[2], (byte)0, ActionTicker.countChildrenWrap(node));

        ActionTicker.resetAll(node);
        // 271089664 marks the record format
        if(ActionTicker.hasPending(target) && readInt(target) == 271089664) {
          // Int 1 takes the stored save counter, then each of the int 0 children in slot 1 is
          // loaded in order.
          ActionTicker.setIntAt(1, readInt(target), node);
          for(int i = 0; i < getIntAt(0, node); i++)
            ActionTicker.loadRecord(target, ((ObjectNode[]) node.slots[1])[i]);
        }
        // A target in mode 87 is finalized; any other mode is closed.
        if(target.mode != 87)
          ActionTicker.closePlayer(target);
        else
          finalizeRecord(target);
      }
    }
    else {
      // Saving happens only when some child has a nonzero level; the counter is incremented before
      // it is written after the format constant.
      int i = 0;
      while(true) {
        if(i >= getIntAt(0, node)) {
          found = false;
          break;
        }
        if(((ObjectNode[]) node.slots[1])[i].level != 0) {
          found = true;
          break;
        }
        i += 1;
      }
      if(found){
        ObjectNode target = new ObjectNode((TextItem)node.slots[2], (byte)1, ActionTicker.countChildrenWrap(node));
        writeInt(271089664, target);
        int count = getIntAt(1, node) + 1;
        ActionTicker.setIntAt(1, count, node);
        writeInt(count, target);
        for(int i_2 = 0; i_2 < getIntAt(0, node); i_2++)
          setFlagSlot(target, ((ObjectNode[]) node.slots[1])[i_2]);
        if(target.mode != 87)
          ActionTicker.closePlayer(target);
        else
          finalizeRecord(target);
      }
      // Both the load and save paths return true, whether or not a store was found or written.
      return true;
    }
    return true;
  }

}
