/*
 * Writes the exit page's ads file at ExitActivity.adsJsonPath with a chosen number of apps, then
 * checks the page built from it. With four apps the titles read App 1 to App 4. With three apps
 * the page finishes during setup. A link shorter than the store prefix still shows its app.
 */
package com.dalrotix.aquarium.live.wallpaper.free.exitpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalrotix.aquarium.live.wallpaper.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

	@Test
	public void showsTheFourAppsOfItsAdsFileAndFinishesWithFewer() throws Exception {
		writeAds(4);
		ExitActivity page = Robolectric.buildActivity(ExitActivity.class).setup().get();
		assertFalse(page.isFinishing());
		// The four title views in order, matched against "App 1" to "App 4" because writeAds
		// numbers its entries from 1.
		int[] titles = { R.id.app_title_1, R.id.app_title_2, R.id.app_title_3, R.id.app_title_4 };
		for (int i = 0; i < 4; i++) {
			assertEquals("App " + (i + 1), ((TextView) page.findViewById(titles[i])).getText().toString());
		}

		writeAds(3);
		// Three entries are fewer than the page shows, so setup leaves it finishing.
		assertTrue(Robolectric.buildActivity(ExitActivity.class).setup().get().isFinishing());

		// a link shorter than the store prefix still shows its app
		writeAds(4);
		File json = new File(ExitActivity.adsJsonPath);
		Files.write(json.toPath(), new String(Files.readAllBytes(json.toPath())).replace("market://details?id=app1", "app1").getBytes());
		page = Robolectric.buildActivity(ExitActivity.class).setup().get();
		assertFalse(page.isFinishing());
		assertEquals("App 1", ((TextView) page.findViewById(R.id.app_title_1)).getText().toString());
	}

	/**
	 * Overwrites the file with {"data":[...]} holding count entries; entry i has the name "App i",
	 * a market link ending in "appi", a local_url naming its own icon file, and version 1.
	 */
	private static void writeAds(int count) throws Exception {
		File json = new File(ExitActivity.adsJsonPath);
		// The folder may not exist on the first call.
		json.getParentFile().mkdirs();
		StringBuilder data = new StringBuilder("{\"data\":[");
		for (int i = 1; i <= count; i++) {
			File icon = new File(json.getParentFile(), "app" + i + ".png");
			// One byte is enough to make local_url name an existing file.
			Files.write(icon.toPath(), new byte[] { 1 });
			data.append(i > 1 ? "," : "").append("{\"app_name\":\"App ").append(i)
					.append("\",\"app_link\":\"market://details?id=app").append(i).append("\",\"local_url\":\"")
					.append(icon.getAbsolutePath()).append("\",\"app_icon\":\"http://x/").append(i).append(".png\",\"version\":1}");
		}
		Files.write(json.toPath(), data.append("]}").toString().getBytes());
	}
}
