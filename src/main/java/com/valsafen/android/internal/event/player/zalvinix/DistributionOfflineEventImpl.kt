/*
 * Signals that the distribution with the given id is offline, as a DISTRIBUTIONOFFLINE event
 * timestamped when the object is built.
 */
package com.valsafen.android.internal.event.player.zalvinix

import com.valsafen.android.api.event.player.zalvinix.DistributionOfflineEvent
import com.valsafen.android.api.event.player.zalvinix.ZalviNixEventTypes

import java.util.Date

internal class DistributionOfflineEventImpl(override val distributionId: String) : ZalviNixEvent<DistributionOfflineEvent>(
        ZalviNixEventTypes.DISTRIBUTIONOFFLINE,
        Date()
), DistributionOfflineEvent
