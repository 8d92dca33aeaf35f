package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/**
 * Stand-in for ExoPlayer r1's DefaultLoadControl: holds the allocator it is given.
 */
public class DefaultLoadControl implements LoadControl {

    private final Allocator allocator;

    public DefaultLoadControl(Allocator allocator) {
        this.allocator = allocator;
    }
}
