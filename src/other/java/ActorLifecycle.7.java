/*
 * Tears down actors, steps animation and progress nodes, moves wobbling entries and lays out slot
 * panels. releaseActor switches on the actor kind: it drops slot references, unhooks scene nodes
 * from the root layer through Core.popObject lookups, and recurses into child actors. stepTrack
 * switches on node type: group nodes advance a scaled clock and recurse into the children whose
 * key spans overlap it, keyframe nodes sample and interpolate into the shared Core.counters
 * buffer, and one node type runs a loading state machine. Root-node owner slots serve as shared
 * state for the player, loader, runner, save and handler actors.
 */
import java.util.Vector;

// Actor lifecycle routines: releasing an actor and its children, stepping animation tracks,
// wobbling the heading of an entry and arranging the slot panels.
public final class ActorLifecycle {

	/**
	 * Kinds not listed fall to resetActor; several kinds null references so the objects they held
	 * are no longer reachable from this actor.
	 */
	public static void releaseActor(Actor v) {
		switch (v.kind) {
			case 12 :
			case 43 :
				Core.releaseResources(v);
				break;
			case 15 :
			case 65 :
			case 75 :
				v.slots[9] = null;
				Core.detach(v);
				break;
			case 21 :
				// A pending actor is taken out of the global Vector in globals.slots[6]; otherwise
				// slot 4 is dropped and the method returns. Both paths set status to 0.
				if (isPending(v)) {
					((Vector) Core.globals.slots[6]).removeElement(v);
					v.status = 0;
					break;
				} else {
					v.slots[4] = null;
					v.status = 0;
					return;
				}
			case 36 :
				// Each non-null node in slots 3 to 6 is given a null parent before the reference
				// is dropped, so it also leaves the scene graph.
				if ((Node) v.slots[4] != null) {
					setParent((Node) null, (Node) v.slots[4]);
					v.slots[4] = null;
					v.slots[4] = null;
				}
				if ((Node) v.slots[3] != null) {
					setParent((Node) null, (Node) v.slots[3]);
					v.slots[3] = null;
					v.slots[3] = null;
				}
				if ((Node) v.slots[5] != null) {
					setParent((Node) null, (Node) v.slots[5]);
					v.slots[5] = null;
					v.slots[5] = null;
				}
				if ((Node) v.slots[6] != null) {
					setParent((Node) null, (Node) v.slots[6]);
					v.slots[6] = null;
					v.slots[5] = null;
				}
				break;
			case 40 :
				resetActor(v);
				Core.refreshNode(getRootNode());
				break;
			case 62 :
				// Only the first getInt0(8, v) entries are cleared, so that count must not exceed
				// the array length; it is then set to 0 to match the dropped array.
				if ((Actor[]) v.slots[10] != null) {
					for (int j = 0; j < getInt0(8, v); j++)
						((Actor[]) v.slots[10])[j] = null;
				}
				v.slots[10] = null;
				setIntSlot(8, 0, v);
				resetActor(v);
				break;
			case 16 :
				// Children in slots[2] are released up to the getInt1(10, v) count, while
				// slots[14] is scanned over a fixed 42 entries and must hold at least that many.
				Actor link = Core.getChildLink((Actor) getRootNode().owner.slots[6]);
				removeChild((Node) Core.popObject(100, link), getRootNode().layer);
				for (int j = 0; j < getInt1(10, v); j++) {
					releaseActor(((Actor[]) v.slots[2])[j]);
					((Actor[]) v.slots[2])[j] = null;
					((Actor[]) v.slots[2])[j] = null;
				}
				for (int j = 0; j < 42; j++) {
					if (((Actor[]) v.slots[14])[j] != null) {
						releaseActor(((Actor[]) v.slots[14])[j]);
						((Actor[]) v.slots[14])[j] = null;
						((Actor[]) v.slots[14])[j] = null;
					}
				}
				for (int j = 0; j < 4; j++)
					removeChild((Node) Core.popObject(360 + j, link), getRootNode().layer);
				v.slots[4] = null;
				v.slots[8] = null;
				v.slots[6] = null;
				v.slots[7] = null;
				break;
			case 37 :
				// A complete child first has its state turned off and its child node cleared; it
				// is refreshed and dropped in either case.
				if ((Actor) v.slots[1] != null) {
					if (Core.isComplete((Actor) v.slots[1])) {
						applyState(false, v);
						Core.applyChild((Node) null, v);
					}
					refreshChildren((Actor) v.slots[1]);
					v.slots[1] = null;
				}
				break;
			case 34 :
				v.slots[2] = null;
				break;
			case 42 :
				// Each of the seven child slots is refreshed and cleared only when complete; an
				// incomplete child stays referenced.
				if ((Actor) v.slots[14] != null && Core.isComplete((Actor) v.slots[14])) {
					refreshChildren((Actor) v.slots[14]);
					v.slots[14] = null;
				}
				if ((Actor) v.slots[16] != null && Core.isComplete((Actor) v.slots[16])) {
					refreshChildren((Actor) v.slots[16]);
					v.slots[16] = null;
				}
				if ((Actor) v.slots[19] != null && Core.isComplete((Actor) v.slots[19])) {
					refreshChildren((Actor) v.slots[19]);
					v.slots[19] = null;
				}
				if ((Actor) v.slots[13] != null && Core.isComplete((Actor) v.slots[13])) {
					refreshChildren((Actor) v.slots[13]);
					v.slots[13] = null;
				}
				if ((Actor) v.slots[15] != null && Core.isComplete((Actor) v.slots[15])) {
					refreshChildren((Actor) v.slots[15]);
					v.slots[15] = null;
				}
				if ((Actor) v.slots[17] != null && Core.isComplete((Actor) v.slots[17])) {
					refreshChildren((Actor) v.slots[17]);
					v.slots[17] = null;
				}
				if ((Actor) v.slots[18] != null && Core.isComplete((Actor) v.slots[18])) {
					refreshChildren((Actor) v.slots[18]);
					v.slots[18] = null;
				}
				break;
			case 68 :
			case 106 :
				resetActor(v);
				break;
			case 80 :
				Core.releaseResources(v);
				break;
			case 24 :
				// Scene objects looked up through the player's linked actor are removed from the
				// root layer: 136 to 138, 261 to 263, 139 to 140, 259 to 260, 217 to 218, 224 and
				// 221. The node array in slots[4] is then scanned over 100 entries.
				Actor player = (Actor) getRootNode().owner.slots[6];
				Actor linked = getLinked(player);
				for (int j = 0; j < 3; j++) {
					removeChild((Node) Core.popObject(136 + j, linked), getRootNode().layer);
					removeChild((Node) Core.popObject(261 + j, linked), getRootNode().layer);
				}
				for (int i = 0; i < 2; i++) {
					removeChild((Node) Core.popObject(139 + i, linked), getRootNode().layer);
					removeChild((Node) Core.popObject(259 + i, linked), getRootNode().layer);
				}
				Core.setActive3(false, (Node) Core.popObject(4, getChild15(player)));
				for (int j = 0; j < 2; j++)
					removeChild((Node) Core.popObject(217 + j, linked), getRootNode().layer);
				removeChild((Node) Core.popObject(224, linked), getRootNode().layer);
				removeChild((Node) Core.popObject(221, linked), getRootNode().layer);
				for (int j = 0; j < 100; j++) {
					if (((Node[]) v.slots[4])[j] != null) {
						setParent((Node) null, ((Node[]) v.slots[4])[j]);
						((Node[]) v.slots[4])[j] = null;
						((Node[]) v.slots[4])[j] = null;
					}
				}
				break;
			case 67 :
				Core.detach(v);
				break;
			case 93 :
				// Sub-actors are released recursively before this actor's own resources, then the
				// handler, its inner child, the scene node and the player's child reference are
				// cleared before the root is refreshed.
				if ((Actor) v.slots[8] != null) {
					releaseActor((Actor) v.slots[8]);
					v.slots[8] = null;
				}
				if ((Actor) v.slots[9] != null) {
					releaseActor((Actor) v.slots[9]);
					v.slots[9] = null;
				}
				Core.releaseResources(v);
				Actor handler = (Actor) getRootNode().owner.slots[11];
				markModified(Core.getStateHolder());
				Core.resetHandler(handler);
				Actor inner = (Actor) handler.slots[1];
				if ((Actor) inner.slots[1] != null) {
					refreshChildren((Actor) inner.slots[1]);
					inner.slots[1] = null;
				}
				removeChild((Node) v.slots[2], getRootNode().layer);
				setChildRef((Node) null, (Actor) getRootNode().owner.slots[6]);
				if ((Actor) v.slots[10] != null) {
					refreshChildren((Actor) v.slots[10]);
					v.slots[10] = null;
				}
				Core.refreshNode(getRootNode());
				System.gc();
				break;
			default :
				resetActor(v);
				break;
		}
	}

