package com.valsafen.android.api.abr

/**
 * How the player picks its first quality. Built with [Builder]; the type defaults to
 * [AbrStrategyType.BANDWIDTH].
 */
data class AbrStrategyConfiguration(
    val type: AbrStrategyType,
    val metadata: AbrStrategyMetadata?
) {
    class Builder {
        private var type: AbrStrategyType = AbrStrategyType.BANDWIDTH
        private var metadata: AbrStrategyMetadata? = null

        fun type(type: AbrStrategyType) = apply { this.type = type }

        fun metadata(metadata: AbrStrategyMetadata?) = apply { this.metadata = metadata }

        fun build() = AbrStrategyConfiguration(type, metadata)
    }
}
