package app.dispatch;

import android.content.Context;
import channel.MessageType;
import errors.ErrorWrapper;
import events.PlayerEventChannel;
import hostapi.HostApi;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin the Flutter engine attaches: "create" makes a player per CreationOptions and answers
 * its ids; "handle" plays, pauses or disposes a player by id; each player's own channels
 * (PlayerHostBinding) seek and set volume, speed and looping; its events go out on its event
 * channel.
 */
public final class TexturePlayerPlugin implements FlutterPlugin, HostApi {
  public static final String CREATE = "app.dispatch.PlayerApi.create";
  public static final String HANDLE = "app.dispatch.PlayerApi.handle";

  public final Map<Long, TexturePlayer> players = new HashMap<>();
  private Context context;
  private BinaryMessenger messenger;
  private TextureRegistry textures;
  private long nextPlayerId;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    context = binding.getApplicationContext();
    messenger = binding.getBinaryMessenger();
    textures = binding.getTextureRegistry();
    MessageCodec<Object> codec = (MessageCodec<Object>) PlayerDefaults.codec.getValue();
    new BasicMessageChannel<>(messenger, CREATE, codec).setMessageHandler((message, reply) -> {
      List<Object> result;
      try {
        result = Collections.singletonList(create((CreationOptions) ((List<?>) message).get(0)));
      } catch (Throwable e) {
        result = ErrorWrapper.wrap(e);
      }
      reply.reply(result);
    });
    new BasicMessageChannel<>(messenger, HANDLE, codec).setMessageHandler(new DispatchAdapter(0, this));
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    for (TexturePlayer player : new ArrayList<>(players.values())) {
      player.dispose();
    }
    players.clear();
    messenger.setMessageHandler(CREATE, null);
    messenger.setMessageHandler(HANDLE, null);
  }

  /**
   * asset: and file: URLs play through the default media source factory, rtsp: URLs through RTSP,
   * any other URL as a stream with the format hint, headers and user agent of the options.
   */
  public TexturePlayerIds create(CreationOptions options) {
    String uri = options.uri;
    PlayerWrapper source;
    if (uri.startsWith("asset:") || uri.startsWith("file:")) {
      source = new MediaSourceProvider(uri, 0);
    } else if (uri.startsWith("rtsp:")) {
      source = new MediaSourceProvider(uri, 1);
    } else {
      // StreamSource reads the hint as ordinal + 1: 1 none, 2 SS, 3 DASH, 4 HLS.
      int streamType = options.formatHint == null ? 1
          : options.formatHint == StreamingFormat.SS ? 2
          : options.formatHint == StreamingFormat.DASH ? 3 : 4;
      source = new StreamSource(uri, streamType,
          options.httpHeaders == null ? new HashMap() : new HashMap(options.httpHeaders), options.userAgent);
    }
    long playerId = nextPlayerId++;
    String suffix = "." + playerId;
    MessageCodec<Object> codec = (MessageCodec<Object>) PlayerDefaults.codec.getValue();
    TextureRegistry.SurfaceProducer surfaceProducer = textures.createSurfaceProducer();
    TexturePlayer player = new TextureVideoPlayer(new PlayerEventChannel(messenger, suffix, codec),
        source.createMediaItem(), new PlayerFlags(false), surfaceProducer,
        new providers.ExoPlayerProvider(0, context, source));
    PlayerHostBinding.bind(messenger, player, suffix);
    player.disposeHandler = new TexturePlayer.DisposeHandler(messenger, suffix);
    players.put(playerId, player);
    return new TexturePlayerIds(playerId, surfaceProducer.id());
  }

  @Override
  public void handle(long playerId, MessageType type) {
    TexturePlayer player = players.get(playerId);
    switch (type) {
      case PLAY:
        player.exoPlayer.play();
        return;
      case PAUSE:
        player.exoPlayer.pause();
        return;
      default:
        players.remove(playerId);
        player.dispose();
    }
  }
}
