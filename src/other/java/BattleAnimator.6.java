/*
 * Builds the contents of a scene node by branching on its kind byte in `flags`. Kind 16 does the
 * most work. It pulls objects, grids and positions from the asset node reached through the shared
 * state node at store slot 6. From these it builds up to six group entries and up to 42 item
 * entries, records their outer bounds, and restores or starts a selection. Finally it sets a state
 * code in int slot 9. The other kinds mostly load resources into fixed slots, and kinds 93 and
 * default build child nodes through recursive calls.
 */
import javax.microedition.lcdui.Image;

public final class BattleAnimator {

	public static byte[] scratchBytes;
	public static byte[] cacheBuffer;
	public static risk riskLevel;
	public static byte[] dataBytes;
	public static short phase;
	public static risk riskCache;
	public static SceneData currentState;
	public static Image image;
	public static boolean dirty;
	public static GameObject activeSprite;
	public static int counter;
	public static short[] offsets;
	public static int[] counters;
	public static Layer bundleRef;
	public static Object lock;
	public static boolean enabled = true;

	// builds the content of a scene node; dispatches on the node's kind
	public static void buildBattleScene(SceneData data) {
		// Unknown kinds fall to the default branch, which loads the resource whose id is held in
		// slot value 1.
		byte attacker = data.flags;

		switch (attacker) {
			case 16: {
				// Holds a copy of the 42 layout cells; it is filled in the item loop below.
				int[] array = new int[42];

				// `base` is the shared state node at store slot 6; its child link supplies nearly
				// every object this branch pops by index.
				SceneData base = (SceneData) ActorLifecycle.getContext().store.slots[6];
				SceneData assets = getChildLink(base);

				// Slot 3 hangs under slot 4, and the cursor objects placed in slot 11 further down
				// also attach to slot 4.
				data.slots[4] = (GameObject) popObject(0, assets);
				data.slots[3] = (GameObject) popObject(16, assets);
				ActorLifecycle.attach((GameObject) data.slots[4], (GameObject) data.slots[3]);
				data.slots[8] = (GameObject) popObject(2, assets);
				data.slots[6] = (GameObject) popObject(3, assets);
				data.slots[7] = (GameObject) popObject(4, assets);
				data.slots[5] = (GameObject) popObject(17, assets);
				// Slot 8 becomes the parent of slot 5 and of every group object in slot 10; its
				// visibility decides the state code at the end of this branch.
				ActorLifecycle.attach((GameObject) data.slots[8], (GameObject) data.slots[5]);
				ActorLifecycle.register((GameObject) data.slots[8]);
				ActorLifecycle.register((GameObject) data.slots[6]);
				ActorLifecycle.register((GameObject) data.slots[7]);
				ActorLifecycle.register((GameObject) popObject(5, assets));
				GameObject childObj6 = (GameObject) popObject(6, assets);
				ActorLifecycle.register(childObj6);
				setActive3(false, childObj6);

				SceneData sharedAssets = ActorLifecycle.getSecondaryLink(base);

				ActorLifecycle.register((GameObject) popObject(6, sharedAssets));
				ActorLifecycle.register((GameObject) popObject(5, sharedAssets));
				ActorLifecycle.register((GameObject) popObject(7, assets));

				// Four passes: objects 360 to 363 get an observer on the context's `left`, and
				// objects 356 to 359 are hidden.
				for (int i = 0; i < 4; i++) {
					addObserver((GameObject) popObject(360 + i, assets), ActorLifecycle.getContext().left);
					setActive3(false, (GameObject) popObject(356 + i, assets));
				}

				// Int 6 is the layout variant; it picks grid 9, 10 or 11, and the branches below
				// read it as 0, 1 or other.
				setIntAt(6, getValue15(base), data);
				Grid layoutGrid = (Grid) popObject(9 + ActorLifecycle.getIntAt(6, data), assets);

				// Int 10 is the group count: 2 for variant 0, 4 for variant 1, and 6 otherwise,
				// which fills all six cells of slot 10.
				if (ActorLifecycle.getIntAt(6, data) == 0) {
					setIntAt(10, 2, data);
				} else if (ActorLifecycle.getIntAt(6, data) == 1)
					setIntAt(10, 4, data);
				else
					setIntAt(10, 6, data);

				// Grid 12 is unpacked row-major into six patterns of 13 values; cell [row][col]
				// comes from index row*13+col, so row 2 starts at value 26.
				Grid gridsMeta = (Grid) popObject(12, assets);
				int[][] arrGrid = new int[6][13];
				int mI = 0;

				for (int row = 0; row < 6; row++)
					for (int col = 0; col < 13; col++) {
						arrGrid[row][col] = gridsMeta.values[mI];
						mI++;
					}

				// Grid 13 gives, per variant row, the pattern kind of each of up to six groups.
				Grid gridsMeta2 = (Grid) popObject(13, assets);
				int[][] param = new int[3][6];
				mI = 0;

				for (int row = 0; row < 3; row++)
					for (int col = 0; col < 6; col++) {
						param[row][col] = gridsMeta2.values[mI];
						mI++;
					}

				// Clears all six group cells first, so the cells past the group count stay null.
				for (int i = 0; i < 6; i++)
					((GameObject[]) data.slots[10])[i] = null;

				for (int i = 0; i < ActorLifecycle.getIntAt(10, data); i++) {
					((SceneData[]) data.slots[2])[i] = new SceneData(34);
					setParentLink(data, ((SceneData[]) data.slots[2])[i]);

					// With variant 1 and i = 2, `kind` is `param[1][2]`; it selects the pattern
					// row, grid 10+kind, the position at 74+kind and the object at 80+kind.
					int kind = param[ActorLifecycle.getIntAt(6, data)][i];
					SceneData entry = ((SceneData[]) data.slots[2])[i];
					int[] pattern = arrGrid[kind];
					SceneData gridRes = ActorLifecycle.loadResource(-2146172901);
					entry.slots[2] = (Grid) popObject(10 + kind, (SceneData) gridRes.slots[1]);

					// Slot value 0 stores the group index and slot value 1 stores the kind; slot
					// value 2 counts the copied pattern entries.
					ActorLifecycle.setSlotValue(0, i, entry);
					ActorLifecycle.setSlotValue(1, kind, entry);

					// copy the pattern up to its -1 terminator
					for (int n = 0; pattern[n] != -1; n++) {
						// Slot value 2 is both the write index and the running count; the loop
						// depends on each pattern row holding a -1 within its 13 values.
						int[] list = (int[]) entry.slots[3];
						int count = ActorLifecycle.getSlotValue(2, entry);
						ActorLifecycle.setSlotValue(2, count + 1, entry);
						list[count] = pattern[n];
					}

					// The loaded resource is released once its grid has been stored in the entry.
					if (gridRes != null)
						ActorLifecycle.release(gridRes);

					((GameObject[]) data.slots[10])[i] = (GameObject) popObject(80 + kind, assets);
					// Each group object is placed under slot 8, hidden, and moved to its stored
					// coordinates.
					short[] pos = (short[]) popObject(74 + kind, assets);
					ActorLifecycle.attach((GameObject) data.slots[8], ((GameObject[]) data.slots[10])[i]);
					setActive3(false, ((GameObject[]) data.slots[10])[i]);
					setPosition2(pos[0], pos[1], ((GameObject[]) data.slots[10])[i]);
				}

				// Indexes of the topmost, leftmost, rightmost and bottommost items, found from
				// sprite extents; each starts at cell 0.
				int weaponDefense = 0;
				int defense = 0;
				int pPPower = 0;
				int bottomIndex = 0;

				// Each of the 42 layout cells either stays null (value -1) or gets an item entry;
				// int 11 counts the occupied cells.
				for (int i = 0; i < 42; i++) {
					array[i] = layoutGrid.values[i];

					if (layoutGrid.values[i] == -1)
						((SceneData[]) data.slots[14])[i] = null;
					else {
						setIntAt(11, ActorLifecycle.getIntAt(11, data) + 1, data);
						((SceneData[]) data.slots[14])[i] = new SceneData(36);
						setParentLink(data, ((SceneData[]) data.slots[14])[i]);

						// The entry keeps its x in `mask` and its y in `pos`.
						short[] coords = (short[]) popObject(32 + i, assets);
						SceneData entry = ((SceneData[]) data.slots[14])[i];
						short entryX = coords[0];
						short entryY = coords[1];
						int itemIndex = i;
						SceneData gridRes = ActorLifecycle.loadResource(-2146172901);
						entry.slots[2] = (Grid) popObject(16 + i, (SceneData) gridRes.slots[1]);
						ActorLifecycle.setSlotValue(1, i, entry);
						entry.mask = entryX;
						entry.pos = entryY;

						SceneData baseState = (SceneData) ActorLifecycle.getContext().store.slots[6];
						SceneData itemAssets = getChildLink(baseState);
						int slot = ActorLifecycle.getSlotValue(1, entry);
						// A palette index of -1 selects the default data at 370; any other index
						// reads base slot 26 and offsets from 377. The marker below uses the same
						// rule.
						int paletteIndex = ((int[]) baseState.slots[31])[slot];

						// The item sprite comes from 185+i, its position from 227+i, and it
						// attaches under object 0.
						entry.slots[4] = (GameObject) popObject(185 + i, itemAssets);
						short[] spritePos = (short[]) popObject(227 + i, itemAssets);
						setPosition2(spritePos[0], spritePos[1], (GameObject) entry.slots[4]);

						byte[] palette = (byte[]) popObject(370, itemAssets);

						if (paletteIndex != -1)
							palette = (byte[]) popObject(377 + ((int[]) baseState.slots[26])[paletteIndex], itemAssets);

						((GameObject) entry.slots[4]).view.loadData(palette);
						ActorLifecycle.attach((GameObject) popObject(0, itemAssets), (GameObject) entry.slots[4]);

						GameObject frameParent = (GameObject) popObject(1, itemAssets);
						Layer frameLayer = (Layer) popObject(8, itemAssets);
						// A new frame object is bound to layer 8, placed at the entry's
						// coordinates, and attached under object 1 together with the label.
						entry.slots[5] = new GameObject(6);
						ActorLifecycle.bindLayer(frameLayer, (GameObject) entry.slots[5]);
						setPosition(entryX, entryY, (GameObject) entry.slots[5]);
						ActorLifecycle.attach(frameParent, (GameObject) entry.slots[5]);

						// A 0 in base slot 33 for this cell hides both the frame and its label.
						int shown = ((int[]) baseState.slots[33])[itemIndex];
						if (shown == 0)
							setActive3(false, (GameObject) entry.slots[5]);

						entry.slots[6] = new GameObject(12);

						SceneData infoRes = ActorLifecycle.loadResource(786456);
						ObjectPool attackPowerBar = (ObjectPool) popObject(7, (SceneData) infoRes.slots[1]);

						GameObject frame = (GameObject) entry.slots[5];
						short[] rect = ActorLifecycle.computeRect(frame.column, frame.damage, frame.posX, frame.speed);
						// `bounds` is a separate four-element array, so the edits below change
						// only it and leave `rect` as it was.
						short[] bounds = new short[4];
						bounds[0] = rect[0];
						bounds[1] = rect[1];
						bounds[2] = rect[2];
						bounds[3] = rect[3];
						// center the label vertically inside the frame
						bounds[1] = (short) ((((GameObject) entry.slots[5]).speed - getByteAt1(attackPowerBar)) / 2 + bounds[1]);
						// Example: frame height 30, pool byte 10 and rect y 100 give y =
						// (30-10)/2+100 = 110 and height 10.
						bounds[3] = (short) getByteAt1(attackPowerBar);
						setBounds(bounds[0], bounds[1], bounds[2], bounds[3], (GameObject) entry.slots[6]);

						// set display mode
						GameObject label = (GameObject) entry.slots[6];
						// Only a real mode change made while the label is visible raises the
						// context's `hidden` flag.
						if (label.mode != 1) {
							label.mode = 1;
							if (label.visible)
								ActorLifecycle.getContext().hidden = true;
						}

						ActorLifecycle.attach(frameParent, (GameObject) entry.slots[6]);
						ActorLifecycle.bindPool(attackPowerBar, (GameObject) entry.slots[6]);
						// The entry is initialised only after its label has been attached and
						// bound to the pool.
						ActorLifecycle.initItem(entry);

						if (shown == 0)
							setActive3(false, (GameObject) entry.slots[6]);

						// The marker comes from 269+i, its position from 311+i, and it attaches
						// under object 2.
						entry.slots[3] = (GameObject) popObject(269 + itemIndex, itemAssets);
						short[] markerPos = (short[]) popObject(311 + itemIndex, itemAssets);
						setPosition2(markerPos[0], markerPos[1], (GameObject) entry.slots[3]);

						byte[] data18 = (byte[]) popObject(370, itemAssets);

						if (paletteIndex != -1)
							data18 = (byte[]) popObject(377 + ((int[]) baseState.slots[26])[paletteIndex], itemAssets);

						((GameObject) entry.slots[3]).view.loadData(data18);
						ActorLifecycle.attach((GameObject) popObject(2, itemAssets), (GameObject) entry.slots[3]);

						// Both per-item resources are released once the item is fully built.
						if (gridRes != null)
							ActorLifecycle.release(gridRes);
						if (infoRes != null)
							ActorLifecycle.release(infoRes);

						// track the outermost items
						short x = ((GameObject) ((SceneData[]) data.slots[14])[i].slots[4]).column;
						short width = ((GameObject) ((SceneData[]) data.slots[14])[i].slots[4]).posX;
						short y = ((GameObject) ((SceneData[]) data.slots[14])[i].slots[4]).damage;
						short height = ((GameObject) ((SceneData[]) data.slots[14])[i].slots[4]).speed;

						// Shorts 11, 12, 13 and 9 hold the min left, max right, min top and max
						// bottom, with -1 meaning unset; sprites at x 10 and x 40, both 20 wide,
						// give 10 and 60. Strict comparisons let ties keep the earlier cell.
						if (getShortAt(11, data) == -1 || getShortAt(11, data) > x) {
							defense = i;
							setShortAt(11, x, data);
						}

						if (getShortAt(12, data) == -1 || getShortAt(12, data) < x + width) {
							pPPower = i;
							setShortAt(12, (short) (x + width), data);
						}

						if (getShortAt(13, data) == -1 || getShortAt(13, data) > y) {
							weaponDefense = i;
							setShortAt(13, y, data);
						}

						if (getShortAt(9, data) == -1 || getShortAt(9, data) < y + height) {
							bottomIndex = i;
							setShortAt(9, (short) (y + height), data);
						}
					}
				}

				// Since && binds tighter than ||, variant 0 fills only cursor 0, variant 1 fills
				// cursors 5 to 11, and variant 2 fills all twelve. The rest are null, and every
				// cursor shares the position at 86.
				for (int i = 0; i < 12; i++)
					if (i == 0 && ActorLifecycle.getIntAt(6, data) == 0
							|| i > 4 && ActorLifecycle.getIntAt(6, data) == 1 || ActorLifecycle.getIntAt(6, data) == 2) {
						((GameObject[]) data.slots[11])[i] = (GameObject) popObject(87 + i, assets);
						ActorLifecycle.attach((GameObject) data.slots[4], ((GameObject[]) data.slots[11])[i]);
						short[] pos = (short[]) popObject(86, assets);
						setPosition2(pos[0], pos[1], ((GameObject[]) data.slots[11])[i]);
						setActive3(true, ((GameObject[]) data.slots[11])[i]);
					} else
						((GameObject[]) data.slots[11])[i] = null;

				// `countGrid` gives each cell's number of child indices in `indexGrid`. `offset`
				// also advances past empty cells, so counts 2, 0, 3 map cell 0 to 0-1 and cell 2
				// to 2-4.
				Grid countGrid = (Grid) popObject(14, assets);
				Grid indexGrid = (Grid) popObject(15, assets);
				int offset = 0;

				for (int i = 0; i < 42; i++) {
					int count = countGrid.values[i];
					if (((SceneData[]) data.slots[14])[i] == null) {
						offset += count;
					} else {
						for (int idx = offset; idx < offset + count; idx++) {
							SceneData entry = ((SceneData[]) data.slots[14])[i];
							int childIndex = indexGrid.values[idx];
							int[] children = (int[]) entry.slots[7];
							// Slot value 0 is the write index; a child index that `getChildAt`
							// cannot resolve is stored as -1.
							int slot = ActorLifecycle.getSlotValue(0, entry);
							ActorLifecycle.setSlotValue(0, slot + 1, entry);

							if (getChildAt(childIndex, (SceneData) entry.slots[1]) == null)
								childIndex = -1;
							children[slot] = childIndex;
							// Listed cells of each variant get phase 1; a cell with a count of 0
							// never reaches this test.
							if (ActorLifecycle.getIntAt(6, data) == 0 && (i == 5 || i == 37)
									|| ActorLifecycle.getIntAt(6, data) == 1 && (i == 21 || i == 31 || i == 35)
									|| ActorLifecycle.getIntAt(6, data) == 2
									&& (i == 1 || i == 4 || i == 5 || i == 13 || i == 14 || i == 19
									|| i == 21 || i == 24 || i == 31 || i == 35 || i == 37))
								((SceneData[]) data.slots[14])[i].phase = 1;
						}
						offset += count;
					}
				}

				// Objects 18 to 23 become the six group objects under object 1, and each int slot
				// 15 entry starts at -1.
				GameObject groupParent = (GameObject) popObject(1, assets);
				for (int i = 0; i < 6; i++) {
					((GameObject[]) data.slots[9])[i] = (GameObject) popObject(18 + i, assets);
					ActorLifecycle.attach(groupParent, ((GameObject[]) data.slots[9])[i]);
					((int[]) data.slots[15])[i] = -1;
				}

				// Shorts 14 and 10 are the width and height of the sprite extents, taken from the
				// bounds recorded above.
				setShortAt(14, (short) (getShortAt(12, data) - getShortAt(11, data)), data);
				setShortAt(10, (short) (getShortAt(9, data) - getShortAt(13, data)), data);
				short halfWidth = (short) (((GameObject) data.slots[4]).posX / 2);

				// Short 22 is a quarter of slot 4's `posX`; short 21 stays 0 except in variant 2,
				// where it is half that value plus short 14.
				setShortAt(22, (short) (halfWidth / 2), data);
				setShortAt(21, (short) 0, data);

				if (ActorLifecycle.getIntAt(6, data) == 2)
					setShortAt(21, (short) (halfWidth + getShortAt(14, data)), data);

				// The extreme items are chosen by sprite, but these shorts read their markers in
				// slot 3, giving the marker extents in shorts 20 and 16.
				setShortAt(17, ((GameObject) ((SceneData[]) data.slots[14])[defense].slots[3]).column, data);
				setShortAt(18, (short) (((GameObject) ((SceneData[]) data.slots[14])[pPPower].slots[3]).column + ((GameObject) ((SceneData[]) data.slots[14])[pPPower].slots[3]).posX), data);
				setShortAt(19, ((GameObject) ((SceneData[]) data.slots[14])[weaponDefense].slots[3]).damage, data);
				setShortAt(15, (short) (((GameObject) ((SceneData[]) data.slots[14])[bottomIndex].slots[3]).damage + ((GameObject) ((SceneData[]) data.slots[14])[bottomIndex].slots[3]).speed), data);

				setShortAt(20, (short) (getShortAt(18, data) - getShortAt(17, data)), data);
				setShortAt(16, (short) (getShortAt(15, data) - getShortAt(19, data)), data);

				setShortAt(5, (short) 120, data);
				setShortAt(6, (short) 160, data);

				// `pos` is set to 1 only when the marker extent is narrower than 240.
				if (240 > getShortAt(20, data))
					data.pos = 1;

				byte mode = ActorLifecycle.getMode(base);
				GameObject anchor = (GameObject) popObject(9, ActorLifecycle.getPrimaryLink(base));
				short centerY = (short) (anchor.damage + anchor.speed / 2);
				// Shorts 3 and 4 are the centre of anchor object 9; column 100 with `posX` 40
				// gives x 120.
				setShortAt(3, (short) (anchor.column + anchor.posX / 2), data);
				setShortAt(4, centerY, data);

				data.mask = 1;

				int selection = getValue22(base);

				// A negative selection starts fresh with a fixed first target per variant, then
				// passes that same negative value to `selectTarget`.
				if (selection < 0) {
					if (ActorLifecycle.getIntAt(6, data) == 2)
						chooseNextTarget(26, data);
					else if (ActorLifecycle.getIntAt(6, data) == 1)
						chooseNextTarget(0, data);
					else
						chooseNextTarget(1, data);

					ActorLifecycle.selectTarget(getValue22(base), false, false, data);
				} else {
					// Both are cell indexes into slot 14, with -1 meaning none; they fill slots 13
					// and 12.
					int skillTarget = getValue8(base);
					int target = getValue2(base);
					int current = ActorLifecycle.getIntAt(6, base);

					if (skillTarget != -1)
						data.slots[13] = ((SceneData[]) data.slots[14])[skillTarget];

					if (target != -1)
						data.slots[12] = ((SceneData[]) data.slots[14])[target];

					// Focus priority: mode 36 uses base int 6; otherwise it takes the skill
					// target, then the target, then the selection.
					int focus;
					if (mode == 36)
						focus = current;
					else if (skillTarget != -1)
						focus = skillTarget;
					else if (target != -1)
						focus = target;
					else
						focus = selection;

					// The target is selected when there is no skill target, or when the target
					// data's phase is nonzero. Modes 36 and 34 also mark it; other modes refresh
					// its items and pick the last flag from the skill-target state.
					if (target != -1 && (skillTarget == -1 || ActorLifecycle.getTargetData(base).phase != 0)) {
						if (mode != 36 && mode != 34) {
							ActorLifecycle.setSelected(true, true, (SceneData) data.slots[12]);
							refreshItems(true, (SceneData) data.slots[12]);

							if (skillTarget != -1 && ActorLifecycle.getTargetData(base).phase != 0) {
								ActorLifecycle.selectTarget(ActorLifecycle.getSlotValue(1, (SceneData) data.slots[12]), true, false, data);
							} else {
								ActorLifecycle.selectTarget(ActorLifecycle.getSlotValue(1, (SceneData) data.slots[12]), true, true, data);
							}
						} else {
							ActorLifecycle.setSelected(true, true, (SceneData) data.slots[12]);
							ActorLifecycle.setMarked(true, (SceneData) data.slots[12]);
							ActorLifecycle.selectTarget(ActorLifecycle.getSlotValue(1, (SceneData) data.slots[12]), false, true, data);
						}
					} else {
						ActorLifecycle.selectTarget(getValue22(base), false, false, data);
					}

					// These three steps run only when an existing selection is being restored.
					chooseNextTarget(focus, data);

					applyToChildren(true, data);
					ActorLifecycle.syncState(data);
				}

				// The cursor object 99 is placed at the anchor centre from shorts 3 and 4 and
				// hidden.
				setShortAt(0, (short) 1, data);
				GameObject cursor = (GameObject) popObject(99, assets);
				setPosition(getShortAt(3, data), getShortAt(4, data), cursor);
				setActive3(false, cursor);

				// Runs after the restore path, so for modes 23 and 24 it is applied after the
				// earlier `applyToChildren(true, ...)`.
				if (mode == 23 || mode == 24)
					applyToChildren(false, data);

				// Int 9 changes only while slot 8 is visible: 1 for an active base (3 if slot 8
				// measures 320 by 320), and -2 otherwise, which also clears input and hides slot
				// 7.
				if (((GameObject) data.slots[8]).visible) {
					if (isActive(base)) {
						setIntAt(9, 1, data);
						advanceGroup(data);

						ActorLifecycle.updateView(0, data);

						short width = ((GameObject) data.slots[8]).posX;
						short height = ((GameObject) data.slots[8]).speed;
						if (width == 320 && height == 320) {
							setIntAt(9, 3, data);
							return;
						}
					} else {
						setIntAt(9, -2, data);
						ActorLifecycle.clearInput(data);
						if (((GameObject) data.slots[7]).visible)
							setActive3(false, (GameObject) data.slots[7]);
					}
				}

				break;
			}

			case 80:
			case 43: {
				// Loads the resource named by slot value 1 into slot 4 and keeps that resource's
				// slot 1 in slot 5, the same as kind 12 and the default.
				data.slots[4] = ActorLifecycle.loadResource(ActorLifecycle.getSlotValue(1, data));
				data.slots[5] = (SceneData) ((SceneData) data.slots[4]).slots[1];
				break;
			}

			case 39: {
				data.slots[0] = ActorLifecycle.loadResource(0);
				break;
			}

			case 24: {
				// Kind 24 uses the primary link of the shared state node as its asset source.
				SceneData base = (SceneData) ActorLifecycle.getContext().store.slots[6];
				SceneData assets = ActorLifecycle.getPrimaryLink(base);
				popObject(9, assets);

				// Three pairs (136 to 138 with 261 to 263) get observers; the second object of
				// each pair is locked at frame 0. The next loop does the same for two pairs.
				for (int i = 0; i < 3; i++) {
					addObserver((GameObject) popObject(136 + i, assets), ActorLifecycle.getContext().left);
					GameObject item = (GameObject) popObject(261 + i, assets);
					addObserver(item, ActorLifecycle.getContext().left);
					item.locked = true;
					item.frame = 0;
				}

				for (int i = 0; i < 2; i++) {
					addObserver((GameObject) popObject(139 + i, assets), ActorLifecycle.getContext().left);
					GameObject item = (GameObject) popObject(259 + i, assets);
					addObserver(item, ActorLifecycle.getContext().left);
					item.locked = true;
					item.frame = 0;
				}

				for (int i = 0; i < 2; i++)
					addObserver((GameObject) popObject(217 + i, assets), ActorLifecycle.getContext().left);

				addObserver((GameObject) popObject(224, assets), ActorLifecycle.getContext().left);
				addObserver((GameObject) popObject(221, assets), ActorLifecycle.getContext().left);
				ActorLifecycle.resetState(data);

				// Each of layers 155 to 158 is bound to two objects, 151+i and 147+i.
				for (int i = 0; i < 4; i++) {
					GameObject first = (GameObject) popObject(151 + i, assets);
					GameObject second = (GameObject) popObject(147 + i, assets);
					Layer layer = (Layer) popObject(155 + i, assets);
					ActorLifecycle.bindLayer(layer, first);
					ActorLifecycle.bindLayer(layer, second);
				}

				resetBoard(data);
				setActive3(false, (GameObject) popObject(197, assets));
				setActive3(false, (GameObject) popObject(198, assets));
				setIntAt(10, 0, data);
				setIntAt(15, 0, data);
				ActorLifecycle.resetLayout(data);
				// Copies the stage from the shared state node into this node.
				setStage(getStage(base), data);

				GameObject listParent = (GameObject) popObject(237, assets);
				SpriteSet sprites = (SpriteSet) popObject(235, assets);

				// Builds 100 hidden rows that share sprite set 235 and sit under object 237; their
				// paired slots 10, 8 and 7 start at -1.
				for (int i = 0; i < 100; i++) {
					((short[][]) data.slots[10])[i][0] = -1;
					((short[][]) data.slots[10])[i][1] = -1;
					((int[]) data.slots[8])[i] = -1;
					((int[]) data.slots[7])[i] = -1;
					((GameObject[]) data.slots[4])[i] = new GameObject(1);
					GameObject row = ((GameObject[]) data.slots[4])[i];
					row.spriteSet = sprites;
					setFrame(row.frame, row);
					// The row frame is set twice, first to its current frame and then to 0, before
					// the object is reset.
					setFrame(0, ((GameObject[]) data.slots[4])[i]);
					resetObject(((GameObject[]) data.slots[4])[i]);
					ActorLifecycle.attach(listParent, ((GameObject[]) data.slots[4])[i]);
					setActive3(false, ((GameObject[]) data.slots[4])[i]);
				}

				// Slots 9 and 5 have four entries, all starting at -1.
				for (int i = 0; i < 4; i++) {
					((short[][]) data.slots[9])[i][0] = -1;
					((short[][]) data.slots[9])[i][1] = -1;
					((int[]) data.slots[5])[i] = -1;
				}

				// The list parent is hidden before it is registered.
				setActive3(false, listParent);
				ActorLifecycle.register(listParent);
				ActorLifecycle.setFlag(true, data);

				GameObject preview = (GameObject) popObject(245, assets);
				Layer previewLayer = (Layer) popObject(257, assets);
				// Picks palette 251 plus the first entry of base slot 26 and loads it into both
				// the preview object and its layer.
				byte[] palette = (byte[]) popObject(251 + ((int[]) base.slots[26])[0], assets);
				preview.view.loadData(palette);
				previewLayer.loadData(palette);
				setRunning(true, data);
				break;
			}

			case 93: {
				data.slots[4] = ActorLifecycle.loadResource(ActorLifecycle.getSlotValue(1, data));
				data.slots[5] = (SceneData) ((SceneData) data.slots[4]).slots[1];

				// The holder's slot 1 is loaded only while it is still null, so later builds keep
				// the existing resource.
				SceneData holder = (SceneData) ((SceneData) ActorLifecycle.getContext().store.slots[11]).slots[1];
				if (holder.slots[1] == null)
					holder.slots[1] = ActorLifecycle.loadResource(196614);

				// Slot 10 is loaded before the two child nodes, created with 24 and 16, are built
				// recursively.
				data.slots[10] = ActorLifecycle.loadResource(-2146500583);
				data.slots[8] = new SceneData(24);
				buildBattleScene((SceneData) data.slots[8]);
				data.slots[9] = new SceneData(16);
				buildBattleScene((SceneData) data.slots[9]);
				break;
			}

			case 42: {
				// A node that is already ready is left as it is.
				if (isReady(data))
					break;

				// load every missing or stale resource slot
				if (data.slots[18] == null || !isReady((SceneData) data.slots[18]))
					data.slots[18] = ActorLifecycle.loadResource(720918);

				if (data.slots[17] == null || !isReady((SceneData) data.slots[17]))
					data.slots[17] = ActorLifecycle.loadResource(688149);

				if (data.slots[15] == null || !isReady((SceneData) data.slots[15]))
					data.slots[15] = ActorLifecycle.loadResource(557073);

				if (data.slots[13] == null || !isReady((SceneData) data.slots[13]))
					data.slots[13] = ActorLifecycle.loadResource(98307);

				if (data.slots[14] == null || !isReady((SceneData) data.slots[14]))
					data.slots[14] = ActorLifecycle.loadResource(131076);

				if (data.slots[19] == null || !isReady((SceneData) data.slots[19]))
					data.slots[19] = ActorLifecycle.loadResource(163845);

				if (data.slots[16] == null || !isReady((SceneData) data.slots[16]))
					data.slots[16] = ActorLifecycle.loadResource(196614);
				break;
			}

			case 37: {
				// Kinds 39, 37 and 101 each load a single fixed resource, into slot 0, 1 and 4
				// respectively.
				data.slots[1] = ActorLifecycle.loadResource(32769);
				break;
			}

			case 101: {
				data.slots[4] = ActorLifecycle.loadResource(65538);
				break;
			}

			case 12: {
				data.slots[4] = ActorLifecycle.loadResource(ActorLifecycle.getSlotValue(1, data));
				data.slots[5] = (SceneData) ((SceneData) data.slots[4]).slots[1];
				break;
			}

			default: {
				data.slots[4] = ActorLifecycle.loadResource(ActorLifecycle.getSlotValue(1, data));
				data.slots[5] = (SceneData) ((SceneData) data.slots[4]).slots[1];
				// The default branch also builds the node in slot 8 when one is present.
				if (data.slots[8] != null)
					buildBattleScene((SceneData) data.slots[8]);
				break;
			}
		}
	}
}
