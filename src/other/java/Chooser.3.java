/**
 * Rebuilds a panel for the event currently held in slot 6 of BrowserCore's instance data, using
 * the ModelData passed in as the panel whose layout mode and default caption it updates.
 * layoutScene first looks up every optional widget from the model returned by getParentNext and
 * hides it. It then branches on the event type byte to choose a button caption, a text packet and
 * an image packet, and switches on the widgets that type needs. A final step puts the caption on
 * the button and the image on either the subtitle or the default caption kept in slot 3 of the
 * passed model. The static fields are shared class-wide; layoutScene keeps its working state in
 * locals and in the models it is handed.
 */
public final class Chooser {
    public static int counter2;
    public static byte[] cacheBytes;
    public static short[] shortTable;
    public static byte[] buffer;
    public static byte[] scratch;
    public static boolean enabled = true;
    public static SceneView screen;
    public static FrameRenderer renderer;
    public static risk appHost;
    public static Unit focus;
    public static ModelData root;
    public static Object lock;

    // Shows, hides and fills the panel widgets for the current event type.
    public static void layoutScene(ModelData index) {
        // Every later lookup comes from this model, so slot 6 must already hold a ModelData when
        // the method runs, or the cast throws ClassCastException.
        ModelData content = (ModelData) BrowserCore.getInstance().data.values[6];
        // The type byte picks exactly one branch of the chain below. A type with no branch leaves
        // button, text and image all null, so only the common hiding steps and the closing hide of
        // the default caption take effect.
        byte type = BrowserCore.getEventType(content);
        // current is read only by types 23 and 24, for their status check. node supplies item 11
        // for those same types. Every other widget and packet comes from sibling.
        ModelData current = getSlotC(content);
        ModelData node = getParent(content);
        ModelData sibling = getParentNext(content);
        // These three locals are what each branch produces. A null means the branch did not set
        // it, and the closing block tests for exactly that.
        Packet formattedText = null;
        Unit button = null;
        Packet image = null;
        // Slot 3 of the passed model holds the default caption, item 159. Later branches and the
        // closing block reach it through index.values[3] instead of through a local, so the slot
        // must keep this widget for the rest of the call.
        index.values[3] = null;
        Unit defaultCaption = (Unit) getItem(159, sibling);
        index.values[3] = defaultCaption;
        ((Unit) index.values[3]).active = false;
        // The subtitle's visible flag is read at the very end to decide where the image goes. Type
        // 25 is the only branch that calls setActive2(true, subtitle).
        Unit subtitle = (Unit) getItem(160, sibling);
        setActive2(false, subtitle);
        subtitle.active = false;
        // Runs before any per-type branch, with both caption widgets already hidden.
        playEffect(index);
        // Items 140, 141, 139, 142 and 143 start hidden on every call. Types 25 and 37 show them.
        // Type 26 writes text into remainingTime and message but leaves them hidden.
        Unit totalTime = (Unit) getItem(140, sibling);
        setActive2(false, totalTime);
        Unit remainingTime = (Unit) getItem(141, sibling);
        setActive2(false, remainingTime);
        Unit message = (Unit) getItem(139, sibling);
        setActive2(false, message);
        Unit iterator = (Unit) getItem(142, sibling);
        setActive2(false, iterator);
        Unit startRating = (Unit) getItem(143, sibling);
        setActive2(false, startRating);
        // Holds the four star widgets, items 129 to 132 (129 + k for k = 0..3). Type 38 shows one
        // of them by a one-based index.
        Unit[] stars = createNodes(4);
        for (int k = 0; k < 4; k++) {
            stars[k] = (Unit) getItem(129 + k, sibling);
            setActive2(false, stars[k]);
        }
        // Items 144 to 147 are shown only by type 10.
        Unit limit = (Unit) getItem(144, sibling);
        setActive2(false, limit);
        Unit cumulative = (Unit) getItem(145, sibling);
        // Keeps the current width size[0] and replaces the height with element 1 of what
        // BrowserCore.measure returns for the widget's x and font. This sizing is done before the
        // widget is hidden, on every call. The penalty, reward and final labels below are sized
        // the same way.
        BrowserCore.setSize(cumulative.size[0], BrowserCore.measure(cumulative.x, cumulative.font)[1], cumulative);
        setActive2(false, cumulative);
        Unit current2 = (Unit) getItem(146, sibling);
        setActive2(false, current2);
        Unit delta = (Unit) getItem(147, sibling);
        setActive2(false, delta);
        // The side byte indexes content.values[26], and that value chooses the difficulty text
        // item. For example, a stored value of 2 selects item 16. All three packets are fetched on
        // every call, but only type 46 uses them.
        byte state = BrowserCore.getSide(content);
        int difficultyIndex = ((int[]) content.values[26])[state];
        Packet difficultyLabel = (Packet) getItem(93, sibling);
        Packet subtitleLabel = (Packet) getItem(94, sibling);
        Packet difficultyText = (Packet) getItem(14 + difficultyIndex, sibling);
        // Bonus widgets are items 178/179; penalty, reward and final are label/value pairs
        // 182/185, 183/186 and 184/187. Only types 30, 40 and 41 switch any of them back on.
        Unit bonusLabel = (Unit) getItem(178, sibling);
        setActive2(false, bonusLabel);
        Unit bonusValue = (Unit) getItem(179, sibling);
        setActive2(false, bonusValue);
        Unit penaltyLabel = (Unit) getItem(182, sibling);
        BrowserCore.setSize(penaltyLabel.size[0], BrowserCore.measure(penaltyLabel.x, penaltyLabel.font)[1], penaltyLabel);
        setActive2(false, penaltyLabel);
        Unit penaltyValue = (Unit) getItem(185, sibling);
        setActive2(false, penaltyValue);
        Unit rewardLabel = (Unit) getItem(183, sibling);
        BrowserCore.setSize(rewardLabel.size[0], BrowserCore.measure(rewardLabel.x, rewardLabel.font)[1], rewardLabel);
        setActive2(false, rewardLabel);
        Unit rewardValue = (Unit) getItem(186, sibling);
        setActive2(false, rewardValue);
        Unit finalLabel = (Unit) getItem(184, sibling);
        BrowserCore.setSize(finalLabel.size[0], BrowserCore.measure(finalLabel.x, finalLabel.font)[1], finalLabel);
        setActive2(false, finalLabel);
        Unit finalValue = (Unit) getItem(187, sibling);
        setActive2(false, finalValue);
        // Item 157 is shown on every call, even when no branch matches or type 25 returns early.
        setActive2(true, (Unit) getItem(157, sibling));
        // The target is enabled unconditionally here. Types 23 and 24 disable it again when
        // current.status is 0, so this line must stay before the branch chain.
        BrowserCore.setEnabled(true, getUnit(content).target);
        // Most branches set layout mode 0 and take item 168 as the button. Type 13 uses mode 1 and
        // item 169. Types 23 and 24 use mode 2 and set no button, so the closing button step does
        // nothing for them.
        if (type == 2) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            // The helper model is fetched by a fixed key, the packet is read from its slot 1, and
            // only then is updateChildren called on it. Types 46, 30, 40 and 41 repeat the same
            // fetch, read, update order.
            ModelData helper = fetchValue(-2146369510);
            ModelData config = (ModelData) helper.values[1];
            formattedText = (Packet) getItem(8, config);
            updateChildren(helper);
            image = (Packet) getItem(20, sibling);
        } else if (type == 46) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            ModelData helper2 = fetchValue(-2146369510);
            ModelData config2 = (ModelData) helper2.values[1];
            formattedText = (Packet) getItem(22, config2);
            updateChildren(helper2);
            // Builds the image from scratch. It passes the difficulty label, the difficulty text
            // chosen from the side, and the subtitle label into combined, in that order.
            Packet combined = new Packet(3);
            image = combined;
            copyInto(difficultyLabel, combined);
            copyInto(difficultyText, combined);
            copyInto(subtitleLabel, combined);
        } else if (type == 3) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(22, sibling);
            // Type 3 uses image 24 when the content mode is 2, and image 23 for any other mode.
            if (BrowserCore.getMode(content) == 2) {
                image = (Packet) getItem(24, sibling);
            } else {
                image = (Packet) getItem(23, sibling);
            }
        } else if (type == 5) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(25, sibling);
            image = (Packet) getItem(26, sibling);
        } else if (type == 7) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(25, sibling);
            // new Packet(value, 3) is the form used throughout to wrap an int for display. Here
            // the amount is wrapped that way and added to list after item 28, followed by items 95
            // and 27.
            Packet list = new Packet((Packet) getItem(28, sibling), 3);
            image = list;
            copyInto(new Packet(BrowserCore.getAmount(content), 3), list);
            copyInto((Packet) getItem(95, sibling), list);
            copyInto((Packet) getItem(27, sibling), list);
        } else if (type == 8) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(29, sibling);
            image = (Packet) getItem(31, sibling);
        } else if (type == 9) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(29, sibling);
            image = (Packet) getItem(30, sibling);
        } else if (type == 11) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(36, sibling);
            image = (Packet) getItem(37, sibling);
        } else if (type == 13) {
            // Type 13 sets no image, so the default caption ends up hidden. The loop counts the
            // values 1 to 4 in content into widgets 133 to 136; for example, j = 2 writes the
            // count of 3 into item 135.
            index.layoutMode = 1;
            button = (Unit) getItem(169, sibling);
            formattedText = (Packet) getItem(64, sibling);
            for (int j = 0; j < 4; j++) {
                Packet aux = new Packet(countOccurrences((short) (j + 1), content), 3);
                Unit numberLabel = (Unit) getItem(133 + j, sibling);
                BrowserCore.setText(aux, numberLabel);
                setActive2(true, numberLabel);
            }
        } else if (type == 10) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(32, sibling);
            image = (Packet) getItem(33, sibling);
            ((Unit) index.values[3]).active = false;
            setActive2(true, limit);
            setActive2(true, cumulative);
            // Stats 7 and 16 of content are wrapped as text for widgets 146 and 147, which are
            // then shown next to the resized 144 and 145.
            Packet strCoins = new Packet(BrowserCore.getStat(7, content), 3);
            Packet strGems = new Packet(BrowserCore.getStat(16, content), 3);
            BrowserCore.setText(strCoins, current2);
            BrowserCore.setText(strGems, delta);
            setActive2(true, current2);
            setActive2(true, delta);
        } else if (type == 19) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(41, sibling);
            image = (Packet) getItem(42, sibling);
        } else if (type == 20) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(41, sibling);
            image = (Packet) getItem(43, sibling);
        } else if (type == 47) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(36, sibling);
            image = (Packet) getItem(38, sibling);
        } else if (type == 26) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(54, sibling);
            image = (Packet) getItem(49, sibling);
            // The remaining value is the content.values[32] entry at readFieldTwo's index minus
            // the spent amount; for example, an entry of 10 with 4 spent shows 6. Int field 23 is
            // written before message is filled from readField23, so that read comes after the
            // update.
            int config3 = readFieldTwo(content);
            BrowserCore.setText(new Packet(((int[]) content.values[32])[config3] - BrowserCore.getSpent(content), 3), remainingTime);
            setInt(23, BrowserCore.getSpent(content), content);
            BrowserCore.setText(new Packet(readField23(content), 3), message);
        } else if (type == 27) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(54, sibling);
            image = (Packet) getItem(50, sibling);
        } else if (type == 28) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(54, sibling);
            image = (Packet) getItem(51, sibling);
        } else if (type == 29) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(54, sibling);
            image = (Packet) getItem(52, sibling);
        } else if (type == 25) {
            // Returns before layoutMode, the button or the image are touched. Everything hidden by
            // the common setup stays hidden, while item 157 and the target remain shown and
            // enabled.
            if (BrowserCore.getStat(0, index) != 0) {
                return;
            }
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(54, sibling);
            setActive2(true, subtitle);
            setActive2(false, (Unit) index.values[3]);
            image = (Packet) getItem(55, sibling);
            int config4 = readFieldTwo(content);
            BrowserCore.setText(new Packet(((int[]) content.values[32])[config4] - BrowserCore.getSpent(content), 3), remainingTime);
            // These lines centre the two time widgets as one row, using totalTime.parent.x as the
            // span. For example, with a span of 200, widths of 60 and 40, and tmpX at 80: the row
            // is 100 wide, centeredX is 50, and deltaX is 50 - 20 = 30. totalTime is placed at 30
            // and remainingTime at 110, both on the original y.
            int tmpX = totalTime.x;
            int tmpW = totalTime.size[0] + remainingTime.size[0];
            int centeredX = (totalTime.parent.x - tmpW) / 2;
            int deltaX = centeredX - (tmpX - totalTime.size[0]);
            short rowY = totalTime.y;
            BrowserCore.setPosition((short) deltaX, rowY, totalTime);
            BrowserCore.setPosition((short) (tmpX + deltaX), rowY, remainingTime);
            setActive2(true, totalTime);
            setActive2(true, remainingTime);
            // Same write-then-read order on field 23 as type 26, here also making message,
            // iterator and startRating visible.
            setInt(23, BrowserCore.getSpent(content), content);
            BrowserCore.setText(new Packet(readField23(content), 3), message);
            setActive2(true, message);
            setActive2(true, iterator);
            setActive2(true, startRating);
        } else if (type == 33) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(56, sibling);
            image = (Packet) getItem(57, sibling);
        } else if (type == 34) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(56, sibling);
            image = (Packet) getItem(58, sibling);
        } else if (type == 35) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(56, sibling);
            image = (Packet) getItem(59, sibling);
        } else if (type == 48) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(56, sibling);
            image = (Packet) getItem(62, sibling);
        } else if (type == 49) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(56, sibling);
            image = (Packet) getItem(63, sibling);
        } else if (type == 38) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(64, sibling);
            image = (Packet) getItem(65, sibling);
            // The star value is one-based: 1 shows item 129 and 4 shows item 132. A stored value
            // outside 1 to 4 makes stars[star - 1] throw ArrayIndexOutOfBoundsException.
            int star = readShort(7, content);
            setActive2(true, stars[star - 1]);
        } else if (type == 39) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(64, sibling);
            image = (Packet) getItem(66, sibling);
        } else if (type == 50) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(64, sibling);
            image = (Packet) getItem(67, sibling);
        } else if (type == 51) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(64, sibling);
            image = (Packet) getItem(68, sibling);
        } else if (type == 52) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(64, sibling);
            image = (Packet) getItem(69, sibling);
        } else if (type == 30) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(70, sibling);
            // If content.values[27] at the store index is non-negative, the bonus text is sibling
            // item 8 plus the matching values[26] entry. Otherwise it is helper item 3 plus the
            // opposite side: side 0 gives item 4, and any other side gives item 3. Type 30 sets no
            // image, so the default caption is hidden at the end.
            int storeIndex = readField20(content);
            Packet storeImage;
            if (((int[]) content.values[27])[storeIndex] >= 0) {
                int imageIndex = ((int[]) content.values[26])[storeIndex];
                storeImage = (Packet) getItem(8 + imageIndex, sibling);
            } else {
                int playerSide = BrowserCore.getSide(content) == 0 ? 1 : 0;
                ModelData helper3 = fetchValue(-2146369510);
                ModelData config5 = (ModelData) helper3.values[1];
                storeImage = (Packet) getItem(3 + playerSide, config5);
                updateChildren(helper3);
            }
            BrowserCore.setText(storeImage, bonusLabel);
            setActive2(true, bonusLabel);
            BrowserCore.setOption(4, false, (ModelData) BrowserCore.getInstance().data.values[11]);
        } else if (type == 40) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            ((Unit) index.values[3]).active = false;
            // The store index picks a model from content.values[20], and the side indexes the
            // arrays in content.values[33] and [34]. A non-zero status on that model, or mode 2,
            // leads to the summary view, which ends with option 3 of data slot 11. The other path
            // shows item 83 in the bonus label and uses option 4 instead.
            int storeIndex2 = readField20(content);
            ModelData helper4 = ((ModelData[]) content.values[20])[storeIndex2];
            byte count = BrowserCore.getSide(content);
            if (helper4.status != 0 || BrowserCore.getMode(content) == 2) {
                formattedText = (Packet) getItem(81, sibling);
                // In mode 2, the summary puts helper item 3 plus side into bonusValue and sets no
                // image. In other modes it uses image 82 instead.
                if (BrowserCore.getMode(content) == 2) {
                    ModelData helper5 = fetchValue(-2146369510);
                    ModelData config6 = (ModelData) helper5.values[1];
                    Packet panelImage = (Packet) getItem(3 + BrowserCore.getSide(content), config6);
                    updateChildren(helper5);
                    BrowserCore.setText(panelImage, bonusValue);
                    setActive2(true, bonusValue);
                } else {
                    image = (Packet) getItem(82, sibling);
                }
                Packet penaltyData = new Packet(((int[]) content.values[33])[count], 3);
                BrowserCore.setText(penaltyData, penaltyValue);
                BrowserCore.setText(new Packet(((int[]) content.values[34])[count], 3), rewardValue);
                Packet finalData = new Packet(BrowserCore.getTotal(content), 3);
                BrowserCore.setText(finalData, finalValue);
                setActive2(true, penaltyLabel);
                setActive2(true, penaltyValue);
                setActive2(true, rewardLabel);
                setActive2(true, rewardValue);
                setActive2(true, finalLabel);
                setActive2(true, finalValue);
                BrowserCore.setOption(3, false, (ModelData) BrowserCore.getInstance().data.values[11]);
            } else {
                formattedText = (Packet) getItem(80, sibling);
                Packet modeImage = (Packet) getItem(83, sibling);
                BrowserCore.setText(modeImage, bonusLabel);
                setActive2(true, bonusLabel);
                BrowserCore.setOption(4, false, (ModelData) BrowserCore.getInstance().data.values[11]);
            }
        } else if (type == 41) {
            // Type 41 always takes the summary view. Unlike type 40, it reads index 0 of the
            // values[33] and [34] arrays, and in mode 2 it picks helper item 3 plus readField20
            // rather than plus the side.
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            ((Unit) index.values[3]).active = false;
            formattedText = (Packet) getItem(85, sibling);
            if (BrowserCore.getMode(content) == 2) {
                ModelData helper6 = fetchValue(-2146369510);
                ModelData config7 = (ModelData) helper6.values[1];
                Packet imageP = (Packet) getItem(3 + readField20(content), config7);
                updateChildren(helper6);
                BrowserCore.setText(imageP, bonusLabel);
                setActive2(true, bonusLabel);
            } else {
                image = (Packet) getItem(86, sibling);
            }
            Packet reward = new Packet(((int[]) content.values[33])[0], 3);
            BrowserCore.setText(reward, penaltyValue);
            BrowserCore.setText(new Packet(((int[]) content.values[34])[0], 3), rewardValue);
            Packet finalRun = new Packet(BrowserCore.getTotal(content), 3);
            BrowserCore.setText(finalRun, finalValue);
            setActive2(true, penaltyLabel);
            setActive2(true, penaltyValue);
            setActive2(true, rewardLabel);
            setActive2(true, rewardValue);
            setActive2(true, finalLabel);
            setActive2(true, finalValue);
        } else if (type == 23) {
            // Mode 2 with no button and no image, so the closing block hides the default caption.
            // Item 11 is looked up from node rather than sibling, and chain positions 0 and 1
            // receive the title and the resolved buffer.
            index.layoutMode = 2;
            Unit battleUi = (Unit) getItem(11, node);
            Unit leftPanel = getNodeChain(0, battleUi);
            Unit rightPanel = getNodeChain(1, battleUi);
            BrowserCore.setText(BrowserCore.getTitle(content), leftPanel);
            BrowserCore.setText(resolveBuffer(content), rightPanel);
            Packet enemyName = new Packet(readField18(content), 3);
            Packet mapName = new Packet(readField19(content), 3);
            BrowserCore.setText(enemyName, (Unit) getItem(166, sibling));
            BrowserCore.setText(mapName, (Unit) getItem(167, sibling));
            Packet[] strs = createBuffers(3);
            strs[0] = (Packet) getItem(123, sibling);
            strs[1] = (Packet) getItem(124, sibling);
            strs[2] = (Packet) getItem(125, sibling);
            Packet[] ints = createBuffers(2);
            ints[0] = (Packet) getItem(126, sibling);
            ints[1] = (Packet) getItem(127, sibling);
            Unit[] counters = createNodes(3);
            counters[0] = (Unit) getItem(161, sibling);
            counters[1] = (Unit) getItem(162, sibling);
            counters[2] = (Unit) getItem(163, sibling);
            Unit[] turnCounters = createNodes(2);
            turnCounters[0] = (Unit) getItem(164, sibling);
            turnCounters[1] = (Unit) getItem(165, sibling);
            // All five counters are hidden first, because the common setup never touched them.
            // They stay hidden whenever hasC(content) is true.
            for (int j = 0; j < 3; j++) {
                setActive2(false, counters[j]);
            }
            for (int i = 0; i < 2; i++) {
                setActive2(false, turnCounters[i]);
            }
            // Each id in content.values[21] (three entries) and content.values[25] (two entries)
            // either hides its counter, when it is -1, or is passed through setNumber into the
            // matching packet, items 123 to 127, which is then shown. For example, {5, -1, 7}
            // shows items 161 and 163 and hides 162.
            if (!hasC(content)) {
                for (int i = 0; i < 3; i++) {
                    int id = ((int[]) content.values[21])[i];
                    if (id == -1) {
                        setActive2(false, counters[i]);
                    } else {
                        BrowserCore.setNumber(id, strs[i]);
                        BrowserCore.setText(strs[i], counters[i]);
                        setActive2(true, counters[i]);
                    }
                }
                for (int i = 0; i < 2; i++) {
                    int idInt = ((int[]) content.values[25])[i];
                    if (idInt == -1) {
                        setActive2(false, turnCounters[i]);
                    } else {
                        BrowserCore.setNumber(idInt, ints[i]);
                        BrowserCore.setText(ints[i], turnCounters[i]);
                        setActive2(true, turnCounters[i]);
                    }
                }
            }
            // Undoes the unconditional enable made before the branch chain when the model from
            // getSlotC has status 0.
            if (current.status == 0) {
                BrowserCore.setEnabled(false, getUnit(content).target);
            }
        } else if (type == 24) {
            index.layoutMode = 2;
            Unit statusUi = (Unit) getItem(11, node);
            Unit leftPanel2 = getNodeChain(0, statusUi);
            Unit rightPanel2 = getNodeChain(1, statusUi);
            BrowserCore.setText(BrowserCore.getTitle(content), leftPanel2);
            BrowserCore.setText(resolveBuffer(content), rightPanel2);
            Unit[] counters2 = createNodes(3);
            counters2[0] = (Unit) getItem(161, sibling);
            counters2[1] = (Unit) getItem(162, sibling);
            counters2[2] = (Unit) getItem(163, sibling);
            Unit[] turnCounters2 = createNodes(2);
            turnCounters2[0] = (Unit) getItem(164, sibling);
            turnCounters2[1] = (Unit) getItem(165, sibling);
            for (int m = 0; m < 3; m++) {
                setActive2(false, counters2[m]);
            }
            for (int i = 0; i < 2; i++) {
                setActive2(false, turnCounters2[i]);
            }
            // Type 24 hides the same counters as type 23 but fills none of them, and zeroes int
            // field 11 of the passed model instead.
            setInt(11, 0, index);
            if (current.status == 0) {
                BrowserCore.setEnabled(false, getUnit(content).target);
            }
        } else if (type == 37) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(60, sibling);
            image = (Packet) getItem(61, sibling);
            setActive2(true, totalTime);
            setActive2(true, remainingTime);
            // Here the remaining value is the values[32] entry minus 1, not minus the spent
            // amount. For example, 10 shows 9, and field 23 is set to 1 before message reads it.
            int deduction = readFieldTwo(content);
            int newLimit = ((int[]) content.values[32])[deduction] - 1;
            BrowserCore.setText(new Packet(newLimit, 3), remainingTime);
            setInt(23, 1, content);
            BrowserCore.setText(new Packet(readField23(content), 3), message);
            setActive2(true, message);
            setActive2(true, iterator);
            setActive2(true, startRating);
        } else if (type == 15) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(44, sibling);
            image = (Packet) getItem(45, sibling);
        } else if (type == 16) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(44, sibling);
            image = (Packet) getItem(46, sibling);
        } else if (type == 17) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(44, sibling);
            image = (Packet) getItem(47, sibling);
        } else if (type == 18) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(44, sibling);
            image = (Packet) getItem(48, sibling);
        } else if (type == 53) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(71, sibling);
            image = (Packet) getItem(78, sibling);
        } else if (type == 54) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(70, sibling);
            image = (Packet) getItem(79, sibling);
        } else if (type == 22) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(41, sibling);
            image = (Packet) getItem(53, sibling);
        } else if (type == 14) {
            index.layoutMode = 0;
            button = (Unit) getItem(168, sibling);
            formattedText = (Packet) getItem(39, sibling);
            image = (Packet) getItem(40, sibling);
        }
        // A chosen text always goes onto the chosen button and shows it. A button with no text is
        // hidden. When both are null, as in types 23 and 24, the button widgets keep whatever
        // state they had.
        if (formattedText != null) {
            BrowserCore.setText(formattedText, button);
            setActive2(true, button);
        } else if (button != null) {
            setActive2(false, button);
        }
        // The image goes to the subtitle when its visible flag is set. Otherwise it goes to the
        // default caption in slot 3, which is then shown, so that caption ends up visible whenever
        // a branch chose an image.
        if (image != null) {
            if (subtitle.visible) {
                BrowserCore.applyText(subtitle, image);
            } else {
                BrowserCore.applyText((Unit) index.values[3], image);
                setActive2(true, (Unit) index.values[3]);
            }
        } else if (image == null) {
            setActive2(false, (Unit) index.values[3]);
        }
    }
}
