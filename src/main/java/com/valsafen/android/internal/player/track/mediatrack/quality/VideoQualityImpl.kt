/*
 * Video quality variant that adds width, height, frame rate and first frame to the shared fields.
 * Its update compares the whole new state with the current one and stores it only when something
 * differs; only then does applyUpdate dispatch the UPDATE event.
 */
package com.valsafen.android.internal.player.track.mediatrack.quality

import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality

class VideoQualityImpl(
    id: String,
    uid: Int,
    name: String?,
    bandwidth: Long,
    codecs: String?,
    width: Int,
    height: Int,
    frameRate: Double,
    firstFrame: Double
) : QualityImpl(id, uid, name, bandwidth, codecs), VideoQuality {
    override var width = width
        private set
    override var height = height
        private set
    override var frameRate = frameRate
        private set
    override var firstFrame = firstFrame
        private set

    fun update(
        id: String = this.id,
        name: String? = this.name,
        bandwidth: Long = this.bandwidth,
        codecs: String? = this.codecs,
        width: Int = this.width,
        height: Int = this.height,
        frameRate: Double = this.frameRate,
        firstFrame: Double = this.firstFrame
    ) {
        // Every parameter defaults to the current value, so a call with no arguments, or with only
        // unchanged values, returns here without storing anything or dispatching an event.
        if (id == this.id &&
            name == this.name &&
            bandwidth == this.bandwidth &&
            codecs == this.codecs &&
            width == this.width &&
            height == this.height &&
            frameRate == this.frameRate &&
            firstFrame == this.firstFrame
        ) {
            return
        }
        // The video fields are set before applyUpdate dispatches, so listeners see the complete
        // new state rather than a mix of old and new values.
        this.width = width
        this.height = height
        this.frameRate = frameRate
        this.firstFrame = firstFrame
        applyUpdate(id, name, bandwidth, codecs)
    }
}
