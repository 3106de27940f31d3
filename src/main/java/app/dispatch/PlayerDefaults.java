package app.dispatch;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class PlayerDefaults {

    /**
     * One Lazy over a ValueFactory of kind 0, shared by all callers.
     */
    public static final Lazy codec = LazyKt.lazy(new ValueFactory(0));
}
