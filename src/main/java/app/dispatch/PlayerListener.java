package app.dispatch;

import androidx.media3.common.P_2;
import androidx.media3.common.V_2;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

/**
 * Each callback appends one event to the sink's list and then calls sink.B(). The add must come
 * first so that this call sees the event.
 */
public abstract class PlayerListener implements V_2 {
    public boolean readyNotified = false;
    public final ExoPlayer player;
    public final d2.l_2 eventSink;

    public PlayerListener(ExoPlayer player, d2.l_2 eventSink) {
        this.player = player;
        this.eventSink = eventSink;
    }

    @Override
    public final void onIsPlayingChanged(boolean bl) {
        d2.l_2 callbacks = this.eventSink;
        IsPlayingStateEvent event = new IsPlayingStateEvent(bl);
        d2.e_2 sink = (d2.e_2) callbacks.s;
        ((ArrayList) sink.t).add(event);
        sink.B();
    }

    @Override
    public final void onPlaybackStateChanged(int n) {
        // Values 1 to 4 map to IDLE, BUFFERING, READY and ENDED; any other value is sent as
        // UNKNOWN.
        PlaybackState playbackState = PlaybackState.UNKNOWN;
        if (n != 1) {
            if (n != 2) {
                if (n != 3) {
                    if (n == 4) {
                        playbackState = PlaybackState.ENDED;
                    }
                } else {
                    playbackState = PlaybackState.READY;
                    // Notify only on the first transition to READY
                    if (!this.readyNotified) {
                        this.readyNotified = true;
                        this.onFirstReady();
                    }
                }
            } else {
                playbackState = PlaybackState.BUFFERING;
            }
        } else {
            playbackState = PlaybackState.IDLE;
        }
        d2.l_2 callbacks = this.eventSink;
        PlaybackStateChangeEvent event = new PlaybackStateChangeEvent(playbackState);
        d2.e_2 sink = (d2.e_2) callbacks.s;
        ((ArrayList) sink.t).add(event);
        sink.B();
    }

    @Override
    public final void onPlayerError(P_2 error) {
        // Error code 1002 restarts playback instead of being reported
        if (error.r == 1002) {
            // The player must be both a PlayerWrapper and an i0.D_2, or a ClassCastException is
            // thrown.
            ExoPlayer player = this.player;
            ((PlayerWrapper) player).seekToDefaultPosition();
            ((i0.D_2) player).L1();
            return;
        }
        // Any other error is sent as text built from its toString.
        String message = "Video player had error " + error;
        d2.e_2 sink = (d2.e_2) this.eventSink.s;
        MediaUrlHolder holder = new MediaUrlHolder();
        holder.message = message;
        ((ArrayList) sink.t).add(holder);
        sink.B();
    }

    public abstract void onFirstReady();
}
