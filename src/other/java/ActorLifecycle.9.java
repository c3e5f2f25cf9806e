/**
 * Runs one side of a turn-based battle scene whose shared state sits in SceneData slot arrays,
 * most of it reached through the controller at slot 6 of the root node's store. processTurn either
 * steers toward the defender or rolls and compares dice, counting each winner's and loser's state
 * in controller tables. advanceFrame moves the turn index to the next participant whose status is
 * nonzero and may pick a next target itself. handleCommand and checkCondition route input by the
 * scene's flags byte, and createNode maps codes to new nodes. updateSprites places markers for a
 * region's six neighbours, and applyEffect copies animation values between two GameObjects
 * according to the target's type.
 */
public final class ActorLifecycle {

    /**
     * Returns true only when a comparison hits one side's end test and breaks the loop. A false
     * return means either the scene was still moving toward the defender or the roll left both
     * sides standing.
     */
    public static boolean processTurn(SceneData state) {
        SceneData controller = (SceneData) getRootNode().store.slots[6];
        // This branch runs while the controller's short 1 is 0 and the scene's shorts 3 and 4 do
        // not yet match the defender node's mask and pos. It retargets and lays out again instead
        // of rolling, so no dice are thrown in that call.
        if (BattleAnimator.getShortAt(1, controller) == 0 && (BattleAnimator.getShortAt(3, state) != ((SceneData) state.slots[13]).mask || BattleAnimator.getShortAt(4, state) != ((SceneData) state.slots[13]).pos)) {
            state.mask = 1;
            BattleAnimator.chooseNextTarget(BattleAnimator.getValue8(controller), state);
            BattleAnimator.setShortAt(0, (short) 1, state);
            solveLayout(0, state);
            return false;
        } else {
            // One-time activation: state.status becomes 1 here. Objects 99 and 100 of the
            // controller's child link are therefore activated and observed only on the first call
            // that reaches this point with a nonzero phase.
            if (getSlotByIndex(controller).phase != 0 && state.status == 0 && BattleAnimator.getShortAt(1, controller) == 0) {
                state.status = 1;
                SceneData link = BattleAnimator.getChildLink(controller);
                BattleAnimator.setActive3(true, (GameObject) BattleAnimator.popObject(99, link));
                BattleAnimator.addObserver((GameObject) BattleAnimator.popObject(100, link), getRootNode().left);
            }

            int attackerCount = getInt19(controller);
            int defenderCount = getInt20(controller);
            // Entries beyond the rolled count keep their -1 placeholder.
            int[] attackDice = new int[]{-1, -1, -1};
            int[] defendDice = new int[]{-1, -1};
            BattleAnimator.resetTables(controller);

            // At most three attack dice, so a count of 2 gives two dice. The defender rolls two
            // dice when defenderCount exceeds 1 and one die otherwise, including when the count is
            // 0.
            int attackRolls = attackerCount < 3 ? attackerCount : 3;
            int defendRolls = defenderCount > 1 ? 2 : 1;

            for (int i = 0; i < attackRolls; ++i) {
                attackDice[i] = randomShort((short) 1, (short) 6);
            }

            // With only two defence dice, they are placed in descending order directly instead of
            // being sorted. The condition is true exactly when first < second: first 2 and second
            // 5 give [5, 2], and equal values keep their order.
            short first = randomShort((short) 1, (short) 6);
            if (defendRolls == 1) {
                defendDice[0] = first;
            } else {
                short second = randomShort((short) 1, (short) 6);
                if (first <= second && first != second) {
                    defendDice[0] = second;
                    defendDice[1] = first;
                } else {
                    defendDice[0] = first;
                    defendDice[1] = second;
                }
            }

            // sort the attacker's dice in descending order
            boolean swapped = true;
            while (swapped) {
                swapped = false;

                // The bubble sort is bounded by attackRolls, so the -1 placeholders past the
                // rolled dice never move. Rolls [2, 6, 4] become [6, 2, 4] and then [6, 4, 2] in
                // the first pass, and the second pass finds nothing to swap.
                for (int i = 0; i < attackRolls - 1; ++i) {
                    if (attackDice[i + 1] > attackDice[i]) {
                        int tmp = attackDice[i + 1];
                        attackDice[i + 1] = attackDice[i];
                        attackDice[i] = tmp;
                        swapped = true;
                    }
                }
            }

            // The sorted dice are written into the controller's int arrays at slots 21 and 25, so
            // code reading those slots sees the same values compared below.
            for (int i = 0; i < attackRolls; ++i) {
                ((int[]) controller.slots[21])[i] = attackDice[i];
            }

            for (int i = 0; i < defendRolls; ++i) {
                ((int[]) controller.slots[25])[i] = defendDice[i];
            }

            SceneData attacker = (SceneData) state.slots[12];
            SceneData defender = (SceneData) state.slots[13];
            boolean finished = false;
            // This resets the value to -1 before the comparisons. Only the two finishing branches
            // in the loop set it to 1 or 0.
            BattleAnimator.setValue3(-1, controller);
            // A single attack die is matched against only the defender's highest die, even when
            // two were rolled.
            if (attackRolls == 1) {
                defendRolls = 1;
            }

            // Dice are compared pairwise, highest against highest, and ties go to the defender
            // because of >=. Attack [6, 3, 1] against defence [5, 3] wins the first pair (6 > 5)
            // and loses the second (3 >= 3), so each side loses one.
            for (int i = 0; i < defendRolls; ++i) {
                if (defendDice[i] >= attackDice[i]) {
                    // The loser's counter drops by one. The winner's state indexes the int array
                    // at controller slot 34 and the loser's state indexes slot 35, so getState
                    // must return an index inside those arrays.
                    addToCounter((short) -1, attacker);
                    int winnerState = BattleAnimator.getState(defender);
                    ++((int[]) controller.slots[34])[winnerState];
                    int loserState = BattleAnimator.getState(attacker);
                    ++((int[]) controller.slots[35])[loserState];
                    // The attacker's end test is true when readSlot(attacker) returns 1, whereas
                    // the defender's test below needs readSlot to return 0.
                    if (readSlot(attacker) - 1 == 0) {
                        BattleAnimator.setValue3(1, controller);
                        BattleAnimator.setByteAt3((byte) 1, controller);
                        finished = true;
                        break;
                    }
                } else {
                    addToCounter((short) -1, defender);
                    int winnerState = BattleAnimator.getState(attacker);
                    ++((int[]) controller.slots[34])[winnerState];
                    int loserState = BattleAnimator.getState(defender);
                    ++((int[]) controller.slots[35])[loserState];
                    if (readSlot(defender) == 0) {
                        BattleAnimator.setValue3(0, controller);
                        BattleAnimator.setByteAt3((byte) 0, controller);
                        // When the defender's test passes, the defender's int 1 is stored into the
                        // controller before the break, so any remaining pairs are not compared.
                        setArrayValue(getInt0(1, defender), 1, controller);
                        finished = true;
                        break;
                    }

                    // Only a defender loss that does not end the battle detaches the controller
                    // node's buffer.
                    detachNode(BattleAnimator.getNode(controller).buffer);
                }
            }

            // Both sides' slots are rearranged only when getInt3Public reports -1.
            if (getInt3Public(controller) == -1) {
                arrangeSlots(attacker);
                arrangeSlots(defender);
            }

            return finished;
        }
    }

