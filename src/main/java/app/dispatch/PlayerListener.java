/*
 * Turns Media3 player callbacks into events for the PlayerEventChannel: playing flips, playback
 * state changes and errors each become one event in the channel's queuing sink. A
 * behind-live-window error instead restarts the player. The first READY state also calls the
 * subclass hook onFirstReady, which readyNotified guards.
 */
package app.dispatch;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import events.PlayerEventChannel;
import events.QueuingEventSink;

/**
 * Each callback appends one event to the sink's queue and then calls sink.maybeFlush(). The add must come
 * first so that this call sees the event.
 */
public abstract class PlayerListener implements Player.Listener {
    /**
     * Nothing in this class clears the flag, so onFirstReady runs once per instance unless other
     * code resets it.
     */
    public boolean readyNotified = false;
    public final ExoPlayer player;
    public final PlayerEventChannel eventChannel;

    public PlayerListener(ExoPlayer player, PlayerEventChannel eventChannel) {
        this.player = player;
        this.eventChannel = eventChannel;
    }

    @Override
    public final void onIsPlayingChanged(boolean bl) {
        IsPlayingStateEvent event = new IsPlayingStateEvent(bl);
        QueuingEventSink sink = this.eventChannel.eventSink;
        sink.eventQueue.add(event);
        sink.maybeFlush();
    }

    @Override
    public final void onPlaybackStateChanged(int n) {
        // Codes 1 to 4 are Player.STATE_IDLE, STATE_BUFFERING, STATE_READY and STATE_ENDED; any
        // other code stays UNKNOWN and is still sent as an event.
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
                        // The hook runs before the READY event below is queued and flushed.
                        this.onFirstReady();
                    }
                }
            } else {
                playbackState = PlaybackState.BUFFERING;
            }
        } else {
            playbackState = PlaybackState.IDLE;
        }
        PlaybackStateChangeEvent event = new PlaybackStateChangeEvent(playbackState);
        QueuingEventSink sink = this.eventChannel.eventSink;
        sink.eventQueue.add(event);
        sink.maybeFlush();
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        // Error code 1002 restarts playback instead of being reported
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            ExoPlayer player = this.player;
            // Seeking to the default position and then calling prepare() restarts the current item
            // from there, and no event reaches the sink for this error.
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        String message = "Video player had error " + error;
        QueuingEventSink sink = this.eventChannel.eventSink;
        VideoErrorEvent holder = new VideoErrorEvent();
        holder.message = message;
        sink.eventQueue.add(holder);
        sink.maybeFlush();
    }

    public abstract void onFirstReady();
}
