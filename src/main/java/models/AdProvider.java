package models;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Holds the one native ad that AdsManager preloads for the settings screens.
 */
public class AdProvider {

	/**
	 * Null until an ad is set; a new ad replaces the one held.
	 */
	private NativeAd nativeAd;

	public NativeAd getNativeAd() {
		return nativeAd;
	}

	public void setNativeAd(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
	}
}
