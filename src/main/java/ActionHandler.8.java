import java.io.IOException;
import java.io.InputStream;
import javax.microedition.midlet.MIDlet;

public final class ActionHandler {
    public static VmState activeUnit;

    public static byte[] scratchBytes;
    public static short[] shortBuffer;
    public static int counter;
    public static int[] intBuffer;
    public static Object lock;
    public static byte[] scratchBytes2;
    public static GameObject cursor;
    public static short frameCounter;
    public static risk app;
    public static risk midlet;
    public static boolean ready;
    public static byte[] buffer;
    public static boolean enabled = true;
    public static int[] intTable;

    public static boolean checkSets(boolean isEnemy, VmState state)
    {
        boolean hasSet,enemy;
        int count1;
        int count3;
        int wildCount;
        int count2;
        int owned;

        byte index = (byte) getSlot20Value(2, state);
        owned = ((int[]) state.slots[22])[index];
        count1 = countMatches((short) 1, state);
        count3 = countMatches((short) 3, state);
        count2 = countMatches((short) 2, state);
        wildCount = countMatches((short) 4, state);
        hasSet = false; enemy = isEnemy;

        /* Three of a kind, one of each, or a wildcard */
        if(count1 >= 3) {
            if(enemy) {
                Actions.removeCard((short) 1, state);
                Actions.removeCard((short) 1, state);
                Actions.removeCard((short) 1, state);
                Actions.finishTrade(state);
            }
            hasSet = true;
        } else if(count3 >= 3) {
            if(enemy) {
                Actions.removeCard((short) 3, state);
                Actions.removeCard((short) 3, state);
                Actions.removeCard((short) 3, state);
                Actions.finishTrade(state);
            }
            hasSet = true;
        } else if(count2 >= 3) {
            if(enemy) {
                Actions.removeCard((short) 2, state);
                Actions.removeCard((short) 2, state);
                Actions.removeCard((short) 2, state);
                Actions.finishTrade(state);
            }
            hasSet = true;
        } else if(count1 > 0 && count3 > 0 && count2 > 0) {
            if(enemy) {
                Actions.removeCard((short) 1, state);
                Actions.removeCard((short) 3, state);
                Actions.removeCard((short) 2, state);
                Actions.finishTrade(state);
            }
            hasSet = true;
        } else if(wildCount > 0 && owned > 2) {
            if(enemy) {
                Actions.removeCard((short) 4, state);
                Actions.removeCard((short) 0, state);
                Actions.removeCard((short) 0, state);
                Actions.finishTrade(state);
            }
            hasSet = true;
        }

        return hasSet;
    }

    public static void propagateFocus(boolean highlighted, VmState state) {
        VmState board = (VmState) getPlayerSprite().context.slots[6];
        if (getSlot20Value(1, board) != 0) {
            return;
        }
        VmState resources = getLinkedState(board);

        int index;
        index = getIntAt(1, state);
        index = ((int[]) board.slots[31])[index];
        if (index < 0) {
            return;
        }

        byte[] imageData;
        if (highlighted) {
            imageData = (byte[])Actions.getObject(371 + ((int[]) board.slots[26])[index], resources);
        } else {
            imageData = (byte[])Actions.getObject(377 + ((int[]) board.slots[26])[index], resources);
        }
        ((GameObject) state.slots[4]).image.setData(imageData);
        ((GameObject) state.slots[3]).image.setData(imageData);
    }

