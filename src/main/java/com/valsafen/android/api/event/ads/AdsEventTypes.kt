package com.valsafen.android.api.event.ads

import com.valsafen.android.api.event.EventType

/**
 * The types of the events the ads of a player dispatch.
 */
object AdsEventTypes {
    @JvmField val AD_BEGIN = EventType<AdBeginEvent>("adbegin")
}
