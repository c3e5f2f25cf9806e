/*
 * Static game and interface routines share one pattern: each takes a ModelData, branches on its
 * tag, state or type, and reaches shared screens through BrowserCore.rootNode().renderer.slots.
 * Key and command handlers route input. Column, node and scroll routines position units.
 * resolveRound settles one dice exchange between the units in model.slots[8] and [9].
 * ensurePlaying fits a Player into a four-entry table. readRecord loads or prepares a record
 * buffer, and resumeState advances a staged decode, its state moving 1, then 2 or 3, then 4, then
 * 6.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so every caller shares the fields below.
 */
public final class Chooser
{
	public static byte[] cacheBytes;
	public static boolean enabled = true;
	public static GameCanvas renderer;
	public static risk riskState;
	public static Object lock;
	public static byte[] buffer;
	public static int[] counts;
	public static short[] shortTable;
	public static Drawable drawable;
	public static Unit currentUnit;
	public static byte[] scratch;
	public static short counter;
	public static boolean busy;
	public static ModelData root;
	
	/**
	 * Returns the result of BrowserCore.checkFlag for the key; some tags first act on the key,
	 * substitute -103, or do not call checkFlag at all.
	 */
	public static boolean evaluateKey(int key, ModelData model)
	{
		boolean doKeySignal = false;
		
		switch (model.tag)
		{
		case 18:
			{
				boolean doBlockPoly = false;
				boolean doServerMessage = false;
				
				// Both conditions are evaluated before checkFlag runs, so they reflect state as it
				// was before the key was handled.
				if (key == -80)
				{
					doBlockPoly = !isActive();
				}
				
				if (key == -87)
				{
					doServerMessage = !isEnabledFlag(BrowserCore.cachedByte());
				}
				
				doKeySignal = BrowserCore.checkFlag(key);
				
				ModelData flagBytes = (ModelData) BrowserCore.rootNode().renderer.slots[11];
				
				if (doBlockPoly)
				{
					setFlagStack(0, false, flagBytes);
				}
				
				if (doServerMessage)
				{
					BrowserCore.tryDispatch(700);
				}
				
				break;
			}
			
		case 86:
		case 85:
		case 87:
		case 25:
			doKeySignal = BrowserCore.checkFlag(key);
			
			break;
			
		case 98:
			doKeySignal = BrowserCore.checkFlag(key);
			
			break;
			
		default:
			doKeySignal = BrowserCore.checkFlag(key);
			
			break;
			
		case 83:
			doKeySignal = BrowserCore.checkFlag(key);
			
			// Unhandled keys in this range are mapped to a code and retried as -103
			if (!doKeySignal && key <= -111 && key >= -128)
			{
				ModelData d0 = (ModelData) BrowserCore.rootNode().renderer.slots[15];
				
				short code = (short) mapCode(key);
				
				BrowserCore.writeToSlotTen(code);
				
				BrowserCore.setSpeed(code, d0);
				
				doKeySignal = BrowserCore.checkFlag(-103);
			}
			
			break;
			
		// Every case from here up to case 83, plus the default, does nothing but pass the key
		// straight to checkFlag.
		case 75:
			doKeySignal = BrowserCore.checkFlag(key);
			
			break;
			
		case 12:	
			// The plain key is checked first; for -80 and -81 that result is then replaced by the
			// -103 check.
			doKeySignal = BrowserCore.checkFlag(key);
			
			if (key == -80 || key == -81)
			{
				doKeySignal = BrowserCore.checkFlag(-103);
			}
			
			break;
			
		case 73:
			// Items 4, 5 and 6 of model.slots[5] are used as units; the key matches when it is -77
			// or equals the phase of item 5 or 6. Key 0 never matches.
			Unit clickedUnit1 = (Unit) getItem(5, (ModelData) model.slots[5]);
			Unit clickedUnit2 = (Unit) getItem(6, (ModelData) model.slots[5]);
			
			if (key != 0 && (key == -77 || key == clickedUnit1.phase || key == clickedUnit2.phase))
			{
				Packet str = (Packet) ((ModelData) BrowserCore.rootNode().renderer.slots[12]).slots[1];
				// The selected entry is indexed by the timer of the unit in model.slots[9], and
				// its packet is appended to shared slot 12.
				Packet selectedStr = (Packet) ((ModelData[]) model.slots[10])[((Unit) model.slots[9]).timer].slots[1];
				
				appendBuffer(selectedStr, str);
				
				Unit clickedUnit3 = (Unit) getItem(4, (ModelData) model.slots[5]);
				
				// When score is 0 or less, checkFlag is not called and false is returned.
				if (clickedUnit3.score > 0)
				{
					doKeySignal = BrowserCore.checkFlag((int) getNodeAt(clickedUnit3.timer, clickedUnit3).phase);
				}
			} else
			{
				doKeySignal = BrowserCore.checkFlag(key);
			}
			
			break;
			
		}
		
		return doKeySignal;
	}
	
