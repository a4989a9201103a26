package com.dalrotix.aquarium.live.wallpaper.free.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrotix.aquarium.live.wallpaper.free.activities.MainActivity;
import com.dalrotix.aquarium.live.wallpaper.free.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With no ad filled, the splash goes on to MainActivity through showInterstitial(..., 0). The online
 * case with ads off is LaunchTest's, which starts the splash as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashToMainTest {

	/**
	 * A one-slot array, so that the lambda in runSplash can store the started intent.
	 */
	private final Intent[] next = new Intent[1];

	/**
	 * Starts the splash, keeps the main thread busy for busyMs, and returns how long (ms) it took to
	 * start the next activity.
	 */
	private long runSplash(long busyMs) throws Exception {
		long start = System.currentTimeMillis();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Sleeping holds up the paused main looper, so the splash timer's ticks are not run until
		// idleUntil idles.
		Thread.sleep(busyMs);
		TestAds.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null, 15000);
		return System.currentTimeMillis() - start;
	}

	@Test
	public void offlineGoesOnFromTheSecondTick() throws Exception {
		TestAds.goOffline();
		long took = runSplash(0);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// Ticks fall every 1000 ms from 0, so the second tick comes at 1000 ms. The 3500 ms bound
		// leaves room for a slow test run.
		assertTrue("went on after " + took + " ms", took >= 1000 && took < 3500);
	}

	@Test
	public void onlineWithAdsOnAndNoAppOpenAdGoesOnAtTheFifthTick() throws Exception {
		TestAds.manager().setAdsEnabled(true);
		long took = runSplash(0);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// The fifth tick comes at 4000 ms. Only the lower bound is checked.
		assertTrue("went on after " + took + " ms", took >= 4000);
	}

	@Test
	public void ticksPiledUpBehindABusyMainThreadStillGoOn() throws Exception {
		// six ticks have counted before the first check runs
		runSplash(5500);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
	}
}
