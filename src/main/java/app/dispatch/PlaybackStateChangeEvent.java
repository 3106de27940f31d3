/*
 * Immutable event carrying one PlaybackState, with value equality on that state.
 */
package app.dispatch;

import java.util.List;

/** Data class for Playback State Change Event */
public final class PlaybackStateChangeEvent extends PlayerEvent {
  public final PlaybackState state;
  public PlaybackStateChangeEvent(PlaybackState state) {
    super();
    this.state = state;
  }

  @Override
  public final boolean equals(Object other) {
    // The type check comes first, so null or any other class is unequal. Otherwise the two states
    // are wrapped in one-element lists and compared with DeepEquality.deepEquals.
    if ((other instanceof PlaybackStateChangeEvent)) {
      if (this == other) {
        return true;
      } else {
        List<?> thisAsList = kotlin.collections.CollectionsKt.listOf(this.state);
        List<?> otherAsList = kotlin.collections.CollectionsKt.listOf(((PlaybackStateChangeEvent) other).state);
        return equality.DeepEquality.deepEquals(thisAsList, otherAsList);
      }
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // The hash comes from the same one-element list, so a null state is hashed without a null
    // check.
    return kotlin.collections.CollectionsKt.listOf(this.state).hashCode();
  }

  @Override
  public final String toString() {
    return "PlaybackStateChangeEvent(state=" + this.state + ")";
  }
}
