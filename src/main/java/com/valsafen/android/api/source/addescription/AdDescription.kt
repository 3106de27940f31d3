package com.valsafen.android.api.source.addescription

import com.valsafen.android.api.source.AdIntegration
import java.io.Serializable

/**
 * An ad of a source; subclasses describe it for their [integration].
 */
open class AdDescription(val integration: AdIntegration) : Serializable
