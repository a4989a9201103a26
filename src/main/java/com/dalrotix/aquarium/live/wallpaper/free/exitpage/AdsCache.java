package com.dalrotix.aquarium.live.wallpaper.free.exitpage;

/**
 * Shared state of the older exit page's ads file.
 */
public class AdsCache {
    /**
     * Set once ExitActivity.saveAds has written the file.
     */
    public static boolean saved;
}
