package app.dispatch;

/**
 * Sent on every isPlaying change. Two events are equal exactly when their flags match, and equal
 * events hash alike.
 */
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
        // Both flags go through a5.C_2.I before being compared.
        return V1.u_2.n(a5.C_2.I(this.isPlaying), a5.C_2.I(((IsPlayingStateEvent)obj).isPlaying));
    }

    @Override
    public final int hashCode() {
        return a5.C_2.I(this.isPlaying).hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("IsPlayingStateEvent(isPlaying=");
        stringBuilder.append(this.isPlaying);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
