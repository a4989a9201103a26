/*
 * Runs a live wallpaper engine that draws a scaled background, then left-moving fish, right-moving
 * fish and bubbles, and redraws every frameDelay ms while visible. Settings come from the default
 * SharedPreferences through the key fields, which a subclass can replace. onSurfaceChanged fixes
 * the size and builds the sprites, drawFrame keeps the Handler loop going, and onVisibilityChanged
 * or onSurfaceDestroyed stops it. Touches mark nearby sprites, which then flee.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The side aquarium: fish swim left and right across the chosen background while bubbles drift,
 * all as LeafSettingsActivity sets them. PhotoAquariumService runs the same engine on its own keys.
 */
public class LeafFallingService extends WallpaperService {
	private static final int[] BACKGROUNDS = {R.drawable.slidebg1, R.drawable.slidebg2, R.drawable.slidebg3,
			R.drawable.slidebg4, R.drawable.slidebg5, R.drawable.slidebg6, R.drawable.slidebg7};

	// Preference keys; PhotoAquariumService replaces them with its own.
	String backgroundKey = "back_ground", numberKey = "leaf_number", speedKey = "leaf_falling_speed",
			directionKey = "fish_direction", leftKey = "selectedleft", rightKey = "selectedright",
			sizeKey = "fish_size", bubbleOnKey = "bubble_onoff", touchBubbleKey = "touchbubble",
			bubbleDirectionKey = "bubble_direction", bubbleSizeKey = "bubble_size", bubbleNumberKey = "bubblenumber";

	@Override
	public Engine onCreateEngine() {
		return new AquariumEngine();
	}

	/** The chosen background picture, 0..6 selecting slidebg1..7. */
	Bitmap loadBackground(SharedPreferences prefs) {
		// parseInt throws on a non-numeric value, and an index past the array throws too; the
		// full-size bitmap is scaled to the surface by setBackground.
		return BitmapFactory.decodeResource(getResources(), BACKGROUNDS[Integer.parseInt(prefs.getString(backgroundKey, "0"))]);
	}

	/** True when the background must be loaded again before the next frame. */
	boolean backgroundPending() {
		// The base class always answers false, so only an override makes drawFrame reload the
		// background.
		return false;
	}

