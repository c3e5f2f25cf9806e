import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on, called directly on the program's classes: how the library's
 * numbers decode, how strings compare, format and join into resource names, and which events the
 * MIDlet's queue takes.
 */
public class RulesTest {

    static VmState stream(int[] bytes) {
        VmState s = new VmState(bytes.length, 27);
        for (int i = 0; i < bytes.length; i++) {
            ((byte[]) s.slots[1])[i] = (byte) bytes[i];
        }
        return s;
    }

    @Test
    public void libraryNumbersDecode() {
        // One-byte varshorts hold -64..63, two-byte ones flag the second byte in bit 0 of the
        // first, and ints are two big-endian shorts.
        VmState s = stream(new int[] { 10, 0xFA, 89, 4, 0xFF, 0xFC, 0x12, 0x34, 0x56, 0x78 });
        assertEquals(5, ActionHandler.readVarShort(s));
        assertEquals(-3, ActionHandler.readVarShort(s));
        assertEquals(300, ActionHandler.readVarShort(s));
        assertEquals(-129, ActionHandler.readVarShort(s));
        assertEquals(0x12345678, Actions.readInt(s));
    }

    @Test
    public void stringsFormatCompareAndJoin() {
        assertEquals("-42", ActionHandler.toJavaString(new Buffer(-42, 0)));
        // Only kind 0 compares by content; every other kind compares by identity.
        assertTrue(new Buffer(Actions.stringToChars("ab"), 0).equals(new Buffer(Actions.stringToChars("ab"), 0)));
        assertFalse(new Buffer(Actions.stringToChars("ab"), 0).equals(new Buffer(Actions.stringToChars("ac"), 0)));
        assertFalse(new Buffer(Actions.stringToChars("ab"), 0).equals(new Buffer(3, 8, 3)));
        assertFalse(new Buffer(3, 8, 3).equals(new Buffer(3, 8, 3)));
        // concatString puts its second argument first: this is how the library's chunk names
        // "/gamelib.0", "/gamelib.1" ... are built.
        Buffer path = ActionHandler.concatString(Actions.charToString((short) 46),
                ActionHandler.concatString(Actions.stringToChars("gamelib"), Actions.charToString((short) 47)));
        assertEquals("/gamelib.", ActionHandler.toJavaString(path));
        assertEquals("/gamelib.1", ActionHandler.toJavaString(ActionHandler.concatString(new Buffer(1, 0), path)));
    }

    @Test
    public void aLineBreaksAfterItsFirstCharWhenThatCharIsWiderThanTheBox() {
        // A font of one glyph, 'a': advance 8, width as a line's last char 7, no bearing.
        Slot font = new Slot(2);
        font.frame = new Animation();
        font.frame.frames = new short[] { 0, 0, 7, 0, 0, 0, 8, 0 };
        font.headRegion = new VmState(8);
        font.headRegion.slots = new Object[] { new byte[3], new short[] { 0, 0, 0, 0, 0, 0, 0, 'a' } };
        GameState label = new GameState(8);
        label.enabled = false;
        label.finished = true;
        label.level = 5;
        label.setup = font;
        Actions.setFrameData(Actions.stringToChars("aa"), label);
        // Each char takes a line of its own, measured as the line's last char.
        assertEquals(2, label.flags);
        assertEquals(7, label.counters[0]);
        assertEquals(7, label.counters[1]);
    }

    @Test
    public void aThaiVowelMarkIsNotBrokenFromTheCharBeforeIt() {
        // A font of two glyphs, the Thai consonant 0xE01 and the vowel mark 0xE34, each 8 wide.
        Slot font = new Slot(2);
        font.frame = new Animation();
        font.frame.frames = new short[] { 0, 0, 8, 0, 0, 0, 8, 0, 0, 0, 8, 0, 0, 0, 8, 0 };
        font.headRegion = new VmState(8);
        font.headRegion.slots = new Object[] { new byte[3], new short[] { 0, 0, 0, 0, 0, 0, 0, 0xE01, 0, 0, 0, 0, 0, 0, 0, 0xE34 } };
        GameState label = new GameState(8);
        label.enabled = false;
        label.finished = true;
        label.level = 20;
        label.setup = font;
        Actions.setFrameData(new Buffer(new short[] { 0xE01, 0xE01, 0xE34, 0 }, 0), label);
        // The mark does not fit on the first line, so it moves down with its consonant.
        assertEquals(2, label.flags);
        assertEquals(8, label.counters[0]);
        assertEquals(16, label.counters[1]);
    }

    @Test
    public void eventQueueTakesTypesUpToTheirCaps() {
        risk game = new risk();
        // Key presses stop at 5 queued events, pointer events at 6.
        for (int i = 0; i < 7; i++) {
            Actions.postEvent(50 + i, 0, game);
        }
        assertEquals(5, game.eventCount);
        for (int i = 0; i < 3; i++) {
            Actions.postEvent(0x30005, 7, game);
        }
        assertEquals(6, game.eventCount);
        // The type sits in the high 32 bits and the data in the low 32.
        assertEquals(50L, game.events[0]);
        assertEquals(7L << 32 | 0x30005, game.events[5]);
    }

    @Test
    public void pauseEmptiesTheQueueAndOnlyResumeGetsThrough() {
        ActionHandler.activeUnit = new VmState(8);
        risk game = new risk();
        Actions.postEvent(50, 0, game);
        Actions.postEvent(-1, 2, game);
        assertTrue(game.stopped);
        assertEquals(1, game.eventCount);
        assertEquals(2L << 32 | 0xFFFFFFFFL, game.events[0]);
        Actions.postEvent(50, 0, game);
        assertEquals(1, game.eventCount);
        Actions.postEvent(-1, 4, game);
        assertTrue(game.rendering);
        assertEquals(2, game.eventCount);
        // Once a resume is pending, nothing more is queued until the loop takes it.
        Actions.postEvent(-1, 4, game);
        assertEquals(2, game.eventCount);
    }

    @Test
    public void aReleaseAfterAPauseIsDroppedUnlessItsPressCameAfter() {
        risk game = new risk();
        game.saving = true;
        game.lastAction = 2;
        Actions.postEvent(50, 1, game);
        assertEquals(0, game.eventCount);
        assertFalse(game.saving);
        Actions.postEvent(50, 0, game);
        Actions.postEvent(50, 1, game);
        assertEquals(2, game.eventCount);
    }
}
