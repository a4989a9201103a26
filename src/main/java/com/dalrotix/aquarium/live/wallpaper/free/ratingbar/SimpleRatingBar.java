/*
 * Wraps RatingBar so callers get a listener typed to this class. The constructor registers one
 * platform listener, which forwards each change to the listener set last and drops changes while
 * none is set. getAnimationBuilder returns a fresh builder whose start runs a ValueAnimator from
 * the current rating to a target through setRating.
 */
package com.dalrotix.aquarium.live.wallpaper.free.ratingbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.RatingBar;

/**
 * The star bar of the rate dialog. It reports rating changes with itself as the bar, and can fill
 * its stars with an animation.
 */
public class SimpleRatingBar extends RatingBar {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private OnRatingBarChangeListener listener;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is registered once through super; the public method below takes the other listener
        // type and only stores it.
        super.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (listener != null) {
                    listener.onRatingChanged(SimpleRatingBar.this, rating, fromUser);
                }
            }
        });
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public AnimationBuilder getAnimationBuilder() {
        return new AnimationBuilder();
    }

    /**
     * Animates the rating from its current value to the target; the changes reach the listener
     * with fromUser false.
     */
    public class AnimationBuilder {
        private int repeatCount;
        private Interpolator interpolator;
        private float ratingTarget;

        public AnimationBuilder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public AnimationBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public AnimationBuilder setRatingTarget(float ratingTarget) {
            this.ratingTarget = ratingTarget;
            return this;
        }

        public void start() {
            // The animation starts from the rating at the moment start is called; an unset
            // ratingTarget is 0, which animates down to empty.
            ValueAnimator animator = ValueAnimator.ofFloat(getRating(), ratingTarget);
            animator.setDuration(600);
            // A repeat count of 0 runs once; each repeat replays the 600 ms from the same start
            // value.
            animator.setRepeatCount(repeatCount);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setRating((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
    }
}