	/**
	 * Sets state 1 on the target model for most tags and forwards the key to shared screens.
	 */
	public static void handleCommand(int key, ModelData model)
	{
		switch (model.tag)
		{
			
		case 4:
			model.state = 1;
			
			break;
			
		case 37:
			model.state = 1;
			
			ModelData lowerGui = (ModelData) BrowserCore.rootNode().renderer.slots[9];
			
			// The recursive call uses key 0 and dispatches on whatever tag slots[9] holds.
			handleCommand(0, lowerGui);
			
			break;
			
		case 9:
			model.state = 1;
			
			BrowserCore.setIntSlot(1, key, model);
			
			execute(model);
			
			BrowserCore.addToList((Unit) model.slots[1]);
			
			break;
			
		case 66:
			// sizeOf selects a sub-action from 10 to 14; every branch, including an unmatched
			// value, still ends with handleAction(-100).
			int keyCode = sizeOf(model);
			
			Unit clickedUnit1 = BrowserCore.rootNode();
			
			ModelData lowerBuffer = (ModelData) clickedUnit1.renderer.slots[12];
			
			if (keyCode == 10)
			{
				if (key == 0 || key == 1 || key == 2 || key == 3)
				{
					// Products load only when the key differs from the value already in int slot
					// 4.
					if (readInt(4, lowerBuffer) != key)
					{
						BrowserCore.loadProducts(key, lowerBuffer);
					}
				}
			} else if (keyCode == 11)
			{
				if (key == 0 || key == 1 || key == 2)
					BrowserCore.setIntSlot(0, key, lowerBuffer);
			} else if (keyCode == 12)
			{
				if (key == 0 || key == 1 || key == 2)
					BrowserCore.setIntSlot(1, key, lowerBuffer);
			} else if (keyCode == 13)
			{
				// Clamp the value to 0..slot 5
				if (key < 0)
					BrowserCore.setIntSlot(2, 0, lowerBuffer);
				else if (key > readInt(5, lowerBuffer))
					BrowserCore.setIntSlot(2, readInt(5, lowerBuffer), lowerBuffer);
				else
					BrowserCore.setIntSlot(2, key, lowerBuffer);
				
				execute(lowerBuffer);
			} else if (keyCode == 14)
			{
				// Rotate the entries one place towards the front
				int numLanguages = readInt(2, lowerBuffer) - 1;
				
				// Each pass swaps neighbours, so entry 0 travels to the last index. With int slot
				// 2 equal to 4, [A,B,C,D] becomes [B,C,D,A].
				for (int k = 0; k < numLanguages; k++)
				{
					Packet tempStr = ((Packet[]) lowerBuffer.slots[2])[k];
					
					((Packet[]) lowerBuffer.slots[2])[k] = ((Packet[]) lowerBuffer.slots[2])[k + 1];
					((Packet[]) lowerBuffer.slots[2])[k + 1] = tempStr;
				}
			}
			
			BrowserCore.handleAction(-100, (ModelData) clickedUnit1.renderer.slots[4]);
			
			break;
			
		case 84:
			BrowserCore.handleAction(key, (ModelData) BrowserCore.rootNode().renderer.slots[4]);
			
			break;
			
		case 91:
			Unit selectedUnit3 = BrowserCore.rootNode();
			
			if (key < 4)
			{
				// The key indexes the short table in slot 0 of shared slot 10; that entry is
				// written before action -99 runs.
				BrowserCore.writeToSlotTen(((short[]) ((ModelData) selectedUnit3.renderer.slots[10]).slots[0])[key]);
				
				BrowserCore.handleAction(-99, (ModelData) selectedUnit3.renderer.slots[4]);
			}
			
			break;
			
		default:
			Unit current = BrowserCore.rootNode();
			
			// Marks child 0 of the first node under shared slot 3 before the root unit is
			// refreshed.
			BrowserCore.getChildAt(0, (ModelData) ((ModelData) current.renderer.slots[3]).slots[0]).state = 1;
			
			new ModelData(21);
			System.currentTimeMillis();
			
			BrowserCore.refreshUnit(current);
			
			break;
		}
	}
	
