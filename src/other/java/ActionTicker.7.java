/*
 * Updates and builds nodes and widgets for a screen held in ObjectNode slots, loads and checksums
 * stored byte buffers, matches configured product lists, and caches and starts media players. Most
 * state lives in numbered slots and int fields reached through Decoder.getInt/setInt and
 * getEntryAt/setEntryAt, so each method depends on the slot layout the others keep, such as
 * v.slots[9] holding linked row nodes and v.slots[10] their last state. createNode and runCommand
 * call each other: command -29 in createNode dispatches runCommand 7, 10 or 15 by the settings
 * variant, and runCommand 7 pushes the node createNode builds for -9. pollPlayer brackets every
 * cache change with beginSync/endSync pairs, and handleEvent routes scroll and arrow events into
 * updateWidget and Decoder.scrollBy.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class ActionTicker {

	/**
	 * Lays out the six widgets of v.slots[6] for the row at rowIndex. A widget is shown only while
	 * isSelected holds, its linked row exists, and the two rows' getSlotValue results agree (or
	 * differ when useReverse is set). Each shown widget gets the renderer picked by its animation
	 * value and a position from the per-row offset table.
	 */
	public static void updateRows(int rowIndex, boolean useReverse, boolean isSelected, ObjectNode v) {
		int diff2 = 0;
		int diff1 = getSlotValue(((ObjectNode[]) v.slots[9])[rowIndex]);
		ObjectNode uiState = Decoder.getAssets(
				(ObjectNode) Decoder.getRoot().model.slots[6]);
		TextItem offsetKey = (TextItem) getSlotObject(113 + rowIndex,
				uiState);
		TextItem animStateKey = (TextItem) getSlotObject(155 + rowIndex,
				uiState);
		setEntryAt(3, 1, v);
		setEntryAt(4, 1, v);

		for (int row = 0; row < 6; row++) {
			// This is the state saved by the previous call for this row; the end of the loop
			// overwrites it with the new animation index.
			int currentState = ((int[]) v.slots[10])[row];
			int linkIdx0 = ((int[]) ((ObjectNode[]) v.slots[9])[rowIndex].slots[5])[row];

			if (linkIdx0 >= 0 && ((ObjectNode[]) v.slots[9])[linkIdx0] != null) {
				diff2 = getSlotValue(((ObjectNode[]) v.slots[9])[linkIdx0]);
			}

			// diff2 is only read after the same range and null checks pass, so a value left over
			// from an earlier row is never compared.
			if (isSelected && linkIdx0 >= 0 && ((ObjectNode[]) v.slots[9])[linkIdx0] != null && (!useReverse || diff1 != diff2) && (useReverse || diff1 == diff2)) {
				int yOffset = 0;

				// The sign of entry 0 picks the horizontal shift: negative gives minus metric 9,
				// positive gives plus metric 9, and zero gives none.
				if (getEntryAt(0, v) < 0) {
					yOffset = -Decoder.getMetric(9, v);
				} else if (getEntryAt(0, v) > 0) {
					yOffset = Decoder.getMetric(9, v);
				}

				// The container's centre is moved by the gap between v.state and the row's stored
				// x. The table holds x,y pairs, so row 2 reads values[4] and values[5].
				short xPos = (short) (((Widget) v.slots[5]).width / 2 - (v.state - offsetKey.values[row * 2]) + yOffset);
				short yPos = (short) (((Widget) v.slots[5]).height / 2 - (Decoder.getMetric(0, v) - offsetKey.values[row * 2 + 1]));
				short itemIndex = (short) animStateKey.values[row];
				// The renderer lookup is offset by 63, so item index 3 reads object 66 of the
				// assets node.
				Renderer renderer = (Renderer) getSlotObject(63 + itemIndex, uiState);
				Widget widget = ((Widget[]) v.slots[6])[row];

				widget.renderer = renderer;

				// Only a visible, enabled widget is resized to its renderer's frame.
				if (widget.renderer != null && !widget.disabled && !widget.hidden) {
					setSize(widget.renderer.frameY, widget.renderer.originX, widget);
				}

				short xOffset = (short) getEntryAt(3, v);
				short yScale = (short) getEntryAt(3, v);

				// Both nudges start from entry 3 and are zeroed or negated by the previous state.
				// For example, with entry 3 equal to 2, state 0 moves the widget by (-2,-2), state
				// 1 by (0,-2), state 3 by (2,0) and state 6 by (-2,2).
				if (currentState == 1 || currentState == 5) {
					xOffset = 0;
				}

				if (currentState == 3 || currentState == 7) {
					yScale = 0;
				}

				if (currentState == 0 || currentState == 1 || currentState == 2) {
					yScale *= -1;
				}

				if (currentState == 0 || currentState == 6 || currentState == 7) {
					xOffset *= -1;
				}

				setPosition((short) (xPos + xOffset), (short) (yPos + yScale), ((Widget[]) v.slots[6])[row]);
				setVisible(true, ((Widget[]) v.slots[6])[row]);
				((int[]) v.slots[10])[row] = itemIndex;
			} else {
				setVisible(false, ((Widget[]) v.slots[6])[row]);
			}
		}
	}

	/**
	 * Builds the node for a command, attaching a fresh child node at slots[8] in several cases. A
	 * node stored in screen wins over result. When neither is set, including for command -29 and
	 * any unlisted command, createDefaultNode(command, v) supplies the node.
	 */
	public static ObjectNode createNode(int command, ObjectNode v) {
		ObjectNode result = null;
		ObjectNode screen = null;
		ObjectNode settings = (ObjectNode) Decoder.getRoot().model.slots[6];

		switch (command) {
			case 2:
				{
					ObjectNode node = new ObjectNode(16, 688149, 13);
					result = node;
					ObjectNode child = new ObjectNode(85);
					node.slots[8] = child;
					break;
				}
			case 3:
				result = new ObjectNode(11, 589842, 37, 38, 0, 7, -93, 6);
				break;
			case 4:
				result = new ObjectNode(12, 589842, 39, 40, 0, 7, -93, 6);
				break;
			case 5:
				result = new ObjectNode(13, 589842, 41, 42, 0, 7, -93, 6);
				break;
			case 23:
				result = new ObjectNode(2, 720918, 3000, 89);
				break;
			case 24:
				{
					// Command 24 first resets the node in v.slots[0] and sets int 4 on its parent,
					// then builds the same node as command 2.
					ObjectNode dc = (ObjectNode) v.slots[0];
					resetNode(dc);
					setInt(4, 1, getParent(dc));
					ObjectNode node = new ObjectNode(16, 688149, 13);
					result = node;
					ObjectNode child = new ObjectNode(85);
					node.slots[8] = child;
					break;
				}
			case -29:

				// Command -29 only runs a command chosen by the settings variant and leaves result
				// null, so the fallback below still runs. A variant other than 0, 1 or 2 runs
				// nothing.
				if (getVariant(settings) == 0) {
					runCommand(7, v);
				} else if (getVariant(settings) == 1) {
					runCommand(10, v);
				} else if (getVariant(settings) == 2) {
					runCommand(15, v);
				}

				break;
			case -28:
				result = new ObjectNode(29, 622611, 24, -93, 12, 91);
				break;
			case -27:
				result = new ObjectNode(28, 622611, -98, -93, 13, 91);
				break;
			case -16:
				result = new ObjectNode(27, 622611, -97, 2, 11, 91);
				break;
			case -15:
				{
					int variant;
					// Variant 1 selects 9 for the node's fifth argument; any other variant selects
					// 10.
					if (getVariant(settings) == 1) {
						variant = 9;
					} else {
						variant = 10;
					}
					result = new ObjectNode(26, 622611, -96, -93, variant, 91);
					break;
				}
			case -14:
				result = new ObjectNode(25, 622611, -92, -93, 8, 91);
				break;
			case -13:
				result = new ObjectNode(9, 491535, 31);
				break;
			case -12:
				{
					ObjectNode node = new ObjectNode(10, 458766, 100);
					result = node;
					ObjectNode child = new ObjectNode(85);
					node.slots[8] = child;
					break;
				}
			case -11:
				{
					ObjectNode node = new ObjectNode(14, 524304, 72);
					result = node;
					ObjectNode child = new ObjectNode(85);
					node.slots[8] = child;
					break;
				}
			case -10:
				{
					ObjectNode node = new ObjectNode(20, 557073, 63);
					screen = node;
					ObjectNode child = new ObjectNode(85);
					node.slots[8] = child;
					break;
				}
			case -9:
				result = new ObjectNode(31, 655380, 77);
				break;
			case -8:
				{
					ObjectNode node = new ObjectNode(8, 425997, 37);
					screen = node;
					ObjectNode child = new ObjectNode(85);
					node.slots[8] = child;
					break;
				}
			case -7:
				result = new ObjectNode(4, 327690, 3000, 62);
				break;
			case -6:
				result = new ObjectNode(6, 622611, -80, -81, 41, 44);
				break;
			case -5:
				{
					ObjectNode node = new ObjectNode(15, 393228, 101);
					screen = node;
					ObjectNode child = new ObjectNode(85);
					node.slots[8] = child;
					break;
				}
			case -4:
				{
					ObjectNode node = new ObjectNode(7, 393228, 101);
					screen = node;
					ObjectNode child = new ObjectNode(85);
					node.slots[8] = child;
					break;
				}
			case -2:
				result = new ObjectNode(3, 360459, 3000, 89);
				break;
			default:
				break;
		}

		if (screen != null) {
			result = screen;
		} else if (result == null) {
			result = createDefaultNode(command, v);
		}

		return result;
	}

	/**
	 * Makes sure the player of v.slots[0] sits in the shared audio cache and is prefetched,
	 * evicting an older entry when needed. It then starts the player if it is prefetched, v.count
	 * is 0 and audio is not muted. Throwables from the player are caught and ignored.
	 */
	public static void pollPlayer(ObjectNode v) {
		ObjectNode source = (ObjectNode) v.slots[0];

		// Work only starts in Decoder state 200, and only when a player exists or
		// Decoder.ensurePlayer can provide one.
		if (Decoder.getPlayerState(source) == 200 && (((Player) source.slots[2]) != null || Decoder.ensurePlayer(source))) {
			ObjectNode audio = Decoder.getAudio();
			int allowEmpty = 1;
			int done = 0;

			// After a Throwable, the next pass runs with free slots disallowed, so the retry must
			// reuse an occupied slot or give up. After a successful prefetch, break attempt skips
			// done = 1, so the loop runs again and stops once getState returns 300, the Player
			// PREFETCHED value.
			while (done == 0) {
				beginSync();
				attempt: {
					try {
						if (((Player) source.slots[2]).getState() != 300) {
							ObjectNode cache = (ObjectNode) audio.slots[0];
							String name = (String) source.slots[1];
							int useEmpty = allowEmpty;
							int bestScore = Integer.MAX_VALUE;
							int bestSlot = -1;
							ObjectNode[] entries = (ObjectNode[]) cache.slots[1];
							beginSync();
							int slot = 0;

							// Pick a cache slot: a free one if allowed, else the oldest entry, preferring the same name
							while (true) {
								int chosen;
								pick: {
									// The scan covers only slot 0. An empty slot is taken at once
									// when allowed. An occupied slot scores its age plus a large
									// penalty when its name is a different String object (==
									// compares references), so the lowest score prefers the same
									// name and then the smallest stamp.
									if (slot < 1) {
										if (entries[slot] != null) {
											int age = ((int[]) cache.slots[2])[slot];
											int penalty;
											if ((String) entries[slot].slots[1] == name) {
												penalty = 0;
											} else {
												penalty = 1879048192;
											}
											int score = age + penalty;
											if (score < bestScore) {
												bestScore = score;
												bestSlot = slot;
											}
											slot++;
											continue;
										}
										if (useEmpty == 0) {
											slot++;
											continue;
										}
										// This endSync closes the beginSync taken before the scan;
										// every branch of pick closes it once.
										Decoder.endSync();
										chosen = slot;
									} else if (bestSlot != -1) {
										ObjectNode evicted = entries[bestSlot];

										for (int k = 0; k < 1; k++) {
											// When the evicted node is the one referenced through
											// the audio holder's slot, it is detached and its
											// player deallocated under a nested sync pair. The
											// second endSync then closes the scan's sync.
											if (((Slot) ((Slot[]) Decoder.getAudio().slots[1])[k].holder.slots[1]).node == evicted) {
												beginSync();
												try {
													Decoder.detach(evicted, (ObjectNode) Decoder.getAudio().slots[0]);
													((Player) evicted.slots[2]).deallocate();
												} catch (Throwable ignored) {
												}
												Decoder.endSync();
												Decoder.endSync();
												chosen = bestSlot;
												break pick;
											}
										}

										// Otherwise the node is released by its mode: mode 87 goes
										// through Decoder.releaseStream, and any other mode
										// through releaseNode.
										if (evicted.mode != 87) {
											releaseNode(evicted);
										} else {
											Decoder.releaseStream(evicted);
										}

										Decoder.endSync();
										chosen = bestSlot;
									} else {
										Decoder.endSync();
										chosen = bestSlot;
									}
								}

								// No slot was usable, so the loop ends and done is set.
								if (chosen == -1) {
									break;
								}

								((Player) source.slots[2]).prefetch();
								ObjectNode target = (ObjectNode) audio.slots[0];
								beginSync();
								((ObjectNode[]) target.slots[1])[chosen] = source;
								// Each insertion takes the cache counter from int 0 as its stamp
								// and increments it. A counter of 5 stamps this slot 5 and leaves
								// 6, and smaller stamps score lower for eviction.
								int[] stamps = (int[]) target.slots[2];
								int stamp = Decoder.getInt(0, target);
								setInt(0, stamp + 1, target);
								stamps[chosen] = stamp;
								Decoder.endSync();
								break attempt;
							}
						}

						done = 1;
					} catch (Throwable e) {
						allowEmpty = 0;
					}
				}

				Decoder.endSync();
			}
		}

		beginSync();

		try {
			// The start step runs on every call, even when the caching above was skipped, and any
			// failure of start is ignored.
			if (Decoder.getPlayerState(source) == 300 && v.count == 0 && !Decoder.isMuted(Decoder.getAudio())) {
				Decoder.prepareStart(v);

				if (v.timer != 0) {
					v.timer = 0;
				}

				((Player) source.slots[2]).start();
			}
		} catch (Throwable e) {
		}

		Decoder.endSync();
	}

	/**
	 * Prepares v as a byte buffer and sets v.level to 1 for a usable buffer and 0 otherwise. Kind
	 * 0 loads existing data and checks it, while kinds 1 and 2 allocate an empty buffer with room
	 * for the header.
	 */
	public static void openBuffer(TextItem source, byte kind, int size, boolean flag, ObjectNode v) {
		v.slots[2] = new byte[4];
		v.count = kind;
		setInt(3, -1, v);
		TextItem copy = new TextItem(source, 2);
		v.slots[3] = copy;

		switch ((byte) v.count) {
			case 0:

				// With int 3 still at the -1 set above, the record store is consulted for the size
				// of its last record.
				if (Decoder.getInt(3, v) < 0) {
					TextItem storeName = (TextItem) v.slots[3];
					int recordSize = 0;
					RecordStore store = null;

					try {
						store = RecordStore.openRecordStore(Decoder.toStoreName(storeName), true);
						// The newest record id is one below getNextRecordID. Any exception leaves
						// recordSize at 0, and an opened store is still closed in its own try.
						recordSize = store.getRecordSize(store.getNextRecordID() - 1);
					} catch (Exception e) {
					}

					try {
						if (store != null) {
							store.closeRecordStore();
						}
					} catch (Exception e) {
					}

					// A size of 0 or less keeps int 3 at -1, so no buffer is allocated below.
					if (recordSize > 0) {
						setInt(3, recordSize, v);
					}
				}

				setInt(0, Decoder.getInt(3, v), v);

				if (Decoder.getInt(0, v) > 0) {
					byte[] buffer = new byte[Decoder.getInt(0, v)];
					v.slots[1] = buffer;
				}

				// A buffer here only signals that data exists; loadBytes replaces it with the
				// loaded bytes, and a null result gives length -1.
				if ((byte[]) v.slots[1] != null) {
					byte[] data = Decoder.loadBytes((TextItem) v.slots[3], null, 0, false);
					v.slots[1] = data;
					int length;

					if ((byte[]) v.slots[1] == null) {
						length = -1;
					} else {
						// After a load, ints 0, 3 and 2 all take the loaded length, and int 1 is
						// placed just past the header.
						setInt(0, ((byte[]) v.slots[1]).length, v);
						setInt(3, Decoder.getInt(0, v), v);
						length = Decoder.getInt(0, v);
						setInt(2, length, v);
						setInt(1, headerLength(), v);
					}

					if (length != -1) {
						int valid;

						// The stored checksum sits in the header and covers the rest of the data
						if (Decoder.getInt(3, v) > headerLength()) {
							// The checksum covers bytes from headerLength up to int 2; if
							// headerLength returned 4, 20 loaded bytes give 16 checked bytes from
							// offset 4. Int 1 is moved to 0 so Decoder.readInt reads the stored
							// value, then put back after the header.
							int expected = (int) Decoder.checksum(
									(byte[]) v.slots[1], headerLength(), Decoder.getInt(
											2, v)
									- headerLength());
							setInt(1, 0, v);
							int stored = Decoder.readInt(v);
							setInt(1, headerLength(), v);

							if (expected == stored) {
								valid = 1;
							} else {
								valid = 0;
							}
						} else {
							// Data no longer than the header has no payload and is marked invalid.
							valid = 0;
						}

						v.level = (short) valid;
						return;
					}
				}

				// This is reached when no buffer exists or loading returned null.
				v.level = 0;
				return;

			case 1:
			case 2:
				{
					// Kinds 1 and 2 reserve the header in front of size bytes. If headerLength
					// returned 4, size 100 gives a 104-byte buffer with ints 1, 2 and 3 all at 4.
					int header = headerLength();
					setInt(0, size + header, v);
					byte[] buffer = new byte[Decoder.getInt(0, v)];
					v.slots[1] = buffer;
					setInt(3, header, v);
					setInt(1, header, v);
					setInt(2, header, v);
					v.level = 1;
					break;
				}

			default:
				break;
		}
	}

	/**
	 * Stores mode in int 4 and, for a nonzero mode, keeps it only if at least one owned item
	 * appears in the product list; otherwise int 4 drops to 0. Both lists are split from
	 * comma-separated text once and cached in slots 2 and 3.
	 */
	public static void syncItems(int mode, ObjectNode v) {
		setInt(4, mode, v);

		if (Decoder.getInt(4, v) != 0) {
			if (((TextItem[]) v.slots[2]) == null) {
				// The product list comes from the MG_PRODUCTS application property; when that text
				// is empty, count stays 0 and slots[2] is not filled here.
				TextItem products = new TextItem(getAppProperty(Decoder.text("MG_PRODUCTS")), 2);
				int count = 0;

				if (Decoder.isNotEmpty(products)) {
					TextItem separator = new TextItem(Decoder.text(","), 2);
					ObjectNode tokens = new ObjectNode(products, separator, 42);
					TextItem[] items = splitTokens(tokens, count = Decoder.countTokens(tokens), v);
					v.slots[2] = items;
				}

				// Mode 2 keeps only products accepted by Decoder.hasProduct or acceptsProduct,
				// packed to the front of an array of the original length. With three products and
				// the second rejected, kept holds the first and third followed by null, and count
				// becomes 2.
				if (Decoder.getInt(4, v) == 2) {
					TextItem[] kept = new TextItem[count];
					int keptCount = 0;

					for (int k = 0; k < count; k++) {
						kept[k] = null;
						TextItem item = ((TextItem[]) v.slots[2])[k];

						if (!Decoder.hasProduct(item, v) && !acceptsProduct(item, v)) {
							((TextItem[]) v.slots[2])[k] = null;
						} else {
							kept[keptCount++] = ((TextItem[]) v.slots[2])[k];
						}
					}

					v.slots[2] = null;
					v.slots[2] = kept;
					count = keptCount;
				}

				// Int 2 bounds the product search below, and int 5 keeps the same count.
				setInt(2, count, v);
				setInt(5, count, v);
			}

			if (((TextItem[]) v.slots[3]) == null) {
				// Owned items come from object 0 of the node at slots[1] of v.slots[4], and their
				// token count goes in int 3 before splitting.
				TextItem owned = (TextItem) getSlotObject(0, (ObjectNode) ((ObjectNode) v.slots[4]).slots[1]);
				TextItem separator = new TextItem(Decoder.text(","), 2);
				ObjectNode tokens = new ObjectNode(owned, separator, 42);
				setInt(3, Decoder.countTokens(tokens), v);
				TextItem[] items = splitTokens(tokens, Decoder.getInt(3, v), v);
				v.slots[3] = items;
			}

			boolean found = false;

			// An empty product list skips the search, so found stays false and the mode is
			// cleared.
			if (Decoder.getInt(2, v) > 0) {
				search:

				for (int k = 0; k < Decoder.getInt(3, v); k++) {
					TextItem wanted = ((TextItem[]) v.slots[3])[k];

					for (int m = 0; m < Decoder.getInt(2, v); m++) {
						if (textEquals(((TextItem[]) v.slots[2])[m], wanted)) {
							found = true;
							break search;
						}
					}
				}
			}

			if (!found) {
				setInt(4, 0, v);
			}
		}
	}

	/**
	 * When v has children, sets the track's scroll so the active child is in view, or centres
	 * content that fits when v.hidden is set, and marks the root hidden. Layout and scrollbar are
	 * refreshed in every case.
	 */
	public static void updateWidget(Widget v) {
		if (v.childCount > 0) {
			Widget active = findActiveChild(v);
			Widget last = Decoder.getLastChild(v);
			Widget track = v.track;
			boolean overflow = false;

			// Overflow compares the span from the active child to the end of the last child with
			// the track size along v's axis.
			if (v.horizontal) {
				Widget lastChild = Decoder.getLastChild(v);
				short lastOffset = computeY(lastChild);

				if ((short) (lastChild.height + lastOffset - computeY(findActiveChild(v))) > track.height) {
					overflow = true;
				}
			} else {
				Widget lastChild = Decoder.getLastChild(v);
				short lastOffset = Decoder.computeX(lastChild);

				if ((short) (lastChild.width + lastOffset - Decoder.computeX(findActiveChild(v))) > track.width) {
					overflow = true;
				}
			}

			short scrollY = track.scrollY;
			short scrollX = track.scrollX;

			// Content that fits is centred; otherwise scroll to the active child
			if (v.hidden && !overflow) {
				if (v.horizontal) {
					// Half the free space is negated: with track.height 100, active.x 0, last.x 40
					// and last.height 20, the last child ends at 59, so scrollX becomes -(100 + 0
					// - 59) / 2 = -20 after integer division.
					scrollX = (short) (-(track.height + active.x - (short) (last.x + last.height - 1)) / 2);
				} else {
					scrollY = (short) (-(track.width + active.y - (short) (last.y + last.width - 1)) / 2);
				}
			} else if (v.horizontal) {
				scrollX = active.x;
			} else {
				scrollY = active.y;
			}

			track.scrollY = scrollY;
			track.scrollX = scrollX;
			Decoder.getRoot().hidden = true;
		}

		updateLayout(v);
		updateScrollbar(v);
	}

	/**
	 * Compares v.state with thresholds built from metric 8 and metric 10, then reverses, stops
	 * through Decoder.resetMotion, or settles. Direction comes from the sign of metric 1 when
	 * v.flags is set, and otherwise from the sign of entry 6.
	 */
	private static void adjustPosition(boolean settleOnly, ObjectNode v) {
		// With metric 10 at 10 and metric 8 at 100, the thresholds are -20, -10, 25, 75, 100, 110
		// and 120.
		int far = -2 * Decoder.getMetric(10, v);
		int near = -Decoder.getMetric(10, v);
		int quarter = Decoder.getMetric(8, v) / 4;
		int threeQuarters = 3 * Decoder.getMetric(8, v) / 4;
		short full = Decoder.getMetric(8, v);
		int beyond = Decoder.getMetric(8, v) + Decoder.getMetric(10, v);
		int farBeyond = Decoder.getMetric(8, v) + 2 * Decoder.getMetric(10, v);
		int direction = 0;

		if (v.flags != 0) {
			if (v.flags != 0 && Decoder.getMetric(1, v) > 0) {
				direction = 1;
			} else if (v.flags != 0 && Decoder.getMetric(1, v) < 0) {
				direction = -1;
			}
		} else if (getEntryAt(6, v) > 0) {
			direction = 1;
		} else if (getEntryAt(6, v) < 0) {
			direction = -1;
		}

		if (settleOnly) {
			if (v.state < near) {
				Decoder.resetMotion(v);
				settle(v);
			}
		} else {
			// Moving forward with those numbers, state -15 reverses, state -5 stops when entry 0
			// is 0, and state 105 settles.
			if (direction == 1 && v.state < farBeyond && v.state < beyond) {
				if (v.state < full) {
					if (v.state < threeQuarters && v.state < quarter && v.state < 0) {
						if (v.state < near) {
							Decoder.reverse(v);
						} else {
							if (getEntryAt(0, v) == 0) {
								Decoder.resetMotion(v);
							}
						}
					}
				} else {
					settle(v);
				}
			}

			// The backward case mirrors this: state 115 reverses, state 105 stops when entry 0 is
			// 0, and a state above near but not above 0 settles.
			if (direction == -1 && v.state > far && v.state > near) {
				if (v.state > 0) {
					if (v.state > quarter && v.state > threeQuarters && v.state > full) {
						if (v.state > beyond) {
							Decoder.reverse(v);
						} else {
							if (getEntryAt(0, v) == 0) {
								Decoder.resetMotion(v);
							}
						}
					}
				} else {
					settle(v);
				}
			}

			// Any state outside far to farBeyond is stopped and settled, so moving forward, -25 is
			// reversed above and then also settled here.
			if (v.state < far || v.state > farBeyond) {
				Decoder.resetMotion(v);
				settle(v);
			}
		}
	}

	/**
	 * Handles widget events for v and returns true when the event is consumed; -128 and -125
	 * return false even after acting.
	 */
	public static boolean handleEvent(Widget source, int event, int param, Widget v) {
		if (event == -114) {
			updateWidget(v);
			return true;
		}

		if (event == -128) {
			if (v.prev != null) {
				boolean enabled = param != 0 ? true : false;
				setHighlight(enabled, false, v.prev);
				setHighlight(enabled, false, v.next);
			}

			return false;
		}

		if (event == -125) {
			boolean onPrev = false;
			boolean onNext = false;

			if (v.prev != null && isTarget(source, v.prev)) {
				onPrev = true;
			}

			if (v.next != null && isTarget(source, v.next)) {
				onNext = true;
			}

			// Param 0 or 3 on either arrow dispatches event -111 to v itself.
			if ((param == 0 || 3 == param) && (onPrev || onNext)) {
				Decoder.dispatchEvent(v, -111, 1, v);
			}
		} else if (event == -121 || event == -120 || event == -119) {
			int step = 0;

			// Horizontal widgets map param 1 to -1 and param 2 to +1, and vertical ones map 3 to
			// -1 and 4 to +1. Other params leave step 0 and fall through to the child search.
			if (v.horizontal) {
				if (param == 1) {
					step = -1;
				} else if (param == 2) {
					step = 1;
				}
			} else if (param == 3) {
				step = -1;
			} else if (param == 4) {
				step = 1;
			}

			if (step != 0) {
				if (v.childCount <= 0) {
					return true;
				}

				if (v.prev != null) {
					// Step +1 presses v.prev and -1 presses v.next; the press flag is true for
					// every event except -121.
					Widget arrow = (step == 1) ? v.prev : v.next;
					pressWidget(-121 != event, arrow);
				} else if (-121 == event) {
					Decoder.dispatchEvent(v, -111, 1, v);
				}

				// Only event -119 actually scrolls, by one step.
				if (event == -119) {
					if (v.kind != 14) {
						Decoder.scrollBy(step, true, v);
					} else {
						Decoder.scrollBy(step, true, v);
					}
				}

				return true;
			}

			if (v.kind == 14) {
				// Flag bit 0 of v limits the match to hidden children; the first child whose flags
				// equal param is selected and pressed.
				boolean filterHidden = (v.flags & 1) != 0 ? true : false;

				for (int k = 0; k < v.childCount; k++) {
					Widget child = v.children[k];

					if (!child.hidden && filterHidden || param != child.flags) {
						continue;
					}

					selectChild(k, true, true, true, v);
					pressWidget(event != -121, child);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Handles commands 6, 7, 8 and 10 using the root model's settings and config and v's owner
	 * node. Other commands, and every command when v.mode is 22, go to Decoder.runDefaultCommand.
	 * Follow-up commands -101, 2 and -28 are issued through runCommand itself, so they also reach
	 * the default handler.
	 */
	public static boolean runCommand(int command, ObjectNode v) {
		if (v.mode != 22) {
			Widget root = Decoder.getRoot();
			ObjectNode settings = (ObjectNode) root.model.slots[6];
			ObjectNode config = (ObjectNode) root.model.slots[3];
			ObjectNode owner = (ObjectNode) v.slots[0];

			switch (command) {
				case 6:
					applySetting(Decoder.readSetting(2, (ObjectNode) config.slots[0]), settings);
					runCommand(-101, v);
					break;

				case 8:
					Decoder.resetState(settings);
					Decoder.setPhase((byte) 5, settings);
					setEntryAt(11, 2, settings);
					((int[]) settings.slots[20])[0] = -1;
					setMode((byte) 1, settings);
					setEntryAt(9, 1, settings);
					settings.level = 0;

					if (!Decoder.isReady()) {
						runCommand(2, v);
					} else {
						runCommand(-28, v);
					}

					break;

				// Command 7 resets settings to phase 3 and mode 0, points the owner at index 0 and
				// pushes the node createNode builds for -9. This is the path createNode(-29) takes
				// when the settings variant is 0.
				case 7:
					setEntryAt(11, 2, settings);
					Decoder.resetState(settings);
					Decoder.setPhase((byte) 3, settings);
					((int[]) settings.slots[20])[0] = -1;
					setMode((byte) 0, settings);
					setEntryAt(9, 0, settings);
					Decoder.selectSlot((byte) 0, settings);
					Decoder.setIndex(0, owner);
					pushNode(createNode(-9, v), v);
					break;

				case 10:
					Decoder.selectSlot((byte) 1, settings);
					runCommand(-101, v);
					break;

				default:
					return Decoder.runDefaultCommand(command, v);
			}

			return true;
		}

		return Decoder.runDefaultCommand(command, v);
	}

}
