package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the storage permissions declared in the manifest. The start-up check and the photo card
 * each use their own request code, and each result handler answers only its own code.
 */
public class PermissionHelper {

	/**
	 * Each result handler returns at once on any code but its own, so these two values must stay
	 * distinct.
	 */
	public static final int STARTUP_REQUEST = 101;
	public static final int PHOTO_REQUEST = 102;

	/**
	 * Both the check and every request use this one list; hasPermissions is true only when each
	 * entry is granted.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public interface PermissionCallback {
		void onGranted(PermissionResult result);

		void onPartiallyGranted();

		void onAlreadyGranted();

		void onDenied();

		void onPermanentlyDenied();
	}

	public interface GrantCallback {
		void onGranted();
	}

	public interface ResultCallback {
		void onRequest(Request request);

		void onGranted();

		void onAlreadyGranted();

		void onDenied();

		void onPermanentlyDenied();
	}

	/**
	 * The permissions a start-up request asked for and what the user answered.
	 */
	public static class PermissionResult {
		public final String[] permissions;
		public final int[] grantResults;

		PermissionResult(String[] permissions, int[] grantResults) {
			this.permissions = permissions;
			this.grantResults = grantResults;
		}
	}

	/**
	 * A photo request that ended without an answer, so it can be asked again.
	 */
	public static class Request {
		public final int requestCode;
		public final String[] permissions;

		Request(int requestCode, String[] permissions) {
			this.requestCode = requestCode;
			this.permissions = permissions;
		}
	}

	/**
	 * Asks for the storage permissions at start-up unless they are already held. appName is the
	 * name of the app asking.
	 */
	public static void checkPermissions(Activity activity, String appName) {
		if (!hasPermissions(activity)) {
			ActivityCompat.requestPermissions(activity, PERMISSIONS, STARTUP_REQUEST);
		}
	}

	public static boolean hasPermissions(Activity activity) {
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Answers only the start-up request. An empty result means the request was interrupted.
	 */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
			int[] grantResults, PermissionCallback callback) {
		if (requestCode != STARTUP_REQUEST) {
			return;
		}
		// With no answers to count, the permission state at this moment decides between already
		// granted and denied.
		if (grantResults.length == 0) {
			if (hasPermissions(activity)) {
				callback.onAlreadyGranted();
			} else {
				callback.onDenied();
			}
			return;
		}
		// Example with two permissions: one granted gives onPartiallyGranted, and only none
		// granted goes on to the permanent-denial check.
		int granted = countGranted(grantResults);
		if (granted == grantResults.length) {
			callback.onGranted(new PermissionResult(permissions, grantResults));
		} else if (granted > 0) {
			callback.onPartiallyGranted();
		} else if (isPermanentlyDenied(activity, permissions)) {
			callback.onPermanentlyDenied();
		} else {
			callback.onDenied();
		}
	}

	/**
	 * Calls back at once when the permissions are held, otherwise asks for them with the photo
	 * request code; handleResult then reports the answer.
	 */
	public static void requestPermission(Activity activity, GrantCallback callback) {
		if (hasPermissions(activity)) {
			callback.onGranted();
		} else {
			ActivityCompat.requestPermissions(activity, PERMISSIONS, PHOTO_REQUEST);
		}
	}

	/**
	 * Answers only the photo request. An empty result means the request was interrupted: it is
	 * handed back to be asked again unless the permissions are held by now.
	 */
	public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults,
			ResultCallback callback) {
		if (requestCode != PHOTO_REQUEST) {
			return;
		}
		if (grantResults.length == 0) {
			if (hasPermissions(activity)) {
				callback.onAlreadyGranted();
			} else {
				// Hands back the same code and permission list, so the caller can repeat the
				// request unchanged.
				callback.onRequest(new Request(requestCode, permissions));
			}
			return;
		}
		// Unlike the start-up handler, a partial grant is not reported separately here; it falls
		// through to the denial checks.
		if (countGranted(grantResults) == grantResults.length) {
			callback.onGranted();
		} else if (isPermanentlyDenied(activity, permissions)) {
			callback.onPermanentlyDenied();
		} else {
			callback.onDenied();
		}
	}

	/**
	 * Counts entries equal to PERMISSION_GRANTED; an empty array gives 0.
	 */
	private static int countGranted(int[] grantResults) {
		int granted = 0;
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_GRANTED) {
				granted++;
			}
		}
		return granted;
	}

	// After a refusal, no rationale to show means the user chose not to be asked again
	private static boolean isPermanentlyDenied(Activity activity, String[] permissions) {
		// One permission that is refused and has no rationale makes the whole set count as
		// permanently denied; granted ones are passed over.
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
					&& !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				return true;
			}
		}
		return false;
	}
}
