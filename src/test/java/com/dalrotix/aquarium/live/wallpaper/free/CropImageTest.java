/*
 * Robolectric tests of the photo crop flow, with native graphics for real pixels and the wallpaper
 * engine shadow so a wallpaper frame can be drawn. The settings row starts a picker, and the
 * picked image goes to CropImage in a 2:3 request. Drags move or resize the area in image pixels,
 * and save writes the crop, whose path settings keep under image1 for the thumbnail and the
 * wallpaper. Each test draws a 300 x 450 picture of colour quarters in a white frame and judges
 * output by the share of pixels near a colour, so scaling blur still passes.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowEngine.class)
public class CropImageTest {
	static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, YELLOW = Color.YELLOW, WHITE = Color.WHITE;

	@Test
	public void pickCropAndSaveShowsThePhotoInSettingsAndWallpaper() throws Exception {
		ActivityController<PhotoAquariumSettingsActivity> controller = Robolectric.buildActivity(PhotoAquariumSettingsActivity.class).setup();
		PhotoAquariumSettingsActivity settings = controller.get();
		// The row index is kept so that the same row's view, with its thumbnail, can be fetched
		// again after the crop.
		int row = clickRow(settings, "bgImagePref");
		IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		Uri picked = Uri.fromFile(quarters());
		// Plays the picker's answer: an OK result carrying a file URI to the drawn picture, after
		// which settings starts the crop screen.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult cropRequest = shadowOf(settings).getNextStartedActivityForResult();
		Intent crop = cropRequest.intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(picked.toString(), crop.getStringExtra("uri_path"));
		// A 2:3 request, the same ratio as the 210 x 315 output checked below.
		assertEquals(2, crop.getIntExtra("aspectX", 0));
		assertEquals(3, crop.getIntExtra("aspectY", 0));

		// the area starts centred at (30,45)-(270,405): the four quarters inside the frame
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		assertEquals(Activity.RESULT_OK, save(cropImage));
		String path = crop.getStringExtra("image-path");
		Bitmap saved = BitmapFactory.decodeFile(path);
		// Scaling the 240 x 360 area to 210 x 315 is a factor of 0.875 on both axes, and the
		// area's centre (150,225) is where the quarters meet, so each quarter of the output holds
		// one colour.
		assertEquals(210, saved.getWidth());
		assertEquals(315, saved.getHeight());
		assertQuarters(saved);
		// The area lies inside the coloured region (20,20)-(280,430), so under 1% of the output
		// pixels are white frame.
		assertTrue(share(saved, new Rect(0, 0, 210, 315), WHITE) < 0.01);

		// the settings screen was recreated while the crop screen was open
		settings = controller.recreate().get();
		// The result goes to the new instance under the first one's request code, so handling it
		// must not depend on fields set before recreation.
		settings.onActivityResult(cropRequest.requestCode, Activity.RESULT_OK, shadowOf(cropImage).getResultIntent());
		assertEquals(path, PreferenceManager.getDefaultSharedPreferences(settings).getString("image1", null));
		ListView list = settings.getListView();
		// Builds the row view anew to read the thumbnail it now shows.
		ImageView thumb = list.getAdapter().getView(row, null, list).findViewById(R.id.recommend_image);
		Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		// 70 is a third of the saved 210 px width.
		assertEquals(70, shown.getWidth());
		assertQuarters(shown);

		// 420 x 630 is twice 210 x 315, the same 2:3 shape, and the check expects the quarters in
		// the same places.
		WallpaperService.Engine engine = WallpaperHost.start(PhotoAquariumService.class, 420, 630);
		// Three frames are run so that the checked bitmap is one the engine drew after becoming
		// visible.
		WallpaperHost.runFrames(engine, 3);
		assertQuarters(WallpaperHost.frame(engine));
	}

	@Test
	public void draggingMovesAndResizesTheAreaOnTheImageAndSaveFollowsIt() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
		CropImage cropImage = Robolectric.buildActivity(CropImage.class, cropIntent(quarters(), out)).setup().get();
		CropImageView view = cropImage.findViewById(R.id.crop_image);
		// selectedArea keeps cropRect in image pixels and drawRect in view pixels; the drags start
		// from drawRect and the checks read cropRect.
		CropArea area = cropImage.selectedArea;
		float[] m = new float[9];
		view.getImageMatrix().getValues(m);
		// A copy, so that later changes to the area leave start as it was.
		RectF start = new RectF(area.cropRect);

		// a view pixel is 1 / m[0] image pixels
		drag(view, area.drawRect.centerX(), area.drawRect.centerY(), -20, -20);
		// The 0.5 tolerance allows for rounding when view pixels become image pixels.
		assertEquals(start.left - 20 / m[0], area.cropRect.left, 0.5);
		assertEquals(start.top - 20 / m[0], area.cropRect.top, 0.5);
		// An unchanged width shows that the drag from the centre moved the area without resizing
		// it.
		assertEquals(start.width(), area.cropRect.width(), 0.01);

		// the corner dragged past the image stops at its border, at 2:3
		RectF moved = new RectF(area.cropRect);
		drag(view, area.drawRect.right, area.drawRect.bottom, 2000, 2000);
		// Only the dragged corner moves; the left edge stays where it was.
		assertEquals(moved.left, area.cropRect.left, 0.01);
		// 450 is the picture's full height.
		assertEquals(450, area.cropRect.bottom, 0.01);
		assertEquals(2f / 3, area.cropRect.width() / area.cropRect.height(), 0.01);

		// the right edge follows the finger, the left edge stays
		RectF grown = new RectF(area.cropRect);
		drag(view, area.drawRect.right, area.drawRect.centerY(), -150, 0);
		assertEquals(grown.left, area.cropRect.left, 0.01);
		// Dragging the middle of the right edge 150 view px left takes 150 / m[0] image px off the
		// width, and the height follows to hold 2:3.
		assertEquals(grown.width() - 150 / m[0], area.cropRect.width(), 0.5);
		assertEquals(2f / 3, area.cropRect.width() / area.cropRect.height(), 0.01);

		// zoomed in now; a long drag up-left stops at the image's corner
		float width = area.cropRect.width();
		drag(view, area.drawRect.centerX(), area.drawRect.centerY(), -2000, -2000);
		// Both zeros are the image's top-left corner, where the move stops however far the finger
		// goes.
		assertEquals(0, area.cropRect.left, 0.01);
		assertEquals(0, area.cropRect.top, 0.01);
		assertEquals(width, area.cropRect.width(), 0.01);

		// about (0,0)-(124,186): the frame's corner, then red
		assertEquals(Activity.RESULT_OK, save(cropImage));
		Bitmap saved = BitmapFactory.decodeFile(out.getPath());
		assertTrue(share(saved, new Rect(0, 0, 25, 25), WHITE) > 0.9);
		// From 45 output px, about 27 image px, the area is red on both axes, because the red
		// quarter runs to (150,225), past the area's far corner.
		assertTrue(share(saved, new Rect(45, 45, 210, 315), RED) > 0.95);
	}

	@Test
	public void anUnreadablePickOrUnwritablePathEndsCanceled() throws Exception {
		File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
		Files.write(text.toPath(), "not an image".getBytes());
		// Text bytes cannot be decoded as an image, and the screen ends during setup, before any
		// click.
		CropImage unreadable = Robolectric.buildActivity(CropImage.class, cropIntent(text, new File(text + ".jpg"))).setup().get();
		assertTrue(unreadable.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());

		// Nothing creates the folder named none, and the save is expected to end canceled.
		File noFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none/out.jpg");
		CropImage unwritable = Robolectric.buildActivity(CropImage.class, cropIntent(quarters(), noFolder)).setup().get();
		assertEquals(Activity.RESULT_CANCELED, save(unwritable));
		assertTrue(unwritable.isFinishing());
	}

	@Test
	public void destroyingTheScreenWhileItSavesDismissesTheDialog() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.jpg");
		ActivityController<CropImage> controller = Robolectric.buildActivity(CropImage.class, cropIntent(quarters(), out)).setup();
		// Starts the save, which shows a progress dialog.
		controller.get().findViewById(R.id.crop_save).performClick();
		Dialog saving = ShadowDialog.getLatestDialog();
		// The screen is torn down while the save is still under way.
		controller.pause().stop().destroy();
		assertFalse(saving.isShowing());
		// Polls up to 500 x 10 ms, 5 s in all, idling the main looper so the save's completion,
		// posted there, can run.
		for (int i = 0; i < 500 && !controller.get().isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		// A non-empty file shows that the save ran to its end after the screen was destroyed.
		assertTrue(out.length() > 0);
	}

	@Test
	public void cancelLeavesTheStoredPhotoAsItWas() throws Exception {
		PhotoAquariumSettingsActivity settings = Robolectric.buildActivity(PhotoAquariumSettingsActivity.class).setup().get();
		clickRow(settings, "bgImagePref");
		IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(quarters())));
		Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
		// an earlier crop sits at the same path
		File stored = new File(crop.getStringExtra("image-path"));
		// Keeps the exact bytes of the earlier crop for comparison after the cancel.
		byte[] before = write(solid(GREEN), stored, Bitmap.CompressFormat.JPEG);
		// commit writes synchronously, so the preference is set before the crop screen opens.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("image1", stored.getPath()).commit();

		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		cropImage.findViewById(R.id.crop_discard).performClick();
		assertTrue(cropImage.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropImage).getResultCode());
		// Settings gets the canceled result in the same way Android would deliver it.
		shadowOf(settings).receiveResult(crop, Activity.RESULT_CANCELED, shadowOf(cropImage).getResultIntent());

		assertEquals(stored.getPath(), PreferenceManager.getDefaultSharedPreferences(settings).getString("image1", null));
		// Equal bytes show that the file at the shared path was not touched.
		assertArrayEquals(before, Files.readAllBytes(stored.toPath()));
	}

	/**
	 * Builds a crop request without the settings screen: the picked file as a URI under uri_path,
	 * the output under image-path, a 2:3 aspect and a 210 x 315 output.
	 */
	static Intent cropIntent(File picked, File out) {
		return new Intent(RuntimeEnvironment.getApplication(), CropImage.class).putExtra("image-path", out.getPath())
				.putExtra("uri_path", Uri.fromFile(picked).toString()).putExtra("scale", true)
				.putExtra("aspectX", 2).putExtra("aspectY", 3).putExtra("outputX", 210).putExtra("outputY", 315);
	}

	/**
	 * Scans the adapter rows in order and clicks the first Preference whose key matches, skipping
	 * rows of other kinds, and returns that row's position.
	 */
	static int clickRow(PhotoAquariumSettingsActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; ; i++) {
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return i;
			}
		}
	}

	static void drag(CropImageView view, float x, float y, float dx, float dy) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
		// Idles for one simulated second so that work the view posted during the touch runs before
		// the checks.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void touch(CropImageView view, int action, float x, float y) {
		// Down and event times are 0 with no meta state; the view handles the event at once, so it
		// can be recycled right after.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	/** Clicks save, waits for the worker and the screen to finish; returns the result code. */
	static int save(CropImage cropImage) throws InterruptedException {
		cropImage.findViewById(R.id.crop_save).performClick();
		// Up to 500 polls of 10 ms, 5 s in all; each idle lets the worker's completion, posted to
		// the main looper, finish the screen.
		for (int i = 0; i < 500 && !cropImage.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		// If the wait runs out, this returns whatever result code the screen holds by then.
		return shadowOf(cropImage).getResultCode();
	}

	/** A 300x450 picture: red, green / blue, yellow quarters in a 20 px white frame. */
	static File quarters() throws Exception {
		Bitmap b = solid(WHITE);
		Canvas canvas = new Canvas(b);
		Paint paint = new Paint();
		int[] colors = {RED, GREEN, BLUE, YELLOW};
		// The seams sit at x 150 and y 225, the picture's centre, so a crop centred on the picture
		// splits into four equal colour blocks.
		Rect[] rects = {new Rect(20, 20, 150, 225), new Rect(150, 20, 280, 225), new Rect(20, 225, 150, 430), new Rect(150, 225, 280, 430)};
		for (int i = 0; i < 4; i++) {
			paint.setColor(colors[i]);
			canvas.drawRect(rects[i], paint);
		}
		// The file name is the same on each call, so a later call replaces the earlier picture.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// PNG is lossless, so the picked picture keeps its exact colours.
		write(b, file, Bitmap.CompressFormat.PNG);
		return file;
	}

	static Bitmap solid(int color) {
		Bitmap b = Bitmap.createBitmap(300, 450, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	static byte[] write(Bitmap b, File file, Bitmap.CompressFormat format) throws Exception {
		// Creates any missing parent folders so the stream can open the file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 90 affects JPEG output; PNG ignores it.
			b.compress(format, 90, out);
		}
		// Reads the bytes back so a caller can compare the file later.
		return Files.readAllBytes(file.toPath());
	}

	/** Each quarter of b (inset from the seams) shows the matching colour of quarters(). */
	static void assertQuarters(Bitmap b) {
		int w = b.getWidth(), h = b.getHeight();
		// Each box spans 10% to 40% or 60% to 90% of an axis, clear of the seams at 50% and of the
		// edges. For 210 x 315, red is checked in (21,31)-(84,126).
		assertTrue(share(b, new Rect(w / 10, h / 10, w * 4 / 10, h * 4 / 10), RED) > 0.8);
		assertTrue(share(b, new Rect(w * 6 / 10, h / 10, w * 9 / 10, h * 4 / 10), GREEN) > 0.8);
		assertTrue(share(b, new Rect(w / 10, h * 6 / 10, w * 4 / 10, h * 9 / 10), BLUE) > 0.8);
		assertTrue(share(b, new Rect(w * 6 / 10, h * 6 / 10, w * 9 / 10, h * 9 / 10), YELLOW) > 0.8);
	}

	/** The share of pixels in r within 60 of color on every channel. */
	static float share(Bitmap b, Rect r, int color) {
		int near = 0;
		for (int y = r.top; y < r.bottom; y++) {
			for (int x = r.left; x < r.right; x++) {
				int p = b.getPixel(x, y);
				// A pixel counts only when red, green and blue are each within 60; alpha is not
				// compared.
				if (Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
						&& Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
					near++;
				}
			}
		}
		// The float cast makes this real division; an empty r gives 0f / 0, which is NaN and fails
		// any > or < check.
		return (float) near / (r.width() * r.height());
	}
}
