/*
 * Text track change event under a caller-supplied type; the API interface is aliased since this
 * class reuses its name, and track overrides its member.
 */
package com.valsafen.android.internal.event.track.texttrack

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.track.texttrack.ChangeEvent as ApiChangeEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.internal.event.BaseEvent
import java.util.Date

class ChangeEvent(
    type: EventType<ApiChangeEvent>,
    date: Date,
    override val track: TextTrack,
) : BaseEvent<ApiChangeEvent>(type, date), ApiChangeEvent
