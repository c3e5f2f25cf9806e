/*
 * Static routines that work on shared ModelData and Unit state kept in indexed slots and in
 * Chooser's short and int fields. They cover resetting and dealing a round, passing the turn to
 * the next active entry, and routing events along chains of units linked through enemy references.
 * Other routines toggle a unit's active state, build and cache product lists from a
 * comma-separated property, and set pause-menu visibility. The rest save or load entries through a
 * RecordStore and map commands onto board elements. dealCards always runs resetState first and
 * finishState last, so dealt values sit on a freshly cleared state.
 */
import javax.microedition.rms.RecordStore;

public final class BrowserCore {

	// Reset the game state
	public static void resetState(ModelData data) {
		Chooser.putShort(4, (short) 0, data);
		Chooser.putShort(3, (short) 0, data);
		Chooser.putShort(1, (short) 0, data);
		Chooser.putInt(2, -1, data);
		Chooser.putInt(8, -1, data);
		Chooser.putInt(6, -1, data);
		Chooser.putInt(21, -1, data);
		data.phase = 0;
		Chooser.putInt(18, 0, data);
		Chooser.putInt(19, 0, data);
		Chooser.putInt(24, 0, data);
		Chooser.putInt(20, -1, data);
		Chooser.putInt(3, -1, data);
		Chooser.putInt(23, 0, data);

		// Each per-slot array in slots 30, 23, 28, 4, 22, 9 must hold at least six entries and
		// slot 35 six rows of nine, or an ArrayIndexOutOfBoundsException is thrown.
		for (int kk = 0; kk < 6; kk++) {
			((int[])data.slots[30])[kk] = 0;

			((int[])data.slots[23])[kk] = 0;

			((int[])data.slots[28])[kk] = 0;
			((boolean[])data.slots[4])[kk] = false;

			for (int x = 0; x < 9; ++x)
				((int[][])data.slots[35])[kk][x] = 0;
			((int[])data.slots[22])[kk] = 0;
			((boolean[])data.slots[9])[kk] = false;

			Chooser.putInt(7, 0, data);
			Chooser.putInt(16, 0, data);
		}

		// The two entries of slots 8, 3, 2, 7, 5, 6 and 10 take one of two presets chosen by
		// isReversed: all false with byte 0 when reversed, otherwise all true with byte 2.
		for (int kk = 0; kk < 2; kk++) {
			if (Chooser.isReversed(data)) {
				((boolean[])data.slots[8])[kk] = false;
				((byte[])data.slots[10])[kk] = 0;
				((boolean[])data.slots[3])[kk] = false;
				((boolean[])data.slots[2])[kk] = false;
				((boolean[])data.slots[7])[kk] = false;
				((boolean[])data.slots[5])[kk] = false;
				((boolean[])data.slots[6])[kk] = false;
			} else {
				((boolean[])data.slots[8])[kk] = true;
				((byte[])data.slots[10])[kk] = 2;
				((boolean[])data.slots[3])[kk] = true;
				((boolean[])data.slots[2])[kk] = true;
				((boolean[])data.slots[7])[kk] = true;
				((boolean[])data.slots[5])[kk] = true;
				((boolean[])data.slots[6])[kk] = true;
			}
		}

		// Slots 31 and 32 need at least 42 entries; every entry of 31 becomes -1 and every entry
		// of 32 becomes 0.
		for (int scanIndex = 0; (scanIndex < 42); scanIndex++) {
			((int[])data.slots[31])[scanIndex] = -1;
			((int[])data.slots[32])[scanIndex] = 0;
		}

		for (int kk = 0; kk < 6; kk++) {
			((int[])data.slots[24])[kk] = -1;
		}

		// Whatever resetSlots leaves in slots 33, 34 and 29 for the first six entries is
		// overwritten by the loop below.
		resetSlots(data);

		for (int i = 0; i < 6; i++) {
			((int[])data.slots[33])[i] = 0;

			((int[])data.slots[34])[i] = 0;

			((int[])data.slots[29])[i] = -1;
		}

		Chooser.putInt(22, 0, data);
	}

