/*
 * Extends the Media3 DASH manifest parser in two ways. CEA-608 and CEA-708 caption accessibility
 * descriptors lose repeated semicolon-separated entries, both where adaptation sets are built and
 * where formats are built. Live manifests that have no suggested presentation delay get one
 * derived from the minimum buffer time. The base parser calls these builder hooks while it reads
 * the manifest, and each override returns the same kind of object the base would, with only those
 * values changed. The shared normalizing helper keeps any descriptor that needs no change as the
 * same object.
 */
package com.valsafen.android.internal.dash

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.dash.manifest.AdaptationSet
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.DashManifestParser
import androidx.media3.exoplayer.dash.manifest.Descriptor
import androidx.media3.exoplayer.dash.manifest.Period
import androidx.media3.exoplayer.dash.manifest.ProgramInformation
import androidx.media3.exoplayer.dash.manifest.Representation
import androidx.media3.exoplayer.dash.manifest.ServiceDescriptionElement
import androidx.media3.exoplayer.dash.manifest.UtcTimingElement

class ExtendedDashManifestParser : DashManifestParser() {

    /**
     * Builds the adaptation set directly instead of through the base implementation, passing every
     * argument through except the accessibility descriptors, which are normalized first.
     */
    override fun buildAdaptationSet(id: Long, type: Int, representations: MutableList<Representation>, accessibilityDescriptors: MutableList<Descriptor>, essentialProperties: MutableList<Descriptor>, supplementalProperties: MutableList<Descriptor>): AdaptationSet {
        return AdaptationSet(
            id,
            type,
            representations,
            accessibilityDescriptors.normalizeCaptionAccessibility(),
            essentialProperties,
            supplementalProperties,
        )
    }

    /**
     * Delegates to the base builder so the format gets the usual Media3 handling; only the
     * accessibility list handed to it is replaced by its normalized copy.
     */
    override fun buildFormat(id: String?, containerMimeType: String?, width: Int, height: Int, frameRate: Float, channelCount: Int, sampleRate: Int, bitrate: Int, language: String?, roleDescriptors: MutableList<Descriptor>, accessibilityDescriptors: MutableList<Descriptor>, codecs: String?, label: String?, sampleMimeType: String?, essentialProperties: MutableList<Descriptor>, supplementalProperties: MutableList<Descriptor>): Format {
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

    /**
     * Only a dynamic manifest with no suggested delay and a known minimum buffer time gets a
     * derived delay; in every other case the parsed value is kept, whether set or unset.
     */
    override fun buildMediaPresentationDescription(availabilityStartTimeMs: Long, durationMs: Long, minBufferTimeMs: Long, dynamic: Boolean, minUpdatePeriodMs: Long, timeShiftBufferDepthMs: Long, suggestedPresentationDelayMs: Long, publishTimeMs: Long, programInformation: ProgramInformation?, utcTiming: UtcTimingElement?, serviceDescription: ServiceDescriptionElement?, location: Uri?, periods: MutableList<Period>): DashManifest {
        // This builder (slightly) deviates from the Media3 builder.

        val localSuggestedPresentationDelayMs = if (dynamic && suggestedPresentationDelayMs == C.TIME_UNSET && minBufferTimeMs != C.TIME_UNSET) {
            // Use 1.5 times the minimum buffer time, capped at the time shift buffer depth.
            val proposedValueMs = 3 * minBufferTimeMs / 2

            // Example: a minimum buffer time of 4000 ms gives 6000 ms, which a time shift depth of
            // 5000 ms cuts to 5000 ms. Integer division rounds down, so 3001 ms gives 4501 ms, and
            // an unset depth leaves the proposed value uncapped.
            if (timeShiftBufferDepthMs != C.TIME_UNSET && proposedValueMs > timeShiftBufferDepthMs) {
                timeShiftBufferDepthMs
            } else {
                proposedValueMs
            }
        } else {
            suggestedPresentationDelayMs
        }

        return DashManifest(
            availabilityStartTimeMs,
            durationMs,
            minBufferTimeMs,
            dynamic,
            minUpdatePeriodMs,
            timeShiftBufferDepthMs,
            localSuggestedPresentationDelayMs,
            publishTimeMs,
            programInformation,
            utcTiming,
            serviceDescription,
            location,
            periods,
        )
    }

    companion object {
        /**
         * Postprocess caption accessibility descriptors to remove duplicate characteristics values.
         */
        @Suppress("UNCHECKED_CAST")
        private fun List<*>.normalizeCaptionAccessibility(): ArrayList<Descriptor> {
            return (this as List<Descriptor>).map { accessibility ->
                var updatedAccessibility = accessibility

                if (updatedAccessibility.schemeIdUri == "urn:scte:dash:cc:cea-608:2015" || updatedAccessibility.schemeIdUri == "urn:scte:dash:cc:cea-708:2015") {
                    val value = updatedAccessibility.value
                    if (value != null) {
                        val characteristics = value.split(';')
                        // toSet keeps the first occurrence of each entry in its original order, so
                        // a value of CC1=eng;CC1=eng;CC3=spa becomes CC1=eng;CC3=spa.
                        val distinctCharacteristics = characteristics.toSet().toList()

                        if (distinctCharacteristics.size != characteristics.size) {
                            val newValue = distinctCharacteristics.joinToString(";")
                            updatedAccessibility = Descriptor(
                                updatedAccessibility.schemeIdUri,
                                newValue,
                                updatedAccessibility.id
                            )
                        }
                    }
                }

                updatedAccessibility
            } as ArrayList<Descriptor>
        }
    }
}
