package com.valsafen.android.internal.hesp

import java.net.URL
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Clock private constructor(private var referenceTimes: ReferenceTimes, private val timeServer: URL) {

    companion object {
        suspend fun create(timeserver: String): Clock {
            val url = URL(timeserver)

            val referenceTimes = calculateReferenceTimes(url)
            return Clock(referenceTimes, url)
        }
    }

    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Must stay below the scope declaration, because property initializers and init blocks run in
     * order.
     */
    init {
        scope.launch { updateLoop() }
    }

    fun destroy() {
        scope.cancel()
    }

    /**
     * Refreshes until destroy cancels the scope; a failed refresh keeps the previous reference
     * times.
     */
    private suspend fun updateLoop() {
        while (true) {
            delay(SYNC_REFRESH_TIME)
            try {
                referenceTimes = calculateReferenceTimes(timeServer)
            } catch (e: Exception) {
                continue // use old reference times until success
            }
        }
    }

    /**
     * Local minus server time; for example, local 10s and server 7s give 3s.
     */
    val serverOffset: Duration
        get() = referenceTimes.localTime - referenceTimes.serverTime

}
