// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

	public LoadAdError(int code, String message) {
		super(code, message);
	}
}
