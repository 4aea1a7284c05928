/*
 * Runs one level of a gear puzzle: it loads the level's layout from a binary asset, steps the
 * simulation each frame, draws the board and its overlay, and turns touch events into gear drags,
 * slider taps and button actions. Each update first checks for jams. It then spreads rotation from
 * the first gear in activeGears through the gears touching it, moves the slider, and lets loose
 * gears fall; draw and drawOverlay render the result. The activeGears vector, the inventory and
 * the drag and slider fields are shared by all these paths, and the first gear in the vector is
 * treated as the power source everywhere. A level must be loaded through startLevel before update
 * runs, since update reads that first gear.
 */
package com.scoreloop.games.geared;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Game state, gameplay implementation, level data loading.
 */
public class Game
{

    // level area
    private static final Rect BORDER = new Rect(15, 15, 305, 441);

    /** Constants for determining double taps. */
    private static final long DOUBLE_TAP_MAX_INTERVAL = 400;

    /** Delay time before displaying the gear ring marker. */
    private static final long GEAR_RING_DELAY_INTERVAL = 100;

    /**
     * Time passed with the level solved before displaying the dialog. Needed for the
     * delay animation of the powered gear.
     */
    private static final long LEVEL_FINISHED_DIALOG_INTERVAL = 600;

    /**
     * Lowest y that the edge of a falling gear or a dropped gear may reach; it lies above
     * BORDER.bottom (441).
     */
    private static final int BOTTOM_GRAVITATION_BORDER = 428;

    /**
     * Packed ARGB color handed to Paint.setColor for the line joining a slider's two rest
     * positions.
     */
    private static final int SLIDER_LINE_COLOR = 1719964089;

    /**
     * Distance in game units within which a colliding drop is snapped back to the last
     * collision-free spot.
     */
    private static final int BAD_DRAG_DISTANCE = 8;

    /**
     * Lift animation scales. update counts draggedGearScaleIndex down from the last entry to 0, so
     * the gear draws at 1.28, 1.33, 1.35, 1.05 and then 1.0.
     */
    private static final float[] DRAGGED_GEAR_SCALE = { 1.0f, 1.05f, 1.35f, 1.33f, 1.28f };

    /**
     * Vertical finger-to-gear offsets for gears taken from the inventory, picked by the ordinal of
     * Settings.getOffset(). A negative value places the gear above the touch point.
     */
    private static final int[] DRAGGED_GEAR_OFFSETS = { -40, -70, -100 }; 

    /**
     * Milliseconds the completed-level dialog keeps its next button locked when ads are not always
     * visible. Its countdown digit starts at 5900 / 1000 = 5.
     */
    private static final int AD_TIME = 5900;

    /**
     * Level indices that have tutorial images. The position of a level in this array selects the
     * matching row of TUTORIAL_IMAGE_POSITIONS.
     */
    private static final int[] TUTORIAL_LEVELS = { 0, 1, 2, 20, 21, 29, 93, 99 };
    /**
     * One {x, y} pair in game units per tutorial image, so the row length decides how many
     * tutorials/<level>_<i>.png files loadLevel loads. For example, level 20 sits at index 3 and
     * has two images.
     */
    private static final int[][][] TUTORIAL_IMAGE_POSITIONS = {{{27, 14},{13, 101},{158, 195},{12, 284}},{{56, 53},{15, 204}},{{72, 207},{57, 320}},{{35, 171},{45, 323}},{{16, 207}},{{14, 285}},{{112, 88},{74, 228}},{{96, 30},{24, 203},{218, 161}}};

    /** Current game state related fields. */
    private int levelIndex;

    /**
     * Gears left per type, indexed by inventory slot; onTouchEvent turns slot n into a gear with
     * (n + 1) * 6 teeth.
     */
    private int[] inventory = new int[Gear.NUM_TYPES];

    /**
     * Gears on the board in load order. Element 0 drives spin propagation and jam handling. A
     * dragged gear is taken out of this vector until it is dropped.
     */
    private Vector<Gear> activeGears = new Vector<Gear>();

    /**
     * Rectangle in game units where nothing may be dropped, or null when the level has none.
     */
    private Rect noDropZone;

    /**
     * Set by setSliderZone; it gates slider drawing and the slider test in isHoverColliding.
     */
    private boolean hasSlider;

    /**
     * Gear currently held by the finger; it is not in activeGears. Null when nothing is being
     * dragged.
     */
    private Gear draggedGear;

    /**
     * Finger-to-gear offset in game units, added to each drag position so the gear keeps its grab
     * point.
     */
    private PointF draggedGearOffset = new PointF();

    /**
     * Set after a failed drop. The gear then stays put until a touch lands near it again.
     */
    private boolean draggedGearInvalidPosition;

    /**
     * Last dragged position free of collisions; used to snap small bad drops back.
     */
    private PointF draggedGearLastNotCollidingPosition = new PointF();

    private boolean draggedGearCollides;

    /**
     * Time of the last release; the red ring waits GEAR_RING_DELAY_INTERVAL after it.
     */
    private long draggedGearDropTime;

    /**
     * Result of the last checkJamming call. A jammed board never counts as finished.
     */
    private boolean jammed;

    /**
     * Speed of the first gear at the moment the jam began; restored once the jam clears.
     */
    private float preJamSpeed;

    /**
     * True while the completed-level dialog shows. It stops board touches and the finish check.
     */
    private boolean levelEnded;

    /**
     * Time the board first looked solved, or 0 while it is not solved.
     */
    private long levelFinishedTime;

    /** Click time of the previous reset button click. */
    private long resetClickTime;

    /**
     * Rectangle used for slider collision and tap tests. It only moves when the slider arrives at
     * a rest position, so during a move it stays where the move began.
     */
    private RectF sliderArea = new RectF();

    /**
     * Top-left corner of the first rest position; reached when sliderMovePercents drops to 0.
     */
    private Point sliderPosition1;

    /**
     * Top-left corner of the second rest position; reached when sliderMovePercents hits 100.
     */
    private Point sliderPosition2;

    /**
     * Top-left corner at which the slider is drawn, interpolated while it moves.
     */
    private PointF sliderCurrentPosition = new PointF();

    /**
     * Slider width in x and height in y, in game units.
     */
    private Point sliderSize;

    /**
     * Progress from the first rest position (0) to the second (100).
     */
    private int sliderMovePercents;

    private boolean sliderMoving;

    /**
     * True when the slider rests at, or is leaving, the first position, so the next move heads for
     * the second.
     */
    private boolean sliderSwitch;

    /**
     * Index into DRAGGED_GEAR_SCALE; 0 means unscaled.
     */
    private int draggedGearScaleIndex;

    /** Ad time left after the level was solved. */
    private int adTimeLeft;

