/*
 * Cached HTTP response with its key, reference keys, location and response URLs and body text;
 * copy changes only the references and keeps the rest.
 */
package com.valsafen.android.internal.cache.model

class HttpResponseEntry(
    key: String,
    val references: Array<String>,
    val locationURL: String,
    val responseURL: String,
    val data: String
) : CacheEntry(key) {

    fun copy(references: Array<String> = this.references): HttpResponseEntry =
        HttpResponseEntry(key, references, locationURL, responseURL, data)

    companion object {
        private const val serialVersionUID = -6986333225816111669L
    }
}