	/**
	 * time is the node's local time and delta the time elapsed since the previous step; children
	 * receive both clipped to their own span.
	 */
	public static void stepTrack(int time, int delta, Node obj) {
		switch (obj.type) {
			case 2 :
			case 11 : {
				// Advance the clock, scaled by the 16.16 speed, and step each child whose
				// active span overlaps the elapsed interval
				byte readA = 1;
				// readA is 0 only for a running node, meaning not paused and speed nonzero.
				// Otherwise the clock is not advanced, though type 11 still compacts its list
				// below.
				if (!obj.paused && obj.speed != 0)
				    readA = 0;
				if (readA == 0) {
					boolean readB;
					if (obj.speed == 65536)
					    readB = true;
					else
					    readB = false;
					if (!readB) {
						// Speed is 16.16 fixed point, and the fractional remainder is carried in
						// timeFraction. Example: speed 32768 (0.5) and delta 3 add 98304 (1.5), so
						// this step advances 1 and keeps 32768; the next identical step reaches
						// 2.0 and advances 2.
						obj.timeFraction = (obj.timeFraction + (int) ((long) (delta << 16) * obj.speed >> 16));
						int readC = obj.timeFraction >> 16;
						obj.timeFraction = (obj.timeFraction - (readC << 16));
						delta = readC;
					}
					obj.time += delta;
					int readD = obj.time;
					if (obj.type == 11) {
						updateChildren(readD, delta, obj);
					} else {
						if (obj.keys.length == 0) {
							updateChildren(readD, delta, obj);
						} else {
							for (int k = 0; k < obj.children.size(); k++) {
							    Node readObj = (Node) obj.children.elementAt(k);
							    if (readObj != null) {
									// keys holds a start and a length for each child; a length of
									// 32767 marks a span with no end.
									short readE = obj.keys[k * 2];
									short readF = obj.keys[k * 2 + 1];
									short readG = readF != 32767 ? (short) (readE + readF) : (short) 32767;
									int readH = readD - delta;
									int newA = readD;
									// Tests whether the stepped interval [readH, readD] overlaps
									// the child's span [readE, readG].
									if ((readD >= readE && (readH <= readG || readG == 32767)) || (readH >= readE && (readD <= readG || readG == 32767))) {
										// The interval is clipped to the span. Example: start 10,
										// length 5, previous time 12, now 18 gives newA 15, and
										// the child is stepped with time 5 and delta 3.
										if (readE > readH)
										    readH = readE;
										if (readG != 32767 && readG < readD)
										    newA = readG;
										stepTrack(newA - readE, newA - readH, readObj);
									}
								}
							}
						}
					}
				}
				if (obj.type == 11) {
					if (obj.dirty) {
						// Fill each null gap with the last child and shrink the list
						Vector list = obj.children;
						int i;
						// Each null is replaced by the last element and the tail is removed, so
						// the list shrinks and child order is not kept.
						while ((i = list.indexOf(null)) != -1) {
							list.setElementAt((Node) list.elementAt(list.size() - 1), i);
							list.removeElementAt(list.size() - 1);
						}
						obj.dirty = false;
					}
				}
				break;
			}
			case 15 :
			case 10 :
			case 8 : {
			    stepLinked(time, delta, obj.source);
			    break;
			}
			case 13 : {
				if (obj.target == null)
					return;
				// keys[1] is the channel count, keys[5] the loop period and keys[4] the
				// interpolation flag. Channels use counters[0..3] and counters[4..7], so at most
				// four fit.
				short readA = obj.keys[1];
				int[] readN = obj.values;
				short[] readKey = obj.keys;
				short newA = readKey[5];
				int[] newB = Core.counters;
				int idx = time;
				if (newA != 0) {
					// A negative remainder is moved into range. Example: period 100 and time -30
					// gives 70.
					int wrapped = time % newA;
					if (wrapped < 0)
						wrapped += newA;
					idx = wrapped;
				}
				int frame = lookupIndex(idx, readKey);
				Core.decodeSamples(frame, newB, 0, readKey);
				if (readKey[4] == 1) {
					// Interpolate between the samples of the two surrounding keyframes
					Core.decodeSamples(frame + 1, newB, 4, readKey);
					int newC = clampIndex(frame, readKey);
					int newD = clampIndex(frame + 1, readKey);
					// Keyframe times are read at keys[index + 7].
					short newE = readKey[newC + 7];
					int newF = readKey[newD + 7];
					// When the clamped next index falls below the current one, the loop has
					// wrapped, so the next time and idx are moved one period forward.
					if (newC > newD) {
						if (idx < newF)
							idx += newA;
						newF += newA;
					}
					int newG = newF - newE;
					if (newG != 0) {
						// Half the span is added in the numerator's sign before the truncating
						// division, so results round to the nearest value. Example: times 0 and
						// 10, idx 3, samples 100 and 200 give (700 + 600 + 5) / 10 = 130.
						int newH = newG >> 1;
						int newI = newH;
						if (newH < 0) newI = -newH;
						for (int i = 0; i < readA; i++) {
							int newJ = (newF - idx) * newB[i];
							int newK = (idx - newE) * newB[4 + i];
							int newL = newJ + newK;
							int newM = newL < 0 ? -newI + 1 : newI;
							newB[i] = (newL + newM) / newG;
						}
					}
				}
				for (int i = 0; i < readA; i++) {
					readN[i] = newB[i];
				}
				if (obj.target == null)
					return;
				// The first step calls applyEffect with false once before any change check.
				if (obj.started == 0) {
					applyEffect(obj.time, false, obj, obj.target);
					obj.started = 1;
				}
				boolean newO = false;
				// values[8..11] are compared with the new values[0..3]. The effect is applied
				// again only when one differs or none has been applied yet.
				if (obj.applied != 0) {
					for (int i = 0; i < 4; i++) {
						if (obj.values[8 + i] != obj.values[i]) {
							newO = true;
							break;
						}
					}
				} else {
					newO = true;
				}
				if (newO) {
					applyEffect(obj.time, true, obj, obj.target);
					copyOffsets(8, 0, obj);
					obj.applied = 1;
				}
				break;
			}
			case 19 : {
			    // Progress slot 0 holds the stage: 0 builds the loader, 1 waits for it, 3 merges
			    // saves, 4 builds the runner, 5 waits for it, 7 releases and dispatches, and 8
			    // removes this node. The checks are sequential, so several stages can pass in one
			    // call.
			    Actor progress = (Actor) obj.owner.slots[0];
				if (progress == null)
					return;
				Node root = getRootNode();
				Actor loader = (Actor) root.owner.slots[7];
				int m = getInt0(0, progress);
				Actor runner = (Actor) root.owner.slots[12];
				if (m == 0) {
					Core.buildNode(loader);
					m = 1;
				}
				if (m == 1) {
					if (Core.isComplete(loader)) {
						applyState(true, loader);
						m = 3;
					}
				} else {
					if (m == 3) {
						final Actor saves = (Actor) root.owner.slots[3];
						saveToStore(0, (Actor) saves.slots[0]);
						saveToStore(0, (Actor) saves.slots[1]);
						// The save with the larger int slot 1 stays at position 0 after
						// Core.copyInto runs between the two records; position 1 is cleared in
						// both branches.
						if (getInt0(1, (Actor) saves.slots[1]) > getInt0(1, (Actor) saves.slots[0])) {
							final SaveData older = (SaveData) ((Actor) saves.slots[0]).slots[2];
							final SaveData newer = (SaveData) ((Actor) saves.slots[1]).slots[2];

							Core.copyInto(older, newer);
							saves.slots[0] = null;
							saves.slots[0] = (Actor) saves.slots[1];
							saves.slots[1] = null;
						} else {
							final SaveData newer = (SaveData) ((Actor) saves.slots[1]).slots[2];
							final SaveData older = (SaveData) ((Actor) saves.slots[0]).slots[2];
							Core.copyInto(newer, older);
							saves.slots[1] = null;
						}
						setPairVisible(0, saves);
						m = 4;
					}
				}
				if (m == 4) {
					short m2 = ((Actor) root.owner.slots[10]).code;
					// A code of 2 asks Core.detectLocale, and the current value is changed only
					// when the result is neither 1 nor 2 and differs from it.
					if (m2 == 2) {
						m2 = Core.detectLocale();
					}
					if (m2 != 2 && m2 != 1 && m2 != Core.getShortValue()) {
						Core.setCurrentValue(m2);
					}
					Core.buildNode(runner);
					m = 5;
				}
				if (m == 5 && Core.isComplete(runner)) {
					Core.execute(runner);
					m = 7;
				}
				if (m == 7) {
					final Actor flags = (Actor) root.owner.slots[16];
					// Bit 0 of the flags makes this release block run once; later passes only
					// dispatch.
					if ((getInt0(0, flags) & 1) == 0) {
						final Node current = getRootNode();
						final Actor store = (Actor) current.owner.slots[5];
						Core.releaseNodeTree(-2146500583, store);
						Core.releaseNodeTree(786456, store);
						final Actor handlers = (Actor) current.owner.slots[11];
						Core.releaseNodeTree(131076, store);
						final Actor inner = (Actor) handlers.slots[1];
						if ((Actor) inner.slots[0] == null) {
							final Actor slot = getSlot(131076);
							inner.slots[0] = slot;
						}
						setIntSlot(0, getInt0(0, flags) | 1, flags);
					}
					Core.dispatchState(-102, (Actor) root.owner.slots[4]);
					m = 8;
				}
				setIntSlot(0, m, progress);
				if (getInt0(0, progress) == 8) {
					removeChild(obj, getRootNode().layer);
					obj.owner.slots[0] = null;
				}
				break;
			}
		}
	}

