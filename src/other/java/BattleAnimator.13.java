/*
 * Static helpers for a tile game's screens: they turn key presses into cursor moves or selections,
 * switch layout modes, split and measure text, build option scenes, tile images into a clipped
 * layer, and map locale tags to language codes. Each method keeps its state in the numbered slots
 * and values of a SceneData, read and written through ActorLifecycle accessors or local getters
 * and setters. The tile-pool refill, the set check and the single-tile removal all share the same
 * hand layout: per-player hand sizes in slot 22 and tile rows in slot 36. Sets are found through
 * countTiles and taken out through removeTile, which re-sorts the hand after each removal so live
 * tiles stay at the front.
 */
import javax.microedition.lcdui.Image;

public final class BattleAnimator {
    public static byte[] buffer;
    public static byte[] backBuffer;
    public static risk primaryRisk;
    public static byte[] workBuffer;
    public static short phase;
    public static risk secondaryRisk;
    public static SceneData currentScene;
    public static Image image;
    public static boolean dirty;
    public static GameObject activeSprite;
    public static int count;
    public static short[] shortValues;
    public static int[] intValues;
    public static Layer bundleRef;
    public static Object sharedObject;
    public static boolean enabled = true;
    public static FileData fileData;

    // Moves the cursor for the directional keys, or confirms with the select keys.
    private static boolean handleKey(int key, SceneData scene) {
        boolean handled = false;
        // The player scene sits in slot 6 of the root's store; while its controller state is
        // nonzero every key is ignored and false is returned, so no cursor change happens
        // mid-action.
        SceneData player = (SceneData) ActorLifecycle.getRoot().store.slots[6];
        if (ActorLifecycle.getController(player).state != 0) {
            return false;
        }
        int step;
        // Any positive value in int 9 of the scene gives the larger step of 20, otherwise 7; the
        // diagonal keys move by the same step on both axes.
        if (ActorLifecycle.getInt(9, scene) > 0) {
            step = 20;
        } else {
            step = 7;
        }
        // The nested tests map keys to moves: 8 gives (step, step), 9 or 1 gives (0, step), 10
        // gives (-step, step), 11 or 3 gives (step, 0), 13 or 4 gives (-step, 0), 14 gives (step,
        // -step), 15 or 2 gives (0, -step), and 16 gives (-step, -step).
        if (key == 8) {
            moveCursor(false, step, step, scene);
            handled = true;
        } else if (key != 9 && key != 1) {
            if (key == 10) {
                moveCursor(false, -step, step, scene);
                handled = true;
            } else if (key != 11 && key != 3) {
                if (key != 13 && key != 4) {
                    if (key == 14) {
                        moveCursor(false, step, -step, scene);
                        handled = true;
                    } else if (key != 15 && key != 2) {
                        if (key == 16) {
                            moveCursor(false, -step, -step, scene);
                            handled = true;
                        } else if (key != 20 && (key != 5 || (SceneData) scene.slots[12] == null)) {
                            // Key 18 either resets int 9 from 3 to -1 or, when int 9 is 0, places
                            // the piece through positionPiece; other int 9 values still count as
                            // handled.
                            if (key == 18 && ActorLifecycle.getController(player).state == 0) {
                                if (ActorLifecycle.getInt(9, scene) == 3) {
                                    setInt(9, -1, scene);
                                } else if (ActorLifecycle.getInt(9, scene) == 0) {
                                    positionPiece(scene);
                                }
                                handled = true;
                            }
                        } else {
                            // Confirm first writes 20000 into int 14 of the player's view owner,
                            // then resets int 9 from 3 to -1 or, when it is 0, applies the
                            // player's current highlight to the scene.
                            setInt(14, 20000, viewOf(player).owner);
                            if (ActorLifecycle.getInt(9, scene) == 3) {
                                setInt(9, -1, scene);
                            } else if (ActorLifecycle.getInt(9, scene) == 0) {
                                applySelection(getHighlight(player), scene);
                            }
                            handled = true;
                        }
                    } else {
                        moveCursor(false, 0, -step, scene);
                        handled = true;
                    }
                } else {
                    moveCursor(false, -step, 0, scene);
                    handled = true;
                }
            } else {
                moveCursor(false, step, 0, scene);
                handled = true;
            }
        } else {
            moveCursor(false, 0, step, scene);
            handled = true;
        }
        return handled;
    }

