package com.valsafen.android.internal.view

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.internal.network.NetworkClient
import com.valsafen.android.internal.util.Logger
import java.io.ByteArrayInputStream
import java.net.URL
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A simple ImageLoader that loads an image from a URL and sets it onto an ImageView.
 * It has no cache, so it will always load the image from the network.
 */
class ImageLoader(private val network: NetworkClient) {
    /**
     * Receives failures from launched loads, such as network or URL errors. They are logged only
     * when the THEO_HTTP tag is enabled, otherwise dropped.
     */
    private class PosterExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (Logger.isTagEnabled("THEO_HTTP"))  {
                val msg = "Something went wrong while downloading the poster: ${exception.message}"
                Log.e("THEO_HTTP", msg, exception)
                Logger.dispatchLog(Log.ERROR, "THEO_HTTP", msg)
            }
        }
    }

    private val supervisorJob: CompletableJob
    private val scope: CoroutineScope
    private val exceptionHandler: CoroutineExceptionHandler

    private var activeJob: Job? = null

    init {
        exceptionHandler = PosterExceptionHandler()
        // SupervisorJob keeps one failed load from cancelling the scope, so later loads still run.
        supervisorJob = SupervisorJob()
        // Main dispatcher, so the ImageView is updated on the UI thread.
        scope = CoroutineScope(Dispatchers.Main.plus(supervisorJob).plus(exceptionHandler))
    }

    /**
     * Cancels the current active image loading job if there is one.
     */
    fun cancel() {
        activeJob?.cancel()
    }

    /**
     * Cancels the current active image loading job and cleans up
     */
    fun destroy() {
        cancel()
        // Once the scope is cancelled, any later loadIntoImageView launches a job that is already
        // cancelled.
        scope.cancel()
    }

    /**
     * Loads the image from the given url and returns the Drawable.
     * @param url the url to the image to load
     * @return the image as a drawable when loaded
     */
    suspend fun load(url: String?): Drawable = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. URL throws MalformedURLException for a null or malformed url.
        val request = network.createInterceptableRequest(
            "GET",
            URL(url),
            mutableMapOf(),
            mediaType = RequestMediaType.IMAGE
        )
        val response = request.open()
        val body = response.getBody()
        // Null resources means no density scaling. An undecodable body yields a drawable without a
        // bitmap, not an exception.
        return@withContext BitmapDrawable(null, ByteArrayInputStream(body))
    }

    /**
     * Loads the drawable from the given url. When loaded sets it into the given ImageView.
     * If it is called aagain before the image is loaded it cancels the previous load and will load the new image.
     * @param url the url to the image to load
     * @param view the ImageView to set the image onto
     */
    fun loadIntoImageView(url: String, view: ImageView) {
        // Only one load runs at a time, so an older image cannot overwrite a newer one.
        this.cancel()

        val newActiveJob = this.scope.launch {
            val image = load(url)
            // Cancellation may land after load returns; this check keeps a cancelled job from
            // touching the view.
            ensureActive()
            view.setImageDrawable(image)
            return@launch
        }

        activeJob = newActiveJob

        // Runs on success, failure and cancellation alike.
        newActiveJob.invokeOnCompletion {
            // Only clear the reference if no newer load replaced this job
            if (this.activeJob == newActiveJob) {
                this.activeJob = null
            }
        }
    }
}