	private static void wobbleHeading(int aIndex, boolean advance, Actor v) {
		// savedFrame is the entry's time plus 6, and numFrames is one less than the frame data
		// length divided by 8.
		final int savedFrame = ((Node[]) v.slots[4])[aIndex].time + 6;
		final int numFrames = (((Node[]) v.slots[4])[aIndex].sequence.frames.length >> 3) - 1;
		if (!advance) {
			// The wobbled x is not stored in this branch, so each step offsets from the same base
			// x while y accumulates the vertical step from slots[8].
			final int jx = randomRange(0, 3);
			int px = ((short[][]) v.slots[10])[aIndex][0] + (sinFixed(16, Core.fixedDivide(16,
					((int[]) v.slots[7])[aIndex] << 16))
					* jx >> 16);
			((int[]) v.slots[7])[aIndex] += randomRange(0, 20);
			// The angle in slots[7] grows by a random amount and is reduced by 360 once it passes
			// 360.
			if (((int[]) v.slots[7])[aIndex] > 360) {
				final int[] array = (int[]) v.slots[7];
				array[aIndex] -= 360;
			}
			final short py = (short) (((short[][]) v.slots[10])[aIndex][1] + ((int[]) v.slots[8])[aIndex]);
			((short[][]) v.slots[10])[aIndex][1] = py;
			// A frame past the end is wrapped by subtracting numFrames once.
			final int advanceFrames = (savedFrame > numFrames) ? (savedFrame - numFrames) : savedFrame;
			// Once y reaches 320, the entry is handed to Core.spawnUnit instead of being moved.
			if (py < 320) {
				Core.setPosition2((short) px, py, ((Node[]) v.slots[4])[aIndex]);
				Core.setFrameIndex(advanceFrames, ((Node[]) v.slots[4])[aIndex]);
			} else {
				Core.spawnUnit(aIndex, (short) -1, (short) 0, false, v);
				return;
			}
		} else {
			final int jx = randomRange(0, 2);
			int px = ((short[][]) v.slots[10])[aIndex][0] + (sinFixed(16, Core.fixedDivide(16,
					((int[]) v.slots[7])[aIndex] << 16))
					* jx >> 16);
			final int py = ((short[][]) v.slots[10])[aIndex][1];
			final int ang = Core.fixedDivide(16, ((int[]) v.slots[7])[aIndex] << 16);
			// 16.16 fixed-point cosine: fold the angle into [0, pi/2], then a polynomial
			final int pi = 205887;
			final int halfPi = pi >> 1;
			final int twoPi = pi << 1;
			int mod = ang;
			// Folds the angle into [0, 2pi] by whole turns.
			if (ang < 0) {
				do {
					mod += twoPi;
				} while (mod < 0);
			} else {
				if (ang > twoPi) {
					do {
						mod -= twoPi;
					} while (mod > twoPi);
				}
			}
			int sign = 1;
			// Each quadrant is mapped into [0, pi/2]. The second and third quadrants give a
			// negative sign, and the fourth reflects with a positive sign.
			if (mod > pi) {
				if (mod > pi + halfPi) {
					mod = (pi << 1) - mod;
				} else {
					mod -= pi;
					sign = -1;
				}
			} else {
				if (mod > halfPi) {
					mod = pi - mod;
					sign = -1;
				}
			}
			final int sq = (int) ((long) mod * mod >> 16);
			// Computes 1 + x^2 (c2 x^2 - c1) in 16.16 with a 64-bit intermediate; at angle 0 it
			// gives 65536, which is 1.0.
			final int mag = (int) ((long) sq * ((int) ((long) sq * 2428 >> 16) - 32551) >> 16) + 65536;
			final int off = sign * mag;
			final int y = py + (off * jx >> 16);
			((short[][]) v.slots[10])[aIndex][1] = (short) y;
			((short[][]) v.slots[10])[aIndex][0] = (short) px;
			// The frame is set only when savedFrame is within range; otherwise only the position
			// changes.
			if (savedFrame > numFrames) {
				Core.setPosition2((short) px, (short) y, ((Node[]) v.slots[4])[aIndex]);
			} else {
				Core.setPosition2((short) px, (short) y, ((Node[]) v.slots[4])[aIndex]);
				Core.setFrameIndex(savedFrame, ((Node[]) v.slots[4])[aIndex]);
			}
		}
	}

