package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

/**
 * Stand-in for ExoPlayer r1's HlsChunkSource: holds the playlist and what it would load segments
 * with; it loads nothing.
 */
public class HlsChunkSource {

    private final boolean isMaster;
    private final DataSource dataSource;
    private final HlsPlaylist playlist;
    private final DefaultHlsTrackSelector trackSelector;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final PtsTimestampAdjusterProvider timestampAdjusterProvider;
    private final long minBufferDurationMs;
    private final long maxBufferDurationMs;

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist, DefaultHlsTrackSelector trackSelector,
                          DefaultBandwidthMeter bandwidthMeter, PtsTimestampAdjusterProvider timestampAdjusterProvider,
                          long minBufferDurationMs, long maxBufferDurationMs) {
        this.isMaster = isMaster;
        this.dataSource = dataSource;
        this.playlist = playlist;
        this.trackSelector = trackSelector;
        this.bandwidthMeter = bandwidthMeter;
        this.timestampAdjusterProvider = timestampAdjusterProvider;
        this.minBufferDurationMs = minBufferDurationMs;
        this.maxBufferDurationMs = maxBufferDurationMs;
    }
}
