package com.valsafen.android.internal.hesp

/**
 * A switching set of a [Presentation]: its [qualities] share the URL patterns.
 */
interface Track {
    val label: String?
    val qualities: List<Quality>
    val baseUrl: String?
    val continuationPattern: String
    val initializationPattern: String
    var parent: Presentation
}
