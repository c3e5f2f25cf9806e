import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.util.Locale;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * From the start to the main menu by keys, as a user would: the language chooser, the sound
 * question and the splashes; then the language kept across starts (record stores in files,
 * under the build's own home folder), and the device language skipping the chooser.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static final int FIRE = -5, DOWN = -2;
    /** The screens' kinds: language chooser, question dialog, main menu. */
    static final int CHOOSER = 31, QUESTION = 10, MAIN_MENU = 68;

    static MIDlet midlet;

    @BeforeClass
    public static void noStoresYet() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) {
            for (File f : inside) delete(f);
        }
        file.delete();
    }

    static void start() throws Exception {
        Headless.main(new String[] { "--rms", "file", "risk" });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static void exit() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        RiskTest.midlet = midlet;
        RiskTest.await("the loop to end", () -> !((Thread) RiskTest.field(midlet, "gameThread")).isAlive());
    }

    static Object root() throws Exception {
        RiskTest.midlet = midlet;
        return RiskTest.helper("cursor");
    }

    /** The state of the screen on top: the view state of the root's first child. */
    static Object screenState() throws Exception {
        Object top = RiskTest.field(root(), "child");
        return top == null ? null : RiskTest.field(top, "hand");
    }

    /** The kind of the screen on top: the view state of the root's first child. */
    static int screen() throws Exception {
        Object top = RiskTest.field(root(), "child");
        Object view = top == null ? null : RiskTest.field(top, "hand");
        return view == null ? -1 : ((Byte) RiskTest.field(view, "flags")).intValue();
    }

    /** The command of the focused item. */
    static int focus() throws Exception {
        return ((Short) RiskTest.field(RiskTest.field(root(), "below"), "score")).intValue();
    }

    static void awaitScreen(int kind) throws Exception {
        RiskTest.await("screen " + kind, () -> screen() == kind);
    }

    static void key(int code) throws Exception {
        Object canvas = RiskTest.helper("canvas");
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        Thread.sleep(100);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        Thread.sleep(200);
    }

    /** The language the game's screens are read in (ActionHandler.getPlayerLevel). */
    static int language() throws Exception {
        Class handler = midlet.getClass().getClassLoader().loadClass("ActionHandler");
        return ((Short) handler.getMethod("getPlayerLevel").invoke(null)).intValue();
    }

    static void answerSoundQuestionAndAwaitMenu() throws Exception {
        awaitScreen(QUESTION);
        RiskTest.await("the focus on yes", () -> focus() == -80);
        key(FIRE);
        // The three splashes end by themselves, three seconds each.
        for (int i = 0; i < 600 && screen() != MAIN_MENU; i++) Thread.sleep(20);
        awaitScreen(MAIN_MENU);
    }

    @Test
    public void a_keysChooseALanguageAndReachTheMainMenu() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        start();
        awaitScreen(CHOOSER);
        RiskTest.await("the focus on the first language", () -> focus() == -129);
        key(DOWN);
        assertEquals(-112, focus());
        key(FIRE);
        answerSoundQuestionAndAwaitMenu();
        assertEquals(28, language());
        int first = focus();
        key(DOWN);
        assertNotEquals(first, focus());
        exit();
    }

    @Test
    public void b_theLanguageIsKeptAcrossStarts() throws Exception {
        start();
        answerSoundQuestionAndAwaitMenu();
        assertEquals(28, language());
        exit();
    }

    @Test
    public void c_theDeviceLanguageSkipsTheChooser() throws Exception {
        noStoresYet();
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            start();
            answerSoundQuestionAndAwaitMenu();
            assertEquals(31, language());
            exit();
        } finally {
            Locale.setDefault(Locale.ENGLISH);
        }
    }
}
