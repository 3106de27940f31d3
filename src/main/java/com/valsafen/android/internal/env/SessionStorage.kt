/*
 * Wraps an InternalSessionStorage built from the application and forwards each call to it
 * unchanged.
 */
package com.valsafen.android.internal.env

import android.app.Application
import com.valsafen.android.internal.data.InternalSessionStorage

/**
 * Key/value property storage for the current session.
 */
class SessionStorage(
  application: Application
) {
  private val storage = InternalSessionStorage(application)

  fun clearAll() {
    storage.clearAll()
  }

  fun clearProperty(propertyName: String) {
    storage.clearProperty(propertyName)
  }

  fun getProperty(propertyName: String): String? {
    return storage.getProperty(propertyName)
  }

  /**
   * A null value is passed through as is; what it does is decided by InternalSessionStorage.
   */
  fun setProperty(propertyName: String, value: String?) {
    storage.setProperty(propertyName, value)
  }
}
