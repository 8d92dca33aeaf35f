/*
 * Wraps the Facebook ads SDK for one Context: it builds a banner and loads it into a caller's
 * layout, creates a single native ad or a native ads manager, fills an inflated ad unit layout
 * from a native ad, and loads and shows an interstitial. Interstitial readiness lives in
 * interstitialLoaded. The listener installed by setInterstitial sets it, and showing the ad clears
 * it. showInterstitial also reads and writes a show timestamp in SmartPreferences, and any call
 * that cannot show starts a fresh load instead. setNative only constructs objects and makes no
 * load call; callers reach them through getNativeAd and getNativeAdsManager.
 */
package com.downloader.vidio.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.downloader.vidio.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;

public class Facebook {

    private final Context context;
    private final SmartPreferences smartPreferences;
    /**
     * Holds the most recent banner; each setBanner call replaces it, so destroy reaches only the
     * last one created.
     */
    private AdView adView;
    private String bannerID = "YOUR_FACEBOOK_BANNER_PLACEMENT_ID";
    private NativeAd nativeAd;
    private NativeAdsManager nativeAdsManager;
    private String nativeID = "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID";
    private String interstitialID = "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID";
    private InterstitialAd interstitialAd = null;
    private boolean interstitialLoaded = false;

    public Facebook(Context context) {
        this.context = context;
        smartPreferences = new SmartPreferences(context);
    }

    /**
     * Acts only when context, layout and size are all non-null; otherwise nothing is created and
     * adView keeps its previous value.
     */
    public void setBanner(LinearLayout adLayout, AdSize adSize) {
        if (context != null && adLayout != null && adSize != null) {
            adView = new AdView(context, bannerID, adSize);
            if (adView != null) {
                adLayout.addView(adView);
                adView.loadAd();
            }
        }
    }

    public AdView adView() {
        return adView;
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * A count of 0 creates one NativeAd; any other count, negative included, creates a manager
     * asking for that many ads. Only one of the two fields is set per call, and the other keeps
     * whatever an earlier call left.
     */
    public void setNative(int count) {
        if (context != null) {
            if (count == 0) {
                nativeAd = new NativeAd(context, nativeID);
            } else {
                nativeAdsManager = new NativeAdsManager(context, nativeID, count);
            }
        }
    }

    public NativeAdsManager getNativeAdsManager() {
        return nativeAdsManager;
    }

    /**
     * Returns true only after the adunit layout is inflated, added to the given layout, filled
     * with title, body, icon and AdChoices view, and registered for clicks. Any null input gives
     * false with no view added. The findViewById results are used without null checks, so
     * R.layout.adunit must contain these ids with these view types.
     */
    public Boolean setDisplay(NativeAd adNative, LinearLayout linerLayout) {
        if (adNative != null && linerLayout != null && context != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            if (layoutInflater != null) {
                RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.adunit, linerLayout, false);
                if (layout != null) {
                    linerLayout.addView(layout);

                    ImageView nativeAdIcon = (ImageView) layout.findViewById(R.id.native_ad_icon);
                    TextView nativeAdTitle = (TextView) layout.findViewById(R.id.native_ad_title);
                    TextView nativeAdBody = (TextView) layout.findViewById(R.id.native_ad_body);
                    LinearLayout adChoices = (LinearLayout) layout.findViewById(R.id.adChoices);

                    nativeAdTitle.setText(adNative.getAdTitle());
                    nativeAdBody.setText(adNative.getAdBody());
                    NativeAd.Image adIcon = adNative.getAdIcon();
                    NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

                    AdChoicesView adChoicesView = new AdChoicesView(context, adNative, true);
                    // Index 0 puts the AdChoices view first in its container.
                    adChoices.addView(adChoicesView, 0);

                    adNative.registerViewForInteraction(layout);
                    return true;
                }
            }
        }
        return false;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Renders with the SDK's own template for the given type instead of the adunit layout; returns
     * null when context or ad is null or render gives null.
     */
    public View getView(NativeAd adNative, NativeAdView.Type type) {
        if (context != null && adNative != null) {
            View view = NativeAdView.render(context, adNative, type);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Each call creates a new InterstitialAd, resets interstitialLoaded to false and starts a
     * load. Only onAdLoaded below ever sets the flag to true.
     */
    public void setInterstitial() {
        if (context != null) {
            interstitialAd = new InterstitialAd(context, interstitialID);
            interstitialLoaded = false;
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    interstitialLoaded = false;
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    interstitialLoaded = false;
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    interstitialLoaded = false;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    interstitialLoaded = true;
                }

                @Override
                public void onAdClicked(Ad ad) {
                    interstitialLoaded = false;
                }
            });
            interstitialAd.loadAd();
        }
    }

    public boolean interstitialLoaded() {
        return interstitialLoaded;
    }

    /**
     * If the ad is not ready or the window has not passed, setInterstitial replaces the current
     * ad, even a loaded one, and loads anew. Example: stored time 1,000,000 and now 1,200,000
     * gives 1,200,000 > 1,300,000, which is false, so nothing is shown.
     */
    public void showInterstitial() {
        if (interstitialAd != null) {
            Long admobtime = smartPreferences.getAdmobTime();
            Long timenow = System.currentTimeMillis();

            // at most one interstitial every five minutes
            if (interstitialLoaded && (timenow > (admobtime + 300000))) {
                interstitialAd.show();
                interstitialLoaded = false;
                // GoogleLibs.displayInterstitial reads the same getAdmobTime value, so shows from
                // both networks share one spacing window.
                smartPreferences.updateAdmobTime();
            } else {
                setInterstitial();
            }
        } else {
            setInterstitial();
        }
    }

    /**
     * Reloads the existing object without resetting interstitialLoaded; does nothing before
     * setInterstitial has run.
     */
    public void loadInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.loadAd();
        }
    }

}
