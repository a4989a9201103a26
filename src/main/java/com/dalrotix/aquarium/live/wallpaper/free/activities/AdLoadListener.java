/*
 * Reacts to a finished banner ad load by placing the fragment's AdView into its ad container and
 * sliding it in with the banner_slide_down animation. It works on LaunchSettingsFragment's
 * adContainer and adView fields directly, so loadBannerAd must have created adView and registered
 * this listener before any load completes.
 */
package com.dalrotix.aquarium.live.wallpaper.free.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.google.android.gms.ads.AdListener;

class AdLoadListener extends AdListener{
     final LaunchSettingsFragment fragment;

    AdLoadListener(LaunchSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        // Returns early, leaving the container untouched, if the host activity is finishing,
        // destroyed or being recreated.
        if (fragment.requireActivity().isDestroyed() || fragment.requireActivity().isFinishing() || fragment.requireActivity().isChangingConfigurations()) {
            return;
        }
        fragment.adContainer.removeAllViews();

        Animation slideDownLoadingItems =
                AnimationUtils.loadAnimation(fragment.adContainer.getContext().getApplicationContext(),
                        R.anim.banner_slide_down);
        fragment.adView.setVisibility(View.INVISIBLE);
        fragment.adContainer.addView(fragment.adView);
        fragment.adView.setVisibility(View.VISIBLE);
        fragment.adView.startAnimation(slideDownLoadingItems);

    }
}
