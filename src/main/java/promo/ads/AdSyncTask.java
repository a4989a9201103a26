/*
 * Runs on its own thread to refresh a local cache of promoted apps: a versioned catalogue plus two
 * ordered selections, "main" and "exit", each stored as JSON under a .PromoData folder. run calls
 * runSync, which first parses the four cache files and then, when the network is up, downloads
 * allapps.txt and selectedapps.txt from baseUrl. A strictly newer remote catalogue replaces the
 * local one and is saved. syncAds then checks the saved comma-separated selections against the
 * remote ones and patches or rebuilds each AdEntry list through updateAd, downloading icons as
 * needed. Changed lists and selection strings are written on short-lived threads, and the listener
 * hears of each list it handles. The change flags and the two snapshot lists are instance state
 * shared by syncAds, updateAd and findVersion.
 */
package promo.ads;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.NetworkUtils;
import utils.DeviceUtils;
import utils.StorageUtils;

public class AdSyncTask extends Thread {

	/**
	 * Set by syncAds and updateAd whenever an entry of the main list is rewritten; syncAds only
	 * starts the main-list save and its listener callback while this is true.
	 */
	private boolean mainChanged = false;
	private boolean exitChanged = false;
	/**
	 * True when either selection string differs from the saved one or local data is missing; it
	 * gates writing the remote selection strings back to appNumbersPath.
	 */
	private boolean syncNeeded = false;
	private Context context;
	private SyncListener listener;
	/**
	 * The four script paths hold JSON documents; appNumbersPath stores both selection strings in a
	 * single file.
	 */
	private final String appNumbersPath;
	private final String mainAdsPath;
	private final String exitAdsPath;
	private final String allAppsPath;
	/**
	 * Ends with a slash, so icon files are addressed by appending the title directly.
	 */
	private final String appsDirPath;
	/**
	 * Stays null until runSync sets ".png" before any parsing. It is appended to every selection
	 * title to form an icon file name, and to catalogue icon links downloaded from the server.
	 */
	private String iconSuffix;
	/**
	 * Snapshots of the local lists, filled at the start of syncAds' compare branch and emptied at
	 * its end, so findVersion sees each icon's version as it was before updateAd overwrote the
	 * entries in place.
	 */
	private final ArrayList<AdEntry> cachedExitAds = new ArrayList<AdEntry>();
	private final ArrayList<AdEntry> cachedMainAds = new ArrayList<AdEntry>();
	/**
	 * Cleared by cancel; runSync tests it before reading caches, fetching, saving the catalogue
	 * and syncing.
	 */
	private boolean enabled = true;

	/**
	 * Base address of the promo server: allapps.txt, selectedapps.txt and pngs/ lie under it. The
	 * system property promo.baseUrl points a run at another server.
	 */
	public static String baseUrl = System.getProperty("promo.baseUrl", "https://storage.googleapis.com/sample-promo-assets/");

	/**
	 * Parallel with appTitles: both arrays have nine entries, and index i of one matches index i
	 * of the other.
	 */
	public static String[] storeUrls = { "market://details?id=com.example.photoeditor",
			"market://details?id=com.example.loveframes", "market://details?id=com.example.voicediary",
			"market://details?id=com.example.videoeditor", "market://details?id=com.example.backgroundchanger",
			"market://details?id=com.example.diary", "market://details?id=com.example.loveframeshd",
			"market://details?id=com.example.waterfallframes", "market://details?id=com.example.collageframes" };

	public static String[] appTitles = { "Funny Photo Editor", "Romantic Love Photo Frames", "Voice Diary",
			"Vid Edit", "Background Changer", "Diary", "Love Photo Frames HD", "Waterfall Photo Frames 2",
			"Pic Frames Collage" };

	/**
	 * Only stores the collaborators and derives the paths; no work starts until the thread is
	 * started and run executes.
	 */
	public AdSyncTask(Context context, SyncListener listener) {
		this.context = context;
		this.listener = listener;

		// DeviceUtils picks between the app's own storage directory and the shared external storage
		// root. The file names beneath are the same either way.
		if (DeviceUtils.isAtLeastR()) {
			this.appNumbersPath = StorageUtils.getStorageDir(this.context) + "/.PromoData/scripts/pd_appsnumbers.txt";
			this.mainAdsPath = StorageUtils.getStorageDir(this.context) + "/.PromoData/scripts/pd_mainAds.txt";
			this.exitAdsPath = StorageUtils.getStorageDir(this.context) + "/.PromoData/scripts/pd_exitAds.txt";
			this.allAppsPath = StorageUtils.getStorageDir(this.context) + "/.PromoData/scripts/pd_allapps.txt";
			// appsDirPath keeps its trailing slash in both branches, which downloadIcon and
			// updateAd rely on when they append a title.
			this.appsDirPath = StorageUtils.getStorageDir(this.context) + "/.PromoData/apps/";
		} else {
			this.appNumbersPath = Environment.getExternalStorageDirectory() + "/.PromoData/scripts/pd_appsnumbers.txt";
			this.mainAdsPath = Environment.getExternalStorageDirectory() + "/.PromoData/scripts/pd_mainAds.txt";
			this.exitAdsPath = Environment.getExternalStorageDirectory() + "/.PromoData/scripts/pd_exitAds.txt";
			this.allAppsPath = Environment.getExternalStorageDirectory() + "/.PromoData/scripts/pd_allapps.txt";
			this.appsDirPath = Environment.getExternalStorageDirectory() + "/.PromoData/apps/";
		}
	}

