package com.valsafen.android.api.error

/**
 * A failure of the player, with the [ErrorCode] that classifies it.
 */
open class ValsaFenException @JvmOverloads constructor(
    val code: ErrorCode,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
