package com.dalrotix.aquarium.live.wallpaper.free;

import static org.junit.Assert.assertTrue;

import com.dalrotix.aquarium.live.wallpaper.free.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherActivityGoesOnToMainActivity() throws Exception {
		assertTrue(Start.launch() instanceof MainActivity);
	}
}