	/**
	 * Places or hides one marker unit for each of the six neighbours of entry val in
	 * model.slots[10].
	 */
	public static void updateColumns(int val, boolean isHorizontal, boolean shouldAnimate, ModelData model)
	{
		int neighborVal = 0;
		
		int slotVal = getSlotValue(((ModelData[]) model.slots[10])[val]);
		
		ModelData curGui = BrowserCore.getChild((ModelData) BrowserCore.rootNode().renderer.slots[6]);
		
		Packet layoutStr = (Packet) getItem(84 + val, curGui);
		Packet slotConstraints = (Packet) getItem(126 + val, curGui);
		
		setInt(3, 1, model);
		setInt(4, 1, model);
		
		for (int k = 0; k < 6; k++)
		{
			// The stored direction is read before this pass overwrites it with slotIndex, so the
			// offset uses the value from the previous call.
			int newDirection = ((int[]) model.slots[11])[k]; 
			int neighborUnitId = ((int[]) ((ModelData[]) model.slots[10])[val].slots[5])[k];
			
			// neighborVal changes only for an existing neighbour; the condition below checks
			// existence again, so a leftover value is never used alone.
			if (neighborUnitId >= 0 && ((ModelData[]) model.slots[10])[neighborUnitId] != null)
				neighborVal = getSlotValue(((ModelData[]) model.slots[10])[neighborUnitId]);
			
			// Horizontal mode marks neighbours whose slot value differs; the other mode marks
			// those whose value matches.
			if (shouldAnimate && neighborUnitId >= 0 && ((ModelData[]) model.slots[10])[neighborUnitId] != null && ((isHorizontal && slotVal != neighborVal) || (!isHorizontal && slotVal == neighborVal)))
			{
				int exceptionDirection = 0;
				
				// The horizontal shift is plus or minus short 9, following the sign of int field
				// 0, and is zero when that field is 0.
				if (BrowserCore.getIntField(0, model) < 0)
				{
					exceptionDirection = -readShort(9, model);
				} else if (BrowserCore.getIntField(0, model) > 0)
				{
					exceptionDirection = readShort(9, model);
				}
				
				// The marker starts at the half-size point of the unit in slots[5], shifted by how
				// far the layout point lies from the model position.
				short colFocusSlotX = (short) (((Unit) model.slots[5]).speed / 2 - (model.count - layoutStr.shortsAt[k * 2]) + exceptionDirection);
				short colFocusSlotY = (short) (((Unit) model.slots[5]).length / 2 - (readShort(0, model) - layoutStr.shortsAt[k * 2 + 1]));
				
				short slotIndex = (short) slotConstraints.shortsAt[k];
				
				setLayer((Drawable) getItem(22 + slotIndex, curGui), ((Unit[]) model.slots[6])[k]);
				
				short multiplier = (short) BrowserCore.getIntField(3, model);
				short offsetY = (short) BrowserCore.getIntField(3, model);
				
				// Both offsets start at int field 3. Directions 1 and 5 drop the horizontal part
				// and 3 and 7 the vertical. Directions 0 to 2 point up and 0, 6 and 7 point left,
				// so direction 0 with field 3 at 4 gives (-4, -4).
				if (newDirection == 1 || newDirection == 5)
					multiplier = 0;
				
				if (newDirection == 3 || newDirection == 7)
					offsetY = 0;
				
				if (newDirection == 0 || newDirection == 1 || newDirection == 2)
				{
					offsetY *= -1;
				}
				
				if (newDirection == 0 || newDirection == 6 || newDirection == 7)
				{
					multiplier *= -1;
				}
				
				BrowserCore.setBounds((short) (colFocusSlotX + multiplier), (short) (colFocusSlotY + offsetY), ((Unit[]) model.slots[6])[k]);
				
				setStatus(true, ((Unit[]) model.slots[6])[k]);
				
				((int[]) model.slots[11])[k] = slotIndex;
			} else
			{
				setStatus(false, ((Unit[]) model.slots[6])[k]);
			}
		}
	}
	
