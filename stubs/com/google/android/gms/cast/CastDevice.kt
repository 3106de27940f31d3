// Stand-in for the Cast receiver device and media description (with its tracks) of Google Play services
// (play-services-cast), which can't run here (see framework/CastContext.kt). `isReachable` is the
// stand-in's own: a receiver that can't be reached fails the session start. Only the members the
// SDK calls.
package com.google.android.gms.cast

class CastDevice(val friendlyName: String) {
    var isReachable = true
}

class MediaInfo private constructor(val contentId: String, val contentType: String?, val mediaTracks: List<MediaTrack>?) {
    class Builder(private val contentId: String) {
        private var contentType: String? = null
        private var mediaTracks: List<MediaTrack>? = null

        fun setContentType(contentType: String?) = apply { this.contentType = contentType }

        fun setMediaTracks(mediaTracks: List<MediaTrack>?) = apply { this.mediaTracks = mediaTracks }

        fun build() = MediaInfo(contentId, contentType, mediaTracks)
    }
}

class MediaTrack private constructor(val id: Long, val type: Int, val name: String?, val language: String?) {
    class Builder(private val id: Long, private val type: Int) {
        private var name: String? = null
        private var language: String? = null

        fun setName(name: String?) = apply { this.name = name }

        fun setLanguage(language: String?) = apply { this.language = language }

        fun build() = MediaTrack(id, type, name, language)
    }

    companion object {
        const val TYPE_TEXT = 1
        const val TYPE_AUDIO = 2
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
