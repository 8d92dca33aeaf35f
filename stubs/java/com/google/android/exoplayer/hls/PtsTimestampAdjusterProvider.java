package com.google.android.exoplayer.hls;

/**
 * Stand-in for ExoPlayer r1's PtsTimestampAdjusterProvider: would line up segment timestamps;
 * nothing to line up here.
 */
public class PtsTimestampAdjusterProvider {
}
