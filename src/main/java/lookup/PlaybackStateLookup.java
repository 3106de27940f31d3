package lookup;

import app.dispatch.PlaybackState;

/** Maps a raw code from the channel to its PlaybackState; an unknown code gives null. */
public final class PlaybackStateLookup {
  public PlaybackState ofRaw(int raw) {
    for (PlaybackState state : PlaybackState.values()) {
      if (state.code == raw) {
        return state;
      }
    }
    return null;
  }
}
