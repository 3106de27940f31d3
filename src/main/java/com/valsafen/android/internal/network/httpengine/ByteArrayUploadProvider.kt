/*
 * Feeds a fixed byte array to the platform HTTP engine as a request body. A cursor advances across
 * reads and goes back to zero on rewind.
 */
package com.valsafen.android.internal.network.httpengine

import android.net.http.UploadDataProvider
import android.net.http.UploadDataSink
import compat.EngineHelpers
import java.nio.ByteBuffer
import kotlin.math.min

internal class ByteArrayUploadProvider(private val data: ByteArray) : UploadDataProvider() {

  private var position = 0

  override fun getLength(): Long {
    return data.size.toLong()
  }

  override fun read(uploadDataSink: UploadDataSink, byteBuffer: ByteBuffer) {
    // Copies as much as the sink buffer has room for. For example, with 100 bytes free and 250
    // left, it copies 100 and the cursor moves to 100.
    val dataChunkSize = min(byteBuffer.remaining(), data.size - position)
    byteBuffer.put(data, position, dataChunkSize)
    position += dataChunkSize
    EngineHelpers.notifyReadSucceeded(uploadDataSink)
  }

  override fun rewind(uploadDataSink: UploadDataSink) {
    position = 0
    uploadDataSink.onRewindSucceeded()
  }
}
