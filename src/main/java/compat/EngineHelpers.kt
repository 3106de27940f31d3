package compat

import android.content.Context
import android.net.http.HttpEngine
import android.net.http.UploadDataProvider
import android.net.http.UploadDataSink
import android.net.http.UrlRequest
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.concurrent.Executor

/**
 * The HttpEngine builder calls that HttpEngineClient and HttpEngineRequest make.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
object EngineHelpers {

    fun newBuilder(context: Context): HttpEngine.Builder = HttpEngine.Builder(context)

    fun configure(builder: HttpEngine.Builder) {
        builder.setEnableHttp2(true).setEnableQuic(true).setEnableBrotli(true)
    }

    fun setMethod(builder: UrlRequest.Builder, method: String) {
        builder.setHttpMethod(method)
    }

    fun addHeader(builder: UrlRequest.Builder, name: String, value: String) {
        builder.addHeader(name, value)
    }

    fun addCookie(builder: UrlRequest.Builder, cookieHeader: String) {
        builder.addHeader("Cookie", cookieHeader)
    }

    fun setUploadProvider(builder: UrlRequest.Builder, provider: UploadDataProvider, executor: Executor) {
        builder.setUploadDataProvider(provider, executor)
    }

    /**
     * Lets the engine run the callbacks on its own thread when the executor allows it, as Cronet's
     * allowDirectExecutor does.
     */
    fun finish(builder: UrlRequest.Builder) {
        builder.setDirectExecutorAllowed(true)
    }

    /**
     * The length is known up front, so no read is the final chunk of a chunked upload.
     */
    fun notifyReadSucceeded(sink: UploadDataSink) {
        sink.onReadSucceeded(false)
    }
}
