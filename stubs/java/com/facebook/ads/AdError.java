package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError: what a failed load reports; NO_FILL is the only
 * one.
 */
public class AdError {

    public static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
