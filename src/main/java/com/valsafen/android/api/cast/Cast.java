package com.valsafen.android.api.cast;

import com.valsafen.android.api.cast.chromecast.Chromecast;

/**
 * The casting of one player.
 */
public interface Cast {
    /** Whether the player is casting to any receiver. */
    boolean isCasting();

    Chromecast getChromecast();
}
