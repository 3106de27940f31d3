/*
 * Five playback states with fixed codes 0 to 4, plus one shared PlaybackStateLookup instance.
 */
package app.dispatch;

import lookup.PlaybackStateLookup;

public enum PlaybackState {
    IDLE(0),
    BUFFERING(1),
    READY(2),
    ENDED(3),
    UNKNOWN(4);

    public final int code;

    PlaybackState(int code) {
        this.code = code;
    }

    public static final PlaybackStateLookup stateLookup = new PlaybackStateLookup();
}