    /**
     * Row of TUTORIAL_IMAGE_POSITIONS for this level, or -1 when the level has no tutorial.
     */
    private int tutorialIndex;

    /** the game view this state is responsible for. */
    private GearView view;

    /** the HUD instance this state is using. */
    private Hud hud;

    /** the sound manager we use to play sound effects. */
    private SoundManager soundManager;

    /** Graphics resources. */
    private Bitmap[] gearAtlas = new Bitmap[Gear.NUM_TYPES];

    private Bitmap gearRing;

    private Bitmap gravityDirection;

    /**
     * Indexed as [short side / 64 - 1][long side / 32 - 4]; drawNoDropZone computes the index.
     */
    private Bitmap[][] noDropZoneImages;

    private Bitmap sliderDot;

    /**
     * Slider bitmaps 128 wide and 128, 192 or 256 tall, indexed by long side / 64 - 2.
     */
    private Bitmap[] sliderImages;

    private Bitmap levelEndedDialog;

    /**
     * The three ad dialog bitmaps load only when ads are not always visible. drawOverlay draws
     * them only while adTimeLeft is positive, and update sets a positive value only in that same
     * case.
     */
    private Bitmap dialogAdLeft;

    private Bitmap dialogAdRight;

    private Bitmap dialogAdNumbers;

    private Bitmap[] tutorialImages;

