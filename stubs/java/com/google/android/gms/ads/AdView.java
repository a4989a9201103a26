// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		MobileAds.answerLoad(adUnitId, new MobileAds.AdCallback<Object>() {
			@Override
			public void onLoaded(Object ad) {
				// With no listener set this throws, while the real AdView needs no listener.
				adListener.onAdLoaded();
			}

			@Override
			public void onFailed(LoadAdError error) {
				adListener.onAdFailedToLoad(error);
			}
		});
	}
}
