package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's SampleSource: where a renderer would read its media from.
 */
public interface SampleSource {
}
