public final class Actions {

    /**
     * Drives an opening animation and sprite visibility. Int 16 of state is the preview phase (0
     * not started, 1 growing, 2 fully open, -1 hidden), and int 12 is the same for the panel.
     */
    public static void refreshSprites(boolean show, VmState state) {
        VmState root;
        GameObject rootItem;
        VmState topChild, fifthChild, projectileInfo;
        GameObject statusSprite, nodeInfo, leftSprite, rightSprite, topSprite, bottomSprite, linkedSprite;

        // Hiding from phase 0 falls through, so only the visibility updates run.
        if (show) {
            // While below 2, each call grows the root item's size by 80 per axis until both reach
            // 320, then marks it fully open. A hidden preview (-1) restarts the growth from its
            // current size.
            if (getIntAt(16, state) < 2) {
                setIntAt(16, 1, state);
                root = (VmState) ActionHandler.getInstance().rootState.slots[6];
                rootItem = (GameObject) getItemAt(6, getChildAt(root));
                if (ActionHandler.getFlag(1, root) != 0) {
                    ActionHandler.setSuspended(false, root);
                }
                topChild = (VmState) ActionHandler.getInstance().rootState.slots[7];
                if (topChild.status != 0) {
                    setActive(false, topChild);
                }
                short panX = rootItem.width;
                short panY = rootItem.height;
                if (panX == 320 && panY == 320) {
                    setIntAt(16, 2, state);
                } else {
                    // Clamped so a step never overshoots: 200 becomes 280, then 320 rather than
                    // 360.
                    if (panX < 320) {
                        panX += 80;
                        if (panX > 320) {
                            panX = 320;
                        }
                    }
                    if (panY < 320) {
                        panY += 80;
                        if (panY > 320) {
                            panY = 320;
                        }
                    }
                    setOffset(panX, panY, rootItem);
                }
            }
        } else if (getIntAt(16, state) != 0) {
            // Hiding returns at once, so none of the visibility updates below run on this call.
            setIntAt(16, -1, state);
            ActionHandler.hidePreview(false, state);
            return;
        }

        root = (VmState) ActionHandler.getInstance().rootState.slots[6];
        fifthChild = getChildAt(root);
        topChild = getLinkedChild(root);

        // The panel is handled only when the child item's status is 0. On screen 23 it animates
        // like the preview; elsewhere any nonzero phase is set to -1 and the panel is hidden.
        if (getChildItem(root).status == 0) {
            if (ActionHandler.getScreenId(root) == 23) {
                if (getIntAt(12, state) < 2) {
                    VmState panelRoot = (VmState) ActionHandler.getInstance().rootState.slots[6];
                    VmState spriteList = getChildAt(panelRoot);
                    VmState linkedItem = getLinkedChild(panelRoot);

                    rootItem = (GameObject) getItemAt(13, spriteList);
                    short panX = rootItem.width;
                    short panY = rootItem.height;

                    if (panX != 320 || panY != 320) {
                        // Content is loaded only from phase 0, so reopening after -1 keeps the
                        // earlier content.
                        if (getIntAt(12, state) == 0) {
                            int activeIndex = ActionHandler.getPrimaryIndex(panelRoot);
                            // The row index goes through two tables: slot 31 maps the active
                            // index, and slot 26 maps that to an offset from item 251.
                            byte[] rowData = (byte[]) getItemAt(251 + ((int[]) panelRoot.slots[26])[((int[]) panelRoot.slots[31])[activeIndex]], linkedItem);
                            Tile tileA = (Tile) getItemAt(258, linkedItem);
                            ((GameObject) getItemAt(244, linkedItem)).image.setData(rowData);
                            tileA.setData(rowData);

                            // A second side fills sprite 245 and tile 257 in the same way.
                            if (getSideCount(panelRoot) == 2) {
                                int secondActive = ActionHandler.getSecondaryIndex(panelRoot);
                                byte[] secondData = (byte[]) getItemAt(251 + ((int[]) panelRoot.slots[26])[((int[]) panelRoot.slots[31])[secondActive]], linkedItem);
                                Tile tileB = (Tile) getItemAt(257, linkedItem);
                                ((GameObject) getItemAt(245, linkedItem)).image.setData(secondData);
                                tileB.setData(secondData);
                            }

                            int slotA = ActionHandler.getPrimaryCount(panelRoot);
                            int slotB = ActionHandler.getSecondaryCount(panelRoot);
                            // Arrows 0 to 2 (items 246 to 248) follow the primary count, and
                            // arrows 3 and 4 (items 249 and 250) the secondary count. State slot 6
                            // records 1 for shown and -1 for hidden. Example: counts 2 and 0 show
                            // arrows 0 and 1 only.
                            for (int arrow = 0; arrow < 5; arrow++) {
                                int limit;
                                int index;
                                GameObject arrowSprite;
                                if (arrow < 3) {
                                    index = arrow;
                                    limit = slotA;
                                    arrowSprite = (GameObject) getItemAt(246 + arrow, linkedItem);
                                } else {
                                    index = arrow - 3;
                                    limit = slotB;
                                    arrowSprite = (GameObject) getItemAt(249 + index, linkedItem);
                                }
                                if (index < limit) {
                                    ActionHandler.setVisible(true, arrowSprite);
                                    ((int[]) state.slots[6])[arrow] = 1;
                                } else {
                                    ActionHandler.setVisible(false, arrowSprite);
                                    ((int[]) state.slots[6])[arrow] = -1;
                                }
                            }
                            setIntAt(12, 1, state);
                        }
                        if (panX < 320) {
                            panX += 80;
                            if (panX > 320) {
                                panX = 320;
                            }
                        }
                        if (panY < 320) {
                            panY += 80;
                            if (panY > 320) {
                                panY = 320;
                            }
                        }
                        setOffset(panX, panY, rootItem);
                    } else {
                        setIntAt(12, 2, state);
                    }
                }
                // Called on every screen-23 pass, including after the animation has finished.
                ActionHandler.updatePanel(false, state);
            } else if (getIntAt(12, state) != 0) {
                setIntAt(12, -1, state);
                ActionHandler.hidePanel(false, state);
            }
        }

        // All four selection sprites are reset first, so only the one chosen by selection ends up
        // shown, and only while show is true.
        leftSprite = (GameObject) getItemAt(7, fifthChild);
        ActionHandler.setVisible(false, leftSprite);
        rightSprite = (GameObject) getItemAt(8, fifthChild);
        ActionHandler.setVisible(false, rightSprite);
        topSprite = (GameObject) getItemAt(4, fifthChild);
        ActionHandler.setVisible(true, topSprite);
        bottomSprite = (GameObject) getItemAt(10, fifthChild);
        linkedSprite = (GameObject) getItemAt(241, topChild);
        ActionHandler.setVisible(!show, linkedSprite);
        ActionHandler.setVisible(false, bottomSprite);

        if ((byte) state.selection == 0) {
            ActionHandler.setVisible(show, leftSprite);
        } else if ((byte) state.selection == 1) {
            ActionHandler.setVisible(show, rightSprite);
        } else if ((byte) state.selection == 2) {
            ActionHandler.setVisible(show, bottomSprite);
            VmState current = (VmState) ActionHandler.getInstance().rootState.slots[6];
            byte screenId = ActionHandler.getScreenId(current);
            projectileInfo = getChildItem(current);
            // On screen 23 with the child status 0, the bottom selection hides the top sprite.
            if (screenId == 23 && projectileInfo.status == 0) {
                ActionHandler.setVisible(false, topSprite);
            }
        }

        nodeInfo = (GameObject) getItemAt(227, topChild);
        // A child status of 1 hides these two sprites regardless of show; otherwise they are
        // visible exactly when show is false.
        if (getChildItem(root).status == 1) {
            ActionHandler.setVisible(false, nodeInfo);
        } else {
            ActionHandler.setVisible(!show, nodeInfo);
        }
        statusSprite = (GameObject) getItemAt(274, topChild);
        if (getChildItem(root).status == 1) {
            ActionHandler.setVisible(false, statusSprite);
            return;
        }
        ActionHandler.setVisible(!show, statusSprite);
    }

