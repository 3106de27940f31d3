/*
 * Hands out one shared GlobalCastImpl whose Chromecast access is delegated to
 * GlobalChromecastImpl.getInstance().
 */
package com.valsafen.android.internal.cast

import com.valsafen.android.api.cast.GlobalCast
import com.valsafen.android.api.cast.chromecast.GlobalChromecast
import com.valsafen.android.internal.cast.chromecast.GlobalChromecastImpl

class GlobalCastImpl : GlobalCast {
    override fun getChromeCast(): GlobalChromecast {
        return GlobalChromecastImpl.getInstance()
    }

    companion object {
        /**
         * By lazy builds the instance on first access and synchronizes that first build by
         * default.
         */
        @JvmStatic
        val instance: GlobalCastImpl by lazy { GlobalCastImpl() }
    }
}
