package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for Facebook Audience Network's banner AdView: an empty view that a load never fills.
 */
public class AdView extends LinearLayout implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /** No ad is served: the view stays empty (no listener can be set on this stand-in). */
    @Override
    public void loadAd() {
    }

    @Override
    public void destroy() {
        removeAllViews();
    }
}
