package com.dalrotix.aquarium.live.wallpaper.free;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * A rectangle to crop, kept in image coordinates (cropRect) and drawn through the image's matrix
 * (drawRect). It keeps the width-to-height ratio it was made with and stays on the image.
 */
public class CropArea {
	// Hit codes: edges are bits that can combine at a corner
	static final int MISS = 1, LEFT = 2, RIGHT = 4, TOP = 8, BOTTOM = 16, MOVE = 32;
	// How near an edge (in view pixels) a touch grabs it
	private static final float EDGE_REACH = 20;
	// Smallest width in image pixels
	private static final float MIN_WIDTH = 20;

	enum DragMode { None, Move, Grow }

	RectF cropRect;
	Rect drawRect = new Rect();
	Matrix matrix;
	boolean fitOnLayout;

	private final View view;
	private final RectF imageRect;
	private final float aspect;
	private boolean selected;
	private boolean hidden;
	private final Paint outlinePaint = new Paint();
	private final Paint shadePaint = new Paint();
	private final Path shadePath = new Path();

	public CropArea(View view, Matrix matrix, RectF imageRect, RectF cropRect) {
		this.view = view;
		// A copy, so later changes to the view's image matrix reach this area only when the field
		// is reassigned.
		this.matrix = new Matrix(matrix);
		this.imageRect = imageRect;
		this.cropRect = cropRect;
		// Fixed for the area's life: every resize keeps this width-to-height ratio.
		aspect = cropRect.width() / cropRect.height();
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(3);
		outlinePaint.setColor(0xFFFFFFFF);
		outlinePaint.setAntiAlias(true);
		shadePaint.setColor(0x88000000);
		shadePath.setFillType(Path.FillType.EVEN_ODD);
		refresh();
	}

	int getHit(float x, float y) {
		Rect r = drawRect;
		// A touch counts as near an edge only within that edge's span widened by EDGE_REACH, so a
		// touch far along the edge's line misses.
		boolean inHeight = y >= r.top - EDGE_REACH && y < r.bottom + EDGE_REACH;
		boolean inWidth = x >= r.left - EDGE_REACH && x < r.right + EDGE_REACH;
		int hit = 0;
		if (inHeight && Math.abs(r.left - x) < EDGE_REACH) hit |= LEFT;
		if (inHeight && Math.abs(r.right - x) < EDGE_REACH) hit |= RIGHT;
		if (inWidth && Math.abs(r.top - y) < EDGE_REACH) hit |= TOP;
		if (inWidth && Math.abs(r.bottom - y) < EDGE_REACH) hit |= BOTTOM;
		// Near no edge, inside moves the area and outside misses. Near a corner, two bits combine,
		// e.g. LEFT | TOP = 10.
		if (hit == 0) {
			hit = r.contains((int) x, (int) y) ? MOVE : MISS;
		}
		return hit;
	}

	void setMode(DragMode mode) {
		// The outline turns orange while it is dragged
		outlinePaint.setColor(mode == DragMode.None ? 0xFFFFFFFF : 0xFFFF8C00);
		view.invalidate();
	}

	/**
	 * Moves the area for a MOVE hit, else moves the grabbed edges by the drag (given in view
	 * pixels) while the opposite edges stay put. An edge drag on one axis resizes the other axis
	 * around its centre to keep the ratio.
	 */
	void handleMotion(int hit, float dx, float dy) {
		if (hit == MISS) {
			return;
		}
		Matrix inverse = new Matrix();
		// Maps the drag from view pixels into image pixels. mapVectors ignores translation, so at
		// a view scale of 2 a 40 px drag moves 20 image px.
		matrix.invert(inverse);
		float[] delta = {dx, dy};
		inverse.mapVectors(delta);
		if (hit == MOVE) {
			// Each axis is clamped so the area stays within imageRect.
			cropRect.offset(
					clamp(delta[0], imageRect.left - cropRect.left, imageRect.right - cropRect.right),
					clamp(delta[1], imageRect.top - cropRect.top, imageRect.bottom - cropRect.bottom));
		} else {
			RectF r = cropRect;
			float width;
			// Horizontal motion sets the width, so a corner drag follows dx only. A top or bottom
			// drag turns the new height into a width through aspect.
			if ((hit & (LEFT | RIGHT)) != 0) {
				width = r.width() + ((hit & LEFT) != 0 ? -delta[0] : delta[0]);
			} else {
				width = (r.height() + ((hit & TOP) != 0 ? -delta[1] : delta[1])) * aspect;
			}
			// The room from the edge that stays put (or from the centre) to the image's border
			float maxWidth = (hit & LEFT) != 0 ? r.right - imageRect.left
					: (hit & RIGHT) != 0 ? imageRect.right - r.left
					: 2 * Math.min(r.centerX() - imageRect.left, imageRect.right - r.centerX());
			float maxHeight = (hit & TOP) != 0 ? r.bottom - imageRect.top
					: (hit & BOTTOM) != 0 ? imageRect.bottom - r.top
					: 2 * Math.min(r.centerY() - imageRect.top, imageRect.bottom - r.centerY());
			// Limits the width to the room on both axes, with height room converted by aspect. At
			// aspect 2, with 100 wide and 30 high free, the width is at most 60. MIN_WIDTH is
			// applied last, so it holds even when the room is smaller.
			width = Math.max(MIN_WIDTH, Math.min(width, Math.min(maxWidth, maxHeight * aspect)));
			float height = width / aspect;
			// The edge opposite a grabbed one keeps its coordinate. On an axis with no grabbed
			// edge, the area grows around its centre.
			float left = (hit & LEFT) != 0 ? r.right - width : (hit & RIGHT) != 0 ? r.left : r.centerX() - width / 2;
			float top = (hit & TOP) != 0 ? r.bottom - height : (hit & BOTTOM) != 0 ? r.top : r.centerY() - height / 2;
			r.set(left, top, left + width, top + height);
		}
		refresh();
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(value, max));
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	boolean isSelected() {
		return selected;
	}

	void hide() {
		hidden = true;
		view.invalidate();
	}

	/**
	 * Maps cropRect through the image's matrix to get drawRect, and redraws.
	 */
	void refresh() {
		RectF r = new RectF(cropRect);
		matrix.mapRect(r);
		// drawRect holds whole view pixels.
		r.round(drawRect);
		view.invalidate();
	}

	/**
	 * A selected area shades the rest of the view. Every area that is not hidden draws its outline.
	 */
	void draw(Canvas canvas) {
		if (hidden) {
			return;
		}
		if (selected) {
			shadePath.reset();
			shadePath.addRect(0, 0, view.getWidth(), view.getHeight(), Path.Direction.CW);
			// With EVEN_ODD fill, this inner rectangle is a hole, so only the view outside the
			// area is shaded.
			shadePath.addRect(new RectF(drawRect), Path.Direction.CW);
			canvas.drawPath(shadePath, shadePaint);
		}
		canvas.drawRect(drawRect, outlinePaint);
	}
}