    public static void resolveTurn(VmState unit) {
        VmState board = getPlayerSprite().context;
        board = (VmState) board.slots[5];
        short stamp = Actions.getStamp(unit);

        int nodeId, status;

        /* Decrement the counter kept in the low 14 bits */
        status = getIntAt(1, unit);
        status = setPrimitiveSlotsValue(status, -1, 16383, 0);
        Actions.setIntAt(1, status, unit);

        /* Release when the counter ran out */
        nodeId = getIntAt(1, unit);
        status = Actions.extractBits(nodeId, 16383, 0);
        nodeId = getParent(unit);

        if(status == 0 && !Actions.containsNode(nodeId, board)) {
            releaseChild(unit);
        }

        int release;
        if(status != 0 || !Actions.containsNode(nodeId, board)) {
            release = 0;
        } else if(((getIntAt(1, unit) & 16384) == 0) || stamp == getLocale()) {
            release = 0;
        } else {
            release = 1;
        }

        if(release != 0) {
            releaseChild(unit);
        }

        int [] children = new int[5];
        VmState child;

        int count = findLinkedItems(nodeId, children, board);
        for(int i=0; i<count; i++) {
            child = getChildAt(children[i], board);
            resolveTurn(child);
        }
    }

    public static void encodeRecord(VmState state, ImageTile tile) {
        int length = Actions.readInt(state);
        int remaining = length;
        byte[] data;

        int offset;
        short paletteCount = Actions.readShort(state);
        short extraLength = Actions.readShort(state);
        int paletteSize, size = 33;

        boolean success = readFlagOk(state);

        paletteSize = paletteCount * 3;
        if(paletteCount > 0) {
            paletteSize += 12;
            size = 33 + paletteSize;
        }
        if(extraLength > 0) {
            size += extraLength + 12;
            remaining = length - (extraLength + 4);
        }
        data = new byte[size + (4 + remaining - 21 + 10 + 4)];
        offset = Actions.writeString("", data, 0);
        offset = Actions.readBytes(state, 17, data, offset);

        offset = offset + paletteSize;
        if(extraLength > 0) {
            data[offset++] = 0;
            data[offset++] = 0;
            data[offset++] = (byte) (extraLength >>> 8);
            data[offset++] = (byte) (extraLength & 0xff);
            offset = Actions.writeString("", data, offset);
            offset = Actions.readBytes(state, extraLength + 4, data, offset);
        }

        offset = Actions.readBytes(state, 4, data, offset);
        offset = Actions.writeString("", data, offset);
        offset = Actions.readBytes(state, remaining - 21, data, offset);
        Actions.writeString("", data, offset);

        Actions.buildImage(data, (byte[]) Actions.readObject((byte) 33, false, false, state), tile);

        if(!success) {
            data = null;
        }
        tile.data = data;
    }

    private static void resetScreen(VmState state) {
        if(((getIntAt(0, state) & 2) != 0) == false) {
            return;
        }

        GameObject obj = getPlayerSprite();
        VmState player = (VmState) obj.context.slots[5];

        setFlagValueMask(98307, player);
        setFlagValueMask(-2146336742, player);
        setFlagValueMask(32769, player);

        VmState handler = (VmState) obj.context.slots[11];
        int flags;
        VmState owner, pending;

        resetHandler(handler);

        Actions.resetState(handler);
        owner = (VmState) handler.slots[1];
        pending = (VmState) owner.slots[2];

        if(pending != null) {
            resolveTurn(pending);
            owner.slots[2] = null;
        }

        setFlagValueMask(163845, player);

        flags = getIntAt(0, state);
        flags &= -3;
        Actions.setIntAt(0, flags, state);
    }

    private static void applyOffset(short dx, short dy, VmState state) {
        if((dx == 0 && dy == 0) != false) {
            return;
        }

        int count = Actions.getCount(9, state);

        if(count <= 0) {
            for(int i = 0; i < 42; i++) {
                if(((VmState[])state.slots[14])[i] != null) {
                    Actions.offsetState(dx, dy, false, ((VmState[])state.slots[14])[i]);
                }
            }
            for(int i = 0; i < 6; i++) {
                Actions.offsetObject(dx, dy, ((GameObject[]) state.slots[9])[i]);
            }
            for(int i =0; i < 12; i++) {
                if(((GameObject[]) state.slots[11])[i] != null) {
                    Actions.offsetObject(dx, dy, ((GameObject[]) state.slots[11])[i]);
                }
            }

        } else {
            for(int i = 0; i < 42; i++) {
                if(((VmState[])state.slots[14])[i] != null) {
                    Actions.offsetState(dx, dy, true, ((VmState[])state.slots[14])[i]);
                }
            }
            for(int i = 0; i < Actions.getCount(10, state); i++) {
                Actions.offsetObject(dx, dy, ((GameObject[])state.slots[10])[i]);
            }
        }
    }

