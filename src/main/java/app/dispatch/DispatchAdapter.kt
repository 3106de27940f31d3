/*
 * One adapter class implements many unrelated callback interfaces from Media3, AndroidX, Gson,
 * Flutter and the transport runtime, so one object type can be passed to whichever library expects
 * a callback. Each instance holds a kind number and a target, both set once at construction. Every
 * method casts the target to the type it needs and then forwards to it or acts on it, so an
 * instance works only through the method its target fits; any other method throws
 * ClassCastException. Only consume and invoke read the kind to choose a branch.
 */
package app.dispatch

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.Util
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.extractor.CeaUtil
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.ts.SeiReader
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import channel.MessageType
import com.google.android.datatransport.cct.internal.BatchedLogRequest
import com.google.android.datatransport.cct.internal.LogResponse
import com.google.android.datatransport.runtime.logging.Logging
import com.google.common.collect.ImmutableList
import com.google.firebase.encoders.EncodingException
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.reflect.ReflectionHelper
import com.valsafen.android.internal.util.Condition
import com.valsafen.android.internal.util.ResultCallback
import errors.ErrorWrapper
import hostapi.HostApi
import io.flutter.plugin.common.BasicMessageChannel
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import shared.Request
import shared.Response

/**
 * Neither field is null-checked, so a null target fails at the first cast or call that uses it.
 */
