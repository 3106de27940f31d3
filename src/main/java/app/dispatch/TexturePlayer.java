package app.dispatch;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;
import events.PlayerEventChannel;
import io.flutter.plugin.common.BinaryMessenger;
import providers.ExoPlayerProvider;

import io.flutter.view.TextureRegistry;

/**
 * Abstract base for a player that renders into a Flutter SurfaceProducer.
 * Builds the ExoPlayer, sets and prepares the media item, registers the
 * event listener and applies the audio attributes.
 */
public abstract class TexturePlayer implements PlayerHost {

  /**
   * The dispose handler: on dispose, the per-player channels under the suffix payload are cleared
   * from the messenger target.
   */
  public static final class DisposeHandler {
    public final Object target;
    public final Object payload;

    public DisposeHandler(BinaryMessenger target, String payload) {
      this.target = target;
      this.payload = payload;
    }
  }

  public DisposeHandler disposeHandler;
  public final PlayerEventChannel eventChannel;
  public final TextureRegistry.SurfaceProducer surfaceProducer;
  public final ExoPlayer exoPlayer;

  public TexturePlayer(
      PlayerEventChannel eventChannel,
      MediaItem mediaItem,
      PlayerFlags config,
      TextureRegistry.SurfaceProducer surfaceProducer,
      ExoPlayerProvider playerSource) {
    this.eventChannel = eventChannel;
    this.surfaceProducer = surfaceProducer;

    ExoPlayer player;
    // Both branches build the player identically. The provider's source decides which media source
    // factory is used.
    switch (playerSource.kind) {
      case 0: {
        Context context;
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context = playerSource.context);
        builder.setMediaSourceFactory(playerSource.source.createMediaSourceFactory(context));
        player = builder.build();
        break;
      }
      default: {
        Context context;
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context = playerSource.context);
        builder.setMediaSourceFactory(playerSource.source.createMediaSourceFactory(context));
        player = builder.build();
        break;
      }
    }
    this.exoPlayer = player;

    // The single media item is set with the reset flag and prepared before the event listener is
    // attached.
    ImmutableList<MediaItem> mediaItems = ImmutableList.of(mediaItem);
    exoPlayer.setMediaItems(mediaItems, true);
    exoPlayer.prepare();

    PlayerListener eventListener = createEventListener(exoPlayer, surfaceProducer);
    exoPlayer.addListener(eventListener);

    // The second argument is the inverse of config.enabled. The attributes are built with the
    // value 3.
    boolean enable = config.enabled;
    exoPlayer.setAudioAttributes(
        new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
        !enable);
  }

  public abstract PlayerListener createEventListener(
      ExoPlayer exoPlayer, TextureRegistry.SurfaceProducer surfaceProducer);

  /**
   * Clears the player's channels from the messenger before releasing the player. exoPlayer
   * must not be used after this.
   */
  public void dispose() {
    DisposeHandler callback = disposeHandler;
    if (callback != null) {
      String channelSuffix = (String) callback.payload;
      PlayerHostBinding handler = defaultHandler;
      BinaryMessenger messenger = (BinaryMessenger) callback.target;
      // getClass() serves only as a null check on the handler.
      handler.getClass();
      PlayerHostBinding.bind(messenger, null, channelSuffix);
    }
    exoPlayer.release();
  }
}
