/**
 * Per-tick update logic for entities, dispatched on the entity's type.
 */
public final class ActorLifecycle {

    /** Advances the entity's timers and state by the elapsed time and refreshes its widgets. */
    private static void tick(int frame, int delta, Entity entity) {
        // The switch runs on entity.type, and every case ends in a return, so only one branch runs
        // per call. Type 93 may call tick again on its child in slots[8], and that child is
        // dispatched by its own type. The frame argument is only passed on in that recursive call;
        // every timer below is driven by delta alone.
        switch (entity.type) {
            // These six types have no per-tick work and return at once.
            case 9:
            case 15:
            case 65:
            case 67:
            case 75:
            case 80:
                return;
            // Types 12 and 43 run a count-up timer. Int slot 5 gathers delta until it passes the
            // limit in int slot 4. Then the widget in slots[2] is shown on the root layer and the
            // entity is dismissed. The test is strictly greater, so with a limit of 1000 and a
            // delta of 16 the dismiss comes on the 63rd tick, when the sum is 1008, and not at
            // exactly 1000.
            case 12:
            case 43:
                setIntSlot(5, getInt0(5, entity) + delta, entity);
                if (getInt0(5, entity) > getInt0(4, entity)) {
                    showOnLayer((Widget) entity.slots[2], getRoot().layer);
                    dismiss(-103, entity);
                }
                return;
            // Type 24 drives a panel for the entity in registry slot 6, named owner here. mode is
            // the owner's first byte. controller is the owner's slot entry, and its phase (0 or
            // not) picks many of the branches below. screen is the linked entity that every
            // numbered widget is looked up from. The block runs its countdowns first, then lays
            // out widgets, then a per-mode switch, then a notice switch keyed on the owner's
            // second byte.
            case 24:
                {
                    Entity owner = (Entity) getRoot().registry.slots[6];
                    byte mode = getByte1(owner);
                    Entity controller = getSlotByIndex(owner);
                    Entity screen = getLinked(owner);
                    // Int 15 is a plain countdown. It only moves while it is positive and is never
                    // clamped, so it can end below zero: 10 minus a delta of 16 gives -6. Any
                    // reader of it must test <= 0 rather than == 0.
                    if (getInt1(15, entity) > 0) {
                        BattleAnimator.setIntAt(15, getInt1(15, entity) - delta, entity);
                    }
                    // In mode 4, int 13 counts down. On the first tick that finds it at or below
                    // zero, the owner's second byte is set to 4 and command 2 is sent. A byte of 4
                    // makes the guard false, so the command fires once and then stays off until
                    // the byte changes. Example: 30 with a delta of 16 goes to 14 and then -2, and
                    // the command fires on the third tick. Several notice end paths reload int 13
                    // with 6000.
                    if (mode == 4 && getByte2(owner) != 4) {
                        if (getInt1(13, entity) > 0) {
                            BattleAnimator.setIntAt(13, getInt1(13, entity) - delta, entity);
                        } else {
                            setByte2((byte) 4, owner);
                            processCommand((byte) 2, entity);
                        }
                    }
                    // Mode 12 uses int 19 and marker 16 in the same way as the mode-4 countdown.
                    // It also waits for int 9 of the owner node's cache to be at or below zero.
                    // While that value stays positive, the expired timer just sits there and the
                    // check is retried on each tick. The end of notice 16 reloads int 19 with
                    // 5000.
                    if (mode == 12 && getByte2(owner) != 16) {
                        if (getInt1(19, entity) > 0) {
                            BattleAnimator.setIntAt(19, getInt1(19, entity) - delta, entity);
                        } else if (getInt1(9, BattleAnimator.getNode(owner).cache) <= 0) {
                            setByte2((byte) 16, owner);
                            processCommand((byte) 5, entity);
                        }
                    }
                    // Modes 21 and 36 need the controller at phase 0. They run two countdowns at
                    // once, int 11 and int 14. When either one has expired, both are reloaded,
                    // with 7000 and 20000. Only then, and only if the cache's int 9 is not
                    // positive, is a command issued: mode 36 marks byte 7 and sends command 1, and
                    // mode 21 marks byte 6 and sends command 0. The guard only rules out marker 6,
                    // so in mode 36 the cycle repeats after each reload.
                    if ((mode == 21 || mode == 36) && getByte2(owner) != 6 && controller.phase == 0) {
                        boolean flag = false;
                        if (getInt1(11, entity) > 0) {
                            BattleAnimator.setIntAt(11, getInt1(11, entity) - delta, entity);
                        } else {
                            flag = true;
                        }
                        if (getInt1(14, entity) > 0) {
                            BattleAnimator.setIntAt(14, getInt1(14, entity) - delta, entity);
                        } else {
                            flag = true;
                        }
                        if (flag) {
                            BattleAnimator.setIntAt(11, 7000, entity);
                            BattleAnimator.setIntAt(14, 20000, entity);
                            if (getInt1(9, BattleAnimator.getNode(owner).cache) <= 0) {
                                if (mode == 36) {
                                    setByte2((byte) 7, owner);
                                    processCommand((byte) 1, entity);
                                } else {
                                    setByte2((byte) 6, owner);
                                    processCommand((byte) 0, entity);
                                }
                            }
                        }
                    }
                    // The dialog groups are widgets 215 and 216. Each is shown only when owner
                    // slots[21] and slots[25] both hold a value other than -1 at that index, and
                    // the mode is neither 25 nor 21. The second group also needs entity.status to
                    // be 0; the mode-23 branch sets status to 1 to keep it hidden. The mode switch
                    // below may change this visibility again in the same tick.
                    Widget[] dialogGroups = allocWidgets(2);
                    for (int i = 0; i < 2; i++) {
                        dialogGroups[i] = (Widget) BattleAnimator.getPlayer(215 + i, screen);
                        if (((int[]) owner.slots[21])[i] != -1 && ((int[]) owner.slots[25])[i] != -1 && mode != 25 && mode != 21
                                && (i != 1 || entity.status == 0)) {
                            BattleAnimator.setActive3(true, dialogGroups[i]);
                        } else {
                            BattleAnimator.setActive3(false, dialogGroups[i]);
                        }
                    }
                    // These offsets stay 0 except in the mode-24 finish step, which sets them for
                    // each slot before it places that slot's dialog group.
                    int arrowOffsetX = 0;
                    int arrowOffsetY = 0;
                    Widget nextArrowGroup = (Widget) BattleAnimator.getPlayer(220, screen);
                    Widget prevArrowGroup = (Widget) BattleAnimator.getPlayer(221, screen);
                    // These widget groups are used by the mode-24 reveal and by the mode-23
                    // expiry. highlightGroups are widgets 141 to 143, dimGroups 131 to 133,
                    // dimGroups2 144 and 145, and highlightGroups2 134 and 135. They are fetched
                    // on every tick, even when the current mode does not touch them.
                    Widget[] highlightGroups = allocWidgets(3);
                    Widget[] dimGroups = allocWidgets(3);
                    for (int i = 0; i < 3; i++) {
                        highlightGroups[i] = (Widget) BattleAnimator.getPlayer(141 + i, screen);
                        dimGroups[i] = (Widget) BattleAnimator.getPlayer(131 + i, screen);
                    }
                    Widget[] dimGroups2 = allocWidgets(2);
                    Widget[] highlightGroups2 = allocWidgets(2);
                    for (int i = 0; i < 2; i++) {
                        dimGroups2[i] = (Widget) BattleAnimator.getPlayer(144 + i, screen);
                        highlightGroups2[i] = (Widget) BattleAnimator.getPlayer(134 + i, screen);
                    }
                    Widget leftPanel = (Widget) BattleAnimator.getPlayer(222, screen);
                    Widget rightPanel = (Widget) BattleAnimator.getPlayer(223, screen);
                    // panelDelta holds two shorts: the offset between leftPanel and its projected
                    // target. The absolute value of each, plus 20, gives the base of a random
                    // point that mode 31 uses to place rightPanel. The absolute value is taken as
                    // an int, so -32768 becomes 32768, but the short cast that follows wraps
                    // anything above 32767.
                    short[] panelDelta = toCoordinates(BattleAnimator.computeDelta(project(resolveTarget(leftPanel.target)), leftPanel));
                    short deltaX = panelDelta[0];
                    int absX = deltaX;
                    if (deltaX < 0) {
                        absX = -deltaX;
                    }
                    short baseX = (short) (absX + 20);
                    short deltaY = panelDelta[1];
                    int absY = deltaY;
                    if (deltaY < 0) {
                        absY = -deltaY;
                    }
                    // Example: a delta of (-30, 12) gives absX 30 and baseX 50. effectX is then 50
                    // plus randomRange(0, 41), and effectY is 32 plus randomRange(0, 40). The
                    // point is worked out on every tick, but only mode 31 reads it.
                    short effectX = (short) (baseX + randomRange((short) 0, (short) 41));
                    short effectY = (short) ((short) (absY + 20) + randomRange((short) 0, (short) 40));
                    // Int 6 picks the arrow animation. It is forced to 2 while the owner node's
                    // cache reports flag 1. When that flag clears, state 2 drops back to 0 and its
                    // tick counter, int 7, is zeroed, so the blink starts over from the beginning.
                    if (BattleAnimator.getFlags1(1, BattleAnimator.getNode(owner).cache) != 0) {
                        if (getInt1(6, entity) != 2) {
                            BattleAnimator.setIntAt(6, 2, entity);
                        }
                    } else if (getInt1(6, entity) == 2) {
                        BattleAnimator.setIntAt(7, 0, entity);
                        BattleAnimator.setIntAt(6, 0, entity);
                    }
                    Widget pArrow = (Widget) BattleAnimator.getPlayer(9, screen);
                    int arrowFrame = 0;
                    // State 0 blinks pArrow between frames 0 and 1 in bands of three ticks (0-2,
                    // 3-5, 6-8, 9-11, 12-14). It then holds frame 0 until the counter reaches 21
                    // and is reset. The increment below still runs after that reset, so the next
                    // cycle starts from 1, and each later cycle is one tick shorter than the first
                    // (21 ticks against 22). The counter counts calls, not elapsed time.
                    if (getInt1(6, entity) == 0) {
                        if (getInt1(7, entity) < 3) {
                            arrowFrame = 0;
                        } else if (getInt1(7, entity) < 6) {
                            arrowFrame = 1;
                        } else if (getInt1(7, entity) < 9) {
                            arrowFrame = 0;
                        } else if (getInt1(7, entity) < 12) {
                            arrowFrame = 1;
                        } else if (getInt1(7, entity) < 15) {
                            arrowFrame = 0;
                        } else if (getInt1(7, entity) == 21) {
                            BattleAnimator.setIntAt(7, 0, entity);
                        }
                    } else if (getInt1(6, entity) == 1) {
                        // State 1 shows frame 2 and toggles pArrow's visibility in the same
                        // three-tick bands, then leaves it visible from count 12 onward. This
                        // state never resets the counter, so it keeps growing until the state
                        // changes.
                        arrowFrame = 2;
                        if (getInt1(7, entity) < 3) {
                            BattleAnimator.setActive3(true, pArrow);
                        } else if (getInt1(7, entity) < 6) {
                            BattleAnimator.setActive3(false, pArrow);
                        } else if (getInt1(7, entity) < 9) {
                            BattleAnimator.setActive3(true, pArrow);
                        } else if (getInt1(7, entity) < 12) {
                            BattleAnimator.setActive3(false, pArrow);
                        } else if (getInt1(7, entity) >= 12) {
                            BattleAnimator.setActive3(true, pArrow);
                        }
                    } else {
                        // Any other state, such as 2, pins the counter at 0 here. The increment
                        // below then leaves it at 1 on every tick, so a return to state 0 begins
                        // from a fresh count.
                        BattleAnimator.setIntAt(7, 0, entity);
                        arrowFrame = 0;
                    }
                    // The counter moves forward once per call in every state, after the frame has
                    // been chosen. This is why the bands above are measured in ticks.
                    BattleAnimator.setIntAt(7, getInt1(7, entity) + 1, entity);
                    BattleAnimator.setFrameIndex(arrowFrame, pArrow);
                    // This switch sets per-mode panel behaviour. Each mode sets the entity's flag
                    // pair or its active and enabled states, or runs its own sub-timers. Modes not
                    // listed go to default.
                    switch (mode) {
                        case 0:
                            break;
                        // Mode 1 sends command 0 to the owner on every tick that it stays in this
                        // mode.
                        case 1:
                            processCommand((byte) 0, owner);
                            break;
                        case 2:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 22:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 33:
                        case 34:
                        case 35:
                        case 37:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                            // Only modes 25 and 37 use int 0 here. A positive value is negated on
                            // one tick. On the next tick it is negative, so glow widgets 168 and
                            // 169 are reset and the value is cleared. A trigger therefore takes
                            // two ticks: 5 becomes -5, then 0. How the glow is reset depends on
                            // glowA's type flag, 4 or 1. With neither flag the widgets are left
                            // alone, but int 0 is still cleared. The instanceof test also rejects
                            // null.
                            if (getInt1(0, entity) != 0 && (mode == 25 || mode == 37)) {
                                if (getInt1(0, entity) < 0) {
                                    Widget glowA = (Widget) BattleAnimator.getPlayer(168, screen);
                                    Widget glowB = (Widget) BattleAnimator.getPlayer(169, screen);
                                    if (glowA instanceof Widget && hasFlag(glowA.type, (byte) 4)) {
                                        BattleAnimator.getChild(mergeBits(120, 120, 120), glowA);
                                        BattleAnimator.getChild(mergeBits(120, 120, 120), glowB);
                                    } else if (glowA instanceof Widget && hasFlag(glowA.type, (byte) 1)) {
                                        BattleAnimator.setFrameIndex(0, glowA);
                                        BattleAnimator.setFrameIndex(0, glowB);
                                    }
                                    BattleAnimator.setIntAt(0, 0, entity);
                                } else {
                                    BattleAnimator.setIntAt(0, getInt1(0, entity) * -1, entity);
                                }
                            }
                            // In every mode of this group, the second value of the flag pair
                            // follows the controller: it is true while the controller's phase is
                            // 0, and all four values are false otherwise.
                            if (controller.phase == 0) {
                                BattleAnimator.setFlagPair(false, true, false, false, entity);
                                break;
                            }
                            BattleAnimator.setFlagPair(false, false, false, false, entity);
                            break;
                        // While widget 237 on the owner's screen is visible, mode 40 first syncs
                        // the 100 widgets in slots[4]. Visible widgets get their flag cleared and
                        // hidden ones are activated. The mode then carries on into the arrow
                        // handling shared with modes 10, 30, 41, 53 and 54.
                        case 40:
                            if (((Widget) BattleAnimator.getPlayer(237, getLinked((Entity) getRoot().registry.slots[6]))).visible) {
                                for (int i = 0; i < 100; i++) {
                                    if (((Widget[]) entity.slots[4])[i].visible) {
                                        setFlagAt(i, false, entity);
                                    } else {
                                        BattleAnimator.setActive3(true, ((Widget[]) entity.slots[4])[i]);
                                    }
                                }
                            }
                            // fall through
                        case 10:
                        case 30:
                        case 41:
                        case 53:
                        case 54:
                            // Int 18 is the arrow timer. While it is positive and still at 1650 or
                            // more, a hidden nextArrowGroup is restarted. prevArrowGroup is
                            // stopped at frame 0, moved to the origin and reattached to the root
                            // layer. nextArrowGroup goes to frame 0 and is shown, except in modes
                            // 10 and 41. The 1650 test runs before the decrement, so with a timer
                            // of 1660 and a delta of 16, only the first tick qualifies.
                            BattleAnimator.setFlagPair(false, true, false, false, entity);
                            if (getInt1(18, entity) > 0) {
                                if (getInt1(18, entity) >= 1650 && !nextArrowGroup.visible) {
                                    prevArrowGroup.active = false;
                                    prevArrowGroup.frame = 0;
                                    setOrigin(0, 0, prevArrowGroup);
                                    BattleAnimator.attachNode(prevArrowGroup, getRoot().layer);
                                    BattleAnimator.setFrameIndex(0, nextArrowGroup);
                                    if (mode != 10 && mode != 41) {
                                        BattleAnimator.setActive3(true, nextArrowGroup);
                                    }
                                }
                                BattleAnimator.setIntAt(18, getInt1(18, entity) - delta, entity);
                            } else {
                                // Once the timer has run out, modes 10 and 41 hide nextArrowGroup,
                                // prevArrowGroup restarts from frame 0, and nextArrowGroup is set
                                // to frame 16. This repeats on every tick until something reloads
                                // int 18.
                                if (mode == 10 || mode == 41) {
                                    BattleAnimator.setActive3(false, nextArrowGroup);
                                }
                                prevArrowGroup.frame = 0;
                                prevArrowGroup.active = true;
                                BattleAnimator.setFrameIndex(16, nextArrowGroup);
                            }
                            break;
                        // Mode 12 deactivates the entity and sets its second active flag. The
                        // entity is enabled only while the controller is at phase 0; otherwise its
                        // enabled state is left as it was.
                        case 12:
                            BattleAnimator.setActive(false, entity);
                            BattleAnimator.setActive2(true, entity);
                            if (controller.phase == 0) {
                                BattleAnimator.setEnabled(true, entity);
                            }
                            break;
                        // Mode 21 sets the first and last values of the flag pair and clears the
                        // middle two.
                        case 21:
                            BattleAnimator.setFlagPair(true, false, false, true, entity);
                            break;
                        // In mode 23 the entity is active only when its mask is not 1 and the
                        // controller is at phase 0. It is always enabled here, after
                        // setLocked(false).
                        case 23:
                            if (entity.mask != 1 && controller.phase == 0) {
                                BattleAnimator.setActive(true, entity);
                            } else {
                                BattleAnimator.setActive(false, entity);
                            }
                            BattleAnimator.setActive2(false, entity);
                            setLocked(false);
                            BattleAnimator.setEnabled(true, entity);
                            if (BattleAnimator.isSignaled(owner)) {
                                // Only with the controller at phase 0: int 10 is loaded with 700,
                                // and the first dialog group is centred on one cell. That cell is
                                // picked by the owner's int 8 from the list cached on owner
                                // slots[12]. listA and listB are the same lookup, so both
                                // coordinates come from one cell. Example: x 40 and width 30 give
                                // centerX 55. The second group is hidden, and both groups restart
                                // at frame 0.
                                if (getSlotByIndex(owner).phase == 0) {
                                    BattleAnimator.setIntAt(10, 700, entity);
                                    Entity listA = ((Widget) owner.slots[12]).cache;
                                    Entity cellA = BattleAnimator.getEntry(getInt1(8, owner), listA);
                                    short cellX = ((Widget) cellA.slots[5]).x;
                                    short centerX = (short) ((short) (((Widget) cellA.slots[5]).width / 2) + cellX);
                                    Entity listB = ((Widget) owner.slots[12]).cache;
                                    Entity cellB = BattleAnimator.getEntry(getInt1(8, owner), listB);
                                    short cellY = ((Widget) cellB.slots[5]).y;
                                    short centerY = (short) ((short) (((Widget) cellB.slots[5]).height / 2) + cellY);
                                    BattleAnimator.setActive3(true, dialogGroups[0]);
                                    BattleAnimator.setPosition(centerX, centerY, dialogGroups[0]);
                                    BattleAnimator.setFrameIndex(0, dialogGroups[0]);
                                    BattleAnimator.setActive3(false, dialogGroups[1]);
                                    BattleAnimator.setFrameIndex(0, dialogGroups[1]);
                                }
                                // These two steps run for any signal, whatever the controller's
                                // phase. Status 1 keeps the second dialog group hidden in the
                                // visibility loop at the top of this block.
                                BattleAnimator.setActiveFlag(false, owner);
                                entity.status = 1;
                            }
                            // When int 10 has run out, both dialog groups are hidden. For each
                            // slot, dimGroups2 is hidden when the slots[25] value is lower than
                            // the slots[21] value, and highlightGroups otherwise. Int 10 is reset
                            // to 0 rather than left negative, so this step runs on every later
                            // tick until a new signal reloads it. The value-20 update on the node
                            // cache repeats each tick too, except when the outcome is -1.
                            if (getInt1(10, entity) <= 0) {
                                for (int i = 0; i < 2; i++) {
                                    BattleAnimator.setActive3(false, dialogGroups[i]);
                                }
                                for (int i = 0; i < 2; i++) {
                                    if (((int[]) owner.slots[25])[i] < ((int[]) owner.slots[21])[i]) {
                                        BattleAnimator.setActive3(false, dimGroups2[i]);
                                    } else {
                                        BattleAnimator.setActive3(false, highlightGroups[i]);
                                    }
                                }
                                BattleAnimator.setIntAt(10, 0, entity);
                                if (getSlotByIndex(owner).phase == 0 && getOutcome(owner) != -1) {
                                    BattleAnimator.setValue(20, BattleAnimator.getNode(owner).cache);
                                }
                            }
                            // The countdown comes after the expiry check, so expiry is handled on
                            // the tick after int 10 reaches zero or below. Example: 700 with a
                            // delta of 16 needs 44 decrements to reach -4, and the hide happens on
                            // the following call.
                            if (getInt1(10, entity) > 0) {
                                BattleAnimator.setIntAt(10, getInt1(10, entity) - delta, entity);
                            }
                            // If both dialog groups ended up visible, the second active flag is
                            // cleared.
                            if (dialogGroups[0].visible && dialogGroups[1].visible) {
                                BattleAnimator.setActive2(false, entity);
                            }
                            break;
                        // Mode 24 runs a staged reveal. Int 17 is the delay before the reveal and
                        // int 9 is its duration. Both count down only while they are positive.
                        case 24:
                            if (getInt1(17, entity) > 0) {
                                BattleAnimator.setIntAt(17, getInt1(17, entity) - delta, entity);
                            }
                            if (getInt1(9, entity) > 0) {
                                BattleAnimator.setIntAt(9, getInt1(9, entity) - delta, entity);
                                // A countdown that lands exactly on 0 is pushed to -10. The reveal
                                // step below starts only when int 9 equals 0, so it does not
                                // restart, and the finish step, which accepts any value at or
                                // below 0, takes over. Example: 32 with a delta of 16 goes to 16,
                                // then to 0, which becomes -10 within that same tick.
                                if (getInt1(9, entity) == 0) {
                                    BattleAnimator.setIntAt(9, getInt1(9, entity) - 10, entity);
                                }
                            }
                            // Both dialog groups are hidden on every mode-24 tick. The finish step
                            // may show them again before the tick ends.
                            for (int i = 0; i < 2; i++) {
                                BattleAnimator.setActive3(false, dialogGroups[i]);
                            }
                            // The reveal starts once the delay has expired while int 9 is still at
                            // its initial 0. Int 9 is loaded with 1000. The five chip widgets, 136
                            // to 140, are stopped at frame 0, moved to the origin and reattached
                            // to the root layer. dimGroups and highlightGroups2 are hidden. Then a
                            // group is shown for each slot whose value is not -1, at frame value
                            // minus 1, so a value of 3 shows frame 2. Three entries of slots[21]
                            // are read, so that array needs at least three.
                            if (getInt1(17, entity) <= 0 && getInt1(9, entity) == 0) {
                                BattleAnimator.setIntAt(9, 1000, entity);
                                for (int i = 0; i < 3; i++) {
                                    Widget chip = (Widget) BattleAnimator.getPlayer(136 + i, screen);
                                    chip.active = false;
                                    chip.frame = 0;
                                    setOrigin(0, 0, chip);
                                    BattleAnimator.attachNode(chip, getRoot().layer);
                                    BattleAnimator.setActive3(false, dimGroups[i]);
                                }
                                for (int i = 0; i < 2; i++) {
                                    Widget chip = (Widget) BattleAnimator.getPlayer(139 + i, screen);
                                    chip.active = false;
                                    chip.frame = 0;
                                    setOrigin(0, 0, chip);
                                    BattleAnimator.attachNode(chip, getRoot().layer);
                                    BattleAnimator.setActive3(false, highlightGroups2[i]);
                                }
                                for (int i = 0; i < 3; i++) {
                                    int value = ((int[]) owner.slots[21])[i];
                                    if (value != -1) {
                                        BattleAnimator.setFrameIndex(value - 1, highlightGroups[i]);
                                        BattleAnimator.setActive3(true, highlightGroups[i]);
                                    }
                                }
                                for (int i = 0; i < 2; i++) {
                                    int value = ((int[]) owner.slots[25])[i];
                                    if (value != -1) {
                                        BattleAnimator.setFrameIndex(value - 1, dimGroups2[i]);
                                        BattleAnimator.setActive3(true, dimGroups2[i]);
                                    }
                                }
                            }
                            // When int 9 runs out after the reveal, the entity is marked ready,
                            // but only with the controller at phase 0. Int 9 then goes back to 0
                            // and int 10 to 700. Because int 9 is 0 again, the reveal above
                            // restarts on the next tick for as long as int 17 stays expired.
                            if (getInt1(17, entity) <= 0 && getInt1(9, entity) <= 0) {
                                if (getSlotByIndex(owner).phase == 0) {
                                    markReady(true, entity);
                                }
                                BattleAnimator.setIntAt(9, 0, entity);
                                BattleAnimator.setIntAt(10, 700, entity);
                                int firstCount = 0;
                                int secondCount = 0;
                                // For each of the two slots, the dialog group is placed at one of
                                // two fixed spots. Which spot depends on whether the slots[25]
                                // value is lower than the slots[21] value. The count goes to the
                                // smaller side, with ties going to first, unless that value is -1.
                                // Example: first 3 and second 1 take the lower branch and count
                                // second. Two values of -1 take the other branch and count
                                // nothing.
                                for (int i = 0; i < 2; i++) {
                                    int second = ((int[]) owner.slots[25])[i];
                                    int first = ((int[]) owner.slots[21])[i];
                                    if (second < first) {
                                        if (i == 0) {
                                            arrowOffsetX = 138;
                                            arrowOffsetY = 98;
                                        } else if (i == 1) {
                                            arrowOffsetX = 158;
                                            arrowOffsetY = 138;
                                        }
                                        BattleAnimator.setPosition((short) arrowOffsetX, (short) arrowOffsetY, dialogGroups[i]);
                                        if (second != -1) {
                                            secondCount++;
                                        }
                                    } else {
                                        if (i == 0) {
                                            arrowOffsetX = 104;
                                            arrowOffsetY = 122;
                                        } else if (i == 1) {
                                            arrowOffsetX = 130;
                                            arrowOffsetY = 156;
                                        }
                                        BattleAnimator.setPosition((short) arrowOffsetX, (short) arrowOffsetY, dialogGroups[i]);
                                        if (first != -1) {
                                            firstCount++;
                                        }
                                    }
                                    BattleAnimator.setActive3(true, dialogGroups[i]);
                                    BattleAnimator.setFrameIndex(0, dialogGroups[i]);
                                }
                                // The counts pick the owner's next marker in a fixed order. One
                                // each gives 9, two for first gives 10, and two for second gives
                                // 11. After those, a single first gives 12 and a single second
                                // gives 13. The one-and-one case must be tested before the single
                                // cases. Zero on both sides sends no command and leaves the marker
                                // as it was. Every hit also sends command 0 to the node's flags
                                // entity.
                                if (getSlotByIndex(owner).phase == 0) {
                                    if (firstCount == 1 && secondCount == 1) {
                                        processCommand((byte) 0, BattleAnimator.getNode(owner).flags);
                                        setByte2((byte) 9, owner);
                                    } else if (firstCount == 2) {
                                        processCommand((byte) 0, BattleAnimator.getNode(owner).flags);
                                        setByte2((byte) 10, owner);
                                    } else if (secondCount == 2) {
                                        processCommand((byte) 0, BattleAnimator.getNode(owner).flags);
                                        setByte2((byte) 11, owner);
                                    } else if (firstCount == 1) {
                                        processCommand((byte) 0, BattleAnimator.getNode(owner).flags);
                                        setByte2((byte) 12, owner);
                                    } else if (secondCount == 1) {
                                        processCommand((byte) 0, BattleAnimator.getNode(owner).flags);
                                        setByte2((byte) 13, owner);
                                    }
                                }
                                // A random pick clears one of the indexed flags 6, 7 or 8 on
                                // registry slot 11. The else branch catches any value other than 0
                                // and 1. Command 42 is then sent to the owner. All of this repeats
                                // every time the reveal finishes.
                                short pick = randomRange((short) 0, (short) 2);
                                if (pick == 0) {
                                    setIndexedFlag(6, false, (Entity) getRoot().registry.slots[11]);
                                } else if (pick == 1) {
                                    setIndexedFlag(7, false, (Entity) getRoot().registry.slots[11]);
                                } else {
                                    setIndexedFlag(8, false, (Entity) getRoot().registry.slots[11]);
                                }
                                processCommand((byte) 42, owner);
                            }
                            break;
                        // Mode 31 has two phases. With a non-zero entity phase, it flashes
                        // rightPanel at random points. Int 10 is a 700 countdown and int 5 counts
                        // the repositions.
                        case 31:
                            {
                                BattleAnimator.setFlagPair(false, true, false, false, entity);
                                if (entity.phase != 0) {
                                    if (getInt1(10, entity) > 0) {
                                        BattleAnimator.setIntAt(10, getInt1(10, entity) - delta, entity);
                                        BattleAnimator.setActive3(true, rightPanel);
                                    }
                                    // Only a count of exactly 2 takes this branch. The panel is
                                    // hidden and reset, and the count moves to 3. Int 10 is still
                                    // expired, so on the very next tick the reposition step runs
                                    // with count 3. Example: counts 0 and 1 each reposition, the
                                    // expiry at 2 hides the panel, and the panel comes back at
                                    // count 3.
                                    if (getInt1(10, entity) <= 0 && getInt1(5, entity) == 2) {
                                        BattleAnimator.setActive3(false, rightPanel);
                                        BattleAnimator.setFrameIndex(0, rightPanel);
                                        BattleAnimator.setIntAt(5, getInt1(5, entity) + 1, entity);
                                        break;
                                    }
                                    // To reposition, the count goes up, int 10 is reloaded with
                                    // 700, and rightPanel restarts at frame 0 at this tick's
                                    // random effect point. The countdown branch shows it again on
                                    // the ticks that follow.
                                    if (getInt1(10, entity) <= 0) {
                                        BattleAnimator.setIntAt(5, getInt1(5, entity) + 1, entity);
                                        BattleAnimator.setIntAt(10, 700, entity);
                                        BattleAnimator.setFrameIndex(0, rightPanel);
                                        BattleAnimator.setPosition(effectX, effectY, rightPanel);
                                    }
                                    break;
                                }
                                BattleAnimator.getPlayer(237, getLinked((Entity) getRoot().registry.slots[6]));
                                // At phase 0, the 100 widgets in slots[4] are handled as four
                                // groups of 25, covering indices group*25 to group*25+24. Each
                                // group's entry in the int array slots[5] is a tick countdown,
                                // decremented once per call. When it is exactly 0, the group's 25
                                // animations are started with the group's pair from slots[9]. Once
                                // it is negative, the group's widgets are checked for completion.
                                boolean pending = false;
                                for (int group = 0; group < 4; group++) {
                                    int index = group * 25;
                                    int end = index + 25;
                                    if (((int[]) entity.slots[5])[group] >= 0) {
                                        pending = true;
                                        if (((int[]) entity.slots[5])[group] == 0) {
                                            for (; index < end; index++) {
                                                BattleAnimator.setAnimation(index, ((short[][]) entity.slots[9])[group][0], ((short[][]) entity.slots[9])[group][1],
                                                        true, entity);
                                            }
                                        }
                                    } else {
                                        for (; index < end; index++) {
                                            // A widget still counts as running while its frame is
                                            // below (animation data length >> 3) - 6. Example: 96
                                            // bytes of data give 12 - 6, so frames below 6.
                                            // Visible widgets get their flag set and hidden ones
                                            // are activated.
                                            if (((Widget[]) entity.slots[4])[index].frame < (((Widget[]) entity.slots[4])[index].animation.data.length >> 3) - 6) {
                                                pending = true;
                                            }
                                            if (((Widget[]) entity.slots[4])[index].visible) {
                                                setFlagAt(index, true, entity);
                                            } else {
                                                BattleAnimator.setActive3(true, ((Widget[]) entity.slots[4])[index]);
                                            }
                                        }
                                        // pending is shared by all four groups and is never reset
                                        // inside the loop. finishGroup therefore runs for a group
                                        // only if no earlier group in this call has set it. A
                                        // group still waiting on its countdown also sets it.
                                        if (!pending) {
                                            finishGroup(group, entity);
                                        }
                                    }
                                    ((int[]) entity.slots[5])[group]--;
                                }
                                break;
                            }
                        // Modes 38, 39 and 50 to 52 clear the second active flag, call
                        // setLocked(false) and disable the entity. The entity is active only when
                        // the controller is at phase 0 and the owner has a stage above 0. In that
                        // case, if stage widget 356 + stage - 1 on the parent has reached frame 9,
                        // its badge 360 + stage - 1 restarts from frame 0. Example: stage 2 checks
                        // widget 357 and restarts badge 361.
                        case 38:
                        case 39:
                        case 50:
                        case 51:
                        case 52:
                            BattleAnimator.setActive2(false, entity);
                            if (controller.phase == 0 && getStage(owner) > 0) {
                                BattleAnimator.setActive(true, entity);
                                Entity parent = BattleAnimator.getParent(owner);
                                if (((Widget) BattleAnimator.getPlayer(356 + getStage(owner) - 1, parent)).frame == 9) {
                                    Widget badge = (Widget) BattleAnimator.getPlayer(360 + getStage(owner) - 1, parent);
                                    badge.frame = 0;
                                    badge.active = true;
                                }
                            } else {
                                BattleAnimator.setActive(false, entity);
                            }
                            setLocked(false);
                            BattleAnimator.setEnabled(false, entity);
                            break;
                        // Modes 44 and 45 leave the entity enabled but not active.
                        case 44:
                        case 45:
                            BattleAnimator.setActive(false, entity);
                            BattleAnimator.setEnabled(true, entity);
                            break;
                        // Any other mode deactivates the entity and sets its second active flag,
                        // but only while int 0 is 0.
                        default:
                            if (getInt1(0, entity) == 0) {
                                BattleAnimator.setActive(false, entity);
                                BattleAnimator.setActive2(true, entity);
                            }
                            break;
                    }
                    // After the switch, mode 12 with the controller at phase 0 cancels any running
                    // int 10 countdown.
                    if (controller.phase == 0 && mode == 12 && getInt1(10, entity) > 0) {
                        BattleAnimator.setIntAt(10, 0, entity);
                    }
                    // The notice part reads the registry's slot 6 entity again and skips
                    // everything while that entity's flag 1 is set. The entity's second byte picks
                    // a notice. Most notices keep their built text in entity.slots[2] and use int
                    // 2 as the display time. When finished, most clear that byte, hide the ticker,
                    // show the message and refresh the node.
                    Entity current = (Entity) getRoot().registry.slots[6];
                    if (BattleAnimator.getFlags1(1, current) != 0) {
                        return;
                    }
                    byte currentMode = getByte1(current);
                    Entity currentScreen = getLinked(current);
                    Widget message = (Widget) BattleAnimator.getPlayer(196, currentScreen);
                    Widget ticker = (Widget) BattleAnimator.getPlayer(195, currentScreen);
                    byte notice = getByte2(current);
                    // Notice 1 shows a fixed message in modes 4, 6, 12, 21 and 36. Mode 44 builds
                    // one from the acting member's name and a suffix, adding a prefix only when
                    // that member's phase is not 0. Other modes set no text, but still run the
                    // blink below.
                    if (notice == 1) {
                        Text text = null;
                        if (currentMode == 4) {
                            text = (Text) BattleAnimator.getPlayer(25, currentScreen);
                        } else if (currentMode == 6) {
                            text = (Text) BattleAnimator.getPlayer(28, currentScreen);
                        } else if (currentMode == 12) {
                            text = (Text) BattleAnimator.getPlayer(39, currentScreen);
                        } else if (currentMode == 21) {
                            text = (Text) BattleAnimator.getPlayer(44, currentScreen);
                        } else if (currentMode == 36) {
                            text = (Text) BattleAnimator.getPlayer(63, currentScreen);
                        } else if (currentMode == 44) {
                            byte slot = BattleAnimator.getByteValue2(current);
                            Entity member = ((Entity[]) current.slots[20])[slot];
                            Text nameText;
                            if (member.phase == 0) {
                                if (getByte5(current) == 2) {
                                    // When the fifth byte is 2, the name comes from the acquired
                                    // resource's table at index 5 + slot, and the resource is
                                    // released right after the lookup. Otherwise a phase-0 member
                                    // uses text 99, and any other member uses the name text at 17
                                    // plus its entry in slots[26].
                                    Entity resource = acquireResource(-2146500583);
                                    nameText = (Text) BattleAnimator.getPlayer(5 + slot, (Entity) resource.slots[1]);
                                    releaseResources(resource);
                                } else {
                                    nameText = (Text) BattleAnimator.getPlayer(99, currentScreen);
                                }
                            } else {
                                nameText = (Text) BattleAnimator.getPlayer(17 + ((int[]) current.slots[26])[slot], currentScreen);
                            }
                            Text prefix = (Text) BattleAnimator.getPlayer(103, currentScreen);
                            BattleAnimator.getPlayer(17 + ((int[]) current.slots[26])[slot], currentScreen);
                            Text suffix = (Text) BattleAnimator.getPlayer(109, currentScreen);
                            Text combined = new Text(nameText, 1);
                            text = combined;
                            if (member.phase != 0) {
                                appendText(prefix, combined);
                            }
                            appendText(suffix, combined);
                        }
                        if (text != null) {
                            BattleAnimator.setText(text, message);
                            BattleAnimator.setActive3(true, message);
                        }
                        // This blink pattern is shared by several notices. While int 2 runs, int
                        // 20 spaces the toggles and int 1 is the number of toggles left. Each
                        // toggle flips the message's visibility and waits 100 more. With a delta
                        // of 16, 100 takes seven decrements (down to -12), so the message flips
                        // every eighth tick. Once int 1 is 0, the message stays visible until int
                        // 2 runs out.
                        if (getInt1(2, entity) > 0) {
                            BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                            if (getInt1(20, entity) > 0) {
                                BattleAnimator.setIntAt(20, getInt1(20, entity) - delta, entity);
                                return;
                            }
                            if (getInt1(1, entity) > 0) {
                                if (message.visible) {
                                    BattleAnimator.setActive3(false, message);
                                } else {
                                    BattleAnimator.setActive3(true, message);
                                }
                                BattleAnimator.setIntAt(20, 100, entity);
                                BattleAnimator.setIntAt(1, getInt1(1, entity) - 1, entity);
                                return;
                            }
                            BattleAnimator.setActive3(true, message);
                            return;
                        }
                        // When int 2 has run out, the notice ends: its timers are reset, the
                        // marker is cleared, the ticker is hidden and the message stays visible.
                        // Mode 44 skips the refresh here and reaches the block's final return
                        // instead.
                        BattleAnimator.setIntAt(2, 0, entity);
                        BattleAnimator.setIntAt(1, 0, entity);
                        setByte2((byte) 0, current);
                        BattleAnimator.setActive3(false, ticker);
                        BattleAnimator.setActive3(true, message);
                        if (currentMode != 44) {
                            refresh(BattleAnimator.getNode(current));
                            return;
                        }
                    } else {
                        // Notice 2 scrolls one line through the ticker: the member's name, a verb
                        // and the item's description. The message is hidden while it runs. With
                        // result kind 0, the verb is text 100 for a phase-0 member when the fifth
                        // byte is not 2, and text 101 otherwise. Any other result kind uses text
                        // 102.
                        if (notice == 2) {
                            BattleAnimator.setActive3(true, message);
                            if (getInt1(2, entity) > 0) {
                                BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                                int slot = getByte3(current);
                                Entity member = ((Entity[]) current.slots[20])[slot];
                                byte resultKind = (byte) BattleAnimator.getFlags1(3, current);
                                int itemIndex = getInt1(14, current);
                                Text itemName = describe(((Entity[]) BattleAnimator.getNode(current).cache.slots[14])[itemIndex]);
                                int nameIndex = ((int[]) current.slots[26])[slot];
                                Text nameText;
                                if (member.phase == 0) {
                                    if (getByte5(current) == 2) {
                                        Entity resource = acquireResource(-2146500583);
                                        nameText = (Text) BattleAnimator.getPlayer(5 + slot, (Entity) resource.slots[1]);
                                        releaseResources(resource);
                                    } else {
                                        nameText = (Text) BattleAnimator.getPlayer(99, currentScreen);
                                    }
                                } else {
                                    nameText = (Text) BattleAnimator.getPlayer(17 + nameIndex, currentScreen);
                                }
                                Text verb;
                                if (resultKind == 0) {
                                    if (member.phase == 0 && getByte5(current) != 2) {
                                        verb = (Text) BattleAnimator.getPlayer(100, currentScreen);
                                    } else {
                                        verb = (Text) BattleAnimator.getPlayer(101, currentScreen);
                                    }
                                } else {
                                    verb = (Text) BattleAnimator.getPlayer(102, currentScreen);
                                }
                                // The line is built only once, while slots[2] is empty. Short 0 is
                                // set to minus the line's measured width, and short 1, the ticker
                                // position, starts at 240. The ticker is then shown at that
                                // position.
                                if ((Text) entity.slots[2] == null) {
                                    Text line = new Text(nameText, 1);
                                    entity.slots[2] = line;
                                    appendText(verb, (Text) entity.slots[2]);
                                    appendText(itemName, (Text) entity.slots[2]);
                                    BattleAnimator.setShortAt(0, (short) -measure((Text) entity.slots[2], ticker.offsets), entity);
                                    BattleAnimator.setText((Text) entity.slots[2], ticker);
                                    BattleAnimator.setActive3(true, ticker);
                                    BattleAnimator.setShortAt(1, (short) 240, entity);
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                }
                                // On each tick the position moves left by 3, or by 6 when the
                                // controller's phase is not 0. This goes on until the position is
                                // no longer greater than minus the width; then int 2 is zeroed so
                                // the end step runs next tick. Example: a width of 300 at 3 per
                                // tick takes 180 ticks to go from 240 to -300, whatever delta is.
                                if (BattleAnimator.getFlags1(1, entity) > BattleAnimator.getFlags1(0, entity)) {
                                    if (getSlotByIndex(current).phase != 0) {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 6), entity);
                                    } else {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 3), entity);
                                    }
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                } else {
                                    BattleAnimator.setIntAt(2, 0, entity);
                                }
                                BattleAnimator.setActive3(false, message);
                                return;
                            }
                            // Clearing slots[2] lets the next ticker notice build its own line.
                            entity.slots[2] = null;
                            BattleAnimator.setIntAt(2, 0, entity);
                            setByte2((byte) 0, current);
                            BattleAnimator.setActive3(false, ticker);
                            BattleAnimator.setActive3(true, message);
                            refresh(BattleAnimator.getNode(current));
                            return;
                        }
                        // Notice 3 shows its line in the message instead of the ticker, built
                        // once. A reward of 0 or more, with a fifth byte other than 2, gives just
                        // the name. A negative reward starts from text 121 or from the resource
                        // table. When the fifth byte is 2, the line also gets text 103 and text 98
                        // before the name.
                        if (notice == 3) {
                            BattleAnimator.setActive3(true, message);
                            byte slot = BattleAnimator.getByteValue2(current);
                            int reward = ((int[]) current.slots[27])[slot];
                            int nameIndex = ((int[]) current.slots[26])[slot];
                            Text text = null;
                            Text prefix = (Text) BattleAnimator.getPlayer(103, currentScreen);
                            Text name = (Text) BattleAnimator.getPlayer(17 + nameIndex, currentScreen);
                            if (reward < 0) {
                                if (getByte5(current) == 2) {
                                    Entity resource = acquireResource(-2146500583);
                                    Entity table = (Entity) resource.slots[1];
                                    text = (Text) BattleAnimator.getPlayer(5 + BattleAnimator.getByteValue2(current), table);
                                    releaseResources(resource);
                                } else {
                                    text = (Text) BattleAnimator.getPlayer(121, currentScreen);
                                }
                            }
                            if ((Text) entity.slots[2] == null) {
                                if (reward >= 0 && getByte5(current) != 2) {
                                    Text line = new Text(name, 1);
                                    entity.slots[2] = line;
                                } else {
                                    Text line = new Text(text, 1);
                                    entity.slots[2] = line;
                                    if (getByte5(current) == 2) {
                                        appendText(prefix, (Text) entity.slots[2]);
                                        appendText((Text) BattleAnimator.getPlayer(98, currentScreen), (Text) entity.slots[2]);
                                    }
                                    appendText(name, (Text) entity.slots[2]);
                                }
                                BattleAnimator.setText((Text) entity.slots[2], message);
                                BattleAnimator.setActive3(true, message);
                            }
                            if (getInt1(2, entity) > 0) {
                                BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                                if (getInt1(20, entity) > 0) {
                                    BattleAnimator.setIntAt(20, getInt1(20, entity) - delta, entity);
                                    return;
                                }
                                if (getInt1(1, entity) > 0) {
                                    if (message.visible) {
                                        BattleAnimator.setActive3(false, message);
                                    } else {
                                        BattleAnimator.setActive3(true, message);
                                    }
                                    BattleAnimator.setIntAt(20, 100, entity);
                                    BattleAnimator.setIntAt(1, getInt1(1, entity) - 1, entity);
                                    return;
                                }
                                BattleAnimator.setActive3(true, message);
                                return;
                            }
                            entity.slots[2] = null;
                            BattleAnimator.setIntAt(2, 0, entity);
                            BattleAnimator.setIntAt(1, 0, entity);
                            setByte2((byte) 0, current);
                            BattleAnimator.setActive3(false, ticker);
                            BattleAnimator.setActive3(true, message);
                            // At the end, a reward of 0 or more leaves text 108 in the message. A
                            // negative reward sends command 0 and sets the marker to 1, which
                            // hands over to notice 1 on a later tick.
                            if (reward >= 0) {
                                BattleAnimator.setText((Text) BattleAnimator.getPlayer(108, currentScreen), message);
                                return;
                            }
                            processCommand((byte) 0, entity);
                            setByte2((byte) 1, current);
                            return;
                        }
                        // Notice 4 lists incomplete roster entries. A candidate is incomplete when
                        // any index in its slots[3] list (length int 2) maps to -1 in the registry
                        // entity's slots[31]. The indices of incomplete candidates go into
                        // missing, which has room for six, and found counts them. This scan runs
                        // on every tick while the notice lasts.
                        if (notice == 4) {
                            BattleAnimator.setActive3(true, message);
                            if (getInt1(2, entity) > 0) {
                                BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                                Entity roster = BattleAnimator.getNode(current).cache;
                                int count = getInt1(10, roster);
                                int found = 0;
                                int[] missing = new int[6];
                                for (int i = 0; i < count; i++) {
                                    Entity candidate = ((Entity[]) roster.slots[2])[i];
                                    Entity self = (Entity) getRoot().registry.slots[6];
                                    boolean complete = true;
                                    for (int j = 0; j < getInt0(2, candidate); j++) {
                                        if (((int[]) self.slots[31])[((int[]) candidate.slots[3])[j]] == -1) {
                                            complete = false;
                                            break;
                                        }
                                    }
                                    if (!complete) {
                                        missing[found] = i;
                                        found++;
                                    }
                                }
                                Text head = (Text) BattleAnimator.getPlayer(104, currentScreen);
                                Text middle;
                                if (found > 1) {
                                    middle = (Text) BattleAnimator.getPlayer(106, currentScreen);
                                } else {
                                    middle = (Text) BattleAnimator.getPlayer(105, currentScreen);
                                }
                                Text separator = (Text) BattleAnimator.getPlayer(107, currentScreen);
                                // The ticker line is head, then the count, then text 106 when more
                                // than one is missing or text 105 otherwise. Then come the names,
                                // with text 107 between them and none after the last. Example: two
                                // missing give head, 2, 106, nameA, 107, nameB.
                                if ((Text) entity.slots[2] == null) {
                                    Text line = new Text(head, 1);
                                    entity.slots[2] = line;
                                    Text built = (Text) entity.slots[2];
                                    appendText(new Text(found, 1), built);
                                    appendText(middle, (Text) entity.slots[2]);
                                    for (int i = 0; i < found; i++) {
                                        appendText(describe(((Entity[]) roster.slots[2])[missing[i]]), (Text) entity.slots[2]);
                                        if (i != found - 1) {
                                            appendText(separator, (Text) entity.slots[2]);
                                        }
                                    }
                                    BattleAnimator.setShortAt(0, (short) -measure((Text) entity.slots[2], ticker.offsets), entity);
                                    BattleAnimator.setText((Text) entity.slots[2], ticker);
                                    BattleAnimator.setActive3(true, ticker);
                                    BattleAnimator.setShortAt(1, (short) 240, entity);
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                }
                                if (BattleAnimator.getFlags1(1, entity) > BattleAnimator.getFlags1(0, entity)) {
                                    if (getSlotByIndex(current).phase != 0) {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 6), entity);
                                    } else {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 3), entity);
                                    }
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                } else {
                                    BattleAnimator.setIntAt(2, 0, entity);
                                }
                                BattleAnimator.setActive3(false, message);
                                return;
                            }
                            // Ending notice 4 reloads int 13 with 6000, which restarts the mode-4
                            // countdown at the top of this block.
                            BattleAnimator.setIntAt(13, 6000, entity);
                            entity.slots[2] = null;
                            BattleAnimator.setIntAt(2, 0, entity);
                            setByte2((byte) 0, current);
                            BattleAnimator.setActive3(false, ticker);
                            BattleAnimator.setActive3(true, message);
                            refresh(BattleAnimator.getNode(current));
                            return;
                        }
                        // Notice 16 scrolls the fixed text 122 through the ticker. Here slots[2]
                        // holds that text itself, not a new Text built around it.
                        if (notice == 16) {
                            BattleAnimator.setActive3(true, message);
                            if (getInt1(2, entity) > 0) {
                                BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                                if ((Text) entity.slots[2] == null) {
                                    Text text = (Text) BattleAnimator.getPlayer(122, currentScreen);
                                    entity.slots[2] = text;
                                    BattleAnimator.setShortAt(0, (short) -measure((Text) entity.slots[2], ticker.offsets), entity);
                                    BattleAnimator.setText((Text) entity.slots[2], ticker);
                                    BattleAnimator.setActive3(true, ticker);
                                    BattleAnimator.setShortAt(1, (short) 240, entity);
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                }
                                if (BattleAnimator.getFlags1(1, entity) > BattleAnimator.getFlags1(0, entity)) {
                                    if (getSlotByIndex(current).phase != 0) {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 6), entity);
                                    } else {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 3), entity);
                                    }
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                } else {
                                    BattleAnimator.setIntAt(2, 0, entity);
                                }
                                BattleAnimator.setActive3(false, message);
                                return;
                            }
                            // Ending notice 16 reloads int 19 with 5000, which feeds the mode-12
                            // countdown.
                            BattleAnimator.setIntAt(19, 5000, entity);
                            entity.slots[2] = null;
                            BattleAnimator.setIntAt(2, 0, entity);
                            setByte2((byte) 0, current);
                            BattleAnimator.setActive3(false, ticker);
                            BattleAnimator.setActive3(true, message);
                            refresh(BattleAnimator.getNode(current));
                            return;
                        }
                        // Notice 6 shows text 123 in mode 21 and text 124 otherwise, set again on
                        // every tick, and then uses the shared blink.
                        if (notice == 6) {
                            Text text;
                            if (currentMode == 21) {
                                text = (Text) BattleAnimator.getPlayer(123, currentScreen);
                            } else {
                                text = (Text) BattleAnimator.getPlayer(124, currentScreen);
                            }
                            if (text != null) {
                                BattleAnimator.setText(text, message);
                                BattleAnimator.setActive3(true, message);
                            }
                            if (getInt1(2, entity) > 0) {
                                BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                                if (getInt1(20, entity) > 0) {
                                    BattleAnimator.setIntAt(20, getInt1(20, entity) - delta, entity);
                                    return;
                                }
                                if (getInt1(1, entity) > 0) {
                                    if (message.visible) {
                                        BattleAnimator.setActive3(false, message);
                                    } else {
                                        BattleAnimator.setActive3(true, message);
                                    }
                                    BattleAnimator.setIntAt(20, 100, entity);
                                    BattleAnimator.setIntAt(1, getInt1(1, entity) - 1, entity);
                                    return;
                                }
                                BattleAnimator.setActive3(true, message);
                                return;
                            }
                            BattleAnimator.setIntAt(2, 0, entity);
                            BattleAnimator.setIntAt(1, 0, entity);
                            setByte2((byte) 0, current);
                            BattleAnimator.setActive3(false, ticker);
                            BattleAnimator.setActive3(true, message);
                            refresh(BattleAnimator.getNode(current));
                            return;
                        }
                        // Notice 7 scrolls text 124 through the ticker, storing that text itself
                        // in slots[2].
                        if (notice == 7) {
                            BattleAnimator.setActive3(true, message);
                            if (getInt1(2, entity) > 0) {
                                BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                                if ((Text) entity.slots[2] == null) {
                                    Text text = (Text) BattleAnimator.getPlayer(124, currentScreen);
                                    entity.slots[2] = text;
                                    BattleAnimator.setShortAt(0, (short) -measure((Text) entity.slots[2], ticker.offsets), entity);
                                    BattleAnimator.setText((Text) entity.slots[2], ticker);
                                    BattleAnimator.setActive3(true, ticker);
                                    BattleAnimator.setShortAt(1, (short) 240, entity);
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                }
                                if (BattleAnimator.getFlags1(1, entity) > BattleAnimator.getFlags1(0, entity)) {
                                    if (getSlotByIndex(current).phase != 0) {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 6), entity);
                                    } else {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 3), entity);
                                    }
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                } else {
                                    BattleAnimator.setIntAt(2, 0, entity);
                                }
                                BattleAnimator.setActive3(false, message);
                                return;
                            }
                            entity.slots[2] = null;
                            BattleAnimator.setIntAt(2, 0, entity);
                            BattleAnimator.setIntAt(1, 0, entity);
                            setByte2((byte) 0, current);
                            BattleAnimator.setActive3(false, ticker);
                            BattleAnimator.setActive3(true, message);
                            refresh(BattleAnimator.getNode(current));
                            return;
                        }
                        // Notices 9 to 13 each show one message and blink. Notices 11 and 13 put
                        // the name of the member picked by getFlags1x in front of texts 112 and
                        // 114.
                        if (notice == 9 || notice == 10 || notice == 11 || notice == 12 || notice == 13) {
                            Text text = null;
                            if (notice == 9) {
                                text = (Text) BattleAnimator.getPlayer(110, currentScreen);
                            } else if (notice == 10) {
                                text = (Text) BattleAnimator.getPlayer(111, currentScreen);
                            } else if (notice == 11) {
                                int index = BattleAnimator.getFlags1x(current);
                                Text combined = new Text((Text) BattleAnimator.getPlayer(17 + ((int[]) current.slots[26])[index], currentScreen), 1);
                                text = combined;
                                appendText((Text) BattleAnimator.getPlayer(112, currentScreen), combined);
                            } else if (notice == 12) {
                                text = (Text) BattleAnimator.getPlayer(113, currentScreen);
                            } else if (notice == 13) {
                                int index = BattleAnimator.getFlags1x(current);
                                Text combined = new Text((Text) BattleAnimator.getPlayer(17 + ((int[]) current.slots[26])[index], currentScreen), 1);
                                text = combined;
                                appendText((Text) BattleAnimator.getPlayer(114, currentScreen), combined);
                            }
                            if (text != null) {
                                BattleAnimator.setText(text, message);
                                BattleAnimator.setActive3(true, message);
                            }
                            if (getInt1(2, entity) > 0) {
                                BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                                if (getInt1(20, entity) > 0) {
                                    BattleAnimator.setIntAt(20, getInt1(20, entity) - delta, entity);
                                    return;
                                }
                                if (getInt1(1, entity) > 0) {
                                    if (message.visible) {
                                        BattleAnimator.setActive3(false, message);
                                    } else {
                                        BattleAnimator.setActive3(true, message);
                                    }
                                    BattleAnimator.setIntAt(20, 100, entity);
                                    BattleAnimator.setIntAt(1, getInt1(1, entity) - 1, entity);
                                    return;
                                }
                                BattleAnimator.setActive3(true, message);
                                return;
                            }
                            BattleAnimator.setIntAt(2, 0, entity);
                            BattleAnimator.setIntAt(1, 0, entity);
                            setByte2((byte) 0, current);
                            BattleAnimator.setActive3(false, ticker);
                            BattleAnimator.setActive3(true, message);
                            refresh(BattleAnimator.getNode(current));
                            return;
                        }
                        // Notice 14 scrolls text 115, followed by the description of one roster
                        // entry. That entry's index is found in slots[29], at the position held in
                        // this entity's int 4.
                        if (notice == 14) {
                            BattleAnimator.setActive3(true, message);
                            if (getInt1(2, entity) > 0) {
                                BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                                Text head = (Text) BattleAnimator.getPlayer(115, currentScreen);
                                Entity roster = BattleAnimator.getNode(current).cache;
                                int index = getInt1(4, entity);
                                Text name = describe(BattleAnimator.getEntry(((int[]) current.slots[29])[index], roster));
                                if ((Text) entity.slots[2] == null) {
                                    Text line = new Text(head, 1);
                                    entity.slots[2] = line;
                                    appendText(name, (Text) entity.slots[2]);
                                    BattleAnimator.setShortAt(0, (short) -measure((Text) entity.slots[2], ticker.offsets), entity);
                                    BattleAnimator.setText((Text) entity.slots[2], ticker);
                                    BattleAnimator.setActive3(true, ticker);
                                    BattleAnimator.setShortAt(1, (short) 240, entity);
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                }
                                if (BattleAnimator.getFlags1(1, entity) > BattleAnimator.getFlags1(0, entity)) {
                                    if (getSlotByIndex(current).phase != 0) {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 6), entity);
                                    } else {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 3), entity);
                                    }
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                } else {
                                    BattleAnimator.setIntAt(2, 0, entity);
                                }
                                BattleAnimator.setActive3(false, message);
                                return;
                            }
                            // On finishing, int 13 is reloaded with 6000. If the fifth byte is not
                            // 2, the marker becomes 15 and command 4 is sent, which chains into
                            // notice 15 on a later tick. If the byte is 2, the marker is cleared
                            // and the node is refreshed a second time.
                            BattleAnimator.setIntAt(13, 6000, entity);
                            entity.slots[2] = null;
                            BattleAnimator.setIntAt(2, 0, entity);
                            BattleAnimator.setActive3(false, ticker);
                            BattleAnimator.setActive3(true, message);
                            refresh(BattleAnimator.getNode(current));
                            if (getByte5(current) != 2) {
                                setByte2((byte) 15, current);
                                processCommand((byte) 4, entity);
                                return;
                            }
                            setByte2((byte) 0, current);
                            refresh(BattleAnimator.getNode(current));
                            return;
                        }
                        // Notice 15 scrolls text 116, then the amount in the registry entity's int
                        // 18, then text 117. The amount is read on each tick, but only used when
                        // the line is first built.
                        if (notice == 15) {
                            BattleAnimator.setActive3(true, message);
                            if (getInt1(2, entity) > 0) {
                                BattleAnimator.setIntAt(2, getInt1(2, entity) - delta, entity);
                                Text head = (Text) BattleAnimator.getPlayer(116, currentScreen);
                                Text tail = (Text) BattleAnimator.getPlayer(117, currentScreen);
                                int amount = getInt1(18, current);
                                if ((Text) entity.slots[2] == null) {
                                    Text line = new Text(head, 1);
                                    entity.slots[2] = line;
                                    Text built = (Text) entity.slots[2];
                                    appendText(new Text(amount, 1), built);
                                    appendText(tail, (Text) entity.slots[2]);
                                    BattleAnimator.setShortAt(0, (short) -measure((Text) entity.slots[2], ticker.offsets), entity);
                                    BattleAnimator.setText((Text) entity.slots[2], ticker);
                                    BattleAnimator.setActive3(true, ticker);
                                    BattleAnimator.setShortAt(1, (short) 240, entity);
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                }
                                if (BattleAnimator.getFlags1(1, entity) > BattleAnimator.getFlags1(0, entity)) {
                                    if (getSlotByIndex(current).phase != 0) {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 6), entity);
                                    } else {
                                        BattleAnimator.setShortAt(1, (short) (BattleAnimator.getFlags1(1, entity) - 3), entity);
                                    }
                                    BattleAnimator.setScroll(BattleAnimator.getFlags1(1, entity), (short) 0, ticker);
                                } else {
                                    BattleAnimator.setIntAt(2, 0, entity);
                                }
                                BattleAnimator.setActive3(false, message);
                                return;
                            }
                            BattleAnimator.setIntAt(13, 6000, entity);
                            entity.slots[2] = null;
                            BattleAnimator.setIntAt(2, 0, entity);
                            setByte2((byte) 0, current);
                            BattleAnimator.setActive3(false, ticker);
                            BattleAnimator.setActive3(true, message);
                            refresh(BattleAnimator.getNode(current));
                        }
                    }
                    // A marker that matches none of the notices above leaves everything as it is.
                    return;
                }
            // While its phase is not 0, type 55 draws glyphs from the 2D table in slots[3], with
            // the page in int 1 and the position in int 0. Int 2 is the delay between steps. It
            // must drop below 0, not just reach it, before the next step runs.
            case 55:
                if (entity.phase != 0) {
                    setIntSlot(2, getInt0(2, entity) - delta, entity);
                    if (getInt0(2, entity) < 0) {
                        Widget overlay = getRoot().down;
                        int glyph = ((int[][]) entity.slots[3])[getInt0(1, entity)][getInt0(0, entity)];
                        // Each glyph takes two steps. Starting from status 0, it is drawn with
                        // -119 and then with -121, and the position moves on only after the -121
                        // draw. So 128 positions take 256 steps.
                        if (entity.status != 0) {
                            drawGlyph(overlay, -121, glyph, overlay);
                            entity.status = 0;
                            setIntSlot(0, getInt0(0, entity) + 1, entity);
                        } else {
                            drawGlyph(overlay, -119, glyph, overlay);
                            entity.status = 1;
                        }
                        // Each new delay is a fresh value from randomRange(0, 100), so steps are
                        // spaced unevenly.
                        setIntSlot(2, randomRange((short) 0, (short) 100), entity);
                        // After 128 positions the page ends. On page 0 the entity is closed; on
                        // any other page nextPage is called. The position is not reset here.
                        if (getInt0(0, entity) >= 128) {
                            if (getInt0(1, entity) == 0) {
                                BattleAnimator.close(entity);
                                return;
                            }
                            BattleAnimator.nextPage(entity);
                        }
                    }
                }
                return;
            // Type 58 manages transitions through entity slots. slots[1] holds the incoming
            // entity, slots[2] one queued behind it, and slots[3] one being torn down; slots[0]
            // receives the incoming entity once it is shown. Teardown is handled first. Once
            // nothing is pending, the incoming entity is stepped through load states 0, 1 and 2.
            case 58:
                if ((Entity) entity.slots[3] != null) {
                    Entity pending = (Entity) entity.slots[3];
                    // A pending entity at state 3 is moved to state 4. Teardown runs only at state
                    // 4.
                    if (getKValue(pending) == 3) {
                        BattleAnimator.setLoadState(4, pending);
                    }
                    if (getKValue(pending) == 4) {
                        // A queued entity is moved up into slots[1] before the checks, so the
                        // comparison with the pending entity uses the newest one.
                        if ((Entity) entity.slots[2] != null) {
                            entity.slots[1] = (Entity) entity.slots[2];
                            entity.slots[2] = null;
                        }
                        Entity previous = (Entity) entity.slots[1];
                        Widget root = getRoot();
                        boolean unfinished;
                        if (previous != null && !BattleAnimator.isComplete(previous)) {
                            unfinished = true;
                        } else {
                            unfinished = false;
                        }
                        boolean blocked;
                        // Teardown is blocked while the incoming entity exists and is not
                        // complete. It is also blocked when the incoming entity is the pending one
                        // itself and the int of its slots[4] does not match the current phase. A
                        // blocked teardown raises the flag on registry slot 7 and waits. If that
                        // entity's phase is not 0, teardown goes ahead even when blocked.
                        if (!unfinished && (previous != pending || BattleAnimator.getInt((Entity) pending.slots[4]) == BattleAnimator.getPhase())) {
                            blocked = false;
                        } else {
                            blocked = true;
                        }
                        Entity overlayEntity = (Entity) root.registry.slots[7];
                        if (blocked && overlayEntity.phase == 0) {
                            setFlag(true, overlayEntity);
                        } else {
                            Entity player = (Entity) getRoot().registry.slots[6];
                            // When the incoming entity is kind 14 and the pending one is kind 15,
                            // the registry's player entity is also cleared.
                            if (getKind((Entity) entity.slots[1]) == 14 && getKind((Entity) entity.slots[3]) == 15) {
                                clearEntity(player);
                            }
                            // The pending entity is detached, cleared, put back to state 0, and
                            // its slots[2] is dropped. A kind-4 entity also makes the player
                            // reload if the player is not complete. System.gc() only requests a
                            // collection.
                            Entity finished = (Entity) entity.slots[3];
                            BattleAnimator.attachNode((Widget) null, finished);
                            clearEntity(finished);
                            BattleAnimator.setLoadState(0, finished);
                            finished.slots[2] = null;
                            boolean reloadPlayer = false;
                            if (getKind(finished) == 4) {
                                reloadPlayer = true;
                            }
                            System.gc();
                            Entity self = (Entity) getRoot().registry.slots[6];
                            if (reloadPlayer && !BattleAnimator.isComplete(self)) {
                                BattleAnimator.reload(self);
                            }
                            entity.slots[3] = null;
                            // The 29 resource entries are scanned. Any entry that is loaded and
                            // complete, has bit 0x4000 set in its int 1, and has an int that
                            // differs from the current phase is released.
                            Entity resources = (Entity) root.registry.slots[5];
                            for (int i = 0; i < 29; i++) {
                                Entity loaded = ((Entity[]) resources.slots[1])[i];
                                if (loaded != null && isLoaded(loaded) && BattleAnimator.isComplete(loaded)) {
                                    boolean stale = false;
                                    if ((getInt0(1, loaded) & 0x4000) != 0 && BattleAnimator.getInt(loaded) != BattleAnimator.getPhase()) {
                                        stale = true;
                                    }
                                    if (stale) {
                                        releaseResources(loaded);
                                    }
                                }
                            }
                        }
                    }
                }
                // Loading starts only when canProceed allows it and no teardown is pending.
                if (canProceed(entity)) {
                    boolean hasPending;
                    if ((Entity) entity.slots[3] != null) {
                        hasPending = true;
                    } else {
                        hasPending = false;
                    }
                    if (!hasPending) {
                        Entity next = (Entity) entity.slots[1];
                        Widget root = getRoot();
                        // State 0, not yet loaded. The shared resource store's phase is forced to
                        // 1 for the duration and restored afterwards. Flag 16 on the incoming
                        // entity resets progress, and so does flag 4. With neither flag, four
                        // resources and the sound bank are loaded, guarded by bit 2 of the
                        // progress entity's int 0.
                        if (getKValue(next) == 0) {
                            Entity resources = (Entity) root.registry.slots[5];
                            short savedPhase = resources.phase;
                            resources.phase = 1;
                            Entity progress = (Entity) getRoot().registry.slots[16];
                            if (BattleAnimator.getFlags(16, next)) {
                                resetProgress(progress);
                            } else if (!BattleAnimator.getFlags(4, next)) {
                                // Bit 2 is set after loading, so later transitions skip these
                                // loads while it stays set. The sound bank's slots[2] is filled
                                // only when it is empty.
                                if ((getInt0(0, progress) & 2) == 0) {
                                    Widget top = getRoot();
                                    Entity store = (Entity) top.registry.slots[5];
                                    BattleAnimator.loadResource(98307, store);
                                    BattleAnimator.loadResource(-2146336742, store);
                                    BattleAnimator.loadResource(32769, store);
                                    Entity sounds = (Entity) top.registry.slots[11];
                                    BattleAnimator.loadResource(163845, store);
                                    Entity soundBank = (Entity) sounds.slots[1];
                                    if ((Entity) soundBank.slots[2] == null) {
                                        Entity loaded = acquireResource(163845);
                                        soundBank.slots[2] = loaded;
                                    }
                                    setIntSlot(0, getInt0(0, progress) | 2, progress);
                                }
                            } else {
                                resetProgress(progress);
                            }
                            // The stats value follows the same flags: 4 for flag 16, 1 for flag 4,
                            // and otherwise 2 with flag 2 or 3 without it. The entity is then
                            // reloaded and moved to state 1.
                            Entity stats = (Entity) getRoot().registry.slots[8];
                            if (BattleAnimator.getFlags(16, next)) {
                                BattleAnimator.setValue7(4, stats);
                            } else if (!BattleAnimator.getFlags(4, next)) {
                                if (BattleAnimator.getFlags(2, next)) {
                                    BattleAnimator.setValue7(2, stats);
                                } else {
                                    BattleAnimator.setValue7(3, stats);
                                }
                            } else {
                                BattleAnimator.setValue7(1, stats);
                            }
                            // The saved phase is put back only after reload and the state change,
                            // so both run with the store at phase 1.
                            BattleAnimator.reload(next);
                            BattleAnimator.setLoadState(1, next);
                            resources.phase = savedPhase;
                        }
                        // State 1, with a complete entity. A tick that finds no node creates one,
                        // sized to the root, and builds it. Ticks that find a node go to the
                        // attach path below.
                        if (getKValue(next) == 1 && BattleAnimator.isComplete(next)) {
                            if (BattleAnimator.getNode(next) == null) {
                                // Type 93 gets a Widget(10) bound to the player, with its flags
                                // and cache taken from slots[8] and slots[9]. Any other type gets
                                // a Widget(8) without this binding.
                                if (next.type != 93) {
                                    Widget view = new Widget(8);
                                    next.slots[2] = view;
                                } else {
                                    Widget view = new Widget(10);
                                    next.slots[2] = view;
                                    Entity player = (Entity) getRoot().registry.slots[6];
                                    bindNode((Widget) next.slots[2], player);
                                    ((Widget) next.slots[2]).flags = (Entity) next.slots[8];
                                    ((Widget) next.slots[2]).cache = (Entity) next.slots[9];
                                    refresh((Widget) next.slots[2]);
                                    prepare(((Widget) next.slots[2]).flags);
                                    // With a risk level of 0 or more, the flags entity is enabled
                                    // only if the roster entry at that level has a positive
                                    // quantity.
                                    if (BattleAnimator.riskLevel(player) > -1) {
                                        Entity roster = (Entity) next.slots[9];
                                        int index = BattleAnimator.riskLevel((Entity) getRoot().registry.slots[6]);
                                        if (getQuantity(((Entity[]) roster.slots[14])[index]) > 0) {
                                            enableEntity((Entity) next.slots[8]);
                                        }
                                    }
                                    // The player's mask is cleared. For the listed player modes
                                    // the flags entity gets setValue22; mode 24 first sets its
                                    // scale to 1, and any other mode leaves it untouched.
                                    player.mask = 0;
                                    switch (getByte1(player)) {
                                        case 2:
                                        case 3:
                                        case 5:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 13:
                                        case 14:
                                        case 15:
                                        case 16:
                                        case 17:
                                        case 18:
                                        case 19:
                                        case 20:
                                        case 22:
                                        case 23:
                                        case 25:
                                        case 26:
                                        case 27:
                                        case 28:
                                        case 29:
                                        case 30:
                                        case 31:
                                        case 33:
                                        case 34:
                                        case 35:
                                        case 37:
                                        case 38:
                                        case 39:
                                        case 40:
                                        case 41:
                                        case 46:
                                        case 47:
                                        case 48:
                                        case 49:
                                        case 50:
                                        case 51:
                                        case 52:
                                        case 53:
                                        case 54:
                                            BattleAnimator.setValue22((Entity) next.slots[8]);
                                            break;
                                        case 24:
                                            ((Entity) next.slots[8]).scale = 1;
                                            BattleAnimator.setValue22((Entity) next.slots[8]);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The node points back to its entity through scratch and takes the
                                // root's x, y, width and height before it is built.
                                Widget node = BattleAnimator.getNode(next);
                                node.scratch = next;
                                BattleAnimator.setBounds(root.x, root.y, root.width, root.height, node);
                                BattleAnimator.buildNode(next);
                            } else {
                                // For a kind-14 entity, if the player has no linked entity yet,
                                // the overlay flag is raised and the player is reloaded. Attaching
                                // then waits until the player's slots[17] is complete, retrying on
                                // each tick. The overlay flag stays raised when that reload
                                // happened and is lowered otherwise.
                                Entity player = (Entity) getRoot().registry.slots[6];
                                boolean created = false;
                                if (getKind(next) == 14 && getLinked(player) == null) {
                                    created = true;
                                    setFlag(true, (Entity) root.registry.slots[7]);
                                    BattleAnimator.reload(player);
                                }
                                if (getKind(next) != 14 || BattleAnimator.isComplete((Entity) player.slots[17])) {
                                    BattleAnimator.attachNode(getRoot(), next);
                                    BattleAnimator.close(next);
                                    if (created) {
                                        setFlag(true, (Entity) root.registry.slots[7]);
                                    }
                                    BattleAnimator.setLoadState(2, next);
                                    if (!created) {
                                        setFlag(false, (Entity) root.registry.slots[7]);
                                    }
                                }
                            }
                        } else if (getKValue(next) == 2) {
                            root.frame = 0;
                            entity.slots[0] = next;
                            entity.slots[1] = null;
                            BattleAnimator.setLoadState(3, next);
                            if ((Entity) entity.slots[2] != null) {
                                swapEntities((Entity) entity.slots[2], next, entity);
                                entity.slots[2] = null;
                            } else {
                                byte nextType = next.type;
                                // Types 80, 43, 67, 93 and 12 add only slots[2]. Types 65, 15 and
                                // 75 also add the list in slots[9]. Every other type adds slots[2]
                                // and, when its list is not empty, the list item at int 7, which
                                // is also selected.
                                if (nextType != 80 && nextType != 43 && nextType != 67 && nextType != 93 && nextType != 12) {
                                    if (nextType != 65 && nextType != 15 && nextType != 75) {
                                        addChild((Widget) next.slots[2], getRoot());
                                        if (((Widget) next.slots[9]).count > 0) {
                                            Widget list = (Widget) next.slots[9];
                                            addChild(widgetAt(getInt0(7, next), list), getRoot());
                                            Widget selectionList = (Widget) next.slots[9];
                                            selectAt(getInt0(7, next), true, selectionList);
                                        }
                                    } else {
                                        addChild((Widget) next.slots[2], getRoot());
                                        addChild((Widget) next.slots[9], getRoot());
                                    }
                                } else {
                                    addChild((Widget) next.slots[2], getRoot());
                                }
                            }
                        }
                    }
                }
                // slots[4] is shown again on the root layer on every call while isNonZero is false
                // for this entity.
                if (!BattleAnimator.isNonZero(entity)) {
                    showOnLayer((Widget) entity.slots[4], getRoot().layer);
                }
                return;
            // Type 85 has two timers that count up by delta. With int 0 at 17 and phase 0, int 1
            // counts to 3000, which takes 188 ticks at a delta of 16. Then int 4 takes setValue7's
            // result, the phase becomes 1, and ints 2 and 3 are cleared.
            case 85:
                if (getInt0(0, entity) == 17 && entity.phase == 0) {
                    setIntSlot(1, getInt0(1, entity) + delta, entity);
                    if (getInt0(1, entity) >= 3000) {
                        setIntSlot(4, BattleAnimator.setValue7(0, (Entity) getRoot().registry.slots[8]), entity);
                        entity.phase = 1;
                        setIntSlot(3, 0, entity);
                        setIntSlot(2, 0, entity);
                        return;
                    }
                } else {
                    // With int 0 not at 17 and phase 0, the entity only keeps slots[1] shown on
                    // the root layer. After the phase changes, int 2 counts to 3000 and then the
                    // entity is closed. With int 0 at 17 and a non-zero phase, nothing happens.
                    if (getInt0(0, entity) != 17 && entity.phase == 0) {
                        showOnLayer((Widget) entity.slots[1], getRoot().layer);
                        return;
                    }
                    if (getInt0(0, entity) != 17) {
                        setIntSlot(2, getInt0(2, entity) + delta, entity);
                        if (getInt0(2, entity) >= 3000) {
                            closeEntity(entity);
                        }
                    }
                }
                return;
            // Type 93 runs a party entity in slots[9] and a child in slots[8], and sets two
            // labels: slots[7] on the left and slots[6] on the right. Both offsets are read first,
            // so the last step writes them back unchanged unless a rule below changes the right
            // one.
            case 93:
                {
                    boolean showLeft = true;
                    int leftOffset = getLabelOffset((Entity) entity.slots[7]);
                    int rightOffset = getLabelOffset((Entity) entity.slots[6]);
                    int rightLabelOffset = rightOffset;
                    Text leftText = null;
                    Text rightText = null;
                    if ((Entity) entity.slots[9] != null) {
                        Entity party = (Entity) entity.slots[9];
                        Entity player = (Entity) getRoot().registry.slots[6];
                        // Scripted movement runs only while the player reports isScripted. The
                        // party's int 8 is a tick counter, moved forward once per call at the end
                        // of this part. Its multiples of 10, 20 and 50 time the steps below.
                        if (BattleAnimator.isScripted(player)) {
                            Entity self = (Entity) getRoot().registry.slots[6];
                            byte selfMode = getByte1(self);
                            if (getInt1(9, party) == 0) {
                                BattleAnimator.resetMotion(party);
                            }
                            // While the party's slots[7] widget is visible, mode 44 walks the
                            // party. It stops when position flags1(5) equals flags1(18) minus half
                            // the width of slots[6], or when a busy party reaches a multiple of 50
                            // ticks. A resting party (busy 0) is started by setting shorts 7, 8
                            // and 0 to -3, 0 and 1.
                            if (selfMode == 44) {
                                if (((Widget) party.slots[7]).visible) {
                                    if (BattleAnimator.getFlags1(5, party) != BattleAnimator.getFlags1(18, party) - ((Widget) party.slots[6]).width / 2
                                            && (party.busy == 0 || getInt1(8, party) % 50 != 0)) {
                                        if (party.busy == 0) {
                                            BattleAnimator.setShortAt(7, (short) -3, party);
                                            BattleAnimator.setShortAt(8, (short) 0, party);
                                            BattleAnimator.setShortAt(0, (short) 1, party);
                                        }
                                        // Facing follows the tick counter: multiples of 20 set it
                                        // to false and other multiples of 10 set it to true. So a
                                        // counter of 30 faces true and 40 faces false.
                                        if (getInt1(8, party) % 20 == 0) {
                                            BattleAnimator.setFacing(false, false, party);
                                        } else if (getInt1(8, party) % 10 == 0) {
                                            BattleAnimator.setFacing(true, false, party);
                                        }
                                    } else if (getInt1(16, self) != 0) {
                                        queueCommand((byte) 38, self);
                                        BattleAnimator.setValue22(BattleAnimator.getNode(self).flags);
                                    } else {
                                        processCommand((byte) 27, self);
                                        if (getSlotByIndex(self).phase == 0) {
                                            BattleAnimator.setIntAt(9, -1, party);
                                            finishMotion(party);
                                        }
                                    }
                                }
                            } else if (selfMode == 38) {
                                // Mode 38 uses the same stage-badge rule as panel modes 38, 39 and
                                // 50 to 52.
                                if (getStage(self) > 0) {
                                    Entity parent = BattleAnimator.getParent(self);
                                    if (((Widget) BattleAnimator.getPlayer(356 + getStage(self) - 1, parent)).frame == 9) {
                                        Widget badge = (Widget) BattleAnimator.getPlayer(360 + getStage(self) - 1, parent);
                                        badge.frame = 0;
                                        badge.active = true;
                                    }
                                }
                            } else if (selfMode == 12) {
                                // Mode 12 queues command 45 when nothing is pending. Otherwise it
                                // steps the motion, but only with the controller at phase 0.
                                if (BattleAnimator.getPending(self) == 0) {
                                    queueCommand((byte) 45, self);
                                } else if (getSlotByIndex(self).phase == 0) {
                                    stepMotion(party);
                                }
                            } else if (selfMode == 45 && getInt1(9, party) == 3) {
                                if (BattleAnimator.getPending(self) == 0) {
                                    Entity parent = BattleAnimator.getParent(self);
                                    if (getByte2(self) != 3 && getByte2(self) != 0) {
                                        processCommand((byte) 0, BattleAnimator.getNode(self).flags);
                                        setByte2((byte) 3, self);
                                    }
                                    Widget icon = (Widget) BattleAnimator.getPlayer(354, parent);
                                    byte slot = BattleAnimator.getByteValue2(self);
                                    setGraphic((Graphic) BattleAnimator.getPlayer(364 + ((int[]) self.slots[26])[slot], parent), icon);
                                    Widget counter = (Widget) BattleAnimator.getPlayer(6, parent);
                                    BattleAnimator.setActive3(true, counter);
                                    // && binds tighter than ||. So the motion finishes either when
                                    // int 6 is set and the position equals flags1(17) plus half
                                    // the width, or when a busy party reaches a multiple of 50
                                    // ticks.
                                    if (getInt1(6, party) != 0 && BattleAnimator.getFlags1(5, party) == BattleAnimator.getFlags1(17, party) + ((Widget) party.slots[6]).width / 2
                                            || party.busy != 0 && getInt1(8, party) % 50 == 0) {
                                        BattleAnimator.setIntAt(9, -1, party);
                                        finishMotion(party);
                                    } else {
                                        // Otherwise int 7 counts down by 1 every 10 ticks, and the
                                        // number is redrawn in widget 355 each time. At 0 the
                                        // counter is hidden, and a resting party starts moving
                                        // with short 7 set to 3, the opposite sign from mode 44.
                                        if (getInt1(7, party) > 0) {
                                            if (getInt1(8, party) % 10 == 0) {
                                                BattleAnimator.setIntAt(7, getInt1(7, party) - 1, party);
                                                Widget countLabel = (Widget) BattleAnimator.getPlayer(355, parent);
                                                BattleAnimator.setText(new Text(getInt1(7, party), 1), countLabel);
                                            }
                                        } else {
                                            BattleAnimator.setActive3(false, counter);
                                            if (party.busy == 0) {
                                                BattleAnimator.setShortAt(7, (short) 3, party);
                                                BattleAnimator.setShortAt(8, (short) 0, party);
                                                BattleAnimator.setShortAt(0, (short) 1, party);
                                            }
                                        }
                                        if (getInt1(8, party) % 20 == 0) {
                                            BattleAnimator.setFacing(false, false, party);
                                        } else if (getInt1(8, party) % 10 == 0) {
                                            BattleAnimator.setFacing(true, false, party);
                                        }
                                    }
                                }
                            } else if (selfMode == 13 && getSlotByIndex(self).phase == 0 && getInt1(9, party) != -1) {
                                stepMotion(party);
                            }
                            BattleAnimator.setIntAt(8, getInt1(8, party) + 1, party);
                        }
                        // advance runs on every call that has a party, scripted or not, so
                        // movement started above keeps going.
                        advance(delta, party);
                        byte playerMode = getByte1(player);
                        Entity playerScreen = getLinked(player);
                        // effect is int 0 of the player node's flags and drives a short pulse. A
                        // value from 1 to 3 shows frame 2 and adds 3. A value above 3 is negated.
                        // A negative value resets widgets 238 to 240 to frame 0 and clears the
                        // effect. Example: 1 becomes 4, then -4, then 0. Mode 21 pulses widget 238
                        // and mode 23 pulses widget 240.
                        int effect = getInt1(0, BattleAnimator.getNode(player).flags);
                        switch (playerMode) {
                            case 21:
                                if (effect != 0) {
                                    Widget first = (Widget) BattleAnimator.getPlayer(238, playerScreen);
                                    if (effect < 0) {
                                        Widget second = (Widget) BattleAnimator.getPlayer(239, playerScreen);
                                        Widget third = (Widget) BattleAnimator.getPlayer(240, playerScreen);
                                        BattleAnimator.setFrameIndex(0, first);
                                        BattleAnimator.setFrameIndex(0, second);
                                        BattleAnimator.setFrameIndex(0, third);
                                        BattleAnimator.setIntAt(0, 0, BattleAnimator.getNode(player).flags);
                                        break;
                                    }
                                    if (effect > 3) {
                                        BattleAnimator.setIntAt(0, -effect, BattleAnimator.getNode(player).flags);
                                        break;
                                    }
                                    BattleAnimator.setFrameIndex(2, first);
                                    BattleAnimator.setIntAt(0, effect + 3, BattleAnimator.getNode(player).flags);
                                }
                                break;
                            case 23:
                                if (effect != 0) {
                                    Widget third = (Widget) BattleAnimator.getPlayer(240, playerScreen);
                                    if (effect < 0) {
                                        Widget second = (Widget) BattleAnimator.getPlayer(239, playerScreen);
                                        BattleAnimator.setFrameIndex(0, (Widget) BattleAnimator.getPlayer(238, playerScreen));
                                        BattleAnimator.setFrameIndex(0, second);
                                        BattleAnimator.setFrameIndex(0, third);
                                        BattleAnimator.setIntAt(0, 0, BattleAnimator.getNode(player).flags);
                                        break;
                                    }
                                    if (effect > 3) {
                                        BattleAnimator.setIntAt(0, -effect, BattleAnimator.getNode(player).flags);
                                        break;
                                    }
                                    BattleAnimator.setFrameIndex(2, third);
                                    BattleAnimator.setIntAt(0, effect + 3, BattleAnimator.getNode(player).flags);
                                }
                                break;
                            // Mode 24 skips the frame-2 step: any positive value is negated at
                            // once. Nothing happens here while the player is signaled.
                            case 24:
                                if (effect != 0 && !BattleAnimator.isSignaled(player)) {
                                    Widget second = (Widget) BattleAnimator.getPlayer(239, playerScreen);
                                    if (effect < 0) {
                                        Widget first = (Widget) BattleAnimator.getPlayer(238, playerScreen);
                                        Widget third = (Widget) BattleAnimator.getPlayer(240, playerScreen);
                                        BattleAnimator.setFrameIndex(0, first);
                                        BattleAnimator.setFrameIndex(0, second);
                                        BattleAnimator.setFrameIndex(0, third);
                                        BattleAnimator.setIntAt(0, 0, BattleAnimator.getNode(player).flags);
                                        break;
                                    }
                                    BattleAnimator.setIntAt(0, -effect, BattleAnimator.getNode(player).flags);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The child in slots[8] is ticked with the same frame and delta before the
                    // code below reads its ints 10 and 15 and its status.
                    if ((Entity) entity.slots[8] != null) {
                        tick(frame, delta, (Entity) entity.slots[8]);
                    }
                    // Automatic play runs when there is a party and the member picked by the
                    // owner's flags1(2) has a non-zero phase. flags1(4) picks the kind of move. A
                    // fillSlots result above 0 is treated as success, after which picks are read
                    // from the pool in owner slots[11].
                    Entity owner = (Entity) getRoot().registry.slots[6];
                    byte mode = getByte1(owner);
                    Entity party = (Entity) entity.slots[9];
                    if (party != null && ((Entity[]) owner.slots[20])[(byte) BattleAnimator.getFlags1(2, owner)].phase != 0) {
                        if ((byte) BattleAnimator.getFlags1(4, owner) == 4) {
                            Entity pool = (Entity) owner.slots[11];
                            if (fillSlots(party, 0, (byte) BattleAnimator.getFlags1(2, owner), 1, pool) > 0) {
                                BattleAnimator.selectItem(pickSecondary((Entity) owner.slots[11]), party);
                            }
                        } else if ((byte) BattleAnimator.getFlags1(4, owner) == 6) {
                            Entity pool = (Entity) owner.slots[11];
                            if (fillSlots(party, 1, (byte) BattleAnimator.getFlags1(2, owner), 1, pool) > 0) {
                                BattleAnimator.selectItem(pickSecondary((Entity) owner.slots[11]), party);
                            }
                        } else if ((byte) BattleAnimator.getFlags1(4, owner) == 12) {
                            // Kind 12 uses the member's count from slots[28]. If that count is 0
                            // or below, command 42 is sent. Otherwise the pool is filled for that
                            // count and then drained in batches.
                            if (((int[]) owner.slots[28])[(byte) BattleAnimator.getFlags1(2, owner)] <= 0) {
                                processCommand((byte) 42, owner);
                            } else {
                                Entity pool = (Entity) owner.slots[11];
                                if (fillSlots(party, 1, (byte) BattleAnimator.getFlags1(2, owner), ((int[]) owner.slots[28])[(byte) BattleAnimator.getFlags1(2, owner)], pool) > 0) {
                                    while (true) {
                                        Entity queue = (Entity) owner.slots[11];
                                        boolean hasBatch;
                                        // Each batch takes the first positive entry among the
                                        // queue's 42 counts. It stores the entry's index in int 3
                                        // and its amount in int 4, zeroes the entry and subtracts
                                        // the amount from int 1. The loop ends when int 1 is 0 or
                                        // no positive entry is left, since int 4 is zeroed before
                                        // the scan. Example: int 1 at 5, with 2 at index 3 and 3
                                        // at index 7, gives two batches and leaves 0.
                                        if (getInt0(1, queue) != 0) {
                                            setIntSlot(4, 0, queue);
                                            int i = 0;
                                            while (i < 42) {
                                                if (((int[]) queue.slots[4])[i] <= 0) {
                                                    i++;
                                                    continue;
                                                }
                                                setIntSlot(3, i, queue);
                                                setIntSlot(4, ((int[]) queue.slots[4])[i], queue);
                                                ((int[]) queue.slots[4])[i] = 0;
                                                setIntSlot(1, getInt0(1, queue) - getInt0(4, queue), queue);
                                                break;
                                            }
                                            if (getInt0(4, queue) > 0) {
                                                hasBatch = true;
                                            } else {
                                                hasBatch = false;
                                            }
                                        } else {
                                            hasBatch = false;
                                        }
                                        if (!hasBatch) {
                                            break;
                                        }
                                        // Each batch adds getCount copies of the secondary pick to
                                        // the party.
                                        int item = pickSecondary((Entity) owner.slots[11]);
                                        int copies = BattleAnimator.getCount((Entity) owner.slots[11]);
                                        while (copies-- > 0) {
                                            BattleAnimator.addItem(item, party);
                                        }
                                    }
                                }
                            }
                        } else if ((byte) BattleAnimator.getFlags1(4, owner) == 21) {
                            // Kind 21 is a step machine held in the owner's int 5, running from 0
                            // to 6. The steps are: fill, move to the primary pick, select it,
                            // wait, move to the secondary pick, wait, select it, then decide
                            // whether to restart. A primary of -1 forces step 0. targetX and
                            // targetY, read from the party's flags 3 and 4, are compared with an
                            // entry's mask and busy to detect arrival.
                            int primary = pickPrimary((Entity) owner.slots[11]);
                            if (primary == -1) {
                                BattleAnimator.setIntAt(5, 0, owner);
                            }
                            int secondary = pickSecondary((Entity) owner.slots[11]);
                            short targetX = BattleAnimator.getFlags1(3, party);
                            short targetY = BattleAnimator.getFlags1(4, party);
                            // With owner flag 1 set at step 0, both picks are added directly. If
                            // the fill fails in this branch or the next, the step resets to 0,
                            // command 52 is sent, the party's scale is cleared and setMode(false)
                            // is called on the player.
                            if (BattleAnimator.getFlags1(1, owner) != 0 && getInt1(5, owner) == 0) {
                                Entity pool = (Entity) owner.slots[11];
                                if (fillSlots(party, 2, (byte) BattleAnimator.getFlags1(2, owner), 0, pool) > 0) {
                                    int nextPrimary = pickPrimary((Entity) owner.slots[11]);
                                    int nextSecondary = pickSecondary((Entity) owner.slots[11]);
                                    BattleAnimator.addItem(nextPrimary, party);
                                    BattleAnimator.addItem(nextSecondary, party);
                                } else {
                                    BattleAnimator.setIntAt(5, 0, owner);
                                    processCommand((byte) 52, owner);
                                    Entity self = (Entity) getRoot().registry.slots[6];
                                    party.scale = 0;
                                    setMode(false, self);
                                }
                            } else if (getInt1(5, owner) == 0 && getInt1(9, party) == 0) {
                                Entity pool = (Entity) owner.slots[11];
                                if (fillSlots(party, 2, (byte) BattleAnimator.getFlags1(2, owner), 0, pool) > 0) {
                                    BattleAnimator.focusItem(pickPrimary((Entity) owner.slots[11]), party);
                                    refresh((Widget) owner.slots[12]);
                                    party.mask = 1;
                                    BattleAnimator.setMoving(true, party);
                                    BattleAnimator.setIntAt(5, getInt1(5, owner) + 1, owner);
                                } else {
                                    BattleAnimator.setIntAt(5, 0, owner);
                                    processCommand((byte) 52, owner);
                                    Entity self = (Entity) getRoot().registry.slots[6];
                                    party.scale = 0;
                                    setMode(false, self);
                                }
                            } else if (getInt1(5, owner) == 1) {
                                if (BattleAnimator.riskLevel(owner) != primary) {
                                    BattleAnimator.focusItem(primary, party);
                                }
                                refresh((Widget) owner.slots[12]);
                                party.mask = 1;
                                BattleAnimator.setMoving(true, party);
                                if (targetX == BattleAnimator.getEntry(primary, party).mask && targetY == BattleAnimator.getEntry(primary, party).busy) {
                                    party.mask = 0;
                                    BattleAnimator.setMoving(false, party);
                                    BattleAnimator.setIntAt(5, getInt1(5, owner) + 1, owner);
                                }
                            } else if (getInt1(5, owner) == 2) {
                                BattleAnimator.selectItem(primary, party);
                                BattleAnimator.setIntAt(5, getInt1(5, owner) + 1, owner);
                            } else if (getInt1(5, owner) == 3) {
                                // Steps 3 and 5 wait by counting int 0 up to int 1 inclusive while
                                // owner flag 1 is clear. Example: with int 1 at 10, the counter
                                // runs from 0 to 11 and the change happens on the twelfth tick. A
                                // set flag 1 skips the wait.
                                if (getInt1(0, owner) <= getInt1(1, owner) && BattleAnimator.getFlags1(1, owner) == 0) {
                                    BattleAnimator.setIntAt(0, getInt1(0, owner) + 1, owner);
                                } else {
                                    BattleAnimator.setIntAt(0, 0, owner);
                                    BattleAnimator.focusItem(secondary, party);
                                    refresh((Widget) owner.slots[12]);
                                    party.mask = 1;
                                    BattleAnimator.setMoving(true, party);
                                    BattleAnimator.setIntAt(5, getInt1(5, owner) + 1, owner);
                                }
                            } else if (getInt1(5, owner) == 4) {
                                BattleAnimator.focusItem(secondary, party);
                                refresh((Widget) owner.slots[12]);
                                party.mask = 1;
                                BattleAnimator.setMoving(true, party);
                                if (targetX == BattleAnimator.getEntry(secondary, party).mask && targetY == BattleAnimator.getEntry(secondary, party).busy) {
                                    party.mask = 0;
                                    BattleAnimator.setMoving(false, party);
                                    BattleAnimator.setIntAt(5, getInt1(5, owner) + 1, owner);
                                }
                            } else if (getInt1(5, owner) == 5) {
                                if (getInt1(0, owner) <= getInt1(1, owner) && BattleAnimator.getFlags1(1, owner) == 0) {
                                    BattleAnimator.setIntAt(0, getInt1(0, owner) + 1, owner);
                                } else {
                                    BattleAnimator.setIntAt(0, 0, owner);
                                    BattleAnimator.selectItem(secondary, party);
                                    BattleAnimator.setIntAt(5, getInt1(5, owner) + 1, owner);
                                }
                            } else if (getInt1(5, owner) == 6) {
                                // Step 6 restarts at step 0 or 1 when int 2 is -1, and goes back
                                // to the second wait when int 8 is -1. Otherwise it stays at 6,
                                // stopping the party and selecting the secondary pick again on
                                // every tick.
                                if (getInt1(2, owner) == -1) {
                                    if (primary == -1) {
                                        BattleAnimator.setIntAt(5, 0, owner);
                                    } else {
                                        BattleAnimator.setIntAt(5, 1, owner);
                                    }
                                } else if (getInt1(8, owner) == -1) {
                                    BattleAnimator.setIntAt(5, 3, owner);
                                } else {
                                    BattleAnimator.setMoving(false, party);
                                    BattleAnimator.selectItem(secondary, party);
                                }
                            }
                        } else if ((byte) BattleAnimator.getFlags1(4, owner) == 23) {
                            // Kind 23 fills only when the outcome is 0. It uses the count from
                            // slots[33] at the primary pick, minus 1, and then stores the pool's
                            // count on the member.
                            if (getOutcome(owner) == 0) {
                                Entity pool = (Entity) owner.slots[11];
                                byte slot = (byte) BattleAnimator.getFlags1(2, owner);
                                int primary = pickPrimary((Entity) owner.slots[11]);
                                fillSlots(party, 3, slot, ((int[]) owner.slots[33])[primary] - 1, pool);
                                Entity member = ((Entity[]) owner.slots[20])[(byte) BattleAnimator.getFlags1(2, owner)];
                                setIntSlot(1, BattleAnimator.getCount((Entity) owner.slots[11]), member);
                            }
                        } else if ((byte) BattleAnimator.getFlags1(4, owner) == 36) {
                            // Kind 36 fills the pool. On success it stores the pool's count on the
                            // member and adds both picks; on failure command 42 is sent.
                            Entity pool = (Entity) owner.slots[11];
                            if (fillSlots(party, 4, (byte) BattleAnimator.getFlags1(2, owner), 0, pool) > 0) {
                                int primary = pickPrimary((Entity) owner.slots[11]);
                                int secondary = pickSecondary((Entity) owner.slots[11]);
                                Entity member = ((Entity[]) owner.slots[20])[(byte) BattleAnimator.getFlags1(2, owner)];
                                setIntSlot(1, BattleAnimator.getCount((Entity) owner.slots[11]), member);
                                BattleAnimator.addItem(primary, party);
                                BattleAnimator.addItem(secondary, party);
                            } else {
                                processCommand((byte) 42, owner);
                            }
                        }
                    }
                    // When the controller's phase is not 0, most modes map straight to a command
                    // on the owner. Mode 13 updates the child instead. Mode 23 sets the party's
                    // phase to 1 and a value chosen by the outcome: 4 for -1, 20 for 0 or 1, and
                    // none for any other outcome.
                    Entity controller = getSlotByIndex(owner);
                    if (controller.phase != 0) {
                        switch (mode) {
                            case 5:
                                processCommand((byte) 3, owner);
                                break;
                            case 7:
                                processCommand((byte) 4, owner);
                                break;
                            case 9:
                                processCommand((byte) 6, owner);
                                break;
                            case 11:
                                processCommand((byte) 8, owner);
                                break;
                            case 13:
                                {
                                    BattleAnimator.setValue(5, (Entity) entity.slots[8]);
                                    break;
                                }
                            case 15:
                                processCommand((byte) 11, owner);
                                break;
                            case 16:
                                processCommand((byte) 12, owner);
                                break;
                            case 17:
                                processCommand((byte) 13, owner);
                                break;
                            case 18:
                                processCommand((byte) 14, owner);
                                break;
                            case 19:
                                processCommand((byte) 15, owner);
                                break;
                            case 20:
                                processCommand((byte) 16, owner);
                                break;
                            case 23:
                                if (getOutcome(owner) == -1) {
                                    ((Entity) entity.slots[9]).phase = 1;
                                    BattleAnimator.setValue(4, (Entity) entity.slots[9]);
                                    break;
                                }
                                if (getOutcome(owner) == 0) {
                                    ((Entity) entity.slots[9]).phase = 1;
                                    BattleAnimator.setValue(20, (Entity) entity.slots[9]);
                                    break;
                                }
                                if (getOutcome(owner) == 1) {
                                    ((Entity) entity.slots[9]).phase = 1;
                                    BattleAnimator.setValue(20, (Entity) entity.slots[9]);
                                }
                                break;
                            case 33:
                            case 34:
                            case 35:
                                processCommand((byte) 24, owner);
                                break;
                            case 38:
                                processCommand((byte) 27, owner);
                                break;
                            case 39:
                                processCommand((byte) 28, owner);
                                break;
                            default:
                                break;
                        }
                    } else if ((Entity) entity.slots[9] != null) {
                        boolean waiting;
                        if (getInt1(10, (Entity) entity.slots[8]) > 0) {
                            waiting = true;
                        } else {
                            waiting = false;
                        }
                        if (!waiting && ((Entity) entity.slots[8]).status != 0) {
                            if (BattleAnimator.isScripted(owner)) {
                                ((Entity) entity.slots[8]).status = 0;
                                BattleAnimator.setIntAt(9, -1, (Entity) entity.slots[9]);
                                finishMotion((Entity) entity.slots[9]);
                            } else {
                                ((Entity) entity.slots[8]).status = 0;
                                if (mode != 12) {
                                    BattleAnimator.setValue(20, (Entity) entity.slots[9]);
                                }
                            }
                        }
                    }
                    // Without scripting, mode 44 resets the motion on every call.
                    if (mode == 44 && !BattleAnimator.isScripted(owner)) {
                        BattleAnimator.resetMotion((Entity) entity.slots[9]);
                    }
                    // Label texts come from the table in the slots[1] of slots[10]. leftText and
                    // rightText stay null unless a rule sets them, and a null text leaves that
                    // label's previous text in place.
                    Entity labels = (Entity) ((Entity) entity.slots[10]).slots[1];
                    Text rightDefault = (Text) BattleAnimator.getPlayer(123, labels);
                    Text leftDefault = (Text) BattleAnimator.getPlayer(2, labels);
                    Text leftAlt = (Text) BattleAnimator.getPlayer(124, labels);
                    Text leftMove = (Text) BattleAnimator.getPlayer(125, labels);
                    Text leftUse = (Text) BattleAnimator.getPlayer(126, labels);
                    Text leftWait = (Text) BattleAnimator.getPlayer(127, labels);
                    Text rightAlt = (Text) BattleAnimator.getPlayer(128, labels);
                    Text leftIdle = (Text) BattleAnimator.getPlayer(129, labels);
                    // Modes 30, 31, 40 and 41 start from the default pair. Later rules may replace
                    // it, and where a rule only hides the left label, these defaults remain.
                    if (mode == 30 || mode == 40 || mode == 41 || mode == 31) {
                        leftText = leftDefault;
                        rightText = rightDefault;
                    }
                    // When the controller's phase is not 0, both labels are shown with their
                    // original offsets. The left label reads the default text in modes 10, 30, 40
                    // and 41 and the idle text otherwise. The right label changes only in the
                    // modes given defaults above.
                    if (controller.phase != 0) {
                        Text leftCaption;
                        if (mode != 10 && mode != 30 && mode != 40 && mode != 41) {
                            leftCaption = leftIdle;
                        } else {
                            leftCaption = leftDefault;
                        }
                        if (leftCaption != null) {
                            setLabel(leftCaption, (Entity) entity.slots[7]);
                        }
                        if (rightText != null) {
                            setLabel(rightText, (Entity) entity.slots[6]);
                        }
                        BattleAnimator.setLabelOffset(leftOffset, (Entity) entity.slots[7]);
                        BattleAnimator.setLabelOffset(rightOffset, (Entity) entity.slots[6]);
                        setLabelVisible(true, (Entity) entity.slots[7]);
                        setLabelVisible(true, (Entity) entity.slots[6]);
                        return;
                    }
                    // With the controller at phase 0, the right label moves to offset -10 once the
                    // child's int 15 is at or below 0. The left label is hidden while the child's
                    // int 10 runs, except in mode 31.
                    if (getInt1(15, (Entity) entity.slots[8]) <= 0) {
                        rightLabelOffset = -10;
                    }
                    if (getInt1(10, (Entity) entity.slots[8]) > 0 && mode != 31) {
                        showLeft = false;
                    }
                    // Mode 43, or mode 36 without a party slots[12], gets the alternate left text.
                    // Otherwise, mode 21 without it, or mode 23 with an outcome other than -1,
                    // gets the move text. Mode 23 with outcome -1 gets the wait text. Any other
                    // mode except 24 gets texts only when the child's int 10 is at or below 0 or
                    // the mode is 31.
                    if (mode != 43 && (mode != 36 || (Entity) ((Entity) entity.slots[9]).slots[12] != null)) {
                        if (mode == 21 && (Entity) ((Entity) entity.slots[9]).slots[12] == null || mode == 23 && getOutcome(owner) != -1) {
                            rightText = rightDefault;
                            leftText = leftMove;
                        } else if (mode == 23 && getOutcome(owner) == -1) {
                            leftText = leftWait;
                            rightText = rightDefault;
                        } else if (mode != 24 && (getInt1(10, (Entity) entity.slots[8]) <= 0 || mode == 31)) {
                            // Mode 13 moves the right label to offset 25, replacing the earlier
                            // -10. It uses the alternate right text when the selected member's
                            // flag in owner slots[9] is false. The left label shows the use text
                            // only while checkState(false) holds, and is hidden otherwise.
                            if (mode == 13) {
                                if (((boolean[]) owner.slots[9])[(byte) BattleAnimator.getFlags1(2, owner)]) {
                                    rightLabelOffset = 25;
                                } else {
                                    rightText = rightAlt;
                                    rightLabelOffset = 25;
                                }
                                if (BattleAnimator.checkState(false, owner)) {
                                    leftText = leftUse;
                                } else {
                                    showLeft = false;
                                }
                            } else {
                                leftText = leftDefault;
                                rightText = rightDefault;
                            }
                        } else {
                            // Mode 24, or a running int 10 outside mode 31, hides the left label
                            // and keeps any text already chosen.
                            showLeft = false;
                        }
                    } else {
                        leftText = leftAlt;
                        rightText = rightDefault;
                    }
                    if (leftText != null) {
                        setLabel(leftText, (Entity) entity.slots[7]);
                    }
                    if (rightText != null) {
                        setLabel(rightText, (Entity) entity.slots[6]);
                    }
                    // Of the two offsets, only the right one can differ from the value read at the
                    // start. The right label is always visible.
                    BattleAnimator.setLabelOffset(leftOffset, (Entity) entity.slots[7]);
                    BattleAnimator.setLabelOffset(rightLabelOffset, (Entity) entity.slots[6]);
                    setLabelVisible(showLeft, (Entity) entity.slots[7]);
                    setLabelVisible(true, (Entity) entity.slots[6]);
                    return;
                }
            // Every other type treats slots[9] as a text list. While int 4 is 0 and the phase is
            // not 0, the items are revealed one by one. Widgets 0 and 1 of the acquired resource's
            // table serve as the text box and the cursor. The resource is released at the end of
            // each call.
            default:
                if (getInt0(4, entity) == 0 && entity.phase != 0) {
                    Entity resource = acquireResource(98307);
                    Entity table = (Entity) resource.slots[1];
                    Widget textBox = (Widget) BattleAnimator.getPlayer(0, table);
                    Widget cursor = (Widget) BattleAnimator.getPlayer(1, table);
                    int total = ((Widget) entity.slots[9]).count;
                    // Int 5 is the index of the current item. Each item takes at least two calls.
                    // A call with the cursor at frame 0 loads the item into the text box, keeping
                    // the box's frame and zeroing its animation time and step, then parks the
                    // cursor at frame 1. Later calls wait until the item's x reaches 0, then
                    // return the cursor to frame 0 and advance the index.
                    if (getInt0(5, entity) < total) {
                        Widget firstChild = BattleAnimator.getChild(0, (Widget) entity.slots[9]);
                        Widget list = (Widget) entity.slots[9];
                        int index = getInt0(5, entity);
                        Widget item = list.children[index];
                        short scroll = firstChild.scrollOffset;
                        int cursorFrame = cursor.frame;
                        // The first child's scroll offset is undone on each call by scrolling it
                        // back by the same amount.
                        if (scroll != 0) {
                            scrollBy((short) -scroll, (short) 0, firstChild);
                        }
                        if (cursorFrame == 0) {
                            int savedFrame = textBox.frame;
                            textBox.content = item;
                            textBox.frame = savedFrame;
                            textBox.animTime = 0;
                            textBox.animStep = 0;
                            refreshContent(textBox);
                            cursor.active = false;
                            cursor.frame = 1;
                        } else {
                            if (item.x == 0) {
                                cursor.active = true;
                                cursor.frame = 0;
                                setIntSlot(5, getInt0(5, entity) + 1, entity);
                            }
                            // A hidden current item is activated on each waiting call.
                            if (!item.visible) {
                                BattleAnimator.setActive3(true, item);
                            }
                        }
                    } else {
                        // Once every item has been shown, the flag on slots[8] is set and the
                        // cursor stays at frame 0. This repeats on each call until int 4 changes.
                        setFlag(true, (Entity) entity.slots[8]);
                        cursor.active = true;
                        cursor.frame = 0;
                    }
                    releaseResources(resource);
                    return;
                }
                // With int 4 non-zero, the selected item's icon blinks. Int 6 counts calls: even
                // counts show the normal icon with arrow frame 1, and odd counts show the blink
                // icon with arrow frame 0. At count 4, the blink icon stays, the value in int 4 is
                // passed to release, and ints 4 and 6 are cleared. So counts 0 to 3 blink and the
                // fifth call finishes.
                if (getInt0(4, entity) != 0) {
                    // A negative list frame is replaced by selecting the item at int 7 before the
                    // selected widget is read.
                    if (((Widget) entity.slots[9]).frame < 0) {
                        Widget list = (Widget) entity.slots[9];
                        selectAt(getInt0(7, entity), false, list);
                    }
                    Widget selected = widgetAt(((Widget) entity.slots[9]).frame, (Widget) entity.slots[9]);
                    Entity iconResource = acquireResource(786456);
                    Entity iconTable = (Entity) iconResource.slots[1];
                    Entity arrowResource = acquireResource(32769);
                    Entity arrowTable = (Entity) arrowResource.slots[1];
                    Image normalIcon = (Image) BattleAnimator.getPlayer(0, iconTable);
                    Image blinkIcon = (Image) BattleAnimator.getPlayer(1, iconTable);
                    Widget arrow = (Widget) BattleAnimator.getPlayer(0, arrowTable);
                    Widget icon = BattleAnimator.getChild(0, selected);
                    if (getInt0(6, entity) < 4) {
                        if (getInt0(6, entity) % 2 == 0) {
                            setImage(normalIcon, icon);
                            BattleAnimator.setFrameIndex(1, arrow);
                        } else {
                            setImage(blinkIcon, icon);
                            BattleAnimator.setFrameIndex(0, arrow);
                        }
                        setIntSlot(6, getInt0(6, entity) + 1, entity);
                    } else {
                        setImage(blinkIcon, icon);
                        BattleAnimator.setFrameIndex(0, arrow);
                        release(getInt0(4, entity));
                        setIntSlot(4, 0, entity);
                        setIntSlot(6, 0, entity);
                    }
                    // Both resources are released on every call of this branch, after their
                    // widgets and images have been used.
                    releaseResources(iconResource);
                    releaseResources(arrowResource);
                }
                return;
        }
    }
}
