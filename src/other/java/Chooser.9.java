/*
 * Reads serialized values from node-backed streams, builds widgets and images from them, routes
 * key presses to widget events, and controls sound playback through the MIDP media API. readInt
 * picks its source by node type: stream nodes fill four bytes through readFully, which moves
 * across resource parts, while buffer nodes read at a cursor field and advance it. The widget
 * loaders readElement, readBounds and readContainer consume values in a fixed order, so the reads
 * must follow the layout that was written. Player calls in applyVolume and setLooping run between
 * Engine.enterMediaSection and leaveMediaSection.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Chooser {
	public static byte[] rawData;
	public static boolean enabled = true;
	public static Renderer renderer;
	public static risk riskState;
	public static Object current;
	public static byte[] scratch;
	public static int[] table;
	public static short[] values;
	public static Surface screen;
	public static Widget widget;
	public static risk backupRisk;
	public static byte[] payload;
	public static short count;
	public static boolean pending;
	public static int position;
	/**
	 * Its slots[4] holds the master volume node that handleKey changes and applyVolume multiplies
	 * into each sound's level.
	 */
	public static Node soundSystem;

	/**
	 * Returns a big-endian 32-bit value whose source depends on im.type. For example, bytes 0x00
	 * 0x01 0x02 0x03 give 66051.
	 */
	public static int readInt(Node im) {
		switch (im.type) {
		default:
			// Stream case: slots[1] serves as a scratch array of at least four bytes, which
			// readFully fills before the bytes are combined.
			byte[] arr = (byte[]) im.slots[1];
			readFully(arr, 0, 4, im);
			return (arr[0] & 0xFF) << 24 | (arr[1] & 0xFF) << 16
					| (arr[2] & 0xFF) << 8 | arr[3] & 0xFF;

		case 8:
			// Type 8 forwards the read to the node held in slots[2].
			return readInt((Node) im.slots[2]);

		case 47:
			arr = (byte[]) im.slots[1];
			// In-memory case: field 1 is the read cursor into slots[1], and it is advanced by four
			// after the bytes are taken.
			int i = readField(1, im);
			int j = (arr[i] & 0xFF) << 24 | (arr[i + 1] & 0xFF) << 16
					| (arr[i + 2] & 0xFF) << 8 | arr[i + 3] & 0xFF;
			Engine.setField(1, readField(1, im) + 4,
					im);
			return j;

		case 92:
			// Java evaluates left to right, so the first word read becomes the high half. The low
			// word is masked so that a negative value cannot sign-extend over the high bits.
			return Engine.readWord(im) << 16
					| Engine.readWord(im) & 0xffff;
		}
	}

	public static void setMimeType(Node mimeTable, SoundHolder target) {
		String mimeType = "Undefined";
		// The first int is a format code. Codes 2, 9, 11, 12 and any unlisted code keep
		// "Undefined", and code 3 yields an empty type.
		switch (readInt(mimeTable)) {
		case 0: // '\0'
			mimeType = "audio/x-wav";
			break;

		case 1: // '\001'
			mimeType = "audio/midi";
			break;

		case 3: // '\003'
			mimeType = "";
			break;

		case 4: // '\004'
			mimeType = "audio/aac";
			break;

		case 5: // '\005'
			mimeType = "audio/x-tone-seq";
			break;

		case 7: // '\007'
			mimeType = "text/x-imelody";
			break;

		case 10: // '\n'
			mimeType = "audio/amr";
			break;

		case 8: // '\b'
			mimeType = "audio/mpeg";
			break;

		case 6: // '\006'
			mimeType = "application/x-smaf";
			break;

		case 2: // '\002'
		case 9: // '\t'
		case 11: // '\013'
		case 12: // '\f'
		}
		target.media = new Node(6);
		target.media.slots[1] = mimeType;
		// A second int is read after the format code and passed to Engine.loadResource, so the two
		// reads must stay in this order.
		target.media.slots[0] = Engine.loadResource(readInt(mimeTable),
				mimeTable);
	}

	public static void encodeTrack(Node im, ImageData sound) {
		int i = readInt(im);
		int j = i;
		// The first short sizes a palette of three bytes per entry. The second short is the length
		// of an optional extra block.
		int k = Engine.readShort(im);
		int l = Engine.readShort(im);
		boolean flag = Engine.readBoolean(im);
		// header, optional palette (three bytes per entry) and extra block, then the data
		int i1 = 33;
		// j1 stays zero without a palette. With a palette it also carries twelve bytes of framing,
		// e.g. k = 2 gives j1 = 18 and i1 = 51.
		int j1 = k * 3;
		if (k > 0) {
			j1 += 12;
			i1 += j1;
		}
		if (l > 0) {
			i1 += l + 12;
			// The extra block's l + 4 bytes are taken out of the overall length i, so j counts
			// only the remaining data.
			j -= l + 4;
		}
		// Adds the trailing sections. With k = 0, l = 0 and i = 100, the size is 33 + 4 + 100 - 21
		// + 10 + 4 = 130.
		i1 += 4 + j - 21 + 10 + 4;
		byte[] buffer = new byte[i1];
		// Each write helper returns the next free offset, which is passed on to the following
		// write.
		int k1 = writeBytes(im, 17, buffer, writeString("",
				buffer, 0));
		// The palette area of j1 bytes is skipped here and left zero in the buffer.
		int l1 = k1 + j1;
		if (l > 0) {
			// The block is prefixed by two zero bytes and l as a big-endian 16-bit length, so l =
			// 300 gives 0x01 0x2C.
			buffer[l1++] = 0;
			buffer[l1++] = 0;
			buffer[l1++] = (byte) (l >>> 8);
			buffer[l1++] = (byte) (l & 0xff);
			l1 = writeBytes(im, l + 4, buffer, writeString("",
					buffer, l1));
		}
		l1 = writeBytes(im, 4, buffer, l1);
		l1 = writeBytes(im, j - 21, buffer, writeString("", buffer,
				l1));

		l1 = writeString("", buffer, l1);
		Engine.decodeImage(buffer, (byte[]) Engine
				.readObject((byte) 3, false, false, im), sound);
		// Only when the flag is set does the assembled buffer stay attached to the image after
		// decoding.
		if (!flag) {
			buffer = null;
		}
		sound.bytes = buffer;
	}

	/**
	 * A false flag means a press and a true flag means a release. Code 0 is ignored, and codes 24
	 * and 25 change the master volume by 51 on press only, but both the press and the release are
	 * reported as handled.
	 */
	public static boolean handleKey(int i, boolean flag, Widget uielement) {
		if (i == 0)
			return false;
		if (i == 24) {
			if (!flag) {
				Node imx = (Node) soundSystem.slots[4];
				setVolume((short) (imx.volume + 51), imx);
			}
			return true;
		}
		if (i == 25) {
			if (!flag) {
				Node imx1 = (Node) soundSystem.slots[4];
				setVolume((short) (imx1.volume - 51), imx1);
			}
			return true;
		}
		int keyCode = i;
		// A non-zero keyMap entry replaces the code sent with events. pressedKey still stores the
		// raw code so that the release can match it.
		if (uielement.keyMap[i] != 0)
			keyCode = uielement.keyMap[i];
		int pressedKey = uielement.pressedKey;
		Widget uiroot = uielement.root;
		if (flag) {
			if (pressedKey == i) {
				uielement.pressedKey = 0;
				dispatchEvent(uiroot, -121, keyCode, uiroot);
			} else if (uielement.singleKey) {
				handleKey(pressedKey, true, uielement);
			}
		} else if (pressedKey != 0) {
			handleKey(pressedKey, true, uielement);
			if (!uielement.singleKey)
				handleKey(i, false, uielement);
		} else {
			uielement.pressedKey = i;
			uielement.repeatDelay = 0x7fffffff;
			dispatchEvent(uiroot, -120, keyCode, uiroot);
			// The -120 handler may replace the root, and in that case the -119 event is not sent.
			if (uielement.root == uiroot)
				dispatchEvent(uiroot, -119, keyCode, uiroot);
		}
		return true;
	}

	private static void setupControls(Node sndMgr) {
		Engine.resetState(sndMgr);
		if ((Node) sndMgr.slots[8] != null) {
			Engine.activate(false, (Node) sndMgr.slots[8]);
		}

		Node config = (Node) sndMgr.slots[5];
		Widget leftCtrl = (Widget) readUnitRef(6,
				config);
		Widget rightCtrl = (Widget) readUnitRef(7,
				config);
		// Fields 7, 5, 4 and 6 of the manager feed the two selectors, the value widget and the
		// label text index.
		leftCtrl.selection = (byte) readField(7, sndMgr);
		rightCtrl.selection = (byte) readField(5, sndMgr);

		Engine.setValue((Widget) sndMgr.slots[9],
				readField(4, sndMgr));

		readUnitRef(5, config);
		readUnitRef(4, config);

		int labelIndex = readField(6, sndMgr);
		TextBuffer pack = (TextBuffer) readUnitRef(labelIndex, config);
		Widget label = (Widget) readUnitRef(4, config);
		Engine.setLabel(label, pack);
	}

	public static void updateSound(Widget uiroot) {
		Node mgr = uiroot.model;
		// The current index from registry slot 6 picks the title from mgr.slots[10], so it must
		// lie within that array.
		int trackId = Engine.currentIndex((Node) Engine.instance().registry.slots[6]);
		TextBuffer playlist = toPacket(((Node[]) mgr.slots[10])[trackId]);
		Node innerEntry = (Node) Engine.instance().registry.slots[6];
		byte kind = Engine.getMode(innerEntry);
		if (kind != 1 && kind != 2 && kind != 4 && kind != 16 && kind != 5
				&& kind != 14) {
			if (kind == 15) {
				return;
			}
			// The title and preview are updated only for modes outside the listed set, other than
			// 15, and only while the entry's state is zero.
			if (stateOf(innerEntry).state != 0) {
				return;
			}
			Node parent = getParentNext(innerEntry);
			Widget titleElement = (Widget) readUnitRef(171, parent);
			Widget previewArea = (Widget) readUnitRef(170, parent);
			setActive(false, previewArea);
			if (playlist != null) {
				Engine.setText(playlist, titleElement);
			}
		}
	}

	// counts the words that end at a separator or at the terminating zero
	public static int countWords(Node text) {
		int words = 0;
		// The loop runs up to and including the length, so the terminating zero closes the final
		// word. Field 0 is the start offset into the buffer. For "ab cd", the space at i = 2
		// follows 'b' and counts one word, and the zero at i = 5 follows 'd' and counts the
		// second.
		for (int i = 1; i < Engine.textLength(((TextBuffer) text.slots[2]).chars) + 1; i++) {
			TextBuffer buffer = (TextBuffer) text.slots[2];
			int index = readField(0, text) + i;
			if (!Engine.isSeparator(buffer.chars[index], text)) {
				TextBuffer sameBuffer = (TextBuffer) text.slots[2];
				int sameIndex = readField(0, text) + i;
				if (sameBuffer.chars[sameIndex] != 0) {
					continue;
				}
			}
			TextBuffer previousBuffer = (TextBuffer) text.slots[2];
			int previousIndex = readField(0, text) + i - 1;
			if (!Engine.isSeparator(previousBuffer.chars[previousIndex], text)) {
				words++;
			}
		}
		return words;
	}

	private static void readContainer(Node in, Widget container) {
		readElement(in, container);
		container.scrollUp = (Widget) Engine.readObject((byte) 13, true, false, in);
		container.scrollDown = (Widget) Engine.readObject((byte) 13, true, false, in);
		container.viewport = (Widget) Engine.readObject((byte) 11, true, false, in);
		container.singleKey = Engine.readBoolean(in);
		container.wrapAround = Engine.readBoolean(in);
		container.childCount = readInt(in);
		container.capacity = readInt(in);
		// The array is sized by capacity rather than childCount, which leaves room for
		// insertChild. The stream must not give a childCount above capacity.
		container.children = new Widget[container.capacity];
		for (int i = 0; i < container.childCount; i++) {
			Widget child = (Widget) Engine.readObject((byte) -57, true, false, in);
			container.children[i] = child;
		}
		layoutChildren(container);
	}

	private static void insertChild(Widget container, Widget child, int index) {
		setActive(true, child);
		int last = container.childCount++;
		short rowHeight = child.height;
		// Every child from index onward moves down one row and is repositioned at i times the new
		// child's height, which assumes rows of equal height. Inserting at 1 into three children
		// moves entry 2 to 3 and entry 1 to 2. The array needs a free slot past childCount.
		for (int i = last; i > index; i--) {
			container.children[i] = container.children[i - 1];
			Engine.setPosition((short) 0, (short) (i * rowHeight), container.children[i]);
		}
		container.children[index] = child;
		Engine.setPosition((short) 0, (short) (index * rowHeight), child);
		updateScrollArrows(container);
		Engine.relayout(container);
	}

	public static void centerMarker(Widget target, Node owner) {
		if (target instanceof Widget && hasFlag(target.flags, (byte) 2)
				&& (target.anchor == -1 || target.anchor == -2)) {
			short[] pos = Engine.offset(Engine.positionOf(target), originOf(target));
			short[] point = new short[2];
			point[0] = pos[0];
			point[1] = pos[1];
			// Aligns the vertical centres. A target at y 40 with height 20 and a marker of height
			// 10 puts the marker at 40 + 10 - 5 = 45.
			Engine.setPosition((short) 3,
					(short) (point[1] + target.height / 2 - ((Widget) owner.slots[0]).height / 2),
					(Widget) owner.slots[0]);
		}
	}

	public static void reassignOwner(int slot, Node board) {
		// slots[31] maps each slot to its owner, with -1 for none, and slots[30] counts the slots
		// per owner. The new owner always comes from short field 1.
		if (((int[]) board.slots[31])[slot] == -1) {
			((int[]) board.slots[30])[(byte) readShortField(1, board)]++;
		} else {
			int previous = ((int[]) board.slots[31])[slot];
			((int[]) board.slots[30])[previous]--;
			// When a previous owner loses its last slot, event 20 is posted and that owner's entry
			// in slots[20] has its changed flag cleared.
			if (((int[]) board.slots[30])[previous] == 0) {
				postEvent(20, previous, board);
				((Node[]) board.slots[20])[previous].changed = 0;
			}
			((int[]) board.slots[30])[(byte) readShortField(1, board)]++;
		}
		((int[]) board.slots[31])[slot] = (byte) readShortField(1, board);
	}

	// the arrows show unless both the first and the last child lie fully in view
	public static void updateScrollArrows(Widget list) {
		if (list.scrollUp != null) {
			boolean show = false;
			if (list.childCount > 0) {
				short[] delta = new short[2];
				Widget firstView = list.viewport;
				// The delta array is shared, so the flags for the first child are taken before the
				// call for the last child overwrites it.
				scrollOffsetTo(delta, firstChild(list), false, firstView);
				boolean firstX = delta[0] == 0;
				boolean firstY = delta[1] == 0;
				Widget lastView = list.viewport;
				scrollOffsetTo(delta, lastChild(list), true, lastView);
				boolean lastX = delta[0] == 0;
				boolean lastY = delta[1] == 0;
				show = !(firstX && firstY && lastX && lastY);
			}
			setActive(show, list.scrollUp);
			setActive(show, list.scrollDown);
		}
	}

	public static void refreshGroupCounts(Node panel) {
		Node state = (Node) Engine.instance().registry.slots[6];
		// Every entry is hidden first, and the group pass below shows again each entry that
		// belongs to at least one group.
		for (int i = 0; i < Engine.getInt(9, panel); i++) {
			setActive(false, ((Widget[]) panel.slots[7])[i]);
		}
		for (int group = 0; group < 6; group++) {
			int members = 0;
			for (int i = 0; i < Engine.getInt(9, panel); i++) {
				// An entry in several of the six groups adds to each count it belongs to.
				// slots[23] of the state receives one count per group.
				if (Engine.inGroup(group, ((Node[]) panel.slots[2])[i])) {
					members++;
					setActive(true, ((Widget[]) panel.slots[7])[i]);
				}
			}
			((int[]) state.slots[23])[group] = members;
		}
	}

	// clips the region to the target and picks the source offset for the mirrored sides
	public static void drawRegion(Surface source, short x, short y, short srcX, short srcY, short width,
			short height, boolean mirrorX, boolean mirrorY, Surface target) {
		short left = (short) (x + target.translateX);
		short top = (short) (y + target.translateY);
		short clipLeft = left;
		short clipTop = top;
		short clipW = width;
		short clipH = height;
		// With noClip set, the full rectangle is drawn. Otherwise it is cut to the clip box, e.g.
		// left 10 and width 20 against clipX 15 and clipWidth 100 give clipLeft 15 and clipW 15.
		if (!target.noClip) {
			short boundX = target.clipX;
			short boundY = target.clipY;
			int boundRight = boundX + target.clipWidth;
			int right = left + width;
			int boundBottom = boundY + target.clipHeight;
			int bottom = top + height;
			if (boundX > left) {
				clipLeft = boundX;
			}
			if (boundY > top) {
				clipTop = boundY;
			}
			if (boundRight < right) {
				right = boundRight;
			}
			if (boundBottom < bottom) {
				bottom = boundBottom;
			}
			clipW = (short) (right - clipLeft);
			clipH = (short) (bottom - clipTop);
		}
		// A region clipped to zero or negative size draws nothing.
		if (clipW > 0 && clipH > 0) {
			int transform = 0;
			int fromX;
			if (mirrorX) {
				transform = 2;
				// When mirrored, the part cut off on the left comes from the source's right end.
				// In the example, fromX is srcX + (30 - 30) = srcX, while an unmirrored draw uses
				// srcX + 5.
				fromX = srcX + (left + width - (clipLeft + clipW));
			} else {
				fromX = srcX + (clipLeft - left);
			}
			int fromY;
			if (mirrorY) {
				// Transform bit 2 mirrors horizontally and bit 1 vertically, so both together give
				// 3.
				transform |= 1;
				fromY = srcY + (top + height - (clipTop + clipH));
			} else {
				fromY = srcY + (clipTop - top);
			}
			target.blit(source, clipLeft, clipTop, fromX, fromY, clipW, clipH, (byte) transform);
		}
	}

	public static void resetSlots(Node panel) {
		Node config = (Node) panel.slots[5];
		// Field 1 of the config is reset before the three readUnitRef calls, whose order decides
		// which widget goes to slots[3], to slots[7] and to slots[6].
		Engine.setField(1, 0, config);
		Widget first = (Widget) readUnitRef(-1, config);
		panel.slots[3] = first;
		Widget second = (Widget) readUnitRef(-1, config);
		((Node) panel.slots[7]).slots[0] = second;
		Widget third = (Widget) readUnitRef(-1, config);
		((Node) panel.slots[6]).slots[0] = third;
	}

	public static void applyOwnerStyle(Node entry) {
		Node state = (Node) Engine.instance().registry.slots[6];
		if (Engine.isBusy(state)) {
			return;
		}
		Node view = Engine.activeScreen(state);
		int slot = readField(1, entry);
		int owner = ((int[]) state.slots[31])[slot];
		// A slot without an owner has -1 and keeps its style. Otherwise the style unit is 2 plus
		// the owner's entry in state.slots[26].
		if (owner < 0) {
			return;
		}
		applyStyle((Surface) readUnitRef(2 + ((int[]) state.slots[26])[owner], view), (Widget) entry.slots[3]);
	}

	public static void highlightForeignEntries(boolean on, Node list) {
		Node state = (Node) Engine.instance().registry.slots[6];
		for (int i = 0; i < readField(0, list); i++) {
			int slot = ((int[]) list.slots[5])[i];
			// Only the first field-0 entries are checked. A slot of -1 or one without a looked-up
			// entry is skipped, and entries owned by the current player are left as they are.
			if (slot != -1 && lookupEntry(slot, (Node) list.slots[1]) != null) {
				int owner = ((int[]) state.slots[31])[slot];
				if (Engine.currentPlayer(state) != owner) {
					setHighlighted(on, lookupEntry(slot, (Node) list.slots[1]));
				}
			}
		}
	}

	// reads across the resource parts, opening the next part when the current one runs out
	public static int readFully(byte[] target, int offset, int length, Node stream) {
		int remaining = length;
		int end = offset + length;
		do {
			// Field 4 is the size of the open part and field 2 the position within it. When
			// nothing is left, field 0 selects the next part, which is opened and read from its
			// start.
			int available = readField(4, stream) - readField(2, stream);
			if (available <= 0) {
				closeStream(stream);
				Engine.setField(0, readField(0, stream) + 1, stream);
				Engine.openStream(readField(0, stream), stream);
				available = readField(4, stream);
			}
			// Each pass takes the smaller of the remaining count and what the part holds. Four
			// bytes with two left in a part are read as two from this part and two from the next.
			int chunk = available;
			if (remaining < available) {
				chunk = remaining;
			}
			done: {
				try {
					int read = 0;
					do {
						// The destination offset end - remaining + read continues exactly where
						// the previous chunk stopped.
						read += ((InputStream) stream.slots[3]).read(target, end - remaining + read, chunk - read);
						if (read == chunk) {
							break done;
						}
					} while (read >= 0);
					throw new IOException();
				} catch (Exception e) {}
			}
			// The position advances by the full chunk, and the method always reports the requested
			// length.
			Engine.setField(2, readField(2, stream) + chunk, stream);
			remaining -= chunk;
		} while (remaining > 0);
		return length;
	}

	public static void setEnabled(boolean on, Widget target) {
		// Nothing happens if the state is unchanged. On disable, a pressed widget first gets event
		// -125 with 3 and loses its pressed state.
		if (on != target.enabled) {
			if (!on) {
				if (target.pressed) {
					target.pressed = false;
					dispatchEvent(target, -125, 3, target);
				}
				Engine.setPressed(false, false, target);
			}
			target.enabled = on;
			dispatchEvent(target, -126, on ? 1 : 0, target);
			// A disabled widget that holds the focus, directly or through a child, passes it on.
			if (!target.enabled && Engine.isInside(Engine.instance().focus, target)) {
				Engine.moveFocus(target, Engine.instance());
			}
		}
	}

	// drops one reference and releases the entry and its dependencies once none is left
	public static void releaseResource(int id, Node cache) {
		int index = Engine.bits(id, 32767, 0);
		int refs = ((int[]) cache.slots[2])[index];
		// The index into both cache tables comes from the low bits of id. newRefs is written back
		// only after the dependencies have been released.
		int newRefs = Engine.replaceBits(refs, -1, 65535, 0);
		if (Engine.bits(newRefs, 65535, 0) == 0) {
			int entryIndex = Engine.bits(id, 32767, 0);
			Node entry = ((Node[]) cache.slots[1])[entryIndex];
			// The entry is unloaded only when it is present, loaded and its field-1 bits under
			// mask 16383 are zero.
			if (entry != null && Engine.isLoaded(entry) && Engine.bits(readField(1, entry), 16383, 0) == 0) {
				unload(entry);
			}
		}
		int[] dependencies = new int[5];
		// Dependencies are released on every call, not only when the count reaches zero, and each
		// one in turn releases its own dependencies recursively.
		int dependencyCount = collectDependencies(id, dependencies, cache);
		for (int i = 0; i < dependencyCount; i++) {
			releaseResource(dependencies[i], cache);
		}
		((int[]) cache.slots[2])[index] = newRefs;
	}

	private static TextBuffer nextWord(Node text) {
		TextBuffer word = new TextBuffer(3);
		int length = Engine.textLength(((TextBuffer) text.slots[2]).chars);
		// Field 0 is the shared cursor. Leading separators are skipped, the word ends at the next
		// separator, and at the end of the text the collected characters are returned, possibly
		// none.
		while (readField(0, text) < length) {
			TextBuffer source = (TextBuffer) text.slots[2];
			int pos = readField(0, text);
			Engine.setField(0, pos + 1, text);
			byte ch = source.chars[pos];
			if (Engine.isSeparator(ch, text)) {
				if (Engine.textLength(word.chars) > 0) {
					return word;
				}
				continue;
			}
			appendChar(Engine.toChar(ch), word);
		}
		return word;
	}

	private static void applyVolume(Node sound) {
		Engine.enterMediaSection();
		try {
			if ((Node) sound.slots[0] != null) {
				VolumeControl control = (VolumeControl) ((Player) ((Node) sound.slots[0]).slots[2])
						.getControl("VolumeControl");
				if (control != null) {
					prepareVolume();
					// The product is scaled back by 16 bits, so a gain of 256 on both the sound
					// and the master gives 100 * 65536 >> 16 = 100.
					control.setLevel(100 * sound.gain * ((Node) soundSystem.slots[4]).gain >> 16);
				}
			}
		} catch (Exception e) {}
		// Exceptions from the control are swallowed, so the media section is always left.
		leaveMediaSection();
	}

	public static void resetSelection(Node list) {
		if (list.state != 0) {
			Node settings = (Node) Engine.instance().registry.slots[8];
			if (readField(0, settings) == 0) {
				// A list leaving a non-zero state has field 4 remapped through resolveIndex, but
				// only while settings field 0 is zero.
				Engine.setField(4, resolveIndex(readField(4, list), settings), list);
			}
			list.state = 0;
		}
		Engine.setField(0, 0, list);
		invalidate((Widget) list.slots[1]);
	}

	private static void showPlayerLabel(Node source) {
		Node state = (Node) Engine.instance().registry.slots[6];
		Widget label = (Widget) readUnitRef(128, getParentNext(state));
		byte player = Engine.currentPlayer(state);
		// The label shows the current player's value from state.slots[22].
		Engine.setText(new TextBuffer(((int[]) state.slots[22])[player], 3), label);
		setActive(true, label);
	}

	public static void readImage(Node in, ImageData image) {
		// The surface is read before the byte array, which matches the stream order. The decoded
		// image keeps no raw bytes.
		Surface surface = (Surface) Engine.readObject((byte) -20, true, false, in);
		image.clipY = surface.clipY;
		image.clipWidth = surface.clipWidth;
		byte[] bytes = (byte[]) Engine.readObject((byte) 3, false, false, in);
		Engine.decodeImage(surface.data, bytes, image);
		image.bytes = null;
	}

	private static void readElement(Node in, Widget element) {
		readBounds(in, element);
		element.id = Engine.readShort(in);
		element.style = Engine.readShort(in);
		element.focusable = Engine.readBoolean(in);
		element.anchor = Engine.readByte(in);
		// The child count follows the fixed header, and each child is read and attached in stream
		// order.
		short childTotal = Engine.readShort(in);
		for (int i = 0; i < childTotal; i++) {
			Engine.addChild(element, (Widget) Engine.readObject((byte) -57, true, false, in));
		}
	}

	public static void flushRecord(Node record) {
		// Only a record with a non-zero changed byte is written. The checksum covers the bytes
		// after the header up to field 2 and is written at offset 0 before storing.
		if ((byte) record.changed != 0) {
			int sum = (int) checksum((byte[]) record.slots[1], headerLength(),
					readField(2, record) - headerLength());
			Engine.setField(1, 0, record);
			Engine.writeInt(sum, record);
			storeRecord((TextBuffer) record.slots[3], (byte[]) record.slots[1], readField(2, record), true);
		}
		// The buffer and name are dropped even when nothing was written.
		record.slots[1] = null;
		record.slots[3] = null;
	}

	public static void clearState(Node node) {
		byte type = node.type;
		// Type 9 also resets field 1 to -1 and redraws, type 4 only clears its state, and type 37
		// also clears the node in registry slot 9. Other types are left alone.
		if (type != 9) {
			if (type != 4) {
				if (type != 37) {
					return;
				}
				node.state = 0;
				clearState((Node) Engine.instance().registry.slots[9]);
				return;
			}
			node.state = 0;
			return;
		}
		node.state = 0;
		Engine.setField(1, -1, node);
		invalidate((Widget) node.slots[1]);
	}

	public static void updateIndicator(boolean show, Node sound) {
		Node state = (Node) Engine.instance().registry.slots[6];
		Node view = currentScreen(state);
		readUnitRef(3, view);
		Widget indicator = (Widget) readUnitRef(5, view);
		byte phase = Engine.getState(state);
		// A non-zero gain forces the indicator on unless the phase is one of those listed. In
		// every other case the flag decides.
		if (sound.gain != 0 && phase != 21 && phase != 30 && phase != 31 && phase != 53 && phase != 54
				&& phase != 40 && phase != 41 && phase != 10) {
			setActive(true, indicator);
			return;
		}
		setActive(show, indicator);
	}

	private static void scrollTowardCursor(Node view) {
		short left = ((Widget) view.slots[3]).left;
		// Below half of field 8 the view scrolls by the field-9 step while left is under the
		// field-10 limit. Otherwise it scrolls back while left is over that limit. Event 0 is
		// posted in both cases.
		if (view.cursor < readShortField(8, view) / 2) {
			if (left < readShortField(10, view)) {
				Engine.scrollBy(readShortField(9, view), (short) 0, view);
			}
		} else if (left > readShortField(10, view)) {
			Engine.scrollBy((short) -readShortField(9, view), (short) 0, view);
		}
		postEvent(0, 0, view);
	}

	public static void setLooping(boolean loop, Node sound) {
		Engine.enterMediaSection();
		// The looping choice is recorded even without a player. A loop count of -1 makes a MIDP
		// player repeat indefinitely.
		sound.state = (short) (loop ? 1 : 0);
		if ((Node) sound.slots[0] != null && (Player) ((Node) sound.slots[0]).slots[2] != null) {
			Player player = (Player) ((Node) sound.slots[0]).slots[2];
			player.setLoopCount(loop ? -1 : 1);
		}
		leaveMediaSection();
	}

	public static int collectDependencies(int id, int[] out, Node cache) {
		// The out array needs room for five ids. The count of ids filled is returned, and unlisted
		// ids give zero.
		int total = 0;
		switch (id) {
		case -2146500583:
			total = 1;
			out[0] = 294921;
			break;
		case 131076:
			out[0] = -2146500583;
			out[1] = -2146369510;
			total = 3;
			out[2] = -2146107364;
			break;
		case 163845:
			out[0] = -2146500583;
			total = 2;
			out[1] = -2146369510;
			break;
		case 327690:
		case 360459:
		case 425997:
		case 458766:
		case 491535:
		case 524304:
		case 557073:
		case 589842:
		case 622611:
		case 688149:
		case 720918:
		case 753687:
		case 786456:
			out[0] = -2146500583;
			out[1] = -2146369510;
			out[2] = -2146238437;
			total = 4;
			out[3] = 98307;
			break;
		case 393228:
			out[0] = -2146500583;
			out[1] = -2146369510;
			out[2] = -2146238437;
			total = 4;
			out[3] = 98307;
			break;
		case 655380:
			out[0] = -2146500583;
			out[1] = -2146369510;
			out[2] = -2146107364;
			out[3] = 131076;
			total = 5;
			out[4] = 163845;
			break;
		default:
			break;
		}
		return total;
	}

	public static void updateOwnerLabel(Node entry) {
		Node state = (Node) Engine.instance().registry.slots[6];
		int slot = readField(1, entry);
		// The label text comes from state.slots[32] at the entry's field-1 slot.
		Engine.setText(new TextBuffer(((int[]) state.slots[32])[slot], 3), (Widget) entry.slots[4]);
	}

	public static void readBounds(Node in, Widget element) {
		element.left = Engine.readShort(in);
		element.top = Engine.readShort(in);
		element.width = Engine.readShort(in);
		element.height = Engine.readShort(in);
		// Only bit 0 of the flag byte is used.
		element.selectable = (Engine.readByte(in) & 1) != 0;
	}

	public static void setTint(short[] tint, Widget element) {
		short[] old = element.tint;
		boolean same = old[0] == tint[0] && old[1] == tint[1] && old[2] == tint[2];
		if (!same) {
			// The element's own array is updated in place, and the display is marked dirty only
			// when a component changed. Both arrays need at least three entries.
			short[] target = element.tint;
			target[0] = tint[0];
			target[1] = tint[1];
			target[2] = tint[2];
			Engine.instance().dirty = true;
		}
	}
}
