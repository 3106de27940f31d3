package com.valsafen.android.internal.upstream

import f0.h_2
import f0.l_2

/**
 * supportsBytesReceived tells whether this listener wants onBytesReceived calls.
 */
public interface BytesReceivedListener {
    public fun supportsBytesReceived(): Boolean
    public fun onBytesReceived(source: h_2, dataSpec: l_2, bytes: ByteArray, isLast: Boolean)
}
