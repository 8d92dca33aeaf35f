package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: accepts a screen name and hits, and sends nothing.
 */
public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    /** Takes the hit; nothing leaves the device. */
    public void send(Map<String, String> hit) {
    }
}
