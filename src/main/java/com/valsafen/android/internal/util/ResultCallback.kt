package com.valsafen.android.internal.util

/**
 * Receives the result of an asynchronous operation once it finished.
 */
fun interface ResultCallback<in T> {
    fun onResult(result: T)
}
