/*
 * Runs one turn of actor movement, dispatches numeric command ids, wraps text into measured lines,
 * and picks a media cache slot before starting a Player. `processTurn` either steers toward a
 * target taken from slot 14 or shrinks the `GameObject` in slot 8 back to zero. `handleCommand`
 * tries node navigation first and falls back to screen and state ids. The methods share state
 * through `SceneData` slot arrays and the root node's scene, whose slots 3, 6, 15 and 17 are read
 * here and replaced by command -98. `updateMediaPlayer` brackets its cache and player work with
 * `Engine.acquireLock` and `decrementCounter` calls.
 */
import javax.microedition.media.Player;

public final class ActorLifecycle {

    public static void processTurn(SceneData lk) {
        GameObject lg = getRootNode();
        SceneData lk2 = lg.scene;
        SceneData lk3 = (SceneData) lk2.slots[6];
        // Int 9 of `lk` picks the branch: -1 runs the approach step, and any other value runs the
        // shrink step below. Every approach exit sets int 9 to -2 except the final fall-through,
        // which leaves -1 so the approach is recomputed next turn.
        if (getInt1(9, lk) == -1) {
            int target = Engine.getValue22(lk3);

            // Cache target data directly from array elements
            short tmpX = ((GameObject) ((SceneData[]) lk.slots[14])[target].slots[3]).column;
            short left = ((GameObject) ((SceneData[]) lk.slots[14])[target].slots[3]).posX;
            short tmpY = ((GameObject) ((SceneData[]) lk.slots[14])[target].slots[3]).damage;
            // `right` and `bottom` are exclusive edges built from the target's origin plus extent.
            // For example, `column` 10 and `posX` 20 give `right` 30, and the strict comparisons
            // below accept only x values 11 to 29.
            short right = (short) (tmpX + left);
            short bottom = (short) (tmpY + ((GameObject) ((SceneData[]) lk.slots[14])[target].slots[3]).speed);

            lk.mask = 1;

            // While `lk3` is active the hit test is skipped. At phase 0 the offsets of shorts 3
            // and 4 from the target child's `mask` and `pos` go into shorts 7 and 8.
            if (Engine.isActive(lk3)) {
                Engine.refreshAll(false, true, lk);
                if (getSlotByIndex(lk3).phase == 0) {
                    Engine.setShortAt(7, (short) (Engine.getShortAt(3, lk) - Engine.getChildAt(target, lk).mask), lk);
                    Engine.setShortAt(8, (short) (Engine.getShortAt(4, lk) - Engine.getChildAt(target, lk).pos), lk);
                    Engine.setShortAt(0, (short) 1, lk);
                }
                Engine.setIntAt(9, -2, lk);
                return;
            }

            // A non-null slot 12 takes precedence over the hit test: its int at index 1 becomes
            // the next target and command 47 is sent to `lk3`.
            if ((SceneData) lk.slots[12] != null) {
                Engine.chooseNextTarget(getInt0(1, (SceneData) lk.slots[12]), lk);
                processCommand((byte) 47, lk3);
                Engine.setShortAt(0, (short) 1, lk);
                Engine.setIntAt(9, -2, lk);
                return;
            }

            // The point held in shorts 5 and 6 lies strictly inside the target rectangle, so that
            // target is chosen directly.
            if (tmpX < Engine.getShortAt(5, lk) && Engine.getShortAt(5, lk) < right && tmpY < Engine.getShortAt(6, lk) && Engine.getShortAt(6, lk) < bottom) {
                Engine.chooseNextTarget(target, lk);
                Engine.setShortAt(0, (short) 1, lk);
                Engine.setIntAt(9, -2, lk);
                return;
            }

            // Java evaluates the product and division before the subtraction, with integer
            // truncation. For example, short3 = 100, short5 = 30, short14 = 4 and short20 = 2 give
            // 100 - 120/2 = 40. A zero in short 20 or 16 throws `ArithmeticException`.
            short dx = (short) (Engine.getShortAt(3, lk) - Engine.getShortAt(5, lk) * Engine.getShortAt(14, lk) / Engine.getShortAt(20, lk));
            short dy = (short) (Engine.getShortAt(4, lk) - Engine.getShortAt(6, lk) * Engine.getShortAt(10, lk) / Engine.getShortAt(16, lk));

            // Zero offsets on both axes mean there is nowhere to move, so the target is cleared
            // with -1 and command 47 is sent.
            if (dx == 0 && dy == 0) {
                Engine.chooseNextTarget(-1, lk);
                processCommand((byte) 47, lk3);
                Engine.setShortAt(0, (short) 1, lk);
                Engine.setIntAt(9, -2, lk);
                return;
            }

            Engine.setShortAt(0, (short) 1, lk);
            Engine.setShortAt(7, dx, lk);
            Engine.setShortAt(8, dy, lk);
            return;
        }

        // Shrink step: `posX` and `speed` of slot 8 drop by 40 per call, clamped at 0. For
        // example, 100 becomes 60, then 20, then 0 over three turns. A value already at or below
        // zero is left as it is.
        short curX = ((GameObject) lk.slots[8]).posX;
        short curY = ((GameObject) lk.slots[8]).speed;
        short tmpX = curX;
        short tmpY = curY;

        if (curX > 0) {
            tmpX = (short) (curX - 40);
            if (tmpX < 0) tmpX = 0;
        }
        if (curY > 0) {
            tmpY = (short) (curY - 40);
            if (tmpY < 0) tmpY = 0;

            // This hiding logic sits inside the `curY > 0` check, so it runs only while the
            // vertical value was still positive at the start of the turn.
            if (Engine.isActive(lk3)) {
                if (((GameObject) lk.slots[7]).visible) {
                    SceneData lk4 = Engine.getNode(lk3);
                    Engine.setActive3(false, (GameObject) Engine.popObject(5, lk4));
                    Engine.setActive3(false, (GameObject) Engine.popObject(6, lk4));
                    Engine.setActive3(false, (GameObject) lk.slots[7]);
                    lk3.pos = 0;
                    lk.mask = 0;
                    Engine.setIntAt(16, 0, lk3);
                }
            } else if (((GameObject) lk.slots[6]).visible) {
                Engine.setActive3(false, (GameObject) lk.slots[6]);
            }
        }

        // Once both values reach exactly zero, ints 3 and 9 are cleared and slot 8 is hidden. Then
        // either command 42 is sent (nonzero phase, unless byte 4 is 21 or 4), or, at phase 0, the
        // buffer is stopped when byte 5 is 2 and the volume is adjusted.
        if (tmpX == 0 && tmpY == 0) {
            Engine.setIntAt(3, 0, lk);
            Engine.setIntAt(9, 0, lk);
            Engine.setActive3(false, (GameObject) lk.slots[8]);

            if (getSlotByIndex(lk3).phase != 0) {
                if (getByte4(lk3) != 21 && getByte4(lk3) != 4) {
                    processCommand((byte) 42, lk3);
                }
            } else {
                if (getByte5(lk3) == 2) {
                    Engine.stopAndRelease(Engine.getEntry(lk3).bufferRef);
                }
                adjustVolume(lk3);
            }

            lk.mask = 0;
            lk3.pos = 0;
        }

        // The position is written on every shrink turn, including the resetting one, so slot 8
        // ends at (0, 0).
        setPosition(tmpX, tmpY, (GameObject) lk.slots[8]);
    }

