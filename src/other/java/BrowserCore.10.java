/*
 * Static helpers for a UI and resource layer built on MIDP's Canvas and the Mobile Media API. They
 * draw text runs from sprite frames and keep a tree of Unit nodes whose child lists are singly
 * linked. They read bytes from an in-memory array or from numbered resource blocks, map key codes,
 * drive media Players, and compute page, score and progress values held in ModelData slot arrays.
 * Most shared state is reached through getRootNode(), its model slots and Chooser's static fields.
 * For stream-backed contexts, openResource must open a block before readByte or seekTo can read
 * from the InputStream in slot 3.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BrowserCore {

  /**
   * Glyph data sits in psprite.frames as eight shorts per frame: offset 4 is the gap after the
   * glyph, 6 its width and 7 its height. Each glyph is drawn at the current x, and x then advances
   * by width plus gap. The first drawn glyph is pulled left by its own gap so the run starts flush
   * at startValue. For example, with startValue 10 and a first glyph of gap 2 and width 5, it is
   * drawn at 8 and the next glyph starts at 15.
   */
  private static void drawRun(Drawable target, Packet text, short startValue, short shiftValue, int start, int count,
      Board board) {
    ModelData container = board.container;
    Sprite psprite = board.model;
    short[] psprite_b = psprite.frames;
    int remaining = count;
    // A zero count returns before any character is read.
    if (count == 0) {
      return;
    }
    if (remaining < 0) {
      // A negative count means draw up to the first zero byte, measured from start.
      remaining = lengthUntilZero(text.data) - start;
    }
    boolean x = true;
    for (int pos = start;; pos++) {
      // Characters that normalize to 0, or that have no glyph (index 255), draw nothing but still
      // use up one unit of the count.
      byte ch = Chooser.normalizeChar(text.data[pos], container);
      if (ch != 0) {
        int spriteIndex = findCharIndex(ch, container);
        if (spriteIndex != 255) {
          short x_ = startValue;

          short charWidth = psprite_b[((spriteIndex * 8) + 6)];
          short postGap = psprite_b[((spriteIndex * 8) + 4)];
          if (x) {
            x_ = (short) (startValue - postGap);
          }
          short charHeight = psprite_b[((spriteIndex * 8) + 7)];
          psprite.drawPart(spriteIndex, target, x_, shiftValue, charWidth, charHeight, false, false, false, false);
          startValue = (short) (x_ + charWidth + postGap);
          x = false;
        }
      }
      // The loop has no bounds check of its own, so the text must hold at least the requested
      // number of bytes after start.
      remaining--;
      if (remaining == 0) {
        return;
      }
    }
  }

  /**
   * The field score holds the child count. Children after i shift down one place, and each shifted
   * child gets moveBy(0, i * rowHeight), with rowHeight taken from the removed child's cooldown.
   * For example, removing index 1 of 4 moves children 2 and 3 into slots 1 and 2 and leaves a
   * count of 3.
   */
  public static void removeItem(Unit parent, int i) {
    Chooser.setActive2(false, parent.children[i]);
    int count = parent.score;
    short rowHeight = parent.children[i].cooldown;
    for (; i < count - 1; i++) {
      parent.children[i] = parent.children[i + 1];
      Unit child = parent.children[i];
      moveBy((short) 0, (short) (i * rowHeight), child);
    }

    parent.score = count - 1;
    Chooser.updateChildStates(parent);
    updateLayout(parent);
  }

  /**
   * Tag 8 delegates to a wrapped context. Tag 92 reads from an in-memory array at the cursor in
   * int field 1. Any other tag reads from the block stream, using int field 2 as the position in
   * the block and int field 4 as the block's length.
   */
  public static byte readByte(ModelData ctx) {
    int pos;
    byte[] b;
    switch (ctx.tag) {
      case 8: {
        ModelData inner = (ModelData) ctx.slots[2];
        return readByte(inner);
      }
      case 92: {
        b = (byte[]) ctx.slots[1];
        pos = Chooser.readInt(1, ctx);
        setIntSlot(1, pos + 1, ctx);
        return b[pos];
      }
      default: {
        // Once the position reaches the block length, the stream is closed, the block number in
        // int field 0 is advanced and the next block is opened before reading.
        boolean range = (Chooser.readInt(2, ctx) < Chooser.readInt(4, ctx));

        if (!range) {
          Chooser.closeStream(ctx);
          setIntSlot(0, Chooser.readInt(0, ctx) + 1, ctx);
          openResource(Chooser.readInt(0, ctx), ctx);
        }

        b = (byte[]) ctx.slots[1];
        // a failed read leaves the buffer as it was
        try {
          int read;
          do {
            // A read of zero bytes is retried. Any failure is swallowed, so b[0] keeps its old
            // value while the position below still advances.
            read = ((InputStream) ctx.slots[3]).read(b, 0, 1);
          } while (read == 0);
          if (read < 0) {
            throw new IOException();
          }
        } catch (Exception e) {
        }
        setIntSlot(2, Chooser.readInt(2, ctx) + 1, ctx);
        return b[0];
      }
    }
  }

  /**
   * The low 15 bits of id index the int table in slots[2]. Children are refreshed depth-first
   * before the node's own entry is rewritten.
   */
  private static void refreshNode(int id, ModelData ctx) {
    int index = getBits(id, 32767, 0);
    int entry = ((int[]) ctx.slots[2])[index];
    short stamp = currentShortValue();
    boolean changed = false;
    if (Chooser.isSet(id, ctx)) {
      // This builds the upper half of the word the final write will store (stamp in bits 16-23,
      // top byte zero) and compares it with the entry's upper half. It runs only when
      // Chooser.isSet holds for the node.
      changed = Chooser.setBits(Chooser.setBits(0, stamp, 16711680, 16), 0, -16777216, 24) != (entry & ~0xffff);
    }
    // The buffer holds five ids, and Chooser.getChildIds fills it and returns how many it wrote.
    int[] childIds = new int[5];
    int childCount = Chooser.getChildIds(id, childIds, ctx);
    for (int k = 0; k < childCount; k++) {
      refreshNode(childIds[k], ctx);
    }
    if (changed) {
      // Ids are fetched again after the recursion, because the same buffer was reused while
      // walking the children.
      int changedCount = Chooser.getChildIds(id, childIds, ctx);
      for (int k = 0; k < changedCount; k++) {
        Chooser.markDirty(childIds[k], ctx);
      }
    }
    // bits 0-15 count the refreshes, bits 16-23 hold the stamp
    int updated = Chooser.setBits(Chooser.setBits(addBits(entry, 1, 65535, 0), stamp, 16711680, 16), 0, -16777216, 24);
    ((int[]) ctx.slots[2])[index] = updated;
  }

  /**
   * Resets the unit's layout state, registers it in Chooser.root slot 3 and as its own focus, and
   * sizes it to the screen bounds. The first arguments 20, 22, 23, 26 and 27 given to setValue are
   * among the key indices that mapKeyCode returns.
   */
  public static void initLayout(Unit unit) {
    unit.active = true;
    unit.selection = -1;
    unit.props = new short[28];
    unit.dirty = true;
    unit.frame = 0;
    unit.enabled = true;
    unit.position = 0;
    unit.extent = new short[2];
    unit.listHead = new Unit(0);
    Chooser.root.slots[3] = unit;
    unit.focus = unit;

    short[] bounds = Chooser.screen.bounds;
    Chooser.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], unit);
    Chooser.setValue(22, 6, unit);
    Chooser.setValue(23, 6, unit);
    Chooser.setValue(20, 5, unit);
    Chooser.setValue(26, 5, unit);
    Chooser.setValue(27, 6, unit);
  }

  public static void releaseState(ModelData ctx) {
    // Each object slot is checked before use. The Unit in slot 3 is detached from its parent
    // before the slot is cleared, so that its visibility is propagated while the link still
    // exists.
    if ((Unit) ctx.slots[2] != null) {
      Chooser.removeFromList((Unit) ctx.slots[2]);
    }
    ((ModelData) ctx.slots[7]).slots[0] = null;
    ((ModelData) ctx.slots[6]).slots[0] = null;
    if ((Unit) ctx.slots[3] != null) {
      reparent(null, (Unit) ctx.slots[3]);
      ctx.slots[3] = null;
    }
    // Slot 4 is updated only when slot 5 is set, and both slots are cleared together.
    if ((ModelData) ctx.slots[5] != null) {
      Chooser.updateChildren((ModelData) ctx.slots[4]);
      ctx.slots[4] = null;
      ctx.slots[5] = null;
    }
  }

  /**
   * Tag 92 only moves the array cursor. For block streams, i is split into a block number and an
   * offset within that block. With blockSize 100 and size 250, i = 130 gives block 1 and offset
   * 30, while i = 300 is clamped to block 2 and offset 50, the end of the data.
   */
  public static void seekTo(int i, ModelData ctx) {
    if (ctx.tag == 92) {
      setIntSlot(1, i, ctx);
    } else {
      int size = Chooser.computeSize(ctx);
      int blockSize = Chooser.readInt(3, ctx);
      int block = 0;
      int offset = 0;
      if (i >= size) {
        block = ((size - 1) / blockSize);
        offset = size - (block * blockSize);
      } else {
        block = i / blockSize;
        offset = i % blockSize;
      }
      // The open block is kept only when it is the target block and the target is not behind the
      // current position; then only the difference is skipped. Otherwise the block is reopened,
      // which resets the position to 0.
      if (Chooser.readInt(0, ctx) != block || offset < Chooser.readInt(2, ctx)) {
        setIntSlot(0, block, ctx);
        Chooser.closeStream(ctx);
        openResource(Chooser.readInt(0, ctx), ctx);
      } else {
        offset -= Chooser.readInt(2, ctx);
      }
      int skipped = 0;
      int step = -1;
      try {
        // The loop stops early if skip returns 0, so the position in int field 2 grows only by
        // what was actually skipped.
        while ((skipped < offset) && (step != 0)) {
          step = (int) ((InputStream) ctx.slots[3]).skip((offset - skipped));
          skipped += step;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      setIntSlot(2, Chooser.readInt(2, ctx) + skipped, ctx);
    }
  }

  /**
   * Shows the scroller (item 5 of the page state's parent) and items 172 and 173 of the page bar
   * model, then writes the page number as item 173's text.
   */
  public static void changePageID(int page, ModelData ctx) {
    ModelData pageState = (ModelData) (getRootNode().model.slots[6]);
    ModelData pagebarModel = Chooser.getParentNext(pageState);
    Unit scroller = (Unit) Chooser.getItem(5, Chooser.getParent(pageState));
    if (!(scroller.active)) {
      Chooser.setActive2(true, scroller);
    }
    Unit active_pageRoot = (Unit) Chooser.getItem(173, pagebarModel);
    Unit tempPlaceMarker = (Unit) Chooser.getItem(172, pagebarModel);
    Packet tempString = new Packet(page, 3);
    Chooser.setActive2(true, tempPlaceMarker);
    Chooser.setActive2(true, active_pageRoot);
    setContent(tempString, active_pageRoot);
  }

  private static void recordScore(short s, ModelData ctx) {
    // The row b comes from short field 1. The new score goes into the slot whose index equals the
    // row's recorded count in slots[22]. For example, with count 2, stored scores 50 and 30, and s
    // = 40, the array becomes 50, 30, 40 and is then sorted to 50, 40, 30.
    byte b = (byte) Chooser.readShort(1, ctx);

    // read old scores
    short[] scores = new short[9];
    for (int i = 0; i < 9; i++) {
      scores[i] = (short) (((int[][]) ctx.slots[35])[b][i]);
    }

    // add new score
    scores[((int[]) ctx.slots[22])[b]] = s;

    // sort scores
    {
      boolean changed = true;
      while (changed == true) {
        changed = false;
        for (int i = 0; i < 8; i++) {
          // Larger values move forward and equal neighbours stay put, giving descending order. The
          // loop repeats until a pass makes no swap.
          if (scores[i + 1] > scores[i]) {
            short tmp = scores[i + 1];
            scores[i + 1] = scores[i];
            scores[i] = tmp;
            changed = true;
          }
        }
      }
    }

    // count the recorded scores
    ((int[]) ctx.slots[22])[b]++;

    // set flag once five scores are recorded
    if (((int[]) ctx.slots[22])[b] >= 5) {
      ((boolean[]) ctx.slots[9])[b] = true;
    }

    // copy sorted scores back
    for (int i = 0; i < 9; i++) {
      ((int[][]) ctx.slots[35])[b][i] = scores[i];
    }
  }

  private static void writeParams(ModelData ctx) {
    // compute current
    Chooser.setInt(24, getIntField(24, ctx) + 1, ctx);
    int value;
    switch (getIntField(24, ctx)) {
      case 1:
        value = 4;
        break;
      case 2:
        value = 6;
        break;
      case 3:
        value = 8;
        break;
      case 4:
        value = 10;
        break;
      case 5:
        value = 12;
        break;
      default:
        value = 15 + ((getIntField(24, ctx) - 6) * 5);
        break;
    }
    ;
    Chooser.setInt(7, value, ctx);

    // compute next
    switch (getIntField(24, ctx) + 1) {
      case 1:
        Chooser.setInt(16, 4, ctx);
        break;
      case 2:
        Chooser.setInt(16, 6, ctx);
        break;
      case 3:
        Chooser.setInt(16, 8, ctx);
        break;
      case 4:
        Chooser.setInt(16, 10, ctx);
        break;
      case 5:
        Chooser.setInt(16, 12, ctx);
        break;
      default:
        Chooser.setInt(16, 15 + ((getIntField(24, ctx) + 1 - 6) * 5), ctx);
        break;
    }
    ;

    // Only the current step's value is passed to Chooser.addTime.
    Chooser.addTime(value, ctx);

  }

  /** Maps a device key code to an internal key index. */
  public static int mapKeyCode(int keyCode, MainCanvas canvas) {
    // Explicit codes are tested first, and the first match wins. Codes 1, 6, 2 and 5 give 1, 2, 3
    // and 4, the same indices the game-action fallback gives for UP, DOWN, LEFT and RIGHT.
    if (keyCode == 1) {
      return 1;
    }
    if (keyCode == 6) {
      return 2;
    }
    if (keyCode == 2) {
      return 3;
    }
    if (keyCode == 5) {
      return 4;
    }
    if (keyCode == 99999) {
      return 22;
    }
    if (keyCode == 99999) {
      return 23;
    }
    if (keyCode == 42) {
      return 17;
    }
    if (keyCode == 35) {
      return 18;
    }
    if (keyCode == -5) {
      return 20;
    }
    if (keyCode == -6) {
      return 26;
    }
    if (keyCode == -9996) {
      return 26;
    }
    if (keyCode == -7) {
      return 27;
    }
    if (keyCode == -9997) {
      return 27;
    }
    if (keyCode == 42) {
      return 17;
    }
    if (keyCode == 35) {
      return 18;
    }
    // Canvas.KEY_NUM0 to KEY_NUM9 (48-57) map to 7-16 in order. KEY_STAR (42) and KEY_POUND (35)
    // map to 17 and 18 above.
    if (keyCode == 48) {
      return 7;
    }
    if (keyCode == 49) {
      return 8;
    }
    if (keyCode == 50) {
      return 9;
    }
    if (keyCode == 51) {
      return 10;
    }
    if (keyCode == 52) {
      return 11;
    }
    if (keyCode == 53) {
      return 12;
    }
    if (keyCode == 54) {
      return 13;
    }
    if (keyCode == 55) {
      return 14;
    }
    if (keyCode == 56) {
      return 15;
    }
    if (keyCode == 57) {
      return 16;
    }
    if (keyCode == -10) {
      return 0;
    }
    if (keyCode == 99999) {
      return 0;
    }
    if (keyCode == 99999) {
      return 0;
    }
    if (keyCode == 99999) {
      return 0;
    }
    if (keyCode == 99999) {
      return 0;
    }
    if (keyCode == 99999) {
      return 0;
    }
    if (keyCode == 0) {
      return 0;
    }
    try {
      // Any other code falls back to Canvas.getGameAction, with FIRE mapping to 20. An unknown
      // action, or an exception for an invalid code, yields 0.
      switch (((Canvas) canvas).getGameAction(keyCode)) {
        case 1:
          return 1;
        case 2:
          return 3;
        case 5:
          return 4;
        case 6:
          return 2;
        case 8:
          return 20;
        default:
          return 0;
      }
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Each parent keeps its first child in next and its last child in bridge. Siblings link through
   * leader, and anchor points back to the parent. Visibility is turned off before unlinking and
   * turned on after appending, and a null parent only detaches the child.
   */
  public static void reparent(Unit parent, Unit child) {
    Unit oldParent = child.anchor;
    if (oldParent != null) {
      // unlink from the previous parent's child list
      propagateVisible2(false, child);
      Unit lc_next = child.leader;
      Unit cursor = oldParent.next;
      Unit prev = null;
      for (; ((cursor != null) && (child != cursor)); cursor = cursor.leader) {
        prev = cursor;
      }

      // If the child was the last in the list, the tail moves back to its predecessor.
      if (lc_next == null) {
        oldParent.bridge = prev;
      }

      if (prev != null) {
        prev.leader = lc_next;
      } else {
        oldParent.next = lc_next;
      }

      child.leader = null;
      getRootNode().dirty = true;
    }

    child.anchor = parent;

    if (parent != null) {
      // append to the end of the new parent's child list
      Unit last = parent.bridge;
      child.leader = null;
      if (last != null) {
        last.leader = child;
      } else {
        parent.next = child;
      }

      parent.bridge = child;
      getRootNode().dirty = true;
      propagateVisible2(true, child);
    }
  }

  /**
   * A nonzero tag only toggles the Unit in slot 0. Tag 0 attaches item 0 of the nested model to
   * the root or detaches it, and records 1 or 0 in state.
   */
  public static void setFocused(boolean shown, ModelData ctx) {
    if (ctx.tag != 0) {
      if ((Unit) ctx.slots[0] != null) {
        Chooser.setActive2(shown, (Unit) ctx.slots[0]);
      }
      return;
    }
    Unit unit = (Unit) Chooser.getItem(0, (ModelData) ((ModelData) ctx.slots[0]).slots[1]);
    if (shown) {
      reparent(getRootNode(), unit);
    } else {
      reparent(null, unit);
    }
    ctx.state = (short) (shown ? 1 : 0);
  }

  /**
   * Units of kinds 9, 3, 8, 16 and 12 are treated as leaves, so they get no recursion and no -122
   * event. Any unit being hidden that holds the root's focus hands the focus back to the root.
   */
  private static void setSubtreeVisible(boolean shown, Unit unit) {
    byte kind = unit.kind;
    if (kind != 9 && kind != 3 && kind != 8 && kind != 16 && kind != 12) {
      if (!shown) {
        Unit root = getRootNode();
        if (root.focus == unit) {
          setFocusTarget(root, getRootNode());
        }
      }
      // Children are handled before the unit's own event is sent.
      for (Unit child = unit.next; child != null; child = child.leader) {
        setSubtreeVisible(shown, child);
      }
      int flag;
      if (shown) {
        flag = 1;
      } else {
        flag = 0;
      }
      Chooser.sendEvent(unit, -122, flag, unit);
      return;
    }
    if (!shown) {
      Unit root = getRootNode();
      if (root.focus == unit) {
        setFocusTarget(root, getRootNode());
      }
    }
  }

  public static void updateProgress(ModelData ctx) {
    int value;

    ModelData pageState = (ModelData) (getRootNode().model.slots[6]);

    // Item 177 shows the table value, and indicator item 12 is shown only when that value is
    // positive.
    Unit label = (Unit) Chooser.getItem(177, Chooser.getParentNext(pageState));
    value = getTableValue(pageState);
    Packet text = new Packet(value, 3);
    setContent(text, label);

    Unit indicator = (Unit) Chooser.getItem(12, Chooser.getParent(pageState));
    if (value <= 0) {
      Chooser.setActive2(false, indicator);
    } else {
      Chooser.setActive2(true, indicator);
    }
  }

  private static void setPaused(boolean paused, ModelData ctx) {
    ModelData lc1 = (ModelData) (getRootNode().model.slots[7]);
    // Short field 0 holds the paused flag. Only a change from paused to running calls
    // Chooser.applyNode on each of the 42 child contexts.
    if (Chooser.readShort(0, ctx) != 0 && !paused) {
      Chooser.setShort(0, (short) ((paused) ? 1 : 0), ctx);
      for (int k = 0; k < 42; k++) {
        ModelData playerCtx = Chooser.getChild(k, Chooser.getUnit(ctx).itemsModel);
        if (playerCtx != null) {
          Chooser.applyNode(playerCtx);
        }
      }
    } else {
      Chooser.setShort(0, (short) ((paused) ? 1 : 0), ctx);
    }

    // When short field 3 is 46, the change is not passed on to the model in root slot 7.
    if ((byte) Chooser.readShort(3, ctx) != 46) {
      setFocused(paused, lc1);
    }

  }

  private static void updateCursor(int i, ModelData ctx) {
    ModelData playerCtx = (ModelData) ctx.slots[0];
    Unit player = getRootNode();

    ModelData lcVibrator = (ModelData) player.model.slots[15];
    ModelData lcAudio = (ModelData) player.model.slots[17];

    // With i == 0, links 1 and 0 of the player context are paired with the audio (slot 17) and
    // vibrator (slot 15) models through setLinkPair. With any other value they are joined through
    // Chooser.linkNodes.
    if (i == 0) {
      setLinkPair(getLink(1, playerCtx), lcAudio);
      setLinkPair(getLink(0, playerCtx), lcVibrator);
      return;
    }
    Chooser.linkNodes(getLink(1, playerCtx), lcAudio);
    Chooser.linkNodes(getLink(0, playerCtx), lcVibrator);
  }

  public static void openResource(int resourceId, ModelData mc) {
    int blockSize = Chooser.readInt(3, mc);
    if (blockSize > 0) {
      // Every block before the last has the full block size, and the last block gets the
      // remainder. With a length of 250 and a block size of 100, ids 0 and 1 get 100 and id 2 gets
      // 50. If the block size is not positive, int field 4 is left unchanged.
      int blocks = Chooser.readInt(1, mc) / blockSize;
      int length = ((resourceId < blocks) ? blockSize : Chooser.readInt(1, mc) - (blocks * blockSize));
      setIntSlot(4, length, mc);
    }
    setIntSlot(2, 0, mc);

    Packet filename = new Packet(resourceId, 3);
    Packet filenameString = (Packet) mc.slots[2];
    filenameString = Chooser.stringToBuffer(filename, filenameString);
    String str = bytesToString(filenameString);
    // read file
    java.io.InputStream stream = System.out.getClass().getResourceAsStream(str);
    if (null == stream) {
      mc.slots[3] = null;
      return;
    }
    mc.slots[3] = stream;
  }

  public static boolean startPlayer(ModelData ctx) {
    // The lock is released on both paths because the catch swallows every Throwable. On failure,
    // the player made so far is closed and slot 2 is cleared, so the result tells whether a
    // realized player exists.
    acquireLock();
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) ctx.slots[0]), (String) ctx.slots[1]);
      ctx.slots[2] = player;
      ((Player) ctx.slots[2]).realize();
    } catch (Throwable throwable) {
      Player player = (Player) ctx.slots[2];
      if (player != null) {
        ((Player) ctx.slots[2]).close();
      }
      ctx.slots[2] = null;
    }
    Chooser.releaseLock();
    if (ctx.slots[2] != null)
      return true;
    else
      return false;
  }

  public static void readTriple(ModelData ctx, short[] values) {
    // Each byte is masked to an unsigned value from 0 to 255.
    values[0] = (short) (readByte(ctx) & 0xff);
    values[1] = (short) (readByte(ctx) & 0xff);
    values[2] = (short) (readByte(ctx) & 0xff);
  }

  /**
   * Scans the 42 entries in slots[10] for those matching the page state's category. Only a score
   * strictly above the best so far replaces it, so ties keep the lower index. If no score is above
   * 0, the result is -1.
   */
  private static int findBestEntry(ModelData ctx) {
    int best = 0;
    int bestIndex = -1;
    ModelData pageState = (ModelData) getRootNode().model.slots[6];
    for (int k = 0; k < 42; k++) {
      if (((ModelData[]) ctx.slots[10])[k] != null) {
        ModelData entry = ((ModelData[]) ctx.slots[10])[k];
        if (matchesCategory(getCategory(pageState), entry)) {
          int score = getEntryScore(((ModelData[]) ctx.slots[10])[k]);
          if (score > best) {
            best = score;
            bestIndex = k;
          }
        }
      }
    }
    return bestIndex;
  }

  public static void resetView(ModelData mc) {
    // Removes focus from the model in root slot 7 if its state is set, resets the root's bounds to
    // (0, 0, width, cooldown) and clears int field 2.
    ModelData p7 = (ModelData) getRootNode().model.slots[7];
    if (p7.state != 0) {
      setFocused(false, p7);
    }

    Unit player = getRootNode();
    Chooser.setBounds((short) 0, (short) 0, getRootNode().width, getRootNode().cooldown, player);
    Chooser.setInt(2, 0, mc);
  }

  public static boolean launchBrowser(Packet key, boolean flag, ModelData ctx) {
    Packet target = getAppProperty(key);
    // A property equal to "NULL", or one whose first byte is zero, returns false. A launch is
    // submitted only when Browser-Launch-Enabled is exactly "1", and a failure while submitting
    // also gives false.
    if (packetEquals(Chooser.toPacket("NULL"), target)) {
      return false;
    }
    boolean launched;
    if (target.data[0] == 0) {
      launched = false;
    } else {
      LaunchRequest request = Chooser.launchRequest;
      String address = bytesToString(target);
      boolean started = false;
      String enabled = bytesToString(getAppProperty(Chooser.toPacket("Browser-Launch-Enabled")));
      if (enabled != null && enabled.equals("1")) {
        try {
          request.pending = true;
          request.url = address;
          Chooser.submitLaunch(request);
          started = true;
        } catch (Throwable t) {
        }
      }
      launched = started;
    }
    return launched;
  }

  public static int computeProgress(int done, int total, ModelData ctx) {
    // From 5 done, the result is a plain percentage capped at 100, so done 6 with total 8 gives
    // 75, and total 0 gives 100.
    if (done >= 5) {
      if (done >= total) {
        return 100;
      }
      return done * 100 / total;
    }
    int doneCapped;
    if (done < 3) {
      doneCapped = done;
    } else {
      doneCapped = 3;
    }
    // Below 5, the column is min(done, 3) - 1 and the row is min(total, 2) - 1, indexing the
    // tables in slots 13 (low) and 14 (span). For example, done 2 and total 1 use row 0, column 1,
    // and because done exceeds total the result is high - span / 2.
    int column = doneCapped - 1;
    int totalCapped;
    if (total < 2) {
      totalCapped = total;
    } else {
      totalCapped = 2;
    }
    int[][] lows = (int[][]) ctx.slots[13];
    int row = totalCapped - 1;
    int low = lows[row][column];
    int span = ((int[][]) ctx.slots[14])[row][column];
    int high = low + span;
    int result;
    if (done > total) {
      result = high - span * total / done;
    } else {
      result = low * done / total;
    }
    return result;
  }

  public static short getLocale() {
    // A nonzero cached locale is returned directly. The value 1 acts as unresolved: the
    // Force-Locale property is tried first, then the system property microedition.locale, then
    // text after an "auto-" prefix in the forced value, and anything still 1 becomes 2.
    if (Chooser.locale != 0) {
      return Chooser.locale;
    }
    Packet forced = new Packet(getAppProperty(Chooser.toPacket("Force-Locale")), 3);
    Chooser.locale = parseLocale(forced);
    if (Chooser.locale == 2) {
      return Chooser.locale;
    }
    if (Chooser.locale == 1) {
      String s = "NULL";
      try {
        s = System.getProperty("microedition.locale");
      } catch (Exception e) {
      }
      if (s == null) {
        s = "NULL";
      }
      Chooser.locale = parseLocale(Chooser.toPacket(s));
    }
    Chooser.locale = normalizeLocale(Chooser.locale);
    if (Chooser.locale == 1) {
      Packet prefix = Chooser.slice(0, 5, forced);
      if (packetEquals(Chooser.toPacket("auto-"), prefix)) {
        Chooser.locale = normalizeLocale(parseLocale(Chooser.slice(5, -1, forced)));
      }
    }
    if (Chooser.locale == 1) {
      Chooser.locale = 2;
    }
    return Chooser.locale;
  }

  public static void addScore(short amount, ModelData ctx) {
    ModelData pageState = (ModelData) getRootNode().model.slots[6];
    // Adds amount to the entry in the page state's slots[32] at the index given by int field 1.
    int slot = Chooser.readInt(1, ctx);
    int total = ((int[]) pageState.slots[32])[slot] + amount;
    int target = Chooser.readInt(1, ctx);
    ((int[]) pageState.slots[32])[target] = total;
  }

  public static void stopPlayer(ModelData ctx) {
    // Tag 71 goes to vibrate2 instead. For audio, stopping happens only when a player exists; it
    // is halted under the lock, limit is set to 0 and the player is rewound to time 0. Rewind
    // failures are ignored.
    if (ctx.tag == 71) {
      vibrate2(0, ctx);
      return;
    } else {
      ModelData audioManager = (ModelData) ctx.slots[0];
      if (null != audioManager) {
        if ((Player) audioManager.slots[2] != null) {
          acquireLock();
          Chooser.haltPlayer(ctx);
          try {
            ctx.limit = 0;
            ((Player) audioManager.slots[2]).setMediaTime(0L);
          } catch (Throwable e) {
          }
          Chooser.releaseLock();
        }
      }
    }
  }

  public static void setContent(Packet packet, Unit unit) {
    unit.packet = packet;
    // timer holds the text length up to the first zero byte.
    unit.timer = lengthUntilZero(unit.packet.data);
    layoutText(unit);

    final short max_y = 0;
    // With max_y fixed at 0, slot ends as 0 for any level.
    unit.slot = ((max_y >= unit.level) && (unit.level > 0)) ? (short) (unit.level - 1) : max_y;
    getRootNode().dirty = true;
  }

  /** Reads a value of up to three bytes; the low bit of each byte marks that another byte follows. */
  private static short readVarShort(ModelData ctx) {
    // The first byte's bits above bit 0 form the low part. The second byte, shifted left by 6,
    // fills bits 7 and up, and the third, shifted left by 13, fills bits 14 and up. For example,
    // bytes 0x05 and 0x02 give 2, then (2 << 6) | 2 = 130. The result is cut to a short.
    byte first = readByte(ctx);
    int value = first >> 1;
    if ((first & 1) != 0) {
      byte second = readByte(ctx);
      value = second << 6 & ~0x7f | value & 0x7f;
      if ((second & 1) != 0) {
        value = readByte(ctx) << 13 & ~0x3fff | value & 0x3fff;
      }
    }
    return (short) value;
  }

  public static void addPending(ModelData lc1, ModelData lc2) {
    // Nothing happens unless lc2.state is 0. When canSkip holds, lc1 replaces slot 2 whether or
    // not slot 2 was set.
    if (lc2.state == 0) {
      if (canSkip(lc2)) {
        if ((ModelData) lc2.slots[2] != null) {
          lc2.slots[2] = lc1;
        } else
          lc2.slots[2] = lc1;
      } else {
        Chooser.linkPending(lc1, (ModelData) lc2.slots[0], lc2);
      }
    }
  }

  public static void disposeItem(ModelData ctx) {
    // Slot 2 is cleared here, after removal, so releaseState does not remove the same Unit from
    // the list a second time.
    if (Chooser.isBuyUriSet((Unit) ctx.slots[2], getRootNode().listHead)) {
      Chooser.removeFromList((Unit) ctx.slots[2]);
      ctx.slots[2] = null;
    }
    releaseState(ctx);
    if ((ModelData) ctx.slots[8] != null) {
      Chooser.addCount((ModelData) ctx.slots[8]);
    }
  }

  public static void removeFirst(ModelData ctx) {
    // Works as a queue: slot 2 is the head and slot 1 the tail, each node links to the next
    // through its own slot 1, and int field 0 counts the nodes. Removing a single node clears both
    // ends, and an empty queue leaves the count unchanged.
    ModelData head = (ModelData) ctx.slots[2];
    if (head != null) {
      if (head == (ModelData) ctx.slots[1]) {
        ctx.slots[2] = null;
        ctx.slots[1] = null;
      } else {
        ModelData following = (ModelData) head.slots[1];
        ctx.slots[2] = following;
        head.slots[1] = null;
      }
      setIntSlot(0, Chooser.readInt(0, ctx) - 1, ctx);
    }
  }
}