    public static boolean handleCommand(GameObject command, int cmd, int val, VmState state) {
        boolean success = false;

        // This block runs only for these five codes, before the switch, and does not stop the
        // switch from also handling -125.
        if (cmd == -127 || cmd == -126 || cmd == -128 || cmd == -125 || cmd == -122) {
            if (command instanceof GameObject && isInChain(command.kind, (byte) 9)) {
                byte flagA = command.buttonType;
                // Read as: anything except a -127 event on a button of type -1 or -2, which
                // instead opens state 786456.
                if (flagA != -1 && flagA != -2 || cmd != -127) {
                    // Types -5 to -8 only track highlight: a rectangle parent (kind 16) turns red
                    // or grey, and a framed parent (kind 0) switches between frames 1 and 0.
                    if ((flagA == -6 || flagA == -5 || flagA == -7 || flagA == -8) && (cmd == -125 || cmd == -126) && command.interactive) {
                        GameObject parentObject = getAncestor(0, command);
                        if (parentObject instanceof GameObject && isInChain(parentObject.kind, (byte) 16)) {
                            GameObject actionTarget = getAncestor(0, command);
                            if (command.highlighted) {
                                ActionHandler.setColor(vec3(200, 0, 0), actionTarget);
                            } else {
                                ActionHandler.setColor(vec3(120, 120, 120), actionTarget);
                            }
                        } else {
                            GameObject targetImage = getAncestor(0, command);
                            if (targetImage instanceof GameObject && isInChain(targetImage.kind, (byte) 0)) {
                                GameObject actionTarget = getAncestor(0, command);
                                if (command.highlighted) {
                                    setFrameIndex(1, actionTarget);
                                } else {
                                    setFrameIndex(0, actionTarget);
                                }
                            }
                        }
                    }
                } else {
                    VmState newState = ActionHandler.loadState(786456);
                    VmState buttons = (VmState) newState.slots[1];
                    Slot buttonA = (Slot) getItemAt(0, buttons);
                    Slot buttonB = (Slot) getItemAt(1, buttons);
                    GameObject actionTarget = getAncestor(0, command);
                    // Only toggleable buttons get a handle bound, the second entry when toggled
                    // and the first otherwise. The state is shown either way.
                    if (command.toggleable) {
                        if (command.toggled) {
                            assignHandle(buttonB, actionTarget);
                        } else {
                            assignHandle(buttonA, actionTarget);
                        }
                    }
                    ActionHandler.showState(newState);
                }
            }

            // With flag 2, a -127 event with value 1 binds the command to the target in slot 8;
            // with no target nothing happens.
            if (ActionHandler.hasFlag(2, state) && cmd == -127 && val == 1) {
                VmState target = (VmState) state.slots[8];
                if (target != null) {
                    ActionHandler.bindTarget(command, target);
                    setActive(true, target);
                }
            }
        }

        switch (cmd) {
            case -125:
                if (val == 0) {
                    success = ActionHandler.activateItem((int) command.actionId, state);
                }
                break;

            case -121:
            case -120:
            case -119: {
                // -121 is the release path (handleKeyUp below), -120 a press and -119 a repeat;
                // repeats never touch the code entry state.
                boolean idle = cmd == -121;
                boolean handled = false;
                if (cmd != -119) {
                    // While the entry state is active (status nonzero), every press goes to code
                    // matching and is reported handled, so it never reaches dispatchCommand.
                    VmState stringState = (VmState) ActionHandler.getInstance().rootState.slots[1];
                    // A release clears int 0 of the entry state, which lets key 17 trigger again.
                    if (idle) {
                        setIntAtZero(0, 0, stringState);
                    } else if (stringState.status != 0) {
                        setIntAtZero(2, 0, stringState);
                        // stays set while no code could still be completed by further keys
                        boolean safe = true;
                        matching:
                        {
                            // Only keys 7 to 16 are recorded; any other key leaves safe set and so
                            // clears the entry.
                            if (val >= 7 && val <= 16) {
                                int[] ids = (int[]) stringState.slots[2];
                                int slotIndex = ActionHandler.getInt(3, stringState);
                                // The entry count in int 3 grows by one per recorded key, so ids
                                // needs room for every key entered before a reset.
                                setIntAtZero(3, slotIndex + 1, stringState);
                                ids[slotIndex] = val;
                                VmState[] xorState = (VmState[]) ActionHandler.getInstance().rootState.slots[2];
                                // Up to 15 codes are checked and null entries are skipped; the
                                // first complete match ends the search.
                                for (int itemIndex = 0; itemIndex < 15; itemIndex++) {
                                    VmState code = xorState[itemIndex];
                                    if (code != null) {
                                        int[] entered = (int[]) stringState.slots[2];
                                        int enteredCount = ActionHandler.getInt(3, stringState);
                                        int[] keys = (int[]) code.slots[1];
                                        int startIndex = ActionHandler.getInt(0, code);
                                        int itemValue = ActionHandler.getInt(2, code);
                                        // A code is a fixed key prefix of length int 0 followed by
                                        // int 2 digit keys; only the prefix is compared, and the
                                        // digits may be any recorded key.
                                        int targetDepth = enteredCount < startIndex ? enteredCount : startIndex;
                                        // 0: mismatch, 1: prefix so far, 2: complete code with its digits
                                        int slotValue;
                                        int resultState = 0;
                                        while (true) {
                                            if (resultState >= targetDepth) {
                                                // Example: prefix length 2 with 3 digits completes
                                                // at exactly 5 entered keys; fewer keys with a
                                                // matching prefix count as still possible.
                                                if (enteredCount == startIndex + itemValue) {
                                                    slotValue = 2;
                                                } else {
                                                    slotValue = 1;
                                                }
                                                break;
                                            }
                                            if (entered[resultState] != keys[resultState]) {
                                                slotValue = 0;
                                                break;
                                            }
                                            resultState++;
                                        }
                                        // A complete code either resets its own state, when its
                                        // status is nonzero, or receives the trailing digits as a
                                        // number.
                                        if (slotValue == 2) {
                                            if (code.status != 0) {
                                                resetOnCode(code);
                                            } else {
                                                int[] digits = (int[]) stringState.slots[2];
                                                int digitEnd = ActionHandler.getInt(3, stringState);
                                                int digitCount = ActionHandler.getInt(2, code);
                                                int number = 0;
                                                // The digits are the last digitCount entries, most
                                                // significant first, with key 7 as 0: keys 8 then 10
                                                // give 13.
                                                for (int position = digitCount - 1; position >= 0; position--) {
                                                    int shifted = number * 10;
                                                    int key = digits[digitEnd - 1 - position];
                                                    int digit;
                                                    if (key >= 7 && key <= 16) {
                                                        digit = key - 7;
                                                    } else {
                                                        digit = -1;
                                                    }
                                                    number = shifted + digit;
                                                }
                                                rewriteOperand(number, code);
                                            }
                                            resetState(stringState);
                                            // Leaving the block here skips the safe check, since
                                            // the entry was already reset.
                                            break matching;
                                        }
                                        if (slotValue == 1) {
                                            safe = false;
                                        }
                                    }
                                }
                            }
                            // No code completed and none can still be completed, so the entered
                            // keys are dropped.
                            if (safe) {
                                resetState(stringState);
                            }
                        }
                        handled = true;
                    } else if (val == 17 && ActionHandler.getInt(0, stringState) == 0) {
                        setIntAtZero(0, val, stringState);
                        setIntAtZero(1, 0, stringState);
                        ActionHandler.attach((GameObject) stringState.slots[1], ActionHandler.getInstance().display);
                    }
                }
                if (!handled) {
                    if (idle) {
                        handled = ActionHandler.handleKeyUp(val, state);
                    } else if (cmd == -119) {
                        handled = ActionHandler.handleKeyRepeat(val, state);
                    } else {
                        handled = dispatchCommand(val, state);
                    }
                }
                // Keys 27 and 26 fall back to focusing the state in slot 6 or 7: focused on press
                // or repeat, unfocused on release. Both count as handled.
                if (!handled) {
                    if (val == 27) {
                        VmState target = (VmState) state.slots[6];
                        ActionHandler.setFocused(!idle, target);
                        success = true;
                        break;
                    }
                    if (val == 26) {
                        VmState target = (VmState) state.slots[7];
                        ActionHandler.setFocused(!idle, target);
                        success = true;
                        break;
                    }
                }
                success = handled;
                break;
            }

            default:
                break;
        }
        return success;
    }

