/*
 * Exception carrying a fixed message saying the distribution got deleted.
 */
package com.valsafen.android.internal.zalvinix.model.channel

internal class DistributionDeletedException : Exception("The distribution got deleted")
