package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer: plays no sound.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
    }
}
