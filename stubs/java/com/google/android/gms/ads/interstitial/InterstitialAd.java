// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public abstract class InterstitialAd {

	public static void load(Context context, String adUnitId, AdRequest request,
			InterstitialAdLoadCallback callback) {
		MobileAds.answerLoad(adUnitId, new MobileAds.AdCallback<InterstitialAd>() {
			@Override
			public void onLoaded(InterstitialAd ad) {
				// This throws ClassCastException when setNextAd handed in something other than an
				// InterstitialAd.
				callback.onAdLoaded(ad);
			}

			@Override
			public void onFailed(LoadAdError error) {
				callback.onAdFailedToLoad(error);
			}
		});
	}

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void show(Activity activity);
}
