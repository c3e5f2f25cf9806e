/*
 * Static helpers that drive objects held in numbered slots of SceneData and fields of GameObject.
 * They read bytes from a stream, an array or a nested scene, and count pattern runs. They also lay
 * out and flag child objects, record sorted scores, and step level values. Most results are
 * written back into the same slot arrays, and BattleAnimator.currentState and the root node's
 * subNode are shared across calls.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ActorLifecycle {

	/**
	 * Flags 30 read from the InputStream in slots[3], flags 21 recurse into the SceneData in
	 * slots[2], and any other value reads the byte array in slots[1].
	 */
	public static byte readByte(SceneData owner) {
		switch (owner.flags) {
		case 30:
			// The data is read from the stream chunk by chunk
			if (getInt0(2, owner) >= getInt0(4, owner)) {
				// reached the end of the chunk, load the next chunk
				closeStream(owner);

				// Next chunk
				setIntSlot(0, getInt0(0, owner) + 1, owner);
				loadResource(getInt0(0, owner), owner);
			}
			byte[] cbuf = (byte[]) owner.slots[1];
			try {
				// A zero-length read is retried. End of stream throws, but the empty catch ends
				// the loop, so cbuf[0] keeps its earlier content.
				while (true) {
					int cnum = ((InputStream) owner.slots[3]).read(cbuf, 0, 1);
					if (cnum >= 1)
						break;
					if (cnum < 0)
						throw new IOException();
				}
			} catch (Exception e) {
			}
			setIntSlot(2, getInt0(2, owner) + 1, owner);
			return cbuf[0];

		case 21:
			SceneData scene = (SceneData) owner.slots[2];
			return readByte(scene);
		}
		// Int slot 1 is the read cursor; it is advanced before the byte at the old position is
		// returned.
		byte[] buf = (byte[]) owner.slots[1];
		int p = getInt0(1, owner);
		setIntSlot(1, p + 1, owner);
		return buf[p];
	}

	/**
	 * Scans up to patLen positions after the offset in int slot 0, testing each with matchesRange.
	 * A zero met outside a run counts once and ends the scan. While phase is 0, back-to-back
	 * matches form one run; otherwise each match counts.
	 */
	private static int countRuns(SceneData me) {
		int count = 0;
		int patLen = arrayLength(((Grid)me.slots[2]).shorts);
		int tileLen = arrayLength(((Grid)me.slots[1]).shorts);
		boolean inRun = false;
		Grid g = ((Grid)me.slots[2]);
		for (int w = 1; w <  patLen + 1; w++) {
			int p = getInt0(0,me) + w;

			if (g.shorts[p] == 0 && !inRun) {
				count++;
				break;
			}
			if (BattleAnimator.matchesRange(g.shorts,getInt0(0,me) + w,tileLen, me)) {
				if (!inRun || me.phase != 0) {
					// new run
					count++;
				}
				inRun = true;
				// Skips the matched span: with tileLen 3 at w=2, w becomes 4 and then 5 after the
				// loop step.
				w += tileLen - 1;
			} else {
				inRun = false;
			}
		}
		return count;
	}

	// Add the given object in the list at the given index
	private static void insertChild(GameObject p, GameObject obj, int index) {
		BattleAnimator.setFlag(true, obj);
		// p.index is the child count, so origLength is the first free slot and the children array
		// must have room for it.
		int origLength = p.index++;
		short width = obj.itemHeight;

		// Move the objects right to make room for the new one
		for (int j = origLength; j > index; j--) {
			p.children[j] = p.children[j - 1];
			BattleAnimator.setPosition2((short) 0, (short) (j * width), p.children[j]);
		}
		p.children[index] = obj;
		BattleAnimator.setPosition2((short) 0, (short) (index * width), obj);

		refreshLinks(p);
		layoutChildren(p);
	}

	public static void initGameObject(GameObject p) {
		p.initialized = true;
		p.selectedIndex = -1;
		p.attributes = new short[29];
		p.enabled = true;
		p.counter = 0;
		p.visible = true;
		p.mode = 0;
		p.origin = new short[2];
		p.subNode = new GameObject(11);
		BattleAnimator.currentState.slots[3] = p;
		p.root = p;

		BattleAnimator.setBounds(BattleAnimator.bundleRef.bounds[0], BattleAnimator.bundleRef.bounds[1],
				BattleAnimator.bundleRef.bounds[2], BattleAnimator.bundleRef.bounds[3], p);

		SceneData dm = BattleAnimator.currentState;
		// The SceneData is created only when slots[2] is empty, so a repeat call keeps the
		// existing one.
		if ((SceneData) dm.slots[2] == null) {
			SceneData s = new SceneData(74);
			dm.slots[2] = s;
		}
	}

	public static void refreshLinks(GameObject obj) {
		if (obj.leadIndicator == null)
			return;
		boolean hasOverlap = false;
		// With no children hasOverlap stays false and both indicators are cleared. Otherwise any
		// nonzero offset on either axis sets both.
		if (obj.index > 0) {
			short[] r = new short[2];
			GameObject view = obj.viewport;
			computeOffsets(r, getNodeCells(obj), false, view);
			boolean left = (r[0] == 0);
			boolean right = (r[1] == 0);
			view = obj.viewport;
			computeOffsets(r, getNodeCells2(obj), true, view);
			boolean up = (r[0] == 0);
			boolean down = (r[1] == 0);
			hasOverlap = !(left && right && up && down);
		}
		BattleAnimator.setFlag(hasOverlap, obj.leadIndicator);
		BattleAnimator.setFlag(hasOverlap, obj.trailIndicator);
	}
	/**
	 * Clears the flag on all entries, then sets it on every entry that passes
	 * the row check and stores the number of such entries per row.
	 */
	public static void refreshRows(SceneData me) {
		SceneData stats = (SceneData) getRootNode().state.slots[6];
		for (int i = 0; i < getInt12(10, me); i++) {
			GameObject pn = ((GameObject[]) me.slots[10])[i];
			BattleAnimator.setFlag(false, pn);
		}
		// Exactly six rows are checked, and an entry passing several rows is counted in each of
		// them.
		for (int i = 0; i < 6; i++) {
			int numFound = 0;
			for (int j = 0; j < getInt12(10, me); j++) {
				boolean zz = checkRow(i, ((SceneData[]) me.slots[2])[j]);

				if (zz) {
					numFound++;
					GameObject pn = ((GameObject[]) me.slots[10])[j];
					BattleAnimator.setFlag(true, pn);
				}
			}
			((int[]) stats.slots[23])[i] = numFound;
		}
	}

	private static boolean applyValue(int value, SceneData me) {
		// Only accept a value while none is pending
		if (getInt0(4, me) == 0) {
			boolean valid = false;
			switch (me.flags) {
			case 65:
			case 67:
			case 15:
			case 75:
				valid = isValidKey(value);
				break;
			case 17:
				// -93 is accepted only while the object in slots[9] has a zero counter.
				valid = (value == -93 && ((GameObject) me.slots[9]).counter == 0)
						|| value == -11 || value == -12 || value == -15
						|| value == -14;
				break;
			default:
				valid = isValidKey(value);
			}
			if (valid) {
				setIntSlot(4, value, me);
				if (!BattleAnimator.checkPosition((GameObject) me.slots[2])) {
					BattleAnimator.addObserver((GameObject) me.slots[2], getRootNode().subNode);
				}
			} else {
				// A rejected value's result comes from isStopped instead.
				valid = isStopped(value);
			}
			return valid;
		}
		return true;
	}

	public static void recordScore(short score, SceneData me) {
		byte dgn = (byte) BattleAnimator.getShortAt(2,me);
		short[] temp = new short[9];
		for (int i = 0; i < 9; i++) {
			temp[i] = (short) ((int[][]) me.slots[36])[dgn][i];
		}
		// The per-index counter in slots[22] picks the slot the score overwrites. Then repeated
		// passes swap neighbours until a pass makes no swap. For example, [90,70,80] becomes
		// [90,80,70] after one swap.
		temp[((int[]) me.slots[22])[dgn]] = score;
		// Sort the scores in descending order
		int ccs = 1;
		while (ccs == 1) {
			ccs = 0;
			for (int i = 0; i < 8; i++) {
				if (temp[i + 1] > temp[i]) {
					short ssf = temp[i + 1];
					temp[i + 1] = temp[i];
					temp[i] = ssf;
					ccs = 1;
				}
			}
		}
		((int[]) me.slots[22])[dgn]++;
		// After the fifth recorded score the boolean flag for this index is set.
		if (((int[]) me.slots[22])[dgn] >= 5) {
			((boolean[]) me.slots[9])[dgn] = true;
		}
		for (int i = 0; i < 9; i++) {
			((int[][]) me.slots[36])[dgn][i] = temp[i];
		}
	}

	private static void finishTurn(SceneData me) {
		if ((GameObject) me.slots[9] != null) {
			int counter;
			// A negative counter is stored as 0 in int slot 7 before slots[9] is cleared.
			if (((GameObject) me.slots[9]).counter > 0) {
				counter = ((GameObject) me.slots[9]).counter;
			} else {
				counter = 0;
			}
			setIntSlot(7, counter, me);
			me.slots[9] = null;
		}
		// Only when phase is nonzero is an object popped from the getSlot(98307) scene and linked
		// to the root's subNode.
		if (me.phase != 0) {
			SceneData cardStack = getSlot(98307);
			GameObject g = (GameObject) BattleAnimator.popObject(1,
					(SceneData) cardStack.slots[1]);
			setActive3Ref(g, getRootNode().subNode);
			refreshChildren(cardStack);
		}
		BattleAnimator.detach(me);
	}

	public static void initPointers(SceneData me) {
		SceneData gm = (SceneData) me.slots[5];
		// Resetting int slot 1 before the three pops fixes which object goes to each target, so
		// their order matters.
		setIntSlot(1, 0, gm);
		GameObject g = (GameObject) BattleAnimator.popObject(-1, gm);
		me.slots[3] = (GameObject) g;
		g = (GameObject) BattleAnimator.popObject(-1, gm);
		((SceneData) me.slots[7]).slots[0] = g;
		g = (GameObject) BattleAnimator.popObject(-1, gm);
		((SceneData) me.slots[6]).slots[0] = g;
	}

	public static void updateLayout(SceneData me) {
		BattleAnimator.clearEntry(25, getInt12(25, me) + 1, me);

		int g;
		// Levels 1 to 5 map to 4, 6, 8, 10, 12. Level 6 and up use 15 + (level - 6) * 5, so level
		// 7 gives 20.
		switch (getInt12(25, me)) {
		case 1:
			g = 4;
			break;
		case 2:
			g = 6;
			break;
		case 3:
			g = 8;
			break;
		case 4:
			g = 10;
			break;
		case 5:
			g = 12;
			break;
		default:
			g = 15 + (getInt12(25, me) - 6) * 5;
			break;
		}
		BattleAnimator.clearEntry(7, g, me);

		// Same table for the following level
		switch (getInt12(25, me) + 1) {
		case 1:
			BattleAnimator.clearEntry(17, 4, me);
			break;
		case 2:
			BattleAnimator.clearEntry(17, 6, me);
			break;
		case 3:
			BattleAnimator.clearEntry(17, 8, me);
			break;
		case 4:
			BattleAnimator.clearEntry(17, 10, me);
			break;
		case 5:
			BattleAnimator.clearEntry(17, 12, me);
			break;
		default:
			BattleAnimator.clearEntry(17, 15 + (getInt12(25, me) + 1 - 6) * 5, me);
			break;
		}
		addCounter(g, me);
	}

	// Search in the luc table
	private static int searchIndex(int mm_keylo, short[] luc) {
		// Try the cached index and the one after it first
		if (luc[6] != 0xFFFFFFFF) {
			short guessIndex = luc[6];
			short upguess;
			short upguess2;

			if (guessIndex < luc[0] - 1)
				upguess = (short) (guessIndex + 1);
			else
				upguess = 0;

			if (luc[7 + guessIndex] <= mm_keylo
					&& (upguess == 0 || luc[7 + upguess] > mm_keylo)) {
				return guessIndex;
			} else {
				// doesn't match this guess, try the next index
				if (upguess < luc[0] - 1)
					upguess2 = (short) (upguess + 1);
				else
					upguess2 = 0;

				// For keys [10,20,30] with cache 0 and key 25, index 0 fails because 20 is not
				// above 25. Index 1 fits, since 20 ≤ 25 < 30, so it becomes the new cache.
				if (luc[7 + upguess] <= mm_keylo
						&& (upguess2 == 0 || luc[7 + upguess2] > mm_keylo)) {
					luc[6] = upguess;
					return upguess;
				}
			}
		}
		// Otherwise do a binary search
		int mm_keyi = luc[0] >> 1;
		int mm_u = luc[0] - 1, mm_l = 0;

		// With the same keys and key 25: 20 < 25 moves keyi to 2, then 30 > 25 sets u=1 and
		// keyi=1. Now l equals u at 1, which is returned.
		while (mm_u != mm_l) {
			int mm_tmp = luc[7 + mm_keyi];

			if (mm_tmp < mm_keylo) {
				mm_l = mm_keyi;
				int candidate = ((mm_u - mm_keyi) >> 1);
				if (candidate <= 0)
					mm_keyi += 1;
				else
					mm_keyi += candidate;
			} else if (mm_tmp > mm_keylo) {
				mm_u = mm_keyi - 1;
				mm_keyi = mm_u - ((mm_u - mm_l) >> 1);
			} else { // found
				luc[6] = (short) mm_keyi;
				return mm_keyi;
			}
		}

		if (mm_l == 0) {
			// No exact key match, so l now equals the key slot furthest left of
			// the match. If there is no such key at all, then l is 0.

			if (luc[7] > mm_keylo) {
				// This key is already to the right, so there are no slots left
				// of this key
				luc[6] = 0xFFFFFFFF;
				// A nonzero luc[5] that differs from the key gets one recursive lookup, and its
				// result replaces the -1.
				if (luc[5] != 0) {
					if (luc[5] != mm_keylo) {
						return searchIndex(luc[5], luc);
					}
				}
				return -1;
			}
		}
		// Cache and return the slot left of the key
		luc[6] = (short) mm_l;
		return mm_l;
	}

	public static void drawFrame(int frameIdx, Layer layer, short x, short y,
			short width, short height, boolean left, boolean up,
			boolean entireLayer, boolean doFullClipping, Asset asset) {
		// Each frame uses eight shorts starting at frameIdx * 8.
		int g = frameIdx << 3;
		short ex;
		short ey;
		if (left)
			ex = (short) (x + asset.frames[6 + g] - asset.frames[4 + g] - asset.frames[2 + g]);
		else
			ex = (short) (x + asset.frames[4 + g]);

		if (up)
			ey = (short) (y + asset.frames[7 + g] - asset.frames[5 + g] - asset.frames[3 + g]);
		else
			ey = (short) (y + asset.frames[5 + g]);

		// Whole-layer or full clipping passes entries 6 and 7, offsets relative to x and y, and
		// the clip rectangle; other calls draw at ex, ey directly.
		if (!entireLayer && !doFullClipping)
			BattleAnimator.drawClipped(asset.source,ex,
					ey, asset.frames[g + 0], asset.frames[g + 1],
					asset.frames[g + 2], asset.frames[g + 3], left, up, layer);
		else
			BattleAnimator.drawClippedOffset(asset.source,asset.frames[g + 6],
					asset.frames[g + 7], (short) (ex - x),
					(short) (ey - y), asset.frames[g + 0], asset.frames[g + 1],
					asset.frames[g + 2], asset.frames[g + 3], x, y, width, height,
					layer);
	}
}