	/**
	 * Passes play to the next entry in slots[20] whose phase is non-zero, starts its clock if its
	 * state is non-zero, or else may play an automatic move.
	 */
	private static void advanceTurn(ModelData data) {
		ModelData next = ((ModelData)data.slots[11]);

		setField(2, -1, next);
		setField(3, -1, next);

		setPaused(false, data);

		// Move on to the next slot whose phase is set
		do {
			// Short field 1 is the current index and wraps to 0 past count - 1, where count is
			// short field 6; with count 3, index 2 becomes 3, which exceeds 2, so it resets to 0.
			// At least one entry must have a non-zero phase or this loop never ends.
			Chooser.putShort(1, (byte)((byte)Chooser.getShort(1, data) + 1), data);
			if ((byte)Chooser.getShort(1, data) > ((byte)Chooser.getShort(6, data) - 1))
				Chooser.putShort(1, (short)0, data);
		} while (((ModelData[])data.slots[20])[((byte)Chooser.getShort(1, data))].phase == 0);

		ModelData aui = ((ModelData[])data.slots[20])[((byte)Chooser.getShort(1, data))];

		if (aui.state != 0) {
			// Int field 9 equal to 2 gives the clock holder in slots[11] state 1; any other value
			// gives state 0.
			if (getIntField(9, data) == 2)
				((ModelData)data.slots[11]).state = (short)1;
			else
				((ModelData)data.slots[11]).state = (short)0;

			ModelData clock = (ModelData)data.slots[11];
			// The clock starts on the view of the Unit in slots[12], keyed by the current index
			// and by int field 0 of the chosen entry.
			Chooser.startClock(((Unit)data.slots[12]).view, 6, (byte)Chooser.getShort(1, data), Chooser.getInt(0, aui), clock);
		}

		data.phase = 0;
		hasEntry(((Unit)data.slots[12]).content);
		Chooser.refresh(((Unit)data.slots[12]).content);

		// The automatic move only runs when short field 3 is neither 4 nor 6 and the chosen
		// entry's state is 0.
		if ((((byte)Chooser.getShort(3, data) != 4) && ((byte)Chooser.getShort(3, data) != 6)) && (aui.state == 0)) {
			ModelData mUserInterface = ((Unit)data.slots[12]).view;
			int kk = findBestSlot(mUserInterface);

			// Only a positive result from findBestSlot is played, with the view enabled and its
			// limit set to 1.
			if (kk > 0) {
				Chooser.setEnabled(true, mUserInterface);
				mUserInterface.limit = 1;
				Chooser.playMove(kk, mUserInterface);
			}
		}

		// endTurn runs in every case, after any clock start or automatic move.
		Chooser.endTurn(data);
	}

