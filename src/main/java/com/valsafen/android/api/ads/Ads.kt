package com.valsafen.android.api.ads

import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.ads.AdEvent

/**
 * The ads of a player, which dispatch ad events.
 */
interface Ads : EventDispatcher<AdEvent>
