package com.valsafen.android.api;

import android.app.Application;
import android.content.Context;

import com.valsafen.android.api.cache.Cache;
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory;
import com.valsafen.android.api.contentprotection.KeySystemId;
import com.valsafen.android.api.settings.SslSettings;
import com.valsafen.android.api.util.Logger;
import com.valsafen.android.internal.global.ValsaFenGlobalImpl;

/**
 * What the SDK shares across all players of the process: SSL settings, content-protection
 * integrations, the cache and the logger.
 */
public interface ValsaFenGlobal {

    /**
     * The process-wide instance, created on first use with the application context.
     */
    static ValsaFenGlobal getSharedInstance(Context context) {
        return ValsaFenGlobalImpl.getSharedInstance(context);
    }

    SslSettings getSsl();

    /**
     * Registers the factory that builds the content-protection integration with the given id for
     * the given key system.
     */
    void registerContentProtectionIntegration(String integrationId, KeySystemId keySystem,
            ContentProtectionIntegrationFactory integrationFactory);

    Cache getCache();

    Logger getLogger();

    void setApplicationInstance(Application application);
}
