package app.metadata;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.metadata.KmFunction;

    /** Mutable property reference to {@link KmFunction#flags}. */
    public final class KmFunctionFlagsProperty extends MutablePropertyReference1Impl {
        public static final KmFunctionFlagsProperty INSTANCE = new KmFunctionFlagsProperty(KmFunction.class, "flags", "getFlags$kotlin_metadata()I", 0);

        public KmFunctionFlagsProperty(Class owner, String name, String signature, int flags) {
            super(owner, name, signature, flags);
        }

        /**
         * Accepts any Number but stores only its intValue, so wider values are narrowed. A
         * non-Number value or non-KmFunction receiver throws ClassCastException.
         */
        @Override
        public final void set(Object receiver, Object value) {
            ((KmFunction) receiver).setFlags$kotlin_metadata(((Number) value).intValue());
        }

        @Override
        public final Object get(Object receiver) {
            return Integer.valueOf(((KmFunction) receiver).getFlags$kotlin_metadata());
        }
    }
