package com.valsafen.android.api.player

/**
 * How the player retries failed requests and which HTTP stack it uses. [maxRetries] null keeps
 * the player's own retry counts; the back-off starts at [minimumBackOff] and doubles up to
 * [maximumBackOff], both in milliseconds.
 */
class NetworkConfiguration private constructor(
    val maxRetries: Int?,
    val minimumBackOff: Long,
    val maximumBackOff: Long,
    val useHttpEngine: Boolean
) {

    /**
     * A builder holding the values of this configuration.
     */
    fun buildUpon(): Builder = Builder(this)

    class Builder() {
        private var maxRetries: Int? = null
        private var minimumBackOff: Long = DEFAULT_MINIMUM_BACK_OFF
        private var maximumBackOff: Long = DEFAULT_MAXIMUM_BACK_OFF
        private var useHttpEngine: Boolean = false

        internal constructor(configuration: NetworkConfiguration) : this() {
            maxRetries = configuration.maxRetries
            minimumBackOff = configuration.minimumBackOff
            maximumBackOff = configuration.maximumBackOff
            useHttpEngine = configuration.useHttpEngine
        }

        fun maxRetries(maxRetries: Int?) = apply { this.maxRetries = maxRetries }

        fun minimumBackOff(minimumBackOff: Long) = apply { this.minimumBackOff = minimumBackOff }

        fun maximumBackOff(maximumBackOff: Long) = apply { this.maximumBackOff = maximumBackOff }

        fun useHttpEngine(useHttpEngine: Boolean) = apply { this.useHttpEngine = useHttpEngine }

        fun build() = NetworkConfiguration(maxRetries, minimumBackOff, maximumBackOff, useHttpEngine)
    }

    private companion object {
        const val DEFAULT_MINIMUM_BACK_OFF = 200L
        const val DEFAULT_MAXIMUM_BACK_OFF = 30_000L
    }
}
