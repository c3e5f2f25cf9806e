/*
 * Animates and draws a scene's interface for each frame. update grows panels toward 320 by 320 in
 * steps of 80 while its flag is set, and then shows or hides marker and hint sprites.
 * dispatchCommand handles command codes: it restyles sprites, and it compares typed digit keys
 * against up to 15 stored code entries. paintSprite draws one node according to its type byte and
 * trims boxes and multi-line text to the layer's clip. Progress is kept in int slots 16 and 12 of
 * the passed SceneData, which hold -1, 0, 1 or 2, and in the root node's store slots 1, 2, 6 and
 * 7.
 */
import javax.microedition.lcdui.Image;

public final class BattleAnimator {
    public static GameObject activeSprite;
    public static SceneData currentState;
    public static Layer bundleRef;
    public static Image image;
    public static int counter;
    public static boolean enabled = true;
    public static boolean dirty;
    public static short phase;
    public static byte[] cacheBuffer;
    public static byte[] scratchBytes;
    public static byte[] dataBytes;
    public static int[] indexBuffer;
    public static short[] offsets;
    public static int[] counters;
    public static Object lock;
    public static risk riskCache;
    public static risk riskLevel;

    /**
     * Returns early only when the flag is off and int slot 16 is nonzero. In that case it sets the
     * slot to -1 and scrolls the view, and none of the sprite toggles at the end run. A later call
     * with the flag off still sees -1 as nonzero and returns early again, so the sprite toggles
     * run with the flag off only while slot 16 is 0.
     */
    public static void update(boolean flag, SceneData state) {
        if (flag) {
            // A value of 2 means the growth is finished. Values of -1, 0 and 1 are all below 2, so
            // a view closed to -1 grows again the next time the flag is set.
            if (ActorLifecycle.getInt1(16, state) < 2) {
                setIntAt(16, 1, state);
                SceneData data = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
                // The growing object is item 6 of the child that getChild15 returns for root store
                // slot 6.
                GameObject obj1 = (GameObject) popObject(6, ActorLifecycle.getChild15(data));
                if (getShortAt(1, data) != 0) {
                    ActorLifecycle.setFlag(false, data);
                }

                SceneData nextData = (SceneData) ActorLifecycle.getRootNode().store.slots[7];
                if (nextData.phase != 0) {
                    ActorLifecycle.applyState(false, nextData);
                }

                short posX = obj1.posX;
                short targetX = posX;
                short speed = obj1.speed;
                short targetY = speed;
                // The finished state is set only when both sizes are exactly 320. For example,
                // starting at 200 the width goes to 280, then to 320 (360 is capped), and the next
                // call sets slot 16 to 2.
                if (posX == 320 && speed == 320) {
                    setIntAt(16, 2, state);
                } else {
                    // grow towards 320 by 80 per step
                    if (posX < 320) {
                        // The sum is cast to short and capped at 320. A size already above 320 is
                        // left unchanged, so it never reaches the finished test.
                        targetX = (short) (posX + 80);
                        if (targetX > 320) {
                            targetX = 320;
                        }
                    }
                    if (speed < 320) {
                        targetY = (short) (speed + 80);
                        if (targetY > 320) {
                            targetY = 320;
                        }
                    }
                    ActorLifecycle.setPosition(targetX, targetY, obj1);
                }
            }
        } else if (ActorLifecycle.getInt1(16, state) != 0) {
            // Setting -1 instead of 0 makes the early return repeat on every later call with the
            // flag off.
            setIntAt(16, -1, state);
            ActorLifecycle.scrollView(false, state);
            return;
        }

        SceneData data = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
        SceneData trackData = ActorLifecycle.getChild15(data);
        SceneData trackState = ActorLifecycle.getLinked(data);

        // The panel runs only while the indexed slot is in phase 0. Its progress is kept
        // separately, in int slot 12 of state.
        if (ActorLifecycle.getSlotByIndex(data).phase == 0) {
            if (ActorLifecycle.getByte4(data) == 23) {
                // Slot 12 follows the same scheme as slot 16: 1 while growing, 2 when finished, -1
                // after a close.
                if (ActorLifecycle.getInt1(12, state) < 2) {
                    SceneData rootData = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
                    SceneData rootChild = ActorLifecycle.getChild15(rootData);
                    SceneData rootLinked = ActorLifecycle.getLinked(rootData);
                    GameObject panel = (GameObject) popObject(13, rootChild);
                    short posX = panel.posX;
                    short targetX = posX;
                    short speed = panel.speed;
                    short targetY = speed;

                    if (posX == 320 && speed == 320) {
                        setIntAt(12, 2, state);
                    } else {
                        // Content is loaded only on the first step, while slot 12 is still 0.
                        // Setting it to 1 further down means later steps only grow the panel.
                        if (ActorLifecycle.getInt1(12, state) == 0) {
                            int mapPriority = getValue8(rootData);
                            // The object index comes from two lookups. getValue8 picks an entry of
                            // int array slot 31, that entry indexes int array slot 26, and 251 is
                            // added to the result. For example, if slots[31][p] is 2 and
                            // slots[26][2] is 3, item 254 is used.
                            byte[] bytes = (byte[]) popObject(251 + ((int[]) rootData.slots[26])[((int[]) rootData.slots[31])[mapPriority]], rootLinked);
                            Layer layer = (Layer) popObject(258, rootLinked);
                            ((GameObject) popObject(244, rootLinked)).view.loadData(bytes);
                            layer.loadData(bytes);

                            // The second view and layer are loaded only when getByte5 returns 2.
                            // They use the same lookup, starting from getValue2.
                            if (ActorLifecycle.getByte5(rootData) == 2) {
                                int secondPriority = getValue2(rootData);
                                byte[] secondBytes = (byte[]) popObject(251 + ((int[]) rootData.slots[26])[((int[]) rootData.slots[31])[secondPriority]], rootLinked);
                                Layer secondLayer = (Layer) popObject(257, rootLinked);
                                ((GameObject) popObject(245, rootLinked)).view.loadData(secondBytes);
                                secondLayer.loadData(secondBytes);
                            }

                            int priority = ActorLifecycle.getInt19(rootData);
                            int priorityLimit = ActorLifecycle.getInt20(rootData);
                            // first three markers follow one limit, the last two the other
                            for (int px = 0; px < 5; px++) {
                                int pxIndex;
                                int pxLimit;
                                GameObject pxSprite;

                                if (px < 3) {
                                    pxIndex = px;
                                    pxLimit = priority;
                                    pxSprite = (GameObject) popObject(246 + px, rootLinked);
                                } else {
                                    pxIndex = px - 3;
                                    pxLimit = priorityLimit;
                                    pxSprite = (GameObject) popObject(249 + pxIndex, rootLinked);
                                }

                                // For example, with priority 2 and priorityLimit 1, markers 0 and
                                // 1 are shown and marker 2 is hidden, marker 3 is shown and marker
                                // 4 is hidden. state.slots[6] records 1 or -1 for each of the five
                                // markers, so it must hold at least five ints.
                                if (pxIndex < pxLimit) {
                                    setActive3(true, pxSprite);
                                    ((int[]) state.slots[6])[px] = 1;
                                } else {
                                    setActive3(false, pxSprite);
                                    ((int[]) state.slots[6])[px] = -1;
                                }
                            }

                            setIntAt(12, 1, state);
                        }

                        if (posX < 320) {
                            targetX = (short) (posX + 80);
                            if (targetX > 320) {
                                targetX = 320;
                            }
                        }

                        if (speed < 320) {
                            targetY = (short) (speed + 80);
                            if (targetY > 320) {
                                targetY = 320;
                            }
                        }

                        ActorLifecycle.setPosition(targetX, targetY, panel);
                    }
                }

                // Runs on every call while getByte4 is 23 and the phase is 0, including after the
                // panel has finished growing.
                ActorLifecycle.setAndCheck(false, state);
            } else if (ActorLifecycle.getInt1(12, state) != 0) {
                setIntAt(12, -1, state);
                updateViewport(false, state);
            }
        }

        // Sprites 7, 8 and 10 all start hidden and sprite 4 starts shown. The branch on state.pos
        // below then shows at most one of the three.
        GameObject firstSprite = (GameObject) popObject(7, trackData);
        setActive3(false, firstSprite);

        GameObject secondSprite = (GameObject) popObject(8, trackData);
        setActive3(false, secondSprite);

        GameObject baseSprite = (GameObject) popObject(4, trackData);
        setActive3(true, baseSprite);

        GameObject thirdSprite = (GameObject) popObject(10, trackData);
        GameObject hintSprite = (GameObject) popObject(241, trackState);
        // The hint sprite is shown only when the flag is off.
        boolean condD = !flag;
        setActive3(condD, hintSprite);
        setActive3(false, thirdSprite);

        // Only the low byte of pos is tested. Values other than 0, 1 and 2 leave all three sprites
        // hidden.
        if ((byte) state.pos == 0) {
            setActive3(flag, firstSprite);
        } else if ((byte) state.pos == 1) {
            setActive3(flag, secondSprite);
        } else if ((byte) state.pos == 2) {
            setActive3(flag, thirdSprite);
            SceneData rootData = (SceneData) ActorLifecycle.getRootNode().store.slots[6];
            byte phase6 = ActorLifecycle.getByte4(rootData);
            SceneData trackVis = ActorLifecycle.getSlotByIndex(rootData);
            // In panel mode (getByte4 is 23 and phase 0), the third sprite replaces the base
            // sprite.
            if (phase6 == 23 && trackVis.phase == 0) {
                setActive3(false, baseSprite);
            }
        }

        GameObject sprite227 = (GameObject) popObject(227, trackState);
        // Sprites 227 and 274 follow the same rule: hidden in phase 1, otherwise shown exactly
        // when the flag is off.
        if (ActorLifecycle.getSlotByIndex(data).phase == 1) {
            setActive3(false, sprite227);
        } else {
            boolean condG = !flag;
            setActive3(condG, sprite227);
        }

        GameObject sprite274 = (GameObject) popObject(274, trackState);
        if (ActorLifecycle.getSlotByIndex(data).phase == 1) {
            setActive3(false, sprite274);
        } else {
            boolean condH = !flag;
            setActive3(condH, sprite274);
        }
    }