    /**
     * Draws one object by kind: 16 a filled rectangle, 0 frames, 1 an image, 8 text, and any other
     * kind a container drawn through drawContent.
     */
    public static void drawSprite(Tile brush, GameObject obj) {
        switch (obj.kind) {
            case 16:
                brush.fillRect(obj.x, obj.y, obj.width, obj.height, obj.clipped, obj.values[0], obj.values[1], obj.values[2]);
                return;

            case 0:
                if (obj.frames == null) {
                    return;
                }
                drawFrame(obj.length, brush, obj.x, obj.y, obj.width, obj.height, obj.toggleable, obj.toggled, obj.highlighted, obj.clipped, obj.frames);
                return;

            case 1: {
                Tile sourceTile = obj.image;
                if (sourceTile == null) {
                    return;
                }
                // The clipped blit is used only when the object is highlighted or clipped.
                if (!obj.highlighted && !obj.clipped) {
                    ActionHandler.drawImage(sourceTile, obj.x, obj.y, (short) 0, (short) 0, obj.width, obj.height, obj.toggleable, obj.toggled, brush);
                    return;
                }
                blitClipped(sourceTile, sourceTile.translateX, sourceTile.clipWidth, (short) 0, (short) 0, (short) 0, (short) 0, sourceTile.translateX, sourceTile.clipWidth, obj.x, obj.y, obj.width, obj.height, brush);
                return;
            }

            case 8: {
                Buffer buffer = obj.buffer;
                Slot slot = obj.textSlot;
                // A zero first byte means there is no text, and nothing is drawn.
                boolean empty = buffer.data[0] == 0;
                if (!empty) {
                    if (slot == null) {
                        return;
                    }
                    // Multi-line text: scrollY holds the line count, scrollX the first line index
                    // and values the per-line alignment offsets.
                    if (obj.highlighted && obj.scrollY > 1) {
                        int[] lines = obj.lineRanges;
                        short columnCount = obj.scrollY;
                        short x = obj.x;
                        short y0 = obj.y;
                        short rightStart = obj.width;
                        short totalHeight = obj.height;
                        short frameTop = obj.scrollX;
                        byte animAlignmentType = obj.align;
                        short[] frameLefts = obj.values;
                        if (slot == null) {
                            return;
                        }
                        int rowLength = ActionHandler.getLineHeight(slot);
                        int firstRowHeight = rowLength - getLineGap(slot);

                        short screenX = (short) (x + brush.translateX);
                        short translateY = brush.translateY;
                        short screenY = (short) (y0 + translateY);

                        boolean canDrawHorizontal = screenX >= brush.clipX
                                && (short) (screenX + rightStart - 1) <= (short) (brush.clipX + brush.clipWidth - 1);
                        short clipTop = brush.clipY;
                        short clipBottom = (short) (brush.clipY + brush.clipHeight - 1);
                        short bottom = (short) (screenY + totalHeight - 1);

                        // Rows above the clip top are skipped without drawing, and the first row
                        // is shorter by the line gap. Example: line height 12, gap 2 and 35 hidden
                        // rows skip 1 + 25 / 12 = 3 lines.
                        int hiddenRows = clipTop - screenY;
                        int startLineIndex = frameTop;
                        int startLine = screenY;
                        if (hiddenRows > 0) {
                            startLine = screenY + hiddenRows;
                            if (hiddenRows > firstRowHeight) {
                                startLineIndex = frameTop + 1 + (hiddenRows - firstRowHeight) / rowLength;
                                firstRowHeight = rowLength;
                            }
                        }

                        // When the clip removes everything down to the last line, nothing is
                        // drawn.
                        if (startLineIndex > columnCount - 1) {
                            return;
                        }

                        short endLine = bottom;
                        if (bottom > clipBottom) {
                            endLine = clipBottom;
                        }

                        int skipped = (startLineIndex - frameTop) * rowLength;
                        short drawY = (short) (screenY - brush.translateY + skipped);
                        // The visible bounds are converted back to the object's local coordinates
                        // for comparison with the row positions.
                        int visibleTop = startLine - translateY;
                        int visibleBottom = endLine - translateY;
                        int line = startLineIndex;
                        int rowTop = y0 + skipped;
                        int rowBottom = rowTop + firstRowHeight;
                        // Stops at the last line, or once a row starts below the visible bottom.
                        do {
                            // Clipping is turned off only for rows lying fully inside the clip on
                            // both axes.
                            brush.unclipped = canDrawHorizontal && rowTop >= visibleTop && rowBottom - 1 <= visibleBottom;
                            // each entry packs the line's last character index in the high half and its first in the low half
                            int lineEnd = lines[line] >> 16;
                            // Example: an entry of (5 << 16) | 2 gives characters 2 through 5, so
                            // four are drawn.
                            int lineStart = lines[line] & 0xffff;
                            ActionHandler.drawText(brush, buffer, (short) (x + ActionHandler.alignOffset(animAlignmentType, rightStart, frameLefts[line])), drawY, lineStart, lineEnd - lineStart + 1, slot);
                            drawY += rowLength;
                            line++;
                            rowTop = rowBottom;
                            rowBottom += rowLength;
                        } while (line < columnCount && rowTop <= visibleBottom);
                        // Reset so later drawing on this brush is clipped again.
                        brush.unclipped = false;
                        return;
                    }

                    short xx = obj.x;
                    short yy = obj.y;
                    short width2 = obj.width;
                    short height2 = obj.height;
                    byte animDirection = obj.align;
                    int animCount = obj.length;
                    short frameBaseY = obj.values[0];

                    if (buffer.data[0] == 0) {
                        return;
                    }
                    short screenX = (short) (xx + brush.translateX);
                    short screenY = (short) (yy + brush.translateY);
                    short tileX = brush.clipX;
                    short tileY = brush.clipY;
                    short tileWidth = brush.clipWidth;
                    short tileHeight = brush.clipHeight;

                    // Fully inside the clip draws without clipping, partly inside draws clipped,
                    // and fully outside draws nothing.
                    if (screenX >= tileX && screenY >= tileY && (short) (screenX + width2 - 1) <= (short) (tileX + tileWidth - 1)
                            && (short) (screenY + height2 - 1) <= (short) (tileY + tileHeight - 1)) {
                        brush.unclipped = true;
                    } else {
                        boolean overlaps = screenX + width2 > tileX && screenY + height2 > tileY
                                && tileX + tileWidth > screenX && tileY + tileHeight > screenY;
                        if (!overlaps) {
                            return;
                        }
                    }

                    ActionHandler.drawText(brush, buffer, (short) (xx + ActionHandler.alignOffset(animDirection, width2, frameBaseY)), yy, 0, animCount, slot);
                    brush.unclipped = false;
                }
                return;
            }

            default: {
                // The brush moves to the container origin less its scroll, and moves back at the
                // end so callers see it unchanged.
                short w = (short) (obj.x - obj.scrollX);
                short h = (short) (obj.y - obj.scrollY);
                ActionHandler.translate(w, h, brush);

                // The current clip, in local coordinates, is intersected with the scrolled view
                // rectangle. Example: a clip from 0, 100 wide, and a view from 50, 80 wide give
                // left 50 and width 50.
                if (obj.clipped) {
                    short newX = (short) (brush.clipX - brush.translateX);
                    short hh = (short) (brush.clipY - brush.translateY);
                    short dx = brush.clipWidth, dy = brush.clipHeight;
                    short left = obj.scrollX;
                    short top = obj.scrollY;
                    short objWidth = obj.width;

                    int right = newX + dx;
                    int right1 = left + objWidth;
                    int bottom = hh + dy;
                    int bottom1 = top + obj.height;

                    if (newX > left) {
                        left = newX;
                    }

                    if (hh > top) {
                        top = hh;
                    }

                    if (right < right1) {
                        right1 = right;
                    }

                    if (bottom < bottom1) {
                        bottom1 = bottom;
                    }

                    short clipW = (short) (right1 - left);
                    short clipH = (short) (bottom1 - top);

                    // Nothing is drawn when the intersection is empty; otherwise the previous clip
                    // is restored afterwards.
                    if (clipW > 0 && clipH > 0) {
                        layoutRect(left, top, clipW, clipH, brush);
                        ActionHandler.drawContent(brush, obj);
                        layoutRect(newX, hh, dx, dy, brush);
                    }
                } else {
                    ActionHandler.drawContent(brush, obj);
                }
                ActionHandler.translate((short) -w, (short) -h, brush);
            }
        }
    }

