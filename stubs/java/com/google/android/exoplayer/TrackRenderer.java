package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's TrackRenderer: a renderer holds its sample source and takes the
 * messages the player passes on; it renders nothing.
 */
public abstract class TrackRenderer {

    private final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    public void handleMessage(int messageType, Object message) {
    }
}
