package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's TrackRenderer: what the player would render with; it renders
 * nothing.
 */
public abstract class TrackRenderer {
}
