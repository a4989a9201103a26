/*
 * Shows the wallpaper's settings screen from an XML preference list, keeps each list preference's
 * summary in step with its stored value, and fills an ad slot in the layout with a native ad.
 * onCreate loads the preferences and layout, uses either the ad preloaded by the application's ad
 * manager or a freshly requested one, then shows or hides the bubble sub-options and writes every
 * summary once from stored values or defaults. After that, onSharedPreferenceChanged rewrites only
 * the summary whose key changed. onDestroy unregisters that listener and releases the ads and the
 * ad view.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import models.AdProvider;
import network.NetworkUtils;

import com.dalrotix.aquarium.live.wallpaper.free.application.AquariumLiveWallpaperApplication;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

@SuppressLint("InlinedApi")
public class LeafSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Html.ImageGetter
{
	private ListPreference leafNumber;
	private ListPreference leafSpeed;
	private ListPreference backgroundPref;
	private ListPreference selectedRight;
	private ListPreference bubbleDirection;
	private ListPreference bubbleSize;
	private ListPreference selectedLeft;
	private ImageListPreference selectedDirection;
	private ListPreference selectedSize;
	/**
	 * adProvider is the ad manager's holder of a preloaded ad. preloadAd is taken from it and is
	 * never destroyed here. currentAd is an ad this activity requested itself, so this activity
	 * must destroy it when it is replaced or when the screen closes.
	 */
	private AdProvider adProvider;
	private NativeAd preloadAd, currentAd;
	SharedPreferences sharedPreferences;
	PreferenceCategory bubbles;
	CheckBoxPreference bubbleOnOffCheckBox;
	CheckBoxPreference touchBubbleCheckBox;
	/**
	 * adContainer receives each inflated ad layout, and nativeParent is the wider area that is
	 * hidden when there is no network. adView is the ad view inside the most recently inflated
	 * layout.
	 */
	private FrameLayout adContainer;
	private NativeAdView adView;
	private LinearLayout nativeParent;

	public static int counter;

	/**
	 * Callback for an ad requested by loadNativeAd. It takes ownership of the new ad and shows it
	 * in adContainer.
	 */
	private void onNativeAdLoaded(NativeAd adData) {
		try {
			// If the screen is closing or being recreated there is nowhere to show the ad, so it
			// is destroyed at once instead of being held.
			if(this.isDestroyed() || this.isFinishing() || this.isChangingConfigurations()) {
				adData.destroy();
				return;
			}
			// Only one requested ad is kept: the previous one is destroyed before the field is
			// overwritten.
			if (currentAd != null) currentAd.destroy();

			currentAd = adData;

			// Inflated without a parent; showCurrentAd attaches it. adView must be read from this
			// new layout first, because showCurrentAd fills the adView field, not the layout
			// argument.
			View adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);

			adView = adLayout.findViewById(R.id.ad);

			showCurrentAd(adLayout, adContainer);
		} catch (Exception e) {
			// Any failure is only printed, which leaves adContainer showing whatever it held
			// before.
			e.printStackTrace();
		}
	}

	/**
	 * Requests an ad only when the network is available; the loaded ad arrives through
	 * onNativeAdLoaded. With no network the whole ad area is set to GONE, so it takes no space in
	 * the layout.
	 */
	private void loadNativeAd() {
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			AquariumLiveWallpaperApplication.getInstance().getAdManager().loadNativeAdWithId(getString(R.string.common_native_id), ad -> onNativeAdLoaded(ad));
		} else {
			nativeParent.setVisibility(View.GONE);
		}
	}


	/**
	 * Each update…Summary method maps a stored value to a label and writes "<prefix>: <label>" as
	 * the summary. A value with no case leaves the label empty, so only the prefix and ": " are
	 * shown. For example, "2" here gives the prefix followed by the bg_3 text.
	 */
	private void updateBackgroundSummary(String value) {
		String currentValue = "";
		switch(value) {
			case "0":
				currentValue = getString(R.string.bg_1);
				break;
			case "1":
				currentValue = getString(R.string.bg_2);
				break;
			case "2":
				currentValue = getString(R.string.bg_3);
				break;
			case "3":
				currentValue = getString(R.string.bg_4);
				break;
			case "4":
				currentValue = getString(R.string.bg_5);
				break;
			case "5":
				currentValue = getString(R.string.bg_6);
				break;
			case "6":
				currentValue = getString(R.string.bg_7);
				break;
		};
		backgroundPref.setSummary(getString(R.string.bg_summary_prefix) + ": " + currentValue);
	}

	private void updateBubbleDirectionSummary(String currentString) {
		String directionName = "";
		switch(currentString) {
			case "0":
				directionName = getString(R.string.bubble_direction_left);
				break;
			case "1":
				directionName = getString(R.string.bubble_direction_right);
				break;
			case "2":
				directionName = getString(R.string.bubble_direction_bottom);
				break;
		};
		// Unlike the other summaries, this one is built as HTML, so the whole summary text is
		// displayed in yellow.
		bubbleDirection.setSummary(Html.fromHtml("<font color='yellow'>" + getString(R.string.bubble_direction_summary_prefix) + ": " + directionName + "</font>"));
	}

	private void updateBubbleSizeSummary(String currentValue) {
		String sizeName = "";
		switch(currentValue) {
			case "0":
				sizeName = getString(R.string.bubble_size_small);
				break;
			case "1":
				sizeName = getString(R.string.bubble_size_medium);
				break;
			case "2":
				sizeName = getString(R.string.bubble_size_big);
				break;
			case "3":
				sizeName = getString(R.string.bubble_size_random);
				break;
		};
		bubbleSize.setSummary(getString(R.string.bubble_size_summary_prefix) + ": " + sizeName);
	}

	private void updateFishDirectionSummary(String currentValue) {
		String directionName = "";
		switch(currentValue) {
			case "0":
				directionName = getString(R.string.fish_direction_left);
				break;
			case "1":
				directionName = getString(R.string.fish_direction_right);
				break;
			case "2":
				directionName = getString(R.string.fish_direction_both);
				break;
		};
		selectedDirection.setSummary(getString(R.string.fish_direction_summary_prefix) + ": " + directionName);
	}

	private void updateFishLeftSummary(String currentValue) {
		String leftValue = "";
		switch(currentValue) {
			case "0":
				leftValue = getString(R.string.fish_direction_lfish0);
				break;
			case "1":
				leftValue = getString(R.string.fish_direction_lfish1);
				break;
			case "2":
				leftValue = getString(R.string.fish_direction_lfish2);
				break;
			case "3":
				leftValue = getString(R.string.fish_direction_lfish3);
				break;
			case "4":
				leftValue = getString(R.string.fish_direction_lfish4);
				break;
			case "5":
				leftValue = getString(R.string.fish_direction_lfish5);
				break;
		};
		selectedLeft.setSummary(getString(R.string.fish_left_summary_prefix) + ": " + leftValue);
	}

	private void updateFishRightSummary(String currentValue) {
		String rightValue = "";
		switch(currentValue) {
			case "0":
				rightValue = getString(R.string.fish_direction_rfish0);
				break;
			case "1":
				rightValue = getString(R.string.fish_direction_rfish1);
				break;
			case "2":
				rightValue = getString(R.string.fish_direction_rfish2);
				break;
			case "3":
				rightValue = getString(R.string.fish_direction_rfish3);
				break;
			case "4":
				rightValue = getString(R.string.fish_direction_rfish4);
				break;
			case "5":
				rightValue = getString(R.string.fish_direction_rfish5);
				break;
		};
		selectedRight.setSummary(getString(R.string.fish_right_summary_prefix) + ": " + rightValue);
	}

	private void updateFishSizeSummary(String currentValue) {
		String fishSize = "";
		switch(currentValue) {
			case "0":
				fishSize = getString(R.string.fish_size_small);
				break;
			case "1":
				fishSize = getString(R.string.fish_size_medium);
				break;
			case "2":
				fishSize = getString(R.string.fish_size_big);
				break;
			case "3":
				fishSize = getString(R.string.fish_size_random);
				break;
		};
		selectedSize.setSummary(getString(R.string.fish_size_summary_prefix) + ": " + fishSize);
	}

	private void updateFishSpeedSummary(String currentValue) {
		String fishSpeed = "";
		switch(currentValue) {
			// The stored speed values are the numbers themselves rather than list indices. The
			// smallest value, "5", is labelled fast and the largest, "50", slow.
			case "5":
				fishSpeed = getString(R.string.fish_speed_fast);
				break;
			case "15":
				fishSpeed = getString(R.string.fish_speed_medium);
				break;
			case "50":
				fishSpeed = getString(R.string.fish_speed_slow);
				break;
		};
		leafSpeed.setSummary(getString(R.string.fish_speed_summary_prefix) + ": " + fishSpeed);
	}

	private void updateFishNumberSummary(String currentValue) {
		String fishNumber = "";
		switch(currentValue) {
			// As with speed, the stored value is the count itself: "10", "20" or "40".
			case "10":
				fishNumber = getString(R.string.fish_number_few);
				break;
			case "20":
				fishNumber = getString(R.string.fish_number_normal);
				break;
			case "40":
				fishNumber = getString(R.string.fish_number_many);
				break;
		};
		leafNumber.setSummary(getString(R.string.fish_number_summary_prefix) + ": " + fishNumber);
	}

	/**
	 * Fills adView from currentAd before attaching it. removeAllViews keeps the container to a
	 * single ad layout.
	 */
	private void showCurrentAd(View adLayout, FrameLayout adParent) {
		try {
			AquariumLiveWallpaperApplication.getInstance().getAdManager().populateNativeAdView(currentAd, adView);
			adParent.removeAllViews();
			adParent.addView(adLayout);
			adParent.invalidate();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as showCurrentAd, but for the ad taken from the ad manager's holder.
	 */
	private void showPreloadedAd(View adLayout, FrameLayout adParent) {
		try {
			AquariumLiveWallpaperApplication.getInstance().getAdManager().populateNativeAdView(preloadAd, adView);
			adParent.removeAllViews();
			adParent.addView(adLayout);
			adParent.invalidate();
		}
		catch (Exception exp){
			exp.printStackTrace();
		}
	}

	@Override
	public Drawable getDrawable(String source) {
		int id = 0;

		switch (source) {
			case "ic_left1.jpg":
				id = R.drawable.ic_left1;
				break;

			case "ic_right1.jpg":
				id = R.drawable.ic_right1;
				break;

			case "ic_left2.jpg":
				id = R.drawable.ic_left2;
				break;

			case "ic_right2.jpg":
				id = R.drawable.ic_right2;
				break;

			case "ic_right3.jpg":
				id = R.drawable.ic_right3;
				break;

			case "ic_left3.jpg":
				id = R.drawable.ic_left3;
				break;

			case "ic_right4.jpg":
				id = R.drawable.ic_right4;
				break;

			case "ic_left4.jpg":
				id = R.drawable.ic_left4;
				break;

			case "ic_left5.jpg":
				id = R.drawable.ic_left5;
				break;

			case "ic_right5.jpg":
				id = R.drawable.ic_right5;
				break;

			case "ic_left_all.jpg":
				id = R.drawable.ic_left_all;
				break;

			case "ic_right_all.jpg":
				id = R.drawable.ic_right_all;
				break;

			default:
				return null;
		}

		// The drawable is wrapped as the only entry of a LevelListDrawable for level range 0 to 0.
		// Its bounds are set to the image's natural size, because text image spans draw a drawable
		// at its bounds, and unset bounds would give a zero-size image.
		LevelListDrawable d = new LevelListDrawable();
		Drawable drawable = getResources().getDrawable(id);
		d.addLevel(0, 0, drawable);
		d.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

		return d;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The preferences come from XML before the custom layout is set. findViewById for the ad
		// views works only after setContentView.
		addPreferencesFromResource(R.xml.wallpaper_setting);
		setContentView(R.layout.preference_main);

		adProvider = AquariumLiveWallpaperApplication.getInstance().getAdManager().getNativeAdHolder();
		adContainer = findViewById(R.id.popup_adplaceholder);
		nativeParent = findViewById(R.id.nativeParent);
		// With no holder, preloadAd stays null and the code falls through to a fresh request.
		if (adProvider != null) {
			preloadAd = adProvider.getNativeAd();
		}
		// A preloaded ad is shown only once 4 hours have passed since the saved adShareTime. A
		// missing time is read as 0. Otherwise a new ad is fetched and the preload is refreshed
		// for a later screen.
		if (preloadAd != null) {
			try {
				SharedPreferences prefsAppOpenAd = this.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
				long savedTime = prefsAppOpenAd.getLong("adShareTime", 0L);
				if (!AquariumLiveWallpaperApplication.getInstance().getAdManager().isTimeWithinHours(4.0, savedTime)) {
					// adView is taken from the new layout before showPreloadedAd fills it.
					View adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
					adView = adLayout.findViewById(R.id.ad);
					showPreloadedAd(adLayout, adContainer);
				} else {
					loadNativeAd();
					AquariumLiveWallpaperApplication.getInstance().getAdManager().loadNativeAds();
				}
			} catch (Exception e) {
				// A failure in this branch is only printed, so neither the preloaded ad nor a new
				// request is shown.
				e.printStackTrace();
			}
		} else {
			loadNativeAd();
		}

		// Registered so that summaries follow later value changes; onDestroy removes the
		// registration.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		// Each key must match one in the wallpaper_setting XML. findPreference returns null for an
		// unknown key, and the cast fails if the XML declares a different preference type.
		leafNumber = (ListPreference)findPreference("leaf_number");
		leafSpeed = (ListPreference)findPreference("leaf_falling_speed");
		backgroundPref = (ListPreference)findPreference("back_ground");
		selectedRight = (ListPreference)findPreference("selectedright");
		selectedLeft = (ListPreference)findPreference("selectedleft");
		selectedDirection = (ImageListPreference)findPreference("fish_direction");
		selectedSize = (ListPreference)findPreference("fish_size");

		bubbleDirection = (ListPreference)findPreference("bubble_direction");
		bubbleSize = (ListPreference)findPreference("bubble_size");
		bubbles = (PreferenceCategory) findPreference("bubbles");
		touchBubbleCheckBox = (CheckBoxPreference)findPreference("touchbubble");
		bubbleOnOffCheckBox = (CheckBoxPreference)findPreference("bubble_onoff");

		// The click listener runs after the checkbox has stored its new state, so the read below
		// gets the value just chosen. If the key has never been stored, bubbles count as on.
		bubbleOnOffCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean onoff = sharedPreferences.getBoolean("bubble_onoff", true);
				if(!onoff)
				{
					// With bubbles off, the touch, direction and size options are taken out of the
					// category so they cannot be edited. Removing one that is already absent has
					// no effect.
					bubbles.removePreference(touchBubbleCheckBox);
					bubbles.removePreference(bubbleDirection);
					bubbles.removePreference(bubbleSize);
				}else
				{
					// Adding a preference that the group already holds has no effect, so repeated
					// clicks do not create duplicates.
					bubbles.addPreference(touchBubbleCheckBox);
					bubbles.addPreference(bubbleDirection);
					bubbles.addPreference(bubbleSize);
				}

				return true;
			}
		});


		// The same show/hide rule is applied once at start-up so the screen matches the stored
		// state before any click. With bubbles on, the adds change nothing, because the XML
		// already holds these options.
		boolean onoff = sharedPreferences.getBoolean("bubble_onoff", true);
		if(!onoff)
		{
			bubbles.removePreference(touchBubbleCheckBox);
			bubbles.removePreference(bubbleDirection);
			bubbles.removePreference(bubbleSize);
		}else
		{  bubbles.addPreference(touchBubbleCheckBox);
			bubbles.addPreference(bubbleDirection);
			bubbles.addPreference(bubbleSize);}

		// The defaults here take effect only for keys never stored. For example, with no stored
		// fish_direction the summary shows the fish_direction_both label.
		updateBackgroundSummary(sharedPreferences.getString("back_ground", "0"));
		updateFishDirectionSummary(sharedPreferences.getString("fish_direction", "2"));
		updateFishSpeedSummary(sharedPreferences.getString("leaf_falling_speed", "15"));
		updateFishNumberSummary(sharedPreferences.getString("leaf_number", "20"));
		updateFishSizeSummary(sharedPreferences.getString("fish_size", "3"));
		updateBubbleDirectionSummary(sharedPreferences.getString("bubble_direction", "2"));
		updateBubbleSizeSummary(sharedPreferences.getString("bubble_size", "3"));
		updateFishRightSummary(sharedPreferences.getString("selectedright", "0"));
		updateFishLeftSummary(sharedPreferences.getString("selectedleft", "0"));
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops summary updates after the preference objects are gone. Only
		// currentAd is destroyed; preloadAd is just dropped, since it came from the ad manager's
		// holder.
		super.onDestroy();
		try {
			PreferenceManager.getDefaultSharedPreferences(LeafSettingsActivity.this).unregisterOnSharedPreferenceChangeListener(this);

			if (currentAd != null) {
				currentAd.destroy();
				currentAd = null;
			}

			if (preloadAd != null) {
				preloadAd = null;
			}

			// The ad view is destroyed and cleared so it no longer holds the ad it showed.
			if (adView != null) {
				adView.destroy();
				adView = null;
			}

			if (adProvider != null) {
				adProvider = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The new value is read from the preference object rather than from the sharedPreferences
		// argument. Keys without a case, such as bubble_onoff or touchbubble, change no summary.
		switch(key) {
			case "leaf_falling_speed":
				updateFishSpeedSummary(leafSpeed.getValue());
				break;

			case "leaf_number":
				updateFishNumberSummary(leafNumber.getValue());
				break;

			case "fish_size":
				updateFishSizeSummary(selectedSize.getValue());
				break;

			case "fish_direction":
				updateFishDirectionSummary(selectedDirection.getValue());
				break;

			case "back_ground":
				updateBackgroundSummary(backgroundPref.getValue());
				break;

			case "selectedleft":
				updateFishLeftSummary(selectedLeft.getValue());
				break;

			case "selectedright":
				updateFishRightSummary(selectedRight.getValue());
				break;

			case "bubble_size":
				updateBubbleSizeSummary(bubbleSize.getValue());
				break;

			case "bubble_direction":
				updateBubbleDirectionSummary(bubbleDirection.getValue());
				break;
		}
	}
}
