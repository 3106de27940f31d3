package com.valsafen.android.internal.player.track.mediatrack

import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.internal.player.track.TrackImpl
import com.valsafen.android.internal.player.track.mediatrack.quality.list.QualityListImpl

/**
 * An audio or video track. Enabling it and choosing target qualities go through the [Adapter],
 * which applies them to the player's track selection; the player reports the active quality back.
 */
open class MediaTrackImpl<Q : Quality>(
    id: String?,
    uid: Int,
    label: String?,
    language: String?,
    kind: String?,
    qualities: List<Q>,
    private val adapter: Adapter<Q>,
) : TrackImpl(id, uid, label, language, kind), MediaTrack<Q> {
    val qualities = QualityListImpl(qualities)

    /** Empty means every quality may be chosen. */
    val targetQualities = QualityListImpl<Q>(emptyList())

    var activeQuality: Q? = null
        private set

    override var isEnabled: Boolean
        get() = adapter.isEnabled()
        set(value) = adapter.setEnabled(value)

    fun setTargetQualities(targetQualities: List<Q>) {
        this.targetQualities.replace(targetQualities)
        adapter.setTargetQualities(targetQualities)
    }

    fun setTargetQuality(targetQuality: Q) {
        targetQualities.replace(listOf(targetQuality))
        adapter.setTargetQuality(targetQuality)
    }

    fun activeQualityChanged(quality: Q) {
        activeQuality = quality
    }

    interface Adapter<Q : Quality> {
        fun isEnabled(): Boolean
        fun setEnabled(value: Boolean)
        fun setTargetQualities(targetQualities: List<Q>)
        fun setTargetQuality(quality: Q)
    }
}