    // Fixed-point sine of xArg, using frac fractional bits.
    private static int sinFixed(int frac, int xArg) {
        // The pi constant is given for 16 fractional bits and shifted right or left to the
        // requested precision, so a frac below 16 drops low bits. halfPi and twoPi are derived
        // from it by single shifts.
        int pi = frac == 16 ? 205887 : (frac < 16 ? 205887 >> 16 - frac : 205887 << frac - 16);
        int halfPi = pi >> 1;
        int twoPi = pi << 1;
        int sign = 1;
        int x = xArg;

        // Range reduction by whole turns brings x into 0..twoPi inclusive. Each iteration moves x
        // by only one turn, so a very large input takes many iterations.
        if (x < 0) {
            do {
                x += twoPi;
            } while (x < 0);
        } else if (x > twoPi) {
            do {
                x -= twoPi;
            } while (x > twoPi);
        }

        // Quadrant folding maps x into 0..halfPi and keeps the sign separately. Above 1.5π x
        // mirrors to 2π − x with sign −1, between π and 1.5π it shifts down by π with sign −1, and
        // between π/2 and π it mirrors to π − x. Example: −π/2 becomes 1.5π after reduction, takes
        // the middle branch and ends as π/2 with sign −1.
        if (x > pi) {
            if (x > pi + halfPi) {
                x = (pi << 1) - x;
                sign = -1;
            } else {
                x -= pi;
                sign = -1;
            }
        } else if (x > halfPi) {
            x = pi - x;
        }

        // The next steps evaluate x·(1 + xx·(c3·xx − c2)), an odd polynomial whose coefficients
        // are scaled to frac like pi. Each product is widened to long before shifting back by
        // frac, so intermediate values cannot overflow int.
        int xx = (int) ((long) x * (long) x >> frac);
        int c3 = frac == 16 ? 498 : (frac < 16 ? 498 >> 16 - frac : 498 << frac - 16);
        int c2 = frac == 16 ? 10882 : (frac < 16 ? 10882 >> 16 - frac : 10882 << frac - 16);

        int term = (int) ((long) c3 * xx >> frac);
        int res = (int) ((long) (term - c2) * xx >> frac);
        res = (1 << frac) + res;
        res = (int) ((long) res * x >> frac);

        return res * sign;
    }

