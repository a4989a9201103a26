/*
 * Covers the newer exit page. Back on MainActivity opens the page for a result, and its Exit
 * button finishes both activities. Its six app tiles come either from the lists built into
 * AdSyncTask or from a synced .PromoData/scripts/pd_exitAds.txt under the storage folder. The rate
 * dialog sends no rating or a high rating to the store page of the app's own package, and a rating
 * of three to an email feedback chooser. Helpers open the dialog by clicking rate_us and idling
 * 100 ms, and tap the star bar at the centre of a given star.
 */
package com.dalrotix.aquarium.live.wallpaper.free.exitpage_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.dalrotix.aquarium.live.wallpaper.free.activities.FragmentDrawer;
import com.dalrotix.aquarium.live.wallpaper.free.activities.MainActivity;
import com.dalrotix.aquarium.live.wallpaper.free.ratingbar.SimpleRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import promo.ads.AdSyncTask;
import utils.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

	@Test
	public void backOpensTheExitPageWhoseExitFinishesItAndMainActivity() {
		// The flag is static, so it is reset before MainActivity is built, whatever an earlier
		// test left in it.
		FragmentDrawer.drawerShownOnce = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onBackPressed();
		// Back must start the exit page for a result; the intent is kept so a result can be handed
		// back to main later.
		ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ExitActivity.class.getName(), opened.intent.getComponent().getClassName());

		// Built from the intent that main sent; with no synced file, tile 1 shows appTitles[0] and
		// tile 6 shows appTitles[5].
		ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, opened.intent).setup().get();
		assertEquals(AdSyncTask.appTitles[0], title(exit, R.id.app_title_1));
		assertEquals(AdSyncTask.appTitles[5], title(exit, R.id.app_title_6));
		// The second tile opens storeUrls[1]: the array index is one less than the tile number.
		exit.findViewById(R.id.app_image_2).performClick();
		assertEquals(AdSyncTask.storeUrls[1], shadowOf(exit).getNextStartedActivity().getDataString());

		exit.findViewById(R.id.exit).performClick();
		assertTrue(exit.isFinishing());
		// Handing RESULT_CANCELED back to main, as the finished exit page would, must make main
		// finish too.
		shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void syncedExitFileGivesTitlesIconsAndLinks() throws Exception {
		File dir = new File(StorageUtils.getStorageDir(RuntimeEnvironment.getApplication()), ".PromoData");
		File icon = new File(dir, "apps/a.png");
		icon.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(icon)) {
			// This test runs in NATIVE graphics mode, so a real 6 by 6 PNG is written; an icon
			// width of 6 shows the tile decoded this file.
			Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Six entries, all pointing at the same icon file; entry i is named "Exit i" and its store
		// link ends in "exiti".
		StringBuilder ads = new StringBuilder("{\"exit_ads\":[");
		for (int i = 1; i <= 6; i++) {
			ads.append(i > 1 ? "," : "").append("{\"app_name\":\"Exit ").append(i)
					.append("\",\"app_icon_link\":\"a.png\",\"local_path_for_app_icon\":\"").append(icon.getAbsolutePath())
					.append("\",\"app_play_store_link\":\"market://details?id=exit").append(i).append("\",\"version_number\":1}");
		}
		// The path where the page looks for synced exit ads.
		File file = new File(dir, "scripts/pd_exitAds.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ads.append("]}").toString().getBytes());
		ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
		assertEquals("Exit 6", title(exit, R.id.app_title_6));
		ImageView image = exit.findViewById(R.id.app_image_6);
		assertEquals(6, image.getDrawable().getIntrinsicWidth());
		image.performClick();
		// The sixth tile opens the sixth entry's link, so tiles map to entries in order.
		assertEquals("market://details?id=exit6", shadowOf(exit).getNextStartedActivity().getDataString());
	}

	@Test
	public void rateDialogSendsHighOrNoRatingToTheStoreAndLowRatingToFeedback() {
		// an activity context tied to a display, as Android gives (the feedback mail reads the screen size)
		System.setProperty("robolectric.createActivityContexts", "true");
		ExitActivity exit;
		try {
			exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
		} finally {
			// Cleared in finally, so later tests get default contexts even if setup throws.
			System.clearProperty("robolectric.createActivityContexts");
		}
		// The store link for the app's own package; both the no-rating path and the high-rating
		// path must open it.
		String store = "market://details?id=" + exit.getPackageName();

		Dialog dialog = openRateDialog(exit);
		// Tapping before any rating goes straight to the store and closes the dialog.
		dialog.findViewById(R.id.rate_5_stars).performClick();
		assertEquals(store, shadowOf(exit).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());

		dialog = openRateDialog(exit);
		// A 3-star rating switches the button text to feedback and its action to a chooser whose
		// inner intent has type message/rfc822.
		rate(dialog, 3);
		TextView submit = dialog.findViewById(R.id.rate_5_stars);
		assertEquals(exit.getString(R.string.feedback), submit.getText().toString());
		submit.performClick();
		Intent chooser = shadowOf(exit).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// Rating 5 in the same dialog switches the button back to rate_5_star and to the store
		// link.
		rate(dialog, 5);
		assertEquals(exit.getString(R.string.rate_5_star), submit.getText().toString());
		submit.performClick();
		assertEquals(store, shadowOf(exit).getNextStartedActivity().getDataString());
	}

	private static Dialog openRateDialog(ExitActivity exit) {
		exit.findViewById(R.id.rate_us).performClick();
		// The dialog appears through posted work, so the looper runs 100 ms of simulated time
		// before the latest dialog is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Touches the star bar at the given star, as a user does. */
	private static void rate(Dialog dialog, int stars) {
		SimpleRatingBar bar = dialog.findViewById(R.id.simple_rating_bar);
		assertNotNull(bar);
		// This is the star area's width without padding. A tap for s stars lands (s - 0.5)/5 of
		// the way across it; for a width of 500 and 3 stars, x is the left padding plus 250.
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float x = bar.getPaddingLeft() + width * (stars - 0.5f) / 5f, y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down event and then an up event 50 ms later at the same point, which the bar handles
		// as a user's tap.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The 0.01 tolerance absorbs float rounding in the rating.
		assertEquals(stars, bar.getRating(), 0.01f);
	}

	private static String title(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