	/**
	 * Returns true only when one side's count falls to its floor. It returns false without rolling
	 * while the mover is still away from the defender.
	 */
	public static boolean resolveRound(ModelData model)
	{
		ModelData main = (ModelData) BrowserCore.rootNode().renderer.slots[6];
		
		// While the flag in main is set and the mover's count or short 0 differs from the
		// defender's priority or count, the unit is set moving instead of fighting.
		if (!BrowserCore.isFlagZero(main) && (model.count != ((ModelData) model.slots[9]).priority || readShort(0, model) != ((ModelData) model.slots[9]).count))
		{
			model.limit = 1;
			
			chooseTarget(readField8(main), model);
			model.priority = 1;
			
			BrowserCore.stepMotion(0, model);
			
			return false;
		}
		
		int attackDice = readField18(main);
		int defenseDice = readField19(main);
		
		int[] attackerRolls = new int[3];
		attackerRolls[0] = -1;
		attackerRolls[1] = -1;
		attackerRolls[2] = -1;
		
		int[] defenderRolls = new int[2];
		defenderRolls[0] = -1;
		defenderRolls[1] = -1;
		
		BrowserCore.resetSlots(main);
		
		// Attack uses up to three dice and defence two when more than one is available. For
		// example, 5 and 3 give three attack dice and two defence dice.
		int attackDiceCount = attackDice < 3 ? attackDice : 3;
		int defenseDiceCount = defenseDice > 1 ? 2 : 1;
		
		for (int z = 0; z < attackDiceCount; z++)
			attackerRolls[z] = randomShort((short) 1, (short) 6);
		
		// Despite its name, this is a fresh roll that becomes a defender die.
		short highestAttackerRoll = randomShort((short) 1, (short) 6);
		
		if (defenseDiceCount == 1)
			defenderRolls[0] = highestAttackerRoll;
		else
		{
			short secondRoll = randomShort((short) 1, (short) 6);
			
			// The defender's two dice are placed high first, so both sides are compared highest to
			// highest.
			if (highestAttackerRoll > secondRoll || highestAttackerRoll == secondRoll)
			{
				defenderRolls[0] = highestAttackerRoll;
				defenderRolls[1] = secondRoll;
			} else
			{
				defenderRolls[0] = secondRoll;
				defenderRolls[1] = highestAttackerRoll;
			}
		}
		
		// Sort the attacker's rolls in descending order
		boolean needsSort = true;
		
		while (needsSort == true)
		{
			needsSort = false;
			
			for (int k = 0; k < attackDiceCount - 1; k++)
			{
				if (attackerRolls[k + 1] > attackerRolls[k])
				{
					int temp = attackerRolls[k + 1];
					
					attackerRolls[k + 1] = attackerRolls[k];
					attackerRolls[k] = temp;
					
					needsSort = true;
				}
			}
		}
		
		// Sorted rolls are published to main.slots[21] and [25] for display; unused entries keep
		// their previous values.
		for (int z = 0; z < attackDiceCount; z++)
			((int[]) main.slots[21])[z] = attackerRolls[z];
		
		for (int z = 0; z < defenseDiceCount; z++)
			((int[]) main.slots[25])[z] = defenderRolls[z];
		
		boolean isRoundOver = false;
		
		ModelData attacker = (ModelData) model.slots[8];
		ModelData defender = (ModelData) model.slots[9];
		
		// Field 3 of main stays -1 unless a side is eliminated: 0 when the defender falls, 1 when
		// the attacker falls.
		setField3(-1, main);
		
		// A single attack die is compared against only the defender's highest die.
		if (attackDiceCount == 1)
			defenseDiceCount = 1;
		
		for (int k = 0; k < defenseDiceCount; k++)
		{
			// Ties go to the defender: the attacker wins a pair only with a strictly higher roll.
			// Counters 33 and 34 are indexed by getSlotValue of the winner and loser respectively.
			if (defenderRolls[k] < attackerRolls[k])
			{
				BrowserCore.addToTable((short) -1, defender);
				
				int attId = getSlotValue(attacker);
				int defId = getSlotValue(defender);
				
				((int[]) main.slots[33])[attId] += 1;
				((int[]) main.slots[34])[defId] += 1;
				
				if (BrowserCore.getSlotValue(defender) == 0)
				{
					setField3(0, main);
					BrowserCore.setByteField((byte) 0, main);
					
					isRoundOver = true;
					
					break;
				}
				
				ModelData mLoader = getUnit(main).panel;
				
				BrowserCore.goToPage(sizeOfEntry(model), mLoader);
				
			} else
			{
				BrowserCore.addToTable((short) -1, attacker);
				
				int attId = getSlotValue(defender);
				int defId = getSlotValue(attacker);
				
				((int[]) main.slots[33])[attId] += 1;
				((int[]) main.slots[34])[defId] += 1;
				
				// The attacker must keep one, so it stops when its value minus one reaches zero;
				// the defender stops at zero.
				if (BrowserCore.getSlotValue(attacker) - 1 == 0)
				{
					setField3(1, main);
					BrowserCore.setByteField((byte) 1, main);
					
					isRoundOver = true;
					
					break;
				}
				
			}
		}
		
		// Playback stops on both sides only when neither side was eliminated.
		if (BrowserCore.readField3(main) == -1)
		{
			stopPlayback(attacker);
			stopPlayback(defender);
		}
		
		return isRoundOver;
	}
	
