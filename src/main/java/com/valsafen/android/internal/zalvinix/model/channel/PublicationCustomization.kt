/*
 * Customization options of a Publication, holding a non-null autoplay flag.
 */
package com.valsafen.android.internal.zalvinix.model.channel

internal data class PublicationCustomization(
    val autoplay: Boolean,
)
