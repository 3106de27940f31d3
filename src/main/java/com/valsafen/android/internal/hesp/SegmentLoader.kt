package com.valsafen.android.internal.hesp

import D0.B_2
import f0.H_2
import f0.J_2
import java.io.IOException

class SegmentLoader(
  dataSourceFactory: f0.g_2,
  val dataSpec: f0.l_2,
  private val extractor: H0.o_2,
  transferListener: J_2,
  val trackFormat: androidx.media3.common.o_2,
  val trackSelection: androidx.media3.exoplayer.trackselection.t_2,
  val dataType: Int
)
  : B_2
{
  val dataSource: H_2
  val loadTaskId: Long
  // Volatile so a cancelLoad call from another thread is seen by the read loop.
  @Volatile
  private var loadCanceled: Boolean = false
  
  init {
    val upstream = dataSourceFactory.createDataSource()
    dataSource = H_2(upstream)
    // Shared counter that hands out unique load task ids
    loadTaskId = androidx.media3.exoplayer.source.u_2.b.getAndIncrement()
    // The listener is attached to the wrapped source, not to the wrapper
    upstream.addTransferListener(transferListener)
  }
  
  override fun cancelLoad() {
    loadCanceled = true
  }
  
  @Throws(IOException::class)
  override fun load() {
    try {
      H0.l_2(
        dataSource, 
        dataSpec.f, 
        dataSource.open(dataSpec)).also { input ->
          val positionHolder = H0.A_2()
          var result = 0
          // Reads until the extractor returns nonzero or cancellation is observed; cancel only
          // stops between reads.
          while (result == 0 && !loadCanceled) {
            result = extractor.read(input, positionHolder)
          }
        }
    } finally {
      // Runs even when open or a read throws.
      a0.d_2.d(dataSource)
    }
  }
  
}