	/**
	 * Ensures the player held by model.slots[0] is prefetched and assigned a table entry, then
	 * starts it. State 200 is Player.REALIZED and 300 is Player.PREFETCHED.
	 */
	public static void ensurePlaying(ModelData model)
	{
		ModelData mLoader = (ModelData) model.slots[0];
		
		if (getPlayerState(mLoader) == 200 && ((Player) mLoader.slots[2] != null || BrowserCore.startPlayer(mLoader)))
		{
			ModelData manager = getSingleton();
			
			boolean canPreempt = true; 
			boolean ready = false; 
			
			// The loop repeats until the player reaches PREFETCHED or no entry can be found. On
			// every normal path through the attempt block, each acquireLock call is matched by one
			// decrementCounter call.
			while (!ready)
			{
				BrowserCore.acquireLock();
				
				attempt:
				{
					try
					{
						if (((Player) mLoader.slots[2]).getState() != 300)
						{
							ModelData queue = (ModelData) manager.slots[0];
							String tar = (String) mLoader.slots[1];
							// After a failed attempt, canPreempt is false, so later passes skip
							// free entries and consider only occupied ones.
							boolean mayEvict = canPreempt;
							
							int leastScore = Integer.MAX_VALUE;
							int leastId = -1;
							
							ModelData[] loaders = (ModelData[]) queue.slots[1];
							
							BrowserCore.acquireLock();
							
							int k = 0;
							
							while (true)
							{
								int slotId;
								
								choose:
								{
									if (k < 4)
									{
										if (loaders[k] != null)
										{
											// Oldest slot wins; slots holding another resource are heavily penalised
											int temp = ((int[]) queue.slots[2])[k] + ((String) loaders[k].slots[1] == tar ? 0 : 0x70000000);
											
											if (temp < leastScore)
											{
												leastScore = temp; 
												leastId = k;
											}
											
											k++;
											continue;
										}
										
										if (!mayEvict)
										{
											k++;
											continue;
										}
										
										// A free slot is taken directly
										decrementCounter();
										slotId = k;
									} else if (leastId != -1)
									{
										ModelData bestLoader = loaders[leastId];
										
										// Only board 0 is checked for holding the chosen loader;
										// if it does, the loader is removed from the queue list
										// and deallocated.
										for (int k1 = 0; k1 < 1; k1++)
										{
											if (((Board) ((Board[]) getSingleton().slots[1])[k1].tertiary.slots[1]).primary == bestLoader)
											{
												BrowserCore.acquireLock();
												
												try
												{
													BrowserCore.removeFromList(bestLoader, (ModelData) getSingleton().slots[0]);
													((Player) bestLoader.slots[2]).deallocate();
												} catch (Throwable e1)
												{
												}
												
												decrementCounter();
												decrementCounter();
												
												slotId = leastId;
												break choose;
											}
										}
										
										// Otherwise the loader is released, or flushed when its
										// tag is 47.
										if (bestLoader.tag != 47)
										{
											BrowserCore.releasePlayer(bestLoader);
										} else
										{
											flushBuffer(bestLoader);
										}
										
										decrementCounter();
										slotId = leastId;
									} else
									{
										decrementCounter();
										slotId = leastId;
									}
								}
								
								// -1 means no loader was held and no free entry was taken, so the
								// loop exits and the pass counts as done.
								if (slotId == -1)
								{
									break; 
								}
								
								((Player) mLoader.slots[2]).prefetch();
								
								ModelData tqm = (ModelData) manager.slots[0];
								
								BrowserCore.acquireLock();
								
								((ModelData[]) tqm.slots[1])[slotId] = mLoader;
								int[] codes = (int[]) tqm.slots[2];
								// Int slot 0 of the queue is a running counter. Each newly placed
								// entry gets the next code, so lower codes mark entries placed
								// earlier.
								int newCode = readInt(0, tqm);
								
								BrowserCore.setIntSlot(0, newCode + 1, tqm);
								
								codes[slotId] = newCode;
								
								decrementCounter();
								
								// Check the player's state again on the next pass
								break attempt;
							}
						}
						
						ready = true; 
						
					} catch (Throwable e1)
					{
						canPreempt = false; 
					}
				}
				
				decrementCounter();
			}
		}
		
		BrowserCore.acquireLock();
		
		try
		{
			// The player starts only when prefetched, phase is 0 and the singleton's visible flag
			// is clear; any exception here is swallowed.
			if (getPlayerState(mLoader) == 300 && model.phase == 0 && !BrowserCore.isVisibleFlag(getSingleton()))
			{
				setVolumeLevel(model);
				
				if (model.limit != 0)
				{
					model.limit = 0;
				}
				
				((Player) mLoader.slots[2]).start();
			}
		} catch (Throwable e1)
		{
		}
		
		decrementCounter();
	}
	
