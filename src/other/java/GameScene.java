/*
 * Builds nodes tagged with a short id, which each constructor passes first to Utils.initScene.
 * Most of a node's data lives in the untyped slots array, with a few short fields beside it. Each
 * constructor maps its arguments to an id and fills chosen slots with arrays, buffers, child nodes
 * or Actor objects, often through Dispatcher setters. Some ids build further nodes: id 11 builds
 * an id 74 child, id 52 an id 78 child, id 9 an id 27 node, and id 31 two id 85 nodes. As a
 * PlayerListener, a node handles the end or stop of playback by finding the node whose slot 2
 * holds that Player, while holding a lock on the shared Dispatcher context.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Each constructor writes only slot indices below the second argument it passes to initScene. For
 * example, id 11 passes 30 and its highest index is 29, and id 92 passes 11 and writes up to index
 * 10.
 */
public final class GameScene implements PlayerListener {

    /**
     * Set to 1 by case 3 and by the two-int constructor, to 7 by case 76 and to 0 by case 73. In
     * case 3 it is also forced to 1 on the current scene.
     */
    public short state;
    /**
     * Case 52 sets this to 255 and case 76 to 2. Case 58 also sets it, to 1.
     */
    public short limit;
    /**
     * Written only in case 52, where it copies limit directly after limit is set to 255, so it
     * starts at 255.
     */
    public short savedLimit;
    public short index;
    /**
     * Starts at 255 in case 18. playerUpdate overwrites it on the tail node of a matching context
     * Slot with the flag read from that node.
     */
    public short mask;
    /**
     * The type of each entry depends on the id: it may be a nested array, Buffer, GameScene,
     * Actor, Vector, byte array or null. Readers cast to the type their id's constructor stored,
     * so changing what a case stores breaks every cast of that index.
     */
    public Object[] slots;
    public byte status;

    /**
     * Builds a node from two values forwarded to Dispatcher.initBuffers and a selector i3. Several
     * selectors share one id: 14, 22 and 70 all become 22, and 54 and 68 become 54. Any unlisted
     * selector becomes id 83.
     */
    public GameScene(int i, int i2, int i3) {
        switch (i3) {
            case 10:
            case 13:
            case 35:
            case 57:
            case 79:
            case 89: {
                // In this group, the selector itself becomes the id, so 57 yields id 57. The group
                // shares the slot count 10 and int slot 3 = 2 with most other cases.
                Utils.initScene((short) i3, 10, 0, -1, 5, 0, 0, -1, this);
                Dispatcher.initBuffers(i, i2, this);
                Dispatcher.setIntSlot0(3, 2, this);
                return;
            }
            case 14:
            case 22:
            case 70: {
                Utils.initScene((short) 22, 10, 0, -1, 5, 0, 0, -1, this);
                Dispatcher.initBuffers(i, i2, this);
                Dispatcher.setIntSlot0(3, 2, this);
                return;
            }
            case 41: {
                Utils.initScene((short) 41, 9, 0, -1, 4, 0, 0, -1, this);
                Dispatcher.initBuffers(i, i2, this);
                Dispatcher.setIntSlot0(3, 2, this);
                return;
            }
            case 54:
            case 68: {
                Utils.initScene((short) 54, 10, 0, -1, 4, 0, 0, -1, this);
                Dispatcher.initBuffers(i, i2, this);
                Dispatcher.setIntSlot0(3, 2, this);
                return;
            }
            case 65: {
                Utils.initScene((short) 65, 11, 0, -1, 4, 0, 0, -1, this);
                Dispatcher.initBuffers(i, i2, this);
                // This is the only case that stores 4 rather than 2 in int slot 3.
                Dispatcher.setIntSlot0(3, 4, this);
                return;
            }
            case 66: {
                Utils.initScene((short) 66, 10, 0, -1, 4, 0, 0, -1, this);
                Dispatcher.initBuffers(i, i2, this);
                Dispatcher.setIntSlot0(3, 2, this);
                return;
            }
            case 72: {
                Utils.initScene((short) 72, 11, 0, -1, 6, 0, 0, -1, this);
                Dispatcher.initBuffers(i, i2, this);
                Dispatcher.setIntSlot0(3, 2, this);
                // Id 72 passes a slot count of 11, so index 10 is its last slot, and it is cleared
                // here after the Dispatcher calls.
                slots[10] = null;
                return;
            }
            default:
                // The fallback takes no setIntSlot0 step, so int slot 3 keeps whatever initScene
                // and initBuffers left there.
                Utils.initScene((short) 83, 8, 0, -1, 4, 0, 0, -1, this);
                Dispatcher.initBuffers(i, i2, this);
                return;
        }
    }

