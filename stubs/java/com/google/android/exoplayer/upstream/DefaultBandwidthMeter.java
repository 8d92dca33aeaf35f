package com.google.android.exoplayer.upstream;

import android.os.Handler;

/**
 * Stand-in for ExoPlayer r1's DefaultBandwidthMeter: holds the handler and listener it is given;
 * it measures nothing.
 */
public class DefaultBandwidthMeter {

    public interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;

    public DefaultBandwidthMeter() {
        this(null, null);
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
