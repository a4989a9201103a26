/*
 * Runs the app's exit screen. It fills up to six promoted-app slots from a JSON script on device
 * storage, or from built-in name and link arrays when the script yields nothing, and a tap on a
 * slot opens that app's store link. A main-looper poll waits for MainActivity to report ads
 * fetched, then rereads the script and repaints the slots. A separate repeating runnable swaps the
 * rate-us text and layout with circular reveals until a rate tap opens the rating dialog. The
 * dialog keeps the chosen stars in the rating field, which HandAnimationListener also reads, and
 * submitRating sends the user to the store page or to a feedback email.
 */
package com.dalrotix.aquarium.live.wallpaper.free.exitpage_new;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.dalrotix.aquarium.live.wallpaper.free.activities.MainActivity;
import com.dalrotix.aquarium.live.wallpaper.free.ratingbar.SimpleRatingBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

import promo.ads.AdEntry;
import promo.ads.AdSyncTask;
import utils.DeviceUtils;
import utils.StorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends AppCompatActivity implements SimpleRatingBar.OnRatingBarChangeListener {
    /**
     * Only the boolean RateClick is written here, and it is set on every submit from the rating
     * dialog.
     */
    private SharedPreferences prefs; //rate preference
    private SharedPreferences.Editor prefsEditor; //rate preference editor

    private Dialog rateDialog;
    private RelativeLayout rateUsLayout;
    private TextView rateUsText;
    /**
     * Must be set before readAdsScript runs; both reads in onCreate come after the assignment
     * below.
     */
    private String scriptPath;
    private String adsJson;
    ImageView handImage;
    Animation handAnimation;
    SimpleRatingBar ratingBar;
    /**
     * Last user-chosen star value. 0 means no choice yet, which submitRating handles like a high
     * rating and HandAnimationListener takes as a cue to keep demonstrating.
     */
    float rating;
    private TextView ratingText;
    private Animator showReveal, hideReveal;
    private ArrayList<AdEntry> ads;

    /**
     * Both weak references point at this activity; the dialog and the rating bar take them through
     * get(), and onDestroy clears them.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<SimpleRatingBar.OnRatingBarChangeListener> listenerRef;

    /**
     * Carries the ad-reload poll; onDestroy removes every message on it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * appImageIds and appTitleIds pair up by index, so slot 3 is app_image_4 with app_title_4;
     * their length of six caps how many ads can be shown.
     */
    private final int[] appImageIds   = {
            R.id.app_image_1, R.id.app_image_2, R.id.app_image_3,
            R.id.app_image_4, R.id.app_image_5, R.id.app_image_6
    };
    private final int[] appTitleIds  = {
            R.id.app_title_1, R.id.app_title_2, R.id.app_title_3,
            R.id.app_title_4, R.id.app_title_5, R.id.app_title_6
    };

    private static class AppViewHolder {
        ImageView icon;
        TextView title;
    }

    /**
     * Filled in onCreate in slot order before showAppAds runs, which matches holder i to ad i.
     */
    private final ArrayList<AppViewHolder> appHolders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_exit_net);

        try {
            contextRef  = new WeakReference<>(this);
            listenerRef = new WeakReference<>(this);

            // On API 30 and up the script is read from the app storage directory; older versions
            // read it from the root of external storage.
            if (DeviceUtils.isAtLeastR())
                scriptPath = StorageUtils.getStorageDir(getApplicationContext()) + "/.PromoData/scripts/pd_exitAds.txt";
            else
                scriptPath = Environment.getExternalStorageDirectory() + "/.PromoData/scripts/pd_exitAds.txt";


            final Animation exitAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.exit_anim);
            // Overrides the duration in the animation resource, so each icon animates for 1.7 s.
            exitAnim.setDuration(1700);

            handAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hand_up);

            rateUsLayout = findViewById(R.id.rate_us_relative_layout);
            rateUsText = findViewById(R.id.rate_us);
            Button exit = findViewById(R.id.exit);

            //rate preference
            prefs = getApplicationContext().getSharedPreferences("RatePreference", MODE_PRIVATE);

            rateUsText.setOnClickListener(v -> onRateButtonClick(v));

            rateUsLayout.setOnClickListener(v -> onRateLayoutClick(v));

            exit.setOnClickListener(v -> onExitClick(v));

            // A slot whose icon view is missing throws on startAnimation and is skipped, so later
            // slots move down one index in appHolders.
            for (int ai = 0; ai < appImageIds.length; ai++) {
                try {
                    AppViewHolder h = new AppViewHolder();
                    h.icon = findViewById(appImageIds[ai]);
                    h.title = findViewById(appTitleIds[ai]);
                    h.icon.startAnimation(exitAnim);
                    appHolders.add(h);
                } catch (Exception e){e.printStackTrace();}
            }

            //init ads array
            this.ads = new ArrayList<>();

            //first read the ads script
            try {
                adsJson = readAdsScript();
            } catch (Exception e) {e.printStackTrace();}

            // When the script is missing, empty or unreadable, six built-in entries are taken from
            // AdSyncTask's arrays at indexes 0 to 5; any index that throws is skipped.
            if (adsJson != null && adsJson.length() > 0)
                ads = parseAds(adsJson); //parse ads links
            else { //if json is null or empty
                for (int i = 0; i < 6; i++) {
                    try {
                        AdEntry ad = new AdEntry();
                        ad.setPlayStoreLink(AdSyncTask.storeUrls[i]);
                        ad.setAppName(AdSyncTask.appTitles[i]);

                        ads.add(ad);
                    } catch (Exception e) {e.printStackTrace();}
                }
            }

            //then show ads
            showAppAds(ads);
            
            // Runs at once, then re-posts itself every 2000 ms until MainActivity reports ads
            // fetched. After that it stops re-posting and schedules one reload 500 ms later.
            mainHandler.postDelayed(new Runnable() {
                /** Reads a JSON script and updates ads from it */
                private void reloadAds() {
                    String json = null;
                    try { json = readAdsScript(); }
                    catch (Exception e) { e.printStackTrace(); }

                    if (json != null && json.length() > 0) {
                        try {
                            ArrayList<AdEntry> newAds = parseAds(json);
                            // The old list is cleared only when the new parse yields entries, so a
                            // script that parses to nothing keeps the current ads on screen.
                            if (newAds.size() > 0) ads.clear();
                            ads.addAll(newAds);
                            // Holders beyond the new list's size keep whatever they showed before.
                            showAppAds(ads);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }

                private void postReload() {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> reloadAds(), 500);
                }

                @Override
                public void run() {
                    try {
                        if (MainActivity.isAdsFetched()) {
                            runOnUiThread(() -> postReload());
                        } else {
                            mainHandler.postDelayed(this, 2000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },  0);

            // The rate-us toggle begins 1500 ms after creation.
            new Handler(Looper.getMainLooper()).postDelayed(() -> startToggleAnimation(), 1500);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the dialog and stops the banner toggle, leaving whichever of text or layout is showing
     * at that moment.
     */
    private void onRateButtonClick(View v) {
        try {
            showRateDialog();
            stopToggleAnimation();
        } catch (Exception e) {e.printStackTrace();}
    }

    private void onRateLayoutClick(View v) {
        try {
            showRateDialog();
            stopToggleAnimation();
        } catch (Exception e) {e.printStackTrace();}
    }

    private void onExitClick(View v) {
        finish();
    }

    /**
     * The first toggle runs through the layout's own queue; after that the runnable re-posts
     * itself on toggleHandler.
     */
    private void startToggleAnimation() {
        try {
            if (rateUsLayout != null && toggleRunnable != null) {
                rateUsLayout.post(toggleRunnable);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Removes only runs still pending on toggleHandler.
     */
    private void stopToggleAnimation() {
        try {
            toggleHandler.removeCallbacks(toggleRunnable);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Shared with HandAnimationListener, which posts its 800 ms reset here; clearing every message
     * cancels that reset and so ends the hand loop.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Called when the user picks stars and when the dialog closes.
     */
    private void clearHandAnimation() {
        try {
            uiHandler.removeCallbacksAndMessages(null);
            if (handImage != null) {
                handImage.clearAnimation();
                handImage.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Expects an object holding an exit_ads array. Each item needs app_name, app_icon_link,
     * app_play_store_link and version_number; an item missing any of them is dropped, while
     * local_path_for_app_icon is optional. Malformed JSON or a missing exit_ads key gives an empty
     * list, and an error reading an element partway through returns the items parsed so far.
     */
    private ArrayList<AdEntry> parseAds(String adsJson) {
        ArrayList<AdEntry> items = new ArrayList<>();
        JSONArray adsArray;

        try {
            JSONObject adsObject = new JSONObject(adsJson);
            if (adsObject == JSONObject.NULL) return items;

            adsArray = adsObject.getJSONArray("exit_ads");
            if (adsArray != null && adsArray.length() > 0)
                for (int i = 0; i < adsArray.length(); i++) {
                    JSONObject adsItem = adsArray.getJSONObject(i);
                    if ((adsItem != JSONObject.NULL)) {
                        try {
                            AdEntry ad = new AdEntry();
                            ad.setAppName(adsItem.getString("app_name"));
                            ad.setIconLink(adsItem.getString("app_icon_link"));

                            try {
                                String localPath = adsItem.getString("local_path_for_app_icon");
                                if (localPath != null)
                                    ad.setLocalIconPath(localPath);
                            } catch (Exception e) {e.printStackTrace();}

                            ad.setPlayStoreLink(adsItem.getString("app_play_store_link"));
                            ad.setVersionNumber(adsItem.getInt("version_number"));

                            items.add(ad);
                        } catch (JSONException e) { e.printStackTrace(); }
                    }
                }
        } catch (JSONException e) { e.printStackTrace(); }
        return items;
    }

    /**
     * Binds ad i to holder i; holders past the end of the list are left untouched.
     */
    private void showAppAds(ArrayList<AdEntry> verifiedAds) {
        try {
            for (int ai = 0; ai < appHolders.size(); ai++) {
                try {
                    AppViewHolder h = appHolders.get(ai);
                    if (ai < verifiedAds.size()) {
                        h.title.setText(verifiedAds.get(ai).getAppName());
                        h.icon.setContentDescription(verifiedAds.get(ai).getAppName());

                        // The icon changes only when a local path is set and the file exists;
                        // otherwise the slot keeps its current image.
                        if (verifiedAds.get(ai).getLocalIconPath() != null) {
                            try {
                                File localFile = new File(verifiedAds.get(ai).getLocalIconPath());
                                if (localFile.exists()) {
                                    // Above API 22 a content URI from the FileProvider named in
                                    // R.string.provider is used, which needs the file under that
                                    // provider's configured paths; older versions use a plain file
                                    // URI.
                                    Uri uri = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) ?
                                            FileProvider.getUriForFile(getApplicationContext(),
                                                    getString(R.string.provider),localFile) :
                                            Uri.fromFile(localFile);
                                    h.icon.setImageURI(uri);
                                }
                            } catch (Exception e) {e.printStackTrace();}
                        }

                        final int pos = ai;
                        // The click reads the passed list at tap time. Because onCreate passes the
                        // ads field, later reloads change what a tap opens.
                        h.icon.setOnClickListener(v -> openAppLink(verifiedAds, pos, v));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First tries the stored link as is. If no activity handles it, the text after the first "="
     * is taken as the package id in a web store URL, so a link ending in "id=com.example.game"
     * becomes a details URL for com.example.game. Other failures are only logged.
     */
    private void openAppLink(ArrayList<AdEntry> ads, int i, View v) {
        Uri uri;
        try {
            uri = Uri.parse(ads.get(i).getPlayStoreLink());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
            startActivity(goToMarket);
        } catch (Exception e) {
            try {
                // Rethrowing lets the catch clauses below choose the handling by exception type.
                throw e;
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                try {
                    uri = Uri.parse("https://play.google.com/store/apps/details?id="
                            + ads.get(i).getPlayStoreLink().split("=")[1]);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh dialog on every call and resets rating to 0, so the hand demo starts over.
     */
    private void showRateDialog() {
        try {
            rating = 0.0f;

            //initialize rate app dialog
            rateDialog = new Dialog(contextRef.get());
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.setContentView(R.layout.dialog_rate_app);

            // A tap outside does not close it but back does, and either way the dismiss listener
            // stops the hand loop.
            rateDialog.setCanceledOnTouchOutside(false);
            rateDialog.setCancelable(true);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(Objects.requireNonNull(rateDialog.getWindow()).getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            handImage = rateDialog.findViewById(R.id.hand_image_view);

            ImageView close = rateDialog.findViewById(R.id.close_rate_dialog);
            ratingText = rateDialog.findViewById(R.id.rate_5_stars);
            ratingBar = rateDialog.findViewById(R.id.simple_rating_bar);
            ratingBar.setOnRatingBarChangeListener(listenerRef.get());

            close.setOnClickListener(v -> dismissRateDialog(v));
            // The hand demo starts 200 ms after setup.
            new Handler(Looper.getMainLooper()).postDelayed(() -> startHandAnimation(), 200);
            ratingText.setOnClickListener(v -> submitRating(v));

            rateDialog.getWindow().setAttributes(lp);
            rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

              rateDialog.setOnDismissListener(dialog -> onRateDialogDismiss(dialog));

            // The dialog is not shown while the activity is finishing or when it is already up.
            if (!isFinishing() && rateDialog != null && !rateDialog.isShowing())
                rateDialog.show();

        } catch (Exception e) {e.printStackTrace();}
    }

    private void dismissRateDialog(View v) {
        rateDialog.dismiss();
    }

    /**
     * The listener is set after the animation starts; each call replaces the previous listener on
     * the shared handAnimation.
     */
    private void startHandAnimation() {
        try {
            rating = 0.0f;
            handImage.startAnimation(handAnimation);
            handImage.setVisibility(View.VISIBLE);

            handAnimation.setAnimationListener(new HandAnimationListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every submit sets RateClick to true. A rating of 0 (no stars touched), or 4 and above, opens
     * the store page and closes the dialog. Anything in between, such as 2, builds a feedback
     * email and leaves the dialog open.
     */
    private void submitRating(View v) {
        try {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("RateClick", true);
            prefsEditor.apply();

            if (rating == 0.0f) {
                try {
                    openStorePage();

                    if (rateDialog != null && rateDialog.isShowing())
                        rateDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (rating >= 4.0f) {
                try {
                    openStorePage();

                    if (rateDialog != null && rateDialog.isShowing())
                        rateDialog.dismiss(); //dismiss rate dialog
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
            try {
                // API 30 and up reads the display's real metrics; older versions read the default
                // display's metrics.
                DisplayMetrics metrics = new DisplayMetrics();
                if (DeviceUtils.isAtLeastR())
                    getDisplay().getRealMetrics(metrics);
                else
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int heightPixels = metrics.heightPixels;
                int widthPixels = metrics.widthPixels;

                //send feed back intent
                String device = "";
                // Each part starts with a newline, so the body shows, for example, "Screen: 1080
                // X2340" on its own line.
                device += "\n Model: " + Build.MODEL + " (" + Build.MANUFACTURER + ")";
                device += "\n OS: " + Build.VERSION.RELEASE;
                device += "\n Device: " + Build.DEVICE;
                device += "\n Screen: " + widthPixels + " X" + heightPixels;

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type steers the chooser toward email apps; when nothing can
                // handle it, the toast below shows.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"feedback@app.example"});
                emailIntent.putExtra(Intent.EXTRA_TEXT, device);
                startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_clients), Toast.LENGTH_SHORT).show();
            } catch (Exception e){
                e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the market scheme for this app's package, then the web link in R.string.app_link, and
     * shows a toast if neither opens.
     */
    private void openStorePage() {
        Uri uri;
        try {
            uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                uri = Uri.parse(getString(R.string.app_link));
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
                startActivity(goToMarket);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any close of the dialog stops the hand loop and hides the hand.
     */
    private void onRateDialogDismiss(DialogInterface dialog) {
        clearHandAnimation();
    }

    //called when rating bar is changed from listener
    @Override
    public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
        // Only changes flagged fromUser are stored, so stars set by the hand demo leave rating at
        // 0. A rating of 3 or below shows the feedback label; anything above 3 shows the rate
        // label.
        if (fromUser)
            try {
                this.rating = rating;
                clearHandAnimation();

                //update rating text
                if (rating <= 3.0f)
                    ratingText.setText(getString(R.string.feedback));
                else
                    ratingText.setText(getString(R.string.rate_5_star));
            } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Only toggleRunnable is posted here; stopToggleAnimation and onDestroy remove it.
     */
    private final Handler toggleHandler = new Handler(Looper.getMainLooper());

    /**
     * Alternates the two banner views. While the text is visible, the layout is revealed on top
     * and the text is hidden when the reveal ends; otherwise the text is revealed and the layout
     * hidden. Below Lollipop the swap is instant.
     */
    private Runnable toggleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (rateUsText.getVisibility() == View.VISIBLE) {
                    if (rateUsLayout != null) {
                        rateUsLayout.bringToFront();
                        rateUsLayout.setVisibility(View.INVISIBLE);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                // Despite the names, cx is the reveal centre's y and cy is its end
                                // radius. For a 600 by 100 px layout, the circle grows from (0,
                                // 50) to radius 1200, sweeping in from the left edge.
                                int cx = rateUsLayout.getHeight() / 2;
                                int cy = rateUsLayout.getWidth() * 2;

                                //start reveal animation
                              showReveal = ViewAnimationUtils.createCircularReveal(rateUsLayout, 0, cx, 0, cy);
                                showReveal.setDuration(1000);

                                // make the view visible and start the animation
                                rateUsLayout.setVisibility(View.VISIBLE);
                                showReveal.start();

                                showReveal.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) { }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            // The text is hidden only after the 1000 ms reveal
                                            // finishes, so the layout covers it for the whole
                                            // transition.
                                            if (rateUsText.getVisibility() == View.VISIBLE) //hide rate us text
                                                rateUsText.setVisibility(View.GONE);
                                        } catch (Exception e){e.printStackTrace();}
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) { }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) { }
                                });
                            }catch (Exception e){e.printStackTrace();}
                        }else {
                            try {
                                if (rateUsText.getVisibility() == View.VISIBLE) //hide rate us text
                                    rateUsText.setVisibility(View.GONE);

                                rateUsLayout.setVisibility(View.VISIBLE);
                            } catch (Exception e) {e.printStackTrace();}
                        }
                    }
                } else {
                    rateUsText.bringToFront();
                    rateUsText.setVisibility(View.INVISIBLE);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            // Same geometry as the layout's reveal, measured on the text view.
                            int cx = rateUsText.getHeight() / 2;
                            int cy = rateUsText.getWidth() * 2;

                            //start reveal animation
                            hideReveal = ViewAnimationUtils.createCircularReveal(rateUsText, 0, cx, 0, cy);
                            hideReveal.setDuration(1000);

                            // make the view visible and start the animation
                            rateUsText.setVisibility(View.VISIBLE);
                            hideReveal.start();

                            hideReveal.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) { }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The layout is hidden only after the text's reveal ends.
                                    if (rateUsLayout != null && rateUsLayout.getVisibility() == View.VISIBLE)
                                        rateUsLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) { }

                                @Override
                                public void onAnimationRepeat(Animator animation) { }
                            });
                        }catch (Exception e){e.printStackTrace();}
                    }else {
                        try {
                            if (rateUsLayout != null && rateUsLayout.getVisibility() == View.VISIBLE)
                                rateUsLayout.setVisibility(View.GONE);

                            rateUsText.setVisibility(View.VISIBLE);
                        } catch (Exception e) {e.printStackTrace();}
                    }
                }
            } finally {
                // Re-posting in finally keeps the cycle going even when a step throws. With a 1000
                // ms reveal, each swap finishes before the next one 1500 ms later.
                toggleHandler.postDelayed(toggleRunnable, 1500);
            }
        }
    };

    /**
     * Stops every queue and animation that could still touch the views, and drops the references
     * to them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (mainHandler != null)
                mainHandler.removeCallbacksAndMessages(null);

            if (uiHandler != null)
                uiHandler.removeCallbacksAndMessages(null);

            if (toggleHandler != null)
                toggleHandler.removeCallbacks(toggleRunnable);

            if (toggleRunnable != null)
            toggleRunnable = null;

            rateUsLayout = null;

            // Dismissing here also fires the dismiss listener, which clears the hand animation.
            if (rateDialog != null && rateDialog.isShowing()) { //dismiss rate dialog
                rateDialog.dismiss();
                rateDialog = null;
            }

            if (handImage != null) {
                handImage.clearAnimation();
                handImage = null;
            }

            if (handAnimation != null) {
                handAnimation.cancel();
                handAnimation = null;
            }

            // Listeners are removed before cancel because cancel would otherwise call their end
            // callbacks, which touch the views.
            if (showReveal != null) {
                showReveal.removeAllListeners();
                showReveal.cancel();
                showReveal = null;
            }
            if (hideReveal != null) {
                hideReveal.removeAllListeners();
                hideReveal.cancel();
                hideReveal = null;
            }

            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
            if (listenerRef != null) {
                listenerRef.clear();
                listenerRef = null;
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Joins the file's lines without line breaks, which JSON tolerates. A missing file gives an
     * empty string, and a read error partway through discards what was read, which onCreate treats
     * as no script.
     */
    public String readAdsScript(){
        StringBuilder sb = new StringBuilder();
        File adScript = new File(scriptPath);

        if(adScript.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(adScript));

                String line;
                while ((line = br.readLine()) != null)
                    sb.append(line);

            }
            catch (IOException e) {
                e.printStackTrace();

                if(sb.length() > 0) { //if found data, then clear it
                    sb.delete(0, sb.length());
                }
            }
            finally {
                if(br != null) { //close reader
                    try {
                        br.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return sb.toString();
    }

}
