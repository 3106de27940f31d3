package hostapi;

import channel.MessageType;

/** The host API the Dart side calls with a player id and a command. */
public interface HostApi {
  void handle(long playerId, MessageType type);
}
