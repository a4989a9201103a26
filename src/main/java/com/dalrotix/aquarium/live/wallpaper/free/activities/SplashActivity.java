/*
 * Shows the splash layout and waits, on a once-per-second UI-thread tick, until it can move on to
 * MainActivity. onCreate asks the app's ad manager to load an app-open ad and, if ads are enabled,
 * a splash interstitial. Each tick increments counter and calls checkAdAndProceed, which uses
 * network state, ad readiness and the tick count to decide whether to stop the timer and show the
 * interstitial. The interstitial's callback starts MainActivity and finishes the splash two
 * seconds later. onPause cancels the timer and onResume starts a new one while a timer object
 * remains.
 */
package com.dalrotix.aquarium.live.wallpaper.free.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrotix.aquarium.live.wallpaper.free.R;
import com.dalrotix.aquarium.live.wallpaper.free.application.AquariumLiveWallpaperApplication;

import java.util.Timer;
import java.util.TimerTask;

import network.NetworkUtils;

public class SplashActivity extends AppCompatActivity {

	/**
	 * Set to null once the splash moves on; onResume builds a new timer only while this is
	 * non-null.
	 */
	private Timer timer = new Timer();
	/**
	 * Tick count, changed only on the UI thread.
	 */
	private int counter = 0;
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A launcher MAIN intent on an activity that is not the task root means the app's task
		// already exists, so the splash closes and the existing task shows instead.
		if (!isTaskRoot()) {
			try
			{
				final Intent intent = getIntent();
				final String intentAction = intent.getAction();
				if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
						&& intentAction.equals(Intent.ACTION_MAIN)) {
					timer.cancel();
					finish();
					return;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
        try
		{
			// Loading starts here, before the first tick checks readiness.
			AquariumLiveWallpaperApplication.getInstance().getAdManager().loadAppOpenAd();
			if(AquariumLiveWallpaperApplication.getInstance().getAdManager().isAdsEnabled())	AquariumLiveWallpaperApplication.getInstance().getAdManager().loadSplashInterstitial();
		}
        catch(Exception e)
        {
			e.printStackTrace();
		}
		setContentView(R.layout.activity_splash);

    	try
        {

    		TimerTask timerTask = new TimerTask() {
    			@Override
    			public void run() {

    				try {
    					runOnUiThread(new Runnable() {
    						@Override
    						public void run() {
    							counter += 1;
    							checkAdAndProceed();
    						}
    					});
    				} catch (Exception e) {
    					e.printStackTrace();
    				}

    			}
    		};

    		// The first tick runs immediately, then every 1000 ms. counter is incremented on the UI
    		// thread just before each check, so each check sees its own tick even when they queue up.
    		timer.schedule(timerTask, 0, 1000);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void checkAdAndProceed()
	{
		// Online with ads enabled or disabled, the splash moves on when the interstitial is loaded
		// or on the fifth tick, when counter reaches 5 about 4 seconds after the first tick at 0
		// ms. Offline it moves on from the second tick, about 1 second in.
		if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
		{
			if(AquariumLiveWallpaperApplication.getInstance().getAdManager().isAdsEnabled())
			{
				AquariumLiveWallpaperApplication.getInstance().getAdManager().showAppOpenIfEligible();
				// With no app-open ad to show, the splash waits for its interstitial as it does
				// while one is pending; a shown app-open ad opens MainActivity when it ends.
				if(AquariumLiveWallpaperApplication.getInstance().getAdManager().isAppOpenPending()
						|| !AquariumLiveWallpaperApplication.getInstance().getAdManager().isAppOpenAdReady())
				{
					if(AquariumLiveWallpaperApplication.getInstance().getAdManager().isSplashInterstitialLoaded() || counter == 5)
					{
						try{
							// Cancelling and nulling the timer first keeps later ticks from
							// showing the interstitial again and keeps onResume from restarting
							// them.
							if (this.timer!=null){
								this.timer.cancel();
								this.timer = null;
							}

							// MainActivity opens from the interstitial callback, not directly.
							AquariumLiveWallpaperApplication.getInstance().getAdManager().showInterstitial(() -> {
								launchMainAfterAd();
							}, 0);
						}catch (Exception e){
							e.printStackTrace();
						}


					}
				}
				else
				{
					try{
						// Only the timer stops here; nothing is launched from this branch.
						if (this.timer!=null){
							this.timer.cancel();
							this.timer = null;
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
			else
			{
				if(AquariumLiveWallpaperApplication.getInstance().getAdManager().isSplashInterstitialLoaded() || counter == 5)
				{
					try{
						if (this.timer!=null){
							this.timer.cancel();
							this.timer = null;
						}
						AquariumLiveWallpaperApplication.getInstance().getAdManager().showInterstitial(() -> {
							launchMainAfterLoad();
						}, 0);
					}catch (Exception e){
						e.printStackTrace();
					}

				}
			}
		}
		else
		{
			try{
				// Offline, showInterstitial is still called and its callback opens MainActivity.
				if(counter >= 2)
				{
					if (this.timer!=null){
						this.timer.cancel();
						this.timer = null;
					}
					AquariumLiveWallpaperApplication.getInstance().getAdManager().showInterstitial(() -> {
						launchMainOffline();
					}, 0);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * The splash finishes 2000 ms after MainActivity starts, on the main looper; the three launch
	 * methods differ only in name.
	 */
	private void launchMainAfterAd(){
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			finish();
		},2000);
	}

	private void launchMainAfterLoad(){
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			finish();
		},2000);
	}
	private void launchMainOffline(){
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			finish();
		},2000);
	}

    @Override
    protected void onPause()
	{
        super.onPause();
        try
        {
            // paused is never set back to false. Every later resume reschedules the timer while a
            // Timer object still exists.
            paused= true;
            // The timer object is cancelled but kept, not nulled, so onResume knows ticking must
            // restart.
            if(timer!=null) timer.cancel();
        }
		catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
	{
        super.onResume();
        // counter is not reset, so the tick count carries on from where the pause stopped it.
        if(paused)
		{
            try
            {
                // A cancelled timer cannot be reused, so replace it
                if(timer!=null) timer=new Timer();
                if(timer!=null) timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            runOnUiThread(new Runnable()
                                          {
                                              @Override
                                              public void run()
                                              {
                                                  // Same tick body as the one scheduled in onCreate.
                                                  counter += 1;
                                                  checkAdAndProceed();
                                              }
                                          }
                            );
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
					}
				},0,1000);
            } catch(Exception e)
            {
                e.printStackTrace();
            }
		}
    }

}
