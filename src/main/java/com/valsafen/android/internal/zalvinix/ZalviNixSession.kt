package com.valsafen.android.internal.zalvinix

import java.util.UUID

/**
 * The viewing session a ZalviNix integration reports with its discovery calls: a fresh id per
 * integration, with the external session and user ids an app may have.
 */
internal class ZalviNixSession(
    val sessionId: String = UUID.randomUUID().toString(),
    val externalSessionId: String? = null,
    val userId: String? = null,
)
