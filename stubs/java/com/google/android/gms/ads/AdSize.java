// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Has no getWidth or getHeight, unlike the SDK's AdSize.
 */
public class AdSize {

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * An anchored adaptive banner keeps the given width (dp); its height is 15% of the screen
	 * height, kept between 50 dp and 90 dp.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int screenHeight = (int) (metrics.heightPixels / metrics.density);
		int height = Math.max(50, Math.min(90, screenHeight * 15 / 100));
		return new AdSize(width, height);
	}

	public int getHeightInPixels(Context context) {
		return Math.round(height * context.getResources().getDisplayMetrics().density);
	}
}
