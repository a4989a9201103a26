/*
 * Drives the three wallpaper engines through WallpaperHost and checks what they draw and how their
 * sprites move. Settings are stored in the default shared preferences, and the results are read by
 * counting pixels of a frame or by reading the engines' private sprite lists through reflection.
 * Settings written before start() are read when the engine is created, while settings written
 * later must reach an engine that is already running. A drawable is recognised in a frame by its
 * centre colour covering a large share of the pixels.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The three wallpapers, run by WallpaperHost on a 200 x 300 surface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperServicesTest {
	/**
	 * The frame holds 60,000 pixels, so W * H / 3 = 20,000 is the share the tests require a
	 * background to cover.
	 */
	private static final int W = 200, H = 300;
	/**
	 * Every test writes its settings here, and the tests rely on commits to this store reaching
	 * the engines and settings screens.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Takes the pixel at the bitmap's centre as the drawable's signature colour; for a 100 x 50
	 * bitmap that is pixel (50, 25).
	 */
	static int colour(int drawable) {
		Bitmap b = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * Counts pixels whose red, green and blue each lie within tolerance of the colour, ignoring
	 * alpha. With tolerance 8 and colour (200, 30, 30), a pixel (205, 25, 38) counts but (209, 30,
	 * 30) does not.
	 */
	static int count(Bitmap frame, int colour, int tolerance) {
		int n = 0;
		for (int x = 0; x < frame.getWidth(); x++)
			for (int y = 0; y < frame.getHeight(); y++) {
				int p = frame.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(colour)) <= tolerance && Math.abs(Color.green(p) - Color.green(colour)) <= tolerance
						&& Math.abs(Color.blue(p) - Color.blue(colour)) <= tolerance)
					n++;
			}
		return n;
	}

	/** The engine's sprite list of that name (the engines keep them private). */
	@SuppressWarnings("unchecked")
	static List<DriftingSprite> sprites(WallpaperService.Engine engine, String name) throws Exception {
		// getDeclaredField looks only at the engine's own class and not its superclasses. Each
		// call reads the field afresh, so it returns whatever list the engine holds at that
		// moment.
		Field field = engine.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (List<DriftingSprite>) field.get(engine);
	}

	@Test
	public void eachWallpaperDrawsItsChosenBackgroundAndSprites() {
		// Each stored value is one below the drawable suffix: "3" is expected to give slidebg4,
		// "4" slidebg5 and "5" slidebg6. The key order matches the services array below.
		prefs.edit().putString("back_ground2", "3").putString("back_ground", "4").putString("back_ground1", "5").commit();
		Class<?>[] services = {FishFallingService.class, LeafFallingService.class, PhotoAquariumService.class};
		int[] backgrounds = {R.drawable.slidebg4, R.drawable.slidebg5, R.drawable.slidebg6};
		for (int i = 0; i < 3; i++) {
			WallpaperService.Engine engine = WallpaperHost.start(services[i].asSubclass(WallpaperService.class), W, H);
			// 200 frames let the sprites spread out before the frame is read.
			WallpaperHost.runFrames(engine, 200);
			int background = count(WallpaperHost.frame(engine), colour(backgrounds[i]), 0);
			// Exact matches must exceed 20,000 pixels yet stay below 59,900, so at least 100
			// pixels show something other than the background.
			assertTrue(services[i].getSimpleName(), background > W * H / 3 && background < W * H - 100);
		}
	}

	/** Each sprite has the given width and image, and one frame moved it that way or wrapped it past the edge. */
	private static void assertSprites(WallpaperService.Engine engine, List<DriftingSprite> sprites, int count, int width, int image, int direction) {
		assertEquals(count, sprites.size());
		float[] before = new float[count];
		for (int i = 0; i < count; i++)
			before[i] = sprites.get(i).getX();
		// Only one frame runs, so each sprite either stepped once in its direction or wrapped.
		// Direction 0 is leftward, where a wrap lands beyond the right edge; 1 is rightward, where
		// a wrap lands left of 0.
		WallpaperHost.runFrames(engine, 1);
		for (int i = 0; i < count; i++) {
			Bitmap bitmap = sprites.get(i).getBitmap();
			assertEquals(width, bitmap.getWidth());
			// Passing image 0 skips the colour check, as for bubbles.
			if (image != 0)
				assertEquals(colour(image), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
			float x = sprites.get(i).getX();
			assertTrue(direction == 0 ? x < before[i] || x > W : x > before[i] || x < 0);
		}
	}

	@Test
	public void sideSpritesFollowNumberSizeImageAndDirection() throws Exception {
		// fish_size "2" is expected to give 90-pixel-wide fish and bubble_size "0" 20-pixel
		// bubbles. bubblenumber is stored as an int, unlike the string-valued lists.
		prefs.edit().putString("leaf_number", "10").putString("fish_direction", "0").putString("selectedleft", "3")
				.putString("fish_size", "2").putInt("bubblenumber", 5).putString("bubble_direction", "1")
				.putString("bubble_size", "0").commit();
		WallpaperService.Engine engine = WallpaperHost.start(LeafFallingService.class, W, H);
		assertTrue(sprites(engine, "rightFish").isEmpty());
		// Direction "0" puts all ten fish on the left, moving left, with the ic_left3 image chosen
		// by selectedleft "3".
		assertSprites(engine, sprites(engine, "leftFish"), 10, 90, R.drawable.ic_left3, 0);
		assertSprites(engine, sprites(engine, "bubbles"), 5, 20, 0, 1);

		// The engine is not restarted and no frame runs before the sizes are checked, so the
		// running engine must already hold the new lists when commit returns.
		prefs.edit().putString("fish_direction", "2").putString("selectedright", "5").putBoolean("bubble_onoff", false).commit();
		// With direction "2" the ten fish are split five and five between the two sides.
		assertSprites(engine, sprites(engine, "leftFish"), 5, 90, R.drawable.ic_left3, 0);
		assertSprites(engine, sprites(engine, "rightFish"), 5, 90, R.drawable.ic_right5, 1);
		assertTrue(sprites(engine, "bubbles").isEmpty());
	}

	@Test
	public void settingsChangesReachRunningWallpapers() throws Exception {
		String[] keys = {"back_ground2", "back_ground", "back_ground1"};
		Class<?>[] services = {FishFallingService.class, LeafFallingService.class, PhotoAquariumService.class};
		for (int i = 0; i < 3; i++) {
			WallpaperService.Engine engine = WallpaperHost.start(services[i].asSubclass(WallpaperService.class), W, H);
			// Two frames draw the old background first, so the later check shows the change
			// reached a running engine.
			WallpaperHost.runFrames(engine, 2);
			prefs.edit().putString(keys[i], "6").commit();
			WallpaperHost.runFrames(engine, 1);
			// Value "6" on each service's own key is expected to switch the background to
			// slidebg7.
			assertTrue(count(WallpaperHost.frame(engine), colour(R.drawable.slidebg7), 0) > W * H / 3);
		}
		WallpaperService.Engine photo = WallpaperHost.start(PhotoAquariumService.class, W, H);
		prefs.edit().putString("leaf_number2", "40").putString("fish_direction2", "1").putString("fish_size2", "0").commit();
		// Expects forty right-moving fish, 30 pixels wide for size "0", on this wallpaper's own
		// keys; their image is not checked.
		assertSprites(photo, sprites(photo, "rightFish"), 40, 30, 0, 1);
		prefs.edit().putString("leaf_falling_speed1", "50").commit();
		// This frame runs before timing starts, so the measured gap lies between two frames that
		// both follow the change.
		WallpaperHost.runFrames(photo, 1);
		long start = SystemClock.uptimeMillis();
		WallpaperHost.runFrames(photo, 1);
		// The stored "50" is expected to become exactly 50 ms of uptime between frames.
		assertEquals(50, SystemClock.uptimeMillis() - start);
	}

	/** Touches 5 px up-left of the sprite's centre: it is marked and steps down-right, away from the touch. */
	private static void assertFleesFromTouch(WallpaperService.Engine engine, DriftingSprite sprite) {
		// For a 90-pixel-wide sprite at x = 100, the touch lands at x = 140.
		WallpaperHost.touch(engine, sprite.getX() + sprite.getBitmap().getWidth() / 2f - 5, sprite.getY() + sprite.getBitmap().getHeight() / 2f - 5);
		assertTrue(sprite.isActive());
		float x = sprite.getX(), y = sprite.getY();
		WallpaperHost.runFrames(engine, 1);
		// Each coordinate must grow by at least 8 in one frame.
		assertTrue(sprite.getX() >= x + 8 && sprite.getY() >= y + 8);
	}

	@Test
	public void touchMarksNearbySpritesAndTheyFlee() throws Exception {
		PreferenceActivity settings = Robolectric.buildActivity(FishSettingsActivity.class).setup().get();
		// The tap toggles the checkbox behind touchbubble2, and a touched bubble then stays
		// unmarked. The second tap toggles it back and marking returns.
		WallpaperSettingsTest.click(settings, "touchbubble2");
		WallpaperService.Engine fish = WallpaperHost.start(FishFallingService.class, W, H);
		WallpaperHost.runFrames(fish, 10);
		DriftingSprite fishBubble = sprites(fish, "bubbles").get(0);
		// Touching one pixel inside the bubble's top-left corner would mark it if touch were on.
		WallpaperHost.touch(fish, fishBubble.getX() + 1, fishBubble.getY() + 1);
		assertFalse(fishBubble.isActive());
		WallpaperSettingsTest.click(settings, "touchbubble2");
		assertFleesFromTouch(fish, fishBubble);

		// With touchbubble off, the side wallpaper leaves a touched bubble unmarked while its fish
		// still flee, so the option covers bubbles only.
		prefs.edit().putBoolean("touchbubble", false).commit();
		WallpaperService.Engine side = WallpaperHost.start(LeafFallingService.class, W, H);
		DriftingSprite bubble = sprites(side, "bubbles").get(0);
		WallpaperHost.touch(side, bubble.getX() + 1, bubble.getY() + 1);
		assertFalse(bubble.isActive());
		assertFleesFromTouch(side, sprites(side, "leftFish").get(0));
	}

	@Test
	public void hiddenWallpapersDrawNoMoreFrames() {
		Class<?>[] services = {FishFallingService.class, LeafFallingService.class, PhotoAquariumService.class};
		for (Class<?> service : services) {
			WallpaperService.Engine engine = WallpaperHost.start(service.asSubclass(WallpaperService.class), W, H);
			WallpaperHost.runFrames(engine, 3);
			WallpaperHost.setVisible(engine, false);
			// The count is taken after hiding, so a frame drawn while hiding is not counted.
			int frames = WallpaperHost.frameCount(engine);
			WallpaperHost.runFrames(engine, 5);
			assertEquals(frames, WallpaperHost.frameCount(engine));
		}
	}

	@Test
	public void photoWallpaperShowsTheCroppedPhotoOnceSaved() throws Exception {
		WallpaperService.Engine engine = WallpaperHost.start(PhotoAquariumService.class, W, H);
		int red = Color.rgb(200, 30, 30);
		// A solid red photo is saved as JPEG, and the tolerance of 8 in the counts allows for
		// compression shifting the channels.
		Bitmap photo = Bitmap.createBitmap(21, 31, Bitmap.Config.ARGB_8888);
		photo.eraseColor(red);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "aqua_temp_photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		prefs.edit().putString("image1", file.getPath()).commit();
		// Storing the path alone does not load the photo: no red appears until photoPending is
		// set.
		WallpaperHost.runFrames(engine, 1);
		assertEquals(0, count(WallpaperHost.frame(engine), red, 8));

		PhotoAquariumService.photoPending = true;
		WallpaperHost.runFrames(engine, 1);
		assertTrue(count(WallpaperHost.frame(engine), red, 8) > W * H / 3);
		// The flag is cleared once the photo has been taken in.
		assertFalse(PhotoAquariumService.photoPending);

		// Hidden while the settings' preview engine takes the next photo, saved under the same name.
		WallpaperHost.setVisible(engine, false);
		int blue = Color.rgb(30, 30, 200);
		photo.eraseColor(blue);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		PhotoAquariumService.photoPending = true;
		// A second engine runs a frame with the flag set while the first engine stays hidden.
		WallpaperHost.runFrames(WallpaperHost.start(PhotoAquariumService.class, W, H), 1);
		WallpaperHost.setVisible(engine, true);
		// No frame runs on the first engine after it is shown again, so the new photo must be
		// drawn by the time it becomes visible.
		assertTrue(count(WallpaperHost.frame(engine), blue, 8) > W * H / 3);
	}
}