	/**
	 * Runs the next stages of a staged decode. loader occupies slots[2] only during the call, and
	 * slots[2] is cleared before return.
	 */
	public static void resumeState(ModelData m)
	{
		ModelData mLoader = (ModelData) m.slots[1];
		
		BrowserCore.releaseState(mLoader);
		
		ModelData loader = (ModelData) mLoader.slots[0];
		
		if ((byte) m.state == 1)
		{
			// State 1 seeks to the offset the loader stores for this phase, then becomes 2 or 3
			// depending on the next flag.
			BrowserCore.seekTo(((int[]) mLoader.slots[2])[m.phase], loader);
		}
		
		m.slots[2] = loader;
		
		if ((byte) m.state == 1)
		{
			int newState;
			
			if (BrowserCore.hasNonzeroU(m))
			{
				newState = 2;
			} else
			{
				newState = 3;
			}
			
			m.state = (short) newState;
		}
		
		int entryCount = 0;
		
		// State 3 skips a counted run of shorts and then reads two counts that size the arrays in
		// slots[4] and slots[5].
		if ((byte) m.state == 3)
		{
			int skip2 = readNextInt(m);
			
			for (int k = 0; k < skip2; k++)
			{
				BrowserCore.readShortX(m);
			}
			
			int extraLen = readNextInt(m);
			
			entryCount = extraLen;
			
			BrowserCore.setIntSlot(3, extraLen, m);
			
			m.slots[4] = new Object[extraLen];
			
			BrowserCore.setIntSlot(4, readNextInt(m), m);
			
			m.slots[5] = new Object[readInt(4, m)];
			
			BrowserCore.setIntSlot(2, 0, m);
			BrowserCore.setIntSlot(0, 0, m);
			
			m.state = 4;
		}
		
		// entryCount is set only when state 3 ran in this same call; entering directly in state 4
		// leaves it 0, so the loop decodes nothing.
		if ((byte) m.state == 4)
		{
			while (readInt(0, m) < entryCount)
			{
				((Object[]) m.slots[4])[readInt(0, m)] = BrowserCore.decodeValue((byte) 0, true, true, m);
				
				BrowserCore.setIntSlot(0, readInt(0, m) + 1, m);
			}
			
			BrowserCore.setIntSlot(1, 0, m);
			m.slots[5] = null;
			m.state = 6;
		}
		
		m.slots[2] = null;
		
		if (busy)
			Runtime.getRuntime().gc(); 
	}
	
	/**
	 * Prepares m for record access. Afterwards int slot 0 is the buffer size, 1 the read or write
	 * position, 2 the data end and 3 the known length.
	 */
	public static void readRecord(Packet rmsId, byte mode, int nextValueSize, boolean deleteBuffer, ModelData m)
	{
		m.slots[2] = new byte[4];
		
		m.phase = mode;
		
		BrowserCore.setIntSlot(3, -1, m);
		
		Packet tempStr2 = new Packet(rmsId, 3);
		
		m.slots[3] = tempStr2;
		
		switch ((byte) m.phase)
		{
		case 0:
			
			// Int slot 3 was just set to -1, so in mode 0 this lookup always runs. It uses the
			// record with the newest ID, and any failure leaves size 0.
			if (readInt(3, m) < 0)
			{
				// Size of the last record in the store
				Packet recordName = (Packet) m.slots[3];
				
				int size = 0;
				RecordStore recordStore = null;
				
				try
				{
					recordStore = RecordStore.openRecordStore(BrowserCore.bytesToString(recordName), true);
					size = recordStore.getRecordSize(recordStore.getNextRecordID() - 1);
				} catch (Exception e2)
				{
				}
				try
				{
					if (recordStore != null)
						recordStore.closeRecordStore();
				} catch (Exception e2)
				{
				}
				
				if (size > 0)
				{
					BrowserCore.setIntSlot(3, size, m);
				}
			}
			
			BrowserCore.setIntSlot(0, readInt(3, m), m);
			
			if (readInt(0, m) > 0)
			{
				m.slots[1] = new byte[readInt(0, m)];
			}
			
			// Any array already in slots[1] also triggers this read, not only the one allocated
			// just above.
			if (((byte[]) m.slots[1]) != null)
			{
				byte[] recordByte = readWriteRecord((Packet) m.slots[3], (byte[]) null, 0, false);
				m.slots[1] = recordByte;
			}
			
			int localVal = -1;
			
			if (((byte[]) m.slots[1]) != null)
			{
				if (((byte[]) m.slots[1]) == null)
				{
					localVal = -1;
				} else
				{
					BrowserCore.setIntSlot(0, ((byte[]) m.slots[1]).length, m);
					BrowserCore.setIntSlot(3, readInt(0, m), m);
					
					localVal = readInt(0, m);
					BrowserCore.setIntSlot(2, localVal, m);
					
					BrowserCore.setIntSlot(1, headerSize(), m);
				}
			}
			
			if (localVal != -1)
			{
				boolean local_21;
				
				// The stored checksum in the header must match the payload's
				if (readInt(3, m) > headerSize())
				{
					// The CRC covers the bytes from headerSize() up to the data end, so a 40-byte
					// record with header H checks 40-H bytes. The position is moved to 0 to read
					// the stored value and then moved back.
					byte[] b = (byte[]) m.slots[1];
					int ub3 = headerSize();
					int ub4 = readInt(2, m) - headerSize();
					
					long checksum = crc32(b, ub3, ub4);
					int origCrc12 = (int) checksum;
					
					BrowserCore.setIntSlot(1, 0, m);
					
					int origCrc2 = readNextInt(m);
					
					BrowserCore.setIntSlot(1, headerSize(), m);
					
					local_21 = origCrc12 == origCrc2;
				} else
				{
					local_21 = false;
				}
				
				// State 1 marks a loaded record whose checksum matches; 0 marks a missing, short
				// or mismatched one.
				m.state = (short) (local_21 ? 1 : 0);
				
			} else
			{
				m.state = 0;
			}
			
			break;
			
		case 1:
			
		case 2:
			
			// Modes 1 and 2 allocate a fresh buffer of header plus payload, with every position
			// just past the header. Other modes leave state unchanged.
			int result = headerSize();
			
			BrowserCore.setIntSlot(0, nextValueSize + result, m);
			
			m.slots[1] = new byte[readInt(0, m)];
			
			BrowserCore.setIntSlot(3, result, m);
			BrowserCore.setIntSlot(1, result, m);
			BrowserCore.setIntSlot(2, result, m);
			m.state = 1;
			
			break;
			
		}
	}
	
