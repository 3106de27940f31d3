/*
 * Reports one impression for each source the player loads. When a source is set, the tracker
 * registers a one-shot PLAYING listener. The first playback, error or ad start that follows
 * reports an impression with the first source entry's src and type. `isListeningToPlayEvent` is
 * the shared state that links the nested listeners: each of them reports only while it is true,
 * and each clears it when it reports. A new source change drops any pending listener before arming
 * a fresh one.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.ads.AdBeginEvent
import com.valsafen.android.api.event.ads.AdsEventTypes
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.PlayingEvent
import com.valsafen.android.api.event.player.SourceChangeEvent
import com.valsafen.android.api.player.Player

internal class ImpressionTracker(
    val player: Player,
    val reporter: AnalyticsReporter
) {

    /**
     * True exactly while `trackFirstPlaying` is registered on the player. Each report path checks
     * it and clears it, so a source yields one report until the next source change re-arms it.
     */
    private var isListeningToPlayEvent: Boolean = false

    /**
     * Removes itself after reporting, so later PLAYING events for the same source, such as after a
     * pause and resume, report nothing.
     */
    private val trackFirstPlaying = object : EventListener<PlayingEvent> {
        override fun handleEvent(event: PlayingEvent) {
            val source = player.source?.sources?.firstOrNull()
            // An empty src is reported when the source has no entries; the third argument is
            // always null here.
            reporter.reportNewImpression(source?.src ?: "", source?.type, null)
            player.removeEventListener(PlayerEventTypes.PLAYING, this)
            isListeningToPlayEvent = false
        }
    }
    
    /**
     * These listeners stay registered for the tracker's whole lifetime; only the PLAYING listener
     * is added and removed as sources change.
     */
    init {
        player.addEventListener(PlayerEventTypes.ERROR, ErrorEventListener(this))
        player.addEventListener(PlayerEventTypes.ERROR, com.valsafen.android.internal.analytics.ErrorEventListener(this))
        player.addEventListener(PlayerEventTypes.SOURCECHANGE, SourceChangeEventListener(this))
        player.ads.addEventListener(AdsEventTypes.AD_BEGIN, AdImpressionListener(this))
        player.ads.addEventListener(AdsEventTypes.AD_BEGIN, com.valsafen.android.internal.analytics.AdImpressionListener(this))
    }

    private class ErrorEventListener(
        private val tracker: ImpressionTracker
    ) : EventListener<ErrorEvent> {
        override fun handleEvent(event: ErrorEvent) {
            val player = tracker.player
            val hasSource = player.source != null
            // Errors while no source is set never produce an impression.
            if (hasSource) {
                // An error before the first playback still counts as the impression, and it
                // disarms the PLAYING listener so a later recovery does not report a second one.
                if (tracker.isListeningToPlayEvent) {
                    player.removeEventListener(PlayerEventTypes.PLAYING, tracker.trackFirstPlaying)
                    tracker.isListeningToPlayEvent = false

                    val source = player.source?.sources?.firstOrNull()
                    tracker.reporter.reportNewImpression(source?.src ?: "", source?.type, null)
                }
            }
        }
    }

    private class SourceChangeEventListener(
        private val tracker: ImpressionTracker
    ) : EventListener<SourceChangeEvent> {
        override fun handleEvent(event: SourceChangeEvent) {
            val player = tracker.player
            val hasSource = player.source != null

            // unregister previous listener in case there's been no playback for the previous source
            if (tracker.isListeningToPlayEvent) {
                player.removeEventListener(PlayerEventTypes.PLAYING, tracker.trackFirstPlaying)
                tracker.isListeningToPlayEvent = false
            }

            // add listener to track playback of new source
            if (hasSource) {
                // The flag is set together with the registration so both stay in step; a null
                // source leaves the tracker disarmed until the next source change.
                tracker.isListeningToPlayEvent = true
                player.addEventListener(PlayerEventTypes.PLAYING, tracker.trackFirstPlaying)
            }
        }
    }

    private class AdImpressionListener(
        private val tracker: ImpressionTracker
    ) : EventListener<AdBeginEvent> {
        override fun handleEvent(event: AdBeginEvent) {
            val player = tracker.player
            // An ad starting before content playback reports the content impression early; unlike
            // the error path, there is no source check here.
            if (tracker.isListeningToPlayEvent) {
                player.removeEventListener(PlayerEventTypes.PLAYING, tracker.trackFirstPlaying)
                tracker.isListeningToPlayEvent = false

                val source = player.source?.sources?.firstOrNull()
                tracker.reporter.reportNewImpression(source?.src ?: "", source?.type, null)
            }
        }
    }
}
