package com.valsafen.android.internal.cache

import android.app.Application

/**
 * Long-lived storage of the cache, held by the Environment next to its session storage.
 */
class PersistentStorage(application: Application)
