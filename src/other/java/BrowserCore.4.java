/**
 * Routes one key code through a tree of ModelData nodes and turns recognised keys into steps on a
 * shared session node, which is always read from slot 6 of the root buffer. The current mode comes
 * from getThreeField(session), and most reactions end in processTurn(code, session) with the code
 * of the next step. A tag-87 node only forwards the key to its children in slots 8 and 9. A tag-22
 * node handles menu-like modes, where a confirm key usually advances to a fixed step and some
 * modes adjust a bounded value. A tag-63 node handles play modes with numeric entry, cancelling
 * with key 6, pausing and resolving turns through Chooser.playTurn.
 */
public final class BrowserCore {

	/**
	 * Returns true only when a branch reports the key as consumed, and returns false for any tag
	 * other than 63, 87 or 22. Many branches still change the session, the model or the bit set in
	 * root slot 11 before returning false.
	 */
	public static boolean processInput(int key, ModelData model) {
		byte tag = model.tag;
		if (tag != 63) {
			if (tag != 87) {
				if (tag != 22) {
					return false;
				}
				// handled starts false and only a matching case sets it, so a non-confirm key in
				// most modes leaves the switch unconsumed.
				boolean handled = false;
				// parent and slotC are fetched once before the switch; parent supplies the display
				// and feedback items for modes 25 and 37, and slotC's state gates the confirm path
				// of mode 25.
				ModelData session = (ModelData) getRootNode().buffer.slots[6];
				byte mode = getThreeField(session);
				ModelData parent = Chooser.getParentNext(session);
				ModelData slotC = Chooser.getSlotC(session);
				// 5, 20 and 12 are the confirm keys
				switch(mode) {
					case 2:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 1, session);
						handled = true;
						break;
					case 3:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						// Modes 3, 5 and 7 to 10 set the same four model flags and step through
						// codes 2 to 7 in order; mode 11 sets the same flags but jumps to step 56.
						Chooser.setFlags(false, false, true, true, model);
						processTurn((byte) 2, session);
						handled = true;
						break;
					case 5:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, true, true, model);
						processTurn((byte) 3, session);
						handled = true;
						break;
					case 7:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, true, true, model);
						processTurn((byte) 4, session);
						handled = true;
						break;
					case 8:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, true, true, model);
						processTurn((byte) 5, session);
						handled = true;
						break;
					case 9:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, true, true, model);
						processTurn((byte) 6, session);
						handled = true;
						break;
					case 10:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, true, true, model);
						processTurn((byte) 7, session);
						handled = true;
						break;
					case 11:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, true, true, model);
						processTurn((byte) 56, session);
						handled = true;
						break;
					case 13:
						if(key != 5 && key != 20 && key != 12) {
							// Keys 27 and 17 advance to step 9 only while the session.slots[9]
							// flag at index readShort(1) is false, and they also store 300 into
							// the model's int slot 9.
							if(key == 27 && !((boolean[]) session.slots[9])[(byte) Chooser.readShort(1, session)]
									|| key == 17 && !((boolean[]) session.slots[9])[(byte) Chooser.readShort(1, session)]) {
								Chooser.setFlags(false, false, true, true, model);
								processTurn((byte) 9, session);
								Chooser.setInt(9, 300, model);
								handled = true;
								break;
							}
							// With that flag true, key 27 runs handleAction(-10) on root slot 4
							// but still returns unconsumed.
							if(key == 27 && ((boolean[]) session.slots[9])[(byte) Chooser.readShort(1, session)]) {
								handleAction(-10, (ModelData) getRootNode().buffer.slots[4]);
							}
							break;
						}
						// The confirm key counts as consumed even when toggleFlag(false, ...)
						// returns false and nothing else happens. When it returns true, toggleFlag
						// is called again with true before the session moves to step 46.
						if(toggleFlag(false, session)) {
							Chooser.setFlags(false, false, true, true, model);
							toggleFlag(true, session);
							processTurn((byte) 46, session);
							Chooser.setInt(9, 300, model);
						}
						handled = true;
						break;
					case 14:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						// Modes 14 to 18, 22, 38, 39 and 50 to 54 reset the highlight and the
						// views instead of setting flags before they step.
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 10, session);
						handled = true;
						break;
					case 15:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 11, session);
						handled = true;
						break;
					case 16:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 12, session);
						handled = true;
						break;
					case 17:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 13, session);
						handled = true;
						break;
					case 18:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 14, session);
						handled = true;
						break;
					case 19:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, false, true, model);
						processTurn((byte) 15, session);
						handled = true;
						break;
					case 20:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, false, true, model);
						processTurn((byte) 16, session);
						handled = true;
						break;
					case 22:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 41, session);
						handled = true;
						break;
					case 25:
					case 37:
						{
							// The lower bound of the adjusted value is the count of valid entries
							// in mode 25 and a fixed 1 in mode 37.
							int minValue;
							if(mode == 25) {
								minValue = countValidEntries(session);
							} else {
								minValue = 1;
							}
							if(key != 5 && key != 20 && key != 12) {
								// Keys 4 and 13 step up, 3 and 11 step down, 1 and 9 jump to the
								// maximum, and 2 and 15 jump to the minimum. These keys reach
								// break without setting handled, so the method reports them
								// unconsumed even though the value changes.
								if(key != 4 && key != 3 && key != 1 && key != 2 && key != 13 && key != 11 && key != 9
										&& key != 15) {
									break;
								}
								int value = Chooser.readField23(session);
								int index = Chooser.readFieldTwo(session);
								// The upper bound is one below the per-index total; if
								// slots[32][index] is 10, maxValue is 9.
								int maxValue = ((int[]) session.slots[32])[index] - 1;
								if(key != 4 && key != 13) {
									if(key != 3 && key != 11) {
										if(key != 1 && key != 9) {
											// A jump plays feedback only when it actually moves
											// the value, but the value is set to the bound either
											// way.
											if(key == 2 || key == 15) {
												if(value != minValue) {
													// Feedback uses item 142 for downward moves and item
													// 143 for upward moves. A unit whose type chain
													// holds 3 gets getNodeAt with vector (200, 0, 0),
													// and one with 12 gets selectFrame(1). The model's
													// int slot 0 is set to 1 for down or 3 for up, and
													// bit 16 of root slot 11 is cleared. A null item
													// skips only the unit part.
													Unit unit = (Unit) Chooser.getItem(142, parent);
													if(unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 3)) {
														Chooser.getNodeAt(Chooser.makeVector3(200, 0, 0), unit);
													} else if(unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 12)) {
														selectFrame(1, unit);
													}
													Chooser.setInt(0, 1, model);
													Chooser.setBit(16, false, (ModelData) getRootNode().buffer.slots[11]);
												}
												value = minValue;
											}
										} else {
											if(value != maxValue) {
												Unit unit = (Unit) Chooser.getItem(143, parent);
												if(unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 3)) {
													Chooser.getNodeAt(Chooser.makeVector3(200, 0, 0), unit);
												} else if(unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 12)) {
													selectFrame(1, unit);
												}
												Chooser.setInt(0, 3, model);
												Chooser.setBit(16, false, (ModelData) getRootNode().buffer.slots[11]);
											}
											value = maxValue;
										}
									} else if(--value < minValue) {
										value = minValue;
									} else {
										Unit unit = (Unit) Chooser.getItem(142, parent);
										if(unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 3)) {
											Chooser.getNodeAt(Chooser.makeVector3(200, 0, 0), unit);
										} else if(unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 12)) {
											selectFrame(1, unit);
										}
										Chooser.setInt(0, 1, model);
										Chooser.setBit(16, false, (ModelData) getRootNode().buffer.slots[11]);
									}
								} else if(++value > maxValue) {
									value = maxValue;
								} else {
									Unit unit = (Unit) Chooser.getItem(143, parent);
									if(unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 3)) {
										Chooser.getNodeAt(Chooser.makeVector3(200, 0, 0), unit);
									} else if(unit instanceof Unit && Chooser.isInChain(unit.type, (byte) 12)) {
										selectFrame(1, unit);
									}
									Chooser.setInt(0, 3, model);
									Chooser.setBit(16, false, (ModelData) getRootNode().buffer.slots[11]);
								}
								// Item 141 shows the remainder, total minus value, and item 139
								// shows the value read back after it is stored in int slot 23.
								// With a total of 10 and a value of 4, they show 6 and 4.
								Unit unit = (Unit) Chooser.getItem(141, parent);
								setContent(new Packet(((int[]) session.slots[32])[index] - value, 3), unit);
								Chooser.setInt(23, value, session);
								Unit valueUnit = (Unit) Chooser.getItem(139, parent);
								setContent(new Packet(Chooser.readField23(session), 3), valueUnit);
								break;
							}
							// A confirm key in mode 37 always goes to step 26. In mode 25, bit 12
							// of root slot 11 is cleared first when slotC is idle.
							Chooser.setFlags(false, false, false, true, model);
							if(mode == 25) {
								if(slotC.state == 0) {
									Chooser.setBit(12, false, (ModelData) getRootNode().buffer.slots[11]);
								}
								// Index 0 is used unless session short 4 equals 2, in which case
								// short 1 picks the entry; the session.slots[7] flag at that index
								// chooses step 21 when true and step 65 when false.
								byte slotIndex = 0;
								if((byte) Chooser.readShort(4, session) == 2) {
									slotIndex = (byte) Chooser.readShort(1, session);
								}
								if(!((boolean[]) session.slots[7])[slotIndex]) {
									processTurn((byte) 65, session);
								} else {
									processTurn((byte) 21, session);
								}
							} else {
								processTurn((byte) 26, session);
							}
							handled = true;
							break;
						}
					case 26:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 17, session);
						handled = true;
						break;
					case 27:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 18, session);
						handled = true;
						break;
					case 28:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 19, session);
						handled = true;
						break;
					case 29:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 20, session);
						handled = true;
						break;
					case 30:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 22, session);
						handled = true;
						break;
					case 31:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 23, session);
						handled = true;
						break;
					case 33:
					case 35:
						// Modes 33 to 35 accept a confirm only while slotC's state is 0; otherwise
						// the key is not consumed.
						if(key != 5 && key != 20 && key != 12 || Chooser.getSlotC(session).state != 0) {
							break;
						}
						Chooser.setFlags(false, false, false, true, model);
						processTurn((byte) 24, session);
						handled = true;
						break;
					case 34:
						if(key != 5 && key != 20 && key != 12 || Chooser.getSlotC(session).state != 0) {
							break;
						}
						Chooser.setFlags(false, false, false, true, model);
						processTurn((byte) 25, session);
						handled = true;
						break;
					case 38:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 27, session);
						handled = true;
						break;
					case 39:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 28, session);
						handled = true;
						break;
					case 40:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 29, session);
						handled = true;
						break;
					case 41:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 30, session);
						handled = true;
						break;
					case 43:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						processTurn((byte) 42, session);
						handled = true;
						break;
					case 46:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						// Mode 46 either sets the model's limit to 1 when the session state is
						// non-zero or returns to step 1.
						if(session.state != 0) {
							model.limit = 1;
						} else {
							processTurn((byte) 1, session);
						}
						handled = true;
						break;
					case 47:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, true, true, model);
						processTurn((byte) 34, session);
						handled = true;
						break;
					case 48:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, false, true, model);
						processTurn((byte) 35, session);
						handled = true;
						break;
					case 49:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						Chooser.setFlags(false, false, false, true, model);
						processTurn((byte) 36, session);
						handled = true;
						break;
					case 50:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 37, session);
						handled = true;
						break;
					case 51:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 38, session);
						handled = true;
						break;
					case 52:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						// Mode 52 goes to step 28, the same step that mode 39 reaches.
						processTurn((byte) 28, session);
						handled = true;
						break;
					case 53:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 39, session);
						handled = true;
						break;
					case 54:
						if(key != 5 && key != 20 && key != 12) {
							break;
						}
						updateHighlight(false, model);
						updateViews(false, model);
						processTurn((byte) 40, session);
						handled = true;
						break;
					default:
						break;
				}
				return handled;
			}
			boolean handled;
			// The slot 8 child gets the key first; slot 9 is tried only when slot 8 is null or
			// does not consume it, and two null children yield false.
			if ((ModelData) model.slots[8] != null && processInput(key, (ModelData) model.slots[8])) {
				handled = true;
			} else if ((ModelData) model.slots[9] != null && processInput(key, (ModelData) model.slots[9])) {
				handled = true;
			} else {
				handled = false;
			}
			return handled;
		}
		ModelData session = (ModelData) getRootNode().buffer.slots[6];
		byte mode = getThreeField(session);
		boolean handled;
		// Key 6 is always consumed. In modes 36 and 21, with slotC idle and a node in slot 8, it
		// backs that node out. In every other case it runs handleAction(-10) on root slot 4.
		if(key == 6) {
			if(Chooser.getSlotC(session).state == 0 && (ModelData) model.slots[8] != null && (mode == 36 || mode == 21)) {
				Chooser.setCField(false, (ModelData) model.slots[8]);
				Chooser.updateSelection(false, (ModelData) model.slots[8]);
				setCField(false, (ModelData) model.slots[8]);
				// The node's int 1 is passed to applyValue on the model before slot 8 is emptied,
				// and the session's int slot 2 is then set to -1.
				Chooser.applyValue(Chooser.readInt(1, (ModelData) model.slots[8]), false, false, model);
				model.slots[8] = null;
				Chooser.setInt(2, -1, session);
				handled = true;
			} else {
				handleAction(-10, (ModelData) getRootNode().buffer.slots[4]);
				handled = true;
			}
		} else {
			// While slotC is active and the model state is 0, modes other than 4 and 6 accept only
			// a confirm key, which pauses the session. A non-zero model state is reset to 0 and
			// this key carries on into the switch, so the gate applies from the next key.
			if(Chooser.getSlotC(session).state != 0) {
				if(model.state == 0) {
					if(mode != 6 && mode != 4) {
						if(key != 5 && key != 20 && key != 12) {
							return false;
						}
						setPaused(true, session);
						return true;
					}
				} else {
					model.state = 0;
				}
			}
			switch(mode) {
				case 4:
				case 42:
					if(key != 20 && key != 5 && key != 12) {
						if(Chooser.handleNumericKey(key, model)) {
							return true;
						}
						break;
					}
					// In modes 4 and 42, a confirm applies readField21 as the selection and
					// reaches step 42 only when isFull reports true; other keys are consumed only
					// if handleNumericKey accepts them.
					setSelection(readField21(session), model);
					if(Chooser.isFull(session)) {
						processTurn((byte) 42, session);
					}
					return true;
				case 6:
					if(key != 20 && key != 5 && key != 12) {
						if(Chooser.handleNumericKey(key, model)) {
							return true;
						}
						break;
					}
					setSelection(readField21(session), model);
					// Mode 6 follows the same pattern but advances when allZero reports true.
					if(Chooser.allZero(session)) {
						processTurn((byte) 42, session);
					}
					return true;
				case 12:
					// The 5000 is written into the cell's int slot 12 before the key is examined,
					// so every key in mode 12 rewrites it. Key 17 goes to step 44, and a confirm
					// sets the selection without stepping.
					Chooser.setInt(12, 5000, Chooser.getUnit(session).cell);
					if(key != 20 && key != 5 && key != 12) {
						if(key == 17) {
							processTurn((byte) 44, session);
							return true;
						}
						if(Chooser.handleNumericKey(key, model)) {
							return true;
						}
						break;
					}
					setSelection(readField21(session), model);
					return true;
				case 21:
					// Mode 21 writes 7000 into the cell's int slot 6 for every key in the same
					// way. Key 5 with an empty slot 8 never reaches the numeric handler, and it
					// returns false while slotC is active.
					Chooser.setInt(6, 7000, Chooser.getUnit(session).cell);
					if(key == 5 && (ModelData) model.slots[8] == null) {
						if(Chooser.getSlotC(session).state == 0) {
							Chooser.clearSlots(model);
							processTurn((byte) 52, session);
							return true;
						}
						return false;
					}
					if(Chooser.handleNumericKey(key, model)) {
						return true;
					}
					break;
				case 23:
					// Call the condition blocked when the cell's int 10 is not 2 or the model's
					// int 2 is non-zero, while slotC is idle. A confirm with field3 at -1 and not
					// blocked skips this block and resolves a single turn below.
					if(key != 20 && key != 5 && key != 12 || readField3(session) != -1
							|| (getIntField(10, Chooser.getUnit(session).cell) != 2 || getIntField(2, model) != 0) && Chooser.getSlotC(session).state == 0) {
						if(key != 4 && key != 13 || readField3(session) != -1) {
							if(key != 3 && key != 11 || readField3(session) != -1) {
								if(key != 20 && key != 5 && key != 12
										|| (getIntField(10, Chooser.getUnit(session).cell) != 2 || getIntField(2, model) != 0) && Chooser.getSlotC(session).state == 0) {
									// While field3 is not -1, keys that match no branch are still
									// swallowed.
									if(readField3(session) != -1) {
										return true;
									}
									break;
								}
								// Reaching here takes a confirm that is not blocked while field3
								// is set. A field3 of 0 applies the slot 9 node to the session; a
								// field3 of 1 only lays out both boards again.
								if(readField3(session) == 0) {
									ModelData opponent = (ModelData) model.slots[9];
									ModelData root = (ModelData) getRootNode().buffer.slots[6];
									Chooser.updateRefCount(Chooser.readInt(1, opponent), root);
									setDField(true, root);
									Chooser.playSound(opponent);
									Chooser.applyNode(opponent);
									Chooser.updateChildStates((ModelData) opponent.slots[1]);
									ModelData slot = Chooser.getSlotC(session);
									if(slot.state != 0) {
										int amount = Chooser.readInt(1, slot);
										// The amount moves from slot 8 to slot 9; for an amount of
										// 3, slot 8's table gets -3 and slot 9's gets +3.
										addToTable((short) -amount, (ModelData) model.slots[8]);
										addToTable((short) amount, (ModelData) model.slots[9]);
										Chooser.layoutBoard((ModelData) model.slots[8]);
										Chooser.layoutBoard((ModelData) model.slots[9]);
									}
								} else if(readField3(session) == 1) {
									Chooser.layoutBoard((ModelData) model.slots[8]);
									Chooser.layoutBoard((ModelData) model.slots[9]);
								}
								// With slotC idle and field3 not 1, the cell's int 0 is zeroed and
								// the session goes to step 49. In every other case it goes to step
								// 50 and the model slots are cleared. field3 returns to -1 on both
								// paths.
								if(Chooser.getSlotC(session).state == 0 && readField3(session) != 1) {
									Chooser.setField3(-1, session);
									Chooser.setInt(0, 0, Chooser.getUnit(session).cell);
									processTurn((byte) 49, session);
								} else {
									processTurn((byte) 50, session);
									Chooser.clearSlots(model);
									Chooser.setField3(-1, session);
								}
								return true;
							}
							// Keys 3 and 11 with no pending field3 abandon the turn through step
							// 50 only while slotC is idle; otherwise they are not consumed.
							if(Chooser.getSlotC(session).state == 0) {
								Chooser.setBit(11, false, (ModelData) getRootNode().buffer.slots[11]);
								setByteField((byte) 2, session);
								processTurn((byte) 50, session);
								Chooser.clearSlots(model);
								return true;
							}
							break;
						}
						// Keys 4 and 13 with no pending field3 clear one of bits 6, 7 or 8 of root
						// slot 11, chosen by randomShort, unless the flag is zero.
						if(!isFlagZero(session)) {
							short choice = Chooser.randomShort((short) 0, (short) 2);
							if(choice == 0) {
								Chooser.setBit(6, false, (ModelData) getRootNode().buffer.slots[11]);
							} else if(choice == 1) {
								Chooser.setBit(7, false, (ModelData) getRootNode().buffer.slots[11]);
							} else {
								Chooser.setBit(8, false, (ModelData) getRootNode().buffer.slots[11]);
							}
						}
						setTurnStarted(true, session);
						// Phase 1 enables the threshold check in the loop below, so the loop can
						// stop early only while slotC is active.
						if(Chooser.getSlotC(session).state != 0) {
							model.phase = 1;
						}
						// Each failed playTurn records slot 8's value minus 1 and slot 9's value,
						// then steps to 42. After the loop, one more record and step 42 follow, so
						// step 42 always runs at least once. If playTurn fails twice and then
						// succeeds in phase 0, step 42 runs three times.
						while(!Chooser.playTurn(model)) {
							int first = getSlotValue((ModelData) model.slots[8]);
							int second = getSlotValue((ModelData) model.slots[9]);
							if(model.phase != 0 && Chooser.isBelowThreshold(first - 1, second, session)) {
								break;
							}
							setEighteen(first - 1, session);
							Chooser.setField19(second, session);
							processTurn((byte) 42, session);
						}
						int first = getSlotValue((ModelData) model.slots[8]);
						int second = getSlotValue((ModelData) model.slots[9]);
						setEighteen(first - 1, session);
						Chooser.setField19(second, session);
						processTurn((byte) 42, session);
						return true;
					}
					// A single playTurn is tried. When it fails while slotC is active and the
					// values fall below the threshold, field3 and the byte field are both set to
					// 1. Both outcomes record the values and go to step 48.
					if(!Chooser.playTurn(model)) {
						int first = getSlotValue((ModelData) model.slots[8]);
						int second = getSlotValue((ModelData) model.slots[9]);
						if(Chooser.getSlotC(session).state != 0 && Chooser.isBelowThreshold(first - 1, second, session)) {
							Chooser.setField3(1, session);
							setByteField((byte) 1, session);
						}
						setEighteen(first - 1, session);
						Chooser.setField19(second, session);
						processTurn((byte) 48, session);
					} else {
						int first = getSlotValue((ModelData) model.slots[8]);
						int second = getSlotValue((ModelData) model.slots[9]);
						setEighteen(first - 1, session);
						Chooser.setField19(second, session);
						processTurn((byte) 48, session);
					}
					// After resolving, the model's int 2 is set to 12, int 1 to 0, and bit 0 of
					// root slot 11 is cleared.
					Chooser.setInt(2, 12, model);
					Chooser.setInt(1, 0, model);
					Chooser.setBit(0, false, (ModelData) getRootNode().buffer.slots[11]);
					return true;
				case 36:
					// In mode 36, key 5 with an empty slot 8 moves straight to step 42, and other
					// keys go to the numeric handler.
					if(key == 5 && (ModelData) model.slots[8] == null) {
						processTurn((byte) 42, session);
						return true;
					}
					if(Chooser.handleNumericKey(key, model)) {
						return true;
					}
					break;
				default:
					break;
			}
			// Any key that no case consumed reaches this point and is reported as unhandled.
			handled = false;
		}
		return handled;
	}
}
