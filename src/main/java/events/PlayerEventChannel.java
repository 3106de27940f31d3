package events;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;

/** The event channel of one player: its events queue in eventSink until the Dart side listens. */
public final class PlayerEventChannel implements EventChannel.StreamHandler {
  public static final String NAME = "app.dispatch.PlayerEvents";
  public final QueuingEventSink eventSink = new QueuingEventSink();

  public PlayerEventChannel(BinaryMessenger messenger, String suffix, MessageCodec<Object> codec) {
    new EventChannel(messenger, NAME + suffix, codec).setStreamHandler(this);
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    eventSink.setDelegate(events);
  }

  @Override
  public void onCancel(Object arguments) {
    eventSink.setDelegate(null);
  }
}
