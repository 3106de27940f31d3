/*
 * Gives out HttpEngineRequest objects that all share one platform HttpEngine and the Default
 * coroutine dispatcher. The engine is built once per client, and the companion caches the first
 * client it creates so that later provider calls reuse it.
 */
package com.valsafen.android.internal.network.httpengine

import android.content.Context
import android.net.http.HttpEngine
import android.os.Build
import androidx.annotation.RequiresApi
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.http.HTTPClient
import compat.EngineHelpers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.net.URL

@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class HttpEngineClient(context: Context) : HTTPClient {

  private val dispatcher: CoroutineDispatcher = Dispatchers.Default

  /**
   * The builder is configured through EngineHelpers before build(), so every request from this
   * client uses that configuration.
   */
  private val httpEngine: HttpEngine = with(EngineHelpers.newBuilder(context)) {
    EngineHelpers.configure(this)
    build()
  }

  override fun request(
    method: String, url: URL, headers: Map<String, String>,
    body: ByteArray?,
    type: RequestType, subType: RequestSubType, mediaType: RequestMediaType, responseType: ResponseType,
    connectTimeout: Int, readTimeout: Int,
    interceptors: List<HTTPInterceptor>
  ): HttpEngineRequest {
    // Only creates the request object; no network work starts until its openConnection is called.
    return HttpEngineRequest(
      httpEngine, dispatcher,
      method, url, headers,
      body,
      type, subType, mediaType, responseType,
      connectTimeout, readTimeout,
      interceptors
    )
  }

  companion object : HTTPClient.Provider {
    private var instance: HttpEngineClient? = null

    /**
     * The cached client is built from the application context, so it does not keep the caller's
     * context alive, and any later context argument is ignored.
     */
    override fun getSharedInstance(context: Context): HTTPClient {
      return instance ?: HttpEngineClient(context.applicationContext).also {
        instance = it
      }
    }
  }

}
