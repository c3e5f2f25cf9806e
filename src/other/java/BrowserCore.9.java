/**
 * Gathers static logic for an event-driven card game and its interface. Input events are filtered
 * and packed into a bounded per-session queue, and suspend or stop events also pause or halt the
 * active model's sub-models. A deck of four card kinds is built, shuffled and drawn from, while
 * hand-trading code removes sets from a player's packed card array. Widget helpers move, rebuild
 * and lay out units and enable scroll arrows from scroll offsets or moved children. Loaders read
 * big-endian integer tables, build a font's character-to-frame lookup, measure text with it and
 * map a locale string to a numeric code.
 */
public final class BrowserCore {

    /**
     * Events are stored as longs in session.events under a lock on that array. Type 2 suspends the
     * session, and type 4 stops it and is the only type accepted while suspended or blocked.
     */
    public static void queueEvent(int code, int type, risk session) {
        if (!session.suspended && !session.blocked || type == 4) {
            // Once stopped, every later event is dropped, including a second type 4.
            if (session.stopped) {
                return;
            }
            switch (type) {
                case 0:
                case 1:
                    // ignoreRelease is consumed by the next type 0 or 1 event. A type 1 arriving
                    // then is dropped unless the last queued type was 0, but lastEventType is
                    // still updated.
                    if (session.ignoreRelease) {
                        session.ignoreRelease = false;
                        if (type == 1 && session.lastEventType != 0) {
                            session.lastEventType = type;
                            return;
                        }
                    }
                    break;
                case 2:
                    session.suspended = true;
                    // wasRunning is sampled before the sub-models are suspended below, so it
                    // reflects the state just before the suspend.
                    session.wasRunning = isRunning(Chooser.getActiveModel());
                    if (Chooser.getActiveModel().phase != 0) {
                        ModelData active = Chooser.getActiveModel();
                        acquireLock();
                        // The loop bound of 1 means only the first board in slots[1] is visited.
                        for (int index = 0; index < 1; index++) {
                            Chooser.suspendModel(((Board[]) active.slots[1])[index].content);
                        }
                        Chooser.releaseLock();
                    } else {
                        setActive(true, Chooser.getActiveModel());
                    }
                    resetModel(getCachedState());
                    // Suspending empties the queue, so the suspend event itself is then stored at
                    // index 0.
                    synchronized (session.events) {
                        session.eventCount = 0;
                        break;
                    }
                case 4:
                    // Each sub-model is stopped only if its limit is nonzero. limit is read under
                    // the lock, and the lock is released before stopModel is called.
                    if (Chooser.getActiveModel().phase != 0) {
                        ModelData active = Chooser.getActiveModel();
                        acquireLock();
                        for (int index = 0; index < 1; index++) {
                            ModelData entry = ((Board[]) active.slots[1])[index].content;
                            acquireLock();
                            short limit = entry.limit;
                            Chooser.releaseLock();
                            if (limit != 0) {
                                Chooser.stopModel(((Board[]) active.slots[1])[index].content);
                            }
                        }
                        Chooser.releaseLock();
                    }
                    setActive(false, Chooser.getActiveModel());
                    session.stopped = true;
                    break;
                default:
                    break;
            }
            // Caps differ by type, so ordinary events cannot fill the queue. Type 0 is refused at
            // 5 queued entries, types 2 and 4 at 8, and all other types at 6. For example, with 6
            // entries queued a type 1 is dropped but a type 4 is still stored.
            int accept = 1;
            synchronized (session.events) {
                switch (type) {
                    case 0:
                        if (session.eventCount >= 5) {
                            accept = 0;
                        }
                        break;
                    case 2:
                    case 4:
                        if (session.eventCount >= 8) {
                            accept = 0;
                        }
                        break;
                    default:
                        if (session.eventCount >= 6) {
                            accept = 0;
                        }
                        break;
                }
                if (accept != 0) {
                    // Masking with 0xffffffffL stops a negative code from sign-extending into the
                    // type bits. For example, code -1 with type 2 packs to 0x2FFFFFFFF.
                    session.lastEventType = type;
                    // low 32 bits hold the code, high bits the event type
                    session.events[session.eventCount++] = code & 0xffffffffL | (long) type << 32;
                }
            }
            return;
        }
    }

