package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSize: a banner size; BANNER_HEIGHT_50 is the only one.
 */
public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
