/*
 * Fixed time-update interval of 250 milliseconds, declared at package level.
 */
package com.valsafen.android.internal.player

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

internal val timeUpdateInterval: Duration = 250.milliseconds
