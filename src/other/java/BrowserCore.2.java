/**
 * Runs one update step for a node, given the elapsed amount delta, and chooses a block by the
 * node's tag byte. Most blocks keep countdowns or running totals in the node's numbered fields,
 * change them by delta and act when a threshold is crossed, so each call resumes where the last
 * one stopped. The tag 22 block drives the root buffer's slot 6 entry through timed modes that
 * either blink fixed content on one unit or scroll built content leftward on another, caching the
 * built packet in the node's slot 2. The tag 87 block updates its slot 8 child recursively, steps
 * a selection sequence on its slot 9 target and picks labels for slots 6 and 7, while the tag 99
 * block moves nodes through numbered stages of teardown, creation, attachment and display.
 */
public final class BrowserCore {

    // Per-frame update of a node, dispatched on its tag.
    private static void advance(int frame, int delta, ModelData model) {
        // The tag selects one block: 22, 19, 87, 85 or 25, 9 and 99 each have their own code, and
        // any other tag returns at once with nothing changed. Every block except the one for tag
        // 99 returns before the end of the method, so the canSkip check at the very end only ever
        // runs for tag 99.
        byte tag = model.tag;
        if (tag != 99) {
            if (tag != 9) {
                if (tag != 85 && tag != 25) {
                    if (tag != 87) {
                        if (tag != 19) {
                            if (tag != 22) {
                                return;
                            }
                            // Tag 22 block. The active entry is read from slot 6 of the root
                            // node's buffer. Its three-field byte (type) picks the countdown rules
                            // and the switch case below, and its five-field byte, read later as
                            // mode, picks the display step.
                            ModelData actor = (ModelData) getRootNode().buffer.slots[6];
                            byte type = getThreeField(actor);
                            ModelData slot = Chooser.getSlotC(actor);
                            ModelData parentNext = Chooser.getParentNext(actor);
                            // phase and limit form a one-call delay. A set limit raises phase only
                            // after the phase test has already run, so processTurn(1) on the actor
                            // fires on the next call. Example: limit 1 on call N focuses slot 7
                            // and sets phase; on call N+1 the turn runs and phase is cleared.
                            if (model.phase != 0) {
                                processTurn((byte) 1, actor);
                                model.phase = 0;
                            }
                            if (model.limit != 0) {
                                setFocused(true, (ModelData) getRootNode().buffer.slots[7]);
                                model.limit = 0;
                                model.phase = 1;
                            }
                            // The subtraction is not clamped, so a large delta can leave int field
                            // 9 negative; the tag 87 block reads int field 9 of its slot 8 child
                            // and treats every non-positive value the same way.
                            if (getIntField(9, model) > 0) {
                                Chooser.setInt(9, getIntField(9, model) - delta, model);
                            }
                            // Type 4 countdown. While int field 7 is positive it drops by delta;
                            // on the first call that finds it at zero or below, the actor switches
                            // to mode 4 and turn 2 is processed. When mode 4 ends it reloads field
                            // 7 to 6000, so the cycle repeats, and the mode != 4 test keeps it
                            // from firing again while that mode is showing.
                            if (type == 4 && getFiveField(actor) != 4) {
                                if (getIntField(7, model) > 0) {
                                    Chooser.setInt(7, getIntField(7, model) - delta, model);
                                } else {
                                    Chooser.setByte5((byte) 4, actor);
                                    processTurn((byte) 2, model);
                                }
                            }
                            // The same pattern for type 12 uses int field 12 and mode 16; when
                            // mode 16 ends it sets field 12 back to 5000.
                            if (type == 12 && getFiveField(actor) != 16) {
                                if (getIntField(12, model) > 0) {
                                    Chooser.setInt(12, getIntField(12, model) - delta, model);
                                } else {
                                    Chooser.setByte5((byte) 16, actor);
                                    processTurn((byte) 5, model);
                                }
                            }
                            // Types 21 and 36 run two countdowns together, int fields 6 and 8, and
                            // only while the slot C entry's state is 0. If either is found already
                            // used up, extra is set, both are reloaded to 7000 and 20000, and the
                            // actor switches to mode 7 for type 36 or mode 6 for type 21. Example
                            // with delta 16: field 6 goes from 7000 to -8 after 438 calls, and the
                            // reload happens on the 439th call.
                            if ((type == 21 || type == 36) && getFiveField(actor) != 6 && slot.state == 0) {
                                int extra = 0;
                                if (getIntField(6, model) > 0) {
                                    Chooser.setInt(6, getIntField(6, model) - delta, model);
                                } else {
                                    extra = 1;
                                }
                                if (getIntField(8, model) > 0) {
                                    Chooser.setInt(8, getIntField(8, model) - delta, model);
                                } else {
                                    extra = 1;
                                }
                                if (extra != 0) {
                                    Chooser.setInt(6, 7000, model);
                                    Chooser.setInt(8, 20000, model);
                                    if (type == 36) {
                                        Chooser.setByte5((byte) 7, actor);
                                        processTurn((byte) 1, model);
                                    } else {
                                        Chooser.setByte5((byte) 6, actor);
                                        processTurn((byte) 0, model);
                                    }
                                }
                            }
                            // These arrays are filled only in case 24. Their lengths of 3 and 2
                            // cap how many entries that case can write, so
                            // countValidEntries(actor) must not exceed 3.
                            Packet[] packets = Chooser.createBuffers(3);
                            Packet[] packets1 = Chooser.createBuffers(2);
                            Unit[] units = Chooser.createNodes(3);
                            Unit[] units1 = Chooser.createNodes(2);
                            // Every case ends with break rather than return, so each type
                            // continues to the mode-driven display step after the switch.
                            switch (type) {
                                case 0:
                                    break;
                                case 1:
                                    processTurn((byte) 0, actor);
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
                                case 38:
                                case 39:
                                case 46:
                                case 47:
                                case 48:
                                case 49:
                                case 50:
                                case 51:
                                case 52:
                                    // For types 25 and 37, int field 0 works as a two-call
                                    // trigger. A positive value is negated on one call. On the
                                    // next call the negative value sends items 142 and 143 either
                                    // to getNodeAt with makeVector3(120, 120, 120) or to
                                    // selectFrame(0), depending on which chain item 142's type is
                                    // in, and the field is then cleared. Example: 5 becomes -5,
                                    // then 0.
                                    if (getIntField(0, model) != 0 && (type == 25 || type == 37)) {
                                        if (getIntField(0, model) < 0) {
                                            Unit unit = (Unit) Chooser.getItem(142, parentNext);
                                            Unit unit1 = (Unit) Chooser.getItem(143, parentNext);
                                            // instanceof is also false for null, so a missing item
                                            // 142 skips both branches. Item 143 is never tested on
                                            // its own: it is used whenever item 142 passes.
                                            if (unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 3)) {
                                                Chooser.getNodeAt(Chooser.makeVector3(120, 120, 120), unit);
                                                Chooser.getNodeAt(Chooser.makeVector3(120, 120, 120), unit1);
                                            } else if (unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 12)) {
                                                selectFrame(0, unit);
                                                selectFrame(0, unit1);
                                            }
                                            Chooser.setInt(0, 0, model);
                                        } else {
                                            Chooser.setInt(0, getIntField(0, model) * -1, model);
                                        }
                                    }
                                    // The second flag is true only while the slot C entry's state
                                    // is 0.
                                    if (slot.state == 0) {
                                        Chooser.setFlags(false, true, false, false, model);
                                        break;
                                    }
                                    Chooser.setFlags(false, false, false, false, model);
                                    break;
                                case 10:
                                case 30:
                                case 40:
                                case 41:
                                case 53:
                                case 54:
                                    Chooser.setFlags(false, true, false, false, model);
                                    break;
                                case 12:
                                    // Views and highlight are updated on every call, but
                                    // updateLoop(true) runs only while the slot C entry's state is
                                    // 0.
                                    updateViews(false, model);
                                    updateHighlight(true, model);
                                    if (slot.state == 0) {
                                        Chooser.updateLoop(true, model);
                                    }
                                    break;
                                case 21:
                                    Chooser.setFlags(true, false, false, true, model);
                                    break;
                                case 23:
                                    // The view gets true only when this node's priority is not 1
                                    // and the slot C entry's state is 0.
                                    if (model.priority != 1 && slot.state == 0) {
                                        updateViews(true, model);
                                    } else {
                                        updateViews(false, model);
                                    }
                                    updateHighlight(false, model);
                                    Chooser.setSoundOption(false);
                                    Chooser.updateLoop(false, model);
                                    // When hasC holds for the actor, it is cleared, this node's
                                    // state is set to 1 and input is skipped for this call.
                                    // Otherwise input 20 goes to the model of the actor's unit,
                                    // but only while the slot C entry's state is 0 and readField3
                                    // is not -1.
                                    if (Chooser.hasC(actor)) {
                                        setCField(false, actor);
                                        model.state = 1;
                                        break;
                                    }
                                    if (Chooser.getSlotC(actor).state == 0 && readField3(actor) != -1) {
                                        processInput(20, Chooser.getUnit(actor).model);
                                    }
                                    break;
                                case 24:
                                    // While int field 11 is positive, each call refills the local
                                    // arrays from items 123 to 127 and 161 to 165 of the
                                    // parent-next node. It puts a number from randomShort(1, 6)
                                    // into each packet used and shows that packet on its unit.
                                    if (getIntField(11, model) > 0) {
                                        Chooser.setInt(11, getIntField(11, model) - delta, model);
                                        packets[0] = (Packet) Chooser.getItem(123, parentNext);
                                        packets[1] = (Packet) Chooser.getItem(124, parentNext);
                                        packets[2] = (Packet) Chooser.getItem(125, parentNext);
                                        packets1[0] = (Packet) Chooser.getItem(126, parentNext);
                                        packets1[1] = (Packet) Chooser.getItem(127, parentNext);
                                        units[0] = (Unit) Chooser.getItem(161, parentNext);
                                        units[1] = (Unit) Chooser.getItem(162, parentNext);
                                        units[2] = (Unit) Chooser.getItem(163, parentNext);
                                        units1[0] = (Unit) Chooser.getItem(164, parentNext);
                                        units1[1] = (Unit) Chooser.getItem(165, parentNext);
                                        // The bound is evaluated again on every pass and must stay
                                        // within 3, the length of packets and units.
                                        for (int index = 0; index < countValidEntries(actor); index++) {
                                            setNumber(Chooser.randomShort((short) 1, (short) 6), packets[index]);
                                            setContent(packets[index], units[index]);
                                            Chooser.setActive2(true, units[index]);
                                        }
                                        // The second group's size is how many of the first two
                                        // entries in the actor's slot 25 int array differ from -1,
                                        // recounted on every pass, so at most two packets are
                                        // filled. Example: {4, -1} fills only packets1[0].
                                        int index = 0;
                                        while (true) {
                                            int count = 0;
                                            for (int j = 0; j < 2; j++) {
                                                if (((int[]) actor.slots[25])[j] != -1) {
                                                    count++;
                                                }
                                            }
                                            if (index >= count) {
                                                break;
                                            }
                                            setNumber(Chooser.randomShort((short) 1, (short) 6), packets1[index]);
                                            setContent(packets1[index], units1[index]);
                                            Chooser.setActive2(true, units1[index]);
                                            index++;
                                        }
                                    }
                                    // Int field 5 counts down as well. A result of exactly 0 is
                                    // pushed to -10, so the equality test below cannot fire on the
                                    // same call that the countdown ends.
                                    if (getIntField(5, model) > 0) {
                                        Chooser.setInt(5, getIntField(5, model) - delta, model);
                                        if (getIntField(5, model) == 0) {
                                            Chooser.setInt(5, getIntField(5, model) - 10, model);
                                        }
                                    }
                                    // Once field 11 is used up, the next test sets any
                                    // non-positive field 5 to 0, so turn 42 is processed from the
                                    // following call on, on each call while both conditions hold.
                                    // Example with delta 16: 32 becomes 16, then 0, which is
                                    // pushed to -10 and reset to 0; the call after that processes
                                    // turn 42.
                                    if (getIntField(11, model) <= 0 && getIntField(5, model) == 0) {
                                        processTurn((byte) 42, actor);
                                    }
                                    if (getIntField(11, model) <= 0 && getIntField(5, model) <= 0) {
                                        Chooser.setInt(5, 0, model);
                                    }
                                    break;
                                case 31:
                                    Chooser.setFlags(false, true, false, false, model);
                                    break;
                                case 44:
                                case 45:
                                    updateViews(false, model);
                                    Chooser.updateLoop(true, model);
                                    break;
                                default:
                                    // Types with no case of their own, such as 4, 6, 32, 36, 42,
                                    // 43 and anything above 54, update views and highlight only
                                    // while int field 0 is 0.
                                    if (getIntField(0, model) == 0) {
                                        updateViews(false, model);
                                        updateHighlight(true, model);
                                    }
                                    break;
                            }
                            // The slot is read again instead of reusing actor, so an entry stored
                            // there by the calls above is the one this step uses. A suspended
                            // entry skips the whole display step.
                            ModelData active = (ModelData) getRootNode().buffer.slots[6];
                            if (isSuspended(active)) {
                                return;
                            }
                            byte type2 = getThreeField(active);
                            ModelData activeNext = Chooser.getParentNext(active);
                            // unit (item 171) carries fixed or blinking content and unit1 (item
                            // 170) carries scrolling content. Every mode handled below finishes by
                            // hiding unit1 and showing unit.
                            Unit unit = (Unit) Chooser.getItem(171, activeNext);
                            Unit unit1 = (Unit) Chooser.getItem(170, activeNext);
                            byte mode = getFiveField(active);
                            // Mode 1 takes its content from the active type: 4, 6, 12, 21 and 36
                            // use a single item, 44 builds a combined packet, and any other type
                            // leaves packet null, so nothing is set on unit. The content is set
                            // again on every call, unlike the scrolling modes, which cache theirs
                            // in slot 2.
                            if (mode == 1) {
                                Packet packet = null;
                                if (type2 == 4) {
                                    packet = (Packet) Chooser.getItem(22, activeNext);
                                } else if (type2 == 6) {
                                    packet = (Packet) Chooser.getItem(25, activeNext);
                                } else if (type2 == 12) {
                                    packet = (Packet) Chooser.getItem(36, activeNext);
                                } else if (type2 == 21) {
                                    packet = (Packet) Chooser.getItem(41, activeNext);
                                } else if (type2 == 36) {
                                    packet = (Packet) Chooser.getItem(60, activeNext);
                                } else if (type2 == 44) {
                                    // For type 44 the one-field indexes slot 20. An entry whose
                                    // state is 0 takes its first part from item 5 plus that index
                                    // under the fetched holder when the four-field is 2, or from
                                    // item 96 otherwise. Any other entry uses item 14 plus its
                                    // slot 26 value. Example: index 1 with slot 26 value 3 uses
                                    // item 17.
                                    byte slotIndex = getOneField(active);
                                    ModelData entry = ((ModelData[]) active.slots[20])[slotIndex];
                                    Packet packet1;
                                    if (entry.state == 0) {
                                        if (getFourField(active) == 2) {
                                            ModelData holder = Chooser.fetchValue(-2146369510);
                                            packet1 = (Packet) Chooser.getItem(5 + slotIndex, (ModelData) holder.slots[1]);
                                            Chooser.updateChildren(holder);
                                        } else {
                                            packet1 = (Packet) Chooser.getItem(96, activeNext);
                                        }
                                    } else {
                                        packet1 = (Packet) Chooser.getItem(14 + ((int[]) active.slots[26])[slotIndex], activeNext);
                                    }
                                    Packet packet2 = (Packet) Chooser.getItem(100, activeNext);
                                    Chooser.getItem(14 + ((int[]) active.slots[26])[slotIndex], activeNext);
                                    Packet packet3 = (Packet) Chooser.getItem(106, activeNext);
                                    // The combined packet is a new Packet seeded from packet1 with
                                    // 3 as the second argument. Item 100 is appended only when the
                                    // entry's state is not 0, and item 106 always comes last.
                                    Packet packet4 = new Packet(packet1, 3);
                                    packet = packet4;
                                    if (entry.state != 0) {
                                        Chooser.copyInto(packet2, packet4);
                                    }
                                    Chooser.copyInto(packet3, packet4);
                                }
                                if (packet != null) {
                                    setContent(packet, unit);
                                    Chooser.setActive2(true, unit);
                                }
                                // Int field 2 is the mode's remaining time, field 13 the wait
                                // between blinks and field 1 the number of toggles left. While
                                // time remains, field 13 counts down by delta. At 0 or below,
                                // unit's visibility flips, field 13 returns to 100 and field 1
                                // drops by 1; once field 1 is used up, unit stays shown. Example
                                // with delta 20: 100 reaches 0 over five calls, and the flip
                                // happens on the sixth.
                                if (getIntField(2, model) > 0) {
                                    Chooser.setInt(2, getIntField(2, model) - delta, model);
                                    if (getIntField(13, model) > 0) {
                                        Chooser.setInt(13, getIntField(13, model) - delta, model);
                                        return;
                                    }
                                    if (getIntField(1, model) > 0) {
                                        if (unit.active) {
                                            Chooser.setActive2(false, unit);
                                        } else {
                                            Chooser.setActive2(true, unit);
                                        }
                                        Chooser.setInt(13, 100, model);
                                        Chooser.setInt(1, getIntField(1, model) - 1, model);
                                        return;
                                    }
                                    Chooser.setActive2(true, unit);
                                    return;
                                }
                                // When the time is used up, the blink counters are cleared, the
                                // actor goes back to mode 0 and unit stays shown. updateSound on
                                // the actor's unit runs for every type except 44.
                                Chooser.setInt(2, 0, model);
                                Chooser.setInt(1, 0, model);
                                Chooser.setByte5((byte) 0, active);
                                Chooser.setActive2(false, unit1);
                                Chooser.setActive2(true, unit);
                                if (type2 != 44) {
                                    Chooser.updateSound(Chooser.getUnit(active));
                                    return;
                                }
                            } else {
                                // Mode 2 scrolls content on unit1. The entry index comes from the
                                // active node's int field 12, the kind from its short field 2 read
                                // as a byte, and a second index from int field 14. That second
                                // index selects the element of the owner's slot 10 array whose
                                // packet is the base part.
                                if (mode == 2) {
                                    Chooser.setActive2(true, unit);
                                    if (getIntField(2, model) > 0) {
                                        Chooser.setInt(2, getIntField(2, model) - delta, model);
                                        int index1 = getIntField(12, active);
                                        ModelData entry = ((ModelData[]) active.slots[20])[index1];
                                        byte kind = (byte) Chooser.readShort(2, active);
                                        int index2 = getIntField(14, active);
                                        ModelData owner = Chooser.getUnit(active).model;
                                        Packet packet = Chooser.pickBuffer(((ModelData[]) owner.slots[10])[index2]);
                                        Packet packet1 = null;
                                        int index6 = ((int[]) active.slots[26])[index1];
                                        // This searches the first int-field-9 children in the
                                        // owner's slot 2 for the first one that holds both
                                        // indices. A match supplies packet1 and switches the
                                        // layout below to its longer form; no match leaves packet1
                                        // null.
                                        for (int count = 0; count < getIntField(9, owner); count++) {
                                            ModelData child = ((ModelData[]) owner.slots[2])[count];
                                            if (Chooser.containsValue(index2, child) && containsValue(index1, child)) {
                                                packet1 = Chooser.pickBuffer(child);
                                                break;
                                            }
                                        }
                                        Packet packet2;
                                        // The first part follows the same rules as the type 44
                                        // entry of mode 1, with item 14 plus the slot 26 value
                                        // whenever the entry's state is not 0.
                                        if (entry.state == 0) {
                                            if (getFourField(active) == 2) {
                                                ModelData holder = Chooser.fetchValue(-2146369510);
                                                packet2 = (Packet) Chooser.getItem(5 + index1, (ModelData) holder.slots[1]);
                                                Chooser.updateChildren(holder);
                                            } else {
                                                packet2 = (Packet) Chooser.getItem(96, activeNext);
                                            }
                                        } else if (packet1 == null) {
                                            packet2 = (Packet) Chooser.getItem(14 + index6, activeNext);
                                        } else {
                                            packet2 = (Packet) Chooser.getItem(14 + index6, activeNext);
                                        }
                                        Packet packet3;
                                        // Kind 0 picks item 97, 98, 115 or 116 depending on
                                        // whether a matching child was found and whether the
                                        // entry's state is 0 with a four-field other than 2; any
                                        // other kind uses item 99.
                                        if (kind == 0) {
                                            if (packet1 == null) {
                                                if (entry.state == 0 && getFourField(active) != 2) {
                                                    packet3 = (Packet) Chooser.getItem(97, activeNext);
                                                } else {
                                                    packet3 = (Packet) Chooser.getItem(98, activeNext);
                                                }
                                            } else if (entry.state == 0 && getFourField(active) != 2) {
                                                packet3 = (Packet) Chooser.getItem(115, activeNext);
                                            } else {
                                                packet3 = (Packet) Chooser.getItem(116, activeNext);
                                            }
                                        } else {
                                            packet3 = (Packet) Chooser.getItem(99, activeNext);
                                        }
                                        // Slot 2 caches the built packet, so content is put
                                        // together and placed only on the mode's first call, and
                                        // the end branch clears it for the next run. Layout: first
                                        // part, then packet3, then either the base packet, or
                                        // (when a child matched) item 106 (left out for kind 2),
                                        // the child's packet and item 117.
                                        if ((Packet) model.slots[2] == null) {
                                            Packet packet4 = new Packet(packet2, 3);
                                            model.slots[2] = packet4;
                                            Chooser.copyInto(packet3, (Packet) model.slots[2]);
                                            if (packet1 == null) {
                                                Chooser.copyInto(packet, (Packet) model.slots[2]);
                                            } else {
                                                if (kind != 2) {
                                                    Chooser.copyInto((Packet) Chooser.getItem(106, activeNext), (Packet) model.slots[2]);
                                                }
                                                Chooser.copyInto(packet1, (Packet) model.slots[2]);
                                                Chooser.copyInto((Packet) Chooser.getItem(117, activeNext), (Packet) model.slots[2]);
                                            }
                                            // Short field 0 holds the negated length that
                                            // attachChildLength reports for the content in unit1's
                                            // style. Short field 1 holds the position, which
                                            // starts at 128.
                                            Chooser.setShort(0, (short) -attachChildLength((Packet) model.slots[2], unit1.style), model);
                                            setContent((Packet) model.slots[2], unit1);
                                            Chooser.setActive2(true, unit1);
                                            Chooser.setShort(1, (short) 128, model);
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        }
                                        // Each call moves unit1 left by a fixed step that delta
                                        // does not scale: 6 when the slot C entry's state is
                                        // non-zero, 3 otherwise. Once the position is no longer
                                        // above the negated length, field 2 is zeroed so the next
                                        // call ends the mode. Example: length 200 gives a limit of
                                        // -200; at step 3, starting from 128, it takes 110 moves
                                        // to reach -202.
                                        if (Chooser.readShort(1, model) > Chooser.readShort(0, model)) {
                                            if (Chooser.getSlotC(active).state != 0) {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 6), model);
                                            } else {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 3), model);
                                            }
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        } else {
                                            Chooser.setInt(2, 0, model);
                                        }
                                        // unit is hidden while the scroll runs; the mode's first
                                        // line shows it again at the start of each call before
                                        // this hides it.
                                        Chooser.setActive2(false, unit);
                                        return;
                                    }
                                    // End of mode 2: the cached packet is dropped, the actor goes
                                    // back to mode 0, unit1 is hidden and unit is shown.
                                    model.slots[2] = null;
                                    Chooser.setInt(2, 0, model);
                                    Chooser.setByte5((byte) 0, active);
                                    Chooser.setActive2(false, unit1);
                                    Chooser.setActive2(true, unit);
                                    Chooser.updateSound(Chooser.getUnit(active));
                                    return;
                                }
                                // Mode 3 shows fixed content on unit and blinks it the way mode 1
                                // does. The slot 27 value picks the content. A value of 0 or above
                                // uses the item 14 plus slot 26 packet alone, unless the
                                // four-field is 2. A negative value starts from item 118, or from
                                // item 5 plus the one-field under the fetched holder when the
                                // four-field is 2.
                                if (mode == 3) {
                                    Chooser.setActive2(true, unit);
                                    byte slotIndex = getOneField(active);
                                    int index = ((int[]) active.slots[27])[slotIndex];
                                    int index1 = ((int[]) active.slots[26])[slotIndex];
                                    Packet packet = null;
                                    Packet packet1 = (Packet) Chooser.getItem(100, activeNext);
                                    Packet packet2 = (Packet) Chooser.getItem(14 + index1, activeNext);
                                    if (index < 0) {
                                        if (getFourField(active) == 2) {
                                            ModelData holder = Chooser.fetchValue(-2146369510);
                                            ModelData holderChild = (ModelData) holder.slots[1];
                                            packet = (Packet) Chooser.getItem(5 + getOneField(active), holderChild);
                                            Chooser.updateChildren(holder);
                                        } else {
                                            packet = (Packet) Chooser.getItem(118, activeNext);
                                        }
                                    }
                                    if ((Packet) model.slots[2] == null) {
                                        if (index >= 0 && getFourField(active) != 2) {
                                            Packet packet3 = new Packet(packet2, 3);
                                            model.slots[2] = packet3;
                                        } else {
                                            Packet packet3 = new Packet(packet, 3);
                                            model.slots[2] = packet3;
                                            // With four-field 2, items 100 and 95 go between the
                                            // starting part and the item 14 plus slot 26 packet.
                                            if (getFourField(active) == 2) {
                                                Chooser.copyInto(packet1, (Packet) model.slots[2]);
                                                Chooser.copyInto((Packet) Chooser.getItem(95, activeNext), (Packet) model.slots[2]);
                                            }
                                            Chooser.copyInto(packet2, (Packet) model.slots[2]);
                                        }
                                        setContent((Packet) model.slots[2], unit);
                                        Chooser.setActive2(true, unit);
                                    }
                                    if (getIntField(2, model) > 0) {
                                        Chooser.setInt(2, getIntField(2, model) - delta, model);
                                        if (getIntField(13, model) > 0) {
                                            Chooser.setInt(13, getIntField(13, model) - delta, model);
                                            return;
                                        }
                                        if (getIntField(1, model) > 0) {
                                            if (unit.active) {
                                                Chooser.setActive2(false, unit);
                                            } else {
                                                Chooser.setActive2(true, unit);
                                            }
                                            Chooser.setInt(13, 100, model);
                                            Chooser.setInt(1, getIntField(1, model) - 1, model);
                                            return;
                                        }
                                        Chooser.setActive2(true, unit);
                                        return;
                                    }
                                    model.slots[2] = null;
                                    Chooser.setInt(2, 0, model);
                                    Chooser.setInt(1, 0, model);
                                    Chooser.setByte5((byte) 0, active);
                                    Chooser.setActive2(false, unit1);
                                    Chooser.setActive2(true, unit);
                                    // At the end, a non-negative slot 27 value leaves item 105 on
                                    // unit. A negative one processes turn 0 on this node and sets
                                    // mode 1, so mode 1's content is shown from the next call.
                                    if (index >= 0) {
                                        setContent((Packet) Chooser.getItem(105, activeNext), unit);
                                        return;
                                    }
                                    processTurn((byte) 0, model);
                                    Chooser.setByte5((byte) 1, active);
                                    return;
                                }
                                // Mode 4 scrolls a list on unit1. It collects, in order, the
                                // holder's children (up to its int field 9) that have at least one
                                // slot 3 reference whose entry in slot 31 of the root's slot 6
                                // node is -1. This scan repeats on every call.
                                if (mode == 4) {
                                    Chooser.setActive2(true, unit);
                                    if (getIntField(2, model) > 0) {
                                        Chooser.setInt(2, getIntField(2, model) - delta, model);
                                        ModelData holder = Chooser.getUnit(active).model;
                                        int index1 = getIntField(9, holder);
                                        int index = 0;
                                        // indices holds six entries, so more than six matching
                                        // children would throw ArrayIndexOutOfBoundsException.
                                        int[] indices = new int[6];
                                        for (int count = 0; count < index1; count++) {
                                            ModelData child = ((ModelData[]) holder.slots[2])[count];
                                            ModelData child2 = (ModelData) getRootNode().buffer.slots[6];
                                            int flagSet = 1;
                                            for (int k = 0; k < Chooser.readInt(1, child); k++) {
                                                if (((int[]) child2.slots[31])[((int[]) child.slots[3])[k]] == -1) {
                                                    flagSet = 0;
                                                    break;
                                                }
                                            }
                                            if (flagSet == 0) {
                                                indices[index] = count;
                                                index++;
                                            }
                                        }
                                        Packet packet = (Packet) Chooser.getItem(101, activeNext);
                                        Packet packet1;
                                        // Item 103 is used when more than one child matches; item
                                        // 102 is used for one match or none.
                                        if (index > 1) {
                                            packet1 = (Packet) Chooser.getItem(103, activeNext);
                                        } else {
                                            packet1 = (Packet) Chooser.getItem(102, activeNext);
                                        }
                                        Packet packet2 = (Packet) Chooser.getItem(104, activeNext);
                                        // Content is item 101, then the match count as a new
                                        // Packet, then packet1, then each matching child's packet
                                        // with item 104 between neighbours but not after the last.
                                        // Example: children 0, 2 and 5 give 101, the count 3, 103,
                                        // child 0, 104, child 2, 104, child 5.
                                        if ((Packet) model.slots[2] == null) {
                                            Packet packet3 = new Packet(packet, 3);
                                            model.slots[2] = packet3;
                                            Packet packet4 = (Packet) model.slots[2];
                                            Chooser.copyInto(new Packet(index, 3), packet4);
                                            Chooser.copyInto(packet1, (Packet) model.slots[2]);
                                            for (int count = 0; count < index; count++) {
                                                Chooser.copyInto(Chooser.pickBuffer(((ModelData[]) holder.slots[2])[indices[count]]), (Packet) model.slots[2]);
                                                if (count != index - 1) {
                                                    Chooser.copyInto(packet2, (Packet) model.slots[2]);
                                                }
                                            }
                                            Chooser.setShort(0, (short) -attachChildLength((Packet) model.slots[2], unit1.style), model);
                                            setContent((Packet) model.slots[2], unit1);
                                            Chooser.setActive2(true, unit1);
                                            Chooser.setShort(1, (short) 128, model);
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        }
                                        if (Chooser.readShort(1, model) > Chooser.readShort(0, model)) {
                                            if (Chooser.getSlotC(active).state != 0) {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 6), model);
                                            } else {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 3), model);
                                            }
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        } else {
                                            Chooser.setInt(2, 0, model);
                                        }
                                        Chooser.setActive2(false, unit);
                                        return;
                                    }
                                    // Ending mode 4 reloads int field 7 to 6000, the countdown
                                    // whose expiry starts mode 4 for type 4.
                                    Chooser.setInt(7, 6000, model);
                                    model.slots[2] = null;
                                    Chooser.setInt(2, 0, model);
                                    Chooser.setByte5((byte) 0, active);
                                    Chooser.setActive2(false, unit1);
                                    Chooser.setActive2(true, unit);
                                    Chooser.updateSound(Chooser.getUnit(active));
                                    return;
                                }
                                // Mode 16 scrolls item 119 on unit1. The item itself is stored in
                                // slot 2, with no new Packet, and nothing is appended to it.
                                if (mode == 16) {
                                    Chooser.setActive2(true, unit);
                                    if (getIntField(2, model) > 0) {
                                        Chooser.setInt(2, getIntField(2, model) - delta, model);
                                        if ((Packet) model.slots[2] == null) {
                                            Packet packet = (Packet) Chooser.getItem(119, activeNext);
                                            model.slots[2] = packet;
                                            Chooser.setShort(0, (short) -attachChildLength((Packet) model.slots[2], unit1.style), model);
                                            setContent((Packet) model.slots[2], unit1);
                                            Chooser.setActive2(true, unit1);
                                            Chooser.setShort(1, (short) 128, model);
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        }
                                        if (Chooser.readShort(1, model) > Chooser.readShort(0, model)) {
                                            if (Chooser.getSlotC(active).state != 0) {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 6), model);
                                            } else {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 3), model);
                                            }
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        } else {
                                            Chooser.setInt(2, 0, model);
                                        }
                                        Chooser.setActive2(false, unit);
                                        return;
                                    }
                                    // Ending mode 16 reloads int field 12 to 5000, the countdown
                                    // that starts mode 16 for type 12.
                                    Chooser.setInt(12, 5000, model);
                                    model.slots[2] = null;
                                    Chooser.setInt(2, 0, model);
                                    Chooser.setByte5((byte) 0, active);
                                    Chooser.setActive2(false, unit1);
                                    Chooser.setActive2(true, unit);
                                    Chooser.updateSound(Chooser.getUnit(active));
                                    return;
                                }
                                if (mode == 6) {
                                    // Mode 6 sets item 120 on unit for type 21 and item 121 for
                                    // any other type, again on every call, then blinks using the
                                    // same fields as mode 1.
                                    Packet packet;
                                    if (type2 == 21) {
                                        packet = (Packet) Chooser.getItem(120, activeNext);
                                    } else {
                                        packet = (Packet) Chooser.getItem(121, activeNext);
                                    }
                                    if (packet != null) {
                                        setContent(packet, unit);
                                        Chooser.setActive2(true, unit);
                                    }
                                    if (getIntField(2, model) > 0) {
                                        Chooser.setInt(2, getIntField(2, model) - delta, model);
                                        if (getIntField(13, model) > 0) {
                                            Chooser.setInt(13, getIntField(13, model) - delta, model);
                                            return;
                                        }
                                        if (getIntField(1, model) > 0) {
                                            if (unit.active) {
                                                Chooser.setActive2(false, unit);
                                            } else {
                                                Chooser.setActive2(true, unit);
                                            }
                                            Chooser.setInt(13, 100, model);
                                            Chooser.setInt(1, getIntField(1, model) - 1, model);
                                            return;
                                        }
                                        Chooser.setActive2(true, unit);
                                        return;
                                    }
                                    Chooser.setInt(2, 0, model);
                                    Chooser.setInt(1, 0, model);
                                    Chooser.setByte5((byte) 0, active);
                                    Chooser.setActive2(false, unit1);
                                    Chooser.setActive2(true, unit);
                                    Chooser.updateSound(Chooser.getUnit(active));
                                    return;
                                }
                                // Mode 7 scrolls item 121 on unit1 and stores the item itself in
                                // slot 2; when it ends, it also clears the toggle count in field
                                // 1.
                                if (mode == 7) {
                                    Chooser.setActive2(true, unit);
                                    if (getIntField(2, model) > 0) {
                                        Chooser.setInt(2, getIntField(2, model) - delta, model);
                                        if ((Packet) model.slots[2] == null) {
                                            Packet packet = (Packet) Chooser.getItem(121, activeNext);
                                            model.slots[2] = packet;
                                            Chooser.setShort(0, (short) -attachChildLength((Packet) model.slots[2], unit1.style), model);
                                            setContent((Packet) model.slots[2], unit1);
                                            Chooser.setActive2(true, unit1);
                                            Chooser.setShort(1, (short) 128, model);
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        }
                                        if (Chooser.readShort(1, model) > Chooser.readShort(0, model)) {
                                            if (Chooser.getSlotC(active).state != 0) {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 6), model);
                                            } else {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 3), model);
                                            }
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        } else {
                                            Chooser.setInt(2, 0, model);
                                        }
                                        Chooser.setActive2(false, unit);
                                        return;
                                    }
                                    model.slots[2] = null;
                                    Chooser.setInt(2, 0, model);
                                    Chooser.setInt(1, 0, model);
                                    Chooser.setByte5((byte) 0, active);
                                    Chooser.setActive2(false, unit1);
                                    Chooser.setActive2(true, unit);
                                    Chooser.updateSound(Chooser.getUnit(active));
                                    return;
                                }
                                // Modes 9 to 13 show fixed content on unit and blink like mode 1.
                                // Modes 11 and 13 build a packet from item 14 plus the slot 26
                                // value at the index that readValue returns, followed by item 109
                                // or 111. The other three use items 107, 108 and 110 unchanged.
                                if (mode == 9 || mode == 10 || mode == 11 || mode == 12 || mode == 13) {
                                    Packet packet = null;
                                    if (mode == 9) {
                                        packet = (Packet) Chooser.getItem(107, activeNext);
                                    } else if (mode == 10) {
                                        packet = (Packet) Chooser.getItem(108, activeNext);
                                    } else if (mode == 11) {
                                        int found = Chooser.readValue(active);
                                        // This packet is built again on every call, because these
                                        // modes do not cache in slot 2.
                                        Packet packet1 = new Packet((Packet) Chooser.getItem(14 + ((int[]) active.slots[26])[found], activeNext), 3);
                                        packet = packet1;
                                        Chooser.copyInto((Packet) Chooser.getItem(109, activeNext), packet1);
                                    } else if (mode == 12) {
                                        packet = (Packet) Chooser.getItem(110, activeNext);
                                    } else if (mode == 13) {
                                        int found = Chooser.readValue(active);
                                        Packet packet1 = new Packet((Packet) Chooser.getItem(14 + ((int[]) active.slots[26])[found], activeNext), 3);
                                        packet = packet1;
                                        Chooser.copyInto((Packet) Chooser.getItem(111, activeNext), packet1);
                                    }
                                    if (packet != null) {
                                        setContent(packet, unit);
                                        Chooser.setActive2(true, unit);
                                    }
                                    if (getIntField(2, model) > 0) {
                                        Chooser.setInt(2, getIntField(2, model) - delta, model);
                                        if (getIntField(13, model) > 0) {
                                            Chooser.setInt(13, getIntField(13, model) - delta, model);
                                            return;
                                        }
                                        if (getIntField(1, model) > 0) {
                                            if (unit.active) {
                                                Chooser.setActive2(false, unit);
                                            } else {
                                                Chooser.setActive2(true, unit);
                                            }
                                            Chooser.setInt(13, 100, model);
                                            Chooser.setInt(1, getIntField(1, model) - 1, model);
                                            return;
                                        }
                                        Chooser.setActive2(true, unit);
                                        return;
                                    }
                                    Chooser.setInt(2, 0, model);
                                    Chooser.setInt(1, 0, model);
                                    Chooser.setByte5((byte) 0, active);
                                    Chooser.setActive2(false, unit1);
                                    Chooser.setActive2(true, unit);
                                    Chooser.updateSound(Chooser.getUnit(active));
                                    return;
                                }
                                // Mode 14 scrolls item 112 followed by the packet of the holder
                                // child named in slot 29 at the index held in this node's int
                                // field 4.
                                if (mode == 14) {
                                    Chooser.setActive2(true, unit);
                                    if (getIntField(2, model) > 0) {
                                        Chooser.setInt(2, getIntField(2, model) - delta, model);
                                        Packet packet = (Packet) Chooser.getItem(112, activeNext);
                                        ModelData holder = Chooser.getUnit(active).model;
                                        int index1 = getIntField(4, model);
                                        Packet packet1 = Chooser.pickBuffer(Chooser.getChild(((int[]) active.slots[29])[index1], holder));
                                        if ((Packet) model.slots[2] == null) {
                                            Packet packet2 = new Packet(packet, 3);
                                            model.slots[2] = packet2;
                                            Chooser.copyInto(packet1, (Packet) model.slots[2]);
                                            Chooser.setShort(0, (short) -attachChildLength((Packet) model.slots[2], unit1.style), model);
                                            setContent((Packet) model.slots[2], unit1);
                                            Chooser.setActive2(true, unit1);
                                            Chooser.setShort(1, (short) 128, model);
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        }
                                        if (Chooser.readShort(1, model) > Chooser.readShort(0, model)) {
                                            if (Chooser.getSlotC(active).state != 0) {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 6), model);
                                            } else {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 3), model);
                                            }
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        } else {
                                            Chooser.setInt(2, 0, model);
                                        }
                                        Chooser.setActive2(false, unit);
                                        return;
                                    }
                                    // When mode 14 ends, int field 7 is reloaded to 6000. Unless
                                    // the four-field is 2, the actor moves straight to mode 15 and
                                    // turn 4 runs; otherwise it returns to mode 0.
                                    Chooser.setInt(7, 6000, model);
                                    model.slots[2] = null;
                                    Chooser.setInt(2, 0, model);
                                    Chooser.setActive2(false, unit1);
                                    Chooser.setActive2(true, unit);
                                    Chooser.updateSound(Chooser.getUnit(active));
                                    if (getFourField(active) != 2) {
                                        Chooser.setByte5((byte) 15, active);
                                        processTurn((byte) 4, model);
                                        return;
                                    }
                                    Chooser.setByte5((byte) 0, active);
                                    Chooser.updateSound(Chooser.getUnit(active));
                                    return;
                                }
                                // Mode 15 scrolls item 113, then the active node's int field 17 as
                                // a new Packet, then item 114. Example: 113, 7, 114 when field 17
                                // is 7.
                                if (mode == 15) {
                                    Chooser.setActive2(true, unit);
                                    if (getIntField(2, model) > 0) {
                                        Chooser.setInt(2, getIntField(2, model) - delta, model);
                                        Packet packet = (Packet) Chooser.getItem(113, activeNext);
                                        Packet packet1 = (Packet) Chooser.getItem(114, activeNext);
                                        int index1 = getIntField(17, active);
                                        if ((Packet) model.slots[2] == null) {
                                            Packet packet2 = new Packet(packet, 3);
                                            model.slots[2] = packet2;
                                            Packet packet3 = (Packet) model.slots[2];
                                            Chooser.copyInto(new Packet(index1, 3), packet3);
                                            Chooser.copyInto(packet1, (Packet) model.slots[2]);
                                            Chooser.setShort(0, (short) -attachChildLength((Packet) model.slots[2], unit1.style), model);
                                            setContent((Packet) model.slots[2], unit1);
                                            Chooser.setActive2(true, unit1);
                                            Chooser.setShort(1, (short) 128, model);
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        }
                                        if (Chooser.readShort(1, model) > Chooser.readShort(0, model)) {
                                            if (Chooser.getSlotC(active).state != 0) {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 6), model);
                                            } else {
                                                Chooser.setShort(1, (short) (Chooser.readShort(1, model) - 3), model);
                                            }
                                            setLocation(Chooser.readShort(1, model), (short) 0, unit1);
                                        } else {
                                            Chooser.setInt(2, 0, model);
                                        }
                                        Chooser.setActive2(false, unit);
                                        return;
                                    }
                                    Chooser.setInt(7, 6000, model);
                                    model.slots[2] = null;
                                    Chooser.setInt(2, 0, model);
                                    Chooser.setByte5((byte) 0, active);
                                    Chooser.setActive2(false, unit1);
                                    Chooser.setActive2(true, unit);
                                    Chooser.updateSound(Chooser.getUnit(active));
                                }
                            }
                            // Any other mode, such as 0, 5 or 8, does nothing in the display step.
                            return;
                        }
                        // Tag 19 block. When int slot 0 is 17 and state is 0, slot 1 accumulates
                        // delta. At 3000 or more, the menu in root slot 8 is set up with 0 and the
                        // result is kept in slot 4; state is then set to 1 and slots 2 and 3 are
                        // cleared. Example with delta 16: 188 calls reach 3008.
                        if (Chooser.readInt(0, model) == 17 && model.state == 0) {
                            setIntSlot(1, Chooser.readInt(1, model) + delta, model);
                            if (Chooser.readInt(1, model) >= 3000) {
                                setIntSlot(4, Chooser.setupMenu(0, (ModelData) getRootNode().buffer.slots[8]), model);
                                model.state = 1;
                                setIntSlot(3, 0, model);
                                setIntSlot(2, 0, model);
                                return;
                            }
                        } else {
                            // With slot 0 not 17 and state 0, the unit in slot 1 is removed from
                            // its list. With state non-zero, slot 2 accumulates delta instead, and
                            // stopPlayback runs on every call once it reaches 3000. Slot 0 equal
                            // to 17 with state non-zero does nothing.
                            if (Chooser.readInt(0, model) != 17 && model.state == 0) {
                                Chooser.removeFromList((Unit) model.slots[1]);
                                return;
                            }
                            if (Chooser.readInt(0, model) != 17) {
                                setIntSlot(2, Chooser.readInt(2, model) + delta, model);
                                if (Chooser.readInt(2, model) >= 3000) {
                                    Chooser.stopPlayback(model);
                                }
                            }
                        }
                        return;
                    }
                    // Tag 87 block. flag decides what applyFlag gets for slot 7 at the end, and
                    // index decides the kind given to slot 6. Both priorities are read before the
                    // child update below runs.
                    boolean flag = true;
                    int value7 = Chooser.getPriority((ModelData) model.slots[7]);
                    int value6 = Chooser.getPriority((ModelData) model.slots[6]);
                    int index = value6;
                    Packet packet = null;
                    Packet packet1 = null;
                    // Slot 9 is both the node shaken here and, further down, the target of the
                    // selection steps. tickView runs on every call; the shake counts int field 2
                    // down by one per call, not by delta, and calls resetView when the field
                    // reaches 0.
                    if ((ModelData) model.slots[9] != null) {
                        ModelData actor = (ModelData) model.slots[9];
                        tickView(delta, actor);
                        if (getIntField(2, actor) != 0) {
                            Chooser.setInt(2, getIntField(2, actor) - 1, actor);
                            if (getIntField(2, actor) <= 0) {
                                resetView(actor);
                            } else {
                                int step = 0;
                                int step2 = 0;
                                // The offset cycles through four directions taken from int field
                                // 1: 0 gives (2, 0), 1 gives (0, -2), 2 gives (-2, 0) and 3 gives
                                // (0, 2); any other value gives (0, 0). The field then advances
                                // modulo 4, so 3 wraps to 0.
                                switch (getIntField(1, actor)) {
                                    case 0:
                                        step = 2;
                                        step2 = 0;
                                        break;
                                    case 1:
                                        step = 0;
                                        step2 = -2;
                                        break;
                                    case 2:
                                        step = -2;
                                        step2 = 0;
                                        break;
                                    case 3:
                                        step = 0;
                                        step2 = 2;
                                        break;
                                    default:
                                        break;
                                }
                                Chooser.setInt(1, (getIntField(1, actor) + 1) % 4, actor);
                                Chooser.setBounds((short) step, (short) step2, (short) 128, (short) 128, getRootNode());
                            }
                        }
                    }
                    // The slot 8 child is updated first, with its own tag, so every decision below
                    // sees the child as it stands after this call's update.
                    if ((ModelData) model.slots[8] != null) {
                        advance(frame, delta, (ModelData) model.slots[8]);
                    }
                    ModelData actor = (ModelData) getRootNode().buffer.slots[6];
                    byte type = getThreeField(actor);
                    ModelData target = (ModelData) model.slots[9];
                    // Selection steps run only when slot 9 is set and the active entry's slot 20
                    // element at short field 1 has a non-zero state; short field 3, read as a
                    // byte, picks the rule. For 4 and 6, a chooseMove result above 0 (second
                    // argument 0 or 1, count 1) applies one selection.
                    if (target != null && ((ModelData[]) actor.slots[20])[(byte) Chooser.readShort(1, actor)].state != 0) {
                        if ((byte) Chooser.readShort(3, actor) == 4) {
                            ModelData found = (ModelData) actor.slots[11];
                            if (Chooser.chooseMove(target, 0, (byte) Chooser.readShort(1, actor), 1, found) > 0) {
                                setSelection(readCountThree((ModelData) actor.slots[11]), target);
                            }
                        } else if ((byte) Chooser.readShort(3, actor) == 6) {
                            ModelData found = (ModelData) actor.slots[11];
                            if (Chooser.chooseMove(target, 1, (byte) Chooser.readShort(1, actor), 1, found) > 0) {
                                setSelection(readCountThree((ModelData) actor.slots[11]), target);
                            }
                        } else if ((byte) Chooser.readShort(3, actor) == 12) {
                            // For 12, a non-positive count in slot 28 at that index processes turn
                            // 42 instead; otherwise that count is passed to chooseMove and the
                            // result is drained below.
                            if (((int[]) actor.slots[28])[(byte) Chooser.readShort(1, actor)] <= 0) {
                                processTurn((byte) 42, actor);
                            } else {
                                ModelData found = (ModelData) actor.slots[11];
                                if (Chooser.chooseMove(target, 1, (byte) Chooser.readShort(1, actor), ((int[]) actor.slots[28])[(byte) Chooser.readShort(1, actor)], found) > 0) {
                                    // This drains a 42-bucket tally in slot 11's node. While int
                                    // slot 1 is non-zero, the first bucket above 0 has its index
                                    // stored in slot 3 and its amount in slot 4, is zeroed, and
                                    // its amount is taken off slot 1. The loop stops when no
                                    // bucket is found or slot 1 reaches 0. Each pass applies
                                    // readCountThree's pick readCountFour times. Example: buckets
                                    // 1 and 3 holding 2 and 3 with slot 1 at 5 give two passes.
                                    while (true) {
                                        ModelData found2 = (ModelData) actor.slots[11];
                                        int more;
                                        if (Chooser.readInt(1, found2) != 0) {
                                            setIntSlot(4, 0, found2);
                                            int j = 0;
                                            while (j < 42) {
                                                if (((int[]) found2.slots[4])[j] <= 0) {
                                                    j++;
                                                    continue;
                                                }
                                                setIntSlot(3, j, found2);
                                                setIntSlot(4, ((int[]) found2.slots[4])[j], found2);
                                                ((int[]) found2.slots[4])[j] = 0;
                                                setIntSlot(1, Chooser.readInt(1, found2) - Chooser.readInt(4, found2), found2);
                                                break;
                                            }
                                            if (Chooser.readInt(4, found2) > 0) {
                                                more = 1;
                                            } else {
                                                more = 0;
                                            }
                                        } else {
                                            more = 0;
                                        }
                                        if (more == 0) {
                                            break;
                                        }
                                        int pick = readCountThree((ModelData) actor.slots[11]);
                                        int count = readCountFour((ModelData) actor.slots[11]);
                                        while (count-- > 0) {
                                            applyAction(pick, target);
                                        }
                                    }
                                }
                            }
                        } else if ((byte) Chooser.readShort(3, actor) == 21) {
                            // For 21, int field 5 of the active entry steps a sequence from 0 to 6
                            // across calls. found and pick come from slot 11 on each call, and a
                            // found of -1 restarts at step 0. savedCount and savedOffset are
                            // captured before anything changes in this call.
                            int found = Chooser.readCount2((ModelData) actor.slots[11]);
                            if (found == -1) {
                                Chooser.setInt(5, 0, actor);
                            }
                            int pick = readCountThree((ModelData) actor.slots[11]);
                            short savedCount = target.count;
                            short savedOffset = Chooser.readShort(0, target);
                            // A non-zero short field 0 on the active entry skips the staged steps:
                            // on success both actions are applied at once and field 5 stays 0. A
                            // failed chooseMove on either starting path resets field 5, processes
                            // turn 52 and calls setFlagAndUpdate(false) on target.
                            if (Chooser.readShort(0, actor) != 0 && getIntField(5, actor) == 0) {
                                ModelData found2 = (ModelData) actor.slots[11];
                                if (Chooser.chooseMove(target, 2, (byte) Chooser.readShort(1, actor), 0, found2) > 0) {
                                    int found1 = Chooser.readCount2((ModelData) actor.slots[11]);
                                    int pick2 = readCountThree((ModelData) actor.slots[11]);
                                    applyAction(found1, target);
                                    applyAction(pick2, target);
                                } else {
                                    Chooser.setInt(5, 0, actor);
                                    processTurn((byte) 52, actor);
                                    setFlagAndUpdate(false, target);
                                }
                            } else if (getIntField(5, actor) == 0) {
                                // Step 0 calls setFlagEqual with found, updates the sound of the
                                // unit in slot 12, sets target.limit and B, and moves on to step
                                // 1.
                                ModelData found2 = (ModelData) actor.slots[11];
                                if (Chooser.chooseMove(target, 2, (byte) Chooser.readShort(1, actor), 0, found2) > 0) {
                                    Chooser.setFlagEqual(Chooser.readCount2((ModelData) actor.slots[11]), target);
                                    Chooser.updateSound((Unit) actor.slots[12]);
                                    target.limit = 1;
                                    Chooser.setB(true, target);
                                    Chooser.setInt(5, getIntField(5, actor) + 1, actor);
                                } else {
                                    Chooser.setInt(5, 0, actor);
                                    processTurn((byte) 52, actor);
                                    setFlagAndUpdate(false, target);
                                }
                            } else if (getIntField(5, actor) == 1) {
                                // Step 1 repeats this setting on every call, calling setFlagEqual
                                // only when readField21 differs. It moves on once target's count
                                // and short field 0, as captured at the start of the call, equal
                                // the found child's priority and count; limit and B are then
                                // cleared.
                                if (readField21(actor) != found) {
                                    Chooser.setFlagEqual(found, target);
                                }
                                Chooser.updateSound((Unit) actor.slots[12]);
                                target.limit = 1;
                                Chooser.setB(true, target);
                                if (savedCount == Chooser.getChild(found, target).priority && savedOffset == Chooser.getChild(found, target).count) {
                                    target.limit = 0;
                                    Chooser.setB(false, target);
                                    Chooser.setInt(5, getIntField(5, actor) + 1, actor);
                                }
                            } else if (getIntField(5, actor) == 2) {
                                // Step 2 applies the selection for found and moves on to step 3.
                                setSelection(found, target);
                                Chooser.setInt(5, getIntField(5, actor) + 1, actor);
                            } else if (getIntField(5, actor) == 3) {
                                // Steps 3 and 5 wait while int field 0 is at most int field 1 and
                                // short field 0 is 0, adding 1 per call. Example: from 0, with
                                // field 1 at 2, they wait three calls and proceed on the fourth.
                                // Step 3 then starts the pick the way step 0 started found.
                                if (getIntField(0, actor) <= getIntField(1, actor) && Chooser.readShort(0, actor) == 0) {
                                    Chooser.setInt(0, getIntField(0, actor) + 1, actor);
                                } else {
                                    Chooser.setInt(0, 0, actor);
                                    Chooser.setFlagEqual(pick, target);
                                    Chooser.updateSound((Unit) actor.slots[12]);
                                    target.limit = 1;
                                    Chooser.setB(true, target);
                                    Chooser.setInt(5, getIntField(5, actor) + 1, actor);
                                }
                            } else if (getIntField(5, actor) == 4) {
                                // Step 4 mirrors step 1 for pick, comparing against the pick
                                // child.
                                Chooser.setFlagEqual(pick, target);
                                Chooser.updateSound((Unit) actor.slots[12]);
                                target.limit = 1;
                                Chooser.setB(true, target);
                                if (savedCount == Chooser.getChild(pick, target).priority && savedOffset == Chooser.getChild(pick, target).count) {
                                    target.limit = 0;
                                    Chooser.setB(false, target);
                                    Chooser.setInt(5, getIntField(5, actor) + 1, actor);
                                }
                            } else if (getIntField(5, actor) == 5) {
                                // After the same wait, step 5 applies the selection for pick.
                                if (getIntField(0, actor) <= getIntField(1, actor) && Chooser.readShort(0, actor) == 0) {
                                    Chooser.setInt(0, getIntField(0, actor) + 1, actor);
                                } else {
                                    Chooser.setInt(0, 0, actor);
                                    setSelection(pick, target);
                                    Chooser.setInt(5, getIntField(5, actor) + 1, actor);
                                }
                            } else if (getIntField(5, actor) == 6) {
                                // Step 6 loops back: int field 2 at -1 restarts at step 0, or at
                                // step 1 when found is set; int field 8 at -1 returns to step 3.
                                // Otherwise B is cleared and the selection is applied again while
                                // staying at step 6.
                                if (getIntField(2, actor) == -1) {
                                    if (found == -1) {
                                        Chooser.setInt(5, 0, actor);
                                    } else {
                                        Chooser.setInt(5, 1, actor);
                                    }
                                } else if (getIntField(8, actor) == -1) {
                                    Chooser.setInt(5, 3, actor);
                                } else {
                                    Chooser.setB(false, target);
                                    setSelection(pick, target);
                                }
                            }
                        } else if ((byte) Chooser.readShort(3, actor) == 23) {
                            // For 23 with readField3 at 0, chooseMove gets one less than slot 32's
                            // value at found2 as its count, and readCountFour is stored as int
                            // slot 1 of the chosen slot 20 entry.
                            if (readField3(actor) == 0) {
                                ModelData found = (ModelData) actor.slots[11];
                                byte kind = (byte) Chooser.readShort(1, actor);
                                int found2 = Chooser.readCount2((ModelData) actor.slots[11]);
                                Chooser.chooseMove(target, 3, kind, ((int[]) actor.slots[32])[found2] - 1, found);
                                ModelData other = ((ModelData[]) actor.slots[20])[(byte) Chooser.readShort(1, actor)];
                                setIntSlot(1, readCountFour((ModelData) actor.slots[11]), other);
                            }
                        } else if ((byte) Chooser.readShort(3, actor) == 36) {
                            // For 36, the same store is made on success and both actions are
                            // applied; a failed chooseMove processes turn 42.
                            ModelData found = (ModelData) actor.slots[11];
                            if (Chooser.chooseMove(target, 4, (byte) Chooser.readShort(1, actor), 0, found) > 0) {
                                int found2 = Chooser.readCount2((ModelData) actor.slots[11]);
                                int pick = readCountThree((ModelData) actor.slots[11]);
                                ModelData other = ((ModelData[]) actor.slots[20])[(byte) Chooser.readShort(1, actor)];
                                setIntSlot(1, readCountFour((ModelData) actor.slots[11]), other);
                                applyAction(found2, target);
                                applyAction(pick, target);
                            } else {
                                processTurn((byte) 42, actor);
                            }
                        }
                    }
                    // A non-zero state in the slot C entry maps the active type to a turn code or
                    // an input; types without a case do nothing. Otherwise, when slot 9 is set, a
                    // non-zero state on the slot 8 child is cleared and input 20 goes to slot 9,
                    // except for type 12.
                    ModelData found = Chooser.getSlotC(actor);
                    if (found.state != 0) {
                        switch (type) {
                            case 5:
                                processTurn((byte) 3, actor);
                                break;
                            case 7:
                                processTurn((byte) 4, actor);
                                break;
                            case 9:
                                processTurn((byte) 6, actor);
                                break;
                            case 11:
                                processTurn((byte) 8, actor);
                                break;
                            case 13:
                                {
                                    processInput(5, (ModelData) model.slots[8]);
                                    break;
                                }
                            case 15:
                                processTurn((byte) 11, actor);
                                break;
                            case 16:
                                processTurn((byte) 12, actor);
                                break;
                            case 17:
                                processTurn((byte) 13, actor);
                                break;
                            case 18:
                                processTurn((byte) 14, actor);
                                break;
                            case 19:
                                processTurn((byte) 15, actor);
                                break;
                            case 20:
                                processTurn((byte) 16, actor);
                                break;
                            case 23:
                                // For type 23, readField3 values of -1, 0 and 1 set slot 9's state
                                // to 1 and send input 4, 20 and 20 respectively; other values do
                                // nothing.
                                if (readField3(actor) == -1) {
                                    ((ModelData) model.slots[9]).state = 1;
                                    processInput(4, (ModelData) model.slots[9]);
                                    break;
                                }
                                if (readField3(actor) == 0) {
                                    ((ModelData) model.slots[9]).state = 1;
                                    processInput(20, (ModelData) model.slots[9]);
                                    break;
                                }
                                if (readField3(actor) == 1) {
                                    ((ModelData) model.slots[9]).state = 1;
                                    processInput(20, (ModelData) model.slots[9]);
                                }
                                break;
                            case 33:
                            case 34:
                            case 35:
                                processTurn((byte) 24, actor);
                                break;
                            case 38:
                                processTurn((byte) 27, actor);
                                break;
                            case 39:
                                processTurn((byte) 28, actor);
                                break;
                            default:
                                break;
                        }
                    } else if ((ModelData) model.slots[9] != null && ((ModelData) model.slots[8]).state != 0) {
                        ((ModelData) model.slots[8]).state = 0;
                        if (type != 12) {
                            processInput(20, (ModelData) model.slots[9]);
                        }
                    }
                    // Label candidates come from the slot 1 node under slot 10: items 123, 2 and
                    // 124 to 129. Types 30, 31, 40 and 41 preset item 2 for slot 7 and item 123
                    // for slot 6.
                    ModelData active = (ModelData) ((ModelData) model.slots[10]).slots[1];
                    Packet packet2 = (Packet) Chooser.getItem(123, active);
                    Packet packet3 = (Packet) Chooser.getItem(2, active);
                    Packet packet4 = (Packet) Chooser.getItem(124, active);
                    Packet packet5 = (Packet) Chooser.getItem(125, active);
                    Packet packet6 = (Packet) Chooser.getItem(126, active);
                    Packet packet7 = (Packet) Chooser.getItem(127, active);
                    Packet packet8 = (Packet) Chooser.getItem(128, active);
                    Packet packet9 = (Packet) Chooser.getItem(129, active);
                    if (type == 30 || type == 40 || type == 41 || type == 31) {
                        packet = packet3;
                        packet1 = packet2;
                    }
                    // With a non-zero slot C state, slot 7 gets item 2 for types 10, 30, 40 and 41
                    // and item 129 otherwise. Both slots keep their priorities from the start of
                    // the call as kinds, applyFlag(true) is called on each, and the method
                    // returns.
                    if (found.state != 0) {
                        Packet packet10;
                        if (type != 10 && type != 30 && type != 40 && type != 41) {
                            packet10 = packet9;
                        } else {
                            packet10 = packet3;
                        }
                        if (packet10 != null) {
                            setLabel(packet10, (ModelData) model.slots[7]);
                        }
                        if (packet1 != null) {
                            setLabel(packet1, (ModelData) model.slots[6]);
                        }
                        Chooser.setKind(value7, (ModelData) model.slots[7]);
                        Chooser.setKind(value6, (ModelData) model.slots[6]);
                        Chooser.applyFlag(true, (ModelData) model.slots[7]);
                        Chooser.applyFlag(true, (ModelData) model.slots[6]);
                        return;
                    }
                    // Otherwise slot 6's kind is its own priority, or -10 when the slot 8 child's
                    // int field 9 is not positive; type 13 overrides it with 25.
                    if (getIntField(9, (ModelData) model.slots[8]) <= 0) {
                        index = -10;
                    }
                    // Type 43, and type 36 with no slot 8 node under slot 9, use items 124 and
                    // 123. Type 21 with no such node, or type 23 with readField3 not -1, use 123
                    // for slot 6 and 125 for slot 7; when slot 9's int field 2 is positive, slot 7
                    // gets applyFlag(false) instead. Type 23 with -1 uses 127 and 123, type 24
                    // gives slot 7 applyFlag(false), and any other type uses items 2 and 123.
                    if (type != 43 && (type != 36 || ((ModelData) ((ModelData) model.slots[9]).slots[8]) != null)) {
                        if (type == 21 && ((ModelData) ((ModelData) model.slots[9]).slots[8]) == null || type == 23 && readField3(actor) != -1) {
                            packet1 = packet2;
                            if (getIntField(2, (ModelData) model.slots[9]) > 0) {
                                flag = false;
                            } else {
                                packet = packet5;
                            }
                        } else if (type == 23 && readField3(actor) == -1) {
                            packet = packet7;
                            packet1 = packet2;
                        } else if (type == 24) {
                            flag = false;
                        } else if (type == 13) {
                            // Type 13 gives slot 6 item 128 only when the active entry's slot 9
                            // boolean at short field 1 is false. Slot 7 gets item 126 when
                            // hasFlagSet(false) holds, and applyFlag(false) otherwise.
                            if (((boolean[]) actor.slots[9])[(byte) Chooser.readShort(1, actor)]) {
                                index = 25;
                            } else {
                                packet1 = packet8;
                                index = 25;
                            }
                            if (hasFlagSet(false, actor)) {
                                packet = packet6;
                            } else {
                                flag = false;
                            }
                        } else {
                            packet = packet3;
                            packet1 = packet2;
                        }
                    } else {
                        packet = packet4;
                        packet1 = packet2;
                    }
                    // A null packet leaves the existing label in place; slot 6's kind comes from
                    // index here instead of from its priority.
                    if (packet != null) {
                        setLabel(packet, (ModelData) model.slots[7]);
                    }
                    if (packet1 != null) {
                        setLabel(packet1, (ModelData) model.slots[6]);
                    }
                    Chooser.setKind(value7, (ModelData) model.slots[7]);
                    Chooser.setKind(index, (ModelData) model.slots[6]);
                    Chooser.applyFlag(flag, (ModelData) model.slots[7]);
                    Chooser.applyFlag(true, (ModelData) model.slots[6]);
                    return;
                }
                // Tag 85 or 25 block. Int slot 5 accumulates delta. Once it is strictly above slot
                // 4, the unit in slot 2 is removed from its list and processKey(-103) runs, on
                // every call while that holds. Example: with slot 4 at 1000 and delta 16, this
                // first happens after 63 calls (1008).
                setIntSlot(5, Chooser.readInt(5, model) + delta, model);
                if (Chooser.readInt(5, model) > Chooser.readInt(4, model)) {
                    Chooser.removeFromList((Unit) model.slots[2]);
                    Chooser.processKey(-103, model);
                }
                return;
            }
            // Tag 9 block, active only while state is non-zero. Slot 2 is a random wait. When it
            // drops below 0, the int table in slot 3 at row slot 1 and column slot 0 is sent event
            // -119, then on the next expiry -121, and the column advances. Example: column 0 gets
            // -119, then -121, then column 1 gets -119.
            if (model.state != 0) {
                setIntSlot(2, Chooser.readInt(2, model) - delta, model);
                if (Chooser.readInt(2, model) < 0) {
                    Unit marker = getRootNode().marker;
                    int index = ((int[][]) model.slots[3])[Chooser.readInt(1, model)][Chooser.readInt(0, model)];
                    if (model.phase != 0) {
                        Chooser.sendEvent(marker, -121, index, marker);
                        model.phase = 0;
                        setIntSlot(0, Chooser.readInt(0, model) + 1, model);
                    } else {
                        Chooser.sendEvent(marker, -119, index, marker);
                        model.phase = 1;
                    }
                    // The next wait comes from randomShort(0, 100). Columns 0 to 127 are read, so
                    // each row used needs at least 128 entries. When the column reaches 128, row 0
                    // runs execute on the node and any other row runs stopPlaying.
                    setIntSlot(2, Chooser.randomShort((short) 0, (short) 100), model);
                    if (Chooser.readInt(0, model) >= 128) {
                        if (Chooser.readInt(1, model) == 0) {
                            Chooser.execute(model);
                            return;
                        }
                        Chooser.stopPlaying(model);
                    }
                }
            }
            return;
        }
        // Tag 99 block. readField2 gives each node's stage. Slot 3 holds a node being taken down;
        // a node in slot 2 is either promoted into slot 1 during teardown or, at stage 2, linked
        // to the slot 1 node. Slot 1's node moves to slot 0 when its stage reads 2.
        if ((ModelData) model.slots[3] != null) {
            ModelData actor = (ModelData) model.slots[3];
            // A stage of 3 on the slot 3 node is passed to setShortTwo(4), and the stage 4 test
            // follows directly in the same call.
            if (Chooser.readField2(actor) == 3) {
                setShortTwo(4, actor);
            }
            if (Chooser.readField2(actor) == 4) {
                // A node queued in slot 2 replaces slot 1 before the teardown decision, so the
                // checks below use the newest incoming node.
                if ((ModelData) model.slots[2] != null) {
                    model.slots[1] = (ModelData) model.slots[2];
                    model.slots[2] = null;
                }
                ModelData current = (ModelData) model.slots[1];
                Unit unit = getRootNode();
                int index;
                // flagIndex is 1 when the incoming node is set but not reachable, or when it is
                // the slot 3 node itself and the short in its slot 4 node differs from
                // currentShortValue(). Teardown is held back only when flagIndex is 1 and the
                // root's slot 7 node has state 0; that node is then focused and the test repeats
                // on later calls.
                if (current != null && !isReachable(current)) {
                    index = 1;
                } else {
                    index = 0;
                }
                int flagIndex;
                if (index == 0 && (current != actor || readShortField((ModelData) actor.slots[4]) == currentShortValue())) {
                    flagIndex = 0;
                } else {
                    flagIndex = 1;
                }
                ModelData wait = (ModelData) unit.buffer.slots[7];
                if (flagIndex != 0 && wait.state == 0) {
                    setFocused(true, wait);
                } else {
                    ModelData active = (ModelData) getRootNode().buffer.slots[6];
                    // An incoming size of 14 with an outgoing size of 15 also releases the
                    // resources of the root's slot 6 entry.
                    if (Chooser.sizeOf((ModelData) model.slots[1]) == 14 && Chooser.sizeOf((ModelData) model.slots[3]) == 15) {
                        Chooser.releaseResources(active);
                    }
                    // Order matters here: the node is detached and released, its stage is set to 0
                    // and its slot 2 is cleared before System.gc() is requested. Its size is read
                    // after the release, and a size of 4 makes slot 6 lay out again after the gc
                    // request.
                    ModelData actor2 = (ModelData) model.slots[3];
                    attachChild(null, actor2);
                    Chooser.releaseResources(actor2);
                    setShortTwo(0, actor2);
                    actor2.slots[2] = null;
                    int sized = 0;
                    if (Chooser.sizeOf(actor2) == 4) {
                        sized = 1;
                    }
                    System.gc();
                    if (sized != 0) {
                        Chooser.layoutNode((ModelData) getRootNode().buffer.slots[6]);
                    }
                    model.slots[3] = null;
                    ModelData buffer5 = (ModelData) unit.buffer.slots[5];
                    // The first 29 entries of slot 1 in the root's slot 5 node are scanned. An
                    // entry that is enabled and reachable, has bit 0x4000 set in int slot 1, and
                    // has a short different from currentShortValue() is unlinked.
                    for (int i = 0; i < 29; i++) {
                        ModelData item = ((ModelData[]) buffer5.slots[1])[i];
                        if (item != null && isEnabled(item) && isReachable(item)) {
                            int flagSet = 0;
                            if ((Chooser.readInt(1, item) & 0x4000) != 0 && readShortField(item) != currentShortValue()) {
                                flagSet = 1;
                            }
                            if (flagSet != 0) {
                                Chooser.clearLink(item);
                            }
                        }
                    }
                }
            }
        }
        // Stage handling for slot 1 runs only when shouldProcess allows it and slot 3 is empty, so
        // an incoming node is handled only once teardown has finished.
        if (shouldProcess(model)) {
            int flagIndex;
            if ((ModelData) model.slots[3] != null) {
                flagIndex = 1;
            } else {
                flagIndex = 0;
            }
            if (flagIndex == 0) {
                ModelData current = (ModelData) model.slots[1];
                Unit unit = getRootNode();
                // Stage 0: the slot 5 node's state is forced to 1 for this step and restored at
                // its end. Flag 16 or 4 on the node clears the state of root slot 16; with neither
                // flag, a one-time setup runs, guarded by bit 2 of slot 16's int slot 0.
                if (Chooser.readField2(current) == 0) {
                    ModelData buffer5 = (ModelData) unit.buffer.slots[5];
                    short savedHealth = buffer5.state;
                    buffer5.state = 1;
                    ModelData buffer16 = (ModelData) getRootNode().buffer.slots[16];
                    if (Chooser.hasFlag(16, current)) {
                        clearState(buffer16);
                    } else if (!Chooser.hasFlag(4, current)) {
                        // The setup refreshes the slot 5 node with four codes and fills slot 2 of
                        // the slot 1 node under root slot 11 if it is empty, fetching by the same
                        // code as the last refresh. Setting bit 2 keeps the setup from running
                        // again while that bit stays set.
                        if ((Chooser.readInt(0, buffer16) & 2) == 0) {
                            Unit unit2 = getRootNode();
                            ModelData buffer5b = (ModelData) unit2.buffer.slots[5];
                            refreshNode(98307, buffer5b);
                            refreshNode(-2146238437, buffer5b);
                            refreshNode(32769, buffer5b);
                            ModelData buffer11 = (ModelData) unit2.buffer.slots[11];
                            refreshNode(229383, buffer5b);
                            ModelData buffer1 = (ModelData) buffer11.slots[1];
                            if ((ModelData) buffer1.slots[2] == null) {
                                ModelData created = Chooser.fetchValue(229383);
                                buffer1.slots[2] = created;
                            }
                            setIntSlot(0, Chooser.readInt(0, buffer16) | 2, buffer16);
                        }
                    } else {
                        clearState(buffer16);
                    }
                    ModelData buffer8 = (ModelData) getRootNode().buffer.slots[8];
                    // The menu variant follows the same flags: 16 gives 4, 4 gives 1, 2 gives 2
                    // and none gives 3. Flag 16 is tested first, so a node with both 16 and 4 gets
                    // 4.
                    if (Chooser.hasFlag(16, current)) {
                        Chooser.setupMenu(4, buffer8);
                    } else if (!Chooser.hasFlag(4, current)) {
                        if (Chooser.hasFlag(2, current)) {
                            Chooser.setupMenu(2, buffer8);
                        } else {
                            Chooser.setupMenu(3, buffer8);
                        }
                    } else {
                        Chooser.setupMenu(1, buffer8);
                    }
                    Chooser.layoutNode(current);
                    setShortTwo(1, current);
                    buffer5.state = savedHealth;
                }
                // Stage 1 on a reachable node creates its unit on one call and attaches it on a
                // later call at the same stage, because the attach branch needs getUnit to be
                // non-null when the call begins.
                if (Chooser.readField2(current) == 1 && isReachable(current)) {
                    if (Chooser.getUnit(current) == null) {
                        // A node with tag 87 gets a Unit(4) wired to the root's slot 6 entry and
                        // to the node's slots 8 and 9; every other tag gets a Unit(5).
                        if (current.tag != 87) {
                            Unit created = new Unit(5);
                            current.slots[2] = created;
                        } else {
                            Unit created = new Unit(4);
                            current.slots[2] = created;
                            ModelData buffer6 = (ModelData) getRootNode().buffer.slots[6];
                            Chooser.setSlot12((Unit) current.slots[2], buffer6);
                            ((Unit) current.slots[2]).cell = (ModelData) current.slots[8];
                            ((Unit) current.slots[2]).model = (ModelData) current.slots[9];
                            Chooser.updateSound((Unit) current.slots[2]);
                            Chooser.prepareCell(((Unit) current.slots[2]).cell);
                            // An offset is applied to the cell only when readField21 of the slot 6
                            // entry is above -1 and sizeOfEntry of slot 9 is positive.
                            if (readField21(buffer6) > -1) {
                                int found = Chooser.sizeOfEntry((ModelData) current.slots[9]);
                                if (found > 0) {
                                    applyOffset(found, (ModelData) current.slots[8]);
                                }
                            }
                            buffer6.priority = 0;
                            // layoutScene runs for most types. Types 0, 1, 4, 6, 12, 21, 32, 36,
                            // 42 to 45, negative values and values above 54 skip it. Type 24 has
                            // its own case that does the same thing.
                            switch (getThreeField(buffer6)) {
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
                                    Chooser.layoutScene((ModelData) current.slots[8]);
                                    break;
                                case 24:
                                    Chooser.layoutScene((ModelData) current.slots[8]);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The unit points back at its node through pending and takes the root
                        // unit's health, range, speed and cooldown as bounds before resetUnit
                        // runs.
                        Unit created = Chooser.getUnit(current);
                        created.pending = current;
                        Chooser.setBounds(unit.health, unit.range, unit.speed, unit.cooldown, created);
                        resetUnit(current);
                    } else {
                        // When the unit already exists: a size-14 node whose slot 6 entry has no
                        // parent-next node first has slot 7 focused and the entry laid out, which
                        // sets index to 1. Attaching requires a size other than 14 or a reachable
                        // slot 17 on the entry. After execute, slot 7 is focused again when index
                        // is 1 and unfocused when it is 0.
                        ModelData buffer6 = (ModelData) getRootNode().buffer.slots[6];
                        int index = 0;
                        if (Chooser.sizeOf(current) == 14 && Chooser.getParentNext(buffer6) == null) {
                            index = 1;
                            setFocused(true, (ModelData) unit.buffer.slots[7]);
                            Chooser.layoutNode(buffer6);
                        }
                        if (Chooser.sizeOf(current) != 14 || isReachable((ModelData) buffer6.slots[17])) {
                            attachChild(getRootNode(), current);
                            Chooser.execute(current);
                            if (index != 0) {
                                setFocused(true, (ModelData) unit.buffer.slots[7]);
                            }
                            setShortTwo(2, current);
                            if (index == 0) {
                                setFocused(false, (ModelData) unit.buffer.slots[7]);
                            }
                        }
                    }
                } else if (Chooser.readField2(current) == 2) {
                    // Stage 2: the node moves into slot 0, slot 1 is cleared and the root's focus
                    // is reset to 0. A node waiting in slot 2 is linked with linkNodes and the
                    // slot is emptied. Otherwise unit children move to the root by tag: 86, 35,
                    // 85, 87 and 25 move only slot 2's unit; 69, 13 and 41 also move slot 9's;
                    // other tags also move the node at int slot 4 of slot 9 when slot 9's score is
                    // positive.
                    unit.focus = 0;
                    model.slots[0] = current;
                    model.slots[1] = null;
                    setShortTwo(3, current);
                    if ((ModelData) model.slots[2] != null) {
                        Chooser.linkNodes((ModelData) model.slots[2], current, model);
                        model.slots[2] = null;
                    } else {
                        byte tag2 = current.tag;
                        if (tag2 != 86 && tag2 != 35 && tag2 != 85 && tag2 != 87 && tag2 != 25) {
                            if (tag2 != 69 && tag2 != 13 && tag2 != 41) {
                                moveChildren((Unit) current.slots[2], getRootNode());
                                if (((Unit) current.slots[9]).score > 0) {
                                    Unit unit1 = (Unit) current.slots[9];
                                    moveChildren(Chooser.getNodeAt(Chooser.readInt(4, current), unit1), getRootNode());
                                    Unit unit2 = (Unit) current.slots[9];
                                    moveBetween(Chooser.readInt(4, current), true, unit2);
                                }
                            } else {
                                moveChildren((Unit) current.slots[2], getRootNode());
                                moveChildren((Unit) current.slots[9], getRootNode());
                            }
                        } else {
                            moveChildren((Unit) current.slots[2], getRootNode());
                        }
                    }
                }
            }
        }
        // Only tag 99 reaches this point: unless canSkip allows it, the unit in slot 4 is removed
        // from its list on every call.
        if (!canSkip(model)) {
            Chooser.removeFromList((Unit) model.slots[4]);
        }
    }

}
