package com.valsafen.android.internal.zalvinix.cmcd

import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.player.BasicContentPlayer
import com.valsafen.android.internal.zalvinix.ZalviNixSession
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.zalvinix.model.channel.Distribution

/**
 * The Common Media Client Data context of one loaded distribution. The keys themselves reach the
 * requests through the endpoint source's CMCDTransmissionMode, which the integration takes from
 * the ZalviNix source (PlayerMediaSourceFactory.createCmcdConfiguration with CmcdRequestConfig).
 */
internal class CmcdProvider(
    private val player: BasicContentPlayer,
    private val network: NetworkClient,
    private val eventDispatcher: EventDispatcher<PlayerEvent>,
    private val distribution: Distribution,
    private val session: ZalviNixSession,
    private val lifecycleManager: LifecycleManager,
)
