package com.dalrotix.aquarium.live.wallpaper.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose bitmap is fitted to the view (base matrix) and then zoomed and panned on top
 * of that (user matrix). A scale of 1 is the plain fit. Subclasses hear about each pan and zoom.
 */
public class ZoomImageView extends ImageView {
	private final Matrix baseMatrix = new Matrix();
	private final Matrix userMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private Bitmap bitmap;

	// The view's bounds, which a crop area is kept inside
	int limitLeft, limitTop, limitRight, limitBottom;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only with MATRIX scaling does setImageMatrix take effect.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmap = bm;
		ViewState.show(bm);
		// A new bitmap drops any zoom and pan, returning to the plain fit.
		userMatrix.reset();
		fitToView();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		limitLeft = 0;
		limitTop = 0;
		limitRight = right - left;
		limitBottom = bottom - top;
		// Refits on every layout because the size may have changed; the user's zoom and pan are
		// kept.
		fitToView();
	}

	/**
	 * Scales the bitmap to fit inside the view and centres it. Before the first layout the view has
	 * no size, and this waits for onLayout.
	 */
	private void fitToView() {
		if (bitmap == null || getWidth() == 0) {
			return;
		}
		// E.g. a 1000x500 bitmap in a 500x500 view: scale 0.5, shown 500x250 and moved down 125.
		float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		baseMatrix.setScale(scale, scale);
		baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		setImageMatrix(getDisplayMatrix());
	}

	private Matrix getDisplayMatrix() {
		displayMatrix.set(baseMatrix);
		// The user's zoom and pan apply after the fit, in view pixels.
		displayMatrix.postConcat(userMatrix);
		return displayMatrix;
	}

	protected float getScale() {
		userMatrix.getValues(values);
		// Only the X scale is read; postScale with equal factors keeps both axes the same.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Animates the zoom to the given scale around a view point, one step per 16 ms frame.
	 */
	protected void zoomTo(final float scale, final float centerX, final float centerY, final int durationMs) {
		final float startScale = getScale();
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				// Clamped so the last step lands exactly on the target. durationMs must be above 0
				// because it divides the progress.
				long elapsed = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				// Linear in time from the scale held when the animation began.
				zoomTo(startScale + (scale - startScale) * elapsed / durationMs, centerX, centerY);
				if (elapsed < durationMs) {
					postDelayed(this, 16);
				}
			}
		});
	}

	private void zoomTo(float scale, float centerX, float centerY) {
		// postScale multiplies, so the step is the ratio of the target to the current scale.
		float delta = scale / getScale();
		userMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(getDisplayMatrix());
		onImageScaled(scale, centerX, centerY);
		// Re-centres after each step so zooming out leaves no off-centre image or edge gap.
		centerImage(true, true);
	}

	protected void panBy(float dx, float dy) {
		userMatrix.postTranslate(dx, dy);
		setImageMatrix(getDisplayMatrix());
		onImageTranslated(dx, dy);
	}

	/**
	 * On each asked axis, centres the image if it is smaller than the view, or else closes a gap
	 * left at either edge.
	 */
	protected void centerImage(boolean horizontal, boolean vertical) {
		if (bitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getDisplayMatrix().mapRect(rect);
		float dx = horizontal ? centerOffset(rect.left, rect.right, getWidth()) : 0;
		float dy = vertical ? centerOffset(rect.top, rect.bottom, getHeight()) : 0;
		if (dx != 0 || dy != 0) {
			panBy(dx, dy);
		}
	}

	private static float centerOffset(float start, float end, int size) {
		if (end - start < size) {
			// E.g. a 300 px image starting at 50 in a 500 px view moves by (500-300)/2 - 50 = 50,
			// to 100..400.
			return (size - (end - start)) / 2 - start;
		}
		// The image is larger than the view here: a gap at the start shifts it back, and a gap at
		// the end shifts it forward.
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}

	protected void onImageTranslated(float x, float y) {
	}

	protected void onImageScaled(float scale, float x, float y) {
	}
}
