/*
 * Stores SourceEntry records as JSON files under cachePath and finds them by parameters, id or
 * source description through the inherited filter. A JSON string passed to add is parsed and
 * handed to the typed add. The typed add builds the entry's path and writes the file in a
 * coroutine on scope, so add returns before the file exists. getEntryFromFile turns a stored file
 * back into an entry, or null. removeEntryWithKey runs the superclass removal first and then
 * deletes the task directory in the background.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log

import com.google.gson.JsonParseException
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.cache.model.CacheEntry
import com.valsafen.android.internal.cache.model.SourceEntry
import com.valsafen.android.internal.util.FileUtils
import com.valsafen.android.internal.util.HashUtils
import com.valsafen.android.internal.util.Logger
import com.valsafen.android.internal.util.gson.GsonProvider

import kotlinx.coroutines.launch

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * Collection of cache entries related to CachingTasks.
 * It will persist the state of the entries to a given subdirectory.
 * Persisting the state will be done async.
 */
internal class CachingTaskCollection(cachePath: String) : FileCollection<SourceEntry>(cachePath, "cachingtasks") {

    override fun add(jsonEntry: String) {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val msg = "CachingTaskCollection add: $jsonEntry"
            Log.v("THEO_Cache", msg)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", msg)
        }
        // If GsonProvider yields null for the string, checkNotNull throws IllegalStateException,
        // so a null entry is never stored.
        add(checkNotNull(GsonProvider.fromJson(jsonEntry, SourceEntry::class.java)))
    }

    suspend fun filterByCachingParameters(parameters: CachingParameters): List<SourceEntry> {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val msg = "CachingTaskCollection - filterByCachingParameters: $parameters"
            Log.v("THEO_Cache", msg)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", msg)
        }
        // Entries match by equals on their parameters, so two CachingParameters objects holding
        // the same values must compare equal to match.
        return filter { it.parameters == parameters }
    }

    suspend fun filterById(id: String): List<SourceEntry> {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val msg = "CachingTaskCollection - filterById: $id"
            Log.v("THEO_Cache", msg)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", msg)
        }
        return filter { it.id == id }
    }

    suspend fun filterBySourceDescription(description: SourceDescription): List<SourceEntry> {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val msg = "CachingTaskCollection - filterBySourceDescription: $description"
            Log.v("THEO_Cache", msg)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", msg)
        }
        return filter { it.sourceDescription == description }
    }

    /**
     * @param path to the file we want to convert to a [SourceEntry]
     * @return convert json inside file to [SourceEntry]
     */
    override fun getEntryFromFile(path: String): SourceEntry? {
        val file = File(path)
        // This check returns null early, so a missing file never reaches FileInputStream.
        if (!file.exists()) {
            return null
        }
        // A missing file, a read failure and incomplete or malformed json all give null, so
        // callers can't tell them apart.
        return try {
            // The whole file is read into memory and decoded as UTF-8 before parsing, which
            // matches how add and writeEntryToFile encode it.
            GsonProvider.fromJson(
                FileInputStream(file).use { it.readBytes() }.toString(StandardCharsets.UTF_8),
                SourceEntry::class.java
            )
        } catch (e: IOException) {
            // Read errors are logged only when the THEO_Cache tag is enabled; the caller always
            // gets null either way.
            if (Logger.isTagEnabled("THEO_Cache")) {
                val msg = "IOException reading from file: $path | message: ${e.message}"
                Log.e("THEO_Cache", msg)
                Logger.dispatchLog(Log.ERROR, "THEO_Cache", msg)
            }
            null
        } catch (e: JsonParseException) {
            // Incomplete json, as a write that failed partway leaves it.
            null
        }
    }

    override fun removeEntryWithKey(key: String) {
        // The superclass removal runs first, on the caller's thread, and only the directory
        // deletion is deferred.
        super.removeEntryWithKey(key)
        // remove task dir
        scope.launch {
            // The task directory is cachePath followed directly by key, the same form add builds
            // with the entry id.
            val taskPath = cachePath + key
            val file = File(taskPath)
            // If the directory is already gone, there is nothing to delete and the coroutine ends
            // quietly.
            if (!file.exists()) {
                return@launch
            }
            if (Logger.isTagEnabled("THEO_Cache")) {
                val msg = "${this@CachingTaskCollection.javaClass.simpleName} - removingTask: $taskPath"
                Log.v("THEO_Cache", msg)
                Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", msg)
            }
            FileUtils.deleteDirectory(file)
        }
    }

    /**
     * Converts [SourceEntry] to json,
     * and writes written json to a file.
     */
    override fun writeEntryToFile(
        pathname: String,
        entry: CacheEntry,
    ) {
        (entry as SourceEntry).let { sourceEntry ->
            scope.launch {
                // The cast above runs on the caller's thread, so an entry that is not a
                // SourceEntry throws ClassCastException there, before any coroutine starts.
                val file = File(pathname)
                // The mkdirs result is ignored; if the parents can't be made, FileOutputStream
                // fails with FileNotFoundException, which the IOException catch handles.
                file.parentFile?.mkdirs()
                try {
                    // Opening the stream truncates any existing file, so a rewrite replaces the
                    // old JSON. A write that stops partway leaves partial JSON, which
                    // getEntryFromFile then reads as null.
                    FileOutputStream(file).use { fos ->
                        val json = GsonProvider.toJson(sourceEntry)
                        fos.write(
                            json.toByteArray(StandardCharsets.UTF_8)
                        )
                        if (Logger.isTagEnabled("THEO_Cache")) {
                            val msg = "Writing to file completed: $pathname"
                            Log.v("THEO_Cache", msg)
                            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", msg)
                        }
                    }
                } catch (e: IOException) {
                    // The failure is only logged, and the caller is never told the entry was not
                    // saved.
                    if (Logger.isTagEnabled("THEO_Cache")) {
                        val msg = "IOException writing to file: $pathname | message: ${e.message}"
                        Log.e("THEO_Cache", msg)
                        Logger.dispatchLog(Log.ERROR, "THEO_Cache", msg)
                    }
                }
            }
        }
    }

    /**
     * Persists the given [SourceEntry] as json to a file
     * inside the directory of its task.
     */
    fun add(
        cachingTaskEntry: SourceEntry,
    ) {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val msg = "CachingTaskCollection add: ${cachingTaskEntry.id}"
            Log.v("THEO_Cache", msg)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", msg)
        }

        val id = cachingTaskEntry.id
        val hashedKey = HashUtils.md5(cachingTaskEntry.key)
        // For example, with cachePath "/c/", id "t1" and currentDir D, the file is "/c/t1/D/" plus
        // the md5 of the key. Equal keys give the same name, so adding an entry with the same id
        // and key again overwrites the earlier file.
        val path = cachePath + id + "/" + currentDir + "/" + hashedKey
        // The write runs in a coroutine on scope, so add returns before the file is written.
        scope.launch {
            val file = File(path)
            // Creates the id and currentDir directories on first use; without them the file can't
            // be opened.
            file.parentFile?.mkdirs()
            try {
                FileOutputStream(file).use { fos ->
                    val json = GsonProvider.toJson(cachingTaskEntry)
                    fos.write(
                        json.toByteArray(StandardCharsets.UTF_8)
                    )
                    if (Logger.isTagEnabled("THEO_Cache")) {
                        val msg = "Writing to file completed: $path"
                        Log.v("THEO_Cache", msg)
                        Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", msg)
                    }
                }
            } catch (e: IOException) {
                if (Logger.isTagEnabled("THEO_Cache")) {
                    val msg = "IOException writing to file: $path | message: ${e.message}"
                    Log.e("THEO_Cache", msg)
                    Logger.dispatchLog(Log.ERROR, "THEO_Cache", msg)
                }
            }
        }
    }
}
