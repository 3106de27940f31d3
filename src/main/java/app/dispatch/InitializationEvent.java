/*
 * A PlayerEvent carrying four long values that are fixed at construction. equals and hashCode go
 * through the boxed list from toList, and toString prints the fields in that same order.
 */
package app.dispatch;

import java.util.List;

public final class InitializationEvent
extends PlayerEvent {
    public final long duration;
    public final long width;
    public final long height;
    public final long rotationCorrection;

    /**
     * Arguments map by position: l to duration, l2 to width, l3 to height and l4 to
     * rotationCorrection.
     */
    public InitializationEvent(long l, long l2, long l3, long l4) {
        this.duration = l;
        this.width = l2;
        this.height = l3;
        this.rotationCorrection = l4;
    }

    public final List toList() {
        return kotlin.collections.CollectionsKt.listOf(new Long[]{this.duration, this.width, this.height, this.rotationCorrection});
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof InitializationEvent)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return equality.DeepEquality.deepEquals(toList(), ((InitializationEvent)obj).toList());
    }

    @Override
    public final int hashCode() {
        // Follows the List hashCode contract, so equal values in the same order hash alike, and
        // swapping width and height changes the hash.
        return this.toList().hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("InitializationEvent(duration=");
        stringBuilder.append(this.duration);
        stringBuilder.append(", width=");
        stringBuilder.append(this.width);
        stringBuilder.append(", height=");
        stringBuilder.append(this.height);
        stringBuilder.append(", rotationCorrection=");
        stringBuilder.append(this.rotationCorrection);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
