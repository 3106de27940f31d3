/*
 * Supplies a content protection integration that rewrites each license request URL by appending
 * the configured identifiers as query parameters before handing the request to the base class
 * handler. Each instance carries a default license URL fixed by its factory, one factory per key
 * system, and register installs both under this integration's own id. Configurations of any other
 * type make the factories throw IllegalArgumentException.
 */
package com.valsafen.android.internal.contentprotection.vendor

import android.net.Uri
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.IrdetoConfiguration

class IrdetoIntegration(
    private val drmConfiguration: IrdetoConfiguration,
    private val defaultLicenseUrl: String
) : ContentProtectionIntegration() {

    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        // request.url is asserted non-null, so a null URL throws NullPointerException; an empty
        // one falls back to this instance's default.
        val licenseUrl = request.url!!.takeUnless { it.isEmpty() } ?: defaultLicenseUrl
        val builder = Uri.parse(licenseUrl).buildUpon()
        // Each identifier is appended only when it is non-null, in the fixed order below, and
        // appendQueryParameter encodes the value; with crmId "a", ticket "b" and the rest null, a
        // URL with no query gains "?CrmId=a&Ticket=b".
        drmConfiguration.crmId?.let { builder.appendQueryParameter("CrmId", it) }
        drmConfiguration.accountId?.let { builder.appendQueryParameter("AccountId", it) }
        drmConfiguration.sessionId?.let { builder.appendQueryParameter("SessionId", it) }
        drmConfiguration.contentId?.let { builder.appendQueryParameter("ContentId", it) }
        drmConfiguration.ticket?.let { builder.appendQueryParameter("Ticket", it) }
        // Parameters are appended rather than replaced, so a name already in the incoming query
        // appears twice.
        request.url = builder.build().toString()
        super.onLicenseRequest(request, callback)
    }

    object IrdetoPlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is IrdetoConfiguration -> {
                    // This default is used only when the request arrives with an empty URL.
                    IrdetoIntegration(configuration, "https://emeademo.dev.ott.irdeto.com/playready/rightsmanager.asmx")
                }
                else -> {
                    throw IllegalArgumentException("Invalid DRM configuration, expected a ${IrdetoConfiguration::class.simpleName}")
                }
            }
        }
    }

    object IrdetoWidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            return when (configuration) {
                is IrdetoConfiguration -> {
                    IrdetoIntegration(configuration, "https://emeademo.dev.ott.irdeto.com/Widevine/getlicense")
                }
                else -> {
                    throw IllegalArgumentException("Invalid DRM configuration, expected a ${IrdetoConfiguration::class.simpleName}")
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            DRMIntegrationId.IRDETO.apply {
                global.registerContentProtectionIntegration(integrationId, KeySystemId.PLAYREADY, IrdetoPlayReadyFactory)
                global.registerContentProtectionIntegration(integrationId, KeySystemId.WIDEVINE, IrdetoWidevineFactory)
            }
        }
    }
}
