/*
 * Loads one media segment as a task for the player's Loader. It opens the request through a
 * byte-counting wrapper and passes the data to the given extractor until the extractor returns
 * something other than continue, or until the load is cancelled. The getters expose the request,
 * source, task id, format, selection and data type so that load callbacks can report on the
 * finished load. cancelLoad may run on another thread, so the flag it sets is volatile and is
 * checked between extractor reads.
 */
package com.valsafen.android.internal.hesp

import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.StatsDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.PositionHolder
import java.io.IOException

class SegmentLoader(
  dataSourceFactory: DataSource.Factory,
  private val dataSpec: DataSpec,
  private val extractor: Extractor,
  transferListener: TransferListener,
  private val trackFormat: Format,
  private val trackSelection: ExoTrackSelection,
  private val dataType: Int
)
  : Loader.Loadable
{
  private val dataSource: StatsDataSource
  private val loadTaskId: Long
  @Volatile
  private var loadCanceled: Boolean = false
  
  init {
    val upstream = dataSourceFactory.createDataSource()
    dataSource = StatsDataSource(upstream)
    // Shared counter that hands out unique load task ids
    loadTaskId = LoadEventInfo.getNewId()
    // The listener is attached to the wrapped source, not to the wrapper
    upstream.addTransferListener(transferListener)
  }
  
  // Read by HespChunkSource's load callbacks.
  fun getDataSpec(): DataSpec = dataSpec
  fun getDataSource(): StatsDataSource = dataSource
  fun getLoadTaskId(): Long = loadTaskId
  fun getTrackFormat(): Format = trackFormat
  fun getTrackSelection(): ExoTrackSelection = trackSelection
  fun getDataType(): Int = dataType

  override fun cancelLoad() {
    loadCanceled = true
  }
  
  @Throws(IOException::class)
  override fun load() {
    try {
      // The input starts at dataSpec.position, so the positions the extractor sees are absolute
      // within the resource; the length is whatever open returns.
      DefaultExtractorInput(
        dataSource, 
        dataSpec.position, 
        dataSource.open(dataSpec)).also { input ->
          val positionHolder = PositionHolder()
          var result = Extractor.RESULT_CONTINUE
          // Cancellation only takes effect between reads. Any non-continue result, such as end of
          // input or a seek request, ends the loop.
          while (result == Extractor.RESULT_CONTINUE && !loadCanceled) {
            result = extractor.read(input, positionHolder)
          }
        }
    } finally {
      // Closing in finally releases the source even when open or a read throws, and the exception
      // still propagates.
      DataSourceUtil.closeQuietly(dataSource)
    }
  }
  
}
