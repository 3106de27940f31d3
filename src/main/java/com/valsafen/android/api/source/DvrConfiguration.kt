package com.valsafen.android.api.source

import java.io.Serializable

/**
 * Live playback with a seekable window of [windowSize] seconds behind the live point.
 */
data class DvrConfiguration(val windowSize: Double) : Serializable