    // Switches the layout mode and returns the previous one.
    public static int loadLayout(int mode, SceneData scene) {
        // Value 0 of the scene holds the mode; it is overwritten before the switch, so the switch
        // reads the new mode and the old one is returned even for modes with no case.
        int previous = ActorLifecycle.getValue(0, scene);
        ActorLifecycle.setValue(0, mode, scene);
        GameObject root = ActorLifecycle.getRoot();
        // The setState calls run in order on the root, and some keys are written twice (for
        // example 22 and 23 get 0 and then 6 or 27). Modes other than 1, 2 and 3 only record the
        // new mode.
        switch (ActorLifecycle.getValue(0, scene)) {
            case 1:
                setState(20, 0, root);
                setState(11, 3, root);
                setState(12, 20, root);
                setState(13, 4, root);
                setState(15, 2, root);
                setState(9, 1, root);
                setState(6, 0, root);
                setState(22, 0, root);
                setState(23, 0, root);
                setState(22, 6, root);
                setState(23, 6, root);
                break;
            case 2:
                setState(11, 0, root);
                setState(12, 0, root);
                setState(13, 0, root);
                setState(15, 0, root);
                setState(11, 3, root);
                setState(12, 5, root);
                setState(13, 4, root);
                setState(15, 2, root);
                setState(9, 1, root);
                setState(20, 5, root);
                setState(27, 0, root);
                setState(6, 0, root);
                setState(22, 0, root);
                setState(23, 0, root);
                setState(6, 27, root);
                setState(22, 27, root);
                setState(23, 27, root);
                break;
            case 3:
                setState(20, 5, root);
                setState(6, 0, root);
                setState(22, 0, root);
                setState(23, 0, root);
                setState(22, 6, root);
                setState(23, 6, root);
                setState(27, 5, root);
                break;
            default:
                break;
        }
        return previous;
    }

    /**
     * Breaks the text in slot 2 into at most maxLines trimmed lines; a maxLines of zero or less
     * returns null without scanning.
     */
    public static Grid[] splitLines(SceneData scene, int maxLines, SceneData other) {
        Grid[] lines = null;
        if (maxLines > 0) {
            lines = new Grid[maxLines];
            int lineCount = 0;
            while (true) {
                boolean stopped = false;
                Grid text = (Grid) scene.slots[2];
                // Each pass restarts from value 0 of the scene and walks the text in steps of the
                // length of the text in slot 1. The outer loop ends only through the return when a
                // pass reaches the end without stopping, so measureText or currentLine has to move
                // value 0 forward.
                int pos = ActorLifecycle.getValue(0, scene);
                int end = ActorLifecycle.textLength(text.shorts);
                int step = ActorLifecycle.textLength(((Grid) scene.slots[1]).shorts);
                boolean first = true;
                for (; pos < end && !stopped; pos += step) {
                    // A failed measure stops the pass. A successful first measure keeps scanning
                    // only while the scene's phase is 0; with a nonzero phase, the second success
                    // stops it. For example, with phase 1 the pass checks two steps and then emits
                    // a line.
                    if (measureText(text.shorts, pos, step, scene)) {
                        if (first) {
                            first = scene.phase == 0;
                        } else {
                            stopped = true;
                        }
                    } else {
                        stopped = true;
                    }
                }
                if (!stopped) {
                    return lines;
                }
                Grid line = new Grid(currentLine(scene), 1);
                Grid trimmed = new Grid(line, 1);
                // Code 32 (space) is removed from both ends, one character at a time, until the
                // text is empty or starts and ends with another character.
                while (ActorLifecycle.textLength(trimmed.shorts) > 0 && trimmed.shorts[0] == 32) {
                    ActorLifecycle.deleteChars(0, 1, trimmed);
                }
                for (int i = ActorLifecycle.textLength(trimmed.shorts) - 1; i >= 0 && trimmed.shorts[i] == 32; i = ActorLifecycle.textLength(trimmed.shorts) - 1) {
                    ActorLifecycle.deleteChars(i, 1, trimmed);
                }
                lines[lineCount++] = new Grid(trimmed, 1);
            }
        }
        return lines;
    }

