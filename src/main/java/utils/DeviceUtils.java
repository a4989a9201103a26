package utils;

import android.os.Build;

public class DeviceUtils {

	/**
	 * True on Android 11 (R) and later, where scoped storage keeps the app to its own folders.
	 */
	public static boolean isAtLeastR() {
		// R is API level 30, so this is true for SDK_INT 30 and above.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}
}
