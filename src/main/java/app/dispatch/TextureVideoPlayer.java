/*
 * Plays one media item into a Flutter texture surface and maps the setters that PlayerHostBinding
 * routes here onto ExoPlayer. The superclass constructor prepares exoPlayer before this
 * constructor attaches the surface. The listener made here reports duration, video size and
 * rotation through the event channel's queue once playback first becomes ready.
 */
package app.dispatch;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import events.PlayerEventChannel;
import io.flutter.view.TextureRegistry;
import providers.ExoPlayerProvider;

/**
 * A player that renders into its SurfaceProducer's surface. On the first READY it sends the
 * InitializationEvent: duration, video size and the rotation of the video track.
 */
public final class TextureVideoPlayer extends TexturePlayer {

  public TextureVideoPlayer(PlayerEventChannel eventChannel, MediaItem mediaItem, PlayerFlags config,
      TextureRegistry.SurfaceProducer surfaceProducer, ExoPlayerProvider playerSource) {
    super(eventChannel, mediaItem, config, surfaceProducer, playerSource);
    // This needs the exoPlayer the superclass constructor set up, so it can only run after super.
    exoPlayer.setVideoSurface(surfaceProducer.getSurface());
  }

  @Override
  public PlayerListener createEventListener(
      ExoPlayer exoPlayer, TextureRegistry.SurfaceProducer surfaceProducer) {
    return new PlayerListener(exoPlayer, eventChannel) {
      @Override
      public void onFirstReady() {
        VideoSize size = player.getVideoSize();
        Format format = player.getVideoFormat();
        // When no video format is known yet, the rotation counts as 0 degrees.
        int rotation = Helpers.rotationForDegrees(format == null ? 0 : format.rotationDegrees);
        eventChannel.eventSink.eventQueue.add(new InitializationEvent(
            player.getDuration(), size.width, size.height, Helpers.rotationToDegrees(rotation)));
        // This is called after the add, so the event just queued is considered for sending.
        eventChannel.eventSink.maybeFlush();
      }
    };
  }

  @Override
  public void seekTo(long positionMs) {
    exoPlayer.seekTo(positionMs);
  }

  @Override
  public void setVolume(double volume) {
    exoPlayer.setVolume((float) volume);
  }

  @Override
  public void setPlaybackSpeed(double speed) {
    // This constructor leaves pitch at its default of 1.
    exoPlayer.setPlaybackParameters(new PlaybackParameters((float) speed));
  }

  @Override
  public void setLooping(boolean looping) {
    // REPEAT_MODE_OFF ends playback after the last item.
    exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
  }
}
