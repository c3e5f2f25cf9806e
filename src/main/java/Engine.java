/**
 * Runs one update step for an entity, with stepFrame choosing the work by the entity's flags byte.
 * Timers in the entity's indexed int fields count down by the elapsed ticks, small numbered state
 * machines advance, and sprites under the player sprite are shown, hidden, moved or given new text
 * through ActionHandler and Actions. State lives in each entity's slots array and int and short
 * fields, and in the player sprite's cards slots, where slot 6 holds the hero entry whose phase
 * byte and slot 6 byte steer the kind 78 and 97 branches. Kind 38 opens and closes targets in
 * stages, kind 78 runs the HUD and its messages, and kind 97 runs a board and two buttons and
 * steps its slot 8 child through stepFrame itself. Kinds with no case of their own run a list
 * cursor.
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
     * Advances one entity by one call. ticks is the elapsed amount subtracted from, or added to,
     * the countdowns kept in the entity's int fields. Counters such as blink steps, scroll offsets
     * and the board's call counter move by fixed steps per call, whatever ticks is. The frame
     * argument is only handed on when kind 97 steps its slot 8 child. Nothing is returned: all
     * results are side effects on the entity, the player sprite's cards and the sprites under the
     * player sprite.
     */
    public static void stepFrame(int frame, int ticks, VmState entity) {
        // The kind is the entity's flags byte. A kind with no case falls to the list-cursor
        // handling at the end, so a kind added without its own case gets cursor behaviour rather
        // than nothing.
        switch (entity.flags) {
            case 3:
            case 16:
            case 29:
            case 30:
            case 91:
            case 99:
                // These kinds have no per-call work of their own. Case 38 still places the sprites
                // of kinds 3, 16, 30, 91 and 99 when one of them becomes its target.
                return;
            case 4:
            case 41:
                // Kinds 4 and 41 run a linger timer: int field 5 grows by ticks and int field 4 is
                // the limit. Example: a limit of 1000 with 16 ticks per call is passed on the 63rd
                // call (1008 > 1000). Equality does not count, so a total of exactly 1000 waits
                // one more call.
                Actions.setIntAtZero(5, ActionHandler.getIntAt(5, entity) + ticks, entity);
                if (ActionHandler.getIntAt(5, entity) > ActionHandler.getIntAt(4, entity)) {
                    // Once past the limit, the slot 2 sprite is detached from the player sprite's
                    // sibling list before event -103 is raised for the entity. Field 5 is not
                    // reset here, so the test stays true on later calls.
                    ActionHandler.removeChild((GameState) entity.slots[2], ActionHandler.getPlayerSprite().sibling);
                    ActionHandler.processEvent(-103, entity);
                }
                return;
            // Kind 13 plays a table of step values, but only while state is nonzero. Int field 2
            // is the countdown. Int fields 1 and 0 are the row and column into the int[][] in slot
            // 3, and this case reads the row but never changes it.
            case 13:
                if (entity.state != 0) {
                    Actions.setIntAtZero(2, ActionHandler.getIntAt(2, entity) - ticks, entity);
                    // The step fires only when the countdown is strictly below zero. A countdown
                    // that lands exactly on 0 waits one more call.
                    if (ActionHandler.getIntAt(2, entity) < 0) {
                        GameState origin = ActionHandler.getPlayerSprite().below;
                        // The row is indexed first: row 1 and column 5 read table[1][5]. Each row
                        // needs at least 128 entries, because columns 0 through 127 are read
                        // before the column check below ends the pass.
                        int step = ((int[][]) entity.slots[3])[ActionHandler.getIntAt(1, entity)][ActionHandler.getIntAt(0, entity)];
                        // alternates between the two step kinds, advancing after the second one
                        if (entity.step != 0) {
                            ActionHandler.processEvent(origin, -121, step, origin);
                            entity.step = 0;
                            Actions.setIntAtZero(0, ActionHandler.getIntAt(0, entity) + 1, entity);
                        } else {
                            ActionHandler.processEvent(origin, -119, step, origin);
                            entity.step = 1;
                        }
                        // The reload overwrites any negative overshoot, so time left over from a
                        // late call is dropped. The new delay is whatever randomBetween returns
                        // for the 0 to 100 range, counted in ticks.
                        Actions.setIntAtZero(2, ActionHandler.randomBetween((short) 0, (short) 100), entity);
                        // The column advances only on every second firing, so a full row of 128
                        // columns takes 256 firings. At the end of a pass, row 0 hands over to
                        // Actions.step and returns, and other rows call resetOnCode instead. The
                        // column is not reset here in either case.
                        if (ActionHandler.getIntAt(0, entity) >= 128) {
                            if (ActionHandler.getIntAt(1, entity) == 0) {
                                Actions.step(entity);
                                return;
                            }
                            Actions.resetOnCode(entity);
                        }
                    }
                }
                return;
            // Kind 38 moves target entities through a lifecycle kept in each target's field two: 0
            // new, 1 initialised, 2 bound, 3 shown. Entity slot 0 holds the current target, slot 1
            // the next one, slot 2 a queued replacement, slot 3 an outgoing entity being closed,
            // and slot 4 a sprite that is removed while no transitions remain. The outgoing entity
            // is handled before the incoming one in each call.
            case 38:
                if ((VmState) entity.slots[3] != null) {
                    VmState pending = (VmState) entity.slots[3];
                    // An outgoing entity at stage 3 is moved to 4 and handled by the next test in
                    // the same call, so closing starts without waiting for another call.
                    if (Actions.getFieldTwo(pending) == 3) {
                        Actions.setFieldTwo(4, pending);
                    }
                    if (Actions.getFieldTwo(pending) == 4) {
                        // A queued replacement in slot 2 takes the place of the next target in
                        // slot 1 before the lock decision. The decision is therefore made against
                        // the newest request.
                        if ((VmState) entity.slots[2] != null) {
                            entity.slots[1] = (VmState) entity.slots[2];
                            entity.slots[2] = null;
                        }
                        VmState selected = (VmState) entity.slots[1];
                        GameState player = ActionHandler.getPlayerSprite();
                        int selectedClosed;
                        // selectedClosed is 1 when a next target exists but is not yet resolved.
                        // It is 0 when there is no next target or it is resolved.
                        if (selected != null && !Actions.isResolved(selected)) {
                            selectedClosed = 1;
                        } else {
                            selectedClosed = 0;
                        }
                        int mustLock;
                        // No lock is needed only when the next target is resolved or absent, and
                        // it either differs from the outgoing entity or the outgoing entity's slot
                        // 4 short field equals the player level. Example: reopening the same
                        // entity while its short field is 2 and the level is 1 gives mustLock 1.
                        if (selectedClosed == 0 && (selected != pending || Actions.readShortField((VmState) pending.slots[4]) == ActionHandler.getPlayerLevel())) {
                            mustLock = 0;
                        } else {
                            mustLock = 1;
                        }
                        VmState lock = (VmState) player.cards.slots[7];
                        // When the lock in cards slot 7 must be taken and its state is still 0,
                        // the lock is only made visible in this call. The outgoing entity stays in
                        // slot 3, so the teardown waits for a call where the lock state is nonzero
                        // or no lock is needed.
                        if (mustLock != 0 && lock.state == 0) {
                            Actions.setVisible(true, lock);
                        } else {
                            VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                            // The hero entry is cleared only for one pairing: a next target with
                            // length field 14 and an outgoing entity with length field 15.
                            if (ActionHandler.getLengthField((VmState) entity.slots[1]) == 14 && ActionHandler.getLengthField((VmState) entity.slots[3]) == 15) {
                                ActionHandler.clearObject(hero);
                            }
                            VmState finished = (VmState) entity.slots[3];
                            // Teardown runs in this order: detach from children with a null
                            // parent, clear, set field two back to 0 so the entity can be
                            // initialised again later, and drop its view in slot 2.
                            Actions.propagateToChild((GameState) null, finished);
                            ActionHandler.clearObject(finished);
                            Actions.setFieldTwo(0, finished);
                            finished.slots[2] = null;
                            int reopenHero = 0;
                            // The length field is read after clearObject, so the reopen decision
                            // uses whatever the field holds after clearing. A value of 4 asks for
                            // the hero to be initialised again.
                            if (ActionHandler.getLengthField(finished) == 4) {
                                reopenHero = 1;
                            }
                            // System.gc is only a request to the JVM. The hero is then read from
                            // cards slot 6 again rather than taken from the earlier local, and
                            // initData runs only when that entry is not resolved.
                            System.gc();
                            VmState hero2 = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                            if (reopenHero != 0 && !Actions.isResolved(hero2)) {
                                Actions.initData(hero2);
                            }
                            // Emptying slot 3 ends the closing work. Later calls skip this block,
                            // and the pending test below sees no outgoing entity.
                            entity.slots[3] = null;
                            VmState group = (VmState) player.cards.slots[5];
                            // The loop scans a fixed 29 entries of the group's slot 1 array, so
                            // that array needs at least 29 elements; null entries are skipped. A
                            // member qualifies when it has content, is resolved, has bit 0x4000
                            // set in int field 1, and has a short field different from the player
                            // level. Example: int field 1 of 0x4003 with short field 2 while the
                            // level is 1 leads to resolveTurn.
                            for (int index = 0; index < 29; index++) {
                                VmState member = ((VmState[]) group.slots[1])[index];
                                if (member != null && Actions.hasContent(member) && Actions.isResolved(member)) {
                                    int foreign = 0;
                                    if ((ActionHandler.getIntAt(1, member) & 0x4000) != 0 && Actions.readShortField(member) != ActionHandler.getPlayerLevel()) {
                                        foreign = 1;
                                    }
                                    if (foreign != 0) {
                                        ActionHandler.resolveTurn(member);
                                    }
                                }
                            }
                        }
                    }
                }
                // The incoming target advances only when hasValue holds and no outgoing entity is
                // left in slot 3. A close in progress therefore blocks the next open.
                if (Actions.hasValue(entity)) {
                    int hasPending;
                    if ((VmState) entity.slots[3] != null) {
                        hasPending = 1;
                    } else {
                        hasPending = 0;
                    }
                    if (hasPending == 0) {
                        VmState target = (VmState) entity.slots[1];
                        GameState player = ActionHandler.getPlayerSprite();
                        // Stage 0 initialisation. The group entry's state is forced to 1 for the
                        // whole setup and then restored from savedState, so the calls in between
                        // see state 1.
                        if (Actions.getFieldTwo(target) == 0) {
                            VmState group = (VmState) player.cards.slots[5];
                            short savedState = group.state;
                            group.state = 1;
                            VmState stats = (VmState) ActionHandler.getPlayerSprite().cards.slots[16];
                            // Flag bit 16 is tested before bit 4, so a target with both bits takes
                            // the resetScreen path. Only targets with neither bit reach the
                            // one-time node setup.
                            if (ActionHandler.hasFlagBits(16, target)) {
                                ActionHandler.resetScreen(stats);
                            } else if (!ActionHandler.hasFlagBits(4, target)) {
                                // Bit 2 of the stats entry's int field 0 marks the node updates
                                // and the sound load as done, and the bit is set at the end of the
                                // block. Later calls skip the block while the bit stays set.
                                // Example: field 0 of 5 (binary 101) has bit 2 clear, so the block
                                // runs and leaves 7.
                                if ((ActionHandler.getIntAt(0, stats) & 2) == 0) {
                                    GameState screen = ActionHandler.getPlayerSprite();
                                    VmState screenGroup = (VmState) screen.cards.slots[5];
                                    ActionHandler.updateNode(98307, screenGroup);
                                    ActionHandler.updateNode(-2146336742, screenGroup);
                                    ActionHandler.updateNode(32769, screenGroup);
                                    VmState sound = (VmState) screen.cards.slots[11];
                                    ActionHandler.updateNode(163845, screenGroup);
                                    VmState soundData = (VmState) sound.slots[1];
                                    // The sprite is created only when slot 2 of the sound data is
                                    // empty, so a sprite loaded in an earlier call is reused.
                                    if ((VmState) soundData.slots[2] == null) {
                                        VmState loaded = ActionHandler.createSprite(163845);
                                        soundData.slots[2] = loaded;
                                    }
                                    Actions.setIntAtZero(0, ActionHandler.getIntAt(0, stats) | 2, stats);
                                }
                            } else {
                                ActionHandler.resetScreen(stats);
                            }
                            // The skill reset argument follows the flag bits: bit 16 gives 4, and
                            // bit 4 without bit 16 gives 1. Bit 2 with neither of those gives 2,
                            // and none of bits 16, 4 or 2 gives 3.
                            VmState modes = (VmState) ActionHandler.getPlayerSprite().cards.slots[8];
                            if (ActionHandler.hasFlagBits(16, target)) {
                                ActionHandler.resetSkills(4, modes);
                            } else if (!ActionHandler.hasFlagBits(4, target)) {
                                if (ActionHandler.hasFlagBits(2, target)) {
                                    ActionHandler.resetSkills(2, modes);
                                } else {
                                    ActionHandler.resetSkills(3, modes);
                                }
                            } else {
                                ActionHandler.resetSkills(1, modes);
                            }
                            // Stage 1 is recorded after initData. The same call can go straight on
                            // to the stage 1 check below if the target is already resolved.
                            Actions.initData(target);
                            Actions.setFieldTwo(1, target);
                            group.state = (short) savedState;
                        }
                        // Stage 1 work needs a resolved target. A target with no view gets one
                        // created and bound in this call but keeps stage 1. On the next call the
                        // view exists, so the else branch binds it and moves it to stage 2. The
                        // GameState constructor gets 7 for ordinary targets and 3 for kind 97.
                        if (Actions.getFieldTwo(target) == 1 && Actions.isResolved(target)) {
                            if (ActionHandler.getTarget(target) == null) {
                                if (target.flags != 97) {
                                    GameState created = new GameState(7);
                                    target.slots[2] = created;
                                } else {
                                    GameState created = new GameState(3);
                                    target.slots[2] = created;
                                    // Kind 97 targets also get the hero as owner, and their slot 8
                                    // and slot 9 entities become the view's panel and records.
                                    // This happens before applyAction and arrange run, so those
                                    // calls find them in place.
                                    VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                    Actions.setOwner((GameState) target.slots[2], hero);
                                    ((GameState) target.slots[2]).panel = (VmState) target.slots[8];
                                    ((GameState) target.slots[2]).records = (VmState) target.slots[9];
                                    ActionHandler.applyAction((GameState) target.slots[2]);
                                    Actions.arrange(((GameState) target.slots[2]).panel);
                                    // A negative index skips this step. An index of 0 or more
                                    // picks an entry in the board's slot 14 array, and the panel
                                    // is blended when that entry's value is positive.
                                    if (Actions.getIndexX(hero) > -1) {
                                        VmState board = (VmState) target.slots[9];
                                        int selection = Actions.getIndexX((VmState) ActionHandler.getPlayerSprite().cards.slots[6]);
                                        if (ActionHandler.getValue33(((VmState[]) board.slots[14])[selection]) > 0) {
                                            Actions.applyBlend(true, (VmState) target.slots[8]);
                                        }
                                    }
                                    // hero.limit is zeroed before the phase switch. The listed
                                    // phases only rearrange the panel, phase 24 first sets the
                                    // panel's maxLimit to 1, and any other phase leaves the panel
                                    // as it is.
                                    hero.limit = 0;
                                    switch (ActionHandler.getSlot4Byte(hero)) {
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
                                            Actions.arrange((VmState) target.slots[8]);
                                            break;
                                        case 24:
                                            ((VmState) target.slots[8]).maxLimit = 1;
                                            Actions.arrange((VmState) target.slots[8]);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The view is read back through getTarget right after slot 2 was
                                // filled. It takes the target as its hand, and setBounds copies
                                // the player's posX, posY, level and cost into it.
                                GameState view = ActionHandler.getTarget(target);
                                view.hand = target;
                                Actions.setBounds(player.posX, player.posY, player.level, player.cost, view);
                                ActionHandler.propagateRef(target);
                            } else {
                                // This branch runs on a later call, once the view exists. Binding
                                // calls propagateToChild with the player sprite and step on the
                                // target, then records stage 2.
                                VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                int locked = 0;
                                // A target with length field 14 (the options) or 8 (the main menu,
                                // which the reset's yes returns to with a new hero) needs the hero:
                                // the lock is taken and the hero opened first, and binding waits
                                // until hero slot 17 is open.
                                if ((ActionHandler.getLengthField(target) == 14 || ActionHandler.getLengthField(target) == 8) && Actions.getLinkedChild(hero) == null) {
                                    locked = 1;
                                    Actions.setVisible(true, (VmState) player.cards.slots[7]);
                                    Actions.initData(hero);
                                }
                                // Targets whose length field is neither 14 nor 8 bind at once.
                                // Those two values retry on each call until hero slot 17 is
                                // resolved. Example: a length 14 target with no linked child yet
                                // shows the lock and initialises the hero, then binds on a later
                                // call.
                                if (ActionHandler.getLengthField(target) != 14 && ActionHandler.getLengthField(target) != 8 || Actions.isResolved((VmState) hero.slots[17])) {
                                    Actions.propagateToChild(ActionHandler.getPlayerSprite(), target);
                                    Actions.step(target);
                                    // The lock stays visible after binding when this call took it.
                                    // It is hidden when the hero was already linked, which is how
                                    // a lock shown on an earlier call gets released.
                                    if (locked != 0) {
                                        Actions.setVisible(true, (VmState) player.cards.slots[7]);
                                    }
                                    Actions.setFieldTwo(2, target);
                                    if (locked == 0) {
                                        Actions.setVisible(false, (VmState) player.cards.slots[7]);
                                    }
                                }
                            }
                        } else if (Actions.getFieldTwo(target) == 2) {
                            player.stage = 0;
                            entity.slots[0] = target;
                            entity.slots[1] = null;
                            Actions.setFieldTwo(3, target);
                            // With a queued replacement in slot 2, linkNodes receives it together
                            // with the new target, and the queue is cleared. The kind-based
                            // placement below is skipped in that case.
                            if ((VmState) entity.slots[2] != null) {
                                ActionHandler.linkNodes((VmState) entity.slots[2], target, entity);
                                entity.slots[2] = null;
                            } else {
                                // Placement depends on the target's kind. Kinds 16, 91, 4, 97 and
                                // 41 move only the view, and kinds 99, 3 and 30 move the view and
                                // slot 9. Any other kind moves the view and, when the slot 9 list
                                // has a positive round count, the child chosen by int field 7,
                                // whose sprite bits are then set.
                                byte kind = target.flags;
                                if (kind != 16 && kind != 91 && kind != 4 && kind != 97 && kind != 41) {
                                    if (kind != 99 && kind != 3 && kind != 30) {
                                        ActionHandler.moveChildAfter((GameState) target.slots[2], ActionHandler.getPlayerSprite());
                                        if (((GameState) target.slots[9]).round > 0) {
                                            GameState list = (GameState) target.slots[9];
                                            ActionHandler.moveChildAfter(ActionHandler.getChildSprite(ActionHandler.getIntAt(7, target), list), ActionHandler.getPlayerSprite());
                                            GameState shownList = (GameState) target.slots[9];
                                            ActionHandler.setSpriteBits(ActionHandler.getIntAt(7, target), true, shownList);
                                        }
                                    } else {
                                        ActionHandler.moveChildAfter((GameState) target.slots[2], ActionHandler.getPlayerSprite());
                                        ActionHandler.moveChildAfter((GameState) target.slots[9], ActionHandler.getPlayerSprite());
                                    }
                                } else {
                                    ActionHandler.moveChildAfter((GameState) target.slots[2], ActionHandler.getPlayerSprite());
                                }
                            }
                        }
                    }
                }
                // This check runs on every kind 38 call, so the slot 4 sprite is removed from the
                // sibling list on each call while hasTransitions is false.
                if (!ActionHandler.hasTransitions(entity)) {
                    ActionHandler.removeChild((GameState) entity.slots[4], ActionHandler.getPlayerSprite().sibling);
                }
                return;
            // Kind 78 drives the HUD for the hero in cards slot 6. Timers here set the hero's slot
            // 6 byte to values that the message display at the end handles as message ids.
            // Markers, an indicator and effects for the current phase are then updated. Int fields
            // used as timers: 13 (phase 4), 19 (phase 12), 11 and 14 (phases 21 and 36), 9, 10 and
            // 17 (marker phases), 18 (banner), and 1, 2 and 20 (messages).
            case 78:
                {
                    VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                    byte phase = ActionHandler.getSlot4Byte(hero);
                    VmState control = Actions.getGroupAt(hero);
                    VmState hud = Actions.getLinkedChild(hero);
                    // Int field 15 only decreases while it is positive, so it can end below zero
                    // by less than one call's ticks.
                    if (Actions.getIntAt(15, entity) > 0) {
                        Actions.setIntAt(15, Actions.getIntAt(15, entity) - ticks, entity);
                    }
                    // Phase 4 counts field 13 down. On a call that finds it at or below zero, the
                    // hero's slot 6 byte becomes 4, the id handled as message 4 below, and action
                    // 2 is dispatched. When message 4 completes it reloads field 13 with 6000, so
                    // the message recurs. Example: 30 left with 50 ticks per call becomes -20 and
                    // fires on the following call.
                    if (phase == 4 && Actions.getByteAtSix(hero) != 4) {
                        if (Actions.getIntAt(13, entity) > 0) {
                            Actions.setIntAt(13, Actions.getIntAt(13, entity) - ticks, entity);
                        } else {
                            ActionHandler.setSlot6Byte((byte) 4, hero);
                            ActionHandler.dispatchAction((byte) 2, entity);
                        }
                    }
                    // Phase 12 follows the same pattern with field 19 and value 16. Firing also
                    // needs the hero target's records int field 9 to be 0 or less; until then the
                    // check repeats on each call with the field already expired. When message 16
                    // completes it reloads field 19 with 5000.
                    if (phase == 12 && Actions.getByteAtSix(hero) != 16) {
                        if (Actions.getIntAt(19, entity) > 0) {
                            Actions.setIntAt(19, Actions.getIntAt(19, entity) - ticks, entity);
                        } else if (Actions.getIntAt(9, ActionHandler.getTarget(hero).records) <= 0) {
                            ActionHandler.setSlot6Byte((byte) 16, hero);
                            ActionHandler.dispatchAction((byte) 5, entity);
                        }
                    }
                    // Phases 21 and 36 run two countdowns side by side, only while control state
                    // is 0. Either one expiring reloads both, to 7000 and 20000, so they restart
                    // together even when the records check then holds back the message. Phase 36
                    // sets value 7 with action 1, and phase 21 sets value 6 with action 0.
                    if ((phase == 21 || phase == 36) && Actions.getByteAtSix(hero) != 6 && control.state == 0) {
                        int expired = 0;
                        if (Actions.getIntAt(11, entity) > 0) {
                            Actions.setIntAt(11, Actions.getIntAt(11, entity) - ticks, entity);
                        } else {
                            expired = 1;
                        }
                        if (Actions.getIntAt(14, entity) > 0) {
                            Actions.setIntAt(14, Actions.getIntAt(14, entity) - ticks, entity);
                        } else {
                            expired = 1;
                        }
                        if (expired != 0) {
                            Actions.setIntAt(11, 7000, entity);
                            Actions.setIntAt(14, 20000, entity);
                            if (Actions.getIntAt(9, ActionHandler.getTarget(hero).records) <= 0) {
                                if (phase == 36) {
                                    ActionHandler.setSlot6Byte((byte) 7, hero);
                                    ActionHandler.dispatchAction((byte) 1, entity);
                                } else {
                                    ActionHandler.setSlot6Byte((byte) 6, hero);
                                    ActionHandler.dispatchAction((byte) 0, entity);
                                }
                            }
                        }
                    }
                    // The two markers are HUD items 215 and 216, and the array entries are all
                    // replaced by those items. A marker is shown only when the hero's slot 21 and
                    // slot 25 entries at its index are both not -1 and the phase is neither 25 nor
                    // 21. Marker 1 is also hidden while entity.step is nonzero, which phase 23
                    // sets below.
                    GameState[] markers = ActionHandler.createSprites(2);
                    for (int index = 0; index < 2; index++) {
                        markers[index] = (GameState) Actions.getItemAt(215 + index, hud);
                        if (((int[]) hero.slots[21])[index] != -1 && ((int[]) hero.slots[25])[index] != -1 && phase != 25 && phase != 21
                                && (index != 1 || entity.step == 0)) {
                            ActionHandler.setSelected2(true, markers[index]);
                        } else {
                            ActionHandler.setSelected2(false, markers[index]);
                        }
                    }
                    // The marker centre is written only by the phase 24 placement below.
                    int markerX = 0;
                    int markerY = 0;
                    GameState banner = (GameState) Actions.getItemAt(220, hud);
                    GameState bannerEffect = (GameState) Actions.getItemAt(221, hud);
                    // Left icons are HUD items 141 to 143 with frames 131 to 133. Right icons are
                    // items 144 and 145 with frames 134 and 135. These arrays are filled on every
                    // call, whatever the phase.
                    GameState[] leftIcons = ActionHandler.createSprites(3);
                    GameState[] leftFrames = ActionHandler.createSprites(3);
                    for (int index = 0; index < 3; index++) {
                        leftIcons[index] = (GameState) Actions.getItemAt(141 + index, hud);
                        leftFrames[index] = (GameState) Actions.getItemAt(131 + index, hud);
                    }
                    GameState[] rightIcons = ActionHandler.createSprites(2);
                    GameState[] rightFrames = ActionHandler.createSprites(2);
                    for (int index = 0; index < 2; index++) {
                        rightIcons[index] = (GameState) Actions.getItemAt(144 + index, hud);
                        rightFrames[index] = (GameState) Actions.getItemAt(134 + index, hud);
                    }
                    GameState area = (GameState) Actions.getItemAt(222, hud);
                    GameState pointer = (GameState) Actions.getItemAt(223, hud);
                    // The pointer box starts at the absolute value of each coordinate of the
                    // area's absolute point, plus 20. Example: a point of (-30, 12) gives bases 50
                    // and 32, and the pointer is then offset by randomBetween(0, 41) horizontally
                    // and randomBetween(0, 40) vertically. A fresh spot is computed on every call,
                    // but only phase 31 uses it.
                    short[] extent = ActionHandler.copyPair(Actions.toAbsolutePoint(ActionHandler.copyPair(ActionHandler.getDimensions(area.parent)), area));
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
                    short pointerX = (short) (baseX + ActionHandler.randomBetween((short) 0, (short) 41));
                    short pointerY = (short) ((short) (absY + 20) + ActionHandler.randomBetween((short) 0, (short) 40));
                    // Field 6 is the indicator mode. A nonzero records short 1 forces mode 2, and
                    // once that condition ends both the mode and its counter in field 7 return to
                    // 0.
                    if (ActionHandler.getShortAt(1, ActionHandler.getTarget(hero).records) != 0) {
                        if (Actions.getIntAt(6, entity) != 2) {
                            Actions.setIntAt(6, 2, entity);
                        }
                    } else if (Actions.getIntAt(6, entity) == 2) {
                        Actions.setIntAt(7, 0, entity);
                        Actions.setIntAt(6, 0, entity);
                    }
                    GameState indicator = (GameState) Actions.getItemAt(9, hud);
                    int indicatorFrame = 0;
                    // Mode 0 picks the frame from counter field 7. Values 0-2, 6-8 and 12-14 show
                    // frame 0, values 3-5 and 9-11 show frame 1, and 15-20 keep frame 0. At 21 the
                    // counter is set to 0 and then incremented to 1 below, so the cycle repeats
                    // every 21 calls.
                    if (Actions.getIntAt(6, entity) == 0) {
                        if (Actions.getIntAt(7, entity) < 3) {
                            indicatorFrame = 0;
                        } else if (Actions.getIntAt(7, entity) < 6) {
                            indicatorFrame = 1;
                        } else if (Actions.getIntAt(7, entity) < 9) {
                            indicatorFrame = 0;
                        } else if (Actions.getIntAt(7, entity) < 12) {
                            indicatorFrame = 1;
                        } else if (Actions.getIntAt(7, entity) < 15) {
                            indicatorFrame = 0;
                        } else if (Actions.getIntAt(7, entity) == 21) {
                            Actions.setIntAt(7, 0, entity);
                        }
                    } else if (Actions.getIntAt(6, entity) == 1) {
                        // Mode 1 uses frame 2 and toggles visibility on the same 3-call steps. The
                        // counter is not wrapped in this mode, so from 12 onwards the indicator
                        // stays shown.
                        indicatorFrame = 2;
                        if (Actions.getIntAt(7, entity) < 3) {
                            ActionHandler.setSelected2(true, indicator);
                        } else if (Actions.getIntAt(7, entity) < 6) {
                            ActionHandler.setSelected2(false, indicator);
                        } else if (Actions.getIntAt(7, entity) < 9) {
                            ActionHandler.setSelected2(true, indicator);
                        } else if (Actions.getIntAt(7, entity) < 12) {
                            ActionHandler.setSelected2(false, indicator);
                        } else if (Actions.getIntAt(7, entity) >= 12) {
                            ActionHandler.setSelected2(true, indicator);
                        }
                    } else {
                        // Any other mode, including 2, sets the counter to 0 before the shared
                        // increment, which leaves it at 1 with frame 0.
                        Actions.setIntAt(7, 0, entity);
                        indicatorFrame = 0;
                    }
                    // The counter moves by one per call, not by ticks, so blink speed follows the
                    // call rate.
                    Actions.setIntAt(7, Actions.getIntAt(7, entity) + 1, entity);
                    Actions.setFrameIndex(indicatorFrame, indicator);
                    // Phase-specific HUD work. Phase 0 does nothing. Phases not listed fall to
                    // default, which refreshes only when int field 0 is 0.
                    switch (phase) {
                        case 0:
                            break;
                        case 1:
                            ActionHandler.dispatchAction((byte) 0, hero);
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
                            // Only phases 25 and 37 use field 0 as a one-shot shade pulse. A
                            // positive value is negated on one call. On the next call the negative
                            // value restores the shade and its back item and clears the field.
                            // Example: 5 becomes -5, then 0. The shade is recoloured when its mode
                            // chain contains 16, or set back to frame 0 when it contains 0.
                            if (Actions.getIntAt(0, entity) != 0 && (phase == 25 || phase == 37)) {
                                if (Actions.getIntAt(0, entity) < 0) {
                                    GameState shade = (GameState) Actions.getItemAt(168, hud);
                                    GameState shadeBack = (GameState) Actions.getItemAt(169, hud);
                                    if (shade instanceof GameState && Actions.isInChain(shade.mode, (byte) 16)) {
                                        ActionHandler.setColorIfChanged(Actions.vec3(120, 120, 120), shade);
                                        ActionHandler.setColorIfChanged(Actions.vec3(120, 120, 120), shadeBack);
                                    } else if (shade instanceof GameState && Actions.isInChain(shade.mode, (byte) 0)) {
                                        Actions.setFrameIndex(0, shade);
                                        Actions.setFrameIndex(0, shadeBack);
                                    }
                                    Actions.setIntAt(0, 0, entity);
                                } else {
                                    Actions.setIntAt(0, Actions.getIntAt(0, entity) * -1, entity);
                                }
                            }
                            // applyFlags gets true as its second argument only while control state
                            // is 0.
                            if (control.state == 0) {
                                ActionHandler.applyFlags(false, true, false, false, entity);
                                break;
                            }
                            ActionHandler.applyFlags(false, false, false, false, entity);
                            break;
                        case 40:
                            // Phase 40 runs this loop only when HUD item 237 is enabled, looking
                            // it up through a fresh read of cards slot 6.
                            if (((GameState) Actions.getItemAt(237, Actions.getLinkedChild((VmState) ActionHandler.getPlayerSprite().cards.slots[6]))).enabled) {
                                for (int index = 0; index < 100; index++) {
                                    // VmState slot 4 must hold at least 100 sprites. Ready ones are
                                    // passed to toggleItem with false, and the rest are selected.
                                    if (((GameState[]) entity.slots[4])[index].enabled) {
                                        ActionHandler.updateJoint(index, false, entity);
                                    } else {
                                        ActionHandler.setSelected2(true, ((GameState[]) entity.slots[4])[index]);
                                    }
                                }
                            }
                            // continues with the handling shared by the cases below
                        case 10:
                        case 30:
                        case 41:
                        case 53:
                        case 54:
                            // Field 18 is the banner timer. While it is 1650 or more and the
                            // banner (item 220) is not enabled, effect item 221 restarts at stage
                            // 0 under the player sprite's sibling list. Every phase here except 10
                            // and 41 also selects the banner. Example: from 2000 at 100 ticks per
                            // call, the restart window covers the values 2000, 1900, 1800 and
                            // 1700, and the field reaches 0 on the 20th call.
                            ActionHandler.applyFlags(false, true, false, false, entity);
                            if (Actions.getIntAt(18, entity) > 0) {
                                if (Actions.getIntAt(18, entity) >= 1650 && !banner.enabled) {
                                    bannerEffect.enabled = false;
                                    bannerEffect.stage = 0;
                                    Actions.broadcast(0, 0, bannerEffect);
                                    ActionHandler.addToList(bannerEffect, ActionHandler.getPlayerSprite().sibling);
                                    Actions.setFrameIndex(0, banner);
                                    if (phase != 10 && phase != 41) {
                                        ActionHandler.setSelected2(true, banner);
                                    }
                                }
                                Actions.setIntAt(18, Actions.getIntAt(18, entity) - ticks, entity);
                            } else {
                                // When the timer has run out, phases 10 and 41 deselect the
                                // banner, the effect is enabled at stage 0, and the banner moves
                                // to frame 16.
                                if (phase == 10 || phase == 41) {
                                    ActionHandler.setSelected2(false, banner);
                                }
                                bannerEffect.stage = 0;
                                bannerEffect.enabled = true;
                                Actions.setFrameIndex(16, banner);
                            }
                            break;
                        // Phase 12 blends only while control state is 0. After the switch, field
                        // 10 is also cleared for this phase.
                        case 12:
                            Actions.refreshSprites(false, entity);
                            ActionHandler.refreshState(true, entity);
                            if (control.state == 0) {
                                Actions.applyBlend(true, entity);
                            }
                            break;
                        case 21:
                            ActionHandler.applyFlags(true, false, false, true, entity);
                            break;
                        case 23:
                            // Phase 23 refreshes sprites with true only while the entity limit is
                            // not 1 and control state is 0.
                            if (entity.limit != 1 && control.state == 0) {
                                Actions.refreshSprites(true, entity);
                            } else {
                                Actions.refreshSprites(false, entity);
                            }
                            ActionHandler.refreshState(false, entity);
                            Actions.refreshCurrent(false);
                            Actions.applyBlend(true, entity);
                            // When the hero's flag zero is set and control state is 0, a 700-tick
                            // marker timer starts in field 10 and marker 0 is centred on the
                            // hero's cell (the records slot at hero int 8). The x centre is posX
                            // plus half of level, and the y centre is posY plus half of cost.
                            // Example: posX 40 and level 30 give 55. Then setStatusFlag(false) is
                            // called and entity.step becomes 1, which keeps marker 1 hidden in the
                            // marker loop above.
                            if (Actions.isFlagZeroSet(hero)) {
                                if (Actions.getGroupAt(hero).state == 0) {
                                    Actions.setIntAt(10, 700, entity);
                                    VmState cameraA = ((GameState) hero.slots[12]).records;
                                    VmState cellA = Actions.getSlotAt(Actions.getIntAt(8, hero), cameraA);
                                    short left = ((GameState) cellA.slots[5]).posX;
                                    short centerX = (short) ((short) (((GameState) cellA.slots[5]).level / 2) + left);
                                    VmState cameraB = ((GameState) hero.slots[12]).records;
                                    VmState cellB = Actions.getSlotAt(Actions.getIntAt(8, hero), cameraB);
                                    short top = ((GameState) cellB.slots[5]).posY;
                                    short centerY = (short) ((short) (((GameState) cellB.slots[5]).cost / 2) + top);
                                    ActionHandler.setSelected2(true, markers[0]);
                                    Actions.setCenter(centerX, centerY, markers[0]);
                                    Actions.setFrameIndex(0, markers[0]);
                                    ActionHandler.setSelected2(false, markers[1]);
                                    Actions.setFrameIndex(0, markers[1]);
                                }
                                ActionHandler.setStatusFlag(false, hero);
                                entity.step = 1;
                            }
                            // This test runs before the decrement, so hiding happens on the call
                            // after the timer reaches 0 or below. Example: 700 at 50 ticks reaches
                            // 0 after 14 calls and acts on the 15th. For each index the right icon
                            // is deselected when the slot 25 value is below the slot 21 value, and
                            // the left icon otherwise. Command 20 goes to the records only with
                            // control state 0 and a slot 3 value other than -1.
                            if (Actions.getIntAt(10, entity) <= 0) {
                                for (int index = 0; index < 2; index++) {
                                    ActionHandler.setSelected2(false, markers[index]);
                                }
                                for (int index = 0; index < 2; index++) {
                                    if (((int[]) hero.slots[25])[index] < ((int[]) hero.slots[21])[index]) {
                                        ActionHandler.setSelected2(false, rightIcons[index]);
                                    } else {
                                        ActionHandler.setSelected2(false, leftIcons[index]);
                                    }
                                }
                                Actions.setIntAt(10, 0, entity);
                                if (Actions.getGroupAt(hero).state == 0 && ActionHandler.getSlot3Value(hero) != -1) {
                                    Actions.dispatchCommand(20, ActionHandler.getTarget(hero).records);
                                }
                            }
                            if (Actions.getIntAt(10, entity) > 0) {
                                Actions.setIntAt(10, Actions.getIntAt(10, entity) - ticks, entity);
                            }
                            // State is refreshed again only while both markers are enabled.
                            if (markers[0].enabled && markers[1].enabled) {
                                ActionHandler.refreshState(false, entity);
                            }
                            break;
                        case 24:
                            // Phase 24 reveals the hero's icons and places the markers. In field
                            // 9, exactly 0 means not started: a countdown that lands on 0 is
                            // pushed to -10, so only a fresh 0 allows the reveal. Example: 100 at
                            // 50 ticks goes to 50, then to 0 and on to -10 within one call; at 30
                            // ticks it goes 70, 40, 10, -20.
                            if (Actions.getIntAt(17, entity) > 0) {
                                Actions.setIntAt(17, Actions.getIntAt(17, entity) - ticks, entity);
                            }
                            if (Actions.getIntAt(9, entity) > 0) {
                                Actions.setIntAt(9, Actions.getIntAt(9, entity) - ticks, entity);
                                if (Actions.getIntAt(9, entity) == 0) {
                                    Actions.setIntAt(9, Actions.getIntAt(9, entity) - 10, entity);
                                }
                            }
                            for (int index = 0; index < 2; index++) {
                                ActionHandler.setSelected2(false, markers[index]);
                            }
                            // The reveal runs once field 17 has expired and field 9 is fresh.
                            // Field 9 gets 1000, effect items 136 to 140 restart under the player
                            // sprite's sibling list, and their frames are deselected. Each icon
                            // whose level is not -1 is shown at frame level minus 1, so level 1
                            // uses frame 0.
                            if (Actions.getIntAt(17, entity) <= 0 && Actions.getIntAt(9, entity) == 0) {
                                Actions.setIntAt(9, 1000, entity);
                                for (int index = 0; index < 3; index++) {
                                    GameState effect = (GameState) Actions.getItemAt(136 + index, hud);
                                    effect.enabled = false;
                                    effect.stage = 0;
                                    Actions.broadcast(0, 0, effect);
                                    ActionHandler.addToList(effect, ActionHandler.getPlayerSprite().sibling);
                                    ActionHandler.setSelected2(false, leftFrames[index]);
                                }
                                for (int index = 0; index < 2; index++) {
                                    GameState effect = (GameState) Actions.getItemAt(139 + index, hud);
                                    effect.enabled = false;
                                    effect.stage = 0;
                                    Actions.broadcast(0, 0, effect);
                                    ActionHandler.addToList(effect, ActionHandler.getPlayerSprite().sibling);
                                    ActionHandler.setSelected2(false, rightFrames[index]);
                                }
                                for (int index = 0; index < 3; index++) {
                                    int level = ((int[]) hero.slots[21])[index];
                                    if (level != -1) {
                                        Actions.setFrameIndex(level - 1, leftIcons[index]);
                                        ActionHandler.setSelected2(true, leftIcons[index]);
                                    }
                                }
                                for (int index = 0; index < 2; index++) {
                                    int level = ((int[]) hero.slots[25])[index];
                                    if (level != -1) {
                                        Actions.setFrameIndex(level - 1, rightIcons[index]);
                                        ActionHandler.setSelected2(true, rightIcons[index]);
                                    }
                                }
                            }
                            // This runs after the 1000 has run out, never in the same call as the
                            // reveal, because the reveal leaves field 9 at 1000. Field 9 returns
                            // to 0 and a 700-tick marker timer starts in field 10. At each index,
                            // a slot 25 (right) value below the slot 21 (left) value places the
                            // marker at (178, 58) or (198, 98) and counts right unless the right
                            // value is -1. Otherwise it goes to (144, 82) or (170, 116) and counts
                            // left unless the left value is -1. Example: right 2 and left 5 at
                            // index 0 give (178, 58) and one right.
                            if (Actions.getIntAt(17, entity) <= 0 && Actions.getIntAt(9, entity) <= 0) {
                                if (Actions.getGroupAt(hero).state == 0) {
                                    ActionHandler.applyStates(true, entity);
                                }
                                Actions.setIntAt(9, 0, entity);
                                Actions.setIntAt(10, 700, entity);
                                int leftCount = 0;
                                int rightCount = 0;
                                for (int index = 0; index < 2; index++) {
                                    int right = ((int[]) hero.slots[25])[index];
                                    int left = ((int[]) hero.slots[21])[index];
                                    if (right < left) {
                                        if (index == 0) {
                                            markerX = 178;
                                            markerY = 58;
                                        } else if (index == 1) {
                                            markerX = 198;
                                            markerY = 98;
                                        }
                                        Actions.setCenter((short) markerX, (short) markerY, markers[index]);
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
                                        Actions.setCenter((short) markerX, (short) markerY, markers[index]);
                                        if (left != -1) {
                                            leftCount++;
                                        }
                                    }
                                    ActionHandler.setSelected2(true, markers[index]);
                                    Actions.setFrameIndex(0, markers[index]);
                                }
                                // With control state 0 the counts pick the hero's slot 6 value,
                                // which the message display handles as ids 9 to 13. One of each
                                // gives 9, two left give 10, two right give 11, one left only
                                // gives 12, and one right only gives 13. No counted side sets
                                // nothing. Each choice first dispatches action 0 to the target's
                                // panel.
                                if (Actions.getGroupAt(hero).state == 0) {
                                    if (leftCount == 1 && rightCount == 1) {
                                        ActionHandler.dispatchAction((byte) 0, ActionHandler.getTarget(hero).panel);
                                        ActionHandler.setSlot6Byte((byte) 9, hero);
                                    } else if (leftCount == 2) {
                                        ActionHandler.dispatchAction((byte) 0, ActionHandler.getTarget(hero).panel);
                                        ActionHandler.setSlot6Byte((byte) 10, hero);
                                    } else if (rightCount == 2) {
                                        ActionHandler.dispatchAction((byte) 0, ActionHandler.getTarget(hero).panel);
                                        ActionHandler.setSlot6Byte((byte) 11, hero);
                                    } else if (leftCount == 1) {
                                        ActionHandler.dispatchAction((byte) 0, ActionHandler.getTarget(hero).panel);
                                        ActionHandler.setSlot6Byte((byte) 12, hero);
                                    } else if (rightCount == 1) {
                                        ActionHandler.dispatchAction((byte) 0, ActionHandler.getTarget(hero).panel);
                                        ActionHandler.setSlot6Byte((byte) 13, hero);
                                    }
                                }
                                // One of flags 6, 7 or 8 on cards slot 11 is cleared at random,
                                // and any result other than 0 or 1 takes flag 8. Action 42 then
                                // goes to the hero.
                                short choice = ActionHandler.randomBetween((short) 0, (short) 2);
                                if (choice == 0) {
                                    Actions.setFlagAt(6, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                } else if (choice == 1) {
                                    Actions.setFlagAt(7, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                } else {
                                    Actions.setFlagAt(8, false, (VmState) ActionHandler.getPlayerSprite().cards.slots[11]);
                                }
                                ActionHandler.dispatchAction((byte) 42, hero);
                            }
                            break;
                        case 31:
                            {
                                // With state nonzero, phase 31 moves the pointer (item 223). Field
                                // 10 is a 700-tick display timer and field 5 counts moves. On each
                                // expiry the count rises by one and the pointer jumps to this
                                // call's random spot. An expiry with the count at 2 instead hides
                                // the pointer and raises the count to 3. The pointer is selected
                                // on every call while the timer is positive.
                                ActionHandler.applyFlags(false, true, false, false, entity);
                                if (entity.state != 0) {
                                    if (Actions.getIntAt(10, entity) > 0) {
                                        Actions.setIntAt(10, Actions.getIntAt(10, entity) - ticks, entity);
                                        ActionHandler.setSelected2(true, pointer);
                                    }
                                    if (Actions.getIntAt(10, entity) <= 0 && Actions.getIntAt(5, entity) == 2) {
                                        ActionHandler.setSelected2(false, pointer);
                                        Actions.setFrameIndex(0, pointer);
                                        Actions.setIntAt(5, Actions.getIntAt(5, entity) + 1, entity);
                                        break;
                                    }
                                    if (Actions.getIntAt(10, entity) <= 0) {
                                        Actions.setIntAt(5, Actions.getIntAt(5, entity) + 1, entity);
                                        Actions.setIntAt(10, 700, entity);
                                        Actions.setFrameIndex(0, pointer);
                                        Actions.setCenter(pointerX, pointerY, pointer);
                                    }
                                    break;
                                }
                                Actions.getItemAt(237, Actions.getLinkedChild((VmState) ActionHandler.getPlayerSprite().cards.slots[6]));
                                // busy is shared by the four groups and never cleared between
                                // them. Once a group sets it, updateSpritePosition is skipped for
                                // that group and every later group in this call.
                                int busy = 0;
                                // four groups of 25 items, each with its own countdown
                                for (int group = 0; group < 4; group++) {
                                    // VmState slot 4 holds 4 groups of 25 sprites. Slots 5 and 9
                                    // hold one entry per group, and slot 9 gives each group's
                                    // placement coordinates.
                                    int index = group * 25;
                                    int end = index + 25;
                                    // Each group counter in slot 5 counts calls. While it is 0 or
                                    // more the group counts as busy, and exactly at 0 its 25 units
                                    // are placed at the group's coordinates. Example: a counter of
                                    // 3 waits three calls, places the units on the fourth, and
                                    // then goes negative.
                                    if (((int[]) entity.slots[5])[group] >= 0) {
                                        busy = 1;
                                        if (((int[]) entity.slots[5])[group] == 0) {
                                            for (; index < end; index++) {
                                                ActionHandler.placeUnit(index, ((short[][]) entity.slots[9])[group][0], ((short[][]) entity.slots[9])[group][1],
                                                        true, entity);
                                            }
                                        }
                                    } else {
                                        for (; index < end; index++) {
                                            // A negative counter means the group animates. A
                                            // sprite counts as busy while its stage is below its
                                            // layer's frame count divided by 8, minus 6. Example:
                                            // 96 frames give 12 - 6 = 6, so stages 0 to 5 are
                                            // busy. Enabled sprites get updateJoint with true, and
                                            // the others are selected.
                                            if (((GameState[]) entity.slots[4])[index].stage < (((GameState[]) entity.slots[4])[index].layer.frames.length >> 3) - 6) {
                                                busy = 1;
                                            }
                                            if (((GameState[]) entity.slots[4])[index].enabled) {
                                                ActionHandler.updateJoint(index, true, entity);
                                            } else {
                                                ActionHandler.setSelected2(true, ((GameState[]) entity.slots[4])[index]);
                                            }
                                        }
                                        if (busy == 0) {
                                            Actions.updateSpritePosition(group, entity);
                                        }
                                    }
                                    ((int[]) entity.slots[5])[group]--;
                                }
                                break;
                            }
                        // These phases refresh state first. With control state 0 and a positive
                        // short slot 8 value n, the glow item 360+n-1 is restarted when item
                        // 356+n-1 of the linked state has reached stage 9. Example: n of 2 checks
                        // item 357 and restarts item 361.
                        case 38:
                        case 39:
                        case 50:
                        case 51:
                        case 52:
                            ActionHandler.refreshState(false, entity);
                            if (control.state == 0 && ActionHandler.getShortSlot8(hero) > 0) {
                                Actions.refreshSprites(true, entity);
                                VmState linked = ActionHandler.getLinkedState(hero);
                                if (((GameState) Actions.getItemAt(356 + ActionHandler.getShortSlot8(hero) - 1, linked)).stage == 9) {
                                    GameState glow = (GameState) Actions.getItemAt(360 + ActionHandler.getShortSlot8(hero) - 1, linked);
                                    glow.stage = 0;
                                    glow.enabled = true;
                                }
                            } else {
                                Actions.refreshSprites(false, entity);
                            }
                            Actions.refreshCurrent(false);
                            Actions.applyBlend(false, entity);
                            break;
                        case 44:
                        case 45:
                            Actions.refreshSprites(false, entity);
                            Actions.applyBlend(true, entity);
                            break;
                        default:
                            if (Actions.getIntAt(0, entity) == 0) {
                                Actions.refreshSprites(false, entity);
                                ActionHandler.refreshState(true, entity);
                            }
                            break;
                    }
                    // In phase 12 with control state 0, a positive field 10 does not survive the
                    // call.
                    if (control.state == 0 && phase == 12 && Actions.getIntAt(10, entity) > 0) {
                        Actions.setIntAt(10, 0, entity);
                    }
                    // The message display reads cards slot 6 again after the dispatches above. It
                    // does nothing while that entry's short 1 is nonzero.
                    VmState current = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                    if (ActionHandler.getShortAt(1, current) != 0) {
                        return;
                    }
                    byte currentPhase = ActionHandler.getSlot4Byte(current);
                    VmState panel = Actions.getLinkedChild(current);
                    GameState message = (GameState) Actions.getItemAt(196, panel);
                    GameState ticker = (GameState) Actions.getItemAt(195, panel);
                    // Ids 1, 3, 6 and 9 to 13 write text into item 196 and blink it. Ids 2, 4, 7,
                    // 14, 15 and 16 scroll a line in item 195 while item 196 is hidden. For every
                    // id, field 2 is the message's lifetime in ticks.
                    byte messageId = Actions.getByteAtSix(current);
                    if (messageId == 1) {
                        Buffer text = null;
                        // For id 1 the text depends on the hero phase. Phase 44 builds a name line
                        // instead, for the slot given by the byte at two. Any other phase leaves
                        // text null, so only the timing below runs.
                        if (currentPhase == 4) {
                            text = (Buffer) Actions.getItemAt(25, panel);
                        } else if (currentPhase == 6) {
                            text = (Buffer) Actions.getItemAt(28, panel);
                        } else if (currentPhase == 12) {
                            text = (Buffer) Actions.getItemAt(39, panel);
                        } else if (currentPhase == 21) {
                            text = (Buffer) Actions.getItemAt(44, panel);
                        } else if (currentPhase == 36) {
                            text = (Buffer) Actions.getItemAt(63, panel);
                        } else if (currentPhase == 44) {
                            byte slot = Actions.getByteAtTwo(current);
                            VmState slotEntity = ((VmState[]) current.slots[20])[slot];
                            Buffer name;
                            // For a slot whose entity state is 0, the name comes from index 5 plus
                            // slot of the sheet created with -2146500583 when the byte at five is
                            // 2, and from item 99 otherwise. Filled slots use item 17 plus their
                            // slot 26 value. resolveTurn is called on the sheet right after the
                            // name is read.
                            if (slotEntity.state == 0) {
                                if (Actions.getByteAtFive(current) == 2) {
                                    VmState names = ActionHandler.createSprite(-2146500583);
                                    name = (Buffer) Actions.getItemAt(5 + slot, (VmState) names.slots[1]);
                                    ActionHandler.resolveTurn(names);
                                } else {
                                    name = (Buffer) Actions.getItemAt(99, panel);
                                }
                            } else {
                                name = (Buffer) Actions.getItemAt(17 + ((int[]) current.slots[26])[slot], panel);
                            }
                            Buffer suffix = (Buffer) Actions.getItemAt(103, panel);
                            Actions.getItemAt(17 + ((int[]) current.slots[26])[slot], panel);
                            Buffer ending = (Buffer) Actions.getItemAt(109, panel);
                            // The line is a new Buffer started from the name. Item 103 is appended
                            // only for a filled slot, and item 109 is always appended. The line is
                            // rebuilt on every call.
                            Buffer combined = new Buffer(name, 0);
                            text = combined;
                            if (slotEntity.state != 0) {
                                ActionHandler.appendInto(suffix, combined);
                            }
                            ActionHandler.appendInto(ending, combined);
                        }
                        if (text != null) {
                            Actions.setFrameData(text, message);
                            ActionHandler.setSelected2(true, message);
                        }
                        // Blink timing, shared by ids 1, 3, 6 and 9 to 13. While the lifetime is
                        // positive, field 20 is a 100-tick gap between toggles and field 1 is the
                        // number of toggles left. Example: lifetime 1000, 4 toggles and 50 ticks
                        // per call give toggles on calls 1, 4, 7 and 10. The message then stays
                        // shown until the lifetime ends after 20 calls.
                        if (Actions.getIntAt(2, entity) > 0) {
                            Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                            if (Actions.getIntAt(20, entity) > 0) {
                                Actions.setIntAt(20, Actions.getIntAt(20, entity) - ticks, entity);
                                return;
                            }
                            if (Actions.getIntAt(1, entity) > 0) {
                                if (message.enabled) {
                                    ActionHandler.setSelected2(false, message);
                                } else {
                                    ActionHandler.setSelected2(true, message);
                                }
                                Actions.setIntAt(20, 100, entity);
                                Actions.setIntAt(1, Actions.getIntAt(1, entity) - 1, entity);
                                return;
                            }
                            ActionHandler.setSelected2(true, message);
                            return;
                        }
                        // When the lifetime is over, the counters and the slot 6 value are
                        // cleared, the ticker is hidden and the message shown. applyAction on the
                        // hero's target follows, except in phase 44.
                        Actions.setIntAt(2, 0, entity);
                        Actions.setIntAt(1, 0, entity);
                        ActionHandler.setSlot6Byte((byte) 0, current);
                        ActionHandler.setSelected2(false, ticker);
                        ActionHandler.setSelected2(true, message);
                        if (currentPhase != 44) {
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                            return;
                        }
                    } else {
                        if (messageId == 2) {
                            ActionHandler.setSelected2(true, message);
                            // Id 2 scrolls the name, the verb and the card name once per
                            // activation. The card is records slot 14 at the hero's int 14. The
                            // name follows id 1's rule for empty and filled slots, with the slot
                            // taken from getIndexZ.
                            if (Actions.getIntAt(2, entity) > 0) {
                                Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                                int slotIndex = Actions.getIndexZ(current);
                                VmState slotEntity = ((VmState[]) current.slots[20])[slotIndex];
                                byte variant = (byte) ActionHandler.getShortAt(3, current);
                                int cardIndex = Actions.getIntAt(14, current);
                                Buffer cardName = ActionHandler.getTextField(((VmState[]) ActionHandler.getTarget(current).records.slots[14])[cardIndex]);
                                int nameIndex = ((int[]) current.slots[26])[slotIndex];
                                Buffer name;
                                if (slotEntity.state == 0) {
                                    if (Actions.getByteAtFive(current) == 2) {
                                        VmState names = ActionHandler.createSprite(-2146500583);
                                        name = (Buffer) Actions.getItemAt(5 + slotIndex, (VmState) names.slots[1]);
                                        ActionHandler.resolveTurn(names);
                                    } else {
                                        name = (Buffer) Actions.getItemAt(99, panel);
                                    }
                                } else {
                                    name = (Buffer) Actions.getItemAt(17 + nameIndex, panel);
                                }
                                Buffer verb;
                                // For variant 0, the verb is item 100 for an empty slot unless the
                                // byte at five is 2, and item 101 otherwise. Any nonzero variant
                                // uses item 102. The variant is short 3 narrowed to a byte, so 256
                                // counts as 0.
                                if (variant == 0) {
                                    if (slotEntity.state == 0 && Actions.getByteAtFive(current) != 2) {
                                        verb = (Buffer) Actions.getItemAt(100, panel);
                                    } else {
                                        verb = (Buffer) Actions.getItemAt(101, panel);
                                    }
                                } else {
                                    verb = (Buffer) Actions.getItemAt(102, panel);
                                }
                                // builds the scrolling line once, then scrolls it left
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = new Buffer(name, 0);
                                    entity.slots[2] = line;
                                    ActionHandler.appendInto(verb, (Buffer) entity.slots[2]);
                                    ActionHandler.appendInto(cardName, (Buffer) entity.slots[2]);
                                    // The scroll setup is shared by the ticker ids. Short 0 holds
                                    // the end position, which is minus the line's width in the
                                    // ticker's font, and short 1 the current x, starting at 320.
                                    // Example: a width of 200 gives an end of -200, and moving 6
                                    // per call from 320 passes it after 87 calls (320 - 522 =
                                    // -202).
                                    ActionHandler.setShortAt(0, (short) -ActionHandler.textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Actions.setFrameData((Buffer) entity.slots[2], ticker);
                                    ActionHandler.setSelected2(true, ticker);
                                    ActionHandler.setShortAt(1, (short) 320, entity);
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                // The line moves 6 per call in either group state. Once it has
                                // passed its end the lifetime is zeroed, so the next call runs the
                                // completion.
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Actions.getGroupAt(current).state != 0) {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Actions.setIntAt(2, 0, entity);
                                }
                                ActionHandler.setSelected2(false, message);
                                return;
                            }
                            // Completion clears the cached line in slot 2, so the next activation
                            // builds a new one.
                            entity.slots[2] = null;
                            Actions.setIntAt(2, 0, entity);
                            ActionHandler.setSlot6Byte((byte) 0, current);
                            ActionHandler.setSelected2(false, ticker);
                            ActionHandler.setSelected2(true, message);
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                            return;
                        }
                        // Id 3 announces the slot given by the byte at two. The charge count comes
                        // from hero slot 27, and the name from item 17 plus the slot 26 value. A
                        // negative count selects an intro: from the name sheet when the byte at
                        // five is 2, or item 121 otherwise.
                        if (messageId == 3) {
                            ActionHandler.setSelected2(true, message);
                            byte slot = Actions.getByteAtTwo(current);
                            int charges = ((int[]) current.slots[27])[slot];
                            int nameIndex = ((int[]) current.slots[26])[slot];
                            Buffer intro = null;
                            Buffer suffix = (Buffer) Actions.getItemAt(103, panel);
                            Buffer name = (Buffer) Actions.getItemAt(17 + nameIndex, panel);
                            if (charges < 0) {
                                if (Actions.getByteAtFive(current) == 2) {
                                    VmState names = ActionHandler.createSprite(-2146500583);
                                    VmState nameData = (VmState) names.slots[1];
                                    intro = (Buffer) Actions.getItemAt(5 + Actions.getByteAtTwo(current), nameData);
                                    ActionHandler.resolveTurn(names);
                                } else {
                                    intro = (Buffer) Actions.getItemAt(121, panel);
                                }
                            }
                            // The line is built once into slot 2. A count of 0 or more with the
                            // byte at five not 2 shows just the name. Otherwise the line is the
                            // intro, then items 103 and 98 when the byte at five is 2, then the
                            // name.
                            if ((Buffer) entity.slots[2] == null) {
                                if (charges >= 0 && Actions.getByteAtFive(current) != 2) {
                                    Buffer line = new Buffer(name, 0);
                                    entity.slots[2] = line;
                                } else {
                                    Buffer line = new Buffer(intro, 0);
                                    entity.slots[2] = line;
                                    if (Actions.getByteAtFive(current) == 2) {
                                        ActionHandler.appendInto(suffix, (Buffer) entity.slots[2]);
                                        ActionHandler.appendInto((Buffer) Actions.getItemAt(98, panel), (Buffer) entity.slots[2]);
                                    }
                                    ActionHandler.appendInto(name, (Buffer) entity.slots[2]);
                                }
                                Actions.setFrameData((Buffer) entity.slots[2], message);
                                ActionHandler.setSelected2(true, message);
                            }
                            if (Actions.getIntAt(2, entity) > 0) {
                                Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                                if (Actions.getIntAt(20, entity) > 0) {
                                    Actions.setIntAt(20, Actions.getIntAt(20, entity) - ticks, entity);
                                    return;
                                }
                                if (Actions.getIntAt(1, entity) > 0) {
                                    if (message.enabled) {
                                        ActionHandler.setSelected2(false, message);
                                    } else {
                                        ActionHandler.setSelected2(true, message);
                                    }
                                    Actions.setIntAt(20, 100, entity);
                                    Actions.setIntAt(1, Actions.getIntAt(1, entity) - 1, entity);
                                    return;
                                }
                                ActionHandler.setSelected2(true, message);
                                return;
                            }
                            entity.slots[2] = null;
                            Actions.setIntAt(2, 0, entity);
                            Actions.setIntAt(1, 0, entity);
                            ActionHandler.setSlot6Byte((byte) 0, current);
                            ActionHandler.setSelected2(false, ticker);
                            ActionHandler.setSelected2(true, message);
                            // Completion with a count of 0 or more swaps the message text to item
                            // 108 and leaves the slot 6 value at 0. A negative count dispatches
                            // action 0 and sets value 1, so the phase-dependent id 1 text shows on
                            // the next call.
                            if (charges >= 0) {
                                Actions.setFrameData((Buffer) Actions.getItemAt(108, panel), message);
                                return;
                            }
                            ActionHandler.dispatchAction((byte) 0, entity);
                            ActionHandler.setSlot6Byte((byte) 1, current);
                            return;
                        }
                        if (messageId == 4) {
                            ActionHandler.setSelected2(true, message);
                            // Id 4 lists the entries in records slot 2 that still lack a part.
                            // Records int 10 is the entry count, each entry's int 2 is its part
                            // count and its slot 3 holds its part ids. A part is missing when hero
                            // slot 31 at that id is -1. Example: parts [3, 7] with slot 31[7]
                            // equal to -1 count the entry.
                            if (Actions.getIntAt(2, entity) > 0) {
                                Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                                VmState details = ActionHandler.getTarget(current).records;
                                int total = Actions.getIntAt(10, details);
                                int missingCount = 0;
                                // The array holds six indices, so this code relies on no more than
                                // six entries lacking a part at once.
                                int[] missing = new int[6];
                                // collects the entries that still lack a part
                                for (int index = 0; index < total; index++) {
                                    VmState recipe = ((VmState[]) details.slots[2])[index];
                                    VmState owner = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                    int complete = 1;
                                    // The inner loop stops at the first missing part, so an entry
                                    // is counted at most once. The count is redone on every call
                                    // while the message runs, although the line is built only on
                                    // the first call.
                                    for (int part = 0; part < ActionHandler.getIntAt(2, recipe); part++) {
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
                                Buffer intro = (Buffer) Actions.getItemAt(104, panel);
                                Buffer plural;
                                if (missingCount > 1) {
                                    plural = (Buffer) Actions.getItemAt(106, panel);
                                } else {
                                    plural = (Buffer) Actions.getItemAt(105, panel);
                                }
                                Buffer separator = (Buffer) Actions.getItemAt(107, panel);
                                // The line is item 104, the count as a number, item 106 for more
                                // than one entry or item 105 otherwise, then the entry names with
                                // item 107 between them and none after the last. Example: two
                                // missing entries give the intro, 2, item 106, name A, separator,
                                // name B.
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = new Buffer(intro, 0);
                                    entity.slots[2] = line;
                                    Buffer built = (Buffer) entity.slots[2];
                                    ActionHandler.appendInto(new Buffer(missingCount, 0), built);
                                    ActionHandler.appendInto(plural, (Buffer) entity.slots[2]);
                                    for (int index = 0; index < missingCount; index++) {
                                        ActionHandler.appendInto(ActionHandler.getTextField(((VmState[]) details.slots[2])[missing[index]]), (Buffer) entity.slots[2]);
                                        if (index != missingCount - 1) {
                                            ActionHandler.appendInto(separator, (Buffer) entity.slots[2]);
                                        }
                                    }
                                    ActionHandler.setShortAt(0, (short) -ActionHandler.textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Actions.setFrameData((Buffer) entity.slots[2], ticker);
                                    ActionHandler.setSelected2(true, ticker);
                                    ActionHandler.setShortAt(1, (short) 320, entity);
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Actions.getGroupAt(current).state != 0) {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Actions.setIntAt(2, 0, entity);
                                }
                                ActionHandler.setSelected2(false, message);
                                return;
                            }
                            // Completion reloads field 13 with 6000, which restarts the phase 4
                            // countdown.
                            Actions.setIntAt(13, 6000, entity);
                            entity.slots[2] = null;
                            Actions.setIntAt(2, 0, entity);
                            ActionHandler.setSlot6Byte((byte) 0, current);
                            ActionHandler.setSelected2(false, ticker);
                            ActionHandler.setSelected2(true, message);
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                            return;
                        }
                        // Id 16 stores item 122 itself in slot 2 instead of building a new Buffer.
                        // Its completion reloads field 19 with 5000 for the phase 12 countdown.
                        if (messageId == 16) {
                            ActionHandler.setSelected2(true, message);
                            if (Actions.getIntAt(2, entity) > 0) {
                                Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = (Buffer) Actions.getItemAt(122, panel);
                                    entity.slots[2] = line;
                                    ActionHandler.setShortAt(0, (short) -ActionHandler.textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Actions.setFrameData((Buffer) entity.slots[2], ticker);
                                    ActionHandler.setSelected2(true, ticker);
                                    ActionHandler.setShortAt(1, (short) 320, entity);
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Actions.getGroupAt(current).state != 0) {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Actions.setIntAt(2, 0, entity);
                                }
                                ActionHandler.setSelected2(false, message);
                                return;
                            }
                            Actions.setIntAt(19, 5000, entity);
                            entity.slots[2] = null;
                            Actions.setIntAt(2, 0, entity);
                            ActionHandler.setSlot6Byte((byte) 0, current);
                            ActionHandler.setSelected2(false, ticker);
                            ActionHandler.setSelected2(true, message);
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                            return;
                        }
                        if (messageId == 6) {
                            Buffer text;
                            // Id 6 shows item 123 in phase 21 and item 124 in any other phase, set
                            // again on each call.
                            if (currentPhase == 21) {
                                text = (Buffer) Actions.getItemAt(123, panel);
                            } else {
                                text = (Buffer) Actions.getItemAt(124, panel);
                            }
                            if (text != null) {
                                Actions.setFrameData(text, message);
                                ActionHandler.setSelected2(true, message);
                            }
                            if (Actions.getIntAt(2, entity) > 0) {
                                Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                                if (Actions.getIntAt(20, entity) > 0) {
                                    Actions.setIntAt(20, Actions.getIntAt(20, entity) - ticks, entity);
                                    return;
                                }
                                if (Actions.getIntAt(1, entity) > 0) {
                                    if (message.enabled) {
                                        ActionHandler.setSelected2(false, message);
                                    } else {
                                        ActionHandler.setSelected2(true, message);
                                    }
                                    Actions.setIntAt(20, 100, entity);
                                    Actions.setIntAt(1, Actions.getIntAt(1, entity) - 1, entity);
                                    return;
                                }
                                ActionHandler.setSelected2(true, message);
                                return;
                            }
                            Actions.setIntAt(2, 0, entity);
                            Actions.setIntAt(1, 0, entity);
                            ActionHandler.setSlot6Byte((byte) 0, current);
                            ActionHandler.setSelected2(false, ticker);
                            ActionHandler.setSelected2(true, message);
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                            return;
                        }
                        // Id 7 scrolls item 124 as stored. Its completion clears fields 1 and 2
                        // but reloads no phase countdown.
                        if (messageId == 7) {
                            ActionHandler.setSelected2(true, message);
                            if (Actions.getIntAt(2, entity) > 0) {
                                Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = (Buffer) Actions.getItemAt(124, panel);
                                    entity.slots[2] = line;
                                    ActionHandler.setShortAt(0, (short) -ActionHandler.textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Actions.setFrameData((Buffer) entity.slots[2], ticker);
                                    ActionHandler.setSelected2(true, ticker);
                                    ActionHandler.setShortAt(1, (short) 320, entity);
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Actions.getGroupAt(current).state != 0) {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Actions.setIntAt(2, 0, entity);
                                }
                                ActionHandler.setSelected2(false, message);
                                return;
                            }
                            entity.slots[2] = null;
                            Actions.setIntAt(2, 0, entity);
                            Actions.setIntAt(1, 0, entity);
                            ActionHandler.setSlot6Byte((byte) 0, current);
                            ActionHandler.setSelected2(false, ticker);
                            ActionHandler.setSelected2(true, message);
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                            return;
                        }
                        // Ids 9 to 13 come from the phase 24 marker counts. Ids 11 and 13 put the
                        // name of the slot given by getFrameIndex on the hero (item 17 plus the
                        // slot 26 value) in front of items 112 and 114. The other ids use items
                        // 110, 111 and 113 unchanged.
                        if (messageId == 9 || messageId == 10 || messageId == 11 || messageId == 12 || messageId == 13) {
                            Buffer text = null;
                            if (messageId == 9) {
                                text = (Buffer) Actions.getItemAt(110, panel);
                            } else if (messageId == 10) {
                                text = (Buffer) Actions.getItemAt(111, panel);
                            } else if (messageId == 11) {
                                int slot = Actions.getFrameIndex(current);
                                Buffer combined = new Buffer((Buffer) Actions.getItemAt(17 + ((int[]) current.slots[26])[slot], panel), 0);
                                text = combined;
                                ActionHandler.appendInto((Buffer) Actions.getItemAt(112, panel), combined);
                            } else if (messageId == 12) {
                                text = (Buffer) Actions.getItemAt(113, panel);
                            } else if (messageId == 13) {
                                int slot = Actions.getFrameIndex(current);
                                Buffer combined = new Buffer((Buffer) Actions.getItemAt(17 + ((int[]) current.slots[26])[slot], panel), 0);
                                text = combined;
                                ActionHandler.appendInto((Buffer) Actions.getItemAt(114, panel), combined);
                            }
                            if (text != null) {
                                Actions.setFrameData(text, message);
                                ActionHandler.setSelected2(true, message);
                            }
                            if (Actions.getIntAt(2, entity) > 0) {
                                Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                                if (Actions.getIntAt(20, entity) > 0) {
                                    Actions.setIntAt(20, Actions.getIntAt(20, entity) - ticks, entity);
                                    return;
                                }
                                if (Actions.getIntAt(1, entity) > 0) {
                                    if (message.enabled) {
                                        ActionHandler.setSelected2(false, message);
                                    } else {
                                        ActionHandler.setSelected2(true, message);
                                    }
                                    Actions.setIntAt(20, 100, entity);
                                    Actions.setIntAt(1, Actions.getIntAt(1, entity) - 1, entity);
                                    return;
                                }
                                ActionHandler.setSelected2(true, message);
                                return;
                            }
                            Actions.setIntAt(2, 0, entity);
                            Actions.setIntAt(1, 0, entity);
                            ActionHandler.setSlot6Byte((byte) 0, current);
                            ActionHandler.setSelected2(false, ticker);
                            ActionHandler.setSelected2(true, message);
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                            return;
                        }
                        if (messageId == 14) {
                            ActionHandler.setSelected2(true, message);
                            if (Actions.getIntAt(2, entity) > 0) {
                                Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                                Buffer intro = (Buffer) Actions.getItemAt(115, panel);
                                VmState details = ActionHandler.getTarget(current).records;
                                // Id 14 scrolls item 115 followed by a records cell name. The cell
                                // index is hero slot 29 at this entity's int 4.
                                int choiceIndex = Actions.getIntAt(4, entity);
                                Buffer cellName = ActionHandler.getTextField(Actions.getSlotAt(((int[]) current.slots[29])[choiceIndex], details));
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = new Buffer(intro, 0);
                                    entity.slots[2] = line;
                                    ActionHandler.appendInto(cellName, (Buffer) entity.slots[2]);
                                    ActionHandler.setShortAt(0, (short) -ActionHandler.textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Actions.setFrameData((Buffer) entity.slots[2], ticker);
                                    ActionHandler.setSelected2(true, ticker);
                                    ActionHandler.setShortAt(1, (short) 320, entity);
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Actions.getGroupAt(current).state != 0) {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Actions.setIntAt(2, 0, entity);
                                }
                                ActionHandler.setSelected2(false, message);
                                return;
                            }
                            // Completion reloads the phase 4 countdown with 6000 and applies the
                            // target's action. Unless the byte at five is 2, it then sets value 15
                            // and dispatches action 4. Otherwise it sets value 0 and applies the
                            // action a second time.
                            Actions.setIntAt(13, 6000, entity);
                            entity.slots[2] = null;
                            Actions.setIntAt(2, 0, entity);
                            ActionHandler.setSelected2(false, ticker);
                            ActionHandler.setSelected2(true, message);
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                            if (Actions.getByteAtFive(current) != 2) {
                                ActionHandler.setSlot6Byte((byte) 15, current);
                                ActionHandler.dispatchAction((byte) 4, entity);
                                return;
                            }
                            ActionHandler.setSlot6Byte((byte) 0, current);
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                            return;
                        }
                        // Id 15 scrolls item 116, then the hero's int 18 as a number, then item
                        // 117. Its completion also reloads field 13 with 6000.
                        if (messageId == 15) {
                            ActionHandler.setSelected2(true, message);
                            if (Actions.getIntAt(2, entity) > 0) {
                                Actions.setIntAt(2, Actions.getIntAt(2, entity) - ticks, entity);
                                Buffer intro = (Buffer) Actions.getItemAt(116, panel);
                                Buffer ending = (Buffer) Actions.getItemAt(117, panel);
                                int amount = Actions.getIntAt(18, current);
                                if ((Buffer) entity.slots[2] == null) {
                                    Buffer line = new Buffer(intro, 0);
                                    entity.slots[2] = line;
                                    Buffer built = (Buffer) entity.slots[2];
                                    ActionHandler.appendInto(new Buffer(amount, 0), built);
                                    ActionHandler.appendInto(ending, (Buffer) entity.slots[2]);
                                    ActionHandler.setShortAt(0, (short) -ActionHandler.textWidth((Buffer) entity.slots[2], ticker.setup), entity);
                                    Actions.setFrameData((Buffer) entity.slots[2], ticker);
                                    ActionHandler.setSelected2(true, ticker);
                                    ActionHandler.setShortAt(1, (short) 320, entity);
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                }
                                if (ActionHandler.getShortAt(1, entity) > ActionHandler.getShortAt(0, entity)) {
                                    if (Actions.getGroupAt(current).state != 0) {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    } else {
                                        ActionHandler.setShortAt(1, (short) (ActionHandler.getShortAt(1, entity) - 6), entity);
                                    }
                                    Actions.setPosition(ActionHandler.getShortAt(1, entity), (short) 0, ticker);
                                } else {
                                    Actions.setIntAt(2, 0, entity);
                                }
                                ActionHandler.setSelected2(false, message);
                                return;
                            }
                            Actions.setIntAt(13, 6000, entity);
                            entity.slots[2] = null;
                            Actions.setIntAt(2, 0, entity);
                            ActionHandler.setSlot6Byte((byte) 0, current);
                            ActionHandler.setSelected2(false, ticker);
                            ActionHandler.setSelected2(true, message);
                            ActionHandler.applyAction(ActionHandler.getTarget(current));
                        }
                    }
                    return;
                }
            // Kind 85 is a two-stage timer keyed on int field 0 being 17. With 17 and state 0,
            // field 1 adds up ticks. At 3000 or more it stores resetSkills(0) of cards slot 8 in
            // field 4, sets state 1 and zeroes fields 3 and 2. Example: 50 ticks per call reach
            // 3000 on the 60th call.
            case 85:
                if (ActionHandler.getIntAt(0, entity) == 17 && entity.state == 0) {
                    Actions.setIntAtZero(1, ActionHandler.getIntAt(1, entity) + ticks, entity);
                    if (ActionHandler.getIntAt(1, entity) >= 3000) {
                        Actions.setIntAtZero(4, ActionHandler.resetSkills(0, (VmState) ActionHandler.getPlayerSprite().cards.slots[8]), entity);
                        entity.state = 1;
                        Actions.setIntAtZero(3, 0, entity);
                        Actions.setIntAtZero(2, 0, entity);
                        return;
                    }
                } else {
                    // A field 0 other than 17 with state 0 only removes the slot 1 sprite. With
                    // nonzero state, field 2 adds up ticks and resetState runs at 3000 or more.
                    // Field 0 of 17 with nonzero state does nothing.
                    if (ActionHandler.getIntAt(0, entity) != 17 && entity.state == 0) {
                        ActionHandler.removeChild((GameState) entity.slots[1], ActionHandler.getPlayerSprite().sibling);
                        return;
                    }
                    if (ActionHandler.getIntAt(0, entity) != 17) {
                        Actions.setIntAtZero(2, ActionHandler.getIntAt(2, entity) + ticks, entity);
                        if (ActionHandler.getIntAt(2, entity) >= 3000) {
                            Actions.resetState(entity);
                        }
                    }
                }
                return;
            // Kind 97 runs the board in slot 9, steps its slot 8 child, and plays the hero's
            // chosen move on the board. While control state is nonzero it turns the hero phase
            // into actions. Last it sets two button labels: the primary on slot 7 and the
            // secondary on slot 6.
            case 97:
                {
                    boolean enabled = true;
                    // Both order values are read once at entry. The secondary starts from its own
                    // value and may be replaced by -10 or 25 below.
                    int primaryOrder = ActionHandler.getOrderValue((VmState) entity.slots[7]);
                    int secondaryOrder = ActionHandler.getOrderValue((VmState) entity.slots[6]);
                    int order = secondaryOrder;
                    Buffer primaryLabel = null;
                    Buffer secondaryLabel = null;
                    if ((VmState) entity.slots[9] != null) {
                        VmState board = (VmState) entity.slots[9];
                        VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                        // Board int 8 counts calls and is raised at the end of this block, only
                        // while hasCounter holds. Multiples of 10, 20 and 50 schedule track
                        // updates, countdown steps and stops. A board int 9 of 0 folds the branch
                        // first.
                        if (ActionHandler.hasCounter(hero)) {
                            VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                            byte phase = ActionHandler.getSlot4Byte(player);
                            if (Actions.getIntAt(9, board) == 0) {
                                Actions.foldBranch(board);
                            }
                            // Phase 44 moves the board while its slot 7 sprite is enabled. It
                            // stops once short 5 equals short 18 minus half the slot 6 level, or
                            // when baseIndex is nonzero and the count is a multiple of 50.
                            // Example: short 18 of 100 and level 40 stop at 80.
                            if (phase == 44) {
                                if (((GameState) board.slots[7]).enabled) {
                                    if (ActionHandler.getShortAt(5, board) != ActionHandler.getShortAt(18, board) - ((GameState) board.slots[6]).level / 2
                                            && (board.baseIndex == 0 || Actions.getIntAt(8, board) % 50 != 0)) {
                                        // With baseIndex 0, each moving call sets shorts 7, 8 and
                                        // 0 to -3, 0 and 1. Tracks update with false on multiples
                                        // of 20 and with true on other multiples of 10: a count of
                                        // 40 gives false and 30 gives true.
                                        if (board.baseIndex == 0) {
                                            ActionHandler.setShortAt(7, (short) -3, board);
                                            ActionHandler.setShortAt(8, (short) 0, board);
                                            ActionHandler.setShortAt(0, (short) 1, board);
                                        }
                                        if (Actions.getIntAt(8, board) % 20 == 0) {
                                            Actions.updateTracks(false, false, board);
                                        } else if (Actions.getIntAt(8, board) % 10 == 0) {
                                            Actions.updateTracks(true, false, board);
                                        }
                                    } else if (Actions.getIntAt(16, player) != 0) {
                                        Actions.setByteFour((byte) 38, player);
                                        Actions.arrange(ActionHandler.getTarget(player).panel);
                                    } else {
                                        ActionHandler.dispatchAction((byte) 27, player);
                                        if (Actions.getGroupAt(player).state == 0) {
                                            Actions.setIntAt(9, -1, board);
                                            GameLogic.advanceTurn(board);
                                        }
                                    }
                                }
                            } else if (phase == 38) {
                                // Phase 38 restarts the glow with the same item rule as kind 78,
                                // but without any control state check.
                                if (ActionHandler.getShortSlot8(player) > 0) {
                                    VmState linked = ActionHandler.getLinkedState(player);
                                    if (((GameState) Actions.getItemAt(356 + ActionHandler.getShortSlot8(player) - 1, linked)).stage == 9) {
                                        GameState glow = (GameState) Actions.getItemAt(360 + ActionHandler.getShortSlot8(player) - 1, linked);
                                        glow.stage = 0;
                                        glow.enabled = true;
                                    }
                                }
                            } else if (phase == 12) {
                                // Phase 12 with an int value of 0 sets byte four to 45. Otherwise
                                // handleEnd runs, but only with control state 0.
                                if (ActionHandler.getIntValue(player) == 0) {
                                    Actions.setByteFour((byte) 45, player);
                                } else if (Actions.getGroupAt(player).state == 0) {
                                    ActionHandler.handleEnd(board);
                                }
                            } else if (phase == 45 && Actions.getIntAt(9, board) == 3) {
                                if (ActionHandler.getIntValue(player) == 0) {
                                    VmState linked = ActionHandler.getLinkedState(player);
                                    if (Actions.getByteAtSix(player) != 3 && Actions.getByteAtSix(player) != 0) {
                                        ActionHandler.dispatchAction((byte) 0, ActionHandler.getTarget(player).panel);
                                        ActionHandler.setSlot6Byte((byte) 3, player);
                                    }
                                    GameState icon = (GameState) Actions.getItemAt(354, linked);
                                    byte slot = Actions.getByteAtTwo(player);
                                    ActionHandler.setTile((Animation) Actions.getItemAt(364 + ((int[]) player.slots[26])[slot], linked), icon);
                                    GameState countdown = (GameState) Actions.getItemAt(6, linked);
                                    ActionHandler.setSelected2(true, countdown);
                                    // && binds before ||. The board stops when int 6 is nonzero
                                    // and short 5 equals short 17 plus half the slot 6 level, or
                                    // when baseIndex is nonzero and the count is a multiple of 50.
                                    // Example: short 17 of 20 and level 40 stop at 40.
                                    if (Actions.getIntAt(6, board) != 0 && ActionHandler.getShortAt(5, board) == ActionHandler.getShortAt(17, board) + ((GameState) board.slots[6]).level / 2
                                            || board.baseIndex != 0 && Actions.getIntAt(8, board) % 50 == 0) {
                                        Actions.setIntAt(9, -1, board);
                                        GameLogic.advanceTurn(board);
                                    } else {
                                        // Int 7 drops by one every 10 calls and is drawn in item
                                        // 355. At 0 the countdown is hidden, and with baseIndex 0
                                        // movement starts with short 7 at 3.
                                        if (Actions.getIntAt(7, board) > 0) {
                                            if (Actions.getIntAt(8, board) % 10 == 0) {
                                                Actions.setIntAt(7, Actions.getIntAt(7, board) - 1, board);
                                                GameState number = (GameState) Actions.getItemAt(355, linked);
                                                Actions.setFrameData(new Buffer(Actions.getIntAt(7, board), 0), number);
                                            }
                                        } else {
                                            ActionHandler.setSelected2(false, countdown);
                                            if (board.baseIndex == 0) {
                                                ActionHandler.setShortAt(7, (short) 3, board);
                                                ActionHandler.setShortAt(8, (short) 0, board);
                                                ActionHandler.setShortAt(0, (short) 1, board);
                                            }
                                        }
                                        if (Actions.getIntAt(8, board) % 20 == 0) {
                                            Actions.updateTracks(false, false, board);
                                        } else if (Actions.getIntAt(8, board) % 10 == 0) {
                                            Actions.updateTracks(true, false, board);
                                        }
                                    }
                                }
                            } else if (phase == 13 && Actions.getGroupAt(player).state == 0 && Actions.getIntAt(9, board) != -1) {
                                ActionHandler.handleEnd(board);
                            }
                            // The counter rises after the phase checks, so they all see the value
                            // from before this call's increment.
                            Actions.setIntAt(8, Actions.getIntAt(8, board) + 1, board);
                        }
                        // updateCamera runs whenever a board exists, including when hasCounter is
                        // false.
                        ActionHandler.updateCamera(ticks, board);
                        byte phase = ActionHandler.getSlot4Byte(hero);
                        VmState hud = Actions.getLinkedChild(hero);
                        // Panel int 0 is a short highlight pulse for items 238 to 240. In phase
                        // 21, values 1 to 3 set item 238 to frame 2 and add 3. A value above 3 is
                        // negated, and a negative value sets all three items to frame 0 and clears
                        // the pulse. Example: 1 becomes 4, then -4, then 0. Phase 23 does the same
                        // with item 240.
                        int pulse = Actions.getIntAt(0, ActionHandler.getTarget(hero).panel);
                        switch (phase) {
                            case 21:
                                if (pulse != 0) {
                                    GameState first = (GameState) Actions.getItemAt(238, hud);
                                    if (pulse < 0) {
                                        GameState second = (GameState) Actions.getItemAt(239, hud);
                                        GameState third = (GameState) Actions.getItemAt(240, hud);
                                        Actions.setFrameIndex(0, first);
                                        Actions.setFrameIndex(0, second);
                                        Actions.setFrameIndex(0, third);
                                        Actions.setIntAt(0, 0, ActionHandler.getTarget(hero).panel);
                                        break;
                                    }
                                    if (pulse > 3) {
                                        Actions.setIntAt(0, -pulse, ActionHandler.getTarget(hero).panel);
                                        break;
                                    }
                                    Actions.setFrameIndex(2, first);
                                    Actions.setIntAt(0, pulse + 3, ActionHandler.getTarget(hero).panel);
                                }
                                break;
                            case 23:
                                if (pulse != 0) {
                                    GameState third = (GameState) Actions.getItemAt(240, hud);
                                    if (pulse < 0) {
                                        GameState second = (GameState) Actions.getItemAt(239, hud);
                                        Actions.setFrameIndex(0, (GameState) Actions.getItemAt(238, hud));
                                        Actions.setFrameIndex(0, second);
                                        Actions.setFrameIndex(0, third);
                                        Actions.setIntAt(0, 0, ActionHandler.getTarget(hero).panel);
                                        break;
                                    }
                                    if (pulse > 3) {
                                        Actions.setIntAt(0, -pulse, ActionHandler.getTarget(hero).panel);
                                        break;
                                    }
                                    Actions.setFrameIndex(2, third);
                                    Actions.setIntAt(0, pulse + 3, ActionHandler.getTarget(hero).panel);
                                }
                                break;
                            case 24:
                                // Phase 24 skips the highlight: a positive pulse is negated
                                // directly, and nothing happens while the hero's flag zero is set.
                                if (pulse != 0 && !Actions.isFlagZeroSet(hero)) {
                                    GameState second = (GameState) Actions.getItemAt(239, hud);
                                    if (pulse < 0) {
                                        GameState first = (GameState) Actions.getItemAt(238, hud);
                                        GameState third = (GameState) Actions.getItemAt(240, hud);
                                        Actions.setFrameIndex(0, first);
                                        Actions.setFrameIndex(0, second);
                                        Actions.setFrameIndex(0, third);
                                        Actions.setIntAt(0, 0, ActionHandler.getTarget(hero).panel);
                                        break;
                                    }
                                    Actions.setIntAt(0, -pulse, ActionHandler.getTarget(hero).panel);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if ((VmState) entity.slots[8] != null) {
                        // The slot 8 child goes through this same method before the checks below,
                        // which read its int fields 10 and 15 and its step after this call's
                        // update.
                        stepFrame(frame, ticks, (VmState) entity.slots[8]);
                    }
                    VmState hero = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                    byte phase = ActionHandler.getSlot4Byte(hero);
                    VmState board = (VmState) entity.slots[9];
                    // The move plays only when a board exists and the hero's slot 20 entry at
                    // short 2, narrowed to a byte, has nonzero state. Short 4, also narrowed,
                    // picks the kind: 4 and 6 play once with modes 0 and 1 and mark the track, 12
                    // plays a counted move, 21 walks from start to goal, and 23 and 36 use modes 3
                    // and 4.
                    if (board != null && ((VmState[]) hero.slots[20])[(byte) ActionHandler.getShortAt(2, hero)].state != 0) {
                        if ((byte) ActionHandler.getShortAt(4, hero) == 4) {
                            VmState tools = (VmState) hero.slots[11];
                            if (ActionHandler.playPhase(board, 0, (byte) ActionHandler.getShortAt(2, hero), 1, tools) > 0) {
                                Actions.setTrack(ActionHandler.getFlagBits((VmState) hero.slots[11]), board);
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 6) {
                            VmState tools = (VmState) hero.slots[11];
                            if (ActionHandler.playPhase(board, 1, (byte) ActionHandler.getShortAt(2, hero), 1, tools) > 0) {
                                Actions.setTrack(ActionHandler.getFlagBits((VmState) hero.slots[11]), board);
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 12) {
                            // A count of 0 or less in hero slot 28 for the slot ends the move with
                            // action 42 instead of playing it.
                            if (((int[]) hero.slots[28])[(byte) ActionHandler.getShortAt(2, hero)] <= 0) {
                                ActionHandler.dispatchAction((byte) 42, hero);
                            } else {
                                VmState tools = (VmState) hero.slots[11];
                                if (ActionHandler.playPhase(board, 1, (byte) ActionHandler.getShortAt(2, hero), ((int[]) hero.slots[28])[(byte) ActionHandler.getShortAt(2, hero)], tools) > 0) {
                                    // drains the queued counts one entry at a time
                                    while (true) {
                                        VmState queue = (VmState) hero.slots[11];
                                        int found;
                                        // Queue int 1 is the total still owed. Each pass takes the
                                        // first index from 0 to 41 with a positive count in slot
                                        // 4, which therefore needs 42 entries. It stores the index
                                        // and count in ints 3 and 4, zeroes that entry and
                                        // subtracts the count from the total. Example: counts [0,
                                        // 2, 0, 3] with a total of 5 give passes of 2 and 3, then
                                        // stop at 0.
                                        if (ActionHandler.getIntAt(1, queue) != 0) {
                                            // Int 4 is zeroed first, so a pass that finds no
                                            // positive entry reads 0 and ends the loop.
                                            Actions.setIntAtZero(4, 0, queue);
                                            int index = 0;
                                            while (index < 42) {
                                                if (((int[]) queue.slots[4])[index] <= 0) {
                                                    index++;
                                                    continue;
                                                }
                                                Actions.setIntAtZero(3, index, queue);
                                                Actions.setIntAtZero(4, ((int[]) queue.slots[4])[index], queue);
                                                ((int[]) queue.slots[4])[index] = 0;
                                                Actions.setIntAtZero(1, ActionHandler.getIntAt(1, queue) - ActionHandler.getIntAt(4, queue), queue);
                                                break;
                                            }
                                            if (ActionHandler.getIntAt(4, queue) > 0) {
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
                                        // Each entry found applies the flag-bit move to the board
                                        // getFieldFour times. A value of 0 or less applies none.
                                        int bits = ActionHandler.getFlagBits((VmState) hero.slots[11]);
                                        int count = Actions.getFieldFour((VmState) hero.slots[11]);
                                        while (count-- > 0) {
                                            Actions.applyMove(bits, board);
                                        }
                                    }
                                }
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 21) {
                            // Kind 21 walks the board in steps kept in hero int 5: 0 play, 1 steer
                            // to the start, 2 mark the start, 3 wait, 4 steer to the goal, 5 wait
                            // and mark the goal, 6 decide. A start of -1 resets the step to 0 on
                            // each call.
                            int start = Actions.getFieldTwo((VmState) hero.slots[11]);
                            if (start == -1) {
                                Actions.setIntAt(5, 0, hero);
                            }
                            int goal = ActionHandler.getFlagBits((VmState) hero.slots[11]);
                            // Board shorts 3 and 4 are captured before steering, so arrival is
                            // judged from the position at the start of the call.
                            short cellX = ActionHandler.getShortAt(3, board);
                            short cellY = ActionHandler.getShortAt(4, board);
                            // When the hero's short 1 is nonzero at step 0, a successful play
                            // applies both moves directly and skips the walk.
                            if (ActionHandler.getShortAt(1, hero) != 0 && Actions.getIntAt(5, hero) == 0) {
                                VmState tools = (VmState) hero.slots[11];
                                if (ActionHandler.playPhase(board, 2, (byte) ActionHandler.getShortAt(2, hero), 0, tools) > 0) {
                                    int nextStart = Actions.getFieldTwo((VmState) hero.slots[11]);
                                    int nextGoal = ActionHandler.getFlagBits((VmState) hero.slots[11]);
                                    Actions.applyMove(nextStart, board);
                                    Actions.applyMove(nextGoal, board);
                                } else {
                                    // A failed play, returning 0 or less, resets the step,
                                    // dispatches action 52, zeroes the board's maxLimit and
                                    // unpauses the player entry.
                                    Actions.setIntAt(5, 0, hero);
                                    ActionHandler.dispatchAction((byte) 52, hero);
                                    VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                    board.maxLimit = 0;
                                    ActionHandler.setPaused(false, player);
                                }
                            } else if (Actions.getIntAt(5, hero) == 0 && Actions.getIntAt(9, board) == 0) {
                                // A walk starts only when board int 9 is 0. The board steers to
                                // the start node, the hero's slot 12 view is applied, and the
                                // board gets limit 1 and is enabled.
                                VmState tools = (VmState) hero.slots[11];
                                if (ActionHandler.playPhase(board, 2, (byte) ActionHandler.getShortAt(2, hero), 0, tools) > 0) {
                                    Actions.steerToNode(Actions.getFieldTwo((VmState) hero.slots[11]), board);
                                    ActionHandler.applyAction((GameState) hero.slots[12]);
                                    board.limit = 1;
                                    Actions.setEnabled(true, board);
                                    Actions.setIntAt(5, Actions.getIntAt(5, hero) + 1, hero);
                                } else {
                                    Actions.setIntAt(5, 0, hero);
                                    ActionHandler.dispatchAction((byte) 52, hero);
                                    VmState player = (VmState) ActionHandler.getPlayerSprite().cards.slots[6];
                                    board.maxLimit = 0;
                                    ActionHandler.setPaused(false, player);
                                }
                            } else if (Actions.getIntAt(5, hero) == 1) {
                                if (Actions.getIndexX(hero) != start) {
                                    Actions.steerToNode(start, board);
                                }
                                ActionHandler.applyAction((GameState) hero.slots[12]);
                                board.limit = 1;
                                Actions.setEnabled(true, board);
                                // Arrival means the board cell matches the start slot's limit and
                                // baseIndex. The board is then stopped and the step advances.
                                if (cellX == Actions.getSlotAt(start, board).limit && cellY == Actions.getSlotAt(start, board).baseIndex) {
                                    board.limit = 0;
                                    Actions.setEnabled(false, board);
                                    Actions.setIntAt(5, Actions.getIntAt(5, hero) + 1, hero);
                                }
                            } else if (Actions.getIntAt(5, hero) == 2) {
                                Actions.setTrack(start, board);
                                Actions.setIntAt(5, Actions.getIntAt(5, hero) + 1, hero);
                            } else if (Actions.getIntAt(5, hero) == 3) {
                                // The wait counts calls in int 0 while it is at most int 1 and
                                // short 1 is 0. Example: an int 1 of 3 waits four calls (0 to 3)
                                // and moves on when int 0 would pass 3. A nonzero short 1 ends the
                                // wait at once.
                                if (Actions.getIntAt(0, hero) <= Actions.getIntAt(1, hero) && ActionHandler.getShortAt(1, hero) == 0) {
                                    Actions.setIntAt(0, Actions.getIntAt(0, hero) + 1, hero);
                                } else {
                                    Actions.setIntAt(0, 0, hero);
                                    Actions.steerToNode(goal, board);
                                    ActionHandler.applyAction((GameState) hero.slots[12]);
                                    board.limit = 1;
                                    Actions.setEnabled(true, board);
                                    Actions.setIntAt(5, Actions.getIntAt(5, hero) + 1, hero);
                                }
                            } else if (Actions.getIntAt(5, hero) == 4) {
                                Actions.steerToNode(goal, board);
                                ActionHandler.applyAction((GameState) hero.slots[12]);
                                board.limit = 1;
                                Actions.setEnabled(true, board);
                                if (cellX == Actions.getSlotAt(goal, board).limit && cellY == Actions.getSlotAt(goal, board).baseIndex) {
                                    board.limit = 0;
                                    Actions.setEnabled(false, board);
                                    Actions.setIntAt(5, Actions.getIntAt(5, hero) + 1, hero);
                                }
                            } else if (Actions.getIntAt(5, hero) == 5) {
                                if (Actions.getIntAt(0, hero) <= Actions.getIntAt(1, hero) && ActionHandler.getShortAt(1, hero) == 0) {
                                    Actions.setIntAt(0, Actions.getIntAt(0, hero) + 1, hero);
                                } else {
                                    Actions.setIntAt(0, 0, hero);
                                    Actions.setTrack(goal, board);
                                    Actions.setIntAt(5, Actions.getIntAt(5, hero) + 1, hero);
                                }
                            } else if (Actions.getIntAt(5, hero) == 6) {
                                // The decision: an int 2 of -1 restarts the walk, at step 0
                                // without a start or step 1 with one. An int 8 of -1 goes back to
                                // the wait before the goal. Otherwise the board is stopped, the
                                // goal track is set, and the step stays at 6.
                                if (Actions.getIntAt(2, hero) == -1) {
                                    if (start == -1) {
                                        Actions.setIntAt(5, 0, hero);
                                    } else {
                                        Actions.setIntAt(5, 1, hero);
                                    }
                                } else if (Actions.getIntAt(8, hero) == -1) {
                                    Actions.setIntAt(5, 3, hero);
                                } else {
                                    Actions.setEnabled(false, board);
                                    Actions.setTrack(goal, board);
                                }
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 23) {
                            // Kind 23 plays only when the hero's slot 3 value is 0. The count is
                            // slot 33 at the start node minus 1, and getFieldFour is copied into
                            // the slot entity's int 1. Example: a slot 33 value of 4 plays with 3.
                            if (ActionHandler.getSlot3Value(hero) == 0) {
                                VmState tools = (VmState) hero.slots[11];
                                byte slot = (byte) ActionHandler.getShortAt(2, hero);
                                int start = Actions.getFieldTwo((VmState) hero.slots[11]);
                                ActionHandler.playPhase(board, 3, slot, ((int[]) hero.slots[33])[start] - 1, tools);
                                VmState slotEntity = ((VmState[]) hero.slots[20])[(byte) ActionHandler.getShortAt(2, hero)];
                                Actions.setIntAtZero(1, Actions.getFieldFour((VmState) hero.slots[11]), slotEntity);
                            }
                        } else if ((byte) ActionHandler.getShortAt(4, hero) == 36) {
                            VmState tools = (VmState) hero.slots[11];
                            // On success, kind 36 copies getFieldFour to the slot entity and
                            // applies the start and goal moves. Failure dispatches action 42.
                            if (ActionHandler.playPhase(board, 4, (byte) ActionHandler.getShortAt(2, hero), 0, tools) > 0) {
                                int start = Actions.getFieldTwo((VmState) hero.slots[11]);
                                int goal = ActionHandler.getFlagBits((VmState) hero.slots[11]);
                                VmState slotEntity = ((VmState[]) hero.slots[20])[(byte) ActionHandler.getShortAt(2, hero)];
                                Actions.setIntAtZero(1, Actions.getFieldFour((VmState) hero.slots[11]), slotEntity);
                                Actions.applyMove(start, board);
                                Actions.applyMove(goal, board);
                            } else {
                                ActionHandler.dispatchAction((byte) 42, hero);
                            }
                        }
                    }
                    VmState control = Actions.getGroupAt(hero);
                    // While control state is nonzero, the phase becomes an action for the hero: 5
                    // to 3, 7 to 4, 9 to 6, 11 to 8, 15 through 20 to 11 through 16 in order, 33
                    // to 35 to 24, 38 to 27 and 39 to 28. Phase 13 sends command 5 to slot 8
                    // instead.
                    if (control.state != 0) {
                        switch (phase) {
                            case 5:
                                ActionHandler.dispatchAction((byte) 3, hero);
                                break;
                            case 7:
                                ActionHandler.dispatchAction((byte) 4, hero);
                                break;
                            case 9:
                                ActionHandler.dispatchAction((byte) 6, hero);
                                break;
                            case 11:
                                ActionHandler.dispatchAction((byte) 8, hero);
                                break;
                            case 13:
                                {
                                    Actions.dispatchCommand(5, (VmState) entity.slots[8]);
                                    break;
                                }
                            case 15:
                                ActionHandler.dispatchAction((byte) 11, hero);
                                break;
                            case 16:
                                ActionHandler.dispatchAction((byte) 12, hero);
                                break;
                            case 17:
                                ActionHandler.dispatchAction((byte) 13, hero);
                                break;
                            case 18:
                                ActionHandler.dispatchAction((byte) 14, hero);
                                break;
                            case 19:
                                ActionHandler.dispatchAction((byte) 15, hero);
                                break;
                            case 20:
                                ActionHandler.dispatchAction((byte) 16, hero);
                                break;
                            case 23:
                                // Phase 23 sets board state 1, then sends command 4 for a slot 3
                                // value of -1 or command 20 for 0 or 1. Other values send nothing.
                                if (ActionHandler.getSlot3Value(hero) == -1) {
                                    ((VmState) entity.slots[9]).state = 1;
                                    Actions.dispatchCommand(4, (VmState) entity.slots[9]);
                                    break;
                                }
                                if (ActionHandler.getSlot3Value(hero) == 0) {
                                    ((VmState) entity.slots[9]).state = 1;
                                    Actions.dispatchCommand(20, (VmState) entity.slots[9]);
                                    break;
                                }
                                if (ActionHandler.getSlot3Value(hero) == 1) {
                                    ((VmState) entity.slots[9]).state = 1;
                                    Actions.dispatchCommand(20, (VmState) entity.slots[9]);
                                }
                                break;
                            case 33:
                            case 34:
                            case 35:
                                ActionHandler.dispatchAction((byte) 24, hero);
                                break;
                            case 38:
                                ActionHandler.dispatchAction((byte) 27, hero);
                                break;
                            case 39:
                                ActionHandler.dispatchAction((byte) 28, hero);
                                break;
                            default:
                                break;
                        }
                    } else if ((VmState) entity.slots[9] != null) {
                        int busy;
                        // With control state 0 and a board, a nonzero slot 8 step is used up here,
                        // but only once slot 8 int 10 is no longer positive. With hasCounter,
                        // board int 9 becomes -1 and the turn advances. Otherwise command 20 goes
                        // to the board, except in phase 12.
                        if (Actions.getIntAt(10, (VmState) entity.slots[8]) > 0) {
                            busy = 1;
                        } else {
                            busy = 0;
                        }
                        if (busy == 0 && ((VmState) entity.slots[8]).step != 0) {
                            if (ActionHandler.hasCounter(hero)) {
                                ((VmState) entity.slots[8]).step = 0;
                                Actions.setIntAt(9, -1, (VmState) entity.slots[9]);
                                GameLogic.advanceTurn((VmState) entity.slots[9]);
                            } else {
                                ((VmState) entity.slots[8]).step = 0;
                                if (phase != 12) {
                                    Actions.dispatchCommand(20, (VmState) entity.slots[9]);
                                }
                            }
                        }
                    }
                    // In phase 44 without hasCounter, the board branch is folded on every call.
                    if (phase == 44 && !ActionHandler.hasCounter(hero)) {
                        Actions.foldBranch((VmState) entity.slots[9]);
                    }
                    // Label texts come from the slot 1 sheet of entity slot 10. A label left null
                    // skips showText, so that button keeps its earlier text.
                    VmState labels = (VmState) ((VmState) entity.slots[10]).slots[1];
                    Buffer backText = (Buffer) Actions.getItemAt(123, labels);
                    Buffer okText = (Buffer) Actions.getItemAt(2, labels);
                    Buffer skipText = (Buffer) Actions.getItemAt(124, labels);
                    Buffer moveText = (Buffer) Actions.getItemAt(125, labels);
                    Buffer useText = (Buffer) Actions.getItemAt(126, labels);
                    Buffer endText = (Buffer) Actions.getItemAt(127, labels);
                    Buffer lockedText = (Buffer) Actions.getItemAt(128, labels);
                    Buffer nextText = (Buffer) Actions.getItemAt(129, labels);
                    // Phases 30, 31, 40 and 41 preset the ok and back labels. The busy-control
                    // path below keeps the back label for the secondary button.
                    if (phase == 30 || phase == 40 || phase == 41 || phase == 31) {
                        primaryLabel = okText;
                        secondaryLabel = backText;
                    }
                    // While control state is nonzero, the primary shows the ok text in phases 10,
                    // 30, 40 and 41 and the next text otherwise. Both buttons stay enabled with
                    // their original order values, and the idle rules below are skipped.
                    if (control.state != 0) {
                        Buffer shown;
                        if (phase != 10 && phase != 30 && phase != 40 && phase != 41) {
                            shown = nextText;
                        } else {
                            shown = okText;
                        }
                        if (shown != null) {
                            ActionHandler.showText(shown, (VmState) entity.slots[7]);
                        }
                        if (secondaryLabel != null) {
                            ActionHandler.showText(secondaryLabel, (VmState) entity.slots[6]);
                        }
                        ActionHandler.setFlagValue(primaryOrder, (VmState) entity.slots[7]);
                        ActionHandler.setFlagValue(secondaryOrder, (VmState) entity.slots[6]);
                        ActionHandler.updateTarget(true, (VmState) entity.slots[7]);
                        ActionHandler.updateTarget(true, (VmState) entity.slots[6]);
                        return;
                    }
                    // When control state is 0, an expired slot 8 int 15 sets the secondary order
                    // to -10. A positive slot 8 int 10 disables the primary, except in phase 31.
                    if (Actions.getIntAt(15, (VmState) entity.slots[8]) <= 0) {
                        order = -10;
                    }
                    if (Actions.getIntAt(10, (VmState) entity.slots[8]) > 0 && phase != 31) {
                        enabled = false;
                    }
                    // Phase 43, or 36 with no board slot 12, gives skip and back. Phase 21 with no
                    // board slot 12, or 23 with a slot 3 value other than -1, gives move and back,
                    // and 23 with -1 gives end and back. Any phase but 24, when slot 8 int 10 has
                    // expired or the phase is 31, gives ok and back, except phase 13. Every
                    // remaining case disables the primary.
                    if (phase != 43 && (phase != 36 || (VmState) ((VmState) entity.slots[9]).slots[12] != null)) {
                        if (phase == 21 && (VmState) ((VmState) entity.slots[9]).slots[12] == null || phase == 23 && ActionHandler.getSlot3Value(hero) != -1) {
                            secondaryLabel = backText;
                            primaryLabel = moveText;
                        } else if (phase == 23 && ActionHandler.getSlot3Value(hero) == -1) {
                            primaryLabel = endText;
                            secondaryLabel = backText;
                        } else if (phase != 24 && (Actions.getIntAt(10, (VmState) entity.slots[8]) <= 0 || phase == 31)) {
                            // Phase 13 sets the secondary order to 25 and shows the locked text
                            // when the hero's slot 9 flag at short 2 is false. The primary shows
                            // the use text only when checkSets passes and is disabled otherwise.
                            // Example: a false flag with checkSets passing gives use and locked.
                            if (phase == 13) {
                                if (((boolean[]) hero.slots[9])[(byte) ActionHandler.getShortAt(2, hero)]) {
                                    order = 25;
                                } else {
                                    secondaryLabel = lockedText;
                                    order = 25;
                                }
                                if (ActionHandler.checkSets(false, hero)) {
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
                    if (primaryLabel != null) {
                        ActionHandler.showText(primaryLabel, (VmState) entity.slots[7]);
                    }
                    if (secondaryLabel != null) {
                        ActionHandler.showText(secondaryLabel, (VmState) entity.slots[6]);
                    }
                    // The primary order goes through unchanged, only the secondary takes the
                    // adjusted order, and the secondary button stays enabled.
                    ActionHandler.setFlagValue(primaryOrder, (VmState) entity.slots[7]);
                    ActionHandler.setFlagValue(order, (VmState) entity.slots[6]);
                    ActionHandler.updateTarget(enabled, (VmState) entity.slots[7]);
                    ActionHandler.updateTarget(true, (VmState) entity.slots[6]);
                    return;
                }
            // Any other kind runs a list cursor over the children of the slot 9 list. With int 4
            // at 0 and nonzero state it visits the children in order, using int 5 as the next
            // index. With int 4 nonzero it flashes the chosen child and then commits it.
            default:
                // walks the cursor through the list items one by one
                if (ActionHandler.getIntAt(4, entity) == 0 && entity.state != 0) {
                    VmState arrows = ActionHandler.createSprite(98307);
                    VmState arrowData = (VmState) arrows.slots[1];
                    GameState cursor = (GameState) Actions.getItemAt(0, arrowData);
                    GameState cursorState = (GameState) Actions.getItemAt(1, arrowData);
                    int itemCount = ((GameState) entity.slots[9]).round;
                    if (ActionHandler.getIntAt(5, entity) < itemCount) {
                        GameState first = Actions.getAncestor(0, (GameState) entity.slots[9]);
                        GameState list = (GameState) entity.slots[9];
                        int index = ActionHandler.getIntAt(5, entity);
                        GameState item = list.children[index];
                        // A nonzero anchor on the list's first ancestor is undone by moving it by
                        // the negative amount, so the list is back at its base offset before the
                        // cursor acts. Example: an anchor of 12 moves by -12.
                        short offset = first.anchor;
                        int waiting = cursorState.stage;
                        if (offset != 0) {
                            ActionHandler.moveBy((short) -offset, (short) 0, first);
                        }
                        // cursorState.stage is the wait flag. At 0 the cursor is aimed at the item
                        // and stage becomes 1. On later calls the index advances only once the
                        // item's posX reaches 0, so each item takes at least two calls. Example:
                        // three items take at least six calls, and slot 8 is shown on the seventh.
                        if (waiting == 0) {
                            int score = cursor.stage;
                            cursor.above = item;
                            cursor.stage = score;
                            cursor.phase = 0;
                            cursor.state = 0;
                            ActionHandler.setFlagValue(cursor);
                            cursorState.enabled = false;
                            cursorState.stage = 1;
                        } else {
                            if (item.posX == 0) {
                                cursorState.enabled = true;
                                cursorState.stage = 0;
                                Actions.setIntAtZero(5, ActionHandler.getIntAt(5, entity) + 1, entity);
                            }
                            if (!item.enabled) {
                                ActionHandler.setSelected2(true, item);
                            }
                        }
                    } else {
                        // When every item has been visited, the slot 8 entity is made visible and
                        // the cursor state is reset. This repeats on each call while int 4 stays 0
                        // and state is nonzero.
                        Actions.setVisible(true, (VmState) entity.slots[8]);
                        cursorState.enabled = true;
                        cursorState.stage = 0;
                    }
                    // resolveTurn is called on the arrow sheet before every return from this
                    // block.
                    ActionHandler.resolveTurn(arrows);
                    return;
                }
                // A negative list stage first clears the sprite bits at int 7. The chosen child is
                // the one at the list's stage.
                if (ActionHandler.getIntAt(4, entity) != 0) {
                    if (((GameState) entity.slots[9]).stage < 0) {
                        GameState list = (GameState) entity.slots[9];
                        ActionHandler.setSpriteBits(ActionHandler.getIntAt(7, entity), false, list);
                    }
                    GameState selectedItem = ActionHandler.getChildSprite(((GameState) entity.slots[9]).stage, (GameState) entity.slots[9]);
                    VmState pictures = ActionHandler.createSprite(786456);
                    VmState pictureData = (VmState) pictures.slots[1];
                    VmState arrows = ActionHandler.createSprite(32769);
                    VmState arrowData = (VmState) arrows.slots[1];
                    ImageTile onPicture = (ImageTile) Actions.getItemAt(0, pictureData);
                    ImageTile offPicture = (ImageTile) Actions.getItemAt(1, pictureData);
                    GameState arrow = (GameState) Actions.getItemAt(0, arrowData);
                    GameState icon = Actions.getAncestor(0, selectedItem);
                    // flashes the chosen item a few times before committing it
                    if (ActionHandler.getIntAt(6, entity) < 4) {
                        if (ActionHandler.getIntAt(6, entity) % 2 == 0) {
                            ActionHandler.setTile(onPicture, icon);
                            Actions.setFrameIndex(1, arrow);
                        } else {
                            ActionHandler.setTile(offPicture, icon);
                            Actions.setFrameIndex(0, arrow);
                        }
                        Actions.setIntAtZero(6, ActionHandler.getIntAt(6, entity) + 1, entity);
                    } else {
                        ActionHandler.setTile(offPicture, icon);
                        Actions.setFrameIndex(0, arrow);
                        Actions.isKeyPressed(ActionHandler.getIntAt(4, entity));
                        Actions.setIntAtZero(4, 0, entity);
                        Actions.setIntAtZero(6, 0, entity);
                    }
                    // Both sheets go to resolveTurn at the end of every flash call.
                    ActionHandler.resolveTurn(pictures);
                    ActionHandler.resolveTurn(arrows);
                }
                return;
        }
    }
}
