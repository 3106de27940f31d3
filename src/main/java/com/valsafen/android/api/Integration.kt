package com.valsafen.android.api

/**
 * An integration added to a player; a player holds at most one of each [type].
 */
interface Integration {
    val type: IntegrationType
}
