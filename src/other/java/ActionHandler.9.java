/*
 * Static helpers that act on shared game objects and widgets: aligning an item inside a scroll
 * container, storing a flag that can also switch off every item, finishing a buffered write with a
 * checksum, placing and detaching widgets, reading an image or flag set from a state, and clearing
 * slot tables. Several methods reach other objects through getPlayerSprite(), reading slots 3, 6
 * or 7 of its view, so they depend on that sprite and its view being set up first. Each method
 * works on the objects passed in plus those reached through the player sprite. The static fields
 * hold shared references, counters and scratch buffers.
 */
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

	/**
	 * Does nothing unless Engine.isKindOf accepts the widget's kind for 9 and its state is -1 or
	 * -2; the container to scroll is taken from slot 0 of the given state.
	 */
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

	public static void setActive(boolean active, GameObject state) {
		// The player object comes from slot 7 of the player sprite's view and is only used when
		// turning on.
		GameObject player = (GameObject) getPlayerSprite().view.slots[7];
		// Switching off a set flag also clears every one of the 42 items; other cases only store
		// the flag.
		if (getFlagValue(1, state) != 0 && !active) {
			// Here active is always false, so this stores 0 before the items are switched off.
			setFlagShort(1, (short) (active ? 1 : 0), state);

			for (int i = 0; i < 42; i++) {
				// A null entry is skipped, so sparse item tables are allowed.
				GameObject item = Engine.getEntry(i, getPlayerState(state).items);
				if (item != null) {
					setItemActive(false, item);
				}
			}
		} else {
			setFlagShort(1, (short) (active ? 1 : 0), state);
		}

		// Only switching on is passed to the engine; switching off leaves the player object
		// untouched.
		if (active) {
			Engine.setActiveState(active, player);
		}
	}

	/**
	 * Nonzero open mode means buffered data is pending; mode 0 skips the checksum and flush but
	 * still drops both buffers.
	 */
	public static void closeStream(GameObject state) {
		if ((byte) state.openMode != 0) {
			// The checksum covers the bytes from getLength() up to the high-water mark and is
			// taken before field 1 is reset.
			int checksum = (int) Engine.checksum((byte[]) state.slots[1], getLength(), getSubCount(2, state) - getLength());
			Engine.setIntField(1, 0, state);
			Engine.writeChecksum(checksum, state);
			TextBuffer target = (TextBuffer) state.slots[3];
			// Flushes the bytes up to the high-water mark to the text buffer in slot 3, passing
			// true, before slots 1 and 3 are cleared below.
			flushBuffer(target, (byte[]) state.slots[1], getSubCount(2, state), true);
		}

		// The buffers are dropped whatever the open mode.
		state.slots[1] = null;
		state.slots[3] = null;
	}

	public static void setPosition(short x, short y, Widget object) {
		// The redraw flag is set both before and after the move, and only for a ready widget.
		if (object.ready) {
			getPlayerSprite().redraw = true;
		}

		// Example: x 100 with posY 40 stores 80; the stored value is x less half of posY.
		object.width = (short) (x - object.posY / 2);
		// Same rule on the other axis: y 60 with speed 20 stores 50.
		object.health = (short) (y - object.speed / 2);
		// Sprite state is refreshed only after both stored values have changed.
		updateSpriteState(object);
		if (object.ready) {
			getPlayerSprite().redraw = true;
		}
	}

	public static void removeChild(Widget child, Widget parent) {
		// Any kind other than 17 nulls every occurrence of the child, leaving the vector's size
		// unchanged.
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

	public static void updateChannel(GameObject state) {
		GameObject audio;
		audio = (GameObject) getPlayerSprite().view.slots[3];
		// Flag 5 values 0 and 2 leave the group untouched; any other value removes child sprite 2
		// of the audio object's first slot from it.
		if ((byte) getFlagValue(5, state) != 0 && (byte) getFlagValue(5, state) != 2) {
			Engine.removeFromGroup(getChildSprite(2, (GameObject) audio.slots[0]), state);
		}
	}

	public static void loadTrack(GameObject state, Picture image) {
		// Reads the bitmap first and then the palette bytes from the same state; the size is
		// copied before the image is built.
		Bitmap tile = (Bitmap) Engine.readObject((byte) -21, true, false, state);
		image.width = tile.width;
		image.height = tile.height;
		byte[] paletteData = (byte[]) Engine.readObject((byte) 33, false, false, state);
		Engine.buildImage(tile, paletteData, image);
		image.bitmap = tile;
	}

	public static void readFlags(GameObject state, Widget object) {
		Engine.readBase(state, object);
		object.tile = (Bitmap) Engine.readObject((byte) -21, true, false, state);
		// Only the low four bits count: flags 5 sets enabled and hidden and clears visible and
		// paused.
		int flags = getByteSlot(state);
		object.enabled = (flags & 1) != 0;
		object.visible = (flags & 2) != 0;
		object.hidden = (flags & 4) != 0;
		object.paused = (flags & 8) != 0;
	}

	public static void cleanup(GameObject state) {
		// The overlay in slot 3 is attached only when present; the widget in slot 2 is added to
		// the player viewport only when sub count 4 is nonzero.
		if ((Widget) state.slots[3] != null) {
			Engine.attachOverlay((Widget) state.slots[2], (Widget) state.slots[3]);
		}

		if (getSubCount(4, state) != 0) {
			addChild((Widget) state.slots[2], getPlayerSprite().viewport);
		}
	}

	private static void clearTable(GameObject state) {
		// Int property 21 picks the row; slot 22 holds each row's entry count and slot 36 the ids
		// in that row.
		int firstHeight = Engine.getIntProperty(21, state);

		for (int i = 0; i < ((int[]) state.slots[22])[firstHeight]; i++) {
			Engine.releaseId(
					(short) ((int[][]) state.slots[36])[firstHeight][i],
					state);
			((int[][]) state.slots[36])[firstHeight][i] = 0;
		}

		((int[]) state.slots[22])[firstHeight] = 0;
	}

	public static void resetState(GameObject state) {
		GameObject player = (GameObject) getPlayerSprite().view.slots[6];
		// Stage 44 forces mode 27; a sub-state other than 3 first resets the player state's mode
		// and stores 3 in slot 6.
		if (getStage(player) == 44) {
			if (Engine.getSubState(player) != 3) {
				setMode((byte) 0, getPlayerState(player).slots);
				setSlot6Byte((byte) 3, player);
			}

			setMode((byte) 27, player);
		}

		// Value 9 is set to -1 whatever the stage before the state is updated.
		Engine.setValue(9, -1, state);
		updateState(state);
	}

	private static void updateSlots(GameObject state) {
		GameObject player = (GameObject) getPlayerSprite().view.slots[6];
		int first = getIndexFirst(player);
		int second = getIndexSecond(player);
		// Both units are looked up in the array in slot 14 by the two indexes taken from the
		// player in view slot 6, then the engine refreshes the slots.
		resetUnit(((GameObject[]) state.slots[14])[first]);
		resetUnit(((GameObject[]) state.slots[14])[second]);
		Engine.refreshSlots(state);
	}


}
