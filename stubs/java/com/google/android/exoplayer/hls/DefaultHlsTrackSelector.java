package com.google.android.exoplayer.hls;

import android.content.Context;

/**
 * Stand-in for ExoPlayer r1's DefaultHlsTrackSelector: the choice of HLS variants; it chooses
 * nothing as nothing is played.
 */
public class DefaultHlsTrackSelector {

    private DefaultHlsTrackSelector() {
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }
}
