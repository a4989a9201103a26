package utils;

import android.content.Context;

public class StorageUtils {

	/**
	 * The app's own external files folder, where the promo data and the cropped photo are kept.
	 */
	public static String getStorageDir(Context context) {
		// getExternalFilesDir gives null while shared storage is not available, and this call then
		// throws NullPointerException.
		return context.getExternalFilesDir(null).getAbsolutePath();
	}
}
