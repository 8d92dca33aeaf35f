package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for ExoPlayer r1's ExoPlayer: a player that decodes nothing. prepare() brings the player
 * to STATE_READY on the main looper; play/pause, stop and release change its state, and listeners
 * hear each new (playWhenReady, state) pair on the main looper. Messages to renderers go nowhere.
 * The duration is unknown and the position stays 0.
 */
public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {

        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int reportedState = STATE_IDLE;
    private boolean reportedPlayWhenReady;

    private ExoPlayer() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare(TrackRenderer... renderers) {
        state = STATE_PREPARING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_PREPARING) {
                    state = STATE_READY;
                }
                report();
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    report();
                    for (Listener listener : listeners) {
                        listener.onPlayWhenReadyCommitted();
                    }
                }
            });
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Nothing is decoded, so there is nowhere to go: the position stays 0. */
    public void seekTo(long positionMs) {
    }

    public long getCurrentPosition() {
        return 0;
    }

    public long getDuration() {
        return UNKNOWN_TIME;
    }

    public int getBufferedPercentage() {
        return 0;
    }

    public void sendMessage(TrackRenderer renderer, int messageType, Object message) {
    }

    public void blockingSendMessage(TrackRenderer renderer, int messageType, Object message) {
    }

    public void stop() {
        state = STATE_IDLE;
        handler.post(new Runnable() {
            @Override
            public void run() {
                report();
            }
        });
    }

    /** The player is done: pending reports are dropped and no listener hears from it again. */
    public void release() {
        state = STATE_IDLE;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /** Tells the listeners the current (playWhenReady, state) if it differs from the last told. */
    private void report() {
        if (state != reportedState || playWhenReady != reportedPlayWhenReady) {
            reportedState = state;
            reportedPlayWhenReady = playWhenReady;
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }
}
