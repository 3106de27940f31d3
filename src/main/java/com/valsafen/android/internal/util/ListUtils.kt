package com.valsafen.android.internal.util

object ListUtils {

    /**
     * The index at which item keeps the sorted list sorted: after every element that compares
     * equal, so items of equal order stay in insertion order.
     */
    @JvmStatic
    fun <T> binarySearchInsertIndex(list: List<T>, item: T, comparator: Comparator<in T>): Int {
        var low = 0
        var high = list.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (comparator.compare(list[mid], item) <= 0) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        return low
    }
}

/**
 * Sorts through a sorted copy and writes it back by index, so lists whose iterators don't support
 * set (such as CopyOnWriteArrayList on older platforms) can be sorted too.
 */
fun <T> MutableList<T>.sortWithSafe(comparator: Comparator<in T>) {
    val sorted = sortedWith(comparator)
    for (i in sorted.indices) {
        this[i] = sorted[i]
    }
}

/**
 * Binary search in a sorted list. Returns the index of an element comparing equal to element (the
 * first of them when findFirst is set); otherwise -1 - the index where it would be inserted.
 */
fun <T> List<T>.binarySearchFloor(element: T, comparator: Comparator<in T>, findFirst: Boolean = false): Int {
    var low = 0
    var high = size - 1
    var found = -1
    while (low <= high) {
        val mid = (low + high) ushr 1
        val cmp = comparator.compare(this[mid], element)
        if (cmp < 0) {
            low = mid + 1
        } else if (cmp > 0) {
            high = mid - 1
        } else {
            found = mid
            if (!findFirst) {
                break
            }
            high = mid - 1
        }
    }
    return if (found >= 0) found else -(low + 1)
}

/**
 * Whether the list holds this very instance, not merely an equal one.
 */
fun <T> List<T>.containsExact(element: T): Boolean = any { it === element }