    /**
     * Creates a new Game instance.
     * 
     * @param view
     *            the GearView this game is used in
     * @param hud
     *            the HUD this game uses and updates
     * @param soundManager
     *            the sound manager for playing sound effects
     */
    public Game(final GearView view, final Hud hud, final SoundManager soundManager)
    {
        this.view = view;
        this.hud = hud;
        this.soundManager = soundManager;

        // Load graphics 
        for (int i = 0; i < gearAtlas.length; i++)
        {
            // One atlas per gear type, named gear_atlas_0.png up to NUM_TYPES - 1.
            gearAtlas[i] = Common.loadBitmap(view.getContext(), "gear_atlas_" + i + ".png");
        }

        gearRing = Common.loadBitmap(view.getContext(), "gear_ring.png");
        gravityDirection = Common.loadBitmap(view.getContext(), "gear_gravity_arrow.png");

        noDropZoneImages = new Bitmap[2][5];
        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                // File names encode the size. i = 0 or 1 gives widths 64 or 128, and j = 0 to 4
                // gives heights 128 to 256 in steps of 32; for example, [1][2] loads 128x192.png.
                final int x = (i + 1) * 64;
                final int y = (j + 4) * 32;
                noDropZoneImages[i][j] = Common.loadBitmap(view.getContext(), "no_drop_zones/" + x + "x" + y + ".png");
            }
        }

        sliderDot = Common.loadBitmap(view.getContext(), "sliders/dot.png");
        sliderImages = new Bitmap[3];
        for (int i = 0; i < 3; i++)
        {
            // Heights 128, 192 and 256 for i = 0, 1 and 2.
            final int y = (i + 2) * 64;
            sliderImages[i] = Common.loadBitmap(view.getContext(), "sliders/128x" + y + ".png");
        }

        levelEndedDialog = Common.loadBitmap(view.getContext(), "dialog_level_completed.png");

        if(!hud.isAdAlwaysVisible())
        {
            dialogAdLeft = Common.loadBitmap(view.getContext(), "dialog_level_completed_left.png");
            dialogAdRight = Common.loadBitmap(view.getContext(), "dialog_level_completed_right.png");
            dialogAdNumbers = Common.loadBitmap(view.getContext(), "dialog_level_completed_numbers.png");
        }
    }

    /**
     * Returns the live array, so the caller's changes reach the game.
     */
    public int[] getInventory()
    {
        return inventory;
    }

    /**
     * Prepares and starts the game with data for the given level index.
     * 
     * @param levelIndex
     *            the level index to be played
     */
    public void startLevel(final int levelIndex)
    {
        // Must be set before loadLevel, which uses it to seek in levels.bin and to find a
        // tutorial.
        this.levelIndex = levelIndex;
        loadLevel();
        Settings.setLastPlayedLevel(levelIndex);
    }

    public int getLevelIndex()
    {
        return levelIndex;
    }

    private void setNoDropZone(final int x, final int y, final int width, final int height)
    {
        // x and y are the zone's center. For example, center (160, 200) with size 64 x 128 gives
        // the rectangle (128, 136) to (192, 264).
        final int noDropX = x - width / 2;
        final int noDropY = y - height / 2;
        noDropZone = new Rect(noDropX, noDropY, noDropX + width, noDropY + height);
    }

    private void setSliderZone(final int startX, final int startY, final int endX, final int endY, final int width,
            final int height, final boolean startSwitch)
    {
        hasSlider = true;
        // Both center points become top-left corners. The slider is then parked at position 1 when
        // startSwitch is true, or at position 2 otherwise, with sliderArea placed there too.
        // sliderMovePercents is left alone; each tap sets it before a move.
        final int startRectX = startX - width / 2;
        final int startRectY = startY - height / 2;
        final int endRectX = endX - width / 2;
        final int endRectY = endY - height / 2;
        sliderPosition1 = new Point(startRectX, startRectY);
        sliderPosition2 = new Point(endRectX, endRectY);
        sliderSwitch = startSwitch;
        sliderSize = new Point(width, height);
        final int curX = sliderSwitch ? sliderPosition1.x : sliderPosition2.x;
        final int curY = sliderSwitch ? sliderPosition1.y : sliderPosition2.y;
        sliderCurrentPosition.x = curX;
        sliderCurrentPosition.y = curY;
        sliderArea.set(curX, curY, curX + sliderSize.x, curY + sliderSize.y);
    }

    private Gear findEditableGear(final float screenX, final float screenY)
    {
        // Scans in activeGears order and returns the first user-editable gear whose center is
        // strictly closer to the point than its radius, or null.
        for (final Gear gear : activeGears)
        {
            final float gearRadius = gear.getDiameter() / 2.0f;
            if (gear.isUserEditable() && gear.getDistanceFrom(screenX, screenY) < gearRadius)
            {
                return gear;
            }
        }

        return null;
    }

    private Gear addGear(final int x, final int y, final float speed, final int teeth, final boolean powered,
            final boolean goal, final boolean pinkHover, final boolean fallingOrange,
            final Gear.Direction gravityDirection)
    {
        // A goal gear never starts powered, whatever the level data says.
        final boolean powerOn = goal ? false : powered;
        final Gear gear = new Gear(speed, teeth, 0, x, y, gravityDirection, powerOn, goal, pinkHover, fallingOrange);
        activeGears.add(gear);
        return gear;
    }

    private void clearLevel()
    {
        // Resets per-level state before loadLevel reads the file. This includes the tutorial, so
        // loadLevel can set it again, and any gear being dragged, which is dropped without
        // returning to the inventory.
        activeGears.removeAllElements();
        Arrays.fill(inventory, 0);
        noDropZone = null;
        hasSlider = false;
        sliderArea.setEmpty();
        sliderMoving = false;
        jammed = false;
        draggedGear = null;
        draggedGearInvalidPosition = false;
        levelEnded = false;
        adTimeLeft = 0;
        tutorialIndex = -1;
        tutorialImages = null;
    }

    private void clearSpinStates()
    { 
        // Every spin flag is cleared and every unpowered gear is set to speed 0, so an unpowered
        // gear starts each frame at rest and only the propagation that follows can turn it.
        for (final Gear gear : activeGears)
        {
            gear.setSpinnedThisTurn(false);
            if (!gear.isPowered())
            {
                gear.setSpeed(0);
            }
        }
    }

    /**
     * Depth-first spread of rotation. Each gear that meshes with movingGear and is not marked as
     * spun this turn takes its spin from movingGear, then passes it on recursively. Only the first
     * gear calls spin() itself; if that reports no movement, nothing spreads this frame.
     */
    private void updateSpins(final Gear movingGear)
    {
        if (movingGear == activeGears.firstElement())
        {
            // only continue if the first (powered) gear actually moved
            final boolean moved = movingGear.spin();
            if (!moved)
            {
                return;
            }
        }

        // check all others for collisions
        for (final Gear gear : activeGears)
        {
            if ((gear != movingGear) && (!gear.hasSpinnedThisTurn()))
            {
                if (gear.isCollidingForSpin(movingGear))
                {
                    gear.spinFrom(movingGear);
                    updateSpins(gear);
                }
            }
        }
    }

    private void alignAll()
    {
        // Marks every gear as needing alignment; alignEverythingConnected then aligns only the
        // gears still marked.
        for (final Gear gear : activeGears)
        {
            gear.setAlignNecessary(true);
        }
    }

    private void alignEverythingConnected(final Gear alignmentBase)
    {
        // Aligns each marked gear that meshes with alignmentBase, then recurses with that gear as
        // the new base, so teeth line up outward through the group from the gear that moved.
        for (final Gear gear : activeGears)
        {
            if ((gear != alignmentBase)
                    && (alignmentBase.isCollidingForSpin(gear) && (gear.isAlignNecessary())))
            {
                gear.alignWith(alignmentBase);
                alignEverythingConnected(gear);
            }
        }
    }

    /**
     * Only gears ahead of the inspected one in its gravity direction count, e.g. those with a
     * greater y for DOWN. A gear therefore rests on gears it falls onto but is never stopped by
     * gears behind it.
     */
    private Gear getCollidedGear(final Gear inspectedGear)
    {
        final Gear.Direction direction = inspectedGear.getGravityDirection();
        for (final Gear otherGear : activeGears)
        {
            // Any direction other than DOWN, UP or LEFT is handled as RIGHT. A gear level with the
            // inspected one on the fall axis, such as the same y when falling DOWN, is never
            // ahead.
            final boolean ahead = direction == Gear.Direction.DOWN ? inspectedGear.getY() < otherGear.getY()
                    : direction == Gear.Direction.UP ? inspectedGear.getY() > otherGear.getY()
                    : direction == Gear.Direction.LEFT ? inspectedGear.getX() > otherGear.getX()
                    : inspectedGear.getX() < otherGear.getX();
            if ((otherGear != inspectedGear) && ahead)
            {
                if (inspectedGear.isColliding(otherGear))
                {
                    return otherGear;
                }
            }
        }
        return null;
    }

    /**
     * A gear stops falling when it hits a gear or the wall in its gravity direction.
     * Downward falls stop at BOTTOM_GRAVITATION_BORDER instead of BORDER.bottom, which keeps the
     * area under it free for the HUD.
     */
    private boolean isCollidingWhileFalling(final Gear gear, final Gear.Direction direction)
    {
        if (getCollidedGear(gear) != null)
        {
            return true;
        }
        else
        {
            // Edge test against the wall in the gravity direction. For example, falling DOWN with
            // radius 20 at y 408 reaches 428 and counts as resting.
            switch (direction)
            {
                case DOWN:
                    return gear.getY() + gear.getRadius() >= BOTTOM_GRAVITATION_BORDER;

                case UP:
                    return gear.getY() - gear.getRadius() <= BORDER.top;

                case LEFT:
                    return gear.getX() - gear.getRadius() <= BORDER.left;

                case RIGHT:
                    return gear.getX() + gear.getRadius() >= BORDER.right;

                default:
                    throw new IllegalStateException("Invalid direction.");
            }
        }
    }

    private boolean isHoverColliding(final Gear draggedGear)
    {
        // Decides whether the dragged gear may not be dropped where it is. It cannot if it
        // overlaps a gear by that gear's hover test, if its rounded center lies in the no-drop
        // zone or slider area, or if its lower edge passes BOTTOM_GRAVITATION_BORDER. Only the
        // center is tested against the zones, so a gear may overhang them. For example, radius 20
        // at y 410 reaches 430 > 428 and is rejected.
        for (final Gear gear : activeGears)
        {
            if (gear.isHoverColliding(draggedGear))
            {
                return true;
            }
        }
        final int x = Math.round(draggedGear.getX());
        final int y = Math.round(draggedGear.getY());
        if ((noDropZone != null) && noDropZone.contains(x, y))
        {
            return true;
        }
        if (hasSlider)
        {
            if (sliderArea.contains(x, y))
            {
                return true;
            }
        }
        return y + draggedGear.getRadius() > BOTTOM_GRAVITATION_BORDER;
    }

    private void updateGravity(final float speedFactor)
    {
        // Moves each gear that is not powered, a goal or pink-hover. speedFactor is split into
        // sub-steps of at most 1.0, and the loop stops once 0.1 or less remains: 2.35 runs 1.0,
        // 1.0 and 0.35, while 1.05 runs only 1.0. Each full step adds 9.8 / 5 = 1.96 to the
        // acceleration, which is then the distance moved in game units.
        final float GRAVITY = 9.8f;
        final float GRAVITY_FACTOR = 5.0f;
        final float STRONG_HIT_ACCELERATION = 3.5f;
        float speedFactorLeft = speedFactor;
        boolean playedSound = false;

        while (speedFactorLeft > 0.1f) {
            final float speedFactorStep;
            if (speedFactorLeft > 1.0f){
                speedFactorStep = 1.0f;
            }
            else {
                speedFactorStep = speedFactorLeft;
            }
            for (final Gear gear : activeGears)
            {
                if (!(gear.isPowered() || gear.isGoal() || gear.isPinkHover()))
                {
                    final Gear.Direction direction = gear.getGravityDirection();
                    if (!isCollidingWhileFalling(gear, direction))
                    {
                        float newAcceleration = gear.getAcceleration() + (GRAVITY * speedFactorStep / GRAVITY_FACTOR);
                        gear.setAcceleration(newAcceleration);
                        if (direction == Gear.Direction.DOWN)
                        {
                            float y = gear.getY() + newAcceleration;
                            gear.setY(y);
                            // On overshoot the gear backs off one unit at a time until it is free,
                            // then steps one unit forward again. It ends just touching, so the
                            // next check finds it resting and clears its acceleration.
                            if(isCollidingWhileFalling(gear, direction))
                            {
                                do
                                {
                                    y -= 1;
                                    gear.setY(y);
                                }
                                while (isCollidingWhileFalling(gear, direction));
                                
                                gear.setY(y + 1);
                            }
                        }
                        else if (direction == Gear.Direction.UP)
                        {
                            float y = gear.getY() - newAcceleration;
                            gear.setY(y);
                            // Same back-off as for DOWN, mirrored on the y axis.
                            if(isCollidingWhileFalling(gear, direction))
                            {
                                do
                                {
                                    y += 1;
                                    gear.setY(y);
                                }
                                while (isCollidingWhileFalling(gear, direction));
                                
                                gear.setY(y - 1);
                            }
                        }
                        else if (direction == Gear.Direction.RIGHT)
                        {
                            float x = gear.getX() + newAcceleration;
                            gear.setX(x);
                            // Same back-off along x, moving left out of the overlap.
                            if(isCollidingWhileFalling(gear, direction))
                            {
                                do
                                {
                                    x -= 1;
                                    gear.setX(x);
                                }
                                while (isCollidingWhileFalling(gear, direction));
                                
                                gear.setX(x + 1);
                            }
                        }
                        else if (direction == Gear.Direction.LEFT)
                        {
                            float x = gear.getX() - newAcceleration;
                            gear.setX(x);
                            // Same back-off along x, moving right out of the overlap.
                            if(isCollidingWhileFalling(gear, direction))
                            {
                                do
                                {
                                    x += 1;
                                    gear.setX(x);
                                }
                                while (isCollidingWhileFalling(gear, direction));
                                
                                gear.setX(x - 1);
                            }
                        }

                        // This test runs whether or not the gear hit anything. With full steps the
                        // acceleration reads 1.96 and then 3.92, so on the second step it plays
                        // the drop sound, at most once per call, and restarts from 0.
                        if (newAcceleration >= STRONG_HIT_ACCELERATION)
                        {
                            if (!playedSound)
                            {
                                playedSound = true;
                                soundManager.playEffect(SoundManager.SFX_GEAR_DROP);
                            }
                            gear.setAcceleration(0.0f);
                        }
                        // After any move, all gears are marked and the group meshing with this
                        // gear is aligned to its new place.
                        alignAll();
                        alignEverythingConnected(gear);
                    }
                    else
                    {
                        // a gear at rest is not falling, which checkJamming reads from it
                        gear.setAcceleration(0.0f);
                    }
                }
            }

            speedFactorLeft -= speedFactorStep;
        }
    }

    private void loadLevel()
    {
        // Reads levels.bin: an int level count, then for each level an int byte size followed by
        // that many bytes. Earlier levels are skipped by their size. The chosen level holds
        // NUM_TYPES inventory ints and an int gear count. Each gear has four ints (x, y, speed,
        // teeth), four booleans (powered, goal, pink hover, falling orange) and a direction
        // ordinal. An optional no-drop zone and an optional slider follow, each led by a boolean.
        clearLevel();

        // init tutorial if enabled
        for (int i=0;i<TUTORIAL_LEVELS.length;i++)
        {
            // Linear search; tutorialIndex keeps the -1 set by clearLevel when the level is not
            // listed.
            if(TUTORIAL_LEVELS[i] == levelIndex)
            {
                tutorialIndex = i;
                break;
            }
        }

        if(tutorialIndex != -1)
        {
            final int images = TUTORIAL_IMAGE_POSITIONS[tutorialIndex].length;
            tutorialImages = new Bitmap[images];

            for (int i = 0; i < images; i++)
            {
                tutorialImages[i] = Common.loadBitmap(view.getContext(), "tutorials/" + levelIndex + "_" + i + ".png");
            }
        }

        try
        {
            final DataInputStream in = new DataInputStream(view.getContext().getAssets().open("levels.bin"));

            // first 4 bytes are the level count
            in.readInt();

            // jump to next level
            for (int i = 0; i < levelIndex; i++)
            {
                // the next 4 bytes are the size in bytes for one level
                final int levelSize = in.readInt();
                in.skip(levelSize);
            }

            // read level size in bytes
            in.readInt();

            // read inventory
            for (int j = 0; j < inventory.length; j++)
            {
                inventory[j] = in.readInt();
            }

            // read gear data
            final int gearCount = in.readInt();
            // The counter only sets how many gears are read. Gears are still added in file order,
            // so the first gear stored becomes element 0.
            for (int i = gearCount - 1; i >= 0; i--)
            {
                addGear(
                        in.readInt(),
                        in.readInt(),
                        in.readInt(),
                        in.readInt(),
                        in.readBoolean(),
                        in.readBoolean(),
                        in.readBoolean(),
                        in.readBoolean(),
                        Gear.Direction.values()[in.readInt()]
                        );
            }

            // no drop zone
            final boolean hasDropZone = in.readBoolean();
            if (hasDropZone)
            {
                final int posX = in.readInt();
                final int posY = in.readInt();
                final int width = in.readInt();
                final int height = in.readInt();
                setNoDropZone(posX, posY, width, height);
            }

            // slider
            final boolean hasSlider = in.readBoolean();
            // This local only tells whether slider data follows; the field is set inside
            // setSliderZone.
            if (hasSlider)
            {
                final int startX = in.readInt();
                final int startY = in.readInt();
                final int endX = in.readInt();
                final int endY = in.readInt();
                final int width = in.readInt();
                final int height = in.readInt();
                final boolean startSwitch = in.readBoolean();
                setSliderZone(startX, startY, endX, endY, width, height, startSwitch);
            }
            in.close();
        }
        catch (final IOException e)
        {
            // On a read failure the trace is printed, and whatever was read before the error
            // remains as the level.
            e.printStackTrace();
        }
    }

    private boolean isLevelFinished()
    {
        // Solved means not jammed and every goal gear turning. Speed is truncated to int, so a
        // goal gear at 0.7 still counts as stopped. With no goal gears at all, any board that is
        // not jammed counts as solved.
        if (jammed)
        {
            return false;
        }

        for (final Gear goalGear : activeGears)
        {
            if (goalGear.isGoal() && ((int) goalGear.getSpeed()) == 0)
            {
                return false;
            }
        }
        return true;
    }

    // if two gears touch and have the same spin direction => jammed.
    private void checkJamming()
    {
        // Checks every ordered pair of meshing gears. A pair counts only when both have
        // acceleration of 0 or less, so a falling gear cannot jam. The speeds used are those left
        // by the previous frame, because update calls this before spinning.
        final boolean wasJammed = jammed;

        jammed = false;
        for (final Gear gear1 : activeGears)
        {
            for (final Gear gear2 : activeGears)
            {
                // gear should be connected and not hovering or free falling
                if (gear1 != gear2)
                {
                    if (gear1.isCollidingForSpin(gear2))
                    {
                        if (gear1.getAcceleration() <= 0.0f)
                        {
                            if (gear2.getAcceleration() <= 0.0f)
                            {
                                final float speed1 = gear1.getSpeed();
                                final float speed2 = gear2.getSpeed();
                                if (((speed1 > 0 && speed2 > 0) || (speed1 < 0 && speed2 < 0)))
                                {
                                    jammed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // reverse the first gear's speed while jammed, restore it afterwards
        final Gear firstGear = activeGears.firstElement();
        if (jammed)
        {
            final float speed = firstGear.getSpeed();
            // preJamSpeed is taken only on the frame the jam starts, so the negations that follow
            // while the jam lasts never overwrite it. A speed that truncates to 0 is left as it
            // is.
            if (!wasJammed)
            {
                preJamSpeed = speed;
            }
            if (((int) speed) != 0)
            {
                firstGear.setSpeed(-speed);
            }
        }
        else
        {
            if (wasJammed)
            {
                firstGear.setSpeed(preJamSpeed);
            }
        }
    }

    private void updateSlider(final float speedFactor)
    {
        // Advances a moving slider by round(4 * speedFactor) percent per call, toward the end
        // opposite its start. At factor 1 a move takes 25 calls, and below 0.125 the step rounds
        // to 0. On reaching 100 or 0 it snaps to that corner, moves sliderArea there, flips
        // sliderSwitch and stops.
        if (sliderMoving)
        {
            if (sliderSwitch)
            {
                sliderMovePercents += Math.round(4.0f * speedFactor);
            }
            else
            {
                sliderMovePercents -= Math.round(4.0f * speedFactor);
            }
            if (sliderMovePercents >= 100 && sliderSwitch)
            {
                sliderCurrentPosition.x = sliderPosition2.x;
                sliderCurrentPosition.y = sliderPosition2.y;
                sliderArea.set(sliderPosition2.x, sliderPosition2.y, sliderPosition2.x + sliderSize.x,
                        sliderPosition2.y + sliderSize.y);
                sliderSwitch = false;
                sliderMoving = false;
            }
            else if (sliderMovePercents <= 0 && !sliderSwitch)
            {
                sliderCurrentPosition.x = sliderPosition1.x;
                sliderCurrentPosition.y = sliderPosition1.y;
                sliderArea.set(sliderPosition1.x, sliderPosition1.y, sliderPosition1.x + sliderSize.x,
                        sliderPosition1.y + sliderSize.y);
                sliderSwitch = true;
                sliderMoving = false;
            }
            else
            {
                // Between the ends the position is a linear blend; for example, 25 percent of a
                // 200-unit horizontal path is 50 units from position 1.
                final float xdiff = sliderPosition2.x - sliderPosition1.x;
                final float ydiff = sliderPosition2.y - sliderPosition1.y;
                sliderCurrentPosition.x = sliderPosition1.x + ((sliderMovePercents / 100.0f) * xdiff);
                sliderCurrentPosition.y = sliderPosition1.y + ((sliderMovePercents / 100.0f) * ydiff);
            }
        }
    }

    private void drawSlider(final Canvas g)
    {
        // A slider whose two rest positions coincide is drawn as a fixed no-drop zone. Otherwise a
        // line with end dots joins the centers of both rest boxes, and the slider bitmap is drawn
        // at the current position.
        if (sliderPosition1.equals(sliderPosition2))
        {
            drawNoDropZone(g, sliderPosition1.x, sliderPosition1.y, sliderSize.x, sliderSize.y);
        }
        else
        {
            final float gameScale = hud.getGameScale();
            final Paint paint = new Paint();
            paint.setColor(SLIDER_LINE_COLOR);
            paint.setStrokeWidth(5.0f * gameScale);

            final int width = Math.round(sliderSize.x * gameScale);
            final int height = Math.round(sliderSize.y * gameScale);

            final int x1 = Math.round((sliderPosition1.x * gameScale)) + width / 2;
            final int y1 = Math.round((sliderPosition1.y * gameScale)) + height / 2;
            final int x2 = Math.round((sliderPosition2.x * gameScale)) + width / 2;
            final int y2 = Math.round((sliderPosition2.y * gameScale)) + height / 2;

            g.drawLine(x1, y1, x2, y2, paint);

            g.drawBitmap(sliderDot, x1 - sliderDot.getWidth() / 2, y1 - sliderDot.getHeight() / 2, null);
            g.drawBitmap(sliderDot, x2 - sliderDot.getWidth() / 2, y2 - sliderDot.getHeight() / 2, null);

            // Picks the bitmap by the long side: 128, 192 and 256 map to 0, 1 and 2.
            final int sliderImg = (Math.max(sliderSize.x, sliderSize.y) / 64) - 2;
            final Bitmap image = sliderImages[sliderImg];

            int boxX = Math.round((sliderCurrentPosition.x * gameScale));
            int boxY = Math.round((sliderCurrentPosition.y * gameScale));

            g.save();

            // The bitmaps are tall. Rotating 90 degrees about the box's top-right corner lays a
            // tall bitmap across a wide box. save and restore limit the transform to this one
            // draw.
            if (sliderSize.x > sliderSize.y)
            {
                boxX += width;
                g.rotate(90.0f, boxX, boxY);
            }
            else
            {
                // mirror on the x axis
                g.scale(-1.0f, 1.0f, width / 2 + boxX, height / 2 + boxY);
            }

            g.drawBitmap(image, boxX, boxY, null);
            g.restore();
        } 
    }

    private void drawNoDropZone(final Canvas g, final int x, final int y, final int width, final int height)
    {
        // The short side / 64 - 1 picks the column and the long side / 32 - 4 the row; for
        // example, 192 x 64 gives [0][2], the 64x192 bitmap. Sizes other than 64 or 128 by 128 to
        // 256 fall outside the table.
        final int noDropIndexX = Math.min(width, height) / 64 - 1;
        final int noDropIndexY = Math.max(width, height) / 32 - 4;
        final Bitmap zone = noDropZoneImages[noDropIndexX][noDropIndexY];

        final float gameScale = hud.getGameScale();
        int targetX = Math.round(x * gameScale);
        int targetY = Math.round(y * gameScale);
        final int targetWidth = Math.round(width * gameScale);
        final int targetHeight = Math.round(height * gameScale);

        g.save();

        // For wide zones the origin moves to the bottom-right corner, then a 90 degree turn and a
        // mirror lay the tall bitmap across the box.
        if (width > height)
        {
            targetX += targetWidth;
            targetY += targetHeight;
            g.rotate(90.0f, targetX, targetY);
            g.scale(-1.0f, 1.0f, targetX, targetY);
        }

        g.drawBitmap(zone, targetX, targetY, null);
        g.restore();
    }

    private void drawGear(final Canvas g, final Gear gear)
    {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        final float gameScale = hud.getGameScale();
        Gear.AtlasColor color;

        // Color follows the first true flag in the order goal, powered, falling orange, pink
        // hover; otherwise gray.
        if (gear.isGoal())
        {
            color = Gear.AtlasColor.BLUE;
        }
        else if (gear.isPowered())
        {
            color = Gear.AtlasColor.YELLOW;
        }
        else if (gear.isFallingOrange())
        {
            color = Gear.AtlasColor.ORANGE;
        }
        else if (gear.isPinkHover())
        {
            color = Gear.AtlasColor.PINK;
        }
        else
        {
            color = Gear.AtlasColor.GRAY;
        }

        gear.draw(g, gearAtlas, color, gameScale, 1.0f);

        // Falling orange gears also show an arrow toward their gravity. The bitmap points down
        // unrotated, and the canvas turns it clockwise about the gear center: 90 degrees for LEFT
        // and 270 for RIGHT.
        if (gear.isFallingOrange())
        {
            g.save();
            final float x = gear.getX() * gameScale;
            final float y = gear.getY() * gameScale;
            switch (gear.getGravityDirection())
            {
                case DOWN:
                    g.rotate(0, x, y);
                    break;
                case UP:
                    g.rotate(180, x, y);
                    break;
                case LEFT:
                    g.rotate(90, x, y);
                    break;
                case RIGHT:
                    g.rotate(270, x, y);
                    break;
            }
            g.drawBitmap(gravityDirection, x - gravityDirection.getWidth() / 2, y - gravityDirection.getHeight() / 2,
                    color.paint);
            g.restore();
        }
    }

    private void drawDraggedGear(final Canvas g)
    {
        // Draws a shadow offset by (4, 5) game units at the current lift scale, then the gear in
        // red when its spot collides or in green when it is free.
        if (draggedGear != null)
        {
            final float gameScale = hud.getGameScale();

            // draw shadow
            final float gearScale = DRAGGED_GEAR_SCALE[draggedGearScaleIndex];
            g.save();
            g.translate(4.0f * gameScale, 5.0f * gameScale);
            draggedGear.draw(g, gearAtlas, Gear.AtlasColor.SHADOW, gameScale, gearScale);
            g.restore();

            Gear.AtlasColor color;
            if (draggedGearCollides)
            {
                color = Gear.AtlasColor.RED;
            }
            else
            {
                color = Gear.AtlasColor.GREEN;
            }
            draggedGear.draw(g, gearAtlas, color, gameScale, gearScale);

            // draw red ring if placing the gear failed
            final long time = System.currentTimeMillis();
            // The ring appears only once GEAR_RING_DELAY_INTERVAL has passed since a failed drop.
            if (draggedGearInvalidPosition && time - draggedGearDropTime > GEAR_RING_DELAY_INTERVAL)
            {
                final int x = Math.round(draggedGear.getX() * gameScale);
                final int y = Math.round(draggedGear.getY() * gameScale);
                g.drawBitmap(gearRing, x - gearRing.getWidth() / 2, y - gearRing.getHeight() / 2, null);
            }
        }
    }

    /**
     * Updates the current game state and passes the given deltaTime to a set of
     * required animations.
     * 
     * @param activity
     *            the GearActivity which is enabled for callbacks to the activity
     * @param speedFactor
     *            the current speed factor to speed up or slow down the game
     * @param deltaTime
     *            the time in ms since the last update call
     */
    public void update(final GearActivity activity, final float speedFactor, final long deltaTime)
    {
        // Jams are judged from the speeds the previous frame left, before clearSpinStates resets
        // them below.
        checkJamming();

        final Gear poweredGear = activeGears.get(0);

        // the speed factor is realized by scaling up or down the speed of the powered gear.
        final float originalSpeed = poweredGear.getSpeed();
        // For example, speed 2 and factor 1.5 spin the power gear at 3 this frame. Restoring 2
        // afterwards keeps the factor from compounding.
        poweredGear.setSpeed(originalSpeed * speedFactor);
        clearSpinStates();
        updateSpins(activeGears.firstElement());
        poweredGear.setSpeed(originalSpeed);
        updateSlider(speedFactor);
        updateGravity(speedFactor);

        if (levelEnded)
        {
            // count down ad time
            if (adTimeLeft > 0)
            {
                // adTimeLeft may go below 0; only a positive value shows the countdown and locks
                // the next button.
                adTimeLeft -= deltaTime;
            }
        }
        else
        {
            // animation which adds a lifting effect for the draggedGear
            if (draggedGearScaleIndex > 0)
            {
                draggedGearScaleIndex--;
            }

            // The board must stay solved for more than LEVEL_FINISHED_DIALOG_INTERVAL. The first
            // solved frame records the time, and any unsolved frame resets it to 0. Only after
            // that is the level marked done, scored and given its dialog.
            if (isLevelFinished())
            {
                final long time = System.currentTimeMillis();
                if (levelFinishedTime == 0L)
                {
                    levelFinishedTime = time;
                }
                else
                {
                    if (time - levelFinishedTime > LEVEL_FINISHED_DIALOG_INTERVAL)
                    {
                        levelEnded = true;
                        Settings.setLevelCompleted(levelIndex, true);
                        soundManager.playEffect(SoundManager.SFX_LEVEL_COMPLETED);
                        activity.submitScore(false);
                        activity.showBuddyDialog();

                        // With ads always visible there is no countdown, so the next button works
                        // at once.
                        if(hud.isAdAlwaysVisible())
                        {
                            adTimeLeft = 0;
                        }
                        else
                        {
                            adTimeLeft = AD_TIME;
                            GearActivity.setAdsVisible(true);
                        }
                    }
                }
            }
            else
            {
                levelFinishedTime = 0L;
            }
        }
    }

    /**
     * Draws the current game state.
     * 
     * @param g
     *            the canvas to draw into
     */
    public void draw(final Canvas g)
    {
        // Layers from back to front: background, tutorial images, no-drop zone, slider, then gears
        // in activeGears order, so later gears cover earlier ones. The dragged gear is not in
        // activeGears; drawOverlay draws it.
        hud.drawBackground(g);

        final float gameScale = hud.getGameScale();

        // first draw tutorial if necessary
        if(tutorialIndex != -1)
        {
            for(int i=0;i<tutorialImages.length;i++)
            {
                final float x = (gameScale * TUTORIAL_IMAGE_POSITIONS[tutorialIndex][i][0]);
                final float y = (gameScale * TUTORIAL_IMAGE_POSITIONS[tutorialIndex][i][1]);
                g.drawBitmap(tutorialImages[i], x, y, null);
            }

        }

        // no drop zone and slider first
        if (noDropZone != null)
        {
            drawNoDropZone(g, noDropZone.left, noDropZone.top, noDropZone.width(), noDropZone.height());
        }
        if (hasSlider)
        {
            drawSlider(g);
        }

        for (final Gear gear : activeGears)
        {
            drawGear(g, gear);
        }
    }

    /**
     * Draws the overlay graphics including HUD and dragged gear.
     * 
     * @param g
     *            the canvas to draw into
     */
    public void drawOverlay(final Canvas g)
    {
        hud.drawHud(g, inventory, levelIndex);
        // The dragged gear is drawn after the HUD so it shows above it.
        drawDraggedGear(g);

        final Rect gameArea = hud.getGameArea();

        // level ended dialog
        if (levelEnded)
        {
            // Centers the dialog in the game area. onTouchEvent hit-tests with the same formula,
            // so the two must change together.
            final int dialogLeft = (gameArea.width() - levelEndedDialog.getWidth()) / 2;
            final int dialogTop = (gameArea.height() - levelEndedDialog.getHeight()) / 2;
            g.drawBitmap(levelEndedDialog, dialogLeft, dialogTop, null);

            if (adTimeLeft > 0)
            {
                g.drawBitmap(dialogAdRight, (dialogLeft + levelEndedDialog.getWidth()) - dialogAdRight.getWidth(), dialogTop, null);

                // now the numbers
                final int numberWidth = dialogAdNumbers.getWidth()/10;
                final int numberHeight = dialogAdNumbers.getHeight();

                // The digit strip holds 10 equal glyphs, and whole seconds left pick one; for
                // example, 3400 ms gives 3 and a source x of 3 * numberWidth. The target box sits
                // at scaled (23, 17) inside the right-hand ad bitmap.
                final int numberCurrent = adTimeLeft / 1000;

                final int sourceX = numberCurrent * numberWidth;

                final Rect source = new Rect(sourceX,0,sourceX + numberWidth,numberHeight);
                final Rect target = new Rect(dialogLeft,dialogTop,dialogLeft+numberWidth,dialogTop+numberHeight);
                target.left += levelEndedDialog.getWidth() - dialogAdRight.getWidth() + Common.getScaledSize(23);
                target.right += levelEndedDialog.getWidth() - dialogAdRight.getWidth() + Common.getScaledSize(23);
                target.top += Common.getScaledSize(17);
                target.bottom += Common.getScaledSize(17);

                g.drawBitmap(dialogAdNumbers, source, target, null);
            }
        }
    }

    /**
     * Handles touch events from button clicks or drag and drop for gears. 
     * The given screen coordinates are used and converted into game coordinates.
     * 
     * @param actionCode
     *            the action code of the event
     * @param screenX
     *            the x coordinate in screen pixels of the event
     * @param screenY
     *            the y coordinate in screen pixels of the event
     * @return true if the event was handled
     */
    public boolean onTouchEvent(final int actionCode, final float screenX, final float screenY)
    {
        final float gameScale = hud.getGameScale();
        MenuItem button;

        // the level ended dialog handles its buttons first
        final Rect gameArea = hud.getGameArea();
        if (levelEnded)
        {
            final int dialogWidth = levelEndedDialog.getWidth();
            final int dialogHeight = levelEndedDialog.getHeight();
            // Dialog coordinates are relative to the dialog's centered top-left corner.
            final float dialogX = screenX - (gameArea.width() - dialogWidth) / 2;
            final float dialogY = screenY - (gameArea.height() - dialogHeight) / 2;

            if (actionCode == MotionEvent.ACTION_DOWN && dialogX >= 0 && dialogX < dialogWidth && dialogY >= 0 && dialogY < dialogHeight)
            {
                // The left quarter retries and the right quarter advances; with width 200, x < 50
                // retries and x > 150 continues. The right quarter waits until adTimeLeft runs
                // out. A touch elsewhere, or on the right quarter too early, falls through to the
                // HUD buttons.
                if (dialogX < dialogWidth / 4)
                {
                    if(!hud.isAdAlwaysVisible())
                    {
                        GearActivity.setAdsVisible(false);
                    }
                    startLevel(levelIndex); // reset
                    return true;
                }
                else if (dialogX > dialogWidth - (dialogWidth / 4))
                {
                    if (adTimeLeft <= 0)
                    {
                        // no more ads. next level.
                        if(!hud.isAdAlwaysVisible())
                        {
                            GearActivity.setAdsVisible(false);
                        }
                        // At index 149 the level is restarted and the credits menu shown, instead
                        // of advancing.
                        if (levelIndex == 149)
                        {
                            startLevel(levelIndex); // reset level of the last one
                            view.setState(GearView.State.MENU_CREDITS);
                        }
                        else
                        {
                            startLevel(levelIndex + 1);
                        }
                        return true;
                    }
                }
            }
        }

        // Only ACTION_DOWN over a button is handled here; other events over a button go on to the
        // drag handling below.
        if ((button = hud.getButton(screenX, screenY)) != null && actionCode == MotionEvent.ACTION_DOWN)
        {
            final String id = button.resourceId;
            if (id.equals("hud_menu.png"))
            {
                view.setState(GearView.State.MENU_MAIN);
                soundManager.playEffect(SoundManager.SFX_BUTTON);
            }
            else if (id.equals("hud_reset.png"))
            {
                // With double tap enabled, a first tap only stores its time, and a second tap
                // within DOUBLE_TAP_MAX_INTERVAL performs the reset.
                if (Settings.hasDoubleTapToReset())
                {
                    final long time = System.currentTimeMillis();
                    if (time - resetClickTime > DOUBLE_TAP_MAX_INTERVAL)
                    {
                        resetClickTime = time;
                        return true;
                    }
                }

                soundManager.playEffect(SoundManager.SFX_RESET_BUTTON);
                loadLevel();
            }
            else if (id.startsWith("hud_gear_") && draggedGear == null)
            {
                // position is relative to the board, however everything else in screen coordinates
                final float x = screenX / gameScale;
                final float y = screenY / gameScale;

                // button.discriminator is the inventory slot. Taking a gear counts a move and
                // spawns a gear with (slot + 1) * 6 teeth, so slot 2 gives 18, held away from the
                // finger by the offset chosen in Settings.
                final int inventoryIndex = button.discriminator;
                if (inventory[inventoryIndex] == 0)
                {
                    // no gear left in inventory 
                    return false;
                }

                soundManager.playEffect(SoundManager.SFX_GEAR_POP);

                inventory[inventoryIndex]--;
                Settings.addMove();

                draggedGearOffset.set(0, DRAGGED_GEAR_OFFSETS[Settings.getOffset().ordinal()]);
                // position is unimportant here, will be overriden when dragging
                draggedGear = new Gear(0.0f, (inventoryIndex + 1) * 6, 0, x, y, Gear.Direction.DOWN,
                        false, false, false, false);
            }
            return true;
        }
        else
        {
            // handle drag and drop for gears
            if (levelEnded)
            {
                // ignore all incoming events as long as the dialog is displayed for a level ended
                return false;
            }
            if (draggedGear == null)
            {
                if (actionCode == MotionEvent.ACTION_DOWN)
                {
                    // position is relative to the board
                    final float x = screenX / gameScale;
                    final float y = screenY / gameScale;

                    // A tap on a resting slider starts a move, setting progress to the end it
                    // leaves: 0 from position 1, 100 from position 2. Taps during a move reach the
                    // gear pick-up below.
                    if (sliderArea.contains(x, y) && !sliderMoving)
                    {
                        sliderMovePercents = sliderSwitch ? 0 : 100;
                        if (!sliderMoving)
                        {
                            sliderMoving = true;
                        }
                        return true;
                    }

                    // Picking up a gear removes it from activeGears, so spins, gravity and hover
                    // tests ignore it until it is dropped. Its fall is reset, and the grab offset
                    // keeps it from jumping to the finger.
                    final Gear movableGear = findEditableGear(x, y);
                    if (movableGear != null)
                    {
                        Settings.addMove();
                        activeGears.remove(movableGear);
                        movableGear.setAcceleration(0.0f);
                        draggedGearOffset.set(movableGear.getX() - x, movableGear.getY() - y);
                        draggedGear = movableGear;
                        return true;
                    }
                }
            }
            else
            {
                // we are dragging a gear around
                // getX()/getY() returns the position of the dragged gear in game coordinates
                // x/y are the board coordinates of the current position of the drag touch event
                // we save the distance between gear and pointer, and also the last valid position for checking manipulations that are too tiny to be done and which result in an unwanted drop of the gear
                final float x = screenX / gameScale;
                final float y = screenY / gameScale;

                final float dragGearRadius = draggedGear.getRadius();
                float dragGearX = draggedGear.getX();
                float dragGearY = draggedGear.getY();
                // After a failed drop the gear waits in place. A touch within max(radius, 120)
                // game units of its center takes it up again with a fresh offset; a farther
                // ACTION_DOWN only starts the lift animation.
                if (draggedGearInvalidPosition)
                {
                    final float validDraggingCircleRadius = Math.max(dragGearRadius, 120.0f);
                    if (draggedGear.getDistanceFrom(x, y) < validDraggingCircleRadius )
                    {
                        // we are inside the circle where dragging can be resumed
                        draggedGearOffset.x = dragGearX - x;
                        draggedGearOffset.y = dragGearY - y;

                        // continue with updating the gear position
                        draggedGearInvalidPosition = false;
                    }
                    else
                    {
                        if(actionCode == MotionEvent.ACTION_DOWN)
                        {
                            // bad touch, play the lifting animation
                            draggedGearScaleIndex = DRAGGED_GEAR_SCALE.length - 1;
                        }
                        // don't move the gear to the touch position
                    }
                }
                else
                {
                    // normal dragging, respect offset between finger and gear position
                    dragGearX = x + draggedGearOffset.x;
                    dragGearY = y + draggedGearOffset.y;
                    // continue with updating the gear position
                }

                // respect borders
                if (dragGearX - dragGearRadius < BORDER.left)
                {
                    dragGearX = BORDER.left + dragGearRadius;
                }
                else if (dragGearX + dragGearRadius > BORDER.right)
                {
                    dragGearX = BORDER.right - dragGearRadius;
                }
                if (dragGearY - dragGearRadius < BORDER.top)
                {
                    dragGearY = BORDER.top + dragGearRadius;
                }
                // don't test for bottom here, it's okay if a user pushes his gear below the screen and moves up again somewhen
                // the case that he removes the gear for good will happen on an touch up event while checking for dropping it again at the touch up position below

                // get collision state
                draggedGear.setX(dragGearX);
                draggedGear.setY(dragGearY);
                // Collision is rechecked on every event, so the red or green color follows each
                // move.
                draggedGearCollides = isHoverColliding(draggedGear);
                if (!draggedGearCollides)
                {
                    draggedGearLastNotCollidingPosition.set(dragGearX, dragGearY);
                }
                if (actionCode == MotionEvent.ACTION_CANCEL || actionCode == MotionEvent.ACTION_UP
                        || actionCode == MotionEvent.ACTION_OUTSIDE)
                {
                    // on touch up check whether we are below the border. if yes, put back the gear, if no, continue
                    draggedGearDropTime = System.currentTimeMillis();
                    // A gear released with its center more than half a radius past BORDER.bottom
                    // goes back to the inventory; for example, radius 20 at y 432 gives 442 > 441.
                    if (dragGearY + (dragGearRadius / 2) > BORDER.bottom) 
                    {
                        inventory[draggedGear.getInventoryIndex()]++;
                        draggedGear = null;
                        draggedGearInvalidPosition = false; // whatever it was before
                    }
                    else
                    {
                        // A colliding release keeps the gear held and flagged. If the last free
                        // spot is within BAD_DRAG_DISTANCE the gear snaps there; otherwise it
                        // stays where it was released.
                        if (draggedGearCollides)
                        {
                            // mark it bad
                            draggedGearInvalidPosition = true;
                            if (draggedGear.getDistanceFrom(draggedGearLastNotCollidingPosition.x, draggedGearLastNotCollidingPosition.y) < BAD_DRAG_DISTANCE)
                            {
                                draggedGear.setX(draggedGearLastNotCollidingPosition.x);
                                draggedGear.setY(draggedGearLastNotCollidingPosition.y);
                            }
                        }
                        else
                        {
                            // A free drop joins the end of activeGears. All gears are re-marked
                            // for alignment only when the new gear rests on a gear ahead in its
                            // fall; then the group meshing with it is aligned to it.
                            draggedGear.setAlignNecessary(true);
                            activeGears.add(draggedGear);
                            final Gear collidedGear = getCollidedGear(draggedGear);
                            if (collidedGear != null)
                            {
                                alignAll();
                            }
                            alignEverythingConnected(draggedGear);
                            draggedGear = null;
                            draggedGearInvalidPosition = false;
                        }
                    }
                }
                // Every event is consumed while a gear is held.
                return true;
            }
        }
        return false;
    }


}
