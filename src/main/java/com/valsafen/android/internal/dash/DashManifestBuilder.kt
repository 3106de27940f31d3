package com.valsafen.android.internal.dash

import android.net.Uri
import m0.a_2
import m0.c_2
import m0.e_2
import m0.f_2
import m0.i
import m0.t_2
import m0.u_2

class DashManifestBuilder : e_2() {

    /**
     * Accessibility descriptors are normalized so repeated caption characteristics never reach the
     * adaptation set. Representations and property lists pass through unchanged.
     */
    override fun buildAdaptationSet(id: Long, type: Int, representations: MutableList<*>, accessibilityDescriptors: MutableList<*>, essentialProperties: MutableList<*>, supplementalProperties: MutableList<*>): a_2 {
        return a_2(
            id,
            type,
            representations,
            accessibilityDescriptors.normalizeCaptionAccessibility(),
            essentialProperties,
            supplementalProperties,
        )
    }

    /**
     * This applies the same caption normalization as the adaptation set, at format level. Every
     * other argument goes to the parent builder as given.
     */
    override fun buildFormat(id: String?, containerMimeType: String?, width: Int, height: Int, frameRate: Float, channelCount: Int, sampleRate: Int, bitrate: Int, language: String?, roleDescriptors: MutableList<*>, accessibilityDescriptors: MutableList<*>, codecs: String?, label: String?, sampleMimeType: String?, essentialProperties: MutableList<*>, supplementalProperties: MutableList<*>): androidx.media3.common.o_2 {
        return super.buildFormat(
            id,
            containerMimeType,
            width,
            height,
            frameRate,
            channelCount,
            sampleRate,
            bitrate,
            language,
            roleDescriptors,
            accessibilityDescriptors.normalizeCaptionAccessibility(),
            codecs,
            label,
            sampleMimeType,
            essentialProperties,
            supplementalProperties
        )
    }

    override fun buildMediaPresentationDescription(availabilityStartTimeMs: Long, durationMs: Long, minBufferTimeMs: Long, dynamic: Boolean, minUpdatePeriodMs: Long, timeShiftBufferDepthMs: Long, suggestedPresentationDelayMs: Long, publishTimeMs: Long, serviceDescription: i?, utcTiming: u_2?, location: t_2?, baseUrl: Uri?, periods: MutableList<*>): c_2 {
        // This builder (slightly) deviates from the Media3 builder.
        // -9223372036854775807L is Media3's TIME_UNSET.

        val localSuggestedPresentationDelayMs = if (dynamic && suggestedPresentationDelayMs == -9223372036854775807L && minBufferTimeMs != -9223372036854775807L) {
            // Use 1.5 times the minimum buffer time, capped at the time shift buffer depth.
            val proposedValueMs = 3 * minBufferTimeMs / 2

            // The cap applies only when a depth is set. Integer math truncates: minBufferTimeMs
            // 3001 gives 4501. With minBufferTimeMs 4000 and depth 5000 the proposal is 6000, so
            // 5000 is used.
            if (timeShiftBufferDepthMs != -9223372036854775807L && proposedValueMs > timeShiftBufferDepthMs) {
                timeShiftBufferDepthMs
            } else {
                proposedValueMs
            }
        } else {
            // Static manifests, an explicit delay, or an unset minimum buffer time keep the parsed
            // value, which may still be TIME_UNSET.
            suggestedPresentationDelayMs
        }

        return c_2(
            availabilityStartTimeMs,
            durationMs,
            minBufferTimeMs,
            dynamic,
            minUpdatePeriodMs,
            timeShiftBufferDepthMs,
            localSuggestedPresentationDelayMs,
            publishTimeMs,
            serviceDescription,
            utcTiming,
            location,
            baseUrl,
            periods,
        )
    }

    companion object {
        /**
         * Postprocess caption accessibility descriptors to remove duplicate characteristics values.
         */
        @Suppress("UNCHECKED_CAST")
        private fun List<*>.normalizeCaptionAccessibility(): ArrayList<f_2> {
            // The unchecked cast fails only when an element is accessed, inside the lambda. An
            // empty list yields an empty list. The result cast relies on map building an
            // ArrayList.
            return (this as List<f_2>).map { accessibility ->
                var updatedAccessibility = accessibility

                // Only the CEA-608 and CEA-708 caption schemes are rewritten. Every other
                // descriptor is returned as the same instance.
                if (updatedAccessibility.a == "urn:scte:dash:cc:cea-608:2015" || updatedAccessibility.a == "urn:scte:dash:cc:cea-708:2015") {
                    val value = updatedAccessibility.b
                    if (value != null) {
                        // toSet keeps first-occurrence order, and empty segments collapse too. For
                        // example, "eng;eng;fra" becomes "eng;fra", and "a;;b;" splits into [a,
                        // "", b, ""] and becomes "a;;b".
                        val characteristics = value.split(';')
                        val distinctCharacteristics = characteristics.toSet().toList()

                        // A new descriptor is built only when something was removed, so unchanged
                        // values keep their identity.
                        if (distinctCharacteristics.size != characteristics.size) {
                            val newValue = distinctCharacteristics.joinToString(";")
                            // The first and third fields are copied as is; only the value string
                            // changes.
                            updatedAccessibility = f_2(
                                updatedAccessibility.a,
                                newValue,
                                updatedAccessibility.c
                            )
                        }
                    }
                }

                updatedAccessibility
            } as ArrayList<f_2>
        }
    }
}
