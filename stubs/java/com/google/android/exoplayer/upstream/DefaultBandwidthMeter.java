package com.google.android.exoplayer.upstream;

import android.os.Handler;

/**
 * Stand-in for ExoPlayer r1's DefaultBandwidthMeter: it measures nothing.
 */
public class DefaultBandwidthMeter {

    public interface EventListener {
    }

    public DefaultBandwidthMeter() {
        this(null, null);
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }
}
