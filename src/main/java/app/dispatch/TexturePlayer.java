package app.dispatch;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import collect.ImmutableList;
import collect.ImmutableLists;
import events.PlayerEventChannel;
import player.PlayerBuilder;
import player.PlayerImpl;
import providers.ExoPlayerProvider;
import runtime.MessageBus;

import io.flutter.view.TextureRegistry;

/**
 * Abstract base for a player that renders into a Flutter SurfaceProducer.
 * Builds the ExoPlayer, sets and prepares the media item, registers the
 * event listener and applies the audio attributes.
 */
public abstract class TexturePlayer implements PlayerHost {

  public DispatchCallback pendingSource;
  public final PlayerEventChannel eventChannel;
  public final TextureRegistry.SurfaceProducer surfaceProducer;
  public final ExoPlayer exoPlayer;

  public TexturePlayer(
      PlayerEventChannel eventChannel,
      MediaItem mediaItem,
      PlayerFlags config,
      TextureRegistry.SurfaceProducer surfaceProducer,
      ExoPlayerProvider mediaResults) {
    this.eventChannel = eventChannel;
    this.surfaceProducer = surfaceProducer;

    PlayerImpl player;
    // Both branches build the player identically. The provider's source decides which media source
    // factory is used.
    switch (mediaResults.kind) {
      case 0: {
        Context context;
        PlayerBuilder builder = new PlayerBuilder(context = mediaResults.context);
        builder.setMediaSourceFactory(mediaResults.source.createMediaSourceFactory(context));
        player = builder.build();
        break;
      }
      default: {
        Context context;
        PlayerBuilder builder = new PlayerBuilder(context = mediaResults.context);
        builder.setMediaSourceFactory(mediaResults.source.createMediaSourceFactory(context));
        player = builder.build();
        break;
      }
    }
    this.exoPlayer = player;

    // The single media item is set with the reset flag and prepared before the event listener is
    // attached.
    ImmutableList mediaSource = ImmutableLists.of(mediaItem);
    ((PlayerImpl) exoPlayer).verifyApplicationThread();
    ((PlayerImpl) exoPlayer).setMediaSources(((PlayerImpl) exoPlayer).createMediaSources(mediaSource), true);
    ((PlayerImpl) exoPlayer).prepare();

    PlayerListener eventListener = createEventListener(exoPlayer, surfaceProducer);
    ((PlayerImpl) exoPlayer).listeners.add(eventListener);

    // The second argument is the inverse of config.enabled. The attributes are built with the
    // value 3.
    boolean enable = config.enabled;
    ((PlayerImpl) exoPlayer).setAudioAttributes(
        new AudioAttributes(3),
        !enable);
  }

  public abstract PlayerListener createEventListener(
      ExoPlayer exoPlayer, TextureRegistry.SurfaceProducer surfaceProducer);

  /**
   * Completes any pending callback with its stored error before releasing the player. exoPlayer
   * must not be used after this.
   */
  public void dispose() {
    DispatchCallback callback = pendingSource;
    if (callback != null) {
      String finalError = (String) callback.payload;
      PlayerHostBinding handler = defaultHandler;
      MessageBus completionCallback = (MessageBus) callback.target;
      // getClass() serves only as a null check on the handler.
      handler.getClass();
      PlayerHostBinding.bind(completionCallback, null, finalError);
    }
    ((PlayerImpl) exoPlayer).release();
  }
}
