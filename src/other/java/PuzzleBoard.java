/**
 * Runs a board of up to 42 blocks with neighbour arrows, lane overlays and a sliding camera,
 * turning key presses into cursor moves, block picks, army placement, dice rounds and army moves
 * keyed on the shared state number. update calls tick while the overview is active, then
 * updateFrame, which slides the map by the pending step or drains the drag set by chooseTarget,
 * pointAt and finish. The phase field sequences the zoom: 1 drags, 2 grows the scrollbar sprite to
 * 320, 3 holds, -1 aims back, -2 shrinks, 0 moves the map. heldBlock and selectedBlock carry
 * two-step picks; init builds the blocks, lanes and arrows the rest reads.
 */
public final class PuzzleBoard
{

    /**
     * Layout number copied from the state in init; it picks the layout, position and slot tables
     * and sets laneCount (0 gives 2, 1 gives 4, anything else 6). Value 2 turns on horizontal wrap
     * through scrollStep and wrapCamera, and adds the special link between blocks 19 and 1 in
     * findTargetLane.
     */
    public int mode;

    /**
     * Per-frame step of the arrow swing; selectTarget resets it to 1 and updateFrame walks it so
     * the steps run 1, 1, 0, -1, -1, 0 and repeat.
     */
    public int swingOffset;

    /**
     * Span of the overview box from overviewLeft to overviewRight; pointAt and finish multiply or
     * divide by it to convert between overview and map coordinates.
     */
    public short overviewWidth;

    /**
     * Blocks by index 0 to 41; an entry stays null where the layout table holds -1, so loops over
     * it check for null.
     */
    public Unit[] blocks;

    /**
     * Vertical per-frame step from the last move key; updateFrame moves the map content by it and
     * lowers playerY by the same amount, so a negative value walks toward larger Y. isInRange and
     * findTargetLane read its sign as the direction of travel.
     */
    public int pendingDy;

    /**
     * Frames left before the cursor snaps to a block; handleNoModifier sets 1 or 5 and updateFrame
     * counts it down by delta, freezing map movement until it runs out.
     */
    public int delayTicks;

    /**
     * Set in init when the overview box is narrower than 240; tick then ends the overview on
     * frameCounter multiples of 50 instead of by dragging the overview cursor to an end.
     */
    public boolean scrolling;

    /**
     * Compared with wrapSide in adjustCamera to decide whether scrollAll runs; scrollAll flips its
     * sign when it is negative with playerX past half the map width or positive with playerX below
     * that, and zeroes it otherwise.
     */
    public int drift;

    /**
     * Vertical position of the overview cursor; init starts it at 160 and updateFrame keeps it
     * inside the overview box while phase is positive.
     */
    public short cursorY;

    /**
     * Span from overviewTop to overviewBottom, used like overviewWidth for the vertical
     * conversion.
     */
    public short overviewHeight;

    /**
     * Counts movement and confirm presses at phase 0 (see countMiss); above 1 it makes
     * handleNoModifier wait 5 frames instead of 1, and any positive value sends the next
     * chooseTarget into its snap branch, which resets it to 0.
     */
    public int missCount;

    /**
     * -1, 0 or 1, set by shiftView; when nonzero, selectTarget offsets arrows by scrollStep in
     * that direction and, with an automatic cursor, chooseTarget multiplies a wrapped dragX by it.
     * shiftViewBack, scrollAll and resetScroll put it back to 0.
     */
    public int wrapSide;

    /**
     * Units still shown in the countdown counter; onStateChanged loads it from the units to place
     * and tick lowers it by one every 10 frames in state 45.
     */
    public int remaining;

    /**
     * Width of the map from minLeft to maxRight; half of it is the split point for every wrap
     * decision, and scrollStep in mode 2 is derived from it.
     */
    public short mapWidth;

    /**
     * A quarter of the start sprite's width; adjustCamera builds its bands one and two margins
     * outside each map edge.
     */
    public short edgeMargin;

    /**
     * Top of the overview box, taken from the overview bounds of the block with the smallest top
     * edge; like its three siblings it holds -1 until init.
     */
    public short overviewTop;

    /**
     * Lane objects; only the first laneCount are created, and countValue, refreshLanes and release
     * loop only over those.
     */
    public Lane[] lanes;

    /**
     * Zoom step: 0 moves the map, 1 drags the overview cursor into place, 2 grows the scrollbar
     * sprite, 3 holds the full overview, -1 aims back at a block and -2 shrinks the sprite.
     * updateFrame dispatches on it every frame.
     */
    public int phase;

    /**
     * Second block of a pick: the defender, or the destination of a move; trySwap and the state-23
     * keys read its armies, so it must be set whenever a battle runs.
     */
    public Unit selectedBlock;

    /**
     * Horizontal per-frame step; a positive value shifts map content right and lowers playerX, so
     * isInRange treats smaller X as ahead.
     */
    public int pendingDx;

    /**
     * True while one of the two index groups in scrollAll sits one scrollStep out of line with the
     * other; scrollAll sets it and resetScroll brings the groups back into line and clears it.
     */
    public boolean shifted;

    /**
     * First block of a two-step pick; while it is non-null and no second block is chosen,
     * chooseTarget considers only blocks flagged selected, and a manual cursor follows the arrows
     * through findTargetLane.
     */
    public Unit heldBlock;

    /**
     * One-shot bypass: when set, handleKey skips the automatic-cursor key filter once and clears
     * it.
     */
    public boolean skipNext;

    /**
     * Horizontal position of the overview cursor; starts at 120 and is clamped to the overview box
     * inset by half the exit sprite.
     */
    public short cursorX;

    /**
     * Smallest top edge of any block's bounds, -1 until init; updateFrame keeps playerY no smaller
     * than it.
     */
    public short topBound;

    /**
     * Left edge of the overview box, taken from the overview bounds of the block with the smallest
     * left edge.
     */
    public short overviewLeft;

    /**
     * Shown when the zoom completes with the overview active; tick acts in state 44 only while it
     * is visible, and finish hides it on the first shrinking step.
     */
    public Sprite boardSprite;

    /**
     * Frames counted by tick; multiples of 10, 20 and 50 time the highlight blinking, the unit
     * countdown and the scrolling overview's end.
     */
    public int frameCounter;

    /**
     * Up to 12 animations attached to the start sprite; init fills slot 0 in mode 0, slots 5 to 11
     * in mode 1 and all of them in mode 2, leaving the rest null. They move with the map and shift
     * by scrollStep in scrollAll.
     */
    public SpriteAnimation[] slots;

    public short overviewBottom;

    /**
     * Parent of the slots; half its width sets edgeMargin and scrollStep, and half its width and
     * height centre the arrows in selectTarget.
     */
    public Sprite startSprite;

    /**
     * Height from topBound to bottomLimit; isInRange uses it as the vertical window for a manual
     * move with a held block.
     */
    public short mapHeight;

    /**
     * Largest bottom edge of any block; updateFrame keeps playerY no larger than it.
     */
    public short bottomLimit;

    public Model headModel;

    /**
     * Incremented once for each block init creates.
     */
    public int cellCount;

    /**
     * Set when an automatic roll shows the marker and button; handleKey then refuses keys until
     * the marker animation reaches frame 6 and clears it there.
     */
    public boolean flagWait;

    /**
     * Half its width and height inset the overview box that bounds the overview cursor; shown at
     * full zoom when the overview is not active.
     */
    public Sprite exitSprite;

    /**
     * Vertical drag still to apply; a positive value lowers playerY. updateFrame drains it at once
     * or in steps of 14 (28 for an automatic cursor) and zeroes it when done.
     */
    public short offsetYRel;

    /**
     * Smallest left edge of any block, -1 until init; outside mode 2 updateFrame keeps playerX no
     * smaller than it.
     */
    public short minLeft;

    public Model boardModel;

    /**
     * Six arrow widgets, one per neighbour slot, attached to the arrow parent; selectTarget sets
     * their tile and position and updateFrame swings them.
     */
    public Widget[] laneWidgets;

    /**
     * Number of lanes for the layout: 2, 4 or 6.
     */
    public int laneCount;

    /**
     * Map X under the HUD anchor point; all cursor distances are measured from it, and every
     * moveBy of the content changes it by the opposite amount.
     */
    public short playerX;

    /**
     * When set, the repeated-roll loop in handleKey stops once shouldStopAttack agrees; an
     * automatic cursor sets it there and setPaused writes it.
     */
    public boolean forcePath;

    /**
     * Arrow type last shown on each slot, -1 before any; it keeps its value when the arrow is
     * hidden. updateFrame reads it for the swing axis and findTargetLane for the allowed
     * directions.
     */
    public int[] laneIndex;

    /**
     * Copy of the last canSelectLane passed to selectTarget; when true, scrollAll redraws the
     * arrows after shifting blocks.
     */
    public boolean moveFlag;

    /**
     * When true, the next chooseTarget snaps to the block under or nearest the pointer and clears
     * it; init and finish set it.
     */
    public boolean repaintNeeded;

    /**
     * Horizontal wrap distance: 0 outside mode 2, else half the start sprite width plus mapWidth;
     * e.g. width 240 and mapWidth 400 give 520.
     */
    public short scrollStep;

    /**
     * Horizontal drag still to apply; a positive value lowers playerX. Set by chooseTarget,
     * pointAt, finish and tick, drained by updateFrame.
     */
    public short dragX;

    /**
     * Lane overlays attached to the scrollbar sprite; init fills the first laneCount and nulls the
     * rest, and refreshLanes shows those whose lane is controlled.
     */
    public Widget[] laneViews = new Widget[6];

    /**
     * Map Y under the HUD anchor point, paired with playerX.
     */
    public short playerY;

    /**
     * When true, updateFrame moves by dragX and offsetYRel instead of the pending step, and
     * selectBlock and placeBlock ignore picks; updateFrame clears it once the drag is used up.
     */
    public boolean locked;

    /**
     * Largest right edge of any block; outside mode 2 it caps playerX.
     */
    public short maxRight;

    /**
     * Direction of the swing walk, 1 or -1; flipped when swingOffset passes 1 or -1.
     */
    public int swingDir;

    /**
     * Right edge of the overview box, from the block with the largest right edge.
     */
    public short overviewRight;

    /**
     * Sprite whose size is the zoom level, 0 to 320 on each side in steps of 40; it is the parent
     * of the lane views, and init resumes or shrinks a zoom when it is already visible.
     */
    public Sprite scrollbar;

    /**
     * Allocates the fixed arrays and puts the extent fields at -1 so the first block init creates
     * sets each of them.
     */
    public PuzzleBoard()
    {
        slots = new SpriteAnimation[12];
        lanes = new Lane[6];
        blocks = new Unit[42];
        laneWidgets = new Widget[6];
        laneIndex = new int[6];
        overviewLeft = -1;
        overviewRight = -1;
        overviewTop = -1;
        overviewBottom = -1;
        minLeft = -1;
        maxRight = -1;
        topBound = -1;
        bottomLimit = -1;
        swingDir = 1;
    }

    /**
     * Hides the board's buttons, disposes the created lanes and every non-null block, nulls their
     * array entries and drops the sprite references.
     */
    public final void release()
    {
        ResourceTable rt = GameApp.getInstance().getState().getBoardResources();
        ButtonView.of(rt.get(100)).hide();
        // Only the first laneCount lanes exist, so the loop stops there.
        for(int i = 0; i < laneCount; i++)
        {
            lanes[i].dispose();
            lanes[i] = null;
            lanes[i] = null;
        }

        for(int i = 0; i < 42; i++)
            if(blocks[i] != null)
            {
                blocks[i].dispose();
                blocks[i] = null;
                blocks[i] = null;
            }

        for(int i = 0; i < 4; i++)
            ButtonView.of(rt.get(360 + i)).hide();

        startSprite = null;
        scrollbar = null;
        exitSprite = null;
        boardSprite = null;
    }

    /**
     * Maps a key to a pending step or a pick for a manual cursor and returns whether it used the
     * key; an automatic cursor gets false at once. The step is 7 pixels per frame on the map and
     * 20 in the overview, e.g. key 8 at phase 0 sets a step of 7 on both axes.
     */
    private boolean handleMoveKey(int key)
    {
        boolean moved = false;
        GameState gs = GameApp.getInstance().getState();
        if(gs.getCursor().automatic)
            return false;
        int step = phase <= 0 ? 7 : 20;
        switch(key)
        {
        // Each move key calls setMove with instant false, so updateFrame switches from any drag to
        // the step and applies it every frame until it is replaced or cleared.
        case 8: // '\b'
            setMove(false, step, step);
            moved = true;
            break;

        case 1: // '\001'
        case 9: // '\t'
            setMove(false, 0, step);
            moved = true;
            break;

        case 10: // '\n'
            setMove(false, -step, step);
            moved = true;
            break;

        case 11: // '\013'
        case 3: // '\003'
            setMove(false, step, 0);
            moved = true;
            break;

        case 13: // '\r'
        case 4: // '\004'
            setMove(false, -step, 0);
            moved = true;
            break;

        case 14: // '\016'
            setMove(false, step, -step);
            moved = true;
            break;

        case 15: // '\017'
        case 2: // '\002'
            setMove(false, 0, -step);
            moved = true;
            break;

        case 16: // '\020'
            setMove(false, -step, -step);
            moved = true;
            break;

        case 20: // '\024'
        case 5: // '\005'
            // Key 20 always picks; key 5 picks only while a block is held, otherwise it falls
            // through to the default branch, which does nothing for it. At phase 3 the pick starts
            // the way back from the overview; at phase 0 it picks the cursor block.
            if(key != 5 || heldBlock != null)
            {
                gs.screen.hud.clearCursorHint();
                if(phase == 3)
                    phase = -1;
                else
                if(phase == 0)
                    selectBlock(gs.cursorIndex);
                moved = true;
                break;
            } // fall through

        case 18: // '\022'

        case 6: // '\006'
        case 7: // '\007'
        case 12: // '\f'
        case 17: // '\021'
        case 19: // '\023'
        default:
            // Key 18 toggles the overview: at full zoom it starts the way back, at phase 0 it
            // calls pointAt, which outside an active overview sets phase 1 and the drag toward the
            // overview cursor.
            if(!gs.getCursor().automatic && key == 18)
            {
                if(phase == 3)
                    phase = -1;
                else
                if(phase == 0)
                    pointAt();
                moved = true;
            }
            break;
        }
        return moved;
    }

    /**
     * Stores the step; instant true would make updateFrame use the drag fields instead.
     */
    private void setMove(boolean instant, int dx, int dy)
    {
        locked = instant;
        pendingDx = dx;
        pendingDy = dy;
    }

