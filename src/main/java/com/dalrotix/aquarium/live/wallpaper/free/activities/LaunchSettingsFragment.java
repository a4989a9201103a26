/*
 * Runs the launch settings screen, with six cards, a banner ad and three promoted-app slots; the
 * cards open the live wallpaper preview for one of three wallpaper services, open the more-apps or
 * app URL, or share the app. onCreateView inflates the layout, wires the card listeners, queues
 * the banner load and then binds the promo views from MainActivity.mainAds. loadBannerAd creates
 * the banner, and AdLoadListener adds it to adContainer once it loads, reading this class's
 * adContainer and adView fields. The photo aquarium card goes through PermissionHelper first, and
 * a permission result comes back through onRequestPermissionsResult. Taps on promo icons go to the
 * host activity through PromoAppPickListener, which onAttach sets.
 */
package com.dalrotix.aquarium.live.wallpaper.free.activities;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.dalrotix.aquarium.live.wallpaper.free.FishFallingService;
import com.dalrotix.aquarium.live.wallpaper.free.LeafFallingService;
import com.dalrotix.aquarium.live.wallpaper.free.PhotoAquariumService;
import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import permissions.PermissionHelper;
import promo.ads.AdEntry;

public class LaunchSettingsFragment extends Fragment {


    /**
     * Implemented by the host activity; position is the 0-based promo slot index, which matches
     * the list index that bindAppItems reads for that slot.
     */
    interface PromoAppPickListener{
        void onPromoAppPicked(int position);
    }
    private PromoAppPickListener promoAppPickListener;

    /**
     * Loaded once in onCreate with its duration overridden to 1700 ms; bindViews starts this
     * single instance on all three promo icons, so they animate with the same timing.
     */
    private Animation exitAnimation;

    /**
     * Hands the raw result to PermissionHelper; both onGranted and onAlreadyGranted go on to the
     * photo aquarium preview, while onRequest, onDenied and onPermanentlyDenied do nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handleResult(getActivity(), requestCode, permissions, grantResults, new PermissionHelper.ResultCallback() {
            @Override
            public void onRequest(PermissionHelper.Request request) {

            }

            @Override
            public void onGranted() {
                setPhotoAquariumWallpaper();
            }

            @Override
            public void onAlreadyGranted() {
                setPhotoAquariumWallpaper();
            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onPermanentlyDenied() {

            }
        });
    }


    /**
     * Package-private so AdLoadListener can put adView into it; adView stays null until
     * loadBannerAd runs.
     */
    FrameLayout adContainer;
    AdView adView;

    CardView shareAppCard;
    CardView rateUsCard;
    CardView moreAppsCard;
    CardView topAquariumCard;
    CardView sideAquariumCard;
    CardView photoAquariumCard;


    /**
     * Reassigned from the more_apps string resource on each tap of the more-apps card.
     */
    Uri moreAppsUri;

    /**
     * Converts the screen width from pixels to density-independent pixels, because the adaptive
     * banner call takes a width in dp; for example 1080 px at density 2.75 gives (int) 392.7 = 392
     * dp. The height of the returned size depends on that width and the current orientation.
     */
    private AdSize computeAdSize() {
        Display display = requireActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels/density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize( adContainer.getContext().getApplicationContext(),  adWidth);
    }


