/*
 * Drives license selection for one player on an IO coroutine scope and shares the chosen license
 * through a LicenseHolder that the analytics reporter also reads. selectLicense starts the player
 * license job. selectSourceLicense and checkFeatureLicense each launch a coroutine that first
 * joins that job, so they act on the license it stored. Any LicenseException on these paths goes
 * to handleLicenseError, which logs, reports to analytics and invalidates the player on the main
 * thread.
 */
package com.valsafen.android.internal.license

import android.util.Log
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.analytics.AnalyticsReporter
import com.valsafen.android.internal.analytics.ImpressionTracker
import com.valsafen.android.internal.player.ContentPlayer2
import com.valsafen.android.internal.util.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PlayerLicenseHandler(private val player: ContentPlayer2, config: ValsaFenConfig) {

    private val licenseSelector: LicenseSelector = LicenseSelector(config)
    private val licenseHolder: LicenseHolder = LicenseHolder()
    private val analyticsReporter: AnalyticsReporter = AnalyticsReporter(licenseHolder)
    private val analyticsTracker: ImpressionTracker
    /**
     * Work launched here runs off the main thread; only the player invalidation switches back to
     * Main.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Set only by selectLicense, which must run before checkFeatureLicense or selectSourceLicense,
     * because their coroutines read this property and would otherwise throw on it being
     * uninitialized.
     */
    private lateinit var selectLicenseJob: Job

    fun getAnalyticsReporter(): AnalyticsReporter {
        return analyticsReporter
    }

    private suspend fun handleLicenseError(exception: LicenseException) {
        if (LoggerImpl.isTagEnabled(TAG)) {
            val log = "License error: " + exception.message
            Log.e(TAG, log, exception)
            LoggerImpl.dispatchLog(Log.ERROR, TAG, log)
        }

        // A null exception message is reported as an empty string.
        analyticsReporter.reportLicenseError(exception.message ?: "", null)

        withContext(Dispatchers.Main) { player.invalidatePlayer(exception) }
    }

    fun checkFeatureLicense(feature: LicensedFeature) {
        scope.launch {
            selectLicenseJob.join()

            try {
                licenseSelector.checkFeatureLicense(licenseHolder.license, feature)
            } catch (exception: LicenseException) {
                handleLicenseError(exception)
            }
        }
    }

    fun selectLicense() {
        selectLicenseJob = scope.launch {
            try {
                SelectPlayerLicenseTask(licenseHolder, licenseSelector)
                    .selectLicense()

                if (LoggerImpl.isTagEnabled(TAG)) {
                    val log = "Valid player license selected"
                    Log.i(TAG, log)
                    LoggerImpl.dispatchLog(Log.INFO, TAG, log)
                }
            } catch (exception: LicenseException) {
                handleLicenseError(exception)
            }
        }
    }

    fun selectSourceLicense(sourceDescription: SourceDescription) {
        scope.launch {
            // Waiting for the player license job first means source selection receives the license
            // that the player task put in the holder.
            selectLicenseJob.join()

            try {
                SelectSourceLicenseTask(licenseHolder, licenseSelector, sourceDescription)
                    .selectLicense()

                if (LoggerImpl.isTagEnabled(TAG)) {
                    val log = "Valid source license selected"
                    Log.i(TAG, log)
                    LoggerImpl.dispatchLog(Log.INFO, TAG, log)
                }
            } catch (exception: LicenseException) {
                handleLicenseError(exception)
            }
        }
    }

    companion object {
        private const val TAG: String = "PlayerLicenseHandler"
    }

    /**
     * Runs after the property initializers above it, so analyticsReporter is already built when it
     * is passed to the tracker.
     */
    init {
        analyticsTracker = ImpressionTracker(player, analyticsReporter)
    }
}
