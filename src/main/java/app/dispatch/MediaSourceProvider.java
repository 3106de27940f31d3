package app.dispatch;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import collect.ImmutableList;
import drm.DrmConfigBuilder;
import util.ImageUtil;

import java.util.Collections;
import java.util.List;

/**
 * Builds a media item for the URL held in the target and picks the media source
 * factory by kind: 0 uses the default factory, anything else uses RTSP.
 */
public final class MediaSourceProvider extends PlayerWrapper {
  /**
   * Chooses both the media item branch and the source factory. Kind 0 means the default factory,
   * and any other value means RTSP.
   */
  public final int kind;

  /**
   * The base class keeps target as an Object. createMediaItem casts it to String, so a URL string
   * must be passed here.
   */
  public MediaSourceProvider(String target, int kind) {
    super(target);
    this.kind = kind;
  }

  @Override
  public final MediaItem createMediaItem() {
    // Both branches build an identical item. Only createMediaSourceFactory depends on kind.
    switch (kind) {
      case 0: {
        MediaItem.ClippingConfiguration.Builder clippingConfigurationBuilder = new MediaItem.ClippingConfiguration.Builder();
        DrmConfigBuilder drmConfigurationBuilder = new DrmConfigBuilder();
        List streamKeys = Collections.emptyList();
        ImmutableList subtitleConfigurations = ImmutableList.EMPTY;
        MediaItem.LiveConfiguration.Builder liveConfigurationBuilder = new MediaItem.LiveConfiguration.Builder();
        MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;
        // A target that is not a String fails here with ClassCastException.
        Uri uri = Uri.parse((String) target);
        // A license URI is accepted only together with a DRM scheme.
        ImageUtil.checkState(drmConfigurationBuilder.licenseUri == null || drmConfigurationBuilder.scheme != null);
        // A DRM configuration is attached only when a scheme is set, otherwise the slot is null.
        MediaItem.LocalConfiguration localConfiguration = uri != null
            ? new MediaItem.LocalConfiguration(
            uri,
            null,
            drmConfigurationBuilder.scheme != null
                ? new MediaItem.DrmConfiguration(drmConfigurationBuilder)
                : null,
            null,
            streamKeys,
            null,
            subtitleConfigurations,
            -9223372036854775807L)
            : null;
        // The media id is empty and the metadata is empty. Clipping and live settings come from
        // unmodified builders.
        return new MediaItem("",
            new MediaItem.ClippingProperties(clippingConfigurationBuilder),
            localConfiguration,
            new MediaItem.LiveConfiguration(liveConfigurationBuilder),
            MediaMetadata.EMPTY,
            requestMetadata);
      }
      default:
        MediaItem.ClippingConfiguration.Builder clippingConfigurationBuilder = new MediaItem.ClippingConfiguration.Builder();
        DrmConfigBuilder drmConfigurationBuilder = new DrmConfigBuilder();
        List streamKeys = Collections.emptyList();
        ImmutableList subtitleConfigurations = ImmutableList.EMPTY;
        MediaItem.LiveConfiguration.Builder liveConfigurationBuilder = new MediaItem.LiveConfiguration.Builder();
        MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;

        Uri uri = Uri.parse((String) target);
        ImageUtil.checkState(drmConfigurationBuilder.licenseUri == null || drmConfigurationBuilder.scheme != null);

        MediaItem.LocalConfiguration localConfiguration = uri != null
            ? new MediaItem.LocalConfiguration(
            uri,
            null,
            drmConfigurationBuilder.scheme != null
                ? new MediaItem.DrmConfiguration(drmConfigurationBuilder)
                : null,
            null,
            streamKeys,
            null,
            subtitleConfigurations,
            -9223372036854775807L)
            : null;
        return new MediaItem("",
            new MediaItem.ClippingProperties(clippingConfigurationBuilder),
            localConfiguration,
            new MediaItem.LiveConfiguration(liveConfigurationBuilder),
            MediaMetadata.EMPTY,
            requestMetadata);
    }
  }

  @Override
  public final MediaSource.Factory createMediaSourceFactory(Context context) {
    // Must match the kinds in createMediaItem: kind 0 gets DefaultMediaSourceFactory, and every
    // other kind is handled as an RTSP stream.
    switch (kind) {
      case 0:
        return new DefaultMediaSourceFactory(context);
      default:
        return new RtspMediaSource.Factory();
    }
  }
}
