// Stand-in for the Flutter engine's EventChannel (io.flutter.plugin.common), which no registry
// serves: the Dart side sends "listen" or "cancel" on the channel; while it listens, each event is
// sent back on the same channel as [event], an error as [code, message, details], the end as null.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<Object> codec;

  public EventChannel(BinaryMessenger messenger, String name, MessageCodec<Object> codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  /** A null handler unregisters the channel. */
  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    EventSink sink = new EventSink() {
      @Override
      public void success(Object event) {
        messenger.send(name, codec.encodeMessage(Collections.singletonList(event)), null);
      }

      @Override
      public void error(String code, String message, Object details) {
        messenger.send(name, codec.encodeMessage(Arrays.asList(code, message, details)), null);
      }

      @Override
      public void endOfStream() {
        messenger.send(name, null, null);
      }
    };
    messenger.setMessageHandler(name, (message, reply) -> {
      Object call = codec.decodeMessage(message);
      if ("listen".equals(call)) {
        handler.onListen(null, sink);
      } else if ("cancel".equals(call)) {
        handler.onCancel(null);
      }
      reply.reply(null);
    });
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String code, String message, Object details);

    void endOfStream();
  }
}
