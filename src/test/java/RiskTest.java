import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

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

    /** MicroEmulator's resize of the display: a new canvas buffer, then sizeChanged. */
    static void resizeDisplay(int width, int height) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayRectangle(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().sizeChanged();
    }

    /** A pixel of what the canvas shows (its off-screen buffer). */
    static int shown(int x, int y) throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(helper("canvas"))).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The shown screen's view: the root's child that has a screen state. */
    static Object screenView(Object root) throws Exception {
        Object view = field(root, "child");
        while (view != null && field(view, "hand") == null) view = field(view, "next");
        return view;
    }

    @Test
    public void b1_aSizeChangeDrawsTheScreenAtTheNewSize() throws Exception {
        final Object root = helper("cursor");
        await("the first screen shown", new Check() {
            public boolean holds() throws Exception {
                return screenView(root) != null;
            }
        });
        for (final int[] size : new int[][] { { 240, 400 }, { 176, 220 } }) {
            resizeDisplay(size[0], size[1]);
            // The root, the shown screen's view and the frame buffer take the new size.
            await("the root and the screen laid out at the new size", new Check() {
                public boolean holds() throws Exception {
                    Object view = screenView(root);
                    return ((Short) field(root, "level")).intValue() == size[0]
                            && ((Short) field(root, "cost")).intValue() == size[1]
                            && ((Short) field(view, "level")).intValue() == size[0]
                            && ((Short) field(view, "cost")).intValue() == size[1]
                            && ((Image) helper("image")).getWidth() == size[0];
                }
            });
            // What the loop draws (the screens here are blank placeholders, so a colour is put
            // in the frame buffer first) reaches the canvas's new buffer, to its far corner.
            Graphics frame = ((Image) helper("image")).getGraphics();
            frame.setColor(0xff0000);
            frame.fillRect(0, 0, size[0], size[1]);
            root.getClass().getField("dirty").setBoolean(root, true);
            await("a frame drawn into the new buffer", new Check() {
                public boolean holds() throws Exception {
                    return shown(size[0] - 1, size[1] - 1) == 0xff0000 && shown(0, 0) == 0xff0000;
                }
            });
        }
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