    public static boolean updateGroup(VmState state) {
        VmState member;
        int id = Actions.getCount(14, state);
        int mask;
        GameObject obj = (GameObject) state.slots[12];
        VmState group = obj.groupState;
        member = null;

        for(int i = 0; i < Actions.getCount(10, group); i++) {
            member = ((VmState[])group.slots[2]) [i];
            if(Actions.hasMember(id, member) != false) {
                break;
            }
        }

        mask = Actions.getCount(13, state);

        int allMatch, childId;
        allMatch = 1;
        VmState child;

        for(int i = 0; i < getIntAt(2, member); i++) {
            childId = ((int[]) member.slots[3])[i];
            if(childId != id) {
                child = Actions.findChild(childId, (VmState) member.slots[1]);
                if(isNotMask(mask, child) == false) {
                    allMatch = 0;
                }
            }
        }

        if(allMatch != 0) {
            Actions.postEvent(11, getParent(member), state);
            return true;
        }
        return false;
    }

    private static Buffer findLongestMatch(VmState state) {
        Buffer buff;
        short [] text = ((Buffer) state.slots[2]).chars;

        int start, next, pos, repeat, delimiterLength, textLength;
        delimiterLength = Actions.textLength(((Buffer) state.slots[1]).chars);
        textLength = Actions.textLength(((Buffer) state.slots[2]).chars);
        pos = getIntAt(0, state);
        pos -= 1;
        repeat = 1;

        while(pos < textLength) {
            pos += 1;
            if(matchesAt(text, pos, delimiterLength, state) == false) {
                continue;
            }
            start = getIntAt(0, state);

            if(start != pos || repeat == 0) {
                break;
            }

            repeat = (state.mode == 0) ? 1 : 0;

            next = getIntAt(0, state);
            Actions.setIntAt(0, next + delimiterLength, state);
            pos += delimiterLength - 1;
        }

        start = getIntAt(0, state);
        next = pos - start;
        buff = new Buffer(((Buffer)state.slots[2]), start, next, 0);
        Actions.setIntAt(0, pos, state);
        return buff;
    }

    public static void loadMediaData(VmState state, Slot slot)
    {
        int kind;
        String mime;

        kind = Actions.readInt(state);
        switch (kind) {
            case '\000': {
                mime = "audio/x-wav";
                break;
            }
            case '\001': {
                mime = "audio/midi";
                break;
            }
            case '\002': {
                mime = "Undefined";
                break;
            }
            case '\003': {
                mime = "";
                break;
            }
            case '\004': {
                mime = "audio/aac";
                break;
            }
            case '\005': {
                mime = "audio/x-tone-seq";
                break;
            }
            case '\006': {
                mime = "application/x-smaf";
                break;
            }
            case '\007': {
                mime = "text/x-imelody";
                break;
            }
            case '\010': {
                mime = "audio/mpeg";
                break;
            }
            case '\t': {
                mime = "Undefined";
                break;
            }
            case '\n': {
                mime = "audio/amr";
                break;
            }
            case 11: {
                mime = "Undefined";
                break;
            }
            case '\f': {
                mime = "Undefined";
                break;
            }
            default: {
                mime = "Undefined";
                break;
            }
        }

        slot.media = new VmState(63);
        VmState media = slot.media;
        media.slots[1] = mime;
        media = slot.media;
        kind = Actions.readInt(state);
        media.slots[0] = Actions.readData(kind, state);
    }

