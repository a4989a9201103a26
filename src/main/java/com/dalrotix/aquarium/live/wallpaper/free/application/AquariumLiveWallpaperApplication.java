package com.dalrotix.aquarium.live.wallpaper.free.application;

import android.app.Application;

import com.dalrotix.aquarium.live.wallpaper.free.ads.AdsManager;

/**
 * Keeps the one application instance and the one AdsManager that every screen reaches through
 * getInstance().getAdManager().
 */
public class AquariumLiveWallpaperApplication extends Application {

	private static AquariumLiveWallpaperApplication instance;
	private AdsManager adManager;

	public static AquariumLiveWallpaperApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this runs, e.g. during a content provider's onCreate.
		instance = this;
		// One AdsManager per process, built once here.
		adManager = new AdsManager(this);
	}

	public AdsManager getAdManager() {
		return adManager;
	}
}
