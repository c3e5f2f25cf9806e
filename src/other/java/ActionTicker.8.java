/**
 * Game rules and UI helpers that work over ObjectNode slot arrays. A reset fills per-player tables
 * for six players and per-entry tables for 42 entries; shuffleDeck rebuilds a 44-place deck from
 * cards no player holds; checkCardSet finds and trades a set; markConnected flood-searches linked
 * entries of one group; and tryResolve counts repeated actions, calling trigger once a counter
 * passes 1. Most rules read the board from slot 6 of the current session, tick reads slot 5 and
 * createAction reads slot 12. Widget helpers measure how far an item lies outside its viewport,
 * enable a list's arrows from that or from the selection, and stack list items in rows. Other
 * methods parse a locale name into a code, rebuild a framed packet into an encoded buffer, lazily
 * load an index table, and refresh a screen's widgets.
 */
public final class ActionTicker {

    // Walks every node of the current group reachable from the given node, marks each one,
    // and reports whether the target node was among them.
    private static boolean markConnected(int target, boolean mark, ObjectNode node) {
        ObjectNode board = (ObjectNode) Decoder.currentNode().session.slots[6];
        int current = Decoder.getIntAt(1, node);
        // The search keeps to the group recorded in board slot 24 for the node's own entry; only
        // links into that group are followed.
        int group = ((int[]) board.slots[24])[current];
        // One array serves both as the breadth-first queue and as the seen set, so at most 42
        // distinct ids can be held.
        int[] visited = new int[42];
        int count = 0;
        boolean found = false;
        // Int 0 of a node is its link count and slot 5 its link ids; an id with no child in slot 1
        // is skipped.
        for (int index = 0; index < Decoder.getIntAt(0, node); index++) {
            int seen = 0;
            int id = ((int[]) node.slots[5])[index];
            if (Decoder.childAt(id, (ObjectNode) node.slots[1]) != null && ((int[]) board.slots[24])[id] == group) {
                if (id == target) {
                    found = true;
                }
                // Linear scan of the ids found so far; a repeated start id is not walked again.
                for (int k = 0; k < count && seen == 0; k++) {
                    if (visited[k] == id) {
                        seen = 1;
                    } else {
                        seen = 0;
                    }
                }
                if (seen == 0) {
                    // next marks where this start id's breadth-first pass begins, so each search
                    // only grows from ids added after it.
                    int next = count;
                    visited[count++] = id;
                    Decoder.setMarked(mark, Decoder.childAt(id, (ObjectNode) node.slots[1]));
                    while (next < count) {
                        ObjectNode child = Decoder.childAt(visited[next++], (ObjectNode) node.slots[1]);
                        for (int link = 0; link < Decoder.getIntAt(0, child); link++) {
                            int neighbour = ((int[]) child.slots[5])[link];
                            if (Decoder.childAt(neighbour, (ObjectNode) node.slots[1]) != null) {
                                // The target counts as found whenever it is a present neighbour,
                                // even if it belongs to another group and is not walked.
                                if (neighbour == target) {
                                    found = true;
                                }
                                if (((int[]) board.slots[24])[neighbour] == group) {
                                    int known = 0;
                                    for (int k = 0; k < count && known == 0; k++) {
                                        if (visited[k] == neighbour) {
                                            known = 1;
                                        } else {
                                            known = 0;
                                        }
                                    }
                                    if (known == 0) {
                                        visited[count++] = neighbour;
                                        Decoder.setMarked(mark, Decoder.childAt(neighbour, (ObjectNode) node.slots[1]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    private static boolean tryResolve(int action, ObjectNode node) {
        // Mode 77 passes the action to its two children, mode 14 counts repeats while the board
        // kind is 37 or 25, mode 65 counts in entry 5; any other mode returns false.
        byte mode = node.mode;
        if (mode != 65) {
            if (mode != 77) {
                if (mode != 14) {
                    return false;
                }
                byte kind = readByte1((ObjectNode) Decoder.currentNode().session.slots[6]);
                if (kind == 37 || kind == 25) {
                    // Actions 3, 4, 11 and 13 raise int 1; any other resets it. Example: 0 becomes
                    // 1 with no trigger, then 1 becomes 2 and triggers, returning true.
                    if (action != 4 && action != 3 && action != 11 && action != 13) {
                        setIntAt(1, 0, node);
                    } else {
                        setIntAt(1, Decoder.getIntAt(1, node) + 1, node);
                        if (Decoder.getIntAt(1, node) > 1) {
                            trigger(action, node);
                            return true;
                        }
                    }
                }
                return false;
            }
            boolean resolved;
            // The slot 9 child is tried only when the slot 8 child is absent or does not resolve.
            if ((ObjectNode) node.slots[8] != null && tryResolve(action, (ObjectNode) node.slots[8])) {
                resolved = true;
            } else if ((ObjectNode) node.slots[9] != null && tryResolve(action, (ObjectNode) node.slots[9])) {
                resolved = true;
            } else {
                resolved = false;
            }
            return resolved;
        }
        // Counting here happens only while slot 7 is empty and the board's level is 0.
        if ((ObjectNode) node.slots[7] == null) {
            ObjectNode board = (ObjectNode) Decoder.currentNode().session.slots[6];
            byte kind = readByte1(board);
            if (Decoder.stateOf(board).level != 0) {
                return false;
            }
            switch (kind) {
                case 4:
                case 6:
                case 12:
                case 21:
                case 36:
                    // The twelve listed actions raise entry 5 without ever triggering; for kind 12
                    // actions 20, 5 and 12 raise it and trigger once it passes 1; any other action
                    // resets it to 0.
                    if (action != 8 && action != 9 && action != 1 && action != 10 && action != 11 && action != 3 && action != 13 && action != 4
                            && action != 14 && action != 15 && action != 2 && action != 16) {
                        if (kind == 12 && (action == 20 || action == 5 || action == 12)) {
                            setEntryAt(5, getEntryAt(5, node) + 1, node);
                            if (getEntryAt(5, node) > 1) {
                                return trigger(action, node);
                            }
                            break;
                        }
                        setEntryAt(5, 0, node);
                        break;
                    }
                    setEntryAt(5, getEntryAt(5, node) + 1, node);
                    break;
                default:
                    break;
            }
        }
        // Apart from the trigger at kind 12 above, mode 65 always returns false.
        return false;
    }

    public static void reset(ObjectNode node) {
        // Sets counters to 0 and index-like entries to -1 so a later game starts from a known
        // state.
        Decoder.setShortAt(2, (short) 0, node);
        Decoder.setShortAt(1, (short) 0, node);
        Decoder.setShortAt(0, (short) 0, node);
        setEntryAt(2, -1, node);
        setEntryAt(8, -1, node);
        setEntryAt(6, -1, node);
        setEntryAt(17, -1, node);
        node.status = 0;
        setEntryAt(14, 0, node);
        setEntryAt(15, 0, node);
        setEntryAt(20, 0, node);
        setEntryAt(16, -1, node);
        setEntryAt(3, -1, node);
        setEntryAt(19, 0, node);
        // Per-player tables are sized for six players, and each player's hand in slot 28 for nine
        // cards.
        for (int player = 0; player < 6; player++) {
            ((int[]) node.slots[23])[player] = 0;
            ((int[]) node.slots[16])[player] = 0;
            ((int[]) node.slots[21])[player] = 0;
            ((boolean[]) node.slots[2])[player] = false;
            for (int card = 0; card < 9; card++) {
                ((int[][]) node.slots[28])[player][card] = 0;
            }
            ((int[]) node.slots[15])[player] = 0;
            ((boolean[]) node.slots[3])[player] = false;
            setEntryAt(7, 0, node);
            setEntryAt(12, 0, node);
        }
        // All 42 entries get group -1 and value 0 in slots 24 and 25.
        for (int index = 0; index < 42; index++) {
            ((int[]) node.slots[24])[index] = -1;
            ((int[]) node.slots[25])[index] = 0;
        }
        for (int player = 0; player < 6; player++) {
            ((int[]) node.slots[17])[player] = -1;
        }
        // clearSlots runs after the tables above are set and before slots 26, 27 and 22 are reset.
        Decoder.clearSlots(node);
        for (int player = 0; player < 6; player++) {
            ((int[]) node.slots[26])[player] = 0;
            ((int[]) node.slots[27])[player] = 0;
            ((int[]) node.slots[22])[player] = -1;
        }
        setEntryAt(18, 0, node);
    }

    // Reads up to the given number of space-trimmed tokens; stops early when no token is left.
    private static TextItem[] readTokens(ObjectNode reader, int count, ObjectNode owner) {
        TextItem[] tokens = null;
        // A count of zero or less returns null rather than an empty array.
        if (count > 0) {
            tokens = new TextItem[count];
            int index = 0;
            while (index < count) {
                TextItem source = (TextItem) reader.slots[2];
                int position = Decoder.getIntAt(0, reader);
                int hasToken;
                // Scans forward from the reader's position past delimiter bytes; reaching a 0 byte
                // first means no token remains.
                if (source.data[position] != 0) {
                    int cursor = Decoder.getIntAt(0, reader);
                    int length = Decoder.byteLength(((TextItem) reader.slots[1]).data);
                    while (true) {
                        if (source.data[cursor] == 0) {
                            hasToken = 0;
                            break;
                        }
                        if (!isDelimiter(source.data, cursor, length, reader)) {
                            hasToken = 1;
                            break;
                        }
                        cursor++;
                    }
                } else {
                    hasToken = 0;
                }
                if (hasToken == 0) {
                    // An early return leaves the unread places in the array null.
                    return tokens;
                }
                TextItem token = new TextItem(nextToken(reader), 2);
                TextItem trimmed = new TextItem(token, 2);
                // Leading and trailing bytes of value 32 are removed one at a time before the
                // token is stored.
                while (Decoder.byteLength(trimmed.data) > 0 && trimmed.data[0] == 32) {
                    Decoder.deleteRange(0, 1, trimmed);
                }
                for (int last = Decoder.byteLength(trimmed.data) - 1; last >= 0 && trimmed.data[last] == 32; last = Decoder.byteLength(trimmed.data) - 1) {
                    Decoder.deleteRange(last, 1, trimmed);
                }
                tokens[index++] = new TextItem(trimmed, 2);
            }
        }
        return tokens;
    }

    private static void moveAll(short dx, short dy, ObjectNode node) {
        // A zero move returns at once, so nothing is repositioned.
        if (dx == 0 && dy == 0) {
            return;
        }
        Decoder.moveBy(dx, dy, (Widget) node.slots[3]);
        for (int index = 0; index < 42; index++) {
            if (((ObjectNode[]) node.slots[9])[index] != null) {
                ObjectNode child = ((ObjectNode[]) node.slots[9])[index];
                if (dx != 0 || dy != 0) {
                    Decoder.setPosition((short) (((Widget) child.slots[3]).x + dx), (short) (((Widget) child.slots[3]).y + dy), (Widget) child.slots[3]);
                    // The slot 4 widget is centred vertically on the slot 3 widget: heights 30 and
                    // 10 put it 10 below the slot 3 widget's top.
                    Decoder.setPosition(((Widget) child.slots[3]).x, (short) (((Widget) child.slots[3]).y + (((Widget) child.slots[3]).height - ((Widget) child.slots[4]).height) / 2),
                            (Widget) child.slots[4]);
                }
            }
        }
        // The six widgets in slot 6 move with the rest.
        for (int index = 0; index < 6; index++) {
            Decoder.moveBy(dx, dy, ((Widget[]) node.slots[6])[index]);
        }
    }

    // Refills the deck with the cards no player holds, then shuffles it a random number of rounds.
    public static void shuffleDeck(ObjectNode node) {
        int filled = 0;
        // A full deck holds 14 each of values 1, 2 and 3 and 2 of value 4, 44 cards in all.
        int ones = 14;
        int threes = 14;
        int twos = 14;
        int fours = 2;
        // Only the first Decoder.getValueAt(4) players are counted; each hand's card count is in
        // slot 15 and its cards in slot 28.
        for (int player = 0; player < (byte) Decoder.getValueAt(4, node); player++) {
            if (((int[]) node.slots[15])[player] != 0) {
                for (int card = 0; card < ((int[]) node.slots[15])[player]; card++) {
                    if (((int[][]) node.slots[28])[player][card] == 2) {
                        twos--;
                    } else if (((int[][]) node.slots[28])[player][card] == 3) {
                        threes--;
                    } else if (((int[][]) node.slots[28])[player][card] == 1) {
                        ones--;
                    } else if (((int[][]) node.slots[28])[player][card] == 4) {
                        fours--;
                    }
                }
            }
        }
        int total = ones + threes + twos + fours;
        // A pick whose value has run out hits continue, which goes to the loop test without
        // filling a place, so another pick is drawn.
        do {
            short pick = Decoder.randomBetween((short) 0, (short) 3);
            // Once every free card is placed the rest is filled with 0: with 5 cards held, total
            // is 39 and places 39 to 43 hold 0.
            if (filled >= total) {
                pick = 4;
            }
            int value;
            if (pick == 0) {
                if (ones <= 0) {
                    continue;
                }
                value = 1;
                ones--;
            } else if (pick == 1) {
                if (twos <= 0) {
                    continue;
                }
                value = 2;
                twos--;
            } else if (pick == 2) {
                if (threes <= 0) {
                    continue;
                }
                value = 3;
                threes--;
            } else if (pick == 3) {
                if (fours <= 0) {
                    continue;
                }
                value = 4;
                fours--;
            } else {
                value = 0;
            }
            ((short[]) node.slots[29])[filled++] = (short) value;
        } while (filled < 44);
        short rounds = Decoder.randomBetween((short) 1, (short) 5);
        for (int round = 0; round < rounds; round++) {
            // Each place up to total is swapped with a random place in 0 to total-1, so the
            // trailing zeros stay at the end.
            for (int index = 0; index < total; index++) {
                int last = total - 1;
                int other;
                if (last == 0) {
                    other = 0;
                } else {
                    other = 0 + Decoder.nextRandom(false) % (last - 0 + 1);
                }
                short swap = ((short[]) node.slots[29])[index];
                ((short[]) node.slots[29])[index] = ((short[]) node.slots[29])[other];
                ((short[]) node.slots[29])[other] = swap;
            }
        }
        setEntryAt(4, 0, node);
    }

    private static ObjectNode createAction(int id, ObjectNode node) {
        ObjectNode action = null;
        ObjectNode config = (ObjectNode) Decoder.currentNode().session.slots[12];
        // Ids -18 and -19 build fixed nodes, -17 reuses the -19 case, -22 and -23 differ only in
        // the target they hold, and -24 and -25 open a URI from the config text; any other id
        // returns null.
        if (id == -18) {
            action = new ObjectNode(21, 589842, 13, 15, 0, 7, -93, 6);
        } else if (id != -22 && id != -23) {
            if (id == -19) {
                ObjectNode dialog = new ObjectNode(22, 753687, 9);
                action = dialog;
                ObjectNode content = new ObjectNode(85);
                dialog.slots[8] = content;
            } else if (id == -17) {
                action = createAction(-19, node);
            } else if (id == -24) {
                platform();
                // The URI is the config value under the key MG_BUYURI_; if launch returns false a
                // -8 node is returned instead.
                if (!launch(new TextItem(Decoder.getProperty((TextItem) config.slots[1], Decoder.toText("MG_BUYURI_")), 2), true, platform())) {
                    action = createNode(-8, node);
                }
            } else if (id == -25) {
                platform();
                if (!launch(new TextItem(Decoder.getProperty((TextItem) config.slots[1], Decoder.toText("MG_CATURI_")), 2), true, platform())) {
                    action = createNode(-8, node);
                }
            }
        } else {
            int target = -24;
            if (id == -23) {
                target = -25;
            }
            // Ids -22 and -23 give targets -24 and -25, the same ids this method handles below.
            action = new ObjectNode(23, 622611, target, -93, 20, 91);
        }
        return action;
    }

    // Maps a locale name (separators removed) to its language code.
    public static short parseLocale(TextItem text) {
        // A name shorter than two bytes falls back to code 1, as does any unmatched name.
        if (Decoder.byteLength(text.data) < 2) {
            return 1;
        }
        Decoder.normalize(text);
        // The separators are space, underscore and hyphen.
        byte[] separators = new byte[3];
        separators[0] = 32;
        separators[1] = 95;
        separators[2] = 45;
        // Only the first occurrence of each separator is removed: "en-gb" becomes "engb" and
        // returns 4107, while "e-n-gb" keeps one hyphen.
        for (int index = 0; index < 3; index++) {
            byte separator = separators[index];
            int length = Decoder.byteLength(text.data);
            int position = 0;
            int found;
            while (true) {
                if (position >= length) {
                    found = -1;
                    break;
                }
                if (text.data[position] == separator) {
                    found = position;
                    break;
                }
                position++;
            }
            if (found != -1) {
                Decoder.deleteRange(found, 1, text);
            }
        }
        // Whole names are tried before the text is cut to its first two bytes for the shorter
        // checks.
        if (textEquals(Decoder.toText("menu"), text)) {
            return 2;
        }
        if (textEquals(Decoder.toText("deat"), text)) {
            return 4105;
        }
        if (textEquals(Decoder.toText("dede"), text)) {
            return 8201;
        }
        if (textEquals(Decoder.toText("engb"), text)) {
            return 4107;
        }
        if (textEquals(Decoder.toText("enus"), text)) {
            return 8203;
        }
        if (textEquals(Decoder.toText("esco"), text)) {
            return 4108;
        }
        if (textEquals(Decoder.toText("eses"), text)) {
            return 8204;
        }
        copyInto(Decoder.substring(0, 2, text), text);
        if (textEquals(Decoder.toText(""), text)) {
            return 9;
        }
        if (textEquals(Decoder.toText(""), text)) {
            return 11;
        }
        if (textEquals(Decoder.toText(""), text)) {
            return 12;
        }
        if (textEquals(Decoder.toText(""), text)) {
            return 14;
        }
        return 1;
    }

    // Computes how far the item lies outside the viewport; writes zeros when the item is not inside it.
    public static void computeScroll(short[] out, Widget item, boolean toEnd, Widget viewport) {
        int scrollX = 0;
        int scrollY = 0;
        int dx = 0;
        int dy = 0;
        Widget ancestor;
        // Each ancestor up to the viewport adds its position less its own scroll offset, giving
        // the item's origin in viewport space.
        for (ancestor = item.parent; ancestor != null && ancestor != viewport; ancestor = ancestor.parent) {
            dx += ancestor.x - ancestor.offsetX;
            dy += ancestor.y - ancestor.offsetY;
        }
        // Running out of parents means the viewport is not an ancestor, so no scroll is asked for.
        if (ancestor == null) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        int left = dx + item.x - viewport.offsetX;
        int top = dy + item.y - viewport.offsetY;
        // A negative left or top means the item starts before the visible area; a positive right
        // or bottom means it runs past the far edge.
        int right = left + item.width - viewport.width;
        int bottom = top + item.height - viewport.height;
        int wider;
        if (item.width > viewport.width) {
            wider = 1;
        } else {
            wider = 0;
        }
        int taller;
        if (item.height > viewport.height) {
            taller = 1;
        } else {
            taller = 0;
        }
        // An item wider than the viewport cannot fit, so it is aligned to its end when toEnd is
        // set and to its start otherwise.
        if (wider != 0) {
            int edge;
            if (toEnd) {
                edge = right;
            } else {
                edge = left;
            }
            scrollX = edge;
        } else {
            // Example: viewport height 100 at offset 0, item at y 90 with height 30, gives top 90
            // and bottom 20, so scrollY is 20.
            if (left < 0) {
                scrollX = left;
            }
            if (right > 0) {
                scrollX = right;
            }
        }
        if (taller != 0) {
            int edge;
            if (toEnd) {
                edge = bottom;
            } else {
                edge = top;
            }
            scrollY = edge;
        } else {
            if (top < 0) {
                scrollY = top;
            }
            if (bottom > 0) {
                scrollY = bottom;
            }
        }
        out[0] = (short) scrollX;
        out[1] = (short) scrollY;
    }

    public static void updateArrows(Widget list) {
        // Lists of any type other than 14 set their arrows from scrolling: prev when the first
        // item starts above the viewport, next when the last item ends below it.
        if (list.type != 14) {
            if (list.nextArrow != null && list.itemCount > 0) {
                short[] offset = new short[2];
                Widget viewport = list.viewport;
                computeScroll(offset, firstItem(list), false, viewport);
                Widget prev = list.prevArrow;
                boolean above;
                if (offset[1] < 0) {
                    above = true;
                } else {
                    above = false;
                }
                setEnabled(above, prev);
                Widget lastViewport = list.viewport;
                computeScroll(offset, Decoder.lastItem(list), true, lastViewport);
                Widget next = list.nextArrow;
                boolean below;
                if (offset[1] > 0) {
                    below = true;
                } else {
                    below = false;
                }
                setEnabled(below, next);
            }
            return;
        }
        if (list.nextArrow != null) {
            int wraps;
            // With flag bit 2 set the selection wraps, so both arrows stay enabled.
            if ((list.flags & 2) != 0) {
                wraps = 1;
            } else {
                wraps = 0;
            }
            if (wraps == 0) {
                int selected = list.selected;
                int lastIndex = list.itemCount - 1;
                int last = -1;
                int first = -1;
                // The first and last enabled items are sought from both ends at once; the arrows
                // then compare the selected index with them.
                for (int index = 0; index < list.itemCount; index++) {
                    if (first == -1 && list.items[index].enabled) {
                        first = index;
                    }
                    if (last == -1 && list.items[lastIndex - index].enabled) {
                        last = lastIndex - index;
                    }
                    if ((first | last) != -1) {
                        break;
                    }
                }
                Widget next = list.nextArrow;
                boolean hasNext;
                if (selected < last) {
                    hasNext = true;
                } else {
                    hasNext = false;
                }
                setEnabled(hasNext, next);
                Widget prev = list.prevArrow;
                boolean hasPrev;
                if (selected > first) {
                    hasPrev = true;
                } else {
                    hasPrev = false;
                }
                setEnabled(hasPrev, prev);
                return;
            }
            setEnabled(true, list.nextArrow);
            setEnabled(true, list.prevArrow);
        }
    }

    // Stacks the items vertically in the viewport, shrinking it to whole rows when they do not fit.
    public static void layoutList(Widget list, int spacing) {
        Widget viewport = Decoder.getChild(0, list);
        Widget scrollBar = Decoder.getChild(1, list);
        Widget prevArrow = Decoder.getChild(0, scrollBar);
        Widget nextArrow = Decoder.getChild(1, scrollBar);
        short width = list.width;
        short height = list.height;
        int visibleHeight = height;
        short barHeight = scrollBar.height;
        list.nextArrow = nextArrow;
        list.prevArrow = prevArrow;
        list.viewport = viewport;
        int count = list.itemCount;
        // Every item is taken to be as tall as the first, so the list must hold at least one item.
        short itemHeight = itemAt(0, list).height;
        // Example: 5 items of height 20 with spacing 4 need 116; with height 100 and a bar of 16
        // the step is 24 and the viewport gets 84 / 24 * 24 = 72, with the bar moved to y 84.
        if (count * itemHeight + (count - 1) * spacing > height) {
            int step = itemHeight + spacing;
            visibleHeight = (height - barHeight) / step * step;
            Decoder.setPosition(scrollBar.x, (short) (height - barHeight), scrollBar);
        }
        setSize(width, (short) visibleHeight, viewport);
        int top = 0;
        for (int index = 0; index < count; index++) {
            Widget item = itemAt(index, list);
            Decoder.setPosition((short) 0, (short) top, item);
            Decoder.appendChild(viewport, item);
            top += itemHeight + spacing;
        }
        // Items are placed and appended first; the list is laid out last.
        layout(list);
    }

    // Looks for a tradeable set (three alike, one of each, or a wild with enough cards) and trades it when asked.
    private static boolean checkCardSet(boolean apply, ObjectNode node) {
        boolean found = false;
        byte player = (byte) Decoder.getValueAt(0, node);
        int held = ((int[]) node.slots[15])[player];
        int ones = countOf((short) 1, node);
        int threes = countOf((short) 3, node);
        int twos = countOf((short) 2, node);
        int fours = countOf((short) 4, node);
        // Sets are tried in this order: three 1s, three 3s, three 2s, one each of 1, 3 and 2, then
        // a 4 when more than two cards are held.
        if (ones >= 3) {
            // With apply false only the test is made and no card is taken.
            if (apply) {
                Decoder.takeOne((short) 1, node);
                Decoder.takeOne((short) 1, node);
                Decoder.takeOne((short) 1, node);
                commitSet(node);
            }
            found = true;
        } else if (threes >= 3) {
            if (apply) {
                Decoder.takeOne((short) 3, node);
                Decoder.takeOne((short) 3, node);
                Decoder.takeOne((short) 3, node);
                commitSet(node);
            }
            found = true;
        } else if (twos >= 3) {
            if (apply) {
                Decoder.takeOne((short) 2, node);
                Decoder.takeOne((short) 2, node);
                Decoder.takeOne((short) 2, node);
                commitSet(node);
            }
            found = true;
        } else if (ones > 0 && threes > 0 && twos > 0) {
            if (apply) {
                Decoder.takeOne((short) 1, node);
                Decoder.takeOne((short) 3, node);
                Decoder.takeOne((short) 2, node);
                commitSet(node);
            }
            found = true;
        } else if (fours > 0 && held > 2) {
            if (apply) {
                Decoder.takeOne((short) 4, node);
                Decoder.takeOne((short) 0, node);
                Decoder.takeOne((short) 0, node);
                commitSet(node);
            }
            found = true;
        }
        return found;
    }

    public static void tick(ObjectNode node) {
        ObjectNode world = (ObjectNode) Decoder.currentNode().session.slots[5];
        short stamp = Decoder.getTick(node);
        // The low 14 bits of int 1 are a countdown, decremented through addMasked; bit 0x4000 of
        // the same int is a separate flag.
        setIntAt(1, Decoder.addMasked(Decoder.getIntAt(1, node), -1, 16383, 0), node);
        int remaining = Decoder.maskedValue(Decoder.getIntAt(1, node), 16383, 0);
        int id = Decoder.getIdentifier(node);
        // At zero an inactive node is released; an active one is released only when flag 0x4000 is
        // set and its tick stamp differs from the current turn.
        if (remaining == 0 && !isActive(id, world)) {
            Decoder.release(node);
        }
        if (remaining == 0 && isActive(id, world)) {
            int expired = 0;
            if ((Decoder.getIntAt(1, node) & 0x4000) != 0 && stamp != currentTurn()) {
                expired = 1;
            }
            if (expired != 0) {
                Decoder.release(node);
            }
        }
        // Up to five children are collected and each is ticked recursively, even when this node
        // was just released.
        int[] children = new int[5];
        int childCount = collectChildren(id, children, world);
        for (int index = 0; index < childCount; index++) {
            tick(nodeById(children[index], world));
        }
    }

    public static void buildPacket(ObjectNode reader, Packet packet) {
        // The header is read in order: total length, list count, extra length and the keep flag.
        int total = Decoder.readInt(reader);
        int bodyLength = total;
        short count = Decoder.readShort(reader);
        short extra = Decoder.readShort(reader);
        boolean keep = Decoder.readBoolean(reader);
        // Base size is 33; a list adds 3 bytes per entry plus 12, so count 4 gives 24 and a size
        // of 57.
        int size = 33;
        int listBytes = count * 3;
        if (count > 0) {
            listBytes += 12;
            size = 33 + listBytes;
        }
        // An extra block adds its length plus 12 to the buffer and takes its length plus 4 out of
        // the body: extra 10 with total 100 leaves a body of 86.
        if (extra > 0) {
            size += extra + 12;
            bodyLength = total - (extra + 4);
        }
        // A body under 21 bytes cannot hold the fixed 21 bytes subtracted below, so it is
        // rejected.
        if (bodyLength < 21) {
            throw new IllegalArgumentException("Invalid packet length");
        }
        byte[] buffer = new byte[size + (4 + bodyLength - 21 + 10 + 4)];
        // Each writeString and copyBytes call returns the next write offset; listBytes bytes are
        // skipped after the first 17 copied bytes.
        int offset = Decoder.copyBytes(reader, 17, buffer, writeString("", buffer, 0)) + listBytes;
        if (extra > 0) {
            int second = offset + 1;
            // The extra block starts with two zero bytes and a big-endian 16-bit length: extra 300
            // writes 0, 0, 1, 44.
            buffer[offset] = 0;
            int third = second + 1;
            buffer[second] = 0;
            int fourth = third + 1;
            buffer[third] = (byte) (extra >>> 8);
            int fifth = fourth + 1;
            buffer[fourth] = (byte) (extra & 0xff);
            offset = Decoder.copyBytes(reader, extra + 4, buffer, writeString("", buffer, fifth));
        }
        // The tail is 4 copied bytes, a string, the body less 21 bytes, and a final string.
        writeString("", buffer, Decoder.copyBytes(reader, bodyLength - 21, buffer, writeString("", buffer, Decoder.copyBytes(reader, 4, buffer, offset))));
        encode(buffer, (byte[]) Decoder.getKey((byte) 33, false, false, reader), packet);
        // The buffer is encoded in any case; it is kept as the payload only when the keep flag was
        // set.
        if (!keep) {
            buffer = null;
        }
        packet.payload = buffer;
    }

    public static void ensureLoaded(ObjectNode node) {
        // Slot 1 doubles as the loaded mark, so the table is read only once.
        if ((ObjectNode) node.slots[1] == null) {
            ObjectNode content = new ObjectNode((TextItem) node.slots[2], 58);
            node.slots[1] = content;
            ObjectNode reader = new ObjectNode(41);
            reader.slots[2] = (ObjectNode) node.slots[1];
            // The first int is skipped; the second becomes int 0 of the node.
            Decoder.readInt(reader);
            setIntAt(0, 0, node);
            setIntAt(0, Decoder.readInt(reader), node);
            short count = Decoder.readShort(reader);
            // The array has one spare place after the count values, left at 0.
            node.slots[3] = new int[count + 1];
            for (int index = 0; index < count; index++) {
                int value = Decoder.readInt(reader);
                ((int[]) node.slots[3])[index] = value;
            }
        }
    }

    public static void updateView(ObjectNode node) {
        // Refreshes first, then hides the slot 8 node when there is one.
        refresh(node);
        if ((ObjectNode) node.slots[8] != null) {
            setVisible(false, (ObjectNode) node.slots[8]);
        }
        ObjectNode screen = (ObjectNode) node.slots[5];
        Widget first = (Widget) getSlot(6, screen);
        Widget second = (Widget) getSlot(7, screen);
        // Ints 7 and 5 are cut to a byte before being stored as the two widgets' states.
        first.state = (short) (byte) Decoder.getIntAt(7, node);
        second.state = (short) (byte) Decoder.getIntAt(5, node);
        Decoder.setSelection((Widget) node.slots[9], Decoder.getIntAt(4, node));
        getSlot(5, screen);
        getSlot(4, screen);
        // Int 6 picks which screen slot supplies the label text written into the widget in slot 4.
        TextItem label = (TextItem) getSlot(Decoder.getIntAt(6, node), screen);
        Decoder.setText((Widget) getSlot(4, screen), label);
    }
}
