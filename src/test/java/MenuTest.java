import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/**
 * From the start to the main menu by keys, as a user would: the language chooser, the sound
 * question and the splashes; then the language kept across starts (record stores in files,
 * under the build's own home folder), and the device language skipping the chooser.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static final int FIRE = -5, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** The screens' kinds: language chooser, question dialog, main menu. */
    static final int CHOOSER = 31, QUESTION = 10, MAIN_MENU = 68, MENU = 81, EXIT_QUESTION = 76, OPTIONS = 24;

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

    static void start(String... more) throws Exception {
        String[] args = { "--rms", "file", "risk" };
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        Headless.main(all);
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
        answerSoundQuestionAndAwaitMenu(true);
    }

    static void answerSoundQuestionAndAwaitMenu(boolean sound) throws Exception {
        awaitScreen(QUESTION);
        RiskTest.await("the focus on yes", () -> focus() == -80);
        if (!sound) {
            key(DOWN);
            assertEquals(-81, focus());
        }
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

    /** When the settings were last written (stores a1 and a2). */
    static long lastSaved() throws Exception {
        long last = 0;
        for (String name : RecordStore.listRecordStores()) {
            RecordStore store = RecordStore.openRecordStore(name, false);
            last = Math.max(last, store.getLastModified());
            store.closeRecordStore();
        }
        return last;
    }

    static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) key(DOWN);
    }

    @Test
    public void b1_theExitItemEndsTheMidlet() throws Exception {
        start();
        // Sound off: a setting that changed, which the exit saves.
        answerSoundQuestionAndAwaitMenu(false);
        RiskTest.await("the focus on new game", () -> focus() == -109);
        open(-10, MENU);
        RiskTest.await("the focus on back", () -> focus() == -93);
        down(4);
        assertEquals(-14, focus());
        key(FIRE);
        awaitScreen(EXIT_QUESTION);
        RiskTest.await("the focus on yes", () -> focus() == -92);
        long saved = lastSaved();
        Thread.sleep(20);
        key(FIRE);
        // The settings are saved, the loop ends and the MIDlet has asked to be destroyed.
        RiskTest.await("the loop to end", () -> !((Thread) RiskTest.field(midlet, "gameThread")).isAlive());
        assertTrue(((Boolean) RiskTest.field(midlet, "destroyed")).booleanValue());
        assertTrue(lastSaved() > saved);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    static Object handler(String method) throws Exception {
        Class helpers = midlet.getClass().getClassLoader().loadClass("ActionHandler");
        return helpers.getMethod(method).invoke(null);
    }

    /** The sound channel: the sound state's holder's body (Actions.applyAnimation). */
    static Object channel() throws Exception {
        Object sound = RiskTest.slot(RiskTest.field(root(), "cards"), 11);
        return RiskTest.field(RiskTest.slot(sound, 0), "bodyRegion");
    }

    static boolean vibrationOn() throws Exception {
        return ((Short) RiskTest.field(handler("getAuxState"), "state")).intValue() != 0;
    }

    @Test
    public void b2_optionsSwitchSoundAndVibrationAndAreKept() throws Exception {
        start();
        answerSoundQuestionAndAwaitMenu(true);
        // The device stand-in counts the vibrations the game asks for.
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = new int[1];
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) vibrations[0]++;
                    return method.invoke(device, args);
                }));
        try {
            RiskTest.await("the focus on new game", () -> focus() == -109);
            open(-11, OPTIONS);
            RiskTest.await("the focus on sound on", () -> focus() == -80);
            key(LEFT);
            assertEquals(-81, focus());
            key(RIGHT);
            assertEquals(-80, focus());
            // Sound on plays a clip: a MIDI player, started, at a volume above 0.
            RiskTest.await("a started player", () -> {
                Object media = RiskTest.slot(channel(), 0);
                Player player = media == null ? null : (Player) RiskTest.slot(media, 2);
                return player != null && player.getState() == Player.STARTED;
            });
            int global = ((Short) RiskTest.field(RiskTest.slot(RiskTest.helper("activeUnit"), 4), "limit")).intValue();
            assertTrue(((Short) RiskTest.field(channel(), "limit")).intValue() * 100 * global >> 16 > 0);
            // Vibration: off asks for none, on asks for one as a sample.
            key(DOWN);
            assertEquals(-87, focus());
            int before = vibrations[0];
            key(LEFT);
            assertFalse(vibrationOn());
            assertEquals(before, vibrations[0]);
            key(RIGHT);
            assertTrue(vibrationOn());
            assertEquals(before + 1, vibrations[0]);
            key(LEFT);
            assertFalse(vibrationOn());
        } finally {
            DeviceFactory.setDevice(device);
        }
        // The settings are saved on the way out and restored at the next start.
        exit();
        start();
        answerSoundQuestionAndAwaitMenu(true);
        assertFalse(vibrationOn());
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

    @Test
    public void d_theDescriptorsForceLocaleFallsBackToItsLanguage() throws Exception {
        // Force-Locale auto-pl: the device's language (English) is not one of the game's, so
        // the game takes Polish and skips the chooser.
        noStoresYet();
        start("--propertiesjad", "risk.jad");
        answerSoundQuestionAndAwaitMenu();
        assertEquals(28, language());
        exit();
    }

    /** The "more games" screen's kind. */
    static final int MORE_GAMES = 92;

    /** From the main menu to the first link of the "more games" screen. */
    static void focusTheBuyLink() throws Exception {
        answerSoundQuestionAndAwaitMenu();
        for (int i = 0; i < 9 && focus() != -17; i++) key(DOWN);
        assertEquals(-17, focus());
        key(FIRE);
        awaitScreen(MORE_GAMES);
        key(DOWN);
        assertEquals(-24, focus());
    }

    @Test
    public void e_aLinkOfTheMoreGamesScreenGoesToTheDescriptorsUrl() throws Exception {
        // MicroEmulator logs each URL a MIDlet hands to platformRequest.
        final List<String> log = new Vector<String>();
        LoggerAppender appender = event -> log.add(event.getMessage());
        Logger.addAppender(appender);
        try {
            // The descriptor's MG_Impl and MG_PRODUCTS (product "a", which the library's own
            // list holds) keep the main menu's "more games" (-17); its row for "a" offers the
            // buy (-24) and catalogue (-25) links.
            start("--propertiesjad", "risk.jad");
            focusTheBuyLink();
            key(FIRE);
            RiskTest.await("the buy link", () -> log.toString().contains("http://localhost/buy/a"));
            key(DOWN);
            assertEquals(-25, focus());
            key(FIRE);
            RiskTest.await("the catalogue link", () -> log.toString().contains("http://localhost/catalogue/a"));
            // MicroEmulator handles the request while the MIDlet runs on (platformRequest gives
            // false: no exit needed), so the game stays on its screen.
            assertEquals(MORE_GAMES, screen());
            assertTrue(((Thread) RiskTest.field(midlet, "gameThread")).isAlive());
            exit();
        } finally {
            Logger.removeAppender(appender);
        }
    }

    @Test
    public void e2_withBrowserLaunchOffALinkFallsBackToTheMainMenu() throws Exception {
        File jad = new File("target/no-launch.jad");
        String text = new String(java.nio.file.Files.readAllBytes(new File("risk.jad").toPath()), "UTF-8");
        java.nio.file.Files.write(jad.toPath(),
                text.replace("Browser-Launch-Enabled: 1", "Browser-Launch-Enabled: 0").getBytes("UTF-8"));
        final List<String> log = new Vector<String>();
        LoggerAppender appender = event -> log.add(event.getMessage());
        Logger.addAppender(appender);
        try {
            start("--propertiesjad", jad.getPath());
            focusTheBuyLink();
            key(FIRE);
            // No request is made; the link's fallback is the main menu.
            awaitScreen(MAIN_MENU);
            assertFalse(log.toString(), log.toString().contains("http://localhost"));
            exit();
        } finally {
            Logger.removeAppender(appender);
        }
    }

    @Test
    public void e3_productIdsAfterACommaAndSpaceStillMatch() throws Exception {
        // The descriptor's list split on commas loses the spaces around each id, so "b, a" still
        // holds the library's product "a" and the "more games" links are offered.
        File jad = new File("target/spaced-products.jad");
        String text = new String(java.nio.file.Files.readAllBytes(new File("risk.jad").toPath()), "UTF-8");
        java.nio.file.Files.write(jad.toPath(), text.replace("MG_PRODUCTS: a", "MG_PRODUCTS: b, a").getBytes("UTF-8"));
        start("--propertiesjad", jad.getPath());
        focusTheBuyLink();
        exit();
    }

    static final int BACK = -7, SETUP = 102, GAME = 97;

    /** Focuses the main menu's item with the given command and opens it. */
    static void open(int command, int kind) throws Exception {
        for (int i = 0, last = 0; i < 9 && focus() != command && focus() != last; i++) {
            last = focus();
            key(-1);
        }
        for (int i = 0; i < 9 && focus() != command; i++) key(DOWN);
        assertEquals(command, focus());
        key(FIRE);
        awaitScreen(kind);
    }

    @Test
    public void f_theRightSoftKeyGoesBack() throws Exception {
        noStoresYet();
        start("--propertiesjad", "risk.jad");
        answerSoundQuestionAndAwaitMenu();
        // The main menu's right soft key has no command: nothing changes.
        key(BACK);
        assertEquals(MAIN_MENU, screen());
        open(-11, OPTIONS);
        key(BACK);
        awaitScreen(MAIN_MENU);
        open(-109, SETUP);
        key(BACK);
        awaitScreen(MAIN_MENU);
        open(-17, MORE_GAMES);
        key(BACK);
        awaitScreen(MAIN_MENU);
        // The menu of -10: its options go back to it, and it goes back to the main menu.
        open(-10, MENU);
        RiskTest.await("the focus on back", () -> focus() == -93);
        open(-11, OPTIONS);
        key(BACK);
        awaitScreen(MENU);
        key(BACK);
        awaitScreen(MAIN_MENU);
        // In a game the right soft key opens the menu of -10, whose own goes back to the game;
        // its options offer no reset (-27) and go back to it, with the game kept.
        open(-31, GAME);
        Object game = GameTest.hero();
        key(BACK);
        awaitScreen(MENU);
        open(-11, OPTIONS);
        for (int i = 0; i < 4; i++, key(DOWN)) assertNotEquals(-27, focus());
        key(BACK);
        awaitScreen(MENU);
        key(BACK);
        awaitScreen(GAME);
        assertTrue(game == GameTest.hero());
        assertTrue(((Thread) RiskTest.field(midlet, "gameThread")).isAlive());
        exit();
    }

    /** The screens' kinds: help, its pages, about. */
    static final int HELP = 50, PAGE = 30, ABOUT = 3;

    /** An int of the shown screen's state. */
    static int screenInt(int index) throws Exception {
        return ((int[]) RiskTest.slot(screenState(), 0))[index];
    }

    @Test
    public void g_helpOpensItsPagesAndBackReturns() throws Exception {
        start("--propertiesjad", "risk.jad");
        answerSoundQuestionAndAwaitMenu();
        open(-12, HELP);
        // Each item opens its page (its title and body texts 37/38, 39/40, 41/42); back returns
        // to help on the same item.
        for (int page = 3; page <= 5; page++) {
            final int item = page;
            RiskTest.await("the focus on page " + item, () -> focus() == item);
            key(FIRE);
            awaitScreen(PAGE);
            assertEquals(37 + 2 * (page - 3), screenInt(10));
            assertEquals(38 + 2 * (page - 3), screenInt(7));
            key(BACK);
            awaitScreen(HELP);
            RiskTest.await("the focus back on page " + item, () -> focus() == item);
            key(DOWN);
        }
        assertEquals(-93, focus());
        key(FIRE);
        awaitScreen(MAIN_MENU);
        // From the menu of -10, help goes back to it.
        open(-10, MENU);
        open(-12, HELP);
        key(BACK);
        awaitScreen(MENU);
        exit();
    }

    /** A text node's text. */
    static String text(Object node) throws Exception {
        short[] shorts = (short[]) RiskTest.field(RiskTest.field(node, "record"), "shorts");
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < shorts.length && shorts[k] != 0; k++) text.append((char) shorts[k]);
        return text.toString();
    }

    @Test
    public void h_aboutShowsTheDescriptorsVersion() throws Exception {
        start("--propertiesjad", "risk.jad");
        answerSoundQuestionAndAwaitMenu();
        open(-13, ABOUT);
        Object view = RiskTest.slot(screenState(), 9);
        assertEquals("1.29.69", text(((Object[]) RiskTest.field(view, "children"))[0]));
        key(BACK);
        awaitScreen(MAIN_MENU);
        exit();
    }

    @Test
    public void i_theOptionsOpenTheLanguageChooser() throws Exception {
        start("--propertiesjad", "risk.jad");
        answerSoundQuestionAndAwaitMenu();
        int before = language();
        open(-11, OPTIONS);
        down(2);
        assertEquals(-5, focus());
        key(FIRE);
        awaitScreen(CHOOSER);
        // Back leaves the language as it was; a choice changes it.
        key(BACK);
        awaitScreen(OPTIONS);
        assertEquals(before, language());
        RiskTest.await("the focus on the language", () -> focus() == -5);
        key(FIRE);
        awaitScreen(CHOOSER);
        // The chooser opens on the current language (Polish: the descriptor's auto-pl).
        RiskTest.await("the focus on Polish", () -> focus() == -112);
        key(DOWN);
        assertEquals(-124, focus());
        key(FIRE);
        awaitScreen(OPTIONS);
        assertEquals(29, language());
        key(BACK);
        awaitScreen(MAIN_MENU);
        exit();
    }

    /** The shown node (under the root) that sends the given command. */
    static Object item(Object node, int command) throws Exception {
        for (; node != null; node = RiskTest.field(node, "next")) {
            if (!((Boolean) RiskTest.field(node, "enabled")).booleanValue()) continue;
            if (((Byte) RiskTest.field(node, "mode")).intValue() == 9
                    && ((Short) RiskTest.field(node, "score")).intValue() == command) return node;
            Object inside = item(RiskTest.field(node, "child"), command);
            if (inside != null) return inside;
        }
        return null;
    }

    /** A tap on the canvas: a pointer press and release at one point. */
    static void tap(int x, int y) throws Exception {
        Object canvas = RiskTest.helper("canvas");
        canvas.getClass().getMethod("pointerPressed", int.class, int.class).invoke(canvas, x, y);
        Thread.sleep(100);
        canvas.getClass().getMethod("pointerReleased", int.class, int.class).invoke(canvas, x, y);
        Thread.sleep(200);
    }

    /** A tap on the middle of a node, where the program places it (Actions.toAbsolutePoint). */
    static void tap(Object node) throws Exception {
        Class actions = midlet.getClass().getClassLoader().loadClass("Actions");
        short[] origin = { 0, 0 };
        short[] local = (short[]) actions.getMethod("toAbsolutePoint", short[].class, node.getClass()).invoke(null, origin, node);
        tap(-local[0] + ((Short) RiskTest.field(node, "level")).intValue() / 2,
                -local[1] + ((Short) RiskTest.field(node, "cost")).intValue() / 2);
    }

    static void tapItem(int command) throws Exception {
        RiskTest.await("item " + command + " shown", () -> item(RiskTest.field(root(), "child"), command) != null);
        tap(item(RiskTest.field(root(), "child"), command));
    }

    static boolean soundOn() throws Exception {
        return ((Short) RiskTest.field(RiskTest.slot(RiskTest.field(root(), "cards"), 11), "state")).intValue() != 0;
    }

    @Test
    public void j_tapsAloneReachTheOptionsAndSwitchSoundOff() throws Exception {
        noStoresYet();
        // The phone's touch screen.
        start("--resizableDevice", "360", "640");
        awaitScreen(CHOOSER);
        tapItem(-124);
        awaitScreen(QUESTION);
        tapItem(-80);
        for (int i = 0; i < 600 && screen() != MAIN_MENU; i++) Thread.sleep(20);
        awaitScreen(MAIN_MENU);
        assertEquals(29, language());
        assertTrue(soundOn());
        // A tap where no item is changes nothing.
        tap(180, 20);
        assertEquals(MAIN_MENU, screen());
        tapItem(-11);
        awaitScreen(OPTIONS);
        // The sound row's left arrow chooses off.
        Object on = item(RiskTest.field(root(), "child"), -80);
        tap(RiskTest.field(RiskTest.field(RiskTest.field(on, "parent"), "parent"), "target"));
        RiskTest.await("sound off", () -> !soundOn());
        assertEquals(-81, focus());
        // The right soft key goes back.
        tap(RiskTest.slot(RiskTest.slot(screenState(), 6), 0));
        awaitScreen(MAIN_MENU);
        assertTrue(((Thread) RiskTest.field(midlet, "gameThread")).isAlive());
        exit();
    }
}
