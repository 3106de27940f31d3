/*
 * Holds one process-wide Environment built from the Application, exposing session storage,
 * persistent storage and the application context. createInstance must run before singleTon is
 * read.
 */
package com.valsafen.android.internal.env

import android.app.Application
import android.content.Context
import com.valsafen.android.internal.cache.PersistentStorage

class Environment private constructor(
  private val application: Application
) {

  val sessionStorage = SessionStorage(application)

  val persistentStorage = PersistentStorage(application)

  val context: Context
    get() = application.applicationContext

  companion object {

    // Process-wide instance, set once by createInstance.
    private var instance: Environment? = null

    /**
     * Throws IllegalStateException if read before createInstance has run.
     */
    @JvmStatic
    val singleTon: Environment
      get() = checkNotNull(instance)

    @JvmStatic
    fun createInstance(application: Application)  {
      // Later calls keep the first instance and ignore the application they pass.
      if (instance == null){
        instance = Environment(application)
      }
    }
  }
}