    public static void renderRange(Tile target, Buffer buff, short posX, short posY, int start, int len, Slot slot)
    {
        VmState font = slot.fontState;
        Frame frame = slot.frame;
        int remaining = len;
        int pos = start;
        boolean first;

        if(len == 0) {
            return;
        } else if(len < 0) {
            remaining = Actions.textLength(buff.chars) - start;
        }

        first = true;
        do {
            short glyph = Actions.mapChar(buff.chars[pos++], font);

            if(glyph != 0) {
                int index = computeSpriteIndex(glyph, font);

                if(index != 65535) {
                    short x = posX;
                    short[] metrics = frame.data;

                    int koff = index << 3;
                    short width = metrics[koff+6];
                    short bearing = metrics[koff+4];

                    if(first) {
                        x = (short) (posX - bearing);
                    }
                    Actions.drawGlyph(index, target, x, posY, width, metrics[koff+7], false, false, false, false, frame);
                    posX = (short) (x + width + bearing);
                    first = false;
                }
            }
        } while(--remaining != 0);
    }


    /** Raw read of a single byte. */
    public static byte readByte(VmState state) {
        int val;
        VmState src;

        switch(state.type) {
        case 105:
            src = (VmState) state.slots[2];
            return readByte(src);
        case 71:
            // Move on to the next chunk once the current one is used up
            if(getIntAt(2, state) >= getIntAt(4, state)) {
                Actions.closeStream(state);
                val = getIntAt(0, state) + 1;
                Actions.setIntAt(0, val, state);

                stepFrame(getIntAt(0, state), state);
            }
            byte[] obj = (byte[]) state.slots[1];
            int retSize = 1;

            do {
                try {
                    int retVal = ((InputStream)state.slots[3]).read(obj, 0, retSize);
                    if(retVal >= retSize) {
                        break;
                    }

                    if(retVal < 0) {
                        throw new IOException();
                    }
                } catch(Exception e) {
                    break;
                }
            } while(true);

            val = getIntAt(2, state) + 1;
            Actions.setIntAt(2, val, state);

            return (byte) obj[0];
        default:
            val = getIntAt(1, state);
            byte[] temp = (byte[]) state.slots[1];

            Actions.setIntAt(1, val + 1, state);
            return temp[val];
        }
    }

    public static void loadSettings(VmState state) {
        Actions.prepare(state);

        VmState resources = (VmState) state.slots[5];
        GameObject first;
        GameObject second;
        int value;
        Buffer text;

        first = (GameObject) Actions.getObject(6, resources);
        second = (GameObject) Actions.getObject(7, resources);
        value = getIntAt(10, state);
        value = (byte) value;
        first.level = (short) value;
        value = getIntAt(8, state);
        value = (byte) value;
        second.level = (short)value;

        value = getIntAt(7, state);
        updateSprites((GameObject) state.slots[9], value);

        Actions.getObject(5, resources);
        Actions.getObject(4, resources);
        value = getIntAt(9, state);
        text = (Buffer) Actions.getObject(value, resources);
        Actions.setText((GameObject) Actions.getObject(4, resources), text);
    }

    public static void readGroup(VmState script, GameObject obj) {
        Actions.readBase(script, obj);
        obj.prevIndicator = (GameObject) Actions.readObject((byte) 97, true, false, script);
        obj.nextIndicator = (GameObject) Actions.readObject((byte) 97, true, false, script);
        obj.content = (GameObject) Actions.readObject((byte) 68, true, false, script);
        obj.wrapAround = readFlagOk(script);
        obj.vertical = readFlagOk(script);
        obj.itemCount = Actions.readInt(script);
        obj.capacity = Actions.readInt(script);
        obj.items = new GameObject[obj.capacity];
        for(int i = 0; i < obj.itemCount; i++) {
            obj.items[i] = (GameObject) Actions.readObject((byte) -58, true, false, script);
        }
        updateLayout(obj);
    }

