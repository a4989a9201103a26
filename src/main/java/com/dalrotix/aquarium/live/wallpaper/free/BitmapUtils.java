/*
 * Helpers for bitmap sizing and rotation, display-rotation lookup, quiet closing, and running a
 * job on a background thread behind a modal progress dialog. runWithProgress shows the dialog and
 * hands a ProgressTask to a new thread. The task runs the job there and posts the dismissal back
 * through the caller's Handler, while lifecycle callbacks from the MonitoredActivity hide, reshow
 * or tear down the dialog. fitBitmap either scales and center-crops a bitmap to an exact size or,
 * when it is smaller and scaling up is off, centers it unscaled on a new canvas.
 */
package com.dalrotix.aquarium.live.wallpaper.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Surface;

import java.io.Closeable;

public class BitmapUtils {
    /**
     * Ties one job to one dialog and one activity: it registers itself as a lifecycle listener on
     * construction and unregisters only inside dismissRunnable.
     */
    private static class ProgressTask extends MonitoredActivity.LifecycleAdapter implements Runnable {
        private final MonitoredActivity activity;
        private final ProgressDialog dialog;
        private final Handler handler;
        private final Runnable task;

        public ProgressTask(MonitoredActivity activity, Runnable task, ProgressDialog dialog, Handler handler) {
            this.activity = activity;
            this.dialog = dialog;
            this.task = task;
            activity.addListener(this);
            this.handler = handler;
        }

        @Override
        public void onActivityStarted(MonitoredActivity activity) {
            this.dialog.show();
        }

        @Override
        public void onActivityStopped(MonitoredActivity activity) {
            this.dialog.hide();
        }

        @Override
        public void onActivityDestroyed(MonitoredActivity activity) {
            // Dismisses at once instead of waiting for the worker, and drops any dismissal the
            // worker has already posted but the Handler has not yet run.
            this.dismissRunnable.run();
            this.handler.removeCallbacks(this.dismissRunnable);
        }

        @Override
        public void run() {
            try {
                this.task.run();
            } finally {
                // In finally so the dismissal is posted to the Handler's thread even when the job
                // throws.
                this.handler.post(this.dismissRunnable);
            }
        }

        private final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressTask.this.activity.removeListener(ProgressTask.this);
                if (ProgressTask.this.dialog.getWindow() != null) {
                    ProgressTask.this.dialog.dismiss();
                }
            }
        };
    }

    public static void runWithProgress(MonitoredActivity mActivity, String title, String message, Runnable job, Handler handler) {
        // The dialog is indeterminate and not cancelable, and it is created and shown on the
        // calling thread before the worker starts.
        new Thread(new ProgressTask(mActivity, job, ProgressDialog.show(mActivity, title, message, true, false), handler)).start();
    }

    /**
     * Scales m in place because setScale overwrites it, so m must be non-null whenever resampling
     * happens. Example: a 1000x500 bitmap into 400x400 with scaleUp false gives deltas 600 and
     * 100, both non-negative. The wider ratio picks scale 400/500 = 0.8, which is below 0.9, so
     * the bitmap is scaled to 800x400 and cropped at (200,0) to 400x400.
     */
    public static Bitmap fitBitmap(Matrix m, Bitmap bitmap, int width, int height, boolean scaleUp) {
        Matrix scaleMatrix = m;
        int deltaX = bitmap.getWidth() - width;
        int deltaY = bitmap.getHeight() - height;
        if (scaleUp || (deltaX >= 0 && deltaY >= 0)) {
            boolean resample = true;
            float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
            float viewRatio = (float) width / height;
            if (bitmapRatio > viewRatio) {
                float scale = (float) height / bitmap.getHeight();
                // A scale in [0.9, 1.0] skips resampling, so the original is center-cropped
                // directly at its own size.
                if (scale >= 0.9f) {
                    if (scale <= 1.0f) {
                        resample = false;
                    }
                }
                if (resample) {
                    scaleMatrix.setScale(scale, scale);
                } else {
                    scaleMatrix = null;
                }
            } else {
                float scale = (float) width / bitmap.getWidth();
                if (scale >= 0.9f && scale <= 1.0f) {
                    resample = false;
                }
                if (resample) {
                    scaleMatrix.setScale(scale, scale);
                } else {
                    scaleMatrix = null;
                }
            }
            Bitmap scaled = bitmap;
            if (scaleMatrix != null) {
                scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
            }
            int startX = Math.max(0, scaled.getWidth() - width);
            int startY = Math.max(0, scaled.getHeight() - height);
            Bitmap cropped = Bitmap.createBitmap(scaled, startX / 2, startY / 2, width, height);
            // Recycles the intermediate scaled copy; the bitmap passed in is left alone.
            if (scaled != bitmap) {
                scaled.recycle();
            }
            return cropped;
        }
        // Reached when scaleUp is false and at least one side is smaller than the target. The
        // bitmap is drawn unscaled, cropped around its center on the larger axis and centered with
        // empty margins on the smaller one. Example: 600x200 into 400x400 takes source
        // (100,0)-(500,200) and draws it at (0,100)-(400,300).
        Bitmap centred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(centred);
        int startx = Math.max(0, deltaX / 2);
        int starty = Math.max(0, deltaY / 2);
        Rect rect = new Rect(startx, starty, Math.min(width, bitmap.getWidth()) + startx, Math.min(height, bitmap.getHeight()) + starty);
        int dstX = (width - rect.width()) / 2;
        int dstY = (height - rect.height()) / 2;
        canvas.drawBitmap(bitmap, rect, new Rect(dstX, dstY, width - dstX, height - dstY), null);
        return centred;
    }

    public static int getDisplayRotation(Activity activity) {
        // Rotation values other than the four Surface constants fall back to 0 degrees.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0) {
            return 0;
        }
        if (rotation == Surface.ROTATION_90) {
            return 90;
        }
        if (rotation != Surface.ROTATION_180) {
            return rotation != Surface.ROTATION_270 ? 0 : 270;
        } else {
            return 180;
        }
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new filtered bitmap and does not recycle source.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static void closeSilently(Closeable c) {
        // Null is ignored, and any Throwable from close is printed instead of thrown.
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
