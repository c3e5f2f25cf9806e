import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, as the start command does, and follows its jobs in order:
 * start-up to the loop, pause and resume, exit. The program's classes are loaded by the
 * emulator's MIDlet class loader, so their state is read by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RiskTest {

    static MIDlet midlet;

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "risk" });
        midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("risk", midlet.getClass().getName());
    }

    static Object field(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        return c.getField(name).get(owner instanceof Class ? null : owner);
    }

    static Object helper(String name) throws Exception {
        return field(midlet.getClass().getClassLoader().loadClass("ActionHandler"), name);
    }

    static Object slot(Object vm, int index) throws Exception {
        return ((Object[]) field(vm, "slots"))[index];
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field(midlet, name)).booleanValue();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void await(String what, Check check) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (check.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    @Test
    public void a_startupRunsToItsEndAndTheLoopDraws() throws Exception {
        final Object root = helper("cursor");
        // The staged loader drops the root's progress state when it reaches its last stage.
        await("the staged loader to finish", new Check() {
            public boolean holds() throws Exception {
                return slot(field(root, "cards"), 0) == null;
            }
        });
        // The start screen's panel hangs under the root, and the canvas is on the display.
        assertNotNull(field(root, "child"));
        assertEquals(helper("canvas"), Display.getDisplay(midlet).getCurrent());
        // The loop empties the loader queue and draws the first screen (the language chooser).
        await("the loader queue to empty", new Check() {
            public boolean holds() throws Exception {
                return ((java.util.Vector) slot(helper("activeUnit"), 6)).isEmpty();
            }
        });
        await("a frame drawn", new Check() {
            public boolean holds() throws Exception {
                return !((Boolean) field(root, "dirty")).booleanValue();
            }
        });
        assertTrue(((Thread) field(midlet, "gameThread")).isAlive());
    }

    @Test
    public void b_pauseThenResume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        await("the loop to take the pause", new Check() {
            public boolean holds() throws Exception {
                return flag("busy");
            }
        });
        assertTrue(((Integer) field(midlet, "pauseStart")).intValue() != -1);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        await("the loop to take the resume", new Check() {
            public boolean holds() throws Exception {
                return !flag("busy");
            }
        });
        assertEquals(-1, ((Integer) field(midlet, "pauseStart")).intValue());
        assertTrue(((Thread) field(midlet, "gameThread")).isAlive());
    }

    @Test
    public void c_exitSavesTheSettings() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        assertTrue(flag("destroyed"));
        // Saves alternate between a1 and a2: after a1 and a2 were read at start-up, the next
        // save goes to the store that was not kept, a2.
        String[] stores = RecordStore.listRecordStores();
        assertEquals(1, stores.length);
        assertEquals("a2", stores[0]);
        RecordStore saved = RecordStore.openRecordStore("a2", false);
        assertEquals(1, saved.getNumRecords());
        saved.closeRecordStore();
        await("the loop to end", new Check() {
            public boolean holds() throws Exception {
                return !((Thread) field(midlet, "gameThread")).isAlive();
            }
        });
    }
}
