package app.metadata;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.metadata.KmProperty;

    /** Mutable property reference to {@link KmProperty#flags}. */
    public final class KmPropertyFlagsProperty extends MutablePropertyReference1Impl {
        public static final KmPropertyFlagsProperty INSTANCE = new KmPropertyFlagsProperty(KmProperty.class, "flags", "getFlags$kotlin_metadata()I", 0);

        public KmPropertyFlagsProperty(Class owner, String name, String signature, int flags) {
            super(owner, name, signature, flags);
        }

        /**
         * Accepts any Number but stores only its intValue, so wider values are narrowed. A
         * non-Number value or non-KmProperty receiver throws ClassCastException.
         */
        @Override
        public final void set(Object receiver, Object value) {
            ((KmProperty) receiver).setFlags$kotlin_metadata(((Number) value).intValue());
        }

        @Override
        public final Object get(Object receiver) {
            return Integer.valueOf(((KmProperty) receiver).getFlags$kotlin_metadata());
        }
    }
