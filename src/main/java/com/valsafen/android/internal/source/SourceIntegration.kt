package com.valsafen.android.internal.source

/**
 * The integration a typed source names in its "integration" field.
 */
internal enum class SourceIntegration(val id: String) {
    MEDIATAILOR("mediatailor"),
    ZALVINIX("zalvinix"),
    TAM("tam");

    companion object {
        @JvmStatic
        fun from(id: String): SourceIntegration? = values().firstOrNull { it.id == id }
    }
}
