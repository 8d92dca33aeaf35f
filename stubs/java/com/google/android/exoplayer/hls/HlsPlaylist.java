package com.google.android.exoplayer.hls;

import java.util.List;

/**
 * Stand-in for ExoPlayer r1's HlsPlaylist: a parsed HLS playlist, either a master playlist (its
 * URIs are the variant playlists) or a media playlist (its URIs are the segments), with the URIs
 * resolved against the playlist's own URI.
 */
public class HlsPlaylist {

    public static final int TYPE_MASTER = 0;
    public static final int TYPE_MEDIA = 1;

    public final String baseUri;
    public final int type;
    public final List<String> uris;

    public HlsPlaylist(String baseUri, int type, List<String> uris) {
        this.baseUri = baseUri;
        this.type = type;
        this.uris = uris;
    }
}
