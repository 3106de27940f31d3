/*
 * Keeps one bandwidth value in memory and in session storage, as a JSON map keyed by network type
 * in which only DEFAULT is used. Reading decodes storage once and gives null for a missing or
 * expired entry. Writing updates memory on each call but persists at most once per throttle
 * interval.
 */
package com.valsafen.android.internal.upstream

import android.content.Context
import com.valsafen.android.internal.data.InternalSessionStorage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.json.Json
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class AvailableBandwidth(context: Context) {
    @Serializable
    enum class NetworkType {
        @SerialName("4g")
        FOUR_G,

        @SerialName("3g")
        THREE_G,

        @SerialName("2g")
        TWO_G,

        @SerialName("slow-2g")
        SLOW_TWO_G,

        @SerialName("default")
        DEFAULT
    }

    @Serializable
    data class NetworkMetadata(
        val availableBandwidth: Double,
        val storedTimestamp: Long,
    ) {
        /**
         * The entry expires once more than bandwidthValidityDuration has passed since
         * storedTimestamp.
         */
        fun hasExpired(): Boolean =
            (System.currentTimeMillis() - storedTimestamp).toDuration(DurationUnit.MILLISECONDS) > BandwidthConstants.bandwidthValidityDuration
    }

    private val sessionStorage: InternalSessionStorage = InternalSessionStorage(context)

    private var _storedBandwidth: Double? = null
    private var lastWriteTime = 0L
    var storedBandwidth: Double?
        get() {
            // A non-null cached value is returned without rereading storage, while a null result
            // rereads storage on the next access.
            if (this._storedBandwidth == null) {
                val raw = sessionStorage.getProperty(BandwidthConstants.sessionStorageProperty)
                if (raw != null) {
                    // Malformed stored JSON makes decodeFromString throw, and the getter does not
                    // catch it.
                    val json = Json.decodeFromString(
                        MapSerializer(
                            NetworkType.serializer(),
                            NetworkMetadata.serializer(),
                        ),
                        raw,
                    )

                    val networkInfo = json[NetworkType.DEFAULT]

                    this._storedBandwidth = if (networkInfo == null || networkInfo.hasExpired()) {
                        null
                    }  else {
                        networkInfo.availableBandwidth
                    }
                } else {
                    this._storedBandwidth = null
                }
            }
            return this._storedBandwidth
        }
        set(value) {
            // Null writes are ignored, so the cached value cannot be cleared through this setter.
            if (value == null) {
                return
            }
            this._storedBandwidth = value
            val now = System.currentTimeMillis()
            val durationSinceLastWrite = (now - lastWriteTime).toDuration(DurationUnit.MILLISECONDS)
            // lastWriteTime starts at zero, so the first write always persists. With writes at 0
            // s, 5 s and 11 s, the 5 s value stays in memory only and the 11 s one is stored.
            if (durationSinceLastWrite > BandwidthConstants.writeThrottleInterval) {
                val info = mapOf(
                    NetworkType.DEFAULT to NetworkMetadata(
                        availableBandwidth = value,
                        storedTimestamp = now,
                    )
                )

                val persisted = Json.encodeToString(
                    MapSerializer(
                        NetworkType.serializer(),
                        NetworkMetadata.serializer(),
                    ),
                    info,
                )
                sessionStorage.setProperty(BandwidthConstants.sessionStorageProperty, persisted)
                lastWriteTime = now
            }
        }
}