    /**
     * Routes a command by the scene's flags byte, with most cases deferring to applyFallback. The
     * value returned is whatever the last call made in the chosen case reported.
     */
    public static boolean handleCommand(int command, SceneData scene) {
        boolean handled = false;
        byte flags = scene.flags;
        switch (flags) {
            case 12:
            case 43:
            case 93:
            case 80:
                // These four flag values never reach applyFallback; the result comes from
                // isStopped alone.
                handled = isStopped(command);
                break;

            case 18:
                handled = applyFallback(command, scene);
                // Commands -80 and -81 get a second fallback with -103, and its result replaces
                // the first.
                if (command == -80 || command == -81) {
                    handled = applyFallback(-103, scene);
                }
                break;

            case 27:
                handled = applyFallback(command, scene);
                // Only commands in -130..-111 that the fallback did not handle are translated by
                // mapCode. The code is stored both as the current value and on the node at root
                // store slot 15, then confirmed with -103.
                if (!handled && command <= -111 && command >= -130) {
                    SceneData valueNode = (SceneData) getRootNode().store.slots[15];
                    short code = (short) mapCode(command);
                    BattleAnimator.setCurrentValue(code);
                    BattleAnimator.setValue(code, valueNode);
                    handled = applyFallback(-103, scene);
                }
                break;

            case 40: {
                boolean clearFlag = false;
                boolean vibrate = false;
                // Both tests run before applyFallback, so they reflect the state before the
                // command. Clearing flag 0 on the node at root store slot 11 and the 700 vibration
                // happen only after the fallback.
                if (command == -80) {
                    clearFlag = !isBusy();
                }
                if (command == -87) {
                    vibrate = !isReady(BattleAnimator.getStateHolder());
                }
                handled = applyFallback(command, scene);
                SceneData flagNode = (SceneData) getRootNode().store.slots[11];
                if (clearFlag) {
                    BattleAnimator.setFlagAt(0, false, flagNode);
                }
                if (vibrate) {
                    vibrateIfOn(700);
                }
                break;
            }

            case 62: {
                handled = false;
                GameObject firstTarget = (GameObject) BattleAnimator.popObject(5, (SceneData) scene.slots[5]);
                GameObject secondTarget = (GameObject) BattleAnimator.popObject(6, (SceneData) scene.slots[5]);
                // This path is taken by a nonzero command equal to -77 or to the row of either
                // object popped as 5 and 6 from the node at scene slot 5. The grid of the slot 10
                // entry picked by the frame of the slot 9 object is copied into the grid at root
                // store slot 12. The result stays false unless the selector's index is positive,
                // in which case its child row is dispatched as a new command.
                if (command != 0 && (command == -77 || command == firstTarget.row || command == secondTarget.row)) {
                    Grid grid = (Grid) ((SceneData) getRootNode().store.slots[12]).slots[1];
                    BattleAnimator.copyInto(
                            (Grid) ((SceneData[]) scene.slots[10])[((GameObject) scene.slots[9]).frame].slots[1], grid);
                    GameObject selector = (GameObject) BattleAnimator.popObject(4, (SceneData) scene.slots[5]);
                    if (selector.index > 0) {
                        handled = applyFallback(getChildNode(selector.frame, selector).row, scene);
                    }
                } else {
                    handled = applyFallback(command, scene);
                }
                break;
            }

            default:
                handled = applyFallback(command, scene);
        }

        return handled;
    }

