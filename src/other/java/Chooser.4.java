/**
 * Dispatches on a model's tag to run the setup or refresh step for one screen or control, reading
 * and writing the model's numbered slots, the shared root model and the buffers of the root node.
 * Most screen cases follow one sequence: refresh links, unfocus the control in slot 8 when
 * present, fill the child units that slot 5 holds, then lay out the unit in slot 9. Several cases
 * share the model at slot 6 of the root node's buffer. Its priority field acts as a flag, so that
 * the bit in slot 11 is set or the resource released once per change. Its byte field records 0, 1
 * or 2 to show which of cases 38, 75 and 98 ran last.
 */
public final class Chooser {
  public static byte[] rawBytes;
  public static boolean enabled = true;
  public static GameCanvas renderer;
  public static Object lock;
  public static byte[] cacheBytes;
  public static int[] counts;
  public static short[] shortTable;
  public static Drawable screen;
  /**
   * Shared model used by cases 9 and 10: its int slot 0 receives the clock value, and its slot 2
   * holds the model of reference names that case 10 compares against.
   */
  public static ModelData root;

  /**
   * Runs exactly one case per call and returns nothing; any tag not listed falls through to the
   * default screen refresh at the end.
   */
  public static void execute(ModelData model) {
    switch (model.tag) {
    case 25:
      Chooser.releaseHandles(model);
      break;
    case 53:
      Chooser.setupControls(model);
      break;
    case 12: {
      // Controls are set up before slot 6 is written, so the count and kind below go onto the
      // model that setupControls leaves in slot 6.
      Chooser.setupControls(model);
      Packet packet1 = (Packet) Chooser.getItem(15, (ModelData) model.slots[5]);
      BrowserCore.writeCount(packet1, (ModelData) model.slots[6]);
      Chooser.setKind(-92, (ModelData) model.slots[6]);
      break;
    }
    case 9:
      BrowserCore.setIntSlot(0, 0, model);
      // Resets int slot 0 and puts a random short from randomShort(0, 100) in int slot 2, then
      // stamps the root with the clock value; the millisecond count is cut to its low 32 bits by
      // the int cast.
      BrowserCore.setIntSlot(2, Chooser.randomShort((short) 0, (short) 100), model);
      BrowserCore.setIntSlot(0, (int) System.currentTimeMillis(), Chooser.root);
      for (int i = 0; i < 128; i++) {
        // Fills all 128 cells of row 0 of slots[3] with values picked from slots[2]; the index is
        // the random short minus one, so slots[2] must have an entry for every value
        // randomShort(1, 6) can return.
        int value = ((int[]) model.slots[2])[Chooser.randomShort((short) 1, (short) 6) - 1];
        ((int[][]) model.slots[3])[0][i] = value;
      }
      break;
    case 10: {
      ModelData rootModel = Chooser.root;
      // Builds the names model on first use, so the casts of slots 0 to 3 below always read from a
      // model.
      if ((ModelData) rootModel.slots[2] == null) {
        ModelData newDataItem = new ModelData(43);
        rootModel.slots[2] = newDataItem;
      }
      ModelData stringsModel = (ModelData) rootModel.slots[2];
      Packet implName = new Packet(BrowserCore.lookupProperty(Chooser.stringToBuffer("MG_Impl")), 3);
      new Packet(BrowserCore.lookupProperty(Chooser.stringToBuffer("MG_Impl")), 3);
      int length = BrowserCore.lengthOf(implName.data);
      int start = 0;
      int end = length - 1;
      // trim spaces, tabs and line breaks from both ends
      for (; start < length; start++) {
        byte ch = implName.data[start];
        if (ch != 32 && ch != 9 && ch != 10 && ch != 13) {
          break;
        }
      }
      for (; end > start; end--) {
        byte ch = implName.data[end];
        if (ch != 32 && ch != 9 && ch != 10 && ch != 13) {
          break;
        }
      }
      // Slices only when something was trimmed. For example, "  ab\n" of length 5 stops start at 2
      // and end at 3, giving slice(2, 2). An all-blank string leaves start equal to length and end
      // at length - 1, so the slice length is 0 and the content becomes empty.
      if (start > 0 || end < length - 1) {
        Chooser.replaceContent(Chooser.slice(start, end - start + 1, implName), implName);
      }
      Chooser.normalizeText(implName);
      int variant;
      // Slots are tested in the order 0, 1, 3, 2, and slot 3 maps to variant 2 while slot 2 maps
      // to variant 3. A name that matches none of them selects variant 0, the same as slot 0.
      if (BrowserCore.bytesEqual((Packet) stringsModel.slots[0], implName)) {
        variant = 0;
      } else if (BrowserCore.bytesEqual((Packet) stringsModel.slots[1], implName)) {
        variant = 1;
      } else if (BrowserCore.bytesEqual((Packet) stringsModel.slots[3], implName)) {
        variant = 2;
      } else if (BrowserCore.bytesEqual((Packet) stringsModel.slots[2], implName)) {
        variant = 3;
      } else {
        variant = 0;
      }
      BrowserCore.setSelection(variant, model);
      break;
    }
    case 18: {
      BrowserCore.refreshLinks(model);
      if ((ModelData) model.slots[8] != null) {
        BrowserCore.setFocused(false, (ModelData) model.slots[8]);
      }
      Unit rootNode = BrowserCore.getRootNode();
      ModelData game = (ModelData) rootNode.buffer.slots[6];
      Unit main = (Unit) Chooser.getItem(4, (ModelData) model.slots[5]);
      int activeFlag;
      // Each flag turns a boolean into 0 or 1 for layoutNodes.
      if (Chooser.isActive()) {
        activeFlag = 1;
      } else {
        activeFlag = 0;
      }
      BrowserCore.layoutNodes(main, activeFlag);
      ModelData audioSlot = (ModelData) rootNode.buffer.slots[11];
      // The resource in slot 11 is released only when the game's priority is nonzero, and priority
      // is then cleared, so repeated calls release it once; cases 38 and the default set it back
      // to 1.
      if (Chooser.isActive() && game.priority != 0) {
        BrowserCore.releaseResource(audioSlot);
        game.priority = 0;
      }
      Unit extNode = (Unit) Chooser.getItem(5, (ModelData) model.slots[5]);
      int enabledFlag;
      if (Chooser.isEnabledFlag(BrowserCore.getCachedState())) {
        enabledFlag = 1;
      } else {
        enabledFlag = 0;
      }
      BrowserCore.layoutNodes(extNode, enabledFlag);
      Chooser.layoutItems((Unit) model.slots[9], 0);
      Chooser.applyFlag(false, (ModelData) model.slots[7]);
      // Both units under the parent's next model get a new empty packet, clearing their shown
      // text; case 38 does the same.
      ModelData parentSlot1 = Chooser.getParentNext(game);
      BrowserCore.setContent((Unit) Chooser.getItem(159, parentSlot1), new Packet(3));
      BrowserCore.setContent((Unit) Chooser.getItem(160, parentSlot1), new Packet(3));
      break;
    }
    case 13: {
      BrowserCore.refreshLinks(model);
      Chooser.layoutNode((Unit) model.slots[9]);
      ModelData rootBuffer = (ModelData) model.slots[5];
      // Int slots 9, 6, 8 and 5 hold item indexes into slot 5's model, and int slots 7 and 4 hold
      // the kinds applied with them. Slot 7 is paired with indexes 8 and 7, and slot 6 with
      // indexes 5 and 4.
      Packet p = (Packet) Chooser.getItem(Chooser.readInt(9, model), rootBuffer);
      BrowserCore.assignContent(p, (Unit) Chooser.getItem(4, rootBuffer));
      p = (Packet) Chooser.getItem(Chooser.readInt(6, model), rootBuffer);
      BrowserCore.setContent((Unit) model.slots[9], p);
      p = (Packet) Chooser.getItem(Chooser.readInt(8, model), rootBuffer);
      BrowserCore.writeCount(p, (ModelData) model.slots[7]);
      Chooser.setKind(Chooser.readInt(7, model), (ModelData) model.slots[7]);
      p = (Packet) Chooser.getItem(Chooser.readInt(5, model), rootBuffer);
      BrowserCore.writeCount(p, (ModelData) model.slots[6]);
      Chooser.setKind(Chooser.readInt(4, model), (ModelData) model.slots[6]);
      break;
    }
    case 41: {
      BrowserCore.refreshLinks(model);
      Chooser.layoutNode((Unit) model.slots[9]);
      Packet displayModel = new Packet(3);
      // Text is built as item 5, then the version, then item 6, appended in that order into one
      // packet.
      Chooser.copyInto((Packet) Chooser.getItem(5, (ModelData) model.slots[5]), displayModel);
      Packet dot = new Packet(Chooser.stringToBuffer("."), 3);
      // built-in version, checked against the MIDlet-Version property
      Packet version = new Packet((byte) 1, 3);
      Chooser.copyInto(dot, version);
      Chooser.copyInto(new Packet((byte) 11, 3), version);
      Chooser.copyInto(dot, version);
      Chooser.copyInto(new Packet((short) 54, 3), version);
      Packet versionCopy = new Packet(version, 3);
      Packet shown;
      // On a match the built version is shown as is. Otherwise "-Error" is added to the copy, so
      // the shown text still starts with the built version.
      if (BrowserCore.bytesEqual(versionCopy, new Packet(BrowserCore.lookupProperty(Chooser.stringToBuffer("MIDlet-Version")), 3))) {
        shown = versionCopy;
      } else {
        Chooser.copyInto(Chooser.stringToBuffer("-Error"), versionCopy);
        shown = versionCopy;
      }
      Chooser.copyInto(shown, displayModel);
      Chooser.copyInto((Packet) Chooser.getItem(6, (ModelData) model.slots[5]), displayModel);
      BrowserCore.setContent((Unit) model.slots[9], displayModel);
      break;
    }
    case 52:
      BrowserCore.refreshLinks(model);
      if ((ModelData) model.slots[8] != null) {
        BrowserCore.setFocused(false, (ModelData) model.slots[8]);
      }
      Chooser.layoutItems((Unit) model.slots[9], 0);
      break;
    case 38: {
      BrowserCore.refreshLinks(model);
      if ((ModelData) model.slots[8] != null) {
        BrowserCore.setFocused(false, (ModelData) model.slots[8]);
      }
      Chooser.layoutItems((Unit) model.slots[9], 0);
      // Three reparent steps run in a set order: the first only when the list model is not
      // enabled, the second only when BrowserCore is not active, and the third always.
      if (!Chooser.isEnabledFlag((ModelData) BrowserCore.getRootNode().buffer.slots[12])) {
        BrowserCore.reparent((Unit) model.slots[9], Chooser.indexOfUnit((Unit) model.slots[9], -17));
      }
      ModelData game = (ModelData) BrowserCore.getRootNode().buffer.slots[6];
      if (!BrowserCore.isActive()) {
        BrowserCore.reparent((Unit) model.slots[9], Chooser.indexOfUnit((Unit) model.slots[9], 6));
      }
      BrowserCore.reparent((Unit) model.slots[9], Chooser.indexOfUnit((Unit) model.slots[9], -14));
      // Sets bit 2 on slot 11 only when active and priority is 0, then marks priority 1, so the
      // bit is applied once until case 18 clears it.
      if (Chooser.isActive() && game.priority == 0) {
        Chooser.applyBit(2, true, (ModelData) BrowserCore.getRootNode().buffer.slots[11]);
        game.priority = 1;
      }
      ModelData parentSlot1 = Chooser.getParentNext(game);
      BrowserCore.setContent((Unit) Chooser.getItem(159, parentSlot1), new Packet(3));
      BrowserCore.setContent((Unit) Chooser.getItem(160, parentSlot1), new Packet(3));
      // Records 0 in the game model; cases 75 and 98 record 1 and 2.
      Chooser.setByte4((byte) 0, game);
      break;
    }
    case 75: {
      BrowserCore.refreshLinks(model);
      if ((ModelData) model.slots[8] != null) {
        BrowserCore.setFocused(false, (ModelData) model.slots[8]);
      }
      ModelData game = (ModelData) BrowserCore.getRootNode().buffer.slots[6];
      ModelData activeItem = BrowserCore.getChildAt(2, (ModelData) ((ModelData)
                          BrowserCore.getRootNode().buffer.slots[3]).slots[0]);
      // The active item is cleared before the units are filled.
      Chooser.updateDirty(false, activeItem);
      Chooser.getItem(3, (ModelData) model.slots[5]);
      Unit main = (Unit) Chooser.getItem(4, (ModelData) model.slots[5]);
      Unit extNode1 = (Unit) Chooser.getItem(5, (ModelData) model.slots[5]);
      Unit extNode2 = (Unit) Chooser.getItem(6, (ModelData) model.slots[5]);
      Unit extNode3 = (Unit) Chooser.getItem(7, (ModelData) model.slots[5]);
      int v1 = ((int[]) game.slots[26])[0];
      // The cast applies to the short before 3 is subtracted, and negative results clamp to 0. For
      // example, 2 gives -1, which becomes 0, and 300 casts to 44, which gives 41.
      int v2 = (byte) Chooser.readShort(6, game) - 3;
      if (v2 < 0) {
        v2 = 0;
      }
      int v3 = BrowserCore.getIntField(9, game);
      int v4;
      // Any nonzero state counts as 1.
      if (game.state != 0) {
        v4 = 1;
      } else {
        v4 = 0;
      }
      BrowserCore.layoutNodes(main, v1);
      BrowserCore.layoutNodes(extNode1, v2);
      BrowserCore.layoutNodes(extNode2, v3);
      BrowserCore.layoutNodes(extNode3, v4);
      Chooser.setField15(2, game);
      Chooser.layoutItems((Unit) model.slots[9], 0);
      Chooser.setKind(-29, (ModelData) model.slots[7]);
      Chooser.setByte4((byte) 1, game);
      break;
    }
    case 98: {
      BrowserCore.refreshLinks(model);
      if ((ModelData) model.slots[8] != null) {
        BrowserCore.setFocused(false, (ModelData) model.slots[8]);
      }
      ModelData game = (ModelData) BrowserCore.getRootNode().buffer.slots[6];
      Unit extNode1 = (Unit) Chooser.getItem(3, (ModelData) model.slots[5]);
      Unit main = (Unit) Chooser.getItem(4, (ModelData) model.slots[5]);
      Unit extNode = (Unit) Chooser.getItem(5, (ModelData) model.slots[5]);
      Unit extNode2 = (Unit) Chooser.getItem(6, (ModelData) model.slots[5]);
      Unit extNode3 = (Unit) Chooser.getItem(7, (ModelData) model.slots[5]);
      // Both counts come from the game's int array in slot 26: entry 0 feeds the main unit and
      // entry 1 the unit at item 5; unit 6 always gets 2.
      int v1 = ((int[]) game.slots[26])[0];
      int v2 = ((int[]) game.slots[26])[1];
      int v3;
      if (game.state != 0) {
        v3 = 1;
      } else {
        v3 = 0;
      }
      BrowserCore.layoutNodes(main, v1);
      BrowserCore.layoutNodes(extNode, v2);
      BrowserCore.layoutNodes(extNode2, 2);
      BrowserCore.layoutNodes(extNode3, v3);
      // Item 2 is removed from the unit at item 3 before the icons are refreshed.
      BrowserCore.removeItem(extNode1, 2);
      Chooser.setField15(2, game);
      Chooser.refreshIcons(model);
      Chooser.layoutItems((Unit) model.slots[9], 0);
      Chooser.setByte4((byte) 2, game);
      break;
    }
    case 65: {
      // Sub-models must exist before slot 4 is linked, because the menu root takes slot 13 as its
      // child 0 and slot 14 as its child 1.
      model.slots[10] = new ModelData(79);
      model.slots[11] = new ModelData(42);
      model.slots[15] = new ModelData(49);
      model.slots[17] = new ModelData(7);
      model.slots[5] = new ModelData(50);
      model.slots[7] = new ModelData(0);
      model.slots[3] = new ModelData(61);
      model.slots[0] = new ModelData(3);
      model.slots[6] = new ModelData(20);
      model.slots[8] = new ModelData(11);
      model.slots[18] = new ModelData(51);
      model.slots[16] = new ModelData(32);
      model.slots[14] = new ModelData(99);
      model.slots[13] = new ModelData(90);
      model.slots[4] = new ModelData(62);
      ModelData menuRoot = (ModelData) model.slots[4];
      ModelData firstChild = (ModelData) model.slots[13];
      menuRoot.slots[1] = (ModelData) model.slots[14];
      menuRoot.slots[0] = firstChild;
      // Holds 15 entries, so every sizeOf result must lie from 0 to 14. Two entries that report
      // the same index leave only the later one stored.
      model.slots[2] = new ModelData[15];
      model.slots[1] = new ModelData(19);
      // each entry is stored at the index it reports through sizeOf
      ModelData entry = new ModelData(91);
      BrowserCore.configureEntry(0, new int[] {15, 14, 15, 16}, 4, 2, entry);
      ((ModelData[]) model.slots[2])[Chooser.sizeOf(entry)] = entry;
      entry = new ModelData(84);
      BrowserCore.configureEntry(8, new int[] {15, 14, 16, 7}, 4, 3, entry);
      ((ModelData[]) model.slots[2])[Chooser.sizeOf(entry)] = entry;
      entry = new ModelData(23);
      BrowserCore.configureEntry(7, new int[] {15, 14, 16, 8}, 4, 0, entry);
      ((ModelData[]) model.slots[2])[Chooser.sizeOf(entry)] = entry;
      entry = new ModelData(37);
      BrowserCore.configureEntry(9, new int[] {15, 14, 16, 16}, 4, 0, entry);
      ((ModelData[]) model.slots[2])[Chooser.sizeOf(entry)] = entry;
      entry = new ModelData(66);
      BrowserCore.configureEntry(10, new int[] {15, 14, 15, 11}, 4, 1, entry);
      ((ModelData[]) model.slots[2])[Chooser.sizeOf(entry)] = entry;
      entry = new ModelData(66);
      BrowserCore.configureEntry(11, new int[] {15, 14, 15, 12}, 4, 1, entry);
      ((ModelData[]) model.slots[2])[Chooser.sizeOf(entry)] = entry;
      entry = new ModelData(66);
      BrowserCore.configureEntry(12, new int[] {15, 14, 15, 13}, 4, 1, entry);
      ((ModelData[]) model.slots[2])[Chooser.sizeOf(entry)] = entry;
      entry = new ModelData(66);
      BrowserCore.configureEntry(13, new int[] {15, 14, 15, 14}, 4, 1, entry);
      ((ModelData[]) model.slots[2])[Chooser.sizeOf(entry)] = entry;
      entry = new ModelData(66);
      BrowserCore.configureEntry(14, new int[] {15, 14, 16, 9}, 4, 0, entry);
      ((ModelData[]) model.slots[2])[Chooser.sizeOf(entry)] = entry;
      model.slots[9] = new ModelData(9);
      model.slots[12] = new ModelData(10);
      break;
    }
    case 69:
      BrowserCore.refreshLinks(model);
      Chooser.layoutNode((Unit) model.slots[9]);
      break;
    case 87:
      // Reparenting happens only when slot 3 holds a unit; tag 87 then adds slot 2 to the list
      // either way, while tag 86 stops there.
      if ((Unit) model.slots[3] != null) {
        BrowserCore.reparent((Unit) model.slots[2], (Unit) model.slots[3]);
      }
      BrowserCore.addToList((Unit) model.slots[2]);
      break;
    case 86:
      if ((Unit) model.slots[3] != null) {
        BrowserCore.reparent((Unit) model.slots[2], (Unit) model.slots[3]);
      }
      break;
    case 73: {
      BrowserCore.refreshLinks(model);
      if ((ModelData) model.slots[8] != null) {
        BrowserCore.setFocused(false, (ModelData) model.slots[8]);
      }
      ModelData dm = (ModelData) model.slots[5];
      // Item 10 gives the entry count. Titles are read from index 11 + i, info from 15 + i and ids
      // from 23 + i, so the title and info ranges stay apart only while count is at most 4.
      int count = (Integer) Chooser.getItem(10, dm);
      model.slots[10] = new ModelData[count];
      BrowserCore.setIntSlot(5, count, model);
      Packet emptyBuffer = new Packet(3);
      for (int i = 0; i < count; i++) {
        Packet title = (Packet) Chooser.getItem(11 + i, dm);
        Packet info = (Packet) Chooser.getItem(15 + i, dm);
        Packet id = (Packet) Chooser.getItem(23 + i, dm);
        Packet label = Chooser.childAt(0, Chooser.getNodeAt(i, (Unit) model.slots[9])).label;
        ((ModelData[]) model.slots[10])[i] = new ModelData(title, id, emptyBuffer, label, info, null);
      }
      ModelData listModel = (ModelData) BrowserCore.getRootNode().buffer.slots[12];
      Packet[] pkts = (Packet[]) listModel.slots[2];
      int idCount = Chooser.readInt(2, listModel);
      // Sized by the full count, so temp has room for every entry; tempIdx counts the entries that
      // match a known id.
      ModelData[] temp = new ModelData[Chooser.readInt(5, model)];
      int tempIdx = 0;
      // keep the entries in the order of the known ids
      for (int i = 0; i < idCount; i++) {
        Packet selectedId = pkts[i];
        ModelData found = Chooser.findMatching((ModelData[]) model.slots[10], Chooser.readInt(5, model), selectedId, model);
        if (found != null) {
          temp[tempIdx++] = found;
        }
      }
      // Entries whose id found no place in temp are cleared from the old array before slot 10 is
      // replaced by temp.
      for (int i = 0; i < Chooser.readInt(5, model); i++) {
        if (Chooser.findMatching(temp, Chooser.readInt(5, model), (Packet) ((ModelData[]) model.slots[10])[i].slots[1], model) == null) {
          ((ModelData[]) model.slots[10])[i] = null;
        }
      }
      model.slots[10] = null;
      model.slots[10] = temp;
      // For example, entries with ids A, B and C and known ids C and A give temp [C, A, null] and
      // a count of 2.
      BrowserCore.setIntSlot(5, tempIdx, model);
      Unit unit4 = (Unit) model.slots[9];
      ModelData[] array1 = (ModelData[]) model.slots[10];
      int newCount = Chooser.readInt(5, model);
      int oldCount = unit4.score;
      // The loop runs to the larger of the new count and the old child count held in score. The
      // first newCount children get the new titles, and the rest are removed from the end. With 5
      // old and 2 new, indexes 4, 3 and 2 are removed.
      int total = oldCount;
      if (newCount > oldCount) {
        total = newCount;
      }
      int removed = 0;
      for (int i = 0; i < total; i++) {
        if (i < newCount) {
          Unit target = Chooser.childAt(0, Chooser.getNodeAt(i, unit4));
          BrowserCore.assignContent(new Packet((Packet) array1[i].slots[0], 3), target);
        } else {
          BrowserCore.removeItem(unit4, oldCount - removed - 1);
          removed++;
        }
      }
      // Stores the new child count so the next call trims against it.
      unit4.score = newCount;
      Chooser.layoutItems((Unit) Chooser.getItem(4, (ModelData) model.slots[5]), 0);
      BrowserCore.layoutNodes(unit4, Chooser.readInt(4, model));
      break;
    }
    case 35:
      BrowserCore.refreshLinks(model);
      break;
    case 97:
      BrowserCore.refreshLinks(model);
      if ((ModelData) model.slots[8] != null) {
        BrowserCore.setFocused(false, (ModelData) model.slots[8]);
      }
      break;
    case 85:
      Chooser.releaseHandles(model);
      break;
    case 83: {
      BrowserCore.refreshLinks(model);
      if ((ModelData) model.slots[8] != null) {
        BrowserCore.setFocused(false, (ModelData) model.slots[8]);
      }
      Chooser.layoutItems((Unit) model.slots[9], 0);
      // The position found for the current short value is stored in int slot 4.
      int selected = Chooser.findSlotIndex(BrowserCore.currentShortValue(), model);
      BrowserCore.setIntSlot(4, selected, model);
      // A model whose sizeOf is 15 gets kind -93 on slot 6, any other gets -92.
      if (Chooser.sizeOf(model) == 15) {
        Chooser.setKind(-93, (ModelData) model.slots[6]);
      } else {
        Chooser.setKind(-92, (ModelData) model.slots[6]);
      }
      break;
    }
    default: {
      BrowserCore.refreshLinks(model);
      if ((ModelData) model.slots[8] != null) {
        BrowserCore.setFocused(false, (ModelData) model.slots[8]);
      }
      Unit root1 = BrowserCore.getRootNode();
      ModelData game1 = (ModelData) root1.buffer.slots[6];
      ModelData audioSlot1 = (ModelData) root1.buffer.slots[11];
      // Uses the same guard as case 38, so bit 2 goes onto slot 11 once and priority is marked 1.
      if (Chooser.isActive() && game1.priority == 0) {
        Chooser.applyBit(2, true, audioSlot1);
        game1.priority = 1;
      }
      Chooser.layoutItems((Unit) model.slots[9], 0);
      // Flags are applied after layout, so they act on the laid-out unit in slot 9.
      BrowserCore.applyFlags(0, true, false, (Unit) model.slots[9]);
    }
    }
  }
}
