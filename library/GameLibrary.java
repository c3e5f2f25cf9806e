import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The readable source of the game library src/main/resources/gamelib.0 (layout in the README):
 * each graph is written below as the values the game's code reads from it. Run from the
 * repository's root with `java library/GameLibrary.java`; it rewrites the resource.
 */
public class GameLibrary {

    static final int GRAPHS = 45;
    static final int W = 360, H = 640;

    /** A value with its tag byte and its fields in stream order (see Actions.readValue). */
    static final class V {
        final int tag;
        final Object[] fields;
        V(int tag, Object... fields) { this.tag = tag; this.fields = fields; }
    }
    /** A value read with a fixed tag: no tag byte is written. */
    static final class Fixed { final V v; Fixed(V v) { this.v = v; } }
    static final class B { final int x; B(int x) { this.x = x; } }
    static final class S { final int x; S(int x) { this.x = x; } }
    static final class I { final int x; I(int x) { this.x = x; } }
    static final Object NULL = new Object();

    static B b(int x) { return new B(x); }
    static B bool(boolean x) { return new B(x ? 1 : 0); }
    static S s(int x) { return new S(x); }
    static I i(int x) { return new I(x); }
    static Fixed fixed(V v) { return new Fixed(v); }
    static Object opt(V v) { return v == null ? NULL : v; }

    // ---- nodes, by tag (Actions.initEntry by node mode) ----

    static Object[] bounds(int x, int y, int w, int h) {
        return new Object[] { s(x), s(y), s(w), s(h), b(1) };
    }

    static Object[] cat(Object... parts) {
        List<Object> all = new ArrayList<Object>();
        for (Object part : parts) {
            if (part instanceof Object[]) {
                for (Object o : (Object[]) part) all.add(o);
            } else {
                all.add(part);
            }
        }
        return all.toArray();
    }

    /** Tag 35: a text (Buffer), left empty (only its terminating 0): no text is stored. */
    static V text() {
        return new V(35, s(1), s(0));
    }

    /**
     * Tag 71: a text node (mode 8): bounds, its text (a tag-35 value), no font, a state byte,
     * a dropped short and the wrap flag.
     */
    static V label(int x, int y, int w, int h) {
        return new V(71, cat(bounds(x, y, w, h), fixed(text()), NULL, b(0), s(0), b(0)));
    }

    /**
     * Tag 36 (read with a fixed tag): a font, Slot kind 2 (ActionHandler.readPackedSlot): a
     * glyph table (tag 51: one 8-short glyph record, an int, the header bytes, of which byte 1
     * is the line height) and the glyph frames (tag 37: one frame record, no image).
     */
    static V font() {
        Object[] record = { s(0), s(0), s(0), s(0), s(0), s(0), s(0), s(0) };
        V table = new V(51, cat(fixed(new V(52, cat(s(1), record))), i(0), b(0), b(16), b(0)));
        V frames = new V(37, cat(fixed(new V(52, cat(s(1), record))), NULL));
        return new V(36, table, frames);
    }

    /** A text node with a font, for the views that lay a text out in lines. */
    static V fontLabel(int x, int y, int w, int h) {
        return new V(71, cat(bounds(x, y, w, h), fixed(text()), fixed(font()), b(0), s(0), b(1)));
    }

    /** A one-line text node with a font: it keeps its text's width (counters[0]). */
    static V fontLine(int x, int y, int w, int h) {
        return new V(71, cat(bounds(x, y, w, h), fixed(text()), fixed(font()), b(0), s(0), b(0)));
    }

    /**
     * Tag 98: a scrolling text view (mode 11, ActionHandler.readGroup): child 0 the area the
     * text is shown in, child 1 the indicator group with its two arrows; one item, the text
     * node with a font.
     */
    static V textView(int x, int y, int w, int h) {
        V area = panel(0, 0, w, h - 40);
        V arrows = group(0, h - 40, w, 40, panel(0, 0, 40, 40), panel(w - 40, 0, 40, 40));
        return new V(98, cat(node(x, y, w, h, area, arrows), NULL, NULL, area, b(1), b(0), i(1),
                i(1), fontLabel(0, 0, w, h - 40)));
    }

    /** A one-note MIDI file: the plainest clip MicroEmulator plays. */
    static final byte[] MIDI = {
        'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
        'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, 0x3C, 0x40, 0x60, (byte) 0x80, 0x3C,
        0x40, 0, (byte) 0xFF, 0x2F, 0 };

    /** Tag 83: a sound clip (ActionHandler.loadMediaData): type 1 (audio/midi), its bytes. */
    static V clip() {
        return new V(83, i(1), i(MIDI.length), MIDI);
    }

    /**
     * A soft-key button (values 1 and 2 of a screen): an item whose command the screen sets,
     * holding the text node in which the code shows its label.
     */
    static V softKey(int x, int y, int w, int h) {
        return softKey(x, y, w, h, 0);
    }

    /** A soft-key button that sends the given command. */
    static V softKey(int x, int y, int w, int h, int command) {
        return new V(97, cat(node(x, y, w, h, label(0, 0, w, h)), NULL, b(1), b(0), s(command)));
    }

    /**
     * Tag 88: an animator (mode 13, ActionHandler.stepPart): no target, stage 0, running, and
     * a curve of one key with no channels.
     */
    static V animator() {
        return new V(88, NULL, i(0), b(1), fixed(new V(89, s(8), s(1), s(0), s(2), s(0), s(0),
                s(0), s(0), s(0))));
    }

