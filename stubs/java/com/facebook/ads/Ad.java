package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad: what every ad unit of the stand-in can do.
 */
public interface Ad {

    void loadAd();

    void destroy();
}
