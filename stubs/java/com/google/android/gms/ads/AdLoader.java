// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {

	private final Builder builder;

	private AdLoader(Builder builder) {
		this.builder = builder;
	}

	public void loadAd(AdRequest adRequest) {
		MobileAds.answerLoad(builder.adUnitId, new MobileAds.AdCallback<NativeAd>() {
			@Override
			public void onLoaded(NativeAd ad) {
				builder.nativeAdListener.onNativeAdLoaded(ad);
			}

			@Override
			public void onFailed(LoadAdError error) {
				builder.adListener.onAdFailedToLoad(error);
			}
		});
	}

	public static class Builder {

		private final String adUnitId;
		private NativeAd.OnNativeAdLoadedListener nativeAdListener;
		private NativeAdOptions nativeAdOptions;
		private AdListener adListener;

		/**
		 * The context is ignored here, and options set through withNativeAdOptions are never read,
		 * unlike the SDK.
		 */
		public Builder(Context context, String adUnitId) {
			this.adUnitId = adUnitId;
		}

		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
			nativeAdListener = listener;
			return this;
		}

		public Builder withNativeAdOptions(NativeAdOptions options) {
			nativeAdOptions = options;
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			adListener = listener;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(this);
		}
	}
}
