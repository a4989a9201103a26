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
		long start = System.currentTimeMillis();
		// launch() waits up to 20 s for the next activity, so the splash's delay alone does not
		// fail here.
		assertTrue(Start.launch() instanceof MainActivity);
		// Online with no ad filled, the splash goes on at its fifth tick (ticks run at 0 to 4 s).
		long took = System.currentTimeMillis() - start;
		assertTrue("went on after " + took + " ms", took >= 4000);
	}
}
