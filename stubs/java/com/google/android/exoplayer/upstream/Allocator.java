package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's Allocator: what would hand out media buffers.
 */
public interface Allocator {
}
