/*
 * Runs AdSyncTask against a local PromoServer and checks the files it writes under the storage
 * folder's .PromoData. These are scripts/pd_mainAds.txt and pd_exitAds.txt with the chosen apps,
 * pd_appsnumbers.txt with the cached selection, pd_allapps.txt with the catalogue and its version,
 * and the icons under apps/. Each test points AdSyncTask.baseUrl at a fresh server and runs a sync
 * thread. Saves can finish on other threads after the task has joined, so syncUntil polls the
 * files. The readers turn a missing or unreadable file into a marker value ("unreadable", "" or
 * -1), so the polling keeps going instead of throwing.
 */
package promo.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import utils.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class AdSyncTaskTest {
	/**
	 * The main names the first sync must produce, in this order, matching the selection
	 * reef_frames, ocean_sounds, fish_puzzle checked in the first test.
	 */
	private static final List<String> MAIN = Arrays.asList("Reef Photo Frames", "Ocean Sounds", "Fish Puzzle");
	private static final List<String> EXIT = Arrays.asList("Sea Keyboard", "Shell Collage", "Wave Clock",
			"Diver Camera", "Coral Stickers", "Tide Notes");

	private PromoServer server;
	private Context context;
	private File promo;

	@Before
	public void setUp() throws Exception {
		server = new PromoServer();
		// The field is static, so every sync in this test goes to this test's server.
		AdSyncTask.baseUrl = server.baseUrl;
		context = RuntimeEnvironment.getApplication();
		promo = new File(StorageUtils.getStorageDir(context), ".PromoData");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void firstRunWritesSelectionCatalogueListsAndIcons() throws Exception {
		// The first sync must write both lists, catalogue version 1 and the cached main selection.
		syncUntil(() -> names("main_ads").equals(MAIN) && names("exit_ads").equals(EXIT) && catalogueVersion() == 1
				&& selection("main_ads").equals("reef_frames,ocean_sounds,fish_puzzle"));

		for (String icon : new String[] { "reef_frames", "ocean_sounds", "fish_puzzle", "sea_keyboard", "tide_notes" }) {
			File local = new File(promo, "apps/" + icon + ".png");
			// Each of these icons must match the server's PNG byte for byte.
			assertArrayEquals(server.read("pngs/" + icon + ".png"), Files.readAllBytes(local.toPath()));
		}
		// The list stores the absolute path of the downloaded icon.
		assertEquals(new File(promo, "apps/reef_frames.png").getAbsolutePath(),
				list("main_ads").getJSONObject(0).getString("local_path_for_app_icon"));
	}

	@Test
	public void selectionOfEqualLongerAndShorterLengthIsFollowedAndAnUnreadableOneSkipped() throws Exception {
		syncUntil(() -> names("main_ads").equals(MAIN) && names("exit_ads").equals(EXIT));

		// Same length as before, with the third app swapped.
		select("reef_frames,ocean_sounds,tide_notes");
		syncUntil(() -> names("main_ads").equals(Arrays.asList("Reef Photo Frames", "Ocean Sounds", "Tide Notes"))
				&& selection("main_ads").equals("reef_frames,ocean_sounds,tide_notes"));

		// A longer selection, of four apps.
		select("reef_frames,ocean_sounds,tide_notes,wave_clock");
		syncUntil(() -> names("main_ads").equals(Arrays.asList("Reef Photo Frames", "Ocean Sounds", "Tide Notes", "Wave Clock"))
				&& selection("main_ads").endsWith("wave_clock"));

		// an unreadable selection leaves the cached one as it was, and the next one is followed
		server.write("selectedapps.txt", "not json");
		// A plain start and join instead of syncUntil, because here the files must stay as they
		// were; the 500 ms sleep gives late save threads time before the check.
		AdSyncTask task = new AdSyncTask(context, null);
		task.start();
		task.join(10000);
		Thread.sleep(500);
		assertEquals("reef_frames,ocean_sounds,tide_notes,wave_clock", selection("main_ads"));
		// A shorter selection that also reorders, putting fish_puzzle first.
		select("fish_puzzle,reef_frames");
		syncUntil(() -> names("main_ads").equals(Arrays.asList("Fish Puzzle", "Reef Photo Frames"))
				&& selection("main_ads").equals("fish_puzzle,reef_frames"));
		// The first entry's icon path follows the new order.
		assertEquals(new File(promo, "apps/fish_puzzle.png").getAbsolutePath(),
				list("main_ads").getJSONObject(0).getString("local_path_for_app_icon"));
		// Changes to the main selection leave the exit list as it was.
		assertEquals(EXIT, names("exit_ads"));
	}

	@Test
	public void onlyAHigherCatalogueVersionIsTakenAndReloadsIcons() throws Exception {
		syncUntil(() -> names("main_ads").equals(MAIN) && catalogueVersion() == 1);
		// The sample catalogue, edited below to make same-version and higher-version copies.
		String catalogue = new String(server.read("allapps.txt"), "UTF-8");

		// same version: the cached catalogue stands, nothing is rewritten
		server.write("allapps.txt", catalogue.replace("Reef Photo Frames", "Reef Frames Pro"));
		AdSyncTask task = new AdSyncTask(context, null);
		task.start();
		task.join(10000);
		// The renamed entry must not appear, since the version did not rise.
		assertEquals(MAIN, names("main_ads"));

		// Raises the catalogue number to 2 and the reefframes entry's version_number to 2, and
		// renames the entry.
		server.write("allapps.txt", catalogue.replace("\"number\":1", "\"number\":2").replace("Reef Photo Frames", "Reef Frames Pro")
				.replace("reefframes\",\"version_number\":1", "reefframes\",\"version_number\":2"));
		byte[] newIcon = server.read("pngs/tide_notes.png");
		// The server's reef_frames.png now holds the tide_notes bytes, so a fresh download can be
		// told apart from the cached icon.
		Files.write(server.root.resolve("pngs/reef_frames.png"), newIcon);
		File localIcon = new File(promo, "apps/reef_frames.png");
		// The local icon must take the new bytes, which shows that a raised entry version
		// downloads its icon again.
		syncUntil(() -> catalogueVersion() == 2 && names("main_ads").get(0).equals("Reef Frames Pro")
				&& Arrays.equals(newIcon, bytes(localIcon)));
		assertEquals(2, list("main_ads").getJSONObject(0).getInt("version_number"));
	}

	@Test
	public void malformedCachesAreRebuilt() throws Exception {
		syncUntil(() -> names("main_ads").equals(MAIN) && names("exit_ads").equals(EXIT) && catalogueVersion() == 1);
		// A truncated main list and a catalogue that is not JSON.
		Files.write(new File(promo, "scripts/pd_mainAds.txt").toPath(), "{\"main_ads\":[{\"app_na".getBytes());
		Files.write(new File(promo, "scripts/pd_allapps.txt").toPath(), "not json".getBytes());
		// the good exit list, laid out so that its rewrite shows
		File exit = new File(promo, "scripts/pd_exitAds.txt");
		// Indent 1 gives the same content in different bytes, so a sync that rewrites the file
		// changes the bytes while the names stay EXIT.
		byte[] laidOut = json("pd_exitAds.txt").toString(1).getBytes();
		Files.write(exit.toPath(), laidOut);

		syncUntil(() -> names("main_ads").equals(MAIN) && catalogueVersion() == 1
				&& !Arrays.equals(laidOut, bytes(exit)) && names("exit_ads").equals(EXIT));
	}

	/**
	 * Serves a selection with the given main ids and the six exit ids fixed in their usual order.
	 */
	private void select(String main) throws Exception {
		server.write("selectedapps.txt", "{\"main_ads\":{\"app_numbers\":\"" + main + "\"},\"exit_ads\":{\"app_numbers\":"
				+ "\"sea_keyboard,shell_collage,wave_clock,diver_camera,coral_stickers,tide_notes\"}}");
	}

	/** Runs one sync and waits, bounded, for its save threads to leave the files as expected. */
	private void syncUntil(BooleanSupplier done) throws Exception {
		AdSyncTask task = new AdSyncTask(context, null);
		task.start();
		// The join waits at most 10 s; polling then gets up to 10 s more, every 50 ms, and fails
		// with both lists' names in the message.
		task.join(10000);
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("sync did not finish " + names("main_ads") + names("exit_ads"), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private static byte[] bytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			// A missing file gives null, which never equals the expected bytes, so polling
			// continues.
			return null;
		}
	}

	private JSONObject json(String name) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(promo, "scripts/" + name).toPath()), "UTF-8"));
	}

	private JSONArray list(String key) throws Exception {
		// Any key other than main_ads reads the exit file.
		return json(key.equals("main_ads") ? "pd_mainAds.txt" : "pd_exitAds.txt").getJSONArray(key);
	}

	private List<String> names(String key) {
		List<String> names = new ArrayList<>();
		try {
			JSONArray ads = list(key);
			for (int i = 0; i < ads.length(); i++) {
				names.add(ads.getJSONObject(i).getString("app_name"));
			}
		} catch (Exception e) {
			// An unreadable list gives ["unreadable"], which never equals an expected list.
			names.add("unreadable");
		}
		return names;
	}

	private String selection(String key) {
		try {
			return json("pd_appsnumbers.txt").getJSONObject(key).getString("app_numbers");
		} catch (Exception e) {
			// A missing or unreadable selection gives "".
			return "";
		}
	}

	private int catalogueVersion() {
		try {
			return json("pd_allapps.txt").getJSONObject("version").getInt("number");
		} catch (Exception e) {
			// A missing or unreadable catalogue gives -1, which matches neither version 1 nor
			// version 2.
			return -1;
		}
	}
}
