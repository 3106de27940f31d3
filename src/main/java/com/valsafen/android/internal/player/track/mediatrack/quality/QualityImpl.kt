/*
 * Base for quality variants that holds id, name, bandwidth and codecs with private setters, so
 * only applyUpdate can change them. After each change it dispatches an UPDATE quality event
 * through the inherited EventDispatcher. Subclasses store their own fields first and then call
 * applyUpdate.
 */
package com.valsafen.android.internal.player.track.mediatrack.quality

import com.valsafen.android.api.event.track.mediatrack.quality.QualityEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.event.track.mediatrack.quality.QualityEvent
import java.util.Date

abstract class QualityImpl(
    id: String,
    override val uid: Int,
    name: String?,
    bandwidth: Long,
    codecs: String?
) : EventDispatcher<Any>(), Quality {
    final override var id = id
        private set
    final override var name = name
        private set
    final override var bandwidth = bandwidth
        private set
    final override var codecs = codecs
        private set

    fun applyUpdate(
        id: String = this.id,
        name: String? = this.name,
        bandwidth: Long = this.bandwidth,
        codecs: String? = this.codecs
    ) {
        // All four fields are written before the event is dispatched synchronously, so listeners
        // that read this quality see the new values.
        this.id = id
        this.name = name
        this.bandwidth = bandwidth
        this.codecs = codecs
        dispatchEventSync(QualityEvent(QualityEventTypes.UPDATE, Date()))
    }
}
