/*
 * Static helpers over Widget and ObjectNode data, with most work delegated to Decoder. handleEvent
 * routes input events to sibling widgets, a typed-key buffer and fallback resolvers, and for event
 * -125 with data 0 it calls checkCondition, which chooses a slot check by the screen's mode.
 * paintSprite draws a widget according to its kind byte and clips text line by line. solveStep
 * fills a 42-entry owner table from a map and then runs one numbered action, drawing random
 * choices through hashMod and Decoder.randomInt. resolveNode builds or reuses a node tree
 * recursively and registers each entry in the cache's entry array.
 */
import java.util.Vector;

public final class ActionTicker {

	/**
	 * Returns true only when the switch below claims the event; the first block acts on kind-10
	 * widgets for events -128 to -125 and -122 but never sets handled.
	 */
	public static boolean handleEvent(Widget src, int eventType, int data,
			ObjectNode param) {
		boolean handled = false;
		if (eventType == -127 || eventType == -126 || eventType == -128
				|| eventType == -125 || eventType == -122) {
			if (src instanceof Widget && kindMatches(src.kind, (byte) 10)) {
				byte code = src.code;
				// This condition is false only for event -127 on codes -1 or -2, and that case
				// goes to the else branch, which swaps the sibling's handler.
				if (code != -1 && code != -2 || eventType != -127) {
					// Codes -5 to -8 with event -125 or -126 copy the reversed flag onto the first
					// sibling: a kind-13 sibling gets one of two colours and a kind-5 sibling gets
					// frame 1 or 0.
					if ((code == -6 || code == -5 || code == -7 || code == -8)
							&& (eventType == -125 || eventType == -126)
							&& src.hasTarget) {
						Widget target = Decoder.nthSibling(0, src);
						if (target instanceof Widget
								&& kindMatches(target.kind, (byte) 13)) {
							Widget boxTarget = Decoder.nthSibling(0, src);
							if (src.reversed) {
								setColor(makeColor(200, 0, 0), boxTarget);
							} else {
								setColor(makeColor(120, 120, 120), boxTarget);
							}
						} else {
							Widget other = Decoder.nthSibling(0, src);
							if (other instanceof Widget
									&& kindMatches(other.kind, (byte) 5)) {
								Widget frameTarget = Decoder.nthSibling(0, src);
								if (src.reversed) {
									Decoder.setFrame(1, frameTarget);
								} else {
									Decoder.setFrame(0, frameTarget);
								}
							}
						}
					}
				} else {
					// Picks the first or second Slot from the handler table by the selected flag,
					// but only while the widget is active; processDiscard(part) runs afterwards in
					// every case.
					ObjectNode part = Decoder.findEntry(-2146533352);
					ObjectNode handlers = (ObjectNode) part.slots[1];
					Slot first = (Slot) getSlotObject(0, handlers);
					Slot second = (Slot) getSlotObject(1, handlers);
					Widget target = Decoder.nthSibling(0, src);
					if (src.active) {
						if (src.selected) {
							setCurrentHandler(second, target);
						} else {
							setCurrentHandler(first, target);
						}
					}
					processDiscard(part);
				}
			}
			// Runs apart from the kind check: event -127 with data 1 replays the ObjectNode in
			// param slot 8 when Decoder.hasBits(2, param) holds and that slot is non-null.
			if (Decoder.hasBits(2, param) && eventType == -127 && data == 1) {
				ObjectNode playback = (ObjectNode) param.slots[8];
				if (playback != null) {
					Decoder.applyPlayback(src, playback);
					applyActivation(true, playback);
				}
			}
		}
		switch (eventType) {
		case -125: {
			boolean result = false;
			if (data == 0) {
				// Only data 0 consults checkCondition; any other data leaves handled false.
				result = checkCondition(src.keyCode, param);
			}
			handled = result;
			break;
		}
		case -121:
		case -120:
		case -119: {
			// -121 is treated as a release and -120 as a press; -119 skips the key-buffer block
			// and goes straight to tryResolve2.
			boolean released = eventType == -121;
			handled = false;
			if (eventType != -119) {
				// In entry, slot 2 holds the typed-key int array and int 3 its count; ints 0 and 1
				// are also written below.
				ObjectNode entry = (ObjectNode) Decoder.currentNode().state.slots[1];
				handled = false;
				if (!released) {
					// With a nonzero level, the key is buffered and matched against up to 15
					// sequences, and the event counts as handled whatever the outcome of the
					// matching.
					if (entry.level != 0) {
						setIntAt(2, 0, entry);
						boolean flushNeeded = true;
						matchKeys: {
							// Only data 7 to 16 is buffered; any other key leaves flushNeeded
							// true, so the buffer is flushed.
							if (data >= 7 && data <= 16) {
								int[] keys = (int[]) entry.slots[2];
								int keyCount = Decoder.getIntAt(3, entry);
								setIntAt(3, keyCount + 1, entry);
								keys[keyCount] = data;
								ObjectNode[] sequences = (ObjectNode[]) Decoder
										.currentNode().state.slots[2];
								for (int i = 0; i < 15; i++) {
									ObjectNode sequence = sequences[i];
									if (sequence != null) {
										int[] typed = (int[]) entry.slots[2];
										int typedCount = Decoder.getIntAt(3, entry);
										int[] prefix = (int[]) sequence.slots[1];
										int prefixLength = Decoder.getIntAt(0,
												sequence);
										int digitCount = Decoder.getIntAt(2,
												sequence);
										// Compares only the typed keys that overlap the prefix,
										// and a complete match also needs typedCount equal to
										// prefixLength plus digitCount; with prefix length 2 and
										// digit count 3, five typed keys whose first two match
										// give 2, while three typed keys give 1.
										int compareLength = prefixLength;
										if (typedCount < prefixLength) {
											compareLength = typedCount;
										}
										// 0 = mismatch, 1 = prefix so far, 2 = complete with digits
										int match;
										int j = 0;
										while (true) {
											if (j >= compareLength) {
												if (typedCount == prefixLength
														+ digitCount) {
													match = 2;
												} else {
													match = 1;
												}
												break;
											}
											if (typed[j] != prefix[j]) {
												match = 0;
												break;
											}
											j++;
										}
										// A complete match either resets the sequence when its
										// level is nonzero or parses the trailing digits into a
										// value for handleOpcode; either way the buffer is flushed
										// and scanning stops.
										if (match == 2) {
											if (sequence.level != 0) {
												resetPointer(sequence);
											} else {
												int[] digits = (int[]) entry.slots[2];
												int digitsEnd = Decoder.getIntAt(3,
														entry);
												int valueDigits = Decoder.getIntAt(
														2, sequence);
												int value = 0;
												// Reads the last valueDigits buffered keys oldest
												// first and maps keys 7 to 16 onto digits 0 to 9, so
												// keys 8, 10, 7 give ((0*10+1)*10+3)*10+0 = 130; any
												// other key contributes -1.
												for (int k = valueDigits - 1; k >= 0; k--) {
													int shifted = value * 10;
													int key = digits[digitsEnd - 1 - k];
													int digit;
													if (key >= 7 && key <= 16) {
														digit = key - 7;
													} else {
														digit = -1;
													}
													value = shifted + digit;
												}
												Decoder.handleOpcode(value, sequence);
											}
											flushPending(entry);
											break matchKeys;
										}
										// A partial match keeps the buffer for further keys; the
										// buffer is flushed only when no sequence matches even
										// partly.
										if (match == 1) {
											flushNeeded = false;
										}
									}
								}
							}
							if (flushNeeded) {
								flushPending(entry);
							}
						}
						handled = true;
					} else if (data == 17 && Decoder.getIntAt(0, entry) == 0) {
						setIntAt(0, data, entry);
						setIntAt(1, 0, entry);
						Decoder.clearFlags((Widget) entry.slots[1]);
					}
				} else {
					// Every release resets int 0 to zero.
					setIntAt(0, 0, entry);
				}
			}
			// Fallback resolvers: a release uses Decoder.isInRange, -119 uses tryResolve2 and a
			// press uses tryResolve.
			if (!handled) {
				if (released) {
					handled = Decoder.isInRange(data, param);
				} else if (eventType == -119) {
					handled = tryResolve2(data, param);
				} else {
					handled = tryResolve(data, param);
				}
			}
			if (!handled) {
				// Data 27 and 26 drive the flag on the ObjectNode in param slot 6 or 7, setting it
				// on -120 or -119 and clearing it on release.
				if (data == 27) {
					ObjectNode recorder = (ObjectNode) param.slots[6];
					Decoder.setRecordFlag(!released, recorder);
					handled = true;
					break;
				}
				if (data == 26) {
					ObjectNode recorder = (ObjectNode) param.slots[7];
					Decoder.setRecordFlag(!released, recorder);
					handled = true;
				}
			}
			break;
		}
		default:
			break;
		}
		return handled;
	}

