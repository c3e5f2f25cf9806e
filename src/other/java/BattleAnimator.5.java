/*
 * Builds the battle event panel: for the battle scene's current event type it first hides every
 * optional panel element, then picks a title, a message and any extra widgets to show, and finally
 * writes the title and message into the panel. Each element is fetched by a numeric id from the
 * battle's resource scene through getElement, and message text is assembled from Grid pieces with
 * Engine.appendText. The battle scene is read from slot 6 of the context's scene root on every
 * call. Some branches also change battle state, by spending a cost, or start panel timers, so each
 * call repeats those steps.
 */
import javax.microedition.lcdui.Image;

/**
 * All members are static, so callers use the class without an instance.
 */
public final class BattleAnimator {
   public static byte[] dataBytes;
   public static risk currentRisk;
   public static byte[] extraBytes;
   public static short stateCode;
   public static risk secondaryRisk;
   public static SceneData activeScene;
   public static Image image;
   public static GameObject activeObject;
   public static int counter;
   public static short[] shortTable;
   public static Layer layer;
   public static boolean enabled = true;
   public static int[] intTable;

   /**
    * Fills the given panel for the event currently reported by the battle scene. The steps run in
    * a fixed order: early exits for some active events, then a reset that hides all optional
    * elements, then one branch per event type that sets panel.mode, titleObject, title and message
    * and shows its own widgets, and last the shared code that displays title and message. An event
    * type with no branch still gets the reset, and because title and message stay null, the main
    * message box ends up hidden.
    */
   public static void prepareEventDisplay(SceneData panel) {
      SceneData battle = (SceneData)Engine.getContext().sceneRoot.slots[6];
      byte eventType = Engine.getEventType(battle);
      SceneData linked = Engine.getLinkedScene(battle);
      // While the battle is active, these events only reset the panel and clear the owner's scene
      // data, and none of the setup below runs.
      if(isActive(battle) && (eventType == 19 || eventType == 19 || eventType == 11)) {
         resetPanel(panel);
         clearScene(getOwner(battle).data);
         return;
      }

      // An active event 33 leaves the panel exactly as it is; the event 33 branch further down is
      // reached only when the battle is not active.
      if(isActive(battle) && eventType == 33) {
         return;
      }

      // An active event 10 clears the owner's data but still falls through, so the event 10 branch
      // below also runs.
      if(isActive(battle) && eventType == 10) {
         clearScene(getOwner(battle).data);
      }

      SceneData mainScene = Engine.getMainScene(battle);
      SceneData res = Engine.getResources(battle);
      Grid title = null;
      GameObject titleObject = null;
      Grid message = null;
      // Slot 3 of the panel holds the main message box (element 184), which the final display step
      // writes into; it is set to non-selectable here, and several branches set that again.
      panel.slots[3] = null;
      GameObject messageBox = (GameObject)getElement(184, res);
      panel.slots[3] = messageBox;
      ((GameObject)panel.slots[3]).selectable = false;
      // Element 185 is the alternative message box. It starts hidden and non-selectable, and the
      // final step writes into it instead of slot 3 whenever it is active.
      GameObject altMessageBox = (GameObject)getElement(185, res);
      setVisible(false, altMessageBox);
      altMessageBox.selectable = false;
      // From here to the event branches, every optional widget is hidden so that each event shows
      // only what its own branch turns back on.
      resetPanel(panel);
      GameObject countLabel = (GameObject)getElement(166, res);
      setVisible(false, countLabel);
      GameObject countValue = (GameObject)getElement(167, res);
      setVisible(false, countValue);
      GameObject remainingValue = (GameObject)getElement(165, res);
      setVisible(false, remainingValue);
      GameObject remainingLabel = (GameObject)getElement(168, res);
      setVisible(false, remainingLabel);
      GameObject remainingIcon = (GameObject)getElement(169, res);
      setVisible(false, remainingIcon);
      GameObject[] slotIcons = new GameObject[4];
      for(int slot = 0; slot < 4; ++slot) {
         slotIcons[slot] = new GameObject(6);
      }

      // Each of the four slot icons takes element 147 + slot (ids 147 to 150) and is hidden.
      for(int slot = 0; slot < 4; ++slot) {
         slotIcons[slot] = (GameObject)getElement(147 + slot, res);
         setVisible(false, slotIcons[slot]);
      }

      GameObject statIcon = (GameObject)getElement(170, res);
      setVisible(false, statIcon);
      GameObject statFrame = (GameObject)getElement(171, res);
      // The frame's origin is set from its first content dimension and the second value returned
      // by measure for its width and height; the same call is made for the reward frame and the
      // three stat frames below.
      Engine.setOrigin(statFrame.contentSize[0], measure(statFrame.width, statFrame.height)[1], statFrame);
      setVisible(false, statFrame);
      GameObject firstStatValue = (GameObject)getElement(172, res);
      setVisible(false, firstStatValue);
      GameObject secondStatValue = (GameObject)getElement(173, res);
      setVisible(false, secondStatValue);
      // characterId is the player's entry in the int array at battle slot 26; it selects the name
      // grid (17 + id) and the portrait layer (201 + id). For example, id 2 gives name element 19
      // and portrait 203.
      byte playerIndex = getPlayerIndex(battle);
      int characterId = ((int[])battle.slots[26])[playerIndex];
      Grid prefixText = (Grid)getElement(96, res);
      Grid suffixText = (Grid)getElement(97, res);
      Grid characterName = (Grid)getElement(17 + characterId, res);
      Layer characterPortrait = (Layer)getElement(201 + characterId, res);
      GameObject portraitObject = (GameObject)getElement(219, res);
      setVisible(false, portraitObject);
      // The portrait layer is attached to element 219 but kept hidden; only events 25 and 37 show
      // it.
      Engine.setLayer(characterPortrait, portraitObject);
      setVisible(false, (GameObject)getElement(220, res));
      GameObject targetFrame = (GameObject)getElement(222, res);
      setVisible(false, targetFrame);
      // panel.state starts at 0 for every event; only a lost result in event 31 sets it to 1.
      panel.state = 0;
      GameObject rewardFrame = (GameObject)getElement(242, res);
      Engine.setOrigin(rewardFrame.contentSize[0], measure(rewardFrame.width, rewardFrame.height)[1], rewardFrame);
      setVisible(false, rewardFrame);
      GameObject rewardValue = (GameObject)getElement(243, res);
      setVisible(false, rewardValue);
      GameObject itemIcon = (GameObject)getElement(225, res);
      setVisible(false, itemIcon);
      GameObject bonusIcon = (GameObject)getElement(226, res);
      setVisible(false, bonusIcon);
      GameObject firstStatFrame = (GameObject)getElement(229, res);
      Engine.setOrigin(firstStatFrame.contentSize[0], measure(firstStatFrame.width, firstStatFrame.height)[1], firstStatFrame);
      setVisible(false, firstStatFrame);
      GameObject firstStatText = (GameObject)getElement(232, res);
      setVisible(false, firstStatText);
      GameObject secondStatFrame = (GameObject)getElement(230, res);
      Engine.setOrigin(secondStatFrame.contentSize[0], measure(secondStatFrame.width, secondStatFrame.height)[1], secondStatFrame);
      setVisible(false, secondStatFrame);
      GameObject secondStatText = (GameObject)getElement(233, res);
      setVisible(false, secondStatText);
      GameObject totalFrame = (GameObject)getElement(231, res);
      Engine.setOrigin(totalFrame.contentSize[0], measure(totalFrame.width, totalFrame.height)[1], totalFrame);
      setVisible(false, totalFrame);
      GameObject totalText = (GameObject)getElement(234, res);
      setVisible(false, totalText);
      // Element 182 is shown and the owner's data is enabled for every event that gets this far;
      // events 23 and 24 disable the owner again when the linked scene's state is 0.
      setVisible(true, (GameObject)getElement(182, res));
      setEnabled(true, getOwner(battle).data);
      // The two markers (215 and 216) are hidden and rewound to frame 0.
      GameObject[] markers = Engine.createObjectArray(2);
      for(int index = 0; index < 2; ++index) {
         markers[index] = (GameObject)getElement(215 + index, res);
         setVisible(false, markers[index]);
         setFrame(0, markers[index]);
      }

      // The effect object (223) is hidden and rewound here; only a lost result in event 31 shows
      // it.
      GameObject effectObject = (GameObject)getElement(223, res);
      setVisible(false, effectObject);
      setFrame(0, effectObject);
      // place the effect at a random spot around the target frame's origin
      short[] origin = Engine.toCoords(toLocal(Engine.toCoords(Engine.getBounds(targetFrame.parent)), targetFrame));
      // Both coordinates are taken as absolute values before the offset is added. For example, an
      // origin of (-30, 15) gives a base of (50, 35), to which randomRange(0, 41) and
      // randomRange(0, 40) are added.
      short originX = origin[0];
      int absX = originX;
      if(originX < 0) {
         absX = -originX;
      }

      short baseX = (short)(absX + 20);
      short originY = origin[1];
      int absY = originY;
      if(originY < 0) {
         absY = -originY;
      }

      setPosition((short)(baseX + Engine.randomRange((short)0, (short)41)), (short)((short)(absY + 20) + Engine.randomRange((short)0, (short)40)), effectObject);
      // Most branches use title object 193 with panel.mode 0 and pick a title and a message grid
      // by id. Event 13 uses object 194 with mode 1, and events 23 and 24 use mode 2 and leave
      // titleObject null, so no title is shown for them.
      if(eventType == 2) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         // The title text comes from slot 1 of a bundle acquired by a fixed key. The grid is
         // fetched before the bundle is released, and the same pattern appears in the other bundle
         // lookups below.
         SceneData bundle = Engine.acquireBundle(-2146500583);
         title = (Grid)getElement(8, (SceneData)bundle.slots[1]);
         Engine.releaseBundle(bundle);
         message = (Grid)getElement(23, res);
      } else if(eventType == 46) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         SceneData bundle = Engine.acquireBundle(-2146500583);
         title = (Grid)getElement(22, (SceneData)bundle.slots[1]);
         Engine.releaseBundle(bundle);
         // The message is built as prefix (96), the player's character name, then suffix (97), all
         // appended into a fresh grid.
         Grid combined = new Grid(1);
         message = combined;
         Engine.appendText(prefixText, combined);
         Engine.appendText(characterName, combined);
         Engine.appendText(suffixText, combined);
      } else if(eventType == 3) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(25, res);
         // Battle mode 2 selects message 27; any other mode selects message 26.
         if(Engine.getBattleMode(battle) == 2) {
            message = (Grid)getElement(27, res);
         } else {
            message = (Grid)getElement(26, res);
         }
      } else if(eventType == 5) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(28, res);
         message = (Grid)getElement(29, res);
      } else if(eventType == 7) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(28, res);
         // The message is element 31, followed by the battle's score value, element 98 and element
         // 30, in that order.
         Grid combined = new Grid((Grid)getElement(31, res), 1);
         message = combined;
         Engine.appendText(new Grid(getScoreValue(battle), 1), combined);
         Engine.appendText((Grid)getElement(98, res), combined);
         Engine.appendText((Grid)getElement(30, res), combined);
      } else if(eventType == 8) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(32, res);
         message = (Grid)getElement(34, res);
      } else if(eventType == 9) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(32, res);
         message = (Grid)getElement(33, res);
      } else if(eventType == 11) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(39, res);
         message = (Grid)getElement(40, res);
      } else if(eventType == 13) {
         // Mode 1 shows a per-round table and no message, so the main message box is hidden at the
         // end.
         panel.mode = 1;
         titleObject = (GameObject)getElement(194, res);
         title = (Grid)getElement(67, res);

         // For each of the four rounds, label 151 + slot is shown, and the value
         // getRoundValue(slot + 1) is written into element 159 + slot. For example, slot 0 writes
         // round 1's value into element 159.
         for(int slot = 0; slot < 4; ++slot) {
            setVisible(true, (GameObject)getElement(151 + slot, res));
            Grid roundText = new Grid(getRoundValue((short)(slot + 1), battle), 1);
            GameObject roundObject = (GameObject)getElement(159 + slot, res);
            setText(roundText, roundObject);
            setVisible(true, roundObject);
         }
      } else if(eventType == 10) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(35, res);
         message = (Grid)getElement(36, res);
         ((GameObject)panel.slots[3]).selectable = false;
         // Event 10 adds the stat icon and frame, and shows stat 7 and stat 17 of the battle as
         // the two values.
         setVisible(true, statIcon);
         setVisible(true, statFrame);
         Grid firstStat = new Grid(Engine.getStat(7, battle), 1);
         Grid secondStat = new Grid(Engine.getStat(17, battle), 1);
         setText(firstStat, firstStatValue);
         setText(secondStat, secondStatValue);
         setVisible(true, firstStatValue);
         setVisible(true, secondStatValue);
      } else if(eventType == 19) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(44, res);
         message = (Grid)getElement(45, res);
      } else if(eventType == 20) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(44, res);
         message = (Grid)getElement(46, res);
      } else if(eventType == 47) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(39, res);
         message = (Grid)getElement(41, res);
      } else if(eventType == 26) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(57, res);
         message = (Grid)getElement(52, res);
         // The count shown is the round's entry in battle slot 33 minus the cost, computed before
         // spend is called. The remaining value is read after the spend. For example, an entry of
         // 5 and a cost of 2 shows 3.
         int round = getRoundIndex(battle);
         setText(new Grid(((int[])battle.slots[33])[round] - getCost(battle), 1), countValue);
         Engine.spend(getCost(battle), battle);
         setText(new Grid(Engine.getRemaining(battle), 1), remainingValue);
      } else if(eventType == 27) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(57, res);
         message = (Grid)getElement(53, res);
      } else if(eventType == 28) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(57, res);
         message = (Grid)getElement(54, res);
      } else if(eventType == 29) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(57, res);
         message = (Grid)getElement(55, res);
      } else if(eventType == 25) {
         // Event 25 returns here if panel stat 0 is non-zero. By that point the reset above has
         // already hidden every optional element and no title or message is written.
         if(Engine.getStat(0, panel) != 0) {
            return;
         }

         panel.mode = 0;
         // Event 25 switches to the alternative message box by showing it and hiding the slot 3
         // box; the final step then writes message 58 into the alternative box.
         startTimer(10, 0, panel);
         setVisible(true, portraitObject);
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(57, res);
         setVisible(true, altMessageBox);
         setVisible(false, (GameObject)panel.slots[3]);
         message = (Grid)getElement(58, res);
         int round = getRoundIndex(battle);
         setText(new Grid(((int[])battle.slots[33])[round] - getCost(battle), 1), countValue);
         // centre the count label and its value within the parent
         short labelWidth = countLabel.width;
         short labelContent = countLabel.contentSize[0];
         int contentWidth = labelContent + countValue.contentSize[0];
         int offsetX = (countLabel.parent.width - contentWidth) / 2 - (labelWidth - labelContent);
         short rowY = countLabel.y;
         moveTo((short)offsetX, rowY, countLabel);
         moveTo((short)(labelWidth + offsetX), rowY, countValue);
         setVisible(true, countLabel);
         setVisible(true, countValue);
         // The cost is spent after the count text is built, so the displayed count already
         // accounts for it while the remaining value is read after the spend.
         Engine.spend(getCost(battle), battle);
         setText(new Grid(Engine.getRemaining(battle), 1), remainingValue);
         setVisible(true, remainingValue);
         setVisible(true, remainingLabel);
         setVisible(true, remainingIcon);
      } else if(eventType == 33) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(59, res);
         message = (Grid)getElement(60, res);
      } else if(eventType == 34) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(59, res);
         message = (Grid)getElement(61, res);
      } else if(eventType == 35) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(59, res);
         message = (Grid)getElement(62, res);
      } else if(eventType == 48) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(59, res);
         message = (Grid)getElement(65, res);
      } else if(eventType == 49) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(59, res);
         message = (Grid)getElement(66, res);
      } else if(eventType == 38) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(67, res);
         message = (Grid)getElement(68, res);
         // The HUD animation and badge run only if the battle is active and the linked scene's
         // state is 0.
         if(isActive(battle) && Engine.getLinkedScene(battle).state == 0) {
            SceneData hud = getHudScene(battle);
            Engine.startAnimation((GameObject)getElement(7, hud));
            // Flag 15 is cleared on the scene at slot 11 of the context's scene root.
            Engine.setFlag(15, false, (SceneData)Engine.getContext().sceneRoot.slots[11]);
            // The badge and its label are picked by level index minus 1, starting at ids 360 and
            // 356. For example, level 2 uses badge 361 and label 357. Level 0 shows no badge.
            if(Engine.getLevelIndex(battle) > 0) {
               GameObject badge = (GameObject)getElement(360 + Engine.getLevelIndex(battle) - 1, hud);
               // The badge is reset to a non-looping run from frame 0 at origin (0, 0) and
               // registered with the context's animations so that it plays.
               badge.looping = false;
               badge.frame = 0;
               Engine.setOrigin(0, 0, badge);
               register(badge, Engine.getContext().animations);
               GameObject badgeLabel = (GameObject)getElement(356 + Engine.getLevelIndex(battle) - 1, hud);
               setFrame(0, badgeLabel);
               setVisible(true, badgeLabel);
            }
         }
      } else if(eventType == 39) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(67, res);
         message = (Grid)getElement(69, res);
      } else if(eventType == 50) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(67, res);
         message = (Grid)getElement(70, res);
      } else if(eventType == 51) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(67, res);
         message = (Grid)getElement(71, res);
      } else if(eventType == 52) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(67, res);
         message = (Grid)getElement(72, res);
      } else if(eventType == 30) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(73, res);
         // The item name comes from the active entry's character name (11 + its id in slot 26)
         // when its slot 27 value is 0 or more. Otherwise it is the other side's name from the
         // bundle, where side 0 maps to 1 and any other side maps to 0.
         int activeIndex = getActiveIndex(battle);
         // Timer 18 is started with 1650 here and again in the event 40 item branch.
         startTimer(18, 1650, panel);
         Grid itemName;
         if(((int[])battle.slots[27])[activeIndex] >= 0) {
            itemName = (Grid)getElement(11 + ((int[])battle.slots[26])[activeIndex], res);
         } else {
            int otherSide;
            if(getPlayerIndex(battle) == 0) {
               otherSide = 1;
            } else {
               otherSide = 0;
            }

            SceneData bundle = Engine.acquireBundle(-2146500583);
            itemName = (Grid)getElement(3 + otherSide, (SceneData)bundle.slots[1]);
            Engine.releaseBundle(bundle);
         }

         setText(itemName, itemIcon);
         setVisible(true, itemIcon);
         // Menu flag 4 is cleared on the scene at slot 11 of the context's scene root; event 40
         // does the same in its item branch.
         setMenuFlag(4, false, (SceneData)Engine.getContext().sceneRoot.slots[11]);
      } else if(eventType == 31) {
         // Event 31 always uses the alternative message box. Its title is set only on a success or
         // a failure; with neither, title stays null and the title object is hidden at the end.
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         setVisible(true, altMessageBox);
         setVisible(false, (GameObject)panel.slots[3]);
         int rewardAmount = 0;
         int won = 0;
         int lost = 0;
         // A success is checked before a failure, so at most one of won and lost becomes 1. A
         // success also resets the panel's four slots.
         if(Engine.isSuccess(battle)) {
            won = 1;
            title = (Grid)getElement(74, res);
            setVisible(true, targetFrame);

            for(int slot = 0; slot < 4; ++slot) {
               Engine.resetSlot(slot, panel);
            }
         } else if(isFailure(battle)) {
            lost = 1;
            title = (Grid)getElement(75, res);
            setVisible(true, targetFrame);
         }

         // On either outcome, the target entry (picked by getTargetIndex from the owner's array at
         // slot 2) labels element 222, and its amount becomes the reward shown on a win.
         if(won != 0 || lost != 0) {
            SceneData ownerData = getOwner(battle).data;
            int targetIndex = getTargetIndex(battle);
            SceneData target = ((SceneData[])ownerData.slots[2])[targetIndex];
            GameObject targetObject = (GameObject)getElement(222, res);
            setVisible(true, targetObject);
            setText(getLabel(target), targetObject);
            rewardAmount = Engine.getAmount(target);
         }

         int selected = Engine.getSelectedIndex(battle);
         SceneData selectedScene = ((SceneData[])battle.slots[20])[selected];
         Grid resultText = null;
         Grid actorName;
         // A selected entry with state 0 uses the fixed actor name 99 and results 77 (win) or 79
         // (loss). Any other state uses the selected character's name and results 76 or 78.
         if(selectedScene.state == 0) {
            actorName = (Grid)getElement(99, res);
            if(won != 0) {
               resultText = (Grid)getElement(77, res);
               setVisible(true, rewardFrame);
               setText(new Grid(rewardAmount, 1), rewardValue);
               setVisible(true, rewardValue);
            }

            // On a loss the panel state becomes 1, timer 5 starts at 0 and timer 10 at 700, and
            // the effect object is shown from frame 0 at its randomized position.
            if(lost != 0) {
               panel.state = 1;
               startTimer(5, 0, panel);
               resultText = (Grid)getElement(79, res);
               startTimer(10, 700, panel);
               setVisible(true, effectObject);
               setFrame(0, effectObject);
            }
         } else {
            actorName = (Grid)getElement(17 + ((int[])battle.slots[26])[selected], res);
            if(won != 0) {
               resultText = (Grid)getElement(76, res);
               setVisible(true, rewardFrame);
               setText(new Grid(rewardAmount, 1), rewardValue);
               setVisible(true, rewardValue);
            }

            if(lost != 0) {
               resultText = (Grid)getElement(78, res);
               panel.state = 1;
               startTimer(5, 0, panel);
               startTimer(10, 700, panel);
               setVisible(true, effectObject);
               setFrame(0, effectObject);
            }
         }

         // The message reads actor name, separator 98, then the result text. When a target index
         // other than -1 exists, it continues with separator 98, the target's name and element
         // 120.
         Grid combined = new Grid(actorName, 1);
         message = combined;
         Grid separator = (Grid)getElement(98, res);
         Engine.appendText(separator, combined);
         Engine.appendText(resultText, combined);
         int targetSlot = getTargetIndex(battle);
         if(targetSlot != -1) {
            Engine.appendText(separator, combined);
            Engine.appendText(Engine.getName(((SceneData[])getOwner(battle).data.slots[2])[targetSlot]), combined);
            Engine.appendText((Grid)getElement(120, res), combined);
         }
      } else if(eventType == 40) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         ((GameObject)panel.slots[3]).selectable = false;
         int activeIndex = getActiveIndex(battle);
         SceneData active = ((SceneData[])battle.slots[20])[activeIndex];
         byte side = getPlayerIndex(battle);
         // Only when the active entry's state is 0 and the battle mode is not 2 does the item
         // branch run (title 83, item text 86). Every other case shows the stat breakdown under
         // title 84.
         if(active.state == 0 && Engine.getBattleMode(battle) != 2) {
            title = (Grid)getElement(83, res);
            setText((Grid)getElement(86, res), itemIcon);
            setVisible(true, itemIcon);
            setMenuFlag(4, false, (SceneData)Engine.getContext().sceneRoot.slots[11]);
            startTimer(18, 1650, panel);
         } else {
            title = (Grid)getElement(84, res);
            // In battle mode 2 the player's side name from the bundle goes into the bonus icon and
            // no message is set. In other modes message 85 is used.
            if(Engine.getBattleMode(battle) == 2) {
               SceneData bundle = Engine.acquireBundle(-2146500583);
               SceneData bundleData = (SceneData)bundle.slots[1];
               Grid sideName = (Grid)getElement(3 + getPlayerIndex(battle), bundleData);
               Engine.releaseBundle(bundle);
               setText(sideName, bonusIcon);
               setVisible(true, bonusIcon);
            } else {
               message = (Grid)getElement(85, res);
            }

            // The two stat values are the player side's entries in battle slots 34 and 35; the
            // total comes from getTotal.
            setText(new Grid(((int[])battle.slots[34])[side], 1), firstStatText);
            setText(new Grid(((int[])battle.slots[35])[side], 1), secondStatText);
            setText(new Grid(getTotal(battle), 1), totalText);
            setVisible(true, firstStatFrame);
            setVisible(true, firstStatText);
            setVisible(true, secondStatFrame);
            setVisible(true, secondStatText);
            setVisible(true, totalFrame);
            setVisible(true, totalText);
            setMenuFlag(3, false, (SceneData)Engine.getContext().sceneRoot.slots[11]);

            // All 100 panel slots are updated with -1, -1 and false.
            for(int slot = 0; slot < 100; ++slot) {
               updateSlot(slot, (short)-1, (short)-1, false, panel);
            }
         }
      } else if(eventType == 41) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         ((GameObject)panel.slots[3]).selectable = false;
         title = (Grid)getElement(88, res);
         // Like event 40's stat view, but the side name is indexed by getActiveIndex, and the stat
         // values always come from index 0 of slots 34 and 35.
         if(Engine.getBattleMode(battle) == 2) {
            SceneData bundle = Engine.acquireBundle(-2146500583);
            SceneData bundleData = (SceneData)bundle.slots[1];
            Grid sideName = (Grid)getElement(3 + getActiveIndex(battle), bundleData);
            Engine.releaseBundle(bundle);
            setText(sideName, itemIcon);
            setVisible(true, itemIcon);
         } else {
            message = (Grid)getElement(89, res);
         }

         setText(new Grid(((int[])battle.slots[34])[0], 1), firstStatText);
         setText(new Grid(((int[])battle.slots[35])[0], 1), secondStatText);
         setText(new Grid(getTotal(battle), 1), totalText);
         setVisible(true, firstStatFrame);
         setVisible(true, firstStatText);
         setVisible(true, secondStatFrame);
         setVisible(true, secondStatText);
         setVisible(true, totalFrame);
         setVisible(true, totalText);
      } else if(eventType == 23) {
         // Mode 2 is the scoreboard: both scores go into elements 191 and 192, and each side's
         // markers, icons and count objects are hidden first.
         panel.mode = 2;
         getElement(11, mainScene);
         Grid playerScore = new Grid(Engine.getPlayerScore(battle), 1);
         Grid opponentScore = new Grid(Engine.getOpponentScore(battle), 1);
         setText(playerScore, (GameObject)getElement(191, res));
         setText(opponentScore, (GameObject)getElement(192, res));
         GameObject[] playerMarkers = Engine.createObjectArray(3);
         GameObject[] playerIcons = Engine.createObjectArray(3);

         for(int slot = 0; slot < 3; ++slot) {
            playerMarkers[slot] = (GameObject)getElement(141 + slot, res);
            setVisible(false, playerMarkers[slot]);
            playerIcons[slot] = (GameObject)getElement(131 + slot, res);
            setVisible(false, playerIcons[slot]);
         }

         GameObject[] opponentMarkers = Engine.createObjectArray(2);
         GameObject[] opponentIcons = Engine.createObjectArray(2);

         for(int slot = 0; slot < 2; ++slot) {
            opponentMarkers[slot] = (GameObject)getElement(144 + slot, res);
            setVisible(false, opponentMarkers[slot]);
            opponentIcons[slot] = (GameObject)getElement(134 + slot, res);
            setVisible(false, opponentIcons[slot]);
         }

         Grid[] playerCounts = Engine.createGridArray(3);
         playerCounts[0] = (Grid)getElement(126, res);
         playerCounts[1] = (Grid)getElement(127, res);
         playerCounts[2] = (Grid)getElement(128, res);
         Grid[] opponentCounts = Engine.createGridArray(2);
         opponentCounts[0] = (Grid)getElement(129, res);
         opponentCounts[1] = (Grid)getElement(130, res);
         GameObject[] playerCountObjects = allocateObjects(3);
         playerCountObjects[0] = (GameObject)getElement(186, res);
         playerCountObjects[1] = (GameObject)getElement(187, res);
         playerCountObjects[2] = (GameObject)getElement(188, res);
         GameObject[] opponentCountObjects = allocateObjects(2);
         opponentCountObjects[0] = (GameObject)getElement(189, res);
         opponentCountObjects[1] = (GameObject)getElement(190, res);

         for(int slot = 0; slot < 3; ++slot) {
            setVisible(false, playerCountObjects[slot]);
         }

         for(int slot = 0; slot < 2; ++slot) {
            setVisible(false, opponentCountObjects[slot]);
         }

         // Unless the battle is hidden, each player slot (3) and opponent slot (2) whose count in
         // battle slot 21 or 25 is not -1 gets its count text, and its marker is shown at frame
         // count - 1, so a count of 1 uses frame 0.
         if(!isHidden(battle)) {
            for(int slot = 0; slot < 3; ++slot) {
               int count = ((int[])battle.slots[21])[slot];
               if(count != -1) {
                  setCount(count, playerCounts[slot]);
                  setText(playerCounts[slot], playerCountObjects[slot]);
                  setFrame(count - 1, playerMarkers[slot]);
                  setVisible(true, playerMarkers[slot]);
               } else {
                  setVisible(false, playerCountObjects[slot]);
               }
            }

            for(int slot = 0; slot < 2; ++slot) {
               int count = ((int[])battle.slots[25])[slot];
               if(count != -1) {
                  setCount(count, opponentCounts[slot]);
                  setText(opponentCounts[slot], opponentCountObjects[slot]);
                  setFrame(count - 1, opponentMarkers[slot]);
                  setVisible(true, opponentMarkers[slot]);
               } else {
                  setVisible(false, opponentCountObjects[slot]);
               }
            }
         }

         GameObject playerPortrait = (GameObject)getElement(199, res);
         byte side = getPlayerIndex(battle);
         // Each portrait takes layer 201 plus the character id that battle slot 26 holds for that
         // side.
         Engine.setLayer((Layer)getElement(201 + ((int[])battle.slots[26])[side], res), playerPortrait);
         GameObject opponentPortrait = (GameObject)getElement(200, res);
         int opponentIndex = getOpponentIndex(battle);
         Engine.setLayer((Layer)getElement(201 + ((int[])battle.slots[26])[opponentIndex], res), opponentPortrait);
         // The owner's data, enabled earlier in this method, is disabled again when the linked
         // scene's state is 0.
         if(linked.state == 0) {
            setEnabled(false, getOwner(battle).data);
         }
      } else if(eventType == 24) {
         panel.mode = 2;
         getElement(11, mainScene);
         GameObject[] playerCountObjects = allocateObjects(3);
         playerCountObjects[0] = (GameObject)getElement(186, res);
         playerCountObjects[1] = (GameObject)getElement(187, res);
         playerCountObjects[2] = (GameObject)getElement(188, res);
         GameObject[] opponentCountObjects = allocateObjects(2);
         opponentCountObjects[0] = (GameObject)getElement(189, res);
         opponentCountObjects[1] = (GameObject)getElement(190, res);

         for(int slot = 0; slot < 3; ++slot) {
            setVisible(false, playerCountObjects[slot]);
         }

         for(int slot = 0; slot < 2; ++slot) {
            setVisible(false, opponentCountObjects[slot]);
         }

         // The three player effects (136 to 138) and two opponent effects (139 and 140) are reset
         // to a non-looping run from frame 0 and registered with the context's animations.
         for(int slot = 0; slot < 3; ++slot) {
            GameObject effect = (GameObject)getElement(136 + slot, res);
            effect.looping = false;
            effect.frame = 0;
            Engine.setOrigin(0, 0, effect);
            register(effect, Engine.getContext().animations);
         }

         for(int slot = 0; slot < 2; ++slot) {
            GameObject effect = (GameObject)getElement(139 + slot, res);
            effect.looping = false;
            effect.frame = 0;
            Engine.setOrigin(0, 0, effect);
            register(effect, Engine.getContext().animations);
         }

         GameObject[] playerMarkers = Engine.createObjectArray(3);
         GameObject[] playerIcons = Engine.createObjectArray(3);

         for(int slot = 0; slot < 3; ++slot) {
            playerMarkers[slot] = (GameObject)getElement(141 + slot, res);
            setVisible(false, playerMarkers[slot]);
            playerIcons[slot] = (GameObject)getElement(131 + slot, res);
            setFrame(0, playerIcons[slot]);
            setVisible(false, playerIcons[slot]);
         }

         GameObject[] opponentMarkers = Engine.createObjectArray(2);
         GameObject[] opponentIcons = Engine.createObjectArray(2);

         for(int slot = 0; slot < 2; ++slot) {
            opponentMarkers[slot] = (GameObject)getElement(144 + slot, res);
            setVisible(false, opponentMarkers[slot]);
            opponentIcons[slot] = (GameObject)getElement(134 + slot, res);
            setFrame(0, opponentIcons[slot]);
            setVisible(false, opponentIcons[slot]);
         }

         // Timer 17 starts with 1000. With a refresh pending, scores and portraits are rewritten,
         // timer 17 is started again with 0, the icons stay hidden, and the pending flag is
         // cleared so that the next call takes the first path.
         startTimer(17, 1000, panel);
         boolean showIcons = true;
         if(panel.refreshPending != 0) {
            Grid playerScore = new Grid(Engine.getPlayerScore(battle), 1);
            Grid opponentScore = new Grid(Engine.getOpponentScore(battle), 1);
            setText(playerScore, (GameObject)getElement(191, res));
            setText(opponentScore, (GameObject)getElement(192, res));
            GameObject playerPortrait = (GameObject)getElement(199, res);
            byte side = getPlayerIndex(battle);
            Engine.setLayer((Layer)getElement(201 + ((int[])battle.slots[26])[side], res), playerPortrait);
            GameObject opponentPortrait = (GameObject)getElement(200, res);
            int opponentIndex = getOpponentIndex(battle);
            Engine.setLayer((Layer)getElement(201 + ((int[])battle.slots[26])[opponentIndex], res), opponentPortrait);
            startTimer(17, 0, panel);
            showIcons = false;
            panel.refreshPending = 0;
         }

         // Icons of occupied slots (count not -1) are shown on the first pass and kept hidden on
         // the refresh pass.
         for(int slot = 0; slot < 3; ++slot) {
            if(((int[])battle.slots[21])[slot] != -1) {
               setVisible(showIcons, playerIcons[slot]);
            }
         }

         for(int slot = 0; slot < 2; ++slot) {
            if(((int[])battle.slots[25])[slot] != -1) {
               setVisible(showIcons, opponentIcons[slot]);
            }
         }

         if(linked.state == 0) {
            setEnabled(false, getOwner(battle).data);
         }
      } else if(eventType == 37) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(63, res);
         message = (Grid)getElement(64, res);
         setVisible(true, portraitObject);
         setVisible(true, countLabel);
         setVisible(true, countValue);
         int round = getRoundIndex(battle);
         // Event 37 always spends exactly 1, and the count shown is the round's entry in slot 33
         // minus 1.
         setText(new Grid(((int[])battle.slots[33])[round] - 1, 1), countValue);
         Engine.spend(1, battle);
         setText(new Grid(Engine.getRemaining(battle), 1), remainingValue);
         setVisible(true, remainingValue);
         setVisible(true, remainingLabel);
         setVisible(true, remainingIcon);
      } else if(eventType == 15) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(47, res);
         message = (Grid)getElement(48, res);
      } else if(eventType == 16) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(47, res);
         message = (Grid)getElement(49, res);
      } else if(eventType == 17) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(47, res);
         message = (Grid)getElement(50, res);
      } else if(eventType == 18) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(47, res);
         message = (Grid)getElement(51, res);
      } else if(eventType == 53) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(74, res);
         message = (Grid)getElement(81, res);
      } else if(eventType == 54) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(73, res);
         message = (Grid)getElement(82, res);
      } else if(eventType == 22) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(44, res);
         message = (Grid)getElement(56, res);
      } else if(eventType == 14) {
         panel.mode = 0;
         titleObject = (GameObject)getElement(193, res);
         title = (Grid)getElement(42, res);
         message = (Grid)getElement(43, res);
      }

      // Events 37 and 25 centre the count label and value with the same arithmetic as the event 25
      // branch, using the count value's content set above.
      if(eventType == 37 || eventType == 25) {
         short labelWidth = countLabel.width;
         short labelContent = countLabel.contentSize[0];
         int contentWidth = labelContent + countValue.contentSize[0];
         int offsetX = (countLabel.parent.width - contentWidth) / 2 - (labelWidth - labelContent);
         short rowY = countLabel.y;
         moveTo((short)offsetX, rowY, countLabel);
         moveTo((short)(labelWidth + offsetX), rowY, countValue);
      }

      // A null title hides the title object, except when titleObject is also null, as in modes 1
      // and 2.
      if(title != null) {
         setText(title, titleObject);
         setVisible(true, titleObject);
      } else if(titleObject != null) {
         setVisible(false, titleObject);
      }

      if(message != null) {
         // An active alternative box takes the message and the method returns without touching the
         // slot 3 box, which event 25 and event 31 have already hidden.
         if(altMessageBox.active) {
            Engine.showText(altMessageBox, message);
            return;
         }

         Engine.showText((GameObject)panel.slots[3], message);
         setVisible(true, (GameObject)panel.slots[3]);
         return;
      }

      // With no message, the main box is hidden, which covers event 13, the scoreboard modes and
      // event types that have no branch.
      if(message == null) {
         setVisible(false, (GameObject)panel.slots[3]);
      }
   }
}
