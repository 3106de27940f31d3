package com.valsafen.android.internal.player

import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.source.DvrConfiguration
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.zalvinix.Endpoint
import com.valsafen.android.api.zalvinix.ZalviNixSource
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.event.player.zalvinix.DistributionOfflineEventImpl
import com.valsafen.android.internal.event.player.zalvinix.EndpointLoadedEventImpl
import com.valsafen.android.internal.event.player.zalvinix.IntentToFallbackEventImpl
import com.valsafen.android.internal.integration.RoutableIntegration
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.zalvinix.DistributionService
import com.valsafen.android.internal.zalvinix.ZalviNixSession
import com.valsafen.android.internal.zalvinix.cmcd.CmcdProvider
import com.valsafen.android.internal.zalvinix.model.channel.Distribution
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL
import kotlin.random.Random

/**
 * Plays ZalviNix sources: their channel's distribution is fetched from the distribution API
 * (distributionUrl, a setting) and the player behind this integration is given an endpoint's HESP
 * or HLS source, falling back to the next endpoint when one fails. Other sources pass through.
 * ZalviNix events ([events]) and channel errors go to [valsaFen], the public player the app
 * listens to (ZalviNixEventTypes are events a player dispatches). It routes to
 * [player] until the integration manager links it in front of its backing player.
 */
