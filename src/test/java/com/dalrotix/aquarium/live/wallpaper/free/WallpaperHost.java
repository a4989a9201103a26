package com.dalrotix.aquarium.live.wallpaper.free;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the live-wallpaper host's part under Robolectric, which never attaches a wallpaper engine
 * to a window: creates a wallpaper service and its engine, hands the engine a surface that draws
 * into a bitmap, shows or hides it, runs its frames and touches it, calling the engine's callbacks
 * as the framework does.
 * <p>
 * Callers must run with {@code @Config(shadows = WallpaperHost.ShadowEngine.class)}, and with
 * {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)} to get real pixels.
 * <pre>
 * WallpaperService.Engine engine = WallpaperHost.start(LeafFallingService.class, 480, 800);
 * WallpaperHost.runFrames(engine, 30);
 * Bitmap frame = WallpaperHost.frame(engine);
 * </pre>
 */
public final class WallpaperHost {
	private WallpaperHost() {
	}

	/** Answers an engine's getSurfaceHolder() with the surface attachSurface handed it. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		/**
		 * Null until attachSurface sets it, so getSurfaceHolder returns null before then.
		 */
		BitmapSurface surface;

		@Implementation
		protected SurfaceHolder getSurfaceHolder() {
			return surface;
		}
	}

	/** A SurfaceHolder whose canvas draws into a bitmap; counts the canvases locked (frames). */
	public static class BitmapSurface implements SurfaceHolder {
		public final Bitmap bitmap;
		public int frames;

		BitmapSurface(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			// Each lock counts as one frame; runFrames and frameCount rely on this count.
			frames++;
			// A fresh canvas on the same bitmap, so each frame draws over the last one.
			return new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public Surface getSurface() {
			// No real Surface exists, so an engine that asks gets null.
			return null;
		}

		@Override
		public void addCallback(Callback callback) {
		}

		@Override
		public void removeCallback(Callback callback) {
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}

	/** Creates and starts the service (onCreate), as Android does when binding a wallpaper. */
	public static WallpaperService createService(Class<? extends WallpaperService> serviceClass) {
		return Robolectric.setupService(serviceClass);
	}

	public static WallpaperService.Engine createEngine(WallpaperService service) {
		return service.onCreateEngine();
	}

	/**
	 * Hands the engine a width x height surface: onCreate, onSurfaceCreated, onSurfaceChanged, in
	 * the framework's order.
	 */
	public static BitmapSurface attachSurface(WallpaperService.Engine engine, int width, int height) {
		BitmapSurface surface = new BitmapSurface(width, height);
		((ShadowEngine) Shadow.extract(engine)).surface = surface;
		engine.onCreate(surface);
		engine.onSurfaceCreated(surface);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
		return surface;
	}

	public static void setVisible(WallpaperService.Engine engine, boolean visible) {
		engine.onVisibilityChanged(visible);
	}

	/** Service, engine, a width x height surface and visible: the wallpaper now draws. */
	public static WallpaperService.Engine start(Class<? extends WallpaperService> serviceClass, int width, int height) {
		WallpaperService.Engine engine = createEngine(createService(serviceClass));
		attachSurface(engine, width, height);
		// Shown only after the surface exists.
		setVisible(engine, true);
		return engine;
	}

	/**
	 * Runs the main looper's tasks, each at its due time, until the engine has drawn n more frames
	 * (or nothing more gets drawn, e.g. while hidden).
	 */
	public static void runFrames(WallpaperService.Engine engine, int n) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		BitmapSurface surface = surface(engine);
		// Capped at 10 tasks per frame wanted, so an engine that stops drawing cannot loop
		// forever. For example, n = 30 runs at most 300 tasks.
		for (int end = surface.frames + n, tasks = 0; surface.frames < end && tasks < 10 * n; tasks++)
			looper.runToNextTask();
	}

	/** The bitmap the engine last drew. */
	public static Bitmap frame(WallpaperService.Engine engine) {
		return surface(engine).bitmap;
	}

	public static int frameCount(WallpaperService.Engine engine) {
		return surface(engine).frames;
	}

	/** A finger down at (x, y). */
	public static void touch(WallpaperService.Engine engine, float x, float y) {
		// Both the down time and the event time are the current uptime, as real input events
		// carry.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		engine.onTouchEvent(down);
		down.recycle();
	}

	private static BitmapSurface surface(WallpaperService.Engine engine) {
		// Null if attachSurface was never called for this engine.
		return ((ShadowEngine) Shadow.extract(engine)).surface;
	}
}
