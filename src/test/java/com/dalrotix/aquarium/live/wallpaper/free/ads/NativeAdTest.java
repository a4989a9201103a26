/*
 * Checks that the ads manager binds a native ad's headline, body, call to action and icon into the
 * ad_unified layout, and sets each view whose asset is null to GONE. It also checks that three
 * settings screens show a native ad inside their popup placeholder. The screen tests hand in an ad
 * for the common native unit id through MobileAds.setNextAd, build each activity with Robolectric,
 * and idle the main looper through TestAds until the ad is added. Once the network is dropped, the
 * nativeParent container must be gone. The last test fills the manager's holder before any screen
 * is built, and every screen must then show that held ad.
 */
package com.dalrotix.aquarium.live.wallpaper.free.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotix.aquarium.live.wallpaper.free.FishSettingsActivity;
import com.dalrotix.aquarium.live.wallpaper.free.LeafSettingsActivity;
import com.dalrotix.aquarium.live.wallpaper.free.PhotoAquariumSettingsActivity;
import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

	/**
	 * The screens each screen test walks through in this order; every one is expected to have
	 * popup_adplaceholder and nativeParent views.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
			FishSettingsActivity.class, LeafSettingsActivity.class, PhotoAquariumSettingsActivity.class);

	/**
	 * Reads the headline of the ad view placed inside a screen's placeholder; this fails if no ad
	 * has been added yet, so callers wait for a child first.
	 */
	private static String headlineIn(Activity screen) {
		ViewGroup placeholder = screen.findViewById(R.id.popup_adplaceholder);
		return ((TextView) placeholder.findViewById(R.id.ad_headline)).getText().toString();
	}

	@Test
	public void populateBindsAssetsAndHidesMissingOnes() {
		// A solid drawable checked with assertSame, so the test proves that the icon view holds
		// this very drawable.
		Drawable icon = new ColorDrawable(0xFF00FF00);
		View full = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.ad_unified, null);
		TestAds.manager().populateNativeAdView(TestAds.nativeAd("Head", "Body", "Install", icon),
				full.findViewById(R.id.ad));
		assertEquals("Head", ((TextView) full.findViewById(R.id.ad_headline)).getText().toString());
		assertEquals("Body", ((TextView) full.findViewById(R.id.ad_body)).getText().toString());
		assertEquals("Install", ((Button) full.findViewById(R.id.ad_call_to_action)).getText().toString());
		ImageView iconView = full.findViewById(R.id.ad_app_icon);
		assertSame(icon, iconView.getDrawable());
		assertEquals(View.VISIBLE, iconView.getVisibility());

		NativeAdView bare = (NativeAdView) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.ad_unified, null);
		// Null body, call to action and icon; nativeAd returns a null Image for the null icon, and
		// each of these views must end up GONE while the headline still shows.
		TestAds.manager().populateNativeAdView(TestAds.nativeAd("Only head", null, null, null), bare);
		assertEquals("Only head", ((TextView) bare.getHeadlineView()).getText().toString());
		assertEquals(View.GONE, bare.getBodyView().getVisibility());
		assertEquals(View.GONE, bare.getCallToActionView().getVisibility());
		assertEquals(View.GONE, bare.getIconView().getVisibility());
	}

	@Test
	public void screensShowAdFromCommonNativeIdOnlineAndHideItOffline() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			// Each headline carries the screen's class name, so a screen showing an ad meant for
			// an earlier screen fails the check.
			MobileAds.setNextAd(TestAds.string(R.string.common_native_id),
					TestAds.nativeAd("Fresh " + screen.getSimpleName(), "b", "c", null));
			Activity shown = Robolectric.buildActivity(screen).setup().get();
			// The ad arrives through posted main-looper work, so the test idles for at most 2000
			// ms until the placeholder has a child.
			TestAds.idleUntil(() -> ((ViewGroup) shown.findViewById(R.id.popup_adplaceholder)).getChildCount() > 0, 2000);
			assertEquals("Fresh " + screen.getSimpleName(), headlineIn(shown));
			assertEquals(View.VISIBLE, shown.findViewById(R.id.nativeParent).getVisibility());
		}
		// From here on, screens find no active network and must hide their whole ad container.
		TestAds.goOffline();
		for (Class<? extends Activity> screen : SCREENS) {
			Activity shown = Robolectric.buildActivity(screen).setup().get();
			// The simple name is the failure message, naming the screen that left its container
			// visible.
			assertEquals(screen.getSimpleName(), View.GONE, shown.findViewById(R.id.nativeParent).getVisibility());
		}
	}

	@Test
	public void screensShowTheHeldAd() throws Exception {
		// Only one ad is handed in, yet all three screens must show "Held", so they take it from
		// the manager's holder and not from a load of their own.
		MobileAds.setNextAd(TestAds.string(R.string.common_native_id), TestAds.nativeAd("Held", "b", "c", null));
		TestAds.manager().loadNativeAds();
		// The holder must be filled before any screen is built.
		TestAds.idleUntil(() -> TestAds.manager().getNativeAdHolder() != null, 2000);
		for (Class<? extends Activity> screen : SCREENS) {
			Activity shown = Robolectric.buildActivity(screen).setup().get();
			assertEquals("Held", headlineIn(shown));
		}
	}
}
