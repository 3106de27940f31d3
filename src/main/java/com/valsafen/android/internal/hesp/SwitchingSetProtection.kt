/*
 * Serializable protection settings listing systems, with the scheme type defaulting to "cbcs" when
 * omitted.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
data class SwitchingSetProtection(
    val type: String = "cbcs",
    val systems: List<SwitchingSetProtectionSystem>
)
