/*
 * Builds many kinds of Frame records, each an array of slots plus a few short fields, chosen by
 * constructor signature and by an integer code. Every constructor first calls
 * ActionHandler.allocateSlots with a short code and sizes. It then fills slots with arrays,
 * tokens, GameState objects or child frames, and sets numbered values through
 * BattleHelper.setField, BattleHelper.setLimit and ActionHandler.setShort. Several variants build
 * nested frames through other constructors here; for example, type 80 attaches a type 22 table
 * frame and type 100 attaches a version-86 frame. A few variants also touch shared state outside
 * the object: BattleHelper.rootFrame, the current state and the buffer frame.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * The layout is positional: which slot holds which object type depends on the constructor and code
 * that built it. Casts such as the Panel[] read in type 8 rely on that, so moving an object to
 * another slot in one branch means changing every reader too.
 */
public final class Frame {

    /**
     * Nothing in this class assigns slots itself, yet every constructor writes into it right after
     * allocateSlots, so that call must leave an array long enough for the indices used. In every
     * branch here, each written index is below allocateSlots' second argument; for example, type
     * 80 passes 39 and writes up to slots[38].
     */
    public Object[] slots;
    public byte kind;
    /**
     * Set directly only by type 64, to 0.
     */
    public short counter;
    /**
     * Set directly only by type 54 (1), type 60 (2) and type 39 (its table length, 1).
     */
    public short offset;
    /**
     * Set directly to 1 by type 8 and by the byte-buffer constructor, to 11 by type 60, and to 0
     * by types 22 and 89.
     */
    public short state;
    /**
     * Set to 255 by type 51 and, by copying limit, by type 25.
     */
    public short mask;
    /**
     * Set directly only by type 25, to 255.
     */
    public short limit;

    /**
     * Builds a named frame from fl. Any version other than 27 gives code 86: slot 3 is cleared, a
     * copy of fl goes into slot 2, and loadIntTable runs. Version 27 gives code 27 with a wrapped
     * name and an optional header read. Type 100 uses the code 86 path.
     */
    public Frame(Token fl, int version) {
        if (version != 27) {
            ActionHandler.allocateSlots((short) 86, 4, 0, -1, 1, 0, 0, -1, this);
            // Slot 3 is cleared before loadIntTable runs, so that call starts with slot 3 empty.
            slots[3] = null;
            Token prefix = new Token(fl, 0);
            slots[2] = prefix;
            ActionHandler.loadIntTable(this);
            return;
        }
        ActionHandler.allocateSlots((short) 27, 4, 0, -1, 5, 0, 0, -1, this);
        // Slot 1 gets a fresh 4-byte array, and slot 2 gets a fresh empty token that is filled in
        // place below.
        slots[1] = new byte[4];
        Token l = new Token(0);
        slots[2] = l;
        // target is the same object as slots[2], so assignToken writes into the stored token
        // instead of replacing it. The value built is fl joined with makeData(47), with
        // makeData(46) then put in front.
        Token target = (Token) slots[2];
        Token hT = BattleHelper.mergeTokens(fl, ActionHandler.makeData((byte) 47));
        BattleHelper.assignToken(BattleHelper.mergeTokens(ActionHandler.makeData((byte) 46), hT), target);
        // resetIndex runs after the name is set and before slot 3 is tested. This branch never
        // writes slot 3 itself, so the header block runs only if one of the calls above left a
        // non-null InputStream there.
        BattleHelper.resetIndex(0, this);
        if ((InputStream) slots[3] != null) {
            // Field 1 is set to 0x1000 (4096) and copied into field 4 before the two reads. Both
            // fields are overwritten once the two sizes are known.
            BattleHelper.setField(1, 0x1000, this);
            BattleHelper.setField(4, BattleHelper.getField(1, this), this);
            // The two sizes are read in stream order; swapping these calls swaps which value is
            // treated as the first size.
            int i = ActionHandler.readInt(this);
            int sz2 = ActionHandler.readInt(this);
            // Field 2 grows by 8 only after both reads; 8 is the size of the two Java ints just
            // read.
            BattleHelper.setField(2, BattleHelper.getField(2, this) + 8, this);

            // take the second size when the first is missing or larger
            if (i == 0 || sz2 < i) {
                // Worked cases: i=0 and sz2=512 gives 512; i=1024 and sz2=512 gives 512; i=256 and
                // sz2=512 keeps 256. In effect the smaller size wins, except that a zero first
                // size always yields the second.
                i = sz2;
            }
            // Fields 4 and 3 both take the chosen size, while field 1 keeps the second size as
            // read. Field 1 can therefore exceed fields 3 and 4, for example 512 against 256.
            BattleHelper.setField(4, i, this);
            BattleHelper.setField(1, sz2, this);
            BattleHelper.setField(3, i, this);
            // skipBytes runs last, after all fields are set.
            ActionHandler.skipBytes(0, this);
        }
    }

