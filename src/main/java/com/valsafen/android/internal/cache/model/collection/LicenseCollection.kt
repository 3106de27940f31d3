/*
 * Stores offline license entries as files and looks them up by key set id or by reference list, on
 * top of the generic FileCollection base. add parses a JSON entry, then writes it under cachePath,
 * the entry's first reference, the inherited currentDir and an MD5 hash of its key. Entries with
 * equal keys under the same first reference therefore map to the same path. Both filters pass a
 * predicate to the inherited filter and return its matches.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.cache.model.OfflineLicenseEntry
import com.valsafen.android.internal.util.HashUtils
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.gson.GsonProvider

internal class LicenseCollection(cachePath: String) :
    FileCollection<OfflineLicenseEntry>(cachePath, "licenses") {

    override fun add(jsonEntry: String) {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "LicenseCollection add: $jsonEntry"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        // checkNotNull turns a null parse result into an IllegalStateException, so a JSON string
        // that yields no object stops add before anything is written.
        val licenseEntry: OfflineLicenseEntry = checkNotNull(GsonProvider.fromJson(
            jsonEntry,
            OfflineLicenseEntry::class.java
        ))
        // Only the first reference picks the directory, and an entry whose references are empty
        // throws here.
        val refId = licenseEntry.references[0]
        val fileName = HashUtils.md5(licenseEntry.key)

        writeEntryToFile(
            cachePath + refId + '/' + currentDir + '/' + fileName,
            licenseEntry
        )
    }

    suspend fun filterByOfflineLicenseKeySetId(offlineLicenseKeySetId: String?): List<OfflineLicenseEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "LicenseCollection - filterByOfflineLicenseKeySetId: $offlineLicenseKeySetId"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesOfflineLicenseKeySetId(offlineLicenseKeySetId, it) }
    }

    suspend fun filterByReferences(references: Array<String>?): List<OfflineLicenseEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "LicenseCollection - filterByReferences: ${references.contentToString()}"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesReferences(references, it) }
    }

    companion object {
        private fun matchesOfflineLicenseKeySetId(
            offlineLicenseKeySetId: String?,
            entry: OfflineLicenseEntry
        ): Boolean {
            return entry.offlineLicenseKeySetId == offlineLicenseKeySetId
        }

        /**
         * contentEquals needs the same elements in the same order, so ["a","b"] does not match
         * ["b","a"], and a null argument never matches a non-null references array.
         */
        private fun matchesReferences(references: Array<String>?, entry: OfflineLicenseEntry): Boolean {
            return entry.references.contentEquals(references)
        }
    }
}
