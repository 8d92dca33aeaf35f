package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/**
 * Stand-in for ExoPlayer r1's DefaultLoadControl: buffers nothing, as nothing is loaded.
 */
public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl(Allocator allocator) {
    }
}