	/**
	 * Routes an event by the source's type: 11 handles item selection, 2 sets a checked flag, 7
	 * manages the chain of units linked through enemy, and 1 falls back to the default dispatch.
	 */
	public static boolean dispatchEvent(Unit owner, int state, int param, Unit source) {
		if (source.type == 11) {
			if (-124 == state) {
				// The source's score holds its item count; the first item matchesNode accepts is
				// selected and -111 is sent, then kk is set to score so the loop stops after that
				// first match.
				for (int kk = 0; kk < source.score; ++kk) {
					if (matchesNode(owner, Chooser.getItem(kk, source)) == true) {
						selectItem(kk, source.moved, source);
						Chooser.sendEvent(source, -111, param, source);
						kk = source.score;
					}
				}
			}
			// Type 11 always ends in the default dispatch, whether or not a match was found.
			return Chooser.defaultDispatch(owner, state, param, source);
		}

		if (source.type == 2) {
			// States -121 to -119 with param 5 set the checked flag: false for -121, true for -120
			// and -119.
			if ((state >= -121) && (state <= -119)) {
				if (param == 5) {
					Chooser.setChecked(state != -121, source);
					return true;
				}
			}
		} else if (source.type == 7) {
			switch (state) {
			case -118:
				setParent(null, owner);
				return true;
			case -117: {
				Unit son = getRootNode();

				// The root's phase picks the candidate: phase 1 uses the root's enemy, any other
				// phase uses the source's enemy.
				byte savePhase = son.phase;
				Unit candidate = null;

				if (savePhase == 1)
					candidate = son.enemy;
				else
					candidate = ((Unit)source).enemy;

				if (candidate != null) {
					Unit candidate2 = null;
					// The candidate's anchor is carried over to the source only when the source
					// has no anchor of its own.
					if (((Unit)source).anchor == null)
						candidate2 = candidate.anchor;

					// In phase 1 the candidate gets -116, which unlinks its chain, and the root
					// then points at the source; phase 2 detaches the candidate instead.
					if (savePhase == 1) {
						Chooser.sendEvent(candidate, -116, -1, source);
						son.enemy = source;
					} else if (savePhase == 2) {
						setParent(null, candidate);
					}

					if (candidate2 != null)
						setParent(candidate2, source);
				}

				// Whichever branch ran, the root's scale is cleared, the source is linked under
				// the root and the root's phase returns to 0.
				son.scale = 0;

				linkNode(source, getRootNode());

				son.phase = 0;
				return true;
			}
			case -116:
				// Walks the enemy chain from owner to source, clearing each link before sending
				// -118, which detaches that node; source must be reachable from owner through
				// enemy links.
				for (Unit node = owner; node != source;) {
					Unit next = node.enemy;
					node.enemy = null;
					Chooser.sendEvent(node, -118, -1, next);
					node = next;
				}

				return true;
			case -115:
				// A source that still has an enemy is detached and the same event is passed on to
				// that enemy, so -115 travels down the chain to the first unit with no enemy.
				if (((Unit)source).enemy != null) {
					setParent(null, source);
					Chooser.sendEvent(owner, state, param, ((Unit)source).enemy);
				} else {
					// At the end of the chain, the root's old enemy chain is unlinked with -116
					// and the root takes the source as its enemy.
					Unit masterUnit = getRootNode();

					Chooser.sendEvent(masterUnit.enemy, -116, -1, source);
					masterUnit.enemy = source;

					masterUnit.phase = 0;

					masterUnit = getRootNode();

					Unit current = masterUnit.enemy;
					Unit target = current.enemy;

					// If the new enemy has an enemy of its own, the root enters phase 1 and sends
					// -117 with param -3 to it; otherwise the root's enemy is cleared and the
					// current unit detached.
					if (target != null) {
						masterUnit = getRootNode();

						masterUnit.phase = 1;

						linkNode(masterUnit, getRootNode());
						Chooser.sendEvent(masterUnit.enemy, -117, -3, target);
					} else {
						linkNode(masterUnit, getRootNode());

						masterUnit.enemy = null;
						setParent(null, current);
					}
				}
				return true;
			}
		} else if (source.type == 1)
			return Chooser.defaultDispatch(owner, state, param, source);

		// Type 2 with other states or params, unmatched type 7 states and any other type return
		// false.
		return false;
	}

