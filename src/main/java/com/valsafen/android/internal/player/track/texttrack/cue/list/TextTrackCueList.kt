package com.valsafen.android.internal.player.track.texttrack.cue.list

import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCueList as IndexedList
import com.valsafen.android.internal.player.track.texttrack.cue.Cue
import com.valsafen.android.internal.util.binarySearchFloor
import java.util.Collections
import java.util.LinkedHashMap

class TextTrackCueList : IndexedList {
    /**
     * Should always be sorted by start-time first and end-time second
     */
    @JvmField
    val textTrackCueList: ArrayList<Cue> = ArrayList()
    /**
     * Null until the first getCueById call. Until then add, remove and clear leave it alone, and
     * it is built from the list on demand.
     */
    private var cueById: MutableMap<String, Cue>? = null

    /**
     * Adds the given cue to this list if it is not already in the list
     *
     * @return the index where the cue is inserted into this list, or -1 if the cue is already in this list
     */
    fun add(cue: Cue): Int {
        // Appending skips the binary search when the new cue sorts strictly after the last one. A
        // cue with an equal key goes through findCueIndex, so an exact duplicate is still caught.
        val i = if (textTrackCueList.isEmpty() || compareCueByStartAndEndTime.compare(
                textTrackCueList.last(),
                cue
            ) < 0
        ) {
            // special case when the cue that we have to insert is greater than the last element in the list
            textTrackCueList.size
        } else {
            val index = findCueIndex(cue)
            if (index >= 0) {
                return -1 // cue is already in the list
            }
            -index - 1
        }
        textTrackCueList.add(i, cue)
        cueById?.put(cue.id, cue)
        return i
    }

    /**
     * Unwrap the list as a read-only list.
     */
    fun asList(): List<Cue> {
        return Collections.unmodifiableList(textTrackCueList)
    }

    internal fun beforeBulkAdd(numberOfCues: Int) {
        textTrackCueList.ensureCapacity(textTrackCueList.size + numberOfCues)
    }

    fun clear() {
        textTrackCueList.clear()
        cueById?.clear()
    }

    /**
     * Find the index of given cue in list by comparing start and end time
     *
     * @return on success the index of the same cue (>= 0), otherwise a negative value; the index where
     * the cue can be inserted is {@code -1 - value}
     */
    fun findCueIndex(cue: Cue): Int {
        // Equal start and end times do not make cues the same cue, so the loop walks the run of
        // equal-keyed cues and checks identity with ==.
        var index = textTrackCueList.binarySearchFloor(
            cue, compareCueByStartAndEndTime, findFirst = true
        )
        if (index < 0) {
            return index
        }
        while (index < textTrackCueList.size) {
            val inList = textTrackCueList[index]
            if (compareCueByStartAndEndTime.compare(cue, inList) != 0)
                break // moved out of range
            else if (cue == inList)
                return index
            index++
        }
        // Here index is one past the equal-keyed run, so new cues go after existing ones with the
        // same times. For example, if the run ends at 4, this returns -6 and add inserts at 5.
        index++
        return -index
    }

    fun getCueById(id: String): Cue? {
        var cueById = this.cueById
        if (cueById == null) {
            // If several cues share an id, the map keeps the last one in list order.
            cueById = textTrackCueList.associateByTo(LinkedHashMap()) { it.id }
            this.cueById = cueById
        }
        return cueById[id]
    }

    override fun iterator(): MutableIterator<Cue> {
        return Collections.unmodifiableList(textTrackCueList).iterator()
    }

    override fun length(): Int {
        return textTrackCueList.size
    }

    /**
     * The block returns true when it may have broken the ordering. The list is then re-sorted once
     * instead of being kept sorted on every change.
     */
    internal fun mutate(block: (ArrayList<Cue>) -> Boolean) {
        if (block(textTrackCueList)) {
            textTrackCueList.sortWith(compareCueByStartAndEndTime)
        }
    }

    fun remove(cue: Cue): Int {
        val index = findCueIndex(cue)
        if (index < 0) {
            return -1
        }
        textTrackCueList.removeAt(index)
        // Ids need not be unique, so a mapping that points at another cue with the same id is left
        // in place.
        cueById?.apply {
            // if the mapping is for the cue we removed, remove the mapping
            if (this[cue.id] == cue) {
                remove(cue.id)
            }
        }
        return index
    }

    override fun getItem(index: Int): Cue {
        return textTrackCueList.get(index)
    }
}