    /**
     * Shows or hides the six neighbour markers of one region. With foreignOnly true, only
     * neighbours whose state differs from the region's are shown; with it false, only neighbours
     * sharing that state are shown. With visible false, all six are hidden.
     */
    public static void updateSprites(int regionIndex, boolean foreignOnly, boolean visible, SceneData scene) {
        int neighborState = 0;
        int ownerState = BattleAnimator.getState(((SceneData[]) scene.slots[14])[regionIndex]);
        SceneData link = BattleAnimator.getChildLink((SceneData) getRootNode().store.slots[6]);
        BattleAnimator.setShortAt(1, (short) (visible ? 1 : 0), scene);
        Grid layout = (Grid) BattleAnimator.popObject(101 + regionIndex, link);
        Grid frames = (Grid) BattleAnimator.popObject(143 + regionIndex, link);
        BattleAnimator.setIntAt(1, 1, scene);
        BattleAnimator.setIntAt(2, 1, scene);

        for (int slot = 0; slot < 6; ++slot) {
            // direction holds the frame this slot stored into slot 15 on its last visible pass, so
            // the offsets below use the previous frame before this pass overwrites it.
            int direction = ((int[]) scene.slots[15])[slot];
            int neighbor = ((int[]) ((SceneData[]) scene.slots[14])[regionIndex].slots[7])[slot];
            // A negative neighbour index or a null entry means there is no neighbour.
            // neighborState is refreshed only for real neighbours and is read below only under the
            // same checks.
            if (neighbor >= 0 && ((SceneData[]) scene.slots[14])[neighbor] != null) {
                neighborState = BattleAnimator.getState(((SceneData[]) scene.slots[14])[neighbor]);
            }

            if (visible && neighbor >= 0 && ((SceneData[]) scene.slots[14])[neighbor] != null && (!foreignOnly || ownerState != neighborState)
                    && (foreignOnly || ownerState == neighborState)) {
                int offset = 0;
                // The horizontal nudge takes its sign from int 0 and its size from short 21. A
                // negative int 0 gives −short21, a positive one gives +short21, and zero gives no
                // nudge.
                if (getInt1(0, scene) < 0) {
                    offset = -BattleAnimator.getShortAt(21, scene);
                } else if (getInt1(0, scene) > 0) {
                    offset = BattleAnimator.getShortAt(21, scene);
                }

                // The marker is placed relative to half of the slot 4 object's posX and speed,
                // shifted by the layout cell against the scene's shorts 3 and 4. layout.cells
                // holds one x,y pair per slot.
                short x = (short) (((GameObject) scene.slots[4]).posX / 2
                        - (BattleAnimator.getShortAt(3, scene) - layout.cells[slot * 2]) + offset);
                short y = (short) (((GameObject) scene.slots[4]).speed / 2
                        - (BattleAnimator.getShortAt(4, scene) - layout.cells[slot * 2 + 1]));
                short frame = (short) frames.cells[slot];
                paintSprite((Layer) BattleAnimator.popObject(24 + frame, link),
                        ((GameObject[]) scene.slots[9])[slot]);
                // Both offsets start from the same int 1 and are then zeroed or negated by
                // direction. With int 1 = 4, direction 2 gives dx 4 and dy −4, direction 5 gives 0
                // and 4, and direction 0 gives −4 and −4.
                short dx = (short) getInt1(1, scene);
                short dy = (short) getInt1(1, scene);
                if (direction == 1 || direction == 5) {
                    dx = 0;
                }

                if (direction == 3 || direction == 7) {
                    dy = 0;
                }

                if (direction == 0 || direction == 1 || direction == 2) {
                    dy = (short) (dy * -1);
                }

                if (direction == 0 || direction == 6 || direction == 7) {
                    dx = (short) (dx * -1);
                }

                BattleAnimator.setPosition((short) (x + dx), (short) (y + dy),
                        ((GameObject[]) scene.slots[9])[slot]);
                BattleAnimator.setActive3(true, ((GameObject[]) scene.slots[9])[slot]);
                ((int[]) scene.slots[15])[slot] = frame;
            } else {
                BattleAnimator.setActive3(false, ((GameObject[]) scene.slots[9])[slot]);
            }
        }
    }

