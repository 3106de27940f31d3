package com.valsafen.android.internal.cache

import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.internal.DefaultManifestFactory
import org.robolectric.internal.ManifestFactory
import java.util.Properties

/**
 * Runs a test with the SDK's own manifest and resources (the resources.ap_ that aapt builds), so
 * app.res ids resolve.
 */
class AppResourcesTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getManifestFactory(config: Config): ManifestFactory = DefaultManifestFactory(Properties().apply {
        setProperty("android_merged_manifest", "../src/main/AndroidManifest.xml")
        setProperty("android_resource_apk", System.getProperty("valsafen.res.apk"))
        setProperty("android_custom_package", "app.res")
    })
}
