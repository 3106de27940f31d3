package com.valsafen.android.api.source.drm

import com.google.gson.annotations.SerializedName

enum class LicenseType {
    /** A license that lives only as long as its session. */
    @SerializedName("temporary")
    TEMPORARY,

    /** A license that is stored, for offline playback. */
    @SerializedName("persistent")
    PERSISTENT
}
