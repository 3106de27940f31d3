/*
 * Builds the ExoPlayer media source for each MediaItem. The MIME type in the item's local
 * configuration picks an HLS, DASH, HESP or progressive factory, and each of these is created on
 * first use and then reused. The item's metadata extras must hold a TypedSourceBundle, which
 * supplies the CMCD transmission mode and any sideloaded text tracks. Each text track becomes its
 * own progressive source with subtitle-only extractors, and all of them are merged with the main
 * source. A DRM provider or load error policy set here is stored and pushed onto the chosen
 * factory on each createMediaSource call, while the remaining setters return this without effect.
 */
package com.valsafen.android.internal.player.media3

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BundledExtractorsAdapter
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.extractor.text.SubtitleParser

import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TextTrackDescription
import com.valsafen.android.internal.dash.ExtendedDashManifestParser
import com.valsafen.android.internal.extractor.subtitle.SubtitleFallbackExtractor
import com.valsafen.android.internal.extractor.subtitle.SubtitleSniffingExtractor
import com.valsafen.android.internal.hesp.HespMediaSource
import com.valsafen.android.internal.source.SubtitleMediaSource
import com.valsafen.android.internal.track.TextTrackMetadataEntry

import java.util.UUID

/**
 * MediaSourceFactory that augments Google's MediaSourceFactory implementation with support for
 * sideloaded subtitles and CMCD.
 */
