package com.valsafen.android.internal.ads

import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.event.ads.AdEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.player.ContentPlayerErrorDispatcher
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The player's ads: holds the ad integrations and sees each source before the content player
 * loads it. Ad errors go to the error dispatcher.
 */
internal class AdsController : EventDispatcher<AdEvent>(), Ads {
    val integrations = CopyOnWriteArrayList<AdsIntegration>()

    private var errorDispatcher: ContentPlayerErrorDispatcher? = null

    fun setErrorDispatcher(dispatcher: ContentPlayerErrorDispatcher) {
        errorDispatcher = dispatcher
    }

    fun addIntegration(integration: AdsIntegration) {
        integrations.addIfAbsent(integration)
    }

    fun removeIntegration(integration: AdsIntegration) {
        integrations.remove(integration)
    }

    /**
     * Hands the source on to the content player; no integration held here rewrites it.
     */
    fun setSource(source: SourceDescription?, callback: (SourceDescription?) -> Unit) {
        callback(source)
    }

    fun destroy(callback: () -> Unit) {
        integrations.clear()
        removeAllEventListeners()
        callback()
    }
}
