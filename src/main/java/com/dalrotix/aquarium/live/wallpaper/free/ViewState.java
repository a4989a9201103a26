package com.dalrotix.aquarium.live.wallpaper.free;

import android.graphics.Bitmap;

/**
 * The image a ZoomImageView now shows. There is none until a bitmap has been set.
 */
public class ViewState {
	private static ViewState current;

	final Bitmap bitmap;

	private ViewState(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	static void show(Bitmap bitmap) {
		// Null clears the state so getCurrent returns null. Only one state exists per process: the
		// last bitmap set wins.
		current = bitmap == null ? null : new ViewState(bitmap);
	}

	public static ViewState getCurrent() {
		return current;
	}
}
