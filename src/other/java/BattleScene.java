/**
 * Drives the on-screen presentation each frame: update runs countdowns that raise message states,
 * switches on state.screen to show or hide the menu icon, panel, hint and help sprites, then calls
 * updateAction to blink or scroll the message for state.menuState. handleKey moves between
 * numbered screens, and rebuildScene fills headings, body text and labels for each screen. Two
 * bars grow or shrink by 80 units per call toward 320 or 0, and the right one also drives five
 * life icons through slotStates. A pool of 100 sprites in four groups of 25 forms particle bursts;
 * init creates them, so it must precede any slot method.
 */
public final class BattleScene {
    /**
     * Pattern for the icon at menu resource 9. Value 0 alternates frames 0 and 1 in three-tick
     * steps, 1 shows frame 2 and blinks its visibility, and 2 holds frame 0. update forces 2 while
     * the board is paused, and updateMode recomputes it from the selected unit.
     */
    public int blinkMode;
    /**
     * Message text being blinked or scrolled by updateAction. Null means the next tick builds it
     * afresh from the current state. The ticker branches clear it when their message ends, and
     * setMode drops it in some modes.
     */
    public Counter pendingMessage;
    /**
     * Origin of each of the four particle emitters, one per group of 25 sprites. placeSlot picks
     * it and advanceSlots reads it when a group bursts; both coordinates are -1 after a reset.
     */
    public short[][] slotCoords;
    /**
     * Milliseconds before screen 24 reveals the level and target icons. rebuildScene sets 1000, or
     * 0 when loadedFlag asks for an immediate result.
     */
    public int cooldownTimer;
    /**
     * Lifetime in milliseconds of the current message. setMode sets it to 2000, 6000 or 15000 and
     * updateAction counts it down; a ticker also zeroes it once its text has scrolled far enough.
     */
    public int actionTimer;
    /**
     * Second delay on screen 24: set to 1000 when the icons are revealed, and the result markers
     * appear once it is at or below zero. Zero is the state in which the reveal fires, which is
     * why update nudges a countdown that lands exactly on zero to -10.
     */
    public int resetTimer;
    /**
     * One-shot request for the next screen 24 rebuild to fill the lives labels and player tiles
     * itself, skip the cooldown and keep the icon backs hidden. rebuildScene clears it after that
     * one use.
     */
    public boolean loadedFlag;
    /**
     * Set when screen 23 handles a pending swap; while true, update keeps the second result marker
     * hidden.
     */
    public boolean skipSecondSlot;
    /**
     * State of each of the five life icons, three for the first player and two for the second: -1
     * hidden, 0 waiting to be re-evaluated, 1 shown, 2 playing its pulse effect, 3 blinking out.
     * updateSlots advances these on every call.
     */
    public int[] slotStates;
    /**
     * Milliseconds left before the next visibility toggle of a blinking message. setMode(0) starts
     * it at 250 and each toggle resets it to 100.
     */
    public int delayTimer;
    /**
     * Pool of 100 particle sprites, in four groups of 25 that share an emitter. Entries stay null
     * until init creates them and attaches them to the layer at menu resource 237; resetAnimations
     * detaches and nulls them again.
     */
    public SpriteAnimation[] slotSprites;
    /**
     * Tick countdown per emitter for advanceSlots. A value of zero or more counts down to a burst
     * that fires at zero, and a negative value means the group's sprites are moving. advanceSlots
     * decrements it on every call, so it keeps falling below -1 while the group runs.
     */
    public int[] slotCounters;
    /**
     * Milliseconds during which isBusy reports true. Several screen steps set it to 700, and the
     * screen 23 and 31 branches of update count it down.
     */
    public int busyTimer;
    /**
     * Current x of the scrolling ticker label. Each ticker message starts it at 240 and moves it
     * left until it reaches threshold.
     */
    public short barPosition;
    /**
     * Visibility toggles still owed by a blinking message; setMode(0) sets it to 3.
     */
    public int repeatCount;
    /**
     * Ticks since the icon blink pattern started. It is cleared whenever blinkMode changes, so a
     * new pattern starts from its first step.
     */
    public int stepCounter;
    /**
     * Countdown in milliseconds, loaded with 20000 by the constructor and by resetTickerTimer. On
     * screens 21 and 36 its expiry raises a message in the same way as pauseTimer's.
     */
    public int tickerTimer;
    /**
     * When true, setHelpVisible keeps the help sprite shown on every screen outside a fixed list,
     * and screen 23 keeps the panel hidden.
     */
    public boolean locked;
    /**
     * Number of repeat events seen for the current key on the amount screens. handleSpecialKey and
     * any non-arrow key reset it.
     */
    public int repeatKeyCounter;
    /**
     * Phase of the right-hand bar at board resource 13: 0 collapsed, 1 growing with its life icons
     * loaded, 2 fully open at 320 by 320, -1 shrinking.
     */
    public int hudState;
    /**
     * Countdown in milliseconds on screen 12. Its expiry raises menuState 16, and updateAction
     * reloads it with 5000 when that message ends.
     */
    public int overloadTimer;
    /**
     * Blink phase from 0 to 6, shared by every life icon in state 3. Even values hide the icon,
     * odd values show it, and reaching 6 ends the blink.
     */
    public int blinkFrame;
    /**
     * Countdown in milliseconds, loaded with 7000. On screens 21 and 36 its expiry, or
     * tickerTimer's, raises a message.
     */
    public int pauseTimer;
    /**
     * Milliseconds counted down by update; handleKey sets it to 300 when it leaves screen 13.
     */
    public int hideTimer;
    /**
     * Step number of the spark animation on screen 31; when step 2 finishes, the spark is hidden
     * and rewound.
     */
    public int stepIndex;
    /**
     * Slot passed through state.unitIndex to pick the unit whose label the menuState 14 ticker
     * shows.
     */
    public int pendingSlot;
    /**
     * True while screen 31 runs the spark steps instead of the particle groups. Every rebuildScene
     * clears it, and only the range case of screen 31 sets it.
     */
    public boolean animating;
    /**
     * Per-sprite vertical step: ambient sprites add it to y on each move, and spawnSlot sets it to
     * 1 for burst sprites. It is -1 after a reset.
     */
    public int[] slotLinks;
    /**
     * Per-sprite heading in degrees, random from 0 to 360 at spawn. Ambient moves drift it and
     * wrap it past 360.
     */
    public int[] slotAngles;
    /**
     * Which panel setPanelVisible shows: 0 the sprite at board resource 7, 1 the one at 8, 2 the
     * one at 10. rebuildScene sets it for each screen.
     */
    public byte panelMode;
    /**
     * Phase of the left-hand bar at board resource 6: 0 collapsed, 1 growing, 2 fully open at 320
     * by 320, -1 shrinking. setPanelVisible reads it to decide whether to grow or shrink.
     */
    public int lastState;
    /**
     * Countdown in milliseconds on screen 4. Its expiry raises menuState 4, and the ends of the
     * menuState 4, 14 and 15 messages reload it with 6000.
     */
    public int shieldTimer;
    /**
     * Negated pixel width of the ticker text. The ticker ends once barPosition falls to or below
     * it, a scroll distance of 240 plus the text width.
     */
    public short threshold;
    /**
     * Arrow highlight handshake on screens 25 and 37. handleKey sets 1 after lighting the decrease
     * arrow or 3 after lighting the increase arrow. update negates the value on the next tick, and
     * on the tick after that, seeing a negative value, greys both arrows and clears it. While it
     * is non-zero, update's default case and a screen 25 rebuild leave the panel alone.
     */
    public int pendingFlag;
    /**
     * Label at menu resource 184 that receives the body text; rebuildScene looks it up again on
     * every call.
     */
    public Label panel;
    /**
     * Position of each of the 100 pooled sprites as an x,y pair; moveSlot reads and updates it.
     */
    public short[][] slotPos = ShortTable.create(100);
    /**
     * Milliseconds left on the result flash of screens 30 and 40. rebuildScene sets exactly 1650,
     * so update's test for at least 1650 starts the flash only on the first tick.
     */
    public int countdown;

    /**
     * Allocates the per-slot arrays and loads the timer defaults that the reset methods reuse.
     * slotSprites holds only nulls until init runs.
     */
    public BattleScene() {
        slotCoords = ShortTable.create(4);
        slotCounters = new int[4];
        slotLinks = new int[100];
        slotAngles = new int[100];
        slotSprites = new SpriteAnimation[100];
        slotStates = new int[5];
        shieldTimer = 6000;
        overloadTimer = 5000;
        pauseTimer = 7000;
        tickerTimer = 20000;
        panelMode = 0;
    }

    /**
     * Releases the effect, marker and button resources prepared by init, hides the background at
     * board resource 4 and detaches every pooled sprite. Afterwards slotSprites is all null, so
     * init must run again before any slot method or any screen that moves particles.
     */
    public final void resetAnimations() {
        GameState state = GameApp.current().state();
        ResourceTable menu = state.menuResources();
        for (int i = 0; i < 3; i++) {
            ButtonView.find(menu.get(136 + i)).release();
            Marker.find(menu.get(261 + i)).release();
        }
        for (int i = 0; i < 2; i++) {
            ButtonView.find(menu.get(139 + i)).release();
            Marker.find(menu.get(259 + i)).release();
        }
        Sprite.find(state.boardResources().get(4)).setVisible(false);
        for (int i = 0; i < 2; i++) {
            ButtonView.find(menu.get(217 + i)).release();
        }
        ButtonView.find(menu.get(224)).release();
        ButtonView.find(menu.get(221)).release();
        // The null check lets this run before init has filled the pool, or after an earlier call
        // has emptied it.
        for (int i = 0; i < 100; i++) {
            if (slotSprites[i] != null) {
                slotSprites[i].attachTo((Sprite) null);
                slotSprites[i] = null;
                slotSprites[i] = null;
            }
        }
    }

