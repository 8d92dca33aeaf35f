package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Facebook Audience Network's NativeAdsManager: it never holds a loaded ad.
 */
public class NativeAdsManager {

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }
}
