package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Facebook Audience Network's NativeAdsManager: holds the placement and the number of
 * ads asked for; it never holds a loaded ad.
 */
public class NativeAdsManager {

    private final String placementId;
    private final int numAdsRequested;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.placementId = placementId;
        this.numAdsRequested = numAdsRequested;
    }
}