	public static void setActive(boolean isActive, Unit source) {
		// Nothing happens when paused already equals isActive; otherwise paused takes the value of
		// isActive.
		if (source.paused != isActive) {
			source.paused = isActive;

			if (isActive == true) {
				invalidate(source);

				// On activation the bounds array is refreshed in place from measure(speed,
				// cooldown).
				short[] bounds = source.bounds;
				short[] measured = measure(source.speed, source.cooldown);
				bounds[0] = measured[0];
				bounds[1] = measured[1];

				Unit targetUnit = source;
				// Only type 10 units go on to release the resource in buffer slot 11, zero the
				// priority in slot 6 and send action -94 to slot 4.
				if (source.type == 10) {
					targetUnit = source;
					invalidate((Unit)targetUnit);
					releaseResource(((ModelData)targetUnit.buffer.slots[11]));
					((ModelData)((Unit)targetUnit).buffer.slots[6]).priority = (byte)0;
					handleAction(-94, (ModelData)((Unit)targetUnit).buffer.slots[4]);
				} else
					return;
			} else {
				Unit targetUnit = source;
				if (targetUnit.type == 10) {
					targetUnit = source;
					ModelData active = findActive(((ModelData)((Unit)targetUnit).buffer.slots[13]));
					// The active entry found in buffer slot 13 is dropped when Chooser isn't ready
					// or the priority is already non-zero.
					if ((Chooser.isReady() == false) || (((ModelData)((Unit)targetUnit).buffer.slots[6]).priority != 0)) {
						targetUnit = source;
						active = null;
					}

					targetUnit = source;
					if (active != null) {
						// Priority becomes 1 and flag 2 is set on slot 11 only when the active
						// entry has flag 2, its kind is none of 5, 6, 24, 7 or 14, and the linked
						// node check passes.
						if (Chooser.hasFlag(2, active)) {
							if ((Chooser.getKind(active) != 5) && (Chooser.getKind(active) != 6)) {
								if (((Chooser.getKind(active) != 24) && (Chooser.getKind(active) != 7)) && (Chooser.getKind(active) != 14)) {
									if (hasLinkedNode((ModelData)((ModelData)((Unit)targetUnit).buffer.slots[11]).slots[1])) {
										((ModelData)((Unit)targetUnit).buffer.slots[6]).priority = (byte)1;
										Chooser.setFlag(2, true, (ModelData)((Unit)targetUnit).buffer.slots[11]);
									}
								}
							}
						}
					}

				}
			}
		}

	}

	// Load the product lists and check whether any listed product matches
	public static void loadProducts(int value, ModelData data) {
		// Field 4 is set first and is cleared to 0 at the end if no product matches a
		// recommendation.
		setField(4, value, data);

		if (Chooser.canShowProducts(data) == true) {
			// The product list is built once and cached in slots[2], so later calls reuse it.
			if (((Packet[])data.slots[2]) == null) {
				// MG_PRODUCTS is read as a property and split on commas; with no content the count
				// stays 0 and no list is built here.
				Packet mHeader = new Packet(lookupProperty(Chooser.toPacket("MG_PRODUCTS")), 3);

				int mLimitCount = 0;

				if (Chooser.hasContent(mHeader)) {
					Packet source = new Packet(Chooser.toPacket(","), 3);
					ModelData reader = new ModelData(mHeader, source, 29);

					mLimitCount = Chooser.countTokens(reader);
					Packet[] list = Chooser.splitTokens(reader, mLimitCount, data);

					data.slots[2] = list;
				}

				// When int field 4 is 2, products accepted by containsProduct or acceptProduct are
				// packed to the front of a new array of the same length; with 4 tokens where the
				// 2nd and 4th pass, aux is [p2, p4, null, null] and the count becomes 2.
				if (Chooser.getInt(4, data) == 2) {
					Packet[] aux = new Packet[mLimitCount];

					int cursor = 0;

					for (int i = 0; i < mLimitCount; i++) {
						aux[i] = null;

						Packet element = ((Packet[])data.slots[2])[i];

						if ((Chooser.containsProduct(element, data) == true) || (acceptProduct(element, data) == true))
							aux[cursor++] = ((Packet[])data.slots[2])[i];
						else
							((Packet[])data.slots[2])[i] = null;
					}

					data.slots[2] = null;
					data.slots[2] = aux;
					mLimitCount = cursor;
				}

				// Fields 2 and 5 both get the final product count.
				setField(2, mLimitCount, data);
				setField(5, mLimitCount, data);
			}

			// The recommendation list comes from element 0 of slot 1 of slots[4], is comma-split
			// once and cached in slots[3], with its count kept in field 3.
			if (((Packet[])data.slots[3]) == null) {
				Packet mHeader = (Packet)Chooser.elementAt(0, (ModelData)((ModelData)data.slots[4]).slots[1]);

				Packet source = new Packet(Chooser.toPacket(","), 3);
				ModelData reader = new ModelData(mHeader, source, 29);

				setField(3, Chooser.countTokens(reader), data);
				Packet[] list = Chooser.splitTokens(reader, Chooser.getInt(3, data), data);

				data.slots[3] = list;
			}

			boolean isInRecommendationsList = false;

			// The search stops at the first pair productsMatch accepts; with a product count of 0
			// nothing is compared and field 4 is reset.
			if (Chooser.getInt(2, data) > 0) {
				search:
				for (int i = 0; i < Chooser.getInt(3, data); i++) {
					Packet source = ((Packet[])data.slots[3])[i];

					for (int j = 0; j < Chooser.getInt(2, data); j++)
						if (productsMatch(((Packet[])data.slots[2])[j], source)) {
							isInRecommendationsList = true;

							break search;
						}
				}
			}

			if (isInRecommendationsList == false)
				setField(4, 0, data);
		}
	}

