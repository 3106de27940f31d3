/*
 * Value object pairing a player id with a texture id, with equality, hash and text all based on
 * the pair.
 */
package app.dispatch;

import java.util.List;

/** This class represents the ids for a texture playback and the associated playerId. */
public final class TexturePlayerIds {
  public final long playerId;
  public final long textureId;

  public TexturePlayerIds(long playerId, long textureId) {
    this.playerId = playerId;
    this.textureId = textureId;
  }

  public final List toList() {
    // The two ids are boxed into a fixed-order list, playerId then textureId, which equals and
    // hashCode both use.
    return kotlin.collections.CollectionsKt.listOf(new Long[] {this.playerId, this.textureId});
  }

  @Override
  public final boolean equals(Object other) {
    if (!(other instanceof TexturePlayerIds)) {
      return false;
    }
    if (this == other) {
      return true;
    }
    // The type check rejects null and other classes. Otherwise both pairs are compared by passing
    // their lists to DeepEquality.deepEquals.
    return equality.DeepEquality.deepEquals(this.toList(), ((TexturePlayerIds) other).toList());
  }

  @Override
  public final int hashCode() {
    return this.toList().hashCode();
  }

  @Override
  public final String toString() {
    // Builds the text up to the texture id label, then hands the builder, textureId and the
    // closing parenthesis to Helpers.appendLong.
    return Helpers.appendLong(
        new StringBuilder("TexturePlayerIds(playerId=").append(this.playerId).append(", textureId="),
        this.textureId,
        ")");
  }
}
