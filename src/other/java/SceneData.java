/*
 * Builds records whose layout is picked by a numeric type code: every constructor first calls
 * ActorLifecycle.allocArrays with a type code and sizes, and only then writes into slots, the
 * scalar fields or the indexed counters. Most constructors switch on one selector argument, and
 * several selectors share one layout; for example, 15 and 65 both become type 65. Nested records
 * are made by calling other constructors of this class, so building one code can build others, as
 * type 42 builds a type 92 table record. A few codes reach outside the record: type 52 registers
 * itself in BattleAnimator.sharedScene, type 74 resets the active scene, and the Grid/int
 * constructor with kind 30 opens and reads a resource stream.
 */
import java.io.InputStream;
import java.util.Vector;

public final class SceneData {
    public short pos;
    /**
     * Holds values of mixed types by index, and each type code uses the indices in its own way. A
     * reader must cast an entry to the type the matching constructor stored; type 92, for example,
     * keeps an int[12][5] at index 12 and an int[5][5][3] at index 15.
     */
    public Object[] slots;
    public byte flags;
    public short mask;
    /**
     * Starts at 255 for type 52, 1 for type 59 and 2 for type 97 in the shown constructors.
     */
    public short status;
    /**
     * Starts at 0 for types 21 and 92, 1 for types 22 and 3, and 7 for type 97.
     */
    public short phase;
    /**
     * Type 52 copies status into this field, so it starts at 255 there.
     */
    public short level;

