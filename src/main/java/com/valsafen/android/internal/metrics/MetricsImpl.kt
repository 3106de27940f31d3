/*
 * An open base for metrics that adds nothing to the Metrics interface.
 */
package com.valsafen.android.internal.metrics

import com.valsafen.android.api.metrics.Metrics

internal open class MetricsImpl : Metrics
