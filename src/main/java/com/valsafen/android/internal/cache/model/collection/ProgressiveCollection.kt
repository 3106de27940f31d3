package com.valsafen.android.internal.cache.model.collection

import android.util.Log
import com.valsafen.android.internal.util.FileUtils
import com.valsafen.android.internal.util.HashUtils
import com.valsafen.android.internal.util.LoggerImpl
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Keeps progressive media as raw byte files, one per key, under cachePath/taskId/media/ with the
 * MD5 of the key as file name. Callers first get a File from createFile and then grow it with
 * repeated append calls. Lookups and removals do not know the task id, so they scan every
 * subdirectory of cachePath for the same hashed name. All file I/O runs on the IO dispatcher in
 * one shared scope, and each suspend method waits for its work except the per-file deletes.
 */
internal class ProgressiveCollection(private val cachePath: String) {
    private val currentDir = "media"
    // A supervisor job, so one failed write or scan does not cancel every later operation.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun createFile(taskId: String, key: String): File {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "ProgressiveCollection createFile: $key"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        // cachePath is joined without a separator, so it must end in '/' for taskId to become a
        // subdirectory. Only the parent directories are made here; the returned File is not
        // created, and the mkdirs result is not checked.
        val file = File(cachePath + taskId + '/' + currentDir + '/' + HashUtils.md5(key))
        file.parentFile?.mkdirs()
        return file
    }

    suspend fun append(file: File, bytes: ByteArray?) {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "ProgressiveCollection append: ${file.path}"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        // Awaiting the async job keeps the caller suspended until the write returns, so successive
        // appends from one coroutine finish in call order.
        scope.async {
            FileUtils.write(file, bytes, true)
        }.await()
    }

    suspend fun getPathWithKey(key: String): String? {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "ProgressiveCollection - getPathWithKey: $key"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        // Returns the first directory, in the order getDirectories gives them, that holds media/
        // plus the hashed key; if cachePath lists no directories or none holds the file, the
        // result is null.
        return scope.async {
            val refs = FileUtils.getDirectories(cachePath)
            if (refs != null) {
                for (ref in refs) {
                    val path = ref.path + '/' + currentDir + '/' + HashUtils.md5(key)
                    if (File(path).exists()) {
                        return@async path
                    }
                }
            }
            null
        }.await()
    }

    suspend fun removeWithKey(key: String) {
        if (LoggerImpl.isTagEnabled("THEO_Cache")) {
            val message = "ProgressiveCollection - remove: $key"
            Log.v("THEO_Cache", message)
            LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        // The await covers only the directory scan and the scheduling of deletes, so this can
        // return while the files still exist, and an immediate getPathWithKey may still find one.
        scope.async {
            val refs = FileUtils.getDirectories(cachePath) ?: return@async
            for (ref in refs) {
                val progressivePath = ref.path + '/' + currentDir + '/' + HashUtils.md5(key)
                removeFromFile(progressivePath)
            }
        }.await()
    }

    // Deletion runs in the background; callers do not wait for it.
    private fun removeFromFile(path: String) {
        scope.launch {
            val file = File(path)
            if (!file.exists()) {
                return@launch
            }
            try {
                // The Boolean from delete is not checked before the completion message is logged,
                // and SecurityException is the only exception caught.
                file.delete()
                if (LoggerImpl.isTagEnabled("THEO_Cache")) {
                    val message = "Deleting from file completed: $path"
                    Log.v("THEO_Cache", message)
                    LoggerImpl.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
                }
            } catch (e: SecurityException) {
                if (LoggerImpl.isTagEnabled("THEO_Cache")) {
                    val message = "SecurityException deleting file: $path | message: ${e.message}"
                    Log.e("THEO_Cache", message)
                    LoggerImpl.dispatchLog(Log.ERROR, "THEO_Cache", message)
                }
            }
        }
    }
}
