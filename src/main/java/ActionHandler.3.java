public final class ActionHandler {

	public static byte[] scratchBytes;
	public static byte[] buffer;
	public static risk midlet;
	public static byte[] scratchBytes2;
	public static short frameCounter;
	public static risk app;
	public static VmState activeUnit;
	public static GameObject cursor;
	public static int counter;
	public static short[] shortBuffer;
	public static Tile cameraState;
	public static boolean enabled = true;

	/**
	 * Walks from target up through the anchor chain, giving each node its view handler and then
	 * handleEvent, and stops at the first one that handles the event or at a node with no anchor.
	 */
	public static void processEvent(GameObject source, int event, int value, GameObject target) {
		GameObject node = target;
		boolean handled = false;
		do {
			// Only kinds 2, 3 and 7 carry a viewport to dispatch on; kind 15 reacts only to event
			// -109 and every other kind goes straight to handleEvent.
			if (node.kind != 2 && node.kind != 7 && node.kind != 3) {
				if (node.kind == 15 && event == -109) {
					updateLayout2(node);
					handled = true;
				}
			} else {
				VmState view = node.viewport;
				switch (view.flags) {
				case 3:
				case 30:
				case 99:
					if ((event == -111) || (event == -126)) {
						GameObject right = ((GameObject) view.slots[9]).right;
						GameObject group = ((GameObject) view.slots[9]).group;
						if (right != null && group != null) {

							// Brings each ready flag back in line with hidden before the view
							// handles the event, and only when they differ.
							if (right.ready != right.hidden) { setReady(right.hidden, right); }

							if (group.ready != group.hidden) { setReady(group.hidden, group); }
						}
					}

					handled = GameLogic.handleViewEvent(source, event, value, view);
					break;
				case 10:
				case 76:
					// Item 4 of the view's controls gets the first chance at the event; the view
					// handler runs only if that returns false.
					handled = handleEvent(source, event, value, (GameObject) GameLogic.getItem(4, (VmState) view.slots[5]));
					if (!handled) {
						handled = GameLogic.handleViewEvent(source, event, value, view);
					}

					break;
				case 24:
					handled = GameLogic.handleViewEvent(source, event, value, view);
					// A -127 event from a GameObject whose kind has flag 9 only toggles
					// activation, and only when the source's state is -1; any other event goes
					// through the selection and -126 branches.
					if ((event != -127) || !(source instanceof GameObject)
							|| !GameLogic.hasFlag(source.kind, (byte) 9)) {

						if ((event == -111) && (value == 1)) {
							GameObject child = getChild(source.score, source);
							// A child state of -1 means the row cannot be selected, so the
							// selection is skipped.
							if (child.state != -1) {
								handled = handleSelection((int) child.depth, view);
							}

						} else if (event == -126) {

								GameLogic.setVisible(false, (VmState) getScreen().view.slots[7]);

						}
					} else if (source.state == -1) {

							GameLogic.setActive((value == 1), (VmState) view.slots[7]);

					}
					break;
				case 102:
					handled = GameLogic.handleViewEvent(source, event, value, view);
					// Acts only on a -111 press with value 1 on a selectable row; rows 0 to 4 each
					// write a different setting and any other row still marks the event handled.
					if (!((event == -127) && (source instanceof GameObject) && GameLogic.hasFlag(source.kind, (byte) 9))
							&& ((event == -111) && (value == 1)) && getChild(source.score, source).state != -1) {
						VmState options = (VmState) getScreen().view.slots[6];
						int row = ((GameObject) view.slots[9]).score;

						int next;
						int choice;
						if (row == 0) {
							choice = ((GameObject) GameLogic.getItem(4, (VmState) view.slots[5])).score;
							next = 1;

							// choice must be one of 0 to 5, so exactly one entry lands in slot 0
							// and the other five fill slots 1 to 5.
							int[] order = new int[6];
							order[0] = 0;
							order[1] = 1;
							order[2] = 2;
							order[3] = 3;
							order[4] = 4;
							order[5] = 5;
							// shuffle the six entries
							int i = 0;
							while (i < 6) {
								// Each position swaps with a random index in 0 to 5, so an entry
								// can move more than once.
								short swap = randomRange((short) 0, (short) 5);

								if (i != swap) {
									int tmp = order[i];

									order[i] = order[swap];
									order[swap] = tmp;
								}

								i++;
							}

							// the chosen entry goes first, the rest keep their shuffled order
							i = 0;
							while (i < 6) {
								if (order[i] == choice) {
									((int[]) options.slots[26])[0] = order[i];
								} else {
									((int[]) options.slots[26])[next] = order[i];

									next++;
								}

								i++;
							}
						} else if (row == 1) {
							next = ((GameObject) GameLogic.getItem(5, (VmState) view.slots[5])).score;

							// The stored option is the picked score plus 3, so score 0 stores
							// option 3.
							GameLogic.setOption((byte) (next + 3), options);
						} else if (row == 2) {
							choice = ((GameObject) GameLogic.getItem(6, (VmState) view.slots[5])).score;

							GameLogic.setInt(15, choice, options);
						} else if (row == 3) {
							choice = ((GameObject) GameLogic.getItem(7, (VmState) view.slots[5])).score;

							GameLogic.setInt(9, choice, options);
						} else if (row == 4) {
							choice = ((GameObject) GameLogic.getItem(8, (VmState) view.slots[5])).score;

							if (choice == 0) {
								// Any nonzero choice maps to state 1.
								options.state = 0;
							} else {
								options.state = 1;
							}
						}

						handled = true;
					}

					break;
				case 92:
					handled = GameLogic.handleViewEvent(source, event, value, view);
					int index;
					// Reacts only to a -127 press with value 1 that comes from the currently
					// selected row's own child; a selected index of -1 means no row is selected.
					if (((event == -127) && (value == 1)) && ((index = ((GameObject) view.slots[9])
							.score) != -1) && (source == getChild(index, (GameObject) view.slots[9]))) {
						VmState entry = ((VmState[]) view.slots[10])[index];
						VmState controls = (VmState) view.slots[5];
						GameObject control = (GameObject) GameLogic.getItem(7, controls);


						GameLogic.setText(new Buffer(getTitle(entry), 0), control);
						control = (GameObject) GameLogic.getItem(9, controls);


						GameLogic.setText(new Buffer((Buffer) entry.slots[2], 0), control);
						control = (GameObject) GameLogic.getItem(4, controls);
						GameObject firstOption = (GameObject) GameLogic.getItem(5, controls);
						GameObject secondOption = (GameObject) GameLogic.getItem(6, controls);
						VmState settings = (VmState) getScreen().view.slots[12];

						// Each option flagged ready drops the entry at position 0, emptying the
						// list before the options are rebuilt below.
						if (firstOption.ready) {  GameLogic.removeItem(control, 0); }

						if (secondOption.ready) { GameLogic.removeItem(control, 0); }

						int inserted = 0;
						Buffer firstKey = (Buffer) entry.slots[1];
						int code;
						if (isLoaded(settings)) {
							if (GameLogic.isAvailable(settings) && matches(firstKey, settings)) {
								code = -24;

								getSession();
							} else {
								code = 0;
							}
						} else {
							code = 0;
						}

						// depth keeps the code as a byte; 0 means the option is left out.
						firstOption.depth = (short) ((byte) code);

						GameObject marker = (GameObject) GameLogic.getItem(27 + index, controls);
						if (code != 0) {
							// inserted records whether the first option took position 0, so the
							// second goes in after it and the marker points at whichever option
							// was inserted first.
							inserted = 1;
							GameLogic.insertItem(control, firstOption, 0);

							marker.origin = firstOption;
						}

						code = 0;
						Buffer secondKey = (Buffer) entry.slots[1];
						if (isLoaded(settings)) {
							if (GameLogic.isAvailable(settings) && GameLogic.matchesEntry(secondKey, settings)) {
								code = -25;

								getSession();
							} else if (getValue(4, settings) != 2) {
								code = -18;
							} else {
								code = 0;
							}
						} else {
							code = 0;
						}
						secondOption.depth = (short) ((byte) code);



						if (code != 0) {
							GameLogic.insertItem(control, secondOption, inserted);

							if (inserted == 0) {
								marker.origin = secondOption;
							}
						}

						// With at least one option, the first is selected and highlighted and the
						// panel bound to it; with none, the panel is hidden and slot 7
						// deactivated.
						if (control.counter > 0) {
							setSelection(0, false, control);
							setHighlight(true, false, getChild(0, control));

							if (control.counter > 1) {
								setHighlight(false, false, getChild(1, control));
							}

							refresh(control);

							VmState panel = (VmState) view.slots[8];
							bindTarget(getChild(0, control), panel);
							GameLogic.setVisible(true, (VmState) view.slots[8]);
							GameLogic.setActive(true, (VmState) view.slots[7]);
						} else {
							GameLogic.setVisible(false, (VmState) view.slots[8]);
							GameLogic.setActive(false, (VmState) view.slots[7]);
						}
					}

					break;
				case 31:
					handled = GameLogic.handleViewEvent(source, event, value, view);
					if ((!handled && (event == -128) && (source instanceof GameObject))
							&& GameLogic.hasFlag(source.kind, (byte) 9) && (value == 1)) {
						// Each type owns three consecutive items starting at 4; for type index 2
						// the title is item 10 and the body is item 11, or item 12 in mode 7.
						int itemIndex = 4 + 3 * GameLogic.indexOf(mapCodeToType(source.depth), view);
						Buffer text = (Buffer) GameLogic.getItem(itemIndex, (VmState) view.slots[5]);

						showText(text, (VmState) view.slots[7]);

						itemIndex++;

						if (getMode(view) == 7) {
							itemIndex++;
						}

						text = (Buffer) GameLogic.getItem(itemIndex, (VmState) view.slots[5]);

						showText(text, (VmState) view.slots[6]);

						handled = true;
					}

					break;
				case 13:
				case 29:
				case 38:
				case 85:
					// These views never handle events here, so the chain falls through to
					// handleEvent.
					handled = false;
					break;
				case 96:
					handled = GameLogic.handleViewEvent(source, event, value, view);
					if (((!((event == -127) && (source instanceof GameObject)) || !GameLogic.hasFlag(
							source.kind, (byte) 9)) && (event == -111))
							&& (value == 1) && (getChild(source.score, source).state != -1)) {
						VmState options = (VmState) getScreen().view.slots[6];
						int row = ((GameObject) view.slots[9]).score;
						int choice;

						// Rows 0 and 1 write straight into the option array and reapply the
						// settings; rows 2 and 3 store a single value.
						if (row == 0) {
							choice = ((GameObject) GameLogic.getItem(4, (VmState) view.slots[5])).score;

							((int[]) options.slots[26])[0] = choice;

							GameLogic.applySettings(view);
						} else if (row == 1) {
							choice = ((GameObject) GameLogic.getItem(5, (VmState) view.slots[5])).score;

							((int[]) options.slots[26])[1] = choice;

							GameLogic.applySettings(view);
						} else if (row == 2) {
							choice = ((GameObject) GameLogic.getItem(6, (VmState) view.slots[5])).score;

							GameLogic.setInt(15, choice, options);
						} else {

							if (row == 3) {
								choice = ((GameObject) GameLogic.getItem(7, (VmState) view.slots[5])).score;

								if (choice == 0) {
									options.state = 0;
								} else {
									options.state = 1;
								}
							}
						}

						handled = true;
					}

					break;
				default:
					handled = GameLogic.handleViewEvent(source, event, value, view);
				}
			}

			if (handled) { return; }

			handled = handleEvent(source, event, value, node);
			if (handled) { return; }

			if (node.anchor == null) {
                break;
			}

			node = node.anchor;
		} while (!handled);
	}

	public static void updateCamera(int elapsed, VmState camera) {
		// dir holds one of eight compass directions; 1 and 5 move on y only, 3 and 7 on x only, 0,
		// 1 and 2 flip y, and 0, 6 and 7 flip x, all by the same magnitude from value 1.
		for (int i = 0; i < 6; i++) {
			int dir = ((int[]) camera.slots[15])[i];
			short dx = (short) GameLogic.getInt(1, camera);
			short dy = (short) GameLogic.getInt(1, camera);

			if ((dir == 1) || (dir == 5)) { dx = 0; }

			if ((dir == 3) || (dir == 7)) { dy = 0; }

			if ((dir == 0) || (dir == 1) || (dir == 2)) { dy *= -1; }

			if ((dir == 0) || (dir == 6) || (dir == 7)) { dx *= -1; }

			GameLogic.setOffset(dx, dy, ((GameObject[]) camera.slots[9])[i]);
		}

		// Value 2 is the step added to value 1 on every call.
		GameLogic.setInt(1, (short) (GameLogic.getInt(1, camera) + GameLogic.getInt(2, camera)), camera);


		// reverse the oscillation once it passes its bounds
		if ((GameLogic.getInt(2, camera) < 0) && (GameLogic.getInt(1, camera) < -1)
				|| ((GameLogic.getInt(2, camera) > 0) && (GameLogic.getInt(1, camera) > 1))) {
			// Flipping the step and applying it once more pulls the value back; with step 1, value
			// 1 goes 0, 1, 2, then back to 1, staying within -1 to 1.
			GameLogic.setInt(2, (short) (GameLogic.getInt(2, camera) * -1), camera);

			GameLogic.setInt(1, (short) (GameLogic.getInt(1, camera) + GameLogic.getInt(2, camera)), camera);
		}

		// Phase 1 waits for the pending offsets in 7 and 8 to be spent, phase 2 grows the widget,
		// and phase 3 or higher skips straight to scrolling.
		if (GameLogic.getInt(9, camera) > 0) {
			if (GameLogic.getInt(9, camera) < 3) {
				if (getShort(2, camera) != 0) { resetScroll(camera); }

				if ((GameLogic.getInt(9, camera) == 1) && (getShort(7, camera) == 0) && (getShort(8, camera) == 0)) {
					GameLogic.setInt(9, 2, camera);
				} else {
					if (GameLogic.getInt(9, camera) == 2) {
						short curY = ((GameObject) camera.slots[8]).posY;
						short newY = curY;
						short curSpeed = ((GameObject) camera.slots[8]).speed;
						short newSpeed = curSpeed;

						// grow both values towards 320 in steps of 40
						if (curY < 320) {
							newY = (short) (curY + 40);
							if (newY > 320) { newY = 320; }

						}

						if (curSpeed < 320) {
							newSpeed = (short) (curSpeed + 40);
							if (newSpeed > 320) { newSpeed = 320; }

						}

						GameObject widget;
						// Reaching 320 on both axes ends the growth: the dialog is hidden, the
						// widgets are shown, focus moves, and the phase becomes 3.
						if ((newY == 320) && (newSpeed == 320)) {
							VmState dialog = (VmState) getScreen().view.slots[7];
							if (dialog.state != 0) { GameLogic.setVisible(false, dialog); }

							VmState view = (VmState) getScreen().view.slots[6];
							if (hasOverlay(view)) {
								widget = (GameObject) GameLogic.getItem(5, getOverlay(view));
								setReady(true, widget);

								widget = (GameObject) camera.slots[7];
								setReady(true, widget);
							} else {
								widget = (GameObject) camera.slots[6];
								setReady(true, widget);
							}

							VmState panel = GameLogic.getPanel(view);
							widget = (GameObject) GameLogic.getItem(2, panel);
							GameLogic.focus(widget);

							GameLogic.setInt(9, 3, camera);
						}

						if (!((GameObject) camera.slots[8]).ready) {
							widget = (GameObject) camera.slots[8];
							setReady(true, widget);
						}

						widget = (GameObject) camera.slots[8];
						GameLogic.setSize(newY, newSpeed, widget);
					} else {
						// In phase 1 with an offset still pending, this flags the offset to be
						// applied on the scroll pass below.
						setShort(0, (short) 1, camera);
					}
				}
			}

			// The limits are shrunk by half of slot 6's posY and speed so that its extent stays
			// inside the range from 17 to 18 and from 19 to 15.
			short halfY = (short) (((GameObject) camera.slots[6]).posY / 2);
			short halfSpeed = (short) (((GameObject) camera.slots[6]).speed / 2);
			short minX = (short) (getShort(17, camera) + halfY);
			short maxX = (short) (getShort(18, camera) - halfY);
			short minY = (short) (getShort(19, camera) + halfSpeed);
			short maxY = (short) (getShort(15, camera) - halfSpeed);

			if (getShort(0, camera) != 0) {
				short targetX = (short) (getShort(5, camera) - getShort(7, camera));
				short targetY = (short) (getShort(6, camera) - getShort(8, camera));
				// Cuts the pending offset so the resulting position stays within the limits before
				// it is applied in one jump.
				if (targetX < minX) {
					 
					setShort(7, (short) (getShort(7, camera) - (minX - targetX)), camera);
				} else if (maxX < targetX) {
					 
					setShort(7, (short) (getShort(7, camera) - (maxX - targetX)), camera);
				}

				if (targetY < minY) {
					 
					setShort(8, (short) (getShort(8, camera) - (minY - targetY)), camera);
				} else if (maxY < targetY) {
					 
					setShort(8, (short) (getShort(8, camera) - (maxY - targetY)), camera);
				}

				scrollBy(getShort(7, camera), getShort(8, camera), camera);
				setShort(5, (short) (getShort(5, camera) - getShort(7, camera)), camera);
				setShort(6, (short) (getShort(6, camera) - getShort(8, camera)), camera);
				setShort(7, (short) 0, camera);
				setShort(8, (short) 0, camera);
				GameLogic.setInt(4, 0, camera);
				GameLogic.setInt(5, 0, camera);
				setShort(0, (short) 0, camera);
			} else if ((GameLogic.getInt(4, camera) != 0) || (GameLogic.getInt(5, camera) != 0)) {
				scrollBy((short) GameLogic.getInt(4, camera), (short) GameLogic.getInt(5, camera), camera);
				setShort(5, (short) (getShort(5, camera) - GameLogic.getInt(4, camera)), camera);
				setShort(6, (short) (getShort(6, camera) - GameLogic.getInt(5, camera)), camera);
				// If an axis has an empty range, the move on that axis is undone instead of
				// clamped.
				if (minX < maxX) {
					if (getShort(5, camera) < minX) {
						scrollBy((short) (getShort(5, camera) - minX), (short) 0, camera);
						setShort(5, minX, camera);
					} else if (maxX < getShort(5, camera)) {
						scrollBy((short) (getShort(5, camera) - maxX), (short) 0, camera);
						setShort(5, maxX, camera);
					}
				} else {
					scrollBy((short) -GameLogic.getInt(4, camera), (short) 0, camera);
					setShort(5, (short) (getShort(5, camera) + GameLogic.getInt(4, camera)), camera);
				}

				if (minY < maxY) {
					if (getShort(6, camera) < minY) {
						scrollBy((short) 0, (short) (getShort(6, camera) - minY), camera);
						setShort(6, minY, camera);
					} else if (maxY < getShort(6, camera)) {
						scrollBy((short) 0, (short) (getShort(6, camera) - maxY), camera);
						setShort(6, maxY, camera);
					}
				} else {
					scrollBy((short) 0, (short) -GameLogic.getInt(5, camera), camera);
					setShort(6, (short) (getShort(6, camera) + GameLogic.getInt(5, camera)), camera);
				}
			}
		} else if (GameLogic.getInt(9, camera) < 0) {
			// A negative phase applies any pending offset at once, with no stepping.
			syncScroll(camera);
			if (getShort(0, camera) != 0) {
				scrollBy(getShort(7, camera), getShort(8, camera), camera);
				setShort(3, (short) (getShort(3, camera) - getShort(7, camera)), camera);
				setShort(4, (short) (getShort(4, camera) - getShort(8, camera)), camera);
				GameLogic.setScrolled(true, camera);
				setShort(7, (short) 0, camera);
				setShort(8, (short) 0, camera);
				GameLogic.setInt(4, 0, camera);
				GameLogic.setInt(5, 0, camera);
				setShort(0, (short) 0, camera);
			}
		} else {

			// Pending offsets are spent 14 units per call, or 28 while the controller is active;
			// with -30 pending the moves are -14, -14 and -2.
			int step = 14;
			VmState screenState = (VmState) getScreen().view.slots[6];

			// count down the pending timer before scrolling resumes
			if (GameLogic.getInt(12, camera) > 0) {
				GameLogic.setInt(12, GameLogic.getInt(12, camera) - elapsed, camera);
				if (GameLogic.getInt(12, camera) <= 0) {
					GameLogic.setPhase(-1, camera);

					postEvent((byte) 47, screenState);
				} else {
					// While the timer is still running, nothing scrolls on this call.
					return;
				}
			}

			if (getShort(0, camera) != 0) {
				// With no free movement and an idle controller, the whole pending offset is
				// applied in one jump.
				if ((GameLogic.getInt(4, camera) == 0) && (GameLogic.getInt(5, camera) == 0)
						&& (GameLogic.getController(screenState).state == 0)) {
					scrollBy(getShort(7, camera), getShort(8, camera), camera);
					setShort(3, (short) (getShort(3, camera) - getShort(7, camera)), camera);
					setShort(4, (short) (getShort(4, camera) - getShort(8, camera)), camera);
					GameLogic.setScrolled(true, camera);
					setShort(7, (short) 0, camera);
					setShort(8, (short) 0, camera);
					GameLogic.setInt(4, 0, camera);
					GameLogic.setInt(5, 0, camera);
					setShort(0, (short) 0, camera);
					return;
				} else {
					int dx;
					int dy;
					if ((getShort(7, camera) == 0) && (getShort(8, camera) == 0)) {
						// Posts event 47 and stops when the scroll flag is set but nothing is left
						// to move.
						postEvent((byte) 47, screenState);
						return;
					} else {
						if (GameLogic.getController(screenState).state != 0) { step = 28; }

						// move at most one step towards the remaining distance on each axis
						if (getShort(7, camera) < 0) {
							if (getShort(7, camera) + step <= 0) {
								dx = -step;

								setShort(7, (short) (getShort(7, camera) + step), camera);
							} else {
								dx = getShort(7, camera);

								setShort(7, (short) 0, camera);
							}
                        } else if (getShort(7, camera) - step >= 0) {
							dx = step;

							setShort(7, (short) (getShort(7, camera) - step), camera);
						} else {
							dx = getShort(7, camera);

							setShort(7, (short) 0, camera);
						}

						if (getShort(8, camera) < 0) {
							if (getShort(8, camera) + step <= 0) {
								dy = -step;

								setShort(8, (short) (getShort(8, camera) + step), camera);
							} else {
								dy = getShort(8, camera);

								setShort(8, (short) 0, camera);
							}
                        } else if (getShort(8, camera) - step >= 0) {
                            dy = step;

							setShort(8, (short) (getShort(8, camera) - step), camera);
						} else {
							dy = getShort(8, camera);

							setShort(8, (short) 0, camera);
						}

						scrollBy((short) dx, (short) dy, camera);
						setShort(3, (short) (getShort(3, camera) - dx), camera);
						setShort(4, (short) (getShort(4, camera) - dy), camera);
						if ((getShort(7, camera) == 0) && (getShort(8, camera) == 0)) {
							setShort(0, (short) 0, camera);
							GameLogic.setInt(4, 0, camera);
							GameLogic.setInt(5, 0, camera);
						}
					}
				}
			} else {
				scrollBy((short) GameLogic.getInt(4, camera), (short) GameLogic.getInt(5, camera), camera);
				setShort(3, (short) (getShort(3, camera) - GameLogic.getInt(4, camera)), camera);
				setShort(4, (short) (getShort(4, camera) - GameLogic.getInt(5, camera)), camera);
			}

			// keep the position inside its limits
			if (GameLogic.getInt(6, camera) == 2) {
				GameLogic.setScrolled(false, camera);
			} else if (getShort(3, camera) < getShort(11, camera)) {
				scrollBy((short) (getShort(3, camera) - getShort(11, camera)), (short) 0, camera);
				setShort(3, getShort(11, camera), camera);
			} else if (getShort(12, camera) < getShort(3, camera)) {
				scrollBy((short) (getShort(3, camera) - getShort(12, camera)), (short) 0, camera);
				setShort(3, getShort(12, camera), camera);
			}

			if (getShort(4, camera) < getShort(13, camera)) {
				scrollBy((short) 0, (short) (getShort(4, camera) - getShort(13, camera)), camera);
				setShort(4, getShort(13, camera), camera);
			} else if (getShort(9, camera) < getShort(4, camera)) {
				scrollBy((short) 0, (short) (getShort(4, camera) - getShort(9, camera)), camera);
				setShort(4, getShort(9, camera), camera);
			}
		}
	}
}
