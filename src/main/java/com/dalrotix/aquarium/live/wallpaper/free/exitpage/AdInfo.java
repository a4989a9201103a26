package com.dalrotix.aquarium.live.wallpaper.free.exitpage;

/**
 * One app of the older exit page, as stored in its ads.json.
 */
public class AdInfo {
    /**
     * Public fields with no checks; unset strings are null and version is 0.
     */
    public String appName;
    public String appLink;
    public String packageName;
    public String iconUrl;
    public String localUrl;
    public int version;
}