	/**
	 * Kind 36 only shows its frame. Other kinds pick effects using the offset in the player's
	 * slots[26] for the current variant.
	 */
	public static void arrangeSlots(Actor v) {
		if (v.kind != 36) {
			final Actor player = (Actor) getRootNode().owner.slots[6];
			final byte mode = getByte4(player);
			final Actor linked = getLinked(player);
			final byte variant = Core.getByteValue2(player);
			final int offset = ((int[]) player.slots[26])[variant];
			Node background;
			Effect backgroundEffect;
			Node badge;
			Effect badgeEffect;
			Node first;
			Node second;
			Node third;
			short[] points;
			short[] dots;
			background = (Node) Core.popObject(0, linked);
			backgroundEffect = (Effect) Core.popObject(1 + offset, linked);
			setEffect(backgroundEffect, background);
			Core.setActive3(true, background);
			badge = (Node) Core.popObject(8, linked);
			badgeEffect = (Effect) Core.popObject(207 + offset, linked);
			setEffect(badgeEffect, badge);
			points = new short[2];
			dots = new short[2];
			// Each panel is resized to width keys[0], and its x is moved left by half the growth
			// over the first makePair value, which keeps it centred. Example: posX 100, old value
			// 40 and new width 60 give x 90.
			first = (Node) Core.popObject(174, linked);
			points[0] = first.keys[0];
			dots[0] = (short) (first.posX - (points[0] - Core.makePair(first.width, first.height)[0]) / 2);
			dots[1] = Core.makePair(first.posX, first.posY)[1];
			points[1] = Core.makePair(first.width, first.height)[1];
			setPosition(points[0], points[1], first);
			Core.setPosition2(dots[0], dots[1], first);
			second = (Node) Core.popObject(175, linked);
			points[0] = second.keys[0];
			dots[0] = (short) (second.posX - (points[0] - Core.makePair(second.width, second.height)[0]) / 2);
			dots[1] = Core.makePair(second.posX, second.posY)[1];
			points[1] = Core.makePair(second.width, second.height)[1];
			setPosition(points[0], points[1], second);
			Core.setPosition2(dots[0], dots[1], second);
			third = (Node) Core.popObject(176, linked);
			points[0] = third.keys[0];
			dots[0] = (short) (third.posX - (points[0] - Core.makePair(third.width, third.height)[0]) / 2);
			dots[1] = Core.makePair(third.posX, third.posY)[1];
			points[1] = Core.makePair(third.width, third.height)[1];
			setPosition(points[0], points[1], third);
			Core.setPosition2(dots[0], dots[1], third);
			// All three panels are hidden first, so at most one is shown again below, and modes
			// not listed leave all three hidden.
			Core.setActive3(false, first);
			Core.setActive3(false, second);
			Core.setActive3(false, third);
			switch (mode) {
				case 19 :
				case 21 :
				case 25 :
					// These modes set focus only when the player's slot status is nonzero and the
					// short at index 1 is 0.
					if (getSlotByIndex(player).status != 0 && Core.getShortAt(1, player) == 0) {
						Core.setFocusState(true, v);
					}
					Core.setActive3(true, second);
					break;
				case 30 :
				case 23 :
				case 24 :
				case 40 :
				case 41 :
					Core.setFocusState(true, v);
					Core.setActive3(true, second);
					break;
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 8 :
				case 9 :
				case 10 :
				case 11 :
				case 12 :
				case 13 :
					Core.setActive3(true, first);
					break;
				case 34 :
				case 31 :
				case 33 :
				case 35 :
				case 36 :
				case 37 :
				case 38 :
				case 39 :
				case 42 :
				case 48 :
				case 49 :
				case 50 :
				case 51 :
				case 52 :
					Core.setActive3(true, third);
					break;
			}
		} else
			showFrame(v);
	}

}
