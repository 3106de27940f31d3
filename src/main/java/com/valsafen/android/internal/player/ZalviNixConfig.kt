/*
 * Holds timing limits and retry counts for the player integration, plus the channel parameter key
 * that SetSourceCoroutine looks up.
 */
package com.valsafen.android.internal.player

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

internal val CHECK_LIVE_INTERVAL = 15.seconds
internal val RECOVERY_SEEK_WINDOW = 5.minutes
internal val MAX_ALLOWED_STALL_TIME = 5.seconds
private const val MAX_CONSECUTIVE_ERRORS = 5
private const val MAX_AMOUNT_RECOVERY_SEEKS = 3

private const val USE_MODERN_HTTP_ANDROID = "useModernHttpAndroid"