	// Events
	public static boolean handleAction(int state, ModelData source) {
		// Sources with tag 101 bypass every custom case.
		if (((ModelData)source).tag == 101)
			return Chooser.defaultAction(state, source);

		// Page and context come from buffer slots 6 and 3 of the root node, session from slot 0 of
		// the source.
		Unit owner = getRootNode();
		ModelData page = (ModelData)((Unit)owner).buffer.slots[6];
		ModelData context = (ModelData)((Unit)owner).buffer.slots[3];
		ModelData session = (ModelData)((ModelData)source).slots[0];

		switch (state) {
		case 6: {
			Packet arg = getEntry(2, (ModelData)context.slots[0]);
			acceptProduct(arg, page);
			// Cases 6, 10 and 15 finish by calling this method again with -101, which reaches the
			// default action.
			handleAction(-101, (ModelData)source);
			return true;
		}
		case 7:
			Chooser.setMode(2, page);
			shuffleOrder(page);
			Chooser.setStage((byte)3, page);
			((int[])page.slots[27])[0] = -1;
			Chooser.setSide((byte)0, page);
			Chooser.putInt(9, 0, page);
			// Case 7 deals with position 0 after setting mode 2, stage 3 and side 0, then shows
			// screen 0 and pushes a screen created for -9.
			dealCards((byte)0, page);
			showScreen(0, session);
			Chooser.pushScreen(createScreen(-9, source), (ModelData)source);
			return true;
		case 10:
			dealCards((byte)1, page);
			handleAction(-101, (ModelData)source);
			return true;
		case 15:
			Chooser.setStage((byte)2, page);
			((int[])page.slots[27])[0] = -1;
			((int[])page.slots[27])[1] = -1;
			// Stage 2 clears the first two entries of page slot 27 before dealing with position 2.
			dealCards((byte)2, page);
			handleAction(-101, (ModelData)source);
			return true;
		case 8: {
			shuffleOrder(page);
			Chooser.setStage((byte)5, page);
			Chooser.setMode(2, page);
			((int[])page.slots[27])[0] = -1;
			Chooser.setSide((byte)1, page);
			Chooser.putInt(9, 1, page);
			page.state = 0;
			// Case 8 deals nothing; it continues with action 2 when canContinue is false,
			// otherwise with -28.
			if (canContinue() == false)
				handleAction(2, (ModelData)source);
			else
				handleAction(-28, (ModelData)source);
			return true;
		}
		default:
			return Chooser.defaultAction(state, source);
		}
	}

