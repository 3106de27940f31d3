/*
 * Turns the URL string held as the target into a media item and chooses how ExoPlayer will load
 * it, based on the kind given at construction. Both kinds build the same media item: a parsed URI
 * with empty stream keys, subtitles, metadata and request metadata, plus default clipping and live
 * settings. Only the factory differs: kind 0 gets the default factory and every other kind gets
 * the RTSP factory. TexturePlayer asks for the factory while building its player and then sets the
 * item on that player.
 */
package app.dispatch;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Builds a media item for the URL held in the target and picks the media source
 * factory by kind: 0 uses the default factory, anything else uses RTSP.
 */
public final class MediaSourceProvider extends PlayerWrapper {
  public final int kind;

  /**
   * The target is kept untyped in the base class, so it must be a String URL: createMediaItem
   * casts it and throws ClassCastException for any other type.
   */
  public MediaSourceProvider(String target, int kind) {
    super(target);
    this.kind = kind;
  }

  @Override
  public final MediaItem createMediaItem() {
    // Both branches produce identical items, so changing the kind only changes what
    // createMediaSourceFactory returns.
    switch (kind) {
      case 0: {
        MediaItem.ClippingConfiguration.Builder clippingConfigurationBuilder = new MediaItem.ClippingConfiguration.Builder();
        List streamKeys = Collections.emptyList();
        ImmutableList subtitleConfigurations = ImmutableList.of();
        MediaItem.LiveConfiguration.Builder liveConfigurationBuilder = new MediaItem.LiveConfiguration.Builder();
        MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;
        // Uri.parse does no validation, so a malformed URL surfaces only later, when the source
        // factory tries to load it.
        Uri uri = Uri.parse((String) target);
        // No DRM scheme is set, so no DRM configuration is attached.
        // The media id is empty and the metadata is empty. Clipping and live settings come from
        // unmodified builders.
        return new MediaItem.Builder()
            .setUri(uri)
            .setStreamKeys(streamKeys)
            .setSubtitleConfigurations(subtitleConfigurations)
            .setClippingConfiguration(clippingConfigurationBuilder.build())
            .setLiveConfiguration(liveConfigurationBuilder.build())
            .setMediaMetadata(MediaMetadata.EMPTY)
            .setRequestMetadata(requestMetadata)
            .build();
      }
      default:
        MediaItem.ClippingConfiguration.Builder clippingConfigurationBuilder = new MediaItem.ClippingConfiguration.Builder();
        List streamKeys = Collections.emptyList();
        ImmutableList subtitleConfigurations = ImmutableList.of();
        MediaItem.LiveConfiguration.Builder liveConfigurationBuilder = new MediaItem.LiveConfiguration.Builder();
        MediaItem.RequestMetadata requestMetadata = MediaItem.RequestMetadata.EMPTY;

        Uri uri = Uri.parse((String) target);

        return new MediaItem.Builder()
            .setUri(uri)
            .setStreamKeys(streamKeys)
            .setSubtitleConfigurations(subtitleConfigurations)
            .setClippingConfiguration(clippingConfigurationBuilder.build())
            .setLiveConfiguration(liveConfigurationBuilder.build())
            .setMediaMetadata(MediaMetadata.EMPTY)
            .setRequestMetadata(requestMetadata)
            .build();
    }
  }

  @Override
  public final MediaSource.Factory createMediaSourceFactory(Context context) {
    // Kind 0 is the only value that selects the default factory, which uses the context and infers
    // the stream type from the URI; any other value, negative included, gets an RTSP factory that
    // takes no context.
    switch (kind) {
      case 0:
        return new DefaultMediaSourceFactory(context);
      default:
        return new RtspMediaSource.Factory();
    }
  }
}
