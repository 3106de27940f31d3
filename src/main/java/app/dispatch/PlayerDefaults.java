package app.dispatch;

import runtime.LazyValue;

public abstract class PlayerDefaults {

    /**
     * One LazyValue over a ValueFactory of kind 0, shared by all callers.
     */
    public static final LazyValue defaultInstance = new LazyValue(new ValueFactory(0));
}
