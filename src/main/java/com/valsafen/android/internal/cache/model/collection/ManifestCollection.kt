/*
 * Persists HTTP response entries for manifests as files and finds them by location URL, response
 * URL or reference list. Both add overloads end in the typed add, so JSON and object input share
 * one path-building step: cachePath, first reference, inherited currentDir and the MD5 of the key.
 * Each filter method wraps one companion predicate and passes it to the inherited suspend filter.
 * Every public method first checks that the THEO_Cache tag is enabled, so log strings are only
 * built when they will be sent to logcat and dispatchLog.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.cache.model.HttpResponseEntry
import com.valsafen.android.internal.util.HashUtils
import com.valsafen.android.internal.util.LoggerImpl
import com.valsafen.android.internal.util.gson.GsonProvider

internal class ManifestCollection(cachePath: String) : FileCollection<HttpResponseEntry>(cachePath, "manifests") {

    override fun add(jsonEntry: String) {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "ManifestCollection add: $jsonEntry"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        // A null parse result raises IllegalStateException through checkNotNull instead of
        // reaching the typed add.
        add(checkNotNull(GsonProvider.fromJson(jsonEntry, HttpResponseEntry::class.java)))
    }

    suspend fun filterByLocationURL(locationURL: String?): List<HttpResponseEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "ManifestCollection - filterByLocationURL: $locationURL"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        return filter { matchesLocationURL(locationURL, it) }
    }

    suspend fun filterByReferences(references: Array<String>?): List<HttpResponseEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "ManifestCollection - filterByReferences: ${references.contentToString()}"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        return filter { matchesReferences(references, it) }
    }

    suspend fun filterByResponseURL(responseURL: String?): List<HttpResponseEntry> {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "ManifestCollection - filterByResponseURL: $responseURL"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        return filter { matchesResponseURL(responseURL, it) }
    }

    fun add(manifestEntry: HttpResponseEntry) {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "ManifestCollection add: ${manifestEntry.key}"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        // references must hold at least one element; the first one names the directory, and any
        // later references do not affect where the file goes.
        val refId = manifestEntry.references[0]
        val fileName = HashUtils.md5(manifestEntry.key)
        writeEntryToFile(
            cachePath + refId + '/' + currentDir + '/' + fileName,
            manifestEntry
        )
    }

    companion object {
        /**
         * Plain == comparison, so a null locationURL matches only entries whose locationURL is
         * also null.
         */
        private fun matchesLocationURL(locationURL: String?, entry: HttpResponseEntry): Boolean {
            return entry.locationURL == locationURL
        }

        private fun matchesResponseURL(responseURL: String?, entry: HttpResponseEntry): Boolean {
            return entry.responseURL == responseURL
        }

        /**
         * Order-sensitive array comparison: both arrays need the same length and equal elements at
         * each index.
         */
        private fun matchesReferences(references: Array<String>?, entry: HttpResponseEntry): Boolean {
            return entry.references.contentEquals(references)
        }
    }
}
