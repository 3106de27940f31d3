/*
 * Orders integrations by their type's rank, ascending; types with equal ranks compare as equal.
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration
import java.util.Comparator

internal class PriorityComparator : Comparator<Integration> {
    override fun compare(o1: Integration, o2: Integration): Int {
        return o1.type.priority.compareTo(o2.type.priority)
    }
}
