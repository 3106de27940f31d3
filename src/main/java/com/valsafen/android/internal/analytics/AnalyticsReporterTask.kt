/*
 * Sends one event as a report on a background coroutine, trying the primary endpoint first and
 * then a fallback, and passes the outcome to the callback. The event, impression id and license
 * are fixed when the task is built, but the report is only built when the coroutine runs.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.analytics.AnalyticsEventType.NEW_IMPRESSION
import com.valsafen.android.internal.license.LicenseData
import com.valsafen.android.internal.util.Encoding
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AnalyticsReporterTask(
    private val reporterAPI: AnalyticsReporterAPI,
    event: AnalyticsEvent,
    private val impressionId: String?,
    private val licenseData: LicenseData
) {

    companion object {
        // Settable so that a run on this machine can send to a local endpoint instead.
        @JvmStatic
        var ANALYTICS_URI = "https://license.analytics.example"
        @JvmStatic
        var ANALYTICS_CLOUDFRONT_URI = "https://licensing.analytics.example/t"
    }

    /**
     * Set only for new-impression events, whose source type supplies the report's MIME type; every
     * other report carries "unknown".
     */
    private var sourceType: SourceType? = null
    private val events: List<AnalyticsEvent> = listOf(event)

    init {
        if (event.eventType == NEW_IMPRESSION) {
            sourceType = (event as NewImpressionEvent).sourceType
        }
    }

    /**
     * Each call makes its own scope and keeps no job, so callbacks run on the given dispatcher's
     * threads.
     */
    fun sendReport(dispatcher: CoroutineDispatcher, callback: Callback?) {
        CoroutineScope(dispatcher).launch {
            val report = AnalyticsReport(
                System.currentTimeMillis(),
                reporterAPI.sessionId,
                licenseData.encodeKey(),
                "10.3.0",
                impressionId,
                sourceType,
                events
            )
            // The same encoded text is reused for both endpoints.
            val reportText: String = Encoding.http.encode(report.serialize())
            var success = reporterAPI.sendReport(reportText, ANALYTICS_URI)
            // Retry once on the fallback endpoint
            if (!success) {
                success = reporterAPI.sendReport(reportText, ANALYTICS_CLOUDFRONT_URI)
            }
            // Example: if the primary send fails and the fallback succeeds, onReportSent runs.
            // Only when both fail does onException receive a NETWORK_ERROR along with the report.
            if (success) {
                callback?.onReportSent(report)
            } else {
                callback?.onException(
                    ValsaFenException(ErrorCode.NETWORK_ERROR, "Failed to send analytics report"),
                    report
                )
            }
        }
    }

    interface Callback {
        fun onReportSent(report: AnalyticsReport)
        fun onException(exception: ValsaFenException, report: AnalyticsReport)
    }
}
