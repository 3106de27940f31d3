package com.valsafen.android.api.source.mediatailor

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource

/**
 * A stream served through AWS MediaTailor; [src] is its session initialization URL.
 */
class MediaTailorSource @JvmOverloads constructor(
    src: String = "",
    type: SourceType? = null
) : TypedSource(src, type)
