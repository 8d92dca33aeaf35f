package com.google.android.exoplayer;

import android.content.Context;
import android.view.Surface;

/**
 * Stand-in for ExoPlayer r1's MediaCodecVideoTrackRenderer: holds its source and the surface sent
 * with MSG_SET_SURFACE; draws nothing on it.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    private Surface surface;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector, int videoScalingMode) {
        super(source);
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