    /** Increments the node's counter and stores the current stamp in its upper bits,
     visiting the linked nodes first and releasing them when the stamp changed. */
    private static void updateNode(int idx, VmState obj) {
        int slot, entry, value;
        int linked;
        short language;
        int [] list = new int[5];
        int count;
        boolean touched = false;

        slot = Actions.extractBits(idx, 32767, 0);
        entry = ((int[]) obj.slots[2])[slot];

        language = getLocale();
        if(Actions.containsNode(idx, obj) != false) {
            value = computeWidth(0, language, 16711680, 16);
            value = computeWidth(value, 0, -16777216, 24);

            if(value != (entry & -65536)) {
                touched = true;
            }
        }

        count = findLinkedItems(idx, list, obj);

        for(int i = 0; i < count; i++) {
            linked = list[i];
            updateNode(linked, obj);
        }

        if(touched != false) {
            count = findLinkedItems(idx, list, obj);
            for(int i = 0; i < count; i++) {
                linked = list[i];
                setFlagValueMask(linked, obj);
            }
        }

        value = setPrimitiveSlotsValue(entry, 1, 65535, 0);
        entry = computeWidth(value, language, 16711680, 16);
        entry = computeWidth(entry, 0, -16777216, 24);

        ((int[])obj.slots[2])[slot] = entry;
    }

    public static void refreshLayer(GameObject obj) {
        GameObject content;
        boolean changed = false;

        if(obj.prevIndicator == null) {
            return;
        }

        if(obj.itemCount > 0) {
            short [] bounds = new short[2];
            content = obj.content;
            Actions.measure(bounds, Actions.getStart(obj), false, content);
            boolean startX = (bounds[0] == 0);
            boolean startY = (bounds[1] == 0);

            content = obj.content;
            Actions.measure(bounds, Actions.getEnd(obj), true, content);

            boolean endX = (bounds[0] == 0);
            boolean endY = (bounds[1] == 0);

            if(startX != false && startY != false && endX != false && endY != false) {
                changed = false;
            } else {
                changed = true;
            }
        }
        setSelected2(changed, obj.prevIndicator);
        setSelected2(changed, obj.nextIndicator);
    }

    public static void refreshAll(VmState state)
    {
        GameObject obj = getPlayerSprite();
        VmState vs = obj.context;
        vs = (VmState) vs.slots[6];

        int matches;

        for(int i = 0; i < Actions.getCount(10, state); i++) {
            setSelected2(false, ((GameObject[])state.slots[10])[i]);
        }

        for(int i = 0; i < 6; i++) {
            matches = 0;

            for(int k = 0; k < Actions.getCount(10, state); k++) {
                VmState member = ((VmState[]) state.slots[2])[k];

                if(Actions.hasFlag(i, member)) {
                    matches += 1;

                    setSelected2(true, ((GameObject[])state.slots[10])[k]);
                }
            }

            ((int[]) vs.slots[23])[i] = matches;
        }
    }

    /** Sets the visibility flag and marks the screen for repainting. */
    public static void setSelected2(boolean bit, GameObject obj) {
        if(obj.visible == bit) { return; }

        if(obj.visible == true) {
            getPlayerSprite().needsRepaint = true;
        }

        obj.visible = bit;
        boolean isKind8, shown;

        isKind8 = (obj.kind == 8);
        shown = (obj.visible);

        if(isKind8 != false && shown != false && obj.wrapAround != false && shown != false) {
            getPlayerSprite().needsRepaint = true;
        }

        shown = (obj.visible);
        if(shown != false) {
            getPlayerSprite().needsRepaint = true;
        }
    }