	private class AquariumEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final ArrayList<DriftingSprite> leftFish = new ArrayList<>(), rightFish = new ArrayList<>(),
				bubbles = new ArrayList<>();
		private final Handler handler = new Handler();
		/**
		 * A single Runnable instance lets removeCallbacks cancel exactly the pending frame.
		 */
		private final Runnable drawRunner = this::drawFrame;
		private final Paint paint = new Paint();
		private final Random random = new Random();
		private SharedPreferences prefs;
		private Bitmap[] leftImages, rightImages, bubbleImages;
		private Bitmap background;
		private int width, height, frameDelay, bubbleDirection;
		private float touchX, touchY;
		private boolean visible, touchBubble;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			leftImages = decode(R.drawable.ic_left1, R.drawable.ic_left2, R.drawable.ic_left3, R.drawable.ic_left4, R.drawable.ic_left5);
			rightImages = decode(R.drawable.ic_right1, R.drawable.ic_right2, R.drawable.ic_right3, R.drawable.ic_right4, R.drawable.ic_right5);
			bubbleImages = decode(R.drawable.bottom1, R.drawable.bottom2, R.drawable.bottom3, R.drawable.bottom4, R.drawable.bottom5);
			prefs = PreferenceManager.getDefaultSharedPreferences(LeafFallingService.this);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// Only speed, bubble direction and the touch flag are read here; the background and
			// sprites wait for onSurfaceChanged, which supplies the size they need.
			readSettings();
			setTouchEventsEnabled(true);
		}

		private Bitmap[] decode(int... ids) {
			Bitmap[] images = new Bitmap[ids.length];
			for (int i = 0; i < ids.length; i++)
				images[i] = BitmapFactory.decodeResource(getResources(), ids[i]);
			return images;
		}

		@Override
		public void onDestroy() {
			handler.removeCallbacks(drawRunner);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			setBackground();
			buildSprites();
			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			visible = false;
			handler.removeCallbacks(drawRunner);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				// Reloaded each time it is shown: another engine may have taken a new photo meanwhile.
				setBackground();
				drawFrame();
			} else
				handler.removeCallbacks(drawRunner);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchX = event.getX();
				touchY = event.getY();
				markNearTouch(leftFish);
				markNearTouch(rightFish);
				if (touchBubble)
					markNearTouch(bubbles);
			}
		}

		/** Marks the sprites whose centre lies within 80 px of the touch on both axes; they flee from it. */
		private void markNearTouch(ArrayList<DriftingSprite> sprites) {
			for (DriftingSprite sprite : sprites) {
				// For example, a 60×40 sprite at (100, 200) has its centre at (130, 220), so a
				// touch at (200, 300) is 70 and 80 away and marks it.
				float x = sprite.getX() + sprite.getBitmap().getWidth() / 2f;
				float y = sprite.getY() + sprite.getBitmap().getHeight() / 2f;
				if (Math.abs(x - touchX) <= 80 && Math.abs(y - touchY) <= 80)
					sprite.setActive(true);
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Every change re-reads the speed, bubble direction and touch flag; the key then
			// decides whether the background or the sprites are rebuilt, and other keys need
			// nothing more.
			readSettings();
			if (backgroundKey.equals(key))
				setBackground();
			else if (Arrays.asList(numberKey, directionKey, leftKey, rightKey, sizeKey, bubbleOnKey, bubbleSizeKey, bubbleNumberKey).contains(key))
				buildSprites();
		}

		private void readSettings() {
			// The value is the delay in ms between frames, so a larger value animates more slowly.
			frameDelay = Integer.parseInt(prefs.getString(speedKey, "15"));
			bubbleDirection = Integer.parseInt(prefs.getString(bubbleDirectionKey, "2"));
			touchBubble = prefs.getBoolean(touchBubbleKey, true);
		}

		private void setBackground() {
			background = Bitmap.createScaledBitmap(loadBackground(prefs), width, height, true);
		}

		/** Direction 0 sends every fish left, 1 every fish right, 2 half each way. */
		private void buildSprites() {
			leftFish.clear();
			rightFish.clear();
			bubbles.clear();
			int count = Integer.parseInt(prefs.getString(numberKey, "20"));
			int direction = Integer.parseInt(prefs.getString(directionKey, "2"));
			// For example, count 7 with direction 2 gives 3 left and 4 right fish, because the
			// integer division rounds down.
			int left = direction == 0 ? count : direction == 1 ? 0 : count / 2;
			String size = prefs.getString(sizeKey, "3");
			addSprites(leftFish, left, leftImages, prefs.getString(leftKey, "0"), size);
			addSprites(rightFish, count - left, rightImages, prefs.getString(rightKey, "0"), size);
			// The bubble count is read as an int, while the other settings are stored as strings.
			if (prefs.getBoolean(bubbleOnKey, true))
				addSprites(bubbles, prefs.getInt(bubbleNumberKey, 20), bubbleImages, "0", prefs.getString(bubbleSizeKey, "3"));
		}

		/** Choice "0" mixes the images; "1".."5" uses that one. */
		private void addSprites(ArrayList<DriftingSprite> sprites, int count, Bitmap[] images, String choice, String size) {
			for (int i = 0; i < count; i++) {
				// Choice n selects index n - 1.
				int image = choice.equals("0") ? random.nextInt(images.length) : Integer.parseInt(choice) - 1;
				sprites.add(new DriftingSprite(images[image], height, width, size));
			}
		}

		private void drawFrame() {
			// Checked on every frame, so a pending photo shows without waiting for a visibility
			// change.
			if (backgroundPending())
				setBackground();
			SurfaceHolder holder = getSurfaceHolder();
			// lockCanvas gives null while the surface isn't ready; the frame is then skipped but
			// the next one is still scheduled.
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				canvas.drawBitmap(background, 0, 0, paint);
				drawSprites(canvas, leftFish, 0);
				drawSprites(canvas, rightFish, 1);
				drawSprites(canvas, bubbles, bubbleDirection);
				holder.unlockCanvasAndPost(canvas);
			}
			// Removing first keeps at most one frame queued when drawFrame is also called from
			// onSurfaceChanged or onVisibilityChanged.
			handler.removeCallbacks(drawRunner);
			if (visible)
				handler.postDelayed(drawRunner, frameDelay);
		}

		/** A marked sprite flees from the touch instead of moving on. */
		private void drawSprites(Canvas canvas, ArrayList<DriftingSprite> sprites, int direction) {
			for (DriftingSprite sprite : sprites) {
				if (sprite.isActive())
					sprite.fleeFrom(touchX, touchY);
				else
					sprite.move(direction);
				sprite.draw(canvas, paint);
			}
		}
	}
}
