package events;

import app.dispatch.VideoErrorEvent;
import io.flutter.plugin.common.EventChannel;
import java.util.ArrayList;

/**
 * Keeps a player's events until the Dart side listens, then hands them on in order. An error event
 * (VideoErrorEvent) goes out as an error, every other event as a success.
 */
public final class QueuingEventSink {
  public final ArrayList<Object> eventQueue = new ArrayList<>();
  private EventChannel.EventSink delegate;

  public void setDelegate(EventChannel.EventSink delegate) {
    this.delegate = delegate;
    maybeFlush();
  }

  public void maybeFlush() {
    if (delegate == null) {
      return;
    }
    for (Object event : eventQueue) {
      if (event instanceof VideoErrorEvent) {
        delegate.error("VideoError", ((VideoErrorEvent) event).message, null);
      } else {
        delegate.success(event);
      }
    }
    eventQueue.clear();
  }
}
