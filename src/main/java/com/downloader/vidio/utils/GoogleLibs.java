/*
 * Sets up the Google Mobile Ads SDK and Analytics for one Activity. The constructor initializes
 * the SDK with the app id, builds a single AdRequest reused by every load, and prepares one
 * interstitial. admob adds a loading banner to a layout, and analistycs sends a screen view named
 * after the package. LoadAds and displayInterstitial load and show the interstitial, sharing the
 * SmartPreferences show time with Facebook.showInterstitial.
 */
package com.downloader.vidio.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleLibs {

    private Context context;
    private Activity activity;
    private AdRequest adRequest;
    private SmartPreferences smartPreferences;
    private InterstitialAd interstitial;
    private Tracker mTracker;

    private String bannerID = "YOUR_ADMOB_BANNER_UNIT_ID";
    private String interstitialID = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    private String appId = "YOUR_ADMOB_APP_ID";

    /**
     * The context must be an Activity or the cast throws.
     */
    public GoogleLibs(Context context) {
        this.context = context;
        this.activity = (Activity) context;
        this.smartPreferences = new SmartPreferences(context);
        MobileAds.initialize(context, appId);

        AdRequest.Builder builder = new AdRequest.Builder();
        adRequest = builder.build();

        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(interstitialID);
    }

    public void admob(LinearLayout adview) {
        if (adview != null) {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(bannerID);
            adView.loadAd(adRequest);
            adview.addView(adView);
        }
    }

    public void analistycs() {
        if (activity != null) {
            // The Application must be the app's Apps class or the cast throws.
            Apps application = (Apps) activity.getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.setScreenName(activity.getPackageName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Starts a load only when no ad is ready, so a ready ad is not replaced.
     */
    public void LoadAds() {
        if (!interstitial.isLoaded()) {
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * A loaded ad still inside the window is kept, not reloaded; a not-loaded ad starts a load and
     * nothing shows on this call. Example: last show at 0 and now 300000 gives 300000 > 300000,
     * which is false, so showing waits until 300001.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            Long admobtime = smartPreferences.getAdmobTime();
            Long timenow = System.currentTimeMillis();

            if (timenow > (admobtime + 300000)) {
                interstitial.show();
                smartPreferences.updateAdmobTime();
            }
        } else {
            interstitial.loadAd(adRequest);
        }
    }

}
