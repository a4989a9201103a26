// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {

	private final VideoOptions videoOptions;

	private NativeAdOptions(VideoOptions videoOptions) {
		this.videoOptions = videoOptions;
	}

	public static class Builder {

		private VideoOptions videoOptions;

		public Builder setVideoOptions(VideoOptions videoOptions) {
			this.videoOptions = videoOptions;
			return this;
		}

		public NativeAdOptions build() {
			return new NativeAdOptions(videoOptions);
		}
	}
}
