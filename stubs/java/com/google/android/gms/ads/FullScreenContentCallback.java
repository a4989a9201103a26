// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads;

/**
 * This stub lacks the real onAdClicked and onAdImpression hooks.
 */
public abstract class FullScreenContentCallback {

	public void onAdDismissedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}

	public void onAdShowedFullScreenContent() {
	}
}
