package com.google.android.exoplayer.chunk;

/**
 * Stand-in for ExoPlayer r1's chunk Format: id, MIME type and bitrate of a stream variant.
 */
public class Format {

    public final String id;
    public final String mimeType;
    public final int bitrate;

    public Format(String id, String mimeType, int bitrate) {
        this.id = id;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
    }
}
