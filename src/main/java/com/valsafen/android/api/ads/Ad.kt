package com.valsafen.android.api.ads

import com.valsafen.android.api.event.ads.AdIntegrationKind

/**
 * An ad, served by the integration given in [integration].
 */
interface Ad {
    val integration: AdIntegrationKind?
}
