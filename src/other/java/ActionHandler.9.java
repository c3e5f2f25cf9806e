import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ActionHandler {
	public static MainCanvas canvas;
	public static risk riskState;
	public static GameObject activeUnit;
	public static risk riskEvents;
	public static Widget cursor;
	public static Object lock;
	public static int counter;
	public static int[] indexes;
	public static boolean ready;
	public static boolean enabled = true;
	public static Bitmap tileCache;
	public static short[] shortBuffer;
	public static byte[] scratchBytes;
	public static byte[] scratchBytes2;
	public static byte[] buffer;
	public static short cachedLocale;

	public static void setSlotVisibility(int index, GameObject state) {
		GameObject player = (GameObject) getPlayerSprite().view.slots[6];
		GameObject optionsRoot = Engine.resolveRoot(player);
		int value = ((int[]) player.slots[27])[index];
		Widget continueButton = (Widget) Engine.findById(274, optionsRoot);
		Widget restartButton = (Widget) Engine.findById(227, optionsRoot);
		if (value == -1) {
			setWidgetFlag(true, restartButton);
			setWidgetFlag(true, continueButton);
		} else {
			setWidgetFlag(false, restartButton);
			setWidgetFlag(false, continueButton);
		}
	}

	public static void alignToItem(Widget object, GameObject state) {
		if (object instanceof Widget && Engine.isKindOf(object.kind, (byte) 9)) {
			if (object.state == -1 || object.state == -2) {
				// The scroll puts the item's centre at the container's centre, using half of each
				// speed.
				Engine.setScroll((short) 3, (short) (computeOffset(getFirstByte(object))[1] + object.speed / 2
							      - ((Widget) state.slots[0]).speed / 2),
							      (Widget) state.slots[0]);
			}
		}
	}

	public static boolean hasMatchingItem(GameObject state) {
		GameObject player;
		boolean result = false;
		player = (GameObject) getPlayerSprite().view.slots[6];
		byte index = Engine.getActiveIndex(player);

		// Every entry is checked; no early exit.
		for (int i = 0; i < getSubCount(0, state); i++) {
			if (Engine.getEntry(((int[]) state.slots[7])[i], (GameObject) state.slots[1]) != null
					&& ((int[]) player.slots[31])[((int[]) state.slots[7])[i]] == index) {
				result = true;
			}
		}

		return result;
	}

	private static void releaseNode(int index, GameObject state) {
		// Only the low 15 bits of index pick the node; the upper bits travel on to
		// getSubstateList.
		int adjusted = Engine.extractBits(index, 32767, 0);
		int link = ((int[]) state.slots[2])[adjusted];
		int result = adjustBits(link, -1, 65535, 0);
		// When the low 16 bits of the link count reach zero, the unit at that position is
		// disposed, but only while live and with no low 14-bit subcount left.
		if (Engine.extractBits(result, 65535, 0) == 0) {
			int idx2 = Engine.extractBits(index, 32767, 0);
			GameObject unit = ((GameObject[]) state.slots[1])[idx2];
			if (unit != null && Engine.isLive(unit)) {
				if (Engine.extractBits(getSubCount(1, unit), 16383, 0) == 0) {
					disposeUnit(unit);
				}
			}
		}

		// Five is the longest list getSubstateList fills.
		int[] arr = new int[5];
		int arrLen = getSubstateList(index, arr, state);

		// Children are released depth first; the lists end at 917532, which has no list of its
		// own.
		for (int i = 0; i < arrLen; i++) {
			releaseNode(arr[i], state);
		}

		((int[]) state.slots[2])[adjusted] = result;
	}

	public static void setVolume(GameObject state) {
		acquireLock();

		try {
			if ((GameObject) state.slots[0] != null) {
				VolumeControl volCtrl = (VolumeControl) ((Player) ((GameObject) state.slots[0]).slots[2]).getControl(
						"VolumeControl");
				if (volCtrl != null) {
					Engine.beginUpdate();
					// The shift applies to the whole product: limits 255 and 257 give 255*100*257
					// >> 16 = 99.
					volCtrl.setLevel(state.limit * 100 * ((GameObject) ActionHandler.activeUnit.slots[4]).limit >> 16);
				}
			}
		} catch (java.lang.Exception ignored) {
		}

		Engine.releaseLock();
	}

	private static void toggleChannels(int type, GameObject state) {
		GameObject audio = (GameObject) state.slots[0];
		Widget player = getPlayerSprite();
		GameObject volume = (GameObject) player.view.slots[15];
		GameObject fade = (GameObject) player.view.slots[17];
		int index = type;
		if (index == 0) {
			Engine.addToGroup(getChildSprite(1, audio), fade);
			Engine.addToGroup(getChildSprite(0, audio), volume);
		} else {
			Engine.removeFromGroup(getChildSprite(1, audio), fade);
			Engine.removeFromGroup(getChildSprite(0, audio), volume);
		}
	}

	public static void openResource(int index, GameObject state) {
		int loopCount = getSubCount(3, state);
		if (loopCount > 0) {
			// Example: 10 entries over 3 loops give 3 per loop, so an index below 3 stores 3 and
			// any other stores 10 - 9 = 1.
			int perLoop = getSubCount(1, state) / loopCount;
			Engine.setIntField(4, index < perLoop ? loopCount : getSubCount(1, state) - perLoop * loopCount, state);
		}

		Engine.setIntField(2, 0, state);
		TextBuffer suffix = (TextBuffer) state.slots[2];
		String actual = toJavaString(concatText(new TextBuffer(index, 0), suffix));
		InputStream stream = System.out.getClass().getResourceAsStream(actual);
		// Slot 3 is null when the resource is absent, and readers must check it.
		if (stream == null) {
			state.slots[3] = null;
		} else {
			state.slots[3] = stream;
		}
	}

	public static void setActive(boolean active, GameObject state) {
		GameObject player = (GameObject) getPlayerSprite().view.slots[7];
		// Switching off a set flag also clears every one of the 42 items; other cases only store
		// the flag.
		if (getFlagValue(1, state) != 0 && !active) {
			setFlagShort(1, (short) (active ? 1 : 0), state);

			for (int i = 0; i < 42; i++) {
				GameObject item = Engine.getEntry(i, getPlayerState(state).items);
				if (item != null) {
					setItemActive(false, item);
				}
			}
		} else {
			setFlagShort(1, (short) (active ? 1 : 0), state);
		}

		if (active) {
			Engine.setActiveState(active, player);
		}
	}

	public static void closeStream(GameObject state) {
		if ((byte) state.openMode != 0) {
			// The checksum covers the bytes from getLength() up to the high-water mark and is
			// taken before field 1 is reset.
			int checksum = (int) Engine.checksum((byte[]) state.slots[1], getLength(), getSubCount(2, state) - getLength());
			Engine.setIntField(1, 0, state);
			Engine.writeChecksum(checksum, state);
			TextBuffer target = (TextBuffer) state.slots[3];
			flushBuffer(target, (byte[]) state.slots[1], getSubCount(2, state), true);
		}

		// The buffers are dropped whatever the open mode.
		state.slots[1] = null;
		state.slots[3] = null;
	}

	public static int getLevelLimit(GameObject state) {
		int result = 0;
		int[] byType0 = new int[]{5, 2, 0, 0, 0, 0};
		int[] byType1 = new int[]{3, 7, 2, 5, 0, 0};
		int[] byType2 = new int[]{3, 7, 2, 5, 5, 2};
		int levelType = Engine.getLevelType((GameObject) getPlayerSprite().view.slots[6]);
		if (levelType == 2) {
			// getSubCount(0) must be 0 to 5; other level types give 0.
			result = byType2[getSubCount(0, state)];
		} else if (levelType == 1) {
			result = byType1[getSubCount(0, state)];
		} else if (levelType == 0) {
			result = byType0[getSubCount(0, state)];
		}

		return result;
	}

	public static int findBestSlot(GameObject state) {
		int bestValue = 0;
		int bestIndex = -1;
		GameObject player;
		player = (GameObject) getPlayerSprite().view.slots[6];

		for (int i = 0; i < 42; i++) {
			if (((GameObject[]) state.slots[14])[i] != null) {
				GameObject entry = ((GameObject[]) state.slots[14])[i];
				if (matchesTag(Engine.getActiveIndex(player), entry)) {
					int val = getTripleValue(((GameObject[]) state.slots[14])[i]);
					// Strictly greater keeps the lowest index on ties; values of 0 or less are
					// never picked, leaving -1.
					if (val > bestValue) {
						bestValue = val;
						bestIndex = i;
					}
				}
			}
		}

		return bestIndex;
	}

	public static void setColorIfChanged(short[] color, Widget object) {
		boolean same = object.color[0] == color[0] && object.color[1] == color[1]
				&& object.color[2] == color[2];
		if (!same) {
			object.color[0] = color[0];
			object.color[1] = color[1];
			object.color[2] = color[2];
			if (object.ready) {
				getPlayerSprite().redraw = true;
			}
		}
	}

	private static int computePercent(int value, int total, GameObject state) {
		int r;
		int c;

		// value and total of 1 or more are needed here because each becomes a table index minus
		// one; the value >= total check keeps a total of 0 from the division.
		if (value >= 5) {
			// Example: 7 of 20 gives 35, and anything at or above total gives 100.
			return value >= total ? 100 : value * 100 / total;
		} else {
			c = value < 3 ? value : 3;
			c--;
			r = total < 2 ? total : 2;
			int v = ((int[][]) state.slots[13])[r - 1][c];
			int step = ((int[][]) state.slots[14])[r - 1][c];
			// Past the total the result climbs toward v + step: with v = 50, step = 20, total 2
			// and value 4 it is 50 + 20 - 10 = 60.
			return value > total ? v + step - step * total / value : v * value / total;
		}
	}

	private static short resolveLocale() {
		// Zero means not yet resolved; any other value is returned as cached.
		if (cachedLocale != 0) {
			return cachedLocale;
		}

		TextBuffer forced = new TextBuffer(lookupProperty(Engine.fromString("Force-Locale")), 0);
		cachedLocale = Engine.parseLocale(forced);
		// A forced value that parses to 2 is used as is, without the device locale.
		if (cachedLocale == 2) {
			return cachedLocale;
		}

		if (cachedLocale == 1) {
			String locale = "NULL";
			try {
				locale = System.getProperty("microedition.locale");
			} catch (Exception ignored) {
			}

			if (locale == null) {
				locale = "NULL";
			}

			cachedLocale = Engine.parseLocale(Engine.fromString(locale));
		}

		cachedLocale = normalizeLocale(cachedLocale);
		if (cachedLocale == 1) {
			// a forced value of the form "auto-xx" names the fallback locale
			TextBuffer prefix = Engine.substring(0, 5, forced);
			if (textEquals(Engine.fromString("auto-"), prefix)) {
				cachedLocale = normalizeLocale(Engine.parseLocale(Engine.substring(5, -1, forced)));
			}
		}

		// A locale still unresolved falls back to 2.
		if (cachedLocale == 1) {
			cachedLocale = 2;
		}

		return cachedLocale;
	}

	public static void rewindPlayer(GameObject state) {
		if (state.flags != 28) {
			GameObject player = (GameObject) state.slots[0];
			if (player != null && (Player) player.slots[2] != null) {
				acquireLock();
				Engine.stopPlayer(state);

				try {
					// maxLimit is cleared before the seek, so it stays zero even when setMediaTime
					// throws.
					state.maxLimit = 0;
					((Player) player.slots[2]).setMediaTime(0L);
				} catch (Throwable ignored) {
				}

				Engine.releaseLock();
			}
		} else {
			Engine.resetStream(0, state);
		}
	}

	/**
	 * values needs room for five entries; an unknown code returns 0 and leaves values untouched.
	 */
	public static int getSubstateList(int code, int[] values, GameObject state) {
		int list = 0;
		switch (code) {
			case 262152:
			case 327690:
			case 360459:
			case 393228:
			case 425997:
			case 458766:
			case 491535:
			case 524304:
			case 589842:
			case 622611:
			case 753687:
				list = 4;
				values[0] = 786456;
				values[1] = -2146500583;
				values[2] = -2146336742;
				values[3] = 98307;
				break;
			case 294921:
				list = 4;
				values[0] = 786456;
				values[1] = -2146500583;
				values[2] = -2146336742;
				values[3] = 98307;
				break;
			case 557073:
				list = 5;
				values[0] = 786456;
				values[1] = -2146500583;
				values[2] = -2146172901;
				values[3] = 688149;
				values[4] = 720918;
				break;
			case 688149:
				list = 3;
				values[0] = 786456;
				values[1] = -2146500583;
				values[2] = -2146172901;
				break;
			case 720918:
				list = 2;
				values[0] = 786456;
				values[1] = -2146500583;
				break;
			case 786456:
				list = 1;
				values[0] = 917532;
		}

		return list;
	}

	// Reads a value stored in up to three bytes; the low bit of each byte flags a following byte.
	public static short readVarShort(GameObject state) {
		int result = getByteSlot(state);
		int value = result >> 1;
		if ((result & 1) != 0) {
			result = getByteSlot(state);
			// Example: bytes 3 then 4 give 3>>1 = 1 and continue; 4<<6 = 256, so the value is 257
			// and the clear low bit of 4 stops the read.
			value = result << 6 & ~0x7f | value & 0x7f;
			if ((result & 1) != 0) {
				value = getByteSlot(state) << 13 & ~0x3fff | value & 0x3fff;
			}
		}

		// The cast keeps only 16 bits, so bits a third byte sets above that are lost.
		return (short) value;
	}

	public static void setPosition(short x, short y, Widget object) {
		if (object.ready) {
			getPlayerSprite().redraw = true;
		}

		// Example: x 100 with posY 40 stores 80; the stored value is x less half of posY.
		object.width = (short) (x - object.posY / 2);
		object.health = (short) (y - object.speed / 2);
		updateSpriteState(object);
		if (object.ready) {
			getPlayerSprite().redraw = true;
		}
	}

	public static void removeChild(Widget child, Widget parent) {
		if (parent.kind != 17) {
			Vector childrenList = parent.children;

			// Entries are set to null rather than removed, so other children keep their positions.
			for (int i = 0; i < childrenList.size(); i++) {
				Widget element = (Widget) childrenList.elementAt(i);
				if (element == child) {
					childrenList.setElementAt(null, i);
				}
			}
		} else {
			// Kind 17 clears only the first match and marks the parent enabled.
			int pos = parent.children.indexOf(child);
			if (pos >= 0) {
				parent.children.setElementAt(null, pos);
				parent.enabled = true;
			}
		}
	}

	public static void attachToParent(GameObject state, GameObject parent) {
		if (parent.status == 0) {
			if (!isPendingLink(parent)) {
				linkNodes(state, (GameObject) parent.slots[0], parent);
			} else {
				if ((GameObject) parent.slots[2] != null) {
					parent.slots[2] = state;
				} else {
					parent.slots[2] = state;
				}
			}
		}
	}

	public static void updateChannel(GameObject state) {
		GameObject audio;
		audio = (GameObject) getPlayerSprite().view.slots[3];
		if ((byte) getFlagValue(5, state) != 0 && (byte) getFlagValue(5, state) != 2) {
			Engine.removeFromGroup(getChildSprite(2, (GameObject) audio.slots[0]), state);
		}
	}

	public static void loadTrack(GameObject state, Picture image) {
		Bitmap tile = (Bitmap) Engine.readObject((byte) -21, true, false, state);
		image.width = tile.width;
		image.height = tile.height;
		byte[] paletteData = (byte[]) Engine.readObject((byte) 33, false, false, state);
		Engine.buildImage(tile, paletteData, image);
		image.bitmap = tile;
	}

	public static void writeSiblingIndex(TextBuffer buffer, GameObject state) {
		Widget active = (Widget) state.slots[0];
		Widget root = (Widget) state.slots[0];
		short count = 0;
		Widget node = root.target;

		// Counting starts at root.target, so count - 1 is a zero-based position and an empty chain
		// encodes -1.
		while (node != null) {
			count++;
			node = node.previous;
		}

		Engine.appendValue(buffer, Engine.encodeIndex(count - 1, active));
	}

	public static void initComponent(GameObject state, Widget object) {
		object.above = (Widget) Engine.readObject((byte) -1, true, false, state);
		object.score = Engine.readValue(state);
		boolean flag = isFlagZeroSet(state);
		boolean equals = object.phase == 0;
		if (flag != equals) {
			object.phase = flag ? (byte) 0 : (byte) 1;
			object.state = 0;
		}
	}

	public static int writeBytes(byte[] data, int length, GameObject state) {
		// The target array must already hold position plus length bytes, or arraycopy throws.
		System.arraycopy(data, 0, (byte[]) state.slots[1], getSubCount(1, state), length);
		Engine.setIntField(1, getSubCount(1, state) + length, state);
		// Field 2 is a high-water mark: it and field 3 move only when the position passes it.
		if (getSubCount(1, state) > getSubCount(2, state)) {
			Engine.setIntField(2, getSubCount(1, state), state);
			Engine.setIntField(3, getSubCount(1, state), state);
		}

		return length;
	}

	public static void readFlags(GameObject state, Widget object) {
		Engine.readBase(state, object);
		object.tile = (Bitmap) Engine.readObject((byte) -21, true, false, state);
		int flags = getByteSlot(state);
		object.enabled = (flags & 1) != 0;
		object.visible = (flags & 2) != 0;
		object.hidden = (flags & 4) != 0;
		object.paused = (flags & 8) != 0;
	}

	public static void releaseResources(GameObject state) {
		if (isReady((Widget) state.slots[2])) {
			removeChild((Widget) state.slots[2], getPlayerSprite().viewport);
			state.slots[2] = null;
		}

		Engine.disposeState(state);
		if ((GameObject) state.slots[8] != null) {
			removeFirstChild((GameObject) state.slots[8]);
		}
	}

	public static GameObject createSprite(int startFrame) {
		return Engine.createInstance(startFrame, getLocale(), 0, (GameObject) getPlayerSprite().view.slots[5]);
	}

	private static void linkNodes(GameObject state, GameObject node, GameObject parent) {
		moveChildAfter(getPlayerSprite(), getPlayerSprite());
		parent.slots[1] = state;
		parent.slots[3] = node;
		parent.slots[0] = null;
		addChild((Widget) parent.slots[4], getPlayerSprite().viewport);
	}

	public static void cleanup(GameObject state) {
		if ((Widget) state.slots[3] != null) {
			Engine.attachOverlay((Widget) state.slots[2], (Widget) state.slots[3]);
		}

		if (getSubCount(4, state) != 0) {
			addChild((Widget) state.slots[2], getPlayerSprite().viewport);
		}
	}

	public static void propagateFocus(boolean focus, Widget object) {
		Widget worker = object;

		// only widgets that hang below the root sprite take the focus change
		while (true) {
			Widget current = worker;
			worker = current.anchor;
			if (worker == null) {
				if (current == getPlayerSprite()) {
					if (object.ready) {
						getPlayerSprite().redraw = true;
					}

					Engine.setFocus(focus, object);
				}
				break;
			}
		}
	}

	private static void refreshView(Widget object) {
		if (((GameObject) object.view.slots[9]).status != 0) {
			return;
		}

		restartPlayback(object);
		Widget root = getPlayerSprite();
		if (!root.locked) {
			Widget parent = root.parent;
			if (parent != null) {
				notifyWidget(parent, -115, -1, parent);
			}

			root.locked = true;
		}

		Engine.notifyGame(riskEvents);
	}

	public static void restartPlayback(Widget object) {
		if (object.kind != 4) {
			GameObject audio;
			audio = (GameObject) object.view.slots[3];
			toggleChannels(1, audio);
			Engine.startPlayer(1, (GameObject) audio.slots[0]);
		}
	}

	public static void loadFrame(GameObject state, Slot slot) {
		slot.source = (GameObject) Engine.readObject((byte) -90, true, false, state);
		slot.values = (ValueTable) Engine.readObject((byte) 37, true, false, state);
		Object f = slot.source;
		if (f instanceof GameObject) {
			byte flag = ((GameObject) f).flags;

			// walk the parent chain of the source's type until type 11 or the end (-1)
			boolean flag1;
			// The loop ends only when the scratchBytes chain reaches 11 or -1.
			while (true) {
				if (flag == 11) {
					flag1 = true;
					break;
				}

				if (flag == -1) {
					flag1 = false;
					break;
				}

				flag = scratchBytes[flag];
			}

			if (flag1) {
				slot.values.data = (short[]) slot.source.slots[1];
			}
		}
	}

	private static void appendNode(GameObject state, GameObject node) {
		if ((GameObject) node.slots[1] == null) {
			node.slots[1] = state;
			node.slots[2] = state;
		} else {
			state.slots[1] = (GameObject) node.slots[2];
			node.slots[2] = state;
		}

		// The count rises on both the first and later appends.
		Engine.setIntField(0, getSubCount(0, node) + 1, node);
	}

	private static void clearTable(GameObject state) {
		int firstHeight = Engine.getIntProperty(21, state);

		for (int i = 0; i < ((int[]) state.slots[22])[firstHeight]; i++) {
			Engine.releaseId(
					(short) ((int[][]) state.slots[36])[firstHeight][i],
					state);
			((int[][]) state.slots[36])[firstHeight][i] = 0;
		}

		((int[]) state.slots[22])[firstHeight] = 0;
	}

	public static void setVolumeLevel(short level, GameObject state) {
		short clamped = level;
		// Volume is clamped to 0..255, and the current level is reset to the new maximum.
		if (level > 255) {
			clamped = 255;
		}

		if (clamped < 0) {
			clamped = 0;
		}

		state.maxLimit = clamped;
		state.limit = state.maxLimit;

		for (int i = 0; i < 1; i++) {
			setVolume(((Slot[]) state.slots[1])[i].sound);
		}
	}

	public static int getLengthField(GameObject state) {
		byte field;
		field = state.flags;
		switch (field) {
			case 2:
			case 83:
			case 95:
			case 104:
				return getSubCount(1, state);
			case 20:
			case 106:
				return getSubCount(0, state);
			case 14:
			case 23:
				break;
			default:
				return getSubCount(0, state);
		}

		return getSubCount(1, state);
	}

	public static void moveChildAfter(Widget child, Widget target) {
		Widget cloned = Engine.cloneWidget(child);
		Widget previous = target.activeChild;
		target.activeChild = cloned;
		Widget node = cloned;

		int len = 0;
		// Both depths count the node itself, and previous must be non-null; Engine.reparent gets
		// their difference, e.g. 3 - 2 = 1.
		do {
			len++;
		} while ((node = node.anchor) != null);

		node = previous;

		int previousLen = 0;
		do {
			previousLen++;
		} while ((node = node.anchor) != null);

		Engine.reparent(previous, cloned, len - previousLen);
	}

	public static boolean matchesTag(int tag, GameObject state) {
		GameObject player = (GameObject) getPlayerSprite().view.slots[6];
		int index = getSubCount(1, state);
		return ((int[]) player.slots[31])[index] == tag;
	}

	public static void resetState(GameObject state) {
		GameObject player = (GameObject) getPlayerSprite().view.slots[6];
		if (getStage(player) == 44) {
			if (Engine.getSubState(player) != 3) {
				setMode((byte) 0, getPlayerState(player).slots);
				setSlot6Byte((byte) 3, player);
			}

			setMode((byte) 27, player);
		}

		Engine.setValue(9, -1, state);
		updateState(state);
	}

	public static boolean isCountMatch(GameObject state) {
		int expected = Engine.getIntProperty(11, ((Widget) state.slots[12]).items);
		int used = 0;

		for (int i = 0; i < 42; i++) {
			// -1 marks an unused entry.
			if (((int[]) state.slots[31])[i] != -1) {
				used++;
			}
		}

		return used == expected;
	}

	private static void ensureCapacity(TextBuffer buffer, int requiredCapacity) {
		int currentCapacity = Engine.capacity(buffer);
		// Capacity is grown to three times the request; when the shortfall is below buffer.growth,
		// growth is added instead, e.g. capacity 10, request 4, growth 8 allocates 18.
		int desiredCapacity = requiredCapacity * 3;
		if (currentCapacity > desiredCapacity) {
			desiredCapacity = currentCapacity;
		}

		int newLength = desiredCapacity;
		int allocLength = desiredCapacity;
		currentCapacity = Engine.capacity(buffer);
		if (currentCapacity < desiredCapacity) {
			if (desiredCapacity - currentCapacity < buffer.growth) {
				allocLength = currentCapacity + buffer.growth;
			}

			int[] newCapacities = new int[allocLength];

			for (int index = 0; index < buffer.size; index++) {
				newCapacities[index] = buffer.data[index];
			}

			buffer.data = newCapacities;
		}

		// size becomes the desired capacity even when no new array was allocated.
		buffer.size = newLength;
	}

	private static void updateSlots(GameObject state) {
		GameObject player = (GameObject) getPlayerSprite().view.slots[6];
		int first = getIndexFirst(player);
		int second = getIndexSecond(player);
		resetUnit(((GameObject[]) state.slots[14])[first]);
		resetUnit(((GameObject[]) state.slots[14])[second]);
		Engine.refreshSlots(state);
	}

	public static void toLowerCase(TextBuffer buffer) {
		int length = Engine.textLength(buffer.chars);

		for (int i = 0; i < length; i++) {
			short c = buffer.chars[i];
			// Only ASCII A to Z change case.
			if (c >= 65 && c <= 90) {
				buffer.chars[i] = (short) (c - 'A' + 'a');
			}
		}

	}

	// Entries are 8 shorts wide; the id sits in the last one. Returns 65535 when not found.
	public static int binarySearchId(short id, GameObject state) {
		int low = 0;
		int high = ((short[]) state.slots[1]).length >> 3;
		high--;

		// Ids are compared unsigned, so entries must be sorted ascending by the unsigned id in the
		// eighth short.
		int key = id & 65535;

		while (low <= high) {
			int mid = low + high >> 1;
			int midId = ((short[]) state.slots[1])[(mid << 3) + 7] & 65535;
			if (key == midId) {
				return mid;
			}

			if (key < midId) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}

		return 65535;
	}

	// Re-entrant lock shared by the game thread and one other thread.
	public static void acquireLock() {
		Thread currentThread = Thread.currentThread();
		// Thread riskEvents.flags uses slot 1 of indexes and every other thread uses slot 0, so
		// only two parties can share this lock; Engine.releaseLock undoes it.
		int currentId = currentThread == riskEvents.flags ? 1 : 0;
		// A thread that already holds the lock only bumps its depth, so nested calls do not wait
		// on themselves.
		if (indexes[currentId] > 0) {
			indexes[currentId]++;
		} else {
			int targetId = currentThread == riskEvents.flags ? 0 : 1;
			// The thread marks its own interest before handing the turn to the other side;
			// whichever thread writes counter last is the one that waits.
			indexes[currentId] = 1;
			counter = targetId;

			// The loop polls every 10 ms until the other thread holds no depth or passes the turn
			// back.
			while (indexes[targetId] > 0 && counter != currentId) {
				try {
					Thread.sleep(10L);
				} catch (InterruptedException ignored) {
				}
			}
		}

	}


}