    /**
     * Builds the node for a code: each listed case creates a new SceneData with fixed constructor
     * arguments, and several also attach a new SceneData(37) at slot 8. Codes with no case are
     * resolved by findSignal on the parent.
     */
    public static SceneData createNode(int code, SceneData parent) {
        SceneData node = null;
        SceneData forcedNode = null;
        SceneData controller = (SceneData) getRootNode().store.slots[6];
        switch (code) {
            case -29:
                node = new SceneData(30, 524304, -30, -31, 14, 96);
                break;
            case -28:
                node = new SceneData(29, 524304, 24, -93, 12, 96);
                break;
            case -27:
                node = new SceneData(28, 524304, -98, -93, 13, 96);
                break;
            case -16:
                node = new SceneData(27, 524304, -97, 2, 11, 96);
                break;
            case -15: {
                int variant = 10;
                // Code -15 uses variant 9 when the controller's byte 5 is 1 and 10 otherwise.
                if (getByte5(controller) == 1) {
                    variant = 9;
                }

                node = new SceneData(26, 524304, -96, -93, variant, 96);
                break;
            }
            case -14:
                node = new SceneData(25, 524304, -92, -93, 8, 96);
                break;
            case -13:
                node = new SceneData(9, 393228, 75);
                break;
            case -12: {
                node = new SceneData(10, 360459, 68);
                SceneData child = new SceneData(37);
                node.slots[8] = child;
                break;
            }
            case -11: {
                node = new SceneData(14, 425997, 40);
                SceneData child = new SceneData(37);
                node.slots[8] = child;
                break;
            }
            case -10: {
                forcedNode = new SceneData(20, 458766, 17);
                SceneData child = new SceneData(37);
                forcedNode.slots[8] = child;
                break;
            }
            case -9:
                node = new SceneData(31, 557073, 93);
                break;
            case -8: {
                forcedNode = new SceneData(8, 327690, 106);
                SceneData child = new SceneData(37);
                forcedNode.slots[8] = child;
                break;
            }
            case -7:
                node = new SceneData(4, 229383, 3000, 12);
                break;
            case -6:
                node = new SceneData(6, 524304, -80, -81, 41, 18);
                break;
            case -5: {
                forcedNode = new SceneData(15, 294921, 27);
                SceneData child = new SceneData(37);
                forcedNode.slots[8] = child;
                break;
            }
            case -4: {
                forcedNode = new SceneData(7, 294921, 27);
                SceneData child = new SceneData(37);
                forcedNode.slots[8] = child;
                break;
            }
            case -2:
                node = new SceneData(3, 262152, 3000, 43);
                break;
            case 2: {
                node = new SceneData(16, 589842, 64);
                SceneData child = new SceneData(37);
                node.slots[8] = child;
                break;
            }
            case 3:
                node = new SceneData(11, 491535, 37, 38, 0, 7, -93, 6);
                break;
            case 4:
                node = new SceneData(12, 491535, 39, 40, 0, 7, -93, 6);
                break;
            case 5:
                node = new SceneData(13, 491535, 41, 42, 0, 7, -93, 6);
                break;
            case 14: {
                // Code 14 also resets turn state on the shared controller before building the
                // node: it reshuffles the order, zeroes int 15 and sets phase to 0.
                shuffleOrder(controller);
                BattleAnimator.setIntAt(15, 0, controller);
                controller.phase = 0;
                node = new SceneData(18, 622611, 98);
                SceneData child = new SceneData(37);
                node.slots[8] = child;
                break;
            }
            case 23:
                node = new SceneData(2, 655380, 3000, 43);
                break;
            case 24: {
                // Code 24 reads parent.slots[0], so it needs a non-null parent whose slot 0 holds
                // a SceneData. It refreshes that source and sets int 7 of the source's parent to
                // 1, then builds the same node as code 2.
                SceneData source = (SceneData) parent.slots[0];
                BattleAnimator.refreshNode(source);
                setIntSlot(7, 1, BattleAnimator.getParent(source));
                node = new SceneData(16, 589842, 64);
                SceneData child = new SceneData(37);
                node.slots[8] = child;
                break;
            }
            default:
                break;
        }

        // A node built into forcedNode takes priority. A null node, as in the default case, falls
        // back to findSignal.
        if (forcedNode != null) {
            node = forcedNode;
        } else if (node == null) {
            node = BattleAnimator.findSignal(code, parent);
        }

        return node;
    }

