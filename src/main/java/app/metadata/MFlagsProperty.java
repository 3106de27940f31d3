package app.metadata;

import U4.k_2;

    /** Mutable property reference to {@link MFlags#flags}. */
    public final class MFlagsProperty extends k_2 {
        public static final MFlagsProperty INSTANCE = new MFlagsProperty(MFlags.class, "flags", "getFlags$kotlin_metadata()I", 0);

        public MFlagsProperty(Class owner, String name, String signature, int flags) {
            super(owner, name, signature, flags);
        }

        /**
         * Accepts any Number but stores only its intValue, so wider values are narrowed. A
         * non-Number value or non-MFlags receiver throws ClassCastException.
         */
        @Override
        public final void g(Object receiver, Object value) {
            ((MFlags) receiver).flags = ((Number) value).intValue();
        }

        @Override
        public final Object get(Object receiver) {
            return Integer.valueOf(((MFlags) receiver).flags);
        }
    }
