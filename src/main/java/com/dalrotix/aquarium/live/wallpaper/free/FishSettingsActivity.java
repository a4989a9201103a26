/*
 * Builds the wallpaper settings screen from a preference XML resource, keeps each list
 * preference's summary in step with its stored value, and shows one native ad in a container at
 * the top of the layout. At creation the summaries are filled from the default shared preferences,
 * and later changes arrive through the registered change listener, which onDestroy unregisters.
 * The ad path either shows the ad cached in the application's native ad holder or, if there is
 * none or it is too soon to reuse it, loads a fresh one whose callback fills the same container.
 * getDrawable serves as an Html.ImageGetter that resolves image names in HTML text to bundled
 * drawables.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import models.AdProvider;
import com.dalrotix.aquarium.live.wallpaper.free.application.AquariumLiveWallpaperApplication;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

@SuppressLint("InlinedApi")
public class FishSettingsActivity  extends PreferenceActivity implements OnSharedPreferenceChangeListener , Html.ImageGetter{
	   public static int blurRadius = 0;
	    SharedPreferences prefs;

	    private ImageListPreference fishDirectionPref;
	    private ListPreference leafSpeedPref;
	    private ListPreference backgroundPref;
	    private ListPreference bubbleNumberPref;
	    private ListPreference bubbleSizePref;
	    private ListPreference bubbleSelectionPref;
	    private ListPreference fishSelectionPref;

	    private FrameLayout adContainer;
	    private View adLayout;
		/**
		 * Ad taken from the application's shared native ad holder; this activity only clears its
		 * reference to it.
		 */
		private NativeAd openAd;
		private AdProvider adConfig;
		private NativeAdView adView;
		/**
		 * Ad loaded by this activity itself; it is owned here and destroyed when it is replaced or
		 * when the activity ends.
		 */
		private NativeAd nativeAd;
		private LinearLayout nativeAdParent;
		
		/**
		 * Maps an image name from an HTML img tag to a drawable resource; any name not listed
		 * gives a null result. For example "ic_left2.jpg" selects R.drawable.ic_left2, which is
		 * wrapped as level 0 of a LevelListDrawable sized to the image's intrinsic width and
		 * height. The bounds must be set here because Html renders an image span at the drawable's
		 * bounds.
		 */
		@SuppressWarnings("deprecation")
		@Override
	    public Drawable getDrawable (String source){
	          int id = 0;
	          switch (source){
	              case "ic_left1.jpg":
	               id=R.drawable.ic_left1;
	               break;
	              case "ic_right1.jpg":
	                  id=R.drawable.ic_right1;
	                  break;
	              case "ic_left2.jpg":
	                  id=R.drawable.ic_left2;
	                  break;
	              case "ic_right2.jpg":
	                  id=R.drawable.ic_right2;
	                  break;
	              case "ic_left3.jpg":
	                  id=R.drawable.ic_left3;
	                  break;
	              case "ic_right3.jpg":
	                  id=R.drawable.ic_right3;
	                  break;
	              case "ic_left4.jpg":
	                  id=R.drawable.ic_left4;
	                  break;
	              case "ic_right4.jpg":
	                  id=R.drawable.ic_right4;
	                  break;
	              case "ic_left5.jpg":
	                  id=R.drawable.ic_left5;
	                  break;
	              case "ic_right5.jpg":
	                  id=R.drawable.ic_right5;
	                  break;
	              case "ic_left_all.jpg":
	                  id=R.drawable.ic_left_all;
	                  break;
	              case "ic_right_all.jpg":
	                  id=R.drawable.ic_right_all;
	                  break;
	        }
	        if(id != 0){
	            LevelListDrawable d = new LevelListDrawable();
	            Drawable drawable = getResources().getDrawable(id);
	            d.addLevel(0, 0, drawable);
	            d.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	            return d;
	        }
	       return null;
	    }
		
	    @SuppressWarnings("deprecation")
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // The preferences must be inflated before the findPreference lookups below, or those
	        // lookups return null.
	        addPreferencesFromResource(R.xml.fish_setting);
	        setContentView(R.layout.preference_main);
	        adConfig = AquariumLiveWallpaperApplication.getInstance().getAdManager().getNativeAdHolder();
	        adContainer = this.findViewById(R.id.popup_adplaceholder);
	        nativeAdParent = this.findViewById(R.id.nativeParent);
			if(adConfig!=null) {
				openAd=adConfig.getNativeAd();
			}
			// With a cached ad, the time stored under "adShareTime" decides the path: if
			// isTimeWithinHours(4, ...) is false the cached ad is shown, otherwise a new ad is
			// requested and the holder is asked to load more.
			if (openAd != null) {
				try {
					SharedPreferences prefsAppOpenAd = getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
					long appOpenAdShowTime = prefsAppOpenAd.getLong("adShareTime", 0);
					if(!AquariumLiveWallpaperApplication.getInstance().getAdManager().isTimeWithinHours(4, appOpenAdShowTime)) {
						adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
						adView = adLayout.findViewById(R.id.ad);
						showOpenAd(adLayout, adContainer);
					} else {
						loadNativeAd();
						AquariumLiveWallpaperApplication.getInstance().getAdManager().loadNativeAds();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				loadNativeAd();
			}

	        prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        prefs.registerOnSharedPreferenceChangeListener(this);
	         
	        fishDirectionPref = (ImageListPreference) findPreference("fish_direction1");
	        bubbleNumberPref = (ListPreference) findPreference("bubble_number1");
	        bubbleSizePref = (ListPreference) findPreference("bubble_size1");
	        bubbleSelectionPref = (ListPreference) findPreference("bubble_selection1");

	        leafSpeedPref = (ListPreference) findPreference("leaf_falling_speed2");
	        fishSelectionPref = (ListPreference) findPreference("fish_selection1");

	        backgroundPref = (ListPreference) findPreference("back_ground2");
	        // Each default passed to getString here is what the summary shows before the user has
	        // stored any value.
	        updateBackgroundSummary(prefs.getString("back_ground2", "0"));

	        updateDirectionSummary(prefs.getString("fish_direction1", "2"));
	        updateSpeedSummary(prefs.getString("leaf_falling_speed2", "40"));
	        updateNumberSummary(prefs.getString("bubble_number1", "20"));
	        updateBubbleSizeSummary(prefs.getString("bubble_size1", "3"));
	        updateBubbleSelectionSummary(prefs.getString("bubble_selection1", "0"));
	        updateFishSelectionSummary(prefs.getString("fish_selection1", "0"));
	    }

		@Override
		protected void onDestroy() {
		    super.onDestroy();
		    try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.unregisterOnSharedPreferenceChangeListener(this);
				// nativeAd and adView are destroyed to release their resources, while openAd and
				// adConfig are only set to null.
				if(nativeAd!=null){
					nativeAd.destroy();
					nativeAd=null;
				}
				if(openAd!=null){
					openAd=null;
				}
				if(adView!=null){
					adView.destroy();
					adView=null;
				}
				if(adConfig!=null) {
					adConfig=null;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        return super.onKeyDown(keyCode, event);
		}

		/**
		 * Callback for a loaded ad. If the activity is finishing, destroyed or being recreated,
		 * the new ad is destroyed at once and not shown. Otherwise any earlier ad is destroyed
		 * before the new one takes its place, so at most one loaded ad is held, and a fresh ad
		 * layout is inflated for it.
		 */
		private void onNativeAdLoaded(NativeAd nativeAd) {
			try {
				if(isDestroyed() || isFinishing() || isChangingConfigurations()) {
					nativeAd.destroy();
					return;
				}
				if (this.nativeAd != null) {
					this.nativeAd.destroy();
				}
				this.nativeAd = nativeAd;

				adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
				adView = adLayout.findViewById(R.id.ad);
				showNativeAd(adLayout,adContainer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * When there is no network the whole native ad section is hidden rather than left empty;
		 * otherwise the request goes out with the common native ad id and reports back through
		 * onNativeAdLoaded.
		 */
		private void loadNativeAd() {
			boolean isInternetAvailable = network.NetworkUtils.isNetworkAvailable(this.getApplicationContext());
			if (isInternetAvailable) {
				AquariumLiveWallpaperApplication.getInstance().getAdManager().loadNativeAdWithId(getString(R.string.common_native_id), this::onNativeAdLoaded);
			}
			else{
				nativeAdParent.setVisibility(View.GONE);
			}
		}

	    /**
	     * Turns the stored index into a label, for example "3" gives R.string.bg_4. A key not
	     * listed leaves the label empty, so the summary reads only the prefix followed by ": ".
	     */
	    private void updateBackgroundSummary(String key) {
	        String str = "";
	        switch (key) {
	            case "0":
	            	str = getString(R.string.bg_1);
	                break;
	            case "1":
	            	str = getString(R.string.bg_2);
	                break;
	            case "2":
	            	str = getString(R.string.bg_3);
	            break;            
	            case "3":
	            	str = getString(R.string.bg_4);
	                break;
	            case "4":
	            	str = getString(R.string.bg_5);
	                break;
	            case "5":
	            	str = getString(R.string.bg_6);
	            break;
	            case "6":
	            	str = getString(R.string.bg_7);
	            break;
	        }
	        backgroundPref.setSummary(getString(R.string.bg_summary_prefix)+": " + str);
	    }

	    /**
	     * The stored values are counts, not indexes: "10", "20" and "30" map to the few, normal
	     * and many labels.
	     */
	    private void updateNumberSummary(String key) {
	    	String str = "";
	    	switch (key) {
	    	case "10":
	    		str = getString(R.string.topfish_number_few);
	    		break;
	    	case "20":
	    		str = getString(R.string.topfish_number_normal);
	    		break;
	    	case "30":
	    		str = getString(R.string.topfish_number_many);
	    		break;

	    	}
	    	bubbleNumberPref.setSummary(getString(R.string.topfish_number_summary_prefix)+": " + str);
	    }
	    

	    private void updateBubbleSizeSummary(String key) {
	    	String str = "";
	    	switch (key) {
	    	case "0":
	    		str = getString(R.string.bubble_size_small);
	    		break;
	    	case "1":
	    		str = getString(R.string.bubble_size_medium);
	    		break;
	    	case "2":
	    		str = getString(R.string.bubble_size_big);
	    		break;
	    	case "3":
	    		str = getString(R.string.bubble_size_random);
	    		break;

	    	}
			bubbleSizePref.setSummary(getString(R.string.bubble_size_summary_prefix)+": "  + str);
	    }
	    

	    private void updateBubbleSelectionSummary(String key) {
	    	String str = "";
	    	switch (key) {
	        case "0":
	    		str = getString(R.string.topfish_selection_one);
	            break;            
	        case "1":
	    		str = getString(R.string.topfish_selection_two);
	    		break;
	        case "2":
	    		str = getString(R.string.topfish_selection_three);
	    		break;
	        case "3":
	    		str = getString(R.string.topfish_selection_four);
	    		break;  
	        case "4":
	    		str = getString(R.string.topfish_selection_five);
	    		break;
	    	case "5":
	    		str = getString(R.string.topfish_selection_six);
	    		break;
	    	}
	    	bubbleSelectionPref.setSummary(getString(R.string.topfish_selection_summary_prefix)+": "  + str);
	    }
	    
	  
	    /**
	     * Values "0", "1" and "2" map to the left, right and both labels; onCreate uses "2" as the
	     * default.
	     */
	    private void updateDirectionSummary(String key) {
	        String str = "";
	    	switch (key) {
	    	case "0":
				str = getString(R.string.topfish_direction_left);
	    		break;
	    	case "1":
				str = getString(R.string.topfish_direction_right);
	    		break;
	    	case "2":
				str = getString(R.string.topfish_direction_both);
	    	break;
	    	}
	    	fishDirectionPref.setSummary(getString(R.string.topfish_direction_summary_prefix)+": "  + str);
	    }

	    private void updateFishSelectionSummary(String key) {
	    	String str = "";
	    	switch (key) {
	    	case "0":
	    		str = getString(R.string.fish_selection_one);
	    		break;            
	    	case "1":
	    		str = getString(R.string.fish_selection_two);

	    		break;
	    	case "2":
	    		str = getString(R.string.fish_selection_three);

	    		break;
	    	case "3":
	    		str = getString(R.string.fish_selection_four);

	    		break;  
	    	case "4":
	    		str = getString(R.string.fish_selection_five);

	    		break;
	    	case "5":
	    		str = getString(R.string.fish_selection_six);
	    		break;
	    	}
	         fishSelectionPref.setSummary(getString(R.string.fish_selection_summary_prefix)+": "  + str);
	    }
	    
	    
	    
	    /**
	     * The stored value is a speed number; "20" maps to fast and "60" to slow, so a larger
	     * value shows the slower label.
	     */
	    private void updateSpeedSummary(String key) {
	        String str = "";
	        switch (key) {
	        case "20":
			str = getString(R.string.topfish_speed_fast);
	        break;
	        case "40":
			str = getString(R.string.topfish_speed_medium);
	        break;
	        case "60":
			str = getString(R.string.topfish_speed_slow);
	        break;
	        }
	        leafSpeedPref.setSummary(getString(R.string.topfish_speed_summary_prefix)+": "  + str);
	    }


	    /**
	     * Reads the new value from the matching preference object, not from sharedPreferences.
	     * Keys not listed in the switch are ignored.
	     */
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	        switch (key) {
	        case "fish_direction1":
	        	 // Set summary to be the user-description for the selected value
	            updateDirectionSummary(fishDirectionPref.getValue());
	            break;
	        case "bubble_number1":
	        	 // Set summary to be the user-description for the selected value
	            updateNumberSummary(bubbleNumberPref.getValue());
	            break;
	        case "bubble_size1":
	        	 // Set summary to be the user-description for the selected value
	            updateBubbleSizeSummary(bubbleSizePref.getValue());
	            break;
	        case "bubble_selection1":
	        	 // Set summary to be the user-description for the selected value
	            updateBubbleSelectionSummary(bubbleSelectionPref.getValue());
	            break;
	            
	        case "fish_selection1":
	        	 // Set summary to be the user-description for the selected value
	            updateFishSelectionSummary(fishSelectionPref.getValue());
	            break;
	            
	        case "leaf_falling_speed2":
	        	 // Set summary to be the user-description for the selected value
	            updateSpeedSummary(leafSpeedPref.getValue());
	            break;

	        case "back_ground2":
	        	// Set summary to be the user-description for the selected value
	       	    updateBackgroundSummary(backgroundPref.getValue());
	       	    break;     
	       

	        }

	    }


		/**
		 * Fills adView, which lives inside the given layout, with the loaded ad, then replaces
		 * whatever the container held, so only one ad view is ever attached.
		 */
		private void showNativeAd(View ad,FrameLayout adContainer){
			try {
				AquariumLiveWallpaperApplication.getInstance().getAdManager().populateNativeAdView(nativeAd,adView);
				adContainer.removeAllViews();
				adContainer.addView(ad);
				adContainer.invalidate();
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Same steps as showNativeAd, but it fills the view with the cached ad from the holder.
		 */
		private void showOpenAd(View ad,FrameLayout adContainer){
			try {
				AquariumLiveWallpaperApplication.getInstance().getAdManager().populateNativeAdView(openAd,adView);
				adContainer.removeAllViews();
				adContainer.addView(ad);
				adContainer.invalidate();
			}catch (Exception e){
				e.printStackTrace();
			}
		}

}
