import javax.microedition.rms.RecordStore;

public final class Actions {

    // Classifies a character by its code into a set of flag bits
    public static int getCharClass(short c) {
        // c is signed, so codes above 0x7FFF arrive negative; v masks them back to 0..65535 for
        // the range tests, e.g. (short) 0xFF10 gives v = 65296.
        int v = c;
        v &= 0xFFFF;
        if (c == 0)
            return 14;
        if (c == 0x20 || c == 0x9)
            return 14;
        if (c == 0xa || c == 0xd || c == 0xd)
            return 30;
        if (c == 0xd)
            return 30;
        // The first bound that v does not exceed decides the class, so the order of these tests
        // matters. The results are flag sets, e.g. 2180 = 2048 | 128 | 4 and 30 = 14 | 16.
        if (v <= 47)
            return 2180;
        if (v <= 57)
            return 1156;
        if (v <= 64)
            return 2180;
        if (v <= 90)
            return 644;
        if (v <= 96)
            return 2180;
        if (v <= 122)
            return 644;
        if (v <= 191)
            return 2180;
        if (v <= 255)
            return 644;
        if (v <= 974)
            return 644;
        if (v <= 1273)
            return 644;
        if (v <= 3630)
            return 6;
        if (v <= 3652)
            return 6;
        if (v <= 3632)
            return 6;
        if (v <= 3635)
            return 6;
        if (v <= 3653)
            return 6;
        if (v <= 3641)
            return 4;
        if (v <= 3633)
            return 4;
        if (v <= 3639)
            return 4;
        if (v <= 3659)
            return 4;
        if (v <= 3655)
            return 4;
        if (v <= 3662)
            return 4;
        if (v <= 3642)
            return 4;
        if (v <= 3673)
            return 1030;
        if (v <= 3631)
            return 6;
        if (v <= 3647)
            return 6;
        if (v <= 3654)
            return 6;
        if (v <= 3663)
            return 6;
        if (v <= 3675)
            return 6;
        if (v <= 3644)
            return 14;
        if (v <= 7923)
            return 644;
        if (v <= 8191)
            return 644;
        if (v <= 8213)
            return 2180;
        if (v <= 10174)
            return 2180;
        if (v <= 12288)
            return 260;
        if (v <= 12290)
            return 324;
        if (v <= 12352)
            return 260;
        if (v <= 12436)
            return 326;
        if (v <= 12444)
            return 324;
        if (v <= 12540)
            return 326;
        if (v <= 64045)
            return 326;
        if (v <= 65281)
            return 2182;
        if (v <= 65282)
            return 2180;
        if (v <= 65286)
            return 2182;
        if (v <= 65287)
            return 2180;
        if (v <= 65288)
            return 2182;
        if (v <= 65289)
            return 2180;
        if (v <= 65291)
            return 2182;
        if (v <= 65292)
            return 2180;
        if (v <= 65293)
            return 2182;
        if (v <= 65294)
            return 2180;
        if (v <= 65295)
            return 2182;
        if (v <= 65305)
            return 1158;
        if (v <= 65312)
            return 2180;
        if (v <= 65338)
            return 646;
        if (v <= 65340)
            return 2182;
        if (v <= 65341)
            return 2180;
        if (v <= 65344)
            return 2182;
        if (v <= 65370)
            return 646;
        if (v <= 65374)
            return 2182;
        if (v <= 65386)
            return 324;
        if (v <= 65437)
            return 260;
        if (v <= 65439)
            return 324;
        if (v <= 65509)
            return 2182;
        if (v <= 65518)
            return 2180;
        return 2180;
    }

