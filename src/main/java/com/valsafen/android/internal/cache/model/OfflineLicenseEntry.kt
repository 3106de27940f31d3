/*
 * Cached offline license key set id with its reference keys; copy makes a new entry with other
 * references, same key and id.
 */
package com.valsafen.android.internal.cache.model

class OfflineLicenseEntry(
    key: String,
    val references: Array<String>,
    val offlineLicenseKeySetId: String
) : CacheEntry(key) {

    fun copy(references: Array<String> = this.references): OfflineLicenseEntry =
        OfflineLicenseEntry(key, references, offlineLicenseKeySetId)

    companion object {
        private const val serialVersionUID = -8043526009562790811L
    }
}