	/**
	 * Dispatches on kind: 2 is text, 0 an image, 13 a setBounds call and 5 the widget's sprite
	 * draw; any other kind is painted by Decoder.paintWidget after the renderer is shifted by
	 * position minus anchor.
	 */
	public static void paintSprite(Renderer renderer, Widget sprite) {
		byte kind = sprite.kind;
		if (kind != 2) {
			if (kind != 0) {
				if (kind != 13) {
					if (kind != 5) {
						// The shift is undone at the end of this branch so later widgets paint in
						// the original coordinates.
						short offsetX = (short) (sprite.posX - sprite.anchorX);
						short offsetY = (short) (sprite.posY - sprite.anchorY);
						offsetSprite(offsetX, offsetY, renderer);
						if (sprite.clipped) {
							// Intersects the current clip with the widget's anchor rectangle: a
							// clip spanning 0 to 100 and a widget at left 80 with width 40 give
							// left 80, right 100 and width 20. The previous clip is restored after
							// painting, and nothing is drawn when the intersection is empty.
							short clipX = (short) (renderer.clipX - renderer.frameX);
							short clipY = (short) (renderer.frameY - renderer.originY);
							short clipWidth = renderer.origX;
							short clipHeight = renderer.height;
							short left = sprite.anchorX;
							short top = sprite.anchorY;
							short width = sprite.width;
							int clipRight = clipX + clipWidth;
							int right = left + width;
							int clipBottom = clipY + clipHeight;
							int bottom = top + sprite.height;
							if (clipX > left) {
								left = clipX;
							}
							if (clipY > top) {
								top = clipY;
							}
							if (clipRight < right) {
								right = clipRight;
							}
							if (clipBottom < bottom) {
								bottom = clipBottom;
							}
							short visibleWidth = (short) (right - left);
							short visibleHeight = (short) (bottom - top);
							if (visibleWidth > 0 && visibleHeight > 0) {
								setClip(left, top, visibleWidth, visibleHeight,
										renderer);
								Decoder.paintWidget(renderer, sprite);
								setClip(clipX, clipY, clipWidth, clipHeight,
										renderer);
							}
						} else {
							Decoder.paintWidget(renderer, sprite);
						}
						offsetSprite((short) -offsetX, (short) -offsetY, renderer);
						return;
					}
					if (sprite.sprite == null) {
						return;
					}
					sprite.sprite.draw(sprite.frame, renderer, sprite.posX,
							sprite.posY, sprite.width, sprite.height,
							sprite.reversed, sprite.selected, sprite.clipped,
							sprite.active);
					return;
				}
				renderer.setBounds(sprite.posX, sprite.posY, sprite.width,
						sprite.height, sprite.clipped, sprite.params[0],
						sprite.params[1], sprite.params[2]);
				return;
			}
			Renderer image = sprite.image;
			if (image == null) {
				return;
			}
			// Images that are neither clipped nor active are drawn directly; otherwise drawTiled
			// receives the image's frameY and origX as the source size.
			if (!sprite.clipped && !sprite.active) {
				Decoder.drawSprite(image, sprite.posX, sprite.posY, (short) 0,
						(short) 0, sprite.width, sprite.height, sprite.reversed,
						sprite.selected, renderer);
				return;
			}
			Decoder.drawTiled(image, image.frameY, image.origX, (short) 0,
					(short) 0, (short) 0, (short) 0, image.frameY, image.origX,
					sprite.posX, sprite.posY, sprite.width, sprite.height,
					renderer);
			return;
		}
		TextItem text = sprite.text;
		Slot font = sprite.slot;
		// Nothing is drawn when the first text element is 0 or when the font is null.
		boolean empty = text.data[0] == 0;
		if (!empty) {
			if (font == null) {
				return;
			}
			if (sprite.clipped && sprite.anchorY > 1) {
				// multi-line text: only the lines inside the clip are drawn
				int[] lineBounds = sprite.packed;
				// anchorY doubles as the line count and anchorX as the first line index; each
				// packed entry holds a line's end in the high 16 bits and its start in the low 16.
				short lineCount = sprite.anchorY;
				short x = sprite.posX;
				short y = sprite.posY;
				short width = sprite.width;
				short height = sprite.height;
				short firstLine = sprite.anchorX;
				byte align = sprite.phase;
				short[] lineWidths = sprite.params;
				if (font == null) {
					return;
				}
				int lineHeight = Decoder.slotWidth(font);
				int firstLineHeight = lineHeight - getTrackChannel(font);
				short screenX = (short) (x + renderer.frameX);
				short translateY = renderer.originY;
				short screenY = (short) (y + translateY);
				boolean insideX = screenX >= renderer.clipX
						&& (short) (screenX + width - 1) <= (short) (renderer.clipX
								+ renderer.origX - 1);
				short clipTop = renderer.frameY;
				short clipBottom = (short) (renderer.frameY + renderer.height - 1);
				short bottom = (short) (screenY + height - 1);
				int hiddenAbove = clipTop - screenY;
				int line = firstLine;
				int startY = screenY;
				// Skips lines hidden above the clip: with lineHeight 10, firstLineHeight 8 and 25
				// pixels hidden, line becomes firstLine + 1 + (25-8)/10 = firstLine + 2, and from
				// then on every line uses the full height.
				if (hiddenAbove > 0) {
					startY = screenY + hiddenAbove;
					if (hiddenAbove > firstLineHeight) {
						line = firstLine + 1 + (hiddenAbove - firstLineHeight)
								/ lineHeight;
						firstLineHeight = lineHeight;
					}
				}
				// Stops when the first visible line lies past the last line.
				if (line > lineCount - 1) {
					return;
				}
				short endY = bottom;
				if (bottom > clipBottom) {
					endY = clipBottom;
				}
				int skipped = (line - firstLine) * lineHeight;
				short drawY = (short) (screenY - renderer.originY + skipped);
				int visibleTop = startY - translateY;
				int visibleBottom = endY - translateY;
				int current = line;
				int lineTop = y + skipped;
				int lineBottom = lineTop + firstLineHeight;
				do {
					boolean whole;
					// renderer.visible is set only for a line lying wholly inside the clip both
					// horizontally and vertically, and it is reset to false after the loop.
					if (insideX && lineTop >= visibleTop
							&& lineBottom - 1 <= visibleBottom) {
						whole = true;
					} else {
						whole = false;
					}
					renderer.visible = whole;
					// Each line runs from start to end inclusive, which is why the length passed
					// below is end - start + 1.
					int end = lineBounds[current] >> 16;
					int start = lineBounds[current] & 0xffff;
					Decoder.paintLine(renderer, text, (short) (x + Decoder
							.diffShift(align, width, lineWidths[current])),
							drawY, start, end - start + 1, font);
					drawY += lineHeight;
					current++;
					lineTop = lineBottom;
					lineBottom += lineHeight;
				} while (current < lineCount && lineTop <= visibleBottom);
				renderer.visible = false;
				return;
			}
			short x = sprite.posX;
			short y = sprite.posY;
			short width = sprite.width;
			short height = sprite.height;
			byte align = sprite.phase;
			// In the single-line case frame is the character count and params[0] is the line width
			// used for alignment.
			int length = sprite.frame;
			short lineWidth = sprite.params[0];
			if (text.data[0] == 0) {
				return;
			}
			short screenX = (short) (x + renderer.frameX);
			short screenY = (short) (y + renderer.originY);
			short clipX = renderer.clipX;
			short clipY = renderer.frameY;
			short clipWidth = renderer.origX;
			short clipHeight = renderer.height;
			// A widget wholly inside the clip sets renderer.visible; one with no overlap at all is
			// skipped; a partial overlap is drawn with visible left false.
			if (screenX >= clipX && screenY >= clipY
					&& (short) (screenX + width - 1) <= (short) (clipX + clipWidth - 1)
					&& (short) (screenY + height - 1) <= (short) (clipY + clipHeight - 1)) {
				renderer.visible = true;
			} else {
				boolean overlaps;
				if (screenX + width > clipX && screenY + height > clipY
						&& clipX + clipWidth > screenX
						&& clipY + clipHeight > screenY) {
					overlaps = true;
				} else {
					overlaps = false;
				}
				if (!overlaps) {
					return;
				}
			}
			Decoder.paintLine(renderer, text,
					(short) (x + Decoder.diffShift(align, width, lineWidth)), y,
					0, length, font);
			renderer.visible = false;
		}
	}

