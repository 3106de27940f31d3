package com.valsafen.android.internal.zalvinix.model.channel

/**
 * Unlike the other types in this package, this enum is public.
 */
enum class PublicationMode {
    @q3.b_2("demo")
    DEMO,

    @q3.b_2("locked")
    LOCKED,

    @q3.b_2("production")
    PRODUCTION,

    @q3.b_2("promotional")
    PROMOTIONAL,
}
