package com.valsafen.android.internal.player.media3

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Data source implementation to overwrite meta data of data spec metadata objects passed in by the player.
 *
 * @param dataSource the wrapped data source.
 * @param metadata the meta data to set in the data spec metadata of each request.
 */
class MetadataDataSource(
    private val dataSource: DataSource,
    private val metadata: DataSpecMetadata,
) : DataSource {

    /**
     * Mutable factory: each created data source captures the dataType, trackType and
     * useForBandwidthMeasurement held at the moment createDataSource runs.
     */
    class MetadataDataSourceFactory(
        private val dataSourceFactory: DataSource.Factory,
    ) : DataSource.Factory {
        // 0: unknown data type
        var dataType: Int = 0
        // -1: unknown track type
        var trackType: Int = -1
        var useForBandwidthMeasurement: Boolean = false
        override fun createDataSource(): MetadataDataSource {
            val dataSource = dataSourceFactory.createDataSource()
            val metadata = DataSpecMetadata(dataType, trackType, useForBandwidthMeasurement)
            return MetadataDataSource(dataSource, metadata)
        }
    }

    override fun addTransferListener(transferListener: TransferListener) {
        dataSource.addTransferListener(transferListener)
    }

    override fun close() {
        dataSource.close()
    }

    override fun getResponseHeaders(): MutableMap<String, MutableList<String>> {
        return dataSource.responseHeaders
    }

    override fun getUri(): Uri? {
        return dataSource.uri
    }

    override fun open(dataSpec: DataSpec): Long {
        // customData of any other type is replaced, not merged.
        val dataSpecMetadata = dataSpec.customData as? DataSpecMetadata
        val newDataSpecMetadata = if (dataSpecMetadata != null) {
            // This source's known values take priority over those already on the spec. Example:
            // spec (1, 2, false) merged with (0, -1, true) gives (1, 2, true).
            dataSpecMetadata.merge(metadata)
        } else {
            metadata
        }
        val newDataSpec = dataSpec.buildUpon()
            .setCustomData(newDataSpecMetadata)
            .build()
        return dataSource.open(newDataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return dataSource.read(buffer, offset, length)
    }
}
