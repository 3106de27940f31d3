package com.valsafen.android.api.abr

/**
 * @property bitrate the bandwidth estimate, in bits per second, that [AbrStrategyType.BANDWIDTH]
 * starts from instead of the measured one.
 */
data class AbrStrategyMetadata(val bitrate: Long? = null)
