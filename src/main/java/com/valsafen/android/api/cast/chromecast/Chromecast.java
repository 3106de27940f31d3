package com.valsafen.android.api.cast.chromecast;

import androidx.annotation.Nullable;

import com.valsafen.android.api.event.EventDispatcher;
import com.valsafen.android.api.event.chromecast.ChromecastEvent;

/**
 * Casting of one player to a Chromecast receiver; dispatches its state changes and errors.
 */
public interface Chromecast extends EventDispatcher<ChromecastEvent> {
    PlayerCastState getState();

    boolean isCasting();

    @Nullable
    CastError getError();

    /** The name of the receiver, while connected. */
    @Nullable
    String getReceiverName();

    /** Starts casting, to the session's receiver or one the user picks. */
    void start();

    void stop();

    /** Casts to the running session, if any. */
    void join();

    /** Stops casting but leaves the session running. */
    void leave();

    void setConnectionCallback(@Nullable ChromecastConnectionCallback callback);
}
