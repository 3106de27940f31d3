/*
 * Runnable that calls play() on its player when id is 0 and pause() for any other id, so either
 * action can be posted as a task.
 */
package com.valsafen.android.internal.player;

public final class PlayPauseRunnable implements Runnable {

    public final int id;
    public final ContentPlayer2 player;

    public PlayPauseRunnable(ContentPlayer2 contentPlayer2, int id) {
        this.id = id;
        this.player = contentPlayer2;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                this.player.play();
                return;
            default:
                this.player.pause();
                return;
        }
    }
}
