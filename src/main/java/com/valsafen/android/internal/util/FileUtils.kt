package com.valsafen.android.internal.util

import java.io.File
import java.io.FileOutputStream

object FileUtils {

    /**
     * The subdirectories of path, or null when path is not a readable directory.
     */
    @JvmStatic
    fun getDirectories(path: String): Array<File>? = File(path).listFiles { file -> file.isDirectory }

    /**
     * The plain files in path, or null when path is not a readable directory.
     */
    @JvmStatic
    fun getFiles(path: String): Array<File>? = File(path).listFiles { file -> file.isFile }

    @JvmStatic
    fun deleteDirectory(directory: File): Boolean = directory.deleteRecursively()

    /**
     * Writes bytes to the file, appending or replacing its content. Null bytes write nothing.
     */
    @JvmStatic
    fun write(file: File, bytes: ByteArray?, append: Boolean) {
        FileOutputStream(file, append).use { stream ->
            bytes?.let { stream.write(it) }
        }
    }
}