    /**
     * Fills the 44-slot deck in slots[36] with 14 each of kinds 1, 2 and 3 plus 2 of kind 4, minus
     * the cards players already hold. The unused tail is filled with 0, and only the filled front
     * part is then shuffled.
     */
    private static void shuffleDeck(ModelData model) {
        int filled = 0;
        int countOne = 14;
        int countThree = 14;
        int countTwo = 14;
        int countFour = 2;
        // cards already held by players are not in the deck
        for (int player = 0; player < (byte) Chooser.readByteField(6, model); player++) {
            if (((int[]) model.slots[22])[player] != 0) {
                for (int card = 0; card < ((int[]) model.slots[22])[player]; card++) {
                    if (((int[][]) model.slots[35])[player][card] == 2) {
                        countTwo--;
                    } else if (((int[][]) model.slots[35])[player][card] == 3) {
                        countThree--;
                    } else if (((int[][]) model.slots[35])[player][card] == 1) {
                        countOne--;
                    } else if (((int[][]) model.slots[35])[player][card] == 4) {
                        countFour--;
                    }
                }
            }
        }
        // total is the number of real cards left. For example, if players hold three kind-1 cards,
        // countOne is 11 and total is 41, so slots 41 to 43 become kind 0.
        int total = countOne + countThree + countTwo + countFour;
        do {
            short pick = Chooser.randomBetween((short) 0, (short) 3);
            // Once every real card is placed, pick is forced to 4 so the rest of the 44 slots get
            // kind 0.
            if (filled >= total) {
                pick = 4;
            }
            int kind;
            if (pick == 0) {
                if (countOne <= 0) {
                    // In a do-while, continue goes to the loop test, so an exhausted kind just
                    // causes a new random pick without advancing filled.
                    continue;
                }
                kind = 1;
                countOne--;
            } else if (pick == 1) {
                if (countTwo <= 0) {
                    continue;
                }
                kind = 2;
                countTwo--;
            } else if (pick == 2) {
                if (countThree <= 0) {
                    continue;
                }
                kind = 3;
                countThree--;
            } else if (pick == 3) {
                if (countFour <= 0) {
                    continue;
                }
                kind = 4;
                countFour--;
            } else {
                kind = 0;
            }
            ((short[]) model.slots[36])[filled++] = (short) kind;
        } while (filled < 44);
        short rounds = Chooser.randomBetween((short) 1, (short) 5);
        // Each round swaps every position in 0..total-1 with a random position in the same range,
        // so the empty kind-0 tail never moves forward.
        for (int round = 0; round < rounds; round++) {
            for (int pos = 0; pos < total; pos++) {
                int last = total - 1;
                int swap;
                if (last == 0) {
                    swap = 0;
                } else {
                    swap = 0 + Chooser.nextRandom(false) % (last - 0 + 1);
                }
                short tmp = ((short[]) model.slots[36])[pos];
                ((short[]) model.slots[36])[pos] = ((short[]) model.slots[36])[swap];
                ((short[]) model.slots[36])[swap] = tmp;
            }
        }
        // Field 4 is reset to 0 after the deck is rebuilt.
        Chooser.writeField(4, 0, model);
    }