    /**
     * Builds the scene for a negative option id; ids not handled below return null.
     */
    public static SceneData createOption(int id, SceneData scene) {
        SceneData option = null;
        SceneData settings = (SceneData) ActorLifecycle.getRoot().store.slots[12];
        // Settings come from slot 12 of the root's store; slot 1 of it is the prefix joined to the
        // URI keys below.
        if (id == -18) {
            option = new SceneData(21, 491535, 13, 15, 0, 7, -93, 6);
        } else if (id != -22 && id != -23) {
            if (id == -19) {
                SceneData menu = new SceneData(22, 753687, 62);
                option = menu;
                SceneData child = new SceneData(37);
                menu.slots[8] = child;
            } else if (id == -17) {
                // Id -17 is only a second name for -19 and gets the same menu with a child scene
                // in slot 8.
                option = createOption(-19, scene);
            } else if (id == -24) {
                getRootScene();
                // When the request for the joined buy URI key fails, scene -8 is made instead; on
                // success the result stays null.
                if (!requestUri(new Grid(ActorLifecycle.concat((Grid) settings.slots[1], toBuffer("MG_BUYURI_")), 1), false, getRootScene())) {
                    option = ActorLifecycle.makeScene(-8, scene);
                }
            } else if (id == -25) {
                getRootScene();
                // Same fallback as for -24, here for the category URI key.
                if (!requestUri(new Grid(ActorLifecycle.concat((Grid) settings.slots[1], toBuffer("MG_CATURI_")), 1), false, getRootScene())) {
                    option = ActorLifecycle.makeScene(-8, scene);
                }
            }
        } else {
            // Ids -22 and -23 create an entry that points at -24 or -25, the two ids this method
            // turns into URI requests.
            int target = -24;
            if (id == -23) {
                target = -25;
            }
            option = new SceneData(23, 524304, target, -93, 20, 96);
        }
        return option;
    }