class DispatchAdapter(val kind: Int, val target: Any?) :
    DrmSessionManagerProvider, ReorderingBufferQueue.OutputConsumer, ResultCallback<Any?>, SupportSQLiteOpenHelper.Factory,
    BasicMessageChannel.MessageHandler<Any?>, Condition<Any?>,
    Consumer<Any>, ListenerSet.Event<Any>, BandwidthMeter.EventListener, ObjectConstructor<Any> {

    /**
     * The timestamp is in microseconds and goes on unchanged. The target must be a SeiReader for
     * kind 27 and an array of TrackOutput for any other kind.
     */
    override fun consume(timeUs: Long, buffer: ParsableByteArray) {
        when (kind) {
            // Only kind 27 hands the SEI message to a SeiReader, which writes it to its caption
            // outputs; every other kind writes it to the given outputs.
            27 -> (target as SeiReader).consume(timeUs, buffer)
            else -> CeaUtil.consume(timeUs, buffer, target as Array<TrackOutput>)
        }
    }

    /**
     * Each CuesWithTiming is added to the target builder as it arrives, so the built list keeps
     * arrival order.
     */
    override fun accept(any: Any) {
        val timeValue = any as CuesWithTiming
        (target as ImmutableList.Builder<CuesWithTiming>).add(timeValue)
    }

    /**
     * The message must be a list with the id at index 0 and the raw message type at index 1. The
     * id may come as an Int or a Long and is widened to Long, so 7 becomes 7L.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        val api = target as HostApi
        val list = message as List<*>
        val first = list[0]
        val id = if (first is Int) {
            first.toLong()
        } else {
            first as Long
        }
        val raw = list[1] as Int
        var type: MessageType? = null
        // This is a linear search for the first MessageType whose raw value matches. If none
        // matches, type stays null and the !! below throws NullPointerException outside the try,
        // so no reply is sent.
        for (value in MessageType.values()) {
            if (value.raw == raw) {
                type = value
                break
            }
        }
        val found = type!!
        // On success the reply is a one-element list holding null. Any Throwable from handle is
        // replaced by whatever ErrorWrapper.wrap returns for it, and that list is sent instead.
        val result: List<Any?> = try {
            api.handle(id, found)
            listOf(null)
        } catch (e: Throwable) {
            ErrorWrapper.wrap(e)
        }
        reply.reply(result)
    }

    /**
     * This inverts the wrapped condition: a value the target accepts is rejected here, and the
     * reverse.
     */
    override fun check(value: Any?): Boolean {
        val condition = target as Condition<Any?>
        return !condition.check(value)
    }

    /**
     * Only the name and callback are taken from the given configuration. The new configuration
     * puts the database in the no-backup directory and allows data loss on recovery.
     */
    override fun create(config: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val context = target as Context
        val callback = config.callback
        val str = config.name
        // A no-backup database needs a file name, so a null or empty name throws before any helper
        // is created.
        if ( str == null || str.length == 0 ) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name(str).callback(callback)
                .noBackupDirectory(true).allowDataLossOnRecovery(true).build())
    }

    /**
     * A subclass of a listed class also counts, because isInstance is used. An empty array returns
     * false.
     */
    fun matches(view: View): Boolean {
        val clsArr = target as Array<Class<*>>
        var i2 = 0
        val size = clsArr.size
        while (i2 < size) {
            val cls = clsArr[i2]
            i2++
            if (cls.isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * This turns microseconds into a sample index, truncating in the division. With sampleRate
     * 44100 and timeUs 500000, 500000 * 44100 / 1000000 = 22050. The result is then clamped to the
     * range 0 to totalSamples - 1.
     */
    fun timeUsToTargetTime(timeUs: Long): Long {
        val metadata = target as FlacStreamMetadata
        return Util.constrainValue((timeUs * metadata.sampleRate) / C.MICROS_PER_SECOND, 0L, metadata.totalSamples - 1L)
    }

    override fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrate: Long) {
        (target as BandwidthMeter.EventListener).onBandwidthSample(elapsedMs, bytes, bitrate)
    }

    /**
     * The same manager is returned for every media item, and mediaItem is ignored.
     */
    override fun get(mediaItem: MediaItem): DrmSessionManager {
        return target as DefaultDrmSessionManager
    }

    /**
     * The target must be a no-argument constructor. For InvocationTargetException the rethrown
     * cause is the constructor's own exception, not the reflective wrapper.
     */
    override fun construct(): Any {
        val constructor = target as Constructor<*>
        return try {
            constructor.newInstance()
        } catch (e: InstantiationException) {
            throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor) + "' with no args", e.cause)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
        }
    }

    /**
     * This POSTs a gzip-compressed JSON batch and maps the outcome to a Response of status,
     * redirect URL and wait time. Failures while opening or writing become status 500 or 400 with
     * no URL and a wait of 0. IOExceptions from reading the response are not caught and reach the
     * caller.
     */
    @Throws(IOException::class)
    fun sendRequest(request: Request): Response {
        // The target is the backend's read timeout in milliseconds.
        val readTimeout = target as Int
        val url = request.url
        Logging.d("CctTransportBackend", "Making request to: %s", url)
        val httpURLConnection = url.openConnection() as HttpURLConnection
        httpURLConnection.connectTimeout = 30000
        httpURLConnection.readTimeout = readTimeout
        httpURLConnection.doOutput = true
        // Redirects are not followed, so the 301, 302 and 307 responses reach the check below.
        httpURLConnection.instanceFollowRedirects = false
        httpURLConnection.requestMethod = "POST"
        httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.3"))
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The writer is flushed but not closed. Closing the gzip stream in the inner use
            // writes the gzip trailer before the connection's output stream is closed.
            httpURLConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    val payload = request.payload
                    val writer = BufferedWriter(OutputStreamWriter(gzipStream))
                    BatchedLogRequest.createDataEncoder().encode(payload, writer)
                    writer.flush()
                }
            }
        } catch (e2: ConnectException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e2)
            return Response(500, null as URL?, 0L)
        } catch (e3: UnknownHostException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e3)
            return Response(500, null as URL?, 0L)
        } catch (e4: EncodingException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e4)
            return Response(400, null as URL?, 0L)
        } catch (e5: IOException) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e5)
            return Response(400, null as URL?, 0L)
        }
        // Reading the status code completes the exchange and waits for the server's answer.
        val responseCode: Int = httpURLConnection.responseCode
        Log.i("TransportRuntime." + "CctTransportBackend", "Status Code: $responseCode")
        Log.i("TransportRuntime." + "CctTransportBackend", "Content-Type: " + httpURLConnection.getHeaderField("Content-Type"))
        Log.i("TransportRuntime." + "CctTransportBackend", "Content-Encoding: " + httpURLConnection.getHeaderField("Content-Encoding"))
        // For a redirect, the Location header becomes the Response URL and the caller decides what
        // to do with it.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return Response(responseCode, URL(httpURLConnection.getHeaderField("Location")), 0L)
        }
        // Any other status except 200 is returned as is, with a wait time of 0.
        if (responseCode != 200) {
            return Response(responseCode, null as URL?, 0L)
        }
        // The body is decompressed only when the response's Content-Encoding is gzip. The
        // nextRequestWaitMillis from the parsed LogResponse becomes the Response's wait time.
        return httpURLConnection.inputStream.use { inputStream ->
            val inputStream2 = if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            inputStream2.use { stream ->
                val nextRequestMillis = LogResponse.fromJson(BufferedReader(InputStreamReader(stream))).nextRequestWaitMillis
                Response(responseCode, null as URL?, nextRequestMillis)
            }
        }
    }

    /**
     * The kind picks which Player.Listener callback gets the target. Kind 19 reads the target
     * player's metadata at dispatch time, not when the adapter was made. Any kind outside 15 to 21
     * is treated as a video size change.
     */
    override fun invoke(any: Any) {
        val listener = any as Player.Listener
        when (kind) {
            15 -> listener.onMediaMetadataChanged(target as MediaMetadata)
            16 -> listener.onTrackSelectionParametersChanged(target as TrackSelectionParameters)
            17 -> listener.onAudioAttributesChanged(target as AudioAttributes)
            18 -> listener.onCues(target as CueGroup)
            19 -> listener.onMediaMetadataChanged((target as Player).mediaMetadata)
            20 -> listener.onMetadata(target as Metadata)
            21 -> listener.onCues(target as List<Cue>)
            else -> listener.onVideoSizeChanged(target as VideoSize)
        }
    }

    /**
     * Returns false when the permission request fails, and otherwise true only if the view handled
     * all of the content.
     */
    fun commitContent(inputContent: InputContentInfoCompat, flags: Int, bundle: Bundle?): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        var extras: Bundle? = bundle
        // flag 1: the IME asks for read permission on the content
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                inputContent.requestPermission()
            } catch (th: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", th)
                return false
            }
            // The extras are copied, not changed in place, so the caller's bundle is untouched.
            // The unwrapped content info is then stored in the copy.
            val info = inputContent.unwrap() as Parcelable
            if (extras == null) {
                extras = Bundle()
            } else {
                extras = Bundle(extras)
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info)
        }
        // The clip holds one item, the content URI, under the content's description.
        val clip = ClipData(inputContent.description, ClipData.Item(inputContent.contentUri))
        // source 2: the content comes from the input method. From API 31 the builder uses the
        // platform's content info, below that its compat form.
        val builder = ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD)
        builder.setLinkUri(inputContent.linkUri); builder.setExtras(extras)
        // performReceiveContent returns whatever content the view did not handle, so null means
        // the view took all of it.
        return ViewCompat.performReceiveContent(target as View, builder.build()) == null
    }

    /**
     * The result value is ignored.
     */
    override fun onResult(any: Any?) {
        // The result is a Void; the action runs once it arrives.
        (target as () -> Unit).invoke()
    }
}
