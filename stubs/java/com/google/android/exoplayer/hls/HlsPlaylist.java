package com.google.android.exoplayer.hls;

/**
 * Stand-in for ExoPlayer r1's HlsPlaylist: a fetched HLS playlist that passed HlsPlaylistParser's
 * check; nothing is read from it, as nothing is played.
 */
public class HlsPlaylist {

    HlsPlaylist() {
    }
}