    // type 0 loads the stored values, any other type saves them if one has changed
    public static boolean handleRecordStore(int type, Node s) {
        if (type == 0) {
            Text name = (Text) s.slots[2];
            RecordStore recordStore = null;
            boolean result = true;
            try {
                // Opening with createIfNecessary false throws when the store does not exist. In
                // that case result is false, and nothing is reset or loaded.
                recordStore = RecordStore.openRecordStore(Engine.toJavaString(name),
                        false);
            } catch (Exception e) {
                result = false;
            }
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e) {
                result = false;
            }
            if (result) {
                Node saveStream = new Node((Text) s.slots[2],
                        (byte) 0, computeSize(s));
                // Values are reset before the header check, so a store with a different header
                // leaves them at their reset values.
                resetAll(s);
                if (hasContent(saveStream)
                        && readInt(saveStream) == 271302656) {
                    setIntAtZero(1,
                            readInt(saveStream), s);
                    for (int i = 0; i < Engine.getIntAt(0,
                            s); i++) {
                        load(saveStream,
                                ((Node[]) s.slots[1])[i]);
                    }
                }
                if (saveStream.flags != 63)
                    Engine.closeStream(saveStream);
                else
                    Engine.closePlayer(saveStream);
            }
        } else if (type != 0) {
            boolean valuesChanged = false;
            for (int i = 0; i < Engine.getIntAt(0, s); i++) {
                // Nothing is written unless at least one entry has a nonzero state.
                if (((Node[]) s.slots[1])[i].state != 0) {
                    valuesChanged = true;
                    break;
                }
            }
            if (valuesChanged) {
                Node saveData = new Node((Text) s.slots[2],
                        (byte) 1, computeSize(s));
                // The write order (header, counter, then one entry per item) must match the read
                // order in the load branch.
                writeInt(271302656, saveData);
                int newValue = Engine.getIntAt(1, s) + 1;
                setIntAtZero(1, newValue, s);
                writeInt(newValue, saveData);
                for (int i = 0; i < Engine.getIntAt(0,
                        s); i++) {
                    save(saveData,
                            ((Node[]) s.slots[1])[i]);
                }
                if (saveData.flags != 63)
                    Engine.closeStream(saveData);
                else
                    Engine.closePlayer(saveData);
            }
        }
        return true;
    }

    public static void applyAnimation(int factor, boolean nextClip, Node sensor) {
        // A sensor with state 0 is left untouched.
        if (sensor.state != 0) {
            Engine.resetHandler(sensor);
            Handler handler = (Handler) sensor.slots[0];
            Node camera = (Node) sensor.slots[1];
            Node targetCamera = null;
            int clip;
            // Factors 9, 10, negatives and anything above 16 map to clip -1.
            if (factor == 0)
                clip = 0;
            else if (factor == 1)
                clip = 1;
            else if (factor == 2)
                clip = 0;
            else if (factor == 3)
                clip = 7;
            else if (factor == 4)
                clip = 6;
            else if (factor == 5)
                clip = 1;
            else if (factor == 6)
                clip = 3;
            else if (factor == 7)
                clip = 4;
            else if (factor == 8)
                clip = 5;
            else if (factor == 11)
                clip = 8;
            else if (factor == 12)
                clip = 0;
            else if (factor == 13)
                clip = 2;
            else if (factor == 14)
                clip = 9;
            else if (factor == 15)
                clip = 10;
            else if (factor == 16)
                clip = 11;
            else
                clip = -1;
            // Factors 0 and 1 use slots[0], factor 2 uses slots[2], and 3 to 16 use slots[1]. Any
            // other factor leaves targetCamera null.
            if (factor >= 0 && factor < 2)
                targetCamera = (Node) ((Node) camera.slots[0]).slots[1];
            else if (factor >= 2 && factor < 3)
                targetCamera = (Node) ((Node) camera.slots[2]).slots[1];
            else if (factor >= 3 && factor < 17)
                targetCamera = (Node) ((Node) camera.slots[1]).slots[1];
            Engine.setTarget((Handler) getItemAt(clip, targetCamera), handler.node);
            setLooping(nextClip, ((Handler) sensor.slots[0]).node);
            playMediaClip(((Handler) sensor.slots[0]).node);
        }
    }

    public static void queueRiskEvent(short expiredCount,
                                      short remainingAmount, short nextDeadline, short eventType, risk risk) {
        // While an event is in progress or finished, only type 6 gets through.
        if ((risk.busy || risk.done)
                && expiredCount != 6)
            return;
        switch (expiredCount) {
            case 5:
                risk.busy = true;
                risk.flagged = isRootActive(getSharedBuffer());
                if (getSharedBuffer().step != 0) {
                    Node sharedBuffer = getSharedBuffer();
                    Engine.acquireLock();
                    for (int i = 0; i < 1; i++) {
                        stopPlayer(((Handler[]) sharedBuffer.slots[1])[i].node);
                    }
                    releaseLock();
                }
                else {
                    Engine.setSoundEnabled(true,
                            getSharedBuffer());
                }
                Engine.rewindPlayer(Engine.getCachedState());
                // Type 5 empties the queue, so the type 5 event itself becomes entry 0.
                synchronized (risk.queue) {
                    risk.count = 0;
                }
                break;
            case 6:
                if (getSharedBuffer().step != 0) {
                    Node sharedBuffer = getSharedBuffer();
                    Engine.acquireLock();
                    for (int i = 0; i < 1; i++) {
                        Node player = ((Handler[]) sharedBuffer.slots[1])[i].node;
                        Engine.acquireLock();
                        short maxLimit = player.maxLimit;
                        releaseLock();
                        if (maxLimit != 0) {
                            playMediaClip(((Handler[]) sharedBuffer.slots[1])[i].node);
                        }
                    }
                    releaseLock();
                }
                Engine.setSoundEnabled(false, getSharedBuffer());
                break;
        }
        // the four values are packed into one long and queued while there is room
        boolean cnt = true;
        synchronized (risk.queue) {
            switch (expiredCount) {
                case 1:
                    // Room depends on the type: type 1 is queued only below 5 entries, types 5 and
                    // 6 below 8, all others below 6.
                    if (risk.count >= 5)
                        cnt = false;
                    break;
                case 5:
                case 6:
                    if (risk.count >= 8)
                        cnt = false;
                    break;
                default:
                    if (risk.count >= 6)
                        cnt = false;
                    break;
            }
            // Each short is masked after widening so a negative field cannot sign-extend over the
            // fields above it; e.g. 5, 2, 3, -1 packs to 0x000500020003FFFF.
            if (cnt)
                risk.queue[risk.count++] = ((long) expiredCount) << 48
                        & 0xFFFF000000000000L | ((long) remainingAmount) << 32
                        & 0x0000FFFF00000000L | ((long) nextDeadline) << 16
                        & 0x00000000FFFF0000L | (eventType & 0x000000000000FFFF);
        }
    }

    public static void updateSpritePosition(int idx, Node sensor) {
        Node particleSystem = Engine.getPlayerSprite().view;
        Node camera = (Node) particleSystem.slots[6];
        Widget sprite = ((Widget) getItemAt(222,
                getLinkedChild(camera)));
        Animation animation = sprite.effect;
        Node b_camera = Engine.getTarget(camera).camera;
        int borderID = getSelectedIndex(camera);
        int frame = getFrameIndex(((Node[]) b_camera.slots[2])[borderID]);
        short[] pos = Engine.copyPair(Engine.getSpriteBounds(sprite));
        // values holds 8 shorts per frame. Indices 4 and 5 are the frame offset, and 2 and 3 are
        // the range for the random extra.
        short frameX = (short) (pos[0] + animation.values[frame * 8
                + 4]);
        short frameY = (short) (pos[1] + animation.values[frame * 8
                + 5]);
        short dx = Engine.randomBetween((short) 0,
                animation.values[frame * 8 + 2]);
        short dy = Engine.randomBetween((short) 0,
                animation.values[frame * 8 + 3]);
        ((short[][]) sensor.slots[9])[idx][0] = (short) (frameX + dx);
        ((short[][]) sensor.slots[9])[idx][1] = (short) (frameY + dy);
        // -1 marks an entry not yet set. It gets idx * 10 (30 for idx 3); later calls take
        // randomRange(0, 10).
        if (((int[]) sensor.slots[5])[idx] == -1)
            ((int[]) sensor.slots[5])[idx] = idx
                    * 10;
        else
            ((int[]) sensor.slots[5])[idx] = randomRange(
                    0, 10);
    }

    public static Node buildMenuEntry(int pos, Node self) {
        Node entry = null;
        Node menu = Engine.getPlayerSprite().view;
        Node menuDef = (Node) menu.slots[12];
        switch (pos) {
            case -18:
                entry = new Node(21,
                        491535, 13, 15,
                        0, 7, -93,
                        6);
                break;
            case -22:
            case -23:
                int tmpo = -24;
                if (pos == -23)
                    tmpo = -25;
                entry = new Node(23, 524304,
                        tmpo, -93, 20, 76);
                break;
            case -19:
                entry = new Node(22, 753687,
                        92);
                Node ndch = new Node(73);
                entry.slots[8] = ndch;
                break;
            // -17 builds the same entry as -19.
            case -17:
                entry = buildMenuEntry(-19, self);
                break;
            case -24:
                Engine.getSecondaryState();
                Text mgBuyUrl = new Text(Engine.concatString(
                        (Text) menuDef.slots[1], stringToChars("MG_BUYURI_")), 0);
                // An entry is created only when openUrl returns false; otherwise the result is
                // null. Any unlisted pos also returns null.
                if (!Engine.openUrl(mgBuyUrl, false,
                        Engine.getSecondaryState())) {
                    entry = Engine.createSprite(-8, self);
                }
                break;
            case -25:
                Engine.getSecondaryState();
                Text mgCatUrl = new Text(Engine.concatString(
                        (Text) menuDef.slots[1], stringToChars("MG_CATURI_")), 0);
                if (!Engine.openUrl(mgCatUrl, false,
                        Engine.getSecondaryState())) {
                    entry = Engine.createSprite(-8, self);
                }
                break;
        }
        return entry;
    }

    // Repeats a tile of dst over an area, clipped to the clip rectangle of src
    private static void blitClipped(Surface dst,
                                    short dstOffX, short dstOffY, short clipX, short clipY,
                                    short dstW, short dstH, short clipW, short clipH,
                                    short srcOffX, short srcOffY, short srcW, short srcH,
                                    Surface src) {
        short ix = src.translateX;
        short iy = src.translateY;
        short left = (short) (srcOffX + ix);
        short top = (short) (srcOffY + iy);
        int imageR = src.clipX + src.clipWidth;
        int windowR = left + srcW;
        int imageB = src.clipY + src.clipHeight;
        int windowB = top + srcH;
        // The source window is intersected with the clip rectangle of src. If nothing remains,
        // nothing is painted.
        if (src.clipX > left)
            left = src.clipX;
        if (src.clipY > top)
            top = src.clipY;
        if (imageR < windowR)
            windowR = imageR;
        if (imageB < windowB)
            windowB = imageB;
        short areaW = (short) (windowR - left);
        short areaH = (short) (windowB - top);
        if (areaW <= 0 || areaH <= 0)
            return;
        int cx = left - ix;
        int endX = cx + areaW;
        int cy = top - iy;
        int endY = cy + areaH;
        int stepY;
        for (int y = cy; y < endY; y += stepY) {
            // tileY is the position inside the current tile, and the step ends at the next tile
            // boundary. With a tile height of 16, srcOffY 0, y 5 and endY 40, spanY is 16 and
            // stepY is 11, so the next row starts at 16. dstOffX and dstOffY must not be zero, or
            // % throws ArithmeticException.
            int tileY = (y - srcOffY) % dstOffY;
            int spanY = endY - y + tileY;
            if (dstOffY < spanY)
                spanY = dstOffY;
            stepY = spanY - tileY;
            int padY = clipY - tileY;
            if (padY < 0)
                padY = 0;
            int skipY = tileY - clipY;
            if (skipY < 0)
                skipY = 0;
            int lenY = spanY - clipY;
            if (clipH < lenY)
                lenY = clipH;
            int rows = lenY - skipY;
            if (rows < 0)
                rows = 0;
            int stepX;
            for (int x = cx; x < endX; x += stepX) {
                int tileX = (x - srcOffX) % dstOffX;
                int spanX = endX - x + tileX;
                if (dstOffX < spanX)
                    spanX = dstOffX;
                stepX = spanX - tileX;
                int padX = clipX - tileX;
                if (padX < 0)
                    padX = 0;
                int skipX = tileX - clipX;
                if (skipX < 0)
                    skipX = 0;
                int lenX = spanX - clipX;
                if (clipW < lenX)
                    lenX = clipW;
                int cols = lenX - skipX;
                if (cols < 0)
                    cols = 0;
                src.tiling = true;
                Engine.paintRect(dst, (short) (x + padX), (short) (y + padY),
                        (short) (dstW + skipX), (short) (dstH + skipY),
                        (short) cols, (short) rows, false, false, src);
            }
        }
        src.tiling = false;
    }

    public static void computeOffset(short[] off, Widget sp, boolean flag,
                                     Widget parent) {
        Widget p = sp.parent;
        int offR = 0;
        int offB = 0;
        int offL = 0;
        int offT = 0;
        // Sums positions minus scroll up to parent. If parent is not an ancestor of sp, the offset
        // is 0,0.
        while (p != null && p != parent) {
            offL += (p.x - p.scrollX);
            offT += (p.y - p.scrollY);
            p = p.parent;
        }
        if (p == null) {
            off[0] = 0;
            off[1] = 0;
            return;
        }
        offL += sp.x;
        offT += sp.y;
        offL -= parent.scrollX;
        offT -= parent.scrollY;
        // offR and offB are how far sp overhangs the right and bottom edges of parent. With a
        // parent width of 100, no scroll, sp.x 90 and width 20, offL is 90 and offR is 10, so x
        // becomes 10.
        offR += offL + sp.width;
        offB += offT + sp.height;
        offR -= parent.width;
        offB -= parent.height;
        boolean shrinkL = sp.width > parent.width;
        boolean shrinkT = sp.height > parent.height;
        short x = 0;
        short y = 0;
        // If sp is larger than parent, flag picks the far edge (true) or the near edge (false).
        // Otherwise only an overhang on one side is reported, and a fitting child gives 0.
        if (shrinkL) {
            x = (short) (flag ? offR : offL);
        } else {
            if (offL < 0)
                x = (short) offL;
            if (offR > 0)
                x = (short) offR;
        }
        if (shrinkT) {
            y = (short) (flag ? offB : offT);
        } else {
            if (offT < 0)
                y = (short) offT;
            if (offB > 0)
                y = (short) offB;
        }
        off[0] = x;
        off[1] = y;
    }

    public static void updateLayout(Widget sp) {
        if (sp.type == 12) {
            if (sp.nextIndicator != null) {
                // Flag bit 2 forces both indicators on.
                boolean locked = (sp.flags & 2) != 0;
                if (!locked) {
                    int alig = sp.selected;
                    int min = -1;
                    int max = -1;
                    int maxi = sp.childCount - 1;
                    for (int i = 0; i < sp.childCount; i++) {
                        if (min == -1
                                && sp.children[i].visible)
                            min = i;
                        if (max == -1
                                && sp.children[maxi - i].visible)
                            max = maxi - i;
                        // (min | max) stays -1 while either is still -1, so the loop stops only
                        // once both a first and a last visible child are found.
                        if ((min | max) != -1)
                            break;
                    }
                    // With no visible child, min and max stay -1, so next is off and prev is on
                    // for any selected index of 0 or more.
                    setActive(alig < max, sp.nextIndicator);
                    setActive(alig > min, sp.prevIndicator);
                } else {
                    setActive(true, sp.nextIndicator);
                    setActive(true, sp.prevIndicator);
                }
            }
            return;
        }
        short[] offs = new short[2];
        if (sp.nextIndicator == null || sp.childCount <= 0)
            return;
        Widget clipParent = sp.viewport;
        Widget pointContainer = findActiveChild(sp);
        // The prev indicator depends on the vertical offset of findActiveChild, and the next
        // indicator on that of findFirstActiveChild with flag true. offs is reused, so the second
        // call overwrites the first.
        computeOffset(offs, pointContainer, false, clipParent);
        setActive(offs[1] < 0, sp.prevIndicator);
        clipParent = sp.viewport;
        pointContainer = findFirstActiveChild(sp);
        computeOffset(offs, pointContainer, true, clipParent);
        setActive(offs[1] > 0, sp.nextIndicator);
    }

    public static void layoutChildren(Widget p, Text style) {

        Widget controlsNode = getAncestor(0, p);
        Widget contentAreaNode = getAncestor(1,
                p);
        Widget indBefore = getAncestor(0, contentAreaNode);
        Widget indAfter = getAncestor(1, contentAreaNode);
        short x = p.width;
        short y = p.height;
        short h1 = y;
        short h2 = contentAreaNode.height;
        p.nextIndicator = indAfter;
        p.prevIndicator = indBefore;
        p.viewport = controlsNode;
        Widget ali = p.children[0];
        setParent(controlsNode, ali);
        setFrameData(style, ali);
        setOffset(x, y, ali);
        // num is used as a divisor below.
        int num = Engine.normalizeKey(ali.font);
        if (ali.scrollY > h1 / num) {

            // Rounds the height down to whole multiples of num. For h1 100, h2 30 and num 12, h1
            // becomes 60. num must not be zero.
            h1 = (short) (num * ((h1 - h2) / num));
            setPosition(contentAreaNode.x, (short) (y - h2),
                    contentAreaNode);
        }
        setOffset(x, h1, controlsNode);
        Engine.updateLayout(p);
    }

    public static void restoreState(Node s) {
        Node particleSystem = (Node) Engine.getPlayerSprite().view.slots[6];
        byte state = Engine.getByteSlot4(particleSystem);
        // Slots 12 and 13 are cleared and the particle system slots are set to -1 whether or not
        // they held a node.
        if ((Node) s.slots[12] != null) {
            Engine.setMarkFlag(false, true, (Node) s.slots[12]);
            // State 36 takes a different path than any other state.
            if (state == 36) {
                Engine.setStateFlag(false, (Node) s.slots[12]);
                Engine.arrangeSlots(Engine.getIntAt(1, (Node) s.slots[12]),
                        false, false, s);
            } else {
                Engine.refreshItems(false,
                        (Node) s.slots[12]);
                Engine.arrangeSlots(Engine.getIntAt(1, (Node) s.slots[12]),
                        true, false, s);
            }
        }
        s.slots[12] = null;
        Engine.setSlot2(-1, particleSystem);
        if ((Node) s.slots[13] != null) {
            Engine.setMarkFlag(false, true, (Node) s.slots[13]);
        }
        s.slots[13] = null;
        Engine.setSlot8(-1, particleSystem);
    }

    public static short detectLanguage(Text profile) {

        if (lengthOfZeroTerminated(profile.shortData) < 2)
            return 1;

        // profile is changed in place: it is lowercased, trimmed and possibly cut to two
        // characters below.
        Engine.toLowerCase(profile);

        // removes the first space, underscore and hyphen
        byte[] del = new byte[3];
        del[0] = 32;
        del[1] = 95;
        del[2] = 45;

        // Only the first space, underscore and hyphen are removed, so "pt_BR" becomes "ptbr" and
        // "cs_CZ" becomes "cscz".
        for (int i = 0; i < del.length; i++) {
            short rem = del[i];
            int len = lengthOfZeroTerminated(profile.shortData);
            int pos = -1;
            for (int j = 0; j < len; j++) {
                if (profile.shortData[j] == rem) {
                    pos = j;
                    break;
                }
            }
            if (pos != -1)
                Engine.shiftString(pos, 1, profile);
        }
        if (Engine.sameString(stringToChars("menu"), profile))
            return 2;

        // The full forms are matched before truncation. 4125 is 29 | 4096 and 8221 is 29 | 8192,
        // sharing the low bits with plain "pt".
        if (Engine.sameString(stringToChars("ptbr"), profile))
            return 4125;
        if (Engine.sameString(stringToChars("ptpt"), profile))
            return 8221;

        // Keeps the first two characters, e.g. "cscz" becomes "cs", giving 7.
        copyInto(subRange(0, 2, profile), profile);

        if (Engine.sameString(stringToChars("cs"), profile))
            return 7;
        if (Engine.sameString(stringToChars("pl"), profile))
            return 28;
        if (Engine.sameString(stringToChars("pt"), profile))
            return 29;
        if (Engine.sameString(stringToChars("ru"), profile))
            return 31;
        if (Engine.sameString(stringToChars("tr"), profile))
            return 38;
        return 1;
    }
}
