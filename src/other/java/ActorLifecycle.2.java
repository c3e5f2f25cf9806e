/*
 * Static helpers act on a few shared structures: SceneData records keep an int value array in
 * slots[0] and counters in slots[1]. GameObjects form a tree through parent, firstChild, lastChild
 * and nextSibling links. TextBuffers hold zero-terminated short characters. The MIDlet lifecycle
 * is driven through resume and exit. Core.registry is the shared hub, with the root object in
 * slots[3], a lazily built session in slots[4] and the running MIDlet in slots[7]. Changes to
 * attached objects set the root's needsRepaint flag. Every Core.lock call here is paired with
 * unlock, which decrements a per-thread counter.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class ActorLifecycle {

    public static void setPanelShown(boolean shown) {
        // Reaches the target through the root settings: entry 6 of the settings, then its selected
        // entry, then Core.lookupObject with selector 12.
        Core.setShown(shown, (GameObject) Core.lookupObject(12, selectedEntry((SceneData) getRoot().settings.slots[6])));
    }

    public static int lookupTableValue(SceneData scene) {
        // The lookup table lives in slots[33] of root settings entry 6, but the index comes from
        // int value 1 of the given scene.
        SceneData settings = (SceneData) getRoot().settings.slots[6];
        int index = getValue(1, scene);
        return ((int[]) settings.slots[33])[index];
    }

    /**
     * Checks the first getValue(2) keys in slots[3] against the table in slots[1]. It never exits
     * early, and with zero entries it returns true.
     */
    private static boolean allEntriesMatch(int key, SceneData scene) {
        boolean result = true;
        for (int i = 0; i < getValue(2, scene); i++) {
            if (!Core.matches(key, Core.findEntry(((int[]) scene.slots[3])[i], (SceneData) scene.slots[1]))) {
                result = false;
            }
        }
        return result;
    }

    public static void setValueCode(short code, SceneData scene) {
        // For kinds other than 97 the code goes into int value 1, using mask 16711680 (bits 16 to
        // 23) and shift 16. Kind 97 stores it directly in value.
        if (scene.kind != 97) {
            setValue(1, Core.replaceBits(getValue(1, scene), code, 16711680, 16), scene);
            return;
        }
        if (Core.indexOfValue(code, scene) != -1) {
            scene.value = code;
            return;
        }
        // A code that Core.indexOfValue does not find falls back to 7.
        scene.value = 7;
    }

    public static String toJavaString(TextBuffer text) {
        // The count comes from the zero terminator, so the terminator itself is not copied into
        // the String; each short is narrowed to a char.
        int count = length(text.chars);
        int source = 0;
        char[] cs = new char[count];
        for (int i = 0; i < count; i++) {
            int current = source;
            source++;
            cs[i] = (char) text.chars[current];
        }
        return new String(cs);
    }

    /**
     * Requires slots and the int array in slots[0] to exist already, for example as set up by
     * allocate. It sets values 0 to 3 and then gives slots[6] and slots[7] fresh SceneData(14)
     * records.
     */
    public static void initState(int first, int second, SceneData scene) {
        setValue(1, second, scene);
        setValue(3, 0, scene);
        setValue(0, first, scene);
        setValue(2, 0, scene);
        SceneData primary = new SceneData(14);
        scene.slots[7] = primary;
        SceneData secondary = new SceneData(14);
        scene.slots[6] = secondary;
    }

    // Returns the attached child whose parent chain reaches the focused object, or the first child.
    public static GameObject focusedChild(GameObject object) {
        // The test is run on each child's parent, not on the child itself. When nothing matches,
        // children[0] is returned even if childCount is 0.
        GameObject[] children = object.children;
        for (int i = 0; i < object.childCount; i++) {
            if (children[i].attached && isDescendantOf(children[i].parent, object.focus)) {
                return children[i];
            }
        }
        return children[0];
    }

    public static boolean isAvailable(SceneData scene) {
        // Kind 58 is available when slots[1] is non-null. Other kinds are available unless the low
        // byte of value is 6 or 0.
        if (scene.kind != 58) {
            if ((byte) scene.value != 6 && (byte) scene.value != 0) {
                return true;
            }
            return false;
        }
        if ((SceneData) scene.slots[1] != null) {
            return true;
        }
        return false;
    }

    public static TextBuffer getText(SceneData scene) {
        // Kinds 34 and 36 keep their text in slots[2], every other kind in slots[3].
        byte kind = scene.kind;
        if (kind != 34) {
            if (kind != 36) {
                return (TextBuffer) scene.slots[3];
            }
            return (TextBuffer) scene.slots[2];
        }
        return (TextBuffer) scene.slots[2];
    }

    /**
     * Scans only the first five children of the object in slots[9]. A miss also returns 0, so the
     * result cannot tell "no match" from index 0, unlike indexOfChildId.
     */
    public static int indexOfKeyCode(int action, SceneData scene) {
        for (int i = 0; i < 5; i++) {
            if (action == keyCodeToAction(childAt(i, (GameObject) scene.slots[9]).id)) {
                return i;
            }
        }
        return 0;
    }

    public static void setTargetState(boolean state, SceneData scene) {
        // Does nothing when there is no target in slots[0] or the target is disabled.
        if ((GameObject) scene.slots[0] != null && ((GameObject) scene.slots[0]).enabled) {
            Core.setState(state, (GameObject) scene.slots[0]);
        }
    }

    /**
     * The typed arrays are stored inside slots, so a non-zero short, int or long count with
     * slotCount 0 relies on slots existing already. For example, allocate(k, 4, 0, 0, 5, 0, 0, 0,
     * s) gives four slots with int[5] at slot 0, which is where getValue reads.
     */
    public static void allocate(short kind, int slotCount, int shortCount, int shortSlot, int intCount, int intSlot, int longCount, int longSlot, SceneData scene) {
        scene.kind = (byte) kind;
        if (slotCount != 0) {
            scene.slots = new Object[slotCount];
        }
        if (shortCount != 0) {
            scene.slots[shortSlot] = new short[shortCount];
        }
        if (intCount != 0) {
            scene.slots[intSlot] = new int[intCount];
        }
        if (longCount != 0) {
            scene.slots[longSlot] = new long[longCount];
        }
    }

    private static void updateMembers(int first, int second, GameObject object) {
        // The size is read once before the loop. applyRange is called with the given first and
        // second values for each non-null member.
        int size = object.members.size();
        for (int i = 0; i < object.members.size(); i++) {
            GameObject member = (GameObject) object.members.elementAt(i);
            if (member != null) {
                if (i >= size) {
                    second = 0;
                }
                applyRange(first, second, member);
            }
        }
    }

    public static short[] getBoundsRect(GameObject object) {
        int[] bounds = object.bounds;
        // With a non-zero offset mode, each of the first four bounds is added to its partner in
        // bounds[4..7]. Bounds {10,20,30,40,1,2,3,4} give {11,22,33,44}. Sums are narrowed to
        // short.
        if (object.boundsOffsetMode != 0) {
            return rect((short) (bounds[0] + bounds[4]), (short) (bounds[1] + bounds[5]), (short) (bounds[2] + bounds[6]), (short) (bounds[3] + bounds[7]));
        }
        return rect((short) bounds[0], (short) bounds[1], (short) bounds[2], (short) bounds[3]);
    }

    private static void advanceAndLink(SceneData scene) {
        // Advances the cursor in slots[0] and links its new current record to slots[1]. Nothing is
        // linked once the cursor has run past its end.
        SceneData cursor = (SceneData) scene.slots[0];
        Core.advance(cursor);
        SceneData current = Core.current(cursor);
        if (current != null) {
            link(current, (SceneData) scene.slots[1]);
        }
    }

    public static void setPool(ObjectPool pool, GameObject object) {
        // Setting the same pool again is a no-op. A null pool only clears the field, without
        // refresh or repaint.
        if (object.pool != pool) {
            object.pool = pool;
            if (pool == null) {
                return;
            }
            refresh(object);
            if (object.attached) {
                getRoot().needsRepaint = true;
            }
        }
    }

    public static void setAppearance(Appearance appearance, GameObject object) {
        object.appearance = appearance;
        // applyRange uses the appearance's start and end values, and only when an appearance is
        // set and the object is neither frozen nor suppressed.
        if (object.appearance != null && !object.frozen && !object.suppressed) {
            applyRange(object.appearance.startValue, object.appearance.endValue, object);
        }
    }

    private static int readInto(SceneData scene, int count, byte[] bs, int offset) {
        // Reads from the source in slots[2] and returns the offset after the bytes, so calls can
        // be chained.
        Core.readBytes(bs, offset, count, (SceneData) scene.slots[2]);
        return offset + count;
    }

    public static void clearPool(SceneData scene) {
        // The root is invalidated before its pool is detached, because invalidation goes through
        // the pool in slots[0].
        invalidate(((ObjectPool) scene.slots[0]).root);
        setPool((ObjectPool) null, ((ObjectPool) scene.slots[0]).root);
    }

    private static boolean isCurrentFlagSet(SceneData scene) {
        // A current slot with a non-zero value always yields false. Otherwise the answer is the
        // boolean in slots[4] at the index given by attribute 2.
        if (currentSlot(scene).value != 0) {
            return false;
        }
        return ((boolean[]) scene.slots[4])[(byte) Core.getAttribute(2, scene)];
    }

    public static void addToCurrentScore(int amount, SceneData scene) {
        ((int[]) scene.slots[28])[(byte) Core.getAttribute(2, scene)] += amount;
        notifyChanged(((GameObject) scene.slots[12]).model);
    }

    public static void scrollBy(short dx, short dy, GameObject object) {
        // Offsets are added without any clamping; repaint is requested only for attached objects.
        object.scrollX += dx;
        object.scrollY += dy;
        if (object.attached) {
            getRoot().needsRepaint = true;
        }
    }

    // Appends the child at the end of the parent's sibling list.
    private static void appendChild(GameObject child, GameObject parent) {
        GameObject last = parent.lastChild;
        // The child becomes the tail, so any stale sibling link is cleared. An empty list makes it
        // the first child as well.
        child.nextSibling = null;
        if (last != null) {
            last.nextSibling = child;
        } else {
            parent.firstChild = child;
        }
        parent.lastChild = child;
        if (child.attached) {
            getRoot().needsRepaint = true;
        }
    }

    public static SceneData getSession() {
        // The session is built on first access and then reused by every caller, including exit and
        // isSessionActive.
        if ((SceneData) Core.registry.slots[4] == null) {
            SceneData registry = Core.registry;
            SceneData session = new SceneData(52);
            registry.slots[4] = session;
        }
        return (SceneData) Core.registry.slots[4];
    }

    public static boolean isOptionActive() {
        return ((SceneData) getRoot().settings.slots[11]).value != 0;
    }

    private static void moveBy(short dx, short dy, GameObject object) {
        // A zero move skips Core.moveTo entirely.
        if (dx != 0 || dy != 0) {
            Core.moveTo((short) (object.x + dx), (short) (object.y + dy), object);
        }
    }

    private static boolean hasBuyUri(TextBuffer name, SceneData scene) {
        // The property key is built from the given name and the fixed prefix. A value 0 of 2
        // forces false whatever the property says.
        boolean present = isPresent(Core.lookupProperty(appendText(name, Core.text("MG_BUYURI_"))));
        if (getValue(0, scene) == 2) {
            present = false;
        }
        return present;
    }

    private static boolean hasCatalogUri(TextBuffer name, SceneData scene) {
        // Same lookup as hasBuyUri with the catalog prefix, but here value 1 of 2 forces false.
        boolean present = isPresent(Core.lookupProperty(appendText(name, Core.text("MG_CATURI_"))));
        if (getValue(1, scene) == 2) {
            present = false;
        }
        return present;
    }

    public static int indexOfChildId(GameObject object, int id) {
        int count = object.childCount;
        for (int i = 0; i < count; i++) {
            if (childAt(i, object).id == id) {
                return i;
            }
        }
        // Returns -1 when no child carries the id.
        return -1;
    }

    public static SceneData linkedTarget(SceneData scene) {
        // Returns null when no link record is stored in slots[17]; otherwise it returns that
        // record's slots[1].
        if ((SceneData) scene.slots[17] == null) {
            return null;
        }
        return (SceneData) ((SceneData) scene.slots[17]).slots[1];
    }

    private static boolean isSupportedKey(int keyCode) {
        // True only for the codes listed here; any other code is unsupported.
        if (keyCode != -13 && keyCode != 4 && keyCode != -9 && keyCode != -12 && keyCode != 3 && keyCode != -4 && keyCode != -5 && keyCode != -8 && keyCode != -17
                && keyCode != -11 && keyCode != -3 && keyCode != -28 && keyCode != 14 && keyCode != -10 && keyCode != -27 && keyCode != -16 && keyCode != -15
                && keyCode != 5 && keyCode != 8 && keyCode != 7 && keyCode != 6 && keyCode != 10 && keyCode != 15 && keyCode != -29) {
            return false;
        }
        return true;
    }

    // Stores the flag and records in value whether it changed or a change was still pending.
    public static void updateFlag(boolean flag, SceneData scene) {
        int changed;
        // Value becomes 0 only when the flag is unchanged and no change was pending. With stored
        // flag 1 and value 0, passing true gives value 0 and passing false gives value 1. Once
        // value is 1, it stays 1 even when the same flag is passed.
        if (scene.flag == (flag ? 1 : 0) && scene.value == 0) {
            changed = 0;
        } else {
            changed = 1;
        }
        scene.value = (short) changed;
        scene.flag = (short) (flag ? 1 : 0);
    }

    private static void addToScore(int index, int amount, SceneData scene) {
        ((int[]) scene.slots[28])[index] += amount;
        notifyChanged(((GameObject) scene.slots[12]).model);
    }

    private static boolean isPresent(TextBuffer text) {
        // Empty text and the literal words NULL and null all count as absent.
        if (length(text.chars) > 0 && !Core.textEquals(Core.text("NULL"), text) && !Core.textEquals(Core.text("null"), text)) {
            return true;
        }
        return false;
    }

    public static void resume(risk midlet) {
        int now = (int) System.currentTimeMillis();
        // A start time of -1 means none has been recorded yet, so only the first resume stores the
        // clock.
        if (midlet.startTime == -1) {
            midlet.startTime = now;
        }
        // Event 5 is posted only while the MIDlet is not suspended, stopping, interrupted or
        // exiting. Because exit sets exiting first, a later resume posts nothing.
        if (!midlet.suspended && !midlet.stopping && !midlet.interrupted && !midlet.exiting) {
            Core.postEvent((short) 5, (short) 0, (short) 0, (short) 0, midlet);
        }
    }

    public static boolean isSelected(SceneData scene) {
        // Kind 25 reads value; any other kind counts as selected when slots[1] is non-null.
        if (scene.kind != 25) {
            if ((SceneData) scene.slots[1] != null) {
                return true;
            }
            return false;
        }
        return scene.value != 0;
    }

    public static short[] readShorts(int count, SceneData scene) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = nextShort(scene);
        }
        return values;
    }

    public static boolean isSessionActive(SceneData scene) {
        if (scene.kind != 38) {
            // Follows slots[0] recursively until it reaches a kind 38 record, then answers from
            // the shared session value. The chain must end in kind 38.
            return isSessionActive((SceneData) scene.slots[0]);
        }
        return getSession().value != 0;
    }

    private static int measure(TextBuffer text, ObjectPool pool) {
        return Core.measureText(text, 0, length(text.chars), true, pool);
    }

    public static boolean isEnabled(SceneData scene) {
        // Kind 28 keeps the switch in value; other kinds keep it in int value 4.
        if (scene.kind != 28) {
            if (getValue(4, scene) != 0) {
                return true;
            }
            return false;
        }
        return scene.value != 0;
    }

    private static void setOptionActive(boolean active) {
        setActive(active, (SceneData) getRoot().settings.slots[11]);
    }

    private static void vibrate(int duration, SceneData settings) {
        // Vibrates only when the settings value is non-zero, using the Display of the MIDlet
        // stored in registry slot 7.
        int millis = duration / 1;
        if (settings.value != 0) {
            Display.getDisplay((risk) Core.registry.slots[7]).vibrate(millis);
            System.currentTimeMillis();
        }
    }

    public static void setParent(GameObject parent, GameObject child) {
        // The child is marked detached before it is unlinked from its old parent, and marked
        // attached only after it joins the new list. Re-parenting to the same parent moves the
        // child to the end. A null parent only detaches it.
        GameObject previous = child.parent;
        if (previous != null) {
            Core.setAttached(false, child);
            removeChild(child, previous);
        }
        child.parent = parent;
        if (parent != null) {
            appendChild(child, parent);
            Core.setAttached(true, child);
        }
    }

    public static void setTargetShown(boolean shown, SceneData scene) {
        // The target in slots[0] is passed to both setVisible and Core.setShown.
        setVisible(shown, (GameObject) scene.slots[0]);
        Core.setShown(shown, (GameObject) scene.slots[0]);
    }

    // list[0] holds the item count, list[5] whether the index wraps around.
    public static int wrapIndex(int index, short[] list) {
        // With a count of 5 and wrapping on, -1 becomes 4 and 5 becomes 0. With wrapping off, -1
        // becomes 0 and 7 becomes 4.
        short count = list[0];
        if (index < 0) {
            int wrapped;
            if (list[5] != 0) {
                wrapped = count - 1;
            } else {
                wrapped = 0;
            }
            index = wrapped;
        } else if (index >= count) {
            int wrapped;
            if (list[5] != 0) {
                wrapped = 0;
            } else {
                wrapped = count - 1;
            }
            index = wrapped;
        }
        return index;
    }

    public static void setActive(boolean active, SceneData scene) {
        // Turning the option off also invalidates the root of the pool in slots[0]; turning it on
        // does not.
        scene.value = (short) (active ? 1 : 0);
        if (!active) {
            invalidate(((ObjectPool) scene.slots[0]).root);
        }
    }

    public static short absoluteY(GameObject object) {
        // Recurses up the parents, subtracting each parent's scroll. A child at y 30 under a
        // parent at absolute y 100 scrolled by 20 lands at 110.
        GameObject parent = object.parent;
        if (parent == null) {
            return object.y;
        }
        return (short) (object.y + absoluteY(parent) - parent.scrollY);
    }

    public static void invalidateViews(SceneData scene) {
        // The loop bound is 1, so only the first pool in slots[1] is invalidated. The lock taken
        // here is released by unlock.
        Core.lock();
        for (int i = 0; i < 1; i++) {
            invalidate(((ObjectPool[]) scene.slots[1])[i].root);
        }
        unlock();
    }

    private static boolean isFlagSet(int flag) {
        return Core.isSet(flag, (SceneData) getRoot().settings.slots[4]);
    }

    public static void restoreBounds(GameObject object) {
        // An object marked by invalidate (pendingLayout -1) gets bounds[4..7] copied into
        // bounds[0..3]. The offset mode is zeroed while the image reloads and restored afterwards.
        // animationTick is reset in every case.
        if (object.pendingLayout != 0) {
            copyBounds(0, 4, object);
            byte mode = object.boundsOffsetMode;
            object.boundsOffsetMode = 0;
            loadImage(object.imageIndex, true, object, object.imageSource);
            object.boundsOffsetMode = mode;
        }
        object.animationTick = 0;
    }

    private static void setStyle(TextBuffer text, int index, int value) {
        // Styles are stored three ints per entry, and this writes the middle one, so index 2 sets
        // styles[7].
        text.styles[index * 3 + 1] = value;
    }

    public static TextBuffer concat(TextBuffer first, TextBuffer second) {
        // The result is built from second's chars, and first's chars are appended to it.
        short[] chars = first.chars;
        TextBuffer result = new TextBuffer(second.chars, 1);
        append(chars, result);
        return result;
    }

    public static void exit(risk midlet) {
        // Setting exiting first stops resume from posting further events. Teardown runs before the
        // optional platform request. Failures of that request are ignored, so notifyDestroyed is
        // always reached.
        midlet.exiting = true;
        Core.disposeScreen(Core.screen);
        invalidateViews(getSession());
        System.gc();
        if (midlet.openUrlOnExit) {
            try {
                ((MIDlet) midlet).platformRequest(midlet.exitUrl);
            } catch (Exception e) {}
        }
        ((MIDlet) midlet).notifyDestroyed();
    }

    public static SceneData selectedEntry(SceneData scene) {
        // Reads the record in slots[15] and returns its slots[1].
        return (SceneData) ((SceneData) scene.slots[15]).slots[1];
    }

    public static boolean containsEntry(int key, SceneData scene) {
        // Linear search over the first getValue(2) keys; with zero entries it returns false.
        for (int i = 0; i < getValue(2, scene); i++) {
            if (((int[]) scene.slots[3])[i] == key) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExtendedMode(SceneData scene) {
        // True only when int value 4 is 2 or 3.
        if (getValue(4, scene) != 2 && getValue(4, scene) != 3) {
            return false;
        }
        return true;
    }

    public static int getPlayerState(SceneData scene) {
        Core.lock();
        // Returns 0 when no Player is stored in slots[2]; the state is read between Core.lock and
        // unlock.
        int state = 0;
        if ((Player) scene.slots[2] != null) {
            state = ((Player) scene.slots[2]).getState();
        }
        unlock();
        return state;
    }

    public static void setChars(short[] source, int offset, int count, TextBuffer text) {
        // Passing the buffer's own array is a no-op. Otherwise count plus one shorts are allocated
        // so there is room for the terminator, whose position comes from Core.textLength.
        if (text.chars == source) {
            return;
        }
        text.chars = null;
        text.chars = new short[count + 1];
        Core.copyChars(text.chars, source, 0, offset, count);
        text.chars[Core.textLength(text) - 1] = 0;
    }

    // Writes each character as two big-endian bytes and returns the next offset.
    public static int writeChars(String s, byte[] bs, int offset) {
        // The array needs two bytes per character from offset. For "Ab" it receives 0x00 0x41 0x00
        // 0x62, and offset plus 4 is returned.
        int count = s.length();
        for (int i = 0; i < count; i++) {
            char c = s.charAt(i);
            bs[offset] = (byte) (c >>> 8);
            int next = offset + 1;
            offset = next + 1;
            bs[next] = (byte) (c & 0xff);
        }
        return offset;
    }

    public static void closeStream(SceneData scene) {
        // The slot is cleared even when close throws, so a second call sees null and only prints
        // the caught exception.
        try {
            ((InputStream) scene.slots[3]).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        scene.slots[3] = null;
    }

    public static SceneData resetEntry(int index, SceneData scene) {
        // Returns the same entry after Core.reset has been run on it with argument 0.
        SceneData entry = ((SceneData[]) scene.slots[1])[index];
        Core.reset(0, entry);
        return entry;
    }

    public static void setImageWithOptions(int index, boolean first, boolean second, GameObject object) {
        Core.applyFrame(index, first, second, true, object);
    }

    public static void vibrateIfEnabled(int duration) {
        // Both checks must pass: isEnabled on the vibration settings here, and a non-zero settings
        // value inside vibrate.
        if (isEnabled(Core.vibrationSettings())) {
            vibrate(duration, Core.vibrationSettings());
        }
    }

    public static byte poolType(ObjectPool pool) {
        // The type is byte 2 of the byte array in the pool data's slots[0].
        return ((byte[]) pool.data.slots[0])[2];
    }

    private static boolean isMissing(int key, SceneData scene) {
        if (Core.findEntry(key, (SceneData) scene.slots[2]) == null) {
            return true;
        }
        return false;
    }

    public static void setFlag(boolean flag, boolean apply, SceneData scene) {
        // The flag is always stored; applyFlag runs only when apply is true.
        scene.flag = (short) (flag ? 1 : 0);
        if (!apply) {
            return;
        }
        applyFlag(flag, scene);
    }

    public static short[] shortTriple(int first, int second, int third) {
        // Each value is narrowed to short, so 70000 becomes 4464.
        short[] values = new short[3];
        values[0] = (short) first;
        values[1] = (short) second;
        values[2] = (short) third;
        return values;
    }

    public static void serialize(Appearance appearance, byte[] bs, Transfer transfer) {
        Core.serialize(appearance.content, bs, transfer);
        // The transfer buffer is dropped once serialization returns.
        transfer.buffer = null;
    }

    public static short[] rect(short x, short y, short width, short height) {
        short[] values = new short[4];
        values[0] = x;
        values[1] = y;
        values[2] = width;
        values[3] = height;
        return values;
    }

    private static int targetId(SceneData scene) {
        return ((GameObject) scene.slots[0]).id;
    }

    public static void setMarked(boolean marked, GameObject object) {
        int value;
        // The mark is written as property -128 with value 1 or 0; the object is passed both as
        // holder and as target.
        if (marked) {
            value = 1;
        } else {
            value = 0;
        }
        setProperty(object, -128, value, object);
    }

    public static boolean isDescendantOf(GameObject object, GameObject ancestor) {
        // The object counts as its own descendant, and a null object gives false.
        for (; object != null; object = object.parent) {
            if (object == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static void copyBounds(int target, int source, GameObject object) {
        // Copies the four bounds starting at source over the four starting at target.
        for (int i = 0; i < 4; i++) {
            object.bounds[target + i] = object.bounds[source + i];
        }
    }

    // Shifts the zero-terminated text left by count characters starting at index.
    public static void removeChars(int index, int count, TextBuffer text) {
        // The terminator is copied too, and the loop stops right after copying it. In "abcde" with
        // index 1 and count 2, chars 3, 4 and 5 move to 1, 2 and 3, giving "ade". Index plus count
        // must not pass the terminator.
        do {
            text.chars[index] = text.chars[index + count];
        } while (text.chars[index++] != 0);
    }

    public static void unlock() {
        int[] counts = Core.lockCounts;
        int index;
        // The main loop thread uses counter 1 and any other thread uses counter 0, so each unlock
        // must run on the thread that took the matching lock.
        if (Thread.currentThread() == Core.mainLoop.thread) {
            index = 1;
        } else {
            index = 0;
        }
        counts[index]--;
    }

    public static void setOption(int option, boolean enabled, SceneData scene) {
        Core.setOption(option, enabled, scene);
    }

    public static SceneData entryAt(int index, SceneData scene) {
        // Only the low 15 bits of the index are used, via mask 32767.
        return ((SceneData[]) scene.slots[1])[Core.extractBits(index, 32767, 0)];
    }

    public static SceneData currentSlot(SceneData scene) {
        // Attribute 2, narrowed to a byte, selects the entry in slots[20]. addToCurrentScore and
        // isCurrentFlagSet use the same index.
        return ((SceneData[]) scene.slots[20])[(byte) Core.getAttribute(2, scene)];
    }

    public static boolean applyState(boolean state, SceneData scene) {
        return Core.applyState(state, false, scene);
    }

    public static void showFrame(int frame) {
        // Switches only when the requested frame differs from the screen's current image index.
        if (Core.screen.imageIndex != frame) {
            switchFrame(frame, false, Core.screen);
        }
    }

    public static void invalidate(GameObject object) {
        // pendingLayout -1 is the mark that restoreBounds checks before restoring bounds.
        object.attached = true;
        object.pendingLayout = -1;
    }

    public static boolean isMember(GameObject object, GameObject group) {
        if (group.members.indexOf(object) >= 0) {
            return true;
        }
        return false;
    }

    public static short[] copyPair(short[] source) {
        short[] values = new short[2];
        values[0] = source[0];
        values[1] = source[1];
        return values;
    }

    public static int randomBetween(int min, int max) {
        // Equal bounds skip the draw. Otherwise the range is inclusive: min 2 and max 5 take a
        // draw modulo 4, which gives 2 to 5 for a non-negative draw.
        if (max == min) {
            return min;
        }
        return min + nextRandom(false) % (max - min + 1);
    }

    public static void advanceTo(int id, SceneData cursor) {
        // Always advances at least once, then stops on the first record with the id or at the end.
        do {
            Core.advance(cursor);
        } while (Core.current(cursor) != null && idOf(Core.current(cursor)) != id);
    }

    public static void applyMode(boolean enabled, SceneData scene) {
        applyModeValue(getValue(1, scene), enabled, scene);
    }

    // Line breaks and 0xFF become terminators, non-breaking space and 0x1E become spaces.
    public static short normalizeChar(short ch, SceneData scene) {
        // The comparison uses the unsigned value, so negative shorts are treated as codes 32768 to
        // 65535 and are never confused with 255.
        int code = ch & 0xffff;
        if (code != 10 && code != 13 && code != 255) {
            if (code == 160 || code == 30) {
                ch = 32;
            }
        } else {
            ch = 0;
        }
        return ch;
    }

    public static short[] absolutePosition(GameObject object) {
        return Core.point(Core.absoluteX(object), absoluteY(object));
    }

    public static TextBuffer charText(short ch) {
        // One character followed by a zero terminator.
        short[] chars = new short[2];
        chars[0] = ch;
        chars[1] = 0;
        return new TextBuffer(chars, 1);
    }

    public static short randomShortBetween(short min, short max) {
        if (max == min) {
            return min;
        }
        // Same inclusive range as randomBetween, but it draws with nextRandom(true) and narrows
        // the result to short.
        return (short) (min + nextRandom(true) % (max - min + 1));
    }

    public static void setTableValue(int index, int value, SceneData scene) {
        ((int[]) scene.slots[32])[index] = value;
    }

    private static void setOwner(GameObject object, SceneData scene) {
        scene.slots[12] = object;
    }

    private static boolean contains(int value, int[] values, int count) {
        // Scans backward from count - 1; a count of zero or less gives false.
        while (count-- > 0) {
            if (values[count] == value) {
                return true;
            }
        }
        return false;
    }

    // Follows the parent table from type until ancestor is met or the chain ends at -1.
    public static boolean isAncestorType(byte type, byte ancestor) {
        byte[] parents = Core.parentTable;
        // Returns true at once when type equals ancestor, even when both are -1. The table must be
        // free of cycles, or the loop never ends.
        for (; type != ancestor; type = parents[type]) {
            if (type == -1) {
                return false;
            }
        }
        return true;
    }

    public static GameObject getRoot() {
        return (GameObject) Core.registry.slots[3];
    }

    public static GameObject[] createObjects(int count) {
        // Each slot gets its own new GameObject, so no element is null.
        GameObject[] objects = new GameObject[count];
        for (int i = 0; i < count; i++) {
            objects[i] = new GameObject(1);
        }
        return objects;
    }

    public static GameObject childAt(int index, GameObject object) {
        return object.children[index];
    }

    public static TextBuffer[] createTexts(int count) {
        TextBuffer[] texts = new TextBuffer[count];
        for (int i = 0; i < count; i++) {
            texts[i] = new TextBuffer(1);
        }
        return texts;
    }

    public static boolean isActiveState(SceneData scene) {
        return scene.activeState != 0;
    }

    /**
     * These wrappers fix the attribute or counter index so callers cannot pass the wrong slot.
     */
    public static void setAttribute4(byte value, SceneData scene) {
        Core.setAttribute(4, value, scene);
    }

    public static void setAttribute6(byte value, SceneData scene) {
        Core.setAttribute(6, value, scene);
    }

    private static byte getAttribute6(SceneData scene) {
        return (byte) Core.getAttribute(6, scene);
    }

    public static void setAttribute5(byte value, SceneData scene) {
        Core.setAttribute(5, value, scene);
    }

    public static void setCounter24(int value, SceneData scene) {
        Core.setCounter(24, value, scene);
    }

    public static void setCounter2(int value, SceneData scene) {
        Core.setCounter(2, value, scene);
    }

    public static byte getAttribute5(SceneData scene) {
        return (byte) Core.getAttribute(5, scene);
    }

    public static void setCounter20(int value, SceneData scene) {
        Core.setCounter(20, value, scene);
    }

    public static byte getAttribute4(SceneData scene) {
        return (byte) Core.getAttribute(4, scene);
    }

    public static void setImage(int index, boolean flag, GameObject object) {
        setImageWithOptions(index, flag, false, object);
    }

    public static TextBuffer appendText(TextBuffer first, TextBuffer second) {
        return append(first.chars, second);
    }

    public static int getCounter24(SceneData scene) {
        return getCounter(24, scene);
    }

    private static int getValue3(SceneData scene) {
        return getValue(3, scene);
    }

    public static short getAttribute8(SceneData scene) {
        return Core.getAttribute(8, scene);
    }

    public static boolean readBoolean(SceneData scene) {
        if (readByte(scene) != 0) {
            return true;
        }
        return false;
    }

    public static int getCounter3(SceneData scene) {
        return getCounter(3, scene);
    }

    public static int getCounter20(SceneData scene) {
        return getCounter(20, scene);
    }

    public static int getCounter19(SceneData scene) {
        return getCounter(19, scene);
    }

    private static int getEntryCount(SceneData scene) {
        return getValue(2, scene);
    }

    private static int entryCount(SceneData scene) {
        return getValue(2, scene);
    }

    private static int keyCodeToAction(int keyCode) {
        // Five codes have their own action; every other code maps to 1.
        switch (keyCode) {
            case -130:
                return 38;
            case -129:
                return 7;
            case -125:
                return 31;
            case -124:
                return 29;
            case -112:
                return 28;
            default:
                return 1;
        }
    }

    public static int getCounter12(SceneData scene) {
        return getCounter(12, scene);
    }

    public static int addToBits(int value, int amount, int mask, int shift) {
        // Reads the field at the mask and shift, adds the amount, and writes the sum back into the
        // same field.
        return Core.replaceBits(value, Core.extractBits(value, mask, shift) + amount, mask, shift);
    }

    public static void setValue(int index, int value, SceneData scene) {
        ((int[]) scene.slots[0])[index] = value;
    }

    public static short readShort(SceneData scene) {
        // Java evaluates the high byte first. The low byte is masked so its sign cannot spread:
        // bytes 0x01 and 0xFF give 511 rather than -1.
        return (short) (readByte(scene) << 8 | readByte(scene) & 0xff);
    }

    public static int length(short[] chars) {
        int count;
        // Requires a zero terminator in the array; an empty text gives 0.
        for (count = 0; chars[count] != 0; count++) {}
        return count;
    }

    public static int getValue(int index, SceneData scene) {
        // Int values always live in slots[0], which allocate fills when its int slot is 0.
        return ((int[]) scene.slots[0])[index];
    }

    public static int getCounter(int index, SceneData scene) {
        // Counters live in an int array in slots[1].
        return ((int[]) scene.slots[1])[index];
    }
}
