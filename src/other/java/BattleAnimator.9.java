/*
 * Drives one player pick during a battle turn, and saves or restores battle and scene records
 * through sequential field reads and writes. processMove takes the entry at the chosen index of
 * the scene's slots[14] array and checks it against the battle record in root slot 6. It then
 * branches on that record's phase: it may refuse the pick with alert(700), track a two-step source
 * and target selection in scene slots 12 and 13, or move the record to a new state. readState and
 * writeState mirror each other and are keyed on the record's kind, so a field added to one must be
 * added at the same point in the other.
 */
import javax.microedition.lcdui.Image;

// Battle turn handling, plus copying of scene state to and from a byte stream.
public final class BattleAnimator {
   public static byte[] dataBytes;
   public static byte[] extraBytes;
   public static risk primaryRisk;
   public static byte[] scratchBytes;
   public static short shortValue;
   public static risk secondaryRisk;
   public static SceneData activeScene;
   public static Image image;
   public static boolean flag;
   public static int counter;
   public static short[] shortTable;
   public static int[] intTable;
   public static Controller controller;
   public static Object sharedObject;
   public static GameCanvas canvas;

   /**
    * Handles a pick of the scene entry at index during the current phase. It returns early with
    * nothing changed whenever the pick is not allowed; otherwise most paths end by changing the
    * battle record's state. It reads root slot 6 on every call, so that slot must be filled and
    * the scene's slots[14] array must hold index.
    */
   public static void processMove(int index, SceneData scene) {
      SceneData current = (SceneData)ActorLifecycle.getInstance().root.slots[6];
      byte phase = ActorLifecycle.getPhase(current);
      // When scene short 0 is nonzero, only phases 4, 6, 12 and 36 get past this test, so phase 21
      // is handled only when that short is zero. Any phase without a case, for example 5, runs the
      // lookups below and then does nothing.
      if (getShortAt(0, scene) != 0 && phase != 6 && phase != 4 && phase != 12 && phase != 36) {
         return;
      } else {
         // owner and currentMessage are taken before any state change, so later checks that need
         // values from after advance() fetch them again.
         SceneData owner = ActorLifecycle.getOwner(current);
         byte currentMessage = getByteValue2(current);
         SceneData target = ((SceneData[])scene.slots[14])[index];
         switch (phase) {
            case 4:
               // A zero from getIndexed28 skips the whole phase-4 body, so the pick has no effect
               // and raises no alert.
               int energy = getIndexed28(current);
               if (energy != 0) {
                  // A target that has state is refused unless it matches the current message and
                  // the battle record is ready. The alert ends the call before anything is marked.
                  if (hasState(target) && (!matchesState(currentMessage, target) || !ActorLifecycle.isReady(current))) {
                     ActorLifecycle.alert(700);
                     return;
                  }

                  // A new state is pushed, and the move data primed with state 3 and the current
                  // message byte at int 4, only when the owner's state is 0.
                  if (ActorLifecycle.getOwner(current).state == 0) {
                     SceneData moveData = getNode(current).data;
                     ActorLifecycle.pushState((byte)14, current);
                     ActorLifecycle.setState((byte)3, moveData);
                     setIntAt(4, getByteValue2(current), moveData);
                     ActorLifecycle.setOption(16, false, (SceneData)ActorLifecycle.getInstance().root.slots[11]);
                  }

                  // Int 13 of the node data is set to 6000 on every accepted phase-4 pick,
                  // including when the owner's state is not 0.
                  setIntAt(13, 6000, getNode(current).data);
                  ActorLifecycle.setMark((short)1, target);
                  ActorLifecycle.setSelection(-1, current);
                  ActorLifecycle.link(target, owner);
                  ActorLifecycle.refresh(getNode(current).data);
                  // advance runs after marking and linking, so the checks below see the record as
                  // it stands after this pick.
                  ActorLifecycle.advance(current);
                  // State 42 is set if allZero or isReady holds. The mode-2 check below can still
                  // call setState with 55 afterwards, and that later call comes last.
                  if (allZero(current) || ActorLifecycle.isReady(current)) {
                     ActorLifecycle.setState((byte)42, current);
                  }

                  if (ActorLifecycle.getMode(current) == 2) {
                     // The slot is read again after advance, so it can differ from currentMessage
                     // taken at the top.
                     byte slot = getByteValue2(current);
                     if (((int[])current.slots[30])[slot] == 0) {
                        ActorLifecycle.setState((byte)55, current);
                        return;
                     }
                  }
               }
               break;
            case 6:
               int remaining = getIndexed28(current);
               // Unlike phase 4, phase 6 returns at once on zero instead of breaking out of the
               // switch; for the caller the effect is the same.
               if (remaining == 0) {
                  return;
               }

               if (hasState(target) && (!matchesState(currentMessage, target) || !ActorLifecycle.isReady(current))) {
                  ActorLifecycle.alert(700);
                  return;
               }

               // For a state-0 owner, phase 6 only sets option 16 on the settings in root slot 11;
               // it does not push a state as phase 4 does.
               if (ActorLifecycle.getOwner(current).state == 0) {
                  ActorLifecycle.setOption(16, false, (SceneData)ActorLifecycle.getInstance().root.slots[11]);
               }

               ActorLifecycle.setMark((short)1, target);
               ActorLifecycle.setSelection(-1, current);
               ActorLifecycle.link(target, owner);
               ActorLifecycle.refresh(getNode(current).data);
               ActorLifecycle.advance(current);
               // ownerAfter is taken after advance, so the state test below uses the owner as it
               // stands then, not the owner fetched at the top of the method.
               SceneData ownerAfter = ActorLifecycle.getOwner(current);
               // An allZero record ends the phase with state 42 before the per-entry scan runs.
               if (allZero(current)) {
                  ActorLifecycle.setState((byte)42, current);
                  return;
               }

               if (ownerAfter.state == 0) {
                  // noneLeft stays true unless one of the 42 entries has a slots[31] value equal
                  // to the low byte of short 2 and a slots[33] count above 1. For example, if
                  // every such entry holds a count of 1, the record moves to state 32.
                  boolean noneLeft = true;

                  for(int i = 0; i < 42; ++i) {
                     // Casting short 2 to byte keeps only its low eight bits, so a short of 200 is
                     // compared as -56 against slots[31].
                     if (((int[])current.slots[31])[i] == (byte)getShortAt(2, current) && ((int[])current.slots[33])[i] > 1) {
                        noneLeft = false;
                     }
                  }

                  if (noneLeft) {
                     ActorLifecycle.setState((byte)32, current);
                     return;
                  }
               }

               // advance is called repeatedly until getIndexed28 returns nonzero, so the phase
               // ends positioned on an entry whose value there is not zero. The loop has no other
               // exit.
               while (getIndexed28(current) == 0) {
                  ActorLifecycle.advance(current);
               }
               break;
            case 12:
               // As in phase 6, a zero here ends the call with nothing changed.
               int available = getIndexed28(current);
               if (available == 0) {
                  return;
               }

               // Only a target for which matchesCurrent holds is applied; every other target goes
               // to the refusal branch.
               if (matchesCurrent(target)) {
                  if (ActorLifecycle.getOwner(current).state == 0) {
                     // With a state-0 owner, a nonzero int 9 on the scene turns the pick into a
                     // silent no-op. This is checked before option 16 is changed.
                     int pending = ActorLifecycle.getIntAt(9, scene);
                     if (pending != 0) {
                        return;
                     }

                     ActorLifecycle.setOption(16, false, (SceneData)ActorLifecycle.getInstance().root.slots[11]);
                  }

                  ActorLifecycle.setMark((short)1, target);
                  // addCount adds 1 at the target's field-1 slot only when the owner's state is
                  // nonzero; a state-0 owner skips it.
                  if (ActorLifecycle.getOwner(current).state != 0) {
                     ActorLifecycle.addCount(ActorLifecycle.getField(1, target), 1, current);
                  }

                  ActorLifecycle.setSelection(-1, current);
                  ActorLifecycle.link(target, owner);
                  ActorLifecycle.refresh(getNode(current).data);
               } else {
                  // A nonzero int 9 also suppresses the alert, so a refused pick made while it is
                  // set returns quietly.
                  int pending = ActorLifecycle.getIntAt(9, scene);
                  if (pending != 0) {
                     return;
                  }

                  ActorLifecycle.alert(700);
               }

               // The count is read again after this pick, and state 42 is set once it has reached
               // zero.
               if (getIndexed28(current) == 0) {
                  ActorLifecycle.setState((byte)42, current);
                  return;
               }
               break;
            case 21:
               // Phase 21 is a two-step pick: scene slot 12 holds the first chosen entry and slot
               // 13 the second. An empty slot 12 means this pick is the first.
               if ((SceneData)scene.slots[12] == null) {
                  // A first pick needs matchesCurrent, hasMismatch and a count above 1. With a
                  // count of 1, the alert is raised and slot 12 stays empty.
                  if (matchesCurrent(target) && hasMismatch(target) && ActorLifecycle.getCount(target) > 1) {
                     ActorLifecycle.setSelected(ActorLifecycle.getField(1, target), current);
                     scene.slots[12] = target;
                     ActorLifecycle.setHighlight(true, true, (SceneData)scene.slots[12]);
                     // The first pick turns on highlight, item refresh and the slot mark; the
                     // deselect path below turns the same three off.
                     refreshItems(true, (SceneData)scene.slots[12]);
                     ActorLifecycle.markSlot(ActorLifecycle.getField(1, (SceneData)scene.slots[12]), true, true, scene);
                  } else {
                     ActorLifecycle.alert(700);
                  }
                  break;
               }

               // Picking the first entry again cancels the selection and clears the selected index
               // with -1.
               if ((SceneData)scene.slots[12] == target) {
                  ActorLifecycle.setHighlight(false, true, (SceneData)scene.slots[12]);
                  refreshItems(false, (SceneData)scene.slots[12]);
                  ActorLifecycle.markSlot(ActorLifecycle.getField(1, (SceneData)scene.slots[12]), true, false, scene);
                  scene.slots[12] = null;
                  ActorLifecycle.setSelected(-1, current);
                  break;
               }

               boolean linked = false;
               int selectedSlot = ActorLifecycle.getField(1, (SceneData)scene.slots[12]);
               // linked becomes true if one of the first getField(0, target) entries of target
               // slots[7] names the selected entry's slot and getChildAt finds a child for it in
               // target slot 1. Entries of -1 are skipped.
               for(int i = 0; i < ActorLifecycle.getField(0, target); ++i) {
                  int childSlot = ((int[])target.slots[7])[i];
                  if (childSlot != -1) {
                     SceneData child = getChildAt(childSlot, (SceneData)target.slots[1]);
                     if (child != null && childSlot == selectedSlot) {
                        linked = true;
                     }
                  }
               }

               // An unlinked target, or one for which matchesCurrent holds, leaves the first pick
               // in place without an alert, so another pick can follow.
               if (!linked || matchesCurrent(target)) {
                  break;
               }

               // From here the pick completes: the first entry's marks are cleared before the
               // tables are reset and the second entry is stored in slot 13.
               ActorLifecycle.markSlot(ActorLifecycle.getField(1, (SceneData)scene.slots[12]), true, false, scene);
               ActorLifecycle.setHighlight(false, true, (SceneData)scene.slots[12]);
               refreshItems(false, (SceneData)scene.slots[12]);
               resetTables(current);
               setValue8(ActorLifecycle.getField(1, target), current);
               scene.slots[13] = target;
               int firstCount = ActorLifecycle.getCount((SceneData)scene.slots[12]);
               int secondCount = ActorLifecycle.getCount((SceneData)scene.slots[13]);
               // Int 19 receives one less than the first entry's count, and the second entry's
               // count goes to setTarget. For example, counts of 5 and 3 store 4 and 3.
               setIntAt(19, firstCount - 1, current);
               ActorLifecycle.setTarget(secondCount, current);
               ActorLifecycle.setState((byte)42, current);
               break;
            case 36:
               if ((SceneData)scene.slots[12] == null) {
                  // A first pick in phase 36 needs matchesCurrent, hasMatch and a count above 1;
                  // otherwise it is refused.
                  if (!matchesCurrent(target) || !hasMatch(target) || ActorLifecycle.getCount(target) <= 1) {
                     ActorLifecycle.alert(700);
                     return;
                  }

                  ActorLifecycle.setSelected(ActorLifecycle.getField(1, target), current);
                  scene.slots[12] = target;
                  ActorLifecycle.setHighlight(true, true, (SceneData)scene.slots[12]);
                  // Unlike phase 21, this branch calls setFocus instead of refreshItems, and
                  // markSlot gets false as its second argument.
                  ActorLifecycle.setFocus(true, (SceneData)scene.slots[12]);
                  ActorLifecycle.markSlot(ActorLifecycle.getField(1, (SceneData)scene.slots[12]), false, true, scene);
                  if (owner.state == 0) {
                     // side is 0 unless the low byte of short 5 is 2, in which case it is the low
                     // byte of short 2. It indexes the per-side flags in slots[8], which readState
                     // and writeState carry as two entries.
                     byte side = 0;
                     if ((byte)getShortAt(5, current) == 2) {
                        side = (byte)getShortAt(2, current);
                     }

                     boolean firstUse;
                     // slots[8] records whether this side has already had its first use. State 34
                     // is queued and the move animation played only the first time; after that the
                     // flag stays true.
                     if (((boolean[])current.slots[8])[side]) {
                        firstUse = false;
                     } else {
                        ((boolean[])current.slots[8])[side] = true;
                        firstUse = true;
                     }

                     if (firstUse) {
                        ActorLifecycle.queueState((byte)34, current);
                        playMoveAnimation(getNode(current).data);
                     }
                  }
               } else {
                  // Picking the first entry again undoes each change made by the first-pick
                  // branch, then returns.
                  if ((SceneData)scene.slots[12] == target) {
                     ActorLifecycle.setHighlight(false, true, (SceneData)scene.slots[12]);
                     ActorLifecycle.setFocus(false, (SceneData)scene.slots[12]);
                     ActorLifecycle.markSlot(ActorLifecycle.getField(1, (SceneData)scene.slots[12]), false, false, scene);
                     scene.slots[12] = null;
                     ActorLifecycle.setSelected(-1, current);
                     return;
                  }

                  // The second pick needs canReach from the first entry's slot and matchesCurrent.
                  // If either fails, control falls to the return at the end with no alert.
                  if (ActorLifecycle.canReach(ActorLifecycle.getField(1, (SceneData)scene.slots[12]), false, target) && matchesCurrent(target)) {
                     setValue8(ActorLifecycle.getField(1, target), current);
                     scene.slots[13] = target;
                     // For a state-0 owner the second pick is only recorded and state 51 is set.
                     // The count transfer below runs only for an owner whose state is nonzero.
                     if (owner.state == 0) {
                        ActorLifecycle.setState((byte)51, current);
                        return;
                     }

                     // target and source are read back from slots 13 and 12, which this branch has
                     // just set.
                     target = (SceneData)scene.slots[13];
                     SceneData source = (SceneData)scene.slots[12];
                     int amount = ActorLifecycle.getField(1, owner);
                     SceneData battle = (SceneData)ActorLifecycle.getInstance().root.slots[6];
                     // zero means move all but one
                     if (amount == 0) {
                        // Example: with a source count of 7 and owner field 1 equal to 0, amount
                        // becomes 6. A target count of 3 then becomes 9, and the source keeps 1.
                        amount = ActorLifecycle.getCount(source) - 1;
                     }

                     int targetTotal = ActorLifecycle.getCount(target) + amount;
                     int sourceTotal = ActorLifecycle.getCount(source) - amount;
                     // Both new counts are written into slots[33] of the root-slot-6 record at
                     // each entry's field-1 index, target first, and then update runs on both
                     // entries.
                     int slotIndex = ActorLifecycle.getField(1, target);
                     ((int[])battle.slots[33])[slotIndex] = targetTotal;
                     slotIndex = ActorLifecycle.getField(1, source);
                     ((int[])battle.slots[33])[slotIndex] = sourceTotal;
                     ActorLifecycle.update(target);
                     ActorLifecycle.update(source);
                     // resolveSlots on the scene and state 42 follow only after both counts are
                     // stored.
                     resolveSlots(scene);
                     ActorLifecycle.setState((byte)42, current);
                     break;
                  }
               }

               return;
         }
      }

   }

