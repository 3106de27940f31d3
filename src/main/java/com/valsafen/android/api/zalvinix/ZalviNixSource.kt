package com.valsafen.android.api.zalvinix

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource

/**
 * A ZalviNix channel to play; [src] is the channel id, and [headers] go with the channel's
 * discovery request.
 */
class ZalviNixSource @JvmOverloads constructor(
    src: String = "",
    headers: Map<String, String>? = null
) : TypedSource(src, SourceType.ZALVINIX, headers = headers)
