package com.valsafen.android.api.source

import java.io.Serializable

/**
 * @property maxBitrate the highest bitrate the player selects, in bits per second.
 */
data class SourceAbrConfiguration(val maxBitrate: Long? = null) : Serializable