	// type 0 reports the exit ads, type 1 the main ads
	private void notifyListener(SyncListener listener, int type) {
		// A throwing callback, or a listener that release has set to null, is caught and printed
		// here, so the sync thread carries on. Any type other than 0 or 1 does nothing.
		try {
			if (type == 0) {
				listener.onExitAdsUpdated();
			} else if (type == 1) {
				listener.onMainAdsUpdated();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both strings are required because saveAppNumbers writes them into one document and reads
	 * each one; a null on either side skips the write entirely.
	 */
	private void startSaveAppNumbers(final AppNumbers exitAppNumbers, final AppNumbers mainAppNumbers) {
		if ((exitAppNumbers != null) && (mainAppNumbers != null)) {
			new Thread(() -> saveAppNumbers(exitAppNumbers, mainAppNumbers)).start();
		}
	}

	/**
	 * An empty catalogue is never written, so a failed parse cannot replace the cached catalogue
	 * with nothing. The version passed in is stored with the catalogue and becomes the local
	 * version on the next run.
	 */
	private void startSaveAllAds(final int version, final ArrayList<AdEntry> allAds) {
		if ((allAds != null) && (allAds.size() > 0)) {
			new Thread(() -> saveAllAds(allAds, version)).start();
		}
	}

	/**
	 * The write runs on a new thread, while the callback in finally fires as soon as that thread
	 * is started. A listener can therefore be told before the file exists. An empty list skips the
	 * write but still notifies.
	 */
	private void startSaveExitAds(final ArrayList<AdEntry> exitAds) {
		try {
			if ((exitAds != null) && (exitAds.size() > 0)) {
				new Thread(() -> saveExitAds(exitAds)).start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			notifyListener(this.listener, 0);
		}
	}

	/**
	 * Same ordering as startSaveExitAds: the callback can come before the write finishes, and it
	 * is skipped only when the listener has been released.
	 */
	private void startSaveMainAds(final ArrayList<AdEntry> mainAds) {
		try {
			if ((mainAds != null) && (mainAds.size() > 0)) {
				new Thread(() -> saveMainAds(mainAds)).start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (this.listener != null) {
				notifyListener(this.listener, 1);
			}
		}
	}

	/**
	 * Returns the absolute path of the written icon. It returns "" when iconLink is null, and null
	 * when there is no network or any IOException occurs, including a title that resolves outside
	 * appsDirPath. The body is copied in 2048-byte chunks.
	 */
	private String downloadIcon(String iconLink, String appTitle, Context context) {
		InputStream is = null;
		FileOutputStream fos = null;
		HttpURLConnection connection = null;
		String localPath = null;
		try {
			if (NetworkUtils.isNetworkAvailable(context)) {
				if (iconLink != null) {
					URL url = new URL(iconLink);
					connection = (HttpURLConnection) url.openConnection();
					is = connection.getInputStream();
					// The file name comes straight from the selection title, so the canonical-path
					// check below must pass before anything is created or written.
					File file = new File(appsDirPath + appTitle);
					if (!isInsideAppsDir(file)) {
						throw new IOException("Icon path outside apps folder: " + appTitle);
					}
					// Creates .PromoData/apps on the first download.
					file.getParentFile().mkdirs();
					// Any older icon under the same name is removed before the new body is
					// written.
					if (file.exists()) {
						file.delete();
					}
					fos = new FileOutputStream(file);
					byte[] buffer = new byte[2048];
					while (true) {
						int read = is.read(buffer);
						if (read == -1) {
							break;
						}
						fos.write(buffer, 0, read);
					}
					fos.flush();
					// Set only after the whole body has been copied and flushed, so a failure
					// part-way through returns null.
					localPath = file.getAbsolutePath();
				} else {
					localPath = "";
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
					fos = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
					connection = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return localPath;
	}

	/**
	 * Canonical paths resolve ".." segments and links before comparing. The base plus separator
	 * prefix means neither the directory itself nor a sibling like "apps2" counts. Example:
	 * "a.png" resolves to .../.PromoData/apps/a.png and passes, while "../scripts/a" resolves to
	 * .../.PromoData/scripts/a and fails.
	 */
	private boolean isInsideAppsDir(File file) throws IOException {
		String base = new File(appsDirPath).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	/**
	 * Picks one of three outcomes. With no icon file yet, it downloads the icon and copies every
	 * catalogue field. If the file exists and the snapshot version is known and lower than the
	 * catalogue version, it downloads again, for example snapshot 3 against catalogue 4.
	 * Otherwise, when name, store link or icon link differ, it copies the fields and points at the
	 * existing file without downloading. Each rewrite sets the change flag for type.
	 */
	private void updateAd(AdEntry ad, AdEntry catalogueAd, String appTitle, Context context, int type) {
		if (!iconExists(appTitle)) {
			try {
				ad.setLocalIconPath(downloadIcon(baseUrl + "pngs/" + appTitle,
						appTitle, context));
				ad.setAppName(catalogueAd.getAppName());
				ad.setIconLink(appTitle);
				ad.setPlayStoreLink(catalogueAd.getPlayStoreLink());
				ad.setVersionNumber(catalogueAd.getVersionNumber());
				if (type == 0) {
					exitChanged = true;
				} else if (type == 1) {
					mainChanged = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			// A result of 0 means the title is in neither snapshot; that skips the re-download
			// branch and leaves only the field comparison.
			int versionNumber = findVersion(appTitle, cachedExitAds, cachedMainAds);
			if ((versionNumber != 0) && (catalogueAd.getVersionNumber() > versionNumber)) {
				try {
					ad.setLocalIconPath(downloadIcon(baseUrl + "pngs/" + appTitle,
							appTitle, context));
					ad.setAppName(catalogueAd.getAppName());
					ad.setIconLink(appTitle);
					ad.setPlayStoreLink(catalogueAd.getPlayStoreLink());
					ad.setVersionNumber(catalogueAd.getVersionNumber());
					if (type == 0) {
						exitChanged = true;
					} else if (type == 1) {
						mainChanged = true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				if (!(catalogueAd.getPlayStoreLink().equals(ad.getPlayStoreLink()) && catalogueAd.getAppName().equals(ad.getAppName())
						&& catalogueAd.getIconLink().equals(ad.getIconLink()))) {
					ad.setAppName(catalogueAd.getAppName());
					// Names the same file iconExists found through appsDirPath + "/" + title,
					// because the file system treats the doubled slash as one.
					ad.setLocalIconPath(appsDirPath + appTitle);
					ad.setIconLink(appTitle);
					ad.setPlayStoreLink(catalogueAd.getPlayStoreLink());
					ad.setVersionNumber(catalogueAd.getVersionNumber());
					if (type == 0) {
						exitChanged = true;
					} else if (type == 1) {
						mainChanged = true;
					}
				}
			}
		}
	}

	/**
	 * Overwrites position i of the list chosen by type with the catalogue entry for title i plus
	 * the suffix. The list must hold at least as many entries as there are titles, otherwise get
	 * throws into syncAds' try and later positions stay unchanged. An empty catalogue makes
	 * allAds.get throw as well.
	 */
	private ArrayList<AdEntry> updateEqualLength(ArrayList<AdEntry> allAds, ArrayList<String> appTitles,
			ArrayList<AdEntry> exitAds, ArrayList<AdEntry> mainAds, Context context, int type) {
		for (int i = 0; i < appTitles.size(); i++) {
			AdEntry ad = null;
			if (type == 0) {
				ad = exitAds.get(i);
			} else {
				ad = mainAds.get(i);
			}
			String appTitle = appTitles.get(i) + iconSuffix;
			// indexOfAd returns 0 when no link matches, so an unknown title takes the first
			// catalogue entry.
			int ind = indexOfAd(allAds, appTitle);
			AdEntry catalogueAd = allAds.get(ind);
			updateAd(ad, catalogueAd, appTitle, context, type);
		}
		if (type == 0) {
			return exitAds;
		} else {
			return mainAds;
		}
	}

	/**
	 * Like updateEqualLength, but it appends a blank AdEntry whenever a title has no entry yet.
	 * Example: two cached entries with remote titles "a,b,c" update positions 0 and 1 and append
	 * position 2. Blank entries fail the field comparison in updateAd, so they are always filled.
	 */
	private ArrayList<AdEntry> updateLongerList(ArrayList<AdEntry> allAds, ArrayList<String> appTitles,
			ArrayList<AdEntry> exitAds, ArrayList<AdEntry> mainAds, Context context, int type) {
		for (int i = 0; i < appTitles.size(); i++) {
			AdEntry ad = null;
			if (type == 0) {
				if (i < exitAds.size()) {
					ad = exitAds.get(i);
				} else {
					ad = new AdEntry();
					exitAds.add(ad);
				}
			} else {
				if (i < mainAds.size()) {
					ad = mainAds.get(i);
				} else {
					ad = new AdEntry();
					mainAds.add(ad);
				}
			}
			String appTitle = appTitles.get(i) + iconSuffix;
			int ind = indexOfAd(allAds, appTitle);
			AdEntry catalogueAd = allAds.get(ind);
			updateAd(ad, catalogueAd, appTitle, context, type);
		}
		if (type == 0) {
			return exitAds;
		} else {
			return mainAds;
		}
	}

	/**
	 * Walks the list rather than the titles. Positions that have a title are updated and every
	 * later entry is removed. Example: four entries and two titles update positions 0 and 1, then
	 * remove index 2 twice, leaving size 2.
	 */
	private ArrayList<AdEntry> updateShorterList(ArrayList<AdEntry> allAds, ArrayList<String> appTitles,
			ArrayList<AdEntry> exitAds, ArrayList<AdEntry> mainAds, Context context, int type) {
		if (type == 0) {
			for (int i = 0; i < exitAds.size(); i++) {
				if (i < appTitles.size()) {
					AdEntry ad = exitAds.get(i);
					String appTitle = appTitles.get(i) + iconSuffix;
					int ind = indexOfAd(allAds, appTitle);
					AdEntry catalogueAd = allAds.get(ind);
					updateAd(ad, catalogueAd, appTitle, context, type);
				} else {
					exitAds.remove(i);
					// Stepping back after remove makes the loop test the element that just shifted
					// into index i.
					i--;
				}
			}
		} else {
			for (int i = 0; i < mainAds.size(); i++) {
				if (i < appTitles.size()) {
					AdEntry ad = mainAds.get(i);
					String appTitle = appTitles.get(i) + iconSuffix;
					int ind = indexOfAd(allAds, appTitle);
					AdEntry catalogueAd = allAds.get(ind);
					updateAd(ad, catalogueAd, appTitle, context, type);
				} else {
					mainAds.remove(i);
					i--;
				}
			}
		}
		if (type == 0) {
			return exitAds;
		} else {
			return mainAds;
		}
	}

	// Compares the local selection with the remote one and refreshes the cached main and exit ads
	private void syncAds(ArrayList<AdEntry> allAds, AppNumbers exitLocalAppNumbers, AppNumbers mainLocalAppNumbers,
			AppNumbers exitRemoteAppNumbers, AppNumbers mainRemoteAppNumbers, ArrayList<AdEntry> exitLocalAds,
			ArrayList<AdEntry> mainLocalAds, Context context) {
		// The compare path needs both local and remote selections and two non-empty local lists;
		// anything less falls to the rebuild branch below.
		if ((exitLocalAppNumbers != null) && (mainLocalAppNumbers != null) && (exitRemoteAppNumbers != null)
				&& (mainRemoteAppNumbers != null) && (exitLocalAds != null) && (exitLocalAds.size() > 0)
				&& (mainLocalAds != null) && (mainLocalAds.size() > 0)) {
			// copyOf makes separate objects because updateAd mutates the list entries in place,
			// and findVersion must still read the old versions afterwards.
			for (AdEntry ad : mainLocalAds) {
				cachedMainAds.add(ad.copyOf(ad));
			}
			for (AdEntry ad : exitLocalAds) {
				cachedExitAds.add(ad.copyOf(ad));
			}
			// When the strings differ, the title counts choose the strategy. Example: local
			// "a,b,c" against remote "a,d" gives 2 < 3, so updateShorterList trims the list to two
			// entries.
			if (mainLocalAppNumbers.getAppNumbers().equals(mainRemoteAppNumbers.getAppNumbers()) == false) {
				try {
					syncNeeded = true;
					mainChanged = true;
					String mainStr = mainRemoteAppNumbers.getAppNumbers();
					ArrayList<String> mainAppTitles = new ArrayList<String>(Arrays.asList(mainStr.split(",")));
					String localMainStr = mainLocalAppNumbers.getAppNumbers();
					ArrayList<String> localMainAppTitles = new ArrayList<String>(Arrays.asList(localMainStr.split(",")));
					if (mainAppTitles.size() == localMainAppTitles.size()) {
						mainLocalAds = updateEqualLength(allAds, mainAppTitles, exitLocalAds, mainLocalAds, context, 1);
					} else if (mainAppTitles.size() > localMainAppTitles.size()) {
						mainLocalAds = updateLongerList(allAds, mainAppTitles, exitLocalAds, mainLocalAds, context, 1);
					} else {
						mainLocalAds = updateShorterList(allAds, mainAppTitles, exitLocalAds, mainLocalAds, context, 1);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// Equal strings still go through updateEqualLength, so catalogue changes to name,
				// link or version reach the existing entries. Here mainChanged is set only if
				// updateAd rewrites something.
				try {
					String mainStr = mainRemoteAppNumbers.getAppNumbers();
					ArrayList<String> mainAppTitles = new ArrayList<String>(Arrays.asList(mainStr.split(",")));
					mainLocalAds = updateEqualLength(allAds, mainAppTitles, exitLocalAds, mainLocalAds, context, 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The main list is saved and reported before the exit selection is examined.
			if (mainChanged == true) {
				startSaveMainAds(mainLocalAds);
			}
			if (exitLocalAppNumbers.getAppNumbers().equals(exitRemoteAppNumbers.getAppNumbers()) == false) {
				try {
					syncNeeded = true;
					exitChanged = true;
					String exitStr = exitRemoteAppNumbers.getAppNumbers();
					ArrayList<String> exitAppTitles = new ArrayList<String>(Arrays.asList(exitStr.split(",")));
					String localExitStr = exitLocalAppNumbers.getAppNumbers();
					ArrayList<String> localExitAppTitles = new ArrayList<String>(Arrays.asList(localExitStr.split(",")));
					if (exitAppTitles.size() == localExitAppTitles.size()) {
						exitLocalAds = updateEqualLength(allAds, exitAppTitles, exitLocalAds, mainLocalAds, context, 0);
					} else if (exitAppTitles.size() > localExitAppTitles.size()) {
						exitLocalAds = updateLongerList(allAds, exitAppTitles, exitLocalAds, mainLocalAds, context, 0);
					} else {
						exitLocalAds = updateShorterList(allAds, exitAppTitles, exitLocalAds, mainLocalAds, context, 0);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					String exitStr = exitRemoteAppNumbers.getAppNumbers();
					ArrayList<String> exitAppTitles = new ArrayList<String>(Arrays.asList(exitStr.split(",")));
					exitLocalAds = updateEqualLength(allAds, exitAppTitles, exitLocalAds, mainLocalAds, context, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (exitChanged == true) {
				startSaveExitAds(exitLocalAds);
			}
			// The remote strings are saved only when something differed; the next run then
			// compares against them.
			if (syncNeeded == true) {
				startSaveAppNumbers(exitRemoteAppNumbers, mainRemoteAppNumbers);
			}
			cachedMainAds.clear();
			cachedExitAds.clear();
		} else if ((exitLocalAppNumbers == null) || (mainLocalAppNumbers == null) || (exitLocalAds == null)
				|| (mainLocalAds == null) || (exitLocalAds.size() == 0) || (mainLocalAds.size() == 0)) {
			try {
				mainChanged = true;
				exitChanged = true;
				syncNeeded = true;
				if (mainLocalAds == null) {
					mainLocalAds = new ArrayList<AdEntry>();
				}
				if (exitLocalAds == null) {
					exitLocalAds = new ArrayList<AdEntry>();
				}
				// The lists passed in are emptied and refilled. Every title downloads its icon
				// again, even when the file already exists.
				mainLocalAds.clear();
				exitLocalAds.clear();
				// A null remote selection throws here into the outer try, so nothing is rebuilt or
				// saved.
				String mainAppNumbers = mainRemoteAppNumbers.getAppNumbers();
				ArrayList<String> mainAppTitles = new ArrayList<String>(Arrays.asList(mainAppNumbers.split(",")));
				for (int i = 0; i < mainAppTitles.size(); i++) {
					// A per-title try lets one bad title drop out while the remaining titles are
					// still added.
					try {
						String appTitle = mainAppTitles.get(i) + iconSuffix;
						AdEntry ad = new AdEntry();
						int ind = indexOfAd(allAds, appTitle);
						AdEntry catalogueAd = allAds.get(ind);
						ad.setLocalIconPath(
								downloadIcon(baseUrl + "pngs/" + appTitle, appTitle,
										context));
						ad.setAppName(catalogueAd.getAppName());
						ad.setIconLink(appTitle);
						ad.setPlayStoreLink(catalogueAd.getPlayStoreLink());
						ad.setVersionNumber(catalogueAd.getVersionNumber());
						mainLocalAds.add(ad);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Always true on this path, so the main list is saved and the listener notified
				// even if it ended up empty, in which case only the callback happens.
				if (mainChanged == true) {
					startSaveMainAds(mainLocalAds);
				}
				String exitAppNumbers = exitRemoteAppNumbers.getAppNumbers();
				ArrayList<String> exitAppTitles = new ArrayList<String>(Arrays.asList(exitAppNumbers.split(",")));
				for (int i = 0; i < exitAppTitles.size(); i++) {
					try {
						String appTitle = exitAppTitles.get(i) + iconSuffix;
						AdEntry ad = new AdEntry();
						int ind = indexOfAd(allAds, appTitle);
						AdEntry catalogueAd = allAds.get(ind);
						ad.setLocalIconPath(
								downloadIcon(baseUrl + "pngs/" + appTitle, appTitle,
										context));
						ad.setAppName(catalogueAd.getAppName());
						ad.setIconLink(appTitle);
						ad.setPlayStoreLink(catalogueAd.getPlayStoreLink());
						ad.setVersionNumber(catalogueAd.getVersionNumber());
						exitLocalAds.add(ad);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (exitChanged == true) {
					startSaveExitAds(exitLocalAds);
				}
				if (syncNeeded == true) {
					startSaveAppNumbers(exitRemoteAppNumbers, mainRemoteAppNumbers);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// Falls back to the first entry when no ad matches
	private int indexOfAd(ArrayList<AdEntry> ads, String title) {
		int ind = 0;
		for (int i = 0; i < ads.size(); i++) {
			AdEntry ad = ads.get(i);
			if (ad.getIconLink().equals(title)) {
				ind = i;
				break;
			}
		}
		return ind;
	}

	/**
	 * Type 0 reads "exit_ads", 1 "main_ads" and any other value "share_ads". A JSONException
	 * returns the entries parsed before it. An exit or main entry without local_path_for_app_icon
	 * returns null, which syncAds treats as missing local data and rebuilds from scratch. Share
	 * entries tolerate the missing key.
	 */
	private ArrayList<AdEntry> parseAds(String serverResponse, int type) {
		if (type == 0) {
			ArrayList<AdEntry> exitAds = new ArrayList<AdEntry>();
			try {
				JSONObject jObj = new JSONObject(serverResponse);
				if (jObj != JSONObject.NULL) {
					JSONArray exitAdms = jObj.getJSONArray("exit_ads");
					if (exitAdms != null) {
						if (exitAdms.length() > 0) {
							for (int i = 0; i < exitAdms.length(); i++) {
								JSONObject exitAdm = exitAdms.getJSONObject(i);
								if (exitAdm != JSONObject.NULL) {
									AdEntry ad = new AdEntry();
									String appName = exitAdm.getString("app_name");
									ad.setAppName(appName);
									String appIconLink = exitAdm.getString("app_icon_link");
									ad.setIconLink(appIconLink);
									try {
										String appLocalPath = exitAdm.getString("local_path_for_app_icon");
										if (appLocalPath != null) {
											ad.setLocalIconPath(appLocalPath);
										}
									} catch (JSONException ex) {
										ex.printStackTrace();
										// Only the message for a missing key returns null. Other
										// JSON errors on this key are printed and parsing
										// continues without a local path.
										if (ex.getMessage().equalsIgnoreCase("No value for local_path_for_app_icon")) {
											return null;
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									String appPlayStoreLink = exitAdm.getString("app_play_store_link");
									ad.setPlayStoreLink(appPlayStoreLink);
									int versionNumber = exitAdm.getInt("version_number");
									ad.setVersionNumber(versionNumber);
									exitAds.add(ad);
								}
							}
						}
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			return exitAds;
		} else if (type == 1) {
			ArrayList<AdEntry> mainAds = new ArrayList<AdEntry>();
			try {
				JSONObject jObj = new JSONObject(serverResponse);
				if (jObj != JSONObject.NULL) {
					JSONArray mainAdms = jObj.getJSONArray("main_ads");
					if (mainAdms != null) {
						if (mainAdms.length() > 0) {
							for (int i = 0; i < mainAdms.length(); i++) {
								JSONObject mainAdm = mainAdms.getJSONObject(i);
								if (mainAdm != JSONObject.NULL) {
									AdEntry ad = new AdEntry();
									String appName = mainAdm.getString("app_name");
									ad.setAppName(appName);
									String appIconLink = mainAdm.getString("app_icon_link");
									ad.setIconLink(appIconLink);
									try {
										String appLocalPath = mainAdm.getString("local_path_for_app_icon");
										if (appLocalPath != null) {
											ad.setLocalIconPath(appLocalPath);
										}
									} catch (JSONException ex) {
										ex.printStackTrace();
										if (ex.getMessage().equalsIgnoreCase("No value for local_path_for_app_icon")) {
											return null;
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									String appPlayStoreLink = mainAdm.getString("app_play_store_link");
									ad.setPlayStoreLink(appPlayStoreLink);
									int versionNumber = mainAdm.getInt("version_number");
									ad.setVersionNumber(versionNumber);
									mainAds.add(ad);
								}
							}
						}
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			return mainAds;
		} else {
			ArrayList<AdEntry> shareAds = new ArrayList<AdEntry>();
			try {
				JSONObject jObj = new JSONObject(serverResponse);
				if (jObj != JSONObject.NULL) {
					JSONArray shareAdms = jObj.getJSONArray("share_ads");
					if (shareAdms != null) {
						if (shareAdms.length() > 0) {
							for (int i = 0; i < shareAdms.length(); i++) {
								JSONObject shareAdm = shareAdms.getJSONObject(i);
								if (shareAdm != JSONObject.NULL) {
									AdEntry ad = new AdEntry();
									String appName = shareAdm.getString("app_name");
									ad.setAppName(appName);
									String appIconLink = shareAdm.getString("app_icon_link");
									ad.setIconLink(appIconLink);
									try {
										String appLocalPath = shareAdm.getString("local_path_for_app_icon");
										if (appLocalPath != null) {
											ad.setLocalIconPath(appLocalPath);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									String appPlayStoreLink = shareAdm.getString("app_play_store_link");
									ad.setPlayStoreLink(appPlayStoreLink);
									int versionNumber = shareAdm.getInt("version_number");
									ad.setVersionNumber(versionNumber);
									shareAds.add(ad);
								}
							}
						}
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			return shareAds;
		}
	}

	/**
	 * Reads the "app_numbers" string under the section chosen by type (0 exit, 1 main, otherwise
	 * share). On a JSON error it returns null, which syncAds takes as no selection.
	 */
	private AppNumbers parseAppNumbers(String contents, int type) {
		if (type == 0) {
			AppNumbers exitAppNumbers = new AppNumbers();
			try {
				JSONObject jObj = new JSONObject(contents);
				if (jObj != JSONObject.NULL) {
					JSONObject exitAppNumRoot = jObj.getJSONObject("exit_ads");
					if (exitAppNumRoot != JSONObject.NULL) {
						String exitAppNumStr = exitAppNumRoot.getString("app_numbers");
						exitAppNumbers.setAppNumbers(exitAppNumStr);
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				return null;
			}
			return exitAppNumbers;
		} else if (type == 1) {
			AppNumbers mainAppNumbers = new AppNumbers();
			try {
				JSONObject jObj = new JSONObject(contents);
				if (jObj != JSONObject.NULL) {
					JSONObject mainAppNumRoot = jObj.getJSONObject("main_ads");
					if (mainAppNumRoot != JSONObject.NULL) {
						String mainAppNumStr = mainAppNumRoot.getString("app_numbers");
						mainAppNumbers.setAppNumbers(mainAppNumStr);
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				return null;
			}
			return mainAppNumbers;
		} else {
			AppNumbers shareAppNumbers = new AppNumbers();
			try {
				JSONObject jObj = new JSONObject(contents);
				if (jObj != JSONObject.NULL) {
					JSONObject shareAppNumRoot = jObj.getJSONObject("share_ads");
					if (shareAppNumRoot != JSONObject.NULL) {
						String shareAppNumStr = shareAppNumRoot.getString("app_numbers");
						shareAppNumbers.setAppNumbers(shareAppNumStr);
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				return null;
			}
			return shareAppNumbers;
		}
	}

	/**
	 * Same section and key lookup as parseAppNumbers, applied to the downloaded selection text;
	 * null on a JSON error.
	 */
	private AppNumbers parseRemoteAppNumbers(String contents, int type) {
		if (type == 0) {
			AppNumbers exitAppNumbers = new AppNumbers();
			try {
				JSONObject jObj = new JSONObject(contents);
				if (jObj != JSONObject.NULL) {
					JSONObject exitAppNumRoot = jObj.getJSONObject("exit_ads");
					if (exitAppNumRoot != JSONObject.NULL) {
						String exitAppNumStr = exitAppNumRoot.getString("app_numbers");
						exitAppNumbers.setAppNumbers(exitAppNumStr);
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				return null;
			}
			return exitAppNumbers;
		} else if (type == 1) {
			AppNumbers mainAppNumbers = new AppNumbers();
			try {
				JSONObject jObj = new JSONObject(contents);
				if (jObj != JSONObject.NULL) {
					JSONObject mainAppNumRoot = jObj.getJSONObject("main_ads");
					if (mainAppNumRoot != JSONObject.NULL) {
						String mainAppNumStr = mainAppNumRoot.getString("app_numbers");
						mainAppNumbers.setAppNumbers(mainAppNumStr);
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				return null;
			}
			return mainAppNumbers;
		} else {
			AppNumbers shareAppNumbers = new AppNumbers();
			try {
				JSONObject jObj = new JSONObject(contents);
				if (jObj != JSONObject.NULL) {
					JSONObject shareAppNumRoot = jObj.getJSONObject("share_ads");
					if (shareAppNumRoot != JSONObject.NULL) {
						String shareAppNumStr = shareAppNumRoot.getString("app_numbers");
						shareAppNumbers.setAppNumbers(shareAppNumStr);
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				return null;
			}
			return shareAppNumbers;
		}
	}

	/**
	 * Joins the file's lines with their line breaks removed. Returns "" when the file is absent or
	 * a read fails.
	 */
	private String readAppNumbersFile() {
		File appNumbersFile = null;
		FileReader fileReader = null;
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			appNumbersFile = new File(appNumbersPath);
			if (appNumbersFile.exists()) {
				fileReader = new FileReader(appNumbersFile);
				br = new BufferedReader(fileReader);
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			if (sb.length() > 0) {
				sb.delete(0, sb.length());
			}
		} finally {
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Fetches the remote selection document. On any IOException it returns "", dropping whatever
	 * text was read before the failure.
	 */
	private String fetchSelectedApps() {
		InputStream is = null;
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		HttpURLConnection connection = null;
		try {
			URL url = new URL(baseUrl + "selectedapps.txt");
			connection = (HttpURLConnection) url.openConnection();
			is = new BufferedInputStream(connection.getInputStream());
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			if (sb.length() > 0) {
				sb.delete(0, sb.length());
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Same download pattern as fetchSelectedApps, for the catalogue. "" means runSync keeps
	 * whatever catalogue it read locally.
	 */
	private String fetchAllApps() {
		InputStream is = null;
		BufferedReader reader = null;
		StringBuilder sb = new StringBuilder();
		HttpURLConnection connection = null;
		try {
			URL url = new URL(baseUrl + "allapps.txt");
			connection = (HttpURLConnection) url.openConnection();
			is = new BufferedInputStream(connection.getInputStream());
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			if (sb.length() > 0) {
				sb.delete(0, sb.length());
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the saved catalogue with line breaks dropped; "" when missing or unreadable, which
	 * leaves the local version at 0.
	 */
	private String readAllAppsFile() {
		File allAppsFile = null;
		FileReader fileReader = null;
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			allAppsFile = new File(allAppsPath);
			if (allAppsFile.exists()) {
				fileReader = new FileReader(allAppsFile);
				br = new BufferedReader(fileReader);
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			if (sb.length() > 0) {
				sb.delete(0, sb.length());
			}
		} finally {
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * With code "fromServer" the suffix is appended to each icon link. saveAllAds stores those
	 * suffixed links, so "fromPhone" reads them unchanged, and both paths then match title plus
	 * suffix in indexOfAd. A JSONException returns the entries parsed before it.
	 */
	private ArrayList<AdEntry> parseAllAds(String serverResponse, String code) {
		ArrayList<AdEntry> allAds = new ArrayList<AdEntry>();
		try {
			JSONObject jObj = new JSONObject(serverResponse);
			if (jObj != JSONObject.NULL) {
				JSONArray allAdms = jObj.getJSONArray("all_ads");
				if (allAdms != null) {
					if (allAdms.length() > 0) {
						for (int i = 0; i < allAdms.length(); i++) {
							JSONObject shareAdm = allAdms.getJSONObject(i);
							if (shareAdm != JSONObject.NULL) {
								AdEntry ad = new AdEntry();
								String appName = shareAdm.getString("app_name");
								ad.setAppName(appName);
								if (code.equalsIgnoreCase("fromServer")) {
									String appIconLink = shareAdm.getString("app_icon_link") + iconSuffix;
									ad.setIconLink(appIconLink);
								} else {
									String appIconLink = shareAdm.getString("app_icon_link");
									ad.setIconLink(appIconLink);
								}
								String appPlayStoreLink = shareAdm.getString("app_play_store_link");
								ad.setPlayStoreLink(appPlayStoreLink);
								int versionNumber = shareAdm.getInt("version_number");
								ad.setVersionNumber(versionNumber);
								allAds.add(ad);
							}
						}
					}
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return allAds;
	}

	/**
	 * The first list is searched fully before the second, so syncAds' exit snapshot wins when a
	 * title appears in both. Returns 0 when the title is in neither.
	 */
	private int findVersion(String appTitle, ArrayList<AdEntry> first, ArrayList<AdEntry> second) {
		int version = 0;
		AdEntry ad = null;
		for (int i = 0; i < first.size(); i++) {
			ad = first.get(i);
			if (appTitle.equals(ad.getIconLink())) {
				return ad.getVersionNumber();
			}
		}
		for (int i = 0; i < second.size(); i++) {
			ad = second.get(i);
			if (appTitle.equals(ad.getIconLink())) {
				return ad.getVersionNumber();
			}
		}
		return version;
	}

	// type 0 reads the exit ads cache, type 1 the main ads cache
	private String readAdsFile(int type) {
		File cachedFile = null;
		FileReader fileReader = null;
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			if (type == 0) {
				cachedFile = new File(exitAdsPath);
			} else if (type == 1) {
				cachedFile = new File(mainAdsPath);
			}
			if ((cachedFile != null) && cachedFile.exists()) {
				fileReader = new FileReader(cachedFile);
				br = new BufferedReader(fileReader);
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			if (sb.length() > 0) {
				sb.delete(0, sb.length());
			}
		} finally {
			if (br != null) {
				try {
					br.close();
					br = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Reads version.number and returns 0 on any error or when the key is missing. Example: local 0
	 * with remote 5 replaces the catalogue, while an unparsable remote 0 never does.
	 */
	private int parseVersion(String contents) {
		int version = 0;
		try {
			JSONObject jObj = new JSONObject(contents);
			if (jObj != JSONObject.NULL) {
				JSONObject versionRoot = jObj.getJSONObject("version");
				version = versionRoot.getInt("number");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return version;
	}

	/**
	 * Checks only that a file exists, not its size or contents.
	 */
	private boolean iconExists(String appTitle) {
		boolean exists = false;
		String localPath = appsDirPath + "/" + appTitle;
		File cachedFile = new File(localPath);
		exists = cachedFile.exists();
		return exists;
	}

	/**
	 * Writes the document in the same exit_ads and main_ads app_numbers shape that parseAppNumbers
	 * reads back. The text is encoded with the platform default charset.
	 */
	private void saveAppNumbers(AppNumbers exitAppNumbers, AppNumbers mainAppNumbers) {
		String jsonString = null;
		JSONObject root = new JSONObject();
		JSONObject exitAdRoot = null;
		JSONObject mainAdRoot = null;
		try {
			exitAdRoot = new JSONObject();
			exitAdRoot.put("app_numbers", exitAppNumbers.getAppNumbers());
			mainAdRoot = new JSONObject();
			mainAdRoot.put("app_numbers", mainAppNumbers.getAppNumbers());
			root.put("exit_ads", exitAdRoot);
			root.put("main_ads", mainAdRoot);
			jsonString = root.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			jsonString = null;
		}
		if (jsonString != null) {
			File cachedFile = null;
			FileOutputStream fos = null;
			try {
				cachedFile = new File(appNumbersPath);
				// A path with no parent directory cannot be created, so the write is abandoned.
				if (cachedFile.getParentFile() != null) {
					cachedFile.getParentFile().mkdirs();
				} else {
					return;
				}
				if (cachedFile.exists()) {
					cachedFile.delete();
				}
				fos = new FileOutputStream(cachedFile);
				fos.write(jsonString.getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Stores the version and the catalogue entries without local paths; the stored version is what
	 * parseVersion compares against on the next run.
	 */
	private void saveAllAds(ArrayList<AdEntry> allAds, int version) {
		String jsonString = null;
		JSONObject root = new JSONObject();
		JSONArray jsonAppArray = new JSONArray();
		try {
			for (int i = 0; i < allAds.size(); i++) {
				AdEntry ad = allAds.get(i);
				JSONObject jsonAppObject = new JSONObject();
				jsonAppObject.put("app_name", ad.getAppName());
				jsonAppObject.put("app_icon_link", ad.getIconLink());
				jsonAppObject.put("app_play_store_link", ad.getPlayStoreLink());
				jsonAppObject.put("version_number", ad.getVersionNumber());
				jsonAppArray.put(i, jsonAppObject);
			}
			JSONObject versionRoot = new JSONObject();
			versionRoot.put("number", version);
			root.put("version", versionRoot);
			root.put("all_ads", jsonAppArray);
			jsonString = root.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			jsonString = null;
		}
		if (jsonString != null) {
			File cachedFile = null;
			FileOutputStream fos = null;
			try {
				cachedFile = new File(allAppsPath);
				if (cachedFile.getParentFile() != null) {
					cachedFile.getParentFile().mkdirs();
				} else {
					return;
				}
				if (cachedFile.exists()) {
					cachedFile.delete();
				}
				fos = new FileOutputStream(cachedFile);
				fos.write(jsonString.getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Stores local_path_for_app_icon for each entry. With org.json, putting a null value removes
	 * the key, so an entry whose download returned null is written without it. On the next run
	 * parseAds then returns null and syncAds rebuilds both lists.
	 */
	private void saveExitAds(ArrayList<AdEntry> exitAds) {
		String jsonString = null;
		JSONObject root = new JSONObject();
		JSONArray jsonAppArray = new JSONArray();
		try {
			for (int i = 0; i < exitAds.size(); i++) {
				AdEntry ad = exitAds.get(i);
				JSONObject jsonAppObject = new JSONObject();
				jsonAppObject.put("app_name", ad.getAppName());
				jsonAppObject.put("app_icon_link", ad.getIconLink());
				jsonAppObject.put("app_play_store_link", ad.getPlayStoreLink());
				jsonAppObject.put("local_path_for_app_icon", ad.getLocalIconPath());
				jsonAppObject.put("version_number", ad.getVersionNumber());
				jsonAppArray.put(i, jsonAppObject);
			}
			root.put("exit_ads", jsonAppArray);
			jsonString = root.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			jsonString = null;
		}
		if (jsonString != null) {
			File cachedFile = null;
			FileOutputStream fos = null;
			try {
				cachedFile = new File(exitAdsPath);
				if (cachedFile.getParentFile() != null) {
					cachedFile.getParentFile().mkdirs();
				} else {
					return;
				}
				if (cachedFile.exists()) {
					cachedFile.delete();
				}
				fos = new FileOutputStream(cachedFile);
				fos.write(jsonString.getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Mirror of saveExitAds for the main list and mainAdsPath, with the same effect when a local
	 * path is null.
	 */
	private void saveMainAds(ArrayList<AdEntry> mainAds) {
		String jsonString = null;
		JSONObject root = new JSONObject();
		JSONArray jsonAppArray = new JSONArray();
		try {
			for (int i = 0; i < mainAds.size(); i++) {
				AdEntry ad = mainAds.get(i);
				JSONObject jsonAppObject = new JSONObject();
				jsonAppObject.put("app_name", ad.getAppName());
				jsonAppObject.put("app_icon_link", ad.getIconLink());
				jsonAppObject.put("app_play_store_link", ad.getPlayStoreLink());
				jsonAppObject.put("local_path_for_app_icon", ad.getLocalIconPath());
				jsonAppObject.put("version_number", ad.getVersionNumber());
				jsonAppArray.put(i, jsonAppObject);
			}
			root.put("main_ads", jsonAppArray);
			jsonString = root.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			jsonString = null;
		}
		if (jsonString != null) {
			File cachedFile = null;
			FileOutputStream fos = null;
			try {
				cachedFile = new File(mainAdsPath);
				if (cachedFile.getParentFile() != null) {
					cachedFile.getParentFile().mkdirs();
				} else {
					return;
				}
				if (cachedFile.exists()) {
					cachedFile.delete();
				}
				fos = new FileOutputStream(cachedFile);
				fos.write(jsonString.getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads and parses all local caches first, then consults the network. The suffix is set before
	 * parseAllAds and syncAds use it. Without a network only the local parsing happens, so no save
	 * runs and the listener is not called.
	 */
	private void runSync(Context context) {
		try {
			String appNumbersStr = null;
			String allAppsLocalStr = null;
			String mainAppsLocalStr = null;
			String exitAppsLocalStr = null;
			if (enabled) {
				appNumbersStr = readAppNumbersFile();
				allAppsLocalStr = readAllAppsFile();
				mainAppsLocalStr = readAdsFile(1);
				exitAppsLocalStr = readAdsFile(0);
			}
			ArrayList<AdEntry> allAdsFile = new ArrayList<AdEntry>();
			ArrayList<AdEntry> exitAdms = new ArrayList<AdEntry>();
			ArrayList<AdEntry> mainAdms = new ArrayList<AdEntry>();
			// Must be set before parseAllAds("fromServer") and syncAds, both of which append it.
			iconSuffix = ".png";
			AppNumbers exitAppNumbers = null;
			AppNumbers mainAppNumbers = null;
			if ((appNumbersStr != null) && (appNumbersStr.length() > 0) && enabled) {
				exitAppNumbers = parseAppNumbers(appNumbersStr, 0);
				mainAppNumbers = parseAppNumbers(appNumbersStr, 1);
			}
			int currentLocalVersion = 0;
			if ((allAppsLocalStr != null) && (allAppsLocalStr.length() > 0) && enabled) {
				currentLocalVersion = parseVersion(allAppsLocalStr);
				allAdsFile = parseAllAds(allAppsLocalStr, "fromPhone");
			}
			if ((mainAppsLocalStr != null) && (mainAppsLocalStr.length() > 0) && enabled) {
				mainAdms = parseAds(mainAppsLocalStr, 1);
			}
			if ((exitAppsLocalStr != null) && (exitAppsLocalStr.length() > 0) && enabled) {
				exitAdms = parseAds(exitAppsLocalStr, 0);
			}
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					String responseString = null;
					String appNumbersStrRemote = null;
					if (enabled) {
						responseString = fetchAllApps();
						appNumbersStrRemote = fetchSelectedApps();
					}
					if ((responseString != null) && (responseString.length() > 0)) {
						int versionRemote = parseVersion(responseString);
						// Only a strictly higher remote version replaces the catalogue; otherwise
						// the local catalogue feeds syncAds even though a fresh one was
						// downloaded.
						if (versionRemote > currentLocalVersion) {
							allAdsFile.clear();
							allAdsFile = parseAllAds(responseString, "fromServer");
							if (enabled) {
								startSaveAllAds(versionRemote, allAdsFile);
							}
						}
					}
					// Without a remote selection document syncAds does not run, so no list is
					// changed or saved and the listener is not called.
					if ((appNumbersStrRemote != null) && (appNumbersStrRemote.length() > 0)) {
						AppNumbers exitAppNumbersRemote = parseRemoteAppNumbers(appNumbersStrRemote, 0);
						AppNumbers mainAppNumbersRemote = parseRemoteAppNumbers(appNumbersStrRemote, 1);
						if (enabled) {
							syncAds(allAdsFile, exitAppNumbers, mainAppNumbers, exitAppNumbersRemote,
									mainAppNumbersRemote, exitAdms, mainAdms, context);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the stored context and listener. The context already handed to runSync stays in use,
	 * while later callbacks read the cleared listener field.
	 */
	public void release() {
		try {
			context = null;
			listener = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only stops steps that have not yet checked enabled; a download in progress or a save thread
	 * already started runs to the end.
	 */
	public void cancel() {
		enabled = false;
	}

	@Override
	public void run() {
		try {
			if (enabled) {
				// Tags this thread's sockets with its id so TrafficStats can attribute the sync
				// traffic.
				TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
				runSync(context);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
