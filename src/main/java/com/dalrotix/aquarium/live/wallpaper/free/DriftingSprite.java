/*
 * A sprite that holds a randomly sized copy of a bitmap and moves it one step per call, wrapping
 * it back to a fixed start line once it leaves an edge. move drifts it left, right or up at random
 * per-sprite speeds. fleeFrom pushes it diagonally away from a point with a shrinking step and
 * clears the active flag when that step runs out. The active flag starts false and is otherwise
 * changed only through setActive.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class DriftingSprite {
    private float x;
    private float y;
    private float startX;
    private float startY;
    private float driftX;
    private float driftY;
    private float xSpeed;
    private float ySpeed;
    /**
     * Current flee step. It starts at 8, is multiplied by 0.9 on each fleeFrom call and goes back
     * to 8 when it drops below 1.
     */
    private float stepSize;
    /**
     * Far-edge coordinate: a sprite moving toward it wraps back once it reaches it, and a sprite
     * leaving the near edge respawns there.
     */
    private int edgeBound;
    private boolean active;
    private Bitmap bitmap;
    private int scaledWidth;
    private int scaledHeight;
    float scale;

    public DriftingSprite(Bitmap bitmap, int width, int height, String scaleMode) {
        Random random = new Random();
        // xSpeed falls in [1, 4) and ySpeed in [1, 7) pixels per move call.
        this.xSpeed = (random.nextFloat() * 3.0f) + 1.0f;
        this.ySpeed = (random.nextFloat() * 6.0f) + 1.0f;

        // Modes "0" to "2" give fixed scales. Mode "3" picks a scale in [0, 0.3) and raises any
        // value up to 0.01 to 0.1. Any other string leaves scale at 0, which the fallback below
        // turns into a quarter-size copy.
        if (scaleMode.equals("3")) {
            this.scale = 0.0f + (random.nextFloat() * 0.3f);
            if (this.scale <= 0.01d) {
                this.scale = 0.1f;
            }
        } else if (scaleMode.equals("2")) {
            this.scale = 0.3f;
        } else if (scaleMode.equals("1")) {
            this.scale = 0.2f;
        } else if (scaleMode.equals("0")) {
            this.scale = 0.1f;
        }

        this.scaledWidth = (int) (bitmap.getWidth() * this.scale);
        this.scaledHeight = (int) (bitmap.getHeight() * this.scale);
        // Also catches tiny sources: a 5px-wide bitmap at scale 0.1 truncates to 0, so both sides
        // become a quarter of the original.
        if (this.scaledWidth == 0 || this.scaledHeight == 0) {
            this.scaledWidth = bitmap.getWidth() / 4;
            this.scaledHeight = bitmap.getHeight() / 4;
        }

        this.bitmap = Bitmap.createScaledBitmap(bitmap, this.scaledWidth, this.scaledHeight, true);
        // startX is drawn from the height argument and startY from the width argument. The sprite
        // begins just above the top edge, at y = -bitmap height.
        this.startX = random.nextFloat() * height;
        this.x = this.startX;
        this.startY = random.nextFloat() * width;
        this.y = -this.bitmap.getHeight();
        this.edgeBound = this.bitmap.getHeight() + width;
        this.stepSize = 8.0f;
        this.active = false;
        this.driftX = random.nextFloat() * 3.0f;
        this.driftY = random.nextFloat() * 2.0f;
        // Shifts driftX from [0, 3) to [-1.5, 1.5), so 2.1 becomes -0.9 and upward sprites can
        // drift either way; driftY stays in [0, 2).
        if (this.driftX >= 1.5d) {
            this.driftX -= 3.0f;
        }
    }

    public void draw(Canvas canvas, Paint paint) {
        canvas.drawBitmap(this.bitmap, this.x, this.y, paint);
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    /**
     * 0 moves left, 1 right and 2 up, and each adds the drift for the other axis. Any other value
     * leaves the sprite in place. The off-screen test on both axes uses the negative bitmap
     * height.
     */
    public void move(int direction) {
        if (direction == 0) {
            float newX = this.x - this.xSpeed;
            this.x = newX;
            this.y += this.driftY;
            if (newX <= (-this.bitmap.getHeight())) {
                this.x = this.edgeBound;
                this.y = this.startY;
            }
        } else if (direction == 1) {
            float newX = this.x + this.xSpeed;
            this.x = newX;
            this.y += this.driftY;
            if (newX >= this.edgeBound) {
                this.x = -this.bitmap.getHeight();
                this.y = this.startY;
            }
        } else if (direction == 2) {
            float newY = this.y - this.ySpeed;
            this.y = newY;
            this.x += this.driftX;
            if (newY <= (-this.bitmap.getHeight())) {
                this.y = this.edgeBound;
                this.x = this.startX;
            }
        }
    }

    public void fleeFrom(float fearX, float fearY) {
        float centerX = this.x + (this.bitmap.getWidth() / 2.0f);
        float centerY = this.y + (this.bitmap.getHeight() / 2.0f);
        // A tie, with the center exactly on the point, counts as left or above, so the sprite
        // moves toward negative x or y.
        if (centerX <= fearX) {
            this.x -= this.stepSize;
            if (centerY <= fearY) {
                this.y -= this.stepSize;
            } else {
                this.y += this.stepSize;
            }
        } else {
            this.x += this.stepSize;
            if (centerY <= fearY) {
                this.y -= this.stepSize;
            } else {
                this.y += this.stepSize;
            }
        }
        // The escape step shrinks each call until the flight ends and it resets.
        this.stepSize = (float) (this.stepSize * 0.9d);
        // Starting from 8, the 20th call brings the step to about 0.97, so a flight lasts 20 calls
        // before the flag clears.
        if (this.stepSize < 1.0f) {
            this.stepSize = 8.0f;
            this.active = false;
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
