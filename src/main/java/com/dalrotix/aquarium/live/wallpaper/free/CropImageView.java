package com.dalrotix.aquarium.live.wallpaper.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Draws crop areas over the zoomable image and routes touches either to choosing one area or to
 * dragging its edges. Each area's matrix follows the image's transform so the areas stay on the
 * image.
 */
public class CropImageView extends ZoomImageView {
    ArrayList<CropArea> cropAreas = new ArrayList<CropArea>();
    CropArea selectedArea = null;
    Rect handleTopLeft = new Rect();
    Rect handleBottomRight = new Rect();
    float lastTouchX;
    float lastTouchY;
    
    // describes which handle is being moved
    int activeHandle;

    private Context context;

    Paint highlightPaint = new Paint();


	
	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(0xff0000ff);
	}


	/**
	 * Zooms towards the given crop area and keeps it within the view bounds.
	 */
    private void zoomToFit(CropArea area) {
    	// Zoom to the selected area

    	Rect crop = area.drawRect;

    	// Perform a zoom to fit operation here

    	float cropWidth = crop.width();
    	float cropHeight = crop.height();

    	// Make the crop fill 60% of the visible area
    	float newZoom = Math.min(getWidth()/cropWidth * 0.6f, getHeight()/cropHeight * 0.6f);

    	// Multiplies by the current scale to turn the relative factor into an absolute one; never
    	// below 1, the unzoomed fit.
    	newZoom *= getScale();
    	newZoom = Math.max(1, newZoom);
    	// Skips changes under 10% of the target so small drags don't trigger a 300 ms animation.
    	if (Math.abs((newZoom - getScale())/newZoom) > 0.1) {
    		// only zoom if there is a big enough change in scale

    		float[] center = {area.cropRect.centerX(), area.cropRect.centerY()};
    		// The centre is in image coordinates; mapping it through the image matrix gives the
    		// view point to zoom around.
    		getImageMatrix().mapPoints(center);

    		zoomTo(newZoom, center[0], center[1], 300);
    	}

    	// Ensure it is within the min/max limits
    	
    	keepInBounds(area);
    	
    }

	/**
	 * Pans the image so the area's drawn rect stays inside the limits. Left and top overflow win
	 * over right and bottom: right or bottom is used only when left or top needs no change.
	 */
	private void keepInBounds(CropArea area) {
        // If the crop goes off the edges, then bring it back again
        Rect crop = area.drawRect;
        
        // Positive only when the crop starts left of the limit. Example: limitLeft 0 and crop.left
        // -20 give a pan of +20.
        int diffL = Math.max(0, limitLeft - crop.left);
        int diffR = Math.min(0, limitRight - crop.right);
        int diffT = Math.max(0, limitTop - crop.top);
        int diffB = Math.min(0, limitBottom - crop.bottom);
        if (diffL == 0) {
        	diffL = diffR;
        }
        if (diffT == 0) {
        	diffT = diffB;
        }
        if (diffL != 0 || diffT != 0) {
        	panBy(diffL, diffT);
        }        
	}


    /**
     * Leaves at most one area selected: the first area in list order that the touch hits.
     */
    private void updateSelection(MotionEvent event) {
		// Unselect all
		
        for (int i=0; i<cropAreas.size(); i++) {
        	CropArea a = cropAreas.get(i);
        	a.setSelected(false);
        	a.refresh();
        }
    	
		// Select the crop area (in event sequence order which
		// is the same as drawing order)
		
        for (int i=0; i<cropAreas.size(); i++) {
        	CropArea a = cropAreas.get(i);
        	if (a.getHit(event.getX(), event.getY()) == CropArea.MISS) {
        		continue;
        	}

        	// we hit this crop area

        	if (a.isSelected()) {
        		// if the area is currently selected, then ignore a hit.
        	}
        	else {
        		a.setSelected(true);
        		a.refresh();
        	}
        	break;
        }
        invalidate();
    }

    @Override
	protected void onImageTranslated(float x, float y) {
    	super.onImageTranslated(x, y);
    	
    	// apply the same transform to the crop areas
    	
        for (int i=0; i<cropAreas.size(); i++) {
        	CropArea a = cropAreas.get(i);
        	// shift the crop area by the same amount
        	a.matrix.postTranslate(x,y);
        	a.refresh();
        }
    }
    @Override
	protected void onImageScaled(float scale, float x, float y) {
    	super.onImageScaled(scale, x, y);
    	
    	// apply the same transform to the crop areas
    	
        for (CropArea a : cropAreas) {
        	// apply the image's matrix to the crop area
        	a.matrix.set(getImageMatrix());
        	a.refresh();
        }
    }

    public void addCropArea(CropArea cropArea) {
        cropAreas.add(cropArea);
        invalidate();
    }

    @Override
	protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

    	// The corner handle squares are 50 px and are recomputed on every draw so they track the
    	// measured size.
    	handleTopLeft.set(0, 0, 50,50);
    	handleBottomRight.set(getMeasuredWidth()-50,getMeasuredHeight()-50, getMeasuredWidth(), getMeasuredHeight());

       	for (int i=0; i<cropAreas.size(); i++) {
        	CropArea a = cropAreas.get(i);
        	a.draw(canvas);
        }
    }


    @Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);

    	// Areas are re-synced to the new image matrix only when a current view state exists.
    	if (ViewState.getCurrent() != null) {

    		// the bitmap and view have changed, so fit to screen
    		
            for (CropArea a : cropAreas) {
            	a.matrix.set(getImageMatrix());
            	a.refresh();

            	if (a.fitOnLayout) {
            		zoomToFit(a);
            	}
            }
    	}
    }


	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hosting context must be a CropImage, otherwise this cast throws.
		CropImage cropImage = ((CropImage)context);
		boolean ignoreTouch = cropImage.busy;
		if (ignoreTouch) {
			// Returning false here means the view gets no more events from this gesture.
			return false;
		}

		// getAction() is not masked, so secondary-pointer events carry index bits and match none
		// of these cases.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {

			if (cropImage.choosingArea) {
				updateSelection(event);
				
			} else {
				// see if we hit a handle
	
		        for (int i=0; i<cropAreas.size(); i++) {
		        	CropArea a = cropAreas.get(i);
		        	int hit = a.getHit(event.getX(), event.getY());
		        	if (hit == CropArea.MISS) {
		        		continue;
		        	}
		        	// we hit this crop area

		    		activeHandle = hit;
		    		selectedArea = a;
					lastTouchX = event.getX();
					lastTouchY = event.getY();
					// A MOVE hit moves the whole area; any other hit resizes it.
					selectedArea.setMode(hit == CropArea.MOVE ? CropArea.DragMode.Move : CropArea.DragMode.Grow);
		        	break;
		        }
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (cropImage.choosingArea) {
				for (int i=0; i<cropAreas.size(); i++) {
		        	CropArea a = cropAreas.get(i);
		        	if (a.isSelected()) {
		        		// this is the item we are interested in so now hide all the others.
		        		cropImage.selectedArea = a;
		        		for (int j=0; j<cropAreas.size(); j++) {
		        			if (j == i) {
		        				// don't unselect the item we want
		        				continue;
		        			}
		        			CropArea unselect = cropAreas.get(j);
		        			unselect.hide();
		        		}
		        		// Returns early, so the re-centring below is skipped and selectedArea is
		        		// not cleared for this touch.
		        		zoomToFit(a);
		        		cropImage.choosingArea = false;
		        		return true;
		        	}
		        }
				
			} else {
				if (selectedArea != null) {
					zoomToFit(selectedArea);
					selectedArea.setMode(CropArea.DragMode.None);
				}
			}
			selectedArea = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (cropImage.choosingArea) {
				updateSelection(event);
			} else {
				if (selectedArea != null) {
					// Deltas are measured from the previous event, not from the touch-down point,
					// so the last position must be updated after each move.
					selectedArea.handleMotion(activeHandle, 
							event.getX()-lastTouchX,
							event.getY()-lastTouchY);
					lastTouchX = event.getX();
					lastTouchY = event.getY();
					keepInBounds(selectedArea);

				}
			}
			break;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// On release the image settles back into place; while moving, it springs back only
			// when not zoomed.
			centerImage(true, true);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	            if (getScale() == 1) {
	            	// spring back to fit
	            	centerImage(true, true);
	            }		
		}
		
		return true;
	}
}
