/*
 * A PlayerEvent holding one isPlaying flag, with equality, hashing and text form all built around
 * that single value.
 */
package app.dispatch;

public final class IsPlayingStateEvent
extends PlayerEvent {
    public final boolean isPlaying;

    public IsPlayingStateEvent(boolean bl) {
        this.isPlaying = bl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof IsPlayingStateEvent)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Both flags go through listOf before being compared.
        return equality.DeepEquality.deepEquals(kotlin.collections.CollectionsKt.listOf(this.isPlaying), kotlin.collections.CollectionsKt.listOf(((IsPlayingStateEvent)obj).isPlaying));
    }

    @Override
    public final int hashCode() {
        // A one-element list hashes to 31 plus the Boolean's hash, so true gives 31 + 1231 = 1262
        // and false gives 31 + 1237 = 1268.
        return kotlin.collections.CollectionsKt.listOf(this.isPlaying).hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("IsPlayingStateEvent(isPlaying=");
        stringBuilder.append(this.isPlaying);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
