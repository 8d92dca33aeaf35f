package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: holds its tracking id and screen name, accepts
 * hits and sends nothing.
 */
public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Takes the hit; nothing leaves the device. */
    public void send(Map<String, String> hit) {
    }
}
