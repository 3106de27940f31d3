/*
 * Exposes a player's seek, volume, speed and looping setters to the Dart side, one message channel
 * each, named PREFIX plus the method plus the player's suffix. Each handler takes the first
 * element of the incoming list as the argument, calls the host and replies. A null host removes
 * those four handlers and the player's event channel handler.
 */
package app.dispatch;

import errors.ErrorWrapper;
import events.PlayerEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Binds a PlayerHost to the channels of one player, whose names end in its suffix. A null host
 * clears those channels and the player's event channel.
 */
public final class PlayerHostBinding {
  public static final PlayerHostBinding INSTANCE = new PlayerHostBinding();
  public static final String PREFIX = "app.dispatch.PlayerHost.";

  public static void bind(BinaryMessenger messenger, PlayerHost api, String suffix) {
    MessageCodec<Object> codec = (MessageCodec<Object>) PlayerDefaults.codec.getValue();
    // Number rather than Long, because the standard codec decodes small integers as Integer.
    channel(messenger, codec, "seekTo" + suffix,
        api == null ? null : args -> api.seekTo(((Number) args.get(0)).longValue()));
    channel(messenger, codec, "setVolume" + suffix,
        api == null ? null : args -> api.setVolume((Double) args.get(0)));
    channel(messenger, codec, "setPlaybackSpeed" + suffix,
        api == null ? null : args -> api.setPlaybackSpeed((Double) args.get(0)));
    channel(messenger, codec, "setLooping" + suffix,
        api == null ? null : args -> api.setLooping((Boolean) args.get(0)));
    if (api == null) {
      messenger.setMessageHandler(PlayerEventChannel.NAME + suffix, null);
    }
  }

  private static void channel(BinaryMessenger messenger, MessageCodec<Object> codec, String name,
      Consumer<List<?>> call) {
    BasicMessageChannel<Object> channel = new BasicMessageChannel<>(messenger, PREFIX + name, codec);
    // A null call removes whatever handler was registered under this channel name.
    channel.setMessageHandler(call == null ? null : (message, reply) -> {
      List<Object> result;
      try {
        call.accept((List<?>) message);
        result = Collections.singletonList(null);
      } catch (Throwable e) {
        // Any throwable, including a ClassCastException from malformed arguments, becomes an error
        // reply, so the caller always gets an answer.
        result = ErrorWrapper.wrap(e);
      }
      reply.reply(result);
    });
  }
}
