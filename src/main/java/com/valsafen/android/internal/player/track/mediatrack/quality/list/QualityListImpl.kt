/*
 * Holds an ordered list of qualities in a CopyOnWriteArrayList copied from the constructor
 * argument, and offers indexed access, membership tests, iteration and whole-list replacement.
 */
package com.valsafen.android.internal.player.track.mediatrack.quality.list

import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.api.player.track.mediatrack.quality.QualityList
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

class QualityListImpl<Q : Quality>(qualityList: List<Q>) : QualityList<Q> {
    private val qualityList: CopyOnWriteArrayList<Q> = CopyOnWriteArrayList(qualityList)

    fun asList(): List<Q> = qualityList

    fun clear() {
        qualityList.clear()
    }

    operator fun contains(quality: Q): Boolean = qualityList.contains(quality)

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 until length().
     */
    override fun getItem(index: Int): Q = qualityList[index]

    override fun length(): Int = qualityList.size

    /**
     * The iterator walks the snapshot of the list taken when it is created, and the unmodifiable
     * wrapper makes its remove throw.
     */
    override fun iterator(): Iterator<Q> = Collections.unmodifiableList(qualityList).iterator()

    /**
     * Clear and addAll are separate steps, so a reader running concurrently can see an empty list
     * between them.
     */
    fun replace(qualityList: List<Q>) {
        this.qualityList.clear()
        this.qualityList.addAll(qualityList)
    }

    override fun toString(): String = "QualityListImpl{" + "qualityList=" + qualityList + "}"
}
