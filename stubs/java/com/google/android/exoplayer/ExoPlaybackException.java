package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's ExoPlaybackException: a playback failure told to the listeners.
 */
public class ExoPlaybackException extends Exception {
}
