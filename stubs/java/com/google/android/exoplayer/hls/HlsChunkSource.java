package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

/**
 * Stand-in for ExoPlayer r1's HlsChunkSource: what would load the playlist's segments; it loads
 * nothing.
 */
public class HlsChunkSource {

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist, DefaultHlsTrackSelector trackSelector,
                          DefaultBandwidthMeter bandwidthMeter, PtsTimestampAdjusterProvider timestampAdjusterProvider,
                          long minBufferDurationMs, long maxBufferDurationMs) {
    }
}
