/*
 * Serializable protection entry with a required schemeId and an optional pssh.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
data class SwitchingSetProtectionSystem(
    val pssh: String? = null,
    val schemeId: String,
)
