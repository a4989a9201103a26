/*
 * Opens MainActivity with a filled banner queued for the banner unit. It checks that an AdView is
 * placed in the container and that the container's height is set to the anchored adaptive banner
 * height for the screen width. The xhdpi qualifier fixes the density used to convert between
 * pixels and dp.
 */
package com.dalrotix.aquarium.live.wallpaper.free.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.dalrotix.aquarium.live.wallpaper.free.activities.MainActivity;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BannerTest {

	@Test
	public void bannerUsesBannerIdAndSizesItsContainer() throws Exception {
		MobileAds.setNextAd(TestAds.string(R.string.banner_id), "filled");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup container = main.findViewById(R.id.ad_view_container);
		TestAds.idleUntil(() -> container.getChildCount() > 0, 2000);
		assertTrue(container.getChildAt(0) instanceof AdView);

		Context app = RuntimeEnvironment.getApplication();
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		// The width in dp is truncated; for example, 720 px at density 2 gives 360 dp.
		int widthDp = (int) (metrics.widthPixels / metrics.density);
		assertEquals(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(app, widthDp).getHeightInPixels(app),
				container.getLayoutParams().height);
	}
}
