/*
 * Assigns impression ids and sequence numbers to events, then wraps each event in a task that
 * sends it on a background dispatcher. The typed report methods build the event, and the
 * impression methods also check the license's sendImpressions flag. Nothing is sent while the
 * license holder has no license.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.analytics.AnalyticsEventType.NEW_IMPRESSION
import com.valsafen.android.internal.license.LicenseHolder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.util.UUID

internal class AnalyticsReporter(
    private val licenseHolder: LicenseHolder,
    private val reporterAPI: AnalyticsReporterAPI = AnalyticsReporterAPI(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Null until the first event arrives; later events reuse it until the next new impression.
     */
    var impressionId: String? = null
        private set

    var sequenceNumber = 0
        private set

    fun sendEvent(newAnalyticsEvent: AnalyticsEvent, callback: AnalyticsReporterTask.Callback?) {
        // A new impression starts a new impression id and restarts the sequence
        if (newAnalyticsEvent.eventType === NEW_IMPRESSION || impressionId == null) {
            impressionId = UUID.randomUUID().toString()
            sequenceNumber = 0
        }
        newAnalyticsEvent.sequenceNumber = sequenceNumber++.toLong()
        // The counter has already advanced at this point, so events dropped for lack of a license
        // still use up numbers.
        licenseHolder.license?.let {
            AnalyticsReporterTask(reporterAPI, newAnalyticsEvent, impressionId, it)
                .sendReport(dispatcher, callback)
        }
    }

    fun reportError(error: String, currentTime: Long, callback: AnalyticsReporterTask.Callback?) {
        val newAnalyticsEvent: AnalyticsEvent = AnalyticsErrorEvent(error, currentTime)
        sendEvent(newAnalyticsEvent, callback)
    }

    fun reportLicenseError(error: String, callback: AnalyticsReporterTask.Callback?) {
        val newAnalyticsEvent: AnalyticsEvent = LicenseErrorEvent(error)
        sendEvent(newAnalyticsEvent, callback)
    }

    fun reportNewImpression(source: String, sourceType: SourceType?, callback: AnalyticsReporterTask.Callback?) {
        val newAnalyticsEvent: AnalyticsEvent = NewImpressionEvent(source, sourceType)
        // A missing license, or a null or false flag, drops the impression before sendEvent, so
        // the impression id and sequence stay unchanged.
        licenseHolder.license?.sendImpressions?.let { 
            if (it) {
                sendEvent(newAnalyticsEvent, callback)
            }
        }
    }

    fun reportNewTheoAdsImpression(callback: AnalyticsReporterTask.Callback?) {
        val newAnalyticsEvent: AnalyticsEvent = TheoAdsImpressionEvent()
        licenseHolder.license?.sendImpressions?.let {
            if (it) {
                sendEvent(newAnalyticsEvent, callback)
            }
        }
    }
}