internal class PlayerMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
  /**
   * Used only by the progressive factory for main media; sideloaded subtitles get their own
   * extractors instead.
   */
  private val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()
  private val subtitleParserFactory = DefaultSubtitleParserFactory()
  /**
   * Both stay null until the matching setter is called. createMediaSource applies them when they
   * are non-null, and createTextSubtitleSource also reads the error policy.
   */
  private var drmSessionManagerProvider: DrmSessionManagerProvider? = null
  private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null

  /**
   * Because each factory is reused after its first build, settings pushed onto it in
   * createMediaSource stay on it for later items of that type.
   */
  private val hlsMediaSourceFactory by lazy { createHlsMediaSourceFactory(this) }
  private val dashMediaSourceFactory by lazy { createDashMediaSourceFactory(this) }
  private val hespMediaSourceFactory by lazy { createHespMediaSourceFactory(this) }
  private val progressiveMediaSourceFactory by lazy { createProgressiveMediaSourceFactory(this) }

  /**
   * Shared by the DASH, HLS and HESP factories; the progressive factory gets no CMCD
   * configuration.
   */
  private val cmcdConfigurationFactory = CmcdConfiguration.Factory { mediaItem -> createCmcdConfiguration(mediaItem) }

  // companion object is a singleton, so only created once
  private companion object {
    fun createDashMediaSourceFactory(mediaSourceFactory: PlayerMediaSourceFactory): DashMediaSource.Factory {
      val dataSourceFactory = DashChunkSourceFactory(mediaSourceFactory.dataSourceFactory);
      // Manifest requests are tagged as C.DATA_TYPE_MANIFEST. Segment loads go through
      // DashChunkSourceFactory.
      val manifestDataSourceFactory = MetadataDataSource.MetadataDataSourceFactory(mediaSourceFactory.dataSourceFactory)
      manifestDataSourceFactory.dataType = C.DATA_TYPE_MANIFEST

      // The first argument serves chunk loads and the second serves manifest loads.
      val dashMediaSourceFactory = DashMediaSource.Factory(dataSourceFactory, manifestDataSourceFactory)

      dashMediaSourceFactory.setSubtitleParserFactory(mediaSourceFactory.subtitleParserFactory)
      dashMediaSourceFactory.setCmcdConfigurationFactory(mediaSourceFactory.cmcdConfigurationFactory)
      dashMediaSourceFactory.experimentalParseSubtitlesDuringExtraction(true)
      // Manifests are parsed by ExtendedDashManifestParser instead of the library's default
      // parser.
      dashMediaSourceFactory.setManifestParser(ExtendedDashManifestParser())

      return dashMediaSourceFactory
    }

    fun createHespMediaSourceFactory(mediaSourceFactory: PlayerMediaSourceFactory): HespMediaSource.Factory {
      // HESP uses the shared data source factory directly, with the same subtitle parser and CMCD
      // settings as DASH and HLS.
      val hespMediaSourceFactory = HespMediaSource.Factory(mediaSourceFactory.dataSourceFactory)

      hespMediaSourceFactory.setSubtitleParserFactory(mediaSourceFactory.subtitleParserFactory);
      hespMediaSourceFactory.setCmcdConfigurationFactory(mediaSourceFactory.cmcdConfigurationFactory)
      hespMediaSourceFactory.experimentalParseSubtitlesDuringExtraction(true);

      return hespMediaSourceFactory
    }

    fun createHlsMediaSourceFactory(mediaSourceFactory: PlayerMediaSourceFactory): HlsMediaSource.Factory {
      // HLS loads go through a TypedDataSourceFactory wrapped around the shared factory.
      val dataSourceFactory = TypedDataSourceFactory(mediaSourceFactory.dataSourceFactory);
      val hlsMediaSourceFactory = HlsMediaSource.Factory(dataSourceFactory)
      hlsMediaSourceFactory.setSubtitleParserFactory(mediaSourceFactory.subtitleParserFactory)
      hlsMediaSourceFactory.setCmcdConfigurationFactory(mediaSourceFactory.cmcdConfigurationFactory)
      hlsMediaSourceFactory.experimentalParseSubtitlesDuringExtraction(true)
      // With chunkless preparation off, preparation reads media chunks to find track formats
      // instead of relying only on playlist attributes.
      hlsMediaSourceFactory.setAllowChunklessPreparation(false);
      return hlsMediaSourceFactory
    }

    fun createProgressiveMediaSourceFactory(mediaSourceFactory: PlayerMediaSourceFactory): ProgressiveMediaSource.Factory {
      // Progressive media gets neither the subtitle parser nor the CMCD configuration; it extracts
      // with DefaultExtractorsFactory.
      return ProgressiveMediaSource.Factory(mediaSourceFactory.dataSourceFactory, mediaSourceFactory.extractorsFactory)
    }

    /** Creates the CMCD configuration for the given [MediaItem], or null when CMCD is disabled. */
    fun createCmcdConfiguration(mediaItem: MediaItem): CmcdConfiguration? {
      // Throws IllegalStateException when the item has no metadata extras, so every item these
      // factories handle must carry a TypedSourceBundle.
      val typedSourceBundle = TypedSourceBundle.fromBundle(checkNotNull(mediaItem.mediaMetadata.extras))
      val cmcdTransmissionMode = typedSourceBundle.typedSource.cmcdTransmissionMode
      val requestConfig = CmcdRequestConfig()
      // Each enabled mode gets a fresh random UUID as the session id and the media id as the
      // content id. DISABLED yields null, which turns CMCD off for the item.
      return when (cmcdTransmissionMode) {
        CMCDTransmissionMode.HTTP_HEADER -> {
          CmcdConfiguration(UUID.randomUUID().toString(), mediaItem.mediaId, requestConfig, CmcdConfiguration.MODE_REQUEST_HEADER)
        }
        CMCDTransmissionMode.QUERY_ARGUMENT -> {
          CmcdConfiguration(UUID.randomUUID().toString(), mediaItem.mediaId, requestConfig, CmcdConfiguration.MODE_QUERY_PARAMETER)
        }
        CMCDTransmissionMode.DISABLED -> null
      }
    }
  }

  /** Creates the media source for the given [MediaItem], merged with its sideloaded text tracks. */
  override fun createMediaSource(mediaItem: MediaItem): MediaSource {
    // Both the extras and the MIME type in the local configuration are required; if either is
    // missing, an IllegalStateException is thrown before any source is built.
    val sourceBundle = TypedSourceBundle.fromBundle(checkNotNull(mediaItem.mediaMetadata.extras))
    val mimeType = checkNotNull(checkNotNull(mediaItem.localConfiguration).mimeType)
    // Example: an M3U8 MIME type picks HLS, while video/mp4 matches no branch and goes to
    // progressive.
    val mediaSourceFactory: MediaSource.Factory = when (mimeType) {
      MimeTypes.APPLICATION_M3U8 -> hlsMediaSourceFactory
      MimeTypes.APPLICATION_MPD -> dashMediaSourceFactory
      SourceType.HESP.mimeType -> hespMediaSourceFactory
      else -> progressiveMediaSourceFactory
    }
    // The provider is set on the cached factory, so it also stays for later items of the same
    // type.
    if (drmSessionManagerProvider != null) {
      mediaSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider!!)
    }
    if (loadErrorHandlingPolicy != null) {
      mediaSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy!!)
    }
    // Without text tracks, this source is returned as is.
    var mediaSource: MediaSource = mediaSourceFactory.createMediaSource(mediaItem)
    if (sourceBundle.textTracks.isNotEmpty()) {
      // Slot 0 holds the main source and slots 1..n hold the text tracks. Because of the
      // pre-increment, each track's sourceIndex equals its slot; for example, two tracks give an
      // array of 3 and indices 1 and 2.
      val sources = arrayOfNulls<MediaSource>(1 + sourceBundle.textTracks.size)
      sources[0] = mediaSource
      var sourceIndex = 0
      for (textTrack in sourceBundle.textTracks) {
        sources[++sourceIndex] = createTextSubtitleSource(
          this, textTrack, sourceIndex
        )
      }
      // Every slot is filled by now, so requireNoNulls only narrows the array type.
      mediaSource = MergingMediaSource(*sources.requireNoNulls())
    }
    return mediaSource
  }

  /* Create the text subtitle source. */
  private fun createTextSubtitleSource(
    mediaSourceFactory: PlayerMediaSourceFactory,
    textTrack: TextTrackDescription,
    sourceIndex: Int
  ): MediaSource {
    // The parsed URI is used both to load the track and in the format's metadata.
    val uri: Uri = Uri.parse(textTrack.src)
    // Language, label and default flag come straight from the description; a format without an
    // ExoPlayer MIME type gets text/x-unknown.
    val trackFormatBuilder = Format.Builder()
      .setLanguage(textTrack.srclang)
      .setSelectionFlags(
        if (textTrack.isDefault) {
          C.SELECTION_FLAG_DEFAULT
        } else {
          0
        }
      )
      .setLabel(textTrack.label)
      .setSampleMimeType(
        textTrack.format.asExoMimeType ?: "text/x-unknown"
      )

    // TextTrackMetadataEntry carries the source URI and the track kind along with the format.
    trackFormatBuilder.setMetadata(Metadata(TextTrackMetadataEntry(uri, textTrack.kind)))
    val subtitleFormat: Format = trackFormatBuilder.build()
    // This result decides whether a cue replacement behavior is set below;
    // SubtitleExtractorsFactory makes the same check to choose its extractors.
    val supportsFormat = subtitleParserFactory.supportsFormat(subtitleFormat)

    // The track is exposed as already-parsed cues, so the sample MIME type becomes the Media3 cues
    // type and the original subtitle MIME type moves into codecs.
    val parsedSubtitleFormatBuilder = subtitleFormat.buildUpon()
      .setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES)
      .setCodecs(textTrack.format.asExoMimeType)

    // The parser factory is asked for a cue replacement behavior only for formats it supports;
    // otherwise the builder's default stays.
    if (supportsFormat) {
      parsedSubtitleFormatBuilder.setCueReplacementBehavior(
        subtitleParserFactory.getCueReplacementBehavior(
          subtitleFormat
        )
      )
    }
    val parsedSubtitleFormat = parsedSubtitleFormatBuilder.build()
    val subtitleExtractorFactory: SubtitleExtractorsFactory =
      SubtitleExtractorsFactory(mediaSourceFactory.subtitleParserFactory, subtitleFormat)
    val subtitleMediaItem = MediaItem.fromUri(uri)
    // If no policy has been set on this factory, the subtitle gets a fresh default policy with no
    // remapping.
    val loadErrorPolicy: LoadErrorHandlingPolicy = if (mediaSourceFactory.loadErrorHandlingPolicy != null) {
      // Attribute load errors to this sideloaded track.
      SourceAwareLoadErrorPolicy(mediaSourceFactory.loadErrorHandlingPolicy!!, sourceIndex, parsedSubtitleFormat)
    } else {
      DefaultLoadErrorHandlingPolicy()
    }
    // The subtitle always gets its own default DRM provider, independent of
    // drmSessionManagerProvider.
    return ProgressiveMediaSource.Factory(
      mediaSourceFactory.dataSourceFactory,
      ProgressiveMediaExtractor.Factory { BundledExtractorsAdapter(subtitleExtractorFactory) },
      DefaultDrmSessionManagerProvider(),
      loadErrorPolicy,
      ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES
    ).createMediaSource(subtitleMediaItem).let { SubtitleMediaSource(it, parsedSubtitleFormat) }
  }

  /* Extractor factory returning a subtitle extractor. */
  class SubtitleExtractorsFactory(
    private val subtitleParserFactory: SubtitleParser.Factory,
    private val format: Format
  ) : ExtractorsFactory {
    /**
     * A supported format gets a single parsing extractor. Otherwise the two fallbacks are tried in
     * this order, so SubtitleSniffingExtractor gets the first chance.
     */
    override fun createExtractors(): Array<Extractor> = if (subtitleParserFactory.supportsFormat(format)) {
      arrayOf<Extractor>(
        SubtitleExtractor(
          subtitleParserFactory.create(format), format
        )
      )
    } else {
      arrayOf<Extractor>(
        SubtitleSniffingExtractor(format, subtitleParserFactory),
        SubtitleFallbackExtractor(format)
      )
    }

    /* Ignores the URI and response headers. */
    override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>) = createExtractors()
    /**
     * These setters return this without storing anything, so the parser factory and format given
     * to the constructor always apply.
     */
    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(flags: Int): ExtractorsFactory = this
    @Deprecated("Deprecated in Java")
    override fun experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled: Boolean): ExtractorsFactory = this
    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): ExtractorsFactory = this
  }

  /* No-op: these settings are not stored. */
  @Deprecated("Deprecated in Java")
  override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): MediaSource.Factory = this
  override fun experimentalSetCodecsToParseWithinGopSampleDependencies(flags: Int): MediaSource.Factory = this
  override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_OTHER)
  override fun setCmcdConfigurationFactory(cmcdConfigurationFactory: CmcdConfiguration.Factory): MediaSource.Factory = this
  override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): MediaSource.Factory = this

  /**
   * Stored for later createMediaSource calls, which push it onto whichever factory they pick.
   */
  override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider) = this.apply {
    this.drmSessionManagerProvider = drmSessionManagerProvider
  }

  /**
   * Stored for later calls; each sideloaded track also wraps it in SourceAwareLoadErrorPolicy.
   */
  override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy) = this.apply {
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
  }

  /**
   * Load error policy decorator that remaps the [LoadErrorHandlingPolicy.LoadErrorInfo] of a sideloaded
   * subtitle source to the subtitle track's own [Format], with its id prefixed by the source index.
   */
  class SourceAwareLoadErrorPolicy(
    private val policy: LoadErrorHandlingPolicy,
    private val sourceIndex: Int,
    private val trackFormat: Format,
  ) : LoadErrorHandlingPolicy {
    /**
     * Example: sourceIndex 2 with a format id of en gives the id 2:en, and a null id gives 2:.
     * Load data without a format uses the subtitle's format, and an unknown track type becomes
     * TRACK_TYPE_TEXT.
     */
    fun remapErrorInfo(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): LoadErrorHandlingPolicy.LoadErrorInfo {
      val error = loadErrorInfo.mediaLoadData
      val trackFormat = error.trackFormat ?: this.trackFormat
      val trackType = error.trackType.takeIf { it != C.TRACK_TYPE_UNKNOWN } ?: C.TRACK_TYPE_TEXT
      val remappedTrackFormat = trackFormat.buildUpon().setId(
        "$sourceIndex:${trackFormat.id ?: ""}"
      ).build()
      // The data type, selection reason and data, and media times are copied over; only the track
      // type and format change.
      val remappedError = MediaLoadData(
        error.dataType, trackType, remappedTrackFormat, error.trackSelectionReason, error.trackSelectionData,
        error.mediaStartTimeMs, error.mediaEndTimeMs
      )
      // The load event info, exception and error count pass through unchanged.
      return LoadErrorHandlingPolicy.LoadErrorInfo(
        loadErrorInfo.loadEventInfo, remappedError, loadErrorInfo.exception, loadErrorInfo.errorCount
      )
    }

    /**
     * Both decisions that receive error info get the remapped version, so the wrapped policy sees
     * the subtitle format with its prefixed id.
     */
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo) =
      policy.getRetryDelayMsFor(remapErrorInfo(loadErrorInfo))
    override fun getFallbackSelectionFor(
      fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
      loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
    ): LoadErrorHandlingPolicy.FallbackSelection? =
      policy.getFallbackSelectionFor(fallbackOptions, remapErrorInfo(loadErrorInfo))
    /**
     * These calls carry no error info, so they go straight to the wrapped policy.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int) = policy.getMinimumLoadableRetryCount(dataType)
    override fun onLoadTaskConcluded(loadTaskId: Long) = policy.onLoadTaskConcluded(loadTaskId)
  }
}