    /**
     * The selector n3 chooses the layout, and n and n2 are passed on unchanged to a resetState
     * call after allocation. Most codes ask allocArrays for 10 entries. Type 62 and type 93 ask
     * for 11, type 67 for 9, and the default layout for 8.
     */
    public SceneData(int n, int n2, int n3) {
        switch (n3) {
            case 15:
            case 65:
                // Case 15 has no layout of its own; it falls through to case 65 and is allocated
                // as type 65.
                ActorLifecycle.allocArrays((short) 65, 10, 0, -1, 5, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 17:
                ActorLifecycle.allocArrays((short) 17, 10, 0, -1, 8, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 18:
            case 79:
            case 96:
                // Selectors 18, 79 and 96 all produce type 79 here. The six-int constructor, by
                // contrast, gives selector 96 its own type 96.
                ActorLifecycle.allocArrays((short) 79, 10, 0, -1, 8, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 27:
                ActorLifecycle.allocArrays((short) 27, 10, 0, -1, 8, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 40:
                ActorLifecycle.allocArrays((short) 40, 10, 0, -1, 8, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 62:
                ActorLifecycle.allocArrays((short) 62, 11, 0, -1, 9, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                // The extra eleventh entry of type 62 is cleared after resetState, so it is null
                // when construction ends.
                slots[10] = null;
                return;
            case 64:
                ActorLifecycle.allocArrays((short) 64, 10, 0, -1, 8, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 67:
                ActorLifecycle.allocArrays((short) 67, 9, 0, -1, 5, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 68:
                ActorLifecycle.allocArrays((short) 68, 10, 0, -1, 8, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 75:
                ActorLifecycle.allocArrays((short) 75, 10, 0, -1, 5, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 93:
                ActorLifecycle.allocArrays((short) 93, 11, 0, -1, 4, 0, 0, -1, this);
                // Type 93 uses ActorLifecycle.resetState rather than the BattleAnimator one, and
                // then passes index 3 and value 4 to addCounter.
                ActorLifecycle.resetState(n, n2, this);
                ActorLifecycle.addCounter(3, 4, this);
                return;
            case 98:
                ActorLifecycle.allocArrays((short) 98, 10, 0, -1, 8, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            case 106:
                ActorLifecycle.allocArrays((short) 106, 10, 0, -1, 8, 0, 0, -1, this);
                BattleAnimator.resetState(n, n2, this);
                return;
            default:
                // Every n3 not listed above, including 0 and negative values, ends up here as type
                // 80 with eight entries.
                ActorLifecycle.allocArrays((short) 80, 8, 0, -1, 4, 0, 0, -1, this);
                ActorLifecycle.resetState(n, n2, this);
                return;
        }
    }

    public SceneData(Grid grid, byte flags, int count) {
        // Type 25 is allocated first, then filled from the grid by loadFromStore with the given
        // flags, count and a true argument.
        ActorLifecycle.allocArrays((short) 25, 4, 0, -1, 4, 0, 0, -1, this);
        BattleAnimator.loadFromStore(grid, flags, count, true, this);
    }

    public SceneData(Grid grid, Grid grid2) {
        // Type 88 takes two grids and hands both to initPair with a false argument.
        ActorLifecycle.allocArrays((short) 88, 3, 0, -1, 1, 0, 0, -1, this);
        BattleAnimator.initPair(grid, grid2, false, this);
    }

    /**
     * Selector 43 gives type 43 and any other value gives type 12. Otherwise both paths do the
     * same steps: resetState with n and n2, index 4 of the counters gets n3, and index 3 gets 1.
     */
    public SceneData(int n, int n2, int n3, int n4) {
        switch (n4) {
            default: {
                ActorLifecycle.allocArrays((short) 12, 8, 0, -1, 6, 0, 0, -1, this);
                ActorLifecycle.resetState(n, n2, this);
                ActorLifecycle.addCounter(4, n3, this);
                ActorLifecycle.addCounter(3, 1, this);
                return;
            }
            // Java matches case 43 even though default is written first; case 43 is empty, so
            // control leaves the switch and runs the code below it.
            case 43: 
        }
        ActorLifecycle.allocArrays((short) 43, 8, 0, -1, 6, 0, 0, -1, this);
        ActorLifecycle.resetState(n, n2, this);
        ActorLifecycle.addCounter(4, n3, this);
        ActorLifecycle.addCounter(3, 1, this);
    }

    public SceneData(Grid grid, Grid grid2, Grid grid3, Grid grid4, Grid grid5, Layer layer) {
        // Type 5 stores copies of its grids made with new Grid(x, 1), in a fixed mapping. The
        // first grid goes to index 1, the second to 3, the fifth to 2 and the fourth to 0.
        ActorLifecycle.allocArrays((short) 5, 4, 0, -1, 0, -1, 0, -1, this);
        Grid grid6 = new Grid(grid, 1);
        this.slots[1] = grid6;
        grid6 = new Grid(grid2, 1);
        this.slots[3] = grid6;
        grid6 = new Grid(grid5, 1);
        this.slots[2] = grid6;
        grid6 = new Grid(grid4, 1);
        this.slots[0] = grid6;
        grid6 = new Grid(grid3, 1);
    }

    /**
     * Builds a record from its type code alone. Many codes only allocate. Codes 25, 30 and 105
     * share layout 105, and any code not listed becomes type 9.
     */
    public SceneData(int n) {
        switch (n) {
            case 0: {
                ActorLifecycle.allocArrays((short) 0, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 1: {
                ActorLifecycle.allocArrays((short) 1, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 2: {
                ActorLifecycle.allocArrays((short) 2, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 4: {
                ActorLifecycle.allocArrays((short) 4, 3, 0, -1, 1, 0, 0, -1, this);
                return;
            }
            case 6: {
                ActorLifecycle.allocArrays((short) 6, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 7: {
                ActorLifecycle.allocArrays((short) 7, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 8: {
                ActorLifecycle.allocArrays((short) 8, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 11: {
                // Codes 11, 26, 63, 77, 82 and 100 all follow this pattern: two entries with slot
                // 1 cleared, then addCounter with index 1 and value 15.
                ActorLifecycle.allocArrays((short) 11, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                ActorLifecycle.addCounter(1, 15, this);
                return;
            }
            case 13: {
                ActorLifecycle.allocArrays((short) 13, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 14: {
                ActorLifecycle.allocArrays((short) 14, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 16: {
                // Type 16 passes nonzero values in the third and fifth size arguments as well (23
                // and 1), unlike most codes. The arrays stored afterwards have lengths 6, 12, 6,
                // 42, 6 and 6.
                ActorLifecycle.allocArrays((short) 16, 16, 23, 0, 14, 1, 0, -1, this);
                slots[10] = new GameObject[6];
                slots[11] = new GameObject[12];
                slots[2] = new SceneData[6];
                slots[14] = new SceneData[42];
                slots[9] = new GameObject[6];
                slots[15] = new int[6];
                // Eight short entries (9, 11, 12, 13, 15, 17, 18 and 19) start at -1, and int
                // entry 2 starts at 1.
                BattleAnimator.setShortAt(17, (short) -1, this);
                BattleAnimator.setShortAt(18, (short) -1, this);
                BattleAnimator.setShortAt(19, (short) -1, this);
                BattleAnimator.setShortAt(15, (short) -1, this);
                BattleAnimator.setShortAt(11, (short) -1, this);
                BattleAnimator.setShortAt(12, (short) -1, this);
                BattleAnimator.setShortAt(13, (short) -1, this);
                BattleAnimator.setShortAt(9, (short) -1, this);
                BattleAnimator.setIntAt(2, 1, this);
                return;
            }
            case 19: {
                ActorLifecycle.allocArrays((short) 19, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 20: {
                ActorLifecycle.allocArrays((short) 20, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 21: {
                ActorLifecycle.allocArrays((short) 21, 6, 0, -1, 6, 0, 0, -1, this);
                phase = 0;
                return;
            }
            case 22: {
                ActorLifecycle.allocArrays((short) 22, 2, 0, -1, 0, -1, 0, -1, this);
                // Slot 1 gets a nested type-1 record with three entries.
                SceneData sceneData = new SceneData(1);
                slots[1] = sceneData;
                // This line needs the global buffer to hold a non-empty ObjectPool[] at its index
                // 1. Otherwise the cast or the [0] access throws while the constructor is running.
                ObjectPool objectPool = ((ObjectPool[]) ActorLifecycle.getGlobalBuffer().slots[1])[0];
                this.slots[0] = objectPool;
                this.phase = 1;
                // Besides setting its own phase, type 22 also forces the phase of the shared state
                // holder to 1.
                sceneData = BattleAnimator.getStateHolder();
                if (sceneData.phase != 1) {
                    sceneData.phase = 1;
                }
                return;
            }
            case 24: {
                ActorLifecycle.allocArrays((short) 24, 11, 2, 0, 21, 1, 0, -1, this);
                // Type 24 stores two sets of short pairs (100 at index 10 and 4 at index 9). It
                // also stores three arrays of 100 at indices 4, 7 and 8, matching the 100 pairs in
                // size.
                short[][] arrarrs = BattleAnimator.newShortPairs(100);
                this.slots[10] = arrarrs;
                arrarrs = BattleAnimator.newShortPairs(4);
                slots[9] = arrarrs;
                this.slots[5] = new int[4];
                this.slots[8] = new int[100];
                this.slots[7] = new int[100];
                this.slots[4] = new GameObject[100];
                this.slots[6] = new int[5];
                // Four int entries get fixed starting values (13 gets 6000, 19 gets 5000, 11 gets
                // 7000 and 14 gets 20000) before pos is cleared.
                BattleAnimator.setIntAt(13, 6000, this);
                BattleAnimator.setIntAt(19, 5000, this);
                BattleAnimator.setIntAt(11, 7000, this);
                BattleAnimator.setIntAt(14, 20000, this);
                this.pos = 0;
                return;
            }
            case 25:
            case 30:
            case 105: {
                ActorLifecycle.allocArrays((short) 105, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 26: {
                ActorLifecycle.allocArrays((short) 26, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                ActorLifecycle.addCounter(1, 15, this);
                return;
            }
            case 28: {
                ActorLifecycle.allocArrays((short) 28, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 29: {
                ActorLifecycle.allocArrays((short) 29, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 31: {
                ActorLifecycle.allocArrays((short) 31, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 32: {
                ActorLifecycle.allocArrays((short) 32, 19, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 33: {
                ActorLifecycle.allocArrays((short) 33, 4, 0, -1, 0, -1, 0, -1, this);
                // Each grid is built from a text buffer of the quoted string and copied with new
                // Grid(..., 1). The slots are filled in the order 1, 3, 2 and then 0.
                Grid grid = new Grid(BattleAnimator.toBuffer("static"), 1);
                this.slots[1] = grid;
                grid = new Grid(BattleAnimator.toBuffer("wap"), 1);
                this.slots[3] = grid;
                grid = new Grid(BattleAnimator.toBuffer("wapstatic"), 1);
                this.slots[2] = grid;
                grid = new Grid(BattleAnimator.toBuffer(""), 1);
                grid = new Grid(BattleAnimator.toBuffer("NULL"), 1);
                // Slot 0 ends up with the grid made from the text "NULL".
                this.slots[0] = grid;
                return;
            }
            case 34: {
                ActorLifecycle.allocArrays((short) 34, 4, 0, -1, 3, 0, 0, -1, this);
                // Type 34 gets a 12-int array at index 3, and addCounter receives index 0 with
                // value -1.
                int[] arrn = new int[12];
                this.slots[3] = arrn;
                ActorLifecycle.addCounter(0, -1, this);
                return;
            }
            case 36: {
                ActorLifecycle.allocArrays((short) 36, 8, 0, -1, 2, 0, 0, -1, this);
                int[] arrn = new int[6];
                this.slots[7] = arrn;
                ActorLifecycle.addCounter(1, -1, this);
                // Each of the six entries in slot 7 is set to -1, since a new int array starts at
                // 0.
                for (int n2 = 0; n2 < 6; ++n2) {
                    ((int[]) this.slots[7])[n2] = -1;
                }
                return;
            }
            case 37: {
                ActorLifecycle.allocArrays((short) 37, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 38: {
                ActorLifecycle.allocArrays((short) 38, 3, 0, -1, 1, 0, 0, -1, this);
                // Slot 1 holds four record references and slot 2 holds four ints, both the same
                // length.
                slots[1] = new SceneData[4];
                slots[2] = new int[4];
                return;
            }
            case 39: {
                ActorLifecycle.allocArrays((short) 39, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 42: {
                // Type 42 has the largest layout: 38 entries, with nonzero third and fifth size
                // arguments (9 and 1). Most of its arrays have 6 elements, and three have 42.
                ActorLifecycle.allocArrays((short) 42, 38, 9, 0, 26, 1, 0, -1, this);
                slots[20] = new SceneData[6];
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
                slots[36] = new int[6][9];
                slots[22] = new int[6];
                slots[9] = new boolean[6];
                slots[26] = new int[6];
                slots[27] = new int[6];
                slots[34] = new int[6];
                slots[35] = new int[6];
                slots[29] = new int[6];
                // Int entry 10 starts at 100 and int entry 1 at 25. Short entries 4, 5, 6 and 8
                // start at 0, and short entry 7 at 4. The remaining int entries and short entry 3
                // start at -1.
                BattleAnimator.setIntAt(10, 100, this);
                BattleAnimator.setShortAt(5, (short) 0, this);
                BattleAnimator.setShortAt(4, (short) 0, this);
                BattleAnimator.setShortAt(6, (short) 0, this);
                BattleAnimator.setShortAt(7, (short) 4, this);
                BattleAnimator.setIntAt(2, -1, this);
                BattleAnimator.setIntAt(8, -1, this);
                BattleAnimator.setIntAt(6, -1, this);
                BattleAnimator.setIntAt(22, -1, this);
                BattleAnimator.setShortAt(8, (short) 0, this);
                BattleAnimator.setIntAt(21, -1, this);
                BattleAnimator.setIntAt(3, -1, this);
                BattleAnimator.setIntAt(1, 25, this);
                BattleAnimator.setIntAt(14, -1, this);
                BattleAnimator.setIntAt(11, -1, this);
                BattleAnimator.setShortAt(3, (short) -1, this);
                // For each index i from 0 to 5, slot 26 holds i and slot 27 holds i - 1, so slot
                // 27 runs from -1 to 4. Slots 34 and 35 hold 0, slot 29 holds -1, and the record
                // references in slot 20 are cleared.
                for (int n2 = 0; n2 < 6; ++n2) {
                    ((SceneData[]) this.slots[20])[n2] = null;
                    ((int[]) this.slots[26])[n2] = n2;
                    ((int[]) this.slots[27])[n2] = n2 - 1;
                    ((int[]) this.slots[34])[n2] = 0;
                    ((int[]) this.slots[35])[n2] = 0;
                    ((int[]) this.slots[29])[n2] = -1;
                }
                // reset runs only after every array above exists, so it can rely on them.
                BattleAnimator.reset(this);
                // The type-92 record built here brings its fixed lookup tables into slot 11.
                SceneData sceneData = new SceneData(92);
                slots[11] = sceneData;
                return;
            }
            case 44: {
                ActorLifecycle.allocArrays((short) 44, 2, 0, -1, 0, -1, 0, -1, this);
                // Type 44 starts with mask set to 255.
                mask = 255;
                return;
            }
            case 45: {
                ActorLifecycle.allocArrays((short) 45, 3, 0, -1, 0, -1, 0, -1, this);
                slots[1] = null;
                slots[2] = null;
                Grid grid = new Grid(1);
                // The text "gamelib" is copied into a new grid, and the nested record is built
                // with kind 10. Because 10 is not 30, it takes the default branch of the Grid/int
                // constructor and becomes a type-10 record that calls openEntry.
                SceneData sceneData = new SceneData(ActorLifecycle.copyText(BattleAnimator.toBuffer("gamelib"), grid), 10);
                this.slots[0] = sceneData;
                // Slots 1 and 2 are sized alike, 29 records and 29 ints.
                this.slots[1] = new SceneData[29];
                this.slots[2] = new int[29];
                return;
            }
            case 46: {
                ActorLifecycle.allocArrays((short) 46, 1, 0, -1, 1, 0, 0, -1, this);
                ActorLifecycle.addCounter(0, 2, this);
                return;
            }
            case 47: {
                ActorLifecycle.allocArrays((short) 47, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 48: {
                ActorLifecycle.allocArrays((short) 48, 2, 0, -1, 0, -1, 0, -1, this);
                Grid grid = new Grid(1);
                // grid4 holds a copy of the text "a". Each child record below gets its own grid:
                // grid4's text copied onto new Grid(1, 1) for the first child and onto new Grid(2,
                // 1) for the second.
                Grid grid4 = new Grid(ActorLifecycle.copyText(BattleAnimator.toBuffer("a"), grid), 1);
                // Both children go through the private type-91 constructor with count 3. Each one
                // gets a fresh array from createChildLinks(this), which it keeps by reference in
                // its slot 1.
                SceneData sceneData = new SceneData(ActorLifecycle.copyText(new Grid(1, 1), grid4), BattleAnimator.createChildLinks(this), 3, 91);
                this.slots[0] = sceneData;
                sceneData = new SceneData(ActorLifecycle.copyText(new Grid(2, 1), grid4), BattleAnimator.createChildLinks(this), 3, 91);
                this.slots[1] = sceneData;
                return;
            }
            case 49: {
                ActorLifecycle.allocArrays((short) 49, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 52: {
                ActorLifecycle.allocArrays((short) 52, 2, 0, -1, 0, -1, 0, -1, this);
                slots[1] = null;
                // status is set before level is copied from it, so level starts at 255 too.
                status = 255;
                SceneData sceneData2 = new SceneData(38);
                slots[0] = sceneData2;
                level = status;
                // Registers this record in a shared static slot, so building another type-52
                // record replaces the earlier one there.
                BattleAnimator.sharedScene.slots[4] = this;
                // Slot 1 receives a one-element ObjectPool array holding a pool built with 3.
                ObjectPool[] arrobjectPool = new ObjectPool[1];
                for (int n2 = 0; n2 < 1; ++n2) {
                    arrobjectPool[n2] = new ObjectPool(3);
                }
                this.slots[1] = arrobjectPool;
                return;
            }
            case 54: {
                ActorLifecycle.allocArrays((short) 54, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 55: {
                ActorLifecycle.allocArrays((short) 55, 4, 0, -1, 3, 0, 0, -1, this);
                slots[3] = (int[][]) null;
                slots[2] = null;
                ActorLifecycle.addCounter(1, -1, this);
                // Slot 3 gets a 1×128 int array. Slot 2 gets six ints holding 1 through 6.
                slots[3] = new int[1][128];
                slots[2] = new int[6];
                ((int[]) this.slots[2])[0] = 1;
                ((int[]) this.slots[2])[1] = 2;
                ((int[]) this.slots[2])[2] = 3;
                ((int[]) this.slots[2])[3] = 4;
                ((int[]) this.slots[2])[4] = 5;
                ((int[]) this.slots[2])[5] = 6;
                // The GameObject's scratch field points back to this record, making a two-way
                // link. Types 58 (slot 4) and 85 (slot 1) set up the same link.
                GameObject gameObject = new GameObject(15);
                this.slots[1] = gameObject;
                ((GameObject) this.slots[1]).scratch = this;
                return;
            }
            case 56: {
                ActorLifecycle.allocArrays((short) 56, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 57: {
                ActorLifecycle.allocArrays((short) 57, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 58: {
                ActorLifecycle.allocArrays((short) 58, 5, 0, -1, 0, -1, 0, -1, this);
                GameObject gameObject = new GameObject(15);
                slots[4] = gameObject;
                ((GameObject) slots[4]).scratch = this;
                return;
            }
            case 59: {
                ActorLifecycle.allocArrays((short) 59, 1, 0, -1, 2, 0, 0, -1, this);
                status = 1;
                return;
            }
            case 63: {
                ActorLifecycle.allocArrays((short) 63, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                ActorLifecycle.addCounter(1, 15, this);
                return;
            }
            case 69: {
                ActorLifecycle.allocArrays((short) 69, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 71: {
                ActorLifecycle.allocArrays((short) 71, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 72: {
                ActorLifecycle.allocArrays((short) 72, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 73: {
                ActorLifecycle.allocArrays((short) 73, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 74: {
                ActorLifecycle.allocArrays((short) 74, 0, 0, -1, 0, -1, 0, -1, this);
                // Type 74 fills none of its own slots. Instead it calls resetState five times on
                // the active scene, with the pairs (20,5), (26,5), (22,6), (23,6) and (27,6), so
                // an active scene must already exist.
                BattleAnimator.resetState(20, 5, ActorLifecycle.getActiveScene());
                BattleAnimator.resetState(26, 5, ActorLifecycle.getActiveScene());
                BattleAnimator.resetState(22, 6, ActorLifecycle.getActiveScene());
                BattleAnimator.resetState(23, 6, ActorLifecycle.getActiveScene());
                BattleAnimator.resetState(27, 6, ActorLifecycle.getActiveScene());
                return;
            }
            case 76: {
                ActorLifecycle.allocArrays((short) 76, 3, 0, -1, 0, -1, 0, -1, this);
                // Slot 1 starts as an empty string and slot 0 as null.
                String text = new String();
                slots[1] = text;
                slots[0] = null;
                return;
            }
            case 77: {
                ActorLifecycle.allocArrays((short) 77, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                ActorLifecycle.addCounter(1, 15, this);
                return;
            }
            case 78: {
                ActorLifecycle.allocArrays((short) 78, 1, 0, -1, 1, 0, 0, -1, this);
                return;
            }
            case 81: {
                ActorLifecycle.allocArrays((short) 81, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 82: {
                ActorLifecycle.allocArrays((short) 82, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                ActorLifecycle.addCounter(1, 15, this);
                return;
            }
            case 84: {
                ActorLifecycle.allocArrays((short) 84, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 85: {
                ActorLifecycle.allocArrays((short) 85, 3, 0, -1, 5, 0, 0, -1, this);
                slots[2] = null;
                // Type 85 passes index 0 with value 0 to addCounter, then attaches its GameObject
                // and a 13-int array.
                ActorLifecycle.addCounter(0, 0, this);
                GameObject gameObject = new GameObject(15);
                slots[1] = gameObject;
                ((GameObject) slots[1]).scratch = this;
                slots[2] = new int[13];
                return;
            }
            case 86: {
                ActorLifecycle.allocArrays((short) 86, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 87: {
                ActorLifecycle.allocArrays((short) 87, 2, 0, -1, 0, -1, 0, -1, this);
                slots[0] = null;
                return;
            }
            case 89: {
                ActorLifecycle.allocArrays((short) 89, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 90: {
                ActorLifecycle.allocArrays((short) 90, 1, 0, -1, 1, 0, 0, -1, this);
                ActorLifecycle.addCounter(0, 0, this);
                return;
            }
            case 92: {
                // Type 92 sizes most of its arrays at 42. Slot 1 is a 42×10 boolean grid. The
                // fixed tables below fill slots 12, 13, 14 and 15.
                ActorLifecycle.allocArrays((short) 92, 16, 0, -1, 5, 0, 0, -1, this);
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
                phase = 0;
                // 12x5 table, filled row by row
                int index = 0;
                // The 60 values go row by row, so row r, column c holds table[5r + c]. For
                // example, row 0 is 100, 45, 8, 9, 5 and row 2 is 67, 85, 49, 86, 49.
                int[] table = {
                    100, 45, 8, 9, 5, 71, 3, 3, 33, 77,
                    67, 85, 49, 86, 49, 68, 46, 63, 63, 76,
                    100, 27, 5, 77, 6, 7, 39, 77, 38, 100,
                    18, 83, 60, 36, 82, 17, 86, 19, 100, 3,
                    31, 3, 29, 62, 62, 13, 13, 44, 44, 100,
                    2, 57, 2, 2, 2, 90, 11, 61, 19, 13
                };
                for (int row = 0; row < 12; row++) {
                    for (int col = 0; col < 5; col++) {
                        ((int[][]) slots[12])[row][col] = table[index++];
                    }
                }
                // first six values go to slot 13, the next six to slot 14
                int pairIndex = 0;
                int[] pairs = {41, 57, 65, 25, 22, 37, 58, 42, 34, 74, 44, 29};
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 3; col++) {
                        ((int[][]) slots[13])[row][col] = pairs[pairIndex++];
                    }
                }
                // pairIndex is not reset between the two loops, so slot 14 continues at the
                // seventh value. Slot 13 becomes [[41,57,65],[25,22,37]] and slot 14 becomes
                // [[58,42,34],[74,44,29]].
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 3; col++) {
                        ((int[][]) slots[14])[row][col] = pairs[pairIndex++];
                    }
                }
                // 5x5x3 table, filled in order
                int tripleIndex = 0;
                // The 75 values fill x, then y, then z, so [x][y][z] is triples[15x + 3y + z]. For
                // example, [0][1] is {5,6,0} and [1][0] is {1,3,0}.
                int[] triples = {
                    2, 1, 0, 5, 6, 0, 10, 11, 0, 16, 0, 0, 18, 19, 0,
                    1, 3, 0, 6, 5, 0, 12, 13, 0, 16, 0, 0, 18, 19, 0,
                    3, 4, 0, 7, 9, 0, 11, 12, 0, 17, 0, 0, 19, 20, 0,
                    2, 4, 0, 5, 7, 0, 10, 12, 0, 17, 0, 0, 19, 20, 0,
                    4, 1, 0, 7, 8, 0, 15, 14, 0, 16, 17, 0, 19, 20, 0
                };
                for (int x = 0; x < 5; x++) {
                    for (int y = 0; y < 5; y++) {
                        for (int z = 0; z < 3; z++) {
                            ((int[][][]) slots[15])[x][y][z] = triples[tripleIndex++];
                        }
                    }
                }
                return;
            }
            case 94: {
                ActorLifecycle.allocArrays((short) 94, 2, 0, -1, 2, 0, 0, -1, this);
                // Type 94 passes index 0 with value 29 to addCounter.
                ActorLifecycle.addCounter(0, 29, this);
                return;
            }
            case 95: {
                ActorLifecycle.allocArrays((short) 95, 1, 0, -1, 1, 0, 0, -1, this);
                ActorLifecycle.addCounter(0, 0, this);
                return;
            }
            case 97: {
                ActorLifecycle.allocArrays((short) 97, 1, 0, -1, 0, -1, 0, -1, this);
                slots[0] = null;
                phase = 7;
                status = 2;
                // Slot 0 ends up with a fresh five-element copy of this local array, holding 7,
                // 28, 29, 31 and 38.
                short[] arrs = new short[5];
                arrs[0] = 7;
                arrs[1] = 28;
                arrs[2] = 29;
                arrs[3] = 31;
                arrs[4] = 38;
                slots[0] = new short[5];
                for (int n2 = 0; n2 < 5; ++n2) {
                    ((short[]) slots[0])[n2] = arrs[n2];
                }
                return;
            }
            case 100: {
                ActorLifecycle.allocArrays((short) 100, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                ActorLifecycle.addCounter(1, 15, this);
                return;
            }
            case 101: {
                // Type 101 clears slots 2 and 3, passes index 4 with value 0 to addCounter, and
                // puts an empty Grid(1) in slot 1.
                ActorLifecycle.allocArrays((short) 101, 5, 0, -1, 6, 0, 0, -1, this);
                slots[2] = null;
                slots[3] = null;
                ActorLifecycle.addCounter(4, 0, this);
                Grid grid = new Grid(1);
                slots[1] = grid;
                return;
            }
            case 102: {
                ActorLifecycle.allocArrays((short) 102, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 103: {
                ActorLifecycle.allocArrays((short) 103, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 104: {
                ActorLifecycle.allocArrays((short) 104, 8, 0, -1, 1, 0, 0, -1, this);
                // A Vector with capacity 0 and increment 32 grows by 32 elements each time instead
                // of doubling.
                Vector vector = new Vector<>(0, 32);
                slots[6] = vector;
                return;
            }
            default: {
                ActorLifecycle.allocArrays((short) 9, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
        }
    }

    /**
     * Type 3 passes n to addCounter at index 0 and then sizes a byte buffer of n in slot 1. A
     * negative n throws NegativeArraySizeException at the allocation, after the counter call has
     * already run.
     */
    public SceneData(int n, int n2) {
        ActorLifecycle.allocArrays((short) 3, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        ActorLifecycle.addCounter(0, n, this);
        phase = 1;
        slots[1] = new byte[n];
    }

    /**
     * The parameters do not map to counter indices in order. n3 goes to 10, n4 to 7, n5 to 8, n6
     * to 9, n7 to 5 and n8 to 6.
     */
    public SceneData(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        ActorLifecycle.allocArrays((short) 15, 10, 0, -1, 11, 0, 0, -1, this);
        BattleAnimator.resetState(n, n2, this);
        ActorLifecycle.addCounter(10, n3, this);
        ActorLifecycle.addCounter(7, n4, this);
        ActorLifecycle.addCounter(8, n5, this);
        ActorLifecycle.addCounter(5, n7, this);
        ActorLifecycle.addCounter(9, n6, this);
        ActorLifecycle.addCounter(6, n8, this);
    }

    /**
     * Used by type 48 to build its children. Slot 2 gets a copy of the grid, while the array
     * passed in is stored in slot 1 as given.
     */
    private SceneData(Grid grid, SceneData[] arrsceneData, int n, int n2) {
        ActorLifecycle.allocArrays((short) 91, 3, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        Grid grid2 = new Grid(grid, 1);
        slots[2] = grid2;
        ActorLifecycle.addCounter(0, n, this);
        slots[1] = arrsceneData;
    }

    /**
     * Selector n6 equal to 96 gives type 96, and any other value gives type 18. Both paths pass
     * the same five values to setRange.
     */
    public SceneData(int n, int n2, int n3, int n4, int n5, int n6) {
        switch (n6) {
            default: {
                ActorLifecycle.allocArrays((short) 18, 10, 0, -1, 11, 0, 0, -1, this);
                BattleAnimator.setRange(n, n2, n3, n4, n5, this);
                return;
            }
            case 96: 
        }
        ActorLifecycle.allocArrays((short) 96, 10, 0, -1, 11, 0, 0, -1, this);
        BattleAnimator.setRange(n, n2, n3, n4, n5, this);
    }

    /**
     * Kind 30 reads a resource, and any other kind makes a type-10 record that copies the grid
     * into slot 2 and calls openEntry.
     */
    public SceneData(Grid grid, int kind) {
        switch (kind) {
            default: {
                ActorLifecycle.allocArrays((short) 10, 4, 0, -1, 1, 0, 0, -1, this);
                slots[3] = null;
                Grid grid2 = new Grid(grid, 1);
                slots[2] = grid2;
                BattleAnimator.openEntry(this);
                return;
            }
            case 30: 
        }
        // Type 30 puts a 4-byte buffer in slot 1 and an empty grid in slot 2, then builds a name
        // in that grid.
        ActorLifecycle.allocArrays((short) 30, 4, 0, -1, 5, 0, 0, -1, this);
        slots[1] = new byte[4];
        Grid grid3 = new Grid(1);
        slots[2] = grid3;
        // grid4 is the same object as slot 2, so copying into grid4 fills slot 2.
        Grid grid4 = (Grid) slots[2];
        grid3 = grid;
        // The name is assembled as makeText(47), then the caller's grid, then makeText(46).
        Grid grid5 = ActorLifecycle.makeText((short) 47);
        grid5 = ActorLifecycle.copyText(grid3, grid5);
        grid5 = ActorLifecycle.copyText(ActorLifecycle.makeText((short) 46), grid5);
        BattleAnimator.copyInto(grid5, grid4);
        // The name is already in slot 2 when loadResource runs with this record. A null stream in
        // slot 3 ends construction here, before any counters are set.
        ActorLifecycle.loadResource(0, this);
        InputStream inputStream = (InputStream) slots[3];
        if (inputStream == null) {
            return;
        }
        // Index 1 starts at 4096, and index 4 takes the value read back from index 1. Then two
        // ints are read, and index 2 is moved forward by 8.
        ActorLifecycle.addCounter(1, 4096, this);
        ActorLifecycle.addCounter(4, ActorLifecycle.getInt0(1, this), this);
        int n3 = BattleAnimator.readInt(this);
        int n4 = BattleAnimator.readInt(this);
        ActorLifecycle.addCounter(2, ActorLifecycle.getInt0(2, this) + 8, this);
        int n5 = n3;
        // fall back to the second value when the first is unset or larger
        if (n5 == 0 || n4 < n5) {
            n5 = n4;
        }
        // For example, if the two values read are 300 and 500, n5 is 300. If they are 0 and 500,
        // or 700 and 500, n5 is 500. Indices 4 and 3 take n5 and index 1 takes the second value
        // before the stream is sought back to 0.
        ActorLifecycle.addCounter(4, n5, this);
        ActorLifecycle.addCounter(1, n4, this);
        ActorLifecycle.addCounter(3, n5, this);
        BattleAnimator.seekStream(0, this);
    }
}
