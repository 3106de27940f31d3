package com.valsafen.android.internal.metadata.period

import androidx.media3.common.Metadata

/**
 * Names the period whose samples a metadata belongs to, so its period-relative time can be put on
 * the window's timeline.
 */
internal data class PeriodMetadata(val periodUid: Any) : Metadata.Entry
