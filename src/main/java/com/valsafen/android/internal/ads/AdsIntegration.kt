package com.valsafen.android.internal.ads

import com.valsafen.android.api.Integration

/**
 * An integration that plays ads; the player's AdsController holds it.
 */
interface AdsIntegration : Integration