    /**
     * Per-frame driver; delta is the elapsed milliseconds subtracted from every running timer. It
     * first runs the screen countdowns, then sets the result markers and the icon blink, then
     * applies the per-screen visibility. It calls updateAction last, so a menuState raised earlier
     * in the same tick already gets its first message frame.
     */
    public final void update(int time, int delta) {
        GameState state = GameApp.current().state();
        byte screen = state.screen;
        Cursor cursor = state.cursor();
        ResourceTable menu = state.menuResources();
        if (hideTimer > 0) {
            hideTimer -= delta;
        }
        // On screen 4 shieldTimer counts down, and at expiry menuState 4 starts a 15 s ticker
        // through setMode(2). The menuState test stops a second trigger while that message plays,
        // and updateAction reloads shieldTimer when it ends.
        if (screen == 4 && state.menuState != 4) {
            if (shieldTimer > 0) {
                shieldTimer -= delta;
            } else {
                state.menuState = 4;
                setMode((byte) 2);
            }
        }
        // Screen 12 works the same way with overloadTimer, but the message waits until the board
        // has no pending actions. Until then the expired timer is simply rechecked every tick.
        if (screen == 12 && state.menuState != 16) {
            if (overloadTimer > 0) {
                overloadTimer -= delta;
            } else if (state.game.board.pendingActions <= 0) {
                state.menuState = 16;
                setMode((byte) 5);
            }
        }
        // On screens 21 and 36 with an inactive cursor, whichever of pauseTimer and tickerTimer
        // runs out first fires, and both are reloaded together. Unless something else reloads
        // pauseTimer, the 7000 ms pause always fires first: with 50 ms ticks it reaches zero after
        // 140 ticks and fires on the 141st. If the board still has pending actions, the fire is
        // skipped and the countdowns restart.
        if ((screen == 21 || screen == 36) && state.menuState != 6 && !cursor.active) {
            boolean expired = false;
            if (pauseTimer > 0) {
                pauseTimer -= delta;
            } else {
                expired = true;
            }
            if (tickerTimer > 0) {
                tickerTimer -= delta;
            } else {
                expired = true;
            }
            if (expired) {
                resetPauseTimer();
                resetTickerTimer();
                if (state.game.board.pendingActions <= 0) {
                    // Screen 36 uses menuState 7, a 6 s ticker set up by setMode(1); screen 21
                    // uses menuState 6, a blinking message set up by setMode(0).
                    if (screen == 36) {
                        state.menuState = 7;
                        setMode((byte) 1);
                    } else {
                        state.menuState = 6;
                        setMode((byte) 0);
                    }
                }
            }
        }
        // The markers at menu resources 215 and 216 show only when that index has both a level and
        // a target, the screen is neither 25 nor 21, and the second marker is not suppressed by
        // skipSecondSlot. Screens 23 and 24 below may override this in the same tick.
        SpriteAnimation[] markers = SpriteAnimation.array(2);
        for (int i = 0; i < 2; i++) {
            markers[i] = SpriteAnimation.find(menu.get(215 + i));
            if (state.levelOf(i) != -1 && state.targetOf(i) != -1 && screen != 25 && screen != 21 && (i != 1 || !skipSecondSlot)) {
                markers[i].setVisible(true);
            } else {
                markers[i].setVisible(false);
            }
        }
        // Marker coordinates, assigned only in the screen 24 scoring step.
        int posX = 0;
        int posY = 0;
        SpriteAnimation flash = SpriteAnimation.find(menu.get(220));
        ButtonView flashSound = ButtonView.find(menu.get(221));
        SpriteAnimation[] levelIcons = SpriteAnimation.array(3);
        SpriteAnimation[] levelBacks = SpriteAnimation.array(3);
        for (int i = 0; i < 3; i++) {
            levelIcons[i] = SpriteAnimation.find(menu.get(141 + i));
            levelBacks[i] = SpriteAnimation.find(menu.get(131 + i));
        }
        SpriteAnimation[] targetIcons = SpriteAnimation.array(2);
        SpriteAnimation[] targetBacks = SpriteAnimation.array(2);
        for (int i = 0; i < 2; i++) {
            targetIcons[i] = SpriteAnimation.find(menu.get(144 + i));
            targetBacks[i] = SpriteAnimation.find(menu.get(134 + i));
        }
        // Random spark position for screen 31. The lane frame's parent bounds, transformed by the
        // lane frame, give an area; the base is a random value up to that area's size plus 20 on
        // each axis, and the spark adds a value between 0 and 41 across and between 0 and 40 down.
        // It is computed every tick but used only when a new spark step starts.
        Frame laneFrame = SpriteAnimation.find(menu.get(222));
        SpriteAnimation spark = SpriteAnimation.find(menu.get(223));
        short[] area = ShortTable.toShorts(laneFrame.transform(ShortTable.toShorts(laneFrame.parent.bounds())));
        short baseX = (short) (Random.upTo(ShortTable.getX(area)) + 20);
        short baseY = (short) (Random.upTo(ShortTable.getY(area)) + 20);
        short sparkX = (short) (baseX + Random.between((short) 0, (short) 41));
        short sparkY = (short) (baseY + Random.between((short) 0, (short) 40));
        // Pausing the board forces pattern 2; unpausing returns to pattern 0 and restarts it from
        // tick 0.
        if (state.game.board.paused) {
            if (blinkMode != 2) {
                blinkMode = 2;
            }
        } else if (blinkMode == 2) {
            stepCounter = 0;
            blinkMode = 0;
        }
        SpriteAnimation blinkIcon = SpriteAnimation.find(menu.get(9));
        int iconFrame = 0;
        // Pattern 0 shows frames 0, 1, 0, 1, 0 in three-tick steps for ticks 0 to 14, holds frame
        // 0 for ticks 15 to 20, and at tick 21 resets the counter. The increment below then makes
        // the next cycle begin at tick 1.
        if (blinkMode == 0) {
            if (stepCounter < 3) {
                iconFrame = 0;
            } else if (stepCounter < 6) {
                iconFrame = 1;
            } else if (stepCounter < 9) {
                iconFrame = 0;
            } else if (stepCounter < 12) {
                iconFrame = 1;
            } else if (stepCounter < 15) {
                iconFrame = 0;
            } else if (stepCounter == 21) {
                stepCounter = 0;
            }
        } else if (blinkMode == 1) {
            // Pattern 1 keeps frame 2 and toggles visibility every three ticks until tick 12, then
            // stays visible. The counter keeps rising for as long as this pattern lasts.
            iconFrame = 2;
            if (stepCounter < 3) {
                blinkIcon.setVisible(true);
            } else if (stepCounter < 6) {
                blinkIcon.setVisible(false);
            } else if (stepCounter < 9) {
                blinkIcon.setVisible(true);
            } else if (stepCounter < 12) {
                blinkIcon.setVisible(false);
            } else if (stepCounter >= 12) {
                blinkIcon.setVisible(true);
            }
        } else {
            // Pattern 2 holds frame 0 and keeps restarting the counter, so unpausing begins
            // pattern 0 cleanly.
            stepCounter = 0;
            iconFrame = 0;
        }
        stepCounter++;
        blinkIcon.setFrame(iconFrame);
        // Per-screen visibility and animation; screens not listed, such as 4, 6 and 36, take the
        // default branch.
        switch (screen) {
            case 0:
                break;
            case 1:
                // Screen 1 is passed straight on to screen 0.
                state.setScreen((byte) 0);
                break;
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 33:
            case 34:
            case 35:
            case 37:
            case 46:
            case 47:
            case 48:
            case 49:
                // Completes the arrow handshake set by handleKey on the amount screens. A positive
                // flag is negated so the highlight stays for one more tick. A negative flag greys
                // both arrows, with a tint for Model arrows and frame 0 for animated ones, and
                // then clears the flag.
                if (pendingFlag != 0 && (screen == 25 || screen == 37)) {
                    if (pendingFlag < 0) {
                        Frame decreaseArrow = Frame.find(menu.get(168));
                        Frame increaseArrow = Frame.find(menu.get(169));
                        if (decreaseArrow instanceof Model) {
                            ((Model) decreaseArrow).setTint(Color.rgb(120, 120, 120));
                            ((Model) increaseArrow).setTint(Color.rgb(120, 120, 120));
                        } else if (decreaseArrow instanceof SpriteAnimation) {
                            ((SpriteAnimation) decreaseArrow).setFrame(0);
                            ((SpriteAnimation) increaseArrow).setFrame(0);
                        }
                        pendingFlag = 0;
                    } else {
                        pendingFlag *= -1;
                    }
                }
                // With an inactive cursor these screens show only the panel; with an active cursor
                // all four elements are hidden.
                if (!cursor.active) {
                    setVisibility(false, true, false, false);
                    break;
                }
                setVisibility(false, false, false, false);
                break;
            // Screen 40 moves the ambient particles and then falls through into the countdown
            // handling it shares with screens 10, 30, 41, 53 and 54.
            case 40:
                restoreSlots();
            case 10:
            case 30:
            case 41:
            case 53:
            case 54:
                setVisibility(false, true, false, false);
                // While countdown is still at its starting 1650 and the flash is hidden, the flash
                // sound is restarted and the flash rewound. Screens 10 and 41 play the sound but
                // keep the sprite hidden. Each tick then subtracts delta, so with 50 ms ticks the
                // countdown runs out after 33 ticks.
                if (countdown > 0) {
                    if (countdown >= 1650 && !flash.visible) {
                        flashSound.play();
                        flashSound.playState = 0;
                        flashSound.seek(0, 0);
                        flashSound.prepare();
                        flash.setFrame(0);
                        if (screen != 10 && screen != 41) {
                            flash.setVisible(true);
                        }
                    }
                    countdown -= delta;
                } else {
                    // Once countdown is used up, the sound stops and the flash is left on frame
                    // 16; only screens 10 and 41 hide it.
                    if (screen == 10 || screen == 41) {
                        flash.setVisible(false);
                    }
                    flashSound.stop();
                    flash.setFrame(16);
                }
                break;
            // Screen 12 hides the panel, shows the menu icon and, for an inactive cursor, shows
            // the help sprite.
            case 12:
                setPanelVisible(false);
                setMenuVisible(true);
                if (!cursor.active) {
                    setHelpVisible(true);
                }
                break;
            case 21:
                setVisibility(true, false, false, true);
                break;
            // Screen 23 shows the panel only when it is unlocked and the cursor is inactive; the
            // hint is hidden and help is shown.
            case 23:
                if (!locked && !cursor.active) {
                    setPanelVisible(true);
                } else {
                    setPanelVisible(false);
                }
                setMenuVisible(false);
                setHintVisible(false);
                setHelpVisible(true);
                // A pending swap is consumed once. For an inactive cursor the first marker moves
                // to the swap position and a 700 ms busy period starts. From then on
                // skipSecondSlot keeps the second marker hidden.
                if (state.swapPending) {
                    if (!state.cursor().active) {
                        busyTimer = 700;
                        short markerX = state.markerX();
                        short markerY = state.markerY();
                        markers[0].setVisible(true);
                        markers[0].moveTo(markerX, markerY);
                        markers[0].setFrame(0);
                        markers[1].setVisible(false);
                        markers[1].setFrame(0);
                    }
                    state.swapPending = false;
                    skipSecondSlot = true;
                }
                // When the busy period is over, both markers are hidden, and for each of the two
                // slots the losing icon is hidden: the target icon when the target is below the
                // level, otherwise the level icon. Board event 20 is triggered on each such tick
                // while the cursor is inactive and a target index is set. Because this test comes
                // before the decrement, the tick that takes busyTimer to zero or below still shows
                // the markers.
                if (busyTimer <= 0) {
                    for (int i = 0; i < 2; i++) {
                        markers[i].setVisible(false);
                    }
                    for (int i = 0; i < 2; i++) {
                        if (state.targetOf(i) < state.levelOf(i)) {
                            targetIcons[i].setVisible(false);
                        } else {
                            levelIcons[i].setVisible(false);
                        }
                    }
                    busyTimer = 0;
                    if (!state.cursor().active && state.targetIndex != -1) {
                        state.game.board.trigger(20);
                    }
                }
                if (busyTimer > 0) {
                    busyTimer -= delta;
                }
                // When both markers are showing the result is on screen, so the menu icon is
                // hidden.
                if (markers[0].visible && markers[1].visible) {
                    setMenuVisible(false);
                }
                break;
            // Screen 24 runs two delays: cooldownTimer before the icons appear, then resetTimer
            // before the result is scored.
            case 24:
                if (cooldownTimer > 0) {
                    cooldownTimer -= delta;
                }
                // A countdown that lands exactly on zero is pushed to -10, because zero is the
                // trigger for the reveal below. For example, 100 minus a 100 ms delta gives 0,
                // which becomes -10; this same tick then skips the reveal and goes on to scoring.
                if (resetTimer > 0) {
                    resetTimer -= delta;
                    if (resetTimer == 0) {
                        resetTimer -= 10;
                    }
                }
                for (int i = 0; i < 2; i++) {
                    markers[i].setVisible(false);
                }
                // Reveal step, run once per cooldown because it sets resetTimer to 1000. All five
                // effects are restarted, the backs are hidden, and each known level or target icon
                // is shown on frame value minus 1, so level 3 shows frame 2.
                if (cooldownTimer <= 0 && resetTimer == 0) {
                    resetTimer = 1000;
                    for (int i = 0; i < 3; i++) {
                        ButtonView effect = ButtonView.find(menu.get(136 + i));
                        effect.play();
                        effect.playState = 0;
                        effect.seek(0, 0);
                        effect.prepare();
                        levelBacks[i].setVisible(false);
                    }
                    for (int i = 0; i < 2; i++) {
                        ButtonView effect = ButtonView.find(menu.get(139 + i));
                        effect.play();
                        effect.playState = 0;
                        effect.seek(0, 0);
                        effect.prepare();
                        targetBacks[i].setVisible(false);
                    }
                    for (int i = 0; i < 3; i++) {
                        int level = state.levelOf(i);
                        if (level != -1) {
                            levelIcons[i].setFrame(level - 1);
                            levelIcons[i].setVisible(true);
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        int target = state.targetOf(i);
                        if (target != -1) {
                            targetIcons[i].setFrame(target - 1);
                            targetIcons[i].setVisible(true);
                        }
                    }
                }
                // Scoring step, after both delays. With an inactive cursor the shown life icons
                // are forced into their pulse. Each of the two slots then puts its marker on the
                // winning side and counts a win for that side, and menuState 9 to 13 is chosen
                // from the counts. Finally one of sounds 6, 7 and 8 plays at random, and the
                // screen moves to 42.
                if (cooldownTimer <= 0 && resetTimer <= 0) {
                    if (!state.cursor().active) {
                        checkHudState(true);
                    }
                    resetTimer = 0;
                    busyTimer = 700;
                    int levelWins = 0;
                    int targetWins = 0;
                    for (int i = 0; i < 2; i++) {
                        int target = state.targetOf(i);
                        int level = state.levelOf(i);
                        // A target below the level counts a target win with the marker at (138,96)
                        // or (158,138); otherwise it counts a level win at (104,122) or (130,156).
                        // A -1 on the winning side places the marker but adds no win. Example:
                        // levels 3 and 1 with targets 1 and 2 give one target win and one level
                        // win, so menuState 9.
                        if (target < level) {
                            if (i == 0) {
                                posX = 138;
                                posY = 96;
                            } else if (i == 1) {
                                posX = 158;
                                posY = 138;
                            }
                            markers[i].moveTo((short) posX, (short) posY);
                            if (target != -1) {
                                targetWins++;
                            }
                        } else {
                            if (i == 0) {
                                posX = 104;
                                posY = 122;
                            } else if (i == 1) {
                                posX = 130;
                                posY = 156;
                            }
                            markers[i].moveTo((short) posX, (short) posY);
                            if (level != -1) {
                                levelWins++;
                            }
                        }
                        markers[i].setVisible(true);
                        markers[i].setFrame(0);
                    }
                    // The win counts pick the message: one of each gives 9, two level wins give
                    // 10, two target wins 11, a single level win 12, and a single target win 13.
                    // No wins leaves menuState and the hud unchanged.
                    if (!state.cursor().active) {
                        if (levelWins == 1 && targetWins == 1) {
                            state.game.hud.show((byte) 0);
                            state.menuState = 9;
                        } else if (levelWins == 2) {
                            state.game.hud.show((byte) 0);
                            state.menuState = 10;
                        } else if (targetWins == 2) {
                            state.game.hud.show((byte) 0);
                            state.menuState = 11;
                        } else if (levelWins == 1) {
                            state.game.hud.show((byte) 0);
                            state.menuState = 12;
                        } else if (targetWins == 1) {
                            state.game.hud.show((byte) 0);
                            state.menuState = 13;
                        }
                    }
                    short soundPick = Random.between((short) 0, (short) 2);
                    if (soundPick == 0) {
                        GameApp.current().sound().play(6);
                    } else if (soundPick == 1) {
                        GameApp.current().sound().play(7);
                    } else {
                        GameApp.current().sound().play(8);
                    }
                    state.setScreen((byte) 42);
                }
                break;
            // Screen 31 plays the spark steps while animating and otherwise moves the four
            // particle groups.
            case 31:
                setVisibility(false, true, false, false);
                // Each spark step lasts 700 ms with the spark shown. When a step ends, the counter
                // advances and a new step starts at this tick's random position. The exception is
                // the end of step 2: the spark is hidden and rewound instead, and the next step
                // starts on the following tick.
                if (animating) {
                    if (busyTimer > 0) {
                        busyTimer -= delta;
                        spark.setVisible(true);
                    }
                    if (busyTimer <= 0 && stepIndex == 2) {
                        spark.setVisible(false);
                        spark.setFrame(0);
                        stepIndex++;
                        break;
                    }
                    if (busyTimer <= 0) {
                        stepIndex++;
                        busyTimer = 700;
                        spark.setFrame(0);
                        spark.moveTo(sparkX, sparkY);
                    }
                    break;
                }
                advanceSlots();
                break;
            // These screens hide the menu icon. With an inactive cursor and a selected level they
            // show the panel, and they stop that level's sound at level resource 360 + level - 1
            // once its icon at 356 + level - 1 reaches frame 9; level 2, for example, uses 361 and
            // 357.
            case 38:
            case 39:
            case 50:
            case 51:
            case 52:
                setMenuVisible(false);
                if (!cursor.active && state.selectedLevel > 0) {
                    setPanelVisible(true);
                    ResourceTable levels = state.levelResources();
                    if (SpriteAnimation.find(levels.get(356 + state.selectedLevel - 1)).frame == 9) {
                        ButtonView.find(levels.get(360 + state.selectedLevel - 1)).stop();
                    }
                } else {
                    setPanelVisible(false);
                }
                setHintVisible(false);
                setHelpVisible(false);
                break;
            case 44:
            case 45:
                setPanelVisible(false);
                setHelpVisible(true);
                break;
            // Other screens show the menu icon and hide the panel, but not while an arrow
            // highlight is pending.
            default:
                if (pendingFlag == 0) {
                    setPanelVisible(false);
                    setMenuVisible(true);
                }
                break;
        }
        // Leaving busyTimer positive on screen 12 would keep isBusy true, so it is cleared for an
        // inactive cursor.
        if (!cursor.active && screen == 12 && busyTimer > 0) {
            busyTimer = 0;
        }
        // Runs after the per-screen work, so messages raised above take effect in the same tick.
        updateAction(delta);
    }

    /**
     * Prepares the timers for the next message; the caller sets state.menuState to pick its
     * content. Both message labels are hidden first. Mode 0 is a blinking message of 2000 ms with
     * a 250 ms lead-in and three toggles. Mode 1 lasts 6000 ms and keeps whatever delayTimer and
     * repeatCount already hold. Modes 2 to 5 last 15000 ms, and any other value only hides the
     * labels.
     */
    public final void setMode(byte newMode) {
        GameState state = GameApp.current().state();
        ResourceTable menu = state.menuResources();
        Indicator.find(menu.get(196)).setVisible(false);
        Indicator.find(menu.get(195)).setVisible(false);
        if (newMode == 0) {
            actionTimer = 2000;
            delayTimer = 250;
            repeatCount = 3;
            // A leftover message is discarded, so updateAction rebuilds it from the new state.
            if (pendingMessage != null) {
                pendingMessage = null;
                return;
            }
        } else if (newMode == 1) {
            actionTimer = 6000;
            // Mode 1 drops a leftover message only when the cursor is inactive.
            if (!state.cursor().active && pendingMessage != null) {
                pendingMessage = null;
                return;
            }
        } else if (newMode == 2 || newMode == 3 || newMode == 4 || newMode == 5) {
            // Only mode 3 drops a leftover message. Modes 2, 4 and 5 keep it, and updateAction
            // reuses a non-null pendingMessage instead of building a new one.
            if (newMode == 3 && pendingMessage != null) {
                pendingMessage = null;
            }
            actionTimer = 15000;
        }
    }

    /**
     * Grows the left bar at board resource 6 by 80 in each dimension per call, clamped at 320,
     * after turning off state.soundEnabled and stopping the music. The call that finds it already
     * at 320 by 320 records lastState 2 instead of resizing, so from 0 it takes five calls: 80,
     * 160, 240, 320, then the record.
     */
    private void expandBar() {
        GameState state = GameApp.current().state();
        Frame bar = Sprite.find(state.boardResources().get(6));
        if (state.soundEnabled) {
            state.setSoundEnabled(false);
        }
        Music music = GameApp.current().music();
        if (music.playing) {
            music.setPlaying(false);
        }
        short width = bar.width;
        short height = bar.height;
        if (width == 320 && height == 320) {
            lastState = 2;
            return;
        }
        // A size not on the 80 grid is clamped, so 300 grows to 320 rather than 380.
        if (width < 320) {
            width += 80;
            if (width > 320) {
                width = 320;
            }
        }
        if (height < 320) {
            height += 80;
            if (height > 320) {
                height = 320;
            }
        }
        bar.setSize(width, height);
    }

    /**
     * Collapses the left bar. With immediate it goes straight to 0 by 0 without touching
     * lastState; otherwise it shrinks by 80 per call, and the call that finds it already at 0 by 0
     * sets lastState to 0.
     */
    private void shrinkBar(boolean immediate) {
        Frame bar = Sprite.find(GameApp.current().state().boardResources().get(6));
        if (immediate) {
            bar.setSize((short) 0, (short) 0);
            return;
        }
        short width = bar.width;
        short height = bar.height;
        if (width == 0 && height == 0) {
            lastState = 0;
            return;
        }
        if (width > 0) {
            width -= 80;
            if (width < 0) {
                width = 0;
            }
        }
        if (height > 0) {
            height -= 80;
            if (height < 0) {
                height = 0;
            }
        }
        bar.setSize(width, height);
    }

    /**
     * Grows the right bar at board resource 13 in the same way as expandBar. On the first call
     * from hudState 0 it also loads the team palettes, sets each life icon from the lives counts
     * and moves hudState to 1. At full size it records hudState 2 and returns.
     */
    private void loadSlotGraphics() {
        GameState state = GameApp.current().state();
        ResourceTable board = state.boardResources();
        ResourceTable menu = state.menuResources();
        Frame bar = Sprite.find(board.get(13));
        short width = bar.width;
        short height = bar.height;
        if (width == 320 && height == 320) {
            hudState = 2;
            return;
        }
        if (hudState == 0) {
            // The palette's menu resource is 251 plus the team index of the first player's colour;
            // in game mode 2 the second player's badge and tile get their own palette the same
            // way.
            byte[] palette = ByteArrays.load(menu.get(251 + state.teamIndex(state.colorOf(state.firstPlayer))));
            Tile tile = Tile.find(menu.get(258));
            Widget.find(menu.get(244)).tile.setPalette(palette);
            tile.setPalette(palette);
            if (state.gameMode == 2) {
                byte[] secondPalette = ByteArrays.load(menu.get(251 + state.teamIndex(state.colorOf(state.secondPlayer))));
                Tile secondTile = Tile.find(menu.get(257));
                Widget.find(menu.get(245)).tile.setPalette(secondPalette);
                secondTile.setPalette(secondPalette);
            }
            int firstLives = state.firstLives;
            int secondLives = state.secondLives;
            // Icons 0 to 2 belong to the first player and 3 to 4 to the second. An icon is shown
            // in state 1 when its index within its player is below that player's lives; otherwise
            // it is hidden in state -1. Example: 2 lives for the first player shows the icons at
            // 246 and 247 and hides 248.
            for (int i = 0; i < 5; i++) {
                int index;
                int lives;
                Frame icon;
                if (i < 3) {
                    index = i;
                    lives = firstLives;
                    icon = SpriteAnimation.find(menu.get(246 + i));
                } else {
                    index = i - 3;
                    lives = secondLives;
                    icon = SpriteAnimation.find(menu.get(249 + index));
                }
                if (index < lives) {
                    icon.setVisible(true);
                    slotStates[i] = 1;
                } else {
                    icon.setVisible(false);
                    slotStates[i] = -1;
                }
            }
            hudState = 1;
        }
        if (width < 320) {
            width += 80;
            if (width > 320) {
                width = 320;
            }
        }
        if (height < 320) {
            height += 80;
            if (height > 320) {
                height = 320;
            }
        }
        bar.setSize(width, height);
    }

    /**
     * Collapses the right bar, but does nothing while updateSlots still reports an icon pulsing or
     * blinking. That call also moves shown and hidden icons into state 0 for re-evaluation.
     * Otherwise it behaves like shrinkBar, setting hudState to 0 on the call that finds the bar
     * closed.
     */
    private void hideHud(boolean immediate) {
        Frame bar = Sprite.find(GameApp.current().state().boardResources().get(13));
        if (updateSlots(false, true)) {
            return;
        }
        if (immediate) {
            bar.setSize((short) 0, (short) 0);
            return;
        }
        short width = bar.width;
        short height = bar.height;
        if (width == 0 && height == 0) {
            hudState = 0;
            return;
        }
        if (width > 0) {
            width -= 80;
            if (width < 0) {
                width = 0;
            }
        }
        if (height > 0) {
            height -= 80;
            if (height < 0) {
                height = 0;
            }
        }
        bar.setSize(width, height);
    }

    /**
     * Advances the five life icon states once and returns true while any icon is in state 2 or 3.
     * forcePulse moves shown icons into their pulse. hiding sends shown and hidden icons to state
     * 0, and a later call without hiding re-evaluates each of them from the current lives. Callers
     * use the result to wait; hideHud does not shrink while it is true.
     */
    private boolean updateSlots(boolean forcePulse, boolean hiding) {
        boolean active = false;
        boolean blinking = false;
        GameState state = GameApp.current().state();
        ResourceTable menu = state.menuResources();
        int firstLives = state.firstLives;
        int secondLives = state.secondLives;
        for (int i = 0; i < 5; i++) {
            int index;
            int lives;
            SpriteAnimation icon;
            Action effect;
            ButtonView effectSound;
            // Second-player icons use index i - 3, so icon 4 maps to menu resources 250, 265 and
            // 260.
            if (i < 3) {
                index = i;
                lives = firstLives;
                icon = SpriteAnimation.find(menu.get(246 + i));
                effect = Effects.find(menu.get(266 + i));
                effectSound = Marker.find(menu.get(261 + i));
            } else {
                index = i - 3;
                lives = secondLives;
                icon = SpriteAnimation.find(menu.get(249 + index));
                effect = Effects.find(menu.get(264 + index));
                effectSound = Marker.find(menu.get(259 + index));
            }
            if (slotStates[i] == -1 && hiding) {
                slotStates[i] = 0;
            } else if (slotStates[i] == 0 && !hiding) {
                if (index < lives) {
                    icon.setVisible(true);
                    slotStates[i] = 1;
                } else {
                    icon.setVisible(false);
                    slotStates[i] = -1;
                }
            } else if (slotStates[i] == 1) {
                if (forcePulse) {
                    slotStates[i] = 2;
                } else if (hiding) {
                    slotStates[i] = 0;
                }
            } else if (slotStates[i] == 2) {
                // Pulse: the first call with the sound's playState at 0 binds and starts the
                // effect on the icon from frame 0 and sets playState to 1. Once the icon reaches
                // frame 9, the sound is rewound and the icon returns to shown, or starts blinking
                // out if the player no longer has that many lives.
                if (effectSound.playState == 0) {
                    icon.setFrame(0);
                    effect.bind(icon);
                    effect.start();
                    effectSound.play();
                    effectSound.playState = 1;
                } else if (icon.frame >= 9) {
                    effectSound.rewind();
                    effectSound.playState = 0;
                    if (index < lives) {
                        slotStates[i] = 1;
                    } else {
                        slotStates[i] = 3;
                    }
                }
                active = true;
            } else if (slotStates[i] == 3) {
                // Blink out: visibility follows blinkFrame's parity, and when blinkFrame is 6 the
                // icon ends hidden in state -1. Because blinkFrame advances once per call over 0
                // to 6, a blink that starts at 0 lasts seven calls.
                blinking = true;
                boolean shown = true;
                if (blinkFrame % 2 == 0) {
                    shown = false;
                }
                if (shown) {
                    icon.setVisible(shown);
                } else {
                    icon.setVisible(shown);
                }
                if (blinkFrame == 6) {
                    slotStates[i] = -1;
                }
                active = true;
            }
        }
        // blinkFrame advances only while some icon is blinking, wrapping from 6 back to 0, so
        // every blinking icon shares one phase.
        if (blinking) {
            if (blinkFrame == 6) {
                blinkFrame = 0;
            } else {
                blinkFrame++;
            }
        }
        return active;
    }

    /**
     * Chooses the icon pattern from the selected unit. The pattern can be non-zero only with at
     * most one active unit, a living unit and an inactive cursor. A ready unit gives 0 unless the
     * screen rules it out. An unready unit gives 1 while the board runs outside screen 23, and 2
     * otherwise.
     */
    private void updateMode() {
        GameState state = GameApp.current().state();
        byte screen = state.screen;
        Unit unit = state.game.board.unitAt(state.selectedUnit);
        PuzzleBoard board = state.game.board;
        int newMode;
        if (board.activeUnits <= 1 && unit.isAlive() && !state.cursor().active) {
            if (unit.isReady()) {
                // A ready unit still gets pattern 1 on screen 4; on screen 21 unless it can attack
                // at level 2 or more; and on screen 36 when there is no second player and it
                // cannot defend at level 2 or more.
                if (screen != 4 && (screen != 21 || unit.canAttack() && unit.level() >= 2)
                        && (screen != 36 || state.secondPlayer != -1 || unit.canDefend() && unit.level() >= 2)) {
                    newMode = 0;
                } else {
                    newMode = 1;
                }
            } else if (!board.paused && screen != 23) {
                newMode = 1;
            } else {
                newMode = 2;
            }
        } else {
            newMode = 0;
        }
        // Changing the pattern restarts the tick count, so the new pattern begins at its first
        // step.
        if (blinkMode != newMode) {
            stepCounter = 0;
        }
        blinkMode = newMode;
    }

    /**
     * Applies the four visibility flags in a fixed order: menu icon, panel, hint, help.
     */
    private void setVisibility(boolean menu, boolean panel, boolean hint, boolean help) {
        setMenuVisible(menu);
        setPanelVisible(panel);
        setHintVisible(hint);
        setHelpVisible(help);
    }

    /**
     * Shows or hides the icon at menu resource 9, always hiding it while state.soundEnabled is
     * set. It refreshes blinkMode first. In pattern 1 it only switches to frame 2 and can hide the
     * icon, leaving showing to update's blink. Otherwise frame 2 is reset to 0 and visibility
     * follows show.
     */
    private void setMenuVisible(boolean show) {
        GameState state = GameApp.current().state();
        ResourceTable menu = state.menuResources();
        if (state.soundEnabled) {
            show = false;
        }
        SpriteAnimation icon = SpriteAnimation.find(menu.get(9));
        int iconFrame = icon.frame;
        updateMode();
        if (blinkMode == 1) {
            if (iconFrame != 2) {
                icon.setFrame(2);
            }
            if (!show) {
                icon.setVisible(show);
                return;
            }
        } else {
            if (iconFrame == 2) {
                icon.setFrame(0);
            }
            icon.setVisible(show);
        }
    }

    /**
     * Shows or hides the main panel. When hiding while lastState is not 0, each call only marks -1
     * and shrinks the left bar one step, then returns; the rest runs only after shrinkBar has set
     * 0 on the call that finds the bar closed. When showing, the bar grows one step per call until
     * expandBar records 2, and the rest always runs.
     */
    private void setPanelVisible(boolean show) {
        if (show) {
            if (lastState < 2) {
                lastState = 1;
                expandBar();
            }
        } else if (lastState != 0) {
            lastState = -1;
            hideLeftBar();
            return;
        }
        GameState state = GameApp.current().state();
        ResourceTable board = state.boardResources();
        ResourceTable menu = state.menuResources();
        // With an inactive cursor, screen 23 grows the right bar and advances the life icons.
        // Other screens shrink it one step per call until hideHud sets hudState back to 0.
        if (!state.cursor().active) {
            if (state.screen == 23) {
                if (hudState < 2) {
                    loadSlotGraphics();
                }
                checkHud();
            } else if (hudState != 0) {
                hudState = -1;
                hideRightBar();
            }
        }
        // Both fixed panels are hidden and the background shown first; panelMode then decides
        // which panel follows show. Panel 2 also hides the background on screen 23 with an
        // inactive cursor. The empty panel at menu 241 shows exactly when show is false.
        Frame firstPanel = Sprite.find(board.get(7));
        firstPanel.setVisible(false);
        Frame secondPanel = Sprite.find(board.get(8));
        secondPanel.setVisible(false);
        Frame background = Sprite.find(board.get(4));
        background.setVisible(true);
        Frame slotPanel = Sprite.find(board.get(10));
        Frame emptyPanel = Sprite.find(menu.get(241));
        emptyPanel.setVisible(!show);
        slotPanel.setVisible(false);
        if (panelMode == 0) {
            firstPanel.setVisible(show);
        } else if (panelMode == 1) {
            secondPanel.setVisible(show);
        } else if (panelMode == 2) {
            slotPanel.setVisible(show);
            GameState current = GameApp.current().state();
            byte screen = current.screen;
            Cursor cursor = current.cursor();
            if (screen == 23 && !cursor.active) {
                background.setVisible(false);
            }
        }
        // The status label and icon show the opposite of the panel, but stay hidden while the
        // cursor is active.
        Frame statusLabel = Indicator.find(menu.get(227));
        if (state.cursor().active) {
            statusLabel.setVisible(false);
        } else {
            statusLabel.setVisible(!show);
        }
        Frame statusIcon = Sprite.find(menu.get(274));
        if (state.cursor().active) {
            statusIcon.setVisible(false);
            return;
        }
        statusIcon.setVisible(!show);
    }

    /**
     * Hint sprite at board resource 12, also toggled by updateCount.
     */
    private static void setHintVisible(boolean show) {
        Sprite.find(GameApp.current().state().boardResources().get(12)).setVisible(show);
    }

    /**
     * Replaces the message text only when menuState is none of 1, 2, 4, 5, 14, 15 and 16 and the
     * cursor is inactive. A null label keeps the current text, and visibility is left to the
     * caller and updateAction.
     */
    public final void setMessage(Counter label) {
        GameState state = GameApp.current().state();
        byte menuState = state.menuState;
        if (menuState != 1 && menuState != 2 && menuState != 4 && menuState != 16 && menuState != 5 && menuState != 14 && menuState != 15) {
            if (state.cursor().active) {
                return;
            }
            ResourceTable menu = state.menuResources();
            Indicator message = Indicator.find(menu.get(196));
            Indicator.find(menu.get(195)).setVisible(false);
            if (label != null) {
                message.setText(label);
            }
        }
    }

    /**
     * Makes sure the help sprite at board resource 5 is visible and hides the two indicators at
     * menu 197 and 198.
     */
    public final void resetHud() {
        GameState state = GameApp.current().state();
        ResourceTable menu = state.menuResources();
        Frame help = Sprite.find(state.boardResources().get(5));
        if (!help.visible) {
            help.setVisible(true);
        }
        Frame first = Indicator.find(menu.get(198));
        Frame second = Indicator.find(menu.get(197));
        first.setVisible(false);
        second.setVisible(false);
    }

    /**
     * Shows the status text for the current player in the indicator at menu resource 146;
     * rebuildScene and init call it.
     */
    private void refreshStatus() {
        GameState state = GameApp.current().state();
        Indicator status = Indicator.find(state.menuResources().get(146));
        status.setText(new Counter(state.statusOf(state.currentPlayer)));
        status.setVisible(true);
    }

    /**
     * Shows or hides the help sprite at board resource 5. When locked, screens other than 10, 21,
     * 30, 31, 40, 41, 53 and 54 keep it visible whatever show says.
     */
    private void setHelpVisible(boolean show) {
        GameState state = GameApp.current().state();
        ResourceTable board = state.boardResources();
        board.get(3);
        Frame help = Sprite.find(board.get(5));
        byte screen = state.screen;
        if (locked && screen != 21 && screen != 30 && screen != 31 && screen != 53 && screen != 54 && screen != 40 && screen != 41 && screen != 10) {
            help.setVisible(true);
            return;
        }
        help.setVisible(show);
    }

    /**
     * Each reset restores the constructor's starting value, restarting that countdown in update.
     */
    public final void resetShieldTimer() {
        shieldTimer = 6000;
    }

    public final void resetOverloadTimer() {
        overloadTimer = 5000;
    }

    public final void resetPauseTimer() {
        pauseTimer = 7000;
    }

    public final void resetTickerTimer() {
        tickerTimer = 20000;
    }

    /**
     * Renders the message for state.menuState once per tick and ends it when actionTimer runs out,
     * which clears menuState to 0 and usually calls messageFinished. Two styles recur. Blinking
     * messages (1, 3, 6, 9 to 13) put text on label 196 and toggle it repeatCount times, 100 ms
     * apart, after delayTimer. Ticker messages (2, 4, 7, 14, 15, 16) build pendingMessage once,
     * place it on label 195 at x 240 and move it left by 3 per tick, or 6 with an active cursor.
     * Nothing runs while soundEnabled is set.
     */
    private void updateAction(int delta) {
        GameState state = GameApp.current().state();
        if (state.soundEnabled) {
            return;
        }
        byte screen = state.screen;
        ResourceTable menu = state.menuResources();
        Indicator message = Indicator.find(menu.get(196));
        Indicator ticker = Indicator.find(menu.get(195));
        byte menuState = state.menuState;
        // menuState 1: a blinking heading chosen by screen. Screen 44 builds a player name plus an
        // ending, with a separator only for a cursor-driven player, and other screens leave the
        // text as it was.
        if (menuState == 1) {
            Counter text = null;
            if (screen == 4) {
                text = Counter.find(menu.get(25));
            } else if (screen == 6) {
                text = Counter.find(menu.get(28));
            } else if (screen == 12) {
                text = Counter.find(menu.get(39));
            } else if (screen == 21) {
                text = Counter.find(menu.get(44));
            } else if (screen == 36) {
                text = Counter.find(menu.get(63));
            } else if (screen == 44) {
                byte player = state.currentPlayer;
                Cursor playerCursor = state.cursorOf((int) player);
                Counter name;
                // A player without an active cursor is named from the pooled text bundle in game
                // mode 2, or by menu text 99 otherwise; a cursor-driven player is named by team.
                if (!playerCursor.active) {
                    if (state.gameMode == 2) {
                        // acquire and release bracket the single text lookup.
                        SlotState bundle = StatePool.acquire(-2146336741);
                        name = Counter.find(bundle.texts.get(5 + player));
                        StatePool.release(bundle);
                    } else {
                        name = Counter.find(menu.get(99));
                    }
                } else {
                    name = Counter.find(menu.get(17 + state.teamIndex(player)));
                }
                Counter separator = Counter.find(menu.get(103));
                menu.get(17 + state.teamIndex(player));
                Counter ending = Counter.find(menu.get(109));
                Counter combined = new Counter(name);
                text = combined;
                if (playerCursor.active) {
                    combined.append(separator);
                }
                combined.append(ending);
            }
            // With text present, the label is made visible again at the top of every tick, so a
            // toggle to hidden below lasts only until the next tick.
            if (text != null) {
                message.setText(text);
                message.setVisible(true);
            }
            // Blink schedule: wait out delayTimer, then toggle visibility each time it expires,
            // 100 ms apart, until repeatCount is used up, and stay visible for the rest of
            // actionTimer. With setMode(0) that means 250 ms, then three toggles, then steady
            // until 2000 ms have passed.
            if (actionTimer > 0) {
                actionTimer -= delta;
                if (delayTimer > 0) {
                    delayTimer -= delta;
                    return;
                }
                if (repeatCount > 0) {
                    if (message.visible) {
                        message.setVisible(false);
                    } else {
                        message.setVisible(true);
                    }
                    delayTimer = 100;
                    repeatCount--;
                    return;
                }
                message.setVisible(true);
                return;
            }
            // End of the message: the timers are cleared, menuState goes back to 0 and the ticker
            // is hidden. Screen 44 ends without calling messageFinished.
            actionTimer = 0;
            repeatCount = 0;
            state.menuState = 0;
            ticker.setVisible(false);
            message.setVisible(true);
            if (screen != 44) {
                state.game.messageFinished();
            }
            return;
        }
        // menuState 2: a ticker of attacker name, verb and attack label. The verb is menu text 100
        // for a non-cursor attacker outside game mode 2, 101 for the other cases of attack type 0,
        // and 102 for any other attack type.
        if (menuState == 2) {
            message.setVisible(true);
            if (actionTimer > 0) {
                actionTimer -= delta;
                int attacker = state.attacker;
                Cursor attackerCursor = state.cursorOf(attacker);
                byte attackType = state.attackType;
                int attackIndex = state.attackIndex;
                Counter attackText = state.game.board.attackLabel(attackIndex);
                int team = state.teamIndex(attacker);
                Counter name;
                if (!attackerCursor.active) {
                    if (state.gameMode == 2) {
                        SlotState bundle = StatePool.acquire(-2146336741);
                        name = Counter.find(bundle.texts.get(5 + attacker));
                        StatePool.release(bundle);
                    } else {
                        name = Counter.find(menu.get(99));
                    }
                } else {
                    name = Counter.find(menu.get(17 + team));
                }
                Counter verb;
                if (attackType == 0) {
                    if (!attackerCursor.active && state.gameMode != 2) {
                        verb = Counter.find(menu.get(100));
                    } else {
                        verb = Counter.find(menu.get(101));
                    }
                } else {
                    verb = Counter.find(menu.get(102));
                }
                // The ticker text is built once per message and placed at x 240, with threshold
                // set to its negated width. Example: a 300-pixel text gives threshold -300, which
                // is reached after 180 ticks at 3 pixels, or 90 ticks at 6 with an active cursor,
                // unless actionTimer runs out first.
                if (pendingMessage == null) {
                    pendingMessage = new Counter(name);
                    pendingMessage.append(verb);
                    pendingMessage.append(attackText);
                    threshold = (short) -ticker.font.width(pendingMessage);
                    ticker.setText(pendingMessage);
                    ticker.setVisible(true);
                    barPosition = 240;
                    ticker.setPosition(barPosition, (short) 0);
                }
                // Reaching threshold zeroes actionTimer, so the message ends on the next tick.
                if (barPosition > threshold) {
                    if (state.cursor().active) {
                        barPosition -= 6;
                    } else {
                        barPosition -= 3;
                    }
                    ticker.setPosition(barPosition, (short) 0);
                } else {
                    actionTimer = 0;
                }
                // The blinking label stays hidden while the ticker runs.
                message.setVisible(false);
                return;
            }
            pendingMessage = null;
            actionTimer = 0;
            state.menuState = 0;
            ticker.setVisible(false);
            message.setVisible(true);
            state.game.messageFinished();
            return;
        }
        // menuState 3: a blinking message naming the current player. A non-negative rank outside
        // game mode 2 uses just the team name. Otherwise a prefix, taken from the bundle in game
        // mode 2 or from menu text 121, comes first, followed in game mode 2 by separator and
        // space, and then the team name.
        if (menuState == 3) {
            message.setVisible(true);
            byte player = state.currentPlayer;
            int rank = state.rankOf(player);
            int team = state.teamIndex(player);
            Counter prefix = null;
            Counter separator = Counter.find(menu.get(103));
            Counter name = Counter.find(menu.get(17 + team));
            if (rank < 0) {
                if (state.gameMode == 2) {
                    SlotState bundle = StatePool.acquire(-2146336741);
                    prefix = Counter.find(bundle.texts.get(5 + state.currentPlayer));
                    StatePool.release(bundle);
                } else {
                    prefix = Counter.find(menu.get(121));
                }
            }
            if (pendingMessage == null) {
                if (rank >= 0 && state.gameMode != 2) {
                    pendingMessage = new Counter(name);
                } else {
                    pendingMessage = new Counter(prefix);
                    if (state.gameMode == 2) {
                        pendingMessage.append(separator);
                        Counter space = Counter.find(menu.get(98));
                        pendingMessage.append(space);
                    }
                    pendingMessage.append(name);
                }
                message.setText(pendingMessage);
                message.setVisible(true);
            }
            if (actionTimer > 0) {
                actionTimer -= delta;
                if (delayTimer > 0) {
                    delayTimer -= delta;
                    return;
                }
                if (repeatCount > 0) {
                    if (message.visible) {
                        message.setVisible(false);
                    } else {
                        message.setVisible(true);
                    }
                    delayTimer = 100;
                    repeatCount--;
                    return;
                }
                message.setVisible(true);
                return;
            }
            // At the end, a ranked player leaves menu text 108 showing with menuState 0, while an
            // unranked one chains straight into a menuState 1 blinking message through setMode(0).
            // This branch itself does not call messageFinished.
            pendingMessage = null;
            actionTimer = 0;
            repeatCount = 0;
            state.menuState = 0;
            ticker.setVisible(false);
            message.setVisible(true);
            if (rank >= 0) {
                message.setText(Counter.find(menu.get(108)));
                return;
            }
            setMode((byte) 0);
            state.menuState = 1;
            return;
        }
        // menuState 4: a ticker listing the lanes that are not cleared, as intro, count, singular
        // or plural noun, then the lane names separated by the comma text. Example: open lanes 0
        // and 2 give the intro, 2, the plural noun at 106, the name of lane 0, the comma, then the
        // name of lane 2.
        if (menuState == 4) {
            message.setVisible(true);
            if (actionTimer > 0) {
                actionTimer -= delta;
                PuzzleBoard board = state.game.board;
                int laneCount = board.laneCount;
                int openCount = 0;
                // There is room for six lane indices, so the board must not have more than six
                // uncleared lanes.
                int[] openLanes = new int[6];
                for (int i = 0; i < laneCount; i++) {
                    if (!board.lane(i).isCleared()) {
                        openLanes[openCount] = i;
                        openCount++;
                    }
                }
                Counter intro = Counter.find(menu.get(104));
                Counter noun;
                if (openCount > 1) {
                    noun = Counter.find(menu.get(106));
                } else {
                    noun = Counter.find(menu.get(105));
                }
                Counter comma = Counter.find(menu.get(107));
                if (pendingMessage == null) {
                    pendingMessage = new Counter(intro);
                    pendingMessage.append(new Counter(openCount));
                    pendingMessage.append(noun);
                    for (int i = 0; i < openCount; i++) {
                        Counter laneName = board.lane(openLanes[i]).name;
                        pendingMessage.append(laneName);
                        if (i != openCount - 1) {
                            pendingMessage.append(comma);
                        }
                    }
                    threshold = (short) -ticker.font.width(pendingMessage);
                    ticker.setText(pendingMessage);
                    ticker.setVisible(true);
                    barPosition = 240;
                    ticker.setPosition(barPosition, (short) 0);
                }
                if (barPosition > threshold) {
                    if (state.cursor().active) {
                        barPosition -= 6;
                    } else {
                        barPosition -= 3;
                    }
                    ticker.setPosition(barPosition, (short) 0);
                } else {
                    actionTimer = 0;
                }
                message.setVisible(false);
                return;
            }
            // The ending reloads shieldTimer, so screen 4 waits a full 6000 ms before raising this
            // message again.
            shieldTimer = 6000;
            pendingMessage = null;
            actionTimer = 0;
            state.menuState = 0;
            ticker.setVisible(false);
            message.setVisible(true);
            state.game.messageFinished();
            return;
        }
        // menuState 16: a ticker of the fixed text at menu 122; its end reloads overloadTimer for
        // screen 12.
        if (menuState == 16) {
            message.setVisible(true);
            if (actionTimer > 0) {
                actionTimer -= delta;
                if (pendingMessage == null) {
                    pendingMessage = Counter.find(menu.get(122));
                    threshold = (short) -ticker.font.width(pendingMessage);
                    ticker.setText(pendingMessage);
                    ticker.setVisible(true);
                    barPosition = 240;
                    ticker.setPosition(barPosition, (short) 0);
                }
                if (barPosition > threshold) {
                    if (state.cursor().active) {
                        barPosition -= 6;
                    } else {
                        barPosition -= 3;
                    }
                    ticker.setPosition(barPosition, (short) 0);
                } else {
                    actionTimer = 0;
                }
                message.setVisible(false);
                return;
            }
            overloadTimer = 5000;
            pendingMessage = null;
            actionTimer = 0;
            state.menuState = 0;
            ticker.setVisible(false);
            message.setVisible(true);
            state.game.messageFinished();
            return;
        }
        // menuState 6: blinking text 123 on screen 21 and text 124 elsewhere, on the same schedule
        // as menuState 1.
        if (menuState == 6) {
            Counter text;
            if (screen == 21) {
                text = Counter.find(menu.get(123));
            } else {
                text = Counter.find(menu.get(124));
            }
            if (text != null) {
                message.setText(text);
                message.setVisible(true);
            }
            if (actionTimer > 0) {
                actionTimer -= delta;
                if (delayTimer > 0) {
                    delayTimer -= delta;
                    return;
                }
                if (repeatCount > 0) {
                    if (message.visible) {
                        message.setVisible(false);
                    } else {
                        message.setVisible(true);
                    }
                    delayTimer = 100;
                    repeatCount--;
                    return;
                }
                message.setVisible(true);
                return;
            }
            actionTimer = 0;
            repeatCount = 0;
            state.menuState = 0;
            ticker.setVisible(false);
            message.setVisible(true);
            state.game.messageFinished();
            return;
        }
        // menuState 7: text 124 as a ticker rather than a blinking label.
        if (menuState == 7) {
            message.setVisible(true);
            if (actionTimer > 0) {
                actionTimer -= delta;
                if (pendingMessage == null) {
                    pendingMessage = Counter.find(menu.get(124));
                    threshold = (short) -ticker.font.width(pendingMessage);
                    ticker.setText(pendingMessage);
                    ticker.setVisible(true);
                    barPosition = 240;
                    ticker.setPosition(barPosition, (short) 0);
                }
                if (barPosition > threshold) {
                    if (state.cursor().active) {
                        barPosition -= 6;
                    } else {
                        barPosition -= 3;
                    }
                    ticker.setPosition(barPosition, (short) 0);
                } else {
                    actionTimer = 0;
                }
                message.setVisible(false);
                return;
            }
            pendingMessage = null;
            actionTimer = 0;
            repeatCount = 0;
            state.menuState = 0;
            ticker.setVisible(false);
            message.setVisible(true);
            state.game.messageFinished();
            return;
        }
        // States 9 to 13 share the blinking branch at the end; 14 and 15 are tickers here, and any
        // other state does nothing.
        if (menuState != 9 && menuState != 10 && menuState != 11 && menuState != 12 && menuState != 13) {
            // menuState 14: intro text 115 followed by the label of the unit at pendingSlot.
            if (menuState == 14) {
                message.setVisible(true);
                if (actionTimer > 0) {
                    actionTimer -= delta;
                    Counter intro = Counter.find(menu.get(115));
                    Counter unitLabel = state.game.board.unitAt(state.unitIndex(pendingSlot)).label;
                    if (pendingMessage == null) {
                        pendingMessage = new Counter(intro);
                        pendingMessage.append(unitLabel);
                        threshold = (short) -ticker.font.width(pendingMessage);
                        ticker.setText(pendingMessage);
                        ticker.setVisible(true);
                        barPosition = 240;
                        ticker.setPosition(barPosition, (short) 0);
                    }
                    if (barPosition > threshold) {
                        if (state.cursor().active) {
                            barPosition -= 6;
                        } else {
                            barPosition -= 3;
                        }
                        ticker.setPosition(barPosition, (short) 0);
                    } else {
                        actionTimer = 0;
                    }
                    message.setVisible(false);
                    return;
                }
                shieldTimer = 6000;
                pendingMessage = null;
                actionTimer = 0;
                ticker.setVisible(false);
                message.setVisible(true);
                state.game.messageFinished();
                // Outside game mode 2 the message chains into a 15 s menuState 15 bonus ticker
                // through setMode(4); in game mode 2 it ends with menuState 0.
                if (state.gameMode != 2) {
                    state.menuState = 15;
                    setMode((byte) 4);
                    return;
                }
                state.menuState = 0;
                state.game.messageFinished();
                return;
            }
            // menuState 15: intro 116, then the bonus value, then ending 117.
            if (menuState == 15) {
                message.setVisible(true);
                if (actionTimer > 0) {
                    actionTimer -= delta;
                    Counter intro = Counter.find(menu.get(116));
                    Counter ending = Counter.find(menu.get(117));
                    int bonus = state.bonus;
                    if (pendingMessage == null) {
                        pendingMessage = new Counter(intro);
                        pendingMessage.append(new Counter(bonus));
                        pendingMessage.append(ending);
                        threshold = (short) -ticker.font.width(pendingMessage);
                        ticker.setText(pendingMessage);
                        ticker.setVisible(true);
                        barPosition = 240;
                        ticker.setPosition(barPosition, (short) 0);
                    }
                    if (barPosition > threshold) {
                        if (state.cursor().active) {
                            barPosition -= 6;
                        } else {
                            barPosition -= 3;
                        }
                        ticker.setPosition(barPosition, (short) 0);
                    } else {
                        actionTimer = 0;
                    }
                    message.setVisible(false);
                    return;
                }
                shieldTimer = 6000;
                pendingMessage = null;
                actionTimer = 0;
                state.menuState = 0;
                ticker.setVisible(false);
                message.setVisible(true);
                state.game.messageFinished();
            }
            return;
        }
        // States 9 to 13, the screen 24 results: fixed texts 110, 111 and 113, or the opponent's
        // team name followed by 112 or 114, blinking like menuState 1.
        Counter text = null;
        if (menuState == 9) {
            text = Counter.find(menu.get(110));
        } else if (menuState == 10) {
            text = Counter.find(menu.get(111));
        } else if (menuState == 11) {
            Counter combined = new Counter(Counter.find(menu.get(17 + state.teamIndex(state.opponent()))));
            text = combined;
            combined.append(Counter.find(menu.get(112)));
        } else if (menuState == 12) {
            text = Counter.find(menu.get(113));
        } else if (menuState == 13) {
            Counter combined = new Counter(Counter.find(menu.get(17 + state.teamIndex(state.opponent()))));
            text = combined;
            combined.append(Counter.find(menu.get(114)));
        }
        if (text != null) {
            message.setText(text);
            message.setVisible(true);
        }
        if (actionTimer > 0) {
            actionTimer -= delta;
            if (delayTimer > 0) {
                delayTimer -= delta;
                return;
            }
            if (repeatCount > 0) {
                if (message.visible) {
                    message.setVisible(false);
                } else {
                    message.setVisible(true);
                }
                delayTimer = 100;
                repeatCount--;
                return;
            }
            message.setVisible(true);
            return;
        }
        actionTimer = 0;
        repeatCount = 0;
        state.menuState = 0;
        ticker.setVisible(false);
        message.setVisible(true);
        state.game.messageFinished();
    }

    /**
     * Returns the particle pool to its idle state: all 100 sprites are rewound on the ambient
     * frame table and hidden, all four emitters are set to -1, and the layer is hidden. It
     * dereferences every pooled sprite, so init must have run.
     */
    private void resetSlots() {
        ResourceTable menu = GameApp.current().state().menuResources();
        Frame slotLayer = Sprite.find(menu.get(237));
        FrameTable frames = FrameTable.find(menu.get(235));
        for (int i = 0; i < 100; i++) {
            ShortTable.setX((short) -1, slotPos[i]);
            ShortTable.setY((short) -1, slotPos[i]);
            slotLinks[i] = -1;
            slotAngles[i] = -1;
            slotSprites[i].setFrames(frames);
            slotSprites[i].setFrame(0);
            slotSprites[i].restart();
            slotSprites[i].setVisible(false);
        }
        for (int i = 0; i < 4; i++) {
            ShortTable.setX((short) -1, slotCoords[i]);
            ShortTable.setY((short) -1, slotCoords[i]);
            slotCounters[i] = -1;
        }
        slotLayer.setVisible(false);
        slotLayer.invalidate();
    }

    /**
     * Picks a new origin for an emitter inside the lane sprite: the sprite's bounds, plus the
     * per-lane-type offset from its SlotLayout frames, plus a random spread. The lane sprite's
     * frames must be a SlotLayout for the cast to succeed.
     */
    private void placeSlot(int index) {
        GameState state = GameApp.current().state();
        SpriteAnimation laneSprite = SpriteAnimation.find(state.menuResources().get(222));
        SlotLayout layout = (SlotLayout) laneSprite.frames;
        int laneType = state.game.board.lane(state.selectedLane).type;
        short[] bounds = ShortTable.toShorts(laneSprite.bounds());
        short x = (short) (ShortTable.getX(bounds) + layout.offsetX(laneType));
        short y = (short) (ShortTable.getY(bounds) + layout.offsetY(laneType));
        short dx = Random.between((short) 0, layout.spreadX(laneType));
        short dy = Random.between((short) 0, layout.spreadY(laneType));
        ShortTable.setX((short) (x + dx), slotCoords[index]);
        ShortTable.setY((short) (y + dy), slotCoords[index]);
        // A fresh emitter at -1 waits index times 10 ticks, which staggers the first bursts at 0,
        // 10, 20 and 30. Later placements wait Random.range(0, 10) ticks.
        if (slotCounters[index] == -1) {
            slotCounters[index] = index * 10;
            return;
        }
        slotCounters[index] = Random.range(0, 10);
    }

    /**
     * Restarts one pooled sprite, showing the layer first if needed. A burst sprite uses frame
     * table 236 and starts on the current player's team frame. An ambient sprite uses table 235 at
     * a random frame, with a random x from Random.range(0, 240) and a random vertical step.
     */
    private void spawnSlot(int index, short x, short y, boolean burst) {
        GameState state = GameApp.current().state();
        ResourceTable menu = state.menuResources();
        Frame slotLayer = Sprite.find(menu.get(237));
        if (!slotLayer.visible) {
            slotLayer.setVisible(true);
            slotLayer.invalidate();
        }
        FrameTable frames;
        int startFrame;
        if (burst) {
            frames = FrameTable.find(menu.get(236));
            startFrame = state.teamIndex(state.currentPlayer);
            slotLinks[index] = 1;
        } else {
            frames = FrameTable.find(menu.get(235));
            x = (short) Random.range(0, 240);
            // A y of 0 is kept, so a recycled sprite re-enters at the top edge. Any other y, such
            // as the -1 used by rebuildScene, becomes a random value between 0 and -320, so the
            // first wave enters staggered.
            if (y != 0) {
                y = (short) -Random.range(0, 320);
            }
            startFrame = Random.range(0, frames.frameCount());
            slotLinks[index] = Random.range(1, 2);
        }
        slotAngles[index] = Random.range(0, 360);
        ShortTable.setX(x, slotPos[index]);
        ShortTable.setY(y, slotPos[index]);
        slotSprites[index].setFrames(frames);
        slotSprites[index].restart();
        slotSprites[index].placeAt(slotPos[index]);
        slotSprites[index].setFrame(startFrame);
    }

    /**
     * Runs the four particle groups for one tick. A group whose counter is zero or more counts
     * down, and at zero spawns all 25 of its sprites as a burst at its emitter. A running group
     * moves its visible sprites and reveals hidden ones, and placeSlot re-places it once nothing
     * is active.
     */
    private void advanceSlots() {
        GameApp.current().state().menuResources().get(237);
        // active is shared by all four groups in one call, so a group is re-placed only when it
        // and every group before it are finished; a group still counting down also counts as
        // active.
        boolean active = false;
        for (int emitter = 0; emitter < 4; emitter++) {
            int first = emitter * 25;
            int end = first + 25;
            if (slotCounters[emitter] >= 0) {
                active = true;
                if (slotCounters[emitter] == 0) {
                    for (; first < end; first++) {
                        spawnSlotAt(first, ShortTable.getX(slotCoords[emitter]), ShortTable.getY(slotCoords[emitter]));
                    }
                }
            } else {
                for (int i = first; i < end; i++) {
                    // A sprite counts as active until its frame reaches frameCount - 6, the point
                    // from which another six-frame burst step would pass the last frame and the
                    // sprite holds.
                    int lastFrame = slotSprites[i].frames.frameCount() - 6;
                    if (slotSprites[i].frame < lastFrame) {
                        active = true;
                    }
                    if (slotSprites[i].visible) {
                        advanceSlot(i);
                    } else {
                        slotSprites[i].setVisible(true);
                    }
                }
                if (!active) {
                    placeSlot(emitter);
                }
            }
            slotCounters[emitter]--;
        }
    }

    /**
     * Moves all 100 sprites with ambient motion while the layer at menu 237 is visible; a hidden
     * sprite is only revealed on its first tick.
     */
    private void restoreSlots() {
        if (Sprite.find(GameApp.current().state().menuResources().get(237)).visible) {
            for (int i = 0; i < 100; i++) {
                if (slotSprites[i].visible) {
                    moveSlot(i, false);
                } else {
                    slotSprites[i].setVisible(true);
                }
            }
        }
    }

    /**
     * Moves one sprite and advances its animation by six frames. Ambient motion sways x by the
     * cosine of the heading times a random speed, drifts the heading, falls by slotLinks, wraps
     * the frame, and respawns the sprite once y reaches 320. Burst motion moves along the heading
     * using both cosine and sine, stores both coordinates, and holds the frame once the next one
     * would pass the last.
     */
    private void moveSlot(int index, boolean burst) {
        int nextFrame = slotSprites[index].frame + 6;
        int lastFrame = slotSprites[index].frames.frameCount() - 1;
        if (!burst) {
            int speed = Random.range(0, 3);
            short oldX = ShortTable.getX(slotPos[index]);
            // The swayed x is only drawn, not stored, so each tick's sway is measured from the
            // stored x. FixedMath uses precision 16 for the degree-to-radian conversion and the
            // cosine.
            short x = (short) (FixedMath.toInt(16, FixedMath.multiply(speed, FixedMath.cos(16, FixedMath.toRadians(16, FixedMath.toFixed(slotAngles[index], 16))))) + oldX);
            int angle = Random.range(0, 20) + slotAngles[index];
            slotAngles[index] = angle;
            // The heading drifts by Random.range(0, 20) degrees and wraps past 360; for example,
            // 355 plus 15 becomes 10.
            if (slotAngles[index] > 360) {
                slotAngles[index] -= 360;
            }
            short y = (short) (ShortTable.getY(slotPos[index]) + slotLinks[index]);
            ShortTable.setY(y, slotPos[index]);
            // The frame wraps by subtracting lastFrame: with 20 frames, lastFrame is 19, and frame
            // 16 advances to 22, which wraps to 3.
            if (nextFrame > lastFrame) {
                nextFrame -= lastFrame;
            }
            if (y < 320) {
                slotSprites[index].setPosition(x, y);
                slotSprites[index].setFrame(nextFrame);
                return;
            }
            // Reaching y 320 respawns the sprite as ambient with y 0, which spawnSlot keeps, so it
            // re-enters at the top.
            spawnSlot(index, (short) -1, (short) 0, false);
            return;
        }
        int speed = Random.range(0, 2);
        short x = (short) (ShortTable.getX(slotPos[index]) + FixedMath.toInt(16, FixedMath.multiply(speed, FixedMath.cos(16, FixedMath.toRadians(16, FixedMath.toFixed(slotAngles[index], 16))))));
        short oldY = ShortTable.getY(slotPos[index]);
        short y = (short) (FixedMath.toInt(16, FixedMath.multiply(speed, FixedMath.sin(16, FixedMath.toRadians(16, FixedMath.toFixed(slotAngles[index], 16))))) + oldY);
        ShortTable.setY(y, slotPos[index]);
        ShortTable.setX(x, slotPos[index]);
        // Past the last frame only the position updates and the frame holds; with 20 frames, frame
        // 18 stays put because 24 exceeds 19.
        if (nextFrame > lastFrame) {
            slotSprites[index].setPosition(x, y);
            return;
        }
        slotSprites[index].setPosition(x, y);
        slotSprites[index].setFrame(nextFrame);
    }

    /**
     * True while busyTimer is positive; update clears it on screen 12 for an inactive cursor.
     */
    public final boolean isBusy() {
        if (busyTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows the status label and icon only when the player's rank is -1, and hides both otherwise.
     */
    public final void updateStatus(int player) {
        GameState state = GameApp.current().state();
        ResourceTable menu = state.menuResources();
        int rank = state.rankOf(player);
        Frame statusIcon = Sprite.find(menu.get(274));
        Frame statusLabel = Indicator.find(menu.get(227));
        if (rank == -1) {
            statusLabel.setVisible(true);
            statusIcon.setVisible(true);
            return;
        }
        statusLabel.setVisible(false);
        statusIcon.setVisible(false);
    }

    /**
     * One shrink step of the left bar, as setPanelVisible's hide path needs.
     */
    private void hideLeftBar() {
        shrinkBar(false);
    }

    private void hideRightBar() {
        hideHud(false);
    }

    /**
     * Advances the life icons without forcing a pulse.
     */
    private boolean checkHud() {
        return checkHudState(false);
    }

    private boolean checkHudState(boolean forcePulse) {
        return updateSlots(forcePulse, false);
    }

    private void spawnSlotAt(int index, short x, short y) {
        spawnSlot(index, x, y, true);
    }

    private void advanceSlot(int index) {
        moveSlot(index, true);
    }

    /**
     * Sets the current team's badge and tile and resizes the three hint labels at menu 174 to 176
     * to their text width, keeping each one centred on its old box. It then shows the hint that
     * belongs to the current screen.
     */
    public final void layoutMenu() {
        GameState state = GameApp.current().state();
        byte screen = state.screen;
        ResourceTable menu = state.menuResources();
        int team = state.teamIndex(state.currentPlayer);
        Widget badge = Widget.find(menu.get(0));
        badge.setTile(Tile.find(menu.get(1 + team)));
        badge.setVisible(true);
        Widget.find(menu.get(8)).setTile(Tile.find(menu.get(207 + team)));
        // The same size and position pairs are reused for all three hints.
        short[] size = ShortTable.createPair();
        short[] position = ShortTable.createPair();
        Indicator firstHint = Indicator.find(menu.get(174));
        short firstWidth = firstHint.textWidth();
        ShortTable.setX(firstWidth, size);
        // New left edge = old left minus half the width gained. Example: left 100, width 60 and
        // text 80 give x 90 and width 80, keeping the centre at 130.
        ShortTable.setX((short) (firstHint.left - (firstWidth - ShortTable.getX(firstHint.size())) / 2), position);
        ShortTable.setY(ShortTable.getY(firstHint.position()), position);
        ShortTable.setY(ShortTable.getY(firstHint.size()), size);
        firstHint.resize(size);
        firstHint.placeAt(position);
        Indicator secondHint = Indicator.find(menu.get(175));
        short secondWidth = secondHint.textWidth();
        ShortTable.setX(secondWidth, size);
        ShortTable.setX((short) (secondHint.left - (secondWidth - ShortTable.getX(secondHint.size())) / 2), position);
        ShortTable.setY(ShortTable.getY(secondHint.position()), position);
        ShortTable.setY(ShortTable.getY(secondHint.size()), size);
        secondHint.resize(size);
        secondHint.placeAt(position);
        Indicator thirdHint = Indicator.find(menu.get(176));
        short thirdWidth = thirdHint.textWidth();
        ShortTable.setX(thirdWidth, size);
        ShortTable.setX((short) (thirdHint.left - (thirdWidth - ShortTable.getX(thirdHint.size())) / 2), position);
        ShortTable.setY(ShortTable.getY(thirdHint.position()), position);
        ShortTable.setY(ShortTable.getY(thirdHint.size()), size);
        thirdHint.resize(size);
        thirdHint.placeAt(position);
        firstHint.setVisible(false);
        secondHint.setVisible(false);
        thirdHint.setVisible(false);
        // Screens 3 to 13, except 7, show the first hint. Screens 19, 21 and 25 show the second,
        // with help when a cursor is active and sound is off. Screens 23, 24, 30, 40 and 41 show
        // the second with help, the later listed screens show the third, and all others show none.
        switch (screen) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                firstHint.setVisible(true);
                return;
            case 19:
            case 21:
            case 25:
                if (state.cursor().active && !state.soundEnabled) {
                    setHelpVisible(true);
                }
                secondHint.setVisible(true);
                return;
            case 23:
            case 24:
            case 30:
            case 40:
            case 41:
                setHelpVisible(true);
                secondHint.setVisible(true);
                break;
            case 31:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
                thirdHint.setVisible(true);
                return;
            default:
                break;
        }
    }

    /**
     * Shows the item count and the current team's tile, and shows the hint sprite only for a
     * positive count.
     */
    public final void updateCount() {
        GameState state = GameApp.current().state();
        ResourceTable menu = state.menuResources();
        Indicator countLabel = Indicator.find(menu.get(214));
        int count = state.itemCount();
        countLabel.setText(new Counter(count));
        Widget.find(menu.get(213)).setTile(Tile.find(menu.get(201 + state.teamIndex(state.currentPlayer))));
        Frame hint = Sprite.find(state.boardResources().get(12));
        if (count <= 0) {
            hint.setVisible(false);
            return;
        }
        hint.setVisible(true);
    }

    /**
     * Handles a key press for the current screen and returns whether it was consumed. In demo mode
     * only a fixed set of screens accepts keys. Most screens advance to a fixed next screen on key
     * 5, 20 or 12, often after hiding the panel and the menu icon. Screen 13, the amount screens
     * 25 and 37, and a few others add special handling.
     */
    public final boolean handleKey(int key) {
        boolean handled = false;
        GameState state = GameApp.current().state();
        byte screen = state.screen;
        ResourceTable menu = state.menuResources();
        if (state.demoMode && screen != 10 && screen != 38 && screen != 39 && screen != 50 && screen != 51 && screen != 52 && screen != 8 && screen != 9
                && screen != 13 && screen != 14 && screen != 40) {
            return false;
        }
        Frame flash = SpriteAnimation.find(menu.get(220));
        Cursor cursor = state.cursor();
        switch (screen) {
            case 2:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                state.setScreen((byte) 1);
                handled = true;
                break;
            case 3:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, true, true);
                state.setScreen((byte) 2);
                handled = true;
                break;
            case 5:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, true, true);
                state.setScreen((byte) 3);
                handled = true;
                break;
            case 7:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, true, true);
                state.setScreen((byte) 4);
                handled = true;
                break;
            case 8:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, true, true);
                state.setScreen((byte) 5);
                handled = true;
                break;
            case 9:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, true, true);
                state.setScreen((byte) 6);
                handled = true;
                break;
            case 10:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, true, true);
                state.setScreen((byte) 7);
                handled = true;
                break;
            case 11:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, true, true);
                state.setScreen((byte) 56);
                handled = true;
                break;
            case 13:
                if (key != 5 && key != 20 && key != 12) {
                    // On screen 13, keys 27 and 17 go back to screen 9 unless state.isBlocked; a
                    // blocked 27 is forwarded as input event -10.
                    if (key == 27 && !state.isBlocked() || key == 17 && !state.isBlocked()) {
                        setVisibility(false, false, true, true);
                        state.setScreen((byte) 9);
                        hideTimer = 300;
                        handled = true;
                        break;
                    }
                    if (key == 27 && state.isBlocked()) {
                        GameApp.current().input().dispatch(-10);
                    }
                    break;
                }
                // tryCommit is called with false and, only when that returns true, again with true
                // before moving to screen 46. The key counts as handled either way.
                if (state.tryCommit(false)) {
                    setVisibility(false, false, true, true);
                    state.tryCommit(true);
                    state.setScreen((byte) 46);
                    hideTimer = 300;
                }
                handled = true;
                break;
            case 14:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 10);
                handled = true;
                break;
            case 15:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 11);
                handled = true;
                break;
            case 16:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 12);
                handled = true;
                break;
            case 17:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 13);
                handled = true;
                break;
            case 18:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 14);
                handled = true;
                break;
            case 19:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, false, true);
                state.setScreen((byte) 15);
                handled = true;
                break;
            case 20:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, false, true);
                state.setScreen((byte) 16);
                handled = true;
                break;
            case 22:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 41);
                handled = true;
                break;
            // Amount entry: the minimum is state.minAmount on screen 25 and 1 on screen 37, and
            // the maximum is the second player's maxAmount minus 1. Keys 4 and 13 add one, 3 and
            // 11 subtract one, 1 and 9 jump to the maximum, and 2 and 15 jump to the minimum. The
            // matching arrow is lit, pendingFlag set and sound 16 played only when the value
            // actually changes.
            case 25:
            case 37:
                {
                    int minimum;
                    if (screen == 25) {
                        minimum = state.minAmount();
                    } else {
                        minimum = 1;
                    }
                    if (key != 5 && key != 20 && key != 12) {
                        if (key != 4 && key != 3 && key != 1 && key != 2 && key != 13 && key != 11 && key != 9 && key != 15) {
                            break;
                        }
                        int amount = state.amount;
                        int player = state.secondPlayer;
                        int maximum = state.maxAmount(player) - 1;
                        if (key != 4 && key != 13) {
                            if (key != 3 && key != 11) {
                                if (key != 1 && key != 9) {
                                    if (key == 2 || key == 15) {
                                        if (amount != minimum) {
                                            Frame arrow = Frame.find(menu.get(168));
                                            if (arrow instanceof Model) {
                                                ((Model) arrow).setTint(Color.rgb(200, 0, 0));
                                            } else if (arrow instanceof SpriteAnimation) {
                                                ((SpriteAnimation) arrow).setFrame(1);
                                            }
                                            pendingFlag = 1;
                                            GameApp.current().sound().play(16);
                                        }
                                        amount = minimum;
                                    }
                                } else {
                                    if (amount != maximum) {
                                        Frame arrow = Frame.find(menu.get(169));
                                        if (arrow instanceof Model) {
                                            ((Model) arrow).setTint(Color.rgb(200, 0, 0));
                                        } else if (arrow instanceof SpriteAnimation) {
                                            ((SpriteAnimation) arrow).setFrame(1);
                                        }
                                        pendingFlag = 3;
                                        GameApp.current().sound().play(16);
                                    }
                                    amount = maximum;
                                }
                            } else if (--amount < minimum) {
                                // Stepping below the minimum clamps back without lighting an
                                // arrow: minimum 2, amount 2 and key 3 give 1, which is silently
                                // restored to 2. The increase side clamps the same way at the
                                // maximum.
                                amount = minimum;
                            } else {
                                Frame arrow = Frame.find(menu.get(168));
                                if (arrow instanceof Model) {
                                    ((Model) arrow).setTint(Color.rgb(200, 0, 0));
                                } else if (arrow instanceof SpriteAnimation) {
                                    ((SpriteAnimation) arrow).setFrame(1);
                                }
                                pendingFlag = 1;
                                GameApp.current().sound().play(16);
                            }
                        } else if (++amount > maximum) {
                            amount = maximum;
                        } else {
                            Frame arrow = Frame.find(menu.get(169));
                            if (arrow instanceof Model) {
                                ((Model) arrow).setTint(Color.rgb(200, 0, 0));
                            } else if (arrow instanceof SpriteAnimation) {
                                ((SpriteAnimation) arrow).setFrame(1);
                            }
                            pendingFlag = 3;
                            GameApp.current().sound().play(16);
                        }
                        // The remaining label shows maxAmount minus amount, so maxAmount 10 with
                        // amount 9 shows 1. Since the maximum is maxAmount - 1, it never drops
                        // below 1.
                        Indicator.find(menu.get(167)).setText(new Counter(state.maxAmount(player) - amount));
                        state.amount = amount;
                        Indicator.find(menu.get(165)).setText(new Counter(state.amount));
                        break;
                    }
                    // Confirming on screen 25 plays sound 12 for a non-cursor player, then goes to
                    // screen 65 when state.canContinue is false, or to 21 otherwise. Screen 37
                    // goes to 26.
                    setVisibility(false, false, false, true);
                    if (screen == 25) {
                        if (!cursor.active) {
                            GameApp.current().sound().play(12);
                        }
                        if (!state.canContinue()) {
                            state.setScreen((byte) 65);
                        } else {
                            state.setScreen((byte) 21);
                        }
                    } else {
                        state.setScreen((byte) 26);
                    }
                    handled = true;
                    break;
                }
            case 26:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                state.setScreen((byte) 17);
                handled = true;
                break;
            case 27:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                state.setScreen((byte) 18);
                handled = true;
                break;
            case 28:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                state.setScreen((byte) 19);
                handled = true;
                break;
            case 29:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                state.setScreen((byte) 20);
                handled = true;
                break;
            case 30:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                flash.setVisible(false);
                state.setScreen((byte) 22);
                handled = true;
                break;
            case 31:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                // Confirming screen 31 cancels the spark timing and returns the particle pool to
                // idle; resetSlots needs init to have run.
                busyTimer = 0;
                state.setScreen((byte) 23);
                resetSlots();
                handled = true;
                break;
            case 33:
            case 35:
                // Screens 33, 34 and 35 ignore confirmation while a cursor is active.
                if (key != 5 && key != 20 && key != 12 || state.cursor().active) {
                    break;
                }
                setVisibility(false, false, false, true);
                state.setScreen((byte) 24);
                handled = true;
                break;
            case 34:
                if (key != 5 && key != 20 && key != 12 || state.cursor().active) {
                    break;
                }
                setVisibility(false, false, false, true);
                state.setScreen((byte) 25);
                handled = true;
                break;
            case 38:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                // Leaving screen 38 stops the selected level's sound and rewinds and hides its
                // icon, the pair started by the screen 38 rebuild.
                if (state.selectedLevel > 0) {
                    ResourceTable levels = state.levelResources();
                    SpriteAnimation levelIcon = SpriteAnimation.find(levels.get(356 + state.selectedLevel - 1));
                    ButtonView.find(levels.get(360 + state.selectedLevel - 1)).stop();
                    levelIcon.setFrame(0);
                    levelIcon.setVisible(false);
                }
                state.setScreen((byte) 27);
                handled = true;
                break;
            case 39:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 28);
                handled = true;
                break;
            case 40:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                flash.setVisible(false);
                state.setScreen((byte) 29);
                handled = true;
                break;
            case 41:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                state.setScreen((byte) 30);
                handled = true;
                break;
            case 43:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                state.setScreen((byte) 42);
                handled = true;
                break;
            case 46:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                if (state.finished) {
                    state.setScreen((byte) 1);
                } else {
                    state.setScreen((byte) 1);
                }
                handled = true;
                break;
            case 47:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, true, true);
                state.setScreen((byte) 34);
                handled = true;
                break;
            case 48:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, false, true);
                state.setScreen((byte) 35);
                handled = true;
                break;
            case 49:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setVisibility(false, false, false, true);
                state.setScreen((byte) 36);
                handled = true;
                break;
            case 50:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 37);
                handled = true;
                break;
            case 51:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 38);
                handled = true;
                break;
            case 52:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 28);
                handled = true;
                break;
            case 53:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 39);
                handled = true;
                break;
            case 54:
                if (key != 5 && key != 20 && key != 12) {
                    break;
                }
                setMenuVisible(false);
                setPanelVisible(false);
                state.setScreen((byte) 40);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Screen 13 claims key 27. Every call also restarts repeat counting, so the next held arrow
     * begins fresh.
     */
    public final boolean handleSpecialKey(int key) {
        boolean handled = false;
        switch (GameApp.current().state().screen) {
            case 13:
                if (key == 27) {
                    handled = true;
                }
                break;
            default:
                break;
        }
        repeatKeyCounter = 0;
        return handled;
    }

    /**
     * On the amount screens an arrow key repeat is ignored once, then forwarded to handleKey on
     * every later repeat; for example, repeats 1, 2 and 3 give ignore, step, step. The jump keys
     * are not repeated, and any key other than the four arrows resets the count.
     */
    public final boolean handleRepeatKey(int key) {
        byte screen = GameApp.current().state().screen;
        if (screen == 37 || screen == 25) {
            if (key != 4 && key != 3 && key != 11 && key != 13) {
                repeatKeyCounter = 0;
            } else {
                repeatKeyCounter++;
                if (repeatKeyCounter > 1) {
                    handleKey(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the panel for the current screen. Every shared label, marker and arrow is hidden or
     * reset, board input is re-enabled and the status refreshed. A branch per screen then picks a
     * heading, a body text and any extra widgets. The heading goes to its indicator, and the body
     * goes through Popup into the alternative panel when that is visible, or into the main one
     * otherwise.
     */
    public final void rebuildScene() {
        GameState state = GameApp.current().state();
        byte screen = state.screen;
        Cursor cursor = state.cursor();
        // In demo mode, screens 11 and 19 only refresh the status and the board, screen 33 does
        // nothing, and screen 10 refreshes the board before the full rebuild.
        if (state.demoMode && (screen == 19 || screen == 19 || screen == 11)) {
            refreshStatus();
            state.game.board.refresh();
            return;
        }
        if (state.demoMode && screen == 33) {
            return;
        }
        if (state.demoMode && screen == 10) {
            state.game.board.refresh();
        }
        ResourceTable board = state.boardResources();
        ResourceTable menu = state.menuResources();
        Counter heading = null;
        Indicator headingView = null;
        Counter body = null;
        panel = null;
        panel = Label.find(menu.get(184));
        panel.scrolling = false;
        Label altPanel = Label.find(menu.get(185));
        altPanel.setVisible(false);
        altPanel.scrolling = false;
        refreshStatus();
        Indicator amountLabel = Indicator.find(menu.get(166));
        amountLabel.setVisible(false);
        Indicator remainingLabel = Indicator.find(menu.get(167));
        remainingLabel.setVisible(false);
        Indicator amountValue = Indicator.find(menu.get(165));
        amountValue.setVisible(false);
        Frame decreaseArrow = Frame.find(menu.get(168));
        decreaseArrow.setVisible(false);
        Frame increaseArrow = Frame.find(menu.get(169));
        increaseArrow.setVisible(false);
        Widget[] keyIcons = Widget.array(4);
        for (int i = 0; i < 4; i++) {
            keyIcons[i] = Widget.find(menu.get(147 + i));
            keyIcons[i].setVisible(false);
        }
        Frame scoreFrame = Indicator.find(menu.get(170));
        scoreFrame.setVisible(false);
        Indicator scoreTitle = Indicator.find(menu.get(171));
        // Title labels are sized to their text width here and keep their height.
        scoreTitle.setSize(scoreTitle.textWidth(), ShortTable.getY(scoreTitle.size()));
        scoreTitle.setVisible(false);
        Indicator scoreValue = Indicator.find(menu.get(172));
        scoreValue.setVisible(false);
        Indicator totalValue = Indicator.find(menu.get(173));
        totalValue.setVisible(false);
        int team = state.teamIndex(state.currentPlayer);
        Counter prefix = Counter.find(menu.get(96));
        Counter suffix = Counter.find(menu.get(97));
        Counter playerName = Counter.find(menu.get(17 + team));
        Tile playerTile = Tile.find(menu.get(201 + team));
        Widget playerBadge = Widget.find(menu.get(219));
        playerBadge.setVisible(false);
        playerBadge.setTile(playerTile);
        SpriteAnimation.find(menu.get(220)).setVisible(false);
        Frame laneFrame = SpriteAnimation.find(menu.get(222));
        laneFrame.setVisible(false);
        animating = false;
        Indicator bonusTitle = Indicator.find(menu.get(242));
        bonusTitle.setSize(bonusTitle.textWidth(), ShortTable.getY(bonusTitle.size()));
        bonusTitle.setVisible(false);
        Indicator bonusValue = Indicator.find(menu.get(243));
        bonusValue.setVisible(false);
        Indicator resultLabel = Indicator.find(menu.get(225));
        resultLabel.setVisible(false);
        Indicator resultLabelAlt = Indicator.find(menu.get(226));
        resultLabelAlt.setVisible(false);
        Indicator winsTitle = Indicator.find(menu.get(229));
        winsTitle.setSize(winsTitle.textWidth(), ShortTable.getY(winsTitle.size()));
        winsTitle.setVisible(false);
        Indicator winsValue = Indicator.find(menu.get(232));
        winsValue.setVisible(false);
        Indicator lossesTitle = Indicator.find(menu.get(230));
        lossesTitle.setSize(lossesTitle.textWidth(), ShortTable.getY(lossesTitle.size()));
        lossesTitle.setVisible(false);
        Indicator lossesValue = Indicator.find(menu.get(233));
        lossesValue.setVisible(false);
        Indicator roundTitle = Indicator.find(menu.get(231));
        roundTitle.setSize(roundTitle.textWidth(), ShortTable.getY(roundTitle.size()));
        roundTitle.setVisible(false);
        Indicator roundValue = Indicator.find(menu.get(234));
        roundValue.setVisible(false);
        Frame.find(menu.get(182)).setVisible(true);
        // Board input is re-enabled on every rebuild; screens 23 and 24 disable it again for an
        // inactive cursor.
        state.game.board.setInputEnabled(true);
        SpriteAnimation[] markers = SpriteAnimation.array(2);
        for (int i = 0; i < 2; i++) {
            markers[i] = SpriteAnimation.find(menu.get(215 + i));
            markers[i].setVisible(false);
            markers[i].setFrame(0);
        }
        SpriteAnimation spark = SpriteAnimation.find(menu.get(223));
        spark.setVisible(false);
        spark.setFrame(0);
        // The spark gets a fresh random position by the same formula update uses.
        short[] area = ShortTable.toShorts(laneFrame.transform(ShortTable.toShorts(laneFrame.parent.bounds())));
        short baseX = (short) (Random.upTo(ShortTable.getX(area)) + 20);
        short baseY = (short) (Random.upTo(ShortTable.getY(area)) + 20);
        spark.moveTo((short) (baseX + Random.between((short) 0, (short) 41)), (short) (baseY + Random.between((short) 0, (short) 40)));
        // Most screens use panelMode 0 and the heading indicator at menu 193. Screen 13 uses panel
        // 1 with indicator 194, and screens 23 and 24 use panel 2 with no heading.
        if (screen == 2) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            SlotState bundle = StatePool.acquire(-2146336741);
            heading = Counter.find(bundle.texts.get(8));
            StatePool.release(bundle);
            body = Counter.find(menu.get(23));
        } else if (screen == 46) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            SlotState bundle = StatePool.acquire(-2146336741);
            heading = Counter.find(bundle.texts.get(22));
            StatePool.release(bundle);
            // The screen 46 body is the prefix, the current team's name and the suffix.
            Counter combined = new Counter();
            body = combined;
            combined.append(prefix);
            combined.append(playerName);
            combined.append(suffix);
        } else if (screen == 3) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(25));
            if (state.gameMode == 2) {
                body = Counter.find(menu.get(27));
            } else {
                body = Counter.find(menu.get(26));
            }
        } else if (screen == 5) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(28));
            body = Counter.find(menu.get(29));
        } else if (screen == 7) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(28));
            // The screen 7 body puts the item count after text 31, followed by texts 98 and 30.
            Counter combined = new Counter(Counter.find(menu.get(31)));
            body = combined;
            combined.append(new Counter(state.itemCount()));
            combined.append(Counter.find(menu.get(98)));
            combined.append(Counter.find(menu.get(30)));
        } else if (screen == 8) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(32));
            body = Counter.find(menu.get(34));
        } else if (screen == 9) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(32));
            body = Counter.find(menu.get(33));
        } else if (screen == 11) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(39));
            body = Counter.find(menu.get(40));
        } else if (screen == 13) {
            panelMode = 1;
            headingView = Indicator.find(menu.get(194));
            heading = Counter.find(menu.get(67));
            // Screen 13 shows four value icons, and labels with state.valueAt for values 1 to 4.
            for (int i = 0; i < 4; i++) {
                Widget.find(menu.get(151 + i)).setVisible(true);
                Counter value = new Counter(state.valueAt((short) (i + 1)));
                Indicator valueLabel = Indicator.find(menu.get(159 + i));
                valueLabel.setText(value);
                valueLabel.setVisible(true);
            }
        } else if (screen == 10) {
            // Screen 10 shows the score frame with state.score and state.totalScore.
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(35));
            body = Counter.find(menu.get(36));
            panel.scrolling = false;
            scoreFrame.setVisible(true);
            scoreTitle.setVisible(true);
            Counter score = new Counter(state.score);
            Counter total = new Counter(state.totalScore);
            scoreValue.setText(score);
            totalValue.setText(total);
            scoreValue.setVisible(true);
            totalValue.setVisible(true);
        } else if (screen == 19) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(44));
            body = Counter.find(menu.get(45));
        } else if (screen == 20) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(44));
            body = Counter.find(menu.get(46));
        } else if (screen == 47) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(39));
            body = Counter.find(menu.get(41));
        } else if (screen == 26) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(57));
            body = Counter.find(menu.get(52));
            // Screen 26 starts the amount at minAmount and shows the remainder.
            remainingLabel.setText(new Counter(state.maxAmount(state.secondPlayer) - state.minAmount()));
            state.amount = state.minAmount();
            amountValue.setText(new Counter(state.amount));
        } else if (screen == 27) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(57));
            body = Counter.find(menu.get(53));
        } else if (screen == 28) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(57));
            body = Counter.find(menu.get(54));
        } else if (screen == 29) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(57));
            body = Counter.find(menu.get(55));
        } else if (screen == 25) {
            // While an arrow highlight is pending, a screen 25 rebuild stops here, after the
            // common reset above, so the amount and its widgets are not refilled.
            if (pendingFlag != 0) {
                return;
            }
            panelMode = 0;
            busyTimer = 0;
            playerBadge.setVisible(true);
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(57));
            altPanel.setVisible(true);
            panel.setVisible(false);
            body = Counter.find(menu.get(58));
            remainingLabel.setText(new Counter(state.maxAmount(state.secondPlayer) - state.minAmount()));
            short labelWidth = amountLabel.width;
            short labelTop = amountLabel.top;
            short textWidth = amountLabel.textWidth();
            // Worked example of the offset below: with a parent 240 wide, texts 60 and 40 wide and
            // an amount label 80 wide, (240 - 100) / 2 - (80 - 60) = 50, so the amount label sits
            // at 50 and the remaining label at 130.
            int totalWidth = textWidth + remainingLabel.textWidth();
            // centre both labels inside the parent frame
            int offset = (amountLabel.parent.width - totalWidth) / 2 - (labelWidth - textWidth);
            amountLabel.setPosition((short) offset, (short) labelTop);
            remainingLabel.setPosition((short) (labelWidth + offset), (short) labelTop);
            amountLabel.setVisible(true);
            remainingLabel.setVisible(true);
            state.amount = state.minAmount();
            amountValue.setText(new Counter(state.amount));
            amountValue.setVisible(true);
            decreaseArrow.setVisible(true);
            increaseArrow.setVisible(true);
        } else if (screen == 33) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(59));
            body = Counter.find(menu.get(60));
        } else if (screen == 34) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(59));
            body = Counter.find(menu.get(61));
        } else if (screen == 35) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(59));
            body = Counter.find(menu.get(62));
        } else if (screen == 48) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(59));
            body = Counter.find(menu.get(65));
        } else if (screen == 49) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(59));
            body = Counter.find(menu.get(66));
        } else if (screen == 38) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(67));
            body = Counter.find(menu.get(68));
            // In demo mode with an inactive cursor, screen 38 plays sound 15 and, for a selected
            // level, restarts that level's sound and shows its icon from frame 0; update stops the
            // sound when the icon reaches frame 9.
            if (state.demoMode && !state.cursor().active) {
                ResourceTable levels = state.levelResources();
                Sprite.find(levels.get(7)).invalidate();
                GameApp.current().sound().play(15);
                if (state.selectedLevel > 0) {
                    ButtonView levelSound = ButtonView.find(levels.get(360 + state.selectedLevel - 1));
                    levelSound.play();
                    levelSound.playState = 0;
                    levelSound.seek(0, 0);
                    levelSound.prepare();
                    SpriteAnimation levelIcon = SpriteAnimation.find(levels.get(356 + state.selectedLevel - 1));
                    levelIcon.setFrame(0);
                    levelIcon.setVisible(true);
                }
            }
        } else if (screen == 39) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(67));
            body = Counter.find(menu.get(69));
        } else if (screen == 50) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(67));
            body = Counter.find(menu.get(70));
        } else if (screen == 51) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(67));
            body = Counter.find(menu.get(71));
        } else if (screen == 52) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(67));
            body = Counter.find(menu.get(72));
        } else if (screen == 30) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(73));
            int lastPlayer = state.lastPlayer;
            // countdown is set to 1650 so that update starts the flash on its first tick.
            countdown = 1650;
            Counter result;
            // A ranked last player gets its team's result text. Otherwise the text for the player
            // other than the current one, 0 or 1, comes from the pooled bundle.
            if (state.rankOf(lastPlayer) >= 0) {
                result = Counter.find(menu.get(11 + state.teamIndex(lastPlayer)));
            } else {
                int other;
                if (state.currentPlayer == 0) {
                    other = 1;
                } else {
                    other = 0;
                }
                SlotState bundle = StatePool.acquire(-2146336741);
                result = Counter.find(bundle.texts.get(3 + other));
                StatePool.release(bundle);
            }
            resultLabel.setText(result);
            resultLabel.setVisible(true);
            GameApp.current().sound().playTrack(4, false);
        } else if (screen == 31) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            altPanel.setVisible(true);
            panel.setVisible(false);
            int laneCount = 0;
            boolean bombSlot = false;
            boolean rangeSlot = false;
            // A bomb shows the lane sprite and places all four emitters, while a range starts the
            // spark steps further down. In either case the lane sprite shows the selected lane's
            // type as its frame, and laneCount is taken from the lane.
            if (state.hasBomb()) {
                bombSlot = true;
                heading = Counter.find(menu.get(74));
                laneFrame.setVisible(true);
                for (int i = 0; i < 4; i++) {
                    placeSlot(i);
                }
            } else if (state.hasRange()) {
                rangeSlot = true;
                heading = Counter.find(menu.get(75));
                laneFrame.setVisible(true);
            }
            if (bombSlot || rangeSlot) {
                Lane lane = state.game.board.lane(state.selectedLane);
                SpriteAnimation laneSprite = SpriteAnimation.find(menu.get(222));
                laneSprite.setVisible(true);
                laneSprite.setFrame(lane.type);
                laneCount = lane.count();
            }
            int attacker = state.attacker;
            Cursor attackerCursor = state.cursorOf(attacker);
            Counter action = null;
            Counter name;
            // A non-cursor attacker is named by text 99 and a cursor-driven one by team. The
            // action text differs per case: 77 or 76 for a bomb, 79 or 78 for a range. A bomb
            // shows laneCount as the bonus value, and a range starts the 700 ms spark steps from
            // step 0.
            if (!attackerCursor.active) {
                name = Counter.find(menu.get(99));
                if (bombSlot) {
                    action = Counter.find(menu.get(77));
                    bonusTitle.setVisible(true);
                    bonusValue.setText(new Counter(laneCount));
                    bonusValue.setVisible(true);
                }
                if (rangeSlot) {
                    animating = true;
                    stepIndex = 0;
                    action = Counter.find(menu.get(79));
                    busyTimer = 700;
                    spark.setVisible(true);
                    spark.setFrame(0);
                }
            } else {
                name = Counter.find(menu.get(17 + state.teamIndex(attacker)));
                if (bombSlot) {
                    action = Counter.find(menu.get(76));
                    bonusTitle.setVisible(true);
                    bonusValue.setText(new Counter(laneCount));
                    bonusValue.setVisible(true);
                }
                if (rangeSlot) {
                    action = Counter.find(menu.get(78));
                    animating = true;
                    stepIndex = 0;
                    busyTimer = 700;
                    spark.setVisible(true);
                    spark.setFrame(0);
                }
            }
            // The body is name, space and action, followed, when a lane is selected, by space, the
            // lane name and text 120.
            Counter combined = new Counter(name);
            body = combined;
            Counter space = Counter.find(menu.get(98));
            combined.append(space);
            combined.append(action);
            int selectedLane = state.selectedLane;
            if (selectedLane != -1) {
                combined.append(space);
                combined.append(state.game.board.lane(selectedLane).name);
                combined.append(Counter.find(menu.get(120)));
            }
        } else if (screen == 40) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            panel.scrolling = false;
            Cursor lastCursor = state.cursorOf(state.lastPlayer);
            byte player = state.currentPlayer;
            // A last player without a cursor outside game mode 2 gets heading 83, result 86, track
            // 4 and the 1650 ms flash. Otherwise the current player's statistics are shown, track
            // 3 plays, and all 100 sprites spawn as ambient particles, their y of -1 turning into
            // random starts.
            if (!lastCursor.active && state.gameMode != 2) {
                heading = Counter.find(menu.get(83));
                resultLabel.setText(Counter.find(menu.get(86)));
                resultLabel.setVisible(true);
                GameApp.current().sound().playTrack(4, false);
                countdown = 1650;
            } else {
                heading = Counter.find(menu.get(84));
                if (state.gameMode == 2) {
                    SlotState bundle = StatePool.acquire(-2146336741);
                    Counter result = Counter.find(bundle.texts.get(3 + state.currentPlayer));
                    StatePool.release(bundle);
                    resultLabelAlt.setText(result);
                    resultLabelAlt.setVisible(true);
                } else {
                    body = Counter.find(menu.get(85));
                }
                winsValue.setText(new Counter(state.winsOf(player)));
                lossesValue.setText(new Counter(state.lossesOf(player)));
                roundValue.setText(new Counter(state.round));
                winsTitle.setVisible(true);
                winsValue.setVisible(true);
                lossesTitle.setVisible(true);
                lossesValue.setVisible(true);
                roundTitle.setVisible(true);
                roundValue.setVisible(true);
                GameApp.current().sound().playTrack(3, false);
                for (int i = 0; i < 100; i++) {
                    spawnSlot(i, (short) -1, (short) -1, false);
                }
            }
        } else if (screen == 41) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            panel.scrolling = false;
            heading = Counter.find(menu.get(88));
            if (state.gameMode == 2) {
                SlotState bundle = StatePool.acquire(-2146336741);
                Counter result = Counter.find(bundle.texts.get(3 + state.lastPlayer));
                StatePool.release(bundle);
                resultLabel.setText(result);
                resultLabel.setVisible(true);
            } else {
                body = Counter.find(menu.get(89));
            }
            // Screen 41 always shows the statistics of player 0.
            winsValue.setText(new Counter(state.winsOf(0)));
            lossesValue.setText(new Counter(state.lossesOf(0)));
            roundValue.setText(new Counter(state.round));
            winsTitle.setVisible(true);
            winsValue.setVisible(true);
            lossesTitle.setVisible(true);
            lossesValue.setVisible(true);
            roundTitle.setVisible(true);
            roundValue.setVisible(true);
        } else if (screen == 23) {
            // Screen 23 fills the lives counters and player tiles. With no swap pending it also
            // appends each known level or target to its text and shows its icon on frame value
            // minus 1, leaving unknown ones hidden.
            panelMode = 2;
            board.get(11);
            Counter firstLives = new Counter(state.firstLives);
            Counter secondLives = new Counter(state.secondLives);
            Indicator.find(menu.get(191)).setText(firstLives);
            Indicator.find(menu.get(192)).setText(secondLives);
            SpriteAnimation[] levelIcons = SpriteAnimation.array(3);
            SpriteAnimation[] levelBacks = SpriteAnimation.array(3);
            for (int i = 0; i < 3; i++) {
                levelIcons[i] = SpriteAnimation.find(menu.get(141 + i));
                levelIcons[i].setVisible(false);
                levelBacks[i] = SpriteAnimation.find(menu.get(131 + i));
                levelBacks[i].setVisible(false);
            }
            SpriteAnimation[] targetIcons = SpriteAnimation.array(2);
            SpriteAnimation[] targetBacks = SpriteAnimation.array(2);
            for (int i = 0; i < 2; i++) {
                targetIcons[i] = SpriteAnimation.find(menu.get(144 + i));
                targetIcons[i].setVisible(false);
                targetBacks[i] = SpriteAnimation.find(menu.get(134 + i));
                targetBacks[i].setVisible(false);
            }
            Counter[] levelTexts = Counter.array(3);
            levelTexts[0] = Counter.find(menu.get(126));
            levelTexts[1] = Counter.find(menu.get(127));
            levelTexts[2] = Counter.find(menu.get(128));
            Counter[] targetTexts = Counter.array(2);
            targetTexts[0] = Counter.find(menu.get(129));
            targetTexts[1] = Counter.find(menu.get(130));
            Indicator[] levelLabels = Indicator.array(3);
            levelLabels[0] = Indicator.find(menu.get(186));
            levelLabels[1] = Indicator.find(menu.get(187));
            levelLabels[2] = Indicator.find(menu.get(188));
            Indicator[] targetLabels = Indicator.array(2);
            targetLabels[0] = Indicator.find(menu.get(189));
            targetLabels[1] = Indicator.find(menu.get(190));
            for (int i = 0; i < 3; i++) {
                levelLabels[i].setVisible(false);
            }
            for (int i = 0; i < 2; i++) {
                targetLabels[i].setVisible(false);
            }
            if (!state.swapPending) {
                for (int i = 0; i < 3; i++) {
                    int level = state.levelOf(i);
                    if (level != -1) {
                        levelTexts[i].appendNumber(level);
                        levelLabels[i].setText(levelTexts[i]);
                        levelIcons[i].setFrame(level - 1);
                        levelIcons[i].setVisible(true);
                    } else {
                        levelLabels[i].setVisible(false);
                    }
                }
                for (int i = 0; i < 2; i++) {
                    int target = state.targetOf(i);
                    if (target != -1) {
                        targetTexts[i].appendNumber(target);
                        targetLabels[i].setText(targetTexts[i]);
                        targetIcons[i].setFrame(target - 1);
                        targetIcons[i].setVisible(true);
                    } else {
                        targetLabels[i].setVisible(false);
                    }
                }
            }
            Widget.find(menu.get(199)).setTile(Tile.find(menu.get(201 + state.teamIndex(state.currentPlayer))));
            Widget.find(menu.get(200)).setTile(Tile.find(menu.get(201 + state.teamIndex(state.opponent()))));
            if (!cursor.active) {
                state.game.board.setInputEnabled(false);
            }
        } else if (screen == 24) {
            panelMode = 2;
            board.get(11);
            Indicator[] levelLabels = Indicator.array(3);
            levelLabels[0] = Indicator.find(menu.get(186));
            levelLabels[1] = Indicator.find(menu.get(187));
            levelLabels[2] = Indicator.find(menu.get(188));
            Indicator[] targetLabels = Indicator.array(2);
            targetLabels[0] = Indicator.find(menu.get(189));
            targetLabels[1] = Indicator.find(menu.get(190));
            for (int i = 0; i < 3; i++) {
                levelLabels[i].setVisible(false);
            }
            for (int i = 0; i < 2; i++) {
                targetLabels[i].setVisible(false);
            }
            // Screen 24 restarts the five reveal effects and hides every icon; update reveals them
            // after cooldownTimer.
            for (int i = 0; i < 3; i++) {
                ButtonView effect = ButtonView.find(menu.get(136 + i));
                effect.play();
                effect.playState = 0;
                effect.seek(0, 0);
                effect.prepare();
            }
            for (int i = 0; i < 2; i++) {
                ButtonView effect = ButtonView.find(menu.get(139 + i));
                effect.play();
                effect.playState = 0;
                effect.seek(0, 0);
                effect.prepare();
            }
            SpriteAnimation[] levelIcons = SpriteAnimation.array(3);
            SpriteAnimation[] levelBacks = SpriteAnimation.array(3);
            for (int i = 0; i < 3; i++) {
                levelIcons[i] = SpriteAnimation.find(menu.get(141 + i));
                levelIcons[i].setVisible(false);
                levelBacks[i] = SpriteAnimation.find(menu.get(131 + i));
                levelBacks[i].setFrame(0);
                levelBacks[i].setVisible(false);
            }
            SpriteAnimation[] targetIcons = SpriteAnimation.array(2);
            SpriteAnimation[] targetBacks = SpriteAnimation.array(2);
            for (int i = 0; i < 2; i++) {
                targetIcons[i] = SpriteAnimation.find(menu.get(144 + i));
                targetIcons[i].setVisible(false);
                targetBacks[i] = SpriteAnimation.find(menu.get(134 + i));
                targetBacks[i].setFrame(0);
                targetBacks[i].setVisible(false);
            }
            cooldownTimer = 1000;
            boolean showBacks = true;
            // loadedFlag fills the lives and tiles here, skips the cooldown and keeps the backs
            // hidden, once.
            if (loadedFlag) {
                Counter firstLives = new Counter(state.firstLives);
                Counter secondLives = new Counter(state.secondLives);
                Indicator.find(menu.get(191)).setText(firstLives);
                Indicator.find(menu.get(192)).setText(secondLives);
                Widget.find(menu.get(199)).setTile(Tile.find(menu.get(201 + state.teamIndex(state.currentPlayer))));
                Widget.find(menu.get(200)).setTile(Tile.find(menu.get(201 + state.teamIndex(state.opponent()))));
                cooldownTimer = 0;
                showBacks = false;
                loadedFlag = false;
            }
            // Only slots with a known level or target get a back, shown unless loadedFlag was set.
            for (int i = 0; i < 3; i++) {
                if (state.levelOf(i) != -1) {
                    levelBacks[i].setVisible(showBacks);
                }
            }
            for (int i = 0; i < 2; i++) {
                if (state.targetOf(i) != -1) {
                    targetBacks[i].setVisible(showBacks);
                }
            }
            if (!cursor.active) {
                state.game.board.setInputEnabled(false);
            }
        } else if (screen == 37) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(63));
            body = Counter.find(menu.get(64));
            // Screen 37 starts the amount at 1 and shows the remainder, maxAmount - 1, with both
            // arrows.
            playerBadge.setVisible(true);
            amountLabel.setVisible(true);
            remainingLabel.setVisible(true);
            remainingLabel.setText(new Counter(state.maxAmount(state.secondPlayer) - 1));
            state.amount = 1;
            amountValue.setText(new Counter(state.amount));
            amountValue.setVisible(true);
            decreaseArrow.setVisible(true);
            increaseArrow.setVisible(true);
        } else if (screen == 15) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(47));
            body = Counter.find(menu.get(48));
        } else if (screen == 16) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(47));
            body = Counter.find(menu.get(49));
        } else if (screen == 17) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(47));
            body = Counter.find(menu.get(50));
        } else if (screen == 18) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(47));
            body = Counter.find(menu.get(51));
        } else if (screen == 53) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(74));
            body = Counter.find(menu.get(81));
        } else if (screen == 54) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(73));
            body = Counter.find(menu.get(82));
        } else if (screen == 22) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(44));
            body = Counter.find(menu.get(56));
        } else if (screen == 14) {
            panelMode = 0;
            headingView = Indicator.find(menu.get(193));
            heading = Counter.find(menu.get(42));
            body = Counter.find(menu.get(43));
        }
        // Screens with no heading hide their indicator; screens that set neither heading nor
        // indicator, such as 23, skip both.
        if (heading != null) {
            headingView.setText(heading);
            headingView.setVisible(true);
        } else if (headingView != null) {
            headingView.setVisible(false);
        }
        // A body goes into the alternative panel when an earlier branch made it visible (screens
        // 25 and 31), otherwise into the main panel, which is then shown. No body hides the main
        // panel.
        if (body != null) {
            if (altPanel.visible) {
                Popup.show(altPanel, body);
                return;
            }
            Popup.show(panel, body);
            panel.setVisible(true);
            return;
        }
        if (body == null) {
            panel.setVisible(false);
        }
    }

    /**
     * Prepares everything the other methods rely on. Effects and markers are rewound with
     * playState 0, which updateSlots reads as ready to start a pulse, and the key and value icons
     * get shared tiles. Then the hints are laid out and the status set. The 100 pooled sprites are
     * created and attached, hidden, to the layer at menu 237, the emitters are set to -1, and both
     * bars are collapsed immediately.
     */
    public final void init() {
        GameState state = GameApp.current().state();
        ResourceTable menu = state.menuResources();
        menu.get(9);
        for (int i = 0; i < 3; i++) {
            ButtonView.find(menu.get(136 + i)).prepare();
            Marker marker = Marker.find(menu.get(261 + i));
            marker.prepare();
            marker.rewind();
            marker.playState = 0;
        }
        for (int i = 0; i < 2; i++) {
            ButtonView.find(menu.get(139 + i)).prepare();
            Marker marker = Marker.find(menu.get(259 + i));
            marker.prepare();
            marker.rewind();
            marker.playState = 0;
        }
        for (int i = 0; i < 2; i++) {
            ButtonView.find(menu.get(217 + i)).prepare();
        }
        ButtonView.find(menu.get(224)).prepare();
        ButtonView.find(menu.get(221)).prepare();
        updateCount();
        for (int i = 0; i < 4; i++) {
            Widget valueIcon = Widget.find(menu.get(151 + i));
            Widget keyIcon = Widget.find(menu.get(147 + i));
            Tile tile = Tile.find(menu.get(155 + i));
            valueIcon.setTile(tile);
            keyIcon.setTile(tile);
        }
        refreshStatus();
        Indicator.find(menu.get(197)).setVisible(false);
        Indicator.find(menu.get(198)).setVisible(false);
        busyTimer = 0;
        hideTimer = 0;
        layoutMenu();
        updateStatus((int) state.currentPlayer);
        Sprite slotLayer = Sprite.find(menu.get(237));
        FrameTable frames = FrameTable.find(menu.get(235));
        // The pool is created only here; resetSlots later reuses these objects.
        for (int i = 0; i < 100; i++) {
            ShortTable.setX((short) -1, slotPos[i]);
            ShortTable.setY((short) -1, slotPos[i]);
            slotLinks[i] = -1;
            slotAngles[i] = -1;
            slotSprites[i] = new SpriteAnimation();
            slotSprites[i].setFrames(frames);
            slotSprites[i].setFrame(0);
            slotSprites[i].restart();
            slotSprites[i].attachTo(slotLayer);
            slotSprites[i].setVisible(false);
        }
        for (int i = 0; i < 4; i++) {
            ShortTable.setX((short) -1, slotCoords[i]);
            ShortTable.setY((short) -1, slotCoords[i]);
            slotCounters[i] = -1;
        }
        slotLayer.setVisible(false);
        slotLayer.invalidate();
        // The left bar snaps shut without changing lastState.
        shrinkBar(true);
        // The second badge first gets the palette of team index 0; loadSlotGraphics replaces it in
        // game mode 2.
        Widget secondBadge = Widget.find(menu.get(245));
        Tile secondTile = Tile.find(menu.get(257));
        byte[] palette = ByteArrays.load(menu.get(251 + state.teamIndex(0)));
        secondBadge.tile.setPalette(palette);
        secondTile.setPalette(palette);
        // hideHud(true) snaps the right bar shut unless a life icon is still pulsing or blinking.
        hideHud(true);
    }
}
