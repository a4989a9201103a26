/*
 * Checks when the interstitials show. A splash ad is skipped within a minute of the last show, a
 * missing ad still lets the caller go on, and the common ad loads from its own unit. HeldAd
 * records its shows and reports only the show, never the dismissal, so the test decides when the
 * ad is dismissed. Listeners are awaited through latches.
 */
package com.dalrotix.aquarium.live.wallpaper.free.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	private AdsManager manager;

	/** A splash interstitial the test hands in; it counts its shows and stays on screen. */
	private static class HeldAd extends InterstitialAd {
		/**
		 * Kept so the test can report the dismissal itself.
		 */
		FullScreenContentCallback callback;
		int shows;

		@Override
		public void setFullScreenContentCallback(FullScreenContentCallback callback) {
			this.callback = callback;
		}

		@Override
		public void show(Activity activity) {
			shows++;
			callback.onAdShowedFullScreenContent();
		}
	}

	private HeldAd loadSplashAd() throws InterruptedException {
		HeldAd ad = new HeldAd();
		MobileAds.setNextAd(TestAds.string(R.string.splash_wall_id), ad);
		manager.loadSplashInterstitial();
		TestAds.idleUntil(manager::isSplashInterstitialLoaded, 2000);
		return ad;
	}

	private static boolean awaitClosed(CountDownLatch closed) throws InterruptedException {
		// Waits up to five seconds for the listener; false means it never ran.
		return closed.await(5, TimeUnit.SECONDS);
	}

	@Before
	public void setUp() {
		manager = TestAds.manager();
	}

	@Test
	public void withinAMinuteOrWithNoAdTheListenerRunsWithoutAShow() throws Exception {
		CountDownLatch noAd = new CountDownLatch(1);
		// No ad has been loaded, yet the listener must still run.
		manager.showInterstitial(noAd::countDown, 0);
		assertTrue(awaitClosed(noAd));

		HeldAd ad = loadSplashAd();
		// A show 50 s ago is inside the minute, so the loaded ad is skipped and stays loaded.
		RuntimeEnvironment.getApplication().getSharedPreferences("appOpenAd", Context.MODE_PRIVATE).edit()
				.putLong("interstitialShownTime", System.currentTimeMillis() - 50000).commit();
		CountDownLatch closed = new CountDownLatch(1);
		manager.showInterstitial(closed::countDown, 0);
		assertTrue(awaitClosed(closed));
		assertEquals(0, ad.shows);
		assertTrue(manager.isSplashInterstitialLoaded());
	}

	@Test
	public void aDismissedAdCallsTheListenerAndStartsTheMinute() throws Exception {
		HeldAd ad = loadSplashAd();
		CountDownLatch closed = new CountDownLatch(1);
		manager.showInterstitial(closed::countDown, 0);
		assertEquals(1, ad.shows);
		// The listener has not run while the ad is still on screen.
		assertEquals(1, closed.getCount());
		ad.callback.onAdDismissedFullScreenContent();
		assertTrue(awaitClosed(closed));
		// Dismissing uses up the loaded splash ad.
		assertFalse(manager.isSplashInterstitialLoaded());

		// This ad is loaded right after the dismissal, so the minute has not passed and it is
		// skipped.
		HeldAd second = loadSplashAd();
		CountDownLatch skipped = new CountDownLatch(1);
		manager.showInterstitial(skipped::countDown, 0);
		assertTrue(awaitClosed(skipped));
		assertEquals(0, second.shows);
	}

	@Test
	public void theCommonInterstitialLoadsFromItsOwnUnitAndShows() throws Exception {
		HeldAd ad = new HeldAd();
		MobileAds.setNextAd(TestAds.string(R.string.common_wall_id), ad);
		manager.loadAllAds();
		shadowOf(Looper.getMainLooper()).idle();
		// A second argument of 1 goes with the common interstitial here and 0 with the splash one;
		// a null listener is passed.
		manager.showInterstitial(null, 1);
		assertEquals(1, ad.shows);
	}
}