	public static void layoutNodes(Unit source, int flag) {
		Unit centerPanel = Chooser.getChild(0, source);
		Unit formPanel = Chooser.getChild(1, source);
		Unit cancelButton = Chooser.getItem(0, source);
		Unit username = Chooser.getChild(0, formPanel);
		Unit password = Chooser.getChild(1, formPanel);

		short w = (short)source.speed;
		short h = (short)source.cooldown;
		short y = (short)cancelButton.cooldown;
		short x = (short)cancelButton.range;
		short dx = (short)username.speed;
		short dy = (short)username.cooldown;

		// The center width leaves a margin of dx on each side and the offset centers dy within y,
		// plus x; w 240, dx 10, y 100, dy 20 and x 30 give width 220 and offset 70.
		short promoted_w = (short)((w - 2 * dx));
		short promoted_h = (short)((y - dy) / 2);
		promoted_h += x;

		short promoted_x_positioned = (short)dx;
		short promoted_y_positioned = (short)x;
		setPosition(promoted_x_positioned, promoted_y_positioned, centerPanel);
		setSize(promoted_w, y, centerPanel);

		// The source keeps references to both form children and to the center panel.
		source.previous = password;
		source.ally = username;
		source.owner = centerPanel;

		setSize(w, h, formPanel);
		setPosition((short)0, (short)0, formPanel);
		setPosition((short)0, (short)promoted_h, username);
		// The second form child sits dx from the right edge at the same height as the first.
		setPosition((short)((w - dx)), (short)promoted_h, password);

		int current_x = 0;
		int scroller_count = source.score;

		// Items are sized like the center panel and placed side by side, each current_x larger by
		// promoted_w, so with width 220 they sit at 0, 220 and 440; each item's first child is
		// centered vertically within y.
		for (int i = 0; i < scroller_count; i++) {
			Unit scroller = Chooser.getItem(i, source);

			setSize(promoted_w, y, scroller);
			setPosition((short)current_x, (short)x, scroller);
			setParent(centerPanel, scroller);

			Unit panel = Chooser.getChild(0, scroller);
			short panel_dx = (short)panel.originX;
			short panel_dy = (short)panel.cooldown;

			setSize(promoted_w, panel_dy, panel);

			short panel_x_positioned = (short)panel_dx;
			short panel_y_positioned = (short)((y - panel_dy) / 2);
			setPosition(panel_x_positioned, panel_y_positioned, panel);

			current_x += promoted_w;
		}

		// Layout is refreshed before showItem applies the flag.
		Chooser.refreshLayout(source);
		showItem(flag, false, source);
	}

	public static void dealCards(byte pos, ModelData source) {
		// Starts from resetState, so fields set before this call are cleared before dealing.
		resetState(source);

		Chooser.putShort(4, pos, source);
		byte count = (byte)Chooser.getShort(6, source);

		// Each entry starts at 40 minus 5 for every entry beyond two: 2 entries give 40, 4 give
		// 30.
		int value = 40;
		value -= (count - 2) * 5;

		if (pos == 0)
			source.state = 1;

		int order = getIntField(9, source);
		int[] sequence = new int[12];
		int low = 0;
		int high = 11;
		int scan = 0;

		// Identity permutation, shuffled below unless the order is 3
		for (int i = 0; i < 12; i++)
			sequence[i] = i;

		// Position 2 keeps the identity order and the full range 0 to 11.
		if ((byte)Chooser.getShort(4, source) != 2) {
			// Order 0 accepts values 4 to 11, order 1 accepts 2 to 8, order 2 accepts 0 to 6;
			// other orders keep 0 to 11.
			if (order == 0) {
				low = 4;
				high = 11;
			} else if (order == 1) {
				low = 2;
				high = 8;
			} else if (order == 2) {
				low = 0;
				high = 6;
			}

			// If the order is == 3 then don't permutate - otherwise shuffle randomly
			if (order != 3) {
				// Each position swaps with an index from randomBetween(0, 11), giving a shuffled
				// set of 12 distinct values.
				for (int i = 0; i < 12; i++) {
					short index = Chooser.randomBetween((short)0, (short)11);

					if (i != index) {
						int temporary = sequence[i];
						sequence[i] = sequence[index];
						sequence[index] = temporary;
					}
				}
			}
		}

		for (int i = 0; i < count; i++) {
			((ModelData[])source.slots[20])[i] = null;

			((ModelData[])source.slots[20])[i] = new ModelData(46);

			// Entry 0, order 3 and position 2 keep their existing slot 27 value; count - 1 must
			// not exceed the values in range, 8 for order 0 and 7 for orders 1 and 2.
			if (order != 3 && i > 0) {
				if ((byte)Chooser.getShort(4, source) != 2) {
					// Take the next shuffled value that lies within [low, high]
					while (sequence[scan] < low || high < sequence[scan])
						scan++;

					((int[])source.slots[27])[i] = sequence[scan];
					scan++;
				}

			}

			((int[])source.slots[28])[i] = value;

			// Entries past index temporary, which is 0 or 1 at position 2, get state 1 and are
			// always marked in slot 4; earlier ones are marked only when not reversed.
			int temporary = 0;

			if (pos == 2)
				temporary = 1;

			((ModelData[])source.slots[20])[i].state = (short)(i > temporary ? 1 : 0);
			// Field 0 of each new entry copies its slot 27 value.
			setField(0, ((int[])source.slots[27])[i], ((ModelData[])source.slots[20])[i]);

			if (i > temporary || Chooser.isReversed(source) == false)
				((boolean[])source.slots[4])[i] = true;
		}

		for (int kk = 0; kk < 2; kk++) {
			if (Chooser.isReversed(source)) {
				((byte[])source.slots[10])[kk] = 0;
			} else {
				((byte[])source.slots[10])[kk] = 2;
			}
		}

		// Short field 3 becomes 1 and the current index 0 before finishState runs.
		Chooser.putShort(3, (short)1, source);
		Chooser.putShort(1, (short)0, source);

		finishState(source);
	}