	/**
	 * Fills clickedUnit from the model's stream according to its type. Each branch reads fields in
	 * a fixed order, which must match the order in which they were written.
	 */
	public static void readNode(ModelData model, Unit clickedUnit)
	{
		switch (clickedUnit.type)
		{
			
		case 1:
			readFrame(model, clickedUnit);
			
			break;
			
		case 2:
			readTransform(model, clickedUnit);
			
			clickedUnit.linked = (Unit) BrowserCore.decodeValue((byte) -57, true, false, model);
			clickedUnit.moved = BrowserCore.hasNonzeroU(model);
			clickedUnit.ammo = BrowserCore.readByte(model);
			clickedUnit.phase = BrowserCore.readByte(model);
			
			break;
			
		case 3:
			
			readBounds(model, clickedUnit);
			
			clickedUnit.armed = BrowserCore.hasNonzeroU(model);
			BrowserCore.readRgb(model, clickedUnit.weights);
			
			break;
			
		case 8:
			
			BrowserCore.readObjectHeader(model, clickedUnit);
			
			break;
			
		case 9:
			
			readBounds(model, clickedUnit);
			
			break;
			
		case 10:
		case 13:
		case 14:
		case 4:
		case 7:
		case 5:
		case 6:
			
			readTransform(model, clickedUnit);
			
			break;
			
		case 12:
			
			clickedUnit.sprite = null;
			
			BrowserCore.readObjectHeader(model, clickedUnit);
			
			clickedUnit.view = (Drawable) BrowserCore.decodeValue((byte) -56, true, false, model);
			clickedUnit.timer = readNextInt(model);
			BrowserCore.selectFrame(clickedUnit.timer, clickedUnit);
			
			break;
			
		case 11:
			
			readFrame(model, clickedUnit);
			
			int slotId = readNextInt(model);
			
			clickedUnit.alive = BrowserCore.hasNonzeroU(model);
			clickedUnit.paused = BrowserCore.hasNonzeroU(model);
			clickedUnit.moved = BrowserCore.hasNonzeroU(model);
			
			if (slotId >= 0)
				BrowserCore.setFlagAtNode(slotId, false, clickedUnit);
			
			break;
			
		default:	
			
			readBounds(model, clickedUnit);
			
			clickedUnit.packet = null;
			clickedUnit.packet = (Packet) BrowserCore.decodeValue((byte) 7, false, false, model);
			
			// timer holds the length of the packet data up to its first zero.
			clickedUnit.timer = BrowserCore.lengthUntilZero(clickedUnit.packet.data);
			clickedUnit.board = (Board) BrowserCore.decodeValue((byte) 20, false, false, model);
			clickedUnit.state = BrowserCore.readByte(model);
			BrowserCore.readShortX(model);
			clickedUnit.armed = BrowserCore.hasNonzeroU(model);
			BrowserCore.computeLineBreaks(clickedUnit);
			break;
		}
	}
	
