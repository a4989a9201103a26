package promo.ads;

/**
 * Told by AdSyncTask when it has handled the exit list and the main list.
 */
public interface SyncListener {
	/**
	 * Called for the exit list; the main list has its own call.
	 */
	void onExitAdsUpdated();

	void onMainAdsUpdated();
}
