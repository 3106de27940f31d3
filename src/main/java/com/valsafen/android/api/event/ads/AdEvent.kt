package com.valsafen.android.api.event.ads

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.event.EventType
import java.util.Date

/**
 * Any event of the ads of a player, about [ad].
 */
interface AdEvent {
    val type: EventType<*>
    val date: Date
    val ad: Ad?
}
