/*
 * Reports an ad impression through the impression tracker's reporter whenever an ad event's ad
 * uses the THEO_ADS integration kind.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.ads.AdEvent
import com.valsafen.android.api.event.ads.AdIntegrationKind

internal class AdImpressionListener(
    private val impressionTracker: ImpressionTracker
) : EventListener<AdEvent> {

    override fun handleEvent(event: AdEvent?) {
        // A null event or a null ad gives a null integration, which never matches, so nothing is
        // reported.
        val integration = event?.ad?.integration
        if (integration === AdIntegrationKind.THEO_ADS) {
            impressionTracker.reporter.reportNewTheoAdsImpression(null)
        }
    }
}
