/*
 * Reports that a distribution has started loading, identified by its id, as a
 * DISTRIBUTIONLOADSTART event whose timestamp is always taken when the object is built.
 */
package com.valsafen.android.internal.event.player.zalvinix

import com.valsafen.android.api.event.player.zalvinix.DistributionLoadStartEvent
import com.valsafen.android.api.event.player.zalvinix.ZalviNixEventTypes

import java.util.Date

internal class DistributionLoadStartEventImpl(override val distributionId: String) :
        ZalviNixEvent<DistributionLoadStartEvent>(
                ZalviNixEventTypes.DISTRIBUTIONLOADSTART,
                Date()
        ),
        DistributionLoadStartEvent
