package com.dalrotix.aquarium.live.wallpaper.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;

import java.io.Closeable;

public class BitmapUtils {
    /**
     * Shows the dialog while the activity is started and hides it while stopped. Dismisses it once
     * the task finishes or the activity is destroyed.
     */
    private static class ProgressTask extends MonitoredActivity.LifecycleAdapter implements Runnable {
        private final MonitoredActivity activity;
        private final ProgressDialog dialog;
        private final Handler handler;
        private final Runnable task;

        public ProgressTask(MonitoredActivity activity2, Runnable task2, ProgressDialog dialog2, Handler handler2) {
            this.activity = activity2;
            this.dialog = dialog2;
            this.task = task2;
            activity2.addListener(this);
            this.handler = handler2;
        }

        @Override
        public void onStart2(MonitoredActivity activity2) {
            this.dialog.show();
        }

        @Override
        public void onStop2(MonitoredActivity activity2) {
            this.dialog.hide();
        }

        @Override
        public void onDestroy2(MonitoredActivity activity2) {
            // Dismiss now, then drop any copy queued by run() so it does not fire after
            // destruction.
            this.dismissRunnable.run();
            this.handler.removeCallbacks(this.dismissRunnable);
        }

        @Override
        public void run() {
            try {
                this.task.run();
            } finally {
                // Posted in finally so the dialog goes away on the handler's thread even when the
                // task throws.
                this.handler.post(this.dismissRunnable);
            }
        }

        /**
         * Field initializers run before the constructor body, so this is set before any callback
         * can use it.
         */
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
        // The dialog is shown on the calling thread before the job starts on a new one. It is
        // indeterminate and not cancelable.
        new Thread(new ProgressTask(mActivity, job, ProgressDialog.show(mActivity, title, message, true, false), handler)).start();
    }

    /**
     * Scales to cover width x height and centre-crops. For example, 2000x1000 into 1080x1920
     * scales by 1.92 to 3840x1920 and crops from x 1380. setScale writes into the caller's matrix.
     */
    public static Bitmap fitBitmap(Matrix m, Bitmap bitmap, int width, int height, boolean scaleUp) {
        Matrix m2 = m;
        int deltaX = bitmap.getWidth() - width;
        int deltaY = bitmap.getHeight() - height;
        if (scaleUp || (deltaX >= 0 && deltaY >= 0)) {
            boolean scale = true;
            float bitmapRatio = ((float) bitmap.getWidth()) / ((float) bitmap.getHeight());
            float viewRatio = ((float) width) / ((float) height);
            if (bitmapRatio > viewRatio) {
                float scale2 = ((float) height) / ((float) bitmap.getHeight());
                // Factors in [0.9, 1.0] skip resampling, because the unscaled bitmap already
                // covers the target and the crop alone fits it.
                if (scale2 >= 0.9f) {
                    if (scale2 <= 1.0f) {
                        scale = false;
                    }
                }
                if (scale) {
                    m2.setScale(scale2, scale2);
                } else {
                    m2 = null;
                }
            } else {
                float bitmapRatio2 = ((float) width) / ((float) bitmap.getWidth());
                boolean scale3 = true;
                if (bitmapRatio2 >= 0.9f && bitmapRatio2 <= 1.0f) {
                    scale3 = false;
                }
                if (scale3) {
                    m2.setScale(bitmapRatio2, bitmapRatio2);
                } else {
                    m2 = null;
                }
            }
            Bitmap scaled = bitmap;
            if (m2 != null) {
                scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m2, true);
            }
            int startX = Math.max(0, scaled.getWidth() - width);
            int startY = Math.max(0, scaled.getHeight() - height);
            Bitmap cropped = Bitmap.createBitmap(scaled, startX / 2, startY / 2, width, height);
            // Only the intermediate copy is recycled, never the input.
            if (scaled != bitmap) {
                scaled.recycle();
            }
            return cropped;
        }
        // Without scaleUp, a bitmap smaller on either side is drawn unscaled and centred on a
        // transparent canvas. For example, 800x2000 into 1080x1920 lands at x 140, keeping source
        // rows 40 to 1960.
        Bitmap b2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b2);
        int startx = Math.max(0, deltaX / 2);
        int starty = Math.max(0, deltaY / 2);
        Rect rect = new Rect(startx, starty, Math.min(width, bitmap.getWidth()) + startx, Math.min(height, bitmap.getHeight()) + starty);
        int dstX = (width - rect.width()) / 2;
        int dstY = (height - rect.height()) / 2;
        canvas.drawBitmap(bitmap, rect, new Rect(dstX, dstY, width - dstX, height - dstY), null);
        return b2;
    }

    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == 0) {
            return 0;
        }
        if (rotation == 1) {
            return 90;
        }
        if (rotation != 2) {
            // Unknown rotation values map to 0 degrees.
            return rotation != 3 ? 0 : 270;
        } else {
            return 180;
        }
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Null is ignored, and any Throwable from close is printed, not thrown.
     */
    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
