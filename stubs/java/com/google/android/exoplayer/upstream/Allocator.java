package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's Allocator: hands out media buffers of one size.
 */
public interface Allocator {

    int getIndividualAllocationLength();
}
