/*
 * Keeps player factories ordered by their type's priority, and answers lookups with the first
 * factory whose canPlaySource accepts the source. The copy-on-write list lets lookups run while
 * factories are registered or removed.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.util.sortWithSafe
import java.util.Comparator
import java.util.concurrent.CopyOnWriteArrayList

internal class ContentPlayerRegistry {
    private val factories = CopyOnWriteArrayList<ContentPlayerFactory>()

    internal fun getSupportedFactory(source: SourceDescription): ContentPlayerFactory? {
        return factories.firstOrNull { contentPlayerFactory ->
            contentPlayerFactory.canPlaySource(source)
        }
    }

    fun register(factory: ContentPlayerFactory) {
        // addIfAbsent ignores a factory that is already equal to one in the list, and the list is
        // re-sorted after each registration.
        factories.addIfAbsent(factory)
        factories.sortWithSafe(PriorityComparator())
    }

    fun unregister(factory: ContentPlayerFactory) {
        factories.remove(factory)
    }

    /**
     * Sorts ascending by getPriority, so MILLICAST (0) is tried before MEDIA3 (1).
     */
    private class PriorityComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            return (a as ContentPlayerFactory).contentPlayerType.getPriority().compareTo(
                (b as ContentPlayerFactory).contentPlayerType.getPriority()
            )
        }
    }
}
