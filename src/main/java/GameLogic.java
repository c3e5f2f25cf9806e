/**
 * Game logic helpers: movement toward the selected target, command dispatch
 * and line breaking of text.
 */
public final class GameLogic {
    public static byte[] buffer;
    public static byte[] scratchBytes;
    public static risk midlet;
    public static byte[] scratchBytes2;
    public static short frameCounter;
    public static risk app;
    public static VmState currentState;
    public static boolean isActive;
    public static int counter;
    public static short[] shortBuffer;
    public static int[] intBuffer;
    public static Object lock;
    public static boolean enabled = true;
    public static VmState activeUnit;

    /**
     * Advances the movement of the given record by one step.
     *
     * @param record the record of the moving object
     */
    public static void advanceTurn(final VmState record) {

        // The target view record comes from slot 6 of the player sprite's cards. The same record
        // is then passed to hasCounter, getGroupAt, dispatchAction and refreshStatus, so both
        // phases below act on one shared target.
        final VmState targetViewRecord = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];

        // Int slot 9 of the record picks the phase. A value of -1 runs the aiming step. Every
        // branch of that step that finishes sets slot 9 to -2. Any other value, including -2 and
        // 0, runs the shrinking step, which writes 0 to slot 9 once the box is gone.
        if (Actions.getIntAt(9, record) == -1) {
            final int targetIndex = Actions.getIndexX(targetViewRecord);
            // The target's box is read from the GameState at slots[3] of the indexed entry of
            // slots[14]. posX is the left edge, level is the width, posY is the top and cost is
            // the height. For example, posX 10 and level 30 give a right edge of 40, and the sums
            // wrap if they pass the short range.
            short targetLeft = ((GameState) ((VmState[]) record.slots[14])[targetIndex].slots[3]).posX;
            short targetTop = ((GameState) ((VmState[]) record.slots[14])[targetIndex].slots[3]).level;
            final short packedTargetVolume = ((GameState) ((VmState[]) record.slots[14])[targetIndex].slots[3]).posY;
            short boxRight = (short) (targetLeft + targetTop);
            short boxBottom = (short) (packedTargetVolume + ((GameState) ((VmState[]) record.slots[14])[targetIndex].slots[3]).cost);
            // The record is marked busy before any branch runs. Only the shrinking step clears
            // limit back to 0, once the box has reached zero.
            record.limit = 1;
            // The hasCounter test is checked first, so it wins over a linked node at slots[12] and
            // over the box test.
            if (ActionHandler.hasCounter(targetViewRecord)) {
                Actions.updateTracks(false, true, record);
                // When the target's group is in state 0, shorts 7 and 8 get the offset between the
                // record's shorts 3 and 4 and the indexed slot's limit and baseIndex. Short 0 is
                // also raised.
                final boolean targetAttactableWindow = Actions.getGroupAt(targetViewRecord).state == 0;
                if (targetAttactableWindow) {
                    ActionHandler.setShortAt(7, (short) (ActionHandler.getShortAt(3, record) - Actions.getSlotAt(targetIndex, record).limit), record);
                    ActionHandler.setShortAt(8, (short) (ActionHandler.getShortAt(4, record) - Actions.getSlotAt(targetIndex, record).baseIndex), record);
                    ActionHandler.setShortAt(0, (short) 1, record);
                }
                Actions.setIntAt(9, -2, record);
            } else if ((VmState) record.slots[12] != null) {
                // A linked node at slots[12] wins over the box test. The record steers to the node
                // index held in that node's int 1, and action 47 is sent to the target view.
                Actions.steerToNode(ActionHandler.getIntAt(1, (VmState) record.slots[12]), record);
                ActionHandler.dispatchAction((byte) 47, targetViewRecord);
                ActionHandler.setShortAt(0, (short) 1, record);
                Actions.setIntAt(9, -2, record);
            } else if (targetLeft < ActionHandler.getShortAt(5, record) && ActionHandler.getShortAt(5, record) < boxRight &&
                    packedTargetVolume < ActionHandler.getShortAt(6, record) && ActionHandler.getShortAt(6, record) < boxBottom) {
                // The point lies inside the target's box: select the target.
                Actions.steerToNode(targetIndex, record);
                ActionHandler.setShortAt(0, (short) 1, record);
                Actions.setIntAt(9, -2, record);
            } else {
                // Multiplication and division bind before the subtraction, left to right, and the
                // division truncates. For example, short 3 = 100, short 5 = 50, short 14 = 4 and
                // short 20 = 2 give 100 - 200/2 = 0. Short 20 or short 16 being zero throws
                // ArithmeticException.
                final short deltaX = (short) (ActionHandler.getShortAt(3, record) - ActionHandler.getShortAt(5, record) * ActionHandler.getShortAt(14, record) / ActionHandler.getShortAt(20, record));
                final short deltaY = (short) (ActionHandler.getShortAt(4, record) - ActionHandler.getShortAt(6, record) * ActionHandler.getShortAt(10, record) / ActionHandler.getShortAt(16, record));
                // A zero offset on both axes ends aiming. The record steers to -1 instead of a
                // node index and action 47 is sent, as in the slots[12] branch.
                if (deltaX == 0 && deltaY == 0) {
                    Actions.steerToNode(-1, record);
                    ActionHandler.dispatchAction((byte) 47, targetViewRecord);
                    ActionHandler.setShortAt(0, (short) 1, record);
                    Actions.setIntAt(9, -2, record);
                } else {
                    // With a nonzero offset, slot 9 stays at -1. The next call recomputes the
                    // offset from the current shorts instead of finishing.
                    ActionHandler.setShortAt(0, (short) 1, record);
                    ActionHandler.setShortAt(7, deltaX, record);
                    ActionHandler.setShortAt(8, deltaY, record);
                }
            }
        } else {
            // Shrink the box by 40 per step until it is gone.
            short xDiff = ((GameState) record.slots[8]).level;
            short yDiff = ((GameState) record.slots[8]).cost;
            // Only positive sizes shrink, and each is clamped at 0 so it never goes negative. For
            // example, 70 becomes 30 and then 0 on the second step, while a negative size is
            // passed on unchanged.
            if (xDiff > 0) {
                xDiff -= 40;
                if (xDiff < 0) {
                    xDiff = 0;
                }
            }
            if (yDiff > 0) {
                yDiff -= 40;
                if (yDiff < 0) {
                    yDiff = 0;
                }
                // These deselections sit inside the height test, so they run on every step while
                // the height is still positive. They do not run once it is 0.
                if (ActionHandler.hasCounter(targetViewRecord)) {
                    // For a target with a counter, an enabled slot 7 triggers three things. Items
                    // 5 and 6 of the linked state are deselected along with slot 7, and the busy
                    // markers plus int 16 of the target are cleared.
                    if (((GameState) record.slots[7]).enabled) {
                        final VmState playerViewRecord = ActionHandler.getLinkedState(targetViewRecord);
                        ActionHandler.setSelected2(false, (GameState) Actions.getItemAt(5, playerViewRecord));
                        ActionHandler.setSelected2(false, (GameState) Actions.getItemAt(6, playerViewRecord));
                        ActionHandler.setSelected2(false, (GameState) record.slots[7]);
                        targetViewRecord.baseIndex = 0;
                        record.limit = 0;
                        Actions.setIntAt(16, 0, targetViewRecord);
                    }
                } else if (((GameState) record.slots[6]).enabled) {
                    ActionHandler.setSelected2(false, (GameState) record.slots[6]);
                }
            }
            // Both sizes at zero closes the box. Ints 3 and 9 are reset, so a later call takes the
            // shrinking path until something writes -1 to slot 9 again.
            if (xDiff == 0 && yDiff == 0) {
                Actions.setIntAt(3, 0, record);
                Actions.setIntAt(9, 0, record);
                ActionHandler.setSelected2(false, (GameState) record.slots[8]);
                if (Actions.getGroupAt(targetViewRecord).state != 0) {
                    // When the target's group is not in state 0, action 42 is sent unless the
                    // slot-4 byte is 21 or 4.
                    if (ActionHandler.getSlot4Byte(targetViewRecord) != 21 && ActionHandler.getSlot4Byte(targetViewRecord) != 4) {
                        ActionHandler.dispatchAction((byte) 42, targetViewRecord);
                    }
                } else {
                    // For a group in state 0, a byte-five value of 2 first copies the pair from
                    // the target's counters. The status is refreshed in every case.
                    if (Actions.getByteAtFive(targetViewRecord) == 2) {
                        ActionHandler.copyPair(ActionHandler.getTarget(targetViewRecord).counters);
                    }
                    ActionHandler.refreshStatus(targetViewRecord);
                }
                record.limit = 0;
                targetViewRecord.baseIndex = 0;
            }
            // The shrunken sizes go to setOffset on every call, including the step that reaches
            // zero.
            Actions.setOffset(xDiff, yDiff, (GameState) record.slots[8]);
        }
    }

    /**
     * Runs the command with the given id.
     *
     * @param eventId the command id
     * @param record  the record holding the current node at {@code slots[0]}
     *                and its list at {@code slots[1]}
     * @return whether the command was recognised
     */
    public static boolean handleCommand(final int eventId, final VmState record) {
        boolean handled = true;
        // slots[0] holds the current node that most commands below act on.
        final VmState cached = (VmState) record.slots[0];

        // Id -94 is handled in this first stage and always reports true, even when nothing was
        // attached. Every other id falls through to the switch below.
        if (eventId == -94) {
            boolean attached = false;
            final VmState parent = ActionHandler.getChildState(cached);
            // A node is appended only when the child state exists and its length field is 31. The
            // created sprite -10 goes onto the current node, and the child is then attached to the
            // list at slots[1].
            if (parent != null && ActionHandler.getLengthField(parent) == 31) {
                ActionHandler.appendNode(ActionHandler.createSprite(-10, record), cached);
                attached = true;
            }
            if (attached) {
                ActionHandler.attachToParent(ActionHandler.getChildState(cached), (VmState) record.slots[1]);
            }
        } else {
            handled = false;
        }

        if (!handled) {
            handled = true;
            switch (eventId) {
                case -103:
                    Actions.relinkParent(record);
                    break;
                case -102: {
                    // The list ends with a 0 sentinel that the loop stops on. That leaves eight
                    // ids to create, and id 0 itself is never created.
                    final int[] commands = {-8, -7, 23, -2, -6, -4, -3, -1, 0};
                    for (int cursor = 0; commands[cursor] != 0; cursor++) {
                        final VmState newMenu = ActionHandler.createSprite(commands[cursor], record);
                        if (newMenu != null) {
                            // Entries of type 7 are added only when the step is 2.
                            if (ActionHandler.getLengthField(newMenu) == 7) {
                                // The card at slot 10 decides type-7 entries. A step other than 2
                                // skips the entry outright. A step of 2 hands the decision to
                                // resolveLocale, whose result must also be 2 for the entry to
                                // stay.
                                short idx = ((VmState) ActionHandler.getPlayerSprite().cards.slots[10]).step;
                                if (idx == 2) {
                                    idx = ActionHandler.resolveLocale();
                                }
                                if (idx != 2) {
                                    continue;
                                }
                            }
                            ActionHandler.appendNode(newMenu, (VmState) record.slots[0]);
                        }
                    }
                    // The attach happens once, after the whole list is built, rather than per
                    // entry.
                    ActionHandler.attachToParent(ActionHandler.getChildState((VmState) record.slots[0]), (VmState) record.slots[1]);
                    break;
                }
                case -101:
                    Actions.skipUntil(0, cached);
                    ActionHandler.applyBoth(ActionHandler.createSprite(-9, record), record);
                    break;
                case -100:
                    Actions.skipUntil(0, cached);
                    ActionHandler.applyBoth(ActionHandler.createSprite(-8, record), record);
                    break;
                case -99: {
                    final VmState parent = ActionHandler.getChildState((VmState) record.slots[0]);
                    if (parent != null) {
                        ActionHandler.attachToParent(parent, (VmState) record.slots[1]);
                    }
                    break;
                }
                case -93:
                    // When int 0 of the current node is 1 and its child has length field 31, the
                    // id falls through to the third stage. That stage has no -93 case, so the call
                    // returns false.
                    if (ActionHandler.getIntAt(0, cached) == 1
                            && ActionHandler.getLengthField(ActionHandler.getChildState(cached)) == 31) {
                        handled = false;
                        break;
                    }
                    Actions.relinkParent(record);
                    break;
                case -79:
                    Actions.skipUntil(0, cached);
                    break;
                default: {
                    // Any id without a case above is tried as a sprite id. It only reaches the
                    // third stage when createSprite returns null for it, which is also the only
                    // way ids like -109 or -98 get there.
                    final VmState sprite = ActionHandler.createSprite(eventId, record);
                    if (sprite != null) {
                        ActionHandler.applyBoth(sprite, record);
                        break;
                    }
                    handled = false;
                    break;
                }
            }
        }

        if (!handled) {
            final GameState playerSprite = ActionHandler.getPlayerSprite();
            // The third stage reads three cards from the player sprite: the game record at slot 6,
            // the stores at slot 3 and the vibration record at slot 15.
            final VmState game = (VmState) playerSprite.cards.slots[6];
            final VmState stores = (VmState) playerSprite.cards.slots[3];
            final VmState vibration = (VmState) playerSprite.cards.slots[15];

            handled = true;

            switch (eventId) {
                case -109:
                    // A nonzero step on child 2 of the first store sends menu action -16.
                    // Otherwise it sends 2.
                    if (ActionHandler.getChildAt(2, (VmState) stores.slots[0]).step != 0) {
                        ActionHandler.handleMenuAction(-16, record);
                        break;
                    }
                    ActionHandler.handleMenuAction(2, record);
                    break;
                case -98: {
                    // Reset both children and replace slots 15, 17 and 6 with new records.
                    final VmState root = playerSprite.cards;
                    Actions.resetAll((VmState) stores.slots[0]);
                    if ((VmState) stores.slots[1] != null) {
                        Actions.resetAll((VmState) stores.slots[1]);
                    }
                    root.slots[15] = null;
                    // Slots 15, 17 and 6 each get a new VmState of the given size. The locals game
                    // and vibration captured above still refer to the records being replaced.
                    VmState fresh = new VmState(32);
                    root.slots[15] = fresh;
                    root.slots[17] = null;
                    fresh = new VmState(49);
                    root.slots[17] = fresh;
                    root.slots[6] = null;
                    fresh = new VmState(101);
                    root.slots[6] = fresh;
                    // Menu action -93 runs only after the three slots have been replaced.
                    ActionHandler.handleMenuAction(-93, record);
                    break;
                }
                case -97:
                    // Child 2 of the first store is loaded into the game record before the -101
                    // action is sent.
                    Actions.load(ActionHandler.getChildAt(2, (VmState) stores.slots[0]), game);
                    ActionHandler.handleMenuAction(-101, record);
                    break;
                case -96:
                    ActionHandler.handleMenuAction(-100, record);
                    break;
                case -95:
                    Actions.initShuffledDeck((byte) 0, game);
                    ActionHandler.handleMenuAction(-101, record);
                    break;
                case -92:
                    ActionHandler.updateLayout2(playerSprite);
                    break;
                case -88:
                    Actions.setRunning(false, vibration);
                    break;
                case -87:
                    Actions.setRunning(true, vibration);
                    break;
                case -81:
                    Actions.setPausedFlag(false);
                    break;
                case -80:
                    Actions.setPausedFlag(true);
                    break;
                case -31:
                    // Sets maxLimit to 0, then sends a menu action chosen by byte five of the
                    // game: 0 sends 7, 1 sends 10, 2 sends 15. Any other value sends nothing.
                    game.maxLimit = 0;
                    if (Actions.getByteAtFive(game) == 0) {
                        ActionHandler.handleMenuAction(7, record);
                    } else if (Actions.getByteAtFive(game) == 1) {
                        ActionHandler.handleMenuAction(10, record);
                    } else if (Actions.getByteAtFive(game) == 2) {
                        ActionHandler.handleMenuAction(15, record);
                    }
                    break;
                case -30:
                    // Same as the -31 case, but with maxLimit set to 1.
                    game.maxLimit = 1;
                    if (Actions.getByteAtFive(game) == 0) {
                        ActionHandler.handleMenuAction(7, record);
                    } else if (Actions.getByteAtFive(game) == 1) {
                        ActionHandler.handleMenuAction(10, record);
                    } else if (Actions.getByteAtFive(game) == 2) {
                        ActionHandler.handleMenuAction(15, record);
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        // False is returned only for -93 in its special state, or for an id with no case in any
        // stage that createSprite also rejects.
        return handled;
    }

    /**
     * Splits the text of the given object into lines that fit its width and
     * stores the line data on the object.
     */
    public static void breakLines(final GameState th) {
        // When finished is false, only a single-line width is measured. When it is true, the text
        // is broken into lines against the width held in level.
        if (!th.finished) {
            th.flags = 1;
            final Buffer text = th.record;
            int length = th.stage;
            if (text != null && th.setup != null) {
                // Trailing spaces (char 32) are trimmed only when ready is false, and stage is
                // shortened to match. For example, a stage of 5 over "ab" plus three spaces
                // becomes 2.
                if (!th.ready) {
                    // trim trailing spaces
                    while (length > 0 && text.shorts[length - 1] == 32) {
                        length--;
                    }
                    th.stage = length;
                }
                th.counters = new short[]{(short) Actions.measureText(text, 0, length, true, th.setup)};
            } else if (text == null) {
                th.stage = 0;
                return;
            }
        } else {
            final short width = th.level;
            final Slot font = th.setup;
            // A zero width or a missing font leaves every output field untouched.
            if (width != 0 && font != null) {
                // Each row of this buffer holds three ints. The loop sets two positions per row
                // through setFirstField and setSecondField, and writes the row's width at
                // values[row*3+2].
                final Buffer lines = new Buffer(192, 192, 3);
                final Buffer text = th.record;
                // Row 0 is opened at position 0 just below, so rows counts the opened rows,
                // including the one still in progress.
                short rows = 1;
                // kind of the current break candidate; 4 means none found yet
                int breakKind = 4;
                short breakAt = -1;
                int lineWidth = 0;
                int widthAtBreak = 0;
                boolean afterCr = false;
                short breakLength = 0;

                ActionHandler.ensureCapacity(lines, 2);
                ActionHandler.setFirstField(lines, 0, 0);

                short p = 0;
                // The text must end in a 0 char. The loop reads the char after p on each pass and
                // stops on that terminator.
                final short first = text.shorts[0];
                short current = first;
                int cat = Actions.getCharClass(first);
                // An empty text gets row 0 closed at 0 and row 1 opened at 1. That makes rows 2,
                // which yields one line while the loop body never runs.
                if (first == 0) {
                    ActionHandler.setSecondField(lines, 0, 0);
                    ActionHandler.setFirstField(lines, 1, 1);
                    rows = 2;
                }
                while (current != 0) {
                    final short last = current;
                    final int lastClass = cat;
                    final short next = text.shorts[p + 1];
                    current = next;
                    cat = Actions.getCharClass(next);
                    boolean fits = true;
                    // Fit is tested with the char's width under the true flag. The running width
                    // then grows by its width under the false flag. At an exact fit, the char
                    // still fits only when the following char has class bit 8.
                    final int widthWithChar = lineWidth + ActionHandler.computeWidth(last, lineWidth == 0, true, font);
                    if (widthWithChar > width) {
                        fits = false;
                    } else if (widthWithChar == width) {
                        fits = (cat & 8) != 0;
                    }
                    lineWidth += ActionHandler.computeWidth(last, lineWidth == 0, false, font);
                    boolean clearPendingWrap = false;
                    // A CR followed by LF only sets afterCr here. The next char then counts as a
                    // break of spread 2, so the CR is dropped along with it.
                    if (last == 13 && next == 10) {
                        afterCr = true;
                    } else {
                        // A char with class bit 0x10 sets kind 0, which closes the line at once.
                        // If it directly follows a kind-1 run, the run's length is extended by the
                        // spread instead of being restarted.
                        if ((lastClass & 0x10) != 0) {
                            final short newSpread = (short) (1 + (afterCr ? 1 : 0));
                            if (breakKind == 1 && breakAt == p - newSpread) {
                                breakLength += newSpread;
                            } else {
                                breakLength = newSpread;
                            }
                            breakKind = 0;
                            clearPendingWrap = true;
                        } else if (breakKind >= 1 && (lastClass & 8) != 0) {
                            if (breakKind == 1 && breakAt == p - 1) {
                                breakLength++;
                            } else {
                                breakLength = 1;
                            }
                            breakKind = 1;
                            clearPendingWrap = true;
                        }

                        if (fits) {
                            // A class-4 char followed by a class-2 char gives a kind-2 break that
                            // drops nothing. It only takes over when no stronger kind 0 or 1
                            // candidate exists.
                            if (breakKind >= 2 && (lastClass & 4) != 0 && (cat & 2) != 0) {
                                breakKind = 2;
                                breakLength = 0;
                                clearPendingWrap = true;
                            }
                            // The last char before the terminator forces kind 0, so the final line
                            // is closed and stored. breakLength is kept only if this same char
                            // just set a break.
                            if (breakKind != 0 && next == 0) {
                                breakKind = 0;
                                if (!clearPendingWrap) {
                                    breakLength = 0;
                                }
                                clearPendingWrap = true;
                            }
                        } else if (breakKind == 4) {
                            if (p > Actions.getTripleValue(lines, rows - 1)) {
                                breakAt = (short) (p - 1);
                                widthAtBreak = lineWidth - ActionHandler.computeWidth(last, lineWidth == 0, false, font);
                            } else {
                                // the line's first char stays on the line by itself
                                clearPendingWrap = true;
                            }
                        }
                        if (clearPendingWrap) {
                            breakAt = p;
                            widthAtBreak = lineWidth;
                        }
                        if (breakKind == 0 || !fits) {
                            // close the current line at the break candidate
                            p = breakAt;
                            // At this point p keeps the candidate position, and the loop below
                            // walks breakAt back over the dropped chars.
                            short breakChar = text.shorts[breakAt];
                            // Drops the breakLength break chars from the line end along with their
                            // widths. With the break at 10 and breakLength 2, the line ends at 8.
                            while (p - breakLength < breakAt) {
                                widthAtBreak -= ActionHandler.computeWidth(breakChar, widthAtBreak == 0, false, font);
                                breakAt--;
                                if (breakAt >= 0) {
                                    breakChar = text.shorts[breakAt];
                                }
                            }
                            // If the break is still inside the current line, the last kept char's
                            // plain width is replaced by its width under the true flag.
                            if (breakAt >= Actions.getTripleValue(lines, rows - 1)) {
                                final int reduced = widthAtBreak - ActionHandler.computeWidth(breakChar, widthAtBreak == 0, false, font);
                                widthAtBreak = reduced + ActionHandler.computeWidth(breakChar, reduced == 0, true, font);
                            }
                            ActionHandler.ensureCapacity(lines, rows + 1);
                            // The row gets its width and end, and the next row opens just after
                            // the break.
                            lines.values[(rows - 1) * 3 + 2] = widthAtBreak;
                            ActionHandler.setSecondField(lines, rows - 1, breakAt);
                            ActionHandler.setFirstField(lines, rows, p + 1);
                            rows++;
                            // p is incremented below, so current is reloaded from p + 1 to keep it
                            // equal to the char at the next p.
                            current = text.shorts[p + 1];
                            cat = Actions.getCharClass(current);
                            breakAt = -1;
                            lineWidth = 0;
                            afterCr = false;
                            breakKind = 4;
                            breakLength = 0;
                        }
                    }
                    p++;
                }

                // A final row is added whose first field is the terminator's index and whose
                // second is -1. It is counted in bounds but not in widths.
                ActionHandler.ensureCapacity(lines, rows + 1);
                ActionHandler.setFirstField(lines, rows, p);
                ActionHandler.setSecondField(lines, rows, -1);
                final int lineCount = rows - 1;
                // bounds has one more entry than widths, because it also holds the final row.
                final int[] bounds = new int[lineCount + 1];
                for (int i = 0; i <= lineCount; i++) {
                    // both stored positions of the line packed into one int
                    bounds[i] = bounds[i] & -65536 |
                            ((short) Actions.getTripleValue(lines, i) & 65535);
                    // For example, a row with 5 from getTripleValue and 12 at values[i*3+1] packs
                    // to 12 << 16 | 5 = 786437. An end of -1 fills the high half with 0xFFFF.
                    bounds[i] = bounds[i] | ((lines.values[i * 3 + 1] & 65535) << 16);
                }

                final short[] widths = new short[lineCount];
                for (int i = 0; i < lineCount; i++) {
                    widths[i] = (short) lines.values[i * 3 + 2];
                }
                th.tallies = bounds;
                th.counters = widths;
                th.score = width;
                th.flags = (short) lineCount;
                // The height passed to setOffset is the line count times the font's head byte,
                // minus its first byte. For example, 3 lines with a head byte of 12 and a first
                // byte of 2 give 34.
                Actions.setOffset(width, (short) (lineCount * (short) ActionHandler.getHeadByte(th.setup) - Actions.getFirstByte(th.setup)), th);
            }
        }
    }

}
