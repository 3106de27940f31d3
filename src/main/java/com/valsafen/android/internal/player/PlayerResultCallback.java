/*
 * Result callback that passes its result to the player's onResultReady when id is 0 and to
 * onResultReceived for any other id.
 */
package com.valsafen.android.internal.player;

import com.valsafen.android.internal.util.ResultCallback;

public final class PlayerResultCallback implements ResultCallback<Object> {

    public final int id;
    public final ContentPlayer2 player;

    public PlayerResultCallback(ContentPlayer2 contentPlayer2, int id) {
        this.id = id;
        this.player = contentPlayer2;
    }

    @Override
    public final void onResult(Object obj) {
        switch (this.id) {
            case 0:
                // The cast to Void succeeds only for null, the one value a Void can hold.
                this.player.onResultReady((Void) obj);
                return;
            default:
                this.player.onResultReceived((Void) obj);
                return;
        }
    }
}
