/*
 * Fetches one distribution per call on an IO scope and returns it as a Deferred, so callers await
 * either the result or the thrown exception. The SupervisorJob keeps one failed request from
 * cancelling the others in the scope.
 */
package com.valsafen.android.internal.zalvinix

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.zalvinix.model.channel.AccountLockedException
import com.valsafen.android.internal.zalvinix.model.channel.Distribution
import com.valsafen.android.internal.zalvinix.model.channel.DistributionDeletedException
import com.valsafen.android.internal.zalvinix.model.channel.DistributionNotFoundException
import com.valsafen.android.internal.zalvinix.model.channel.Publication
import com.valsafen.android.internal.zalvinix.model.channel.mapToDistribution
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import java.io.IOException
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the distribution API at [baseUrl] (a setting: the API's address is not part of the
 * SDK). GET {baseUrl}/distributions/{id} answers a distribution, or a publication (it has a
 * "mode"), which is mapped to one; 404 means not found, 410 deleted and 423 a locked account.
 */
internal class DistributionService(private val network: NetworkClient, private val baseUrl: String) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getDistribution(id: String, headers: Map<String, String>): Deferred<Distribution> = scope.async {
        // Trailing slashes are trimmed from baseUrl and the id is form-encoded, so a baseUrl
        // ending in "api/" with id "a b" gives "api/distributions/a+b".
        val url = URL("${baseUrl.trimEnd('/')}/distributions/${URLEncoder.encode(id, "UTF-8")}")
        // use closes the request after the body is read or when any exception is thrown.
        network.createInterceptableRequest("GET", url, headers).use { request ->
            val response = request.open()
            when (response.status) {
                404 -> throw DistributionNotFoundException()
                410 -> throw DistributionDeletedException()
                423 -> throw AccountLockedException()
                // The specific codes match first; any other status outside 2xx, such as 500, fails
                // here before the body is read.
                !in 200..299 -> throw IOException("Distribution request failed with status ${response.status}")
            }
            // The whole body is decoded as UTF-8 and must be a JSON object, or asJsonObject
            // throws.
            val json = JsonParser.parseString(String(response.getBody(), Charsets.UTF_8)).asJsonObject
            val distribution = if (json.has("mode")) {
                Gson().fromJson(json, Publication::class.java).mapToDistribution()
            } else {
                Gson().fromJson(json, Distribution::class.java)
            }
            // A 2xx body flagged as deleted fails the same way as status 410.
            if (distribution.deleted) throw DistributionDeletedException()
            distribution
        }
    }
}
