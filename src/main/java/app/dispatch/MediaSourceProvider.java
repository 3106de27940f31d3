package app.dispatch;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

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
        // A target that is not a String fails here with ClassCastException.
        Uri uri = Uri.parse((String) target);
        // The media id is empty and the metadata is empty. No MIME type, DRM, clipping or live
        // settings are made.
        return new MediaItem.Builder().setUri(uri).build();
      }
      default:
        Uri uri = Uri.parse((String) target);
        return new MediaItem.Builder().setUri(uri).build();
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
