/*
 * Static helpers that read and update SceneData slot arrays and GameObject trees: they count
 * repeated inputs toward a trigger, save and load state through an MIDP RecordStore, attach MMAPI
 * Players, size scrollable child lists and enable their owner and second objects, route key codes
 * into rules, and draw runs of glyphs. Many methods start from the shared scene node at slot 6 of
 * the root node's store, so that node must be set up before they run. layoutChildren uses
 * computeOffsets to decide which of a list's owner and second objects to enable, and removeAt ends
 * by calling it. saveToStore writes and reads one fixed sequence: header tag, counter, then each
 * state entry.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class ActorLifecycle {

    /**
     * Int slot 3 of lk counts consecutive matching inputs and is reset to 0 on a non-matching one.
     * The method returns true only from the flags-24 branch, from canAdvance in the flags-16
     * branch, or through the flags-93 recursion.
     */
    public static boolean checkSoundTrigger(int i, SceneData lk) {
        byte byte0 = lk.flags;
        if (byte0 == 16) {
            // The counting runs only while int slot 9 is zero and object slot 12 is empty.
            if (getInt1(9, lk) == 0 && (SceneData) lk.slots[12] == null) {
                SceneData lk1 = (SceneData) getRootNode().store.slots[6];
                byte byte1 = getByte4(lk1);
                if (getSlotByIndex(lk1).phase == 0) {
                    switch (byte1) {
                    case 4: // '\004'
                    case 6: // '\006'
                    case 12: // '\f'
                    case 21: // '\025'
                    case 36: // '$'
                        // These inputs only raise the counter; this path still ends in the return
                        // false below.
                        if (i == 8 || i == 9 || i == 1 || i == 10 || i == 11 || i == 3 || i == 13 || i == 4 ||
                                i == 14 || i == 15 || i == 2 || i == 16) {
                            BattleAnimator.setCounter(3, getInt1(3, lk) + 1, lk);
                        } else if (byte1 == 12 && (i == 20 || i == 5 || i == 12)) {
                            BattleAnimator.setCounter(3, getInt1(3, lk) + 1, lk);
                            if (getInt1(3, lk) > 1)
                                return BattleAnimator.canAdvance(i, lk);
                        } else {
                            BattleAnimator.setCounter(3, 0, lk);
                        }
                        break;
                    }
                }
            }
            return false;
        }
        if (byte0 == 24) {
            SceneData lk2 = (SceneData) getRootNode().store.slots[6];
            byte byte3 = getByte4(lk2);
            // The else below belongs to the inner if, so when byte3 is neither 37 nor 25 the
            // counter is left unchanged. Example: with byte3 37, input 4 twice makes the counter 1
            // and then 2, and the second call returns true.
            if (byte3 == 37 || byte3 == 25)
                if (i == 4 || i == 3 || i == 11 || i == 13) {
                    BattleAnimator.setCounter(3, getInt1(3, lk) + 1, lk);
                    if (getInt1(3, lk) > 1) {
                        BattleAnimator.canAdvance(i, lk);
                        return true;
                    }
                } else {
                    BattleAnimator.setCounter(3, 0, lk);
                }
            return false;
        }
        if (byte0 == 93) {
            // either of the two linked nodes may fire the trigger
            boolean flag = ((SceneData) lk.slots[8]) != null && checkSoundTrigger(i, (SceneData) lk.slots[8])
                    || ((SceneData) lk.slots[9]) != null && checkSoundTrigger(i, (SceneData) lk.slots[9]);
            return flag;
        } else {
            return false;
        }
    }

    /**
     * A nonzero i writes the entries of slot 1 to the store named by slot 2, and zero reads them
     * back. The result is always true.
     */
    public static boolean saveToStore(int i, SceneData lk) {
        if (i != 0) {
            boolean flag = false;
            int j = 0;
            // The write happens only if at least one entry has a nonzero phase, so an all-idle
            // state never touches the store.
            for (; j < getInt0(0, lk); j++)
                if (((SceneData[]) lk.slots[1])[j].phase != 0) {
                    flag = true;
                    break;
                }

            if (flag) {
                // Mode 1 is used here for writing and mode 0 below for reading.
                SceneData lk1 = new SceneData((Grid) lk.slots[2], (byte) 1, sizeOf(lk));
                // record header tag
                BattleAnimator.writeInt(271302656, lk1);
                // The counter in int slot 1 is raised and saved before the entries, and a load
                // restores it from the same position.
                int i1 = getInt0(1, lk) + 1;
                setIntSlot(1, i1, lk);
                BattleAnimator.writeInt(i1, lk1);
                for (int k = 0; k < getInt0(0, lk); k++) {
                    BattleAnimator.writeState(lk1, ((SceneData[]) lk.slots[1])[k]);
                }
                BattleAnimator.stopAndRelease(lk1);
            }
            int l = 0;
        } else {
            boolean flag1 = true;
            RecordStore recordstore = null;
            try {
                // Opening with createIfNecessary false only checks that the store exists. If it
                // does not, flag1 stays false and nothing is read or cleared.
                recordstore = RecordStore.openRecordStore(textToString((Grid) lk.slots[2]), false);
            }
            catch (Exception _ex) {
                flag1 = false;
            }
            try {
                if (recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch (Exception _ex) {
                flag1 = false;
            }
            if (flag1) {
                SceneData lk2 = new SceneData((Grid) lk.slots[2], (byte) 0, sizeOf(lk));
                // The state is cleared before the header is checked, so a store with a different
                // tag leaves every entry cleared rather than loaded.
                BattleAnimator.clearAll(lk);
                if (isActive(lk2) &&
                        BattleAnimator.readInt(lk2) == 271302656) {
                    setIntSlot(1, BattleAnimator.readInt(lk2), lk);
                    for (int j1 = 0; j1 < getInt0(0, lk); j1++) {
                        BattleAnimator.readState(lk2, ((SceneData[]) lk.slots[1])[j1]);
                    }
                }
                BattleAnimator.stopAndRelease(lk2);
            }
            int k1 = 0;
        }
        return true;
    }

    /**
     * Entry j of the table has 8 shorts, of which 4 and 5 are fixed offsets and 2 and 3 are random
     * spans. Example: j = 2 uses entries 20 and 21 as offsets and 18 and 19 as spans.
     */
    public static void updateItemPosition(int i, SceneData lk) {
        SceneData lk1 = (SceneData) getRootNode().store.slots[6];
        GameObject lg = (GameObject) BattleAnimator.popObject(222, getLinked(lk1));
        Asset kl = lg.state;
        SceneData lk2 = BattleAnimator.getNode(lk1).cache;
        int j = BattleAnimator.getValue11(lk1);
        j = BattleAnimator.getFlags1(((SceneData[]) lk2.slots[2])[j]);
        short aword0[] = getByteAt2(getPointSize(lg));
        short word0 = (short) (aword0[0] + kl.entries[4 + (j << 3)]);
        short word1 = (short) (aword0[1] + kl.entries[5 + (j << 3)]);
        short word2 = randomShort((short) 0, kl.entries[2 + (j << 3)]);
        short word3 = randomShort((short) 0, kl.entries[3 + (j << 3)]);
        ((short[][]) lk.slots[9])[i][0] = (short) (word0 + word2);
        ((short[][]) lk.slots[9])[i][1] = (short) (word1 + word3);
        // A value of -1 marks a first placement, which is staggered to i * 10. Later placements
        // draw a random value from 0 to 10 instead.
        if (((int[]) lk.slots[5])[i] == -1) {
            ((int[]) lk.slots[5])[i] = i * 10;
            return;
        } else {
            ((int[]) lk.slots[5])[i] = randomRange(0, 10);
            return;
        }
    }

    /**
     * A level of 0 marks a node that has not been set up yet. Setting it to 1 first keeps the
     * refcount, sample and activation steps from running again.
     */
    public static void refreshState(SceneData lk, SceneData lk1) {
        SceneData lk2 = (SceneData) getRootNode().store.slots[6];
        if (lk.level != 0) {
            updateNode(lk);
        } else {
            lk.level = 1;
            if (!BattleAnimator.hasState(lk))
                BattleAnimator.updateRefCount(getInt0(1, lk), lk2);
            updateNode(lk);
            loadSampleBytes(false, lk);
            BattleAnimator.setActive3(true, (GameObject) lk.slots[5]);
            BattleAnimator.setActive3(true, (GameObject) lk.slots[6]);
        }
        lk2 = (SceneData) getRootNode().store.slots[6];
        byte byte0 = BattleAnimator.getByteValue2(lk2);
        int i = getInt0(1, lk);
        // Counter 18 counts consecutive refreshes for which the current entry's phase is nonzero,
        // and one with phase 0 resets it. The node's int slot 1 is then recorded for that entry in
        // slot 29.
        if (((SceneData[]) lk2.slots[20])[byte0].phase != 0) {
            BattleAnimator.setCounter(18, getInt1(18, lk2) + 1, lk2);
        } else {
            BattleAnimator.setCounter(18, 0, lk2);
        }
        ((int[]) lk2.slots[29])[byte0] = i;
    }

    /**
     * Each acquireLock is paired with a decrementCounter on every path, the early return included.
     */
    public static void attachPlayer(ObjectPool databytes, SceneData lk) {
        BattleAnimator.acquireLock();
        if ((SceneData) lk.slots[0] != null) {
            if (!BattleAnimator.isPlaying(lk)) {
                BattleAnimator.acquireLock();
                short word0 = lk.level;
                decrementCounter();
                if (word0 != 0 && !((GameObject) BattleAnimator.currentState.slots[3]).ready) {
                    playIfLoaded(lk);
                }
            } else {
                playIfLoaded(lk);
            }
            // Passing the pool that is already attached, with a Player already made, leaves the
            // Player untouched.
            if ((ObjectPool) lk.slots[1] == databytes && (Player) ((SceneData) lk.slots[0]).slots[2] != null) {
                decrementCounter();
                return;
            }
            // The old Player is stopped and released before it is replaced unless its state value
            // is 300.
            if (getPlayerState((SceneData) lk.slots[0]) != 300 && (Player) ((SceneData) lk.slots[0]).slots[2] != null) {
                BattleAnimator.stopAndRelease((SceneData) lk.slots[0]);
            }
        }
        lk.slots[1] = databytes;
        // A non-null pool attaches its listB node and creates that node's Player on first use.
        // Looping follows this node's phase.
        if ((ObjectPool) lk.slots[1] != null) {
            lk.slots[0] = databytes.listB;
            if ((Player) ((SceneData) lk.slots[0]).slots[2] == null)
                createPlayer((SceneData) lk.slots[0]);
            setLooping(lk.phase != 0, lk);
        } else {
            lk.slots[0] = null;
        }
        decrementCounter();
    }

    /**
     * The target chain is walked from lg up to lg1 to get lg's near-edge offset (k, i1) and
     * far-edge offset (k1, j2) inside lg1. aword0 gets, per axis, how far lg sticks out, or 0 when
     * it fits.
     */
    public static void computeOffsets(short aword0[], GameObject lg, boolean flag, GameObject lg1) {
        int j = 0;
        int l1 = 0;
        GameObject lg2 = lg.target;
        for (; lg2 != null && lg2 != lg1; lg2 = lg2.target) {
            j += lg2.column - lg2.height;
            l1 += lg2.damage - lg2.width;
        }

        int k1;
        int j2;
        // If lg1 is null or not an ancestor of lg, the walk ends at null and both outputs are
        // zero.
        if (lg2 == null) {
            aword0[0] = 0;
            aword0[1] = 0;
            return;
        }
        int k = j + lg.column - lg1.height;
        int i1 = l1 + lg.damage - lg1.width;
        k1 = k + lg.posX - lg1.posX;
        j2 = i1 + lg.speed - lg1.speed;
        boolean flag1 = lg.posX > lg1.posX;
        boolean flag2 = lg.speed > lg1.speed;
        int l2 = 0;
        int i3 = 0;
        // When lg is larger than lg1 on this axis, flag picks the far-edge offset and otherwise
        // the near one. Otherwise a positive k1 wins over a negative k. Example: k = -5 and k1 = 3
        // give 3.
        if (flag1) {
            l2 = flag ? k1 : k;
        } else {
            if (k < 0)
                l2 = k;
            if (k1 > 0)
                l2 = k1;
        }
        if (flag2) {
            i3 = flag ? j2 : i1;
        } else {
            if (i1 < 0)
                i3 = i1;
            if (j2 > 0)
                i3 = j2;
        }
        aword0[0] = (short) l2;
        aword0[1] = (short) i3;
    }

    /**
     * For lists that are not type 7, the vertical overflow of the active child enables second when
     * negative and that of the target enables owner when positive. Type 7 compares frame with the
     * first and last locked children instead.
     */
    public static void layoutChildren(GameObject lg) {
        if (lg.type != 7) {
            if (lg.owner != null && lg.index > 0) {
                short aword0[] = new short[2];
                GameObject lg1 = lg.first;
                computeOffsets(aword0, findActiveChild(lg), false, lg1);
                setEnabled(aword0[1] < 0, lg.second);
                lg1 = lg.first;
                computeOffsets(aword0, findTarget(lg), true, lg1);
                setEnabled(aword0[1] > 0, lg.owner);
            }
            return;
        }
        if (lg.owner != null) {
            boolean flag = (lg.mode & 2) != 0;
            if (!flag) {
                int i = lg.frame;
                int j = lg.index - 1;
                int k = -1;
                int l = -1;
                for (int i1 = 0; i1 < lg.index; i1++) {
                    if (l == -1 && lg.children[i1].locked)
                        l = i1;
                    if (k == -1 && lg.children[j - i1].locked)
                        k = j - i1;
                    // Since -1 has every bit set, l | k is -1 while either one is still unset, so
                    // the loop stops only once both are found. Example: l = -1 and k = 3 give -1,
                    // so the loop goes on.
                    if ((l | k) != -1)
                        break;
                }

                setEnabled(i < k, lg.owner);
                setEnabled(i > l, lg.second);
            } else {
                // Mode bit 2 enables both objects whatever the frame.
                setEnabled(true, lg.owner);
                setEnabled(true, lg.second);
            }
        }
    }

    /**
     * The node is wired to the first child of lg and the two children of lg2, and its first child
     * is placed inside lg1, the viewport.
     */
    public static void layoutNode(GameObject lg, Grid kvector) {
        GameObject lg1 = BattleAnimator.getNodeAt(0, lg);
        GameObject lg2 = BattleAnimator.getNodeAt(1, lg);
        GameObject lg3 = BattleAnimator.getNodeAt(0, lg2);
        GameObject lg4 = BattleAnimator.getNodeAt(1, lg2);
        short word0 = lg.posX;
        short word1 = lg.speed;
        short word5 = (short) word1;
        short word6 = lg2.speed;
        lg.owner = lg4;
        lg.second = lg3;
        lg.first = lg1;
        GameObject lg5 = lg.children[0];
        setParent(lg1, lg5);
        BattleAnimator.setAnimation(kvector, lg5);
        setPosition(word0, word1, lg5);
        int j = BattleAnimator.getSlotCount(lg5.pool);
        // When the content is too tall, the viewport shrinks to a multiple of j and lg2 moves to
        // the bottom edge. Example: word1 100, word6 10, j 8 give a height of 88 and lg2 at 90.
        if (lg5.width > word1 / j) {
            word5 = (short) (j * ((word1 - word6) / j));
            BattleAnimator.setPosition2(lg2.column, (short) (word1 - word6), lg2);
        }
        setPosition(word0, word5, lg1);
        BattleAnimator.layoutChildren(lg);
    }

    /**
     * Children all take the first child's height word7 with a gap i, so at least one child must
     * exist.
     */
    public static void layoutSpaced(GameObject lg, int i) {
        GameObject lg1 = BattleAnimator.getNodeAt(0, lg);
        GameObject lg2 = BattleAnimator.getNodeAt(1, lg);
        GameObject lg3 = BattleAnimator.getNodeAt(0, lg2);
        GameObject lg4 = BattleAnimator.getNodeAt(1, lg2);
        short word0 = lg.posX;
        short word1 = lg.speed;
        short word5 = word1;
        short word6 = lg2.speed;
        lg.owner = lg4;
        lg.second = lg3;
        lg.first = lg1;
        int j = lg.index;
        int k = 0;
        short word7 = getChildNode(0, lg).speed;
        // If the children overflow, the viewport holds only whole rows. Example: 5 rows of 20 with
        // gap 4 need 116 > 100. With word6 10 that gives 90 / 24 * 24 = 72.
        if (j * word7 + (j - 1) * i > word1) {
            int l = word7 + i;
            word5 = (short) ((word1 - word6) / l * l);
            BattleAnimator.setPosition2(lg2.column, (short) (word1 - word6), lg2);
        }
        setPosition(word0, word5, lg1);
        for (int i1 = 0; i1 < j; i1++) {
            GameObject lg5 = getChildNode(i1, lg);
            // Each child is placed at row offset k, which grows by word7 + i, so the rows sit at
            // 0, 24, 48 for the example above.
            BattleAnimator.setPosition2((short) 0, (short) k, lg5);
            setParent(lg1, lg5);
            k += word7 + i;
        }

        BattleAnimator.layoutChildren(lg);
    }

    private static void updateSelection(GameObject lg) {
        SceneData lk = lg.cache;
        int i = BattleAnimator.getValue22((SceneData) getRootNode().store.slots[6]);
        Grid kvector = getTextField(((SceneData[]) lk.slots[14])[i]);
        SceneData lk1 = (SceneData) getRootNode().store.slots[6];
        byte byte0 = getByte6(lk1);
        // The update runs only for byte values outside this set and only while the slot's phase is
        // 0. It hides object 195 and, when text exists and int slot 9 is not positive, shows it on
        // object 196.
        if (byte0 != 1 && byte0 != 2 && byte0 != 4 && byte0 != 16 && byte0 != 5 && byte0 != 14 && byte0 != 15) {
            if (getSlotByIndex(lk1).phase == 0) {
                SceneData lk2 = getLinked(lk1);
                GameObject lg1 = (GameObject) BattleAnimator.popObject(196, lk2);
                GameObject lg2 = (GameObject) BattleAnimator.popObject(195, lk2);
                BattleAnimator.setActive3(false, lg2);
                if (kvector != null && getInt1(9, BattleAnimator.getNode(lk1).cache) <= 0)
                    BattleAnimator.setAnimation(kvector, lg1);
            }
        }
    }

    public static void loadSampleBytes(boolean flag, SceneData lk) {
        SceneData lk1 = (SceneData) getRootNode().store.slots[6];
        // Nothing is loaded when mode 1 is nonzero or the mapped index j is negative.
        if (BattleAnimator.getMode(1, lk1) != 0) {
            return;
        }
        SceneData lk2 = BattleAnimator.getResourceNode(lk1);
        int i = getInt0(1, lk);
        int j = ((int[]) lk1.slots[31])[i];
        if (j < 0) {
            return;
        }
        byte abyte0[];
        if (flag) {
            // The resource id is a base plus the entry's offset from slot 26. Example: an offset
            // of 2 gives 373 when flag is set and 379 when it is not.
            abyte0 = (byte[]) BattleAnimator.popObject(371 + ((int[]) lk1.slots[26])[j], lk2);
        } else {
            abyte0 = (byte[]) BattleAnimator.popObject(377 + ((int[]) lk1.slots[26])[j], lk2);
        }
        ((GameObject) lk.slots[4]).sprite.load(abyte0);
        ((GameObject) lk.slots[3]).sprite.load(abyte0);
    }

    public static void refreshChildren(SceneData lk) {
        SceneData lk1 = (SceneData) getRootNode().store.slots[5];
        // The packed value is taken before int slot 1 is changed below, and the test at 384
        // compares against this earlier value.
        short word0 = BattleAnimator.getPackedValue(lk);
        setIntSlot(1, computeOffset(getInt0(1, lk), -1, 16383, 0), lk);
        // Only the low 14 bits (mask 16383) decide whether the node has reached zero. Bit 0x4000
        // is then one of the conditions for detaching.
        int i = BattleAnimator.extractBits(getInt0(1, lk), 16383, 0);
        int j = getIndex(lk);
        if (i == 0 && !BattleAnimator.isAboveZero(j, lk1))
            BattleAnimator.detachChild(lk);
        if (i == 0 && BattleAnimator.isAboveZero(j, lk1)) {
            boolean flag = false;
            if ((getInt0(1, lk) & 0x4000) != 0 && word0 != BattleAnimator.getShortValue())
                flag = true;
            if (flag)
                BattleAnimator.detachChild(lk);
        }
        int ai[] = new int[5];
        // Up to five related indices are filled into ai, and each of those nodes gets the same
        // treatment through recursion.
        int k = BattleAnimator.getSequence(j, ai, lk1);
        for (int l = 0; l < k; l++)
            refreshChildren(getChildByIndex(ai[l], lk1));

    }

    /**
     * The reads from lk come in a fixed order: length, two shorts and a flag, then the byte runs
     * copied below. Changing the order would shift every later field.
     */
    public static void buildDataChunk(SceneData lk, ImageLayer gllayer) {
        byte abyte1[] = null;
        int i = BattleAnimator.readInt(lk);
        int j = i;
        short word0 = BattleAnimator.getShortField(lk);
        short word1 = BattleAnimator.getShortField(lk);
        boolean flag = isNonZero(lk);
        boolean flag1 = false;
        int l = 33;
        // word0 reserves 3 bytes per entry plus 12 bytes that are skipped, not written. Example:
        // word0 = 2 gives k = 18 and l = 51.
        int k = word0 * 3;
        if (word0 > 0) {
            k += 12;
            l = 33 + k;
        }
        // word1 bytes plus 4 are copied as their own section, so they are taken out of the j bytes
        // copied later. The extra 12 cover that section's framing.
        if (word1 > 0) {
            flag1 = true;
            l += word1 + 12;
            j = i - (word1 + 4);
        }
        // The size works out to l + j - 3.
        byte abyte0[] = new byte[l + (4 + j - 21 + 10 + 4)];
        // the write helpers return the offset just past what they wrote
        int j1 = writeBytes(lk, 17, abyte0, writeUtf16("", abyte0, 0)) + k;
        if (flag1) {
            abyte0[j1++] = 0;
            abyte0[j1++] = 0;
            // The word1 length is written big-endian in four bytes whose two high bytes are zero.
            abyte0[j1++] = (byte) (word1 >>> 8);
            abyte0[j1++] = (byte) (word1 & 0xFF);
            j1 = writeBytes(lk, word1 + 4, abyte0, writeUtf16("", abyte0, j1));
        }
        writeUtf16("", abyte0, writeBytes(lk, j - 21, abyte0, writeUtf16("", abyte0, writeBytes(lk, 4, abyte0, j1))));
        abyte1 = (byte[]) BattleAnimator.readObject((byte) 33, false, false, lk);
        BattleAnimator.loadImage(abyte0, abyte1, gllayer);
        // The buffer is kept on the layer only when the flag read from lk is nonzero. Otherwise
        // data becomes null after loadImage has used it.
        if (!flag)
            abyte0 = null;
        gllayer.data = abyte0;
    }

    private static void releaseResources(SceneData lk) {
        // The work runs only while bit value 2 of int slot 0 is set, and the last line clears that
        // bit, so a second call returns at once.
        if ((getInt0(0, lk) & 2) == 0) {
            return;
        }
        GameObject lg = getRootNode();
        SceneData lk1 = (SceneData) lg.store.slots[5];
        BattleAnimator.clearEntry(98307, lk1);
        BattleAnimator.clearEntry(-2146336742, lk1);
        BattleAnimator.clearEntry(32769, lk1);
        SceneData lk2 = (SceneData) lg.store.slots[11];
        BattleAnimator.resetHandler(lk2);
        releaseHandle(lk2);
        SceneData lk3 = (SceneData) lk2.slots[1];
        // The linked child is refreshed once and then detached from lk3, so a later call skips it.
        if ((SceneData) lk3.slots[2] != null) {
            refreshChildren((SceneData) lk3.slots[2]);
            lk3.slots[2] = null;
        }
        BattleAnimator.clearEntry(163845, lk1);
        setIntSlot(0, getInt0(0, lk) & -3, lk);
    }

    /**
     * A zero shift returns at once. A positive int slot 9 selects the layout with a count in int
     * slot 10, and otherwise there are six fixed objects plus up to twelve optional ones.
     */
    private static void shiftChildren(short word0, short word1, SceneData lk) {
        if (word0 == 0 && word1 == 0) {
            return;
        }
        if (getInt1(9, lk) > 0) {
            for (int i = 0; i < 42; i++) {
                if (((SceneData[]) lk.slots[14])[i] != null)
                    shiftNode(word0, word1, true, ((SceneData[]) lk.slots[14])[i]);
            }

            for (int i = 0; i < getInt1(10, lk); i++)
                moveRelative(word0, word1, ((GameObject[]) lk.slots[10])[i]);

        } else {
            for (int j = 0; j < 42; j++) {
                if (((SceneData[]) lk.slots[14])[j] != null)
                    shiftNode(word0, word1, false, ((SceneData[]) lk.slots[14])[j]);
            }

            for (int k = 0; k < 6; k++)
                moveRelative(word0, word1, ((GameObject[]) lk.slots[9])[k]);

            for (int l = 0; l < 12; l++) {
                if (((GameObject[]) lk.slots[11])[l] != null)
                    moveRelative(word0, word1, ((GameObject[]) lk.slots[11])[l]);
            }

        }
    }

    /**
     * Key 0 is not handled and returns false. Keys 24 and 25 change the level by plus or minus 51
     * only when flag is false, and are then consumed.
     */
    public static boolean handleKeyEvent(int i, boolean flag, GameObject lg) {
        if (i == 0)
            return false;
        if (i == 24) {
            if (!flag) {
                SceneData lk = (SceneData) BattleAnimator.currentState.slots[4];
                BattleAnimator.setLevel((short) (lk.status + 51), lk);
            }
            return true;
        }
        if (i == 25) {
            if (!flag) {
                SceneData lk1 = (SceneData) BattleAnimator.currentState.slots[4];
                BattleAnimator.setLevel((short) (lk1.status - 51), lk1);
            }
            return true;
        }
        // A nonzero entry in scores replaces the code passed to the rules, while frame keeps the
        // raw key. Example: scores[5] = 40 sends 40 but stores 5.
        int j = i;
        if (lg.scores[i] != 0)
            j = lg.scores[i];
        int k = lg.frame;
        GameObject lg1 = lg.down;
        if (flag) {
            // A flag-true call that matches the stored key clears frame and fires rule -121.
            if (k == i) {
                lg.frame = 0;
                applyRule(lg1, -121, j, lg1);
            } else if (lg.paused) {
                handleKeyEvent(k, true, lg);
            }
        } else if (k != 0) {
            handleKeyEvent(k, true, lg);
            if (!lg.paused)
                handleKeyEvent(i, false, lg);
        } else {
            lg.frame = i;
            lg.timer = 0x7fffffff;
            applyRule(lg1, -120, j, lg1);
            // Rule -119 fires only if rule -120 left down unchanged.
            if (lg.down == lg1)
                applyRule(lg1, -119, j, lg1);
        }
        return true;
    }

    public static void updateStatus(SceneData lk) {
        SceneData lk1 = (SceneData) getRootNode().store.slots[6];
        SceneData lk2 = getLinked(lk1);
        GameObject lg = (GameObject) BattleAnimator.popObject(214, lk2);
        // The value i is shown as text on object 214, and object 12 of child 15 is visible only
        // when i is positive.
        int i = BattleAnimator.getIndexed28(lk1);
        BattleAnimator.setAnimation(new Grid(i, 1), lg);
        GameObject lg1 = (GameObject) BattleAnimator.popObject(213, lk2);
        byte byte0 = BattleAnimator.getByteValue2(lk1);
        Layer gllayer = (Layer) BattleAnimator.popObject(201 + ((int[]) lk1.slots[26])[byte0], lk2);
        setEffect(gllayer, lg1);
        GameObject lg2 = (GameObject) BattleAnimator.popObject(12, getChild15(lk1));
        if (i <= 0) {
            BattleAnimator.setActive3(false, lg2);
            return;
        } else {
            BattleAnimator.setActive3(true, lg2);
            return;
        }
    }

    public static void shiftNode(short word0, short word1, boolean flag, SceneData lk) {
        if (word0 == 0 && word1 == 0) {
            return;
        }
        // With flag set, only the object in slot 3 moves. Otherwise slots 4 and 5 move and slot 6
        // is centred again. Example: damage 40 and speed 30 in slot 5 with slot 6 speed 10 place
        // slot 6 at 50.
        if (flag) {
            moveRelative(word0, word1, (GameObject) lk.slots[3]);
        } else {
            moveRelative(word0, word1, (GameObject) lk.slots[4]);
            moveRelative(word0, word1, (GameObject) lk.slots[5]);
            // centre slot 6 vertically on slot 5
            int i = ((GameObject) lk.slots[5]).damage + (((GameObject) lk.slots[5]).speed - ((GameObject) lk.slots[6]).speed) / 2;
            BattleAnimator.setPosition2(((GameObject) lk.slots[5]).column, (short) i, (GameObject) lk.slots[6]);
        }
    }

    public static void setContentType(SceneData lk, ObjectPool databytes) {
        String s = null;
        // The first int selects the MIME type string, and codes 9, 11, 12 and any unknown code get
        // "Undefined". The second int is the byte count of the data that follows.
        switch (BattleAnimator.readInt(lk)) {
        case 0: // '\0'
            s = "audio/x-wav";
            break;

        case 1: // '\001'
            s = "audio/midi";
            break;

        case 8: // '\b'
            s = "audio/mpeg";
            break;

        case 5: // '\005'
            s = "audio/x-tone-seq";
            break;

        case 7: // '\007'
            s = "text/x-imelody";
            break;

        case 6: // '\006'
            s = "application/x-smaf";
            break;

        case 3: // '\003'
            s = "";
            break;

        case 4: // '\004'
            s = "audio/aac";
            break;

        case 10: // '\n'
            s = "audio/amr";
            break;

        case 9: // '\t'
        case 11: // '\013'
        case 12: // '\f'
        default:
            s = "Undefined";
            break;
        }
        databytes.listB = new SceneData(76);
        databytes.listB.slots[1] = s;
        databytes.listB.slots[0] = BattleAnimator.readBytes(BattleAnimator.readInt(lk), lk);
    }

    /**
     * j is the glyph count. Zero draws nothing, and a negative count draws the rest of the text
     * from i.
     */
    public static void drawGlyphs(Layer gllayer, Grid kvector, short word0,
                                   short word1, int i, int j, ObjectPool databytes) {
        SceneData lk = databytes.listA;
        Asset kl = databytes.state;
        if (j == 0)
            return;
        if (j < 0)
            j = textLength(kvector.shorts) - i;
        boolean flag = true;
        int k = 0;
        do {
            int l = i + k++;
            short word2 = filterChar(kvector.shorts[l], lk);
            // A character filtered to 0, or with no glyph (index 65535), is skipped and does not
            // move the pen.
            if (word2 != 0) {
                int i1 = findIndex(word2, lk);
                if (i1 != 65535) {
                    short word3 = word0;
                    short word4 = kl.entries[6 + (i1 << 3)];
                    short word5 = kl.entries[4 + (i1 << 3)];
                    // Only the first drawn glyph is shifted left by its entry-4 offset. Each glyph
                    // then moves the pen by width plus offset. Example: x 10, offset 2, width 6
                    // draws at 8 with the next x at 16.
                    if (flag)
                        word3 = (short) (word3 - word5);
                    drawRegion(i1, gllayer, word3, word1, word4, kl.entries[7 + (i1 << 3)], false, false, false, false, kl);
                    word0 = (short) (word3 + word4 + word5);
                    flag = false;
                }
            }
        } while (--j != 0);
    }

    /**
     * Later children move down one place and are repositioned at index times the removed child's
     * height, so all children are taken to share that height.
     */
    public static void removeAt(GameObject lg, int i) {
        BattleAnimator.setActive3(false, lg.children[i]);
        int j = lg.index;
        int k = lg.children[i].speed;
        for (; i < j - 1; i++) {
            lg.children[i] = lg.children[i + 1];
            BattleAnimator.setPosition2((short) 0, (short) (i * k), lg.children[i]);
        }

        // The count drops before refreshList and layoutChildren so that both see the shortened
        // list.
        lg.index = j - 1;
        refreshList(lg);
        layoutChildren(lg);
    }
}
