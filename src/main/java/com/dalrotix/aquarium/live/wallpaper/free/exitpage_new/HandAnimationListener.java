/*
 * Drives the hand demonstration in the rating dialog. When a hand animation ends and the user has
 * still not rated, it animates the stars to 5, hides the hand, and 800 ms later clears the stars
 * and replays the hand, which brings control back here. The loop ends once rating is set or
 * uiHandler's messages are cleared.
 */
package com.dalrotix.aquarium.live.wallpaper.free.exitpage_new;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

class HandAnimationListener implements Animation.AnimationListener {
    final ExitActivity activity;

    HandAnimationListener(ExitActivity exitActivity) {
        this.activity = exitActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (activity.rating == 0.0f) {
                activity.ratingBar.getAnimationBuilder()
                        .setRepeatCount(0)
                        .setInterpolator(new LinearInterpolator())
                        .setRatingTarget(5.0f).start();

                if (activity.handImage != null)
                    activity.handImage.setVisibility(View.INVISIBLE);

                // Posted on uiHandler so that clearHandAnimation can cancel it.
                activity.uiHandler.postDelayed(() -> resetRatingAndHand(), 800);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Resets the rating bar and restarts the hand animation (called after delay).
     */
    private void resetRatingAndHand() {
        activity.ratingBar.setRating(0.0f);

        if (activity.handImage != null) {
            activity.handImage.startAnimation(activity.handAnimation);
            activity.handImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }
}
