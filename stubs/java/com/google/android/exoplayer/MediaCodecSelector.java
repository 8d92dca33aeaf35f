package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's MediaCodecSelector: which decoder to use; DEFAULT is the only one.
 */
public class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
