/*
 * Wraps the default DASH chunk source factory so that its data sources are MetadataDataSource
 * instances that tag each request with a data type and a track type. The subtitle and codec
 * settings are forwarded to the default factory, but each setter returns this wrapper, so a
 * builder chain keeps configuring the wrapper. Before each chunk source is created, the shared
 * metadata factory is set to the media data type and to that call's track type, and only then does
 * the call go to the default factory. Because those values live in fields of one shared factory, a
 * data source is tagged with whatever the fields hold at the moment it is created.
 */
package com.valsafen.android.internal.player.media3

import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.dash.BaseUrlExclusionList
import androidx.media3.exoplayer.dash.DashChunkSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.dash.PlayerEmsgHandler
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoaderErrorThrower
import androidx.media3.extractor.text.SubtitleParser

/**
 * Implementation of [DashChunkSource.Factory] to preconfigure the data source
 * with a certain dataType for all instances.
 */
internal class DashChunkSourceFactory(dataSourceFactory: DataSource.Factory) : DashChunkSource.Factory {

    /**
     * Wraps the caller's factory, and the default factory below is given this wrapper, so the data
     * sources it creates come from here; its dataType and trackType fields are overwritten on
     * every createDashChunkSource call.
     */
    private val dataSourceFactory = MetadataDataSource.MetadataDataSourceFactory(dataSourceFactory)
    private val chunkSourceFactory: DashChunkSource.Factory = DefaultDashChunkSource.Factory(this.dataSourceFactory)

    /**
     * This is a pure pass-through, so the text format is decided entirely by the default factory.
     */
    override fun getOutputTextFormat(sourceFormat: Format): Format =
        chunkSourceFactory.getOutputTextFormat(sourceFormat)

    /**
     * The setting is forwarded to the inner factory, and returning this wrapper instead of the
     * inner factory keeps later chained calls on the wrapper.
     */
    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): DashChunkSource.Factory {
        chunkSourceFactory.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
        return this
    }

    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): DashChunkSource.Factory {
        chunkSourceFactory.setSubtitleParserFactory(subtitleParserFactory)
        return this
    }

    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(flags: Int): DashChunkSource.Factory {
        chunkSourceFactory.experimentalSetCodecsToParseWithinGopSampleDependencies(flags)
        return this
    }

    override fun createDashChunkSource(
        manifestLoaderErrorThrower: LoaderErrorThrower,
        manifest: DashManifest,
        baseUrlExclusionList: BaseUrlExclusionList,
        periodIndex: Int,
        adaptationSetIndices: IntArray,
        trackSelection: ExoTrackSelection,
        trackType: Int,
        elapsedRealtimeMs: Long,
        enableEventMessageTrack: Boolean,
        closedCaptionFormats: MutableList<Format>,
        playerTrackEmsgHandler: PlayerEmsgHandler.PlayerTrackEmsgHandler?,
        transferListener: TransferListener?,
        playerId: PlayerId,
        cmcdConfiguration: CmcdConfiguration?,
    ): DashChunkSource {
        // 1: media data type
        dataSourceFactory.dataType = 1
        // Both fields must be set before delegating, because the default factory builds the
        // chunk's data source from the shared metadata factory; for example, a call with trackType
        // 2 leaves the factory at dataType 1 and trackType 2 until the next call replaces them,
        // and useForBandwidthMeasurement is never touched here, so it stays at the factory's
        // value, false by default.
        dataSourceFactory.trackType = trackType
        // All arguments pass through unchanged, so the only difference from using the default
        // factory directly is the metadata-tagging data source factory.
        return chunkSourceFactory.createDashChunkSource(
            manifestLoaderErrorThrower,
            manifest,
            baseUrlExclusionList,
            periodIndex,
            adaptationSetIndices,
            trackSelection,
            trackType,
            elapsedRealtimeMs,
            enableEventMessageTrack,
            closedCaptionFormats,
            playerTrackEmsgHandler,
            transferListener,
            playerId,
            cmcdConfiguration
        )
    }
}
