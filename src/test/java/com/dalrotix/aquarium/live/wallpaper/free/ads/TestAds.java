/*
 * Helpers shared by the ad tests: they reach the application's AdsManager, read string resources,
 * drop the network, run the Robolectric main looper until a condition holds, and build NativeAd
 * objects with fixed assets.
 */
package com.dalrotix.aquarium.live.wallpaper.free.ads;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalrotix.aquarium.live.wallpaper.free.application.AquariumLiveWallpaperApplication;
import com.google.android.gms.ads.nativead.NativeAd;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Ads the tests make, and the little host work the ad tests share. */
final class TestAds {

	static AdsManager manager() {
		// This is the manager held by the application singleton, so an ad loaded through it is
		// visible to every activity built in the same test.
		return AquariumLiveWallpaperApplication.getInstance().getAdManager();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info makes the app see no connection for the rest of the test.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Idles the main looper until done holds, for at most timeoutMs. */
	static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		// The deadline is wall-clock time and is checked before each round; a condition that
		// already holds returns at once, without idling.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Runs the main-looper tasks that are due; the 20 ms sleep gives background threads
			// time to post more work before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static NativeAd nativeAd(String headline, String body, String callToAction, Drawable icon) {
		return new NativeAd() {
			@Override public String getHeadline() { return headline; }
			@Override public String getBody() { return body; }
			@Override public String getCallToAction() { return callToAction; }
			@Override public Image getIcon() {
				// A null icon gives a null Image, which is the case where populateNativeAdView
				// must hide the icon view.
				return icon == null ? null : new Image() {
					@Override public Drawable getDrawable() { return icon; }
				};
			}
			@Override public void destroy() { }
		};
	}
}