    public static void refreshItems(boolean force, VmState state)
    {
        VmState board = getPlayerSprite().context;

        board = (VmState) board.slots[6];

        int owner, itemId;
        VmState item;

        for(int i = 0; i < getIntAt(0, state); i++) {
            itemId = ((int[])state.slots[7])[i];

            if(itemId != -1) {
                item = Actions.findChild(itemId, (VmState)state.slots[1]);
            } else {
                continue;
            }

            if(item != null) {
                owner = ((int[]) board.slots[31])[itemId];
            } else {
                continue;
            }
            int current = Actions.getCurrentIndex(board);

            if(current != owner) {
                item = Actions.findChild(itemId, (VmState)state.slots[1]);
                setSpriteBits(force, true, item);
            }
        }
    }


    public static void applyStyle(VmState state) {
        int value;

        value = getSlot20Value(2, state);

        if(value != 0) {
            value = getSlot20Value(3, state);
            int half = getSlot20Value(14, state);

            short shiftOthers;
            int shiftListed = 0;

            if(value < half / 2) {
                shiftOthers = (short) getSlot20Value(21, state);
            } else {
                shiftListed = 0;
                value = getSlot20Value(21, state);
                shiftOthers = 0;
                shiftListed = (-value);
            }

            for(int i = 0; i < 42; i++) {
                int offset = shiftListed;

                if(i == 1 || i == 26 || i == 13 || i == 2 || i == 27 ||
                   i == 29 || i == 40|| i == 10 || i == 5 || i == 37 ||
                   i == 28 || i == 4 || i == 3  || i == 14 || i == 12||
                   i == 39 || i == 24) {
                } else {
                    offset = shiftOthers;
                }

                if(((VmState[])state.slots[14])[i] != null) {
                    Actions.offsetState((short) offset, (short) 0, false, ((VmState[])state.slots[14])[i]);
                }
            }

            setSlot20Value(2, (short) 0, state);
            Actions.postEvent(0, 0, state);
        } else {
            return;
        }
    }

    public static void paintRect(Tile gc, short x, short y, short sx, short sy, short sw, short sh, boolean flipH, boolean flipV, Tile subject)
    {
        short left = (short) (x + subject.offsetX);
        short top = (short) (y + subject.offsetY);
        short clipLeft = left;
        short clipTop = top;
        short width = sw;
        short height = sh;

        if(!subject.unclipped) {
            short areaX = subject.clipX;
            short areaY = subject.clipY;
            int areaRight = areaX + subject.clipWidth;
            int right = left + sw;
            int areaBottom = areaY + subject.clipHeight;
            int bottom = top + sh;

            if(areaX > left) {
                clipLeft = areaX;
            }
            if(areaY > top) {
                clipTop = areaY;
            }
            if(areaRight < right) {
                right = areaRight;
            }
            if(areaBottom < bottom) {
                bottom = areaBottom;
            }

            width = (short) (right - clipLeft);
            height = (short) (bottom - clipTop);
        }

        if(width <= 0) {
            return;
        } else if(height <= 0) {
            return;
        }

        // bit 1 mirrors horizontally, bit 0 vertically
        int flag = 0;
        int srcX, srcY;
        if(flipH != false) {
            flag = 2;
            srcX = sx + (left + sw - (clipLeft + width));
        } else {
            srcX = sx + (clipLeft - left);
        }

        if(flipV != false) {
            flag |= 1;
            srcY = sy + (top + sh - (clipTop + height));
        } else {
            srcY = sy + (clipTop - top);
        }

        subject.drawRegion(gc, clipLeft, clipTop, srcX, srcY, width, height, (byte) flag);
    }