    /** Tag 53: a plain panel (mode 1): bounds, no image, no layout bits. */
    static V panel(int x, int y, int w, int h) {
        return new V(53, cat(bounds(x, y, w, h), NULL, b(0)));
    }

    /** Tag 76: a colour fill (mode 16): bounds, a flag, red, green, blue. */
    static V colour(int x, int y, int w, int h, int r, int g, int bl) {
        return new V(76, cat(bounds(x, y, w, h), b(1), b(r), b(g), b(bl)));
    }

    /** The fields of Actions.readNode: bounds, anchor, flags, ready, phase, children. */
    static Object[] node(int x, int y, int w, int h, V... children) {
        return cat(bounds(x, y, w, h), s(0), s(0), b(0), b(0), s(children.length), children);
    }

    /** Tag 68: a group of nodes (mode 14). */
    static V group(int x, int y, int w, int h, V... children) {
        return new V(68, node(x, y, w, h, children));
    }

    /**
     * Tag 97: a list item (mode 9): the command it sends is its score; its child 0 is the icon
     * a chosen item flashes (here its caption's text node).
     */
    static V item(int x, int y, int w, int h, boolean locked, int score) {
        return new V(97, cat(node(x, y, w, h, label(0, 0, w, h)), NULL, bool(locked), b(0),
                s(score)));
    }

    /**
     * Tag 96: a list (mode 12, ActionHandler.readGroup): its node (with the item area and the
     * arrow group as children), the source link, the vertical flag, the items.
     */
    static V list(int x, int y, int w, int h, V area, V arrows, Object source, boolean vertical,
                  V... items) {
        return new V(96, cat(node(x, y, w, h, area, arrows), NULL, NULL, source, bool(vertical),
                b(0), i(items.length), i(items.length), items, i(0), b(0)));
    }

    /**
     * A vertical list of locked items, one per command, 60 high, with its item area and an
     * arrow group of two arrows below it.
     */
    static V list(int x, int y, int w, int h, int... commands) {
        V[] items = new V[commands.length];
        for (int k = 0; k < items.length; k++) items[k] = item(0, 60 * k, w, 60, true, commands[k]);
        return list(x, y, w, h, items);
    }

    /** A list whose item area already holds its items, for screens that lay out no column. */
    static V list(int x, int y, int w, int h, V... items) {
        V area = group(0, 0, w, h - 40, items);
        return list(x, y, w, h, area, group(0, h - 40, w, 40, panel(0, 0, 40, 40),
                panel(w - 40, 0, 40, 40)), area, true, items);
    }

    /**
     * A row of choices (tag 96, horizontal, ActionHandler.layoutNode): its item area, its arrow
     * group (two locked arrows, which send the row's choice when released) and one item per
     * command.
     */
    static V row(int y, int... commands) {
        V[] items = new V[commands.length];
        for (int k = 0; k < items.length; k++) items[k] = item(0, 0, W, 60, true, commands[k]);
        V area = panel(0, 0, W, 60);
        V arrows = group(0, 0, W, 60, new V(53, cat(bounds(0, 0, 40, 40), NULL, b(4))),
                new V(53, cat(bounds(0, 0, 40, 40), NULL, b(4))));
        return list(0, y, W, 60, area, arrows, area, false, items);
    }

    /**
     * A row of one item that the screen itself does not lay out: its item area holds the item,
     * which the row sends as its choice.
     */
    static V button(int y, int command) {
        V item = item(0, 0, W, 60, true, command), area = group(0, 0, W, 60, item);
        return list(0, y, W, 60, area, group(0, 0, W, 60, panel(0, 0, 40, 60),
                panel(W - 40, 0, 40, 60)), area, false, item);
    }

    /** Fills a graph with empty texts up to the given value count. */
    static void texts(List<Object> graph, int count) {
        while (graph.size() < count) graph.add(text());
    }


    /** Tag 90: a sprite (mode 0): bounds, no image, no bits, its frames (or none), its frame. */
    static V sprite(int x, int y, int w, int h, Object frames, int frame) {
        return new V(90, cat(bounds(x, y, w, h), NULL, b(0), frames, i(frame)));
    }

    /**
     * Tag 37: frames (an Animation): n blank frames of 8 shorts (no size, so their source, none
     * here, is never drawn).
     */
    static V frames(int n) {
        Object[] record = new Object[8 * n];
        for (int k = 0; k < record.length; k++) record[k] = s(0);
        return new V(37, cat(fixed(new V(52, cat(s(n), record))), NULL));
    }

    /**
     * Tag 86: a timeline (mode 10, Actions.readChildren): stage 0, ready, speed 1, no children,
     * no keys.
     */
    static V timeline() {
        return new V(86, i(0), b(1), i(65536), i(0), s(0));
    }

    /** Tag 93: an int buffer: the count, then the ints. */
    static V ints(int... values) {
        Object[] fields = new Object[values.length + 1];
        fields[0] = i(values.length);
        for (int k = 0; k < values.length; k++) fields[k + 1] = i(values[k]);
        return new V(93, fields);
    }

    /** Tag 39: a point (short[2]). */
    static V point(int x, int y) {
        return new V(39, s(x), s(y));
    }

    /** Tag 53 with an image: a plain panel showing a picture (a graph-24 value). */
    static V picture(int x, int y, int w, int h, V image) {
        return new V(53, cat(bounds(x, y, w, h), image, b(0)));
    }

