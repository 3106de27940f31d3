/*
 * Pairs a server time with the local elapsed-realtime it corresponds to.
 */
package com.valsafen.android.internal.hesp

import kotlin.time.Duration

internal data class ReferenceTimes(val serverTime: Duration, val localTime: Duration)
