/**
 * Routes input events along a chain of game objects and advances one frame of a scene's layout and
 * scroll animation. asyncExecute starts at a node and follows its target links. Nodes of type 15,
 * 8 or 10 handle the event according to their store's flags value, and type 19 handles only -109.
 * The walk ends when a handler consumes the event, when dispatchCommand accepts it, or when no
 * target is left. solveLayout moves six child objects by an oscillating offset, then picks a
 * branch from the mode value at index 9. Depending on the mode it grows a panel toward 320 by 320,
 * clamps a drag, or eases a pending scroll offset toward zero.
 */
public final class ActorLifecycle {

// Offers an input event to the target and then to each node up its target chain,
// stopping at the first handler that consumes it.
public static void asyncExecute(GameObject caller, int id, int index, GameObject c) {
	// A do-while loop is used, so c must be non-null on entry. On each pass the node handles the
	// event itself first, then dispatchCommand is tried on the same node, and only then does the
	// walk move to c.target.
	do {
		boolean result = false;
		if (c.type == 15 || c.type == 8 || c.type == 10) {
			SceneData s = c.store;
			switch (s.flags) {
				case 65:
				case 75:
				case 15:
					// Before the generic handler runs for -111 or -126, each of the two objects
					// linked from slot 9 has its visible flag set back to its locked flag. This
					// only happens when both objects exist.
					if (id == -111 || id == -126) {
						GameObject cb = ((GameObject)s.slots[9]).second;
						GameObject cb2 = ((GameObject)s.slots[9]).owner;
						if (cb != null && cb2 != null) {
							if (cb.visible != cb.locked) {
								BattleAnimator.setActive3(cb.locked, cb);
							}
							if (cb2.visible != cb2.locked) {
								BattleAnimator.setActive3(cb2.locked, cb2);
							}
						}
					}
					result = BattleAnimator.handleInput(caller, id, index, s);
					break;
				case 40:
				{
					boolean b = BattleAnimator.handleInput(caller, id, index, s);
					// The generic handler always runs first. Its result is replaced only on a
					// confirm (-111, index 1) whose child at caller.frame has a phase other than
					// -1.
					if (id == -127 && caller instanceof GameObject && isInChain(caller.type, (byte)9)) {
						if (caller.phase == -1) {
							setStateFlag(index == 1, (SceneData)s.slots[7]);
						}
					} else if (id == -111 && index == 1) {
						GameObject g2 = getChildNode(caller.frame, caller);
						if (g2.phase != -1) {
							b = handleAction(g2.row, s);
						}
					} else if (id == -126) {
						// Event -126 always turns off the state in root slot 7, whatever the
						// generic handler returned.
						applyState(false, (SceneData)getRootNode().scene.slots[7]);
					}
					result = b;
					break;
				}
				case 64:
				{
					boolean b = BattleAnimator.handleInput(caller, id, index, s);
					// Events -127 from a caller whose type is in chain 9 are left to the generic
					// result. On a confirm, the frame of slot 9 chooses which setting the object
					// popped from slot 5 writes into root slot 6.
					if ((id != -127 || !(caller instanceof GameObject) || !isInChain(caller.type, (byte)9))) {
						if (id == -111 && index == 1) {
							if (getChildNode(caller.frame, caller).phase != -1) {
								SceneData s2 = (SceneData)getRootNode().scene.slots[6];
								int val = ((GameObject)s.slots[9]).frame;
								if (val == 0) {
									int i = ((GameObject)BattleAnimator.popObject(4, (SceneData)s.slots[5])).frame;
									// Each position is swapped with a random index taken from
									// randomShort(0, 5), which shuffles the six values.
									int[] order = new int[]{ 0, 1, 2, 3, 4, 5 };
									for (int j = 0; j < 6; j++) {
										short o = randomShort((short)0, (short)5);
										if (j != o) {
											int temp = order[j];
											order[j] = order[o];
											order[o] = temp;
										}
									}
									// The chosen value i goes to position 0 and the other values
									// fill positions 1 to 5 in shuffled order. Example: order
									// {3,0,5,1,4,2} with i=5 gives {5,3,0,1,4,2}.
									int increment = 1;
									for (int j = 0; j < 6; j++) {
										if (order[j] == i) {
											((int[])s2.slots[26])[0] = order[j];
										} else {
											((int[])s2.slots[26])[increment] = order[j];
											increment++;
										}
									}
								} else if (val == 1) {
									// The popped frame is shifted by 3 before it is stored as a
									// byte. For example, frame 2 stores 5.
									BattleAnimator.setValue7((byte)(((GameObject)BattleAnimator.popObject(5, (SceneData)s.slots[5])).frame + 3), s2);
								} else if (val == 2) {
									BattleAnimator.setIntAt(15, ((GameObject)BattleAnimator.popObject(6, (SceneData)s.slots[5])).frame, s2);
								} else if (val == 3) {
									BattleAnimator.setIntAt(9, ((GameObject)BattleAnimator.popObject(7, (SceneData)s.slots[5])).frame, s2);
								} else if (val == 4) {
									if (((GameObject)BattleAnimator.popObject(8, (SceneData)s.slots[5])).frame == 0) {
										s2.phase = 0;
									} else {
										s2.phase = 1;
									}
								}
								// The event counts as consumed for every val, including values
								// that match no branch, as long as the child's phase is not -1.
								b = true;
							}
						}
					}
					result = b;
					break;
				}
				case 18:
				case 96:
					// The object popped at 4 from slot 5 gets the first chance at the event. The
					// store's generic handler runs only if that object declines.
					if (!BattleAnimator.dispatchCommand(caller, id, index, (GameObject)BattleAnimator.popObject(4, (SceneData)s.slots[5]))) {
						result = BattleAnimator.handleInput(caller, id, index, s);
					} else {
						result = true;
					}
					break;
				case 98:
				{
					boolean b = BattleAnimator.handleInput(caller, id, index, s);
					if ((id != -127 || !(caller instanceof GameObject) || !isInChain(caller.type, (byte)9))) {
						if (id == -111 && index == 1) {
							if (getChildNode(caller.frame, caller).phase != -1) {
								SceneData s2 = (SceneData)getRootNode().scene.slots[6];
								// Values 0 and 1 write the popped frame straight into position 0
								// or 1 of the int array, with no shuffle, and then call
								// arrangeSlots on s.
								int val = ((GameObject)s.slots[9]).frame;
								if (val == 0) {
									int i = ((GameObject)BattleAnimator.popObject(4, (SceneData)s.slots[5])).frame;
									((int[])s2.slots[26])[0] = i;
									BattleAnimator.arrangeSlots(s);
								} else if (val == 1) {
									int i = ((GameObject)BattleAnimator.popObject(5, (SceneData)s.slots[5])).frame;
									((int[])s2.slots[26])[1] = i;
									BattleAnimator.arrangeSlots(s);
								} else if (val == 2) {
									BattleAnimator.setIntAt(15, ((GameObject)BattleAnimator.popObject(6, (SceneData)s.slots[5])).frame, s2);
								} else if (val == 3) {
									if (((GameObject)BattleAnimator.popObject(7, (SceneData)s.slots[5])).frame == 0) {
										s2.phase = 0;
									} else {
										s2.phase = 1;
									}
								}
								b = true;
							}
						}
					}
					result = b;
					break;
				}
				case 62:
				{
					boolean b = BattleAnimator.handleInput(caller, id, index, s);
					// The detail view is rebuilt only when the caller is the child of slot 9 at
					// its current frame. A frame of -1 means nothing is selected.
					if (id == -127 && index == 1) {
						// Because offset starts at 4, g2, g2b and g3 are popped objects 4, 5 and
						// 6. The two grid targets are objects 7 and 9.
						int offset = 4;
						int centerIndex = ((GameObject)s.slots[9]).frame;
						if (centerIndex != -1 && caller == getChildNode(centerIndex, (GameObject)s.slots[9])) {
							SceneData q = ((SceneData[])s.slots[10])[centerIndex];
							SceneData s2 = (SceneData)s.slots[5];
							GameObject firstGridNode = (GameObject)BattleAnimator.popObject(7, s2);
							BattleAnimator.attachGrid(new Grid(gridOf(q), 1), firstGridNode);
							GameObject secondGridNode = (GameObject)BattleAnimator.popObject(9, s2);
							BattleAnimator.attachGrid(new Grid((Grid)q.slots[2], 1), secondGridNode);
							GameObject g2 = (GameObject)BattleAnimator.popObject(offset++, s2);
							GameObject g2b = (GameObject)BattleAnimator.popObject(offset++, s2);
							GameObject g3 = (GameObject)BattleAnimator.popObject(offset++, s2);
							SceneData s3 = (SceneData)getRootNode().scene.slots[12];
							// Position 0 of g2 is cleared once for each of g2b and g3 that is
							// visible, so up to two removals happen before the nodes are inserted
							// again.
							if (g2b.visible) {
								removeAt(g2, 0);
							}
							if (g3.visible) {
								removeAt(g2, 0);
							}
							Grid g = (Grid)q.slots[1];
							boolean drawBuyNode = false;
							if (isReady(s3) && isInState(s3) && matchBuyUri(g, s3)) {
								BattleAnimator.getDisplayContext();
								drawBuyNode = true;
							}
							// A row of -24 goes with the buy node being shown, and 0 goes with it
							// being hidden.
							g2b.row = (short)(drawBuyNode ? -24 : 0);
							// The separator for this entry is popped at 27 + centerIndex. Its down
							// link points at whichever node ends up first in g2.
							GameObject gSep = (GameObject)BattleAnimator.popObject(27 + centerIndex, s2);
							boolean sepInserted = false;
							if (drawBuyNode) {
								sepInserted = true;
								reparentAt(g2, g2b, 0);
								gSep.down = g2b;
							}
							Grid g2c = (Grid)q.slots[1];
							int catRow = 0;
							// catRow is -25 when the category matches, 0 when getInt0(4, s3) is 2,
							// and -18 otherwise. It stays 0 when s3 is not ready. A nonzero row
							// inserts g3 after the buy node if one was inserted, or at position 0
							// if not.
							if (isReady(s3)) {
								if (isInState(s3) && matchCatUri(g2c, s3)) {
									BattleAnimator.getDisplayContext();
									catRow = -25;
								} else if (getInt0(4, s3) == 2) {
									catRow = 0;
								} else {
									catRow = -18;
								}
							}
							g3.row = (short)catRow;
							if (catRow != 0) {
								reparentAt(g2, g3, sepInserted ? 1 : 0);
								if (!sepInserted) {
									gSep.down = g3;
								}
							}
							// When g2 has children, the first one is focused and the states in
							// slots 8 and 7 are turned on. Otherwise both are turned off.
							if (g2.index > 0) {
								setVisibleFlag(0, false, g2);
								BattleAnimator.setFlagPair(true, false, getChildNode(0, g2));
								if (g2.index > 1) {
									BattleAnimator.setFlagPair(false, false, getChildNode(1, g2));
								}
								BattleAnimator.layoutChildren(g2);
								SceneData lk = (SceneData)s.slots[8];
								centerOn(getChildNode(0, g2), lk);
								applyState(true, (SceneData)s.slots[8]);
								setStateFlag(true, (SceneData)s.slots[7]);
							} else {
								applyState(false, (SceneData)s.slots[8]);
								setStateFlag(false, (SceneData)s.slots[7]);
							}
						}
					}
					result = b;
					break;
				}
				case 27:
				{
					boolean b = BattleAnimator.handleInput(caller, id, index, s);
					// This runs only when the generic handler declined event -128 with index 1
					// from a caller in chain 9.
					if (!b && id == -128 && caller instanceof GameObject && isInChain(caller.type, (byte)9) && index == 1) {
						// Each entry owns three grids starting at 4. For example, position 2 gives
						// u=10: grid 10 is appended to slot 7, then grid 11 (or grid 12 when
						// getIndex(s) is 7) is appended to slot 6.
						int u = 4 + 3 * indexOfValue(mapCode(caller.row), s);
						appendChar((Grid)BattleAnimator.popObject(u, (SceneData)s.slots[5]), (SceneData)s.slots[7]);
						u++;
						if (getIndex(s) == 7) {
							u++;
						}
						appendChar((Grid)BattleAnimator.popObject(u, (SceneData)s.slots[5]), (SceneData)s.slots[6]);
						b = true;
					}
					result = b;
					break;
				}
				case 9:
				case 85:
				case 55:
				case 58:
					// These flags never consume the event here, so it goes on to dispatchCommand.
					result = false;
					break;
				default:
					result = BattleAnimator.handleInput(caller, id, index, s);
					break;
			}
		} else if (c.type == 19) {
			if (id == -109) {
				updateTimer(c);
				result = true;
			}
		}
		if (result) {
			return;
		}
		if (BattleAnimator.dispatchCommand(caller, id, index, c)) {
			break;
		}
		// A null target ends the loop without the event being consumed.
		c = c.target;
	} while (c != null);
}

/**
 * Runs one animation step. The value at index 9 selects the branch: a positive value opens the
 * panel or clamps a drag, a negative value calls advanceTurn, and 0 eases the scroll under a
 * countdown.
 */
public static void solveLayout(int tick, SceneData pc) {
	for (int n = 0; n < 6; n++) {
		// The event code sets the direction: codes 1 and 5 zero dx, codes 3 and 7 zero dy, codes
		// 0, 1 and 2 negate dy, and codes 0, 6 and 7 negate dx. Example: with an offset of 1, code
		// 0 moves (-1,-1) and code 5 moves (0,1).
		int event = ((int[])pc.slots[15])[n];
		short dx = (short)getInt1(1, pc);
		short dy = (short)getInt1(1, pc);
		if (event == 1 || event == 5) {
			dx = 0;
		}
		if (event == 3 || event == 7) {
			dy = 0;
		}
		if (event == 0 || event == 1 || event == 2) {
			dy *= -1;
		}
		if (event == 0 || event == 6 || event == 7) {
			dx *= -1;
		}
		moveRelative(dx, dy, ((GameObject[])pc.slots[9])[n]);
	}
	BattleAnimator.setShortValue(1, (short)(getInt1(1, pc) + getInt1(2, pc)), pc);
	// The step at index 2 reverses once the value at index 1 passes beyond -1 or 1 in the step's
	// direction. The reversed step is then added again, which pulls the value back one step.
	if ((getInt1(2, pc) < 0 && getInt1(1, pc) < -1) || (getInt1(2, pc) > 0 && getInt1(1, pc) > 1)) {
		BattleAnimator.setShortValue(2, (short)(getInt1(2, pc) * -1), pc);
		BattleAnimator.setShortValue(1, (short)(getInt1(1, pc) + getInt1(2, pc)), pc);
	}
	if (getInt1(9, pc) > 0) {
		if (getInt1(9, pc) < 3) {
			if (BattleAnimator.getShortAt(2, pc) != 0) {
				BattleAnimator.applyAdjustments(pc);
			}
			// Mode 1 moves to mode 2 once both pending offsets, at 7 and 8, are zero.
			if (getInt1(9, pc) == 1 && BattleAnimator.getShortAt(7, pc) == 0 && BattleAnimator.getShortAt(8, pc) == 0) {
				BattleAnimator.setIntAt(9, 2, pc);
			} else if (getInt1(9, pc) == 2) {
				// Each call grows the width and height of the slot 8 object by 40, capped at 320.
				// For example, 300 becomes 320. When both reach 320, the panels are switched over
				// and the mode becomes 3.
				short w = ((GameObject)pc.slots[8]).posX;
				short w2 = w;
				short h = ((GameObject)pc.slots[8]).speed;
				short h2 = h;
				if (w < 320) {
					w2 = (short)(w + 40);
					if (w2 > 320) {
						w2 = 320;
					}
				}
				if (h < 320) {
					h2 = (short)(h + 40);
					if (h2 > 320) {
						h2 = 320;
					}
				}
				if (w2 == 320 && h2 == 320) {
					SceneData lk = (SceneData)getRootNode().scene.slots[7];
					if (lk.phase != 0) {
						applyState(false, lk);
					}
					lk = (SceneData)getRootNode().scene.slots[6];
					if (BattleAnimator.isActive(lk)) {
						BattleAnimator.setActive3(true, (GameObject)BattleAnimator.popObject(5, BattleAnimator.getChildLink(lk)));
						BattleAnimator.setActive3(true, (GameObject)pc.slots[7]);
					} else {
						BattleAnimator.setActive3(true, (GameObject)pc.slots[6]);
					}
					detachNode((GameObject)BattleAnimator.popObject(2, getChild15(lk)));
					BattleAnimator.setIntAt(9, 3, pc);
				}
				if (((GameObject)pc.slots[8]).visible == false) {
					BattleAnimator.setActive3(true, (GameObject)pc.slots[8]);
				}
				setPosition(w2, h2, (GameObject)pc.slots[8]);
			} else {
				// In mode 1 with offsets still pending, flag 0 is set so the settle branch below
				// applies them.
				BattleAnimator.setShortAt(0, (short)1, pc);
			}
		}
		// Field 5 is kept between w and h, and field 6 between s and s2. Each range is inset by
		// half the size of the slot 6 object.
		short hw = (short)(((GameObject)pc.slots[6]).posX / 2);
		short hh = (short)(((GameObject)pc.slots[6]).speed / 2);
		short w = (short)(BattleAnimator.getShortAt(17, pc) + hw);
		short h = (short)(BattleAnimator.getShortAt(18, pc) - hw);
		short s = (short)(BattleAnimator.getShortAt(19, pc) + hh);
		short s2 = (short)(BattleAnimator.getShortAt(15, pc) - hh);
		// The pending offset is trimmed so the position minus the offset stays inside the range,
		// and is then applied in one shift. Example: w=10, field 5 = 20, field 7 = 15 gives oW=5,
		// so field 7 becomes 10 and field 5 ends at 10.
		if (BattleAnimator.getShortAt(0, pc) != 0) {
			short oW = (short)(BattleAnimator.getShortAt(5, pc) - BattleAnimator.getShortAt(7, pc));
			short oH = (short)(BattleAnimator.getShortAt(6, pc) - BattleAnimator.getShortAt(8, pc));
			if (oW < w) {
				BattleAnimator.setShortAt(7, (short)(BattleAnimator.getShortAt(7, pc) - (w - oW)), pc);
			} else if (h < oW) {
				BattleAnimator.setShortAt(7, (short)(BattleAnimator.getShortAt(7, pc) - (h - oW)), pc);
			}
			if (oH < s) {
				BattleAnimator.setShortAt(8, (short)(BattleAnimator.getShortAt(8, pc) - (s - oH)), pc);
			} else if (s2 < oH) {
				BattleAnimator.setShortAt(8, (short)(BattleAnimator.getShortAt(8, pc) - (s2 - oH)), pc);
			}
			shiftChildren(BattleAnimator.getShortAt(7, pc), BattleAnimator.getShortAt(8, pc), pc);
			BattleAnimator.setShortAt(5, (short)(BattleAnimator.getShortAt(5, pc) - BattleAnimator.getShortAt(7, pc)), pc);
			BattleAnimator.setShortAt(6, (short)(BattleAnimator.getShortAt(6, pc) - BattleAnimator.getShortAt(8, pc)), pc);
			BattleAnimator.setShortAt(7, (short)0, pc);
			BattleAnimator.setShortAt(8, (short)0, pc);
			BattleAnimator.setIntAt(4, 0, pc);
			BattleAnimator.setIntAt(5, 0, pc);
			BattleAnimator.setShortAt(0, (short)0, pc);
			return;
		} else {
			// The velocity at fields 4 and 5 is applied first, then each axis is clamped by
			// shifting back the overshoot. When a range is empty, the move on that axis is undone
			// instead.
			if (getInt1(4, pc) != 0 || getInt1(5, pc) != 0) {
				shiftChildren((short)getInt1(4, pc), (short)getInt1(5, pc), pc);
				BattleAnimator.setShortAt(5, (short)(BattleAnimator.getShortAt(5, pc) - getInt1(4, pc)), pc);
				BattleAnimator.setShortAt(6, (short)(BattleAnimator.getShortAt(6, pc) - getInt1(5, pc)), pc);
				if (w < h) {
					if (BattleAnimator.getShortAt(5, pc) < w) {
						shiftChildren((short)(BattleAnimator.getShortAt(5, pc) - w), (short)0, pc);
						BattleAnimator.setShortAt(5, w, pc);
					} else if (h < BattleAnimator.getShortAt(5, pc)) {
						shiftChildren((short)(BattleAnimator.getShortAt(5, pc) - h), (short)0, pc);
						BattleAnimator.setShortAt(5, h, pc);
					}
				} else {
					shiftChildren((short)-getInt1(4, pc), (short)0, pc);
					BattleAnimator.setShortAt(5, (short)(BattleAnimator.getShortAt(5, pc) + getInt1(4, pc)), pc);
				}
				if (s < s2) {
					if (BattleAnimator.getShortAt(6, pc) < s) {
						shiftChildren((short)0, (short)(BattleAnimator.getShortAt(6, pc) - s), pc);
						BattleAnimator.setShortAt(6, s, pc);
					} else if (s2 < BattleAnimator.getShortAt(6, pc)) {
						shiftChildren((short)0, (short)(BattleAnimator.getShortAt(6, pc) - s2), pc);
						BattleAnimator.setShortAt(6, s2, pc);
					}
				} else {
					shiftChildren((short)0, (short)-getInt1(5, pc), pc);
					BattleAnimator.setShortAt(6, (short)(BattleAnimator.getShortAt(6, pc) + getInt1(5, pc)), pc);
				}
			}
		}
		return;
	}
	if (getInt1(9, pc) < 0) {
		// A negative mode applies the whole pending offset at once after advanceTurn, then clears
		// the offset, the velocity and flag 0.
		advanceTurn(pc);
		if (BattleAnimator.getShortAt(0, pc) != 0) {
			shiftChildren(BattleAnimator.getShortAt(7, pc), BattleAnimator.getShortAt(8, pc), pc);
			BattleAnimator.setShortAt(3, (short)(BattleAnimator.getShortAt(3, pc) - BattleAnimator.getShortAt(7, pc)), pc);
			BattleAnimator.setShortAt(4, (short)(BattleAnimator.getShortAt(4, pc) - BattleAnimator.getShortAt(8, pc)), pc);
			BattleAnimator.updateMove(true, pc);
			BattleAnimator.setShortAt(7, (short)0, pc);
			BattleAnimator.setShortAt(8, (short)0, pc);
			BattleAnimator.setIntAt(4, 0, pc);
			BattleAnimator.setIntAt(5, 0, pc);
			BattleAnimator.setShortAt(0, (short)0, pc);
		}
		return;
	} else {
		// Easing moves each axis by at most 14 per call, or by 28 when the slot phase of root slot
		// 6 is nonzero.
		int mx = 14;
		SceneData cs = (SceneData)getRootNode().scene.slots[6];
		// The countdown at 12 drops by tick each call, and the step stops here while it stays
		// positive. When it expires, the value is reset and command 47 is sent.
		if (getInt1(12, pc) > 0) {
			BattleAnimator.setIntAt(12, getInt1(12, pc) - tick, pc);
			if (getInt1(12, pc) > 0) {
				return;
			}
			BattleAnimator.setValue(-1, pc);
			processCommand((byte)47, cs);
		}
		if (BattleAnimator.getShortAt(0, pc) != 0) {
			// When there is no velocity and the phase is 0, the whole offset is applied in one
			// step instead of being eased.
			if (getInt1(4, pc) == 0 && getInt1(5, pc) == 0 && getSlotByIndex(cs).phase == 0) {
				shiftChildren(BattleAnimator.getShortAt(7, pc), BattleAnimator.getShortAt(8, pc), pc);
				BattleAnimator.setShortAt(3, (short)(BattleAnimator.getShortAt(3, pc) - BattleAnimator.getShortAt(7, pc)), pc);
				BattleAnimator.setShortAt(4, (short)(BattleAnimator.getShortAt(4, pc) - BattleAnimator.getShortAt(8, pc)), pc);
				BattleAnimator.updateMove(true, pc);
				BattleAnimator.setShortAt(7, (short)0, pc);
				BattleAnimator.setShortAt(8, (short)0, pc);
				BattleAnimator.setIntAt(4, 0, pc);
				BattleAnimator.setIntAt(5, 0, pc);
				BattleAnimator.setShortAt(0, (short)0, pc);
				return;
			} else if (BattleAnimator.getShortAt(7, pc) == 0 && BattleAnimator.getShortAt(8, pc) == 0) {
				processCommand((byte)47, cs);
				return;
			} else {
				if (getSlotByIndex(cs).phase != 0) {
					mx = 28;
				}
				int x, y;
				// Each axis moves toward zero by mx at most. Example: field 7 = -30 with mx=14
				// moves -14, then -14, then -2, ending at 0.
				if (BattleAnimator.getShortAt(7, pc) < 0) {
					if (BattleAnimator.getShortAt(7, pc) + mx <= 0) {
						x = -mx;
						BattleAnimator.setShortAt(7, (short)(BattleAnimator.getShortAt(7, pc) + mx), pc);
					} else {
						x = BattleAnimator.getShortAt(7, pc);
						BattleAnimator.setShortAt(7, (short)0, pc);
					}
				} else {
					if (BattleAnimator.getShortAt(7, pc) - mx >= 0) {
						x = mx;
						BattleAnimator.setShortAt(7, (short)(BattleAnimator.getShortAt(7, pc) - mx), pc);
					} else {
						x = BattleAnimator.getShortAt(7, pc);
						BattleAnimator.setShortAt(7, (short)0, pc);
					}
				}
				if (BattleAnimator.getShortAt(8, pc) < 0) {
					if (BattleAnimator.getShortAt(8, pc) + mx <= 0) {
						y = -mx;
						BattleAnimator.setShortAt(8, (short)(BattleAnimator.getShortAt(8, pc) + mx), pc);
					} else {
						y = BattleAnimator.getShortAt(8, pc);
						BattleAnimator.setShortAt(8, (short)0, pc);
					}
				} else {
					if (BattleAnimator.getShortAt(8, pc) - mx >= 0) {
						y = mx;
						BattleAnimator.setShortAt(8, (short)(BattleAnimator.getShortAt(8, pc) - mx), pc);
					} else {
						y = BattleAnimator.getShortAt(8, pc);
						BattleAnimator.setShortAt(8, (short)0, pc);
					}
				}
				shiftChildren((short)x, (short)y, pc);
				BattleAnimator.setShortAt(3, (short)(BattleAnimator.getShortAt(3, pc) - x), pc);
				BattleAnimator.setShortAt(4, (short)(BattleAnimator.getShortAt(4, pc) - y), pc);
				// Once both axes reach zero, the flag and the velocities are cleared.
				if (BattleAnimator.getShortAt(7, pc) == 0 && BattleAnimator.getShortAt(8, pc) == 0) {
					BattleAnimator.setShortAt(0, (short)0, pc);
					BattleAnimator.setIntAt(4, 0, pc);
					BattleAnimator.setIntAt(5, 0, pc);
				}
			}
		} else {
			shiftChildren((short)getInt1(4, pc), (short)getInt1(5, pc), pc);
			BattleAnimator.setShortAt(3, (short)(BattleAnimator.getShortAt(3, pc) - getInt1(4, pc)), pc);
			BattleAnimator.setShortAt(4, (short)(BattleAnimator.getShortAt(4, pc) - getInt1(5, pc)), pc);
		}
		// Mode value 2 at index 6 hands the horizontal handling to updateMove. Otherwise field 3
		// is clamped into the range from field 11 to field 12, and field 4 into the range from
		// field 13 to field 9.
		if (getInt1(6, pc) == 2) {
			BattleAnimator.updateMove(false, pc);
		} else if (BattleAnimator.getShortAt(3, pc) < BattleAnimator.getShortAt(11, pc)) {
			shiftChildren((short)(BattleAnimator.getShortAt(3, pc) - BattleAnimator.getShortAt(11, pc)), (short)0, pc);
			BattleAnimator.setShortAt(3, BattleAnimator.getShortAt(11, pc), pc);
		} else if (BattleAnimator.getShortAt(12, pc) < BattleAnimator.getShortAt(3, pc)) {
			shiftChildren((short)(BattleAnimator.getShortAt(3, pc) - BattleAnimator.getShortAt(12, pc)), (short)0, pc);
			BattleAnimator.setShortAt(3, BattleAnimator.getShortAt(12, pc), pc);
		}
		if (BattleAnimator.getShortAt(4, pc) < BattleAnimator.getShortAt(13, pc)) {
			shiftChildren((short)0, (short)(BattleAnimator.getShortAt(4, pc) - BattleAnimator.getShortAt(13, pc)), pc);
			BattleAnimator.setShortAt(4, BattleAnimator.getShortAt(13, pc), pc);
		} else if (BattleAnimator.getShortAt(9, pc) < BattleAnimator.getShortAt(4, pc)) {
			shiftChildren((short)0, (short)(BattleAnimator.getShortAt(4, pc) - BattleAnimator.getShortAt(9, pc)), pc);
			BattleAnimator.setShortAt(4, BattleAnimator.getShortAt(9, pc), pc);
		}
		return;
	}
}
}
