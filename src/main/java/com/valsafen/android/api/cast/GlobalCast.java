package com.valsafen.android.api.cast;

import com.valsafen.android.api.cast.chromecast.GlobalChromecast;

/**
 * Casting as a whole, across players.
 */
public interface GlobalCast {
    GlobalChromecast getChromeCast();
}
