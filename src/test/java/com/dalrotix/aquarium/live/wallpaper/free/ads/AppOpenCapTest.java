/*
 * Checks that app-open ads are capped: after two shows no more appear until the stored show time
 * is over half an hour old. Each QuickAd handed to MobileAds records the activity it was shown on
 * and closes at once, so every show has ended before the next eligibility check.
 */
package com.dalrotix.aquarium.live.wallpaper.free.ads;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppOpenCapTest {

	private AdsManager manager;
	private final List<Activity> shownOn = new ArrayList<>();

	/** An app-open ad the test hands in; the user dismisses it as soon as it shows. */
	private class QuickAd extends AppOpenAd {
		private FullScreenContentCallback callback;

		@Override
		public void setFullScreenContentCallback(FullScreenContentCallback callback) {
			this.callback = callback;
		}

		@Override
		public void show(Activity activity) {
			// Shows are counted in shownOn, which every QuickAd in the test shares.
			shownOn.add(activity);
			callback.onAdShowedFullScreenContent();
			// Both callbacks fire inside show, so the ad has been shown and closed before show
			// returns.
			callback.onAdDismissedFullScreenContent();
		}
	}

	/** Hands in the next app-open ad and lets the app check eligibility, as on coming to the front. */
	private void comeToFront() throws InterruptedException {
		MobileAds.setNextAd(TestAds.string(R.string.app_open_id), new QuickAd());
		manager.showAppOpenIfEligible();
		// Waits up to 2000 for the next ad to be ready, so each call leaves a loaded ad behind.
		TestAds.idleUntil(manager::isAppOpenAdReady, 2000);
	}

	@Before
	public void setUp() {
		manager = TestAds.manager();
	}

	@Test
	public void twoShowFreelyThenNoneForHalfAnHour() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		MobileAds.setNextAd(TestAds.string(R.string.app_open_id), new QuickAd());
		manager.loadAppOpenAd();
		TestAds.idleUntil(manager::isAppOpenAdReady, 2000);

		comeToFront();
		comeToFront();
		assertEquals(2, shownOn.size());
		// The first show lands on the activity built at the start of the test.
		assertEquals(screen, shownOn.get(0));
		comeToFront();
		assertEquals(2, shownOn.size());

		// Moving the stored show time back 31 minutes (1,860,000 ms) lifts the cap, so the next
		// eligibility check shows an ad.
		RuntimeEnvironment.getApplication().getSharedPreferences("appOpenAd", Context.MODE_PRIVATE).edit()
				.putLong("adShownTime", System.currentTimeMillis() - 31 * 60 * 1000).commit();
		comeToFront();
		assertEquals(3, shownOn.size());
	}
}
