package app.metadata;

import U4.k_2;

    /** Mutable property reference to {@link QFlags#flags}. */
    public final class QFlagsProperty extends k_2 {
        public static final QFlagsProperty INSTANCE = new QFlagsProperty(QFlags.class, "flags", "getFlags$kotlin_metadata()I", 0);

        public QFlagsProperty(Class owner, String name, String signature, int flags) {
            super(owner, name, signature, flags);
        }

        /**
         * Accepts any Number but stores only its intValue, so wider values are narrowed. A
         * non-Number value or non-QFlags receiver throws ClassCastException.
         */
        @Override
        public final void g(Object receiver, Object value) {
            ((QFlags) receiver).flags = ((Number) value).intValue();
        }

        @Override
        public final Object get(Object receiver) {
            return Integer.valueOf(((QFlags) receiver).flags);
        }
    }
