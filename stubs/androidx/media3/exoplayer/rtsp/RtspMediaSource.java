// Stand-in for media3's RTSP module (androidx.media3:media3-exoplayer-rtsp), which this build does
// not have: the factory the plugin creates for rtsp:// URLs. Its media source fails to prepare with
// an IOException, so the player reports a source error instead of playing.
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {
  private final MediaItem mediaItem;

  private RtspMediaSource(MediaItem mediaItem) {
    this.mediaItem = mediaItem;
  }

  public static final class Factory implements MediaSource.Factory {
    @Override
    public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
      return this;
    }

    @Override
    public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
      return this;
    }

    @Override
    public int[] getSupportedTypes() {
      return new int[] {C.CONTENT_TYPE_RTSP};
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
      return new RtspMediaSource(mediaItem);
    }
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  /**
   * Empty here, unlike media3, which publishes a placeholder timeline at this point, so this stub
   * never publishes a timeline.
   */
  @Override
  protected void prepareSourceInternal(TransferListener mediaTransferListener) {}

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    throw new IOException("RTSP is not on this build: " + mediaItem.localConfiguration.uri);
  }

  /**
   * media3 returns an RTSP media period here; this stub throws instead.
   */
  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {}

  @Override
  protected void releaseSourceInternal() {}
}
