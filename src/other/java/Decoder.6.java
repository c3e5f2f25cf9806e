/*
 * Static helpers that a MIDP program uses to draw glyph runs and clipped image regions, move
 * big-endian integers through stream nodes, keep widget child lists, and drive MMAPI players. Most
 * state sits in untyped ObjectNode slot arrays, and many methods reach the active screen's panels
 * through currentNode().layoutState. Player calls sit between ActionTicker.acquireLock() and
 * releaseCounter(), and the release runs even when the media call fails. Tree and text edits set
 * currentNode().dirty so that the change is shown.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Decoder
{
	public static byte[] dataBytes;
	public static boolean active = true;
	public static Holder holder;
	public static risk midlet;
	public static Object shared;
	public static byte[] scratch;
	public static int[] values;
	public static short[] shortTable;
	public static Renderer mainRenderer;
	public static Widget rootWidget;
	public static risk app;
	public static byte[] payload;
	/**
	 * Cached result of getLocale(); 0 means the locale has not been resolved yet.
	 */
	public static short flags;
	public static int counter;
	/**
	 * Session node: getLocale and rewind use slot 8 as the MIDlet for Display, and setVolume reads
	 * the master level from the flags of the node in slot 5.
	 */
	public static ObjectNode root2;

	public static final void paintLine(Renderer renderer, TextItem text, short startX,
			short startY, int startIndex, int length, Slot slot)
	{
		ObjectNode slotA = slot.secondary;
		Closure slotB = slot.handler;
		int count = length;
		if(count == 0)
			return;
		// A negative length means "to the end of the text", so the count is the byte length minus
		// the start index.
		if(count < 0)
			count = byteLength(text.data) - startIndex;
		int pos = startIndex;
		boolean firstDraw = true;
		do
		{
			int lastIndex = pos++;
			// Each loop pass uses exactly one byte of the count, but bytes that normalize to 0 or
			// have no glyph (index 255) draw nothing.
			byte byteRaw = normalizeByte(text.data[lastIndex], slotA);
			if(byteRaw != 0)
			{
				int index = ActionTicker.lookupIndex(byteRaw, slotA);
				if(index != 255)
				{
					short wordA = startX;
					// Glyph metrics take eight shorts per glyph in tiles: entry 4 is a left
					// offset, entry 6 the width and entry 7 the height passed to drawTile.
					short wordB = slotB.tiles[(index << 3) + 6];
					short wordC = slotB.tiles[(index << 3) + 4];
					// The left offset is taken off only for the first glyph drawn, so the run
					// starts flush at startX.
					if(firstDraw)
						wordA -= wordC;
					slotB.drawTile(index, renderer, wordA, startY, wordB,
							slotB.tiles[(index << 3) + 7], false, false, false,
							false);
					// Advance example: startX 10 with offset 2 and width 5 draws at 8, and the
					// next glyph starts at 8+5+2 = 15.
					startX = (short) (wordA + wordB + wordC);
					firstDraw = false;
				}
			}
		} while(--count != 0);
	}

	public static final int readInt(ObjectNode slot)
	{
		// Each case returns a big-endian 32-bit value from a different backing: another node, two
		// 16-bit reads, an in-memory buffer, or a stream.
		switch(slot.mode)
		{
			case 41: // ')'
				return readInt((ObjectNode) slot.slots[2]);

			case 40: // '('
				// The high half comes first, and the low half is masked so that its sign does not
				// spread into the high bits.
				int i = readBigEndianShort(slot) << 16;
				return i |= readBigEndianShort(slot) & 0xffff;

			case 87: // 'W'
				// In-memory mode reads four bytes at the cursor held in int 1 and then moves that
				// cursor forward by 4.
				byte buffer[] = (byte[]) slot.slots[1];
				int v1 = getIntAt(1, slot);
				int j = (buffer[v1] & 0xff) << 24;
				j |= (buffer[v1 + 1] & 0xff) << 16;
				j |= (buffer[v1 + 2] & 0xff) << 8;
				j |= buffer[v1 + 3] & 0xff;
				ActionTicker.setIntAt(1, getIntAt(1, slot) + 4, slot);
				return j;

			default:
				byte buffer2[] = (byte[]) slot.slots[1];
				int amt = 4;
				// Stream mode fills the first four bytes of the scratch buffer from the stream.
				readFully(buffer2, 0, amt, slot);
				int value = (buffer2[0] & 0xff) << 24;
				value |= (buffer2[1] & 0xff) << 16;
				value |= (buffer2[2] & 0xff) << 8;
				value |= buffer2[3] & 0xff;
				return value;
		}
	}

	public static final void updateEntry(Widget node)
	{
		ObjectNode objgrap = node.owner;
		// Picks an entry from the owner's entry array by the panel's field, then fills widget 112
		// with its text and disables widget 111.
		int index = readField17((ObjectNode) currentNode().layoutState.slots[6]);
		TextItem text = ActionTicker
				.getBytesPayload(((ObjectNode[]) objgrap.slots[9])[index]);
		ObjectNode engine = ActionTicker
				.getParentSlot((ObjectNode) currentNode().layoutState.slots[6]);
		Widget textbox = (Widget) ActionTicker.getSlotObject(112, engine);
		Widget container = (Widget) ActionTicker.getSlotObject(111, engine);
		ActionTicker.setEnabled(false, container);
		if(text != null)
			setTextItem(text, textbox);
	}

	private static void initNode(ObjectNode source, Widget widget)
	{
		// The reads below must keep this order, because each value is taken in sequence from the
		// same source.
		ActionTicker.readNodeState(source, widget);
		widget.primaryLink = (Widget) readValue((byte) 97, true, false, source);
		widget.secondaryLink = (Widget) readValue((byte) 97, true, false, source);
		widget.extraLink = (Widget) readValue((byte) 68, true, false, source);
		widget.optionFlag = readFlag(source);
		widget.dirty = readFlag(source);
		widget.childCount = readInt(source);
		widget.capacity = readInt(source);
		// The items array is sized by capacity, so a childCount above capacity would overrun it.
		widget.items = new Widget[widget.capacity];
		for(int i = 0; i < widget.childCount; i++)
		{
			Widget node = (Widget) readValue((byte) -57, true, false, source);
			widget.items[i] = node;
		}

		ActionTicker.finishWidget(widget);
	}

	private static void insertChild(Widget parent, Widget child, int index)
	{
		ActionTicker.setEnabled(true, child);
		// The caller must leave room in items, because childCount grows by one before the shift.
		int i = parent.childCount++;
		// The child's width is used as the row height, so each item sits at y = index * height.
		short height = child.width;
		// Items move right from the end down to the insertion point. Example: inserting at 1 with
		// three children moves items 2→3 and 1→2, and the new child is placed at y = height.
		for(int j = i; j > index; j--)
		{
			parent.items[j] = parent.items[j - 1];
			setOffset((short) 0, (short) (j * height), parent.items[j]);
		}

		parent.items[index] = child;
		setOffset((short) 0, (short) (index * height), child);
		ActionTicker.refreshVisibility(parent);
		ActionTicker.updateScrollBars(parent);
	}

	public static final void applyPlayback(Widget widget, ObjectNode slot)
	{
		if(!(widget instanceof Widget))
			return;
		if(!ActionTicker.isReachable(widget.kind, (byte) 10))
			return;
		if(widget.sizeMode != -1 && widget.sizeMode != -2)
			return;
		short sh[] = ActionTicker.newShortPair(getWidthOf(widget), ActionTicker.computeY(widget));
		// Centers the slot-0 widget against this widget. Example: widths 40 and 10 give an offset
		// of 20 - 5 = 15 added to the computed y.
		int offset = widget.width / 2 - ((Widget) slot.slots[0]).width / 2;
		setOffset((short) 3, (short) (sh[1] + offset), (Widget) slot.slots[0]);
	}

	/**
	 * Undoes initPlayers by clearing the same three targets that it fills.
	 */
	private static void releaseResources(final ObjectNode node)
	{
		if((Widget) node.slots[2] != null)
			ActionTicker.removeFromList((Widget) node.slots[2]);
		((ObjectNode) node.slots[7]).slots[0] = null;
		((ObjectNode) node.slots[6]).slots[0] = null;
		if((Widget) node.slots[3] != null)
		{
			reparentWidget(null, (Widget) node.slots[3]);
			node.slots[3] = null;
		}
		// When slot 5 is set, slot 4 is handed to processDiscard and both slots are cleared.
		if((ObjectNode) node.slots[5] != null)
		{
			ActionTicker.processDiscard((ObjectNode) node.slots[4]);
			node.slots[4] = null;
			node.slots[5] = null;
		}
	}

	public static final boolean isBelowThreshold(int first, int second, ObjectNode slot)
	{
		ObjectNode table = (ObjectNode) slot.slots[4];
		int i = 30;
		// The threshold drops from 30 in proportion to hashMod(100); for example, 50 gives 30 - 15
		// = 15.
		int j = 100;
		i -= 30 * ActionTicker.hashMod(j) / j;
		// Both counts are capped (first at 3, second at 2) and made zero-based, so inputs below 1
		// would index out of range.
		int k = first < 3 ? first : 3;
		k--;
		int l = second < 2 ? second : 2;
		l--;
		int i1 = ((int[][]) table.slots[5])[l][k];
		int j1 = ((int[][]) table.slots[6])[l][k];
		int k1 = i1 + j1;
		int l1;
		// Example: first 2, second 1, i1 10, j1 20 gives 30 - 20*1/2 = 20, which is compared with
		// the threshold.
		if(first > second)
			l1 = (k1 - j1 * second / first);
		else
			l1 = i1 * first / second;
		if(l1 < i)
			return true;
		return false;
	}

	/**
	 * Counts the fields in the text after the offset in int 0 that the pattern separates, skipping
	 * each match whole so that matches never overlap.
	 */
	public static final int countRuns(ObjectNode slot)
	{
		int i = 0;
		int textLen = byteLength(((TextItem) slot.slots[2]).data);
		int patternLen = byteLength(((TextItem) slot.slots[1]).data);
		TextItem text = (TextItem) slot.slots[2];
		boolean flag = false;
		for(int k = 1; k < textLen + 1; k++)
		{
			int l = k + getIntAt(0, slot);
			// The terminator adds one for the last field, unless the byte before it ended a
			// separator match. Example: "a,b" with "," gives 2.
			if(text.data[l] == 0 && !flag)
			{
				i++;
				break;
			}
			if(ActionTicker.matchBytes(text.data, k + getIntAt(0, slot), patternLen, slot))
			{
				flag = true;
				i++;
				k += patternLen - 1;
			} else
			{
				flag = false;
			}

		}

		return i;
	}

	public static final void recordScore(short score, ObjectNode slot)
	{
		// The short in entry 0 picks the score row, and slots[15] holds how many scores that row
		// has.
		byte diff = (byte) getShortAt(0, slot);
		short sh[] = new short[9];
		for(int i = 0; i < 9; i++)
			sh[i] = (short) ((int[][]) slot.slots[28])[diff][i];

		// The new score is written at the position given by the count, and then a bubble sort
		// orders the nine values from high to low.
		sh[((int[]) slot.slots[15])[diff]] = score;
		boolean flag = true;
		while(flag==true)
		{
			flag = false;
			for(int i = 0; i < 8; i++)
				if(sh[i + 1] > sh[i])
				{
					short l = sh[i + 1];
					sh[i + 1] = sh[i];
					sh[i] = l;
					flag = true;
				}

		}
		((int[]) slot.slots[15])[diff]++;
		// The row's flag in slots[3] is set once five scores have been recorded.
		if(((int[]) slot.slots[15])[diff] >= 5)
			((boolean[]) slot.slots[3])[diff] = true;
		for(int i = 0; i < 9; i++)
			((int[][]) slot.slots[28])[diff][i] = sh[i];

	}
	public static final void drawTiled(Renderer dst, short x, short y, short sx,
			short sy, short sw, short sh, boolean flipX, boolean flipY,
			Renderer src)
	{
		short x1 = (short) (x + src.frameX);
		short y1 = (short) (y + src.originY);
		short left = x1;
		short top = y1;
		short w2 = sw;
		short h2 = sh;
		// When the source is not visible, the region is clipped against the source's bounds: left
		// is width, top is frameY, the right edge is width + originX and the bottom edge is frameY
		// + height.
		if(!src.visible)
		{
			short sx1 = src.width;
			short sy1 = src.frameY;
			int sx2 = sx1 + src.originX;
			int w = x1 + sw;
			int sy2 = sy1 + src.height;
			int h = y1 + sh;
			if(sx1 > x1)
				left = sx1;
			if(sy1 > y1)
				top = sy1;
			if(sx2 < w)
				w = sx2;
			if(sy2 < h)
				h = sy2;
			w2 = (short) (w - left);
			h2 = (short) (h - top);
		}
		if(w2 <= 0 || h2 <= 0)
			return;
		int yflip = 0;
		int srcX;
		// Under a flip, the clipped-away part moves to the other side of the source. Example: x1
		// 0, sw 10 and a clip left of 3 give w2 7, and srcX becomes sx+3 unflipped or sx flipped.
		if(flipX)
		{
			// Transform bits: 2 means a horizontal mirror and 1 means a vertical mirror.
			yflip = 2;
			srcX = sx + (x1 + sw - (left + w2));
		} else
		{
			srcX = sx + (left - x1);
		}
		int srcY;
		if(flipY)
		{
			yflip |= 1;
			srcY = sy + (y1 + sh - (top + h2));
		} else
		{
			srcY = sy + (top - y1);
		}
		src.blit(dst, left, top, srcX, srcY, w2, h2, (byte) yflip);
	}

	private static void initPlayers(ObjectNode node)
	{
		Object obj = (ObjectNode) node.slots[5];
		// The source cursor is reset, and the three objects must then be read in this order: the
		// slot-3 widget, then the slot-7 target, then the slot-6 target.
		ActionTicker.setIntAt(1, 0, (ObjectNode) obj);
		Widget cot = (Widget) ActionTicker.getSlotObject(-1, (ObjectNode) obj);
		node.slots[3] = cot;
		cot = (Widget) ActionTicker.getSlotObject(-1, (ObjectNode) obj);
		((ObjectNode) node.slots[7]).slots[0] = cot;
		cot = (Widget) ActionTicker.getSlotObject(-1, (ObjectNode) obj);
		((ObjectNode) node.slots[6]).slots[0] = cot;
	}

	public static final void rewind(ObjectNode slot)
	{
		switch(slot.mode)
		{
			case 32: // ' '
				// Mode 32 is vibration: vibrate(0) stops it, and only when level is nonzero.
				if(slot.level != 0)
				{
					Display display = Display.getDisplay((risk) root2.slots[8]);
					display.vibrate(0);
					System.currentTimeMillis();
				}
				return;
			default:
				ObjectNode track = (ObjectNode) slot.slots[0];
				if(track != null)
				{
					if((Player) track.slots[2] == null)
						return;
					ActionTicker.acquireLock();
					releasePlayer(slot);
					try
					{
						// The timer is cleared and the media time set to 0 under the lock; a
						// failure from the player is ignored so that the lock is still released.
						slot.timer = 0;
						((Player) track.slots[2]).setMediaTime(0L);
					} catch(Throwable throwable)
					{
						;
					}
					releaseCounter();
				}
				return;
		}
	}

	public static final void reparentWidget(Widget newParent, Widget w)
	{
		Widget prevParent = w.parent;
		if(prevParent != null)
		{
			ActionTicker.setActive(false, w);
			Widget nextw = w.next;
			Widget previousw = null;
			Widget currentw = prevParent.firstChild;
			// Finds w's predecessor in the old parent's singly linked sibling list.
			while(currentw != null && w != currentw)
			{
				previousw = currentw;
				currentw = currentw.next;
			}
			// When w was the tail, the predecessor becomes lastChild; when it was the head, w's
			// successor becomes firstChild.
			if(nextw == null)
				prevParent.lastChild = previousw;
			if(previousw != null)
			{
				previousw.next = nextw;
			} else
			{
				prevParent.firstChild = nextw;
			}
			w.next = null;
			currentNode().dirty = true;
		}
		w.parent = newParent;
		// A null newParent only detaches w; otherwise w is added at the end of the new parent's
		// child list.
		if(newParent != null)
		{
			Widget lastw = newParent.lastChild;
			w.next = null;
			if(lastw != null)
			{
				lastw.next = w;
			} else
			{
				newParent.firstChild = w;
			}
			newParent.lastChild = w;
			currentNode().dirty = true;
			ActionTicker.setActive(true, w);
		}
	}

	public static final int readFully(byte buffer[], int offset, int length, ObjectNode node)
	{
		int i = length;
		int j = -1;
		do
		{
			// Stream node ints: 0 is the resource index, 2 the bytes used so far and 4 the
			// resource length. When the current resource is used up, the next index is opened.
			int k = getIntAt(4, node) - getIntAt(2, node);
			if(k <= 0)
			{
				ActionTicker.closeStream(node);
				ActionTicker.setIntAt(0, getIntAt(0, node) + 1, node);
				ActionTicker.openResource(getIntAt(0, node), node);
				k = getIntAt(4, node);
			}
			// Each chunk is the smaller of the bytes still needed and the bytes left in this
			// resource. Example: 4 needed with 1 left reads 1, then 3 from the next resource.
			int l = k;
			if(i < k)
				l = i;
			j = l;
			try
			{
				int i1 = 0;
				do
				{
					// The target offset is offset plus the bytes already read across chunks. A
					// negative total from read() throws, and that exception is swallowed.
					i1 += ((InputStream) node.slots[3]).read(buffer, (offset + length) - i + i1, j - i1);
					if(i1 == j)
						break;
					if(i1 < 0)
						throw new IOException();
				} while(true);
			} catch(Exception _ex)
			{
			}
			// The position moves forward by the whole chunk even if the read failed, and the
			// method always returns the length that was asked for.
			ActionTicker.setIntAt(2, getIntAt(2, node) + j, node);
			i -= j;
		} while(i > 0);
		return length;
	}

	public static final void propagateFlag(boolean flag, Widget container)
	{
		switch(container.kind)
		{
			// These kinds are not recursed into and get no dispatch; only the selection check
			// below applies to them.
			case 16: // '\020'
			case 0: // '\0'
			case 2: // '\002'
			case 13: // '\r'
			case 5: // '\005'
				break;

			default:
				// When the flag is cleared on the selected widget, the children are reordered
				// before the flag spreads to them.
				if(!flag)
				{
					Widget focused = currentNode().selected;
					if(focused == container)
						ActionTicker.reorderChildren(currentNode(), currentNode());
				}
				for(Widget child = container.firstChild; child != null; child = child.next)
				{
					propagateFlag(flag, child);

				}

				int b = flag ? 1 : 0;
				// The children are handled before the container dispatches event -122 with 1 or 0.
				dispatch(container, -122, b, container);
				return;
		}
		if(!flag)
		{
			Widget focused = currentNode().selected;
			if(focused == container)
				ActionTicker.reorderChildren(currentNode(), currentNode());
		}
	}

	public static final void applyRecordInfo(ObjectNode slot)
	{
		ObjectNode panel = (ObjectNode) currentNode().layoutState.slots[6];

        Widget wid1 = (Widget) ActionTicker.getSlotObject(118, ActionTicker.getParentSlot(
                panel));
		int i = ActionTicker.getIndexedValue(panel);
		setTextItem(new TextItem(i, 2), wid1);

        wid1 = (Widget) ActionTicker.getSlotObject(12, ActionTicker
				.getRootSlot(panel));
		// Widget 12 is enabled only when the value is positive.
		if(i <= 0)
		{
			ActionTicker.setEnabled(false, wid1);
			return;
		}
		ActionTicker.setEnabled(true, wid1);
	}

	public static final void setStateFlag(boolean flag, ObjectNode slot)
	{
		ObjectNode panel = (ObjectNode) currentNode().layoutState.slots[7];
		int previous = slot.state;
		// The pending state of each of the 42 entries is applied only when state goes from nonzero
		// to false.
		if(previous == 0 || flag)
		{
			slot.state = (short) (flag ? 1 : 0);
		} else
		{
			slot.state = (short) (flag? 1 : 0);
			for(int i = 0; i < 42; i++)
			{
				ObjectNode child = nodeAt(i, widgetOf(slot).owner);
				if(child != null)
					ActionTicker.applyPendingState(child);
			}
		}
		byte kind = (byte) getShortAt(1, slot);
		// Kind 46 skips activating the panel.
		if(kind != 46)
			ActionTicker.applyActivation(flag, panel);
	}

	public static final void setVolume(ObjectNode slot)
	{
		ActionTicker.acquireLock();
		try
		{
			if((ObjectNode) slot.slots[0] != null)
			{
				VolumeControl volumecontrol = (VolumeControl) ((Player) ((ObjectNode) slot.slots[0]).slots[2])
						.getControl("VolumeControl");
				if(volumecontrol != null)
				{
					rootSession();
					// The fixed-point product maps 65536 to 100. Example: 256 * 256 * 100 >> 16 =
					// 100. rootSession() is called before root2 is read.
					int level = slot.flags * ((ObjectNode) root2.slots[5]).flags * 100 >> 16;
					volumecontrol.setLevel(level);
				}
			}
		} catch(Exception _ex)
		{
		}
		releaseCounter();
	}

	private static final void updatePlaybackIndex(ObjectNode slot)
	{
		ObjectNode panel = (ObjectNode) currentNode().layoutState.slots[6];

		Widget wid1 = (Widget) ActionTicker.getSlotObject(69, ActionTicker.getParentSlot(
				panel));
		byte byteVal = readIndexByte(panel);
		// Shows the panel's counter for the current index in widget 69.
		int intVal = ((int[]) panel.slots[15])[byteVal];
		setTextItem(new TextItem(intVal,2), wid1);
		ActionTicker.setEnabled(true, wid1);
	}

	public static final void flushBuffer(ObjectNode slot)
	{
		if((byte) slot.count != 0)
		{
			// A CRC32 covers the buffer from getLength() up to the write position, then the cursor
			// resets to 0 and the checksum is written first.
			int chk = (int) crc32(((byte[]) slot.slots[1]), ActionTicker.getLength(),
					getIntAt(2, slot) - ActionTicker.getLength());
			ActionTicker.setIntAt(1, 0, slot);
			writeInt(chk, slot);
			appendPayload(((TextItem) slot.slots[3]), ((byte[]) slot.slots[1]), getIntAt(2, slot), true);
		}
		// The buffer and text references are dropped whether or not anything was flushed.
		slot.slots[1] = null;
		slot.slots[3] = null;
	}

	public static final boolean createPlayer(ObjectNode slot)
	{
		ActionTicker.acquireLock();
		try
		{
			// Builds the player from the bytes in slot 0 with the content type in slot 1; if
			// creation or realize fails, the player is closed and slot 2 set to null.
			Player player = Manager.createPlayer(new ByteArrayInputStream((byte[]) slot.slots[0]), (String) slot.slots[1]);
			slot.slots[2] = player;
			((Player) slot.slots[2]).realize();
		} catch(Throwable throwable)
		{
			if((Player) slot.slots[2] != null)
				((Player) slot.slots[2]).close();
			slot.slots[2] = null;
		}
		releaseCounter();
		if((Player) slot.slots[2] != null)
			return true;
		return false;
	}

	public static final int findBestIndex(ObjectNode slot)
	{
		int bestRank = 0;
		int bestIndex = -1;
		ObjectNode panel = (ObjectNode) currentNode().layoutState.slots[6];
		for(int i = 0; i < 42; i++)
		{
			if(((ObjectNode[]) slot.slots[9])[i] == null)
				continue;
			ObjectNode entry = ((ObjectNode[]) slot.slots[9])[i];
			byte val = readIndexByte(panel);
			if(!matchesSlot(val, entry))
				continue;
			int rank = getScore(((ObjectNode[]) slot.slots[9])[i]);
			// Only a strictly greater rank replaces the best, so ties keep the earlier index, and
			// if no rank is above 0 the result is -1.
			if(rank > bestRank)
			{
				bestRank = rank;
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	public static final void resetPlayback(ObjectNode slot)
	{
		ObjectNode panel = (ObjectNode) currentNode().layoutState.slots[7];
		if(panel.level != 0)
			ActionTicker.applyActivation(false, panel);
		Widget cot = currentNode();
		// Moves the current node to the origin, keeping its own top and width.
		placeWidget((short) 0, (short) 0, currentNode().top, currentNode().width, cot);
		ActionTicker.setEntryAt(2, 0, slot);
	}

	public static final void updateDisplayState(boolean flag, ObjectNode slot)
	{
		ObjectNode panel = (ObjectNode) currentNode().layoutState.slots[6];

		ObjectNode slotA = ActionTicker.getRootSlot(
				panel);
		ActionTicker.getSlotObject(3, slotA);
		Widget cot1 = (Widget) ActionTicker.getSlotObject(5, slotA);
		byte attrByte1 = ActionTicker.readByte1(panel);
		// Widget 5 is forced on when slot.flags is nonzero and the attribute is not one of the
		// listed codes; otherwise it follows flag.
		if(slot.flags != 0 && attrByte1 != 21 && attrByte1 != 30
				&& attrByte1 != 31 && attrByte1 != 53 && attrByte1 != 54
				&& attrByte1 != 40 && attrByte1 != 41 && attrByte1 != 10)
		{
			ActionTicker.setEnabled(true, cot1);
		} else
		{
			ActionTicker.setEnabled(flag, cot1);
		}

	}

	private static final short getLocale()
	{
		if(flags != 0)
			return flags;
		// An explicit Force-Locale property takes priority; a result of 2 is used as is.
		TextItem property = new TextItem(ActionTicker.lookupProperty(encodeString("Force-Locale")), 2);
		flags = ActionTicker.parseLocale(property);
		if(flags == 2)
			return flags;
		// A result of 1 falls back to the platform locale, and "NULL" is used when that is missing
		// or reading it throws.
		if(flags == 1)
		{
			String localName = "NULL";
			try
			{
				localName = System.getProperty("microedition.locale");
			} catch(Exception _ex)
			{
			}
			if(localName == null)
				localName = "NULL";
			flags = ActionTicker.parseLocale(encodeString(localName));
		}
		flags = ActionTicker.resolvePattern(flags);
		if(flags == 1)
		{
			// If the code still resolves to 1 and the property starts with "auto-", the rest of
			// the property is parsed instead; a final 1 becomes 2.
			TextItem prefix = sliceText(0, 5, property);
			if(ActionTicker.equalsBytes(encodeString("auto-"), prefix))
				flags = ActionTicker.resolvePattern(ActionTicker.parseLocale(sliceText(5, -1, property)));
		}
		if(flags == 1)
			flags = 2;
		return flags;
	}

	private static final void setLooping(boolean flag, ObjectNode slot)
	{
		ActionTicker.acquireLock();
		slot.level = (short) (flag ? 1 : 0);
		ObjectNode track;
		if((track = (ObjectNode) slot.slots[0]) != null
				&& (Player) track.slots[2] != null)
			((Player) track.slots[2]).setLoopCount(flag ? -1 : 1);
		releaseCounter();
	}

	public static final void bumpCounter(short amount, ObjectNode slot)
	{
		ObjectNode panel = (ObjectNode) currentNode().layoutState.slots[6];

		int i = getIntAt(1, slot);
		// Adds the amount to the panel counter that int 1 of the slot picks.
		i = amount + ((int[]) panel.slots[25])[i];
		((int[]) panel.slots[25])[getIntAt(1, slot)] = i;
	}

	public static final void setTextItem(TextItem text, Widget node)
	{
        node.text = text;
		node.textLength = byteLength(node.text.data);
		ActionTicker.layoutText(node);
		node.scrollRow = (short) (0 >= node.rowCount && node.rowCount > 0 ? (node.rowCount - 1) : 0);
		currentNode().dirty = true;
	}

	// Reads a value of up to three bytes, seven bits each; the low bit of a byte marks that another byte follows.
	private static final short readVarShort(ObjectNode stream)
	{
		// Example: bytes 3 then 4 give 1 from the first byte, then (4<<6 & ~0x7f) | 1 = 257.
		byte first = ActionTicker.readByte(stream);
		int value = first >> 1;
		if((first & 1) != 0)
		{
			byte second = ActionTicker.readByte(stream);
			value = second << 6 & ~0x7f | value & 0x7f;
			if((second & 1) != 0)
				value = ActionTicker.readByte(stream) << 13 & ~0x3fff | value & 0x3fff;
		}
		return (short) value;
	}
	public static final void bindNode(ObjectNode slot3, ObjectNode slot1)
	{
		// A nonzero level makes the call do nothing; otherwise the state is saved directly, or
		// slot3 is kept in slot 2 when needsClose reports true.
		if(slot1.level != 0)
		{
			return;
		}
		if(!ActionTicker.needsClose(slot1))
		{
			saveState(slot3, (ObjectNode) slot1.slots[0], slot1);
			return;
		}
		if((ObjectNode) slot1.slots[2] != null)
		{
			slot1.slots[2] = slot3;
			return;
		}
		else
		{
			slot1.slots[2] = slot3;
			return;
		}
	}
	public static final void releaseNode(ObjectNode node)
	{
		// The widget is taken out of the focus list only when that list holds it; the resources
		// are released after that.
		if(containsNode((Widget) node.slots[2], currentNode().focus))
		{
			ActionTicker.removeFromList((Widget) node.slots[2]);
			node.slots[2] = null;
		}
		releaseResources(node);
		if((ObjectNode) node.slots[8] != null)
			release((ObjectNode) node.slots[8]);
	}

	public static final void refreshChildren(ObjectNode node)
	{
		ObjectNode bag = (ObjectNode) currentNode().layoutState.slots[3];
		byte byteA = (byte) getShortAt(2, node);
		// Byte values 0 and 2 skip applying state from the bag's child.
		if(byteA == 0 || byteA == 2)
			return;
		applyState(findChild(2, (ObjectNode) bag.slots[0]), node);
	}

	private static final void writeInt(int a, ObjectNode slot)
	{
		// Writes big-endian, the same layout that readInt reads: two shorts in mode 40, else four
		// bytes through the scratch buffer in slot 2.
		if(slot.mode == 40)
		{
			ActionTicker.writeShort((short) (a >> 16), slot);
			ActionTicker.writeShort((short) (a & 0xffff), slot);
		} else
		{
			byte buffer[] = (byte[]) slot.slots[2];
			buffer[0] = (byte) (0xff & a >> 24);
			buffer[1] = (byte) (0xff & a >> 16);
			buffer[2] = (byte) (0xff & a >> 8);
			buffer[3] = (byte) (0xff & a);
			ActionTicker.appendBytes(buffer, 4, slot);
		}
	}
	
	public static final void setTextFromNode(TextItem text, ObjectNode holder) {
        Widget node = (Widget) holder.slots[0];
        node = ((Widget) holder.slots[0]);
		int i = 0;
		// Counts the children and passes count - 1 to nthSibling; with no children that is -1.
		for(Widget node1 = node.firstChild; node1 != null; node1 = node1.next)
			i++;

        Widget node2 = nthSibling(i - 1, node);
        setTextItem(text, node2);
	}
	
	private static final void resetSelection(boolean flag, ObjectNode slot2)
	{
		ObjectNode panel = (ObjectNode) currentNode().layoutState.slots[6];
		Widget cot = (Widget) ActionTicker.getSlotObject(6, ActionTicker
				.getRootSlot(panel));
		// Both branches clear widget 6 to zero size; only the false branch also zeroes int 4 of
		// slot2.
		if(flag)
		{
            ActionTicker.setSize((short) 0, (short) 0, cot);
			return;
		} else
		{
			ActionTicker.setIntAt(4, 0, slot2);
            ActionTicker.setSize((short) 0, (short) 0, cot);
			return;
		}
	}
}
