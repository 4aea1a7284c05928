/*
 * Models one gear on the board: its position, tooth count, rotation angle and speed, and the flags
 * that decide whether the player may move it. Powered gears advance through spin. Unpowered gears
 * take motion through spinFrom from a meshing neighbour, with the direction reversed and the speed
 * scaled by the tooth ratio. The spinnedThisTurn and alignNecessary flags are set here, and the
 * caller resets them through their setters. Three collision checks share one distance test with
 * different tolerances.
 */
package com.scoreloop.games.geared;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

public class Gear {

    public static final int NUM_TYPES = 5;
    /**
     * These values are added to the summed radii in collides. Positive values accept gears
     * slightly apart, while the negative drag value requires them to overlap.
     */
    private static final float COLLISION_SPIN_TOLERANCE = 7;
    private static final float COLLISION_GRAVITY_TOLERANCE = 2;
    private static final float COLLISION_DRAG_TOLERANCE = -2;

    /**
     * Shared by every gear and reconfigured with the current opacity on each draw call.
     */
    private static Paint highlightPaint = new Paint();

    public enum Direction {
        DOWN, UP, LEFT, RIGHT
    };

    public enum AtlasColor {
        SHADOW(0xFFFFFFFF),
        YELLOW(0xFFF4EE41),
        BLUE(0xFF449FD7),
        GREEN(0xFF83CA96),
        PINK(0xFFD571AD),
        RED(0xFFD92426),
        GRAY(0xFFCECECF),
        ORANGE(0xFFF47720);

        Paint paint;

        /**
         * White (the SHADOW value) leaves paint null, so that column is drawn untinted; every
         * other colour multiplies the bitmap's pixels by itself.
         */
        private AtlasColor(int color) {
            if (color != 0xFFFFFFFF) {
                this.paint = new Paint();
                this.paint.setAntiAlias(true);

                PorterDuffColorFilter filter = new PorterDuffColorFilter(color,
                        PorterDuff.Mode.MULTIPLY);
                paint.setColorFilter(filter);
            }
        }
    }

    private float speed;
    private float acceleration;
    private int teeth;
    private int diameter;
    private float angle;
    private float x;
    private float y;
    private Direction gravityDirection;
    private boolean powered;
    private boolean goal;
    private boolean pinkHover;
    private boolean fallingOrange;
    private boolean spinnedThisTurn;
    private boolean alignNecessary;

    public Gear(float speed, int teeth, int angle, float x, float y,
            Direction gravityDirection, boolean powered, boolean goal,
            boolean pinkHover, boolean fallingOrange) {
        this.speed = speed;
        this.teeth = teeth;
        // Uses integer division: 12 teeth give 80 and 18 give 120.
        diameter = (teeth / 6) * 40;
        this.angle = angle;
        this.x = x;
        this.y = y;
        this.gravityDirection = gravityDirection;
        this.powered = powered;
        this.goal = goal;
        this.pinkHover = pinkHover;
        this.fallingOrange = fallingOrange;

        acceleration = 0;
        spinnedThisTurn = false;
        alignNecessary = true;
    }

    /**
     * Returns false and leaves the angle unchanged for unpowered or stopped gears. The single wrap
     * keeps the angle within [0, 360) only while the speed's magnitude stays below 360.
     */
    public boolean spin() {
        if (!powered || speed == 0) {
            return false;
        }
        float newAngle = angle + speed;
        if (newAngle >= 360) {
            newAngle -= 360f;
        } else if (newAngle < 0) {
            newAngle += 360f;
        }
        angle = newAngle;

        spinnedThisTurn = true;
        return true;
    }

    public float getDistanceFrom(float otherX, float otherY) {
        float xdiff = x - otherX;
        float ydiff = y - otherY;
        return (float) Math.sqrt(xdiff * xdiff + ydiff * ydiff);
    }

