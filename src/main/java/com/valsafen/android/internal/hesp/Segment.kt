/*
 * A serializable segment whose time bounds may be omitted and then default to null.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
data class Segment(
    val id: Int,
    val timeBounds: String? = null
)
