// Stand-in for the Flutter engine's BasicMessageChannel (io.flutter.plugin.common), which no
// registry serves: a named channel on a BinaryMessenger whose messages a MessageCodec encodes.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<T> codec;

  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  public void send(T message, Reply<T> callback) {
    messenger.send(name, codec.encodeMessage(message),
        callback == null ? null : reply -> callback.reply(codec.decodeMessage(reply)));
  }

  /** A null handler unregisters the channel. */
  public void setMessageHandler(MessageHandler<T> handler) {
    messenger.setMessageHandler(name, handler == null ? null
        : (ByteBuffer message, BinaryMessenger.BinaryReply reply) ->
            handler.onMessage(codec.decodeMessage(message), value -> reply.reply(codec.encodeMessage(value))));
  }

  public interface Reply<T> {
    void reply(T reply);
  }

  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }
}