    /**
     * atan2 receives x first and y second, so the result is measured from the y axis, in degrees.
     */
    private static float getAngleBetweenGears(Gear gear1, Gear gear2) {
        float xdiff = gear1.x - gear2.x;
        float ydiff = gear1.y - gear2.y;
        return (float) Math.toDegrees(Math.atan2(xdiff, ydiff));
    }

    /**
     * Example: the other gear has 12 teeth (30° each) at angle 75, which reduces to 15, half a
     * tooth. With 24 teeth here (15° each), angleToMove is -7.5, the multiplier is 12/24+1 = 1.5,
     * and gearShift is 7 by integer division.
     */
    public void alignWith(Gear gearToAlignWith) {
        // get the angle of a tooth for this gear
        float toothAngle = 360f / teeth;

        // get the angle of a tooth for the gear we're aligning with
        float gearToothAngle = 360f / gearToAlignWith.teeth;

        // figure out how far into its rotation the other gear is
        float angleToTurn = gearToAlignWith.angle;
        // Leaves a remainder in (0, gearToothAngle]; an exact multiple stays one full tooth, and a
        // negative angle is not reduced.
        while (angleToTurn > gearToothAngle) {
            angleToTurn -= gearToothAngle;
        }
        float turnPercentage = angleToTurn / gearToothAngle;

        // calculate the angle this gear should turn based on its teeth and the
        // other gear's angle of turn when it connects
        float angleToMove = -toothAngle * turnPercentage;

        // determine the angle between the two gears
        float angleBetweenGears = -getAngleBetweenGears(this, gearToAlignWith);

        // determine the multiplier required to innervate this gear based on the
        // ratios of other gear teeth
        float multiplier = (float) gearToAlignWith.teeth / teeth + 1;

        // shift the gear angle to keep teeth touching
        int gearShift = 360 / teeth / 2;

        // Only values of 360 or more are wrapped here, so the result can be negative or far out of
        // range; spinFrom normalizes it.
        angle = angleToMove + angleBetweenGears * multiplier + gearShift;

        if (angle >= 360) {
            angle -= 360;
        }

        alignNecessary = false;
    }

    /**
     * Acts only when this gear is unpowered and the driver moves. Example: a 12-tooth driver at
     * speed 2 turns a 24-tooth gear at -1, half as fast the other way. Alignment runs once, and
     * alignNecessary then stays false until the caller resets it.
     */
    public void spinFrom(Gear gear) {
        if (!powered && gear.speed != 0) {
            if (alignNecessary) {
                alignWith(gear);
            }

            // determine the multiplier required to innervate this gear based on
            // the ratios of other gear teeth
            float multiplier = (float) gear.teeth / teeth;

            // change speed of spun gear relative to ratio of bigness
            float newSpeed = multiplier * -gear.speed;

            float newAngle = angle + newSpeed;

            while (newAngle >= 360) {
                newAngle -= 360f;
            }
            while (newAngle < 0) {
                newAngle += 360f;
            }

            angle = newAngle;
            speed = newSpeed;

            spinnedThisTurn = true;
        }
    }

    public boolean isCollidingForSpin(Gear gear) {
        return collides(gear, COLLISION_SPIN_TOLERANCE);
    }

    public boolean isColliding(Gear gear) {
        return collides(gear, COLLISION_GRAVITY_TOLERANCE);
    }

    public boolean isHoverColliding(Gear gear) {
        return collides(gear, COLLISION_DRAG_TOLERANCE);
    }

