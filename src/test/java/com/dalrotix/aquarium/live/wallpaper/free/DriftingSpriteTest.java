/*
 * Robolectric tests of DriftingSprite on a 100 x 60 bitmap: edge wrapping for each move direction,
 * fleeing from a point with a shrinking step, and the scale modes, all read back through getX,
 * getY and getBitmap.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriftingSpriteTest {
	private final Bitmap image = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);

	/** Screen 200 x 300 passed as the wallpapers pass it (height first); mode "2" makes it 30 x 18. */
	private DriftingSprite sprite() {
		return new DriftingSprite(image, 300, 200, "2");
	}

	@Test
	public void spriteFullyPastAnEdgeWrapsToTheOtherSide() {
		DriftingSprite left = sprite();
		float before;
		do {
			before = left.getX();
			left.move(0);
		} while (left.getX() < before);
		// x wraps to 318. before - 4 <= -18 means the x before the wrapping move was at most -14.
		assertEquals(18 + 300, left.getX(), 0);
		assertTrue(before - 4 <= -18 && left.getY() >= 0 && left.getY() < 300);

		DriftingSprite right = sprite();
		do {
			before = right.getX();
			right.move(1);
		} while (right.getX() > before);
		assertEquals(-18, right.getX(), 0);

		DriftingSprite up = sprite();
		up.move(2);
		// A single move(2) lands y on 318.
		assertEquals(18 + 300, up.getY(), 0);

		float x = up.getX(), y = up.getY();
		// Direction 3 leaves the position unchanged.
		up.move(3);
		assertEquals(x, up.getX(), 0);
		assertEquals(y, up.getY(), 0);
	}

	@Test
	public void fleeStepsAwayShrinkingUntilItEnds() {
		DriftingSprite sprite = sprite();
		sprite.setActive(true);
		float x = sprite.getX(), y = sprite.getY();
		sprite.fleeFrom(x - 50, y - 50);
		// The point lies up-left, so the sprite steps 8 px down-right on each axis. The next step,
		// away from a point down-right, is 7.2, which is 0.9 of the first.
		assertEquals(x + 8, sprite.getX(), 0.001);
		assertEquals(y + 8, sprite.getY(), 0.001);
		sprite.fleeFrom(x + 100, y + 100);
		assertEquals(x + 8 - 7.2f, sprite.getX(), 0.001);
		assertEquals(y + 8 - 7.2f, sprite.getY(), 0.001);
		// the 20th step would be under 1 px: the flight ends and the step resets to 8
		for (int step = 3; step <= 20; step++) {
			assertTrue(sprite.isActive());
			sprite.fleeFrom(x, y);
		}
		assertTrue(!sprite.isActive());
		sprite.setActive(true);
		x = sprite.getX();
		sprite.fleeFrom(x - 50, y);
		assertEquals(x + 8, sprite.getX(), 0.001);
	}

	@Test
	public void scaleModesSizeTheSprite() {
		String[] modes = {"0", "1", "2"};
		for (int i = 0; i < modes.length; i++) {
			Bitmap scaled = new DriftingSprite(image, 300, 200, modes[i]).getBitmap();
			// Modes 0 to 2 give 10 x 6, 20 x 12 and 30 x 18: a tenth, a fifth and three tenths of
			// 100 x 60.
			assertEquals(10 * (i + 1), scaled.getWidth());
			assertEquals(6 * (i + 1), scaled.getHeight());
		}
		for (int i = 0; i < 50; i++) {
			// Mode 3 varies between sprites, so 50 tries check that the width stays within 1 to
			// 29.
			int width = new DriftingSprite(image, 300, 200, "3").getBitmap().getWidth();
			assertTrue(width >= 1 && width < 30);
		}
		// an unknown mode scales to nothing, which falls back to a quarter of the image
		assertEquals(25, new DriftingSprite(image, 300, 200, "7").getBitmap().getWidth());
	}
}