    /**
     * Names PhotoAquariumService as the live wallpaper component, built from its package and
     * canonical class name, and starts the change-live-wallpaper activity with request code 0. Any
     * exception, such as no activity handling the action, is printed and then ignored.
     */
    private void setPhotoAquariumWallpaper() {
        try {
            Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);

            String packageName = PhotoAquariumService.class.getPackage().getName();
            String className = PhotoAquariumService.class.getCanonicalName();
            ComponentName wallpaperComponent = new ComponentName(packageName, className);

            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    wallpaperComponent);
            startActivityForResult(intent,   0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Sets the container's height to the banner height before the ad arrives, so the layout keeps
     * space for it. The cast requires the container's layout params to be LinearLayout params,
     * otherwise it throws ClassCastException. The AdView is only created and loaded here;
     * AdLoadListener.onAdLoaded adds it to the container.
     */
    private void loadBannerAd() {
        AdSize newAdSize = computeAdSize();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) adContainer.getLayoutParams();
        layoutParams.height = newAdSize.getHeightInPixels(adContainer.getContext().getApplicationContext());
        adContainer.setLayoutParams(layoutParams);


        adView = new AdView(adContainer.getContext().getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_id));
        adView.setAdSize(newAdSize);
        adView.setAdListener(new AdLoadListener(this));
        AdRequest adRequest =
                new AdRequest.Builder()
                        .build();
        adView.loadAd(adRequest);



    }




    private TextView appTitle1;
    private TextView appTitle3;
    private TextView appTitle2;

    private ImageView appImage1;
    private ImageView appImage2;
    private ImageView appImage3;

    /**
     * Fills the three promo slots from the first three entries, and with fewer than three entries
     * returns without changing any view. Each view is null-checked because the fields stay null
     * until bindViews runs. An icon is only replaced when its entry has a local icon path, so a
     * null path keeps whatever image the view already shows.
     */
    public void bindAppItems(ArrayList<AdEntry> appList){
        if(appList.size()<3)
            return;

        if(appTitle1!=null)
            appTitle1.setText(appList.get(0).getAppName());
        if(appTitle2!=null)
        appTitle2.setText(appList.get(1).getAppName());
        if(appTitle3!=null)
        appTitle3.setText(appList.get(2).getAppName());

        AdEntry entry1= appList.get(0);
        if (entry1.getLocalIconPath()!=null) {
            Uri uri = Uri.parse(entry1.getLocalIconPath());
            if(appImage1!=null)
            appImage1.setImageURI(uri);
        }

        AdEntry entry2= appList.get(1);
        if (entry2.getLocalIconPath()!=null) {
            Uri uri = Uri.parse(entry2.getLocalIconPath());
            if(appImage2!=null)
            appImage2.setImageURI(uri);
        }

        AdEntry entry3= appList.get(2);
        if (entry3.getLocalIconPath()!=null) {
            Uri uri = Uri.parse(entry3.getLocalIconPath());
            if(appImage3!=null)
            appImage3.setImageURI(uri);
        }

    }


    /**
     * The app_title_4..6 and app_image_4..6 ids map to slots 0..2. Each icon reports its slot
     * index to the host activity, the shared exit animation starts on all three icons, and then
     * the current MainActivity.mainAds list is bound.
     */
    private void bindViews(View v) {

        appTitle1= v.findViewById(R.id.app_title_4);
        appTitle2= v.findViewById(R.id.app_title_5);
        appTitle3= v.findViewById(R.id.app_title_6);


        appImage1= v.findViewById(R.id.app_image_4);
        appImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // promoAppPickListener is set in onAttach, so the host activity receives the tap
                // while the fragment is attached.
                promoAppPickListener.onPromoAppPicked(0);
            }
        });

        appImage2= v.findViewById(R.id.app_image_5);
        appImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoAppPickListener.onPromoAppPicked(1);

            }
        });

        appImage3= v.findViewById(R.id.app_image_6);
        appImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoAppPickListener.onPromoAppPicked(2);
            }
        });

        appImage1.startAnimation(exitAnimation);
        appImage2.startAnimation(exitAnimation);
        appImage3.startAnimation(exitAnimation);



        bindAppItems(MainActivity.mainAds);
    }


    /**
     * Posting to the container defers loadBannerAd until after onCreateView has returned and the
     * view has been handed to its parent, instead of running it during inflation.
     */
    private void scheduleBannerAd() {
        adContainer.post(this::loadBannerAd);
    }


    /**
     * The exit animation is prepared here because bindViews, called from onCreateView, starts it
     * on the promo icons.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        exitAnimation = AnimationUtils
                .loadAnimation(getActivity(),  R.anim.exit_anim);
        exitAnimation.setDuration(1700);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container; the fragment framework adds the returned view
        // itself.
        View v = inflater.inflate(R.layout.lunchsettings,  container,false);


        adContainer = v.findViewById(R.id.ad_view_container);
        shareAppCard = v.findViewById(R.id.share_app_card_view);
        rateUsCard = v.findViewById(R.id.rate_us_card_view);
        moreAppsCard = v.findViewById(R.id.more_apps_card_view);
        topAquariumCard = v.findViewById(R.id.top_aquarium_card_view);
        sideAquariumCard = v.findViewById(R.id.side_aquarium_card_view);
        photoAquariumCard = v.findViewById(R.id.photo_aquarium_card_view);

        sideAquariumCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    // Above ICE_CREAM_SANDWICH_MR1 the intent names LeafFallingService so its
                    // preview opens directly; otherwise it opens the generic live wallpaper
                    // chooser. Exceptions are printed and ignored.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);

                        String packageName = LeafFallingService.class.getPackage().getName();
                        String className = LeafFallingService.class.getCanonicalName();
                        ComponentName wallpaperComponent = new ComponentName(packageName, className);

                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                wallpaperComponent);

                    }else {
                        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                    }
                    startActivityForResult(intent,   0);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        topAquariumCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    // Same flow as the side card, but targets FishFallingService.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);

                        String packageName = FishFallingService.class.getPackage().getName();
                        String className = FishFallingService.class.getCanonicalName();
                        ComponentName wallpaperComponent = new ComponentName(packageName, className);

                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                wallpaperComponent);

                    }else {
                        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                    }
                    startActivityForResult(intent,   0);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        photoAquariumCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview opens only when PermissionHelper reports a grant through this
                // callback; if a system request result arrives instead, onRequestPermissionsResult
                // continues the flow.
                PermissionHelper.requestPermission(getActivity(), new PermissionHelper.GrantCallback() {
                    @Override
                    public void onGranted() {
                        setPhotoAquariumWallpaper();
                    }
                });
            }
        });


        moreAppsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The URI comes from the more_apps string, and a missing handler for
                    // ACTION_VIEW ends in the catch block.
                    moreAppsUri = Uri.parse(getString(R.string.more_apps));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(moreAppsUri);
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        rateUsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the app_url string with ACTION_VIEW; a failure is printed and then
                    // ignored.
                    Uri appUrl = Uri.parse(getString(R.string.app_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(appUrl);
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        shareAppCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String shareSub = getString(R.string.share_title);
                    String preText= getString(R.string.share_text_prefix);
                    String appUrl = getString(R.string.app_url);

                    Intent myIntent = new Intent(Intent.ACTION_SEND);
                    myIntent.setType("text/plain");
                    myIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                    // The prefix and URL are joined with no separator, so any space or newline
                    // must already be in share_text_prefix.
                    String shareString = preText + appUrl;
                    myIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                    // Wrapping the intent in a chooser shows the list of sharing apps every time,
                    // titled with this fixed string.
                    startActivity(Intent.createChooser(myIntent, "Share App via"));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        // The banner load is queued before bindViews, but because it is posted it runs only after
        // this method has returned the view.
        scheduleBannerAd();

        bindViews(v);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PromoAppPickListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        promoAppPickListener = (PromoAppPickListener) context;
    }
}
