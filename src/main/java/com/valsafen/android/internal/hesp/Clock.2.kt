package com.valsafen.android.internal.hesp

import android.os.SystemClock
import com.valsafen.android.internal.network.http.HttpRequest
import com.valsafen.android.internal.network.urlconnection.UrlConnectionClientFactory
import java.net.URL
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal val SYNC_REFRESH_TIME = 10.toDuration(DurationUnit.MINUTES)
/**
 * A round trip above this gets one more try, and the second result is kept whatever its rtt.
 */
private val RTT_THRESHOLD = 20.toDuration(DurationUnit.MILLISECONDS)


suspend fun getServerTimeMs(url: URL): ServerTimes {
    // Read before the request, so the rtt covers both the connect and the response.
    val now = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS)
    val request: HttpRequest = UrlConnectionClientFactory("GET", url, mutableMapOf())
    val response = request.open()
    val rtt = SystemClock.elapsedRealtime().toDuration(DurationUnit.MILLISECONDS) - now

    val body = String(response.getBody())
    val timeOnTimeSource = body.toDouble().seconds

    return ServerTimes(now = now, rtt = rtt, timeOnTimeSource = timeOnTimeSource)
}

private suspend fun calculateReferenceTimes(url: URL): ReferenceTimes {
    var serverTimes = getServerTimeMs(url)
    // A slow round trip gives a poor estimate, so measure once more.
    if (serverTimes.rtt > RTT_THRESHOLD) {
        serverTimes = getServerTimeMs(url)
    }
    val (now, rtt, timeOnTimeSource) = serverTimes
    // Server time at the moment the request was sent.
    return ReferenceTimes(timeOnTimeSource - rtt / 2, now)
}
