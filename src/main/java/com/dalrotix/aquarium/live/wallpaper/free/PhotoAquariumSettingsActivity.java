/*
 * Runs the settings screen of the photo aquarium wallpaper: it inflates the preference hierarchy,
 * keeps each list preference's summary text in step with its saved value, shows or hides the
 * bubble sub-options by the bubble switch, and fills a placeholder with a native ad. onCreate
 * wires all of this once, and later edits reach the summaries through onSharedPreferenceChanged.
 * Choosing a background runs a two-step chain through onActivityResult: a gallery pick sets up the
 * target file, then a crop screen returns a path that is saved as "image1" and shown as a small
 * thumbnail on the preference. onDestroy removes the listener and releases the ad objects.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalrotix.aquarium.live.wallpaper.free.application.AquariumLiveWallpaperApplication;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;

import network.NetworkUtils;
import models.AdProvider;
import utils.StorageUtils;

/**
 * As the shared-preference listener it redraws summaries, and as an ImageGetter it turns image
 * names in HTML text into bundled drawables.
 */
public class PhotoAquariumSettingsActivity extends PreferenceActivity implements  OnSharedPreferenceChangeListener,ImageGetter{
	private LinearLayout nativeAdParent;
	private FrameLayout adPlaceholder;
	private NativeAd loadedNativeAd,initialNativeAd;
	private NativeAdView nativeAdView;
	private View adLayoutView;
	private AdProvider adProvider;
	/**
	 * The app's default shared preferences, read in onCreate and by the bubble click listener and
	 * written after a crop.
	 */
	SharedPreferences preferences;

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference XML must be added before any findPreference call below, or those lookups
		// return null.
		addPreferencesFromResource(R.xml.photo_settings);
		setContentView(R.layout.preference_main);
		// The application-wide ad manager may already hold an ad here. It can be null, and then a
		// fresh ad is requested below.
		adProvider = AquariumLiveWallpaperApplication.getInstance().getAdManager().getNativeAdHolder();
		adPlaceholder = findViewById(R.id.popup_adplaceholder);
		nativeAdParent = findViewById(R.id.nativeParent);
		if (adProvider != null) initialNativeAd = adProvider.getNativeAd();
		if (initialNativeAd != null) {
			try {
				SharedPreferences appOpenAd = getSharedPreferences("appOpenAd",Context.MODE_PRIVATE);
				long adLastShownTime = appOpenAd.getLong("adShareTime",0);
				// The stored ad is shown only once 4 hours have passed since the time in
				// "adShareTime". A missing key reads as 0, so on first run the check runs against
				// time zero. Otherwise a fresh ad is requested and the shared one is reloaded for
				// later screens.
				if (!AquariumLiveWallpaperApplication.getInstance().getAdManager().isTimeWithinHours(4.0, adLastShownTime)) {
					// A new ad layout is inflated and its NativeAdView is kept in the field that
					// displayInitialAd fills.
					adLayoutView = getLayoutInflater().inflate(R.layout.ad_unified,null);
					nativeAdView = adLayoutView.findViewById(R.id.ad);
					displayInitialAd(adLayoutView, adPlaceholder);
				} else {
					loadNativeAd();
					AquariumLiveWallpaperApplication.getInstance().getAdManager().loadNativeAds();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// With no ad in the holder, the screen requests its own.
			loadNativeAd();
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// After registration, every later save of a watched key calls onSharedPreferenceChanged,
		// and onDestroy removes the registration again.
		preferences.registerOnSharedPreferenceChangeListener(this);
        leafNumberPref =(ListPreference) findPreference("leaf_number2");
        leafSpeedPref = (ListPreference) findPreference("leaf_falling_speed1");
        backgroundPref = (ListPreference) findPreference("back_ground1");
        rightFishPref = (ListPreference) findPreference("selectedright1");
        leftFishPref = (ListPreference) findPreference("selectedleft1");
        
        fishDirectionPref = (ImageListPreference) findPreference("fish_direction2");
        fishSizePref = (ListPreference) findPreference("fish_size2");
        bubbleDirectionPref = (ListPreference) findPreference("bubble_direction2");
        bubbleSizePref = (ListPreference) findPreference("bubble_size2");
        // Each summary is set once from the saved value, with a fallback for when the user has
        // chosen nothing yet. For example, with no saved speed "15" is passed and the summary
        // shows the medium speed text.
        updateBackgroundSummary(preferences.getString("back_ground1", "0"));
        updateFishDirectionSummary(preferences.getString("fish_direction2", "2"));
        updateSpeedSummary(preferences.getString("leaf_falling_speed1", "15"));
        updateNumberSummary(preferences.getString("leaf_number2", "20"));
        updateFishSizeSummary(preferences.getString("fish_size2", "3"));
        updateBubbleDirectionSummary(preferences.getString("bubble_direction2", "2"));
        updateBubbleSizeSummary(preferences.getString("bubble_size2", "3"));
        updateRightFishSummary(preferences.getString("selectedright1","0"));
        updateLeftFishSummary(preferences.getString("selectedleft1","0"));
                
        bgImagePref = (MyImagePreference1) findPreference("bgImagePref");
        bubblesCategory = (PreferenceCategory) findPreference("bubbles1");
        touchBubblePref = (CheckBoxPreference) findPreference("touchbubble1");
        bubbleOnOffPref = (CheckBoxPreference) findPreference("bubble_onoff1");
        // The click listener runs after the checkbox has stored its new state, so the value read
        // inside is the one just chosen. False removes the three bubble sub-options from their
        // category, and true puts them back.
        bubbleOnOffPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean on=preferences.getBoolean("bubble_onoff1", true);
					if(!on)
					{
					bubblesCategory.removePreference(touchBubblePref);
			        bubblesCategory.removePreference(bubbleDirectionPref);
					bubblesCategory.removePreference(bubbleSizePref);
					}
					else
					{
						// Adding a preference that is already in the category keeps a single copy,
						// so repeated true values do not duplicate rows.
						bubblesCategory.addPreference(touchBubblePref);
						bubblesCategory.addPreference(bubbleDirectionPref);
						bubblesCategory.addPreference(bubbleSizePref);
					}
					return true;
				}
				
			});
	 // The same rule is applied to the saved state when the screen opens, so the sub-options match
	 // the switch before any click.
	 if(!preferences.getBoolean("bubble_onoff1", true))
	    {
		 	bubblesCategory.removePreference(touchBubblePref);
		 	bubblesCategory.removePreference(bubbleSizePref);
		 	bubblesCategory.removePreference(bubbleDirectionPref);
	    }
	    else
	    {
	        bubblesCategory.addPreference(touchBubblePref);
	        bubblesCategory.addPreference(bubbleDirectionPref);
	        bubblesCategory.addPreference(bubbleSizePref);
	    }
        bgImagePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,Media.EXTERNAL_CONTENT_URI);
			    // The code stays 0 for any other key, and a result with code 0 matches neither
			    // branch of onActivityResult, so it is ignored.
			    int code=0;
			    if(preference.getKey().equals("bgImagePref")) {
			        photoPickerIntent.setType("image/*");
			        code=ACTION_CHOOSE_BG_IMAGE;
			    }
				try 
				{
					PhotoAquariumSettingsActivity.this.startActivityForResult(photoPickerIntent,code);
				} 
				catch (ActivityNotFoundException e) {e.printStackTrace();}
				return true;
			}
		});
        bgImagePref.text=PhotoAquariumSettingsActivity.this.getResources().getString(R.string.photo1);
        // This is the path of the last cropped photo. Null means none was saved, and the
        // preference then falls back to the app icon.
        String backgroundImagePath=preferences.getString("image1", null);
        if(backgroundImagePath!=null)
        {
        	loadBackgroundImage(backgroundImagePath);
        }
        // A thumbnail exists only if the saved file still decodes. Otherwise the icon resource is
        // shown instead.
        if(backgroundImage!=null)
        {
        bgImagePref.setBitmap(backgroundImage);
        this.bgImagePref.refresh();
        }
        else
        {
        	bgImagePref.imageResId=R.drawable.icon;
        }
        
	}
	/**
	 * Decodes the file at path and scales it to a 70 by 100 thumbnail in backgroundImage. If the
	 * file is missing or unreadable, the decode gives null, scaling then throws, and the catch
	 * leaves backgroundImage as it was. An out-of-memory error on a large photo is caught the same
	 * way.
	 */
	void loadBackgroundImage(String path)
	{
		try {
			if(path!=null) {
				Bitmap rawBg = BitmapFactory.decodeFile(path);
				backgroundImage = Bitmap.createScaledBitmap(rawBg, 70, 100, true);
			}
		} catch (OutOfMemoryError | Exception e) {e.printStackTrace();}
	}	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only the summary of the key that changed is refreshed, with the new value read back from the
	 * preference object. Keys not listed, such as "image1" or "bubble_onoff1", fall through with
	 * no effect.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedpreferences, final String key) {
		switch (key) {
			case "back_ground1":
				updateBackgroundSummary(backgroundPref.getValue());
				break;
	
			case "fish_direction2":
				updateFishDirectionSummary(fishDirectionPref.getValue());
				break;
	
			case "fish_size2":
				updateFishSizeSummary(fishSizePref.getValue());
				break;
	
			case "selectedright1":
				updateRightFishSummary(rightFishPref.getValue());
				break;
	
			case "selectedleft1":
				updateLeftFishSummary(leftFishPref.getValue());
				break;
	
			case "leaf_number2":
				updateNumberSummary(leafNumberPref.getValue());
				break;
	
			case "leaf_falling_speed1":
				updateSpeedSummary(leafSpeedPref.getValue());
				break;

			case "bubble_size2":
				updateBubbleSizeSummary(bubbleSizePref.getValue());
				break;
	
			case "bubble_direction2":
				updateBubbleDirectionSummary(bubbleDirectionPref.getValue());
				break;
		}
	}

	/**
	 * Maps the stored background index "0" to "6" onto its name and writes "prefix: name" as the
	 * summary. Any other value leaves the name empty, so the summary shows just the prefix and the
	 * colon.
	 */
	private void updateBackgroundSummary(String currentPref) {
		String result = "";
		switch (currentPref) {
			case "0":
				result = getString(R.string.pbg_1);
				break;
			case "1":
				result = getString(R.string.pbg_2);
				break;
			case "2":
				result = getString(R.string.pbg_3);
				break;
			case "3":
				result = getString(R.string.pbg_4);
				break;
			case "4":
				result = getString(R.string.pbg_5);
				break;
			case "5":
				result = getString(R.string.pbg_6);
				break;
			case "6":
				result = getString(R.string.pbg_7);
				break;
		}
		backgroundPref.setSummary(getString(R.string.bg_summary_prefix1) + ": " + result);
	}

	//fish
	private void updateFishDirectionSummary(String currentPref) {
		// Value "2" means both directions, which is also the fallback onCreate passes.
		String result = "";
		switch (currentPref) {
			case "0":
				result = getString(R.string.fish_direction_left);
				break;
			case "1":
				result = getString(R.string.fish_direction_right);
				break;
			case "2":
				result = getString(R.string.fish_direction_both);
				break;
		}
		fishDirectionPref.setSummary(getString(R.string.fish_direction_summary_prefix) + ": " + result);
	}

	/**
	 * The right and left fish pickers each accept "0" to "5". The left one below follows the same
	 * pattern with its own strings.
	 */
	private void updateRightFishSummary(String currentPref) {
		String result = "";
		switch (currentPref) {
			case "0":
				result = getString(R.string.fish_direction_rfish0);
				break;
			case "1":
				result = getString(R.string.fish_direction_rfish1);
				break;
			case "2":
				result = getString(R.string.fish_direction_rfish2);
				break;
			case "3":
				result = getString(R.string.fish_direction_rfish3);
				break;
			case "4":
				result = getString(R.string.fish_direction_rfish4);
				break;
			case "5":
				result = getString(R.string.fish_direction_rfish5);
				break;
		}
		rightFishPref.setSummary(getString(R.string.fish_right_summary_prefix) + ": " + result);
	}

	private void updateLeftFishSummary(String currentPref) {
		String result = "";
		switch (currentPref) {
			case "0":
				result = getString(R.string.fish_direction_lfish0);
				break;
			case "1":
				result = getString(R.string.fish_direction_lfish1);
				break;
			case "2":
				result = getString(R.string.fish_direction_lfish2);
				break;
			case "3":
				result = getString(R.string.fish_direction_lfish3);
				break;
			case "4":
				result = getString(R.string.fish_direction_lfish4);
				break;
			case "5":
				result = getString(R.string.fish_direction_lfish5);
				break;
		}
		leftFishPref.setSummary(getString(R.string.fish_left_summary_prefix) + ": " + result);
	}

	private void updateFishSizeSummary(String currentPref) {
		// Here "3" selects random size, which is the value onCreate assumes when nothing is saved.
		String result = "";
		switch (currentPref) {
			case "0":
				result = getString(R.string.fish_size_small);
				break;
			case "1":
				result = getString(R.string.fish_size_medium);
				break;
			case "2":
				result = getString(R.string.fish_size_big);
				break;
			case "3":
				result = getString(R.string.fish_size_random);
				break;
		}
		fishSizePref.setSummary(getString(R.string.fish_size_summary_prefix) + ": " + result);
	}


	//bubbles
	private void updateBubbleDirectionSummary(String currentPref) {
		String result = "";
		switch (currentPref) {
			case "0":
				result = getString(R.string.bubble_direction_left);
				break;
			case "1":
				result = getString(R.string.bubble_direction_right);
				break;
			case "2":
				result = getString(R.string.bubble_direction_bottom);
				break;
		}
		// Unlike the other summaries, this one is built as HTML so that it renders yellow. The two
		// %s slots take the prefix and then the chosen name, and Html.fromHtml turns the font tag
		// into styled text.
		String summaryTxt = "<font color='yellow'>%s: %s</font>";
		String summary = String.format(summaryTxt, getString(R.string.bubble_direction_summary_prefix), result);
		bubbleDirectionPref.setSummary(Html.fromHtml(summary));
	}

	private void updateBubbleSizeSummary(String currentPref) {
		String result = "";
		switch (currentPref) {
			case "0":
				result = getString(R.string.bubble_size_small);
				break;
			case "1":
				result = getString(R.string.bubble_size_medium);
				break;
			case "2":
				result = getString(R.string.bubble_size_big);
				break;
			case "3":
				result = getString(R.string.bubble_size_random);
				break;
		}
		bubbleSizePref.setSummary(getString(R.string.bubble_size_summary_prefix) + ": " + result);
	}

	private void updateNumberSummary(String currentPref) {
		// The key is leaf_number2, but the summary texts come from the fish number strings: "10",
		// "20" and "40" map to few, normal and many, and the fallback "20" shows normal.
		String result = "";
		switch (currentPref) {
			case "10":
				result = getString(R.string.fish_number_few);
				break;
			case "20":
				result = getString(R.string.fish_number_normal);
				break;
			case "40":
				result = getString(R.string.fish_number_many);
				break;
		}
		leafNumberPref.setSummary(getString(R.string.fish_number_summary_prefix) + ": " + result);
	}

	private void updateSpeedSummary(String currentPref) {
		// Smaller stored values map to faster speed texts: "50" is slow, "15" is medium and "5" is
		// fast.
		String result = "";
		switch (currentPref) {
			case "50":
				result = getString(R.string.fish_speed_slow);
				break;
			case "15":
				result = getString(R.string.fish_speed_medium);
				break;
			case "5":
				result = getString(R.string.fish_speed_fast);
				break;
		}
		leafSpeedPref.setSummary(getString(R.string.fish_speed_summary_prefix) + ": " + result);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The crop screen's output file. It is set when a pick result arrives and read by cropPhoto,
	 * so cropPhoto must run only after that assignment.
	 */
	private File tempPhotoFile;
	/**
	 * These request codes tell onActivityResult which step of the pick-then-crop chain has
	 * finished.
	 */
	private static final int ACTION_CHOOSE_BG_IMAGE = 1, ACTION_CROP_BG_IMAGE = 3;

	/**
	 * Starts the crop screen with the picked image's URI and the output path. The 2:3 aspect
	 * matches the 210 by 315 output, since both sides divide to 105. If tempPhotoFile is null,
	 * getPath throws and the catch drops the request.
	 */
	private void cropPhoto(Uri selectedImage) {
		try {
			Intent intent = new Intent(PhotoAquariumSettingsActivity.this, CropImage.class);
			intent.putExtra("image-path", tempPhotoFile.getPath());
			intent.putExtra("uri_path", selectedImage.toString());
			intent.putExtra("scale", true);
			intent.putExtra("aspectX", 2);
			intent.putExtra("aspectY", 3);
			intent.putExtra("outputX", 210);
			intent.putExtra("outputY", 315);
			startActivityForResult(intent, ACTION_CROP_BG_IMAGE);

		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * Latest thumbnail of the background photo, filled in onCreate or after a crop and handed to
	 * bgImagePref.
	 */
	private Bitmap backgroundImage;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or empty results are ignored, and the saved photo stays as it was.
		if(resultCode == Activity.RESULT_OK && intent != null){
			if (requestCode == ACTION_CHOOSE_BG_IMAGE) {
				// The service flag is cleared while a new photo is being chosen and set again once
				// a cropped path is saved.
				PhotoAquariumService.photoPending=false;
				try {
					Uri selectedImage = intent.getData();
					// The working folder is the app's storage directory plus the app name, and
					// mkdirs creates any missing parents. The fixed file name means every pick
					// reuses the same temporary path.
					String workingDir = StorageUtils.getStorageDir(getApplicationContext())+"/"+PhotoAquariumSettingsActivity.this.getString(R.string.app_name);
					File storagePath = new File(workingDir);
					if(!storagePath.exists()) storagePath.mkdirs();
					tempPhotoFile = new File(storagePath, "aqua_temp_photo.jpg");
					cropPhoto(selectedImage);
				} catch (Exception e) {e.printStackTrace();}
			}
			else if (requestCode == ACTION_CROP_BG_IMAGE) {
				// The path comes back from the crop screen, as tempPhotoFile is a plain field that
				// is null if this activity was recreated while the crop screen was open.
				String path=intent.getStringExtra("image-path");
				PhotoAquariumService.photoPending=true;
				try {
					// The path is saved before decoding, so it is kept even if the thumbnail step
					// below fails. The save also notifies the registered listener, which ignores
					// this key.
					preferences.edit().putString("image1", path).apply();
					backgroundImage = BitmapFactory.decodeFile(path);
					// The photo is scaled to the same 70 by 100 size as in loadBackgroundImage, so
					// the preference shows the same thumbnail either way.
					backgroundImage = Bitmap.createScaledBitmap(backgroundImage, 70, 100, true);
					
					bgImagePref.bitmap = backgroundImage;
					bgImagePref.refresh();
				} 
				catch (Exception | OutOfMemoryError e) {e.printStackTrace();}
			}
		}
	}

	/**
	 * Resolves an image name from HTML text to a bundled drawable, and unknown names return null.
	 * The drawable is wrapped in a single-level LevelListDrawable whose bounds are set to the
	 * drawable's own size, because Html lays an image out by the bounds it is given.
	 */
	@Override
	public Drawable getDrawable(final String source) {
		int drawableId;
		switch (source) {
			case "ic_left_all.jpg":
				drawableId = R.drawable.ic_left_all;
				break;
			case "ic_left1.jpg":
				drawableId = R.drawable.ic_left1;
				break;
			case "ic_left2.jpg":
				drawableId = R.drawable.ic_left2;
				break;
			case "ic_left3.jpg":
				drawableId = R.drawable.ic_left3;
				break;
			case "ic_left4.jpg":
				drawableId = R.drawable.ic_left4;
				break;
			case "ic_left5.jpg":
				drawableId = R.drawable.ic_left5;
				break;
			case "ic_right_all.jpg":
				drawableId = R.drawable.ic_right_all;
				break;
			case "ic_right1.jpg":
				drawableId = R.drawable.ic_right1;
				break;
			case "ic_right2.jpg":
				drawableId = R.drawable.ic_right2;
				break;
			case "ic_right3.jpg":
				drawableId = R.drawable.ic_right3;
				break;
			case "ic_right4.jpg":
				drawableId = R.drawable.ic_right4;
				break;
			case "ic_right5.jpg":
				drawableId = R.drawable.ic_right5;
				break;
			default:
				drawableId = 0;
		}
		if(drawableId == 0) return null;
		LevelListDrawable levelList = new LevelListDrawable();
		Drawable drawable  =getResources().getDrawable(drawableId);
		levelList.addLevel(0, 0, drawable);
		levelList.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return levelList;
	}
	/**
	 * Fills the current nativeAdView with the ad taken from the shared holder and replaces
	 * whatever the placeholder held. nativeAdView must belong to adLayout, as onCreate sets it up.
	 */
	private void displayInitialAd(View adLayout, final FrameLayout adPlaceholder) {
		try {
			AquariumLiveWallpaperApplication.getInstance().getAdManager().populateNativeAdView(initialNativeAd, nativeAdView);
			adPlaceholder.removeAllViews();
			adPlaceholder.addView(adLayout);
			adPlaceholder.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same steps for an ad this screen loaded itself. showNativeAd sets nativeAdView just before
	 * calling it.
	 */
	private void displayLoadedAd(View adLayout, final FrameLayout adPlaceholder) {
		try {
			AquariumLiveWallpaperApplication.getInstance().getAdManager().populateNativeAdView(loadedNativeAd, nativeAdView);
			adPlaceholder.removeAllViews();
			adPlaceholder.addView(adLayout);
			adPlaceholder.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An ad is requested only when a network is available, and otherwise the whole ad container is
	 * hidden. The result arrives through the callback to showNativeAd.
	 */
	private void loadNativeAd() {
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			AquariumLiveWallpaperApplication.getInstance().getAdManager().loadNativeAdWithId(getString(R.string.common_native_id),(nativeAd -> showNativeAd(nativeAd)));

		} else {
			nativeAdParent.setVisibility(View.GONE);
		}
	}
	private void showNativeAd(NativeAd nativeAd) {
		try {
			// The callback can arrive after the screen is closing or being recreated, and in that
			// case the ad is destroyed rather than shown.
			if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
				nativeAd.destroy();
				return;
			}
			// Only one loaded ad is held, so the previous one is destroyed before the new one
			// replaces it.
			if (loadedNativeAd != null) {
				loadedNativeAd.destroy();
			}
			loadedNativeAd = nativeAd;
			// A new layout is inflated for each ad, and nativeAdView is pointed at it before
			// displayLoadedAd reads that field.
			adLayoutView = getLayoutInflater().inflate(R.layout.ad_unified,null);
			nativeAdView = adLayoutView.findViewById(R.id.ad);
			displayLoadedAd(adLayoutView, adPlaceholder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Category that hosts the bubble sub-options. The bubble switch adds and removes
	 * touchBubblePref and the two bubble list preferences from it.
	 */
	PreferenceCategory bubblesCategory;
	CheckBoxPreference touchBubblePref,bubbleOnOffPref;
	private ListPreference leafNumberPref,leafSpeedPref,backgroundPref,leftFishPref,rightFishPref,fishSizePref,
	bubbleDirectionPref,bubbleSizePref; 
	private ImageListPreference fishDirectionPref;
	private MyImagePreference1 bgImagePref;

    /**
     * Removes the listener registered in onCreate, destroys the ad this screen loaded and destroys
     * the current ad view. The initial ad is only dropped, not destroyed, because it came from the
     * shared holder. Errors here are only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
            if (loadedNativeAd != null) {
                loadedNativeAd.destroy();
                loadedNativeAd = null;
            }
            if (initialNativeAd != null) {
                initialNativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (adProvider != null) {
                adProvider = null;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
