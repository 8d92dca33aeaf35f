package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdSize: a banner size; BANNER is the only one.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
