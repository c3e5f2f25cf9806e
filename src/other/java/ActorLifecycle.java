/*
 * Static helpers for scene actors. They read actor fields from a SceneData stream, switch lock and
 * pause state, and move nodes between singly linked child chains. They also build, loop and set
 * the volume of media Players kept in SceneData slots, and provide numeric helpers such as
 * variable-length decoding, binary search, percentages and a seeded generator. Shared state is
 * reached through getRootNode().store.slots and Game.currentState. Player work is bracketed by
 * Game.flushLock and releaseLock, with each flushLock matched by exactly one releaseLock on every
 * path.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ActorLifecycle {

	/**
	 * Fields are read in a fixed order (frame, active, timer, event count, events), so the writer
	 * must use the same order. The events vector is emptied and refilled with exactly count
	 * objects.
	 */
	public static void readChildren(SceneData data, GameObject obj) {
		obj.frame = Game.readInt(data);
		obj.active = ActorLifecycle.isNonZero(data);
		obj.timer = Game.readInt(data);
		Vector events = obj.events;
		int count = Game.readInt(data);
		events.removeAllElements();
		events.ensureCapacity(count);
		for(int i = 0; i < count; i++) {
			events.addElement((GameObject)Game.readObject((byte)-1, true, false, data));
		}
		obj.paused = false;
	}

	/**
	 * Flags 39 attach the popped target under the root node when enabled and detach it with a null
	 * parent otherwise, recording 1 or 0 in phase. Any other flags forward the flag to the object
	 * in slot 0, doing nothing if that slot is null.
	 */
	public static void applyState(boolean enabled, SceneData data) {
		if(data.flags != 39) {
			if(data.slots[0] != null) {
				Game.setActive3(enabled, (GameObject)data.slots[0]);
				return;
			}
		} else {
			GameObject target = (GameObject)Game.popObject(0, (SceneData)((SceneData)data.slots[0]).slots[1]);
			if(enabled) {
				ActorLifecycle.setParent(ActorLifecycle.getRootNode(), target);
			} else {
				ActorLifecycle.setParent(null, target);
			}
			data.phase = (short)(enabled ? 1 : 0);
		}
	}

	/**
	 * Shows object 5 of the root scene's child 15 if it is hidden, then deactivates objects 198
	 * and 197 of the linked scene.
	 */
	public static void refreshScene(SceneData data) {
		SceneData scene = (SceneData)ActorLifecycle.getRootNode().store.slots[6];
		SceneData linked = ActorLifecycle.getLinked(scene);
		GameObject panel = (GameObject)Game.popObject(5, ActorLifecycle.getChild15(scene));
		if(!panel.visible) {
			Game.setActive3(true, panel);
		}
		GameObject first = (GameObject)Game.popObject(198, linked);
		GameObject second = (GameObject)Game.popObject(197, linked);
		Game.setActive3(false, first);
		Game.setActive3(false, second);
	}

	/**
	 * Each non-reset call moves posX and speed 80 units toward zero, clamping at 0. For example,
	 * 130,50 becomes 50,0, then 0,0. The call after that leaves the view alone and writes 0 to int
	 * slot 16 of data.
	 */
	public static void scrollView(boolean reset, SceneData data) {
		GameObject view = (GameObject)Game.popObject(6, ActorLifecycle.getChild15((SceneData)ActorLifecycle.getRootNode().store.slots[6]));
		if(reset) {
			ActorLifecycle.setPosition((short)0, (short)0, view);
			return;
		}
		short x = view.posX;
		short newX = x;
		short y = view.speed;
		short newY = y;
		if(x == 0 && y == 0) {
			Game.setIntAt(16, 0, data);
			return;
		}
		if(x > 0) {
			newX = (short)(x - 80);
			if(newX < 0) {
				newX = 0;
			}
		}
		if(y > 0) {
			newY = (short)(y - 80);
			if(newY < 0) {
				newY = 0;
			}
		}
		ActorLifecycle.setPosition(newX, newY, view);
	}

	/**
	 * Does nothing unless the lock state actually changes. Unlocking first clears a pending pause,
	 * firing rule -125 with 3, and resets the flag pair. Every change then fires rule -126 with 1
	 * for locked or 0 for unlocked.
	 */
	public static void setEnabled(boolean locked, GameObject obj) {
		if(locked != obj.locked) {
			if(!locked) {
				if(obj.paused) {
					obj.paused = false;
					ActorLifecycle.applyRule(obj, -125, 3, obj);
				}
				Game.setFlagPair(false, false, obj);
			}
			obj.locked = locked;
			int value = locked ? 1 : 0;
			ActorLifecycle.applyRule(obj, -126, value, obj);
			// An unlocked object found in the chain starting at the root's down node becomes the
			// root's new down target.
			if(!obj.locked && ActorLifecycle.containsInChain(ActorLifecycle.getRootNode().down, obj)) {
				ActorLifecycle.reparent(obj, ActorLifecycle.getRootNode());
			}
		}
	}

	/**
	 * Only applies to objects whose type chain contains 9 and whose phase is -1 or -2. It aligns
	 * the slot-0 object's centre with obj's: point size 100, obj.speed 40 and other speed 20 give
	 * 100 + 20 - 10 = 110.
	 */
	public static void centerOn(GameObject obj, SceneData data) {
		if(obj instanceof GameObject && ActorLifecycle.isInChain(obj.type, (byte)9) && (obj.phase == -1 || obj.phase == -2)) {
			Game.setPosition2((short)3, (short)(ActorLifecycle.copyPair(ActorLifecycle.getPointSize(obj))[1] + obj.speed / 2
					- ((GameObject)data.slots[0]).speed / 2), (GameObject)data.slots[0]);
		}
	}

	/**
	 * Walks down slots[0] recursively until it reaches the flags-38 node. The first loop covers
	 * only pool 0.
	 */
	public static void updateChildren(boolean flag, SceneData data) {
		if(data.flags != 38) {
			ActorLifecycle.updateChildren(flag, (SceneData)data.slots[0]);
			return;
		}

		Game.flushLock();
		for(int i = 0; i < 1; i++) {
			ObjectPool pool = ((ObjectPool[])ActorLifecycle.getGlobalBuffer().slots[1])[i];
			if(Game.getParentH(pool) != null) {
				Game.flushUpdate(flag, pool.listC);
			}
		}

		// Each of the four track slots that is set is stopped, released and rebuilt with
		// createPlayer under its own nested lock.
		for(int i = 0; i < 4; i++) {
			SceneData track = ((SceneData[])data.slots[1])[i];
			if(track != null) {
				Game.flushLock();
				Game.stopAndRelease(track);
				ActorLifecycle.createPlayer(track);
				ActorLifecycle.releaseLock();
			}
		}
		ActorLifecycle.releaseLock();
	}

	/**
	 * A nonzero phase converts int slot 4 through packIndex, but only while int 0 of root scene 8
	 * is 0, and then phase is reset. Int slot 0 is zeroed and indexOfId runs on every call.
	 */
	public static void restoreState(SceneData data) {
		if(data.phase != 0) {
			SceneData scene = (SceneData)ActorLifecycle.getRootNode().store.slots[8];
			if(ActorLifecycle.getInt0(0, scene) == 0) {
				ActorLifecycle.setIntSlot(4, Game.packIndex(ActorLifecycle.getInt0(4, data), scene), data);
			}
			data.phase = 0;
		}

		ActorLifecycle.setIntSlot(0, 0, data);
		ActorLifecycle.indexOfId((GameObject)data.slots[1], ActorLifecycle.getRootNode().left);
	}

	/**
	 * An entry matches when it contains valueId (int slot 14) and passes every rule of ruleId (int
	 * slot 12). Each match overwrites int slot 11 with its index, so the last match wins; the
	 * return value tells whether any matched.
	 */
	public static boolean checkCollisions(SceneData data) {
		boolean found = false;
		int ruleId = ActorLifecycle.getInt1(12, data);
		int valueId = ActorLifecycle.getInt1(14, data);
		SceneData entries = ((GameObject)data.slots[12]).cache;
		for(int i = 0; i < ActorLifecycle.getInt1(10, entries); i++) {
			SceneData entry = ((SceneData[])entries.slots[2])[i];
			if(ActorLifecycle.containsValue(valueId, entry) && ActorLifecycle.checkAllRules(ruleId, entry)) {
				Game.setIntAt(11, ActorLifecycle.getIndex(entry), data);
				found = true;
			}
		}
		return found;
	}

	/**
	 * Multiplication happens before the shift: mask 256 and level 256 give 100 * 65536 >> 16 =
	 * 100. Exceptions are swallowed so that releaseLock still runs.
	 */
	public static void setVolume(SceneData data) {
		Game.flushLock();
		try {
			if (data.slots[0] != null) {
				VolumeControl control = (VolumeControl) ((Player) ((SceneData) data.slots[0]).slots[2]).getControl(
						"VolumeControl");
				if (control != null) {
					ActorLifecycle.getGlobalBuffer();
					control.setLevel(100 * data.mask * ((SceneData) Game.currentState.slots[4]).level >> 16);
				}
			}
		} catch (Exception e) {
		}
		ActorLifecycle.releaseLock();
	}

	/**
	 * Mode 0 calls readState and any other mode calls writeState. Child 1 of the source is paired
	 * with root slot 17 and child 0 with root slot 15.
	 */
	public static void setPairVisible(int mode, SceneData data) {
		SceneData source = (SceneData)data.slots[0];
		GameObject root = ActorLifecycle.getRootNode();
		SceneData first = (SceneData)root.store.slots[15];
		SceneData second = (SceneData)root.store.slots[17];
		if(mode == 0) {
			Game.readState(ActorLifecycle.getChildAt(1, source), second);
			Game.readState(ActorLifecycle.getChildAt(0, source), first);
		} else {
			Game.writeState(ActorLifecycle.getChildAt(1, source), second);
			Game.writeState(ActorLifecycle.getChildAt(0, source), first);
		}
	}

	/**
	 * Int slot 1 holds the total and int slot 3 the chunk size. With total 2500 and chunk 1000,
	 * indices 0 and 1 get 1000 and index 2 gets the remaining 500. A chunk size of 0 skips this
	 * step and so avoids dividing by zero.
	 */
	public static void loadResource(int index, SceneData data) {
		int chunk = ActorLifecycle.getInt0(3, data);
		if(chunk > 0) {
			int fullChunks = ActorLifecycle.getInt0(1, data) / chunk;
			int size;
			if(index < fullChunks) {
				size = chunk;
			} else {
				size = ActorLifecycle.getInt0(1, data) - fullChunks * chunk;
			}
			ActorLifecycle.setIntSlot(4, size, data);
		}
		// Int slot 2 is zeroed. The path is the index grid appended to the name grid from slot 2,
		// and slot 3 receives the opened stream or null.
		ActorLifecycle.setIntSlot(2, 0, data);
		Grid name = (Grid)data.slots[2];
		String path = ActorLifecycle.textToString(ActorLifecycle.appendGrid(new Grid(index, 1), name));

		InputStream stream = System.out.getClass().getResourceAsStream(path);
		if(stream == null) {
			data.slots[3] = null;
			return;
		}

		data.slots[3] = stream;
	}

	/**
	 * Clearing a set flag in short 1 also reloads the bytes of each non-null sample among the
	 * first 42 children. Every other case just stores the flag.
	 */
	public static void setPaused(boolean paused, SceneData data) {
		SceneData scene = (SceneData)ActorLifecycle.getRootNode().store.slots[7];
		if(Game.getShortAt(1, data) != 0 && !paused) {
			Game.setShortAt(1, (short)(paused ? 1 : 0), data);
			for(int i = 0; i < 42; i++) {
				SceneData sample = Game.getChildAt(i, Game.getNode(data).cache);
				if(sample != null) {
					ActorLifecycle.loadSampleBytes(false, sample);
				}
			}
		} else {
			Game.setShortAt(1, (short)(paused ? 1 : 0), data);
		}

		// Pausing also applies the paused state to root scene 7.
		if(paused) {
			ActorLifecycle.applyState(paused, scene);
		}
	}

	/**
	 * Builds the Player from the byte array in slot 0 using the content type in slot 1. Any
	 * Throwable closes a partly built player and clears slot 2. The return value is true only if
	 * slot 2 holds a realized player.
	 */
	public static boolean createPlayer(SceneData data) {
		Game.flushLock();
		try {
			InputStream stream = new ByteArrayInputStream((byte[])data.slots[0]);
			data.slots[2] = Manager.createPlayer(stream, (String)data.slots[1]);
			((Player)data.slots[2]).realize();
		} catch (Throwable e) {
			if(data.slots[2] != null) {
				((Player)data.slots[2]).close();
			}
			data.slots[2] = null;
		}
		ActorLifecycle.releaseLock();
		if(data.slots[2] != null) {
			return true;
		}
		return false;
	}

	/**
	 * Int slot 0 of data indexes the table chosen by the root scene's value 15, and must be in
	 * 0..5. For example, mode 1 with index 3 gives 5. Modes other than 0, 1 and 2 give 0.
	 */
	public static int pickFrameIndex(SceneData data) {
		int frame = 0;
		int[] easyFrames = new int[]{5, 2, 0, 0, 0, 0};
		int[] normalFrames = new int[]{3, 7, 2, 5, 0, 0};
		int[] hardFrames = new int[]{3, 7, 2, 5, 5, 2};
		int mode = Game.getValue15((SceneData)ActorLifecycle.getRootNode().store.slots[6]);
		if(mode == 2) {
			frame = hardFrames[ActorLifecycle.getInt0(0, data)];
		} else if (mode == 1) {
			frame = normalFrames[ActorLifecycle.getInt0(0, data)];
		} else if (mode == 0) {
			frame = easyFrames[ActorLifecycle.getInt0(0, data)];
		}
		return frame;
	}

	/**
	 * Reads bounds, height, width, active and phase, then a short count. Each object read after
	 * that is parented to obj.
	 */
	public static void readBody(SceneData data, GameObject obj) {
		Game.readBounds(data, obj);
		obj.height = Game.getShortField(data);
		obj.width = Game.getShortField(data);
		obj.active = ActorLifecycle.isNonZero(data);
		obj.phase = ActorLifecycle.readByte(data);
		short count = Game.getShortField(data);
		for(int i = 0; i < count; i++) {
			ActorLifecycle.setParent(obj, (GameObject)Game.readObject((byte)-58, true, false, data));
		}
	}

	/**
	 * Flags 28 only call vibrate2. Otherwise nothing happens when there is no track or the track
	 * has no Player.
	 */
	public static void playIfLoaded(SceneData data) {
		if(data.flags != 28) {
			SceneData track = (SceneData)data.slots[0];
			if(track != null) {
				if(((Player)track.slots[2]) == null) {
					return;
				}

				Game.flushLock();
				// A track that is not playing and has level 0 is not started. The early return
				// releases both locks it took.
				if(!Game.isPlaying(data)) {
					Game.flushLock();
					short level = data.level;
					ActorLifecycle.releaseLock();
					if(level == 0) {
						ActorLifecycle.releaseLock();
						return;
					}
				}

				Game.flushUpdate(true, data);
				ActorLifecycle.releaseLock();
			}
			return;
		}

		ActorLifecycle.vibrate2(0, data);
	}

	/**
	 * At 5 or more the result is linear and capped at 100: 7 of 10 gives 70, and total 0 returns
	 * 100 without dividing. Below 5 the result comes from tables in slots 13 (base) and 14
	 * (bonus). Column is min(done, 3) - 1 and row is min(total, 2) - 1, so done and total must be
	 * at least 1.
	 */
	public static int computePercent(int done, int total, SceneData data) {
		if(done >= 5) {
			if(done >= total) {
				return 100;
			}
			return done * 100 / total;
		}

		int column;
		if(done < 3) {
			column = done;
		} else {
			column = 3;
		}
		column = column - 1;
		int row = total < 2 ? total : 2;
		row = row - 1;
		int base = ((int[][])data.slots[13])[row][column];
		int bonus = ((int[][])data.slots[14])[row][column];
		int sum = base + bonus;
		// For done 2 and total 1, the result is base + bonus - bonus / 2. Otherwise base is scaled
		// by done / total.
		return done > total ? sum - bonus * total / done : base * done / total;
	}

	public static void setLooping(boolean looping, SceneData data) {
		Game.flushLock();
		// Phase keeps the looping choice, so it is recorded even when no Player exists yet.
		data.phase = (short)(looping ? 1 : 0);
		if(data.slots[0] != null && (Player)((SceneData)data.slots[0]).slots[2] != null) {
			Player player = (Player)((SceneData)data.slots[0]).slots[2];
			// -1 loops forever, 1 plays once
			int loopCount = looping ? -1 : 1;
			player.setLoopCount(loopCount);
		}
		ActorLifecycle.releaseLock();
	}

	public static void addToCounter(short amount, SceneData data) {
		SceneData scene = (SceneData)ActorLifecycle.getRootNode().store.slots[6];
		int slot = ActorLifecycle.getInt0(1, data);
		// Adds amount to the counter in root scene slot 33, at the index held in int slot 1 of
		// data.
		int total = ((int[])scene.slots[33])[slot] + amount;
		int target = ActorLifecycle.getInt0(1, data);
		((int[])scene.slots[33])[target] = total;
	}

	/**
	 * Shows the counter value from that same slot 33 array as an animation grid on the slot-6
	 * object.
	 */
	public static void showFrame(SceneData data) {
		SceneData scene = (SceneData)ActorLifecycle.getRootNode().store.slots[6];
		Game.setAnimation(new Grid(((int[])scene.slots[33])[ActorLifecycle.getInt0(1, data)], 1), (GameObject)
				data.slots[6]);
	}

	// Variable-length value: the low bit of each byte marks that another byte follows.
	public static short readVarShort(SceneData data) {
		byte first = ActorLifecycle.readByte(data);
		// The first byte contributes its upper seven bits; the arithmetic shift keeps the sign.
		int value = first >> 1;
		if((first & 1) != 0) {
			byte second = ActorLifecycle.readByte(data);
			// The next seven bits land at bits 7 to 13. First byte 0x05 (2, continue) and second
			// byte 0x06 (3, stop) give 3 << 7 | 2 = 386.
			value = second << 6 & -128 | value & 127;
			if((second & 1) != 0) {
				// A third byte fills bits 14 and up, and the cast to short drops anything above
				// bit 15.
				value = ActorLifecycle.readByte(data) << 13 & -16384 | value & 16383;
			}
		}
		return (short) value;
	}

	/**
	 * Matches are set to null instead of removed, so the indices of other events do not shift.
	 * Type 11 owners clear only the first match and mark themselves paused; other owners clear
	 * every match.
	 */
	public static void removeChild(GameObject child, GameObject owner) {
		if(owner.type != 11) {
			Vector events = owner.events;
			int i = 0;
			while(i < events.size()) {
				if ((GameObject)events.elementAt(i) == child) {
					events.setElementAt(null, i);
				}
				++i;
			}
		} else {
			int index = owner.events.indexOf(child);
			if(index >= 0) {
				owner.events.setElementAt(null, index);
				owner.paused = true;
			}
		}
	}

	/**
	 * Only lists in phase 0 change. A non-empty list attaches the entry before its slot-0 head; an
	 * empty list stores the entry in slot 2 whether or not that slot was already set.
	 */
	public static void linkEntry(SceneData entry, SceneData list) {
		if(list.phase == 0) {
			if(!Game.isEmpty(list)) {
				ActorLifecycle.attach(entry, (SceneData)list.slots[0], list);
			} else {
				if((SceneData)list.slots[2] != null) {
					list.slots[2] = entry;
					return;
				}

				list.slots[2] = entry;
			}
		}
	}

	/**
	 * Type 7 follows children[frame] recursively until it reaches a node whose frame is -1. A
	 * locked type 9 node with a down node resolves to that down node, one step only. Any other
	 * node resolves to itself.
	 */
	private static GameObject resolveTarget(GameObject obj) {
		byte type = obj.type;
		if(type != 7) {
			if(type != 9) {
				return obj;
			}
			if(obj.locked && obj.down != null) {
				obj = obj.down;
			}
			return obj;
		}
		if(obj.frame != -1) {
			obj = ActorLifecycle.resolveTarget(obj.children[obj.frame]);
		}
		return obj;
	}

	/**
	 * Writes state only when byte 5 of data is neither 0 nor 2.
	 */
	private static void adjustVolume(SceneData data) {
		SceneData scene = (SceneData)ActorLifecycle.getRootNode().store.slots[3];
		if(((byte)Game.getShortAt(5, data)) != 0 && ((byte)Game.getShortAt(5, data)) != 2) {
			Game.writeState(ActorLifecycle.getChildAt(2, (SceneData)scene.slots[0]), data);
		}
	}

	/**
	 * Reads a source Layer, copies its offsetX and clipWidth, fills the layer from the byte array
	 * read next, and keeps the source.
	 */
	public static void readEntry(SceneData data, ImageLayer layer) {
		Layer source = (Layer)Game.readObject((byte)-21, true, false, data);
		layer.offsetX = source.offsetX;
		layer.clipWidth = source.clipWidth;
		ActorLifecycle.readInto(source, (byte[])Game.readObject((byte)33, false, false, data), layer);
		layer.source = source;
	}

	/**
	 * Counts the owner's child chain and animates its last node. An empty chain passes -1.
	 */
	public static void appendChar(Grid grid, SceneData data) {
		GameObject owner = (GameObject)data.slots[0];
		GameObject list = (GameObject)data.slots[0];
		short count = 0;
		for(GameObject node = list.child; node != null; node = node.next) {
			++count;
		}

		Game.setAnimation(grid, Game.getNodeAt(count - 1, owner));
	}

	/**
	 * Kind 30 reports int slot 1. Kind 91 is 8 plus the sizes of its int-slot-0 children. Any
	 * other kind is 4 plus int slot 0: kind 91 with plain children of 3 and 5 gives 8 + 7 + 9 =
	 * 24.
	 */
	public static int sizeOf(SceneData data) {
		byte kind = data.flags;
		if(kind != 30) {
			if(kind != 91) {
				return 4 + ActorLifecycle.getInt0(0, data);
			}

			int size = 8;
			for(int i = 0; i < ActorLifecycle.getInt0(0, data); i++) {
				size += ActorLifecycle.sizeOf(((SceneData[])data.slots[1])[i]);
			}
			return size;
		}

		return ActorLifecycle.getInt0(1, data);
	}

	public static void stepPosition(SceneData data) {
		// At or past half of short 14, short 3 moves down by the step in short 21 and int 0 is set
		// to -1. Otherwise it moves up and int 0 is set to 1. With 100, 60 and 5, short 3 becomes
		// 55 and int 0 becomes -1.
		if(Game.getShortAt(3, data) >= (Game.getShortAt(14, data) / 2)) {
			Game.setShortAt(3, (short)(Game.getShortAt(3, data) - Game.getShortAt(21, data)), data);
			Game.setIntAt(0, -1, data);
		} else {
			Game.setShortAt(3, (short)(Game.getShortAt(3, data) + Game.getShortAt(21, data)), data);
			Game.setIntAt(0, 1, data);
		}
	}

	public static void readFlags(SceneData data, GameObject obj) {
		Game.readBounds(data, obj);
		obj.view = (Layer)Game.readObject((byte)-21, true, false, data);
		byte bits = ActorLifecycle.readByte(data);
		// Bits 0 to 3 of the flag byte map to paused, active, locked and ready, in that order.
		obj.paused = (bits & 1) != 0;
		obj.active = (bits & 2) != 0;
		obj.locked = (bits & 4) != 0;
		obj.ready = (bits & 8) != 0;
	}

	public static void setPosition(short x, short y, GameObject obj) {
		// visible is checked both before and after refreshNode, so a change of visible during the
		// refresh still marks the root.
		if(obj.visible) {
			ActorLifecycle.getRootNode().hidden = true;
		}
		obj.posX = x;
		obj.speed = y;
		Game.refreshNode(obj);
		if(obj.visible) {
			ActorLifecycle.getRootNode().hidden = true;
		}
	}

	public static SceneData getSlot(int index) {
		return Game.resolveNode(index, Game.getShortValue(), 0, (SceneData)ActorLifecycle.getRootNode().store.slots[5]);
	}

	/**
	 * Slot 1 takes the entry, slot 3 the next node, and slot 0 is cleared before the columns are
	 * laid out again.
	 */
	private static void attach(SceneData entry, SceneData next, SceneData list) {
		ActorLifecycle.reparent(ActorLifecycle.getRootNode(), ActorLifecycle.getRootNode());
		list.slots[1] = entry;
		list.slots[3] = next;
		list.slots[0] = null;
		Game.layoutColumns((GameObject)list.slots[4], ActorLifecycle.getRootNode().left);
	}

	/**
	 * Parents slot 3 under slot 2 only when slot 3 is set, then applies child slot 8 when that is
	 * set.
	 */
	public static void flush(SceneData data) {
		if(data.slots[3] != null) {
			ActorLifecycle.setParent((GameObject)data.slots[2], (GameObject)data.slots[3]);
		}
		if((SceneData)data.slots[8] != null) {
			Game.applyChild((GameObject)data.slots[3], (SceneData)data.slots[8]);
		}
	}

	/**
	 * Finds the node's predecessor in the owner's child list. If the node was last, owner.parent,
	 * which serves as the tail, moves back to the predecessor.
	 */
	private static void unlinkNode(GameObject node, GameObject owner) {
		GameObject following = node.next;
		GameObject previous = null;
		GameObject current = owner.child;
		while(current != null && node != current) {
			previous = current;
			current = current.next;
		}
		if(following == null) {
			owner.parent = previous;
		}
		if(previous != null) {
			previous.next = following;
		} else {
			owner.child = following;
		}
		node.next = null;
		if(node.visible) {
			ActorLifecycle.getRootNode().hidden = true;
		}
	}

	private static void updateTimer(GameObject obj) {
		// Returns at once unless root scene 9 has phase 0. The root is locked only once, firing
		// rule -115 on its up node if that node exists.
		if(((SceneData)obj.store.slots[9]).phase != 0) {
			return;
		}

		Game.prepareNode(obj);

		GameObject root = ActorLifecycle.getRootNode();
		if(!root.locked) {
			GameObject up = root.up;
			if(up != null) {
				ActorLifecycle.applyRule(up, -115, -1, up);
			}
			root.locked = true;
		}

		ActorLifecycle.exitApp(Game.riskLevel);
	}

	public static void insertNode(SceneData entry, SceneData list) {
		// Slot 1 is the head and slot 2 the tail. A new entry links back to the old tail through
		// its own slot 1, and int 0 keeps the count.
		if ((SceneData) list.slots[1] == null) {
			list.slots[1] = entry;
			list.slots[2] = entry;
		} else {
			entry.slots[1] = (SceneData) list.slots[2];
			list.slots[2] = entry;
		}

		ActorLifecycle.setIntSlot(0, ActorLifecycle.getInt0(0, list) + 1, list);
	}

	private static Grid appendShorts(short[] values, Grid grid) {
		// Strings are zero-terminated. Appending a string to itself returns at once.
		if(grid.shorts == values) {
			return grid;
		}

		int oldLength = ActorLifecycle.arrayLength(grid.shorts);
		int addLength = ActorLifecycle.arrayLength(values);
		int newLength = oldLength + addLength;
		if(newLength + 1 > Game.getSlotCount(grid)) {
			short[] oldShorts = grid.shorts;
			// grow to the next multiple of 16
			grid.shorts = new short[(newLength + 1 >> 4) + 1 << 4];
			short[] newShorts = grid.shorts;
			int i = 0;
			while(true) {
				short value = oldShorts[i];
				newShorts[i] = value;
				if(value == 0) {
					break;
				}
				++i;
			}
		}

		// The terminator is copied as well, which is why addLength + 1 shorts are copied.
		Game.copyShortsUntilZero(grid.shorts, values, oldLength, 0, addLength + 1);
		return grid;
	}

	private static void clearSlots(SceneData data) {
		// The row comes from int slot 21. Each of its entries is released and zeroed, then its
		// count in slot 22 is reset.
		int row = ActorLifecycle.getInt1(21, data);
		for (int i = 0; i < ((int[]) data.slots[22])[row]; i++) {
			ActorLifecycle.releaseEntry((short) ((int[][]) data.slots[36])[row][i], data);
			((int[][]) data.slots[36])[row][i] = 0;
		}
		((int[]) data.slots[22])[row] = 0;
	}

	public static void shuffleOrder(SceneData data) {
		((int[]) data.slots[26])[0] = 5;
		int next = 1;
		int[] order = new int[]{0, 1, 2, 3, 4, 5};
		for (int i = 0; i < 6; i++) {
			short swap = ActorLifecycle.randomShort((short) 0, (short) 5);
			if (i != swap) {
				int temp = order[i];
				order[i] = order[swap];
				order[swap] = temp;
			}
		}
		for (int i = 0; i < 6; i++) {
			if (order[i] != 5) {
				((int[]) data.slots[26])[next] = order[i];
				++next;
			}
		}
	}

	public static int getIndex(SceneData data) {
		int result;
		byte kind = data.flags;
		if(kind != 34) {
			if(kind != 94) {
				// Kinds 77, 11, 26, 63, 82 and 100 keep their index in int slot 1. Every other
				// kind, including 34 and 94, uses int slot 0.
				if(kind != 77 && kind != 11 && kind != 26 && kind != 63 && kind != 82 && kind != 100) {
					result = ActorLifecycle.getInt0(0, data);
				} else {
					result = ActorLifecycle.getInt0(1, data);
				}
			} else {
				result = ActorLifecycle.getInt0(0, data);
			}
		} else {
			result = ActorLifecycle.getInt0(0, data);
		}

		return result;
	}

	public static void reparent(GameObject obj, GameObject owner) {
		GameObject target = ActorLifecycle.resolveTarget(obj);
		GameObject previous = owner.down;
		owner.down = target;
		GameObject node = target;
		int newDepth = 0;
		// Both chains are measured by following target links. A new chain of 3 over a previous
		// chain of 1 passes a delta of 2. The previous down node must not be null, because the
		// do-while dereferences it.
		do {
			++newDepth;
			node = node.target;
		} while(node != null);

		node = previous;
		int oldDepth = 0;
		do {
			++oldDepth;
			node = node.target;
		} while(node != null);

		Game.reparent(previous, target, newDepth - oldDepth);
	}

	public static boolean allSet(SceneData data) {
		// True when the number of the 42 slot-31 entries that are not -1 equals int 11 of the
		// cache.
		int expected = ActorLifecycle.getInt1(11, ((GameObject)data.slots[12]).cache);
		int count = 0;
		for(int i = 0; i < 42; i++) {
			if(((int[])data.slots[31])[i] != -1) {
				++count;
			}
		}

		if(count == expected) {
			return true;
		}

		return false;
	}

	public static void handleEnd(SceneData data) {
		SceneData scene = (SceneData)ActorLifecycle.getRootNode().store.slots[6];
		// Only scene byte 4 = 44 takes this path. Command 0 runs once, before byte 6 is set to 3,
		// and command 27 runs each time.
		if(ActorLifecycle.getByte4(scene) == 44) {
			if(ActorLifecycle.getByte6(scene) != 3) {
				ActorLifecycle.processCommand((byte)0, Game.getNode(scene).flags);
				ActorLifecycle.setByte6((byte)3, scene);
			}
			ActorLifecycle.processCommand((byte)27, scene);
		}

		Game.setIntAt(9, -1, data);
		ActorLifecycle.advanceTurn(data);
	}

	public static void detachNode(GameObject node) {
		GameObject owner = node.target;

		// Moves the node with unlinkNode and then insertAfter, skipped when the owner's head and
		// tail are the same node.
		if(owner.parent != owner.child) {
			ActorLifecycle.unlinkNode(node, owner);
			ActorLifecycle.insertAfter(node, owner);
		}

		if(node.visible) {
			ActorLifecycle.getRootNode().hidden = true;
		}
	}

	public static void setBounds(short left, short top, short width, short height, Layer layer) {
		// Only the origin gets the layer's offsets; width and height are stored as given.
		layer.clipLeft = (short)(left + layer.offsetX);
		layer.clipTop = (short)(top + layer.offsetY);
		layer.clipWidth = width;
		layer.clipHeight = height;
	}

	private static void swapPair(SceneData data) {
		SceneData scene = (SceneData)ActorLifecycle.getRootNode().store.slots[6];
		int first = Game.getValue2(scene);
		int second = Game.getValue8(scene);
		// The two entries are picked by the root scene's values 2 and 8, then pending work is
		// flushed.
		ActorLifecycle.arrangeSlots(((SceneData[])data.slots[14])[first]);
		ActorLifecycle.arrangeSlots(((SceneData[])data.slots[14])[second]);
		Game.flushPending(data);
	}

	// Binary search over records of eight shorts, keyed by the last short of each record.
	public static int findIndex(short key, SceneData data) {
		int low = 0;
		// Records must be sorted ascending by their key, compared unsigned. A 24-short array holds
		// 3 records with keys at 7, 15 and 23. The method returns 65535 when the key is absent.
		int high = (((short[])data.slots[1]).length >> 3) - 1;
		int wanted = key & 65535;
		while(low <= high) {
			int middle = low + high >> 1;
			int current = ((short[])data.slots[1])[(middle << 3) + 7] & 65535;
			if(wanted == current) {
				return middle;
			}
			if(wanted < current) {
				high = middle - 1;
				continue;
			}

			low = middle + 1;
		}

		return 65535;
	}

	public static GameObject findTarget(GameObject obj) {
		GameObject[] children = obj.children;
		// Scans backwards from index - 1 for a visible child whose target chain contains
		// obj.first. If none is found it falls back to child index - 1, so index must be at least
		// 1.
		for(int i = obj.index - 1; i >= 0; i--) {
			if(children[i].visible && ActorLifecycle.containsInChain(children[i].target, obj.first)) {
				return children[i];
			}
		}
		return obj.children[obj.index - 1];
	}

	// Linear congruential generator; the seed is kept in the current state.
	public static int nextRandom(boolean shortRange) {
		int seed = ActorLifecycle.getInt0(0, Game.currentState);
		int result;
		if(!shortRange) {
			// The long branch keeps the full product, returns its upper 32 bits masked to 31 bits,
			// and stores the low 32 bits as the next seed. Seed 0 returns 0 and leaves 2531011.
			long longVal = seed * 214013L + 2531011L;
			result = (int) (longVal >> 32) & 2147483647;
			ActorLifecycle.setIntSlot(0, (int) longVal, Game.currentState);
		} else {
			// The int branch wraps on overflow and returns bits 16 to 30. Seed 0 gives 2531011 >>
			// 16 = 38.
			int next = seed * 214013 + 2531011;
			result = next >> 16 & 32767;
			ActorLifecycle.setIntSlot(0, next, Game.currentState);
		}
		return result;
	}

}
