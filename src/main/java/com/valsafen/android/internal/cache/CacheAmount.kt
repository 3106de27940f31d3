/*
 * Decides when enough of a source is cached, either as an absolute number of seconds or as a
 * fraction, by comparing it against a SourceCacher's own counters. `parse` chooses the form by
 * whether the text contains '%'.
 */
package com.valsafen.android.internal.cache

internal sealed interface CacheAmount {
    data class DurationAmount(val seconds: Double) : CacheAmount {
        override fun isComplete(sourceCacher: SourceCacher): Boolean = sourceCacher.secondsCached >= seconds

        override fun toString(): String = "Duration(seconds=$seconds)"
    }

    data class PercentageAmount(val percentage: Double) : CacheAmount {
        override fun isComplete(sourceCacher: SourceCacher): Boolean = sourceCacher.percentageCached >= percentage

        override fun toString(): String = "Percentage(percentage=$percentage)"
    }

    fun isComplete(sourceCacher: SourceCacher): Boolean

    companion object {
        fun parse(amount: String): CacheAmount {
            return if (amount.contains('%')) {
                // For example, "25%" gives 0.25. Any '%' picks this branch, but only a trailing
                // one is stripped, so "2%5" throws NumberFormatException; so does any non-numeric
                // text in either branch.
                val percentage = amount.removeSuffix("%").toDouble() / 100.0
                PercentageAmount(percentage)
            } else {
                val seconds = amount.toDouble()
                DurationAmount(seconds)
            }
        }
    }
}
