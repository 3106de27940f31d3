/*
 * A serializable number stored as value divided by scale.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
data class ScaledValue(
    val value: Long,
    val scale: Int = 1
) {
    /**
     * For example, value 1500 with scale 1000 gives 1.5.
     */
    fun toNumber(): Double = value.toDouble() / scale.toDouble()
}