internal class ZalviNixIntegrationImpl(
    player: ContentPlayer,
    val network: NetworkClient,
    val lifecycleManager: LifecycleManager,
    val valsaFen: EventDispatcher<PlayerEvent>,
    distributionUrl: String,
) : RoutingPlayer(player), RoutableIntegration {

    override var backingPlayer: ContentPlayer = player
        set(value) {
            field = value
            swapPlayer(value)
        }

    override val type: IntegrationType
        get() = IntegrationType.THEO_LIVE

    override val contentPlayer: ContentPlayer
        get() = this

    val events: EventDispatcher<PlayerEvent> = valsaFen
    val distributionService = DistributionService(network, distributionUrl)
    val session = ZalviNixSession()

    var zalviNixSource: ZalviNixSource? = null
    var sourceDescription: SourceDescription? = null
    var setSourceCallback: ResultCallback<Void?>? = null
    var distributionEntry: Deferred<Distribution>? = null
    var cmcdProvider: CmcdProvider? = null

    private var config: ValsaFenConfig = ValsaFenConfig.Builder().build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loadJob: Job? = null
    private var offline = false

    /**
     * A failing endpoint is left for the next one that is online.
     */
    private val onPlayerError = EventListener<ErrorEvent> { event ->
        if (zalviNixSource != null) {
            events.dispatchEvent(IntentToFallbackEventImpl(event.errorObject))
            loadJob = scope.launch { setSourceOnceLive(true) }
        }
    }

    override fun setup() {}

    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void?>?) {
        loadJob?.cancel()
        distributionEntry = null
        cmcdProvider = null
        offline = false
        val zalviNix = source?.sources?.firstOrNull() as? ZalviNixSource
        zalviNixSource = zalviNix
        sourceDescription = if (zalviNix != null) source else null
        this.config = config
        if (zalviNix == null) {
            super.setSource(source, config, callback)
            return
        }
        setSourceCallback = callback
        loadJob = scope.launch {
            setSourceCoroutine(zalviNix)
            if (distributionEntry?.run { isCompleted && !isCancelled } == true) {
                setSourceOnceLive(false)
            }
        }
    }

    override fun getSource(): SourceDescription? = sourceDescription ?: super.getSource()

    /**
     * A licence refusal ends the ZalviNix source: no endpoint is tried or given to the player after
     * it, and its error is no endpoint failure to fall back from.
     */
    override fun invalidatePlayer(exception: ValsaFenException) {
        zalviNixSource = null
        loadJob?.cancel()
        super.invalidatePlayer(exception)
    }

    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void?>?) {
        scope.cancel()
        player.removeEventListener(PlayerEventTypes.ERROR, onPlayerError)
        super.destroy(detachOnly, callback)
    }

    fun getSessionHeadersForDiscoveryCall(sessionId: String, externalSessionId: String?, userId: String?): Map<String, String> =
        listOfNotNull(
            "X-Session-Id" to sessionId,
            externalSessionId?.let { "X-External-Session-Id" to it },
            userId?.let { "X-User-Id" to it },
        ).toMap()

    fun playerProvider(): ContentPlayer = player

    fun attachPlayerListeners() {
        player.removeEventListener(PlayerEventTypes.ERROR, onPlayerError)
        player.addEventListener(PlayerEventTypes.ERROR, onPlayerError)
    }

    fun applySourceDescription(source: SourceDescription?) {
        super.setSource(source, config, null)
    }

    /**
     * Picks an endpoint with a chance proportional to its weight; with no positive weight, any.
     */
    fun selectWeightedRandom(endpoints: List<Endpoint>): Endpoint {
        val total = endpoints.sumOf { maxOf(it.weight, 0) }
        if (total == 0) return endpoints.random()
        var pick = Random.nextInt(total)
        return endpoints.first { endpoint ->
            pick -= maxOf(endpoint.weight, 0)
            pick < 0
        }
    }

    /**
     * Checks that the endpoint's stream answers (HESP preferred over HLS) and, if so, gives it to
     * the player: ONLINE. A 401 or 403 is INVALID_SECURITY; anything else OFFLINE.
     */
    suspend fun trySetSource(endpoint: Endpoint, isRecovery: Boolean): ConnectivityState {
        val src = endpoint.hespSrc ?: endpoint.hlsSrc ?: return ConnectivityState.OFFLINE
        val headers = zalviNixSource?.headers ?: emptyMap()
        val status = withContext(Dispatchers.IO) {
            try {
                network.createInterceptableRequest("GET", URL(src), headers, type = RequestType.MANIFEST).use { it.open().status }
            } catch (e: IOException) {
                0
            }
        }
        val state = when (status) {
            in 200..299 -> ConnectivityState.ONLINE
            401, 403 -> ConnectivityState.INVALID_SECURITY
            else -> ConnectivityState.OFFLINE
        }
        if (state != ConnectivityState.ONLINE) {
            events.dispatchEvent(IntentToFallbackEventImpl(
                ValsaFenException(ErrorCode.MEDIA_LOAD_ERROR, "Endpoint $src is not available (status $status).")
            ))
            return state
        }
        offline = false
        events.dispatchEvent(EndpointLoadedEventImpl(endpoint))
        val drm = endpoint.contentProtection?.let {
            val integration = it.integration?.let(DRMIntegrationId::from) ?: DRMIntegrationId.CUSTOM
            DRMConfiguration(integration, it.integration, widevine = it.widevine, playready = it.playready)
        }
        val typedSource = TypedSource(
            src,
            if (endpoint.hespSrc != null) SourceType.HESP else SourceType.HLS,
            drm = drm,
            headers = zalviNixSource?.headers,
            cmcdTransmissionMode = zalviNixSource?.cmcdTransmissionMode ?: CMCDTransmissionMode.DISABLED,
        )
        applySourceDescription(SourceDescription(listOf(typedSource), dvr = endpoint.dvrWindow?.let { DvrConfiguration(it.toDouble()) }))
        if (isRecovery) {
            play()
        }
        return ConnectivityState.ONLINE
    }

    /**
     * Reports the distribution offline once, then checks its endpoints again every
     * CHECK_LIVE_INTERVAL until one is online.
     */
    fun handleChannelOffline() {
        val source = zalviNixSource ?: return
        if (!offline) {
            offline = true
            events.dispatchEvent(DistributionOfflineEventImpl(source.src))
        }
        loadJob = scope.launch {
            delay(CHECK_LIVE_INTERVAL)
            setSourceOnceLive(false)
        }
    }
}
