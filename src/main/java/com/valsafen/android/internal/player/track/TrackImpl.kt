/*
 * A base track with read-only id, uid, label, language and kind, which dispatches TrackEvents to
 * listeners through EventDispatcher.
 */
package com.valsafen.android.internal.player.track

import com.valsafen.android.api.event.track.TrackEvent
import com.valsafen.android.api.player.track.Track
import com.valsafen.android.internal.event.EventDispatcher

open class TrackImpl(
    override val id: String?,
    override val uid: Int,
    override val label: String?,
    override val language: String?,
    override val kind: String?,
) : EventDispatcher<TrackEvent>(), Track
