package com.dalrotix.aquarium.live.wallpaper.free;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The photo aquarium: the side aquarium on PhotoAquariumSettingsActivity's keys, over the cropped
 * photo saved under "image1", or the chosen background while there is none.
 */
public class PhotoAquariumService extends LeafFallingService {
	/** Set once a newly cropped photo is saved; the engine then loads it before its next frame. */
	public static boolean photoPending;

	public PhotoAquariumService() {
		// These run before any engine is created, so engines read these keys from the start.
		backgroundKey = "back_ground1";
		numberKey = "leaf_number2";
		speedKey = "leaf_falling_speed1";
		directionKey = "fish_direction2";
		leftKey = "selectedleft1";
		rightKey = "selectedright1";
		sizeKey = "fish_size2";
		bubbleOnKey = "bubble_onoff1";
		touchBubbleKey = "touchbubble1";
		bubbleDirectionKey = "bubble_direction2";
		bubbleSizeKey = "bubble_size2";
		// No bubble count setting here: a null key reads the default count.
		bubbleNumberKey = null;
	}

	@Override
	Bitmap loadBackground(SharedPreferences prefs) {
		// Cleared before loading, so a photo saved during the decode raises it again.
		photoPending = false;
		String path = prefs.getString("image1", null);
		Bitmap photo = path == null ? null : BitmapFactory.decodeFile(path);
		// Without a stored path, or with a file that won't decode, the chosen background is used
		// instead.
		return photo != null ? photo : super.loadBackground(prefs);
	}

	@Override
	boolean backgroundPending() {
		return photoPending;
	}
}
