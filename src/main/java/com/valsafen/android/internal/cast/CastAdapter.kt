/*
 * Wraps a ChromecastImpl so the public Cast API reports its casting state and returns it as the
 * Chromecast handle.
 */
package com.valsafen.android.internal.cast

import com.valsafen.android.api.cast.Cast
import com.valsafen.android.api.cast.chromecast.Chromecast

internal class CastAdapter(val _chromecast: Chromecast) : Cast {
    override fun isCasting(): Boolean {
        return _chromecast.isCasting
    }

    override fun getChromecast(): Chromecast {
        return _chromecast
    }
}
