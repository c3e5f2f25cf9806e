/*
 * Static helpers that work on SceneData objects whose untyped slots hold buffers, streams,
 * players, tables and child scenes, chosen by the scene's flags kind. They read big-endian ints
 * and segments from streams or byte buffers, seek within chunked streams, release players and
 * linked objects, and keep owner reference counts. Other helpers draw clipped and mirrored image
 * regions, nudge a viewport towards the origin, convert values with a fixed-point pi/180 factor
 * and launch a browser request through the MIDlet platform. State is passed in the scene slots;
 * the static fields are shared across calls.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class BattleAnimator {

    public static byte[] scratchBytes;
    public static byte[] cacheBuffer;
    /**
     * launchPlatformRequest casts this to MIDlet, so it must hold the running MIDlet instance.
     */
    public static risk riskLevel;
    public static byte[] dataBytes;
    public static short phase;
    public static SceneData currentState;
    public static Image image;
    public static boolean dirty;
    public static GameObject activeSprite;
    public static int counter;
    public static int[] counters;
    public static Layer bundleRef;
    public static Object lock;

    /**
     * Scans the shorts in slot 2 from the start index in int slot 0 for the next marker (the
     * length of slot 1's shorts), skipping markers found at the start. It returns the span between
     * as a Grid and stores the stop index back in int slot 0. Example: marker length 2, start 0,
     * markers at 0 and 5 gives start 2, a segment of length 3, and slot 0 set to 5.
     */
    private static Grid collectSegment(SceneData scene) {
        short[] source = ((Grid) scene.slots[2]).shorts;
        int markerLength = ActorLifecycle.arrayLength(((Grid) scene.slots[1]).shorts);
        int sourceLength = ActorLifecycle.arrayLength(((Grid) scene.slots[2]).shorts);
        // Starting one before the start lets the first pass of the loop test the start position
        // itself.
        int end = ActorLifecycle.getInt0(0, scene) - 1;
        boolean canSkip = true;

        while (end < sourceLength) {
            end++;
            if (!matchesRange(source, end, markerLength, scene)) {
                continue;
            }
            // A marker away from the start, or any marker once skipping is off, ends the segment.
            if (ActorLifecycle.getInt0(0, scene) != end || !canSkip) {
                break;
            }

            // Only scenes with phase 0 may skip more than one leading marker in a row.
            canSkip = scene.phase == 0;
            ActorLifecycle.setIntSlot(0, ActorLifecycle.getInt0(0, scene) + markerLength, scene);
            // Together with the end++ at the loop head, this places the next test just past the
            // skipped marker.
            end += markerLength - 1;
        }

        Grid segment = new Grid((Grid) scene.slots[2], ActorLifecycle.getInt0(0, scene), end - ActorLifecycle.getInt0(0, scene), 1);
        ActorLifecycle.setIntSlot(0, end, scene);
        return segment;
    }

    public static void stopAndRelease(SceneData scene) {
        byte kind = scene.flags;
        if (kind != 76) {
            if ((byte) scene.status != 0) {
                // The CRC covers the buffer from getDefaultSize() up to the length held in int
                // slot 2.
                int checksum = (int) crc32((byte[]) scene.slots[1], getDefaultSize(), ActorLifecycle.getInt0(2, scene) - getDefaultSize());
                // The position in int slot 1 is reset to 0 before writeInt stores the checksum.
                ActorLifecycle.setIntSlot(1, 0, scene);
                writeInt(checksum, scene);
                accessRecord((Grid) scene.slots[3], (byte[]) scene.slots[1], ActorLifecycle.getInt0(2, scene), true);
            }

            scene.slots[1] = null;
            scene.slots[3] = null;
        } else if ((Player) scene.slots[2] != null) {
            // The scene is unlinked from the global list while the lock is held, and only then is
            // the Player closed. Close errors are ignored, so the slot is still cleared and the
            // counter still decremented.
            acquireLock();
            removeChild(scene, (SceneData) ActorLifecycle.getGlobalBuffer().slots[0]);

            try {
                ((Player) scene.slots[2]).close();
            } catch (Exception ignored) {
            }

            scene.slots[2] = null;
            ActorLifecycle.decrementCounter();
        }

    }

    private static void loadSegmentData(SceneData scene, Grid grid) {
        if (grid.kind != 1) {
            grid.size = readInt(scene);
            int count = grid.size;
            // Each value takes four bytes, so a count of n reads 4n bytes from the stream in slot
            // 2.
            byte[] bytes = new byte[count * 4];
            readStream(bytes, 0, count * 4, (SceneData) scene.slots[2]);
            int[] values = new int[count];
            int index = 0;

            // Each value is stored as four big-endian bytes.
            for (int offset = 0; offset < (count << 2); offset += 4) {
                // The top byte needs no mask, because shifting it left by 24 discards any
                // sign-extension bits. For example, bytes 00 01 02 03 give 66051.
                values[index] = (bytes[offset + 1] & 255) << 16 | bytes[offset] << 24 | (bytes[offset + 2] & 255) << 8
                        | bytes[offset + 3] & 255;
                index++;
            }

            grid.values = values;
        } else {
            // Kind 1 grids hold shorts, read as a short length followed by that many values.
            short length = getShortField(scene);
            grid.shorts = null;
            grid.shorts = ActorLifecycle.readShortArray((int) length, scene);
        }

    }

    /**
     * The source of the int depends on the kind. Kind 30 reads four stream bytes into the buffer
     * in slot 1. Kind 25 reads the in-memory buffer at the position in int slot 1 and advances it
     * by 4. Kind 21 delegates to the scene in slot 2. Every other kind joins two shorts, high half
     * first.
     */
    public static int readInt(SceneData scene) {
        byte kind = scene.flags;
        if (kind != 30) {
            if (kind != 25) {
                if (kind != 21) {
                    // The low short is masked so a negative value does not spread into the high
                    // half. For example, 1 and -1 give 131071.
                    return ActorLifecycle.readShort(scene) << 16 | ActorLifecycle.readShort(scene) & 0xffff;
                } else {
                    return readInt((SceneData) scene.slots[2]);
                }
            } else {
                byte[] bytes = (byte[]) scene.slots[1];
                int position = ActorLifecycle.getInt0(1, scene);
                int value = (bytes[position] & 255) << 24 | (bytes[position + 1] & 255) << 16 | (bytes[position + 2] & 255) << 8 | bytes[position + 3] & 255;
                ActorLifecycle.setIntSlot(1, ActorLifecycle.getInt0(1, scene) + 4, scene);
                return value;
            }
        } else {
            byte[] bytes = (byte[]) scene.slots[1];
            readStream(bytes, 0, 4, scene);
            return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
        }
    }

    /**
     * Detaches and clears the linked objects held in slots 2 to 7. Slot 4 is refreshed and cleared
     * only when slot 5 is non-null.
     */
    public static void releaseResources(SceneData scene) {
        if ((GameObject) scene.slots[2] != null) {
            ActorLifecycle.removeChild((GameObject) scene.slots[2], ActorLifecycle.getRootNode().left);
        }

        ((SceneData) scene.slots[7]).slots[0] = null;
        ((SceneData) scene.slots[6]).slots[0] = null;
        if ((GameObject) scene.slots[3] != null) {
            ActorLifecycle.setParent((GameObject) null, (GameObject) scene.slots[3]);
            scene.slots[3] = null;
        }

        if ((SceneData) scene.slots[5] != null) {
            ActorLifecycle.refreshChildren((SceneData) scene.slots[4]);
            scene.slots[4] = null;
            scene.slots[5] = null;
        }

    }

    private static void setupLayout(SceneData scene) {
        // prepareSlots must run first, because the layout scene in slot 5 is read right after it.
        prepareSlots(scene);
        SceneData layout = (SceneData) scene.slots[5];
        GameObject firstRow = (GameObject) popObject(6, layout);
        GameObject secondRow = (GameObject) popObject(7, layout);
        // The int is narrowed to a byte before widening, so the stored row wraps into -128..127.
        firstRow.row = (short) ((byte) ActorLifecycle.getInt0(10, scene));
        secondRow.row = (short) ((byte) ActorLifecycle.getInt0(8, scene));
        layoutColumns((GameObject) scene.slots[9], ActorLifecycle.getInt0(7, scene));
        // The results of these two pops are not used.
        popObject(5, layout);
        popObject(4, layout);
        Grid grid = (Grid) popObject(ActorLifecycle.getInt0(9, scene), layout);
        ActorLifecycle.layoutNode((GameObject) popObject(4, layout), grid);
    }

    /**
     * The reads follow the stream's field order exactly, so reordering them would misread every
     * later field.
     */
    private static void readGroupHeader(SceneData scene, GameObject node) {
        ActorLifecycle.readBody(scene, node);
        node.owner = (GameObject) readObject((byte) 97, true, false, scene);
        node.second = (GameObject) readObject((byte) 97, true, false, scene);
        node.first = (GameObject) readObject((byte) 68, true, false, scene);
        node.paused = ActorLifecycle.isNonZero(scene);
        node.ready = ActorLifecycle.isNonZero(scene);
        node.index = readInt(scene);
        node.delay = readInt(scene);
        // The array has delay slots and the loop fills the first index of them, so index must not
        // exceed delay.
        node.children = new GameObject[node.delay];

        for (int childIndex = 0; childIndex < node.index; ++childIndex) {
            GameObject child = (GameObject) readObject((byte) -58, true, false, scene);
            node.children[childIndex] = child;
        }

        layoutChildren(node);
    }

    /**
     * Releases the children depth first, then rewrites this node's table entry in slot 2. The low
     * 16 bits come from computeOffset, bits 16 to 23 hold the current generation and the top byte
     * is cleared.
     */
    public static void releaseNodeTree(int node, SceneData scene) {
        int slot = extractBits(node, 32767, 0);
        int entry = ((int[]) scene.slots[2])[slot];
        short generation = getShortValue();
        boolean stale = false;
        if (isAboveZero(node, scene)) {
            // The entry counts as stale when its upper 16 bits differ from the current generation
            // with a zero top byte. Only then are the children's entries cleared after recursion.
            stale = mergeBits(mergeBits(0, generation, 16711680, 16), 0, -16777216, 24) != (entry & -65536);
        }

        int[] children = new int[5];
        int count = getSequence(node, children, scene);

        int childIndex;
        for (childIndex = 0; childIndex < count; ++childIndex) {
            releaseNodeTree(children[childIndex], scene);
        }

        if (stale) {
            count = getSequence(node, children, scene);

            for (childIndex = 0; childIndex < count; ++childIndex) {
                clearEntry(children[childIndex], scene);
            }
        }

        int updated = ActorLifecycle.computeOffset(entry, 1, 65535, 0);
        updated = mergeBits(updated, generation, 16711680, 16);
        updated = mergeBits(updated, 0, -16777216, 24);
        ((int[]) scene.slots[2])[slot] = updated;
    }

    /**
     * Slot 31 maps each item to its owner, with -1 meaning none, and slot 30 counts items per
     * owner. The item moves to the owner given by short slot 2. An owner whose count drops to zero
     * is reset, even when it is the same owner that is incremented next.
     */
    public static void updateRefCount(int item, SceneData scene) {
        if (((int[]) scene.slots[31])[item] == -1) {
            ((int[]) scene.slots[30])[(byte) getShortAt(2, scene)]++;
        } else {
            int previousOwner = ((int[]) scene.slots[31])[item];
            ((int[]) scene.slots[30])[previousOwner]--;
            if (((int[]) scene.slots[30])[previousOwner] == 0) {
                setIntAt(21, previousOwner, scene);
                ((SceneData[]) scene.slots[20])[previousOwner].status = 0;
            }

            ((int[]) scene.slots[30])[(byte) getShortAt(2, scene)]++;
        }

        ((int[]) scene.slots[31])[item] = (byte) getShortAt(2, scene);
    }

    /**
     * Kinds other than 30 seek by setting int slot 1. Kind 30 reads in chunks of the size in int
     * slot 3: int slot 0 is the open chunk and int slot 2 the offset already read in it. Example:
     * size 1000, chunk 256, position 600 gives chunk 2, offset 88. A position of 1200 clamps to
     * chunk 3, offset 232.
     */
    public static void seekStream(int position, SceneData scene) {
        if (scene.flags != 30) {
            ActorLifecycle.setIntSlot(1, position, scene);
        } else {
            int size = ActorLifecycle.sizeOf(scene);
            int chunkSize = ActorLifecycle.getInt0(3, scene);
            int chunk;
            int offset;
            if (position >= size) {
                chunk = (size - 1) / chunkSize;
                offset = size - chunk * chunkSize;
            } else {
                chunk = position / chunkSize;
                offset = position % chunkSize;
            }

            // Moving forward within the open chunk skips only the difference. Any other move
            // reopens the chunk and skips from its start.
            if (chunk == ActorLifecycle.getInt0(0, scene) && offset >= ActorLifecycle.getInt0(2, scene)) {
                offset -= ActorLifecycle.getInt0(2, scene);
            } else {
                ActorLifecycle.setIntSlot(0, chunk, scene);
                ActorLifecycle.closeStream(scene);
                ActorLifecycle.loadResource(ActorLifecycle.getInt0(0, scene), scene);
            }

            int skipped = 0;
            int step = -1;

            try {
                // skip may return less than asked, so the loop repeats, and it stops early if a
                // call returns 0.
                while (skipped < offset && step != 0) {
                    step = (int) ((InputStream) scene.slots[3]).skip((long) (offset - skipped));
                    skipped += step;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ActorLifecycle.setIntSlot(2, ActorLifecycle.getInt0(2, scene) + skipped, scene);
        }

    }

    /**
     * When the flag changes, either the old or the new value is true, so each real change sets the
     * root's hidden flag.
     */
    public static void setVisible(boolean visible, GameObject node) {
        if (node.visible != visible) {
            if (node.visible) {
                ActorLifecycle.getRootNode().hidden = true;
            }

            node.visible = visible;
            if (node.type == 12 && node.visible && node.paused && node.visible) {
                ActorLifecycle.getRootNode().hidden = true;
            }

            if (node.visible) {
                ActorLifecycle.getRootNode().hidden = true;
            }
        }

    }

    public static void refreshItems(boolean flag, SceneData scene) {
        SceneData owners = (SceneData) ActorLifecycle.getRootNode().store.slots[6];

        // Entries of -1, and items without a child in slot 1, are skipped. Only items whose
        // recorded owner differs from getByteValue(owners) get the flags set.
        for (int index = 0; index < ActorLifecycle.getInt0(0, scene); ++index) {
            int item = ((int[]) scene.slots[7])[index];
            if (item != -1 && getChildAt(item, (SceneData) scene.slots[1]) != null) {
                int owner = ((int[]) owners.slots[31])[item];
                if (getByteValue(owners) != owner) {
                    ActorLifecycle.setFlagPair(flag, true, getChildAt(item, (SceneData) scene.slots[1]));
                }
            }
        }

    }

    public static void applyAdjustments(SceneData scene) {
        if (getShortAt(2, scene) != 0) {
            short forward = 0;
            int backward = 0;
            // The 17 listed indices get backward and the rest get forward, and one of the two is
            // always 0. So below half of short 14 only the unlisted nodes move, by +short 21;
            // otherwise only the listed nodes move, by -short 21.
            if (getShortAt(3, scene) < getShortAt(14, scene) / 2) {
                forward = getShortAt(21, scene);
            } else {
                backward = -getShortAt(21, scene);
            }

            for (int index = 0; index < 42; ++index) {
                int shift;
                if (index != 1 && index != 26 && index != 13 && index != 2 && index != 27 && index != 29 && index != 40
                        && index != 10 && index != 5 && index != 37 && index != 28 && index != 4 && index != 3
                        && index != 14 && index != 12 && index != 39 && index != 24) {
                    shift = forward;
                } else {
                    shift = backward;
                }

                if (((SceneData[]) scene.slots[14])[index] != null) {
                    ActorLifecycle.shiftNode((short) shift, (short) 0, false, ((SceneData[]) scene.slots[14])[index]);
                }
            }

            // Clearing short 2 makes the shift apply once per request.
            setShortAt(2, (short) 0, scene);
            setIntAt(0, 0, scene);
        }

    }

    public static void drawClipped(Layer source, short x, short y, short left, short top, short width, short height, boolean flipH, boolean flipV, Layer target) {
        short screenX = (short) (x + target.offsetX);
        short screenY = (short) (y + target.offsetY);
        short clippedX = screenX;
        short clippedY = screenY;
        short clippedWidth = width;
        short clippedHeight = height;
        // A dirty target skips clipping and draws the full rectangle.
        if (!target.dirty) {
            short clipLeft = target.clipLeft;
            short clipTop = target.clipTop;
            int clipRight = clipLeft + target.clipWidth;
            int right = screenX + width;
            int clipBottom = clipTop + target.clipHeight;
            int bottom = screenY + height;
            if (clipLeft > screenX) {
                clippedX = clipLeft;
            }
            if (clipTop > screenY) {
                clippedY = clipTop;
            }
            if (clipRight < right) {
                right = clipRight;
            }
            if (clipBottom < bottom) {
                bottom = clipBottom;
            }

            // Example: screenX 10, width 50, clip 20 to 100 gives clippedX 20 and width 40.
            clippedWidth = (short) (right - clippedX);
            clippedHeight = (short) (bottom - clippedY);
        }

        // Both clipped sizes must be positive, or nothing is drawn.
        if (clippedWidth > 0) {
            if (clippedHeight <= 0) {
                return;
            }

            int transform = 0;
            int sourceX;
            if (flipH) {
                // Bit 2 marks a horizontal mirror and bit 1 a vertical one, so both together give
                // 3.
                transform = 2;
                // Mirrored, the pixels clipped on screen come from the other edge of the source.
                // In the example above, sourceX is left + 0 rather than left + 10.
                sourceX = left + (screenX + width - (clippedX + clippedWidth));
            } else {
                sourceX = left + (clippedX - screenX);
            }

            int sourceY;
            if (flipV) {
                transform |= 1;
                sourceY = top + (screenY + height - (clippedY + clippedHeight));
            } else {
                sourceY = top + (clippedY - screenY);
            }

            target.drawImageRegion(source, clippedX, clippedY, sourceX, sourceY, clippedWidth, clippedHeight, (byte) transform);
        }

    }

    private static void updateViewport(boolean reset, SceneData scene) {
        GameObject view = (GameObject) popObject(13, ActorLifecycle.getChild15((SceneData) ActorLifecycle.getRootNode().store.slots[6]));
        // The view changes only while syncFlags returns false.
        if (!syncFlags(false, true, scene)) {
            if (reset) {
                ActorLifecycle.setPosition((short) 0, (short) 0, view);
            } else {
                short currentX = view.posX;
                short newX = currentX;
                short currentY = view.speed;
                short newY = currentY;
                // Once both coordinates reach zero, int 12 is cleared and the step stops. Negative
                // coordinates are never changed.
                if (currentX == 0 && currentY == 0) {
                    setIntAt(12, 0, scene);
                    return;
                }

                // Move each coordinate 80 units towards zero without passing it.
                if (currentX > 0) {
                    newX = (short) (currentX - 80);
                    if (newX < 0) {
                        newX = 0;
                    }
                }

                if (currentY > 0) {
                    newY = (short) (currentY - 80);
                    if (newY < 0) {
                        newY = 0;
                    }
                }

                ActorLifecycle.setPosition(newX, newY, view);
            }
        }
    }

    // Scales value by pi / 180 at the given number of fraction bits; 205887 is pi in 16.16 fixed point.
    public static int fixedDivide(int shift, int value) {
        // For 180 << shift to fit in an int, shift must stay at or below 23.
        int halfTurn = 180 << shift;
        int pi;
        if (shift == 16) {
            pi = 205887;
        } else if (shift < 16) {
            pi = 205887 >> 16 - shift;
        } else {
            pi = 205887 << shift - 16;
        }

        // The divisor is 180/pi at the same scale. At shift 16, a value of 180 << 16 returns about
        // 205887.
        return (int) (((long) value << shift) / (long) ((int) (((long) halfTurn << shift) / (long) pi)));
    }

    private static boolean launchPlatformRequest(Grid key, boolean deferred, SceneData scene) {
        Grid url = loadAppProperty(key);
        // A "NULL" property, an empty one, or a Browser-Launch-Enabled value other than "1" all
        // return false without a request.
        if (equalsData(toBuffer("NULL"), url)) {
            return false;
        } else if (url.shorts[0] == 0) {
            return false;
        } else {
            risk app = riskLevel;
            String address = ActorLifecycle.textToString(url);
            String enabled = ActorLifecycle.textToString(loadAppProperty(toBuffer("Browser-Launch-Enabled")));
            if (enabled != null && enabled.equals("1")) {
                try {
                    // Deferred mode stores the URL on the app and exits at once. Otherwise
                    // platformRequest runs now, and the app exits only when it returns true,
                    // meaning the MIDlet must exit before the request is handled.
                    if (deferred) {
                        app.launchOnExit = true;
                        app.pendingUrl = address;
                        ActorLifecycle.exitApp(app);
                    } else if (((MIDlet) app).platformRequest(address)) {
                        ActorLifecycle.exitApp(app);
                    }

                    return true;
                } catch (Throwable ignored) {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

}
