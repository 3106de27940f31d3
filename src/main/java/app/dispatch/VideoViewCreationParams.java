/*
 * Value object holding the id of the player that a video view shows.
 */
package app.dispatch;

import java.util.List;

/**
 * Parameters for creating a video view.
 *
 * @param playerId The ID of the player to display.
 */
public final class VideoViewCreationParams {
  public final long playerId;

  public VideoViewCreationParams(long playerId) {
    this.playerId = playerId;
  }

  @Override
  public final boolean equals(Object other) {
    // Null or any other class is unequal. Otherwise the two ids are boxed into one-element lists
    // and compared through DeepEquality.deepEquals.
    if (!(other instanceof VideoViewCreationParams)) {
      return false;
    }
    if (this == other) {
      return true;
    }
    List<? extends Object> thisData = kotlin.collections.CollectionsKt.listOf(this.playerId);
    List<? extends Object> otherData = kotlin.collections.CollectionsKt.listOf(((VideoViewCreationParams) other).playerId);
    return equality.DeepEquality.deepEquals(thisData, otherData);
  }

  @Override
  public final int hashCode() {
    // The hash is taken from the same one-element list that equals builds, so it depends only on
    // playerId.
    return kotlin.collections.CollectionsKt.listOf(this.playerId).hashCode();
  }

  @Override
  public final String toString() {
    // The text uses the label PlatformVideoViewCreationParams, not the class name.
    return "PlatformVideoViewCreationParams(playerId=" + this.playerId + ")";
  }
}