    // Tiles the source region over the target area, clipped to the target's clip rectangle.
    public static void drawClipped(Layer source, short tileWidth, short tileHeight, short insetX, short insetY,
            short srcX, short srcY, short srcWidth, short srcHeight, short x, short y,
            short width, short height, Layer target) {
        // The target's offset turns local coordinates into layer coordinates, the area is
        // intersected with the target's clip rectangle, and the loops then work in local
        // coordinates again.
        short originX = target.offsetX;
        short originY = target.offsetY;
        short left = (short) (x + originX);
        short top = (short) (y + originY);
        int clipRight = target.clipLeft + target.clipWidth;
        int right = left + width;
        int clipBottom = target.clipTop + target.clipHeight;
        int bottom = top + height;
        if (target.clipLeft > left) {
            left = target.clipLeft;
        }
        if (target.clipTop > top) {
            top = target.clipTop;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        // Clipping only moves left and top right or down, so row minus y and col minus x stay
        // non-negative below and the modulo gives an offset inside the tile. An empty width or
        // height returns before the dirty flag is touched.
        short visibleWidth = (short) (right - left);
        short visibleHeight = (short) (bottom - top);
        if (visibleWidth > 0) {
            if (visibleHeight <= 0) {
                return;
            }
            int startX = left - originX;
            int endX = startX + visibleWidth;
            int row = top - originY;
            int endY = row + visibleHeight;
            int rowStep;
            for (; row < endY; row += rowStep) {
                // Each band runs from the current offset inside the tile to the tile's bottom or
                // the clipped bottom, whichever comes first, and rowStep jumps to the next tile
                // boundary.
                int tileY = (row - y) % tileHeight;
                int rowEnd;
                if (tileHeight < (rowEnd = endY - row + tileY)) {
                    rowEnd = tileHeight;
                }
                int tileBottom = rowEnd;
                rowStep = rowEnd - tileY;
                int padTop;
                // The source image sits insetY rows down inside each tile. padTop pushes the draw
                // down when the band starts above the inset, and skipTop skips source rows when it
                // starts below it. Example: tileHeight 16, insetY 4, srcHeight 8; a full band
                // gives pad 4, skip 0, rows 8, while a band starting at offset 6 gives pad 0, skip
                // 2, rows 6.
                if ((padTop = insetY - tileY) < 0) {
                    padTop = 0;
                }
                int destPadY = padTop;
                int skipTop;
                if ((skipTop = tileY - insetY) < 0) {
                    skipTop = 0;
                }
                int srcSkipY = skipTop;
                int rowsEnd;
                if (srcHeight < (rowsEnd = tileBottom - insetY)) {
                    rowsEnd = srcHeight;
                }
                int rows;
                // Bands that lie wholly above the inset or below the source image get zero rows
                // instead of a negative height.
                if ((rows = rowsEnd - srcSkipY) < 0) {
                    rows = 0;
                }
                int drawHeight = rows;
                int colStep;
                for (int col = startX; col < endX; col += colStep) {
                    // Columns repeat the row logic across the width, with insetX, srcWidth and
                    // tileWidth in place of the vertical values.
                    int tileX = (col - x) % tileWidth;
                    int colEnd;
                    if (tileWidth < (colEnd = endX - col + tileX)) {
                        colEnd = tileWidth;
                    }
                    int tileRight = colEnd;
                    colStep = colEnd - tileX;
                    int padLeft;
                    if ((padLeft = insetX - tileX) < 0) {
                        padLeft = 0;
                    }
                    int skipLeft;
                    if ((skipLeft = tileX - insetX) < 0) {
                        skipLeft = 0;
                    }
                    int colsEnd;
                    if (srcWidth < (colsEnd = tileRight - insetX)) {
                        colsEnd = srcWidth;
                    }
                    int drawWidth;
                    if ((drawWidth = colsEnd - skipLeft) < 0) {
                        drawWidth = 0;
                    }
                    // The dirty flag stays set while the tiles are drawn and is cleared after the
                    // last one.
                    target.dirty = true;
                    drawRegion(source, (short) (col + padLeft), (short) (row + destPadY), (short) (srcX + skipLeft),
                            (short) (srcY + srcSkipY), (short) drawWidth, (short) drawHeight, false, false, target);
                }
            }
            target.dirty = false;
        }
    }

    // Fills the pool with the tiles not yet held by any player, then shuffles it.
    public static void resetCounters(SceneData scene) {
        // The full set is 44 tiles: 14 each of kinds 1, 2 and 3 and 2 of kind 4. Every tile in a
        // player's hand (short 7 players, sizes in slot 22, rows in slot 36) is subtracted first.
        int filled = 0;
        int ones = 14;
        int threes = 14;
        int twos = 14;
        int fours = 2;
        for (int p = 0; p < (byte) getShort(7, scene); p++) {
            if (((int[]) scene.slots[22])[p] != 0) {
                for (int t = 0; t < ((int[]) scene.slots[22])[p]; t++) {
                    if (((int[][]) scene.slots[36])[p][t] == 2) {
                        twos--;
                    } else if (((int[][]) scene.slots[36])[p][t] == 3) {
                        threes--;
                    } else if (((int[][]) scene.slots[36])[p][t] == 1) {
                        ones--;
                    } else if (((int[][]) scene.slots[36])[p][t] == 4) {
                        fours--;
                    }
                }
            }
        }
        int total = ones + threes + twos + fours;
        // A pick whose kind has run out hits continue, which in this do-while jumps to the
        // condition without advancing filled, so a new pick is drawn.
        do {
            short pick = ActorLifecycle.randomShort((short) 0, (short) 3);
            // After total tiles the remaining entries up to 44 are filled with 0. Example: players
            // hold 5 tiles, total is 39, entries 39 to 43 are 0.
            if (filled >= total) {
                pick = 4;
            }
            int tile;
            if (pick == 0) {
                if (ones <= 0) {
                    continue;
                }
                tile = 1;
                ones--;
            } else if (pick == 1) {
                if (twos <= 0) {
                    continue;
                }
                tile = 2;
                twos--;
            } else if (pick == 2) {
                if (threes <= 0) {
                    continue;
                }
                tile = 3;
                threes--;
            } else if (pick == 3) {
                if (fours <= 0) {
                    continue;
                }
                tile = 4;
                fours--;
            } else {
                tile = 0;
            }
            ((short[]) scene.slots[37])[filled++] = (short) tile;
        } while (filled < 44);
        // Only the first total entries are shuffled, by swapping each with a random index over one
        // to five rounds, so the trailing zeros stay at the end; int 4 is then reset to 0.
        short rounds = ActorLifecycle.randomShort((short) 1, (short) 5);
        for (int r = 0; r < rounds; r++) {
            for (int i = 0; i < total; i++) {
                int other = ActorLifecycle.randomInt(0, total - 1);
                short s = ((short[]) scene.slots[37])[i];
                ((short[]) scene.slots[37])[i] = ((short[]) scene.slots[37])[other];
                ((short[]) scene.slots[37])[other] = s;
            }
        }
        setInt(4, 0, scene);
    }

    /**
     * Computes the piece position from the cursor and stores it with short 0 set to 1, x in short
     * 7 and y in short 8.
     */
    private static void positionPiece(SceneData scene) {
        SceneData player = (SceneData) ActorLifecycle.getRoot().store.slots[6];
        short x;
        short y;
        if (isSignaled(player)) {
            byte kind = ActorLifecycle.getKind(player);
            // When the player is signaled, x depends on the scene's pos or the player's kind 44
            // and is centered using short 20, short 17 or the posX of the object in slot 6; y is
            // centered on half of short 16.
            if (scene.pos != 0) {
                x = (short) (getShort(5, scene) - getShort(20, scene) / 2 - getShort(17, scene));
            } else if (kind == 44) {
                x = (short) (getShort(5, scene) - ((GameObject) scene.slots[6]).posX / 2);
            } else {
                x = (short) (((GameObject) scene.slots[6]).posX / 2 - getShort(5, scene));
            }
            y = (short) (getShort(6, scene) - getShort(16, scene) / 2);
        } else {
            // Otherwise int 9 is set to 1 and the cursor is scaled. Example: short 5 = 100, short
            // 3 = 10, short 20 = 40 and short 14 = 8 give x = 100 - 400 / 8 = 50. Short 14 and
            // short 10 are divisors here and must not be zero.
            setInt(9, 1, scene);
            x = (short) (getShort(5, scene) - getShort(3, scene) * getShort(20, scene) / getShort(14, scene));
            y = (short) (getShort(6, scene) - getShort(4, scene) * getShort(16, scene) / getShort(10, scene));
        }
        setShort(0, (short) 1, scene);
        setShort(7, x, scene);
        setShort(8, y, scene);
    }

    public static void unloadState(SceneData scene) {
        // The branch is chosen by the scene's flags: four values only unload, 37 only refreshes
        // slot 0 without unloading, and 67 and all others also walk the chain of scenes linked
        // through slot 8.
        switch (scene.flags) {
            case 80:
            case 43:
            case 12:
            case 93:
                ActorLifecycle.unload(scene);
                break;

            case 37:
                // The first child of the scene in slot 1 of slot 1 becomes slot 0.
                GameObject first = (GameObject) getChildRef(0, (SceneData) ((SceneData) scene.slots[1]).slots[1]);
                scene.slots[0] = first;
                break;

            case 67:
                ActorLifecycle.unload(scene);
                if ((SceneData) scene.slots[8] != null)
                    unloadState((SceneData) scene.slots[8]);
                break;

            case 65:
            case 15:
            case 75:
            default:
                ActorLifecycle.unload(scene);
                if ((SceneData) scene.slots[8] != null)
                    unloadState((SceneData) scene.slots[8]);
                // After the chain in slot 8 has been unloaded, slot 9 is refilled from child -1 of
                // the scene in slot 5.
                GameObject view = (GameObject) getChildRef(-1, (SceneData) scene.slots[5]);
                scene.slots[9] = view;
                break;
        }
    }

    // Maps a locale tag to the game's language code; 1 is the default.
    private static short parseLocale(Grid text) {
        // The passed text is changed in place: it is lowercased, stripped of separators and,
        // before the two-letter checks, cut to its first two characters.
        if (ActorLifecycle.textLength(text.shorts) < 2)
            return 1;
        toLowerCase(text);
        byte separators[] = {
                32, 95, 45
        };
        // Only the first space, underscore and hyphen are each deleted, so "pt_BR" becomes "ptbr"
        // and "pt-PT" becomes "ptpt", while a second underscore would remain.
        for (int i = 0; i < separators.length; i++) {
            short separator = (short) separators[i];
            int found = -1;
            for (int k = 0; k < ActorLifecycle.textLength(text.shorts); k++)
                if (text.shorts[k] == separator) {
                    found = k;
                    break;
                }

            if (found != -1)
                ActorLifecycle.deleteChars(found, 1, text);
        }

        // The four-letter keys are tested before truncation, so a Brazilian or European Portuguese
        // tag gets its own code rather than the plain "pt" one.
        if (detectLocale(toBuffer("menu"), text))
            return 2;
        if (detectLocale(toBuffer("ptbr"), text))
            return 4125;
        if (detectLocale(toBuffer("ptpt"), text))
            return 8221;
        // From here only the first two letters count, and "pb" returns the same code as "pt".
        setText(substring(0, 2, text), text);
        if (detectLocale(toBuffer("cs"), text))
            return 7;
        if (detectLocale(toBuffer("pl"), text))
            return 28;
        if (detectLocale(toBuffer("pt"), text))
            return 29;
        if (detectLocale(toBuffer("ru"), text))
            return 31;
        if (detectLocale(toBuffer("tr"), text))
            return 38;
        if (detectLocale(toBuffer("pb"), text))
            return 29;
        else
            return 1;
    }

    /**
     * Releases the held piece in slot 12 and the object in slot 13 and clears the player's focus
     * and highlight; with nothing held, it still resets focus and highlight.
     */
    public static void clearHeld(SceneData scene) {
        SceneData player = (SceneData) ActorLifecycle.getRoot().store.slots[6];
        byte kind = ActorLifecycle.getKind(player);
        if ((SceneData) scene.slots[12] != null) {
            ActorLifecycle.detach(false, true, (SceneData) scene.slots[12]);
            // A player of kind 36 has the held piece unlocked and restored with false; other kinds
            // have its enabled flag cleared and are restored with true.
            if (kind == 36) {
                ActorLifecycle.setLocked(false, (SceneData) scene.slots[12]);
                ActorLifecycle.restore(ActorLifecycle.getValue(1, (SceneData) scene.slots[12]), false, false, scene);
            } else {
                setEnabledFlag(false, (SceneData) scene.slots[12]);
                ActorLifecycle.restore(ActorLifecycle.getValue(1, (SceneData) scene.slots[12]), true, false, scene);
            }
        }
        scene.slots[12] = null;
        ActorLifecycle.setFocus(-1, player);
        if ((SceneData) scene.slots[13] != null)
            ActorLifecycle.detach(false, true, (SceneData) scene.slots[13]);
        scene.slots[13] = null;
        setHighlight(-1, player);
    }

    // Checks whether the current player's hand holds a set; when apply is set, the set is removed.
    public static boolean checkSets(boolean apply, SceneData scene) {
        boolean found = false;
        // The current player index is short 2; hand sizes and tile rows are read through it, as
        // removeTile does.
        byte player = (byte) getShort(2, scene);
        int handSize = ((int[]) scene.slots[22])[player];
        int ones = countTiles((short) 1, scene);
        int threes = countTiles((short) 3, scene);
        int twos = countTiles((short) 2, scene);
        int wilds = countTiles((short) 4, scene);
        // Only the first rule that matches is used, so at most one set is found or removed per
        // call: three 1s, three 3s, three 2s, one each of 1, 3 and 2, and finally a 4 with any two
        // other tiles.
        if (ones >= 3) {
            if (apply) {
                removeTile((short) 1, scene);
                removeTile((short) 1, scene);
                removeTile((short) 1, scene);
                ActorLifecycle.refreshHand(scene);
            }
            found = true;
        } else if (threes >= 3) {
            if (apply) {
                removeTile((short) 3, scene);
                removeTile((short) 3, scene);
                removeTile((short) 3, scene);
                ActorLifecycle.refreshHand(scene);
            }
            found = true;
        } else if (twos >= 3) {
            if (apply) {
                removeTile((short) 2, scene);
                removeTile((short) 2, scene);
                removeTile((short) 2, scene);
                ActorLifecycle.refreshHand(scene);
            }
            found = true;
        } else if (ones > 0 && threes > 0 && twos > 0) {
            if (apply) {
                removeTile((short) 1, scene);
                removeTile((short) 3, scene);
                removeTile((short) 2, scene);
                ActorLifecycle.refreshHand(scene);
            }
            found = true;
        } else if (wilds > 0 && handSize > 2) {
            if (apply) {
                removeTile((short) 4, scene);
                removeTile((short) 0, scene);
                removeTile((short) 0, scene);
                ActorLifecycle.refreshHand(scene);
            }
            found = true;
        }
        return found;
    }

    public static void updateSlots(SceneData scene) {
        SceneData player = (SceneData) ActorLifecycle.getRoot().store.slots[6];
        // Entries 0 and 1 of the player's slot 26 choose which of the six positions show child 14
        // + i or child 8 + i; all other positions hide both.
        int first = ((int[]) player.slots[26])[0];
        int second = ((int[]) player.slots[26])[1];
        for (int i = 0; i < 6; i++)
            if (first == i) {
                ActorLifecycle.setHidden(false,
                        (GameObject) getChildRef(14 + i, (SceneData) scene.slots[5]));
            } else if (second == i) {
                ActorLifecycle.setHidden(false,
                        (GameObject) getChildRef(8 + i, (SceneData) scene.slots[5]));
            } else {
                ActorLifecycle.setHidden(true,
                        (GameObject) getChildRef(8 + i, (SceneData) scene.slots[5]));
                ActorLifecycle.setHidden(true,
                        (GameObject) getChildRef(14 + i, (SceneData) scene.slots[5]));
            }

    }

    // Removes one tile of the given kind (0 removes any tile) and keeps the hand sorted descending.
    private static void removeTile(short kind, SceneData scene) {
        // The hand size is read once, before the scan, so the loop bound does not shrink after the
        // single removal.
        byte player = (byte) getShort(2, scene);
        int handSize = ((int[]) scene.slots[22])[player];
        for (int i = 0; i < handSize; i++)
            if (kind != 0) {
                if (((int[][]) scene.slots[36])[player][i] == kind) {
                    ((int[][]) scene.slots[36])[player][i] = 0;
                    ((int[]) scene.slots[22])[player]--;
                    break;
                }
            } else if ((((int[][]) scene.slots[36])[player][i] != 4
                    || handSize - (i + 1) <= 0)
                    && ((int[][]) scene.slots[36])[player][i] != 0) {
                ((int[][]) scene.slots[36])[player][i] = 0;
                ((int[]) scene.slots[22])[player]--;
                break;
            }
        // Each hand row is treated as nine entries; the bubble sort orders them descending, so
        // removed zeros sink to the end and live tiles fill the front.
        short hand[] = new short[9];
        for (int i = 0; i < 9; i++)
            hand[i] = (short) ((int[][]) scene.slots[36])[player][i];

        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < 8; i++)
                if (hand[i + 1] > hand[i]) {
                    short s = hand[i + 1];
                    hand[i + 1] = hand[i];
                    hand[i] = s;
                    swapped = true;
                }

        }

