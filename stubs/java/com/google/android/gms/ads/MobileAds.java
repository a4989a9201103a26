// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {

	private static RequestConfiguration requestConfiguration;
	private static final Map<String, Object> nextAds = new HashMap<>();

	public static void setRequestConfiguration(RequestConfiguration configuration) {
		// This is stored but never read, so test device IDs change nothing here.
		requestConfiguration = configuration;
	}

	/**
	 * Test hook, never called by the app: the next load for adUnitId answers with ad instead of
	 * failing. A banner (AdView) takes any object as its fill.
	 */
	public static void setNextAd(String adUnitId, Object ad) {
		nextAds.put(adUnitId, ad);
	}

	/**
	 * Used by the loads: takes the ad handed in for adUnitId and answers on the main looper, as the
	 * real SDK does, with onLoaded, or with onFailed and a no-fill error when there is none.
	 */
	public static <T> void answerLoad(String adUnitId, AdCallback<T> callback) {
		Object ad = nextAds.remove(adUnitId);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (ad != null) {
				callback.onLoaded((T) ad);
			} else {
				callback.onFailed(new LoadAdError(3, "No fill."));
			}
		});
	}

	public interface AdCallback<T> {
		void onLoaded(T ad);

		void onFailed(LoadAdError error);
	}
}