	// Pause menu
	public static void setPausedFlag(boolean isActive, ModelData source) {
		if (isActive) {
			// Field 10 steps through 1 to 2 only while below 2, so a repeated activation skips
			// this block.
			if (getIntField(10, source) < 2) {
				Chooser.putInt(10, 1, source);

				ModelData mi = (ModelData)getRootNode().buffer.slots[6];
				Unit gameItem = (Unit)Chooser.elementAt(6, Chooser.getMenu(mi));

				if (hasEntry2(mi) == true)
					setPaused(false, mi);

				Chooser.putInt(10, 2, source);

				// The game item at menu element 6 is sized to 128 by 128.
				setSize((short)128, (short)128, gameItem);
			}
		} else if (getIntField(10, source) != 0) {
			Chooser.putInt(10, -1, source);
			setMenuVisible(false, source);
			return;
		}

		ModelData mi = (ModelData)getRootNode().buffer.slots[6];
		ModelData menu = Chooser.getMenu(mi);
		ModelData overlay = Chooser.getOverlay(mi);

		// Menu elements 7 and 8 start hidden and 4 shown; the toggle at overlay element 188 shows
		// only when inactive.
		Unit mUserInterface1 = (Unit)Chooser.elementAt(7, menu);
		Chooser.setVisible(false, mUserInterface1);

		Unit mUserInterface2 = (Unit)Chooser.elementAt(8, menu);
		Chooser.setVisible(false, mUserInterface2);

		Chooser.setVisible(true, (Unit)Chooser.elementAt(4, menu));

		Unit mUserInterface = (Unit)Chooser.elementAt(9, menu);

		Unit toggle = (Unit)Chooser.elementAt(188, overlay);
		Chooser.setVisible((isActive == false ? true : false), toggle);

		Chooser.setVisible(false, mUserInterface);

		// The count byte picks which one of menu elements 7, 8 or 9 follows isActive; any other
		// count leaves all three hidden.
		if ((byte)source.count == 0)
			Chooser.setVisible(isActive, mUserInterface1);
		else if ((byte)source.count == 1)
			Chooser.setVisible(isActive, mUserInterface2);
		else if ((byte)source.count == 2)
			Chooser.setVisible(isActive, mUserInterface);
	}