    /**
     * Builds positioned or ranged frames. The opcode picks the code and the slot sizes. Opcode 83
     * passes x and y to setVector, the default and 65 pass them to initEntity, and every other
     * listed case passes them to setRange. Some opcodes share a code: 57 builds code 95 as 95
     * does, and 6 and 31 build code 73.
     */
    public Frame(int x, int y, int opcode) {
        switch (opcode) {
            // Any opcode not listed, including negative ones, lands here and gets code 44 with 8
            // slots.
            default:
                ActionHandler.allocateSlots((short) 44, 8, 0, -1, 4, 0, 0, -1, this);
                ActionHandler.initEntity(x, y, this);
                return;

            case 83: 
                ActionHandler.allocateSlots((short) 83, 1, 0, -1, 0, -1, 0, -1, this);
                ActionHandler.setVector(x, y, this);
                return;

            case 65: 
                ActionHandler.allocateSlots((short) 65, 11, 0, -1, 4, 0, 0, -1, this);
                ActionHandler.initEntity(x, y, this);
                // Opcode 65 is the only initEntity variant that adds a value. Field 3 is set to 4
                // after initEntity, so initEntity cannot overwrite it.
                BattleHelper.setField(3, 4, this);
                return;

            case 101: 
                ActionHandler.allocateSlots((short) 101, 10, 0, -1, 5, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            case 85: 
                ActionHandler.allocateSlots((short) 85, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            case 29: 
                // Among the setRange cases, only 29 allocates 11 slots, and it clears the extra
                // slot, slots[10].
                ActionHandler.allocateSlots((short) 29, 11, 0, -1, 9, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                slots[10] = null;
                return;

            case 37: 
                ActionHandler.allocateSlots((short) 37, 10, 0, -1, 5, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            // Code 57 frames that carry pattern fields come from the eight-argument constructor;
            // here, opcode 57 yields code 95.
            case 95: 
            case 57: 
                ActionHandler.allocateSlots((short) 95, 10, 0, -1, 5, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;
            case 98: 
                ActionHandler.allocateSlots((short) 98, 9, 0, -1, 5, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            case 94: 
                ActionHandler.allocateSlots((short) 94, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            case 6: 
            case 31: 
            case 73: 
                ActionHandler.allocateSlots((short) 73, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            case 93: 
                ActionHandler.allocateSlots((short) 93, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            case 62: 
                ActionHandler.allocateSlots((short) 62, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            case 43: 
                ActionHandler.allocateSlots((short) 43, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            case 87: 
                ActionHandler.allocateSlots((short) 87, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;

            case 7: 
                ActionHandler.allocateSlots((short) 7, 10, 0, -1, 8, 0, 0, -1, this);
                ActionHandler.setRange(x, y, this);
                return;
        }
    }

    /**
     * Keyed frame with code 32. setupToken receives key, fType, node and a true flag, and does all
     * slot setup after allocation.
     */
    public Frame(Token key, byte fType, int node) {
        ActionHandler.allocateSlots((short) 32, 4, 0, -1, 4, 0, 0, -1, this);
        ActionHandler.setupToken(key, fType, node, true, this);
    }

    /**
     * Holds two token copies with code 53: fl goes into slot 2 and fl2 into slot 1, each copied
     * through new Token(..., 0).
     */
    public Frame(Token fl, Token fl2, int extraHint) {
        ActionHandler.allocateSlots((short) 53, 3, 0, -1, 1, 0, 0, -1, this);
        Token l = new Token(fl, 0);
        slots[2] = l;
        Token hT = new Token(fl2, 0);
        slots[1] = hT;
    }

    /**
     * Opcode 11 gives code 11 and every other value gives code 84. Both paths then call initEntity
     * with x and y, and afterwards store sz in field 4 and 1 in field 3.
     */
    public Frame(int x, int y, int sz, int opcode) {
        if (opcode != 11) {
            ActionHandler.allocateSlots((short) 84, 8, 0, -1, 6, 0, 0, -1, this);
            ActionHandler.initEntity(x, y, this);
            BattleHelper.setField(4, sz, this);
            BattleHelper.setField(3, 1, this);
            return;
        }
        ActionHandler.allocateSlots((short) 11, 8, 0, -1, 6, 0, 0, -1, this);
        ActionHandler.initEntity(x, y, this);
        BattleHelper.setField(4, sz, this);
        BattleHelper.setField(3, 1, this);
    }

    /**
     * Five-token frame with code 107. The copies land out of argument order: slot 0 from fl4, slot
     * 1 from fl1, slot 2 from fl5 and slot 3 from fl2.
     */
    public Frame(Token fl1, Token fl2, Token fl3, Token fl4, Token fl5, Drawable canvas) {
        ActionHandler.allocateSlots((short) 107, 4, 0, -1, 0, -1, 0, -1, this);
        Token l = new Token(fl1, 0);
        slots[1] = l;
        l = new Token(fl2, 0);
        slots[3] = l;
        Token hT = new Token(fl5, 0);
        slots[2] = hT;
        l = new Token(fl4, 0);
        slots[0] = l;
        new Token(fl3, 0);
    }

    /**
     * Builds a frame by type code. Cases either return or break; nothing follows the switch, so
     * both end construction the same way. Most types keep their own number as the code, but
     * unlisted types become 106, and 16, 27 and 32 all become 16.
     */
    public Frame(int type) {
        switch (type) {
            default:
                ActionHandler.allocateSlots((short) 106, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 45: 
                ActionHandler.allocateSlots((short) 45, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 0: 
                // Types 104, 75, 61, 68 and 23 repeat this shape: two slots, slot 1 cleared, and
                // field 1 set to 15.
                ActionHandler.allocateSlots((short) 0, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                BattleHelper.setField(1, 15, this);
                return;

            case 2: 
                ActionHandler.allocateSlots((short) 2, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 5: 
                // Slots 9 and 10 hold six-state arrays, slot 11 a twelve-state array, slot 2 six
                // frames, slot 14 forty-two frames and slot 15 six ints. Every setShort index in
                // this class stays below allocateSlots' third argument: here the limit is 24 and
                // the highest index used is 20; for type 80 the limit is 9 and the highest is 8.
                ActionHandler.allocateSlots((short) 5, 16, 24, 0, 14, 1, 0, -1, this);
                slots[10] = new GameState[6];
                slots[11] = new GameState[12];
                slots[2] = new Frame[6];
                slots[14] = new Frame[42];
                slots[9] = new GameState[6];
                slots[15] = new int[6];
                ActionHandler.setShort(18, (short) -1, this);
                ActionHandler.setShort(19, (short) -1, this);
                ActionHandler.setShort(20, (short) -1, this);
                ActionHandler.setShort(16, (short) -1, this);
                ActionHandler.setShort(12, (short) -1, this);
                ActionHandler.setShort(13, (short) -1, this);
                ActionHandler.setShort(14, (short) -1, this);
                ActionHandler.setShort(10, (short) -1, this);
                // In every branch, setField and setLimit indices stay below allocateSlots' fifth
                // argument, which is 14 here.
                BattleHelper.setLimit(2, 1, this);
                return;

            case 50: 
                ActionHandler.allocateSlots((short) 50, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 58: 
                ActionHandler.allocateSlots((short) 58, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 88: 
                ActionHandler.allocateSlots((short) 88, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 54: 
                ActionHandler.allocateSlots((short) 54, 1, 0, -1, 2, 0, 0, -1, this);
                offset = 1;
                return;

            case 76: 
                ActionHandler.allocateSlots((short) 76, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 69: 
                ActionHandler.allocateSlots((short) 69, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 34: 
                ActionHandler.allocateSlots((short) 34, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 104: 
                ActionHandler.allocateSlots((short) 104, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                BattleHelper.setField(1, 15, this);
                return;

            case 75: 
                ActionHandler.allocateSlots((short) 75, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                BattleHelper.setField(1, 15, this);
                return;

            case 61: 
                ActionHandler.allocateSlots((short) 61, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                BattleHelper.setField(1, 15, this);
                return;

            case 68: 
                ActionHandler.allocateSlots((short) 68, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                BattleHelper.setField(1, 15, this);
                return;

            case 96: 
                ActionHandler.allocateSlots((short) 96, 3, 0, -1, 5, 0, 0, -1, this);
                // Slot 2 is cleared and later replaced by a 13-int array, the same 13 that is
                // given to the GameState.
                slots[2] = null;
                BattleHelper.setField(0, 0, this);
                GameState gs = new GameState(13);
                // The new state's hand points back to this frame, so frame and state reference
                // each other. Types 59 and 15 set the same back-link.
                slots[1] = gs;
                ((GameState) slots[1]).hand = this;
                slots[2] = new int[13];
                return;

            case 18: 
                ActionHandler.allocateSlots((short) 18, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 19: 
                ActionHandler.allocateSlots((short) 19, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 3: 
                ActionHandler.allocateSlots((short) 3, 2, 0, -1, 2, 0, 0, -1, this);
                // Type 3 starts field 0 at 30, and type 4 starts it at 2.
                BattleHelper.setField(0, 30, this);
                return;

            case 4: 
                ActionHandler.allocateSlots((short) 4, 1, 0, -1, 1, 0, 0, -1, this);
                BattleHelper.setField(0, 2, this);
                return;

            case 26: 
                ActionHandler.allocateSlots((short) 26, 3, 0, -1, 0, -1, 0, -1, this);
                slots[2] = null;
                slots[0] = null;
                return;

            case 80: 
                // Largest layout: 39 slots holding six-entry arrays, forty-two-entry arrays and
                // two-flag pairs. The steps run in this order: allocate the arrays, set limits and
                // shorts, seed the index arrays in the loop, call resetDefaults, and only then
                // attach a type 22 table frame to slot 11.
                ActionHandler.allocateSlots((short) 80, 39, 9, 0, 26, 1, 0, -1, this);

                slots[20] = new Frame[6];
                slots[28] = new int[6];
                slots[31] = new int[42];
                slots[33] = new int[42];
                slots[32] = new int[42];
                slots[30] = new int[6];
                slots[23] = new int[6];
                slots[24] = new int[6];
                slots[21] = new int[3];
                slots[25] = new int[2];
                slots[4] = new boolean[6];
                slots[8] = new boolean[2];
                slots[10] = new byte[2];
                slots[3] = new boolean[2];
                slots[2] = new boolean[2];
                slots[7] = new boolean[2];
                slots[5] = new boolean[2];
                slots[6] = new boolean[2];
                slots[37] = new short[44];
                // Slot 36 is six rows of nine ints, and slot 37 holds 44 shorts.
                slots[36] = new int[6][9];
                slots[22] = new int[6];
                slots[9] = new boolean[6];

                slots[26] = new int[6];
                slots[27] = new int[6];
                slots[34] = new int[6];
                slots[35] = new int[6];
                slots[29] = new int[6];
                // Limit 10 starts at 100 and limit 1 at 25, and the other limits at -1. Shorts 4,
                // 5, 6 and 8 start at 0, short 7 at 4 and short 3 at -1.
                BattleHelper.setLimit(10, 100, this);

                ActionHandler.setShort(5, (short) 0, this);
                ActionHandler.setShort(4, (short) 0, this);
                ActionHandler.setShort(6, (short) 0, this);
                ActionHandler.setShort(7, (short) 4, this);
                BattleHelper.setLimit(2, -1, this);
                BattleHelper.setLimit(8, -1, this);
                BattleHelper.setLimit(22, -1, this);
                BattleHelper.setLimit(6, -1, this);
                ActionHandler.setShort(8, (short) 0, this);
                BattleHelper.setLimit(21, -1, this);
                BattleHelper.setLimit(3, -1, this);
                BattleHelper.setLimit(1, 25, this);
                BattleHelper.setLimit(14, -1, this);
                BattleHelper.setLimit(11, -1, this);
                ActionHandler.setShort(3, (short) -1, this);
                slots[38] = new short[2];
                // Seeds all six entries: slot 26 holds its own index, and slot 27 holds the index
                // minus one, so entry 0 is -1 and entry 5 is 4. Slots 34 and 35 get zero, slot 29
                // gets -1, and slot 20's frame entries are set to null.
                for (int i = 0; i < 6; i++) {
                    ((Frame[]) slots[20])[i] = null;
                    ((int[]) slots[26])[i] = i;
                    ((int[]) slots[27])[i] = i - 1;
                    ((int[]) slots[34])[i] = 0;
                    ((int[]) slots[35])[i] = 0;
                    ((int[]) slots[29])[i] = -1;
                }
                // resetDefaults runs before slot 11 receives its child, so nothing it does can
                // rely on the type 22 tables.
                ActionHandler.resetDefaults(this);
                // The child runs the full table setup of type 22.
                Frame tables = new Frame(22);
                slots[11] = tables;
                return;

            case 25: 
                ActionHandler.allocateSlots((short) 25, 2, 0, -1, 0, -1, 0, -1, this);
                slots[1] = null;
                // limit is set to 255 before mask copies it, so both end at 255. Reversing the two
                // lines would copy whatever value limit held before.
                limit = 255;
                // The child is type 42: a four-frame array with a parallel four-int array.
                Frame entries42 = new Frame(42);
                slots[0] = entries42;
                mask = limit;
                // Registers this frame in slot 7 of the shared root frame, replacing whatever was
                // there. Building another type 25 frame repoints that slot to the newer one.
                BattleHelper.rootFrame.slots[7] = this;
                // Exactly one Panel is stored, as a Panel[] in slot 1; type 8 reads element 0 of
                // such an array from the current state.
                Panel[] panels = new Panel[1];
                for (int i = 0; i < 1; i++) {
                    panels[i] = new Panel(0);
                }
                slots[1] = panels;
                return;

            case 100: 
                ActionHandler.allocateSlots((short) 100, 3, 0, -1, 0, -1, 0, -1, this);
                slots[1] = null;
                slots[2] = null;
                Token libEmpty = new Token(0);
                // Slot 0 gets a version-86 frame named from "gamelib", since any version but 27
                // takes that branch. Slots 1 and 2 are cleared first, then receive parallel
                // 30-entry arrays of frames and ints.
                Frame l1 = new Frame(BattleHelper.mergeTokens(BattleHelper.tokenOf("gamelib"), libEmpty), 86);
                slots[0] = l1;
                slots[1] = new Frame[30];
                slots[2] = new int[30];
                return;

            case 8: 
                {
                    ActionHandler.allocateSlots((short) 8, 2, 0, -1, 0, -1, 0, -1, this);
                    // Type 8 puts a type 1 child, code 1 with three slots, into slot 1.
                    Frame child = new Frame(1);
                    slots[1] = child;
                    // Reads the current state's slot 1 as a Panel[] and takes element 0. If that
                    // slot holds another type, is null or is empty, construction fails with a
                    // ClassCastException, NullPointerException or ArrayIndexOutOfBoundsException.
                    Panel panel = ((Panel[]) BattleHelper.getCurrentState().slots[1])[0];
                    slots[0] = panel;
                    state = 1;
                    Frame buffer = ActionHandler.getBuffer();
                    // The buffer frame's state ends at 1 either way; the test only skips a write
                    // when it is already 1.
                    if (buffer.state != 1) {
                        buffer.state = 1;
                    }
                    return;
                }

            case 105: 
                ActionHandler.allocateSlots((short) 105, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 9: 
                ActionHandler.allocateSlots((short) 9, 0, 0, -1, 0, -1, 0, -1, this);
                return;

            case 42: 
                ActionHandler.allocateSlots((short) 42, 3, 0, -1, 1, 0, 0, -1, this);
                // Slots 1 and 2 are parallel four-entry arrays of frames and ints.
                slots[1] = new Frame[4];
                slots[2] = new int[4];
                return;

            case 59: 
                ActionHandler.allocateSlots((short) 59, 4, 0, -1, 3, 0, 0, -1, this);
                // Slot 3 becomes one row of 128 ints, slot 2 holds 1 through 6 in order, and field
                // 1 starts at -1.
                slots[3] = (int[][]) null;
                slots[2] = null;
                BattleHelper.setField(1, -1, this);
                slots[3] = new int[1][128];
                slots[2] = new int[6];
                ((int[]) slots[2])[0] = 1;
                ((int[]) slots[2])[1] = 2;
                ((int[]) slots[2])[2] = 3;
                ((int[]) slots[2])[3] = 4;
                ((int[]) slots[2])[4] = 5;
                ((int[]) slots[2])[5] = 6;
                gs = new GameState(13);
                slots[1] = gs;
                ((GameState) slots[1]).hand = this;
                return;

            case 15: 
                ActionHandler.allocateSlots((short) 15, 7, 0, -1, 0, -1, 0, -1, this);
                // Three states are built: slot 4 a 13-state with the back-link, slot 6 an 18-state
                // and slot 5 a 5-state. Slots 6 and 5 are each added to the root state's anchor
                // group and then linked to the single new state from createState.
                gs = new GameState(13);
                slots[4] = gs;
                ((GameState) slots[4]).hand = this;
                GameState gameState = BattleHelper.createState();
                short[] anchorPt = BattleHelper.rootState.anchor;
                gs = new GameState(18);
                slots[6] = gs;
                BattleHelper.addToGroup(anchorPt, (GameState) slots[6]);
                BattleHelper.linkGroup(gameState, (GameState) slots[6]);
                gs = new GameState(5);
                slots[5] = gs;
                GameState dstPickup = (GameState) slots[5];
                // Point (0,0,0) is copied into the slot 5 state through copyPointIfChanged.
                // bringToFront runs last, after that state has been added to the group and linked.
                ActionHandler.copyPointIfChanged(ActionHandler.makeShortTriple(0, 0, 0), dstPickup);
                BattleHelper.addToGroup(anchorPt, (GameState) slots[5]);
                BattleHelper.linkGroup(gameState, (GameState) slots[5]);
                ActionHandler.bringToFront((GameState) slots[5]);
                break;

            case 21: 
                ActionHandler.allocateSlots((short) 21, 19, 0, -1, 0, -1, 0, -1, this);
                break;

            case 10: 
                ActionHandler.allocateSlots((short) 10, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 40: 
                ActionHandler.allocateSlots((short) 40, 2, 0, -1, 0, -1, 0, -1, this);
                break;

            case 46: 
                ActionHandler.allocateSlots((short) 46, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 52: 
                ActionHandler.allocateSlots((short) 52, 11, 0, -1, 1, 0, 0, -1, this);
                // Per java.util.Vector, an initial capacity of 0 with increment 32 means the
                // storage grows by 32 elements each time it fills.
                Vector<Object> entries = new Vector<>(0, 32);
                slots[9] = entries;
                break;

            case 55: 
                ActionHandler.allocateSlots((short) 55, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 92: 
                ActionHandler.allocateSlots((short) 92, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 102: 
                ActionHandler.allocateSlots((short) 102, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 99: 
                ActionHandler.allocateSlots((short) 99, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 103: 
                ActionHandler.allocateSlots((short) 103, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 1: 
                ActionHandler.allocateSlots((short) 1, 3, 0, -1, 0, -1, 0, -1, this);
                break;

            case 16: 
            case 27: 
            case 32: 
                ActionHandler.allocateSlots((short) 16, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 97: 
                ActionHandler.allocateSlots((short) 97, 1, 0, -1, 0, -1, 0, -1, this);
                break;

            case 33: 
                ActionHandler.allocateSlots((short) 33, 0, 0, -1, 0, -1, 0, -1, this);

                // Places a separate fresh state from createState in each of five cells: (20,5),
                // (26,5), (22,6), (23,6) and (27,6).
                BattleHelper.setCell(20, 5, BattleHelper.createState());
                BattleHelper.setCell(26, 5, BattleHelper.createState());

                BattleHelper.setCell(22, 6, BattleHelper.createState());
                BattleHelper.setCell(23, 6, BattleHelper.createState());
                BattleHelper.setCell(27, 6, BattleHelper.createState());
                break;

            case 17: 
                ActionHandler.allocateSlots((short) 17, 3, 0, -1, 0, -1, 0, -1, this);
                // Slot 1 gets a new empty String and slot 0 is cleared.
                String s = new String();
                slots[1] = s;
                slots[0] = null;
                break;

            case 70: 
                ActionHandler.allocateSlots((short) 70, 2, 0, -1, 0, -1, 0, -1, this);
                break;

            case 71: 
                ActionHandler.allocateSlots((short) 71, 1, 0, -1, 0, -1, 0, -1, this);
                break;

            case 72: 
                ActionHandler.allocateSlots((short) 72, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 74: 
                ActionHandler.allocateSlots((short) 74, 1, 0, -1, 1, 0, 0, -1, this);
                BattleHelper.setField(0, 0, this);
                break;

            case 77: 
                ActionHandler.allocateSlots((short) 77, 3, 0, -1, 1, 0, 0, -1, this);
                break;

            case 79: 
                ActionHandler.allocateSlots((short) 79, 2, 0, -1, 0, -1, 0, -1, this);
                break;

            case 20: 
                ActionHandler.allocateSlots((short) 20, 0, 0, -1, 0, -1, 0, -1, this);
                break;

            case 90: 
                ActionHandler.allocateSlots((short) 90, 8, 0, -1, 2, 0, 0, -1, this);
                slots[7] = new int[6];
                BattleHelper.setField(1, -1, this);
                // All six entries of slot 7 become -1, matching field 1, which is also -1.
                for (int i = 0; i < 6; i++) {
                    ((int[]) slots[7])[i] = -1;
                }
                break;

            case 28: 
                ActionHandler.allocateSlots((short) 28, 2, 0, -1, 0, -1, 0, -1, this);
                Token emptyName = new Token(0);
                // Both pools are built by the private constructor with code 47. Their keys differ
                // only in the leading token, 1 or 2, followed by the same hT1. Each pool gets its
                // own array from createPool(this) and the value 3 in field 0.
                Token hT1 = new Token(BattleHelper.mergeTokens(BattleHelper.tokenOf("a"), emptyName), 0);
                Frame firstPool = new Frame(BattleHelper.mergeTokens(new Token(1, 0), hT1), ActionHandler.createPool(this), 3, 47);
                slots[0] = firstPool;
                Frame secondPool = new Frame(BattleHelper.mergeTokens(new Token(2, 0), hT1), ActionHandler.createPool(this), 3, 47);
                slots[1] = secondPool;
                break;

            case 22: 
                // Fixed lookup tables: six 42-int arrays, a 42 by 10 boolean grid in slot 1, and
                // smaller int arrays. Literal sequences are then copied row by row into slots 12,
                // 13, 14 and 15.
                ActionHandler.allocateSlots((short) 22, 16, 0, -1, 5, 0, 0, -1, this);
                slots[4] = new int[42];
                slots[13] = new int[2][3];
                slots[14] = new int[2][3];
                slots[8] = new int[42];
                slots[11] = new int[6];
                slots[3] = new int[5];
                slots[15] = new int[5][5][3];
                slots[10] = new int[6];
                slots[12] = new int[12][5];
                slots[9] = new int[42];
                slots[1] = new boolean[42][10];
                slots[7] = new int[42];
                slots[5] = new int[42];
                slots[6] = new int[42];
                state = 0;
                int iValue = 0;
                // sValue receives 60 values, exactly 12 rows of 5, through iValue. jValue then
                // reads from 0, so filling and copying use separate counters. Row i receives
                // sValue[5i] through sValue[5i+4]: row 0 is 100, 45, 8, 9, 5, and row 11 is 90,
                // 11, 61, 19, 13.
                int[] sValue = new int[60];
                sValue[iValue++] = 100;
                sValue[iValue++] = 45;
                sValue[iValue++] = 8;
                sValue[iValue++] = 9;
                sValue[iValue++] = 5;
                sValue[iValue++] = 71;
                sValue[iValue++] = 3;
                sValue[iValue++] = 3;
                sValue[iValue++] = 33;
                sValue[iValue++] = 77;
                sValue[iValue++] = 67;
                sValue[iValue++] = 85;
                sValue[iValue++] = 49;
                sValue[iValue++] = 86;
                sValue[iValue++] = 49;
                sValue[iValue++] = 68;
                sValue[iValue++] = 46;
                sValue[iValue++] = 63;
                sValue[iValue++] = 63;
                sValue[iValue++] = 76;
                sValue[iValue++] = 100;
                sValue[iValue++] = 27;
                sValue[iValue++] = 5;
                sValue[iValue++] = 77;
                sValue[iValue++] = 6;
                sValue[iValue++] = 7;
                sValue[iValue++] = 39;
                sValue[iValue++] = 77;
                sValue[iValue++] = 38;
                sValue[iValue++] = 100;
                sValue[iValue++] = 18;
                sValue[iValue++] = 83;
                sValue[iValue++] = 60;
                sValue[iValue++] = 36;
                sValue[iValue++] = 82;
                sValue[iValue++] = 17;
                sValue[iValue++] = 86;
                sValue[iValue++] = 19;
                sValue[iValue++] = 100;
                sValue[iValue++] = 3;
                sValue[iValue++] = 31;
                sValue[iValue++] = 3;
                sValue[iValue++] = 29;
                sValue[iValue++] = 62;
                sValue[iValue++] = 62;
                sValue[iValue++] = 13;
                sValue[iValue++] = 13;
                sValue[iValue++] = 44;
                sValue[iValue++] = 44;
                sValue[iValue++] = 100;
                sValue[iValue++] = 2;
                sValue[iValue++] = 57;
                sValue[iValue++] = 2;
                sValue[iValue++] = 2;
                sValue[iValue++] = 2;
                sValue[iValue++] = 90;
                sValue[iValue++] = 11;
                // jValue is declared here but not used until the copy loop, so the three values
                // after it still go through iValue.
                int jValue = 0;
                sValue[iValue++] = 61;
                sValue[iValue++] = 19;
                sValue[iValue++] = 13;
                for (int i = 0; i < 12; i++) {
                    for (int jj = 0; jj < 5; jj++) {
                        ((int[][]) (slots[12]))[i][jj] = sValue[jValue++];
                    }
                }
                jValue = 0;
                // Twelve values serve two tables. jValue is reset before the first copy but not
                // between the copies, so slot 13 gets values 0 to 5, {41,57,65} and {25,22,37},
                // and slot 14 gets values 6 to 11, {58,42,34} and {74,44,29}.
                sValue = new int[2 * 3 * 2];
                sValue[jValue++] = 41;
                sValue[jValue++] = 57;
                sValue[jValue++] = 65;
                sValue[jValue++] = 25;
                sValue[jValue++] = 22;
                sValue[jValue++] = 37;
                sValue[jValue++] = 58;
                sValue[jValue++] = 42;
                sValue[jValue++] = 34;
                sValue[jValue++] = 74;
                sValue[jValue++] = 44;
                sValue[jValue++] = 29;
                jValue = 0;
                for (int i = 0; i < 2; i++) {
                    for (int jj = 0; jj < 3; jj++) {
                        ((int[][]) (slots[13]))[i][jj] = sValue[jValue++];
                    }
                }
                for (int i = 0; i < 2; i++) {
                    for (int jj = 0; jj < 3; jj++) {
                        ((int[][]) (slots[14]))[i][jj] = sValue[jValue++];
                    }
                }
                iValue = 0;
                // 75 values form 25 triples, and the third value of every triple is 0.
                sValue = new int[5 * 5 * 3];
                sValue[iValue++] = 2;
                sValue[iValue++] = 1;
                sValue[iValue++] = 0;
                sValue[iValue++] = 5;
                sValue[iValue++] = 6;
                sValue[iValue++] = 0;
                sValue[iValue++] = 10;
                sValue[iValue++] = 11;
                sValue[iValue++] = 0;
                sValue[iValue++] = 16;
                sValue[iValue++] = 0;
                sValue[iValue++] = 0;
                sValue[iValue++] = 18;
                sValue[iValue++] = 19;
                sValue[iValue++] = 0;
                sValue[iValue++] = 1;
                sValue[iValue++] = 3;
                sValue[iValue++] = 0;
                sValue[iValue++] = 6;
                sValue[iValue++] = 5;
                sValue[iValue++] = 0;
                sValue[iValue++] = 12;
                sValue[iValue++] = 13;
                sValue[iValue++] = 0;
                sValue[iValue++] = 16;
                sValue[iValue++] = 0;
                sValue[iValue++] = 0;
                sValue[iValue++] = 18;
                sValue[iValue++] = 19;
                sValue[iValue++] = 0;
                sValue[iValue++] = 3;
                sValue[iValue++] = 4;
                sValue[iValue++] = 0;
                sValue[iValue++] = 7;
                sValue[iValue++] = 9;
                sValue[iValue++] = 0;
                sValue[iValue++] = 11;
                sValue[iValue++] = 12;
                sValue[iValue++] = 0;
                sValue[iValue++] = 17;
                sValue[iValue++] = 0;
                sValue[iValue++] = 0;
                sValue[iValue++] = 19;
                sValue[iValue++] = 20;
                sValue[iValue++] = 0;
                sValue[iValue++] = 2;
                sValue[iValue++] = 4;
                sValue[iValue++] = 0;
                sValue[iValue++] = 5;
                sValue[iValue++] = 7;
                sValue[iValue++] = 0;
                sValue[iValue++] = 10;
                sValue[iValue++] = 12;
                sValue[iValue++] = 0;
                sValue[iValue++] = 17;
                sValue[iValue++] = 0;
                sValue[iValue++] = 0;
                sValue[iValue++] = 19;
                sValue[iValue++] = 20;
                sValue[iValue++] = 0;
                sValue[iValue++] = 4;
                sValue[iValue++] = 1;
                sValue[iValue++] = 0;
                sValue[iValue++] = 7;
                sValue[iValue++] = 8;
                sValue[iValue++] = 0;
                sValue[iValue++] = 15;
                sValue[iValue++] = 14;
                sValue[iValue++] = 0;
                sValue[iValue++] = 16;
                sValue[iValue++] = 17;
                sValue[iValue++] = 0;
                sValue[iValue++] = 19;
                sValue[iValue++] = 20;
                sValue[iValue++] = 0;
                iValue = 0;
                // Entry [i][jj][k] takes sValue[15i + 3jj + k]: for example, [0][0] is {2,1,0},
                // [0][1] is {5,6,0} and [4][4] is {19,20,0}.
                for (int i = 0; i < 5; i++) {
                    for (int jj = 0; jj < 5; jj++) {
                        for (int k = 0; k < 3; k++) {
                            ((int[][][]) (slots[15]))[i][jj][k] = sValue[iValue++];
                        }
                    }
                }
                break;

            case 48: 
                ActionHandler.allocateSlots((short) 48, 1, 0, -1, 1, 0, 0, -1, this);
                BattleHelper.setField(0, 0, this);
                break;

            case 49: 
                ActionHandler.allocateSlots((short) 49, 0, 0, -1, 0, -1, 0, -1, this);

                break;

            case 51: 
                ActionHandler.allocateSlots((short) 51, 2, 0, -1, 0, -1, 0, -1, this);
                mask = 255;
                break;

            case 23: 
                ActionHandler.allocateSlots((short) 23, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                BattleHelper.setField(1, 15, this);
                break;

            case 60: 
                ActionHandler.allocateSlots((short) 60, 1, 0, -1, 0, -1, 0, -1, this);
                slots[0] = null;
                state = 11;
                offset = 2;
                // Slot 0 gets an element-by-element copy of 9, 11, 12 and 14, so the local buffer
                // is not the stored array. state is set to 11 and offset to 2.
                short[] buffer = new short[4];
                buffer[0] = 9;
                buffer[1] = 11;
                buffer[2] = 12;
                buffer[3] = 14;
                slots[0] = new short[4];
                for (int i = 0; i < 4; i++) {
                    ((short[]) (slots[0]))[i] = buffer[i];
                }
                break;

            case 64: 
                // Builds a 100-row and a 4-row short table through createShortTable, int arrays of
                // 4 and 100, and 100 state entries. Limits are set as 10 to 7000, 11 to 6000, 12
                // to 20000 and 17 to 5000, and counter starts at 0.
                ActionHandler.allocateSlots((short) 64, 10, 2, 0, 19, 1, 0, -1, this);
                short[][] pointTable = ActionHandler.createShortTable(100);
                slots[9] = pointTable;
                short[][] cornerTable = ActionHandler.createShortTable(4);
                slots[8] = cornerTable;
                slots[5] = new int[4];
                slots[7] = new int[100];
                slots[6] = new int[100];
                slots[4] = new GameState[100];
                BattleHelper.setLimit(11, 6000, this);
                BattleHelper.setLimit(17, 5000, this);
                BattleHelper.setLimit(10, 7000, this);
                BattleHelper.setLimit(12, 20000, this);
                counter = 0;
                break;

            case 6: 
            case 7: 
            case 11: 
            case 13: 
            case 29: 
            case 31: 
            case 37: 
            case 43: 
            case 44: 
            case 57: 
            case 62: 
            case 65: 
            case 73: 
            case 84: 
            case 85: 
            case 87: 
            case 93: 
            case 94: 
            case 95: 
            case 98: 
            case 101: 
                // Every type listed from 6 to 101 gets code 13 with no setup beyond allocateSlots.
                // Many of these numbers are opcodes that the positional constructors handle, but
                // passing them here runs neither setRange nor initEntity.
                ActionHandler.allocateSlots((short) 13, 0, 0, -1, 0, -1, 0, -1, this);

                break;

            case 30: 
                ActionHandler.allocateSlots((short) 30, 4, 0, -1, 3, 0, 0, -1, this);
                // Slot 3 gets twelve ints and field 0 starts at -1.
                slots[3] = new int[12];
                BattleHelper.setField(0, -1, this);
                break;

            case 36: 
                ActionHandler.allocateSlots((short) 36, 5, 0, -1, 6, 0, 0, -1, this);
                slots[2] = null;
                slots[3] = null;
                BattleHelper.setField(4, 0, this);
                // Slots 2 and 3 are cleared, field 4 is set to 0, and slot 1 gets a fresh empty
                // token.
                Token hT = new Token(0);
                slots[1] = hT;
                break;

            case 81: 
                ActionHandler.allocateSlots((short) 81, 4, 0, -1, 0, -1, 0, -1, this);

                // Tokens built from four literal strings land in slots 1, 3, 2 and 0, in that
                // order.
                Token hc1 = new Token(BattleHelper.tokenOf("static"), 0);
                slots[1] = hc1;
                hc1 = new Token(BattleHelper.tokenOf("wap"), 0);
                slots[3] = hc1;
                hc1 = new Token(BattleHelper.tokenOf("wapstatic"), 0);
                slots[2] = hc1;
                new Token(BattleHelper.tokenOf(""), 0);
                hc1 = new Token(BattleHelper.tokenOf("NULL"), 0);
                slots[0] = hc1;
                break;

            case 83: 
                ActionHandler.allocateSlots((short) 83, 1, 0, -1, 0, -1, 0, -1, this);
                // Calls setVector with the fixed values 0 and 32; type 39 uses this variant for
                // its child in slot 1.
                ActionHandler.setVector(0, 32, this);
                break;

            case 39: 
                ActionHandler.allocateSlots((short) 39, 3, 0, -1, 0, -1, 0, -1, this);
                // len sizes both the state array and the short table and is stored in offset, so
                // all three agree. Changing len keeps them in step.
                int len = 1;
                slots[0] = new GameState[len];
                short[][] stPairs = ActionHandler.createShortTable(len);
                slots[2] = stPairs;
                offset = (short) len;
                Frame vectorFrame = new Frame(83);
                slots[1] = vectorFrame;
                for (int i = 0; i < len; i++) {
                    ((GameState[]) slots[0])[i] = null;
                }
                break;

            case 82: 
                ActionHandler.allocateSlots((short) 82, 1, 0, -1, 1, 0, 0, -1, this);
                break;

            case 89: 
                ActionHandler.allocateSlots((short) 89, 6, 0, -1, 6, 0, 0, -1, this);
                state = 0;
                break;
        }
    }

    /**
     * Byte-buffer frame with code 41: field 0 holds length and slot 1 a fresh byte array of
     * exactly length bytes. A length of 0 gives an empty array. A negative length makes new byte[]
     * throw NegativeArraySizeException after field 0 was already written.
     */
    public Frame(int length, int tag) {
        ActionHandler.allocateSlots((short) 41, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        BattleHelper.setField(0, length, this);
        state = 1;
        slots[1] = new byte[length];
    }

    /**
     * Code 57 frame: setRange(origin, maxRow) runs first, then six fields are set. pattern goes to
     * field 10, maxCol to 7, direction to 8, endRow to 5, maxEndRow to 9 and maxEndCol to 6.
     * endRow, the seventh argument, lands in field 5, while maxEndRow, the sixth, lands in field
     * 9.
     */
    public Frame(int origin, int maxRow, int pattern, int maxCol,
            int direction, int maxEndRow, int endRow, int maxEndCol) {
        ActionHandler.allocateSlots((short) 57, 10, 0, -1, 11, 0, 0, -1, this);
        ActionHandler.setRange(origin, maxRow, this);
        BattleHelper.setField(10, pattern, this);
        BattleHelper.setField(7, maxCol, this);
        BattleHelper.setField(8, direction, this);
        BattleHelper.setField(5, endRow, this);
        BattleHelper.setField(9, maxEndRow, this);
        BattleHelper.setField(6, maxEndCol, this);
    }

    /**
     * Used by type 28. Creates a code 47 frame: key is copied into slot 2 and fType is stored in
     * field 0. wordInfos is stored by reference in slot 1, so changes made through the caller's
     * array show in the frame.
     */
    private Frame(Token key, Frame wordInfos[], int fType, int node) {
        ActionHandler.allocateSlots((short) 47, 3, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        Token hT = new Token(key, 0);
        slots[2] = hT;
        BattleHelper.setField(0, fType, this);
        slots[1] = wordInfos;
    }

    /**
     * Opcode 31 gives code 31 and anything else gives code 6. Both paths use the same slot sizes
     * and pass all five values to setTimers unchanged.
     */
    public Frame(int ht, int width, int first, int second, int third, int opcode) {
        if (opcode != 31) {
            ActionHandler.allocateSlots((short) 6, 10, 0, -1, 11, 0, 0, -1, this);
            ActionHandler.setTimers(ht, width, first, second, third, this);
            return;
        }
        ActionHandler.allocateSlots((short) 31, 10, 0, -1, 11, 0, 0, -1, this);
        ActionHandler.setTimers(ht, width, first, second, third, this);
    }
}