        for (int i = 0; i < 9; i++)
            ((int[][]) scene.slots[36])[player][i] = hand[i];

    }

    public static void ensureSlots(SceneData scene) {
        // This runs only while slot 1 is empty, so later calls do nothing once the reader exists.
        if ((SceneData) scene.slots[1] == null) {
            SceneData reader = new SceneData((Grid) scene.slots[2], 30);
            scene.slots[1] = reader;
            SceneData cursor = new SceneData(21);
            cursor.slots[2] = (SceneData) scene.slots[1];
            // The first count is read and dropped; value 0 then takes the next count and a short
            // gives the table size.
            readCount(cursor);
            ActorLifecycle.setValue(0, 0, scene);
            ActorLifecycle.setValue(0, readCount(cursor), scene);
            short size = readShortValue(cursor);
            // The array has one spare entry that stays 0. Example: size 3 gives length 4 with
            // indexes 0 to 2 read from the stream.
            scene.slots[3] = new int[size + 1];
            for (int i = 0; i < size; i++) {
                int value = readCount(cursor);
                ((int[]) scene.slots[3])[i] = value;
            }

        }
    }

    private static void finishTurn(SceneData scene) {
        ActorLifecycle.prepare(scene);
        if ((SceneData) scene.slots[8] != null)
            ActorLifecycle.setSceneHidden(false, (SceneData) scene.slots[8]);
        // With phase 0 the turn ends after preparing the scene and showing slot 8. Otherwise scene
        // 98307 is brought up with its view restarted at frame 0 and every child of the slot 9
        // object below its index unflagged.
        if (scene.phase != 0) {
            SceneData popup = ActorLifecycle.findScene(98307);
            GameObject view = (GameObject) getChildRef(1, (SceneData) popup.slots[1]);
            setFlagPair((GameObject) scene.slots[2], ActorLifecycle.getRoot().offsets);
            setFlagPair(view, ActorLifecycle.getRoot().offsets);
            view.active = true;
            view.frame = 0;
            for (int i = 0; i < ((GameObject) scene.slots[9]).index; i++)
                setFlag(false, ((GameObject) scene.slots[9]).children[i]);

            ActorLifecycle.setValue(5, 0, scene);
            ActorLifecycle.show(popup);
        }
    }

    // Sums the glyph widths of a text run; a negative length means up to the end of the text.
    public static int textWidth(Grid text, int start, int length, boolean flag, TextFont font) {
        int width;
        if (length == 0) {
            width = 0;
        } else {
            SceneData context = font.context;
            GlyphSet glyphs = font.glyphs;
            int remaining = length;
            int total = 0;
            int index = start;
            // A negative length measures from start to the text's end; if start is at or past the
            // end, nothing is measured and 0 is returned.
            if (length < 0) {
                remaining = ActorLifecycle.textLength(text.shorts) - start;
            }
            if (remaining > 0) {
                boolean first = true;
                short ch;
                // trailing terminators, line feeds and unknown glyphs are not measured
                do {
                    ch = text.shorts[start + remaining - 1];
                } while ((ch == 255 || ch == 10 || ActorLifecycle.glyphIndex(ch, context) == 65535) && --remaining > 0);
                // Only the first glyph gets first set and only the final one gets last set.
                // Example: "ab\n" with length -1 drops the line feed and measures 'a' as first and
                // 'b' as last.
                while (remaining-- > 0) {
                    short current = text.shorts[index++];
                    boolean last = remaining <= 0;
                    total += glyphWidth(glyphs, current, first, last, flag, context);
                    first = false;
                }
            }
            width = total;
        }
        return width;
    }

    public static boolean tryMatch(SceneData scene) {
        boolean matched = false;
        // The target id is int 14; the matching entry is looked up in slot 2 of the cache of the
        // view in slot 12, using int 10 of that cache as the count.
        int id = ActorLifecycle.getInt(14, scene);
        GameObject view = (GameObject) scene.slots[12];
        SceneData group = view.cache;
        SceneData entry = null;
        for (int i = 0; i < ActorLifecycle.getInt(10, group); i++) {
            entry = ((SceneData[]) group.slots[2])[i];
            if (ActorLifecycle.hasId(id, entry))
                break;
        }

        int required = ActorLifecycle.getInt(13, scene);
        int complete = 1;
        // Every other member id listed in slot 3 of the entry (value 2 is their count) must be
        // pending for the required value in int 13. A single failure clears complete, and int 11
        // is then left unchanged.
        for (int i = 0; i < ActorLifecycle.getValue(2, entry); i++) {
            int other = ((int[]) entry.slots[3])[i];
            if (other != id && !isPending(required, getNode(other, (SceneData) entry.slots[1])))
                complete = 0;
        }

        if (complete != 0) {
            // On success int 11 of the scene records the id of the matched entry.
            setInt(11, ActorLifecycle.getIdOf(entry), scene);
            matched = true;
        }
        return matched;
    }

}
