package com.google.android.exoplayer.chunk;

/**
 * Stand-in for ExoPlayer r1's chunk Format: a stream variant, as named in the load events; none is
 * reported, as nothing loads.
 */
public class Format {
}
