// Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common), which no registry
// serves: the members the plugin calls. The stand-in engine (tests, example) implements it.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
  void send(String channel, ByteBuffer message, BinaryReply callback);

  /** A null handler clears the channel. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryReply {
    void reply(ByteBuffer reply);
  }

  interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
  }
}
