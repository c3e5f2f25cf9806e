/*
 * Advances, routes input to and paints a tree of widgets that share a root node from getRootNode.
 * updateSpriteTree runs a resumable multi-step startup workflow for type-10 widgets and passes
 * scaled time down through type-0 containers, compacting their child lists. stepMotion oscillates
 * a velocity over six parts, drains pending position offsets in bounded steps and clamps the
 * result. handleSpriteEvent updates widget visuals, matches digit-key shortcuts and falls back to
 * the model's key handlers. paintSprite draws each widget type against the canvas translation and
 * clip, setting the canvas unclipped flag only while a draw lies fully inside the clip.
 */
import java.util.Vector;

public final class BrowserCore {

    /**
     * Type 10 resumes its workflow from the step saved in int slot 0 of the workflow node, type 0
     * recurses into its children, types 4, 5 and 13 advance their animation, and every other type
     * is ignored.
     */
    public static void updateSpriteTree(int frameDelta, int scrollRemaining, Widget sprite) {
        switch (sprite.type) {
            case 10: {
                DataNode workflow = (DataNode) sprite.data.slots[0];
                if (workflow != null) {
                    Widget root = getRootNode();
                    DataNode coord = (DataNode) root.data.slots[7];
                    int step;
                    // The saved step is the only state kept between calls; the step sequence is 0,
                    // 1, 3, 4, 5, 7, 8, and several steps can run in one call.
                    int savedStep = step = Helpers.readInt(0, workflow);
                    DataNode modal = (DataNode) root.data.slots[12];
                    // Step 0 starts the coordinator task and falls straight into the step-1 wait
                    // in the same call.
                    if (savedStep == 0) {
                        Helpers.startTask(coord);
                        step = 1;
                    }
                    if (step == 1) {
                        if (isTaskDone(coord)) {
                            setFocused(true, coord);
                            step = 3;
                        }
                    } else if (step == 3) {
                        DataNode matchInfo = (DataNode) root.data.slots[3];
                        syncStore(0, (DataNode) matchInfo.slots[0]);
                        syncStore(0, (DataNode) matchInfo.slots[1]);
                        // Whichever of the two entries has the larger int slot 1 ends up in
                        // slots[0] and slots[1] is cleared in both branches; ties keep the current
                        // slots[0]. Example: values 5 in slots[0] and 7 in slots[1] move the 7
                        // entry into slots[0].
                        if (Helpers.readInt(1, (DataNode) matchInfo.slots[1]) > Helpers.readInt(1, (DataNode) matchInfo.slots[0])) {
                            Helpers.copyText((TextBlock) ((DataNode) matchInfo.slots[0]).slots[2],
                                    (TextBlock) ((DataNode) matchInfo.slots[1]).slots[2]);
                            matchInfo.slots[0] = null;
                            matchInfo.slots[0] = (DataNode) matchInfo.slots[1];
                            matchInfo.slots[1] = null;
                        } else {
                            Helpers.copyText((TextBlock) ((DataNode) matchInfo.slots[1]).slots[2],
                                    (TextBlock) ((DataNode) matchInfo.slots[0]).slots[2]);
                            matchInfo.slots[1] = null;
                        }
                        resolveStores(0, matchInfo);
                        step = 4;
                    }
                    if (step == 4) {
                        short locale;
                        // A stored code of 2 is replaced by the preferred locale; nothing is
                        // written when the result is 1, 2 or already the current locale.
                        if ((locale = ((DataNode) root.data.slots[10]).code) == 2) {
                            locale = getPreferredLocale();
                        }
                        if (locale != 2 && locale != 1 && locale != getLocale()) {
                            writeToSlotTen(locale);
                        }
                        Helpers.startTask(modal);
                        step = 5;
                    }
                    // If the modal task completes at once, step 5 finishes in the same call that
                    // started it.
                    if (step == 5 && isTaskDone(modal)) {
                        Helpers.finishTask(modal);
                        step = 7;
                    }
                    if (step == 7) {
                        DataNode flags = (DataNode) root.data.slots[16];
                        if ((Helpers.readInt(0, flags) & 1) == 0) {
                            Widget root2 = getRootNode();
                            DataNode colors = (DataNode) root2.data.slots[5];
                            refreshNode(-2146369510, colors);
                            refreshNode(-2146500583, colors);
                            DataNode newEntries = (DataNode) root2.data.slots[11];
                            refreshNode(196614, colors);
                            DataNode list = (DataNode) newEntries.slots[1];
                            // An existing list entry is kept; the lookup only fills an empty slot.
                            if (list.slots[0] == null) {
                                DataNode initial = Helpers.lookupRecord(196614);
                                list.slots[0] = initial;
                            }
                            setIntSlot(0, Helpers.readInt(0, flags) | 1, flags);
                        }
                        handleAction(-102, (DataNode) root.data.slots[4]);
                        step = 8;
                    }
                    // Persisting the step lets the next frame resume exactly where this one
                    // stopped.
                    setIntSlot(0, step, workflow);
                    // Reaching step 8 removes the widget and clears its workflow slot, so later
                    // calls see null and do nothing.
                    if (Helpers.readInt(0, workflow) == 8) {
                        Helpers.removeWidget(sprite);
                        sprite.data.slots[0] = null;
                    }
                }
                break;
            }
            case 13:
            case 5:
            case 4:
                advance(frameDelta, scrollRemaining, sprite.animation);
                break;
            case 0: {
                // Without scaling, children receive the full incoming amount unchanged.
                int delta = scrollRemaining;
                boolean idle = sprite.paused || sprite.speed == 0;
                if (!idle) {
                    // speed is 16.16 fixed point; 0x10000 means real time
                    if (sprite.speed != 0x10000) {
                        // The incoming amount is scaled in 16.16 fixed point and the fraction is
                        // carried in auxValue. Example: speed 0x8000 and 3 per frame give 98304,
                        // so delta 1 and carry 32768; the next frame gives 131072, so delta 2 and
                        // carry 0.
                        int scaled = (int) ((long) (scrollRemaining << 16) * sprite.speed >> 16) + sprite.auxValue;
                        sprite.auxValue = scaled - ((delta = scaled >> 16) << 16);
                    }
                    // Each child is called with the container's accumulated time as its first
                    // argument and the scaled delta as its second.
                    sprite.time += delta;
                    int time = sprite.time;
                    // The size is read again on every iteration, so children appended during the
                    // loop are still visited; once delta is zeroed it stays zero for the rest of
                    // the pass.
                    int nextCount = sprite.children.size();
                    for (int index = 0; index < sprite.children.size(); index++) {
                        Widget child = (Widget) sprite.children.elementAt(index);
                        if (child != null) {
                            // children added during this pass do not advance yet
                            if (index >= nextCount) {
                                delta = 0;
                            }
                            updateSpriteTree(time, delta, child);
                        }
                    }
                }
                // The flag signals that the child list may hold null holes; this compaction does
                // not keep the children's order.
                if (sprite.flag) {
                    // remove null entries by moving the last child into each hole
                    Vector effects = sprite.children;
                    while (true) {
                        int index = effects.indexOf(null);
                        if (index == -1) {
                            break;
                        }
                        // When the hole is itself the last element, it is overwritten by itself
                        // and then removed, so the loop still ends.
                        effects.setElementAt((Widget) effects.elementAt(effects.size() - 1), index);
                        effects.removeElementAt(effects.size() - 1);
                    }
                    sprite.flag = false;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each of the six parts gets the shared velocity from int field 3 on both axes, adjusted by
     * its direction code: 1 and 5 zero x, 3 and 7 zero y, 0, 1 and 2 negate y, 0, 6 and 7 negate
     * x. Example: code 0 negates both and code 4 leaves both positive.
     */
    public static void stepMotion(int dt, DataNode model) {
        for (int index = 0; index < 6; index++) {
            int direction = ((int[]) model.slots[11])[index];
            short vx = (short) getIntField(3, model);
            short vy = (short) getIntField(3, model);
            if (direction == 1 || direction == 5) {
                vx = 0;
            }
            if (direction == 3 || direction == 7) {
                vy = 0;
            }
            if (direction == 0 || direction == 1 || direction == 2) {
                vy *= -1;
            }
            if (direction == 0 || direction == 6 || direction == 7) {
                vx *= -1;
            }
            applyImpulse(vx, vy, ((Widget[]) model.slots[6])[index]);
        }
        // Field 3 steps by field 4 and reverses when it passes beyond ±1. Example: starting at 0
        // with step 1 gives 1, then 2 triggers a reversal back to 1, then 0, −1, and −2 reverses
        // to −1, so with a step of 1 the value stays within −1 to 1.
        Helpers.writeInt(3, (int) (short) (getIntField(3, model) + getIntField(4, model)), model);
        if (getIntField(4, model) < 0 && getIntField(3, model) < -1 || getIntField(4, model) > 0 && getIntField(3, model) > 1) {
            Helpers.writeInt(4, (int) (short) (getIntField(4, model) * -1), model);
            Helpers.writeInt(3, (int) (short) (getIntField(3, model) + getIntField(4, model)), model);
        }
        // Pending offsets drain by at most 14 per axis per call, or 28 when the controller state
        // mode is nonzero.
        int step = 14;
        DataNode controller = (DataNode) getRootNode().data.slots[6];
        // While the countdown in field 11 stays positive after subtracting dt, the method returns
        // before any movement. When it reaches zero or below, the phase is reset and command 47 is
        // sent, and motion continues in the same call.
        if (getIntField(11, model) > 0) {
            Helpers.writeInt(11, getIntField(11, model) - dt, model);
            if (getIntField(11, model) > 0) {
                return;
            }
            Helpers.setPhase(-1, model);
            sendCommand((byte) 47, controller);
        }
        // In tracking mode, short fields 1 and 2 hold the x and y offset still to be applied.
        if (model.tracking != 0) {
            // With no velocity in fields 6 and 7 and controller mode 0, the whole remaining offset
            // is applied at once, the model is marked settled and all tracking state is cleared.
            if (getIntField(6, model) == 0 && getIntField(7, model) == 0 && Helpers.getState(controller).mode == 0) {
                shiftPosition(Helpers.readShort(1, model), Helpers.readShort(2, model), model);
                model.posX -= Helpers.readShort(1, model);
                Helpers.writeShort(0, (short) (Helpers.readShort(0, model) - Helpers.readShort(2, model)), model);
                Helpers.setSettled(true, model);
                Helpers.writeShort(1, (short) 0, model);
                Helpers.writeShort(2, (short) 0, model);
                Helpers.writeInt(6, 0, model);
                Helpers.writeInt(7, 0, model);
                model.tracking = 0;
                return;
            }
            // Tracking with nothing pending only sends the command; tracking stays set.
            if (Helpers.readShort(1, model) == 0 && Helpers.readShort(2, model) == 0) {
                sendCommand((byte) 47, controller);
                return;
            }
            if (Helpers.getState(controller).mode != 0) {
                step = 28;
            }
            // move toward the target by at most one step per axis
            int moveX;
            // Example: pending x of −30 with step 14 moves −14 leaving −16, then −14 leaving −2,
            // then −2 leaving 0.
            if (Helpers.readShort(1, model) < 0) {
                if (Helpers.readShort(1, model) + step <= 0) {
                    moveX = -step;
                    Helpers.writeShort(1, (short) (Helpers.readShort(1, model) + step), model);
                } else {
                    moveX = Helpers.readShort(1, model);
                    Helpers.writeShort(1, (short) 0, model);
                }
            } else if (Helpers.readShort(1, model) - step >= 0) {
                moveX = step;
                Helpers.writeShort(1, (short) (Helpers.readShort(1, model) - step), model);
            } else {
                moveX = Helpers.readShort(1, model);
                Helpers.writeShort(1, (short) 0, model);
            }
            int moveY;
            if (Helpers.readShort(2, model) < 0) {
                if (Helpers.readShort(2, model) + step <= 0) {
                    moveY = -step;
                    Helpers.writeShort(2, (short) (Helpers.readShort(2, model) + step), model);
                } else {
                    moveY = Helpers.readShort(2, model);
                    Helpers.writeShort(2, (short) 0, model);
                }
            } else if (Helpers.readShort(2, model) - step >= 0) {
                moveY = step;
                Helpers.writeShort(2, (short) (Helpers.readShort(2, model) - step), model);
            } else {
                moveY = Helpers.readShort(2, model);
                Helpers.writeShort(2, (short) 0, model);
            }
            // Each applied move is subtracted from posX and from short field 0, so those two
            // fields follow the shift.
            shiftPosition((short) moveX, (short) moveY, model);
            model.posX -= moveX;
            Helpers.writeShort(0, (short) (Helpers.readShort(0, model) - moveY), model);
            // Tracking ends only once both axes have drained to zero.
            if (Helpers.readShort(1, model) == 0 && Helpers.readShort(2, model) == 0) {
                model.tracking = 0;
                Helpers.writeInt(6, 0, model);
                Helpers.writeInt(7, 0, model);
            }
        } else {
            // Outside tracking, int fields 6 and 7 act as a constant per-call velocity.
            shiftPosition((short) getIntField(6, model), (short) getIntField(7, model), model);
            model.posX -= getIntField(6, model);
            Helpers.writeShort(0, (short) (Helpers.readShort(0, model) - getIntField(7, model)), model);
        }
        // Field 8 equal to 2 skips the horizontal clamp and clears settled. Otherwise posX is held
        // within short fields 5 and 6, and the overshoot is passed to shiftPosition. Example: posX
        // 3 with minimum 10 shifts by −7 and sets posX to 10.
        if (getIntField(8, model) == 2) {
            Helpers.setSettled(false, model);
        } else if (model.posX < Helpers.readShort(5, model)) {
            shiftPosition((short) (model.posX - Helpers.readShort(5, model)), (short) 0, model);
            model.posX = Helpers.readShort(5, model);
        } else if (Helpers.readShort(6, model) < model.posX) {
            shiftPosition((short) (model.posX - Helpers.readShort(6, model)), (short) 0, model);
            model.posX = Helpers.readShort(6, model);
        }
        // The vertical clamp to short fields 7 and 3 runs whatever field 8 holds; a lower-bound
        // correction returns before the upper check.
        if (Helpers.readShort(0, model) < Helpers.readShort(7, model)) {
            shiftPosition((short) 0, (short) (Helpers.readShort(0, model) - Helpers.readShort(7, model)), model);
            Helpers.writeShort(0, Helpers.readShort(7, model), model);
            return;
        }
        if (Helpers.readShort(3, model) < Helpers.readShort(0, model)) {
            shiftPosition((short) 0, (short) (Helpers.readShort(0, model) - Helpers.readShort(3, model)), model);
            Helpers.writeShort(0, Helpers.readShort(3, model), model);
        }
    }

    /**
     * Returns true when the event is consumed. Five category codes first update kind-2 widget
     * visuals and may move focus, then the switch handles link opening for −125 and key events for
     * −121, −120 and −119.
     */
    public static boolean handleSpriteEvent(Widget actor, int category, int code, DataNode model) {
        boolean consumed = false;
        if (category == -127 || category == -126 || category == -128 || category == -125 || category == -122) {
            if (actor instanceof Widget && Helpers.isKindOf(actor.type, (byte) 2)) {
                byte style = actor.style;
                // Styles −1 and −2 with category −127 take the font-swap branch below; all other
                // combinations take the highlight branch.
                if (style != -1 && style != -2 || category != -127) {
                    // Only paused widgets with styles −5 to −8 react, and only to categories −125
                    // and −126.
                    if ((style == -6 || style == -5 || style == -7 || style == -8) && (category == -125 || category == -126) && actor.paused) {
                        Widget child = Helpers.getChild(0, actor);
                        // A kind-3 first child is recoloured, rgb(200,0,0) when highlighted and
                        // rgb(120,120,120) otherwise; a kind-12 child instead shows frame 1 or
                        // frame 0.
                        if (child instanceof Widget && Helpers.isKindOf(child.type, (byte) 3)) {
                            Widget target = Helpers.getChild(0, actor);
                            if (actor.highlighted) {
                                Helpers.setColor(Helpers.rgb(200, 0, 0), target);
                            } else {
                                Helpers.setColor(Helpers.rgb(120, 120, 120), target);
                            }
                        } else {
                            Widget other = Helpers.getChild(0, actor);
                            if (other instanceof Widget && Helpers.isKindOf(other.type, (byte) 12)) {
                                Widget target = Helpers.getChild(0, actor);
                                if (actor.highlighted) {
                                    selectFrame(1, target);
                                } else {
                                    selectFrame(0, target);
                                }
                            }
                        }
                    }
                } else {
                    // The font record is released after use in both the active and inactive cases.
                    // The child gets a handler only when the actor is active, with the face from
                    // slot 1 when toggled and slot 0 otherwise.
                    DataNode fonts = Helpers.lookupRecord(-2146500583);
                    DataNode fontSlots = (DataNode) fonts.slots[1];
                    FontFace normal = (FontFace) Helpers.getSlot(0, fontSlots);
                    FontFace alternate = (FontFace) Helpers.getSlot(1, fontSlots);
                    Widget child = Helpers.getChild(0, actor);
                    if (actor.active) {
                        if (actor.toggled) {
                            setHandler(alternate, child);
                        } else {
                            setHandler(normal, child);
                        }
                    }
                    Helpers.release(fonts);
                }
            }
            // Category −127 with code 1 binds the actor to the model's focus node and focuses it,
            // but only when model flag 2 is set and the node exists.
            if (Helpers.hasFlag(2, model) && category == -127 && code == 1) {
                DataNode focus = (DataNode) model.slots[8];
                if (focus != null) {
                    Helpers.bindWidget(actor, focus);
                    setFocused(true, focus);
                }
            }
        }
        switch (category) {
            // Category −125 may already have changed visuals above; here only code 0 opens the
            // actor's link, and that result decides consumption.
            case -125:
                consumed = false;
                if (code == 0) {
                    consumed = Helpers.openLink(actor.link, model);
                }
                break;
            case -121:
            case -120:
            case -119: {
                // Category −121 counts as a press; −119 skips the shortcut logic and goes straight
                // to onKeyRepeat.
                boolean pressed = category == -121;
                boolean handled = false;
                if (category != -119) {
                    DataNode input = (DataNode) getRootNode().data.slots[1];
                    handled = false;
                    // Release events in input mode feed shortcut matching and are always marked
                    // handled; press events only reset int slot 0 of the input node.
                    if (!pressed) {
                        if (input.mode != 0) {
                            setIntSlot(2, 0, input);
                            boolean unmatched = true;
                            matching: {
                                // keys 7..16 are the digits 0..9
                                if (code >= 7 && code <= 16) {
                                    // The digit is appended at the current length, and the length
                                    // is then incremented.
                                    int[] typed = (int[]) input.slots[2];
                                    int length = Helpers.readInt(3, input);
                                    setIntSlot(3, length + 1, input);
                                    typed[length] = code;
                                    DataNode[] shortcuts = (DataNode[]) getRootNode().data.slots[2];
                                    // Up to 15 shortcuts are tried, in order. Each one holds a key
                                    // pattern in slot 1 with its length in int 0, followed by int
                                    // 2 trailing digits.
                                    for (int index = 0; index < 15; index++) {
                                        DataNode shortcut = shortcuts[index];
                                        if (shortcut != null) {
                                            int[] keys = (int[]) input.slots[2];
                                            int typedCount = Helpers.readInt(3, input);
                                            int[] pattern = (int[]) shortcut.slots[1];
                                            int patternLength = Helpers.readInt(0, shortcut);
                                            int digitCount = Helpers.readInt(2, shortcut);
                                            // Only the first min(typed, pattern length) keys are
                                            // compared. Example: pattern of 2 keys with 1 digit
                                            // gives a prefix at 1 and 2 typed keys and a complete
                                            // match at exactly 3.
                                            int compareCount = patternLength;
                                            if (typedCount < patternLength) {
                                                compareCount = typedCount;
                                            }
                                            int position = 0;
                                            // 0: mismatch, 1: prefix so far, 2: complete
                                            int match;
                                            while (true) {
                                                if (position >= compareCount) {
                                                    if (typedCount == patternLength + digitCount) {
                                                        match = 2;
                                                    } else {
                                                        match = 1;
                                                    }
                                                    break;
                                                }
                                                if (keys[position] != pattern[position]) {
                                                    match = 0;
                                                    break;
                                                }
                                                position++;
                                            }
                                            // A complete match either activates the shortcut or
                                            // decodes its digits, then clears the input and leaves
                                            // the block, so later shortcuts are not tried and the
                                            // unmatched clear is skipped.
                                            if (match == 2) {
                                                if (shortcut.mode != 0) {
                                                    Helpers.activate(shortcut);
                                                } else {
                                                    int[] digits = (int[]) input.slots[2];
                                                    int end = Helpers.readInt(3, input);
                                                    int count = Helpers.readInt(2, shortcut);
                                                    int number = 0;
                                                    // The last count keys are read oldest first, and
                                                    // each key from 7 to 16 adds digit key − 7. Example:
                                                    // keys 8 then 12 with count 2 give 1, then 1 × 10 +
                                                    // 5 = 15.
                                                    for (int back = count - 1; back >= 0; back--) {
                                                        int shifted = number * 10;
                                                        int key = digits[end - 1 - back];
                                                        int digit;
                                                        if (key >= 7 && key <= 16) {
                                                            digit = key - 7;
                                                        } else {
                                                            digit = -1;
                                                        }
                                                        number = shifted + digit;
                                                    }
                                                    Helpers.selectNumber(number, shortcut);
                                                }
                                                Helpers.clearInput(input);
                                                break matching;
                                            }
                                            if (match == 1) {
                                                unmatched = false;
                                            }
                                        }
                                    }
                                }
                                if (unmatched) {
                                    Helpers.clearInput(input);
                                }
                            }
                            handled = true;
                        } else if (code == 17 && Helpers.readInt(0, input) == 0) {
                            setIntSlot(0, code, input);
                            setIntSlot(1, 0, input);
                            addToList((Widget) input.slots[1]);
                        }
                    } else {
                        setIntSlot(0, 0, input);
                    }
                }
                // Unhandled events go to the model's press, repeat or release handler according to
                // the category.
                if (!handled) {
                    if (pressed) {
                        handled = onKeyPress(code, model);
                    } else if (category == -119) {
                        handled = Helpers.onKeyRepeat(code, model);
                    } else {
                        handled = onKeyRelease(code, model);
                    }
                }
                // Codes 26 and 27 drive the buttons in model slots 7 and 6, setting false on press
                // and true on release, and always count as consumed.
                if (!handled) {
                    if (code == 27) {
                        DataNode button = (DataNode) model.slots[6];
                        setButtonState(!pressed, button);
                        consumed = true;
                        break;
                    }
                    if (code == 26) {
                        DataNode button = (DataNode) model.slots[7];
                        setButtonState(!pressed, button);
                        consumed = true;
                        break;
                    }
                }
                // In all other cases consumption follows whether a handler took the event.
                consumed = handled;
                break;
            }
            default:
                break;
        }
        return consumed;
    }

    /**
     * Type 16 draws text, type 8 an image, type 3 a box and type 12 delegates to its renderer. Any
     * other type paints its content through a translated and optionally clipped canvas.
     */
    public static void paintSprite(Surface canvas, Widget entity) {
        switch (entity.type) {
            case 16: {
                TextBlock effect = entity.text;
                FontFace pipeline = entity.font;
                // Text whose first character is 0, or that has no font, draws nothing.
                boolean empty = effect.chars[0] == 0;
                if (empty) {
                    return;
                }
                if (pipeline == null) {
                    return;
                }
                // The multi-line path runs when flag is set and offsetY, used here as the line
                // count, exceeds 1; offsetX is the first line to draw.
                if (entity.flag && entity.offsetY > 1) {
                    int[] regions = entity.lineRanges;
                    short regionCount = entity.offsetY;
                    short left = entity.left;
                    short top = entity.top;
                    short width = entity.width;
                    short height = entity.height;
                    short firstLine = entity.offsetX;
                    byte style = entity.style;
                    short[] lineWidths = entity.metrics;
                    if (pipeline == null) {
                        return;
                    }
                    // The first drawn line spans row height minus the font's slot byte; later
                    // lines span a full row.
                    int rowH = Helpers.getLineHeight(pipeline);
                    int baseline = rowH - readSlotByte(pipeline);
                    short screenX = (short) (left + canvas.translateX);
                    short translateY = canvas.translateY;
                    short screenY = (short) (top + translateY);
                    // The horizontal fit is computed once and combined per line with a vertical
                    // test to decide whether that line can be drawn unclipped.
                    boolean validX = screenX >= canvas.clipX
                            && (short) (screenX + width - 1) <= (short) (canvas.clipX + canvas.clipWidth - 1);
                    short clipTop = canvas.clipY;
                    short clipBottom = (short) (canvas.clipY + canvas.clipHeight - 1);
                    short bottom = (short) (screenY + height - 1);
                    int hidden = clipTop - screenY;
                    int regionStart = firstLine;
                    int yCursor = screenY;
                    // skip the lines above the clip area
                    if (hidden > 0) {
                        yCursor = screenY + hidden;
                        if (hidden > baseline) {
                            regionStart = firstLine + 1 + (hidden - baseline) / rowH;
                            baseline = rowH;
                        }
                    }
                    // When every line lies above the clip, nothing is drawn.
                    if (regionStart > regionCount - 1) {
                        return;
                    }
                    short yRegionEnd = bottom;
                    if (bottom > clipBottom) {
                        yRegionEnd = clipBottom;
                    }
                    int skipped = (regionStart - firstLine) * rowH;
                    // drawY removes the translation again, since drawRun takes untranslated
                    // coordinates; it equals top plus the skipped rows.
                    short drawY = (short) (screenY - canvas.translateY + skipped);
                    int visibleTop = yCursor - translateY;
                    int visibleBottom = yRegionEnd - translateY;
                    int idx = regionStart;
                    int lineTop = top + skipped;
                    int lineBottom = lineTop + baseline;
                    // The do-while always draws the first visible line, then continues while the
                    // next line starts within the visible bottom.
                    do {
                        canvas.unclipped = validX && lineTop >= visibleTop && lineBottom - 1 <= visibleBottom;
                        // Each range packs the inclusive end index in the high 16 bits and the
                        // start in the low 16. Example: (5 << 16) | 2 draws characters 2 to 5,
                        // four in all.
                        int end = regions[idx] >> 16;
                        int start = regions[idx] & 0xffff;
                        drawRun(canvas, effect, (short) (left + computeDelta(style, width, lineWidths[idx])), drawY, start,
                                end - start + 1, pipeline);
                        drawY += rowH;
                        idx++;
                        lineTop = lineBottom;
                        lineBottom += rowH;
                    } while (idx < regionCount && lineTop <= visibleBottom);
                    // Resetting the flag keeps later draws from inheriting unclipped mode.
                    canvas.unclipped = false;
                    return;
                }
                // The single-line path uses auxValue as the character count and metrics[0] as the
                // line width.
                short left = entity.left;
                short top = entity.top;
                short width = entity.width;
                short height = entity.height;
                byte style = entity.style;
                int length = entity.auxValue;
                short lineWidth = entity.metrics[0];
                if (effect.chars[0] == 0) {
                    return;
                }
                short clipL = (short) (left + canvas.translateX);
                short clipT = (short) (top + canvas.translateY);
                short rectL = canvas.clipX;
                short rectT = canvas.clipY;
                short rectW = canvas.clipWidth;
                short rectH = canvas.clipHeight;
                // A box fully inside the clip draws unclipped, a partly overlapping box draws with
                // clipping, and a box with no overlap is skipped.
                if (clipL >= rectL && clipT >= rectT && (short) (clipL + width - 1) <= (short) (rectL + rectW - 1)
                        && (short) (clipT + height - 1) <= (short) (rectT + rectH - 1)) {
                    canvas.unclipped = true;
                } else {
                    boolean overlaps = clipL + width > rectL && clipT + height > rectT && rectL + rectW > clipL
                            && rectT + rectH > clipT;
                    if (!overlaps) {
                        return;
                    }
                }
                drawRun(canvas, effect, (short) (left + computeDelta(style, width, lineWidth)), top, 0, length, pipeline);
                canvas.unclipped = false;
                break;
            }
            case 8: {
                Surface image = entity.surface;
                if (image == null) {
                    return;
                }
                // Without flag or active, the image is drawn directly with highlighted and toggled
                // passed through. Otherwise the scaled call is used, with the image's clipY and
                // clipWidth values and the entity's box.
                if (!entity.flag && !entity.active) {
                    Helpers.drawImage(image, entity.left, entity.top, (short) 0, (short) 0, entity.width, entity.height,
                            entity.highlighted, entity.toggled, canvas);
                    return;
                }
                Helpers.drawImageScaled(image, image.clipY, image.clipWidth, (short) 0, (short) 0, (short) 0, (short) 0,
                        image.clipY, image.clipWidth, entity.left, entity.top, entity.width, entity.height, canvas);
                break;
            }
            case 3:
                canvas.drawBox(entity.left, entity.top, entity.width, entity.height, entity.flag, entity.metrics[0],
                        entity.metrics[1], entity.metrics[2]);
                break;
            case 12:
                // A type-12 entity without a renderer draws nothing.
                if (entity.renderer == null) {
                    return;
                }
                entity.renderer.render(entity.auxValue, canvas, entity.left, entity.top, entity.width, entity.height,
                        entity.highlighted, entity.toggled, entity.flag, entity.active);
                break;
            default: {
                // Translating by position minus offset makes content coordinates start at offsetX
                // and offsetY. The matching reverse translation at the end must stay paired with
                // this one.
                short dx = (short) (entity.left - entity.offsetX);
                short dy = (short) (entity.top - entity.offsetY);
                Helpers.translate(dx, dy, canvas);
                if (entity.flag) {
                    // paint only the part of the content that lies inside the current clip
                    short clipX = (short) (canvas.clipX - canvas.translateX);
                    short clipY = (short) (canvas.clipY - canvas.translateY);
                    short clipWidth = canvas.clipWidth;
                    short clipHeight = canvas.clipHeight;
                    short left = entity.offsetX;
                    short top = entity.offsetY;
                    short width = entity.width;
                    int clipRight = clipX + clipWidth;
                    int right = left + width;
                    int clipBottom = clipY + clipHeight;
                    int bottom = top + entity.height;
                    if (clipX > left) {
                        left = clipX;
                    }
                    if (clipY > top) {
                        top = clipY;
                    }
                    if (clipRight < right) {
                        right = clipRight;
                    }
                    if (clipBottom < bottom) {
                        bottom = clipBottom;
                    }
                    short visibleWidth = (short) (right - left);
                    short visibleHeight = (short) (bottom - top);
                    // An empty intersection skips painting, but the translation is still undone
                    // below.
                    if (visibleWidth > 0 && visibleHeight > 0) {
                        setFrameBounds(left, top, visibleWidth, visibleHeight, canvas);
                        Helpers.paintContent(canvas, entity);
                        setFrameBounds(clipX, clipY, clipWidth, clipHeight, canvas);
                    }
                } else {
                    Helpers.paintContent(canvas, entity);
                }
                Helpers.translate((short) -dx, (short) -dy, canvas);
                break;
            }
        }
    }
}
