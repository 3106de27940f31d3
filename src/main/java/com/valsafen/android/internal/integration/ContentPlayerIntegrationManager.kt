/*
 * Manages the integrations attached to a content player: supported types are handled here, and
 * every other type is passed to the RoutingPlayer base. Supported integrations are kept in a
 * priority-ordered list and a by-type map. Each one is hooked into the lifecycle manager, the ads
 * controller or the player registry, depending on which interfaces it implements. Routable
 * integrations form a chain: the first is swapped in as the routed player, each one backs onto the
 * next one's player, and the last backs onto the base content player. Removal can finish later, so
 * removing all integrations and destroying proceed one integration at a time through callbacks.
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.ads.AdsController
import com.valsafen.android.internal.ads.AdsIntegration
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerErrorDispatcher
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.player.ContentPlayerRegistry
import com.valsafen.android.internal.player.RoutingPlayer
import com.valsafen.android.internal.util.ListUtils
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifeCycleListener
import com.valsafen.android.internal.util.lifecycle.LifecycleManager

import java.util.EnumSet
import java.util.concurrent.CopyOnWriteArrayList

internal class ContentPlayerIntegrationManager(
        private val contentPlayer: ContentPlayer,
        private val lifecycleManager: LifecycleManager,
        private val ads: AdsController,
        private val contentPlayerRegistry: ContentPlayerRegistry,
) : RoutingPlayer(contentPlayer), ContentPlayerErrorDispatcher {

    companion object {
        /**
         * CAST is not in this set, so a cast integration is added, removed and looked up through
         * the base class.
         */
        private val SUPPORTED_INTEGRATIONS = EnumSet.of(
                IntegrationType.GOOGLE_IMA,
                IntegrationType.GOOGLE_DAI,
                IntegrationType.ANALYTICS,
                IntegrationType.AWS_MEDIATAILOR,
                IntegrationType.THEO_ADS,
                IntegrationType.MEDIA3,
                IntegrationType.MILLICAST,
                IntegrationType.THEO_LIVE,
                IntegrationType.DVR,
        )

        /**
         * Runs after the base destroy completes. It removes every integration in order, then
         * destroys the ads controller, and only then calls back, always with null.
         */
        @JvmStatic
        fun finishDestroy(manager: ContentPlayerIntegrationManager, callback: ResultCallback<Void?>?, result: Void?) = with(manager) {
            removeAllIntegrations {
                ads.destroy { callback?.onResult(null) }
            }
        }
    }

    /**
     * Supported integrations only, at most one per type, kept in priority order.
     */
    val integrations = CopyOnWriteArrayList<Integration>()

    /**
     * The routable subset, in priority order; an entry's position decides which player it backs
     * onto.
     */
    val routableIntegrations = CopyOnWriteArrayList<RoutableIntegration>()

    private val integrationByType = LinkedHashMap<IntegrationType, Integration>()

    private var _error: String? = null

    init {
        // Errors from the ads controller arrive through dispatchErrorEvent, which records the
        // message that getError reports.
        ads.setErrorDispatcher(this)
    }

    override fun getError(): String? {
        return _error ?: super.getError()
    }

    /**
     * Undoes addIntegration in the same hook order. The callback runs once removal is complete,
     * which for a routable integration is after its own destroy finishes; an integration that is
     * not in the list just calls back.
     */
    fun removeIntegrationAsync(integration: Integration, callback: () -> Unit) {
        if (!isSupported(integration)) {
            super.removeIntegration(integration)
            callback()
            return
        }

        if (!integrations.remove(integration)) {
            callback()
            return
        }

        integrationByType.remove(integration.type)

        if (integration is LifeCycleListener) {
            lifecycleManager.removeListener(integration)
        }
        if (integration is AdsIntegration) {
            ads.removeIntegration(integration)
        }
        if (integration is ContentPlayerFactory) {
            contentPlayerRegistry.unregister(integration)
        }

        if (integration is RoutableIntegration) {
            removeRoutableIntegration(integration, callback)
        } else {
            callback()
        }
    }

    override fun addIntegration(integration: Integration) {
        checkNotDestroyed()
        if (!isSupported(integration)) {
            super.addIntegration(integration)
            return
        }

        // Only one integration per type is kept, so an existing one of this type is removed first,
        // without waiting for its removal callback.
        val previousIntegration = integrations.find { it.type == integration.type }
        if (previousIntegration != null) {
            removeIntegration(previousIntegration)
        }

        // Inserting at the position found under compareIntegrationByPriority keeps the list
        // ordered by rank.
        val index = ListUtils.binarySearchInsertIndex(integrations, integration, compareIntegrationByPriority)
        integrations.add(index, integration)
        integrationByType[integration.type] = integration

        if (integration is LifeCycleListener) {
            lifecycleManager.addListener(integration)
        }
        if (integration is AdsIntegration) {
            ads.addIntegration(integration)
        }
        if (integration is ContentPlayerFactory) {
            contentPlayerRegistry.register(integration)
        }

        if (integration is RoutableIntegration) {
            val routableIntegration = integration
            val routableIndex = ListUtils.binarySearchInsertIndex(
                    routableIntegrations,
                    routableIntegration,
                    compareIntegrationByPriority
            )
            // Neighbours are read before inserting. Example: with routable A of rank 0 present,
            // adding B of rank 2 gives index 1, previous A and no next, so B backs onto the base
            // content player and A now backs onto B's player.
            val previous = routableIntegrations.getOrNull(routableIndex - 1)
            val next = routableIntegrations.getOrNull(routableIndex)
            routableIntegrations.add(routableIndex, routableIntegration)

            val nextPlayer = next?.contentPlayer ?: contentPlayer
            routableIntegration.backingPlayer = nextPlayer
            if (previous != null) {
                previous.backingPlayer = routableIntegration.contentPlayer
            } else {
                // No higher-priority routable exists, so this one becomes the front of the chain.
                swapPlayer(routableIntegration.contentPlayer)
            }

            routableIntegration.setup()
        }
    }

    fun removeRoutableIntegration(integration: RoutableIntegration, callback: () -> Unit) {
        // The neighbours and the player to relink to are found while the index still points at
        // this integration.
        val routableIndex = routableIntegrations.indexOf(integration)
        val previousRoutableIntegration = routableIntegrations.getOrNull(routableIndex - 1)
        val nextRoutableIntegration = routableIntegrations.getOrNull(routableIndex + 1)
        val nextPlayer = nextRoutableIntegration?.contentPlayer ?: contentPlayer
        routableIntegrations.removeAt(routableIndex)

        if (isDestroyed) {
            // Already destroyed: leave the routing as is and only complete the callback
            callback()
            return
        }

        // Bridges over the removed entry: its predecessor, or the routed player if it was first,
        // now uses the next routable's player or the base content player.
        if (previousRoutableIntegration != null) {
            previousRoutableIntegration.backingPlayer = nextPlayer
        } else {
            swapPlayer(nextPlayer)
        }
        // The callback waits for the integration's own destroy to finish.
        integration.destroy(true) { callback() }
    }

    fun removeAllIntegrationsInOrder(queue: ArrayDeque<Integration>, callback: () -> Unit) {
        val integration = if (queue.isEmpty()) {
            null
        } else {
            queue.removeFirst()
        }

        if (integration == null) {
            callback()
        } else {
            // Each removal starts only after the previous one has called back, so the chain is
            // relinked one step at a time.
            removeIntegrationAsync(integration) { removeAllIntegrationsInOrder(queue, callback) }
        }
    }

    internal fun removeAllIntegrations(callback: () -> Unit = {}) {
        // Works on a copy, because each removal edits integrations while the queue drains.
        return removeAllIntegrationsInOrder(ArrayDeque(integrations), callback)
    }

    override fun removeIntegration(integration: Integration) {
        this.checkNotDestroyed()
        removeIntegrationAsync(integration) {}
    }

    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void?>?) {
        super.destroy(detachOnly) { result -> finishDestroy(this, callback, result) }
    }

    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void?>?) {
        // An error dispatched for the previous source does not carry over to this one.
        _error = null
        // After reset, the source goes through the ads controller, and the description it hands
        // back is what the base setSource receives.
        reset {
            ads.setSource(source) { description ->
                super.setSource(description, config, callback)
            }
        }
    }

    override fun dispatchErrorEvent(event: ErrorEvent) {
        // The stored message takes precedence over the base error until the next setSource.
        _error = event.errorObject.message
        dispatchEvent(event)
    }

    override fun getIntegration(integrationType: IntegrationType): Integration? {
        // Supported types are found in the map; any other type falls back to the base.
        return integrationByType[integrationType] ?: super.getIntegration(integrationType)
    }

    fun isSupported(integration: Integration): Boolean {
        return SUPPORTED_INTEGRATIONS.contains(integration.type)
    }
}
