/*
 * Stores segment data entries as files and finds them by manifest URL or by segment URL. A JSON
 * entry is parsed and handed to the typed add, which writes it to cachePath, the first reference,
 * the inherited currentDir and the MD5 of the entry key. Entries with the same key and first
 * reference share one path. The two filters pass companion predicates to the inherited suspend
 * filter.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.cache.model.SegmentDataEntry
import com.valsafen.android.internal.util.HashUtils
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.gson.GsonProvider

internal class SegmentCollection(cachePath: String) : FileCollection<SegmentDataEntry>(cachePath, "segments") {

    override fun add(jsonEntry: String) {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentCollection add: $jsonEntry"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        // checkNotNull makes a null parse result fail with IllegalStateException before any path
        // is built.
        add(checkNotNull(GsonProvider.fromJson(jsonEntry, SegmentDataEntry::class.java)))
    }

    suspend fun filterByManifestURL(manifestURL: String?): List<SegmentDataEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentCollection - filterByManifestURL: $manifestURL"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesManifestURL(manifestURL, it) }
    }

    suspend fun filterBySegmentURL(segmentURL: String?): List<SegmentDataEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentCollection - filterBySegmentURL: $segmentURL"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesSegmentURL(segmentURL, it) }
    }

    fun add(segmentEntry: SegmentDataEntry) {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "SegmentCollection add: ${segmentEntry.key}"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        // An empty references array throws here, before any write.
        val refId = segmentEntry.references[0]
        val fileName = HashUtils.md5(segmentEntry.key)

        writeEntryToFile(
            cachePath + refId + '/' + currentDir + '/' + fileName,
            segmentEntry
        )
    }

    companion object {
        private fun matchesManifestURL(manifestURL: String?, entry: SegmentDataEntry): Boolean {
            return entry.manifestURL == manifestURL
        }

        /**
         * The argument is compared with == against the entry's segmentURLsegmentByteRange, so a
         * caller's string must equal that stored value exactly, and null matches only null.
         */
        private fun matchesSegmentURL(segmentURL: String?, entry: SegmentDataEntry): Boolean {
            return entry.segmentURLsegmentByteRange == segmentURL
        }
    }
}
