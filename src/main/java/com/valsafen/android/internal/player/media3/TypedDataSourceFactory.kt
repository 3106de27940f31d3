/*
 * Adapts a plain data source factory for HLS: each data source it creates is a MetadataDataSource
 * tagging requests with the requested data type, track type -1 and the bandwidth flag false.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.hls.HlsDataSourceFactory

internal class TypedDataSourceFactory(private val dataSourceFactory: DataSource.Factory) :
    HlsDataSourceFactory {

    override fun createDataSource(dataType: Int): DataSource {
        val dataSource = dataSourceFactory.createDataSource()
        val metadata = DataSpecMetadata(dataType = dataType)
        return MetadataDataSource(dataSource, metadata)
    }
}
