// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads;

public class VideoOptions {

	private final boolean startMuted;

	private VideoOptions(boolean startMuted) {
		this.startMuted = startMuted;
	}

	public static class Builder {

		private boolean startMuted;

		public Builder setStartMuted(boolean startMuted) {
			this.startMuted = startMuted;
			return this;
		}

		public VideoOptions build() {
			return new VideoOptions(startMuted);
		}
	}
}