    /**
     * Returns true when the command counts as handled. Only codes -125, -121, -120 and -119 can
     * return true; every other code returns false after any styling done first.
     */
    public static boolean dispatchCommand(GameObject sprite, int cmd, int params, SceneData state) {
        boolean visible = false;

        // The styling block runs before the switch, so code -125 can both restyle the sprite and
        // reach handleAction.
        if (cmd == -127 || cmd == -126 || cmd == -128 || cmd == -125 || cmd == -122) {
            if (sprite instanceof GameObject && ActorLifecycle.isInChain(sprite.type, (byte) 9)) {
                byte spritePhase = sprite.phase;
                // Goes to the font swap in the else branch only when the code is -127 and the
                // sprite's phase is -1 or -2.
                if (spritePhase != -1 && spritePhase != -2 || cmd != -127) {
                    // Sprites in phases -5 to -8 that are visible are restyled through child 0 for
                    // codes -125 and -126. A child of chain type 4 is colored red (200, 0, 0) when
                    // paused and grey otherwise. A child of chain type 1 is switched to frame 1
                    // when paused and frame 0 otherwise.
                    if ((spritePhase == -6 || spritePhase == -5 || spritePhase == -7 || spritePhase == -8) && (cmd == -125 || cmd == -126) && sprite.visible) {
                        GameObject child = getNodeAt(0, sprite);
                        if (child instanceof GameObject && ActorLifecycle.isInChain(child.type, (byte) 4)) {
                            GameObject slot = getNodeAt(0, sprite);
                            if (sprite.paused) {
                                setColor(ActorLifecycle.makeShorts3(200, 0, 0), slot);
                            } else {
                                setColor(ActorLifecycle.makeShorts3(120, 120, 120), slot);
                            }
                        } else {
                            GameObject slot = getNodeAt(0, sprite);
                            if (slot instanceof GameObject && ActorLifecycle.isInChain(slot.type, (byte) 1)) {
                                GameObject frameSlot = getNodeAt(0, sprite);
                                if (sprite.paused) {
                                    setFrameIndex(1, frameSlot);
                                } else {
                                    setFrameIndex(0, frameSlot);
                                }
                            }
                        }
                    }
                } else {
                    // Offfont and onFont are items 0 and 1 of the SceneData in slot 1 of the slot
                    // that getSlot returns for this fixed id.
                    SceneData chatData = ActorLifecycle.getSlot(786456);
                    SceneData bottle = (SceneData) chatData.slots[1];
                    BitmapFont offFont = (BitmapFont) popObject(0, bottle);
                    BitmapFont onFont = (BitmapFont) popObject(1, bottle);
                    GameObject slot = getNodeAt(0, sprite);
                    // The font on child 0 changes only for locked sprites: onFont when ready,
                    // offFont otherwise. refreshChildren runs either way.
                    if (sprite.locked) {
                        if (sprite.ready) {
                            ActorLifecycle.setHandle(onFont, slot);
                        } else {
                            ActorLifecycle.setHandle(offFont, slot);
                        }
                    }
                    ActorLifecycle.refreshChildren(chatData);
                }
            }

            // Centering happens only with flag 2, code -127 and params 1, and is skipped when
            // state slot 8 is null.
            if (hasFlag(2, state) && cmd == -127 && params == 1) {
                SceneData data = (SceneData) state.slots[8];
                if (data != null) {
                    ActorLifecycle.centerOn(sprite, data);
                    ActorLifecycle.applyState(true, data);
                }
            }
        }

        switch (cmd) {
        case -125:
            visible = false;
            // Only params 0 calls handleAction. Any other params leave the result false.
            if (params == 0) {
                visible = ActorLifecycle.handleAction(sprite.counter, state);
            }
            break;
        case -121:
        case -120:
        case -119: {
            // i is 1 for -121 and 0 for -120 and -119. Code entry through the anchor in root store
            // slot 1 is reached only for -121 and -120.
            int i = cmd == -121 ? 1 : 0;
            boolean bnod = false;
            if (cmd != -119) {
                SceneData anchor = (SceneData) ActorLifecycle.getRootNode().store.slots[1];
                if (i == 0) {
                    // A nonzero anchor phase means code entry is active. Every key is then
                    // consumed, because bnod is set to true afterwards, whether or not it is a
                    // digit.
                    if (anchor.phase != 0) {
                        ActorLifecycle.setIntSlot(2, 0, anchor);
                        boolean unmatched = true;
                        matching: {
                            // digit keys are collected and compared against every known code prefix
                            if (params >= 7 && params <= 16) {
                                int[] typed = (int[]) anchor.slots[2];
                                int typedCount = ActorLifecycle.getInt0(3, anchor);
                                // The count is raised before the comparison, so cond below already
                                // includes the new key.
                                ActorLifecycle.setIntSlot(3, typedCount + 1, anchor);
                                typed[typedCount] = params;
                                SceneData[] rootStack = (SceneData[]) ActorLifecycle.getRootNode().store.slots[2];
                                // Checks up to 15 entries from root store slot 2 and skips null
                                // ones.
                                for (int entry = 0; entry < 15; entry++) {
                                    SceneData code = rootStack[entry];
                                    if (code != null) {
                                        int[] ct2 = (int[]) anchor.slots[2];
                                        int cond = ActorLifecycle.getInt0(3, anchor);
                                        int[] ct1 = (int[]) code.slots[1];
                                        // len is the number of fixed keys to compare. cmd9 is the
                                        // number of free digits that must follow them before the
                                        // code is complete.
                                        int len = ActorLifecycle.getInt0(0, code);
                                        int cmd9 = ActorLifecycle.getInt0(2, code);
                                        int compareLength = len;
                                        // Only the first min(typed count, len) keys are compared.
                                        // For example, with len 3 and cmd9 2, three matching keys
                                        // give a partial match (1) and five keys give a complete
                                        // match (2). Keys 4 and 5 are never compared.
                                        if (cond < len) {
                                            compareLength = cond;
                                        }

                                        // 0 = mismatch, 1 = partial prefix, 2 = complete code
                                        int match;
                                        int k = 0;
                                        while (true) {
                                            if (k >= compareLength) {
                                                if (cond == len + cmd9) {
                                                    match = 2;
                                                } else {
                                                    match = 1;
                                                }
                                                break;
                                            }
                                            if (ct2[k] != ct1[k]) {
                                                match = 0;
                                                break;
                                            }
                                            k++;
                                        }

                                        // A complete entry with a nonzero phase is only ticked. In
                                        // phase 0, its trailing digits are parsed and passed to
                                        // applyValue.
                                        if (match == 2) {
                                            if (code.phase != 0) {
                                                tick(code);
                                            } else {
                                                int[] digits = (int[]) anchor.slots[2];
                                                int digitsEnd = ActorLifecycle.getInt0(3, anchor);
                                                int dest = ActorLifecycle.getInt0(2, code);
                                                int value = 0;
                                                // Reads the last dest typed keys, oldest first, as a
                                                // decimal number. For example, keys 9 and 12 give
                                                // digits 2 and 5, and the value 25. A non-digit key
                                                // adds -1 in its place.
                                                for (int r0 = dest - 1; r0 >= 0; r0--) {
                                                    int shifted = value * 10;
                                                    int key = digits[digitsEnd - 1 - r0];
                                                    int digit;
                                                    if (key >= 7 && key <= 16) {
                                                        digit = key - 7;
                                                    } else {
                                                        digit = -1;
                                                    }
                                                    value = shifted + digit;
                                                }
                                                applyValue(value, code);
                                            }
                                            // A complete match restores the anchor state and
                                            // leaves the block, which skips the unmatched check
                                            // and any later entries.
                                            ActorLifecycle.restoreState(anchor);
                                            break matching;
                                        }

                                        // Any single partial match keeps the typed keys for the
                                        // next press. If every entry mismatches, the anchor is
                                        // restored below.
                                        if (match == 1) {
                                            unmatched = false;
                                        }
                                    }
                                }
                            }

                            if (unmatched) {
                                ActorLifecycle.restoreState(anchor);
                            }
                        }
                        bnod = true;
                    } else if (params == 17 && ActorLifecycle.getInt0(0, anchor) == 0) {
                        ActorLifecycle.setIntSlot(0, params, anchor);
                        ActorLifecycle.setIntSlot(1, 0, anchor);
                        layoutColumns((GameObject) anchor.slots[1], ActorLifecycle.getRootNode().left);
                    }
                } else {
                    // Code -121 clears anchor int 0, undoing the mark that key 17 set.
                    ActorLifecycle.setIntSlot(0, 0, anchor);
                }
            }

            // Keys not consumed by code entry fall back to one handler per code: checkCondition
            // for -121, checkSoundTrigger for -119 and canAdvance for -120.
            if (!bnod) {
                if (i != 0) {
                    bnod = ActorLifecycle.checkCondition(params, state);
                } else if (cmd == -119) {
                    bnod = ActorLifecycle.checkSoundTrigger(params, state);
                } else {
                    bnod = canAdvance(params, state);
                }
            }

            // If nothing handled the key, params 27 and 26 are passed to state slots 6 and 7. The
            // boolean is true for -120 and -119 and false for -121, and the command is reported as
            // handled.
            if (!bnod) {
                if (params == 27) {
                    ActorLifecycle.updateIfVisible(i == 0, (SceneData) state.slots[6]);
                    visible = true;
                    break;
                }
                if (params == 26) {
                    ActorLifecycle.updateIfVisible(i == 0, (SceneData) state.slots[7]);
                    visible = true;
                    break;
                }
            }

            visible = bnod;
            break;
        }
        default:
            break;
        }

        return visible;
    }