    static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = data.length;
        out.write(n >>> 24); out.write(n >>> 16); out.write(n >>> 8); out.write(n);
        byte[] both = new byte[4 + n];
        for (int k = 0; k < 4; k++) both[k] = (byte) type.charAt(k);
        System.arraycopy(data, 0, both, 4, n);
        out.write(both, 0, both.length);
        CRC32 crc = new CRC32();
        crc.update(both);
        long c = crc.getValue();
        out.write((int) (c >>> 24)); out.write((int) (c >>> 16)); out.write((int) (c >>> 8));
        out.write((int) c);
        return out.toByteArray();
    }

    /** The one colour of the blank picture (palette entry 0). */
    static final byte[] RGB = { (byte) 0x80, (byte) 0x80, (byte) 0x80 };

    /**
     * A blank 1x1 picture: a PNG (indexed colour, one palette entry) whose IHDR ends at byte 33,
     * where ActionHandler.encodeRecord / Actions.loadImageFromBytes write the palette chunk.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] signature = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
        out.write(signature, 0, 8);
        byte[] ihdr = { 0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0 };
        byte[][] parts = { chunk("IHDR", ihdr), chunk("PLTE", RGB), null, chunk("IEND", new byte[0]) };
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[] { 0, 0 });
        deflater.finish();
        byte[] packed = new byte[64];
        int n = deflater.deflate(packed);
        byte[] idat = new byte[n];
        System.arraycopy(packed, 0, idat, 0, n);
        parts[2] = chunk("IDAT", idat);
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * Tag 91: a picture (ImageTile variant 0): the PNG's length, no palette or extra gap of its
     * own, the kept-data flag, the PNG, then its palette (tag 33, fixed: the entries and the
     * palette chunk's CRC).
     */
    static V image() {
        byte[] png = png();
        byte[] palette = new byte[7];
        System.arraycopy(png, 41, palette, 0, 7);
        return new V(91, i(png.length), s(0), s(0), b(1), png, fixed(new V(33, s(1), palette)));
    }

    /** Fills a graph with the given value up to the given value count. */
    static void fill(List<Object> graph, int count, Object value) {
        while (graph.size() < count) graph.add(value);
    }

    /** Sets value k of a graph (filling the values before it with null). */
    static void put(List<Object> graph, int k, Object value) {
        fill(graph, k + 1, NULL);
        graph.set(k, value);
    }

    // ---- the graphs ----

    static List<Object>[] graphs = newGraphs();

    @SuppressWarnings("unchecked")
    static List<Object>[] newGraphs() {
        List<Object>[] g = new List[GRAPHS];
        for (int k = 0; k < GRAPHS; k++) g[k] = new ArrayList<Object>();
        return g;
    }

    static void define() {
        // Graph 0, the start screen: item 0 a full-screen colour node hung under the root.
        graphs[0].add(colour(0, 0, W, H, 0, 90, 0));

        // Graph 1: the menus' shared marker of the chosen item (hung in each menu, shown after the
        // list entrance, flashed with a chosen item): a node of no size, which covers no item.
        graphs[1].add(panel(0, 0, 0, 0));

        // Graph 9, the language chooser: value 0 the container the code hangs under the screen
        // (it holds the list and the soft keys), values 1 and 2 the soft keys (the right one's
        // command set by the code: exit at the start, back from a menu), value 3 the list with
        // one item per locale command.
        int[] locales = { -129, -112, -124, -125, -130 };
        V chooser = list(0, 100, W, 440, locales);
        V chooserLeft = softKey(0, 0, W, 100), chooserRight = softKey(0, 540, W, 100);
        graphs[9].add(group(0, 0, W, H, chooser, chooserLeft, chooserRight));
        graphs[9].add(chooserLeft);
        graphs[9].add(chooserRight);
        graphs[9].add(chooser);
        // Values 4-18: each locale's title and two bodies, shown as its item gets the focus.
        for (int k = 0; k < 3 * locales.length; k++) graphs[9].add(text());

        // Graph 16, the question dialog (kind 10): values 0-3 as in the chooser, 4 the question's
        // text view, 5 a node, 6 and 7 the two answers (their commands are set by the dialog),
        // then the question texts up to value 41.
        V yes = item(0, 0, W, 60, true, 0);
        V no = item(0, 60, W, 60, true, 0);
        V answers = list(0, 400, W, 200, yes, no);
        graphs[16].add(group(0, 0, W, H, answers));
        graphs[16].add(softKey(0, 0, W, 100));
        graphs[16].add(softKey(0, 600, W, 40));
        graphs[16].add(answers);
        graphs[16].add(textView(0, 100, W, 300));
        graphs[16].add(panel(0, 0, W, H));
        graphs[16].add(yes);
        graphs[16].add(no);
        texts(graphs[16], 42);

        // The sound banks (Actions.applyAnimation): graph 4 clips 0 and 1, graph 5 clip 0,
        // graph 6 (the game's events) clips 0-11.
        for (int k = 0; k < 2; k++) graphs[4].add(clip());
        graphs[5].add(clip());
        for (int k = 0; k < 12; k++) graphs[6].add(clip());

        // Graph 13, the options (kind 24): values 0-3 as in the chooser, the list holding the
        // sound row (value 4: off -81, on -80), the vibration row (value 5: off -88, on -87) and
        // a row of one item (the screen sends a row's choice): the language chooser (-5).
        V sound = row(0, -81, -80);
        V vibration = row(60, -88, -87);
        // The soft keys hang in value 0, so that their commands reach the screen; the right
        // one (value 2) goes back (-93).
        V switches = list(0, 100, W, 500, sound, vibration, button(120, -5));
        V optionsLeft = softKey(0, 600, W / 2, 40), optionsBack = softKey(W / 2, 600, W / 2, 40, -93);
        graphs[13].add(group(0, 0, W, H, switches, optionsLeft, optionsBack));
        graphs[13].add(optionsLeft);
        graphs[13].add(optionsBack);
        graphs[13].add(switches);
        graphs[13].add(sound);
        graphs[13].add(vibration);

        // Graph 14, the menu of -10 (kind 81): laid out as the main menu; its items are back
        // (-93), options (-11), help (-12), the question of -15 and exit (-14); the right soft
        // key, hung in value 0, goes back (-93) too.
        V more = list(0, 100, W, 500, -93, -11, -12, -15, -14);
        V menuLeft = softKey(0, 600, W / 2, 40), menuBack = softKey(W / 2, 600, W / 2, 40, -93);
        graphs[14].add(group(0, 0, W, H, more, menuLeft, menuBack));
        graphs[14].add(menuLeft);
        graphs[14].add(menuBack);
        graphs[14].add(more);

        // Graph 18, the new game's setup screen (kind 102): values 0-2 as in the chooser, value
        // 3 the list of its five rows, values 4-8 the rows (horizontal lists, each option an
        // item with its caption, sending -29: fire on a row asks whether to start): colour (6),
        // players (4: 3 to 6), map size (3), cards (4), deal (2: by hand, automatic).
        int[] options = { 6, 4, 3, 4, 2 };
        V[] rows = new V[options.length];
        for (int r = 0; r < rows.length; r++) {
            V[] choices = new V[options[r]];
            for (int k = 0; k < choices.length; k++) choices[k] = item(60 * k, 0, 60, 60, true, -29);
            V area = group(0, 0, W - 80, 60, choices);
            V arrows = group(0, 0, W, 60, panel(0, 0, 40, 60), panel(W - 40, 0, 40, 60));
            rows[r] = list(0, 80 * r, W, 80, area, arrows, area, false, choices);
        }
        V setup = list(0, 100, W, 500, rows);
        V start = softKey(0, 600, W / 2, 40), back = softKey(W / 2, 600, W / 2, 40, -93);
        graphs[18].add(group(0, 0, W, H, setup, start, back));
        graphs[18].add(start);
        graphs[18].add(back);
        graphs[18].add(setup);
        for (V row : rows) graphs[18].add(row);

        // Graph 21, the game's screen resources (read from the last splash on): values 184 and
        // 185 the two text views the menus lay out.
        while (graphs[21].size() < 184) graphs[21].add(NULL);
        graphs[21].add(textView(0, 100, W, 300));
        graphs[21].add(textView(0, 100, W, 300));

        // Graph 24, the dialogs' shared resources: values 0 and 1 the on and off pictures a
        // chosen item flashes with (no image: the item is shown without one).
        graphs[24].add(NULL);
        graphs[24].add(NULL);

        // Graph 2, read at start-up when MG_Impl is set: value 0 the product ids the game offers
        // links for (comma-separated): "a", the descriptor's MG_PRODUCTS.
        graphs[2].add(new V(35, s(2), s('a'), s(0)));

        // Graph 23, the "more games" screen (kind 92): values 0-3 as in the chooser (its list:
        // one row per category, the primary soft key -77 takes the row's chosen link, the other
        // -93 goes back), 4 the list of the focused row's links (5 buy, 6 catalogue: their
        // commands set by the screen), 7 and 9 the text nodes of the row's icon text and name,
        // 10 the number of categories (1), 11 its product id ("a"), 15 its name, 23 its
        // description, 27 the row's marker.
        // The categories' row (horizontal, as the setup's rows): none chosen when it is read,
        // so the screen's choice of the first row focuses it.
        V product = item(0, 0, W, 60, true, 0), area = panel(0, 0, W, 60);
        V products = new V(96, cat(node(0, 100, W, 60, area, group(0, 0, W, 60,
                panel(0, 0, 40, 60), panel(W - 40, 0, 40, 60))), NULL, NULL, area, bool(false),
                b(0), i(1), i(1), product, i(-1), b(0)));
        V buy = item(0, 0, W, 60, true, 0), catalogue = item(0, 60, W, 60, true, 0);
        // The links' list starts with both (the screen takes out the ones it shows).
        V links = list(0, 400, W, 160, buy, catalogue);
        V moreLeft = softKey(0, 600, W / 2, 40, -77), moreBack = softKey(W / 2, 600, W / 2, 40, -93);
        graphs[23].add(group(0, 0, W, H, list(0, 100, W, 500, products, links), moreLeft, moreBack));
        graphs[23].add(moreLeft);
        graphs[23].add(moreBack);
        graphs[23].add(products);
        graphs[23].add(links);
        graphs[23].add(buy);
        graphs[23].add(catalogue);
        graphs[23].add(label(0, 0, W, 40));
        graphs[23].add(NULL);
        graphs[23].add(label(0, 40, W, 40));
        graphs[23].add(new V(5, i(1)));
        graphs[23].add(new V(35, s(2), s('a'), s(0)));
        put(graphs[23], 15, text());
        put(graphs[23], 23, text());
        put(graphs[23], 27, panel(0, 0, 0, 0));

        // Graph 3, the list entrance: value 0 the animator that moves each item in, value 1
        // the node that marks it running.
        graphs[3].add(animator());
        graphs[3].add(panel(0, 0, 0, 0));

        // Graphs 8, 20 and 7, the splashes shown before the main menu: a full-screen node; the
        // two values after it are read and may be null.
        for (int k : new int[] { 8, 20, 7 }) {
            graphs[k].add(colour(0, 0, W, H, 0, 0, 90));
            graphs[k].add(NULL);
            graphs[k].add(NULL);
        }

        // Graph 10, the main menu (kind 68): values 0-3 as in the chooser; its list holds new
        // game, quick game, a new game with the setup's larger defaults (8), the two-player
        // setup (14), continue, options, help, about, the screen of -10, more games, the question
        // whether to reset the settings and the saved game (-27: here, where no game runs behind
        // it) and exit (the screen takes out continue, more games and exit where they do not
        // apply).
        V menu = list(0, 100, W, 540, -109, -31, 8, 14, 6, -11, -12, -13, -10, -17, -27, -14);
        graphs[10].add(group(0, 0, W, H, menu));
        graphs[10].add(softKey(0, 0, W, 100));
        graphs[10].add(softKey(0, 600, W, 40));
        graphs[10].add(menu);

        // Graph 11, help (kind 50): values 0-3 as in the menu of -10; its items open the pages
        // (3, 4, 5) and go back (-93), as does the right soft key.
        V help = list(0, 100, W, 500, 3, 4, 5, -93);
        V helpLeft = softKey(0, 600, W / 2, 40), helpBack = softKey(W / 2, 600, W / 2, 40, -93);
        graphs[11].add(group(0, 0, W, H, help, helpLeft, helpBack));
        graphs[11].add(helpLeft);
        graphs[11].add(helpBack);
        graphs[11].add(help);

        // Graph 15, the pages (kind 30, codes 3, 4, 5 and -18): value 0 the container with the
        // soft keys (values 1 and 2, labelled and given their commands by the code), value 3
        // the text view of the body, value 4 the title's text node; the texts up to value 42
        // (the code reads 6, 7, 13, 15 and 37-42).
        V page = textView(0, 100, W, 440), title = label(0, 40, W, 40);
        V pageLeft = softKey(0, 600, W / 2, 40), pageRight = softKey(W / 2, 600, W / 2, 40);
        graphs[15].add(group(0, 0, W, H, page, title, pageLeft, pageRight));
        graphs[15].add(pageLeft);
        graphs[15].add(pageRight);
        graphs[15].add(page);
        graphs[15].add(title);
        texts(graphs[15], 43);

        // Graph 12, about (kind 3): values 0-2 as in help, value 3 the text view, values 5 and
        // 6 the texts put before and after the MIDlet-Version.
        V about = textView(0, 100, W, 440);
        V aboutLeft = softKey(0, 600, W / 2, 40), aboutBack = softKey(W / 2, 600, W / 2, 40, -93);
        graphs[12].add(group(0, 0, W, H, about, aboutLeft, aboutBack));
        graphs[12].add(aboutLeft);
        graphs[12].add(aboutBack);
        graphs[12].add(about);
        graphs[12].add(NULL);
        texts(graphs[12], 7);

        // Graph 19, the two-player setup (kind 96): values 0-2 as in the new game's setup (the
        // left soft key asks whether to start, -29), value 3 the vertical list of four rows,
        // values 4-7 the rows (horizontal lists of items, each sending -29 as in graph 18):
        // player 1's colour (6), player 2's colour (6), map size (3), deal (2); the colour rows
        // skip the items the screen greys (the other player's colour): their state byte is 1.
        // Values 8-13 and 14-19 are the two colour rows' items.
        int[] twoPlayerOptions = { 6, 6, 3, 2 };
        V[] twoPlayerRows = new V[twoPlayerOptions.length];
        List<Object> colourItems = new ArrayList<Object>();
        for (int r = 0; r < twoPlayerRows.length; r++) {
            V[] choices = new V[twoPlayerOptions[r]];
            for (int k = 0; k < choices.length; k++) choices[k] = item(60 * k, 0, 60, 60, true, -29);
            if (r < 2) for (V choice : choices) colourItems.add(choice);
            V choiceArea = group(0, 0, W - 80, 60, choices);
            V arrows = group(0, 0, W, 60, panel(0, 0, 40, 60), panel(W - 40, 0, 40, 60));
            twoPlayerRows[r] = new V(96, cat(node(0, 80 * r, W, 80, choiceArea, arrows), NULL, NULL, choiceArea,
                    bool(false), b(0), i(choices.length), i(choices.length), choices, i(0),
                    b(r < 2 ? 1 : 0)));
        }
        V twoPlayer = list(0, 100, W, 500, twoPlayerRows);
        V twoPlayerStart = softKey(0, 600, W / 2, 40, -29), twoPlayerBack = softKey(W / 2, 600, W / 2, 40, -93);
        graphs[19].add(group(0, 0, W, H, twoPlayer, twoPlayerStart, twoPlayerBack));
        graphs[19].add(twoPlayerStart);
        graphs[19].add(twoPlayerBack);
        graphs[19].add(twoPlayer);
        for (V row : twoPlayerRows) graphs[19].add(row);
        graphs[19].addAll(colourItems);
    }


    // ---- the game: board (graph 22), HUD (graph 21), screen (graph 17) ----

    /** The board: 42 cells on a 7 x 6 grid (cell k at column k % 7, row k / 7). */
    static final int COLUMNS = 7, CELLS = 42;
    /** The 6 continents, runs of cells: 9, 4, 7, 6, 12 and 4 cells. */
    static final int[] CONTINENT_START = { 0, 9, 13, 20, 26, 38, 42 };

    static int cellX(int k) { return 50 + 100 * (k % COLUMNS); }
    static int cellY(int k) { return 90 + 100 * (k / COLUMNS); }

    /** The grid neighbours of cell k (left, right, up, down) among the first n cells. */
    static List<Integer> neighbours(int k, int n) {
        List<Integer> all = new ArrayList<Integer>();
        int c = k % COLUMNS;
        if (c > 0) all.add(k - 1);
        if (c < COLUMNS - 1 && k + 1 < n) all.add(k + 1);
        if (k - COLUMNS >= 0) all.add(k - COLUMNS);
        if (k + COLUMNS < n) all.add(k + COLUMNS);
        return all;
    }

    static void defineGame() {
        // Graph 24, the shared pictures and font: after values 0 and 1 (none, see define()),
        // values 2 and 3 a blank picture (the board's cells show it), value 7 the font of the
        // armies' labels.
        V blank = image();
        graphs[24].add(blank);
        graphs[24].add(blank);
        put(graphs[24], 7, font());

        // Graphs 30-34 (the game's texts per locale): 130 empty texts. Graphs 40-44 (the board's
        // texts per locale): 58 empty texts (10-15 the continents, 16-57 the cells).
        for (int l = 0; l < 5; l++) {
            texts(graphs[30 + l], 130);
            texts(graphs[40 + l], 58);
        }

        // Graph 22, the board (Actions.initData type 5).
        List<Object> b = graphs[22];
        V[] layers = new V[5];
        for (int k = 0; k < 5; k++) layers[k] = panel(0, 0, 0, 0);
        b.add(group(0, 60, W, 500, layers));                  // 0: the cells' container
        b.add(group(0, 60, W, 500));                          // 1: marks and arrows
        b.add(group(0, 60, W, 500));                          // 2: the owners' layer
        for (V layer : layers) b.add(layer);                  // 3-7: hung below value 0
        b.add(NULL);                                           // 8: the marks' picture
        // 9-11: the cells present for each map size (-1 absent): 2, 4 or 6 continents.
        for (int size = 0; size < 3; size++) {
            int n = CONTINENT_START[2 + 2 * size];
            int[] present = new int[CELLS];
            for (int k = 0; k < CELLS; k++) present[k] = k < n ? k : -1;
            b.add(ints(present));
        }
        // 12: each continent's cells, a row of 13 ended by -1.
        int[] members = new int[6 * 13];
        for (int c = 0; c < 6; c++) {
            int m = 0;
            for (int k = CONTINENT_START[c]; k < CONTINENT_START[c + 1]; k++) members[13 * c + m++] = k;
            while (m < 13) members[13 * c + m++] = -1;
        }
        b.add(ints(members));
        // 13: the continents of each map size (its first 2, 4 or 6 entries).
        b.add(ints(0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5));
        // 14, 15: each cell's neighbour count, then all neighbours in cell order (the grid's).
        int[] counts = new int[CELLS];
        List<Integer> flat = new ArrayList<Integer>();
        for (int k = 0; k < CELLS; k++) {
            List<Integer> near = neighbours(k, CELLS);
            counts[k] = near.size();
            flat.addAll(near);
        }
        int[] list = new int[flat.size()];
        for (int k = 0; k < list.length; k++) list[k] = flat.get(k);
        b.add(ints(counts));
        b.add(ints(list));
        b.add(panel(0, 0, 0, 0));                             // 16
        b.add(panel(0, 0, 0, 0));                             // 17
        for (int k = 18; k <= 23; k++) b.add(panel(0, 0, 0, 0)); // 18-23: arrows
        for (int k = 24; k <= 31; k++) b.add(NULL);            // 24-31: the arrows' pictures
        for (int k = 0; k < CELLS; k++) b.add(point(cellX(k), cellY(k))); // 32-73: centres
        for (int c = 0; c < 6; c++) b.add(point(20 + 100 * c, 20)); // 74-79: continent labels
        for (int c = 0; c < 6; c++) b.add(label(0, 0, 40, 20));    // 80-85
        b.add(point(0, 0));                                    // 86: overlay position
        for (int k = 87; k <= 98; k++) b.add(panel(0, 0, 0, 0)); // 87-98: overlays
        b.add(sprite(0, 0, 0, 0, NULL, 6));                    // 99: attack done at stage 6
        b.add(panel(0, 0, 0, 0));                              // 100
        // 101-142: per cell, the point of the marker towards each neighbour (x, y, in the
        // neighbours' order); 143-184: the direction of each neighbour (0 up-left, 1 up, 2
        // up-right, 3 right, 4 down-right, 5 down, 6 down-left, 7 left), which also picks the
        // marker's picture (value 24 + direction).
        for (int k = 0; k < CELLS; k++) {
            int[] points = new int[12];
            List<Integer> near = neighbours(k, CELLS);
            for (int n = 0; n < near.size(); n++) {
                points[2 * n] = (cellX(k) + cellX(near.get(n))) / 2;
                points[2 * n + 1] = (cellY(k) + cellY(near.get(n))) / 2;
            }
            b.add(ints(points));
        }
        for (int k = 0; k < CELLS; k++) {
            int[] directions = new int[6];
            List<Integer> near = neighbours(k, CELLS);
            for (int n = 0; n < near.size(); n++) {
                int d = near.get(n) - k;
                directions[n] = d == -1 ? 7 : d == 1 ? 3 : d < 0 ? 1 : 5;
            }
            b.add(ints(directions));
        }
        for (int k = 0; k < CELLS; k++) b.add(picture(0, 0, 40, 40, blank)); // 185-226: cells
        for (int k = 0; k < CELLS; k++) b.add(point(cellX(k) - 20, cellY(k) - 20)); // 227-268
        for (int k = 0; k < CELLS; k++) b.add(picture(0, 0, 20, 20, blank)); // 269-310: owners
        // 311-352: the owners' layer, a small map of the board (its width under 320 marks a
        // board that the change of player does not scroll, Actions.initData type 5).
        for (int k = 0; k < CELLS; k++) b.add(point(10 + 40 * (k % COLUMNS), 60 + 40 * (k / COLUMNS)));
        b.add(label(0, 560, W, 20));                           // 353: card count
        b.add(panel(0, 0, 0, 0));                              // 354
        b.add(label(0, 580, W, 20));                           // 355
        for (int k = 356; k <= 359; k++) b.add(sprite(0, 0, 0, 0, NULL, 9)); // 356-359
        for (int k = 360; k <= 363; k++) b.add(panel(0, 0, 0, 0)); // 360-363
        fill(b, 383, NULL);                                    // 364-382: pictures, palettes

        // Graph 21, the HUD and the game's texts.
        List<Object> h = graphs[21];
        V textViewA = (V) h.get(184), textViewB = (V) h.get(185);
        h.clear();
        h.add(panel(0, 0, 0, 0));                              // 0: body
        fill(h, 7, NULL);                                      // 1-6: body pictures
        h.add(NULL);                                           // 7: the HUD tree (below)
        h.add(panel(0, 0, 0, 0));                              // 8: overlay
        h.add(sprite(160, 280, 40, 40, NULL, 0));              // 9: indicator, the cursor point
        h.add(NULL);                                           // 10
        texts(h, 131);                                         // 11-130: texts
        for (int k = 131; k <= 135; k++) h.add(sprite(0, 0, 0, 0, NULL, 0)); // dice frames
        for (int k = 136; k <= 140; k++) h.add(timeline());
        for (int k = 141; k <= 145; k++) h.add(sprite(0, 0, 0, 0, NULL, 0)); // dice
        h.add(label(0, 600, 60, 20));                          // 146: card count
        for (int k = 147; k <= 154; k++) h.add(panel(0, 0, 0, 0));
        fill(h, 159, NULL);                                    // 155-158: card pictures
        for (int k = 159; k <= 162; k++) h.add(label(0, 0, 40, 20));
        fill(h, 165, NULL);
        h.add(label(0, 0, W, 20));                             // 165
        V message = fontLine(0, 0, W, 20);
        h.add(message);                                        // 166: message (hung in 7)
        h.add(fontLine(0, 20, W, 20));                        // 167
        h.add(panel(0, 0, 0, 0));                              // 168, 169: arrows
        h.add(panel(0, 0, 0, 0));
        h.add(label(0, 0, 0, 0));                              // 170
        h.add(fontLine(0, 0, 0, 0));                          // 171
        h.add(label(0, 0, 0, 0));                              // 172, 173
        h.add(label(0, 0, 0, 0));
        for (int k = 174; k <= 176; k++) h.add(fontLine(0, 0, 0, 0));
        fill(h, 182, NULL);
        h.add(panel(0, 0, 0, 0));                              // 182
        h.add(NULL);                                           // 183
        h.add(textViewA);                                      // 184, 185: text views
        h.add(textViewB);
        for (int k = 186; k <= 194; k++) h.add(label(0, 0, 40, 20));
        h.add(fontLine(0, 40, W, 20));                        // 195: status line
        h.add(label(0, 60, W, 20));                            // 196
        for (int k = 197; k <= 200; k++) h.add(panel(0, 0, 0, 0));
        fill(h, 213, NULL);                                    // 201-212: player pictures
        h.add(panel(0, 0, 0, 0));                              // 213
        h.add(label(0, 0, 40, 20));                            // 214
        h.add(sprite(0, 0, 0, 0, NULL, 0));                    // 215, 216: markers
        h.add(sprite(0, 0, 0, 0, NULL, 0));
        h.add(panel(0, 0, 0, 0));                              // 217, 218
        h.add(panel(0, 0, 0, 0));
        h.add(panel(0, 0, 0, 0));                              // 219
        h.add(sprite(0, 0, 0, 0, NULL, 0));                    // 220: banner
        h.add(timeline());                                     // 221
        V area = sprite(0, 0, 0, 0, frames(6), 0);
        h.add(area);                                           // 222 (hung in 7)
        h.add(sprite(0, 0, 0, 0, NULL, 0));                    // 223: pointer
        h.add(panel(0, 0, 0, 0));                              // 224
        h.add(label(0, 0, 40, 20));                            // 225, 226
        h.add(label(0, 0, 40, 20));
        h.add(panel(0, 0, 0, 0));                              // 227
        h.add(NULL);                                           // 228
        for (int k = 229; k <= 231; k++) h.add(fontLine(0, 0, 0, 0));
        for (int k = 232; k <= 234; k++) h.add(label(0, 0, 40, 20));
        V unit = frames(1);
        h.add(unit);                                           // 235: the units' frames
        h.add(frames(1));                                      // 236
        V units = sprite(0, 0, 0, 0, unit, 0);
        h.add(units);                                          // 237: the units' parent (in 7)
        for (int k = 238; k <= 240; k++) h.add(sprite(0, 0, 0, 0, NULL, 0));
        h.add(panel(0, 0, 0, 0));                              // 241
        h.add(fontLine(0, 0, 0, 0));                          // 242
        h.add(label(0, 0, 40, 20));                            // 243
        h.add(picture(0, 0, 0, 0, blank));                     // 244, 245: recoloured
        h.add(picture(0, 0, 0, 0, blank));
        for (int k = 246; k <= 250; k++) h.add(sprite(0, 0, 0, 0, NULL, 9)); // dice shown
        fill(h, 257, NULL);                                    // 251-256: palettes
        h.add(blank);                                          // 257, 258
        h.add(blank);
        for (int k = 259; k <= 268; k++) h.add(panel(0, 0, 0, 0));
        fill(h, 274, NULL);                                    // 269-273
        h.add(panel(0, 0, 0, 0));                              // 274
        h.set(7, group(0, 0, W, H, message, area, units));

        // Graph 17, the game screen (kind 97): value 0 the container hung under the screen,
        // holding the board's layers (graph 22 values 0-2), the HUD (graph 21 value 7) and the
        // soft keys (values 1 and 2); 5, 6 and 13 hung in it too.
        List<Object> g = graphs[17];
        // The primary soft key (value 1) sends the confirm command 5 (ok, move, end); the code
        // sets the secondary's.
        V left = softKey(0, 600, W / 2, 40, 5), right = softKey(W / 2, 600, W / 2, 40);
        V v5 = panel(0, 0, 0, 0), v6 = group(0, 0, 0, 0), v13 = group(0, 0, 0, 0); // 6, 13 open to 320
        g.add(group(0, 0, W, H, (V) b.get(0), (V) b.get(1), (V) b.get(2), (V) h.get(7), left,
                right, v5, v6, v13));
        g.add(left);
        g.add(right);
        for (int k = 3; k <= 4; k++) g.add(panel(0, 0, 0, 0));
        g.add(v5);
        g.add(v6);
        for (int k = 7; k <= 12; k++) g.add(panel(0, 0, 0, 0));
        g.add(v13);
    }

    // ---- encoding ----

    static final class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final IdentityHashMap<V, Integer> table = new IdentityHashMap<V, Integer>();
        /** The values of the graph's scopes, which a reference counts before its own. */
        int base;
        /** The scopes' top-level values, in scope order: a reference can name any of them. */
        final List<Object> scoped = new ArrayList<Object>();

        void byte1(int x) { bytes.write(x); }

        void int4(int x) {
            byte1(x >>> 24); byte1(x >>> 16); byte1(x >>> 8); byte1(x);
        }

        /** ActionHandler.readVarShort: one byte for -64..63, else two. */
        void varshort(int v) {
            if (v >= -64 && v <= 63) {
                byte1((v << 1) & 0xff);
            } else {
                byte1(((v & 0x7f) << 1 | 1) & 0xff);
                byte1(((v >> 7) << 1) & 0xff);
            }
        }

        void value(Object o, boolean withTag) {
            if (o == NULL) {
                varshort(1);
                return;
            }
            V v = (V) o;
            int outer = scoped.indexOf(v);
            if (outer >= 0) {
                varshort(outer + 2);
                return;
            }
            Integer earlier = table.get(v);
            if (earlier != null) {
                varshort(earlier + 2 + base);
                return;
            }
            varshort(0);
            if (withTag) byte1(v.tag);
            table.put(v, table.size());
            for (Object f : v.fields) {
                if (f instanceof B) byte1(((B) f).x);
                else if (f instanceof S) varshort(((S) f).x);
                else if (f instanceof I) int4(((I) f).x);
                else if (f instanceof Fixed) value(((Fixed) f).v, false);
                else if (f instanceof byte[]) bytes.write((byte[]) f, 0, ((byte[]) f).length);
                else value(f, true);
            }
        }
    }

    /**
     * The graphs a graph is read under (ActionHandler.getSubstateList, for the graph's own
     * resource id; 30, 35 and 40 stand for the locale's 30+L, 35+L and 40+L, which all have the
     * same values): a reference counts their values first.
     */
    static int[] scopes(int graph) {
        switch (graph) {
            case 8: case 9: case 10: case 11: case 12: case 13: case 14: case 15: case 16:
            case 18: case 19: case 23:
                return new int[] { 24, 30, 35, 3 };
            case 17:
                return new int[] { 24, 30, 40, 21, 22 };
            case 21:
                return new int[] { 24, 30, 40 };
            case 22:
                return new int[] { 24, 30 };
            case 24:
                return new int[] { 28 };
            default:
                return new int[0];
        }
    }

    static byte[] graph(int k) {
        List<Object> values = graphs[k];
        Out body = new Out();
        for (int scope : scopes(k)) {
            body.base += graphs[scope].size();
            body.scoped.addAll(graphs[scope]);
        }
        for (Object v : values) body.value(v, true);
        Out g = new Out();
        g.byte1(0);
        g.int4(0);
        g.int4(values.size());
        g.int4(body.table.size());
        byte[] head = g.bytes.toByteArray();
        byte[] all = new byte[head.length + body.bytes.size()];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body.bytes.toByteArray(), 0, all, head.length, body.bytes.size());
        return all;
    }

    public static void main(String[] args) throws Exception {
        define();
        defineGame();
        byte[][] encoded = new byte[GRAPHS][];
        for (int k = 0; k < GRAPHS; k++) encoded[k] = graph(k);
        Out head = new Out();
        head.varshort(GRAPHS);
        int start = 8 + head.bytes.size() + 4 * GRAPHS;
        int length = start;
        for (byte[] e : encoded) length += e.length;
        Out out = new Out();
        out.int4(length);
        out.int4(length);
        out.varshort(GRAPHS);
        int offset = start;
        for (byte[] e : encoded) {
            out.int4(offset);
            offset += e.length;
        }
        for (byte[] e : encoded) out.bytes.write(e, 0, e.length);
        String path = args.length > 0 ? args[0] : "src/main/resources/gamelib.0";
        FileOutputStream file = new FileOutputStream(path);
        out.bytes.writeTo(file);
        file.close();
    }
}
