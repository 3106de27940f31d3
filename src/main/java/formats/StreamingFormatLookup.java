package formats;

import app.dispatch.StreamingFormat;

/** Maps a raw code from the channel to its StreamingFormat; an unknown code gives null. */
public final class StreamingFormatLookup {
  public StreamingFormat ofRaw(int raw) {
    for (StreamingFormat format : StreamingFormat.values()) {
      if (format.code == raw) {
        return format;
      }
    }
    return null;
  }
}
