package com.dalrotix.aquarium.live.wallpaper.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): does the host's part that Android and the wallpaper host do,
 * and writes PNGs of what is shown. Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperHost.ShadowEngine.class)
public class Start {

	/**
	 * Relative to the directory the test runs in.
	 */
	static final File OUT = new File("target/start");

	/**
	 * As Android does at process start and on a launcher tap: creates the manifest's providers,
	 * starts its LAUNCHER activity and waits (at most 20 s) for the activity it goes on to.
	 */
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// Providers are created before the launcher activity, in the same order as at process
		// start.
		for (ProviderInfo provider : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			// Class.forName needs provider.name to be a full class name.
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class))
					.create(provider);
		}
		Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start and resume; the launcher then starts the next activity
		// through its own posted tasks.
		Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
		Intent next;
		// Idles the main looper every 50 ms so delayed tasks run, and stops at the first started
		// activity or after 20 s.
		while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		if (next == null) throw new AssertionError("the launcher activity went nowhere");
		// Robolectric only records the started intent, so the next activity is built here from its
		// class name.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	static File writePng(Bitmap bitmap, String name) throws Exception {
		OUT.mkdirs();
		File file = new File(OUT, name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG ignores the quality value.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void start() throws Exception {
		Activity shown = launch();
		View root = shown.getWindow().getDecorView();
		// Uses the decor view's size after setup; a width or height of 0 would make createBitmap
		// throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		System.out.println("Screen shown after the splash (" + shown.getClass().getSimpleName() + "): "
				+ writePng(screen, "main.png"));

		// As the wallpaper host does for each wallpaper service the manifest declares.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)) {
			Class<? extends WallpaperService> service = Class.forName(info.serviceInfo.name).asSubclass(WallpaperService.class);
			// Every wallpaper gets 360x640 and runs 30 frames before its picture is taken.
			WallpaperService.Engine engine = WallpaperHost.start(service, 360, 640);
			WallpaperHost.runFrames(engine, 30);
			System.out.println("Frame of " + service.getSimpleName() + ": "
					+ writePng(WallpaperHost.frame(engine), service.getSimpleName() + ".png"));
		}
	}
}