    /**
     * Per-frame entry: runs tick while the overview is active, moves the map, then advances the
     * HUD dice animation counter for states 21, 23 and 24.
     */
    public final void update(int delta)
    {
        GameState gs = GameApp.getInstance().getState();
        if(gs.overviewActive)
            tick();
        updateFrame(delta);
        byte st = gs.state;
        ResourceTable rt = gs.getHudResources();
        int trig = gs.screen.hud.animState;
        // animState works as a small counter: a value from 1 to 3 starts the first die's animation
        // 2 and adds 3, a value above 3 is negated, and a negative one resets all three dice to
        // animation 0 and returns to 0. E.g. 2 becomes 5, then -5, then 0 over three frames.
        // States 21 and 23 differ only in which die comes first.
        switch(st)
        {
        case 21: // '\025'
            if(trig != 0)
            {
                SpriteAnimation dieA = SpriteAnimation.of(rt.get(238));
                if(trig < 0)
                {
                    SpriteAnimation dieB = SpriteAnimation.of(rt.get(239));
                    SpriteAnimation dieC = SpriteAnimation.of(rt.get(240));
                    dieA.setAnimation(0);
                    dieB.setAnimation(0);
                    dieC.setAnimation(0);
                    gs.screen.hud.animState = 0;
                    break;
                }
                if(trig > 3)
                {
                    gs.screen.hud.animState = -trig;
                    break;
                }
                dieA.setAnimation(2);
                gs.screen.hud.animState = trig + 3;
            }
            break;

        case 23: // '\027'
            if(trig != 0)
            {
                SpriteAnimation dieA = SpriteAnimation.of(rt.get(240));
                if(trig < 0)
                {
                    SpriteAnimation dieB = SpriteAnimation.of(rt.get(239));
                    SpriteAnimation dieC = SpriteAnimation.of(rt.get(238));
                    dieC.setAnimation(0);
                    dieB.setAnimation(0);
                    dieA.setAnimation(0);
                    gs.screen.hud.animState = 0;
                    break;
                }
                if(trig > 3)
                {
                    gs.screen.hud.animState = -trig;
                    break;
                }
                dieA.setAnimation(2);
                gs.screen.hud.animState = trig + 3;
            }
            break;

        // State 24 skips the animation-2 step: a positive value is negated at once, and nothing
        // changes once an attack has started.
        case 24: // '\030'
            if(trig != 0 && !gs.attackStarted)
            {
                SpriteAnimation dieA = SpriteAnimation.of(rt.get(239));
                if(trig < 0)
                {
                    SpriteAnimation dieB = SpriteAnimation.of(rt.get(238));
                    SpriteAnimation dieC = SpriteAnimation.of(rt.get(240));
                    dieB.setAnimation(0);
                    dieA.setAnimation(0);
                    dieC.setAnimation(0);
                    gs.screen.hud.animState = 0;
                    break;
                }
                gs.screen.hud.animState = -trig;
            }
            break;
        }
    }

