package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's DefaultAllocator: nothing is allocated as nothing is decoded.
 */
public class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
