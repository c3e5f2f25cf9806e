/**
 * Builds a node tree for a screen and routes input events along a chain of widgets. initNode fills
 * a node's slots according to its mode, fetching shared entries with findEntry and recursing into
 * child nodes it creates or already holds. The mode 65 branch lays out a grid of up to 42 cells
 * from tables in a container entry, links the cells to one another and restores the selection.
 * dispatch starts at the given owner widget and follows its next links, first trying a handler
 * chosen by kind and node mode and then tryHandle, and stops at the first one that reports the
 * event handled. Both methods read shared entries from the tree of currentNode().
 */
public final class Decoder {

	public static byte[] data;
	public static boolean active = true;
	public static Engine engine;
	public static Object handle;
	public static byte[] buffer;
	public static int[] intTable;
	public static short[] shortTable;
	public static DataStore store;
	public static Widget root;
	public static risk riskInfo;
	public static byte[] extraData;
	public static short flags;
	public static boolean ready;
	public static int counter;
	public static ObjectNode root2;
	
	/**
	 * Each mode stores its own set of references in tree.slots, so a later reader must know which
	 * mode the node was built with. Modes that read getIntAt(1, tree) expect that int to be set
	 * before this call.
	 */
	public static void initNode(ObjectNode tree)
	{
		switch (tree.mode)
		{
		case 74:
			{
			ObjectNode screen = findEntry(65538);
			tree.slots[4] = screen;
			}
			break;
		case 73:
			{
			ObjectNode screen = findEntry(0);
			tree.slots[0] = screen;
			}
			break;
		case 49:
		case 89:
			{
			ObjectNode screen = findEntry(getIntAt(1, tree));
			tree.slots[4] = screen;
			// Slot 5 caches the found entry's slot 1. findEntry must return a non-null node here,
			// or the cast and dereference throw.
			tree.slots[5] = (ObjectNode) ((ObjectNode) tree.slots[4]).slots[1];
			}
			break;
		// Java matches case labels in any order, so this default only runs for modes not listed
		// anywhere in the switch, including the cases written below it. It is the only branch that
		// recurses into an existing child in slot 8.
		default:
			{
				ObjectNode screen = findEntry(getIntAt(1, tree));
				tree.slots[4] = screen;
				tree.slots[5] = (ObjectNode) ((ObjectNode) tree.slots[4]).slots[1];
				if ((ObjectNode) tree.slots[8] != null)
				{
					initNode((ObjectNode)tree.slots[8]);
				}
			}
			break;
		case 62:
			{
				ObjectNode screen = findEntry(getIntAt(1, tree));
				tree.slots[4] = screen;
				tree.slots[5] = (ObjectNode) ((ObjectNode) tree.slots[4]).slots[1];
			}
			break;
		case 85:
			{
				ObjectNode screen = findEntry(32769);
				tree.slots[1] = screen;
			}
			break;
		case 77:
			{
				
				int idx = getIntAt(1, tree);
				ObjectNode screen = findEntry(idx);
				tree.slots[4] = screen;
				tree.slots[5] = (ObjectNode) ((ObjectNode) tree.slots[4]).slots[1];
				// The template comes from slot 11 of the current tree, which must already hold a
				// node whose slot 1 is a node.
				ObjectNode template = (ObjectNode) ((ObjectNode) currentNode().tree.slots[11]).slots[1];
				if ((ObjectNode) template.slots[1] == null)
				{
					ObjectNode other = findEntry(262152);
					template.slots[1] = other;
				}
				
				// The two children are created and initialised in order: mode 14 first, then mode
				// 65. The mode 65 branch reads from the current tree and fills the grid state that
				// this node exposes through slot 9.
				tree.slots[8] = new ObjectNode(14);
				initNode((ObjectNode) tree.slots[8]);
				tree.slots[9] = new ObjectNode(65);
				initNode((ObjectNode) tree.slots[9]);
				tree.slots[10] = findEntry(-2146402279);
			}
			break;
		case 65:
			{
				int[] idxs = new int[42];
				
				ObjectNode template = (ObjectNode) currentNode().tree.slots[6];
				ObjectNode container = getEntryNode(template);
				Widget main = (Widget) ActionTicker.getSlotObject(0, container);
				tree.slots[5] = main;
				Widget area = (Widget) ActionTicker.getSlotObject(55, container);
				tree.slots[4] = area;
				
				attachWidget((Widget)tree.slots[5], (Widget)tree.slots[4]);
				
				// Entry 8 picks the row of table j and is compared with 2 further down. Entry 9
				// bounds the item loop, so six items are built unless getEntryAt reads something
				// else.
				ActionTicker.setEntryAt(8, 2, tree);
				
				TextItem lst = (TextItem) ActionTicker.getSlotObject(50, container);
				
				ActionTicker.setEntryAt(9, 6, tree);
				// flattened 6x13 table of rows, each ended by -1
				TextItem lst2 = (TextItem) ActionTicker.getSlotObject(51, container);
				// Container slot 51 must hold at least 78 values for this 6x13 copy, and slot 52
				// must hold at least 18 values for the 3x6 copy below.
				int[][] w = new int[6][13];
				int cnt = 0;
				
				for (int i = 0; i < 6; i++)
				{
					for (int i2 = 0; i2 < 13; i2++)
					{
						w[i][i2] = lst2.values[cnt];
						cnt++;
					}
				}
				
				TextItem lst3 = (TextItem) ActionTicker.getSlotObject(52, container);
				int[][] j = new int[3][6];
				cnt = 0;
				
				for (int i = 0; i < 3; i++)
				{
					for (int i2 = 0; i2 < 6; i2++)
					{
						j[i][i2] = lst3.values[cnt];
						cnt++;
					}
				}
				
				for (int i = 0; i < ActionTicker.getEntryAt(9, tree); i++)
				{
					((ObjectNode[])tree.slots[2])[i] = new ObjectNode(29);
					ActionTicker.setSubSlot(tree, ((ObjectNode[])tree.slots[2])[i]);
					// Each item uses one row of w, chosen through j. For example, if entry 8 reads
					// 2 and j[2][0] is 4, item 0 copies w[4] and takes caption object 14.
					int rowidx = j[ActionTicker.getEntryAt(8, tree)][i];
					int[] row = w[rowidx];
					
					ObjectNode dfmtId = findEntry(-2146140133);
					((ObjectNode[])tree.slots[2])[i].slots[2] = (TextItem) ActionTicker.getSlotObject(10 + rowidx, (ObjectNode) dfmtId.slots[1]);
					
					ActionTicker.setIntAt(0, i, ((ObjectNode[])tree.slots[2])[i]);
					
					// The copy stops at the first -1. Each row must contain a -1 within its 13
					// values, or col runs past the end of the row. Int 1 of the item serves as
					// both the write index and the count.
					for (int col = 0; row[col] != -1; col++)
					{
						int[] values = (int[])((ObjectNode[])tree.slots[2])[i].slots[3];
						int count = getIntAt(1, ((ObjectNode[])tree.slots[2])[i]);
						ActionTicker.setIntAt(1, count + 1, ((ObjectNode[])tree.slots[2])[i]);
						values[count] = row[col];
					}
					if (dfmtId != null)
					{
						ActionTicker.processDiscard(dfmtId);
					}
				}
				Widget grid = (Widget) ActionTicker.getSlotObject(197, container);
				tree.slots[3] = grid;
				attachWidget((Widget)tree.slots[5], (Widget)tree.slots[3]);
				placeAt((short)0, (short)0, (Widget)tree.slots[3]);
				
				// A -1 in the list at container slot 50 leaves that cell null. Every later pass
				// checks for null, so missing cells are skipped everywhere.
				for (int i = 0; i < 42; i++)
				{
					idxs[i] = lst.values[i];
					if (lst.values[i] == -1)
					{
						((ObjectNode[])tree.slots[9])[i] = null;
					} else
					{
					// Entry 10 counts the cells that were actually created.
					ActionTicker.setEntryAt(10, ActionTicker.getEntryAt(10, tree) + 1, tree);
					((ObjectNode[])tree.slots[9])[i] = new ObjectNode(67);
					ActionTicker.setSubSlot(tree, ((ObjectNode[])tree.slots[9])[i]);
					// Container slots 71 to 112 hold each cell's position pair. Its two values are
					// kept in timer and flags and are also used to centre the cell widget.
					short[] pos = (short[]) ActionTicker.getSlotObject(71 + i, container);
					ObjectNode n = ((ObjectNode[])tree.slots[9])[i];
					short a1 = pos[0];
					short a2 = pos[1];
					int q = i;
					
					ObjectNode dfmtId = findEntry(-2146140133);
					n.slots[2] = (TextItem) ActionTicker.getSlotObject(16 + i, (ObjectNode) dfmtId.slots[1]);
					
					ActionTicker.setIntAt(1, i, n);
					n.timer = a1;
					n.flags = a2;
					
					ObjectNode idtmp3 = (ObjectNode)currentNode().tree.slots[6];
					ObjectNode listid = getEntryNode(idtmp3);
					int vl = getIntAt(1, n);
					// slots[24] maps a cell to an index into slots[19]. A -1 there means the cell
					// gets the fixed triple 255,255,255 instead of one of the container's vectors.
					int vl3 = ((int[])idtmp3.slots[24])[vl];
					
					Widget q1 = (Widget) ActionTicker.getSlotObject(1, listid);
					Widget s = (Widget) ActionTicker.getSlotObject(2 + i, listid);
				
					n.slots[3] = s;
					short[] tra;
					if (vl3 != -1)
					{
						tra = (short[]) ActionTicker.getSlotObject(44 + ((int[])idtmp3.slots[19])[vl3], listid);
					} else
					{
						tra = ActionTicker.newShortTriple(255, 255, 255);
					}
					ActionTicker.updateVector(tra, (Widget)n.slots[3]);
					
					ActionTicker.centerItemAt(a1, a2, (Widget)n.slots[3]);
	
					attachWidget(q1, (Widget)n.slots[3]);	
					// A zero in slots[25] for this cell disables its widget after the widget is
					// placed.
					if (((int[])idtmp3.slots[25])[q] == 0)
					{
						ActionTicker.setEnabled(false, (Widget)n.slots[3]);
					}
					
					n.slots[4] = new Widget(2);
					
					
					ObjectNode dfmtId2 = findEntry(-2146533352);
					Slot l = (Slot) ActionTicker.getSlotObject(7, (ObjectNode)dfmtId2.slots[1]);
					
					short[] r2 = makeShortArray(((Widget)n.slots[3]).left, ((Widget)n.slots[3]).top, ((Widget)n.slots[3]).width, ((Widget)n.slots[3]).height);
					// r1 starts as a copy of the cell's bounds. Only its y and height are then
					// changed, so the label keeps the cell's x and width.
					short[] r1 = new short[4];
					r1[0] = r2[0];
					r1[1] = r2[1];
					r1[2] = r2[2];
					r1[3] = r2[3];
					
					// vertically center a line of the slot's height inside the cell
					r1[1] += (((Widget)n.slots[3]).height - measureSlot(l)) / 2;
	
					r1[3] =  (short) measureSlot(l);
					
					setWidgetBounds(r1[0], r1[1], r1[2], r1[3], (Widget)n.slots[4]);
					
					Widget cell = (Widget)n.slots[4];
					// The phase is written, and the current node marked pending, only when the
					// phase actually changes. This avoids an extra refresh when it is already 1.
					if (cell.phase != 1)
					{
						cell.phase = 1;
						currentNode().pending = true;
					}

					attachWidget(q1, (Widget)n.slots[4]);
					ActionTicker.setCurrentHandler(l, (Widget)n.slots[4]);
					
					ActionTicker.refreshSelection(n);
					
					ActionTicker.setEnabled(false, (Widget)n.slots[4]);
					
					if (dfmtId != null)
					{
						ActionTicker.processDiscard(dfmtId);
					}
					if (dfmtId2 != null)
					{
						ActionTicker.processDiscard(dfmtId2);
					}
					
					// Shorts 5 and 6 hold the grid's horizontal extent, and shorts 7 and 3 its
					// vertical extent. They depend only on the grid widget and are rewritten on
					// each created cell.
					setShortAt(5, widgetSpan((Widget) tree.slots[3]), tree);
					setShortAt(6, (short) (getShortAt(5, tree) + ((Widget)tree.slots[3]).width), tree);
					
					setShortAt(7, ActionTicker.computeY((Widget)tree.slots[3]), tree);
					setShortAt(3, (short) (getShortAt(7, tree) + ((Widget)tree.slots[3]).height), tree);
					}
				}
				
				// per item: link count, then the links themselves
				lst2 = (TextItem) ActionTicker.getSlotObject(53, container);
				TextItem lst5 = (TextItem) ActionTicker.getSlotObject(54, container);
				int iter = 0;
				// iter is the running offset into the flat list at slot 54. Skipped cells still
				// advance it by their count so later cells stay aligned. For example, counts 2, 0,
				// 3 read indexes 0 to 1, none, then 2 to 4.
				for (int i = 0; i < 42; i++)
				{
					int n = lst2.values[i];
					if (((ObjectNode[])tree.slots[9])[i] == null)
					{
						iter += n;
						continue;
					}
					for (int z = iter; z < iter + n; z++)
					{
						ObjectNode dest = ((ObjectNode[])tree.slots[9])[i];
						int oi = lst5.values[z];
						
						int[] links = (int[])dest.slots[5];
						int count = getIntAt(0, dest);
						ActionTicker.setIntAt(0, count + 1, dest);
						int link;
						// A link whose target has no child in the cell's slot 1 is stored as -1
						// but still counted.
						if (childAt(oi, (ObjectNode)dest.slots[1]) == null)
						{
							link = -1;
						} else
						{
							link = oi;
						}
						links[count] = link;
					}
					iter += n;
				}
				
				Widget slcl = (Widget) ActionTicker.getSlotObject(1, container);
				// Container slots 57 to 62 supply six widgets. Each matching int in slot 10 starts
				// at -1.
				for (int i = 0; i < 6; i++)
				{
					((Widget[])tree.slots[6])[i] = (Widget) ActionTicker.getSlotObject(57 + i, container);
					attachWidget(slcl, ((Widget[])tree.slots[6])[i]);
					((int[])tree.slots[10])[i] = -1;
				}
				
				
				// Short 8 is the grid width and short 4 its height. For example, with a main width
				// of 240, wd is 120 and short 10 is 60. If entry 8 is 2 and the grid is 100 wide,
				// short 9 becomes 220; otherwise it stays 0.
				setShortAt(8, (short) (getShortAt(6, tree) - getShortAt(5, tree)), tree);
				setShortAt(4, (short) (getShortAt(3, tree) - getShortAt(7, tree)), tree);
				
				short wd = (short) (((Widget)tree.slots[5]).width / 2);
				
				setShortAt(10, (short) (wd / 2), tree);
				setShortAt(9, (short) 0, tree);
				if (ActionTicker.getEntryAt(8, tree) == 2)
				{
					setShortAt(9, (short) (wd + getShortAt(8, tree)), tree);
				}
				
				byte mode = ActionTicker.readByte1(template);
				
				Widget ww = (Widget) ActionTicker.getSlotObject(7, ActionTicker.getParentSlot(template));
				// The node's anchor is the centre of the parent's widget 7: state holds the x
				// value and short 0 holds the y value.
				short dwx = (short) (ww.top + ww.height / 2);
				tree.state = (short) (ww.left + ww.width / 2);
				setShortAt(0, dwx, tree);
				tree.timer = 1;
				
				int zzzzz = findChildIndex(template);
				// A negative child index means there is nothing to restore. When entry 8 is 2,
				// target 26 is picked, and itemModify then receives that negative index unchanged.
				if (zzzzz < 0)
				{
					if (ActionTicker.getEntryAt(8, tree) == 2)
					{
						pickTarget(26, tree);
					}
					ActionTicker.itemModify(findChildIndex(template), false, false, tree);
				} else
				{
					int z2xx = readField8(template);
					int z3xx = ActionTicker.getSlot2(template);
					int z2 = ActionTicker.getEntryAt(6, template);
					
					if (z2xx != -1)
					{
					// Slot 8, which held the mode 14 child from the caller, is overwritten here
					// with a cell whenever readField8 gives an index.
					tree.slots[8] = ((ObjectNode[])tree.slots[9])[z2xx];
					}
					
					if (z3xx != -1)
					{
					tree.slots[7] = ((ObjectNode[])tree.slots[9])[z3xx];
					}
					
					// The target is chosen by priority: entry 6 when mode is 36, else the
					// readField8 index, else the slot 2 index, else the child index. For example,
					// -1, 5 and mode 20 give 5.
					int zz1;
					if (mode == 36)
					{
						zz1 = z2;
					} else if (z2xx != -1)
					{
						zz1 = z2xx;
					} else if (z3xx != -1)
					{
						zz1 = z3xx;
					} else
					{
						zz1 = zzzzz;
					}
					
					// The linked cell is marked only when it exists and there is either no
					// readField8 index or the indexed child's level is nonzero. Modes 36 and 34
					// use the indexed flag instead of refreshing links.
					if (z3xx != -1 && ((z2xx == -1) || (getChildByIndex(template).level != 0)))
					{
						if ((mode != 36) && (mode != 34))
						{
						((ObjectNode)tree.slots[7]).level = 1;
						ActionTicker.refreshLinked(true, (ObjectNode)tree.slots[7]);
						
						if ((z2xx != -1) && (getChildByIndex(template).level != 0))
						{
							ActionTicker.itemModify(getIntAt(1, (ObjectNode)tree.slots[7]), true, false, tree);
						} else
						{
							ActionTicker.itemModify(getIntAt(1, (ObjectNode)tree.slots[7]), true, true, tree);
						}
						} else
						{
							((ObjectNode)tree.slots[7]).level = 1;
							ActionTicker.setFlagIndexed(true, (ObjectNode)tree.slots[7]);
							
							ActionTicker.itemModify(getIntAt(1, (ObjectNode)tree.slots[7]), false, true, tree);
						}
					} else
					{
						ActionTicker.itemModify(findChildIndex(template), false, false, tree);
					}
					
					pickTarget(zz1, tree);
					setVisibleFlag(true, tree);
					ActionTicker.countMatches(tree);
				}
				
				tree.flags = 1;
				
				// Modes 23 and 24 still run the full setup but end hidden, because this overrides
				// the setVisibleFlag(true) above.
				if ((mode == 23) || (mode == 24))
				{
						setVisibleFlag(false, tree);
				}
			}
			break;
			
			case 66:
			{
				ObjectNode qq = findEntry(163845);
				tree.slots[11] = qq;
				
				ObjectNode qq2 = findEntry(131076);
				tree.slots[10] = qq2;
				
				ObjectNode qq7 = findEntry(655380);
				tree.slots[8] = qq7;
				
				ObjectNode qqx = findEntry(98307);
				tree.slots[6] = qqx;
				
				ObjectNode r2 = findEntry(196614);
				tree.slots[7] = r2;
				
				ObjectNode r3 = findEntry(229383);
				tree.slots[12] = r3;
				
				ObjectNode r4 = findEntry(262152);
				tree.slots[9] = r4;
				
			}
			break;
			case 14:
			{
				ActionTicker.getSlotObject(7, ActionTicker.getParentSlot((ObjectNode) currentNode().tree.slots[6]));
				resetLayout(tree);
				clearLinks(tree);
				ActionTicker.clearEntry(0, tree);
				ActionTicker.setIntAt(3, 0, tree);
				refreshNode(tree);
				setActive(true, tree);
			}
			break;
		}
	}

