package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for Facebook Audience Network's NativeAdView: renders a native ad into an empty view of
 * the asked height, and renders nothing (null) for an ad that is not loaded.
 */
public class NativeAdView {

    /** The template heights, in dp. */
    public enum Type {
        HEIGHT_300(300);

        private final int height;

        Type(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    private NativeAdView() {
    }

    public static View render(Context context, NativeAd nativeAd, Type type) {
        if (nativeAd == null || !nativeAd.isAdLoaded()) {
            return null;
        }
        LinearLayout view = new LinearLayout(context);
        float density = context.getResources().getDisplayMetrics().density;
        view.setMinimumHeight((int) (type.getHeight() * density));
        nativeAd.registerViewForInteraction(view);
        return view;
    }
}