    public static void setSelectedState(boolean reset, VmState vs) {
        VmState screen;
        GameObject view;
        short value;
        screen = getPlayerSprite().context;
        screen = Actions.getScreen((VmState)screen.slots[6]);
        view = (GameObject) Actions.getObject(13, screen);

        if(Actions.checkBusy(false, true, vs)) {
            return;
        }

        if(reset) {
            Actions.setScroll((short)0, (short)0, view);
            return;
        }

        short scrollX = view.scrollX;
        short scrollY = view.scrollY;

        if(scrollX == 0 && scrollY == 0) {
            Actions.postEvent(12, 0, vs);
            return;
        }

        // Move both offsets 80 towards zero
        if(scrollX > 0) {
            value = (short) (scrollX - 80);
            if(value < 0) {
                value = 0;
            }
            scrollX = value;
        }

        if(scrollY > 0) {
            value = (short) (scrollY - 80);
            if(value < 0) {
                value = 0;
            }
            scrollY = value;
        }

        Actions.setScroll(scrollX, scrollY, view);
    }

    /**
     * Converts degrees to radians in fixed point; 205887 is pi with 16 fraction bits.
     * @param fractionBits number of fraction bits of the result
     * @param degrees angle in degrees
     */
    private static int computeScale(int fractionBits, int degrees) {
        int scaled180 = 180 << fractionBits;
        int pi;

        if(fractionBits == 16) {
            pi = 205887;
        } else if(fractionBits < 16) {
            pi = 205887 >> 16 - fractionBits;
        } else {
            pi = 205887 << fractionBits - 16;
        }

        return (int) (((long) degrees << fractionBits) / (int) (((long) scaled180 << fractionBits) / pi));
    }

    public static boolean openUrl(Buffer buffer, boolean battleSlot, VmState script) {
        boolean retVal;

        buffer = normalizeUrl(buffer);
        if(textEquals(Actions.toBuffer("NULL"), buffer) != false ) {
            return false;
        }

        short[] text = buffer.chars;

        if(text[0] == 0) {
            return false;
        }

        retVal = false;

        risk r = midlet;
        String url = toJavaString(buffer);
        Buffer launchKey = Actions.toBuffer("Browser-Launch-Enabled");
        launchKey = normalizeUrl(launchKey);
        String launchEnabled = toJavaString(launchKey);

        try {
            if(launchEnabled != null && launchEnabled.equals("1") != false) {
                if(battleSlot != false) {
                    r.launchPending = true;
                    r.launchUrl = url;
                    Actions.requestExit(r);
                } else {
                    if(((MIDlet)r).platformRequest(url) != false) {
                        Actions.requestExit(r);
                    }
                }
                retVal = true;
            }
        } catch(Throwable e) {
            retVal = false;
        }
        return retVal;

    }

    public static void scrollPageDown(boolean battleSlot, VmState state) {
        VmState obj;

        obj = getPlayerSprite().context;
        obj = Actions.getScreen((VmState) obj.slots[6]);
        GameObject text = (GameObject) Actions.getObject(6, obj);

        if(battleSlot != false) {
            Actions.setScroll((short) 0, (short) 0, text);
            return;
        }

        short posY = text.scrollX;
        short dX = text.scrollY;

        if(posY == 0 && dX == 0) {
            Actions.postEvent(0x10, 0, state);
            return;
        }
        short nextY, nextX;

        if(posY > 0) {
            nextY = (short) (posY - 80);
            if(nextY < 0) {
                nextY = 0;
            }
            posY = nextY;
        }

        if(dX > 0) {
            nextX = (short)(dX - 80);
            if(nextX < 0) {
                nextX = 0;
            }
            dX = nextX;
        }

        Actions.setScroll((short) posY, (short) dX, text);
    }

    public static void releaseAll(VmState state)
    {
        VmState board = getPlayerSprite().context;
        board = (VmState) board.slots[6];

        VmState menu = Actions.getMenu(board);
        GameObject panel;

        panel = (GameObject) Actions.getObject(5, Actions.getScreen(board));
        if(panel.visible == false) {
            setSelected2(true, panel);
        }

        GameObject first = (GameObject) Actions.getObject(198, menu);
        GameObject second = (GameObject) Actions.getObject(197, menu);

        setSelected2(false, first);
        setSelected2(false, second);
    }

}