    // dispatch command by id
    public static boolean handleCommand(int id, SceneData lk) {
        // Dispatch runs in two stages. The first handles navigation ids, plus any other id for
        // which `findNode` returns a node. Only when it reports unhandled does the switch below
        // run. An id neither stage takes returns false.
        SceneData lk2 = (SceneData) lk.slots[0];
        boolean handled = true;

        if (id == -94) {
            boolean keepGoing = false;
            SceneData lk3 = (SceneData) lk.slots[0];
            SceneData parent = Engine.getParent(lk3);

            // Command -94 inserts node -10 and repoints the child reference only when the parent
            // of slot 0 has kind 31.
            if (parent != null && getKind(parent) == 31) {
                insertNode(findNode(-10, lk), lk3);
                keepGoing = true;
            }
            if (keepGoing) setChildRef(Engine.getParent(lk2), (SceneData) lk.slots[1]);
        } else if (id == -103) {
            linkNext(lk);
        } else if (id == -102) {
            // The list ends with a 0 sentinel that stops the loop unprocessed, so the trailing 0
            // must stay or indexing runs past the array. A node of kind 7 is inserted only when
            // root slot 10 has status 2 and `detectLocale` returns 2.
            int[] ids = new int[]{-8, -7, 23, -2, -6, -4, -3, -1, 0};
            for (int i = 0; ids[i] != 0; i++) {
                SceneData lk4 = findNode(ids[i], lk);
                if (lk4 != null) {
                    if (getKind(lk4) != 7 || (((SceneData) getRootNode().scene.slots[10]).status == 2 && Engine.detectLocale() == 2)) {
                        insertNode(lk4, (SceneData) lk.slots[0]);
                    }
                }
            }
            setChildRef(Engine.getParent((SceneData) lk.slots[0]), (SceneData) lk.slots[1]);
        } else if (id == -101) {
            // Commands -101 and -100 both unwind `lk2` to 0 and then refresh node -9 or -8
            // respectively.
            unwindUntil(0, lk2);
            Engine.refreshSlot(findNode(-9, lk), lk);
        } else if (id == -100) {
            unwindUntil(0, lk2);
            Engine.refreshSlot(findNode(-8, lk), lk);
        } else if (id == -99) {
            SceneData lk5 = Engine.getParent((SceneData) lk.slots[0]);
            if (lk5 != null) setChildRef(lk5, (SceneData) lk.slots[1]);
        } else if (id == -93) {
            // When int 0 of `lk2` is 1 and its parent has kind 31, -93 is passed on. The switch
            // has no -93 case, so it then returns false.
            if (getInt0(0, lk2) == 1 && getKind(Engine.getParent(lk2)) == 31) {
                handled = false;
            } else {
                linkNext(lk);
            }
        } else if (id == -79) {
            unwindUntil(0, lk2);
        } else {
            // Default: refresh by id
            SceneData lk6 = findNode(id, lk);
            // Ids without a dedicated branch, including those in the switch below, are first
            // looked up as nodes. A switch case runs only when `findNode` returns null for that
            // id.
            if (lk6 != null) {
                Engine.refreshSlot(lk6, lk);
            } else {
                handled = false;
            }
        }

        // `lk7`, `lk8` and `lk9` are read before any case runs. Case -98 replaces the root slots
        // afterwards, so those locals still refer to the old objects.
        if (!handled) {
            GameObject lg = getRootNode();
            SceneData lk7 = (SceneData) lg.scene.slots[6];
            SceneData lk8 = (SceneData) lg.scene.slots[3];
            SceneData lk9 = (SceneData) lg.scene.slots[15];
            handled = true;
            switch (id) {
                case -109:
                    if (getChildNode(2, (SceneData) lk8.slots[0]).status != 0) {
                        Engine.showScreen(-16, lk);
                        break;
                    }
                    Engine.showScreen(2, lk);
                    break;
                case -98: {
                    SceneData root = lg.scene;
                    SceneData lk10 = (SceneData) root.slots[3];
                    // The nodes in slot 0 and, when present, slot 1 of root slot 3 are released.
                    // Slots 15, 17 and 6 then get fresh `SceneData` objects before screen -93 is
                    // shown.
                    Engine.releaseNode((SceneData) lk10.slots[0]);
                    if ((SceneData) lk10.slots[1] != null) {
                        Engine.releaseNode((SceneData) lk10.slots[1]);
                    }
                    root.slots[15] = null;
                    root.slots[15] = new SceneData(47);
                    root.slots[17] = null;
                    root.slots[17] = new SceneData(78);
                    root.slots[6] = null;
                    root.slots[6] = new SceneData(42);
                    Engine.showScreen(-93, lk);
                    break;
                }
                case -97:
                    Engine.copyState(getChildNode(2, (SceneData) lk8.slots[0]), lk7);
                    Engine.showScreen(-101, lk);
                    break;
                case -96:
                    Engine.showScreen(-100, lk);
                    break;
                case -95:
                    setMode((byte) 0, lk7);
                    Engine.showScreen(-101, lk);
                    break;
                case -92:
                    resetObject(lg);
                    break;
                case -88:
                    Engine.setFlag(false, lk9);
                    break;
                case -87:
                    Engine.setFlag(true, lk9);
                    break;
                case -81:
                    setOption(false);
                    break;
                case -80:
                    setOption(true);
                    break;
                // Cases -31 and -30 differ only in the level written, 0 or 1. Byte 5 values 0, 1
                // and 2 show screens 7, 10 and 15, and any other value sets the level without
                // showing a screen.
                case -31:
                    lk7.level = 0;
                    if (getByte5(lk7) == 0) {
                        Engine.showScreen(7, lk);
                        break;
                    }
                    if (getByte5(lk7) == 1) {
                        Engine.showScreen(10, lk);
                        break;
                    }
                    if (getByte5(lk7) == 2) {
                        Engine.showScreen(15, lk);
                    }
                    break;
                case -30:
                    lk7.level = 1;
                    if (getByte5(lk7) == 0) {
                        Engine.showScreen(7, lk);
                        break;
                    }
                    if (getByte5(lk7) == 1) {
                        Engine.showScreen(10, lk);
                        break;
                    }
                    if (getByte5(lk7) == 2) {
                        Engine.showScreen(15, lk);
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    public static void layoutText(GameObject lg) {
        // When not paused, the text is one line. Trailing spaces are trimmed unless `active` is
        // set; for example, "ab  " with `frame` 4 becomes `frame` 2. `cells` then holds the single
        // measured width. A null table sets `frame` to 0, and a null pool leaves only `width` set
        // to 1.
        if (!lg.paused) {
            lg.width = 1;
            Grid ld = lg.table;
            int textLen = lg.frame;
            if (ld != null && lg.pool != null) {
                if (!lg.active) {
                    while (textLen > 0 && ld.shorts[textLen - 1] == ' ') textLen--;
                    lg.frame = textLen;
                }
                lg.cells = new short[]{(short) Engine.measureText(ld, 0, textLen, true, lg.pool)};
            } else if (ld == null) {
                lg.frame = 0;
                return;
            }
            return;
        }

        short bounds = lg.posX;
        ObjectPool j = lg.pool;
        // Wrapping runs only with a nonzero bound in `posX` and a non-null pool. Otherwise the
        // object is left unchanged.
        if (bounds != 0 && j != null) {
            // `ld2` holds three ints per line. The first is the start index set through `setSlot`,
            // and the third is the measured width. The second is the one later packed into the
            // high half of `counts`.
            Grid ld2 = new Grid(192, 192, 3);
            Grid ld3 = lg.table;
            // `line` counts entries in `ld2` and starts at 1 because entry 0 already holds start
            // index 0.
            short line = 1;
            // The break state is kept by character-class bits. 4 means no break point yet; 1 means
            // a run of bit-8 characters; 0 means a bit-0x10 forced break; 2 means a break between
            // a bit-4 character and a following bit-2 character.
            int mode = 4;
            short breakAt = -1;
            int width = 0;
            int breakWidth = 0;
            boolean crlf = false;
            short breakLen = 0;

            Engine.ensureCapacity(ld2, 2);
            Engine.setSlot(ld2, 0, 0);

            short idx = 0;
            short first = ld3.shorts[0];
            short next = first;
            int cat = charClass(first);

            // An empty text, whose first character is 0, still gets one empty line recorded, so
            // `lenData` becomes 1.
            if (first == 0) {
                setLineEnd(ld2, 0, 0);
                Engine.setSlot(ld2, 1, 1);
                line = 2;
            }

            // wrap the text into lines no wider than bounds, remembering the last break point
            while (next != 0) {
                short current = next;
                int curCat = cat;
                next = ld3.shorts[idx + 1];
                cat = charClass(next);

                boolean fits = true;
                // A trial width one character past the bound does not fit. Exactly reaching the
                // bound fits only when the next character has bit 8; for example, bound 100 and
                // trial 100 fit only then.
                int trial = width + Engine.measureWidth(current, width == 0, true, j);
                if (trial > bounds) {
                    fits = false;
                } else if (trial == bounds) {
                    fits = (cat & 8) != 0;
                }
                width += Engine.measureWidth(current, width == 0, false, j);

                boolean wordBreak = false;
                // A CR directly followed by LF only sets `crlf`. The LF then counts as a
                // two-character forced break through `len`.
                if (current == 13 && next == 10) {
                    crlf = true;
                } else {
                    if ((curCat & 0x10) != 0) {
                        short len = (short) (1 + (crlf ? 1 : 0));
                        // Break characters directly following the previous break point extend
                        // `breakLen`, so a run of them is trimmed as a unit.
                        if (mode == 1 && breakAt == idx - len) {
                            breakLen += len;
                        } else {
                            breakLen = len;
                        }
                        mode = 0;
                        wordBreak = true;
                    } else if (mode >= 1 && (curCat & 8) != 0) {
                        if (mode == 1 && breakAt == idx - 1) {
                            breakLen++;
                        } else {
                            breakLen = 1;
                        }
                        mode = 1;
                        wordBreak = true;
                    }

                    if (fits) {
                        if (mode >= 2 && (curCat & 4) != 0 && (cat & 2) != 0) {
                            mode = 2;
                            breakLen = 0;
                            wordBreak = true;
                        }
                        if (mode != 0 && next == 0) {
                            mode = 0;
                            if (!wordBreak) {
                                breakLen = 0;
                            }
                            wordBreak = true;
                        }
                    } else if (mode == 4) {
                        breakAt = (short) (idx - 1);
                        breakWidth = width - Engine.measureWidth(current, width == 0, false, j);
                    }

                    if (wordBreak) {
                        breakAt = idx;
                        breakWidth = width;
                    }

                    // Closing a line backs `breakAt` off by `breakLen` characters and subtracts
                    // their widths. For "ab cd" overflowing at 'd', the space at index 2 gives
                    // `breakAt` 2 and `breakLen` 1, so the line ends at 1 ('b') and the next
                    // starts at 3 ('c').
                    if (mode == 0 || !fits) {
                        idx = breakAt;
                        short k = ld3.shorts[breakAt];
                        while (idx - breakLen < breakAt) {
                            breakWidth -= Engine.measureWidth(k, breakWidth == 0, false, j);
                            breakAt--;
                            if (breakAt >= 0) k = ld3.shorts[breakAt];
                        }
                        // For a non-empty line, the last character is re-measured with the
                        // trailing flag set, so the stored width uses that measurement.
                        if (breakAt > Engine.getSlot(ld2, line - 1)) {
                            int wtop = breakWidth - Engine.measureWidth(k, breakWidth == 0, false, j);
                            breakWidth = wtop + Engine.measureWidth(k, wtop == 0, true, j);
                        }
                        Engine.ensureCapacity(ld2, line + 1);
                        ld2.values[(line - 1) * 3 + 2] = breakWidth;
                        setLineEnd(ld2, line - 1, breakAt);
                        Engine.setSlot(ld2, line, idx + 1);
                        line++;
                        next = ld3.shorts[idx + 1];
                        cat = charClass(next);
                        breakAt = -1;
                        width = 0;
                        crlf = false;
                        mode = 4;
                        breakLen = 0;
                    }
                }
                idx++;
            }

            // The final entry stores the text length as a start index with end -1, which closes
            // the last line.
            Engine.ensureCapacity(ld2, line + 1);
            Engine.setSlot(ld2, line, idx);
            setLineEnd(ld2, line, -1);

            int lenData = line - 1;
            int[] linBounds = new int[lenData + 1];
            for (int i = 0; i <= lenData; i++) {
                // Each `counts` entry packs the start index into the low 16 bits and the second
                // `ld2` int into the high 16 bits. It has `lenData + 1` entries, the last being
                // the closing entry.
                linBounds[i] = linBounds[i] & ~0xffff | (short) Engine.getSlot(ld2, i);
                linBounds[i] = linBounds[i] & 0xffff | ld2.values[i * 3 + 1] << 16;
            }

            short[] ld4 = new short[lenData];
            for (int i = 0; i < lenData; i++) {
                ld4[i] = (short) ld2.values[i * 3 + 2];
            }

            lg.counts = linBounds;
            lg.cells = ld4;
            lg.row = bounds;
            lg.width = (short) lenData;

            // Height is lines times line height minus one spacing; for example, 3 lines of height
            // 12 with spacing 2 give 34.
            setPosition(bounds, (short) (lenData * (short) Engine.getLineHeight(lg.pool) - getLineSpacing(lg.pool)), lg);
        }
    }

    // select the media entry for the action and start its player
    public static void updateMediaPlayer(int action, boolean playing, SceneData lk) {
        // Phase 0 returns before any move update or player work.
        if (lk.phase == 0) return;
        Engine.updateMove(lk);

        ObjectPool lh = (ObjectPool) lk.slots[0];
        SceneData focusTmp = (SceneData) lk.slots[1];

        // Actions 9 and 10, negative actions and actions above 16 keep `actionId` -1.
        int actionId = -1;
        switch (action) {
            case 0: actionId = 0; break;
            case 1: actionId = 1; break;
            case 2: actionId = 0; break;
            case 3: actionId = 7; break;
            case 4: actionId = 6; break;
            case 5: actionId = 1; break;
            case 6: actionId = 3; break;
            case 7: actionId = 4; break;
            case 8: actionId = 5; break;
            case 11: actionId = 8; break;
            case 12: actionId = 0; break;
            case 13: actionId = 2; break;
            case 14: actionId = 9; break;
            case 15: actionId = 10; break;
            case 16: actionId = 11; break;
        }

        SceneData tmpFocus = null;
        // Actions 0 to 1 read focus slot 0, action 2 reads slot 2, and 3 to 16 read slot 1. Any
        // other action leaves `tmpFocus` null before `popObject`.
        if (action >= 0 && action < 2) {
            tmpFocus = (SceneData) ((SceneData) focusTmp.slots[0]).slots[1];
        } else if (action >= 2 && action < 3) {
            tmpFocus = (SceneData) ((SceneData) focusTmp.slots[2]).slots[1];
        } else if (action >= 3 && action < 17) {
            tmpFocus = (SceneData) ((SceneData) focusTmp.slots[1]).slots[1];
        }

        ObjectPool j = (ObjectPool) Engine.popObject(actionId, tmpFocus);
        setFocusState(j, lh.listC);
        setFocusState2(playing, ((ObjectPool) lk.slots[0]).listC);

        SceneData lk2 = ((ObjectPool) lk.slots[0]).listC;
        SceneData lk3 = (SceneData) lk2.slots[0];

        // Cache work runs only when the player state is 200, Player's REALIZED, and a `Player`
        // exists or `createPlayer` succeeds. State 300 is PREFETCHED.
        if (getPlayerState(lk3) == 200 && (((Player) lk3.slots[2]) != null || createPlayer(lk3))) {
            SceneData d0 = getGlobalBuffer();
            boolean allowEmpty = true;
            boolean done = false;
            // find a cache slot for the player, evicting the lowest-ranked entry if no slot is free
            while (!done) {
                Engine.acquireLock();
                attempt: {
                    try {
                        if (((Player) lk3.slots[2]).getState() != 300) {
                            SceneData lk4 = (SceneData) d0.slots[0];
                            String name = (String) lk3.slots[1];
                            boolean useEmpty = allowEmpty;
                            int priority = Integer.MAX_VALUE;
                            int targetIdx = -1;
                            SceneData[] toSet = (SceneData[]) lk4.slots[1];
                            Engine.acquireLock();
                            int l = 0;
                            // Four cache slots are scanned. The first empty slot is taken when
                            // empties are allowed; otherwise the occupied slot with the lowest
                            // rank becomes the eviction choice. The names are compared by
                            // reference.
                            while (true) {
                                int slot;
                                pick: {
                                    if (l < 4) {
                                        if (toSet[l] != null) {
                                            int[] lg3 = (int[]) lk4.slots[2];
                                            String cacheName = (String) toSet[l].slots[1];
                                            // entries under another name rank far behind those under the same one
                                            int targetPrio = lg3[l] + (cacheName == name ? 0 : 1879048192);
                                            if (targetPrio < priority) {
                                                priority = targetPrio;
                                                targetIdx = l;
                                            }
                                            l++;
                                            continue;
                                        }
                                        // After a failed attempt, `allowEmpty` is false, so empty
                                        // slots are skipped and only eviction remains.
                                        if (!useEmpty) {
                                            l++;
                                            continue;
                                        }
                                        decrementCounter();
                                        slot = l;
                                    } else if (targetIdx != -1) {
                                        // If the single global pool entry's `listB` is the victim,
                                        // its value is reset and its player deallocated under an
                                        // extra lock. Otherwise `releasePlayer` frees it.
                                        SceneData target2 = toSet[targetIdx];
                                        for (int p = 0; p < 1; p++) {
                                            ObjectPool lyP = ((ObjectPool[]) getGlobalBuffer().slots[1])[p];
                                            if (Engine.getShortValue(lyP).listB == target2) {
                                                Engine.acquireLock();
                                                try {
                                                    Engine.setValue(target2, (SceneData) getGlobalBuffer().slots[0]);
                                                    ((Player) target2.slots[2]).deallocate();
                                                } catch (Throwable err) {}
                                                decrementCounter();
                                                decrementCounter();
                                                slot = targetIdx;
                                                break pick;
                                            }
                                        }
                                        Engine.releasePlayer(target2);
                                        decrementCounter();
                                        slot = targetIdx;
                                    } else {
                                        decrementCounter();
                                        slot = targetIdx;
                                    }
                                }
                                // `slot` is -1 only when no slot is occupied and empties are
                                // skipped. The attempt then ends without prefetching.
                                if (slot == -1) break;

                                ((Player) lk3.slots[2]).prefetch();
                                SceneData lk5 = (SceneData) d0.slots[0];
                                Engine.acquireLock();
                                ((SceneData[]) lk5.slots[1])[slot] = lk3;
                                int[] lg5 = (int[]) lk5.slots[2];
                                int cnt_ = getInt0(0, lk5);
                                setIntSlot(0, cnt_ + 1, lk5);
                                lg5[slot] = cnt_;
                                decrementCounter();
                                break attempt;
                            }
                        }
                        done = true;
                    } catch (Throwable err) {
                        allowEmpty = false;
                    }
                }
                // On non-throwing paths, this call balances the lock taken at the top of the
                // attempt, so acquire and release counts match.
                decrementCounter();
            }
        }

        Engine.acquireLock();
        try {
            // The player starts only when it is PREFETCHED, `lk2` has status 0 and the global
            // buffer is not playing. Errors from `start` are swallowed.
            if (getPlayerState(lk3) == 300 && lk2.status == 0 && !isPlaying(getGlobalBuffer())) {
                setVolume(lk2);
                if (lk2.level != 0) lk2.level = 0;
                ((Player) lk3.slots[2]).start();
            }
        } catch (Throwable err) {}
        decrementCounter();
    }

}
