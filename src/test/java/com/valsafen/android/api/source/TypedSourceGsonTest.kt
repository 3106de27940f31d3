/*
 * Plain JVM tests that read TypedSource from JSON with a default Gson. They check lower-case enum
 * names, defaults for absent fields, equality by DRM values and a write-then-read round trip.
 */
package com.valsafen.android.api.source

import com.google.gson.Gson
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.api.abr.AbrStrategyType
import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.LicenseType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class TypedSourceGsonTest {
    private val gson = Gson()

    private fun parse(json: String) = gson.fromJson(json, TypedSource::class.java)

    @Test
    fun readsSourceDescriptionNamesAndKeepsDefaults() {
        // The JSON uses lower-case names such as "keyos" and "persistent", and leaves out CMCD
        // settings, integration parameters and headers.
        val source = parse(
            """{"src":"https://a/b.m3u8","type":"application/x-mpegurl","drm":{"integration":"keyos",""" +
                """"widevine":{"licenseAcquisitionURL":"https://lic","licenseType":"persistent"}}}"""
        )
        assertEquals(SourceType.HLS, source.type)
        // Absent fields take defaults: CMCD is disabled, and the parameter and header maps are
        // empty, not null.
        assertEquals(CMCDTransmissionMode.DISABLED, source.cmcdTransmissionMode)
        val drm = source.drm!!
        assertEquals(DRMIntegrationId.KEYOS, drm.integration)
        // The integration's id maps back through from() to the same constant.
        assertEquals(DRMIntegrationId.KEYOS, DRMIntegrationId.from(drm.integration.integrationId))
        assertEquals(emptyMap<String, Any?>(), drm.integrationParameters)
        assertEquals(LicenseType.PERSISTENT, drm.widevine!!.licenseType)
        assertEquals(emptyMap<String, String>(), drm.widevine!!.headers)
        // What is written reads back equal, as the media item bundle round-trips it.
        assertEquals(source, parse(gson.toJson(source)))
    }

    @Test
    fun equalityFollowsDrmValues() {
        // Only the licence URL differs between the sources built from this template, so any
        // inequality comes from that DRM value.
        val json = """{"src":"s","drm":{"widevine":{"licenseAcquisitionURL":"%s"}}}"""
        assertEquals(parse(json.format("a")), parse(json.format("a")))
        assertNotEquals(parse(json.format("a")), parse(json.format("b")))
    }

    @Test
    fun abrStrategyDefaultsToBandwidth() {
        // A builder with nothing set picks the bandwidth strategy.
        assertEquals(AbrStrategyType.BANDWIDTH, AbrStrategyConfiguration.Builder().build().type)
    }
}
