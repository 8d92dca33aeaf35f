package com.google.android.exoplayer;

import android.content.Context;
import android.view.Surface;

/**
 * Stand-in for ExoPlayer r1's MediaCodecVideoTrackRenderer: holds its source, scaling mode and the
 * surface sent with MSG_SET_SURFACE; draws nothing on it.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    private final int videoScalingMode;
    private Surface surface;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector, int videoScalingMode) {
        super(source);
        this.videoScalingMode = videoScalingMode;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
