/*
 * Names four DRM key systems as plain constants with no data.
 */
package com.valsafen.android.api.contentprotection

enum class KeySystemId {
    WIDEVINE,
    PLAYREADY,
    CLEAR_KEY,
    FAIRPLAY
}
