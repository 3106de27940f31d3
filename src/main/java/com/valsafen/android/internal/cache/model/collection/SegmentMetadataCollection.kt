/*
 * Stores segment metadata entries as files and looks them up by single-field matches. An entry
 * arrives as JSON in add, is parsed, and is written to a path built from its first reference and
 * an MD5 of its key. Each filterBy method logs its query and passes the matching companion
 * predicate to the inherited filter. The predicates live in the companion so they can be used
 * without an instance.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.cache.model.SegmentMetadataEntry
import com.valsafen.android.internal.util.HashUtils
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.gson.GsonProvider

internal class SegmentMetadataCollection(cachePath: String) :
    FileCollection<SegmentMetadataEntry>(
        cachePath,
        "segments_metadata"
    ) {
    /**
     * Parsing failure that yields null throws IllegalStateException through checkNotNull. An entry
     * with an empty references array throws on the index below.
     */
    override fun add(jsonEntry: String) {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection add: $jsonEntry"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        val segmentMetadataEntry = checkNotNull(GsonProvider.fromJson(jsonEntry, SegmentMetadataEntry::class.java))
        // The first reference becomes the directory that groups entries of one content item.
        val contentId = segmentMetadataEntry.references[0]
        // Hashing the key gives a fixed-length file name. Entries with the same key land on the
        // same path.
        val fileName = HashUtils.md5(segmentMetadataEntry.key)
        // No separator is inserted after cachePath. For example, cachePath "/c/", contentId "abc"
        // and currentDir "d" give "/c/abc/d/<md5>", but a cachePath without a trailing slash would
        // merge into the directory name.
        val filePath = "$cachePath$contentId/$currentDir/$fileName"
        writeEntryToFile(filePath, segmentMetadataEntry)
    }

    suspend fun filterByReferences(references: Array<String>): List<SegmentMetadataEntry> {
        // Each filter method writes to Logcat and to the logger dispatch only when the cache tag
        // is enabled, so the message string is not built otherwise.
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByReferences: " + references.contentToString()
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesReferences(references, it) }
    }

    suspend fun filterByStartsAndEnds(startsAndEnds: DoubleArray): List<SegmentMetadataEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByStartsAndEnds: " + startsAndEnds.contentToString()
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesStartsAndEnds(startsAndEnds, it) }
    }

    suspend fun filterByQualityId(qualityId: String): List<SegmentMetadataEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByQualityId: $qualityId"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesQualityId(qualityId, it) }
    }

    suspend fun filterByManifestURL(manifestURL: String): List<SegmentMetadataEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByManifestURL: $manifestURL"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesManifestURL(manifestURL, it) }
    }

    suspend fun filterBySegmentURL(segmentURL: String): List<SegmentMetadataEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterBySegmentURL: $segmentURL"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesSegmentURL(segmentURL, it) }
    }

    suspend fun filterByByteSize(byteSize: Int): List<SegmentMetadataEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection - filterByByteSize: $byteSize"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesByteSize(byteSize, it) }
    }

    companion object {
        fun matchesManifestURL(manifestURL: String, entry: SegmentMetadataEntry) =
            entry.manifestURL == manifestURL

        fun matchesQualityId(qualityId: String, entry: SegmentMetadataEntry) =
            entry.qualityId == qualityId

        /**
         * The query URL is compared against segmentURLsegmentByteRange, not a separate URL field.
         */
        fun matchesSegmentURL(segmentURL: String, entry: SegmentMetadataEntry) =
            entry.segmentURLsegmentByteRange == segmentURL

        fun matchesByteSize(byteSize: Int, entry: SegmentMetadataEntry) =
            entry.byteSize == byteSize

        /**
         * contentEquals is element-wise and order-sensitive. Arrays of different length or order
         * never match.
         */
        fun matchesStartsAndEnds(startsAndEnds: DoubleArray, entry: SegmentMetadataEntry) =
            entry.startsAndEnds.contentEquals(startsAndEnds)

        /**
         * Same rule as matchesStartsAndEnds: ["a","b"] does not match ["b","a"].
         */
        fun matchesReferences(references: Array<String>, entry: SegmentMetadataEntry) =
            entry.references.contentEquals(references)
    }
}
