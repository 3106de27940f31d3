/*
 * Estimates how far local elapsed-realtime is from a time server's clock. create makes the first
 * estimate before the Clock exists, so serverOffset works at once. A background coroutine then
 * replaces the volatile ReferenceTimes every SYNC_REFRESH_TIME until destroy cancels its scope.
 * Each estimate times one HTTP GET and measures once more if the round trip exceeds RTT_THRESHOLD.
 */
package com.valsafen.android.internal.hesp

import android.os.SystemClock
import com.valsafen.android.internal.network.http.HttpRequest
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory
import java.net.URL
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/**
 * referenceTimes is volatile because the update coroutine on Dispatchers.Default writes it while
 * other threads read serverOffset.
 */
class Clock private constructor(@Volatile private var referenceTimes: ReferenceTimes, private val timeServer: URL) {

    companion object {
        /**
         * If the URL is malformed or the first fetch fails, the exception propagates and no Clock
         * is built.
         */
        suspend fun create(timeserver: String): Clock {
            val url = URL(timeserver)

            val referenceTimes = calculateReferenceTimes(url)
            return Clock(referenceTimes, url)
        }
    }

    private val scope = CoroutineScope(Dispatchers.Default)

    init {
        scope.launch { updateLoop() }
    }

    fun destroy() {
        scope.cancel()
    }

    internal suspend fun updateLoop() {
        while (true) {
            // The delay comes first, so the first refresh happens one interval after construction.
            delay(SYNC_REFRESH_TIME)
            try {
                referenceTimes = calculateReferenceTimes(timeServer)
            } catch (e: Exception) {
                continue // use old reference times until success
            }
        }
    }

    /**
     * Local minus server time, e.g. local 100 s and server 40 s give 60 s.
     */
    val serverOffset: Duration
        get() = referenceTimes.localTime - referenceTimes.serverTime

}

internal val SYNC_REFRESH_TIME = 10.toDuration(DurationUnit.MINUTES)
private val RTT_THRESHOLD = 20.toDuration(DurationUnit.MILLISECONDS)


suspend fun getServerTimes(url: URL): ServerTimes {
    val now = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
    val request: HttpRequest = UrlConnectionClientFactory("GET", url, mutableMapOf())
    val response = request.open()
    // The round-trip time covers only open(), not reading the body.
    val rtt = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS) - now

    val body = String(response.getBody())
    // The body must be decimal seconds; anything else throws NumberFormatException.
    val timeOnTimeSource = body.toDouble().seconds

    return ServerTimes(now = now, rtt = rtt, timeOnTimeSource = timeOnTimeSource)
}

private suspend fun calculateReferenceTimes(url: URL): ReferenceTimes {
    var serverTimes = getServerTimes(url)
    // A slow round trip gives a poor estimate, so measure once more.
    if (serverTimes.rtt > RTT_THRESHOLD) {
        // The second measurement is kept even if its round trip is also slow.
        serverTimes = getServerTimes(url)
    }
    val (now, rtt, timeOnTimeSource) = serverTimes
    // Server time at the moment the request was sent.
    return ReferenceTimes(timeOnTimeSource - rtt / 2, now)
}