    /**
     * Reports whether the scene took the command. Flags 93 asks the child nodes at slots 8 and 9
     * in turn, and flags with no case return false.
     */
    public static boolean checkCondition(int command, SceneData scene) {
        boolean result = false;
        byte flags = scene.flags;
        switch (flags) {
            case 12:
            case 43:
                result = false;
                break;

            case 16: {
                SceneData controller = (SceneData) getRootNode().store.slots[6];
                byte mode = getByte4(controller);
                // Command 6 always returns true, by one of three paths. It resets int 9 when that
                // int is 3 and the controller is inactive; otherwise it deselects the region held
                // in slot 12 in modes 36 and 21; otherwise it sends -10 to the node at root store
                // slot 4.
                if (command == 6) {
                    if (getInt1(9, scene) == 3 && !BattleAnimator.isActive(controller)) {
                        BattleAnimator.setIntAt(9, -1, scene);
                        result = true;
                    } else if (getSlotByIndex(controller).phase == 0 && (SceneData) scene.slots[12] != null
                            && (mode == 36 || mode == 21)) {
                        // Deselection hides that region's neighbour markers through updateSprites
                        // with visible false, clears slot 12 and sets the controller's int 2 to
                        // -1. A later command 6 then skips this branch, since slot 12 is now null.
                        applyTurnFlags(false, true, (SceneData) scene.slots[12]);
                        BattleAnimator.refreshItems(false, (SceneData) scene.slots[12]);
                        setCounterFlag(false, (SceneData) scene.slots[12]);
                        updateSprites(getInt0(1, (SceneData) scene.slots[12]), false, false, scene);
                        scene.slots[12] = null;
                        setInt2(-1, controller);
                        result = true;
                    } else {
                        SceneData target = (SceneData) getRootNode().store.slots[4];
                        BattleAnimator.dispatchState(-10, target);
                        result = true;
                    }
                } else if (getSlotByIndex(controller).phase == 0) {
                    boolean accepted = false;
                    switch (mode) {
                        case 4:
                        case 6:
                        case 12:
                        case 21:
                        case 36:
                        case 42:
                            // Accepted commands are 1–4, 7–11 and 13–17. If int 9 is nonzero, ints
                            // 12, 3, 4 and 5 are zeroed. If it is zero, short 0 becomes 1; int 12
                            // then becomes 5 when int 3 exceeds 1, otherwise int 12 becomes 1 and
                            // int 3 is zeroed.
                            if (command >= 7 && command <= 11 || command >= 13 && command <= 17 || command >= 1 && command <= 4) {
                                if (getInt1(9, scene) != 0) {
                                    BattleAnimator.setIntAt(12, 0, scene);
                                    BattleAnimator.setIntAt(3, 0, scene);
                                    BattleAnimator.setIntAt(4, 0, scene);
                                    BattleAnimator.setIntAt(5, 0, scene);
                                } else {
                                    BattleAnimator.setShortAt(0, (short) 1, scene);
                                    if (getInt1(3, scene) > 1) {
                                        BattleAnimator.setIntAt(12, 5, scene);
                                    } else {
                                        BattleAnimator.setIntAt(12, 1, scene);
                                        BattleAnimator.setIntAt(3, 0, scene);
                                    }
                                }

                                accepted = true;
                            } else if (mode == 12) {
                                if (command == 20 || command == 5 || command == 12) {
                                    BattleAnimator.setIntAt(3, 0, scene);
                                }
                            }
                    }

                    result = accepted;
                } else {
                    result = false;
                }
                break;
            }

            case 24: {
                SceneData controller = (SceneData) getRootNode().store.slots[6];
                byte mode = getByte4(controller);
                result = false;
                // Only mode 13 with command 27 is accepted, and int 3 is zeroed whatever the
                // outcome.
                switch (mode) {
                    case 13:
                        if (command == 27) {
                            result = true;
                        }
                }

                BattleAnimator.setIntAt(3, 0, scene);
                break;
            }

            case 93:
                // The second child is asked only when the first is absent or declines the command.
                if ((SceneData) scene.slots[8] != null && checkCondition(command, (SceneData) scene.slots[8])) {
                    result = true;
                } else if ((SceneData) scene.slots[9] != null && checkCondition(command, (SceneData) scene.slots[9])) {
                    result = true;
                } else {
                    result = false;
                }
                break;

            default:
                result = false;
        }

        return result;
    }