    /**
     * Single-argument constructor that maps a selector to an id and, for some ids, fills slots
     * with fixed starting data. Unlisted selectors get id 103 with no extra setup.
     */
    public GameScene(int i) {
        switch (i) {
            case 0:
                Utils.initScene((short) 0, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 1:
            case 6:
            case 33:
            case 55:
            case 81:
            case 96:
                // The id equals the selector for each of these six values. Slot 1 is cleared and
                // int slot 1 is set to 15.
                Utils.initScene((short) i, 2, 0, -1, 3, 0, 0, -1, this);
                slots[1] = null;
                Dispatcher.setIntSlot0(1, 15, this);
                return;
            case 2:
            case 84:
                Utils.initScene((short) i, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 3: {
                // Fills slot 1 with a fresh id 16 node and slot 0 with entry 0 of the Slot array
                // held in the shared context's slot 1. That array must already exist with at least
                // one entry, or the cast or index fails.
                Utils.initScene((short) 3, 2, 0, -1, 0, -1, 0, -1, this);
                slots[1] = new GameScene(16);
                Slot firstSlot = ((Slot[]) Dispatcher.getOrCreateContext().slots[1])[0];
                slots[0] = firstSlot;
                state = (short) 1;
                GameScene current = Utils.currentScene();
                // Whichever branch runs, the current scene ends with state 1.
                if (current.state != 1) {
                    current.state = (short) 1;
                    return;
                }
                return;
            }
            case 4:
            case 47:
            case 98:
                // Three selectors collapse to id 47, so a node built with 4 or 98 cannot be told
                // apart from one built with 47 by its id.
                Utils.initScene((short) 47, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 5:
            case 15:
            case 19:
            case 20:
            case 23:
            case 24:
            case 32:
            case 34:
            case 38:
            case 43:
            case 44:
            case 50:
            case 60:
            case 71:
            case 75:
            case 77:
            case 97:
                // Each of these selectors becomes its own id with no slots and no further setup.
                Utils.initScene((short) i, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 7:
                Utils.initScene((short) 7, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 8: {
                Utils.initScene((short) 8, 3, 0, -1, 1, 0, 0, -1, this);
                return;
            }
            case 9: {
                Utils.initScene((short) 9, 3, 0, -1, 0, -1, 0, -1, this);
                slots[1] = null;
                slots[2] = null;
                Buffer empty = new Buffer(0);
                // Passing 27, which is not 98, to the (Buffer, int) constructor builds an id 27
                // node from the "gamelib" buffer joined with an empty buffer.
                slots[0] = new GameScene(Utils.concatBuffers(Utils.toBuffer("gamelib"), empty), 27);
                // Slot 1 has 28 nodes and slot 2 has 28 counters. playerUpdate reads the first
                // four nodes of slot 1 when this node is the listener.
                slots[1] = new GameScene[28];
                int[] counts = new int[28];
                slots[2] = counts;
                return;
            }
            case 10:
            case 13:
            case 14:
            case 22:
            case 25:
            case 35:
            case 40:
            case 41:
            case 42:
            case 54:
            case 57:
            case 65:
            case 66:
            case 68:
            case 70:
            case 72:
            case 79:
            case 83:
            case 89:
                // All of these selectors share id 40. The same values in the three-int constructor
                // instead give distinct ids and buffers.
                Utils.initScene((short) 40, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            case 11: {
                // Id 11 sets up six-entry parallel arrays in several slots, plus two 42-entry int
                // arrays, a 44-entry short array and a 6 by 9 grid. It then sets short and int
                // slots, resets through Dispatcher and adds an id 74 child.
                Utils.initScene((short) 11, 30, 6, 0, 21, 1, 0, -1, this);
                slots[13] = new GameScene[6];
                slots[21] = new int[6];
                slots[24] = new int[42];
                slots[25] = new int[42];
                slots[23] = new int[6];
                slots[16] = new int[6];
                slots[17] = new int[6];
                slots[14] = new int[3];
                slots[18] = new int[2];
                slots[2] = new boolean[6];
                slots[29] = new short[44];
                slots[28] = new int[6][9];
                slots[15] = new int[6];
                slots[3] = new boolean[6];
                slots[19] = new int[6];
                slots[20] = new int[6];
                slots[26] = new int[6];
                slots[27] = new int[6];
                slots[22] = new int[6];
                Dispatcher.setIntSlot1(10, 100, this);
                Utils.setShortSlot(2, (short) 0, this);
                Utils.setShortSlot(1, (short) 0, this);
                Utils.setShortSlot(3, (short) 0, this);
                Utils.setShortSlot(4, (short) 4, this);
                Dispatcher.setIntSlot1(2, -1, this);
                Dispatcher.setIntSlot1(8, -1, this);
                Dispatcher.setIntSlot1(6, -1, this);
                Dispatcher.setIntSlot1(17, -1, this);
                Utils.setShortSlot(5, (short) 0, this);
                Dispatcher.setIntSlot1(16, -1, this);
                Dispatcher.setIntSlot1(3, -1, this);
                // Per entry k: slot 13 becomes null, slot 19 becomes k, and slot 20 becomes k - 1,
                // so k = 0 gives -1 and k = 5 gives 4. Slots 26 and 27 become 0, and slot 22
                // becomes -1.
                for (int i1 = 0; i1 < 6; i1++) {
                    ((GameScene[]) slots[13])[i1] = null;
                    ((int[]) slots[19])[i1] = i1;
                    ((int[]) slots[20])[i1] = i1 - 1;
                    ((int[]) slots[26])[i1] = 0;
                    ((int[]) slots[27])[i1] = 0;
                    ((int[]) slots[22])[i1] = -1;
                }
                // resetState runs only after every array slot is allocated and the short and int
                // slots are seeded, so it sees the complete starting data.
                Dispatcher.resetState(this);
                // The child's own constructor (case 74) makes no further nodes, so building id 11
                // stops at two levels.
                GameScene child = new GameScene(74);
                slots[4] = child;
                return;
            }
            case 12:
                Utils.initScene((short) 12, 19, 0, -1, 0, -1, 0, -1, this);
                return;
            case 16:
                Utils.initScene((short) 16, 3, 0, -1, 0, -1, 0, -1, this);
                return;
            case 17: {
                Utils.initScene((short) 17, 5, 0, -1, 0, -1, 0, -1, this);
                // The Actor gets a back-reference to this node through its effect field. Cases 67
                // and 91 follow the same pattern in slot 1.
                slots[4] = new Actor(2);
                Actor actor = (Actor) slots[4];
                actor.effect = this;
                return;
            }
            case 18:
                Utils.initScene((short) 18, 2, 0, -1, 0, -1, 0, -1, this);
                // Every other constructor here leaves mask as initScene sets it. Id 18 starts with
                // 255.
                mask = (short) 255;
                return;
            case 26: {
                Utils.initScene((short) 26, 2, 0, -1, 0, -1, 0, -1, this);
                slots[0] = null;
                return;
            }
            case 28:
                Utils.initScene((short) 28, 0, 0, -1, 0, -1, 0, -1, this);
                // Writes five short values into the Dispatcher root node: 5 at indices 20 and 26,
                // and 6 at indices 22, 23 and 27.
                Dispatcher.setShortAt(20, 5, Dispatcher.getRoot());
                Dispatcher.setShortAt(26, 5, Dispatcher.getRoot());
                Dispatcher.setShortAt(22, 6, Dispatcher.getRoot());
                Dispatcher.setShortAt(23, 6, Dispatcher.getRoot());
                Dispatcher.setShortAt(27, 6, Dispatcher.getRoot());
                return;
            case 30: {
                Utils.initScene((short) 30, 1, 0, -1, 1, 0, 0, -1, this);
                return;
            }
            case 31: {
                Utils.initScene((short) 31, 2, 0, -1, 0, -1, 0, -1, this);
                Buffer empty = new Buffer(0);
                // Both children share this base buffer, built from "a" joined with an empty
                // buffer. They differ only in the prefix buffers (1, 0) and (2, 0) placed in front
                // of it.
                Buffer base = new Buffer(Utils.concatBuffers(Utils.toBuffer("a"), empty), 0);
                // Uses the private constructor. Each child copies its buffer, stores 3 in its int
                // slot 0 and keeps the list returned by Utils.getSceneList.
                slots[0] = new GameScene(Utils.concatBuffers(new Buffer(1, 0), base), Utils.getSceneList(this), 3, 85);
                slots[1] = new GameScene(Utils.concatBuffers(new Buffer(2, 0), base), Utils.getSceneList(this), 3, 85);
                return;
            }
            case 37: {
                Utils.initScene((short) 37, 3, 0, -1, 0, -1, 0, -1, this);
                slots[1] = new String();
                slots[0] = null;
                return;
            }
            case 39: {
                Utils.initScene((short) 39, 4, 0, -1, 0, -1, 0, -1, this);
                // Four labelled buffers fill slots 0 to 3 in this order: slot 1 "static", slot 3
                // "wap", slot 2 "wapstatic" and slot 0 "NULL".
                slots[1] = new Buffer(Utils.toBuffer("static"), 0);
                slots[3] = new Buffer(Utils.toBuffer("wap"), 0);
                slots[2] = new Buffer(Utils.toBuffer("wapstatic"), 0);
                new Buffer(Utils.toBuffer(""), 0);
                slots[0] = new Buffer(Utils.toBuffer("NULL"), 0);
                return;
            }
            case 46:
                Utils.initScene((short) 46, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            case 49:
                Utils.initScene((short) 49, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 52: {
                Utils.initScene((short) 52, 2, 0, -1, 0, -1, 0, -1, this);
                slots[1] = null;
                limit = (short) 255;
                // The id 78 child is built before this node registers itself, so the child's
                // constructor cannot see it in Dispatcher.activeNode.
                slots[0] = new GameScene(78);
                savedLimit = limit;
                // Stores this node in slot 4 of Dispatcher.activeNode. This replaces whatever was
                // there and needs activeNode to be non-null with at least five slots.
                Dispatcher.activeNode.slots[4] = this;
                Slot[] slotArray = new Slot[1];
                // The loop runs once and yields a one-entry Slot array holding Slot(0).
                for (int i1 = 0; i1 < 1; i1++) {
                    slotArray[i1] = new Slot(0);
                }
                slots[1] = slotArray;
                return;
            }
            case 53:
                Utils.initScene((short) 53, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            case 56: {
                Utils.initScene((short) 56, 1, 0, -1, 1, 0, 0, -1, this);
                Dispatcher.setIntSlot0(0, 0, this);
                return;
            }
            case 58: {
                Utils.initScene((short) 58, 1, 0, -1, 2, 0, 0, -1, this);
                limit = (short) 1;
                return;
            }
            case 61: {
                Utils.initScene((short) 61, 2, 0, -1, 2, 0, 0, -1, this);
                Dispatcher.setIntSlot0(0, 28, this);
                return;
            }
            case 62: {
                Utils.initScene((short) 62, 4, 0, -1, 2, 0, 0, -1, this);
                // Slot 3 starts as a zeroed 12-entry int array, while int slot 0 is set to -1.
                slots[3] = new int[12];
                Dispatcher.setIntSlot0(0, -1, this);
                return;
            }
            case 67: {
                Utils.initScene((short) 67, 3, 0, -1, 5, 0, 0, -1, this);
                slots[2] = null;
                Dispatcher.setIntSlot0(0, 0, this);
                slots[1] = new Actor(2);
                Actor actor2 = (Actor) slots[1];
                actor2.effect = this;
                slots[2] = new int[13];
                return;
            }
            case 69: {
                Utils.initScene((short) 69, 1, 0, -1, 1, 0, 0, -1, this);
                Dispatcher.setIntSlot0(0, 2, this);
                return;
            }
            case 73:
                Utils.initScene((short) 73, 6, 0, -1, 6, 0, 0, -1, this);
                state = (short) 0;
                return;
            case 74: {
                Utils.initScene((short) 74, 7, 0, -1, 4, 0, 0, -1, this);
                // Two 42-entry int arrays go to slots 2 and 3, a 6-entry array to slot 4, and two
                // 2 by 3 grids to slots 5 and 6. The grids are filled row by row from the fixed
                // order list.
                slots[2] = new int[42];
                int i5 = 2;
                int i6 = 3;
                slots[5] = new int[i5][i6];
                slots[6] = new int[i5][i6];
                slots[3] = new int[42];
                slots[4] = new int[6];
                int[] order = new int[12];
                order[0] = 41;
                order[1] = 57;
                order[2] = 65;
                order[3] = 25;
                order[4] = 22;
                order[5] = 37;
                order[6] = 58;
                order[7] = 42;
                order[8] = 34;
                order[9] = 74;
                order[10] = 44;
                order[11] = 29;
                int i4 = 0;
                // The first six values fill slot 5, the remaining six fill slot 6
                for (int i7 = 0; i7 < 2; i7++) {
                    // The counter i4 runs through 0 to 5 here. Slot 5 therefore holds rows {41,
                    // 57, 65} and {25, 22, 37}.
                    for (int i8 = 0; i8 < 3; i8++) {
                        ((int[][]) slots[5])[i7][i8] = order[i4++];
                    }
                }
                // The counter continues from 6 to 11, so slot 6 holds rows {58, 42, 34} and {74,
                // 44, 29}. Running these loops in the other order would swap the two grids.
                for (int i9 = 0; i9 < 2; i9++) {
                    for (int i10 = 0; i10 < 3; i10++) {
                        ((int[][]) slots[6])[i9][i10] = order[i4++];
                    }
                }
                return;
            }
            case 76: {
                Utils.initScene((short) 76, 1, 0, -1, 0, -1, 0, -1, this);
                slots[0] = null;
                state = (short) 7;
                limit = (short) 2;
                short[] ids = new short[5];
                ids[0] = (short) 7;
                ids[1] = (short) 28;
                ids[2] = (short) 29;
                ids[3] = (short) 31;
                ids[4] = (short) 38;
                // Slot 0 gets a separate five-entry copy of ids (7, 28, 29, 31, 38), so the local
                // array is not what is stored.
                slots[0] = new short[5];
                for (int i11 = 0; i11 < 5; i11++) {
                    ((short[]) slots[0])[i11] = ids[i11];
                }
                return;
            }
            case 78: {
                Utils.initScene((short) 78, 3, 0, -1, 1, 0, 0, -1, this);
                // Slot 1 has four nodes and slot 2 has four ints. Case 52 places an id 78 node in
                // its slot 0.
                slots[1] = new GameScene[4];
                slots[2] = new int[4];
                return;
            }
            case 80: {
                Utils.initScene((short) 80, 1, 0, -1, 1, 0, 0, -1, this);
                Dispatcher.setIntSlot0(0, 0, this);
                return;
            }
            case 86: {
                Utils.initScene((short) 86, 0, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 88: {
                Utils.initScene((short) 88, 6, 0, -1, 2, 0, 0, -1, this);
                slots[5] = new int[6];
                Dispatcher.setIntSlot0(1, -1, this);
                // Int slot 1 and all six entries of slot 5 start at -1.
                for (int i12 = 0; i12 < 6; i12++) {
                    ((int[]) slots[5])[i12] = -1;
                }
                return;
            }
            case 90: {
                Utils.initScene((short) 90, 1, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 91: {
                Utils.initScene((short) 91, 4, 0, -1, 3, 0, 0, -1, this);
                slots[3] = (int[][]) null;
                slots[2] = null;
                Dispatcher.setIntSlot0(1, -1, this);
                slots[3] = new int[1][128];
                // Slot 2 ends up holding 1 to 6, slot 3 holds one zeroed 128-entry row, and slot 1
                // holds an Actor linked back to this node.
                slots[2] = new int[6];
                ((int[]) slots[2])[0] = 1;
                ((int[]) slots[2])[1] = 2;
                ((int[]) slots[2])[2] = 3;
                ((int[]) slots[2])[3] = 4;
                ((int[]) slots[2])[4] = 5;
                ((int[]) slots[2])[5] = 6;
                slots[1] = new Actor(2);
                Actor actor3 = (Actor) slots[1];
                actor3.effect = this;
                return;
            }
            case 92: {
                // Id 92 sets short slots 3, 5, 6 and 7 to -1 and int slot 1 entry 4 to 1. It
                // allocates six nodes, 42 nodes, six Actors and six ints in slots 2, 9, 6 and 10.
                Utils.initScene((short) 92, 11, 11, 0, 12, 1, 0, -1, this);
                slots[2] = new GameScene[6];
                slots[9] = new GameScene[42];
                slots[6] = new Actor[6];
                slots[10] = new int[6];
                Utils.setShortSlot(5, (short) -1, this);
                Utils.setShortSlot(6, (short) -1, this);
                Utils.setShortSlot(7, (short) -1, this);
                Utils.setShortSlot(3, (short) -1, this);
                Dispatcher.setIntSlot1(4, 1, this);
                return;
            }
            case 94: {
                Utils.initScene((short) 94, 2, 0, -1, 0, -1, 0, -1, this);
                return;
            }
            case 99: {
                Utils.initScene((short) 99, 5, 0, -1, 6, 0, 0, -1, this);
                slots[2] = null;
                slots[3] = null;
                Dispatcher.setIntSlot0(4, 0, this);
                Buffer buffer2 = new Buffer(0);
                slots[1] = buffer2;
                return;
            }
            case 101: {
                Utils.initScene((short) 101, 8, 0, -1, 1, 0, 0, -1, this);
                // The Vector in slot 6 starts with capacity 0 and grows by 32 elements each time
                // it fills.
                slots[6] = new Vector(0, 32);
                return;
            }
            case 102:
                Utils.initScene((short) 102, 2, 0, -1, 6, 0, 0, -1, this);
                index = (short) 0;
                return;
            default:
                Utils.initScene((short) 103, 0, 0, -1, 0, -1, 0, -1, this);
                return;
        }
    }

    /**
     * Builds an id 63 node whose slot 1 is a zeroed byte array of length i, with i also kept in
     * int slot 0. A negative i throws NegativeArraySizeException after int slot 0 is set. The
     * second argument is not read.
     */
    public GameScene(int i, int i2) {
        Utils.initScene((short) 63, 2, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        Dispatcher.setIntSlot0(0, i, this);
        state = (short) 1;
        slots[1] = new byte[i];
    }

    /**
     * On end of media or stop, scans two owner groups in order: entry 0 of the shared context's
     * Slot array, then the first four nodes of this node's slot 1. For the first owner whose slot
     * 2 holds this Player, it flushes that owner and handles any pending work, then returns, so at
     * most one owner is handled per event.
     */
    public final void playerUpdate(Player player, String str, Object obj) {
        // The cast runs before the event check, so slot 1 must hold a GameScene array or null for
        // every event. For a match in group 1 the array needs at least four entries.
        GameScene[] scenes = (GameScene[]) slots[1];
        // Only finished or stopped playback is handled
        if (str != PlayerListener.END_OF_MEDIA && str != PlayerListener.STOPPED) {
            return;
        }
        int[] counts = {1, 4};
        int groupCount = counts.length;
        // Locking the shared context keeps the scan and updates from interleaving with other code
        // that locks the same object.
        synchronized (Dispatcher.getOrCreateContext()) {
            // 300 is the value of Player.PREFETCHED, the state a player returns to after stopping
            // or reaching the end. Any other state makes the call do nothing.
            if (player.getState() == 300) {
                for (int j = 0; j < groupCount; j++) {
                    // Trace for a player held by scenes[2]: j = 0, i2 = 0 checks the context
                    // slot's owner, then j = 1 checks scenes[0] and scenes[1] and matches at i2 =
                    // 2.
                    for (int i2 = 0; i2 < counts[j]; i2++) {
                        GameScene owner;
                        if (j == 0) {
                            owner = Utils.resolveSlot(((Slot[]) Dispatcher.getOrCreateContext().slots[1])[i2]).bodyRegion;
                        } else {
                            owner = scenes[i2];
                        }
                        // Identity comparison, so only the exact Player instance stored in the
                        // owner's slot 2 matches. A null owner is skipped.
                        if (owner != null && (Player) owner.slots[2] == player) {
                            Dispatcher.flushLocked(owner);
                            // Only a group 0 match copies the flag into the tail node's mask,
                            // refreshes it and sets the player loop from its pending state. A
                            // group 1 match goes straight to the pending check.
                            if (j == 0) {
                                Slot slot = ((Slot[]) Dispatcher.getOrCreateContext().slots[1])[i2];
                                short flag = Dispatcher.getFlagValue(((Slot[]) Dispatcher.getOrCreateContext().slots[1])[i2].tailRegion);
                                GameScene target = slot.tailRegion;
                                target.mask = flag;
                                Utils.refreshDisplay(target);
                                Slot slot2 = ((Slot[]) Dispatcher.getOrCreateContext().slots[1])[i2];
                                Dispatcher.setPlayerLoop(Utils.hasPending(((Slot[]) Dispatcher.getOrCreateContext().slots[1])[i2].tailRegion), slot2.tailRegion);
                            }
                            // The pending check uses the context Slot array at the same i2 for
                            // both groups, so a group 1 match at i2 reads that array's entry i2.
                            if (Utils.hasPending(((Slot[]) Dispatcher.getOrCreateContext().slots[1])[i2].tailRegion)) {
                                Utils.clearPending(((Slot[]) Dispatcher.getOrCreateContext().slots[1])[i2].tailRegion);
                            }
                            return;
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Any second argument other than 98 gives an id 27 node that keeps a copy of the source in
     * slot 2 and builds its table. With 98, it joins the source between two Dispatcher-made data
     * buffers, opens a stream from the result and reads two header ints.
     */
    public GameScene(Buffer source, int i) {
        if (i != 98) {
            Utils.initScene((short) 27, 4, 0, -1, 1, 0, 0, -1, this);
            slots[3] = null;
            slots[2] = new Buffer(source, 0);
            Dispatcher.initTable(this);
            return;
        }
        Utils.initScene((short) 98, 4, 0, -1, 5, 0, 0, -1, this);
        slots[1] = new byte[4];
        slots[2] = new Buffer(0);
        Buffer target = (Buffer) slots[2];
        // The written buffer is createData(46) followed by the source and then createData(47), in
        // that order.
        Buffer buffer = Utils.concatBuffers(source, Dispatcher.createData((short) 47));
        Utils.writeBuffer(Utils.concatBuffers(Dispatcher.createData((short) 46), buffer), target);
        Utils.readStream(0, this);
        // If readStream left slot 3 null, the int slots keep their earlier values and the stream
        // is not closed here.
        if ((InputStream) slots[3] != null) {
            // Int slots 1 and 4 both hold 4096 while the two readInt calls run. After the reads,
            // slot 2 moves forward by 8.
            Dispatcher.setIntSlot0(1, 4096, this);
            Dispatcher.setIntSlot0(4, Dispatcher.getIntSlot0(1, this), this);
            int first = Dispatcher.readInt(this);
            int second = Dispatcher.readInt(this);
            Dispatcher.setIntSlot0(2, Dispatcher.getIntSlot0(2, this) + 8, this);
            // Use the smaller of the two values unless the first one is zero
            int chosen = first != 0 && second >= first ? first : second;
            // Int slots 3 and 4 get the chosen value, and slot 1 gets the second header value.
            Dispatcher.setIntSlot0(4, chosen, this);
            Dispatcher.setIntSlot0(1, second, this);
            Dispatcher.setIntSlot0(3, chosen, this);
            Utils.closeStream(0, this);
        }
    }

    /**
     * Builds an id 4 node and passes the buffer, byte and int, plus true, to Utils.initFromBuffer.
     */
    public GameScene(Buffer source, byte b2, int i) {
        Utils.initScene((short) 4, 4, 0, -1, 4, 0, 0, -1, this);
        Utils.initFromBuffer(source, b2, i, true, this);
    }

    /**
     * Builds an id 85 node holding a copy of the buffer in slot 2, the count i in int slot 0 and
     * the shared node array in slot 1. Case 31 calls this with 3 and 85.
     */
    private GameScene(Buffer source, GameScene[] scenes, int i, int i2) {
        Utils.initScene((short) 85, 3, 0, -1, 2, 0, 0, -1, this);
        slots[1] = null;
        slots[2] = new Buffer(source, 0);
        Dispatcher.setIntSlot0(0, i, this);
        slots[1] = scenes;
    }

    /**
     * Builds an id 93 node by passing both buffers, plus false, to Utils.initFromPair.
     */
    public GameScene(Buffer first, Buffer second) {
        Utils.initScene((short) 93, 3, 0, -1, 1, 0, 0, -1, this);
        Utils.initFromPair(first, second, false, this);
    }

    /**
     * A fourth argument of 25 gives id 25; any other value gives id 42. Both branches then do the
     * same setup: buffers from i and i2, i3 into int slot 4, and 1 into int slot 3.
     */
    public GameScene(int i, int i2, int i3, int i4) {
        if (i4 != 25) {
            Utils.initScene((short) 42, 8, 0, -1, 6, 0, 0, -1, this);
            Dispatcher.initBuffers(i, i2, this);
            Dispatcher.setIntSlot0(4, i3, this);
            Dispatcher.setIntSlot0(3, 1, this);
            return;
        }
        Utils.initScene((short) 25, 8, 0, -1, 6, 0, 0, -1, this);
        Dispatcher.initBuffers(i, i2, this);
        Dispatcher.setIntSlot0(4, i3, this);
        Dispatcher.setIntSlot0(3, 1, this);
    }

    /**
     * Builds an id 64 node. Copies go to slot 1 from first, slot 3 from second, slot 2 from fifth
     * and slot 0 from fourth.
     */
    public GameScene(Buffer first, Buffer second, Buffer third, Buffer fourth, Buffer fifth, Sprite sprite) {
        Utils.initScene((short) 64, 4, 0, -1, 0, -1, 0, -1, this);
        slots[1] = new Buffer(first, 0);
        slots[3] = new Buffer(second, 0);
        slots[2] = new Buffer(fifth, 0);
        slots[0] = new Buffer(fourth, 0);
        new Buffer(third, 0);
    }

    /**
     * A last argument of 14 gives id 14; any other value gives id 70. Both pass the first five
     * values to Utils.initRange.
     */
    public GameScene(int i, int i2, int i3, int i4, int i5, int i6) {
        if (i6 != 14) {
            Utils.initScene((short) 70, 10, 0, -1, 8, 0, 0, -1, this);
            Utils.initRange(i, i2, i3, i4, i5, this);
            return;
        }
        Utils.initScene((short) 14, 10, 0, -1, 8, 0, 0, -1, this);
        Utils.initRange(i, i2, i3, i4, i5, this);
    }

    /**
     * Builds an id 68 node and spreads the extra values over int slots out of argument order: i3
     * goes to 9, i4 to 6, i5 to 7, i6 to 8, i7 to 4 and i8 to 5.
     */
    public GameScene(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        Utils.initScene((short) 68, 10, 0, -1, 10, 0, 0, -1, this);
        Dispatcher.initBuffers(i, i2, this);
        Dispatcher.setIntSlot0(3, 2, this);
        Dispatcher.setIntSlot0(9, i3, this);
        Dispatcher.setIntSlot0(6, i4, this);
        Dispatcher.setIntSlot0(7, i5, this);
        Dispatcher.setIntSlot0(4, i7, this);
        Dispatcher.setIntSlot0(8, i6, this);
        Dispatcher.setIntSlot0(5, i8, this);
    }
}
