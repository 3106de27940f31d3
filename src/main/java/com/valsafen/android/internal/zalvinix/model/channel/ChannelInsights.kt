/*
 * Holds the nullable enabled flag stored in a Publication's insights field.
 */
package com.valsafen.android.internal.zalvinix.model.channel

internal data class ChannelInsights(
    val enabled: Boolean?,
)