   /**
    * Fills target from input in exactly the order writeState emits for the same kind. The read
    * helpers consume input sequentially, so one field out of order shifts every later value. Kind
    * 42, kind 78 and the kind-47 record are read only when input.enabled is nonzero; every other
    * kind is always read.
    */
   public static void readState(SceneData input, SceneData target) {
      byte kind = target.kind;
      if (kind != 47) {
         switch (kind) {
            case 42:
               // Several values written as full ints are narrowed here. Byte slots keep the low
               // eight bits and slot 37 keeps the low sixteen, so a written 300 comes back as 44
               // in a byte slot.
               if (input.enabled != 0) {
                  setIntAt(10, readInt(input), target);
                  setByteSlot(5, (byte)readInt(input), target);
                  setByteSlot(4, (byte)readInt(input), target);
                  setByteSlot(6, (byte)readInt(input), target);
                  setIntAt(2, readInt(input), target);
                  SceneData details = (SceneData)target.slots[11];
                  // Ints 2 and 8 are also copied into fields 2 and 3 of the details record in
                  // target slot 11, each read back after it is stored.
                  ActorLifecycle.setField(2, ActorLifecycle.getIntAt(2, target), details);
                  setIntAt(8, readInt(input), target);
                  details = (SceneData)target.slots[11];
                  ActorLifecycle.setField(3, ActorLifecycle.getIntAt(8, target), details);
                  setByteSlot(7, (byte)readInt(input), target);
                  // Short 2 is a single byte on both sides, paired with writeState's writeByte,
                  // unlike the neighbouring values, which are full ints.
                  setByteSlot(2, ActorLifecycle.readByte(input), target);
                  setIntAt(6, readInt(input), target);
                  setIntAt(22, readInt(input), target);
                  target.enabled = (short)(ActorLifecycle.readByte(input) == 1 ? 1 : 0);
                  setIntAt(19, readInt(input), target);
                  setIntAt(20, readInt(input), target);
                  setIntAt(25, readInt(input), target);
                  setIntAt(21, readInt(input), target);
                  setIntAt(3, readInt(input), target);
                  setIntAt(24, readInt(input), target);

                  // Six rounds, each holding four ints, a flag, the nine ints of a slots[36] row,
                  // an int, a flag and two ints; writeState emits the same eighteen items per
                  // round.
                  for(int i = 0; i < 6; ++i) {
                     ((int[])target.slots[30])[i] = readInt(input);
                     ((int[])target.slots[30])[i] = readInt(input);
                     ((int[])target.slots[23])[i] = readInt(input);
                     ((int[])target.slots[28])[i] = readInt(input);
                     ((boolean[])target.slots[4])[i] = ActorLifecycle.readByte(input) == 1;

                     for(int j = 0; j < 9; ++j) {
                        ((int[][])target.slots[36])[i][j] = readInt(input);
                     }

                     ((int[])target.slots[22])[i] = readInt(input);
                     ((boolean[])target.slots[9])[i] = ActorLifecycle.readByte(input) == 1;
                     // Ints 7 and 17 are stored in each of the six rounds, so only the last
                     // round's values remain.
                     setIntAt(7, readInt(input), target);
                     setIntAt(17, readInt(input), target);
                  }

                  // Two rounds of per-side values: six flags and one byte each, with the byte read
                  // as a full int.
                  for(int i = 0; i < 2; ++i) {
                     ((boolean[])target.slots[8])[i] = ActorLifecycle.readByte(input) == 1;
                     ((byte[])target.slots[10])[i] = (byte)readInt(input);
                     ((boolean[])target.slots[3])[i] = ActorLifecycle.readByte(input) == 1;
                     ((boolean[])target.slots[2])[i] = ActorLifecycle.readByte(input) == 1;
                     ((boolean[])target.slots[7])[i] = ActorLifecycle.readByte(input) == 1;
                     ((boolean[])target.slots[5])[i] = ActorLifecycle.readByte(input) == 1;
                     ((boolean[])target.slots[6])[i] = ActorLifecycle.readByte(input) == 1;
                  }

                  // 42 rounds of three ints fill slots 31, 33 and 32 in that order. This is not
                  // slot-number order, but it matches writeState.
                  for(int i = 0; i < 42; ++i) {
                     ((int[])target.slots[31])[i] = readInt(input);
                     ((int[])target.slots[33])[i] = readInt(input);
                     ((int[])target.slots[32])[i] = readInt(input);
                  }

                  // The flag is read as a byte and stored as 1 or 0; any byte other than 1 counts
                  // as false.
                  boolean flagValue = ActorLifecycle.readByte(input) == 1;
                  target.flag = (short)(flagValue ? 1 : 0);
                  setIntAt(16, readInt(input), target);

                  for(int i = 0; i < 6; ++i) {
                     ((int[])target.slots[24])[i] = readInt(input);
                     ((int[])target.slots[26])[i] = readInt(input);
                     ((int[])target.slots[27])[i] = readInt(input);
                  }

                  for(int i = 0; i < 3; ++i) {
                     ((int[])target.slots[21])[i] = readInt(input);
                  }

                  for(int i = 0; i < 2; ++i) {
                     ((int[])target.slots[25])[i] = readInt(input);
                  }

                  setIntAt(4, readInt(input), target);

                  // The 44 values are read as ints and cast to short.
                  for(int i = 0; i < 44; ++i) {
                     ((short[])target.slots[37])[i] = (short)readInt(input);
                  }

                  setShortAt(8, (short)readInt(input), target);

                  // Each of the six slot-20 entries is replaced by a new SceneData(59), even when
                  // one already exists, so the target ends with fresh entries whatever it held
                  // before.
                  for(int i = 0; i < 6; ++i) {
                     if (((SceneData[])target.slots[20])[i] != null) {
                        ((SceneData[])target.slots[20])[i] = null;
                     }

                     ((SceneData[])target.slots[20])[i] = new SceneData(59);
                     SceneData entry = ((SceneData[])target.slots[20])[i];
                     // Fields come in writeState's order: state flag, field 0, field 1, enabled
                     // flag. A null entry on the write side comes back as a new entry with all
                     // four zero or false.
                     int entryState = ActorLifecycle.readByte(input) == 1 ? 1 : 0;
                     int firstField = readInt(input);
                     entry.state = (short)entryState;
                     ActorLifecycle.setField(0, firstField, entry);
                     ActorLifecycle.setField(1, readInt(input), entry);
                     entry.enabled = (short)(ActorLifecycle.readByte(input) == 1 ? 1 : 0);
                  }

                  setIntAt(15, readInt(input), target);
                  setIntAt(9, readInt(input), target);

                  for(int i = 0; i < 6; ++i) {
                     ((int[])target.slots[34])[i] = readInt(input);
                     ((int[])target.slots[35])[i] = readInt(input);
                  }

                  setIntAt(18, readInt(input), target);
                  flagValue = ActorLifecycle.readByte(input) == 1;
                  target.state = (short)(flagValue ? 1 : 0);
                  setIntAt(23, readInt(input), target);
                  setIntAt(5, readInt(input), target);

                  // 420 flags fill the 42 by 10 grid held in slot 1 of the details record, row by
                  // row.
                  for(int i = 0; i < 42; ++i) {
                     for(int j = 0; j < 10; ++j) {
                        flagValue = ActorLifecycle.readByte(input) == 1;
                        ((boolean[][])((SceneData)target.slots[11]).slots[1])[i][j] = flagValue;
                     }
                  }

                  setIntAt(12, readInt(input), target);
                  setIntAt(13, readInt(input), target);
                  setIntAt(14, readInt(input), target);
                  setIntAt(11, readInt(input), target);
                  setByteSlot(3, (byte)readInt(input), target);
               }
               break;
            // Kind 78 carries one int, which goes into field 0.
            case 78:
               if (input.enabled != 0) {
                  ActorLifecycle.setField(0, readInt(input), target);
               }
               break;
            default:
               // Other kinds carry an enabled int followed by a raw byte block. The block length
               // comes from target field 0, not from the stream, so both sides must agree on that
               // field beforehand.
               seekStream(0, target);
               boolean dirty = readInt(input) == 1;
               ActorLifecycle.markDirty(dirty, target);
               byte[] bytes = ((byte[])target.slots[1]);
               int length = ActorLifecycle.getField(0, target);
               // input field 1 acts as the read position in input slots[1]. The copy starts there,
               // and the position then moves past the block, so the next read starts after it.
               System.arraycopy(((byte[])input.slots[1]), ActorLifecycle.getField(1, input), bytes, 0, length);
               ActorLifecycle.setField(1, ActorLifecycle.getField(1, input) + length, input);
               // Setting state 0 on the target matches writeState, which also resets the source's
               // state to 0 after writing its block.
               target.state = 0;
         }
      } else if (input.enabled != 0) {
         // The kind-47 record keeps only the visible flag, the holder state and two values. The
         // placeholders that writeState emits are still consumed so that the later reads stay
         // aligned.
         boolean visible = ActorLifecycle.readByte(input) == 1;
         // skipped fields
         ActorLifecycle.readShort(input);
         ActorLifecycle.readByte(input);
         ActorLifecycle.readByte(input);
         ActorLifecycle.readShort(input);
         ActorLifecycle.readShort(input);
         int holderState = ActorLifecycle.readByte(input) == 1 ? 1 : 0;
         int currentValue = readInt(input);
         int value = readInt(input);
         ActorLifecycle.setVisible(visible, (SceneData)ActorLifecycle.getInstance().root.slots[11]);
         SceneData holder = getStateHolder();
         // The holder is changed only when its state differs, and a change to 0 also calls reset.
         // Restoring a state that already matches leaves the holder untouched.
         if (holder.state != holderState) {
            holder.state = (short)holderState;
            if (holderState == 0) {
               ActorLifecycle.reset(holder);
            }
         }

         // Both values were read as ints and are narrowed to short here.
         setCurrentValue((short)currentValue);
         setValue((short)value, target);
      }

   }

