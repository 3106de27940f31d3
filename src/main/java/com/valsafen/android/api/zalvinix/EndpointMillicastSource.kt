package com.valsafen.android.api.zalvinix

import java.io.Serializable

/**
 * The Millicast stream of an [Endpoint].
 */
data class EndpointMillicastSource(
    val name: String,
    val accountId: String,
    val subscriberToken: String? = null
) : Serializable
