// Stand-in for the Google Mobile Ads SDK (no registry here serves it). It fills no ad, as the
// real SDK does without a network, unless a test hands one in through MobileAds.setNextAd.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

	private MediaView mediaView;
	private View headlineView;
	private View bodyView;
	private View callToActionView;
	private View iconView;
	private NativeAd nativeAd;

	public NativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMediaView(MediaView mediaView) {
		this.mediaView = mediaView;
	}

	public void setHeadlineView(View headlineView) {
		this.headlineView = headlineView;
	}

	public View getHeadlineView() {
		return headlineView;
	}

	public void setBodyView(View bodyView) {
		this.bodyView = bodyView;
	}

	public View getBodyView() {
		return bodyView;
	}

	public void setCallToActionView(View callToActionView) {
		this.callToActionView = callToActionView;
	}

	public View getCallToActionView() {
		return callToActionView;
	}

	public void setIconView(View iconView) {
		this.iconView = iconView;
	}

	public View getIconView() {
		return iconView;
	}

	public void setNativeAd(NativeAd nativeAd) {
		// This only stores the ad, while the real view binds it for impressions and clicks.
		this.nativeAd = nativeAd;
	}

	public void destroy() {
		nativeAd = null;
	}
}