	/**
	 * Copies each region's owner into slot 3, or -1 when childAt returns null, then runs the
	 * numbered action. The result is 1 or 0 for actions 0 and 2, 1 for action 1, the army count
	 * for action 3, and 0 for any other action.
	 */
	public static int solveStep(ObjectNode map, int action, int player,
			int armies, ObjectNode state) {
		state.slots[1] = map;
		for (int i = 0; i < 42; i++) {
			ObjectNode region = Decoder.childAt(i, (ObjectNode) state.slots[1]);
			if (region == null) {
				((int[]) state.slots[3])[i] = -1;
			} else {
				int owner = getSlotValue(region);
				((int[]) state.slots[3])[i] = owner;
			}
		}
		int result = 0;
		// Action 6 zeroes the player's counter in slot 4 and int 0 of state.
		if (action == 6) {
			((int[]) state.slots[4])[player] = 0;
			setIntAt(0, 0, state);
		} else if (action == 0) {
			// Action 0 returns 0 when every usable region has an owner; otherwise the retry loop
			// stores a random unowned region in int 2, and the allTaken check makes sure such a
			// region exists before the loop starts.
			boolean allTaken = true;
			for (int i = 0; i < 42; i++) {
				if (!Decoder.hasNoChild(i, state)
						&& ((int[]) state.slots[3])[i] == -1) {
					allTaken = false;
				}
			}
			if (allTaken) {
				result = 0;
			} else {
				// pick a random free region
				do {
					setIntAt(2, hashMod(42), state);
				} while (Decoder.hasNoChild(Decoder.getIntAt(2, state), state)
						|| ((int[]) state.slots[3])[Decoder.getIntAt(2, state)] != -1);
				result = 1;
			}
		} else if (action == 1) {
			// Action 1 splits armies into chunks from Decoder.randomInt(1, remaining) and spreads
			// them over the player's regions, keeping per-region totals in slot 2 and the running
			// total in int 0. Its retry loop needs the player to own at least one usable region.
			if (armies > 1) {
				((int[]) state.slots[4])[player]++;
			}
			int remaining = armies;
			for (int i = 0; i < 42; i++) {
				((int[]) state.slots[2])[i] = 0;
			}
			int amount;
			for (; remaining > 0; remaining -= amount) {
				amount = Decoder.randomInt(1, remaining);
				// pick a random region owned by the player
				do {
					setIntAt(2, hashMod(42), state);
				} while (Decoder.hasNoChild(Decoder.getIntAt(2, state), state)
						|| ((int[]) state.slots[3])[Decoder.getIntAt(2, state)] != player);
				((int[]) state.slots[2])[Decoder.getIntAt(2, state)] += amount;
				setIntAt(0, Decoder.getIntAt(0, state) + amount, state);
			}
			result = 1;
		} else if (action == 2) {
			// Action 2 scans the player's regions whose countLinks is not 1 for their first
			// neighbour owned by someone else, and a hashMod(100) roll above 50 stores that
			// neighbour in int 2 and the source in int 1. Later regions can overwrite earlier
			// picks, and the result is 1 only if some pick was made.
			setIntAt(2, -1, state);
			setIntAt(1, -1, state);
			for (int i = 0; i < 42; i++) {
				if (((int[]) state.slots[3])[i] == player) {
					ObjectNode region = Decoder.childAt(i,
							(ObjectNode) state.slots[1]);
					if (Decoder.countLinks(region) != 1) {
						int j = 0;
						while (j < Decoder.getIntAt(0, region)) {
							int neighbour = ((int[]) region.slots[5])[j];
							if (Decoder.hasNoChild(neighbour, state)
									|| ((int[]) state.slots[3])[neighbour] == player) {
								j++;
								continue;
							}
							if (hashMod(100) > 50) {
								setIntAt(2, neighbour, state);
								setIntAt(1, i, state);
							}
							break;
						}
					}
				}
			}
			if (Decoder.getIntAt(2, state) != -1
					&& Decoder.getIntAt(1, state) != -1) {
				result = 1;
			} else {
				result = 0;
			}
		} else if (action == 3) {
			// Action 3 reads the target region left in int 2 by an earlier call. When the first
			// roll exceeds the second and the target borders a region the player does not own, the
			// count comes from randomInt(armies - armies/3, armies); otherwise it comes from
			// hashMod(max(armies/3, 1)), or from hashMod(armies) when the second roll is 0.
			int first = hashMod(100);
			int second = hashMod(100);
			setIntAt(3, 0, state);
			if (first > second) {
				ObjectNode target = Decoder.childAt(Decoder.getIntAt(2, state),
						(ObjectNode) state.slots[1]);
				for (int j = 0; j < Decoder.getIntAt(0, target); j++) {
					int neighbour = ((int[]) target.slots[5])[j];
					if (!Decoder.hasNoChild(neighbour, state)
							&& ((int[]) state.slots[3])[neighbour] != player) {
						setIntAt(3, Decoder.randomInt(armies - armies / 3, armies),
								state);
						break;
					}
				}
			} else if (second > 0) {
				int range = armies / 3;
				if (range <= 1) {
					range = 1;
				}
				setIntAt(3, hashMod(range), state);
			} else {
				setIntAt(3, hashMod(armies), state);
			}
			// With more than 3 armies the count is raised to at least 3, so armies 9 with a count
			// of 1 gives 3; with 3 or fewer armies the count equals armies.
			if (armies > 3) {
				int count = Decoder.getIntAt(3, state);
				if (count <= 3) {
					count = 3;
				}
				setIntAt(3, count, state);
			} else {
				setIntAt(3, armies, state);
			}
			result = Decoder.getIntAt(3, state);
		} else if (action == 4) {
			result = 0;
		}
		return result;
	}

