package com.valsafen.android.internal.hesp

import kotlinx.coroutines.CoroutineScope

class ClockUpdateCoroutine(private val clock: Clock) {

    // Runs the clock's update loop within the given scope
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends the caller until clock.updateLoop() returns.
        clock.updateLoop()
    }
}
