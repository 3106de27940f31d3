/*
 * Provides one shared SDK entry object per process, built from the application context, which
 * holds SSL settings, a content-protection integration registry, a lazily built cache, the logger
 * and an optional Application reference. Building it creates the Environment and then registers
 * eight built-in content-protection integrations through this object's own registration method.
 * Kotlin runs property initialisers and init blocks top to bottom, so the registry declared above
 * the init block is already built when those registrations run.
 */
package com.valsafen.android.internal.global

import android.app.Application
import android.content.Context
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.settings.SslSettings
import com.valsafen.android.api.util.Logger
import com.valsafen.android.internal.cache.CacheImpl
import com.valsafen.android.internal.contentprotection.integration.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.contentprotection.vendor.AxinomIntegration
import com.valsafen.android.internal.contentprotection.vendor.AzureIntegration
import com.valsafen.android.internal.contentprotection.vendor.DRMTodayIntegration
import com.valsafen.android.internal.contentprotection.vendor.IrdetoIntegration
import com.valsafen.android.internal.contentprotection.vendor.KeyOSIntegration
import com.valsafen.android.internal.contentprotection.vendor.TitaniumIntegration
import com.valsafen.android.internal.contentprotection.vendor.VudrmIntegration
import com.valsafen.android.internal.contentprotection.vendor.XstreamContentProtectionIntegration
import com.valsafen.android.internal.env.Environment
import com.valsafen.android.internal.settings.SslSettingsImpl
import com.valsafen.android.internal.util.LoggerImpl

class ValsaFenGlobalImpl(private val applicationContext: Context) : ValsaFenGlobal {

    companion object {

        /**
         * Holds the first instance created; every later call to getSharedInstance returns it.
         */
        private var instance: ValsaFenGlobalImpl? = null

        /**
         * Retrieves the shared instance of ValsaFenGlobalImpl, creating it if necessary.
         *
         * @param context The context used to initialize ValsaFenGlobalImpl.
         * @return The shared instance of ValsaFenGlobalImpl.
         */
        @JvmStatic
        fun getSharedInstance(context: Context): ValsaFenGlobalImpl {
            // Once an instance exists, the context argument is ignored, even if it belongs to
            // another application context.
            return instance ?: run {
                // The application context is used, not the given context itself.
                val appContext = context.applicationContext
                val newInstance = ValsaFenGlobalImpl(appContext)
                instance = newInstance
                newInstance
            }
        }
    }

    /**
     * The Application set through [setApplicationInstance].
     */
    var application: Application? = null
        private set

    /**
     * Built eagerly in the constructor, before the init block runs.
     */
    private val sslSettings: SslSettings = SslSettingsImpl(applicationContext)

    /**
     * The SSL settings.
     */
    override fun getSsl(): SslSettings = sslSettings

    /**
     * Must stay above the init block, because the built-in integrations are registered into it
     * from there; moving it below would leave it unset at that point.
     */
    internal val contentProtectionIntegrationInitProvider = ContentProtectionIntegrationRegistry()

    /**
     * Passes the call straight to the registry and returns whatever the registry returns.
     */
    override fun registerContentProtectionIntegration(
            integrationId: String,
            keySystem: KeySystemId,
            integrationFactory: ContentProtectionIntegrationFactory
    ) = contentProtectionIntegrationInitProvider.registerContentProtectionIntegration(
        integrationId,
        keySystem,
        integrationFactory
    )

    /**
     * CacheImpl is constructed only on the first getCache call, and later calls get that same
     * object; Kotlin's default lazy mode synchronises this first creation.
     */
    private val _cache: Cache by lazy { CacheImpl(applicationContext) }

    /**
     * The cache, created on first access.
     */
    override fun getCache(): Cache = _cache

    override fun getLogger(): Logger {
        // Every instance returns the same LoggerImpl object.
        return LoggerImpl
    }

    /**
     * Stores the given [Application] instance, available through [application].
     */
    override fun setApplicationInstance(application: Application) {
        this.application = application
    }

    init {
        // The constructor requires the context to be an Application, otherwise this cast throws
        // ClassCastException. The Environment is created before any integration is registered.
        Environment.createInstance(applicationContext as Application)

        // register built-in content-protection integrations
        AzureIntegration.register(this)
        AxinomIntegration.register(this)
        DRMTodayIntegration.register(this)
        IrdetoIntegration.register(this)
        KeyOSIntegration.register(this)
        // This is the only integration that also receives the application context.
        TitaniumIntegration.register(this, applicationContext)
        VudrmIntegration.register(this)
        XstreamContentProtectionIntegration.register(this)
    }

}
