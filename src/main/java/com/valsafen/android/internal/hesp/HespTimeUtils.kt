package com.valsafen.android.internal.hesp

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

internal class HespTimeUtils {
    internal companion object {
        /**
         * Matched by identity in getIndexOfPeriod, so only this object resolves to period 0.
         */
        val PERIOD_UID = Any()

        /**
         * Returns the epoch time of the presentation's media time zero: the creation date of the
         * presentation's parent minus the presentation's current time.
         */
        internal fun calculatePresentationEpochStart(presentation: Presentation): Duration {
            // For example, a creation date of 1,000,000 ms and a current time of 600 s give
            // 400,000 ms.
            val milliseconds = presentation.parent.creationDateAsDate().time.milliseconds
            return milliseconds - presentation.currentTime.toNumber().seconds
        }
    }
}
