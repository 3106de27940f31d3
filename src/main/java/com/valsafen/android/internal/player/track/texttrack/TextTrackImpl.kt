/*
 * Text track that keeps its cues in a TextTrackCueList and tracks which of them are active at the
 * playback time. Cue insertion and removal return list indices, and these indices keep
 * activeStartIndex, the scan position that updateActiveCues starts from, consistent with the list.
 * Every change to the cues is reported as a synchronous event after the lists are updated. The
 * mode is not stored here but read from and written to the Adapter.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.event.track.texttrack.AddCueEvent
import com.valsafen.android.internal.event.track.texttrack.ChangeEvent
import com.valsafen.android.internal.event.track.texttrack.CueChangeEvent
import com.valsafen.android.internal.event.track.texttrack.EnterCueEvent
import com.valsafen.android.internal.event.track.texttrack.ExitCueEvent
import com.valsafen.android.internal.event.track.texttrack.RemoveCueEvent
import com.valsafen.android.internal.event.track.texttrack.UpdateCueEvent
import com.valsafen.android.internal.player.track.TrackImpl
import com.valsafen.android.internal.player.track.nextTrackUid
import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import com.valsafen.android.internal.player.track.texttrack.cue.isActiveAt
import com.valsafen.android.internal.player.track.texttrack.cue.list.compareCueByStartAndEndTime
import com.valsafen.android.internal.player.track.texttrack.cue.list.TextTrackCueList
import com.valsafen.android.internal.util.containsExact
import java.util.Date
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

open class TextTrackImpl(
    id: String? = null,
    uid: Int = nextTrackUid(),
    label: String? = null,
    language: String? = null,
    kind: String? = null,
    override val inBandMetadataTrackDispatchType: String? = null,
    override var readyState: TextTrackReadyState = TextTrackReadyState.NONE,
    override val type: TextTrackType = TextTrackType.NONE,
    override val source: String? = null,
    override val isForced: Boolean = false,
    private val adapter: Adapter
) : TrackImpl(id, uid, label, language, kind), TextTrack {
    /**
     * Both get and set go straight to the adapter, so the mode always reflects the adapter's
     * state.
     */
    override var mode: TextTrackMode
        get() = adapter.mode
        set(value) {
            adapter.mode = value
        }

    override val cues = TextTrackCueList()
    override val activeCues = TextTrackCueList()

    /**
     * Index in cues from which a non-seek updateActiveCues starts scanning; cues before it have
     * already been examined for the current forward playback.
     */
    private var activeStartIndex = 0

    fun addCue(cue: Cue) {
        cue.track = this
        val idx = cues.add(cue)
        // A negative index means the list did not take the cue, and then no event is sent. A cue
        // inserted before the scan position pulls activeStartIndex back so the next update
        // examines it.
        if (idx < 0) {
            return
        } else if (idx < activeStartIndex) {
            activeStartIndex = idx
        }
        dispatchEventSync(AddCueEvent(TextTrackEventTypes.ADDCUE, Date(), this, cue))
    }

    /**
     * All cues are inserted first and their events are dispatched only afterwards, so every
     * listener sees the complete list. All the events share one timestamp.
     */
    fun addCues(cues: List<Cue>) {
        this.cues.beforeBulkAdd(cues.size)
        val events = ArrayList<AddCueEvent>(cues.size)
        val date = Date()
        for (cue in cues) {
            cue.track = this
            val idx = this.cues.add(cue)
            if (idx < 0) {
                continue
            }
            if (idx < activeStartIndex) {
                activeStartIndex = idx
            }
            events.add(AddCueEvent(TextTrackEventTypes.ADDCUE, date, this, cue))
        }

        for (event in events) {
            dispatchEventSync(event)
        }
    }

    /**
     * When the track is disabled, the scan position resets to 0 so that a later update rescans
     * every cue.
     */
    fun change() {
        if (mode == TextTrackMode.DISABLED) {
            activeStartIndex = 0
        }
        dispatchEventSync(ChangeEvent(TextTrackEventTypes.CHANGE, Date(), this))
    }

    fun cueChange() {
        dispatchEventSync(CueChangeEvent(TextTrackEventTypes.CUECHANGE, Date(), this))
    }

    /**
     * activeCues is changed before the event is sent, so listeners see the new set.
     */
    fun enterCue(cue: Cue) {
        activeCues.add(cue)
        dispatchEventSync(EnterCueEvent(TextTrackEventTypes.ENTERCUE, Date(), this, cue))
    }

    fun exitCue(cue: Cue) {
        activeCues.remove(cue)
        dispatchEventSync(ExitCueEvent(TextTrackEventTypes.EXITCUE, Date(), this, cue))
    }

    /** Update a cue in the track which might change its time values  */
    internal fun mutateCueTime(cue: Cue, block: () -> Unit) {
        // The cue must belong to this track, otherwise IllegalArgumentException is thrown; check
        // below throws IllegalStateException if the cue is missing from cues.
        require(cue.track == this)
        // The cue is taken out of both lists before its times change, so neither list is ever
        // ordered by stale times.
        val wasActive = activeCues.remove(cue) >= 0
        val oldIdx = cues.remove(cue)
        check(oldIdx >= 0)
        // Removing a cue before the scan position shifts the later cues left by one, so the
        // position is decremented to stay on the same cue.
        if (oldIdx < activeStartIndex) {
            activeStartIndex--
        }
        // The block may change the cue's times, and re-adding afterwards places the cue at the
        // index that matches its new times.
        block()
        val newIdx = cues.add(cue)
        // If the list rejects the changed cue, the cue is detached and reported as removed; it
        // stays out of activeCues.
        if (newIdx < 0) {
            cue.track = null
            dispatchEventSync(
                RemoveCueEvent(
                    TextTrackEventTypes.REMOVECUE,
                    Date(),
                    this,
                    cue
                )
            )
        } else {
            if (newIdx < activeStartIndex) {
                activeStartIndex = newIdx
            }
            // Active membership is restored only if the cue was active before; the next
            // updateActiveCues decides whether it still is.
            if (wasActive) {
                activeCues.add(cue)
            }
        }
    }

    fun removeAllCues() {
        // The copy keeps the removed cues available for their events after the lists are cleared.
        val tmp = cues.asList().toList()
        for (cue in tmp) {
            cue.track = null
        }
        cues.clear()
        activeCues.clear()
        activeStartIndex = 0

        // Events are sent only after both lists and the scan position are reset, so listeners
        // already see an empty track.
        for (cue in tmp) {
            dispatchEventSync(
                RemoveCueEvent(
                    TextTrackEventTypes.REMOVECUE,
                    Date(),
                    this,
                    cue
                )
            )
        }
    }

    fun removeCue(cue: Cue) {
        // The track reference is cleared even when the cue is not found in this track's list.
        cue.track = null
        val idx = cues.remove(cue)
        if (idx < 0) {
            return
        }
        if (idx < activeStartIndex) {
            activeStartIndex--
        }
        activeCues.remove(cue)
        dispatchEventSync(RemoveCueEvent(TextTrackEventTypes.REMOVECUE, Date(), this, cue))
    }

    /**
     * Removes all cues with an end time less than or equal to [minimumEndTime] and returns these
     * cues.
     */
    fun removeCuesBefore(minimumEndTime: Double): List<Cue> {
        val removedCues: MutableList<Cue> = ArrayList()
        // Matches are collected first and removed afterwards, so the list is not modified while it
        // is being iterated.
        val iterator = cues.asList().iterator()
        while (iterator.hasNext()) {
            val cue = iterator.next()
            if (cue.endTime <= minimumEndTime) {
                removedCues.add(cue)
            } else if (minimumEndTime <= cue.startTime) {
                break
            }
        }
        for (cue in removedCues) {
            removeCue(cue)
        }
        return removedCues
    }

    /**
     * Updates the active cues for [currentTime] and returns the time at which the set of active
     * cues changes next.
     */
    internal fun updateActiveCues(currentTime: Duration, isSeek: Boolean): Duration {
        var changed = false
        var nextChangeTime = Duration.INFINITE

        val cuesHasEndTimeLaterThanCurrentTime = activeCues.textTrackCueList
        val currentTimeSecs = currentTime.toDouble(DurationUnit.SECONDS)
        // The first pass drops cues from the active list that are no longer active and marks the
        // set as changed. The cues that stay active contribute their end times to the earliest
        // next change.
        cuesHasEndTimeLaterThanCurrentTime.retainAll { cue: Cue ->
            if (cue.isActiveAt(currentTimeSecs)) {
                // If a cue is still active, update the next update time if needed and keep it.
                nextChangeTime =
                    minOf(
                        nextChangeTime,
                        cue.endTime.toDuration(DurationUnit.SECONDS)
                    )
                true
            } else {
                // If a cue is no longer active, mark as changed and remove it from the currently active cues.
                changed = true
                false
            }
        }

        // Add all active cues that start before or at the current time.
        val allCues = cues.asList()
        // A seek may move backwards, so it rescans from index 0; normal forward playback resumes
        // from where the last scan stopped.
        var addUpToIndex = if (isSeek) 0 else activeStartIndex
        while (addUpToIndex < allCues.size) {
            val cue = allCues[addUpToIndex]
            // Only cues that have already started are checked. A cue that started but is inactive
            // is skipped, and the index still moves past it.
            if (cue.startTime.toDuration(DurationUnit.SECONDS) <= currentTime) {
                // Cue is at or before current time.
                if (cue.isActiveAt(currentTimeSecs)) {
                    // Cue is active. Add to active cues if not already present and update the next update time if needed.
                    if (!cuesHasEndTimeLaterThanCurrentTime.containsExact(cue)) {
                        changed = true
                        cuesHasEndTimeLaterThanCurrentTime.add(cue)
                    }
                    nextChangeTime =
                        minOf(
                            nextChangeTime,
                            cue.endTime.toDuration(DurationUnit.SECONDS)
                        )
                }
            } else {
                // Cue is after current time (i.e. this is the first cue in the future after the current time).
                // Set the next update time if needed, and break the loop as no further cues need to be checked.
                nextChangeTime =
                    minOf(
                        nextChangeTime,
                        cue.startTime.toDuration(DurationUnit.SECONDS)
                    )
                break
            }
            addUpToIndex++
        }
        // The scan position becomes the index of the first cue starting in the future, or the list
        // size if there is none. For example, with cues [0,5], [3,8], [10,12] at 4 s after a seek,
        // and if isActiveAt accepts the first two, both are added, the scan stops at index 2 and 5
        // s is returned.
        activeStartIndex = addUpToIndex
        // The list is re-sorted only when cues were removed or appended, because appending can
        // break the start and end time order.
        if (changed) {
            val activeCues = activeCues.textTrackCueList
            activeCues.sortWith(compareCueByStartAndEndTime)
        }
        // Duration.INFINITE when no cue is active and no cue starts later.
        return nextChangeTime
    }

    /**
     * Only notifies listeners; the cue keeps its list position, so time changes have to go through
     * mutateCueTime instead.
     */
    fun updateCue(cue: Cue) {
        dispatchEventSync(UpdateCueEvent(TextTrackEventTypes.UPDATECUE, Date(), this, cue))
    }

    /**
     * Supplies and receives the track mode, so setting mode on the track writes through to the
     * implementation of this interface.
     */
    interface Adapter {
        var mode: TextTrackMode
    }
}
