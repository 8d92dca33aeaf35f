package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's LoadControl: what would decide how much media to buffer.
 */
public interface LoadControl {
}