	/**
	 * Each loop pass works on one owner. An owner that is not handled by its own branch falls back
	 * to tryHandle, and then the event moves to owner.next, so the first owner to accept the event
	 * ends the walk.
	 */
	public static void dispatch(Widget target, int key, int state, Widget owner) {
		
		do {
			boolean handled;
			switch (owner.kind)
			{
			case 3:
			{
				handled = false;
				if (key == -109)
				{
					ActionTicker.activate(owner);
					handled = true;
				}
			}
			break;
			case 6:
			case 8:
			case 9:
				{
					ObjectNode n = owner.node;
					switch (n.mode)
					{
					case 6:
					case 20:
					case 86:
					case 90:
						// These modes never handle events here, so the event goes straight to
						// tryHandle.
						handled = false;
						break;
					case 9:
					{
						// The base handler always runs first. Its result is returned even when the
						// panel below is refilled.
						boolean res = ActionTicker.handleNodeEvent(target, key, state, n);
						if (key == -127 && state == 1)
						{
							int sel = ((Widget)n.slots[9]).slot;
							if (sel != -1 && target == ActionTicker.getNodeElement(sel, (Widget)n.slots[9]))
							{
								ObjectNode item = ((ObjectNode[])n.slots[10])[sel];
								ObjectNode panel = (ObjectNode)n.slots[5];
								Widget title = (Widget) ActionTicker.getSlotObject(7, panel);
								bindText(new TextItem(ActionTicker.getCaption(item), 2), title);
								Widget desc = (Widget) ActionTicker.getSlotObject(9, panel);
								bindText(new TextItem((TextItem)item.slots[2], 2), desc);
								Widget menu = (Widget) ActionTicker.getSlotObject(4, panel);
								Widget first = (Widget) ActionTicker.getSlotObject(5, panel);
								Widget second = (Widget) ActionTicker.getSlotObject(6, panel);
								ObjectNode settings = (ObjectNode) currentNode().tree.slots[12];
								// Both removals take index 0 because removing the first child
								// shifts the second one down. This empties up to two previously
								// inserted options.
								if (first.applied)
								{
									ActionTicker.removeChild(menu, 0);
								}
								if (second.applied)
								{
									ActionTicker.removeChild(menu, 0);
								}
								TextItem entry = (TextItem)item.slots[1];
								int firstCode = 0;
								if (getIntAt(4, settings) != 0 && isUnlocked(settings) && containsEntry(entry, settings))
								{
									ActionTicker.signal();
									firstCode = -22;
								}
								// The codes are byte-sized, so the byte cast leaves them
								// unchanged. A code of zero means the option is not shown.
								first.value = (short) (byte) firstCode;
								Widget cell = (Widget) ActionTicker.getSlotObject(27 + sel, panel);
								int inserted = 0;
								if (firstCode != 0)
								{
									inserted = 1;
									insertChild(menu, first, 0);
									cell.nextFocus = first;
								}
								TextItem entry2 = (TextItem)item.slots[1];
								int secondCode = 0;
								// The second option appears only when settings int 4 is nonzero.
								// It gets -23 on a match; otherwise it stays hidden when int 4 is
								// 2 and gets -18 for any other value.
								if (getIntAt(4, settings) != 0)
								{
									if (isUnlocked(settings) && ActionTicker.matchesEntry(entry2, settings))
									{
										ActionTicker.signal();
										secondCode = -23;
									} else if (getIntAt(4, settings) == 2)
									{
										secondCode = 0;
									} else
									{
										secondCode = -18;
									}
								}
								second.value = (short) (byte) secondCode;
								if (secondCode != 0)
								{
									// Inserting at the index given by inserted keeps the first
									// option ahead of the second. Focus goes from the cell to
									// whichever option comes first.
									insertChild(menu, second, inserted);
									if (inserted == 0)
									{
										cell.nextFocus = second;
									}
								}
								// The first option is highlighted and the second is not. The
								// cursor and slot 7 are activated only when the menu has options.
								if (menu.childCount > 0)
								{
									selectChild(0, false, menu);
									ActionTicker.setHighlight(true, false, ActionTicker.getNodeElement(0, menu));
									if (menu.childCount > 1)
									{
										ActionTicker.setHighlight(false, false, ActionTicker.getNodeElement(1, menu));
									}
									ActionTicker.layoutChildren(menu);
									ObjectNode cursor = (ObjectNode)n.slots[8];
									assignWidget(ActionTicker.getNodeElement(0, menu), cursor);
									ActionTicker.applyActivation(true, (ObjectNode)n.slots[8]);
									ActionTicker.updateAll(true, (ObjectNode)n.slots[7]);
								} else
								{
									ActionTicker.applyActivation(false, (ObjectNode)n.slots[8]);
									ActionTicker.updateAll(false, (ObjectNode)n.slots[7]);
								}
							}
						}
						handled = res;
					}
						break;
					case 13:
					{
						boolean res = ActionTicker.handleNodeEvent(target, key, state, n);
						// Because key must equal -111, the first parenthesised clause always
						// holds. The test therefore comes down to state 1 and a command on the
						// target's selected element.
						if ((key != -127 || !(target instanceof Widget) || !ActionTicker.checkClassType(target.kind, (byte) 10)) && key == -111 && state == 1
								&& ActionTicker.getNodeElement(target.slot, target).command1 != -1)
						{
							ObjectNode idtmp3 = (ObjectNode)currentNode().tree.slots[6];
							int vl = ((Widget)n.slots[9]).slot;
							
							if (vl == 0)
							{
								int someid = ((Widget) ActionTicker.getSlotObject(4, (ObjectNode)n.slots[5])).slot;
								int en = 1;
								// After the swaps, the value equal to someid goes to index 0 and
								// the rest follow in shuffled order. For example, [3,0,5,1,4,2]
								// with someid 5 becomes [5,3,0,1,4,2]. someid must lie between 0
								// and 5 for exactly five values to fill indexes 1 to 5.
								int[] lst2 = new int[] {0,1,2,3,4,5};
								// shuffle
								for (int i = 0; i < 6; i++)
								{
									short p = randomShort((short)0,(short)5);
									if (i != p)
									{
										int tmp = lst2[i];
										lst2[i] = lst2[p];
										lst2[p] = tmp;
									}
								}
								
								for (int z = 0; z < 6;z++)
								{
									if (lst2[z] == someid)
									{
										((int[])idtmp3.slots[19])[0] = lst2[z];
									} else
									{
										((int[])idtmp3.slots[19])[en] = lst2[z];
										en++;
									}
								}
							} else
							if (vl == 1)
							{
								// Row 1 stores the selected slot plus 3, row 2 stores it in entry
								// 9 and row 3 turns it into level 0 or 1.
								setField4((byte) (((Widget) ActionTicker.getSlotObject(5, (ObjectNode)n.slots[5])).slot + 3), idtmp3);
							} else
							if (vl == 2)
							{
								ActionTicker.setEntryAt(9, ((Widget) ActionTicker.getSlotObject(6, (ObjectNode)n.slots[5])).slot, idtmp3);
							} else
							if (vl == 3)
							{
								if (((Widget) ActionTicker.getSlotObject(7, (ObjectNode)n.slots[5])).slot == 0)
								{
									idtmp3.level = 0;
								} else
								{
									idtmp3.level = 1;
								}
							}
							res = true;
						}
						handled = res;
					}
						break;
					case 31:
					case 60:
					case 103:
					{
						// Before the base handler runs, each of the two widgets is enabled or
						// disabled to match its pending state wherever that differs from the
						// applied one.
						if (key == -111 || key == -126)
						{
							Widget w1 = ((Widget)n.slots[9]).first;
							Widget w2 = ((Widget)n.slots[9]).second;
							if (w1 != null && w2 != null)
							{
								if (w1.applied != w1.pending)
								{
									ActionTicker.setEnabled(w1.pending, w1);
								}
								if (w2.applied != w2.pending)
								{
									ActionTicker.setEnabled(w2.pending, w2);
								}
							}
						}
						handled = ActionTicker.handleNodeEvent(target, key, state, n);
					}
						break;
					case 44:
					case 91:
					{
						// The panel's slot 4 widget gets the event first. The break leaves the
						// inner switch with the event handled.
						if (tryHandle(target, key, state, (Widget) ActionTicker.getSlotObject(4, (ObjectNode)n.slots[5])))
						{
							handled = true;
							break;
						}
						handled = ActionTicker.handleNodeEvent(target, key, state, n);
					}
						break;
					case 72:
					{
						boolean res = ActionTicker.handleNodeEvent(target, key, state, n);
						if (key == -127 && target instanceof Widget && ActionTicker.checkClassType(target.kind, (byte) 10))
						{
							// On a type 10 widget without a command, slot 7 is updated according
							// to whether state is 1.
							if (target.command1 == -1)
							{
								ActionTicker.updateAll(state == 1, (ObjectNode)n.slots[7]);
							}
						} else if (key == -111 && state == 1)
						{
							Widget w2 = ActionTicker.getNodeElement(target.slot, target);
							if (w2.command1 != -1)
							{
								res = ActionTicker.checkCondition(w2.value, n);
							}
						} else if (key == -126)
						{
							ActionTicker.applyActivation(false, (ObjectNode) currentNode().tree.slots[7]);
						}
						handled = res;
					}
						break;
					case 101:
					{
						boolean res = ActionTicker.handleNodeEvent(target, key, state, n);
						if (!res && key == -128 && target instanceof Widget && ActionTicker.checkClassType(target.kind, (byte) 10) && state == 1)
						{
							// Each toggle uses a block of three panel slots starting at 4. For
							// example, index 2 gives slot 10, and the second binding uses slot 11,
							// or slot 12 when countSlots is 7.
							int toggs = 4 + 3 * indexFor(mapCode(target.value), n);
							bindNodeText((TextItem) ActionTicker.getSlotObject(toggs, (ObjectNode)n.slots[5]), (ObjectNode) n.slots[7]);
							int plus1 = 1;
							if (countSlots(n) == 7)
							{
								plus1 = 2;
							}
							
							bindNodeText((TextItem) ActionTicker.getSlotObject(toggs + plus1, (ObjectNode)n.slots[5]), (ObjectNode) n.slots[6]);
							res = true;
						}
						handled = res;
					}
						break;
					default:
						handled = ActionTicker.handleNodeEvent(target, key, state, n);
						break;
					}
				}
				break;
			default:
				handled = false;
				break;
			}
			if (handled)
			{
				return;
			}
			if (tryHandle(target, key, state, owner))
			{
				return;
			}
		} while ((owner = owner.next) != null);
	}

}