    /**
     * Copies values between source and target in the direction chosen by apply. true pushes the
     * source's stored values onto the target, adding the offsets in counts[4..] when source.mode
     * is nonzero. false captures the target's current values into those offset slots.
     */
    private static void applyEffect(int action, boolean apply, GameObject source, GameObject target) {

        switch (target.type) {
            case 1:
                if (action == 7) {
                    if (apply) {
                        // The loop runs once: counts[0], plus the offset counts[4] when the mode
                        // is nonzero, becomes the target's frame index.
                        int[] counts = target.counts;

                        for (int i = 0; i < 1; ++i) {
                            counts[i] = source.counts[i];
                            if (source.mode != 0) {
                                counts[i] += source.counts[4 + i];
                            }
                        }

                        BattleAnimator.setFrameIndex(counts[0], target);
                    } else {
                        int[] frames = new int[] { target.frame };

                        for (int i = 0; i < 1; ++i) {
                            source.counts[4 + i] = frames[i];
                        }
                    }
                } else {
                    BattleAnimator.syncOffsets(action, apply, source, target);
                }
            // Type 1 falls through to this group's break, so it does nothing further after the
            // branch above.
            case 2:
            case 11:
            case 13:
            case 14:
            case 16:
                break;
            case 4:
                switch (action) {
                    case 8:
                        if (apply) {
                            int[] counts = source.counts;
                            short[] color = new short[3];
                            if (source.mode != 0) {
                                // Each channel is base plus offset, wrapped to 0..255 by the byte
                                // cast and mask; for example 250 + 10 = 260 becomes 4.
                                color[0] = (short) ((byte) (counts[0] + counts[4]) & 255);
                                color[1] = (short) ((byte) (counts[1] + counts[5]) & 255);
                                color[2] = (short) ((byte) (counts[2] + counts[6]) & 255);
                            } else {
                                color[0] = (short) ((byte) counts[0] & 255);
                                color[1] = (short) ((byte) counts[1] & 255);
                                color[2] = (short) ((byte) counts[2] & 255);
                            }

                            BattleAnimator.setVertex(color, target);
                        } else {
                            short[] cells = target.cells;
                            int[] counts = source.counts;
                            counts[4] = cells[0];
                            counts[5] = cells[1];
                            counts[6] = cells[2];
                        }
                        break;

                    default:
                        BattleAnimator.syncOffsets(action, apply, source, target);
                }
                break;

            case 5:
            case 6:
            case 12:
                BattleAnimator.syncOffsets(action, apply, source, target);
                break;

            default:
                if (apply) {
                    switch (action) {
                        case 13:
                            // With apply, action 13 copies the source's bounds onto the target. It
                            // then moves the target by the gap between the new left and top and
                            // its previous column and width fields. Both action-13 branches return
                            // early and skip syncOffsets.
                            short[] bounds = getBounds(source);
                            short left = bounds[0];
                            short top = bounds[1];
                            short width = bounds[2];
                            short height = bounds[3];
                            short oldColumn = target.column;
                            short oldWidth = target.width;
                            BattleAnimator.setBounds(left, top, width, height, target);
                            moveRelative((short) (left - oldColumn), (short) (top - oldWidth), target);
                            return;

                        default:
                            break;
                    }
                } else {
                    switch (action) {
                        case 13:
                            // Capture direction: the target's column, width, posX and speed are
                            // written back into the source.
                            BattleAnimator.setBounds2(target.column, target.width, target.posX, target.speed, source);
                            return;

                        default:
                            break;
                    }
                }

                BattleAnimator.syncOffsets(action, apply, source, target);
        }
    }