	/**
	 * Recursively resolves id and the up to five child ids from getChildIds into a cache entry. An
	 * existing entry with hasPending true is reused; otherwise a new 41-slot node and, if needed,
	 * a 99-slot entry are made. Int 1 of the returned entry is passed through Decoder.setBits with
	 * mask 16383 and gains 0x4000 when the id's top bit is set or any child carries 0x4000.
	 */
	public static ObjectNode resolveNode(int id, short key, int depth,
			ObjectNode cache) {
		int[] childIds = new int[5];
		int childCount = getChildIds(id, childIds, cache);
		ObjectNode existing = getContextAt(id, cache);
		ObjectNode result = existing;
		boolean reuse = existing != null && hasPending(existing);
		ObjectNode node;
		if (!reuse) {
			ObjectNode parent = (ObjectNode) cache.slots[0];
			int baseCount = Decoder.extractBits(id, 1073709056, 15);
			int offset = 0;
			// A set sign bit adds the indexOfShort(key, ...) offset to the node's count and later
			// marks the entry with 0x4000.
			if ((id & 0x80000000) != 0) {
				offset = indexOfShort(key,
						(ObjectNode) Decoder.currentNode().state.slots[10]);
			}
			ObjectNode created = new ObjectNode(41);
			created.slots[1] = parent;
			created.count = (short) (baseCount + offset);
			node = created;
			setIntAt(5, childCount, created);
			ObjectNode[] children = new ObjectNode[Decoder.getIntAt(5, created)];
			created.slots[3] = children;
		} else {
			node = (ObjectNode) existing.slots[1];
		}
		int flaggedChildren = 0;
		// Children are resolved first with the same key and depth; a reused node keeps its
		// existing child pointers.
		for (int i = 0; i < childCount; i++) {
			ObjectNode child = resolveNode(childIds[i], key, depth, cache);
			if (!reuse) {
				((ObjectNode[]) node.slots[3])[i] = (ObjectNode) child.slots[1];
			}
			if ((Decoder.getIntAt(1, child) & 0x4000) != 0) {
				flaggedChildren++;
			}
		}
		// A node that is neither linked nor pinned gets level 1 and is either queued in root2's
		// pending Vector, when the cache level is 0, or loaded at once; a garbage collection is
		// requested first while Decoder.paused is set.
		if (!Decoder.isLinked(node) && !Decoder.isPinned(node)) {
			boolean deferred = cache.level == 0;
			if (Decoder.paused) {
				Runtime.getRuntime().gc();
			}
			if (deferred) {
				Vector pending = (Vector) Decoder.root2.slots[7];
				node.level = 1;
				pending.addElement(node);
			} else {
				node.level = 1;
				Decoder.loadState(node);
			}
		}
		if (!reuse) {
			int index = Decoder.extractBits(id, 32767, 0);
			// An existing entry at this index is reused, so its node and id are overwritten.
			ObjectNode entry = ((ObjectNode[]) cache.slots[1])[index];
			if (entry == null) {
				ObjectNode created = new ObjectNode(99);
				entry = created;
				((ObjectNode[]) cache.slots[1])[index] = created;
			}
			entry.slots[1] = node;
			setIntAt(0, id, entry);
			Decoder.storeLink(key, entry);
			if ((id & 0x80000000) != 0) {
				setIntAt(1, Decoder.getIntAt(1, entry) | 0x4000, entry);
			}
			result = entry;
		}
		setIntAt(1, Decoder.setBits(Decoder.getIntAt(1, result), 1, 16383, 0),
				result);
		if (flaggedChildren > 0) {
			setIntAt(1, Decoder.getIntAt(1, result) | 0x4000, result);
		}
		return result;
	}