	// Saves (non-zero flag) or loads (zero flag) the entries through the record store
	private static boolean syncStoreFlag(int createStore, ModelData source) {
		if (createStore != 0) {
			boolean checked = false;

			// Only save when at least one entry has a non-zero state
			for (int scanIndex = 0; (scanIndex < Chooser.getInt(0, source)); scanIndex++) {
				if (((ModelData[])source.slots[1])[scanIndex].state != 0) {
					checked = true;

					break;
				}
			}

			// The stream holds the marker, the version in field 1 raised by one, then every entry
			// in order; a stored version of 4 is written as 5.
			if (checked == true) {
				ModelData writer = new ModelData((Packet)source.slots[2], (byte)1, Chooser.storeKey(source));

				// Write the store marker
				writeInt(271106048, writer);

				int version = Chooser.getInt(1, source);

				setField(1, ++version, source);

				writeInt(version, writer);

				for (int scanIndex = 0; (scanIndex < Chooser.getInt(0, source)); scanIndex++) {
					Chooser.writeItem(writer, ((ModelData[])source.slots[1])[scanIndex]);
				}

				// Streams tagged 47 are closed with closeStream, others go through releasePlayer.
				if (writer.tag != 47)
					releasePlayer(writer);
				else
					Chooser.closeStream(writer);
			}

			// Both paths return true whether or not anything was written or read.
			return true;
		} else {
			Packet namespace = (Packet)source.slots[2];
			RecordStore store = null;
			boolean check_ok = true;

			// Check whether the record store exists
			try {
				// With createIfNecessary false, opening throws when the store doesn't exist and
				// check_ok turns false; the store is closed at once since it is only probed.
				store = RecordStore.openRecordStore(bytesToString(namespace), false);
			} catch (Exception ex) {
				check_ok = false;
			}

			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception ex) {
				check_ok = false;
			}

			if (check_ok) {
				ModelData reader = new ModelData((Packet)source.slots[2], (byte)0, Chooser.storeKey(source));

				// Items are reset before reading, so a store failing isEnabled or lacking the
				// marker leaves them reset.
				Chooser.resetItems(source);

				if (isEnabled(reader) == true) {
					// Only read entries from a store carrying the marker
					if ((Chooser.readInt(reader)) == 271106048) {
						// The stored version replaces field 1, then entries are read in the order
						// they were written.
						setField(1, Chooser.readInt(reader), source);

						for (int scanIndex = 0; (scanIndex < Chooser.getInt(0, source)); scanIndex++) {
							writeEntry(reader, ((ModelData[])source.slots[1])[scanIndex]);
						}
					}
				}

				if (reader.tag != 47)
					releasePlayer(reader);
				else
					Chooser.closeStream(reader);
			}

			return true;
		}
	}

	// Map the command to an element of the matching record and apply it to the board
	public static void applyCommand(int command, boolean state, ModelData source) {
		// Does nothing while the source's state is 0.
		if (source.state == 0)
			return;

		releaseResource(source);

		Board board = (Board)source.slots[0];
		ModelData context = (ModelData)source.slots[1];
		ModelData record = null;
		int code = -1;

		// Commands 9, 10 and any unlisted command keep code -1.
		switch (command) {
		case 0:
			code = 0;
			break;
		case 1:
			code = 1;
			break;
		case 2:
			code = 0;
			break;
		case 3:
			code = 7;
			break;
		case 4:
			code = 6;
			break;
		case 5:
			code = 1;
			break;
		case 6:
			code = 3;
			break;
		case 7:
			code = 4;
			break;
		case 8:
			code = 5;
			break;
		case 12:
			code = 0;
			break;
		case 11:
			code = 8;
			break;
		case 13:
			code = 2;
			break;
		case 14:
			code = 9;
			break;
		case 15:
			code = 10;
			break;
		case 16:
			code = 11;
			break;
		case 9:
		case 10:
		default:
			break;
		}

		// Commands 0 and 1 use context slot 0, command 2 slot 2, and commands 3 to 16 slot 1.
		if ((command >= 0) && (command < 2))
			record = (ModelData)((ModelData)((ModelData)context.slots[0]).slots[1]);
		else if ((command >= 2) && (command < 3))
			record = (ModelData)((ModelData)((ModelData)context.slots[2]).slots[1]);
		else if ((command >= 3) && (command < 17))
			record = (ModelData)((ModelData)((ModelData)context.slots[1]).slots[1]);

		// The element at code is assigned to the board's kind, which is then highlighted by state
		// and committed.
		Chooser.assign((Board)Chooser.elementAt(code, record), board.kind);
		Chooser.setHighlighted(state, ((Board)source.slots[0]).kind);

		Chooser.commit(((Board)source.slots[0]).kind);
	}
}
