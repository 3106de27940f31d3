/*
 * Serializable holder pairing a Long index with a Long offset.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
data class HespEmsgInitData(
    val index: Long,
    val offset: Long
)
