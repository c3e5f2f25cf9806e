public final class Actions {

    public static void isSameTrack(VmState vm) {
        VmState player = (VmState) ActionHandler.getPlayerSprite().view.slots[6];
        final byte activeIndex = ActionHandler.getByteSlot4(player);
        final VmState collectorVm = getChildItem(player);
        // With a counter present, index 11 or 19 only refreshes the selection, folds the target
        // camera and returns, so none of the HUD items below are hidden or rebuilt. Without a
        // counter, both indexes fall through to their own branches further down.
        if (ActionHandler.hasCounter(player) && (activeIndex == 19|| activeIndex == 19||activeIndex==11)
        ) {

            refreshSelection(vm);
            foldBranch(ActionHandler.getTarget(player).camera);

            return;
        }
        // With a counter present, index 33 returns before anything is touched. Its branch below is
        // reached only without a counter.
        if (ActionHandler.hasCounter(player) && activeIndex == 33) {

            return;
        }
        // Unlike 11 and 19, index 10 with a counter folds the camera and then falls through to the
        // full rebuild.
        if (ActionHandler.hasCounter(player) && activeIndex == 10) {

            foldBranch(ActionHandler.getTarget(player).camera);

        }
        VmState vm2 = getChildAt(player);
        VmState tree = getLinkedChild(player);
        Buffer leftTile = null;
        GameObject leftSprite = null;
        Buffer rightTile = null;
        // vm.slots[3] holds the cursor (item 184) for the rest of the method. The tail either lays
        // the right tile into it or hides it.
        vm.slots[3] = null;
        GameObject cursor = (GameObject) getItemAt(184,tree);
        vm.slots[3] = cursor;
        ((GameObject) vm.slots[3]).paused = false;
        GameObject rightBoard = (GameObject) getItemAt(185,tree);
        ActionHandler.setSelected2(false, rightBoard);
        rightBoard.paused = false;
        refreshSelection(vm);
        GameObject titleLabel = (GameObject) getItemAt(166,tree);
        ActionHandler.setSelected2(false, titleLabel);
        GameObject scoreLabel = (GameObject) getItemAt(167,tree);
        ActionHandler.setSelected2(false, scoreLabel);
        GameObject bestLabel = (GameObject) getItemAt(165,tree);
        ActionHandler.setSelected2(false, bestLabel);
        GameObject scoreValueSprite = (GameObject) getItemAt(168,tree);
        ActionHandler.setSelected2(false, scoreValueSprite);
        GameObject timeSprite = (GameObject) getItemAt(169,tree);
        ActionHandler.setSelected2(false, timeSprite);
        GameObject[] topRow = new GameObject[4];
        for (int i = 0; i < 4; i++) {
            topRow[i] = new GameObject(1);
        }
        for (int i = 0; i < 4; i++) {
            topRow[i] = (GameObject) getItemAt((147 + i),tree);
            ActionHandler.setSelected2(false, topRow[i]);
        }
        GameObject itemSprite = (GameObject) getItemAt(170,tree);
        ActionHandler.setSelected2(false, itemSprite);
        GameObject livesSprite = (GameObject) getItemAt(171,tree);
        // The same setPosition call, using the item's own slots[0] and the second value from
        // toPair, is applied to items 171, 242, 229, 230 and 231 just before each is hidden.
        setPosition((livesSprite.slots[0]), toPair(livesSprite.posY, livesSprite.speed)[1],livesSprite);
        ActionHandler.setSelected2(false, livesSprite);
        GameObject hudSprite1 = (GameObject) getItemAt(172,tree);
        ActionHandler.setSelected2(false, hudSprite1);
        GameObject hudSprite2 = (GameObject) getItemAt(173,tree);
        ActionHandler.setSelected2(false, hudSprite2);
        // charIndex selects per-character items. For example, charIndex 2 picks buffer 19 (17 + 2)
        // and tile 203 (201 + 2), so it must stay within the range those item tables cover.
        byte h = getSlotIndex(player);
        int charIndex = ((int[]) player.slots[26])[h];
        Buffer bufLabel2 = (Buffer) getItemAt(96,tree);
        Buffer bufLabel3 = (Buffer) getItemAt(97,tree);
        Buffer bufFrame = (Buffer) getItemAt((17 + charIndex),tree);
        Tile popupTile = (Tile) getItemAt((201 + charIndex),tree);
        GameObject popupFrame = (GameObject) getItemAt(219,tree);
        ActionHandler.setSelected2(false, popupFrame);
        ActionHandler.attachLayer(popupTile, popupFrame);
        GameObject portraitSprite = (GameObject) getItemAt(220,tree);
        ActionHandler.setSelected2(false, portraitSprite);
        GameObject background = (GameObject) getItemAt(222,tree);
        ActionHandler.setSelected2(false, background);
        // vm.state is reset to 0 on every full rebuild. Only the index 31 branch with killedByHP
        // sets it back to 1.
        vm.state = 0;
        GameObject rangeSprite = (GameObject) getItemAt(242,tree);
        setPosition((rangeSprite.slots[0]), toPair(rangeSprite.posY, rangeSprite.speed)[1],rangeSprite);
        ActionHandler.setSelected2(false, rangeSprite);
        GameObject captionSprite = (GameObject) getItemAt(243,tree);
        ActionHandler.setSelected2(false, captionSprite);
        GameObject iconSprite = (GameObject) getItemAt(225,tree);
        ActionHandler.setSelected2(false, iconSprite);
        GameObject altIconSprite = (GameObject) getItemAt(226,tree);
        ActionHandler.setSelected2(false, altIconSprite);
        GameObject spStart = (GameObject) getItemAt(229,tree);
        setPosition((spStart.slots[0]), toPair(spStart.posY, spStart.speed)[1],spStart);
        ActionHandler.setSelected2(false, spStart);
        GameObject spEnd = (GameObject) getItemAt(232,tree);
        ActionHandler.setSelected2(false, spEnd);
        GameObject hlStart = (GameObject) getItemAt(230,tree);
        setPosition((hlStart.slots[0]), toPair(hlStart.posY, hlStart.speed)[1],hlStart);
        ActionHandler.setSelected2(false, hlStart);
        GameObject hlEnd = (GameObject) getItemAt(233,tree);
        ActionHandler.setSelected2(false, hlEnd);
        GameObject spFinal = (GameObject) getItemAt(231,tree);
        setPosition((spFinal.slots[0]), toPair(spFinal.posY, spFinal.speed)[1],spFinal);
        ActionHandler.setSelected2(false, spFinal);
        GameObject endSprite = (GameObject) getItemAt(234,tree);
        ActionHandler.setSelected2(false, endSprite);
        // Item 182 is the only item that is shown unconditionally on a full rebuild.
        ActionHandler.setSelected2(true, (GameObject) getItemAt(182,tree));
        // Turned on for every rebuild. Indexes 23 and 24 turn it off again only when the
        // collector's state is 0.
        applyRecursive(true, ActionHandler.getTarget(player).camera);
        GameObject[] items = ActionHandler.createSprites(2);
        for (int i2 = 0; i2 < 2; i2++) {
            items[i2] = (GameObject) getItemAt((215 + i2),tree);
            ActionHandler.setSelected2(false, items[i2]);
            setFrameIndex(0, items[i2]);
        }
        GameObject tutorial = (GameObject) getItemAt(223,tree);
        ActionHandler.setSelected2(false, tutorial);
        setFrameIndex(0, tutorial);
        // place the tutorial sprite at a random spot near the background's extent
        short[] extent = ActionHandler.copyPair(toAbsolutePoint(ActionHandler.copyPair(ActionHandler.getSpriteBounds(background.anchor)), background));
        // For example, an extent of (-100, 50) gives x = 120 plus randomBetween(0, 41) and y = 70
        // plus randomBetween(0, 40). The absolute value makes a negative extent count the same as
        // a positive one.
        ActionHandler.placeAt((short) ((Math.abs(extent[0])+20) + ActionHandler.randomBetween((short) 0, (short) 41)), (short) ((Math.abs(extent[1])+20) + ActionHandler.randomBetween((short) 0, (short) 40)),tutorial);
        if (activeIndex == 2) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            // The tile is read from the temporary sprite's slots[1] tree before resolveTurn is
            // called on it. Every createSprite use in this method keeps that order.
            VmState sibling =ActionHandler.createSprite(-2146500583);

            leftTile =(Buffer) getItemAt(8,(VmState) sibling.slots[1]);
            ActionHandler.resolveTurn(sibling);

            rightTile =(Buffer) getItemAt(23,tree);
        } else if (activeIndex == 46) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            VmState sibling =ActionHandler.createSprite(-2146500583);

            leftTile =(Buffer) getItemAt(22,(VmState) sibling.slots[1]);
            ActionHandler.resolveTurn(sibling);

            // The right tile starts as an empty Buffer, and items 96, 17 + charIndex and 97 are
            // appended to it in that order.
            rightTile =new Buffer(0);

            Buffer bufferLabel =rightTile;
            ActionHandler.intersect(bufLabel2,bufferLabel);

            ActionHandler.intersect(bufFrame,bufferLabel);

            ActionHandler.intersect(bufLabel3,bufferLabel);
        } else if (activeIndex == 3) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(25,tree);
            if (getByteC(player) == 2) {
                rightTile = (Buffer) getItemAt(27,tree);

            } else {
                rightTile =(Buffer) getItemAt(26,tree);

            }
        } else if (activeIndex == 5) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(28,tree);
            rightTile = (Buffer) getItemAt(29,tree);
        } else if (activeIndex == 7) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(28,tree);

            // The right tile is a new Buffer built from item 31. The score, item 98 and item 30
            // are then appended to it in that order.
            Buffer destBuffer = new Buffer((Buffer) getItemAt(31,tree),0);
            rightTile = destBuffer;
            int score = ActionHandler.getIntValue(player);
            Buffer temp = new Buffer(score,0);
            ActionHandler.intersect(temp,destBuffer);
            Buffer bufferLabel =(Buffer) getItemAt(98,tree);
            ActionHandler.intersect(bufferLabel,destBuffer);
            ActionHandler.intersect((Buffer) getItemAt(30,tree), destBuffer);
        } else if (activeIndex == 8) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(32,tree);
            rightTile = (Buffer) getItemAt(34,tree);
        } else if (activeIndex == 9) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(32,tree);
            rightTile = (Buffer) getItemAt(33,tree);
        } else if (activeIndex == 11) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(39,tree);
            rightTile = (Buffer) getItemAt(40,tree);
        } else if (activeIndex == 13) {
            // Index 13 is the only branch with baseIndex 1 and left sprite 194. It sets no right
            // tile, so the cursor ends up hidden.
            vm.baseIndex = 1;

            leftSprite =(GameObject) getItemAt(194,tree);

            leftTile =(Buffer) getItemAt(67,tree);
            // For i3 from 0 to 3, the count of matches for the value i3 + 1 is shown in item 159 +
            // i3. For example, matches of 1 go to item 159 and matches of 4 go to item 162.
            for (int i3 = 0; i3 < 4; i3++) {
                ActionHandler.setSelected2(true, (GameObject) getItemAt((151 + i3),tree));
                Buffer buff =new Buffer(ActionHandler.countMatches((short)(i3 + 1),player),0);
                GameObject tester =(GameObject) getItemAt((159 + i3),tree);
                setFrameData(
                        buff,
                        tester);

                ActionHandler.setSelected2(true, tester);
            }
        } else if (activeIndex == 10) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(35,tree);

            rightTile = (Buffer) getItemAt(36,tree);
            ((GameObject) vm.slots[3]).paused = false;
            ActionHandler.setSelected2(true, itemSprite);
            ActionHandler.setSelected2(true, livesSprite);
            Buffer bufText =new Buffer(getIntAt(7,player),0);
            Buffer bufText2 = new Buffer(getIntAt(17,player),0);
            setFrameData(
                    bufText,
                    hudSprite1);

            setFrameData(
                    bufText2,
                    hudSprite2);

            ActionHandler.setSelected2(true, hudSprite1);
            ActionHandler.setSelected2(true, hudSprite2);
        } else if (activeIndex == 19) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(44,tree);
            rightTile = (Buffer) getItemAt(45,tree);
        } else if (activeIndex == 20) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(44,tree);
            rightTile = (Buffer) getItemAt(46,tree);
        } else if (activeIndex == 47) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(39,tree);
            rightTile = (Buffer) getItemAt(41,tree);
        } else if (activeIndex == 26) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);
            rightTile = (Buffer) getItemAt(52,tree);
            int slot2 = ActionHandler.getSlot2Value(player);
            // Remaining count is the total for slot2 minus the active slots. For example, 5 - 2 =
            // 3. The active count is stored in slot 24 and shown in the best label.
            Buffer buff =new Buffer((((int[]) player.slots[33])[slot2] - countActiveSlots(player)),0);
            setFrameData(
                    buff,
                    scoreLabel);

            ActionHandler.setSlot24(countActiveSlots(player), player);
            setFrameData(
                    new Buffer(ActionHandler.getSlot24Value(player),0),
                    bestLabel);

        } else if (activeIndex == 27) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);
            rightTile = (Buffer) getItemAt(53,tree);
        } else if (activeIndex == 28) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);
            rightTile = (Buffer) getItemAt(54,tree);
        } else if (activeIndex == 29) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);
            rightTile = (Buffer) getItemAt(55,tree);
        } else if (activeIndex == 25) {
            // Index 25 leaves early when int 0 of vm is non-zero. By then every HUD item has
            // already been hidden and vm.state has been reset to 0.
            if (getIntAt(0,vm) != 0)
                return;
            vm.baseIndex = 0;
            setIntAt(10, 0,vm);
            ActionHandler.setSelected2(true, popupFrame);

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(57,tree);

            ActionHandler.setSelected2(true, rightBoard);
            ActionHandler.setSelected2(false, (GameObject) vm.slots[3]);

            rightTile =(Buffer) getItemAt(58,tree);
            int slot22 = ActionHandler.getSlot2Value(player);
            Buffer buff = new Buffer((((int[]) player.slots[33])[slot22] - countActiveSlots(player)),0);
            setFrameData(
                    buff,
                    scoreLabel);

            short labelX = (titleLabel.posY);
            short labelWidth = (titleLabel.slots[0]);
            short valueWidth = (scoreLabel.slots[0]);
            // centre the title and score pair inside the title's parent
            int newCoord = ((int) (titleLabel.anchor.posY) - (int) (labelWidth + valueWidth)) / 2 - (((int) labelX - (int) labelWidth));
            short y = (titleLabel.health);
            moveTo((short) (newCoord), y,titleLabel);

            moveTo((short) (labelX + newCoord), y,scoreLabel);

            ActionHandler.setSelected2(true, titleLabel);
            ActionHandler.setSelected2(true, scoreLabel);
            ActionHandler.setSlot24(countActiveSlots(player), player);
            setFrameData(
                    new Buffer(ActionHandler.getSlot24Value(player),0),
                    bestLabel);

            ActionHandler.setSelected2(true, bestLabel);
            ActionHandler.setSelected2(true, scoreValueSprite);
            ActionHandler.setSelected2(true, timeSprite);


        } else if (activeIndex == 33) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(60,tree);
        } else if (activeIndex == 34) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(61,tree);
        } else if (activeIndex == 35) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(62,tree);
        } else if (activeIndex == 48) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(65,tree);
        } else if (activeIndex == 49) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(59,tree);
            rightTile = (Buffer) getItemAt(66,tree);
        } else if (activeIndex == 38) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(68,tree);
            if (ActionHandler.hasCounter(player) && 
                    (getChildItem(player)).state == 0) {
                VmState p = ActionHandler.getLinkedState(player);

                removeNode((GameObject) getItemAt(7,p));
                forwardFlag(15,false, (VmState) ActionHandler.getPlayerSprite().view.slots[11]);
                // A positive value k in short slot 8 selects item 360 + k - 1 to clear and item
                // 356 + k - 1 to show. For example, k = 1 clears item 360 and shows item 356.
                if (ActionHandler.getShortSlot8(player) > 0) {
                    GameObject tester = (GameObject) getItemAt(((360 +(int)  ActionHandler.getShortSlot8(player)) - 1),p);
                    // A cleared item is made invisible, its score set to 0 and its flags zeroed
                    // before it is added to the player sprite's sibling list. Index 24 repeats
                    // this pattern for items 136 to 140.
                    tester.visible = false;
                    tester.score = 0;
                    ActionHandler.setSpriteFlags(0, 0, tester);

                    ActionHandler.addToList(tester, ActionHandler.getPlayerSprite().sibling);

                    GameObject tutor = (GameObject)getItemAt(((356 +(int)  ActionHandler.getShortSlot8(player)) - 1),p);
                    setFrameIndex(0, tutor);
                    ActionHandler.setSelected2(true, tutor);
                }
            }
        } else if (activeIndex == 39) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(69,tree);
        } else if (activeIndex == 50) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(70,tree);
        } else if (activeIndex == 51) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(71,tree);
        } else if (activeIndex == 52) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(67,tree);
            rightTile = (Buffer) getItemAt(72,tree);
        } else if (activeIndex == 30) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(73,tree);
            int charSlotIndex = getSelectedIndex(player);
            // Indexes 30 and 40 both write 1650 to int 18 of vm whenever they show the icon.
            setIntAt(18, 1650,vm);
            Buffer resultTile;
            // A non-negative entry in player.slots[27] selects tile 11 plus the character index.
            // Otherwise the tile comes from a temporary tree, using the opposite slot: slot index
            // 0 gives item 4, any other slot gives item 3.
            if (((int[]) player.slots[27])[charSlotIndex] >= 0) {
                resultTile =(Buffer) getItemAt((11 + ((int[]) player.slots[26])[charSlotIndex]),tree);

            } else {
                int q;
                if (getSlotIndex(player) == 0) {
                    q = 1;
                } else {
                    q = 0;
                }

                VmState sibling2 =ActionHandler.createSprite(-2146500583);

                resultTile =(Buffer) getItemAt((3 + q),(VmState) sibling2.slots[1]);
                ActionHandler.resolveTurn(sibling2);
            }
            setFrameData(
                    resultTile,
                    iconSprite);

            ActionHandler.setSelected2(true,iconSprite);
            ActionHandler.setSpriteBits(4, false, (VmState) ActionHandler.getPlayerSprite().view.slots[11]);
        } else if (activeIndex == 31) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            ActionHandler.setSelected2(true, rightBoard);
            ActionHandler.setSelected2(false, (GameObject) vm.slots[3]);
            boolean detectedExpectedMatch = false;
            int curentLives = 0;
            boolean killedByHP = false;
            // A match is checked first, and tryCollect runs only when there is none, so
            // detectedExpectedMatch and killedByHP are never both true.
            if (connectMatching(player)) {
                detectedExpectedMatch = true;

                leftTile =(Buffer) getItemAt(74,tree);
                ActionHandler.setSelected2(true, background);
                for (int m = 0; m < 4; m++) {
                    updateSpritePosition(m, vm);
                }
            } else {
                if (ActionHandler.tryCollect(player)) {
                    killedByHP = true;

                    leftTile =(Buffer) getItemAt(75,tree);
                    ActionHandler.setSelected2(true, background);
                }
            }
            // Item 222 is the same item fetched as background above. It is shown again here, with
            // a frame taken from the target.
            if (detectedExpectedMatch || killedByHP) {


                VmState iterTarget = ((VmState[]) ActionHandler.getTarget(player).camera.slots[2])[getTargetIndex(player)];
                GameObject marker = (GameObject) getItemAt(222,tree);
                ActionHandler.setSelected2(true, marker);
                setFrameIndex(getIconFrame(iterTarget),marker);

                curentLives = ActionHandler.getLevelLimit(iterTarget);
            }
            int charSlotIndex2 = getActiveIndex(player);
            VmState vm3 = ((VmState[]) player.slots[20])[charSlotIndex2];
            Buffer previewTile = null;
            Buffer baseTile;
            if (vm3.state == 0) {
                baseTile = (Buffer) getItemAt(99,tree);

                if (detectedExpectedMatch) {
                    previewTile = (Buffer) getItemAt(77,tree);
                    ActionHandler.setSelected2(true, rangeSprite);
                    setFrameData(
                            new Buffer(curentLives,0),
                            captionSprite);

                    ActionHandler.setSelected2(true, captionSprite);
                }
                // A collect sets vm.state to 1, int 5 to 0 and int 10 to 700, and re-shows the
                // tutorial sprite at frame 0.
                if (killedByHP) {
                    vm.state = 1;

                    setIntAt(5, 0,vm);
                    previewTile = (Buffer) getItemAt(79,tree);
                    setIntAt(10, 700,vm);
                    ActionHandler.setSelected2(true, tutorial);
                    setFrameIndex(0, tutorial);
                }
            } else {

                baseTile = (Buffer) getItemAt((17 + ((int[]) player.slots[26])[charSlotIndex2]), tree);

                if (detectedExpectedMatch) {
                    previewTile = (Buffer) getItemAt(76,tree);
                    ActionHandler.setSelected2(true, rangeSprite);
                    setFrameData(
                            new Buffer(curentLives,0),
                            captionSprite);

                    ActionHandler.setSelected2(true, captionSprite);
                }
                if (killedByHP) {
                    previewTile = (Buffer) getItemAt(78,tree);
                    vm.state = 1;

                    setIntAt(5, 0,vm);

                    setIntAt(10, 700,vm);
                    ActionHandler.setSelected2(true, tutorial);
                    setFrameIndex(0, tutorial);
                }
            }
            Buffer composed =new Buffer(baseTile,0);

            rightTile = composed;
            Buffer separator = (Buffer)getItemAt(98,tree);
            ActionHandler.intersect(separator,composed);

            ActionHandler.intersect(previewTile,composed);

            int targetIndex = getTargetIndex(player);
            // A target index of -1 means there is no target. In that case the separator, the
            // target's text and item 120 are not appended.
            if (targetIndex != -1) {
                ActionHandler.intersect(separator,composed);
                ActionHandler.intersect(ActionHandler.getTextField(((VmState[]) ActionHandler.getTarget(player).camera.slots[2])[targetIndex]),composed);
                ActionHandler.intersect((Buffer) getItemAt(120,tree),composed);
            }
        } else if (activeIndex == 40) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            ((GameObject) vm.slots[3]).paused = false;
            int charSlotIndex4 = getSelectedIndex(player);
            VmState otherPlayer = ((VmState[]) player.slots[20])[charSlotIndex4];
            byte h2 = getSlotIndex(player);
            // The short form (item 83 plus icon 86) is used only when the other player's state is
            // 0 and byte C is not 2. Every other case shows the full end screen.
            if ((otherPlayer.state == 0) && (getByteC(player) != 2)) {
                leftTile = (Buffer) getItemAt(83,tree);

                setFrameData(
                        (Buffer) getItemAt(86,tree),
                        iconSprite);
                ActionHandler.setSelected2(true,iconSprite);
                ActionHandler.setSpriteBits(4, false, (VmState) ActionHandler.getPlayerSprite().view.slots[11]);
                setIntAt(18, 1650,vm);
            } else {
                leftTile =(Buffer) getItemAt(84,tree);
                if (getByteC(player) == 2) {
                    VmState tempChild = ActionHandler.createSprite(-2146500583);
                    VmState childTree = (VmState) tempChild.slots[1];
                    Buffer tile2 = (Buffer) getItemAt( (3 + getSlotIndex(player)),childTree);
                    ActionHandler.resolveTurn(tempChild);
                    setFrameData(
                            tile2,
                            altIconSprite);
                    ActionHandler.setSelected2(true, altIconSprite);
                } else {
                    rightTile =(Buffer) getItemAt(85,tree);
                }

                // Index 40 reads these per-player values at the slot index. Index 41 always reads
                // entry 0.
                setFrameData(
                        new Buffer(((int[]) player.slots[34])[h2],0),
                        spEnd);

                setFrameData(
                        new Buffer(((int[]) player.slots[35])[h2],0),
                        hlEnd);

                setFrameData(
                        new Buffer(getTotalCount(player),0),
                        endSprite);

                ActionHandler.setSelected2(true, spStart);
                ActionHandler.setSelected2(true, spEnd);
                ActionHandler.setSelected2(true, hlStart);
                ActionHandler.setSelected2(true, hlEnd);
                ActionHandler.setSelected2(true, spFinal);
                ActionHandler.setSelected2(true, endSprite);
                ActionHandler.setSpriteBits(3, false, (VmState) ActionHandler.getPlayerSprite().view.slots[11]);
                // Every unit index from 0 to 99 is given position (-1, -1) with the flag false.
                for (int m2 = 0; m2 < 100; m2++) {
                    ActionHandler.placeUnit(m2, (short) -1, (short) -1, false, vm);
                }
            }
        } else if (activeIndex == 41) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            ((GameObject) vm.slots[3]).paused = false;
            leftTile = (Buffer) getItemAt( 88,tree);
            if (getByteC(player) == 2) {
                VmState tempChild = ActionHandler.createSprite(-2146500583);
                VmState childTree = ((VmState) tempChild.slots[1]);
                // Index 41 picks the temporary tree item by the selected index. Index 40 picks it
                // by the slot index.
                Buffer tile2 = (Buffer) getItemAt( (3 + getSelectedIndex(player)),childTree);
                ActionHandler.resolveTurn(tempChild);
                setFrameData(
                        tile2,
                        iconSprite);
                ActionHandler.setSelected2(true, iconSprite);
            } else {
                rightTile =(Buffer) getItemAt(89,tree);
            }

            setFrameData(
                    new Buffer(((int[]) player.slots[34])[0],0),
                    spEnd);

            setFrameData(
                    new Buffer(((int[]) player.slots[35])[0],0),
                    hlEnd);

            setFrameData(new Buffer(getTotalCount(player),0),
                    endSprite);

            ActionHandler.setSelected2(true, spStart);
            ActionHandler.setSelected2(true, spEnd);
            ActionHandler.setSelected2(true, hlStart);
            ActionHandler.setSelected2(true, hlEnd);
            ActionHandler.setSelected2(true, spFinal);
            ActionHandler.setSelected2(true, endSprite);
        } else if (activeIndex == 23) {
            vm.baseIndex = 2;

            getItemAt(11, vm2);
            Buffer levelBuffer =new Buffer(ActionHandler.getSlot16Value(player),0);
            Buffer levelBuffer2 = new Buffer(ActionHandler.getSlot20Value(player),0);


            setFrameData(
                    levelBuffer,
                    (GameObject) getItemAt((191),tree));
            setFrameData(
                    levelBuffer2,
                    (GameObject) getItemAt((192),tree));

            GameObject[] tList = ActionHandler.createSprites(3);

            GameObject[] tList2 = ActionHandler.createSprites(3);

            for (int i2 = 0; i2 < 3; i2++) {
                tList[i2] = (GameObject) getItemAt((141 + i2),tree);

                ActionHandler.setSelected2(false, tList[i2]);
                tList2[i2] = (GameObject) getItemAt((131 + i2),tree);

                ActionHandler.setSelected2(false, tList2[i2]);
            }
            GameObject[] tList3 = ActionHandler.createSprites(2);

            GameObject[] tList4 = ActionHandler.createSprites(2);

            for (int i2 = 0; i2 < 2; i2++) {
                tList3[i2] = (GameObject) getItemAt((144 + i2),tree);

                ActionHandler.setSelected2(false, tList3[i2]);
                tList4[i2] = (GameObject) getItemAt((134 + i2),tree);

                ActionHandler.setSelected2(false, tList4[i2]);
            }
            Buffer[] bList =newDataArray(3);
            bList[0] = (Buffer) getItemAt((126),tree);
            bList[1] = (Buffer) getItemAt((127),tree);
            bList[2] = (Buffer) getItemAt((128),tree);

            Buffer[] bList2 = newDataArray(2);
            bList2[0] = (Buffer) getItemAt((129),tree);
            bList2[1] = (Buffer) getItemAt((130),tree);

            GameObject[] sList = newGroups(3);
            sList[0] =(GameObject) getItemAt((186),tree);
            sList[1] =(GameObject) getItemAt((187), tree);
            sList[2] =(GameObject) getItemAt((188), tree);

            GameObject[] sList2 = newGroups(2);
            sList2[0] =(GameObject) getItemAt(189,tree);

            sList2[1] =(GameObject) getItemAt(190,tree);

            for (int i2 = 0; i2 < 3; i2++) {
                ActionHandler.setSelected2(false, sList[i2]);
            }
            for (int i2 = 0; i2 < 2; i2++) {
                ActionHandler.setSelected2(false, sList2[i2]);
            }
            // In modes two and three the saved entries are not revealed, and all of these items
            // stay hidden.
            if (!isModeTwoOrThree(player)) {
                for (int i2 = 0; i2 < 3; i2++) {
                    // An entry of -1 means the entry is empty. Other entries are 1-based frame
                    // numbers, so a value of 3 shows frame 2.
                    int val = ((int[]) player.slots[21])[i2];
                    if (val != -1) {
                        ActionHandler.formatInt(val,bList[i2]);

                        setFrameData(
                                bList[i2],
                                sList[i2]);

                        setFrameIndex((val - 1),tList[i2]);

                        ActionHandler.setSelected2(true, tList[i2]);
                    } else {
                        ActionHandler.setSelected2(false, sList[i2]);
                    }
                }
                for (int i2 = 0; i2 < 2; i2++) {
                    int wl = ((int[]) player.slots[25])[i2];
                    if (wl != -1) {
                        ActionHandler.formatInt(wl,bList2[i2]);

                        setFrameData(
                                bList2[i2],
                                sList2[i2]);

                        setFrameIndex((wl - 1),tList3[i2]);

                        ActionHandler.setSelected2(true, tList3[i2]);
                    } else {
                        ActionHandler.setSelected2(false, sList2[i2]);
                    }
                }
            }
            GameObject layerSprite = (GameObject) getItemAt((199), tree);
            // Layers 199 and 200 take character tiles 201 + charIndex for the player's own slot
            // and for its pair slot.
            Tile tempTile2 = (Tile) getItemAt((201 +
                    ((int[]) player.slots[26])[getSlotIndex(player)]),tree);

            ActionHandler.attachLayer(tempTile2,layerSprite);

            GameObject layerSprite2 = (GameObject) getItemAt((200), tree);
            tempTile2 = (Tile) getItemAt((201 +
                    ((int[]) player.slots[26])[getPairIndex(player)]),tree);

            ActionHandler.attachLayer(tempTile2,layerSprite2);

            // This undoes the applyRecursive(true) above, but only when the collector's state is
            // 0.
            if (collectorVm.state == 0)
                applyRecursive(false, ActionHandler.getTarget(player).camera);
        } else if (activeIndex == 24) {
            vm.baseIndex = 2;
            getItemAt(11, vm2);
            GameObject[] sList = newGroups(3);
            sList[0] =(GameObject) getItemAt((186),tree);
            sList[1] =(GameObject) getItemAt((187), tree);
            sList[2] =(GameObject) getItemAt((188), tree);


            GameObject[] sList2 = newGroups(2);
            sList2[0] =(GameObject) getItemAt(189,tree);

            sList2[1] =(GameObject) getItemAt(190,tree);


            for (int i2 = 0; i2 < 3; i2++) {
                ActionHandler.setSelected2(false, sList[i2]);
            }
            for (int i2 = 0; i2 < 2; i2++) {
                ActionHandler.setSelected2(false, sList2[i2]);
            }
            for (int i2 = 0; i2 < 3; i2++) {

                GameObject del = (GameObject) getItemAt((136 + i2),tree);
                del.visible = false;
                del.score = 0;
                ActionHandler.setSpriteFlags(0, 0, del);

                ActionHandler.addToList(del, ActionHandler.getPlayerSprite().sibling);
            }
            for (int i2 = 0; i2 < 2; i2++) {

                GameObject del = (GameObject) getItemAt((139 + i2),tree);
                del.visible = false;
                del.score = 0;
                ActionHandler.setSpriteFlags(0, 0, del);

                ActionHandler.addToList(del, ActionHandler.getPlayerSprite().sibling);
            }
            GameObject[] tList = ActionHandler.createSprites(3);

            GameObject[] tList2 = ActionHandler.createSprites(3);

            for (int i2 = 0; i2 < 3; i2++) {
                tList[i2] = (GameObject) getItemAt((141 + i2),tree);

                ActionHandler.setSelected2(false, tList[i2]);
                tList2[i2] = (GameObject) getItemAt((131 + i2),tree);

                setFrameIndex(0, tList2[i2]);
                ActionHandler.setSelected2(false, tList2[i2]);
            }
            GameObject[] tList3 = ActionHandler.createSprites(2);

            GameObject[] tList4 = ActionHandler.createSprites(2);

            for (int i2 = 0; i2 < 2; i2++) {
                tList3[i2] = (GameObject) getItemAt((144 + i2),tree);

                ActionHandler.setSelected2(false, tList3[i2]);
                tList4[i2] = (GameObject) getItemAt((134 + i2),tree);

                setFrameIndex(0, tList4[i2]);
                ActionHandler.setSelected2(false, tList4[i2]);
            }
            // Int 17 of vm is set to 1000 on every pass through index 24 and cleared to 0 only in
            // the maxLimit block below.
            setIntAt(17, 1000,vm);
            boolean shown = true;
            // A non-zero maxLimit means this pass fills in levels and layers, writes 0 to int 17,
            // and leaves the hidden frames hidden. maxLimit is cleared here, so the next pass
            // through index 24 skips this block, leaves int 17 at 1000 and shows the frames.
            if (vm.maxLimit !=0) {
                Buffer levelBuffer = new Buffer(ActionHandler.getSlot16Value(player),0);
                Buffer levelBuffer2 = new Buffer(ActionHandler.getSlot20Value(player),0);
                setFrameData(
                        levelBuffer,
                        (GameObject) getItemAt((191),tree));
                setFrameData(
                        levelBuffer2,
                        (GameObject) getItemAt((192),tree));
                GameObject layerSprite = (GameObject) getItemAt((199), tree);
                Tile tempTile2 = (Tile) getItemAt((201 +
                        ((int[]) player.slots[26])[getSlotIndex(player)]),tree);

                ActionHandler.attachLayer(tempTile2,layerSprite);

                GameObject layerSprite2 = (GameObject) getItemAt((200), tree);
                tempTile2 = (Tile) getItemAt((201 +
                        ((int[]) player.slots[26])[getPairIndex(player)]),tree);

                ActionHandler.attachLayer(tempTile2,layerSprite2);

                setIntAt(17, 0,vm);

                shown = false;

                vm.maxLimit = 0;
            }
            for (int i2 = 0; i2 < 3; i2++) {
                if (((int[]) player.slots[21])[i2] != -1) {
                    ActionHandler.setSelected2(shown, tList2[i2]);
                }
            }
            for (int i2 = 0; i2 < 2; i2++) {
                if (((int[]) player.slots[25])[i2] != -1) {
                    ActionHandler.setSelected2(shown, tList4[i2]);
                }
            }
            if (collectorVm.state == 0) {
                applyRecursive(false, ActionHandler.getTarget(player).camera);
            }
        } else if (activeIndex == 37) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(63,tree);
            rightTile = (Buffer) getItemAt(64,tree);

            ActionHandler.setSelected2(true, popupFrame);
            ActionHandler.setSelected2(true, titleLabel);
            ActionHandler.setSelected2(true, scoreLabel);


            int slot2 = ActionHandler.getSlot2Value(player);
            // Index 37 subtracts a fixed 1 and stores 1 in slot 24, instead of using
            // countActiveSlots.
            Buffer remaining =new Buffer((((int[]) player.slots[33])[slot2] - 1),0);
            setFrameData(
                    remaining,
                    scoreLabel);

            ActionHandler.setSlot24(1, player);
            setFrameData(
                    new Buffer(ActionHandler.getSlot24Value(player),0),
                    bestLabel);

            ActionHandler.setSelected2(true, bestLabel);
            ActionHandler.setSelected2(true, scoreValueSprite);
            ActionHandler.setSelected2(true, timeSprite);
        } else if (activeIndex == 15) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(47,tree);
            rightTile = (Buffer) getItemAt(48,tree);
        } else if (activeIndex == 16) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(47,tree);
            rightTile = (Buffer) getItemAt(49,tree);
        } else if (activeIndex == 17) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(47,tree);
            rightTile = (Buffer) getItemAt(50,tree);
        } else if (activeIndex == 18) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(47,tree);
            rightTile = (Buffer) getItemAt(51,tree);
        } else if (activeIndex == 53) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile =(Buffer) getItemAt(74,tree);
            rightTile = (Buffer) getItemAt(81,tree);
        } else if (activeIndex == 54) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile =(Buffer) getItemAt(73,tree);
            rightTile = (Buffer) getItemAt(82,tree);
        } else if (activeIndex == 22) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(44,tree);
            rightTile = (Buffer) getItemAt(56,tree);
        } else if (activeIndex == 14) {
            vm.baseIndex = 0;

            leftSprite =(GameObject) getItemAt(193,tree);

            leftTile = (Buffer) getItemAt(42,tree);
            rightTile = (Buffer) getItemAt(43,tree);
        }
        // Index 25 has already centred these labels inside its own branch and does it again here.
        // Index 37 is centred only here. Worked numbers: parent posY 200, widths 40 and 30, labelX
        // 60 give (200 - 70) / 2 - (60 - 40) = 45. The title moves to 45 and the score to 105.
        if ((activeIndex == 37) || (activeIndex == 25)) {
            short labelX = (titleLabel.posY);
            short labelWidth = (titleLabel.slots[0]);
            short valueWidth = (scoreLabel.slots[0]);
            int newCoord = ((int) (titleLabel.anchor.posY) - (int) (labelWidth + valueWidth)) / 2 - (((int) labelX - (int) labelWidth));
            short y = (titleLabel.health);
            moveTo((short) (newCoord), y,titleLabel);

            moveTo((short) (labelX + newCoord), y,scoreLabel);

        }
        // Each branch picks leftSprite (193, or 194 for index 13) and optionally leftTile. If a
        // sprite was picked but no tile, the sprite stays hidden.
        if (leftTile != null) {
            setFrameData(
                    leftTile,
                    leftSprite);

            ActionHandler.setSelected2(true, leftSprite);
        } else {
            if (leftSprite != null) {
                ActionHandler.setSelected2(false, leftSprite);
            }
        }
        if (rightTile != null) {
            // When rightBoard is ready, the tile goes into rightBoard and the method returns,
            // leaving the cursor in vm.slots[3] with whatever visibility it already had.
            if (rightBoard.ready) {
                layoutChildren(rightBoard,rightTile);
                return;
            }
            layoutChildren((GameObject) vm.slots[3],rightTile);
            ActionHandler.setSelected2(true, (GameObject) vm.slots[3]);
            return;
        }
        // At this point rightTile is always null, because every non-null path has returned above.
        // The cursor is hidden whenever a branch chose no right tile, such as index 13, 23 or 24.
        if (rightTile == null) {
            ActionHandler.setSelected2(false, (GameObject) vm.slots[3]);
        }
    }
}
