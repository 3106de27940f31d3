/*
 * Declares a callback for the raw bytes a DataSource reads for a DataSpec, with isLast flagging
 * the final chunk.
 */
package com.valsafen.android.internal.upstream

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

public interface BytesReceivedListener {
    public fun supportsBytesReceived(): Boolean
    public fun onBytesReceived(source: DataSource, dataSpec: DataSpec, bytes: ByteArray, isLast: Boolean)
}
