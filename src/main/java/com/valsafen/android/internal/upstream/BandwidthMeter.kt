package com.valsafen.android.internal.upstream

import android.os.Handler
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter.EventListener

/**
 * A backend of SourceBandwidthMeter: a bandwidth meter that is also fed the transfers and, when
 * it supports it, the received bytes.
 */
internal interface BandwidthMeter : TransferListener, BytesReceivedListener {
    val bitrateEstimate: Long
    val transferListener: TransferListener?
    val timeToFirstByteEstimateUs: Long
    fun addEventListener(eventHandler: Handler, eventListener: EventListener)
    fun removeEventListener(eventListener: EventListener)
}
