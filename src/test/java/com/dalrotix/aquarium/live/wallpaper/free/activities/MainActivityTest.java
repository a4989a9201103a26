/*
 * Starts MainActivity under Robolectric and checks its navigation drawer, options menu, home cards
 * and promo entries through the intents, dialogs and views they produce. Each test points the
 * promo sync at a local PromoServer and resets the drawer's shown-once flag. Both are static, so
 * without this they would carry over between tests. Permission requests are answered by feeding a
 * result back into the activity. Started activities are taken one at a time from the shadow's
 * queue, so each check must take the intent its own action produced.
 */
package com.dalrotix.aquarium.live.wallpaper.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrotix.aquarium.live.wallpaper.free.FishFallingService;
import com.dalrotix.aquarium.live.wallpaper.free.LeafFallingService;
import com.dalrotix.aquarium.live.wallpaper.free.PhotoAquariumService;
import com.dalrotix.aquarium.live.wallpaper.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import promo.ads.AdSyncTask;
import promo.ads.PromoServer;
import utils.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private PromoServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server, which tearDown stops.
		server = new PromoServer();
		AdSyncTask.baseUrl = server.baseUrl;
		// Reset so every test opens the activity in the same drawer state.
		FragmentDrawer.drawerShownOnce = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void drawerListsEightItemsAndATapRunsDisplayViewAndClosesIt() {
		MainActivity activity = start();
		Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
		assertTrue(home instanceof LaunchSettingsFragment);
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		// The drawer opens without animation, and the idle lets the list lay out its rows.
		drawer.openDrawer(GravityCompat.START, false);
		idle(100);
		RecyclerView list = activity.findViewById(R.id.drawerList);
		// Eight rows, with row 1 labelled "Rate Us" and showing an icon.
		assertEquals(8, list.getAdapter().getItemCount());
		View rateRow = list.getLayoutManager().findViewByPosition(1);
		assertEquals("Rate Us", ((TextView) rateRow.findViewById(R.id.nav_title)).getText().toString());
		assertNotNull(((ImageView) rateRow.findViewById(R.id.nav_icon)).getDrawable());

		// A real down and up touch rather than performClick, so the row's touch handling is what
		// runs.
		tap(list, rateRow);
		assertEquals(activity.getString(R.string.app_url), shadowOf(activity).getNextStartedActivity().getDataString());
		View decor = activity.getWindow().getDecorView();
		Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Each step idles 16 ms and draws the decor, for up to 100 steps or 1.6 s of looper time.
		// The loop stops as soon as the drawer reports closed.
		for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
			idle(16);
			decor.draw(screen);
		}
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		tap(list, list.getLayoutManager().findViewByPosition(0));
		idle(100);
		Fragment newHome = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
		assertTrue(newHome instanceof LaunchSettingsFragment);
		// Tapping the home row puts a new LaunchSettingsFragment in place rather than keeping the
		// old one.
		assertNotSame(home, newHome);
	}

	@Test
	public void menuSharesTheAppAndRateShowsTheHelpDialog() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.share_app);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the trimmed prefix, one space, then the app link.
		assertEquals(activity.getString(R.string.share_text_prefix).trim() + " " + activity.getString(R.string.app_url),
				share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.rate_app);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		help.findViewById(R.id.help_ok).performClick();
		assertFalse(help.isShowing());
	}

	@Test
	public void homeCardsStartWallpapersAskForStorageAndOpenLinks() {
		MainActivity activity = start();
		// The activity requests a permission on start. It is denied here, which also takes that
		// request out of the queue before the cards are clicked.
		answer(activity, shadowOf(activity).getNextStartedActivity(), false);
		assertEquals(FishFallingService.class.getName(), wallpaperOf(click(activity, R.id.top_aquarium_card_view)));
		assertEquals(LeafFallingService.class.getName(), wallpaperOf(click(activity, R.id.side_aquarium_card_view)));

		// With the permission denied, the photo card asks for storage instead of opening the
		// wallpaper. Granting it then opens the photo wallpaper.
		Intent request = click(activity, R.id.photo_aquarium_card_view);
		assertTrue(Arrays.asList(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
				.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		answer(activity, request, true);
		assertEquals(PhotoAquariumService.class.getName(), wallpaperOf(shadowOf(activity).getNextStartedActivity()));

		assertEquals(activity.getString(R.string.more_apps), click(activity, R.id.more_apps_card_view).getDataString());
		assertEquals(activity.getString(R.string.app_url), click(activity, R.id.rate_us_card_view).getDataString());
		assertEquals(Intent.ACTION_CHOOSER, click(activity, R.id.share_app_card_view).getAction());
	}

	@Test
	public void promoEntriesShowBuiltInsOrTheSyncedFileAndOpenTheirLink() throws Exception {
		MainActivity activity = start();
		// Built-in entries are offset: title slot 4 shows appTitles[6], slot 6 shows appTitles[8]
		// and image slot 5 opens storeUrls[7], so slot k uses index k + 2.
		assertEquals(AdSyncTask.appTitles[6], text(activity, R.id.app_title_4));
		assertEquals(AdSyncTask.appTitles[8], text(activity, R.id.app_title_6));
		assertEquals(AdSyncTask.storeUrls[7], click(activity, R.id.app_image_5).getDataString());

		// The synced list lives under the app's storage dir, and a newly started activity reads
		// it.
		File file = new File(StorageUtils.getStorageDir(activity), ".PromoData/scripts/pd_mainAds.txt");
		file.getParentFile().mkdirs();
		// Builds {"main_ads":[...]} with three entries, App 1 to App 3, whose links end in app1 to
		// app3.
		StringBuilder ads = new StringBuilder("{\"main_ads\":[");
		for (int i = 1; i <= 3; i++) {
			ads.append(i > 1 ? "," : "").append("{\"app_name\":\"App ").append(i)
					.append("\",\"app_icon_link\":\"a.png\",\"app_play_store_link\":\"market://details?id=app").append(i)
					.append("\",\"version_number\":1}");
		}
		Files.write(file.toPath(), ads.append("]}").toString().getBytes());
		activity = start();
		// With the file present, slot 4 shows the first entry and slot 6 the third, so slot k uses
		// entry k - 4.
		assertEquals("App 1", text(activity, R.id.app_title_4));
		assertEquals("market://details?id=app3", click(activity, R.id.app_image_6).getDataString());
	}

	@Test
	public void grantingTheStartUpRequestSyncsThePromoAppsAndOpensNoWallpaper() throws Exception {
		MainActivity activity = start();
		answer(activity, shadowOf(activity).getNextStartedActivity(), true);
		// Granting the start-up request must not open any wallpaper.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Real sleeps combined with looper idles give the sync up to 10 s of wall time to bring in
		// the new titles.
		long end = System.currentTimeMillis() + 10000;
		while (!text(activity, R.id.app_title_4).equals("Reef Photo Frames")) {
			assertTrue("synced entries not shown", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle(100);
		}
		assertEquals("Fish Puzzle", text(activity, R.id.app_title_6));
		assertEquals("market://details?id=com.example.oceansounds", click(activity, R.id.app_image_5).getDataString());
	}

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Answers a permission request as Android's permission screen does. */
	private static void answer(MainActivity activity, Intent request, boolean grant) {
		// The names come from the request intent itself, so the answer covers exactly what was
		// asked.
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// New int arrays are zero-filled and PERMISSION_GRANTED is 0, so a grant needs no fill.
		int[] results = new int[names.length];
		if (grant) {
			// Granting on the application shadow makes later permission checks pass too, not just
			// this result.
			shadowOf(activity.getApplication()).grantPermissions(names);
		} else {
			Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		}
		// The answer is delivered as the result of the request intent.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks a view of the home fragment and returns the activity it started, if any. */
	private static Intent click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Returns null when the click started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String wallpaperOf(Intent intent) {
		// Fails unless the intent is a live-wallpaper change request, then returns the chosen
		// service's class name.
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		ComponentName component = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		return component.getClassName();
	}

	private static void tap(RecyclerView list, View row) {
		long now = SystemClock.uptimeMillis();
		// The row's left and top are relative to the list, so the point lies 10 px in from the
		// row's start and halfway down it, in list coordinates.
		float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event is stamped 50 ms after the down, which makes a short press.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
