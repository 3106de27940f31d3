/*
 * Gives each integration type a fixed rank, where lower ranks sort first, and exposes one shared
 * comparator built from those ranks on first use without synchronization.
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import java.util.Comparator

internal val compareIntegrationByPriority: Comparator<Integration> by lazy(LazyThreadSafetyMode.NONE) {
    newPriorityComparator()
}

internal fun newPriorityComparator(): Comparator<Integration> {
    return PriorityComparator()
}

internal val IntegrationType.priority: Int
    get() {
        // This when has no else branch, so every IntegrationType must have a rank listed here.
        return when (this) {
            IntegrationType.THEO_LIVE -> 0
            IntegrationType.CAST -> 1
            IntegrationType.THEO_ADS -> 2
            IntegrationType.GOOGLE_DAI -> 3
            IntegrationType.GOOGLE_IMA -> 4
            IntegrationType.AWS_MEDIATAILOR -> 5
            IntegrationType.ANALYTICS -> 6
            IntegrationType.MEDIA3 -> 7
            IntegrationType.MILLICAST -> 8
            IntegrationType.DVR -> 9
        }
    }