    /**
     * Moves the turn to the next participant with nonzero status, refreshes that side's buffer
     * and, under the conditions below, picks a next target itself.
     */
    public static void advanceFrame(SceneData scene) {
        SceneData statusNode = (SceneData) scene.slots[11];
        setIntSlot(2, -1, statusNode);
        setIntSlot(3, -1, statusNode);
        setPaused(false, scene);
        do {
            // short 2 is the turn index; it wraps at the count in short 7 and stays in byte range,
            // and entries in slot 20 with status 0 are skipped. With count 4 and index 3, the
            // index becomes 4, exceeds 3 and wraps to 0. At least one entry must have nonzero
            // status, or this loop never ends.
            BattleAnimator.setShortAt(2, (byte) ((byte) BattleAnimator.getShortAt(2, scene) + 1), scene);
            if ((byte) BattleAnimator.getShortAt(2, scene) > (byte) BattleAnimator.getShortAt(7, scene) - 1) {
                BattleAnimator.setShortAt(2, (short) 0, scene);
            }
        } while (((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)].status == 0);

        SceneData current = ((SceneData[]) scene.slots[20])[(byte) BattleAnimator.getShortAt(2, scene)];
        // For a participant with nonzero phase, the status node's phase is set to 1 when int 9 is
        // 2 and to 0 otherwise. applyOutcome then receives the cache, code 6, the new index and
        // the participant's int 0.
        if (current.phase != 0) {
            if (getInt1(9, scene) == 2) {
                ((SceneData) scene.slots[11]).phase = 1;
            } else {
                ((SceneData) scene.slots[11]).phase = 0;
            }

            SceneData outcomeNode = (SceneData) scene.slots[11];
            applyOutcome(((GameObject) scene.slots[12]).cache, 6, (byte) BattleAnimator.getShortAt(2, scene),
                    getInt0(0, current), outcomeNode);
        }

        SceneData statusBuffer;
        SceneData buffer;
        // status is cleared before the slot 12 object's buffer is updated, rearranged and
        // refreshed for the new index.
        scene.status = 0;
        statusBuffer = ((GameObject) scene.slots[12]).buffer;
        updateStatus(statusBuffer);
        buffer = ((GameObject) scene.slots[12]).buffer;
        arrangeSlots(buffer);
        BattleAnimator.refreshSlot((int) (byte) BattleAnimator.getShortAt(2, scene), buffer);
        // When short 4 is neither 4 nor 6 and the new participant's phase is 0, pickBestIndex
        // chooses from the cache. A result of 0 or less starts nothing; otherwise the cache is
        // activated and retargeted the same way processTurn retargets.
        if ((byte) BattleAnimator.getShortAt(4, scene) != 4 && (byte) BattleAnimator.getShortAt(4, scene) != 6
                && current.phase == 0) {
            SceneData cache = ((GameObject) scene.slots[12]).cache;
            int bestIndex = BattleAnimator.pickBestIndex(cache);
            if (bestIndex > 0) {
                BattleAnimator.setActive(true, cache);
                cache.mask = 1;
                BattleAnimator.chooseNextTarget(bestIndex, cache);
            }
        }

        // adjustVolume runs on every call, whichever branches ran above.
        adjustVolume(scene);
    }

}