   /**
    * Serialises source into output for readState. Kinds 42 and 78 and the kind-47 record end by
    * calling markDirty(true) on output; other kinds instead write an enabled int and a raw block.
    */
   public static void writeState(SceneData output, SceneData source) {
      byte kind = source.kind;
      if (kind != 47) {
         switch (kind) {
            case 42:
               writeInt(ActorLifecycle.getIntAt(10, source), output);
               // Short slots that readState stores as bytes are cast to byte before being widened
               // to int, so only their low eight bits are saved; for example, 200 is written as
               // -56.
               writeInt((byte)getShortAt(5, source), output);
               writeInt((byte)getShortAt(4, source), output);
               writeInt((byte)getShortAt(6, source), output);
               writeInt(ActorLifecycle.getIntAt(2, source), output);
               writeInt(ActorLifecycle.getIntAt(8, source), output);
               writeInt((byte)getShortAt(7, source), output);
               writeByte((byte)getShortAt(2, source), output);
               writeInt(ActorLifecycle.getIntAt(6, source), output);
               writeInt(ActorLifecycle.getIntAt(22, source), output);
               // Booleans go through setFlagByte, which pairs with readState's readByte(input) ==
               // 1 test.
               setFlagByte(source.enabled != 0, output);
               writeInt(ActorLifecycle.getIntAt(19, source), output);
               writeInt(ActorLifecycle.getIntAt(20, source), output);
               writeInt(ActorLifecycle.getIntAt(25, source), output);
               writeInt(ActorLifecycle.getIntAt(21, source), output);
               writeInt(ActorLifecycle.getIntAt(3, source), output);
               writeInt(ActorLifecycle.getIntAt(24, source), output);

               for(int i = 0; i < 6; ++i) {
                  writeInt(((int[])source.slots[30])[i], output);
                  writeInt(((int[])source.slots[30])[i], output);
                  writeInt(((int[])source.slots[23])[i], output);
                  writeInt(((int[])source.slots[28])[i], output);
                  setFlagByte(((boolean[])source.slots[4])[i], output);

                  for(int j = 0; j < 9; ++j) {
                     writeInt(((int[][])source.slots[36])[i][j], output);
                  }

                  writeInt(((int[])source.slots[22])[i], output);
                  setFlagByte(((boolean[])source.slots[9])[i], output);
                  writeInt(ActorLifecycle.getIntAt(7, source), output);
                  writeInt(ActorLifecycle.getIntAt(17, source), output);
               }

               for(int i = 0; i < 2; ++i) {
                  setFlagByte(((boolean[])source.slots[8])[i], output);
                  writeInt(((byte[])source.slots[10])[i], output);
                  setFlagByte(((boolean[])source.slots[3])[i], output);
                  setFlagByte(((boolean[])source.slots[2])[i], output);
                  setFlagByte(((boolean[])source.slots[7])[i], output);
                  setFlagByte(((boolean[])source.slots[5])[i], output);
                  setFlagByte(((boolean[])source.slots[6])[i], output);
               }

               for(int i = 0; i < 42; ++i) {
                  writeInt(((int[])source.slots[31])[i], output);
                  writeInt(((int[])source.slots[33])[i], output);
                  writeInt(((int[])source.slots[32])[i], output);
               }

               setFlagByte(source.flag != 0, output);
               writeInt(ActorLifecycle.getIntAt(16, source), output);

               for(int i = 0; i < 6; ++i) {
                  writeInt(((int[])source.slots[24])[i], output);
                  writeInt(((int[])source.slots[26])[i], output);
                  writeInt(((int[])source.slots[27])[i], output);
               }

               for(int i = 0; i < 3; ++i) {
                  writeInt(((int[])source.slots[21])[i], output);
               }

               for(int i = 0; i < 2; ++i) {
                  writeInt(((int[])source.slots[25])[i], output);
               }

               writeInt(ActorLifecycle.getIntAt(4, source), output);

               for(int i = 0; i < 44; ++i) {
                  writeInt(((short[])source.slots[37])[i], output);
               }

               writeInt(getShortAt(8, source), output);

               // A missing slot-20 entry still writes four placeholder items, so the six-entry
               // block always has the same number of items.
               for(int i = 0; i < 6; ++i) {
                  SceneData entry = ((SceneData[])source.slots[20])[i];
                  if (entry != null) {
                     setFlagByte(entry.state != 0, output);
                     writeInt(ActorLifecycle.getField(0, entry), output);
                     writeInt(ActorLifecycle.getField(1, entry), output);
                     setFlagByte(entry.enabled != 0, output);
                  } else {
                     setFlagByte(false, output);
                     writeInt(0, output);
                     writeInt(0, output);
                     setFlagByte(false, output);
                  }
               }

               writeInt(ActorLifecycle.getIntAt(15, source), output);
               writeInt(ActorLifecycle.getIntAt(9, source), output);

               for(int i = 0; i < 6; ++i) {
                  writeInt(((int[])source.slots[34])[i], output);
                  writeInt(((int[])source.slots[35])[i], output);
               }

               writeInt(ActorLifecycle.getIntAt(18, source), output);
               setFlagByte(source.state != 0, output);
               writeInt(ActorLifecycle.getIntAt(23, source), output);
               writeInt(ActorLifecycle.getIntAt(5, source), output);

               for(int i = 0; i < 42; ++i) {
                  for(int j = 0; j < 10; ++j) {
                     setFlagByte(((boolean[][])((SceneData)source.slots[11]).slots[1])[i][j], output);
                  }
               }

               writeInt(ActorLifecycle.getIntAt(12, source), output);
               writeInt(ActorLifecycle.getIntAt(13, source), output);
               writeInt(ActorLifecycle.getIntAt(14, source), output);
               writeInt(ActorLifecycle.getIntAt(11, source), output);
               // Short 3 is the last item and is read back into byte slot 3.
               writeInt((byte)getShortAt(3, source), output);
               ActorLifecycle.markDirty(true, output);
               break;
            case 78:
               writeInt(ActorLifecycle.getField(0, source), output);
               ActorLifecycle.markDirty(true, output);
               break;
            default:
               // Other kinds write their enabled flag as an int of 1 or 0, which readState turns
               // into the dirty mark. They then pass the first field-0 bytes of slots[1] to
               // writeShortBytes2.
               seekStream(0, source);
               int enabled = 0;
               if (source.enabled != 0) {
                  enabled = 1;
               }

               writeInt(enabled, output);
               byte[] bytes = (byte[])source.slots[1];
               int length = ActorLifecycle.getField(0, source);
               writeShortBytes2(bytes, length, output);
               source.state = 0;
         }
      } else {
         // The kind-47 record is built from the settings in root slot 11, the head of its pool and
         // the state holder, all gathered before anything is written.
         SceneData settings = (SceneData)ActorLifecycle.getInstance().root.slots[11];
         short settingsState = settings.state;
         SceneData head = ((ObjectPool)settings.slots[0]).head;
         // head.value is read only after acquireLock and before prepare.
         acquireLock();
         short headValue = head.value;
         ActorLifecycle.prepare();
         short currentValue = getShortValue();
         short value = getValue(source);
         boolean active = ActorLifecycle.isActive(getStateHolder());
         setFlagByte(settingsState != 0, output);
         writeShortBytes(headValue, output);
         // These four constant items fill positions that readState reads and ignores; dropping
         // them would shift the holder flag and both values.
         writeByte((byte)0, output);
         setFlagByte(false, output);
         writeShortBytes((short)0, output);
         writeShortBytes((short)0, output);
         // active comes from isActive on the state holder, and readState restores it into the
         // holder's state.
         setFlagByte(active, output);
         writeInt(currentValue, output);
         writeInt(value, output);
         ActorLifecycle.markDirty(true, output);
      }

   }
}
