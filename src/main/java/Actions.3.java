public final class Actions {

        /**
         * Fills vm's slots according to vm.flags. Type 97 builds child states of types 78 and 5
         * and runs this method on each. The fallback branch recurses into slots[8] only when it is
         * non-null.
         */
        public static void initData(VmState vm) {
        byte type = vm.flags;

        if (type == 4) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.decodeNumber(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        } else if (type == 73) {
        vm.slots[1] = (VmState) ActionHandler.createSprite(32769);
        } else if (type == 5) {
        int arr1[] = new int[42];
        VmState t0 = (VmState) ActionHandler.getPlayerSprite().rootState.slots[6];
        VmState t1 = ActionHandler.getLinkedState(t0);
        vm.slots[4] = (GameObject) getItemAt(0, t1);
        vm.slots[3] = (GameObject) getItemAt(16, t1);
        setParent((GameObject) vm.slots[4], (GameObject) vm.slots[3]);
        vm.slots[8] = (GameObject) getItemAt(2, t1);
        vm.slots[6] = (GameObject) getItemAt(3, t1);
        vm.slots[7] = (GameObject) getItemAt(4, t1);
        vm.slots[5] = (GameObject) getItemAt(17, t1);
        setParent((GameObject) vm.slots[8], (GameObject) vm.slots[5]);
        removeNode((GameObject) vm.slots[8]);
        removeNode((GameObject) vm.slots[6]);
        removeNode((GameObject) vm.slots[7]);
        removeNode((GameObject) getItemAt(5, t1));
        GameObject g6 = (GameObject) getItemAt(6, t1);
        removeNode(g6);
        ActionHandler.setSelected2(false, g6);
        VmState t2 = getChildAt(t0);
        removeNode((GameObject) getItemAt(6, t2));
        removeNode((GameObject) getItemAt(5, t2));
        removeNode((GameObject) getItemAt(7, t1));

        for (int i = 0; i < 4; i++) {
        ActionHandler.addToList((GameObject) getItemAt(360 + i, t1),
        ActionHandler.getPlayerSprite().drawList);
        ActionHandler.setSelected2(false, (GameObject) getItemAt(356 + i,
        t1));
        }
        // Int 6 selects the row of npcData and the table at 9 + int 6. npcData has 3 rows, so int
        // 6 must be 0, 1 or 2.
        setIntAt(6, getIndexY(t0), vm);
        IntTable t3 = (IntTable) getItemAt(9 + getIntAt(6, vm), t1);

        // Int 10 is the number of entries built below: 0 gives 2, 1 gives 4, anything else gives
        // 6. It must not exceed 6, the row width of npcData and the size cleared in slots[10].
        if (getIntAt(6, vm) == 0) {
        setIntAt(10, 2, vm);
        } else if (getIntAt(6, vm) == 1) {
        setIntAt(10, 4, vm);
        } else {
        setIntAt(10, 6, vm);
        }

        IntTable t4 = (IntTable) getItemAt(12, t1);
        // t4 must hold at least 6 * 13 = 78 ints, read row by row. t5 below must hold at least 3 *
        // 6 = 18.
        int playerData[][] = new int[6][13];
        int idx = 0;
        for (int i = 0; i < 6; i++) {
        for (int ii = 0; ii < 13; ii++) {
        playerData[i][ii] = ((int[]) t4.intData)[idx++];
        }
        }
        IntTable t5 = (IntTable) getItemAt(13, t1);
        int npcData[][] = new int[3][6];
        idx = 0;
        for (int i = 0; i < 3; i++) {
        for (int ii = 0; ii < 6; ii++) {
        npcData[i][ii] = ((int[]) t5.intData)[idx++];
        }
        }

        // All 6 entries are cleared because only the first int 10 of them are refilled.
        for (int i = 0; i < 6; i++) {
        ((GameObject[]) vm.slots[10])[i] = null;
        }

        for (int i = 0; i < getIntAt(10, vm); i++) {
        ((VmState[]) vm.slots[2])[i] = new VmState(0x6a);
        attachChild(vm, ((VmState[]) vm.slots[2])[i]);

        int pidx = npcData[getIntAt(6, vm)][i];

        VmState t6 = ((VmState[]) vm.slots[2])[i];
        int pdata[] = playerData[pidx];
        VmState t7 = (VmState) ActionHandler.createSprite(-2146172901);
        IntTable t8 = (IntTable) getItemAt(10 + pidx, (VmState) t7.slots[1]);
        t6.slots[2] = t8;
        setIntAtZero(0, i, t6);
        setIntAtZero(1, pidx, t6);
        // The loop has no bound of its own. Each 13-entry row of playerData must contain a -1, or
        // pdata is read past its end.
        for (int iii = 0; pdata[iii] != -1; iii++) {
        int[] entries = (int[]) t6.slots[3];
        int count = ActionHandler.decodeNumber(2, t6);
        // The count is bumped before the entry is written, so values are appended in pdata order.
        setIntAtZero(2, count + 1, t6);
        entries[count] = pdata[iii];
        }
        if (t7 != null)
        ActionHandler.resolveTurn(t7);

        ((GameObject[]) vm.slots[10])[i] = (GameObject) getItemAt(80 + pidx, t1);
        short t9[] = (short[]) getItemAt(74 + pidx, t1);
        setParent((GameObject) vm.slots[8], ((GameObject[]) vm.slots[10])[i]);
        ActionHandler.setSelected2(false, ((GameObject[]) vm.slots[10])[i]);
        setPosition(t9[0], t9[1], ((GameObject[]) vm.slots[10])[i]);

        }

        // indices of the tiles lying furthest to each side
        int topIdx = 0;
        int leftIdx = 0;
        int rightIdx = 0;
        int bottomIdx = 0;

        // A -1 in t3 marks an empty tile. Its entry in slots[14] stays null, and int 11 counts
        // only the non-empty tiles.
        for (int i = 0; i < 42; i++) {
        arr1[i] = t3.intData[i];

        if (t3.intData[i] == -1) {
        ((VmState[]) vm.slots[14])[i] = null;
        continue;
        }

        setIntAt(11, getIntAt(11, vm) + 1, vm);

        ((VmState[]) vm.slots[14])[i] = new VmState(0xc);
        attachChild(vm, ((VmState[]) vm.slots[14])[i]);

        short tileData[] = (short[]) getItemAt(32 + i, t1);
        VmState t6 = ((VmState[]) vm.slots[14])[i];
        short posX = tileData[0];
        short posY = tileData[1];
        int iii = i;

        VmState t7 = (VmState) ActionHandler.createSprite(-2146172901);
        IntTable t8 = (IntTable) getItemAt(16 + iii, (VmState) t7.slots[1]);
        t6.slots[2] = t8;
        setIntAtZero(1, iii, t6);
        t6.limit = posX;
        t6.baseIndex = posY;

        VmState t9 = (VmState) ActionHandler.getPlayerSprite().rootState.slots[6];
        VmState t91 = ActionHandler.getLinkedState(t9);
        int idx2 = ((int[]) t9.slots[31])[ActionHandler.decodeNumber(1,
                        t6)];

        t6.slots[4] = (GameObject) getItemAt(185 + iii, t91);
        short d1d[] = (short[]) getItemAt(227 + iii, t91);
        setPosition(d1d[0], d1d[1], (GameObject) t6.slots[4]);

        // Item 370 is the default data. When idx2 is not -1, the data comes from 377 plus the
        // mapped value in t9.slots[26]. slots[3] gets the same choice below.
        byte bData[] = (byte[]) getItemAt(370, t91);
        if (idx2 != -1) {
        bData = (byte[]) getItemAt(377 + ((int[]) t9.slots[26])[idx2],
        t91);
        }
        ((GameObject) t6.slots[4]).tile.setData(bData);

        setParent((GameObject) getItemAt(0, t91), (GameObject) t6.slots[4]);
        GameObject t9c = (GameObject) getItemAt(1, t91);
        Tile t91c = (Tile) getItemAt(8, t91);
        t6.slots[5] = new GameObject(0x1);
        ActionHandler.attachLayer(t91c, (GameObject) t6.slots[5]);
        ActionHandler.setPosition(posX, posY, (GameObject) t6.slots[5]);
        setParent(t9c, (GameObject) t6.slots[5]);

        int shown = ((int[]) t9.slots[33])[iii];
        if (shown == 0)
        ActionHandler.setSelected2(false, (GameObject) t6.slots[5]);

        t6.slots[6] = new GameObject(0x8);
        VmState t10 = (VmState) ActionHandler.createSprite(786456);
        Slot screen = (Slot) getItemAt(0x7, (VmState) t10.slots[1]);
        GameObject g2 = (GameObject) t6.slots[5];

        // Only the second and fourth values are changed. Example: speed 40 and sub type 16 give an
        // offset of (40 - 16) / 2 = 12.
        short ggg1[] = vec4(g2.width, g2.health,
                        g2.posY, g2.speed);

        short ggg[] = new short[4];
        ggg[0] = ggg1[0];
        ggg[1] = ggg1[1];
        ggg[2] = ggg1[2];
        ggg[3] = ggg1[3];
        // centre the label vertically on the tile
        ggg[1] = (short) ((((GameObject) t6.slots[5]).speed
                        - ActionHandler.getSubType(screen)) / 2 + ggg[1]);
        ggg[3] = (short) (ActionHandler.getSubType(screen));
        setBounds(ggg[0x0], ggg[0x1], ggg[0x2], ggg[0x3],
                        (GameObject) t6.slots[6]);
        GameObject g1 = (GameObject) t6.slots[6];
        // A redraw is requested only when the phase actually changes and the object is ready.
        if (1 != g1.phase) {
        g1.phase = 1;
        if (g1.ready)
        ActionHandler.getPlayerSprite().needsRedraw = true;
        }

        setParent(t9c, (GameObject) t6.slots[6]);

        assignHandle(screen, (GameObject) t6.slots[6]);
        reset(t6);

        if (shown == 0)
        ActionHandler.setSelected2(false, (GameObject) t6.slots[6]);
        t6.slots[3] = (GameObject) getItemAt(269 + iii, t91);
        short tileData2[] = (short[]) getItemAt(311 + iii, t91);
        setPosition(tileData2[0], tileData2[1], (GameObject) t6.slots[3]);

        byte bData2[] = (byte[]) getItemAt(370, t91);
        if (idx2 != -1) {
        bData2 = (byte[]) getItemAt(377 + ((int[]) t9.slots[26])[idx2],
        t91);
        }
        ((GameObject) t6.slots[3]).tile.setData(bData2);
        setParent((GameObject) getItemAt(2, t91),
        (GameObject) t6.slots[3]);
        if (t7 != null)
        ActionHandler.resolveTurn(t7);
        if (t10 != null)
        ActionHandler.resolveTurn(t10);

        short uuu = ((GameObject) ((VmState[]) vm.slots[14])[i].slots[4]).width;
        short width = ((GameObject) ((VmState[]) vm.slots[14])[i].slots[4]).posY;
        short height = ((GameObject) ((VmState[]) vm.slots[14])[i].slots[4]).health;
        short height2 = ((GameObject) ((VmState[]) vm.slots[14])[i].slots[4]).speed;

        // Shorts 11, 12, 13 and 9 use -1 as "unset" and must be -1 before the loop. Only a strict
        // improvement moves an index, so ties keep the earlier tile.
        if (ActionHandler.getShortAt(11, vm) == -1
        || ActionHandler.getShortAt(11, vm) > uuu) {
        leftIdx = i;
        ActionHandler.setShortAt(11, uuu, vm);
        }

        if (ActionHandler.getShortAt(12, vm) == -1
        || ActionHandler.getShortAt(12, vm) < uuu + width) {
        rightIdx = i;
        ActionHandler.setShortAt(12, (short) (uuu + width), vm);
        }

        if (ActionHandler.getShortAt(13, vm) == -1
        || ActionHandler.getShortAt(13, vm) > height) {
        topIdx = i;
        ActionHandler.setShortAt(13, height, vm);
        }

        if (ActionHandler.getShortAt(9, vm) == -1
        || ActionHandler.getShortAt(9, vm) < height + height2) {
        bottomIdx = i;
        ActionHandler.setShortAt(9, (short) (height + height2), vm);
        }

        }

        // Which of the 12 overlays exist depends on int 6: 0 keeps only i == 0, 1 keeps i 5 to 11,
        // 2 keeps all 12. The rest are null.
        for (int i = 0; i < 12; i++) {
        if ((i == 0 && getIntAt(6, vm) == 0) || (i > 4
        && getIntAt(6, vm) == 1)
        || (getIntAt(6, vm) == 2)) {

        ((GameObject[]) vm.slots[11])[i] = (GameObject) getItemAt(87 + i, t1);
        setParent((GameObject) vm.slots[4], ((GameObject[]) vm.slots[11])[i]);
        short t9[] = (short[]) getItemAt(86, t1);
        setPosition(t9[0], t9[1],
        ((GameObject[]) vm.slots[11])[i]);
        ActionHandler.setSelected2(true, ((GameObject[]) vm.slots[11])[i]);
        } else {
        ((GameObject[]) vm.slots[11])[i] = null;
        }
        }

        // t9b holds a count per tile, and t9b2 is one flat list of all entries. speedSum is the
        // running offset. It also advances for empty tiles, so every later tile reads its own
        // range. Example: counts 2, 0, 3 give ranges 0..2, 2..2 and 2..5.
        IntTable t9b = (IntTable) getItemAt(14, t1);
        IntTable t9b2 = (IntTable) getItemAt(15, t1);
        int speedSum = 0;
        for (int i = 0; i < 42; i++) {

        int idx2 = t9b.intData[i];
        if (((VmState[]) vm.slots[14])[i] == null) {
        speedSum += idx2;
        continue;
        }
        for (int ii = speedSum; ii < speedSum + idx2; ii++) {
        VmState t11 = ((VmState[]) vm.slots[14])[i];
        int idx3 = t9b2.intData[ii];
        int[] entries = (int[]) t11.slots[7];
        int count = ActionHandler.decodeNumber(0, t11);
        setIntAtZero(0, count + 1, t11);

        // Indices with no slot in t11.slots[1] are stored as -1.
        if (getSlotAt(idx3, (VmState) t11.slots[1]) == null) {
        idx3 = -1;
        }
        entries[count] = idx3;

        if ((getIntAt(6, vm) == 0 && (i == 5 || i == 37))
        || (getIntAt(6, vm) == 1 && (i == 21 || i == 31 || i == 35))
        || (getIntAt(6, vm) == 2 && (i == 1 || i == 4 || i == 5 || i == 13
                        || i == 14 || i == 19 || i == 21 || i == 24 || i == 31
                        || i == 35 || i == 37))) {

        ((VmState[]) vm.slots[14])[i].state = 1;
        }
        }
        speedSum += idx2;

        }

        GameObject t9g = (GameObject) getItemAt(0x1, t1);
        for (int i = 0; i < 6; i++) {
        ((GameObject[]) vm.slots[9])[i] = (GameObject) getItemAt(0x12 + i, t1);
        setParent(t9g, ((GameObject[]) vm.slots[9])[i]);
        ((int[]) vm.slots[15])[i] = -1;
        }
        // Shorts 14 and 10 are the spans of the extremes. Example: short 11 = 10 and short 12 =
        // 250 give short 14 = 240.
        ActionHandler.setShortAt(14, (short) (ActionHandler.getShortAt(12, vm) - ActionHandler.getShortAt(11, vm)), vm);
        ActionHandler.setShortAt(10, (short) (ActionHandler.getShortAt(9, vm) - ActionHandler.getShortAt(13, vm)), vm);
        // Example: posY 320 gives t9hPart 160 and short 22 = 80. Short 21 stays 0 unless int 6 is
        // 2.
        short t9hPart = (short) (((GameObject) vm.slots[4]).posY / 2);

        ActionHandler.setShortAt(22, (short) (t9hPart / 2), vm);
        ActionHandler.setShortAt(21, (short) 0, vm);
        if (getIntAt(6, vm) == 2) {
        ActionHandler.setShortAt(21, (short) (t9hPart + ActionHandler.getShortAt(14, vm)), vm);
        }

        // The extreme tiles were chosen by the bounds of slots[4], but these bounds come from
        // slots[3] of the same tiles. leftIdx and the other indices default to 0, so tile 0 is
        // read when no tile updated them. At least one tile must be non-empty here.
        ActionHandler.setShortAt(17, ((GameObject) ((VmState[]) vm.slots[14])[leftIdx].slots[3]).width, vm);
        ActionHandler.setShortAt(18, (short) (((GameObject) ((VmState[]) vm.slots[14])[rightIdx].slots[3]).width + ((GameObject) ((VmState[]) vm.slots[14])[rightIdx].slots[3]).posY), vm);

        ActionHandler.setShortAt(19, ((GameObject) ((VmState[]) vm.slots[14])[topIdx].slots[3]).health, vm);
        ActionHandler.setShortAt(15, (short) (((GameObject) ((VmState[]) vm.slots[14])[bottomIdx].slots[3]).health + ((GameObject) ((VmState[]) vm.slots[14])[bottomIdx].slots[3]).speed), vm);
        ActionHandler.setShortAt(20, (short) (ActionHandler.getShortAt(18, vm) - ActionHandler.getShortAt(17, vm)), vm);
        ActionHandler.setShortAt(16, (short) (ActionHandler.getShortAt(15, vm) - ActionHandler.getShortAt(19, vm)), vm);

        ActionHandler.setShortAt(5, (short) 160, vm);
        ActionHandler.setShortAt(6, (short) 120, vm);
        // baseIndex is changed only when the span is under 320. Otherwise it keeps its earlier
        // value.
        if (320 > ActionHandler.getShortAt(20, vm))
        vm.baseIndex = 1;

        byte chatType = ActionHandler.getByteSlot4(t0);
        VmState t9n = getChildItem(t0);
        GameObject t9n2 = (GameObject) getItemAt(9, t9n);
        short t9n2S1 = (short) (t9n2.health + t9n2.speed / 2);

        // The point is width + posY / 2 and health + speed / 2. Example: width 100 and posY 40
        // give 120.
        ActionHandler.setShortAt(3, (short) (t9n2.width + t9n2.posY / 2), vm);
        ActionHandler.setShortAt(4, t9n2S1, vm);
        vm.limit = 1;

        int idx3 = getIndexX(t0);
        // A negative index picks a frame from int 6: 2 gives 26, 1 gives 0, anything else gives 1.
        if (idx3 < 0) {
        if (getIntAt(6, vm) == 2) {
        setFrameIndex(26, vm);
        } else if (getIntAt(6, vm) == 1) {
        setFrameIndex(0, vm);
        } else {
        setFrameIndex(1, vm);
        }

        ActionHandler.arrangeSlots(getIndexX(t0), false, false, vm);
        } else {
        int iii = ActionHandler.getSlot8Value(t0);
        int ii = ActionHandler.getSlot2Value(t0);
        int frame = getIntAt(6, t0);
        if (iii != -1) {
        vm.slots[13] = ((VmState[]) vm.slots[14])[iii];
        }
        if (ii != -1) {
        vm.slots[12] = ((VmState[]) vm.slots[14])[ii];
        }

        // Precedence is chat type 36 first (frame from t0), then iii, then ii, then idx3.
        int target;
        if (chatType == 36) {
        target = frame;
        } else if (iii != -1) {
        target = iii;
        } else if (ii != -1) {
        target = ii;
        } else {
        target = idx3;
        }

        // slots[12] is marked only when ii is set and either iii is unset or the active state is
        // non-zero. Chat types 36 and 34 take the second path, which also sets the state flag.
        if (ii != -1
        && (iii == -1 || getActiveState(t0).state != 0)) {
        if (chatType != 36 && chatType != 34) {
        ActionHandler.setMarkFlag(true, true, (VmState) vm.slots[12]);
        ActionHandler.refreshItems(true, (VmState) vm.slots[12]);
        if (iii != -1 && getActiveState(t0).state != 0) {
        ActionHandler.arrangeSlots((ActionHandler.decodeNumber(1,
        (VmState) vm.slots[12])), true, false, vm);
        } else {
        ActionHandler.arrangeSlots((ActionHandler.decodeNumber(1,
        (VmState) vm.slots[12])), true, true, vm);
        }
        } else {
        ActionHandler.setMarkFlag(true, true, (VmState) vm.slots[12]);
        ActionHandler.setStateFlag(true, (VmState) vm.slots[12]);
        ActionHandler.arrangeSlots((ActionHandler.decodeNumber(1,
        (VmState) vm.slots[12])), false, true, vm);
        }
        } else {
        ActionHandler.arrangeSlots(getIndexX(t0), false, false, vm);
        }

        setFrameIndex(target, vm);

        applyRecursive(true, vm);

        ActionHandler.refreshAll(vm);
        }

        ActionHandler.setShortAt(0, (short) 1, vm);

        GameObject sg = (GameObject) getItemAt(0x63, t1);
        ActionHandler.setPosition(ActionHandler.getShortAt(3, vm),
                        ActionHandler.getShortAt(4, vm), sg);
        ActionHandler.setSelected2(false, sg);

        // For chat types 23 and 24 the earlier applyRecursive(true) is followed by
        // applyRecursive(false).
        if (chatType == 23 || chatType == 24) {
        applyRecursive(false, vm);
        }

        // Int 9 is 1 when zoomed, 3 when the view is exactly 320 by 320, and -2 when not zoomed.
        // It is left unchanged if slots[8] is not ready.
        if (((GameObject) vm.slots[8]).ready) {
        if (ActionHandler.isZoomed(t0)) {
        setIntAt(9, 1, vm);
        ActionHandler.beginView(vm);
        ActionHandler.setViewMode(0, vm);
        short viewWidth = ((GameObject) vm.slots[8]).posY;
        short viewHeight = ((GameObject) vm.slots[8]).speed;
        if (viewWidth == 320 && viewHeight == 320) {
        setIntAt(9, 3, vm);
        }
        } else {
        setIntAt(9, -2, vm);
        ActionHandler.endView(vm);
        if (((GameObject) vm.slots[7]).ready) {
        ActionHandler.setSelected2(false, (GameObject) vm.slots[7]);
        }
        }
        }

        } else if (type == 16) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.decodeNumber(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        } else if (type == 100) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(65538);
        } else if (type == 101) {
        // An already resolved vm is left alone. Each slot is recreated only when it is null or
        // unresolved, so resolved ones are kept.
        if (isResolved(vm) != false) {
        return;
        }

        if (((VmState) vm.slots[18]) == null
        || isResolved((VmState) vm.slots[18]) == false) {
        vm.slots[18] = (VmState) ActionHandler.createSprite(720918);
        }
        if (((VmState) vm.slots[17]) == null
        || isResolved((VmState) vm.slots[17]) == false) {
        vm.slots[17] = (VmState) ActionHandler.createSprite(688149);
        }
        if (((VmState) vm.slots[15]) == null
        || isResolved((VmState) vm.slots[15]) == false) {
        vm.slots[15] = (VmState) ActionHandler.createSprite(557073);
        }
        if (((VmState) vm.slots[13]) == null
        || isResolved((VmState) vm.slots[13]) == false) {
        vm.slots[13] = (VmState) ActionHandler.createSprite(98307);
        }
        if (((VmState) vm.slots[14]) == null
        || isResolved((VmState) vm.slots[14]) == false) {
        vm.slots[14] = (VmState) ActionHandler.createSprite(131076);
        }
        if (((VmState) vm.slots[19]) == null
        || isResolved((VmState) vm.slots[19]) == false) {
        vm.slots[19] = (VmState) ActionHandler.createSprite(163845);
        }
        if (((VmState) vm.slots[16]) == null
        || isResolved((VmState) vm.slots[16]) == false) {
        vm.slots[16] = (VmState) ActionHandler.createSprite(196614);
        }

        } else if (type == 26) {
        vm.slots[0] = (VmState) ActionHandler.createSprite(0);
        } else if (type == 41) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.decodeNumber(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        } else if (type == 97) {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.decodeNumber(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        VmState t2 = (VmState) ((VmState) ActionHandler.getPlayerSprite().rootState.slots[11]).slots[1];
        // The shared entry is created only when missing, so existing state survives.
        if ((VmState) t2.slots[1] == null) {
        t2.slots[1] = (VmState) ActionHandler.createSprite(196614);
        }

        vm.slots[10] = (VmState) ActionHandler.createSprite(-2146500583);

        // Both children are initialised at once through their own branches of this method.
        vm.slots[8] = new VmState(78);
        initData((VmState) vm.slots[8]);

        vm.slots[9] = new VmState(5);
        initData((VmState) vm.slots[9]);

        } else if (type == 78) {
        VmState t0 = (VmState) ActionHandler.getPlayerSprite().rootState.slots[6];
        VmState t1 = getChildItem(t0);
        getItemAt(9, t1);
        for (int i = 0; i < 3; i++) {
        ActionHandler.addToList((GameObject) getItemAt(136 + i, t1), ActionHandler.getPlayerSprite().drawList);
        GameObject g0 = (GameObject) getItemAt(261 + i, t1);
        ActionHandler.addToList(g0, ActionHandler.getPlayerSprite().drawList);
        g0.locked = true;
        g0.depth = 0;
        }
        for (int i = 0; i < 2; i++) {
        ActionHandler.addToList((GameObject) getItemAt(139 + i, t1), ActionHandler.getPlayerSprite().drawList);
        GameObject g0 = (GameObject) getItemAt(259 + i, t1);
        ActionHandler.addToList(g0, ActionHandler.getPlayerSprite().drawList);
        g0.locked = true;
        g0.depth = 0;
        }
        for (int i = 0; i < 2; i++) {
        ActionHandler.addToList((GameObject) getItemAt(217 + i, t1), ActionHandler.getPlayerSprite().drawList);
        }
        ActionHandler.addToList((GameObject) getItemAt(224, t1), ActionHandler.getPlayerSprite().drawList);
        ActionHandler.addToList((GameObject) getItemAt(221, t1), ActionHandler.getPlayerSprite().drawList);
        setupHud(vm);
        for (int i = 0; i < 4; i++) {
        GameObject g0 = (GameObject) getItemAt(151 + i, t1);
        GameObject g1 = (GameObject) getItemAt(147 + i, t1);
        Tile layer = (Tile) getItemAt(155 + i, t1);
        ActionHandler.attachLayer(layer, g0);
        ActionHandler.attachLayer(layer, g1);
        }
        setupPanels(vm);
        ActionHandler.setSelected2(false, (GameObject) getItemAt(197, t1));
        ActionHandler.setSelected2(false, (GameObject) getItemAt(198, t1));
        setIntAt(10, 0, vm);
        setIntAt(15, 0, vm);
        ActionHandler.prepareState(vm);
        ActionHandler.applyMode(getMode(t0), vm);
        GameObject panel = (GameObject) getItemAt(237, t1);
        Style style = (Style) getItemAt(235, t1);
        // slots[10], slots[8], slots[7] and slots[4] must have room for 100 entries, and the
        // arrays in the next loop for 4. Each item ends with depth 0, parented to the panel and
        // unselected.
        for (int i = 0; i < 100; i++) {
        ((short[][]) vm.slots[10])[i][0] = -1;
        ((short[][]) vm.slots[10])[i][1] = -1;
        ((int[]) vm.slots[8])[i] = -1;
        ((int[]) vm.slots[7])[i] = -1;
        ((GameObject[]) vm.slots[4])[i] = new GameObject(0);
        GameObject item = ((GameObject[]) vm.slots[4])[i];
        item.style = style;
        setDepth(item.depth, item);
        setDepth(0, ((GameObject[]) vm.slots[4])[i]);
        resetObject(((GameObject[]) vm.slots[4])[i]);
        setParent(panel, ((GameObject[]) vm.slots[4])[i]);
        ActionHandler.setSelected2(false, ((GameObject[]) vm.slots[4])[i]);
        }
        for (int i = 0; i < 4; i++) {
        ((short[][]) vm.slots[9])[i][0] = -1;
        ((short[][]) vm.slots[9])[i][1] = -1;
        ((int[]) vm.slots[5])[i] = -1;
        }
        // The panel is hidden and removed only after the 100 items have been parented to it.
        ActionHandler.setSelected2(false, panel);
        removeNode(panel);
        ActionHandler.setActive(true, vm);
        GameObject banner = (GameObject) getItemAt(245, t1);
        Tile bannerLayer = (Tile) getItemAt(257, t1);
        // The first entry of t0.slots[26] selects the data. The same bytes go to both the banner
        // tile and its layer.
        byte[] bannerData = (byte[]) getItemAt(251 + ((int[]) t0.slots[26])[0], t1);
        banner.tile.setData(bannerData);
        bannerLayer.setData(bannerData);
        ActionHandler.setShown(true, vm);
        } else {
        vm.slots[4] = (VmState) ActionHandler.createSprite(ActionHandler.decodeNumber(1, vm));
        vm.slots[5] = (VmState) ((VmState) vm.slots[4]).slots[1];
        if ((VmState) vm.slots[8] != null) {
        initData((VmState) vm.slots[8]);
        }
        }

        }

}
