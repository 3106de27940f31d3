package com.valsafen.android.internal.util

import com.valsafen.android.api.util.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The SDK's logger: callers check isTagEnabled before building a message, then log it to logcat
 * and hand it to dispatchLog.
 */
object LoggerImpl : Logger {

    private val enabledTags = CopyOnWriteArraySet<String>()
    private val tagEnabledListeners = CopyOnWriteArrayList<TagEnabledListener>()

    fun isTagEnabled(tag: String): Boolean = enabledTags.contains(tag)

    override fun enableTag(tag: String) {
        if (enabledTags.add(tag)) {
            tagEnabledListeners.forEach { it.onTagEnabled(tag) }
        }
    }

    override fun disableTag(tag: String) {
        if (enabledTags.remove(tag)) {
            tagEnabledListeners.forEach { it.onTagDisabled(tag) }
        }
    }

    fun addTagEnabledListener(listener: TagEnabledListener) {
        tagEnabledListeners.addIfAbsent(listener)
    }

    fun removeTagEnabledListener(listener: TagEnabledListener) {
        tagEnabledListeners.remove(listener)
    }

    /**
     * Hands a message of an enabled tag on; level is an android.util.Log priority.
     */
    fun dispatchLog(level: Int, tag: String, message: String) {
    }
}
