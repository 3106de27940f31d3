// Stand-in for the Cast receiver device and media description of Google Play services
// (play-services-cast), which can't run here (see framework/CastContext.kt). `isReachable` is the
// stand-in's own: a receiver that can't be reached fails the session start. Only the members the
// SDK calls.
package com.google.android.gms.cast

class CastDevice(val friendlyName: String) {
    var isReachable = true
}

class MediaInfo private constructor(val contentId: String, val contentType: String?) {
    class Builder(private val contentId: String) {
        private var contentType: String? = null

        fun setContentType(contentType: String?) = apply { this.contentType = contentType }

        fun build() = MediaInfo(contentId, contentType)
    }
}

object CastStatusCodes {
    const val SUCCESS = 0
    const val NETWORK_ERROR = 7

    @JvmStatic
    fun getStatusCodeString(statusCode: Int): String = when (statusCode) {
        SUCCESS -> "SUCCESS"
        NETWORK_ERROR -> "NETWORK_ERROR"
        else -> "UNKNOWN_ERROR"
    }
}
