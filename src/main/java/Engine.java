/**
 * Holds shared static state and the per-frame update for every entity kind.
 */
public final class Engine {
    public static byte[] primaryBytes;
    public static byte[] secondaryBytes;
    public static risk primaryRisk;
    public static byte[] extraBytes;
    public static short shortValue;
    public static risk secondaryRisk;
    public static VmState currentEntity;
    public static boolean flag;
    public static GameState currentSprite;
    public static int counter;
    public static short[] shortTable;
    public static int[] intTable;
    public static Animation currentAnimation;
    public static Object sharedObject;
    public static int[] intValues;

    /**
     * Advances one entity by one frame. ticks is the elapsed amount subtracted from countdowns and
     * added to accumulators in each branch. Kind 97 also steps its child in slot 8 through this
     * method.
     */
    private static void stepFrame(int frame, int ticks, VmState entity) {
        // Dispatches on the entity kind stored in flags.
        switch (entity.flags) {
            // These kinds have no per-frame work.
            case 3:
            case 16:
            case 29:
            case 30:
            case 91:
            case 99:
                return;
            case 4:
            case 41:
                // Ticks accumulate in int 5. Once the total is strictly above int 4, the slot 2
                // sprite is laid out and event -103 is processed. int 5 is not reset here, so this
                // repeats on every later frame.
                Logic.setIntAt(5, getIntAt(5, entity) + ticks, entity);
                if (getIntAt(5, entity) > getIntAt(4, entity)) {
                    layoutNode((GameState) entity.slots[2], ActionHandler.getPlayerSprite().sibling);
                    processEvent(-103, entity);
                }
                return;
            case 13:
                // Runs only with a nonzero state. int 2 is a countdown that fires when it goes
                // below 0, not at 0. int 1 picks the table row and int 0 the column.
                if (entity.state != 0) {
                    Logic.setIntAt(2, getIntAt(2, entity) - ticks, entity);
                    if (getIntAt(2, entity) < 0) {
                        GameState origin = ActionHandler.getPlayerSprite().below;
                        int step = ((int[][]) entity.slots[3])[getIntAt(1, entity)][getIntAt(0, entity)];
                        // alternates between the two step kinds, advancing after the second one
                        if (entity.step != 0) {
                            applyStep(origin, -121, step, origin);
                            entity.step = 0;
                            Logic.setIntAt(0, getIntAt(0, entity) + 1, entity);
                        } else {
                            applyStep(origin, -119, step, origin);
                            entity.step = 1;
                        }
                        Logic.setIntAt(2, randomBetween((short) 0, (short) 100), entity);
                        // Columns 0 to 127 are read, so each row needs 128 entries. Finishing row
                        // 0 completes the entity; finishing any other row restarts the sequence.
                        if (getIntAt(0, entity) >= 128) {
                            if (getIntAt(1, entity) == 0) {
                                Logic.complete(entity);
                                return;
                            }
                            Logic.restartSequence(entity);
                        }
                    }
                }
                return;
            case 38:
                // Kind 38 uses four slots: 3 is the pending entity being torn down, 1 the selected
                // one, 2 a queued replacement that moves into 1 when teardown begins, and 0
                // receives the target once it is shown.
                if ((VmState) entity.slots[3] != null) {
                    VmState pending = (VmState) entity.slots[3];
                    // Stage 3 is moved to 4 here, so teardown starts on the same frame the pending
                    // entity is found at stage 3.
                    if (Logic.getStage(pending) == 3) {
                        Logic.setStage(4, pending);
                    }
                    if (Logic.getStage(pending) == 4) {
                        if ((VmState) entity.slots[2] != null) {
                            entity.slots[1] = (VmState) entity.slots[2];
                            entity.slots[2] = null;
                        }
                        VmState selected = (VmState) entity.slots[1];
                        GameState player = ActionHandler.getPlayerSprite();
                        int selectedClosed;
                        if (selected != null && !Logic.isOpen(selected)) {
                            selectedClosed = 1;
                        } else {
                            selectedClosed = 0;
                        }
                        int mustLock;
                        // A lock is needed when the selected entity is closed, or when it is the
                        // pending entity itself and the owner of its slot 4 differs from the
                        // selected item.
                        if (selectedClosed == 0 && (selected != pending || Logic.getOwner((VmState) pending.slots[4]) == getSelectedItem())) {
                            mustLock = 0;
                        } else {
                            mustLock = 1;
                        }
                        VmState lock = (VmState) player.cards.slots[7];
                        // When a lock is needed and the lock entity's state is 0, only the lock is
                        // requested. Slot 3 stays set, so the whole check repeats on the next
                        // frame.
                        if (mustLock != 0 && lock.state == 0) {
                            Logic.setLocked(true, lock);
                        } else {
                            VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                            // The hero is detached before the finished entity when the selected
                            // entity's length field is 14 and the pending one's is 15.
                            if (getLengthField((VmState) entity.slots[1]) == 14 && getLengthField((VmState) entity.slots[3]) == 15) {
                                detach(hero);
                            }
                            VmState finished = (VmState) entity.slots[3];
                            Logic.bind((GameState) null, finished);
                            detach(finished);
                            Logic.setStage(0, finished);
                            finished.slots[2] = null;
                            int reopenHero = 0;
                            // A finished entity with length field 4 reopens the hero afterwards if
                            // the hero is closed.
                            if (getLengthField(finished) == 4) {
                                reopenHero = 1;
                            }
                            // Requests a collection after the finished entity has been unbound,
                            // detached and stripped of its slot 2 sprite, and before the hero is
                            // reopened, so memory from the old content can be reclaimed first. The
                            // call is only a hint to the runtime.
                            System.gc();
                            VmState hero2 = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                            if (reopenHero != 0 && !Logic.isOpen(hero2)) {
                                Logic.open(hero2);
                            }
                            entity.slots[3] = null;
                            VmState group = (VmState) player.cards.slots[5];
                            // Group slot 1 must hold at least 29 entries. Members that are alive
                            // and open, have bit 0x4000 set in int 1 and belong to an owner other
                            // than the selected item are released.
                            for (int index = 0; index < 29; index++) {
                                VmState member = ((VmState[]) group.slots[1])[index];
                                if (member != null && Logic.isAlive(member) && Logic.isOpen(member)) {
                                    int foreign = 0;
                                    if ((getIntAt(1, member) & 0x4000) != 0 && Logic.getOwner(member) != getSelectedItem()) {
                                        foreign = 1;
                                    }
                                    if (foreign != 0) {
                                        release(member);
                                    }
                                }
                            }
                        }
                    }
                }
                // A new target is handled only once slot 3 is empty. The teardown above clears it
                // on the same frame.
                if (Logic.isReady(entity)) {
                    int hasPending;
                    if ((VmState) entity.slots[3] != null) {
                        hasPending = 1;
                    } else {
                        hasPending = 0;
                    }
                    if (hasPending == 0) {
                        VmState target = (VmState) entity.slots[1];
                        GameState player = ActionHandler.getPlayerSprite();
                        // Stage 0 picks stats and mode from the target's flag bits, then opens the
                        // target and moves it to stage 1. Bit 16 takes precedence over bit 4: bit
                        // 16 gives mode 4, bit 4 gives mode 1, otherwise bit 2 gives mode 2 and no
                        // bit gives mode 3.
                        if (Logic.getStage(target) == 0) {
                            VmState group = (VmState) player.cards.slots[5];
                            // The group state is forced to 1 while the target is set up and
                            // restored afterwards.
                            short savedState = group.state;
                            group.state = 1;
                            VmState stats = (VmState) ActionHandler.getPlayerSprite().cards.slots[16];
                            if (hasFlagBits(16, target)) {
                                resetStats(stats);
                            } else if (!hasFlagBits(4, target)) {
                                // Bit 2 in stats int 0 records that the screen nodes were already
                                // updated, so the updates run only while it is clear.
                                if ((getIntAt(0, stats) & 2) == 0) {
                                    GameState screen = ActionHandler.getPlayerSprite();
                                    VmState screenGroup = (VmState) screen.cards.slots[5];
                                    updateNode(98307, screenGroup);
                                    updateNode(-2146336742, screenGroup);
                                    updateNode(32769, screenGroup);
                                    VmState sound = (VmState) screen.cards.slots[11];
                                    updateNode(163845, screenGroup);
                                    VmState soundData = (VmState) sound.slots[1];
                                    if ((VmState) soundData.slots[2] == null) {
                                        VmState loaded = createSprite(163845);
                                        soundData.slots[2] = loaded;
                                    }
                                    Logic.setIntAt(0, getIntAt(0, stats) | 2, stats);
                                }
                            } else {
                                resetStats(stats);
                            }
                            VmState modes = (VmState) ActionHandler.getPlayerSprite().cards.slots[8];
                            if (hasFlagBits(16, target)) {
                                selectMode(4, modes);
                            } else if (!hasFlagBits(4, target)) {
                                if (hasFlagBits(2, target)) {
                                    selectMode(2, modes);
                                } else {
                                    selectMode(3, modes);
                                }
                            } else {
                                selectMode(1, modes);
                            }
                            Logic.open(target);
                            Logic.setStage(1, target);
                            group.state = (short) savedState;
                        }
                        // When the target has no sprite yet, one is created and attached and the
                        // stage stays 1. On later frames the target is bound and completed and
                        // moves to stage 2.
                        if (Logic.getStage(target) == 1 && Logic.isOpen(target)) {
                            if (getTarget(target) == null) {
                                if (target.flags != 97) {
                                    // Kind 97 uses a sprite built with 3 and wires its entity and
                                    // camera to target slots 8 and 9. Every other kind uses a
                                    // sprite built with 7.
                                    GameState created = new GameState(7);
                                    target.slots[2] = created;
                                } else {
                                    GameState created = new GameState(3);
                                    target.slots[2] = created;
                                    VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                    Logic.attachTo((GameState) target.slots[2], hero);
                                    ((GameState) target.slots[2]).panel = (VmState) target.slots[8];
                                    ((GameState) target.slots[2]).records = (VmState) target.slots[9];
                                    applyAction((GameState) target.slots[2]);
                                    refresh(((GameState) target.slots[2]).panel);
                                    if (Logic.getSelection(hero) > -1) {
                                        VmState board = (VmState) target.slots[9];
                                        int selection = Logic.getSelection((VmState) ActionHandler.getPlayerSprite().cards.slots[6]);
                                        if (countOf(((VmState[]) board.slots[14])[selection]) > 0) {
                                            highlight((VmState) target.slots[8]);
                                        }
                                    }
                                    // The hero's limit is cleared before the phase decides whether
                                    // slot 8 is prepared. Phase 24 also sets that entity's max
                                    // limit to 1 before preparing it.
                                    hero.limit = 0;
                                    switch (getByteSlot4(hero)) {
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
                                            Logic.prepare((VmState) target.slots[8]);
                                            break;
                                        case 24:
                                            ((VmState) target.slots[8]).maxLimit = 1;
                                            Logic.prepare((VmState) target.slots[8]);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                GameState view = getTarget(target);
                                view.hand = target;
                                // The view takes the player sprite's bounds.
                                Logic.setBounds(player.posX, player.posY, player.level, player.cost, view);
                                attach(target);
                            } else {
                                VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                int locked = 0;
                                // A target with length field 14 needs the hero: the lock is taken
                                // and the hero opened first, and binding waits until hero slot 17
                                // is open.
                                if (getLengthField(target) == 14 && Logic.getInterface(hero) == null) {
                                    locked = 1;
                                    Logic.setLocked(true, (VmState) player.cards.slots[7]);
                                    Logic.open(hero);
                                }
                                if (getLengthField(target) != 14 || Logic.isOpen((VmState) hero.slots[17])) {
                                    Logic.bind(ActionHandler.getPlayerSprite(), target);
                                    Logic.complete(target);
                                    // A lock taken above is set again after completing. Without
                                    // one, the lock is released after the stage changes.
                                    if (locked != 0) {
                                        Logic.setLocked(true, (VmState) player.cards.slots[7]);
                                    }
                                    Logic.setStage(2, target);
                                    if (locked == 0) {
                                        Logic.setLocked(false, (VmState) player.cards.slots[7]);
                                    }
                                }
                            }
                        } else if (Logic.getStage(target) == 2) {
                            // Stage 2 makes the target current in slot 0, clears the selection and
                            // marks it shown with stage 3. A queued entity in slot 2 is
                            // transferred into the target instead of adding sprites.
                            player.stage = 0;
                            entity.slots[0] = target;
                            entity.slots[1] = null;
                            Logic.setStage(3, target);
                            if ((VmState) entity.slots[2] != null) {
                                transfer((VmState) entity.slots[2], target, entity);
                                entity.slots[2] = null;
                            } else {
                                byte kind = target.flags;
                                // Kinds 16, 91, 4, 97 and 41 add only the main sprite, and kinds
                                // 99, 3 and 30 add the list sprite too. Every other kind adds the
                                // list's child at int 7 when the list has items, and makes that
                                // child visible.
                                if (kind != 16 && kind != 91 && kind != 4 && kind != 97 && kind != 41) {
                                    if (kind != 99 && kind != 3 && kind != 30) {
                                        addTo((GameState) target.slots[2], ActionHandler.getPlayerSprite());
                                        if (((GameState) target.slots[9]).round > 0) {
                                            GameState list = (GameState) target.slots[9];
                                            addTo(getChildSprite(getIntAt(7, target), list), ActionHandler.getPlayerSprite());
                                            GameState shownList = (GameState) target.slots[9];
                                            setChildVisible(getIntAt(7, target), true, shownList);
                                        }
                                    } else {
                                        addTo((GameState) target.slots[2], ActionHandler.getPlayerSprite());
                                        addTo((GameState) target.slots[9], ActionHandler.getPlayerSprite());
                                    }
                                } else {
                                    addTo((GameState) target.slots[2], ActionHandler.getPlayerSprite());
                                }
                            }
                        }
                    }
                }
                // A non-persistent entity lays out its slot 4 sprite on every frame.
                if (!isPersistent(entity)) {
                    layoutNode((GameState) entity.slots[4], ActionHandler.getPlayerSprite().sibling);
                }
                return;
            case 78:
                {
                    // Kind 78 drives the hero's prompts: countdowns that raise messages, the
                    // marker and indicator sprites, per-phase HUD work, then the message line.
                    VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                    byte phase = getByteSlot4(hero);
                    VmState control = Logic.getControl(hero);
                    VmState hud = Logic.getInterface(hero);
                    // Value 15 counts down only while positive and can overshoot below 0 by part
                    // of a tick step.
                    if (Logic.getValue(15, entity) > 0) {
                        Logic.setValue(15, Logic.getValue(15, entity) - ticks, entity);
                    }
                    // Phase 4 waits out value 13 and then shows message 4. Messages 4, 14 and 15
                    // rearm value 13 to 6000 when they finish.
                    if (phase == 4 && Logic.getMessage(hero) != 4) {
                        if (Logic.getValue(13, entity) > 0) {
                            Logic.setValue(13, Logic.getValue(13, entity) - ticks, entity);
                        } else {
                            showMessage((byte) 4, hero);
                            setPhase((byte) 2, entity);
                        }
                    }
                    // Phase 12 waits out value 19 and shows message 16 only when the camera's
                    // value 9 is not positive. Message 16 rearms value 19 to 5000 when it
                    // finishes.
                    if (phase == 12 && Logic.getMessage(hero) != 16) {
                        if (Logic.getValue(19, entity) > 0) {
                            Logic.setValue(19, Logic.getValue(19, entity) - ticks, entity);
                        } else if (Logic.getValue(9, getTarget(hero).records) <= 0) {
                            showMessage((byte) 16, hero);
                            setPhase((byte) 5, entity);
                        }
                    }
                    if ((phase == 21 || phase == 36) && Logic.getMessage(hero) != 6 && control.state == 0) {
                        int expired = 0;
                        // Either countdown running out counts as expiry. Both are then rearmed to
                        // 7000 and 20000 together, even when the camera check below shows no
                        // message.
                        if (Logic.getValue(11, entity) > 0) {
                            Logic.setValue(11, Logic.getValue(11, entity) - ticks, entity);
                        } else {
                            expired = 1;
                        }
                        if (Logic.getValue(14, entity) > 0) {
                            Logic.setValue(14, Logic.getValue(14, entity) - ticks, entity);
                        } else {
                            expired = 1;
                        }
                        if (expired != 0) {
                            Logic.setValue(11, 7000, entity);
                            Logic.setValue(14, 20000, entity);
                            if (Logic.getValue(9, getTarget(hero).records) <= 0) {
                                if (phase == 36) {
                                    showMessage((byte) 7, hero);
                                    setPhase((byte) 1, entity);
                                } else {
                                    showMessage((byte) 6, hero);
                                    setPhase((byte) 0, entity);
                                }
                            }
                        }
                    }
                    GameState[] markers = newSpriteArray(2);
                    for (int index = 0; index < 2; index++) {
                        markers[index] = (GameState) Logic.resource(215 + index, hud);
                        // A marker shows only when hero arrays 21 and 25 both hold something other
                        // than -1 at its index and the phase is neither 21 nor 25. The second
                        // marker also needs the entity step to be 0.
                        if (((int[]) hero.slots[21])[index] != -1 && ((int[]) hero.slots[25])[index] != -1 && phase != 25 && phase != 21
                                && (index != 1 || entity.step == 0)) {
                            setSelected(true, markers[index]);
                        } else {
                            setSelected(false, markers[index]);
                        }
                    }
                    int markerX = 0;
                    int markerY = 0;
                    GameState banner = (GameState) Logic.resource(220, hud);
                    GameState bannerEffect = (GameState) Logic.resource(221, hud);
                    GameState[] leftIcons = newSpriteArray(3);
                    GameState[] leftFrames = newSpriteArray(3);
                    for (int index = 0; index < 3; index++) {
                        leftIcons[index] = (GameState) Logic.resource(141 + index, hud);
                        leftFrames[index] = (GameState) Logic.resource(131 + index, hud);
                    }
                    GameState[] rightIcons = newSpriteArray(2);
                    GameState[] rightFrames = newSpriteArray(2);
                    for (int index = 0; index < 2; index++) {
                        rightIcons[index] = (GameState) Logic.resource(144 + index, hud);
                        rightFrames[index] = (GameState) Logic.resource(134 + index, hud);
                    }
                    GameState area = (GameState) Logic.resource(222, hud);
                    GameState pointer = (GameState) Logic.resource(223, hud);
                    // The pointer's base position is the absolute projected extent plus 20 on each
                    // axis. Example: an extent of (-30, 12) gives a base of (50, 32), and a random
                    // offset is added to that.
                    short[] extent = toShorts(Logic.project(convert(lookup(area.parent)), area));
                    short extentX = extent[0];
                    int absX = extentX;
                    if (extentX < 0) {
                        absX = -extentX;
                    }
                    short baseX = (short) (absX + 20);
                    short extentY = extent[1];
                    int absY = extentY;
                    if (extentY < 0) {
                        absY = -extentY;
                    }
                    // random spot for the pointer inside the area
                    short pointerX = (short) (baseX + randomBetween((short) 0, (short) 41));
                    short pointerY = (short) ((short) (absY + 20) + randomBetween((short) 0, (short) 40));
                    // Mode 2 is forced while the camera's short 1 is nonzero. When short 1 clears,
                    // both the mode and the counter go back to 0.
                    if (getShortAt(1, getTarget(hero).records) != 0) {
                        if (Logic.getValue(6, entity) != 2) {
                            Logic.setValue(6, 2, entity);
                        }
                    } else if (Logic.getValue(6, entity) == 2) {
                        Logic.setValue(7, 0, entity);
                        Logic.setValue(6, 0, entity);
                    }
                    GameState indicator = (GameState) Logic.resource(9, hud);
                    int indicatorFrame = 0;
                    // Mode 0 blinks the indicator from counter 7: frames 0, 1, 0, 1, 0 in steps of
                    // three counts, then frame 0 until the count reaches 21, where it starts over.
                    // Example: counts 3 to 5 show frame 1, and counts 15 to 21 show frame 0.
                    if (Logic.getValue(6, entity) == 0) {
                        if (Logic.getValue(7, entity) < 3) {
                            indicatorFrame = 0;
                        } else if (Logic.getValue(7, entity) < 6) {
                            indicatorFrame = 1;
                        } else if (Logic.getValue(7, entity) < 9) {
                            indicatorFrame = 0;
                        } else if (Logic.getValue(7, entity) < 12) {
                            indicatorFrame = 1;
                        } else if (Logic.getValue(7, entity) < 15) {
                            indicatorFrame = 0;
                        } else if (Logic.getValue(7, entity) == 21) {
                            Logic.setValue(7, 0, entity);
                        }
                    } else if (Logic.getValue(6, entity) == 1) {
                        indicatorFrame = 2;
                        if (Logic.getValue(7, entity) < 3) {
                            setSelected(true, indicator);
                        } else if (Logic.getValue(7, entity) < 6) {
                            setSelected(false, indicator);
                        } else if (Logic.getValue(7, entity) < 9) {
                            setSelected(true, indicator);
                        } else if (Logic.getValue(7, entity) < 12) {
                            setSelected(false, indicator);
                        } else if (Logic.getValue(7, entity) >= 12) {
                            setSelected(true, indicator);
                        }
                    } else {
                        // Any other mode, including mode 2 set above, holds the counter at 0 and
                        // shows frame 0. The increment below still runs, so the counter reads 1 on
                        // the next frame before being cleared again.
                        Logic.setValue(7, 0, entity);
                        indicatorFrame = 0;
                    }
                    Logic.setValue(7, Logic.getValue(7, entity) + 1, entity);
                    Logic.setFrame(indicatorFrame, indicator);
                    switch (phase) {
                        case 0:
                            break;
                        // Phase 1 puts the hero back in phase 0.
                        case 1:
                            setPhase((byte) 0, hero);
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
                            // For phases 25 and 37, value 0 acts as a one-frame flag. A positive
                            // value is negated, and on the next frame the negative value restores
                            // the shade sprites and clears it. The other phases in this group
                            // leave value 0 alone.
                            if (Logic.getValue(0, entity) != 0 && (phase == 25 || phase == 37)) {
                                if (Logic.getValue(0, entity) < 0) {
                                    GameState shade = (GameState) Logic.resource(168, hud);
                                    GameState shadeBack = (GameState) Logic.resource(169, hud);
                                    if (shade instanceof GameState && Logic.hasType(shade.mode, (byte) 16)) {
                                        tint(Logic.rgb(120, 120, 120), shade);
                                        tint(Logic.rgb(120, 120, 120), shadeBack);
                                    } else if (shade instanceof GameState && Logic.hasType(shade.mode, (byte) 0)) {
                                        Logic.setFrame(0, shade);
                                        Logic.setFrame(0, shadeBack);
                                    }
                                    Logic.setValue(0, 0, entity);
                                } else {
                                    Logic.setValue(0, Logic.getValue(0, entity) * -1, entity);
                                }
                            }
                            if (control.state == 0) {
                                applyFlags(false, true, false, false, entity);
                                break;
                            }
                            applyFlags(false, false, false, false, entity);
                            break;
                        case 40:
                            if (((GameState) Logic.resource(237, Logic.getInterface((VmState) ActionHandler.getPlayerSprite().cards.slots[6]))).enabled) {
                                for (int index = 0; index < 100; index++) {
                                    // VmState slot 4 must hold at least 100 sprites. Ready ones are
                                    // passed to toggleItem with false, and the rest are selected.
                                    if (((GameState[]) entity.slots[4])[index].enabled) {
                                        toggleItem(index, false, entity);
                                    } else {
                                        setSelected(true, ((GameState[]) entity.slots[4])[index]);
                                    }
                                }
                            }
                            // continues with the handling shared by the cases below
                        case 10:
                        case 30:
                        case 41:
                        case 53:
                        case 54:
                            applyFlags(false, true, false, false, entity);
                            if (Logic.getValue(18, entity) > 0) {
                                // The effect restarts only while value 18 is at least 1650 and the
                                // banner is not yet ready.
                                if (Logic.getValue(18, entity) >= 1650 && !banner.enabled) {
                                    bannerEffect.enabled = false;
                                    bannerEffect.stage = 0;
                                    setPosition(0, 0, bannerEffect);
                                    insertInto(bannerEffect, ActionHandler.getPlayerSprite().sibling);
                                    Logic.setFrame(0, banner);
                                    // Phases 10 and 41 leave the banner unselected while the
                                    // countdown runs, and deselect it once value 18 runs out.
                                    if (phase != 10 && phase != 41) {
                                        setSelected(true, banner);
                                    }
                                }
                                Logic.setValue(18, Logic.getValue(18, entity) - ticks, entity);
                            } else {
                                if (phase == 10 || phase == 41) {
                                    setSelected(false, banner);
                                }
                                // After the countdown the banner stays on frame 16 with its effect
                                // visible.
                                bannerEffect.stage = 0;
                                bannerEffect.enabled = true;
                                Logic.setFrame(16, banner);
                            }
                            break;
                        case 12:
                            Logic.showCursor(false, entity);
                            refreshState(true, entity);
                            if (control.state == 0) {
                                Logic.showHint(true, entity);
                            }
                            break;
                        case 21:
                            applyFlags(true, false, false, true, entity);
                            break;
                        case 23:
                            // The cursor shows only when the entity limit is not 1 and there is no
                            // control.
                            if (entity.limit != 1 && control.state == 0) {
                                Logic.showCursor(true, entity);
                            } else {
                                Logic.showCursor(false, entity);
                            }
                            refreshState(false, entity);
                            Logic.enableInput(false);
                            Logic.showHint(true, entity);
                            if (Logic.hasPending(hero)) {
                                // The 700 countdown and the centring of the first marker on the
                                // cell at hero value 8 happen only without control. The pending
                                // flag is cleared and step set to 1 either way, and step 1 keeps
                                // the second marker hidden in the marker loop.
                                if (Logic.getControl(hero).state == 0) {
                                    Logic.setValue(10, 700, entity);
                                    VmState cameraA = ((GameState) hero.slots[12]).records;
                                    VmState cellA = Logic.cellAt(Logic.getValue(8, hero), cameraA);
                                    short left = ((GameState) cellA.slots[5]).posX;
                                    // The centre is half the cell sprite's width added to its left
                                    // edge, truncated to short. Example: left 40 and width 30 give
                                    // 55.
                                    short centerX = (short) ((short) (((GameState) cellA.slots[5]).level / 2) + left);
                                    VmState cameraB = ((GameState) hero.slots[12]).records;
                                    VmState cellB = Logic.cellAt(Logic.getValue(8, hero), cameraB);
                                    short top = ((GameState) cellB.slots[5]).posY;
                                    short centerY = (short) ((short) (((GameState) cellB.slots[5]).cost / 2) + top);
                                    setSelected(true, markers[0]);
                                    setPosition(centerX, centerY, markers[0]);
                                    Logic.setFrame(0, markers[0]);
                                    setSelected(false, markers[1]);
                                    Logic.setFrame(0, markers[1]);
                                }
                                Logic.setPending(false, hero);
                                entity.step = 1;
                            }
                            // Checked before the decrement below, so expiry is handled on the
                            // frame after value 10 drops to 0 or below. Because value 10 is then
                            // held at 0, this block, including the trigger, runs again on every
                            // later frame.
                            if (Logic.getValue(10, entity) <= 0) {
                                for (int index = 0; index < 2; index++) {
                                    setSelected(false, markers[index]);
                                }
                                for (int index = 0; index < 2; index++) {
                                    // Of each pair only one icon is hidden: the right one when its
                                    // value is below the left one, otherwise the left one.
                                    if (((int[]) hero.slots[25])[index] < ((int[]) hero.slots[21])[index]) {
                                        setSelected(false, rightIcons[index]);
                                    } else {
                                        setSelected(false, leftIcons[index]);
                                    }
                                }
                                Logic.setValue(10, 0, entity);
                                if (Logic.getControl(hero).state == 0 && getOutcome(hero) != -1) {
                                    Logic.trigger(20, getTarget(hero).records);
                                }
                            }
                            if (Logic.getValue(10, entity) > 0) {
                                Logic.setValue(10, Logic.getValue(10, entity) - ticks, entity);
                            }
                            if (markers[0].enabled && markers[1].enabled) {
                                refreshState(false, entity);
                            }
                            break;
                        case 24:
                            if (Logic.getValue(17, entity) > 0) {
                                Logic.setValue(17, Logic.getValue(17, entity) - ticks, entity);
                            }
                            if (Logic.getValue(9, entity) > 0) {
                                Logic.setValue(9, Logic.getValue(9, entity) - ticks, entity);
                                // A countdown that lands exactly on 0 is pushed to -10, because 0
                                // in value 9 means the reveal has not started yet. Without this
                                // the block below would start the reveal again instead of ending
                                // the round. Example: value 9 is 16 and ticks is 16, so it becomes
                                // 0 and then -10.
                                if (Logic.getValue(9, entity) == 0) {
                                    Logic.setValue(9, Logic.getValue(9, entity) - 10, entity);
                                }
                            }
                            for (int index = 0; index < 2; index++) {
                                setSelected(false, markers[index]);
                            }
                            // Runs once per round: value 17 must have run out and value 9 must
                            // still be at its unstarted 0. Arming value 9 with 1000 keeps this
                            // block from running again until the round end below sets it back to
                            // 0.
                            if (Logic.getValue(17, entity) <= 0 && Logic.getValue(9, entity) == 0) {
                                Logic.setValue(9, 1000, entity);
                                for (int index = 0; index < 3; index++) {
                                    GameState effect = (GameState) Logic.resource(136 + index, hud);
                                    effect.enabled = false;
                                    effect.stage = 0;
                                    setPosition(0, 0, effect);
                                    insertInto(effect, ActionHandler.getPlayerSprite().sibling);
                                    setSelected(false, leftFrames[index]);
                                }
                                for (int index = 0; index < 2; index++) {
                                    GameState effect = (GameState) Logic.resource(139 + index, hud);
                                    effect.enabled = false;
                                    effect.stage = 0;
                                    setPosition(0, 0, effect);
                                    insertInto(effect, ActionHandler.getPlayerSprite().sibling);
                                    setSelected(false, rightFrames[index]);
                                }
                                for (int index = 0; index < 3; index++) {
                                    int level = ((int[]) hero.slots[21])[index];
                                    if (level != -1) {
                                        Logic.setFrame(level - 1, leftIcons[index]);
                                        setSelected(true, leftIcons[index]);
                                    }
                                }
                                for (int index = 0; index < 2; index++) {
                                    int level = ((int[]) hero.slots[25])[index];
                                    if (level != -1) {
                                        Logic.setFrame(level - 1, rightIcons[index]);
                                        setSelected(true, rightIcons[index]);
                                    }
                                }
                            }
                            // Both countdowns are done. Value 9 can only be negative here, because
                            // the block above sets it to 1000 on the same frame it starts the
                            // reveal. Setting value 9 back to 0 and the hero to phase 42 ends the
                            // round.
                            if (Logic.getValue(17, entity) <= 0 && Logic.getValue(9, entity) <= 0) {
                                if (Logic.getControl(hero).state == 0) {
                                    startRound(true, entity);
                                }
                                Logic.setValue(9, 0, entity);
                                Logic.setValue(10, 700, entity);
                                int leftCount = 0;
                                int rightCount = 0;
                                for (int index = 0; index < 2; index++) {
                                    int right = ((int[]) hero.slots[25])[index];
                                    int left = ((int[]) hero.slots[21])[index];
                                    // The marker goes to the right-hand spot when the right value
                                    // is below the left one. Entries of -1 still move the marker
                                    // but are not counted.
                                    if (right < left) {
                                        if (index == 0) {
                                            markerX = 178;
                                            markerY = 58;
                                        } else if (index == 1) {
                                            markerX = 198;
                                            markerY = 98;
                                        }
                                        setPosition((short) markerX, (short) markerY, markers[index]);
                                        if (right != -1) {
                                            rightCount++;
                                        }
                                    } else {
                                        if (index == 0) {
                                            markerX = 144;
                                            markerY = 82;
                                        } else if (index == 1) {
                                            markerX = 170;
                                            markerY = 116;
                                        }
                                        setPosition((short) markerX, (short) markerY, markers[index]);
                                        if (left != -1) {
                                            leftCount++;
                                        }
                                    }
                                    setSelected(true, markers[index]);
                                    Logic.setFrame(0, markers[index]);
                                }
                                // One counted entry on each side gives message 9, two on the left
                                // 10, two on the right 11, one on the left 12 and one on the right
                                // 13. The one-each case must be tested before the single counts;
                                // no counted entry gives no message.
                                if (Logic.getControl(hero).state == 0) {
                                    if (leftCount == 1 && rightCount == 1) {
                                        setPhase((byte) 0, getTarget(hero).panel);
                                        showMessage((byte) 9, hero);
                                    } else if (leftCount == 2) {
                                        setPhase((byte) 0, getTarget(hero).panel);
                                        showMessage((byte) 10, hero);
                                    } else if (rightCount == 2) {
                                        setPhase((byte) 0, getTarget(hero).panel);
                                        showMessage((byte) 11, hero);
                                    } else if (leftCount == 1) {
                                        setPhase((byte) 0, getTarget(hero).panel);
                                        showMessage((byte) 12, hero);
                                    } else if (rightCount == 1) {
                                        setPhase((byte) 0, getTarget(hero).panel);
                                        showMessage((byte) 13, hero);
                                    }
                                }
                                // Any result other than 0 or 1 plays sound 8.
                                short choice = randomBetween((short) 0, (short) 2);
                                if (choice == 0) {
                                    Logic.play(6, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                } else if (choice == 1) {
                                    Logic.play(7, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                } else {
                                    Logic.play(8, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                }
                                setPhase((byte) 42, hero);
                            }
                            break;
                        case 31:
                            {
                                applyFlags(false, true, false, false, entity);
                                // A nonzero state runs the pointer cycle. State 0 runs the unit
                                // groups below.
                                if (entity.state != 0) {
                                    if (Logic.getValue(10, entity) > 0) {
                                        Logic.setValue(10, Logic.getValue(10, entity) - ticks, entity);
                                        setSelected(true, pointer);
                                    }
                                    // The pointer hides only when value 5 is exactly 2 at expiry.
                                    // Any other expiry bumps value 5, rearms 700 and moves the
                                    // pointer to a new random spot.
                                    if (Logic.getValue(10, entity) <= 0 && Logic.getValue(5, entity) == 2) {
                                        setSelected(false, pointer);
                                        Logic.setFrame(0, pointer);
                                        Logic.setValue(5, Logic.getValue(5, entity) + 1, entity);
                                        break;
                                    }
                                    if (Logic.getValue(10, entity) <= 0) {
                                        Logic.setValue(5, Logic.getValue(5, entity) + 1, entity);
                                        Logic.setValue(10, 700, entity);
                                        Logic.setFrame(0, pointer);
                                        setPosition(pointerX, pointerY, pointer);
                                    }
                                    break;
                                }
                                Logic.resource(237, Logic.getInterface((VmState) ActionHandler.getPlayerSprite().cards.slots[6]));
                                // Declared outside the group loop. Once any group is busy, every
                                // later group in the same frame also counts as busy and is not
                                // cleared. A group is cleared only when it and every group before
                                // it were idle.
                                int busy = 0;
                                // four groups of 25 items, each with its own countdown
                                for (int group = 0; group < 4; group++) {
                                    // VmState slot 4 holds 4 groups of 25 sprites. Slots 5 and 9
                                    // hold one entry per group, and slot 9 gives each group's
                                    // placement coordinates.
                                    int index = group * 25;
                                    int end = index + 25;
                                    // Each group's countdown in slot 5 drops by one per frame, not
                                    // by ticks. Units are placed only on the frame it is exactly
                                    // 0; after that the group stays negative and is drained item
                                    // by item.
                                    if (((int[]) entity.slots[5])[group] >= 0) {
                                        busy = 1;
                                        if (((int[]) entity.slots[5])[group] == 0) {
                                            for (; index < end; index++) {
                                                placeUnit(index, ((short[][]) entity.slots[9])[group][0], ((short[][]) entity.slots[9])[group][1],
                                                        true, entity);
                                            }
                                        }
                                    } else {
                                        for (; index < end; index++) {
                                            // A unit stays busy until its score reaches six below
                                            // its frame count, which is the effect data length
                                            // shifted right by 3. Example: a length of 160 gives
                                            // 20, so the unit is busy while its score is below 14.
                                            if (((GameState[]) entity.slots[4])[index].stage < (((GameState[]) entity.slots[4])[index].layer.frames.length >> 3) - 6) {
                                                busy = 1;
                                            }
                                            if (((GameState[]) entity.slots[4])[index].enabled) {
                                                toggleItem(index, true, entity);
                                            } else {
                                                setSelected(true, ((GameState[]) entity.slots[4])[index]);
                                            }
                                        }
                                        if (busy == 0) {
                                            Logic.clearGroup(group, entity);
                                        }
                                    }
                                    ((int[]) entity.slots[5])[group]--;
                                }
                                break;
                            }
                        case 38:
                        case 39:
                        case 50:
                        case 51:
                        case 52:
                            refreshState(false, entity);
                            if (control.state == 0 && getLevel(hero) > 0) {
                                Logic.showCursor(true, entity);
                                VmState linked = getLinkedState(hero);
                                // Levels are 1-based, so level 1 uses resources 356 and 360. The
                                // glow restarts only when the level sprite has reached score 9.
                                if (((GameState) Logic.resource(356 + getLevel(hero) - 1, linked)).stage == 9) {
                                    GameState glow = (GameState) Logic.resource(360 + getLevel(hero) - 1, linked);
                                    glow.stage = 0;
                                    glow.enabled = true;
                                }
                            } else {
                                Logic.showCursor(false, entity);
                            }
                            Logic.enableInput(false);
                            Logic.showHint(false, entity);
                            break;
                        case 44:
                        case 45:
                            Logic.showCursor(false, entity);
                            Logic.showHint(true, entity);
                            break;
                        default:
                            if (Logic.getValue(0, entity) == 0) {
                                Logic.showCursor(false, entity);
                                refreshState(true, entity);
                            }
                            break;
                    }
                    // Without control, phase 12 clears value 10 after the switch, so no countdown
                    // carries over into the next phase.
                    if (control.state == 0 && phase == 12 && Logic.getValue(10, entity) > 0) {
                        Logic.setValue(10, 0, entity);
                    }
                    VmState current = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                    // No message handling happens while the hero's short 1 is nonzero.
                    if (ActionHandler.getShortAt(1, current) != 0) {
                        return;
                    }
                    byte currentPhase = getByteSlot4(current);
                    VmState panel = Logic.getInterface(current);
                    GameState message = (GameState) Logic.resource(196, panel);
                    GameState ticker = (GameState) Logic.resource(195, panel);
                    byte messageId = Logic.getMessage(current);
                    if (messageId == 1) {
                        Buffer text = null;
                        if (currentPhase == 4) {
                            text = (Buffer) Logic.resource(25, panel);
                        } else if (currentPhase == 6) {
                            text = (Buffer) Logic.resource(28, panel);
                        } else if (currentPhase == 12) {
                            text = (Buffer) Logic.resource(39, panel);
                        } else if (currentPhase == 21) {
                            text = (Buffer) Logic.resource(44, panel);
                        } else if (currentPhase == 36) {
                            text = (Buffer) Logic.resource(63, panel);
                        } else if (currentPhase == 44) {
                            byte slot = Logic.getSlot(current);
                            VmState slotEntity = ((VmState[]) current.slots[20])[slot];
                            Buffer name;
                            if (slotEntity.state == 0) {
                                if (Logic.getMode(current) == 2) {
                                    VmState names = createSprite(-2146500583);
                                    name = (Buffer) Logic.resource(5 + slot, (VmState) names.slots[1]);
                                    release(names);
                                } else {
                                    name = (Buffer) Logic.resource(99, panel);
                                }
                            } else {
                                name = (Buffer) Logic.resource(17 + ((int[]) current.slots[26])[slot], panel);
                            }
                            Buffer suffix = (Buffer) Logic.resource(103, panel);
                            Logic.resource(17 + ((int[]) current.slots[26])[slot], panel);
                            Buffer ending = (Buffer) Logic.resource(109, panel);
                            Buffer combined = new Buffer(name, 0);
                            text = combined;
                            if (slotEntity.state != 0) {
                                append(suffix, combined);
                            }
                            append(ending, combined);
                        }
                        if (text != null) {
                            Logic.setText(text, message);
                            setSelected(true, message);
                        }
                        // Value 2 is the total display time, value 1 the number of blink toggles
                        // left, and value 20 the gap of 100 between toggles. Once the toggles run
                        // out, the message stays shown until value 2 expires.
                        if (Logic.getValue(2, entity) > 0) {
                            Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                            if (Logic.getValue(20, entity) > 0) {
                                Logic.setValue(20, Logic.getValue(20, entity) - ticks, entity);
                                return;
                            }
                            if (Logic.getValue(1, entity) > 0) {
                                if (message.enabled) {
                                    setSelected(false, message);
                                } else {
                                    setSelected(true, message);
                                }
                                Logic.setValue(20, 100, entity);
                                Logic.setValue(1, Logic.getValue(1, entity) - 1, entity);
                                return;
                            }
                            setSelected(true, message);
                            return;
                        }
                        // On expiry the timers are cleared and the message returns to 0. Phase 44
                        // stops here without applying the target action.
                        Logic.setValue(2, 0, entity);
                        Logic.setValue(1, 0, entity);
                        showMessage((byte) 0, current);
                        setSelected(false, ticker);
                        setSelected(true, message);
                        if (currentPhase != 44) {
                            applyAction(getTarget(current));
                            return;
                        }
                    } else {
                        if (messageId == 2) {
                            setSelected(true, message);
                            if (Logic.getValue(2, entity) > 0) {
                                Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                                int slotIndex = Logic.getActiveSlot(current);
                                VmState slotEntity = ((VmState[]) current.slots[20])[slotIndex];
                                byte variant = (byte) ActionHandler.getShortAt(3, current);
                                int cardIndex = Logic.getValue(14, current);
                                Buffer cardName = nameOf(((VmState[]) getTarget(current).records.slots[14])[cardIndex]);
                                int nameIndex = ((int[]) current.slots[26])[slotIndex];
                                Buffer name;
                                if (slotEntity.state == 0) {
                                    if (Logic.getMode(current) == 2) {
                                        VmState names = createSprite(-2146500583);
                                        name = (Buffer) Logic.resource(5 + slotIndex, (VmState) names.slots[1]);
                                        release(names);
                                    } else {
                                        name = (Buffer) Logic.resource(99, panel);
                                    }
                                } else {
                                    name = (Buffer) Logic.resource(17 + nameIndex, panel);
                                }
                                Buffer verb;
                                if (variant == 0) {
                                    if (slotEntity.state == 0 && Logic.getMode(current) != 2) {
                                        verb = (Buffer) Logic.resource(100, panel);
                                    } else {
                                        verb = (Buffer) Logic.resource(101, panel);
                                    }
                                } else {
                                    verb = (Buffer) Logic.resource(102, panel);
                                }
                                // builds the scrolling line once, then scrolls it left
                                if ((Buffer) entity.slots[2] == null) {
                                    // The line is built only once, into entity slot 2. Short 0
                                    // holds minus its pixel width as the stop position, and short
                                    // 1 holds the current x, starting at 320.
                                    Buffer line = new Buffer(name, 0);
                                    entity.slots[2] = line;
                                    append(verb, (Buffer) entity.slots[2]);
                                    append(cardName, (Buffer) entity.slots[2]);
                                    setShortAt(0, (short) -textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Logic.setText((Buffer) entity.slots[2], ticker);
                                    setSelected(true, ticker);
                                    setShortAt(1, (short) 320, entity);
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                // Scrolls 6 per frame until x is no longer past the stop, then
                                // ends the message early by zeroing value 2. Example: a width of
                                // 200 takes 87 steps, ending at x -202.
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Logic.getControl(current).state != 0) {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Logic.setValue(2, 0, entity);
                                }
                                setSelected(false, message);
                                return;
                            }
                            // Slot 2 is cleared on expiry so the next message builds its own line.
                            entity.slots[2] = null;
                            Logic.setValue(2, 0, entity);
                            showMessage((byte) 0, current);
                            setSelected(false, ticker);
                            setSelected(true, message);
                            applyAction(getTarget(current));
                            return;
                        }
                        if (messageId == 3) {
                            setSelected(true, message);
                            byte slot = Logic.getSlot(current);
                            int charges = ((int[]) current.slots[27])[slot];
                            int nameIndex = ((int[]) current.slots[26])[slot];
                            Buffer intro = null;
                            Buffer suffix = (Buffer) Logic.resource(103, panel);
                            Buffer name = (Buffer) Logic.resource(17 + nameIndex, panel);
                            // A negative charge count selects an intro text. In mode 2 the intro
                            // comes from a name table reached through a temporary sprite, which is
                            // released right after the lookup.
                            if (charges < 0) {
                                if (Logic.getMode(current) == 2) {
                                    VmState names = createSprite(-2146500583);
                                    VmState nameData = (VmState) names.slots[1];
                                    intro = (Buffer) Logic.resource(5 + Logic.getSlot(current), nameData);
                                    release(names);
                                } else {
                                    intro = (Buffer) Logic.resource(121, panel);
                                }
                            }
                            if ((Buffer) entity.slots[2] == null) {
                                // With charges left and a mode other than 2, the line is just the
                                // name. Otherwise it is the intro, then in mode 2 the suffix and
                                // text 98, then the name.
                                if (charges >= 0 && Logic.getMode(current) != 2) {
                                    Buffer line = new Buffer(name, 0);
                                    entity.slots[2] = line;
                                } else {
                                    Buffer line = new Buffer(intro, 0);
                                    entity.slots[2] = line;
                                    if (Logic.getMode(current) == 2) {
                                        append(suffix, (Buffer) entity.slots[2]);
                                        append((Buffer) Logic.resource(98, panel), (Buffer) entity.slots[2]);
                                    }
                                    append(name, (Buffer) entity.slots[2]);
                                }
                                Logic.setText((Buffer) entity.slots[2], message);
                                setSelected(true, message);
                            }
                            if (Logic.getValue(2, entity) > 0) {
                                Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                                if (Logic.getValue(20, entity) > 0) {
                                    Logic.setValue(20, Logic.getValue(20, entity) - ticks, entity);
                                    return;
                                }
                                if (Logic.getValue(1, entity) > 0) {
                                    if (message.enabled) {
                                        setSelected(false, message);
                                    } else {
                                        setSelected(true, message);
                                    }
                                    Logic.setValue(20, 100, entity);
                                    Logic.setValue(1, Logic.getValue(1, entity) - 1, entity);
                                    return;
                                }
                                setSelected(true, message);
                                return;
                            }
                            entity.slots[2] = null;
                            Logic.setValue(2, 0, entity);
                            Logic.setValue(1, 0, entity);
                            showMessage((byte) 0, current);
                            setSelected(false, ticker);
                            setSelected(true, message);
                            // With charges left the message falls back to text 108. Otherwise the
                            // entity goes to phase 0 and message 1 is shown.
                            if (charges >= 0) {
                                Logic.setText((Buffer) Logic.resource(108, panel), message);
                                return;
                            }
                            setPhase((byte) 0, entity);
                            showMessage((byte) 1, current);
                            return;
                        }
                        // Message 4 lists the entries in the camera's slot 2 that still lack a
                        // part. The camera's value 10 gives how many entries to check.
                        if (messageId == 4) {
                            setSelected(true, message);
                            if (Logic.getValue(2, entity) > 0) {
                                Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                                VmState details = getTarget(current).records;
                                int total = Logic.getValue(10, details);
                                int missingCount = 0;
                                // Holds at most 6 indexes, so no more than 6 entries may lack a
                                // part at once.
                                int[] missing = new int[6];
                                // collects the entries that still lack a part
                                for (int index = 0; index < total; index++) {
                                    VmState recipe = ((VmState[]) details.slots[2])[index];
                                    VmState owner = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                    int complete = 1;
                                    for (int part = 0; part < getIntAt(2, recipe); part++) {
                                        // An entry lacks a part when any of its parts maps to -1
                                        // in the owner's slot 31. The number of parts comes from
                                        // the entry's int 2.
                                        if (((int[]) owner.slots[31])[((int[]) recipe.slots[3])[part]] == -1) {
                                            complete = 0;
                                            break;
                                        }
                                    }
                                    if (complete == 0) {
                                        missing[missingCount] = index;
                                        missingCount++;
                                    }
                                }
                                Buffer intro = (Buffer) Logic.resource(104, panel);
                                Buffer plural;
                                // Text 106 is used for more than one entry and text 105 otherwise,
                                // including for zero.
                                if (missingCount > 1) {
                                    plural = (Buffer) Logic.resource(106, panel);
                                } else {
                                    plural = (Buffer) Logic.resource(105, panel);
                                }
                                Buffer separator = (Buffer) Logic.resource(107, panel);
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = new Buffer(intro, 0);
                                    entity.slots[2] = line;
                                    Buffer built = (Buffer) entity.slots[2];
                                    append(new Buffer(missingCount, 0), built);
                                    append(plural, (Buffer) entity.slots[2]);
                                    for (int index = 0; index < missingCount; index++) {
                                        append(nameOf(((VmState[]) details.slots[2])[missing[index]]), (Buffer) entity.slots[2]);
                                        // The separator goes only between names, not after the
                                        // last one.
                                        if (index != missingCount - 1) {
                                            append(separator, (Buffer) entity.slots[2]);
                                        }
                                    }
                                    setShortAt(0, (short) -textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Logic.setText((Buffer) entity.slots[2], ticker);
                                    setSelected(true, ticker);
                                    setShortAt(1, (short) 320, entity);
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Logic.getControl(current).state != 0) {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Logic.setValue(2, 0, entity);
                                }
                                setSelected(false, message);
                                return;
                            }
                            // Rearms the phase-4 countdown that this case reads before the switch.
                            Logic.setValue(13, 6000, entity);
                            entity.slots[2] = null;
                            Logic.setValue(2, 0, entity);
                            showMessage((byte) 0, current);
                            setSelected(false, ticker);
                            setSelected(true, message);
                            applyAction(getTarget(current));
                            return;
                        }
                        if (messageId == 16) {
                            setSelected(true, message);
                            if (Logic.getValue(2, entity) > 0) {
                                Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = (Buffer) Logic.resource(122, panel);
                                    entity.slots[2] = line;
                                    setShortAt(0, (short) -textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Logic.setText((Buffer) entity.slots[2], ticker);
                                    setSelected(true, ticker);
                                    setShortAt(1, (short) 320, entity);
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Logic.getControl(current).state != 0) {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Logic.setValue(2, 0, entity);
                                }
                                setSelected(false, message);
                                return;
                            }
                            // Rearms the phase-12 countdown.
                            Logic.setValue(19, 5000, entity);
                            entity.slots[2] = null;
                            Logic.setValue(2, 0, entity);
                            showMessage((byte) 0, current);
                            setSelected(false, ticker);
                            setSelected(true, message);
                            applyAction(getTarget(current));
                            return;
                        }
                        if (messageId == 6) {
                            Buffer text;
                            if (currentPhase == 21) {
                                text = (Buffer) Logic.resource(123, panel);
                            } else {
                                text = (Buffer) Logic.resource(124, panel);
                            }
                            if (text != null) {
                                Logic.setText(text, message);
                                setSelected(true, message);
                            }
                            if (Logic.getValue(2, entity) > 0) {
                                Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                                if (Logic.getValue(20, entity) > 0) {
                                    Logic.setValue(20, Logic.getValue(20, entity) - ticks, entity);
                                    return;
                                }
                                if (Logic.getValue(1, entity) > 0) {
                                    if (message.enabled) {
                                        setSelected(false, message);
                                    } else {
                                        setSelected(true, message);
                                    }
                                    Logic.setValue(20, 100, entity);
                                    Logic.setValue(1, Logic.getValue(1, entity) - 1, entity);
                                    return;
                                }
                                setSelected(true, message);
                                return;
                            }
                            Logic.setValue(2, 0, entity);
                            Logic.setValue(1, 0, entity);
                            showMessage((byte) 0, current);
                            setSelected(false, ticker);
                            setSelected(true, message);
                            applyAction(getTarget(current));
                            return;
                        }
                        if (messageId == 7) {
                            setSelected(true, message);
                            if (Logic.getValue(2, entity) > 0) {
                                Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = (Buffer) Logic.resource(124, panel);
                                    entity.slots[2] = line;
                                    setShortAt(0, (short) -textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Logic.setText((Buffer) entity.slots[2], ticker);
                                    setSelected(true, ticker);
                                    setShortAt(1, (short) 320, entity);
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Logic.getControl(current).state != 0) {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Logic.setValue(2, 0, entity);
                                }
                                setSelected(false, message);
                                return;
                            }
                            entity.slots[2] = null;
                            Logic.setValue(2, 0, entity);
                            Logic.setValue(1, 0, entity);
                            showMessage((byte) 0, current);
                            setSelected(false, ticker);
                            setSelected(true, message);
                            applyAction(getTarget(current));
                            return;
                        }
                        if (messageId == 9 || messageId == 10 || messageId == 11 || messageId == 12 || messageId == 13) {
                            Buffer text = null;
                            if (messageId == 9) {
                                text = (Buffer) Logic.resource(110, panel);
                            } else if (messageId == 10) {
                                text = (Buffer) Logic.resource(111, panel);
                            } else if (messageId == 11) {
                                // Messages 11 and 13 put the target slot's name in front of the
                                // outcome text.
                                int slot = Logic.getTargetSlot(current);
                                Buffer combined = new Buffer((Buffer) Logic.resource(17 + ((int[]) current.slots[26])[slot], panel), 0);
                                text = combined;
                                append((Buffer) Logic.resource(112, panel), combined);
                            } else if (messageId == 12) {
                                text = (Buffer) Logic.resource(113, panel);
                            } else if (messageId == 13) {
                                int slot = Logic.getTargetSlot(current);
                                Buffer combined = new Buffer((Buffer) Logic.resource(17 + ((int[]) current.slots[26])[slot], panel), 0);
                                text = combined;
                                append((Buffer) Logic.resource(114, panel), combined);
                            }
                            if (text != null) {
                                Logic.setText(text, message);
                                setSelected(true, message);
                            }
                            if (Logic.getValue(2, entity) > 0) {
                                Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                                if (Logic.getValue(20, entity) > 0) {
                                    Logic.setValue(20, Logic.getValue(20, entity) - ticks, entity);
                                    return;
                                }
                                if (Logic.getValue(1, entity) > 0) {
                                    if (message.enabled) {
                                        setSelected(false, message);
                                    } else {
                                        setSelected(true, message);
                                    }
                                    Logic.setValue(20, 100, entity);
                                    Logic.setValue(1, Logic.getValue(1, entity) - 1, entity);
                                    return;
                                }
                                setSelected(true, message);
                                return;
                            }
                            Logic.setValue(2, 0, entity);
                            Logic.setValue(1, 0, entity);
                            showMessage((byte) 0, current);
                            setSelected(false, ticker);
                            setSelected(true, message);
                            applyAction(getTarget(current));
                            return;
                        }
                        if (messageId == 14) {
                            setSelected(true, message);
                            if (Logic.getValue(2, entity) > 0) {
                                Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                                Buffer intro = (Buffer) Logic.resource(115, panel);
                                VmState details = getTarget(current).records;
                                int choiceIndex = Logic.getValue(4, entity);
                                Buffer cellName = nameOf(Logic.cellAt(((int[]) current.slots[29])[choiceIndex], details));
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = new Buffer(intro, 0);
                                    entity.slots[2] = line;
                                    append(cellName, (Buffer) entity.slots[2]);
                                    setShortAt(0, (short) -textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Logic.setText((Buffer) entity.slots[2], ticker);
                                    setSelected(true, ticker);
                                    setShortAt(1, (short) 320, entity);
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Logic.getControl(current).state != 0) {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Logic.setValue(2, 0, entity);
                                }
                                setSelected(false, message);
                                return;
                            }
                            // Outside mode 2, message 14 is followed by message 15 and the entity
                            // goes to phase 4. In mode 2, message 0 follows and the target action
                            // is applied once more.
                            Logic.setValue(13, 6000, entity);
                            entity.slots[2] = null;
                            Logic.setValue(2, 0, entity);
                            setSelected(false, ticker);
                            setSelected(true, message);
                            applyAction(getTarget(current));
                            if (Logic.getMode(current) != 2) {
                                showMessage((byte) 15, current);
                                setPhase((byte) 4, entity);
                                return;
                            }
                            showMessage((byte) 0, current);
                            applyAction(getTarget(current));
                            return;
                        }
                        if (messageId == 15) {
                            setSelected(true, message);
                            if (Logic.getValue(2, entity) > 0) {
                                Logic.setValue(2, Logic.getValue(2, entity) - ticks, entity);
                                Buffer intro = (Buffer) Logic.resource(116, panel);
                                Buffer ending = (Buffer) Logic.resource(117, panel);
                                int amount = Logic.getValue(18, current);
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = new Buffer(intro, 0);
                                    entity.slots[2] = line;
                                    Buffer built = (Buffer) entity.slots[2];
                                    append(new Buffer(amount, 0), built);
                                    append(ending, (Buffer) entity.slots[2]);
                                    setShortAt(0, (short) -textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Logic.setText((Buffer) entity.slots[2], ticker);
                                    setSelected(true, ticker);
                                    setShortAt(1, (short) 320, entity);
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Logic.getControl(current).state != 0) {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Logic.scrollTo(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Logic.setValue(2, 0, entity);
                                }
                                setSelected(false, message);
                                return;
                            }
                            Logic.setValue(13, 6000, entity);
                            entity.slots[2] = null;
                            Logic.setValue(2, 0, entity);
                            showMessage((byte) 0, current);
                            setSelected(false, ticker);
                            setSelected(true, message);
                            applyAction(getTarget(current));
                        }
                    }
                    return;
                }
            case 85:
                // With int 0 equal to 17 and state 0, ticks accumulate in int 1. After 3000, mode
                // 0's result is stored in int 4 and the state becomes 1. With int 0 at 17 and a
                // nonzero state, nothing happens.
                if (getIntAt(0, entity) == 17 && entity.state == 0) {
                    Logic.setIntAt(1, getIntAt(1, entity) + ticks, entity);
                    if (getIntAt(1, entity) >= 3000) {
                        Logic.setIntAt(4, selectMode(0, (VmState) ActionHandler.getPlayerSprite().cards.slots[8]), entity);
                        entity.state = 1;
                        Logic.setIntAt(3, 0, entity);
                        Logic.setIntAt(2, 0, entity);
                        return;
                    }
                } else {
                    // For any other int 0, state 0 only lays out the slot 1 sprite. A nonzero
                    // state closes the entity once int 2 has accumulated 3000.
                    if (getIntAt(0, entity) != 17 && entity.state == 0) {
                        layoutNode((GameState) entity.slots[1], ActionHandler.getPlayerSprite().sibling);
                        return;
                    }
                    if (getIntAt(0, entity) != 17) {
                        Logic.setIntAt(2, getIntAt(2, entity) + ticks, entity);
                        if (getIntAt(2, entity) >= 3000) {
                            Logic.close(entity);
                        }
                    }
                }
                return;
            case 97:
                {
                    // Slot 7 is the primary button and slot 6 the secondary. order starts as the
                    // secondary's current order and changes only through the rules below.
                    boolean enabled = true;
                    int primaryOrder = getOrderValue((VmState) entity.slots[7]);
                    int secondaryOrder = getOrderValue((VmState) entity.slots[6]);
                    int order = secondaryOrder;
                    Buffer primaryLabel = null;
                    Buffer secondaryLabel = null;
                    if ((VmState) entity.slots[9] != null) {
                        VmState board = (VmState) entity.slots[9];
                        VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                        if (isActive(hero)) {
                            VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                            byte phase = getByteSlot4(player);
                            // A board whose value 9 is 0 is reset on every active frame.
                            if (Logic.getValue(9, board) == 0) {
                                Logic.reset(board);
                            }
                            if (phase == 44) {
                                if (((GameState) board.slots[7]).enabled) {
                                    // Keeps moving until short 5 reaches short 18 minus half the
                                    // width of the slot 6 sprite. With a nonzero base index the
                                    // move also ends on any frame count divisible by 50.
                                    if (ActionHandler.getShortAt(5, board) != ActionHandler.getShortAt(18, board) - ((GameState) board.slots[6]).level / 2
                                            && (board.baseIndex == 0 || Logic.getValue(8, board) % 50 != 0)) {
                                        if (board.baseIndex == 0) {
                                            setShortAt(7, (short) -3, board);
                                            setShortAt(8, (short) 0, board);
                                            setShortAt(0, (short) 1, board);
                                        }
                                        // Blinks on the board's frame counter: off on multiples of
                                        // 20 and on at the multiples of 10 between them, so one
                                        // cycle is 20 frames. Example: frames 10 and 30 turn it
                                        // on, frames 20 and 40 turn it off.
                                        if (Logic.getValue(8, board) % 20 == 0) {
                                            Logic.setBlink(false, false, board);
                                        } else if (Logic.getValue(8, board) % 10 == 0) {
                                            Logic.setBlink(true, false, board);
                                        }
                                    } else if (Logic.getValue(16, player) != 0) {
                                        Logic.queueAction((byte) 38, player);
                                        Logic.prepare(getTarget(player).panel);
                                    } else {
                                        setPhase((byte) 27, player);
                                        if (Logic.getControl(player).state == 0) {
                                            // -1 in value 9 marks the board finished. The phase-13
                                            // advance below skips boards at -1.
                                            Logic.setValue(9, -1, board);
                                            finish(board);
                                        }
                                    }
                                }
                            } else if (phase == 38) {
                                if (getLevel(player) > 0) {
                                    VmState linked = getLinkedState(player);
                                    if (((GameState) Logic.resource(356 + getLevel(player) - 1, linked)).stage == 9) {
                                        GameState glow = (GameState) Logic.resource(360 + getLevel(player) - 1, linked);
                                        glow.stage = 0;
                                        glow.enabled = true;
                                    }
                                }
                            } else if (phase == 12) {
                                // In phase 12, nothing remaining queues action 45. Otherwise the
                                // board advances on its own when there is no control.
                                if (getRemaining(player) == 0) {
                                    Logic.queueAction((byte) 45, player);
                                } else if (Logic.getControl(player).state == 0) {
                                    advance(board);
                                }
                            } else if (phase == 45 && Logic.getValue(9, board) == 3) {
                                if (getRemaining(player) == 0) {
                                    VmState linked = getLinkedState(player);
                                    if (Logic.getMessage(player) != 3 && Logic.getMessage(player) != 0) {
                                        setPhase((byte) 0, getTarget(player).panel);
                                        showMessage((byte) 3, player);
                                    }
                                    // The icon animation is resource 364 plus the active slot's
                                    // name index.
                                    GameState icon = (GameState) Logic.resource(354, linked);
                                    byte slot = Logic.getSlot(player);
                                    setAnimation((Animation) Logic.resource(364 + ((int[]) player.slots[26])[slot], linked), icon);
                                    GameState countdown = (GameState) Logic.resource(6, linked);
                                    setSelected(true, countdown);
                                    // && binds tighter than ||. The board finishes either when
                                    // value 6 is set and short 5 has reached short 17 plus half
                                    // the slot 6 sprite width, or, for a nonzero base index, on
                                    // any frame count that is a multiple of 50.
                                    if (Logic.getValue(6, board) != 0 && ActionHandler.getShortAt(5, board) == ActionHandler.getShortAt(17, board) + ((GameState) board.slots[6]).level / 2
                                            || board.baseIndex != 0 && Logic.getValue(8, board) % 50 == 0) {
                                        Logic.setValue(9, -1, board);
                                        finish(board);
                                    } else {
                                        if (Logic.getValue(7, board) > 0) {
                                            // The shown countdown in value 7 drops by one every 10
                                            // frames. At 0 the countdown is hidden and, for base
                                            // index 0, the board starts moving at +3.
                                            if (Logic.getValue(8, board) % 10 == 0) {
                                                Logic.setValue(7, Logic.getValue(7, board) - 1, board);
                                                GameState number = (GameState) Logic.resource(355, linked);
                                                Logic.setText(new Buffer(Logic.getValue(7, board), 0), number);
                                            }
                                        } else {
                                            setSelected(false, countdown);
                                            if (board.baseIndex == 0) {
                                                setShortAt(7, (short) 3, board);
                                                setShortAt(8, (short) 0, board);
                                                setShortAt(0, (short) 1, board);
                                            }
                                        }
                                        if (Logic.getValue(8, board) % 20 == 0) {
                                            Logic.setBlink(false, false, board);
                                        } else if (Logic.getValue(8, board) % 10 == 0) {
                                            Logic.setBlink(true, false, board);
                                        }
                                    }
                                }
                            } else if (phase == 13 && Logic.getControl(player).state == 0 && Logic.getValue(9, board) != -1) {
                                // Runs only without control and only for a board not marked
                                // finished.
                                advance(board);
                            }
                            // This is the frame counter used by the modulo tests above. It only
                            // advances while the hero is active.
                            Logic.setValue(8, Logic.getValue(8, board) + 1, board);
                        }
                        tick(ticks, board);
                        byte phase = getByteSlot4(hero);
                        VmState hud = Logic.getInterface(hero);
                        int pulse = Logic.getValue(0, getTarget(hero).panel);
                        // Value 0 of the target entity is a short pulse. A value from 1 to 3 shows
                        // the highlight frame and adds 3, a value above 3 is negated, and a
                        // negative value restores frame 0 and clears the pulse. Example: 1 becomes
                        // 4, then -4, then 0, so the highlight holds for two frames.
                        switch (phase) {
                            case 21:
                                if (pulse != 0) {
                                    GameState first = (GameState) Logic.resource(238, hud);
                                    if (pulse < 0) {
                                        GameState second = (GameState) Logic.resource(239, hud);
                                        GameState third = (GameState) Logic.resource(240, hud);
                                        Logic.setFrame(0, first);
                                        Logic.setFrame(0, second);
                                        Logic.setFrame(0, third);
                                        Logic.setValue(0, 0, getTarget(hero).panel);
                                        break;
                                    }
                                    if (pulse > 3) {
                                        Logic.setValue(0, -pulse, getTarget(hero).panel);
                                        break;
                                    }
                                    Logic.setFrame(2, first);
                                    Logic.setValue(0, pulse + 3, getTarget(hero).panel);
                                }
                                break;
                            case 23:
                                if (pulse != 0) {
                                    GameState third = (GameState) Logic.resource(240, hud);
                                    if (pulse < 0) {
                                        GameState second = (GameState) Logic.resource(239, hud);
                                        Logic.setFrame(0, (GameState) Logic.resource(238, hud));
                                        Logic.setFrame(0, second);
                                        Logic.setFrame(0, third);
                                        Logic.setValue(0, 0, getTarget(hero).panel);
                                        break;
                                    }
                                    if (pulse > 3) {
                                        Logic.setValue(0, -pulse, getTarget(hero).panel);
                                        break;
                                    }
                                    Logic.setFrame(2, third);
                                    Logic.setValue(0, pulse + 3, getTarget(hero).panel);
                                }
                                break;
                            case 24:
                                if (pulse != 0 && !Logic.hasPending(hero)) {
                                    GameState second = (GameState) Logic.resource(239, hud);
                                    if (pulse < 0) {
                                        GameState first = (GameState) Logic.resource(238, hud);
                                        GameState third = (GameState) Logic.resource(240, hud);
                                        Logic.setFrame(0, first);
                                        Logic.setFrame(0, second);
                                        Logic.setFrame(0, third);
                                        Logic.setValue(0, 0, getTarget(hero).panel);
                                        break;
                                    }
                                    // In phase 24 any positive pulse is negated at once, so the
                                    // restore follows on the next frame. Nothing happens while the
                                    // hero has a pending action.
                                    Logic.setValue(0, -pulse, getTarget(hero).panel);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The child in slot 8 is stepped after the board logic above and before the
                    // button logic below reads its values 10 and 15.
                    if ((VmState) entity.slots[8] != null) {
                        stepFrame(frame, ticks, (VmState) entity.slots[8]);
                    }
                    VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                    byte phase = getByteSlot4(hero);
                    VmState board = (VmState) entity.slots[9];
                    // Automatic play runs only while the entity in the active slot of hero array
                    // 20 has a nonzero state. The slot index is hero short 2 read as a byte.
                    if (board != null && ((VmState[]) hero.slots[20])[(byte) ActionHandler.getShortAt(2, hero)].state != 0) {
                        if ((byte) ActionHandler.getShortAt(4, hero) == 4) {
                            VmState tools = (VmState) hero.slots[11];
                            // Phases 4 and 6 play one move, with modes 0 and 1 respectively, and
                            // select the resulting bits on success.
                            if (playPhase(board, 0, (byte) ActionHandler.getShortAt(2, hero), 1, tools) > 0) {
                                Logic.select(getFlagBits((VmState) hero.slots[11]), board);
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 6) {
                            VmState tools = (VmState) hero.slots[11];
                            if (playPhase(board, 1, (byte) ActionHandler.getShortAt(2, hero), 1, tools) > 0) {
                                Logic.select(getFlagBits((VmState) hero.slots[11]), board);
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 12) {
                            // With no count left in hero array 28 for the active slot, the hero
                            // goes to phase 42 without playing.
                            if (((int[]) hero.slots[28])[(byte) ActionHandler.getShortAt(2, hero)] <= 0) {
                                setPhase((byte) 42, hero);
                            } else {
                                VmState tools = (VmState) hero.slots[11];
                                if (playPhase(board, 1, (byte) ActionHandler.getShortAt(2, hero), ((int[]) hero.slots[28])[(byte) ActionHandler.getShortAt(2, hero)], tools) > 0) {
                                    // drains the queued counts one entry at a time
                                    while (true) {
                                        // Each pass takes the first of the 42 buckets with a
                                        // positive count, zeroes it, subtracts it from the total
                                        // in int 1 and pushes the flag bits that many times. The
                                        // loop ends when the total is 0 or no positive bucket is
                                        // left, so a total that disagrees with the buckets cannot
                                        // loop forever.
                                        VmState queue = (VmState) hero.slots[11];
                                        int found;
                                        if (getIntAt(1, queue) != 0) {
                                            // Cleared before the scan, so a scan that finds
                                            // nothing leaves 0 here and ends the loop.
                                            Logic.setIntAt(4, 0, queue);
                                            int index = 0;
                                            while (index < 42) {
                                                if (((int[]) queue.slots[4])[index] <= 0) {
                                                    index++;
                                                    continue;
                                                }
                                                Logic.setIntAt(3, index, queue);
                                                Logic.setIntAt(4, ((int[]) queue.slots[4])[index], queue);
                                                ((int[]) queue.slots[4])[index] = 0;
                                                Logic.setIntAt(1, getIntAt(1, queue) - getIntAt(4, queue), queue);
                                                break;
                                            }
                                            if (getIntAt(4, queue) > 0) {
                                                found = 1;
                                            } else {
                                                found = 0;
                                            }
                                        } else {
                                            found = 0;
                                        }
                                        if (found == 0) {
                                            break;
                                        }
                                        int bits = getFlagBits((VmState) hero.slots[11]);
                                        int count = Logic.getCount((VmState) hero.slots[11]);
                                        while (count-- > 0) {
                                            Logic.push(bits, board);
                                        }
                                    }
                                }
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 21) {
                            int start = Logic.getFirst((VmState) hero.slots[11]);
                            // -1 means there is no start cell, and the step counter goes back to
                            // 0.
                            if (start == -1) {
                                Logic.setValue(5, 0, hero);
                            }
                            int goal = getFlagBits((VmState) hero.slots[11]);
                            short cellX = ActionHandler.getShortAt(3, board);
                            short cellY = ActionHandler.getShortAt(4, board);
                            // Hero value 5 is a step counter: 0 plays, 1 moves to the start cell,
                            // 2 selects it, 3 waits, 4 moves to the goal cell, 5 waits and selects
                            // it, 6 decides whether to repeat. With short 1 set, step 0 instead
                            // pushes start and goal straight to the board.
                            if (ActionHandler.getShortAt(1, hero) != 0 && Logic.getValue(5, hero) == 0) {
                                VmState tools = (VmState) hero.slots[11];
                                if (playPhase(board, 2, (byte) ActionHandler.getShortAt(2, hero), 0, tools) > 0) {
                                    int nextStart = Logic.getFirst((VmState) hero.slots[11]);
                                    int nextGoal = getFlagBits((VmState) hero.slots[11]);
                                    Logic.push(nextStart, board);
                                    Logic.push(nextGoal, board);
                                } else {
                                    // A failed play ends automatic play: phase 52, the board's max
                                    // limit cleared and the hero deactivated.
                                    Logic.setValue(5, 0, hero);
                                    setPhase((byte) 52, hero);
                                    VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                    board.maxLimit = 0;
                                    setActive(false, player);
                                }
                            } else if (Logic.getValue(5, hero) == 0 && Logic.getValue(9, board) == 0) {
                                VmState tools = (VmState) hero.slots[11];
                                // Step 0 plays only when board value 9 is 0. On success the cursor
                                // moves to the start cell and the board is marked.
                                if (playPhase(board, 2, (byte) ActionHandler.getShortAt(2, hero), 0, tools) > 0) {
                                    Logic.moveCursor(Logic.getFirst((VmState) hero.slots[11]), board);
                                    applyAction((GameState) hero.slots[12]);
                                    board.limit = 1;
                                    setMarkedFlag(true, board);
                                    Logic.setValue(5, Logic.getValue(5, hero) + 1, hero);
                                } else {
                                    Logic.setValue(5, 0, hero);
                                    setPhase((byte) 52, hero);
                                    VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                    board.maxLimit = 0;
                                    setActive(false, player);
                                }
                            } else if (Logic.getValue(5, hero) == 1) {
                                if (Logic.getSelection(hero) != start) {
                                    Logic.moveCursor(start, board);
                                }
                                applyAction((GameState) hero.slots[12]);
                                board.limit = 1;
                                setMarkedFlag(true, board);
                                // Arrival means the board's shorts 3 and 4 match the start cell's
                                // limit and base index.
                                if (cellX == Logic.cellAt(start, board).limit && cellY == Logic.cellAt(start, board).baseIndex) {
                                    board.limit = 0;
                                    setMarkedFlag(false, board);
                                    Logic.setValue(5, Logic.getValue(5, hero) + 1, hero);
                                }
                            } else if (Logic.getValue(5, hero) == 2) {
                                Logic.select(start, board);
                                Logic.setValue(5, Logic.getValue(5, hero) + 1, hero);
                            } else if (Logic.getValue(5, hero) == 3) {
                                // Waits until value 0 has counted past value 1, one frame at a
                                // time. A nonzero short 1 ends the wait at once. Example: with
                                // value 1 at 5, value 0 counts 0 to 6 over six frames and the step
                                // moves on in the seventh.
                                if (Logic.getValue(0, hero) <= Logic.getValue(1, hero) && ActionHandler.getShortAt(1, hero) == 0) {
                                    Logic.setValue(0, Logic.getValue(0, hero) + 1, hero);
                                } else {
                                    Logic.setValue(0, 0, hero);
                                    Logic.moveCursor(goal, board);
                                    applyAction((GameState) hero.slots[12]);
                                    board.limit = 1;
                                    setMarkedFlag(true, board);
                                    Logic.setValue(5, Logic.getValue(5, hero) + 1, hero);
                                }
                            } else if (Logic.getValue(5, hero) == 4) {
                                Logic.moveCursor(goal, board);
                                applyAction((GameState) hero.slots[12]);
                                board.limit = 1;
                                setMarkedFlag(true, board);
                                if (cellX == Logic.cellAt(goal, board).limit && cellY == Logic.cellAt(goal, board).baseIndex) {
                                    board.limit = 0;
                                    setMarkedFlag(false, board);
                                    Logic.setValue(5, Logic.getValue(5, hero) + 1, hero);
                                }
                            } else if (Logic.getValue(5, hero) == 5) {
                                if (Logic.getValue(0, hero) <= Logic.getValue(1, hero) && ActionHandler.getShortAt(1, hero) == 0) {
                                    Logic.setValue(0, Logic.getValue(0, hero) + 1, hero);
                                } else {
                                    Logic.setValue(0, 0, hero);
                                    Logic.select(goal, board);
                                    Logic.setValue(5, Logic.getValue(5, hero) + 1, hero);
                                }
                            } else if (Logic.getValue(5, hero) == 6) {
                                // Value 2 of -1 restarts at step 0 when there is no start cell, or
                                // at step 1 otherwise. Value 8 of -1 goes back to the wait at step
                                // 3. Otherwise the goal is selected again and the step stays at 6.
                                if (Logic.getValue(2, hero) == -1) {
                                    if (start == -1) {
                                        Logic.setValue(5, 0, hero);
                                    } else {
                                        Logic.setValue(5, 1, hero);
                                    }
                                } else if (Logic.getValue(8, hero) == -1) {
                                    Logic.setValue(5, 3, hero);
                                } else {
                                    setMarkedFlag(false, board);
                                    Logic.select(goal, board);
                                }
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 23) {
                            if (getOutcome(hero) == 0) {
                                VmState tools = (VmState) hero.slots[11];
                                byte slot = (byte) ActionHandler.getShortAt(2, hero);
                                int start = Logic.getFirst((VmState) hero.slots[11]);
                                // The count passed is one less than the start cell's entry in hero
                                // array 33.
                                playPhase(board, 3, slot, ((int[]) hero.slots[33])[start] - 1, tools);
                                VmState slotEntity = ((VmState[]) hero.slots[20])[(byte) ActionHandler.getShortAt(2, hero)];
                                Logic.setIntAt(1, Logic.getCount((VmState) hero.slots[11]), slotEntity);
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 36) {
                            VmState tools = (VmState) hero.slots[11];
                            if (playPhase(board, 4, (byte) ActionHandler.getShortAt(2, hero), 0, tools) > 0) {
                                int start = Logic.getFirst((VmState) hero.slots[11]);
                                int goal = getFlagBits((VmState) hero.slots[11]);
                                VmState slotEntity = ((VmState[]) hero.slots[20])[(byte) ActionHandler.getShortAt(2, hero)];
                                Logic.setIntAt(1, Logic.getCount((VmState) hero.slots[11]), slotEntity);
                                Logic.push(start, board);
                                Logic.push(goal, board);
                            } else {
                                setPhase((byte) 42, hero);
                            }
                        }
                    }
                    VmState control = Logic.getControl(hero);
                    if (control.state != 0) {
                        // With control, each phase hands over to its paired phase. Phase 13
                        // instead triggers event 5 on the child, and phase 23 sets the board state
                        // to 1 before triggering 4 or 20 depending on the outcome.
                        switch (phase) {
                            case 5:
                                setPhase((byte) 3, hero);
                                break;
                            case 7:
                                setPhase((byte) 4, hero);
                                break;
                            case 9:
                                setPhase((byte) 6, hero);
                                break;
                            case 11:
                                setPhase((byte) 8, hero);
                                break;
                            case 13:
                                {
                                    Logic.trigger(5, (VmState) entity.slots[8]);
                                    break;
                                }
                            case 15:
                                setPhase((byte) 11, hero);
                                break;
                            case 16:
                                setPhase((byte) 12, hero);
                                break;
                            case 17:
                                setPhase((byte) 13, hero);
                                break;
                            case 18:
                                setPhase((byte) 14, hero);
                                break;
                            case 19:
                                setPhase((byte) 15, hero);
                                break;
                            case 20:
                                setPhase((byte) 16, hero);
                                break;
                            case 23:
                                if (getOutcome(hero) == -1) {
                                    ((VmState) entity.slots[9]).state = 1;
                                    Logic.trigger(4, (VmState) entity.slots[9]);
                                    break;
                                }
                                if (getOutcome(hero) == 0) {
                                    ((VmState) entity.slots[9]).state = 1;
                                    Logic.trigger(20, (VmState) entity.slots[9]);
                                    break;
                                }
                                if (getOutcome(hero) == 1) {
                                    ((VmState) entity.slots[9]).state = 1;
                                    Logic.trigger(20, (VmState) entity.slots[9]);
                                }
                                break;
                            case 33:
                            case 34:
                            case 35:
                                setPhase((byte) 24, hero);
                                break;
                            case 38:
                                setPhase((byte) 27, hero);
                                break;
                            case 39:
                                setPhase((byte) 28, hero);
                                break;
                            default:
                                break;
                        }
                    } else if ((VmState) entity.slots[9] != null) {
                        int busy;
                        if (Logic.getValue(10, (VmState) entity.slots[8]) > 0) {
                            busy = 1;
                        } else {
                            busy = 0;
                        }
                        // When the child's value 10 countdown is done and its step is set, the
                        // step is cleared once. An active hero then finishes the board; otherwise
                        // event 20 fires, except in phase 12.
                        if (busy == 0 && ((VmState) entity.slots[8]).step != 0) {
                            if (isActive(hero)) {
                                ((VmState) entity.slots[8]).step = 0;
                                Logic.setValue(9, -1, (VmState) entity.slots[9]);
                                finish((VmState) entity.slots[9]);
                            } else {
                                ((VmState) entity.slots[8]).step = 0;
                                if (phase != 12) {
                                    Logic.trigger(20, (VmState) entity.slots[9]);
                                }
                            }
                        }
                    }
                    if (phase == 44 && !isActive(hero)) {
                        Logic.reset((VmState) entity.slots[9]);
                    }
                    VmState labels = (VmState) ((VmState) entity.slots[10]).slots[1];
                    Buffer backText = (Buffer) Logic.resource(123, labels);
                    Buffer okText = (Buffer) Logic.resource(2, labels);
                    Buffer skipText = (Buffer) Logic.resource(124, labels);
                    Buffer moveText = (Buffer) Logic.resource(125, labels);
                    Buffer useText = (Buffer) Logic.resource(126, labels);
                    Buffer endText = (Buffer) Logic.resource(127, labels);
                    Buffer lockedText = (Buffer) Logic.resource(128, labels);
                    Buffer nextText = (Buffer) Logic.resource(129, labels);
                    // Phases 30, 31, 40 and 41 start with OK and Back, and the rules below may
                    // replace them.
                    if (phase == 30 || phase == 40 || phase == 41 || phase == 31) {
                        primaryLabel = okText;
                        secondaryLabel = backText;
                    }
                    // With control, both buttons stay enabled and keep their own orders. The
                    // primary shows okText in phases 10, 30, 40 and 41 and nextText otherwise.
                    if (control.state != 0) {
                        Buffer shown;
                        if (phase != 10 && phase != 30 && phase != 40 && phase != 41) {
                            shown = nextText;
                        } else {
                            shown = okText;
                        }
                        if (shown != null) {
                            setLabel(shown, (VmState) entity.slots[7]);
                        }
                        if (secondaryLabel != null) {
                            setLabel(secondaryLabel, (VmState) entity.slots[6]);
                        }
                        setOrder(primaryOrder, (VmState) entity.slots[7]);
                        setOrder(secondaryOrder, (VmState) entity.slots[6]);
                        Logic.setEnabled(true, (VmState) entity.slots[7]);
                        Logic.setEnabled(true, (VmState) entity.slots[6]);
                        return;
                    }
                    // The secondary order is -10 once the child's value 15 has run out. Phase 13
                    // overrides it with 25.
                    if (Logic.getValue(15, (VmState) entity.slots[8]) <= 0) {
                        order = -10;
                    }
                    // The primary button is disabled while the child's value 10 countdown runs,
                    // except in phase 31.
                    if (Logic.getValue(10, (VmState) entity.slots[8]) > 0 && phase != 31) {
                        enabled = false;
                    }
                    // Phase 43, and phase 36 with an empty board slot 12, offer skipText and
                    // backText.
                    if (phase != 43 && (phase != 36 || (VmState) ((VmState) entity.slots[9]).slots[12] != null)) {
                        if (phase == 21 && (VmState) ((VmState) entity.slots[9]).slots[12] == null || phase == 23 && getOutcome(hero) != -1) {
                            secondaryLabel = backText;
                            primaryLabel = moveText;
                        } else if (phase == 23 && getOutcome(hero) == -1) {
                            primaryLabel = endText;
                            secondaryLabel = backText;
                        } else if (phase != 24 && (Logic.getValue(10, (VmState) entity.slots[8]) <= 0 || phase == 31)) {
                            if (phase == 13) {
                                if (((boolean[]) hero.slots[9])[(byte) ActionHandler.getShortAt(2, hero)]) {
                                    order = 25;
                                } else {
                                    secondaryLabel = lockedText;
                                    order = 25;
                                }
                                if (canProceed(false, hero)) {
                                    primaryLabel = useText;
                                } else {
                                    enabled = false;
                                }
                            } else {
                                primaryLabel = okText;
                                secondaryLabel = backText;
                            }
                        } else {
                            enabled = false;
                        }
                    } else {
                        primaryLabel = skipText;
                        secondaryLabel = backText;
                    }
                    // A null label leaves the button's current text in place.
                    if (primaryLabel != null) {
                        setLabel(primaryLabel, (VmState) entity.slots[7]);
                    }
                    if (secondaryLabel != null) {
                        setLabel(secondaryLabel, (VmState) entity.slots[6]);
                    }
                    setOrder(primaryOrder, (VmState) entity.slots[7]);
                    // The secondary button is always enabled; only the primary follows the rules
                    // above.
                    setOrder(order, (VmState) entity.slots[6]);
                    Logic.setEnabled(enabled, (VmState) entity.slots[7]);
                    Logic.setEnabled(true, (VmState) entity.slots[6]);
                    return;
                }
            default:
                // walks the cursor through the list items one by one
                if (getIntAt(4, entity) == 0 && entity.state != 0) {
                    VmState arrows = createSprite(98307);
                    VmState arrowData = (VmState) arrows.slots[1];
                    GameState cursor = (GameState) Logic.resource(0, arrowData);
                    GameState cursorState = (GameState) Logic.resource(1, arrowData);
                    int itemCount = ((GameState) entity.slots[9]).round;
                    if (getIntAt(5, entity) < itemCount) {
                        GameState first = Logic.childAt(0, (GameState) entity.slots[9]);
                        GameState list = (GameState) entity.slots[9];
                        int index = getIntAt(5, entity);
                        GameState item = list.children[index];
                        short offset = first.anchor;
                        int waiting = cursorState.stage;
                        // Pulls the first child back to x 0 on every frame by its current offset.
                        if (offset != 0) {
                            moveBy((short) -offset, (short) 0, first);
                        }
                        if (waiting == 0) {
                            int score = cursor.stage;
                            cursor.above = item;
                            cursor.stage = score;
                            cursor.phase = 0;
                            cursor.state = 0;
                            resetAnimation(cursor);
                            cursorState.enabled = false;
                            cursorState.stage = 1;
                        } else {
                            // The index advances only once the item's left is 0. Until then the
                            // item is kept selected.
                            if (item.posX == 0) {
                                cursorState.enabled = true;
                                cursorState.stage = 0;
                                Logic.setIntAt(5, getIntAt(5, entity) + 1, entity);
                            }
                            if (!item.enabled) {
                                setSelected(true, item);
                            }
                        }
                    } else {
                        // After the last item, slot 8 is locked and the cursor state is shown
                        // again.
                        Logic.setLocked(true, (VmState) entity.slots[8]);
                        cursorState.enabled = true;
                        cursorState.stage = 0;
                    }
                    // The arrow sprite is created on every frame and released here.
                    release(arrows);
                    return;
                }
                if (getIntAt(4, entity) != 0) {
                    // A negative list score hides the child at int 7 first.
                    if (((GameState) entity.slots[9]).stage < 0) {
                        GameState list = (GameState) entity.slots[9];
                        setChildVisible(getIntAt(7, entity), false, list);
                    }
                    GameState selectedItem = getChildSprite(((GameState) entity.slots[9]).stage, (GameState) entity.slots[9]);
                    VmState pictures = createSprite(786456);
                    VmState pictureData = (VmState) pictures.slots[1];
                    VmState arrows = createSprite(32769);
                    VmState arrowData = (VmState) arrows.slots[1];
                    ImageTile onPicture = (ImageTile) Logic.resource(0, pictureData);
                    ImageTile offPicture = (ImageTile) Logic.resource(1, pictureData);
                    GameState arrow = (GameState) Logic.resource(0, arrowData);
                    GameState icon = Logic.childAt(0, selectedItem);
                    // flashes the chosen item a few times before committing it
                    if (getIntAt(6, entity) < 4) {
                        if (getIntAt(6, entity) % 2 == 0) {
                            Logic.setImage(onPicture, icon);
                            Logic.setFrame(1, arrow);
                        } else {
                            Logic.setImage(offPicture, icon);
                            Logic.setFrame(0, arrow);
                        }
                        Logic.setIntAt(6, getIntAt(6, entity) + 1, entity);
                    } else {
                        Logic.setImage(offPicture, icon);
                        Logic.setFrame(0, arrow);
                        Logic.commit(getIntAt(4, entity));
                        Logic.setIntAt(4, 0, entity);
                        Logic.setIntAt(6, 0, entity);
                    }
                    release(pictures);
                    release(arrows);
                }
                return;
        }
    }
}