    /**
     * Dispatches on the model's tag. Tag 63 handles game keys, tag 87 delegates to the children in
     * slots 8 and 9, tag 22 only accepts key 27 in phase 13, and tags 85 and 25 and every other
     * tag return false.
     */
    private static boolean handleMenuKey(int key, ModelData model) {
        byte tag = model.tag;
        if (tag != 63) {
            if (tag != 85 && tag != 25) {
                if (tag != 87) {
                    if (tag != 22) {
                        return false;
                    }
                    boolean handled = false;
                    switch (currentPhase((ModelData) getSingleton().model.slots[6])) {
                        case 13:
                            if (key == 27) {
                                handled = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Field 3 is cleared for every key on a tag-22 model, whether or not the key
                    // was handled.
                    Chooser.writeField(3, 0, model);
                    return handled;
                }
                boolean handled;
                // slots[8] is tried first, and slots[9] is consulted only if slots[8] is absent or
                // did not handle the key.
                if ((ModelData) model.slots[8] != null && handleMenuKey(key, (ModelData) model.slots[8])) {
                    handled = true;
                } else if ((ModelData) model.slots[9] != null && handleMenuKey(key, (ModelData) model.slots[9])) {
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
            return false;
        }
        boolean handled = false;
        ModelData game = (ModelData) getSingleton().model.slots[6];
        byte phase = currentPhase(game);
        boolean result;
        // A nonzero health on the game's lookup entry blocks all key handling for tag 63.
        if (Chooser.lookupEntry(game).health != 0) {
            result = false;
        } else {
            switch (phase) {
                case 4:
                case 6:
                case 12:
                case 21:
                case 36:
                case 42:
                    // Accepted keys are 1-4, 7-11 and 13-17. Field 11 becomes 5 when field 5 is
                    // above 1, otherwise it becomes 1 and field 5 is cleared.
                    if (key >= 7 && key <= 11 || key >= 13 && key <= 17 || key >= 1 && key <= 4) {
                        model.priority = 1;
                        if (fieldValue(5, model) > 1) {
                            Chooser.writeField(11, 5, model);
                        } else {
                            Chooser.writeField(11, 1, model);
                            Chooser.writeField(5, 0, model);
                        }
                        handled = true;
                        break;
                    }
                    // In phase 12 keys 20, 5 and 12 clear field 5 but still report the key as not
                    // handled.
                    if (phase == 12 && (key == 20 || key == 5 || key == 12)) {
                        Chooser.writeField(5, 0, model);
                    }
                    break;
                default:
                    break;
            }
            result = handled;
        }
        return result;
    }

    /**
     * Shifts the root unit and all its dependants by the same delta. Up to 42 child models are
     * moved, each with a re-centred label, followed by the 6 units in slots[6] and the first
     * field-9 units in slots[7].
     */
    public static void translate(short dx, short dy, ModelData model) {
        if (dx == 0 && dy == 0) {
            return;
        }
        moveBy(dx, dy, (Unit) model.slots[3]);
        for (int index = 0; index < 42; index++) {
            if (((ModelData[]) model.slots[10])[index] != null) {
                ModelData child = ((ModelData[]) model.slots[10])[index];
                if (dx != 0 || dy != 0) {
                    moveBy(dx, dy, (Unit) child.slots[3]);
                    // The slot-4 unit is set vertically centred on the slot-3 unit. For example,
                    // with a 20-high box at y=100 and a 10-high label, the label goes to y=105 and
                    // keeps its own health value as the first coordinate.
                    setPosition(((Unit) child.slots[3]).health, (short) (((Unit) child.slots[3]).y + (((Unit) child.slots[3]).level - ((Unit) child.slots[4]).level) / 2),
                            (Unit) child.slots[4]);
                }
            }
        }
        for (int index = 0; index < 6; index++) {
            moveBy(dx, dy, ((Unit[]) model.slots[6])[index]);
        }
        for (int index = 0; index < fieldValue(9, model); index++) {
            moveBy(dx, dy, ((Unit[]) model.slots[7])[index]);
        }
    }

    /**
     * Activation happens only once per item. While limit is 0 the item's field-1 value is applied
     * to the game unless the item is excluded, and the item's slot-3 unit is shown and its slot-4
     * unit hidden. Later calls only re-mark the item as selected.
     */
    private static void activateItem(ModelData item, ModelData other) {
        ModelData game = (ModelData) getSingleton().model.slots[6];
        if (item.limit != 0) {
            Chooser.markSelected(item);
        } else {
            item.limit = 1;
            if (!isExcluded(item)) {
                Chooser.applyValue(Chooser.readField(1, item), game);
            }
            Chooser.markSelected(item);
            Chooser.updateDisplay(item);
            Chooser.setVisible(true, (Unit) item.slots[3]);
            Chooser.setVisible(false, (Unit) item.slots[4]);
        }
        ModelData state = (ModelData) getSingleton().model.slots[6];
        byte player = currentPlayerIndex(state);
        int value = Chooser.readField(1, item);
        // Field 17 counts consecutive activations while the current player's entry has nonzero
        // health, and resets to 0 otherwise. The activated item's field-1 value is then recorded
        // per player in slots[29].
        if (((ModelData[]) state.slots[20])[player].health != 0) {
            Chooser.writeField(17, fieldValue(17, state) + 1, state);
        } else {
            Chooser.writeField(17, 0, state);
        }
        ((int[]) state.slots[29])[player] = value;
    }

    private static void handlePendingFlag(ModelData model) {
        // Bit 2 of field 0 marks pending work. The bit is cleared only at the end, so the teardown
        // runs once per time the bit is set.
        if ((Chooser.readField(0, model) & 2) != 0) {
            Unit root = getSingleton();
            ModelData ui = (ModelData) root.model.slots[5];
            Chooser.sendCommand(98307, ui);
            Chooser.sendCommand(-2146238437, ui);
            Chooser.sendCommand(32769, ui);
            ModelData dialog = (ModelData) root.model.slots[11];
            resetDialog(dialog);
            resetModel(((Board) dialog.slots[0]).content);
            Chooser.attachBoard((Board) null, ((Board) dialog.slots[0]).content);
            ModelData panel = (ModelData) dialog.slots[1];
            // The panel's slot-2 model is disposed and the slot nulled, so a repeated pass skips
            // it.
            if ((ModelData) panel.slots[2] != null) {
                Chooser.dispose((ModelData) panel.slots[2]);
                panel.slots[2] = null;
            }
            Chooser.sendCommand(229383, ui);
            storeField(0, Chooser.readField(0, model) & ~2, model);
        }
    }

    /**
     * Dispatches on tag. Tags 86, 85, 25 and 87 only rebuild. Tag 35 rebuilds and recurses into
     * slots[8]. Tag 77 only creates a unit into slots[0]. Tags 69, 13, 41 and all unlisted tags
     * rebuild, recurse into slots[8] and store a new unit built from slots[5] in slots[9].
     */
    private static void rebuildWidget(ModelData model) {
        byte tag = model.tag;
        if (tag != 86 && tag != 85 && tag != 25) {
            if (tag != 69 && tag != 13 && tag != 41) {
                if (tag != 35) {
                    if (tag != 87) {
                        if (tag != 77) {
                            Chooser.rebuild(model);
                            if ((ModelData) model.slots[8] != null) {
                                rebuildWidget((ModelData) model.slots[8]);
                            }
                            Unit unit = (Unit) Chooser.createUnit(-1, (ModelData) model.slots[5]);
                            model.slots[9] = unit;
                            return;
                        }
                        Unit unit = (Unit) Chooser.createUnit(0, (ModelData) ((ModelData) model.slots[1]).slots[1]);
                        model.slots[0] = unit;
                        return;
                    }
                    Chooser.rebuild(model);
                    return;
                }
                Chooser.rebuild(model);
                if ((ModelData) model.slots[8] != null) {
                    rebuildWidget((ModelData) model.slots[8]);
                }
                return;
            }
            Chooser.rebuild(model);
            if ((ModelData) model.slots[8] != null) {
                rebuildWidget((ModelData) model.slots[8]);
            }
            Unit unit = (Unit) Chooser.createUnit(-1, (ModelData) model.slots[5]);
            model.slots[9] = unit;
            return;
        }
        Chooser.rebuild(model);
    }

    /**
     * Links the unit to its content and its footer's two arrows (previous = down, ally = up, owner
     * = content), puts the packet's text into the first child and sizes it. When the text
     * overflows, the visible area shrinks to make room for the footer.
     */
    public static void layoutList(Unit unit, Packet packet) {
        Unit content = Chooser.childAt(0, unit);
        Unit footer = Chooser.childAt(1, unit);
        Unit upArrow = Chooser.childAt(0, footer);
        Unit downArrow = Chooser.childAt(1, footer);
        short width = unit.speed;
        short height = unit.level;
        int visibleHeight = height;
        short footerHeight = footer.level;
        unit.previous = downArrow;
        unit.ally = upArrow;
        unit.owner = content;
        Unit first = unit.children[0];
        bindContent(content, first);
        setText(packet, first);
        setSize(width, height, first);
        int rowHeight = Chooser.lineHeight(first.board);
        // text taller than the box: make room for the footer and snap to whole rows
        if (first.cell > height / rowHeight) {
            // Example: height 100, rowHeight 12 and footer 20. Here 100/12 is 8 rows, so if
            // first.cell is above 8, visibleHeight becomes 12*(80/12), which is 72, and the footer
            // is placed at y=80.
            visibleHeight = rowHeight * ((height - footerHeight) / rowHeight);
            setPosition(footer.health, (short) (height - footerHeight), footer);
        }
        // Without overflow the content keeps the full height and the footer stays where it was.
        setSize(width, (short) visibleHeight, content);
        Chooser.invalidate(unit);
    }

    /**
     * For units other than type 11, each arrow is enabled from pixel offsets at the start and end
     * of the scroll range. For type 11, the timer is compared with the first and last moved
     * children, and while paused both arrows are enabled.
     */
    public static void updateScrollArrows(Unit unit) {
        if (unit.type != 11) {
            if (unit.previous != null && unit.score > 0) {
                short[] offsets = new short[2];
                Unit startOwner = unit.owner;
                Chooser.computeOffset(offsets, Chooser.scrollStart(unit), false, startOwner);
                Unit up = unit.ally;
                boolean enableUp;
                // A negative second offset at the scroll start means content lies before the view,
                // so up is enabled. A positive one at the end enables down.
                if (offsets[1] < 0) {
                    enableUp = true;
                } else {
                    enableUp = false;
                }
                Chooser.setEnabled(enableUp, up);
                Unit endOwner = unit.owner;
                Chooser.computeOffset(offsets, Chooser.scrollEnd(unit), true, endOwner);
                Unit down = unit.previous;
                boolean enableDown;
                if (offsets[1] > 0) {
                    enableDown = true;
                } else {
                    enableDown = false;
                }
                Chooser.setEnabled(enableDown, down);
            }
            return;
        }
        if (unit.previous != null) {
            if (!unit.paused) {
                int current = unit.timer;
                int last = unit.score - 1;
                int lastMoved = -1;
                int firstMoved = -1;
                // The scan runs from both ends at once, so each bound is the nearest moved child
                // to its end.
                for (int index = 0; index < unit.score; index++) {
                    if (firstMoved == -1 && unit.children[index].moved) {
                        firstMoved = index;
                    }
                    if (lastMoved == -1 && unit.children[last - index].moved) {
                        lastMoved = last - index;
                    }
                    // stop once both ends are found
                    if ((firstMoved | lastMoved) != -1) {
                        break;
                    }
                }
                Unit down = unit.previous;
                boolean enableDown;
                // Example: score 5, children 1 and 3 moved, timer 3. Then down is off because 3 is
                // not below 3, and up is on because 3 is above 1. If no child moved, both bounds
                // stay -1, so down is off and up is on whenever the timer is 0 or more.
                if (current < lastMoved) {
                    enableDown = true;
                } else {
                    enableDown = false;
                }
                Chooser.setEnabled(enableDown, down);
                Unit up = unit.ally;
                boolean enableUp;
                if (current > firstMoved) {
                    enableUp = true;
                } else {
                    enableUp = false;
                }
                Chooser.setEnabled(enableUp, up);
                return;
            }
            Chooser.setEnabled(true, unit.previous);
            Chooser.setEnabled(true, unit.ally);
        }
    }

    /**
     * Checks sets in a fixed order: three of kind 1, of kind 3 or of kind 2, then one of each,
     * then a kind-4 card with two other cards. Only the first match is taken. With perform false
     * it only reports whether a trade is possible.
     */
    private static boolean tryTradeCards(boolean perform, ModelData model) {
        boolean possible = false;
        byte player = (byte) Chooser.readByteField(1, model);
        int cardCount = ((int[]) model.slots[22])[player];
        int ones = Chooser.countCards((short) 1, model);
        int threes = Chooser.countCards((short) 3, model);
        int twos = Chooser.countCards((short) 2, model);
        int wilds = Chooser.countCards((short) 4, model);
        if (ones >= 3) {
            if (perform) {
                removeCard((short) 1, model);
                removeCard((short) 1, model);
                removeCard((short) 1, model);
                finishTrade(model);
            }
            possible = true;
        } else if (threes >= 3) {
            if (perform) {
                removeCard((short) 3, model);
                removeCard((short) 3, model);
                removeCard((short) 3, model);
                finishTrade(model);
            }
            possible = true;
        } else if (twos >= 3) {
            if (perform) {
                removeCard((short) 2, model);
                removeCard((short) 2, model);
                removeCard((short) 2, model);
                finishTrade(model);
            }
            possible = true;
        } else if (ones > 0 && threes > 0 && twos > 0) {
            if (perform) {
                removeCard((short) 1, model);
                removeCard((short) 3, model);
                removeCard((short) 2, model);
                finishTrade(model);
            }
            possible = true;
        } else if (wilds > 0 && cardCount > 2) {
            if (perform) {
                removeCard((short) 4, model);
                removeCard((short) 0, model);
                removeCard((short) 0, model);
                finishTrade(model);
            }
            possible = true;
        }
        return possible;
    }

    /**
     * Removes one card of the given kind from the current player's hand in slots[35], or any card
     * when kind is 0, and then re-packs the hand. Only the first count entries are scanned, which
     * relies on cards being packed at the front.
     */
    private static void removeCard(short kind, ModelData model) {
        byte player = (byte) Chooser.readByteField(1, model);
        int count = ((int[]) model.slots[22])[player];
        for (int index = 0; index < count; index++) {
            if (kind != 0) {
                if (((int[][]) model.slots[35])[player][index] == kind) {
                    ((int[][]) model.slots[35])[player][index] = 0;
                    ((int[]) model.slots[22])[player]--;
                    break;
                }
            } else if ((((int[][]) model.slots[35])[player][index] != 4 || count - (index + 1) <= 0) && ((int[][]) model.slots[35])[player][index] != 0) {
                ((int[][]) model.slots[35])[player][index] = 0;
                ((int[]) model.slots[22])[player]--;
                break;
            }
        }
        // The hand is assumed to have 9 entries. Sorting descending keeps the hand packed and
        // grouped by kind, highest kind first.
        short[] sorted = new short[9];
        for (int index = 0; index < 9; index++) {
            sorted[index] = (short) ((int[][]) model.slots[35])[player][index];
        }
        // bubble sort, descending, so empty slots move to the end
        int swapped = 1;
        while (swapped == 1) {
            swapped = 0;
            for (int pos = 0; pos < 8; pos++) {
                if (sorted[pos + 1] > sorted[pos]) {
                    short tmp = sorted[pos + 1];
                    sorted[pos + 1] = sorted[pos];
                    sorted[pos] = tmp;
                    swapped = 1;
                }
            }
        }
        for (int pos = 0; pos < 9; pos++) {
            ((int[][]) model.slots[35])[player][pos] = sorted[pos];
        }
    }

    /**
     * Maps a locale-like string to a numeric code. Strings shorter than 2 give 1, "menu" gives 2,
     * and full "engb" and "enus" get their own codes. Otherwise the first two letters select de,
     * en, es or fr, and anything else falls back to 1.
     */
    private static short detectLanguage(Packet packet) {
        if (textLength(packet.data) < 2) {
            return 1;
        }
        Chooser.normalize(packet);
        byte[] separators = new byte[3];
        separators[0] = 32;
        separators[1] = 95;
        separators[2] = 45;
        // Only the first space, underscore and hyphen are removed, one each. For example, if
        // normalization yields "en-gb", dropping the hyphen gives "engb" and the result is 4102.
        for (int index = 0; index < 3; index++) {
            byte separator = separators[index];
            int length = textLength(packet.data);
            int pos = 0;
            int found;
            while (true) {
                if (pos >= length) {
                    found = -1;
                    break;
                }
                if (packet.data[pos] == separator) {
                    found = pos;
                    break;
                }
                pos++;
            }
            if (found != -1) {
                Chooser.deleteRange(found, 1, packet);
            }
        }
        if (textEquals(Chooser.fromString("menu"), packet)) {
            return 2;
        }
        if (textEquals(Chooser.fromString("engb"), packet)) {
            return 4102;
        }
        if (textEquals(Chooser.fromString("enus"), packet)) {
            return 8198;
        }
        // The packet is truncated in place to its first two characters, so the caller sees the
        // modified text afterwards.
        Chooser.assign(Chooser.substring(0, 2, packet), packet);
        if (textEquals(Chooser.fromString("de"), packet)) {
            return 5;
        }
        if (textEquals(Chooser.fromString("en"), packet)) {
            return 6;
        }
        if (textEquals(Chooser.fromString("es"), packet)) {
            return 7;
        }
        if (textEquals(Chooser.fromString("fr"), packet)) {
            return 9;
        }
        return 1;
    }

    /**
     * Sums charWidth over count characters from start, or to the end of the text when count is
     * negative. The first and last measured characters are flagged so charWidth can treat the
     * edges differently.
     */
    private static int measureText(Packet packet, int start, int count, boolean flag, Board font) {
        int result;
        if (count == 0) {
            result = 0;
        } else {
            ModelData glyphs = font.glyphModel;
            Sprite sprite = font.glyphSprite;
            int remaining = count;
            int width = 0;
            int pos = start;
            if (count < 0) {
                remaining = textLength(packet.data) - start;
            }
            if (remaining > 0) {
                boolean first = true;
                byte tail;
                // trailing characters without a glyph are not measured
                do {
                    tail = packet.data[start + remaining - 1];
                } while ((tail == -1 || tail == 10 || glyphIndex(tail, glyphs) == 255) && --remaining > 0);
                while (remaining-- > 0) {
                    int previous = width;
                    int current = pos;
                    pos++;
                    byte ch = packet.data[current];
                    boolean isFirst = first;
                    boolean isLast;
                    if (remaining <= 0) {
                        isLast = true;
                    } else {
                        isLast = false;
                    }
                    width = previous + charWidth(sprite, ch, isFirst, isLast, flag, glyphs);
                    first = false;
                }
            }
            result = width;
        }
        return result;
    }

    /**
     * Lazily builds the index table once, while slots[0] is null. The first two ints of the stream
     * are skipped, then a short count is read and that many ints follow. The array has count+1
     * entries, so the last one stays 0.
     */
    public static void loadIndexTable(ModelData model) {
        if ((ModelData) model.slots[0] == null) {
            ModelData stream = new ModelData((Packet) model.slots[1], 76);
            model.slots[0] = stream;
            ModelData reader = new ModelData(8);
            reader.slots[2] = (ModelData) model.slots[0];
            Chooser.readInt(reader);
            Chooser.readInt(reader);
            short count = readShort(reader);
            model.slots[2] = new int[count + 1];
            for (int index = 0; index < count; index++) {
                int value = Chooser.readInt(reader);
                ((int[]) model.slots[2])[index] = value;
            }
        }
    }

    /**
     * Loads a font's glyph model and sprite. If the glyph model's type chain reaches tag 26, the
     * model's frame data is shared with the sprite and a character-to-frame lookup is built in
     * glyphModel.slots[2].
     */
    private static void loadFont(ModelData source, Board font) {
        font.glyphModel = (ModelData) loadResource((byte) -92, true, false, source);
        font.glyphSprite = (Sprite) loadResource((byte) 5, true, false, source);
        ModelData glyphs = font.glyphModel;
        if (glyphs instanceof ModelData) {
            byte tag = ((ModelData) glyphs).tag;
            byte[] parents = Chooser.parentTags;
            int isFontType;
            // walk up the type chain looking for tag 26
            while (true) {
                if (tag == 26) {
                    isFontType = 1;
                    break;
                }
                // Tag -1 ends the parent chain, meaning the model is not of the font type.
                if (tag == -1) {
                    isFontType = 0;
                    break;
                }
                tag = parents[tag];
            }
            if (isFontType != 0) {
                font.glyphSprite.frames = (short[]) font.glyphModel.slots[1];
                short[] frames = font.glyphSprite.frames;
                int count = font.glyphSprite.frameCount();
                ModelData glyphModel = font.glyphModel;
                // lookup[1] holds the range size, so 0 means the table is unbuilt. Once filled it
                // is never rebuilt.
                if (((short[]) glyphModel.slots[2])[1] == 0) {
                    // Each frame uses 8 shorts, and the low byte of the eighth is the character
                    // code. The range runs from the first frame's code to the last frame's code.
                    int firstChar = frames[7] & 0xff;
                    int lastChar = frames[(count - 1 << 3) + 7] & 0xff;
                    short[] lookup = (short[]) glyphModel.slots[2];
                    for (int ch = firstChar; ch <= lastChar; ch++) {
                        lookup[2 + ch - firstChar] = -1;
                    }
                    for (int index = 0; index < count; index++) {
                        // Example: firstChar 32 with 'A' (65) in frame 10 gives lookup[2+33] = 10.
                        // Codes with no frame in the range keep -1.
                        lookup[2 + (frames[(index << 3) + 7] & 0xff) - firstChar] = (short) index;
                    }
                    lookup[0] = (short) firstChar;
                    lookup[1] = (short) (lastChar - firstChar + 1);
                    return;
                }
            }
            return;
        }
    }

    /**
     * A packet of kind 3 gets a short length and that many raw bytes in data. Any other kind gets
     * an int count, stored in offset, followed by count big-endian ints in values.
     */
    private static void readEntry(ModelData source, Packet packet) {
        if (packet.kind != 3) {
            packet.offset = Chooser.readInt(source);
            int count = packet.offset;
            byte[] raw = new byte[count * 4];
            Chooser.readFully(raw, 0, count * 4, (ModelData) source.slots[2]);
            int[] values = new int[count];
            int out = 0;
            int pos = 0;
            int end = count << 2;
            // big-endian 32-bit values
            while (pos < end) {
                int second = pos + 1;
                int third = second + 1;
                // raw[pos] needs no mask because shifting by 24 discards its sign-extended bits.
                // For example, bytes 00 00 01 02 decode to 258.
                int high = (raw[second] & 0xff) << 16 | raw[pos] << 24 | (raw[third] & 0xff) << 8;
                int fourth = third + 1;
                pos = fourth + 1;
                values[out] = high | raw[fourth] & 0xff;
                out++;
            }
            packet.values = values;
            return;
        }
        // Setting data to null first releases the old array before the new bytes are read.
        short length = readShort(source);
        packet.data = null;
        packet.data = readBytes(length, source);
    }
}