	/**
	 * Positions the owner of x. The vertical axis is used when x.hidden is true, the horizontal
	 * one otherwise, and bounds are refreshed even when score is 0.
	 */
	public static void layoutNode(Unit x)
	{
		boolean shouldTile = true;
		if (x.score > 0)
		{
			Unit firstUnit = findFirstActive(x);
			Unit clickedUnit1 = findActiveChild(x);
			
			Unit clickedUnit2 = x.owner;
			
			// Does the content span more than the owner's extent?
			if (x.hidden == true)
			{
				boolean children2 = false;
				
				Unit lastChild = findActiveChild(x);
				
				short totalWidth = (short) (sumOffsets(lastChild) + lastChild.length);
				
				short firstChildX = sumOffsets(findFirstActive(x));
				if ((short) (totalWidth - firstChildX) > clickedUnit2.length)
				{
					children2 = true;
				}
				
				shouldTile = children2;
			} else
			{
				boolean children4 = false;
				
				Unit lastChild = findActiveChild(x);
				
				short totalWidth = (short) (BrowserCore.sumChainOffset(lastChild) + lastChild.speed);
				
				short firstChildX = BrowserCore.sumChainOffset(findFirstActive(x));
				
				if ((short) (totalWidth - firstChildX) > clickedUnit2.speed)
				{
					children4 = true;
				}
				
				shouldTile = children4;
			}
			
			short newParentX = clickedUnit2.slot;
			short newParentY = clickedUnit2.level;
			
			// Centre content that fits, otherwise align to the first visible child
			if (x.visible && !shouldTile)
			{
				if (x.hidden == true)
				{
					int areaHeight = clickedUnit2.length;
					short startSlotY = firstUnit.range;
					short endSlotY = (short) (clickedUnit1.range + clickedUnit1.length - 1);
					// Example: height 100, first range 0, last range 40 with length 20, so the end
					// is 59 and the offset is -(100+0-59)/2 = -20, since Java division truncates.
					newParentY = (short) (-(areaHeight + startSlotY - endSlotY) / 2);
				} else
				{
					int areaWidth = clickedUnit2.speed;
					short startSlotX = firstUnit.health;
					short endSlotX = (short) (clickedUnit1.health + clickedUnit1.speed - 1);
					newParentX = (short) (-(areaWidth + startSlotX - endSlotX) / 2);
				}
			} else
			{
				if (x.hidden == true)
					newParentY = firstUnit.range;
				else
					newParentX = firstUnit.health;
			}
			
			clickedUnit2.slot = newParentX;
			clickedUnit2.level = newParentY;
			
			// Setting moved on the root unit tells later code that this layout changed the owner's
			// position.
			BrowserCore.rootNode().moved = true;
		}
		refreshBounds(x);
		BrowserCore.setLayerUnit(x);
	}
	
	/**
	 * Keeps model.count within limits derived from short 8 (width) and short 10 (margin). Width
	 * 240 and margin 40 give limits -80 and 320, edges -40 and 280, and quarters 60 and 180.
	 */
	public static void checkScroll(boolean reset, ModelData model)
	{
		int leftLimit = -2 * readShort(10, model);
		int leftEdge = -readShort(10, model);
		int quarter = readShort(8, model) / 4;
		int threeQuarters = 3 * readShort(8, model) / 4;
		short width = readShort(8, model);
		int rightEdge = readShort(8, model) + readShort(10, model);
		int rightLimit = readShort(8, model) + 2 * readShort(10, model);
		
		int direction = 0;
		
		// Direction comes from the sign of short 1 while priority is set, and from int field 6
		// otherwise; zero means no directional check.
		if (model.priority != 0)
		{
			if (model.priority != 0 && readShort(1, model) > 0)
			{
				direction = 1;
			} else if (model.priority != 0 && readShort(1, model) < 0)
			{
				direction = -1;
			}
		} else if (BrowserCore.getIntField(6, model) > 0)
		{
			direction = 1;
		} else if (BrowserCore.getIntField(6, model) < 0)
		{
			direction = -1;
		}
		
		// A reset snaps the column back only when the count is below the left edge, and skips
		// every other check.
		if (reset)
		{
			if (model.count < leftEdge)
			{
				stopScroll(model);
				snapColumn(model);
			}
			return;
		}
		
		if (direction == 1 && model.count < rightLimit && model.count < rightEdge)
		{
			if (model.count < width)
			{
				// With a non-negative width, these three tests together come down to count below
				// 0.
				if (model.count < threeQuarters && model.count < quarter && model.count < 0)
				{
					if (model.count < leftEdge)
					{
						wrapColumn(model);
					} else if (BrowserCore.getIntField(0, model) == 0)
					{
						stopScroll(model);
					}
				}
			} else
			{
				snapColumn(model);
			}
		}
		
		if (direction == -1 && model.count > leftLimit && model.count > leftEdge)
		{
			if (model.count > 0)
			{
				// With a non-negative width, these three tests together come down to count above
				// width.
				if (model.count > quarter && model.count > threeQuarters && model.count > width)
				{
					if (model.count > rightEdge)
					{
						wrapColumn(model);
					} else if (BrowserCore.getIntField(0, model) == 0)
					{
						stopScroll(model);
					}
				}
			} else
			{
				snapColumn(model);
			}
		}
		
		// Outside the scroll limits on either side
		if (model.count < leftLimit || model.count > rightLimit)
		{
			stopScroll(model);
			snapColumn(model);
		}
	}
}
