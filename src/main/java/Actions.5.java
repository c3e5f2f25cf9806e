public final class Actions {

    public static void step(VmState vm) {
        switch (vm.flags) {
            case 3:
                propagateChildren(vm);
                ActionHandler.updateLayout((GameObject) vm.slots[9]);
                Buffer labelR0 = new Buffer(0);
                ActionHandler.intersect((Buffer) getItemAt(5, (VmState) vm.slots[5]), labelR0);
                // Builds the version text "1.29.69" and checks it against the MIDlet-Version property
                Buffer labelIntersectSrc = new Buffer(stringToChars("."), 0);
                Buffer labelIntersectDst = new Buffer((byte) 1, 0);
                ActionHandler.intersect(labelIntersectSrc, labelIntersectDst);
                ActionHandler.intersect(new Buffer((byte) 29, 0), labelIntersectDst);
                ActionHandler.intersect(labelIntersectSrc, labelIntersectDst);
                ActionHandler.intersect(new Buffer((short) 69, 0), labelIntersectDst);
                Buffer versionBufCopy = new Buffer(labelIntersectDst, 0);
                Buffer versionBuf;
                // versionBufCopy is the buffer used on both branches. A mismatch with the
                // MIDlet-Version property only appends "-Error" to it, so the version is still
                // shown.
                if (ActionHandler.sameString(versionBufCopy,
                        new Buffer(ActionHandler.lookupAppProperty(stringToChars("MIDlet-Version")), 0))) {
                    versionBuf = versionBufCopy;
                } else {
                    ActionHandler.appendText(stringToChars("-Error"), versionBufCopy);
                    versionBuf = versionBufCopy;
                }
                // labelR0 collects item 5, then the version text, then item 6, in that order,
                // before it is laid out into slots[9].
                ActionHandler.intersect(versionBuf, labelR0);
                ActionHandler.intersect((Buffer) getItemAt(6, (VmState) vm.slots[5]), labelR0);
                layoutChildren((GameObject) vm.slots[9], labelR0);
                return;

            case 4:
                ActionHandler.cleanup(vm);
                return;

            case 10:
                ActionHandler.loadSettings(vm);
                ActionHandler.writeSiblingIndex((Buffer) getItemAt(15, (VmState) vm.slots[5]), (VmState) vm.slots[6]);
                ActionHandler.setFlagValue(-92, (VmState) vm.slots[6]);
                return;

            case 13:
                setIntAtZero(0, 0, vm);
                setIntAtZero(2, ActionHandler.randomBetween((short) 0, (short) 100), vm);
                // The cast keeps only the low 32 bits of the millisecond clock, so the value wraps
                // and may be negative.
                initTimer(0, (int) System.currentTimeMillis(), ActionHandler.activeUnit);
                // This fills all 128 columns of row 0 in slots[3], so that row needs at least 128
                // entries. Each cell takes one entry of the int[] in slots[2], picked by a roll
                // from randomBetween(1, 6) minus one.
                for (int col = 0; col < 128; col++) {
                    int dieIndex = ActionHandler.randomBetween((short) 1, (short) 6) - 1;
                    int die = ((int[]) vm.slots[2])[dieIndex];
                    ((int[][]) vm.slots[3])[0][col] = die;
                }
                return;

            case 16:
                // Reparenting is skipped when there is no parent in slots[3]. Case 97 still adds
                // the object to the player's list even then.
                if ((GameObject) vm.slots[3] != null) {
                    setParent((GameObject) vm.slots[2], (GameObject) vm.slots[3]);
                }
                return;

            case 24: {
                vm.state = 1;
                flushPending(vm);
                @SuppressWarnings("unused")
                Object unused = (Object) null;
                GameObject playerSprite = ActionHandler.getPlayerSprite();
                VmState playerCombatVm = (VmState) playerSprite.view.slots[6];
                GameObject child4 = (GameObject) getItemAt(4, (VmState) vm.slots[5]);
                int paused = isPaused() ? 1 : 0;
                ActionHandler.layoutNode(child4, paused);
                VmState cachedState = (VmState) playerSprite.view.slots[11];
                // limit works as a 0/1 marker on the player's combat state. The paused cases 68
                // and 81 set combat flag 2 once and mark it 1; here, when paused, a marked state
                // is reset and the marker is cleared.
                if (isPaused()) {
                    if (playerCombatVm.limit != 0) {
                        ActionHandler.resetHandler(cachedState);
                        playerCombatVm.limit = 0;
                    }
                }
                GameObject child5 = (GameObject) getItemAt(5, (VmState) vm.slots[5]);
                int hasPending = ActionHandler.hasPending(ActionHandler.getCachedState()) ? 1 : 0;
                ActionHandler.layoutNode(child5, hasPending);
                ActionHandler.layoutColumn((GameObject) vm.slots[9], 0);
                setVisibleFlag(false, (VmState) vm.slots[7]);
                VmState playerVm = getLinkedChild(playerCombatVm);
                layoutChildren((GameObject) getItemAt(184, playerVm), new Buffer(0));
                layoutChildren((GameObject) getItemAt(185, playerVm), new Buffer(0));
                return;
            }

            case 30: {
                propagateChildren(vm);
                ActionHandler.updateLayout((GameObject) vm.slots[9]);
                VmState comboVm = (VmState) vm.slots[5];
                // The int fields 5–10 of vm hold item indices into comboVm. Each one chooses which
                // buffer or flag value feeds the frame, the layout and the two sibling states.
                setFrameData((Buffer) getItemAt(ActionHandler.getIntAt(10, vm), comboVm), (GameObject) getItemAt(4, comboVm));
                // Each category reads its label at 11+i, name at 15+i and description at 23+i of
                // slots[5]. These ranges stay apart only for up to four categories: labels 11–14,
                // names 15–18, descriptions 23–26. Every entry shares the one emptyBuf instance.
                layoutChildren((GameObject) vm.slots[9], (Buffer) getItemAt(ActionHandler.getIntAt(7, vm), comboVm));
                ActionHandler.writeSiblingIndex((Buffer) getItemAt(ActionHandler.getIntAt(9, vm), comboVm), (VmState) vm.slots[7]);
                ActionHandler.setFlagValue(ActionHandler.getIntAt(8, vm), (VmState) vm.slots[7]);
                ActionHandler.writeSiblingIndex((Buffer) getItemAt(ActionHandler.getIntAt(6, vm), comboVm), (VmState) vm.slots[6]);
                ActionHandler.setFlagValue(ActionHandler.getIntAt(5, vm), (VmState) vm.slots[6]);
                return;
            }

            case 41:
                ActionHandler.cleanup(vm);
                return;

            case 50:
                vm.state = 1;
                flushPending(vm);
                ActionHandler.layoutColumn((GameObject) vm.slots[9], 0);
                return;

            case 52:
                // slots[13] and slots[14] must be created before slots[4] is filled from them;
                // otherwise slots[4] would link null or stale states.
                vm.slots[10] = new VmState(65);
                vm.slots[11] = new VmState(53);
                vm.slots[15] = new VmState(32);
                vm.slots[17] = new VmState(49);
                vm.slots[5] = new VmState(69);
                vm.slots[7] = new VmState(26);
                vm.slots[3] = new VmState(90);
                vm.slots[0] = new VmState(98);
                vm.slots[6] = new VmState(101);
                vm.slots[8] = new VmState(7);
                vm.slots[18] = new VmState(62);
                vm.slots[16] = new VmState(86);
                vm.slots[14] = new VmState(38);
                vm.slots[13] = new VmState(84);
                vm.slots[4] = new VmState(79);
                ((VmState) vm.slots[4]).slots[0] = (VmState) vm.slots[13];
                ((VmState) vm.slots[4]).slots[1] = (VmState) vm.slots[14];
                // The 15-entry array must exist before the fills below. Each state is stored at
                // the index its length field reports, so those indices must be 0–14, and two
                // states reporting the same index would overwrite each other.
                vm.slots[2] = new VmState[15];
                vm.slots[1] = new VmState(85);
                VmState Dir_Right = new VmState(14);
                ActionHandler.restoreIntArray(0, new int[] {15, 14, 15, 16}, 4, 2, Dir_Right);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(Dir_Right)] = Dir_Right;
                VmState Dir_Up = new VmState(83);
                ActionHandler.restoreIntArray(8, new int[] {15, 14, 16, 7}, 4, 3, Dir_Up);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(Dir_Up)] = Dir_Up;
                VmState Dir_Left = new VmState(23);
                ActionHandler.restoreIntArray(7, new int[] {15, 14, 16, 8}, 4, 0, Dir_Left);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(Dir_Left)] = Dir_Left;
                VmState Dir_Down = new VmState(104);
                ActionHandler.restoreIntArray(9, new int[] {15, 14, 16, 16}, 4, 0, Dir_Down);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(Dir_Down)] = Dir_Down;
                VmState vmToki = new VmState(2);
                ActionHandler.restoreIntArray(10, new int[] {15, 14, 15, 11}, 4, 1, vmToki);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmToki)] = vmToki;
                VmState vmNutWall = new VmState(2);
                ActionHandler.restoreIntArray(11, new int[] {15, 14, 15, 12}, 4, 1, vmNutWall);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmNutWall)] = vmNutWall;
                VmState vmRadOrb = new VmState(2);
                ActionHandler.restoreIntArray(12, new int[] {15, 14, 15, 13}, 4, 1, vmRadOrb);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmRadOrb)] = vmRadOrb;
                VmState vmBurst = new VmState(2);
                ActionHandler.restoreIntArray(13, new int[] {15, 14, 15, 14}, 4, 1, vmBurst);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmBurst)] = vmBurst;
                VmState vmExplosion = new VmState(2);
                ActionHandler.restoreIntArray(14, new int[] {15, 14, 16, 9}, 4, 0, vmExplosion);
                ((VmState[]) vm.slots[2])[ActionHandler.getLengthField(vmExplosion)] = vmExplosion;
                // slots[9] is replaced with a fresh state at the end of this setup.
                vm.slots[9] = new VmState(13);
                vm.slots[12] = new VmState(100);
                return;

            case 68: {
                vm.state = 1;
                flushPending(vm);
                ActionHandler.layoutColumn((GameObject) vm.slots[9], 0);
                GameObject playerSpriteA = ActionHandler.getPlayerSprite();
                VmState complexVm = (VmState) playerSpriteA.view.slots[12];
                if (!ActionHandler.hasPending(complexVm)) {
                    removeChild((GameObject) vm.slots[9], indexOfId((GameObject) vm.slots[9], -17));
                }
                GameObject playerSpriteB = ActionHandler.getPlayerSprite();
                VmState complexVmB = (VmState) playerSpriteB.view.slots[6];
                if (!ActionHandler.isBuyUriEnabled()) {
                    removeChild((GameObject) vm.slots[9], indexOfId((GameObject) vm.slots[9], 6));
                }
                removeChild((GameObject) vm.slots[9], indexOfId((GameObject) vm.slots[9], -14));
                // Flag 2 is set only on the first pass while paused; limit = 1 keeps later passes
                // from setting it again.
                if (isPaused()) {
                    if (complexVmB.limit == 0) {
                        GameObject playerSpriteC = ActionHandler.getPlayerSprite();
                        VmState combatVm = (VmState) playerSpriteC.view.slots[11];
                        setFlagAt(2, true, combatVm);
                        complexVmB.limit = 1;
                    }
                }
                VmState playerVm = getLinkedChild(complexVmB);
                layoutChildren((GameObject) getItemAt(184, playerVm), new Buffer(0));
                layoutChildren((GameObject) getItemAt(185, playerVm), new Buffer(0));
                // The byte written to slot 5 differs per screen: 0 here, 2 in case 96 and 1 in
                // case 102.
                ActionHandler.setSlot5Byte((byte) 0, complexVmB);
                return;
            }

            case 74:
                flushPending(vm);
                return;

            case 76:
                ActionHandler.loadSettings(vm);
                return;

            case 81: {
                vm.state = 1;
                flushPending(vm);
                GameObject playerSpriteD = ActionHandler.getPlayerSprite();
                VmState complexVm = (VmState) playerSpriteD.view.slots[6];
                VmState combatVm = (VmState) playerSpriteD.view.slots[11];
                // This uses the same one-shot guard as case 68: flag 2 is set only while limit is
                // still 0.
                if (isPaused()) {
                    if (complexVm.limit == 0) {
                        setFlagAt(2, true, combatVm);
                        complexVm.limit = 1;
                    }
                }
                ActionHandler.layoutColumn((GameObject) vm.slots[9], 0);
                setFlags(0, true, false, (GameObject) vm.slots[9]);
                return;
            }

            case 91:
                propagateChildren(vm);
                return;

            case 92: {
                flushPending(vm);
                VmState categoryVm = (VmState) vm.slots[5];
                int categoryCount = (Integer) getItemAt(10, categoryVm);
                vm.slots[10] = new VmState[categoryCount];
                setIntAtZero(8, categoryCount, vm);
                Buffer emptyBuf = new Buffer(0);
                for (int i = 0; i < categoryCount; i++) {
                    Buffer labelBuf = (Buffer) getItemAt(11 + i, categoryVm);
                    Buffer nameBuf = (Buffer) getItemAt(15 + i, categoryVm);
                    Buffer descBuf = (Buffer) getItemAt(23 + i, categoryVm);
                    GameObject child = ActionHandler.getChildSprite(i, (GameObject) vm.slots[9]);
                    Buffer textBuf = getAncestor(0, child).buffer;
                    ((VmState[]) vm.slots[10])[i] = new VmState(labelBuf, descBuf, emptyBuf, textBuf, nameBuf, null);
                }
                // Keep only the categories that appear in the player's product list, in that order
                GameObject playerSpriteE = ActionHandler.getPlayerSprite();
                VmState productsVm = (VmState) playerSpriteE.view.slots[12];
                Buffer[] products = (Buffer[]) productsVm.slots[2];
                int productCount = ActionHandler.getIntAt(2, productsVm);
                // matched has one slot per category (int field 8 still holds categoryCount here),
                // so it holds at most categoryCount product hits. Its order follows the product
                // list, not the category order.
                VmState[] matched = new VmState[ActionHandler.getIntAt(8, vm)];
                int matchIdx = 0;
                for (int i = 0; i < productCount; i++) {
                    Buffer product = products[i];
                    VmState found = ActionHandler.findByName((VmState[]) vm.slots[10], ActionHandler.getIntAt(8, vm), product, vm);
                    if (found != null) {
                        matched[matchIdx++] = found;
                    }
                }
                for (int i = 0; i < ActionHandler.getIntAt(8, vm); i++) {
                    Buffer categoryName = (Buffer) ((VmState[]) vm.slots[10])[i].slots[1];
                    VmState found = ActionHandler.findByName(matched, ActionHandler.getIntAt(8, vm), categoryName, vm);
                    if (found == null) {
                        ((VmState[]) vm.slots[10])[i] = null;
                    }
                }
                // From here on slots[10] is the product-ordered matched array, and field 8 becomes
                // the number of hits instead of the category count.
                vm.slots[10] = null;
                vm.slots[10] = matched;
                setIntAtZero(8, matchIdx, vm);
                // Relabel the menu entries and drop the surplus ones from the end
                GameObject menuNode = (GameObject) vm.slots[9];
                VmState[] categories = (VmState[]) vm.slots[10];
                int itemCount = ActionHandler.getIntAt(8, vm);
                int existingCount = menuNode.counter;
                int maxCount = itemCount > existingCount ? itemCount : existingCount;
                int removed = 0;
                // Surplus children are removed from the end, at existingCount - removed - 1, so
                // indices below itemCount never shift while they are relabelled. For example, with
                // 6 children and 4 items, i=4 removes index 5 and i=5 removes index 4.
                for (int i = 0; i < maxCount; i++) {
                    if (i < itemCount) {
                        GameObject child = ActionHandler.getChildSprite(i, menuNode);
                        GameObject textNode = getAncestor(0, child);
                        Buffer labelCopy = new Buffer((Buffer) categories[i].slots[0], 0);
                        setFrameData(labelCopy, textNode);
                    } else {
                        removeChild(menuNode, existingCount - removed - 1);
                        removed++;
                    }
                }
                // The counter is set only after the removals, so the loop above still sees the old
                // child count as existingCount.
                menuNode.counter = itemCount;
                ActionHandler.layoutColumn((GameObject) getItemAt(4, (VmState) vm.slots[5]), 0);
                ActionHandler.layoutNode(menuNode, ActionHandler.getIntAt(7, vm));
                return;
            }

            case 96: {
                vm.state = 1;
                flushPending(vm);
                GameObject playerSpriteF = ActionHandler.getPlayerSprite();
                VmState complexVm = (VmState) playerSpriteF.view.slots[6];
                getItemAt(3, (VmState) vm.slots[5]);
                GameObject field0 = (GameObject) getItemAt(4, (VmState) vm.slots[5]);
                GameObject field1 = (GameObject) getItemAt(5, (VmState) vm.slots[5]);
                GameObject field2 = (GameObject) getItemAt(6, (VmState) vm.slots[5]);
                GameObject field3 = (GameObject) getItemAt(7, (VmState) vm.slots[5]);
                int val0 = ((int[]) complexVm.slots[26])[0];
                int val1 = ((int[]) complexVm.slots[26])[1];
                int val2 = getIndexY(complexVm);
                // A nonzero state counts as 1 for the layout; zero counts as 0.
                int val3 = complexVm.state != 0 ? 1 : 0;
                ActionHandler.layoutNode(field0, val0);
                ActionHandler.layoutNode(field1, val1);
                ActionHandler.layoutNode(field2, val2);
                ActionHandler.layoutNode(field3, val3);
                refreshSlots(vm);
                ActionHandler.layoutColumn((GameObject) vm.slots[9], 0);
                ActionHandler.setSlot5Byte((byte) 2, complexVm);
                return;
            }

            case 97:
                if ((GameObject) vm.slots[3] != null) {
                    setParent((GameObject) vm.slots[2], (GameObject) vm.slots[3]);
                }
                ActionHandler.addToList((GameObject) vm.slots[2], ActionHandler.getPlayerSprite().sibling);
                return;

            case 99:
                propagateChildren(vm);
                ActionHandler.updateLayout((GameObject) vm.slots[9]);
                return;

            case 100: {
                VmState productMapping = new VmState(35);
                Buffer raw0 = new Buffer(ActionHandler.lookupAppProperty(stringToChars("MG_Impl")), 0);
                Buffer raw1 = new Buffer(ActionHandler.lookupAppProperty(stringToChars("MG_Impl")), 0);
                // Trim leading and trailing whitespace (space, tab, LF, CR)
                int len = lengthOfZeroTerminated(raw0.shortData);
                int start = 0;
                int end = len - 1;
                while (start < len) {
                    short ch = raw0.shortData[start];
                    if (ch != 32 && ch != 9 && ch != 10 && ch != 13) {
                        break;
                    }
                    start++;
                }
                // end never drops below start, so at least one char survives when any
                // non-whitespace is present. For example, "  ab\n" has len 5, giving start 2, end
                // 3 and subRange(2, 2).
                while (end > start) {
                    short ch = raw0.shortData[end];
                    if (ch != 32 && ch != 9 && ch != 10 && ch != 13) {
                        break;
                    }
                    end--;
                }
                if (start > 0 || end < len - 1) {
                    copyInto(subRange(start, end - start + 1, raw0), raw0);
                }
                // The value is lowercased so the comparison against the mapping entries ignores
                // case.
                ActionHandler.toLowerCase(raw0);
                int result = 0;
                // Slot 3 maps to 2 and slot 2 maps to 3, so the checks are not in slot order. No
                // match leaves result 0, the same as a match on slot 0.
                if (ActionHandler.sameString((Buffer) productMapping.slots[0], raw0)) {
                    result = 0;
                } else if (ActionHandler.sameString((Buffer) productMapping.slots[1], raw0)) {
                    result = 1;
                } else if (ActionHandler.sameString((Buffer) productMapping.slots[3], raw0)) {
                    result = 2;
                } else if (ActionHandler.sameString((Buffer) productMapping.slots[2], raw0)) {
                    result = 3;
                }
                loadProductList(result, vm);
                return;
            }

            case 102: {
                vm.state = 1;
                flushPending(vm);
                GameObject playerSpriteG = ActionHandler.getPlayerSprite();
                VmState complexVm = (VmState) playerSpriteG.view.slots[6];
                setFlagState(false, ActionHandler.getChild(2, (VmState) ((VmState) ActionHandler.getPlayerSprite().view.slots[3]).slots[0]));
                getItemAt(3, (VmState) vm.slots[5]);
                GameObject obj0 = (GameObject) getItemAt(4, (VmState) vm.slots[5]);
                GameObject obj1 = (GameObject) getItemAt(5, (VmState) vm.slots[5]);
                GameObject obj2 = (GameObject) getItemAt(6, (VmState) vm.slots[5]);
                GameObject obj3 = (GameObject) getItemAt(7, (VmState) vm.slots[5]);
                GameObject obj4 = (GameObject) getItemAt(8, (VmState) vm.slots[5]);
                int val0 = ((int[]) complexVm.slots[26])[0];
                // The byte cast binds before the subtraction, so only the low 8 bits of the short
                // are kept, as a signed value, before 3 is taken off. For example, 300 becomes 44
                // and then 41, and 2 becomes -1 and is clamped to 0.
                int val1 = (byte) ActionHandler.getShortAt(7, complexVm) - 3;
                if (val1 < 0) {
                    val1 = 0;
                }
                int val2 = getIndexY(complexVm);
                int val3 = getIntValue(9, complexVm);
                int val4 = complexVm.state != 0 ? 1 : 0;
                ActionHandler.layoutNode(obj0, val0);
                ActionHandler.layoutNode(obj1, val1);
                ActionHandler.layoutNode(obj2, val2);
                ActionHandler.layoutNode(obj3, val3);
                ActionHandler.layoutNode(obj4, val4);
                ActionHandler.layoutColumn((GameObject) vm.slots[9], 0);
                ActionHandler.setFlagValue(-29, (VmState) vm.slots[7]);
                ActionHandler.setSlot5Byte((byte) 1, complexVm);
                return;
            }

            default:
                flushPending(vm);
                ActionHandler.layoutColumn((GameObject) vm.slots[9], 0);
                // Field 7 records the position of the current subtype code. Flag -93 is chosen
                // only when the length field equals 15; every other length gets -92.
                setIntAtZero(7, indexOfCode(ActionHandler.getSubType(), vm), vm);
                if (ActionHandler.getLengthField(vm) == 15) {
                    ActionHandler.setFlagValue(-93, (VmState) vm.slots[6]);
                } else {
                    ActionHandler.setFlagValue(-92, (VmState) vm.slots[6]);
                }
                return;
        }
    }
}