    public static Object readValue(byte mode, boolean modeAuto, boolean foreground, VmState state) {
        Object result;
        // Count 0 means an inline value follows and is recorded in the value table, 1 means null,
        // and 2 and up refer to an earlier value.
        short count = getShortS(state);
        if (count == 0) {
            // With modeAuto the tag is read from the stream and the mode argument is ignored.
            if (modeAuto) {
                mode = ActionHandler.readByte(state);
            }
            // The index is claimed before the value is decoded, so values read by nested calls
            // (tags 37 and 51) take the following indices and this value lands before them in the
            // table.
            int index = ActionHandler.getInt(2, state);
            setIntAtZero(2, index + 1, state);
            Object[] array = (Object[]) state.slots[5];

            switch (mode) {
                case -4:
                    result = new Short(getShortS(state));
                    break;
                case -3:
                    result = new Byte(ActionHandler.readByte(state));
                    break;
                case -2:
                    result = new Boolean(ActionHandler.readBoolean(state));
                    break;
                case 5:
                    result = new Integer(readInt(state));
                    break;
                case 33:
                    // The size grows by three per counted element plus four; a count of 2 gives
                    // 10.
                    result = createBuffer(getShortS(state) * 3 + 4, state);
                    break;
                case 35: {
                    Buffer buffer = new Buffer(0);
                    readData(state, buffer);
                    result = buffer;
                    break;
                }
                case 36: {
                    Slot slot0 = new Slot(2);
                    if (slot0.format != 2) {
                        ActionHandler.readSlot(state, slot0);
                    } else {
                        ActionHandler.readPackedSlot(state, slot0);
                    }
                    result = slot0;
                    break;
                }
                case 37: {
                    Frame frame = new Frame();
                    frame.coords = (short[]) readValue((byte) 52, false, false, state);
                    // The coordinates use a fixed tag, while the tile's tag comes from the stream.
                    frame.tile = (Tile) readValue((byte) -21, true, false, state);
                    result = frame;
                    break;
                }
                case 39: {
                    short[] farg = new short[2];
                    farg[0] = getShortS(state);
                    farg[1] = getShortS(state);
                    result = farg;
                    break;
                }
                case 43: {
                    ImageTile draw = new ImageTile(1);
                    if (draw.variant != 1) {
                        ActionHandler.readImageTile(state, draw);
                    } else {
                        ActionHandler.readPackedImageTile(state, draw);
                    }
                    result = draw;
                    break;
                }
                case 51: {
                    VmState anim = new VmState(11);
                    short[] coords = (short[]) readValue((byte) 52, false, false, state);
                    anim.slots[1] = coords;
                    // The int is read only to advance the stream; its value is not kept.
                    readInt(state);
                    byte[] data = createBuffer(3, state);
                    anim.slots[0] = data;
                    result = anim;
                    break;
                }
                case 52:
                    // Eight per counted element: a count of 3 reads 24.
                    result = ActionHandler.readArray(getShortS(state) << 3, state);
                    break;
                case 53: {
                    GameObject object = new GameObject(1);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                case 68: {
                    GameObject object = new GameObject(14);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                case 71: {
                    GameObject object = new GameObject(8);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                case 76: {
                    GameObject object = new GameObject(16);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                case 83: {
                    Slot slot0 = new Slot(0);
                    if (slot0.format != 2) {
                        ActionHandler.readSlot(state, slot0);
                    } else {
                        ActionHandler.readPackedSlot(state, slot0);
                    }
                    result = slot0;
                    break;
                }
                case 86: {
                    GameObject object = new GameObject(10);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                case 88: {
                    GameObject object = new GameObject(13);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                case 89:
                    result = ActionHandler.readArray(getShortS(state), state);
                    break;
                case 90: {
                    GameObject object = new GameObject(0);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                case 91: {
                    ImageTile draw = new ImageTile(0);
                    if (draw.variant != 1) {
                        ActionHandler.readImageTile(state, draw);
                    } else {
                        ActionHandler.readPackedImageTile(state, draw);
                    }
                    result = draw;
                    break;
                }
                case 93: {
                    Buffer buffer = new Buffer(3);
                    readData(state, buffer);
                    result = buffer;
                    break;
                }
                case 96: {
                    GameObject object = new GameObject(12);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                case 97: {
                    GameObject object = new GameObject(9);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                case 98: {
                    GameObject object = new GameObject(11);
                    readFlags(state, object);
                    result = object;
                    break;
                }
                default:
                    result = null;
                    break;
            }
            // Stored at the index claimed above, even when an unknown tag gives null.
            array[index] = result;
        } else if (count == 1) {
            result = null;
        } else {
            // a reference: index into the values of the enclosing scopes, then into this state's own values
            short offset = (short) (count - 2);
            // Example: count 7 gives offset 5; with enclosing scopes holding 3 and 2 values it
            // resolves to this state's own value 0. A null scope is skipped without using up any
            // of the offset.
            int scopeCount = ActionHandler.getInt(5, state);
            for (int step = 0; step < scopeCount; step++) {
                VmState scope = ((VmState[]) state.slots[3])[step];
                if (scope != null) {
                    if (offset < ActionHandler.getInt(3, scope)) {
                        return ((Object[]) scope.slots[4])[offset];
                    }
                    offset -= ActionHandler.getInt(3, scope);
                }
            }
            // Offsets past this state's own value count (int 4) resolve to null.
            if (offset < ActionHandler.getInt(4, state)) {
                result = ((Object[]) state.slots[5])[offset];
            } else {
                result = null;
            }
        }
        return result;
    }

}
