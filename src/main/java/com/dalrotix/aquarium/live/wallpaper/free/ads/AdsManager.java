/*
 * Loads and shows the ads in this app: a splash interstitial, a common interstitial, an app-open
 * ad and native ads. The single instance listens to per-activity lifecycle callbacks to track the
 * foreground activity, which every show call needs, and to process start/stop events to try an
 * app-open ad when the app returns to the foreground. App-open shows are limited by a counter and
 * timestamp in the "appOpenAd" preferences file: two shows, then a half-hour wait. Interstitials
 * are skipped for about a minute after the last one was dismissed. Native ads are either kept in a
 * holder or handed to a listener, then bound to a layout by populateNativeAdView.
 */
package com.dalrotix.aquarium.live.wallpaper.free.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.dalrotix.aquarium.live.wallpaper.free.activities.MainActivity;
import com.dalrotix.aquarium.live.wallpaper.free.application.AquariumLiveWallpaperApplication;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import listeners.NativeAdLoadedListener;

import models.AdProvider;

/**
 * Registered both as an activity lifecycle callback and as a process lifecycle observer, so one
 * instance sees each activity change and each app foreground/background switch.
 */
public class AdsManager implements
    LifecycleObserver,
    Application.ActivityLifecycleCallbacks{

  /**
   * showInterstitial calls this on a newly started background thread, so any UI work in an
   * implementation has to be posted to the main thread.
   */
  public interface AdClosedListener {
    void onAdClosed();
  }
  private AppOpenAd appOpenAd = null;
  /**
   * In-memory copy of the "adShownTimes" preference. showAppOpenIfEligible reloads it before each
   * decision, and the dismissal callback increments and persists it.
   */
  private int appOpenShownCount = 0;
  /**
   * Static, so the flag is shared across instances. It is true from onAdShowedFullScreenContent
   * until dismissal and blocks a second app-open show meanwhile.
   */
  private static boolean appOpenAdShowing;
  private InterstitialAd commonInterstitialAd;
  private InterstitialAd splashInterstitialAd;
  /**
   * Mirrors process ON_START/ON_STOP. The common interstitial is reloaded after dismissal only
   * while this is true.
   */
  private boolean started;
  /**
   * Epoch milliseconds at which appOpenAd loaded. It feeds the 4-hour freshness check in
   * isAppOpenAdReady.
   */
  private long appOpenLoadTime=0;
  private AquariumLiveWallpaperApplication application;
  /**
   * Last started or resumed activity whose local class name lacks "google". Ads are shown on it
   * and the splash check reads it. While it is null, no app-open ad is shown.
   */
  private Activity currentActivity;
  /**
   * Set only when an app-open ad is held back by the cooldown while the splash screen is current.
   * It is cleared at the start of every showAppOpenIfEligible call.
   */
  private boolean appOpenPending;
  private AdProvider nativeAdHolder;
  private SharedPreferences prefs;
  /**
   * True while an interstitial is on screen, so onStart does not put an app-open ad over it.
   */
  private boolean interstitialShowing;
  /**
   * The constructor sets this to false. Nothing in this class gates loading or showing on it.
   */
  private boolean adsEnabled;
  private boolean exitPageOpened;

  /**
   * Registration, the preferences handle and the test-device configuration all come before
   * loadAllAds, so the first requests already use that configuration. An exception is printed and
   * swallowed, which can leave later fields unset.
   */
  public AdsManager(AquariumLiveWallpaperApplication aquariumLiveWallpaperApplication){
    try{
      application = aquariumLiveWallpaperApplication;
      aquariumLiveWallpaperApplication.registerActivityLifecycleCallbacks(this);
      ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
      prefs = application.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
      List<String> deviceIds = Collections.singletonList(application.getString(R.string.test_device));
      RequestConfiguration requestConfiguration =
          new RequestConfiguration.Builder().setTestDeviceIds(deviceIds).build();
      MobileAds.setRequestConfiguration(requestConfiguration);
      loadAllAds();
      setAdsEnabled(false);
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Decides whether to show the app-open ad now. If one is already showing or no fresh ad is held,
   * it starts a load and returns, so this call shows nothing and a later call can. With fewer than
   * two recorded shows it shows at once. After two shows it waits 0.5 h (1,800,000 ms) from the
   * stored "adShownTime". For example, if the second dismissal was at time T, a call at T+20 min
   * shows nothing, while a call at T+40 min resets the counter to 0 and shows.
   */
  public void showAppOpenIfEligible() {
    appOpenPending = false;
    if (appOpenAdShowing || !isAppOpenAdReady()) {
      loadAppOpenAd();
      return;
    }

    try {
      appOpenShownCount = prefs.getInt("adShownTimes", 0);

      if (appOpenShownCount < 2) {
        showAppOpenAd();
        return;
      }

      long shownTimeMs = prefs.getLong("adShownTime", 0);
      // If "adShownTime" is 0, the elapsed time is the full epoch time, so this branch resets and
      // shows.
      if (!isTimeWithinHours(0.5, shownTimeMs)) {

        try {
          appOpenShownCount = 0;
          SharedPreferences.Editor editor = prefs.edit();
          editor.putInt("adShownTimes", appOpenShownCount);
          editor.putLong("adShownTime", 0);
          editor.apply();
          showAppOpenAd();
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        return;
      }

      // During the cooldown on the splash screen, the skipped show is recorded so the splash flow
      // can read it through isAppOpenPending.
      if (currentActivity != null
          && currentActivity.getLocalClassName().equals("activities.SplashActivity")) {
        appOpenPending = true;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * index 0 shows the splash interstitial and index 1 the common one. If one was dismissed less
   * than 0.01667 h ago (0.01667 × 3,600,000 ≈ 60,012 ms, about a minute), nothing is shown and the
   * listener runs straight away. With no ad loaded, the listener also runs straight away. Any
   * other index, outside the cooldown, does nothing.
   */
  public void showInterstitial(AdClosedListener adClosedListener, int index){
    try {
      // This local variable shadows the field but opens the same "appOpenAd" file, so both read
      // the same values.
      SharedPreferences prefs = application.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
      long interstitialShownTime = prefs.getLong("interstitialShownTime", 0);
      if(isTimeWithinHours(0.01667, interstitialShownTime)){
        if (adClosedListener != null) {
          Thread adClosed = new Thread(() -> adClosedListener.onAdClosed());
          adClosed.start();
        }
      }else if (index==0){
        if(isSplashInterstitialLoaded()){
          // The callback is attached before show() so that dismissal and show events reach this
          // instance.
          splashInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              try{
                interstitialShowing = false;
                if (adClosedListener != null) {
                  Thread adClosed = new Thread(adClosedListener::onAdClosed);
                  adClosed.start();
                }
              SharedPreferences prefs = application.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = prefs.edit();
              // The cooldown timestamp is written at dismissal, not when the ad appears, so the
              // minute counts from when the user closed the ad.
              long milliSeconds = new Date().getTime();
              editor.putLong("interstitialShownTime", milliSeconds);
              editor.apply();
              // The splash ad is used once and dropped. This path does not reload it, so
              // isSplashInterstitialLoaded stays false until loadSplashInterstitial is called
              // again.
              splashInterstitialAd.setFullScreenContentCallback(null);
              splashInterstitialAd =null;
            }catch (Exception ex){
                ex.printStackTrace();
              }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
              try{
                // Dropping the reference lets the next loadSplashInterstitial call request a new
                // ad.
                splashInterstitialAd =null;
              }catch (Exception ex){
                ex.printStackTrace();
              }

            }

            @Override
            public void onAdShowedFullScreenContent() {
              interstitialShowing = true;
            }
          });
          splashInterstitialAd.show(currentActivity);
        } else {
          if(adClosedListener!=null){
            Thread adClosed =  new Thread(() -> adClosedListener.onAdClosed());
            adClosed.start();
          }
        }
      }else if (index==1){
        if(hasCommonInterstitial()){
          commonInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              try{
                interstitialShowing = false;
                if (adClosedListener != null) {
                  Thread adClosed = new Thread(adClosedListener::onAdClosed);
                  adClosed.start();
                }
              SharedPreferences prefs = application.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = prefs.edit();
              long milliSeconds = new Date().getTime();
              editor.putLong("interstitialShownTime", milliSeconds);
              editor.apply();
              commonInterstitialAd.setFullScreenContentCallback(null);
              commonInterstitialAd =null;
              // The common ad is replaced right after use, but only while the app is in the
              // foreground.
              if(started){
                loadCommonInterstitial();
              }
            }catch (Exception ex){
                ex.printStackTrace();
              }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
              try{
                commonInterstitialAd =null;
              }catch (Exception ex){
                ex.printStackTrace();
              }

            }

            @Override
            public void onAdShowedFullScreenContent() {
              interstitialShowing = true;
            }
          });
          commonInterstitialAd.show(currentActivity);
        } else {
          if(adClosedListener!=null){
            Thread adClosed =  new Thread(() -> adClosedListener.onAdClosed());
            adClosed.start();
          }
        }
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Starts three independent asynchronous requests. The app-open ad is not among them; it is
   * loaded through loadAppOpenAd or showAppOpenIfEligible.
   */
  public void loadAllAds(){
    try{
      loadSplashInterstitial();
      loadCommonInterstitial();
      loadNativeAds();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * The ad arrives later in the callback, so the field stays null until then. A second call made
   * before that starts a second request.
   */
  public void loadSplashInterstitial() {
    if(isSplashInterstitialLoaded()){
      return;
    }
    try{
      InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
          splashInterstitialAd = interstitialAd;
        }
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
          splashInterstitialAd = null;
        }
      };
      AdRequest adRequest = new AdRequest.Builder().build();
      InterstitialAd.load(application, application.getString(R.string.splash_wall_id), adRequest,
          adLoadCallback);
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Same pattern as loadSplashInterstitial, but for the common ad unit. It is reloaded after each
   * dismissal.
   */
  private void loadCommonInterstitial() {
    if(hasCommonInterstitial()){
      return;
    }
    try {
      InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
          commonInterstitialAd = interstitialAd;
        }
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
          commonInterstitialAd = null;
        }
      };
      AdRequest adRequest = new AdRequest.Builder().build();
      InterstitialAd.load(application, application.getString(R.string.common_wall_id), adRequest,
          adLoadCallback);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }



  /**
   * isAppOpenAdReady also checks age, so an ad older than 4 hours does not block a new request. On
   * load, the new ad replaces the old one.
   */
  public void loadAppOpenAd() {
    if (isAppOpenAdReady()) {
      return;
    }
    AppOpenAd.AppOpenAdLoadCallback loadCallback =
        new AppOpenAd.AppOpenAdLoadCallback() {
          @Override
          public void onAdLoaded(AppOpenAd ad) {
            super.onAdLoaded(ad);
            try{
              appOpenAd = ad;
              // Stamps the load time so freshness can be measured from here.
              appOpenLoadTime = (new Date()).getTime();
            }catch (Exception ex){
              ex.printStackTrace();
            }
          }

          @Override
          public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
          }
        };
    AdRequest request = newAdRequest();
    // The fourth argument is the orientation parameter of this AppOpenAd.load overload.
    AppOpenAd.load(application, application.getString(R.string.app_open_id), request, 1,
        loadCallback);
  }


  /**
   * Results go through storeNativeAd into the shared holder, replacing any earlier ad.
   */
  public void loadNativeAds() {
    try{
      AdLoader.Builder builder =
          new AdLoader.Builder(application, application.getString(R.string.common_native_id));
      builder.forNativeAd(this::storeNativeAd);
      startNativeLoad(builder);
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }



  /**
   * Unlike loadNativeAds, the loaded ad goes only to the given listener, so the caller owns it and
   * the holder is untouched. A failed load calls nothing. Each call also sets the global
   * test-device configuration again.
   */
  public void loadNativeAdWithId(String unitId, NativeAdLoadedListener listener) {
    try{
      AdLoader.Builder builder =
          new AdLoader.Builder(application, unitId);
      builder.forNativeAd(nativeAd -> {
        notifyNativeAdLoaded(listener, nativeAd);
      });
      VideoOptions videoOptions = new VideoOptions.Builder()
          .setStartMuted(true)
          .build();
      NativeAdOptions adOptions = new NativeAdOptions.Builder()
          .setVideoOptions(videoOptions)
          .build();
      builder.withNativeAdOptions(adOptions);
      AdLoader adLoader = builder.withAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        }
      }).build();
      List<String> deviceIds = Collections.singletonList(application.getString(R.string.test_device));
      RequestConfiguration requestConfiguration =
          new RequestConfiguration.Builder().setTestDeviceIds(deviceIds).build();
      MobileAds.setRequestConfiguration(requestConfiguration);
      AdRequest adRequest = new AdRequest.Builder().build();
      adLoader.loadAd(adRequest);
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }
  /**
   * Shared option setup: video assets start muted. The failure handler is empty, so a failed load
   * leaves things as they were.
   */
  private void startNativeLoad(AdLoader.Builder builder){
    try{
      VideoOptions videoOptions = new VideoOptions.Builder()
          .setStartMuted(true)
          .build();
      NativeAdOptions adOptions = new NativeAdOptions.Builder()
          .setVideoOptions(videoOptions)
          .build();
      builder.withNativeAdOptions(adOptions);
AdLoader adLoader = builder.withAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        }
      }).build();
      AdRequest adRequest = new AdRequest.Builder().build();
      adLoader.loadAd(adRequest);
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Expects a layout with the ad_media, ad_headline, ad_body, ad_call_to_action and ad_app_icon
   * ids. Asset views are registered first, then each optional asset is hidden when the ad lacks
   * it. setNativeAd comes last so the registered views are in place when the ad is attached. Casts
   * for body, button and icon are caught locally, so one wrong view type does not stop the rest. A
   * failure outside those blocks skips setNativeAd.
   */
  public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
    try{
      MediaView mediaView = adView.findViewById(R.id.ad_media);
      adView.setMediaView(mediaView);
      adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
      adView.setBodyView(adView.findViewById(R.id.ad_body));
      adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
      adView.setIconView(adView.findViewById(R.id.ad_app_icon));

      if (adView.getHeadlineView() != null) {
        TextView headlineView = (TextView) adView.getHeadlineView();
        headlineView.setText(nativeAd.getHeadline());
      }

      if (nativeAd.getBody() == null) {
        if (adView.getBodyView() != null) {
          adView.getBodyView().setVisibility(View.GONE);
        }
      } else {
        if (adView.getBodyView() != null) {
          try{
            adView.getBodyView().setVisibility(View.VISIBLE);
            TextView bodyView = (TextView) adView.getBodyView();
            bodyView.setText(nativeAd.getBody());
          }catch (Exception ex){
            ex.printStackTrace();
          }
        }
      }

      if (nativeAd.getCallToAction() == null) {
        if (adView.getCallToActionView() != null) {
          adView.getCallToActionView().setVisibility(View.GONE);
        }
      } else {
        if (adView.getCallToActionView() != null) {
          try{
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            Button callToActionView = (Button) adView.getCallToActionView();
            callToActionView.setText(nativeAd.getCallToAction());
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      }

      if (nativeAd.getIcon() == null) {
        if (adView.getIconView() != null) {
          adView.getIconView().setVisibility(View.GONE);
        }
      } else {
        if (adView.getIconView() != null) {
          try{
            ImageView iconView = (ImageView) adView.getIconView();
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      }
      // When an ImageView is placed in the media view, it is set to keep its aspect ratio by
      // adjusting its bounds.
      mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
          if (child instanceof ImageView) {
            try{
              ImageView imageView = (ImageView) child;
              imageView.setAdjustViewBounds(true);
            }catch (Exception e){
              e.printStackTrace();
            }
          }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }
      });
      adView.setNativeAd(nativeAd);
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }


  private AdRequest newAdRequest() {
    return new AdRequest.Builder().build();
  }

  private boolean hasCommonInterstitial() {
    return commonInterstitialAd != null;
  }

  /**
   * The previous ad is destroyed before the new one is stored, so the holder keeps only one live
   * native ad.
   */
  private void storeNativeAd(NativeAd nativeAd) {
    try{
      if (nativeAdHolder != null) {
        nativeAdHolder.getNativeAd().destroy();
      } else {
        nativeAdHolder = new AdProvider();
      }
      nativeAdHolder.setNativeAd(nativeAd);
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * The array lets the delayed lambda clear its own captured reference after finishing. The field
   * currentActivity is not touched.
   */
  private static void finishActivity(Activity[] a) {
    a[0].finish();
a[0] = null;
  }

  /**
   * Exceptions from the listener are printed and swallowed, so they do not reach the ad loader's
   * callback.
   */
  private static void notifyNativeAdLoaded(NativeAdLoadedListener listener, NativeAd nativeAd) {
    try{
      listener.onNativeAdLoaded(nativeAd);
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }


  /**
   * Callers reach this only after isAppOpenAdReady, so appOpenAd is non-null. Without a current
   * activity it does nothing.
   */
  private void showAppOpenAd() {
    try {
      if (currentActivity != null) {
        appOpenAd.setFullScreenContentCallback(
            new FullScreenContentCallback() {
              @Override
              public void onAdDismissedFullScreenContent() {
                try{
                  // Dismissal moves on from the splash screen, frees the ad and starts loading the
                  // next one. It then persists the incremented count, and when the count reaches 2
                  // it stamps the time to start the half-hour wait. For example, a count going 0→1
                  // writes only the count, while 1→2 writes the count and the time.
                  openMainFromSplash();
                  appOpenAd = null;
                  appOpenAdShowing = false;
                  loadAppOpenAd();
                  appOpenShownCount = appOpenShownCount + 1;
                  SharedPreferences.Editor editor = prefs.edit();
                  editor.putInt("adShownTimes", appOpenShownCount);
                  if(appOpenShownCount >= 2){
                    long milliSeconds = new Date().getTime();
                    editor.putLong("adShownTime", milliSeconds);
                  }
                  editor.apply();
                }catch (Exception ex){
                  ex.printStackTrace();
                }
              }
              @Override
              public void onAdFailedToShowFullScreenContent(AdError adError) {
                try{
                  // The splash screen still moves on when the ad cannot be shown.
                  openMainFromSplash();
                }catch (Exception e){
                  e.printStackTrace();
                }
              }
              @Override
              public void onAdShowedFullScreenContent() {
                appOpenAdShowing = true;
              }
            });
        appOpenAd.show(currentActivity);
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Ready means an ad is held and was loaded less than 4 hours ago.
   */
  public boolean isAppOpenAdReady() {
    return appOpenAd != null && isAppOpenLoadedWithinHours(4L);
  }

  /**
   * Acts only while the splash screen is current. The splash activity is captured in an array
   * before MainActivity starts, because currentActivity switches to MainActivity once that
   * resumes. The splash is finished 2,000 ms later on the main looper.
   */
  private void openMainFromSplash() {
    try{
      if (currentActivity != null
          && currentActivity.getLocalClassName()
          .equals("activities.SplashActivity")) {
        Activity[] activities={currentActivity};
        Intent intent = new Intent(currentActivity, MainActivity.class);
        currentActivity.startActivity(intent);
        new Handler(Looper.getMainLooper())
            .postDelayed(() -> finishActivity(activities)
                , 2000
            );
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  public boolean isAppOpenPending() {
    return appOpenPending;
  }

  /**
   * True when less than the given number of hours has passed since timeMillis. For example, 0.5
   * gives 1,800,000 ms. A timestamp of 0 gives false, and a timestamp in the future gives a
   * negative difference and so true.
   */
  public boolean isTimeWithinHours(double hours, long timeMillis){
    Date dateNow = new Date();
    double timeDifference = dateNow.getTime() - timeMillis;
    double hoursInMilliSeconds = hours * 3600000L;
    return timeDifference < hoursInMilliSeconds;
  }

  /**
   * For 4 hours, the limit is 4 × 60 × 60 × 1000 = 14,400,000 ms.
   */
  private boolean isAppOpenLoadedWithinHours(long hours) {
    long loadTimeMilliSeconds = appOpenLoadTime;
    Date dateNow = new Date();
    long timeDifference = dateNow.getTime() - loadTimeMilliSeconds;
    long hoursInMilliSeconds = hours * 60 * 60 * 1000;
    return timeDifference < hoursInMilliSeconds;
  }

  /**
   * Activities whose local class name contains "google" are ignored, so currentActivity keeps
   * pointing at the app's own previous activity.
   */
  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    try{
      if (activity.getLocalClassName().contains("google")) {
        activity.getLocalClassName();
      } else {
        currentActivity = activity;
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Clears currentActivity when any non-"google" activity is destroyed, even one that is not
   * current. After the splash finishes behind MainActivity, the field stays null until the next
   * start or resume.
   */
  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {
    if (!activity.getLocalClassName().contains("google")) {
      currentActivity = null;
    }
  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {
    try{
      if (activity.getLocalClassName().contains("google")) {
        activity.getLocalClassName();
      } else {
        currentActivity = activity;
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Runs when the app process comes to the foreground. No app-open ad is tried while an
   * interstitial is showing, on the splash screen, or before any activity is tracked.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    try{
      started = true;
      if(!interstitialShowing){
        if(currentActivity != null && !currentActivity.getLocalClassName().equals("activities.SplashActivity")){
          showAppOpenIfEligible();
        }
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Keeps the common interstitial from being reloaded after a dismissal that happens while the app
   * is in the background.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  public void onStop() {
    started = false;
  }

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {

  }



  /**
   * Drops only the reference; the held native ad is not destroyed here.
   */
  public void releaseNativeAdHolder() {
    try{
      if(nativeAdHolder != null){
        nativeAdHolder = null;
      }
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

  }

  public boolean isSplashInterstitialLoaded() {
    return splashInterstitialAd != null;
  }

  public boolean isAdsEnabled() {
    return adsEnabled;
  }

  public void setAdsEnabled(boolean adsEnabled) {
    this.adsEnabled = adsEnabled;
  }

  public void setExitPageOpened(boolean exitPageOpened) {
    this.exitPageOpened = exitPageOpened;
  }

  /**
   * Returns the live holder. It is null until the first native ad from loadNativeAds arrives, or
   * after it has been cleared or released.
   */
  public AdProvider getNativeAdHolder() {
    return nativeAdHolder;
  }

  public void clearNativeAdHolder() {
    nativeAdHolder = null;
  }
}
