/*
 * Listener that casts each event to PlayerEvent and hands it to the player: id 0 goes to
 * onPlaybackEvent, and any other id goes to dispatchEvent.
 */
package com.valsafen.android.internal.player;

import com.valsafen.android.api.event.Event;
import com.valsafen.android.api.event.EventListener;

import com.valsafen.android.api.event.player.PlayerEvent;

public final class PlayerEventListener implements EventListener<Event> {

    public final int id;
    public final ContentPlayer2 player;

    public PlayerEventListener(ContentPlayer2 contentPlayer2, int id) {
        this.id = id;
        this.player = contentPlayer2;
    }

    @Override
    public final void handleEvent(Event event) {
        switch (this.id) {
            case 0:
                // An event that is not a PlayerEvent makes the cast throw ClassCastException, so
                // this listener must only receive player events.
                this.player.onPlaybackEvent((PlayerEvent) event);
                return;
            default:
                this.player.dispatchEvent((PlayerEvent) event);
                return;
        }
    }
}
