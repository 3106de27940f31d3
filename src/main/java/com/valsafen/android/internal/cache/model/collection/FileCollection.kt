/*
 * Keeps serialized cache entries as files, one file per key, under the layout cachePath/<each
 * subdirectory>/currentDir/md5(key), and offers adding, lookup, filtering and removal across all
 * of those subdirectories. Reads go through scope.async and wait for their result, while writes
 * and deletions go through scope.launch and return at once. Because scope allows only one
 * coroutine to run at a time, file operations never overlap. Subclasses supply add and may
 * override how single files are read, written or removed.
 */
package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.cache.model.CacheEntry
import com.valsafen.android.internal.util.Condition
import com.valsafen.android.internal.util.FileUtils
import com.valsafen.android.internal.util.HashUtils
import com.valsafen.android.internal.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * A collection implementation that utilizes file system as the storage mechanism.
 */
internal abstract class FileCollection<E : CacheEntry>(
    protected val cachePath: String,
    protected val currentDir: String
) {

    /**
     * The scope that is used to execute file operations.
     * They run one at a time, in order, so two writes of one file can't interleave into invalid json.
     */
    val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /**
     * Subclasses turn the JSON text into an entry and store it, typically through
     * writeEntryToFile.
     */
    abstract fun add(jsonEntry: String)

    /**
     * Returns before any file is deleted, and only files inside each currentDir folder are
     * removed; the folders themselves remain.
     */
    fun clear() {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val logStatement = "${this::class.java.simpleName} - clear"
            Log.v("THEO_Cache", logStatement)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", logStatement)
        }
        // execute the file operation asynchronously
        scope.launch {
            // A null result from getDirectories, for example when cachePath does not exist, leaves
            // nothing to delete.
            val dirs: Array<File>? = FileUtils.getDirectories(cachePath)
            dirs?.forEach { targetDirectory ->
                val files: Array<File>? = FileUtils.getFiles(targetDirectory.path + "/" + currentDir + "/")
                // deleteFile queues its own coroutine on scope, so the actual deletions run only
                // after this scanning coroutine has finished.
                files?.forEach { file ->
                    deleteFile(file.path)
                }
            }
        }
    }

    /**
     * Suspends until the lookup has had its turn on scope.
     */
    suspend fun contains(key: String): Boolean {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val logStatement = "${this::class.java.simpleName} - contains: $key"
            Log.v("THEO_Cache", logStatement)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", logStatement)
        }

        // wait for the file operation to complete
        return try {
            getEntryWithKey(key) != null
        } catch (t: Throwable) {
            // Any exception raised by the lookup is reported as absent rather than passed on to
            // the caller.
            false
        }
    }

    /**
     * Reads every entry file under every subdirectory on scope and returns the entries that pass
     * condition, in directory and file order.
     */
    suspend fun filter(condition: Condition<E>): List<E> {
        return scope.async {
            // Missing directory listings become empty sequences, so a cache with nothing in it
            // yields an empty list.
            val dirs: Array<File>? = FileUtils.getDirectories(cachePath)
            (dirs?.asSequence() ?: emptySequence())
                .flatMap { dir ->
                    val files: Array<File>? = FileUtils.getFiles(dir.path + "/" + currentDir + "/")
                    (files?.asSequence() ?: emptySequence()).mapNotNull {
                        // A file that is missing or cannot be deserialized gives null here and is
                        // dropped, so corrupt files never reach condition.
                        getEntryFromFile(it.path)
                    }
                }
                .filter {
                    condition.check(it)
                }
                .toList()
        }.await()
    }

    suspend fun filterByKey(key: String): List<E> {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val logStatement = "${this::class.java.simpleName} - filterByKey: $key"
            Log.v("THEO_Cache", logStatement)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", logStatement)
        }
        // Compares the key stored inside each entry rather than the file name, so every file is
        // read.
        return filter(Condition<E> { entry -> entry.key == key })
    }

    suspend fun getAll(): List<E> {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val logStatement = "${this::class.java.simpleName} - getAll"
            Log.v("THEO_Cache", logStatement)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", logStatement)
        }
        // matches every entry in the directory
        return filter(Condition<E> { true })
    }

    /**
     * Deserializes a single entry with Java object serialization. A missing file gives null
     * without logging, and read or class-resolution failures are logged and also give null.
     */
    open fun getEntryFromFile(path: String): E? {
        val file = File(path)
        return if (!file.exists()) {
            // The return inside both use blocks leaves the function directly, after use has closed
            // the object stream and then the file stream.
            null
        } else try {
            // open the file
            FileInputStream(file).use { fileIn ->
                // read the file
                ObjectInputStream(fileIn).use { inputStream ->
                    @Suppress("UNCHECKED_CAST")
                    return inputStream.readObject() as E
                }
            }
        } catch (e: IOException) {
            if (Logger.isTagEnabled("THEO_Cache")) {
                val errorMessage = "IOException reading from file: $path | message: ${e.message}"
                Log.e("THEO_Cache", errorMessage)
                Logger.dispatchLog(Log.ERROR, "THEO_Cache", errorMessage)
            }
            null
        } catch (e: ClassNotFoundException) {
            if (Logger.isTagEnabled("THEO_Cache")) {
                val errorMessage = "ClassNotFoundException reading from file: $path | message: ${e.message}"
                Log.e("THEO_Cache", errorMessage)
                Logger.dispatchLog(Log.ERROR, "THEO_Cache", errorMessage)
            }
            null
        }
    }

    /**
     * Looks in each subdirectory in turn for the file named md5(key) and returns the first one
     * that can be read, or null if none can.
     */
    suspend fun getEntryWithKey(key: String): E? {
        return scope.async {
            if (Logger.isTagEnabled("THEO_Cache")) {
                val logStatement = "${this@FileCollection::class.java.simpleName} - getEntryWithKey: $key"
                Log.v("THEO_Cache", logStatement)
                Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", logStatement)
            }
            val dirs: Array<File>? = FileUtils.getDirectories(cachePath)
            // Stops at the first hit. If two subdirectories hold the same key, only the one listed
            // first by getDirectories is returned.
            dirs?.firstNotNullOfOrNull { dir ->
                getEntryFromFile(dir.path + "/" + currentDir + "/" + HashUtils.md5(key))
            }
        }.await()
    }

    /**
     * Deletes the file for key from every subdirectory, not only the first one that holds it, and
     * returns before the deletion happens.
     */
    open fun removeEntryWithKey(key: String) {
        if (Logger.isTagEnabled("THEO_Cache")) {
            val logStatement = "${this::class.java.simpleName} - remove: $key"
            Log.v("THEO_Cache", logStatement)
            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", logStatement)
        }
        scope.launch {
            val dirs: Array<File>? = FileUtils.getDirectories(cachePath)
            dirs?.forEach { targetDirectory ->
                deleteFile(targetDirectory.path + "/" + currentDir + "/" + HashUtils.md5(key))
            }
        }
    }

    /**
     * Serializes entry to pathname on scope. Callers build pathname the same way getEntryWithKey
     * does, so the entry can be found again.
     */
    open fun writeEntryToFile(pathname: String, entry: CacheEntry) {
        // write the cache entry to a file asynchronously
        scope.launch {
            val file = File(pathname)
            // Creates the currentDir folder on the first write. Any failure to create it shows up
            // as an IOException when the stream is opened.
            file.parentFile?.mkdirs()
            // FileOutputStream truncates an existing file, so writing the same key again replaces
            // the earlier entry. An entry that is not serializable raises an IOException, which is
            // logged here.
            try {
                // open the file
                FileOutputStream(file).use { fileOut ->
                    // write to the file
                    ObjectOutputStream(fileOut).use { outStream ->
                        outStream.writeObject(entry)
                        if (Logger.isTagEnabled("THEO_Cache")) {
                            val logStatement = "Writing to file completed: $pathname"
                            Log.v("THEO_Cache", logStatement)
                            Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", logStatement)
                        }
                    }
                }
            } catch (e: IOException) {
                if (Logger.isTagEnabled("THEO_Cache")) {
                    val errorMessage = "IOException writing to file: $pathname | message: ${e.message}"
                    Log.e("THEO_Cache", errorMessage)
                    Logger.dispatchLog(Log.ERROR, "THEO_Cache", errorMessage)
                }
            }
        }
    }

    /**
     * Is safe to call for a path that does not exist, because the existence check turns it into a
     * no-op.
     */
    fun deleteFile(path: String) {
        scope.launch {
            val file = File(path)
            if (file.exists()) {
                try {
                    // The Boolean that delete returns is not checked.
                    file.delete()
                    if (Logger.isTagEnabled("THEO_Cache")) {
                        val logStatement = "Deleting from file completed: $path"
                        Log.v("THEO_Cache", logStatement)
                        Logger.dispatchLog(Log.VERBOSE, "THEO_Cache", logStatement)
                    }
                } catch (e: SecurityException) {
                    if (Logger.isTagEnabled("THEO_Cache")) {
                        val errorMessage = "SecurityException deleting file: $path | message: ${e.message}"
                        Log.e("THEO_Cache", errorMessage)
                        Logger.dispatchLog(Log.ERROR, "THEO_Cache", errorMessage)
                    }
                }
            }
        }
    }

}