	/**
	 * Most modes return Decoder.isSlotActive(key) unchanged; modes 72, 9, 44 and 101 add side
	 * effects or substitute the state of -103.
	 */
	public static boolean checkCondition(int key, ObjectNode screen) {
		byte mode = screen.mode;
		if (mode != 72) {
			if (mode != 49 && mode != 89 && mode != 77 && mode != 62) {
				if (mode != 9) {
					if (mode != 44) {
						if (mode != 101) {
							if (mode != 13) {
								return Decoder.isSlotActive(key);
							}
							return Decoder.isSlotActive(key);
						}
						boolean active = Decoder.isSlotActive(key);
						// In mode 101, inactive keys from -128 to -111 are mapped by mapCode,
						// stored through setCounter and setSlotShort, and the result becomes the
						// state of -103.
						if (!active && key <= -111 && key >= -128) {
							ObjectNode input = (ObjectNode) Decoder.currentNode().state.slots[15];
							short mapped = (short) Decoder.mapCode(key);
							setCounter(mapped);
							setSlotShort(mapped, input);
							active = Decoder.isSlotActive(-103);
						}
						return active;
					}
					boolean active = Decoder.isSlotActive(key);
					// In mode 44, keys -80 and -81 answer with the state of -103 instead.
					if (key == -80 || key == -81) {
						active = Decoder.isSlotActive(-103);
					}
					return active;
				}
				boolean result = false;
				Widget first = (Widget) getSlotObject(5, (ObjectNode) screen.slots[5]);
				Widget second = (Widget) getSlotObject(6, (ObjectNode) screen.slots[5]);
				// In mode 9, key -77 or either widget's keyCode copies the TextItem chosen by the
				// frame of the widget in screen slot 9 into state slot 12's TextItem and reports
				// the list's current item; an empty list gives false, and key 0 never matches.
				if (key != 0
						&& (key == -77 || key == first.keyCode || key == second.keyCode)) {
					TextItem target = (TextItem) ((ObjectNode) Decoder.currentNode().state.slots[12]).slots[1];
					copyText(
							(TextItem) ((ObjectNode[]) screen.slots[10])[((Widget) screen.slots[9]).frame].slots[1],
							target);
					Widget list = (Widget) getSlotObject(4, (ObjectNode) screen.slots[5]);
					if (list.itemCount > 0) {
						result = Decoder.isSlotActive(itemAt(list.frame, list).keyCode);
					}
				} else {
					result = Decoder.isSlotActive(key);
				}
				return result;
			}
			return Decoder.isSlotActive(key);
		}
		// In mode 72, key -80 with menu level 0 clears bool 0 of the menu after the slot check;
		// the level is read before isSlotActive runs.
		boolean restore = false;
		if (key == -80) {
			if (((ObjectNode) Decoder.currentNode().state.slots[11]).level == 0) {
				restore = true;
			} else {
				restore = false;
			}
		}
		boolean active = Decoder.isSlotActive(key);
		ObjectNode menu = (ObjectNode) Decoder.currentNode().state.slots[11];
		if (restore) {
			Decoder.setBoolState(0, false, menu);
		}
		return active;
	}
}