    private boolean collides(Gear gear, float tolerance) {
        float xdiff = x - gear.x;
        float ydiff = y - gear.y;
        float distance = (float) Math.sqrt(xdiff * xdiff + ydiff * ydiff);
        // Sums the radii with integer division before adding the tolerance. Example: diameters 80
        // and 40 give 60, so spin contact reaches 67, gravity 62, and hover dragging needs the
        // centres within 58.
        float overlapDistance = (((diameter + gear.diameter) / 2) + tolerance);
        return (distance <= overlapDistance);
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpinnedThisTurn(boolean spinnedThisTurn) {
        this.spinnedThisTurn = spinnedThisTurn;
    }

    public boolean hasSpinnedThisTurn() {
        return spinnedThisTurn;
    }

    public void setAlignNecessary(boolean alignNecessary) {
        this.alignNecessary = alignNecessary;
    }

    public boolean isAlignNecessary() {
        return alignNecessary;
    }

    public int getDiameter() {
        return diameter;
    }

    public int getRadius() {
        return diameter / 2;
    }

    public boolean isPowered() {
        return powered;
    }

    public boolean isGoal() {
        return goal;
    }

    public boolean isPinkHover() {
        return pinkHover;
    }
    
    public boolean isFallingOrange() {
    	return fallingOrange;
    }

    public boolean isUserEditable() {
        return !powered && !goal && !pinkHover && !fallingOrange;
    }

    /**
     * Maps 6 teeth to 0, 12 to 1, and so on; draw uses the result to index the atlas.
     */
    public int getInventoryIndex() {
        return (teeth / 6) - 1;
    }

    public Direction getGravityDirection() {
        return gravityDirection;
    }

    public void setAcceleration(float acceleration) {
        this.acceleration = acceleration;
    }

    public float getAcceleration() {
        return acceleration;
    }

    public void draw(Canvas canvas, Bitmap[] atlas, AtlasColor teethAtlasColor,
            float gameScale, float gearScale) {
        // Each atlas bitmap is a horizontal strip: column 0 is the shadow, column 1 the teeth to
        // tint, and on displays wider than 240 column 2 the highlight.
        Bitmap image = atlas[getInventoryIndex()];

        int xOffset;

        if (teethAtlasColor == AtlasColor.SHADOW) {
            xOffset = 0;
        } else {
            xOffset = 1;
        }

        float x = this.x * gameScale;
        float y = this.y * gameScale;

        boolean useHighlight = Common.getDisplayWidth() > 240;
        
        int width = image.getWidth();
        if (!useHighlight) {
            width = width / 2;
        } else {
            width = width / 3;
            
            // Linear interpolation to get the opacity value
            float opacity = (1.0f - y / Common.NORMAL_HEIGHT) - 0.25f;
            
            // Opacity uses the scaled y and falls as the gear sits lower; it is clamped to
            // 0.15..0.45 and then multiplied by 0.75. Example: y = 120 gives 0.5, which clamps to
            // 0.45, times 0.75 is 0.3375, giving alpha 86.
            if (opacity < 0.15f)
                opacity = 0.15f;
            else if (opacity > 0.45f)
                opacity = 0.45f;
            
            opacity *= 0.75f;
            
            highlightPaint.setAntiAlias(true);
            
            // Builds white with that alpha. In MULTIPLY mode the white keeps the bitmap's colours,
            // while the alpha product fades the highlight.
            int colorFilter = (int)(opacity * 255);
            
            colorFilter <<= 24;
            colorFilter |= 0xFFFFFF;
            
            PorterDuffColorFilter filter = new PorterDuffColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
            highlightPaint.setColorFilter(filter);
        }
        
        int height = image.getHeight();

        Rect sourceRect = new Rect(xOffset * width, 0, (xOffset + 1) * width,
                height);

        // Centred on the origin so that translate and then rotate turn the gear about its own
        // centre.
        RectF destRect = new RectF(-width / 2f, -height / 2f, width / 2f,
                height / 2f);

        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(angle, 0f, 0f);
        canvas.scale(gearScale, gearScale);

        canvas.drawBitmap(image, sourceRect, destRect, teethAtlasColor.paint);

        canvas.restore();
        
        // The highlight is drawn without the rotation, so it keeps its orientation while the teeth
        // turn.
        if (useHighlight) {
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(gearScale, gearScale);
            
            sourceRect.set(2 * width, 0, 3 * width, height);
            
            canvas.drawBitmap(image, sourceRect, destRect, highlightPaint);
            
            canvas.restore();
        }
    }
}
