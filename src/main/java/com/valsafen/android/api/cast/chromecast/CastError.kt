package com.valsafen.android.api.cast.chromecast

/**
 * Why casting failed.
 */
data class CastError(val errorCode: String, val description: String)
