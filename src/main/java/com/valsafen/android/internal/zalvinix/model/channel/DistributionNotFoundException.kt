/*
 * Exception carrying a fixed message saying the distribution could not be found.
 */
package com.valsafen.android.internal.zalvinix.model.channel

internal class DistributionNotFoundException : Exception("The distribution could not be found")