    // Picks the next block among the held block's neighbours, following the arrow directions
    private int findTargetLane()
    {
        // bestCoord 0 stands for no candidate yet, and bestDir -1 for no arrow type picked yet.
        int best = -1;
        int bestDir = -1;
        short bestCoord = 0;
        GameState gs = GameApp.getInstance().getState();
        byte state = gs.state;
        int anchor = gs.cursorIndex;
        // This branch runs when the cursor has moved off the held block outside state 36; it
        // searches the held block's neighbours relative to the cursor block.
        if(state != 36 && anchor != heldBlock.index)
        {
            int dir = -1;
            // Finds which of the held block's six slots leads to the cursor block and takes the
            // arrow type last shown on that slot; if none does, dir stays -1, no branch below
            // matches and -1 is returned.
            for(int i = 0; i < 6; i++)
                if(anchor == heldBlock.getSlot(i))
                {
                    dir = laneIndex[i];
                    break;
                }

            // For each arrow type, each nonzero pending axis runs one scan over the held block's
            // neighbours that are flagged selected and lie beyond the cursor block on that axis,
            // keeping the nearest among the listed arrow types. Scans run in the order dy<0, dy>0,
            // dx<0, dx>0 and share best and bestCoord, so a later axis can replace an earlier
            // pick.
            if(dir == 0)
            {
                if(pendingDy < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        // E.g. cursor block at y 100 with neighbours of type 0 at y 140 and type 7
                        // at y 180: the first sets bestCoord 140, the second fails originY < 140,
                        // so the block at 140 wins.
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY > blocks[anchor].originY
                                && (laneIndex[i] == 0 || laneIndex[i] == 7 || laneIndex[i] == 6) && (bestCoord == 0 || blocks[next].originY < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                    // With no qualifying neighbour, the cursor goes back to the held block; this
                    // fallback appears on some axes of every arrow type.
                    if(best == -1)
                        best = heldBlock.index;
                }
                if(pendingDy > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY < blocks[anchor].originY
                                && (laneIndex[i] == 0 || laneIndex[i] == 1) && (bestCoord == 0 || blocks[next].originY > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                }
                if(pendingDx < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX > blocks[anchor].originX
                                && (laneIndex[i] == 0 || laneIndex[i] == 1 || laneIndex[i] == 2) && (bestCoord == 0 || blocks[next].originX < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                    if(best == -1)
                        best = heldBlock.index;
                }
                if(pendingDx > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX < blocks[anchor].originX
                                && (laneIndex[i] == 0 || laneIndex[i] == 7) && (bestCoord == 0 || blocks[next].originX > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                }
            } else
            if(dir == 1)
            {
                // Type 1 allows vertical moves only toward type-1 neighbours; horizontal moves use
                // the two-tier rule below.
                if(pendingDy < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY > blocks[anchor].originY && laneIndex[i] == 1
                                && (bestCoord == 0 || blocks[next].originY < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                    if(best == -1)
                        best = heldBlock.index;
                }
                if(pendingDy > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY < blocks[anchor].originY && laneIndex[i] == 1
                                && (bestCoord == 0 || blocks[next].originY > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                }
                if(pendingDx < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX > blocks[anchor].originX)
                        {
                            // Two tiers: types 1 and 2 replace a type-3 pick outright and
                            // otherwise need to be nearer; type 3 is taken only while no type-1 or
                            // type-2 pick is held and it is nearer. bestDir records the type of
                            // the current pick. The other odd arrow types use the same pattern
                            // with their own types.
                            if(laneIndex[i] != 1 && laneIndex[i] != 2 || bestCoord != 0 && blocks[next].originX >= bestCoord && bestDir != 3)
                            {
                                if(bestDir != 1 && bestDir != 2 && laneIndex[i] == 3 && (bestCoord == 0 || blocks[next].originX < bestCoord))
                                {
                                    best = next;
                                    bestCoord = blocks[next].originX;
                                    bestDir = laneIndex[i];
                                }
                            } else
                            {
                                best = next;
                                bestCoord = blocks[next].originX;
                                bestDir = laneIndex[i];
                            }
                        }
                    }

                }
                if(pendingDx > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX < blocks[anchor].originX)
                        {
                            if(laneIndex[i] != 1 && laneIndex[i] != 0 || bestCoord != 0 && blocks[next].originX <= bestCoord && bestDir != 7)
                            {
                                if(bestDir != 1 && bestDir != 0 && laneIndex[i] == 7 && (bestCoord == 0 || blocks[next].originX > bestCoord))
                                {
                                    best = next;
                                    bestCoord = blocks[next].originX;
                                    bestDir = laneIndex[i];
                                }
                            } else
                            {
                                best = next;
                                bestCoord = blocks[next].originX;
                                bestDir = laneIndex[i];
                            }
                        }
                    }

                }
            } else
            if(dir == 2)
            {
                if(pendingDy < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY > blocks[anchor].originY
                                && (laneIndex[i] == 2 || laneIndex[i] == 3 || laneIndex[i] == 4) && (bestCoord == 0 || blocks[next].originY < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                    if(best == -1)
                        best = heldBlock.index;
                }
                if(pendingDy > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY < blocks[anchor].originY
                                && (laneIndex[i] == 2 || laneIndex[i] == 1) && (bestCoord == 0 || blocks[next].originY > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                }
                if(pendingDx < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX > blocks[anchor].originX
                                && (laneIndex[i] == 2 || laneIndex[i] == 3) && (bestCoord == 0 || blocks[next].originX < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                }
                if(pendingDx > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX < blocks[anchor].originX
                                && (laneIndex[i] == 2 || laneIndex[i] == 1 || laneIndex[i] == 0) && (bestCoord == 0 || blocks[next].originX > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                    if(best == -1)
                        best = heldBlock.index;
                }
            } else
            if(dir == 3)
            {
                if(pendingDy < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY > blocks[anchor].originY)
                        {
                            if(laneIndex[i] != 3 && laneIndex[i] != 4 || bestCoord != 0 && blocks[next].originY >= bestCoord && bestDir != 5)
                            {
                                if(bestDir != 3 && bestDir != 4 && laneIndex[i] == 5 && (bestCoord == 0 || blocks[next].originY < bestCoord))
                                {
                                    best = next;
                                    bestCoord = blocks[next].originY;
                                    bestDir = laneIndex[i];
                                }
                            } else
                            {
                                best = next;
                                bestCoord = blocks[next].originY;
                                bestDir = laneIndex[i];
                            }
                        }
                    }

                }
                if(pendingDy > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY < blocks[anchor].originY)
                        {
                            if(laneIndex[i] != 3 && laneIndex[i] != 2 || bestCoord != 0 && blocks[next].originY <= bestCoord && bestDir != 1)
                            {
                                if(bestDir != 3 && bestDir != 2 && laneIndex[i] == 1 && (bestCoord == 0 || blocks[next].originY > bestCoord))
                                {
                                    best = next;
                                    bestCoord = blocks[next].originY;
                                    bestDir = laneIndex[i];
                                }
                            } else
                            {
                                best = next;
                                bestCoord = blocks[next].originY;
                                bestDir = laneIndex[i];
                            }
                        }
                    }

                }
                if(pendingDx < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX > blocks[anchor].originX && laneIndex[i] == 3
                                && (bestCoord == 0 || blocks[next].originX < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                }
                if(pendingDx > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX < blocks[anchor].originX && laneIndex[i] == 3
                                && (bestCoord == 0 || blocks[next].originX > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                    if(best == -1)
                        best = heldBlock.index;
                }
            } else
            if(dir == 4)
            {
                if(pendingDy < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY > blocks[anchor].originY
                                && (laneIndex[i] == 4 || laneIndex[i] == 5) && (bestCoord == 0 || blocks[next].originY < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                }
                if(pendingDy > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY < blocks[anchor].originY
                                && (laneIndex[i] == 4 || laneIndex[i] == 3 || laneIndex[i] == 2) && (bestCoord == 0 || blocks[next].originY > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                }
                if(pendingDx < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX > blocks[anchor].originX
                                && (laneIndex[i] == 4 || laneIndex[i] == 3) && (bestCoord == 0 || blocks[next].originX < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                }
                if(pendingDx > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX < blocks[anchor].originX
                                && (laneIndex[i] == 4 || laneIndex[i] == 5 || laneIndex[i] == 6) && (bestCoord == 0 || blocks[next].originX > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                    if(best == -1)
                        best = heldBlock.index;
                }
            } else
            if(dir == 5)
            {
                if(pendingDy < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY > blocks[anchor].originY && laneIndex[i] == 5
                                && (bestCoord == 0 || blocks[next].originY < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                }
                if(pendingDy > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY < blocks[anchor].originY && laneIndex[i] == 5
                                && (bestCoord == 0 || blocks[next].originY > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                    if(best == -1)
                        best = heldBlock.index;
                }
                if(pendingDx < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX > blocks[anchor].originX)
                        {
                            if(laneIndex[i] != 5 && laneIndex[i] != 4 || bestCoord != 0 && blocks[next].originX >= bestCoord && bestDir != 3)
                            {
                                if(bestDir != 5 && bestDir != 4 && laneIndex[i] == 3 && (bestCoord == 0 || blocks[next].originX < bestCoord))
                                {
                                    best = next;
                                    bestCoord = blocks[next].originX;
                                    bestDir = laneIndex[i];
                                }
                            } else
                            {
                                best = next;
                                bestCoord = blocks[next].originX;
                                bestDir = laneIndex[i];
                            }
                        }
                    }

                }
                if(pendingDx > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX < blocks[anchor].originX)
                        {
                            if(laneIndex[i] != 5 && laneIndex[i] != 6 || bestCoord != 0 && blocks[next].originX <= bestCoord && bestDir != 7)
                            {
                                if(bestDir != 5 && bestDir != 6 && laneIndex[i] == 7 && (bestCoord == 0 || blocks[next].originX > bestCoord))
                                {
                                    best = next;
                                    bestCoord = blocks[next].originX;
                                    bestDir = laneIndex[i];
                                }
                            } else
                            {
                                best = next;
                                bestCoord = blocks[next].originX;
                                bestDir = laneIndex[i];
                            }
                        }
                    }

                }
            } else
            if(dir == 6)
            {
                if(pendingDy < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY > blocks[anchor].originY
                                && (laneIndex[i] == 6 || laneIndex[i] == 5) && (bestCoord == 0 || blocks[next].originY < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                }
                if(pendingDy > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY < blocks[anchor].originY
                                && (laneIndex[i] == 6 || laneIndex[i] == 7 || laneIndex[i] == 0) && (bestCoord == 0 || blocks[next].originY > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originY;
                        }
                    }

                }
                if(pendingDx < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX > blocks[anchor].originX
                                && (laneIndex[i] == 6 || laneIndex[i] == 5 || laneIndex[i] == 4) && (bestCoord == 0 || blocks[next].originX < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                    if(best == -1)
                        best = heldBlock.index;
                }
                if(pendingDx > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX < blocks[anchor].originX
                                && (laneIndex[i] == 6 || laneIndex[i] == 7) && (bestCoord == 0 || blocks[next].originX > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                }
            } else
            if(dir == 7)
            {
                if(pendingDy < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY > blocks[anchor].originY)
                        {
                            if(laneIndex[i] != 7 && laneIndex[i] != 6 || bestCoord != 0 && blocks[next].originY >= bestCoord && bestDir != 5)
                            {
                                if(bestDir != 7 && bestDir != 6 && laneIndex[i] == 5 && (bestCoord == 0 || blocks[next].originY < bestCoord))
                                {
                                    best = next;
                                    bestCoord = blocks[next].originY;
                                    bestDir = laneIndex[i];
                                }
                            } else
                            {
                                best = next;
                                bestCoord = blocks[next].originY;
                                bestDir = laneIndex[i];
                            }
                        }
                    }

                }
                if(pendingDy > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY < blocks[anchor].originY)
                        {
                            if(laneIndex[i] != 7 && laneIndex[i] != 0 || bestCoord != 0 && blocks[next].originY <= bestCoord && bestDir != 1)
                            {
                                if(bestDir != 7 && bestDir != 0 && laneIndex[i] == 1 && (bestCoord == 0 || blocks[next].originY > bestCoord))
                                {
                                    best = next;
                                    bestCoord = blocks[next].originY;
                                    bestDir = laneIndex[i];
                                }
                            } else
                            {
                                best = next;
                                bestCoord = blocks[next].originY;
                                bestDir = laneIndex[i];
                            }
                        }
                    }

                }
                if(pendingDx < 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX > blocks[anchor].originX && laneIndex[i] == 7
                                && (bestCoord == 0 || blocks[next].originX < bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                    if(best == -1)
                        best = heldBlock.index;
                }
                if(pendingDx > 0)
                {
                    for(int i = 0; i < 6; i++)
                    {
                        int next = heldBlock.getSlot(i);
                        if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originX < blocks[anchor].originX && laneIndex[i] == 7
                                && (bestCoord == 0 || blocks[next].originX > bestCoord))
                        {
                            best = next;
                            bestCoord = blocks[next].originX;
                        }
                    }

                }
            }
            // Returns -1 when nothing qualified and no fallback applied; chooseTarget then scans
            // every block.
            return best;
        }
        // In state 36, or with the cursor on the held block, the search starts from the cursor
        // block's own neighbours instead, and only one axis is used, tried in the order dy<0,
        // dy>0, dx<0, dx>0.
        if(pendingDy < 0)
        {
            for(int i = 0; i < 6; i++)
            {
                int next = blocks[anchor].getSlot(i);
                if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY > blocks[anchor].originY)
                {
                    // Neighbours beyond the cursor block on this axis are ranked by arrow type:
                    // type 5 beats type 6, which beats type 4; bestDir holds the type of the
                    // current pick. The other three axes rank their own three types the same way.
                    if(laneIndex[i] == 5 && (bestDir != 5 || best == 5 && blocks[next].originY < blocks[best].originY))
                    {
                        best = next;
                        bestDir = 5;
                    } else
                    if(laneIndex[i] == 6 && bestDir != 5 && (bestDir != 6 || best == 6 && blocks[next].originY < blocks[best].originY))
                    {
                        best = next;
                        bestDir = 6;
                    } else
                    if(laneIndex[i] == 4 && bestDir != 5 && bestDir != 6 && (bestDir != 4 || best == 4 && blocks[next].originY < blocks[best].originY))
                    {
                        best = next;
                        bestDir = 4;
                    }
                }
            }

        } else
        if(pendingDy > 0)
        {
            for(int i = 0; i < 6; i++)
            {
                int next = blocks[anchor].getSlot(i);
                if(next >= 0 && blocks[next] != null && blocks[next].selected && blocks[next].originY < blocks[anchor].originY)
                {
                    if(laneIndex[i] == 1 && (bestDir != 1 || best == 1 && blocks[next].originY > blocks[best].originY))
                    {
                        best = next;
                        bestDir = 1;
                    } else
                    if(laneIndex[i] == 0 && bestDir != 1 && (bestDir != 0 || best == 0 && blocks[next].originY > blocks[best].originY))
                    {
                        best = next;
                        bestDir = 0;
                    } else
                    if(laneIndex[i] == 2 && bestDir != 1 && bestDir != 0 && (bestDir != 2 || best == 2 && blocks[next].originY > blocks[best].originY))
                    {
                        best = next;
                        bestDir = 2;
                    }
                }
            }

        } else
        if(pendingDx < 0)
        {
            for(int i = 0; i < 6; i++)
            {
                int next = blocks[anchor].getSlot(i);
                if(next >= 0 && blocks[next] != null && blocks[next].selected)
                {
                    // In mode 2, a dx<0 move from block 19 takes neighbour 1 at once and stops the
                    // scan, whatever its position; the dx>0 scan below does the reverse from block
                    // 1 to 19.
                    if(mode == 2 && anchor == 19 && next == 1)
                    {
                        best = next;
                        break;
                    }
                    if(blocks[next].originX > blocks[anchor].originX)
                    {
                        if(laneIndex[i] == 3 && (bestDir != 3 || best == 3 && blocks[next].originX < blocks[best].originX))
                        {
                            best = next;
                            bestDir = 3;
                        } else
                        if(laneIndex[i] == 2 && bestDir != 3 && (bestDir != 2 || best == 2 && blocks[next].originX < blocks[best].originX))
                        {
                            best = next;
                            bestDir = 2;
                        } else
                        if(laneIndex[i] == 4 && bestDir != 3 && bestDir != 2 && (bestDir != 4 || best == 4 && blocks[next].originX < blocks[best].originX))
                        {
                            best = next;
                            bestDir = 4;
                        }
                    }
                }
            }

        } else
        if(pendingDx > 0)
        {
            for(int i = 0; i < 6; i++)
            {
                int next = blocks[anchor].getSlot(i);
                if(next >= 0 && blocks[next] != null && blocks[next].selected)
                {
                    if(mode == 2 && anchor == 1 && next == 19)
                    {
                        best = next;
                        break;
                    }
                    if(blocks[next].originX < blocks[anchor].originX)
                    {
                        if(laneIndex[i] == 7 && (bestDir != 7 || best == 7 && blocks[next].originX > blocks[best].originX))
                        {
                            best = next;
                            bestDir = 7;
                        } else
                        if(laneIndex[i] == 0 && bestDir != 7 && (bestDir != 0 || best == 0 && blocks[next].originX > blocks[best].originX))
                        {
                            best = next;
                            bestDir = 0;
                        } else
                        if(laneIndex[i] == 6 && bestDir != 7 && bestDir != 0 && (bestDir != 6 || best == 6 && blocks[next].originX > blocks[best].originX))
                        {
                            best = next;
                            bestDir = 6;
                        }
                    }
                }
            }

        }
        // Returns the cursor block itself when no neighbour qualified.
        if(best != -1)
            anchor = best;
        return anchor;
    }

    /**
     * Records the pick as lastPicked, which init reads to restore the cursor in state 36, and
     * passes it on; ignored while a drag is in progress.
     */
    public final void selectBlock(int b)
    {
        if(locked)
            return;
        GameApp.getInstance().getState().lastPicked = b;
        placeBlock(b);
    }

    /**
     * Applies a pick of block b by state number: one army per pick in states 4, 6 and 12, and a
     * two-step choose-then-target pick in states 21 and 36. Other states ignore it.
     */
    public final void placeBlock(int b)
    {
        if(locked)
            return;
        GameState gs = GameApp.getInstance().getState();
        byte state = gs.state;
        Cursor cursor = gs.getCursor();
        byte player = gs.currentPlayer;
        Unit unit = blocks[b];
        switch(state)
        {
        case 4: // '\004'
            // No units left to place makes the pick a no-op.
            if(gs.getUnitsToPlace() == 0)
            {
                break;
            }
            // An empty block always takes the army; an occupied one only when the current player
            // owns it and the board is full, and any other occupied block is refused with a
            // vibration.
            if(unit.isOccupied() && (!unit.isOwnedBy(player) || !gs.isBoardFull()))
            {
                GameApp.getInstance().getAudio().vibrate(700);
                break;
            }
            // Only a manual cursor switches the HUD to mode 3 for the current player and plays
            // sound 16; the placement itself runs for both kinds of cursor.
            if(!gs.getCursor().automatic)
            {
                Hud hud = gs.screen.hud;
                gs.hudMode = 14;
                hud.setMode((byte)3);
                hud.player = gs.currentPlayer;
                GameApp.getInstance().getAudio().play(16);
            }
            gs.screen.hud.prepare();
            unit.addArmies((short)1);
            gs.addUnitsToPlace(-1);
            Cursor.onPlaced(unit);
            gs.screen.hud.refresh();
            // nextPlayer runs after each army, so picks rotate between players; the state then
            // moves to 42 once placement is done or the board is full, and in game mode 2 to 55 if
            // the new current player holds no territory.
            gs.nextPlayer();
            if(gs.isPlacementDone() || gs.isBoardFull())
                gs.setState((byte)42);
            if(gs.gameMode == 2 && gs.getTerritoryCount(gs.currentPlayer) == 0)
                gs.setState((byte)55);
            break;

        case 6: // '\006'
            if(gs.getUnitsToPlace() == 0)
            {
                break;
            }
            if(unit.isOccupied() && (!unit.isOwnedBy(player) || !gs.isBoardFull()))
            {
                GameApp.getInstance().getAudio().vibrate(700);
                break;
            }
            if(!gs.getCursor().automatic)
                GameApp.getInstance().getAudio().play(16);
            unit.addArmies((short)1);
            gs.addUnitsToPlace(-1);
            Cursor.onPlaced(unit);
            gs.screen.hud.refresh();
            // After rotating: placement done goes to 42; a manual next player that needs
            // confirmation goes to 32; otherwise, if the new player has nothing to place,
            // nextPlayer repeats until one has.
            gs.nextPlayer();
            Cursor nextCursor = gs.getCursor();
            if(gs.isPlacementDone())
                gs.setState((byte)42);
            else
            if(!nextCursor.automatic && gs.needsConfirm())
                gs.setState((byte)32);
            else
            if(gs.getUnitsToPlace() == 0)
            {
                do
                {
                    gs.nextPlayer();
                } while(gs.getUnitsToPlace() == 0);
            }
            break;

        case 12: // '\f'
            if(gs.getUnitsToPlace() == 0)
            {
                break;
            }
            // Only the current player's blocks take armies here. A manual cursor picks only at
            // phase 0, so a key during the zoom neither places nor vibrates. An automatic pick
            // marks the block with 1, which setHidden later uses to highlight it.
            if(unit.isOwnedByCurrent())
            {
                if(!gs.getCursor().automatic)
                {
                    if(phase != 0)
                        break;
                    GameApp.getInstance().getAudio().play(16);
                }
                unit.addArmies((short)1);
                if(gs.getCursor().automatic)
                    gs.setMark(unit.index, 1);
                gs.addUnitsToPlace(-1);
                Cursor.onPlaced(unit);
                gs.screen.hud.refresh();
            } else
            {
                if(phase != 0)
                    break;
                GameApp.getInstance().getAudio().vibrate(700);
            }
            // Leaves for state 42 once the last unit is placed, whatever this pick did.
            if(gs.getUnitsToPlace() == 0)
                gs.setState((byte)42);
            break;

        case 21: // '\025'
            // First pick: the block must be the current player's, able to attack and hold more
            // than one army; it becomes heldBlock and gets arrows toward neighbours of other
            // owners.
            if(heldBlock == null)
            {
                if(unit.isOwnedByCurrent() && unit.canAttack() && unit.getArmies() > 1)
                {
                    gs.attackerIndex = unit.index;
                    heldBlock = unit;
                    heldBlock.setHighlighted(true);
                    heldBlock.setAttacking(true);
                    selectTarget(heldBlock.index, true, true);
                } else
                {
                    GameApp.getInstance().getAudio().vibrate(700);
                }
                break;
            }
            // Picking the held block again cancels: its marks and arrows go, and heldBlock and
            // attackerIndex are cleared.
            if(heldBlock == unit)
            {
                heldBlock.setHighlighted(false);
                heldBlock.setAttacking(false);
                selectTarget(heldBlock.index, true, false);
                heldBlock = null;
                gs.attackerIndex = -1;
                break;
            }
            // Second pick: an adjacent block of another owner becomes the defender. One army stays
            // behind, so 5 armies attack with 4, while the defender counts all its armies. A
            // non-adjacent or own block is ignored without vibration.
            if(unit.isAdjacentTo(heldBlock.index) && !unit.isOwnedByCurrent())
            {
                selectTarget(heldBlock.index, true, false);
                heldBlock.setHighlighted(false);
                heldBlock.setAttacking(false);
                gs.resetDice();
                gs.defenderIndex = unit.index;
                selectedBlock = unit;
                int attackerArmies = heldBlock.getArmies();
                int defenderArmies = selectedBlock.getArmies();
                gs.attackArmies = attackerArmies - 1;
                gs.defendArmies = defenderArmies;
                gs.setState((byte)42);
            }
            break;

        case 36: // '$'
            // Same two-step pattern for moves: the source must be own, movable and hold more than
            // one army, and the arrows point at own neighbours.
            if(heldBlock == null)
            {
                if(unit.isOwnedByCurrent() && unit.canMove() && unit.getArmies() > 1)
                {
                    gs.attackerIndex = unit.index;
                    heldBlock = unit;
                    heldBlock.setHighlighted(true);
                    heldBlock.setMoving(true);
                    selectTarget(heldBlock.index, false, true);
                    // A manual cursor with a move choice enters state 34 by direct assignment plus
                    // applyState rather than through setState.
                    if(!cursor.automatic && gs.hasMoveChoice())
                    {
                        gs.state = 34;
                        gs.screen.hud.applyState();
                    }
                } else
                {
                    GameApp.getInstance().getAudio().vibrate(700);
                }
                break;
            }
            if(heldBlock == unit)
            {
                heldBlock.setHighlighted(false);
                heldBlock.setMoving(false);
                selectTarget(heldBlock.index, false, false);
                heldBlock = null;
                gs.attackerIndex = -1;
                break;
            }
            // The destination must be own and connected to the source; a manual cursor goes to
            // state 51, an automatic one transfers cursor.amount armies at once and finishes with
            // state 42.
            if(unit.isConnectedTo(heldBlock.index, false) && unit.isOwnedByCurrent())
            {
                gs.defenderIndex = unit.index;
                selectedBlock = unit;
                if(!cursor.automatic)
                {
                    gs.setState((byte)51);
                    break;
                }
                selectedBlock.transferFrom(heldBlock, cursor.amount);
                clearSelection();
                gs.setState((byte)42);
            }
            break;
        }
    }

    // Moves the cursor to the block nearest the pointer, preferring blocks in the direction of travel
    public final void chooseTarget(int target)
    {
        // nearest is the closest block by squared distance, ahead the closest one that isInRange
        // accepts other than the current block; outside stays 1 until the pointer falls strictly
        // inside some scanned block's bounds.
        int nearest = -1;
        int ahead = -1;
        int nearestDist = 0;
        int aheadDist = 0;
        int outside = 1;
        boolean nearestWrapped = false;
        boolean aheadWrapped = false;
        boolean currentWrapped = false;

        GameState gs = GameApp.getInstance().getState();
        int oldID = gs.cursorIndex;
        // A manual cursor with a held block and no target asks findTargetLane for the next block
        // along the arrows.
        if(heldBlock != null && !gs.getCursor().automatic && target < 0)
            target = findTargetLane();
        int from;
        int to;
        // A target that names a block limits the scan to that one block; -1 or an index with no
        // block scans all 42.
        if(target >= 0)
        {
            if(blocks[target] == null)
            {
                from = 0;
                to = 42;
            } else
            {
                from = target;
                to = target + 1;
            }
        } else
        {
            from = 0;
            to = 42;
        }
        for(int i = from; i < to; i++)
        {
            Unit unit = blocks[i];
            // While a block is held and no second block is set, blocks not flagged selected are
            // skipped.
            if(unit == null || heldBlock != null && selectedBlock == null && !unit.selected)
                continue;

            boolean wrapped = false;
            // In mode 2 a horizontal distance over half the map is measured the other way round.
            // E.g. mapWidth 400, scrollStep 520, playerX 10 and a block at 390: 380 exceeds 200,
            // so the distance becomes 140 and the block counts as wrapped.
            int dist = playerX < unit.originX ? unit.originX - playerX : playerX - unit.originX;
            if(mode == 2 && dist > mapWidth / 2)
            {
                wrapped = true;
                if(i == oldID)
                    currentWrapped = true;
                dist = scrollStep - dist;
            }
            int distY = playerY < unit.originY ? unit.originY - playerY : playerY - unit.originY;
            // Squared distance is enough for ordering and needs no square root.
            int dist2 = dist * dist + distY * distY;
            // Once cleared, outside stays 0 for the rest of the scan, so the choice below knows
            // whether the pointer hit any block.
            if(outside != 0)
            {
                short left = unit.bounds.x;
                short right = (short)(left + unit.bounds.width);
                short top = unit.bounds.y;
                short bottom = (short)(top + unit.bounds.height);
                if(left < playerX && playerX < right && top < playerY && playerY < bottom)
                    outside = 0;
            }
            if(nearest == -1 || dist2 < nearestDist)
            {
                nearestWrapped = wrapped;
                nearest = i;
                nearestDist = dist2;
            }
            boolean inRange = false;
            // The current block is never taken as ahead, so a move leaves it whenever another
            // block is in range.
            if(i != oldID)
                inRange = isInRange(i, wrapped);
            if(inRange && (ahead == -1 || dist2 < aheadDist))
            {
                aheadWrapped = wrapped;
                ahead = i;
                aheadDist = dist2;
            }
        }

        boolean wrap = false;
        int id = oldID;
        // Normal move, with no misses and no repaint request: go to the best block ahead, or stay
        // put.
        if(missCount <= 0 && !repaintNeeded)
        {
            if(ahead != -1)
            {
                wrap = aheadWrapped;
                id = ahead;
            } else
            {
                wrap = currentWrapped;
            }
        } else
        {
            // Snap branch: both triggers reset so only one snap happens per request; when the
            // pointer lies inside a block the nearest block wins, otherwise the block ahead, then
            // the nearest.
            missCount = 0;
            repaintNeeded = false;
            if(outside == 0)
            {
                if(nearest != -1)
                {
                    wrap = nearestWrapped;
                    id = nearest;
                }
            } else
            if(ahead != -1)
            {
                wrap = aheadWrapped;
                id = ahead;
            } else
            if(nearest != -1)
            {
                wrap = nearestWrapped;
                id = nearest;
            }
        }
        // In state 36 with a held block, arrows are redrawn from the new cursor block toward its
        // own-owner neighbours.
        if(gs.state == 36 && heldBlock != null)
            selectTarget(id, false, true);
        // dragX and offsetYRel become the pointer's offset from the chosen block's origin, so
        // updateFrame slides that block under the pointer. A wrapped block is reached across the
        // wrap: with the numbers above, 10 + 520 - 390 gives dragX 140.
        if(wrap)
        {
            if(playerX < blocks[id].originX)
                dragX = (short)(playerX + scrollStep - blocks[id].originX);
            else
                dragX = (short)(playerX - scrollStep - blocks[id].originX);
            // With an automatic cursor and a nonzero wrapSide, the wrapped drag is multiplied by
            // wrapSide, so -1 reverses it.
            if(wrapSide != 0 && gs.getCursor().automatic)
                dragX = (short)(wrapSide * dragX);
        } else
        {
            dragX = (short)(playerX - blocks[id].originX);
        }
        offsetYRel = (short)(playerY - blocks[id].originY);
        gs.cursorIndex = id;
        // Skips the HUD refresh when no screen is attached.
        if(gs.screen != null)
            gs.screen.hud.refresh();
    }

    /**
     * Decides whether block index lies ahead of the pointer in the travel direction and inside a
     * band across it: 60 pixels either side in X for vertical moves, 50 in Y for horizontal ones,
     * widened to the whole map for a manual move with a held block.
     */
    private boolean isInRange(int index, boolean wrapped)
    {
        GameState gs = GameApp.getInstance().getState();
        Unit unit = blocks[index];
        short range = 60;
        short r2 = 50;
        if(heldBlock != null && !gs.getCursor().automatic)
        {
            range = mapWidth;
            r2 = mapHeight;
        }
        int ahead = 0;
        // Ahead means on the side the pending step moves toward, counting equal coordinates; the X
        // test runs after the Y test and can only add to it before the wrap inversion.
        if(pendingDy > 0)
        {
            if(unit.originY <= playerY)
                ahead = 1;
        } else
        if(pendingDy < 0 && unit.originY >= playerY)
            ahead = 1;
        if(pendingDx > 0)
        {
            if(unit.originX <= playerX)
                ahead = 1;
            // A wrapped block is reached the other way round, so ahead is inverted after the
            // horizontal test.
            if(wrapped)
                if(ahead != 0)
                    ahead = 0;
                else
                    ahead = 1;
        } else
        if(pendingDx < 0)
        {
            if(unit.originX >= playerX)
                ahead = 1;
            if(wrapped)
                if(ahead != 0)
                    ahead = 0;
                else
                    ahead = 1;
        }
        boolean inRange = false;
        // The band check uses the vertical rule whenever pendingDy is nonzero, even if pendingDx
        // is set too. E.g. pendingDy 7 and playerX 200: a block ahead with X from 141 to 259
        // passes.
        if(ahead != 0)
        {
            if(pendingDy != 0)
            {
                if(unit.originX > playerX - range && unit.originX < playerX + range)
                    inRange = true;
            } else
            if(pendingDx != 0 && unit.originY > playerY - r2 && unit.originY < playerY + r2)
                inRange = true;
        }
        return inRange;
    }

    /**
     * Runs once per frame: swings the arrows, then moves content for the current phase. Positive
     * phases move the overview cursor inside the overview box; negative phases run finish and
     * apply its drag in one go; phase 0 drains delayTicks, then slides by the drag in steps or by
     * the pending step and clamps or wraps playerX and clamps playerY.
     */
    private void updateFrame(int delta)
    {
        for(int i = 0; i < 6; i++)
        {
            // Each slot's arrow moves by swingOffset along its own axis: types 1 and 5 move only
            // in Y, 3 and 7 only in X, types 0, 1 and 2 flip the Y sign and 0, 6 and 7 the X sign.
            int laneType = laneIndex[i];
            // arrows swing back and forth along their direction
            short xDist = (short)swingOffset;
            short yDist = (short)swingOffset;
            if(laneType == 1 || laneType == 5)
                xDist = 0;
            if(laneType == 3 || laneType == 7)
                yDist = 0;
            if(laneType == 0 || laneType == 1 || laneType == 2)
                yDist *= -1;
            if(laneType == 0 || laneType == 6 || laneType == 7)
                xDist *= -1;
            laneWidgets[i].translate(xDist, yDist);
        }
        // The walk overshoots to 2 or -2, then flips direction and steps back once, so the
        // per-frame steps run 1, 1, 0, -1, -1, 0 and each arrow shuttles over three positions.
        swingOffset = (short)(swingOffset + swingDir);
        if(swingDir < 0 && swingOffset < -1 || swingDir > 0 && swingOffset > 1)
        {
            swingDir = (short)(swingDir * -1);
            swingOffset = (short)(swingOffset + swingDir);
        }

        if(phase > 0)
        {
            if(phase < 3)
                animateExit();
            // The overview cursor's box is the overview area shrunk by half the exit sprite on
            // each side, so the sprite stays inside it.
            short exitHalfWidth = (short)(exitSprite.width / 2);
            short exitHalfHeight = (short)(exitSprite.height / 2);
            short minX = (short)(overviewLeft + exitHalfWidth);
            short maxX = (short)(overviewRight - exitHalfWidth);
            short minY = (short)(overviewTop + exitHalfHeight);
            short maxY = (short)(overviewBottom - exitHalfHeight);
            // A locked overview drag is clamped to the box and applied in one frame. E.g. minX 30,
            // cursorX 40, dragX 20: newX 20 falls short by 10, so dragX becomes 10 and the cursor
            // ends at 30.
            if(locked)
            {
                short newX = (short)(cursorX - dragX);
                short newY = (short)(cursorY - offsetYRel);
                if(newX < minX)
                    dragX -= minX - newX;
                else
                if(maxX < newX)
                    dragX -= maxX - newX;
                if(newY < minY)
                    offsetYRel -= minY - newY;
                else
                if(maxY < newY)
                    offsetYRel -= maxY - newY;
                moveBy(dragX, offsetYRel);
                cursorX -= dragX;
                cursorY -= offsetYRel;
                dragX = 0;
                offsetYRel = 0;
                pendingDx = 0;
                pendingDy = 0;
                locked = false;
                return;
            }
            // A pending step moves the overview cursor, then any overshoot past the box is moved
            // back so the cursor sits on the edge.
            if(pendingDx != 0 || pendingDy != 0)
            {
                moveBy((short)pendingDx, (short)pendingDy);
                cursorX -= pendingDx;
                cursorY -= pendingDy;
                if(minX < maxX)
                {
                    if(cursorX < minX)
                    {
                        moveBy((short)(cursorX - minX), (short)0);
                        cursorX = minX;
                    } else
                    if(maxX < cursorX)
                    {
                        moveBy((short)(cursorX - maxX), (short)0);
                        cursorX = maxX;
                    }
                } else
                {
                    // When the box has no width, the horizontal step is undone so the cursor does
                    // not move on that axis.
                    moveBy((short)-pendingDx, (short)0);
                    cursorX += pendingDx;
                }
                if(minY < maxY)
                {
                    if(cursorY < minY)
                    {
                        moveBy((short)0, (short)(cursorY - minY));
                        cursorY = minY;
                        return;
                    }
                    if(maxY < cursorY)
                    {
                        moveBy((short)0, (short)(cursorY - maxY));
                        cursorY = maxY;
                        return;
                    }
                } else
                {
                    // Same for a box with no height.
                    moveBy((short)0, (short)-pendingDy);
                    cursorY += pendingDy;
                }
            }
            return;
        }
        // Negative phases: finish does the aiming or shrinking, and a drag it sets is applied
        // whole, followed by adjustCamera(true) for the wrap.
        if(phase < 0)
        {
            finish();
            if(locked)
            {
                moveBy(dragX, offsetYRel);
                playerX -= dragX;
                playerY -= offsetYRel;
                adjustCamera(true);
                dragX = 0;
                offsetYRel = 0;
                pendingDx = 0;
                pendingDy = 0;
                locked = false;
                return;
            }
        } else
        {
            // Phase 0: drag step of 14 pixels per frame, raised to 28 below for an automatic
            // cursor.
            int s = 14;
            GameState gs = GameApp.getInstance().getState();

            // While delayTicks runs, movement freezes; once it reaches 0 or below, the cursor
            // snaps through chooseTarget(-1) and the state becomes 47 before the drag below
            // starts.
            if(delayTicks > 0)
            {
                delayTicks -= delta;
                if(delayTicks > 0)
                    return;
                chooseTarget(-1);
                gs.setState((byte)47);
            }
            if(locked)
            {
                // A manual locked drag with no pending step is applied whole in one frame.
                if(pendingDx == 0 && pendingDy == 0 && !gs.getCursor().automatic)
                {
                    moveBy(dragX, offsetYRel);
                    playerX -= dragX;
                    playerY -= offsetYRel;
                    adjustCamera(true);
                    dragX = 0;
                    offsetYRel = 0;
                    pendingDx = 0;
                    pendingDy = 0;
                    locked = false;
                    return;
                }
                // A locked drag that is already used up ends here with state 47.
                if(dragX == 0 && offsetYRel == 0)
                {
                    gs.setState((byte)47);
                    return;
                }
                if(gs.getCursor().automatic)
                    s = 28;
                short sx;

                // Each axis moves by at most s per frame toward zero. E.g. dragX -30 with s 14
                // gives steps of -14, -14 and -2.
                if(dragX < 0)
                {
                    if(dragX + s <= 0)
                    {
                        sx = (short)(-s);
                        dragX += s;
                    } else
                    {
                        sx = dragX;
                        dragX = 0;
                    }
                } else
                if(dragX - s >= 0)
                {
                    sx = (short)s;
                    dragX -= s;
                } else
                {
                    sx = dragX;
                    dragX = 0;
                }
                short sy;

                if(offsetYRel < 0)
                {
                    if(offsetYRel + s <= 0)
                    {
                        sy = (short)(-s);
                        offsetYRel += s;
                    } else
                    {
                        sy = offsetYRel;
                        offsetYRel = 0;
                    }
                } else
                if(offsetYRel - s >= 0)
                {
                    sy = (short)s;
                    offsetYRel -= s;
                } else
                {
                    sy = offsetYRel;
                    offsetYRel = 0;
                }
                moveBy(sx, sy);
                playerX -= sx;
                playerY -= sy;
                // Unlocking only when both axes are drained keeps the drag going over several
                // frames.
                if(dragX == 0 && offsetYRel == 0)
                {
                    locked = false;
                    pendingDx = 0;
                    pendingDy = 0;
                }
            } else
            {
                // Unlocked: the pending step applies every frame.
                moveBy((short)pendingDx, (short)pendingDy);
                playerX -= pendingDx;
                playerY -= pendingDy;
            }
            // Mode 2 wraps horizontally through adjustCamera; other modes clamp playerX to the map
            // extents, moving the content back by the overshoot.
            if(mode == 2)
            {
                wrapCamera();
            } else
            if(playerX < minLeft)
            {
                moveBy((short)(playerX - minLeft), (short)0);
                playerX = minLeft;
            } else
            if(maxRight < playerX)
            {
                moveBy((short)(playerX - maxRight), (short)0);
                playerX = maxRight;
            }
            // Vertical clamp, used in every mode.
            if(playerY < topBound)
            {
                moveBy((short)0, (short)(playerY - topBound));
                playerY = topBound;
                return;
            }
            if(bottomLimit < playerY)
            {
                moveBy((short)0, (short)(playerY - bottomLimit));
                playerY = bottomLimit;
            }
        }
    }

    /**
     * Keeps horizontal wrap in step for mode 2. atTarget true comes after a drag has landed; false
     * comes from wrapCamera during movement, where playerX is compared with bands around the map
     * and the travel direction picks shiftView, shiftViewBack, shiftAll, resetScroll or scrollAll.
     */
    private void adjustCamera(boolean atTarget)
    {
        // Bands, e.g. mapWidth 400 and edgeMargin 60: farLeft -120, nearLeft -60, quarter 100,
        // threeQuarter 300, full 400, nearRight 460, farRight 520.
        int farLeft = -2 * edgeMargin;
        int nearLeft = -edgeMargin;
        int quarter = mapWidth / 4;
        int threeQuarter = 3 * mapWidth / 4;
        short full = mapWidth;
        int nearRight = mapWidth + edgeMargin;
        int farRight = mapWidth + 2 * edgeMargin;
        // movDir follows the sign of dragX while locked, else of pendingDx; 1 means playerX is
        // falling.
        int movDir = 0;
        if(locked)
        {
            if(locked && dragX > 0)
                movDir = 1;
            else
            if(locked && dragX < 0)
                movDir = -1;
        } else
        if(pendingDx > 0)
            movDir = 1;
        else
        if(pendingDx < 0)
            movDir = -1;
        // After a landing: past one margin left of the map, the view shifts across and both shift
        // steps run; otherwise a set wrapSide is settled by shiftAll and resetScroll.
        if(atTarget)
        {
            if(playerX < nearLeft)
            {
                shiftView();
                shiftAll();
                resetScroll();
                return;
            }
            if(wrapSide != 0)
            {
                shiftAll();
                resetScroll();
            }
            return;
        }
        // Falling playerX below nearRight: under -60 in the example gives shiftViewBack, -60 to 0
        // gives shiftView when no wrap side is set, 100 to 300 gives resetScroll if shifted, and
        // 400 to 460 gives shiftAll or scrollAll.
        if(movDir == 1 && playerX < farRight && playerX < nearRight)
        {
            if(playerX < full)
            {
                if(playerX < threeQuarter)
                {
                    if(playerX < quarter)
                    {
                        if(playerX < 0)
                        {
                            if(playerX < nearLeft)
                                shiftViewBack();
                            else
                            if(wrapSide == 0)
                                shiftView();
                        }
                    } else
                    if(wrapSide == 0 && shifted)
                        resetScroll();
                }
            } else
            if(wrapSide == 1 && !shifted)
                shiftAll();
            else
            if(drift != wrapSide)
                scrollAll(true);
        }
        // Rising playerX mirrors this: above 460 gives shiftViewBack, 400 to 460 shiftView without
        // a wrap side, 100 to 300 resetScroll if shifted, and -60 to 0 shiftAll or scrollAll.
        if(movDir == -1 && playerX > farLeft && playerX > nearLeft)
        {
            if(playerX > 0)
            {
                if(playerX > quarter)
                {
                    if(playerX > threeQuarter)
                    {
                        if(playerX > full)
                        {
                            if(playerX > nearRight)
                            {
                                shiftViewBack();
                                return;
                            }
                            if(wrapSide == 0)
                            {
                                shiftView();
                                return;
                            }
                        }
                    } else
                    if(wrapSide == 0 && shifted)
                    {
                        resetScroll();
                        return;
                    }
                }
            } else
            {
                if(wrapSide == -1 && !shifted)
                {
                    shiftAll();
                    return;
                }
                if(drift != wrapSide)
                    scrollAll(true);
            }
        }
    }

    /**
     * Moves playerX one scrollStep to the other side of the map and records the side. E.g. playerX
     * -10 with scrollStep 520 becomes 510 and wrapSide 1.
     */
    private void shiftView()
    {
        if(playerX < mapWidth / 2)
        {
            playerX += scrollStep;
            wrapSide = 1;
            return;
        }
        playerX -= scrollStep;
        wrapSide = -1;
    }

    /**
     * Like shiftView but clears wrapSide, and also runs scrollAll(true) when slot 0 sits on the
     * far side. It is reached only from the movement branch of adjustCamera, which runs only in
     * mode 2, where init creates slot 0.
     */
    private void shiftViewBack()
    {
        short firstX = slots[0].x;
        if(playerX < mapWidth / 2)
        {
            playerX += scrollStep;
            if(firstX > 0)
                scrollAll(true);
        } else
        {
            playerX -= scrollStep;
            if(firstX < 0)
                scrollAll(true);
        }
        wrapSide = 0;
    }

    /**
     * With flag false, first moves one of two block groups by scrollStep; then, for either flag,
     * redraws arrows if moveFlag, shifts every slot by -scrollStep when playerX is past half the
     * map and by +scrollStep otherwise, updates drift and sets shifted.
     */
    private void scrollAll(boolean flag)
    {
        if(!flag)
        {
            short dxL = 0;
            short dxR = 0;
            if(playerX < mapWidth / 2)
                dxL = scrollStep;
            else
                dxR = (short)-scrollStep;
            for(int i = 0; i < 42; i++)
            {
                short ddx;

                // Only one of dxL and dxR is nonzero, chosen by which half playerX is in, so one
                // group moves by scrollStep while the other stays; shifted picks which group
                // moves. E.g. playerX below half and not shifted: the listed indices move by
                // +scrollStep.
                if(i != 1 && i != 26 && i != 13 && i != 2 && i != 27 && i != 29 && i != 40 && i != 10 && i != 5 && i != 37 && i != 28 && i != 4 && i != 3 && i != 14 && i != 12 && i != 39 && i != 24)
                {
                    if(!shifted)
                        ddx = dxR;
                    else
                        ddx = dxL;
                } else
                if(!shifted)
                    ddx = dxL;
                else
                    ddx = dxR;
                if(blocks[i] != null)
                    blocks[i].translate(ddx, (short)0, false);
            }
        }
        // When arrows are shown they are redrawn at the shifted positions: from the held block
        // outside states 36 and 34, otherwise from the cursor block.
        if(moveFlag)
        {
            GameState gs = GameApp.getInstance().getState();
            byte st = gs.state;
            if(st != 36 && st != 34)
                selectTarget(heldBlock.index, true, true);
            else
                selectTarget(gs.cursorIndex, false, true);
        }
        for(int i = 0; i < 12; i++)
            if(slots[i] != null)
                if(playerX > mapWidth / 2)
                    slots[i].translate((short)-scrollStep, (short)0);
                else
                    slots[i].translate(scrollStep, (short)0);

        if(drift < 0 && playerX > mapWidth / 2 || drift > 0 && playerX < mapWidth / 2)
            drift = -drift;
        else
            drift = 0;
        // shifted is set even for flag true, where no block moved.
        shifted = true;
        wrapSide = 0;
    }

    /**
     * Brings the two index groups back into line by moving the group scrollAll left in place by
     * the same amount; e.g. with playerX below half the map both times, scrollAll moved the listed
     * blocks by +scrollStep and this moves all others by +scrollStep.
     */
    private void resetScroll()
    {
        if(shifted)
        {
            short dxL = 0;
            short dxR = 0;
            if(playerX < mapWidth / 2)
                dxL = scrollStep;
            else
                dxR = (short)-scrollStep;
            for(int i = 0; i < 42; i++)
            {
                short ddx;

                // Same index list as scrollAll, with the group roles swapped.
                if(i == 1 || i == 26 || i == 13 || i == 2 || i == 27 || i == 29 || i == 40 || i == 10 || i == 5 || i == 37 || i == 28 || i == 4 || i == 3 || i == 14 || i == 12 || i == 39 || i == 24)
                    ddx = dxR;
                else
                    ddx = dxL;
                if(blocks[i] != null)
                    blocks[i].translate(ddx, (short)0, false);
            }

            shifted = false;
            wrapSide = 0;
        }
    }

    /**
     * Shifts everything drawn in the current view by (dx, dy): in the overview the blocks,
     * translated with the third argument true, and the lane views; otherwise the blocks with
     * false, the arrows and the slots. Callers keep playerX or cursorX in step by subtracting the
     * same amount.
     */
    private void moveBy(short dx, short dy)
    {
        // A zero move returns early.
        if(dx == 0 && dy == 0)
            return;
        if(phase > 0)
        {
            for(int i = 0; i < 42; i++)
                if(blocks[i] != null)
                    blocks[i].translate(dx, dy, true);

            for(int i = 0; i < laneCount; i++)
                laneViews[i].translate(dx, dy);

        } else
        {
            for(int i = 0; i < 42; i++)
                if(blocks[i] != null)
                    blocks[i].translate(dx, dy, false);

            for(int i = 0; i < 6; i++)
                laneWidgets[i].translate(dx, dy);

            for(int i = 0; i < 12; i++)
                if(slots[i] != null)
                    slots[i].translate(dx, dy);

        }
    }

    /**
     * Label of the cursor block; the cursor index must name a created block.
     */
    public final Counter getSelectedInfo()
    {
        int idx = GameApp.getInstance().getState().cursorIndex;
        return blocks[idx].label;
    }

    /**
     * Army count of the cursor block.
     */
    public final int getSelectedValue()
    {
        int idx = GameApp.getInstance().getState().cursorIndex;
        return blocks[idx].getArmies();
    }

    public final Counter getBlockInfo(int u)
    {
        return blocks[u].label;
    }

    /**
     * Returns the current player's block with the most armies, the first one on ties because the
     * test is strict, or -1 when no owned block has more than 0.
     */
    public final int findMaxIndex()
    {
        int best = 0;
        int result = -1;
        GameState gs = GameApp.getInstance().getState();
        for(int i = 0; i < 42; i++)
            if(blocks[i] != null && blocks[i].isOwnedBy(gs.currentPlayer))
            {
                int v = blocks[i].getArmies();
                if(v > best)
                {
                    best = v;
                    result = i;
                }
            }

        return result;
    }

    /**
     * Builds a random visiting order by swapping each position with a randomly chosen one, then
     * walks it placing one army per created block and rotating players after each, repeating
     * passes until the board reports full.
     */
    public final void shuffle()
    {
        GameState gs = GameApp.getInstance().getState();
        int indexes[] = new int[42];
        for(int i = 0; i < 42; i++)
            indexes[i] = i;
        for(int i = 0; i < 42; i++)
        {
            short p2 = Random.range((short)0, (short)41);
            if(i != p2)
            {
                int t = indexes[i];
                indexes[i] = indexes[p2];
                indexes[p2] = t;
            }
        }
        while(!gs.isBoardFull())
            for(int i = 0; i < 42; i++)
            {
                int no = indexes[i];
                if(blocks[no] != null)
                {
                    Unit unit = blocks[no];
                    Object o = null;
                    unit.addArmies((short)1);
                    gs.addUnitsToPlace(-1);
                    Cursor.onPlaced(unit);
                    gs.nextPlayer();
                }
            }

    }

    /**
     * For each player, lists the indexes of the blocks it owns and spends its whole reserve one
     * army at a time on randomly chosen ones; once placement is done, play starts with player 0 in
     * state 42.
     */
    public final void assignPlayers()
    {
        GameState gs = GameApp.getInstance().getState();
        for(int i = 0; i < gs.playerCount; i++)
        {
            int total = gs.getTerritoryCount(i);
            int indexes[] = new int[42];
            int count = 0;
            for(int j = 0; j < 42; j++)
                if(blocks[j] != null && blocks[j].isOwnedBy(i))
                    indexes[count++] = j;

            while(gs.getReserve(i) > 0)
            {
                int p2 = indexes[Random.range((short)0, (short)(total - 1))];
                blocks[p2].addArmies((short)1);
                gs.addReserve(i, -1);
                blocks[p2].refresh();
            }
        }

        if(gs.isPlacementDone())
        {
            gs.currentPlayer = 0;
            gs.setState((byte)42);
        }
    }

    /**
     * Negative indexes such as an unset -1 give null.
     */
    public final Unit getBlock(int u)
    {
        return u < 0 ? null : blocks[u];
    }

    public final Lane getLane(int i)
    {
        return lanes[i];
    }

    /**
     * Sum of lane bonuses for player which plus a third of its territories, at least 3. E.g. 14
     * territories add 4; 7 territories add 3 instead of 2.
     */
    public final int countValue(int which)
    {
        int res = 0;
        for(int i = 0; i < laneCount; i++)
            res += lanes[i].getBonus(which);

        GameState gs = GameApp.getInstance().getState();
        int goal = gs.getTerritoryCount(which) / 3;
        if(goal < 3)
            goal = 3;
        res += goal;
        return res;
    }

    /**
     * Undoes both picks: the held block loses its highlight, its moving or attacking mark (by
     * state 36 or not) and its arrows, then both blocks and both indices in the state are cleared.
     */
    public final void clearSelection()
    {
        GameState gs = GameApp.getInstance().getState();
        byte state = gs.state;
        if(heldBlock != null)
        {
            heldBlock.setHighlighted(false);
            if(state == 36)
            {
                heldBlock.setMoving(false);
                selectTarget(heldBlock.index, false, false);
            } else
            {
                heldBlock.setAttacking(false);
                selectTarget(heldBlock.index, true, false);
            }
        }
        heldBlock = null;
        gs.attackerIndex = -1;
        if(selectedBlock != null)
            selectedBlock.setHighlighted(false);
        selectedBlock = null;
        gs.defenderIndex = -1;
    }

    /**
     * Main key handler; returns whether the key was used. Order matters: the back key first, then
     * the full overview, the automatic-cursor filter, the marker wait and the zoom phases, and
     * only then the per-state actions.
     */
    public final boolean handleKey(int keyCode)
    {
        GameState gs = GameApp.getInstance().getState();
        byte state = gs.state;
        // Key 6 starts the way back from a full zoom outside the overview, drops a held block in
        // states 36 and 21 for a manual cursor, or else opens the menu.
        if(keyCode == 6)
        {
            if(phase == 3 && !gs.overviewActive)
            {
                phase = -1;
                return true;
            }
            if(!gs.getCursor().automatic && heldBlock != null && (state == 36 || state == 21))
            {
                heldBlock.setHighlighted(false);
                heldBlock.setAttacking(false);
                heldBlock.setMoving(false);
                selectTarget(heldBlock.index, false, false);
                heldBlock = null;
                gs.attackerIndex = -1;
                return true;
            }
            GameApp.getInstance().getMenu().open(-10);
            return true;
        }
        // In the active overview at full zoom only confirm keys 5, 20 and 12 count, and they leave
        // it.
        if(gs.overviewActive && phase == 3)
        {
            if(keyCode == 5 || keyCode == 20 || keyCode == 12)
            {
                abort();
                return true;
            } else
            {
                return false;
            }
        }
        // With an automatic cursor, confirm keys advance the game and other keys are refused,
        // except in states 6 and 4 or during the overview, where handling goes on; skipNext lets
        // one key through this filter.
        if(gs.getCursor().automatic)
            if(!skipNext)
            {
                if(state != 6 && state != 4 && !gs.overviewActive)
                    if(keyCode == 5 || keyCode == 20 || keyCode == 12)
                    {
                        gs.advance(true);
                        return true;
                    } else
                    {
                        return false;
                    }
            } else
            {
                skipNext = false;
            }
        // While the marker from an automatic roll is shown, keys are refused until its animation
        // reaches frame 6; then marker and button are hidden and handling continues.
        if(flagWait)
        {
            ResourceTable rt = gs.getBoardResources();
            SpriteAnimation marker = SpriteAnimation.of(rt.get(99));
            if(marker.frame != 6)
                return false;
            ButtonView.of(rt.get(100)).hide();
            marker.setVisible(false);
            marker.setAnimation(0);
            flagWait = false;
        }
        // During the zoom only movement and pick keys apply.
        if(phase > 0)
        {
            if(handleMoveKey(keyCode))
                return true;
            else
                return false;
        }
        switch(state)
        {
        // States 4 and 42: confirm picks the cursor block, and a full board moves to state 42.
        case 4: // '\004'
        case 42: // '*'
            if(keyCode == 20 || keyCode == 5 || keyCode == 12)
            {
                selectBlock(gs.cursorIndex);
                if(gs.isBoardFull())
                    gs.setState((byte)42);
                return true;
            }
            if(handleMoveKey(keyCode))
                return true;
            break;

        // State 6: confirm picks, and completed placement moves to state 42.
        case 6: // '\006'
            if(keyCode == 20 || keyCode == 5 || keyCode == 12)
            {
                selectBlock(gs.cursorIndex);
                if(gs.isPlacementDone())
                    gs.setState((byte)42);
                return true;
            }
            if(handleMoveKey(keyCode))
                return true;
            break;

        // State 12: key 17 ends placing through state 44; confirm places an army.
        case 12: // '\f'
            gs.screen.hud.clearReinforceHint();
            if(keyCode == 20 || keyCode == 5 || keyCode == 12)
            {
                selectBlock(gs.cursorIndex);
                return true;
            }
            if(keyCode == 17)
            {
                gs.setState((byte)44);
                return true;
            }
            if(handleMoveKey(keyCode))
                return true;
            break;

        // State 21: key 5 with nothing held ends the attack step through state 52 for a manual
        // cursor.
        case 21: // '\025'
            gs.screen.hud.clearAttackHint();
            if(keyCode == 5 && heldBlock == null)
            {
                if(gs.getCursor().automatic)
                    return false;
                clearSelection();
                gs.setState((byte)52);
                return true;
            }
            if(handleMoveKey(keyCode))
                return true;
            break;

        // State 23 is driven by key and battleResult (-1 while undecided): confirm rolls once, 4
        // or 13 roll until decided, 3 or 11 retreat, and confirm after a decision applies it. A
        // manual cursor's keys are swallowed until the HUD stage is 2.
        case 23: // '\027'
            if(!gs.getCursor().automatic && gs.screen.hud.stage != 2)
                return true;
            if(keyCode != 20 && keyCode != 5 && keyCode != 12 || gs.battleResult != -1)
            {
                if(keyCode != 4 && keyCode != 13 || gs.battleResult != -1)
                {
                    if(keyCode != 3 && keyCode != 11 || gs.battleResult != -1)
                    {
                        if(keyCode == 20 || keyCode == 5 || keyCode == 12)
                        {
                            // Applying a decision: result 0 means the defender ran out; its owner
                            // is recorded and the block captured, and an automatic cursor moves
                            // cursor.amount armies in and checks for a won game or a player
                            // knocked out. Result 1 only refreshes both blocks.
                            boolean isPL = false;
                            boolean isPQ = false;
                            if(gs.battleResult == 0)
                            {
                                gs.defeatedOwner = selectedBlock.getOwner();
                                selectedBlock.capture();
                                Cursor cursor = gs.getCursor();
                                if(cursor.automatic)
                                {
                                    int hpRec = cursor.amount;
                                    heldBlock.addArmies((short)(-hpRec));
                                    selectedBlock.addArmies((short)hpRec);
                                    heldBlock.refresh();
                                    selectedBlock.refresh();
                                    gs.conquerorOwner = heldBlock.getOwner();
                                    gs.conqueredIndex = selectedBlock.index;
                                    if(gs.isGameWon())
                                        isPQ = true;
                                    else
                                    if(gs.isPlayerOut())
                                        isPL = true;
                                }
                            } else
                            if(gs.battleResult == 1)
                            {
                                heldBlock.refresh();
                                selectedBlock.refresh();
                            }
                            // Automatic play or a failed attack go on to state 50, or 54 after a
                            // win or knock-out; a manual capture resets and goes to state 49.
                            if(gs.getCursor().automatic || gs.battleResult == 1)
                            {
                                if(!isPQ && !isPL)
                                {
                                    gs.setState((byte)50);
                                    clearSelection();
                                    gs.battleResult = -1;
                                } else
                                {
                                    gs.setState((byte)54);
                                }
                            } else
                            {
                                gs.battleResult = -1;
                                gs.screen.hud.animState = 0;
                                gs.setState((byte)49);
                            }
                            return true;
                        }
                        if(gs.battleResult != -1)
                            return true;
                        break;
                    }
                    // Retreat is manual only: sound 11, outcome 2, state 50, selection cleared and
                    // the attack die animated.
                    if(!gs.getCursor().automatic)
                    {
                        GameApp.getInstance().getAudio().play(11);
                        gs.battleOutcome = 2;
                        gs.setState((byte)50);
                        clearSelection();
                        SpriteAnimation die = SpriteAnimation.of(gs.getHudResources().get(238));
                        die.setAnimation(1);
                        gs.screen.hud.animState = 1;
                        return true;
                    }
                    break;
                }
                // Rolling until decided plays one of three sounds unless quick battle is on.
                if(!gs.quickBattle)
                {
                    int r1 = Random.range((short)0, (short)2);
                    if(r1 == 0)
                        GameApp.getInstance().getAudio().play(6);
                    else
                    if(r1 == 1)
                        GameApp.getInstance().getAudio().play(7);
                    else
                        GameApp.getInstance().getAudio().play(8);
                }
                gs.attackStarted = true;
                if(gs.getCursor().automatic)
                    forcePath = true;
                // Each round that returns false (no decision, or the camera still sliding to the
                // defender) stores the army counts, sets state 42 and rolls again; with forcePath
                // an automatic attacker also stops when shouldStopAttack agrees.
                for(; !trySwap(); gs.setState((byte)42))
                {
                    int posChk = heldBlock.getArmies();
                    int pirLoot = selectedBlock.getArmies();
                    if(forcePath && gs.shouldStopAttack(posChk - 1, pirLoot))
                        break;
                    gs.attackArmies = posChk - 1;
                    gs.defendArmies = pirLoot;
                }

                // Army counts are stored again after the loop, with the attack count as armies
                // minus 1.
                int beefUp = heldBlock.getArmies();
                int diceRoll = selectedBlock.getArmies();
                gs.attackArmies = beefUp - 1;
                gs.defendArmies = diceRoll;
                gs.setState((byte)42);
                SpriteAnimation die = SpriteAnimation.of(gs.getHudResources().get(240));
                die.setAnimation(1);
                gs.screen.hud.animState = 3;
                return true;
            }
            // A single round; an automatic attacker with no decision may give up through
            // shouldStopAttack, which records a failed attack.
            if(!trySwap())
            {
                int go = heldBlock.getArmies();
                int turd = selectedBlock.getArmies();
                if(gs.getCursor().automatic && gs.shouldStopAttack(go - 1, turd))
                {
                    gs.battleResult = 1;
                    gs.battleOutcome = 1;
                }
                gs.attackArmies = go - 1;
                gs.defendArmies = turd;
                gs.setState((byte)48);
            } else
            {
                int id = heldBlock.getArmies();
                int scarmiglione = selectedBlock.getArmies();
                gs.attackArmies = id - 1;
                gs.defendArmies = scarmiglione;
                gs.setState((byte)48);
            }
            SpriteAnimation die = SpriteAnimation.of(gs.getHudResources().get(239));
            die.setAnimation(1);
            gs.screen.hud.animState = 2;
            GameApp.getInstance().getAudio().play(0);
            return true;

        // State 36: key 5 with nothing held ends the move step through state 42.
        case 36: // '$'
            if(keyCode == 5 && heldBlock == null)
            {
                gs.setState((byte)42);
                return true;
            }
            if(handleMoveKey(keyCode))
                return true;
            break;
        }
        return false;
    }

    /**
     * Handles a movement key for a manual cursor in the listed states and returns true for
     * movement keys. In the zoom it stops the step; on the map it locks and arms delayTicks (5
     * after repeated presses, else 1), after which updateFrame snaps the cursor to the block
     * ahead.
     */
    public final boolean handleNoModifier(int b)
    {
        boolean flag = false;
        GameState gs = GameApp.getInstance().getState();
        byte state = gs.state;
        if(gs.getCursor().automatic)
            return false;
        switch(state)
        {
        case 4: // '\004'
        case 6: // '\006'
        case 12: // '\f'
        case 21: // '\025'
        case 36: // '$'
        case 42: // '*'
            if(b >= 7 && b <= 11 || b >= 13 && b <= 17 || b >= 1 && b <= 4)
            {
                if(phase != 0)
                {
                    delayTicks = 0;
                    missCount = 0;
                    pendingDx = 0;
                    pendingDy = 0;
                } else
                {
                    locked = true;
                    if(missCount > 1)
                    {
                        delayTicks = 5;
                    } else
                    {
                        delayTicks = 1;
                        missCount = 0;
                    }
                }
                flag = true;
            } else
            if(state == 12 && (b == 20 || b == 5 || b == 12))
                missCount = 0;
            break;
        }
        return flag;
    }

    /**
     * Counts presses at phase 0 with nothing held and a manual cursor: each of the twelve movement
     * keys adds one, confirm in state 12 adds one and from the second press on is passed to
     * handleKey, and any other key resets the count. Returns false unless handleKey ran.
     */
    public final boolean countMiss(int b)
    {
        if(phase != 0 || heldBlock != null)
            return false;
        GameState gs = GameApp.getInstance().getState();
        byte state = gs.state;
        if(gs.getCursor().automatic)
            return false;
        switch(state)
        {
        case 4: // '\004'
        case 6: // '\006'
        case 12: // '\f'
        case 21: // '\025'
        case 36: // '$'
            if(b == 8 || b == 9 || b == 1 || b == 10 || b == 11 || b == 3 || b == 13 || b == 4 || b == 14 || b == 15 || b == 2 || b == 16)
            {
                missCount++;
            } else
            if(state == 12 && (b == 20 || b == 5 || b == 12))
            {
                missCount++;
                if(missCount > 1)
                    return handleKey(b);
            } else
            {
                missCount = 0;
            }
            break;
        }
        return false;
    }

    /**
     * Hides every lane view, then for each player index 0 to 5 shows the lanes it controls and
     * stores how many there are.
     */
    public final void refreshLanes()
    {
        GameState gs = GameApp.getInstance().getState();
        for(int i = 0; i < laneCount; i++)
            laneViews[i].setVisible(false);

        for(int i = 0; i < 6; i++)
        {
            int num = 0;
            for(int j = 0; j < laneCount; j++)
                if(lanes[j].isControlledBy(i))
                {
                    num++;
                    laneViews[j].setVisible(true);
                }

            gs.setRegionCount(i, num);
        }

    }

    /**
     * Sets forcePath and advances the game with the flag false.
     */
    public final void setPaused(boolean flag)
    {
        GameState gs = GameApp.getInstance().getState();
        forcePath = flag;
        gs.advance(false);
    }

    /**
     * Builds the board from resource tables: sprites, lanes, blocks with bounds and neighbours,
     * slots and arrows; then derives map and overview extents, places the pointer, and restores
     * any picks and zoom held in the state.
     */
    public final void init()
    {
        int curs[] = new int[42];
        GameState gs = GameApp.getInstance().getState();
        ResourceTable rt = gs.getBoardResources();
        startSprite = Sprite.of(rt.get(0));
        headModel = Model.of(rt.get(16));
        headModel.attachTo(startSprite);
        scrollbar = Sprite.of(rt.get(2));
        exitSprite = Sprite.of(rt.get(3));
        boardSprite = Sprite.of(rt.get(4));
        boardModel = Model.of(rt.get(17));
        boardModel.attachTo(scrollbar);
        scrollbar.load();
        exitSprite.load();
        boardSprite.load();
        Sprite.of(rt.get(5)).load();
        Frame frame = Sprite.of(rt.get(6));
        frame.load();
        frame.setVisible(false);
        ResourceTable overlay = gs.getOverlayResources();
        Sprite.of(overlay.get(6)).load();
        Sprite.of(overlay.get(5)).load();
        Sprite.of(rt.get(7)).load();
        for(int i = 0; i < 4; i++)
        {
            ButtonView.of(rt.get(360 + i)).show();
            SpriteAnimation.of(rt.get(356 + i)).setVisible(false);
        }

        mode = gs.boardLayout;
        IntTable layout = IntTable.of(rt.get(9 + mode));
        if(mode == 0)
            laneCount = 2;
        else
        if(mode == 1)
            laneCount = 4;
        else
            laneCount = 6;
        IntTable idx = IntTable.of(rt.get(12));
        // Six rows of 13 entries read in row-major order; row i2 goes to the lane that uses it.
        int columns[][] = new int[6][13];
        int max = 0;
        for(int i = 0; i < 6; i++)
        {
            for(int j = 0; j < 13; j++)
            {
                columns[i][j] = idx.get(max);
                max++;
            }

        }

        IntTable laneTable = IntTable.of(rt.get(13));
        // Three rows of six, one row per mode, naming the lane row each lane uses.
        int lt[][] = new int[3][6];
        int max2 = 0;
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 6; j++)
            {
                lt[i][j] = laneTable.get(max2);
                max2++;
            }

        }

        for(int i = 0; i < 6; i++)
            laneViews[i] = null;

        // Only laneCount lanes get an object and a view; the rest stay null.
        for(int i = 0; i < laneCount; i++)
        {
            lanes[i] = new Lane();
            lanes[i].board = this;
            int i2 = lt[mode][i];
            lanes[i].init(i, columns[i2], i2);
            laneViews[i] = Widget.of(rt.get(80 + i2));
            short sh[] = ShortTable.of(rt.get(74 + i2));
            laneViews[i].attachTo(scrollbar);
            laneViews[i].setVisible(false);
            laneViews[i].setPosition(ShortTable.getX(sh), ShortTable.getY(sh));
        }

        int mot = 0;
        int mil = 0;
        int mil2 = 0;
        int mot2 = 0;
        // Each created block widens the map extents; mil, mil2, mot and mot2 remember which block
        // set each extreme, so the overview box can use that block's overview bounds.
        for(int i = 0; i < 42; i++)
        {
            curs[i] = layout.get(i);
            if(layout.get(i) == -1)
            {
                blocks[i] = null;
            } else
            {
                cellCount++;
                blocks[i] = new Unit();
                blocks[i].board = this;
                short sh[] = ShortTable.of(rt.get(32 + i));
                blocks[i].init(i, ShortTable.getX(sh), ShortTable.getY(sh));
                short z = blocks[i].bounds.x;
                short w = blocks[i].bounds.width;
                short c = blocks[i].bounds.y;
                short h = blocks[i].bounds.height;
                if(minLeft == -1 || minLeft > z)
                {
                    mil = i;
                    minLeft = z;
                }
                if(maxRight == -1 || maxRight < z + w)
                {
                    mil2 = i;
                    maxRight = (short)(z + w);
                }
                if(topBound == -1 || topBound > c)
                {
                    mot = i;
                    topBound = c;
                }
                if(bottomLimit == -1 || bottomLimit < c + h)
                {
                    mot2 = i;
                    bottomLimit = (short)(c + h);
                }
            }
        }

        // Slot sets per mode: mode 0 only slot 0, mode 1 slots 5 to 11, mode 2 all twelve.
        for(int i = 0; i < 12; i++)
            if(i == 0 && mode == 0 || i > 4 && mode == 1 || mode == 2)
            {
                slots[i] = SpriteAnimation.of(rt.get(87 + i));
                slots[i].attachTo(startSprite);
                short sh[] = ShortTable.of(rt.get(86));
                slots[i].setPosition(ShortTable.getX(sh), ShortTable.getY(sh));
                slots[i].setVisible(true);
            } else
            {
                slots[i] = null;
            }

        // Neighbours come from a flat list: counts holds how many entries belong to each block and
        // lm is the running start. It advances for absent blocks too, so later blocks read the
        // right slice. E.g. counts 3 then 2 give block 0 entries 0 to 2 and block 1 entries 3 to
        // 4.
        IntTable counts = IntTable.of(rt.get(14));
        IntTable st = IntTable.of(rt.get(15));
        int lm = 0;
        for(int i = 0; i < 42; i++)
        {
            int f = counts.get(i);
            if(blocks[i] == null)
            {
                lm += f;
                continue;
            }
            for(int j = lm; j < lm + f; j++)
            {
                blocks[i].addNeighbor(st.get(j));
                // Listed blocks of each layout call markEdge once for each of their neighbours.
                if(mode == 0 && (i == 5 || i == 37) ||
                    mode == 1 && (i == 21 || i == 31 || i == 35) ||
                    mode == 2 && (i == 1 || i == 4 || i == 5 || i == 13 || i == 14 || i == 19 ||
                    i == 21 || i == 24 || i == 31 || i == 35 || i == 37))
                {
                    blocks[i].markEdge();
                }
            }

            lm += f;
        }

        Sprite arrowParent = Sprite.of(rt.get(1));
        for(int i = 0; i < 6; i++)
        {
            laneWidgets[i] = Widget.of(rt.get(18 + i));
            laneWidgets[i].attachTo(arrowParent);
            laneIndex[i] = -1;
        }

        // E.g. a start sprite 240 wide gives edgeMargin 60 and, in mode 2 with mapWidth 400,
        // scrollStep 520.
        mapWidth = (short)(maxRight - minLeft);
        mapHeight = (short)(bottomLimit - topBound);
        short half = (short)(startSprite.width / 2);
        edgeMargin = (short)(half / 2);
        scrollStep = 0;
        if(mode == 2)
            scrollStep = (short)(half + mapWidth);
        overviewLeft = blocks[mil].overviewBounds.x;
        overviewRight = (short)(blocks[mil2].overviewBounds.x + blocks[mil2].overviewBounds.width);
        overviewTop = blocks[mot].overviewBounds.y;
        overviewBottom = (short)(blocks[mot2].overviewBounds.y + blocks[mot2].overviewBounds.height);
        overviewWidth = (short)(overviewRight - overviewLeft);
        overviewHeight = (short)(overviewBottom - overviewTop);
        cursorX = 120;
        cursorY = 160;
        // An overview narrower than 240 switches tick to the timed ending.
        if(240 > overviewWidth)
            scrolling = true;
        byte state = gs.state;
        // The pointer sits at the centre of a HUD frame; all distances are measured from it.
        Frame anchor = SpriteAnimation.of(gs.getHudResources().get(9));
        short temp_y = anchor.y;
        short temp_x = (short)(anchor.x + anchor.width / 2);
        temp_y = (short)(temp_y + anchor.height / 2);
        playerX = temp_x;
        playerY = temp_y;
        // repaintNeeded makes the chooseTarget calls below snap straight to the given block, since
        // only that block is scanned.
        repaintNeeded = true;
        int c = gs.cursorIndex;
        // A fresh board starts on a fixed block per mode with its arrows hidden.
        if(c < 0)
        {
            if(mode == 2)
                chooseTarget(26);
            else
            if(mode == 1)
                chooseTarget(0);
            else
                chooseTarget(1);
            selectTarget(gs.cursorIndex, false, false);
        } else
        {
            // Restores picks from the state; the cursor is centred on the last picked block in
            // state 36, else on the defender, the attacker or the saved cursor, in that order.
            int c1 = gs.defenderIndex;
            int c2 = gs.attackerIndex;
            int c3 = gs.lastPicked;

            if(c1 != -1)
                selectedBlock = blocks[c1];
            if(c2 != -1)
                heldBlock = blocks[c2];
            int cs;
            if(state == 36)
                cs = c3;
            else
            if(c1 != -1)
                cs = c1;
            else
            if(c2 != -1)
                cs = c2;
            else
                cs = c;
            // Arrows are redrawn for a held block without a defender, or for an automatic one; an
            // automatic attack with a defender already chosen keeps them hidden.
            if(c2 != -1 && (c1 == -1 || gs.getCursor().automatic))
            {
                if(state != 36 && state != 34)
                {
                    heldBlock.setHighlighted(true);
                    heldBlock.setAttacking(true);
                    if(c1 != -1 && gs.getCursor().automatic)
                        selectTarget(heldBlock.index, true, false);
                    else
                        selectTarget(heldBlock.index, true, true);
                } else
                {
                    heldBlock.setHighlighted(true);
                    heldBlock.setMoving(true);
                    selectTarget(heldBlock.index, false, true);
                }
            } else
            {
                selectTarget(gs.cursorIndex, false, false);
            }
            chooseTarget(cs);
            setAllActive(true);
            refreshLanes();
        }
        // Locks so the next frames slide the board to the chosen block.
        locked = true;
        Frame marker = SpriteAnimation.of(rt.get(99));
        marker.centerAt(playerX, playerY);
        marker.setVisible(false);
        if(state == 23 || state == 24)
            setAllActive(false);
        // With the scrollbar sprite visible: in the overview the zoom is resumed, at phase 3 if
        // already 320 by 320; otherwise it is shrunk away through phase -2.
        if(scrollbar.visible)
        {
            if(gs.overviewActive)
            {
                phase = 1;
                pointAt();
                updateFrame(0);
                short w = scrollbar.width;
                short h = scrollbar.height;
                if(w == 320 && h == 320)
                    phase = 3;
                return;
            }
            phase = -2;
            finish();
            if(boardSprite.visible)
                boardSprite.setVisible(false);
        }
    }

    /**
     * Sets the highlight of every block marked 1 to flag and, when flag1 is set, clears all 42
     * marks to -1.
     */
    private void setHidden(boolean flag, boolean flag1)
    {
        GameState gs = GameApp.getInstance().getState();
        for(int i = 0; i < 42; i++)
        {
            if(gs.getMark(i) == 1)
                blocks[i].setHighlighted(flag);
            if(flag1)
                gs.setMark(i, -1);
        }

    }

    /**
     * Leaves the overview early: in state 44 the HUD is put in mode 3 and the state moves to 27,
     * then the way back starts.
     */
    private void abort()
    {
        GameState gs = GameApp.getInstance().getState();
        if(gs.state == 44)
        {
            if(gs.hudMode != 3)
            {
                gs.screen.hud.setMode((byte)0);
                gs.hudMode = 3;
            }
            gs.setState((byte)27);
        }
        phase = -1;
        finish();
    }

    /**
     * Reacts to the state (tick calls it at phase 0): 11 clears marks, 12 and 10 show the unit
     * counters, and 44 and 45 start the overview zoom with marked blocks highlighted.
     */
    public final void onStateChanged()
    {
        GameState gs = GameApp.getInstance().getState();
        byte state = gs.state;
        ResourceTable rt = gs.getBoardResources();
        if(state == 11)
        {
            setHidden(false, true);
        } else
        if(state == 12 || state == 10)
        {
            remaining = gs.getUnitsToPlace();
            Indicator.of(rt.get(355)).setValue(new Counter(remaining));
            Sprite.of(rt.get(5)).setVisible(true);
            Indicator total = Indicator.of(rt.get(353));
            total.setValue(new Counter(gs.getArmyTotal(gs.currentPlayer)));
            total.setVisible(true);
        } else
        if(state == 44)
        {
            if(phase == 0)
            {
                // The bonus is computed once; clearing bonusPending stops a second computation.
                if(gs.bonusPending)
                {
                    gs.bonusCount = gs.computeBonus();
                    gs.bonusPending = false;
                }
                gs.overviewActive = true;
                phase = 1;
                gs.screen.hud.setMode((byte)0);
                gs.hudMode = 1;
                Sprite.of(rt.get(5)).setVisible(true);
                Indicator.of(rt.get(353)).setValue(new Counter(gs.getArmyTotal(gs.currentPlayer)));
                pointAt();
                frameCounter = 0;
                setFlag(true);
            }
        } else
        {
            if(state == 45 && phase == 0)
            {
                gs.overviewActive = true;
                phase = 1;
                Sprite.of(rt.get(5)).setVisible(true);
                Indicator total = Indicator.of(rt.get(353));
                total.setValue(new Counter(gs.getArmyTotal(gs.currentPlayer)));
                total.setVisible(true);
                pointAt();
                frameCounter = 0;
                setFlag(true);
            }
        }
    }

    /**
     * Runs once per frame while the overview is active and drives it per state, counting frames at
     * the end.
     */
    private void tick()
    {
        GameState gs = GameApp.getInstance().getState();
        byte t = gs.state;
        if(phase == 0)
            onStateChanged();
        if(t == 44)
        {
            // State 44: once the board sprite is up, the overview ends when the cursor reaches the
            // right end of its box, or on a frame multiple of 50 when scrolling; a nonzero bonus
            // then goes to state 38, else to 27. Until then the cursor moves right 3 pixels per
            // frame and marked blocks blink every 10 frames.
            if(boardSprite.visible)
                if(cursorX == (overviewRight - (exitSprite.width / 2)) ||
                    scrolling && frameCounter % 50 == 0)
                {
                    if(gs.bonusCount != 0)
                    {
                        gs.state = 38;
                        gs.screen.hud.applyState();
                    } else
                    {
                        gs.setState((byte)27);
                        if(!gs.getCursor().automatic)
                        {
                            phase = -1;
                            finish();
                        }
                    }
                } else
                {
                    if(!scrolling)
                    {
                        dragX = -3;
                        offsetYRel = 0;
                        locked = true;
                    }
                    if(frameCounter % 20 == 0)
                        setFlag(false);
                    else
                    if(frameCounter % 10 == 0)
                        setFlag(true);
                }
        } else
        if(t == 38)
        {
            // State 38: presses the chosen card's button once its animation reaches frame 9.
            if(gs.selectedCard > 0)
            {
                ResourceTable rt = gs.getBoardResources();
                if(SpriteAnimation.of(rt.get(356 + gs.selectedCard - 1)).frame == 9)
                    ButtonView.of(rt.get(360 + gs.selectedCard - 1)).click();
            }
        } else
        if(t == 12)
        {
            // State 12 with nothing left to place switches to 45 directly; a manual player with
            // units left leaves the overview.
            if(gs.getUnitsToPlace() == 0)
            {
                gs.state = 45;
            } else
            if(!gs.getCursor().automatic)
                abort();
        } else
        if(t == 45 && phase == 3)
        {
            // State 45 at full zoom: shows the player's icon, counts the remaining units down one
            // every 10 frames, then moves the cursor left 3 pixels per frame until it reaches the
            // left end, where the way back starts. In mode 0 the left-end test is skipped, leaving
            // only the frame-50 check for scrolling boards.
            if(gs.getUnitsToPlace() == 0)
            {
                ResourceTable rt = gs.getBoardResources();
                if(gs.hudMode != 3 && gs.hudMode != 0)
                {
                    gs.screen.hud.setMode((byte)0);
                    gs.hudMode = 3;
                }
                Widget.of(rt.get(354)).setTile(Tile.of(rt.get(364 + gs.getPlayerIcon(gs.currentPlayer))));
                Frame re = Sprite.of(rt.get(6));
                re.setVisible(true);
                if(mode == 0 || cursorX != overviewLeft + (exitSprite.width / 2))
                {
                    if(scrolling && frameCounter % 50 == 0)
                    {
                        phase = -1;
                        finish();
                    } else
                    {
                        if(remaining > 0)
                        {
                            if(frameCounter % 10 == 0)
                            {
                                remaining--;
                                Indicator.of(rt.get(355)).setValue(new Counter(remaining));
                            }
                        } else
                        {
                            re.setVisible(false);
                            if(!scrolling)
                            {
                                dragX = 3;
                                offsetYRel = 0;
                                locked = true;
                            }
                        }
                        if(frameCounter % 20 == 0)
                            setFlag(false);
                        else
                        if(frameCounter % 10 == 0)
                            setFlag(true);
                    }
                } else
                {
                    phase = -1;
                    finish();
                }
            }
        } else
        if(t == 13 && !gs.getCursor().automatic && phase != -1)
            abort();
        frameCounter++;
    }

    /**
     * Sets a locked drag for the overview cursor. In the overview it aims at the box centre when
     * scrolling, otherwise at an end chosen by state 44; on the map it starts the zoom at phase 1
     * and aims at the player's position scaled into the overview. E.g. playerX 300 on a 600-wide
     * map with a 240-wide box maps to 120, so cursorX 120 gives dx 0.
     */
    private void pointAt()
    {
        short dx;
        short dy;
        GameState gs = GameApp.getInstance().getState();
        if(gs.overviewActive)
        {
            byte st = gs.state;
            if(scrolling)
                dx = (short)(cursorX - overviewWidth / 2 - overviewLeft);
            else
            if(st == 44)
                dx = (short)(cursorX - exitSprite.width / 2);
            else
                dx = (short)(exitSprite.width / 2 - cursorX);
            dy = (short)(cursorY - overviewHeight / 2);
        } else
        {
            phase = 1;
            dx = (short)(cursorX - (playerX * overviewWidth) / mapWidth);
            dy = (short)(cursorY - (playerY * overviewHeight) / mapHeight);
        }
        locked = true;
        dragX = dx;
        offsetYRel = dy;
    }

    /**
     * Grows the zoom: phase 1 waits for the drag to finish, then phase 2 adds 40 per frame to each
     * side of the scrollbar sprite up to 320; at 320 by 320 the music stops, the overview or exit
     * sprite is shown and phase 3 begins. From 0 this takes 8 frames.
     */
    private void animateExit()
    {
        // Groups shifted by scrollAll are brought back into line first.
        if(shifted)
            resetScroll();
        if(phase == 1 && dragX == 0 && offsetYRel == 0)
        {
            phase = 2;
            return;
        }
        if(phase == 2)
        {
            short w = scrollbar.width;
            short h = scrollbar.height;
            if(w < 320)
            {
                w += 40;
                if(w > 320)
                    w = 320;
            }
            if(h < 320)
            {
                h += 40;
                if(h > 320)
                    h = 320;
            }
            if(w == 320 && h == 320)
            {
                Music mus = GameApp.getInstance().getMusic();
                if(mus.playing)
                    mus.setPlaying(false);
                GameState gs = GameApp.getInstance().getState();
                if(gs.overviewActive)
                {
                    Sprite.of(gs.getBoardResources().get(5)).setVisible(true);
                    boardSprite.setVisible(true);
                } else
                {
                    exitSprite.setVisible(true);
                }
                Sprite.of(gs.getOverlayResources().get(2)).load();
                phase = 3;
            }
            if(!scrollbar.visible)
                scrollbar.setVisible(true);
            scrollbar.setSize(w, h);
            return;
        }
        // Phase 1 with drag left keeps the lock on so updateFrame keeps draining it.
        locked = true;
    }

    /**
     * Phase -1 aims back at a block; any other phase shrinks the scrollbar sprite by 40 per side
     * per call and, at 0 by 0, returns to phase 0 and hands the turn on.
     */
    public final void finish()
    {
        GameState gs = GameApp.getInstance().getState();
        if(phase == -1)
        {
            int i = gs.cursorIndex;
            short left = blocks[i].overviewBounds.x;
            short width = blocks[i].overviewBounds.width;
            short top = blocks[i].overviewBounds.y;
            short right = (short)(left + width);
            short bottom = (short)(top + blocks[i].overviewBounds.height);
            repaintNeeded = true;
            // Leaving an active overview: marked blocks lose highlight and marks, and a manual
            // cursor is dragged back to the cursor block.
            if(gs.overviewActive)
            {
                setHidden(false, true);
                if(!gs.getCursor().automatic)
                {
                    dragX = (short)(playerX - getBlock(i).originX);
                    offsetYRel = (short)(playerY - getBlock(i).originY);
                    locked = true;
                }
                phase = -2;
                return;
            }
            // A held block wins: the cursor returns to it.
            if(heldBlock != null)
            {
                chooseTarget(heldBlock.index);
                gs.setState((byte)47);
                locked = true;
                phase = -2;
                return;
            }
            // If the overview cursor sits on the cursor block's overview image, that block is
            // chosen.
            if(left < cursorX && cursorX < right && top < cursorY && cursorY < bottom)
            {
                chooseTarget(i);
                locked = true;
                phase = -2;
                return;
            }
            // Otherwise the overview cursor is scaled back to the map. E.g. cursorX 120, mapWidth
            // 600 and overviewWidth 240 give 300; with playerX 350, dx is 50. Phase stays -1, so
            // the next frame applies this drag whole and calls finish again, which then finds dx 0
            // and snaps.
            short dx = (short)(playerX - (cursorX * mapWidth) / overviewWidth);
            short dy = (short)(playerY - (cursorY * mapHeight) / overviewHeight);
            if(dx == 0 && dy == 0)
            {
                chooseTarget(-1);
                gs.setState((byte)47);
                locked = true;
                phase = -2;
                return;
            }
            locked = true;
            dragX = dx;
            offsetYRel = dy;
            return;
        }
        // Shrinking: 320 reaches 0 after 8 calls.
        short w = scrollbar.width;
        short h = scrollbar.height;
        if(w > 0)
        {
            w -= 40;
            if(w < 0)
                w = 0;
        }
        if(h > 0)
        {
            h -= 40;
            if(h < 0)
                h = 0;
            // The overview sprites are hidden on the first shrinking step, inside the height test.
            if(gs.overviewActive)
            {
                if(boardSprite.visible)
                {
                    ResourceTable rt = gs.getBoardResources();
                    Sprite.of(rt.get(5)).setVisible(false);
                    Sprite.of(rt.get(6)).setVisible(false);
                    boardSprite.setVisible(false);
                    gs.overviewActive = false;
                    repaintNeeded = false;
                    gs.bonusCount = 0;
                }
            } else
            if(exitSprite.visible)
                exitSprite.setVisible(false);
        }

        // Fully shrunk: an automatic cursor goes to state 42 except in states 21 and 4; a manual
        // one ends the turn, after a HUD refresh in game mode 2.
        if(w == 0 && h == 0)
        {
            missCount = 0;
            phase = 0;
            scrollbar.setVisible(false);
            if(gs.getCursor().automatic)
            {
                if(gs.state != 21 && gs.state != 4)
                    gs.setState((byte)42);
            } else
            {
                if(gs.gameMode == 2)
                    gs.screen.hud.applyState();
                gs.endTurn();
            }
            repaintNeeded = false;
            gs.overviewActive = false;
        }
        scrollbar.setSize(w, h);
    }

    // Shows an arrow towards each neighbour that can be picked from the given block
    private void selectTarget(int targetLine, boolean isLineBased, boolean canSelectLane)
    {
        int block = 0;
        int h = blocks[targetLine].getOwner();
        ResourceTable rt = GameApp.getInstance().getState().getBoardResources();
        moveFlag = canSelectLane;
        IntTable ell = IntTable.of(rt.get(101 + targetLine));
        IntTable idx = IntTable.of(rt.get(143 + targetLine));
        // Restarts the swing so new arrows begin at the same step.
        swingOffset = 1;
        swingDir = 1;
        for(int i = 0; i < 6; i++)
        {
            int prevLane = laneIndex[i];
            int blockOnLaneInMap = blocks[targetLine].getSlot(i);
            if(blockOnLaneInMap >= 0 && blocks[blockOnLaneInMap] != null)
                block = blocks[blockOnLaneInMap].getOwner();
            // An arrow shows when arrows are wanted and the slot holds a block whose owner differs
            // from this block's owner (isLineBased true) or matches it (false).
            if(canSelectLane && blockOnLaneInMap >= 0 && blocks[blockOnLaneInMap] != null && (!isLineBased || h != block) && (isLineBased || h == block))
            {
                // With a wrap side set, arrows shift by scrollStep to follow the shifted view.
                int di = 0;
                if(wrapSide < 0)
                    di = -scrollStep;
                else
                if(wrapSide > 0)
                    di = scrollStep;
                // Table 101+block holds an x, y pair per slot in map coordinates, turned into
                // screen coordinates around the start sprite's centre and the pointer.
                short x = (short)(startSprite.width / 2 - (playerX - ell.get(i * 2)) + di);
                short y = (short)(startSprite.height / 2 - (playerY - ell.get(i * 2 + 1)));
                // Table 143+block gives each slot's arrow type, which picks the tile and is stored
                // in laneIndex.
                short lt = (short)idx.get(i);
                Tile tile = Tile.of(rt.get(24 + lt));
                laneWidgets[i].setTile(tile);
                short a = (short)swingOffset;
                short b = (short)swingOffset;
                if(prevLane == 1 || prevLane == 5)
                    a = 0;
                if(prevLane == 3 || prevLane == 7)
                    b = 0;
                if(prevLane == 0 || prevLane == 1 || prevLane == 2)
                    b *= -1;
                if(prevLane == 0 || prevLane == 6 || prevLane == 7)
                    a *= -1;
                laneWidgets[i].centerAt((short)(x + a), (short)(y + b));
                laneWidgets[i].setVisible(true);
                laneIndex[i] = lt;
            } else
            {
                laneWidgets[i].setVisible(false);
            }
        }

    }

    /**
     * Refreshes attacker and defender from the state indices, which must both be set, and clears
     * the picks.
     */
    public final void refreshBattle()
    {
        GameState gs = GameApp.getInstance().getState();
        int a = gs.attackerIndex;
        int b = gs.defenderIndex;
        blocks[a].refresh();
        blocks[b].refresh();
        clearSelection();
    }

    public final void setAllActive(boolean flag)
    {
        for(int i = 0; i < 42; i++)
            if(blocks[i] != null)
                blocks[i].setActive(flag);

    }

    // Rolls one round of dice between the held block and the selected block
    private boolean trySwap()
    {
        GameState gs = GameApp.getInstance().getState();
        // Outside quick battle the camera must first sit on the defender; otherwise this starts
        // the slide, runs one frame and returns false without rolling.
        if(!gs.quickBattle && (playerX != selectedBlock.originX || playerY != selectedBlock.originY))
        {
            repaintNeeded = true;
            chooseTarget(gs.defenderIndex);
            locked = true;
            updateFrame(0);
            return false;
        }
        // An automatic attack shows the marker and button once, which makes handleKey wait.
        if(gs.getCursor().automatic && !flagWait && !gs.quickBattle)
        {
            flagWait = true;
            ResourceTable rt = gs.getBoardResources();
            SpriteAnimation.of(rt.get(99)).setVisible(true);
            ButtonView.of(rt.get(100)).show();
        }
        int m1 = gs.attackArmies;
        int m2 = gs.defendArmies;
        int heroDamage[] = new int[3];
        heroDamage[0] = -1;
        heroDamage[1] = -1;
        heroDamage[2] = -1;
        int monsterDamage[] = new int[2];
        monsterDamage[0] = -1;
        monsterDamage[1] = -1;
        gs.resetDice();
        // The attacker rolls one die per attacking army up to 3; the defender rolls 2 when it has
        // more than 1 army, else 1.
        int staly1 = 3;
        if(m1 < 3)
            staly1 = m1;
        int staly2 = 1;
        if(m2 > 1)
            staly2 = 2;
        for(int i = 0; i < staly1; i++)
            heroDamage[i] = Random.range((short)1, (short)6);

        short monster = Random.range((short)1, (short)6);
        if(staly2 == 1)
        {
            monsterDamage[0] = monster;
        } else
        {
            short mDamage2 = Random.range((short)1, (short)6);
            if(monster > mDamage2 || monster == mDamage2)
            {
                monsterDamage[0] = monster;
                monsterDamage[1] = mDamage2;
            } else
            {
                monsterDamage[0] = mDamage2;
                monsterDamage[1] = monster;
            }
        }
        // Sorts the attacker's dice high to low; the defender's pair is already ordered.
        boolean flag = true;
        int temp;
        while(flag)
        {
            flag = false;
            for(int i = 0; i < staly1 - 1; i++)
                if(heroDamage[i + 1] > heroDamage[i])
                {
                    temp = heroDamage[i + 1];
                    heroDamage[i + 1] = heroDamage[i];
                    heroDamage[i] = temp;
                    flag = true;
                }

        }
        for(int i = 0; i < staly1; i++)
            gs.setAttackDie(i, heroDamage[i]);

        for(int i = 0; i < staly2; i++)
            gs.setDefenseDie(i, monsterDamage[i]);

        Unit heroTile = heldBlock;
        Unit monsterTile = selectedBlock;
        boolean dead = false;
        gs.battleResult = -1;
        // A single attacking die meets only the defender's highest.
        if(staly1 == 1)
            staly2 = 1;
        // Highest against highest, then second against second; ties go to the defender. E.g.
        // attack 6, 4, 2 against 5, 5: 5 < 6 costs the defender one army, 5 >= 4 costs the
        // attacker one.
        for(int i = 0; i < staly2; i++)
        {
            if(monsterDamage[i] >= heroDamage[i])
            {
                heroTile.addArmies((short)-1);
                gs.addKills(monsterTile.getOwner(), 1);
                gs.addLosses(heroTile.getOwner(), 1);
                // The attacker stops at one army left, which cannot attack; result 1.
                if(heroTile.getArmies() - 1 == 0)
                {
                    gs.battleResult = 1;
                    gs.battleOutcome = 1;
                    dead = true;
                    break;
                }
                continue;
            }
            monsterTile.addArmies((short)-1);
            gs.addKills(heroTile.getOwner(), 1);
            gs.addLosses(monsterTile.getOwner(), 1);
            // A defender with no armies left is beaten; result 0 and its block is marked.
            if(monsterTile.getArmies() == 0)
            {
                gs.battleResult = 0;
                gs.battleOutcome = 0;
                gs.setMark(monsterTile.index, 1);
                dead = true;
                break;
            }
            gs.screen.hud.refresh();
        }

        // Undecided rounds refresh both blocks here.
        if(gs.battleResult == -1)
        {
            heroTile.refresh();
            monsterTile.refresh();
        }
        // True when the round decided the battle.
        return dead;
    }

    /**
     * Movement-time wrap check; updateFrame calls it in mode 2.
     */
    private void wrapCamera()
    {
        adjustCamera(false);
    }

    /**
     * Shifts one block group by scrollStep through scrollAll with flag false.
     */
    private void shiftAll()
    {
        scrollAll(false);
    }

    /**
     * Highlights or unhighlights marked blocks without clearing marks; tick uses it to blink them.
     */
    private void setFlag(boolean flag)
    {
        setHidden(flag, false);
    }
}
