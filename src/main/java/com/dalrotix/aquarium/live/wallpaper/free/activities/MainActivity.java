/*
 * Runs the app's main screen: a toolbar, a navigation drawer whose picks either show
 * LaunchSettingsFragment or open links, and a help dialog tied to the rate menu item. It also
 * keeps the static mainAds list of promoted apps. When PermissionHelper.hasPermissions is true,
 * refreshAds starts an AdSyncTask if the network is up and loads the ads file at once. The sync's
 * onMainAdsUpdated callback later rereads the same file, parses its JSON with parseAds and pushes
 * the result to the fragment. Without permissions only the local file or three built-in entries
 * are used. Back opens ExitActivity, and its return finishes this activity.
 */
package com.dalrotix.aquarium.live.wallpaper.free.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.dalrotix.aquarium.live.wallpaper.free.application.AquariumLiveWallpaperApplication;
import com.dalrotix.aquarium.live.wallpaper.free.exitpage_new.ExitActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import network.NetworkUtils;
import permissions.PermissionHelper;
import promo.ads.AdEntry;
import promo.ads.AdSyncTask;
import promo.ads.SyncListener;
import utils.DeviceUtils;
import utils.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements FragmentDrawer.OnItemSelectedListener,
		LaunchSettingsFragment.PromoAppPickListener {

	private Dialog helpDialog;

	 /**
	  * Static, so the list outlives this activity and is shared with any code reading
	  * MainActivity.mainAds; loadLocalAds and the sync callback refill it.
	  */
	 public static ArrayList<AdEntry> mainAds = new ArrayList<AdEntry>();

	/**
	 * JSON keys read from each element of the main_ads array by parseAds.
	 */
	String keyAppName = "app_name";
	String keyPlayStoreLink = "app_play_store_link";
	String keyIconLink = "app_icon_link";
	String keyVersionNumber = "version_number";
	String keyLocalIconPath = "local_path_for_app_icon";
	private SyncListener fetchListener;
	private AdSyncTask adFetcher;
	/**
	 * Set in onCreate before this class's own reads of the ads file.
	 */
	String adsFilePath;
	/**
	 * Last text read by loadLocalAds; stays null if the read threw before any value was assigned.
	 */
	String adsJson;

	/**
	 * Created only for drawer position 0 and null until then; the push to the fragment and the
	 * title update both depend on it.
	 */
	private LaunchSettingsFragment adsFragment;
	/**
	 * Slide menu item click listener
	 */
	@Override
	public void onItemSelected(View view, int position) {
		displayView(position);
	}

	/**
	 * Position 0 builds a new LaunchSettingsFragment, and positions 1, 2 and 4 to 7 open a string
	 * resource as a URI with ACTION_VIEW. Other positions change nothing in the switch.
	 * Afterwards, whenever adsFragment is set, it goes into container_body and the title becomes
	 * the app name.
	 */
	private void displayView(int position) {

		String title = getString(R.string.app_name);
		Intent i;
		Uri uri;

		switch (position) {
			case 0:
				adsFragment = new LaunchSettingsFragment();
				break;
			case 1:
				try
                {
					// Catches any Exception, so a missing resource or having no app to open the
					// link only logs.
					uri = Uri.parse(getString(R.string.app_url));
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);
					startActivity(i);
				}
                catch(Exception e)
                {
					e.printStackTrace();
				}
				break;
			case 2:
				try
                {
					// Only a missing string resource is caught here.
					uri = Uri.parse(getResources().getString(R.string.more_apps));
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);
					startActivity(i);
				}
                catch(Resources.NotFoundException e)
                {
					e.printStackTrace();
				}
				break;
			case 4:
				try
                {
					uri = Uri.parse(getResources().getString(R.string.nav_1));
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);
					startActivity(i);
				}
                catch(Resources.NotFoundException e)
                {
					e.printStackTrace();
				}
				break;

			case 5:
				uri = Uri.parse(getResources().getString(R.string.nav_2));
				i = new Intent(Intent.ACTION_VIEW);
				i.setData(uri);
				startActivity(i);
				break;
			case 6:
				try
                {
					uri = Uri.parse(getResources().getString(R.string.nav_3));
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);
					startActivity(i);
				}
                catch(Resources.NotFoundException e)
                {
					e.printStackTrace();
				}
				break;
			case 7:
				try
                {
					uri = Uri.parse(getResources().getString(R.string.nav_4));
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(uri);
					startActivity(i);
				}
                catch(Resources.NotFoundException e)
                {
					e.printStackTrace();
				}
				break;


		}
		if (adsFragment != null)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.container_body, adsFragment);
			fragmentTransaction.commit();

			getSupportActionBar().setTitle(title);
		}
	}

	private void refreshAds(){
		if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
		{
			// Starts a background sync only when NetworkUtils reports a connection.
			startRemoteFetch();
		}
		// Runs whether or not a sync was started, so the list is filled at once from the existing
		// file. A sync that saves a new file replaces it later through onMainAdsUpdated.
		loadLocalAds();
	}

	/**
	 * Builds a fresh list and never touches mainAds; callers decide whether to replace the shared
	 * list with it.
	 */
	private ArrayList<AdEntry> parseAds(String data){
		ArrayList<AdEntry> replacementAds = new ArrayList<AdEntry>();
		try {
			JSONObject adRoot = new JSONObject(data);
			if(adRoot == JSONObject.NULL) return replacementAds;
			JSONArray allAds = adRoot.getJSONArray("main_ads");
			if(allAds == null || allAds.length() <= 0) return replacementAds;
			for (int i = 0; i < allAds.length(); i++) {
				JSONObject item = allAds.getJSONObject(i);
				if(item == JSONObject.NULL) continue;
				AdEntry entry = new AdEntry();
				// getString and getInt throw JSONException on a missing key, which ends the whole
				// loop, but entries added before it are still returned. Example: if the third
				// element lacks app_play_store_link, two entries come back.
				entry.setAppName(item.getString(keyAppName));
				entry.setIconLink(item.getString(keyIconLink));
				// The local icon path is optional: its absence is caught here so the entry is
				// still kept.
				try{
					String localPath = item.getString(keyLocalIconPath);
					if(localPath != null) entry.setLocalIconPath(localPath);
				}catch (Exception ignored){
					ignored.printStackTrace();
				}
				entry.setPlayStoreLink(item.getString(keyPlayStoreLink));
				entry.setVersionNumber(item.getInt(keyVersionNumber));
				replacementAds.add(entry);
			}
		}catch (JSONException je){
			je.printStackTrace();
			return replacementAds;
		}

		return replacementAds;
	}

	/**
	 * Static, so it survives activity recreation; only onExitAdsUpdated sets it to true, and
	 * nothing in this class sets it back.
	 */
	static boolean adsFetched = false;
	public static boolean isAdsFetched(){
		return adsFetched;
	}

	private void startRemoteFetch(){
		fetchListener = new SyncListener() {
			@Override
			public void onExitAdsUpdated() {
                adsFetched = true;
			}

			@Override
			public void onMainAdsUpdated() {
				// Runs on the UI thread so the Handler below is bound to the main looper; the file
				// is reread 500 ms later.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								String json = readAdsFile();


                                if(json.length()>0)
                                {
                                    ArrayList<AdEntry> fetchedAds = parseAds(json);
                                    // The old list is cleared only when the new parse yields
                                    // entries; an empty parse leaves the current list unchanged,
                                    // since adding nothing changes nothing.
                                    if(fetchedAds.size()>0) mainAds.clear();
                                    mainAds.addAll(fetchedAds);
                                    pushAdsToFragment();
                                }
							}
						},500);
					}
				});
			}
		};
		// Kept in a field so onDestroy can cancel and release it.
		adFetcher = new AdSyncTask(getApplicationContext(), fetchListener);
		adFetcher.start();
	}

	private void loadLocalAds(){
		// Clearing first keeps a reload from duplicating entries.
		mainAds.clear();

		try {

			adsJson = readAdsFile();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(adsJson != null && adsJson.length() > 0)
		{
			ArrayList<AdEntry> fetchedAds = parseAds(adsJson);
			mainAds.addAll(fetchedAds);
		}else {
			// Fall back to built-in entries when no ads file is available
			for (int i = 0; i < 3; i++){
				AdEntry entry = new AdEntry();
				// Takes indices 6, 7 and 8 of AdSyncTask's static arrays, so each array needs at
				// least nine elements; these entries get only a name and a store link.
				entry.setPlayStoreLink(AdSyncTask.storeUrls[i+6]);
				entry.setAppName(AdSyncTask.appTitles[i+6]);
				mainAds.add(entry);
			}
		}


		// In onCreate this runs before displayView(0) creates adsFragment, so the null check in
		// pushAdsToFragment skips that first push.
		pushAdsToFragment();
	}

	private void pushAdsToFragment(){
		// Lists of fewer than three entries are never pushed, so the fragment keeps what it had;
		// the built-in fallback supplies exactly three.
		if(mainAds.size() < 3) return;
		if (adsFragment != null){
			adsFragment.bindAppItems(mainAds);
		}
	}

	/**
	 * Returns the file's lines joined with no separators, or an empty string when the file is
	 * absent or a read fails, because a failure clears any partial text.
	 */
	public String readAdsFile(){

		StringBuilder text = new StringBuilder();

		File adsFile = new File(adsFilePath);
		if(adsFile.exists()) {
			BufferedReader br = null;
			String line;

			try {
				br = new BufferedReader(new FileReader(adsFile));
				while ((line = br.readLine()) != null) {
					text.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (text.length()>0) text.delete(0,text.length());
			} finally {
				// Closing in finally releases the reader on both the success and failure paths.
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return text.toString();
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Permission checks run before the layout is set.
		PermissionHelper.checkPermissions(this, getString(R.string.app_name));
		setContentView(R.layout.activity_main_page);

		// The file lives under StorageUtils' directory when DeviceUtils.isAtLeastR() is true,
		// otherwise under the external storage root; both use the same relative path.
		if(DeviceUtils.isAtLeastR()){
			adsFilePath = StorageUtils.getStorageDir(getApplicationContext()) + "/.PromoData/scripts/pd_mainAds.txt";
		}else{
			adsFilePath = Environment.getExternalStorageDirectory()+ "/.PromoData/scripts/pd_mainAds.txt";
		}


		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The drawer fragment comes from the inflated layout, so setContentView must run first;
		// its picks come back through onItemSelected.
		FragmentDrawer drawerFragment = (FragmentDrawer)
				getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
		drawerFragment.setUp(R.id.fragment_navigation_drawer,
				findViewById(R.id.drawer_layout), toolbar);
		drawerFragment.setOnItemSelectedListener(this);

		// With permissions the sync may run; without them only the existing file or the built-in
		// entries load.
		if(PermissionHelper.hasPermissions(this))
		{
			refreshAds();
		}else {
			loadLocalAds();
		}
		displayView(0);

		helpDialog = new Dialog(this);
		helpDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View alertLayout;
		alertLayout = inflater.inflate(R.layout.help, null);
		helpDialog.setContentView(alertLayout);
		// Width fills the screen and height wraps the help layout; the transparent background
		// leaves only the layout's own drawing visible.
		helpDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		helpDialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
		helpDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

		helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back presses and touches outside both close the dialog.
		helpDialog.setCancelable(true);
		helpDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		helpDialog.setCanceledOnTouchOutside(true);

		View okButton=alertLayout.findViewById(R.id.help_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
                {
					helpDialog.dismiss();
				}
                catch(Exception e)
                {
					e.printStackTrace();
				}
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main1, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.share_app) {

			String subject = getString(R.string.share_title);
			String body = getString(R.string.share_text_prefix);
			String appUrl = getString(R.string.app_url);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The prefix and the URL are joined with no separator, so any space must already be in
			// the prefix string.
			shareIntent.putExtra(Intent.EXTRA_TEXT, body + appUrl);
			startActivity(Intent.createChooser(shareIntent, "Share App via"));
		} else if (id == R.id.rate_app) {
			// The rate item shows the help dialog built once in onCreate, and the check keeps it
			// from being shown twice.
			if (!helpDialog.isShowing()) {
				helpDialog.show();
			}
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onBackPressed() {
		// When FragmentDrawer's static drawerShownOnce flag is set, back closes the drawer and
		// clears the flag. Otherwise it opens ExitActivity under request code 40, which
		// onActivityResult matches.
		if (FragmentDrawer.drawerShownOnce) {
			FragmentDrawer.drawerLayout.closeDrawer(FragmentDrawer.drawerView);
			FragmentDrawer.drawerShownOnce=false;
		} else {
			Intent exitIntent = new Intent(this, ExitActivity.class);
			startActivityForResult(exitIntent, 40);
			AquariumLiveWallpaperApplication.getInstance().getAdManager().setExitPageOpened(true);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for code 40 finishes this activity, whatever resultCode is.
		switch (requestCode) {
			// Returning from the exit page closes this activity as well
			case 40:
				finish();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// The outer try keeps a failure in the ad manager from stopping the fetcher cleanup.
			AquariumLiveWallpaperApplication.getInstance().getAdManager().releaseNativeAdHolder();
			if(adFetcher != null){
				try {
					// Cancel comes before release, and the inner try lets the field be cleared
					// even if either call throws.
					adFetcher.cancel();
					adFetcher.release();
				}catch (Exception e){
					e.printStackTrace();
				}

				adFetcher = null;
			}
			if(fetchListener != null){
				fetchListener = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any grant outcome reloads ads; denial leaves the list as it was loaded in onCreate.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback()
                {
                    @Override
                    public void onGranted(PermissionHelper.PermissionResult result)
                    {
                        refreshAds();
                    }

                    @Override
                    public void onPartiallyGranted() {
                        refreshAds();
                    }

                    @Override
                    public void onAlreadyGranted() {
                        refreshAds();
                    }

                    @Override
                    public void onDenied() {
                    }

                    @Override
                    public void onPermanentlyDenied() {
                    }
                }
                );
        // Results are also forwarded to the fragment, when one exists.
        if(adsFragment != null) adsFragment.onRequestPermissionsResult(requestCode,permissions, grantResults);
    }

    @Override
	public void onPromoAppPicked(int position) {
		// position must be below mainAds.size(). Only an empty list is guarded here.
		if(mainAds.size() > 0){
			// Indices follow mainAds order, which is the order in the ads file or of the built-in
			// entries.
			Uri uri = Uri.parse(mainAds.get(position).getPlayStoreLink());
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			startActivity(i);
		}
	}
}
