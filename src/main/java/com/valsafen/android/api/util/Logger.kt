package com.valsafen.android.api.util

/**
 * The SDK's log switch: messages of a tag are logged only while that tag is enabled.
 */
interface Logger {
    fun enableTag(tag: String)

    fun disableTag(tag: String)
}