    /**
     * Chooses the drawing by type byte: 4 draws a rectangle, 6 draws a layer view, 1 draws an
     * image cell and 12 draws text. Any other type is treated as a container, and its entries are
     * drawn with the layer's counters shifted.
     */
    public static void paintSprite(Layer obj, GameObject obj2) {
        byte type = obj2.type;
        if (type != 4) {
            if (type != 6) {
                if (type != 1) {
                    if (type != 12) {
                        // The shift is the difference between the node's position and its inner
                        // origin. It is undone after drawing on both the clipped and the unclipped
                        // paths.
                        short shiftX = (short) (obj2.column - obj2.counts);
                        short shiftY = (short) (obj2.damage - obj2.width);
                        addToCounters(shiftX, shiftY, obj);
                        if (obj2.active) {
                            // The clip is converted to offset-relative coordinates for setBounds.
                            // The same converted values restore it after drawing.
                            short clipX = (short) (obj.clipLeft - obj.offsetX);
                            short clipY = (short) (obj.clipTop - obj.offsetY);
                            short clipW = obj.clipWidth;
                            short clipH = obj.clipHeight;
                            short left = obj2.counts;
                            short top = obj2.width;
                            short boxWidth = obj2.posX;
                            int clipRight = clipX + clipW;
                            int right = left + boxWidth;
                            int clipBottom = clipY + clipH;
                            int bottom = top + obj2.speed;

                            // intersect the sprite's box with the current clip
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

                            short width = (short) (right - left);
                            short height = (short) (bottom - top);
                            // A box with no overlap (width or height 0 or less) draws nothing, and
                            // the clip is left untouched.
                            if (width > 0 && height > 0) {
                                ActorLifecycle.setBounds(left, top, width, height, obj);
                                processEntries(obj, obj2);
                                ActorLifecycle.setBounds(clipX, clipY, clipW, clipH, obj);
                            }
                        } else {
                            processEntries(obj, obj2);
                        }

                        addToCounters((short) -shiftX, (short) -shiftY, obj);
                        return;
                    }

                    TextBlock text = obj2.textData;
                    BitmapFont font = obj2.font;
                    int empty;
                    // Text counts as empty when its first char is 0, and nothing is drawn. Text
                    // with no font is also skipped.
                    if (text.chars[0] == 0) {
                        empty = 1;
                    } else {
                        empty = 0;
                    }

                    if (empty == 0) {
                        if (font == null) {
                            return;
                        }

                        // The multi-line path is used only when paused is set and width, which
                        // here holds the line count, is above 1. counts holds the first line to
                        // draw.
                        if (obj2.paused && obj2.width > 1) {
                            int[] spans = obj2.lineSpans;
                            short lineCount = obj2.width;
                            short x = obj2.column;
                            short y = obj2.damage;
                            short boxWidth = obj2.posX;
                            short boxHeight = obj2.speed;
                            short firstLine = obj2.counts;
                            byte align = obj2.align;
                            short[] lineWidths = obj2.cells;
                            if (font == null) {
                                return;
                            }

                            int lineHeight = lineHeight(font);
                            // The first line is shorter than the others by the font's baseline
                            // offset.
                            int firstLineHeight = lineHeight - ActorLifecycle.getBaselineOffset(font);
                            short screenX = (short) (x + obj.offsetX);
                            short originY = obj.offsetY;
                            short screenY = (short) (y + originY);
                            int fitsHorizontally;
                            if (screenX >= obj.clipLeft && (short) (screenX + boxWidth - 1) <= (short) (obj.clipLeft + obj.clipWidth - 1)) {
                                fitsHorizontally = 1;
                            } else {
                                fitsHorizontally = 0;
                            }

                            int horizontalFit = fitsHorizontally;
                            short clipTop = obj.clipTop;
                            short clipBottom = (short) (obj.clipTop + obj.clipHeight - 1);
                            short boxBottom = (short) (screenY + boxHeight - 1);
                            int hidden = clipTop - screenY;
                            int line = firstLine;
                            int visibleTop = screenY;
                            // skip the lines scrolled above the clip
                            if (hidden > 0) {
                                visibleTop = screenY + hidden;
                                if (hidden > firstLineHeight) {
                                    line = firstLine + 1 + (hidden - firstLineHeight) / lineHeight;
                                    firstLineHeight = lineHeight;
                                }
                            }

                            // Nothing is drawn when the skipped lines run past the last line.
                            if (line > lineCount - 1) {
                                return;
                            }

                            short visibleBottom = boxBottom;
                            if (boxBottom > clipBottom) {
                                visibleBottom = clipBottom;
                            }

                            int lineOffset = (line - firstLine) * lineHeight;
                            short drawY = (short) (screenY - obj.offsetY + lineOffset);
                            int limitTop = visibleTop - originY;
                            int limitBottom = visibleBottom - originY;
                            int index = line;
                            int lineTop = y + lineOffset;
                            int lineBottom = lineTop + firstLineHeight;
                            do {
                                boolean inside;
                                // A line is marked unclipped only when the box fits the clip
                                // horizontally and the whole line lies within the visible vertical
                                // range.
                                if (horizontalFit != 0 && lineTop >= limitTop && lineBottom - 1 <= limitBottom) {
                                    inside = true;
                                } else {
                                    inside = false;
                                }

                                obj.unclipped = inside;
                                // each span packs the line's last index in the high half and its first in the low half
                                int end = spans[index] >> 16;
                                int start = spans[index] & 0xffff;
                                ActorLifecycle.drawText(obj, text, (short) (x + alignOffset(align, boxWidth, lineWidths[index])), drawY, start, end - start + 1, font);
                                drawY += lineHeight;
                                index++;
                                lineTop = lineBottom;
                                lineBottom += lineHeight;
                            } while (index < lineCount && lineTop <= limitBottom);

                            // The unclipped mark is reset so that it does not carry over to later
                            // draws on this layer.
                            obj.unclipped = false;
                            return;
                        }

                        short x = obj2.column;
                        short y = obj2.damage;
                        short boxWidth = obj2.posX;
                        short boxHeight = obj2.speed;
                        byte align = obj2.align;
                        // On the single-line path, frame holds the character count and cells[0]
                        // holds the line width used for alignment.
                        int length = obj2.frame;
                        short lineWidth = obj2.cells[0];
                        if (text.chars[0] == 0) {
                            return;
                        }

                        short screenX = (short) (x + obj.offsetX);
                        short screenY = (short) (y + obj.offsetY);
                        short clipX = obj.clipLeft;
                        short clipY = obj.clipTop;
                        short clipW = obj.clipWidth;
                        short clipH = obj.clipHeight;
                        // A box fully inside the clip is drawn unclipped. A box that only partly
                        // overlaps is drawn normally, and one that does not overlap at all is
                        // skipped.
                        if (screenX >= clipX && screenY >= clipY && (short) (screenX + boxWidth - 1) <= (short) (clipX + clipW - 1)
                                && (short) (screenY + boxHeight - 1) <= (short) (clipY + clipH - 1)) {
                            obj.unclipped = true;
                        } else {
                            int overlaps;
                            if (screenX + boxWidth > clipX && screenY + boxHeight > clipY && clipX + clipW > screenX && clipY + clipH > screenY) {
                                overlaps = 1;
                            } else {
                                overlaps = 0;
                            }

                            if (overlaps == 0) {
                                return;
                            }
                        }

                        // Drawing uses the node-local x and y. The screen coordinates above are
                        // used only for the clip tests.
                        ActorLifecycle.drawText(obj, text, (short) (x + alignOffset(align, boxWidth, lineWidth)), y, 0, length, font);
                        obj.unclipped = false;
                    }

                    return;
                }

                // An image cell with no state is not drawn.
                if (obj2.state == null) {
                    return;
                }

                ActorLifecycle.drawImageCell(obj2.frame, obj, obj2.column, obj2.damage, obj2.posX, obj2.speed, obj2.locked, obj2.ready, obj2.paused, obj2.active, obj2.state);
                return;
            }

            Layer view = obj2.view;
            if (view == null) {
                return;
            }

            // A plain view is drawn whole. A paused or active view is drawn as a region spanning
            // the view's offsetX and clipWidth.
            if (!obj2.paused && !obj2.active) {
                drawLayer(view, obj2.column, obj2.damage, (short) 0, (short) 0, obj2.posX, obj2.speed, obj2.locked, obj2.ready, obj);
                return;
            }

            drawLayerRegion(view, view.offsetX, view.clipWidth, (short) 0, (short) 0, (short) 0, (short) 0, view.offsetX, view.clipWidth, obj2.column, obj2.damage, obj2.posX, obj2.speed, obj);
            return;
        }

        // The rectangle's three cell values are passed straight to drawRect, together with the
        // active flag.
        obj.drawRect(obj2.column, obj2.damage, obj2.posX, obj2.speed, obj2.active, obj2.cells[0], obj2.cells[1], obj2.cells[2]);
    }
}
